/*
 * Runs the startup sequence of a MIDP game. It shows a splash image, loads shared images, sounds
 * and saved options, and picks a language from the saved choice, the only available language or
 * the device locale, or lets the player pick one from a scrolling menu, then loads that language's
 * texts and hands control to the main canvas. State lives in static fields shared by the loading,
 * painting and key-handling code, and `phase` (-1 blank, 0 splash, 1 language menu, 99 done)
 * decides what `paint` and `handleKey` do. Later the game uses it for strings, digit drawing, a
 * sliding title, sound on/off, portal and demo links, and options kept in the "opt" record store;
 * `startup` must run before helpers that read `images`, `texts` or `textTable`.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StartupMenu {
  private static GMIDlet midlet;
  private static XMain mainCanvas;
  private static StartupMenu instance = null;
  public static Graphics graphics;
  private static int exitState;
  public static boolean demo = false;
  /**
   * Drawing and key-handling mode: -1 before startup, 0 while the splash shows, 1 while the
   * language menu is active, 99 once startup has finished.
   */
  private static int phase = -1;
  protected static Image splashImage;
  private byte loadAttempt;
  public static boolean started;
  /**
   * Slots read from the "/l" resource; slots 0 and 1 are two-frame strips used by drawScrollArrow,
   * slot 2 is the 13-frame digit strip, slot 3 is drawn above the title and slot 6 is the demo
   * overlay.
   */
  private static Image[] images;
  private static String[] texts;
  /**
   * Eighteen string rows read after `texts`; loadTexts replaces row 3 with a single version label.
   */
  private static String[][] textTable;
  protected static byte languageCount;
  protected static String[] languages;
  private static Image[] menuItemImages;
  private static int selectedIndex;
  private static int scrollOffset;
  private static int blinkIndex;
  /**
   * Four (dx, dy) pairs, consumed two entries per painted frame, that shift the menu highlight box
   * by one pixel towards a different corner each frame.
   */
  private static final int[] cursorOffsets = new int[]{-1, -1, 1, -1, 1, 1, -1, 1};
  /**
   * Index into `languages`; -1 means no language has been chosen yet, which is what makes startup
   * show the language menu.
   */
  protected static byte languageIndex = -1;
  /**
   * Sound plays only when this is exactly 1, so the initial -1 keeps sound off until a saved or
   * explicit setting replaces it.
   */
  private static byte soundOn = -1;
  private static byte extraSetting = -1;
  public static String portalUrl;
  private static String version;
  /**
   * Vertical centre of the sliding title; paintTitle moves it down until it reaches 37.
   */
  private static int titleY = 1;
  private static int titleTick = 0;
  private static Image titleImage = null;
  public static String demoUrl;

  /**
   * Only stores the collaborators and marks that no language is chosen; all loading happens in
   * startup.
   */
  public StartupMenu(GMIDlet midlet1, XMain mainCanvas1) {
    midlet = midlet1;
    mainCanvas = mainCanvas1;
    instance = this;
    languageIndex = -1;
    started = false;
  }

  /**
   * Blocking loader. It leaves `phase` at 1 when the language menu must be shown; otherwise it
   * loads the texts and calls finish itself. The argument is not used.
   */
  public final void startup(int ignored) {
    started = true;
    long startTime = System.currentTimeMillis();
    exitState = -1;
    this.loadAttempt = 0;
    this.loadBrandImage();
    // Phase 0 paints the splash, so the brand image is loaded and shown before the slower resource
    // reads begin.
    phase = 0;
    repaintCanvas();

    try {
      // The resource starts with a slot-count byte followed by one record per slot; a read failure
      // leaves the remaining slots null.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
      images = new Image[stream.readByte()];

      for(int index = 0; index < images.length; ++index) {
        readImageSlot(stream, index);
      }
      stream.close();
    } catch (Exception e) {
      ;
    }

    // Defaults are applied first, so a missing or rejected options record still leaves known
    // values.
    resetSettings();

    // load options from record store
    if(RecordStore.listRecordStores() != null) {
      DataInputStream inputStream;
      RecordStore recordStore = null;
      inputStream = null;

      try {
        // Opened without create. If the store or record 1 is missing or unreadable, the store is
        // closed and deleted, so the next saveOptions starts with an empty one.
        recordStore = RecordStore.openRecordStore("opt", false);
        inputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
      } catch (Exception e) {
        try {
          if(recordStore != null) {
            recordStore.closeRecordStore();
          }
        } catch (RecordStoreException closeError) {
          ;
        }

        // already closed here, keep the finally block from closing it again
        recordStore = null;

        try {
          RecordStore.deleteRecordStore("opt");
        } catch (RecordStoreException deleteError) {
          ;
        }
      } finally {
        try {
          if(recordStore != null) {
            recordStore.closeRecordStore();
          }
        } catch (RecordStoreException e) {
          ;
        }

      }

      if(inputStream != null) {
        try {
          try {
            languageIndex = inputStream.readByte();
            soundOn = inputStream.readByte();
            extraSetting = inputStream.readByte();
            // The fourth byte is the byte-truncated sum of the first three, as saveOptions writes
            // it. For 0, 1 and 2 the stored sum is 3; any mismatch discards the loaded language
            // and extra setting.
            byte checksum = inputStream.readByte();
            if(((byte)(languageIndex + soundOn + extraSetting)) != checksum) {
              resetSettings();
            }
          } catch (Exception e) {
            resetSettings();
          }
        } finally {
          try {
            inputStream.close();
          } catch (IOException e) {
            ;
          }

        }
      }
    }

    // True only when no language was known beforehand, meaning the player must pick one from the
    // menu.
    boolean readSuccess = this.initLanguages();
    try {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/snd"));
      SoundPlayer.loadSounds(stream);
    } catch (Exception e) {
      ;
    }

    // With the menu, the language row images are loaded now and the texts only after a choice is
    // made. Without it, the texts and font load at once.
    if(readSuccess) {
      initMenuImages();
    } else {
      loadTexts();
      BitmapFont.loadFont(this.getClass());
    }

    boolean doneLoading = false;

    do {
      // Waits until the splash has been up for 1500 ms per attempt since startTime, polling every
      // 100 ms, and only while still in phase 0.
      if(System.currentTimeMillis() - startTime > (this.loadAttempt + 1) * 1500 && phase == 0) {
        ++this.loadAttempt;
        if(this.loadAttempt >= 1) {
          doneLoading = true;
        } else {
          this.loadBrandImage();
          repaintCanvas();
          doneLoading = true;
        }
      }

      if(doneLoading) {
        if(readSuccess) {
          phase = 1;
          repaintCanvas();
        } else {
          finish();
        }

        return;
      }

      try {
        Thread.sleep(100L);
      } catch (Exception e) {
        ;
      }
    } while(!doneLoading);

  }

  /**
   * Reads the splash from "/br" followed by the attempt number; a missing or broken resource
   * leaves the previous splash image unchanged.
   */
  private void loadBrandImage() {
    DataInputStream stream;
    try {
      stream = new DataInputStream(this.getClass().getResourceAsStream("/br" + this.loadAttempt));
      splashImage = readImage(stream);
      stream.close();
    } catch (Exception e) {
      ;
    }
  }

  public static void clearSplash() {
    splashImage = null;
  }

  /**
   * Loads one row image per language from resources named "lp__" plus the language name. With one
   * language or none, no menu images are created. It also resets the cursor, the highlight
   * animation and the scroll window.
   */
  private void initMenuImages() {
    if(languageCount > 1) {
      menuItemImages = new Image[languageCount];

      for(int idx = 0; idx < languageCount; ++idx) {
        menuItemImages[idx] = loadImage("lp__", languages[idx]);
      }
    }

    selectedIndex = 0;
    blinkIndex = 0;
    scrollOffset = 0;
  }

  /**
   * Reads one record: an ignored byte, a signed 16-bit length and that many image bytes. A length
   * of zero or less leaves the slot null and returns null, and a negative slot decodes without
   * storing. Each decode is followed by a 50 ms sleep.
   */
  private static Image readImageSlot(DataInputStream stream, int slot) throws IOException {
    Image image = null;
    if (slot >= 0) {
      images[slot] = null;
    }

    stream.readByte();
    short len;
    if((len = stream.readShort()) > 0) {
      byte[] data = new byte[len];
      stream.readFully(data, 0, len);
      image = Image.createImage(data, 0, len);

      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        ;
      }

      if(slot >= 0) {
        images[slot] = image;
      }
    }

    return image;
  }

  /**
   * Requests a repaint and waits for it to be serviced, so the new phase is on screen before the
   * blocking load continues.
   */
  private static void repaintCanvas() {
    ((Canvas) mainCanvas).repaint();
    ((Canvas) mainCanvas).serviceRepaints();
  }

  /**
   * Hands over to the main canvas with the state set in startup and switches to phase 99 so
   * startup painting stops. It drops images the game no longer needs and passes the splash on as
   * the game's first title image.
   */
  private static void finish() {
    mainCanvas.setState(exitState);
    phase = 99;
    images[0] = null;
    images[1] = null;
    if (menuItemImages != null) {
      for (int idx = 0; idx < menuItemImages.length; ++idx) {
        menuItemImages[idx] = null;
      }
    }

    MainGame.img_title[0] = splashImage;
  }

  /**
   * Sound is left as it is; only the language is forgotten, and the extra setting returns to 2.
   */
  private static final void resetSettings() {
    extraSetting = 2;
    languageIndex = -1;
  }

  public final void openPortal(ActionListener actionListener) {
    openUrl(portalUrl);
  }

  /**
   * A null URL does nothing. Otherwise the platform request is made, and the MIDlet is destroyed
   * even when the request throws.
   */
  private static void openUrl(String url) {
    if (url == null) {
      return;
    } else {
      try {
        midlet.platformRequest(url);
      } catch (Exception e) {
        ;
      }

      midlet.destroyApp(true);
    }
  }

  public static void setGraphics(Graphics graphics) {
    StartupMenu.graphics = graphics;
  }

  /**
   * INPUT_UNKNOWN always yields 0. While the language menu is active, keys are consumed and 0 is
   * returned; in any other phase every key is passed back unchanged.
   */
  public final int handleKey(int key) {
    if (key == XMain.INPUT_UNKNOWN) {
      return 0;
    } else {
      switch (phase) {
        case 1:
          switch (key) {
            case XMain.INPUT_OK:
            case XMain.INPUT_FIRE:
              // OK or FIRE commits the highlighted language, saves it and leaves the menu; UP
              // and DOWN move up and down and wrap at both ends.
              languageIndex = (byte)selectedIndex;
              loadTexts();
              BitmapFont.loadFont(this.getClass());

              try {
                saveOptions();
              } catch (Exception e) {
                ;
              }

              finish();
              return 0;
            case XMain.INPUT_UP:
              --selectedIndex;
              if(selectedIndex < 0) {
                selectedIndex = languageCount - 1;
              }
              break;
            case XMain.INPUT_DOWN:
              ++selectedIndex;
              if(selectedIndex > languageCount - 1) {
                selectedIndex = 0;
              }
          }

          // Number of rows that fit in 216 pixels, each row being the image height plus a 14-pixel
          // gap; for 30-pixel images that is 216 / 44 = 4. With selection 5 and offset 0, 5
          // exceeds 0 + 4 - 1, so the offset becomes 5 - 4 + 1 = 2 and the selection sits in the
          // last visible row.
          int maxItems = 216 / (menuItemImages[0].getHeight() + 14);
          if(selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
          } else if(selectedIndex > scrollOffset + maxItems - 1) {
            scrollOffset = selectedIndex - maxItems + 1;
          }
          return 0;
        default:
          return key;
      }
    }
  }

  /**
   * Paints the current phase on a 240 by 262 area. Phase -1 floods a large rectangle around the
   * origin white, phase 0 centres the splash, and phase 99 draws nothing.
   */
  public static void paint(Graphics graphics) {
    switch (phase) {
      case -1:
        graphics.setColor(16777215);
        graphics.fillRect(-512, -512, 1024, 1024);
        return;
      case 0:
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 262);
        graphics.fillRect(0, 0, 240, 262);
        if (splashImage != null) {
          graphics.drawImage(splashImage, 120, 131, 3);
        }
        return;
      case 1:
        graphics.setClip(0, 0, 240, 262);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 262);
        int index = 0;
        graphics.setColor(16711680);
        index = scrollOffset;
        int y = 27;

        int height;
        // Rows start at y 27 and step by the image height plus 14 while the next row still ends
        // above y 230. `index` stops at the first row not drawn, which decides whether the down
        // marker appears.
        for(height = menuItemImages[0].getHeight(); y < 230 - height && index < languageCount; index++) {
          if(index == selectedIndex) {
            graphics.setColor(16711680);
            // Each pass over the selected row consumes one (dx, dy) pair, so the highlight box
            // moves one pixel on every repaint and cycles back after four frames.
            graphics.drawRect(cursorOffsets[blinkIndex++] + 10, y - 1 + cursorOffsets[blinkIndex++], 220, height + 2);
            if(blinkIndex >= cursorOffsets.length) {
              blinkIndex = 0;
            }
          }

          graphics.drawImage(menuItemImages[index], 120, y, 17);
          y += height + 14;
        }

        // The up marker appears only when rows are scrolled off the top, and the down marker only
        // when rows remain below. The slot 1 frame at x 2 is always drawn.
        if(scrollOffset > 0) {
          drawScrollArrow(99, 239, 16);
        }

        if(index < languageCount) {
          drawScrollArrow(120, 239, 32);
        }

        drawScrollArrow(2, 239, 1);
        break;
      case 99:
        return;
      default:
        break;
    }

  }

  /**
   * Draws slot 6 at the top-right corner, but only in demo mode and only after the splash phase.
   */
  public static void paintDemoOverlay(Graphics graphics) {
    if (demo && phase > 0) {
      graphics.setClip(0, 0, 240, 262);
      Image demoImg;
      if ((demoImg = images[6]) != null) {
        graphics.drawImage(images[6], 240, 0, 24);
      }
    }
  }

  /**
   * Maps a direction flag to a frame of a two-frame strip. Flags 1 and 2 use slot 1, frames 0 and
   * 1; flags 16 and 32 use slot 0, frames 0 and 1; 4 and 8 draw nothing. The y argument is not
   * used, because row 239 is fixed.
   */
  private static final void drawScrollArrow(int x, int y, int direction) {
    graphics.setColor(16711680);
    switch (direction) {
      case 1:
        drawImageSlot(1, x, 239, 2, 1, 0, 0);
        break;
      case 2:
        drawImageSlot(1, x, 239, 2, 1, 1, 0);
        break;
      case 16:
        drawImageSlot(0, x, 239, 2, 1, 0, 0);
        break;
      case 32:
        drawImageSlot(0, x, 239, 2, 1, 1, 0);
        break;
      case 4:
      case 8:
        return;
      default:
        break;
    }

  }

  /**
   * Draws frame frameX of the slot image, treating it as two columns in one row; the size and row
   * arguments are not used.
   */
  private static void drawImageSlot(int slot, int x, int y, int frameW, int frameH, int frameX, int frameY) {
    Image sprite;
    drawSprite(sprite = images[slot], x, y, 2, 1, frameX, 0);
  }

  /**
   * Clips to one cell of a cols by rows grid and offsets the whole image so that cell lands at (x,
   * y). For a 130-pixel-wide image with 13 columns, column 4 is drawn by placing the image at x -
   * 40 behind a 10-pixel clip.
   */
  private static void drawSprite(Image sprite, int x, int y, int cols, int rows, int col, int row) {
    int frameWidth = sprite.getWidth() / cols;
    int frameHeight = sprite.getHeight() / rows;
    graphics.setClip(x, y, frameWidth, frameHeight);
    graphics.drawImage(sprite, x - col * frameWidth, y - row * frameHeight, 20);
  }

  /**
   * Draws digits, '+' and '-' from the 13-cell strip in slot 2, right to left, starting from the
   * last character's cell. With a 130-pixel strip each cell is 10 wide, so "+12" at x 0 puts '2'
   * at 20 (frame 2), '1' at 10 (frame 1) and '+' at 0 (frame 10). The anchor is not used.
   */
  public static final void drawText(int anchor, String text, int x, int y) {
    char[] chars = text.toCharArray();
    Image imgText;
    int charWidth = (imgText = images[2]).getWidth() / 13;
    int index = x + (chars.length - 1) * charWidth;

    for(int idx = chars.length - 1; idx >= 0; idx--) {
      int charX = index;
      char ch = chars[idx];
      int frame;
      switch (ch) {
        case '+':
          frame = 10;
          break;
        case '-':
          frame = 11;
          break;
        default:
          // Digits map to frames 0 to 9 by subtracting '0'.
          frame = ch - 48;
          break;
      }

      drawSprite(imgText, charX, y, 13, 1, frame, 0);
      index -= charWidth;
    }

  }

  /**
   * Restarts the title slide from y -16 and loads the image named "title__" plus the current
   * language; languageIndex must already be valid.
   */
  public final void loadTitle() {
    titleY = -16;
    titleTick = 0;
    titleImage = loadImage("title__", languages[languageIndex]);
  }

  public static void releaseTitle() {
    titleImage = null;
    images[3] = null;
  }

  /**
   * Each call moves the title down 3 pixels, so from -16 the 18th call gives 38, which is clamped
   * to 37. Slot 3 is drawn 25 pixels above the title, and nothing is drawn until loadTitle has
   * run.
   */
  public static void paintTitle() {
    graphics.setClip(0, 0, 240, 262);
    if (titleImage != null) {
      if (++titleTick > 0) {
        titleTick = 0;
        titleY += 3;
        if (titleY > 37) {
          titleY = 37;
        }
      }

      graphics.drawImage(titleImage, 120, titleY, 3);
      graphics.drawImage(images[3], 120, titleY - 25, 3);
    }
  }

  /**
   * Ignores the menu number and reads from text row 0.
   */
  public static final String getMenuText(int menu, int item) {
    return textTable[0][item];
  }

  public static final String[] getTextRow(int index) {
    return textTable[index];
  }

  public static final String getString(int id) {
    return texts[id];
  }

  /**
   * Maps the listed ids to font indices 0 to 3 and returns -1 for any other id.
   */
  public static final int fontIndex(int fontId) {
    switch(fontId) {
      case -1:
        return 2;
      case 13:
      case 26:
        return 3;
      case 20:
        return 1;
      case 30:
        return 0;
      case 32:
        return 0;
      case 33:
        return 1;
      case 38:
        return 0;
      case 39:
        return 1;
      case 41:
        return 0;
      case 42:
        return 0;
      default:
        return -1;
    }
  }

  /**
   * Sound 0 is played as sound 1, and nothing plays unless soundOn is exactly 1.
   */
  public static final void playSound(int sound, boolean repeat) {
    if(sound == 0) {
      sound = 1;
    }

    if(soundOn == 1) {
      SoundPlayer.play(sound, repeat);
    }

  }

  public static final void stopSound() {
    SoundPlayer.stopAll();
  }

  public static final void stopMusic() {
    SoundPlayer.stopAll();
  }

  /**
   * Returns the single sound byte whatever setting is asked for, so callers can see -1 before any
   * setting exists.
   */
  public static final int getSoundSetting(int setting) {
    return soundOn;
  }

  public static final void setSoundEnabled(boolean enabled) {
    soundOn = (byte)(enabled ? 1 : 0);
  }

  /**
   * Two items are built from text 5 joined with texts 6 and 7; when more than one language exists,
   * two more items follow.
   */
  public static String[] buildMenuItems() {
    int extra = languageCount > 1 ? 2 : 0;
    String[] items = new String[2 + extra];
    items[0] = texts[5] + " " + texts[6];
    items[1] = texts[5] + " " + texts[7];
    if (extra > 0) {
      items[2] = texts[4];
      items[3] = "som desligado";
    }

    return items;
  }

  /**
   * Reads a signed 16-bit length followed by that many bytes of encoded image data.
   */
  private static Image readImage(DataInputStream stream) throws IOException {
    byte[] data = new byte[stream.readShort()];
    stream.readFully(data);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Returns null when the resource cannot be read as an image.
   */
  private Image loadImage(String prefix, String name) {
    DataInputStream stream = null;
    Image image = null;
    stream = new DataInputStream(this.getClass().getResourceAsStream(prefix + name));

    try {
      image = readImage(stream);
    } catch (IOException e) {
      ;
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        ;
      }

    }

    return image;
  }

  /**
   * Reads one image record into images[baseOffset] and its frame count into counts[baseOffset].
   * The record is a mode byte, a 16-bit length and the image bytes, plus a 16-bit frame count when
   * mode bit 2 is set; without that bit the record is a single frame and loadMode is forced to 0.
   * A zero length leaves both arrays untouched, slots that already hold an image are not replaced,
   * and any failure is rethrown unchecked.
   */
  public static final void readFrames(DataInputStream stream, Image[] images, byte[] counts, int baseOffset, int loadMode, boolean unusedFlag) {
    try {
      short frameBits = 0;
      byte[] imgData = null;
      byte mode = stream.readByte();
      short dataLength = stream.readShort();
      boolean singleFrame = false;
      if((mode & 2) == 0) {
        singleFrame = true;
        loadMode = 0;
      }

      if(dataLength != 0) {
        imgData = new byte[dataLength];
        stream.readFully(imgData);
        short frameCount = 1;
        if(!singleFrame) {
          frameCount = stream.readShort();
        }

        Image img;
        if(loadMode < 0) {
          int idx = baseOffset;
          byte[] imgCopy = new byte[dataLength];

          // each further frame is the first one with a list of patched bytes
          for(int i = 0; i < frameCount; ++i) {
            frameBits |= 1 << i + 8;
            // Each frame restarts from the unpatched base bytes, so patches never carry over from
            // one frame to the next.
            System.arraycopy(imgData, 0, imgCopy, 0, imgData.length);
            if(i > 0) {
              // The patch count is one unsigned byte, where 0 means the real count follows as a
              // 16-bit value; each patch is a 16-bit offset and one replacement byte.
              int cnt = stream.readByte() & 255;
              if(cnt == 0) {
                cnt = stream.readShort();
              }

              for(int j = 0; j < cnt; ++j) {
                imgCopy[stream.readShort()] = stream.readByte();
              }
            }

            if(images[idx] == null) {
              images[idx] = Image.createImage(imgCopy, 0, imgCopy.length);

              try {
                Thread.sleep(50L);
              } catch (InterruptedException e) {
                ;
              }
            }

            ++idx;
          }
        } else {
          frameBits = 256;
          if(images[baseOffset] == null) {
            img = Image.createImage(imgData, 0, imgData.length);

            try {
              Thread.sleep(50L);
            } catch (InterruptedException e) {
              ;
            }

            images[baseOffset] = img;
          }
        }

        counts[baseOffset] = (byte)frameCount;
        counts[baseOffset] = (byte)(counts[baseOffset] | frameBits);
        // Mode bit 4 is recorded as the sign bit of the count byte.
        if((mode & 4) != 0) {
          counts[baseOffset] = (byte)(counts[baseOffset] | -128);
        }
      }
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }

  }

  /**
   * A signed 16-bit count followed by that many modified-UTF-8 strings.
   */
  private static final String[] readStringArray(DataInputStream stream) throws IOException {
    String[] list = new String[stream.readShort()];

    for(int i = 0; i < list.length; ++i) {
      list[i] = stream.readUTF();
    }

    return list;
  }

  /**
   * Parses "/lang": a list of language names, then name/value properties read until the stream
   * runs out. That end of stream lands in the catch block, which is the normal end of parsing and
   * where the language is chosen. Returns true only when no language was known beforehand; it then
   * picks the first language whose name the device locale starts with, or language 0.
   */
  private boolean initLanguages() {
    boolean result = false;
    DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));

    try {
      languages = readStringArray(stream);
      languageCount = 0;
      DataInputStream probe = null;

      for(int i = 0; i < languages.length; ++i) {
        try {
          // getResourceAsStream returns null for a missing text file, so the close throws and that
          // language is dropped. Surviving names are packed to the front, and languageCount counts
          // them.
          probe = new DataInputStream(this.getClass().getResourceAsStream("/text__" + languages[i] + ".txt"));
          probe.close();
          System.gc();
        } catch (Exception e) {
          languages[i] = null;
          continue;
        }

        languages[languageCount++] = languages[i];
      }

      // A single language needs no menu, so it is chosen outright and this method returns false.
      if(languageCount == 1) {
        languageIndex = 0;
      }

      String propName;
      while(true) {
        propName = stream.readUTF();
        if("portalJadURL".equals(propName) || "portalURL".equals(propName)) {
          String url = stream.readUTF();
          // A "jad:" value names an application property instead of a URL. With a non-blank part
          // after the last '|', the result is that part plus "&url=" and the URL-encoded property
          // value, or the raw value when that exceeds 128 characters; otherwise the property value
          // is used as is. A missing property gives a null portal URL.
          if(url.startsWith("jad:")) {
            String spec = url.substring(4);
            int separator;
            String suffix;
            String resolved;
            if((separator = spec.lastIndexOf('|')) != -1 && spec.substring(separator + 1).trim().length() != 0) {
              String prop = spec.substring(0, separator);
              suffix = spec.substring(separator + 1);
              String value = midlet.getAppProperty(prop);
              if(value == null) {
                resolved = null;
              } else {
                resolved = suffix + "&url=" + urlEncode(value);
                if(resolved.length() > 128) {
                  resolved = value;
                }
              }
            } else {
              String propName1 = separator == -1 ? spec : spec.substring(0, separator);
              suffix = midlet.getAppProperty(propName1);
              resolved = suffix;
            }

            url = resolved;
          }

          portalUrl = url;
        }

        if("demo".equals(propName)) {
          demo = true;
        }
      }
    } catch (Exception e) {
      try {
        stream.close();
      } catch (Exception closeError) {
        ;
      }
      version = midlet.getAppProperty("MIDlet-Version");
      result = false;
      if(languageIndex >= 0) {
        result = false;
      } else {
        String locale;
        if((locale = System.getProperty("microedition.locale")) == null) {
          languageIndex = 0;
        } else {
          languageIndex = 0;

          // With languages "en" and "de" and a locale starting "de", the loop stops at index 1;
          // with no match it runs past the end and falls back to 0.
          while(languageIndex < languageCount && !locale.startsWith(languages[languageIndex])) {
            ++languageIndex;
          }

          if(languageIndex >= languageCount) {
            languageIndex = 0;
          }
        }

        result = true;
      }
    }

    return result;
  }

  /**
   * Keeps letters, digits, '-', '_' and '.', turns spaces into '+' and writes every other
   * character as '%' plus its uppercase hex code; "a b/c" becomes "a+b%2Fc".
   */
  private static String urlEncode(String s) {
    StringBuffer buffer = new StringBuffer();

    for(int i = 0; i < s.length(); ++i) {
      char ch;
      if((ch = s.charAt(i)) == 32) {
        buffer.append("+");
      } else if((ch < 48 || ch > 57) && (ch < 65 || ch > 90) && (ch < 97 || ch > 122)) {
        if(ch != 45 && ch != 95 && ch != 46) {
          buffer.append("%");
          buffer.append(Integer.toHexString(ch).toUpperCase());
        } else {
          buffer.append(ch);
        }
      } else {
        buffer.append(ch);
      }
    }

    return buffer.toString();
  }

  /**
   * Switches to a valid, different language, reloads its texts and font, and saves the choice;
   * out-of-range or unchanged values are ignored.
   */
  public final void setLanguage(byte lang) {
    if (lang >= 0 && lang < languageCount) {
      if (lang != languageIndex) {
        byte previous = languageIndex;
        languageIndex = lang;
        loadTexts();
        if (languages[languageIndex].equals("ru")) {
          BitmapFont.loadFont(this.getClass());
        } else if (languages[languageIndex].equals("el")) {
          BitmapFont.loadFont(this.getClass());
        } else if (languages[previous].equals("el")) {
          ;
        } else if (languages[previous].equals("ru")) {
          ;
        }

        BitmapFont.loadFont(this.getClass());

        try {
          saveOptions();
        } catch (Exception e) {
          ;
        }

      }
    }
  }

  /**
   * Reads the current language's text file: the string list, then 18 table rows. Entries 0 to 2
   * are overwritten with fixed strings, and only `texts` is lowercased. Row 3 is rebuilt into one
   * label from its first two entries around the MIDlet version, prefixed with "DEMO|" in demo
   * mode. On failure it retries once with language 0; it cannot recurse further, because the index
   * is then 0.
   */
  private static synchronized void loadTexts() {
    try {
      DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
      texts = null;
      texts = readStringArray(stream);
      texts[0] = "i";
      texts[1] = "ii";
      texts[2] = "iii";
      readTextTable(stream);

      int idx;
      for(idx = 0; idx < texts.length; ++idx) {
        texts[idx] = texts[idx].toLowerCase();
      }

      String[] versionLabel;
      versionLabel = new String[1];
      if (demo) {
        versionLabel[0] = new String("DEMO|" + textTable[3][0] + " " + version + textTable[3][1]);
      } else {
        versionLabel[0] = new String(textTable[3][0] + " " + version + textTable[3][1]);
      }

      textTable[3] = versionLabel;
      stream.close();
    } catch (Exception e) {
      if(languageIndex != 0) {
        languageIndex = 0;
        loadTexts();
      }
    }

  }

  private static void readTextTable(DataInputStream stream) throws IOException {
    textTable = new String[18][];

    for(int i = 0; i < 18; ++i) {
      textTable[i] = readStringArray(stream);
    }

  }

  /**
   * Re-reads "/lang", skips the language list and scans the properties for the current language's
   * demo message and demo URL keys until the stream ends. It returns null when no message key
   * matches. demoUrl is cleared first, so an earlier link is not reused.
   */
  public final String readDemoMessage() {
    InputStream resource = this.getClass().getResourceAsStream("/lang");
    String message = null;

    try {
      DataInputStream stream;
      readStringArray(stream = new DataInputStream(resource));
      String messageKey = "demoMsg__" + languages[languageIndex].toLowerCase();
      String urlKey = "demoURL__" + languages[languageIndex].toLowerCase();
      demoUrl = null;

      while(true) {
        String key = stream.readUTF();
        if(messageKey.equals(key)) {
          message = stream.readUTF();
        }

        if(urlKey.equals(key)) {
          demoUrl = stream.readUTF();
        }
      }
    } catch (Exception e) {
      ;
    } finally {
      try {
        if(resource != null) {
          resource.close();
        }
      } catch (Exception e) {
        ;
      }

    }

    return message;
  }

  public final void openDemoUrl(ActionListener actionListener) {
    if (demoUrl != null) {
      openUrl(demoUrl);
    }
  }

  /**
   * Writes the language, the sound setting, the extra setting and their byte-truncated sum as
   * record 1. The store is created if needed, and the record is added when the store is empty;
   * failures are ignored.
   */
  private static void saveOptions() {
    byte[] options;
    (options = new byte[4])[0] = languageIndex;
    options[1] = soundOn;
    options[2] = extraSetting;
    options[3] = (byte)(languageIndex + soundOn + extraSetting);
    RecordStore recordStore = null;

    try {
      recordStore = RecordStore.openRecordStore("opt", true);
      if(recordStore.getNumRecords() == 0) {
        recordStore.addRecord(options, 0, options.length);
      } else {
        recordStore.setRecord(1, options, 0, options.length);
      }
    } catch (Exception e) {
      ;
    } finally {
      try {
        if(recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (RecordStoreException e) {
        ;
      }

    }

  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to the inferred type parameter is unchecked, so any Throwable leaves through here
    // as it is. The RuntimeException return type only lets callers write `throw` before the call.
    throw (T) thrown;
  }
}
