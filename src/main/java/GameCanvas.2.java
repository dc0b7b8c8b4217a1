/*
 * A Canvas that is also a GameListener and a Runnable, whose state lives entirely in static fields
 * that the static initializer fills once when the class loads. It holds lookup tables, input and
 * audio flags, counters and fixed-size arrays. clearScreen paints the logical 800 by 480 area
 * black through the shared screenGraphics, so that field must be assigned before it is called.
 * formatMoney reads languageIndex to choose a thousands separator. The two punctuation tests say
 * which characters may not end or start a wrapped line.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances of this canvas share one set of tables, flags and
 * counters.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static int[] pixelBuffer;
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
    private static int[] channelStates;
    private static String statusText;
    private static int[] temp5;
    private static int[] heroStats;
    private static int[] counterA;
    private static int[] counterB;
    private static int[] itemFlags;
    public static int currentLevel3;
    private static byte[][] levelBytes;
    public static int[][] playerStats;
    private static byte[] mapData;
    private static int currentLevel2;
    static boolean assetsLoaded;
    private static int activeButton;
    private static int[] soundIndexTable;
    static int drawY;
    static int hudWidth;
    static int bonusCount2;
    static int timerTicks;
    static int counter;
    static int bitPos;
    static int enemyCount;
    static int waveCount;
    static int cursorX;
    private static int hitPauseTimer;
    private static int lastWaveTick;
    static boolean gameOver2;
    private static int bossTimeHintIndex;
    private static int bestTime;
    private static int coinCount;
    private static int scoreHintIndex;
    private static boolean defaultFlagX;
    private static boolean[] buttonPressed;
    private static boolean[] buttonHeld;
    private static boolean defaultFlagY;
    private static int[] actionCodes;
    private static String[] slotNames;
    private static String currentDialogue;
    private static boolean[] buttonPressedFlags;
    private static boolean[] buttonUp;
    private static boolean[] buttonReleasedFlags;
    private static int[] gaugeSteps;
    private static boolean introDone;
    private static boolean introStarted;
    private static short[][] glyphTableA;
    private static short[][] glyphTableB;
    private static boolean canContinue;
    private static boolean bootComplete;
    private static int level;
    private static boolean[] buttonPressed2;
    public static boolean[] achieved;
    private static boolean nodeAdded;
    private static boolean[] animationActive;
    private static int[] animationFrameTable;
    private static boolean[] blockedFlags;
    private static boolean[] climbableFlags;
    private static boolean[] enemyAwake;
    private static boolean[] deadlyFlags;
    private static boolean[] achievementDone;
    private static boolean[][] blockedGrid;
    private static boolean[] isBackgroundDrawn;
    private static boolean[] soundOn;
    private static boolean[] confirmFlags;
    private static boolean[] buttonFlags;
    private static int[] comboTimers;
    private static int itemCount;
    private static int cursorCol;
    private static int cursorRow;
    private static Image[] spriteImages;
    private static int[] bonusIds;
    private static int[] baseSlotPos;
    private static int[] enemyY;
    private static int[] playerOffset;
    private static int[] dragRect;
    private static int[] ballRect;
    private static int[] animFrames;
    private static int[] animSpeeds;
    private static int scrollX;
    private static boolean[] isKeyReleasedFlags;
    private static boolean[] buttonDown;
    private static boolean[] bottomButtonHits;
    private static int lastShootTime;
    private static int unTimer;
    private static int stageX;
    private static int parityTimer;
    private static int parityType;
    private static boolean timerActive;
    private static boolean[] weaponEnabled;
    private static boolean[] weaponReady;
    private static int stepLimit;
    private static int viewWidth;
    private static boolean isStop;
    private static boolean[] bulletActive;
    private static boolean[] bombActive;
    private static int bulletCount;
    private static int bombCount;
    private static int coinCount2;
    public static int bonusCount;
    private static int gamesPlayed;
    private static int highScore;
    public static int abilityId;
    private static boolean[] itemCollected;
    private static boolean helpActive;
    private static int[] autoSaveSlots;
    private static boolean isAudioFading;
    private static boolean[] audioChannelActive;
    private static boolean isAudioPlayingMusic;
    private static boolean isAudioInterrupted;
    private static int[] audioGainTable;
    private static int[] audioPanTable;
    private static int[] audioPitchTable;
    private static int dragOffsetX;
    private static int[] eventQueue;
    private static int[] eventTimes;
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
    private static int fadeTimer;
    private static int fadeStep;
    /**
     * Chooses the separator in formatMoney: cases 0 to 14 group the digits, and any other value
     * prints them without grouping.
     */
    private static int languageIndex;
    static int fadeDirection;
    static int fadeSpeed;
    /**
     * Starts as null and is dereferenced directly by clearScreen, so it must be set first.
     */
    public static Graphics screenGraphics = null;
    /**
     * Copied from Config once, at class initialization; if Config.SCREEN_HEIGHT changes later, this
     * copy keeps the old value.
     */
    static int screenHeight = Config.SCREEN_HEIGHT;

    static {
        // The static initializer runs once, when the class is initialized, and sets every array
        // length used for the rest of the run. Arrays built with new and no element list start as
        // all zero, false or null.
        cursorIndex = -1;
        levelHeightTiles = -1;
        paused = false;
        enemyXTable = null;
        columnX = new int[]{36, 50, 41, 50, 39, 50, 38, 50, 1, 50, 32, 50, 0, 50, 30, 50, 33, 50, 34, 50, 6, 50, 142, 50, 140,
                50, 0, 50, 37, 50, 40, 50, 141, 50, 35, 50, 145, 50, 23, 50, 47, 50, 6, 50, 140, 50, 0, 50, 48, 50};
        int[] menuSequence = {30, 145, 22, 21, 20, 23, 47, 6, 140, 0, 48};
        columnY = new int[]{46, 143, 20, 42, 43, 6, 140, 0, 2, 44, 0, 45, 148, 54};
        columnState = new int[]{46, 143, 20, 42, 43, 6, 140, 0, 2, 44, 0, 45, 149, 54};
        angleTableA = new int[]{52, 146, 50, 49, 50, 51, 6, 140, 0, 149, 54};
        angleTableB = new int[]{46, 143, 20, 23, 42, 43, 6, 140, 0, 2, 44, 0, 45, 54};
        angleTableC = new int[]{22, 21, 20, 34, 23, 6, 53, 140, 0};
        altMenu = new int[]{30, 152, 6, 151, 140, 0};
        angleTableE = new int[]{46, 153, 150};
        bulletYTable = new int[]{30, 22, 21, 20, 34, 23, 6, 142, 140, 0, 47, 6, 140, 0, 48};
        bulletActiveTable = new int[]{20, 38, 12, 13, 37, 21, 19, 18, 16, 22, 15, 26, 25, 24, 23, 28, 27, 29, 30, 31, 32, 36, 14, 17,
                33, 35, 84, 85};
        enemySpawnTable = new int[]{0, 1, 0, 50, 0, 1, 1, 100, 1, 1, 0, 30, 1, 1, 1, 60, 1, 0, 0, 100, 2, 1, 0, 25, 2, 1, 1, 50, 2,
                0, 0, 100, 3, 1, 1, 40, 3, 0, 2, 80, 3, 0, 1, 100, 4, 1, 0, 20, 4, 0, 2, 60, 4, 2, 0, 100, 5, 1, 2, 30,
                5, 0, 2, 80, 5, 2, 0, 100, 6, 1, 2, 30, 6, 0, 2, 60, 6, 3, 1, 100, 7, 0, 2, 30, 7, 3, 1, 60, 7, 4, 0,
                100, 8, 3, 1, 30, 8, 4, 0, 60, 8, 5, 1, 100, 9, 4, 0, 30, 9, 5, 1, 60, 9, 11, 0, 100, 10, 2, 0, 30, 10,
                4, 1, 60, 10, 5, 0, 100, 11, 2, 0, 30, 11, 11, 0, 60, 11, 6, 0, 100, 12, 1, 0, 30, 12, 3, 0, 70, 12, 6,
                0, 100, 13, 0, 1, 30, 13, 6, 0, 60, 13, 7, 0, 100, 14, 1, 1, 20, 14, 5, 0, 50, 14, 7, 0, 100, 15, 1, 2,
                30, 15, 5, 1, 60, 15, 6, 1, 100, 16, 1, 2, 30, 16, 4, 1, 70, 16, 8, 0, 100, 17, 0, 1, 30, 17, 8, 0, 70,
                17, 12, 0, 100, 17, 13, 0, -1, 18, 7, 0, 30, 18, 12, 0, 70, 18, 13, 0, -1, 18, 9, 0, 100, 19, 5, 1, 30,
                19, 11, 0, 60, 19, 9, 0, 100, 20, 3, 0, 30, 20, 5, 1, 70, 20, 8, 0, 100, 21, 0, 2, 30, 21, 11, 0, 70,
                21, 14, 0, 100, 21, 15, 0, -1, 22, 1, 2, 30, 22, 9, 0, 70, 22, 14, 1, 100, 22, 15, 1, -1, 23, 5, 1, 30,
                23, 9, 0, 60, 23, 10, 0, 100, 24, 9, 0, 30, 24, 14, 1, 60, 24, 15, 1, -1, 24, 10, 0, 100, 25, 10, 0, 30,
                25, 6, 0, 70, 25, 0, 1, 100, 26, 1, 0, 30, 26, 4, 1, 70, 26, 16, 0, 100, 27, 12, 0, 30, 27, 13, 0, -1,
                27, 16, 0, 70, 27, 17, 0, 100, 28, 14, 0, 30, 28, 15, 0, -1, 28, 10, 0, 70, 28, 17, 0, 100, 29, 9, 0,
                30, 29, 16, 0, 60, 29, 17, 0, 100, 30, 11, 0, 30, 30, 7, 0, 60, 30, 8, 1, 100, 31, 0, 0, 30, 31, 14, 1,
                60, 31, 15, 1, -1, 31, 18, 0, 100, 32, 2, 0, 20, 32, 9, 0, 50, 32, 18, 0, 100, 33, 1, 1, 40, 33, 3, 0,
                70, 33, 14, 1, 100, 33, 15, 1, -1, 34, 8, 1, 30, 34, 16, 0, 70, 34, 18, 0, 100};
        musicTrackTable = new int[]{0, 1, 1, 1, 2, 0, 3, 0, 4, 0, 5, 1, 6, 0, 7, 1, 8, 1, 9, 0, 10, 1, 11, 1, 12, 1, 13, 0, 14, 0,
                15, 0, 16, 1, 17, 1, 18, 1};
        levelData = new int[]{0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 30, 2, 0, 0, 0, 0, 2, 0, 1, 0, 3, 3, 0, 0, 0, 6, 3, 0,
                1, 0, 11, 4, 0, 0, 0, 16};
        channelStates = new int[200];
        statusText = "";
        int[] itemIdsA = {22, 26, 83, 28, -2147483621, 87, 29};
        int[] itemIdsB = {279, 290, -2147483359, 291};
        int[] itemIdsC = {12, 13};
        temp5 = new int[]{287, 288};
        int[] itemIdsD = {4, 5};
        int[] itemIdsE = {301, 302};
        int[] itemIdsF = {10, 99, 98};
        heroStats = new int[]{284, 286};
        counterA = new int[]{0};
        counterB = new int[9];
        itemFlags = new int[20];
        currentLevel3 = -1;
        // Both tables have the same 4 by 394 shape, one byte-typed and one int-typed.
        levelBytes = new byte[4][394];
        playerStats = new int[4][394];
        mapData = new byte[3];
        currentLevel2 = -1;
        assetsLoaded = true;
        activeButton = -1;
        soundIndexTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 4, 3, 4, 4, 4, 3, 2, 3, 3, 3, 1, 1, 3, 3, 3,
                3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 1, 3, 4, 4, 3};
        drawY = 0;
        hudWidth = 0;
        bonusCount2 = 0;
        timerTicks = 0;
        counter = 0;
        bitPos = 0;
        enemyCount = 0;
        waveCount = 0;
        cursorX = 100;
        hitPauseTimer = 2;
        lastWaveTick = 0;
        gameOver2 = true;
        bossTimeHintIndex = 0;
        bestTime = Integer.MAX_VALUE;
        coinCount = 0;
        scoreHintIndex = 0;
        defaultFlagX = false;
        buttonPressed = new boolean[2];
        buttonHeld = new boolean[2];
        defaultFlagY = false;
        actionCodes = new int[]{9, 4, 5, 22, 28, 27, 88, 29, 10, 99, 11, 175, 37, 38, 79, 80, 177, 21, 26, 36, 32, 78, 279, 290,
                292, 294, 281, 282, 301, 302, 276, 24, 17, 289, 291, 296, 83};
        slotNames = new String[]{"", "", "", "SYSTEM"};
        currentDialogue = "";
        buttonPressedFlags = new boolean[100];
        buttonUp = new boolean[100];
        buttonReleasedFlags = new boolean[2];
        gaugeSteps = new int[]{120, 125, 128, 132, 137, 142, 147, 152, 159, 165, 168, 171, 174};
        int[] widthsA = {8, 14, 13, 14, 9, 9};
        int[] widthsB = {12, 8, 10, 10, 8};
        introDone = false;
        introStarted = false;
        glyphTableA = new short[][]{{255, 256}, {257, 258}, {259, 260}, {261, 262}, {263, 264}, {265, 266}, {267, 268},
                {269, 270}, {271, 272}, {273, 274}, {275, 276}, {277, 278}, {279, 280}, {281, 282}, {283, 284}};
        glyphTableB = new short[][]{{479, 480}, {481, 482}, {483, 484}, {485, 486}, {487, 488}, {489, 490}, {491, 492},
                {493, 494}, {495, 496}, {497, 498}, {499, 500}, {501, 502}, {503, 504}, {505, 506}, {507, 508}};
        canContinue = true;
        bootComplete = false;
        level = 0;
        buttonPressed2 = new boolean[2];
        achieved = new boolean[7];
        nodeAdded = false;
        animationActive = new boolean[4];
        animationFrameTable = new int[]{0, 1, 2, 3};
        blockedFlags = new boolean[]{false, false, false, false};
        climbableFlags = new boolean[]{false, false, false, false, false};
        enemyAwake = new boolean[]{false, false, false, false};
        deadlyFlags = new boolean[]{false, false};
        achievementDone = new boolean[]{false, false, false};
        // Its row count is taken from climbableFlags.length, so climbableFlags must be assigned
        // before this line. With the five flags above, this gives 5 rows of 3.
        blockedGrid = new boolean[climbableFlags.length][3];
        isBackgroundDrawn = new boolean[4];
        soundOn = new boolean[2];
        confirmFlags = new boolean[2];
        buttonFlags = new boolean[2];
        comboTimers = new int[5];
        itemCount = 0;
        cursorCol = -1;
        cursorRow = -1;
        spriteImages = new Image[4];
        bonusIds = new int[35];
        baseSlotPos = new int[14];
        enemyY = new int[14];
        playerOffset = new int[2];
        dragRect = new int[]{340, 0, 120, 100};
        ballRect = new int[]{680, 0, 120, 120};
        int[] iconRect = {720, 420, 38, 38};
        animFrames = new int[]{1, 1, 1};
        animSpeeds = new int[]{2, 2, 2};
        scrollX = 0;
        isKeyReleasedFlags = new boolean[2];
        buttonDown = new boolean[2];
        bottomButtonHits = new boolean[2];
        lastShootTime = 0;
        unTimer = 0;
        stageX = 0;
        parityTimer = 0;
        parityType = 0;
        timerActive = true;
        weaponEnabled = new boolean[5];
        weaponReady = new boolean[5];
        stepLimit = 6;
        // Matches the 800-pixel logical width that clearScreen clips and fills.
        viewWidth = 800;
        isStop = false;
        bulletActive = new boolean[5];
        bombActive = new boolean[5];
        bulletCount = 0;
        bombCount = 0;
        coinCount2 = 0;
        bonusCount = 0;
        gamesPlayed = 0;
        highScore = 0;
        abilityId = 0;
        itemCollected = new boolean[2];
        helpActive = false;
        autoSaveSlots = new int[2];
        isAudioFading = true;
        audioChannelActive = new boolean[2];
        isAudioPlayingMusic = true;
        isAudioInterrupted = true;
        audioGainTable = new int[5];
        audioPanTable = new int[2];
        audioPitchTable = new int[2];
        dragOffsetX = 138;
        eventQueue = new int[4];
        eventTimes = new int[4];
        eventData = new int[10];
        enemyDead = new boolean[5];
        enemyHp = new int[5];
        bossDefeated = new boolean[5];
        menuItemFocusFlags = new boolean[5];
        burstActive = false;
        angleTable = new int[]{90, 135, 180, 225, 270, 315, 0, 45};
        burstCount = 0;
        burstTimers = new int[8];
        menuSubItemIndices = new int[]{0, 1, 1, 0, 0, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 2, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
                0, 1, 1, 1, 2, 1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        creditsScrollY = 30000;
        creditsLineCount = 0;
        creditsLineHeight = 0;
        fadeDirectionIn = false;
        fading = false;
        fadeTimer = 0;
        fadeStep = 0;
        fadeDirection = 0;
        fadeSpeed = 1;
    }

    /**
     * Sets black, narrows the clip to the logical play area and fills it. Graphics.clipRect
     * intersects with the clip already set, so repeated calls can only shrink the clip and never
     * restore a wider one.
     */
    private static void clearScreen(int flags) {
        screenGraphics.setColor(0);
        Graphics graphics = screenGraphics;
        int clipX = 0;
        int clipWidth = 800;
        int clipHeight = 480;
        // in rotated mode the 800x480 area lies sideways on the screen
        if (Config.rotated && graphics == screenGraphics) {
            // When rotated, the strip is 480 wide and 800 tall and sits against the far edge. For
            // example, a screenHeight of 854 gives clipX 374, so columns 374 to 853 are cleared.
            clipX = screenHeight - 480;
            clipWidth = 480;
            clipHeight = 800;
        }
        // Only the area left after this intersection is painted by the fill below.
        graphics.clipRect(clipX, 0, clipWidth, clipHeight);
        // The fill is always requested in unrotated 800 by 480 coordinates, so it covers the whole
        // logical area whatever the orientation, and the clip limits what reaches the screen.
        drawFilledRect(screenGraphics, 0, 0, 800, 480);
    }

    // Formats an amount of money with the thousands separator of the current language
    static String formatMoney(int amount) {
        // A plain ASCII space is the separator for the languages that use a space.
        String space = " ";
        String digits;
        // Breaking out of this labeled block gives ungrouped digits for language indexes outside 0
        // to 14, skipping the grouping loop.
        formatted: {
            // Amounts below 1000, including all negative amounts, take the else branch and print
            // as plain digits. For example, -5000 becomes "$-5000".
            if (amount >= 1000) {
                String separator = "";
                switch (languageIndex) {
                    case 0:
                    case 7:
                    case 8:
                    case 9:
                        separator = ",";
                        break;
                    case 1:
                    case 5:
                        separator = ".";
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 10:
                        // For these languages 1000 to 9999 keep an empty separator, so 1500 prints
                        // as "$1500". 12500 in language 2 prints as "$12 500".
                        if (amount >= 10000) {
                            separator = space;
                        }
                        break;
                    case 3:
                    case 12:
                    case 13:
                        separator = space;
                        break;
                    case 11:
                    case 14:
                        if (amount >= 10000) {
                            separator = ".";
                        }
                        break;
                    default:
                        digits = new StringBuffer().append("").append(amount).toString();
                        break formatted;
                }
                // The result is built right to left, one three-digit group at a time, and each new
                // group is prepended.
                String result = "";
                // The amount is at least 1000 here, so the sign handling never changes the value.
                // group is the lowest three digits and rest holds everything above them.
                int group = amount % 1000 >= 0 ? amount % 1000 : -(amount % 1000);
                int rest = amount / 1000;
                // Trace for 1234567 in language 0. The first pass writes "567", then moves to
                // group 234 with rest 1 and adds ",". The second pass gives "234,567", then group
                // 1 with rest 0. The top-group step then makes "1,234,567" and clears group, which
                // ends the loop.
                while (group != 0 || rest != 0) {
                    // Lower groups are zero-padded to three digits, so 1005 becomes "1,005" and
                    // 1000000 becomes "1,000,000".
                    if (group < 10) {
                        result = new StringBuffer().append("00").append(group >= 0 ? group : -group).append(result).toString();
                    } else if (group < 100) {
                        result = new StringBuffer().append("0").append(group >= 0 ? group : -group).append(result).toString();
                    } else {
                        result = new StringBuffer().append(group >= 0 ? group : -group).append(result).toString();
                    }
                    group = rest % 1000;
                    // The separator is added here only when at least one more group remains above
                    // the next one. The last group gets its separator in the step below instead.
                    if ((rest /= 1000) != 0) {
                        result = new StringBuffer().append(separator).append(result).toString();
                        continue;
                    }
                    // the highest group is written without zero padding
                    if (group != 0) {
                        // Setting group to zero, with rest already zero, makes this the final
                        // pass. If the top group is zero, the loop simply exits with nothing
                        // added.
                        result = new StringBuffer().append(group).append(separator).append(result).toString();
                        group = 0;
                    }
                }
                digits = result;
            } else {
                digits = new StringBuffer().append("").append(amount).toString();
            }
        }
        // The dollar sign is added for every language and goes before any minus sign.
        return new StringBuffer().append("$").append(digits).toString();
    }

    // Characters that must not end a line when wrapping text
    private static boolean isOpeningPunctuation(char c) {
        // Straight quotes are included because the same character opens and closes, and the
        // ellipsis and dashes are grouped with the opening marks. Both ASCII and fullwidth
        // parentheses are covered.
        return '\'' == c || '"' == c || '(' == c || '\uff08' == c || '\u2018' == c || '\u201c' == c
                || '\u2026' == c || '\u2013' == c || '\u2014' == c || '\u2015' == c;
    }

    // Characters that must not start a line when wrapping text
    private static boolean isClosingPunctuation(char c) {
        // ASCII marks and their fullwidth or ideographic forms are both listed, so the same rule
        // applies to Latin and CJK text.
        return '\u2019' == c || '\u201d' == c || ')' == c || '\uff09' == c || '\u3002' == c || '\uff0c' == c
                || '\uff1f' == c || '\uff1a' == c || '\uff1b' == c || '\uff01' == c || ',' == c || '.' == c
                || '?' == c || ':' == c || ';' == c || '!' == c;
    }
}
