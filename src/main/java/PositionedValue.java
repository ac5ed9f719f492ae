final class PositionedValue {
  int posX;
  
  int posY;
  
  public PositionedValue(int x, int y) {
    this.posX = x;
    this.posY = y;
  }
  
  public PositionedValue() {}
  
  // converts fixed-point coordinates to pixels relative to the camera offset
  public final void toScreen() {
    this.posX = (this.posX >> 8) - Camera.getOffsetX(1);
    this.posY = (this.posY >> 8) - Camera.getOffsetY(1);
  }
}
