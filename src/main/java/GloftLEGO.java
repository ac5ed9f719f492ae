/*
 * Ties the MIDlet lifecycle to one shared Game, built and initialized on the first start, then
 * started, paused or shut down with the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftLEGO extends MIDlet {
  public static Game game;
  public static GloftLEGO instance;
  
  public GloftLEGO() {
    instance = this;
  }
  
  public final void startApp() {
    // startApp runs again after each pause, so this check keeps construction and init to the first
    // call.
    if (game == null) {
      game = new Game(this, Display.getDisplay(this));
      game.init();
    }
    game.start();
  }
  
  public final void pauseApp() {
    game.pause();
  }
  
  public final void destroyApp(boolean unconditional) {
    if (game != null)
      Engine.exit(); 
  }
}
