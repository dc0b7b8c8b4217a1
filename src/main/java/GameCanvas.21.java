/*
 * Runs one frame of a full-screen touch game canvas. The constructor builds the key-code tables,
 * the back buffer and the initial layers. updateMenuInput turns finished pointer gestures into the
 * same action codes the keys use, then runs the input handler for the current mini-game. After
 * that it serves a shared confirm button, steps screen changes and fades through handleMessage,
 * stores volume changes in a record store, and draws either the fade overlay or the normal frame.
 * Almost all state is static, so the single instance and the static helpers read and write the
 * same fields. updateTransition animates the win bursts or the losing bar, chosen by the current
 * puzzle result.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static int[] pixelBuffer;
    private static int[] bufferY;
    private static int[] cellStates;
    private static int[] buttonBounds;
    static int[] cellOffsets;
    static int[] dataTable16;
    static int[] lookupTable;
    /**
     * Current screen id; a screen change writes it from nextScreen only inside the fontLoaded
     * block of updateMenuInput.
     */
    public static int screenState;
    /**
     * Screen to switch to when fontLoaded is set; -1 means no change is pending.
     */
    private static int nextScreen;
    /**
     * Set to request a screen change; updateMenuInput sends message 3, swaps in nextScreen and
     * clears it.
     */
    private static boolean fontLoaded;
    /**
     * Set to request start-up of the current screen; consumed on the next update, which resets the
     * frame counters and sends message 0.
     */
    private static boolean isRunning;
    private static int frameCounter;
    public static int currentLevelIndex;
    private static int rightSoftKey;
    private static int leftSoftKey;
    private static boolean paused;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] columnState;
    private static int[] angleTableA;
    private static int[] angleTableB;
    private static int[] angleTableC;
    private static int[] channelStates;
    private static short[] shortTable;
    private static byte[] byteTable;
    /**
     * Set to 3 while a transition is running and a confirm-like action arrives (codes 18, 5 or
     * 11).
     */
    private static int pendingAction;
    private static boolean transitionActive;
    private static boolean gamePaused;
    public static int currentLevel3;
    private static byte[][] byteTables;
    public static int[][] playerStats;
    private static byte[] mapData;
    /**
     * Last volume level written to or read from settings; the update only touches storage when the
     * live level differs from it, and -1 is treated as never synced.
     */
    private static int currentLevel2;
    private Image backBuffer;
    private static boolean hintShown;
    static int bonusCount2;
    static int counter;
    static int bitPos;
    static int enemyCount;
    static int cursorX;
    static int cursorY;
    private static boolean gameOver;
    private static boolean hasTargetY;
    /**
     * Same two-stage pattern as audioChannelActive: index 0 is pressed and still inside, index 1
     * is released inside, for the shared button drawn from buttonBounds.
     */
    private static boolean[] buttonReleasedFlags;
    private static boolean isPointerDown;
    private static boolean cheatUnlocked;
    private static boolean canContinue;
    private static boolean[] buttonPressed2;
    public static boolean dialogOpen;
    private static boolean extraFlag;
    private static boolean aimingActive;
    private static boolean hideHud2;
    private static Unit unit;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int dragX;
    private static int dragY;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static int forcedAction;
    static boolean needsRedraw2;
    /**
     * Input cooldown in frames: while positive, gestures are not read and forcedAction and
     * needsRedraw2 keep their earlier values.
     */
    private static int audioVolume;
    private static int audioPanX;
    private static int audioPanY;
    private static int optionCount;
    static boolean dialogActive;
    private static boolean choiceA;
    private static boolean choiceB;
    private static boolean choiceC;
    private static boolean choiceD;
    /**
     * Index 0 marks the confirm button as pressed with the pointer still inside; index 1 marks a
     * release inside, which arms the answer check on the next click.
     */
    private static boolean[] audioChannelActive;
    private static int animTimer;
    private static int audioEndTime;
    private static int audioLoopCount;
    private static int audioBufferFill;
    private static boolean flagI;
    private static boolean hideHud;
    private static boolean confirmRequested;
    private static boolean flagL;
    private static int audioInterruptCount;
    private static long audioTimestamp;
    private static boolean isAudioResumePending;
    private static int audioPitch;
    /**
     * Position of the item dragged in mini-game 7; audioPitchTable mirrors it after every step so
     * the next drag delta is measured from it.
     */
    private static int[] audioPanTable;
    private static int[] audioPitchTable;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static boolean dragging;
    private static int correctIndex;
    private static int listCursor;
    private static int optionMenuCount;
    /**
     * Expected left/right sequence for mini-game 9: 0 means a left tap and 1 a right tap;
     * optionMenuCount counts how many have been matched.
     */
    private static int[] eventQueue;
    private static boolean isMenuItemSelected;
    private static boolean isMenuItemEnabled;
    private static int completedCount;
    private static int[] eventData;
    private static boolean[] itemCollected;
    private static boolean[] itemTaken;
    private static boolean burstActive;
    private static int[] angleTable;
    private static int burstCount;
    /**
     * Remaining lifetime in frames of each of the 8 win bursts; zero means that burst is idle.
     */
    private static int[] burstTimers;
    public static Sprite[] sprites;
    private static int fadeLevel;
    private static boolean needsRedraw;
    static int gameState;
    private static boolean achievementA;
    private static boolean achievementC;
    private static boolean achievementD;
    private static boolean achievementB;
    public static Graphics screenGraphics = null;
    static int lastScreen;
    private static boolean forceRedraw;
    static int screenHeight = Config.SCREEN_HEIGHT;
    private static Display display;
    private static boolean isDisplayReady;
    private static MIDlet midlet;
    private long lastFrameTime;
    private static int activeMenuIndex = -1;
    static int cursorOffset;
    private static long lastFrameTime2;
    static GameCanvas instance;
    private static Hashtable imageCacheMap;
    private static Hashtable keyMapB;
    /**
     * A quarter turn in the angle units used by sinLookup, so sinLookup(angle90 - angle) gives the
     * cosine of angle.
     */
    private static int angle90 = 90 * ((GameCanvas) null).angleScale / 360;
    static int[][] barLayout = null;

    /**
     * Draws the result animation for the current puzzle. On result 0 it plays the win clip once
     * and launches up to eight bursts around a circle, then draws a bar sprite that rises and
     * fades. On result 2 it reveals a sprite frame one step per call and vibrates once. Flags
     * flagI and flagL keep the clip and the vibration to one per result.
     */
    private static void updateTransition(int state) {
        if (Unit.current.puzzle.result == 0) {
            if (!flagI) {
                playClip(1, state, false);
                flagI = true;
            }
            // Each call while bursts are on starts one more burst with an 8-frame life, so the
            // eight appear staggered one per call instead of all at once.
            if (burstActive) {
                if (burstCount < 8) {
                    burstTimers[burstCount] = 8;
                    burstCount++;
                }
                int sx = 0;
                int sy = 0;
                int sw = 0;
                int sh = 0;
                int active = 0;
                for (int idx = 0; idx < 8; idx++) {
                    if (burstTimers[idx] != 0) {
                        // Turns degrees into 256ths of a turn; for example 90 degrees gives 90 <<
                        // 8 / 360 = 64.
                        int angle = (angleTable[idx] << 8) / 360;
                        // Bursts sit on a circle of radius 150 around (400, 240). sinLookup
                        // results are scaled by 150 and shifted right by 8, so they are treated as
                        // fixed point with 8 fractional bits.
                        int px = 400 + (150 * sinLookup(angle) >> 8);
                        int py = 240 + (150 * sinLookup(angle90 - angle) >> 8);
                        // The offset shrinks with the timer: 8 * 15 / 8 = 15 on the first frame,
                        // down to 1 * 15 / 8 = 1 on the last.
                        int size = burstTimers[idx] * 15 / 8;
                        Sprite sprite = sprites[27];
                        Graphics g = screenGraphics;
                        int drawY = py + size;
                        int drawX = px;
                        Graphics graphics = g;
                        Sprite s = sprite;
                        sprite.draw(graphics, 0, drawX, drawY, 0, 0, 0);
                        burstTimers[idx]--;
                        if (burstTimers[idx] != 0) {
                            // Bit idx stays set only for bursts still alive after this frame's
                            // decrement; an empty mask turns the burst phase off.
                            active |= 1 << idx;
                        }
                    }
                }
                if (active == 0) {
                    burstActive = false;
                }
            }
            // burstCount stops at 8, so once all bursts have launched the bar is drawn on every
            // call. step = 29 - animTimer; for example animTimer 25 gives step 4, barY 180 and
            // alpha 175. From step 13 on, alpha would be at or below zero, so it is clamped to 0
            // and animTimer resets.
            if (burstCount == 8) {
                int step = 29 - animTimer;
                int barY = 100 + step * 20;
                int barAlpha;
                if ((barAlpha = 255 - step * 20) <= 0) {
                    animTimer = 0;
                    barAlpha = 0;
                }
                // Layout row 11 is rewritten between enableFlag and disableFlag, which bracket the
                // bar draw.
                enableFlag(11, false);
                barLayout[11][1] = barY;
                barLayout[11][2] = barAlpha;
                Sprite sprite = sprites[27];
                Graphics g = screenGraphics;
                Sprite s = sprite;
                sprite.draw(g, 17, 400, 360, 0, 0, 0);
                disableFlag(11, false);
                return;
            }
        } else if (Unit.current.puzzle.result != 1 && Unit.current.puzzle.result == 2) {
            if (animTimer < 29) {
                int width = sprites[27].getLength(0);
                if (audioBufferFill < width) {
                    int step = 29 - animTimer;
                    int barY = 100 + step * 20;
                    int barAlpha;
                    if ((barAlpha = 255 - step * 20) <= 0) {
                        animTimer = 0;
                        barAlpha = 0;
                    }
                    enableFlag(11, false);
                    barLayout[11][1] = barY;
                    barLayout[11][2] = barAlpha;
                    Sprite sprite = sprites[27];
                    Graphics g = screenGraphics;
                    int fillX = audioBufferFill;
                    Graphics graphics = g;
                    Sprite s = sprite;
                    sprite.drawPartial(graphics, 0, fillX, 400, 360, 0, 0, 0);
                    disableFlag(11, false);
                }
                audioBufferFill++;
            }
            if (!flagL) {
                vibrate(200);
                flagL = true;
            }
        }
    }

    /**
     * Takes the MIDlet and its Display as plain objects and casts them; the instance is stored
     * statically so other code can reach the canvas.
     */
    GameCanvas(Object o1, Object o2) {
        super();
        instance = this;
        lastScreen = -1;
        isDisplayReady = true;
        midlet = (MIDlet) o1;
        display = (Display) o2;
        fullScreenOn();
        Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
        keyMapB = hashtable;

        Hashtable<Object, Object> hashtable2 = new Hashtable<Object, Object>();
        (imageCacheMap = hashtable2).put(new Integer(48), new Integer(6));
        imageCacheMap.put(new Integer(49), new Integer(7));
        imageCacheMap.put(new Integer(50), new Integer(1));
        imageCacheMap.put(new Integer(51), new Integer(9));
        imageCacheMap.put(new Integer(52), new Integer(3));
        imageCacheMap.put(new Integer(53), new Integer(5));
        imageCacheMap.put(new Integer(54), new Integer(4));
        imageCacheMap.put(new Integer(55), new Integer(13));
        imageCacheMap.put(new Integer(56), new Integer(2));
        imageCacheMap.put(new Integer(57), new Integer(15));
        imageCacheMap.put(new Integer(35), new Integer(17));
        imageCacheMap.put(new Integer(42), new Integer(16));
        // The soft key on the left always maps to 18 and the one on the right to 19, whichever of
        // softKeyA and softKeyB the platform places on the left.
        if (Config.softKeyAIsLeft) {
            imageCacheMap.put(new Integer(Config.softKeyA), new Integer(18));
            imageCacheMap.put(new Integer(Config.softKeyB), new Integer(19));
        } else {
            imageCacheMap.put(new Integer(Config.softKeyA), new Integer(19));
            imageCacheMap.put(new Integer(Config.softKeyB), new Integer(18));
        }
        // Game-action keys use the same codes 1 to 5 that pointer swipes and taps produce in
        // updateMenuInput, so screens handle key and touch input alike.
        keyMapB.put(new Integer(Config.keyFire), new Integer(5));
        keyMapB.put(new Integer(Config.keyUp), new Integer(1));
        keyMapB.put(new Integer(Config.keyDown), new Integer(2));
        keyMapB.put(new Integer(Config.keyLeft), new Integer(3));
        keyMapB.put(new Integer(Config.keyRight), new Integer(4));
        // Both frame timestamps start from the same instant, so the first elapsed-time reading is
        // close to zero.
        lastFrameTime2 = System.currentTimeMillis();
        lastFrameTime = lastFrameTime2;
        backBuffer = Image.createImage(super.getWidth(), super.getHeight());
        resetLayers();
        // Registers the five keypad codes 50, 52, 54, 56 and 53, the same keys that map to the
        // direction and fire actions.
        setupLayer(false, 50, 8);
        setupLayer(false, 52, 10);
        setupLayer(false, 54, 12);
        setupLayer(false, 56, 14);
        setupLayer(false, 53, 11);
        screenState = 1;
        nextScreen = -1;
        fontLoaded = false;
        // Starting with isRunning set makes the first update send message 0 for screen 1 before
        // any frame message.
        isRunning = true;
        frameCounter = 0;
        currentLevelIndex = 0;
        if (Config.preselectMenu) {
            activeMenuIndex = 0;
        }
    }

    /**
     * Per-frame update. Pointer gestures are read first, so the mini-game handlers and the shared
     * button can test needsRedraw2, the finished-gesture flag, in the same frame. Screen changes
     * and start-up messages then run before message 1. Sound, volume storage and drawing come
     * last. The order matters: handlers that clear choiceA and choiceB must run after the code
     * that reads them.
     */
    private void updateMenuInput() {
        // Screen 49 skips this gesture block entirely, so forcedAction and needsRedraw2 are left
        // unchanged there.
        if (screenState != 49) {
            if (audioVolume > 0) {
                audioVolume--;
            } else {
                forcedAction = -1;
                needsRedraw2 = false;
                int dir = 0;
                // Turn a finished pointer gesture into a swipe direction, a tap or a soft key
                if (consumeClick()) {
                    needsRedraw2 = true;
                    int dx = pointerX - pointerStartX;
                    int dy;
                    int swipe;
                    // A gesture counts as vertical only when its vertical travel is strictly
                    // larger, so a tie goes horizontal. For example dx 30 and dy -50 gives 1, an
                    // upward swipe.
                    if (Math.abs(dy = pointerY - pointerStartY) > Math.abs(dx)) {
                        swipe = dy > 0 ? 2 : 1;
                    } else {
                        swipe = dx > 0 ? 4 : 3;
                    }
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    // Movement within 8 pixels on both axes is a tap, code 5, the same code the
                    // fire key produces.
                    if (absX <= 8 && absY <= 8) {
                        swipe = 5;
                    }
                    // A gesture that ends in the bottom-left or bottom-right 60-pixel corner at y
                    // 440 or more becomes the left or right soft-key code, whatever its direction.
                    if (pointerX <= 60) {
                        if (pointerY >= 440) {
                            swipe = 18;
                        }
                    } else if (pointerX >= 740 && pointerY >= 440) {
                        swipe = 19;
                    }
                    forcedAction = swipe;
                }
            }
        }
        // Mini-game input runs only while a dialog is active, the game is paused, no audio end
        // time is pending, gameState is not 8 and no dialog box is open; audioLoopCount picks the
        // mini-game.
        if (dialogActive && (gamePaused && audioEndTime == 0 && gameState != 8 && !dialogOpen)) {
            switch (audioLoopCount) {
                case 6: {
                    if (Unit.current.puzzle.mode == 0) {
                        // The two arrow zones move up as audioInterruptCount grows.
                        int rowY = 141 - audioInterruptCount;
                        if (!hideHud2) {
                            // Confirm button pattern: pressing highlights it, dragging keeps the
                            // highlight only while inside, and a release inside arms
                            // audioChannelActive[1] and drops the highlight.
                            if (consumeTap(218, 374, 364, 105)) {
                                audioChannelActive[0] = true;
                            } else if (pointerDown) {
                                audioChannelActive[0] = isDragInside(218, 374, 364, 105);
                            }
                            if (consumeReleaseIn(218, 374, 364, 105)) {
                                audioChannelActive[1] = true;
                                audioChannelActive[0] = false;
                            }
                        }
                        // When armed, the answer is checked on the next finished gesture: a pan
                        // value equal to audioPanX sets result 0, anything else sets result 2.
                        // animTimer 3 and confirmRequested hand the result on to the result
                        // animation.
                        if (needsRedraw2 || consumeClick()) {
                            if (audioChannelActive[1]) {
                                animTimer = 3;
                                if (audioPanY == audioPanX) {
                                    Unit.current.puzzle.result = 0;
                                    playClip(1, 34, false);
                                } else {
                                    Unit.current.puzzle.result = 2;
                                    playClip(1, 43, false);
                                }
                                audioChannelActive[1] = false;
                                confirmRequested = true;
                            }
                            // isAudioResumePending records that a held arrow has already
                            // auto-stepped. A quick tap therefore steps once on release, while a
                            // long hold steps only by repeats, with no extra step on release.
                            if (!isAudioResumePending) {
                                if (choiceA) {
                                    // Wraps within 0 to 5; for example 0 gives (0 - 1 + 6) % 6 =
                                    // 5.
                                    audioPanY = (audioPanY - 1 + 6) % 6;
                                } else if (choiceB) {
                                    audioPanY = (audioPanY + 1 + 6) % 6;
                                }
                            }
                            choiceB = false;
                            choiceA = false;
                        }
                        if (!aimingActive) {
                            long now = System.currentTimeMillis();
                            boolean leftHeld = choiceA;
                            if (consumeTap(55, rowY, 230, 200)) {
                                leftHeld = true;
                            } else if (pointerDown) {
                                leftHeld = isDragInside(55, rowY, 230, 200);
                            }
                            if (leftHeld) {
                                if (!choiceA) {
                                    audioTimestamp = System.currentTimeMillis();
                                }
                                choiceA = true;
                                hideHud = true;
                                isAudioResumePending = false;
                                playClip(1, 29, false);
                            } else {
                                choiceA = false;
                            }
                            if (choiceA) {
                                // Holding an arrow steps once every 100 ms, measured from the
                                // press or from the last step.
                                if (now - audioTimestamp > 100L) {
                                    audioPanY = (audioPanY - 1 + 6) % 6;
                                    audioTimestamp = now;
                                    isAudioResumePending = true;
                                }
                                // Leaves the case while the left arrow is held, so the right arrow
                                // cannot act in the same frame.
                                break;
                            }
                            boolean rightHeld = choiceB;
                            if (consumeTap(522, rowY, 230, 200)) {
                                rightHeld = true;
                            } else if (pointerDown) {
                                rightHeld = isDragInside(522, rowY, 230, 200);
                            }
                            if (rightHeld) {
                                if (!choiceB) {
                                    audioTimestamp = System.currentTimeMillis();
                                }
                                choiceB = true;
                                hideHud = true;
                                isAudioResumePending = false;
                                playClip(1, 29, false);
                            } else {
                                choiceB = false;
                            }
                            if (choiceB && now - audioTimestamp > 100L) {
                                audioPanY = (audioPanY + 1 + 6) % 6;
                                audioTimestamp = now;
                                isAudioResumePending = true;
                            }
                        }
                        break;
                    }
                    // In the other mode, five hidden spots are found by tapping. Each spot is a
                    // 60x60 box centred on its coordinate pair in eventData; slot 2, for example,
                    // uses eventData[4] and eventData[5]. A spot counts once, and only if not
                    // already collected or taken.
                    for (int slot = 0; slot < 5; slot++) {
                        if (consumeReleaseIn(eventData[slot << 1] - 30, eventData[(slot << 1) + 1] - 30, 60, 60) && !itemCollected[slot] && !itemTaken[slot]) {
                            completedCount++;
                            itemTaken[slot] = true;
                            playClip(1, 30, false);
                        }
                    }
                    if (completedCount > 0) {
                        // Confirm becomes active once all five spots are found, or at any count if
                        // this achievement was already earned.
                        if (achievementB || completedCount == 5 && !achievementB) {
                            if (consumeTap(218, 374, 364, 105)) {
                                audioChannelActive[0] = true;
                            } else if (pointerDown) {
                                audioChannelActive[0] = isDragInside(218, 374, 364, 105);
                            }
                            if (consumeReleaseIn(218, 374, 364, 105)) {
                                audioChannelActive[1] = true;
                                audioChannelActive[0] = false;
                            }
                        }
                        // Leaves the case unless a gesture finished this frame and the confirm
                        // button was released inside.
                        if (!needsRedraw2 && !consumeClick() || !audioChannelActive[1]) {
                            break;
                        }
                        animTimer = 3;
                        if (completedCount == 5) {
                            playClip(1, 35, false);
                        } else {
                            playClip(1, 43, false);
                        }
                        // Finding all five for the first time sets achievement flag 357 + 4 in the
                        // player's stats and saves that slot at once.
                        if (completedCount == 5 && !achievementB) {
                            playerStats[currentLevel3][357 + 4] = 1;
                            achievementB = true;
                            saveSlot(currentLevel3);
                        }
                        audioChannelActive[1] = false;
                        confirmRequested = true;
                    }
                    break;
                }
                case 7: {
                    // Mini-game 7 is drag-and-drop. A tap on one of five 70-pixel rows at x 582
                    // picks row i. The dragged item starts at x 650 - dragOffsetX and y 95 + 70i,
                    // the vertical centre of that row.
                    if (!dragging) {
                        int i = 0;
                        while (true) {
                            if (i >= 5) {
                                break;
                            }
                            if (consumeTap(582, 60 + i * 70, 128, 70)) {
                                audioPitch = i;
                                dragging = true;
                                audioPanTable[0] = 650 - dragOffsetX;
                                audioPanTable[1] = 95 + i * 70;
                                audioPitchTable[0] = audioPanTable[0];
                                audioPitchTable[1] = audioPanTable[1];
                                break;
                            }
                            ++i;
                        }
                        break;
                    }
                    if (pointerDown) {
                        // Because audioPitchTable always mirrors audioPanTable, adding the delta
                        // puts the item exactly at (dragX, dragY) each frame.
                        int dx = dragX - audioPitchTable[0];
                        int dy = dragY - audioPitchTable[1];
                        audioPanTable[0] += dx;
                        audioPanTable[1] += dy;
                        audioPitchTable[0] = audioPanTable[0];
                        audioPitchTable[1] = audioPanTable[1];
                        break;
                    }
                    // On release inside the drop rectangle, the item snaps to (500, 345 -
                    // dragOffsetY) and dragging stays set. A release elsewhere clears dragging so
                    // another row can be picked.
                    if (needsRedraw2) {
                        if (isPointInRect(pointerX, pointerY, new int[]{393, 78, 585, 438})) {
                            audioChannelActive[0] = true;
                            audioPanTable[0] = 500;
                            audioPanTable[1] = 325 - dragOffsetY + 20;
                            playClip(1, 33, false);
                            // The first successful drop records achievement flag 357 + 1 and saves
                            // the slot.
                            if (!achievementA) {
                                playerStats[currentLevel3][357 + 1] = 1;
                                achievementA = true;
                                saveSlot(currentLevel3);
                            }
                            break;
                        }
                        dragging = false;
                    }
                    break;
                }
                case 8: {
                    // A finished gesture ends scrolling, so the list moves one entry per frame
                    // only while the press that set choiceC or choiceD lasts.
                    if (needsRedraw2 || consumeClick()) {
                        choiceD = choiceC = false;
                    }
                    if (consumeTap(586, 80, 129, 151) && listCursor < optionCount) {
                        choiceC = true;
                        hideHud = true;
                        playClip(1, 31, false);
                    }
                    if (choiceC) {
                        // Scrolling up is clamped to optionCount - 1. It starts from -1, so the
                        // first step selects entry 0.
                        if (++listCursor >= optionCount) {
                            listCursor = optionCount - 1;
                        }
                        break;
                    }
                    if (consumeTap(586, 231, 129, 151) && listCursor != -1) {
                        choiceD = true;
                        hideHud = true;
                        playClip(1, 31, false);
                    }
                    if (choiceD) {
                        // Scrolling down is clamped at 0, and it needs a selection to exist, since
                        // -1 blocks it.
                        if (--listCursor < 0) {
                            listCursor = 0;
                        }
                        break;
                    }
                    if (listCursor != -1) {
                        if (consumeTap(218, 374, 364, 105)) {
                            audioChannelActive[0] = true;
                        } else if (pointerDown) {
                            audioChannelActive[0] = isDragInside(218, 374, 364, 105);
                        }
                        if (consumeReleaseIn(218, 374, 364, 105)) {
                            audioChannelActive[1] = true;
                            audioChannelActive[0] = false;
                        }
                        if (audioChannelActive[1] && (needsRedraw2 || consumeClick())) {
                            animTimer = 3;
                            // Only the confirm sound depends on the answer; the achievement flag
                            // 357 + 2 is set on the first confirm whether or not listCursor
                            // matches correctIndex.
                            if (listCursor == correctIndex) {
                                playClip(1, 37, false);
                            } else {
                                playClip(1, 43, false);
                            }
                            if (!achievementC) {
                                playerStats[currentLevel3][357 + 2] = 1;
                                achievementC = true;
                                saveSlot(currentLevel3);
                            }
                            audioChannelActive[1] = false;
                            confirmRequested = true;
                        }
                    }
                    break;
                }
                case 9: {
                    if (consumeTap(201, 210, 155, 169)) {
                        choiceA = true;
                        hideHud = true;
                    } else if (consumeTap(444, 210, 155, 169)) {
                        choiceB = true;
                        hideHud = true;
                    } else if (optionMenuCount != -1) {
                        if (consumeTap(218, 374, 364, 105)) {
                            audioChannelActive[0] = true;
                        } else if (pointerDown) {
                            audioChannelActive[0] = isDragInside(218, 374, 364, 105);
                        }
                        if (consumeReleaseIn(218, 374, 364, 105)) {
                            audioChannelActive[1] = true;
                            audioChannelActive[0] = false;
                        }
                    }
                    if (needsRedraw2 || consumeClick()) {
                        if (choiceA) {
                            audioPanY = (audioPanY - 1 + 6) % 6;
                            isMenuItemEnabled = true;
                            playClip(1, 32, false);
                        } else if (choiceB) {
                            audioPanY = (audioPanY + 1 + 6) % 6;
                            isMenuItemEnabled = true;
                            playClip(1, 32, false);
                        } else if (audioChannelActive[1]) {
                            animTimer = 3;
                            // Confirm succeeds only when every entry of eventQueue has been
                            // matched in order.
                            if (optionMenuCount == eventQueue.length) {
                                playClip(1, 38, false);
                            } else {
                                playClip(1, 43, false);
                            }
                            if (!achievementD) {
                                playerStats[currentLevel3][357 + 3] = 1;
                                achievementD = true;
                                saveSlot(currentLevel3);
                            }
                            audioChannelActive[1] = false;
                            confirmRequested = true;
                        }
                    }
                    // Checked before choiceA and choiceB are cleared below, because the expected
                    // side is read from choiceA. A matching tap advances optionMenuCount; a wrong
                    // tap plays the error clip and leaves the count unchanged.
                    if (isMenuItemEnabled) {
                        if (optionMenuCount == -1) {
                            optionMenuCount = 0;
                        }
                        int want = choiceA ? 0 : 1;
                        if (optionMenuCount < eventQueue.length && want == eventQueue[optionMenuCount]) {
                            ++optionMenuCount;
                            isMenuItemSelected = true;
                        } else {
                            playClip(1, 43, false);
                            isMenuItemSelected = false;
                        }
                        isMenuItemEnabled = false;
                    }
                    if (!needsRedraw2 && !consumeClick()) {
                        break;
                    }
                    choiceB = false;
                    choiceA = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The shared button appears when the game is over in gameState 3, or on screens 41 and 42
        // when hasTargetY is set, and there only with extraFlag. Screens 8, 10, 39, 40 and 45
        // never show it.
        if ((gameOver && gameState == 3 || hasTargetY && (screenState == 41 || screenState == 42)) && (screenState != 41 && screenState != 42 || extraFlag)
                && (screenState != 10 && screenState != 39 && screenState != 40 && screenState != 8 && screenState != 45)) {
            // On the first frame the button shows, input is reset so a press made before it
            // appeared cannot trigger it; isPointerDown marks it as armed.
            if (!isPointerDown) {
                resetInput();
                isPointerDown = true;
            }
            // The hit box is larger than the button: 15 pixels on each side and 8 above and below.
            // Bounds (100, 200, 80, 40), for example, give (85, 192, 110, 56).
            if (consumeTap(buttonBounds[0] - 15, buttonBounds[1] - 8, buttonBounds[2] + 30, buttonBounds[3] + 16)) {
                buttonReleasedFlags[0] = true;
            } else if (pointerDown) {
                buttonReleasedFlags[0] = isDragInside(buttonBounds[0] - 15, buttonBounds[1] - 8, buttonBounds[2] + 30, buttonBounds[3] + 16);
            }
            if (consumeReleaseIn(buttonBounds[0] - 15, buttonBounds[1] - 8, buttonBounds[2] + 30, buttonBounds[3] + 16)) {
                buttonReleasedFlags[1] = true;
                buttonReleasedFlags[0] = false;
            }
            // A release inside hides the button again by clearing whichever flag showed it, then
            // resets input so the same gesture does not reach the screen.
            if (buttonReleasedFlags[1]) {
                if (gameState == 3) {
                    gameOver = false;
                } else if (screenState == 41 || screenState == 42) {
                    hasTargetY = false;
                }
                playClip(1, 18, false);
                buttonReleasedFlags[1] = false;
                resetInput();
                isPointerDown = false;
            }
            // A finished gesture that did not end on the button clears both the highlight and any
            // leftover confirm.
            if (needsRedraw2) {
                buttonReleasedFlags[1] = false;
                buttonReleasedFlags[0] = false;
            }
        }
        GameCanvas self = this;
        // A pending screen change sends message 3 to the old screen and installs nextScreen. It
        // then sets isRunning, so the block below sends message 0 to the new screen in this same
        // frame.
        if (fontLoaded) {
            self.handleMessage(3);
            fontLoaded = false;
            isRunning = true;
            screenState = nextScreen;
            nextScreen = -1;
            resetInput();
        }
        if (isRunning) {
            isRunning = false;
            frameCounter = 0;
            currentLevelIndex = 0;
            self.handleMessage(0);
        }
        // During a transition, a soft-key, fire or code-11 action, from a key or a gesture, sets
        // pendingAction to 3. When updateFade ends the transition, keys are cleared before message
        // 1 so that press does not reach the screen.
        if (transitionActive) {
            int current = lastPressedKey();
            if (forcedAction != -1) {
                current = forcedAction;
            }
            if (current == 18 || current == 5 || current == 11) {
                pendingAction = 3;
            }
            updateFade(true);
            if (!transitionActive) {
                clearKeys();
                self.handleMessage(1);
            }
        } else {
            self.handleMessage(1);
        }
        frameCounter++;
        // currentLevelIndex counts up by cursorOffset each frame, from zero at screen start.
        currentLevelIndex += cursorOffset;
        Sound.update();
        // Store the volume in the settings record whenever the player changed it
        if (Config.soundEnabled && screenState >= 5) {
            Object unused = null;
            try {
                Controllable controllable;
                if ((controllable = Config.soundEnabled ? Sound.players[0] : null) != null || (controllable = Config.soundEnabled ? Sound.players[1] : null) != null) {
                    int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                    if (currentLevel2 != level) {
                        if (level > 100) {
                            level = 100;
                        } else if (level < 0) {
                            level = 0;
                        }
                        // Settings record layout: byte 0 holds the volume, byte 1 hintShown and
                        // byte 2 canContinue, each flag as 0 or 1.
                        mapData[0] = (byte) level;
                        mapData[1] = (byte) (hintShown ? 1 : 0);
                        mapData[2] = (byte) (canContinue ? 1 : 0);
                        RecordStore store;
                        int numRecords = (store = RecordStore.openRecordStore("SallyStudio2", true)).getNumRecords();
                        store.closeRecordStore();
                        // On the first sync, when currentLevel2 is -1 and saved records exist,
                        // stored settings are loaded instead of overwritten with the current
                        // level.
                        if (numRecords > 0 && currentLevel2 == -1) {
                            loadSettings();
                        } else {
                            saveSettings();
                        }
                        // The value now in mapData[0] becomes the synced level, so storage is
                        // touched again only after another change.
                        currentLevel2 = mapData[0];
                    }
                }
            } catch (Exception e1) {}
        }
        GameCanvas self1 = this;
        if (transitionActive) {
            if (needsRedraw || forceRedraw) {
                self1.handleMessage(2);
                boolean gp = gamePaused;
                // The overlay strip is centred and widens with fadeLevel; 150, for example, gives
                // width 400 starting at x 200.
                int width = 800 * fadeLevel / 300;
                int x = 800 - width >> 1;
                Graphics g = screenGraphics;
                int w = width;
                int ox = x;
                Graphics graphics = g;
                boolean clip = true;
                Graphics graphics1 = g;
                if (Config.rotated && graphics1 != screenGraphics) {
                    clip = false;
                }
                setClipRect(graphics1, ox, 0, w, 480, clip, screenHeight);
                fillPixels(-2147483393);
                drawTiledRect(screenGraphics, 15, 224, 770, 32);
                screenGraphics.setColor(-1);
                drawRectMirrored(screenGraphics, 15, 224, 770, 32);
                Sprite sprite = sprites[152];
                Graphics g2 = screenGraphics;
                Sprite s = sprite;
                sprite.drawText(g2, null, 400, 240, 3, 0, ((String) null).length());
                // Soft keys are swapped to the transition labels just for this draw and then put
                // back, so the screen's own labels remain afterwards.
                boolean gp2 = gamePaused;
                int cy = leftSoftKey;
                int cx = rightSoftKey;
                boolean pp = paused;
                setSoftKeys(-1, gp2 ? 303 : 6, true);
                drawSoftKeys();
                setSoftKeys(cy, cx, pp);
                // Returns early, so the normal frame is not drawn over the overlay; with no redraw
                // requested, nothing is drawn during the transition.
                needsRedraw = false;
                return;
            }
        } else {
            // Normal frame: the screen draws first, then the soft keys on top of it.
            self1.handleMessage(2);
            drawSoftKeys();
        }
    }
}
