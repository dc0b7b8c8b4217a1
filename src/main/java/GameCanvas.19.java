/*
 * Runs the game's touch input, state switching and the result screens of several small timed
 * rounds on a MIDP Canvas, with nearly all data in static fields. Pointer callbacks store press,
 * drag and release points, rotated when the screen is turned, and set one-shot flags that the
 * hit-test helpers clear on use. setGameState places the units and starts clips, enterStage fills
 * the random values for a round, and updateTransition is called each frame to draw that round and
 * run its end sequence. Both setGameState and enterStage end with resetInput, so input from before
 * a switch never reaches the new state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields used below are static, so every instance and every static helper reads and writes the
 * same state.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {

    /**
     * Read as one area x, y, width, height, inside which enterStage picks random candidate points.
     */
    private static int[]        dataTable0;
    /**
     * Read in groups of four ints (x, y, width, height), each group one area a candidate point may
     * fall in.
     */
    private static int[]        pixelBuffer;
    static int[] cellColors;
    static int[] cellOffsets;
    /**
     * When it is 44, enterStage sets audioInterruptCount to 40, which raises the stage 6 choice
     * frames by 40 pixels.
     */
    public static int screenState = 0;
    private static int[]        columnY;
    private static int[]        columnState;
    private static short[]      charTable;
    private static byte[]       tileBytes;
    private static byte[]       byteTable;
    private static byte[][]     levelBytes;
    public static int[][]         playerStats;
    static Image backgroundImage;
    static Image splashImage;
    private Image animImage;
    static boolean assetsLoaded;
    private static boolean flagSubState;
    private static boolean soundSubState;
    private static boolean dirtyScreen;
    private static boolean dirtyHud;
    static int renderState;
    static int menuPage;
    static int transitionTimer;
    static boolean hasCheered;
    static boolean autoPlay;
    static boolean isInputActive;
    static int blinkCounter;
    private static boolean hideHud;
    private static boolean dragging;
    private static int menuState;
    private static Image overlayImage;
    private static boolean isHolding;
    private static boolean[] buttonPressed;
    private static boolean isRotating;
    private static boolean[] buttonPressed2;
    private static boolean isBattleTransitionActive;
    private static short[]      fontWidths;
    private static Image frameImage;
    private static boolean[] buttonReleased;
    private static boolean isScrollLocked;
    private static boolean[] buttonReleasedFlags;
    private static boolean aimingActive;
    private static boolean hideHud2;
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Five entries per level at currentLevel2 * 5 + slot; 0 means not awarded, and
     * checkStageCleared sets an entry to 1 when it awards it.
     */
    private static int[] bonusIds;
    /**
     * Holds two values per level, at 2 * currentLevel2 and 2 * currentLevel2 + 1, passed to
     * getSlotPosition.
     */
    private static int[] enemyY;
    static int currentLevel2;
    static int currentLevel4;
    private static Unit bonusUnit;
    /**
     * Scales the slot range in checkStageCleared as 10 * threshold, capped at 100.
     */
    private static int threshold;
    private static int targetX;
    private static int targetY;
    private static int[] autoSaveSlots;
    /**
     * checkStageCleared does nothing while this is 40 or more and always leaves it at 48 or 40, so
     * a second call returns at once until the value is below 40 again.
     */
    private static int bonusCooldown;

    // ==== Input ====
    private static int pointerStartX, pointerStartY;
    private static int dragX, dragY;
    private static int pointerX, pointerY;
    /**
     * isVibrating is a press waiting for consumeTap, pointerDown marks a drag in progress,
     * clickPending and isAudioLooping are the same release waiting for consumeClick and
     * consumeReleaseIn, and isAudioFading turns on the rotated coordinate mapping.
     */
    private static boolean isVibrating, pointerDown, clickPending, isAudioLooping, isAudioFading;

    static boolean needsRedraw2;
    /**
     * In stage 6 it holds the values 0 to 5 shifted by a random offset, one per entry.
     */
    private static int[] audioChannelVolumes;
    private static int audioPanX;
    private static int audioPanY;
    private static int audioPitch;
    static boolean dialogActive;
    private static boolean choiceA;
    private static boolean choiceB;
    private static boolean choiceC;
    private static boolean choiceD;
    private static boolean[] audioChannelActive;
    private static int animTimer;
    /**
     * Phase of the round end in updateTransition: 0 waits for confirmation, 1 shows the result,
     * and a higher value ends the round.
     */
    private static int audioEndTime;
    /**
     * Holds the stageId from enterStage, which picks the panel that updateTransition draws.
     */
    private static int audioLoopCount;
    static int levelIndex;
    private static int audioBufferFill;
    private static boolean introShown;
    private static boolean blinkSkipped;
    private static int animFrame2;
    private static boolean inputConfirmed;
    private static boolean roundOver;
    private static boolean isAudioPlayingMusic;
    private static boolean isAudioInterrupted;
    private static int audioInterruptCount;
    private static int audioFadeTimer;
    private static int audioFadeDuration;
    /**
     * Five entries for stage 7: one random slot holds 0 and the others hold 1 or 2.
     */
    private static int[] audioGainTable;
    private static boolean isMenuItemSelected;
    private static int optionCount;
    private static int listCursor;
    private static int optionMenuIndex;
    private static int optionMenuCount;
    private static int[] eventQueue;
    private static int[] eventTimes;
    private static boolean hintActive;
    private static int enemyCount;
    /**
     * Five x, y pairs for stage 6, placed by enterStage at least 60 apart.
     */
    private static int[] eventData;
    private static boolean[] enemyDead;
    private static int[] enemyHp;
    private static boolean[] bossDefeated;
    private static boolean[] menuItemFocusFlags;
    private static boolean burstActive;
    private static int burstCount;
    /**
     * Eight timers, all cleared when a burst starts in updateTransition.
     */
    private static int[] burstTimers;
    public static Sprite[]      sprites;
    static int gameState;
    public static Graphics screenGraphics = null;

    /**
     * Awards the first open bonus slot of the current level. A slot is taken only if it is still 0
     * and the entry before it is above 0, so slots fill in order. For threshold 7 the range is 70,
     * and for threshold 12 it is 120, capped to 100.
     */
    private static void checkStageCleared(boolean flag) {
        if (bonusCooldown >= 40) return;
        bonusCooldown = 48;

        int range = 10 * threshold;
        if (range > 100) {
            range = 100;
        }

        for(int slot = 0; slot < 5; ++slot) {
            // The position is computed for each slot checked, but it is stored only for the slot
            // that is awarded.
            int[] pos = getSlotPosition(slot, range, enemyY[currentLevel2 << 1], enemyY[(currentLevel2 << 1) + 1]);
            if (bonusIds[currentLevel2 * 5 + slot] == 0 && bonusIds[currentLevel2 * 5 + slot - 1] > 0) {
                currentLevel4++;
                targetX = pos[0];
                targetY = pos[1];
                autoSaveSlots[0] = 0;
                autoSaveSlots[1] = 0;
                // This replaces the 48 set above, so a call that awards a slot leaves the cooldown
                // at 40.
                bonusCooldown = 40;
              
                bonusUnit.sprite.play(2, -1);
                bonusIds[currentLevel2 * 5 + slot] = 1;
                break;
            }
        }
    }

    /**
     * The action codes are tested as separate ifs, not as a chain, and a code with no branch, such
     * as 3, does nothing.
     */
    private static void handleAction(int action) {
        if (action == 0) setSoftKeys(-1, -1, false);

        if (action == 1) {
            // maps the last pressed key to an unlock id
            int key = lastPressedKey();
            // A key not listed in the switch leaves id at 0, and that 0 is still passed to
            // canUnlock.
            int id = 0;
            switch (key) {
                case 1: case 8:  id = 21; break;
                case 2: case 14: id = 32; break;
                case 3: case 10: id = 23; break;
                case 4: case 12: id = 24; break;
                case 5: case 11: case 18: id = 25; break;
                case 19: id = 26; break;
            }
            // Only when the unlock succeeds does sprite 152 start its animation and the level
            // switch to 6.
            boolean val = Renderer.canUnlock(id);
            if (val) {
                sprites[152].startAnim(1, 0, -1, -1);
                setLevel(6);
            }
        }
        if (action == 2) Renderer.render(screenGraphics);
        if (action == 4) Renderer.setPaused(false);
        if (action == 5) Renderer.setPaused(true);
    }

    // ==== Input ====
    protected final void pointerPressed(int px, int py) {
        // rotated screen: swap axes
        if (isAudioFading) {
            // Rotated mapping: x takes py and y takes 480 - px, so a press at (100, 50) is stored
            // as (50, 380).
            pointerStartX = py;
            pointerStartY = 480 - px;;
        } else {
            pointerStartX = px;
            pointerStartY = py;
        }

        // Arms a tap and clears the drag and both release flags, so a release left from an earlier
        // gesture cannot be consumed after a new press.
        isVibrating = true;
        pointerDown = false;
        clickPending = false;
        // Renderer receives the raw coordinates, not the rotated ones stored above.
        Renderer.onPointerPressed(px, py);
        isAudioLooping = false;
    }

    protected final void pointerDragged(int px, int py) {
        if (isAudioFading) {
            dragX = py;
            dragY = 480 - px;
        } else {
            dragX = px;
            dragY = py;
        }
        // Once the pointer moves, the pending tap is dropped, so consumeTap fails for this
        // gesture.
        isVibrating = false;
        pointerDown = true;
        clickPending = false;
        Renderer.onPointerDragged(px, py);
        isAudioLooping = false;
    }

    protected final void pointerReleased(int px, int py) {
        if (isAudioFading) {
            pointerX = py;
            pointerY = 480 - px;
        } else {
            pointerX = px;
            pointerY = py;
        }

        isVibrating = false;      // touch ends
        pointerDown = false;      // drag ends
        clickPending = true; // arms consumeClick()
        Renderer.onPointerReleased(px, py);
        // Copies the true value just set, so one release can be consumed once by consumeClick and
        // once by consumeReleaseIn.
        isAudioLooping = clickPending;
    }

    private static void resetInput() {
        // -1000 lies outside any on-screen rectangle, so positions left from an earlier gesture
        // cannot pass a hit test.
        pointerStartX = pointerStartY = pointerX = pointerY = -1000;
        dragX = dragY = -1000;
        isVibrating = pointerDown = clickPending = isAudioLooping = false;
    }

    /**
     * Tests the press point with strict comparisons and clears the tap when it hits. For minX 10
     * and w 20, only x from 11 to 29 passes, so the edge pixels miss.
     */
    public static boolean consumeTap(int minX, int minY, int w, int h) {
        if (isVibrating && minX < pointerStartX && minY < pointerStartY && pointerStartX < minX + w && pointerStartY < minY  + h) {
            isVibrating = false;
            return true;
        }
        return false;
    }

    /**
     * Uses the same exclusive bounds as consumeTap but clears nothing, so it can be polled every
     * frame while the drag lasts.
     */
    public static boolean isDragInside(int minX, int minY, int w, int h) {
        return pointerDown && minX < dragX && minY < dragY  &&  dragX < minX + w  &&  dragY < minY  + h;
    }

    /**
     * Tests the release point with exclusive bounds and clears the release on a hit, so one
     * release matches at most one caller.
     */
    public static boolean consumeReleaseIn(int minX, int minY, int w, int h) {
        if (isAudioLooping && minX < pointerX && minY < pointerY && pointerX < minX + w && pointerY < minY  + h) {
            isAudioLooping = false;
            return true;
        }
        return false;
    }

    public static boolean isPressed() { return isVibrating; }
    public static boolean isDragging() { return pointerDown; }
    /**
     * One-shot: true only for the first call after a release, whatever the position.
     */
    private static boolean consumeClick() {
        if (clickPending) { clickPending = false; return true; }
        return false;
    }

    /**
     * Unlike the tap helpers, rect is [left, top, right, bottom] and the edges count as inside.
     */
    static boolean isPointInRect(int x, int y, int[] rect) {
        if (x < rect[0]) return false;
        if (x > rect[2]) return false;
        if (y < rect[1]) return false;
        if (y > rect[3]) return false;

        return true;
    }

    /**
     * Edges are inclusive, so rectangles that only touch still overlap: [0,0,10,10] and
     * [10,0,20,10] return true.
     */
    static boolean rectsOverlap(int[] rect, int[] rect2) {
        if (rect[0] > rect2[2]) return false;
        if (rect[2] < rect2[0]) return false;
        if (rect[1] > rect2[3]) return false;
        if (rect[3] < rect2[1]) return false;

        return true;
    }

    /**
     * These getters return the stored, possibly rotated, points, and -1000 after resetInput.
     */
    static int getPressX() { return pointerStartX; }
    static int getPressY() { return pointerStartY; }
    static int getReleaseX() { return pointerX; }
    static int getReleaseY() { return pointerY; }
    static int getDragX() { return dragX; }
    static int getDragY() { return dragY; }

    // ==== State management ====
    static void setGameState(int state) {
        gameState = state;
        // Clears any pending unit command on every state change.
        Unit.unitCommandType = -1;
        // State 1 puts each existing unit at the row found from its start entry and sets its phase
        // to 2. Only the first unit also locks scrolling and arms the clip for state 8.
        if (gameState == 1) {
            if (Unit.first != null) {
                int[] pos = Unit.findRow(Unit.firstStart[0]);
                Unit.first.setPosition(pos[0], pos[1]);
                Unit.first.setPhase(2);
                isScrollLocked = true;
                isAudioInterrupted = true;
            }
            if (Unit.second != null) {
                int[] pos = Unit.findRow(Unit.secondStart[0]);
                Unit.second.setPosition(pos[0], pos[1]);
                Unit.second.setPhase(2);
            }
            if (Unit.third != null) {
                int[] pos = Unit.findRow(Unit.thirdStart[0]);
                Unit.third.setPosition(pos[0], pos[1]);
                Unit.third.setPhase(2);
            }
            if (Unit.fourth != null) {
                int[] pos = Unit.findRow(Unit.fourthStart[0]);
                Unit.fourth.setPosition(pos[0], pos[1]);
                Unit.fourth.setPhase(2);
            }
            if (Unit.fifth != null) {
                int[] pos = Unit.findRow(Unit.fifthStart[0]);
                Unit.fifth.setPosition(pos[0], pos[1]);
                Unit.fifth.setPhase(2);
            }
            assetsLoaded = true;
            // Drops the splash image reference once play begins.
            splashImage = null;
        }
        // States 6 and 8 each play their clip once, gated by a flag that state 9 re-arms. Going to
        // 9 and then 6 plays clip 28, but entering 6 again without passing through 9 plays
        // nothing.
        if (gameState == 6 && isAudioPlayingMusic) {
            isAudioPlayingMusic = false;
            playClip(1, 28, false);
        }
        if (gameState == 8 && isAudioInterrupted) {
            isAudioInterrupted = false;
            playClip(0, 10, false);
        }
        if (gameState == 9) {
            isAudioPlayingMusic = true;
            isAudioInterrupted = true;
        }
        // Clears input so the touch that caused the change is not read again by the new state.
        resetInput();
    }

    /**
     * Enter a level/sub-state.
     */
    static void enterStage(int stageId) {
        // updateTransition reads this to choose which stage panel to draw.
        audioLoopCount = stageId;
        switch (stageId) {
            case 6:
                if (Unit.first.linkedUnit.subtype == 0) {
                    final int portraitCount3 = 6;
                    audioPitch = 6;
                    audioChannelVolumes = new int[portraitCount3]; 

                    // Each entry becomes (n - offset + 6) % 6. With offset 2 the entries are 4, 5,
                    // 0, 1, 2, 3.
                    int offset = randomRange(0, portraitCount3);
                    audioPanX = randomRange(0, portraitCount3);
                    audioPanY = randomRange(0, portraitCount3);

                    while (audioPanY == audioPanX) audioPanY = randomRange(0, portraitCount3);
                    for(int n = 0; n < portraitCount3; ++n) {
                        audioChannelVolumes[n] = (n - offset + portraitCount3) % portraitCount3;
                    }
                } else {
                    // The other subtype clears five entries of state and then places five points.
                    enemyCount = 0;
                    for (int i = 0; i < 5; i++) {
                        eventData[(i << 1)] = 0;
                        eventData[(i << 1) + 1] = 0;
                        enemyDead[i] = false;
                        enemyHp[i] = 0;
                        bossDefeated[i] = false;
                        menuItemFocusFlags[i] = true;
                    }
                    int count = 0;
                    // place five points inside the listed areas, at least 60 apart
                    while (count < 5) {
                        int x = randomRange(dataTable0[0], dataTable0[0] + dataTable0[2]);
                        int y = randomRange(dataTable0[1], dataTable0[1] + dataTable0[3]);
                        // The candidate and the tested area bounds are both shifted up by 30, so
                        // the test runs in shifted coordinates.
                        y -= 30;
                        boolean okl = false;
                        for (int m = 0, len = pixelBuffer.length / 4; m < len; m++) {
                            if (x > pixelBuffer[(m << 2)  + 0] && x < pixelBuffer[(m << 2) + 0] + pixelBuffer[(m << 2)  + 2] &&
                                    (y > pixelBuffer[(m << 2) + 1] - 30 && y < pixelBuffer[(m << 2) + 1] + pixelBuffer[(m << 2)  + 3] - 30))
                                okl = true;
                        }
                        if (okl) {
                            boolean flag = true;
                            // Every entry is compared, including those not yet placed, which still
                            // hold 0, 0, so candidates within 60 of the origin are also rejected.
                            for (int j = 0; j < 5; j++) {
                                if (Math.abs(x - eventData[(j << 1) ]) < 60 && Math.abs(y - eventData[(j << 1) + 1]) < 60) {
                                    flag = false;
                                    break;
                                }
                            }
                            if (flag) {
                                eventData[(count << 1) ] = x;
                                eventData[(count << 1) + 1] = y;
                                count++;
                            }
                        }
                    }
                }
                // A 40-pixel lift on screenState 44, applied to the choice frames when they are
                // drawn.
                if (screenState == 44) {
                    audioInterruptCount = 40;
                    break;
                }
                audioInterruptCount = 0;
                break;
            case 7:
                // One random slot is fixed at 0. The loop rerolls the other four until at least
                // one 1 and one 2 both appear.
                audioPitch = 5;
                audioFadeTimer = randomRange(0, 5);
                audioFadeDuration = -1;
                isMenuItemSelected = false;
                audioGainTable[audioFadeTimer] = 0;
                boolean flag2 = false;
                boolean flag3 = false;
                // reroll until both values 1 and 2 occur
                while(true) {
                    for(int slot = 0; slot < 5; ++slot) {
                        if (slot != audioFadeTimer) {
                            audioGainTable[slot] = randomRange(1, 3);
                            if (audioGainTable[slot] == 1) {
                                flag2 = true;
                            } else if (audioGainTable[slot] == 2) {
                                flag3 = true;
                            }
                        }
                    }

                    if (flag2 && flag3) {
                        break;
                    }

                    // Both flags are reset before a reroll, so a value seen in a failed attempt
                    // does not count toward the next one.
                    flag2 = false;
                    flag3 = false;
                }
                break;
            case 8:
                audioPitch = 5;
                optionCount = randomRange(0, 5);
                listCursor = -1;
                optionMenuIndex = 0;
                break;
            case 9:
                audioPitch = 4;
                optionMenuCount = -1;
                hintActive = true;
                for(int n = 0; n < 4; ++n) {
                    // Fills four entries with a random pick from randomRange(0, 2) and clears
                    // their times.
                    eventQueue[n] = randomRange(0, 2);
                    eventTimes[n] = 0;
                }
        }

        // Every stage then goes through the same reset of choices, channel flags, input and
        // end-sequence phase.
        dialogActive = true;
        animTimer = -1;
        inputConfirmed = false;
        choiceD = false;
        choiceC = false;
        choiceB = false;
        choiceA = false;
        boolean[] ar = audioChannelActive;
        audioChannelActive[1] = false;
        ar[0] = false;
        resetInput();
        // Returns the active unit's fields to their defaults and releases it, so no unit stays
        // selected across stages.
        if (Unit.current != null) {
            Unit.current.soundOn = false;
            Unit.current.comboTimer = false;
            Unit.current.flagX = Unit.current.defaultFlagX;
            Unit.current.flagY = Unit.current.defaultFlagY;
            Unit.current.isAnimating = Unit.current.defaultAnimating;
            Unit.current.frameIndex2 = -1;
            Unit.current.lastHit = Unit.current.anchorId = -1;
            Unit.current.offsetY = Unit.current.offsetX = 0;
            if (Unit.current.partner != null) Unit.current.setAnimation(false, -1);

            Unit.current = null;
        }

        audioEndTime = 0;
        introShown = false;
        blinkSkipped = false;
        animFrame2 = 0;
        roundOver = false;

        // Cursor defaults come from sprite 12's point 13, and only when a coordinate is still
        // unset.
        if (cursorCol == -1 || cursorRow == -1) {
            cursorCol = sprites[12].getPointX(13);
            cursorRow = sprites[12].getPointY(13);
        }
    }

    private static void updateTransition() {
        // && binds tighter than ||, so this returns on gameState 8, on screenState 10, or on
        // menuState 10 when screenState is neither 43 nor 44.
        if (gameState == 8 || screenState == 10 || menuState == 10 && screenState != 43 && screenState != 44) return;

        int result = 0;
        if (audioEndTime == 0) {
            // Short-circuit order means that when needsRedraw2 is true, consumeClick is not called
            // and a pending click stays unconsumed.
            if (inputConfirmed || audioLoopCount == 7 && audioChannelActive[0] && (needsRedraw2 || consumeClick())) {
                audioChannelActive[0] = false;
                audioEndTime = 1;
                // The result phase lasts 30 calls: 29 decrements, then one call that moves
                // audioEndTime past 1 and ends the round.
                animTimer = 29;
                audioBufferFill = 0;
                // When dragOffset is 0, a burst starts with all eight timers at zero.
                if (Unit.first.linkedUnit.dragOffset == 0) {
                    burstActive = true;
                    burstCount = 0;
                    burstTimers[3] = burstTimers[2] = burstTimers[1] = burstTimers[0] = 0;
                    burstTimers[7] = burstTimers[6] = burstTimers[5] = burstTimers[4] = 0;
                }
            }
        } else if (animTimer > 0) {
            --animTimer;
        } else {
            animTimer = 3;
            ++audioEndTime;
            if (audioEndTime > 1) {
                int voice;
                // A voice clip plays only for dragOffset 0, when randomRange(0, 100) is below 30,
                // and when lookupByCode finds a code. Code 0 picks clip 39 and any other code
                // picks 41.
                if (Unit.first.linkedUnit.dragOffset == 0 && (voice = randomRange(0, 100)) < 30 && (voice = Unit.lookupByCode(Unit.first.linkedUnit.classIndex)) != -1) {
                    playClip(1, voice == 0 ? 39 : 41, false);
                }

                // Ends the round and returns before any drawing, so the last frame draws nothing.
                Unit.first.linkedUnit.setState(3);
                Unit.first.linkedUnit.target.attacking2 = false;
                Unit.first.linkedUnit.target.resultShown = true;
                dialogActive = false;
                return;
            }
        }

        switch (audioLoopCount) {
            case 6:
                boolean sameChoice = audioPanY == audioPanX;
                sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
                sprites[12].drawFrame(screenGraphics, 16, 232, 4, 0, 0, 0);
                switch (audioEndTime) {
                    case 0:
                        if (Unit.first.linkedUnit.subtype == 0) {
                            // For 40 calls, unless blinkSkipped is set, the choice frames
                            // alternate every 10 calls between 2/3 and 4/5. After that they follow
                            // choiceA and choiceB and are hidden while aimingActive is set.
                            if (blinkSkipped || animFrame2 >= 40) {
                                if (!aimingActive) {
                                    sprites[15].drawFrame(screenGraphics, !choiceA ? 2 : 4, 400, 240 - audioInterruptCount, 0, 0, 0);
                                    sprites[15].drawFrame(screenGraphics, !choiceB ? 3 : 5, 400, 240 - audioInterruptCount, 0, 0, 0);
                                }
                            } else {
                                sprites[15].drawFrame(screenGraphics, animFrame2 % 20 < 10 ? 2 : 4, 400, 240 - audioInterruptCount, 0, 0, 0);
                                sprites[15].drawFrame(screenGraphics, animFrame2 % 20 < 10 ? 3 : 5, 400, 240 - audioInterruptCount, 0, 0, 0);
                                ++animFrame2;
                            }

                            if (!hideHud2) {
                                sprites[15].drawFrame(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
                                sprites[152].drawString(screenGraphics, getStringAt(1), 400, 445, 3);
                            }

                            sprites[23].setFrameOffset(1);
                            sprites[23].drawFrame(screenGraphics, audioPanX, 400, 240, 0, 0, 0);
                            sprites[23].setFrameOffset(0);
                            sprites[23].drawFrame(screenGraphics, audioPanY, 400, 240, 0, 0, 0);
                            int textWidth = sprites[12].getPointX(16) - 15;
                            // animTimer stays -1 until confirmation, so label 0 shows first, then
                            // label 2 + audioPanY during the result.
                            int labelIndex = animTimer >= 0 ? 2 + audioPanY : 0;
                            Unit.overlayHintLabel = getStringAt(labelIndex);
                            Unit.overlayHintGlyphs = sprites[152].layoutText(Unit.overlayHintLabel, textWidth, false);
                            int savedSpacing = sprites[152].getHeight();
                            // Line spacing is 30 for this text only, then set to the font height
                            // read before.
                            sprites[152].lineSpacing = 30;
                            sprites[152].drawText(screenGraphics, Unit.overlayHintLabel, Unit.overlayHintGlyphs, 400, 52, 0, 9999, 3, -1);
                            sprites[152].lineSpacing = savedSpacing;
                        } else {
                            drawLevelPanel(true);
                        }
                        break;
                    case 1:
                        if (Unit.first.linkedUnit.subtype == 0) {
                            // classIndex is offset by 201 to index unitSprites, so it must be at
                            // least 201.
                            int spriteId = GameData.unitSprites[Unit.first.linkedUnit.classIndex - 201];
                            sprites[spriteId].setFrameOffset(levelIndex);
                            // Frame 0 and string 9 show when both picks match, and frame 2 and
                            // string 8 show otherwise.
                            sprites[spriteId].drawFrame(screenGraphics, sameChoice ? 0 : 2, 400, 425, 0, 0, 0);
                            sprites[12].drawFrame(screenGraphics, 4, 400, 240, 0, 0, 0);
                            updateBattle(34);
                            sprites[152].drawString(screenGraphics, getStringAt(sameChoice ? 9 : 8), 400, 40, 3);
                        } else {
                            drawLevelPanel(false);
                            updateBattle(35);
                        }
                }
                break;
            case 7:
                switch(audioEndTime) {
                    case 0:
                        // Stages 7 to 9 follow one pattern: phase 0 draws the panel in its active
                        // form, and phase 1 draws it in result form and calls updateBattle with
                        // the stage's own id, from 36 to 38.
                        drawPanelA(true);
                        break;
                    case 1:
                        drawPanelA(false);
                        updateBattle(36);
                }
                break;
            case 8:
                switch(audioEndTime) {
                    case 0:
                        drawPanelB(true);
                        break;
                    case 1:
                        drawPanelB(false);
                        updateBattle(37);
                }
                break;
            case 9:
                switch(audioEndTime) {
                    case 0:
                        drawPanelC(true);
                        break;
                    case 1:
                        drawPanelC(false);
                        updateBattle(38);
                }
        }
    }
}
