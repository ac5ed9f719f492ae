import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One sprite set: its animations, their frames and frame times, and the boxes of each frame. The
 * art is a blank placeholder, so a frame draws as a flat rectangle of its body box. A set used as
 * a font draws and lays out text in the phone's system font.
 */
final class UnitType {
  /**
   * Box types of a frame: the body that is hit, the footprint on the ground, the attack reach.
   */
  static final int BODY = 0;
  static final int FOOT = 1;
  static final int ATTACK = 2;

  private final int color;
  /**
   * Per animation: its first frame, frame count and frame time in milliseconds.
   */
  private final int[] firstFrame;
  private final int[] frameCount;
  private final int[] frameTime;
  /**
   * Per frame and box type: x, y, width and height from the actor's foot point; width 0 when the
   * frame has no such box.
   */
  private final int[][][] boxes;
  private int textStyle;

  /**
   * A set in color: header holds the number of animations, the frames and frame time every
   * animation has unless anims says otherwise, and the body and foot boxes of every frame. Each
   * of anims holds an id, its frames and frame time, its attack box if it has one, and last 1
   * when id + 1 is its twin with the attack box mirrored.
   */
  UnitType(int color, int[] header, int[][] anims) {
    this.color = color;
    int count = header[0];
    firstFrame = new int[count];
    frameCount = new int[count];
    frameTime = new int[count];
    int[][] attack = new int[count][];
    for (int a = 0; a < count; a++) {
      // Every animation starts with the header's frames and time. Anim lines override single ids,
      // which must be below the count.
      frameCount[a] = header[1];
      frameTime[a] = header[2];
    }
    for (int i = 0; i < anims.length; i++) {
      int[] anim = anims[i];
      // With the twin flag the loop runs twice, filling id and id + 1.
      for (int twin = 0; twin <= (anim[anim.length - 1] == 1 ? 1 : 0); twin++) {
        int id = anim[0] + twin;
        frameCount[id] = anim[1];
        frameTime[id] = anim[2];
        // Id, frames, time and flag make 4 values; with an attack box there are 8.
        if (anim.length > 4) {
          // The twin's box is mirrored about the foot point: x 10 with width 20 becomes x -30,
          // covering -30 to -10.
          attack[id] = new int[] {twin == 0 ? anim[3] : -anim[3] - anim[5], anim[4], anim[5], anim[6]};
        }
      }
    }
    int total = 0;
    for (int a = 0; a < count; a++) {
      // Frames lie one animation after another: frame counts 3 and 2 give first frames 0 and 3, 5
      // in all.
      firstFrame[a] = total;
      total += frameCount[a];
    }
    boxes = new int[total][][];
    for (int a = 0; a < count; a++) {
      int[][] frameBoxes = {
          {header[3], header[4], header[5], header[6]},
          {header[7], header[8], header[9], header[10]},
          attack[a] == null ? new int[4] : attack[a]};
      for (int f = 0; f < frameCount[a]; f++) {
        // All frames of one animation share the same box arrays, so a change to one changes them
        // all.
        boxes[firstFrame[a] + f] = frameBoxes;
      }
    }
  }

  final int animationCount() {
    return frameCount.length;
  }

  final int getFrameCount(int anim) {
    return frameCount[anim];
  }

  final int getFrameTime(int anim) {
    return frameTime[anim];
  }

  /**
   * The frame number in this set of frame index of animation anim.
   */
  final int frameOf(int anim, int index) {
    return firstFrame[anim] + index;
  }

  /**
   * Fills box with x, y, width and height of the body box of a frame.
   */
  final void getBox(int frame, int index, int[] box, int flags) {
    getBox(frame, index, BODY, box, flags);
  }

  /**
   * Fills box with x, y, width and height of box type of a frame, the index-th of that type; a
   * frame has one of each, so any other index gives an empty box. Bit 0 of flags mirrors it.
   */
  final void getBox(int frame, int index, int type, int[] box, int flags) {
    int[] source = index == 0 ? boxes[frame][type] : new int[4];
    box[0] = (flags & 1) != 0 ? -source[0] - source[2] : source[0];
    box[1] = source[1];
    box[2] = source[2];
    box[3] = source[3];
  }

  /**
   * Draws a frame at x, y as a flat rectangle of its body box, in the set's colour shifted by the
   * palette and module map, so variants of one set can be told apart.
   */
  final void draw(Graphics g, int frame, int x, int y, int flags, int palette, int moduleMap) {
    int[] box = new int[4];
    getBox(frame, 0, BODY, box, flags);
    // Each channel is taken mod 256, so a large shift wraps; green moves the opposite way from red
    // and blue.
    int shift = (palette + moduleMap) * 40;
    g.setColor((color >> 16) + shift & 0xff, (color >> 8) - shift & 0xff, color + shift & 0xff);
    g.fillRect(x + box[0], y + box[1], box[2], box[3]);
    g.setColor(0);
    // One pixel less than the fill, so the outline lies on its edge pixels.
    g.drawRect(x + box[0], y + box[1], box[2] - 1, box[3] - 1);
  }

  final void drawFrame(Graphics g, int anim, int index, int x, int y, int flags) {
    draw(g, frameOf(anim, index), x, y, flags, 0, 0);
  }

  // The text members: the set stands for the phone's default font.

  static Font font() {
    return Font.getDefaultFont();
  }

  final int getTextStyle() {
    return textStyle;
  }

  /**
   * 0 plain white, 1 yellow, 2 red.
   */
  final void setTextStyle(int style) {
    textStyle = style;
  }

  /**
   * Prepares the font for a text: plain style.
   */
  final void select(String text) {
    textStyle = 0;
  }

  /**
   * The height of a line of text in pixels.
   */
  final int getSize() {
    return font().getHeight();
  }

  final void drawString(Graphics g, String text, int x, int y, int anchor) {
    g.setFont(font());
    g.setColor(textStyle == 2 ? 0xff3030 : textStyle == 1 ? 0xffff00 : 0xffffff);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Breaks text into lines no wider than width, at spaces and at '\n', keeping at most maxLines.
   * The result holds the line count, then the start and end of each line.
   */
  final int[] layoutText(String text, int width, int maxLines) {
    // Room for the worst case of one line per character.
    int[] lines = new int[1 + 2 * (text.length() + 1)];
    int count = 0;
    int start = 0;
    // Text beyond maxLines is dropped; empty text gives a count of 0.
    while (start < text.length() && count < maxLines) {
      int end = start;
      int lastSpace = -1;
      while (end < text.length() && text.charAt(end) != '\n'
          && font().substringWidth(text, start, end - start + 1) <= width) {
        if (text.charAt(end) == ' ') {
          lastSpace = end;
        }
        end++;
      }
      // A line that would overflow is cut at its last space after the start; with no such space it
      // is cut mid-word.
      if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
        end = lastSpace;
      }
      // A character wider than width still makes a line of one, so the loop always moves on.
      if (end == start) {
        end++;
      }
      lines[1 + 2 * count] = start;
      lines[2 + 2 * count] = end;
      count++;
      // The space or newline at the break is skipped and shown on neither line.
      start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
    }
    lines[0] = count;
    return lines;
  }

  /**
   * Draws the lines of a layout from firstLine on, one under the other with spacing extra pixels
   * between them.
   */
  final void drawLayout(Graphics g, String text, int[] layout, int x, int y, int firstLine, int spacing, int anchor) {
    for (int line = firstLine; line < layout[0]; line++) {
      drawString(g, text.substring(layout[1 + 2 * line], layout[2 + 2 * line]), x,
          y + (line - firstLine) * (getSize() + spacing), anchor);
    }
  }
}
