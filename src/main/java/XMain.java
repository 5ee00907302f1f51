/*
 * Runs an MIDP game canvas. start sets up the display and launches a thread whose run loop reads
 * the stored key state, calls the gameInput and gameLogic hooks, requests repaints and sleeps so
 * each cycle lasts about the same time. Platform key callbacks only record pressed, released and
 * held inputs in fields that the loop consumes, and paint raises an isPainting flag that the loop
 * waits on. State changes go through setState, which calls the stateLeave and stateEnter hooks and
 * keeps a separate state for painting. The class also forwards sound calls to StartupMenu, keeps
 * byte-array records in one record store, packs integers into bytes most significant byte first,
 * and passes HTTP traffic to one shared OnlineSyncThread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// all actions are based on this file
public abstract class XMain extends Canvas implements Runnable, CommandListener 
{

    /**
     * Creates the single MainGame on the first call; each later call returns that same object.
     */
    public static final  MainGame getInstance()
    {
        if(instance==null)
            instance = new MainGame();
        return instance;
    }
    
    public final MIDlet getMIDlet(){ return midlet; }
    
    /**
     * The first call stores the MIDlet, initializes fields, shows this canvas, adds two blank
     * soft-key commands and starts the loop thread. Any call while the loop is running only
     * resumes. initialize runs before the thread starts, so the loop never reads an unset interval
     * or state.
     */
    public void start( GMIDlet MIDlet ) 
    {
        try {
            if(!isRunning) {
                midlet = (MIDlet)MIDlet;
                
                gMidlet = MIDlet ;
                initialize();

                display = Display.getDisplay(MIDlet);
                display.setCurrent((Canvas)this);
                setCommandListener(this);
                
                // Null labels become the blank label, so both commands exist from the start.
                setLabels(null, null);
                
                // isRunning must be true before the thread starts, or run would exit at once and
                // call notifyDestroyed.
                isRunning = true;
                isPausing = false;
                isPainting = false;

                (new Thread(this)).start();
            } else {
                resume();
            }
        } catch( RuntimeException ex ) {
            showError(ex);
        }
    }

    public abstract boolean isPlayingGame(); 

    /**
     * Sets the flag that stops run from calling gameInput and gameLogic, while the loop keeps
     * timing and repainting. Music is stopped here only outside gameplay; during gameplay this
     * method leaves it alone.
     */
    public void pause()//local method
    {
        isPausing = true;
        if(!isPlayingGame() && isMusicOn) {
            stopMusic();// JAR loading or menu
        }
    }

    /**
     * Restarts menu music if it is enabled and forces a repaint. It also drops any key state
     * recorded before the pause, so a key that was held when the canvas was hidden does not keep
     * firing after it returns.
     */
    public void resume()//local method
    {
        if(!isPlayingGame() && isMusicOn) {//JAR loading or menu
            loopMusic();
        }
        repaint = true;

        inputPressed = INPUT_NONE;
        inputReleased = INPUT_NONE;
        inputRepeated = INPUT_NONE;
        inputIsRepeated = false;

        isPausing = false;
    }

    /**
     * Clearing isRunning ends the run loop after its current cycle, and the loop then calls
     * notifyDestroyed.
     */
    public void destroy()
    {
        // Clear resources here
        isRunning = false;
        if(httpThread!=null)
            httpThread.shutdown();
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    protected final void hideNotify()//local method
    {
        isShown = false;
        pause();
    }

    protected final void showNotify()//local method
    {
        isShown = true;
        resume();
    }

    /**
     * Each cycle carries out pending music requests, measures timing drift, sends input, runs
     * logic, repaints if flagged and then sleeps for the rest of interval. An exception in one
     * cycle is caught and the loop goes on.
     */
    public final void run()//local method
    {
        // Counts cycles skipped because paint was still running. After three in a row the cycle
        // runs anyway, so a flag left set cannot stall the loop.
        int failPaintTimes = 0;
        while(isRunning) {
            try {
                if(!isPainting || failPaintTimes >= 3) {
                    failPaintTimes = 0;

                    // Music start and stop requests made elsewhere through these flags are carried
                    // out here on the loop thread, each one time.
                    if(isResumeLoopMusic){
                        loopMusic();
                        isResumeLoopMusic = false;
                    }
                    if(isPauseStopMusic){
                        stopMusic();
                        isPauseStopMusic = false;
                    }

		    // Measure effective time per cycle
                    if(timeLogic > 0) {
                        // Here timeLogic holds the wake-up time set at the end of the last cycle,
                        // so this gives how late the thread woke. For example, a target of 1000
                        // and a current time of 1012 add 12 ms to timeExcess. The first cycle
                        // skips this because timeLogic starts at 0.
                        timeLogic = System.currentTimeMillis() - timeLogic;
                        // The modulo keeps a very late wake-up within one interval, so waking 170
                        // ms late with an interval of 150 counts as 20.
                        timeLogic %= interval;
                    }

                    timeExcess += timeLogic;

                    // From here on, timeLogic marks the start of this cycle's work.
                    timeLogic = System.currentTimeMillis();

                    // Repeated keys
                    if(inputRepeated == INPUT_NONE) {
                        // With no key held, repeat mode ends.
                        inputIsRepeated = false;
                    }

                    // A new press or release, or a key still held once repeat mode is on, goes to
                    // gameInput once per cycle; press and release are then cleared so each is seen
                    // only once. The else branch handles the first cycle in which a key is only
                    // held: it turns repeat mode on and sends the input. From then on, a held key
                    // reaches gameInput every cycle until keyReleased clears inputRepeated. &&
                    // binds tighter than || here.
                    if(inputIsRepeated && (inputRepeated != INPUT_NONE) || (inputPressed != INPUT_NONE || inputReleased != INPUT_NONE)) {
                        if(!isPausing) {
                            gameInput();
                        }
                        inputPressed = INPUT_NONE;
                        inputReleased =INPUT_NONE;
                    } else if(inputRepeated != INPUT_NONE) {
                        inputIsRepeated = true;
                        if(!isPausing) {
                            gameInput();
                        }
                    }
                    if(!isPausing) {gameLogic();}

                    // Paint canvas
                    if(repaint) {
                        repaint = false;
                        repaint();
                    }

		    // Measure effective time per cycle
                    timeLogic = System.currentTimeMillis() - timeLogic;
                    // Work time for this cycle, wrapped into one interval in the same way as
                    // above.
                    timeLogic %= interval;

                    // Suspend
                    long sleepTime = timeExcessCount(interval - timeLogic);
                    // Stores the target wake-up time, which the next cycle uses to measure how
                    // late it woke.
                    timeLogic = System.currentTimeMillis() + sleepTime;
                    Thread.sleep(sleepTime);
                } else {
                    failPaintTimes++;
                    // While paint is still running, waits half a cycle and checks again without
                    // running any logic.
                    Thread.sleep(interval/2);
                }
            } catch(InterruptedException ex) {
            } catch(RuntimeException ex) {
            }
        }

        // Reached only after destroy clears isRunning.
        midlet.notifyDestroyed();
    }

    /**
     * Turns the time left in the cycle into a sleep of at least 10 ms, and pays back lateness owed
     * in timeExcess by shortening sleeps. If less than 10 ms is left, the shortfall is added to
     * timeExcess. Otherwise up to interval/5 of the excess is taken off the sleep. With interval
     * 150, limit 110 and timeExcess 50, timeTmp is capped at 30, the sleep becomes 80 and
     * timeExcess becomes 20. With limit 5, timeExcess grows by 5 and the sleep is 10.
     */
    private long timeExcessCount(long limit)
    {
        long timeTmp = 0;
        if(limit < 10) {
            timeExcess += 10 - limit;
            limit = 10;
        } else {
            timeTmp = timeExcess;
            if(timeTmp > interval / 5) {
                timeTmp = interval / 5;
            }

            // Not too big wait
            if(limit - timeTmp < 10) {
                // When the cut would take the sleep below 10 ms, only limit-10 is taken from the
                // excess. For example, limit 25 and timeTmp 30 give timeTmp 15 and a sleep of 10.
                timeTmp -= limit - 10;
                limit = 10;
            } else {
                limit -= timeTmp;
            }

            timeExcess -= timeTmp;
        }
        return limit;
    }

    /**
     * Sets a 150 ms cycle, the screen size and the default font, clears input and soft keys, then
     * enters STATE_INIT. interval must stay non-zero, because run takes values modulo it.
     */
    protected void initialize()//local method
    {
        interval = 150;
        width = getWidth();
        height = getHeight();
        repaint = true;
        font = Font.getDefaultFont();

        // The height comes from font 2's line height and is kept at 10 or more.
        fontHeight = BitmapFont.fontHeight(2);
        if(fontHeight < 10)
            fontHeight = 10;

        inputPressed = INPUT_NONE;
        inputReleased = INPUT_NONE;
        inputRepeated = INPUT_NONE;
        inputIsRepeated = false;

        softkeyOK = SOFTKEY_NONE;
        softkeyCancel = SOFTKEY_NONE;

        setState(STATE_INIT);
    }

    /**
     * Platform paint callback. isPainting stays raised for the whole call so that run skips cycles
     * meanwhile, and the finally block lowers it even if gamePaint throws.
     */
    protected final void paint( Graphics g )//local method
    {
        try {
            isPainting = true;
            width = getWidth();
            height = getHeight();

            // StartupMenu is given the current Graphics before any drawing starts.
            StartupMenu.setGraphics(g);

            g.setClip(0, 0, width, height);
            // Removes any translation left on the Graphics so that drawing starts at the screen
            // origin, with a clip that covers the whole canvas.
            g.translate(-g.getTranslateX(), -g.getTranslateY());

            g.setFont(font);
            gamePaint(g);

            // Outside gameplay, StartupMenu draws an overlay on top of the game's frame.
            if(!isPlayingGame()) {
                StartupMenu.paintDemoOverlay(g);
            }
            
        } catch(RuntimeException e) {
        } finally {
            isPainting = false;
        }
    }

    /**
     * Stores the soft-key roles, as SOFTKEY_ constants, for the left and right keys;
     * getSoftkeyLeft and getSoftkeyRight return them.
     */
    public final void setSoftkey( int softkeyOK, int softkeyCancel )
    {
        this.softkeyOK = softkeyOK;
        this.softkeyCancel = softkeyCancel;
    }

    public final int getSoftkeyLeft()
    {
        return softkeyOK;
    }
    
    public final int getSoftkeyRight()
    {
        return softkeyCancel;
    }

    /**
     * Platform key callback; it only records state for run to consume. A '#' starts cheat entry;
     * the next three key codes are collected and compared with the cheat strings, so #, 2, 2, *
     * toggles bUnlockLevels. These keys are still passed on as normal input.
     */
    protected final void keyPressed( int keyCode )//local method
    {
        if(cheatBufferWriting) {
            cheatBuffer.append((char)keyCode);
            if(cheatBuffer.length() == 3) {
                String s = cheatBuffer.toString();
                if(s.equals(CHEAT_CLEAR_RMS)) {
                    // no action for this code
                } else if(s.equals(CHEAT_UNLOCK_ALL)) {
                    bUnlockLevels = !bUnlockLevels;
                }
                cheatBuffer.setLength(0);
                cheatBufferWriting = false;
            }
        } else if(keyCode == CHEAT_BEGIN) {
            cheatBufferWriting = true;
        }
        try {
            this.keyCode = keyCode;
            int input = getInput(keyCode);
            
            // A key that maps to INPUT_UNKNOWN replaces a pending press only when none is pending,
            // so an unmapped key hit before the loop runs cannot erase a known one.
            if(inputPressed == INPUT_NONE || input != INPUT_UNKNOWN) {
                inputPressed = input;
                // Also marks the key as held, for the repeat handling in run.
                inputRepeated = input;
            }
        } catch(RuntimeException e) {
        }
    }

    protected final void keyReleased( int keyCode )//local method
    {
        try {
            this.keyCode = keyCode;
            int input = getInput(keyCode);
            
            if(inputReleased == INPUT_NONE || input != INPUT_UNKNOWN) {
                inputReleased = input;
                // Held state ends only when the released key is the held one, so releasing a
                // different key leaves repeat running.
                if(inputRepeated == input) {
                    inputRepeated = INPUT_NONE;
                }
            }
        } catch(RuntimeException e) {
        }
    }

    /**
     * Maps a key code to an INPUT_ value. The listed negative codes and keypad 2, 4, 5, 6 and 8
     * give directions and fire, and the soft-key codes give OK and CANCEL. These return before the
     * digit check, so those digits never give an INPUT_NUM value. Other digits map by offset; for
     * example, '3' gives INPUT_NUM0 + 3, which is INPUT_NUM3. '*' and '#' get their own values,
     * and anything else gives INPUT_UNKNOWN.
     */
    private int getInput( int keyCode  )//local method
    {
        int input;
        // keys
        switch(keyCode) {
            case SOFTKEY_VALUE_RIGHT:
                input = INPUT_CANCEL;
                return input;
            case -1:
            case '2':
                input = INPUT_UP;
                return input;
            case -6:
            case '8':
                input = INPUT_DOWN;
                return input;
            case -5:
            case '6':
                input = INPUT_RIGHT;
                return input;
            case -2:
            case '4':
                input = INPUT_LEFT;
                return input;
            case -20:
            case '5':
                input = INPUT_FIRE;
                return input;
            case SOFTKEY_VALUE_LEFT:
                input = INPUT_OK;
                return input;
        }

        // the game action is queried but its result is not used
        getGameAction(keyCode);

        input = INPUT_UNKNOWN;
        // check digits
        if(keyCode >= '0' && keyCode <= '9') {
            input = INPUT_NUM0 + (keyCode - '0');

        } // check star
        else if(keyCode == '*') {
            input = INPUT_STAR;

        } // check pound
        else if(keyCode == '#') {
            input = INPUT_POUND;

        }
        return input;
    }

    /**
     * statePaint is STATE_NONE while the old state is left and the new one entered, and the base
     * gamePaint draws nothing for it. It is set to the new state only after stateEnter returns,
     * and then a repaint is requested.
     */
    public final void setState( int s )//local method
    {
        statePaint = STATE_NONE;

        stateLeave();

        state = s;
        stateEnter();

        statePaint = state;

        repaint = true;
    }

    /**
     * Hook called by setState after state changes; by default it does nothing.
     */
    protected void stateEnter()//local method
    {

    }

    /**
     * Hook called by setState before state changes.
     */
    protected void stateLeave()//local method
    {

    }

    /**
     * Hook called by run with new or held input while not paused.
     */
    protected void gameInput()//local method
    {

    }

    protected void gameLogic()//local method
    {
        switch (state) {
            // STATE_TEMP moves on to STATE_START on the next logic cycle.
            case STATE_TEMP:
                setState(STATE_START);
                break;

            case STATE_INIT:
              // StartupMenu is built once, on the first logic cycle rather than in initialize. The
              // font height is read again after startup, since the font heights may only be right
              // once StartupMenu has started.
              if(rMngr == null ){
                    rMngr = new StartupMenu(gMidlet,this);
                    // startup(-1) runs only if StartupMenu has not already been started.
                    if(!StartupMenu.started) rMngr.startup(-1);
                    
                    fontHeight = BitmapFont.fontHeight(2);
                    if(fontHeight < 10)
                        fontHeight = 10;
                    
                    return;
                }
                break;
        }
    }

    /**
     * Draws by statePaint rather than state, so drawing follows the order set in setState.
     * STATE_INIT hands drawing to StartupMenu, and STATE_TEMP fills the screen white.
     */
    protected void gamePaint( Graphics g )//local method
    {
        switch(statePaint) {
            case STATE_INIT:
                StartupMenu.paint(g);
                break;
            case STATE_TEMP:
              g.setColor(0xffffff);
              g.fillRect(0,0, width, height);
              
        }
    }
    private static MainGame instance = null;

    /**
     * Static and shared across instances; a non-null value means StartupMenu has been built.
     */
    public static StartupMenu rMngr = null;
    
    // @PACKED_BEGIN
    
    protected long  interval;   
    private MIDlet midlet;
    public GMIDlet gMidlet; 
    /**
     * Holds either the cycle start time or the next wake-up target, depending on the point reached
     * in run.
     */
    private long    timeLogic;
    /**
     * Milliseconds of lateness owed, which timeExcessCount pays back through shorter sleeps.
     */
    private int     timeExcess;
    private boolean isRunning;
    public boolean isPausing; //detecting if screen is paused or not
    /**
     * Set by paint for as long as it runs; run waits while it is set.
     */
    private boolean isPainting;
    private boolean isShown;
    public static Display   display;
    
    /**
     * Requests for run to stop or start looping music on its own thread; each is cleared once
     * handled.
     */
    public boolean isPauseStopMusic = false;
    public boolean isResumeLoopMusic = false;
    public String strAppVersion;

    // @PACKED_END
    
    // @PACKED
    public static int width;    

    // @PACKED
    public static int height;

    // @PACKED
    public boolean repaint;

    public Font font;

    // @PACKED
    public static final int    LEFT_TOP                 =20;

    // @PACKED
    public static final int    RIGHT_TOP                =24;

    // @PACKED
    
    
    // Height of the set font
    public int fontHeight;

    // Key types
    // @PACKED
    public static final int    INPUT_NONE               =    -1;

    // @PACKED
    public static final int    INPUT_UNKNOWN            =     0;

    // @PACKED
    public static final int    INPUT_OK                 =     1;

    // @PACKED
    public static final int    INPUT_CANCEL             =     2;

    // @PACKED
    public static final int    INPUT_UP                 =     3;

    // @PACKED
    public static final int    INPUT_DOWN               =     4;

    // @PACKED
    public static final int    INPUT_LEFT               =     5;

    // @PACKED
    public static final int    INPUT_RIGHT              =     6;

    // @PACKED
    public static final int    INPUT_FIRE               =     7;

    // @PACKED
    public static final int    INPUT_STAR               =     8;

    // @PACKED
    public static final int    INPUT_POUND              =     9;

    // @PACKED
    public static final int    INPUT_NUM0               =    10;

    // @PACKED
    public static final int    INPUT_NUM1               =    11;

    // @PACKED
    public static final int    INPUT_NUM2               =    12;

    // @PACKED
    public static final int    INPUT_NUM3               =    13;

    // @PACKED
    public static final int    INPUT_NUM4               =    14;

    // @PACKED
    public static final int    INPUT_NUM5               =    15;

    // @PACKED
    public static final int    INPUT_NUM6               =    16;

    // @PACKED
    public static final int    INPUT_NUM7               =    17;

    // @PACKED
    public static final int    INPUT_NUM8               =    18;

    // @PACKED
    public static final int    INPUT_NUM9               =    19;

    // @PACKED
    public static final int    INPUT_CLR                =    20;

    // @PACKED
    public static final int    INPUT_SEND               =   -99;

    // Pressed key
    // @PACKED
    public int                 inputPressed;

    // Released key
    // @PACKED
    public int                 inputReleased;

    // Repeated key
    // @PACKED
    public int                 inputRepeated;

    // Repeated key
    // @PACKED
    private boolean            inputIsRepeated;

    // Softkeys
    // @PACKED
    public static final int    SOFTKEY_NONE             =    -1;

    // @PACKED
    public static final int    SOFTKEY_OK               =     0;

    // @PACKED
    public static final int    SOFTKEY_BACK             =     1;

    // @PACKED
    public static final int    SOFTKEY_MENU             =     2;

    /**
     * Key codes that getInput treats as the left and right soft keys.
     */
    public static final int    SOFTKEY_VALUE_LEFT	 =    	-21;

    public static final int    SOFTKEY_VALUE_RIGHT	 =    	-22;

    /**
     * Same values as SOFTKEY_VALUE_RIGHT and SOFTKEY_VALUE_LEFT.
     */
    public static final int    OTHER_SOFTCANCEL	 =    	-22;

    public static final int    OTHER_SOFTOK	 =    		-21;

    // @PACKED
    private int                softkeyOK;

    // @PACKED
    private int                softkeyCancel;

    protected boolean beGetKeyAction = true;

    //Cheat code
    private final static String CHEAT_CLEAR_RMS = "57*";
    private final static String CHEAT_UNLOCK_ALL = "22*";
    /**
     * Sized for the three keys that follow '#'.
     */
    private StringBuffer cheatBuffer = new StringBuffer(3);
    private boolean cheatBufferWriting;
    /**
     * Compared directly with raw key codes in keyPressed.
     */
    private final static int CHEAT_BEGIN = '#';
    /**
     * Static, so the toggle holds for every instance until it is toggled again.
     */
    public static boolean bUnlockLevels = false;
    

    // @PACKED
    public int keyCode;

    // Game states
    // @PACKED
    private static final int   STATE_NONE                   =    -3;

    // @PACKED
    public static final int   STATE_INIT                   =    -2;

    // @PACKED
    private static final int   STATE_TEMP                   =    -1;

    // @PACKED
    public static final int   STATE_START                  =     0;
    

    // Current state
    // @PACKED
    public int                 state;

    // Current state
    // @PACKED
    public int                 statePaint;

    private static final int MAX_MUSIC = 7;
    private Object [] music =null;
    private final  int musicId = 1;
    private boolean isMusicOn = false;
    private boolean isMusicLoop = false;

    private static final int MAX_SOUND = 10;
    private Object [] sound = null;
    private int soundId;
    private boolean isSoundOn = false;

    /**
     * Default record contents, one byte[] per record in record-ID order. They are used to create
     * the store and as a fallback when the store is missing.
     */
    private static Vector recordDataV;
    private final static String RMS_NAME = "summerg";

    public static BitmapFont imgFont = new BitmapFont();

    /**
     * One HTTP worker shared by all instances. It is null until startHTTPConnection runs, and null
     * again after killHTTP.
     */
    private static OnlineSyncThread httpThread = null;
    private static boolean isHttpThreadDisconnection = false;
    
    /**
     * A single space, so that a blank label still produces a command. Because it is one shared
     * reference, setLabels skips rebuilding when blank is set again.
     */
    private static final String COMMAND_LABEL_EMPTY = " ";
    private static final int COMMAND_TYPE_SELECT = Command.OK;
    private static final int COMMAND_TYPE_BACK = Command.BACK;
    
    private static String backLabel;
    private static String selectLabel;
    private static Command backCommand;
    private static Command selectCommand;

    public final boolean getMusicOn() {
        return isMusicOn;
    }

    public final void setMusicOn(boolean musicOn){
        isMusicOn = musicOn;
    }

    public final void createMusic(int id){
    }

    public final void deleteMusic(int id){
        StartupMenu.stopMusic();
    }

    public final void playMusic(int id){
        // Plays once, without looping, through StartupMenu.
        StartupMenu.playSound(id,false);
    }

    public final void loopMusic(){
            // Always loops track 1.
            StartupMenu.playSound(1,true);
    }
    public final void loopMusic(int id){
            StartupMenu.playSound(id,true);
    }
    public final void stopMusic(){
            StartupMenu.stopSound();
    }

 
 /*-----------method for sounds-------*/
    public final boolean getSoundOn() {
        return isSoundOn;
    }

    /**
     * Turning sound off also stops current music and cancels any pending loop request, so run does
     * not restart it. The setting is then passed on to StartupMenu.
     */
    public final void setSoundOn(boolean soundOn){
        isSoundOn = soundOn;
        if(!isSoundOn){
            stopMusic();
            isResumeLoopMusic = false;
        }
        
        StartupMenu.setSoundEnabled(isSoundOn);
    }

    public final void soundPlayMainMenuSnd(){
        
        // Loops track 1 and records that looping is on.
        StartupMenu.playSound(1,true);
        isMusicLoop = true;
    }
    
  public final void createSound(int id){
    }

  public final void deleteSound(int id){
        StartupMenu.stopMusic();
    }

  public final void playSound(int id){
      StartupMenu.playSound(id,false);
    }

    public final void stopSound(){
        StartupMenu.stopSound();
    }
//   End sound methods
    
    /**
     * Records load
     */
    public final void setRecordData(Vector rms_data) {
        // Must be set before a load or save finds the record store missing, since those paths read
        // and write this vector.
        recordDataV = rms_data;
    }

    /**
     * Fills data in place from records iStart+1 up to iStart+data.size(), because record IDs start
     * at 1; for example, iStart 2 with two slots reads records 3 and 4. If the store does not
     * exist, slots are filled from the defaults at the same indexes, and the store is then created
     * from the defaults. Other record-store errors stop the loop and leave the slots not yet read
     * as they were.
     */
    public final void recordLoad(Vector data, int iStart) {
        RecordStore rmsfile = null;
        try {
            rmsfile = RecordStore.openRecordStore(RMS_NAME, false);

            for (int i = 0; i < data.size(); i++) {
                data.setElementAt(rmsfile.getRecord(iStart + i + 1), i);
            }
        } catch (RecordStoreNotFoundException ex) {
            for (int i = 0; i < data.size(); i++) {
                data.setElementAt(recordDataV.elementAt(iStart + i), i);
            }
            recordInitialize();
        } catch (RecordStoreException ex) {
        } finally{
            try {
                if(rmsfile != null){
                    rmsfile.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Record save
     */
    public final void recordSave(Vector data, int idx) {
        // Writes each byte[] in data to record idx+i+1; every element must be a byte[]. If the
        // store does not exist, the data is first written into the defaults vector and the store
        // is then created from it, so the saved values still end up in the new store.
        RecordStore rmsfile = null;
        try {
            rmsfile = RecordStore.openRecordStore(RMS_NAME, false);

            for (int i = 0; i < data.size(); i++) {
                byte[] temp = (byte[]) data.elementAt(i);
                rmsfile.setRecord(idx + i + 1, temp, 0, temp.length);
            }
        } catch (RecordStoreNotFoundException ex) {
            for (int i = 0; i < data.size(); i++) {
                recordDataV.setElementAt((byte[]) data.elementAt(i), i + idx);
            }
            recordInitialize();
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (rmsfile != null) {
                    rmsfile.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Initialize RMS
     */
    private void recordInitialize() {
        // Creates the store if needed and appends every default in order. In a newly created store
        // addRecord hands out IDs 1, 2, 3 and so on, which matches the +1 offset used by load and
        // save.
        RecordStore rmsfile = null;
        try {
            rmsfile = RecordStore.openRecordStore(RMS_NAME, true);

            for (int i = 0; i < recordDataV.size(); i++) {
                byte[] temp = (byte[]) recordDataV.elementAt(i);
                rmsfile.addRecord(temp, 0, temp.length);
            }
        } catch (RecordStoreException ex) {
        } finally{
            try {
                if(rmsfile != null){
                    rmsfile.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }


    // @PACKED
    public final void intToBytes( int n,  byte[] buf,  int ofs )
    {
        // Most significant byte first: 0x01020304 becomes 01 02 03 04 at ofs to ofs+3, so buf
        // needs four bytes from ofs.
        buf[ofs  ] = (byte) (( n & 0xff000000    ) >>   24 );
        buf[ofs+1] = (byte) (( n & 0x00ff0000    ) >>   16 );
        buf[ofs+2] = (byte) (( n & 0x0000ff00    ) >>    8 );
        buf[ofs+3] = (byte)  (   n & 0x000000ff  )        ;
    }

    public final int bytesToInt(  byte[] buf, int ofs )
    {
        // Each byte is masked with 0xff before shifting, so a byte of -1 adds 0xFF instead of
        // sign-extending over the higher bytes.
        return  (   buf[ofs  ] & 0xff ) << 24 |
                (   buf[ofs+1] & 0xff ) << 16 |
                (   buf[ofs+2] & 0xff ) <<  8 |
                (   buf[ofs+3] & 0xff )        ;
    }

    public final void shortToBytes( int n, byte[] buf, int ofs )
    {
        // Writes the low 16 bits of n, most significant byte first; any higher bits are dropped.
        buf[ofs  ] = (byte) (( n & 0xff00 ) >>  8 );
        buf[ofs+1] = (byte) ( n &   0xff )       ;
    }

    public final short bytesToShort( byte[] buf, int ofs )
    {
        // The cast to short brings back the sign, so bytes FF FE give -2.
        return (short) ( ( buf[ofs  ] & 0xff ) << 8  |
                       ( buf[ofs+1] & 0xff )         );
    }

    // @PACKED
    
    public final void showInfo(String message)
    {
    }
    
    public final void showError(Exception e)
    {
    }


    /**
     * Creates the worker on the first call; later calls reset the existing one instead. Methods
     * below that call httpThread without a null check need this to have run, and killHTTP not to
     * have run since.
     */
    public void startHTTPConnection()
    {
        if(httpThread == null)
        {
            httpThread = new OnlineSyncThread();
                                      
            isHttpThreadDisconnection = false;
        }
        else
        {
          httpThread.reset();
        }
    }

    public void stopHTTPConnection()
    {
        // Does nothing when no worker exists.
        if(httpThread != null)
            httpThread.disable();
    }

    public void sendHTTPData()//Send all the data in queue to server
    {
        httpThread.requestFlush();
        
    }

    public void addHTTPData(byte[] d)
    {
        httpThread.writeBytes(d);
    }
    
    public void addHTTPData(byte[] d, int size)
    {
        // A size larger than the array is ignored and nothing is written.
        if(size<=d.length)
            httpThread.writeBytes(d, size);
    }

    public void addHTTPData(int d)
    {
        httpThread.writeInt(d);
    }

    public void addHTTPData(long d)
    {
        httpThread.writeLong(d);
    }

    public void addHTTPData(String d)
    {
        httpThread.writeString(d);
    }

    public byte[] getHTTPData(int length)
    {
        return httpThread.readBytes(length);
    }
    
    public int getHTTPDataSize()
    {
        return httpThread.getResponseLength();
    }

    public String getHTTPString()
    {
        return httpThread.readString();
    }


    public void setURL(String url)
    {
        // The given url is appended to a fixed prefix before being stored on the worker.
        httpThread.url = "@PROXY_HOST@"+url;
    }

    public void setConnectionType(int type)
    {
        httpThread.setRequestMode(type);
    }
    
    /**
     * Returns true while no worker exists.
     */
    public boolean isHTTPThreadNull(){
        if(httpThread != null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void activeHTTP()
    {
        if(httpThread != null)
            httpThread.enable();
    }

    public void killHTTP()
    {
        // Shuts the worker down and drops it, so the next startHTTPConnection builds a new one.
        httpThread.shutdown();
        httpThread = null;
    }

    public byte getHttpError()
    {
        return httpThread.getStatus();
    }
    
    public boolean isHTTPTransSucceed()
    {
        return httpThread.isResponseReady();
    }

    /**
     * Null labels become the blank label. A command is rebuilt only when the new label is a
     * different reference from the stored one, so an equal string held in another object still
     * triggers a rebuild. The old command is removed before the new one is added, so the canvas
     * keeps one select and one back command. The label and command fields are static and shared
     * across instances.
     */
    public void setLabels(String selectLabel, String backLabel)
    {
        // if selectlabel is null, set it to COMMAND_LABEL_EMPTY
        if (selectLabel == null)
        {
            selectLabel = COMMAND_LABEL_EMPTY;
        }
        // if backlabel is null, set it to COMMAND_LABEL_EMPTY
        if (backLabel == null)
        {
            backLabel = COMMAND_LABEL_EMPTY;
        }
        
        // add 'select' command
        if (XMain.selectLabel != selectLabel)
        {
            XMain.selectLabel = selectLabel;
            if (selectCommand != null)
            {
                removeCommand (selectCommand);
            }

            // create the command
            selectCommand = new Command(XMain.selectLabel, COMMAND_TYPE_SELECT, 0);

            // add the command
            addCommand (selectCommand);
        }
        
        // add 'back' command
        if (XMain.backLabel != backLabel)
        {
            XMain.backLabel = backLabel;
            if (backCommand != null)
            {
                removeCommand (backCommand);
            }

            // create the command
            backCommand = new Command(XMain.backLabel, COMMAND_TYPE_BACK, 0);

            // add the command
            addCommand (backCommand);
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command cm, Displayable d)
    {
        
    }


}
