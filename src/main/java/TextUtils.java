/*
 * Static helpers for text layout, drawing and byte packing. wrapText splits a string into lines
 * that fit a pixel width, treating '|' as a forced break, and measures with textWidth. textWidth,
 * fontHeight and drawText all map the font id through StartupMenu.fontIndex before calling
 * BitmapFont. packInt and copyBytes fill OnlineSyncThread's byte buffers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUtils {
  private TextUtils() {
  }

  public static final String[] wrapText(String content, int maxWidth,
                                        int fontId) {
    Vector wrappedLines = new Vector();
    int lineStart = 0;
    int position = 0;
    // Each pass skips leading spaces, also dropping a '|' that follows a skipped space, takes the
    // text up to findBreakIndex, and consumes a '|' that ends the line. Example: "a||b" gives "a",
    // an empty line, then "b".
    while (position < content.length()) {
      lineStart = position;
      while (lineStart < content.length() && content.charAt(lineStart) == ' ') {
        lineStart++;
        if (lineStart < content.length() && content.charAt(lineStart) == '|') lineStart++;
      }
      if (lineStart >= content.length()) break;
      position = findBreakIndex(content, lineStart, maxWidth, fontId);
      wrappedLines.addElement(content.substring(lineStart, position));
      if (position < content.length() && content.charAt(position) == '|') position++;
    }
    String[] result = new String[wrappedLines.size()];
    for (int index = 0; index < result.length; index++)
      result[index] = (String) wrappedLines.elementAt(index);
    return result;
  }

  private static int findBreakIndex(String content, int start,
                                    int maxWidth, int fontId) {
    XMain.getInstance();
    int end = 0;
    int breakIndex = content.indexOf('|', start);
    int candidateIndex = content.indexOf(' ', start);
    // A '|' before the next space ends the line there. Otherwise words are added while the text up
    // to the next space (or a nearer '|', or the end) measures under maxWidth, and the last such
    // end is returned. The first word is always kept, so a word wider than maxWidth gets a line of
    // its own. Text with neither a space nor a '|' is returned whole.
    if (breakIndex != -1 && (breakIndex < candidateIndex || candidateIndex == -1))
      end = breakIndex;
    else if (candidateIndex != -1) {
      end = candidateIndex;
      String candidate;
      for (candidate = content.substring(start, candidateIndex); textWidth(candidate,
        fontId) < maxWidth; candidate = content.substring(start, candidateIndex)) {
        end = candidateIndex;
        if (candidateIndex == breakIndex) break;
        if (candidateIndex == content.length()) break;
        candidateIndex = content.indexOf(' ', candidateIndex + 1);
        if (breakIndex != -1 && (breakIndex < candidateIndex || candidateIndex == -1))
          candidateIndex = breakIndex;
        else if (candidateIndex == -1)
          candidateIndex = content.length();
      }
    } else end = content.length();
    return end;
  }

  public static int textWidth(String content, int fontId) {
    int width = 0;
    if (content != null && content != "")
      width = BitmapFont.measureText(StartupMenu.fontIndex(fontId),
        content);
    return width;
  }

  public static int fontHeight(int fontId) {
    return BitmapFont.fontHeight(StartupMenu.fontIndex(fontId));
  }

  public static void drawText(String content, int x, int y, int anchor,
                              int fontId) {
    BitmapFont.drawText(StartupMenu.fontIndex(fontId), content, x, y,
      anchor);
  }
  public static Image loadImage(String resourceName) {
    Image image = null;
    try {
      // Any failure to create the image yields null.
      image = Image.createImage(resourceName);
    } catch (Exception exception) {
    }
    return image;
  }

  public static void drawImage(Graphics graphics, Image image, int anchorX,
                               int anchorY, int anchor) {
    graphics.drawImage(image, anchorX, anchorY, 3);
  }

  /**
   * Big-endian: 258 is stored as 0, 0, 1, 2.
   */
  public static void packInt(int value, byte[] buffer, int offset) {
    buffer[offset + 3] = (byte) (255 & value);
    buffer[offset + 2] = (byte) ((65280 & value) >> 8);
    buffer[offset + 1] = (byte) ((16711680 & value) >> 16);
    buffer[offset] = (byte) ((-16777216 & value) >> 24);
  }

  public static void copyBytes(byte[] source, byte[] target,
                               int sourceOffset,
                               int targetOffset, int length) {
    for (int index = 0; index < length; index++)
      target[targetOffset + index] = source[sourceOffset + index];
  }

}
