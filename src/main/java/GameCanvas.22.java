/*
 * Runs a MIDP canvas as a self-driving game loop. A thread started by initialize repaints at a
 * fixed frame rate, and each paint freezes keyboard state for the frame, measures elapsed time and
 * then draws through updateMenuInput into the screen, an off-screen back buffer or a layer image.
 * Key events are mapped through two hashtables to small key indices and stored either as per-key
 * byte counters or as bit masks, which paint snapshots once per frame. hideNotify and showNotify
 * pause and resume the loop, resetting timers and keys. Fixed-point helpers turn two loaded tables
 * into angle and root-like values, and decodeStream unpacks range-coded asset data into a byte
 * array.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every instance shares one loop, one key state and one set of decode
 * buffers; lastScreen both gates initialize and keeps run looping while it is zero or more.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static int[] dataTable;
    private static int[] valueTable;
    static int[] indexTable;
    static int[] offsetTable;
    public static int screenState;
    public static int currentLevelIndex;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] altMenu;
    private static int[] menuItems;
    private static int[] menuLinks;
    private static int[] menuFlags;
    private static int[] menuValues;
    private static int[] currentMenu;
    private static Graphics storedGraphics;
    static boolean animationActive;
    static int newScreen;
    static int screenArg;
    static int stateTimer;
    static boolean isRecordMode;
    private static long savedTime;
    private static boolean[] optionFlags;
    private static boolean[] stateFlags;
    private static String[] textLines;
    private static Animator animator;
    private static String currentText;
    private static boolean[] visibleFlags;
    private static boolean[] activeFlags;
    private static boolean[][] flagGrid;
    private static Unit unit;
    static boolean needsRedraw2;
    private static int audioVolume;

    public static Graphics screenGraphics = null;
    private static Graphics auxGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean engineStopped;
    static int lastScreen;
    private static long currentTime;
    private static long lastPaintMillis;
    private static boolean forceRedraw;

    private static int screenWidth = Config.SCREEN_WIDTH;

    static int screenHeight = Config.SCREEN_HEIGHT;
    private static Display display;
    private static boolean isDisplayReady;
    private static MIDlet midlet;
    /**
     * Integer division, so a target of 30 fps gives a 33 ms frame budget for run.
     */
    private static int frameDelayMillis = 1000 / Config.FRAME_RATE;
    private long lastFrameTime;
    /**
     * When zero or more, run replaces frame pacing with a fixed sleep of this many milliseconds,
     * or a plain yield at zero; -1 keeps normal pacing.
     */
    private static int activeMenuIndex = -1;
    private static Image backBuffer2 = null;
    private static Graphics backBufferGraphics = null;
    private static boolean isSpriteCacheEnabled = true;

    /**
     * Milliseconds elapsed since the previous frame, clamped to 0..1000.
     */
    static int cursorOffset;
    private static long lastFrameTime2;
    private static int accumulatedMs;
    private static int frameCount;

    /**
     * Byte-mode key state with one slot per key index: key events write the counts and paint
     * advances them, while the flags hold paint's per-frame snapshot of the counts; positive means
     * held for that many frames, negative means released.
     */
    private static byte[] keyDownFlags;
    private static byte[] keyDownCounts;

    /**
     * Packed-mode snapshots taken in paint: this field gets the pressed-edge mask, keysHeld the
     * released-edge mask and packedFrameHeight the keys-down mask.
     */
    private static int packedFrameCount;
    private static int keysHeld;
    private static int packedFrameHeight;

    /**
     * Live bit masks updated by key events, one bit per key index: keysDownNow is set on press and
     * cleared on release, while the pressed and released edges accumulate until paint copies and
     * clears them.
     */
    private static int keysDownNow;
    private static int keysPressedNow;
    private static int keysReleasedNow;
    /**
     * While positive, paint discards all key input every frame and counts this down by elapsed
     * milliseconds; Integer.MAX_VALUE is never counted down.
     */
    private static int frameCursor;
    private static Hashtable imageCacheMap;
    private static Hashtable keyMapB;
    private static int fontSize = 24;

    /**
     * Fixed-point one, used to scale the ratio in angleFromRatio and the quotient in inverseSin.
     */
    static final int ANGLE_STEPS = 1 << Config.ANGLE_STEP_BITS;
    private static Random random;
    private static int[] randomTableA;
    private static int[] randomTableB;
    /**
     * Quarter, half, three-quarter and full turn in units of circleSteps; sinLookup masks with
     * angle360 - 1, which acts as a remainder only when circleSteps is a power of two.
     */
    private static int angle90 = 90 * GameCanvas.circleSteps / 360;
    private static int angle180 = 180 * GameCanvas.circleSteps / 360;
    private static int angle270 = 270 * GameCanvas.circleSteps / 360;
    private static int angle360 = 360 * GameCanvas.circleSteps / 360;
    private static InputStream assetStream;
    private static int assetBufferSize;
    private static short assetHeaderCode;
    private static int[] assetIndexTable;
    private static short assetVersion;
    private static short[] assetShortTable;
    private static int assetEntryCount;
    private static boolean compressedFlag;
    private static byte[][] assetChunkTable;
    /**
     * Packed input of the running decode and the read position in it; decoding reads from offset
     * 13, after the header bytes.
     */
    private static byte[] assetChecksumBytes;
    private static int assetChunkIndex;
    /**
     * Range-coder state for decodeStream: assetTimeStampA holds the range, starting at 0xFFFFFFFF,
     * and rangeCode the code value fed from the packed bytes.
     */
    private static long assetTimeStampA;
    private static long rangeCode;
    private static byte[] assetDecodeBuffer;
    private static int assetDecodeOffset;
    private static short[] assetDecodeShorts;
    /**
     * paint draws into layerGraphics instead of the screen when hasSecondLayer is set and
     * layerCount2 is non-zero, and copies layerImage to the screen only when initialized is also
     * set.
     */
    private static boolean hasSecondLayer = false;
    private static boolean initialized = false;
    private static Image layerImage = null;
    private static Graphics layerGraphics = null;
    private static int layerCount2 = 0;
    private static int layerDirty = 0;


    /**
     * Pauses first so the loop stops drawing before message 5 goes out. When screen state 4 shows
     * the columnX menu (an identity test on the array), stage 20 is loaded, and any exception from
     * it is dropped so the hide always completes.
     */
    public final void hideNotify() {
        pauseGame();
        handleMessage(5);
        if (screenState == 4 && currentMenu == columnX) {
            try {
                loadStage(20);
            } catch (Exception ignored) {
            }
        }

        if (Config.forceGc) {
            System.gc();
        }
        Thread.yield();
    }

    /**
     * Reverses hideNotify: resume before message 4, and for the same menu condition load from
     * resource "/8", release it and reset the menu. A live Unit.activeUnit forces a redraw and
     * sets audioVolume to 5.
     */
    public final void showNotify() {
        if (Config.forceGc) {
            System.gc();
        }
        Thread.yield();
        resumeGame();
        handleMessage(4);
        if (screenState == 4 && currentMenu == columnX) {
            setResourceName("/8");
            releaseResources();
            resetMenu();
        }
        if (Unit.activeUnit != null) {
            needsRedraw2 = true;
            audioVolume = 5;
        }
        if (Config.forceGc) {
            System.gc();
        }
        Thread.yield();
    }

    /**
     * Proceeds only while lastScreen is negative, the value run and paint set when they end on an
     * exception. Setting lastScreen to 0 before starting the thread makes run's loop condition
     * hold; the random generator is reseeded from the clock on every start.
     */
    protected final void initialize() {
        if (lastScreen >= 0) {
            return;
        }
        screenWidth = Config.SCREEN_WIDTH;
        screenHeight = Config.SCREEN_HEIGHT;
        if (Config.useByteKeys) {
            keyDownFlags = new byte[fontSize];
            keyDownCounts = new byte[fontSize];
        }
        if (Config.useBackBuffer) {
            backBuffer2 = Image.createImage(getWidth(), getHeight());
            backBufferGraphics = backBuffer2.getGraphics();
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        lastScreen = 0;
        new Thread(this).start();
    }

    /**
     * Idempotent: the first call sets engineStopped, which makes run idle and paint return at
     * once, and pauses all animators.
     */
    protected static void pauseGame() {
        if (engineStopped) {
            return;
        }
        engineStopped = true;
        Animator.pauseAll();
    }

    /**
     * Resets all three frame clocks to now so the paused interval is not counted as one long
     * frame, then takes the display back and clears keys so input from before the pause is not
     * replayed. repaint is skipped while a paint is in progress.
     */
    protected final void resumeGame() {
        if (!engineStopped) {
            return;
        }
        long currentTimeMillis;
        lastFrameTime2 = currentTimeMillis = (lastFrameTime = currentTimeMillis = (currentTime = System.currentTimeMillis()));
        engineStopped = false;
        fullScreenOn();
        forceRedraw = true;
        if (Config.repaintOnResume && !isDisplayReady) {
            repaint();
        }
        clearKeys();
    }

    public final void sizeChanged(int width, int height) {
        if (Config.lockSize) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
    }

    private void fullScreenOn() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * Drives the game until lastScreen turns negative. Each pass requests a repaint, optionally
     * blocks in serviceRepaints until it is done, then waits out the frame budget; Math.min keeps
     * lastFrameTime from lying ahead of the clock if the clock moves backwards.
     */
    public final void run() {
        try {
            fullScreenOn();
            isDisplayReady = false;
            while (lastScreen >= 0) {
                // While paused the loop idles without painting but does not exit.
                if (engineStopped) {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    if (Config.useSleepLoop) {
                        Thread.sleep(Config.idleSleepMillis);
                    } else {
                        Thread.yield();
                    }
                    continue;
                }
                repaint();
                if (Config.serviceRepaints) {
                    serviceRepaints();
                }
                forceRedraw = false;
                long currentTimeMillis = System.currentTimeMillis();
                lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                if (Config.useSleepWait && activeMenuIndex >= 0) {
                    if (activeMenuIndex == 0) {
                        Thread.yield();
                    } else {
                        Thread.sleep(activeMenuIndex);
                    }
                } else if (Config.useSleepLoop) {
                    // Sleeps the rest of the budget, at least 1 ms: with a 50 ms budget and 30 ms
                    // spent since lastFrameTime, it sleeps 20.
                    Thread.sleep(Math.max(1L, frameDelayMillis - (currentTimeMillis - lastFrameTime)));
                } else {
                    // Spin-yields instead of sleeping, rechecking the clock until the budget has
                    // passed.
                    while (currentTimeMillis - lastFrameTime < frameDelayMillis) {
                        Thread.yield();
                        currentTimeMillis = System.currentTimeMillis();
                        lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    }
                }
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception exception) {
            lastScreen = -1;
        }

        // After the loop ends the large buffers are dropped before the MIDlet is told it is
        // destroyed.
        if (Config.useByteKeys) {
            keyDownFlags = null;
            keyDownCounts = null;
        }
        if (Config.useBackBuffer) {
            backBuffer2 = null;
            backBufferGraphics = null;
        }


        assetChunkTable = null;


        if (Config.forceGc) {
            System.gc();
        }
        midlet.notifyDestroyed();
    }

    /**
     * Produces one frame per call: freezes key input, updates timing, lets updateMenuInput draw
     * through screenGraphics and copies any off-screen image to the screen. isDisplayReady is held
     * true for the duration, so an overlapping call returns at once.
     */
    public final void paint(Graphics graphics) {
        overlayGraphics = graphics;
        if (Config.checkPauseGap) {
            long elapsed = System.currentTimeMillis() - lastPaintMillis;
            lastPaintMillis = System.currentTimeMillis();
            // A long gap between paints is handled as a pause and resume, resetting timers and
            // keys.
            if (elapsed > Config.pauseGapMillis && lastPaintMillis != 0L) {
                pauseGame();
                resumeGame();
            }
        }
        if (engineStopped || isDisplayReady) {
            return;
        }
        isDisplayReady = true;
        // Each counter is copied to its flag, then advanced: a release (negative) becomes 0, a
        // held key counts up to 126. Indices 18 and above are negated right after counting, so a
        // press reads 1 this frame and -2 the next, then 0, a one-frame press followed by a
        // release even while held.
        if (Config.useByteKeys) {
            for (int i = 0; i < fontSize; i++) {
                keyDownFlags[i] = keyDownCounts[i];
                if (keyDownCounts[i] != 0) {
                    if (keyDownCounts[i] < 0) {
                        keyDownCounts[i] = 0;
                    } else if (keyDownCounts[i] < 126) {
                        keyDownCounts[i]++;
                        if (i >= 18) {
                            keyDownCounts[i] = (byte) -keyDownCounts[i];
                        }
                    }
                }
            }
        } else {
            // A press or release is therefore seen for exactly one frame, while keysDownNow keeps
            // tracking held keys.
            packedFrameCount = keysPressedNow;
            keysHeld = keysReleasedNow;
            packedFrameHeight = keysDownNow;
            keysPressedNow = 0;
            keysReleasedNow = 0;
        }
        // Uses the previous frame's cursorOffset, which is refreshed just below; clearing after
        // the snapshot also wipes this frame's input.
        if (frameCursor > 0) {
            if (Config.useFrameTiming && frameCursor != Integer.MAX_VALUE) {
                frameCursor -= cursorOffset;
            }
            clearKeys();
        }
        currentTime = System.currentTimeMillis();
        if (Config.useFrameTiming) {
            if ((cursorOffset = (int) (currentTime - lastFrameTime2)) < 0) {
                cursorOffset = 0;
            }
            if (cursorOffset > 1000) {
                cursorOffset = 1000;
            }
            lastFrameTime2 = currentTime;
            accumulatedMs += cursorOffset;
        }
        frameCount++;
        try {
            // Both off-screen paths copy the whole image with anchor 20, TOP|LEFT; the layer path
            // also resets layerDirty after the copy.
            if (Config.useBackBuffer && isSpriteCacheEnabled) {
                auxGraphics = backBufferGraphics;
                screenGraphics = backBufferGraphics;
                updateMenuInput();
                graphics.drawImage(backBuffer2, 0, 0, 20);
            } else {
                if (hasSecondLayer && layerCount2 != 0) {
                    auxGraphics = layerGraphics;
                    screenGraphics = layerGraphics;
                } else {
                    auxGraphics = graphics;
                    screenGraphics = graphics;
                }
                updateMenuInput();
                if (hasSecondLayer && initialized && layerCount2 != 0) {
                    graphics.drawImage(layerImage, 0, 0, 20);
                    layerDirty = 0;
                }
            }
        } catch (Exception exception) {
            // Ends the run loop, which then destroys the MIDlet.
            lastScreen = -1;
        }
        isDisplayReady = false;
        overlayGraphics = null;
    }

    /**
     * In byte mode a positive counter means the key is already held, so repeats are ignored; a
     * negative one, a release paint has not yet cleared, is reset so the new press starts again at
     * 1.
     */
    protected final void keyPressed(int code) {
        if (Config.useByteKeys) {
            byte keyIndex = getKeyState(code);
            if (keyDownCounts == null) {
                return;
            }
            if (keyDownCounts[keyIndex] > 0) {
                return;
            }
            if (keyDownCounts[keyIndex] < 0) {
                keyDownCounts[keyIndex] = 0;
            }
            if (keyDownCounts[keyIndex] < 126) {
                keyDownCounts[keyIndex]++;
                return;
            }
        } else {
            // getKeyState must return below 32 for the shift to give a distinct bit.
            int bit = 1 << getKeyState(code);
            keysPressedNow |= bit;
            keysDownNow |= bit;
        }
    }

    /**
     * Negating a positive counter keeps the held-frame count while marking the release: paint
     * turns -5 into a release flag for one frame, then 0. A zero or negative counter is left
     * unchanged.
     */
    protected final void keyReleased(int code) {
        if (Config.useByteKeys) {
            byte keyIndex = getKeyState(code);
            if (keyDownCounts == null) {
                return;
            }
            if (keyDownCounts[keyIndex] > 0) {
                keyDownCounts[keyIndex] = (byte) -keyDownCounts[keyIndex];
                return;
            }
        } else {
            int bit = 1 << getKeyState(code);
            keysReleasedNow |= bit;
            keysDownNow &= ~bit;
        }
    }

    /**
     * Maps a platform key code to a key index in imageCacheMap, replacing any earlier mapping for
     * that code.
     */
    private static void putKeyState(boolean flag, int code, int state) {
        Integer key = new Integer(code);
        Hashtable table;
        Integer old;
        if ((old = (Integer) (table = imageCacheMap).get(key)) != null) {
            table.remove(key);
        }
        table.put(key, new Integer(state));
    }

    /**
     * Looks in imageCacheMap first and keyMapB second; unknown codes, and every code while
     * imageCacheMap is null, map to index 0. byteValue keeps only the low 8 bits of the stored
     * value.
     */
    private static byte getKeyState(int code) {
        Integer key = new Integer(code);
        if (imageCacheMap == null) {
            return 0;
        }
        Integer value;
        if ((value = (Integer) imageCacheMap.get(key)) != null) {
            return value.byteValue();
        }
        Integer fallback;
        if ((fallback = (Integer) keyMapB.get(key)) != null) {
            return fallback.byteValue();
        }
        return 0;
    }

    private static void clearKeys() {
        if (Config.useByteKeys) {
            if (keyDownFlags != null && keyDownCounts != null) {
                for (int i = 0; i < fontSize; i++) {
                    keyDownFlags[i] = 0;
                    keyDownCounts[i] = 0;
                }
            }
        } else {
            packedFrameCount = 0;
            keysHeld = 0;
            packedFrameHeight = 0;
            keysDownNow = 0;
            keysPressedNow = 0;
            keysReleasedNow = 0;
        }
    }

    /**
     * Returns the highest key index released during the last painted frame, or -1: in byte mode a
     * negative flag marks the release, in packed mode a bit of keysHeld, which paint copies from
     * the released mask.
     */
    private static int lastPressedKey() {
        int index;
        if (Config.useByteKeys) {
            index = fontSize;
            while (--index >= 0) {
                if (keyDownFlags[index] < 0) {
                    return index;
                }
            }
            return -1;
        }
        if (keysHeld == 0) {
            return -1;
        }
        index = fontSize;
        while (--index >= 0) {
            if ((keysHeld & 1 << index) != 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Loads the tables that sinLookup and scaleLookup read from objects 0 and 1 of the named
     * resource; both functions depend on this having run.
     */
    private static void loadLevel(String path, int a, int b) {
        setResourceName(path);
        randomTableA = (int[]) readObject(0);
        randomTableB = (int[]) readObject(1);
        releaseResources();
    }

    /**
     * Returns a value from min up to but not including max when max is greater: randomRange(3, 7)
     * yields 3 + v % 4, so 3 to 6. Equal bounds return that bound without drawing a number.
     */
    static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return min + value % (max - min);
    }

    /**
     * Reads a quarter-wave table holding indices 0 to angle90 and folds the other quadrants onto
     * it. The signs by quadrant are +, -, -, + with f(180-x) = -f(x), f(x-180) = -f(x) and
     * f(360-x) = f(x), the symmetries of cosine, which is also why negative angles can use their
     * absolute value.
     */
    private static int sinLookup(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        int index;
        if ((index = angle & angle360 - 1) <= angle90) {
            return randomTableA[index];
        }
        if (index < angle180) {
            int mirror = angle180 - index;
            return -randomTableA[mirror];
        } else if (index <= angle270) {
            int mirror = index - angle180;
            return -randomTableA[mirror];
        } else {
            int mirror = angle360 - index;
            return randomTableA[mirror];
        }
    }

    /**
     * Divides the lookup at angle90 - value by the lookup at value, scaled by 2^fixedShift; under
     * the table's cosine symmetry this is a fixed-point tangent. A zero denominator returns
     * Integer.MAX_VALUE.
     */
    private static int inverseSin(int value) {
        int sin;
        if ((sin = sinLookup(value)) == 0) {
            return Integer.MAX_VALUE;
        }
        int cos;
        return ((cos = sinLookup(angle90 - value)) << Config.ANGLE_STEP_BITS) / sin;
    }

    /**
     * Binary search keeping target above inverseSin(lo) while narrowing lo and hi until they are
     * adjacent, then picks hi only if the target has reached its value; the search assumes the
     * values rise across the range.
     */
    private static int searchAngle(int lo, int hi, int target) {
        while (lo + 1 < hi) {
            int mid = lo + hi >> 1;
            if (target > inverseSin(mid)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        if (target >= inverseSin(hi)) {
            return hi;
        }
        return lo;
    }

    /**
     * Picks the quadrant from the signs of dx and dy and searches it for the angle whose tangent
     * matches dy * ANGLE_STEPS / dx; with fixedShift 8, dx = 2 and dy = 1 search 0..angle90 for
     * 128. Points on an axis return fixed angles, and dx = dy = 0 returns 0.
     */
    private static int angleFromRatio(int dx, int dy) {
        if (dx > 0) {
            if (dy > 0) {
                return searchAngle(0, angle90, dy * ANGLE_STEPS / dx);
            }
            if (dy == 0) {
                return 0;
            }
            return searchAngle(angle270, angle360, dy * ANGLE_STEPS / dx);
        }
        if (dx == 0) {
            if (dy > 0) {
                return angle90;
            }
            if (dy == 0) {
                return 0;
            }
            return angle270;
        }
        if (dy > 0) {
            return searchAngle(angle90, angle180, dy * ANGLE_STEPS / dx);
        }
        if (dy == 0) {
            return angle180;
        }
        return searchAngle(angle180, angle270, dy * ANGLE_STEPS / dx);
    }

    /**
     * Each branch shifts the input into index range 64..255 (0..255 below 256), and every two bits
     * of input shift move the output by one bit, a square-root scaling. 20000 reads index 78
     * unscaled; 1000000 reads index 244 and shifts left by 2. Negative input returns 0.
     */
    static int scaleLookup(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return randomTableB[value >> 24] << 8;
                    }
                    return randomTableB[value >> 22] << 7;
                } else if (value >= 67108864) {
                    return randomTableB[value >> 20] << 6;
                } else {
                    return randomTableB[value >> 18] << 5;
                }
            } else if (value >= 1048576) {
                if (value >= 4194304) {
                    return randomTableB[value >> 16] << 4;
                } else {
                    return randomTableB[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                return randomTableB[value >> 12] << 2;
            } else {
                return randomTableB[value >> 10] << 1;
            }
        } else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return randomTableB[value >> 8];
                } else {
                    return randomTableB[value >> 6] >> 1;
                }
            } else if (value >= 1024) {
                return randomTableB[value >> 4] >> 2;
            } else {
                return randomTableB[value >> 2] >> 3;
            }
        } else if (value >= 0) {
            return randomTableB[value] >> 4;
        } else {
            return 0;
        }
    }

    /**
     * Rounds to nearest by computing twice the fixed-point quotient, adding one and halving: with
     * fixedShift 8, 1/3 gives 512/3 = 170, then 171 >> 1 = 85.
     */
    private static int fixedDivide(int numerator, int denominator) {
        return (int) (((long) numerator << Config.ANGLE_STEP_BITS << 1) / denominator + 1L) >> 1;
    }

    /**
     * Returns the bytes of one asset frame: range-decoded when compression is on and
     * compressedFlag is set, otherwise read as stored. If anything throws on the compressed path,
     * null is returned.
     */
    private static byte[] decodeStream(int frame) {
        int packedSize = seekToFrame(frame);
        byte[] result = null;
        if (Config.compressedAssets && compressedFlag) {
            try {
                InputStream source = assetStream;
                int count = packedSize;
                InputStream stream = source;
                if (Config.compressedAssets) {
                    // range-coded (LZMA-style) data: properties byte, then unpacked size at bytes 5..8
                    byte[] input = new byte[count + 1];
                    // The array is one byte longer than the packed data; that byte is set to 0xFF
                    // below.
                    readStreamFully(stream, input, 0, count);
                    int unpackedSize = 0;
                    for (int j = 0; j < 4; j++) {
                        unpackedSize += (input[j + 5] & 255) << (j << 3);
                    }
                    int props;
                    // Splits the properties byte as props / 45, then (props % 45) / 9 and props %
                    // 9: 93 gives 2, 0 and 3, and probCount = 1846 + (768 << 3) = 7990.
                    int lc = (props = input[0] & 255) / 45;
                    int rest;
                    int lp = (rest = props % 45) / 9;
                    int pb = rest % 9;
                    int probCount = 1846 + (768 << pb + lp);
                    assetDecodeBuffer = new byte[unpackedSize];
                    assetDecodeShorts = new short[probCount];
                    int outSize = unpackedSize;
                    byte[] buffer = input;
                    int lcv = lc;
                    int lpv = lp;
                    int pbv = pb;
                    int probsLen2 = probCount << 1;
                    int probTotal = 1846 + (768 << pbv + lpv);
                    short[] probs = assetDecodeShorts;
                    int state = 0;
                    int prevMatch = 0;
                    int prevByte = 0;
                    int rep0 = 1;
                    int rep1 = 1;
                    int rep2 = 1;
                    int rep3 = 1;
                    int outPos = 0;
                    // lcMask picks the low output-position bits that select per-position bit
                    // slots; lpMask picks the position bits for the literal coder.
                    int lcMask = (1 << lcv) - 1;
                    int lpMask = (1 << lpv) - 1;
                    if (probsLen2 >= probTotal << 1) {
                        for (int p = 0; p < probTotal; p++) {
                            // 1024 is half of an 11-bit probability scale, so every bit starts out
                            // equally likely.
                            probs[p] = 1024;
                        }
                        int length = buffer.length;
                        byte[] bufRef = buffer;
                        assetChecksumBytes = buffer;
                        assetChunkIndex = length;
                        assetDecodeOffset = 13;
                        rangeCode = 0L;
                        assetTimeStampA = 4294967295L;
                        bufRef[assetChunkIndex - 1] = -1;
                        // The code value is primed from five bytes before any bit is decoded.
                        for (int p = 0; p < 5; p++) {
                            rangeCode = rangeCode << 8 | assetChecksumBytes[assetDecodeOffset++] & 255;
                        }
                        while (outPos < outSize) {
                            int posLow = outPos & lcMask;
                            // A 0 bit means a literal; its coder is chosen from the output
                            // position and the high bits of the previous byte, each coder owning
                            // 768 slots from 1846 on.
                            if (decodeBit(0 + (state << 4) + posLow) == 0) {
                                int base = 1846 + 768 * (((outPos & lpMask) << pbv) + ((prevByte & 255) >> 8 - pbv));
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                // Right after a match the literal is decoded against the byte at
                                // distance rep0, top bit first, until the first bit that differs;
                                // the rest uses the plain literal tree.
                                if (prevMatch != 0) {
                                    byte b1 = assetDecodeBuffer[outPos - rep0];
                                    int sub = base;
                                    int sym = 1;
                                    do {
                                        int bit = b1 >> 7 & 1;
                                        b1 <<= 1;
                                        int nb = decodeBit(sub + (bit + 1 << 8) + sym);
                                        sym = sym << 1 | nb;
                                        if (bit != nb) {
                                            while (sym < 256) {
                                                sym = sym << 1 | decodeBit(sub + sym);
                                            }
                                            break;
                                        }
                                    } while (sym < 256);
                                    prevByte = sym & 255;
                                    prevMatch = 0;
                                } else {
                                    int sub = base;
                                    int sym = 1;
                                    while ((sym = sym << 1 | decodeBit(sub + sym)) < 256) {
                                    }
                                    prevByte = sym & 255;
                                }
                                assetDecodeBuffer[outPos++] = (byte) prevByte;
                                continue;
                            }
                            // Any non-literal marks prevMatch so the next literal is decoded
                            // against the match byte.
                            prevMatch = 1;
                            int len;
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    // A single byte copied from distance rep0 with no length.
                                    if (decodeBit(240 + (state << 4) + posLow) == 0) {
                                        state = state >= 7 ? 11 : 9;
                                        prevByte = assetDecodeBuffer[outPos - rep0] & 255;
                                        assetDecodeBuffer[outPos++] = (byte) prevByte;
                                        continue;
                                    }
                                } else {
                                    // Moves the chosen older distance to rep0 and shifts the ones
                                    // in front of it down a place, so recent distances stay cheap
                                    // to reuse.
                                    int slot;
                                    if (decodeBit(state + 216) == 0) {
                                        slot = rep1;
                                    } else {
                                        if (decodeBit(state + 228) == 0) {
                                            slot = rep2;
                                        } else {
                                            slot = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = slot;
                                }
                                len = decodeLength(1332, posLow);
                                state = state >= 7 ? 11 : 8;
                            } else {
                                // A new match shifts all saved distances down before rep0 is
                                // replaced.
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                state = state >= 7 ? 10 : 7;
                                len = decodeLength(818, posLow);
                                int dist;
                                // Slots below 4 are the distance itself; otherwise slot = (dist >>
                                // 1) - 1 and base2 = (2 | low bit) << slot, so dist 10 gives slot
                                // 4, base 32 and a 4-bit tree value, a distance in 32..47 before
                                // the increment.
                                if ((dist = decodeDirectBits(432 + ((len >= 4 ? 3 : len) << 6), 6)) >= 4) {
                                    int slot = (dist >> 1) - 1;
                                    int base2 = (2 | dist & 1) << slot;
                                    if (dist < 14) {
                                        rep0 = base2 + decodeBitTree(base2 + 688 - dist - 1, slot);
                                    } else {
                                        // Slots from 14 take slot - 4 bits straight from the range
                                        // coder, halving the range per bit and pulling in a byte
                                        // whenever it drops below 2^24, then four more bits
                                        // through the tree at 802.
                                        int numDirect = slot - 4;
                                        long timeStamp = assetTimeStampA;
                                        long code = rangeCode;
                                        int bits = 0;
                                        for (int r = numDirect; r > 0; r--) {
                                            timeStamp >>= 1;
                                            bits <<= 1;
                                            if (code >= timeStamp) {
                                                code -= timeStamp;
                                                bits |= 1;
                                            }
                                            if (timeStamp < 16777216L) {
                                                timeStamp <<= 8;
                                                code = code << 8 | assetChecksumBytes[assetDecodeOffset++] & 255;
                                            }
                                        }
                                        assetTimeStampA = timeStamp;
                                        rangeCode = code;
                                        int rng;
                                        rep0 = (rng = base2 + (bits << 4)) + decodeBitTree(802, 4);
                                    }
                                } else {
                                    rep0 = dist;
                                }
                                // Distances are coded minus one, so a coded 0 copies the byte just
                                // written.
                                rep0++;
                            }
                            // Matches are at least two bytes long. The copy may read bytes it has
                            // just written, so distance 1 with length 5 repeats the last byte five
                            // times, and it stops at outSize even if the match runs longer.
                            len += 2;
                            do {
                                prevByte = assetDecodeBuffer[outPos - rep0] & 255;
                                assetDecodeBuffer[outPos++] = (byte) prevByte;
                            } while (--len > 0 && outPos < outSize);
                        }
                    }
                    // The probability array and packed input are released once the frame is
                    // unpacked.
                    assetDecodeShorts = null;
                    assetChecksumBytes = null;
                    if (Config.forceGc) {
                        System.gc();
                    }
                }
                assetBufferSize += packedSize;
                result = assetDecodeBuffer;
                assetDecodeBuffer = null;
            } catch (Exception ignored) {
            }
        } else {
            // Stored frames are read as exactly the size seekToFrame returned.
            readBytes(result = new byte[packedSize], 0, result.length);
        }
        return result;
    }

    /**
     * Sizes the current entry as the gap to the next entry in assetShortTable, or for the last
     * entry the gap to assetHeaderCode, then reads size + 1 integers: entries 10 and 14 give size
     * 4, so 5 integers and 20 bytes.
     */
    private static void readChunkTable() {
        int size;
        if (assetEntryCount == assetVersion - 1) {
            size = assetHeaderCode - assetShortTable[assetEntryCount];
        } else {
            size = assetShortTable[assetEntryCount + 1] - assetShortTable[assetEntryCount];
        }
        assetIndexTable = new int[size + 1];
        for (int i = 0; i < size + 1; i++) {
            // Operands are evaluated left to right, so the first byte read is the lowest: a
            // little-endian 32-bit value per entry.
            assetIndexTable[i] = readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
        }
    }
}
