import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts GloftLEGO once in MicroEmulator's headless mode, stops its frame loop, and then runs
 * frames of 40 ms by hand, painting each one, with keys pressed on the canvas.
 */
final class GameHarness {
  private static Image image;
  private static Graphics screen;

  static Game start() throws Exception {
    // The emulator is started once per run; later calls only reset the game.
    if (GloftLEGO.game == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GloftLEGO"});
      // Waits up to 200 times 50 ms, 10 s, for the game and its level records.
      for (int i = 0; i < 200 && (GloftLEGO.game == null || Game.levelRecords == null); i++) {
        Thread.sleep(50);
      }
      // Pausing stops the game's own loop, so only frames() steps it.
      GloftLEGO.game.pause();
      image = Image.createImage(240, 320);
      screen = image.getGraphics();
    }
    // Cleared keys, seed 1 and a new game make every test start the same.
    Engine.resetKeys();
    Engine.rng.setSeed(1);
    Game.newGame();
    // The hero's entrance runs first.
    for (int i = 0; i < 200 && Game.mode != 0; i++) {
      frames(1);
    }
    return GloftLEGO.game;
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      // Each step is a fixed 40 ms whatever the real time, so 25 frames are one second.
      Engine.frameTime = 40;
      Game.step();
      // Painted into the harness's own image so pixel() can read it.
      GloftLEGO.game.paint(screen);
    }
  }

  /** The colour of a pixel of the last frame painted. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte.
    return rgb[0] & 0xffffff;
  }

  static void press(int gameAction) {
    // Game actions go through the canvas's key codes.
    GloftLEGO.game.keyPressed(GloftLEGO.game.getKeyCode(gameAction));
  }

  static void release(int gameAction) {
    GloftLEGO.game.keyReleased(GloftLEGO.game.getKeyCode(gameAction));
  }

  /** Presses and releases a key within one frame. */
  static void tap(int gameAction) {
    press(gameAction);
    frames(1);
    release(gameAction);
  }

  /** Runs frames until the actor is in state, at most limit of them; true when it got there. */
  static boolean untilState(Actor actor, int state, int limit) {
    for (int i = 0; i < limit && actor.state != state; i++) {
      frames(1);
    }
    return actor.state == state;
  }

  static boolean untilHeroState(int state, int limit) {
    return untilState(Game.player, state, limit);
  }

  /** The number of actors of this kind in list 0. */
  static int count(int kind) {
    int count = 0;
    for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
      if (actor.kind == kind) {
        count++;
      }
    }
    return count;
  }

  /** Puts an actor at pixel x, y. */
  static Actor place(int id, int x, int y) {
    // Id 1 is always the hero, never looked up.
    Actor actor = id == 1 ? Game.player : Actor.findActor(id);
    // Positions carry 8 fractional bits.
    actor.posX = x << 8;
    actor.posY = y << 8;
    return actor;
  }

  static void hold(int gameAction, int frameCount) {
    press(gameAction);
    frames(frameCount);
    release(gameAction);
    frames(1);
  }

  static final int RIGHT = Canvas.RIGHT;
  static final int LEFT = Canvas.LEFT;
  static final int UP = Canvas.UP;
  static final int DOWN = Canvas.DOWN;
  static final int FIRE = Canvas.FIRE;
}
