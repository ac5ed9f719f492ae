/**
 * Plays the animations of one sprite set for one actor: the animation and frame shown, the loops
 * left, where it is drawn, with which flags and palette.
 */
final class Animation {
  /**
   * Drawing flags; bit 0 mirrors the frame.
   */
  int flags;
  private UnitType type;
  private int x;
  private int y;
  private int anim = -1;
  private int frame;
  private int time;
  private int loops;
  private boolean finished;
  private int palette;
  private int moduleMap;

  Animation(UnitType type, int x, int y) {
    this.type = type;
    this.x = x;
    this.y = y;
  }

  /**
   * Starts animation id for loops plays, or for ever when loops is -1. An animation that is
   * already playing and not finished carries on from where it is.
   */
  final void setAnimation(int id, int loops) {
    // The loop count is taken even when the same animation carries on, so a repeat call can
    // lengthen or shorten the one that is running.
    this.loops = loops;
    if (id == anim && !finished) {
      return;
    }
    anim = id;
    frame = 0;
    time = 0;
    finished = false;
  }

  final int getAnimation() {
    return anim;
  }

  /**
   * Advances the animation by elapsed milliseconds.
   */
  final void update(int elapsed) {
    if (anim < 0 || finished) {
      return;
    }
    time += elapsed;
    int frameTime = type.getFrameTime(anim);
    // As many frames are run as elapsed covers, so a slow frame skips ahead rather than lagging;
    // the time left over carries into the next frame.
    while (time >= frameTime && !finished) {
      time -= frameTime;
      if (frame + 1 < type.getFrameCount(anim)) {
        frame++;
      } else if (loops == -1 || --loops > 0) {
        frame = 0;
      } else {
        finished = true;
      }
    }
  }

  final boolean isFinished() {
    return finished;
  }

  /**
   * The frame index within the current animation.
   */
  final int getFrame() {
    return frame;
  }

  final void setFrame(int index) {
    frame = index;
    time = 0;
  }

  final int getFrameCount() {
    return type.getFrameCount(anim);
  }

  /**
   * The frame number in the sprite set of the frame shown.
   */
  final int getCurrentFrame() {
    return type.frameOf(anim, frame);
  }

  final UnitType getFrameSet() {
    return type;
  }

  /**
   * The animation and frame index are kept, so they must exist in the new set too.
   */
  final void setImage(UnitType type) {
    this.type = type;
  }

  /**
   * Back to no animation, ready for the next setAnimation.
   */
  final void reset() {
    anim = -1;
    frame = 0;
    time = 0;
    finished = false;
  }

  final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  final void setPaletteIndex(int palette) {
    this.palette = palette;
  }

  /**
   * The track that plays this animation: the animation itself.
   */
  final Animation getTrack() {
    return this;
  }

  /**
   * Sets the module map, the set of parts the frames are built from.
   */
  final void setModuleMap(int moduleMap) {
    this.moduleMap = moduleMap;
  }

  /**
   * Holds the current frame at this many milliseconds into it.
   */
  final void setTimer(int time) {
    this.time = time;
  }

  final void render() {
    // Nothing is drawn before the first setAnimation or after reset.
    if (anim >= 0) {
      type.draw(Engine.graphics, getCurrentFrame(), x, y, flags, palette, moduleMap);
    }
  }
}
