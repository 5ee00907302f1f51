/*
 * Runs the whole game as a state machine on top of XMain. stateEnter and stateLeave do one-off
 * work when the state changes, while gameInput, gameLogic and gamePaint dispatch each frame on
 * state (painting on statePaint). Start-up goes from the splash (1) to a sound prompt (2), then to
 * a loading pass (17) that draws a bar, a progress count (3) and the state 4 screen object. From
 * there, objects for states 7 to 10 are built lazily and the others are dropped. Pause (11) keeps
 * the active object alive, so resume, restart and help (12) can tell which screen to go back to.
 * The class also gives those screens shared services: list and panel layout in the common box
 * fields, sprite-strip and framed-panel painting, a count-up or countdown timer, score text, a
 * banner blinker, and high-score records stored as 24-byte blobs plus a 4-byte unlock record.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the inherited state, statePaint, inputPressed, width, height and fontHeight fields
 * throughout; width and height are static, as fillScreen uses them from a static method.
 */
public final class MainGame extends XMain
{
    private boolean busy_loading;
    private int splashTick;
    private Image img_logo;
    /**
     * Filled from StartupMenu.splashImage on entering state 1 and read by the splash paint;
     * leaving state 1 nulls each entry and then sets the array itself to null.
     */
    public static Image[] img_title = new Image[1];
    private Image[] img_loadBar;
    private ImageBank animator;
    private Random random;
    /**
     * Height of the checkered strip in state 2, kept a multiple of 6 so it holds whole 6-pixel
     * cells; bottomHeight is the rest of the screen below it.
     */
    private int topHeight;
    private int bottomHeight;
    /**
     * total is the frame count of sprite set 21 animation 0, read in state 17; progress climbs
     * from 0 toward total - 1 in state 3.
     */
    private int total;
    private int progress;
    /**
     * Counts the even ticks spent waiting at progress 18 before progress may advance again.
     */
    private int holdTicks;
    /**
     * Passed to each screen object's constructor and read by syncTimer; set through setHardMode
     * and reset to false on entering state 4.
     */
    private boolean hardMode;
    /**
     * Screen objects for states 4, 7, 8, 9 and 10. Entering one of those states nulls the others,
     * and pause, help and resume infer the active screen from which object is still non-null.
     */
    private ActionListener menuScreenObj;
    private GameLevel gameLevelObj;
    private ScrollGame scrollGameObj;
    private OptionsScreen optionsScreenObj;
    private RecordsScreen recordsScreenObj;
    /**
     * Corner sprite ids and frames passed to paintTiles; a negative id hides that corner.
     */
    private int leftCorner;
    private int rightCorner;
    private int leftCornerFrame;
    private int rightCornerFrame;
    /**
     * Set by layoutList: listHeight is rows times (row height + gap) and listY vertically centres
     * that block.
     */
    private int listY;
    private int listHeight;
    /**
     * Rectangle drawn by paintPanel; layoutPanel, stateEnter case 12 and layoutDialog all
     * overwrite it, so whichever ran last decides where the next panel appears.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    /**
     * Horizontal centre handed to paintListItems; only setupPauseMenu and setupRecordsMenu set it,
     * to half the screen width.
     */
    private int listX;
    private RotatingList listPause;
    private RotatingList menuList;
    /**
     * String tables filled by loadTexts; every method that indexes them needs loadTexts to have
     * run first.
     */
    private String[] listParentTitle;
    private String[] listParentMenu;
    private String[] listPauseMenu;
    private String[] listOptionsMenu;
    private String[] listPlaycreativeText;
    /**
     * Positions for frames 0 and 1 of sprite set 18 animation 3, drawn either side of the state 13
     * panel.
     */
    private int noteSpr_x;
    private int noteSpr_y;
    private int noteSpr_w;
    private int noteSpr2_x;
    private int noteSpr2_y;
    private RotatingList listOptions;
    private String viewTitle;
    private ScrollableTextPanel sText;
    public static final int[] PALETTE_BLUE = {137815, 406379, 2119580, 2714806, 1735890, 5214930, 7121119, 8698086,
            8305390, 10210030, 11851508, 13821945, 15923453};
    public static final int[] PALETTE_BROWN = {6900736, 8473088, 11630110, 13206568, 14843667, 14721110, 15381111,
            15712144, 16170633, 16108198, 16374462, 16574937, 16644340};
    public static final int[] PALETTE_RED = {5709575, 7740428, 12402212, 14890530, 13977646, 15103322, 15638406,
            16037282, 15973547, 16241097, 16443104, 16577521, 16710907};
    public static final int[] PALETTE_GREEN = {2181136, 3562007, 5932853, 7249473, 8106553, 9616229, 11062143,
            12047764, 12245905, 13230249, 14084543, 15135448, 16317428};
    /**
     * When true, the timer panel re-enters from the left after sliding off the right instead of
     * being hidden; badgeLoop does the same for the badge.
     */
    private boolean timerLoop;
    public boolean badgeLoop;
    /**
     * The timer panel is active while this is zero or more; startRound sets it to 29 and
     * updateScroll sets it to -1 when a non-looping slide ends. badgeSprite plays the same role
     * for the badge.
     */
    private int timerState;
    public int badgeSprite;
    private int badgeFrame;
    public int badgeOffsetY;
    private int badgeWidth;
    public int badgeHeight;
    private int animFrame;
    public int timerX;
    public int timerY;
    public int badgeX;
    public int badgeY;
    public int spareCount;
    public int timerWidth;
    private int timerHeight;
    public int badgeStep;
    /**
     * Ticks left to hold a sliding item at the screen centre; every tick that does not hold
     * reloads it to 11.
     */
    private int slideDelay;
    private int bannerIndex;
    private String[] bannerTexts;
    public String[] hintTexts;
    public int blinkCount;
    /**
     * Shared by state 3's progress pacing and the banner blinker; state 17 and initBanner each
     * reset it.
     */
    private int tickCount;
    public int bannerSteps;
    private int blinkRepeats;
    public int blinkLimit;
    private int bannerY;
    private int itemCount;
    private int itemHeight;
    private int itemGap;
    /**
     * Index into listParentTitle for the help text; left as it was when the state 4 screen object
     * is still alive.
     */
    private int helpPage;
    public int margin;
    public int innerPadding;
    /**
     * Shown score: half of rawScore, capped at 999999; scoreText is that number followed by
     * listParentMenu[3].
     */
    public int score;
    private int rawScore;
    /**
     * Milliseconds counted up in count-up mode, or milliseconds remaining in countdown mode;
     * timeText holds its formatTime form.
     */
    public long elapsedTime;
    private long timeLimit;
    private long startTime;
    /**
     * Three-character buffer that every formatTime call reuses.
     */
    private char[] millisChars;
    /**
     * Text drawn right-aligned in the timer panel; startRound clears it.
     */
    public String floatingText;
    private String timeText;
    public String scoreText;
    public RotatingList recordsList;
    public boolean hardUnlocked1;
    public boolean hardUnlocked2;
    public boolean hardUnlocked3;
    public boolean hardUnlocked4;
    /**
     * Default records built by initRecords: elements 0 to 7 are 24-byte score records and element
     * 8 is the 4-byte unlock record, which isUnlocked and unlockLevel reach through recordLoad(v,
     * 8).
     */
    private Vector recordData;
    /**
     * Set through setPlaying and cleared on entering states 1 and 4; pause() only opens the pause
     * menu while it is true, and paintPanelBox sizes panels differently when it is set.
     */
    private boolean is_game_running;
    /**
     * True from entering state 17 until leaving it: input is dropped, logic runs only for state
     * 17, and paint draws only the loading bar.
     */
    private boolean loadingGame;
    public boolean exitRequested;
    private int loadBarOffset;
    /**
     * Sizes of the three load-bar images, measured once in enterGameView and reused by every later
     * loading pass.
     */
    private int[] imgWidths;
    private int[] imgHeights;
    /**
     * Dialog rectangle and text from layoutDialog, which copies them into the box fields for
     * paintPanel.
     */
    private String dialogText;
    private int dialogX;
    private int dialogWidth;
    private int dialogY;
    private int dialogHeight;

    /**
     * Runs the one-off setup for the state just entered; states without a case here do nothing.
     */
    public final void stateEnter()
    {
        switch ( state ) {
            case 1:
            {
                // The first state loads the image bank, creates the random source and the time
                // buffer, and seeds the default records. It then loads the three load-bar images
                // /load0.png to /load2.png before the splash starts.
                busy_loading = false;
                exitRequested = false;
                animator = ImageBank.getInstance();
                animator.load();
                random = new Random();
                millisChars = new char[3];
                // Records are seeded here, before any screen can call loadScores, loadNames or
                // isUnlocked.
                initRecords();

                String prefix = "/load";
                img_logo = null;

                img_loadBar = new Image[3];
                for ( int i = 0; i < img_loadBar.length; i++ ) {
                    String resName = prefix + i + ".png";
                    img_loadBar[i] = TextUtils.loadImage( resName );
                }

                img_title[0] = StartupMenu.splashImage;

                interval = 125L;
                splashTick = 0;
                is_game_running = false;
                return;
            }
            case 2:
                // Strip height rounded down to whole 6-pixel rows, leaving about one and a half
                // text lines below. With height 320 and fontHeight 16, (320 - 24) / 6 = 49 rows,
                // so topHeight is 294 and bottomHeight is 26.
                topHeight = ( ( height - fontHeight * 3 / 2 ) / 6 ) * 6;
                bottomHeight = height - topHeight;
                return;
            case 3:
                rMngr.loadTitle();
                return;
            case 4:
                // At the menu no game is running, every other screen object is released, and
                // hardMode drops back to false until setHardMode is called again.
                is_game_running = false;
                scrollGameObj = null;
                optionsScreenObj = null;
                recordsScreenObj = null;
                gameLevelObj = null;
                hardMode = false;
                // The menu screen is reused if it already exists, and built only once otherwise.
                if ( menuScreenObj == null )
                    menuScreenObj = new ActionListener( this, animator );

                menuScreenObj.enter();

                // Menu music track 1 loops only when music is on.
                if ( getMusicOn() )
                {
                    loopMusic( 1 );
                    return;
                }
                busy_loading = false;
                return;
            case 7:
                scrollGameObj = null;
                optionsScreenObj = null;
                recordsScreenObj = null;
                menuScreenObj = null;

                // An object that survived a pause is reused here; the pause menu's restart path
                // nulls all objects before setState, so a new one is built in that case.
                if ( gameLevelObj == null )
                    gameLevelObj = new GameLevel( this, animator, hardMode );

                gameLevelObj.enterState();
                return;
            case 8:
                gameLevelObj = null;
                optionsScreenObj = null;
                recordsScreenObj = null;
                menuScreenObj = null;

                // Same pattern as state 7: build once unless dropped, then enter.
                if ( scrollGameObj == null )
                    scrollGameObj = new ScrollGame( this, animator, hardMode );

                scrollGameObj.onEnter();
                return;
            case 9:
                gameLevelObj = null;
                scrollGameObj = null;
                recordsScreenObj = null;
                menuScreenObj = null;
                // Same pattern: the constructor receives hardMode as it stands when the state is
                // entered.
                if ( optionsScreenObj == null )
                    optionsScreenObj = new OptionsScreen( this, animator, hardMode );

                optionsScreenObj.enter();
                return;
            case 10:
                gameLevelObj = null;
                scrollGameObj = null;
                optionsScreenObj = null;
                menuScreenObj = null;
                if ( recordsScreenObj == null )
                    recordsScreenObj = new RecordsScreen( this, animator, hardMode );

                recordsScreenObj.enter();
                return;
            case 11:
                // Pause builds or reuses the pause list and stops menu music.
                setupPauseMenu();
                return;
            case 12:
            {
                // help page follows the screen the game was started from
                if ( menuScreenObj == null ) {
                    if ( gameLevelObj != null ) helpPage = 0;
                    else if ( scrollGameObj != null ) helpPage = 1;
                    else if ( optionsScreenObj != null ) helpPage = 2;
                    else if ( recordsScreenObj != null ) helpPage = 3;
                }
                // The chosen string is fed to the scroll panel as its body text.
                viewTitle = listParentTitle[helpPage];
                int gap = fontHeight / 8;
                // Rows that fit in three quarters of the screen; with height 320, fontHeight 16
                // and gap 2 this gives 240 / 18 = 13.
                itemCount = height * 3 / 4 / ( fontHeight + gap );

                layoutList( itemCount, 0, fontHeight, gap );

                // Only the right corner (id 1) starts visible; leftCorner -1 hides the left one.
                leftCorner = -1;
                rightCorner = 1;
                leftCornerFrame = 0;
                rightCornerFrame = 0;

                // The panel is 90% of the screen width, as tall as the list block and level with
                // its top.
                boxWidth = width * 9 / 10;
                boxHeight = listHeight;
                boxX = ( width - boxWidth ) / 2;
                boxY = listY;

                // The text area is the panel less innerPadding on both sides and one row shorter,
                // centred on the screen; with boxWidth 216, innerPadding 8 and listHeight 234,
                // itemHeight 18 this is 200 by 216.
                int textW = boxWidth - ( innerPadding << 1 );
                int textH = listHeight - itemHeight;
                int textX = ( width - textW ) / 2;
                int textY = ( height - textH ) / 2;

                sText = null;
                sText = new ScrollableTextPanel( textX, textY, textW, textH, true, 40 );
                sText.setText( viewTitle, gap, -1 );
                sText.setColors( -1, 0 );
                return;
            }
            case 13:
            {
                // Element 2 of a frame box is its width, as paintRow also reads it.
                noteSpr_w = animator.getFrameBox( 18, 3, 0 )[2];

                listOptionsMenu = StartupMenu.buildMenuItems();

                // volume is the label index for the current setting: 0 when music is on, 1 when
                // off. Only that label is enabled, so one label shows at a time.
                int volume = ( getMusicOn() ? 0 : 1 );

                // One visible row; itemHeight and itemGap are kept from the last pause-menu
                // layout, which is how this state is reached.
                itemCount = 1;
                layoutList( itemCount, 0, itemHeight, itemGap );

                leftCorner = -1;
                rightCorner = 1;
                leftCornerFrame = 0;
                rightCornerFrame = 0;

                listOptions = null;
                listOptions = new RotatingList( listY, listHeight, itemHeight + itemGap,
                        1, 33, 33, listOptionsMenu.length );

                listOptions.addLabel( listOptionsMenu[0], 0 == volume );
                listOptions.addLabel( listOptionsMenu[1], 1 == volume );

                // The selection starts on the enabled label so input can flip it from there.
                listOptions.selected = volume;

                layoutPanel( listOptionsMenu );

                // The two note frames sit just outside the panel on each side; with width 240,
                // boxWidth 120 and noteSpr_w 10, they land at x 50 and 190.
                noteSpr_x = width / 2 - noteSpr_w - boxWidth / 2;
                noteSpr_y = boxY + boxHeight / 2;
                noteSpr2_x = width / 2 + noteSpr_w + boxWidth / 2;
                noteSpr2_y = noteSpr_y;
                return;
            }
            case 14:
                // States 14 and 16 share the one-row list built by startRecords.
                startRecords();
                return;
            case 16:
                startRecords();
                return;
            case 17:
                // Starts the loading pass: bank released, bar sizes cached, loadingGame set.
                enterGameView();
                return;
        }
    }

    /**
     * Tears down the state being left; states 4, 7 to 10 and 17 hand off to their screen object or
     * to exitGameView.
     */
    public final void stateLeave()
    {
        switch ( state )
        {
            case 1:
                // After the first leave the array is null, so the check skips the loop.
                if ( img_title != null )
                {
                    for ( int i = 0; i < img_title.length; i++ )
                        img_title[i] = null;
                    img_title = null;
                }

                StartupMenu.clearSplash();

                img_logo = null;
                return;
            case 4:
                // The state 4 object exists here because stateEnter case 4 builds it when missing.
                menuScreenObj.exit();
                return;
            case 7:
                gameLevelObj.exitState();
                return;
            case 8:
                scrollGameObj.onExit();
                return;
            case 9:
                optionsScreenObj.leave();
                return;
            case 10:
                recordsScreenObj.leave();
                return;
            case 17:
                // Clearing loadingGame here re-enables input and normal painting.
                exitGameView();
                return;
        }
    }

    /**
     * Lets the superclass run first, then routes inputPressed by state; while the loading pass
     * runs, every key is dropped.
     */
    public final void gameInput()
    {
        super.gameInput();

        if ( loadingGame ) {
            return;
        }

        switch ( state )
        {
            case STATE_INIT:
                rMngr.handleKey( inputPressed );
                return;
            case 1:
                // Any key sets splashTick to 15, so the next logic tick takes it past 15 and moves
                // to state 2.
                if ( inputPressed > 0 )
                    splashTick = 15;
                return;
            case 2:
                switch ( inputPressed )
                {
                    // OK turns sound and music on and plays the menu sound; CANCEL turns only
                    // sound off. Both go on to the loading state 17.
                    case INPUT_OK:
                        setSoundOn( true );
                        setMusicOn( true );
                        soundPlayMainMenuSnd();
                        setState( 17 );
                        break;
                    case INPUT_CANCEL:
                        setSoundOn( false );
                        setState( 17 );
                        break;
                }
                return;
            case 3:
                switch ( inputPressed )
                {
                    case INPUT_OK:
                    case INPUT_FIRE:
                        // Confirming here opens the menu at once instead of waiting for progress
                        // to reach total - 1.
                        StartupMenu.releaseTitle();
                        setState( 4 );
                        break;
                }
                return;
            case 4:
                menuScreenObj.handleInput();
                return;
            case 7:
                gameLevelObj.handleInput();
                return;
            case 8:
                scrollGameObj.onInput();
                return;
            case 9:
                optionsScreenObj.input();
                return;
            case 10:
                recordsScreenObj.input();
                return;
            case 11:
            {
                // Stays -1 if the chosen action finds no screen object to restart.
                int nextState = -1;
                switch ( inputPressed )
                {
                    case INPUT_OK:
                    case INPUT_FIRE:
                    {
                        // The number of enabled entries above the selection chooses the action,
                        // rather than the selection index.
                        int n = listPause.countEnabled();

                        // The left corner switches to frame 1 once a choice is confirmed.
                        leftCornerFrame = 1;

                        switch ( n )
                        {
                            case 0: // resume
                                if ( getMusicOn() )
                                {
                                    loopMusic( 1 );
                                }

                                // Resume returns to whichever screen object survived the pause.
                                // When that object reports its listed state or choice (9, 5, 7 or
                                // 8 depending on the object), recordsList is rebuilt first. state
                                // and statePaint are assigned directly, with statePaint parked at
                                // -2 while the target is worked out.
                                statePaint = -2;
                                // Dropping the list makes the next pause build a fresh one.
                                listPause = null;

                                if ( gameLevelObj != null )
                                {
                                    if ( gameLevelObj.getState() == 9 )
                                        setupRecordsMenu();
                                    state = 7;
                                }
                                else if ( scrollGameObj != null )
                                {
                                    state = 8;
                                    if ( scrollGameObj.getState() == 5 )
                                        setupRecordsMenu();
                                }
                                else if ( optionsScreenObj != null )
                                {
                                    if ( optionsScreenObj.getChoice() == 7 )
                                        setupRecordsMenu();
                                    state = 9;
                                }
                                else if ( recordsScreenObj != null )
                                {
                                    if ( recordsScreenObj.getChoice() == 8 )
                                        setupRecordsMenu();
                                    state = 10;
                                }

                                statePaint = state;

                                // Moves startTime so the time spent in the pause menu is not added
                                // to the running timer.
                                syncTimer();
                                return;
                            case 1: // restart the current game
                                // The target is picked from the surviving object before all
                                // objects are nulled, so the target state's stateEnter finds null
                                // and constructs a new one.
                                if ( gameLevelObj != null )
                                    nextState = 7;
                                else if ( scrollGameObj != null )
                                    nextState = 8;
                                else if ( optionsScreenObj != null )
                                    nextState = 9;
                                else if ( recordsScreenObj != null )
                                    nextState = 10;

                                gameLevelObj = null;
                                scrollGameObj = null;
                                optionsScreenObj = null;
                                recordsScreenObj = null;
                                menuScreenObj = null;
                                break;
                            // Remaining choices open sound options (13), help (12) and the two
                            // confirm screens 16 and 14.
                            case 2:
                                nextState = 13;
                                break;
                            case 3:
                                nextState = 12;
                                break;
                            case 4:
                                nextState = 16;
                                break;
                            case 5:
                                nextState = 14;
                                break;
                        }
                        setState( nextState );
                        return;
                    }
                    case INPUT_UP:
                        listPause.moveUp();
                        return;
                    case INPUT_DOWN:
                        listPause.moveDown();
                        return;
                }
                return;
            }
            case 12:
                switch ( inputPressed )
                {
                    case INPUT_CANCEL:
                        // Help: CANCEL goes back to pause, and UP or DOWN scroll the text by one
                        // step.
                        setState( 11 );
                        break;
                    case INPUT_UP:
                        sText.scrollBy( -1 );
                        break;
                    case INPUT_DOWN:
                        sText.scrollBy( 1 );
                        break;
                }
                return;
            case 13:
            {
                // LEFT sets step to -1 and falls through into the RIGHT handling.
                int step = 1;
                switch ( inputPressed )
                {
                    case INPUT_CANCEL:
                        setState( 11 );
                        return;
                    case INPUT_LEFT:
                        step = -1;
                        // fall through
                    case INPUT_RIGHT:
                        // With two entries every press flips the selection: 1 + 1 = 2 wraps to 0,
                        // and 0 - 1 wraps to 1.
                        listOptions.selected += step;
                        if ( listOptions.selected < 0 ) listOptions.selected = 1;
                        else if ( listOptions.selected > 1 ) listOptions.selected = 0;

                        // Only the selected label stays enabled, so paintListItems shows just that
                        // one.
                        for ( int i = 0; i < 2; i++ )
                        {
                            listOptions.enabled[i] = ( i == listOptions.selected );
                        }

                        // Both indices run the same branch: each press inverts music and sound
                        // together and passes the new setting to StartupMenu, whatever the
                        // direction.
                        switch ( listOptions.selected )
                        {
                            case 0:
                            case 1:
                                if ( getMusicOn() )
                                {
                                    setMusicOn( false );
                                    setSoundOn( false );
                                    StartupMenu.setSoundEnabled( false );
                                }
                                else
                                {
                                    setMusicOn( true );
                                    setSoundOn( true );
                                    StartupMenu.setSoundEnabled( true );
                                }
                                break;
                        }
                        break;
                }
                return;
            }
            case 14:
                switch ( inputPressed )
                {
                    case INPUT_OK:
                    case INPUT_FIRE:
                        // Both lists are dropped so they are rebuilt the next time pause or a
                        // confirm screen needs them.
                        menuList = null;
                        listPause = null;
                        setState( 4 );
                        break;
                    case INPUT_CANCEL:
                        setState( 11 );
                        break;
                }
                return;
            case 16:
                switch ( inputPressed )
                {
                    case INPUT_OK:
                    case INPUT_FIRE:
                        menuList = null;
                        listPause = null;
                        // exitToMenu also raises exitRequested before going to state 4.
                        exitToMenu();
                        return;
                    case INPUT_CANCEL:
                        setState( 11 );
                        break;
                }
                return;
        }
    }

    /**
     * Advances the current state by one tick; while loading, only state 17 runs.
     */
    public final void gameLogic()
    {
        super.gameLogic();

        if ( loadingGame && state != 17 ) {
            return;
        }

        // Every tick that gets past the loading check asks for a repaint.
        repaint = true;

        switch ( state )
        {
            case STATE_START:
                setState( 1 );
                return;
            case 1:
                // The splash lasts until splashTick passes 15, which is 16 ticks after entry
                // unless a key shortens it.
                splashTick++;
                if ( splashTick > 15 )
                    setState( 2 );
                return;
            case 3:
                // The switch is checked before the increment, so it happens on the tick after
                // progress reaches total - 1.
                if ( progress == total - 1 )
                {
                    StartupMenu.releaseTitle();
                    setState( 4 );
                }

                // progress advances every second tick and holds for a while at frame 18
                if ( tickCount++ % 2 == 0 && ( progress != 18 || holdTicks++ >= 10 ) )
                    progress++;
                return;
            case 4:
                menuScreenObj.update();
                return;
            case 7:
                gameLevelObj.update();
                return;
            case 8:
                scrollGameObj.update();
                return;
            case 9:
                optionsScreenObj.update();
                return;
            case 10:
                recordsScreenObj.update();
                return;
            case 17:
                // State 17 rebuilds a fresh menu screen with animation on for layout, then
                // switches animation off. It then resets the loading counters and moves to state
                // 3.
                scrollGameObj = null;
                optionsScreenObj = null;
                recordsScreenObj = null;
                gameLevelObj = null;

                menuScreenObj = null;
                menuScreenObj = new ActionListener( this, animator );
                menuScreenObj.setLoaded( true );
                menuScreenObj.registerSprites();
                menuScreenObj.loadResources();
                menuScreenObj.initMenu();
                menuScreenObj.setLoaded( false );

                // The counters are reset on every pass through state 17, so state 3 always starts
                // counting from 0.
                total = animator.getFrameCount( 21, 0 );
                progress = 0;
                holdTicks = 0;
                tickCount = 0;
                setState( 3 );
                return;
        }
    }

    /**
     * Paints by statePaint rather than state, so the -2 used during resume matches no case and
     * draws nothing that frame.
     */
    public final void gamePaint( Graphics g )
    {
        super.gamePaint( g );

        if ( loadingGame )
        {
            // loading bar: empty image, filled image clipped to progress, marker at the fill edge
            if ( animator.loadTotal > 0 )
            {
                fillScreen( g, 0 );
                // Fill width in proportion to loading; 30 of 120 items loaded with a 200-pixel bar
                // image gives 50.
                loadBarOffset = animator.loadedCount * imgWidths[0] / animator.loadTotal;
                int barX = ( width - imgWidths[1] ) / 2 + loadBarOffset;
                TextUtils.drawImage( g, img_loadBar[0], width / 2, height / 2, 3 );
                // Clipping at barX shows the filled image only to the left of the marker; the clip
                // is then reset so the marker draws in full.
                g.setClip( 0, 0, barX, height );
                TextUtils.drawImage( g, img_loadBar[1], width / 2, height / 2, 3 );
                g.setClip( 0, 0, width, height );
                TextUtils.drawImage( g, img_loadBar[2], barX, height / 2, 3 );
            }
            return;
        }

        switch ( statePaint )
        {
            case -1:
            case 1:
            {
                g.setClip( 0, 0, width, height );

                // The do-while always reads entry 0 first and steps one entry further for each
                // further 15-tick slice of splashTick.
                int i = 0;
                do
                {
                    img_logo = img_title[i++];
                } while ( splashTick > i * 15 );

                // With no image the screen is still cleared to white.
                if ( img_logo != null ) {
                    g.setColor( 0xffffff );
                    g.fillRect( 0, 0, width, height );
                    TextUtils.drawImage( g, img_logo, width / 2, height / 2, 3 );
                }
                else {
                    g.setColor( 0xffffff );
                    g.fillRect( 0, 0, width, height );
                }
                return;
            }
            case 2:
            {
                g.setColor( 8305390 );
                g.fillRect( 0, 0, width, height );

                g.setColor( 1735890 );

                // checkered strip, shifted by one cell on every row
                int rowY = 0;
                // Rows start half of width % 6 to the left so the cells are centred. Each row then
                // starts 6 pixels further left, and taking that modulo 12 alternates the start
                // between two phases, giving a checkerboard.
                int rowX = -( width % 6 ) / 2;
                while ( rowY < topHeight )
                {
                    for ( int x = rowX % 12; x < width; x += 12 )
                    {
                        // Cells lying wholly left of the screen are not drawn.
                        if ( x + 6 > 0 )
                            g.fillRect( x, rowY, 6, 6 );
                    }
                    rowY += 6;
                    rowX -= 6;
                }

                g.setColor( 10278655 );
                g.fillRect( 0, topHeight, width, bottomHeight );

                String title = "" + StartupMenu.getMenuText( 0, 0 );

                // The title box is at least half the screen wide, or the title width plus 12 if
                // that is more.
                int titleWidth = BitmapFont.measureText( 1, title );
                int minW = width / 2;
                if ( titleWidth + 12 > minW )
                    minW = titleWidth + 12;

                // The width is rounded up to whole 6-pixel cells after adding width % 6. The
                // height is about a quarter of the width, rounded up to an even number of cells.
                // With width 240 and a minimum width of 120: width 120, height ceil(30 / 6) = 5,
                // times 2 cells, so 60.
                int viewTitle_w = ( minW + width % 6 + 6 - 1 ) / 6 * 6;
                int viewTitle_h = ( ( ( viewTitle_w / 4 + 6 - 1 ) / 6 ) << 1 ) * 6;

                // One cell is dropped when the strip has an odd number of rows. With topHeight 294
                // (49 rows) the height becomes 54, and (294 - 54) / 2 = 120 puts the box top on a
                // cell boundary.
                if ( ( topHeight / 6 ) % 2 == 1 )
                    viewTitle_h -= 6;

                int viewTitle_x = ( width - viewTitle_w ) / 2;
                int viewTitle_y = ( topHeight - viewTitle_h ) / 2;

                g.fillRect( viewTitle_x, viewTitle_y, viewTitle_w, viewTitle_h );

                // Two nested 2-pixel outlines, then light and mid-tone lines along the right and
                // bottom edges give the box a raised edge. The same colours line the top of the
                // lower band.
                g.setColor( 810920 );
                g.drawRect( viewTitle_x, viewTitle_y, viewTitle_w, viewTitle_h );
                g.drawRect( viewTitle_x + 1, viewTitle_y + 1, viewTitle_w - 2, viewTitle_h - 2 );

                g.setColor( 1735890 );
                g.drawRect( viewTitle_x + 2, viewTitle_y + 2, viewTitle_w - 4, viewTitle_h - 4 );
                g.drawRect( viewTitle_x + 3, viewTitle_y + 3, viewTitle_w - 6, viewTitle_h - 6 );

                g.setColor( 0xffffff );
                g.drawLine(
                        viewTitle_x + viewTitle_w,
                        viewTitle_y,
                        viewTitle_x + viewTitle_w,
                        viewTitle_y + viewTitle_h );
                g.drawLine(
                        viewTitle_x + viewTitle_w - 1,
                        viewTitle_y + 1,
                        viewTitle_x + viewTitle_w - 1,
                        viewTitle_y + viewTitle_h - 1 );
                g.drawLine(
                        viewTitle_x,
                        viewTitle_y + viewTitle_h,
                        viewTitle_x + viewTitle_w,
                        viewTitle_y + viewTitle_h );
                g.drawLine(
                        viewTitle_x + 1,
                        viewTitle_y + viewTitle_h - 1,
                        viewTitle_x + viewTitle_w - 1,
                        viewTitle_y + viewTitle_h - 1 );
                g.drawLine( 0, topHeight, width, topHeight );
                g.drawLine( 0, topHeight + 1, width, topHeight + 1 );

                g.setColor( 12773119 );
                g.drawLine(
                        viewTitle_x + viewTitle_w - 2,
                        viewTitle_y + 2,
                        viewTitle_x + viewTitle_w - 2,
                        viewTitle_y + viewTitle_h - 2 );
                g.drawLine(
                        viewTitle_x + viewTitle_w - 3,
                        viewTitle_y + 3,
                        viewTitle_x + viewTitle_w - 3,
                        viewTitle_y + viewTitle_h - 3 );
                g.drawLine(
                        viewTitle_x + 2,
                        viewTitle_y + viewTitle_h - 2,
                        viewTitle_x + viewTitle_w - 2,
                        viewTitle_y + viewTitle_h - 2 );
                g.drawLine(
                        viewTitle_x + 3,
                        viewTitle_y + viewTitle_h - 3,
                        viewTitle_x + viewTitle_w - 3,
                        viewTitle_y + viewTitle_h - 3 );
                g.drawLine( 0, topHeight + 2, width, topHeight + 2 );
                g.drawLine( 0, topHeight + 3, width, topHeight + 3 );

                g.setColor( 1735890 );
                g.drawLine( 0, height - 2, width, height - 2 );
                g.drawLine( 0, height - 1, width, height - 1 );

                g.setColor( 8305390 );
                g.drawLine( 0, height - 4, width, height - 4 );
                g.drawLine( 0, height - 3, width, height - 3 );

                // Title in font 1 at the strip centre. The two prompts sit 6 pixels in from the
                // left and right edges at the middle of the lower band. Anchor values 6 and 10
                // equal MIDP's LEFT|VCENTER and RIGHT|VCENTER.
                BitmapFont.drawText( 1, title, width >> 1, topHeight >> 1, 3 );

                drawTextCentered( StartupMenu.getMenuText( 0, 1 ), 6, topHeight + bottomHeight / 2, 6 );
                drawTextCentered( StartupMenu.getMenuText( 0, 2 ), width - 6, topHeight + bottomHeight / 2, 10 );
                return;
            }
            case 3:
                // Sprite set 24 at the screen centre, then StartupMenu draws its title on top.
                animator.drawFrame( g, 24, 0, 0, width / 2, height / 2 );
                StartupMenu.paintTitle();
                return;
            case 4:
                menuScreenObj.paint( g );
                return;
            case 7:
                gameLevelObj.paint( g );
                return;
            case 8:
                scrollGameObj.render( g );
                return;
            case 9:
                optionsScreenObj.paint( g );
                return;
            case 10:
                recordsScreenObj.paint( g );
                return;
            case 11:
                // Pause is a flat fill with the panel, corners and pause list over it.
                fillScreen( g, 216920 );
                g.setClip( 0, 0, width, height );
                paintList( g, listPause );
                return;
            case 12:
                // Help draws over the paused screen object, picked in the same order stateEnter
                // case 12 uses, then the panel, corners and scrolling text.
                if ( gameLevelObj != null ) gameLevelObj.paint( g );
                else if ( scrollGameObj != null ) scrollGameObj.render( g );
                else if ( optionsScreenObj != null ) optionsScreenObj.paint( g );
                else if ( recordsScreenObj != null ) recordsScreenObj.paint( g );

                paintPanel( g );
                paintTiles( g, leftCorner, leftCornerFrame, rightCorner, 0 );
                sText.paintDefault( g, 20 );
                return;
            case 13:
                // Sound options: the panel and its single visible label, flanked by the two note
                // frames.
                fillScreen( g, 216920 );
                paintList( g, listOptions );

                animator.drawFrame( g, 18, 3, 0, noteSpr_x, noteSpr_y );
                animator.drawFrame( g, 18, 3, 1, noteSpr2_x, noteSpr2_y );
                return;
            case 14:
                // States 14 and 16 both show menuList from startRecords.
                paintOptions( g );
                return;
            case 16:
                paintOptions( g );
                return;
        }
    }

    /**
     * Prepares the pause screen: stops and deletes music track 1 when music is on, lays the pause
     * labels out as a centred column in text style 33, and sizes the panel to fit them.
     */
    private void setupPauseMenu()
    {
        if ( getMusicOn() )
        {
            stopMusic();
            deleteMusic( 1 );
        }

        listX = width / 2;
        // Pause menu entries come from loadTexts(), which must run first. The list is built only
        // once and is kept across pauses.
        int nListLen = listPauseMenu.length;
        itemCount = listPauseMenu.length;
        // Row pitch is one line of style 33 plus half of that as a gap; a 16-pixel line gives rows
        // 24 apart.
        itemHeight = TextUtils.fontHeight( 33 );
        itemGap = itemHeight / 2;

        layoutList( itemCount, 0, itemHeight, itemGap );

        // Only the left corner sprite is shown in the pause menu.
        leftCorner = 0;
        rightCorner = -1;
        leftCornerFrame = 0;
        rightCornerFrame = 0;

        if ( listPause == null )
        {
            listPause = new RotatingList( listY, listHeight, itemHeight + itemGap, 1, 32, 33, nListLen );

            for ( int i = 0; i < nListLen; i++ )
                listPause.addLabel( listPauseMenu[i], true );
        }

        layoutPanel( listPauseMenu );
    }

    /**
     * Centres a block of count rows vertically and lowers it by half a gap; height 320, labH 16,
     * gap 8 and count 6 give listHeight 144 and listY 92.
     */
    private void layoutList( int count, int y, int labH, int gap )
    {
        listHeight = ( labH + gap ) * count;
        listY = ( height - listHeight ) / 2 + gap / 2;
    }

    /**
     * Sizes the panel to at least half the screen width, widened to the widest label plus
     * innerPadding on each side, and listHeight + margin tall, then centres it. With width 240, a
     * widest label of 100 and innerPadding 8, the panel stays 120 wide.
     */
    private void layoutPanel( String[] labels )
    {
        boxWidth = width / 2;
        boxHeight = listHeight + margin;

        for ( int i = 0; i < labels.length; i++ )
        {
            int w = TextUtils.textWidth( labels[i], 33 ) + ( innerPadding << 1 );
            if ( w > boxWidth )
                boxWidth = w;
        }

        boxX = ( width - boxWidth ) / 2;
        boxY = ( height - boxHeight ) / 2;
    }

    /**
     * Panel, then the corner sprites, then the list's labels centred on listX from the list's top.
     */
    private void paintList( Graphics g, RotatingList list )
    {
        paintPanel( g );
        paintTiles( g, leftCorner, leftCornerFrame, rightCorner, 0 );
        paintListItems( g, listX, 17, list );
    }

    /**
     * Builds menuList from string table 5 with one visible row. It reuses itemHeight and itemGap
     * from the last pause-menu layout, so the pause menu must be set up first, as happens when
     * states 14 and 16 are reached from it.
     */
    private void startRecords()
    {
        String[] listRecords = ImageBank.loadStrings( 5 );

        itemCount = 1;
        layoutList( itemCount, 0, itemHeight, itemGap );

        leftCorner = 0;
        rightCorner = 1;
        leftCornerFrame = 0;
        rightCornerFrame = 0;

        menuList = null;
        menuList = new RotatingList( listY, listHeight, itemHeight + itemGap, 1, 33, 33, listRecords.length );

        for ( int i = 0; i < listRecords.length; i++ )
            menuList.addLabel( listRecords[i], true );

        layoutPanel( listRecords );
    }

    private void paintOptions( Graphics g )
    {
        paintList( g, menuList );
    }

    /**
     * Index into string table 4 as loaded by loadTexts.
     */
    public final String getLabel( int index )
    {
        return listParentMenu[index];
    }

    /**
     * Asks the image bank to preload eight resource ids, in this order.
     */
    public final void preloadSounds()
    {
        animator.preload( 3 );
        animator.preload( 1 );
        animator.preload( 4 );
        animator.preload( 9 );
        animator.preload( 6 );
        animator.preload( 10 );
        animator.preload( 5 );
        animator.preload( 11 );
    }

    /**
     * Loads every string table the class indexes. The pause list is table 9 with StartupMenu
     * string 8 inserted at position 1, so a five-entry table becomes six entries: t0, string 8,
     * t1, t2, t3, t4.
     */
    public final void loadTexts()
    {
        listParentTitle = ImageBank.loadStrings( 1 );
        listParentMenu = ImageBank.loadStrings( 4 );

        String[] tempList = ImageBank.loadStrings( 9 );

        listPauseMenu = new String[tempList.length + 1];
        listPauseMenu[0] = tempList[0];
        listPauseMenu[1] = StartupMenu.getString( 8 );

        for ( int i = 1; i < tempList.length; i++ )
        {
            listPauseMenu[i + 1] = tempList[i];
        }

        listOptionsMenu = ImageBank.loadStrings( 6 );
        listPlaycreativeText = ImageBank.loadStrings( 10 );
    }

    /**
     * Builds recordsList afresh from table 10, with one row per label in the pause menu's row
     * layout and only the left corner shown. Resuming from pause calls it when the paused object
     * reports its listed state.
     */
    public final void setupRecordsMenu()
    {
        listX = width / 2;
        int length = listPlaycreativeText.length;
        itemCount = length;
        itemHeight = TextUtils.fontHeight( 33 );
        itemGap = itemHeight / 2;

        layoutList( itemCount, 0, itemHeight, itemGap );

        leftCorner = 0;
        rightCorner = -1;
        leftCornerFrame = 0;
        rightCornerFrame = 0;

        recordsList = null;
        recordsList = new RotatingList( listY, listHeight, itemHeight + itemGap, 1, 32, 33, length );

        for ( int i = 0; i < length; i++ )
            recordsList.addLabel( listPlaycreativeText[i], true );

        layoutPanel( listPlaycreativeText );
    }

    /**
     * Drives recordsList: CANCEL leaves for the menu state, and UP and DOWN move the selection.
     */
    public final void handleRecordsInput()
    {
        switch ( inputPressed ) {
            case INPUT_CANCEL:
                setState( 4 );
                return;
            case INPUT_UP:
                recordsList.moveUp();
                return;
            case INPUT_DOWN:
                recordsList.moveDown();
                break;
        }
    }

    /**
     * Slides the badge and the timer panel right by 10 pixels a tick. Each snaps to the centre
     * when its next step would cross it, and the other item is then parked half a screen off the
     * left edge. After a hold the items move on; past the right edge plus half their width, they
     * either wrap to -width or are hidden.
     */
    public final void updateScroll()
    {
        // hold the badge or the timer panel in the screen centre for a while
        if ( ( ( badgeX == width / 2 && badgeLoop ) || ( timerX == width / 2 && timerLoop ) ) && slideDelay > 0 )
        {
            slideDelay--;
            return;
        }
        // Reloading to 11 on each moving tick makes the next centre hold last 11 ticks.
        slideDelay = 11;

        if ( badgeSprite >= 0 ) {
            // With width 240, a badge at 115 would step to 125, past 120, so it snaps to 120 and
            // the timer is parked at -120.
            if ( badgeX < width / 2 && badgeX + 10 >= width / 2 ) {
                badgeX = width / 2;
                timerX = -width / 2;
            }
            else badgeX += 10;
        }

        if ( timerState >= 0 ) {
            if ( timerX < width / 2 && timerX + 10 >= width / 2 ) {
                timerX = width / 2;
                badgeX = -width / 2;
            }
            else timerX += 10;
        }

        // With width 240 and badgeWidth 40, the badge leaves once badgeX reaches 260.
        if ( badgeSprite >= 0 && badgeX >= width + badgeWidth / 2 ) {
            if ( badgeLoop ) badgeX = -width;
            else badgeSprite = -1;
        }

        if ( timerState >= 0 && timerX >= width + timerWidth / 2 ) {
            if ( timerLoop ) {
                timerX = -width;
                return;
            }
            timerState = -1;
        }
    }

    /**
     * Draws the active badge and timer panel, and when changed is true also redraws the panel and
     * recordsList over them.
     */
    public final void paintHud( Graphics g, boolean changed )
    {
        if ( badgeSprite >= 0 )
            paintFloatingText( g );

        if ( timerState >= 0 ) {
            int x = timerX - timerWidth / 2;
            int y = timerY - timerHeight / 2;
            g.setClip( 0, 0, width, height );
            g.setColor( 9231359 );
            g.fillRect( x, y, timerWidth, timerHeight );
            // The framed panel is 10 pixels wider than the filled rectangle on each side; the
            // label goes left and floatingText right inside it.
            paintPanelBox( g, x - 10, y, timerWidth + 20, timerHeight, 9, false );
            BitmapFont.drawText( 1, StartupMenu.getMenuText( 0, 8 ), x + 8, timerY + 3, 6 );
            TextUtils.drawText( floatingText, x + timerWidth - 10, timerY - 6 + 3, 10, 13 );
        }

        if ( changed )
        {
            paintPanel( g );
            paintTiles( g, leftCorner, leftCornerFrame, rightCorner, 0 );
            paintListItems( g, listX, 17, recordsList );
        }
    }

    /**
     * Same drawing as the changed branch of paintHud, always on.
     */
    public final void paintRecordsMenu( Graphics g )
    {
        paintPanelBox( g, boxX, boxY, boxWidth, boxHeight, 9, false );
        paintTiles( g, leftCorner, leftCornerFrame, rightCorner, 0 );
        paintListItems( g, listX, 17, recordsList );
    }

    private void paintPanel( Graphics g )
    {
        paintPanelBox( g, boxX, boxY, boxWidth, boxHeight, 9, false );
    }

    /**
     * Starts count-up timing from now at zero.
     */
    public final void resetTimer()
    {
        startTime = System.currentTimeMillis();
        elapsedTime = 0L;
        timeText = formatTime( elapsedTime );
    }

    /**
     * Starts a countdown: elapsedTime begins at the full limit and the badge animation restarts
     * from frame 0.
     */
    public final void startCountdown( long limit )
    {
        animFrame = 0;
        startTime = System.currentTimeMillis();
        elapsedTime = limit;
        timeLimit = limit;
        timeText = formatTime( elapsedTime );
    }

    /**
     * Count-up: elapsed is now minus startTime, so 4500 ms after resetTimer it shows 00:04.
     */
    public final void updateTimer()
    {
        elapsedTime = System.currentTimeMillis() - startTime;
        timeText = formatTime( elapsedTime );
    }

    /**
     * Moving startTime back by delta shifts both timer formulas by delta. A positive delta is also
     * added to elapsedTime at once; otherwise elapsedTime is recomputed with the countdown
     * formula.
     */
    public final void addTime( long delta )
    {
        startTime -= delta;
        if ( delta > 0L ) {
            elapsedTime += delta;
            return;
        }
        elapsedTime = timeLimit - ( System.currentTimeMillis() - startTime );
    }

    public final void updateCountdown()
    {
        // Remaining time; with a 60000 limit started 15000 ms ago this is 45000, and after 61000
        // ms it is clamped to 0.
        elapsedTime = timeLimit - ( System.currentTimeMillis() - startTime );
        if ( elapsedTime < 0L ) {
            elapsedTime = 0L;
        }
        timeText = formatTime( elapsedTime );
    }

    /**
     * Rebases startTime so the next update reproduces the current elapsedTime after a gap. With
     * limit 60000 and 45000 left, startTime becomes now - 15000, and updateCountdown again yields
     * 45000.
     */
    public final void syncTimer()
    {
        // Countdown mode applies when a ScrollGame is alive, or an options screen is alive in
        // hard mode. Any other case is treated as count-up.
        boolean countdown = scrollGameObj != null || ( optionsScreenObj != null && hardMode );
        if ( countdown ) {
            startTime = System.currentTimeMillis() + elapsedTime - timeLimit;
            return;
        }
        startTime = System.currentTimeMillis() - elapsedTime;
    }

    // mm:ss followed by the milliseconds encoded as three letters
    private String formatTime( long time )
    {
        // 65432 ms gives millis 432, seconds 5 and minutes 1, so "01:05" plus 'a' + 4, 'a' + 3 and
        // 'a' + 2, which is "01:05edc". Minutes wrap at 60, so 62 minutes show as 02.
        String s = "";
        int millis = (int) ( time % 1000L );
        int seconds = (int) ( time / 1000L % 60L );
        int minutes = (int) ( time / 60000L % 60L );
        if ( minutes < 10 ) {
            s = s + "0";
        }
        s = s + minutes;
        s = s + ":";
        if ( seconds < 10 ) {
            s = s + "0";
        }
        s = s + seconds;
        millisChars[0] = (char) ( 97 + millis / 100 );
        millisChars[1] = (char) ( 97 + millis % 100 / 10 );
        millisChars[2] = (char) ( 97 + millis % 10 );
        return s + String.valueOf( millisChars );
    }

    /**
     * Zeroes both scores; needs loadTexts for the suffix in listParentMenu[3].
     */
    public final void resetScore()
    {
        score = 0;
        rawScore = 0;
        scoreText = "" + score;
        scoreText = scoreText + listParentMenu[3];
    }

    /**
     * rawScore keeps the unhalved total, so odd points are not lost: two adds of 3 give rawScore 6
     * and score 3. The shown score stops at 999999.
     */
    public final void addScore( int points )
    {
        rawScore += points;
        score = rawScore / 2;
        if ( score > 999999 ) {
            score = 999999;
        }
        scoreText = "" + score;
        scoreText = scoreText + listParentMenu[3];
    }

    /**
     * Draws the badge at frame 0 without advancing animFrame, with the text 6 pixels above badgeY.
     */
    public final void paintLabel( Graphics g, String s )
    {
        animator.drawFrame( g, badgeSprite, badgeFrame, 0, badgeX, badgeY );
        TextUtils.drawText( s, badgeX, badgeY - 6, 3, 13 );
    }

    /**
     * Advances animFrame on every paint and shows timeText on the badge, 6 pixels above badgeY.
     */
    public final void paintFloatingText( Graphics g )
    {
        g.setClip( 0, 0, width, height );
        animator.drawFrame( g, badgeSprite, badgeFrame, animFrame++, badgeX, badgeY );
        g.setColor( 0xff0000 );
        TextUtils.drawText( timeText, badgeX, badgeY - 6, 3, 13 );
    }

    /**
     * Draws the badge at any position, advancing animFrame, only when badgeSprite is above 0.
     */
    public final void paintBadge( Graphics g, int x, int y )
    {
        if ( badgeSprite > 0 )
        {
            animator.drawFrame( g, badgeSprite, badgeFrame, animFrame++, x, y );
        }
    }

    /**
     * Draws in bitmap font 2 using the caller's anchor.
     */
    private static void drawTextCentered( String str, int x, int y, int anchor )
    {
        BitmapFont.drawText( 2, str, x, y, anchor );
    }

    /**
     * Adds to min the absolute random value modulo the span max - min; a random 10 with min 2 and
     * max 5 gives 2 + 10 % 3 = 3. When max is not above min, it returns min.
     */
    public final int randomRange( int min, int max )
    {
        if ( max > min ) return min + Math.abs( random.nextInt() ) % ( max - min );
        return min;
    }

    public static void fillScreen( Graphics gfx, int color )
    {
        gfx.setColor( color );
        gfx.fillRect( 0, 0, width, height );
    }

    /**
     * Clamps num into a..b, then maps it linearly onto i..j; num 5 with a 0, b 10, i 0, j 100
     * gives 50, and num 20 clamps to 10 and gives 100.
     */
    public static int mapRange( int num, int a, int b, int i, int j )
    {
        if ( num < a ) {
            num = a;
        } else if ( num > b ) {
            num = b;
        }
        return i + ( num - a ) * ( j - i ) / ( b - a );
    }

    // corner sprites of sprite set 18 at the bottom left and bottom right of the screen
    public final void paintTiles( Graphics g, int leftId, int leftFrame, int rightId, int rightFrame )
    {
        // In the pause state a right corner id of 2 is never drawn.
        if ( state == 11 && rightId == 2 ) return;
        if ( leftId >= 0 ) animator.drawFrame( g, 18, leftId, leftFrame, 0, height );
        if ( rightId >= 0 ) animator.drawFrame( g, 18, rightId, rightFrame, width, height );
    }

    /**
     * Black screen with sprite set 24 at the centre, as state 3 uses.
     */
    public final void paintBackground( Graphics g )
    {
        fillScreen( g, 0 );
        animator.drawFrame( g, 24, 0, 0, width / 2, height / 2 );
    }

    /**
     * Resets the banner: text entry 0 first, switching to entry 1 after blinkLimit = 2 * 3 = 6
     * blink steps.
     */
    public final void initBanner()
    {
        tickCount = 0;
        blinkCount = 0;
        bannerIndex = 0;
        bannerSteps = 4;
        blinkRepeats = 3;
        bannerTexts = StartupMenu.getTextRow( 13 );
        hintTexts = StartupMenu.getTextRow( 14 );
        blinkLimit = 2 * blinkRepeats;
        bannerY = height / 2;
    }

    /**
     * blinkCount rises every second tick, so blinkLimit 6 is reached after 12 ticks and the banner
     * moves to text entry 1.
     */
    public final void tickBanner()
    {
        tickCount++;
        if ( tickCount % 2 == 0 ) blinkCount++;
        if ( blinkCount == blinkLimit ) {
            bannerIndex = 1;
        }
    }

    /**
     * Text entry 0 always uses style 33. After the switch, odd blinkCount values use style 32, so
     * the style alternates every two ticks.
     */
    public final void paintBanner( Graphics g )
    {
        if ( blinkCount % 2 != 0 && bannerIndex != 0 )
        {
            TextUtils.drawText( bannerTexts[bannerIndex], width / 2, bannerY, 3, 32 );
            return;
        }
        TextUtils.drawText( bannerTexts[bannerIndex], width / 2, bannerY, 3, 33 );
    }

    /**
     * Starts a round's slide-ins. The timer panel becomes active, and the badge takes the given
     * sprite and frame with its offset and size read from the frame box. A negative sprite leaves
     * the badge hidden and its sizes unchanged.
     */
    public final void startRound( int a, int b, int sprite, int frame )
    {
        timerState = 29;
        badgeSprite = sprite;
        badgeFrame = frame;

        if ( sprite >= 0 )
        {
            int[] clip = animator.getFrameBox( sprite, frame, 0 );
            badgeOffsetY = clip[1];
            badgeWidth = clip[2];
            badgeHeight = clip[3];
        }

        badgeStep = 10;

        timerWidth = BitmapFont.measureText( 1, StartupMenu.getMenuText( 0, 8 ) );
        // The width budget measures a sample with formatTime's output shape (two digits, a colon,
        // two digits, three letters) in font 3, with 100 as the floor.
        timerWidth += BitmapFont.measureText( 3, "00:00AAA" );

        if ( timerWidth < 100 ) timerWidth = 100;

        timerHeight = BitmapFont.fontHeight( 1 ) * 3 / 2;

        timerLoop = true;
        badgeLoop = true;

        floatingText = "";
        slideDelay = 0;
        animFrame = 0;
    }

    // horizontal strip: left cap, repeated middle, right cap
    public final void paintRow( Graphics g, int x, int y, int length, int offX, int offY, int sprite, int frame )
    {
        // Frame parts 0, 1 and 2 are the left cap, the repeated middle and the right cap; each box
        // holds x, y, width and height.
        int[] clip = animator.getFrameBox( sprite, frame, 0 );
        int x1 = clip[0];
        int y1 = clip[1];
        int w1 = clip[2];
        int h1 = clip[3];
        clip = animator.getFrameBox( sprite, frame, 1 );
        int x2 = clip[0];
        int y2 = clip[1];
        int w2 = clip[2];
        int h2 = clip[3];
        clip = animator.getFrameBox( sprite, frame, 2 );
        int x3 = clip[0];
        int y3 = clip[1];
        int w3 = clip[2];
        int h3 = clip[3];

        int x0 = x - offX;
        int y0 = y - offY;
        int maxX = x0 + length;

        // The clip starts at the smallest part offsets, is as tall as the tallest part and exactly
        // length wide, so a middle piece that overshoots the right cap is cut off.
        int clipH = h1;
        if ( h2 > clipH ) clipH = h2;
        if ( h3 > clipH ) clipH = h3;

        int clipX = x0 + x1;
        if ( clipX > x0 + x2 ) clipX = x0 + x2;
        if ( clipX > x0 + x3 ) clipX = x0 + x3;

        int clipY = y0 + y1;
        if ( clipY > y0 + y2 ) clipY = y0 + y2;
        if ( clipY > y0 + y3 ) clipY = y0 + y3;

        g.setClip( clipX, clipY, length, clipH );
        // Pieces lying wholly off-screen are skipped.
        if ( x0 < width && x0 + w1 > 0 ) {
            animator.drawFrame( g, sprite, frame, 0, x0, y0 );
        }
        // Middles stop before the right cap: with x0 0, length 100 and widths 10, 20, 10, middles
        // go at 10, 30, 50 and 70 and the right cap at 90.
        for ( int px = x0 + w1; px < maxX - w3; px += w2 ) {
            if ( px < width && px + w2 > 0 ) {
                animator.drawFrame( g, sprite, frame, 1, px, y0 );
            }
        }
        if ( maxX > 0 && maxX - w3 < width ) {
            animator.drawFrame( g, sprite, frame, 2, maxX - w3, y0 );
        }
        g.setClip( 0, 0, width, height );
    }

    // vertical strip: top cap, repeated middle, bottom cap
    public final void paintColumn( Graphics g, int x, int y, int length, int offX, int offY, int sprite, int frame )
    {
        // Vertical twin of paintRow: top cap, repeated middle, bottom cap, clipped to the widest
        // part and to length.
        int y2end = y + length;
        int[] clip = animator.getFrameBox( sprite, frame, 0 );
        int x1 = clip[0];
        int y1 = clip[1];
        int w1 = clip[2];
        int h1 = clip[3];
        clip = animator.getFrameBox( sprite, frame, 1 );
        int x2 = clip[0];
        int y2 = clip[1];
        int w2 = clip[2];
        int h2 = clip[3];
        clip = animator.getFrameBox( sprite, frame, 2 );
        int x3 = clip[0];
        int y3 = clip[1];
        int w3 = clip[2];
        int h3 = clip[3];

        int clipW = w1;
        if ( w2 > clipW ) clipW = w2;
        if ( w3 > clipW ) clipW = w3;

        int clipX = x + x1;
        if ( clipX > x + x2 ) clipX = x + x2;
        if ( clipX > x + x3 ) clipX = x + x3;

        int clipY = y + y1;
        if ( clipY > y + y2 ) clipY = y + y2;
        if ( clipY > y + y3 ) clipY = y + y3;

        g.setClip( clipX, clipY, clipW, length );
        if ( y < height && y + h1 > 0 ) {
            animator.drawFrame( g, sprite, frame, 0, x, y );
        }
        // Middles stop before the bottom cap starts, at y + length - h3.
        for ( int py = y + h1; py < y2end - h3; py += h2 ) {
            if ( py < height && py + h2 > 0 ) {
                animator.drawFrame( g, sprite, frame, 1, x, py );
            }
        }

        // The bottom cap's clip starts below the top cap, so a short column cannot paint the
        // bottom cap over the top cap.
        g.setClip( clipX, clipY + h1, clipW, length - h1 );
        if ( y2end > 0 && y2end - h3 < height ) {
            animator.drawFrame( g, sprite, frame, 2, x, y2end - h3 );
        }

        g.setClip( 0, 0, width, height );
    }

    /**
     * Stacks rows of sprite set 23 frame 7, one frame height plus spacing apart, over length
     * pixels. Only rows touching the screen are drawn, and offX and offY are added back because
     * paintTileRow subtracts them again.
     */
    public final void paintGrid( Graphics g, int x, int y, int length, int spacing, int offX, int offY, int unused1, int unused2 )
    {
        int startX = x - offX;
        int rowY = y - offY;
        int maxY = rowY + length;
        int rowH = animator.getFrameBox( 23, 7, 0 )[3];

        for ( ; rowY < maxY - rowH; rowY += rowH + spacing )
        {
            if ( rowY < height && rowY + rowH > 0 )
                paintTileRow( g, startX + offX, rowY + offY, offX, offY, 23, 7, 0 );
        }
    }

    /**
     * Repeats one frame across the whole screen width from startX % tileW, so the tiles line up
     * with startX. Only tiles whose px + offX reaches x are drawn, and rows off-screen are
     * skipped.
     */
    public final void paintTileRow( Graphics g, int x, int y, int offX, int offY, int sprite, int frame, int sub )
    {
        int[] clip = animator.getFrameBox( sprite, frame, 0 );
        int tileW = clip[2];
        int tileH = clip[3];

        int startX = x - offX;
        int startY = y - offY;
        if ( startX <= width && startY <= height && startY + tileH >= 0 )
        {
            for ( int px = startX % tileW; px < width; px += tileW ) {
                if ( px + offX >= x ) {
                    animator.drawFrame( g, sprite, frame, sub, px, startY );
                }
            }
        }
    }

    // framed panel built from the nine parts of the given sprite (and an optional footer part)
    public final void paintPanelBox( Graphics g, int x, int y, int w, int h, int sprite, boolean withFooter )
    {
        // Fills the inside first so the border frames draw over the fill.
        g.setColor( 9223679 );
        g.fillRect( x + 2, y + 2, w - 4, h - 4 );
        g.setColor( 9223679 );

        int[][] dim;
        if ( withFooter ) {
            dim = new int[10][2];
        } else {
            dim = new int[9][2];
        }
        // Reads the width and height of parts 0 to 8, plus part 9 when a footer is wanted. Going
        // by where they are drawn: 0 and 1 are top corners, 4 the top edge, 2 and 3 bottom
        // corners, 5 the bottom edge, 6 and 7 the side pieces, and 8 the size of the filled middle
        // cells.
        for ( int i = 0; i < dim.length; i++ ) {
            int[] box = animator.getFrameBox( sprite, i, 0 );
            dim[i][0] = box[2];
            dim[i][1] = box[3];
        }

        // The width is rounded to a whole number of top-edge tiles, up when the leftover is at
        // least half a tile. With corners 8 and 8, tile 10 and w 105, the inner 89 leaves 9, which
        // rounds up to 90, so panelW is 106.
        int restW = ( w - dim[0][0] - dim[1][0] ) % dim[4][0];
        int roundW;
        if ( restW < dim[4][0] / 2 ) {
            roundW = 0;
        } else {
            roundW = dim[4][0];
        }
        int panelW = ( w - dim[0][0] - dim[1][0] + roundW ) / dim[4][0] * dim[4][0] + dim[0][0] + dim[1][0];

        // The height is rounded the same way to whole side-piece rows above the bottom border;
        // during a game one top-border height is added.
        int restH = h % dim[6][1];
        int roundH;
        if ( restH < dim[6][1] / 2 ) {
            roundH = 0;
        } else {
            roundH = dim[6][1];
        }
        int panelH;
        if ( !isPlayingGame() ) {
            panelH = ( h - dim[2][1] + roundH ) / dim[6][1] * dim[6][1] + dim[2][1];
        } else {
            panelH = ( h - dim[2][1] + roundH ) / dim[6][1] * dim[6][1] + dim[2][1] + dim[0][1];
        }

        // The rounded panel is centred on the requested rectangle. Outside a game the rows start
        // one row lower, and the top border sits directly above them.
        int left = x + ( w - panelW ) / 2;
        int top = y + ( h - panelH ) / 2;
        if ( !isPlayingGame() ) {
            top += dim[6][1];
        }
        int topY = top;
        if ( !isPlayingGame() ) {
            topY -= dim[0][1];
        }

        // top border
        int topH = dim[0][1];
        g.setClip( left, topY, dim[0][0], topH );
        animator.drawFrame( g, sprite, 0, 0, left, topY );
        int px = left + dim[0][0];
        g.setClip( px, topY, dim[4][0], topH );
        // Top-edge tiles repeat while a whole tile still fits before the right corner; each tile
        // gets its own clip so none spills over.
        while ( px + dim[4][0] <= left + panelW - dim[1][0] ) {
            animator.drawFrame( g, sprite, 4, 0, px, topY );
            px += dim[4][0];
            g.setClip( px, topY, dim[4][0], topH );
        }
        int rightX = left + panelW - dim[1][0];
        g.setClip( rightX, topY, dim[1][0], topH );
        animator.drawFrame( g, sprite, 1, 0, rightX, topY );

        // middle rows
        for ( int rowY = topY + dim[0][1]; rowY + dim[6][1] <= top + panelH - dim[2][1]; rowY += dim[6][1] ) {
            g.setClip( left, rowY, dim[6][0], dim[6][1] );
            animator.drawFrame( g, sprite, 6, 0, left, rowY );
            int cx = left + dim[6][0];
            g.setClip( cx, rowY, dim[8][0], dim[6][1] );
            for ( ; cx <= left + panelW - dim[7][0]; cx += dim[8][0] ) {
                g.fillRect( cx, rowY, dim[8][0], dim[8][1] );
            }
            int rx = left + panelW - dim[7][0];
            g.setClip( rx, rowY, dim[7][0], dim[6][1] );
            animator.drawFrame( g, sprite, 7, 0, rx, rowY );
        }

        // bottom border
        int bottomY = top + panelH - dim[2][1];
        int bottomH = dim[2][1];
        g.setClip( left, bottomY, dim[2][0], bottomH );
        animator.drawFrame( g, sprite, 2, 0, left, bottomY );
        int bx = left + dim[2][0];
        g.setClip( bx, bottomY, dim[5][0], bottomH );
        // Bottom-edge tiles repeat while their start is left of the right corner; the per-tile
        // clip keeps the last one from reaching past it.
        while ( bx <= left + panelW - dim[3][0] ) {
            animator.drawFrame( g, sprite, 5, 0, bx, bottomY );
            bx += dim[5][0];
            g.setClip( bx, bottomY, dim[5][0], bottomH );
        }
        int brx = left + panelW - dim[3][0];
        g.setClip( brx, bottomY, dim[3][0], bottomH );
        animator.drawFrame( g, sprite, 3, 0, brx, bottomY );

        if ( withFooter ) {
            // The footer strip uses part 9 across the panel width, two footer heights above the
            // screen bottom.
            paintRow( g, left, height - ( dim[9][1] << 1 ), panelW, 0, 0, sprite, 9 );
        }
        g.setClip( 0, 0, width, height );
    }

    // default high score records: four scores followed by four name entries
    private void initRecords()
    {
        recordData = new Vector();

        // Each score record is 24 bytes: four big scores as 4-byte ints at offsets 0, 4, 8 and 12,
        // then four 2-byte name entries from offset 16.
        byte[] ftemp = new byte[24];
        intToBytes( 200, ftemp, 0 );
        intToBytes( 170, ftemp, 4 );
        intToBytes( 140, ftemp, 8 );
        intToBytes( 100, ftemp, 12 );
        // Name entries hold ids 3 to 6, rotated by one place from record to record.
        writeShort( (byte) 3, ftemp, 16 );
        writeShort( (byte) 4, ftemp, 18 );
        writeShort( (byte) 5, ftemp, 20 );
        writeShort( (byte) 6, ftemp, 22 );
        recordData.addElement( ftemp );

        ftemp = new byte[24];
        intToBytes( 200, ftemp, 0 );
        intToBytes( 170, ftemp, 4 );
        intToBytes( 140, ftemp, 8 );
        intToBytes( 100, ftemp, 12 );
        writeShort( (byte) 4, ftemp, 16 );
        writeShort( (byte) 5, ftemp, 18 );
        writeShort( (byte) 6, ftemp, 20 );
        writeShort( (byte) 3, ftemp, 22 );
        recordData.addElement( ftemp );

        ftemp = new byte[24];
        intToBytes( 200, ftemp, 0 );
        intToBytes( 180, ftemp, 4 );
        intToBytes( 150, ftemp, 8 );
        intToBytes( 100, ftemp, 12 );
        writeShort( (byte) 5, ftemp, 16 );
        writeShort( (byte) 6, ftemp, 18 );
        writeShort( (byte) 3, ftemp, 20 );
        writeShort( (byte) 4, ftemp, 22 );
        recordData.addElement( ftemp );

        ftemp = new byte[24];
        intToBytes( 200, ftemp, 0 );
        intToBytes( 180, ftemp, 4 );
        intToBytes( 160, ftemp, 8 );
        intToBytes( 120, ftemp, 12 );
        writeShort( (byte) 6, ftemp, 16 );
        writeShort( (byte) 3, ftemp, 18 );
        writeShort( (byte) 4, ftemp, 20 );
        writeShort( (byte) 5, ftemp, 22 );
        recordData.addElement( ftemp );

        // Records 4 to 7 follow the same layout with their own default scores, still in descending
        // order.
        ftemp = new byte[24];
        intToBytes( 320, ftemp, 0 );
        intToBytes( 240, ftemp, 4 );
        intToBytes( 160, ftemp, 8 );
        intToBytes( 100, ftemp, 12 );
        writeShort( (byte) 3, ftemp, 16 );
        writeShort( (byte) 4, ftemp, 18 );
        writeShort( (byte) 5, ftemp, 20 );
        writeShort( (byte) 6, ftemp, 22 );
        recordData.addElement( ftemp );

        ftemp = new byte[24];
        intToBytes( 200, ftemp, 0 );
        intToBytes( 145, ftemp, 4 );
        intToBytes( 100, ftemp, 8 );
        intToBytes( 70, ftemp, 12 );
        writeShort( (byte) 4, ftemp, 16 );
        writeShort( (byte) 5, ftemp, 18 );
        writeShort( (byte) 6, ftemp, 20 );
        writeShort( (byte) 3, ftemp, 22 );
        recordData.addElement( ftemp );

        ftemp = new byte[24];
        intToBytes( 100, ftemp, 0 );
        intToBytes( 90, ftemp, 4 );
        intToBytes( 75, ftemp, 8 );
        intToBytes( 60, ftemp, 12 );
        writeShort( (byte) 5, ftemp, 16 );
        writeShort( (byte) 6, ftemp, 18 );
        writeShort( (byte) 3, ftemp, 20 );
        writeShort( (byte) 4, ftemp, 22 );
        recordData.addElement( ftemp );

        ftemp = new byte[24];
        intToBytes( 300, ftemp, 0 );
        intToBytes( 220, ftemp, 4 );
        intToBytes( 150, ftemp, 8 );
        intToBytes( 90, ftemp, 12 );
        writeShort( (byte) 6, ftemp, 16 );
        writeShort( (byte) 3, ftemp, 18 );
        writeShort( (byte) 4, ftemp, 20 );
        writeShort( (byte) 5, ftemp, 22 );
        recordData.addElement( ftemp );

        // unlocked levels
        ftemp = new byte[4];
        for ( int i = 0; i < ftemp.length; i++ ) {
            ftemp[i] = 0;
        }
        recordData.addElement( ftemp );

        // The finished set is handed to the inherited setRecordData.
        setRecordData( recordData );
    }

    /**
     * Writes a 2-byte entry: a 1 marker, then the value; loadFlags and loadNames read back only
     * the second byte.
     */
    private static void writeShort( byte value, byte[] b, int index )
    {
        b[index++] = 1;
        b[index] = value;
    }

    /**
     * Loads the unlock record (element 8) and treats any positive flag byte as unlocked, with
     * XMain.bUnlockLevels unlocking every level; level must be 0 to 3.
     */
    public final boolean isUnlocked( int level )
    {
        boolean unlocked = false;
        byte[] temp = new byte[4];

        Vector v = new Vector();
        v.addElement( temp );

        // Element 0 of v is read back after the call, whatever array recordLoad leaves there.
        recordLoad( v, 8 );

        byte[] bArray = (byte[]) v.elementAt( 0 );
        if ( bArray[level] > 0 ) {
            unlocked = true;
        }
        return unlocked | XMain.bUnlockLevels;
    }

    /**
     * Loads score record index and decodes the four ints at offsets 0, 4, 8 and 12 with
     * bytesToInt.
     */
    public final int[] loadScores( int index )
    {
        int[] toReceive = new int[4];
        byte[] bArray = new byte[24];

        Vector v = new Vector();
        v.addElement( bArray );

        recordLoad( v, index );
        bArray = (byte[]) v.elementAt( 0 );

        for ( int i = 0; i < toReceive.length; i++ ) {
            toReceive[i] = bytesToInt( bArray, i << 2 );
        }
        return toReceive;
    }

    /**
     * Returns the second byte of each name entry, at offsets 17, 19, 21 and 23, or 0 when the
     * loaded array is null.
     */
    public final byte[] loadFlags( int index )
    {
        int start = 16;
        byte[] toReceive = new byte[4];
        byte[] bArray = new byte[24];

        Vector v = new Vector();
        v.addElement( bArray );

        recordLoad( v, index );
        bArray = (byte[]) v.elementAt( 0 );

        for ( int i = 0; i < toReceive.length; i++ ) {
            toReceive[i] = ( bArray != null ) ? bArray[start + 1] : (byte) 0;
            start += 2;
        }
        return toReceive;
    }

    /**
     * Maps each name entry's second byte to StartupMenu text row 0, or "" when the loaded array is
     * null.
     */
    public final String[] loadNames( int index )
    {
        int start = 16;
        String[] toReceive = new String[4];
        byte[] bArray = new byte[24];

        Vector v = new Vector();
        v.addElement( bArray );

        recordLoad( v, index );
        bArray = (byte[]) v.elementAt( 0 );

        for ( int i = 0; i < toReceive.length; i++ ) {
            String name = "";
            if ( bArray != null ) {
                name = StartupMenu.getMenuText( 0, bArray[start + 1] );
            }
            toReceive[i] = name;
            start += 2;
        }
        return toReceive;
    }

    /**
     * Returns the first slot whose score val beats strictly, or -1; with [200, 170, 140, 100], val
     * 150 gives 2, and val 100 gives -1 because a tie does not outrank.
     */
    public static int findRank( int[] arrData, int val )
    {
        int num = -1;

        for ( int i = 0; i < arrData.length; i++ ) {
            if ( val > arrData[i] ) {
                num = i;
                break;
            }
        }
        return num;
    }

    /**
     * Loads the unlock record, sets byte level to 1 and saves it back as element 8.
     */
    public final void unlockLevel( int level )
    {
        Vector v = new Vector();
        v.addElement( new byte[4] );
        recordLoad( v, 8 );

        byte[] ftemp = (byte[]) v.elementAt( 0 );
        ftemp[level] = 1;

        v.removeAllElements();
        v.addElement( ftemp );
        recordSave( v, 8 );
    }

    /**
     * Inserts val into the descending arrData, shifting lower entries down and dropping the last,
     * marks the new slot's name entry as 7, then writes all four scores and name entries to record
     * index. The arrays passed in are changed in place.
     */
    public final void saveScore( byte[] fRankNames, int[] arrData, byte fRankName, int val, int index )
    {
        int i = 0;
        int i2 = 16;

        Vector v = new Vector();
        byte[] bArray = new byte[24];

        // insert the new score in descending order
        while ( i < arrData.length ) {
            if ( val <= arrData[i] ) {
                i++;
                continue;
            }
            // With [200, 170, 140, 100] and val 150, the loop skips 200 and 170, moves 140 to the
            // last slot and writes 150, giving [200, 170, 150, 140]. A val that beats none leaves
            // the arrays unchanged, though they are still saved.
            for ( int counter = arrData.length - 2; counter >= i; counter-- ) {
                arrData[counter + 1] = arrData[counter];
                fRankNames[counter + 1] = fRankNames[counter];
            }
            arrData[i] = val;
            fRankNames[i] = 7;
            break;
        }

        for ( i = 0; i < arrData.length; i++ ) {
            // Scores are packed with TextUtils.packInt at the same offsets that loadScores reads.
            TextUtils.packInt( arrData[i], bArray, i << 2 );
        }

        for ( i = 0; i < fRankNames.length; i++ ) {
            writeShort( fRankNames[i], bArray, i2 );
            i2 += 2;
        }

        v.addElement( bArray );
        recordSave( v, index );
    }

    public final void setHardMode( boolean enable )
    {
        hardMode = enable;
    }

    /**
     * Draws the enabled items of a RotatingList centered at x, starting at the list's top position.
     */
    public static void paintListItems( Graphics g, int x, int anchor, RotatingList list )
    {
        int y = list.top;
        int cnt = 0;

        // Walks from windowStart. Disabled labels are skipped without using a row, and the loop
        // stops after visibleCount drawn labels. Each drawn label moves y down by rowHeight.
        for ( int i = list.windowStart; i < list.count && cnt < list.visibleCount && cnt < list.count; i++ )
        {
            if ( !list.enabled[i] ) continue;

            if ( list.drawMode == 1 )
            {
                int style = list.textStyle;
                if ( i == list.selected )
                {
                    style = list.selectedStyle;
                }

                // Nested inside the drawMode == 1 branch, so this test is always false there and
                // the else branch runs.
                if ( list.drawMode == 0 )
                {
                    g.setColor( style );
                    TextUtils.drawText( list.labels[i], x, y, 17, -1 );
                }
                else
                {
                    TextUtils.drawText( list.labels[i], x, y, 17, style );
                }
            }
            else if ( i == list.selected )
            {
                // Outside drawMode 1, the selected label uses bitmap font 1 and the rest use font
                // 0.
                BitmapFont.drawText( 1, list.labels[i], x, y, 17 );
            }
            else
            {
                BitmapFont.drawText( 0, list.labels[i], x, y, 17 );
            }
            y += list.rowHeight;
            cnt++;
        }
    }

    /**
     * A pause from outside opens the pause menu only while a game is marked as running.
     */
    public final void pause()
    {
        super.pause();
        if ( is_game_running )
        {
            setState( 11 );
        }
    }

    public final boolean isPlayingGame()
    {
        return is_game_running;
    }

    public final void setPlaying( boolean flag )
    {
        is_game_running = flag;
    }

    /**
     * Empties the image bank before the loading pass; the bar image sizes are measured only the
     * first time.
     */
    public final void enterGameView()
    {
        animator.releaseAll();

        loadBarOffset = 0;

        if ( imgWidths == null ) {
            imgWidths = new int[img_loadBar.length];
            imgHeights = new int[img_loadBar.length];

            for ( int i = 0; i < img_loadBar.length; i++ ) {
                imgWidths[i] = img_loadBar[i].getWidth();
                imgHeights[i] = img_loadBar[i].getHeight();
            }
        }

        loadingGame = true;
    }

    public final void exitGameView()
    {
        loadingGame = false;
    }

    /**
     * Sizes the dialog to its text plus innerPadding on each side, but at least half the screen
     * wide, and one style-33 line plus margin above and below. It centres the dialog and copies
     * the result into the box fields that paintPanel draws.
     */
    public final void layoutDialog()
    {
        dialogText = listParentMenu[1];
        dialogWidth = BitmapFont.measureText( 0, dialogText ) + ( innerPadding << 1 );

        if ( dialogWidth < ( width >> 1 ) )
            dialogWidth = width >> 1;

        dialogX = ( width - dialogWidth ) / 2;

        dialogHeight = TextUtils.fontHeight( 33 ) + ( margin << 1 );

        dialogY = ( height - dialogHeight ) / 2;

        dialogX = ( width - dialogWidth ) / 2;
        dialogY = ( height - dialogHeight ) / 2;

        boxX = dialogX;
        boxY = dialogY;
        boxWidth = dialogWidth;
        boxHeight = dialogHeight;
    }

    /**
     * Needs layoutDialog to have filled the box fields first; the text is centred on the screen.
     */
    public final void paintDialog( Graphics g )
    {
        paintPanel( g );
        TextUtils.drawText( dialogText, width / 2, height / 2, 3, 33 );
    }

    /**
     * Raises exitRequested and returns to the menu state.
     */
    public final void exitToMenu()
    {
        exitRequested = true;
        setState( 4 );
    }
}
