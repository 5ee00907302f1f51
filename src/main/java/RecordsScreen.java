/*
 * Runs a memory game for MainGame as a tick-driven state machine: update advances it, input reads
 * canvas.inputPressed, and paint draws by paintState, which switchState keeps apart from state.
 * Ten random lamps are drawn once per game. Each round, state 1 shows the first length of them and
 * state 2 checks the keys against that same prefix; a full match grows the prefix by one and shows
 * it again. The canvas timer runs through showing and typing and is reported in seconds at the
 * end. Records use table slot 3 in normal mode and 7 in hard.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game 4: four lamps light up in an order that the player repeats with up, right, down and left.
 * Runs as a state machine: 9 loads assets, 0 plays the intro banner, 1 shows the order, 2 takes
 * the player's keys, 3 shows the rank text panel and 8 the records menu. The constructor starts in
 * 9. Every order repeated scores ten points a lamp and adds a lamp, up to ten; a wrong key ends the
 * game. Hard mode starts with a longer order and shows it faster.
 */
public final class RecordsScreen {
    private static final int MAX_LENGTH = 10;
    private MainGame canvas;
    private ImageBank data;
    private boolean hard;
    private boolean loaded;
    private int state;
    private int paintState;
    private int waitTicks;
    private int delayTicks;
    /**
     * Fixed for the whole game, so each round only adds a lamp to the end of what was shown
     * before.
     */
    private int[] order;
    /**
     * Lamps in the current round: from 1, or 3 in hard mode, up to MAX_LENGTH.
     */
    private int length;
    private int shown;
    private int showTicks;
    /**
     * Ticks each lamp stays lit while shown: 6 in normal mode, 3 in hard.
     */
    private int onTicks;
    /**
     * Keys matched so far in state 2, and so the index in order of the next expected lamp.
     */
    private int typed;
    /**
     * Lamp drawn lit, or -1 for none; used by both the showing phase and the key flash.
     */
    private int lit;
    private int litTicks;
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
    public RecordsScreen(MainGame canvas, ImageBank data, boolean hard) {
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
                this.order = new int[MAX_LENGTH];
                for (int i = 0; i < MAX_LENGTH; i++) {
                    // Each entry serves as a lamp index; the keys map to lamps 0 to 3 and
                    // paintLamps draws four.
                    this.order[i] = this.canvas.randomRange(0, 4);
                }
                // Hard mode starts three lamps in and lights each shown lamp for half as long.
                this.length = this.hard ? 3 : 1;
                this.onTicks = this.hard ? 3 : 6;
                this.lit = -1;
                if (this.hard) {
                    this.scores = this.canvas.loadScores(7);
                    this.names = this.canvas.loadFlags(7);
                } else {
                    this.scores = this.canvas.loadScores(3);
                    this.names = this.canvas.loadFlags(3);
                }
                this.canvas.startRound(29, 0, 16, 0);
                this.canvas.badgeX = XMain.width / 2;
                this.canvas.badgeY = 18;
                this.canvas.timerX = -XMain.width / 2;
                this.canvas.timerY = 18;
                this.canvas.initBanner();
                this.canvas.resetScore();
                // The timer is reset again when the banner ends, so the intro wait is not counted.
                this.canvas.resetTimer();
                if (this.canvas.getMusicOn()) {
                    this.canvas.loopMusic(1);
                }
                return;
            case 1:
                // The whole prefix is shown again from its first lamp every round.
                this.shown = 0;
                this.showTicks = 0;
                this.lit = -1;
                return;
            case 2:
                this.typed = 0;
                this.lit = -1;
                return;
            case 3: {
                String[] messages = ImageBank.loadStrings(this.hard ? 11 : 3);
                String msg = messages[this.rank];
                // First place in normal mode, the first time, unlocks the hard mode.
                if (this.rank == 0 && !this.hard && !this.canvas.hardUnlocked4) {
                    this.canvas.unlockLevel(3);
                    this.canvas.hardUnlocked4 = true;
                    msg = msg + "|" + this.canvas.getLabel(4);
                }
                // A 176 wide screen gives a 132 wide panel at x 22; with 13 pixel lines it is 91 /
                // 2 = 45 high.
                this.panelWidth = XMain.width * 3 / 4;
                this.panelX = (XMain.width - this.panelWidth) / 2;
                this.panelHeight = this.canvas.fontHeight * 7 / 2;
                this.panelY = (XMain.height - this.panelHeight) / 2;
                this.panel = ScrollableTextPanel.createPlain(this.panelX, this.panelY, this.panelWidth, this.panelHeight, false);
                this.panel.setColors(-1, 216920);
                this.panel.setText(msg, 0, -1);
                this.panel.scrollBy(2);
                // The score goes to the same slot the intro loaded.
                this.canvas.saveScore(this.names, this.scores, (byte) 7, this.canvas.score, this.hard ? 7 : 3);
                return;
            }
            case 8:
                this.canvas.setupRecordsMenu();
                return;
            default:
                return;
        }
    }

    public final void leave() {
        switch (this.state) {
            case 9:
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
        if (key == XMain.INPUT_CANCEL && this.state < 8) {
            this.canvas.setState(11);
            return;
        }
        switch (this.state) {
            case 2: {
                // up, right, down and left stand for lamps 0 to 3
                int lamp;
                switch (key) {
                    case XMain.INPUT_UP:
                        lamp = 0;
                        break;
                    case XMain.INPUT_RIGHT:
                        lamp = 1;
                        break;
                    case XMain.INPUT_DOWN:
                        lamp = 2;
                        break;
                    case XMain.INPUT_LEFT:
                        lamp = 3;
                        break;
                    default:
                        return;
                }
                // The pressed lamp flashes for two ticks whether or not it was right.
                this.lit = lamp;
                this.litTicks = 2;
                // typed is below length here, and length never exceeds MAX_LENGTH, so the index
                // stays inside order.
                if (this.order[this.typed] != lamp) {
                    finish();
                    return;
                }
                this.typed++;
                if (this.typed == this.length) {
                    // Twenty points a lamp: a normal game played to the end scores 20 * (1 + 2 +
                    // ... + 10) = 1100, and a hard one 20 * (3 + ... + 10) = 1040.
                    this.canvas.addScore(this.length * 20);
                    // Matching all ten lamps ends the game; otherwise one lamp is added and the
                    // order is shown again.
                    if (this.length == MAX_LENGTH) {
                        finish();
                        return;
                    }
                    this.length++;
                    switchState(1);
                }
                return;
            }
            case 3:
                if (key == XMain.INPUT_OK || key == XMain.INPUT_FIRE) {
                    // OK moves from the rank text to the records menu.
                    switchState(8);
                }
                return;
            case 8:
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
     * Ends the game: the time taken goes to the timer panel, then the rank text or, without a
     * place on the table, the records menu.
     */
    private void finish() {
        // Elapsed time is in milliseconds and shown in whole seconds: 12345 gives 12s.
        this.canvas.floatingText = this.canvas.elapsedTime / 1000 + "s";
        // A negative rank means no place on the table.
        this.rank = MainGame.findRank(this.scores, this.canvas.score);
        if (this.rank < 0) {
            switchState(8);
        } else {
            switchState(3);
        }
    }

    public final void update() {
        switch (this.state) {
            case 0:
                this.waitTicks++;
                if (this.waitTicks >= this.delayTicks) {
                    // Banner ticks start after the random delay; the order is shown once the
                    // banner has blinked past its limit.
                    this.canvas.tickBanner();
                    if (this.canvas.blinkCount > this.canvas.blinkLimit) {
                        this.canvas.resetTimer();
                        switchState(1);
                    }
                }
                return;
            case 1:
                this.canvas.updateTimer();
                // Each lamp of the order is lit for onTicks, then dark for two ticks.
                this.showTicks++;
                // With onTicks 6, a lamp is lit on ticks 1 to 6 and dark on 7 and 8; at 8 the
                // counter resets for the next lamp, so each lamp takes 8 ticks, or 5 in hard mode.
                if (this.showTicks <= this.onTicks) {
                    this.lit = this.order[this.shown];
                } else {
                    this.lit = -1;
                    if (this.showTicks >= this.onTicks + 2) {
                        this.showTicks = 0;
                        this.shown++;
                        if (this.shown == this.length) {
                            // Keys pressed while the order is shown are ignored, as input has no
                            // case for state 1.
                            switchState(2);
                        }
                    }
                }
                return;
            case 2:
                this.canvas.updateTimer();
                // The flash counts down only while typing; at zero the lamp goes dark, and with
                // the counter already at zero nothing changes.
                if (this.litTicks > 0 && --this.litTicks == 0) {
                    this.lit = -1;
                }
                return;
            case 3:
                this.canvas.syncTimer();
                // Both end screens keep the timer in step and scroll the canvas; the rank panel
                // also scrolls its own text.
                this.canvas.updateScroll();
                this.panel.scrollTick();
                return;
            case 8:
                this.canvas.syncTimer();
                this.canvas.updateScroll();
                return;
            case 9:
                if (this.canvas.getMusicOn()) {
                    this.canvas.stopMusic();
                }
                // Assets load once per instance.
                if (!this.loaded) {
                    this.canvas.enterGameView();
                    // Set 23 is asked for with its blue colours drawn green, and the lamps come
                    // from set 30; commit loads every asked set while repainting the loading bar.
                    this.data.clear();
                    this.data.registerTiles(23, MainGame.PALETTE_BLUE, MainGame.PALETTE_GREEN);
                    this.data.registerSprite(27);
                    this.data.registerSprite(30);
                    this.data.registerSprite(16);
                    this.data.registerSprite(9);
                    this.data.registerSprite(18);
                    this.data.registerSprite(40);
                    this.canvas.preloadSounds();
                    this.data.commit();
                    this.canvas.loadTexts();
                    // Width of frame 0 of animation 8 in set 9, added on every side of the rank
                    // panel box.
                    this.border = this.data.getFrameBox(9, 8, 0)[2];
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
                paintLamps(g);
                this.canvas.paintLabel(g, this.canvas.scoreText);
                this.canvas.paintBanner(g);
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 1:
            case 2:
                paintLamps(g);
                this.canvas.paintLabel(g, this.canvas.scoreText);
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 3:
                MainGame.fillScreen(g, 216920);
                this.canvas.paintHud(g, false);
                this.canvas.paintPanelBox(g, this.panelX - this.border, this.panelY - this.border, this.panelWidth + (this.border << 1), this.panelHeight + (this.border << 1), 9, false);
                this.panel.paint(g, 3);
                this.canvas.paintTiles(g, 0, 0, 2, 0);
                return;
            case 8:
                paintLamps(g);
                // The records menu is drawn over the lamp screen; the rank panel calls paintHud
                // with false instead.
                this.canvas.paintHud(g, true);
                return;
            default:
                return;
        }
    }

    private void paintLamps(Graphics g) {
        MainGame.fillScreen(g, 0);
        this.canvas.paintGrid(g, 0, 40, XMain.height - 40, 4, 0, 0, 0, 0);
        this.canvas.paintRow(g, 10, XMain.height / 2 - 32, XMain.width - 20, 0, 0, 27, 0);
        for (int i = 0; i < 4; i++) {
            // Lamp i is animation i of set 30, frame 1 when lit, placed at x 45, 95, 145 and 195
            // on the middle line of the screen.
            this.data.drawFrame(g, 30, i, i == this.lit ? 1 : 0, 45 + i * 50, XMain.height / 2);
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

    /**
     * Returns the logic state, not paintState.
     */
    public final int getChoice() {
        return this.state;
    }
}
