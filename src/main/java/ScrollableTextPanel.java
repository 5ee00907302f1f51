import javax.microedition.lcdui.Graphics;

/**
 * Text box with two display modes. Text that fits is drawn as a static page. Overflowing text is
 * either ticker-scrolled by scrollTick/paint, or paged by scrollBy/paintDefault with an optional
 * scroll bar.
 */
public final class ScrollableTextPanel {
  private int paddingX;
  private int paddingY;

  private int left;
  private int top;
  private int width;
  private int height;

  private int marginLeft;
  private int marginTop;
  private boolean atEnd;
  private int trackHeight;
  private int thumbHeight;
  private int thumbOffset;
  private int scrollStep;
  private int scrollBarWidth;
  private int scrollBarX;
  private int trackTileHeight;
  private int thumbTileHeight;
  private int trackTileWidth;
  private boolean hasScrollBar;
  private String caption;
  private String[] lines;
  private int firstLine;
  private int lastLine;
  private int visibleLineCount;
  private int lineHeight;
  private int lineSpacing;
  private int backgroundColor;
  private int textColor;
  private int selectedIndex;
  private int textY;
  private int fontId;
  private int highlightFontId;
  private byte alignment;
  private int scrollCount;
  private int pendingScroll;
  private int scrollImageId;

  /**
   * Creates a panel with a plain drawn scroll bar 10 px wide, or no bar when showScrollBar is
   * false.
   */
  public ScrollableTextPanel(int x, int y, int width, int height, boolean showScrollBar) {
    this.left = x;
    this.top = y;
    this.width = width;
    this.height = height;
    this.selectedIndex = -1;
    this.fontId = -1;
    this.highlightFontId = -1;
    this.caption = null;
    this.lines = null;
    this.marginLeft = 0;
    this.marginTop = 0;
    this.backgroundColor = -1;
    this.textColor = 16777215;
    this.hasScrollBar = showScrollBar;
    this.scrollStep = 2;
    this.alignment = 0;
    this.scrollCount = 0;
    this.pendingScroll = 0;
    this.textY = this.top + this.height;
    this.paddingX = 4;
    this.paddingY = 4;
    this.scrollImageId = -1;
    if (this.hasScrollBar) this.scrollBarWidth = 10;
    else this.scrollBarWidth = 0;
    this.resetScroll();
  }

  /* The scroll bar is always shown and drawn from image 40; the flag is ignored. */
  public ScrollableTextPanel(int left, int top, int width, int height,
                             boolean showScrollBar, int scrollBarImageId) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.selectedIndex = -1;
    this.fontId = -1;
    this.highlightFontId = -1;
    this.caption = null;
    this.lines = null;
    this.marginLeft = 0;
    this.marginTop = 0;
    this.backgroundColor = -1;
    this.textColor = 16777215;
    this.hasScrollBar = true;
    this.scrollStep = 2;
    this.alignment = 0;
    this.scrollCount = 0;
    this.pendingScroll = 0;
    this.textY = this.top + this.height;
    this.paddingX = 4;
    this.paddingY = 4;
    this.scrollImageId = 40;
    // The bar width and tile sizes come from frame dimensions of the image. The thumb tile height
    // is used later as the thumb's minimum size.
    if (this.hasScrollBar) {
      this.scrollBarWidth =
        ImageBank.getInstance().findImage(this.scrollImageId,
                                          0, 0, 2);
      this.trackTileHeight =
        ImageBank.getInstance().findImage(this.scrollImageId,
                                          0, 1, 3);
      ImageBank.getInstance();
      this.trackTileWidth =
        ImageBank.getInstance().findImage(this.scrollImageId, 1,
                                          0, 2);
      this.thumbTileHeight =
        ImageBank.getInstance().findImage(this.scrollImageId, 1,
                                          0, 3);
    } else
      this.scrollBarWidth = 0;
    this.resetScroll();
  }

  /**
   * The hideBackground argument is not used.
   */
  public static ScrollableTextPanel createPlain(int x, int y, int width,
                                                int height, boolean hideBackground) {
    ScrollableTextPanel panel = new ScrollableTextPanel(x, y, width,
      height, false);
    panel.alignment = 0;
    return panel;
  }

  public final void setColors(int backgroundColor, int textColor) {
    this.backgroundColor = backgroundColor;
    this.textColor = textColor;
  }
  /* Initialize the text lines for scrolling. Setting/updating content resets scrolling. */
  public final void setText(String content, int lineSpacing, int fontId) {
    this.resetScroll();
    this.fontId = fontId;
    this.lineHeight = TextUtils.fontHeight(fontId);
    this.lineSpacing = lineSpacing;
    if (content == null || content.length() == 0) {
      this.lines = null;
      return;
    }
    this.lines = TextUtils.wrapText(content,
      this.width - this.paddingX - this.paddingY - this.scrollBarWidth,
      fontId);
    this.firstLine = 0;
    // The extra lineSpacing counts the last line, which needs no gap after it. For example, height
    // 100, line 10 and spacing 2 give 102/12 = 8 lines.
    this.visibleLineCount = (this.height + this.lineSpacing)
      / (this.lineHeight + this.lineSpacing);
    this.scrollBy(0);
    this.trackHeight = this.height;
    // The thumb is proportional to the visible fraction. For example, track 100 with 8 of 20 lines
    // gives 40 px.
    this.thumbHeight = this.trackHeight * this.visibleLineCount / this.lines.length;
    // With image tiles the thumb is kept at least 1.5 tiles tall so its top and bottom pieces fit.
    if (this.hasScrollBar && this.scrollImageId >= 0 &&
      this.thumbHeight < this.thumbTileHeight * 3 / 2) this.thumbHeight = this
      .thumbTileHeight * 3 / 2;
    this.scrollBarX = this.left + this.width - this.scrollBarWidth
      - this.paddingY + 4;
    this.thumbOffset = 0;
  }

  private void resetScroll() {
    this.textY = this.top + this.height;
    this.atEnd = false;
    this.thumbOffset = 0;
  }
  /* Advance the text offset and wrap around at the end of content, resetting scroll state. */
  public final void scrollTick() {
    // Text that fits never scrolls.
    if (this.lines == null || this.visibleLineCount >= this.lines.length) return;
    // atEnd is set once the last line has entered the panel.
    if (!this.atEnd && this.textY <= this.top + this.height
      - this.lines.length * (this.lineHeight + this.lineSpacing))
      this.atEnd = true;
    // When all text has scrolled past the top, the ticker restarts from the bottom edge.
    if (this.textY <= this.top - this.lines.length
      * (this.lineHeight + this.lineSpacing)) {
      this.resetScroll();
      return;
    }
    this.textY -= this.scrollStep;
  }
  /* Draws text that overflows the panel at its ticker offset, otherwise the visible page. */
  public final void paint(Graphics graphics, int selectedIndex) {
    int alignment = 3;
    int lineY = 0;
    int horizontalPadding = 2;
    ScrollableTextPanel self = this;
    // The background and its border are painted only when the panel has a colour and no field
    // selection.
    if (self.selectedIndex >= 0 || self.backgroundColor < 0) {

    } else {
      graphics.setColor(self.backgroundColor);
      graphics.fillRect(self.left - 1, self.top - 1, self.width + 2,
        self.height + 2);
      graphics.setColor(810920);
      graphics.drawRect(self.left - 2, self.top - 2,
        self.width + 3, self.height + 3);
      graphics.drawRect(self.left - 3, self.top - 3, self.width + 5,
        self.height + 5);
      graphics.drawRect(self.left - 4, self.top - 4, self.width + 7,
        self.height + 7);
      graphics.setColor(16777215);
      graphics.drawRect(self.left - 5, self.top - 5, self.width + 9,
        self.height + 9);
    }
    int line = 0;
    if (self.lines != null) {
      if (self.visibleLineCount >= self.lines.length) {

      } else {
        graphics.setColor(self.textColor);
        // Unreachable, because lines was already checked as non-null above.
        if (self.lines == null) return;
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        // The clip keeps partially scrolled lines inside the panel. The caller's clip is restored
        // afterwards.
        graphics.setClip(self.left, self.top, self.width, self.height);
        lineY += self.textY;
        int x = 0;
        for (int i = 0; i < self.lines.length; i++) {
          // Only lines at least partly inside the panel are drawn.
          if (lineY > self.top
            - (self.lineHeight + self.lineSpacing)
            && lineY < self.top + self.height) {
            switch (alignment & 0xd) {
              case 1:
                x = self.left + self.width
                  / 2
                  - TextUtils.textWidth(self.lines[i],
                                        self.fontId)
                  / 2;
                break;
              case 8:
                x = self.left + self.width
                  - TextUtils.textWidth(self.lines[i],
                                        self.fontId);
                break;
              default:
                x = self.left + horizontalPadding;
                break;
            }
            TextUtils.drawText(self.lines[i], x, lineY, 20,
              self.fontId);
          }
          lineY += self.lineHeight + self.lineSpacing;
        }
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        return;
      }
    }
    paintLines(graphics, alignment, horizontalPadding);
    return;
  }
  /* Scrolls the visible page by the given number of lines and moves the thumb. */
  public final void scrollBy(int oldScroll) {
    if (this.lines == null) return;
    if (this.lines.length <= this.visibleLineCount) {
      this.lastLine = this.lines.length;
    } else {
      this.firstLine += oldScroll;
      if (this.firstLine < 0) this.firstLine = 0;
      else if (this.firstLine > this.lines.length
        - this.visibleLineCount)
        this.firstLine = this.lines.length - this.visibleLineCount;
      this.lastLine = this.firstLine + this.visibleLineCount;
    }
    if (this.lastLine == this.lines.length) this.atEnd = true;
    // The thumb moves linearly. For example, a track of 100, a thumb of 40, and firstLine 6 of a
    // maximum 12 give an offset of 30.
    if (this.lines.length > this.visibleLineCount)
      this.thumbOffset = (this.trackHeight - this.thumbHeight)
        * this.firstLine / (this.lines.length - this.visibleLineCount);
  }

  /**
   * The value parameter is unused. Alignment 20 selects the top-left paths.
   */
  public final void paintDefault(Graphics graphics, int value) {
    int defaultAlignment = 20;
    int paddingTop = 0;
    paintLines(graphics, defaultAlignment, paddingTop);
    return;
  }

  private void paintLines(Graphics graphics, int alignment, int paddingH) {
    int y = 0;
    ScrollableTextPanel self = this;
    if (self.selectedIndex >= 0 || self.backgroundColor < 0) {

    } else {
      graphics.setColor(self.backgroundColor);
      graphics.fillRect(self.left - 1, self.top - 1, self.width + 2,
        self.height + 2);
      graphics.setColor(810920);
      graphics.drawRect(self.left - 2, self.top - 2,
        self.width + 3, self.height + 3);
      graphics.drawRect(self.left - 3, self.top - 3, self.width + 5,
        self.height + 5);
      graphics.drawRect(self.left - 4, self.top - 4, self.width + 7,
        self.height + 7);
      graphics.setColor(16777215);
      graphics.drawRect(self.left - 5, self.top - 5, self.width + 9,
        self.height + 9);
    }
    int value = 0;
    graphics.setColor(self.textColor);
    y = self.top;
    if (self.lines == null) return;
    if (self.visibleLineCount >= self.lines.length) {
      // These vertical flags apply only when all lines fit. Flag 2 centres the block and flag 32
      // places it at the bottom.
      switch (alignment & 0x32) {
        case 2:
          y = self.top
            + (self.height - self.lines.length
            * (self.lineHeight + self.lineSpacing)
            + self.lineSpacing) / 2;
          break;
        case 32:
          y = self.top + self.height - self.lines.length
            * (self.lineHeight + self.lineSpacing)
            - self.lineSpacing;
          break;
        default:
          break;
      }
    }
    int x = 0;
    for (int i = self.firstLine; i < self.lastLine; i++) {
      switch (alignment & 0xd) {
        case 1:
          x = self.left + self.width
            / 2
            - TextUtils
            .textWidth(self.lines[i],
                       self.fontId)
            / 2;
          break;
        case 8:
          x = self.left + self.width
            - TextUtils.textWidth(self.lines[i],
                                  self.fontId);
          break;
        default:
          x = self.left + paddingH;
          break;
      }
      // Text is drawn 3 px below its row.
      TextUtils.drawText(self.lines[i], x, y + 3, 20,
        self.fontId);
      y += self.lineHeight + self.lineSpacing;
    }
    if (self.lines.length > self.visibleLineCount) {
      if (self.hasScrollBar) {
        y = self.top;
        // Without an image, the bar is drawn as a bevelled grey track with a lighter thumb.
        if (self.scrollImageId >= 0) {

        } else {
          graphics.setColor(125, 125, 125);
          graphics.fillRect(self.scrollBarX, y, self.scrollBarWidth,
            self.trackHeight);
          graphics.setColor(0, 0, 0);
          graphics.drawLine(self.scrollBarX - 1, y - 1,
            self.scrollBarX - 1, y - 1 + self.trackHeight
              + 1);
          graphics.drawLine(self.scrollBarX - 1, y - 1,
            self.scrollBarX - 1 + self.scrollBarWidth
              + 1, y - 1);
          graphics.setColor(255, 255, 255);
          graphics.drawLine(self.scrollBarX - 1 + self.scrollBarWidth
            + 1, y - 1, self.scrollBarX - 1
            + self.scrollBarWidth + 1, y - 1
            + self.trackHeight + 1);
          graphics.drawLine(self.scrollBarX - 1 + self.scrollBarWidth
            + 1, y - 1 + self.trackHeight + 1,
            self.scrollBarX, y - 1 + self.trackHeight
              + 1);
          graphics.setColor(200, 200, 200);
          graphics.fillRect(self.scrollBarX, y + self.thumbOffset,
            self.scrollBarWidth - 2, self.thumbHeight);
          graphics.setColor(255, 255, 255);
          graphics.drawLine(self.scrollBarX, y + self.thumbOffset,
            self.scrollBarX, y + self.thumbOffset + self.thumbHeight
              - 1);
          graphics.drawLine(self.scrollBarX, y + self.thumbOffset
              - 1, self.scrollBarX + self.scrollBarWidth
              - 3, y + self.thumbOffset - 1);
          graphics.setColor(0, 0, 0);
          graphics.drawLine(self.scrollBarX + self.scrollBarWidth, y
              + self.thumbOffset, self.scrollBarX
            + self.scrollBarWidth, y + self.thumbOffset
            + self.thumbHeight - 1);
          graphics.drawLine(self.scrollBarX + self.scrollBarWidth, y
              + self.thumbOffset + self.thumbHeight - 1,
            self.scrollBarX, y + self.thumbOffset
              + self.thumbHeight - 1);
          return;
        }
        // Image path: a top cap is drawn, then repeated middle tiles, then a final middle tile
        // flush with the bottom so the track is covered exactly, then a bottom cap below the
        // track.
        int trackBottom = y + self.trackHeight;
        value = y;
        int xOffset = (self.scrollBarWidth
          - self.trackTileWidth) / 2;
        int baseX = self.scrollBarX;
        ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                         0, 0, baseX,
                                         value);
        for (value += self.trackTileHeight; value + self.trackTileHeight < trackBottom; value += self.trackTileHeight)
          ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                           0, 1, baseX, value);
        ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                         0, 1, baseX,
                                         trackBottom - self.trackTileHeight);
        ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                         0, 2, baseX, trackBottom);
        int thumbTop = y + self.thumbOffset;
        int thumbBottom = thumbTop + self.thumbHeight;
        ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                         1, 0, baseX + xOffset,
                                         thumbTop);
        // Middle tiles fill the space between the thumb's top and bottom caps. The bottom cap
        // overlaps any remainder.
        for (int valth = thumbTop + self.thumbTileHeight; valth + self.thumbTileHeight < thumbBottom; valth += self.thumbTileHeight)
          ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                           1, 1, baseX + xOffset, valth);
        ImageBank.getInstance().drawPart(graphics, self.scrollImageId,
                                         1, 2,
                                         baseX + xOffset,
                                         thumbBottom - self.thumbTileHeight);
      }
      return;
    }
  }

}
