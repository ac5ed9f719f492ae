import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The platform part of the game: screen size, frame time and frame counter, the Graphics being
 * drawn on, key state, random numbers and fixed-point helpers. Everything is static, as the
 * callers use it; the one canvas is the Game that extends this class.
 */
abstract class Engine extends Canvas {
  /**
   * Milliseconds the last frame took, and the number of frames run so far.
   */
  static int frameTime;
  static int frameCount;
  /**
   * The Graphics of the paint in progress.
   */
  static Graphics graphics;
  /**
   * Palette used for the selection marker.
   */
  static int paletteIndex;
  /**
   * One fixed-point unit of the fx helpers: 8 fractional bits.
   */
  static final int FX_ONE = 1 << 8;

  private static int screenWidth = 240;
  private static int screenHeight = 320;
  static final Random rng = new Random();

  /**
   * Key indices: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 + n for the number key n (so 11 is key
   * 5 and 14 is key 8), 16 star, 17 pound. The masks give the number key n bit n, up, down, left
   * and right bits 10 to 13, fire bit 14, star 15 and pound 16.
   */
  private static final int[] INDEX_MASK = {0, 1 << 10, 1 << 11, 1 << 12, 1 << 13, 1 << 14,
      1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 15, 1 << 16};
  private static int held;
  private static int pressed;
  private static int released;
  private static int pendingPressed;
  private static int pendingReleased;
  private static int pressedKey = -1;
  private static int releasedKey = -1;
  private static int pendingPressedKey = -1;
  private static int pendingReleasedKey = -1;
  static boolean running;

  Engine() {
    // The size is read after full-screen mode is set, as the canvas size changes with it; until
    // then it is 240 by 320.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  protected final void sizeChanged(int width, int height) {
    screenWidth = width;
    screenHeight = height;
  }

  static final int getScreenWidth() {
    return screenWidth;
  }

  static final int getScreenHeight() {
    return screenHeight;
  }

  /**
   * Turns a whole number of pixels into the 8.8 fixed point that speeds and heights use.
   */
  static final int scale(int value) {
    // 3 pixels become 768.
    return value << 8;
  }

  /**
   * A random number from min up to but not including max; min when the range is empty.
   */
  static final int random(int min, int max) {
    // nextInt needs a positive bound, hence the check.
    return max > min ? min + rng.nextInt(max - min) : min;
  }

  /**
   * A random number from min to max, both included.
   */
  static final int randomInRange(int min, int max) {
    return random(min, max + 1);
  }

  /**
   * A height in pixels from which an enemy drops in: a quarter to a half of the screen.
   */
  static final int randomHeight() {
    // On a 320-pixel screen this gives 80 to 159.
    return random(screenHeight >> 2, screenHeight >> 1);
  }

  static final int fxMul(int a, int b) {
    // The product goes through a long so that two 8.8 values cannot overflow: 384 times 512, that
    // is 1.5 times 2, gives 768, which is 3.
    return (int) ((long) a * b >> 8);
  }

  static final int fxDiv(int a, int b) {
    // The dividend is widened before the shift; 768 over 512 gives 384. A b of 0 throws
    // ArithmeticException.
    return (int) (((long) a << 8) / b);
  }

  static final int fxSub(int a, int b) {
    return a - b;
  }

  /**
   * The key index of a phone key code: number keys, star and pound first, then the game actions
   * of the other keys. 0 for a key the game does not use.
   */
  final int keyIndex(int keyCode) {
    // Number keys are checked before game actions, so they keep their own index even where the
    // phone also maps them to an action.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return 6 + keyCode - KEY_NUM0;
    }
    if (keyCode == KEY_STAR) {
      return 16;
    }
    if (keyCode == KEY_POUND) {
      return 17;
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 3;
      case RIGHT:
        return 4;
      case FIRE:
        return 5;
      default:
        return 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    int index = keyIndex(keyCode);
    // Key events come on the event thread and the frame reads them on the game thread; INDEX_MASK
    // serves as the lock between the two.
    synchronized (INDEX_MASK) {
      held |= 1 << index;
      pendingPressed |= 1 << index;
      pendingPressedKey = index;
    }
  }

  protected final void keyReleased(int keyCode) {
    int index = keyIndex(keyCode);
    synchronized (INDEX_MASK) {
      held &= ~(1 << index);
      pendingReleased |= 1 << index;
      pendingReleasedKey = index;
    }
  }

  /**
   * Takes the key events that arrived since the last frame as this frame's presses and releases.
   */
  static final void updateKeys() {
    synchronized (INDEX_MASK) {
      pressed = pendingPressed;
      released = pendingReleased;
      // When several keys go down within one frame, only the last is reported as the pressed key,
      // though all of them show in the mask.
      pressedKey = pendingPressedKey;
      releasedKey = pendingReleasedKey;
      pendingPressed = pendingReleased = 0;
      pendingPressedKey = pendingReleasedKey = -1;
    }
  }

  static final void resetKeys() {
    synchronized (INDEX_MASK) {
      held = pressed = released = pendingPressed = pendingReleased = 0;
      pressedKey = releasedKey = pendingPressedKey = pendingReleasedKey = -1;
    }
  }

  /**
   * True while the key with this index is held.
   */
  static final boolean isKeyDown(int index) {
    return (held & 1 << index) != 0;
  }

  /**
   * True on the frame the key with this index went down.
   */
  static final boolean isKeyPressed(int index) {
    return (pressed & 1 << index) != 0;
  }

  static final boolean keyJustReleased(int index) {
    return (released & 1 << index) != 0;
  }

  /**
   * True while any key of the mask is held.
   */
  static final boolean isKeyMaskDown(int mask) {
    int heldMask = 0;
    // Index 0 is every key the game does not use; it is skipped, and its mask is 0 anyway.
    for (int index = 1; index < INDEX_MASK.length; index++) {
      if (isKeyDown(index)) {
        heldMask |= INDEX_MASK[index];
      }
    }
    return (heldMask & mask) != 0;
  }

  /**
   * The index of the key that went down this frame, -1 when none did.
   */
  static final int getPressedKey() {
    return pressedKey;
  }

  static final int getReleasedKey() {
    return releasedKey;
  }

  static final void setColor(int red, int green, int blue) {
    graphics.setColor(red, green, blue);
  }

  static final void setColorRgb(int rgb) {
    graphics.setColor(rgb);
  }

  static final void fillRectangle(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  static final void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }

  /**
   * Stops the frame loop and ends the MIDlet.
   */
  static final void exit() {
    running = false;
    GloftLEGO.instance.notifyDestroyed();
  }
}
