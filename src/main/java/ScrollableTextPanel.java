/*
 * Lays wrapped text out in a rectangle and shows it in one of two ways. When the text fits, or
 * when scrollBy pages it, paintLines draws the lines from firstLine to lastLine, plus a scroll bar
 * drawn either with primitives or from ImageBank tiles. When the text overflows, paint instead
 * draws every line at the ticker offset textY, which scrollTick moves upward and wraps. setText
 * must come first: it wraps the content, sizes the page and the thumb, and calls scrollBy to set
 * the page bounds. The other methods read that shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextPanel {
  private int paddingX;
  private int paddingY;

  private int left;
  private int top;
  private int width;
  private int height;

  private int marginLeft;
  private int marginTop;
  /**
   * Set by scrollBy when the page reaches the last line and by scrollTick when the last line comes
   * into view; only resetScroll clears it.
   */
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
  /**
   * Ticker position, the y of the first wrapped line. It starts at the panel's bottom edge so the
   * text scrolls in from below, and each scrollTick moves it up by scrollStep.
   */
  private int textY;
  private int fontId;
  private int highlightFontId;
  private byte alignment;
  private int scrollCount;
  private int pendingScroll;
  private int scrollImageId;

  /**
   * Uses scrollImageId -1, so any bar is drawn with primitives and is 10 px wide. Without a bar
   * the wrap width loses nothing for it.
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
    if (this.hasScrollBar) {
      // These lookups fill the bar width and tile sizes that setText uses for the minimum thumb
      // length and paintLines uses for tiling.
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
   * Builds a panel without a scroll bar, so scrollBarWidth is 0 and the full width minus padding
   * is used for wrapping.
   */
  public static ScrollableTextPanel createPlain(int x, int y, int width,
                                                int height, boolean hideBackground) {
    ScrollableTextPanel panel = new ScrollableTextPanel(x, y, width,
      height, false);
    panel.alignment = 0;
    return panel;
  }

  /**
   * A negative background color, the default, skips both the fill and the frame rings in paint and
   * paintLines.
   */
  public final void setColors(int backgroundColor, int textColor) {
    this.backgroundColor = backgroundColor;
    this.textColor = textColor;
  }
  /* Initialize the text lines for scrolling. Setting/updating content resets scrolling. */
  public final void setText(String content, int lineSpacing, int fontId) {
    // Must run before any paint or scroll call, because it sets lineHeight, lines and the page
    // bounds. Null or empty content leaves lines null, which turns scrollTick and scrollBy into
    // no-ops and makes paint draw only the frame.
    this.resetScroll();
    this.fontId = fontId;
    this.lineHeight = TextUtils.fontHeight(fontId);
    this.lineSpacing = lineSpacing;
    if (content == null || content.length() == 0) {
      this.lines = null;
      return;
    }
    // Example: width 120, both paddings 4 and a 10 px bar give a wrap width of 102 px.
    this.lines = TextUtils.wrapText(content,
      this.width - this.paddingX - this.paddingY - this.scrollBarWidth,
      fontId);
    this.firstLine = 0;
    // The last line needs no spacing below it, hence height + spacing. Example: height 100,
    // lineHeight 12 and spacing 4 give 104 / 16 = 6 lines per page.
    this.visibleLineCount = (this.height + this.lineSpacing)
      / (this.lineHeight + this.lineSpacing);
    this.scrollBy(0);
    this.trackHeight = this.height;
    // Thumb length is proportional to the visible share: a 100 px track showing 6 of 20 lines
    // gives 30 px. An image bar gets at least one and a half thumb tiles.
    this.thumbHeight = this.trackHeight * this.visibleLineCount / this.lines.length;
    if (this.hasScrollBar && this.scrollImageId >= 0 &&
      this.thumbHeight < this.thumbTileHeight * 3 / 2) this.thumbHeight = this
      .thumbTileHeight * 3 / 2;
    // With paddingY at 4, the bar sits flush with the right edge: left 0, width 120 and bar 10
    // give x 110.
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
    if (this.lines == null || this.visibleLineCount >= this.lines.length) return;
    // Example: top 0, height 100 and 10 lines of 16 px. atEnd is set once textY reaches -60, when
    // the last line meets the bottom edge. The ticker restarts at -160, once every line has left
    // the top, which at 2 px per tick is 130 ticks from the start.
    if (!this.atEnd && this.textY <= this.top + this.height
      - this.lines.length * (this.lineHeight + this.lineSpacing))
      this.atEnd = true;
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
    // The selectedIndex field is set to -1 by both constructors and never changed, so the fill and
    // frame depend only on backgroundColor. The frame rings reach five pixels outside the panel.
    if (this.selectedIndex >= 0 || this.backgroundColor < 0) {

    } else {
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(this.left - 1, this.top - 1, this.width + 2,
        this.height + 2);
      graphics.setColor(810920);
      graphics.drawRect(this.left - 2, this.top - 2,
        this.width + 3, this.height + 3);
      graphics.drawRect(this.left - 3, this.top - 3, this.width + 5,
        this.height + 5);
      graphics.drawRect(this.left - 4, this.top - 4, this.width + 7,
        this.height + 7);
      graphics.setColor(16777215);
      graphics.drawRect(this.left - 5, this.top - 5, this.width + 9,
        this.height + 9);
    }
    int line = 0;
    if (this.lines != null) {
      // Text that fits goes to paintLines with alignment 3, which centers it both ways; only
      // overflowing text is drawn at the ticker offset.
      if (this.visibleLineCount >= this.lines.length) {

      } else {
        graphics.setColor(this.textColor);
        if (this.lines == null) return;
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        // Clipping to the panel cuts the partly visible lines at the top and bottom edges, and the
        // caller's clip is restored before returning. Lines wholly outside the panel are skipped.
        graphics.setClip(this.left, this.top, this.width, this.height);
        lineY += this.textY;
        int x = 0;
        for (int i = 0; i < this.lines.length; i++) {
          if (lineY > this.top
            - (this.lineHeight + this.lineSpacing)
            && lineY < this.top + this.height) {
            // Alignment 3 masked with 0xd is 1, so ticker lines are centered horizontally.
            switch (alignment & 0xd) {
              case 1:
                x = this.left + this.width
                  / 2
                  - TextUtils.textWidth(this.lines[i],
                                        this.fontId)
                  / 2;
                break;
              case 8:
                x = this.left + this.width
                  - TextUtils.textWidth(this.lines[i],
                                        this.fontId);
                break;
              default:
                x = this.left + horizontalPadding;
                break;
            }
            TextUtils.drawText(this.lines[i], x, lineY, 20,
              this.fontId);
          }
          lineY += this.lineHeight + this.lineSpacing;
        }
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        return;
      }
    }
    paintLines(graphics, alignment, horizontalPadding);
    return;
  }
  /* Scrolls the visible page by the given number of lines and moves the thumb. */
  public final void scrollBy(int delta) {
    // Example: 20 lines, 6 visible and firstLine 12. A delta of 5 gives 17, clamped to 14, so
    // lastLine is 20 and atEnd is set. The thumb offset becomes (trackHeight - thumbHeight) * 14 /
    // 14, the bottom of the track.
    if (this.lines == null) return;
    if (this.lines.length <= this.visibleLineCount) {
      this.lastLine = this.lines.length;
    } else {
      this.firstLine += delta;
      if (this.firstLine < 0) this.firstLine = 0;
      else if (this.firstLine > this.lines.length
        - this.visibleLineCount)
        this.firstLine = this.lines.length - this.visibleLineCount;
      this.lastLine = this.firstLine + this.visibleLineCount;
    }
    if (this.lastLine == this.lines.length) this.atEnd = true;
    if (this.lines.length > this.visibleLineCount)
      this.thumbOffset = (this.trackHeight - this.thumbHeight)
        * this.firstLine / (this.lines.length - this.visibleLineCount);
  }

  /**
   * Alignment 20 matches neither centering nor bottom or right alignment, so lines are drawn
   * top-aligned at the left edge with no padding.
   */
  public final void paintDefault(Graphics graphics, int value) {
    int defaultAlignment = 20;
    int paddingTop = 0;
    paintLines(graphics, defaultAlignment, paddingTop);
    return;
  }

  private void paintLines(Graphics graphics, int alignment, int paddingH) {
    int y = 0;
    if (this.selectedIndex >= 0 || this.backgroundColor < 0) {

    } else {
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(this.left - 1, this.top - 1, this.width + 2,
        this.height + 2);
      graphics.setColor(810920);
      graphics.drawRect(this.left - 2, this.top - 2,
        this.width + 3, this.height + 3);
      graphics.drawRect(this.left - 3, this.top - 3, this.width + 5,
        this.height + 5);
      graphics.drawRect(this.left - 4, this.top - 4, this.width + 7,
        this.height + 7);
      graphics.setColor(16777215);
      graphics.drawRect(this.left - 5, this.top - 5, this.width + 9,
        this.height + 9);
    }
    int tileY = 0;
    graphics.setColor(this.textColor);
    y = this.top;
    if (this.lines == null) return;
    // Only text that fits the page is shifted vertically. Example, centered: height 100, 3 lines
    // of 12 px and spacing 4 give top + (100 - 48 + 4) / 2 = top + 28.
    if (this.visibleLineCount >= this.lines.length) {
      switch (alignment & 0x32) {
        case 2:
          y = this.top
            + (this.height - this.lines.length
            * (this.lineHeight + this.lineSpacing)
            + this.lineSpacing) / 2;
          break;
        case 32:
          y = this.top + this.height - this.lines.length
            * (this.lineHeight + this.lineSpacing)
            - this.lineSpacing;
          break;
        default:
          break;
      }
    }
    int x = 0;
    // Draws only the page from firstLine up to lastLine (exclusive), which scrollBy sets. Each
    // line is drawn 3 px below its slot.
    for (int i = this.firstLine; i < this.lastLine; i++) {
      switch (alignment & 0xd) {
        case 1:
          x = this.left + this.width
            / 2
            - TextUtils
            .textWidth(this.lines[i],
                       this.fontId)
            / 2;
          break;
        case 8:
          x = this.left + this.width
            - TextUtils.textWidth(this.lines[i],
                                  this.fontId);
          break;
        default:
          x = this.left + paddingH;
          break;
      }
      TextUtils.drawText(this.lines[i], x, y + 3, 20,
        this.fontId);
      y += this.lineHeight + this.lineSpacing;
    }
    // The bar appears only when the text overflows the page and a bar was requested.
    if (this.lines.length > this.visibleLineCount) {
      if (this.hasScrollBar) {
        y = this.top;
        // scrollImageId -1 selects the primitive bar: a filled track framed by a two-tone bevel,
        // and a beveled thumb at thumbOffset.
        if (this.scrollImageId >= 0) {

        } else {
          graphics.setColor(125, 125, 125);
          graphics.fillRect(this.scrollBarX, y, this.scrollBarWidth,
            this.trackHeight);
          graphics.setColor(0, 0, 0);
          graphics.drawLine(this.scrollBarX - 1, y - 1,
            this.scrollBarX - 1, y - 1 + this.trackHeight
              + 1);
          graphics.drawLine(this.scrollBarX - 1, y - 1,
            this.scrollBarX - 1 + this.scrollBarWidth
              + 1, y - 1);
          graphics.setColor(255, 255, 255);
          graphics.drawLine(this.scrollBarX - 1 + this.scrollBarWidth
            + 1, y - 1, this.scrollBarX - 1
            + this.scrollBarWidth + 1, y - 1
            + this.trackHeight + 1);
          graphics.drawLine(this.scrollBarX - 1 + this.scrollBarWidth
            + 1, y - 1 + this.trackHeight + 1,
            this.scrollBarX, y - 1 + this.trackHeight
              + 1);
          graphics.setColor(200, 200, 200);
          graphics.fillRect(this.scrollBarX, y + this.thumbOffset,
            this.scrollBarWidth - 2, this.thumbHeight);
          graphics.setColor(255, 255, 255);
          graphics.drawLine(this.scrollBarX, y + this.thumbOffset,
            this.scrollBarX, y + this.thumbOffset + this.thumbHeight
              - 1);
          graphics.drawLine(this.scrollBarX, y + this.thumbOffset
              - 1, this.scrollBarX + this.scrollBarWidth
              - 3, y + this.thumbOffset - 1);
          graphics.setColor(0, 0, 0);
          graphics.drawLine(this.scrollBarX + this.scrollBarWidth, y
              + this.thumbOffset, this.scrollBarX
            + this.scrollBarWidth, y + this.thumbOffset
            + this.thumbHeight - 1);
          graphics.drawLine(this.scrollBarX + this.scrollBarWidth, y
              + this.thumbOffset + this.thumbHeight - 1,
            this.scrollBarX, y + this.thumbOffset
              + this.thumbHeight - 1);
          return;
        }
        // The image bar is a top cap, repeated middle tiles, one last middle tile aligned to the
        // track bottom to cover any remainder, and a bottom cap just below the track. Example: a
        // track from 0 to 100 with 16 px tiles draws middles at 16 through 80, one more at 84, and
        // the cap at 100.
        int trackBottom = y + this.trackHeight;
        tileY = y;
        // The thumb column is shifted by half the width difference so it sits centered over the
        // track.
        int xOffset = (this.scrollBarWidth
          - this.trackTileWidth) / 2;
        int baseX = this.scrollBarX;
        ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                         0, 0, baseX,
                                         tileY);
        for (tileY += this.trackTileHeight; tileY + this.trackTileHeight < trackBottom; tileY += this.trackTileHeight)
          ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                           0, 1, baseX, tileY);
        ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                         0, 1, baseX,
                                         trackBottom - this.trackTileHeight);
        ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                         0, 2, baseX, trackBottom);
        int thumbTop = y + this.thumbOffset;
        int thumbBottom = thumbTop + this.thumbHeight;
        // The thumb repeats the cap, middle and last-tile pattern from the second tile column. Its
        // bottom tile ends exactly at thumbTop + thumbHeight.
        ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                         1, 0, baseX + xOffset,
                                         thumbTop);
        for (int thumbY = thumbTop + this.thumbTileHeight; thumbY + this.thumbTileHeight < thumbBottom; thumbY += this.thumbTileHeight)
          ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                           1, 1, baseX + xOffset, thumbY);
        ImageBank.getInstance().drawPart(graphics, this.scrollImageId,
                                         1, 2,
                                         baseX + xOffset,
                                         thumbBottom - this.thumbTileHeight);
      }
      return;
    }
  }

}
