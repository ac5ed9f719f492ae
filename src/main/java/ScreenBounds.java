/**
 * Screen width and height, read from the engine once, when the interface initializes.
 */
interface ScreenBounds {
  public static final int screenWidth = Engine.getScreenWidth();
  
  public static final int screenHeight = Engine.getScreenHeight();
}
