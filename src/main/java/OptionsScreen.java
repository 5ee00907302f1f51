/*
 * Runs a timing game for MainGame as a tick-driven state machine: update advances it, input reads
 * canvas.inputPressed, and paint draws by paintState, which switchState keeps apart from state.
 * Each play tick adds speed to travel. The row nearest the line is travel over rowPitch, rounded,
 * and one press per row is judged by its distance from the line. State 9 must run first, as it
 * loads the image sets and derives rowHeight, rowPitch, lineY and border from them. Records use
 * table slot 2 in normal mode and 6 in hard.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game 3: rows of tiles slide up the screen and OK scores when a row lies on the target line. Runs
 * as a state machine: 9 loads assets, 0 plays the intro banner, 1 is play, 2 shows the rank text
 * panel and 7 the records menu. The constructor starts in 9. Normal mode ends after 20 rows or
 * three misses; hard mode runs faster rows against a countdown and a miss costs points.
 */
public final class OptionsScreen {
    private MainGame canvas;
    private ImageBank data;
    private boolean hard;
    private boolean loaded;
    private int state;
    private int paintState;
    private int waitTicks;
    private int delayTicks;
    private int rowHeight;
    private int rowPitch;
    private int gridTop;
    private int gridLength;
    private int lineY;
    /**
     * Pixels scrolled since play began; it never wraps, so row times rowPitch is the travel at
     * which that row lies on the line.
     */
    private int travel;
    /**
     * Pixels per tick: 3 in normal mode; in hard mode 4, rising to at most 8.
     */
    private int speed;
    private int row;
    private int rowsLeft;
    private int misses;
    private boolean rowTried;
    /**
     * Judgement frame of set 26 animation 1: 0 for a hit, 1 for a near hit, 2 for a miss, and -1
     * before any press; markTicks keeps it on screen for 6 ticks.
     */
    private int mark;
    private int markTicks;
    private int rank;
    private int border;
    private int[] scores;
    private byte[] names;
    private ScrollableTextPanel panel;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    /**
     * State 9 has no paint case, so nothing is drawn until loading switches to the intro.
     */
    public OptionsScreen(MainGame canvas, ImageBank data, boolean hard) {
        this.canvas = canvas;
        this.data = data;
        this.hard = hard;
        this.state = 9;
        this.paintState = this.state;
        this.loaded = false;
    }

    public final void enter() {
        switch (this.state) {
            case 0:
                this.waitTicks = 0;
                this.delayTicks = this.canvas.randomRange(0, 10);
                this.travel = 0;
                this.row = 0;
                this.misses = 0;
                this.rowTried = false;
                this.mark = -1;
                this.markTicks = 0;
                // Hard mode starts faster and has no row limit: the countdown ends it.
                this.speed = this.hard ? 4 : 3;
                this.rowsLeft = 20;
                if (this.hard) {
                    this.scores = this.canvas.loadScores(6);
                    this.names = this.canvas.loadFlags(6);
                } else {
                    this.scores = this.canvas.loadScores(2);
                    this.names = this.canvas.loadFlags(2);
                }
                this.canvas.startRound(29, 0, 16, 0);
                this.canvas.badgeX = XMain.width / 2;
                this.canvas.badgeY = 18;
                this.canvas.initBanner();
                this.canvas.resetScore();
                // Only hard mode updates the countdown during play, and it restarts the countdown
                // when play begins.
                this.canvas.startCountdown(40000L);
                if (this.canvas.getMusicOn()) {
                    this.canvas.loopMusic(1);
                }
                return;
            case 2: {
                // The rank picks the message from string set 11 in hard mode or 3 in normal mode.
                String[] messages = ImageBank.loadStrings(this.hard ? 11 : 3);
                String msg = messages[this.rank];
                // First place in normal mode, the first time, unlocks the hard mode.
                if (this.rank == 0 && !this.hard && !this.canvas.hardUnlocked3) {
                    this.canvas.unlockLevel(2);
                    this.canvas.hardUnlocked3 = true;
                    msg = msg + "|" + this.canvas.getLabel(4);
                }
                // On a 240 by 320 screen with 16 pixel lines, the panel is 180 by 56 at (30, 132).
                this.panelWidth = XMain.width * 3 / 4;
                this.panelX = (XMain.width - this.panelWidth) / 2;
                this.panelHeight = this.canvas.fontHeight * 7 / 2;
                this.panelY = (XMain.height - this.panelHeight) / 2;
                this.panel = ScrollableTextPanel.createPlain(this.panelX, this.panelY, this.panelWidth, this.panelHeight, false);
                this.panel.setColors(-1, 216920);
                this.panel.setText(msg, 0, -1);
                this.panel.scrollBy(2);
                this.canvas.saveScore(this.names, this.scores, (byte) 7, this.canvas.score, this.hard ? 6 : 2);
                return;
            }
            case 7:
                this.canvas.setupRecordsMenu();
                return;
            default:
                return;
        }
    }

    public final void leave() {
        switch (this.state) {
            case 9:
                // Only leaving the loading state has work: the view goes back and the game is
                // marked as playing.
                this.canvas.exitGameView();
                this.canvas.setPlaying(true);
                return;
            default:
                return;
        }
    }

    public final void input() {
        int key = this.canvas.inputPressed;
        // Back opens the pause menu everywhere but in the records menu and while loading.
        if (key == XMain.INPUT_CANCEL && this.state < 7) {
            this.canvas.setState(11);
            return;
        }
        switch (this.state) {
            case 1:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE) {
                    press();
                }
                return;
            case 2:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE) {
                    switchState(7);
                }
                return;
            case 7:
                switch (key) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // The first entry plays again; the other one goes back to the game choice.
                        if (this.canvas.recordsList.countEnabled() == 0) {
                            switchState(0);
                        } else {
                            this.canvas.exitToMenu();
                        }
                        return;
                    case XMain.INPUT_UP:
                    case XMain.INPUT_DOWN:
                        this.canvas.handleRecordsInput();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * One try per row. A row top within one step of the line scores 15, within two steps 8;
     * further off is a miss.
     */
    private void press() {
        if (this.rowTried) {
            return;
        }
        this.rowTried = true;
        // With speed 3 and pitch 20, row 3 lies on the line at travel 60: travel 57 is 3 away and
        // scores 30; 66 is 6 away, within 3 * 2 + 2 = 8, and scores 16; and 69 is a miss.
        int distance = Math.abs(this.travel - this.row * this.rowPitch);
        // Both windows widen with speed, so faster hard-mode rows are judged more loosely.
        if (distance <= this.speed) {
            this.canvas.addScore(30);
            this.mark = 0;
        } else if (distance <= this.speed * 2 + 2) {
            this.canvas.addScore(16);
            this.mark = 1;
        } else {
            // Only a press off the line is a miss; a row that passes unpressed costs nothing.
            this.misses++;
            this.mark = 2;
            // A hard-mode miss takes 10 points, but only once the score is at least 5.
            if (this.hard && this.canvas.score >= 5) {
                this.canvas.addScore(-10);
            }
        }
        this.markTicks = 6;
    }

    public final void update() {
        switch (this.state) {
            case 0:
                this.waitTicks++;
                // Banner ticks start after the random delay; play begins once the banner has
                // blinked past its limit.
                if (this.waitTicks >= this.delayTicks) {
                    this.canvas.tickBanner();
                    if (this.canvas.blinkCount > this.canvas.blinkLimit) {
                        switchState(1);
                        if (this.hard) {
                            // Restarting here gives hard mode its whole 40000 ms for play rather
                            // than for the intro.
                            this.canvas.startCountdown(40000L);
                        }
                    }
                }
                return;
            case 1:
                if (this.markTicks > 0) {
                    this.markTicks--;
                }
                this.travel += this.speed;
                // The row nearest the line changes half a pitch before the next row reaches it.
                if ((this.travel + this.rowPitch / 2) / this.rowPitch != this.row) {
                    // With pitch 20 and speed 3, travel 51 gives (51 + 10) / 20 = 3, so row goes
                    // from 2 to 3 and a new press is allowed.
                    this.row++;
                    this.rowsLeft--;
                    this.rowTried = false;
                    // Hard-mode speed goes from 4 to 5 at row 5, to 6 at 10 and to 7 at 15, and
                    // stays at 8 from row 20.
                    if (this.hard && this.row % 5 == 0 && this.speed < 8) {
                        this.speed++;
                    }
                }
                if (this.hard) {
                    this.canvas.updateCountdown();
                }
                // Normal mode ends after 20 rows or on the third miss; hard mode ends only when
                // the countdown runs out.
                if ((!this.hard && (this.rowsLeft <= 0 || this.misses >= 3)) || (this.hard && this.canvas.elapsedTime <= 0)) {
                    this.rank = MainGame.findRank(this.scores, this.canvas.score);
                    // A negative rank means no place on the table: the records menu follows.
                    if (this.rank < 0) {
                        switchState(7);
                    } else {
                        switchState(2);
                    }
                }
                return;
            case 2:
                this.canvas.syncTimer();
                this.panel.scrollTick();
                return;
            case 9:
                if (this.canvas.getMusicOn()) {
                    this.canvas.stopMusic();
                }
                // Assets load once per instance.
                if (!this.loaded) {
                    this.canvas.enterGameView();
                    // clear drops earlier requests, set 23 is asked for with its blue colours
                    // drawn red, and commit loads every asked set while repainting the loading
                    // bar.
                    this.data.clear();
                    this.data.registerTiles(23, MainGame.PALETTE_BLUE, MainGame.PALETTE_RED);
                    this.data.registerSprite(26);
                    this.data.registerSprite(16);
                    this.data.registerSprite(9);
                    this.data.registerSprite(18);
                    this.data.registerSprite(40);
                    this.canvas.preloadSounds();
                    this.data.commit();
                    this.canvas.loadTexts();
                    // Rows repeat every two row heights: if frame 0 of animation 7 in set 23 is 10
                    // high, the pitch is 20 and the line sits at 40 + 40 = 80.
                    this.rowHeight = this.data.getFrameBox(23, 7, 0)[3];
                    this.rowPitch = this.rowHeight * 2;
                    this.border = this.data.getFrameBox(9, 8, 0)[2];
                    // The line lies two pitches below the top of the grid.
                    this.gridTop = 40;
                    this.gridLength = XMain.height - 60;
                    this.lineY = this.gridTop + this.rowPitch * 2;
                    this.loaded = true;
                }
                // Runs on every entry to state 9, so the intro starts even when nothing had to
                // load.
                switchState(0);
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics g) {
        switch (this.paintState) {
            case 0:
                paintField(g);
                this.canvas.paintBanner(g);
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 1:
                paintField(g);
                if (this.markTicks > 0) {
                    // Centred across the screen, half a pitch above the line.
                    this.data.drawFrame(g, 26, 1, this.mark, XMain.width / 2, this.lineY - this.rowPitch / 2);
                }
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 2:
                MainGame.fillScreen(g, 216920);
                this.canvas.paintLabel(g, this.canvas.scoreText);
                this.canvas.paintPanelBox(g, this.panelX - this.border, this.panelY - this.border, this.panelWidth + (this.border << 1), this.panelHeight + (this.border << 1), 9, false);
                this.panel.paint(g, 3);
                this.canvas.paintTiles(g, 0, 0, 2, 0);
                return;
            case 7:
                paintField(g);
                this.canvas.paintRecordsMenu(g);
                return;
            default:
                return;
        }
    }

    private void paintField(Graphics g) {
        MainGame.fillScreen(g, 0);
        // The grid offset follows travel but stays below one pitch: travel 51 with pitch 20 gives
        // 11. The gap passed is the pitch minus the row height.
        this.canvas.paintGrid(g, 0, this.gridTop, this.gridLength, this.rowPitch - this.rowHeight, 0, this.travel % this.rowPitch, 0, 0);
        this.data.drawFrame(g, 26, 0, 0, 0, this.lineY);
        if (this.hard) {
            this.canvas.paintFloatingText(g);
            // Hard mode shows the score text centred 30 pixels above the bottom edge.
            TextUtils.drawText(this.canvas.scoreText, XMain.width / 2, XMain.height - 30, 3, 13);
        } else {
            this.canvas.paintLabel(g, this.canvas.scoreText);
        }
    }

    /**
     * paintState is -2 while leave runs for the old state and enter for the new one, so paint
     * draws nothing mid-switch.
     */
    private void switchState(int newState) {
        this.paintState = -2;
        leave();
        this.state = newState;
        enter();
        this.paintState = newState;
    }

    public final int getChoice() {
        return this.state;
    }
}
