/*
 * Runs one timed running-and-jumping level as a state machine over the integer state, with
 * handleInput, update and paint each dispatching on it. State 12 loads the image sets once and
 * caches frame counts and rects. State 0 resets a round and lays out 20 obstacles, and states 2 to
 * 7 move the runner in fixed steps through run-up, lane running, jumps, falls and a dash that
 * smashes obstacles. States 8, 9 and 11 show results, records and an unlock fade. Every change
 * goes through switchState, which calls exitState on the old state and then enterState on the new
 * one.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
    /**
     * Fixed at construction. It selects the endless variant: string table 11 and score slot 4, a
     * jump window of lane frame 4 only, obstacles regenerated ahead of the runner, points added
     * instead of a finish line, and a fall that ends the run.
     */
    private boolean hardMode;

    /**
     * Logic state read by enterState, exitState, handleInput, update and paintHint; it stays 12
     * until update finishes loading.
     */
    private int state;
    /**
     * Copy of state that paint dispatches on; switchState holds it at -2 while it swaps states, so
     * a paint in between falls into the empty default.
     */
    private int paintState;

    private MainGame canvas;
    private ImageBank levelData;

    /**
     * Set when the banner's blink count first equals its limit; a confirm press before that sets
     * continueRequested instead.
     */
    private boolean introDone;
    private boolean dataLoaded;

    private int elapsed;
    /**
     * Sprite index in image set 0 used for the runner; frame is the current frame of that sprite.
     */
    private int playerSprite;
    /**
     * In state 3 this is also the lane position, 0 to laneCount-1, that decides whether a press
     * counts as a jump.
     */
    private int frame;
    /**
     * Camera left edge in world coordinates; world items are drawn at their x minus scrollX.
     */
    private int scrollX;
    /**
     * Hard-mode count of obstacle regenerations; when non-zero, generateObstacles places the new
     * row relative to the runner instead of the start.
     */
    private int extraRows;
    /**
     * Always -(scrollX % tileWidth), so it lies in (-tileWidth, 0] and shifts the repeated ground
     * tiles.
     */
    private int bgOffset;
    private int tileHeight;
    private int tileWidth;
    private int groundHeight;
    private boolean continueRequested;
    private int obstacleStart;
    private int obstacleSpacing;
    private int hazardOffset;
    /**
     * Grows by one on every update whatever the state, so the background row drawn with it scrolls
     * on its own.
     */
    private int farScrollX;
    /**
     * Runner x in world coordinates; the lane arrays give offsets ahead of it for collision and
     * finish checks.
     */
    private int worldX;
    private int playerY;
    private int startX;
    private int startY;
    private int jumpCount;
    private int slot1X;
    private int slot1Y;
    private int slot2X;
    private int slot2Y;
    private int slot3X;
    private int slot3Y;
    private int slotSpacing;
    /**
     * Each slot frame is 0 (unlit) or 4 (lit); showCombo and updateComboDisplay toggle them to
     * show and blink the combo.
     */
    private int slot1Frame;
    private int slot2Frame;
    private int slot3Frame;
    /**
     * Zero means the combo slots are shown steadily; a positive value makes updateComboDisplay
     * blink them, and it counts up once per call.
     */
    private int comboTimer;
    /**
     * The overlay drawn with the runner; playerDrawX stops following worldX while a jump is
     * pending, so the overlay stays where the press happened.
     */
    private int playerDrawX;
    private int playerDrawY;
    private int playerFrame;
    /**
     * World pixels moved per step: 10 in run-up and lane running, 15 on entering a fall, 20 in the
     * dash.
     */
    private int stepSize;
    /**
     * Camera velocity that scrollTo keeps between calls, so the camera accelerates and eases
     * instead of jumping.
     */
    private int scrollSpeed;
    private int tileTypeCount;
    /**
     * Camera bound for scrollTo in normal mode and the point past which the normal run ends;
     * generateObstacles derives it from finishX.
     */
    private int scrollLimit;
    /**
     * x where checkFinish stops the runner in normal mode.
     */
    private int finishX;
    /**
     * Index of the next obstacle to clear; it reaches 20 once all obstacles of the row are passed.
     */
    private int obstacleIndex;
    /**
     * Jumps made in a row on lane frame 4; each multiple of 3 sends the jump into the state 6
     * dash.
     */
    private int comboCount;
    /**
     * Counts run frames across states; updateScoreDisplay turns it into the remaining-count value.
     */
    private int frameTotal;
    private int introTimer;
    private int animCounter;
    private int animCounter2;
    private int introDelay;
    /**
     * Position in the loaded score table, -1 until a finish computes it; state 8 uses it to index
     * messages.
     */
    private int rank;
    /**
     * Lowest lane frame at which a press counts as a jump; the window ends at frame 4, so it is 0
     * to 4 in normal mode and 4 to 4 in hard mode.
     */
    private int safeColumn;
    private int fadeIndex;
    private int fadeCount;
    /**
     * Per obstacle, 0 for intact and 1 once hit; paintObstacles also uses it as the sprite index
     * in image set 2.
     */
    private int[] obstacleShown;
    /**
     * Per-obstacle frame of its image-set-2 sprite, advanced by paintObstacles once an obstacle is
     * hit.
     */
    private int[] spriteIndices;
    /**
     * Offsets and widths of each frame of image set 2, sprite 1, used to decide whether an
     * obstacle is on screen.
     */
    private int[] tileOffsets;
    private int[] tileWidths;
    /**
     * World x of each of the 20 obstacles, filled by generateObstacles in increasing order.
     */
    private int[] obstacleX;
    /**
     * Score table and flag bytes for the current mode's slot, passed back to saveScore in state 8.
     */
    private int[] scores;
    /**
     * Lane cycles the runner must complete before canAdvance lets a press count at that obstacle.
     */
    private int[] obstacleHeights;
    /**
     * Stays exactly 50 below obstacleX at every index; paintGround draws a marker frame at these
     * positions.
     */
    private int[] obstacleScreenX;
    private byte[] names;
    /**
     * Frame count of the run sprite; state 2 takes this many frames of run-up before lane running
     * starts.
     */
    private int blockOffset;
    /**
     * jumping allows one press per stay in state 3, because only enterState(3) clears it;
     * releasePending records a later release.
     */
    private boolean jumping;
    private boolean releasePending;
    /**
     * 1 to 5 for a press inside the window (lane frame plus one), -1 for a press outside it, 0
     * when there is no press yet.
     */
    private int lastJumpLevel;
    /**
     * Times the lane reached frame 5 since the last reset, i.e. completed lane cycles, compared
     * with the obstacle height in canAdvance.
     */
    private int misses;
    private int laneCount;
    private int streak;
    /**
     * Steps taken since state 0 or 4 began; paintHint shows the combo hint while it is below
     * maxSteps.
     */
    private int stepsInColumn;
    private int maxSteps;
    /**
     * Finish pause: 0 idle, 1 to 11 counting while update is frozen, 12 when done; only
     * enterState(3) sets it back to 0.
     */
    private int pauseTimer;
    /**
     * Frame count of the jump sprite and the 100-pixel jump split across its frames, used for the
     * camera pan in state 4.
     */
    private int segmentCount;
    private int segmentWidth;
    /**
     * Frame counts of sprites 5 and 12 in image set 0, the two phases of a fall in state 5.
     */
    private int platformCountA;
    private int platformCountB;
    /**
     * Updates spent holding the last frame of sprite 12 in state 5; at 4 the runner lands past the
     * obstacle.
     */
    private int repeatCount;
    private int countC;
    /**
     * Drives the hint animation frame in states 6 and 7; it is reset only on entering state 6.
     */
    private int frameCounter;
    private int countD;
    /**
     * Obstacles smashed during the current dash; two or more let the dash end early.
     */
    private int consecutiveHits;
    private int boxWidth;
    private int boxX;
    private int boxHeight;
    private int boxY;
    private int borderWidth;
    /**
     * Per lane frame of the run sprite: distance ahead of worldX, a second value, width and a
     * fourth value from the frame rect.
     */
    private int[] gapLengths;
    private int[] pathY;
    private int[] widths;
    private int[] extraData;
    /**
     * Same four values for each frame of the dash sprite 4, used in state 7.
     */
    private int[] altGapLengths;
    private int[] altYs;
    private int[] altWidths;
    private int[] altExtra;
    private String[] messages;
    private ScrollableTextPanel messageBox;

    /**
     * Stores the collaborators and starts in state 12 without calling enterState, so the first
     * update does the load and moves on to state 0.
     */
    public GameLevel(MainGame canvas, ImageBank levelData, boolean hardMode) {
        this.canvas = canvas;
        this.levelData = levelData;
        this.hardMode = hardMode;
        this.state = 12;
        this.paintState = this.state;
        this.dataLoaded = false;
    }

    /**
     * Sets up the state just stored in state; switchState calls it after exitState has run for the
     * old one.
     */
    public final void enterState() {
        switch (state) {
            case 0: {
                this.introDone = false;
                this.elapsed = 0;
                this.playerSprite = 0;
                this.frame = 0;
                this.frameTotal = 0;
                this.scrollX = 0;
                this.fadeIndex = 0;
                this.farScrollX = 0;
                this.bgOffset = 0;
                this.extraRows = 0;
                this.safeColumn = 0;
                if (this.hardMode) {
                    // Hard mode narrows the jump window to lane frame 4 alone.
                    this.safeColumn = 4;
                }
                this.stepsInColumn = 0;
                this.jumpCount = 0;
                this.scrollSpeed = 0;
                this.stepSize = 10;
                resetCombo();
                this.introTimer = 0;
                this.animCounter = 0;
                // -1 marks that no finish rank has been computed for this round.
                this.rank = -1;
                this.worldX = this.startX;
                this.playerY = this.startY;
                this.playerDrawX = this.worldX;
                // Puts the overlay a ninth of the way from the runner to the screen bottom; for
                // example playerY 280 on a 320 high screen gives 280 + 40/9 = 284.
                this.playerDrawY = this.playerY + (XMain.height - this.playerY) / 9;
                this.playerFrame = 0;
                this.continueRequested = false;
                this.canvas.startRound(29, 0, 16, 0);
                this.canvas.badgeX = XMain.width / 2;
                this.canvas.badgeY = XMain.height / 7;
                this.canvas.timerX = -XMain.width / 2;
                this.canvas.timerY = XMain.height / 7;
                // Three combo slots sit in a row just below the badge, centred on badgeX and
                // slotSpacing apart.
                this.slot1X = this.canvas.badgeX - this.slotSpacing;
                this.slot1Y = this.canvas.badgeY + this.canvas.badgeOffsetY + this.canvas.badgeHeight;
                this.slot2X = this.canvas.badgeX;
                this.slot2Y = this.canvas.badgeY + this.canvas.badgeOffsetY + this.canvas.badgeHeight;
                this.slot3X = this.canvas.badgeX + this.slotSpacing;
                this.slot3Y = this.canvas.badgeY + this.canvas.badgeOffsetY + this.canvas.badgeHeight;
                this.animCounter2 = 0;
                // Random extra wait added to the intro timeline in update.
                this.introDelay = this.canvas.randomRange(0, 10);
                // Needs blockOffset, laneCount and startX from the state 12 load, and extraRows
                // already zeroed, so the row is laid out from the start position.
                generateObstacles();
                this.scores = null;
                this.names = null;
                // Score slot 0 for normal mode, 4 for hard mode; state 8 saves into the same slot.
                if (!this.hardMode) {
                    this.scores = this.canvas.loadScores(0);
                    this.names = this.canvas.loadFlags(0);
                } else {
                    this.scores = this.canvas.loadScores(4);
                    this.names = this.canvas.loadFlags(4);
                }
                this.canvas.initBanner();
                this.canvas.resetScore();
                this.canvas.resetTimer();
                if (this.canvas.getMusicOn()) {
                    this.canvas.loopMusic(1);
                    return;
                }
                return;
            }
            case 1: {
                this.canvas.layoutDialog();
                return;
            }
            case 2: {
                // Run-up starts one step ahead with the run sprite from frame 0.
                this.playerSprite = 2;
                this.frame = 0;
                this.stepSize = 10;
                this.worldX += this.stepSize;
                this.playerDrawX = this.worldX;
                // Puts the banner blink one step short of its final value.
                this.canvas.blinkCount = this.canvas.bannerSteps - 1;
                return;
            }
            case 3: {
                this.playerSprite = 2;
                this.frame = 0;
                // Clears the jump state and, through misses, makes canAdvance wait for the next
                // obstacle's lane cycles again.
                this.jumping = false;
                this.releasePending = false;
                this.lastJumpLevel = 0;
                this.misses = 0;
                this.pauseTimer = 0;
                // Reset to -1 so it counts from 0 on the first step in the window.
                this.streak = -1;
                this.stepSize = 10;
                this.worldX += this.stepSize;
                this.playerDrawX = this.worldX;
                this.playerFrame = 0;
                return;
            }
            case 4: {
                // Jump levels 1 to 5 select sprites 10 down to 6.
                this.playerSprite = 11 - this.lastJumpLevel;
                this.frame = 0;
                this.stepsInColumn = 0;
                this.segmentCount = this.levelData.getFrameCount(0, this.playerSprite);
                // Integer share of the 100-pixel jump per frame; for example 8 frames gives 12.
                this.segmentWidth = 100 / this.segmentCount;
                if (this.lastJumpLevel == 5) {
                    this.playerFrame = 4;
                    return;
                }
                return;
            }
            case 5: {
                // Falling breaks the combo; the current obstacle is marked hit so its break
                // animation starts.
                resetCombo();
                this.stepSize = 15;
                this.worldX += this.stepSize;
                this.obstacleShown[this.obstacleIndex] = 1;
                // A press outside the window falls with sprite 5; any other fall uses sprite 11.
                if (this.lastJumpLevel == -1) {
                    this.playerSprite = 5;
                } else {
                    this.playerSprite = 11;
                }
                this.frame = 0;
                this.repeatCount = 0;
                return;
            }
            case 6: {
                this.playerSprite = 3;
                this.frame = 0;
                this.frameCounter = 0;
                return;
            }
            case 7: {
                this.playerSprite = 4;
                this.frame = 0;
                this.consecutiveHits = 0;
                // The dash moves twice as far per step as lane running.
                this.stepSize = 20;
                return;
            }
            case 8: {
                this.messageBox = null;
                if (!this.hardMode) {
                    this.messages = ImageBank.loadStrings(3);
                } else {
                    this.messages = ImageBank.loadStrings(11);
                }
                // The message box is three quarters of the screen wide and 3.5 font lines high,
                // centred; a 240-wide screen gives width 180 at x 30.
                this.boxWidth = XMain.width * 3 / 4;
                this.boxX = (XMain.width - this.boxWidth) / 2;
                this.boxHeight = this.canvas.fontHeight * 7 / 2;
                this.boxY = (XMain.height - this.boxHeight) / 2;
                this.messageBox = ScrollableTextPanel.createPlain(this.boxX, this.boxY, this.boxWidth, this.boxHeight, false);
                this.messageBox.setColors(-1, 216920);
                String msg = this.messages[this.rank];
                // The "hard mode unlocked" label is appended only for first place, and only the
                // first time.
                if (this.rank == 0 && !this.canvas.hardUnlocked1) {
                    this.canvas.hardUnlocked1 = true;
                    msg = msg + "|" + this.canvas.getLabel(4);
                }
                this.messageBox.setText(msg, 0, -1);
                // The panel is created, coloured and filled before the score is saved, which is
                // the last step here.
                this.messageBox.scrollBy(2);
                int flag = 0;
                int score = 0;
                // Normal mode records the remaining count computed by updateScoreDisplay; hard
                // mode records the accumulated score. Flag 0 or 4 matches the slot loaded in state
                // 0.
                if (!this.hardMode) {
                    flag = 0;
                    score = this.canvas.spareCount;
                } else {
                    flag = 4;
                    score = this.canvas.score;
                }
                this.canvas.saveScore(this.names, this.scores, (byte) 7, score, flag);
                return;
            }
            case 9: {
                this.messageBox = null;
                // A full-width box a quarter of the screen high, centred vertically.
                this.messageBox = ScrollableTextPanel.createPlain(0, (XMain.height - XMain.height / 4) / 2, XMain.width, XMain.height / 4, false);
                this.messageBox.setColors(0, 16711680);
                this.canvas.setupRecordsMenu();
                return;
            }
            case 12: {
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Only state 12 has exit work: leaving it after the load ends the game view entered during
     * loading and marks play as started.
     */
    public final void exitState() {
        switch (state) {
            case 12: {
                this.canvas.exitGameView();
                this.canvas.setPlaying(true);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Reads the key pressed or released this tick from the canvas and acts by state; cancel in the
     * play states hands control to canvas state 11.
     */
    public final void handleInput() {
        switch (state) {
            case 0: {
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // A confirm before the intro finishes is remembered, so the run-up then
                        // leads to the dialog (state 1) instead of lane running.
                        if (!this.introDone) {
                            this.continueRequested = true;
                            this.canvas.resetTimer();
                        }
                        switchState(2);
                        return;
                    }
                    case XMain.INPUT_CANCEL: {
                        // This is the canvas's own state 11, not this class's fade state.
                        this.canvas.setState(11);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 1: {
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // Confirming the dialog restarts the round from state 0.
                        switchState(0);
                        return;
                    }
                    default:
                        return;
                }
            }
            // These states ignore every key except cancel.
            case 2:
            case 4:
            case 5:
            case 6:
            case 7: {
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_CANCEL: {
                        this.canvas.setState(11);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 3: {
                // A press takes precedence over a release in the same tick; held is true when the
                // key came from the release event.
                boolean pressed = false;
                boolean held = false;
                int key = XMain.INPUT_NONE;
                if (this.canvas.inputPressed != XMain.INPUT_NONE) {
                    key = this.canvas.inputPressed;
                    pressed = true;
                } else if (this.canvas.inputReleased != XMain.INPUT_NONE) {
                    key = this.canvas.inputReleased;
                    held = true;
                }
                switch (key) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // While canAdvance is false the key does nothing at all, so early presses
                        // cost nothing.
                        if (canAdvance()) {
                            // Only the first press in a stay in state 3 counts, since jumping is
                            // cleared only by enterState(3).
                            if (pressed && !this.jumping && !this.releasePending) {
                                this.jumping = true;
                                this.playerDrawX = this.worldX;
                                // a jump only counts inside the column window
                                if (this.frame >= this.safeColumn && this.frame <= 4) {
                                    // For example, a press on lane frame 2 gives jump level 3. The
                                    // obstacle counts as cleared at once; the jump animation
                                    // starts when update sees frame 5.
                                    this.lastJumpLevel = this.frame + 1;
                                    obstacleIndex++;
                                    // Frame 4 extends the combo and starts the blink; a press
                                    // earlier in the window breaks the combo.
                                    if (this.frame == 4) {
                                        comboCount++;
                                        this.comboTimer++;
                                        showCombo();
                                        return;
                                    }
                                    resetCombo();
                                    return;
                                }
                                // A press outside the window gives -1, and update sends the runner
                                // into a fall at frame 5.
                                this.lastJumpLevel = -1;
                                return;
                            }
                            // A release after the jump only sets releasePending, which also blocks
                            // later presses until state 3 is entered again.
                            if (held && this.jumping) {
                                this.releasePending = true;
                            }
                        }
                        return;
                    }
                    case XMain.INPUT_CANCEL: {
                        this.canvas.setState(11);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 8: {
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        switchState(9);
                        return;
                    }
                    case XMain.INPUT_CANCEL: {
                        this.canvas.setState(11);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 9: {
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE: {
                        // No enabled records entry restarts the round; otherwise control returns
                        // to the menu.
                        if (this.canvas.recordsList.countEnabled() == 0) {
                            switchState(0);
                            return;
                        } else {
                            this.canvas.exitToMenu();
                            return;
                        }
                    }
                    case XMain.INPUT_CANCEL: {
                        return;
                    }
                    case XMain.INPUT_UP:
                    case XMain.INPUT_DOWN: {
                        this.canvas.handleRecordsInput();
                        return;
                    }
                    default:
                        return;
                }
            }
            default: {
                return;
            }
        }
    }

    /**
     * Advances one tick of the current state; the three counters below run in every state.
     */
    public final void update() {
        this.animCounter2++;
        this.animCounter++;
        this.farScrollX++;
        switch (state) {
            case 0: {
                this.introTimer++;
                // The intro waits 10 + introDelay updates and scrolls the camera with sprite 1 for
                // the next 9. With introDelay 3 it scrolls on updates 14 to 22, and from 23 on it
                // ticks the banner.
                if (this.introTimer > 10 + this.introDelay) {
                    if (this.introTimer < 20 + this.introDelay) {
                        this.playerSprite = 1;
                        scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, false);
                    } else {
                        this.canvas.tickBanner();
                    }
                    // Reaching the blink limit exactly starts the timer and ends the intro; past
                    // it the timer runs and the run-up starts on its own after 5000.
                    if (this.canvas.blinkCount == this.canvas.blinkLimit) {
                        this.canvas.resetTimer();
                        this.introDone = true;
                        this.frameTotal++;
                        return;
                    }
                    if (this.canvas.blinkCount > this.canvas.blinkLimit) {
                        this.frameTotal++;
                        this.canvas.updateTimer();
                        if (this.canvas.elapsedTime > 5000L) {
                            switchState(2);
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 2: {
                this.frameTotal++;
                // Run-up steps until frame blockOffset-1, then picks the dialog or lane running as
                // handleInput decided.
                if (this.frame == this.blockOffset - 1) {
                    if (this.continueRequested) {
                        switchState(1);
                        return;
                    }
                    switchState(3);
                    return;
                } else {
                    this.frame++;
                    this.worldX += this.stepSize;
                    this.playerDrawX = this.worldX;
                    if (this.hardMode) {
                        // Hard mode scores one point per run-up step.
                        this.canvas.addScore(1);
                    }
                    scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, false);
                    this.canvas.updateTimer();
                    this.jumpCount++;
                    return;
                }
            }
            case 3: {
                // Everything below is skipped while the finish pause counts.
                if (!advancePause()) {
                    // The normal run ends once the current frame's distance ahead of worldX passes
                    // scrollLimit; the rank decides between records (9), the unlock fade (11) and
                    // results (8).
                    if (!this.hardMode && this.worldX + this.gapLengths[this.frame] > scrollLimit) {
                        updateScoreDisplay();
                        this.rank = MainGame.findRank(this.scores, this.canvas.spareCount);
                        if (this.rank < 0) {
                            switchState(9);
                            return;
                        }
                        if (this.rank == 0 && !this.hardMode && !this.canvas.hardUnlocked1) {
                            this.canvas.unlockLevel(0);
                            switchState(11);
                            return;
                        }
                        switchState(8);
                    } else {
                        // A valid jump takes effect only when the lane reaches frame 5.
                        if (this.jumping && this.frame == 5 && this.lastJumpLevel > 0) {
                            switchState(4);
                            return;
                        }
                        // && binds tighter than ||, so this is a missed press reaching frame 5, or
                        // the runner's front (distance plus width) passing the next obstacle.
                        if (this.frame == 5 && this.lastJumpLevel == -1
                                || this.obstacleIndex < 20 && this.worldX + this.gapLengths[this.frame] + this.widths[this.frame] > this.obstacleX[this.obstacleIndex]) {
                            switchState(5);
                            return;
                        }
                        // Each pass through frame 5 completes one lane cycle for canAdvance.
                        if (this.frame == 5) {
                            this.misses++;
                        }
                        // Pre-increments then wraps; with laneCount 6, frame 5 becomes 0.
                        this.frame = ++this.frame % this.laneCount;
                        this.worldX += this.stepSize;
                        this.frameTotal++;
                        this.stepsInColumn++;
                        boolean ready = canAdvance();
                        // Normal mode gives frames 0 to 4 in the window, hard mode only frame 4.
                        boolean inWindow = this.frame % this.laneCount >= this.safeColumn && this.frame % this.laneCount <= 4;
                        if (ready && inWindow) {
                            this.streak++;
                        } else {
                            this.streak = -1;
                        }
                        // Without a pending jump the overlay follows the runner and shows
                        // readiness: 3 on frame 4, 2 elsewhere in the window, 1 outside it, 0
                        // while not ready.
                        if (!this.jumping) {
                            this.playerDrawX = this.worldX;
                            if (ready && this.frame == 4) {
                                this.playerFrame = 3;
                                this.playerDrawX = this.worldX;
                            } else if (ready && inWindow) {
                                this.playerFrame = 2;
                            } else if (ready && !inWindow) {
                                this.playerFrame = 1;
                            } else {
                                this.playerFrame = 0;
                            }
                        }
                        updateComboDisplay();
                        // Normal mode checks the runner's front edge against finishX; hard mode
                        // scores a point per step.
                        if (!this.hardMode) {
                            checkFinish(this.gapLengths[this.frame] + this.widths[this.frame]);
                        } else {
                            this.canvas.addScore(1);
                        }
                        scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, false);
                        // Once the camera passes the last obstacle in hard mode, a new row is laid
                        // out ahead of the runner; safeColumn is capped at 4.
                        if (this.hardMode && this.scrollX > this.obstacleX[19]) {
                            this.extraRows++;
                            generateObstacles();
                            if (this.safeColumn + 1 <= 4) {
                                this.safeColumn++;
                            }
                        }
                        // The timer stops once a finish pause has started, because pauseTimer
                        // stays positive until enterState(3).
                        if (this.pauseTimer <= 0) {
                            this.canvas.updateTimer();
                        }
                    }
                }
                return;
            }
            case 4: {
                // On the last jump frame the runner lands 100 further on. A combo of 3, 6 and so
                // on goes to the dash (state 6); 0 or any other count returns to lane running.
                if (this.frame == this.segmentCount - 1) {
                    this.worldX += 100;
                    if (this.comboCount <= 0 || this.comboCount % 3 != 0) {
                        switchState(3);
                        return;
                    }
                    switchState(6);
                } else {
                    this.frame = ++this.frame % this.segmentCount;
                    this.frameTotal++;
                    // Capped so the hint's blink parity stays in range.
                    if (this.stepsInColumn < this.maxSteps - 1) {
                        this.stepsInColumn++;
                    }
                    updateComboDisplay();
                    if (this.hardMode) {
                        // Hard mode scores more for later jump frames, mapping the frame from
                        // 0..segmentCount onto 0..10.
                        int points = MainGame.mapRange(this.frame, 0, this.segmentCount, 0, 10);
                        this.canvas.addScore(points);
                    }
                    this.canvas.updateTimer();
                    // Presets the camera speed to half a segment; scrollTo then adds 1 or 4 and
                    // chases a target one segment ahead of the current camera.
                    this.scrollSpeed = this.segmentWidth / 2;
                    scrollTo(this.scrollX + this.segmentWidth, scrollLimit, 1, false);
                }
                return;
            }
            case 5: {
                this.frameTotal++;
                // Phase one plays the first fall sprite while moving and scrolling, then switches
                // to sprite 12 from frame 0.
                if (this.playerSprite != 12 && this.frame == this.platformCountA - 1) {
                    this.playerSprite = 12;
                    this.frame = 0;
                    return;
                }
                // Phase two plays sprite 12 in place and holds its last frame for 4 updates. The
                // runner then lands 60 past the obstacle, skips it and gets 1000 added to the
                // time, and the camera snaps.
                if (this.playerSprite == 12 && this.frame == this.platformCountB - 1) {
                    this.repeatCount++;
                    if (this.repeatCount >= 4) {
                        this.worldX = this.obstacleX[this.obstacleIndex] + 100 - 40;
                        this.obstacleIndex++;
                        this.canvas.addTime(1000L);
                        this.canvas.updateTimer();
                        scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, true);
                        // Normal mode resumes lane running; in hard mode a fall ends the run,
                        // ranked by score.
                        if (!this.hardMode) {
                            switchState(3);
                            return;
                        }
                        this.rank = MainGame.findRank(this.scores, this.canvas.score);
                        if (this.rank < 0) {
                            switchState(9);
                            return;
                        }
                        switchState(8);
                        return;
                    }
                    return;
                }
                // Holding the last frame returns above, so these lines advance only while a phase
                // is still playing.
                if (this.playerSprite != 12) {
                    this.frame = ++this.frame % this.platformCountA;
                    this.worldX += this.stepSize;
                    scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, false);
                } else {
                    this.frame = ++this.frame % this.platformCountB;
                }
                this.canvas.updateTimer();
                return;
            }
            case 6: {
                // Plays sprite 3 to its last frame, then starts the dash; frameCounter keeps
                // running for the hint animation.
                if (this.frame == this.countC - 1) {
                    switchState(7);
                    return;
                }
                if (this.frame + 1 < this.countC) {
                    this.frame++;
                    this.frameTotal++;
                }
                this.frameCounter++;
                updateComboDisplay();
                this.worldX += this.stepSize;
                if (this.hardMode) {
                    this.canvas.addScore(1);
                }
                scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, false);
                this.canvas.updateTimer();
                return;
            }
            case 7: {
                if (!advancePause()) {
                    // Normal mode ends the dash at the same limit as lane running; hard mode has
                    // no limit.
                    if (this.hardMode || this.worldX + this.altGapLengths[this.frame] <= scrollLimit) {
                        this.frame = ++this.frame % this.countD;
                        this.worldX += this.stepSize;
                        this.frameTotal++;
                        this.frameCounter++;
                        // After two smashes, once the runner reaches 60 past the last smashed
                        // obstacle, the dash ends. It snaps there, clears the combo and returns to
                        // lane running.
                        if (this.consecutiveHits >= 2 && this.obstacleIndex > 0 && this.obstacleIndex < 20 && this.worldX >= this.obstacleX[this.obstacleIndex - 1] + 100 - 40) {
                            resetCombo();
                            this.worldX = this.obstacleX[this.obstacleIndex - 1] + 100 - 40;
                            switchState(3);
                            return;
                        }
                        updateComboDisplay();
                        int jumpWidth = this.altGapLengths[this.frame] + this.altWidths[this.frame];
                        // An obstacle ahead that the dash sprite reaches is smashed, which starts
                        // its break animation in paintObstacles.
                        if (this.obstacleIndex < 20 && this.worldX + jumpWidth > this.obstacleX[this.obstacleIndex]) {
                            this.obstacleShown[this.obstacleIndex] = 1;
                            this.obstacleIndex++;
                            this.consecutiveHits++;
                        }
                        if (!this.hardMode) {
                            checkFinish(jumpWidth);
                        } else {
                            this.canvas.addScore(2);
                        }
                        scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, false);
                        if (this.hardMode && this.scrollX > this.obstacleX[19]) {
                            this.extraRows++;
                            // If the dash smashed the last obstacles, it drops back to state 3
                            // first. enterState(3) zeroes frame, so the new row is laid out with
                            // laneCount-1 frames remaining, and the index and miss counts are
                            // reset after it.
                            if (this.consecutiveHits >= 2 && this.obstacleIndex == 20) {
                                resetCombo();
                                switchState(3);
                                generateObstacles();
                                return;
                            }
                            generateObstacles();
                        }
                        if (this.pauseTimer <= 0) {
                            this.canvas.updateTimer();
                            return;
                        }
                        return;
                    }
                    // Normal finish, with the same ranking rules as lane running.
                    updateScoreDisplay();
                    this.rank = MainGame.findRank(this.scores, this.canvas.spareCount);
                    if (this.rank < 0) {
                        switchState(9);
                        return;
                    }
                    if (this.rank == 0 && !this.hardMode && !this.canvas.hardUnlocked1) {
                        this.canvas.unlockLevel(0);
                        switchState(11);
                        return;
                    }
                    switchState(8);
                    return;
                }
                return;
            }
            case 8: {
                this.canvas.syncTimer();
                this.messageBox.scrollTick();
                // Hard mode loops the sprite 12 frames from 4 upward; with platformCountB 8 the
                // sequence is 4, 5, 6, 7, then back to 4.
                if (this.hardMode) {
                    this.frame = ++this.frame % this.platformCountB;
                    if (this.frame < 4) {
                        this.frame = 4;
                    }
                }
                return;
            }
            case 9: {
                this.canvas.syncTimer();
                if (this.hardMode) {
                    this.frame = ++this.frame % this.platformCountB;
                    if (this.frame < 4) {
                        this.frame = 4;
                    }
                }
                return;
            }
            case 11: {
                this.canvas.syncTimer();
                // Advances the fade every second update; fadeCount 6 gives 5 steps over about 10
                // updates, then the results show.
                if (this.fadeIndex < this.fadeCount - 1) {
                    if (this.animCounter % 2 == 0) {
                        this.fadeIndex++;
                        return;
                    }
                    return;
                } else {
                    switchState(8);
                    return;
                }
            }
            case 12: {
                if (this.canvas.getMusicOn()) {
                    this.canvas.stopMusic();
                }
                // The load runs once per instance; every pass through state 12 still ends in state
                // 0.
                if (!this.dataLoaded) {
                    this.canvas.enterGameView();
                    this.levelData.resetRequests();
                    this.levelData.request(0);
                    this.levelData.request(1);
                    this.levelData.request(2);
                    this.levelData.request(3);
                    this.levelData.request(18);
                    this.levelData.request(34);
                    this.levelData.request(32);
                    this.levelData.request(33);
                    this.levelData.request(15);
                    this.levelData.request(31);
                    this.levelData.request(22);
                    this.levelData.request(13);
                    this.levelData.request(16);
                    this.levelData.request(29);
                    this.levelData.request(9);
                    this.levelData.request(40);
                    this.levelData.request(14);
                    this.levelData.request(13);
                    this.canvas.preloadSounds();
                    // The requested sets must be loaded before any frame count or rect is read
                    // below.
                    this.levelData.loadRequested();
                    // The run sprite is used for both the run-up length and the lane cycle.
                    this.blockOffset = this.levelData.getFrameCount(0, 2);
                    this.laneCount = this.levelData.getFrameCount(0, 2);
                    this.platformCountA = this.levelData.getFrameCount(0, 5);
                    this.platformCountB = this.levelData.getFrameCount(0, 12);
                    this.countC = this.levelData.getFrameCount(0, 3);
                    this.countD = this.levelData.getFrameCount(0, 4);
                    this.tileTypeCount = this.levelData.getFrameCount(2, 1);
                    this.maxSteps = this.levelData.getFrameCount(14, 0);
                    this.fadeCount = this.levelData.getFrameCount(31, 0);
                    // Index 2 of a frame rect is its width and index 3 its height.
                    this.borderWidth = this.levelData.getFrameRect(9, 8, 0)[2];
                    this.tileHeight = this.levelData.getFrameRect(1, 0, 0)[2];
                    int[] tileInfo = this.levelData.getFrameRect(1, 1, 0);
                    this.tileWidth = tileInfo[2];
                    this.groundHeight = tileInfo[3];
                    this.levelData.getFrameRect(3, 1, 0);
                    this.obstacleSpacing = this.levelData.getFrameRect(22, 0, 0)[2];
                    this.obstacleStart = this.levelData.getFrameRect(3, 2, 0)[2];
                    this.slotSpacing = this.levelData.getFrameRect(3, 5, 0)[2];
                    this.hazardOffset = this.levelData.getFrameRect(3, 4, 0)[2];
                    this.extraData = null;
                    this.widths = null;
                    this.gapLengths = null;
                    this.pathY = null;
                    this.extraData = new int[this.laneCount];
                    this.widths = new int[this.laneCount];
                    this.gapLengths = new int[this.laneCount];
                    this.pathY = new int[this.laneCount];
                    // Reads all four rect values of each lane frame; later code indexes these
                    // arrays by frame, so their length must equal laneCount.
                    for (int i = 0; i < this.laneCount; i++) {
                        int[] stepInfo = this.levelData.getFrameRect(0, 2, i);
                        this.gapLengths[i] = stepInfo[0];
                        this.pathY[i] = stepInfo[1];
                        this.widths[i] = stepInfo[2];
                        this.extraData[i] = stepInfo[3];
                    }
                    this.altGapLengths = null;
                    this.altYs = null;
                    this.altWidths = null;
                    this.altExtra = null;
                    this.altGapLengths = new int[this.countD];
                    this.altYs = new int[this.countD];
                    this.altWidths = new int[this.countD];
                    this.altExtra = new int[this.countD];
                    for (int i = 0; i < this.countD; i++) {
                        int[] altStepInfo = this.levelData.getFrameRect(0, 4, i);
                        this.altGapLengths[i] = altStepInfo[0];
                        this.altYs[i] = altStepInfo[1];
                        this.altWidths[i] = altStepInfo[2];
                        this.altExtra[i] = altStepInfo[3];
                    }
                    this.tileOffsets = null;
                    this.tileWidths = null;
                    this.tileOffsets = new int[this.tileTypeCount];
                    this.tileWidths = new int[this.tileTypeCount];
                    // Only x offset and width are kept; paintObstacles uses them to test
                    // visibility for each frame.
                    for (int i = 0; i < this.tileTypeCount; i++) {
                        int[] tileTypeInfo = this.levelData.getFrameRect(2, 1, i);
                        this.tileOffsets[i] = tileTypeInfo[0];
                        this.tileWidths[i] = tileTypeInfo[2];
                    }
                    int[] startInfo = this.levelData.getFrameRect(1, 0, 1);
                    // Start x is six sevenths across the rect and start y four fifths down it,
                    // below screen height. A rect at (10, -80) sized 70 by 50 on a 320 high screen
                    // gives (70, 280).
                    this.startX = startInfo[0] + startInfo[2] * 6 / 7;
                    this.startY = XMain.height + startInfo[1] + (startInfo[3] << 2) / 5;
                    this.canvas.loadTexts();
                    this.dataLoaded = true;
                    this.canvas.createMusic(1);
                }
                switchState(0);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws the frame for paintState; the play states layer backdrop, ground, obstacles, slots and
     * runner, then draw their overlays last.
     */
    public final void paint(Graphics graphics) {
        switch (this.paintState) {
            // The intro omits obstacles; they first appear in the run-up.
            case 0: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.canvas.paintBanner(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            case 1: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.canvas.paintDialog(graphics);
                this.canvas.paintTiles(graphics, 0, 0, -1, 0);
                return;
            }
            case 2: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.canvas.paintBanner(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            case 3: {
                // white flash on the first frame of the finish pause
                if (this.pauseTimer > 0 && this.pauseTimer < 2) {
                    MainGame.fillScreen(graphics, 16777215);
                    return;
                }
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.paintHint(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            case 4: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.paintHint(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            case 5: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                // While the last fall frame is held in normal mode, the screen is covered; colour
                // 0 is set only while repeatCount is below 4, otherwise the current graphics
                // colour is used.
                if (this.playerSprite == 12 && this.frame == this.platformCountB - 1 && !this.hardMode) {
                    if (this.repeatCount < 4) {
                        graphics.setColor(0);
                    }
                    graphics.fillRect(0, 0, XMain.width, XMain.height);
                }
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            case 6: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.paintHint(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            case 7: {
                if (this.pauseTimer > 0 && this.pauseTimer < 2) {
                    MainGame.fillScreen(graphics, 16777215);
                    return;
                }
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.paintHint(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                return;
            }
            // The panel is drawn borderWidth larger on every side than the text box; border 4
            // around a 180 by 56 box gives 188 by 64 at boxX-4.
            case 8: {
                graphics.setColor(216920);
                graphics.fillRect(0, 0, XMain.width, XMain.height);
                if (this.hardMode) {
                    this.canvas.paintLabel(graphics, this.canvas.scoreText);
                } else {
                    this.canvas.paintHud(graphics, false);
                }
                this.canvas.paintPanelBox(graphics, this.boxX - this.borderWidth, this.boxY - this.borderWidth, this.boxWidth + (this.borderWidth << 1), this.boxHeight + (this.borderWidth << 1), 9, false);
                this.messageBox.paint(graphics, 3);
                this.canvas.paintTiles(graphics, 0, 0, 2, 0);
                return;
            }
            // Only hard mode draws the runner and the records menu here; normal mode shows the hud
            // over the scene.
            case 9: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                if (this.hardMode) {
                    this.canvas.paintLabel(graphics, this.canvas.scoreText);
                    this.paintPlayer(graphics);
                    this.canvas.paintRecordsMenu(graphics);
                    return;
                }
                this.canvas.paintHud(graphics, true);
                return;
            }
            // The unlock screen draws a fixed frame of set 34 and fade frame fadeIndex of set 31
            // centred over the scene.
            case 11: {
                this.paintBackdrop(graphics, 7589375);
                this.paintGround(graphics);
                this.paintObstacles(graphics);
                this.canvas.paintHud(graphics, false);
                this.paintSlots(graphics);
                this.paintPlayer(graphics);
                this.paintHint(graphics);
                this.canvas.paintTiles(graphics, -1, 0, 2, 0);
                this.levelData.drawFrame(graphics, 34, 0, 0, XMain.width / 2, XMain.height / 2);
                this.levelData.drawFrame(graphics, 31, 0, this.fadeIndex, XMain.width / 2, XMain.height / 2);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * The order matters: paint is muted, the old state's exit runs, the state changes, and then
     * the new state's enter runs, since both read state.
     */
    private void switchState(int newState) {
        this.paintState = -2;
        exitState();
        System.gc();
        this.state = newState;
        enterState();
        this.paintState = newState;
    }

    /**
     * Lays out 20 obstacles with heights in lane cycles and spacing in units of 10, the run step
     * size. Normal heights are all 2, for example, so with laneCount 6 each gap is (6*2 + 6) * 10
     * + 100 = 280. It also sets finishX and scrollLimit and clears hit state.
     */
    private void generateObstacles() {
        this.obstacleIndex = 0;
        this.misses = 0;
        this.obstacleX = null;
        this.obstacleHeights = null;
        this.obstacleScreenX = null;
        this.obstacleX = new int[20];
        this.obstacleHeights = new int[20];
        this.obstacleScreenX = new int[20];
        int totalHeight = 0;
        int i = 0;
        int bonus = 0;
        // Hard heights start at 1 each (total 20) and get random additions until the total is
        // exactly 41.
        if (this.hardMode) {
            for (i = 0; i < this.obstacleHeights.length; i++) {
                this.obstacleHeights[i] = 1;
                totalHeight++;
            }
            // spread the remaining height randomly, at most 3 per obstacle
            while (totalHeight < 41) {
                i = this.canvas.randomRange(0, 20);
                int delta = this.canvas.randomRange(1, 3);
                // A delta is accepted only if it keeps the obstacle at 3 or less and the total at
                // 41 or less, so the loop stops at exactly 41.
                if (this.obstacleHeights[i] + delta <= 3 && totalHeight + delta <= 41) {
                    totalHeight += delta;
                    int[] array = this.obstacleHeights;
                    int n = i;
                    array[n] += delta;
                }
            }
        } else {
            for (i = 0; i < this.obstacleHeights.length; i++) {
                this.obstacleHeights[i] = 2;
            }
        }
        int tmpStart = 0;
        int tmpVal = 0;
        bonus = 0;
        if (this.hardMode && this.extraRows != 0) {
            // Frames left in the runner's current lane cycle; laneCount 6 at frame 2 leaves 3,
            // which pushes the first obstacle further out.
            int remain = this.laneCount - this.frame - 1;
            tmpStart = (this.laneCount * this.obstacleHeights[0] + 5 + 1 + remain) * 10 + 40 + this.worldX;
            this.obstacleX[0] = tmpStart;
            this.obstacleScreenX[0] = (this.laneCount * this.obstacleHeights[0] + 4 + 1 + remain) * 10 + this.worldX;
            for (i = 1; i < 20; i++) {
                tmpVal = (this.laneCount * this.obstacleHeights[i] + 5 + 1) * 10 + 100;
                this.obstacleX[i] = this.obstacleX[i - 1] + tmpVal;
                this.obstacleScreenX[i] = this.obstacleScreenX[i - 1] + tmpVal;
            }
            // Raised after positions are set, so it only asks for one more lane cycle without
            // moving the obstacle.
            if (remain >= 5) {
                this.obstacleHeights[0]++;
            }
            this.finishX = this.obstacleX[19] + 120;
            this.scrollLimit = this.finishX;
        } else {
            // The first row also leaves room for the blockOffset run-up frames from the start
            // position.
            tmpStart = (this.blockOffset + this.laneCount * this.obstacleHeights[0] + 5 + 1) * 10 + 40 + this.startX;
            this.obstacleX[0] = tmpStart;
            this.obstacleScreenX[0] = (this.blockOffset + this.laneCount * this.obstacleHeights[0] + 4 + 1) * 10 + this.startX;
            for (i = 1; i < 20; i++) {
                tmpVal = (this.laneCount * this.obstacleHeights[i] + 5 + 1) * 10 + 100;
                this.obstacleX[i] = this.obstacleX[i - 1] + tmpVal;
                this.obstacleScreenX[i] = this.obstacleScreenX[i - 1] + tmpVal;
            }
            if (!this.hardMode) {
                // Normal finish sits one height-3 gap, less 40, past the last obstacle; laneCount
                // 6 gives (18 + 6) * 10 + 60 = 300, and the camera may go 150 further.
                tmpVal = (this.laneCount * 3 + 5 + 1) * 10 + 60;
                this.finishX = this.obstacleX[19] + tmpVal;
                this.scrollLimit = this.finishX + 150;
            } else {
                this.finishX = this.obstacleX[19] + 120;
                this.scrollLimit = this.finishX;
            }
        }
        // Allocated once at 20 entries and zeroed on every layout.
        if (this.obstacleShown == null) {
            int len = this.obstacleX.length;
            this.obstacleShown = new int[len];
            this.spriteIndices = new int[len];
        }
        for (i = 0; i < this.obstacleX.length; i++) {
            this.obstacleShown[i] = 0;
            this.spriteIndices[i] = 0;
        }
    }

    /**
     * True only when the current obstacle's lane cycles are done (or all 20 are passed) and the
     * runner is not past the last obstacle. With height 2, misses 0 or 1 gives false and 2 gives
     * true; && stops the index at 20 from being read.
     */
    private boolean canAdvance() {
        return (this.obstacleIndex < 20 && this.misses < this.obstacleHeights[this.obstacleIndex] || this.worldX > this.obstacleX[19]) ? false : true;
    }

    /**
     * checkFinish sets the timer to 1. Values 1 to 11 return true and count up, freezing the state
     * for 11 updates. At 12 it returns false until enterState(3) resets it.
     */
    private boolean advancePause() {
        if (this.pauseTimer <= 0 || this.pauseTimer >= 12) {
            return false;
        } else {
            this.pauseTimer++;
            return true;
        }
    }

    /**
     * Lights the first comboCount slots, at most three, and never clears any.
     */
    private void showCombo() {
        if (this.comboCount >= 1) {
            this.slot1Frame = 4;
        }
        if (this.comboCount >= 2) {
            this.slot2Frame = 4;
        }
        if (this.comboCount >= 3) {
            this.slot3Frame = 4;
        }
    }

    private void resetCombo() {
        this.comboCount = 0;
        this.slot1Frame = 0;
        this.slot2Frame = 0;
        this.slot3Frame = 0;
        this.comboTimer = 0;
    }

    /**
     * Blinks the combo slots. Outside the dash, every fifth count unlights the newest slot, and
     * the blink stops after the count passes 10. In the dash, every second count unlights all
     * three.
     */
    private void updateComboDisplay() {
        int delay = 5;
        if (this.state == 7) {
            delay = 2;
        } else {
            delay = 5;
        }
        // With comboCount 2 and the timer at 1, calls 1 to 4 light both slots, 5 and 10 unlight
        // slot 2, and the next call after 10 resets the timer to 0 for a steady display.
        if (this.state != 7 && this.comboTimer > 10) {
            this.comboTimer = 0;
        }
        if (this.comboTimer > 0) {
            if (this.comboTimer % delay == 0) {
                if (this.comboCount == 1 || this.state == 7) {
                    this.slot1Frame = 0;
                }
                if (this.comboCount == 2 || this.state == 7) {
                    this.slot2Frame = 0;
                }
                if (this.comboCount == 3 || this.state == 7) {
                    this.slot3Frame = 0;
                }
            } else {
                showCombo();
            }
            this.comboTimer++;
            return;
        }
        showCombo();
    }

    /**
     * Remaining count is 220 - (frameTotal - 456) = 676 - frameTotal, floored at 0; frameTotal 500
     * gives 176 and 700 gives 0.
     */
    private void updateScoreDisplay() {
        this.canvas.spareCount = 220 - (this.frameTotal - 456);
        if (this.canvas.spareCount < 0) {
            this.canvas.spareCount = 0;
        }
        this.canvas.floatingText = "" + this.canvas.spareCount;
        this.canvas.badgeX = XMain.width / 2;
        this.canvas.badgeY = XMain.height / 8;
        // Centres the number inside the timer area, which starts half a screen left of its anchor.
        this.canvas.timerX = -(XMain.width / 2) + (this.canvas.timerWidth - TextUtils.textWidth(this.canvas.floatingText, 13)) / 2;
        this.canvas.timerY = XMain.height / 8;
    }

    /**
     * Moves the camera toward target. It snaps when target is at or below 0, when normal mode
     * reaches max minus a screen width, or when forced. Otherwise the speed grows by 4 when the
     * gap is over three quarters of a screen, by 1 when closer, and the camera stops at the target
     * instead of overshooting.
     */
    private void scrollTo(int target, int max, int step, boolean force) {
        boolean immediate = false;
        if (target <= 0) {
            target = 0;
            immediate = true;
        } else if (!this.hardMode && target >= max - XMain.width) {
            target = max - XMain.width;
            immediate = true;
        } else if (force) {
            immediate = true;
        }
        if (immediate) {
            this.scrollX = target;
            this.bgOffset = -(this.scrollX % this.tileWidth);
            return;
        } else if (this.scrollX < target) {
            // On a 240-wide screen a 200-pixel gap exceeds 180, so the speed gains 4 this call.
            if (target - this.scrollX > XMain.width * 3 / 4) {
                this.scrollSpeed += 4;
            } else {
                this.scrollSpeed++;
            }
            this.scrollX += this.scrollSpeed;
            if (this.scrollX > target) {
                this.scrollX = target;
            }
        } else if (this.scrollX > target) {
            if (this.scrollX - target > XMain.width * 3 / 4) {
                this.scrollSpeed -= 4;
            } else {
                this.scrollSpeed--;
            }
            this.scrollX += this.scrollSpeed;
            if (this.scrollX < target) {
                this.scrollX = target;
            }
        }
        this.bgOffset = -(this.scrollX % this.tileWidth);
    }

    /**
     * Fires once per stay in state 3: it stops the runner's front edge at finishX, starts the
     * finish pause and snaps the camera.
     */
    private void checkFinish(int width) {
        if (this.worldX + width > this.finishX && this.pauseTimer == 0) {
            this.worldX = this.finishX - width;
            this.pauseTimer++;
            scrollTo(this.worldX - XMain.width / 3, scrollLimit, 1, true);
        }
    }

    /**
     * Paints the scene behind the ground: a fill, a row with the camera, a row that scrolls by
     * itself, and a ground row at a tenth of camera speed. Then come half-speed scenery pieces,
     * with a first piece until the camera passes twice obstacleStart.
     */
    private void paintBackdrop(Graphics graphics, int bgColor) {
        int groundTop = XMain.height - this.groundHeight;
        MainGame.fillScreen(graphics, bgColor);
        this.canvas.paintTileRow(graphics, 0, 0, this.scrollX, 0, 3, 0, 0);
        this.canvas.paintTileRow(graphics, 0, 0, this.farScrollX, 0, 3, 3, 0);
        this.canvas.paintTileRow(graphics, 0, groundTop, this.scrollX / 10, 0, 3, 1, 0);
        int j = 0;
        int k = 0;
        if (this.scrollX / 2 < this.obstacleStart) {
            this.levelData.drawFrame(graphics, 3, 2, 0, -this.scrollX / 2, groundTop);
        }
        // Repeats every obstacleSpacing at half camera speed; j also counts pieces skipped off the
        // left edge, so each piece keeps its frame as it scrolls.
        for (k = this.obstacleStart - this.scrollX / 2; k < XMain.width; k += this.obstacleSpacing) {
            if (k + this.obstacleSpacing < 0) {
                j++;
            } else {
                this.levelData.drawFrame(graphics, 22, 0, 0, k, groundTop);
                this.levelData.drawFrame(graphics, 22, 1, j++, k, groundTop);
            }
        }
    }

    /**
     * Tiles the ground across the screen plus two tiles, draws the start piece near the left end
     * and the finish piece within two screens of finishX in normal mode, and draws markers at
     * obstacles within half a screen of view.
     */
    private void paintGround(Graphics graphics) {
        int m = 0;
        for (m = 0; m < XMain.width / this.tileWidth + 2; m++) {
            this.levelData.drawFrame(graphics, 1, 1, 0, this.bgOffset + m * this.tileWidth, XMain.height);
        }
        if (this.scrollX <= this.tileHeight << 1) {
            this.levelData.drawFrame(graphics, 1, 0, 0, -this.scrollX, XMain.height);
            this.levelData.drawFrame(graphics, 1, 0, 1, -this.scrollX, XMain.height);
        } else if (!this.hardMode && this.scrollX > this.finishX - 2 * XMain.width) {
            this.levelData.drawFrame(graphics, 1, 2, 0, this.finishX - this.scrollX - 24, XMain.height);
        }
        for (m = 0; m < this.obstacleScreenX.length; m++) {
            if (this.obstacleScreenX[m] - this.scrollX > -XMain.width / 2 && this.obstacleScreenX[m] - this.scrollX < XMain.width * 3 / 2) {
                this.levelData.drawFrame(graphics, 3, 5, 6, this.obstacleScreenX[m] - this.scrollX, this.playerDrawY);
            }
        }
    }

    /**
     * Draws the runner frame at its world position, then the overlay at playerDrawX, adding frame
     * 5 of the overlay while a jump is pending.
     */
    private void paintPlayer(Graphics graphics) {
        this.levelData.drawFrame(graphics, 0, this.playerSprite, this.frame, this.worldX - this.scrollX, this.playerY);
        this.levelData.drawFrame(graphics, 3, 5, this.playerFrame, this.playerDrawX - this.scrollX, this.playerDrawY);
        if (this.jumping) {
            this.levelData.drawFrame(graphics, 3, 5, 5, this.playerDrawX - this.scrollX, this.playerDrawY);
        }
    }

    /**
     * Slots are in screen coordinates, so they stay fixed while the camera moves.
     */
    private void paintSlots(Graphics graphics) {
        this.levelData.drawFrame(graphics, 3, 5, this.slot1Frame, this.slot1X, this.slot1Y);
        this.levelData.drawFrame(graphics, 3, 5, this.slot2Frame, this.slot2X, this.slot2Y);
        this.levelData.drawFrame(graphics, 3, 5, this.slot3Frame, this.slot3X, this.slot3Y);
    }

    /**
     * Draws each obstacle overlapping the screen; a hit obstacle uses sprite 1 and moves one frame
     * per paint call (not per update), stopping on its last frame.
     */
    private void paintObstacles(Graphics graphics) {
        int i = 0;
        int obsLeft = 0;
        int screenX = 0;
        int n = 0;
        for (i = 0; i < this.obstacleX.length; i++) {
            obsLeft = this.obstacleX[i] + this.tileOffsets[this.spriteIndices[i]];
            screenX = this.obstacleX[i] - this.scrollX;
            if (obsLeft + this.tileWidths[this.spriteIndices[i]] >= this.scrollX && obsLeft <= this.scrollX + XMain.width) {
                if (this.obstacleShown[i] == 0) {
                    this.levelData.drawFrame(graphics, 2, this.obstacleShown[i], this.spriteIndices[i], screenX, XMain.height);
                } else {
                    // draw the current frame, then advance the break animation
                    n = this.spriteIndices[i];
                    if (this.spriteIndices[i] + 1 < this.tileTypeCount) {
                        this.spriteIndices[i]++;
                    } else {
                        n = this.tileTypeCount - 1;
                    }
                    this.levelData.drawFrame(graphics, 2, this.obstacleShown[i], n, screenX, XMain.height);
                }
            }
        }
    }

    /**
     * Lane running and jumps show a blinking hint text while a combo is held and the step count is
     * below maxSteps; the dash states show hint animation frame frameCounter instead.
     */
    private void paintHint(Graphics graphics) {
        int w = 0;
        int h = 0;
        w = XMain.width / 2;
        h = (XMain.height << 1) / 5;
        switch (state) {
            case 3:
            case 4: {
                if (this.stepsInColumn <= this.maxSteps - 1 && this.comboCount > 0) {
                    // Step parity switches between two text styles, so the hint blinks once per
                    // step.
                    if (this.stepsInColumn % 2 == 0) {
                        TextUtils.drawText(this.canvas.hintTexts[0], w, h, 3, 33);
                        return;
                    } else {
                        TextUtils.drawText(this.canvas.hintTexts[0], w, h, 3, 32);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 6:
            case 7: {
                this.levelData.drawFrame(graphics, 14, 1, this.frameCounter, w, h);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Returns the logic state, which can differ from paintState during a switch.
     */
    public final int getState() {
        return this.state;
    }
}
