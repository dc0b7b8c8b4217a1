/*
 * Declares the game's main canvas together with the large pool of state the game works from.
 * Nearly every field is static, so the state belongs to the class rather than to one object and is
 * shared by all code that reaches it; fields without private are visible to the whole package.
 * Only the back buffer image and the last frame time belong to each object, and the static
 * instance field can hold the one canvas object. Static initializers read the frame delay, angle
 * constants, screen size and locale codes from GameConfig when the class is first loaded, in the
 * order they are written.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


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
    /**
     * This field and the sixteen int[] fields after it, through dataTable16, are filled by stage
     * 41 from entries 0 to 16 of resource "/6", in declaration order.
     */
    /**
     * Read as one area x, y, width, height, inside which enterStage picks random candidate points.
     */
    private static int[] dataTable0;
    /**
     * Read in groups of four ints (x, y, width, height), each group one area a candidate point may
     * fall in.
     */
    private static int[] pixelBuffer;
    // x, y, width and height of the button on the results screen
    private static int[] bufferY;
    private static int[] dataTable3;
    private static int[] cellStates;
    // x, y, width, height, arc width and arc height of the results panel
    private static int[] cursorLanes;
    // frame, x and y of the star icons on the results screen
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
    /**
     * Compared with 41 and 42 below; at 42 the tabs and list entries accept input only under the
     * matching tutorialStep checks.
     */
    /**
     * When it is 44, enterStage sets audioInterruptCount to 40, which raises the stage 6 choice
     * frames by 40 pixels.
     */
    /**
     * Current screen id; a screen change writes it from nextScreen only inside the fontLoaded
     * block of updateMenuInput.
     */
    public static int screenState = 0;
    /**
     * Screen to switch to when fontLoaded is set; -1 means no change is pending.
     */
    private static int currentLevel;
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
    /**
     * String index for the left soft key, drawn at x 3; -1 hides it and -2 draws a bar instead.
     */
    private static int cursorIndex;
    /**
     * String index for the right soft key, drawn at x 797, using the same -1 and -2 codes as the
     * left key.
     */
    private static int levelHeightTiles;
    private static boolean paused;
    private static int[] enemyXTable;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] columnState;
    private static int[] angleTableA;
    private static int[] angleTableB;
    private static int[] angleTableC;
    /**
     * Installed as currentMenu, with gameMode 0x22, by action 289 just before switching to level
     * 4.
     */
    private static int[] altMenu;
    /**
     * Installed as currentMenu, with gameMode 0xA, when the back icon is pressed on screen 16.
     */
    private static int[] angleTableE;
    /**
     * Installed as currentMenu whenever a game is resumed, by action 294 or action 0x12d.
     */
    private static int[] bulletYTable;
    private static int[] bulletActiveTable;
    static int[] enemySpawnTable;
    static int[] musicTrackTable;
    /**
     * Read as rows of five ints: entry 1 equal to 1 marks a checked goal, and entry 4 is the
     * lowest levelNumber it applies from.
     */
    static int[] levelData;
    /**
     * While this is null on the main menu, the session fields (gameMode2, connectionState,
     * currentLevel4, statusText, exitRequested) are reset on every frame. The game-entry actions
     * give it a table before calling setLevel(4).
     */
    private static int[] currentMenu;
    /**
     * Set together with currentMenu right before setLevel(4). The values chosen here are 0x2c, 6,
     * 0x22, 13 and 0xA, depending on which button started or resumed play.
     */
    private static int gameMode;
    private static int comboCount;
    private static int hudRow;
    private static boolean isSoundOn;
    private static boolean finished;
    /**
     * Marks a batched request run in progress for stages 140 and 141: it is set on the first call
     * and then replaced by whether requests are still pending.
     */
    private static boolean gameSpeedShift;
    private static int playerXPosition;
    /**
     * Holds the pending count taken at the start of a stage 140 or 141 run.
     */
    private static int playerYPosition;
    private static int playerVelocityX;
    /**
     * Number of valid entries in channelStates. Stage 23 sets it to zero, and stage 42 adds one
     * for each level record that resolves to a value other than -1.
     */
    private static int eventCount;
    private static int[] channelStates;
    /**
     * Built by stage 30 from string ids 192 to 254, one per line, with the MIDlet version
     * substituted in. Stage 46 empties it.
     */
    private static String statusText;
    /**
     * Holds stage 30's own copy of the wrap result for statusText. Stage 46 sets it to null.
     */
    private static short[] fontWidths;
    /**
     * Request byte for each sprite slot. Bits 1, 2 and 4 are the load, unload and hold requests.
     * Bits 8, 16, 32 and 128 choose buildWidget options and stay set after a load completes.
     */
    /**
     * Raw byte buffers; nothing in paintWorldMap reads them.
     */
    private static byte[] tileBytes;
    /**
     * Animation bitmask that goes with each slot request. It is stored as a short, so a full 65535
     * mask reads back as -1 and is compared only after masking with 0xffff.
     */
    private static short[] creditStyles;
    /**
     * SoundPlayer request for each entry below 83. Bits 1 or 4 ask for a load, bits 2 or 8 ask for an
     * unload, and zero means there is nothing to do.
     */
    private static byte[] byteTable;
    private static int[] mapRowOffsets;
    private static int[] heroStats;
    private static int[] counterA;
    /**
     * Saved cursor positions that setItemList reads when it restores a list's selection.
     */
    private static int[] counterB;
    private static int[] collisionTable;
    /**
     * Menu entries. The low 28 bits are a string index for getStringAt, bit 31 disables the entry,
     * bit 30 draws an icon and bit 29 picks the highlight style.
     */
    private static int[] itemFlags;
    /**
     * Index of the selected menu entry.
     */
    private static int cameraX;
    /**
     * Index of the first visible menu row.
     */
    private static int cameraY;
    private static int cameraTargetX;
    /**
     * Number of visible menu rows; setItemList sets it to 9.
     */
    private static int cameraTargetY;
    /**
     * Action to run when a fade-out reaches zero. Any nonzero value starts that fade-out. Actions
     * 1 and 4 change level; actions 2 and 3 set flagToggle and then fade back in.
     */
    /**
     * Cleared to 0 when play resumes through action 0x12d.
     */
    /**
     * Set to 3 while a transition is running and a confirm-like action arrives (codes 18, 5 or
     * 11).
     */
    private static int pendingAction;
    private static int actionType;
    private static boolean flagToggle;
    /**
     * Cleared at the start of every menu draw.
     */
    private static boolean gamePaused;
    /**
     * Index of the selected save slot, used to index slotNames and playerStats. It is -1 when no
     * slot is selected, for example after the last used slot is erased, or after backing out of
     * name entry.
     */
    /**
     * Chosen save slot, 0 to 2, or -1 when none; used as the row into playerStats and passed to
     * loadStage.
     */
    public static int currentLevel3;
    /**
     * Arrays of byte arrays start null at both levels: the outer array must be allocated first,
     * and then each row must be allocated.
     */
    /**
     * One byte record per save slot, laid out by saveSlot; byte 0 holds the marker 1 and loadSlot2
     * rejects records shorter than 394 bytes.
     */
    private static byte[][] levelBytes;
    /**
     * Per-slot int state, four rows of 394 once allocated; an int packed as one byte sits at the
     * same index as its byte, but the four-byte blocks from 42 and 182 are not aligned with their
     * source indices.
     */
    /**
     * Rows are chosen by currentLevel3; columns 37 to 41 hold upgrade levels and column 42 plus
     * levelNumber holds the best money for that level.
     */
    /**
     * Per-slot stat arrays. Entry 390 is set to 1 when a slot is used for a new game, and entry
     * 391 receives the autoSave2 flag. Entry 389 of slot 0 is a flag that, when 1, makes the main
     * menu act as if a save exists.
     */
    /**
     * Per-slot save arrays; this screen reads level stars from index 322 on, worlds cleared at
     * 376, total score at 377, collected items at 381, seven bonus flags at 382 to 388 and the
     * hint-seen flag at 392.
     */
    /**
     * Rows are indexed by profileIndex; paintWorldMap reads slot 7, slots 42 + stage for per-stage
     * records, and slots 182 + region for per-region records.
     */
    public static int[][] playerStats;
    /**
     * Settings record buffer: byte 0 volume 0..100, byte 1 hintShown, byte 2 canContinue.
     */
    private static byte[] mapData;
    /**
     * Last volume level written to or read from settings; the update only touches storage when the
     * live level differs from it, and -1 is treated as never synced.
     */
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
    /**
     * Id of the last clip started by playClip, used to switch a repeated clip to its alternate id.
     */
    private static int activeButton;
    private static int[] soundIndexTable;
    /**
     * One-shot override that lets the next clip preempt channel 1 whatever its rank; cleared once
     * used.
     */
    private static boolean isFirstFrame;
    static int bestScore;
    static int drawY;
    static int hudWidth;
    static int bonusCount2;
    static int money;
    static int counter;
    static int bitPos;
    static int enemyCount;
    static int cursorX;
    static int shotCount;
    /**
     * Seconds between random events, re-rolled with randomRange(1, 5) after each event.
     */
    private static int stateTimer;
    private static int stateCounter;
    static boolean gameOver2;
    private static boolean bonusActive;
    private static int bonusTimer;
    static int allGoalsMet;
    /**
     * Stage 23 sets this to 0, and stage 45 sets it to the level time budget in gameMode2 0.
     */
    private static int minTime;
    /**
     * Starts at Integer.MAX_VALUE after stage 23; in gameMode2 0, stage 45 sets it to the same
     * value as minTime.
     */
    /**
     * Set to Integer.MAX_VALUE by resetLevel, so the time-up check cannot fire until the first
     * recount copies timeLimit in.
     */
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
    /**
     * Index 0 is the pressed look, index 1 a completed release waiting to be handled; menuButton
     * and pauseButton use the same layout.
     */
    private static boolean[] buttonPressed;
    private static boolean[] buttonHeld;
    private static boolean defaultFlagY;
    /**
     * Eighteen raw blocks, one from each of resources "/44" through "/61", loaded by stage 33.
     */
    /**
     * One layout script per screen number, read by drawMenuScreen. A null entry draws nothing but
     * the background and the title music check.
     */
    private static byte[][] stringBytes;
    /**
     * Maps an entry's item value to an action code. The same code doubles as the string id for the
     * button's label.
     */
    private static int[] actionCodes;
    /**
     * Save slot names, where an empty string marks an empty slot. Slots 0 to 2 are scanned here,
     * and the new-game search covers all but the last entry.
     */
    private static String[] slotNames;
    /**
     * Name being typed on screen 6, capped at 10 characters by the letter buttons and shortened by
     * the backspace icon.
     */
    private static String currentDialogue;
    /**
     * Created once, from the first kind-28 entry whose animation slot maps to sprite 2, and then
     * advanced on later frames.
     */
    private static SoundPlayer currentMenu2;
    /**
     * Same as currentMenu2, but for animation sprite 41.
     */
    private static SoundPlayer backAnim;
    /**
     * Frame id of the sprite for the entry being processed.
     */
    private static int currentSpriteId;
    /**
     * Index into LevelTable.levelData for the entry being processed.
     */
    private static int currentSpriteIndex;
    /**
     * Screen to return to when a back, cancel or confirm action calls setLevel(menuState). Most
     * navigation actions set it before changing level.
     */
    private static int menuState;
    /**
     * Level that action 279 returns to. When it equals 44, resuming through action 0x12d also
     * calls resetScene.
     */
    static int stepInterval;
    /**
     * Drawn at the screen origin for entries whose sprite slot is negative.
     */
    private static Image titleImage;
    private static boolean autoSave;
    /**
     * Indexed by elementId - 100, so button element ids start at 100. True while a button is held,
     * which selects its pressed frame.
     */
    private static boolean[] buttonPressedFlags;
    /**
     * Indexed like buttonPressedFlags. Set on release, and acted on later in the same call, after
     * which every flag is cleared.
     */
    private static boolean[] bulletAlive;
    private static boolean gameOver;
    private static boolean hasTargetY;
    private static int dpadDirection;
    private static int actionCooldown;
    /**
     * Same two-stage pattern as audioChannelActive: index 0 is pressed and still inside, index 1
     * is released inside, for the shared button drawn from buttonBounds.
     */
    private static boolean[] buttonReleasedFlags;
    private static boolean isPointerDown;
    /**
     * Value cycled through 0 to 11 by the two arrow icons, wrapping at both ends.
     */
    /**
     * Current help page, 0 to 11; drawPage shows it as bonusCount + 1 over a fixed 12.
     */
    private static int bonusCount;
    /**
     * Start index of each page's strings; an entry past the last page is needed, because a page's
     * body ends just before the next page's start.
     */
    private static int[] gaugeSteps;
    /**
     * Set when the slot name or typed name equals a fixed name.
     */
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
    /**
     * When set, pressing action 26 clears it and saves the settings once.
     */
    private static boolean canContinue;
    private static boolean isDragging;
    /**
     * Receives the adjusted y position of the action-26 button on the main menu.
     */
    private static int cursorMode;
    /**
     * Makes the tiled background fill run only on the first call after this flag is false, instead
     * of every frame.
     */
    private static boolean backgroundDrawn;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int fadeSpeed;
    /**
     * Set by stage 30 to the wrapped line count times the line height, plus 240.
     */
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
    /**
     * While true, the confirm button (frame 13) on screen 6 is disabled.
     */
    private static boolean isAnimating;
    /**
     * Per-slot flags. After an erase, only the first non-empty slot is marked true.
     */
    /**
     * One flag per save slot; handleSaveSlots keeps at most one true, and mode 2 draws the true
     * one with the highlighted frame.
     */
    private static boolean[] animationActive;
    private static int animationFrame;
    /**
     * Draw order of the four tabs: entry i names the tab shown at position i. It is rotated so the
     * chosen tab comes first.
     */
    private static int[] animationFrameTable;
    /**
     * Indexed by tab position, not tab number, so it is rotated together with animationFrameTable;
     * true makes a blinking marker appear on that tab.
     */
    private static boolean[] blockedFlags;
    /**
     * Per-entry marker flags for tabs 0 to 3, in order; an entry's flag is cleared once that entry
     * is enabled by a release.
     */
    private static boolean[] climbableFlags;
    private static boolean[] enemyAwake;
    private static boolean[] deadlyFlags;
    private static boolean[] achievementDone;
    /**
     * Counts of listed units whose state is 5 to 9, by state minus 5; entries of tab 0 with a zero
     * count are neither drawn nor tappable.
     */
    private static short[] shortSpriteOffsets;
    /**
     * Counts of state-22 units by classIndex; controls which entries of tab 1 are shown.
     */
    private static short[] shortSpriteSizes;
    /**
     * Five rows indexed by unit state minus 5, with columns indexed by the unit's columnIndex.
     */
    private static boolean[][] blockedGrid;
    private static boolean[] isBackgroundDrawn;
    /**
     * Used as the y coordinate of frame 0 of sprites[37], which drops in from above the screen.
     */
    private static int backgroundX;
    /**
     * Ticks counted while that sprite is still moving; it drives isForegroundDrawn, extraFlag and
     * the fade alpha.
     */
    private static int backgroundY;
    private static boolean isForegroundDrawn;
    /**
     * Becomes true once backgroundY reaches 32; the tabs take no taps before that.
     */
    private static boolean extraFlag;
    private static boolean[] soundOn;
    /**
     * [0] shows the confirm button pressed; [1] is set on release and triggers the stage load on
     * the same tick.
     */
    private static boolean[] confirmFlags;
    private static boolean[] buttonFlags;
    /**
     * Filled with evenly spaced positions in processPendingAction; its first entry seeds layerCount.
     */
    /**
     * X positions of the four tabs; index 4 is only read, as the position a tab wraps to on the
     * right.
     */
    private static int[] comboTimers;
    /**
     * X position the chosen tab slides to.
     */
    private static int layerCount;
    /**
     * False while tabs slide; taps on tabs are then refused and the lists are not drawn.
     */
    private static boolean canDrop;
    /**
     * How far a tab overshot layerCount, carried over to the tab that wraps to the right.
     */
    private static int itemCount;
    /**
     * Number of tab steps between the released tab and layerCount; the slide speed is this times
     * 12 per tick.
     */
    private static int itemSlotIndex;
    /**
     * Tab hit size comes from frame 11 of sprites[13], list cell size from frame 13.
     */
    private static int itemSpawnX;
    private static int itemSpawnY;
    private static int cellX;
    private static int cellH;
    /**
     * Height read from frame 0 of sprites[37]; it sets the start height and the drop speed.
     */
    private static int projectileSpeed;
    private static int barWidth2;
    private static int barOffset;
    /**
     * currentScreen and the other Unit fields are plain references that start null, so a screen or
     * actor must be assigned before any code calls through it.
     */
    public static Unit currentScreen;
    /**
     * Step index shared by the update and paint switches. It runs from 0 to 17, and after the last
     * step it is 18, which no case matches.
     */
    /**
     * Tutorial progress from 0 to 9; each update phase checks only the condition for the current
     * step.
     */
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
    /**
     * Holds only the marker animation that paint moves above whichever unit the current hint
     * points at; resetScene sets it to null.
     */
    private static Unit activeLayer;
    private static int cursorCol;
    /**
     * Width and height of frame 13 of the menu sprite, measured in stage 0. drawBubble uses them
     * as the default bubble size, and the paint layouts use them too.
     */
    private static int cursorRow;
    /**
     * Once set, stage 2 returns at once, so nothing from this sequence is drawn, including the
     * help button and the dim overlay.
     */
    private static boolean introDone2;
    private static boolean guideBlocked;
    private static long musicStartTime;
    private static Image[] spriteImages;
    private static int levelEntryCount;
    /**
     * Holds 35 values copied from indices 322 to 356 of one playerStats row.
     */
    /**
     * Five entries per world, values 0 to 4: 0 cannot be tapped, 1 is the open level that blinks,
     * 2 and above count as cleared, 3 and 4 feed the higher medals.
     */
    /**
     * One entry per level, indexed by level number so that group g covers entries 5g to 5g+4; 0
     * means locked, and 1 to 4 each select a different icon frame.
     */
    /**
     * Five entries per region, indexed region * 5 + stage; 0 draws as locked, and values of 2 or
     * more count toward the unlocked total in view 1.
     */
    /**
     * Five entries per level at currentLevel2 * 5 + slot; 0 means not awarded, and
     * checkStageCleared sets an entry to 1 when it awards it.
     */
    private static int[] bonusIds;
    /**
     * Interleaved x,y pairs: world i uses index i<<1 for x and (i<<1)+1 for y, in unscrolled map
     * coordinates.
     */
    /**
     * Pairs of values taken from type 22 records, stored at twice the record's ninth word.
     */
    /**
     * Interleaved x,y pairs: region r uses index r << 1 for x and (r << 1) + 1 for y;
     * regionPositions holds the same pairs after scrolling.
     */
    private static int[] baseSlotPos;
    /**
     * Same pair layout as worldBasePositions, but in screen coordinates after scroll, page offset
     * and zoom movement.
     */
    /**
     * Holds two values per level, at 2 * currentLevel2 and 2 * currentLevel2 + 1, passed to
     * levelIconPosition.
     */
    private static int[] enemyY;
    /**
     * Vector from the selected world to the screen point (400,280); one seventh of it becomes
     * zoomStepX/zoomStepY.
     */
    private static int[] playerOffset;
    /**
     * Height of the first HUD image, measured after any rotation in stage 47.
     */
    /**
     * The map spans two pages, so scrollX rests between -(2*pageWidth-800) and 0, with 60 px of
     * overshoot allowed while dragging.
     */
    /**
     * Extra x shift applied only to regions with index above 3.
     */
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
    /**
     * Index 0 is held inside the hit box, index 1 is a release inside it that is handled and then
     * cleared.
     */
    /**
     * Button flags: index 0 selects the pressed sprite frame, and index 1 is an activation flag
     * that view 1 and view 2 consume by resetting it.
     */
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
    /**
     * Zoom animation counter; the map treats values 7 to 9 as mid-zoom and blocks buttons then,
     * and zoom-out stops at 6.
     */
    /**
     * Drives the view 1 fade: alpha is fadeTicks * 10, capped at 100; the overlay is drawn only
     * while it is 6 or less.
     */
    /**
     * Scales the slot range in checkStageCleared as 10 * threshold, capped at 100.
     */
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
    /**
     * Left edge of the statistics panel; every panel sprite and string is placed relative to it,
     * so changing it moves the whole panel.
     */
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
    /**
     * Set only when finishing the last level of a group unlocks a group that had no rating yet.
     */
    private static boolean isScreenFlashing;
    private static boolean[] itemCollected;
    private static boolean helpActive;
    private static boolean autoSave2;
    /**
     * Holds the press time while dragging, then the drag duration on release, then resets to 0.
     */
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
    /**
     * Total x,y displacement from the marker to a newly unlocked stage; the marker moves one
     * sixteenth of it per frame.
     */
    private static int[] autoSaveSlots;
    /**
     * Set to 0 when a new level inside the group is unlocked, and to 48 when the next level was
     * already open or a group boundary was passed.
     */
    /**
     * Phase counter for the unlock animation: below 10 waits, 10 to 21 animates, 22 starts the
     * move, above 22 walks the marker, and it is set to 40 when the marker arrives.
     */
    /**
     * checkStageCleared does nothing while this is 40 or more and always leaves it at 48 or 40, so
     * a second call returns at once until the value is below 40 again.
     */
    private static int hintY;
    private static boolean isSaveConfirmed;
    private static int pointerStartX;
    // ==== Input ====
    private static int pointerStartY;
    private static int dragX;
    private static int dragY;
    private static int pointerX;
    private static int pointerY;
    private static boolean pressPending;
    private static boolean pointerDown;
    private static boolean clickPending;
    private static boolean releasePending;
    /**
     * pressPending is a press waiting for consumeTap, pointerDown marks a drag in progress,
     * clickPending and releasePending are the same release waiting for consumeClick and
     * consumeReleaseIn, and rotatedInput turns on the rotated coordinate mapping.
     */
    private static boolean rotatedInput;
    /**
     * A value other than -1 replaces the key read in the option screen's update phase.
     */
    private static int forcedAction;
    /**
     * While true, every enabled button is drawn unpressed and its pressed flag is dropped.
     */
    static boolean needsRedraw2;
    /**
     * Input cooldown in frames: while positive, gestures are not read and forcedAction and
     * needsRedraw2 keep their earlier values.
     */
    private static int audioVolume;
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
    /**
     * Index 0 is the pressed highlight of the current on-screen button; index 1 latches a
     * completed release until the phase that checks it clears it.
     */
    /**
     * Index 0 is the pressed highlight and index 1 is a completed release waiting to be handled.
     */
    /**
     * Index 0 marks the confirm button as pressed with the pointer still inside; index 1 marks a
     * release inside, which arms the answer check on the next click.
     */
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
    /**
     * Five entries for stage 7: one random slot holds 0 and the others hold 1 or 2.
     */
    private static int[] audioGainTable;
    /**
     * Position of the item dragged in mini-game 7; audioPitchTable mirrors it after every step so
     * the next drag delta is measured from it.
     */
    private static int[] audioPanTable;
    private static int[] audioPitchTable;
    /**
     * Horizontal slide of the drag panel, kept between 0 and 138; drawDragPanel changes it by 20 on
     * each call.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * While set, slot audioFadeDuration is left out of the slot column and drawn instead at the
     * position in audioPanTable.
     */
    private static boolean dragging;
    private static int optionCount;
    private static int listCursor;
    /**
     * Horizontal slide of the option panel; it only moves toward -134 and is never reset in this
     * code.
     */
    private static int optionMenuIndex;
    private static int optionMenuCount;
    /**
     * Its length sets how many choice slots drawChoicePanel draws; entry 0 gives the base frame,
     * nonzero adds 4.
     */
    /**
     * Expected left/right sequence for mini-game 9: 0 means a left tap and 1 a right tap;
     * optionMenuCount counts how many have been matched.
     */
    private static int[] eventQueue;
    private static int[] eventTimes;
    private static boolean isMenuItemSelected;
    private static boolean isMenuItemEnabled;
    private static int completedCount;
    /**
     * Five x, y pairs for stage 6, placed by enterStage at least 60 apart.
     */
    /**
     * Holds x,y pairs per result slot, so slot s reads indexes 2s and 2s+1.
     */
    private static int[] eventData;
    /**
     * Set once a result slot's animation reaches frame 4; that slot is then no longer drawn.
     */
    private static boolean[] enemyDead;
    private static int[] enemyHp;
    private static boolean[] bossDefeated;
    private static boolean[] menuItemFocusFlags;
    private static boolean burstActive;
    private static int[] angleTable;
    private static int burstCount;
    /**
     * Eight timers, all cleared when a burst starts in updateTransition.
     */
    /**
     * Remaining lifetime in frames of each of the 8 win bursts; zero means that burst is idle.
     */
    private static int[] burstTimers;
    private static int[] menuSubItemIndices;
    /**
     * Stage 45 sets this to the header word 8 multiplied by 1000.
     */
    private static int creditsScrollY;
    private static int creditsLineCount;
    private static int creditsLineHeight;
    private static boolean fadeDirectionIn;
    private static boolean fading;
    private static int difficulty2;
    private static int clearCount;
    /**
     * Chooses the separator in formatMoney: cases 0 to 14 group the digits, and any other value
     * prints them without grouping.
     */
    private static int currentMusic;
    public static boolean exitRequested;
    private static Image[] gameImages;
    /**
     * One sprite per slot, indexed like tileBytes; null while the slot is not loaded.
     */
    /**
     * Sprites indexed by the slot numbers in GameListener. Entries 152 and 153 are used here as
     * the fonts for labels and hints.
     */
    public static SpriteSheet[] sprites;
    /**
     * Fade state: positive grows fadeLevel, negative shrinks it, zero means idle.
     */
    private static int fadeDirection;
    /**
     * Fade progress from 0 to 300, which drawBackground scales to a clip width of up to 800.
     */
    private static int fadeLevel;
    private static boolean needsRedraw;
    private static boolean hasIcon;
    private static boolean hasSoundQuestion;
    static int gameState;
    static int gameMode2;
    /**
     * Causes the title clip to play once, on the next draw of screen 2.
     */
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
    /**
     * Starts as null and is dereferenced directly by clearScreen, so it must be set first.
     */
    // references to the global objects
    /**
     * Graphics target for all drawing in drawMenuScreen. It must be set before a menu is drawn.
     */
    /**
     * Null until set elsewhere; every draw call here goes through it, so it must be set before
     * painting.
     */
    /**
     * Shared target for every draw call in paintWorldMap.
     */
    /**
     * Target of drawGradientRect; drawTiledRect also compares the Graphics it is given against
     * this one.
     */
    /**
     * Drawing target used by fillGradientRect; it is never assigned in this class, so callers must
     * set it first.
     */
    public static Graphics screenGraphics = null;
    private static Graphics auxGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean engineStopped;
    /**
     * Set to -1 when leaving screens 11 and 17.
     */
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
    /**
     * Copied from Config once, at class initialization; if Config.SCREEN_HEIGHT changes later, this
     * copy keeps the old value.
     */
    /**
     * Shade colour passed to setClipRect for the tutorial overlays.
     */
    /**
     * Used as the extent of the axis that x is mapped onto when rotation is active.
     */
    static int screenHeight = Config.SCREEN_HEIGHT;
    private static Display display;
    private static boolean isDisplayReady;
    private static MIDlet midlet;
    /**
     * Integer division truncates. With a FRAME_RATE of 15 this gives 1000 / 15 = 66 ms, slightly
     * faster than the target, and a FRAME_RATE of 0 would throw ArithmeticException while the
     * class initializes.
     */
    /**
     * Integer division, so a target of 30 fps gives a 33 ms frame budget for run.
     */
    private static int frameDelayMillis = 1000 / Config.FRAME_RATE;
    private long lastFrameTime;
    /**
     * Starts at -1 rather than the default 0, so at first it does not name menu index 0.
     */
    /**
     * When zero or more, run replaces frame pacing with a fixed sleep of this many milliseconds,
     * or a plain yield at zero; -1 keeps normal pacing.
     */
    private static int activeMenuIndex = -1;
    private static Image backBuffer2 = null;
    private static Graphics backBufferGraphics = null;
    /**
     * This is the only boolean here with a true initializer; every other boolean starts false.
     */
    private static boolean isSpriteCacheEnabled = true;
    /**
     * Amount added to or taken from fadeLevel on each updateFade call.
     */
    /**
     * Milliseconds since the previous frame. It is added to introElapsed and barTime, which are
     * compared against limits of 1000, 2000 and 3000.
     */
    /**
     * Milliseconds elapsed since the previous frame, clamped to 0..1000.
     */
    static int cursorOffset;
    private static long lastFrameTime2;
    private static int accumulatedMs;
    private static int frameCount;
    /**
     * A static reference to a canvas object, visible to the package. It is null until some code
     * stores an object in it.
     */
    static GameCanvas instance;
    /**
     * Byte-mode key state with one slot per key index: key events write the counts and paint
     * advances them, while the flags hold paint's per-frame snapshot of the counts; positive means
     * held for that many frames, negative means released.
     */
    private static byte[] keyDownFlags;
    private static byte[] keyDownCounts;
    /**
     * The packed counts and heights are ints that start at zero, like every other numeric field
     * without an initializer.
     */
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
     * Starts at -9999 instead of 0, so before any assignment it does not equal frame index 0 or
     * any other small non-negative index.
     */
    private static int lastFrameIndex = -9999;
    /**
     * While positive, paint discards all key input every frame and counts this down by elapsed
     * milliseconds; Integer.MAX_VALUE is never counted down.
     */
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
    // number of steps in a full circle of the sine table, and a quarter of it
    private static int angleScale = 1 << Config.ANGLE_SCALE_BITS;
    /**
     * With ANGLE_SCALE_BITS of 10, angleScale is 1024, so angle90 = 90 * 1024 / 360 = 256,
     * angle180 = 512, angle270 = 768 and angle360 = 1024. The multiplication comes before the
     * division, so the result is exact whenever angleScale is a multiple of 4. 270 * angleScale
     * must also fit in an int.
     */
    /**
     * Quarter, half, three-quarter and full turn in angleScale units; with angleScale 360 these are
     * 90, 180, 270 and 360.
     */
    /**
     * Converts 90 degrees into table steps, so sinLookup(quarterAngle - a) gives the cosine of a.
     * For example, with 1024 steps this is 256.
     */
    /**
     * A quarter turn in the angle units used by sinLookup, so sinLookup(angle90 - angle) gives the
     * cosine of angle.
     */
    /**
     * Quarter, half, three-quarter and full turn in units of circleSteps; sinLookup masks with
     * angle360 - 1, which acts as a remainder only when circleSteps is a power of two.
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
    /**
     * The single input stream shared by every reader below, so only one pack entry can be read at
     * a time.
     */
    private static InputStream assetStream;
    /**
     * Source selector for openStream: 1 reads a classpath resource, 3 wraps assetBuffer, and 2
     * yields no stream.
     */
    private static int assetStreamLength;
    private static byte[] assetBuffer;
    private static int assetBufferOffset;
    /**
     * Count of bytes consumed from the current stream, which is the current read offset within the
     * open split file; closeInput resets it to 0.
     */
    private static int assetBufferSize;
    /**
     * The asset header fields are shorts, so any value stored in them must fit in the signed range
     * -32768 to 32767.
     */
    private static short assetHeaderCode;
    private static int[] assetIndexTable;
    private static short assetVersion;
    /**
     * Ascending first global entry index of each split file; seekToFrame searches it from the top
     * down.
     */
    private static short[] assetShortTable;
    /**
     * Index of the split file that is currently open; 0 is the base path and n is path + "." + n.
     */
    private static int assetEntryCount;
    /**
     * The read position is package-visible, unlike the other asset fields, so code elsewhere in
     * the package can inspect or move it.
     */
    /**
     * Offset passed along with the decoded data to SoundPlayer.loadFromData.
     */
    static int assetReadPosition;
    private static boolean compressedFlag;
    private static byte[] assetCompressedBytes;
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
    /**
     * rangeCode is a long, which gives 64 bits of working room.
     */
    /**
     * Range-decoder state: rangeCode is the code value, assetTimeStampA the range,
     * assetChecksumBytes the input consumed at assetDecodeOffset, and assetDecodeShorts the
     * adaptive 11-bit probabilities.
     */
    private static long rangeCode;
    private static byte[] assetDecodeBuffer;
    private static int assetDecodeOffset;
    private static short[] assetDecodeShorts;
    /**
     * Time before which vibrate does nothing; holds the last vibration time plus 200.
     */
    private static long assetSize;
    /**
     * Explicitly set to zero, the same as the default for an int field.
     */
    /**
     * Bytes successfully read by the readValue helpers, added back to assetBufferSize after an
     * uncompressed parse.
     */
    private static int assetFlagCount = 0;
    /**
     * Number of strings in the loaded string table; assetOffsets holds one more entry than this.
     */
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
    /**
     * Despite its name, this is the pixel block that fillPixels fills with lastColor.
     */
    /**
     * Source pixels copied for every tile by drawTiledRect, read from index 0 with the tile size,
     * or the clipped width for small areas, as scan length.
     */
    private static int[] localeStrings;
    /**
     * Explicitly false, the same as the default for a boolean field.
     */
    /**
     * paint draws into layerGraphics instead of the screen when hasSecondLayer is set and
     * layerCount2 is non-zero, and copies layerImage to the screen only when initialized is also
     * set.
     */
    private static boolean hasSecondLayer = false;
    /**
     * True when any of the debug, test or demo build flags in GameConfig is set. Because it is
     * static final, it cannot change after the class loads.
     */
    static final boolean isTestBuild = Config.DEBUG_BUILD || Config.TEST_BUILD || Config.DEMO_BUILD;
    static boolean initializedFlag = false;
    /**
     * Layer flags start at zero, meaning no bit is set, and the field is package-visible, so any
     * class in the package can set or clear bits.
     */
    /**
     * Bit n is set by enableFlag(n); applyFilter tests 0x800 (bit 11) for scaling, 0x400 (bit 10)
     * for fading, and 0x100 (bit 8) for shine only while 0x80 (bit 7) is clear.
     */
    static int layerFlags = 0;
    /**
     * A two-dimensional layout table that starts null; both the outer array and each of its rows
     * must be allocated before any element is read.
     */
    /**
     * Row 11 gets the fade values while a layer is drawn: index 1 from fadeScale or a fixed
     * 100/200, and index 2 from fadeAlpha.
     */
    /**
     * Per-sheet settings rows; drawPage writes row 11 on page 9, so this must be filled before
     * that page is shown.
     */
    /**
     * Row 11 is the slot used here; column 1 holds an alpha-like level and column 2 a tint level,
     * both set before enableFlag or between begin and end.
     */
    /**
     * Indexed by the same bit numbers; resetLayers allocates only slots 8, 10 and 11, each only
     * when its feature is enabled. Element [0] of each picks the alpha mode: 1 replaces alpha, 2
     * multiplies it, and any other value uses the caller's defaultBlend.
     */
    static int[][] barLayout = null;
    /**
     * Written by applyFilter to describe the buffer it returns: whether it carries alpha, and its
     * width and height after any transform.
     */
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
    /**
     * Mirrors bits 0 to 4 of layerFlags; enableFlag and disableFlag keep it in step with them.
     */
    private static int layerCount2 = 0;
    private static int layerDirty = 0;

    // Fields that only the merged pieces declare

    static int waveCount;



    /**
     * 物品列表
     */
    private static int[] itemList;


    /**
     * Number of live entries at the front of itemFlags; removeItem lowers it by one.
     */
    private static int listItemCount;


    private static final int BEE_SCOUT = 13;

    private static final int FACT_SHOOTER = 17;

    private static final int FACT_PLAYLIB = 11;

    private static final int ACT_STOP = 3;

    private static final int SONG_MAP = 0;

    private static final int SONG_CURSOR_CONFIRM = 1;

    private static final int SOUND_GAIN_NORMAL = 18;

    private static final int GRAPHICS_TITLE = 346;

    private static final int GRAPHICS_LABEL = 347;

    private static final int GRAPHICS_HINT = 349;

    private static final int VOLUME_TITLE = 306;

    private static final int VOLUME_LABEL = 307;

    private static final int VOLUME_HINT = 308;

    private static final int TITLE_FIELD = 317;

    private static final int BODY_FIELD = 318;

    private static final int TITLE_ATTACK = 312;

    private static final int BODY_ATTACK = 313;

    private static final int BODY_SUCCESS = 320;

    private static final int TITLE_CONTROLS = 321;

    private static final int BODY_CONTROLS = 322;

    private static final int TITLE_ATTACK2 = 314;

    private static final int BODY_ATTACK2 = 315;

    private static final int SUBMENU_NAME = 323;

    private static final int MANUAL_INITIAL = 329;

    private static final int MANUAL_TITLE = 330;

    private static final int MANUAL_BODY = 331;

    private static final int GUARD_TITLE = 332;

    private static final int GUARD_BODY = 334;

    private static final int SUPPORT_TITLE = 335;

    private static final int SUPPORT_BODY = 336;

    private static final int PORTAL_TITLE = 344;

    private static final int PORTAL_BODY = 345;

    private static final int PORTAL2_TITLE = 344;

    private static final int PORTAL2_BODY = 345;

    private static final int ATTACKUP_TITLE = 339;

    private static final int ATTACKUP_BODY = 340;

    private static final int EASY_TITLE = 337;

    private static final int EASY_BODY = 338;

    private static final int BUTTON_BODY = 325;

    private static final int EATING_TITLE = 326;

    private static final int EATING_BODY = 327;

    private static final int EFFECT_TITLE = 341;

    private static final int EFFECT_BODY = 342;

    private static final int EFFECT_HINT = 343;

    private static final int SPR_TOGGLES = 15;

    private static final int ALERT_W = 400;

    private static final int SPR_FONT = 153;

    private static final int ALERT_CENTER_X = 400;

    private static final int ALERT_CENTER_Y = 240;

    private static final int VISUALEFFECTTEXT_JUSTIFY_CENTER = 3;

    private static final int SPR_MENU = 12;

    private static final int ALERT_TEXT = 100;

    private static final int HELP_BUTTON = 17;

    private static final int HELP_LABEL = 305;

    private static final int CLOUDMAP_T = 366;

    private static final int MAP_CLOUD1_W = 394;

    private static final int MAP_CLOUD1_H = 121;

    private static final int CLOUDMAP_LEFT = 203;

    private static final int MAP_CLOUD1_X = CLOUDMAP_LEFT;

    private static final int MAP_CLOUD1_Y = CLOUDMAP_T;

    private static final int DIALOG_W = 187;

    private static final int DIALOG_H = 62;

    private static final int DIALOG_L = 85;

	private static int[] optionItems;

    private static int unlockCounter;


    // ---- from GameCanvas.2.java ----
/*
 * A Canvas that is also a GameListener and a Runnable, whose state lives entirely in static fields
 * that the static initializer fills once when the class loads. It holds lookup tables, input and
 * audio flags, counters and fixed-size arrays. clearScreen paints the logical 800 by 480 area
 * black through the shared screenGraphics, so that field must be assigned before it is called.
 * formatMoney reads languageIndex to choose a thousands separator. The two punctuation tests say
 * which characters may not end or start a wrapped line.
 */
/**
 * Every field is static, so all instances of this canvas share one set of tables, flags and
 * counters.
 */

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
        optionItems = new int[]{12, 13};
        mapRowOffsets = new int[]{287, 288};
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
        money = 0;
        counter = 0;
        bitPos = 0;
        enemyCount = 0;
        waveCount = 0;
        cursorX = 100;
        stateTimer = 2;
        stateCounter = 0;
        gameOver2 = true;
        bonusTimer = 0;
        bestTime = Integer.MAX_VALUE;
        coinCount = 0;
        ammoCount = 0;
        defaultFlagX = false;
        buttonPressed = new boolean[2];
        buttonHeld = new boolean[2];
        defaultFlagY = false;
        actionCodes = new int[]{9, 4, 5, 22, 28, 27, 88, 29, 10, 99, 11, 175, 37, 38, 79, 80, 177, 21, 26, 36, 32, 78, 279, 290,
                292, 294, 281, 282, 301, 302, 276, 24, 17, 289, 291, 296, 83};
        slotNames = new String[]{"", "", "", "SYSTEM"};
        currentDialogue = "";
        buttonPressedFlags = new boolean[100];
        bulletAlive = new boolean[100];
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
        isDragging = false;
        cursorMode = 0;
        buttonPressed2 = new boolean[2];
        achieved = new boolean[7];
        isAnimating = false;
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
        sprites = new SpriteSheet[157];
        tileBytes = new byte[157];
        creditStyles = new short[157];
        byteTable = new byte[83];
        gameImages = new Image[2];
        bonusIds = new int[35];
        baseSlotPos = new int[14];
        enemyY = new int[14];
        playerOffset = new int[2];
        dragRect = new int[]{340, 0, 120, 100};
        ballRect = new int[]{680, 0, 120, 120};
        int[] iconRect = {720, 420, 38, 38};
        animFrames = new int[]{1, 1, 1};
        animSpeeds = new int[]{2, 2, 2};
        cheatIndex = 0;
        isKeyReleasedFlags = new boolean[2];
        buttonDown = new boolean[2];
        bottomButtonHits = new boolean[2];
        scrollX = 0;
        keyRepeatRate = 0;
        dragDelta = 0;
        fadeAlpha3 = 0;
        dragStart = 0;
        dragStarted = true;
        buttonDown2 = new boolean[5];
        buttonUp = new boolean[5];
        difficulty = 6;
        // The map's stats panel starts closed, off the right edge.
        bannerY = 800;
        hideHud3 = false;
        bulletActive = new boolean[5];
        bombActive = new boolean[5];
        bulletCount = 0;
        bombCount = 0;
        coinCount2 = 0;
        gamesPlayed = 0;
        highScore = 0;
        bossTimer = 0;
        coinCount3 = 0;
        itemCollected = new boolean[2];
        helpActive = false;
        autoSaveSlots = new int[2];
        rotatedInput = Config.rotated;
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
        difficulty2 = 0;
        clearCount = 0;
        gameState = 0;
        gameMode2 = 1;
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
        fillRectMirrored(screenGraphics, 0, 0, 800, 480);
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
                switch (currentMusic) {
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

    // ---- from GameCanvas.3.java ----
/*
 * Wraps and draws text, and turns a vector into one of eight directions, for a canvas that also
 * implements GameListener and Runnable. drawWrappedText gets line breaks from a sprite and
 * rebuilds the string with newlines, moving punctuation across line ends. It then draws the result
 * through the shared screenGraphics, changing sprites[153] for the duration. directionOf converts
 * (dx, dy) to an angle in angleScale units, using a lazily built table when Config.useAngleTable
 * is set, and rounds that angle to an octant.
 */

   private static void drawWrappedText(String text, SpriteSheet sprite, int left, int x, int y,
                                        int maxWidth, int colour, int anchor)
   {
      // The frame index (palette) of sprites[153] is saved and forced to 0 while drawing, then restored at the end.
      int savedOverlay = sprites[153].getFrameIndex();
      sprites[153].setFrameIndex(0);
      int savedState = sprite.getAscentScaled();
      // A zero or negative colour keeps the sprite's current colour.
      if (colour > 0)
      {
         SpriteSheet sprite2 = sprite;
         sprite.lineHeight = colour;
      }
      Graphics graphics = screenGraphics;
      int width = maxWidth;
      SpriteSheet sprite2 = sprite;
      String source = text;
      String result = "";
      Object object = null;
      String carry = "";
      short start = 0;
      String wrapText = source;
      SpriteSheet spriteCopy = sprite2;
      // breaks[0] is the line count; each line takes two entries, or three with
      // Capabilities.styledLines, and the entry at i * stride + 1 is where line i ends.
      short[] breaks = sprite2.wrapText(wrapText, width, false);
      for (int i = 0; i < breaks[0]; i++)
      {
         // A newline is added between lines unless the source already has '\n' at that point.
         if (start != 0 && (start >= source.length() || source.charAt(start) != '\n'))
         {
            result = result + "\n";
         }
         String segment = carry + source.substring(start,
               breaks[(Capabilities.styledLines ? i * 3 : i << 1) + 1]);
         carry = "";
         char first = segment.charAt(0);
         if (result.length() > 0)
         {
            if (segment.length() == 1)
            {
               // A lone punctuation mark replaces the newline just added, so it stays on the
               // previous line, and the break follows it.
               if (isOpeningPunctuation(first) || isClosingPunctuation(first))
               {
                  String head = result.substring(0, result.length() - 1);
                  result = head + segment + "\n";
               }
               else
               {
                  result += segment;
               }
            }
            else
            {
               String head;
               // A closing mark at the start of a line moves back to the previous line: with p a
               // closing mark, "ab\n" plus "pcd" becomes "abp\ncd".
               if (isClosingPunctuation(first))
               {
                  head = result.substring(0, result.length() - 1);
                  String punct = segment.substring(0, 1);
                  String tail = segment.substring(1, segment.length());
                  result = head + punct + "\n" + tail;
               }
               else
               {
                  result += segment;
               }
               char last;
               // An opening mark ending a line is removed and carried to the front of the next
               // segment, so it is never left at a line end.
               if (isOpeningPunctuation(last = result.charAt(result.length() - 1)))
               {
                  carry = result.substring(result.length() - 1, result.length());
                  result = result.substring(0, result.length() - 1);
               }
            }
         }
         else
         {
            result += segment;
         }
         start = breaks[(Capabilities.styledLines ? i * 3 : i << 1) + 1];
      }
      sprite.drawText(graphics, result, x, y, anchor);
      SpriteSheet overlaySprite;
      (overlaySprite = sprites[153]).lineHeight = savedState;
      sprites[153].setFrameIndex(savedOverlay);
   }

   // Returns the octant (0..7) of the direction (dx, dy).
   public static int directionOf(int dxParam, int dyParam)
   {
      int octant;
      // octant is an eighth of a turn and sixteenth is half of that; adding sixteenth before
      // dividing rounds to the nearest octant.
      int sixteenth = (octant = angle90 / 2) / 2;
      int dy = dyParam;
      int dx = dxParam;
      int angle;
      if (Config.useAngleTable)
      {
         // The table is built on the first call and reused afterwards.
         if (randomTableC == null)
         {
            randomTableC = new int[ANGLE_STEPS + 1];
            for (int i = 0; i < ANGLE_STEPS + 1; i++)
            {
               randomTableC[i] = angleFromRatio(ANGLE_STEPS, i);
            }
         }
         // A vertical vector maps by the sign of dy, and (0, 0) yields angle 0, so direction 0.
         if (dx == 0)
         {
            angle = dy > 0 ? angle90 : (dy == 0 ? 0 : angle270);
         }
         else if (dx > 0)
         {
            if (dy >= 0)
            {
               // The smaller component is divided by the larger, so the index stays in
               // 0..ANGLE_STEPS and the divisor is positive; dx 10, dy 5 with ANGLE_STEPS 256
               // gives index 128.
               if (dx >= dy)
               {
                  int idx = dy * ANGLE_STEPS / dx;
                  angle = randomTableC[idx];
               }
               else
               {
                  int idx = dx * ANGLE_STEPS / dy;
                  // Beyond the diagonal the swapped ratio is used and mirrored off the quarter
                  // turn.
                  angle = angle90 - randomTableC[idx];
               }
            }
            else
            {
               int idx = -dy;
               if (dx >= idx)
               {
                  int idx2 = idx * ANGLE_STEPS / dx;
                  angle = angle360 - randomTableC[idx2];
               }
               else
               {
                  int idx2 = dx * ANGLE_STEPS / idx;
                  angle = angle270 + randomTableC[idx2];
               }
            }
         }
         else
         {
            // Negative dx covers the half turn from angle90 to angle270.
            int idx = -dx;
            if (dy >= 0)
            {
               if (idx >= dy)
               {
                  int idx2 = dy * ANGLE_STEPS / idx;
                  angle = angle180 - randomTableC[idx2];
               }
               else
               {
                  int idx2 = idx * ANGLE_STEPS / dy;
                  angle = angle90 + randomTableC[idx2];
               }
            }
            else
            {
               int idx2 = -dy;
               if (idx >= idx2)
               {
                  int idx3 = idx2 * ANGLE_STEPS / idx;
                  angle = angle180 + randomTableC[idx3];
               }
               else
               {
                  int idx3 = idx * ANGLE_STEPS / idx2;
                  angle = angle270 - randomTableC[idx3];
               }
            }
         }
      }
      else
      {
         // Without the table the angle comes straight from dx and dy.
         angle = angleFromRatio(dx, dy);
      }
      int angleValue = angle;
      int remainder;
      int sector;
      // With angleScale 360, angle 30 gives 52 / 45 = 1, and angle 350 gives 372 % 360 = 12, so 0.
      return (sector = (remainder = (angleValue + sixteenth) % angle360) / octant) % 8;
   }

   private static void setLevel(int level)
   {
      // Key and input state are cleared before the new level is stored and fontLoaded is set.
      clearKeys();
      resetInput();
      currentLevel = level;
      fontLoaded = true;
   }

    // ---- from GameCanvas.4.java ----
/*
 * Draws the two soft key labels and runs one pending menu action, sharing all state through static
 * fields. setSoftKeys stores the label indices that drawSoftKeys reads. resetMenu arms a pending
 * action by setting isSoundOn and clearing finished. processPendingAction acts only once finished
 * is also set: it applies gameMode, rebuilds the flag arrays from the Unit lists for modes 41 and
 * 42, then sets gameMode to -1 so the action runs only once.
 */

  private static void setSoftKeys(int rightKey, int leftKey, boolean pausedFlag)
  {
    // The parameters cross over: leftKey feeds cursorIndex and rightKey feeds levelHeightTiles.
    cursorIndex = leftKey;
    levelHeightTiles = rightKey;
    paused = pausedFlag;
  }
  
  // Draws the left and right soft key labels; -1 draws nothing, -2 draws a bar
  private static void drawSoftKeys()
  {
    // Skips drawing until the sprite array and its label font at slot 152 exist.
    if ((sprites == null) || (sprites[152] == null)) {
      return;
    }
    sprites[152].setFrameIndex(0);
    int i;
    String label;
    if (cursorIndex != -1) {
      if (cursorIndex == -2)
      {
        screenGraphics.setColor(16777215);
        drawSlantedBar(10, 469, 1, 10);
      }
      else
      {
        label = getStringAt(i = cursorIndex);
        sprites[152].drawText(screenGraphics, label, 3, 477, 36);
      }
    }
    if (levelHeightTiles != -1) {
      if (levelHeightTiles == -2)
      {
        screenGraphics.setColor(16777215);
        drawSlantedBar(789, 469, 1, 10);
      }
      else
      {
        label = getStringAt(i = levelHeightTiles);
        sprites[152].drawText(screenGraphics, label, 797, 477, 40);
      }
    }
  }
  
  private static void resetMenu()
  {
    finished = false;
    isSoundOn = true;
    comboCount = 0;
    hudRow = currentMenu.length;
    gameSpeedShift = false;
    // Compares array references, not contents, so only these four menu arrays stop sound channel 0.
    if ((currentMenu == columnY) || (currentMenu == bulletYTable) || (currentMenu == angleTableB) || (currentMenu == angleTableA))
    {
      int i = 0;
      SoundPlayer.stopChannel(i);
    }
  }
  
  private static boolean processPendingAction()
  {
    if ((!isSoundOn) || (!finished))
    {
      // Both flags must be set; otherwise input is discarded and needsRedraw2 is cleared, so a
      // redraw request never outlives an unarmed action.
      resetInput();
      needsRedraw2 = false;
      return false;
    }
    // Modes above 0 other than 3 wait until needsRedraw2 is set; returning false at the end leaves
    // the action armed for a later call.
    if ((gameMode <= 0) || (gameMode == 3) || (needsRedraw2))
    {
      setLevel(gameMode);
      if ((gameMode != 6) && (gameMode != 13)) {
        if (gameMode == 43)
        {
          setGameState(1);
        }
        else if ((gameMode == 41) || (gameMode == 42))
        {
          int k = sprites[13].getFrameWidth(11);
          for (int m = 0; m < comboTimers.length; m++) {
            // Spacing is the frame width plus 8; with a width of 20 the entries become 185, 213,
            // 241 and so on.
            comboTimers[m] = (185 + m * (k + 8));
          }
          layerCount = comboTimers[0];
          canDrop = true;
          // Every flag is cleared first so that only the units walked below can set one.
          for (int m = 0; m < isBackgroundDrawn.length; m++) {
            isBackgroundDrawn[m] = false;
          }
          for (int m = 0; m < deadlyFlags.length; m++) {
            deadlyFlags[m] = false;
          }
          for (int m = 0; m < blockedFlags.length; m++) {
            blockedFlags[m] = false;
          }
          for (int m = 0; m < climbableFlags.length; m++) {
            climbableFlags[m] = false;
          }
          for (int m = 0; m < enemyAwake.length; m++) {
            enemyAwake[m] = false;
          }
          for (int m = 0; m < achievementDone.length; m++) {
            achievementDone[m] = false;
          }
          for (int m = 0; m < blockedGrid.length; m++) {
            for (int n = 0; n < blockedGrid[m].length; n++) {
              blockedGrid[m][n] = false;
            }
          }
          // Walks the four linked unit lists, saving nextUnit before the current unit is handled.
          for (int m = 0; m < 4; m++)
          {
            Unit unit = Unit.units[m];
            Unit nextUnit = null;
            while (unit != null)
            {
              nextUnit = unit.nextUnit;
              switch (unit.state)
              {
              case 11: 
                achievementDone[0] = unit.canRecruit2;
                break;
              case 3: 
                achievementDone[1] = unit.canRecruit2;
                break;
              case 16: 
                for (int i1 = 0; i1 < Unit.itemRows.length; i1++)
                {
                  // Becomes true as soon as any map tile's cooldown value is 0 or 3, or is 2 with
                  // that tile unlocked; the loop stops at the first such tile.
                  achievementDone[2] = ((Unit.itemStatus[Unit.itemRows[i1][0]] == 0) || (Unit.itemStatus[Unit.itemRows[i1][0]] == 3) || ((Unit.itemStatus[Unit.itemRows[i1][0]] == 2) && (Unit.unlocked[Unit.itemRows[i1][0]])));
                  if (achievementDone[2]) {
                    break;
                  }
                }
                break;
              case 10: 
              case 4: 
                if (unit.state == 4) {
                  isBackgroundDrawn[unit.columnIndex] = unit.canRecruit2;
                } else if (unit.state == 10) {
                  deadlyFlags[1] = unit.canRecruit2;
                }
                break;
              case 22: 
                enemyAwake[unit.classIndex] = unit.canRecruit2;
                break;
              case 5: 
              case 6: 
              case 7: 
              case 8: 
              case 9: 
                // States 5 to 9 map to grid rows 0 to 4.
                blockedGrid[(unit.state - 5)][unit.columnIndex] = unit.canRecruit2;
                break;
              }
              // The second switch derives summary flags after each unit is recorded:
              // deadlyFlags[0] is true if any isBackgroundDrawn entry is set, and climbableFlags
              // for a row is true if any cell in that row is set.
              switch (unit.state)
              {
              case 4: 
                for (int i2 = 0; i2 < isBackgroundDrawn.length; i2++)
                {
                  deadlyFlags[0] = false;
                  if (isBackgroundDrawn[i2])
                  {
                    deadlyFlags[0] = true;
                    break;
                  }
                }
                break;
              case 5: 
              case 6: 
              case 7: 
              case 8: 
              case 9: 
                for (int i3 = 0; i3 < blockedGrid[(unit.state - 5)].length; i3++)
                {
                  climbableFlags[(unit.state - 5)] = false;
                  if (blockedGrid[(unit.state - 5)][i3])
                  {
                    climbableFlags[(unit.state - 5)] = true;
                    break;
                  }
                }
                break;
              }
              unit = nextUnit;
            }
          }
        }
      }
      // Leaving mode 6 from menu state 10 revokes cheatUnlocked.
      if ((menuState == 10) && (gameMode == 6)) {
        cheatUnlocked = false;
      }
      if ((gameMode == 43) || (gameMode == 44) || (gameMode == 41) || (gameMode == 42))
      {
        // Modes 41 to 44 rebuild the unit list and restart the animation from frame 0.
        Unit.buildList();
        animFrame = 0;
      }
      // Disarms the action so it cannot repeat until resetMenu runs again.
      isSoundOn = false;
      gameMode = -1;
      return true;
    }
    return false;
  }

    // ---- from GameCanvas.5.java ----
/*
 * Runs the game's staged loading and teardown: each call to loadStage performs one numbered step,
 * and a caller walks through the steps in sequence. Most steps share the same pattern: name a
 * resource with setResourceName, pull entries from it with getBlock or readObject, then
 * releaseResources. Level records are parsed twice from the same resource: stage 42 collects
 * sprite ids into channelStates, stage 43 uses them to choose which sprites to request, and stage
 * 45 parses the records again to build units, paths, zones and the level header. All state passes
 * through static fields, so the order matters: stage 23 must reset the counters before stages 42
 * and 45 append to them.
 */

	/**
	 * Performs the single load or teardown step named by p_1; ids with no case do nothing. Steps
	 * that read the current resource without naming one depend on an earlier step having opened
	 * it.
	 */
	private static void loadStage(int p_1)
	{
		switch (p_1)
		{
		case 0:
			// Stage 0 only closes the current resource.
			releaseResources();
			break;

		case 1:
			// Opens "/2" and leaves it open. Stages 31 and 32 read from the current resource
			// without naming one, so this step must run before them, as stage 54 does within a
			// single step.
			setResourceName("/2");
			break;

		case 40:
			// Stage 40 loads the string table, initialises the sound player with 83, loads
			// settings, and then marks every one of those 83 slots with state 0.
			loadStringTable("/0");
			SoundPlayer.initSound(83);
			loadSettings();
			for (int i = 0; i < 83; i++)
				markSlot(i,  0);
			break;

		case 53:
			// Requests every non-negative id in the preload and extra lists; negative entries are
			// skipped.
			for (int i = 0; i < KeyCodeTable.keyCodes.length; i++)
			{
				int iter1;
				if ((iter1 = KeyCodeTable.keyCodes[i]) >= 0)
					setSlotState(iter1,  1, 0, 24);
			}

			for (int i = 0; i < ItemTable.itemIds.length; i++)
			{
				int iter1;
				if ((iter1 = ItemTable.itemIds[i]) >= 0)
					setSlotState(iter1,  1, 0, 24);
			}

			setSlotState(40, 1, 0, 24);
			break;

		case 31:
			// Creates widgets 152 to 154 from the open resource. Stages 32 and 30 use them, so
			// this step must run first.
			sprites[152] = createWidget(0, 3, true, false);
			sprites[153] = createWidget(1, 31, true, false);
			sprites[154] = createWidget(2, 1, true, false);
			sprites[152].resetLine(-1);
			break;

		case 32:
			// All three widgets share one char map object, read as entry 3.
			short[] temp6 = (short[])readObject(3);
			sprites[152].loadKerning(temp6);
			sprites[153].loadKerning(temp6);
			sprites[154].loadKerning(temp6);
			break;

		case 30:
		{
			// Stage 30 loads the language resource, then joins strings 192 to 254 inclusive (63
			// lines). A missing string becomes an empty line, so the line count stays fixed.
			loadResource("/" + getLanguageCode(currentMusic), 0);
			statusText = "";
			for (int i = 192; i <= 254; i++)
			{
				String s;
				if ((s = getStringAt(i)) == null)
					s = "";
				statusText += s + "\n";
			}

			// formatString fills the placeholder with the JAD MIDlet-Version property.
			statusText = formatString(statusText, new String[] {
				midlet.getAppProperty("MIDlet-Version")
			});
			short[] temp20;
			// Wraps the text to a width of 700 and copies the result element by element into a new
			// array of the same length.
			fontWidths = new short[(temp20 = sprites[153].wrapText(statusText, 700, false)).length];
			for (int i = 0; i < temp20.length; i++)
				fontWidths[i] = temp20[i];

			sprites[153].lineHeight = 24;
			// Reads SpriteSheet.wrapBuffer[0] straight after the wrapText call above, so the value
			// belongs to that wrap. Example: 50 lines at a line height of 30 give 50*30+240 =
			// 1740.
			flashTimer = SpriteSheet.wrapBuffer[0] * sprites[153].getAscentScaled() + 240;
			break;
		}

		case 33:
		{
			// Stage 33 requests slots 1 and 0. It then parses 44 from "/44" and reads block 0 of
			// each consecutive resource: iter2 = 0 gives "/44" and iter2 = 17 gives "/61".
			setSlotState(1,  1, 0, 24);
			setSlotState(0,  1, 0, 24);
			stringBytes = new byte[18][];
			int i = Integer.parseInt("/44".substring(1));
			for (int iter2 = 0; iter2 < 18; iter2++)
			{
				setResourceName("/" + (i + iter2));
				stringBytes[iter2] = getBlock(0);
			}
			break;
		}

		case 34:
		{
			setResourceName("/5");
			// Compares array references, not contents: block 2 is used only when currentMenu is
			// the angleTableC object itself; otherwise block 1.
			byte[] temp12 = getBlock(currentMenu == angleTableC ? 2 : 1);
			Image tempImg1 = Image.createImage(temp12, 0, temp12.length);
			if (Config.rotated)
				tempImg1 = Image.createImage(tempImg1, 0, 0, tempImg1.getWidth(), tempImg1.getHeight(), 5);
			titleImage = tempImg1;
			releaseResources();
			break;
		}

		case 42:
		{
			// Picks the level resource. In gameMode2 1 it is levelIndex*5+13 (levelIndex 2 gives
			// "/23"); otherwise it is currentLevel4+9 (3 gives "/12"). Stage 45 uses the same
			// formula, and the two must agree.
			if (gameMode2 == 1)
				setResourceName("/" + (levelIndex * 5 + 4 + 9));
			else
				setResourceName("/" + (currentLevel4 + 9));
			byte[] temp8;
			// A null block skips the whole parse but still releases the resource.
			if ((temp8 = getBlock(0)) != null)
			{
				int iter3 = 0;
				// The block is a run of records made of little-endian 16-bit words. Word 4, at
				// byte offset 8 of the record, gives the count of extra words, and the record is
				// that count plus 5 words long. Example: bytes 0x03,0x00 at offset 8 give an
				// 8-word, 16-byte record.
				while (iter3 < temp8.length)
				{
					int iter4 = (temp8[iter3 + 8 + 1] & 0xff) << 8 | temp8[iter3 + 8] & 0xff;
					iter4 += 5;
					int[] temp10 = new int[iter4];
					for (int iterJ = 0; iterJ < iter4; iterJ++)
					{
						// Words are read unsigned, from 0 to 65535, with no sign extension.
						temp10[iterJ] = (temp8[iter3 + 1] & 0xff) << 8 | temp8[iter3] & 0xff;
						iter3 += 2;
					}

					// Record words are remapped into parameters: [3] holds the record type (word
					// 0), [5] word 1, [0] and [1] words 2 and 3, [4] word 6, [2] word 7. Parameter
					// [6] is filled only for some types.
					int[] decodeParams = new int[10];
					decodeParams[0] = temp10[2];
					decodeParams[1] = temp10[3];
					decodeParams[2] = temp10[7];
					decodeParams[3] = temp10[0];
					decodeParams[4] = temp10[6];
					decodeParams[5] = temp10[1];
					int unitType = -1;
					// Types 201 to 220 map to unit type 2. None of them is a case below, so the
					// switch leaves that value in place.
					if ((decodeParams[3]) >= 201 && (decodeParams[3]) <= 220)
						unitType = 2;
					// Maps a record type to a unit type; any type not listed stays -1 and is
					// ignored.
					switch ((decodeParams[3]))
					{

					case 200: // 200
						unitType = 3;
						break;

					case 85:
						unitType = 5;
						break;

					case 84:
						unitType = 4;
						break;

					case 87:
						unitType = 6;
						break;

					case 86:
						unitType = 7;
						break;

					case 88:
						unitType = 8;
						break;

					case 83:
						unitType = 9;
						break;

					case 9:
						unitType = -20;
						break;

					case 8:
						unitType = -10;
						break;

					case 10:
						unitType = 1;
						decodeParams[6] = temp10[5];
						break;

					case 23:
						unitType = 22;
						decodeParams[6] = temp10[5];
						break;

					case 31:
						unitType = 26;
						break;

					case 89:
						unitType = 10;
						break;

					case 90:
						unitType = 16;
						break;

					case 91:
						unitType = 12;
						break;

					case 97:
						unitType = 21;
						decodeParams[6] = temp10[5];
						break;

					case 100:
						unitType = 11;
						decodeParams[6] = temp10[5];
						break;

					case 99:
						unitType = 24;
						decodeParams[6] = temp10[5];
						break;

					default:
						break;
					}
					int resolved;
					// The && short-circuit means resolveTableValue is never called for unmapped
					// types, and a result of -1 is not stored.
					if (unitType != -1 && (resolved = Unit.resolveTableValue(unitType, decodeParams)) != -1)
						channelStates[eventCount++] = resolved;
				}
			}
			releaseResources();
			break;
		}

		case 41:
			setResourceName("/6");
			// Entries 0 to 16 are read in order into the seventeen tables and cast to int[]; the
			// resource is released only after all of them are read.
			dataTable0 = (int[])readObject(0);
			pixelBuffer = (int[])readObject(1);
			bufferY = (int[])readObject(2);
			dataTable3 = (int[])readObject(3);
			cellStates = (int[])readObject(4);
			cursorLanes = (int[])readObject(5);
			dataTable6 = (int[])readObject(6);
			dataTable7 = (int[])readObject(7);
			animFrames3 = (int[])readObject(8);
			dataTable9 = (int[])readObject(9);
			buttonBounds = (int[])readObject(10);
			cellColors = (int[])readObject(11);
			bitmapSizes = (int[])readObject(12);
			cellOffsets = (int[])readObject(13);
			dataTable14 = (int[])readObject(14);
			dataTable15 = (int[])readObject(15);
			dataTable16 = (int[])readObject(16);
			releaseResources();
			break;

		case 151:
			// Stage 153 unloads exactly these sprites under the same fadeFrames and currentLevel4
			// tests. Both stages must see the same values, or a sprite is left loaded or is never
			// requested.
			setSlotState(4,  1, 0, 24);
			setSlotState(10,  1, 0, 24);
			if (stepInterval == 41 || stepInterval == 42)
			{
				setSlotState(18,  1, 0, 24);
				setSlotState(11,  1, 0, 24);
			}
			if (currentLevel4 % 5 != 0)
				setSlotState(34,  1, 0, 24);
			if (stepInterval == 43 || stepInterval == 44)
				setSlotState(13,  1, 0, 24);
			break;

		case 6:
			setResourceName("/7");
			break;

		case 39:
		{
			// Stage 39 resets currentLevel3 to slot 0 before loading slots 0 to 3, so later steps
			// start from the first slot.
			currentLevel3 = 0;
			for (int iter5 = 0; iter5 < 4; iter5++)
				loadSlot2(iter5);

		}
		break;

		case 49:
		{
			setResourceName("/5");
			// Background block is 8+levelIndex; levelIndex 3 reads block 11.
			byte[] temp15 = getBlock(8 + levelIndex);
			Image tempImg2 = Image.createImage(temp15, 0, temp15.length);
			if (Config.rotated)
				tempImg2 = Image.createImage(tempImg2, 0, 0, tempImg2.getWidth(), tempImg2.getHeight(), 5);
			backgroundImage = tempImg2;
			releaseResources();
		}
		break;

		case 43:
		{
			setResourceName("/5");
			// In gameModes 41 and 42, block 7 becomes overlayImage; otherwise block 8+levelIndex
			// replaces backgroundImage.
			int iter7 = gameMode == 41 || gameMode == 42 ? 7 : 8 + levelIndex;
			byte[] temp17 = getBlock(iter7);
			Image tempImg3 = Image.createImage(temp17, 0, temp17.length);
			if (Config.rotated)
				tempImg3 = Image.createImage(tempImg3, 0, 0, tempImg3.getWidth(), tempImg3.getHeight(), 5);
			if (gameMode == 41 || gameMode == 42)
				overlayImage = tempImg3;
			else
				backgroundImage = tempImg3;
			releaseResources();
			// Spawn entries are groups of 4 ints: level, base-sprite index, palette, and a fourth
			// value not used here. Example: with currentLevel4 3, entry {3,2,1,x} links
			// SpriteIndexTable.spriteG[2] with palette 1. The link arrays hold 8 entries.
			int[] temp18 = enemySpawnTable;
			if (gameMode2 == 1)
				temp18 = Unit.waveSchedule;
			int[] linkedSprites = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int[] linkedPalettes = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int linkedCount = 0;
			for (int entry = 0; entry < temp18.length / 4; entry++)
			{
				boolean flag2;
				if (gameMode2 == 1)
					flag2 = levelIndex == temp18[entry << 2];
				else
					flag2 = currentLevel4 == temp18[entry << 2];
				if (flag2)
				{
					linkedSprites[linkedCount] = SpriteIndexTable.spriteG[temp18[(entry << 2) + 1]];
					linkedPalettes[linkedCount] = temp18[(entry << 2) + 2];
					linkedCount++;
				}
			}

			// Resets the spawn cursor and queue before units are created in stage 45.
			dialogActive = false;
			Unit.queueSize = 0;
			Unit.queue = new int[10];
			// Scans sprite ids 12 to 149 and decides for each whether to request it and with which
			// palette mask.
			for (int spriteId = 12; spriteId < 150; spriteId++)
			{
				int needed = 0;
				int palettes = 1;
				int baseId = 0;
				boolean isAlt = false;
				boolean isBase = false;
				// A base sprite starts with an empty mask (0); an alt sprite keeps bit 0 (1). At
				// each table index the base match is tested before the alt match.
				for (int tableIdx = 0; tableIdx < SpriteIndexTable.spriteG.length; tableIdx++)
				{
					if (spriteId == SpriteIndexTable.spriteG[tableIdx])
					{
						isBase = true;
						baseId = spriteId;
						palettes = 0;
						break;
					}
					if (spriteId == SpriteIndexTable.altSprites[tableIdx])
					{
						isAlt = true;
						baseId = SpriteIndexTable.spriteG[tableIdx];
						break;
					}
				}

				// A base or alt sprite with no link for this level is skipped entirely, which also
				// bypasses the bullet and channelStates checks below.
				if (isBase || isAlt)
				{
					for (int linkIdx = 0; linkIdx < linkedCount; linkIdx++)
						if (baseId == linkedSprites[linkIdx])
						{
							needed = 1;
							// Each link adds its palette bit; palette 2 adds 4, so links with
							// palettes 0 and 2 give a mask of 5.
							palettes |= 1 << linkedPalettes[linkIdx];
						}

					if (needed == 0)
						continue;
				}
				// In gameModes 41 and 42, alt sprites are dropped even when linked.
				if ((gameMode == 41 || gameMode == 42) && isAlt)
					needed = 0;
				// This only clears the flag; the bulletActiveTable and channelStates checks below
				// can still set it again.
				if (gameMode2 == 2 && (spriteId == 13 || spriteId == 37))
					needed = 0;
				// Ids 87 to 93 are never requested here; stage 54 creates 87+levelIndex on its
				// own.
				if (spriteId >= 87 && spriteId <= 93)
					continue;
				// Sprite 34 is forced on when currentLevel4 is a multiple of 5 (0, 5, 10...) or in
				// gameModes 42 and 44.
				if (spriteId == 34 && (currentLevel4 % 5 == 0 || gameMode == 42 || gameMode == 44))
					needed = 1;
				// The loop condition stops each search as soon as the sprite is needed.
				for (int idx = 0; idx < bulletActiveTable.length && needed == 0; idx++)
					if (spriteId == bulletActiveTable[idx])
						needed = 1;

				// channelStates comes from stage 42, which must have run for this level.
				for (int idx = 0; idx < eventCount && needed == 0; idx++)
					if (spriteId == channelStates[idx])
						needed = 1;

				// These cases replace the mask built from links. Sprite 41 and sprites 80 to 83
				// take a single bit from saved stats 36 and 32 to 35; a stat of 2 gives 4, and a
				// negative stat gives 1.
				if (gameMode != 41 && gameMode != 42)
					switch (spriteId)
					{
					case 23:
					case 29:
						palettes = 3;
						break;

					case 31:
						palettes = 7;
						break;

					case 41:
						palettes = playerStats[currentLevel3][36] >= 0 ? 1 << playerStats[currentLevel3][36] : 1;
						break;

					case 80:
						palettes = playerStats[currentLevel3][32] >= 0 ? 1 << playerStats[currentLevel3][32] : 1;
						break;

					case 81:
						palettes = playerStats[currentLevel3][33] >= 0 ? 1 << playerStats[currentLevel3][33] : 1;
						break;

					case 82:
						palettes = playerStats[currentLevel3][34] >= 0 ? 1 << playerStats[currentLevel3][34] : 1;
						break;

					case 83:
						palettes = playerStats[currentLevel3][35] >= 0 ? 1 << playerStats[currentLevel3][35] : 1;
						break;
					}
				else
					switch (spriteId)
					{
					case 28:
					case 30:
					case 27:
					case 36:
					case 38:
					case 35:
					case 33:
					case 32:
					case 22:
					case 23:
					case 17:
					case 29:
						needed = 0;
						break;

					case 31:
					case 41:
						palettes = 7;
						break;

					case 80:
					case 81:
					case 82:
					case 83:
						palettes = 3;
						break;
					}
				if (needed != 0)
					setSlotState(spriteId, palettes, 0, 24);
			}
			// Slot 0 is requested whatever the level.
			setSlotState(0,  1, 0, 24);
		}
		break;

		case 45:
		{
			// Stage 45 clears unit state and counters before parsing the level, so the units
			// created below do not mix with earlier ones.
			gameState = -1;
			Unit.reset();
			Unit.clearOccupancy();
			Unit.loadStars();
			Unit.playerUnit = null;
			Unit.enemyUnit = null;
			Unit.selected = null;
			Unit.focusUnit2 = null;
			creditsLineCount = 0;
			bitPos = 0;
			enemyCount = 0;
			allGoalsMet = 0;
			stateCounter = 0;
			counter = 0;
			// The timer is 100000 when cheatActive is set; otherwise it is the saved value at stat
			// 7 when that is non-zero, or else 0.
			if (cheatActive)
				money = 100000;
			else
			if (playerStats[currentLevel3][7] != 0)
				money = playerStats[currentLevel3][7];
			else
				money = 0;
			shotCount = 0;
			hasCheered = false;
			if (gameMode2 == 1)
				setResourceName("/" + (levelIndex * 5 + 4 + 9));
			else
				setResourceName("/" + (currentLevel4 + 9));
			byte[] temp23;
			if ((temp23 = getBlock(0)) != null)
			{
				int iter9 = 0;
				while (iter9 < temp23.length)
				{
					// Uses the same record framing as stage 42: word 4 plus 5 words per record.
					int iter10 = (temp23[iter9 + 8 + 1] & 0xff) << 8 | temp23[iter9 + 8] & 0xff;
					iter10 += 5;
					int[] temp25 = new int[iter10];
					for (int xx = 0; xx < iter10; xx++)
					{
						temp25[xx] = (temp23[iter9 + 1] & 0xff) << 8 | temp23[iter9] & 0xff;
						iter9 += 2;
					}

					int[] decodeParams = new int[10];
					decodeParams[0] = temp25[2];
					decodeParams[1] = temp25[3];
					decodeParams[2] = temp25[7];
					decodeParams[3] = temp25[0];
					decodeParams[4] = temp25[6];
					decodeParams[5] = temp25[1];
					int unitType = -1;
					// A type-101 record becomes a zone of 4 ints: x = word2+word6, y =
					// word3+word7, then words 8 and 9. Each word is cast to short first, so 65526
					// (-10) plus 20 gives 10. The continue skips unit creation for zone records.
					if (decodeParams[3] == 101 && Unit.collisionCount < Unit.cooldowns.length)
					{
						Unit.cooldowns[Unit.collisionCount << 2] = (short)temp25[2] + (short)temp25[6];
						Unit.cooldowns[(Unit.collisionCount << 2) + 1] = (short)temp25[3] + (short)temp25[7];
						Unit.cooldowns[(Unit.collisionCount << 2) + 2] = temp25[8];
						Unit.cooldowns[(Unit.collisionCount << 2) + 3] = temp25[9];
						Unit.collisionCount++;
						continue;
					}
					// Types 8 and 9 carry a link id in word 8, and type 9 also sets the gate
					// target from word 9.
					int linkId = -1;
					if ((decodeParams[3]) == 9 || (decodeParams[3]) == 8)
					{
						linkId = temp25[8];
						if ((decodeParams[3]) == 9)
							Unit.aiSeed = temp25[9];
					}
					// A type-6 record stores a waypoint. Words 2 and 3 are sign-extended by hand:
					// 65535 becomes -1 and 32767 stays as it is. Unit.layoutMode serves as the
					// waypoint counter.
					if ((decodeParams[3]) == 6)
					{
						int wx = temp25[2];
						int wy = temp25[3];
						if (wx > 32767)
							wx -= 0x10000;
						if (wy > 32767)
							wy -= 0x10000;
						Unit.statTable1[Unit.layoutMode][0] = wx;
						Unit.statTable1[Unit.layoutMode][1] = wy;
						Unit.statTable1[Unit.layoutMode][2] = temp25[1];
						Unit.layoutMode++;
					} else
					if ((decodeParams[3]) == 7)
					{
						switch (temp25[14])
						{
						case 0:
							Unit.statTable2[Unit.tick][0] = temp25[8];
							Unit.statTable2[Unit.tick][1] = temp25[9];
							Unit.statTable2[Unit.tick][2] = temp25[10];
							Unit.statTable2[Unit.tick][3] = temp25[11];
							Unit.statTable2[Unit.tick][4] = temp25[12];
							Unit.statTable2[Unit.tick][5] = temp25[13];
							Unit.statTable2[Unit.tick][6] = temp25[1];
							Unit.statTable2[Unit.tick][7] = temp25[15];
							Unit.tick++;
							break;

						case 1:
							Unit.routeTable[Unit.countA][0] = temp25[8];
							Unit.routeTable[Unit.countA][1] = temp25[9];
							Unit.routeTable[Unit.countA][2] = temp25[10];
							Unit.routeTable[Unit.countA][3] = temp25[11];
							Unit.routeTable[Unit.countA][4] = temp25[12];
							Unit.routeTable[Unit.countA][5] = temp25[13];
							Unit.routeTable[Unit.countA][6] = temp25[1];
							Unit.routeTable[Unit.countA][7] = temp25[15];
							Unit.countA++;
							break;

						case 2:
							Unit.statTable3[Unit.difficulty][0] = temp25[8];
							Unit.statTable3[Unit.difficulty][1] = temp25[9];
							Unit.statTable3[Unit.difficulty][2] = temp25[10];
							Unit.statTable3[Unit.difficulty][3] = temp25[11];
							Unit.statTable3[Unit.difficulty][4] = temp25[12];
							Unit.statTable3[Unit.difficulty][5] = temp25[13];
							Unit.statTable3[Unit.difficulty][6] = temp25[1];
							Unit.difficulty++;
							break;

						case 3:
							Unit.hpValues[0] = temp25[8];
							Unit.hpValues[1] = temp25[9];
							Unit.hpValues[2] = temp25[10];
							Unit.hpValues[3] = temp25[11];
							Unit.hpValues[4] = temp25[12];
							Unit.hpValues[5] = temp25[13];
							Unit.hpValues[6] = temp25[1];
							break;

						case 4:
							Unit.speedValues[0] = temp25[8];
							Unit.speedValues[1] = temp25[9];
							Unit.speedValues[2] = temp25[10];
							Unit.speedValues[3] = temp25[11];
							Unit.speedValues[4] = temp25[12];
							Unit.speedValues[5] = temp25[13];
							Unit.speedValues[6] = temp25[1];
							break;

						case 5:
							Unit.damageValues[0] = temp25[8];
							Unit.damageValues[1] = temp25[9];
							Unit.damageValues[2] = temp25[10];
							Unit.damageValues[3] = temp25[11];
							Unit.damageValues[4] = temp25[12];
							Unit.damageValues[5] = temp25[13];
							Unit.damageValues[6] = temp25[1];
							break;

						case 6:
							Unit.rangeValues[0] = temp25[8];
							Unit.rangeValues[1] = temp25[9];
							Unit.rangeValues[2] = temp25[10];
							Unit.rangeValues[3] = temp25[11];
							Unit.rangeValues[4] = temp25[12];
							Unit.rangeValues[5] = temp25[13];
							Unit.rangeValues[6] = temp25[1];
							break;

						case 7:
							Unit.costValues[0] = temp25[8];
							Unit.costValues[1] = temp25[9];
							Unit.costValues[2] = temp25[10];
							Unit.costValues[3] = temp25[11];
							Unit.costValues[4] = temp25[12];
							Unit.costValues[5] = temp25[13];
							Unit.costValues[6] = temp25[1];
							break;
						}
					} else
					if ((decodeParams[3]) == 98)
					{
						// The type-98 record is the level header. For example, word 8 = 60 gives
						// 60000, and in gameMode2 0 that gives minTime = bestTime = 60000*5/2 =
						// 150000 and areaSize = cursorX*hudWidth.
						creditsScrollY = temp25[8] * 1000;
						bestScore = temp25[9];
						drawY = temp25[10];
						hudWidth = temp25[11];
						bonusCount2 = temp25[12];
						cursorX = temp25[13];
						if (gameMode2 == 0)
						{
							minTime = bestTime = creditsScrollY * 5 / 2;
							areaSize = cursorX * hudWidth;
						}
						if (gameMode2 == 1 || gameMode2 == 0)
						{
							// pathCosts is 400 in gameMode2 0 and 1; otherwise it is cursorX*4,
							// so cursorX 6 gives 24.
							Unit.pathCosts = new int[400];
						} else
						{
							Unit.pathCosts = new int[cursorX << 1 << 1];
						}
						if (levelIndex == 5)
							Unit.allUnits = new Unit[cursorX];
						if (gameMode2 != 1 && gameMode2 != 0)
						{
							// Each of the 5 upgrade slots starts from saved stat 37+slot, and
							// 0xffff means no override. Flag 3 on a level of 2 or less sets the
							// upgrade flag and lifts a negative level to 0; flag 0 lifts a
							// negative level to 0. Example: level -1 with flag 3 gives flag true,
							// level 0.
							for (int slot = 0; slot < 5; slot++)
							{
								Unit.itemStatus[slot] = playerStats[currentLevel3][slot + 37];
								int flag;
								if ((flag = temp25[slot + 14]) != 0xffff)
									if (flag == 3 && Unit.itemStatus[slot] <= 2)
									{
										Unit.unlocked[slot] = true;
										Unit.itemStatus[slot] = Unit.itemStatus[slot] <= 0 ? 0 : Unit.itemStatus[slot];
									} else
									if (flag == 0 && Unit.itemStatus[slot] < 0)
										Unit.itemStatus[slot] = flag;
							}

							// Stars are collected only after the upgrade levels above have been
							// set.
							Unit.itemRows = Unit.collectItems(true);
							dpadDirection = temp25[19];
							actionCooldown = temp25[20];
							// In words 19 and 20, 0xffff means absent; any other value turns on
							// gameOver or hasTargetY. Stage 23 clears both.
							if (dpadDirection != 0xffff)
								gameOver = true;
							if (actionCooldown != 0xffff)
								hasTargetY = true;
						}
					}
					// Adds extra parameters for some types; type 84 takes word 11 rather than word
					// 10 as parameter 9.
					switch (decodeParams[3])
					{
					case 83:
					case 84:
					case 85:
					case 86:
					case 87:
					case 88:
						decodeParams[7] = temp25[8];
						decodeParams[8] = temp25[9];
						decodeParams[9] = (decodeParams[3]) != 84 ? temp25[10] : temp25[11];
						break;

					case 89:
					case 100:
						decodeParams[7] = temp25[8];
						decodeParams[8] = (decodeParams[3]) != 89 ? 0 : temp25[9];
						break;

					default:
						break;
					}
					if ((decodeParams[3]) >= 201 && (decodeParams[3]) <= 220)
						unitType = 2;
					// Uses the same type mapping as stage 42, with extra per-type parameters.
					// Outside gameMode2 0 and 1, types 85, 87, 86, 88 and 83 call markEntries with
					// indices 0 to 4.
					switch ((decodeParams[3]))
					{

					case 200: // 200
						decodeParams[2] = 1;
						decodeParams[7] = temp25[8];
						unitType = 3;
						break;

					case 85:
						unitType = 5;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(0);
						break;

					case 84:
						// The type-84 variant is word 10 when word 6 is 9; otherwise it is word6 %
						// 3, so 7 gives 1.
						if ((decodeParams[3]) == 84 && temp25[6] == 9)
							decodeParams[6] = temp25[10];
						else
							decodeParams[6] = temp25[6] % 3;
						unitType = 4;
						break;

					case 87:
						unitType = 6;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(1);
						break;

					case 86:
						unitType = 7;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(2);
						break;

					case 88:
						unitType = 8;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(3);
						break;

					case 83:
						unitType = 9;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(4);
						break;

					case 9:
						unitType = -20;
						break;

					case 8:
						unitType = -10;
						break;

					case 10:
						unitType = 1;
						decodeParams[6] = temp25[5];
						break;

					case 23:
						unitType = 22;
						decodeParams[7] = temp25[8];
						decodeParams[6] = temp25[5];
						decodeParams[9] = temp25[9];
						break;

					case 31:
						unitType = 26;
						break;

					case 89:
						decodeParams[2] = 1;
						unitType = 10;
						decodeParams[9] = temp25[10];
						break;

					case 90:
						decodeParams[2] = 1;
						unitType = 16;
						break;

					case 91:
						decodeParams[2] = 1;
						unitType = 12;
						break;

					case 97:
						unitType = 21;
						decodeParams[6] = temp25[5];
						break;

					case 100:
						unitType = 11;
						decodeParams[6] = temp25[5];
						decodeParams[9] = temp25[9];
						break;

					case 99:
						unitType = 24;
						decodeParams[6] = temp25[5];
						break;

					default:
						break;
					}
					// Unit type 1 (record 10) is only used by stage 42 to request sprites, so no
					// unit is created for it here. The negative types for records 8 and 9 are
					// still created, with their link id.
					if (unitType != -1 && unitType != 1)
					{
						Unit tempUnit = Unit.createUnit(unitType, decodeParams, linkId);
						if (unitType == 4)
						{
							// Type-4 units are also stored in pendingUnits at the index in word 9,
							// and their bonusValue is set by the same rule used for parameter 6.
							Unit.pendingUnits[temp25[9]] = tempUnit;
							if (temp25[6] == 9)
								Unit.pendingUnits[temp25[9]].bonusValue = temp25[10];
							else
								Unit.pendingUnits[temp25[9]].bonusValue = temp25[6] % 3;
						}
					}
				}

			}
			// findFreeSlot runs only after every record has been turned into a unit.
			releaseResources();
			Unit.findFreeSlot();
			// Sets game state 1 in gameMode2 0, 1 or 2, or on level 0 while featureOneUnlocked is
			// false; bonusPending is set in every case.
			if (gameMode2 == 0 || gameMode2 == 1 || !featureOneUnlocked && currentLevel4 == 0 || gameMode2 == 2)
				setGameState(1);
			bonusPending = true;
		}
		break;

		case 46:
			// Stage 46 reloads the language resource with mode 1 and clears the text built by
			// stage 30.
			loadResource("/" + getLanguageCode(currentMusic), 1);
			statusText = "";
			fontWidths = null;
			break;

		case 47:
		{
			setResourceName("/5");
			// Loads the four HUD images at the indices in SpriteIndexTable.hudImages. columnShift is read
			// after the optional rotation, so it reflects the image as it will be drawn.
			for (int iter12 = 0; iter12 < 4; iter12++)
			{
				byte[] temp14 = getBlock(SpriteIndexTable.hudImages[iter12]);
				spriteImages[iter12] = Image.createImage(temp14, 0, temp14.length);
				if (Config.rotated)
					spriteImages[iter12] = Image.createImage(spriteImages[iter12], 0, 0, spriteImages[iter12].getWidth(), spriteImages[iter12].getHeight(), 5);
			}

			columnShift = Config.rotated ? spriteImages[0].getHeight() : spriteImages[0].getWidth();
			releaseResources();
			// The HUD step then requests a fixed set of sprites; sprite 6 gets mask 3.
			setSlotState(6,  3, 0, 24);
			setSlotState(7,  1, 0, 24);
			setSlotState(39,  1, 0, 24);
			setSlotState(12,  1, 0, 24);
			setSlotState(41,  1, 0, 24);
			setSlotState(8,  1, 0, 24);
			setSlotState(9,  1, 0, 24);
			setSlotState(10,  1, 0, 24);
			setSlotState(11,  1, 0, 24);
			setSlotState(15,  1, 0, 24);
			setSlotState(3,  1, 0, 24);
			setSlotState(17,  1, 0, 24);
			setSlotState(85, 1, 0, 24);
		}
		break;

		case 48:
			loadMarkers();
			break;

		case 50:
			// Stage 50 runs System.gc only when Config.forceGc is set, and always yields the
			// thread.
			if (Config.forceGc)
				System.gc();
			Thread.yield();
			break;

		case 51:
		{
			// Collects links the same way as stage 43, but unlinked base and alt sprites are not
			// skipped. A fixed list is forced on instead, and 23, 29 and 80 to 83 get mask 3 while
			// 31 gets 7.
			int[] temp24 = enemySpawnTable;
			if (gameMode2 == 1)
				temp24 = Unit.waveSchedule;
			int[] linkedSprites = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int[] linkedPalettes = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int linkedCount = 0;
			for (int entry = 0; entry < temp24.length / 4; entry++)
			{
				boolean flag2;
				if (gameMode2 == 1)
					flag2 = levelIndex == temp24[entry << 2];
				else
					flag2 = currentLevel4 == temp24[entry << 2];
				if (flag2)
				{
					linkedSprites[linkedCount] = SpriteIndexTable.spriteG[temp24[(entry << 2) + 1]];
					linkedPalettes[linkedCount] = temp24[(entry << 2) + 2];
					linkedCount++;
				}
			}

			for (int spriteId = 12; spriteId < 150; spriteId++)
			{
				int palettes = 1;
				int needed = 0;
				int baseId = 0;
				boolean isBase = false;
				boolean isAlt = false;
				for (int tableIdx = 0; tableIdx < SpriteIndexTable.spriteG.length; tableIdx++)
				{
					if (spriteId == SpriteIndexTable.spriteG[tableIdx])
					{
						isBase = true;
						baseId = spriteId;
						palettes = 0;
						break;
					}
					if (spriteId == SpriteIndexTable.altSprites[tableIdx])
					{
						isAlt = true;
						baseId = SpriteIndexTable.spriteG[tableIdx];
						break;
					}
				}

				if (isBase || isAlt)
				{
					for (int linkIdx = 0; linkIdx < linkedCount; linkIdx++)
						if (baseId == linkedSprites[linkIdx])
						{
							needed = 1;
							palettes |= 1 << linkedPalettes[linkIdx];
						}

				}
				if (spriteId == 17 || spriteId == 22 || spriteId == 23 || spriteId == 27 || spriteId == 28 || spriteId == 29 || spriteId == 30 || spriteId == 31 || spriteId == 33 || spriteId == 32 || spriteId == 36 || spriteId == 38 || spriteId == 35)
					needed = 1;
				if (spriteId == 29 || spriteId == 23 || spriteId == 80 || spriteId == 81 || spriteId == 82 || spriteId == 83)
				{
					palettes = 3;
				} else
				if (spriteId == 31)
				{
					palettes = 7;
				}
				if (needed != 0)
					setSlotState(spriteId, palettes, 0, 24);
			}

			setSlotState(11,  1, 0, 24);
		}
		break;

		case 54:
		{
			// Stage 54 does nothing outside gameModes 43 and 44. Sprite 87+levelIndex comes from
			// "/7", so levelIndex 2 fills sprites[89], one of the ids stage 43 never requests.
			if (gameMode != 43 && gameMode != 44)
				break;
			setResourceName("/2");
			sprites[155] = createWidget(4, 1, true, false);
			sprites[156] = createWidget(5, 1, true, false);
			short[] temp26 = (short[])readObject(3);
			sprites[155].loadKerning(temp26);
			releaseResources();
			setResourceName("/7");
			sprites[87 + levelIndex] = createWidget(87 + levelIndex, 1, true, false);
			releaseResources();
		}
		break;

		case 52:
		{
			// Unloads every loaded base or alt sprite below id 150. After an unload the slot is
			// null, so later table matches for the same id skip it.
			for (int i = 0; i < 150; i++)
			{
				for (int iter18 = 0; iter18 < SpriteIndexTable.spriteG.length; iter18++)
				{
					if ((i != SpriteIndexTable.spriteG[iter18] && i != SpriteIndexTable.altSprites[iter18]) || sprites[i] == null)
						continue;
					sprites[i].clearFrameData();
					sprites[i] = null;
				}

			}

			// Also unloads 13 and 37, the two ids stage 43 can drop in gameMode2 2.
			if (sprites[13] != null)
			{
				sprites[13].clearFrameData();
				sprites[13] = null;
			}
			if (sprites[37] != null)
			{
				sprites[37].clearFrameData();
				sprites[37] = null;
			}
			break;
		}

		case 145:
		{
			// Creates the map when the slot is missing, loads it, and writes it back only when
			// currentDialogue is non-empty.
			if (!slotExists(currentLevel3))
				initMap(currentLevel3);
			loadSlot2(currentLevel3);
			if (currentDialogue.length() > 0)
				saveSlot(currentLevel3);
			break;
		}

		case 140:
		{
			// The first call records the pending count. Each call then stores whether flushSlots
			// left work, so the caller repeats stage 140 until gameSpeedShift is false. Stage 141
			// uses the same flag, so the two runs must not overlap.
			if (!gameSpeedShift)
			{
				gameSpeedShift = true;
				playerYPosition = countActiveSlots();
				new StringBuffer().append("[0/").append(playerYPosition).append("] - EXECUTE SPRITE REQUESTS");
			}
			gameSpeedShift = flushSlots();
			break;
		}

		case 142:
		{
			setSlotState(34,  1, 0, 24);
			setSlotState(13,  1, 0, 24);
			setSlotState(25,  1, 0, 24);
			setSlotState(16,  1, 0, 24);
			setSlotState(18,  1, 0, 24);
			setSlotState(19,  1, 0, 24);
			setSlotState(10,  1, 0, 24);
			setSlotState(11,  1, 0, 24);
			setSlotState(41,  1, 0, 24);
			setSlotState(5,  1, 0, 24);
			break;
		}

		case 143:
		{
			// Adds the number of non-empty names among the 3 slots to animationFrame, which stage
			// 23 resets to 0.
			for (int i = 0; i < 3; i++)
				if (slotNames[i].length() > 0)
					animationFrame++;

			if (animationFrame > 0)
			{
				// The count is saved in stat 375 of slot 0; then slots 1 to currentLevel3 are
				// saved as well.
				playerStats[0][375] = animationFrame;
				saveSlot(0);
				if (currentLevel3 > 0)
				{
					for (int i = 1; i <= currentLevel3; i++)
						saveSlot(i);
				}
			}
			break;
		}

		case 150:
		{
			// In fadeFrames 41 and 42, stage 150 only loads overlay block 7. Otherwise it shows
			// pages 12, 17, 15 and 20, which stage 152 later unloads under the same test.
			if (stepInterval == 41 || stepInterval == 42)
			{
				setResourceName("/5");
				byte[] temp29 = getBlock(7);
				Image tempImg5 = Image.createImage(temp29, 0, temp29.length);
				if (Config.rotated)
					tempImg5 = Image.createImage(tempImg5, 0, 0, tempImg5.getWidth(), tempImg5.getHeight(), 5);
				overlayImage = tempImg5;
				releaseResources();
				break;
			}
			int[] temp27 = {
					12, 17, 15, 20
			};
			for (int i = 0; i < temp27.length; i++)
			{
				int iter22;
				showPage(iter22 = temp27[i], 1, 0, 24);
			}

			break;
		}

		case 152:
		{
			// Mirrors stage 150: drops the overlay in fadeFrames 41 and 42; otherwise it unloads
			// the four page sprites that are loaded.
			if (stepInterval == 41 || stepInterval == 42)
			{
				overlayImage = null;
				break;
			}
			int temp28[] = {
					12, 17, 15, 20
			};
			for (int i = 0; i < temp28.length; i++)
				if (sprites[temp28[i]] != null)
				{
					sprites[temp28[i]].clearFrameData();
					sprites[temp28[i]] = null;
				}

			break;
		}

		case 153:
		{
			// Undoes stage 151's requests under the same conditions; null checks allow for sprites
			// that were never loaded.
			if (sprites[4] != null)
			{
				sprites[4].clearFrameData();
				sprites[4] = null;
			}
			if (sprites[10] != null)
			{
				sprites[10].clearFrameData();
				sprites[10] = null;
			}
			if ((stepInterval == 41 || stepInterval == 42) && sprites[11] != null)
			{
				sprites[11].clearFrameData();
				sprites[11] = null;
			}
			if (currentLevel4 % 5 != 0 && sprites[34] != null)
			{
				sprites[34].clearFrameData();
				sprites[34] = null;
			}
			if ((stepInterval == 43 || stepInterval == 44) && sprites[13] != null)
			{
				sprites[13].clearFrameData();
				sprites[13] = null;
			}
			break;
		}

		case 146:
			// Keeps only palette Unit.screenState of sprite 41's palettes 0 to 2. For sprites
			// 80 to 83, a score of 0 or 1 unloads the other palette (score 0 unloads 1), and a
			// negative score unloads both.
			for (int i = 0; i < 3; i++)
				if (i != Unit.screenState)
					sprites[41].clearImages(i, -1);

			for (int i = 0; i < 4; i++)
				if (sprites[i + 80] != null)
					if (Unit.levelScores[i] >= 0)
						sprites[i + 80].clearImages(1 - Unit.levelScores[i], -1);
					else
					{
						sprites[i + 80].clearImages(0, -1);
						sprites[i + 80].clearImages(1, -1);
					}

			break;

		case 141:
			if (!gameSpeedShift)
			{
				gameSpeedShift = true;
				playerYPosition = countPending();
				new StringBuffer().append("[0/").append(playerYPosition).append("] - EXECUTE SOUND REQUESTS");
			}
			gameSpeedShift = hasPendingLoads();
			break;

		case 20:
			// Stage 20 drops the HUD images and the title, resets and applies slots, and unloads
			// palette 1 of widget 152 and palettes 3 and 4 of widget 153.
			for (int i = 0; i < 4; i++)
				spriteImages[i] = null;

			resetSlots();
			applySlots();
			titleImage = null;
			sprites[152].clearImages(1, -1);
			for (int i = 0; i < 5; i++)
			{
				if (i == 3 || i == 4)
					sprites[153].clearImages(i, -1);
			}

			// Palettes are cached again only on level 0 or when currentMenu is the bulletYTable
			// object itself; palette 1 of widget 152 only in the second case.
			if (levelIndex != 0 && currentMenu != bulletYTable)
				break;
			if (currentMenu == bulletYTable)
			{
				sprites[152].drawFrame(1, 0, -1, -1);
			}
			for (int i = 0; i < 5; i++)
			{
				if (i == 3 || i == 4)
					sprites[153].drawFrame(i, 0, -1, -1);
			}

			break;

		case 35:
		{
			setResourceName("/5");
			byte[] temp35 = getBlock(0);
			// gameImages[1] is decoded and optionally rotated before Renderer.init runs at 800 by
			// 480.
			gameImages[1] = Image.createImage(temp35, 0, temp35.length);
			if (Config.rotated)
				gameImages[1] = Image.createImage(gameImages[1], 0, 0, gameImages[1].getWidth(), gameImages[1].getHeight(), 5);
			releaseResources();
			Renderer.init(GameMidlet.instance, instance, 800, 480);
			break;
		}

		case 36:
		{
			String s;
			// hasSoundQuestion is true only when the JAD property exists and equals "0".
			if ((s = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null)
				hasSoundQuestion = s.compareTo("0") == 0;
			else
				hasSoundQuestion = false;
			break;
		}

		case 37:
		{
			// With the sound question, stage 37 selects gameMode 5 and sets the three flags;
			// otherwise it selects gameMode 3.
			gameMode = 5;
			if (hasSoundQuestion)
			{
				musicOn = true;
				hintsShown = true;
				isInputLocked = true;
				break;
			}
			gameMode = 3;
			break;
		}

		case 38:
			loadLevel("/1", 0, 1);
			break;

		case 21:
			// Stage 21 unloads sound tracks 0 and 1.
			SoundPlayer.unloadTrack(0);
			SoundPlayer.unloadTrack(1);
			break;

		case 22:
			Unit.releaseAll();
			backgroundImage = null;
			break;

		case 23:
			// Stage 23 resets per-level state; the three gameMode 6 fields are reset only in that
			// mode.
			if (gameMode == 6)
			{
				difficulty = 6;
				glowLevel = 0;
				animFrames2 = 0;
			}
			gameOver = false;
			hasTargetY = false;
			dialogOpen = false;
			currentScreen = null;
			Unit.introStep = 0;
			Unit.finishedWave = false;
			Unit.particlesInit = false;
			// Uses baseTable's dimensions to clear buildSelect as well, so buildSelect must be at
			// least as large.
			for (int i = 0; i < Unit.baseTable.length; i++)
			{
				for (int iter29 = 0; iter29 < Unit.baseTable[i].length; iter29++)
				{
					Unit.baseTable[i][iter29] = 0;
					Unit.buildSelect[i][iter29] = 0;
				}

			}

			connectionState = -1;
			animationFrame = 0;
			gameOver2 = true;
			bonusActive = false;
			bonusTimer = 0;
			minTime = 0;
			bestTime = 0x7fffffff;
			eventCount = 0;
			assetsLoaded = true;
			phase = 0;
			playerActor = null;
			actorSlotA = null;
			actorSlotB = null;
			actorSlotC = null;
			actorSlotD = null;
			aimingActive = false;
			backgroundY = 0;
			gameState = -1;
			creditsLineCount = 0;
			bitPos = 0;
			enemyCount = 0;
			allGoalsMet = 0;
			stateCounter = 0;
			counter = 0;
			shotCount = 0;
			hasCheered = false;
			Unit.gameOver = true;
			Unit.waveActive = false;
			// levelData holds groups of 5 ints, and only fields 1 and 3 of each group are cleared.
			for (int i = 0; i < levelData.length / 5; i++)
			{
				levelData[i * 5 + 1] = 0;
				levelData[i * 5 + 3] = 0;
			}

			// Zeroes the counters that stages 42 and 45 append with. Without this step, a new
			// level's records would follow the previous level's entries.
			Unit.listCount = 0;
			Unit.flagCount = 0;
			Unit.collisionCount = 0;
			Unit.spawnWeights = new int[5];
			Unit.trackEnabled = true;
			Unit.drawDepth = 0;
			Unit.drawQueue = new Unit[3];
			Unit.tick = 0;
			Unit.countA = 0;
			Unit.difficulty = 0;
			Unit.layoutMode = 0;
			Unit.activeCount2 = 0;
			Unit.inSpawn = false;
			Unit.frozen = false;
			Unit.activeUnit = null;
			Unit.reset();
			Unit.clearOccupancy();
			Unit.loadStars();
			Unit.playerUnit = null;
			Unit.enemyUnit = null;
			Unit.selected = null;
			Unit.focusUnit2 = null;
			defaultFlagX = false;
			isPointerDown = false;
			break;

		case 148:
			// Stage 148 walks the 4 unit lists, saving next before each visit. A state-4 unit's
			// animation is snapped down to a multiple of 3, so 7 becomes 6, and values already on
			// a multiple stay as they are.
			for (int i = 0; i < 4; i++)
			{
				for (Unit iter38 = Unit.units[i]; iter38 != null;)
				{
					Unit iter39 = iter38.nextUnit;
					if (iter38.state == 4)
					{
						SoundPlayer tempAnimator7;
						int current;
						if ((current = (tempAnimator7 = iter38.sprite).getAnimation()) % 3 != 0)
						{
							int iter40;
							tempAnimator7.setPosition(iter40 = current - current % 3, -1);
						}
					}
					iter38 = iter39;
				}

			}

			break;

		case 149:
			// Stage 149 sets each state-4 unit's animation to what adjustByType returns for its
			// rank and current animation.
			for (int i = 0; i < 4; i++)
			{
				for (Unit object = Unit.units[i]; object != null;)
				{
					Unit iter41 = object.nextUnit;
					if (object.state == 4)
					{
						SoundPlayer tempAnimator8;
						int current;
						object.sprite.setPosition(Unit.adjustByType(object, object.rank, current = (tempAnimator8 = object.sprite).getAnimation()), -1);
					}
					object = iter41;
				}

			}

			break;

		default:
			break;
		}
	}

    // ---- from GameCanvas.6.java ----
/*
 * Holds the game screen's shared static state and runs several subsystems frame by frame: a table
 * of sprite slots and a table of SoundPlayer entries that are loaded or released on request, a
 * scrolling text menu, a horizontal open/close fade, and the reset of per-map stat rows.
 * setSlotState and markSlot only record requests. flushSlots, applySlots and hasPendingLoads carry
 * them out later, and a flush call makes at most one actual load, so loading can be spread over
 * frames. setItemList must run before moveSelection or drawItemList, because both read the
 * itemFlags, itemCount and cursor fields it sets. updateFade advances fadeLevel, and
 * drawBackground turns that value into the width of its clip.
 */

    /**
     * Steps through the queued stage list in currentMenu, passing currentMenu[comboCount] to
     * loadStage on every call while entries remain. A failing load is printed and the counters
     * still move on. While gameSpeedShift is set, a call only adds one to playerXPosition and the
     * same entry is loaded again next time.
     */
    private static void gotoQueuedMode()
    {
        try
        {
            if (comboCount < hudRow)
            {
                loadStage(currentMenu[comboCount]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (!finished)
        {
            if (gameSpeedShift)
            {
                playerXPosition++;
                return;
            }
            if (comboCount < hudRow)
            {
                comboCount++;
            }
            playerXPosition = 0;
            if (comboCount >= hudRow)
            {
                if (playerVelocityX > 5)
                {
                    finished = true;
                }
                playerVelocityX++;
            }
            // Input and the redraw flag are cleared only on calls that moved the queue on, never
            // while gameSpeedShift holds.
            resetInput();
            needsRedraw2 = false;
        }
    }

    /**
     * Builds a sprite of type i with animation mask j through buildWidget. Loading is always on,
     * cache and shared mode are off, and flag1 decides whether the sprite is kept loaded.
     */
    private static SpriteSheet createWidget(int i, int j, boolean flag, boolean flag1)
    {
        return buildWidget(i, j, 0, 0, true, flag1, false, false);
    }

    /**
     * Loads the sprite data for stream type, then loads one animation for each set bit of
     * widgetMask, with bit l giving animation l. When flag is false, no animation is loaded at
     * all. flag2 marks the sprite cached, flag3 switches to buildAltImages, and flag together
     * with flag1 keeps the sprite loaded.
     */
    private static SpriteSheet buildWidget(int type, int widgetMask, int j, int k, boolean flag,
            boolean flag1, boolean flag2, boolean flag3)
    {
        SpriteSheet s1 = new SpriteSheet();
        s1.loadFrames(decodeStream(type), 0);
        if (flag2)
        {
            s1.onHidden(true);
        }
        for (int l = 0; widgetMask >> l != 0; l++)
        {
            if ((widgetMask >> l & 1) == 0)
            {
                continue;
            }
            if (!flag)
            {
                continue;
            }
            if (flag3)
            {
                s1.buildAltImages(l, 0, -1, false);
                continue;
            }
            // The second argument is 0 except for animation 1 of type 6, which gets 24. For
            // example, mask 0b11 on type 6 loads animation 0 with 0 and animation 1 with 24.
            int val = 0;
            if (type == 6)
            {
                switch (l)
                {
                    case 1:
                        val = 24;
                        break;
                }
            }
            s1.drawFrame(l, val, -1, -1);
        }

        if (flag && flag1)
        {
            s1.clearCaches(true);
        }
        return s1;
    }

    // 依次处理slot，某个slot未处理完成时停止
    private static boolean flushSlots()
    {
        // Returns true while requests remain after the pass stops. For example, with unloads at 3
        // and 7 and a load at 5, slot 3 is applied, the load at 5 returns false and ends the pass,
        // and true is returned because 7 is still pending.
        int i = findNextSlot(0);
        for (boolean done = i == -1; !done;)
        {
            boolean applied = applySlot(i);
            i = findNextSlot(i + 1);
            done = !applied || i == -1;
        }

        if (i < 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Applies every pending request in one call. The search restarts at the same index each time,
     * so the loop moves on only because applySlot clears bit 1 or 2 of the slot it handled.
     */
    private static void applySlots()
    {
        for (int i = findNextSlot(0); i != -1; i = findNextSlot(i))
        {
            applySlot(i);
        }
    }

    // 位1: 待加载，位2: 待卸载，位4: 保持
    private static boolean applySlot(int si)
    {
        // Returns true for a finished unload or a hold, and false after a load or when nothing was
        // done. That false is what makes flushSlots stop after one load.
        boolean b = false;
        if ((tileBytes[si] & 1) != 0)
        {
            // A sprite that lacks a requested animation or option bit is built again, with the
            // animations it holds as well.
            if (sprites[si] != null)
            {
                creditStyles[si] |= getSlotMask(si);
                sprites[si] = null;
            }
            if (sprites[si] == null)
            {
                boolean par1 = (tileBytes[si] & 8) != 0;
                boolean par2 = (tileBytes[si] & 16) != 0;
                boolean par3 = (tileBytes[si] & 32) != 0;
                boolean par4 = (tileBytes[si] & 128) != 0;
                sprites[si] = buildWidget(si, creditStyles[si], 0, 0, par1, par2, par3, par4);
                // Only the low three bits are cleared, which keeps option bits 8 to 128;
                // setSlotState and getSlotMask read those bits later.
                tileBytes[si] &= 0xf8;
            }
        }
        else if ((tileBytes[si] & 2) != 0)
        {
            // A full 65535 mask releases the whole sprite and zeroes the slot. Any other mask
            // unloads only the animations that are both requested and present: mask 0x0005 with
            // animations 0 and 1 loaded unloads animation 0 only.
            if ((creditStyles[si] & 0xffff) == 65535)
            {
                sprites[si].clearFrameData();
                sprites[si] = null;
                tileBytes[si] = 0;
            }
            else
            {
                int wm = getSlotMask(si);
                for (int wc = 0; wc < 16; wc++)
                {
                    if ((wm & creditStyles[si] & 1 << wc) != 0)
                    {
                        sprites[si].clearImages(wc, -1);
                    }
                }

                tileBytes[si] &= 0xfd;
            }
            // Both unload paths use up the mask, so the next request for this slot starts from an
            // empty mask.
            creditStyles[si] = 0;
            b = true;
        }
        else if ((tileBytes[si] & 4) != 0)
        {
            b = true;
        }
        return b;
    }

    /**
     * Requests a full unload of slots 0 to 149, except slot 11 and any slot that carries hold bit
     * 4 or bit 64. The requests take effect only when they are flushed.
     */
    private static void resetSlots()
    {
        for (int i = 0; i < 150; i++)
        {
            if ((tileBytes[i] & 68) == 0 && i != 11)
            {
                setSlotState(i, 65535, 1, 0);
            }
        }
    }

    /**
     * Requests animation 0 of slot idx with option bits 8 and 16, so its animation is loaded and
     * kept loaded. It then applies that request at once while resource "/7" is selected, instead
     * of waiting for a flush.
     */
    private static void showPage(int idx, int a1, int a2, int a3)
    {
        setSlotState(idx, 1, 0, 24);
        setResourceName("/7");
        applySlot(idx);
        releaseResources();
    }

    /**
     * Records a request for a slot and replaces any earlier one. The mode gives bit 1 << mode (0
     * load, 1 unload, 2 hold), funcVals adds the option bits and val becomes the mask. For
     * example, (5, 3, 0, 8) stores tileBytes[5] = 9 and creditStyles[5] = 3.
     */
    private static void setSlotState(int slotIdx, int val, int mode, int funcVals)
    {
        if (mode == 0)
        {
            // A load request is dropped when the sprite already exists and has every requested
            // animation and every requested option bit.
            boolean b0 = (~getSlotMask(slotIdx) & val) != 0;
            boolean b1 = (~(tileBytes[slotIdx] & 0xfffffff8) & funcVals) != 0;
            if (sprites[slotIdx] != null && !b0 && !b1)
            {
                return;
            }
        }
        else if (mode == 1)
        {
            // An unload first cancels a load that is still pending; if the slot has no sprite,
            // nothing more is recorded.
            if ((tileBytes[slotIdx] & 1) != 0)
            {
                tileBytes[slotIdx] = 0;
            }
            if (sprites[slotIdx] == null)
            {
                return;
            }
        }
        tileBytes[slotIdx] = (byte) (1 << mode | funcVals);
        creditStyles[slotIdx] = (short) val;
    }

    /**
     * Returns the first slot from si up to 156 that has a load or unload request, or -1. Held
     * slots are never returned.
     */
    private static int findNextSlot(int si)
    {
        for (int i = si; i < 157; i++)
        {
            if ((tileBytes[i] & 3) != 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts slots whose load request is still pending; a completed load has bit 1 cleared and is
     * not counted.
     */
    private static int countActiveSlots()
    {
        int c = 0;
        for (int i = 0; i < 157; i++)
        {
            if ((tileBytes[i] & 1) != 0)
            {
                c++;
            }
        }
        return c;
    }

    /**
     * Builds a 16-bit mask of the slot's animations that are loaded, or merely cached when the
     * slot has option bit 32. An empty slot gives 0.
     */
    private static int getSlotMask(int si)
    {
        if (sprites[si] == null)
        {
            return 0;
        }
        int res = 0;
        for (int i = 0; i < 16; i++)
        {
            if (sprites[si].hasImage(i)
                    || ((tileBytes[si] & 32) != 0 && sprites[si].isValidIndex(i)))
            {
                res |= 1 << i;
            }
        }

        return res;
    }

    /**
     * Works through SoundPlayer requests the same way flushSlots works through slots: loadSlot
     * returns false after an actual load attempt, which ends the pass. The result is true while a
     * nonzero entry remains past the stopping point.
     */
    private static boolean hasPendingLoads()
    {
        int nearby = findNextPending(0);
        for (boolean end = nearby == -1; !end;)
        {
            boolean loaded = loadSlot(nearby);
            nearby = findNextPending(nearby + 1);
            end = !loaded || nearby == -1;
        }

        if (nearby >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean loadSlot(int si)
    {
        boolean b = false;
        // A zero entry needs no work, and returning true lets the pass continue.
        if (byteTable[si] == 0)
        {
            return true;
        }
        if ((byteTable[si] & 5) != 0)
        {
            if (SoundPlayer.isTrackLoaded(si))
            {
                return true;
            }
            try
            {
                // Entries below 50 load directly from path "/3". Higher entries read stream 17 +
                // (si - 50) of resource "/3", so entry 52 reads stream 19, and the resource is
                // released straight after.
                if (si < 50)
                {
                    SoundPlayer.loadTrack("/3", si);
                }
                else
                {
                    setResourceName("/3");
                    byte buf[] = decodeStream(17 + (si - 50));
                    SoundPlayer.loadFromData(buf, assetReadPosition, si, false);
                    releaseResources();
                }
                // Only bit 1 is cleared, so an entry loaded through bit 4 stays nonzero and later
                // passes take the already-loaded return. On an exception the byte is left as it
                // was, so a later pass tries again.
                byteTable[si] &= 0xfe;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if ((byteTable[si] & 10) != 0)
        {
            // An unload request counts as done when the entry is not loaded. The request byte is
            // left unchanged in both cases.
            if (!SoundPlayer.isTrackLoaded(si))
            {
                return true;
            }
            try
            {
                SoundPlayer.unloadTrack(si);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            b = true;
        }
        return b;
    }

    /**
     * Sets a plain load request for an SoundPlayer entry that is not yet loaded, replacing any other
     * bits in its byte.
     */
    private static void markSlot(int si, int par1)
    {
        if (SoundPlayer.isTrackLoaded(si))
        {
            return;
        }
        byteTable[si] = 1;
    }

    /**
     * Returns the first nonzero entry from si up to 82, or -1.
     */
    private static int findNextPending(int si)
    {
        for (int i = si; i < 83; i++)
        {
            if (byteTable[i] != 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only entries with a load request on bit 1; requests made through bit 4 are not
     * counted.
     */
    private static int countPending()
    {
        int c = 0;
        for (int i = 0; i < 83; i++)
        {
            if ((byteTable[i] & 1) != 0)
            {
                c++;
            }
        }
        return c;
    }

    /**
     * Installs a menu: keeps list for labels, copies it into itemFlags (which must hold
     * list.length entries) and restores the cursor. The cursor comes from counterB[itemIndex], or
     * 0 for a negative index, and falls back to 0 when it lies past the end. The view then scrolls
     * so the cursor sits on the last of 9 rows: cursor 12 gives top row 4, with rows 4 to 12
     * visible.
     */
    private static void setItemList(int itemIndex, int list[], int offsetY)
    {
        itemList = list;
        listItemCount = list.length;
        for (int i = 0; i < listItemCount; i++)
        {
            itemFlags[i] = list[i];
        }

        cameraY = 0;
        cameraTargetY = 9;
        cameraX = itemIndex >= 0 ? counterB[itemIndex] : 0;
        if (cameraX > listItemCount)
        {
            cameraX = 0;
        }
        if (cameraX > cameraTargetY - 1)
        {
            cameraY = cameraX - (cameraTargetY - 1);
        }
    }

    /**
     * Deletes an entry equal to val by shifting the later entries down one place. The shift reads
     * itemFlags[i + 1] up to index itemCount, so the array needs one spare slot. itemCount then
     * drops by one, and the cursor and view are clamped as in setItemList.
     */
    private static void removeItem(int val, boolean dup)
    {
        boolean removed = false;
        for (int i = 0; i < listItemCount; i++)
        {
            if (itemFlags[i] == val)
            {
                itemFlags[i] |= 0x80000000;
                removed = true;
            }
            if (removed)
            {
                itemFlags[i] = itemFlags[i + 1];
            }
        }

        if (removed)
        {
            listItemCount--;
            if (cameraX > listItemCount)
            {
                cameraX = 0;
            }
            if (cameraX > cameraTargetY - 1)
            {
                cameraY = cameraX - (cameraTargetY - 1);
            }
        }
    }

    /**
     * Replaces the first entry equal to oldVal. The comparison includes flag bits, so a disabled
     * entry does not match its plain value.
     */
    private static void replaceItem(int oldVal, int newVal)
    {
        for (int i = 0; i < listItemCount; i++)
        {
            if (itemFlags[i] == oldVal)
            {
                itemFlags[i] = newVal;
                return;
            }
        }

    }

    /**
     * The cursor moves up on keys 1 or 8 and down on keys 2 or 14. forcedAction overrides the key
     * unless it is -1, and the view scrolls to keep the cursor inside the visible rows.
     */
    private static void moveSelection()
    {
        int op = lastPressedKey();
        if (forcedAction != -1)
        {
            op = forcedAction;
        }

        // 向上移动，跳过已禁用的项
        if (op == 1 || op == 8)
        {
            do
            {
                if (--cameraX < cameraY)
                {
                    cameraY--;
                }
                if (cameraX < 0)
                {
                    cameraX = listItemCount - 1;
                    // Wrapping past the top jumps to the last entry and shows the final page: with
                    // 12 entries the cursor becomes 11 and the top row becomes 3.
                    cameraY = 0 > listItemCount - cameraTargetY ? 0 : listItemCount - cameraTargetY;
                }
            } while ((itemFlags[cameraX] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
        // 向下移动，跳过已禁用的项
        if (op == 2 || op == 14)
        {
            do
            {
                if (++cameraX > cameraY + cameraTargetY - 1)
                {
                    cameraY++;
                }
                // Wrapping past the bottom goes back to entry 0 with the view at the top.
                if (cameraX == listItemCount)
                {
                    cameraX = 0;
                    cameraY = 0;
                }
            } while ((itemFlags[cameraX] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
    }

    /**
     * Moves fadeLevel by cursorOffset on each call and returns true on the call where the fade
     * ends, either fully open at 300 or closed at 0. A nonzero pendingAction with no fade running
     * starts a close. At 0 the action runs and is cleared, and actions 2 and 3 open the fade
     * again.
     */
    private static boolean updateFade(boolean finished)
    {
        if (pendingAction != 0 && fadeDirection == 0)
        {
            fadeDirection = -1;
        }
        if (fadeDirection > 0)
        {
            fadeLevel += cursorOffset;
            needsRedraw = true;
            if (fadeLevel > 300)
            {
                fadeLevel = 300;
                fadeDirection = 0;
                return true;
            }
        }
        else if (fadeDirection < 0)
        {
            fadeLevel -= cursorOffset;
            needsRedraw = true;
            if (fadeLevel <= 0)
            {
                fadeLevel = 0;
                fadeDirection = 0;
                // Actions 4 and 1 both play clip 18 after changing level; action 4 goes to
                // gameMode and action 1 to level 4.
                if (pendingAction == 4)
                {
                    setLevel(gameMode);
                    playClip(1, 18, false);
                }
                else if (pendingAction == 1)
                {
                    setLevel(4);
                    playClip(1, 18, false);
                }
                else if (pendingAction == 2)
                {
                    flagToggle = true;
                    fadeDirection = 1;
                }
                else if (pendingAction == 3)
                {
                    flagToggle = false;
                    fadeDirection = 1;
                }
                pendingAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the framed panel clipped to a centred band whose width follows the fade. fadeLevel 150
     * gives width 400 starting at x 200, and 300 gives the full 800.
     */
    private static void drawBackground(int par1, int par2)
    {
        int width = 800 * fadeLevel / 300;
        int posX = 800 - width >> 1;
        Graphics g = screenGraphics;
        boolean fullClip = true;
        if (Config.rotated && g != screenGraphics)
        {
            fullClip = false;
        }
        setClipRect(g, posX, 0, width, 480, fullClip, screenHeight);
        fillPixels(-2147483393);
        // The body and header strips are filled first and then both are outlined in white, so the
        // outlines sit on top of the fill.
        drawTiledRect(screenGraphics, 10, 40, 780, 420);
        drawTiledRect(screenGraphics, 10, 10, 780, 20);
        screenGraphics.setColor(16777215);
        drawRectMirrored(screenGraphics, 10, 40, 780, 420);
        drawRectMirrored(screenGraphics, 10, 10, 780, 20);
    }

    /**
     * Draws up to 9 visible rows starting at cameraY, 21 pixels apart, between two slanted bars.
     * The first row sits at 250 - (rows - 1) * 10, so nine rows run from y 170 to y 338. The style
     * of sprite 152 is saved at the start and restored at the end.
     */
    private static void drawItemList(int par1)
    {
        Graphics g = screenGraphics;
        int max = cameraTargetY;
        if (listItemCount < cameraTargetY)
        {
            max = listItemCount;
        }
        int i = 250 - (max - 1) * 10;
        screenGraphics.setColor(16777215);
        drawSlantedBar(400, i - 16, 0, 5);
        int codei1 = sprites[152].getFrameIndex();
        for (int pri = 0; pri < (listItemCount < cameraTargetY ? listItemCount : cameraTargetY); pri++)
        {
            int draw = (cameraY + pri) % listItemCount;
            if (draw < 0)
            {
                i += 21;
            }
            else
            {
                String s1;
                if (itemList != null)
                {
                    int codej = itemFlags[draw] & 0xfffffff;
                    s1 = getStringAt(codej);
                }
                else
                {
                    // When there is no list, each label is string 0 followed by the row's 1-based
                    // number.
                    s1 = new StringBuffer().append(getStringAt(0)).append(" ").append(draw + 1).toString();
                }
                sprites[152].measureText(s1.toUpperCase(),
                        null);
                // measureText sets SpriteSheet.textTotalHeight, which sizes the selection band around the
                // row's y.
                int fontH = SpriteSheet.textTotalHeight;
                // 样式: 0 选中, 1 普通, 2 禁用, 3 高亮
                if ((itemFlags[draw] & 0x80000000) == 0x80000000)
                {
                    sprites[152].setFrameIndex(2);
                }
                else if (pri + cameraY == cameraX)
                {
                    sprites[152].setFrameIndex(0);
                    if ((itemFlags[draw] & 0x20000000) == 0x20000000)
                    {
                        sprites[152].setFrameIndex(3);
                    }
                    // The selected row is backed by two gradient halves, 390 and 389 pixels wide,
                    // that meet at x 401.
                    int fillTop = i - (fontH >> 1);
                    fillGradientRect(11, fillTop, 780 >> 1, fontH, 2236962, -1, 8);
                    fillGradientRect(11 + (780 >> 1), fillTop, (780 >> 1) - 1, fontH, 2236962, -1, 4);
                }
                else
                {
                    sprites[152].setFrameIndex(1);
                    if ((itemFlags[draw] & 0x20000000) == 0x20000000)
                    {
                        sprites[152].setFrameIndex(3);
                    }
                }
                if ((itemFlags[draw] & 0x40000000) == 0x40000000)
                {
                    hasIcon = Renderer.drawImage(screenGraphics, gameImages[1], 779, i + 2, 24);
                }
                sprites[152].drawText(screenGraphics, s1.toUpperCase(),
                        400, i, 3);
                i += 21;
            }
        }
        // Steps back to the last drawn row so the lower bar sits 16 pixels below it.
        i -= 21;
        sprites[152].setFrameIndex(codei1);
        g.setColor(16777215);
        drawSlantedBar(400, i + 16, 1, 5);
    }

    /**
     * Resets the stats of map mapIndex, which must be 0 to 3. playerStats gets a fresh zeroed row
     * of 394 ints and levelBytes keeps its existing byte row, and the same start values go into
     * both. Because the levelBytes row is kept between calls, indexes not written here keep their
     * old bytes there, while in playerStats they are 0. playerStats itself must already be
     * allocated.
     */
    private static void initMap(int mapIndex)
    {
        if (levelBytes == null)
        {
            levelBytes = new byte[4][394];
        }
        if (levelBytes[mapIndex] == null)
        {
            levelBytes[mapIndex] = new byte[394];
        }
        playerStats[mapIndex] = new int[394];
        playerStats[mapIndex][14] = levelBytes[mapIndex][14] = 0;
        playerStats[mapIndex][15] = levelBytes[mapIndex][15] = 0;
        playerStats[mapIndex][16] = levelBytes[mapIndex][16] = -1;
        playerStats[mapIndex][17] = levelBytes[mapIndex][17] = -1;

        playerStats[mapIndex][11] = levelBytes[mapIndex][11] = 0;
        playerStats[mapIndex][12] = levelBytes[mapIndex][12] = 0;
        playerStats[mapIndex][13] = levelBytes[mapIndex][13] = -1;
        playerStats[mapIndex][18] = levelBytes[mapIndex][18] = 0;
        playerStats[mapIndex][19] = levelBytes[mapIndex][19] = 0;
        playerStats[mapIndex][20] = levelBytes[mapIndex][20] = -1;
        playerStats[mapIndex][21] = levelBytes[mapIndex][21] = 0;
        playerStats[mapIndex][22] = levelBytes[mapIndex][22] = 0;
        playerStats[mapIndex][23] = levelBytes[mapIndex][23] = -1;
        playerStats[mapIndex][24] = levelBytes[mapIndex][24] = 0;
        playerStats[mapIndex][25] = levelBytes[mapIndex][25] = -1;
        playerStats[mapIndex][26] = levelBytes[mapIndex][26] = -1;
        playerStats[mapIndex][27] = levelBytes[mapIndex][27] = 0;
        playerStats[mapIndex][28] = levelBytes[mapIndex][28] = -1;
        playerStats[mapIndex][29] = levelBytes[mapIndex][29] = -1;
        playerStats[mapIndex][30] = levelBytes[mapIndex][30] = -1;
        playerStats[mapIndex][31] = levelBytes[mapIndex][31] = -1;
        playerStats[mapIndex][32] = levelBytes[mapIndex][32] = -1;
        playerStats[mapIndex][33] = levelBytes[mapIndex][33] = -1;
        playerStats[mapIndex][34] = levelBytes[mapIndex][34] = -1;

        playerStats[mapIndex][35] = levelBytes[mapIndex][35] = -1;
        playerStats[mapIndex][36] = levelBytes[mapIndex][36] = 0;
        playerStats[mapIndex][37] = levelBytes[mapIndex][37] = -1;
        playerStats[mapIndex][38] = levelBytes[mapIndex][38] = -1;
        playerStats[mapIndex][39] = levelBytes[mapIndex][39] = -1;
        playerStats[mapIndex][40] = levelBytes[mapIndex][40] = 2;
        playerStats[mapIndex][41] = levelBytes[mapIndex][41] = -1;
        // Each pass also clears the next three bytes, so levelBytes is zeroed over 42 to 79 while
        // playerStats covers only 42 to 76. The loop at 182 does the same for 182 to 191.
        for (int i = 0; i < 35; i++)
        {
            playerStats[mapIndex][i + 42] = levelBytes[mapIndex][i + 42] = 0;
            levelBytes[mapIndex][i + 42 + 1] = 0;
            levelBytes[mapIndex][i + 42 + 2] = 0;
            levelBytes[mapIndex][i + 42 + 3] = 0;
        }

        for (int i = 0; i < 7; i++)
        {
            playerStats[mapIndex][i + 182] = levelBytes[mapIndex][i + 182] = 0;
            levelBytes[mapIndex][i + 182 + 1] = 0;
            levelBytes[mapIndex][i + 182 + 2] = 0;
            levelBytes[mapIndex][i + 182 + 3] = 0;
        }

        for (int i = 0; i < 35; i++)
        {
            playerStats[mapIndex][i + 322] = levelBytes[mapIndex][i + 322] = 0;
        }

        // Only playerStats gets 1 at index 322; levelBytes keeps 0 there.
        playerStats[mapIndex][322] = 1;
        playerStats[mapIndex][357] = levelBytes[mapIndex][357] = 0;
        playerStats[mapIndex][358] = levelBytes[mapIndex][358] = 0;
        playerStats[mapIndex][359] = levelBytes[mapIndex][359] = 0;
        playerStats[mapIndex][360] = levelBytes[mapIndex][360] = 0;
        playerStats[mapIndex][361] = levelBytes[mapIndex][361] = 0;
        playerStats[mapIndex][362] = levelBytes[mapIndex][362] = 0;
        // Indexes 363 to 372 are cleared in levelBytes only.
        for (int i = 0; i < 10; i++)
        {
            levelBytes[mapIndex][i + 363] = 0;
        }

        playerStats[mapIndex][377] = levelBytes[mapIndex][377] = 0;
        playerStats[mapIndex][378] = levelBytes[mapIndex][378] = 0;
        playerStats[mapIndex][379] = levelBytes[mapIndex][379] = 0;
        playerStats[mapIndex][380] = levelBytes[mapIndex][380] = 0;
        playerStats[mapIndex][376] = levelBytes[mapIndex][376] = 0;
        playerStats[mapIndex][381] = levelBytes[mapIndex][381] = 0;
        for (int i = 0; i < 7; i++)
        {
            playerStats[mapIndex][i + 382] = levelBytes[mapIndex][i + 382] = 0;
        }

        playerStats[mapIndex][389] = levelBytes[mapIndex][389] = 0;
        // Index 391 starts at 1 in both arrays, while index 390 is not written.
        playerStats[mapIndex][391] = levelBytes[mapIndex][391] = 1;
    }

    // ---- from GameCanvas.7.java ----
/*
 * Persists up to four game save slots and a small settings record in the MIDP record store, and
 * routes sound playback and vibration. Each slot keeps its state as ints in a colorData row and is
 * packed into a byte record in energyBar, which is written as record slot+1 of "SallyStudio";
 * loadSlot2 reverses the packing and saveSlot packs it. Settings (volume and two flags) live in
 * record 1 of "SallyStudio2" through the mapData buffer. playClip decides whether a clip may start
 * on channel 0 or 1 using shared flags and a priority table. All record store failures are
 * swallowed, so callers get no error signal.
 */

    // Packs the slot's values into its byte record and writes it to the record store.
    public static void saveSlot(int slot) {
        // Record ids start at 1, so slot n is stored as record n+1.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            // When the slot has no record yet, initMap is called for it before packing.
            if (slot >= rs.getNumRecords() || rs.getRecord(slot + 1) == null) {
                initMap(slot);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }

        // The marker 1 in byte 0 is what loadSlot2 checks to accept a record.
        levelBytes[slot][0] = 1;
        levelBytes[slot][1] = (byte) currentMusic;
        levelBytes[slot][2] = (byte) (hintsShown || isInputLocked ? 1 : 0);
        // Big-endian split of one int over bytes 7..10; loadSlot2 reassembles them in the same
        // order.
        levelBytes[slot][7] = (byte) (playerStats[slot][7] >> 24);
        levelBytes[slot][8] = (byte) (playerStats[slot][7] >>> 16);
        levelBytes[slot][9] = (byte) (playerStats[slot][7] >>> 8);
        levelBytes[slot][10] = (byte) playerStats[slot][7];
        // Fields from here on keep only the low 8 bits, and loading sign-extends them, so only
        // -128..127 survive a round trip; 200 would come back as -56.
        levelBytes[slot][11] = (byte) playerStats[slot][11];
        levelBytes[slot][12] = (byte) playerStats[slot][12];
        levelBytes[slot][13] = (byte) playerStats[slot][13];
        levelBytes[slot][14] = (byte) playerStats[slot][14];
        levelBytes[slot][15] = (byte) playerStats[slot][15];
        levelBytes[slot][16] = (byte) playerStats[slot][16];
        levelBytes[slot][17] = (byte) playerStats[slot][17];
        levelBytes[slot][18] = (byte) playerStats[slot][18];
        levelBytes[slot][19] = (byte) playerStats[slot][19];
        levelBytes[slot][20] = (byte) playerStats[slot][20];
        levelBytes[slot][21] = (byte) playerStats[slot][21];
        levelBytes[slot][22] = (byte) playerStats[slot][22];
        levelBytes[slot][23] = (byte) playerStats[slot][23];
        levelBytes[slot][24] = (byte) playerStats[slot][24];
        levelBytes[slot][25] = (byte) playerStats[slot][25];
        levelBytes[slot][26] = (byte) playerStats[slot][26];
        levelBytes[slot][27] = (byte) playerStats[slot][27];
        levelBytes[slot][28] = (byte) playerStats[slot][28];
        levelBytes[slot][29] = (byte) playerStats[slot][29];
        levelBytes[slot][30] = (byte) playerStats[slot][30];
        levelBytes[slot][31] = (byte) playerStats[slot][31];
        levelBytes[slot][32] = (byte) playerStats[slot][32];
        levelBytes[slot][33] = (byte) playerStats[slot][33];
        levelBytes[slot][34] = (byte) playerStats[slot][34];
        levelBytes[slot][35] = (byte) playerStats[slot][35];
        levelBytes[slot][36] = (byte) playerStats[slot][36];
        levelBytes[slot][37] = (byte) playerStats[slot][37];
        levelBytes[slot][38] = (byte) playerStats[slot][38];
        levelBytes[slot][39] = (byte) playerStats[slot][39];
        levelBytes[slot][40] = (byte) playerStats[slot][40];
        levelBytes[slot][41] = (byte) playerStats[slot][41];

        // 35 ints, four bytes each, fill bytes 42..181; for example colorData index 43 (i = 1)
        // lands in bytes 46..49.
        for (int i = 0; i < 35; i++) {
            levelBytes[slot][42 + (i << 2)] = (byte) (playerStats[slot][i + 42] >> 24);
            levelBytes[slot][42 + (i << 2) + 1] = (byte) (playerStats[slot][i + 42] >>> 16);
            levelBytes[slot][42 + (i << 2) + 2] = (byte) (playerStats[slot][i + 42] >>> 8);
            levelBytes[slot][42 + (i << 2) + 3] = (byte) playerStats[slot][i + 42];
        }

        // 7 ints, four bytes each, fill bytes 182..209, starting at the same index as their
        // source.
        for (int i = 0; i < 7; i++) {
            levelBytes[slot][182 + (i << 2)] = (byte) (playerStats[slot][i + 182] >> 24);
            levelBytes[slot][182 + (i << 2) + 1] = (byte) (playerStats[slot][i + 182] >>> 16);
            levelBytes[slot][182 + (i << 2) + 2] = (byte) (playerStats[slot][i + 182] >>> 8);
            levelBytes[slot][182 + (i << 2) + 3] = (byte) playerStats[slot][i + 182];
        }

        for (int i = 0; i < 35; i++) {
            levelBytes[slot][i + 322] = (byte) playerStats[slot][i + 322];
        }

        levelBytes[slot][357] = (byte) playerStats[slot][357];
        levelBytes[slot][358] = (byte) playerStats[slot][358];
        levelBytes[slot][359] = (byte) playerStats[slot][359];
        levelBytes[slot][360] = (byte) playerStats[slot][360];
        levelBytes[slot][361] = (byte) playerStats[slot][361];
        levelBytes[slot][362] = (byte) playerStats[slot][362];
        // The dialogue text goes into the name field starting at byte 363; loadSlot2 reads back
        // ten bytes from there.
        if (currentDialogue.length() > 0) {
            byte[] dialogueBytes = currentDialogue.getBytes();
            for (int i = 0; i < dialogueBytes.length; i++) {
                levelBytes[currentLevel3][i + 363] = dialogueBytes[i];
            }
            slotNames[currentLevel3] = currentDialogue;
        }

        levelBytes[slot][374] = (byte) playerStats[slot][374];
        levelBytes[slot][375] = (byte) playerStats[slot][375];

        // Bytes 377..380 hold colorData index 377 big-endian; the >> and >>> shifts give the same
        // bytes after the cast.
        levelBytes[slot][377] = (byte) (playerStats[slot][377] >> 24);
        levelBytes[slot][378] = (byte) (playerStats[slot][377] >> 16);
        levelBytes[slot][379] = (byte) (playerStats[slot][377] >> 8);
        levelBytes[slot][380] = (byte) playerStats[slot][377];

        levelBytes[slot][376] = (byte) playerStats[slot][376];
        levelBytes[slot][381] = (byte) playerStats[slot][381];
        for (int i = 0; i < 7; i++) {
            levelBytes[slot][i + 382] = (byte) playerStats[slot][i + 382];
        }
        levelBytes[slot][389] = (byte) playerStats[slot][389];
        levelBytes[slot][390] = (byte) playerStats[slot][390];
        levelBytes[slot][391] = (byte) playerStats[slot][391];
        levelBytes[slot][392] = (byte) playerStats[slot][392];

        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            // Existing records are overwritten in place; otherwise addRecord appends with the next
            // free id, so the id only matches slot+1 when slots are first written in order 0, 1,
            // 2, 3.
            if (slot < rs.getNumRecords() && rs.getRecord(slot + 1) != null) {
                rs.setRecord(slot + 1, levelBytes[slot], 0, levelBytes[slot].length);
            } else {
                rs.addRecord(levelBytes[slot], 0, levelBytes[slot].length);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    // Reads the slot's record; a missing or invalid record resets and rewrites all four slots.
    private static void loadSlot2(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            // An empty store leaves energyBar[slot] as it was, so the check below decides whether
            // it is usable.
            if (rs.getNumRecords() > 0) {
                levelBytes[slot] = rs.getRecord(slot + 1);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        // A missing, short or unmarked record triggers a full reset: every slot is re-initialised,
        // written and read back in order 0..3, which also makes record ids line up with slot+1,
        // and level then points at slot 0.
        if (levelBytes[slot] == null
                || (levelBytes[slot] != null && (levelBytes[slot].length < 394 || levelBytes[slot][0] != 1))) {
            for (int i = 0; i < 4; i++) {
                initMap(i);
                saveSlot(i);
                // The recursive load finds the freshly written valid record, so it takes the
                // decode branch and does not reset again.
                loadSlot2(i);
            }
            currentLevel3 = 0;
        } else {
            currentMusic = levelBytes[slot][1];
            // The value read from byte 1 is replaced at once by the first musicIds entry.
            currentMusic = counterA[0];
            // Allocated lazily so that the first successful load can fill rows before anything
            // else has created them.
            if (playerStats == null) {
                playerStats = new int[4][394];
            }

            // Masking with 0xFF stops each byte's sign from spreading into the higher bits; bytes
            // 0x00 0x00 0x01 0xF4 rebuild 500.
            playerStats[slot][7] = (levelBytes[slot][7] & 0xFF) << 24 | (levelBytes[slot][8] & 0xFF) << 16
                    | (levelBytes[slot][9] & 0xFF) << 8 | (levelBytes[slot][10] & 0xFF);

            playerStats[slot][11] = levelBytes[slot][11];
            playerStats[slot][12] = levelBytes[slot][12];
            playerStats[slot][13] = levelBytes[slot][13];
            playerStats[slot][14] = levelBytes[slot][14];
            playerStats[slot][15] = levelBytes[slot][15];
            playerStats[slot][16] = levelBytes[slot][16];
            playerStats[slot][17] = levelBytes[slot][17];
            playerStats[slot][18] = levelBytes[slot][18];
            playerStats[slot][19] = levelBytes[slot][19];
            playerStats[slot][20] = levelBytes[slot][20];
            playerStats[slot][21] = levelBytes[slot][21];
            playerStats[slot][22] = levelBytes[slot][22];
            playerStats[slot][23] = levelBytes[slot][23];
            playerStats[slot][24] = levelBytes[slot][24];
            playerStats[slot][25] = levelBytes[slot][25];
            playerStats[slot][26] = levelBytes[slot][26];
            playerStats[slot][27] = levelBytes[slot][27];
            playerStats[slot][28] = levelBytes[slot][28];
            playerStats[slot][29] = levelBytes[slot][29];
            playerStats[slot][30] = levelBytes[slot][30];
            playerStats[slot][31] = levelBytes[slot][31];
            playerStats[slot][32] = levelBytes[slot][32];
            playerStats[slot][33] = levelBytes[slot][33];
            playerStats[slot][34] = levelBytes[slot][34];
            playerStats[slot][35] = levelBytes[slot][35];
            playerStats[slot][36] = levelBytes[slot][36];
            playerStats[slot][37] = levelBytes[slot][37];
            playerStats[slot][38] = levelBytes[slot][38];
            playerStats[slot][39] = levelBytes[slot][39];
            playerStats[slot][40] = levelBytes[slot][40];
            playerStats[slot][41] = levelBytes[slot][41];

            for (int i = 0; i < 35; i++) {
                playerStats[slot][i + 42] = (levelBytes[slot][42 + (i << 2)] & 0xFF) << 24
                        | (levelBytes[slot][42 + (i << 2) + 1] & 0xFF) << 16
                        | (levelBytes[slot][42 + (i << 2) + 2] & 0xFF) << 8
                        | (levelBytes[slot][42 + (i << 2) + 3] & 0xFF);
            }

            for (int i = 0; i < 7; i++) {
                playerStats[slot][i + 182] = (levelBytes[slot][182 + (i << 2)] & 0xFF) << 24
                        | (levelBytes[slot][182 + (i << 2) + 1] & 0xFF) << 16
                        | (levelBytes[slot][182 + (i << 2) + 2] & 0xFF) << 8
                        | (levelBytes[slot][182 + (i << 2) + 3] & 0xFF);
            }

            // bonusIds mirrors the 35 single-byte values at 322..356 of the loaded slot.
            for (int i = 0; i < 35; i++) {
                playerStats[slot][i + 322] = levelBytes[slot][i + 322];
                bonusIds[i] = playerStats[slot][i + 322];
            }

            playerStats[slot][357] = levelBytes[slot][357];
            playerStats[slot][358] = levelBytes[slot][358];
            playerStats[slot][359] = levelBytes[slot][359];
            playerStats[slot][360] = levelBytes[slot][360];
            playerStats[slot][361] = levelBytes[slot][361];
            playerStats[slot][362] = levelBytes[slot][362];
            playerStats[slot][375] = levelBytes[slot][375];
            // A successful load makes the loaded slot the current level.
            currentLevel3 = slot;

            byte[] nameBytes = new byte[10];
            for (int i = 0; i < 10; i++) {
                nameBytes[i] = levelBytes[slot][i + 363];
            }
            // trim removes the spaces and zero bytes that pad the fixed ten-byte name field.
            slotNames[slot] = new String(nameBytes).trim();

            // Each of the six flags is on only when its stored byte is exactly 1.
            featureOneUnlocked = (playerStats[slot][357] == 1);
            achievementA = (playerStats[slot][358] == 1);
            achievementB = (playerStats[slot][359] == 1);
            achievementC = (playerStats[slot][360] == 1);
            achievementD = (playerStats[slot][361] == 1);
            featureSixUnlocked = (playerStats[slot][362] == 1);

            // Same big-endian layout as bytes 7..10; the + operators act like | because the masked
            // parts do not overlap.
            playerStats[slot][377] = ((levelBytes[slot][377] & 0xFF) << 24) +
                    ((levelBytes[slot][378] & 0xFF) << 16) +
                    ((levelBytes[slot][379] & 0xFF) << 8) + (levelBytes[slot][380] & 0xFF);
            playerStats[slot][376] = levelBytes[slot][376];
            playerStats[slot][381] = levelBytes[slot][381];

            for (int i = 0; i < 7; i++) {
                playerStats[slot][i + 382] = levelBytes[slot][i + 382];
            }

            playerStats[slot][389] = levelBytes[slot][389];
            playerStats[slot][390] = levelBytes[slot][390];
            playerStats[slot][391] = levelBytes[slot][391];
            playerStats[slot][392] = levelBytes[slot][392];

            // Bytes 391 and 392 are both kept in colorData and turned into the two flags.
            autoSave2 = (playerStats[slot][391] == 1);
            cursorLocked = (playerStats[slot][392] == 1);
        }
    }

    /**
     * Applies the same record-present test as the write path in saveSlot; any record store error
     * reports false.
     */
    private static boolean slotExists(int slot) {
        RecordStore rs = null;
        boolean exists = false;
        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            if (slot < rs.getNumRecords() && rs.getRecord(slot + 1) != null) {
                exists = true;
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return exists;
    }

    private static void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SallyStudio2", true);
            // The settings record always has id 1; on first run it is created with volume 100 and
            // the current flag values.
            if (rs.getNumRecords() > 0) {
                mapData = rs.getRecord(1);
            } else {
                mapData[0] = 100;
                mapData[1] = (byte) (hintShown ? 1 : 0);
                mapData[2] = (byte) (canContinue ? 1 : 0);

                rs.addRecord(mapData, 0, mapData.length);
            }
            rs.closeRecordStore();

            // The stored volume is applied to the sound layer and kept in currentLevel2 so
            // saveSettings can fall back to it when no volume control is available.
            SoundPlayer.setMasterVolume(mapData[0]);
            currentLevel2 = mapData[0];

            hintShown = (mapData[1] == 1);
            canContinue = (mapData[2] == 1);
        } catch (Exception e) {
        }
    }

    private static void saveSettings() {
        RecordStore rs = null;
        try {
            // Uses channel 0's player for the volume and falls back to channel 1's; with sound
            // disabled neither is read.
            Controllable controllable = Config.soundEnabled ? SoundPlayer.getChannelPlayer(0) : null;
            if (controllable == null && Config.soundEnabled) {
                controllable = SoundPlayer.getChannelPlayer(1);
            }

            // Without a usable volume control, the last applied volume is saved again.
            int volume = currentLevel2;
            if (Config.soundEnabled && controllable != null) {
                volume = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
            }

            // Clamping to 0..100 keeps the value within a byte; a level of 120 is stored as 100.
            if (volume > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }

            mapData[0] = (byte) volume;
            mapData[1] = (byte) (hintShown ? 1 : 0);
            mapData[2] = (byte) (canContinue ? 1 : 0);

            rs = RecordStore.openRecordStore("SallyStudio2", true);
            // A first-time write stores volume 100 whatever level was measured.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, mapData, 0, mapData.length);
            } else {
                mapData[0] = 100;
                rs.addRecord(mapData, 0, mapData.length);
            }
            rs.closeRecordStore();

            SoundPlayer.setMasterVolume(mapData[0]);
            currentLevel2 = mapData[0];
        } catch (Exception e) {
        }
    }

    /**
     * Only text and yPos are used; the text is always drawn at x 400 with anchor 3 using frame 0
     * of sprite 152.
     */
    private static void drawLabel(int xPos, String text, int fontSize, int yPos, int anchor) {
        sprites[152].setFrameIndex(0);
        sprites[152].drawText(screenGraphics, text, 400, yPos, 3);
    }

    // Orientations 0 and 1 draw shrinking horizontal lines, the others shrinking vertical lines.
    private static void drawSlantedBar(int left, int top, int orientation, int step) {
        // Each pass narrows the line by one pixel at each end and shifts it one row, so step 2
        // gives widths 5, 3, 1 on rows top, top-1, top-2 for orientation 0, a solid triangle; a
        // negative step draws nothing.
        if (orientation == 0 || orientation == 1) {
            int startX = left - step;
            int endX = left + step;
            int y = top;
            while (startX <= endX) {
                drawLineMirrored(screenGraphics, startX, y, endX, y);
                startX++;
                endX--;
                y += (orientation == 0) ? -1 : 1;
            }
        } else {
            // The vertical case works the same way, moving one column left for orientation 2 and
            // right for any other value.
            int x = left;
            int startY = top - step;
            int endY = top + step;
            while (startY <= endY) {
                drawLineMirrored(screenGraphics, x, startY, x, endY);
                startY++;
                endY--;
                x += (orientation == 2) ? -1 : 1;
            }
        }
    }

    /**
     * Sound effects use channel 1 and never loop.
     */
    public static void playSfx(int sfxId) {
        playClip(1, sfxId, false);
    }

    /**
     * Music uses channel 0.
     */
    public static void playMusic(int musicId, boolean loop) {
        playClip(0, musicId, loop);
    }

    /**
     * Ids from 50 up are alternates and share their base id's rank: 53 reads index 17 + 3 = 20,
     * the same entry as id 20. A lower value means higher priority.
     */
    private static int getMusicRank(int musicId) {
        return soundIndexTable[musicId >= 50 ? (17 + (musicId - 50)) : musicId];
    }

    public static void playClip(int channel, int musicId, boolean loop) {
        // Channel 0 plays only while isInputLocked is set and channel 1 only while hintsShown is
        // set; other channel numbers pass this test.
        if ((channel != 0 || isInputLocked) && (channel != 1 || hintsShown)) {
            try {
                // Nothing starts while channel 0 is busy, so a new clip on any channel waits for
                // the current music to end.
                if (hintsShown && !SoundPlayer.isPlaying(0)) {
                    // Repeating the same sound uses its alternate id
                    if (musicId >= 17 && musicId == activeButton) {
                        // For example, playing id 20 twice in a row sends 53 the second time.
                        musicId = 50 + (musicId - 17);
                    }

                    if (!hintsShown || !SoundPlayer.isPlaying(1)) {
                        // The repeat argument is 0 for looping and 1 for a single play.
                        SoundPlayer.playTrack(channel, musicId, loop ? 0 : 1, 100, 0);
                        activeButton = musicId;
                    } else {
                        boolean allow = false;
                        int currentMusicId = SoundPlayer.getChannelTrack(1);
                        // A busy effect channel is taken over only by a clip of strictly lower
                        // rank value; an equal rank does not interrupt.
                        if (getMusicRank(musicId) < getMusicRank(currentMusicId)) {
                            allow = true;
                        }

                        if (allow || isFirstFrame) {
                            isFirstFrame = false;
                            // The old effect is stopped before the new one starts.
                            SoundPlayer.stopChannel(1);
                            SoundPlayer.playTrack(channel, musicId, loop ? 0 : 1, 100, 0);
                            activeButton = musicId;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopClip(int channel) {
        SoundPlayer.stopChannel(channel);
    }

    private static void vibrate(int duration) {
        // Vibrates only when hintShown is set and at least 200 time units have passed since the
        // last vibration; after one at currentTime 1000, the next needs currentTime above 1200.
        if (hintShown && assetSize < currentTime) {
            display.vibrate(duration);
            assetSize = currentTime + 200;
        }
    }

    // ---- from GameCanvas.8.java ----
/*
 * Renders one frame of the game canvas. When the back buffer is marked dirty, the frame is spent
 * rebuilding that buffer and nothing else. Otherwise it copies the buffer to the screen, updates
 * units, and draws layers chosen by gameState and screenMode: an animated banner and score intro
 * (3), the in-play score HUD (5), a star-burst intro that decides pass or fail and saves stats
 * (6), a results screen with item tallies, rank star and OK button (9), and a modal overlay (8).
 * Progress lives in static counters such as resultStep, hudStage, introElapsed, fadeAlpha and
 * revealedItems, which move on once per call. The animations therefore rely on paintFrame running
 * every frame, with frameDelta already set to the elapsed milliseconds.
 */
/**
 * The main game canvas.
 */

	// render a single frame
	private void paintFrame() {
		Graphics mainGraphics = screenGraphics;
		boolean fullClip = true;
		if (Config.rotated && mainGraphics != screenGraphics) {
			fullClip = false;
		}
		setClipRect(mainGraphics, 0, 0, 800, 480, fullClip, screenHeight);

		// A dirty buffer is rebuilt and the method returns early, so nothing reaches the screen on
		// that call. The next call blits the new buffer.
		if (assetsLoaded) {
			if (!Config.rotated) {
				backBuffer = null;
				backBuffer = Image.createImage(screenWidth, screenHeight);
			}

			// While the buffer is rebuilt, screenGraphics briefly points at the buffer's Graphics,
			// so drawing done through screenGraphics during Unit.refreshTimers goes into the back
			// buffer. Afterwards screenGraphics falls back to auxGraphics.
			bufferGraphics = backBuffer.getGraphics();
			screenGraphics = (bufferGraphics != null) ? bufferGraphics : auxGraphics;
			Unit.refreshTimers();
			bufferGraphics = null;
			screenGraphics = (bufferGraphics != null) ? bufferGraphics : auxGraphics;
			screenGraphics = (screenGraphics != null) ? screenGraphics : auxGraphics;
			assetsLoaded = false;
			// Clearing backgroundImage and the dirty flag means the buffer is rebuilt only once,
			// until something sets backBufferDirty again.
			backgroundImage = null;
			return;
		}

		// The prebuilt back buffer is the base layer, and every later draw in this method goes on
		// top of it.
		drawImage(backBuffer, 0, 0, 20);

		if (screenState == 41 || screenState == 42) {
			fillPixels(-2132943395);
			drawTiledRect(screenGraphics, 102, 78, 698, 402);
		}

		Unit.updateAll();

		// Paused frames still draw this layer when the state before the pause was 43 or 44, so the
		// scene stays visible under the pause.
		if (screenState == 43 || screenState == 44 || exitRequested && (stepInterval == 43 || stepInterval == 44)) {
			sprites[20].drawFrameInternal(screenGraphics, 0, 400, 0, 0, 0, 0);

			if (gameMode2 != 1 && gameMode2 != 0) {
				sprites[20].setFrameIndex(Unit.commandType + 1);
				sprites[20].drawFrameInternal(screenGraphics, 0, 400, 0, 0, 0, 0);
				int frames = sprites[38].getFrameListLength();
				// The progress sprite's frame comes from progressValue divided into equal bands
				// and clamped to the valid range. For example, progressMax 1000 with 5 frames
				// gives bands of 200, so progressValue 650 shows frame 3.
				int frame = Math.max(0, Math.min(creditsLineCount / (creditsScrollY / frames), frames - 1));

				if (frame >= frames - 1) {
					// hasCheered makes the cheer clip play only the first time the last frame is
					// reached, and not on every later frame.
					if (!hasCheered) {
						playClip(1, 25, false);
					}
					hasCheered = true;
				}
				sprites[38].drawFrameInternal(screenGraphics, frame, 800, 0, 0, 0, 0);
			}
		}

		// Labelled so that pressing the results OK button can leave the whole HUD section at once.
		// That skips the bar, the sound icon and the overlay for that frame, but dialogActive is
		// still handled.
		drawHud: {
			if (gameState == 3) {

				if (gameOver) {
					paintStory();
				} else {

					String scoreLabel = getStringAt(271) + ": ";
					// The goal shown is passScore until score exceeds it, then goodScore. For
					// example, with pass 1000, good 2000 and score 1500, it shows 2000.
					String scoreText = formatMoney(counter > bestScore ? drawY : bestScore);
					String timeText = "";
					if (gameMode2 == 0) {
						scoreText = formatMoney(areaSize);
						timeText = (minTime / 1000) + getStringAt(478);
						// In modes 0 and 1 both thresholds are raised to Integer.MAX_VALUE, so
						// later score comparisons against them never count as reached.
						bestScore = Integer.MAX_VALUE;
						drawY = Integer.MAX_VALUE;
					} else if (gameMode2 == 1) {
						scoreLabel = "";
						scoreText = "";
						bestScore = Integer.MAX_VALUE;
						drawY = Integer.MAX_VALUE;
					}
					// resultStep runs the intro in order: 0 slide in, 1 settle, 2 fade, 3 label
					// slide, 4 pulse, 5 fade-out, 6 hand-off. Mode 1 jumps from step 2 straight to
					// step 5, because it has no score label.
					switch (comboTimer) {
						case 0:
							// level banner slides in
							sprites[87 + levelIndex].drawFrameInternal(screenGraphics, 0, comboMultiplier, 240, 0, 0, 0);
							sprites[152].drawText(screenGraphics, getStringAt(468 + levelIndex), comboMultiplier, 255, 3);

							if (!exitRequested) {
								// The banner moves 20 pixels per unpaused frame until it passes
								// 440, then moves back at 10 per frame in step 1. This gives a
								// small overshoot before it settles.
								comboMultiplier += 20;
							}
							if (comboMultiplier > 440) {
								comboTimer++;
							}
							break;
						case 1:
							sprites[87 + levelIndex].drawFrameInternal(screenGraphics, 0, comboMultiplier, 240, 0, 0, 0);
							sprites[152].drawText(screenGraphics, getStringAt(468 + levelIndex), comboMultiplier, 255, 3);

							if (!exitRequested) {
								comboMultiplier -= 10;
							}
							if (comboMultiplier < 400) {
								// The position is snapped to exactly 400, because a 10-pixel step
								// can land below it. fadeAlpha starts at 255 for step 2.
								comboMultiplier = 400;
								fadeAlpha2 = 255;
								comboTimer++;
							}
							break;
						case 2:
							sprites[87 + levelIndex].drawFrameInternal(screenGraphics, 0, comboMultiplier, 240, 0, 0, 0);

							// This check reads fadeAlpha before this frame's decrease. From 255 it
							// takes 11 steps of 25 (255, 230 ... 5, -20) before the branch runs.
							// That decrease happens even while paused.
							if (fadeAlpha2 < 0) {
								if (gameMode2 == 1) {
									animFrame = 400;
									fadeAlpha2 = 0;
									bestTime2 = 80;
									fadeIn = true;
									comboTimer = 5;
								} else {
									fadeAlpha2 = 0;
									// The label starts off-screen at -130 and moves 16 per frame.
									// After 34 frames it reaches 414 and is snapped back to 400.
									animFrame = -130;
									comboTimer++;
								}
							}

							enableFlag(11, false);
							barLayout[11][1] = 100;
							barLayout[11][2] = fadeAlpha2;

							sprites[152].drawText(screenGraphics, getStringAt(468 + levelIndex), comboMultiplier, 255, 3);

							fadeAlpha2 -= 25;

							disableFlag(11, false);
							break;
						case 3:
							sprites[87 + levelIndex].drawFrameInternal(screenGraphics, 0, comboMultiplier, 240, 0, 0, 0);

							sprites[152].drawText(screenGraphics, scoreLabel, animFrame, 225, 3);

							if (!exitRequested) {
								animFrame += 16;
							}
							if (animFrame > 400) {
								animFrame = 400;
								fadeAlpha2 = 0;
								bestTime2 = 80;
								fadeIn = true;
								comboTimer++;
							}
							break;
						case 4:
							sprites[87 + levelIndex].drawFrameInternal(screenGraphics, 0, comboMultiplier, 240, 0, 0, 0);

							sprites[152].drawText(screenGraphics, scoreLabel, animFrame, 225, 3);

							enableFlag(11, false);
							barLayout[11][1] = bestTime2;
							barLayout[11][2] = fadeAlpha2;

							sprites[156].drawFrameInternal(screenGraphics, 0, 400, 265, 0, 0, 0);
							disableFlag(11, false);
							if (!exitRequested) {
								// Two-phase pulse. Rising by 12 from 0, alpha passes 125 after 11
								// frames and is capped there. Falling back by 12, it goes below
								// zero after 11 more frames. Then step 5 starts from alpha 125 at
								// scale 100.
								if (fadeIn) {
									bestTime2 += 2;
									fadeAlpha2 += 12;
									if (fadeAlpha2 > 125) {
										fadeAlpha2 = 125;
										fadeIn = false;
									}
								} else {
									bestTime2 -= 2;
									fadeAlpha2 -= 12;
									if (fadeAlpha2 < 0) {
										bestTime2 = 100;
										fadeAlpha2 = 125;
										comboTimer++;
									}
								}
							}

							sprites[155].drawText(screenGraphics, scoreText, 400, 265, 3);
							sprites[152].drawText(screenGraphics, timeText, 400, 315, 3);
							break;
						case 5:
							enableFlag(11, false);
							barLayout[11][1] = bestTime2;
							barLayout[11][2] = fadeAlpha2;

							sprites[87 + levelIndex].drawFrameInternal(screenGraphics, 0, comboMultiplier, 240, 0, 0, 0);

							sprites[152].drawText(screenGraphics, scoreLabel, animFrame, 225, 3);

							sprites[155].drawText(screenGraphics, scoreText, 400, 265, 3);

							// Unlike step 2, this fade stops while paused, because the decrease
							// sits behind the !paused check.
							if (!exitRequested && (fadeAlpha2 -= 25) < 0) {
								fadeAlpha2 = 0;
								comboTimer++;
							}
							disableFlag(11, false);

							sprites[152].drawText(screenGraphics, timeText, 400, 315, 3);
							break;
						case 6:
							// Step 6 hands over to screenMode 5 and releases the intro-only
							// sprites. Sprite 34 is kept when levelNumber is a multiple of 5.
							resetScroll(false, -1);
							setGameState(5);
							updateScroll();

							enableFlag(11, false);
							barLayout[11][2] = 255;
							disableFlag(11, false);

							if (sprites[155] != null) {
								sprites[155].clearFrameData();
								sprites[155] = null;
							}
							if (sprites[156] != null) {
								sprites[156].clearFrameData();
								sprites[156] = null;
							}
							if (sprites[87 + levelIndex] != null) {
								sprites[87 + levelIndex].clearFrameData();
								sprites[87 + levelIndex] = null;
							}
							if (sprites[34] != null && currentLevel4 % 5 != 0) {
								sprites[34].clearFrameData();
								sprites[34] = null;
							}
							break;
						default:
							break;
					}
				}

			} else if (gameState != 5) {

				if (gameState == 6 && counter >= bestScore) {
				}

				if (gameState != 7) {

					if (gameState == 6) {

						// elapsed holds the time before this frame's frameDelta is added. The
						// phases below test that earlier value.
						int elapsed = introElapsed;
						introElapsed += cursorOffset;

						if (elapsed < 1000) {

							// The two frames start at the top and bottom edges and meet at the
							// centre. For example, at 500 ms the offset is 120, so they are drawn
							// at y 120 and 360.
							int offset = elapsed * 240 / 1000;

							enableFlag(11, false);
							barLayout[11][1] = 100;
							barLayout[11][2] = 90;

							sprites[36].drawFrameInternal(screenGraphics, 1, 400, offset, 0, 0, 0);
							sprites[36].drawFrameInternal(screenGraphics, 1, 400, 480 - offset, 0, 0, 0);

							disableFlag(11, false);

						} else if (elapsed < 2000) {

							enableFlag(11, false);
							// Over the second second, alpha falls linearly from 255 to 90, while
							// the outer ring radius grows to 400 and the inner ring is three
							// quarters of that.
							barLayout[11][2] = 255 - (elapsed - 1000) * 165 / 1000;
							int outer = (elapsed - 1000) * 400 / 1000;
							int inner = outer * 3 / 4;

							// two rings of eight stars flying outwards
							for (int i = 0; i < 8; i++) {
								int outerAngle = i * 45 * angleScale / 360;
								// Sine values are shifted right by 8, so 256 counts as one. X is
								// stretched by 800/480 so the rings fill the wide screen rather
								// than forming a circle. The inner ring is offset by 23 degrees so
								// its stars sit between those of the outer ring.
								int outerX = (outer * sinLookup(outerAngle) >> 8) * 800 / 480;
								int outerY = outer * sinLookup(angle90 - outerAngle) >> 8;
								int innerAngle = (i * 45 + 23) * angleScale / 360;
								int innerX = (inner * sinLookup(innerAngle) >> 8) * 800 / 480;
								int innerY = inner * sinLookup(angle90 - innerAngle) >> 8;

								sprites[24].drawFrame(screenGraphics, 2, 0, outerX + 400, outerY + 240, 0, 0, 0);
								sprites[24].drawFrame(screenGraphics, 2, 0, innerX + 400, innerY + 240, 0, 0, 0);
							}

							disableFlag(11, false);

							sprites[36].drawFrameInternal(screenGraphics, 1, 400, 240, 0, 0, 0);

						} else if (elapsed >= 3000) {

							setGameState(9);
							respawnCount = 1;
							introElapsed = 0;

							boolean passed = false;

							// Pass rules by mode: mode 0 needs itemCount to reach itemTarget, mode
							// 1 needs challengeResult to be 0, and any other mode fails only when
							// score is below both passScore and goodScore.
							if (gameMode2 == 0) {
								if (bitPos >= cursorX) {
									playClip(0, 9, false);
									passed = true;
								}
							} else if (gameMode2 == 1) {
								if (connectionState == 0) {
									playClip(0, 9, false);
									passed = true;
								} else {
									playClip(0, 10, true);
								}
							} else if (counter < bestScore && counter < drawY) {
								playClip(0, 10, true);
							} else {
								playClip(0, 9, false);
								passed = true;
							}

							// Stats are saved only for modes other than 0 and 1, either after a
							// pass or when forceRecord is set. totalItems goes into slot index 377
							// and levelValue into index 7, and then the slot is saved.
							if ((passed || cheatUnlocked2) && gameMode2 != 0 && gameMode2 != 1) {
								// records level stats
								scrollX += bitPos;
								playerStats[currentLevel3][377] = scrollX;
								playerStats[currentLevel3][7] = money;
								saveSlot(currentLevel3);
							}
						}

					} else if (gameState == 9) {

						sprites[14].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);

						// Score is split into the item part and a remainder shown as bonus. The
						// top rank needs 120% of the target's item value, so target 10 at value 50
						// gives 600.
						int itemScore = bitPos * bonusCount2;
						int bonusScore = counter - itemScore;
						int excellentScore = cursorX * bonusCount2 * 120 / 100;

						screenGraphics.setColor(0);
						drawLineMirrored(screenGraphics, cellStates[0], cellStates[1], cellStates[2], cellStates[3]);

						int x = cursorLanes[0];
						int y = cursorLanes[1];
						int width = cursorLanes[2];
						int height = cursorLanes[3];
						int arcWidth = cursorLanes[4];
						int arcHeight = cursorLanes[5];
						// In rotated layouts the panel rectangle is turned a quarter turn by hand.
						// Its x becomes screenHeight - y - height, and width, height and the two
						// arc sizes swap.
						if (Config.rotated) {
							int swap = x;
							x = screenHeight - y - height;
							y = swap;
							swap = width;
							width = height;
							height = swap;
							swap = arcWidth;
							arcWidth = arcHeight;
							arcHeight = swap;
						}
						screenGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);

						sprites[153].drawText(screenGraphics, getStringAt(266) + " ", 190, 85, 6);
						sprites[153].drawText(screenGraphics, getStringAt(267) + " ", 190, 115, 6);
						sprites[153].drawText(screenGraphics, getStringAt(268) + " ", 190, 150, 6);

						sprites[153].setFrameIndex(2);
						sprites[153].drawText(screenGraphics, formatMoney(itemScore), 450, 85, 10);
						sprites[153].drawText(screenGraphics, formatMoney(bonusScore), 450, 115, 10);
						sprites[153].drawText(screenGraphics, formatMoney(counter), 450, 150, 10);
						sprites[153].setFrameIndex(0);

						sprites[24].drawFrameInternal(screenGraphics, dataTable6[0], dataTable6[1], dataTable6[2], 0, 0, 0);
						sprites[24].drawFrameInternal(screenGraphics, dataTable7[0], dataTable7[1], dataTable7[2], 0, 0, 0);

						sprites[153].setFrameIndex(2);
						sprites[153].drawText(screenGraphics, getStringAt(269) + " ", 450, 190, 10);
						// The label and the number share x 450 with different anchors, so they
						// meet at that point instead of overlapping.
						sprites[153].drawText(screenGraphics, "" + enemyCount, 450, 190, 6);
						sprites[153].setFrameIndex(0);

						sprites[153].setFrameIndex(1);
						sprites[153].drawText(screenGraphics, getStringAt(270) + " ", 450, 220, 10);
						sprites[153].drawText(screenGraphics, "" + bitPos, 450, 220, 6);
						sprites[153].setFrameIndex(0);

						// once all items are shown, pulse the rank star
						if (respawnCount >= bitPos) {
							// rankPulse grows by two each frame and stays at 20. Its scale falls
							// from about 190 toward 100 (200 - 20 * 5).
							powerUpTimer = ++powerUpTimer > 20 ? 20 : ++powerUpTimer;

							enableFlag(11, false);
							barLayout[11][2] = 255;
							barLayout[11][1] = 200 - powerUpTimer * 5;

							// The rank frame is chosen from the score bands: pass to good gives 5,
							// good to excellent gives 4, and excellent or more gives 2. Mode 0
							// always uses 5. Below pass, no star is drawn.
							if (gameMode2 == 0) {
								sprites[36].drawFrameInternal(screenGraphics, 5, 491, 81, 0, 0, 0);
							} else if (counter >= bestScore && counter < drawY) {
								sprites[36].drawFrameInternal(screenGraphics, 5, 491, 81, 0, 0, 0);
							} else if (counter >= drawY && counter < excellentScore) {
								sprites[36].drawFrameInternal(screenGraphics, 4, 491, 81, 0, 0, 0);
							} else if (counter >= excellentScore) {
								sprites[36].drawFrameInternal(screenGraphics, 2, 491, 81, 0, 0, 0);
							}

							disableFlag(11, false);
						}

						sprites[12].drawFrameInternal(screenGraphics, 19, dataTable3[0], dataTable3[1], 0, 0, 0);
						sprites[152].drawText(screenGraphics, getStringAt(265), 425, 34, 3);

						if (bitPos <= 23) {
							if (bitPos <= 12) {
								// a single centered row
								int itemX = 128 + (483 - 40 * bitPos) / 2;
								// pathCosts holds pairs of item id and palette. Ids start at
								// 201 and index SpriteIndexTable.spriteG, and entries of 0 or less are
								// empty slots. revealedItems counts slots, not drawn items.
								for (int i = 0; i < Unit.pathCosts.length / 2 && i < respawnCount; i++) {
									if (Unit.pathCosts[i << 1] > 0) {
										int spriteIndex = SpriteIndexTable.spriteG[Unit.pathCosts[i << 1] - 201];
										sprites[spriteIndex].setFrameIndex(Unit.pathCosts[(i << 1) + 1]);
										sprites[spriteIndex].drawFrame(screenGraphics, 14, 0, itemX, 395, 0, 0, 0);
										itemX += 40;
									}
								}
							} else {
								// two rows of up to twelve items
								int shown = 0;
								for (int i = 0; i < Unit.pathCosts.length / 2 && i < respawnCount; i++) {
									if (Unit.pathCosts[i << 1] > 0) {
										if (++shown > 23) {
											break;
										}
										int rowShiftX = 0;
										int rowShiftY = 0;
										if (shown > 12) {
											rowShiftX = 20;
											rowShiftY = 40;
										}
										// Item 13 starts the second row at x 148 and y 425, moved
										// 20 right and 40 down so it sits between the icons above.
										int itemX = 128 + 40 * ((shown - 1) % 12) + rowShiftX;
										int itemY = rowShiftY + 385;
										int spriteIndex = SpriteIndexTable.spriteG[Unit.pathCosts[i << 1] - 201];
										sprites[spriteIndex].setFrameIndex(Unit.pathCosts[(i << 1) + 1]);
										sprites[spriteIndex].drawFrame(screenGraphics, 14, 0, itemX, itemY, 0, 0, 0);
									}
								}
							}
							// One more slot is revealed every second frame. The rank star appears
							// once revealedItems reaches itemCount.
							if (frameCount % 2 == 0 && respawnCount < Unit.pathCosts.length / 2) {
								respawnCount++;
							}
						} else {
							// too many items: group equal items and show a count for each group
							int[] groups = {-1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0};
							int groupCount = 0;
							for (int i = 0; i < Unit.pathCosts.length / 2; i++) {
								if (Unit.pathCosts[i << 1] > 0) {
									int spriteIndex = SpriteIndexTable.spriteG[Unit.pathCosts[i << 1] - 201];
									int palette = Unit.pathCosts[(i << 1) + 1];
									boolean found = false;
									for (int group = 0; group < groups.length / 3; group++) {
										if (spriteIndex == groups[group * 3] && palette == groups[group * 3 + 1]) {
											groups[group * 3 + 2]++;
											found = true;
											break;
										}
									}
									if (!found) {
										for (int group = 0; group < groups.length / 3; group++) {
											if (groups[group * 3] == -1 && groups[group * 3 + 1] == -1) {
												groups[group * 3] = spriteIndex;
												groups[group * 3 + 1] = palette;
												groups[group * 3 + 2] = 1;
												groupCount++;
												break;
											}
										}
									}
								}
							}
							// Groups are spread evenly across the 483-wide strip. For example, 3
							// groups give a spacing of 120, at x 248, 368 and 488.
							int spacing = 483 / (groupCount + 1);
							int itemX = spacing + 128;
							for (int group = 0; group < groupCount; group++) {
								int spriteIndex = groups[group * 3];
								int palette = groups[group * 3 + 1];
								int count = groups[group * 3 + 2];
								String countText = "X " + count;
								sprites[spriteIndex].setFrameIndex(palette);
								sprites[spriteIndex].drawFrame(screenGraphics, 14, 0, itemX, 395, 0, 0, 0);
								sprites[153].setFrameIndex(1);
								sprites[153].drawText(screenGraphics, countText, itemX + 30, 340, 6);
								sprites[153].setFrameIndex(0);
								itemX += spacing;
							}
						}

						// The OK button takes input only outside these states. buttonFlags[0]
						// controls the pressed look, and buttonFlags[1] is the activation that a
						// release inside the area sets.
						if (screenState != 10 && screenState != 39 && screenState != 40 && screenState != 8 && screenState != 45) {
							if (consumeTap(bufferY[0], bufferY[1], bufferY[2], bufferY[3]) && menuState != 10) {
								buttonFlags[0] = true;
							} else if (pointerDown) {
								// While the pointer is held, the pressed look follows whether it
								// is over the button. Hovering also clears soundOn[0].
								buttonFlags[0] = isDragInside(bufferY[0], bufferY[1], bufferY[2], bufferY[3]);
								if (buttonFlags[0]) {
									soundOn[0] = false;
								}
							}
							if (consumeReleaseIn(bufferY[0], bufferY[1], bufferY[2], bufferY[3]) && menuState != 10) {
								buttonFlags[1] = true;
								buttonFlags[0] = false;
							}
						}

						sprites[15].drawFrameInternal(screenGraphics, buttonFlags[0] ? 1 : 0, 400, 250, 0, 0, 0);
						sprites[152].drawText(screenGraphics, getStringAt(277), 400, 455, 3);
						sprites[17].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);

						// starsRecorded limits star recording to once per results screen, and it
						// is set even when no band matched. forceRecord gives two stars and is
						// cleared after use.
						if (!defaultFlagX && gameMode2 != 1 && gameMode2 != 0) {
							if (counter >= bestScore && counter < drawY || cheatUnlocked2) {
								updateLevelRating(2);
								if (cheatUnlocked2) {
									cheatUnlocked2 = false;
								}
							} else if (counter >= drawY && counter < excellentScore) {
								updateLevelRating(3);
							} else if (counter >= excellentScore) {
								updateLevelRating(4);
							}
							defaultFlagX = true;
						}

						// Activation swaps in the results menu. Modes other than 0 and 1 at
						// levelNumber 34 or higher get the larger extended menu (48 instead of
						// 13). Mode 2 is reset to -1 first.
						if (buttonFlags[1] && menuState != 10) {
							buttonFlags[1] = false;
							powerUpTimer = 0;

							if (gameMode2 == 2) {
								gameMode2 = -1;
							}
							currentMenu = bulletYTable;
							gameMode = 13;
							menuState = 43;

							if (gameMode2 != 1 && gameMode2 != 0 && currentLevel4 >= 34) {
								currentMenu = angleTableC;
								gameMode = 48;
							}
							cameraX = 0;
							setLevel(4);
							playClip(1, 18, false);
							break drawHud;
						}
					}
				}

			} else {

				sprites[15].drawFrameInternal(screenGraphics, 7, 156, ammoCount, 0, 0, 0);
				// The label switches to the second goal once the first star has been earned
				// (hudStage above 0).
				String goalLabel = fuelLevel > 0 ? getStringAt(272) : getStringAt(271);

				// hudStage runs from 0 to 4. Stage 0 counts score up until the first threshold,
				// stage 1 flies star frame 3 in, stage 2 waits for goodScore, stage 3 resets and
				// flies star frame 0, and stage 4 is done.
				switch (fuelLevel) {
					case 0:
						if (!exitRequested) {
							updateScroll();
						}
						// In mode 0 the first threshold is timedTarget, and in every other mode it
						// is passScore.
						if (counter >= bestScore && gameMode2 != 0 || counter >= areaSize && gameMode2 == 0) {
							fuelLevel = 1;
							resetScroll(false, 0);
							playClip(1, 27, false);
						}
						break;
					case 1: {
						if (!exitRequested) {
							updateScroll();
						}
						boolean finished = false;
						if (!exitRequested) {
							finished = updateBanner();
						}
						if (finished) {
							checkpointIndex = 0;
							fuelLevel = 2;
						}
						sprites[36].drawFrameInternal(screenGraphics, 3, countdownX, 50, 0, 0, 0);
						break;
					}
					case 2:
						if (counter >= drawY) {
							fuelLevel = 3;
							// Position, step and timer are reset so updateBanner replays from
							// the start for the second star.
							countdownX = 0;
							countdownStep = 0;
							levelStartTime = 0L;
							playClip(1, 27, false);
						}
						break;
					case 3: {
						boolean finished = false;
						if (!exitRequested) {
							finished = updateBanner();
						}
						if (finished) {
							checkpointIndex = 0;
							fuelLevel = 4;
						}
						sprites[36].drawFrameInternal(screenGraphics, 0, countdownX, 50, 0, 0, 0);
						break;
					}
					default:
						break;
				}

				if (gameMode2 == 0) {
					if (connectionState == -1) {
						sprites[153].drawText(screenGraphics, getStringAt(273) + ": " + formatMoney(counter), 190, ammoCount + 12, 6);

						// elapsed time as hh:mm:ss
						int elapsed = bestTime;
						String timeText;
						if (elapsed >= 0 && elapsed != Integer.MAX_VALUE) {
							int hours = elapsed / 3600000;
							int minutes = elapsed % 3600000 / 60000;
							int seconds = elapsed % 60000 / 1000;
							String hoursText = (hours < 10 ? "0" : "") + hours;
							String minutesText = (minutes < 10 ? "0" : "") + minutes;
							String secondsText = (seconds < 10 ? "0" : "") + seconds;
							timeText = hoursText + ":" + minutesText + ":" + secondsText;
						} else {
							timeText = "";
						}
						sprites[153].drawText(screenGraphics, timeText, 630, coinCount + 12, 10);
					}
				} else {
					sprites[153].drawText(screenGraphics, getStringAt(273) + ": " + formatMoney(counter), 190, ammoCount + 12, 6);
					int goal = counter > bestScore ? drawY : bestScore;
					if (gameMode2 == 1) {
						String bestLabel = getStringAt(274);
						// Mode 1 shows the slot's stored best for this level, at stats index 182 +
						// levelIndex, instead of a goal.
						int best = playerStats[currentLevel3][182 + levelIndex];
						sprites[153].drawText(screenGraphics, bestLabel + ": " + formatMoney(best), 630, coinCount + 12, 10);
					} else {
						sprites[153].drawText(screenGraphics, goalLabel + ": " + formatMoney(goal), 630, coinCount + 12, 10);
					}
				}
			}

			if (isGodMode) {
				// barTime adds up frame times, and the bar stops animating once Unit.drawBar
				// returns true.
				bannerOffset += cursorOffset;
				if (Unit.drawBar(sprites[24], 5, 396, ammoCount + 12, 0, bannerOffset, 1000)) {
					isGodMode = false;
				}
			}

			// The sound icon is drawn after the HUD so it stays on top. Mode 8 draws it again
			// above its overlay.
			sprites[12].drawFrameInternal(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);

			if (gameState == 8) {
				fillPixels(-2145246686);
				drawTiledRect(screenGraphics, 0, 0, 800, 480);
				Unit.frozen = true;

				int panelWidth = sprites[12].getFrameWidth(0);
				int panelHeight = sprites[12].getFrameHeight(0);
				// Panel and title are centred with a halving shift. For example, a width of 500
				// gives x 150.
				sprites[12].drawFrameInternal(screenGraphics, 0, (800 - panelWidth) >> 1, (480 - panelHeight) >> 1, 0, 0, 0);

				int titleWidth = sprites[12].getFrameWidth(1);
				sprites[12].drawFrameInternal(screenGraphics, 1, (800 - titleWidth) >> 1, 10, 0, 0, 0);

				sprites[152].drawText(screenGraphics, getStringAt(465), 400, 47, 3);

				Unit.label = getStringAt(466);
				Unit.labelGlyphs = sprites[152].wrapText(Unit.label, 320, false);

				final int lineSpacing = sprites[152].getAscentScaled();
				// The font's line spacing is set to 24 only for this wrapped text and restored
				// straight after, so other text keeps its spacing.
				sprites[152].lineHeight = 24;
				sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
				sprites[152].lineHeight = lineSpacing;

				sprites[12].drawFrameInternal(screenGraphics, buttonPressed[0] ? 8 : 7, 228, 420, 0, 0, 0);
				sprites[12].drawFrameInternal(screenGraphics, buttonHeld[0] ? 8 : 7, 416, 420, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(301), 306, 445, 3);
				sprites[152].drawText(screenGraphics, getStringAt(302), 494, 445, 3);

				sprites[17].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);
				sprites[12].drawFrameInternal(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);
			}
		}

		if (dialogActive) {
			// Runs after all drawing, so whatever updateTransition draws appears above the HUD and
			// overlays.
			updateTransition();
		}
	}

    // ---- from GameCanvas.9.java ----
/*
 * Runs the level loop of a touch game on a canvas. updateLevel advances the clocks each frame. On
 * second boundaries it calls Unit.spawn, and when needsRecount is set it tallies objects
 * against the goal table. In timed mode (gameMode 0) it ends the level once timeLeft runs out.
 * resetLevel reloads level sprites and clears controller, entity and score state, so a level can
 * be replayed. updateScroll starts the level timer once its slide finishes, and updateButtons
 * turns touches on the pause, retry and menu buttons into state changes. All state is static and
 * shared with Unit.
 */

	private static void updateLevel() {
		Unit.tickAllUnits();
		if (needsRedraw2) {
			Unit.flagged = false;
		}
		if (gameState == 5) {
			if (!Unit.frozen && gameState != 1 && !flagI) {
				// Default spawn period is 9 seconds; mode 1 reads it from unitData with a
				// stride of 30 per level.
				int interval = 9;
				if (gameMode2 == 1) {
					interval = Unit.unitData[currentLevel4 * 30];
				}
				if (!exitRequested) {
					// The pause menu freezes all clocks; runTime and timeLeft advance only after
					// updateScroll has set timerRunning.
					creditsLineCount += cursorOffset;
					if (bonusActive) {
						bonusTimer += cursorOffset;
						if (gameMode2 == 0 && (bestTime -= cursorOffset) < 0) {
							bestTime = 0;
						}
					}
				}
				int seconds = creditsLineCount / 1000;
				// Work is done at most once per whole second. Example: elapsedTime 18500 gives
				// second 18, which fires an event if eventInterval is 3 and a spawn if interval is
				// 9.
				if (stateCounter != seconds) {
					// Random event every few seconds while events remain
					if (seconds % stateTimer == 0 && Unit.difficulty > 0) {
						stateCounter = seconds;
						Unit.spawn(-22);
						stateTimer = randomRange(1, 5);
					}
					if (seconds % interval == 0 || gameOver2 || gameMode2 == 0 && Unit.findIdleUnit() != null) {
						if (gameOver2) {
							// Count objects of each type and check the level goals
							for (Unit entity = Unit.units[1]; entity != null; entity = entity.nextUnit) {
								int kind = -1;
								switch (entity.state) {
									case 5:
										kind = 0;
										break;
									case 6:
										kind = 1;
										break;
									case 7:
										kind = 2;
										break;
									case 8:
										kind = 3;
										break;
									case 9:
										kind = 4;
										break;
									default:
										break;
								}
								if (kind != -1) {
									Unit.spawnWeights[kind]++;
								}
							}
							for (int goal = 0; goal < Unit.listCount; goal++) {
								if (currentLevel4 >= levelData[goal * 5 + 4] && levelData[goal * 5 + 1] == 1) {
									// gameOver is AND-accumulated, so one checked goal whose type
									// has fewer than two objects keeps it false.
									Unit.gameOver = Unit.gameOver && Unit.spawnWeights[levelData[goal * 5]] >= 2;
								}
							}
							if (gameMode2 == 0) {
								// In timed mode each recount restarts the countdown from
								// timeLimit.
								bestTime = minTime;
							}
						}
						stateCounter = seconds;
						Unit.spawn(-11);
						gameOver2 = false;
					}
				}
			}
			// Time is up: win if the target was reached, otherwise fail
			if (bestTime <= 0 && gameMode2 == 0) {
				if (counter >= areaSize) {
					connectionState = 0;
					// Only a new best is written to playerStats and saved.
					if (counter > playerStats[currentLevel3][42 + currentLevel4]) {
						playerStats[currentLevel3][42 + currentLevel4] = counter;
						saveSlot(currentLevel3);
					}
					Unit.focusUnit.setPhase(19);
					return;
				}
				connectionState = prevKey;
				setGameState(8);
			}
		}
	}

	/**
	 * Each openArchive is paired with closeArchive before the next archive is opened. The reset
	 * fields match the defaults that updateLevel and updateScroll expect at the start of a level.
	 */
	private static void resetLevel() {
		setResourceName("/2");
		sprites[155] = createWidget(4, 1, true, false);
		sprites[156] = createWidget(5, 1, true, false);
		short[] palette = (short[]) readObject(3);
		sprites[155].loadKerning(palette);
		releaseResources();
		setResourceName("/7");
		sprites[87 + levelIndex] = createWidget(87 + levelIndex, 1, true, false);
		releaseResources();
		Unit.focusUnit.posX = -1;
		Unit.focusUnit.posY = -1;
		Unit.focusUnit.moving = false;
		Unit.activeUnit = null;
		Unit.flagged = false;
		Unit.waveActive = false;
		for (int index = 0; index < 5; index++) {
			// Upgrades are copied from the current playerStats row, columns 37 to 41.
			Unit.itemStatus[index] = playerStats[currentLevel3][index + 37];
		}
		Unit.itemRows = Unit.collectItems(false);
		Unit.commandType = -1;
		Unit.finishedWave = false;
		for (int index = 0; index < Unit.pathCosts.length; index++) {
			Unit.pathCosts[index] = 0;
		}
		for (int index = 0; index < 10; index++) {
			if (Unit.pendingUnits[index] != null) {
				Unit.pendingUnits[index].linkedUnit = null;
			}
		}
		for (int index = 0; index < Unit.buildState.length; index++) {
			Unit.buildState[index] = 0;
		}
		for (int index = 0; index < Unit.baseTable[0].length; index++) {
			Unit.buildSelect[0][index] = Unit.baseTable[0][index];
		}
		// The next link is read before unlink so the walk continues past removed entities.
		Unit entity = Unit.units[1];
		while (entity != null) {
			entity.linkedUnit = null;
			entity.partner = null;
			entity.active = false;
			entity.attacking2 = false;
			entity.hasBonus = false;
			entity.anchorId = -1;
			if (gameMode2 == 1) {
				entity.rank = entity.lastFrameIndex;
				entity.nextWaypoint = -1;
				SoundPlayer animator;
				int frame = (animator = entity.sprite).getAnimation();
				// In mode 1 each entity goes back to its start position and plays the animation
				// for that position, keeping its current frame.
				int animation = Unit.adjustByType(entity, entity.rank, frame);
				entity.sprite.setPosition(animation, -1);
			}
			// Objects of type 2 are removed on reset
			if (entity.state == 2) {
				Unit next = entity.nextUnit;
				entity.unlink();
				entity = next;
				continue;
			}
			entity = entity.nextUnit;
		}
		dialogActive = false;
		connectionState = -1;
		enemyCount = 0;
		bitPos = 0;
		shotCount = 0;
		allGoalsMet = 0;
		// In modes other than 0 and 1 the money earned in the abandoned attempt is taken back out
		// of totalMoney.
		if (gameMode2 != 0 && gameMode2 != 1) {
			money -= counter;
		}
		counter = 0;
		creditsLineCount = 0;
		stateCounter = 0;
		gameOver2 = true;
		isGodMode = false;
		bonusActive = false;
		bestTime = Integer.MAX_VALUE;
		animFrame = 0;
		Unit.aiTurn = 0;
		dialogActive = false;
	}

	// Moves the banner in, holds it for two seconds, then moves it out; true once it has left
	private static boolean updateBanner() {
		// Speed grows by one each frame, so x goes 1, 3, 6, 10 until the banner's right edge
		// reaches 800.
		if (countdownX < 800 - sprites[36].getFrameWidth(3)) {
			countdownStep++;
			countdownX += countdownStep;
		} else {
			// Zero marks that the hold has not started; resetScroll clears it for the next banner.
			if (levelStartTime == 0L) {
				levelStartTime = System.currentTimeMillis();
				countdownStep = 0;
			}
			if (System.currentTimeMillis() - levelStartTime > 2000L) {
				countdownStep++;
				if ((countdownX += countdownStep) > 800) {
					return true;
				}
			}
		}
		return false;
	}

	private static void resetScroll(boolean reset, int mode) {
		// A negative mode also restarts the slide-in, while any other mode restarts only the
		// slide-out.
		if (mode < 0) {
			ammoCount = -35;
			coinCount = -35;
			fuelLevel = 0;
			countdownX = 0;
			countdownStep = 0;
			levelStartTime = 0L;
			return;
		}
		coinCount = -35;
		countdownX = 0;
		countdownStep = 0;
		levelStartTime = 0L;
	}

	/**
	 * Slide-in runs first, then slide-out, each moving 2 per frame from -35 and clamped at 0 (18
	 * frames), with a sound on the first frame of each.
	 */
	private static void updateScroll() {
		int previousOffset = coinCount;
		if (ammoCount == 0 && coinCount == 0) {
			return;
		}
		if (ammoCount < 0) {
			if (ammoCount == -35) {
				playClip(1, 23, false);
			}
			ammoCount = Math.min(0, ammoCount + 2);
		} else {
			if (coinCount == -35) {
				isFirstFrame = true;
				playClip(1, 23, false);
			}
			coinCount = Math.min(0, coinCount + 2);
		}
		// Start the level timer once the slide has finished
		if (gameMode2 == 0 && coinCount == 0 && previousOffset < 0) {
			bonusActive = true;
			bonusTimer = 0;
		}
	}

	private static void updateButtons() {
		// A tap inside a button sets its pressed look, which then follows whether the drag stays
		// inside; a release inside records a click.
		if (consumeTap(pixelBuffer[0], pixelBuffer[1], pixelBuffer[2], pixelBuffer[3])) {
			soundOn[0] = true;
		} else if (pointerDown) {
			soundOn[0] = isDragInside(pixelBuffer[0], pixelBuffer[1], pixelBuffer[2], pixelBuffer[3]);
		}
		if (consumeReleaseIn(pixelBuffer[0], pixelBuffer[1], pixelBuffer[2], pixelBuffer[3])) {
			soundOn[1] = true;
			isFirstFrame = true;
			playClip(1, 18, false);
		}
		if (needsRedraw2) {
			soundOn[0] = false;
		}
		if (gameState == 8) {
			// Retry and menu buttons share one size, taken from frame 7 of sprite 12 plus padding,
			// at x 213 and 401.
			int width = sprites[12].getFrameWidth(7) + 30;
			int height = sprites[12].getFrameHeight(7) + 16;
			if (consumeTap(213, 412, width, height)) {
				buttonPressed[0] = true;
			} else if (pointerDown) {
				buttonPressed[0] = isDragInside(213, 412, width, height);
			}
			if (consumeReleaseIn(213, 412, width, height)) {
				buttonPressed[0] = false;
				buttonPressed[1] = true;
				int selection = 0;
				SoundPlayer.stopChannel(0);
			}
			if (consumeTap(401, 412, width, height)) {
				buttonHeld[0] = true;
			} else if (pointerDown) {
				buttonHeld[0] = isDragInside(401, 412, width, height);
			}
			if (consumeReleaseIn(401, 412, width, height)) {
				buttonHeld[0] = false;
				buttonHeld[1] = true;
			}
			// Retry is carried out one frame after the button was released
			if (!buttonPressed[1] && defaultFlagY) {
				Unit.frozen = false;
				resetLevel();
				Unit.focusUnit.setPhase(2);
				setGameState(1);
				playClip(1, 18, false);
				defaultFlagY = false;
			}
			if (buttonPressed[1]) {
				defaultFlagY = true;
				buttonPressed[1] = false;
			}
			if (buttonHeld[1]) {
				currentMenu = bulletYTable;
				gameMode = 13;
				setLevel(4);
				menuState = 43;
				playClip(1, 18, false);
				buttonHeld[1] = false;
				Unit.frozen = false;
			}
		}
		// A requested pause opens the menu only if it is not already open; a released pause button
		// always reopens it.
		if (forceRedraw && !exitRequested || soundOn[1]) {
			exitRequested = true;
			setLevel(10);
			soundOn[0] = false;
			soundOn[1] = false;
			// While an object is being dragged, paused is set and Unit.tickAllUnits runs once more
			// so the drag state can react.
			if (forceRedraw && Unit.activeUnit != null) {
				needsRedraw2 = true;
				Unit.tickAllUnits();
			}
		}
	}

    // ---- from GameCanvas.10.java ----
/*
 * Draws one menu screen per call and handles its touch input in the same pass, driven by a
 * per-screen script of 16-bit little-endian entries held in stringBytes. Kind-27 entries are
 * sprite buttons or images. For these the code loads the sprite if needed and shifts main-menu
 * buttons to suit the saved games. It then checks the tap, drag and release rectangles and, on
 * release, runs the entry's action through actionCodes. Finally it draws the frame and its label.
 * Kind-28 entries create and draw the two shared SoundPlayer animators. Everything lives in static fields,
 * so state such as menuState, currentLevel3, slotNames, statusText and playerStats carries across
 * calls and screens.
 */
/**
 * All fields are static, so menu selection, save-slot choice, typed name and pressed-button flags
 * last between frames and across screen changes.
 */

    /**
     * Interprets stringBytes[screen] entry by entry. For each button it reads input before
     * drawing, so the frame chosen reflects this frame's touches.
     */
    private void drawMenuScreen(int screen) {
        // Backgrounds are only painted for menuState 10 or screen 8. Screen 16 gets a solid fill
        // every call; the others get the tiled fill once.
        if (menuState == 10 || screen == 8) {
            if (screen == 16) {
                screenGraphics.setColor(16772350);
                fillRectMirrored(screenGraphics, 0, 0, 800, 480);
            } else if (!backgroundDrawn) {
                clearBuffers();
                fillPixels(-2145246686);
                drawTiledRect(screenGraphics, 0, 0, 800, 480);
                backgroundDrawn = true;
            }
        }
        gamePaused = false;
        if (stringBytes[screen] != null) {
            int index = 0;
            // These are declared outside the loop, so an entry without a drawable sprite reuses
            // the width and height of the last button measured.
            int labelWidth = -1;
            int buttonHeight = -1;
            while (index < stringBytes[screen].length) {
                // each entry starts with five 16-bit little-endian values, the fifth one counting the values that follow
                int command = (stringBytes[screen][index + 8 + 1] & 255) << 8 | stringBytes[screen][index + 8] & 255;
                // The fifth value (byte offset 8) is the count of extra values. For a count of 5,
                // the entry holds 10 values and index advances by 20 bytes, landing on the next
                // entry.
                int[] commandData = new int[command + 5];
                for (int cmdIdx = 0; cmdIdx < command + 5; cmdIdx++) {
                    // Bytes combine low first, so the pair 0x34, 0x12 gives 0x1234. Values
                    // therefore range from 0 to 65535, and a stored -1 reads back as 0xFFFF.
                    commandData[cmdIdx] = (stringBytes[screen][index + 1] & 255) << 8 | stringBytes[screen][index] & 255;
                    index += 2;
                }
                int elementId = commandData[1];
                int posX = commandData[2];
                int posY = commandData[3];
                // Kind 27 is a sprite element or button, and kind 28 is an animation. Any other
                // kind is consumed and ignored.
                switch (commandData[0]) {
                    case 27:
                        currentSpriteIndex = commandData[5];
                        currentSpriteId = commandData[6];
                        boolean isButton = commandData[7] == 1;
                        // 0xFFFF marks an entry without an action or icon
                        int itemValue = commandData[8];
                        int iconValue = commandData[9];
                        // A negative slot means the entry has no sprite, so the title image is
                        // drawn with the TOP|LEFT anchor. Otherwise the sprite is loaded on first
                        // use.
                        if (LevelTable.levelData[currentSpriteIndex] < 0) {
                            if (titleImage != null) drawImage(titleImage, 0, 0, 0x14);
                        } else if (sprites[LevelTable.levelData[currentSpriteIndex]] == null)
                            setSlotState(LevelTable.levelData[currentSpriteIndex], 1, 0, 0x18);
                        // main menu: buttons are hidden or moved depending on saved games and platform support
                        adjustLayout:
                        if (screen == 2) {
                            if (currentMenu == null) {
                                gameMode2 = -1;
                                connectionState = -1;
                                currentLevel4 = 0;
                                currentDialogue = "";
                                assetsLoaded = true;
                                exitRequested = false;
                            }
                            // XOR with 0xFFFF is zero only for 0xFFFF, so this tests that the
                            // entry has an action.
                            if ((itemValue ^ 0xFFFF) != 0) {
                                boolean hasSave = false;
                                // A slot counts as saved when its name is non-empty. The loop
                                // scans slots 2 down to 0.
                                for (int slot = 2; slot >= 0; slot--)
                                    if (slotNames[slot].length() > 0) hasSave = true;
                                boolean showExtra = hasSave || playerStats[0][389] == 1;
                                // A continue here skips the whole entry, so it is neither drawn
                                // nor clickable. Action 21 is hidden once showExtra is true.
                                // Action 26 needs Renderer support and action 83 needs Renderer
                                // active. A break reaches the shared upward shift below; a break
                                // to adjustLayout skips it.
                                switch (actionCodes[itemValue]) {
                                    case 21:
                                        if (!showExtra) break;
                                        continue;
                                    case 22:
                                    case 28:
                                    case 38:
                                        break;
                                    case 24:
                                        if (showExtra) {
                                            // With a save present, this button moves up 24 when
                                            // Renderer is active and down 45 otherwise, replacing
                                            // the shared shift.
                                            if (Renderer.isActive()) posY -= 24;
                                            else posY += 45;
                                        }
                                        break adjustLayout;
                                    case 26:
                                        if (Renderer.isSupported()) {
                                            // Example: with Renderer active, posY drops by 45 + 45
                                            // + 24 = 114.
                                            posY -= 45;
                                            if (Renderer.isActive()) {
                                                posY -= 45;
                                                posY -= 24;
                                            }
                                            // This is the only main-menu case that records its
                                            // final position.
                                            cursorMode = posY;
                                            break adjustLayout;
                                        }
                                        continue;
                                    case 83:
                                        if (Renderer.isActive()) {
                                            if (Renderer.isActive()) {
                                                posY -= 90;
                                                posY -= 24;
                                            }
                                            break adjustLayout;
                                        }
                                        continue;
                                    default:
                                        break adjustLayout;
                                }
                                // Shared shift for actions 21 (with no save), 22, 28 and 38. For
                                // example, posY 300 becomes 255 when Renderer is inactive, or 186
                                // when it is active.
                                posY -= 45;
                                if (Renderer.isActive()) {
                                    posY -= 45;
                                    posY -= 24;
                                }
                            }
                        }
                        // Only sprite-backed entries take part in input, and they set the label
                        // box used later for centring text.
                        if (currentSpriteId != -1 && LevelTable.levelData[currentSpriteIndex] >= 0) {
                            labelWidth = sprites[LevelTable.levelData[currentSpriteIndex]].getFrameWidth(currentSpriteId);
                            buttonHeight = sprites[LevelTable.levelData[currentSpriteIndex]].getFrameHeight(currentSpriteId);
                            int frameOffset = 0;
                            // Only entries whose flag value is 1 respond to touch. frameOffset
                            // then picks the normal (0), pressed (1) or disabled (2) frame.
                            if (isButton) {
                                boolean clickSound = true;
                                int paddingX = 0;
                                int paddingY = 0;
                                // Padding grows the hit area beyond the sprite frame. With the
                                // default 30 by 16, the area starts 15 px left and 8 px above the
                                // frame and is 30 px wider and 16 px taller.
                                if ((screen == 6) && ((currentSpriteId == 7) || (currentSpriteId == 10))) {
                                    paddingX = 18;
                                    paddingY = 14;
                                } else if (((screen == 9) || (screen == 10)) && ((currentSpriteId == 7))) {
                                    paddingX = 30;
                                    paddingY = 30;
                                } else {
                                    paddingX = 30;
                                    paddingY = 16;
                                }
                                boolean disabled = false;
                                // On screen 7, frames 16 and 18 ignore input until a slot is
                                // selected.
                                if ((screen == 7 && currentLevel3 < 0 && (currentSpriteId == 16 || currentSpriteId == 18))) {
                                    disabled = true;
                                }
                                // The loop ends with disabled true only when slots 2, 1 and 0 are
                                // all empty. Any non-empty slot breaks out with it false. A
                                // disabled action-24 button is skipped entirely.
                                if ((screen == 2) && ((itemValue ^ 0xFFFF) != 0) && (actionCodes[itemValue] == 24)) {
                                    for (int slot = 2; slot >= 0; slot--) {
                                        if (slotNames[slot].length() > 0) {
                                            disabled = false;
                                            frameOffset = 0;
                                            break;
                                        }
                                        disabled = true;
                                    }
                                    if (disabled) continue;
                                }
                                // The confirm button is disabled with frame offset 2 while no name
                                // is typed or isAnimating is set.
                                if ((screen == 6) && (currentSpriteId == 13)
                                        && ((currentDialogue.length() <= 0) || (isAnimating))) {
                                    disabled = true;
                                    frameOffset = 2;
                                }
                                // A tap inside the padded area marks the button pressed and
                                // cancels any pending activation.
                                if (!disabled && consumeTap(posX - paddingX / 2,
                                        posY - paddingY / 2, labelWidth + paddingX, buttonHeight + paddingY)) {
                                    buttonPressedFlags[elementId - 100] = true;
                                    bulletAlive[elementId - 100] = false;
                                }
                                // Dragging onto a button presses it and clears every other
                                // button's pressed flag, so only one button shows pressed.
                                if (!disabled && isDragInside(posX - paddingX / 2,
                                        posY - paddingY / 2, labelWidth + paddingX, buttonHeight + paddingY)) {
                                    buttonPressedFlags[elementId - 100] = true;
                                    bulletAlive[elementId - 100] = false;
                                    for (int other = 0; other < buttonPressedFlags.length; other++)
                                        if (other != elementId - 100) buttonPressedFlags[other] = false;
                                }
                                // Letter keys (icon 5) stay silent once the name is full at 10
                                // characters.
                                if ((iconValue == 5) && (currentDialogue.length() >= 10)) clickSound = false;
                                // On release the pressed flag turns into the activation flag. Icon
                                // 0 plays clip 19. Other buttons play clip 18, except toggles 10
                                // and 11, screens 4 and 16, and silenced letter keys.
                                if (!disabled && consumeReleaseIn(posX - paddingX / 2,
                                        posY - paddingY / 2, labelWidth + paddingX, buttonHeight + paddingY)) {
                                    buttonPressedFlags[elementId - 100] = false;
                                    bulletAlive[elementId - 100] = true;
                                    if (iconValue == 0) {
                                        playClip(1, 19, false);
                                    } else if (((itemValue ^ 0xFFFF) == 0
                                            || ((actionCodes[itemValue] != 10) && (actionCodes[itemValue] != 11)))
                                            && (screen != 4) && (screen != 16) && clickSound) {
                                        playClip(1, 18, false);
                                    }
                                }
                                // Every flag is cleared before the action runs, so the action
                                // fires only once per release.
                                if (!disabled && bulletAlive[elementId - 100]) {
                                    for (int other = 0; other < buttonPressedFlags.length; other++) {
                                        buttonPressedFlags[other] = false;
                                        bulletAlive[other] = false;
                                    }
                                    if ((itemValue ^ 0xFFFF) != 0) {
                                        switch (actionCodes[itemValue]) {
                                            case 4:
                                                // On screen 0 this is the yes answer: it turns the
                                                // three settings flags on and moves to level 5.
                                                if (screen == 0) {
                                                    musicOn = true;
                                                    hintsShown = true;
                                                    isInputLocked = true;
                                                    setLevel(5);
                                                    break;
                                                }
                                                if (screen == 11) {
                                                    lastScreen = -1;
                                                    break;
                                                }
                                                // Confirmed erase on screen 12. The slot is erased,
                                                // saved and reloaded, then the selection moves to
                                                // the first non-empty slot. Example: erasing slot 0
                                                // while slot 2 holds a save selects 2. If every slot
                                                // is empty, currentLevel3 stays -1.
                                                if (screen == 12) {
                                                    int erasedSlot = currentLevel3;
                                                    initMap(erasedSlot);
                                                    saveSlot(erasedSlot);
                                                    loadSlot2(erasedSlot);
                                                    currentLevel3 = -1;
                                                    for (int slot = 0; slot < 3; slot++) {
                                                        animationActive[slot] = false;
                                                        if (slotNames[slot].length() > 0) {
                                                            currentLevel3 = slot;
                                                            animationActive[slot] = true;
                                                            break;
                                                        }
                                                    }
                                                    setLevel(menuState);
                                                }
                                                break;
                                            case 5:
                                                // The no answer on screen 0 turns the three flags
                                                // off. On screens 11 and 12 it returns to menuState;
                                                // elsewhere it does nothing.
                                                if (screen == 0) {
                                                    musicOn = false;
                                                    hintsShown = false;
                                                    isInputLocked = false;
                                                    setLevel(5);
                                                    break;
                                                }
                                                if (screen != 11 && screen != 12) {
                                                    break;
                                                }
                                                setLevel(menuState);
                                                break;
                                            case 22: {
                                                featureOneUnlocked = false;
                                                achievementA = false;
                                                achievementB = false;
                                                achievementC = false;
                                                achievementD = false;
                                                featureSixUnlocked = false;
                                                cursorLocked = false;
                                                currentLevel3 = 0;
                                                // Slots are counted over all but the last slotNames
                                                // entry. When they are all named, level 47 is shown
                                                // instead of name entry.
                                                int usedSlots = 0;
                                                for (int slot = 0; slot < slotNames.length - 1; slot++)
                                                    if (slotNames[slot].length() > 0) usedSlots++;
                                                if (usedSlots >= slotNames.length - 1) {
                                                    setLevel(47);
                                                    break;
                                                }
                                                // The first slot whose stat 390 is still 0 is chosen
                                                // for the new game. If none is found, currentLevel3
                                                // stays 0.
                                                for (int slot = 0; slot < slotNames.length - 1; slot++)
                                                    if (playerStats[slot][390] == 0) {
                                                        currentLevel3 = slot;
                                                        break;
                                                    }
                                                menuState = 6;
                                                setLevel(0x23);
                                                break;
                                            }
                                            // Quick start into slot 0 under a fixed default name.
                                            // The slot is marked used, autoSave2 (always false
                                            // here) is stored as 0 in stat 391, and the slot is
                                            // saved before play begins at level 4.
                                            case 21: {
                                                featureOneUnlocked = false;
                                                achievementA = false;
                                                achievementB = false;
                                                achievementC = false;
                                                achievementD = false;
                                                featureSixUnlocked = false;
                                                cursorLocked = true;
                                                currentLevel3 = 0;
                                                gameMode2 = 2;
                                                levelIndex = 0;
                                                currentLevel4 = 0;
                                                saveUnitStats();
                                                hintY = 0x30;
                                                currentDialogue = "SALLY";
                                                gameMode = 0x2c;
                                                playerStats[currentLevel3][390] = 1;
                                                autoSave2 = false;
                                                playerStats[currentLevel3][391] = autoSave2 ? 1 : 0;
                                                saveSlot(currentLevel3);

                                                currentMenu = angleTableB;
                                                setLevel(4);
                                                break;
                                            }
                                            case 24: {
                                                menuState = 6;
                                                setLevel(0x24);
                                                break;
                                            }
                                            case 38: {
                                                menuState = 6;
                                                setLevel(0x25);
                                                break;
                                            }
                                            case 291: {
                                                menuState = 10;
                                                setLevel(0x2d);
                                                break;
                                            }
                                            case 294: {
                                                // When screenState is 0x30 this resumes play with
                                                // gameMode 6. Otherwise it opens level 0x28,
                                                // returning to menuState 10.
                                                if (screenState == 0x30) {
                                                    gameMode = 6;
                                                    currentMenu = bulletYTable;
                                                    setLevel(4);
                                                    break;
                                                }
                                                menuState = 10;
                                                setLevel(0x28);
                                                break;
                                            }
                                            case 83: {
                                                // Only acts while Renderer is active. It shows the
                                                // default page, stops channel 0 playback and sets
                                                // isDragging.
                                                if (Renderer.isActive()) {
                                                    menuState = 6;
                                                    Renderer.showDefaultPage();
                                                    setLevel(0x31);
                                                    SoundPlayer.stopChannel(0);
                                                    isDragging = true;
                                                }
                                                break;
                                            }
                                            case 26: {
                                                // Settings are saved only on the first press while
                                                // canContinue is set. The page text comes from
                                                // string 0xe.
                                                if (canContinue) {
                                                    canContinue = false;
                                                    saveSettings();
                                                }
                                                menuState = 6;
                                                Renderer.showPage(getStringAt(0xe), 0);
                                                setLevel(0x31);
                                                SoundPlayer.stopChannel(0);
                                                isDragging = true;
                                                break;
                                            }
                                            case 289: {
                                                menuState = 10;
                                                gameMode = 0x22;
                                                currentMenu = altMenu;
                                                setLevel(4);
                                                break;
                                            }
                                            case 290: {
                                                menuState = 10;
                                                setLevel(0x8);
                                                break;
                                            }
                                            case 292: {
                                                menuState = 10;
                                                setLevel(0x27);
                                                break;
                                            }
                                            case 80: {
                                                // Actions 80 and 79 differ only in gameMode2 (1 or
                                                // 0). Both save unit stats and go to level 13 with
                                                // animFrames2 and hintY reset.
                                                menuState = 37;
                                                gameMode2 = 1;
                                                saveUnitStats();
                                                setLevel(13);
                                                animFrames2 = 0;
                                                hintY = 0x30;
                                                break;
                                            }
                                            case 79: {
                                                menuState = 37;
                                                gameMode2 = 0;
                                                saveUnitStats();
                                                setLevel(13);
                                                animFrames2 = 0;
                                                hintY = 0x30;
                                                break;
                                            }
                                            case 279: {
                                                exitRequested = false;
                                                setLevel(stepInterval);
                                                break;
                                            }
                                            case 88: {
                                                setLevel(14);
                                                break;
                                            }
                                            case 302: {
                                                setLevel(menuState);
                                                break;
                                            }
                                            // The toggle flips before the click clip plays. These
                                            // toggles are excluded from the generic release click
                                            // above, which keeps them from sounding twice.
                                            case 10:
                                                hintsShown = !hintsShown;
                                                playClip(1, 18, false);
                                                break;
                                            case 99:
                                                hintShown = !hintShown;
                                                vibrate(500);
                                                saveSettings();
                                                break;
                                            case 11:
                                                // When the toggle turns on, hintsShown is forced
                                                // true only around starting the clip and then
                                                // restored, so the stored setting is unchanged. In
                                                // menuState 6, autoPlay is set instead of starting
                                                // clip 1 + levelIndex.
                                                isInputLocked = !isInputLocked;
                                                if (isInputLocked) {
                                                    boolean oldhs = hintsShown;
                                                    hintsShown = true;
                                                    if (menuState == 6)
                                                        autoPlay = true;
                                                    else playClip(0, 1 + levelIndex, false);
                                                    hintsShown = oldhs;
                                                } else SoundPlayer.stopChannel(0);
                                                break;
                                            case 0x12d:
                                                exitRequested = false;
                                                // Screen 17 just clears lastScreen. Screens 9 and 10
                                                // resume play with gameMode 13 or 6. On both, a
                                                // gameMode2 of 2 becomes -1, and on screen 10
                                                // autoSave is set otherwise. A fadeFrames of 44 also
                                                // calls resetScene.
                                                if (screen == 17) lastScreen = -1;
                                                else {
                                                    setLevel(4);
                                                    pendingAction = 0;
                                                    if (screen == 9) {
                                                        gameMode = 13;
                                                        currentMenu = bulletYTable;
                                                        if (gameMode2 == 2) gameMode2 = -1;
                                                        if (stepInterval == 44) resetScene();
                                                    } else if (screen == 10) {
                                                        gameMode = 6;
                                                        currentMenu = bulletYTable;
                                                        if (gameMode2 == 2) gameMode2 = -1;
                                                        else autoSave = true;
                                                        if (stepInterval == 44) resetScene();
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if ((itemValue ^ 0xFFFF) == 0 && (iconValue ^ 0xFFFF) != 0) {
                                        switch (iconValue) {
                                            case 0:
                                                // Leaving name entry drops the slot choice and typed
                                                // name. Options page 2 goes back to page 1. Help
                                                // (script 16) opened from pause returns to it through
                                                // loading with angleTableE; from the main menu it goes
                                                // straight back.
                                                if (screen == 6) {
                                                    currentLevel3 = -1;
                                                    currentDialogue = "";
                                                }
                                                if (screen == 0x10 && menuState == 10) {
                                                    gameMode = 0xA;
                                                    currentMenu = angleTableE;
                                                    setLevel(4);
                                                    break;
                                                }
                                                setLevel(screen == 14 ? 8 : menuState);
                                                break;
                                            case 1:
                                                // Decrement with wraparound: 0 becomes 11, and any
                                                // other value drops by one. The arrow below wraps 11
                                                // back to 0.
                                                bonusCount = bonusCount == 0 ? 11 : --bonusCount;
                                                playClip(1, 20, false);
                                                break;
                                            case 2:
                                                bonusCount = bonusCount == 11 ? 0 : ++bonusCount;
                                                playClip(1, 20, false);
                                                break;
                                            case 4:
                                                if (currentDialogue.length() > 0)
                                                    currentDialogue = currentDialogue.substring(0, currentDialogue.length() - 1);
                                                break;
                                            case 5:
                                                // Letter keys map their element id to a character,
                                                // so 107 gives 'A' and 132 gives 'Z'. A key adds
                                                // nothing once 10 characters are typed.
                                                if (currentDialogue.length() < 10)
                                                    currentDialogue = new StringBuffer().append(currentDialogue)
                                                            .append(String.valueOf((char) ('A' + (elementId - 107)))).toString();
                                                break;
                                            case 10: {
                                                menuState = 6;
                                                setLevel(8);
                                                break;
                                            }
                                            case 6: {
                                                menuState = 6;
                                                setLevel(0x22);
                                                break;
                                            }
                                            case 7: {
                                                menuState = 6;
                                                setLevel(0x2d);
                                                break;
                                            }
                                            case 8:
                                                hintY = 0x30;
                                                // Loads the selected slot only on screen 7 and only
                                                // if it has a name. A slot with the fixed name also
                                                // sets cheatUnlocked.
                                                if (screen == 7 && slotNames[currentLevel3].length() > 0) {
                                                    if (slotNames[currentLevel3].equals("ZHSNIYLLAS")) {
                                                        cheatUnlocked = true;
                                                    }
                                                    setLevel(13);
                                                    loadSlot2(currentLevel3);
                                                    saveUnitStats();
                                                    animFrames2 = 0;
                                                }
                                                break;
                                            case 9: {
                                                if (slotNames[currentLevel3].length() > 0) {
                                                    menuState = 0x24;
                                                    setLevel(0x2e);
                                                }
                                                break;
                                            }

                                            // Starts a new game in the chosen slot. It resets the
                                            // timers, combo and level counters and marks the slot
                                            // used with stat 390, then saves and reloads it. Level
                                            // 13 is entered only when a name was typed.
                                            case 3:
                                                money = 0;
                                                hideOverlay = true;
                                                scrollX = 0;
                                                hasPurchased = false;
                                                inputCombo = 0;
                                                inputComboTimer = 0;
                                                currentLevel4 = 0;
                                                levelIndex = 0;
                                                hintY = 0x30;
                                                playerStats[currentLevel3][390] = 1;
                                                saveSlot(currentLevel3);
                                                loadSlot2(currentLevel3);
                                                saveUnitStats();
                                                if ((currentDialogue.length() > 0)) {
                                                    setLevel(0xd);
                                                    animFrames2 = 0;
                                                    // Stat 389 of slot 0 is set and saved once, on the
                                                    // first start whose gameMode2 is neither 0 nor 1.
                                                    if (((gameMode2 != 1) && (gameMode2 != 0)) && ((playerStats[0][389] == 0))) {
                                                        playerStats[0][389] = 1;
                                                        saveSlot(0);
                                                    }
                                                    if ((currentDialogue.equals("ZHSNIYLLAS")))
                                                        cheatUnlocked = true;

                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // An enabled, held button shows frame offset 1. Disabled buttons
                                // keep offset 0, or 2 for the confirm button.
                                if (!disabled && buttonPressedFlags[elementId - 100])
                                    frameOffset = 1;
                                if (!disabled && needsRedraw2) {
                                    frameOffset = 0;
                                    buttonPressedFlags[elementId - 100] = false;
                                }
                            }
                            // Elements below id 100 are decorations and always show their base
                            // frame. Buttons add frameOffset. On screen 7, frames 16 and 18 are
                            // hidden until a named slot is selected.
                            if (elementId < 100) {
                                sprites[LevelTable.levelData[currentSpriteIndex]].drawFrameInternal(screenGraphics, currentSpriteId, posX, posY, 0, 0, 0);
                            } else if (screen != 7 || currentLevel3 >= 0 && slotNames[currentLevel3].length() > 0
                                    || currentSpriteId != 16 && currentSpriteId != 18) {
                                sprites[LevelTable.levelData[currentSpriteIndex]].drawFrameInternal(screenGraphics, currentSpriteId + frameOffset, posX, posY, 0, 0, 0);
                            }
                        }
                        if ((itemValue ^ 0xFFFF) != 0) {
                            String str = null;
                            int offTextId = 13;
                            int onTextId = 12;
                            int textId = actionCodes[itemValue];
                            // Screen 14 maps toggle and action ids to its own label strings and
                            // uses strings 287 and 288 in place of the usual on/off strings 12 and
                            // 13.
                            if (screen == 14) {
                                if (textId == 28) textId = 290;
                                else if (textId == 10) textId = 284;
                                else if (textId == 11) textId = 285;
                                else if (textId == 99) textId = 286;
                                offTextId = 288;
                                onTextId = 287;
                            } else if ((screen == 15) && ((textId == 294))) textId = 293;
                            String str2 = ": ";
                            // Toggle labels are built as name, colon and state. For example,
                            // toggle 10 reads string 10 plus ": " plus the on or off string for
                            // hintsShown.
                            switch (textId) {
                                case 10:
                                    str = (new StringBuffer()).append(getStringAt(textId)).append(str2)
                                            .append(hintsShown ? getStringAt(onTextId) : getStringAt(offTextId)).toString();
                                    break;
                                case 11:
                                    str = (new StringBuffer()).append(getStringAt(textId)).append(str2)
                                            .append(isInputLocked ? getStringAt(onTextId) : getStringAt(offTextId)).toString();
                                    break;
                                case 99:
                                    str = (new StringBuffer()).append(getStringAt(textId)).append(str2)
                                            .append(hintShown ? getStringAt(onTextId) : getStringAt(offTextId)).toString();
                                    break;
                                case 284:
                                    str = (new StringBuffer()).append(getStringAt(textId)).append(str2)
                                            .append(hintsShown ? getStringAt(onTextId) : getStringAt(offTextId)).toString();
                                    break;
                                case 285:
                                    str = (new StringBuffer()).append(getStringAt(textId)).append(str2)
                                            .append(isInputLocked ? getStringAt(onTextId) : getStringAt(offTextId)).toString();
                                    break;
                                case 286:
                                    str = (new StringBuffer()).append(getStringAt(textId)).append(str2)
                                            .append(hintShown ? getStringAt(onTextId) : getStringAt(offTextId)).toString();
                                    break;
                                default:
                                    break;
                            }
                            if ((str != null)) {
                                // The label is centred on the button; a 200 by 60 frame at 300,200
                                // centres it at 400,230.
                                sprites[152].drawText(screenGraphics, str, posX + (labelWidth >> 1),
                                        posY + (buttonHeight >> 1), 3);

                            } else {
                                // Other labels wrap to the frame width. The shared font's style
                                // and line height are changed temporarily and restored afterwards,
                                // because sprites[152] draws every label.
                                int fontStyle = sprites[152].getFrameIndex();
                                if (((textId == 26) || (textId == 83))) sprites[152].setFrameIndex(1);
                                int maxWidth = sprites[LevelTable.levelData[currentSpriteIndex]].getFrameWidth(currentSpriteId);
                                Unit.label = getStringAt(textId);
                                // drawn off screen to measure the label
                                sprites[152].drawText(screenGraphics, Unit.label, 0, -100, 3);
                                // SpriteSheet.textMaxWidth holds the width from the off-screen draw above.
                                // Text wider than the frame wraps and is pushed 5 px down.
                                int textWidth = SpriteSheet.textMaxWidth;
                                int shiftY = 0;
                                if ((textWidth > maxWidth)) shiftY = 5;
                                Unit.labelGlyphs = sprites[152].wrapText(Unit.label, maxWidth, false);
                                int lineHeight = sprites[152].getAscentScaled();
                                sprites[152].lineHeight = lineHeight + 2;
                                sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, posX + (labelWidth >> 1),
                                        posY + (buttonHeight >> 1) + shiftY, 0, 9999, 3, -1);
                                sprites[152].lineHeight = lineHeight;
                                sprites[152].setFrameIndex(fontStyle);
                            }
                        } else if ((itemValue ^ 0xFFFF) == 0)
                            switch (screen) {
                                case 6:
                                    // Ids 107 to 132 draw letters A to Z on the keyboard keys;
                                    // element 6 shows the typed name centred at x 400.
                                    if (elementId >= 107 && elementId < 133) {
                                        String letter;
                                        if ((letter = String.valueOf((char) (65 + (elementId - 107)))) != null) {
                                            sprites[152].drawText(screenGraphics, letter, posX + (labelWidth >> 1),
                                                    posY + (buttonHeight >> 1) + 2, 3);
                                        }
                                        break;
                                    }
                                    if (elementId == 6) {
                                        sprites[152].drawText(screenGraphics, currentDialogue, 400, posY + buttonHeight / 2 + 3, 3);
                                        // blinking cursor after the typed name
                                        if ((System.currentTimeMillis() & 256) != 0L && currentDialogue.length() < 10) {
                                            sprites[152].measureText(currentDialogue, null);
                                            sprites[152].drawText(screenGraphics, "_", (800 + SpriteSheet.textMaxWidth) / 2 + sprites[152].getLineSpacingScaled(),
                                                    posY + buttonHeight / 2 + 3, 3);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                        int hintTextId = -1;
                        switch (screen) {
                            // Screens 9 and 10 show a hint string, wrapped to 330 px and centred
                            // at 400,240 with a temporary line height of 24.
                            case 9:
                                sprites[12].getFrameWidth(6);
                                hintTextId = 248;
                                break;
                            case 10:
                                sprites[12].getFrameWidth(6);
                                hintTextId = 249;
                                break;
                            default:
                                break;
                        }
                        if ((hintTextId != -1)) {
                            sprites[153].setFrameIndex(0);
                            Unit.label = getStringAt(hintTextId);
                            Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 330, false);
                            int lineHeight = sprites[153].getAscentScaled();
                            sprites[153].lineHeight = 24;
                            sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                            sprites[153].lineHeight = lineHeight;
                        }
                        break;
                    case 28:
                        // commandData[5] indexes LevelTable.levelIds and commandData[6]
                        // chooses the animation, which setPosition receives together with -1.
                        int animSlot = commandData[5];
                        int animId = commandData[6];

                        if (sprites[LevelTable.levelIds[animSlot]] == null)
                            setSlotState(LevelTable.levelIds[animSlot], 1, 0, 24);

                        if (sprites[LevelTable.levelIds[animSlot]] != null) {
                            // Each animator is built only once, at the position of the first
                            // matching entry; later entries never move it.
                            if ((LevelTable.levelIds[animSlot] == 2) && ((currentMenu2 == null))) {
                                currentMenu2 = new SoundPlayer(sprites[LevelTable.levelIds[animSlot]],
                                        posX, posY);
                                currentMenu2.setPosition(animId, -1);
                            } else if ((LevelTable.levelIds[animSlot] == 41) && ((backAnim == null))) {
                                backAnim = new SoundPlayer(sprites[LevelTable.levelIds[animSlot]],
                                        posX, posY);
                                backAnim.setPosition(animId, -1);
                            }
                        }

                        // Both animators are drawn once for every kind-28 entry processed, even
                        // entries that refer to other sprites.
                        if (currentMenu2 != null) currentMenu2.draw();
                        if (backAnim != null) backAnim.draw();

                        break;
                    default:
                        break;
                }
            }
        }

        // The title clip starts only after screen 2 has been drawn, and only once while
        // titleMusicPending is set.
        if (screen == 2 && bonusPending) {
            playClip(0, 0, false);
            bonusPending = false;
        }
    }

    // ---- from GameCanvas.11.java ----
/*
 * Paints two full-screen 800x480 info pages onto the shared screenGraphics. paintStory shows the
 * entry chosen by dpadDirection, and paintSelection shows the entry chosen by actionCooldown. Both
 * fill and tile a background, centre a panel frame, and draw portraits. They then lay out a title
 * with font sprite 152 and body text with font sprite 153, overriding each font's line spacing and
 * restoring it afterwards. Portrait subframes come from enemySpawnTable, read as groups of four
 * ints matched against currentLevel4, so screenGraphics, sprites and these tables must be filled
 * before either method runs.
 */

	private static void paintStory() {
		fillPixels(-2145246686);
		drawTiledRect(screenGraphics, 0, 0, 800, 480);
		int bgW = sprites[12].getFrameWidth(0);
		int bgH = sprites[12].getFrameHeight(0);
		// Shift binds looser than minus, so this is (800 - bgW) / 2, which centres the panel; for
		// example, bgW 600 gives x 100.
		sprites[12].drawFrameInternal(screenGraphics, 0, 800 - bgW >> 1, 480 - bgH >> 1, 0, 0, 0);
		// Values of 17 and above pick a sprite 34 frame counting from zero; lower values use the
		// default sprite 21 panel.
		if (dpadDirection >= 17) {
			sprites[34].drawFrameInternal(screenGraphics, dpadDirection - 17, 400, 240, 0, 0, 0);
		} else {
			sprites[21].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);
		}
		int titleW = sprites[12].getFrameWidth(16);
		sprites[12].drawFrameInternal(screenGraphics, 16, 800 - titleW >> 1, 8, 0, 0, 0);
		sprites[15].drawFrameInternal(screenGraphics, buttonReleasedFlags[0] ? 1 : 0, 400, 245, 0, 0, 0);
		if (dpadDirection < 17) {
			int sIdx = dpadDirection;
			int portraitFrame = SpriteIndexTable.spriteG[sIdx];
			// Entries 12 and 13 draw two portraits side by side at x 380 and 420 from consecutive
			// spriteG; entry 12 uses ids 12 and 13, while entry 13 is shifted one on and uses
			// ids 14 and 15.
			if (dpadDirection == 12 || dpadDirection == 13) {
				if (dpadDirection == 13) {
					sIdx++;
					portraitFrame = SpriteIndexTable.spriteG[sIdx];
				}
				int nextFrame = SpriteIndexTable.spriteG[sIdx + 1];
				sprites[portraitFrame].drawFrame(screenGraphics, 14, 0, 380, 225, 0, 0, 0);
				sprites[nextFrame].drawFrame(screenGraphics, 14, 0, 420, 225, 0, 0, 0);
			} else {
				// Above 13 the index skips two, past the extra id used by the pair entries, so
				// dpadDirection 14 reads spriteG[16].
				if (dpadDirection > 13) {
					portraitFrame = SpriteIndexTable.spriteG[sIdx += 2];
				}
				int portraitSubframe = 0;
				int perPage = enemySpawnTable.length / 4;
				// entries are groups of four ints: level, slot, frame, ...
				for (int j = 0; j < perPage; ++j) {
					// The last matching entry wins; if none matches, the subframe stays 0.
					if (currentLevel4 != enemySpawnTable[j << 2] || sIdx != enemySpawnTable[(j << 2) + 1]) continue;
					portraitSubframe = enemySpawnTable[(j << 2) + 2];
				}
				sprites[portraitFrame].setFrameIndex(portraitSubframe);
				sprites[portraitFrame].drawFrame(screenGraphics, 14, 0, 400, 225, 0, 0, 0);
			}
		}
		// Below 17, each entry owns three consecutive strings from 144 (title, description, extra
		// line), so entry 2 uses 150, 151 and 152; from 17 on, each owns two strings from 234, so
		// 18 uses 236 and 237.
		int entryStr = 144 + dpadDirection * 3;
		int descStr = 145 + dpadDirection * 3;
		if (dpadDirection >= 17) {
			entryStr = 234 + (dpadDirection - 17) * 2;
			descStr = 235 + (dpadDirection - 17) * 2;
		}
		Unit.label = GameCanvas.getStringAt(entryStr);
		Unit.labelGlyphs = sprites[152].wrapText(Unit.label, titleW - 15, false);
		int labelLS = sprites[152].getAscentScaled();
		// lineHeight is a field shared by every user of this font, so it is saved first and
		// restored right after drawing.
		sprites[152].lineHeight = 30;
		sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
		sprites[152].lineHeight = labelLS;
		sprites[12].getFrameWidth(6);
		Unit.label = GameCanvas.getStringAt(descStr);
		if (dpadDirection < 17) {
			// The third string of the entry is appended on a new line after the separator text,
			// and drawWrappedText receives it as part of the body.
			Unit.label = new StringBuffer().append(Unit.label).append("\n\\1 ").append(GameCanvas.getStringAt(146 + dpadDirection * 3)).toString();
		}
		int prevFrame = sprites[153].getFrameIndex();
		// Layout runs with frame 0 of sprite 153, and the previous frame is put back afterwards.
		sprites[153].setFrameIndex(0);
		Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 330, false);
		int dataLS = sprites[153].getAscentScaled();
		sprites[153].lineHeight = 24;
		sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 311, 0, 9999, 3, -1);
		sprites[153].lineHeight = dataLS;
		sprites[153].setFrameIndex(prevFrame);
		sprites[152].drawText(screenGraphics, GameCanvas.getStringAt(277), 400, 445, 3);
	}

	private static void paintSelection() {
		fillPixels(-2145246686);
		drawTiledRect(screenGraphics, 0, 0, 800, 480);
		int bgW = sprites[12].getFrameWidth(0);
		int bgH = sprites[12].getFrameHeight(0);
		sprites[12].drawFrameInternal(screenGraphics, 0, 800 - bgW >> 1, 480 - bgH >> 1, 0, 0, 0);
		sprites[21].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);
		int titleW = sprites[12].getFrameWidth(16);
		sprites[12].drawFrameInternal(screenGraphics, 16, 232, 4, 0, 0, 0);
		sprites[15].drawFrameInternal(screenGraphics, buttonReleasedFlags[0] ? 1 : 0, 400, 245, 0, 0, 0);
		int frame1 = -1;
		int frame3 = -1;
		int portraitFrame = -1;
		// Maps actionCooldown to title and body string ids. Cases 0 to 3 step by 4 from 195/196,
		// and cases 7 to 10 step by 4 from 197/198 (8 gives 201/202). Case 4 is fixed at 211/212,
		// and cases 5 and 6 give 213/214 and 215/216. Values outside 0 to 10 leave all three at
		// -1.
		switch (actionCooldown) {
			case 0: 
			case 1: 
			case 2: 
			case 3: {
				portraitFrame = 16;
				frame1 = 195 + (actionCooldown << 2);
				frame3 = 196 + (actionCooldown << 2);
				break;
			}
			case 4: {
				portraitFrame = 16;
				frame1 = 211;
				frame3 = 212;
				break;
			}
			case 7: 
			case 8: 
			case 9: 
			case 10: {
				portraitFrame = 16;
				frame1 = 197 + (actionCooldown - 7 << 2);
				frame3 = 198 + (actionCooldown - 7 << 2);
				break;
			}
			case 5: 
			case 6: {
				portraitFrame = 101 + (actionCooldown - 5);
				frame1 = 211 + (actionCooldown - 4 << 1);
				frame3 = 212 + (actionCooldown - 4 << 1);
				break;
			}
		}
		// Any portrait other than 16 takes this branch, and it draws the level's second spawn
		// entry plus the portrait sprite.
		if (portraitFrame != 16) {
			int[] frame2 = new int[4];
			int[] frame4 = new int[4];
			int entrySize = enemySpawnTable.length / 4;
			int subStageIdx = 0;
			// collect slot and frame of every entry for the current level
			for (int j = 0; j < entrySize; ++j) {
				int enemyLevel = enemySpawnTable[j << 2];
				if (currentLevel4 != enemyLevel) continue;
				frame2[subStageIdx] = enemySpawnTable[(j << 2) + 1];
				frame4[subStageIdx] = enemySpawnTable[(j << 2) + 2];
				++subStageIdx;
			}
			int nPortraitFrame = SpriteIndexTable.spriteG[frame2[1]];
			sprites[nPortraitFrame].setFrameIndex(frame4[1]);
			sprites[nPortraitFrame].drawFrame(screenGraphics, 14, 0, 300, 250, 0, 0, 0);
			// Cases 5 and 6 select sprite 25 frames 55 and 56.
			sprites[25].drawFrameInternal(screenGraphics, 55 + (actionCooldown - 5), 280, 86, 0, 0, 0);
			sprites[21].drawFrameInternal(screenGraphics, 1, 400, 130, 0, 0, 0);
			sprites[portraitFrame].drawFrameInternal(screenGraphics, 0, 486, 180, 0, 0, 0);
		} else {
			sprites[104].drawFrameInternal(screenGraphics, 0, 280, 200, 0, 0, 0);
			// Sprite 16 holds six frames per entry: offset 2 for cases 0 to 4 and offset 5 for
			// cases 7 to 10, counted from 7. So case 3 gives frame 20, and case 8 gives frame 11.
			sprites[portraitFrame].drawFrameInternal(screenGraphics, (actionCooldown > 6 ? actionCooldown - 7 : actionCooldown) * 6 + (actionCooldown > 6 ? 5 : 2), 312, 112, 0, 0, 0);
		}
		Unit.label = GameCanvas.getStringAt(frame1);
		Unit.labelGlyphs = sprites[152].wrapText(Unit.label, titleW - 15, false);
		int labelLS = sprites[152].getAscentScaled();
		sprites[152].lineHeight = 30;
		sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
		sprites[152].lineHeight = labelLS;
		Unit.label = GameCanvas.getStringAt(frame3);
		Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 330, false);
		int dataLS = sprites[153].getAscentScaled();
		sprites[153].lineHeight = 24;
		sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 311, 0, 9999, 3, -1);
		sprites[153].lineHeight = dataLS;
		sprites[152].drawText(screenGraphics, GameCanvas.getStringAt(277), 400, 445, 3);
		// The corner icon shows frame 12 when soundOn[0] is set, and frame 11 otherwise.
		sprites[12].drawFrameInternal(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);
	}

    // ---- from GameCanvas.12.java ----
/*
 * Draws a paged, 12-page help screen and handles the per-phase work of two menu screens, all
 * through static state shared with the rest of the game. drawPage uses bonusCount as the page
 * index and reads that page's title and body strings as a run of indices from gaugeSteps. It lays
 * them out with sprite sheet 153 and places icons beside the text. updateState and
 * checkNameAvailability branch on a phase code: 1 updates and 2 paints, while updateState also
 * uses 0 to reset its fade values and 3 to drop its menu reference. sprites and screenGraphics
 * must be set before any drawing call, and Unit.label and Unit.labelGlyphs are overwritten as
 * scratch space.
 */

    // Draws the current help page: title, page-specific icons and text, and the page number.
    private static void drawPage() {
        // The first string of the page's run is the title and the rest are body lines; for
        // example, if gaugeSteps[3] is 40 and gaugeSteps[4] is 45, the title is string 40 and the
        // body is strings 41 to 44.
        String bigText = getStringAt(gaugeSteps[bonusCount]);
        String[] smallText = new String[gaugeSteps[bonusCount + 1] - gaugeSteps[bonusCount] - 1];
        for (int i = 0; i < smallText.length; i++) {
            // Page 11 keeps its own line breaks, while every other page turns newlines into spaces
            // so that wrapText's 620- or 350-pixel wrap decides where lines break.
            if (bonusCount == 11) {
                smallText[i] = getStringAt(gaugeSteps[bonusCount] + 1 + i);
            } else
                smallText[i] = getStringAt(gaugeSteps[bonusCount] + 1 + i).replace('\n', ' ');
        }
        sprites[152].drawText(screenGraphics, bigText, 400, 89, 3);
        // Saved because most cases force lineHeight to 24; it is restored at the end so other
        // users of sheet 153 keep their spacing.
        int lineSpacing = sprites[153].getAscentScaled();
        switch (bonusCount) {
            case 0:
                // The body is joined into one string, so the whole block is wrapped and drawn as
                // one unit at the same centre point as the title's x.
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + "\n";
                Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                sprites[153].lineHeight = 24;
                sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                break;
            case 1:
                // Five pairs of icons run in two rows 50 pixels apart, at x 100, 150, and so on up
                // to 300; the text goes in a right-hand column at x 540, with 120 pixels between
                // items.
                for (int i = 0; i < 5; i++) {
                    sprites[25].drawFrameInternal(screenGraphics, 52 + i, 100 + i * 50, 105, 0, 0, 0);
                    sprites[34].drawFrameInternal(screenGraphics, 9 + i, 100 + i * 50, 155, 0, 0, 0);
                }
                sprites[25].drawFrameInternal(screenGraphics, 53, 140, 235, 0, 0, 0);
                sprites[34].drawFrameInternal(screenGraphics, 14, 160, 365, 0, 0, 0);
                sprites[34].drawFrameInternal(screenGraphics, 10, 220, 295, 0, 0, 0);
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 350, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 540, 135 + i * 120, 0, 9999, 17, -1);
                }
                break;
            case 2:
                for (int i = 0; i < 6; i++) {
                    sprites[25].drawFrameInternal(screenGraphics, 57 + i, 256 + i * 50, 115, 0, 0, 0);
                }
                int x2 = 0;
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 200 + x2 * 30, 0, 9999, 3, -1);
                    // The next line's y advances by whatever SpriteSheet.wrapBuffer[0] holds after
                    // this draw; if it is 2, the second line is drawn at 200 + 2 * 30 = 260.
                    x2 += SpriteSheet.wrapBuffer[0];
                }
                break;
            case 3:
            case 4:
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + ((i % 2 == 1) ? "\n\n" : "\n");
                Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                sprites[153].lineHeight = 24;
                sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                break;
            case 5:
                int rowCount;
                int offsetY = 0;
                // Only even-indexed lines get an icon. This page needs exactly four body lines:
                // with three, offset[1] is never filled, and with five, index 2 overruns the
                // two-entry arrays and offset3.
                int[] offset = new int[rowCount = smallText.length / 2];
                int[] offset2 = new int[rowCount];
                int[] offset3 = {20, 7};
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 165 + offsetY * 34, 0, 9999, 17, -1);
                    offsetY += SpriteSheet.wrapBuffer[0];
                    if (i % 2 == 0) {
                        int rowCount2;
                        sprites[153].measureText(Unit.label, null);
                        // measureText sets SpriteSheet.textMaxWidth, so the icon sits half the
                        // text's width right of centre plus a margin; for a text width of 200 and
                        // margin 20, the icon x is 400 + 120 = 520.
                        offset[rowCount2 = i / 2] = SpriteSheet.textMaxWidth / 2 + offset3[rowCount2];
                        // Records the y step after the increment, so (offset2 - 1) * 34 points
                        // back to this line's row when the step is 1.
                        offset2[i / 2] = offsetY;
                    }
                }
                sprites[18].drawFrameInternal(screenGraphics, 0, 400 + offset[0], 165 + (offset2[0] - 1) * 34 + 30, 0, 0, 0);
                sprites[19].drawFrameInternal(screenGraphics, 2, 400 + offset[1], 165 + (offset2[1] - 1) * 34, 0, 0, 0);
                break;
            case 6:
                int offsetY2 = 0;
                // Same layout as page 5, with 38-pixel rows and 30-pixel margins; it likewise
                // needs exactly four body lines.
                int[] offset4 = new int[rowCount = smallText.length / 2];
                int[] offset5 = new int[rowCount];
                int[] offset6 = {30, 30};
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 165 + offsetY2 * 38, 0, 9999, 17, -1);
                    offsetY2 += SpriteSheet.wrapBuffer[0];
                    if (i % 2 == 0) {
                        int rowCount3;
                        sprites[153].measureText(Unit.label, null);
                        offset4[rowCount3 = i / 2] = SpriteSheet.textMaxWidth / 2 + offset6[rowCount3];
                        offset5[i / 2] = offsetY2;
                    }
                }
                sprites[16].drawFrameInternal(screenGraphics, 20, 400 + offset4[0], 165 + (offset5[0] - 1) * 38 + 15, 0, 0, 0);
                sprites[16].drawFrameInternal(screenGraphics, 2, 400 + offset4[1], 165 + (offset5[1] - 1) * 38 + 15, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    // Alternate small frames are lifted 10 pixels, which gives a zigzag run of
                    // four frames, 20 pixels apart, to the right of each icon.
                    int bonusCount2 = ((i % 2) == 0) ? -10 : 0;
                    sprites[13].drawFrameInternal(screenGraphics, 9, 400 + offset4[0] + 35 + i * 20, 165 + (offset5[0] - 1) * 38 + bonusCount2 + 15, 0, 0, 0);
                    sprites[13].drawFrameInternal(screenGraphics, 7, 400 + offset4[1] + 35 + i * 20, 165 + (offset5[1] - 1) * 38 + bonusCount2 + 15, 0, 0, 0);
                }
                break;
            case 7:
                int offsetY3 = 0;
                // Three icons are read back, so this page needs exactly six body lines; five
                // leaves offset7[2] out of range, and seven overruns at index 3.
                int[] offset7 = new int[rowCount = smallText.length / 2];
                int[] offset8 = new int[rowCount];
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 110 + offsetY3 * 42, 0, 9999, 17, -1);
                    offsetY3 += SpriteSheet.wrapBuffer[0];
                    if (i % 2 == 0) {
                        int rowCount4;
                        sprites[153].measureText(Unit.label, null);
                        offset7[rowCount4 = i / 2] = SpriteSheet.textMaxWidth / 2 + 30;
                        offset8[i / 2] = offsetY3;
                    }
                }
                sprites[16].drawFrameInternal(screenGraphics, 7, 400 + offset7[0], 110 + (offset8[0] - 1) * 42 + 15, 0, 0, 0);
                sprites[16].drawFrameInternal(screenGraphics, 13, 400 + offset7[1], 110 + (offset8[1] - 1) * 42 + 15, 0, 0, 0);
                sprites[16].drawFrameInternal(screenGraphics, 25, 400 + offset7[2], 110 + (offset8[2] - 1) * 42 + 15, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    int bonusCount3 = ((i % 2) == 0) ? -10 : 0;
                    sprites[13].drawFrameInternal(screenGraphics, 1, 400 + offset7[0] + 35 + i * 20, 110 + (offset8[0] - 1) * 42 + bonusCount3 + 15, 0, 0, 0);
                    sprites[13].drawFrameInternal(screenGraphics, 0, 400 + offset7[1] + 35 + i * 20, 110 + (offset8[1] - 1) * 42 + bonusCount3 + 15, 0, 0, 0);
                    sprites[13].drawFrameInternal(screenGraphics, 2, 400 + offset7[2] + 35 + i * 20, 110 + (offset8[2] - 1) * 42 + bonusCount3 + 15, 0, 0, 0);
                }
                break;
            case 8:
                int offsetY4 = 0;
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 105 + offsetY4 * 30, 0, 9999, 17, -1);
                    offsetY4 += SpriteSheet.wrapBuffer[0];
                }
                break;
            case 9:
                // Sheet 11's settings are changed only around the seven frames and reverted right
                // after, so later draws of sheet 11 are not affected.
                enableFlag(11, false);
                barLayout[11][1] = 150;
                barLayout[11][2] = 1000;
                for (int i = 0; i < 7; i++) {
                    // Odd frames 1, 3, ... 13 are spaced 80 pixels apart from x 160, and every odd
                    // i is 30 pixels lower, so they zigzag.
                    sprites[11].drawFrameInternal(screenGraphics, (i << 1) + 1, 160 + i * 80, 190 + (i % 2) * 30, 0, 0, 0);
                }
                disableFlag(11, false);
                int offsetY5 = 0;
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                    sprites[153].lineHeight = 24;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 272 + offsetY5 * 30, 0, 9999, 3, -1);
                    offsetY5 += SpriteSheet.wrapBuffer[0];
                }
                break;
            case 10:
                for (int i = 0; i < 5; i++) {
                    // The y offsets for the five frames are 0, 55, 115, 55 and 0, so the middle
                    // frame sits lowest and the frames form a curve.
                    int bonusCount4 = (i == 1 || i == 3) ? 55 : ((i == 2) ? 115 : 0);
                    sprites[10].drawFrameInternal(screenGraphics, (i << 1) + 1, 160 + i * 120, 260 + bonusCount4, 0, 0, 0);
                }
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + "\n";
                Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                sprites[153].lineHeight = 24;
                sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 146, 0, 9999, 3, -1);
                sprites[41].drawFrame(screenGraphics, 1, 5, 400, 290, 0, 0, 0);
                break;
            case 11:
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + "\n\n";
                Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 620, false);
                sprites[153].lineHeight = 24;
                sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                break;
        }
        // The page counter is drawn in paint mode 2 and then mode 0 is restored; page 0 shows
        // "1/12".
        sprites[153].setFrameIndex(2);
        sprites[153].drawText(screenGraphics, (bonusCount + 1) + "/" + 12, 700, 380, 3);
        sprites[153].setFrameIndex(0);
        sprites[153].lineHeight = lineSpacing;
    }

    /**
     * Phase 0 resets the fade values and starts clip 0, phase 1 handles input, phase 2 paints, and
     * phase 3 releases the menu.
     */
    private void updateState(int paramInt) {
        if (paramInt == 0) {
            fadeDirection = 1;
            fadeLevel = 0;
            playClip(0, 0, false);
        }
        if (paramInt == 1) {
            // A click or the needsRedraw2 flag moves to level 6 and sets cell 0 for every frame of
            // sheet 2 from 49 upward; the null check skips this when sheet 2 is not loaded.
            if (consumeClick() || needsRedraw2) {
                setLevel(6);
                if (sprites[2] != null) {
                    int frameCount = sprites[2].frameCount;
                    for (int i = 49; i < frameCount; i++) {
                        sprites[2].clearImages(0, i);
                    }
                }
            }
            // Keeps the menu's frame in step with cursorOffset on every update.
            if (currentMenu2 != null)
                currentMenu2.update(cursorOffset);
        }
        if (paramInt == 2) {
            clearScreen(0);
            drawMenuScreen(1);
            // Bit 0x200 of the clock flips every 512 milliseconds, so the prompt from string 15
            // blinks on and off at that rate.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                if (Config.rotated) {
                    setClipRect(screenGraphics, 0, 0, 800, 480, (screenGraphics == screenGraphics), screenHeight);
                } else {
                    setClipRect(screenGraphics, 0, 0, 800, 480, true, screenHeight);
                }
                drawLabel(152, getStringAt(15), 400, 410, 3);
            }
            // String 179 is drawn on every paint, below the blinking prompt.
            drawLabel(152, getStringAt(179), 400, 465, 3);
        }
        if (paramInt == 3) {
            currentMenu2 = null;
        }
    }

    private void checkNameAvailability(int paramInt) {
        if (paramInt == 1) {
            // Compares against every slot name except the last, and stops at the first match. An
            // empty currentDialogue never matches, and currentDialogue must be non-null here.
            for (int i = 0; i < slotNames.length - 1; i++) {
                if ((currentDialogue.length() > 0) && (currentDialogue.equals(slotNames[i]))) {
                    isAnimating = true;
                    break;
                }
                // Cleared after each miss, so the flag ends true only on a match. With one slot
                // name or none the loop never runs, and the flag keeps its old value.
                isAnimating = false;
            }
        }
        if (paramInt == 2) {
            drawMenuScreen(6);
            // String 39 is drawn over menu 6 only while the last phase-1 check found a matching
            // name.
            if (isAnimating) {
                sprites[153].setFrameIndex(2);
                sprites[153].drawText(screenGraphics, getStringAt(39), 635, 126, 3);
                sprites[153].setFrameIndex(0);
            }
        }
    }

    // ---- from GameCanvas.13.java ----
/*
 * Runs two menu screens on a Canvas. Each method takes a mode: 0 sets up, 1 handles one tick of
 * pointer input, and 2 draws. runGameState also takes 4 and 5, which switch the needsRedraw dim
 * overlay. All state lives in static fields shared across the modes, so mode 0 must run before
 * modes 1 and 2 fill or use tab positions and entry counts. handleSaveSlots lets the player pick
 * one of three save slots. runGameState drives four sliding tabs, each with a list of entries
 * whose press and selection flags live in Unit, plus drag-scrolled columns and a confirm button
 * that loads a stage.
 */

	/**
	 * Mode 0 makes the selection consistent: it keeps a named current slot, otherwise it picks the
	 * first named slot. For example, names "", "B", "" with currentLevel3 0 clears all flags and
	 * selects slot 1. If every slot is empty, currentLevel3 is left unchanged and nothing is
	 * highlighted. Mode 1 handles taps and mode 2 draws the three rows.
	 */
	private void handleSaveSlots(int mode)
	{
		if (mode == 0)
		{
			if (currentLevel3 != -1)
			{
				if (slotNames[currentLevel3].length() <= 0)
				{
					for (int i2 = 0; i2 < 3; i2++)
					{
						animationActive[i2] = false;
					}
					for (int i2 = 0; i2 < 3; i2++)
					{
						if (slotNames[i2].length() > 0)
						{
							currentLevel3 = i2;
							animationActive[i2] = true;
							break;
						}
					}
				}
				else
				{
					animationActive[currentLevel3] = true;
					for (int i2 = 0; i2 < 3; i2++)
					{
						if (i2 == currentLevel3) {
							continue;
						}
						animationActive[i2] = false;
					}
				}
			}
			else
			{
				for (int i2 = 0; i2 < 3; i2++)
				{
					animationActive[i2] = false;
				}
				for (int i2 = 0; i2 < 3; i2++)
				{
					if (slotNames[i2].length() > 0)
					{
						currentLevel3 = i2;
						animationActive[i2] = true;
						break;
					}
				}
			}
			// Coming back from name entry (state 36), the menu state returns to 6.
			if (menuState == 36)
			{
				menuState = 6;
			}
		}

		if (mode == 1)
		{
			int slotWidth = sprites[5].getFrameWidth(3);
			int slotHeight = sprites[5].getFrameHeight(3);
			for (int i1 = 0; i1 < 3; i1++)
			{
				// Slot rows are 68 px apart, with hit boxes starting 8 px above the frame; slot 2
				// starts at y 258. Selection happens on release inside the box.
				if (consumeReleaseIn(211, 130 + i1 * 68 - 8, slotWidth + 30, slotHeight + 16))
				{
					currentLevel3 = i1;
					animationActive[i1] = true;

					// an empty slot opens the name entry screen
					if (slotNames[i1].length() <= 0)
					{
						menuState = 36;
						setLevel(35);
					}
					for (int i4 = 0; i4 < 3; i4++)
					{
						if (i4 == i1) {
							continue;
						}
						animationActive[i4] = false;
					}
					// The click sound plays even when the empty slot sends the player to name
					// entry.
					playClip(1, 18, false);
				}
			}
		}

		if (mode == 2)
		{
			drawMenuScreen(7);
			for (int i1 = 0; i1 < 3; i1++)
			{
				// Frame 3 marks the highlighted slot, frame 2 the others; the label is centred at
				// x 400, 24 px below the frame top.
				sprites[5].drawFrameInternal(screenGraphics, animationActive[i1] ? 3 : 2, 226, 130 + i1 * 68, 0, 0, 0);
				if (slotNames[i1].length() > 0) {
					sprites[152].drawText(screenGraphics, slotNames[i1], 400, 154 + i1 * 68, 3);
				}
				else {
					// Empty slots show string 33 instead of a name.
					sprites[152].drawText(screenGraphics, getStringAt(33), 400, 154 + i1 * 68, 3);
				}
			}
		}
	}

	/**
	 * Mode 0 enters the tab screen, mode 1 handles input each tick, mode 2 draws, mode 4 clears
	 * the overlay and moves to level 10, and mode 5 turns the overlay on.
	 */
	private void runGameState(int mode)
	{
		if (mode == 0)
		{
			// Re-entry guard: when phase is already 41 nothing is reset, and state 42 only
			// switches to 41, keeping positions and selections.
			if ((stepInterval == 41) || (menuState == 42))
			{
				if (menuState == 42)
				{
					menuState = 41;
					stepInterval = 41;
				}

				return;
			}
			lastKey = -1;
			dragActive = false;
			stepInterval = 41;
			playClip(0, 8, false);
			itemSpawnX = sprites[13].getFrameWidth(11);
			itemSpawnY = sprites[13].getFrameHeight(11);
			cellX = sprites[13].getFrameWidth(13);
			cellH = sprites[13].getFrameHeight(13);
			projectileSpeed = sprites[37].getFrameHeight(0);
			// The drop-in start above the screen is set only while backgroundY is still 0, so the
			// animation plays once.
			if (backgroundY == 0) {
				backgroundX = (-projectileSpeed);
			}
			// The unit for currentScreen is built once, and only if sprites[85] exists.
			if ((currentScreen == null) && (sprites[85] != null))
			{
				currentScreen = new Unit();
				currentScreen.sprite = new SoundPlayer(sprites[85], 0, 0);
				currentScreen.sprite.setPosition(0, -1);
			}
			// All press, selection and enable flags are cleared so the screen opens with nothing
			// chosen.
			for (int i1 = 0; i1 < Unit.touchFlags.length; i1++)
			{
				Unit.touchFlags[i1] = false;
				Unit.fireFlags[i1] = false;
			}
			for (int i2 = 0; i2 < Unit.hoverFlags.length; i2++)
			{
				Unit.hoverFlags[i2] = false;
				Unit.enabledSlots[i2] = false;
			}
			for (int i3 = 0; i3 < Unit.armedFlags.length; i3++)
			{
				Unit.armedFlags[i3] = false;
				Unit.levelUnlocked[i3] = false;
			}
			for (int i4 = 0; i4 < Unit.buttonDown.length; i4++)
			{
				Unit.buttonDown[i4] = false;
				Unit.canRecruit[i4] = false;
			}
			for (int i5 = 0; i5 < Unit.spawnFlags.length; i5++)
			{
				Unit.spawnFlags[i5] = false;
				Unit.buttonFlags[i5] = false;
			}
			// Fresh arrays are filled from bitmapSizes and dataTable15, so scrolling later shifts
			// only these copies and the start values stay available for snapping back.
			Unit.columnX = new int[4];
			for (int i5 = 0; i5 < Unit.columnX.length; i5++)
				Unit.columnX[i5] = bitmapSizes[i5];
			Unit.laneX = new int[5];
			for (int i5 = 0; i5 < Unit.laneX.length; i5++)
				Unit.laneX[i5] = dataTable15[i5];
			// Counts are rebuilt from zero on every entry and sized like the matching flag arrays,
			// so index i of a count matches entry i.
			shortSpriteOffsets = new short[climbableFlags.length];

			shortSpriteSizes = new short[enemyAwake.length];
			// count the units of each kind in all lists
			for (int i6 = 0; i6 < 4; i6++)
			{
				Unit localHashTableUnit = Unit.units[i6];

				Object localObject = null;
				while (localHashTableUnit != null)
				{
					localObject = localHashTableUnit.nextUnit;
					switch (localHashTableUnit.state)
					{
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						shortSpriteOffsets[(localHashTableUnit.state - 5)] = ((short)(shortSpriteOffsets[(localHashTableUnit.state - 5)] + 1));
						break;
					case 22:
						shortSpriteSizes[localHashTableUnit.classIndex] = ((short)(shortSpriteSizes[localHashTableUnit.classIndex] + 1));
					}

					localHashTableUnit = (Unit)localObject;
				}
			}
		}
		if (mode == 1)
		{
			boolean bool1 = isForegroundDrawn;
			// For example, when backgroundY goes from 7 to 8 the flag turns on and the sound
			// plays; the old value is kept so it plays only on that change.
			isForegroundDrawn = (backgroundY > 7) && (backgroundY < 25);
			extraFlag = (backgroundY >= 32);
			if ((!bool1) && (isForegroundDrawn))
			{
				playClip(1, 23, false);
			}
			// With projectileSpeed 40 the sprite starts at -40 and moves 10 per tick, but not
			// while isForegroundDrawn is set. Once it reaches 520 both counters stop.
			if (backgroundX < 480 + projectileSpeed)
			{
				backgroundY++;
				if (!isForegroundDrawn) {
					backgroundX += (projectileSpeed >> 2);
				}
			}
			updateButtons();
			Object localObject1;
			// hasTargetY blocks all list and tab input; an open Unit menu gets the input instead.
			if ((!hasTargetY) && (!Unit.menuOpen))
			{
				for (int j1 = 0; j1 < 4; j1++)
				{
					Unit localHashTableUnit = Unit.units[j1];
					localObject1 = null;
					while (localHashTableUnit != null)
					{
						localObject1 = localHashTableUnit.nextUnit;
						localHashTableUnit.updateRecruitButton();

						localHashTableUnit = (Unit)localObject1;
					}
				}
				// For each tab position, checks whether the tab there has any flagged entry. Each
				// pass resets the flag and stops at the first true one; tab 2 looks only at its
				// first two flags.
				for (int i3 = 0; i3 < 4; i3++) {
					switch (animationFrameTable[i3])
					{
					case 0:
						for (int i5 = 0; i5 < climbableFlags.length; i5++)
						{
							blockedFlags[i3] = false;
							if (climbableFlags[i5])
							{
								blockedFlags[i3] = true;
								break;
							}
						}
						break;
					case 1:
						for (int i5 = 0; i5 < enemyAwake.length; i5++)
						{
							blockedFlags[i3] = false;
							if (enemyAwake[i5])
							{
								blockedFlags[i3] = true;
								break;
							}
						}
						break;
					case 2:
						blockedFlags[i3] = (deadlyFlags[0] || deadlyFlags[1]);
						break;
					case 3:
						for (int i5 = 0; i5 < achievementDone.length; i5++)
						{
							blockedFlags[i3] = false;
							if (achievementDone[i5])
							{
								blockedFlags[i3] = true;
								break;
							}
						}
					}
				}
				// Drag scrolling is active only when entry 0 of tab 2 is enabled with levelIndex
				// at least 3, or entry 2 of tab 3 is enabled with more than 3 itemRows.
				if ((Unit.canRecruit[0] && (Unit.levelIndex >= 3)) || (Unit.buttonFlags[2] && (Unit.itemRows.length > 3)))
				{
					if ((pointerDown) && (dragX > 248) && (dragX < 760) && (((dragY > 134) && (dragY < 370)) || ((dragY > 426) && (dragY < 480))))
					{
						keyRepeatRate = dragX;
						// dragStarted is set when needsRedraw2 is seen, so the first move of a new
						// press gives a delta of 0 instead of jumping by the gap since the last
						// drag.
						if (dragStarted) {
							fadeAlpha3 = keyRepeatRate;
							dragStarted = false;
						}
						dragDelta = dragX - fadeAlpha3;
						fadeAlpha3 = keyRepeatRate;
						int i5 = 0;
						// Clamps the shift: with bitmapSizes[0] 100, columnX[2] 130 and a delta of
						// -50, the shift becomes -30 and columnX[2] stops at 100. Scrolling right
						// stops when columnX[0] reaches bitmapSizes[0].
						if (dragDelta < 0)
						{
							if (Unit.canRecruit[0] && (Unit.columnX[2] > bitmapSizes[0])) {
								if (Unit.columnX[2] + dragDelta < bitmapSizes[0])
									i5 = -(Unit.columnX[2] - bitmapSizes[0]);
								else
									i5 = dragDelta;

							}
							if (Unit.buttonFlags[2] && (Unit.laneX[2] > dataTable15[0])) {
								if (Unit.laneX[2] + dragDelta < dataTable15[0])
									i5 = -(Unit.laneX[2] - dataTable15[0]);
								else
									i5 = dragDelta;
							}
						}
						else if (dragDelta > 0)
						{

							if (Unit.canRecruit[0] && (Unit.columnX[0] < bitmapSizes[0])) {
								if (Unit.columnX[0] + dragDelta > bitmapSizes[0])
									i5 = bitmapSizes[0] - Unit.columnX[0];
								else
									i5 = dragDelta;
							}
							if (Unit.buttonFlags[2] && (Unit.laneX[0] < dataTable15[0])) {
								if (Unit.laneX[0] + dragDelta > dataTable15[0])
									i5 = dataTable15[0] - Unit.laneX[0];
								else
									i5 = dragDelta;
							}
						}
						// Every column moves by the same amount and the scroll thumb moves the
						// opposite way.
						if (Unit.canRecruit[0]) {
							for (int i6 = 0; i6 < Unit.columnX.length; i6++) {
								Unit.columnX[i6] += i5;
							}
							barOffset -= i5;
						}
						if (Unit.buttonFlags[2]) {
							for (int i6 = 0; i6 < Unit.laneX.length; i6++) {
								Unit.laneX[i6] += i5;
							}
							barOffset -= i5;
						}
					}
					if (needsRedraw2)
					{
						dragStarted = true;
					}
				}
				// With neither scrolling list enabled, positions return to their start values and
				// the thumb returns to x 289, the left edge of the track's inner area.
				if ((!Unit.canRecruit[0]) && (!Unit.buttonFlags[2]))
				{
					if (!Unit.canRecruit[0]) {
						for (int i6 = 0; i6 < Unit.columnX.length; i6++) {
							Unit.columnX[i6] = bitmapSizes[i6];
						}
					}
					if (!Unit.buttonFlags[2]) {
						for (int i6 = 0; i6 < Unit.laneX.length; i6++) {
							Unit.laneX[i6] = dataTable15[i6];
						}
					}
					barOffset = 289;
				}
				// The confirm button looks pressed on a tap or while the drag stays inside it, and
				// it fires only on release inside it.
				if ((featureSixUnlocked) && (screenState == 41))
				{
					if (consumeTap(bufferY[0], bufferY[1], bufferY[2], bufferY[3])) {
						confirmFlags[0] = true;
					}
					else if (pointerDown) {
						confirmFlags[0] = isDragInside(bufferY[0], bufferY[1], bufferY[2], bufferY[3]);
						if (confirmFlags[0]) {
							soundOn[0] = false;
						}
					}
					if (consumeReleaseIn(bufferY[0], bufferY[1], bufferY[2], bufferY[3]))
					{
						confirmFlags[1] = true;
						confirmFlags[0] = false;
						playClip(1, 18, false);
					}
				}
				if (needsRedraw2)
				{
					confirmFlags[0] = false;
					soundOn[0] = false;
				}
				// Without a pointer, the drag coordinates are parked far off-screen, so the drag
				// region and isDragInside tests fail.
				if (!pointerDown)
				{
					dragX = -1000;
					dragY = -1000;
				}
				// Confirming drops the overlay image, stores money in column 7 of the slot's
				// stats, loads that slot's stage and copies baseTable[0] into buildSelect[0]. Both
				// flags are then cleared so this runs once.
				if (confirmFlags[1]) {
					overlayImage = null;
					if (Config.forceGc) {
						System.gc();
					}
					gameMode = 43;
					currentMenu = angleTableA;
					setLevel(4);
					playerStats[currentLevel3][7] = money;
					saveSlot(currentLevel3);
					for (int i3 = 0; i3 < Unit.baseTable[0].length; i3++) {
						Unit.buildSelect[0][i3] = Unit.baseTable[0][i3];
					}
					confirmFlags[0] = false;
					confirmFlags[1] = false;
				}
				for (int i3 = 0; i3 < 4; i3++)
				{
					// At screenState 42 only the tab whose spriteId is 124 responds, and only
					// during tutorialStep 3.
					if (((screenState != 42) || ((screenState == 42) && (phase == 3) && (Unit.spriteIds[i3] - 121 == 3))) && extraFlag)
					{
						// Tab hit box: from 89 px left of the tab position, at y 69, itemSpawnX +
						// 12 wide and itemSpawnY + 16 high. A tap during a slide resets input
						// instead.
						if (consumeTap(comboTimers[i3] - 83 - 6, 69, itemSpawnX + 12, itemSpawnY + 16))
						{
							if (canDrop) {
								Unit.fireFlags[i3] = true;
								for (int i6 = 0; i6 < Unit.fireFlags.length; i6++) {
									if (i6 != i3) {
										Unit.fireFlags[i6] = false;
									}
								}
							}
							else {
								resetInput();
							}
						}
						else if (pointerDown) {
							if (canDrop) {
								Unit.fireFlags[i3] = isDragInside(comboTimers[i3] - 83 - 6, 69, itemSpawnX + 12, itemSpawnY + 16);
							} else {
								resetInput();
							}
						}
						// Releasing a tab starts a slide. With layerCount 100, the tab at 340 and
						// itemSpawnX 112, itemSlotIndex is 240 / 120 = 2, so all tabs move 24 px
						// per tick. Selections in every list are cleared.
						if ((consumeReleaseIn(comboTimers[i3] - 83 - 6, 69, itemSpawnX + 12, itemSpawnY + 16)) && !Unit.touchFlags[i3] && canDrop)
						{
							canDrop = false;
							Unit.touchFlags[i3] = true;
							playClip(1, 18, false);
							itemSlotIndex = ((comboTimers[i3] - layerCount) / (itemSpawnX + 8));
							for (int i6 = 0; i6 < 4; i6++) {
								if (i6 != i3) {
									Unit.touchFlags[i6] = false;
								}
							}
							for (int i6 = 0; i6 < Unit.hoverFlags.length; i6++)
							{
								Unit.hoverFlags[i6] = false;
								Unit.enabledSlots[i6] = false;
							}
							for (int i6 = 0; i6 < Unit.armedFlags.length; i6++)
							{
								Unit.armedFlags[i6] = false;
								Unit.levelUnlocked[i6] = false;
							}

							for (int i6 = 0; i6 < Unit.buttonDown.length; i6++)
							{
								Unit.buttonDown[i6] = false;
								Unit.canRecruit[i6] = false;
							}

							for (int i6 = 0; i6 < Unit.spawnFlags.length; i6++)
							{
								Unit.spawnFlags[i6] = false;
								Unit.buttonFlags[i6] = false;
							}
							// For example, order {2,0,3,1} with tab 3 at position 2 becomes
							// {3,1,2,0}; blockedFlags is rotated by the same amount so it stays
							// aligned with positions.
							for (int i6 = 0; i6 < animationFrameTable.length; i6++) {
								if (animationFrameTable[i6] == i3)
								{
									// rotate the tab order so that the chosen tab comes first
									int moveForward = i6;
									int[] order = animationFrameTable;
									int[] head = new int[moveForward];
									System.arraycopy(order, 0, head, 0, head.length);
									int[] rotated = new int[order.length];
									System.arraycopy(order, moveForward, rotated, 0, rotated.length - moveForward);
									System.arraycopy(head, 0, rotated, rotated.length - moveForward, head.length);

									animationFrameTable = rotated;

									boolean[] flags = blockedFlags;
									boolean flagHead[] = new boolean[moveForward];
									System.arraycopy(flags, 0, flagHead, 0, flagHead.length);
									boolean[] rotatedFlags = new boolean[flags.length];
									System.arraycopy(flags, moveForward, rotatedFlags, 0, rotatedFlags.length - moveForward);
									System.arraycopy(flagHead, 0, rotatedFlags, rotatedFlags.length - moveForward, flagHead.length);

									blockedFlags = rotatedFlags;
								}
							}
						}
					}
					if (Unit.touchFlags[i3])
					{
						// slide the tabs until the chosen one reaches the left edge
						if (comboTimers[i3] > layerCount)
						{
							for (int i4 = 0; i4 < 4; i4++)
							{
								if ((comboTimers[i4] <= layerCount) && (i4 != i3))
								{
									comboTimers[i4] = (comboTimers[4] - itemCount);
									itemCount = 0;
								}
								comboTimers[i4] -= itemSlotIndex * 12;
								if ((comboTimers[i4] < layerCount) && (i4 != i3)) {
									itemCount = (layerCount - comboTimers[i4]);
								}
							}
							// When the chosen tab passes layerCount, all tabs move right by the
							// excess so it lands exactly on layerCount.
							if (comboTimers[i3] <= layerCount)
							{
								int i5 = layerCount - comboTimers[i3];
								for (int i4 = 0; i4 < 4; i4++) {
									comboTimers[i4] += i5;
								}
							}
						}
						else if ((comboTimers[i3] >= layerCount) && (comboTimers[i3] == layerCount)) {
							canDrop = true;
						}
					}
					// Rows of the chosen tab's list start at x 94 and y 133 + i * (cellH + 16). A
					// tap marks a row pressed, a drag tracks the press only within the column, and
					// a release enables the row; at most one row is enabled, and enabling clears
					// its marker flag.
					if (Unit.touchFlags[i3])
					{
						int i5 = 0;
						int i6 = 0;

						switch (i3)
						{
						case 0:
							for (int i4 = 0; i4 < Unit.hoverFlags.length; i4++) {
								if (shortSpriteOffsets[i4] > 0) {
									if (consumeTap(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										Unit.hoverFlags[i4] = true;
										for (int i7 = 0; i7 < Unit.hoverFlags.length; i7++) {
											if (i7 != i4) {
												Unit.hoverFlags[i7] = false;
											}
										}
									}
									else if (pointerDown)
									{
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.hoverFlags[i4] = isDragInside(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										Unit.enabledSlots[i4] = true;
										for (int i7 = 0; i7 < Unit.hoverFlags.length; i7++) {
											if (i7 != i4) {
												Unit.enabledSlots[i7] = false;
											}
										}
										playClip(1, 18, false);
									}
									if (Unit.enabledSlots[i4] && climbableFlags[i4]) {
										climbableFlags[i4] = false;
									}
								}
							}
							break;
						case 1:
							for (int i4 = 0; i4 < Unit.armedFlags.length; i4++)
							{
								int i7 = 0;
								// the fourth entry moves up when the third one is empty
								if ((i4 == 3) && (shortSpriteSizes[(i4 - 1)] <= 0)) {
									i7 = -(cellH + 16);
								}
								if (shortSpriteSizes[i4] > 0)
								{
									if (consumeTap(94, 140 + i4 * (cellH + 16) + i7 - 7, cellX + 16, cellH + 14))
									{
										Unit.armedFlags[i4] = true;
										for (int i8 = 0; i8 < Unit.armedFlags.length; i8++) {
											if (i8 != i4) {
												Unit.armedFlags[i8] = false;
											}
										}
									}
									else if (pointerDown) {
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.armedFlags[i4] = isDragInside(94, 140 + i4 * (cellH + 16) + i7 - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) + i7 - 7, cellX + 16, cellH + 14))
									{

										playClip(1, 18, false);
										Unit.levelUnlocked[i4] = true;
										for (int i8 = 0; i8 < Unit.armedFlags.length; i8++) {
											if (i8 != i4) {
												Unit.levelUnlocked[i8] = false;
											}
										}
									}
									if (Unit.levelUnlocked[i4] && enemyAwake[i4]) {
										enemyAwake[i4] = false;
									}
								}
							}
							break;
						case 2:
							for (int i4 = 0; i4 < Unit.buttonDown.length; i4++) {
								// At screenState 42 no entry of tab 2 takes input.
								if (screenState != 42)
								{
									if (consumeTap(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{

										Unit.buttonDown[i4] = true;
										for (int i8 = 0; i8 < Unit.buttonDown.length; i8++)
										{
											if (i8 != i4) {
												Unit.buttonDown[i8] = false;
											}
										}
									}
									else if (pointerDown) {
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.buttonDown[i4] = isDragInside(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{

										playClip(1, 18, false);
										Unit.canRecruit[i4] = true;
										for (int i8 = 0; i8 < Unit.buttonDown.length; i8++) {
											if (i8 != i4) {
												Unit.canRecruit[i8] = false;
											}
										}
									}
									if (Unit.canRecruit[i4] && deadlyFlags[i4]) {
										deadlyFlags[i4] = false;
									}
								}
							}
							break;
						case 3:
							for (int i4 = 0; i4 < Unit.spawnFlags.length; i4++) {
								// At screenState 42 only entry 0 of tab 3 responds, and only in
								// tutorialStep 4.
								if ((screenState != 42) || ((screenState == 42) && (phase == 4) && (i4 == 0))) {
									if (consumeTap(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										Unit.spawnFlags[i4] = true;
										for (int i8 = 0; i8 < Unit.spawnFlags.length; i8++) {
											if (i8 != i4) {
												Unit.spawnFlags[i8] = false;
											}
										}
									}
									else if (pointerDown) {
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.spawnFlags[i4] = isDragInside(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										playClip(1, 18, false);
										Unit.buttonFlags[i4] = true;
										for (int i8 = 0; i8 < Unit.spawnFlags.length; i8++) {
											if (i8 != i4) {
												Unit.buttonFlags[i8] = false;
											}
										}
									}
									if (Unit.buttonFlags[i4] && achievementDone[i4]) {
										achievementDone[i4] = false;
									}
								}
							}
						}
					}
				}
			}
			else if (Unit.menuOpen)
			{
				Unit.updateMenu(Unit.focus);
			}


			// When needsRedraw2 is seen, pressed looks are cleared while enabled rows and
			// touchFlags stay as they are.
			if (needsRedraw2)
			{
				for (int i2 = 0; i2 < 4; i2++) {
					Unit.fireFlags[i2] = false;
				}
				for (int i2 = 0; i2 < Unit.hoverFlags.length; i2++) {
					Unit.hoverFlags[i2] = false;
				}
				for (int i2 = 0; i2 < Unit.armedFlags.length; i2++) {
					Unit.armedFlags[i2] = false;
				}
				for (int i4 = 0; i4 < Unit.buttonDown.length; i4++) {
					Unit.buttonDown[i4] = false;
				}
				for (int i4 = 0; i4 < Unit.spawnFlags.length; i4++) {
					Unit.spawnFlags[i4] = false;
				}
			}
		}
		if (mode == 2)
		{
			clearScreen(0);

			// SpriteSheet.textMaxWidth is read right after this draw at y -100, off-screen. The title then
			// ends at x 400, where the amount begins.
			sprites[153].drawText(screenGraphics, new StringBuffer().append(getStringAt(141)).append(" ").toString(), 0, -100, 3);
			int wd = SpriteSheet.textMaxWidth;
			sprites[153].setFrameIndex(0);
			sprites[153].drawText(screenGraphics, getStringAt(141), 400 - wd, 14, 6);
			sprites[154].drawText(screenGraphics, new StringBuffer().append(" ").append(formatMoney(money)).toString(), 400, 19, 6);
			if ((featureSixUnlocked) && (screenState == 41))
			{
				sprites[13].drawFrameInternal(screenGraphics, confirmFlags[0] ? 27 : 26, bufferY[0], bufferY[1], 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(142), bufferY[0] + 80, bufferY[1] + 30, 3);
			}
			Graphics graphics = screenGraphics;
			boolean fullClip = !(Config.rotated && graphics != screenGraphics);
			// During a slide, drawing is clipped to x 102 to 800 and y 78 to 480, so tabs moving
			// left vanish before the left margin.
			if (!canDrop) {
				setClipRect(graphics, 102, 78, 698, 402, fullClip, screenHeight);
			} else {
				setClipRect(graphics, 0, 0, 800, 480, fullClip, screenHeight);
			}
			for (int i3 = 0; i3 < animationFrameTable.length; i3++)
			{
				// Tabs are drawn in position order, using frame 12 when pressed or selected.
				// Markers blink because bit 0x400 of the clock flips every 1024 ms.
				sprites[13].drawFrameInternal(screenGraphics, (!Unit.touchFlags[animationFrameTable[i3]]) && (!Unit.fireFlags[animationFrameTable[i3]]) ? 11 : 12, comboTimers[animationFrameTable[i3]], 100, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(Unit.spriteIds[animationFrameTable[i3]]), comboTimers[animationFrameTable[i3]], 100, 3);
				if (blockedFlags[i3] && ((System.currentTimeMillis() & 0x400) != 0L) && canDrop) {
					sprites[37].drawFrameInternal(screenGraphics, 1, comboTimers[animationFrameTable[i3]] + 28, 85, 0, 0, 0);
				}
				// The list is drawn only for the chosen tab once the slide is over; labels sit 30
				// px below the top of each row's hit box.
				if (Unit.touchFlags[animationFrameTable[i3]] && canDrop) {
					switch (animationFrameTable[i3])
					{
					case 0:
						for (int i8 = 0; i8 < Unit.hoverFlags.length; i8++) {
							if (shortSpriteOffsets[i8] > 0)
							{
								sprites[13].drawFrameInternal(screenGraphics, (!Unit.hoverFlags[i8] && !Unit.enabledSlots[i8] ? 13 : 14), 185, 163 + i8 * (cellH + 16), 0, 0, 0);
								sprites[152].drawText(screenGraphics, getStringAt(Unit.sortOrder[i8]), 185, 163 + i8 * (cellH + 16), 3);
								if (climbableFlags[i8] && ((System.currentTimeMillis() & 0x400) != 0L)) {
									sprites[37].drawFrameInternal(screenGraphics, 1, 204, 140 + i8 * (cellH + 16), 0, 0, 0);
								}
							}
						}
						break;
					case 1:
						for (int i10 = 0; i10 < Unit.armedFlags.length; i10++)
						{
							int i8 = 0;
							if ((i10 == 3) && (shortSpriteSizes[(i10 - 1)] <= 0)) {
								i8 = -(cellH + 16);
							}
							if (shortSpriteSizes[i10] > 0)
							{
								sprites[13].drawFrameInternal(screenGraphics, (!Unit.armedFlags[i10] && !Unit.levelUnlocked[i10] ? 13 : 14), 185, 163 + i10 * (cellH + 16) + i8, 0, 0, 0);
								sprites[152].drawText(screenGraphics, getStringAt(Unit.frameIds[i10]), 185, 163 + i10 * (cellH + 16) + i8, 3);
								if (enemyAwake[i10] && ((System.currentTimeMillis() & 0x400) != 0L)) {
									sprites[37].drawFrameInternal(screenGraphics, 1, 204, 140 + i10 * (cellH + 16) + i8, 0, 0, 0);
								}
							}
						}
						break;
					case 2:
						for (int i10 = 0; i10 < Unit.buttonDown.length; i10++) {
							sprites[13].drawFrameInternal(screenGraphics, (!Unit.buttonDown[i10] && !Unit.canRecruit[i10] ? 13 : 14), 185, 163 + i10 * (cellH + 16), 0, 0, 0);
							sprites[152].drawText(screenGraphics, getStringAt(Unit.nameCodes[i10]), 185, 163 + i10 * (cellH + 16), 3);
							if (deadlyFlags[i10] && ((System.currentTimeMillis() & 0x400) != 0L)) {
								sprites[37].drawFrameInternal(screenGraphics, 1, 204, 140 + i10 * (cellH + 16), 0, 0, 0);
							}
						}
						break;
					case 3:
						for (int i10 = 0; i10 < Unit.spawnFlags.length; i10++) {
							sprites[13].drawFrameInternal(screenGraphics, (!Unit.spawnFlags[i10] && !Unit.buttonFlags[i10] ? 13 : 14), 185, 163 + i10 * (cellH + 16), 0, 0, 0);
							sprites[152].drawText(screenGraphics, getStringAt(Unit.iconIds[i10]), 185, 163 + i10 * (cellH + 16), 3);
							if (achievementDone[i10] && ((System.currentTimeMillis() & 0x400) != 0L)) {
								sprites[37].drawFrameInternal(screenGraphics, 1, 204, 140 + i10 * (cellH + 16), 0, 0, 0);
							}
						}
					}
				}
			}
			if (hasTargetY && extraFlag) {
				paintSelection();
			}

			// scroll bar under the list
			if ((Unit.canRecruit[0] && (Unit.levelIndex >= 3)) || (Unit.buttonFlags[2] && (Unit.itemRows.length > 3)))
			{
				if (Unit.canRecruit[0] && (Unit.levelIndex >= 3)) {
					barWidth2 = 504 - (bitmapSizes[2] - bitmapSizes[0]);
				}
				else {
					barWidth2 = 504 - (dataTable15[2] - dataTable15[0]);
				}
				screenGraphics.setColor(8421504);
				drawRectMirrored(screenGraphics, 288, 435, 506, 12);
				drawRectMirrored(screenGraphics, 289, 436, 504, 10);
				fillPixels(0x80000000);
				drawTiledRect(screenGraphics, barOffset, 437, barWidth2, 8);
				drawRectMirrored(screenGraphics, barOffset, 437, barWidth2, 8);
			}
			if (Unit.menuOpen)
			{
				Unit.drawMenu(Unit.focus);
				sprites[12].drawFrameInternal(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);
			}
			if (isForegroundDrawn)
			{
				enableFlag(11, false);
				barLayout[11][2] = 255;
				// Alpha is backgroundY * 6 for backgroundY 11 to 16 and 100 otherwise; backgroundY
				// 12 gives 72 and backgroundY 8 gives 100.
				int alpha = backgroundY > 10 && backgroundY * 6 <= 100 ? backgroundY * 6 : 100;
				barLayout[11][1] = alpha;
			}
			// Flag 11 is enabled only around drawing this one sprite and is disabled right after,
			// so other drawing is unaffected.
			sprites[37].drawFrameInternal(screenGraphics, 0, 400, backgroundX, 0, 0, 0);
			if (isForegroundDrawn) {
				disableFlag(11, false);
			}
			// Mode 5 sets needsRedraw, which dims the whole screen outside screenState 42; mode 4
			// clears it.
			if (exitRequested && (screenState != 42))
			{
				fillPixels(0x80222222);
				drawTiledRect(screenGraphics, 0, 0, 800, 480);
			}
		}
		if (mode == 4)
		{
			exitRequested = false;
			setLevel(10);
		}
		if (mode == 5) {
			exitRequested = true;
		}
	}

    // ---- from GameCanvas.14.java ----
/*
 * Runs a scripted sequence of hint panels driven by runStage, which takes a stage code and keeps
 * all its progress in static fields. Stage 0 resets input, finds four marked units and measures
 * the default bubble size. Stage 1 moves the shared phase counter forward one step when the game
 * reaches the condition that step waits for. Stage 2 draws the panel, bubble or arrow for that
 * phase, and stages 3 to 5 tear down or toggle a dimmed overlay. Stage 0 must run before stages 1
 * and 2, because they use activeLayer, cursorCol and cursorRow; phase 17 or the help button end
 * the sequence through setLevel(43) and setGameState(1).
 */

    // stage: 0 init, 1 update, 2 paint, 3 leave, 4/5 hide/show the dimmed overlay
    private void runStage(int stage){
    // Only set and read in paint case 11, where it holds the button row's y.
    int timer;
	    if(stage==0){
            // The map clip is replayed at most once, because the flag is cleared right after.
            if(isScrollLocked){
                playClip(SONG_MAP, (1 + levelIndex), false);
                isScrollLocked = false;
            }
            // Clears leftover key and pointer state so input from before the sequence cannot
            // trigger its first button.
            lastKey = -1;
            dragActive = false;
            stepInterval = 44;
            gamePaused = true;
            exitRequested = false;
            introDone2 = false;
            // Walks the unit chain from units[1] through nextUnit and takes only units in column
            // 0; states 5, 6, 7 and 16 fill slots A to D. A later match overwrites an earlier one,
            // and a state with no match leaves its slot as it was.
            for (Unit unit = Unit.units[1]; unit != null; unit = unit.nextUnit) {
                if (unit.columnIndex == 0) {
                    if (unit.state == 5) {
                        actorSlotA = unit;
                    } else if (unit.state == 6) {
                        actorSlotB = unit;
                    } else if (unit.state == 7) {
                        actorSlotC = unit;
                    } else if (unit.state == 16) {
                        actorSlotD = unit;
                    }
                }
            }
            // A fresh holder for the marker animation on sprites[85]; paint repositions it and
            // stage 1 advances it every frame.
            activeLayer = new Unit();
            activeLayer.sprite = new SoundPlayer(sprites[85], 0, 0);
            activeLayer.sprite.setPosition(0, -1);
            // Frame 13 is the plain bubble frame drawBubble paints, so its size becomes the layout
            // unit.
            cursorCol = sprites[SPR_MENU].getFrameWidth(13);
            cursorRow = sprites[SPR_MENU].getFrameHeight(13);
            sprites[SPR_FONT].setFrameIndex(0);

        }
    if (stage == 1) {



            // Timer and marker animation advance every frame, whatever the phase.
            updateLevel();
            activeLayer.sprite.update(cursorOffset);

    	    	// Each case only tests its condition and increments phase, so at most one step is
    	    	// taken per frame.
    	    	switch(phase){
    	    	case 0:
    	    		// Step 0 waits until the focus unit's faction becomes 20.
    	    		if (Unit.focusUnit.faction == 20){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 1:
    	    		{
    	    	// Press, drag and release pattern used by every button here: a tap inside lights
    	    	// the button, a drag keeps it lit only while inside, and a release inside latches
    	    	// index 1, clears the highlight and plays the confirm clip.
    	    	if (consumeTap(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	    		audioChannelActive[0]=true;}
    	    	else {
    	    		if (pointerDown){
    	    			audioChannelActive[0]=isDragInside(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H);
    	    		}
    	    	}

    	    	if (consumeReleaseIn(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	    		audioChannelActive[1]=true; audioChannelActive[0]=false;
    	    		playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);}

    	    		}

    	    		if(audioChannelActive[1]){
    	    			audioChannelActive[1] = false;
    	    			phase++;
    	    			// The first release spawns the unit that later steps watch; its action
    	    			// values 2, 4 and 2 drive cases 2 to 4.
    	    			playerActor = Unit.spawn(-11);
    	    		}
    	    		break;
    	    	case 2:
    	    		if (playerActor.action == 2){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 3:
    	    		if (playerActor.action == 4)
    					{
    						phase++;
    					}
    	    		break;
    	    	case 4:
    	    		if (playerActor.action == 2){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 5:
    	    		if (dialogActive){
    	    			phase++;
    	    			// hideHud2 is raised while the dialog of step 6 is open.
    	    			hideHud2 = true;
    	    		}
    	    		break;
    	    	case 6:
    	    		if (!dialogActive){
    	    			phase++;
    	    			aimingActive = false;
    	    		}
    	    		// While the dialog is open, the HUD stays hidden as long as the pan values
    	    		// differ, an audio end time is pending, or either choice flag is set; once all
    	    		// are idle it is shown again.
    	    		hideHud2= (audioPanY != audioPanX || audioEndTime != 0 || choiceA || choiceB)&& true;
    	    		break;

    	    	case 7:
    	    		if (Unit.cachedUnit.linkedUnit != null){
    	    			phase++;
    	    			// Clearing guideBlocked lets paint case 8 show the portal hint again.
    	    			guideBlocked = false;
    	    		}
    	    		break;

    	    	case 8:
    	    		// The inner if has no braces, so the step advances only when the cached unit
    	    		// has no link and the player's faction is BEE_SCOUT; the spawn then replaces
    	    		// playerActor for the next steps.
    	    		if (Unit.cachedUnit.linkedUnit == null)
                    	if(playerActor.faction == BEE_SCOUT){
                    		phase++;
                    		playerActor = Unit.spawn(-11);
                    	}
    	    		// Checked separately from the advance: when the cached unit's group is first
    	    		// in the queue, guideBlocked hides the portal bubble.
    	    		if(Unit.cachedUnit.groupId == Unit.queue[0]){
    	    			guideBlocked = true;
    	    		}
    	    		break;
    	    	case 9:
    	    		if (playerActor.action == 2){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 10:
    	    		// Waits until slot D's faction becomes FACT_SHOOTER (17).
    	    		if(actorSlotD.faction == FACT_SHOOTER){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 11:{
    	        	// Hit box y is 180 + cursorRow - 28, which is 8 px above where paint case 11
    	        	// draws the button (180 + cursorRow - 20); with cursorRow 100 the box starts
    	        	// at 252 and the frame at 260.
    	        	if (consumeTap(DIALOG_L, 180 + cursorRow - 20 - 8, DIALOG_W, DIALOG_H)){
    	        		audioChannelActive[0]=true;}
    	        	else {
    	        		if (pointerDown){
    	        			audioChannelActive[0]=isDragInside(DIALOG_L, 180 + cursorRow - 20 - 8, DIALOG_W, DIALOG_H);
    	        		}
    	        	}

    	        	if (consumeReleaseIn(DIALOG_L, 180 + cursorRow - 20 - 8, DIALOG_W, DIALOG_H)){
    	        		audioChannelActive[1]=true; audioChannelActive[0]=false;
    	        		playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);}

    	        		}
    	    		if(audioChannelActive[1]){
    	    			phase++;
    	    			audioChannelActive[1]=false;
    	    		}
    	    		break;
    	    	case 12:
    				if (dialogActive){
    	    			phase++;
    	    			hideHud2=true;
    	    		}
    				break;
    	    	case 13:
    				// Advances only after the dialog has closed and the player unit is not in
    				// action ACT_STOP.
    				if (!dialogActive){
    					if (playerActor.action != ACT_STOP)
    						phase++;
    				}
    	    		// Once hideHud is set, hideHud2 is cleared in this step.
    	    		if (hideHud) hideHud2=false;
    				break;
    	    	case 14:
    				if (playerActor.action == 2){
    					phase++;
    				}
    				break;
    	    	case 15:
    				if (playerActor.action == 7){
    					phase++;
    					guideBlocked=false;
    				}
    				break;
    	    	case 16:
    				// Same advance test as step 8, but this step also records completion: it sets
    				// column 357 of the current level's stats, sets the unlock flag and saves that
    				// slot.
    				if (Unit.cachedUnit.linkedUnit == null)
    					if(playerActor.faction == BEE_SCOUT){
    						phase++;
    						playerStats[currentLevel3][357]=1;
    						featureOneUnlocked=true;
    						saveSlot(currentLevel3);
    						}
    				if(Unit.cachedUnit.groupId == Unit.queue[0]){
    	    			guideBlocked = true;
    	    		}
    				break;
    	    	case 17:{
    	        	// Final panel button; its release runs the same exit sequence as the help
    	        	// button below.
    	        	if (consumeTap(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	        		audioChannelActive[0]=true;}
    	        	else {
    	        		if (pointerDown){
    	        			audioChannelActive[0]=isDragInside(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H);
    	        		}
    	        	}

    	        	if (consumeReleaseIn(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	        		audioChannelActive[1]=true; audioChannelActive[0]=false;
    	        		playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);}

    	        		}
    	    		if(audioChannelActive[1]){
    	    			// introDone stops all later painting, and phase becomes 18, which no case
    	    			// handles.
    	    			introDone2=true;
    	    			audioChannelActive[1]=false;
    					phase++;
    					// The focus unit is moved to -1,-1 and put in phase 2 before level 43 is
    					// loaded.
    					Unit.focusUnit.posX = -1;
    					Unit.focusUnit.posY = -1;
    	                Unit.focusUnit.setPhase(2);
    	                setLevel(43);
    	                // Copies five stored values from stat columns 37 to 41 into the unit
    	                // cooldown timers; with currentLevel3 at 2, timer 0 gets
    	                // playerStats[2][37].
    	                for (int i = 0; i < 5; i++) {
    	                	Unit.itemStatus[i] = playerStats[currentLevel3][i+37];
    	                }
    	                Unit.itemRows = Unit.collectItems(false);
    	                setGameState(1);
    					}

    	    		break;
    	    	}
    	    	// From step 2 onward a help button at 585,422 (224 by 62) ends the sequence early
    	    	// with the same press and release pattern.
    	    	if (phase>1){
    	    		if (consumeTap(585, 422, 224, 62)){
    	            	helpVisible = true;
    	            }
    				else {
    					if (pointerDown){
    						helpVisible = isDragInside(585, 422, 224, 62);
    					}
    				}
    								
    				if (consumeReleaseIn(585, 422, 224, 62)){
    					bulletAlive[3]=true;
    					helpVisible=false;
    					playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);
    				}
    							
    				// The early exit calls resetScene first and then saves completion like step
    				// 16, but it does not copy cooldown timers or collect stars as step 17 does.
    				if(bulletAlive[3]){
    					resetScene();
    					Unit.focusUnit.posX = -1;
    					Unit.focusUnit.posY = -1;
    	                Unit.focusUnit.setPhase(2);
    	                setLevel(43);
    	                setGameState(1);
    	                bulletAlive[3]=false;
    	                introDone2=true;
    	                playerStats[currentLevel3][357]=1;
    	                featureOneUnlocked=true;
    	                saveSlot(currentLevel3);
    				}

    	    	} 
    			// General input runs after the step logic, so a button's release is handled by the
    			// switch above before updateButtons sees the frame.
    			updateButtons();
    		// A redraw request or a click consumed elsewhere drops both highlights, unless a
    		// dialog is open.
    		if ((needsRedraw2 || consumeClick())&& !dialogActive) {
    			audioChannelActive[0] = false;
                helpVisible = false;
            }
            
        }
        if (stage==2){
        	// After the exit, paint skips everything, including the help button and the overlay.
        	if (introDone2) return;
        	paintFrame();
            // The font size is saved here and restored after the switch, because several cases
            // change it.
            int font0 = sprites[SPR_FONT].getAscentScaled();
            {
        	// % binds tighter than <<, so tmr is (frameCount % 10) * 2, an even value from 0 to
        	// 18. blinkPhase flips whenever it is 0, and while blinkPhase is false tmr becomes 10
        	// - tmr; for example frameCount 13 gives 6, or 4 when flipped. The arrows add it to x
        	// and y so they bob diagonally.
        	int tmr=frameCount%10<< 1;
        	if (tmr==0){
        		blinkPhase=!blinkPhase;
        	}
        	if (!blinkPhase){
        		tmr=10-tmr;
        	}
            switch (phase){
            case 1:
				// Full-screen panel: frames 0 and 1 of the menu sprite, a toggle frame that
				// reflects the pressed highlight, and title and hint lines at y 40 and 445.
				sprites[SPR_MENU].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
				sprites[SPR_MENU].drawFrameInternal(screenGraphics, 1, ALERT_CENTER_X - 168, ALERT_CENTER_Y - 236, 0, 0, 0);
				sprites[SPR_TOGGLES].drawFrameInternal(screenGraphics, (audioChannelActive[0] ? 1 : 0),ALERT_CENTER_X, ALERT_CENTER_Y, 0, 0, 0);
				sprites[152].drawText(screenGraphics,getStringAt(VOLUME_TITLE), ALERT_CENTER_X, 40, VISUALEFFECTTEXT_JUSTIFY_CENTER);
				sprites[152].drawText(screenGraphics,getStringAt(VOLUME_HINT), ALERT_CENTER_X, 445, VISUALEFFECTTEXT_JUSTIFY_CENTER);
				sprites[SPR_MENU].getFrameWidth(0);
				Unit.label = getStringAt(VOLUME_LABEL);
                // The label is laid out at width ALERT_W - 70 = 330, then drawn at font size 30,
                // centred on 400,240.
                Unit.labelGlyphs = sprites[SPR_FONT].wrapText(Unit.label,  ALERT_W-70, false);
                   sprites[SPR_FONT].lineHeight=30;
    	                sprites[SPR_FONT].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, ALERT_CENTER_X, ALERT_CENTER_Y, 0, 9999, 3, -1);
            
        	break;
        	case 2:
        	    // The bubble appears only while the player's faction is 3. With no selection, the
        	    // marker is placed 50 px above the player; otherwise a caption-less bubble is
        	    // drawn 50 px right and 70 px lower.
        	    if (playerActor.faction == 3){
	                if (Unit.activeUnit == null){
	                	activeLayer.sprite.x = playerActor.posX;
	                	activeLayer.sprite.y = playerActor.posY - 50;
	                	activeLayer.sprite.draw();
	                	drawBubble(309, 310, 300, 150);
	                }else{
	                	drawBubble(-1, 310, 300+50, 150+70);
	                }
        	    }
	                
	                	// The bobbing arrow (frame 8 of sprites[34]) sits 100 px left and 60 px
	                	// above slot A until the player's faction is 2.
	                	if(playerActor.faction != 2){
	                		sprites[34].drawFrameInternal(screenGraphics, 8, actorSlotA.posX -100 + tmr, actorSlotA.posY - 60 + tmr, 0, 0, 0);
	                	}
        	      
        	    
	        break;
        	case 3:
        		// The attack hint shows only while the player unit is in action 2 and slot A's
        		// group is not first in the queue.
        		if (playerActor.action == 2 && actorSlotA.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.draw();
	                drawBubble(TITLE_ATTACK, BODY_ATTACK, 110, 70);
        		}
        		
        	    
	        
        	break;
        	case 4:
        	        if (Unit.activeUnit == null){
        	        	activeLayer.sprite.x = playerActor.posX;
                    	activeLayer.sprite.y = playerActor.posY - 50;
                    	activeLayer.sprite.draw();
        	        	drawBubble(TITLE_ATTACK2, BODY_ATTACK2, 110, 70);
        	        }else{
        	        	drawBubble(-1, 316, 420, 220);
        	        }
        	        
        	    // The arrow on slot B is drawn during the whole step, whether or not the bubble
        	    // shows.
        	    sprites[34].drawFrameInternal(screenGraphics, 8, actorSlotB.posX - 100 + tmr, actorSlotB.posY - 60 + tmr, 0,0, 0);
	        break;
        	case 5:
        		if (actorSlotB.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.draw();
	                drawBubble(TITLE_FIELD, BODY_FIELD, 220, 30);
        		}
        	
        		
        		
	        break;
        	case 6:
	        
        	if (!hideHud){
	        	// Bubble centred across the 800 px width and then moved 200 px left, 5 px above
	        	// the 480 px bottom edge; with cursorCol 300 and cursorRow 100, x is 50 and y is
	        	// 375.
	        	drawBubble(-1, BODY_SUCCESS, (800 - cursorCol) / 2-200, 480  - cursorRow - 5);
	        }

        	// The controls bubble sits 10 px from the right edge and is vertically centred. It
        	// appears only when all audio and choice state is idle, and aimingActive is set on
        	// each frame it is drawn.
        	if (audioPanY == audioPanX && audioEndTime == 0 && !choiceA && !choiceB){
	        	drawBubble(TITLE_CONTROLS, BODY_CONTROLS, 800  - cursorCol -10, (480  - cursorRow)/2);
	        	aimingActive = true;
        		}
	        	
        		
        	break;
        	case 7:
        	if(playerActor.faction == FACT_PLAYLIB){
        	                
        	drawBubble(-1, SUBMENU_NAME, 100, 10);
        	}
        	break;
        	case 8:
        		// The portal hint follows the cached unit, not the player, and is hidden once
        		// guideBlocked is set by the update switch.
        		if (Unit.cachedUnit.groupId != Unit.queue[0] && !guideBlocked){
        			activeLayer.sprite.x = Unit.cachedUnit.posX;
                	activeLayer.sprite.y = Unit.cachedUnit.posY - 50;
                	activeLayer.sprite.draw();
        			drawBubble(PORTAL_TITLE  , PORTAL_BODY, 210, 130);
        			
        		}

	        
        	break;
        	case 9:
        		if (playerActor.action == 1){
        			sprites[34].drawFrameInternal(screenGraphics, 8, actorSlotB.posX - 100 + tmr, actorSlotB.posY - 60 + tmr, 0, 0, 0);
			        if (Unit.activeUnit == null){
			        	activeLayer.sprite.x = playerActor.posX;
	                	activeLayer.sprite.y = playerActor.posY - 50;
	                	activeLayer.sprite.draw();
				        drawBubble(-1, 324, 520-110, 320-80);
			        }else{
			        	drawBubble(-1, BUTTON_BODY, 380, 210);
			        }
		        }
        	break;
        	case 10:
        		// Slot D gets one of two hints depending on whether its faction is 16, with the
        		// marker 20 px or Unit.panelLift above it.
        		if (actorSlotD.faction != 16){
        			activeLayer.sprite.x = actorSlotD.posX;
                	activeLayer.sprite.y = actorSlotD.posY - 20;
                	activeLayer.sprite.draw();
        		drawBubble(EASY_TITLE, EASY_BODY, 15, 180);
        		}
				else {
					activeLayer.sprite.x = actorSlotD.posX;
                	activeLayer.sprite.y = actorSlotD.posY - Unit.panelLift;
                	activeLayer.sprite.draw();
        			drawBubble(ATTACKUP_TITLE, ATTACKUP_BODY, 300, 30);
        		}
        		
        	break;
        	case 11:
        		// Button row y, matching the hit box test in update case 11 except for its 8 px
        		// offset.
        		timer = (180 + cursorRow - 20);
        			drawBubble(EFFECT_TITLE, EFFECT_BODY, 15, 180);
        			// Frame 7, or 8 while pressed, is the button; its hint text is centred at x
        			// 178, 23 px below the frame's y.
        			sprites[SPR_MENU].drawFrameInternal(screenGraphics, 7+ (audioChannelActive[0] ? 1 : 0) ,100, timer, 0, 0, 0);
        			sprites[152].drawText(screenGraphics, getStringAt(EFFECT_HINT), 178, timer + 23, VISUALEFFECTTEXT_JUSTIFY_CENTER);
        			
        		
        	break;
        	case 12:
        		if (actorSlotB.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.draw();
        		drawBubble(EATING_TITLE, EATING_BODY, 400, 90);
        		}
        	break;
        	case 13:
        		if (!hideHud){
	        	drawBubble(-1, MANUAL_INITIAL, (800 - cursorCol) / 2-200, 480  - cursorRow - 5);
        	}
        		// Without the choice checks of step 6, this bubble depends only on the pan values
        		// and the audio end time.
        		if (audioPanY == audioPanX && audioEndTime == 0)
        			drawBubble(MANUAL_TITLE, MANUAL_BODY, 800  - cursorCol -10, (480  - cursorRow)/2);
	        break;
        	case 14:
        		if (Unit.activeUnit == null){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.draw();
	        	drawBubble(GUARD_TITLE, 333, 300, 10);
        		}else{
	        		drawBubble(-1, GUARD_BODY, 350, 15);
        		}
        		// In this step the arrow uses frame 7, sits to the right of slot C and bobs up and
        		// right instead of down and right.
        		sprites[34].drawFrameInternal(screenGraphics, 7, actorSlotC.posX + 45 + tmr, actorSlotC.posY -70 - tmr, 0,0, 0);
	        break;
        	case 15:
        		if (playerActor.action == 2 && actorSlotC.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.draw();
                	drawBubble(SUPPORT_TITLE, SUPPORT_BODY, 165, 90);
        		}
        		
        	break;
        	case 16:
        		if (Unit.cachedUnit.groupId != Unit.queue[0] && !guideBlocked){
        			activeLayer.sprite.x = Unit.cachedUnit.posX;
                	activeLayer.sprite.y = Unit.cachedUnit.posY - 50;
                	activeLayer.sprite.draw();
	        	drawBubble(PORTAL2_TITLE, PORTAL2_BODY, 210, 130);
        		}
    	    	
	        break;
        	case 17:
					sprites[SPR_MENU].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
					sprites[SPR_MENU].drawFrameInternal(screenGraphics, 1, ALERT_CENTER_X - 168, ALERT_CENTER_Y - 236, 0, 0, 0);
					sprites[SPR_TOGGLES].drawFrameInternal(screenGraphics, (audioChannelActive[0] ? 1 : 0),ALERT_CENTER_X, ALERT_CENTER_Y, 0, 0, 0);
					sprites[152].drawText(screenGraphics,getStringAt(GRAPHICS_TITLE), ALERT_CENTER_X, 40, VISUALEFFECTTEXT_JUSTIFY_CENTER);
					sprites[152].drawText(screenGraphics,getStringAt(GRAPHICS_HINT), ALERT_CENTER_X, 445, VISUALEFFECTTEXT_JUSTIFY_CENTER);
					sprites[SPR_MENU].getFrameWidth(0);
					Unit.label = getStringAt(GRAPHICS_LABEL);
                    sprites[SPR_FONT].lineHeight=30;
                    // Unlike case 1, the label is wrapped with drawWrappedText at width 330 and a
                    // 25 px line height.
                    drawWrappedText(Unit.label, sprites[SPR_FONT], 0, ALERT_CENTER_X, ALERT_CENTER_Y, ALERT_W-70, 25, VISUALEFFECTTEXT_JUSTIFY_CENTER);
	        break;
            }
        	}

    	    	// Restored after the switch, because cases 1 and 17 set the font size to 30.
    	    	sprites[SPR_FONT].lineHeight=font0;
    			if (phase > 1){
    				// Help button frame 17, or 18 while pressed, with its label centred at
    				// 697,453; it is drawn only where update case handling accepts it, phase above
    				// 1.
    				sprites[SPR_MENU].drawFrameInternal(screenGraphics, HELP_BUTTON + (helpVisible ? 1 : 0),600, 430, 0, 0, 0);
    				sprites[152].drawText(screenGraphics, getStringAt(HELP_LABEL),697, 480-27, VISUALEFFECTTEXT_JUSTIFY_CENTER);
    			}
        
	    	// Stage 5 sets this flag, and then every frame ends with a half-transparent dark fill
	    	// (alpha 0x80) over the whole 800 by 480 area.
	    	if (exitRequested){
				fillPixels(0x80222222);
	    		drawTiledRect(screenGraphics, 0, 0, 800, 480);
	    	}

            
        }
        if(stage==3){
        	 
        	// Leaving while the overlay is up keeps the scene, so stage 4 can hide the overlay and
        	// resume without running stage 0 again.
        	if (!exitRequested) resetScene();
        }
        if(stage==4){
        	exitRequested=false;
        }
        if(stage==5){
        	exitRequested=true;
        }
    }

    /**
     * Releases every actor reference and the marker and clears the HUD and dialog flags; after
     * this, stages 1 and 2 need stage 0 again.
     */
    private static void resetScene(){
    	resetLevel();
    	Unit.activeUnit = null;
        playerActor = null;
        actorSlotA = null;
        actorSlotB = null;
        actorSlotC = null;
        actorSlotD = null;
        activeLayer = null;
        aimingActive = false;
        hideHud2 = false;
        dialogActive = false;
    }

    /**
     * A negative caption draws the body only. The bubble uses frame 13 at the size measured in
     * stage 0; only in phase 7 with screenState 42 it uses frame 14 and that frame's own size.
     */
    private static void drawBubble(int caption, int body, int x, int y){
    	int font0=sprites[SPR_FONT].getAscentScaled();
    	int w,h;

    	w = cursorCol;
    	h = cursorRow;
        if (phase==7 && screenState == 42){
        	sprites[SPR_MENU].drawFrameInternal(screenGraphics, 14, x, y, 0, 0, 0);
        	w = sprites[SPR_MENU].getFrameWidth(14);
	        h = sprites[SPR_MENU].getFrameHeight(14);}else{
	        sprites[SPR_MENU].drawFrameInternal(screenGraphics, 13, x, y, 0, 0, 0);
	    }
    	// Bubble text is always drawn at font size 25, and the caller's size is restored at the
    	// end.
    	sprites[SPR_FONT].lineHeight=25;
    	int xt, yt;
        // Text is centred horizontally at x + w/2, and without a caption the body is centred
        // vertically at y + h/2.
        xt = x + w / 2;
        yt = y + h / 2;
        // With a caption, the caption sits at y + 17 and the body is centred in the remaining
        // height; y 70 with h 100 gives 70 + 17 + 41 = 128. In phase 11 of screenState 44, 10 px
        // less height is used.
        if (caption>=0){
            sprites[SPR_FONT].drawText(screenGraphics, getStringAt(caption), xt, y + 17, VISUALEFFECTTEXT_JUSTIFY_CENTER);
        	if((screenState==44 && phase==11)){
        		yt=y+17+(h-10-17)/2;
        	}else{ 
        		yt=y+17+(h-17)/2;
        	}
        } 
	        
	    // The body wraps at the bubble width minus ALERT_TEXT/5, which is 20 px, with a 25 px line
	    // height.
	    drawWrappedText(getStringAt(body), sprites[SPR_FONT], 0, xt, yt, w - ALERT_TEXT/5, 25, VISUALEFFECTTEXT_JUSTIFY_CENTER);
	    
	    
	    

        sprites[SPR_FONT].lineHeight=font0;
	}

    // ---- from GameCanvas.15.java ----
/*
 * Runs a scripted touch tutorial, a sound and vibration option screen and a snapshot of one player
 * slot's unit stats on an 800x480 canvas. Each screen method is called with a phase number: 0 sets
 * up static state, 1 reads pointer or key input and advances that state, and 2 draws from it. All
 * state lives in static fields shared between calls, so phase 0 must run before phases 1 and 2.
 * Buttons follow one pattern: a press or a drag inside a rectangle lights buttonStates[0], and a
 * release latches buttonStates[1], which the same update consumes.
 */

	// Tutorial screen: 0 initialises, 1 updates, 2 draws
	private void tutorialScreen(int mode) {
		if (mode == 0) {
			// The early return keeps a second initialisation from restarting runGameState and the
			// step timer once the tutorial state is already set.
			if (stepInterval == 42) {
				return;
			}
			runGameState(0);
			stepInterval = 42;
			gamePaused = true;
			// Frame 13's height moves the button rectangles and drawings of steps 2 and 5 down by
			// the same amount.
			cursorCol = sprites[12].getFrameWidth(13);
			cursorRow = sprites[12].getFrameHeight(13);
			musicStartTime = System.currentTimeMillis();
		}
		if (mode == 1) {
			runGameState(1);
			switch (phase) {
			case 0:
				// Step 0 waits until introOffset passes 480 and at least one second has gone by
				// since initialisation or the last timer reset.
				if (backgroundX > 480 && System.currentTimeMillis() - musicStartTime > 1000L) {
					phase++;
				}
				break;
			case 1:
				// The same rectangle is tested for press, hold and release, so the highlight
				// follows a drag and the step advances only on release.
				if (consumeTap(203, 366, 394, 121)) {
					audioChannelActive[0] = true;
				} else if (pointerDown) {
					audioChannelActive[0] = isDragInside(203, 366, 394, 121);
				}
				if (consumeReleaseIn(203, 366, 394, 121)) {
					audioChannelActive[1] = true;
					audioChannelActive[0] = false;
				}
				if (audioChannelActive[1]) {
					audioChannelActive[1] = false;
					phase++;
					playClip(1, 18, false);
				}
				break;
			case 2:
				// The rectangle top is 180 + buttonHeight - 28; with buttonHeight 62 it is 214,
				// eight pixels above the drawn button at 222.
				if (consumeTap(308, 180 + cursorRow - 20 - 8, 187, 62)) {
					audioChannelActive[0] = true;
				} else if (pointerDown) {
					audioChannelActive[0] = isDragInside(308, 180 + cursorRow - 20 - 8, 187, 62);
				}
				if (consumeReleaseIn(308, 180 + cursorRow - 20 - 8, 187, 62)) {
					audioChannelActive[1] = true;
					audioChannelActive[0] = false;
				}
				if (audioChannelActive[1]) {
					phase++;
					playClip(1, 18, false);
					audioChannelActive[1] = false;
				}
				break;
			case 3:
				for (int i = 0; i < 4; i++) {
					// Step 3 waits for one of the four key slots to be held with a code of 124,
					// that is 121 + 3.
					if (Unit.touchFlags[i] && Unit.spriteIds[i] - 121 == 3) {
						phase++;
					}
				}
				break;
			case 4:
				for (int i = 0; i < 4; i++) {
					// Step 4 needs the same key held while entry 0 of its list (Unit.buttonFlags[0])
					// is chosen.
					if (Unit.touchFlags[i] && Unit.spriteIds[i] - 121 == 3 && Unit.buttonFlags[0]) {
						phase++;
					}
				}
				break;
			case 5:
				if (consumeTap(510, 130 + cursorRow - 20 - 8, 187, 62)) {
					audioChannelActive[0] = true;
				} else if (pointerDown) {
					audioChannelActive[0] = isDragInside(510, 130 + cursorRow - 20 - 8, 187, 62);
				}
				if (consumeReleaseIn(510, 130 + cursorRow - 20 - 8, 187, 62)) {
					audioChannelActive[1] = true;
					audioChannelActive[0] = false;
				}
				if (audioChannelActive[1]) {
					phase++;
					playClip(1, 18, false);
					audioChannelActive[1] = false;
				}
				break;
			case 6:
				// Step 6 waits for a world event to be active with the current world in state 11.
				if (Unit.menuOpen && Unit.focus.state == 11) {
					phase++;
				}
				break;
			case 7:
				// Once the event ends, entry 362 of the slot is set to 1 and the slot is saved,
				// and the timer restarts for step 8.
				if (!Unit.menuOpen) {
					phase++;
					musicStartTime = System.currentTimeMillis();
					playerStats[currentLevel3][362] = 1;
					featureSixUnlocked = true;
					saveSlot(currentLevel3);
				}
				break;
			case 8:
				// For the first second of step 8, resetInput is called and the method returns, so
				// the skip and back handling below is also skipped.
				if (System.currentTimeMillis() - musicStartTime < 1000L) {
					resetInput();
					return;
				}
				if (consumeTap(203, 366, 394, 121)) {
					audioChannelActive[0] = true;
				} else if (pointerDown) {
					audioChannelActive[0] = isDragInside(203, 366, 394, 121);
				}
				if (consumeReleaseIn(203, 366, 394, 121)) {
					audioChannelActive[1] = true;
					audioChannelActive[0] = false;
				}
				if (audioChannelActive[1]) {
					audioChannelActive[1] = false;
					phase++;
					playClip(1, 18, false);
					setLevel(41);
				}
				break;
			default:
				break;
			}
			// skip button, available until the last step
			if (phase < 8) {
				// Releasing skip ends any world event and does the same completion marking and
				// save as step 7 before leaving, with 42 stored as the return state.
				if (consumeTap(585, 422, 224, 62)) {
					helpVisible = true;
				} else if (pointerDown) {
					helpVisible = isDragInside(585, 422, 224, 62);
				}
				if (consumeReleaseIn(585, 422, 224, 62)) {
					helpVisible = false;
					Unit.menuOpen = false;
					playClip(1, 18, false);
					playerStats[currentLevel3][362] = 1;
					featureSixUnlocked = true;
					saveSlot(currentLevel3);
					setLevel(41);
					menuState = 42;
				}
			}
			// Cancel or back only removes the highlight; it does not change the step.
			if (needsRedraw2 || consumeClick()) {
				audioChannelActive[0] = false;
			}
		}
		if (mode == 2) {
			runGameState(2);
			// The colour of sprite 153 is restored once this frame's drawing is done.
			int savedColor = sprites[153].getAscentScaled();
			// bounce offset for the pointing hand
			int bounce = frameCount % 10 << 1;
			if (bounce == 0) {
				blinkPhase = !blinkPhase;
			}
			if (!blinkPhase) {
				bounce = 10 - bounce;
			}
			switch (phase) {
			case 1: {
				sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
				sprites[12].drawFrameInternal(screenGraphics, 1, 232, 4, 0, 0, 0);
				sprites[15].drawFrameInternal(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(357), 400, 40, 3);
				sprites[152].drawText(screenGraphics, getStringAt(359), 400, 445, 3);
				sprites[12].getFrameWidth(0);
				drawWrappedText(getStringAt(358), sprites[153], 0, 400, 240, 330, -1, 3);
				break;
			}
			case 2: {
				// Drawn 8 pixels below the top of the step 2 rectangle.
				int buttonY = 180 + cursorRow - 20;
				drawBubble(-1, 360, 238, 180);
				sprites[12].drawFrameInternal(screenGraphics, 7 + (audioChannelActive[0] ? 1 : 0), 323, buttonY, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(361), 401, buttonY + 23, 3);
				break;
			}
			case 3: {
				drawBubble(-1, 366, 238, 180);
				sprites[34].drawFrameInternal(screenGraphics, 8, bounce + 560, bounce + 10, 0, 0, 0);
				break;
			}
			case 4: {
				drawBubble(-1, 367, 300, 180);
				sprites[34].drawFrameInternal(screenGraphics, 8, bounce + 15, bounce + 90, 0, 0, 0);
				break;
			}
			case 5: {
				int buttonY = 130 + cursorRow - 20;
				drawBubble(-1, 368, 440, 130);
				sprites[12].drawFrameInternal(screenGraphics, 7 + (audioChannelActive[0] ? 1 : 0), 525, buttonY, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(369), 603, buttonY + 23, 3);
				break;
			}
			case 6: {
				drawBubble(-1, 370, 440, 130);
				sprites[34].drawFrameInternal(screenGraphics, 8, bounce + 308, bounce + 320, 0, 0, 0);
				break;
			}
			case 7: {
				drawBubble(-1, 371, 100, 343);
				sprites[34].drawFrameInternal(screenGraphics, 7, bounce + 340, 260 - bounce, 0, 0, 0);
				break;
			}
			case 8: {
				sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
				sprites[12].drawFrameInternal(screenGraphics, 1, 232, 4, 0, 0, 0);
				sprites[15].drawFrameInternal(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(372), 400, 40, 3);
				sprites[152].drawText(screenGraphics, getStringAt(374), 400, 445, 3);
				sprites[12].getFrameWidth(0);
				drawWrappedText(getStringAt(373), sprites[153], 0, 400, 240, 330, -1, 3);
				break;
			}
			default:
				break;
			}
			// The skip button is drawn under the same step limit that enables its input.
			if (phase < 8) {
				sprites[12].drawFrameInternal(screenGraphics, 17 + (helpVisible ? 1 : 0), 600, 430, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(305), 697, 453, 3);
			}
			sprites[153].lineHeight = savedColor;
			if (exitRequested) {
				// With the overlay shown, the whole 800x480 screen is dimmed and flushed at once.
				fillPixels(-2145246686);
				drawTiledRect(screenGraphics, 0, 0, 800, 480);
			}
		}
		if (mode == 3) {
			runGameState(3);
		}
		if (mode == 4) {
			exitRequested = false;
			setLevel(10);
		}
		if (mode == 5) {
			exitRequested = true;
		}
	}

	// Option screen: 0 initialises, 1 updates, 2 draws
	private void optionScreen(int phase) {
		if (phase == 0) {
			// The initial cursor follows the current sound setting: 0 when on, 1 when off.
			setItemList(-1, optionItems, 9);
			cameraX = musicOn ? 0 : 1;
			setSoftKeys(304, 297, false);
			fadeDirection = 1;
			fadeLevel = 0;
			needsRedraw = true;
		}
		if (phase == 1) {
			moveSelection();
			int key = lastPressedKey();
			if (forcedAction != -1) {
				key = forcedAction;
			}
			// Keys 18, 5 and 11 confirm the entry under the cursor; key 19 leaves without a
			// change; both only set the pending states, which are not applied here.
			if (key != 18 && key != 5 && key != 11) {
				if (key == 19) {
					pendingAction = 4;
					gameMode = 11;
				}
			} else {
				// The low 28 bits of the entry choose its action: 12 turns the setting selected by
				// optionMode on and 13 turns it off, with mode 1 for sound and mode 2 for
				// vibration.
				if ((itemFlags[cameraX] & 0xfffffff) == 12) {
					switch (actionType) {
					case 1:
						musicOn = true;
						saveSlot(currentLevel3);
						break;
					case 2:
						hintShown = true;
						saveSlot(currentLevel3);
						// A 300 vibration gives feedback right after vibration is turned on.
						vibrate(300);
						break;
					default:
						break;
					}
				} else if ((itemFlags[cameraX] & 0xfffffff) == 13) {
					switch (actionType) {
					case 1:
						// Both sound channels are stopped before sound is marked off, so nothing
						// keeps playing.
						SoundPlayer.stopChannel(0);
						SoundPlayer.stopChannel(1);
						musicOn = false;
						saveSlot(currentLevel3);
						break;
					case 2:
						hintShown = false;
						saveSlot(currentLevel3);
						break;
					default:
						break;
					}
				}
				pendingAction = 4;
				gameMode = 11;
			}
			updateFade(true);
		}
		// optionDirty is set in phase 0 and cleared after the flush, so this still screen is drawn
		// again only when forceRepaint asks for it.
		if (phase == 2 && (needsRedraw || forceRedraw)) {
			clearScreen(0);
			drawBackground(-2147483393, -1);
			switch (actionType) {
			case 1:
				sprites[152].drawText(screenGraphics, getStringAt(10), 400, 20, 3);
				break;
			default:
				break;
			}
			drawItemList(250);
			Graphics graphics = screenGraphics;
			boolean fullScreen = true;
			if (Config.rotated && graphics != screenGraphics) {
				fullScreen = false;
			}
			setClipRect(graphics, 0, 0, 800, 480, fullScreen, screenHeight);
			needsRedraw = false;
		}
	}

	private static void saveUnitStats() {
		// Modes other than 0 and 1 copy from the current slot.
		if (gameMode2 != 1 && gameMode2 != 0) {
			for (int i = 0; i < 35; i++) {
				bonusIds[i] = playerStats[currentLevel3][i + 322];
			}
		} else {
			// Modes 0 and 1 move the shared currentLevel3 to slot 3 for good, which also changes
			// the slot later saved with saveSlot.
			currentLevel3 = 3;
			for (int i = 0; i < 35; i++) {
				bonusIds[i] = playerStats[currentLevel3][i + 322];
			}
		}

		for (int i = 0; i < 35; i++) {
			bonusIds[i] = playerStats[currentLevel3][i + 322];
		}
	}

    // ---- from GameCanvas.16.java ----
/*
 * Runs the world-map screen of a touch game laid out for an 800x480 canvas. A single method takes
 * a phase number: 0 rebuilds map state from the current save slot, 1 handles pointer input and
 * animation for one tick, 2 paints, and 3 drops the hint marker. All state lives in static fields
 * shared by the phases, so phase 0 must run before update and paint. Within updates, mapState
 * selects the mode: 0 browses the two-page scrollable map, 1 zooms into one world and shows its
 * five level icons, 2 records a chosen level. Each button is a boolean pair where index 0 drives
 * the pressed look and index 1 marks a completed tap, consumed later in a tick.
 */

	// World map screen: 0 = init, 1 = update, 2 = paint, 3 = release
	private void mapScreen(int phase) {
		// Init phase; runs once on entering the screen and fills every derived field from the save
		// slot.
		if (phase == 0) {
			// Worlds with index above 3 sit on the second page, so pageWidth is added to their x.
			// Example: world (190,140) on page one with scrollX 0 gives distance (210,140) and
			// steps (30,20).
			if (isMapOpen) {
				for (int i2 = 0; i2 < levelEntryCount; i2++) {
					int pageOffset = i2 > 3 ? columnShift : 0;
					enemyY[i2 << 1] = scrollX + baseSlotPos[i2 << 1] + pageOffset;
					enemyY[(i2 << 1) + 1] = baseSlotPos[(i2 << 1) + 1];
				}
				playerOffset[0] = 400 - enemyY[levelIndex << 1];
				playerOffset[1] = 280 - enemyY[(levelIndex << 1) + 1];
				networkTick = playerOffset[0] / 7;
				networkLatency = playerOffset[1] / 7;
				isMapOpen = false;
			}
			stepInterval = 13;
			lastKey = -1;
			dragActive = false;
			setSoftKeys(-1, -1, false);
			resetInput();
			// Returning from screens 43 or 10 (outside gameMode 1) reopens the zoomed world;
			// otherwise the selection resets to world 0 unless keepSelection asked to keep it
			// once.
			if (menuState != 43 && menuState != 10 || gameMode2 == 1) {
				if (autoSave) {
					autoSave = false;
				} else {
					levelIndex = 0;
					animFrames2 = 0;
				}
			} else {
				animFrames2 = 1;
			}
			if (menuState == 6) {
				// The loop stops at the first level with 0 stars, so the last world reached by
				// consecutive opened levels is picked. Example: indexes 0 to 11 non-zero gives
				// selectedWorld 11/5 = 2.
				for (int i2 = 0; i2 < bonusIds.length && bonusIds[i2] != 0; i2++) {
					levelIndex = i2 / 5;
				}
			}
			// Frame 0 width of sprite 9 sets the slide distance of the side panel.
			menuWidth = sprites[9].getFrameWidth(0);
			if (sprites[41] != null) {
				(game = new Unit()).sprite = new SoundPlayer(sprites[41], 0, 0);
				game.sprite.setPosition(2, -1);
			}
			// The hint marker is only built while the hint has not been seen; phase 3 clears it so
			// a later init can build it again.
			if (!cursorLocked && chatSprite == null && sprites[85] != null) {
				(chatSprite = new Unit()).sprite = new SoundPlayer(sprites[85], 0, 0);
				chatSprite.sprite.setPosition(0, -1);
			}
			for (int i2 = 0; i2 < 5; i2++) {
				buttonDown2[i2] = false;
				buttonUp[i2] = false;
			}
			// Counts are nested, so a level with 4 stars adds to all three totals.
			bulletCount = 0;
			bombCount = 0;
			coinCount2 = 0;
			for (int i2 = 0; i2 < levelEntryCount; i2++) {
				for (int i3 = 0; i3 < 5; i3++) {
					if (bonusIds[i2 * 5 + i3] >= 2) {
						bulletCount++;
						if (bonusIds[i2 * 5 + i3] >= 3) {
							bombCount++;
							if (bonusIds[i2 * 5 + i3] >= 4) {
								coinCount2++;
							}
						}
					}
				}
			}
			for (int i2 = 0; i2 < 7; i2++) {
				achieved[i2] = playerStats[currentLevel3][i2 + 382] == 1;
			}
			bossTimer = playerStats[currentLevel3][377];
			gamesPlayed = playerStats[currentLevel3][376];
			coinCount3 = playerStats[currentLevel3][381];
			// Clamps keep saved values above the world count from awarding medals early.
			if (bulletCount > levelEntryCount * 5) {
				bulletCount = levelEntryCount * 5;
			}
			if (bombCount > levelEntryCount * 5) {
				bombCount = levelEntryCount * 5;
			}
			if (gamesPlayed > levelEntryCount) {
				gamesPlayed = levelEntryCount;
			}
			// Five medals: all levels cleared, at least 64 items, total score at least 500, all
			// levels at 3+, all levels at 4.
			bulletActive[0] = bulletCount >= 5 * levelEntryCount;
			bulletActive[1] = coinCount3 >= 64;
			bulletActive[3] = bombCount >= 5 * levelEntryCount;
			bulletActive[4] = coinCount2 >= 5 * levelEntryCount;
			bulletActive[2] = bossTimer >= 500;
			highScore = 0;
			for (int i2 = 0; i2 < 5; i2++) {
				if (bulletActive[i2]) {
					highScore++;
				}
			}
			if (highScore > 5) {
				highScore = 5;
			}
			isNetworkHost = false;
		}
		// Update phase, once per tick; the labelled block lets inner branches skip to the music
		// check with break update.
		if (phase == 1) {
			update: {
				if (hideOverlay) {
					// Tutorial fades in over 25 ticks; the button only reacts once fully faded and
					// while pages remain.
					inputComboTimer = inputComboTimer >= 25 ? 25 : ++inputComboTimer;
					// Page 1 hides its button for the first second after tutorialPageTime; other
					// pages show it at once.
					isCheckpointSaved = inputCombo != 1 || inputCombo == 1 && System.currentTimeMillis() - lastSaveTime > 1000L;
					if (hasPurchased = inputComboTimer >= 25 && inputCombo < 5) {
						int b1 = sprites[12].getFrameWidth(7);
						int c1 = sprites[12].getFrameHeight(7);
						// Button hit box is the sprite 12 frame 7 size widened by 30 and
						// heightened by 16, centred horizontally at y 332.
						if (consumeTap((800 - b1) / 2 - 15, 332, b1 + 30, c1 + 16)) {
							if (inputCombo == 1 && System.currentTimeMillis() - lastSaveTime < 1000L) {
								resetInput();
							} else {
								isAutoSaveEnabled = true;
							}
						} else if (pointerDown) {
							if (inputCombo == 1 && System.currentTimeMillis() - lastSaveTime < 1000L) {
								resetInput();
							} else {
								isAutoSaveEnabled = isDragInside((800 - b1) / 2 - 15, 332, b1 + 30, c1 + 16);
							}
						}
						if (consumeReleaseIn((800 - b1) / 2 - 15, 332, b1 + 30, c1 + 16) && isCheckpointSaved) {
							isAutoSaveEnabled = false;
							// Page 1 also shows the text of page 2 (see paint), so a tap there
							// jumps two pages, from 1 to 3.
							if (inputCombo == 1) {
								inputCombo++;
							}
							// Only true when leaving page 0, which starts the one-second lock on
							// page 1.
							if (++inputCombo == 1) {
								lastSaveTime = System.currentTimeMillis();
							}
							playClip(1, 18, false);
						}
						if (inputCombo >= 5) {
							hideOverlay = false;
						}
					}
				} else {
					// horizontal drag scrolling of the map
					if (pointerDown && animFrames2 != 1 && !isNetworkPaused && !isNetworkHost && !isScreenFlashing) {
						// Drag is ignored while zoomed, panel open, auto-scrolling or dialog
						// shown; dragStarted marks the first tick of a new drag so its start x and
						// time are captured.
						keyRepeatRate = dragX;
						if (dragStarted) {
							fadeAlpha3 = keyRepeatRate;
							flingStartX = keyRepeatRate;
							lastInputTime = System.currentTimeMillis();
							dragStarted = false;
						}
						dragDelta = dragX - fadeAlpha3;
						fadeAlpha3 = keyRepeatRate;
						if ((scrollX += dragDelta) > 60) {
							scrollX = 60;
						}
						// Example with pageWidth 800: scrollX is clamped to the range -860 to 60
						// during a drag.
						if (scrollX < -((columnShift << 1) - 800) - 60) {
							scrollX = -((columnShift << 1) - 800) - 60;
						}
					}
					if (needsRedraw2) {
						dragStarted = true;
						flingDistance = pointerX - flingStartX;
						lastInputTime = System.currentTimeMillis() - lastInputTime;
						// Speed is distance*100/duration in ms. Example: 300 px in 500 ms gives
						// 300*6000/500/60 = 60.
						flingSpeed = (int) (flingDistance * 6000 / lastInputTime) / 60;
						lastInputTime = 0L;
						// The scroll sound plays only when the drag moved and ended away from both
						// rest bounds.
						if (dragDelta != 0 && scrollX != 0 && scrollX != -((columnShift << 1) - 800)) {
							playClip(1, 20, false);
							dragDelta = 0;
						}
					}
					// Fling runs only strictly inside the rest range. Each tick moves 6/10 of the
					// speed and subtracts speed>>3. Example: speed 60 moves 36 px, then drops to
					// 53.
					if (flingSpeed != 0 && scrollX < 0 && scrollX > -((columnShift << 1) - 800)) {
						int step = flingSpeed * 6 / 10;
						int decay = flingSpeed >> 3;
						// For negative speed, >>3 rounds toward minus infinity and is never 0, so
						// the loop ends when the speed reaches or passes 0; for positive speed it
						// ends when decay becomes 0, below 8.
						if (flingSpeed < 0) {
							if (scrollX > -((columnShift << 1) - 800) - 60) {
								int move;
								if (scrollX + step < -((columnShift << 1) - 800) - 60) {
									move = -((columnShift << 1) - 800) - scrollX - 60;
								} else {
									move = step;
								}
								scrollX += move;
							}
							if ((flingSpeed -= decay) > 0 || decay == 0) {
								flingSpeed = 0;
							}
						} else if (flingSpeed > 0) {
							if (scrollX < 60) {
								int move;
								if (scrollX + step > 60) {
									move = 60 - scrollX;
								} else {
									move = step;
								}
								scrollX += move;
							}
							if ((flingSpeed -= decay) < 0 || decay == 0) {
								flingSpeed = 0;
							}
						}
					} else {
						// spring back into the scroll bounds
						if (scrollX > 0) {
							if ((scrollX -= 6) <= 0) {
								scrollX = 0;
							}
							vibrate(200);
						}
						if (scrollX < -((columnShift << 1) - 800)) {
							if ((scrollX += 6) >= -((columnShift << 1) - 800)) {
								scrollX = -((columnShift << 1) - 800);
							}
							vibrate(200);
						}
					}
					// Records a press inside cheatArea as 1 and anything else as -1 for the
					// tap-sequence check below.
					if (consumeTap(dragRect[0], dragRect[1], dragRect[2], dragRect[3])) {
						forcedAction = 1;
					} else {
						forcedAction = -1;
					}
					// Buttons are blocked while zoom is mid-animation or the panel is sliding, and
					// pointer state is cleared at 363 for the same cases.
					hideHud3 = difficulty > 6 && difficulty < 10;
					hideLabels = bannerY > 800 - menuWidth && bannerY < 800;
					if (!hideHud3 && !isScreenFlashing) {
						if (!hideLabels) {
							// Back button is the 142x70 top-left corner; menu is the matching
							// top-right box, only in game modes other than 0 and 1.
							if (consumeTap(0, 0, 142, 70)) {
								buttonDown[0] = true;
							} else if (pointerDown) {
								buttonDown[0] = isDragInside(0, 0, 142, 70);
							}
							if (consumeReleaseIn(0, 0, 142, 70)) {
								buttonDown[1] = true;
								playClip(1, 19, false);
							}
							if (!inputLocked && gameMode2 != 1 && gameMode2 != 0) {
								if (consumeTap(658, 0, 142, 70)) {
									isKeyReleasedFlags[0] = true;
								} else if (pointerDown) {
									isKeyReleasedFlags[0] = isDragInside(658, 0, 142, 70);
								}
								if (consumeReleaseIn(658, 0, 142, 70)) {
									isKeyReleasedFlags[1] = true;
									playClip(1, 18, false);
								}
							}
							// Any release clears the pressed look even outside the box.
							if (needsRedraw2) {
								isKeyReleasedFlags[0] = false;
								buttonDown[0] = false;
							}
						}
						if (!inputLocked) {
							if (consumeTap(10, 358, 208, 92)) {
								bottomButtonHits[0] = true;
							} else if (pointerDown) {
								bottomButtonHits[0] = isDragInside(10, 358, 208, 92);
							}
							if (consumeReleaseIn(10, 358, 208, 92)) {
								bottomButtonHits[1] = true;
								playClip(1, 18, false);
							}
							if (needsRedraw2) {
								bottomButtonHits[0] = false;
							}
						}
					}
					if (hideHud3 || hideLabels) {
						resetInput();
					}
					if (!inputLocked) {
						if (backFadeTicks < 10) {
							backFadeTicks++;
						}
					} else {
						backFadeTicks = 0;
					}
					// Menu tap toggles the panel; opening and closing each slide panelWidth/8 per
					// tick, so about eight ticks. Example: width 400 moves 50 px a tick.
					if (isKeyReleasedFlags[1]) {
						if (!isNetworkPaused) {
							isNetworkPaused = true;
							isNetworkError = false;
						} else {
							isNetworkPaused = false;
							isNetworkError = true;
						}
						isKeyReleasedFlags[0] = false;
						isKeyReleasedFlags[1] = false;
					}
					if (isNetworkPaused && bannerY > 800 - menuWidth) {
						inputLocked = true;
						if ((bannerY -= menuWidth >> 3) < 800 - menuWidth) {
							bannerY = 800 - menuWidth;
						}
					}
					// panelShown stays true until the panel has fully left the screen, keeping the
					// play and menu buttons disabled meanwhile.
					if (isNetworkError) {
						if (bannerY < 800) {
							if ((bannerY += menuWidth >> 3) > 800) {
								bannerY = 800;
							}
						} else {
							isNetworkError = false;
							inputLocked = false;
						}
					}
					switch (animFrames2) {
						case 0:
							// While the dialog is open only its centred button reacts, and input
							// is only read once zoom-out has reached step 6.
							if (isScreenFlashing) {
								if (difficulty <= 6) {
									int w1 = sprites[15].getFrameWidth(0) + 8;
									int h1 = sprites[15].getFrameHeight(0) + 16;
									if (consumeTap(800 - w1 >> 1, 382, w1, h1)) {
										itemCollected[0] = true;
									} else if (pointerDown) {
										itemCollected[0] = isDragInside(800 - w1 >> 1, 382, w1, h1);
									}
									if (consumeReleaseIn(800 - w1 >> 1, 382, w1, h1)) {
										itemCollected[1] = true;
										itemCollected[0] = false;
									}
									// The break leaves dialogButton[1] set, so the next tick's
									// check at 470 advances to the next level.
									if (itemCollected[1]) {
										isScreenFlashing = false;
									}
								}
								break;
							}
							// Back first closes the panel and clears medal selection; only with
							// the panel closed does it leave to screen 6.
							if (buttonDown[1]) {
								if (isNetworkPaused) {
									isNetworkPaused = false;
									isNetworkError = true;
									for (int i2 = 0; i2 < 5; i2++) {
										bombActive[i2] = false;
									}
								} else {
									setLevel(6);
								}
								buttonDown[0] = false;
								buttonDown[1] = false;
								cheatUnlocked = false;
								break update;
							}
							// Only worlds whose first level has stars can be selected; their 70x70
							// hit box is centred on the scrolled position.
							if (!isNetworkPaused && !isNetworkHost) {
								for (int i2 = 0; i2 < levelEntryCount; i2++) {
									int pageOffset;
									if (i2 > 3) {
										pageOffset = columnShift;
									} else {
										pageOffset = 0;
									}
									if (bonusIds[i2 * 5] != 0) {
										if (consumeReleaseIn(scrollX + baseSlotPos[i2 << 1] - 35 + pageOffset, baseSlotPos[(i2 << 1) + 1] - 35, 70, 70)) {
											animFrames2 = 1;
											levelIndex = i2;
											playerOffset[0] = 400 - enemyY[levelIndex << 1];
											playerOffset[1] = 280 - enemyY[(levelIndex << 1) + 1];
											networkTick = playerOffset[0] / 7;
											networkLatency = playerOffset[1] / 7;
											playClip(1, 44, false);
											break;
										}
										// locked worlds answer a tap with a sound only
										for (int i3 = 0; i3 < 7; i3++) {
											// Only the seven worlds the loop counts are checked
											// here; a locked world answers a release with sound 43
											// and no selection.
											if (bonusIds[i3 * 5] == 0) {
												int lockedOffset = 0;
												if (i3 > 3) {
													lockedOffset = columnShift;
												}
												if (consumeReleaseIn(scrollX + baseSlotPos[i3 << 1] - 35 + lockedOffset, baseSlotPos[(i3 << 1) + 1] - 35, 70, 70)) {
													playClip(1, 43, false);
												}
											}
										}
									}
								}
							}
							// Next level is selectedLevel+1. Example: level 24 gives (25)/5 = 5 >
							// 4, so the map first auto-scrolls 20 px per tick to the second page
							// before zooming to world 5.
							if (itemCollected[1]) {
								resetInput();
								if ((currentLevel4 + 1) / 5 > 4 && scrollX > 800 - (columnShift << 1)) {
									if (scrollX - 20 > 800 - (columnShift << 1)) {
										isNetworkHost = true;
										scrollX -= 20;
									} else {
										scrollX = -((columnShift << 1) - 800);
										isNetworkHost = false;
									}
								} else {
									animFrames2 = 1;
									levelIndex = ++currentLevel4 / 5;
									playerOffset[0] = 400 - enemyY[levelIndex << 1];
									playerOffset[1] = 280 - enemyY[(levelIndex << 1) + 1];
									networkTick = playerOffset[0] / 7;
									networkLatency = playerOffset[1] / 7;
									itemCollected[1] = false;
								}
							}
							if (bottomButtonHits[1]) {
								// Worlds 5 and up need the second page and worlds 0 to 2 the
								// first, so the map auto-scrolls there before zooming; worlds 3
								// and 4 zoom from where it is.
								if (levelIndex >= 5 && scrollX > 800 - (columnShift << 1)) {
									if (scrollX - 20 > 800 - (columnShift << 1)) {
										isNetworkHost = true;
										scrollX -= 20;
										break;
									}
									scrollX = -((columnShift << 1) - 800);
									isNetworkHost = false;
									break;
								}
								if (levelIndex <= 2 && scrollX < 0) {
									if (scrollX - -20 < 0) {
										isNetworkHost = true;
										scrollX -= -20;
										break;
									}
									scrollX = 0;
									isNetworkHost = false;
									break;
								}
								animFrames2 = 1;
								bottomButtonHits[0] = false;
								bottomButtonHits[1] = false;
								playerOffset[0] = 400 - enemyY[levelIndex << 1];
								playerOffset[1] = 280 - enemyY[(levelIndex << 1) + 1];
								networkTick = playerOffset[0] / 7;
								networkLatency = playerOffset[1] / 7;
							}
							break;
						case 1:
							// Zoom and level input run only outside gameMode 1; that mode skips to
							// the end of the update.
							if (gameMode2 != 1) {
								if (!isScreenFlashing) {
									// zoom into the selected world
									if (difficulty <= 10 && !isNetworkSynced) {
										difficulty++;
										enemyY[levelIndex << 1] += networkTick;
										enemyY[(levelIndex << 1) + 1] += networkLatency;
										if (difficulty >= 10) {
											if (enemyY[levelIndex << 1] != 400) {
												enemyY[levelIndex << 1] = 400;
											}
											if (enemyY[(levelIndex << 1) + 1] != 280) {
												enemyY[(levelIndex << 1) + 1] = 280;
											}
										}
									}
									// Level icons fade in by 2 per tick up to 10, but only after
									// the zoom finishes.
									if (difficulty >= 10) {
										if ((glowLevel += 2) >= 10) {
											glowLevel = 10;
										}
									} else {
										glowLevel = 0;
									}
									// Back rechecks level states, then closes the panel if open,
									// otherwise starts the zoom-out.
									if (buttonDown[1]) {
										buttonDown[0] = false;
										buttonDown[1] = false;
										checkStageCleared(true);
										if (isNetworkPaused) {
											isNetworkPaused = false;
											isNetworkError = true;
											for (int i2 = 0; i2 < 5; i2++) {
												bombActive[i2] = false;
											}
										} else {
											isNetworkSynced = true;
											isNetworkHost = false;
										}
									}
								}
								// Zoom-out also runs whenever a dialog is open, undoing steps
								// until the counter hits 6 and the map returns to mode 0.
								if (difficulty > 6 && isNetworkSynced || isScreenFlashing) {
									difficulty--;
									enemyY[levelIndex << 1] -= networkTick;
									enemyY[(levelIndex << 1) + 1] -= networkLatency;
									if (difficulty <= 6) {
										animFrames2 = 0;
										difficulty = 6;
										isNetworkSynced = false;
									}
								}
								if (!isNetworkPaused && !isScreenFlashing) {
									for (int i2 = 0; i2 < 5; i2++) {
										if (bonusIds == null) {
											break update;
										}
										int frame = 0;
										// Icon position comes from levelIconPosition for slot i2
										// with 100 and the world centre.
										int[] iconPos = levelIconPosition(i2, 100, enemyY[levelIndex << 1], enemyY[(levelIndex << 1) + 1]);
										// Frame by stars: 0 uses 8, 1 uses 6, 2 uses 4, 3 uses 0,
										// 4 uses 2.
										switch (bonusIds[levelIndex * 5 + i2]) {
											case 0:
												frame = 8;
												break;
											case 1:
												// The open level cycles newLevelBlink between 48 and
												// 50 once it has passed 50, and is kept as
												// selectedLevel.
												if (++hintY > 50) {
													hintY = 48;
												}
												frame = 6;
												currentLevel4 = levelIndex * 5 + i2;
												break;
											case 2:
												frame = 4;
												break;
											case 3:
												frame = 0;
												break;
											case 4:
												frame = 2;
												break;
											default:
												break;
										}
										int b1 = sprites[7].getFrameWidth(frame);
										int c1 = sprites[7].getFrameHeight(frame);
										// Icons react only when they have stars and either are
										// cleared or the blink counter has reached 48.
										if ((hintY >= 48 || bonusIds[levelIndex * 5 + i2] >= 2) && bonusIds[levelIndex * 5 + i2] > 0) {
											if (consumeTap(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1)) {
												buttonDown2[i2] = true;
											} else if (pointerDown) {
												buttonDown2[i2] = isDragInside(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1);
											}
											if (consumeReleaseIn(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1)) {
												buttonUp[i2] = true;
												buttonDown2[i2] = false;
												playClip(1, 18, false);
											} else if (consumeReleaseIn(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1)) {
												playClip(1, 43, false);
											}
										}
										if (buttonUp[i2]) {
											// Below 40 the new level has not been revealed yet:
											// the first level from here with no stars is set to 1
											// and the marker moves there, at radius zoomStep*10
											// capped at 100.
											if (hintY < 40) {
												hintY = 48;
												int radius = difficulty * 10 > 100 ? 100 : difficulty * 10;
												for (int i5 = i2; i5 < 5; i5++) {
													if (bonusIds[levelIndex * 5 + i5] <= 0) {
														int[] markerPos = levelIconPosition(i5, radius, enemyY[levelIndex << 1], enemyY[(levelIndex << 1) + 1]);
														targetX = markerPos[0];
														targetY = markerPos[1];
														game.sprite.setPosition(2, -1);
														bonusIds[levelIndex * 5 + i5] = 1;
														break;
													}
												}
											}
											currentLevel4 = levelIndex * 5 + i2;
											animFrames2 = 2;
											// First level choice stores the hint-seen flag at save
											// index 392 and writes the slot.
											if (!cursorLocked) {
												cursorLocked = true;
												playerStats[currentLevel3][392] = cursorLocked ? 1 : 0;
												saveSlot(currentLevel3);
											}
											buttonDown2[i2] = false;
											buttonUp[i2] = false;
											break;
										}
									}
								}
								// Play picks the last level with 1 star, or level 5 of the world
								// when all five are cleared.
								if (bottomButtonHits[1]) {
									bottomButtonHits[0] = false;
									bottomButtonHits[1] = false;
									int openLevel = 0;
									int doneLevels = 0;
									for (int i4 = 0; i4 < 5; i4++) {
										if (bonusIds[levelIndex * 5 + i4] >= 2) {
											doneLevels++;
										} else if (bonusIds[levelIndex * 5 + i4] == 1) {
											openLevel = i4;
										}
									}
									if (doneLevels >= 5) {
										currentLevel4 = levelIndex * 5 + 4;
										animFrames2 = 2;
										break;
									}
									if (hintY < 40) {
										checkStageCleared(true);
										for (int i4 = 0; i4 < 5; i4++) {
											if (bonusIds[levelIndex * 5 + i4] == 1) {
												openLevel = i4;
											}
										}
									}
									currentLevel4 = levelIndex * 5 + openLevel;
									animFrames2 = 2;
									if (!cursorLocked) {
										cursorLocked = true;
										playerStats[currentLevel3][392] = cursorLocked ? 1 : 0;
										saveSlot(currentLevel3);
									}
								}
								break;
							}
							break update;
						default:
							break;
					}
					// Panel lists worlds in columns 60 px apart, odd indexes on the lower row (y
					// 250 against 130), each with a 70x70 hit box.
					if ((animFrames2 == 0 || animFrames2 == 1) && isNetworkPaused) {
						int i2 = 0;
						while (i2 < levelEntryCount) {
							int rowY = 0;
							int columnX = i2 * 60;
							if (i2 % 2 != 0) {
								rowY = 120;
							}
							if (bonusIds[i2 * 5] == 0 || !consumeReleaseIn(bannerY + 265 + columnX - 35, rowY + 130 - 35, 70, 70)) {
								i2++;
								continue;
							}
							// jump straight to the world picked in the panel
							playClip(1, 18, false);
							animFrames2 = 1;
							levelIndex = i2;
							// Picking from the panel skips the zoom animation: scroll jumps to the
							// world's page, counter is set to 10 and the world is placed at
							// (400,280).
							scrollX = i2 > 4 ? -((columnShift << 1) - 800) : 0;
							for (int i5 = 0; i5 < levelEntryCount; i5++) {
								int pageOffset = i5 > 3 ? columnShift : 0;
								enemyY[i5 << 1] = scrollX + baseSlotPos[i5 << 1] + pageOffset;
								enemyY[(i5 << 1) + 1] = baseSlotPos[(i5 << 1) + 1];
							}
							playerOffset[0] = 400 - enemyY[levelIndex << 1];
							playerOffset[1] = 280 - enemyY[(levelIndex << 1) + 1];
							networkTick = playerOffset[0] / 7;
							networkLatency = playerOffset[1] / 7;
							difficulty = 10;
							enemyY[levelIndex << 1] = 400;
							enemyY[(levelIndex << 1) + 1] = 280;
							isNetworkPaused = false;
							isNetworkError = true;
							break;
						}
						// Five medal boxes 95 px apart, each twice its frame width and 1.5 times
						// its height; pressing one deselects the others.
						for (int i3 = 0; i3 < 5; i3++) {
							int b1 = sprites[10].getFrameWidth(i3 << 1);
							int c1 = sprites[10].getFrameHeight(i3 << 1);
							if (consumeTap(bannerY + 260 + i3 * 95 - b1, 416 - c1 * 5 / 4, b1 << 1, c1 * 3 / 2)) {
								playClip(1, 18, false);
								bombActive[i3] = true;
								for (int i4 = 0; i4 < 5; i4++) {
									if (i4 != i3) {
										bombActive[i4] = false;
									}
								}
							} else if (pointerDown) {
								bombActive[i3] = isDragInside(bannerY + 260 + i3 * 95 - b1, 416 - c1 * 5 / 4, b1 << 1, c1 * 3 / 2);
							}
						}
					}
					// tap sequence that unlocks every level
					if (forcedAction != -1 && cheatUnlocked) {
						int tap = forcedAction;
						if (!cheatActive) {
							// Each press in cheatArea must match the next entry of cheatSequence;
							// any mismatch restarts the sequence. Completion sets cheatActive and
							// the counter returns to 0.
							if ((tap ^ animFrames[cheatIndex]) == 0) {
								if (++cheatIndex >= animFrames.length) {
									cheatActive = !cheatActive;
									cheatIndex = 0;
								}
							} else {
								cheatIndex = 0;
							}
						}
					}
					// While active, every tick sets all levels to 4 in both levelStars and save
					// slot indexes 322 on, and sets money.
					if (cheatActive) {
						for (int i2 = 0; i2 < bonusIds.length; i2++) {
							int[] slotData = playerStats[currentLevel3];
							bonusIds[i2] = 4;
							slotData[i2 + 322] = 4;
						}
						money = 100000;
					}
				}
			}
			if (bonusPending) {
				playClip(0, 0, false);
				bonusPending = false;
			}
		}
		// Paint phase; anchor 20 is TOP|LEFT in MIDP Graphics, 17 is TOP|HCENTER and 3 is
		// HCENTER|VCENTER.
		if (phase == 2) {
			clearScreen(0);
			for (int i2 = 0; i2 < 2; i2++) {
				drawImage(spriteImages[i2], scrollX + i2 * columnShift, 0, 20);
			}
			// Images 2 and 3 cover the 60 px overshoot area left of the first page and right of
			// the second.
			drawImage(spriteImages[2], scrollX - 60, 0, 20);
			drawImage(spriteImages[3], scrollX + 2 * columnShift, 0, 20);
			if (cheatActive) {
				sprites[153].drawText(screenGraphics, "Cheat!", 400, 30, 17);
			}
			if (hideOverlay) {
				isCheckpointSaved = inputCombo != 1 || inputCombo == 1 && System.currentTimeMillis() - lastSaveTime > 1000L;
				if (hasPurchased) {
					int boxWidth = sprites[12].getFrameWidth(15) - 40;
					sprites[12].drawFrameInternal(screenGraphics, 15, 800 - boxWidth >> 1, 130, 0, 0, 0);
					int palette = sprites[153].getFrameIndex();
					sprites[153].setFrameIndex(0);
					int textId;
					// Text ids run from 187 by page and are capped at 191.
					if ((textId = 187 + inputCombo) > 191) {
						textId = 191;
					}
					String text = Unit.label = getStringAt(textId);
					// Page 1 shows its own text and the next one after a blank line; until the
					// button appears, a shade box two lines tall covers the area starting 16 px
					// above the text block.
					if (inputCombo == 1) {
						int wrapWidth = boxWidth - 16;
						Unit.labelGlyphs = sprites[153].wrapText(Unit.label, wrapWidth, false);
						int shadeHeight = sprites[153].getAscentScaled() << 1;
						text = Unit.label = new StringBuffer().append(Unit.label).append("\n\n").append(getStringAt(textId + 1))
								.toString();
						Unit.labelGlyphs = sprites[153].wrapText(Unit.label, wrapWidth, false);
						// The block is centred on y 236 at 24 px per line. Example: 4 lines gives
						// 236-48 = 188.
						int textTop = 236 - Unit.labelGlyphs[0] * 24 / 2;
						if (!isCheckpointSaved) {
							Graphics target = screenGraphics;
							boolean onScreen = true;
							if (Config.rotated && target != screenGraphics) {
								onScreen = false;
							}
							setClipRect(target, 204, textTop - 16, wrapWidth, shadeHeight, onScreen, screenHeight);
						}
					} else {
						Unit.labelGlyphs = sprites[153].wrapText(Unit.label, boxWidth - 16, false);
					}
					int lineHeight = sprites[153].getAscentScaled();
					// Line height is forced to 24 to match the centring maths above, then restored
					// so other text using sprite 153 is unchanged.
					sprites[153].lineHeight = 24;
					drawWrappedText(text, sprites[153], 0, 212, 236, boxWidth - 16 - 10, 27, 6);
					sprites[153].lineHeight = lineHeight;
					if (isCheckpointSaved) {
						int b1 = sprites[12].getFrameWidth(7);
						sprites[12].drawFrameInternal(screenGraphics, isAutoSaveEnabled ? 8 : 7, 800 - b1 >> 1, 340, 0, 0, 0);
						sprites[152].drawText(screenGraphics, getStringAt(23), 400, 362, 3);
					}
					Graphics target = screenGraphics;
					boolean onScreen = true;
					if (Config.rotated && target != screenGraphics) {
						onScreen = false;
					}
					setClipRect(target, 0, 0, 800, 480, onScreen, screenHeight);
					sprites[153].setFrameIndex(palette);
				}
				enableFlag(11, false);
				// Layer alpha follows the fade. Example: tutorialFade 10 gives 255*10/25 = 102.
				barLayout[11][2] = 255 * inputComboTimer / 25;
				barLayout[11][1] = 100;
				sprites[17].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);
				disableFlag(11, false);
			} else {
				paintWorldMap();
			}
		}
		// Release phase drops the hint marker and its animation so init can rebuild it.
		if (phase == 3 && chatSprite != null) {
			if (chatSprite.sprite != null) {
				chatSprite.sprite = null;
			}
			chatSprite = null;
		}
	}

    // ---- from GameCanvas.17.java ----
/*
 * Keeps per-level ratings and progress for levels laid out in groups of five, and draws the
 * level-group and group-unlock screens from them. When a level ends, updateLevelRating merges the
 * new rating into levelRatings, unlocks the next level or group, and writes both the active save
 * slot and slot 3. drawLevelGroup reads the same ratings to pick icon frames and places them with
 * levelIconPosition. drawGroupUnlockScreen uses currentLevel to choose its message, and
 * loadMarkers fills markerPositions from a packed resource. All drawing goes through the shared
 * screenGraphics, which must be set before any draw method runs.
 */

    // Stores the best rating of the current level and unlocks the next level or group.
    // Ratings are kept in the save data from index 322; slot 3 holds the best values.
    private static void updateLevelRating(int rating) {
        // Keeps the higher of the stored and new rating, so replaying a level never lowers it.
        bonusIds[currentLevel4] = bonusIds[currentLevel4] <= rating ? rating : bonusIds[currentLevel4];
        // True for the last level of each group; for example, currentLevel 4 gives 5 % 5 == 0 and
        // unlocks level 5, the first of the next group.
        if ((currentLevel4 + 1) % 5 == 0) {
            // Level 34 also passes the modulo test but has no following group, so nothing is
            // unlocked there.
            if (currentLevel4 < 34) {
                if (bonusIds[currentLevel4 + 1] == 0) {
                    isScreenFlashing = true;
                }
                unlockCounter = 0;
                hintY = 48;
                // Raises the first level of the next group to at least 1 in memory, without
                // lowering a rating it already has.
                bonusIds[currentLevel4 + 1] = bonusIds[currentLevel4 + 1] <= 1 ? 1 : bonusIds[currentLevel4 + 1];
                playerStats[currentLevel3][322 + currentLevel4 + 1] = bonusIds[currentLevel4 + 1];
                if (bonusIds[currentLevel4 + 1] > playerStats[3][322 + currentLevel4 + 1]) {
                    playerStats[3][322 + currentLevel4 + 1] = bonusIds[currentLevel4 + 1];
                }
            }
        } else if (bonusIds[currentLevel4 + 1] == 0) {
            hintY = 0;
            // Inside a group, the newly opened level is marked with 1 in the save data only;
            // levelRatings keeps 0 for it here.
            playerStats[currentLevel3][322 + currentLevel4 + 1] = 1;
            if (playerStats[3][322 + currentLevel4 + 1] <= 0) {
                playerStats[3][322 + currentLevel4 + 1] = 1;
                saveSlot(3);
            }
        } else if (bonusIds[currentLevel4 + 1] > 0) {
            hintY = 48;
        }
        // The current level is written last, so the slot save below also stores any unlock written
        // above.
        playerStats[currentLevel3][322 + currentLevel4] = bonusIds[currentLevel4];
        saveSlot(currentLevel3);
        if (bonusIds[currentLevel4] > playerStats[3][322 + currentLevel4]) {
            playerStats[3][322 + currentLevel4] = bonusIds[currentLevel4];
            saveSlot(3);
        }
    }

    // Reads the records of resource "/8" and collects the positions of the type 22 entries.
    private static void loadMarkers() {
        setResourceName("/8");
        levelEntryCount = 0;
        byte[] data;
        if ((data = getBlock(0)) != null) {
            int offset = 0;
            while (offset < data.length) {
                // Word 4 of each record, read as an unsigned little-endian 16-bit value, is the
                // number of words that follow the five header words; bytes 3 and 0 give a count of
                // 3 + 5 = 8 words.
                int count = (data[offset + 8 + 1] & 0xff) << 8 | data[offset + 8] & 0xff;
                count += 5;
                int[] record = new int[count];
                for (int n = 0; n < count; n++) {
                    // Each word is assembled little-endian and unsigned, and the offset moves
                    // forward two bytes per word to reach the next record.
                    record[n] = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 2;
                }
                if (record[0] == 22) {
                    levelEntryCount++;
                    for (int n = 0; n < record.length; n++) {
                        // The record needs at least nine words, because word 8 picks the pair
                        // slot.
                        baseSlotPos[record[8] << 1] = record[2];
                        baseSlotPos[(record[8] << 1) + 1] = record[3];
                    }
                }
            }
        }
        // Runs even when no data was read, and markerCount then stays 0.
        releaseResources();
    }

    // Draws a group of five levels with their rating icons around (x, y).
    private static void drawLevelGroup(int group, int x, int y) {
        // Palette 1 marks a group whose first level is still locked.
        if (bonusIds[group * 5] == 0) {
            sprites[6].setFrameIndex(1);
        } else {
            sprites[6].setFrameIndex(0);
        }
        sprites[6].drawFrameInternal(screenGraphics, group + 7, x, y, 0, 0, 0);
        for (int level = 0; level < 5; level++) {
            if (bonusIds == null) {
                return;
            }
            int frame = 0;
            // Ratings outside 0 to 4 fall through and keep frame 0.
            switch (bonusIds[group * 5 + level]) {
                case 0:
                    frame = 18;
                    break;
                case 1:
                    frame = 17;
                    break;
                case 2:
                    frame = 16;
                    break;
                case 3:
                    frame = 14;
                    break;
                case 4:
                    frame = 15;
                    break;
                default:
                    break;
            }
            int[] position = levelIconPosition(level, 30, x, y);
            sprites[7].drawFrameInternal(screenGraphics, frame, position[0], position[1], 0, 0, 0);
            int frameHeight = sprites[7].getFrameHeight(frame);
            // Effect 11 is begun for every icon, but the number label is drawn only for unlocked
            // levels; its second parameter is 60 here and 50 for the locked-group overlay below.
            enableFlag(11, false);
            barLayout[11][1] = 60;
            if (bonusIds[group * 5 + level] != 0) {
                int[] labelPosition = levelIconPosition(level, 30, x, y);
                sprites[153]
                        .drawText(screenGraphics, new StringBuffer().append("").append(level + 1).toString(), labelPosition[0] + 3,
                        labelPosition[1] - frameHeight / 2 + 6, 3);
            }
            disableFlag(11, false);
        }
        if (bonusIds[group * 5] != 0) {
            // The group title comes from text id group + 89 and is drawn 47 pixels below the
            // centre.
            sprites[153].drawText(screenGraphics, getStringAt(group + 89), x, y + 47, 3);
        }
        if (bonusIds[group * 5] == 0) {
            enableFlag(11, false);
            barLayout[11][1] = 50;
            sprites[7].drawFrameInternal(screenGraphics, 13, x, y - 20, 0, 0, 0);
            disableFlag(11, false);
        }
    }

    // Position of the level icon at the given index on an arc of the given radius around (x, y).
    private static int[] levelIconPosition(int index, int radius, int x, int y) {
        int[] position = new int[2];
        switch (index) {
            case 0:
                // Offsets are radius times a per-thousand factor, truncated; with radius 30, index
                // 0 lands at (x - 44, y - 3), index 2 at (x, y + 27) and index 4 at (x + 44, y -
                // 3), a fan that is mirrored left to right.
                position[0] = x - radius * 1480 / 1000;
                position[1] = y - radius * 100 / 1000;
                return position;
            case 1:
                position[0] = x - radius * 1100 / 1000;
                position[1] = y + radius * 700 / 1000;
                return position;
            case 2:
                position[0] = x;
                position[1] = y + radius * 900 / 1000;
                return position;
            case 3:
                position[0] = x + radius * 1100 / 1000;
                position[1] = y + radius * 700 / 1000;
                return position;
            case 4:
                position[0] = x + radius * 1480 / 1000;
                position[1] = y - radius * 100 / 1000;
                return position;
            // Any other index gives a fresh array of zeros, not a point near (x, y).
            default:
                return position;
        }
    }

    // Draws the screen shown when a new group of levels is unlocked.
    private static void drawGroupUnlockScreen() {
        fillPixels(-2145246686);
        drawTiledRect(screenGraphics, 0, 0, 800, 480);
        int width = sprites[3].getFrameWidth(0);
        int height = sprites[3].getFrameHeight(0);
        // Subtraction binds tighter than the shift, so this centres the frame on the 800 by 480
        // area; a width of 400 gives x 200.
        sprites[3].drawFrameInternal(screenGraphics, 0, 800 - width >> 1, 480 - height >> 1, 0, 0, 0);
        int titleWidth = sprites[3].getFrameWidth(1);
        sprites[3].drawFrameInternal(screenGraphics, 1, 800 - titleWidth >> 1, 36, 0, 0, 0);
        // One message per group; finishing level 4 gives 180 + 5 / 5 = 181, while text 180 itself
        // is the heading.
        int textId = 180 + (currentLevel4 + 1) / 5;
        sprites[152].drawText(screenGraphics, getStringAt(180), 400, 76, 3);
        Unit.label = getStringAt(textId);
        // The line spacing stays set on the shared sprite after this screen is drawn.
        sprites[153].lineHeight = 24;
        drawWrappedText(Unit.label, sprites[153], 0, 400, 242, 340, 25, 3);
        // The first option flag selects frame 1 or frame 0 of sprite 15.
        sprites[15].drawFrameInternal(screenGraphics, itemCollected[0] ? 1 : 0, 400, 208, 0, 0, 0);
        sprites[152].drawText(screenGraphics, getStringAt(23), 400, 410, 3);
        sprites[17].drawFrameInternal(screenGraphics, 0, 400, 240, 0, 0, 0);
    }

    // ---- from GameCanvas.18.java ----
/*
 * Draws the world map on a MIDP Canvas each frame and also advances its interaction state: it
 * reads pointer hit tests, plays the stage unlock animation, moves the marker, and on confirmation
 * queues the next screen before calling setLevel(4). Every value it uses is a static field
 * shared with the rest of the class. mapView picks which of three views is drawn. Region positions
 * recomputed in view 0 are reused by view 1. Blend slot 11 is written into blendSettings and
 * bracketed by enableFlag/disableFlag around every faded or tinted draw.
 */
/**
 * Rendering here writes into the static canvasGraphics, so that field must hold the current
 * Graphics before paintWorldMap runs.
 */

    /**
     * 绘制世界地图：区域总览、关卡选择、关卡确认，以及统计面板和按钮
     */
    private void paintWorldMap() {
        // mapView selects the view; the panel and buttons drawn after the switch apply only to
        // views 0 and 1.
        switch (animFrames2) {
            case 0:
                // 区域总览
                if (!inputLocked) {
                    // Positions are recomputed every frame from scrollX, so scrolling takes effect
                    // at once. With mapLocked set, nothing here is drawn and regionPositions keeps
                    // its last values, which view 1 still reads.
                    for (int region = 0; region < levelEntryCount; region++) {
                        // Regions 4 and up form a second row shifted right by secondRowOffset; for
                        // example region 5 gets x = scrollX + base x + secondRowOffset.
                        int rowOffset = region > 3 ? columnShift : 0;
                        enemyY[region << 1] = scrollX + baseSlotPos[region << 1] + rowOffset;
                        enemyY[(region << 1) + 1] = baseSlotPos[(region << 1) + 1];
                        int x = enemyY[region << 1];
                        int y = enemyY[(region << 1) + 1];
                        if (!inputLocked) {
                            // regionBlink on a 0..10 scale becomes 0..255; for example a value of
                            // 5 gives 255 * 5 / 10 = 127.
                            barLayout[11][2] = 255 * backFadeTicks / 10;
                            barLayout[11][1] = 100;
                        }
                        // A region is locked when its first stage state is 0; locked regions use
                        // style 1, get a lock icon instead of a name, and get no badge.
                        if (bonusIds[region * 5] == 0) {
                            sprites[6].setFrameIndex(1);
                        } else {
                            sprites[6].setFrameIndex(0);
                        }
                        sprites[6].drawFrameInternal(screenGraphics, region + 7, x, y, 0, 0, 0);
                        if (!inputLocked) {
                            disableFlag(11, false);
                        }
                        if (!hideOverlay) {
                            if (bonusIds[region * 5] != 0) {
                                // The name is drawn 33 pixels below the region sprite; text id
                                // region + 89 is also used for the view 1 title.
                                sprites[152].drawText(screenGraphics, getStringAt(region + 89), x, y + 33, 3);
                            }
                            if (bonusIds[region * 5] == 0) {
                                // 未解锁区域显示锁图标
                                enableFlag(11, false);
                                // The lock icon is drawn at level 50, 20 pixels above the region
                                // sprite.
                                barLayout[11][1] = 50;
                                sprites[7].drawFrameInternal(screenGraphics, 13, x, y - 20, 0, 0, 0);
                                disableFlag(11, false);
                            }
                        }
                        // The hint follows region 0 only, and never appears in game modes 0 and 1.
                        if (chatSprite != null && region == 0 && autoSave2 && gameMode2 != 0 && gameMode2 != 1) {
                            SoundPlayer hint = chatSprite.sprite;
                            hint.x = enemyY[region << 1];
                            hint.y = enemyY[(region << 1) + 1];
                            chatSprite.sprite.update(cursorOffset);
                            chatSprite.sprite.draw();
                        }
                        if (bonusIds[region * 5] != 0) {
                            // Badges come in pairs per region: frame (region << 1) + variant, so
                            // region 3 completed uses frame 7 and uncompleted uses frame 6.
                            int variant = achieved[region] ? 1 : 0;
                            sprites[11].drawFrameInternal(screenGraphics, (region << 1) + variant,
                                    enemyY[region << 1], enemyY[(region << 1) + 1], 0, 0, 0);
                        }
                    }
                }
                break;
            case 1:
                {
                    // In game mode 1, view 1 shows a confirmation panel for the whole region
                    // instead of the stage list. It returns early, so the statistics panel and
                    // side buttons are not drawn in that mode.
                    if (gameMode2 == 1) {
                        sprites[39].drawFrameInternal(screenGraphics, buttonDown[0] ? 3 : 2, 5, 5, 0, 0, 0);
                        sprites[152].drawText(screenGraphics, getStringAt(7), 71, 35, 3);
                        // Resetting backButton[1] consumes the activation, so one tap switches the
                        // view only once.
                        if (buttonDown[1]) {
                            animFrames2 = 0;
                            buttonDown[1] = false;
                            return;
                        }
                        boolean confirmed = false;
                        // The same rectangle is tested three ways: a press lights the button, a
                        // held pointer keeps it lit only while inside, and only a release inside
                        // confirms.
                        if (consumeTap(314, 325, 172, 100)) {
                            helpActive = true;
                        } else if (pointerDown) {
                            helpActive = isDragInside(314, 325, 172, 100);
                        }
                        if (consumeReleaseIn(314, 325, 172, 100)) {
                            helpActive = false;
                            confirmed = true;
                        }
                        sprites[12].drawFrameInternal(screenGraphics, 0, 212, 25, 0, 0, 0);
                        sprites[39].drawFrameInternal(screenGraphics, helpActive ? 3 : 2, 334, 345, 0, 0, 0);
                        sprites[152].drawText(screenGraphics, getStringAt(6), 400, 375, 3);
                        // A nonzero stored value in slot 182 + region selects text 103's
                        // alternative 102 and is shown formatted; zero shows an empty record line.
                        String message = getStringAt(playerStats[currentLevel3][182 + levelIndex] != 0 ? 102 : 103);
                        Unit.labelGlyphs = sprites[152].wrapText(message, 330, false);
                        sprites[152].drawWrappedText(screenGraphics, message, Unit.labelGlyphs, 400, 100, 0, 9999, 3, -1);
                        String record = playerStats[currentLevel3][182 + levelIndex] == 0
                                ? "" : formatMoney(playerStats[currentLevel3][182 + levelIndex]);
                        sprites[152].drawText(screenGraphics, record, 400, 160, 3);
                        if (confirmed) {
                            // Confirming starts at the region's first stage; region 2 gives
                            // selectedStage 10. The pending screen and layout are assigned before
                            // setLevel(4) is called.
                            currentLevel4 = levelIndex * 5;
                            gameMode = 43;
                            currentMenu = columnState;
                            setLevel(4);
                        }
                        return;
                    }
                    // 淡入透明度，最大 100
                    int alpha = difficulty * 10 > 100 ? 100 : difficulty * 10;
                    if (alpha != 100) {
                        enableFlag(11, false);
                        barLayout[11][1] = alpha;
                    }
                    sprites[6].setFrameIndex(0);
                    sprites[6].drawFrameInternal(screenGraphics, levelIndex, enemyY[levelIndex << 1],
                            enemyY[(levelIndex << 1) + 1], 0, 0, 0);
                    // Counts the stages in the selected region whose state is 2 or more.
                    int unlocked = 0;
                    for (int stage = 0; stage < 5; stage++) {
                        if (bonusIds[levelIndex * 5 + stage] >= 2) {
                            unlocked++;
                        }
                    }
                    // Before the unlock move, the marker sits on the last counted stage; with 3
                    // counted it sits on stage index 2 and selectedStage becomes region * 5 + 2.
                    // With 0 counted, selectedStage is the first stage.
                    if (hintY <= 22) {
                        if (unlocked >= 5) {
                            int[] pos = levelIconPosition(4, alpha, enemyY[levelIndex << 1],
                                    enemyY[(levelIndex << 1) + 1]);
                            targetX = pos[0];
                            targetY = pos[1];
                            currentLevel4 = levelIndex * 5 + 5 - 1;
                        } else {
                            int[] pos = levelIconPosition(unlocked - 1, alpha, enemyY[levelIndex << 1],
                                    enemyY[(levelIndex << 1) + 1]);
                            targetX = pos[0];
                            targetY = pos[1];
                            currentLevel4 = unlocked == 0 ? levelIndex * 5 + unlocked
                                    : levelIndex * 5 + unlocked - 1;
                        }
                    } else if (hintY >= 48 && unlocked >= 5) {
                        int[] pos = levelIconPosition(4, alpha, enemyY[levelIndex << 1],
                                enemyY[(levelIndex << 1) + 1]);
                        targetX = pos[0];
                        targetY = pos[1];
                        currentLevel4 = levelIndex * 5 + 5 - 1;
                    }
                    for (int stage = 0; stage < 5; stage++) {
                        // stageStates is checked on every iteration, and the method returns before
                        // any remaining draws if it is null.
                        if (bonusIds == null) {
                            return;
                        }
                        int frame = 0;
                        int[] pos = levelIconPosition(stage, alpha, enemyY[levelIndex << 1],
                                enemyY[(levelIndex << 1) + 1]);
                        // Each state maps to a base frame: 0 gives 8, 1 gives 6, 2 gives 4, 3
                        // gives 0, and 4 gives 2. A highlighted stage adds 1, so frames come in
                        // pairs.
                        switch (bonusIds[levelIndex * 5 + stage]) {
                            case 0:
                                // A locked stage animates only when the stage before it has state
                                // 2 or more; unlockTimer rises by one each frame this branch runs.
                                if (bonusIds[levelIndex * 5 + stage - 1] >= 2) {
                                    // 新关卡解锁动画
                                    if (++hintY >= 10 && hintY < 22) {
                                        // Timer values 10 to 21 step through frames 8 to 11, three
                                        // ticks each; timer 16 gives 8 + 6 / 3 = 10.
                                        frame = 8 + (hintY - 10) / 3;
                                        break;
                                    }
                                    // At tick 22 the full marker-to-stage displacement is captured
                                    // once and the unlock sound plays once.
                                    if (hintY == 22) {
                                        currentLevel4++;
                                        frame = 12;
                                        autoSaveSlots[0] = pos[0] - targetX;
                                        autoSaveSlots[1] = pos[1] - targetY;
                                        playClip(1, 21, false);
                                        break;
                                    }
                                    // Past tick 22 the marker advances a sixteenth of the
                                    // displacement per frame using integer division, so a
                                    // 100-pixel gap moves 6 pixels per step. A marker at or past
                                    // the target x snaps onto the stage.
                                    if (hintY > 22) {
                                        frame = 12;
                                        if (targetX != pos[0]) {
                                            if (targetX >= pos[0]) {
                                                targetX = pos[0];
                                                targetY = pos[1];
                                                break;
                                            }
                                            int stepX = autoSaveSlots[0] / 16;
                                            int stepY = autoSaveSlots[1] / 16;
                                            targetX += stepX;
                                            targetY += stepY;
                                            game.sprite.setPosition(6, -1);
                                            break;
                                        }
                                        // On arrival the step is cleared, the timer jumps to 40,
                                        // and the stage becomes state 1, so the next frame takes
                                        // the state 1 branch, which keeps the marker on it.
                                        currentLevel4++;
                                        autoSaveSlots[0] = 0;
                                        autoSaveSlots[1] = 0;
                                        hintY = 40;
                                        game.sprite.setPosition(2, -1);
                                        bonusIds[levelIndex * 5 + stage] = 1;
                                        break;
                                    }
                                    // Before tick 10 the still-locked frame is shown.
                                    frame = 8;
                                    break;
                                }
                                frame = 8;
                                break;
                            case 1:
                                frame = 6;
                                // A stage in state 1 pulls the marker onto itself every frame.
                                targetX = pos[0];
                                targetY = pos[1];
                                break;
                            case 2:
                                frame = 4;
                                break;
                            case 3:
                                frame = 0;
                                break;
                            case 4:
                                frame = 2;
                                break;
                            default:
                                break;
                        }
                        sprites[7].drawFrameInternal(screenGraphics, buttonDown2[stage] ? frame + 1 : frame,
                                pos[0], pos[1], 0, 0, 0);
                        // Stage numbers are shown from 1 and only on stages that are not locked.
                        if (bonusIds[levelIndex * 5 + stage] != 0) {
                            sprites[152].drawText(screenGraphics,
                                    new StringBuffer().append("").append(stage + 1).toString(), pos[0], pos[1], 3);
                        }
                    }
                    if (alpha != 100) {
                        disableFlag(11, false);
                    }
                    enableFlag(11, false);
                    // The selected region's large badge blinks: selectedBlink on a 0..10 scale
                    // gives a tint of 0..255, drawn at level 200.
                    barLayout[11][2] = 255 * glowLevel / 10;
                    barLayout[11][1] = 200;
                    int variant = achieved[levelIndex] ? 1 : 0;
                    sprites[11].drawFrameInternal(screenGraphics, (levelIndex << 1) + variant, 400, 280, 0, 0, 0);
                    disableFlag(11, false);
                    // The fade blend is opened again so the hint and marker fade in together with
                    // the stages.
                    if (alpha != 100) {
                        enableFlag(11, false);
                        barLayout[11][2] = 255;
                        barLayout[11][1] = alpha;
                    }
                    // The hint follows the marker only on the first stage and only until hintDone
                    // is set.
                    if (chatSprite != null && !cursorLocked && currentLevel4 == 0) {
                        SoundPlayer hint = chatSprite.sprite;
                        hint.x = targetX;
                        hint.y = targetY;
                        chatSprite.sprite.update(cursorOffset);
                        chatSprite.sprite.draw();
                    }
                    if (game != null) {
                        SoundPlayer marker = game.sprite;
                        marker.x = targetX;
                        marker.y = targetY;
                        game.sprite.update(cursorOffset);
                        game.sprite.draw();
                    }
                    if (alpha != 100) {
                        disableFlag(11, false);
                    }
                    break;
                }
            case 2:
                {
                    // 关卡确认
                    boolean leave = true;
                    // In game mode 0 the view waits for a release inside OK. In every other mode
                    // leave stays true, so the view continues on its first frame.
                    if (gameMode2 == 0) {
                        sprites[39].drawFrameInternal(screenGraphics, buttonDown[0] ? 3 : 2, 5, 5, 0, 0, 0);
                        sprites[152].drawText(screenGraphics, getStringAt(7), 71, 35, 3);
                        if (buttonDown[1]) {
                            animFrames2 = 1;
                            buttonDown[1] = false;
                            return;
                        }
                        leave = false;
                        isNetworkHost = true;
                        if (consumeTap(314, 325, 172, 100)) {
                            helpActive = true;
                        } else if (pointerDown) {
                            helpActive = isDragInside(314, 325, 172, 100);
                        }
                        if (consumeReleaseIn(314, 325, 172, 100)) {
                            helpActive = false;
                            leave = true;
                        }
                        sprites[12].drawFrameInternal(screenGraphics, 0, 212, 25, 0, 0, 0);
                        sprites[39].drawFrameInternal(screenGraphics, helpActive ? 3 : 2, 334, 345, 0, 0, 0);
                        sprites[152].drawText(screenGraphics, getStringAt(6), 400, 375, 3);
                        // Uses the per-stage slot 42 + selectedStage the same way view 1 uses the
                        // per-region slot.
                        String message = getStringAt(playerStats[currentLevel3][42 + currentLevel4] != 0 ? 102 : 103);
                        Unit.labelGlyphs = sprites[152].wrapText(message, 330, false);
                        sprites[152].drawWrappedText(screenGraphics, message, Unit.labelGlyphs, 400, 100, 0, 9999, 3, -1);
                        String record = playerStats[currentLevel3][42 + currentLevel4] == 0
                                ? "" : formatMoney(playerStats[currentLevel3][42 + currentLevel4]);
                        sprites[152].drawText(screenGraphics, record, 400, 160, 3);
                    }
                    if (leave) {
                        // The first stage outside modes 0 and 1 goes to screen 44 until
                        // tutorialDone. Modes 0 and 1, or a profile slot 7 of 0 or less together
                        // with bonusCount of 0 or less, go to screen 43. Anything else goes to 42,
                        // or 41 when altExit is set.
                        if (!featureOneUnlocked && currentLevel4 == 0 && gameMode2 != 0 && gameMode2 != 1) {
                            gameMode = 44;
                            currentMenu = columnY;
                        } else if (gameMode2 == 0 || gameMode2 == 1
                                || playerStats[currentLevel3][7] <= 0 && money <= 0) {
                            gameMode = 43;
                            currentMenu = columnState;
                        } else {
                            if (!featureSixUnlocked) {
                                gameMode = 42;
                            } else {
                                gameMode = 41;
                            }
                            currentMenu = columnY;
                        }
                        setLevel(4);
                        // returnState is set after setLevel(4) has been called.
                        menuState = 13;
                    }
                    break;
                }
            default:
                break;
        }
        if (animFrames2 == 0 || animFrames2 == 1) {
            // The panel is drawn while opening as well as when open, so moving panelX slides it
            // in.
            if (isNetworkPaused || isNetworkError) {
                // 统计面板
                sprites[9].drawFrameInternal(screenGraphics, 0, bannerY, 0, 0, 0, 0);
                sprites[8].drawFrameInternal(screenGraphics, 0, bannerY - 22, 88, 0, 0, 0);
                sprites[8].drawFrameInternal(screenGraphics, 1, bannerY + 13, 136, 0, 0, 0);
                sprites[8].drawFrameInternal(screenGraphics, 2, bannerY + 13, 209, 0, 0, 0);
                sprites[8].drawFrameInternal(screenGraphics, 3, bannerY + 13, 285, 0, 0, 0);
                sprites[8].drawFrameInternal(screenGraphics, 4, bannerY + 13, 357, 0, 0, 0);
                sprites[153].setFrameIndex(1);
                sprites[153].drawText(screenGraphics, getStringAt(104), bannerY + 195, 20, 0);
                sprites[153].drawText(screenGraphics, getStringAt(105), bannerY + 195, 317, 0);
                sprites[153].setFrameIndex(0);
                String[] stats = new String[4];
                // Counts are shown against totals; for example 7 stages cleared in 4 regions reads
                // 7/20, and secrets are always out of 5.
                stats[0] = new StringBuffer().append("").append(bulletCount).append("/").append(levelEntryCount * 5).toString();
                stats[1] = new StringBuffer().append("").append(bombCount).append("/").append(levelEntryCount * 5).toString();
                stats[2] = new StringBuffer().append("").append(gamesPlayed).append("/").append(levelEntryCount).toString();
                stats[3] = new StringBuffer().append("").append(highScore).append("/").append(5).toString();
                // The sheet's line spacing is saved here and restored after the loop, so other
                // text keeps its spacing.
                int spacing = sprites[153].getAscentScaled();
                sprites[153].lineHeight = 15;
                // Four label rows 76 pixels apart use text ids 106 to 109, each wrapped to width
                // 120, with its count 38 pixels below the label.
                for (int row = 0; row < 4; row++) {
                    Unit.label = getStringAt(row + 106);
                    Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 120, false);
                    sprites[153].lineHeight = 18;
                    sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, bannerY + 102,
                            118 + row * 76, 0, 9999, 3, -1);
                    sprites[153].drawText(screenGraphics, stats[row], bannerY + 90, 156 + row * 76, 3);
                }
                sprites[153].lineHeight = spacing;
                for (int region = 0; region < levelEntryCount; region++) {
                    int rowY = 0;
                    // Badges step 60 pixels per region, and odd regions drop 120 pixels; region 3
                    // lands at panelX + 445, y 250.
                    int columnX = region * 60;
                    if (region % 2 != 0) {
                        rowY = 120;
                    }
                    drawLevelGroup(region, bannerY + 265 + columnX, rowY + 130);
                }
                for (int medal = 0; medal < 5; medal++) {
                    // Medal frames pair per medal as (medal << 1) + variant, spaced 95 pixels
                    // apart on one row.
                    int variant = bulletActive[medal] ? 1 : 0;
                    sprites[10].drawFrameInternal(screenGraphics, (medal << 1) + variant, bannerY + 260 + medal * 95, 416, 0, 0, 0);
                    // For the selected medal, its name (text 110 + medal plus two spaces) is drawn
                    // first. SpriteSheet.textMaxWidth is read right after that call to place the
                    // progress figure just to its right.
                    if (bombActive[medal]) {
                        sprites[9].drawFrameInternal(screenGraphics, 1, bannerY + 260 + medal * 95, 416, 0, 0, 0);
                        sprites[153].setFrameIndex(1);
                        sprites[153].drawText(screenGraphics,
                                new StringBuffer().append(getStringAt(medal + 110)).append("  ").toString(),
                                bannerY + 195, 415, 0);
                        int labelWidth = SpriteSheet.textMaxWidth;
                        sprites[153].setFrameIndex(2);
                        // Medals 1 and 2 count toward fixed totals of 64 and 500; the others count
                        // toward regionCount * 5.
                        switch (medal) {
                            case 0:
                                sprites[153].drawText(screenGraphics,
                                        new StringBuffer().append("").append(bulletCount).append("/").append(levelEntryCount * 5).toString(),
                                        bannerY + 195 + labelWidth, 415, 0);
                                break;
                            case 1:
                                sprites[153].drawText(screenGraphics,
                                        new StringBuffer().append("").append(coinCount3).append("/").append(64).toString(),
                                        bannerY + 195 + labelWidth, 415, 0);
                                break;
                            case 2:
                                sprites[153].drawText(screenGraphics,
                                        new StringBuffer().append("").append(bossTimer).append("/").append(500).toString(),
                                        bannerY + 195 + labelWidth, 415, 0);
                                break;
                            case 3:
                                sprites[153].drawText(screenGraphics,
                                        new StringBuffer().append("").append(bombCount).append("/").append(levelEntryCount * 5).toString(),
                                        bannerY + 195 + labelWidth, 415, 0);
                                break;
                            case 4:
                                sprites[153].drawText(screenGraphics,
                                        new StringBuffer().append("").append(coinCount2).append("/").append(levelEntryCount * 5).toString(),
                                        bannerY + 195 + labelWidth, 415, 0);
                                break;
                            default:
                                break;
                        }
                        sprites[153].setFrameIndex(0);
                        // The medal description (text 115 + medal) goes on the line below, at y
                        // 438.
                        sprites[153].drawText(screenGraphics, getStringAt(medal + 115), bannerY + 195, 438, 0);
                    }
                }
            }
            // The back button shows unless backHidden is set. The info button shows only when the
            // map is not locked, and the right button additionally needs a game mode other than 0
            // and 1.
            if (!hideHud3) {
                if (!hideLabels) {
                    sprites[39].drawFrameInternal(screenGraphics, buttonDown[0] ? 3 : 2, 5, 5, 0, 0, 0);
                    sprites[152].drawText(screenGraphics, getStringAt(7), 71, 35, 3);
                }
                if (!inputLocked) {
                    if (gameMode2 != 1 && gameMode2 != 0) {
                        sprites[39].drawFrameInternal(screenGraphics, isKeyReleasedFlags[0] ? 3 : 2, 663, 5, 0, 0, 0);
                        sprites[152].drawText(screenGraphics, getStringAt(97), 729, 35, 3);
                    }
                    sprites[39].drawFrameInternal(screenGraphics, bottomButtonHits[0] ? 1 : 0, 10, 358, 0, 0, 0);
                }
            }
        }
        // The selected region's name is shown as a title in view 1 while the panel is closed.
        if (animFrames2 == 1 && !isNetworkPaused) {
            sprites[152].drawText(screenGraphics, getStringAt(89 + levelIndex), 400, 20, 3);
        }
        // The overlay is drawn last so it sits on top, and only during the first frames of the
        // fade, while fadeTicks is 6 or less.
        if (isScreenFlashing && difficulty <= 6) {
            drawGroupUnlockScreen();
        }
    }

    // ---- from GameCanvas.19.java ----
/*
 * Runs the game's touch input, state switching and the result screens of several small timed
 * rounds on a MIDP Canvas, with nearly all data in static fields. Pointer callbacks store press,
 * drag and release points, rotated when the screen is turned, and set one-shot flags that the
 * hit-test helpers clear on use. setGameState places the units and starts clips, enterStage fills
 * the random values for a round, and updateTransition is called each frame to draw that round and
 * run its end sequence. Both setGameState and enterStage end with resetInput, so input from before
 * a switch never reaches the new state.
 */
/**
 * All fields used below are static, so every instance and every static helper reads and writes the
 * same state.
 */

    /**
     * Awards the first open bonus slot of the current level. A slot is taken only if it is still 0
     * and the entry before it is above 0, so slots fill in order. For threshold 7 the range is 70,
     * and for threshold 12 it is 120, capped to 100.
     */
    private static void checkStageCleared(boolean flag) {
        if (hintY >= 40) return;
        hintY = 48;

        int range = 10 * difficulty;
        if (range > 100) {
            range = 100;
        }

        for(int slot = 0; slot < 5; ++slot) {
            // The position is computed for each slot checked, but it is stored only for the slot
            // that is awarded.
            int[] pos = levelIconPosition(slot, range, enemyY[levelIndex << 1], enemyY[(levelIndex << 1) + 1]);
            if (bonusIds[levelIndex * 5 + slot] == 0 && bonusIds[levelIndex * 5 + slot - 1] > 0) {
                currentLevel4++;
                targetX = pos[0];
                targetY = pos[1];
                autoSaveSlots[0] = 0;
                autoSaveSlots[1] = 0;
                // This replaces the 48 set above, so a call that awards a slot leaves the cooldown
                // at 40.
                hintY = 40;
              
                game.sprite.setPosition(2, -1);
                bonusIds[levelIndex * 5 + slot] = 1;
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
                sprites[152].drawFrame(1, 0, -1, -1);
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
        if (rotatedInput) {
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
        pressPending = true;
        pointerDown = false;
        clickPending = false;
        // Renderer receives the raw coordinates, not the rotated ones stored above.
        Renderer.onPointerPressed(px, py);
        releasePending = false;
    }

    protected final void pointerDragged(int px, int py) {
        if (rotatedInput) {
            dragX = py;
            dragY = 480 - px;
        } else {
            dragX = px;
            dragY = py;
        }
        // Once the pointer moves, the pending tap is dropped, so consumeTap fails for this
        // gesture.
        pressPending = false;
        pointerDown = true;
        clickPending = false;
        Renderer.onPointerDragged(px, py);
        releasePending = false;
    }

    protected final void pointerReleased(int px, int py) {
        if (rotatedInput) {
            pointerX = py;
            pointerY = 480 - px;
        } else {
            pointerX = px;
            pointerY = py;
        }

        pressPending = false;      // touch ends
        pointerDown = false;      // drag ends
        clickPending = true; // arms consumeClick()
        Renderer.onPointerReleased(px, py);
        // Copies the true value just set, so one release can be consumed once by consumeClick and
        // once by consumeReleaseIn.
        releasePending = clickPending;
    }

    private static void resetInput() {
        // -1000 lies outside any on-screen rectangle, so positions left from an earlier gesture
        // cannot pass a hit test.
        pointerStartX = pointerStartY = pointerX = pointerY = -1000;
        dragX = dragY = -1000;
        pressPending = pointerDown = clickPending = releasePending = false;
    }

    /**
     * Tests the press point with strict comparisons and clears the tap when it hits. For minX 10
     * and w 20, only x from 11 to 29 passes, so the edge pixels miss.
     */
    public static boolean consumeTap(int minX, int minY, int w, int h) {
        if (pressPending && minX < pointerStartX && minY < pointerStartY && pointerStartX < minX + w && pointerStartY < minY  + h) {
            pressPending = false;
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
        if (releasePending && minX < pointerX && minY < pointerY && pointerX < minX + w && pointerY < minY  + h) {
            releasePending = false;
            return true;
        }
        return false;
    }

    public static boolean isPressed() { return pressPending; }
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
        Unit.commandType = -1;
        // State 1 puts each existing unit at the row found from its start entry and sets its phase
        // to 2. Only the first unit also locks scrolling and arms the clip for state 8.
        if (gameState == 1) {
            if (Unit.focusUnit != null) {
                int[] pos = Unit.findRow(Unit.hpValues[0]);
                Unit.focusUnit.setPosition(pos[0], pos[1]);
                Unit.focusUnit.setPhase(2);
                isScrollLocked = true;
                isAudioInterrupted = true;
            }
            if (Unit.playerUnit != null) {
                int[] pos = Unit.findRow(Unit.speedValues[0]);
                Unit.playerUnit.setPosition(pos[0], pos[1]);
                Unit.playerUnit.setPhase(2);
            }
            if (Unit.enemyUnit != null) {
                int[] pos = Unit.findRow(Unit.damageValues[0]);
                Unit.enemyUnit.setPosition(pos[0], pos[1]);
                Unit.enemyUnit.setPhase(2);
            }
            if (Unit.selected != null) {
                int[] pos = Unit.findRow(Unit.rangeValues[0]);
                Unit.selected.setPosition(pos[0], pos[1]);
                Unit.selected.setPhase(2);
            }
            if (Unit.focusUnit2 != null) {
                int[] pos = Unit.findRow(Unit.costValues[0]);
                Unit.focusUnit2.setPosition(pos[0], pos[1]);
                Unit.focusUnit2.setPhase(2);
            }
            assetsLoaded = true;
            // Drops the splash image reference once play begins.
            overlayImage = null;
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
                if (Unit.focusUnit.linkedUnit.subtype == 0) {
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
                    completedCount = 0;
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
                dragging = false;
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
                isMenuItemSelected = true;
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
        confirmRequested = false;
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
        if (Unit.activeUnit != null) {
            Unit.activeUnit.placed = false;
            Unit.activeUnit.alive = false;
            Unit.activeUnit.posX = Unit.activeUnit.homeX;
            Unit.activeUnit.posY = Unit.activeUnit.homeY;
            Unit.activeUnit.actionTimer2 = Unit.activeUnit.actionBase;
            Unit.activeUnit.frameIndex2 = -1;
            Unit.activeUnit.lastHit = Unit.activeUnit.anchorId = -1;
            Unit.activeUnit.offsetY = Unit.activeUnit.offsetX = 0;
            if (Unit.activeUnit.partner != null) Unit.activeUnit.setAnimation(false, -1);

            Unit.activeUnit = null;
        }

        audioEndTime = 0;
        flagI = false;
        hideHud = false;
        animFrame2 = 0;
        flagL = false;

        // Cursor defaults come from sprite 12's point 13, and only when a coordinate is still
        // unset.
        if (cursorCol == -1 || cursorRow == -1) {
            cursorCol = sprites[12].getFrameWidth(13);
            cursorRow = sprites[12].getFrameHeight(13);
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
            if (confirmRequested || audioLoopCount == 7 && audioChannelActive[0] && (needsRedraw2 || consumeClick())) {
                audioChannelActive[0] = false;
                audioEndTime = 1;
                // The result phase lasts 30 calls: 29 decrements, then one call that moves
                // audioEndTime past 1 and ends the round.
                animTimer = 29;
                audioBufferFill = 0;
                // When dragOffset is 0, a burst starts with all eight timers at zero.
                if (Unit.focusUnit.linkedUnit.dragOffset == 0) {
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
                if (Unit.focusUnit.linkedUnit.dragOffset == 0 && (voice = randomRange(0, 100)) < 30 && (voice = Unit.lookupByCode(Unit.focusUnit.linkedUnit.classIndex)) != -1) {
                    playClip(1, voice == 0 ? 39 : 41, false);
                }

                // Ends the round and returns before any drawing, so the last frame draws nothing.
                Unit.focusUnit.linkedUnit.setState(3);
                Unit.focusUnit.linkedUnit.partner.attacking2 = false;
                Unit.focusUnit.linkedUnit.partner.hasBonus = true;
                dialogActive = false;
                return;
            }
        }

        switch (audioLoopCount) {
            case 6:
                boolean sameChoice = audioPanY == audioPanX;
                sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
                sprites[12].drawFrameInternal(screenGraphics, 16, 232, 4, 0, 0, 0);
                switch (audioEndTime) {
                    case 0:
                        if (Unit.focusUnit.linkedUnit.subtype == 0) {
                            // For 40 calls, unless blinkSkipped is set, the choice frames
                            // alternate every 10 calls between 2/3 and 4/5. After that they follow
                            // choiceA and choiceB and are hidden while aimingActive is set.
                            if (hideHud || animFrame2 >= 40) {
                                if (!aimingActive) {
                                    sprites[15].drawFrameInternal(screenGraphics, !choiceA ? 2 : 4, 400, 240 - audioInterruptCount, 0, 0, 0);
                                    sprites[15].drawFrameInternal(screenGraphics, !choiceB ? 3 : 5, 400, 240 - audioInterruptCount, 0, 0, 0);
                                }
                            } else {
                                sprites[15].drawFrameInternal(screenGraphics, animFrame2 % 20 < 10 ? 2 : 4, 400, 240 - audioInterruptCount, 0, 0, 0);
                                sprites[15].drawFrameInternal(screenGraphics, animFrame2 % 20 < 10 ? 3 : 5, 400, 240 - audioInterruptCount, 0, 0, 0);
                                ++animFrame2;
                            }

                            if (!hideHud2) {
                                sprites[15].drawFrameInternal(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
                                sprites[152].drawText(screenGraphics, getStringAt(1), 400, 445, 3);
                            }

                            sprites[23].setFrameIndex(1);
                            sprites[23].drawFrameInternal(screenGraphics, audioPanX, 400, 240, 0, 0, 0);
                            sprites[23].setFrameIndex(0);
                            sprites[23].drawFrameInternal(screenGraphics, audioPanY, 400, 240, 0, 0, 0);
                            int textWidth = sprites[12].getFrameWidth(16) - 15;
                            // animTimer stays -1 until confirmation, so label 0 shows first, then
                            // label 2 + audioPanY during the result.
                            int labelIndex = animTimer >= 0 ? 2 + audioPanY : 0;
                            Unit.label = getStringAt(labelIndex);
                            Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
                            int savedSpacing = sprites[152].getAscentScaled();
                            // Line spacing is 30 for this text only, then set to the font height
                            // read before.
                            sprites[152].lineHeight = 30;
                            sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
                            sprites[152].lineHeight = savedSpacing;
                        } else {
                            drawAchievements(true);
                        }
                        break;
                    case 1:
                        if (Unit.focusUnit.linkedUnit.subtype == 0) {
                            // classIndex is offset by 201 to index spriteG, so it must be at
                            // least 201.
                            int spriteId = SpriteIndexTable.spriteG[Unit.focusUnit.linkedUnit.classIndex - 201];
                            sprites[spriteId].setFrameIndex(audioBufferSize);
                            // Frame 0 and string 9 show when both picks match, and frame 2 and
                            // string 8 show otherwise.
                            sprites[spriteId].drawFrameInternal(screenGraphics, sameChoice ? 0 : 2, 400, 425, 0, 0, 0);
                            sprites[12].drawFrameInternal(screenGraphics, 4, 400, 240, 0, 0, 0);
                            updateTransition(34);
                            sprites[152].drawText(screenGraphics, getStringAt(sameChoice ? 9 : 8), 400, 40, 3);
                        } else {
                            drawAchievements(false);
                            updateTransition(35);
                        }
                }
                break;
            case 7:
                switch(audioEndTime) {
                    case 0:
                        // Stages 7 to 9 follow one pattern: phase 0 draws the panel in its active
                        // form, and phase 1 draws it in result form and calls updateTransition with
                        // the stage's own id, from 36 to 38.
                        drawDragPanel(true);
                        break;
                    case 1:
                        drawDragPanel(false);
                        updateTransition(36);
                }
                break;
            case 8:
                switch(audioEndTime) {
                    case 0:
                        drawOptionPanel(true);
                        break;
                    case 1:
                        drawOptionPanel(false);
                        updateTransition(37);
                }
                break;
            case 9:
                switch(audioEndTime) {
                    case 0:
                        drawChoicePanel(true);
                        break;
                    case 1:
                        drawChoicePanel(false);
                        updateTransition(38);
                }
        }
    }

    // ---- from GameCanvas.20.java ----
/*
 * Draws four full-screen tutorial panels on an 800×480 layout: a drag-and-drop panel, a scrolling
 * option list, a row of choice slots, and a five-slot animated result panel. Each panel draws the
 * same header frames from sprites[12], wraps a string from getStringAt() with sprites[152], and
 * poses the class sprite of Unit.focusUnit.linkedUnit, writing that pose back into its dragOffset
 * field. All state is static and shared, so the slide offsets and blink counters advance once per
 * draw call. The interactive flag picks between the input view and a result view that slides or
 * poses the character. When the matching achievement flag is clear, a hint bubble is drawn last,
 * on top.
 */
  
  private static void drawDragPanel(boolean interactive)
  {
    int textId = 12;
    int pose = 1;
    if (dragging)
    {
      // audioFadeDuration is the dragged slot, so the table maps that slot to the character pose.
      pose = audioGainTable[audioFadeDuration];
      Unit.focusUnit.linkedUnit.dragOffset = pose;
    }
    sprites[12].drawFrameInternal(screenGraphics, 5, 400 - dragOffsetX, 240, 0, 0, 0);
    for (int slot = 0; slot < 5; slot++)
    {
      int x = 650 - dragOffsetX;
      int y = 95 + slot * 70;
      if ((!dragging) || (slot != audioFadeDuration)) {
        sprites[29].drawFrameInternal(screenGraphics, slot + 6, x, y, 0, 0, 0);
      }
    }
    if (interactive)
    {
      // Interactive calls slide the panel back by 20 per frame down to 0 and drop the lift offset
      // at once.
      if ((dragOffsetX -= 20) < 0) {
        dragOffsetX = 0;
      }
      dragOffsetY = 0;
    }
    else
    {
      // Result calls slide out by 20 per frame, giving 20, 40 … 120, then 138 on the seventh call,
      // and lift the dragged item by 3 per frame up to 20.
      if ((dragOffsetX += 20) > 138) {
        dragOffsetX = 138;
      }
      if ((dragOffsetY += 3) > 20) {
        dragOffsetY = 20;
      }
      // The message follows the pose only in the result view; any pose other than 0, 1 or 2 keeps
      // text 12.
      if (pose == 0) {
        textId = 13;
      } else if (pose == 1) {
        textId = 11;
      } else if (pose == 2) {
        textId = 8;
      }
    }
    sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrameInternal(screenGraphics, 16, 232, 4, 0, 0, 0);
    // classIndex is offset by 201 to index the class table, so it must be at least 201.
    int classSprite = SpriteIndexTable.spriteG[(Unit.focusUnit.linkedUnit.classIndex - 201)];
    sprites[classSprite].setFrameIndex(audioBufferSize);
    sprites[classSprite].drawFrameInternal(screenGraphics, pose, 370, 420, 0, 0, 0);
    sprites[30].drawFrameInternal(screenGraphics, 0, 490, 195, 0, 0, 0);
    sprites[30].drawFrameInternal(screenGraphics, 1 + audioFadeTimer, 490, 195, 0, 0, 0);
    // Text wraps to the header frame's width less 15 px. Line spacing is forced to 30 for this
    // draw and then restored, so other users of the shared font keep their spacing.
    int textWidth = sprites[12].getFrameWidth(16) - 15;
    Unit.label = getStringAt(textId);
    Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
    int savedSpacing = sprites[152].getAscentScaled();
    sprites[152].lineHeight = 30;
    sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
    sprites[152].lineHeight = savedSpacing;
    if (dragging)
    {
      sprites[29].setFrameIndex(1);
      int dragX = audioPanTable[0];
      int dragY = audioPanTable[1] - dragOffsetY;
      // keep the dragged item inside the drop area
      int clampedX = dragX > 660 ? 660 : dragX < 280 ? 280 : dragX;
      int clampedY = dragY > 396 ? 396 : dragY < 100 ? 100 : dragY;
      sprites[29].drawFrameInternal(screenGraphics, 6 + audioFadeDuration, clampedX, clampedY, 0, 0, 0);
      sprites[29].setFrameIndex(0);
    }
    Graphics target = screenGraphics;
    boolean onScreen = true;
    // target was just set to screenGraphics, so onScreen stays true whatever Config.rotated
    // is.
    if ((Config.rotated) && (target != screenGraphics)) {
      onScreen = false;
    }
    // The clip limits the next frame to a 120×300 column starting at 435,140; the two later calls
    // restore the full 800×480 screen.
    setClipRect(target, 435, 140, 120, 300, onScreen, screenHeight);
    // Tests bit (classIndex − 201) of the constant mask; a clear bit selects frame 0 and a set bit
    // selects frame 1.
    boolean locked = (0xE2DC & 1 << Unit.focusUnit.linkedUnit.classIndex - 201) == 0;
    int classOffset = classSprite - SpriteIndexTable.spriteG[0];
    // Each class owns three consecutive palette entries. For example, class offset 2 with
    // audioBufferSize 1 reads entry 7.
    sprites[31].setFrameIndex(menuSubItemIndices[(classOffset * 3 + audioBufferSize)]);
    sprites[31].drawFrameInternal(screenGraphics, locked ? 0 : 1, 500, 325 - dragOffsetY, 0, 0, 0);
    target = screenGraphics;
    onScreen = true;
    if ((Config.rotated) && (target != screenGraphics)) {
      onScreen = false;
    }
    setClipRect(target, 0, 0, 800, 480, onScreen, screenHeight);
    target = screenGraphics;
    onScreen = true;
    if ((Config.rotated) && (target != screenGraphics)) {
      onScreen = false;
    }
    setClipRect(target, 0, 0, 800, 480, onScreen, screenHeight);
    sprites[12].drawFrameInternal(screenGraphics, 4, 400, 240, 0, 0, 0);
    if (!achievementA) {
      drawBubble(-1, 350, 2, 280);
    }
  }
  
  private static void drawOptionPanel(boolean interactive)
  {
    int textId = 15;
    sprites[12].drawFrameInternal(screenGraphics, 5, 400 + optionMenuIndex, 240, 0, 0, 0);
    // The up arrow shows only below the last entry (audioPitch − 1). For the first 40 frames it
    // blinks, with frame 12 for counts 0–9 and 13 for 10–19, then shows pressed state from
    // choiceC.
    if (listCursor < audioPitch - 1)
    {
      int upFrame;
      if ((!hideHud) && (animFrame2 < 40))
      {
        upFrame = animFrame2 % 20 < 10 ? 12 : 13;
        animFrame2 += 1;
      }
      else
      {
        upFrame = !choiceC ? 12 : 13;
      }
      sprites[32].drawFrameInternal(screenGraphics, upFrame, 596 + optionMenuIndex, 100, 0, 0, 0);
      sprites[32].setFrameIndex(0);
    }
    if (listCursor > 0)
    {
      int downFrame = !choiceD ? 14 : 15;
      sprites[32].drawFrameInternal(screenGraphics, downFrame, 596 + optionMenuIndex, 277, 0, 0, 0);
      sprites[32].setFrameIndex(0);
    }
    sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrameInternal(screenGraphics, 16, 232, 4, 0, 0, 0);
    if (listCursor != -1) {
      // The text compares the cursor with optionCount: above gives 18, below gives 17, equal gives
      // 19. A cursor of −1 keeps 15.
      if (listCursor > optionCount) {
        textId = 18;
      } else if (listCursor < optionCount) {
        textId = 17;
      } else {
        textId = 19;
      }
    }
    int textWidth = sprites[12].getFrameWidth(16) - 15;
    Unit.label = getStringAt(textId);
    Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
    int savedSpacing = sprites[152].getAscentScaled();
    sprites[152].lineHeight = 30;
    sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
    sprites[152].lineHeight = savedSpacing;
    if (interactive)
    {
      // Cursor −1 uses frame 6, and cursor n uses 7+n; for example, cursor 2 gives frame 9.
      int cursorFrame = listCursor == -1 ? 6 : 7 + listCursor;
      sprites[32].drawFrameInternal(screenGraphics, cursorFrame, 267, 370, 0, 0, 0);
      sprites[32].drawFrameInternal(screenGraphics, 1 + optionCount, 267, 370, 0, 0, 0);
      // The marker rises 21 px per step of optionCount.
      sprites[32].drawFrameInternal(screenGraphics, 0, 372, 223 - optionCount * 21, 0, 0, 0);
    }
    else if ((optionMenuIndex -= 20) < -134)
    {
      optionMenuIndex = -134;
    }
    // The character shows pose 0 only when the cursor sits on optionCount, otherwise pose 2.
    int pose = listCursor == optionCount ? 0 : 2;
    Unit.focusUnit.linkedUnit.dragOffset = pose;
    if (!interactive)
    {
      int classSprite = SpriteIndexTable.spriteG[(Unit.focusUnit.linkedUnit.classIndex - 201)];
      sprites[classSprite].setFrameIndex(audioBufferSize);
      sprites[classSprite].drawFrameInternal(screenGraphics, pose, 400, 420, 0, 0, 0);
      sprites[12].drawFrameInternal(screenGraphics, 4, 400, 240, 0, 0, 0);
    }
    if ((interactive) && (listCursor != -1))
    {
      sprites[15].drawFrameInternal(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
      sprites[152].drawText(screenGraphics, getStringAt(16), 400, 445, 3);
    }
    if ((!achievementB) && (!hideHud)) {
      drawBubble(-1, 351, 2, 80);
    }
  }
  
  private static void drawChoicePanel(boolean interactive)
  {
    int textId = 21;
    if (!interactive)
    {
      // In the result view, text 22 appears only when every slot is done.
      if (optionMenuCount == eventQueue.length) {
        textId = 22;
      } else {
        textId = 8;
      }
    }
    int pose = 2;
    // Pose 2 means nothing is done, 1 means some slots are done, and 0 means all slots are done.
    if (optionMenuCount > 0)
    {
      pose = 1;
      if (optionMenuCount == eventQueue.length) {
        pose = 0;
      }
    }
    Unit.focusUnit.linkedUnit.dragOffset = pose;
    sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrameInternal(screenGraphics, 16, 232, 4, 0, 0, 0);
    int textWidth = sprites[12].getFrameWidth(16) - 15;
    Unit.label = getStringAt(textId);
    Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
    int savedSpacing = sprites[152].getAscentScaled();
    sprites[152].lineHeight = 30;
    sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
    sprites[152].lineHeight = savedSpacing;
    int classSprite = SpriteIndexTable.spriteG[(Unit.focusUnit.linkedUnit.classIndex - 201)];
    sprites[classSprite].setFrameIndex(audioBufferSize);
    sprites[classSprite].drawFrameInternal(screenGraphics, pose, 400, 415, 0, 0, 0);
    sprites[12].drawFrameInternal(screenGraphics, 4, 400, 240, 0, 0, 0);
    sprites[33].drawFrameInternal(screenGraphics, 12, 400, 115, 0, 0, 0);
    for (int slot = 0; slot < eventQueue.length; slot++)
    {
      int slotFrame = eventTimes[slot];
      // Slots already passed use frame 3 and get the overlay frame 13; the rest use their
      // eventTimes value. Slot s sits at x = 315 + 52s.
      if (slot < optionMenuCount) {
        slotFrame = 3;
      }
      slotFrame = (eventQueue[slot] == 0 ? 0 : 4) + slotFrame;
      sprites[33].drawFrameInternal(screenGraphics, slotFrame, 315 + slot * 52, 115, 0, 0, 0);
      if (slot < optionMenuCount) {
        sprites[33].drawFrameInternal(screenGraphics, 13, 315 + slot * 52, 115, 0, 0, 0);
      }
    }
    if (interactive)
    {
      int leftFrame;
      int rightFrame;
      if ((!hideHud) && (animFrame2 < 40))
      {
        leftFrame = animFrame2 % 20 < 10 ? 8 : 9;
        rightFrame = animFrame2 % 20 < 10 ? 10 : 11;
        animFrame2 += 1;
      }
      else
      {
        leftFrame = !choiceA ? 8 : 9;
        rightFrame = !choiceB ? 10 : 11;
      }
      sprites[33].drawFrameInternal(screenGraphics, leftFrame, 275, 300, 0, 0, 0);
      sprites[33].drawFrameInternal(screenGraphics, rightFrame, 525, 300, 0, 0, 0);
      // Until an item is selected, frame 14 marks the button for the next slot: the right button
      // when its queue entry is 0, the left otherwise.
      if ((!isMenuItemSelected) && (optionMenuCount < eventQueue.length))
      {
        boolean hintRight = eventQueue[optionMenuCount] == 0;
        sprites[33].drawFrameInternal(screenGraphics, 14, hintRight ? 525 : 275, 300, 0, 0, 0);
      }
    }
    if ((interactive) && (optionMenuCount != -1))
    {
      sprites[15].drawFrameInternal(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
      sprites[152].drawText(screenGraphics, getStringAt(20), 400, 445, 3);
    }
    if ((!achievementC) && (!hideHud)) {
      drawBubble(-1, 352, 430, 20);
    }
  }
  
  private static void drawAchievements(boolean interactive)
  {
    int textId = 23;
    if (interactive)
    {
      if (completedCount > 0)
      {
        // Progress text runs 24–27 for 1–4 completions and becomes 28 at 5. The result view shows
        // 10 at 5, otherwise 8.
        textId = 24 + completedCount - 1;
        if (completedCount == 5) {
          textId = 28;
        }
      }
    }
    else if (completedCount == 5) {
      textId = 10;
    } else {
      textId = 8;
    }
    int pose = 2;
    // Pose stays 2 up to three completions, becomes 1 at four, and becomes 0 at five.
    if (completedCount > 3)
    {
      pose = 1;
      if (completedCount == 5) {
        pose = 0;
      }
    }
    Unit.focusUnit.linkedUnit.dragOffset = pose;
    sprites[12].drawFrameInternal(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrameInternal(screenGraphics, 16, 232, 4, 0, 0, 0);
    if (interactive)
    {
      int textWidth = sprites[12].getFrameWidth(16) - 15;
      Unit.label = getStringAt(textId);
      Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
      int savedSpacing = sprites[152].getAscentScaled();
      sprites[152].lineHeight = 30;
      sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
      sprites[152].lineHeight = savedSpacing;
      sprites[35].drawFrameInternal(screenGraphics, 0, 400, 260, 0, 0, 0);
      for (int slot = 0; slot < 5; slot++) {
        if (!enemyDead[slot])
        {
          int slotFrame = 0;
          if (bossDefeated[slot])
          {
            // enemyHp rises by one each frame. While the slot's flag is clear the frame is 4 −
            // hp%5, counting down; once the frame reaches 0 the flag is set and the frame becomes
            // hp%5, counting up. Reaching frame 4 ends the slot, which also happens at once if
            // hp%5 is 0 while the flag is clear.
            if (menuItemFocusFlags[slot]) {
              slotFrame = enemyHp[slot] % 5;
            } else {
              slotFrame = 4 - enemyHp[slot] % 5;
            }
            int currentFrame = frameCount;
            if (0 == 0)
            {
              enemyHp[slot]++;
              if (slotFrame == 0) {
                menuItemFocusFlags[slot] = true;
              } else if (slotFrame == 4)
              {
                menuItemFocusFlags[slot] = false;
                enemyDead[slot] = true;
              }
            }
          }
          int x = eventData[(slot << 1)];
          int y = eventData[((slot << 1) + 1)];
          // Sheet frames 1–5 match animation steps 0–4.
          sprites[35].drawFrameInternal(screenGraphics, slotFrame + 1, x, y, 0, 0, 0);
        }
      }
      // This reduces to: at least one completion, and either achievementD is set or all five are
      // complete.
      if ((completedCount > 0) && ((achievementD) || ((completedCount == 5) && (!achievementD))))
      {
        sprites[15].drawFrameInternal(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
        sprites[152].drawText(screenGraphics, getStringAt(29), 400, 445, 3);
      }
    }
    else
    {
      int textWidth = sprites[12].getFrameWidth(16) - 15;
      Unit.label = getStringAt(textId);
      Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
      int savedSpacing = sprites[152].getAscentScaled();
      sprites[152].lineHeight = 30;
      sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
      sprites[152].lineHeight = savedSpacing;
      int classSprite = SpriteIndexTable.spriteG[(Unit.focusUnit.linkedUnit.classIndex - 201)];
      sprites[classSprite].setFrameIndex(audioBufferSize);
      sprites[classSprite].drawFrameInternal(screenGraphics, pose, 400, 415, 0, 0, 0);
      sprites[12].drawFrameInternal(screenGraphics, 4, 400, 240, 0, 0, 0);
    }
    // Without achievementD, the bubble depends on progress: 353 for none, 354 for partial, and the
    // two-string bubble 355/356 for all five.
    if (!achievementD)
    {
      if (completedCount == 0)
      {
        drawBubble(-1, 353, 440, 30);
        return;
      }
      if ((completedCount > 0) && (completedCount < 5))
      {
        drawBubble(-1, 354, 440, 30);
        return;
      }
      if (completedCount == 5) {
        drawBubble(355, 356, 5, 120);
      }
    }
  }

    // ---- from GameCanvas.21.java ----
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

    /**
     * Draws the result animation for the current puzzle. On result 0 it plays the win clip once
     * and launches up to eight bursts around a circle, then draws a bar sprite that rises and
     * fades. On result 2 it reveals a sprite frame one step per call and vibrates once. Flags
     * flagI and flagL keep the clip and the vibration to one per result.
     */
    private static void updateTransition(int state) {
        if (Unit.focusUnit.linkedUnit.dragOffset == 0) {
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
                        SpriteSheet sprite = sprites[27];
                        Graphics g = screenGraphics;
                        int drawY = py + size;
                        int drawX = px;
                        Graphics graphics = g;
                        SpriteSheet s = sprite;
                        sprite.drawFrameInternal(graphics, 0, drawX, drawY, 0, 0, 0);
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
                SpriteSheet sprite = sprites[27];
                Graphics g = screenGraphics;
                SpriteSheet s = sprite;
                sprite.drawFrameInternal(g, 17, 400, 360, 0, 0, 0);
                disableFlag(11, false);
                return;
            }
        } else if (Unit.focusUnit.linkedUnit.dragOffset != 1 && Unit.focusUnit.linkedUnit.dragOffset == 2) {
            if (animTimer < 29) {
                int width = sprites[27].getFrameFlag(0);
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
                    SpriteSheet sprite = sprites[27];
                    Graphics g = screenGraphics;
                    int fillX = audioBufferFill;
                    Graphics graphics = g;
                    SpriteSheet s = sprite;
                    sprite.drawFrame(graphics, 0, fillX, 400, 360, 0, 0, 0);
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
        putKeyState(false, 50, 8);
        putKeyState(false, 52, 10);
        putKeyState(false, 54, 12);
        putKeyState(false, 56, 14);
        putKeyState(false, 53, 11);
        screenState = 1;
        currentLevel = -1;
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
     * Hands a message to the current screen: 0 enter, 1 update, 2 paint, 3 leave, 4 show, 5 hide.
     * Menu screens draw their menu script, which reads its own touches, when painted.
     */
    private void handleMessage(int message) {
        switch (screenState) {
        case 1:
            // Boot: the fonts are made before the boot steps run, then loading takes over.
            if (message == 0) {
                loadStage(1);
                loadStage(31);
                loadStage(0);
                currentMenu = columnX;
                setLevel(4);
            }
            break;
        case 4:
            if (message == 0) {
                resetMenu();
            } else if (message == 1) {
                gotoQueuedMode();
                processPendingAction();
            } else if (message == 2) {
                clearScreen(0);
            } else if (message == 3) {
                currentMenu = null;
            }
            break;
        case 5:
            updateState(message);
            break;
        case 6:
            // The back soft key (19, also a touch that ends in the bottom-right corner) asks
            // whether to exit.
            if (message == 1 && (lastPressedKey() == 19 || forcedAction == 19)) {
                menuState = 6;
                setLevel(11);
            } else if (message == 2) {
                drawMenuScreen(2);
            }
            break;
        case 13:
            mapScreen(message);
            break;
        case 34:
            if (message == 2) {
                drawMenuScreen(16);
                drawPage();
            }
            break;
        case 35:
            checkNameAvailability(message);
            break;
        case 36:
            handleSaveSlots(message);
            break;
        case 41:
            runGameState(message);
            break;
        case 42:
            tutorialScreen(message);
            break;
        case 43:
            // The level: runStage does the same for the tutorial level, with its hints on top.
            if (message == 0) {
                stepInterval = 43;
                gamePaused = true;
                exitRequested = false;
            } else if (message == 1) {
                updateLevel();
                updateButtons();
            } else if (message == 2) {
                paintFrame();
            } else if (message == 4) {
                exitRequested = false;
                setLevel(10);
            } else if (message == 5) {
                exitRequested = true;
            }
            break;
        case 44:
            runStage(message);
            break;
        case 49:
            handleAction(message);
            break;
        default:
            if (message == 2) {
                drawMenuScreen(menuScript(screenState));
            }
        }
    }

    /**
     * The menu script (resources /44 to /61) that a menu screen draws.
     */
    private static int menuScript(int screen) {
        switch (screen) {
        case 3:
            return 0;
        case 6:
            return 2;
        case 10:
            return 3;
        case 47:
            return 4;
        case 37:
            return 5;
        case 39:
            return 9;
        case 40:
            return 10;
        case 46:
            return 12;
        case 45:
            return 13;
        case 48:
            return 15;
        default:
            // options 8 and 14, exit 11 and 17 draw the script of their own number
            return screen;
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
                    if (Unit.focusUnit.linkedUnit.subtype == 0) {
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
                                    Unit.focusUnit.linkedUnit.dragOffset = 0;
                                    playClip(1, 34, false);
                                } else {
                                    Unit.focusUnit.linkedUnit.dragOffset = 2;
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
                        if (consumeReleaseIn(eventData[slot << 1] - 30, eventData[(slot << 1) + 1] - 30, 60, 60) && !enemyDead[slot] && !bossDefeated[slot]) {
                            completedCount++;
                            bossDefeated[slot] = true;
                            playClip(1, 30, false);
                        }
                    }
                    if (completedCount > 0) {
                        // Confirm becomes active once all five spots are found, or at any count if
                        // this achievement was already earned.
                        if (achievementD || completedCount == 5 && !achievementD) {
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
                        if (completedCount == 5 && !achievementD) {
                            playerStats[currentLevel3][357 + 4] = 1;
                            achievementD = true;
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
                                audioFadeDuration = i;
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
                    if (consumeTap(586, 80, 129, 151) && listCursor < audioPitch) {
                        choiceC = true;
                        hideHud = true;
                        playClip(1, 31, false);
                    }
                    if (choiceC) {
                        // Scrolling up is clamped to optionCount - 1. It starts from -1, so the
                        // first step selects entry 0.
                        if (++listCursor >= audioPitch) {
                            listCursor = audioPitch - 1;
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
                            if (listCursor == optionCount) {
                                playClip(1, 37, false);
                            } else {
                                playClip(1, 43, false);
                            }
                            if (!achievementB) {
                                playerStats[currentLevel3][357 + 2] = 1;
                                achievementB = true;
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
                            if (!achievementC) {
                                playerStats[currentLevel3][357 + 3] = 1;
                                achievementC = true;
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
            screenState = currentLevel;
            currentLevel = -1;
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
        if (flagToggle) {
            int current = lastPressedKey();
            if (forcedAction != -1) {
                current = forcedAction;
            }
            if (current == 18 || current == 5 || current == 11) {
                pendingAction = 3;
            }
            updateFade(true);
            if (!flagToggle) {
                clearKeys();
                self.handleMessage(1);
            }
        } else {
            self.handleMessage(1);
        }
        frameCounter++;
        // currentLevelIndex counts up by cursorOffset each frame, from zero at screen start.
        currentLevelIndex += cursorOffset;
        SoundPlayer.pumpEvents();
        // Store the volume in the settings record whenever the player changed it
        if (Config.soundEnabled && screenState >= 5) {
            Object unused = null;
            try {
                Controllable controllable;
                if ((controllable = Config.soundEnabled ? SoundPlayer.getChannelPlayer(0) : null) != null || (controllable = Config.soundEnabled ? SoundPlayer.getChannelPlayer(1) : null) != null) {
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
        if (flagToggle) {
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
                SpriteSheet sprite = sprites[152];
                Graphics g2 = screenGraphics;
                SpriteSheet s = sprite;
                sprite.drawMultilineText(g2, null, 400, 240, 3, 0, ((String) null).length());
                // Soft keys are swapped to the transition labels just for this draw and then put
                // back, so the screen's own labels remain afterwards.
                boolean gp2 = gamePaused;
                int cy = levelHeightTiles;
                int cx = cursorIndex;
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

    // ---- from GameCanvas.22.java ----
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
/**
 * All state is static, so every instance shares one loop, one key state and one set of decode
 * buffers; lastScreen both gates initialize and keeps run looping while it is zero or more.
 */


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
        SoundPlayer.stopAll();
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
                if (hasSecondLayer && initializedFlag && layerCount2 != 0) {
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
            readFully(result = new byte[packedSize], 0, result.length);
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

    // ---- from GameCanvas.23.java ----
/*
 * Loads packed game assets and text, and draws through MIDP Graphics with an optional 90-degree
 * swap of screen axes. setResourceName opens a pack and reads a little-endian header of split
 * boundaries, then calls readChunkTable. seekToFrame maps a global entry index to one split file,
 * reopens that file or skips forward in the one shared stream, and reads a leading marker byte
 * that may flag compression. readObject and loadResource then parse the entry, either straight
 * from the stream or from decoded bytes. The stream position is tracked in assetBufferSize so that
 * forward seeks skip only the gap. When Config.rotated is set, the drawing helpers map a point (x,
 * y) to (screenHeight - y, x).
 */

    /**
     * Rebuilds the pack state only when the path changes, so a repeated call with the same path
     * does nothing except set the source to a classpath resource. The header is two shorts
     * followed by assetVersion split boundaries. A null path or a first call always takes the
     * reload branch.
     */
    static final void setResourceName(String path) {
        assetStreamLength = 1;
        if (assetPath == null || path == null || path.compareTo(assetPath) != 0) {
            releaseResources();
            assetPath = path;
            assetBuffer = null;
            assetBufferOffset = 0;
            assetStream = GameCanvas.openStream(assetPath);
            assetHeaderCode = (short)GameCanvas.readShort();
            assetVersion = (short)GameCanvas.readShort();
            assetShortTable = new short[assetVersion];
            for (int loadMode = 0; loadMode < assetVersion; ++loadMode) {
                GameCanvas.assetShortTable[loadMode] = (short)GameCanvas.readShort();
            }
            // Marks the base file as the open split, which matches the stream just opened.
            assetEntryCount = 0;
            GameCanvas.readChunkTable();
        }
    }

    /**
     * Mode 3 wraps the rest of assetBuffer starting at assetBufferOffset. Mode 1 uses
     * Class.getResourceAsStream on String's class, so the path should be absolute. Any other mode
     * returns null.
     */
    private static InputStream openStream(String path) {
        InputStream stream = null;
        if (assetStreamLength == 3) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(assetBuffer, assetBufferOffset, assetBuffer.length - assetBufferOffset);
            stream = byteArrayInputStream;
        } else if (assetStreamLength == 2) {
            stream = null;
        } else if (assetStreamLength == 1) {
            InputStream resourceAsStream;
            stream = resourceAsStream = "".getClass().getResourceAsStream(path);
        }
        return stream;
    }

    /**
     * Frees memory after sound data is dropped, when the build asks for explicit collection.
     */
    static void collectGarbage() {
        if (Config.forceGc) {
            System.gc();
        }
    }

    /**
     * The player content type of a sound entry, from its stored type (the entry's marker byte):
     * 1 WAV, 2 AMR, 3 MP3, anything else MIDI.
     */
    static String getMimeType(int type) {
        switch (type) {
        case 1:
            return "audio/x-wav";
        case 2:
            return "audio/amr";
        case 3:
            return "audio/mpeg";
        default:
            return "audio/midi";
        }
    }

    /**
     * Called before the dimmed menu background is first tiled over the screen; this build keeps no
     * separate buffer under that background, so there is nothing to drop.
     */
    private static void clearBuffers() {
    }

    /**
     * Closes the shared stream and, in byte-array mode, drops the backing buffer as well.
     */
    private static void releaseResources() {
        GameCanvas.closeInput();
        if (assetStreamLength == 3) {
            assetBuffer = null;
        }
        if (Config.forceGc) {
            System.gc();
        }
    }

    /**
     * Close failures are ignored. The position counter is cleared because it is relative to the
     * stream that has just been closed.
     */
    private static final void closeInput() {
        if (assetStream != null) {
            try {
                assetStream.close();
            }
            catch (Exception exception) {}
            assetStream = null;
        }
        assetBufferSize = 0;
    }

    /**
     * Returns the payload length of the entry, not counting its marker byte, and leaves the stream
     * positioned at the payload. Example: with boundaries {0, 40, 90} and index 55, the search
     * stops at split 1, opens path.1, and uses local index 15.
     */
    private static int seekToFrame(int index) {
        int seekIndex = assetVersion - 1;
        while (seekIndex >= 0 && GameCanvas.assetShortTable[seekIndex] > index) {
            --seekIndex;
        }
        // Switching split files: split 0 is reopened by clearing assetPath, which forces
        // setResourceName to reread the header. Other splits open path.N and read their own chunk
        // table.
        if (assetEntryCount != seekIndex) {
            assetEntryCount = seekIndex;
            GameCanvas.releaseResources();
            if (assetEntryCount == 0) {
                String tmp = assetPath;
                assetPath = null;
                GameCanvas.setResourceName(tmp);
            } else {
                StringBuffer sb = new StringBuffer();
                assetStream = GameCanvas.openStream(sb.append(assetPath).append(".").append(assetEntryCount).toString());
                GameCanvas.readChunkTable();
            }
        } else if (assetStream == null) {
            if (assetEntryCount == 0) {
                String tmp = assetPath;
                assetPath = null;
                GameCanvas.setResourceName(tmp);
            } else {
                StringBuffer sb = new StringBuffer();
                assetStream = GameCanvas.openStream(sb.append(assetPath).append(".").append(assetEntryCount).toString());
            }
        }
        // Turns the global index into an index local to the split; the chunk table holds one more
        // offset than it has entries.
        index -= GameCanvas.assetShortTable[assetEntryCount];
        int skipStart = assetIndexTable[index];
        // Entry length is the difference between neighbouring offsets. Example: offsets 300 and
        // 420 give 120 bytes, the first of which is the marker.
        int remaining = assetIndexTable[index + 1] - assetIndexTable[index];
        // Moving forward skips only the gap, for example 50 bytes when sitting at 250 and aiming
        // for 300. Moving backward reopens the file, and closeInput resets the position to 0 so
        // skipStart is used whole.
        if (assetBufferSize != skipStart) {
            if (assetBufferSize > skipStart) {
                // Seeking backwards: reopen the stream and skip from its start.
                GameCanvas.closeInput();
                if (assetEntryCount == 0) {
                    assetStream = GameCanvas.openStream(assetPath);
                } else {
                    StringBuffer sb = new StringBuffer();
                    assetStream = GameCanvas.openStream(sb.append(assetPath).append(".").append(assetEntryCount).toString());
                }
            } else {
                skipStart -= assetBufferSize;
            }
            GameCanvas.skipBytes(skipStart);
        }
        compressedFlag = false;
        if (remaining > 0) {
            // The marker is masked to 0..255, so an end-of-stream -1 reads as 255.
            assetReadPosition = GameCanvas.readByte();
            assetReadPosition &= 0xFF;
            // A leading byte of 127 or more marks a compressed entry.
            if (Config.compressedAssets && assetReadPosition >= 127) {
                // Example: marker 130 leaves 3 here and flags the entry as compressed. An
                // uncompressed entry keeps the raw marker value.
                assetReadPosition -= 127;
                compressedFlag = true;
            }
            --remaining;
        }
        return remaining;
    }

    /**
     * Returns the bytes that decodeStream produces for the given entry index.
     */
    static final byte[] getBlock(int index) {
        return GameCanvas.decodeStream(index);
    }

    /**
     * Either calls InputStream.skip in a loop or reads and discards the bytes in scratch chunks.
     * Both paths advance assetBufferSize: the first directly, the second through readFully.
     */
    private static void skipBytes(int skipCount) {
        if (skipCount == 0) {
            return;
        }
        if (Config.skipChunkSize == 0 || assetStreamLength == 3) {
            assetBufferSize += skipCount;
            try {
                while (skipCount > 0) {
                    // skip may pass over fewer bytes than asked, so the loop asks again for the
                    // rest.
                    skipCount = (int)((long)skipCount - assetStream.skip(skipCount));
                }
            }
            catch (Exception exception) {
            }
        } else {
            if (assetCompressedBytes == null) {
                assetCompressedBytes = new byte[Config.skipChunkSize];
            }
            // Example: with a chunk size of 512 and 1300 bytes to skip, two 512-byte reads are
            // followed by one 276-byte read.
            while (skipCount > Config.skipChunkSize) {
                skipCount -= GameCanvas.readFully(assetCompressedBytes, 0, Config.skipChunkSize);
            }
            if (skipCount > 0) {
                GameCanvas.readFully(assetCompressedBytes, 0, skipCount);
            }
        }
    }

    /**
     * The position counter advances even when the read fails or hits end of stream. An exception
     * yields 0, while end of stream yields -1 from InputStream.read.
     */
    private static int readByte() {
        int byteRead = 0;
        try {
            byteRead = assetStream.read();
        }
        catch (Exception exception) {
            // empty catch block
        }
        ++assetBufferSize;
        return byteRead;
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return GameCanvas.readByte() & 255 | (GameCanvas.readByte() & 255) << 8;
    }

    /**
     * Loops until the requested count has been read, then adds the requested length to the
     * position and returns it, whatever the individual reads returned.
     */
    private static int readFully(byte[] buffer, int offset2, int length2) {
        int offset2Local = 0;
        int length2Local = length2;
        try {
            int read;
            while (length2Local > 0) {
                read = assetStream.read(buffer, offset2Local, length2Local);
                length2Local -= read;
                offset2Local += read;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        assetBufferSize += length2;
        return length2;
    }

    /**
     * A compressed entry is parsed from a decoded byte array. An uncompressed entry is parsed
     * directly from the shared stream, and the bytes it consumed are added to assetBufferSize so
     * the next forward seek skips the right gap.
     */
    private static Object readObject(int frameIndex) {
        GameCanvas.seekToFrame(frameIndex);
        assetFlagCount = 0;
        Object result;
        if (Config.compressedAssets && compressedFlag) {
            result = GameCanvas.readValue(new ByteArrayInputStream(GameCanvas.decodeStream(frameIndex)));
        } else {
            result = GameCanvas.readValue(assetStream);
            assetBufferSize += assetFlagCount;
        }
        return result;
    }

    /**
     * Loaded only once. The file holds a count byte followed by entries that each have a one-byte
     * length prefix, so the table holds at most 255 strings of 255 bytes each. The shared stream
     * is swapped out for the read and then restored.
     */
    private static void loadStringTable(String stringFile) {
        int chi;
        int cl;
        if (assetChunkTable == null) {
            InputStream previousStream = assetStream;
            assetStream = GameCanvas.openStream(stringFile);
            assetChunkTable = new byte[chi = GameCanvas.readByte()][];
            cl = 0;
            while (cl < chi) {
                int length2 = GameCanvas.readByte();
                assetChunkTable[cl] = new byte[length2];
                GameCanvas.readFully(assetChunkTable[cl], 0, length2);
                ++cl;
            }
            try {
                assetStream.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            assetStream = previousStream;
        }
    }

    /**
     * Requires loadStringTable to have run first. An index past the end, or a failed UTF-8 decode,
     * returns the empty string.
     */
    static String getString(int chunkIndex) {
        if (chunkIndex >= assetChunkTable.length) {
            return "";
        }
        try {
            return new String(assetChunkTable[chunkIndex], "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }

    // Range-decodes one bit with the adaptive probability at rIndex.
    private static int decodeBit(int rIndex) {
        // The bound is (range >> 11) times an 11-bit probability out of 2048. A code below the
        // bound decodes 0: the range shrinks to the bound and the probability rises by 1/32 of its
        // gap to 2048. Example: range 0x10000000 and probability 1024 give bound 0x8000000; on a
        // 0, the probability becomes 1056.
        long newBound = (assetTimeStampA >> 11) * (long)assetDecodeShorts[rIndex];
        if (rangeCode < newBound) {
            assetTimeStampA = newBound;
            short[] arrs = assetDecodeShorts;
            int n = rIndex;
            assetDecodeShorts[n] = (short)(arrs[n] + (2048 - assetDecodeShorts[rIndex] >> 5));
            // Renormalises once the range falls below 2^24 by shifting in the next input byte,
            // which keeps the 11-bit multiply precise.
            if (assetTimeStampA < 16777216L) {
                rangeCode = rangeCode << 8 | (long)(assetChecksumBytes[assetDecodeOffset++] & 255);
                assetTimeStampA <<= 8;
            }
            return 0;
        }
        // A code at or above the bound decodes 1: the bound is removed from both range and code,
        // and the probability falls by 1/32 of itself.
        assetTimeStampA -= newBound;
        rangeCode -= newBound;
        short[] arrs = assetDecodeShorts;
        int n = rIndex;
        assetDecodeShorts[n] = (short)(arrs[n] - (assetDecodeShorts[rIndex] >> 5));
        if (assetTimeStampA < 16777216L) {
            rangeCode = rangeCode << 8 | (long)(assetChecksumBytes[assetDecodeOffset++] & 255);
            assetTimeStampA <<= 8;
        }
        return 1;
    }

    /**
     * Decodes numBitLevels bits most significant first. Each bit's probability slot is shift plus
     * the prefix decoded so far, with a leading 1. Example: three bits 1, 0, 1 take result through
     * 1, 3, 6, 13, and 13 - 8 returns 5.
     */
    private static int decodeDirectBits(int shift, int numBitLevels) {
        int rIndex;
        int result = 1;
        int i = numBitLevels;
        while (i > 0) {
            rIndex = shift + result;
            result = (result << 1) + GameCanvas.decodeBit(rIndex);
            --i;
        }
        return result - (1 << numBitLevels);
    }

    /**
     * Two choice bits at shift and shift + 1 pick one of three ranges. The values 0-7 and 8-15
     * come from 3-bit trees in 8-slot blocks selected by numBitLevels, and 16-271 come from an
     * 8-bit tree at shift + 258. Example: numBitLevels 1 puts the low tree at shift + 10.
     */
    private static int decodeLength(int shift, int numBitLevels) {
        int rIndex = shift;
        if (GameCanvas.decodeBit(rIndex) == 0) {
            return GameCanvas.decodeDirectBits(shift + 2 + (numBitLevels << 3), 3);
        }
        ++rIndex;
        if (GameCanvas.decodeBit(rIndex) == 0) {
            return 8 + GameCanvas.decodeDirectBits(shift + 130 + (numBitLevels << 3), 3);
        }
        int result = 16 + GameCanvas.decodeDirectBits(shift + 258, 8);
        return result;
    }

    /**
     * Like decodeDirectBits, but the decoded bits are assembled least significant first. Example:
     * two levels decoding 1 then 0 give sym 1, and 1 then 1 give sym 3.
     */
    private static int decodeBitTree(int shift, int numBitLevels) {
        int m = 1;
        int sym = 0;
        for (int bitIndex = 0; bitIndex < numBitLevels; ++bitIndex) {
            int result = GameCanvas.decodeBit(shift + m);
            m = (m << 1) + result;
            sym |= result << bitIndex;
        }
        return sym;
    }

    /**
     * Rotates the rectangle only when both the global flag and mirrored are set, measuring against
     * canvasHeight. Example: canvasHeight 240 turns (10, 20, 30, 40) into (180, 10, 40, 30).
     */
    static final void setClipRect(Graphics g, int x, int y, int width, int height, boolean mirrored, int canvasHeight) {
        if (Config.rotated && mirrored) {
            int tmp = x;
            x = canvasHeight - y - height;
            y = tmp;
            tmp = width;
            width = height;
            height = tmp;
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Endpoints map as points, to (screenHeight - y, x), so no size is subtracted.
     */
    static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2) {
        if (Config.rotated) {
            int tmp = x1;
            x1 = screenHeight - y1;
            y1 = tmp;
            tmp = x2;
            x2 = screenHeight - y2;
            y2 = tmp;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Same mapping as setClipRect, but always against screenHeight. The height is subtracted so
     * the rotated rectangle keeps its far edge inside the mapped range.
     */
    static final void fillRectMirrored(Graphics g, int x, int y, int width, int height) {
        if (Config.rotated) {
            int tmp = x;
            x = screenHeight - y - height;
            y = tmp;
            tmp = width;
            width = height;
            height = tmp;
        }
        g.fillRect(x, y, width, height);
    }

    static final void drawRectMirrored(Graphics g, int x, int y, int width, int height) {
        if (Config.rotated) {
            int tmp = x;
            x = screenHeight - y - height;
            y = tmp;
            tmp = width;
            width = height;
            height = tmp;
        }
        g.drawRect(x, y, width, height);
    }

    /**
     * Converts the position here and then clears Config.rotated for the draw, restoring it
     * afterwards; a failed draw is caught, so the restore always runs. Example: screenHeight 240,
     * image width 16, and (10, 50) become (174, 10). The anchor is passed on unchanged.
     */
    static final void drawImage(Image image, int x, int y, int anchor) {
        Graphics g = screenGraphics;
        boolean mirrored = Config.rotated;
        Config.rotated = false;
        if (mirrored) {
            int tmp = y;
            y = x;
            x = screenHeight - tmp - image.getWidth();
        }
        try {
            if (Config.rotated) {
                GameCanvas.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
            } else {
                g.drawImage(image, x, y, anchor);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        Config.rotated = mirrored;
    }

    /**
     * When rotated, the anchor bits are remapped using the MIDP Graphics constants: LEFT becomes
     * TOP, RIGHT becomes BOTTOM, TOP becomes RIGHT, BOTTOM becomes LEFT, and HCENTER and VCENTER
     * swap. Each pure rotation (NONE, ROT90, ROT180, ROT270) gains a further quarter turn, while
     * mirrored transforms pass through unchanged.
     */
    private static void drawImageRegion(Image image, int src_x, int src_y, int width, int height, int transform, int dx, int dy, int anchor) {
        if (Config.rotated) {
            int tmpAnchor = 0;
            if ((anchor & 4) != 0) {
                tmpAnchor = 16;
            }
            if ((anchor & 8) != 0) {
                tmpAnchor |= 32;
            }
            if ((anchor & 16) != 0) {
                tmpAnchor |= 8;
            }
            if ((anchor & 32) != 0) {
                tmpAnchor |= 4;
            }
            if ((anchor & 1) != 0) {
                tmpAnchor |= 2;
            }
            if ((anchor & 2) != 0) {
                tmpAnchor |= 1;
            }
            anchor = tmpAnchor;
            if (transform == 0) {
                transform = 5;
            } else if (transform == 5) {
                transform = 3;
            } else if (transform == 3) {
                transform = 6;
            } else if (transform == 6) {
                transform = 0;
            }
            int tmp = dx;
            dx = screenHeight - dy;
            dy = tmp;
        }
        // Trims the source rectangle to the image bounds. Example: src_x -5 with width 20 becomes
        // src_x 0 with width 15. A region that ends up empty is not drawn.
        if (Config.rotated) {
            if (src_x < 0) {
                width += src_x;
                src_x = 0;
            }
            if (src_x + width >= image.getWidth()) {
                width += image.getWidth() - (src_x + width);
            }
            if (src_y < 0) {
                height += src_y;
                src_y = 0;
            }
            if (src_y + height >= image.getHeight()) {
                height += image.getHeight() - (src_y + height);
            }
            if (height <= 0 || width <= 0) {
                return;
            }
        }
        try {
            screenGraphics.drawRegion(image, src_x, src_y, width, height, transform, dx, dy, anchor);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Each vertex maps as a point, to (screenHeight - y, x).
     */
    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (Config.rotated) {
            int tmp = x1;
            x1 = screenHeight - y1;
            y1 = tmp;
            tmp = x2;
            x2 = screenHeight - y2;
            y2 = tmp;
            tmp = x3;
            x3 = screenHeight - y3;
            y3 = tmp;
        }
        GameCanvas.screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * When rotated and mirrored, bit 4 of the transform is toggled to add a quarter turn. If bit 4
     * was already set, bits 2 and 1 are flipped as well; for example, 4 becomes 3, and 0 becomes
     * 4. tmp is the drawn extent along the new x axis: the height, or the width when bit 4 was
     * already set.
     */
    static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean frameOrSnap, int transform, int anchor, boolean mirrored) {
        if (Config.rotated && mirrored) {
            int tmp = height;
            if ((transform & 4) != 0) {
                tmp = width;
                transform &= -5;
                if ((transform & 2) != 0) {
                    transform &= -3;
                } else {
                    transform |= 2;
                }
                if ((transform & 1) != 0) {
                    transform &= -2;
                } else {
                    transform |= 1;
                }
            } else {
                transform |= 4;
            }
            int oldX = x;
            x = screenHeight - y - tmp;
            y = oldX;
        }
        if (transform != 0) {
            // Bit 4 swaps the output dimensions. The transformed buffer has rows of the new width,
            // so scanlength is reset to match it.
            if ((transform & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scanlength = width;
            }
            rgbData = SpriteSheet.rotateFrame(rgbData, width, height, transform);
        }
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Thin wrapper that copies ARGB pixels from the image into data2.
     */
    public static final void getImageRgb(Image image, int[] data2, int offset2, int scanLength, int x2, int y2, int width, int height) {
        image.getRGB(data2, offset2, scanLength, x2, y2, width, height);
    }

    /**
     * The header byte holds typeCode in its high nibble, a wide-count flag in bit 3, and the
     * element kind in its low three bits. Kind 0 is bytes, 1 is shorts, 2 is ints, and higher
     * kinds are arrays of nested values read recursively. Example: header 0x12 with count byte 3
     * yields an int[3] of signed 16-bit values. Any exception returns null.
     */
    private static Object readValue(InputStream in) {
        Object result = null;
        try {
            int sizeCode = GameCanvas.readUnsignedByte(in);
            int typeCode = sizeCode >> 4;
            int elemKind = sizeCode & 7;
            int count = (sizeCode & 8) != 0 ? GameCanvas.readUnsignedShort(in) : GameCanvas.readUnsignedByte(in);
            switch (elemKind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte)GameCanvas.readUnsignedByte(in);
                    }
                    return bytes;
                }
                case 1: {
                    short[] shorts = new short[count];
                    // typeCode sets the stored width: 0 stores sign-extended bytes, 1 stores
                    // 16-bit values, and, for ints only, anything else stores full 32-bit values.
                    if (typeCode == 0) {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (byte)GameCanvas.readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short)GameCanvas.readUnsignedShort(in);
                        }
                    }
                    return shorts;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (typeCode == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte)GameCanvas.readUnsignedByte(in);
                        }
                    } else if (typeCode == 1) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short)GameCanvas.readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = GameCanvas.readInt(in);
                        }
                    }
                    return ints;
                }
                default: {
                    Object[] items;
                    // The low two bits pick byte, short or int arrays. typeCode 2 makes the
                    // elements one-dimensional; any other typeCode makes them two-dimensional.
                    switch (elemKind & 3) {
                        case 0: {
                            items = typeCode == 2 ? new byte[count][] : new byte[count][][];
                            break;
                        }
                        case 1: {
                            items = typeCode == 2 ? new short[count][] : new short[count][][];
                            break;
                        }
                        default: {
                            items = typeCode == 2 ? new int[count][] : new int[count][][];
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        items[i] = GameCanvas.readValue(in);
                    }
                    return items;
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return result;
    }

    /**
     * Counts only bytes actually returned; end of stream yields -1 and is not counted.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int value = in.read();
        if (value >= 0) {
            ++assetFlagCount;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return GameCanvas.readUnsignedByte(in) & 255 | (GameCanvas.readUnsignedByte(in) & 255) << 8;
    }

    /**
     * Little-endian 32-bit value built from four counted bytes.
     */
    private static int readInt(InputStream in) throws IOException {
        return GameCanvas.readUnsignedByte(in) & 255 | (GameCanvas.readUnsignedByte(in) & 255) << 8 | (GameCanvas.readUnsignedByte(in) & 255) << 16 | (GameCanvas.readUnsignedByte(in) & 255) << 24;
    }

    /**
     * Adds the requested length to assetFlagCount whatever the reads returned; read errors are
     * ignored.
     */
    private static int readStreamFully(InputStream in, byte[] b, int offset2, int len) {
        int offset2Local = 0;
        int len2 = len;
        try {
            int read;
            while (len2 > 0) {
                read = in.read(b, offset2Local, len2);
                len2 -= read;
                offset2Local += read;
            }
        }
        catch (Exception ex) {
            // empty catch block
        }
        assetFlagCount += len;
        return len;
    }

    /**
     * Maps 0..14 to a two-letter code; any other value returns null.
     */
    private static String getLanguageCode(int lang) {
        switch (lang) {
            case 0: {
                return codeEn;
            }
            case 1: {
                return codeDe;
            }
            case 2: {
                return codeFr;
            }
            case 3: {
                return codeIt;
            }
            case 4: {
                return codeEs;
            }
            case 5: {
                return codeBr;
            }
            case 6: {
                return codePt;
            }
            case 7: {
                return codeJp;
            }
            case 8: {
                return codeCn;
            }
            case 9: {
                return codeKr;
            }
            case 10: {
                return codeRu;
            }
            case 11: {
                return codeTr;
            }
            case 12: {
                return codePl;
            }
            case 13: {
                return codeCz;
            }
            case 14: {
                return codeNl;
            }
        }
        return null;
    }

    /**
     * The layout is an int count n, then n ints giving end offsets (slot 0 stays 0), then
     * offsets[n] bytes of string data. Returns the bytes consumed. Example: n = 2 with offsets 5
     * and 12 reads 12 data bytes and returns 12 + 12 = 24.
     */
    private static int readStringTable(InputStream in) {
        try {
            assetOffsets = new int[(assetLoadMode = GameCanvas.readInt(in)) + 1];
            int offset2Local = 1;
            while (offset2Local < assetLoadMode + 1) {
                GameCanvas.assetOffsets[offset2Local] = GameCanvas.readInt(in);
                ++offset2Local;
            }
            assetSpareBytes = new byte[assetOffsets[assetLoadMode]];
            GameCanvas.readStreamFully(in, assetSpareBytes, 0, assetSpareBytes.length);
        }
        catch (Exception exception) {
            // empty catch block
        }
        return assetSpareBytes.length + (assetLoadMode + 1 << 2);
    }

    /**
     * Clears any earlier table, opens the pack, and parses entry langIndex as a string table. It
     * then closes the stream, so the next seekToFrame reopens it.
     */
    private static void loadResource(String resourcePath, int langIndex) {
        GameCanvas.clearStringCache();
        GameCanvas.setResourceName(resourcePath);
        GameCanvas.seekToFrame(langIndex);
        if (Config.compressedAssets && compressedFlag) {
            GameCanvas.readStringTable(new ByteArrayInputStream(GameCanvas.decodeStream(langIndex)));
        } else {
            GameCanvas.readStringTable(assetStream);
        }
        GameCanvas.releaseResources();
        if (Config.cacheStringTable) {
            GameCanvas.cacheStrings();
        }
    }

    /**
     * The cached path returns the stored String. Otherwise each call decodes the bytes between
     * neighbouring offsets; an empty span, a bad index or a decode failure returns null.
     */
    static String getStringAt(int index) {
        if (Config.cacheStringTable && assetNames != null) {
            return assetNames[index];
        }
        try {
            int strLen = assetOffsets[index + 1] - assetOffsets[index];
            if (strLen == 0) {
                return null;
            }
            String string = new String(assetSpareBytes, assetOffsets[index], strLen, encoding);
            return string;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * assetNames is assigned only after the loop because getStringAt reads from assetNames once it
     * is non-null. The raw bytes are then dropped, leaving the cache as the only copy.
     */
    private static void cacheStrings() {
        int cl;
        String[] languageNames = new String[assetLoadMode];
        for (cl = 0; cl < assetLoadMode; ++cl) {
            languageNames[cl] = GameCanvas.getStringAt(cl);
        }
        assetNames = languageNames;
        assetOffsets = null;
        assetSpareBytes = null;
        if (Config.forceGc) {
            System.gc();
        }
    }

    /**
     * Also resets the string count, so getStringAt cannot read stale offsets afterwards.
     */
    private static void clearStringCache() {
        if (assetNames != null) {
            for (int i = 0; i < assetLoadMode; ++i) {
                assetNames[i] = null;
            }
            assetNames = null;
        }
        assetOffsets = null;
        assetSpareBytes = null;
        assetLoadMode = 0;
    }

    // Replaces each "%sN" (N a digit) with args[N].
    private static String formatString(String template, String[] args) {
        String output = "";
        // 37 is '%'; a template with no '%' is returned as it is.
        int f = template.indexOf(37);
        if (f < 0) {
            return template;
        }
        int n = 0;
        f = 0;
        do {
            // With no further '%', or a '%' as the last character, the remaining text from n is
            // appended and the loop ends.
            if ((f = template.indexOf(37, f)) < 0 || f == template.length() - 1) {
                output = output + template.substring(n);
                f = -1;
                continue;
            }
            if (template.charAt(f + 1) == 's') {
                int argIndex = -1;
                if (f + 2 < template.length()) {
                    argIndex = template.charAt(f + 2) - 48;
                }
                // A '%' that is not followed by 's' and a digit is stepped over and kept literally
                // as part of the later substring.
                if (argIndex < 0 || argIndex > 9) {
                    ++f;
                    continue;
                }
                output = output + template.substring(n, f);
                output = output + args[argIndex];
                // Example: "Hi %s0!" with {"Bo"} appends "Hi " and "Bo", jumps past the
                // three-character marker, and then appends "!".
                n = f += 3;
                continue;
            }
            ++f;
        } while (f >= 0);
        return output;
    }

    /**
     * Refills the pixelBlockSize-squared block only when the colour changes or the block is first
     * allocated. Example: a block size of 8 writes 64 entries.
     */
    public static void fillPixels(int color) {
        if (color != lastColor || localeStrings == null) {
            lastColor = color;
            if (localeStrings == null) {
                localeStrings = new int[Config.tileSize * Config.tileSize];
            }
            int count = Config.tileSize * Config.tileSize;
            while (count > 0) {
                int n = count - 1;
                GameCanvas.localeStrings[n] = lastColor;
                count = n;
            }
        }
    }

    // ---- from GameCanvas.24.java ----
/*
 * Drawing helpers for a canvas that may be shown rotated: clipped tile fills, one-pixel outlines,
 * linear gradient fills, and a per-sprite effect stage for scaling, fading or a moving shine band.
 * All state is static and shared by every caller. resetLayers allocates the parameter slots in
 * barLayout and must run before applyFilter reads them. enableFlag and disableFlag toggle bits in
 * layerFlags, which applyFilter tests in the fixed order scale, fade, shine. applyFilter either
 * draws the result itself and returns null, returns the pixels unchanged, or returns a filled work
 * buffer described by filterWidth, filterHeight and filterAlpha for the caller to draw.
 */
/**
 * Also a GameListener and a Runnable; every member below is static, so effect and layer state is
 * not held per instance.
 */
    
	/**
	 * Fills a rectangle with repeated copies of tilePixels, limited to its overlap with the
	 * current clip; the clip is narrowed while drawing and restored to its saved value before
	 * returning.
	 */
	public static void drawTiledRect(Graphics graphics, int x1, int y1, int w, int h)
	{
		int gx, gy, gw, gh;
		// Worked example: with screenHeight 320, a rectangle at y1 10 with height 50 maps to gx
		// 260 (320 - 10 - 50) and gy equal to x1, and its width and height are exchanged.
		if( Config.rotated )	// rotated display: swap the axes
		{
			gx = screenHeight - y1 - h;
			gy = x1;
			gw = h;
			gh = w;
		}
		else
		{
			gx = x1;
			gy = y1;
			gw = w;
			gh = h;
		}
				
	    int cx, cy, cw, ch;			
		
		// The clip is saved before it is narrowed, so it can be restored after the tiles are
		// drawn.
		cx = graphics.getClipX();
		cy = graphics.getClipY();
		cw = graphics.getClipWidth();
		ch = graphics.getClipHeight();

		// Intersection with the clip, for example gx 10 and gw 100 against cx 0 and cw 64 gives
		// x1_ 10, x2_ 64 and w_ 54.
		int x1_ = gx; if( x1_ <= cx ) { x1_ = cx; }
		int y1_ = gy; if( y1_ <= cy ) { y1_ = cy; }

		int x2_ = gx + gw; if( x2_ >= cx + cw ) { x2_ = cx + cw; }
		int y2_ = gy + gh; if( y2_ >= cy + ch ) { y2_ = cy + ch; }

		int w_ = x2_ - x1_;
		int h_ = y2_ - y1_;

		// An empty or negative overlap means nothing is visible; returning here happens before the
		// clip is changed, so nothing needs restoring.
		if( w_ <= 0 || h_ <= 0 )
			return;
		
		if( Config.rotated )
			setClipRect(graphics, x1_, y1_, w_, h_, false, screenHeight);
		else
		{
			boolean useScreenBuffer = true;
			if( Config.rotated && graphics != screenGraphics )
				useScreenBuffer = false;
			
			setClipRect(graphics, x1_, y1_, w_, h_, useScreenBuffer, screenHeight);			
		}

		// An overlap smaller than one tile's area is drawn once from the top left of tilePixels;
		// larger ones are covered in tile-size steps.
		if( w_ * h_ < Config.tileSize * Config.tileSize )
		{
			if( Config.rotated )
				drawRgb(graphics, localeStrings, 0, w_, x1_, y1_, w_, h_, true, true, 0, -1, false);			
			else
				drawRgb(graphics, localeStrings, 0, w_, x1_, y1_, w_, h_, true, true, 0, -1, true);
		}
		else
		{
			int ix1 = x1_;
			int iy1 = y1_;
			int ix2 = x1_ + w_;
			int iy2 = y1_ + h_;
			
			// With a tile size of 32 and a 100 by 50 overlap, columns start at offsets 0, 32, 64
			// and 96 and rows at 0 and 32, giving eight draws. Blocks that overhang the right or
			// bottom edge are cut by the clip set above.
			for( int ix = ix1; ix < ix2; ix += Config.tileSize )
			{
				for( int iy = iy1; iy < iy2; iy += Config.tileSize )
				{
					if( Config.rotated )
						drawRgb(graphics, localeStrings, 0, Config.tileSize, ix, iy, Config.tileSize, Config.tileSize, true, true, 0, -1, false);					
					else
						drawRgb(graphics, localeStrings, 0, Config.tileSize, ix, iy, Config.tileSize, Config.tileSize, true, true, 0, -1, true);
				}
			}
		}

		// Restoring the saved clip keeps later drawing on the same Graphics from being limited to
		// this rectangle.
		if( Config.rotated )
			setClipRect(graphics, cx, cy, cw, ch, false, screenHeight);
		else
		{
			boolean useScreenBuffer = true;
			if( Config.rotated && graphics != screenGraphics )
				useScreenBuffer = false;
			
			setClipRect(graphics, cx, cy, cw, ch, useScreenBuffer, screenHeight);			
		}
	}
	
	/**
	 * Outlines a rectangle in a colour whose top byte is its alpha; each edge goes through
	 * drawGradientLine with equal start and end alpha, so every edge has one flat alpha. For
	 * example 0x80FF0000 gives alpha 128 and colour 0xFF0000.
	 */
	static void drawRectOutline(Graphics graphics, int sx, int sy, int width, int height, int color)
	{
		int alpha = color >>> 24;
		color &= 0x00FFFFFF;

		drawGradientLine( graphics,
							sx + 1, sy,
							sx + width, sy,
							color, alpha, alpha );

		drawGradientLine( graphics,
							sx, sy,
							sx, sy + height,
							color, alpha, alpha);
		
      drawGradientLine( graphics,
					        sx + width, sy + height,
                            sx + width, sy,                           
                            color, alpha, alpha );

      drawGradientLine( graphics,
					        sx + width + 1, sy + height,
                            sx, sy + height,                            
                            color, alpha, alpha );
	}

	/**
	 * Drawing call used by applyFilter; it forwards to drawRgb, always reading rgb from index 0,
	 * with the final flag false on a rotated display and true otherwise.
	 */
	private static final void drawPixels(final Graphics graphics, final int[] rgb, final int offset, int scanlength, int x, int y, int width, int height, final boolean processAlpha)
	{
		if( Config.rotated )
			drawRgb(graphics, rgb, 0, scanlength, x, y, width, height, processAlpha, true, 0, -1, false);
		else
			drawRgb(graphics, rgb, 0, scanlength, x, y, width, height, processAlpha, true, 0, -1, true);
	}
	
    /**
     * Rebuilds the effect state: clears all flags and the mask, gives each enabled effect its
     * parameter array (shine 6 ints, fade 2, scale 3) and fills in defaults through setupLayer.
     * applyFilter reads these slots without null checks, so this must run before those flags are
     * enabled.
     */
    private static void resetLayers()
    {
        layerFlags = 0;
        barLayout = new int[13][];
        if(Config.shineEnabled)
        {
            barLayout[8] = new int[6];
            setupLayer(8);
        }
        if(Config.fadeEnabled)
        {
            barLayout[10] = new int[2];
            setupLayer(10);
        }
        if(Config.scaleEnabled)
        {
            barLayout[11] = new int[3];
            setupLayer(11);
        }
        // With the layer buffer on, the layer image either shares backBuffer2 and its Graphics, so
        // both names draw into the same image, or is a new screen-sized image.
        if(hasSecondLayer)
          if(Config.reuseBackBuffer)
          {
              layerImage = backBuffer2;
              layerGraphics = backBufferGraphics;
          } else
          {
              layerImage = Image.createImage(screenWidth, screenHeight);
              layerGraphics = layerImage.getGraphics();
          }
        layerCount2 = 0;
        initializedFlag = true;
    }

    /**
     * Writes defaults. Slot 8 gets band start 0, band width 40, white, an absolute start position
     * and shift 8, which gives a peak alpha of 255. Slot 10 gets alpha 255. Slot 11 gets 100
     * percent with alpha -1, the pair applyFilter treats as no scaling. Every [0] is -1, which
     * selects the caller's defaultBlend. Other layer numbers have no parameters.
     */
    private static void setupLayer(int layer)
    {
        switch(layer)
        {
        case 8:
            if(Config.shineEnabled)
            {
                barLayout[8][1] = 0;
                barLayout[8][2] = 40;
                barLayout[8][3] = 0xffffff;
                barLayout[8][4] = 0;
                barLayout[8][5] = 8;
                barLayout[8][0] = -1;
                return;
            }
            break;

        case 10:
            if(Config.fadeEnabled)
            {
                barLayout[10][1] = 255;
                barLayout[10][0] = -1;
                return;
            }
            break;

        case 11:
            if(Config.scaleEnabled)
            {
                barLayout[11][1] = 100;
                barLayout[11][2] = -1;
                barLayout[11][0] = -1;
            }
            break;

        case 0:
        case 1:
        case 7:
        case 9:
        case 12:
        default:
            return;
        }
    }

    /**
     * Sets the layer's bit. When the layer buffer is off, any layer in mask 0x27f (bits 0 to 6 and
     * 9) clears that whole group, including the bit just set. Layers 0 to 4 are also recorded in
     * layerMask. Example: layer 3 with the buffer off sets and then clears value 8 in layerFlags,
     * yet layerMask still gains 8.
     */
    static final void enableFlag(int layer, boolean flag)
    {
        layerFlags |= 1 << layer;
        if(!hasSecondLayer && ((1 << layer) & 0x27f) != 0)
            layerFlags &= ~0x27f;
        if(((1 << layer) & 0x1f) != 0)
            layerCount2 |= 1 << layer;
    }

    /**
     * Clears the layer's bit and, for layers 0 to 4, its copy in layerMask.
     */
    static final void disableFlag(int layer, boolean flag)
    {
        layerFlags &= ~(1 << layer);
        if(((1 << layer) & 0x1f) != 0)
            layerCount2 &= ~(1 << layer);
    }

    /**
     * Applies the first active effect among scale, fade and shine to an ARGB image. Scaling draws
     * in place and returns null. Fade and shine return the work buffer with filterAlpha set. With
     * no active effect, or with an active flag whose feature is disabled, it returns null.
     */
    static final int[] applyFilter(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean useAlpha, boolean defaultBlend)
    {
        isTrialExpired = useAlpha;
        scaledWidth = width;
        scaledHeight = height;
        // 0x1d80 covers bits 7, 8, 10, 11 and 12. If any is set, pixels go through
        // SpriteSheet.rotateFrame first. Transform bit 4 exchanges width and height, and filterWidth and
        // filterHeight follow, so the caller sees the size after the transform.
        if((layerFlags & 0x1d80) != 0)
        {
            if((transform & 4) != 0)
            {
                scaledWidth = height;
                scaledHeight = width;
                width = scaledWidth;
                height = scaledHeight;
            }
            pixels = SpriteSheet.rotateFrame(pixels, width, height, transform);
        }
        // Destination for fade and shine, which write width times height entries, and the
        // row-chunk buffer for scaling.
        int[] buffer = SpriteSheet.duplicateBuffer(pixels, width, height);
        if((layerFlags & 0x800) != 0)
        {
            if(Config.scaleEnabled)
            {
                boolean blendAlpha;

                switch(barLayout[11][0])
                {
                case 0:
                default:
                    blendAlpha = defaultBlend;
                    break;

                case 1:
                    blendAlpha = false;
                    break;

                case 2:
                    blendAlpha = true;
                    break;
                }

                // 100 percent with alpha -1 is the setupLayer default; the pixels, already
                // transformed if needed, are returned for the caller to draw.
                if(barLayout[11][1] == 100 && barLayout[11][2] == -1)
                    return pixels;
                int scale = barLayout[11][1];
                int alpha = barLayout[11][2];

                int length = pixels.length;
                int outIndex = 0;
                // The destination size is the scaled size plus one, so width 40 at 50 percent
                // gives 21. Nothing is drawn when destW is not positive.
                int destW = width * scale / 100 + 1;
                int destH = height * scale / 100 + 1;
                if(destW > 0)
                {
                    // the scaled image is drawn in chunks of rows that fit into the buffer
                    int destRows = buffer.length / destW;
                    int rowsLeft = destRows;
                    int destY = y;

                    // Fixed-point source steps per destination pixel, scaled by Config.FIXED_SHIFT;
                    // shifting a running sum right by fixedShift gives the source column or row,
                    // which is nearest-neighbour sampling.
                    int stepX = fixedDivide(width << Config.FIXED_SHIFT, destW << Config.FIXED_SHIFT);
                    int stepY = fixedDivide(height << Config.FIXED_SHIFT, destH << Config.FIXED_SHIFT);

                    // A negative alpha copies source pixels with their own alpha, filling from the
                    // last pixel backwards so the bottom rows are flushed first.
                    if(alpha < 0)
                    {
                        // fill from the bottom row upwards
                        int chunkSize = destRows * destW;
                        int lastColumn = (destW - 1) * stepX;
                        // The first chunk flushed is the leftover rows at the bottom. destH 21
                        // with destRows 8 leaves 5 rows drawn at y + 16, then 8 rows at y + 8 and
                        // 8 at y. A zero remainder means destH is an exact multiple, so the first
                        // chunk is full.
                        int chunkRows = destH - destH / destRows * destRows;
                        if(chunkRows == 0)
                            chunkRows = destRows;
                        int drawRows = chunkRows;
                        int bufIndex = chunkRows * destW;
                        int chunkY = y + destH - chunkRows;
                        int row = destH;
                        int srcY = destH * stepY;
                        while(--row >= 0)
                        {
                            srcY -= stepY;
                            // srcIndex stays in fixed point: the source row start scaled up plus
                            // the offset of the last column. Each step subtracts stepX, and
                            // shifting down yields the array index.
                            int srcIndex = ((srcY >> Config.FIXED_SHIFT) * width << Config.FIXED_SHIFT) + lastColumn;
                            int col = destW;
                            while(--col >= 0)
                            {
                                bufIndex--;
                                buffer[bufIndex] = pixels[srcIndex >> Config.FIXED_SHIFT];
                                srcIndex -= stepX;
                            }

                            // When a chunk is full it is drawn, the next chunk is placed destRows
                            // higher, and writing restarts at the end of the buffer.
                            if(--chunkRows == 0)
                            {
                                drawPixels(graphics, buffer, 0, destW, x, chunkY, destW, drawRows, useAlpha);
                                drawRows = destRows;
                                chunkY -= destRows;
                                chunkRows = destRows;
                                bufIndex = chunkSize;
                            }
                        }

                    } else
                    {
                        // Replace mode: source RGB with the fixed alpha from slot [2]. Samples
                        // past the end of pixels become 0, fully transparent.
                        if(!blendAlpha && !useAlpha)
                        {
                            int alphaBits = alpha << 24;
                            int srcY = 0;
                            for(int row = 0; row < destH; row++)
                            {
                                int rowStart = (srcY >> Config.FIXED_SHIFT) * width;
                                int srcX = 0;
                                for(int col = 0; col < destW; col++)
                                {
                                    int srcIndex = rowStart + (srcX >> Config.FIXED_SHIFT);
                                    if(srcIndex < length)
                                        buffer[outIndex++] = alphaBits | pixels[srcIndex] & 0xffffff;
                                    else
                                        buffer[outIndex++] = 0;
                                    srcX += stepX;
                                }

                                // A full chunk is drawn and the buffer is refilled from its start
                                // for the rows below.
                                if(--rowsLeft == 0)
                                {
                                    drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows, true);
                                    destY += destRows;
                                    rowsLeft = destRows;
                                    outIndex = 0;
                                }
                                srcY += stepY;
                            }

                        } else
                        if(!blendAlpha && useAlpha)
                        {
                            // magenta is the transparent colour key
                            int alphaBits = alpha << 24;
                            // Pixels whose RGB equals the key are written as 0, so they stay
                            // transparent whatever alpha is set.
                            int srcY = 0;
                            for(int row = 0; row < destH; row++)
                            {
                                int rowStart = (srcY >> Config.FIXED_SHIFT) * width;
                                int srcX = 0;
                                for(int col = 0; col < destW; col++)
                                {
                                    int srcIndex = rowStart + (srcX >> Config.FIXED_SHIFT);
                                    if(srcIndex < length)
                                    {
                                        int rgb = pixels[srcIndex] & 0xffffff;
                                        if(rgb != 0xff00ff)
                                            buffer[outIndex++] = alphaBits | rgb;
                                        else
                                            buffer[outIndex++] = 0;
                                    } else
                                    {
                                        buffer[outIndex++] = 0;
                                    }
                                    srcX += stepX;
                                }

                                if(--rowsLeft == 0)
                                {
                                    drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows, true);
                                    destY += destRows;
                                    rowsLeft = destRows;
                                    outIndex = 0;
                                }
                                srcY += stepY;
                            }

                        } else
                        {
                            // Multiply mode: source alpha times alpha, shifted right by 8. Source
                            // 255 with alpha 128 gives 127.
                            int srcY = 0;
                            for(int row = 0; row < destH; row++)
                            {
                                int rowStart = (srcY >> Config.FIXED_SHIFT) * width;
                                int srcX = 0;
                                for(int col = 0; col < destW; col++)
                                {
                                    int srcIndex = rowStart + (srcX >> Config.FIXED_SHIFT);
                                    if(srcIndex < length)
                                    {
                                        int srcAlpha = pixels[srcIndex] >>> 24;
                                        int scaledAlpha = srcAlpha * alpha >> 8;
                                        buffer[outIndex++] = (scaledAlpha & 0xff) << 24 | pixels[srcIndex] & 0xffffff;
                                    } else
                                    {
                                        buffer[outIndex++] = 0;
                                    }
                                    srcX += stepX;
                                }

                                if(--rowsLeft == 0)
                                {
                                    drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows, true);
                                    destY += destRows;
                                    rowsLeft = destRows;
                                    outIndex = 0;
                                }
                                srcY += stepY;
                            }

                        }
                        // Draws the rows left after the last full chunk; destH 21 with destRows 8
                        // leaves 5 rows at y + 16.
                        if(rowsLeft != destRows)
                            drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows - rowsLeft, true);
                    }
                }
                // Scaling has already drawn everything, so null tells the caller there is nothing
                // left to draw.
                return null;
            }
        } else
        if((layerFlags & 0x400) != 0)
        {
            if(Config.fadeEnabled)
            {
                boolean blendAlpha;

                switch(barLayout[10][0])
                {
                case 0:
                default:
                    blendAlpha = defaultBlend;
                    break;

                case 1:
                    blendAlpha = false;
                    break;

                case 2:
                    blendAlpha = true;
                    break;
                }

                // The fade alpha is clamped to 0..255 before it is placed in the top byte, so
                // out-of-range settings cannot spill into other bits.
                int count = width * height;
                int alpha = barLayout[10][1];

                if(alpha < 0)
                    alpha = 0;
                if(alpha > 255)
                    alpha = 255;
                alpha &= 0xff;

                if(blendAlpha)
                {
                    // Multiplies each source alpha by the fade alpha; 200 with 128 gives 200 * 128
                    // >> 8 = 100.
                    while(--count >= 0) 
                    {
                        int srcAlpha = pixels[count] >>> 24;
                        srcAlpha = srcAlpha * alpha >> 8;
                        buffer[count] = pixels[count] & 0xffffff | (srcAlpha & 0xff) << 24;
                    }
                } else
                {
                    if(useAlpha)
                    {
                        // Replace mode that keeps the magenta colour key transparent by writing 0
                        // for key pixels.
                        int alphaBits = alpha << 24;
                        while(--count >= 0) 
                            if((pixels[count] & 0xffffff) != 0xff00ff)
                                buffer[count] = pixels[count] & 0xffffff | alphaBits;
                            else
                                buffer[count] = 0;

                    } else
                    {
                        int alphaBits = alpha << 24;
                        while(--count >= 0) 
                            buffer[count] = pixels[count] & 0xffffff | alphaBits;

                    }
                }
                // Every fade path writes explicit alpha into the buffer, so the caller must draw
                // it with alpha on.
                isTrialExpired = true;
                return buffer;
            }
        } else
        if((layerFlags & 0x80) == 0 && (layerFlags & 0x100) != 0 && Config.shineEnabled)
        {
            boolean blendAlpha;

            switch(barLayout[8][0])
            {
            case 0:
            default:
                blendAlpha = defaultBlend;
                break;

            case 1:
                blendAlpha = false;
                break;

            case 2:
                blendAlpha = true;
                break;
            }
            if(Config.shineEnabled)
            {
                // Slot 8 holds band start [1], band width [2], colour [3], a relative-position
                // flag [4] and shift [5]. The peak alpha is (1 << shift) - 1, which is 255 for
                // shift 8.
                int boneIndexA = barLayout[8][1];
                int boneIndexB = barLayout[8][2];
                int color = barLayout[8][3] & 0xffffff;
                int shift = barLayout[8][5];
                int alpha = (1 << shift) - 1;
                int index = 0;
                // A nonzero [4] makes [1] the band's centre on screen. For example [1] 100, x 60
                // and width 40 give a start of 20, so the band covers columns 21 to 59, centred on
                // screen column 100.
                if(barLayout[8][4] != 0)
                {
                    boneIndexA -= x;
                    boneIndexA -= boneIndexB >> 1;
                }
                // The source image is drawn first; the returned buffer is a colour overlay for the
                // caller to draw on top of it.
                drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
                if(!blendAlpha)
                {
                    for(int row = 0; row < height; row++)
                    {
                        for(int col = 0; col < width; col++)
                        {
                            int bandAlpha = 0;
                            // Only columns strictly inside the band, on pixels with nonzero alpha,
                            // get alpha, falling from the peak at the centre. With start 0 and
                            // width 40: column 10 gives (2560 - 1) / 20 = 127 and alpha 128; the
                            // centre, column 20, gives -1 / 20 = 0 under Java truncation and alpha
                            // 255.
                            if(col > boneIndexA && col < boneIndexA + boneIndexB && (pixels[index] & 0xff000000) != 0)
                            {
                                int dist = col - (boneIndexA + (boneIndexB >> 1));
                                if(dist < 0)
                                    dist = -dist;
                                dist = (dist << shift) - 1;
                                dist /= boneIndexB >> 1;
                                bandAlpha = alpha - dist;
                            }
                            // Pixels outside the band or fully transparent get the band colour
                            // with alpha 0.
                            buffer[index] = color | (bandAlpha & 0xff) << 24;
                            index++;
                        }

                    }

                } else
                {
                    for(int row = 0; row < height; row++)
                    {
                        for(int col = 0; col < width; col++)
                        {
                            int bandAlpha = 0;
                            if(col > boneIndexA && col < boneIndexA + boneIndexB && (pixels[index] & 0xff000000) != 0)
                            {
                                int dist = col - (boneIndexA + (boneIndexB >> 1));
                                if(dist < 0)
                                    dist = -dist;
                                // Multiply variant, without the -1: column 10 gives 2560 / 20 =
                                // 128 and band alpha 127, which a source alpha of 255 then scales
                                // to 255 * 127 >> 8 = 126.
                                dist <<= shift;
                                dist /= boneIndexB >> 1;
                                bandAlpha = alpha - dist;
                            }
                            int srcAlpha = pixels[index] >>> 24;
                            srcAlpha = srcAlpha * bandAlpha >> 8;
                            buffer[index] = color | (srcAlpha & 0xff) << 24;
                            index++;
                        }

                    }

                }
                isTrialExpired = true;
                return buffer;
            }
            return null;
        }
        // Also reached when the fade or scale flag is set but its feature is disabled.
        return null;
    }

    /**
     * Fills a rectangle on screenGraphics with a linear gradient, one line per column or row.
     * Direction 4 starts the start colour at the right edge, 8 at the left, 16 at the bottom and
     * 32 at the top; any other value draws nothing. The size along the gradient minus one is a
     * divisor, so it must be at least 2 pixels.
     */
    public static void drawGradientRect(int originX, int originY, int rectWidth, int rectHeight, int startColor, int endColor, int direction)
    {
		final int r1, g1, b1;
		final int r2, g2, b2;
		
	    r1 = (startColor >> 16) & 0xff;
        g1 = (startColor >> 8) & 0xff;
        b1 = startColor & 0xff;
        r2 = (endColor >> 16) & 0xff;
        g2 = (endColor >> 8) & 0xff;
        b2 = endColor & 0xff;
		
        int rd = r2 - r1;
        int gd = g2 - g1;
        int bd = b2 - b1;

        int maxX = originX + rectWidth - 1;
        int maxY = originY + rectHeight - 1;

        // Channels are kept in 16.16 fixed point. Black to 0xFF0000 across 256 columns gives dist
        // 255 and dr (255 << 16) / 255 = 65536, so red rises by exactly one per column and reaches
        // 255 in the last column.
        int r = r1 << 16;
        int g = g1 << 16;
        int b = b1 << 16;

        if (direction == 4)     {
            int dist = maxX - originX;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16) / dist;
            int db = (bd << 16) / dist;
            for (int cx = maxX; cx >= originX; --cx) {
                // Shifting right by 16 drops each channel's fraction; alpha is always forced to
                // opaque.
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, cx, originY, cx, maxY);
                r += dr;
                g += dg;
                b += db;
            }
        } else if (direction == 8)     {
            int dist = maxX - originX;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16) / dist;
            int db = (bd << 16) / dist;
            for (int cx = originX; cx <= maxX; ++cx) {
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, cx, originY, cx, maxY);
                r += dr;
                g += dg;
                b += db;
            }
        } else if (direction == 16)     {
            int dist = maxY - originY;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16)  / dist;
            int db = (bd << 16) / dist;
            for (int cy = maxY; cy >= originY; --cy) {
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, originX, cy, maxX, cy);
                r += dr;
                g += dg;
                b += db;
            }
        } else if (direction == 32)     {
            int dist = maxY - originY;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16)  / dist;
            int db = (bd << 16) / dist;
            for (int cy = originY; cy <= maxY; ++cy) {
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, originX, cy, maxX, cy);
                r += dr;
                g += dg;
                b += db;
            }
        }
    }

    // ---- from GameCanvas.25.java ----
/*
 * Draws gradient shapes on a MIDP Canvas by building ARGB pixels in a shared int buffer taken from
 * SpriteSheet and passing them to drawRgb with alpha processing on. fillGradientRect interpolates each
 * channel in 16.16 fixed point along one axis and repeats each colour across the other axis,
 * drawing in strips when the buffer is too small; it always targets the static screenGraphics,
 * which must be set first. drawGradientLine steps along the line's major axis, splitting coverage
 * between two neighbouring pixels while its alpha fades between two end values.
 */

  // draw gradient rectangle; align 4/8 blend along the width, 16/32 along the height, 4/16 swap the colours
  private static void fillGradientRect(int x, int y, int width, int height, int color0, int color1, int align) {
    int gradientLen = width;
    int paintLen = height;
    if (align == 16 || align == 32) {
      gradientLen = height;
      paintLen = width;
    }
    int temp;
    if (align == 4) {
      temp = color0;
      color0 = color1;
      color1 = temp;
    } else if (align == 16) {
      temp = color0;
      color0 = color1;
      color1 = temp;
    }
    int[] iArr = SpriteSheet.getScratchBuffer(null);
    // Only as many lines as fit in the buffer are built; e.g. a 4096-entry buffer and gradientLen
    // 100 give 40 lines, and the loops at the end draw that strip repeatedly until paintLen is
    // covered.
    int paintread = paintLen;
    if (paintLen >= iArr.length / gradientLen) {
      paintread = iArr.length / gradientLen;
    }
    int a0 = color0 >>> 24;
    int r0 = (color0 >> 16) & 255;
    int g0 = (color0 >> 8) & 255;
    int b0 = color0 & 255;
    // per-step colour deltas in 16.16 fixed point
    int step = ((color1 >>> 24) - a0 << 16) / (gradientLen - 1);
    int rStep = (((color1 >> 16) & 255) - r0 << 16) / (gradientLen - 1);
    int gStep = (((color1 >> 8) & 255) - g0 << 16) / (gradientLen - 1);
    int bStep = ((color1 & 255) - b0 << 16) / (gradientLen - 1);
    int counter = 0;
    int xStep = 1;
    if (align == 4 || align == 8) {
      // colours change along a row, so each colour is written down a column
      xStep = width;
      // Moves back to the top of the next column: with width 3 and paintread 2, writes land at 0
      // and 3, index reaches 6, and adding -5 gives 1.
      counter = (-width * paintread) + 1;
    }
    int index = 0;
    int x0 = a0 << 16;
    int r1 = r0 << 16;
    int g1 = g0 << 16;
    int b1 = b0 << 16;
    for (int k = 0; k < gradientLen; k++) {
      int i2 = paintread;
      while (true) {
        i2--;
        if (i2 < 0) {
          break;
        }
        iArr[index] = color0;
        index += xStep;
      }
      x0 += step;
      r1 += rStep;
      g1 += gStep;
      b1 += bStep;
      // Repacks the integer parts of the fixed-point channels; shifting alpha left 8 moves its
      // bits 16-23 into 24-31.
      color0 = (x0 << 8) & -16777216;
      int r2 = r1 & 16711680;
      int g2 = (g1 >> 8) & 65280;
      int b2 = (b1 >> 16) & 255;
      color0 |= r2;
      color0 |= g2;
      color0 |= b2;
      index += counter;
    }
    if (align == 4 || align == 8) {
      while (paintLen > 0) {
        // Every strip reuses the same buffer; the last one is clipped to the rows still left.
        drawRgb(screenGraphics, iArr, 0, width, x, y, width, paintread <= paintLen ? paintread : paintLen, true, true, 0, -1, true);
        paintLen -= paintread;
        y += paintread;
      }
      return;
    }
    if (align == 16 || align == 32) {
      while (paintLen > 0) {
        // Here each buffer row of paintread entries holds one colour, so the buffer is drawn as
        // paintread columns by height rows.
        drawRgb(screenGraphics, iArr, 0, paintread, x, y, paintread <= paintLen ? paintread : paintLen, height, true, true, 0, -1, true);
        paintLen -= paintread;
        x += paintread;
      }
    }
  }

  // draw anti-aliased line whose alpha fades from lineColor0 to lineColor1
  private static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int lineRGB, int lineColor0, int lineColor1) {
    int dx = x1 - x0;
    int dy = y1 - y0;
    // Steps along the longer axis so every step advances the minor axis by at most one pixel.
    if ((dx >= 0 ? dx : -dx) > (dy >= 0 ? dy : -dy)) {
      // Swapping makes x increase; the alpha ends are swapped too so the fade keeps its direction.
      if (x1 < x0) {
        int temp = x0;
        x0 = x1;
        x1 = temp;
        temp = y0;
        y0 = y1;
        y1 = temp;
        temp = lineColor0;
        lineColor0 = lineColor1;
        lineColor1 = temp;
      }
      int dx2 = x1 - x0;
      int dy2 = y1 - y0;
      int dyPerDx = 0;
      if (dx2 != 0) {
        dyPerDx = (dy2 << 16) / dx2;
      }
      int y = y0 << 16;
      y += dyPerDx;
      int ex = x1;
      int ey = 0;
      if (dx2 != 0) {
        ey = ((lineColor1 - lineColor0) << 16) / dx2;
      }
      int[] iArr = SpriteSheet.getScratchBuffer(null);
      int color = lineColor0 << 16;
      int px = x0;
      while (px < ex) {
        // Integer row and 16-bit fraction; pixel ey2 gets coverage 1 minus the fraction, the one
        // below gets the fraction.
        int ey2 = y >> 16;
        int py = y & 65535;
        int pyc = 65535 - py;
        // split the coverage between the two pixels straddling the line
        iArr[0] = ((pyc >> 8) * color) & -16777216 | lineRGB;
        // Coverage (0-255) times the 16.16 alpha leaves the scaled alpha in the top byte; any
        // alpha bits in lineRGB would be ORed into it.
        iArr[1] = ((py >> 8) * color) & -16777216 | lineRGB;
        // Draws the two values as a one-pixel-wide column spanning rows ey2 and ey2+1.
        drawRgb(g, iArr, 0, 1, px, ey2, 1, 2, true, true, 0, -1, true);
        y += dyPerDx;
        color += ey;
        px++;
      }
      return;
    }
    if (y1 < y0) {
      int temp = x0;
      x0 = x1;
      x1 = temp;
      temp = y0;
      y0 = y1;
      y1 = temp;
      temp = lineColor0;
      lineColor0 = lineColor1;
      lineColor1 = temp;
    }
    int dx2 = x1 - x0;
    int dy2 = y1 - y0;
    int dxPerDy = 0;
    if (dy2 != 0) {
      dxPerDy = (dx2 << 16) / dy2;
    }
    int x = x0 << 16;
    x += dxPerDy;
    int ey = y1;
    int ex = 0;
    if (dy2 != 0) {
      ex = ((lineColor1 - lineColor0) << 16) / dy2;
    }
    int color = lineColor0 << 16;
    // This branch writes two entries into SpriteSheet.scratchPixels rather than the acquired buffer.
    int[] iArr = SpriteSheet.scratchPixels;
    int px = y0;
    while (px < ey) {
      int ey2 = x >> 16;
      int py = x & 65535;
      int pxc = 65535 - py;
      iArr[0] = ((pxc >> 8) * color) & -16777216 | lineRGB;
      iArr[1] = ((py >> 8) * color) & -16777216 | lineRGB;
      // In the steep case the pair is drawn side by side, at columns ey2 and ey2+1 of row px.
      drawRgb(g, iArr, 0, 2, ey2, px, 2, 1, true, true, 0, -1, true);
      x += dxPerDy;
      color += ex;
      px++;
    }
  }

  /**
   * Calls Canvas's own implementation directly, bypassing any override.
   */
  private int super$getWidth() {
    return super.getWidth();
  }

  private int super$getHeight() {
    return super.getHeight();
  }


}
