/*
 * Draws one menu screen per call and handles its touch input in the same pass, driven by a
 * per-screen script of 16-bit little-endian entries held in stringBytes. Kind-27 entries are
 * sprite buttons or images. For these the code loads the sprite if needed and shifts main-menu
 * buttons to suit the saved games. It then checks the tap, drag and release rectangles and, on
 * release, runs the entry's action through actionCodes. Finally it draws the frame and its label.
 * Kind-28 entries create and advance the two shared Animators. Everything lives in static fields,
 * so state such as menuState, currentLevel3, slotNames, statusText and playerStats carries across
 * calls and screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so menu selection, save-slot choice, typed name and pressed-button flags
 * last between frames and across screen changes.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static int[] pixelBuffer;

    private static int[] bufferY;

    private static int[] dataTable3;

    private static int[] cellStates;

    private static int[] cursorLanes;

    private static int[] bitmapSizes;

    static int[] cellColors;

    private static int[] buttonBounds;

    static int[] cellOffsets;

    public static int screenState;

    public static int screenSubState;

    private static int[] angleTableB;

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

    private static String infoText;

    private static short[] charTable;

    private static byte[] mapData;

    /**
     * Cleared to 0 when play resumes through action 0x12d.
     */
    private static int pendingAction;

    /**
     * Cleared at the start of every menu draw.
     */
    private static boolean gamePaused;

    /**
     * Index of the selected save slot, used to index slotNames and playerStats. It is -1 when no
     * slot is selected, for example after the last used slot is erased, or after backing out of
     * name entry.
     */
    public static int currentLevel3;

    private static byte[][] levelBytes;

    /**
     * Per-slot stat arrays. Entry 390 is set to 1 when a slot is used for a new game, and entry
     * 391 receives the autoSave2 flag. Entry 389 of slot 0 is a flag that, when 1, makes the main
     * menu act as if a save exists.
     */
    public static int[][] playerStats;

    private static byte[] byteTable;

    static Image backgroundImage;

    static Image overlayImage;

    private Image backBuffer;

    static boolean assetsLoaded;

    private static boolean audioEnabled;

    private static boolean hintsShown;

    private static boolean isInputLocked;

    private static boolean hintShown;

    private static boolean autoPlay;

    static int timerTicks;

    private static long currentTime;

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
    private static String statusText;

    /**
     * Created once, from the first kind-28 entry whose animation slot maps to sprite 2, and then
     * advanced on later frames.
     */
    private static Animator currentMenu2;

    /**
     * Same as currentMenu2, but for animation sprite 41.
     */
    private static Animator backAnim;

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
    static int fadeFrames;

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

    /**
     * Value cycled through 0 to 11 by the two arrow icons, wrapping at both ends.
     */
    private static int bonusCount;

    /**
     * Set when the slot name or typed name equals a fixed name.
     */
    private static boolean cheatUnlocked;

    private static short[] fontWidths;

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

    /**
     * While true, the confirm button (frame 13) on screen 6 is disabled.
     */
    private static boolean isAnimating;

    /**
     * Per-slot flags. After an erase, only the first non-empty slot is marked true.
     */
    private static boolean[] animationActive;

    private static Unit actorSlotD;

    private static int animFrames2;

    static int levelIndex;

    static int currentLevel4;

    private static int scrollX;

    private static boolean hideOverlay;

    private static boolean hasPurchased;

    private static boolean autoSave2;

    private static int inputCombo;

    private static int inputComboTimer;

    private static boolean comboRunning;

    private static int hintY;

    /**
     * While true, every enabled button is drawn unpressed and its pressed flag is dropped.
     */
    static boolean needsRedraw2;

    public static boolean exitRequested;

    /**
     * Sprites indexed by the slot numbers in GameListener. Entries 152 and 153 are used here as
     * the fonts for labels and hints.
     */
    public static Sprite[] sprites;

    static int gameMode2;

    /**
     * Causes the title clip to play once, on the next draw of screen 2.
     */
    private static boolean titleMusicPending;

    static int connectionState;

    private static boolean featureOneUnlocked;

    private static boolean achievementA;

    private static boolean achievementB;

    private static boolean achievementC;

    private static boolean achievementD;

    private static boolean featureSixUnlocked;

    /**
     * Graphics target for all drawing in drawMenuScreen. It must be set before a menu is drawn.
     */
    public static Graphics screenGraphics = null;

    /**
     * Set to -1 when leaving screens 11 and 17.
     */
    static int lastScreen;

    private static long countdownStart;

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
                            loadSprite(LevelTable.levelData[currentSpriteIndex], 1, 0, 0x18);
                        // main menu: buttons are hidden or moved depending on saved games and platform support
                        adjustLayout:
                        if (screen == 2) {
                            if (currentMenu == null) {
                                gameMode2 = -1;
                                connectionState = -1;
                                currentLevel4 = 0;
                                statusText = "";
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
                            labelWidth = sprites[LevelTable.levelData[currentSpriteIndex]].frameWidth(currentSpriteId);
                            buttonHeight = sprites[LevelTable.levelData[currentSpriteIndex]].frameHeight(currentSpriteId);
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
                                        && ((statusText.length() <= 0) || (isAnimating))) {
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
                                if ((iconValue == 5) && (statusText.length() >= 10)) clickSound = false;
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
                                                    audioEnabled = true;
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
                                                    eraseSlot(erasedSlot);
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
                                                    audioEnabled = false;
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
                                                hasPurchased = false;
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
                                                hasPurchased = true;
                                                currentLevel3 = 0;
                                                gameMode2 = 2;
                                                levelIndex = 0;
                                                currentLevel4 = 0;
                                                saveUnitStats();
                                                hintY = 0x30;
                                                statusText = "SALLY";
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
                                                    Animator.stopPlayback(0);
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
                                                Animator.stopPlayback(0);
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
                                                setLevel(fadeFrames);
                                                break;
                                            }
                                            case 88: {
                                                menuState = 8;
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
                                                } else Animator.stopPlayback(0);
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
                                                        if (fadeFrames == 44) resetScene();
                                                    } else if (screen == 10) {
                                                        gameMode = 6;
                                                        currentMenu = bulletYTable;
                                                        if (gameMode2 == 2) gameMode2 = -1;
                                                        else autoSave = true;
                                                        if (fadeFrames == 44) resetScene();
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
                                                // name. Screen 16 instead returns to play with
                                                // angleTableE.
                                                if (screen == 6) {
                                                    currentLevel3 = -1;
                                                    statusText = "";
                                                }
                                                if (screen == 0x10) {
                                                    gameMode = 0xA;
                                                    currentMenu = angleTableE;
                                                    setLevel(4);
                                                    break;
                                                }
                                                setLevel(menuState);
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
                                                if (statusText.length() > 0)
                                                    statusText = statusText.substring(0, statusText.length() - 1);
                                                break;
                                            case 5:
                                                // Letter keys map their element id to a character,
                                                // so 107 gives 'A' and 132 gives 'Z'. A key adds
                                                // nothing once 10 characters are typed.
                                                if (statusText.length() < 10)
                                                    statusText = new StringBuffer().append(statusText)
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
                                                timerTicks = 0;
                                                hideOverlay = true;
                                                scrollX = 0;
                                                comboRunning = false;
                                                inputCombo = 0;
                                                inputComboTimer = 0;
                                                currentLevel4 = 0;
                                                levelIndex = 0;
                                                hintY = 0x30;
                                                playerStats[currentLevel3][390] = 1;
                                                saveSlot(currentLevel3);
                                                loadSlot2(currentLevel3);
                                                saveUnitStats();
                                                if ((statusText.length() > 0)) {
                                                    setLevel(0xd);
                                                    animFrames2 = 0;
                                                    // Stat 389 of slot 0 is set and saved once, on the
                                                    // first start whose gameMode2 is neither 0 nor 1.
                                                    if (((gameMode2 != 1) && (gameMode2 != 0)) && ((playerStats[0][389] == 0))) {
                                                        playerStats[0][389] = 1;
                                                        saveSlot(0);
                                                    }
                                                    if ((statusText.equals("ZHSNIYLLAS")))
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
                                sprites[LevelTable.levelData[currentSpriteIndex]].drawFrame(screenGraphics, currentSpriteId, posX, posY, 0, 0, 0);
                            } else if (screen != 7 || currentLevel3 >= 0 && slotNames[currentLevel3].length() > 0
                                    || currentSpriteId != 16 && currentSpriteId != 18) {
                                sprites[LevelTable.levelData[currentSpriteIndex]].drawFrame(screenGraphics, currentSpriteId + frameOffset, posX, posY, 0, 0, 0);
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
                                sprites[152].drawString(screenGraphics, str, posX + (labelWidth >> 1),
                                        posY + (buttonHeight >> 1), 3);

                            } else {
                                // Other labels wrap to the frame width. The shared font's style
                                // and line height are changed temporarily and restored afterwards,
                                // because sprites[152] draws every label.
                                int fontStyle = sprites[152].getFontStyle();
                                if (((textId == 26) || (textId == 83))) sprites[152].setFontStyle(1);
                                int maxWidth = sprites[LevelTable.levelData[currentSpriteIndex]].frameWidth(currentSpriteId);
                                Unit.label = getStringAt(textId);
                                // drawn off screen to measure the label
                                sprites[152].drawString(screenGraphics, Unit.label, 0, -100, 3);
                                // Sprite.textWidth holds the width from the off-screen draw above.
                                // Text wider than the frame wraps and is pushed 5 px down.
                                int textWidth = Sprite.textWidth;
                                int shiftY = 0;
                                if ((textWidth > maxWidth)) shiftY = 5;
                                Unit.labelGlyphs = sprites[152].wrapText(Unit.label, maxWidth, false);
                                int lineHeight = sprites[152].getLineHeight();
                                sprites[152].lineHeight = lineHeight + 2;
                                sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, posX + (labelWidth >> 1),
                                        posY + (buttonHeight >> 1) + shiftY, 0, 9999, 3, -1);
                                sprites[152].lineHeight = lineHeight;
                                sprites[152].setFontStyle(fontStyle);
                            }
                        } else if ((itemValue ^ 0xFFFF) == 0)
                            switch (screen) {
                                case 6:
                                    // Ids 107 to 132 draw letters A to Z on the keyboard keys;
                                    // element 6 shows the typed name centred at x 400.
                                    if (elementId >= 107 && elementId < 133) {
                                        String letter;
                                        if ((letter = String.valueOf((char) (65 + (elementId - 107)))) != null) {
                                            sprites[152].drawString(screenGraphics, letter, posX + (labelWidth >> 1),
                                                    posY + (buttonHeight >> 1) + 2, 3);
                                        }
                                        break;
                                    }
                                    if (elementId == 6) {
                                        sprites[152].drawString(screenGraphics, statusText, 400, posY + buttonHeight / 2 + 3, 3);
                                        // blinking cursor after the typed name
                                        if ((System.currentTimeMillis() & 256) != 0L && statusText.length() < 10) {
                                            sprites[152].measureText(statusText, null);
                                            sprites[152].drawString(screenGraphics, "_", (800 + Sprite.textWidth) / 2 + sprites[152].getCharSpacing(),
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
                                sprites[12].frameWidth(6);
                                hintTextId = 248;
                                break;
                            case 10:
                                sprites[12].frameWidth(6);
                                hintTextId = 249;
                                break;
                            default:
                                break;
                        }
                        if ((hintTextId != -1)) {
                            sprites[153].setFontStyle(0);
                            Unit.label = getStringAt(hintTextId);
                            Unit.labelGlyphs = sprites[153].wrapText(Unit.label, 330, false);
                            int lineHeight = sprites[153].getLineHeight();
                            sprites[153].lineHeight = 24;
                            sprites[153].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                            sprites[153].lineHeight = lineHeight;
                        }
                        break;
                    case 28:
                        // commandData[5] indexes LevelTable.levelIds and commandData[6]
                        // chooses the animation, which setAnimation receives together with -1.
                        int animSlot = commandData[5];
                        int animId = commandData[6];

                        if (sprites[LevelTable.levelIds[animSlot]] == null)
                            loadSprite(LevelTable.levelIds[animSlot], 1, 0, 24);

                        if (sprites[LevelTable.levelIds[animSlot]] != null) {
                            // Each animator is built only once, at the position of the first
                            // matching entry; later entries never move it.
                            if ((LevelTable.levelIds[animSlot] == 2) && ((currentMenu2 == null))) {
                                currentMenu2 = new Animator(sprites[LevelTable.levelIds[animSlot]],
                                        posX, posY);
                                currentMenu2.setAnimation(animId, -1);
                            } else if ((LevelTable.levelIds[animSlot] == 41) && ((backAnim == null))) {
                                backAnim = new Animator(sprites[LevelTable.levelIds[animSlot]],
                                        posX, posY);
                                backAnim.setAnimation(animId, -1);
                            }
                        }

                        // Both animators advance once for every kind-28 entry processed, even
                        // entries that refer to other sprites.
                        if (currentMenu2 != null) currentMenu2.update();
                        if (backAnim != null) backAnim.update();

                        break;
                    default:
                        break;
                }
            }
        }

        // The title clip starts only after screen 2 has been drawn, and only once while
        // titleMusicPending is set.
        if (screen == 2 && titleMusicPending) {
            playClip(0, 0, false);
            titleMusicPending = false;
        }
    }
}
