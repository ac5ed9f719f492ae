import javax.microedition.lcdui.Graphics;

/**
 * The view on the map: its offset in pixels, taken from the top-left corner that Game.camera
 * holds in fixed point, the map size in 16-pixel tiles, and the drawing of the map. The map art is
 * a blank placeholder: two shades of the level's colour in a checkerboard of tiles.
 */
final class Camera {
  static int mapColumns;
  static int mapRows;
  static int mapColor;

  /**
   * The x of the view's left edge in pixels, on the map layer given; every layer scrolls with the
   * view.
   */
  static int getOffsetX(int layer) {
    return Game.camera.posX >> 8;
  }

  static int getOffsetY(int layer) {
    return Game.camera.posY >> 8;
  }

  static int getTileRows(int layer) {
    return mapRows;
  }

  /**
   * Draws the map layer moved by x, y pixels from the view.
   */
  static void drawMap(Graphics g, int x, int y, int layer) {
    // The layer's offset less x and y, so a positive x moves the map right.
    int left = getOffsetX(layer) - x;
    int top = getOffsetY(layer) - y;
    // Drawing starts at the first tile the view touches and stops at the map's end or the screen's
    // edge. With left at 40, column 2 starts at x -8.
    for (int row = MathUtils.max(0, top >> 4); row < mapRows && (row << 4) < top + Engine.getScreenHeight(); row++) {
      for (int column = MathUtils.max(0, left >> 4); column < mapColumns && (column << 4) < left + Engine.getScreenWidth(); column++) {
        g.setColor(((row + column) & 1) == 0 ? mapColor : mapColor + 0x101010);
        g.fillRect((column << 4) - left, (row << 4) - top, 16, 16);
      }
    }
  }
}
