/*
 * Runs the front-end screens as a numbered state machine. switchState calls exit for the old state
 * and then enter for the new one. handleInput acts on canvas.inputPressed, update does per-tick
 * work, and paint draws whatever state lastState names. The object starts in state 22, where
 * update registers and measures sprites once and then moves to the main menu (state 1), or to
 * state 23 if the canvas has asked for an exit. From the main menu the user reaches an
 * eight-button carousel (states 2 and 23), a sound and language list (5), scrolling text panels
 * (7, 9, 99, 100), a two-step name and score table (21, then 8) and a list whose OK calls
 * canvas.destroy (10). Layout fields such as panelX, menuTop and titleBaseY are shared scratch
 * space: each enter path rewrites them before paint reads them.
 */
import javax.microedition.lcdui.Graphics;

public final class ActionListener {

    /**
     * Current state id. enter, exit, handleInput and update all switch on it. The ids handled are
     * 1, 2, 5, 7, 8, 9, 10, 21, 22, 23, 99 and 100.
     */
    private int state;
    /**
     * State that paint draws. switchState sets it to -2, which matches no paint case, while the
     * old state exits and the new one enters. It takes the new id only after enter has filled that
     * state's layout fields.
     */
    private int lastState;
    private MainGame canvas;
    private ImageBank resources;
    /**
     * State that update leaves loading state 22 for when no exit is pending. Every assignment in
     * the code sets it to 1.
     */
    private int pendingState;
    /**
     * textStyle and selectedStyle are style ids handed to TextUtils and to every RotatingList.
     * registerSprites sets them to 41 and 20.
     */
    private int textStyle;
    private int selectedStyle;
    private int drawMode;
    /**
     * Set once sprites are loaded, or by setLoaded. State 22 skips the whole load while it is
     * true.
     */
    private boolean initialized;
    /**
     * If loading runs in state 22 while this is true, canvas.enterGameView is called before the
     * sprites are registered.
     */
    private boolean autoReturn;
    /**
     * While true, entering state 1 or 23 keeps the existing main menu instead of rebuilding it
     * with initMenu. Only setLoaded sets it. Several transitions clear it so that the menu is
     * rebuilt on the way back.
     */
    private boolean ready;
    /**
     * Top y and total height of the centred row block, both written by computeLayout.
     */
    private int menuTop;
    private int centerX;
    private int scrollIndex;
    /**
     * Height of bitmap font 0, set in loadResources. halfLine is half of it and is added to each
     * menu row as spacing.
     */
    private int lineHeight;
    private int menuHeight;
    private int halfLine;
    private int titleHeight;
    /**
     * Row count handed to computeLayout. Menus cap it at 4 through limitCount. The carousel uses
     * it as its button count of 8.
     */
    private int visibleRows;
    private int footerHeight;
    private int subHeight;
    private int textHeight;
    private int padding;
    /**
     * Bounds of the framed box drawn by paintBackground. layoutItems, buildList and buildDialog
     * each compute these in their own way.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Positions of the two paging arrows that paintList draws under a list. A non-positive arrowY
     * hides them.
     */
    private int arrowLeftX;
    private int arrowY;
    /**
     * Positions of the two decorations beside the title, drawn by paintTitle only in states 5, 8
     * and 9.
     */
    private int titleLeftX;
    private int titleY;
    private int arrowRightX;
    private int arrowRightY;
    private int titleRightX;
    private int titleRightY;
    private int iconWidth;
    private int iconHeight;
    private int iconGap;
    /**
     * Passed with frameStep to canvas.paintTiles on every paint. The enter paths set it to 0 or -1
     * with a step of 1. initMenu is the one place that uses step -1.
     */
    private int frameIndex;
    private int frameStep;
    private int titleCenterX;
    private int titleBaseY;
    private int marginX;
    /**
     * Carousel tick counters. A blink starts when one of them reaches a multiple of 39 (fast) or
     * 69 (slow).
     */
    private int tickCount;
    private int tickCountSlow;
    /**
     * Ticks spent so far in the current fast and slow blink. Each ends once its timer reaches
     * blinkOnTicks or blinkOnTicksSlow.
     */
    private int blinkTimer;
    private int blinkTimerSlow;
    private int blinkOnTicks;
    private int blinkOnTicksSlow;
    /**
     * Per-pair limits read from sprite 17 metrics 4 to 7. The matching scroll*Anim counter climbs
     * to one less than its limit while its button pair is selected, and falls back toward 0
     * otherwise.
     */
    private int maxScrollLeft;
    private int maxScrollRight;
    private int maxScrollUp;
    private int maxScrollDown;
    private int scrollLeftAnim;
    private int scrollRightAnim;
    private int scrollUpAnim;
    private int scrollDownAnim;
    /**
     * Height of sprite 17 frame group 0. Twice this value is the carousel strip height,
     * dialogHeight.
     */
    private int listRowHeight;
    /**
     * Top y and height of the carousel strip. paintScroll clips to this band.
     */
    private int dialogTop;
    private int dialogHeight;
    /**
     * Horizontal motion of the carousel. slideOffset accelerates toward slideTarget, and
     * slideMaxVelocity is added to the speed on each tick. The target moves by 2 * buttonSize per
     * button step.
     */
    private int slideVelocity;
    private int slideMaxVelocity;
    private int slideOffset;
    private int slideTarget;
    /**
     * Vertical bounce of one carousel step. The velocity grows by bounceAccel until bounceOffset
     * lands exactly on bounceLimit. Each tick's velocity shifts the four slot rows.
     */
    private int bounceVelocity;
    private int bounceAccel;
    private int bounceOffset;
    private int bounceLimit;
    /**
     * Width unit of the carousel: the screen width minus both margins, divided by six. Slots sit
     * two units apart, and the four-slot strip repeats every scrollPeriod, which is eight units.
     */
    private int buttonSize;
    private int scrollPeriod;
    /**
     * gridCol1 to gridCol4 are the x positions of the four carousel slots, and gridRow1 to
     * gridRow4 their current y. animate moves the rows after each step.
     */
    private int gridLeft;
    private int gridCol1;
    private int gridRow1;
    private int gridCol2;
    private int gridRow2;
    private int gridCol3;
    private int gridRow3;
    private int gridCol4;
    private int gridRow4;
    private int gridCenterY;
    /**
     * y of the two footer arrows drawn below the carousel strip.
     */
    private int footerY;
    /**
     * Icon frame shown in each carousel slot. Going by the unlock flags paired with them, frame 0
     * stands for buttons 0-1, frame 2 for 2-3, frame 1 for 4-5 and frame 3 for 6-7.
     */
    private int iconState1;
    private int iconState2;
    private int iconState3;
    private int iconState4;
    private String title;
    private String[] items;
    /**
     * Main menu rows. The list is kept across visits; when it already exists, initMenu only
     * replaces its labels.
     */
    private RotatingList mainList;
    private boolean slideLeft;
    private boolean slideRight;
    private boolean animating;
    private boolean blinkLeft;
    private boolean blinkLeftSlow;
    private boolean blinkUp;
    private boolean blinkUpSlow;
    private boolean blinkRight;
    private boolean blinkRightSlow;
    private boolean blinkDown;
    private boolean blinkDownSlow;
    private boolean slot1Unlocked;
    private boolean slot3Unlocked;
    /**
     * In demo mode, a false value covers slot 2 (showLeftArrow) or slot 4 (showRightArrow) with
     * the frame-18 overlay in paintScroll.
     */
    private boolean showLeftArrow;
    private boolean showRightArrow;
    /**
     * Eight rows labelled 0 to 7 that track the selected carousel button. paintScroll never draws
     * their text.
     */
    private RotatingList buttonList;
    /**
     * Set in state 21. When true, buildList offsets the table index by 4.
     */
    private boolean advancedMode;
    /**
     * List for state 21. It survives trips to state 8 and is dropped only when state 21 is
     * cancelled.
     */
    private RotatingList optionList;
    private String[] subTitles;
    /**
     * String table 7. In states 8 and 9 its entry at the current index becomes the title.
     */
    private String[] languageNames;
    /**
     * rowHeight comes from sprite 17 frame group 21. buildList derives labelHeight and gapHeight
     * from font style 42.
     */
    private int rowHeight;
    private int ruleHeight;
    private int gapHeight;
    /**
     * Top y of the first score row.
     */
    private int listY;
    private int labelHeight;
    /**
     * Index of the table within its group in state 8. It wraps modulo languageNames.length.
     */
    private int selectedIndex;
    /**
     * Parallel arrays for one table, loaded by buildList. Row i pairs labels[i] with scores[i].
     */
    private int[] scores;
    private String[] labels;
    // Accent colour of each score row
    private static final int[] menuColors = {
        0xECCF6C, 0xB35406, 0x3E3E3E, 0x8D5524
    };
    /**
     * Sound and language list for state 5, rebuilt on each entry.
     */
    private RotatingList settingsList;
    /**
     * True only for the state-9 panel. It lets LEFT and RIGHT in handleKeys page through options.
     */
    private boolean inDialog;
    /**
     * Current page of the state-9 panel. initMenu resets it to 0.
     */
    private int languageIndex;
    /**
     * Text that buildDialog puts into the scrolling panel.
     */
    private String selectedLabel;
    /**
     * Scrolling text panel for states 7, 9, 99 and 100. buildDialog replaces it each time it runs.
     */
    private ScrollableTextPanel dialog;
    /**
     * Strings of the current dialog or list. Entry i is the i-th page or row.
     */
    private String[] options;
    /**
     * Rows of state 10. All of them are added enabled.
     */
    private RotatingList resultList;

    /**
     * Starts in loading state 22 with state 1 queued. Because paint has no case for 22, nothing is
     * drawn until loading ends.
     */
    public ActionListener(MainGame canvas, ImageBank bank) {
        this.canvas = canvas;
        this.resources = bank;
        this.state = 22;
        this.pendingState = 1;
        this.lastState = this.state;
        this.initialized = false;
        this.autoReturn = true;
        this.ready = false;
    }

    /**
     * Prepares the state that switchState has just stored in state. It runs before lastState
     * changes, so paint never sees a state whose fields are half built.
     */
    public final void enter() {
        switch (state) {
            case 1:
                ensureMenu();
                return;

            case 2:
                initLayout();
                return;

            case 5: {
                // Rows 0 and 1 are the two sound choices, and only the current one is added
                // enabled. With several languages, an enabled language row and a disabled fourth
                // row follow. The up and down handlers skip disabled rows, so the cursor moves
                // between the current sound row and the language row.
                String[] texts = StartupMenu.buildMenuItems();
                title = StartupMenu.getString(9);
                int musicState = 0;

                if (!canvas.getMusicOn()) {
                    musicState = 1;
                }

                scrollIndex = 0;
                // Space for two rows when a language row is present, otherwise one.
                visibleRows = StartupMenu.languageCount > 1 ? 2 : 1;
                computeLayout(visibleRows, 0, lineHeight, halfLine);
                frameIndex = -1;
                frameStep = 1;
                settingsList = null;
                settingsList = new RotatingList(menuTop, menuHeight, lineHeight + halfLine, drawMode, textStyle, selectedStyle, texts.length);
                settingsList.addLabel(texts[0], 0 == musicState);
                settingsList.addLabel(texts[1], 1 == musicState);
                settingsList.selected = musicState;

                if (StartupMenu.languageCount > 1) {
                    settingsList.addLabel(texts[2], true);
                    settingsList.addLabel(texts[3], false);
                }

                layoutItems(texts);
                // A negative arrowY stops paintList from drawing paging arrows on this screen.
                arrowY = -1;
                // The title decorations sit iconGap outside each side of the panel, not of the
                // title text, and are centred on the panel vertically.
                titleLeftX = XMain.width / 2 - iconGap - panelWidth / 2;
                titleRightX = XMain.width / 2 + iconGap + panelWidth / 2;
                titleY = panelY + panelHeight / 2;
                titleRightY = titleY;
                return;
            }

            case 7: {
                // The value countEnabled returns is taken as the main-menu row that was picked.
                // That row's text becomes the title above the first entry of string table 2.
                inDialog = false;
                options = ImageBank.getStrings(2);
                int choice = mainList.countEnabled();
                selectedLabel = options[0];
                title = items[choice];
                buildDialog();
                return;
            }

            case 8:
                buildList();
                return;

            case 9:
                buildLanguage();
                return;

            case 10: {
                // Both style arguments are selectedStyle, and every row is added enabled.
                options = ImageBank.getStrings(14);
                title = ImageBank.getStrings(15)[1];
                visibleRows = 1;
                computeLayout(visibleRows, 0, lineHeight, halfLine);
                frameIndex = 0;
                frameStep = 1;
                resultList = null;
                resultList = new RotatingList(menuTop, menuHeight, lineHeight + halfLine, drawMode, selectedStyle, selectedStyle, options.length);

                for (int i = 0; i < options.length; i++) {
                    resultList.addLabel(options[i], true);
                }

                layoutItems(options);
                return;
            }

            case 21:
                // Starts on the first table of the basic group and builds the group chooser from
                // string table 8, with at most four rows shown.
                selectedIndex = 0;
                advancedMode = false;
                subTitles = ImageBank.getStrings(8);
                int length = subTitles.length;
                scrollIndex = 0;
                languageNames = ImageBank.getStrings(7);
                title = items[mainList.countEnabled()];
                visibleRows = limitCount(length);
                computeLayout(visibleRows, 0, lineHeight, halfLine);
                frameIndex = 0;
                frameStep = 1;
                // Because the list is kept when it already exists, its position survives a return
                // from state 8. Cancelling to the main menu discards it.
                if (optionList == null) {
                    optionList = new RotatingList(menuTop, menuHeight, lineHeight + halfLine, drawMode, textStyle, selectedStyle, length);
                    for (int i = 0; i < length; i++) {
                        optionList.addLabel(subTitles[i], true);
                    }
                }
                layoutItems(subTitles);
                centerTitle();
                return;

            case 22:
                // Re-entering the loading state queues the main menu again.
                pendingState = 1;
                return;

            case 23:
                // Builds the main menu as state 1 would, then the carousel as state 2 would, so
                // the carousel and the menu it returns to are both ready.
                ensureMenu();
                initLayout();
                return;

            case 99: {
                // buildDialog resets frameIndex to -1, so this override must come after the call.
                inDialog = false;
                String[] texts = new String[1];
                texts[0] = StartupMenu.getString(11);
                options = texts;
                int choice = mainList.countEnabled();
                selectedLabel = options[0];
                title = items[choice];
                buildDialog();
                frameIndex = 0;
                frameStep = 1;
                return;
            }

            case 100: {
                inDialog = false;
                String[] texts = new String[1];
                texts[0] = XMain.rMngr.readDemoMessage();
                options = texts;
                int choice = mainList.countEnabled();
                selectedLabel = options[0];
                title = items[choice];
                buildDialog();
                // frameIndex is 0 when a demo link is configured and -1 otherwise. OK calls
                // openDemoUrl in both cases.
                if (StartupMenu.demoUrl != null) {
                    frameIndex = 0;
                } else {
                    frameIndex = -1;
                }
                frameStep = 1;
                return;
            }
        }
    }

    public final void exit() {
        switch (state) {
            case 22:
                canvas.exitGameView();
                canvas.exitRequested = false;
                return;
        }
    }

    /**
     * Acts on the key in canvas.inputPressed for the current state. States 2 and 23 share
     * handleSelect, and states 7 and 9 share handleKeys.
     */
    public final void handleInput() {
        switch (state) {
            case 1: {
                int selected = -1;
                // Across all states, OK and FIRE confirm, CANCEL goes back, UP and DOWN move, and
                // LEFT and RIGHT step left (-1) and right (+1).
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // The value countEnabled returns is taken as the picked row and mapped to
                        // a target state. The portal table is the plain table shifted by one after
                        // row 0, because initMenu inserts the portal row at index 1, and that row
                        // opens state 99.
                        int choice = mainList.countEnabled();
                        boolean hasPortal = false;

                        if (StartupMenu.portalUrl != null) {
                            hasPortal = true;
                        }

                        if (hasPortal) {
                            switch (choice) {
                                case 0:
                                    selected = 2;
                                    break;

                                case 2:
                                    selected = 21;
                                    break;

                                case 3:
                                    selected = 5;
                                    break;

                                case 5:
                                    selected = 7;
                                    break;

                                case 6:
                                    selected = 10;
                                    break;

                                case 1:
                                    selected = 99;
                                    break;

                                case 4:
                                    selected = 9;
                                    break;

                            }
                        } else {
                            switch (choice) {
                                case 0:
                                    selected = 2;
                                    break;

                                case 1:
                                    selected = 21;
                                    break;

                                case 2:
                                    selected = 5;
                                    break;

                                case 3:
                                    selected = 9;
                                    break;

                                case 4:
                                    selected = 7;
                                    break;

                                case 5:
                                    selected = 10;
                                    break;

                            }
                        }

                        // Clearing ready makes the later return to state 1 rebuild the main menu
                        // through initMenu.
                        ready = false;
                        switchState(selected);
                        return;
                    }

                    case XMain.INPUT_UP:
                        mainList.moveUp();
                        return;

                    case XMain.INPUT_DOWN:
                        mainList.moveDown();
                        return;
                }
                return;
            }

            case 2:
                handleSelect();
                return;

            case 5:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_CANCEL:
                        switchState(1);
                        return;

                    case XMain.INPUT_UP: {
                        // Steps up with wrap-around and skips disabled rows. Exactly one of rows 0
                        // and 1 is always enabled, so the search ends.
                        int idx = settingsList.selected - 1;
                        if (idx < 0) {
                            idx = settingsList.enabled.length - 1;
                        }

                        while (!settingsList.enabled[idx]) {
                            idx--;
                            if (idx < 0) {
                                idx = settingsList.enabled.length - 1;
                            }
                        }

                        settingsList.selected = idx;
                        return;
                    }

                    case XMain.INPUT_DOWN: {
                        // Same search downward. Without a language row it lands back on the one
                        // enabled sound row.
                        int idx = settingsList.selected + 1;
                        if (idx >= settingsList.enabled.length) {
                            idx = 0;
                        }

                        while (!settingsList.enabled[idx]) {
                            idx++;
                            if (idx >= settingsList.enabled.length) {
                                idx = 0;
                            }
                        }

                        settingsList.selected = idx;
                        break;
                    }

                    case XMain.INPUT_LEFT:
                    case XMain.INPUT_RIGHT: {
                        int dir;
                        if (canvas.inputPressed == XMain.INPUT_RIGHT) {
                            dir = 1;
                        } else {
                            dir = -1;
                        }
                        // Left/right toggles sound unless the language row is selected
                        if (StartupMenu.languageCount <= 1 || StartupMenu.languageCount > 1 && settingsList.selected < settingsList.labels.length - 2) {
                            // Moves between rows 0 and 1 with wrap-around, so either direction
                            // toggles the sound choice. Afterwards only the new row is enabled,
                            // which marks it as current.
                            settingsList.selected += dir;

                            int i = 0;

                            if (settingsList.selected < 0) {
                                settingsList.selected = 1;
                            } else if (settingsList.selected > 1) {
                                settingsList.selected = 0;
                            }

                            for (; i < 2; i++) {
                                settingsList.enabled[i] = i == settingsList.selected;
                            }
                        }

                        // Applies the selected row. Row 0 turns music and sound on and plays the
                        // menu sound; row 1 turns both off. The language row steps
                        // StartupMenu.languageIndex by dir with wrap, then reloads the row texts
                        // and the title in the new language.
                        switch (settingsList.selected) {
                            case 0:
                                canvas.setMusicOn(true);
                                canvas.setSoundOn(true);
                                canvas.soundPlayMainMenuSnd();
                                break;

                            case 1:
                                canvas.setMusicOn(false);
                                canvas.setSoundOn(false);
                                break;

                            default:
                                int nextLang = StartupMenu.languageIndex + dir;
                                if (nextLang < 0) {
                                    nextLang = StartupMenu.languageCount - 1;
                                }
                                if (nextLang >= StartupMenu.languageCount) {
                                    nextLang = 0;
                                }
                                XMain.rMngr.setLanguage((byte) nextLang);
                                settingsList.labels = StartupMenu.buildMenuItems();
                                title = StartupMenu.getString(9);
                                // Keeps the cursor on the language row after the labels are
                                // rebuilt.
                                settingsList.selected = settingsList.labels.length - 2;

                                return;
                        }
                        break;
                    }
                }
                return;

            case 7:
                handleKeys();
                return;

            case 8:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_CANCEL:
                        switchState(21);
                        return;

                    case XMain.INPUT_LEFT:
                        // Example with four names: index 0 stepping left gives (0 - 1 + 4) % 4 =
                        // 3, and index 3 stepping right gives 0.
                        selectedIndex = (selectedIndex - 1 + languageNames.length) % languageNames.length;
                        buildList();
                        return;

                    case XMain.INPUT_RIGHT:
                        selectedIndex = (selectedIndex + 1) % languageNames.length;
                        buildList();
                        return;
                }
                return;

            case 9:
                handleKeys();
                return;

            case 10:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // Stops sound before calling canvas.destroy.
                        StartupMenu.stopSound();
                        canvas.destroy();
                        return;

                    case XMain.INPUT_CANCEL:
                        ready = false;
                        switchState(1);
                        return;
                }
                return;

            case 21:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // A countEnabled result of 1 picks the advanced group of tables; any other
                        // value picks the basic group.
                        if (optionList.countEnabled() == 1) {
                            advancedMode = true;
                        } else {
                            advancedMode = false;
                        }
                        switchState(8);
                        return;

                    case XMain.INPUT_CANCEL:
                        // Dropping the list makes the next visit to state 21 build it afresh from
                        // string table 8.
                        optionList = null;
                        switchState(1);
                        return;

                    case XMain.INPUT_UP:
                        optionList.moveUp();
                        return;

                    case XMain.INPUT_DOWN:
                        optionList.moveDown();
                        return;
                }
                return;

            case 23:
                handleSelect();
                return;

            case 99:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                        XMain.rMngr.openPortal(this);
                        return;

                    case XMain.INPUT_CANCEL:
                        dialog = null;
                        switchState(1);
                        // Of all the states, only 99 and 100 reset inputPressed after switching
                        // back to the menu.
                        canvas.inputPressed = XMain.INPUT_NONE;
                        return;

                    case XMain.INPUT_UP:
                        dialog.scrollBy(-1);
                        return;

                    case XMain.INPUT_DOWN:
                        dialog.scrollBy(1);
                        return;
                }
                return;

            case 100:
                switch (canvas.inputPressed) {
                    case XMain.INPUT_OK:
                        XMain.rMngr.openDemoUrl(this);
                        return;

                    case XMain.INPUT_CANCEL:
                        dialog = null;
                        switchState(1);
                        canvas.inputPressed = XMain.INPUT_NONE;
                        return;

                    case XMain.INPUT_UP:
                        dialog.scrollBy(-1);
                        return;

                    case XMain.INPUT_DOWN:
                        dialog.scrollBy(1);
                        return;
                }
                return;
        }
    }

    /**
     * Per-tick work. State 1 watches for an exit request, the carousel states run animate, and
     * state 22 performs the one-time load and then leaves.
     */
    public final void update() {
        switch (state) {
            case 1:
                if (canvas.exitRequested) {
                    switchState(2);
                    canvas.exitRequested = false;
                }
                return;

            case 2:
                animate();
                return;

            case 22:
                switch (pendingState) {
                    case 1:
                        // Loading happens only once, and setLoaded sets initialized beforehand to
                        // skip it. registerSprites must run before loadResources, which reads
                        // metrics of sprites 17 and 19 registered there.
                        if (!initialized) {
                            if (autoReturn) {
                                canvas.enterGameView();
                            }
                            registerSprites();
                            loadResources();
                            initialized = true;
                        }
                        break;
                }
                // An exit request raised while loading goes straight to carousel state 23 instead
                // of the queued state.
                if (!canvas.exitRequested) {
                    switchState(pendingState);
                } else {
                    switchState(23);
                }
                return;

            case 23:
                animate();
                return;
        }
    }

    /**
     * Draws according to lastState rather than state. Nothing is drawn during loading state 22 or
     * while switchState sits between exit and enter with lastState -2.
     */
    public final void paint(Graphics g) {
        switch (lastState) {
            case 1:
                paintList(g, mainList);
                return;

            case 2:
                paintScroll(g);
                return;

            case 5:
                paintList(g, settingsList);
                return;

            case 7:
                paintMenu(g);
                return;

            case 8: {
                canvas.paintBackground(g);
                paintBackground(g);
                paintTitle(g);
                canvas.paintTiles(g, frameIndex, 0, frameStep, 0);
                // Each row gets a three-line rule 26 px below the row top, starting 25 px right of
                // the left inset: light blue, then the row's accent colour, then black. The row
                // icon from frame group 21 goes at the left inset, the name is centred on screen,
                // and the score is right-aligned at the right inset.
                int left = panelX + 20;
                int right = panelX + panelWidth - 20;
                int rowY = listY;
                for (int i = 0; i < labels.length; i++) {
                    g.setColor(0xB6D5FF);
                    g.drawLine(left + 25, rowY + 26, right, rowY + 26);
                    g.setColor(menuColors[i]);
                    g.drawLine(left + 25, rowY + 1 + 26, right, rowY + 1 + 26);
                    g.setColor(0);
                    g.drawLine(left + 25, rowY + 2 + 26, right, rowY + 2 + 26);
                    resources.drawFrame(g, 17, 21, i, left, rowY);
                    TextUtils.drawText(labels[i], XMain.width / 2, rowY - 2 + (rowHeight - labelHeight) / 2, 17, 42);
                    TextUtils.drawText(new StringBuffer().append("").append(scores[i]).toString(), right, rowY + (rowHeight - labelHeight) / 2, 24, 42);
                    rowY += rowHeight + gapHeight;
                }
                return;
            }

            case 9:
                paintMenu(g);
                return;

            case 10:
                paintList(g, resultList);
                return;

            case 21:
                paintList(g, optionList);
                return;

            case 23:
                paintScroll(g);
                return;

            case 99:
                paintMenu(g);
                return;

            case 100: {
                paintMenu(g);
                return;
            }
        }
    }

    // Leaves the current state and enters the new one; painting is paused meanwhile
    private void switchState(int newState) {
        lastState = -2;
        exit();
        // The collection request sits between the old state's exit and the new state's enter,
        // after lists or dialogs may have been dropped.
        System.gc();
        state = newState;
        enter();
        lastState = newState;
    }

    private void ensureMenu() {
        if (!ready) {
            initMenu();
        }
    }

    /**
     * Resets the carousel to button 0 and lays out its strip. Example with a 240-px screen and
     * marginX 12: buttonSize is (240 - 24) / 6 = 36, scrollPeriod is 288, gridLeft is 12 and the
     * slots sit at x 48, 120, 192 and 264. The clip from 12 to 228 therefore shows three slots,
     * and the fourth waits off to the right.
     */
    private void initLayout() {
        visibleRows = 8;
        animating = false;
        blinkLeft = false;
        blinkUp = false;
        blinkRight = false;
        blinkRightSlow = false;
        blinkDown = false;
        blinkLeftSlow = false;
        blinkUpSlow = false;
        blinkDownSlow = false;
        slideLeft = false;
        slideRight = false;
        tickCount = 0;
        tickCountSlow = 0;
        scrollLeftAnim = 0;
        scrollRightAnim = 0;
        scrollUpAnim = 0;
        scrollDownAnim = 0;
        blinkTimer = 0;
        blinkTimerSlow = 0;
        slideVelocity = 0;
        slideOffset = 0;
        slideTarget = 0;
        frameIndex = 0;
        frameStep = 1;
        buttonList = null;
        // Eight rows labelled with their index. They only hold the selection and are never drawn.
        buttonList = new RotatingList(0, lineHeight, lineHeight, drawMode, -1, -1, visibleRows);

        for (int i = 0; i < visibleRows; i++) {
            buttonList.addLabel(new StringBuffer().append("").append(i).toString(), true);
        }

        dialogHeight = listRowHeight << 1;
        dialogTop = (XMain.height / 20) + ((dialogHeight - dialogHeight) / 2);
        buttonSize = (XMain.width - 2 * marginX) / 6;
        scrollPeriod = buttonSize << 3;
        gridLeft = (XMain.width - buttonSize * 6) / 2;
        gridCol1 = gridLeft + buttonSize;
        gridCol2 = gridLeft + buttonSize * 3;
        gridCol3 = gridLeft + buttonSize * 5;
        gridCol4 = gridLeft + buttonSize * 7;
        iconState1 = 0;
        iconState2 = 0;
        // The starting frames put buttons 1 and 0 in slots 1 and 2 and buttons 7 and 6 in slots 3
        // and 4, so button 0's neighbours on both sides are loaded.
        iconState3 = 3;
        iconState4 = 3;
        // slot1Unlocked and slot3Unlocked pick the frame-18 overlay on slots 1 and 3. Here they
        // take the unlock flags of the buttons first shown there.
        slot1Unlocked = canvas.hardUnlocked1;
        slot3Unlocked = canvas.hardUnlocked4;

        // In demo mode showRightArrow starts false, which covers slot 4 with the frame-18 overlay.
        if (StartupMenu.demo) {
            showLeftArrow = true;
            showRightArrow = false;
        } else {
            showLeftArrow = true;
            showRightArrow = true;
        }

        // If the strip centre would fall within titleHeight plus half a row of the bottom edge,
        // the strip is re-centred in the space above titleHeight.
        gridCenterY = dialogTop + dialogHeight / 2;
        if (XMain.height - titleHeight - listRowHeight / 2 <= gridCenterY) {
            gridCenterY = (XMain.height - titleHeight) / 2;
            dialogTop = gridCenterY - dialogHeight / 2;
        }
        // Button 0 starts selected in slot 2, at the top (gridCenterY). Slots 1 and 3 sit half a
        // button lower and slot 4 a full button lower.
        gridRow1 = gridCenterY + buttonSize / 2;
        gridRow2 = gridCenterY;
        gridRow3 = gridCenterY + buttonSize / 2;
        gridRow4 = gridCenterY + buttonSize;
        footerY = gridRow3 + buttonSize / 2;
        slideMaxVelocity = 8;
        bounceLimit = buttonSize / 2;
        bounceOffset = 0;
        bounceVelocity = 0;
        bounceAccel = 2;
    }

    /**
     * Carousel keys. They are ignored until both the current slide and its bounce have ended.
     */
    private void handleSelect() {
        if (animating) {
            return;
        }

        if (slideRight || slideLeft) {
            return;
        }

        // The selected button, 0 to 7, as given by countEnabled.
        int choice = buttonList.countEnabled();
        int key = canvas.inputPressed;
        switch (key) {
            case XMain.INPUT_OK:
            case XMain.INPUT_FIRE: {
                // Hard mode is cleared first. Only an unlocked odd button sets it again.
                canvas.setHardMode(false);
                if (StartupMenu.demo) {
                    // In demo mode, button 0, and button 1 when hardUnlocked1 is set, go on to
                    // state 7. Every other button opens the demo message dialog (state 100).
                    if (choice == 1 && canvas.hardUnlocked1) {
                        canvas.setHardMode(true);
                        canvas.setState(7);
                    } else if (choice == 0) {
                        canvas.setState(7);
                    } else {
                        switchState(100);
                        ready = false;
                        return;
                    }
                }
                // Odd buttons do nothing until their unlock flag is set. An unlocked odd button
                // sets hard mode.
                switch (choice) {
                    case 0:
                        break;

                    case 1:
                        if (!canvas.hardUnlocked1) {
                            return;
                        }
                        canvas.setHardMode(true);
                        break;

                    case 2:
                        break;

                    case 3:
                        if (!canvas.hardUnlocked2) {
                            return;
                        }
                        canvas.setHardMode(true);
                        break;

                    case 4:
                        break;

                    case 5:
                        if (!canvas.hardUnlocked3) {
                            return;
                        }
                        canvas.setHardMode(true);
                        break;

                    case 6:
                        break;

                    case 7:
                        if (!canvas.hardUnlocked4) {
                            return;
                        }
                        canvas.setHardMode(true);
                        break;
                }

                canvas.deleteMusic(1);
                // Buttons pair up: 0-1 go to canvas state 7, 2-3 to 8, 4-5 to 9 and 6-7 to 10. The
                // hard mode flag tells the two members of a pair apart.
                switch (choice) {
                    case 0:
                    case 1:
                        canvas.setState(7);
                        return;

                    case 2:
                    case 3:
                        canvas.setState(8);
                        return;

                    case 4:
                    case 5:
                        canvas.setState(9);
                        return;

                    case 6:
                    case 7:
                        canvas.setState(10);
                        return;
                }
                return;
            }

            case XMain.INPUT_UP:
            case XMain.INPUT_LEFT: {
                // One step left: the target moves back by one slot width (2 * buttonSize), animate
                // eases slideOffset toward it, and slideRight starts the bounce.
                buttonList.moveUp();
                slideVelocity = 0;
                slideMaxVelocity = 8;
                slideTarget = slideTarget - (buttonSize << 1);
                animating = true;
                slideRight = true;

                // Each case loads one slot with the icon frame and unlock flag of button km - 1,
                // wrapping from 0 to 7. For example, km 2 gives slot 1 frame 0 with hardUnlocked1
                // (button 1), and km 0 gives slot 3 frame 3 with hardUnlocked4 (button 7).
                int km = buttonList.countEnabled();
                if (km == 0) {
                    iconState3 = 3;
                    slot3Unlocked = canvas.hardUnlocked4;
                }
                if (km == 1) {
                    iconState2 = 0;
                }
                if (km == 2) {
                    iconState1 = 0;
                    slot1Unlocked = canvas.hardUnlocked1;
                }
                if (km == 3) {
                    iconState4 = 2;
                }
                if (km == 4) {
                    iconState3 = 2;
                    slot3Unlocked = canvas.hardUnlocked2;
                }
                if (km == 5) {
                    iconState2 = 1;
                }
                if (km == 6) {
                    iconState1 = 1;
                    slot1Unlocked = canvas.hardUnlocked3;
                }
                if (km == 7) {
                    iconState4 = 3;
                }

                // In demo mode showRightArrow stays false, so slot 4 stays covered. showLeftArrow
                // is false only when km is 3, 4 or 5, which covers slot 2.
                if (StartupMenu.demo) {
                    showLeftArrow = false;
                    showRightArrow = false;

                    if (km == 0 || km == 1 || km == 2 || km == 6 || km == 7) {
                        showLeftArrow = true;
                    }
                } else {
                    showLeftArrow = true;
                    showRightArrow = true;
                }
                return;
            }

            case XMain.INPUT_CANCEL:
                switchState(1);
                return;

            case XMain.INPUT_DOWN:
            case XMain.INPUT_RIGHT: {
                // One step right, mirroring the left step: the target moves forward one slot
                // width, and slideLeft starts the bounce.
                buttonList.moveDown();
                slideVelocity = 0;
                slideMaxVelocity = 8;
                slideTarget = slideTarget + (buttonSize << 1);
                animating = true;
                slideLeft = true;

                // Each case loads the slot of button km + 1, wrapping from 7 to 0. For example, km
                // 7 puts frame 0 into slot 2 for button 0, and km 2 puts frame 2 with
                // hardUnlocked2 into slot 3 for button 3.
                int km = buttonList.countEnabled();
                if (km == 0) {
                    iconState1 = 0;
                    slot1Unlocked = canvas.hardUnlocked1;
                }
                if (km == 1) {
                    iconState4 = 2;
                }
                if (km == 2) {
                    iconState3 = 2;
                    slot3Unlocked = canvas.hardUnlocked2;
                }
                if (km == 3) {
                    iconState2 = 1;
                }
                if (km == 4) {
                    iconState1 = 1;
                    slot1Unlocked = canvas.hardUnlocked3;
                }
                if (km == 5) {
                    iconState4 = 3;
                }
                if (km == 6) {
                    iconState3 = 3;
                    slot3Unlocked = canvas.hardUnlocked4;
                }
                if (km == 7) {
                    iconState2 = 0;
                }
                if (StartupMenu.demo) {
                    showLeftArrow = false;
                    showRightArrow = false;
                    if (km == 0 || km == 1 || km == 2 || km == 6 || km == 7) {
                        showLeftArrow = true;
                    }
                } else {
                    showLeftArrow = true;
                    showRightArrow = true;
                }
            }
        }
    }

    /**
     * Per-tick carousel animation. It eases the horizontal slide, runs the vertical bounce, shifts
     * the slot rows, and then advances the per-pair counters and blink flags.
     */
    private void animate() {
        tickCount++;
        tickCountSlow++;

        // Speed grows by slideMaxVelocity each tick until the offset reaches or passes the target,
        // then the offset snaps to it. Example: target -66 from 0 gives speeds -8, -16, -24, -32
        // and offsets -8, -24, -48, -80. That passes -66, so it snaps to -66 on the fourth tick.
        if (slideTarget < slideOffset) {
            slideVelocity -= slideMaxVelocity;
            slideOffset += slideVelocity;
            if (slideTarget >= slideOffset) {
                animating = false;
            }
        }
        if (slideTarget > slideOffset) {
            slideVelocity += slideMaxVelocity;
            slideOffset += slideVelocity;
            if (slideTarget <= slideOffset) {
                animating = false;
            }
        }
        if (!animating) {
            slideOffset = slideTarget;
            slideVelocity = 0;
            slideVelocity = 0;
            slideMaxVelocity = 0;
        }

        // Example with bounceLimit 18: velocities 2, 4 and 6 give offsets 2, 6 and 12. The next
        // step, 8, would reach 20, so the offset drops back to 12, the velocity becomes 6 and the
        // offset 18. On the following tick 18 == 18 ends the bounce. The velocities applied, 2 + 4
        // + 6 + 6, add up to 18, so each row moves by exactly bounceLimit per step.
        if (slideRight || slideLeft) {
            if (bounceOffset == bounceLimit) {
                slideRight = false;
                slideLeft = false;
                bounceOffset = 0;
                bounceVelocity = 0;
            } else {
                if (bounceOffset < bounceLimit) {
                    bounceVelocity += bounceAccel;
                    bounceOffset += bounceVelocity;
                }
                if (bounceOffset > bounceLimit) {
                    bounceOffset -= bounceVelocity;
                    bounceVelocity = bounceLimit - bounceOffset;
                    bounceOffset = bounceLimit;
                }
            }
        }

        // km % 4 names the slot now selected: 1 is slot 1, 0 is slot 2, 3 is slot 3 and 2 is slot
        // 4. Example: stepping right from button 0 to button 1 (case 1 below) takes row1 from
        // centre + bs/2 up to the centre, row2 down to centre + bs/2, row3 to centre + bs and row4
        // to centre + bs/2. The new selection ends on top and the opposite slot lowest.
        int choice = buttonList.countEnabled();

        if (slideLeft) {
            if (choice % 4 == 1) {
                gridRow1 -= bounceVelocity;
                gridRow2 += bounceVelocity;
                gridRow3 += bounceVelocity;
                gridRow4 -= bounceVelocity;
            }
            if (choice % 4 == 2) {
                gridRow1 += bounceVelocity;
                gridRow2 += bounceVelocity;
                gridRow3 -= bounceVelocity;
                gridRow4 -= bounceVelocity;
            }
            if (choice % 4 == 3) {
                gridRow1 += bounceVelocity;
                gridRow2 -= bounceVelocity;
                gridRow3 -= bounceVelocity;
                gridRow4 += bounceVelocity;
            }
            if (choice % 4 == 0) {
                gridRow1 -= bounceVelocity;
                gridRow2 -= bounceVelocity;
                gridRow3 += bounceVelocity;
                gridRow4 += bounceVelocity;
            }
        }

        if (slideRight) {
            if (choice % 4 == 1) {
                gridRow1 -= bounceVelocity;
                gridRow2 -= bounceVelocity;
                gridRow3 += bounceVelocity;
                gridRow4 += bounceVelocity;
            }
            if (choice % 4 == 2) {
                gridRow1 -= bounceVelocity;
                gridRow2 += bounceVelocity;
                gridRow3 += bounceVelocity;
                gridRow4 -= bounceVelocity;
            }
            if (choice % 4 == 3) {
                gridRow1 += bounceVelocity;
                gridRow2 += bounceVelocity;
                gridRow3 -= bounceVelocity;
                gridRow4 -= bounceVelocity;
            }
            if (choice % 4 == 0) {
                gridRow1 += bounceVelocity;
                gridRow2 -= bounceVelocity;
                gridRow3 -= bounceVelocity;
                gridRow4 += bounceVelocity;
            }
        }

        // Only the selected pair's counter climbs. Once it reaches its limit minus one, the fast
        // and slow blink flags switch on at multiples of 39 and 69 ticks and stay on for
        // blinkOnTicks or blinkOnTicksSlow ticks. Counters of the other pairs fall back toward 0
        // with their blinks off. blinkTimer and blinkTimerSlow are shared by all four pairs.
        if (choice == 6 || choice == 7) {
            if (scrollDownAnim < maxScrollDown - 1) {
                scrollDownAnim++;
                blinkDown = false;
                blinkDownSlow = false;
            } else {
                if (!blinkDown && tickCount % 39 == 0) {
                    blinkDown = true;
                    blinkTimer = 0;
                } else if (blinkDown && ++blinkTimer == blinkOnTicks) {
                    blinkDown = false;
                    blinkTimer = 0;
                }

                if (!blinkDownSlow && tickCount % 69 == 0) {
                    blinkDownSlow = true;
                    blinkTimerSlow = 0;
                } else if (blinkDownSlow && ++blinkTimerSlow == blinkOnTicksSlow) {
                    blinkDownSlow = false;
                    blinkTimerSlow = 0;
                }
            }
        } else if (scrollDownAnim > 0) {
            scrollDownAnim--;
            blinkDown = false;
            blinkDownSlow = false;
        }

        if (choice == 4 || choice == 5) {
            if (scrollRightAnim < maxScrollRight - 1) {
                scrollRightAnim++;
                blinkRight = false;
                blinkRightSlow = false;
            } else {
                if (!blinkRight && tickCount % 39 == 0) {
                    blinkRight = true;
                    blinkTimer = 0;
                } else if (blinkRight && ++blinkTimer == blinkOnTicks) {
                    blinkRight = false;
                    blinkTimer = 0;
                }

                if (!blinkRightSlow && tickCountSlow % 69 == 0) {
                    blinkRightSlow = true;
                    blinkTimerSlow = 0;
                } else if (blinkRightSlow && ++blinkTimerSlow == blinkOnTicksSlow) {
                    blinkRightSlow = false;
                    blinkTimerSlow = 0;
                }
            }
        } else if (scrollRightAnim > 0) {
            scrollRightAnim--;
            blinkRight = false;
            blinkRightSlow = false;
        }

        if (choice == 2 || choice == 3) {
            if (scrollUpAnim < maxScrollUp - 1) {
                scrollUpAnim++;
                blinkUp = false;
                blinkUpSlow = false;
            } else {
                if (!blinkUp && tickCount % 39 == 0) {
                    blinkUp = true;
                    blinkTimer = 0;
                } else if (blinkUp && ++blinkTimer == blinkOnTicks) {
                    blinkUp = false;
                    blinkTimer = 0;
                }

                if (!blinkUpSlow && tickCountSlow % 69 == 0) {
                    blinkUpSlow = true;
                    blinkTimerSlow = 0;
                } else if (blinkUpSlow && ++blinkTimerSlow == blinkOnTicksSlow) {
                    blinkUpSlow = false;
                    blinkTimerSlow = 0;
                }
            }
        } else if (scrollUpAnim > 0) {
            scrollUpAnim--;
            blinkUp = false;
            blinkUpSlow = false;
        }

        if (choice == 0 || choice == 1) {
            if (scrollLeftAnim < maxScrollLeft - 1) {
                scrollLeftAnim++;
                blinkLeft = false;
                blinkLeftSlow = false;
                return;
            }

            if (!blinkLeft && tickCount % 39 == 0) {
                blinkLeft = true;
                blinkTimer = 0;
            } else if (blinkLeft && ++blinkTimer == blinkOnTicks) {
                blinkLeft = false;
                blinkTimer = 0;
            }

            if (!blinkLeftSlow && tickCountSlow % 69 == 0) {
                blinkLeftSlow = true;
                blinkTimerSlow = 0;
                return;
            }

            if (blinkLeftSlow && ++blinkTimerSlow == blinkOnTicksSlow) {
                blinkLeftSlow = false;
                blinkTimerSlow = 0;
                return;
            }
        } else if (scrollLeftAnim > 0) {
            scrollLeftAnim--;
            blinkLeft = false;
            blinkLeftSlow = false;
            return;
        }

    }

    /**
     * Draws the carousel. The four-slot strip is clipped to the strip band and repeated every
     * scrollPeriod pixels; the footer arrows and tiles are drawn afterwards with the clip reset to
     * the full screen.
     */
    private void paintScroll(Graphics g) {
        canvas.paintBackground(g);
        g.setClip(gridLeft, dialogTop, buttonSize * 6, dialogHeight);

        // The button strip repeats every scrollPeriod pixels
        for (int xBase = (slideOffset % scrollPeriod) - scrollPeriod; xBase < XMain.width; xBase += scrollPeriod) {
            int km = buttonList.countEnabled();
            // The last frame argument is 1 only for the selected slot while no slide is running.
            // Slots 1 and 3 also get the frame-18 overlay at index 1 when their slot flag is set
            // and at index 0 otherwise.
            resources.drawFrame(g, 17, iconState1, ((km % 4 == 1 && !animating) ? 1 : 0), xBase + gridCol1, gridRow1);
            resources.drawFrame(g, 17, 18, slot1Unlocked ? 1 : 0, xBase + gridCol1, gridRow1);
            resources.drawFrame(g, 17, iconState2, ((km % 4 == 0 && !animating) ? 1 : 0), xBase + gridCol2, gridRow2);

            if (StartupMenu.demo && !showLeftArrow) {
                resources.drawFrame(g, 17, 18, 0, xBase + gridCol2, gridRow2);
            }

            resources.drawFrame(g, 17, iconState3, ((km % 4 == 3 && !animating) ? 1 : 0), xBase + gridCol3, gridRow3);
            resources.drawFrame(g, 17, 18, slot3Unlocked ? 1 : 0, xBase + gridCol3, gridRow3);
            resources.drawFrame(g, 17, iconState4, ((km % 4 == 2 && !animating) ? 1 : 0), xBase + gridCol4, gridRow4);

            if (StartupMenu.demo && !showRightArrow) {
                resources.drawFrame(g, 17, 18, 0, xBase + gridCol4, gridRow4);
            }
        }

        g.setClip(0, 0, XMain.width, XMain.height);
        resources.drawFrame(g, 17, 8, 4, marginX, footerY);
        resources.drawFrame(g, 17, 8, 5, XMain.width - marginX, footerY);
        canvas.paintTiles(g, frameIndex, 0, frameStep, 0);
    }

    /**
     * Loads the name and score table for the current index and sizes its panel. Example: a
     * lineHeight of 12 leaves an 18-px header, so on a 320-px screen with panelHeight 200, panelY
     * is 18 + (320 - 18 - 200) / 2 = 69.
     */
    private void buildList() {
        int index = 0;

        labelHeight = TextUtils.fontHeight(42);
        gapHeight = labelHeight / 2;

        // Basic tables start at 0 and advanced ones at 4. For example, advanced index 2 loads
        // table 6.
        if (!advancedMode) {
            index += selectedIndex;
        } else {
            index += 4 + selectedIndex;
        }

        scores = canvas.loadScores(index);
        labels = canvas.loadNames(index);
        scrollIndex = 0;
        title = languageNames[selectedIndex];
        frameIndex = -1;
        frameStep = 1;
        panelWidth = XMain.width * 9 / 10;
        // One rowHeight plus one gap per row, and one extra gap at the bottom.
        panelHeight = (rowHeight + gapHeight) * labels.length + gapHeight;
        panelX = (XMain.width - panelWidth) / 2;
        panelY = lineHeight * 3 / 2 + (XMain.height - (lineHeight * 3 / 2) - panelHeight) / 2;

        String joined = "";

        for (int i = 0; i < labels.length; i++) {
            joined = new StringBuffer().append(joined).append(labels[i]).append("|").toString();
        }

        listY = panelY + gapHeight;
        titleBaseY = panelY - footerHeight / 2 + subHeight / 2;
        centerTitle();
    }

    /**
     * Places the title decorations iconGap outside the width of the title in style 39. Example: a
     * 240-px screen, a 100-px title and iconGap 10 give x positions 60 and 180.
     */
    private void centerTitle() {
        int group = 0;
        int w = TextUtils.textWidth(title, 39);
        titleLeftX = XMain.width / 2 - iconGap - w / 2;
        titleY = titleBaseY;
        titleRightX = XMain.width / 2 + iconGap + w / 2;
        titleRightY = titleBaseY;
    }

    /**
     * Builds the state-9 panel for languageIndex. The page text comes from string table 1 and the
     * title from table 7 at the same index.
     */
    private void buildLanguage() {
        inDialog = true;
        options = ImageBank.getStrings(1);
        selectedLabel = options[languageIndex];
        languageNames = ImageBank.getStrings(7);
        title = languageNames[languageIndex];
        buildDialog();
    }

    /**
     * Keys for text states 7 and 9. CANCEL returns to the main menu and UP and DOWN scroll. LEFT
     * and RIGHT page only when inDialog is set (state 9), wrapping over options and rebuilding the
     * panel.
     */
    private void handleKeys() {
        int key = canvas.inputPressed;

        switch (key) {
            case XMain.INPUT_CANCEL:
                dialog = null;
                switchState(1);
                return;

            case XMain.INPUT_UP:
                dialog.scrollBy(-1);
                return;

            case XMain.INPUT_DOWN:
                dialog.scrollBy(1);
                return;

            case XMain.INPUT_LEFT:
                if (inDialog) {
                    languageIndex = (languageIndex - 1 + options.length) % options.length;
                    buildLanguage();
                    return;
                }
                break;

            case XMain.INPUT_RIGHT:
                if (inDialog) {
                    languageIndex = (languageIndex + 1) % options.length;
                    buildLanguage();
                }
                break;
        }
    }

    /**
     * Paints a text state. dialog must already have been built by buildDialog during enter.
     */
    private void paintMenu(Graphics g) {
        canvas.paintBackground(g);
        paintBackground(g);
        paintTitle(g);
        canvas.paintTiles(g, frameIndex, 0, frameStep, 0);
        dialog.paintDefault(g, 20);
    }

    /**
     * Sizes a centred text panel to about two thirds of the screen height, counted in canvas font
     * rows, and fills it with selectedLabel. Example: height 320, fontHeight 16 and gap 4 give 640
     * / 3 / 20 = 10 rows, so menuHeight is 200 and menuTop is 16 + 52 + 2 = 70.
     */
    private void buildDialog() {
        frameIndex = -1;
        frameStep = 1;

        int gap = canvas.fontHeight / 4;
        int pad = canvas.fontHeight;

        visibleRows = (XMain.height << 1) / 3 / (canvas.fontHeight + gap);
        computeLayout(visibleRows, pad, canvas.fontHeight, gap);

        panelWidth = XMain.width * 9 / 10;
        panelHeight = menuHeight;
        panelX = (XMain.width - panelWidth) / 2;
        panelY = menuTop;
        titleBaseY = panelY - footerHeight / 2 + subHeight / 2;

        int innerWidth = panelWidth - (padding << 1);
        // The text area is the panel minus padding on both sides and one bitmap-font line of
        // height. It is centred below a top reserve of one canvas font line.
        int innerHeight = menuHeight - lineHeight;
        int innerX = (XMain.width - innerWidth) / 2;
        int innerY = pad + (XMain.height - innerHeight - pad) / 2;

        dialog = null;
        dialog = new ScrollableTextPanel(innerX, innerY, innerWidth, innerHeight, true, 40);
        dialog.setText(selectedLabel, gap, -1);
        dialog.setColors(-1, 0x34F58);
        centerTitle();
    }

    /**
     * Marks loading and the menu as done. State 22 then skips the sprite load, and entering state
     * 1 or 23 keeps the current menu. flag is stored in autoReturn.
     */
    public final void setLoaded(boolean flag) {
        autoReturn = flag;
        initialized = true;
        ready = true;
    }

    /**
     * Builds the main menu data: its strings, the optional portal row, the row layout and the
     * panel size. The title comes from the first entry of string table 15.
     */
    public final void initMenu() {
        int selected = 0;

        languageIndex = 0;
        selectedIndex = 0;
        textHeight = TextUtils.fontHeight(textStyle);
        padding = 16;
        // Passes textHeight and padding to the canvas as its margin and inner padding.
        canvas.margin = textHeight;
        canvas.innerPadding = padding;
        scrollIndex = 0;
        title = ImageBank.getStrings(15)[0];

        // With a portal link an extra entry is inserted after the first one
        if (StartupMenu.portalUrl != null) {
            // Example: a source table {A, B, C} with a portal link becomes {A, portal text, B, C}.
            String[] src = ImageBank.getStrings(0);
            String[] texts = new String[src.length + 1];
            texts[0] = src[0];
            texts[1] = StartupMenu.getString(10);

            for (int i = 1; i < src.length; i++) {
                texts[i + 1] = src[i];
            }
            items = texts;
        } else {
            items = ImageBank.getStrings(0);
        }

        int itemCount = items.length;
        visibleRows = limitCount(itemCount);
        computeLayout(visibleRows, 0, lineHeight, halfLine);
        frameIndex = 0;
        // The main menu passes step -1 to paintTiles, where the other screens use 1.
        frameStep = -1;

        if (mainList == null) {
            mainList = new RotatingList(menuTop, menuHeight, lineHeight + halfLine, drawMode, textStyle, selectedStyle, itemCount);

            for (int i = 0; i < itemCount; i++) {
                mainList.addLabel(items[i], true);
            }
        } else {
            mainList.labels = items;
        }

        layoutItems(items);
        canvas.setPlaying(false);
    }

    /**
     * Reads layout sizes from sprites 17 and 19, which registerSprites must have registered, and
     * caches the carousel unlock flags. Element 2 of each getMetrics array is stored in a
     * width-like field (iconWidth, iconGap, marginX, ruleHeight) and element 3 in a height.
     */
    public final void loadResources() {
        int[] info = resources.getMetrics(17, 21, 0);
        ruleHeight = info[2];
        rowHeight = info[3];
        info = resources.getMetrics(19, 0, 0);
        footerHeight = info[3];
        info = resources.getMetrics(19, 6, 0);
        subHeight = info[3];
        info = resources.getMetrics(17, 8, 2);
        iconWidth = info[2];
        iconHeight = info[3];
        info = resources.getMetrics(17, 8, 0);
        iconGap = info[2];
        maxScrollLeft = resources.getMetric(17, 4);
        maxScrollRight = resources.getMetric(17, 5);
        maxScrollUp = resources.getMetric(17, 6);
        maxScrollDown = resources.getMetric(17, 7);
        blinkOnTicks = resources.getMetric(17, 9);
        blinkOnTicksSlow = resources.getMetric(17, 13);
        info = resources.getMetrics(17, 0, 0);
        listRowHeight = info[3];
        info = resources.getMetrics(17, 4, 0);
        titleHeight = info[3];
        lineHeight = BitmapFont.fontHeight(0);
        info = resources.getMetrics(17, 8, 0);
        marginX = info[2];
        // isUnlocked(n) governs odd carousel button 2n + 1: 0 sets hardUnlocked1 (button 1), 1
        // hardUnlocked2 (3), 2 hardUnlocked3 (5), 3 hardUnlocked4 (7).
        canvas.hardUnlocked4 = canvas.isUnlocked(3);
        canvas.hardUnlocked1 = canvas.isUnlocked(0);
        canvas.hardUnlocked2 = canvas.isUnlocked(1);
        canvas.hardUnlocked3 = canvas.isUnlocked(2);
        // halfLine and the centre positions are derived last, once lineHeight is known.
        halfLine = lineHeight / 2;
        centerX = XMain.width / 2;
        titleCenterX = XMain.width / 2;
    }

    /**
     * Stacks rows of lineLen + extra below offset and centres the block in the space left, plus
     * half a gap. Example: 4 rows of 12 + 6 on a 320-px screen give menuHeight 72 and menuTop (320
     * - 72) / 2 + 3 = 127.
     */
    private void computeLayout(int rows, int offset, int lineLen, int extra) {
        menuHeight = rows * (lineLen + extra);
        menuTop = offset + ((XMain.height - offset - menuHeight) / 2) + (extra / 2);
    }

    private void paintBackground(Graphics g) {
        canvas.paintPanelBox(g, panelX, panelY, panelWidth, panelHeight, 19, true);
    }

    /**
     * Caps the visible rows at 4. Longer lists scroll, and paintList shows paging arrows for them.
     */
    private static int limitCount(int count) {
        if (count > 4) {
            return 4;
        }
        return count;
    }

    /**
     * Shared paint for list states: screen background, panel, title, optional paging arrows, tiles
     * and then the rows centred on centerX.
     */
    private void paintList(Graphics g, RotatingList list) {
        canvas.paintBackground(g);
        paintBackground(g);
        paintTitle(g);
        // Arrows appear only for lists longer than the four visible rows, and only when arrowY is
        // positive. State 5 sets arrowY to -1.
        if (list.count > 4 && arrowY > 0) {
            resources.drawFrame(g, 17, 8, 2, arrowLeftX, arrowY);
            resources.drawFrame(g, 17, 8, 3, arrowRightX, arrowRightY);
        }
        canvas.paintTiles(g, frameIndex, 0, frameStep, 0);
        MainGame.paintListItems(g, centerX, 17, list);
    }

    /**
     * Draws the title centred at titleBaseY. The side decorations appear only in states 5, 8 and
     * 9.
     */
    private void paintTitle(Graphics g) {
        if (state == 9 || state == 8 || state == 5) {
            resources.drawFrame(g, 17, 8, 0, titleLeftX, titleY);
            resources.drawFrame(g, 17, 8, 1, titleRightX, titleRightY);
        }
        TextUtils.drawText(title, titleCenterX, titleBaseY, 3, 39);
    }

    /**
     * Sizes the panel to fit the widest row plus padding on both sides, and the title plus two
     * extra characters. The width never falls below two thirds of the screen or 192 px, and the
     * panel is centred. Example: on a 240-px screen with a widest row of 150 + 32 = 182 and a
     * narrower title, the 192 floor wins.
     */
    private void layoutItems(String[] items) {
        panelWidth = XMain.width * 2 / 3;
        panelHeight = menuHeight + textHeight;

        for (int i = 0; i < items.length; i++) {
            int w = TextUtils.textWidth(items[i], selectedStyle);
            w += (padding << 1);
            if (w > panelWidth) {
                panelWidth = w;
            }
        }
        if (title != null) {
            int w = TextUtils.textWidth(new StringBuffer().append(title).append("XX").toString(), 39);
            if (w > panelWidth) {
                panelWidth = w;
            }
        }
        if (panelWidth < 192) {
            panelWidth = 192;
        }
        panelX = (XMain.width - panelWidth) / 2;
        panelY = (XMain.height - panelHeight) / 2;
        titleBaseY = panelY - footerHeight / 2 + subHeight / 4;
        arrowLeftX = XMain.width / 2 - iconWidth / 2;
        // The paging arrows go below the panel, one subHeight plus iconHeight lower.
        arrowY = panelY + panelHeight + subHeight + iconHeight;
        arrowRightX = XMain.width / 2 + iconWidth / 2;
        arrowRightY = arrowY;
    }

    /**
     * Must run before loadResources and initMenu. The sprites registered here, and textStyle,
     * selectedStyle and drawMode, are read by the layout code.
     */
    public final void registerSprites() {
        resources.beginLoad();
        // These three values are handed to every RotatingList and to TextUtils. Styles 41 and 20
        // are among the sprite ids registered below.
        drawMode = 1;
        textStyle = 41;
        selectedStyle = 20;
        resources.registerSprite(21);
        resources.registerSprite(42);
        resources.registerSprite(39);
        resources.registerSprite(20);
        resources.registerSprite(41);
        resources.registerSprite(17);
        resources.registerSprite(19);
        resources.registerSprite(24);
        resources.registerSprite(40);
        resources.registerSprite(18);
        // The ids loaded here include every index that is later passed to ImageBank.getStrings.
        resources.loadSprite(2);
        resources.loadSprite(14);
        resources.loadSprite(6);
        resources.loadSprite(15);
        resources.loadSprite(1);
        resources.loadSprite(0);
        resources.loadSprite(7);
        resources.loadSprite(8);
        resources.endLoad();
    }
}
