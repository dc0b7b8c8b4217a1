/*
 * Draws the world map on a MIDP Canvas each frame and also advances its interaction state: it
 * reads pointer hit tests, plays the stage unlock animation, moves the marker, and on confirmation
 * queues the next screen before calling changeState(4). Every value it uses is a static field
 * shared with the rest of the class. mapView picks which of three views is drawn. Region positions
 * recomputed in view 0 are reused by view 1. Blend slot 11 is written into blendSettings and
 * bracketed by beginBlend/endBlend around every faded or tinted draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rendering here writes into the static canvasGraphics, so that field must hold the current
 * Graphics before paintWorldMap runs.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static int[] cachedTable;
    static int[] sharedTable;
    private static int[] workTable;
    private static int[] menuLayout;
    private static int[] rewardLayout;
    private static int[] returnLayout;
    private static int[] pendingLayout;
    private static int pendingScreen;
    /**
     * Raw byte buffers; nothing in paintWorldMap reads them.
     */
    private static byte[] levelBytes;
    private static byte[] saveBytes;
    public static int profileIndex;
    /**
     * Rows are indexed by profileIndex; paintWorldMap reads slot 7, slots 42 + stage for per-stage
     * records, and slots 182 + region for per-region records.
     */
    public static int[][] profileData;
    private Image offscreenImage;
    static int bonusCount;
    private static int returnState;
    private static short[] textOffsets;
    public static boolean[] regionCompleted;
    private static int regionCount;
    /**
     * Five entries per region, indexed region * 5 + stage; 0 draws as locked, and values of 2 or
     * more count toward the unlocked total in view 1.
     */
    private static int[] stageStates;
    /**
     * Interleaved x,y pairs: region r uses index r << 1 for x and (r << 1) + 1 for y;
     * regionPositions holds the same pairs after scrolling.
     */
    private static int[] regionBasePositions;
    private static int[] regionPositions;
    /**
     * Extra x shift applied only to regions with index above 3.
     */
    private static int secondRowOffset;
    private static int mapView;
    static int selectedRegion;
    static int selectedStage;
    /**
     * Button flags: index 0 selects the pressed sprite frame, and index 1 is an activation flag
     * that view 1 and view 2 consume by resetting it.
     */
    private static boolean[] backButton;
    private static boolean[] rightButton;
    private static boolean[] infoButton;
    private static int scrollX;
    private static Unit markerUnit;
    private static boolean[] stageHighlighted;
    /**
     * Drives the view 1 fade: alpha is fadeTicks * 10, capped at 100; the overlay is drawn only
     * while it is 6 or less.
     */
    private static int fadeTicks;
    private static int regionBlink;
    private static boolean buttonsHidden;
    private static boolean confirmShown;
    private static int selectedBlink;
    private static boolean mapLocked;
    private static boolean panelOpening;
    private static boolean panelOpen;
    /**
     * Left edge of the statistics panel; every panel sprite and string is placed relative to it,
     * so changing it moves the whole panel.
     */
    private static int panelX;
    private static boolean backHidden;
    private static boolean labelsHidden;
    private static Unit hintUnit;
    private static boolean hintDone;
    private static boolean[] medalUnlocked;
    private static boolean[] medalSelected;
    private static int stagesCleared;
    private static int stagesPerfect;
    private static int stagesMastered;
    public static int regionsCleared;
    private static int secretsFound;
    private static int scoreTotal;
    public static int itemsCollected;
    private static boolean overlayActive;
    private static boolean okPressed;
    private static boolean hintVisible;
    private static int markerX;
    private static int markerY;
    /**
     * Total x,y displacement from the marker to a newly unlocked stage; the marker moves one
     * sixteenth of it per frame.
     */
    private static int[] markerStep;
    /**
     * Phase counter for the unlock animation: below 10 waits, 10 to 21 animates, 22 starts the
     * move, above 22 walks the marker, and it is set to 40 when the marker arrives.
     */
    private static int unlockTimer;
    private static boolean pointerHeld;
    public static SpriteSheet[] sheets;
    static int gameMode;
    private static boolean tutorialDone;
    private static boolean altExit;
    /**
     * Shared target for every draw call in paintWorldMap.
     */
    public static Graphics canvasGraphics = null;
    static int frameDelta;
    /**
     * Row 11 is the slot used here; column 1 holds an alpha-like level and column 2 a tint level,
     * both set before beginBlend or between begin and end.
     */
    static int[][] blendSettings = null;

    /**
     * 绘制世界地图：区域总览、关卡选择、关卡确认，以及统计面板和按钮
     */
    private void paintWorldMap() {
        // mapView selects the view; the panel and buttons drawn after the switch apply only to
        // views 0 and 1.
        switch (mapView) {
            case 0:
                // 区域总览
                if (!mapLocked) {
                    // Positions are recomputed every frame from scrollX, so scrolling takes effect
                    // at once. With mapLocked set, nothing here is drawn and regionPositions keeps
                    // its last values, which view 1 still reads.
                    for (int region = 0; region < regionCount; region++) {
                        // Regions 4 and up form a second row shifted right by secondRowOffset; for
                        // example region 5 gets x = scrollX + base x + secondRowOffset.
                        int rowOffset = region > 3 ? secondRowOffset : 0;
                        regionPositions[region << 1] = scrollX + regionBasePositions[region << 1] + rowOffset;
                        regionPositions[(region << 1) + 1] = regionBasePositions[(region << 1) + 1];
                        int x = regionPositions[region << 1];
                        int y = regionPositions[(region << 1) + 1];
                        if (!mapLocked) {
                            // regionBlink on a 0..10 scale becomes 0..255; for example a value of
                            // 5 gives 255 * 5 / 10 = 127.
                            blendSettings[11][2] = 255 * regionBlink / 10;
                            blendSettings[11][1] = 100;
                        }
                        // A region is locked when its first stage state is 0; locked regions use
                        // style 1, get a lock icon instead of a name, and get no badge.
                        if (stageStates[region * 5] == 0) {
                            sheets[6].setStyle(1);
                        } else {
                            sheets[6].setStyle(0);
                        }
                        sheets[6].drawFrame(canvasGraphics, region + 7, x, y, 0, 0, 0);
                        if (!mapLocked) {
                            endBlend(11, false);
                        }
                        if (!labelsHidden) {
                            if (stageStates[region * 5] != 0) {
                                // The name is drawn 33 pixels below the region sprite; text id
                                // region + 89 is also used for the view 1 title.
                                sheets[152].drawString(canvasGraphics, getText(region + 89), x, y + 33, 3);
                            }
                            if (stageStates[region * 5] == 0) {
                                // 未解锁区域显示锁图标
                                beginBlend(11, false);
                                // The lock icon is drawn at level 50, 20 pixels above the region
                                // sprite.
                                blendSettings[11][1] = 50;
                                sheets[7].drawFrame(canvasGraphics, 13, x, y - 20, 0, 0, 0);
                                endBlend(11, false);
                            }
                        }
                        // The hint follows region 0 only, and never appears in game modes 0 and 1.
                        if (hintUnit != null && region == 0 && hintVisible && gameMode != 0 && gameMode != 1) {
                            Animator hint = hintUnit.animator;
                            hint.x = regionPositions[region << 1];
                            hint.y = regionPositions[(region << 1) + 1];
                            hintUnit.animator.update(frameDelta);
                            hintUnit.animator.draw();
                        }
                        if (stageStates[region * 5] != 0) {
                            // Badges come in pairs per region: frame (region << 1) + variant, so
                            // region 3 completed uses frame 7 and uncompleted uses frame 6.
                            int variant = regionCompleted[region] ? 1 : 0;
                            sheets[11].drawFrame(canvasGraphics, (region << 1) + variant,
                                    regionPositions[region << 1], regionPositions[(region << 1) + 1], 0, 0, 0);
                        }
                    }
                }
                break;
            case 1:
                {
                    // In game mode 1, view 1 shows a confirmation panel for the whole region
                    // instead of the stage list. It returns early, so the statistics panel and
                    // side buttons are not drawn in that mode.
                    if (gameMode == 1) {
                        sheets[39].drawFrame(canvasGraphics, backButton[0] ? 3 : 2, 5, 5, 0, 0, 0);
                        sheets[152].drawString(canvasGraphics, getText(7), 71, 35, 3);
                        // Resetting backButton[1] consumes the activation, so one tap switches the
                        // view only once.
                        if (backButton[1]) {
                            mapView = 0;
                            backButton[1] = false;
                            return;
                        }
                        boolean confirmed = false;
                        // The same rectangle is tested three ways: a press lights the button, a
                        // held pointer keeps it lit only while inside, and only a release inside
                        // confirms.
                        if (isPressedIn(314, 325, 172, 100)) {
                            okPressed = true;
                        } else if (pointerHeld) {
                            okPressed = isHeldIn(314, 325, 172, 100);
                        }
                        if (isReleasedIn(314, 325, 172, 100)) {
                            okPressed = false;
                            confirmed = true;
                        }
                        sheets[12].drawFrame(canvasGraphics, 0, 212, 25, 0, 0, 0);
                        sheets[39].drawFrame(canvasGraphics, okPressed ? 3 : 2, 334, 345, 0, 0, 0);
                        sheets[152].drawString(canvasGraphics, getText(6), 400, 375, 3);
                        // A nonzero stored value in slot 182 + region selects text 103's
                        // alternative 102 and is shown formatted; zero shows an empty record line.
                        String message = getText(profileData[profileIndex][182 + selectedRegion] != 0 ? 102 : 103);
                        Unit.wrapLines = sheets[152].wrapText(message, 330, false);
                        sheets[152].drawWrapped(canvasGraphics, message, Unit.wrapLines, 400, 100, 0, 9999, 3, -1);
                        String record = profileData[profileIndex][182 + selectedRegion] == 0
                                ? "" : formatRecord(profileData[profileIndex][182 + selectedRegion]);
                        sheets[152].drawString(canvasGraphics, record, 400, 160, 3);
                        if (confirmed) {
                            // Confirming starts at the region's first stage; region 2 gives
                            // selectedStage 10. The pending screen and layout are assigned before
                            // changeState(4) is called.
                            selectedStage = selectedRegion * 5;
                            pendingScreen = 43;
                            pendingLayout = returnLayout;
                            changeState(4);
                        }
                        return;
                    }
                    // 淡入透明度，最大 100
                    int alpha = fadeTicks * 10 > 100 ? 100 : fadeTicks * 10;
                    if (alpha != 100) {
                        beginBlend(11, false);
                        blendSettings[11][1] = alpha;
                    }
                    sheets[6].setStyle(0);
                    sheets[6].drawFrame(canvasGraphics, selectedRegion, regionPositions[selectedRegion << 1],
                            regionPositions[(selectedRegion << 1) + 1], 0, 0, 0);
                    // Counts the stages in the selected region whose state is 2 or more.
                    int unlocked = 0;
                    for (int stage = 0; stage < 5; stage++) {
                        if (stageStates[selectedRegion * 5 + stage] >= 2) {
                            unlocked++;
                        }
                    }
                    // Before the unlock move, the marker sits on the last counted stage; with 3
                    // counted it sits on stage index 2 and selectedStage becomes region * 5 + 2.
                    // With 0 counted, selectedStage is the first stage.
                    if (unlockTimer <= 22) {
                        if (unlocked >= 5) {
                            int[] pos = stagePosition(4, alpha, regionPositions[selectedRegion << 1],
                                    regionPositions[(selectedRegion << 1) + 1]);
                            markerX = pos[0];
                            markerY = pos[1];
                            selectedStage = selectedRegion * 5 + 5 - 1;
                        } else {
                            int[] pos = stagePosition(unlocked - 1, alpha, regionPositions[selectedRegion << 1],
                                    regionPositions[(selectedRegion << 1) + 1]);
                            markerX = pos[0];
                            markerY = pos[1];
                            selectedStage = unlocked == 0 ? selectedRegion * 5 + unlocked
                                    : selectedRegion * 5 + unlocked - 1;
                        }
                    } else if (unlockTimer >= 48 && unlocked >= 5) {
                        int[] pos = stagePosition(4, alpha, regionPositions[selectedRegion << 1],
                                regionPositions[(selectedRegion << 1) + 1]);
                        markerX = pos[0];
                        markerY = pos[1];
                        selectedStage = selectedRegion * 5 + 5 - 1;
                    }
                    for (int stage = 0; stage < 5; stage++) {
                        // stageStates is checked on every iteration, and the method returns before
                        // any remaining draws if it is null.
                        if (stageStates == null) {
                            return;
                        }
                        int frame = 0;
                        int[] pos = stagePosition(stage, alpha, regionPositions[selectedRegion << 1],
                                regionPositions[(selectedRegion << 1) + 1]);
                        // Each state maps to a base frame: 0 gives 8, 1 gives 6, 2 gives 4, 3
                        // gives 0, and 4 gives 2. A highlighted stage adds 1, so frames come in
                        // pairs.
                        switch (stageStates[selectedRegion * 5 + stage]) {
                            case 0:
                                // A locked stage animates only when the stage before it has state
                                // 2 or more; unlockTimer rises by one each frame this branch runs.
                                if (stageStates[selectedRegion * 5 + stage - 1] >= 2) {
                                    // 新关卡解锁动画
                                    if (++unlockTimer >= 10 && unlockTimer < 22) {
                                        // Timer values 10 to 21 step through frames 8 to 11, three
                                        // ticks each; timer 16 gives 8 + 6 / 3 = 10.
                                        frame = 8 + (unlockTimer - 10) / 3;
                                        break;
                                    }
                                    // At tick 22 the full marker-to-stage displacement is captured
                                    // once and the unlock sound plays once.
                                    if (unlockTimer == 22) {
                                        selectedStage++;
                                        frame = 12;
                                        markerStep[0] = pos[0] - markerX;
                                        markerStep[1] = pos[1] - markerY;
                                        playSound(1, 21, false);
                                        break;
                                    }
                                    // Past tick 22 the marker advances a sixteenth of the
                                    // displacement per frame using integer division, so a
                                    // 100-pixel gap moves 6 pixels per step. A marker at or past
                                    // the target x snaps onto the stage.
                                    if (unlockTimer > 22) {
                                        frame = 12;
                                        if (markerX != pos[0]) {
                                            if (markerX >= pos[0]) {
                                                markerX = pos[0];
                                                markerY = pos[1];
                                                break;
                                            }
                                            int stepX = markerStep[0] / 16;
                                            int stepY = markerStep[1] / 16;
                                            markerX += stepX;
                                            markerY += stepY;
                                            markerUnit.animator.setAction(6, -1);
                                            break;
                                        }
                                        // On arrival the step is cleared, the timer jumps to 40,
                                        // and the stage becomes state 1, so the next frame takes
                                        // the state 1 branch, which keeps the marker on it.
                                        selectedStage++;
                                        markerStep[0] = 0;
                                        markerStep[1] = 0;
                                        unlockTimer = 40;
                                        markerUnit.animator.setAction(2, -1);
                                        stageStates[selectedRegion * 5 + stage] = 1;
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
                                markerX = pos[0];
                                markerY = pos[1];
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
                        sheets[7].drawFrame(canvasGraphics, stageHighlighted[stage] ? frame + 1 : frame,
                                pos[0], pos[1], 0, 0, 0);
                        // Stage numbers are shown from 1 and only on stages that are not locked.
                        if (stageStates[selectedRegion * 5 + stage] != 0) {
                            sheets[152].drawString(canvasGraphics,
                                    new StringBuffer().append("").append(stage + 1).toString(), pos[0], pos[1], 3);
                        }
                    }
                    if (alpha != 100) {
                        endBlend(11, false);
                    }
                    beginBlend(11, false);
                    // The selected region's large badge blinks: selectedBlink on a 0..10 scale
                    // gives a tint of 0..255, drawn at level 200.
                    blendSettings[11][2] = 255 * selectedBlink / 10;
                    blendSettings[11][1] = 200;
                    int variant = regionCompleted[selectedRegion] ? 1 : 0;
                    sheets[11].drawFrame(canvasGraphics, (selectedRegion << 1) + variant, 400, 280, 0, 0, 0);
                    endBlend(11, false);
                    // The fade blend is opened again so the hint and marker fade in together with
                    // the stages.
                    if (alpha != 100) {
                        beginBlend(11, false);
                        blendSettings[11][2] = 255;
                        blendSettings[11][1] = alpha;
                    }
                    // The hint follows the marker only on the first stage and only until hintDone
                    // is set.
                    if (hintUnit != null && !hintDone && selectedStage == 0) {
                        Animator hint = hintUnit.animator;
                        hint.x = markerX;
                        hint.y = markerY;
                        hintUnit.animator.update(frameDelta);
                        hintUnit.animator.draw();
                    }
                    if (markerUnit != null) {
                        Animator marker = markerUnit.animator;
                        marker.x = markerX;
                        marker.y = markerY;
                        markerUnit.animator.update(frameDelta);
                        markerUnit.animator.draw();
                    }
                    if (alpha != 100) {
                        endBlend(11, false);
                    }
                    break;
                }
            case 2:
                {
                    // 关卡确认
                    boolean leave = true;
                    // In game mode 0 the view waits for a release inside OK. In every other mode
                    // leave stays true, so the view continues on its first frame.
                    if (gameMode == 0) {
                        sheets[39].drawFrame(canvasGraphics, backButton[0] ? 3 : 2, 5, 5, 0, 0, 0);
                        sheets[152].drawString(canvasGraphics, getText(7), 71, 35, 3);
                        if (backButton[1]) {
                            mapView = 1;
                            backButton[1] = false;
                            return;
                        }
                        leave = false;
                        confirmShown = true;
                        if (isPressedIn(314, 325, 172, 100)) {
                            okPressed = true;
                        } else if (pointerHeld) {
                            okPressed = isHeldIn(314, 325, 172, 100);
                        }
                        if (isReleasedIn(314, 325, 172, 100)) {
                            okPressed = false;
                            leave = true;
                        }
                        sheets[12].drawFrame(canvasGraphics, 0, 212, 25, 0, 0, 0);
                        sheets[39].drawFrame(canvasGraphics, okPressed ? 3 : 2, 334, 345, 0, 0, 0);
                        sheets[152].drawString(canvasGraphics, getText(6), 400, 375, 3);
                        // Uses the per-stage slot 42 + selectedStage the same way view 1 uses the
                        // per-region slot.
                        String message = getText(profileData[profileIndex][42 + selectedStage] != 0 ? 102 : 103);
                        Unit.wrapLines = sheets[152].wrapText(message, 330, false);
                        sheets[152].drawWrapped(canvasGraphics, message, Unit.wrapLines, 400, 100, 0, 9999, 3, -1);
                        String record = profileData[profileIndex][42 + selectedStage] == 0
                                ? "" : formatRecord(profileData[profileIndex][42 + selectedStage]);
                        sheets[152].drawString(canvasGraphics, record, 400, 160, 3);
                    }
                    if (leave) {
                        // The first stage outside modes 0 and 1 goes to screen 44 until
                        // tutorialDone. Modes 0 and 1, or a profile slot 7 of 0 or less together
                        // with bonusCount of 0 or less, go to screen 43. Anything else goes to 42,
                        // or 41 when altExit is set.
                        if (!tutorialDone && selectedStage == 0 && gameMode != 0 && gameMode != 1) {
                            pendingScreen = 44;
                            pendingLayout = rewardLayout;
                        } else if (gameMode == 0 || gameMode == 1
                                || profileData[profileIndex][7] <= 0 && bonusCount <= 0) {
                            pendingScreen = 43;
                            pendingLayout = returnLayout;
                        } else {
                            if (!altExit) {
                                pendingScreen = 42;
                            } else {
                                pendingScreen = 41;
                            }
                            pendingLayout = rewardLayout;
                        }
                        changeState(4);
                        // returnState is set after changeState(4) has been called.
                        returnState = 13;
                    }
                    break;
                }
            default:
                break;
        }
        if (mapView == 0 || mapView == 1) {
            // The panel is drawn while opening as well as when open, so moving panelX slides it
            // in.
            if (panelOpen || panelOpening) {
                // 统计面板
                sheets[9].drawFrame(canvasGraphics, 0, panelX, 0, 0, 0, 0);
                sheets[8].drawFrame(canvasGraphics, 0, panelX - 22, 88, 0, 0, 0);
                sheets[8].drawFrame(canvasGraphics, 1, panelX + 13, 136, 0, 0, 0);
                sheets[8].drawFrame(canvasGraphics, 2, panelX + 13, 209, 0, 0, 0);
                sheets[8].drawFrame(canvasGraphics, 3, panelX + 13, 285, 0, 0, 0);
                sheets[8].drawFrame(canvasGraphics, 4, panelX + 13, 357, 0, 0, 0);
                sheets[153].setStyle(1);
                sheets[153].drawString(canvasGraphics, getText(104), panelX + 195, 20, 0);
                sheets[153].drawString(canvasGraphics, getText(105), panelX + 195, 317, 0);
                sheets[153].setStyle(0);
                String[] stats = new String[4];
                // Counts are shown against totals; for example 7 stages cleared in 4 regions reads
                // 7/20, and secrets are always out of 5.
                stats[0] = new StringBuffer().append("").append(stagesCleared).append("/").append(regionCount * 5).toString();
                stats[1] = new StringBuffer().append("").append(stagesPerfect).append("/").append(regionCount * 5).toString();
                stats[2] = new StringBuffer().append("").append(regionsCleared).append("/").append(regionCount).toString();
                stats[3] = new StringBuffer().append("").append(secretsFound).append("/").append(5).toString();
                // The sheet's line spacing is saved here and restored after the loop, so other
                // text keeps its spacing.
                int spacing = sheets[153].getLineSpacing();
                sheets[153].lineSpacing = 15;
                // Four label rows 76 pixels apart use text ids 106 to 109, each wrapped to width
                // 120, with its count 38 pixels below the label.
                for (int row = 0; row < 4; row++) {
                    Unit.wrapSource = getText(row + 106);
                    Unit.wrapLines = sheets[153].wrapText(Unit.wrapSource, 120, false);
                    sheets[153].lineSpacing = 18;
                    sheets[153].drawWrapped(canvasGraphics, Unit.wrapSource, Unit.wrapLines, panelX + 102,
                            118 + row * 76, 0, 9999, 3, -1);
                    sheets[153].drawString(canvasGraphics, stats[row], panelX + 90, 156 + row * 76, 3);
                }
                sheets[153].lineSpacing = spacing;
                for (int region = 0; region < regionCount; region++) {
                    int rowY = 0;
                    // Badges step 60 pixels per region, and odd regions drop 120 pixels; region 3
                    // lands at panelX + 445, y 250.
                    int columnX = region * 60;
                    if (region % 2 != 0) {
                        rowY = 120;
                    }
                    drawRegionBadge(region, panelX + 265 + columnX, rowY + 130);
                }
                for (int medal = 0; medal < 5; medal++) {
                    // Medal frames pair per medal as (medal << 1) + variant, spaced 95 pixels
                    // apart on one row.
                    int variant = medalUnlocked[medal] ? 1 : 0;
                    sheets[10].drawFrame(canvasGraphics, (medal << 1) + variant, panelX + 260 + medal * 95, 416, 0, 0, 0);
                    // For the selected medal, its name (text 110 + medal plus two spaces) is drawn
                    // first. SpriteSheet.lastWidth is read right after that call to place the
                    // progress figure just to its right.
                    if (medalSelected[medal]) {
                        sheets[9].drawFrame(canvasGraphics, 1, panelX + 260 + medal * 95, 416, 0, 0, 0);
                        sheets[153].setStyle(1);
                        sheets[153].drawString(canvasGraphics,
                                new StringBuffer().append(getText(medal + 110)).append("  ").toString(),
                                panelX + 195, 415, 0);
                        int labelWidth = SpriteSheet.lastWidth;
                        sheets[153].setStyle(2);
                        // Medals 1 and 2 count toward fixed totals of 64 and 500; the others count
                        // toward regionCount * 5.
                        switch (medal) {
                            case 0:
                                sheets[153].drawString(canvasGraphics,
                                        new StringBuffer().append("").append(stagesCleared).append("/").append(regionCount * 5).toString(),
                                        panelX + 195 + labelWidth, 415, 0);
                                break;
                            case 1:
                                sheets[153].drawString(canvasGraphics,
                                        new StringBuffer().append("").append(itemsCollected).append("/").append(64).toString(),
                                        panelX + 195 + labelWidth, 415, 0);
                                break;
                            case 2:
                                sheets[153].drawString(canvasGraphics,
                                        new StringBuffer().append("").append(scoreTotal).append("/").append(500).toString(),
                                        panelX + 195 + labelWidth, 415, 0);
                                break;
                            case 3:
                                sheets[153].drawString(canvasGraphics,
                                        new StringBuffer().append("").append(stagesPerfect).append("/").append(regionCount * 5).toString(),
                                        panelX + 195 + labelWidth, 415, 0);
                                break;
                            case 4:
                                sheets[153].drawString(canvasGraphics,
                                        new StringBuffer().append("").append(stagesMastered).append("/").append(regionCount * 5).toString(),
                                        panelX + 195 + labelWidth, 415, 0);
                                break;
                            default:
                                break;
                        }
                        sheets[153].setStyle(0);
                        // The medal description (text 115 + medal) goes on the line below, at y
                        // 438.
                        sheets[153].drawString(canvasGraphics, getText(medal + 115), panelX + 195, 438, 0);
                    }
                }
            }
            // The back button shows unless backHidden is set. The info button shows only when the
            // map is not locked, and the right button additionally needs a game mode other than 0
            // and 1.
            if (!buttonsHidden) {
                if (!backHidden) {
                    sheets[39].drawFrame(canvasGraphics, backButton[0] ? 3 : 2, 5, 5, 0, 0, 0);
                    sheets[152].drawString(canvasGraphics, getText(7), 71, 35, 3);
                }
                if (!mapLocked) {
                    if (gameMode != 1 && gameMode != 0) {
                        sheets[39].drawFrame(canvasGraphics, rightButton[0] ? 3 : 2, 663, 5, 0, 0, 0);
                        sheets[152].drawString(canvasGraphics, getText(97), 729, 35, 3);
                    }
                    sheets[39].drawFrame(canvasGraphics, infoButton[0] ? 1 : 0, 10, 358, 0, 0, 0);
                }
            }
        }
        // The selected region's name is shown as a title in view 1 while the panel is closed.
        if (mapView == 1 && !panelOpen) {
            sheets[152].drawString(canvasGraphics, getText(89 + selectedRegion), 400, 20, 3);
        }
        // The overlay is drawn last so it sits on top, and only during the first frames of the
        // fade, while fadeTicks is 6 or less.
        if (overlayActive && fadeTicks <= 6) {
            drawOverlay();
        }
    }
}
