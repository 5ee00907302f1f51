/*
 * A balancing mini-game driven by a state machine. The host canvas calls onInput, update and
 * render each frame, and every change of state goes through switchState, which runs onExit and
 * then onEnter. The constructor starts in state 8, which loads sprites and works out the track
 * layout once, then hands over to state 0, a start banner. State 1 is play: an offset drifts away
 * from the track centre, the arrow keys push it back, and a bar fills while the offset stays near
 * the centre. The game then moves between scoring (2), failure (3), the result panel (4), the
 * records menu (5) and an unlock animation (7). The score, in canvas.spareCount, is shared with
 * the host and saved on entering state 4.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollGame {
    private MainGame canvas;
    private boolean hard;
    private ImageBank data;
    private boolean loaded;
    private long timeoutMillis;
    /**
     * Current state. It selects the branch taken in onInput, update, onEnter and onExit.
     */
    private int state;
    /**
     * State that render draws. It tracks state, except that switchState sets it to -2 for the
     * length of a switch.
     */
    private int prevState;
    private int zoneSize;
    private int zoneGap;
    private int zoneTwo;
    private int remainder;
    private int thresholdA;
    private int thresholdB;
    private int thresholdC;
    private int tick;
    private int centerX;
    private int originX;
    private int originY;
    private int pointerX;
    private int trackWidth;
    private int trackLeft;
    private int margin;
    private int segmentHeight;
    private int capHeight;
    private int trackHeight;
    private int speed;
    private int lastSpeed;
    private int speedStep;
    private int maxOffset;
    /**
     * Signed distance of the balance point from the track centre, limited to plus or minus
     * maxOffset. Reaching either limit in state 1 or 2 ends the run through state 3.
     */
    private int offset;
    private int lastOffset;
    private boolean movingLeft;
    private int phase;
    private int spriteId;
    /**
     * Animation length for each sprite phase 0 to 5, read while loading. States 1 and 3 use it to
     * wrap or end frameIndex.
     */
    private int[] frameCounts;
    private int frameIndex;
    /**
     * Frames that the scoring pose in state 2 is held, one entry for each phase 0 to 2.
     */
    private int[] holdFrames;
    private int popupIndex;
    private boolean[] popupActive;
    private int[] popupValue;
    private int[] popupX;
    private int[] popupVelX;
    private int[] popupY;
    private int[] popupVelY;
    private int[] popupAge;
    private String[] popupText;
    private int hintX;
    private int barY;
    /**
     * Bar fill, from 0 to trackLimit. barY is derived from it, so each change is followed by a
     * barY update.
     */
    private int dragDistance;
    private int trackLimit;
    private int faceIndex;
    private int faceSet;
    private int delayTicks;
    private int stepTotal;
    private int waitTicks;
    private int labelPadX;
    private int labelPadY;
    private int dragAccum;
    private int dragStep;
    private int repeatCount;
    private int stepCount;
    private int blinkTick;
    private int wordY;
    private int border;
    private int iconWidth;
    private String[] choiceLabels;
    private ScrollableTextPanel panel;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Symbols of the word the player must key in hard mode. It is regenerated each time the bar
     * becomes full, and its length scales the hard-mode score.
     */
    private short[] wordSequence;
    private short[][] wordTable;
    private int wordIndex;
    private int wordWidth;
    private int wordX;
    private int labelX;
    private String typedWord;
    private String currentLetter;
    private String currentWord;
    private int wordLength;
    private int wordCounter;
    private int hitX;
    private int hitY;
    private int[] choiceIds;
    private byte[] choiceFlags;
    private int choiceIndex;
    private int markerFrame;
    private int hitStreakA;
    private int hitStreakB;
    private int hitStreakC;
    private int hitStreakD;
    private int animLength;
    private int animFrame;

    /**
     * Starts in state 8 with prevState equal to it, so the first update loads resources. The popup
     * arrays and layout values exist only after that load, and onEnter for state 0 depends on
     * them.
     */
    public ScrollGame(MainGame canvas, ImageBank data, boolean hard) {
        this.state = 8;
        this.prevState = this.state;
        this.hard = hard;
        this.canvas = canvas;
        this.data = data;
        this.loaded = false;
    }

    /**
     * Sets up the state just stored by switchState. Each case resets only the fields that the new
     * state reads.
     */
    public final void onEnter() {
        switch (this.state) {
            case 0:
                this.hitStreakA = 0;
                this.hitStreakB = 0;
                this.hitStreakC = 0;
                this.hitStreakD = 0;
                this.markerFrame = 0;
                this.animFrame = 0;
                this.offset = 0;
                this.lastOffset = 0;
                this.lastSpeed = 0;
                this.speed = 0;
                this.dragDistance = 0;
                this.dragAccum = 0;
                this.stepCount = 0;
                this.repeatCount = 0;
                this.tick = 0;
                // Screen positions are taken from the current XMain size each round, so a round
                // that restarts from the records menu picks up the same layout.
                this.originX = XMain.width / 2;
                this.originY = (XMain.height * 3) / 4;
                this.canvas.badgeX = XMain.width / 2;
                this.canvas.badgeY = XMain.height / 8;
                this.canvas.timerX = -XMain.width / 2;
                this.canvas.timerY = XMain.height / 8;
                this.pointerX = this.centerX;
                // hintX and barY rely on hitX, hitY, iconWidth and trackLimit, which are set
                // during loading in state 8. Entering state 0 before that load would use zeros.
                this.hintX = this.hitX - (this.iconWidth * 3) / 4;
                this.barY = (this.hitY + this.trackLimit) - this.dragDistance;
                this.spriteId = 6;
                this.phase = 0;
                this.frameIndex = 0;
                this.choiceIndex = -1;
                this.wordLength = 1;
                this.wordCounter = 0;
                this.faceIndex = this.hard ? 1 : 0;
                this.faceSet = 3;
                this.popupIndex = 0;
                this.canvas.spareCount = 0;
                this.canvas.floatingText = "";
                // Clears all five popup slots, the same ring that addPopup fills and updatePopups
                // ages.
                for (int i = 0; i < 5; i++) {
                    this.popupActive[i] = false;
                    this.popupValue[i] = 0;
                    this.popupX[i] = XMain.width / 2;
                    this.popupVelX[i] = 0;
                    this.popupY[i] = (XMain.height << 1) / 5;
                    this.popupVelY[i] = 0;
                    this.popupAge[i] = 0;
                    this.popupText[i] = "";
                }
                this.stepTotal = 0;
                this.waitTicks = 0;
                // A random wait before the banner starts, counted in update ticks against
                // waitTicks.
                this.delayTicks = this.canvas.randomRange(0, 10);
                this.choiceIds = null;
                // Hard mode reads five score and flag slots, easy mode reads one. The count
                // matches the last argument passed to saveScore in state 4.
                if (this.hard) {
                    this.choiceIds = this.canvas.loadScores(5);
                    this.choiceFlags = this.canvas.loadFlags(5);
                } else {
                    this.choiceIds = this.canvas.loadScores(1);
                    this.choiceFlags = this.canvas.loadFlags(1);
                }
                // Only easy mode is timed, with a 60000 ms countdown; its expiry is checked in
                // update state 1 through canvas.elapsedTime. Hard mode runs until a failure.
                if (!this.hard) {
                    this.canvas.startRound(29, 0, 16, 0);
                    this.timeoutMillis = 60000L;
                    this.canvas.startCountdown(this.timeoutMillis);
                } else {
                    this.canvas.startRound(29, 0, 16, 0);
                    this.canvas.badgeLoop = false;
                }
                this.canvas.initBanner();
                this.canvas.exitGameView();
                if (this.canvas.getMusicOn()) {
                    this.canvas.loopMusic(1);
                    return;
                }
                return;
            case 1:
                this.blinkTick = 0;
                this.speedStep = 1;
                // Sprite 6 is used for an offset at or left of the centre and sprite 7 for one
                // right of it, the same rule update applies each step.
                this.spriteId = this.offset <= 0 ? 6 : 7;
                this.updateDirection();
                // Sets the banner's blink counter one step short of bannerSteps when play starts
                // or resumes.
                this.canvas.blinkCount = this.canvas.bannerSteps - 1;
                return;
            case 2:
                this.spriteId = 5;
                // In hard mode the phase comes from the finished word's length: mapRange results
                // 1, 2 and 3 select phases 0, 1 and 2. Any other result leaves phase as it was.
                int wordBonus = this.hard ? MainGame.mapRange(this.wordSequence.length, 1, 6, 1, 3) : -1;
                // Easy-mode bands, with trackLimit 100 and so zoneSize 25: a fill of 26 to 49
                // gives phase 0, 50 to 74 gives phase 1, and 75 or more gives phase 2. The OK key
                // is accepted only above zoneSize, so fills of 25 or less never get here.
                int goodStart = this.hard ? 0 : this.zoneSize + this.zoneGap;
                int goodEnd = goodStart + this.zoneTwo;
                // The last easy-mode branch has no range test, so any fill outside the first two
                // bands scores as phase 2.
                if ((!this.hard && this.dragDistance > this.zoneSize && this.dragDistance < goodStart) || (this.hard && wordBonus == 1)) {
                    this.phase = 0;
                    this.speedStep = 1;
                } else if ((!this.hard && this.dragDistance >= goodStart && this.dragDistance < goodEnd) || (this.hard && wordBonus == 2)) {
                    this.phase = 1;
                    this.speedStep = 1;
                } else if (!this.hard || (this.hard && wordBonus == 3)) {
                    this.phase = 2;
                    this.speedStep = 1;
                }
                // Each commit empties the bar, so the next score must be built up from zero.
                this.dragDistance = 0;
                this.barY = (this.hitY + this.trackLimit) - this.dragDistance;
                // movingLeft is set from the side the pointer is on, so the drift keeps pushing
                // outward while the pose is held. At the centre the previous direction stays.
                if (this.pointerX < this.centerX) {
                    this.movingLeft = true;
                } else if (this.pointerX > this.centerX) {
                    this.movingLeft = false;
                }
                this.frameIndex = 0;
                this.stepCount = 0;
                return;
            case 3:
                // An easy-mode failure costs 100 points through a popup. updateScoreText later
                // clamps a negative total to 0.
                if (!this.hard) {
                    addPopup(-100);
                }
                // Phase 4 is the failure animation; update state 3 plays it to the last frame
                // before deciding where to go next.
                this.phase = 4;
                // The side sprite is picked from offset against maxOffset: at or beyond the right
                // limit it is 7, otherwise 6.
                this.spriteId = this.offset >= this.maxOffset ? 7 : 6;
                this.frameIndex = 0;
                return;
            case 4:
                // Builds the result panel at three quarters of the screen width, 3.5 font heights
                // tall, centred on both axes.
                this.panel = null;
                if (this.hard) {
                    this.choiceLabels = ImageBank.getChoices(11);
                } else {
                    this.choiceLabels = ImageBank.getChoices(3);
                }
                this.panelWidth = (XMain.width * 3) / 4;
                this.panelX = (XMain.width - this.panelWidth) / 2;
                this.panelHeight = (this.canvas.fontHeight * 7) / 2;
                this.panelY = (XMain.height - this.panelHeight) / 2;
                this.panel = new ScrollableTextPanel(this.panelX, this.panelY, this.panelWidth, this.panelHeight, false);
                // choiceIndex comes from MainGame.findRank in update. The paths into state 4 are
                // taken only when it is 0 or more, so it is a valid index into the label list.
                String returnResult = this.choiceLabels[this.choiceIndex];
                // Appends label 4 after a "|" separator for first place, only while hardUnlocked2
                // is false, and sets the flag so this happens once.
                if (this.choiceIndex == 0 && !this.canvas.hardUnlocked2) {
                    this.canvas.hardUnlocked2 = true;
                    returnResult = returnResult + "|" + this.canvas.getLabel(4);
                }
                this.panel.setText(returnResult, 0, -1);
                this.panel.setColors(-1, 216920);
                this.panel.scrollBy(2);
                // Saves the score together with the loaded ids and flags. The last argument is the
                // slot count, the same one used to load them in state 0.
                this.canvas.saveScore(this.choiceFlags, this.choiceIds, (byte) 7, this.canvas.spareCount, this.hard ? 5 : 1);
                return;
            case 5:
                this.canvas.setupRecordsMenu();
                this.canvas.badgeSprite = -1;
                this.panel = null;
                // The records panel spans the full width at a quarter of the screen height,
                // centred vertically: (H - H/4) / 2.
                this.panel = new ScrollableTextPanel(0, (XMain.height - XMain.height / 4) / 2, XMain.width, XMain.height / 4, false);
                this.panel.setColors(0, 16711680);
                return;
            case 8:
            default:
                return;
        }
    }

    /**
     * Cleanup for the state being left. Only leaving state 8, after loading, has an effect.
     */
    public final void onExit() {
        switch (this.state) {
            case 7:
            default:
                return;
            case 8:
                // Leaves the game view that state 8 entered for loading and marks the game as
                // playing.
                this.canvas.exitGameView();
                this.canvas.setPlaying(true);
                return;
        }
    }

    /**
     * Reads one key per frame from the canvas, preferring a new press, then a repeat, then a
     * release. Only states 1 and 2 look at repeats and releases.
     */
    public final void onInput() {
        boolean pressed = false;
        boolean repeated = false;

        switch (this.state) {
            case 0:
                // In the banner and failure states, the cancel key is the only key handled; it
                // sends the canvas to its state 11.
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_CANCEL:
                        this.canvas.setState(11);
                        return;
                }
                return;
            case 1:
                // A release is also processed; because it is neither a press nor a repeat, it
                // clears repeatCount and dragAccum.
                int key = this.canvas.inputPressed;
                if (key != XMain.INPUT_NONE) {
                    pressed = true;
                } else {
                    key = this.canvas.inputRepeated;
                    if (key != XMain.INPUT_NONE) {
                        repeated = true;
                    } else {
                        key = this.canvas.inputReleased;
                        if (key == XMain.INPUT_NONE) {
                            return;
                        }
                    }
                }
                switch (key) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // In easy mode, OK or fire commits a score only when the bar is above the
                        // first quarter; otherwise the key is ignored.
                        if (!this.hard && this.dragDistance > this.zoneSize) {
                            switchState(2);
                        }
                        return;
                    case XMain.INPUT_CANCEL:
                        this.canvas.setState(11);
                        return;
                    case XMain.INPUT_LEFT:
                    case XMain.INPUT_RIGHT:
                        // In hard mode the arrows stop working once the bar is full, so the player
                        // must type the word while the drift continues unopposed.
                        if (this.hard && this.dragDistance >= this.trackLimit) {
                            return;
                        }
                        // holding the key speeds up the push
                        if (!pressed && repeated) {
                            this.repeatCount++;
                        } else {
                            this.repeatCount = 0;
                            this.dragAccum = 0;
                        }
                        // A fresh press adds nothing, and each repeat adds dragStep times the
                        // repeat count. With dragStep 20, the first three repeats bring dragAccum
                        // to 20, 60 and 120, so holding a key pushes harder and harder.
                        this.dragAccum += this.dragStep * this.repeatCount;
                        if (key == XMain.INPUT_LEFT) {
                            // When the push would carry a rightward speed below zero (speed from 0
                            // up to dragAccum), the drift direction flips and stepCount restarts,
                            // so acceleration begins again from one step.
                            if (!this.movingLeft && this.speed >= 0 && this.speed < this.dragAccum) {
                                this.stepCount = 0;
                                this.movingLeft = true;
                            }
                            this.speed -= this.dragAccum;
                            return;
                        } else {
                            // Mirror of the left case: a leftward speed that the push would carry
                            // past zero flips the drift to the right and restarts stepCount.
                            if (this.movingLeft && this.speed <= 0 && (-this.speed) < this.dragAccum) {
                                this.stepCount = 0;
                                this.movingLeft = false;
                            }
                            this.speed += this.dragAccum;
                            return;
                        }
                    case XMain.INPUT_NUM1:
                    case XMain.INPUT_NUM3:
                    case XMain.INPUT_NUM7:
                    case XMain.INPUT_NUM9:
                        // Diagonal number keys count only in hard mode with a full bar, and only
                        // on a fresh press; they are read from inputPressed again, so repeats and
                        // releases are ignored.
                        if (this.hard && this.dragDistance >= this.trackLimit) {
                            int myKey = this.canvas.inputPressed;
                            switch (myKey) {
                                case XMain.INPUT_NUM1:
                                case XMain.INPUT_NUM3:
                                case XMain.INPUT_NUM7:
                                case XMain.INPUT_NUM9:
                                    if (this.wordIndex < this.wordSequence.length) {
                                        // Keys NUM1, NUM3, NUM7 and NUM9 stand for symbols 1, 3, 7
                                        // and 9.
                                        // One wrong key ends the run in state 3, and finishing the
                                        // word commits through state 2.
                                        if (this.wordSequence[this.wordIndex] != myKey - XMain.INPUT_NUM0) {
                                            switchState(3);
                                            return;
                                        }
                                        this.wordIndex++;
                                        // After a correct symbol, currentLetter shows the next one
                                        // and typedWord is rebuilt from every symbol entered so
                                        // far.
                                        if (this.wordIndex < this.wordSequence.length) {
                                            this.currentLetter = "" + this.wordSequence[this.wordIndex];
                                            this.typedWord = "";
                                            for (int i = 0; i < this.wordIndex; i++) {
                                                this.typedWord = this.typedWord + this.wordSequence[i];
                                            }
                                            TextUtils.textWidth(this.typedWord, 26);
                                            return;
                                        } else {
                                            switchState(2);
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                            }
                        }
                        return;
                }
                return;
            case 2:
                // Same key priority as in state 1. While a pose is held only cancel and the arrows
                // work, so the player can keep correcting the drift.
                int key2 = this.canvas.inputPressed;
                if (key2 != XMain.INPUT_NONE) {
                    pressed = true;
                } else {
                    key2 = this.canvas.inputRepeated;
                    if (key2 != XMain.INPUT_NONE) {
                        repeated = true;
                    } else {
                        key2 = this.canvas.inputReleased;
                        if (key2 == XMain.INPUT_NONE) {
                            return;
                        }
                    }
                }
                switch (key2) {
                    case XMain.INPUT_CANCEL:
                        this.canvas.setState(11);
                        return;
                    case XMain.INPUT_LEFT:
                    case XMain.INPUT_RIGHT:
                        // Same pushing rule as in state 1, but there is no bar check here.
                        if (!pressed && repeated) {
                            this.repeatCount++;
                        } else {
                            this.repeatCount = 0;
                            this.dragAccum = 0;
                        }
                        this.dragAccum += this.dragStep * this.repeatCount;
                        if (key2 == XMain.INPUT_LEFT) {
                            if (!this.movingLeft && this.speed >= 0 && this.speed < this.dragAccum) {
                                this.stepCount = 0;
                                this.movingLeft = true;
                            }
                            this.speed -= this.dragAccum;
                            return;
                        } else {
                            if (this.movingLeft && this.speed <= 0 && (-this.speed) < this.dragAccum) {
                                this.stepCount = 0;
                                this.movingLeft = false;
                            }
                            this.speed += this.dragAccum;
                            return;
                        }
                    default:
                        return;
                }
            case 3:
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_CANCEL:
                        this.canvas.setState(11);
                        return;
                }
                return;
            case 4:
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        switchState(5);
                        return;
                    case XMain.INPUT_CANCEL:
                        this.canvas.setState(11);
                        return;
                }
                return;
            case 5:
                switch (this.canvas.inputPressed) {
                    case XMain.INPUT_OK:
                    case XMain.INPUT_FIRE:
                        // From the records menu, OK restarts the round in state 0 if the records
                        // list has no enabled entries; otherwise it leaves to the main menu.
                        if (this.canvas.recordsList.countEnabled() == 0) {
                            switchState(0);
                            return;
                        } else {
                            this.canvas.exitToMenu();
                            return;
                        }
                    case XMain.INPUT_CANCEL:
                        return;
                    case XMain.INPUT_UP:
                    case XMain.INPUT_DOWN:
                        this.canvas.handleRecordsInput();
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Advances one frame of the current state. It may call switchState, after which it returns,
     * except in state 3, which still counts one more frame.
     */
    public final void update() {
        this.stepTotal++;
        switch (this.state) {
            case 0:
                this.waitTicks++;
                // Counts up to the random delay from onEnter, then steps the banner until its
                // blink count passes blinkLimit and play starts.
                if (this.waitTicks >= this.delayTicks) {
                    this.canvas.tickBanner();
                    if (this.canvas.blinkCount >= this.canvas.blinkLimit + 1) {
                        switchState(1);
                        if (!this.hard) {
                            this.canvas.startCountdown(this.timeoutMillis);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                this.blinkTick++;
                this.canvas.tickBanner();
                // In easy mode, when the countdown runs out, the score is ranked: no rank leads to
                // the records menu (5), a new first place not yet unlocked leads to the unlock
                // animation (7), any other rank to the result panel (4).
                if (!this.hard && this.canvas.elapsedTime <= 0) {
                    updateScoreText();
                    this.choiceIndex = MainGame.findRank(this.choiceIds, this.canvas.spareCount);
                    if (this.choiceIndex < 0) {
                        switchState(5);
                        return;
                    } else if (this.choiceIndex == 0 && !this.hard && !this.canvas.hardUnlocked2) {
                        this.canvas.unlockLevel(1);
                        switchState(7);
                        return;
                    } else {
                        switchState(4);
                        return;
                    }
                } else if (Math.abs(this.offset) >= this.maxOffset) {
                    switchState(3);
                    return;
                } else {
                    updatePopups();
                    if (!this.hard) {
                        this.canvas.updateCountdown();
                    }
                    this.updateDirection();
                    // The motion steps on every second update, when tick was odd before the
                    // increment, so the game moves at half the frame rate.
                    if (this.tick++ % 2 != 0) {
                        this.stepCount++;
                        int direction = this.movingLeft ? -1 : 1;
                        // Speed grows by speedStep times stepCount each step, and the offset is
                        // the average of the old and new speeds. From rest moving right: steps 1,
                        // 2 and 3 give speeds 1, 3 and 6 and offsets 0, 2 and 4, so the drift
                        // speeds up until a key push reverses it.
                        this.speed = this.lastSpeed + (this.speedStep * direction * this.stepCount);
                        this.offset = (this.speed + this.lastSpeed) / 2;
                        // Only the side being moved toward is limited, so the offset stops at plus
                        // or minus maxOffset, which the next update treats as a failure.
                        if (direction * this.offset > this.maxOffset) {
                            this.offset = direction * this.maxOffset;
                        }
                        // Scales the offset onto half the track plus one pixel. With trackWidth
                        // 100 and maxOffset 50, an offset of 50 gives centerX + 51, which the
                        // lines below clamp to the track's right edge.
                        this.pointerX = this.centerX + ((this.offset * (this.trackWidth / 2 + 1)) / this.maxOffset);
                        if (this.pointerX < this.trackLeft) {
                            this.pointerX = this.trackLeft;
                        } else if (this.pointerX > this.trackLeft + this.trackWidth) {
                            this.pointerX = this.trackLeft + this.trackWidth;
                        }
                        int absOffset = 0;
                        if ((absOffset = Math.abs(this.offset)) < this.maxOffset) {
                            // the bar fills near the centre and drains far from it
                            int deltaDrag;
                            if (absOffset <= this.capHeight / 2) {
                                deltaDrag = 2;
                                this.markerFrame = 0;
                            } else if (absOffset <= this.capHeight / 2 + this.segmentHeight) {
                                deltaDrag = 0;
                                this.markerFrame = 0;
                            } else {
                                deltaDrag = -5;
                                this.markerFrame++;
                            }
                            // In hard mode a full bar stays frozen until the word is completed or
                            // failed, because only reaching state 2 empties it.
                            if (!this.hard || this.dragDistance < this.trackLimit) {
                                this.dragDistance += deltaDrag;
                                if (this.dragDistance < 0) {
                                    this.dragDistance = 0;
                                } else if (this.dragDistance > this.trackLimit) {
                                    this.dragDistance = this.trackLimit;
                                }
                                // A full bar in hard mode builds a new word and places its label
                                // box; drawWord then shows it and onInput checks key presses
                                // against it.
                                if (this.hard && this.dragDistance >= this.trackLimit) {
                                    this.currentWord = "";
                                    this.currentLetter = "";
                                    this.typedWord = "";
                                    this.blinkTick = 0;
                                    int pick = 0;
                                    int highWord = this.wordTable[0].length;
                                    this.wordSequence = null;
                                    // The word grows by one symbol after wordLength + 1 words of
                                    // each length, up to six symbols. The count is one higher at
                                    // length 1, where the counter starts at 0: words of length 1
                                    // appear twice, length 2 three times, length 3 four times, and
                                    // so on.
                                    if (this.wordCounter > this.wordLength) {
                                        if (this.wordLength + 1 <= 6) {
                                            this.wordLength++;
                                        }
                                        this.wordCounter = 0;
                                    }
                                    this.wordCounter++;
                                    this.wordSequence = new short[this.wordLength];
                                    // Each symbol is drawn at random from the first row of the
                                    // table loaded from data table 2; currentWord joins their
                                    // decimal forms.
                                    for (int i = 0; i < this.wordLength; i++) {
                                        pick = this.canvas.randomRange(0, highWord);
                                        this.wordSequence[i] = this.wordTable[0][pick];
                                        this.currentWord = this.currentWord + this.wordSequence[i];
                                    }
                                    this.wordWidth = TextUtils.textWidth(this.currentWord, 26);
                                    // The box is the text width plus labelPadX on each side,
                                    // centred horizontally at four fifths of the screen height. If
                                    // its bottom would come within 5 px of the screen edge, it is
                                    // moved up so that it ends 5 px above.
                                    int wordBoxW = this.wordWidth + (this.labelPadX << 1);
                                    int wordBoxX = (XMain.width - wordBoxW) / 2;
                                    int wordBoxY = (XMain.height << 2) / 5;
                                    int wordBoxH = TextUtils.fontHeight(26) + (this.labelPadY << 1);
                                    if ((wordBoxY + wordBoxH) + 5 > XMain.height) {
                                        wordBoxY = (XMain.height - wordBoxH) - 5;
                                    }
                                    this.wordY = wordBoxY;
                                    this.wordX = wordBoxX;
                                    this.wordIndex = 0;
                                    this.currentLetter = "" + this.wordSequence[this.wordIndex];
                                    // Centres the text inside the box, which works out to wordX
                                    // plus labelPadX.
                                    this.labelX = this.wordX + ((wordBoxW - this.wordWidth) / 2);
                                }
                            }
                        }
                        // The fill's top edge rises as the bar fills: barY is hitY + trackLimit
                        // when empty and hitY when full.
                        this.barY = (this.hitY + this.trackLimit) - this.dragDistance;
                        int absOffset2 = 0;
                        if ((absOffset2 = Math.abs(this.offset)) < this.maxOffset) {
                            int newPhase;
                            // The animation phase uses the same bands as the bar: exactly centred
                            // is 0, within half the cap is 1, within the next segment is 2, beyond
                            // that is 3.
                            if (absOffset2 == 0) {
                                newPhase = 0;
                            } else if (absOffset2 <= this.capHeight / 2) {
                                newPhase = 1;
                            } else if (absOffset2 <= this.capHeight / 2 + this.segmentHeight) {
                                newPhase = 2;
                            } else {
                                newPhase = 3;
                            }
                            this.spriteId = this.offset <= 0 ? 6 : 7;
                            // A new phase restarts its animation. Otherwise frames advance
                            // (wrapping at frameCounts) only while the offset is positive and
                            // growing; in all other cases they step back toward frame 0.
                            if (this.phase != newPhase) {
                                this.phase = newPhase;
                                this.frameIndex = 0;
                            } else if (this.lastOffset <= 0 || this.lastOffset >= this.offset) {
                                if (this.frameIndex - 1 >= 0) {
                                    this.frameIndex--;
                                }
                            } else {
                                this.frameIndex = ++this.frameIndex % this.frameCounts[this.phase];
                            }
                        }
                        this.lastSpeed = this.speed;
                        this.lastOffset = this.offset;
                        // The face on the bar is refreshed on odd motion steps and alternates
                        // between two frames as the streak count goes up.
                        if (this.stepCount % 2 != 0) {
                            // In easy mode barY is compared with three thresholds set during
                            // loading. With trackLimit 100, a fill up to 25 uses face set 3, up to
                            // 50 uses set 4, up to 75 uses set 5, and more uses set 6.
                            if (!this.hard && this.barY >= this.thresholdA) {
                                this.hitStreakA++;
                                this.hitStreakB = 0;
                                this.hitStreakC = 0;
                                this.hitStreakD = 0;
                                this.faceIndex = this.hitStreakA % 2 == 0 ? 1 : 0;
                                this.faceSet = 3;
                                return;
                            } else if (!this.hard && this.barY >= this.thresholdB) {
                                this.hitStreakA = 0;
                                this.hitStreakB++;
                                this.hitStreakC = 0;
                                this.hitStreakD = 0;
                                this.faceIndex = this.hitStreakB % 2 == 0 ? 3 : 2;
                                this.faceSet = 4;
                                return;
                            } else if (!this.hard && this.barY >= this.thresholdC) {
                                this.hitStreakA = 0;
                                this.hitStreakB = 0;
                                this.hitStreakC++;
                                this.hitStreakD = 0;
                                this.faceIndex = this.hitStreakC % 2 == 0 ? 5 : 4;
                                this.faceSet = 5;
                                return;
                            } else if (!this.hard && this.barY >= 0) {
                                this.hitStreakA = 0;
                                this.hitStreakB = 0;
                                this.hitStreakC = 0;
                                this.hitStreakD++;
                                this.faceIndex = this.hitStreakD % 2 == 0 ? 7 : 6;
                                this.faceSet = 6;
                                return;
                            } else if (!this.hard || this.dragDistance < this.trackLimit) {
                                if (this.hard && this.dragDistance < this.trackLimit) {
                                    this.faceSet = 3;
                                    this.faceIndex = 0;
                                    return;
                                }
                                return;
                            } else {
                                this.hitStreakA = 0;
                                this.hitStreakB = 0;
                                this.hitStreakC = 0;
                                this.hitStreakD++;
                                this.faceSet = 6;
                                if (this.hitStreakD % 2 == 0) {
                                    this.faceIndex = 7;
                                    return;
                                } else {
                                    this.faceIndex = 6;
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            case 2:
                // Holds the scoring pose. Drift continues, but the bar does not change and the
                // pointer is not clamped in this state.
                this.frameIndex++;
                if (Math.abs(this.offset) >= this.maxOffset) {
                    switchState(3);
                    return;
                } else if (this.frameIndex > this.holdFrames[this.phase] - 1) {
                    int gained = 0;
                    // mapRange receives the distance from the track end. A better phase and a more
                    // centred offset give more points, between ranges 5–15, 15–30 and 20–60 for
                    // phases 0, 1 and 2.
                    if (this.phase == 0) {
                        gained = MainGame.mapRange(this.maxOffset - Math.abs(this.offset), 0, this.maxOffset, 5, 15);
                    } else if (this.phase == 1) {
                        gained = MainGame.mapRange(this.maxOffset - Math.abs(this.offset), 0, this.maxOffset, 15, 30);
                    } else if (this.phase == 2) {
                        gained = MainGame.mapRange(this.maxOffset - Math.abs(this.offset), 0, this.maxOffset, 20, 60);
                    }
                    // In hard mode the award is multiplied by the number of symbols typed, so
                    // longer words score more.
                    if (this.hard) {
                        gained *= this.wordSequence.length;
                    }
                    addPopup(gained);
                    switchState(1);
                    return;
                } else {
                    updatePopups();
                    if (!this.hard) {
                        this.canvas.updateCountdown();
                    }
                    this.updateDirection();
                    if (this.tick++ % 2 != 0) {
                        this.stepCount++;
                        int direction2 = this.movingLeft ? -1 : 1;
                        this.speed = this.lastSpeed + (this.speedStep * direction2 * this.stepCount);
                        this.offset = (this.speed + this.lastSpeed) / 2;
                        if (direction2 * this.offset > this.maxOffset) {
                            this.offset = direction2 * this.maxOffset;
                        }
                        this.pointerX = this.centerX + ((this.offset * (this.trackWidth / 2 + 1)) / this.maxOffset);
                        this.lastSpeed = this.speed;
                        this.lastOffset = this.offset;
                        return;
                    }
                    return;
                }
            case 3:
                updatePopups();
                // When the failure animation reaches its last frame, the score is ranked with the
                // same outcomes as when the easy-mode timer runs out. Phase 5 is set before
                // switching, and states 4 and 5 keep counting frames for it.
                if (this.frameIndex == this.frameCounts[this.phase] - 1) {
                    updateScoreText();
                    this.choiceIndex = MainGame.findRank(this.choiceIds, this.canvas.spareCount);
                    this.phase = 5;
                    this.frameIndex = 0;
                    if (this.choiceIndex < 0) {
                        switchState(5);
                    } else if (this.choiceIndex == 0 && !this.hard && !this.canvas.hardUnlocked2) {
                        this.canvas.unlockLevel(1);
                        switchState(7);
                        return;
                    } else {
                        switchState(4);
                    }
                }
                this.frameIndex++;
                return;
            case 4:
                this.canvas.updateScroll();
                this.panel.scrollTick();
                // Phase 5 is reached only through a failure, so the frame counter runs in the
                // result and records screens only after one.
                if (this.phase == 5) {
                    this.frameIndex++;
                    return;
                }
                return;
            case 5:
                if (this.phase == 5) {
                    this.frameIndex++;
                }
                this.canvas.updateScroll();
                updatePopups();
                return;
            case 6:
            default:
                return;
            case 7:
                this.canvas.updateScroll();
                updatePopups();
                this.frameIndex++;
                // Advances the unlock animation on every second update until animLength - 1, then
                // shows the result panel. With animLength 4, three advances take about six
                // updates.
                if (this.animFrame < this.animLength - 1) {
                    if (this.tick++ % 2 == 0) {
                        this.animFrame++;
                        return;
                    }
                    return;
                }
                switchState(4);
                return;
            case 8:
                if (this.canvas.getMusicOn()) {
                    this.canvas.stopMusic();
                }
                // Loading runs only once for each instance; a later return to state 8 only stops
                // the music and restarts the round.
                if (!this.loaded) {
                    this.canvas.enterGameView();
                    this.data.clear();
                    this.data.registerSprite(4);
                    this.data.registerSprite(5);
                    this.data.registerSprite(6);
                    this.data.registerSprite(7);
                    this.data.registerSprite(25);
                    this.data.registerSprite(26);
                    this.data.registerSprite(27);
                    this.data.registerSprite(28);
                    this.data.registerTiles(29, MainGame.PALETTE_BLUE, MainGame.PALETTE_BROWN);
                    this.data.registerTiles(16, MainGame.PALETTE_BLUE, MainGame.PALETTE_BROWN);
                    this.data.registerSprite(38);
                    this.data.registerSprite(13);
                    this.data.registerSprite(9);
                    this.data.registerSprite(18);
                    this.data.registerSprite(35);
                    this.data.registerSprite(32);
                    this.data.registerSprite(33);
                    this.data.registerSprite(15);
                    this.data.registerSprite(31);
                    this.data.registerSprite(40);
                    this.data.selectLayer(2);
                    this.canvas.preloadSounds();
                    this.data.commit();
                    this.canvas.loadTexts();
                    // Frame counts and hold lengths are read from data values 6 and 5 after
                    // commit.
                    this.frameCounts = null;
                    this.holdFrames = null;
                    this.frameCounts = new int[6];
                    for (int i = 0; i < this.frameCounts.length; i++) {
                        this.frameCounts[i] = this.data.getValue(6, i);
                    }
                    this.holdFrames = new int[3];
                    for (int i = 0; i < this.holdFrames.length; i++) {
                        this.holdFrames[i] = this.data.getValue(5, i);
                    }
                    this.animLength = this.data.getValue(31, 0);
                    // Track geometry is taken from sprite bounds. Element 2 of the sprite 4
                    // bounds, minus 16, becomes trackHeight, and element 3 of another frame of the
                    // same sprite becomes the bar's travel, trackLimit.
                    this.trackHeight = this.data.getSpriteBounds(4, 1, 0)[2] - 16;
                    this.iconWidth = this.data.getSpriteBounds(4, 2, 0)[2];
                    int[] bounds = this.data.getSpriteBounds(28, 0, 0);
                    this.labelPadX = bounds[2];
                    this.labelPadY = bounds[3];
                    this.border = this.data.getSpriteBounds(9, 8, 0)[2];
                    this.trackLimit = this.data.getSpriteBounds(4, 2, 1)[3];
                    // The track splits into a centre cap, two side segments and two margins. With
                    // trackHeight 100: capHeight 20, segmentHeight 20, margin 20, so trackWidth is
                    // 100, nearly equal to trackHeight once rounded.
                    this.capHeight = this.trackHeight / 5;
                    this.segmentHeight = (this.trackHeight - this.capHeight) / 4;
                    this.margin = (this.trackHeight - this.capHeight - (this.segmentHeight << 1)) / 2;
                    this.trackWidth = (this.margin << 1) + (this.segmentHeight << 1) + this.capHeight;
                    // The track is centred on screen. centerX sits one pixel right of its middle,
                    // the same reference that updateDirection and the pointer formula use.
                    this.trackLeft = (XMain.width - this.trackWidth) / 2;
                    this.centerX = (this.trackLeft + this.trackWidth / 2) + 1;
                    this.speedStep = 1;
                    this.dragStep = 20;
                    // Half the track is the failure limit. With trackWidth 100, an offset of 50 on
                    // either side ends the run.
                    this.maxOffset = this.trackWidth / 2;
                    this.hitX = (XMain.width * 6) / 7;
                    this.hitY = (XMain.height << 1) / 5;
                    // The bar is split into quarter-sized zones, with the rounding remainder as
                    // the top zone. With trackLimit 102, zoneSize is 25 and remainder is 27, so
                    // the thresholds are hitY + 27, + 52 and + 77.
                    this.zoneSize = this.trackLimit / 4;
                    this.zoneGap = this.zoneSize;
                    this.zoneTwo = this.zoneSize;
                    this.remainder = this.trackLimit - this.zoneSize * 3;
                    this.thresholdC = this.hitY + this.remainder;
                    this.thresholdB = this.thresholdC + this.zoneTwo;
                    this.thresholdA = this.thresholdB + this.zoneGap;
                    this.wordTable = this.data.loadTable(2);
                    this.popupActive = null;
                    this.popupValue = null;
                    this.popupX = null;
                    this.popupVelX = null;
                    this.popupY = null;
                    this.popupVelY = null;
                    this.popupAge = null;
                    this.popupText = null;
                    // Five popup slots, matching the modulo used in addPopup and the loops in
                    // updatePopups and drawPopups.
                    this.popupActive = new boolean[5];
                    this.popupValue = new int[5];
                    this.popupX = new int[5];
                    this.popupVelX = new int[5];
                    this.popupY = new int[5];
                    this.popupVelY = new int[5];
                    this.popupAge = new int[5];
                    this.popupText = new String[5];
                    // Marked loaded before the music is created, so the resource block above is
                    // not repeated on a later visit.
                    this.loaded = true;
                    this.canvas.createMusic(1);
                }
                switchState(0);
                return;
        }
    }

    /**
     * Draws according to prevState. The play states share the same layer order (background,
     * floating score, marker, track, player sprite, popups) and then draw tiles on top.
     */
    public final void render(Graphics g) {
        // Draws by prevState, so the -2 set by switchState falls to default and nothing is drawn
        // mid-switch.
        switch (this.prevState) {
            case 0:
                drawBackground(g);
                if (!this.hard) {
                    this.canvas.paintFloatingText(g);
                }
                drawMarker(g);
                drawTrack(g);
                drawSprite(g);
                this.canvas.paintBanner(g);
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 1:
                drawBackground(g);
                if (!this.hard) {
                    this.canvas.paintFloatingText(g);
                }
                drawMarker(g);
                drawTrack(g);
                drawSprite(g);
                drawPopups();
                // The start banner stays on screen only during the first ten updates of play after
                // entering state 0, while tick is still at most 10.
                if (this.tick <= 10) {
                    this.canvas.paintBanner(g);
                }
                if (this.hard && this.dragDistance >= this.trackLimit) {
                    drawWord(g);
                }
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 2:
                drawBackground(g);
                if (!this.hard) {
                    this.canvas.paintFloatingText(g);
                }
                drawMarker(g);
                drawTrack(g);
                drawSprite(g);
                drawPopups();
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 3:
                drawBackground(g);
                if (!this.hard) {
                    this.canvas.paintFloatingText(g);
                }
                drawMarker(g);
                drawTrack(g);
                drawSprite(g);
                drawPopups();
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                return;
            case 4:
                g.setColor(216920);
                g.fillRect(0, 0, XMain.width, XMain.height);
                this.canvas.paintHud(g, false);
                // The panel frame is drawn border pixels larger on every side than the text panel
                // it surrounds.
                this.canvas.paintPanelBox(g, this.panelX - this.border, this.panelY - this.border, this.panelWidth + (this.border << 1), this.panelHeight + (this.border << 1), 9, false);
                this.panel.paint(g, 3);
                this.canvas.paintTiles(g, 0, 0, 2, 0);
                return;
            case 5:
                drawBackground(g);
                drawTrack(g);
                drawSprite(g);
                drawPopups();
                this.canvas.paintHud(g, true);
                if (this.hard && this.dragDistance >= this.trackLimit) {
                    drawWord(g);
                    return;
                }
                return;
            case 6:
            default:
                return;
            case 7:
                drawBackground(g);
                this.canvas.paintHud(g, false);
                drawMarker(g);
                drawTrack(g);
                drawSprite(g);
                drawPopups();
                this.canvas.paintTiles(g, -1, 0, 2, 0);
                // The unlock animation is drawn centred on the screen, over the frozen play scene.
                this.data.drawSprite(g, 35, 0, 0, XMain.width / 2, XMain.height / 2);
                this.data.drawSprite(g, 31, 0, this.animFrame, XMain.width / 2, XMain.height / 2);
                return;
        }
    }

    /**
     * Runs the exit handler of the old state and the entry handler of the new one. render draws
     * nothing while this happens, and afterwards prevState equals the new state.
     */
    private void switchState(int newState) {
        this.prevState = -2;
        onExit();
        // Asks for garbage collection between states, since entering a state may drop and rebuild
        // panels and arrays.
        System.gc();
        this.state = newState;
        onEnter();
        this.prevState = newState;
    }

    /**
     * Sets the drift direction between pushes. It returns early while a key is being held, or
     * while both the old and the new speeds are nonzero, so it acts only when the motion is at
     * rest or just stopped.
     */
    private void updateDirection() {
        if (this.repeatCount > 0) {
            return;
        }
        if (this.lastSpeed != 0 && this.speed != 0) {
            return;
        }
        if (this.pointerX < this.centerX) {
            if (this.speed < 0) {
                this.movingLeft = true;
            } else if (this.speed > 0) {
                this.movingLeft = false;
            }
        } else if (this.pointerX > this.centerX) {
            if (this.speed > 0) {
                this.movingLeft = true;
            } else if (this.speed < 0) {
                this.movingLeft = false;
            }
        } else {
            this.movingLeft = this.canvas.randomRange(0, 100) < 50;
        }
        // This last test decides the result: off centre, the drift is set to keep moving the
        // pointer away from the centre; exactly at the centre it picks a random side and restarts
        // acceleration from one step.
        if (this.pointerX == this.centerX) {
            this.movingLeft = this.canvas.randomRange(0, 100) < 50;
            this.stepCount = 0;
        } else {
            this.movingLeft = this.pointerX < this.centerX;
        }
    }

    /**
     * Draws the word badge and, on even blinkTick values, the next symbol to type, so the symbol
     * blinks at half the update rate.
     */
    private void drawWord(Graphics g) {
        this.canvas.paintBadge(g, this.wordX + 20, this.wordY);
        if (this.blinkTick % 2 == 0) {
            TextUtils.drawText(this.currentLetter, this.labelX, this.wordY - 6, 6, 26);
        }
    }

    /**
     * Clamps a negative score, for example after a -100 failure penalty, to 0, then shows it as
     * the floating text.
     */
    private void updateScoreText() {
        if (this.canvas.spareCount < 0) {
            this.canvas.spareCount = 0;
        }
        this.canvas.floatingText = "" + this.canvas.spareCount;
    }

    /**
     * Draws the track strip at a quarter of the screen height, with the marker at pointerX; the
     * marker's frame advances while the offset is in the drain zone.
     */
    private void drawMarker(Graphics g) {
        this.data.drawSprite(g, 4, 1, 0, XMain.width / 2, XMain.height / 4);
        this.data.drawSprite(g, 4, 7, this.markerFrame, this.pointerX, XMain.height / 4);
    }

    /**
     * Draws the bar frame at hitX and hitY, its bottom piece trackLimit lower, the fill column
     * rising to barY, and the face sprite beside it at hintX.
     */
    private void drawTrack(Graphics g) {
        this.data.drawSprite(g, 4, 2, 0, this.hitX, this.hitY);
        this.data.drawSprite(g, 4, 2, 1, this.hitX, this.hitY);
        this.data.drawSprite(g, 4, 2, 2, this.hitX, this.hitY + this.trackLimit);
        this.canvas.paintColumn(g, this.hitX, this.barY, this.dragDistance, 0, 0, 4, this.faceSet);
        this.data.drawSprite(g, 4, 8, this.faceIndex, this.hintX, this.barY);
    }

    private void drawSprite(Graphics g) {
        // The player sprite uses spriteId, phase and frameIndex together, so each state keeps
        // frameIndex within the frame count of the current phase.
        this.data.drawSprite(g, this.spriteId, this.phase, this.frameIndex, this.originX, this.originY);
    }

    private void drawBackground(Graphics g) {
        MainGame.fillScreen(g, 0);
        this.data.drawSprite(g, 4, 0, 0, 0, 0);
    }

    /**
     * Adds v to the score and starts a popup showing v.
     */
    private void addPopup(int v) {
        // An award that would pass 999 sets the score to 999 and shows no popup. Negative values
        // are added without a lower limit here.
        if (this.canvas.spareCount + v > 999) {
            this.canvas.spareCount = 999;
            return;
        }
        this.popupValue[this.popupIndex] = v;
        this.canvas.spareCount += this.popupValue[this.popupIndex];
        this.popupText[this.popupIndex] = "" + this.popupValue[this.popupIndex];
        this.popupActive[this.popupIndex] = true;
        this.popupX[this.popupIndex] = XMain.width / 2;
        this.popupY[this.popupIndex] = XMain.height / 2;
        // Each popup starts at the screen centre with random x and y velocities, so popups scatter
        // in different directions.
        this.popupVelX[this.popupIndex] = this.canvas.randomRange(-8, 4);
        this.popupVelY[this.popupIndex] = this.canvas.randomRange(-10, 5);
        this.popupAge[this.popupIndex] = 0;
        // The slot index wraps at 5, so a sixth popup reuses the oldest slot even if it is still
        // visible.
        this.popupIndex = ++this.popupIndex % 5;
    }

    /**
     * Draws the text of each active popup at its current position.
     */
    private void drawPopups() {
        for (int i = 0; i < 5; i++) {
            if (this.popupActive[i]) {
                StartupMenu.drawText(2, this.popupText[i], this.popupX[i], this.popupY[i]);
            }
        }
    }

    private void updatePopups() {
        for (int i = 0; i < 5; i++) {
            if (this.popupActive[i]) {
                // A popup moves ten times and is hidden on the eleventh update, when its age goes
                // past 10.
                if (++this.popupAge[i] > 10) {
                    this.popupActive[i] = false;
                } else {
                    this.popupX[i] += this.popupVelX[i];
                    this.popupY[i] += this.popupVelY[i];
                }
            }
        }
    }

    /**
     * Lets the host read the current state, which the constructor starts at 8 for loading.
     */
    public final int getState() {
        return this.state;
    }
}
