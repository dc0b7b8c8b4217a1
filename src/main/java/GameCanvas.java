/*
 * Declares the game's main canvas together with the large pool of state the game works from.
 * Nearly every field is static, so the state belongs to the class rather than to one object and is
 * shared by all code that reaches it; fields without private are visible to the whole package.
 * Only the back buffer image and the last frame time belong to each object, and the static
 * instance field can hold the one canvas object. Static initializers read the frame delay, angle
 * constants, screen size and locale codes from GameConfig when the class is first loaded, in the
 * order they are written.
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
 * Being final, the class cannot be subclassed. As a Canvas it is something the MIDP Display can
 * show, and as a Runnable it can be handed to a Thread; GameListener is the game's own callback
 * interface.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    /**
     * None of these int tables has an initializer, so each one stays null until code assigns an
     * array to it; indexing one before then throws NullPointerException.
     */
    private static int[] dataTable0;
    private static int[] pixelBuffer;
    private static int[] bufferY;
    private static int[] dataTable3;
    private static int[] cellStates;
    private static int[] cursorLanes;
    private static int[] dataTable6;
    private static int[] dataTable7;
    private static int[] animFrames3;
    private static int[] dataTable9;
    private static int[] buttonBounds;
    static int[] cellColors;
    private static int[] bitmapSizes;
    static int[] cellOffsets;
    static int[] dataTable14;
    private static int[] dataTable15;
    static int[] dataTable16;
    /**
     * Public, so classes outside this package can read and change the current screen state
     * directly, with no checks from this class.
     */
    public static int screenState;
    private static int currentLevel;
    private static boolean fontLoaded;
    private static boolean isRunning;
    private static int frameCounter;
    public static int currentLevelIndex;
    private static int cursorIndex;
    private static int levelHeightTiles;
    private static boolean paused;
    private static int[] enemyXTable;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] columnState;
    private static int[] angleTableA;
    private static int[] angleTableB;
    private static int[] angleTableC;
    private static int[] altMenu;
    private static int[] angleTableE;
    private static int[] bulletYTable;
    private static int[] bulletActiveTable;
    static int[] enemySpawnTable;
    static int[] musicTrackTable;
    static int[] levelData;
    private static int[] currentMenu;
    private static int gameMode;
    private static int comboCount;
    private static int hudRow;
    private static boolean isSoundOn;
    private static boolean finished;
    private static boolean gameSpeedShift;
    private static int playerXPosition;
    private static int playerYPosition;
    private static int playerVelocityX;
    private static int eventCount;
    private static int[] channelStates;
    private static String statusText;
    private static short[] fontWidths;
    private static byte[] tileBytes;
    private static short[] creditStyles;
    private static byte[] byteTable;
    private static int[] mapRowOffsets;
    private static int[] heroStats;
    private static int[] counterA;
    private static int[] counterB;
    private static int[] collisionTable;
    private static int[] itemFlags;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int pendingAction;
    private static int actionType;
    private static boolean flagToggle;
    private static boolean gamePaused;
    public static int currentLevel3;
    /**
     * Arrays of byte arrays start null at both levels: the outer array must be allocated first,
     * and then each row must be allocated.
     */
    private static byte[][] levelBytes;
    public static int[][] playerStats;
    private static byte[] mapData;
    private static int currentLevel2;
    /**
     * Background and overlay images are static and package-visible, so every canvas object shares
     * them, while the backBuffer below is a separate image for each object.
     */
    static Image backgroundImage;
    static Image overlayImage;
    /**
     * This is one of only two instance fields; it is not shared between canvas objects the way
     * backBuffer2 is.
     */
    private Image backBuffer;
    private static Graphics bufferGraphics;
    static boolean assetsLoaded;
    private static boolean musicOn;
    private static boolean hintsShown;
    private static boolean isInputLocked;
    private static boolean hintShown;
    private static boolean autoPlay;
    private static int activeButton;
    private static int[] soundIndexTable;
    private static boolean isFirstFrame;
    static int bestScore;
    static int drawY;
    static int hudWidth;
    static int bonusCount2;
    static int timerTicks;
    static int counter;
    static int bitPos;
    static int enemyCount;
    static int cursorX;
    static int shotCount;
    private static int stateTimer;
    private static int stateCounter;
    static boolean gameOver2;
    private static boolean bonusActive;
    private static int bonusTimer;
    static int allGoalsMet;
    private static int minTime;
    private static int bestTime;
    private static int areaSize;
    private static int introElapsed;
    private static int coinCount;
    private static int ammoCount;
    private static int fuelLevel;
    private static int countdownX;
    private static int countdownStep;
    private static long levelStartTime;
    private static int checkpointIndex;
    private static int respawnCount;
    static boolean isGodMode;
    static int bannerOffset;
    static boolean hasCheered;
    private static int animFrame;
    private static int powerUpTimer;
    static int comboTimer;
    static int comboMultiplier;
    private static int fadeAlpha2;
    private static int bestTime2;
    private static boolean fadeIn;
    private static boolean defaultFlagX;
    private static boolean[] buttonPressed;
    private static boolean[] buttonHeld;
    private static boolean defaultFlagY;
    private static byte[][] stringBytes;
    private static int[] actionCodes;
    private static String[] slotNames;
    private static String currentDialogue;
    private static Animator currentMenu2;
    private static Animator backAnim;
    private static int currentSpriteId;
    private static int currentSpriteIndex;
    private static int menuState;
    static int stepInterval;
    private static Image titleImage;
    private static boolean autoSave;
    private static boolean[] buttonPressedFlags;
    private static boolean[] bulletAlive;
    private static boolean gameOver;
    private static boolean hasTargetY;
    private static int dpadDirection;
    private static int actionCooldown;
    private static boolean[] buttonReleasedFlags;
    private static boolean isPointerDown;
    private static int bonusCount;
    private static int[] gaugeSteps;
    private static boolean cheatUnlocked;
    private static String currentTitle;
    private static boolean introDone;
    private static short[] charTable;
    private static boolean introStarted;
    private static short[][] glyphTableA;
    private static short[][] glyphTableB;
    private static int lastKey;
    private static boolean dragActive;
    private static int barWidth;
    private static boolean hasSaveData;
    private static boolean canContinue;
    private static boolean isDragging;
    private static int cursorMode;
    private static boolean backgroundDrawn;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int flashTimer;
    private static Image keyImage;
    private static Graphics offscreenGraphics;
    private static boolean isSpriteSheetLoaded;
    private static boolean isCollisionEnabled;
    private static boolean isGravityEnabled;
    private static boolean isWaterLevel;
    private static boolean[] buttonPressed2;
    private static boolean isScrollLocked;
    public static boolean[] achieved;
    public static boolean dialogOpen;
    private static boolean isAnimating;
    private static boolean[] animationActive;
    private static int animationFrame;
    private static int[] animationFrameTable;
    private static boolean[] blockedFlags;
    private static boolean[] climbableFlags;
    private static boolean[] enemyAwake;
    private static boolean[] deadlyFlags;
    private static boolean[] achievementDone;
    private static short[] shortSpriteOffsets;
    private static short[] shortSpriteSizes;
    private static boolean[][] blockedGrid;
    private static boolean[] isBackgroundDrawn;
    private static int backgroundX;
    private static int backgroundY;
    private static boolean isForegroundDrawn;
    private static boolean extraFlag;
    private static boolean[] soundOn;
    private static boolean[] confirmFlags;
    private static boolean[] buttonFlags;
    private static int[] comboTimers;
    private static int layerCount;
    private static boolean canDrop;
    private static int itemCount;
    private static int itemSlotIndex;
    private static int itemSpawnX;
    private static int itemSpawnY;
    private static int cellX;
    private static int cellH;
    private static int projectileSpeed;
    private static int barWidth2;
    private static int barOffset;
    /**
     * currentScreen and the other Unit fields are plain references that start null, so a screen or
     * actor must be assigned before any code calls through it.
     */
    public static Unit currentScreen;
    static int phase;
    private static boolean blinkPhase;
    private static boolean helpVisible;
    private static boolean aimingActive;
    private static boolean hideHud2;
    private static Unit playerActor;
    private static Unit actorSlotA;
    private static Unit actorSlotB;
    private static Unit actorSlotC;
    private static Unit actorSlotD;
    private static Unit activeLayer;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean introDone2;
    private static boolean guideBlocked;
    private static long musicStartTime;
    private static Image[] spriteImages;
    private static int levelEntryCount;
    private static int[] bonusIds;
    private static int[] baseSlotPos;
    private static int[] enemyY;
    private static int[] playerOffset;
    private static int columnShift;
    private static int[] dragRect;
    private static int[] ballRect;
    private static int[] animFrames;
    private static boolean cheatActive;
    private static int[] animSpeeds;
    public static boolean cheatUnlocked2;
    public static boolean isShowFps;
    private static int cheatIndex;
    private static int animFrames2;
    static int levelIndex;
    static int currentLevel4;
    private static boolean[] buttonDown;
    private static boolean[] isKeyReleasedFlags;
    private static boolean[] bottomButtonHits;
    private static int scrollX;
    private static int keyRepeatRate;
    private static int dragDelta;
    private static int fadeAlpha3;
    private static int dragStart;
    private static boolean dragStarted;
    private static Unit game;
    private static boolean[] buttonDown2;
    private static boolean[] buttonUp;
    private static int difficulty;
    private static int backFadeTicks;
    private static boolean hideHud3;
    private static boolean isNetworkHost;
    private static int glowLevel;
    private static int networkTick;
    private static int networkLatency;
    private static boolean isNetworkSynced;
    private static boolean inputLocked;
    private static boolean isNetworkError;
    private static boolean isNetworkPaused;
    private static int bannerY;
    private static int menuWidth;
    private static boolean hideLabels;
    private static boolean hideOverlay;
    private static Unit chatSprite;
    private static boolean cursorLocked;
    private static boolean isMapOpen;
    private static boolean[] bulletActive;
    private static boolean[] bombActive;
    private static int bulletCount;
    private static int bombCount;
    private static int coinCount2;
    public static int gamesPlayed;
    private static int highScore;
    private static int bossTimer;
    public static int coinCount3;
    private static boolean isScreenFlashing;
    private static boolean[] itemCollected;
    private static boolean helpActive;
    private static boolean autoSave2;
    private static long lastInputTime;
    private static int flingSpeed;
    private static int flingDistance;
    private static int flingStartX;
    private static int inputCombo;
    private static int inputComboTimer;
    private static boolean hasPurchased;
    private static long lastSaveTime;
    private static boolean isAutoSaveEnabled;
    private static boolean isCheckpointSaved;
    private static int targetX;
    private static int targetY;
    private static int[] autoSaveSlots;
    private static int hintY;
    private static boolean isSaveConfirmed;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int dragX;
    private static int dragY;
    private static int pointerX;
    private static int pointerY;
    private static boolean isVibrating;
    private static boolean pointerDown;
    private static boolean clickPending;
    private static boolean isAudioLooping;
    private static boolean isAudioFading;
    private static int forcedAction;
    static boolean needsRedraw2;
    private static int audioVolume;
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
    private static int audioEndTime;
    private static int audioLoopCount;
    static int audioBufferSize;
    private static int audioBufferFill;
    private static boolean flagI;
    private static boolean hideHud;
    private static int animFrame2;
    private static boolean confirmRequested;
    private static boolean flagL;
    private static boolean isAudioPlayingMusic;
    private static boolean isAudioInterrupted;
    private static int audioInterruptCount;
    private static long audioTimestamp;
    private static boolean isAudioResumePending;
    private static int audioFadeTimer;
    private static int audioFadeDuration;
    private static int[] audioGainTable;
    private static int[] audioPanTable;
    private static int[] audioPitchTable;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static boolean dragging;
    private static int optionCount;
    private static int listCursor;
    private static int optionMenuIndex;
    private static int optionMenuCount;
    private static int[] eventQueue;
    private static int[] eventTimes;
    private static boolean isMenuItemSelected;
    private static boolean isMenuItemEnabled;
    private static int completedCount;
    private static int[] eventData;
    private static boolean[] enemyDead;
    private static int[] enemyHp;
    private static boolean[] bossDefeated;
    private static boolean[] menuItemFocusFlags;
    private static boolean burstActive;
    private static int[] angleTable;
    private static int burstCount;
    private static int[] burstTimers;
    private static int[] menuSubItemIndices;
    private static int creditsScrollY;
    private static int creditsLineCount;
    private static int creditsLineHeight;
    private static boolean fadeDirectionIn;
    private static boolean fading;
    private static int difficulty2;
    private static int clearCount;
    private static int currentMusic;
    public static boolean exitRequested;
    private static Image[] gameImages;
    public static Sprite[] sprites;
    private static int fadeDirection;
    private static int fadeLevel;
    private static boolean needsRedraw;
    private static boolean hasIcon;
    private static boolean hasSoundQuestion;
    static int gameState;
    static int gameMode2;
    private static boolean bonusPending;
    static int connectionState;
    static int prevKey;
    static int defaultState;
    private static boolean featureOneUnlocked;
    private static boolean achievementA;
    private static boolean achievementB;
    private static boolean achievementC;
    private static boolean achievementD;
    private static boolean featureSixUnlocked;

    /**
     * Setting these Graphics references to null explicitly matches the default for static
     * references, so the explicit null has no effect on behaviour.
     */
    public static Graphics screenGraphics = null;
    private static Graphics auxGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean engineStopped;
    static int lastScreen;
    private static long currentTime;
    private static long lastPaintMillis;
    private static boolean forceRedraw;
    /**
     * Screen size is copied from GameConfig once, when the class loads. Later changes to these
     * fields do not write back to GameConfig, and screenWidth is private while screenHeight is
     * visible to the package.
     */
    private static int screenWidth = Config.SCREEN_WIDTH;
    static int screenHeight = Config.SCREEN_HEIGHT;
    private static Display display;
    private static boolean isDisplayReady;
    private static MIDlet midlet;
    /**
     * Integer division truncates. With a FRAME_RATE of 15 this gives 1000 / 15 = 66 ms, slightly
     * faster than the target, and a FRAME_RATE of 0 would throw ArithmeticException while the
     * class initializes.
     */
    private static int frameDelayMillis = 1000 / Config.FRAME_RATE;
    private long lastFrameTime;
    /**
     * Starts at -1 rather than the default 0, so at first it does not name menu index 0.
     */
    private static int activeMenuIndex = -1;
    private static Image backBuffer2 = null;
    private static Graphics backBufferGraphics = null;
    /**
     * This is the only boolean here with a true initializer; every other boolean starts false.
     */
    private static boolean isSpriteCacheEnabled = true;
    static int cursorOffset;
    private static long lastFrameTime2;
    private static int accumulatedMs;
    private static int frameCount;
    /**
     * A static reference to a canvas object, visible to the package. It is null until some code
     * stores an object in it.
     */
    static GameCanvas instance;
    private static byte[] keyDownFlags;
    private static byte[] keyDownCounts;
    /**
     * The packed counts and heights are ints that start at zero, like every other numeric field
     * without an initializer.
     */
    private static int packedFrameCount;
    private static int keysHeld;
    private static int packedFrameHeight;
    private static int keysDownNow;
    private static int keysPressedNow;
    private static int keysReleasedNow;
    /**
     * Starts at -9999 instead of 0, so before any assignment it does not equal frame index 0 or
     * any other small non-negative index.
     */
    private static int lastFrameIndex = -9999;
    private static int frameCursor;
    /**
     * java.util.Hashtable is synchronized and rejects null keys and null values with
     * NullPointerException, so entries stored in these maps must both be non-null.
     */
    private static Hashtable imageCacheMap;
    private static Hashtable keyMapB;
    /**
     * The font size starts at 24 and is not final, so code can change it after the class loads.
     */
    private static int fontSize = 24;
    /**
     * The number of angle steps is a power of two: with ANGLE_STEP_BITS of 6 this is 1 << 6 = 64.
     * A power of two lets code wrap an index with a mask (steps - 1) instead of a modulo.
     */
    static final int ANGLE_STEPS = 1 << Config.ANGLE_STEP_BITS;
    /**
     * Random stays null until it is created. Only after that can it supply pseudo-random values.
     */
    private static Random random;

    private static int[] randomTableA;
    private static int[] randomTableB;
    private static int[] randomTableC;
    /**
     * angleScale must stay declared above the four angle fields. Static initializers run in
     * textual order, and Java will not compile a forward read of a field by its simple name.
     */
    private static int angleScale = 1 << Config.ANGLE_SCALE_BITS;
    /**
     * With ANGLE_SCALE_BITS of 10, angleScale is 1024, so angle90 = 90 * 1024 / 360 = 256,
     * angle180 = 512, angle270 = 768 and angle360 = 1024. The multiplication comes before the
     * division, so the result is exact whenever angleScale is a multiple of 4. 270 * angleScale
     * must also fit in an int.
     */
    private static int angle90 = 90 * angleScale / 360;
    private static int angle180 = 180 * angleScale / 360;
    private static int angle270 = 270 * angleScale / 360;
    private static int angle360 = 360 * angleScale / 360;
    /**
     * Subtraction binds tighter than the shift, so the shift count is 29 -
     * Config.ANGLE_STEP_BITS. Java uses only the low five bits of an int shift count, and >>
     * keeps the sign, which is positive for this constant.
     */
    private static int angleShiftBits = 1686629713 >> 29 - Config.ANGLE_STEP_BITS;
    private static String assetPath;
    private static InputStream assetStream;
    private static int assetStreamLength;
    private static byte[] assetBuffer;
    private static int assetBufferOffset;
    private static int assetBufferSize;
    /**
     * The asset header fields are shorts, so any value stored in them must fit in the signed range
     * -32768 to 32767.
     */
    private static short assetHeaderCode;
    private static int[] assetIndexTable;
    private static short assetVersion;
    private static short[] assetShortTable;
    private static int assetEntryCount;
    /**
     * The read position is package-visible, unlike the other asset fields, so code elsewhere in
     * the package can inspect or move it.
     */
    static int assetReadPosition;
    private static boolean compressedFlag;
    private static byte[] assetCompressedBytes;
    private static byte[][] assetChunkTable;
    private static byte[] assetChecksumBytes;
    private static int assetChunkIndex;
    private static long assetTimeStampA;
    /**
     * rangeCode is a long, which gives 64 bits of working room.
     */
    private static long rangeCode;
    private static byte[] assetDecodeBuffer;
    private static int assetDecodeOffset;
    private static short[] assetDecodeShorts;
    private static long assetSize;
    /**
     * Explicitly set to zero, the same as the default for an int field.
     */
    private static int assetFlagCount = 0;
    private static int assetLoadMode;
    /**
     * The encoding name is held in a non-final field, so code can change it after loading. Any
     * String conversion that uses it depends on its current value.
     */
    private static String encoding = "UTF-8";
    private static byte[] assetSpareBytes;
    private static int[] assetOffsets;
    private static String[] assetNames;
    /**
     * Fifteen two-letter uppercase codes are held in separate non-final fields rather than in one
     * array. Code that walks the full set must name every field, or must use localeStrings below.
     */
    private static String codeEn = "EN";
    private static String codeDe = "DE";
    private static String codeFr = "FR";
    private static String codeIt = "IT";
    private static String codeEs = "ES";
    private static String codeBr = "BR";
    private static String codePt = "PT";
    private static String codeJp = "JP";
    private static String codeCn = "CN";
    private static String codeKr = "KR";
    private static String codeRu = "RU";
    private static String codeTr = "TR";
    private static String codePl = "PL";
    private static String codeCz = "CZ";
    private static String codeNl = "NL";
    private static int lastColor;
    /**
     * An int array with no initializer, null until assigned.
     */
    private static int[] localeStrings;
    /**
     * Explicitly false, the same as the default for a boolean field.
     */
    private static boolean hasSecondLayer = false;
    /**
     * True when any of the debug, test or demo build flags in GameConfig is set. Because it is
     * static final, it cannot change after the class loads.
     */
    static final boolean isTestBuild = Config.DEBUG_BUILD || Config.TEST_BUILD || Config.DEMO_BUILD;
    private static boolean initializedFlag = false;
    /**
     * Layer flags start at zero, meaning no bit is set, and the field is package-visible, so any
     * class in the package can set or clear bits.
     */
    static int layerFlags = 0;
    /**
     * A two-dimensional layout table that starts null; both the outer array and each of its rows
     * must be allocated before any element is read.
     */
    static int[][] barLayout = null;
    static boolean isTrialExpired;
    /**
     * The scaled width and height have no initializer, so both are 0 until assigned. Code that
     * divides by either one before then would throw ArithmeticException.
     */
    static int scaledWidth;
    static int scaledHeight;
    /**
     * The layer image and its Graphics start null. The Graphics is usually taken from the image,
     * so the image needs to exist first.
     */
    private static Image layerImage = null;
    private static Graphics layerGraphics = null;
    /**
     * Both layer counters start explicitly at 0, the same as the default, and are private, so only
     * this class can change them.
     */
    private static int layerCount2 = 0;
    private static int layerDirty = 0;


}
