/**
 * Layout positions for the panel and HUD, read from the engine's screen size once, when the
 * interface initializes. Some cancel the size out: subtraction binds before the shift, so
 * panelOffsetY is (H - (H - 20)) >> 1 = 10, and panelWidth is (W - 20) - (W - 60) = 40 on any
 * screen.
 */
interface LayoutConfig {
  public static final int topMargin = Engine.getScreenHeight() - 30;
  
  public static final int centerX = (Engine.getScreenWidth() >> 1) + 8;
  
  public static final int bottomMargin = Engine.getScreenHeight() - 20;
  
  public static final int rightEdge = Engine.getScreenWidth() - 60;
  
  public static final int leftEdge = Engine.getScreenWidth() - 20;
  
  public static final int panelOffsetY = Engine.getScreenHeight() - bottomMargin >> 1;
  
  public static final int panelWidth = leftEdge - rightEdge;
  
  public static final int panelRightEdge = Engine.getScreenWidth() - 60;
  
  public static final int panelHeight = 80;
  
  public static final int listWidth = 200;
  
  public static final int listHeight = 200;
  
  public static final int climbExitOffsetX = Engine.scale(2);
  
  public static final int climbExitOffsetY = Engine.scale(2);
}
