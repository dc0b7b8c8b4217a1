/*
 * Draws, updates and links the game's units and the menu panels built on them. Units live in four
 * doubly linked lists (units), each sorted by packPosition(). Units are added by insertSorted,
 * taken out by unlink, and all are released by releaseAll. Once per frame, refreshTimers repaints
 * the background and the units whose actionTimer2 is -1. updateAll then walks every list. During
 * play it paints and updates units; on screens 41 and 42 it draws the upgrade and item-shop panels
 * and reads touch input for them. The shared static flags (buttonFlags, canRecruit, enabledSlots,
 * levelUnlocked, selectedFlags) decide which of those panels appear.
 */
import javax.microedition.lcdui.Graphics;

final class Unit {
    /**
     * Heads of four lists joined through nextUnit and prevLink. A null head means the list is
     * empty.
     */
    static Unit[] units = new Unit[4];
    public static int gold;
    public static int[] levelScores = new int[4];
    private boolean rewardShown;
    private boolean animating;
    static Unit playerUnit;
    static Unit enemyUnit;
    static Unit hovered;
    static Unit selectedUnit;
    private Unit parent;
    static Unit activeUnit;
    static int drawDepth;
    /**
     * Pairs of (groupId, flag). While the first entry is non-zero, a matching unit in states 5 to
     * 9 is drawn with flag 11 set instead of being painted normally.
     */
    static int cooldowns[] = new int[40];
    Unit linkedUnit;
    boolean active;
    private int stepState = 0;
    private boolean[] aimFlags = new boolean[2];
    public static Unit[] unitList;
    public static boolean gameOver;
    private boolean hasTarget;
    /**
     * Status of each item kind, indexed by mapTiles[row][0]. 0 means a fresh item at the first
     * price; 2 or 3 use the replacement price; 2 for kind 4, or 5 for the others, means the item
     * is maxed out.
     */
    static int[] cooldownTimers = new int[5];
    /**
     * Per item kind. A kind whose status is 2 can only be bought while its entry here is true.
     */
    static boolean[] unlocked = new boolean[5];
    /**
     * One row per shop slot: [0] is the item kind and [1] its upgrade level. Both feed the icon
     * frame kind * 6 + level.
     */
    static int[][] mapTiles;
    static int activeCount3;
    public static boolean finishedWave;
    /**
     * Horizontal centre of each shop slot. It is indexed by the same row as mapTiles, so it needs
     * at least as many entries.
     */
    public static int[] laneX;
    /**
     * Per item kind: [0] is true while its buy button shows as pressed, and [1] is set when a
     * release lands inside the button. [1] is consumed in the same frame.
     */
    private static boolean[][] selectedFlags = new boolean[5][2];
    static int activeCount2 = 0;
    private Unit hovered2;
    private static int activeCount = 0;
    /**
     * Frame numbers drawn from sprite 19 on the upgrade panel. The entry for rank -1 is set to 3,
     * and entries up to the current rank are set to 0.
     */
    static int[] buildState = new int[4];
    public static boolean[] enabledSlots = new boolean[5];
    public static boolean[] levelUnlocked = new boolean[4];
    public static short[] frameIds = new short[] { 130, 131, 132, 133 };
    public static boolean[] buttonDown = new boolean[2];
    public static boolean[] canRecruit = new boolean[2];
    public static boolean[] buttonFlags = new boolean[3];
    int rank;
    boolean canRecruit2;
    static boolean menuOpen;
    static String label;
    static short[] labelGlyphs = null;
    private boolean attacking;
    int badge;
    Unit nextUnit;
    private Unit prevLink;
    private Unit owner;
    int classIndex;
    /**
     * Index of the list the unit is in, or -1 while it is in none.
     */
    private int slotIndex = -1;
    int state;
    int posX;
    int posY;
    int actionTimer2;
    int actionBase;
    /**
     * packPosition() cached when the unit was inserted.
     */
    private int priority;
    int groupId;
    Animator sprite;
    private Animator animLegs;
    private Animator animArms;
    private Animator animBody;
    private static int[] slotFlags = new int[4];
    int faction;
    int action;
    private int mode;
    private int lastTileX;
    boolean idle;
    int subtype;

    // Prices per item row: first column for a fresh item, second for a replacement.
    private static int[][] levelLayout = new int[][] { new int[] { 1000, 3000 }, new int[] { 1500, 4000 },
            new int[] { 1000, 2000 }, new int[] { 2000, 2000 }, new int[] { 2800, 7777 } };

    /**
     * Draws and updates every unit, one list at a time. Lists with a lower index are drawn first,
     * so their units are overdrawn by later lists.
     */
    static void updateAll() {
        for (int slot = 0; slot < 4; slot++) {
            Unit currentUnit = units[slot];
            // Screens 41 and 42 take the else branch, which draws only the menu panels. All other
            // screens run units normally once gameState is positive.
            if (GameCanvas.screenState != 41 && GameCanvas.screenState != 42) {
                if (GameCanvas.gameState > 0) {
                    for (; currentUnit != null; currentUnit = currentUnit.nextUnit) {
                        // In gameState 1, the action timer of states 3 to 11 and 22 is reloaded
                        // from actionBase each frame, so these units never count down.
                        if (GameCanvas.gameState == 1) {
                            switch (currentUnit.state) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 22:
                                currentUnit.actionTimer2 = currentUnit.actionBase;
                                break;
                            default:
                                break;
                            }
                        }
                        boolean skipped = false;
                        if (slotFlags[0] != 0) {
                            switch (currentUnit.state) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // slotFlags holds (groupId, flag) pairs
                                for (int k2 = 0; k2 < 2; k2++) {
                                    // k2 << 1 picks the groupId of pair k2, and (k2 << 1) + 1
                                    // picks its flag. A match with flag 1 replaces the normal
                                    // paint with a sprite drawn under flag 11 and a fixed bar
                                    // layout, then sets skipped.
                                    if (currentUnit.groupId == slotFlags[k2 << 1] && slotFlags[(k2 << 1) + 1] == 1
                                            && currentUnit.rank >= 0) {
                                        GameCanvas.enableFlag(11, false);
                                        GameCanvas.barLayout[11][1] = 120;
                                        GameCanvas.barLayout[11][2] = 1000;
                                        currentUnit.sprite.draw();
                                        GameCanvas.disableFlag(11, false);
                                        skipped = true;
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        // A negative actionTimer2 or a negative rank hides the unit. The exception
                        // is state 11, which is painted even at rank -1.
                        if (!skipped && currentUnit.actionTimer2 >= 0
                                && (currentUnit.rank >= 0 || currentUnit.state == 11)) {
                            currentUnit.paint();
                            currentUnit.update();
                            // State 9 also drives its linked unit. When that unit's action is 2,
                            // frames 2 and badge + 3 of sprite 28 are overlaid at this unit's
                            // position, but only if the badge is non-negative.
                            if (currentUnit.state == 9 && currentUnit.linkedUnit != null) {
                                currentUnit.linkedUnit.update();
                                if (currentUnit.badge >= 0 && currentUnit.linkedUnit.action == 2) {
                                    GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, 2, currentUnit.posX,
                                            currentUnit.posY, 0, 0, 0);
                                    GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, currentUnit.badge + 3,
                                            currentUnit.posX, currentUnit.posY, 0, 0, 0);
                                }
                            }
                        }
                        Unit unit = currentUnit;
                        switch (currentUnit.state) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // animBody plays while stepState is 1 and no unit is active. stepState
                            // returns to 0 when the animation ends, so it plays once per trigger.
                            if (1 == unit.stepState && activeUnit == null && unit.active) {
                                unit.animBody.x = unit.posX;
                                unit.animBody.y = unit.posY;
                                unit.animBody.draw();
                                if (unit.animBody.isDone())
                                    unit.stepState = 0;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            } else {
                for (; currentUnit != null; currentUnit = currentUnit.nextUnit)
                    switch (currentUnit.state) {
                    case 3:
                        if (buttonFlags[1])
                            currentUnit.paint();
                        break;

                    case 4:
                        if (canRecruit[0]) {
                            Graphics graphics = GameCanvas.screenGraphics;
                            // Clips drawing to the 518x352 panel starting at (282, 128), and
                            // restores the full 800x480 screen right after painting.
                            GameCanvas.setClipRect(graphics, 282, 128, 518, 352,
                                    !Config.rotated || graphics == GameCanvas.screenGraphics,
                                    GameCanvas.screenHeight);
                            currentUnit.paint();
                            Graphics graphics2 = GameCanvas.screenGraphics;
                            GameCanvas.setClipRect(graphics2, 0, 0, 800, 480,
                                    !Config.rotated || graphics2 == GameCanvas.screenGraphics,
                                    GameCanvas.screenHeight);
                        }
                        break;

                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // enabledSlots is indexed by state - 5, so states 5 to 9 map to entries 0
                        // to 4.
                        if (enabledSlots[currentUnit.state - 5])
                            currentUnit.paint();
                        break;

                    case 10:
                        if (canRecruit[1])
                            currentUnit.paint();
                        break;

                    case 11:
                        if (buttonFlags[0]) {
                            Unit unit = currentUnit;
                            // The cost of the next rank. At rank -1 this reads column 0, the price
                            // of the first purchase.
                            int j1 = upgradeCosts[unit.state][unit.rank + 1];
                            if (unit.rank == -1)
                                buildState[0] = 3;
                            else
                                for (int j2 = 0; j2 < unit.rank + 1; j2++)
                                    buildState[j2] = 0;

                            // Ranks 1 and up draw activeCount frames, each shifted left by
                            // activeCount * 8. Ranks -1 and 0 draw the single frame buildState[0].
                            if (unit.rank != -1 && unit.rank != 0) {
                                for (int l2 = 0; l2 < activeCount; l2++)
                                    GameCanvas.sprites[19].drawFrame(GameCanvas.screenGraphics, buildState[l2],
                                            GameCanvas.itemSlotIndex[l2] - (activeCount << 3), 220, 0, 0, 0);

                            } else {
                                GameCanvas.sprites[19].drawFrame(GameCanvas.screenGraphics, buildState[0],
                                        GameCanvas.itemSlotIndex[0], 220, 0, 0, 0);
                            }
                            // Rank 3 is the top. It shows frame 2 of sprite 37 instead of the
                            // price, label and button.
                            if (unit.rank < 3) {
                                // Operator order makes this 417 + ((rank + 1) << 1); for example,
                                // rank 0 gives label 419 and icon key 420.
                                int l4 = 417 + (unit.rank + 1 << 1);
                                int j5 = mapIcon(l4 + 1);

                                GameCanvas.sprites[154].drawString(GameCanvas.screenGraphics,
                                        GameCanvas.getKeyState(j1), GameCanvas.itemSlotIndex[0] + 20, 280, 3);

                                GameCanvas.sprites[153].drawString(GameCanvas.screenGraphics,
                                        GameCanvas.getStringAt(l4), GameCanvas.itemSlotIndex[0] + 20, 326, 3);
                                if (j5 != -1)
                                    GameCanvas.sprites[13].drawFrame(GameCanvas.screenGraphics, j5,
                                            GameCanvas.itemSlotIndex[0] + 20, 358, 0, 0, 0);

                                // Text 139 is shown once the unit has a rank of 0 or more, and
                                // text 140 at rank -1.
                                String s1 = unit.rank >= 0 ? GameCanvas.getStringAt(139) : GameCanvas.getStringAt(140);
                                // Button frame 15 is ready, 16 is pressed (aimFlags[0]) and 17 is
                                // disabled. It is enabled only when canRecruit2 is set and
                                // timerTicks has reached the cost.
                                GameCanvas.sprites[13].drawFrame(GameCanvas.screenGraphics,
                                        unit.canRecruit2 && GameCanvas.timerTicks >= j1
                                                ? (unit.aimFlags[0] ? 16 : 15) : 17,
                                        GameCanvas.itemSlotIndex[0] + 20, 398, 0, 0, 0);

                                GameCanvas.sprites[152].drawString(GameCanvas.screenGraphics, s1,
                                        GameCanvas.itemSlotIndex[0] + 20, 398, 3);
                            } else {
                                GameCanvas.sprites[37].drawFrame(GameCanvas.screenGraphics, 2,
                                        GameCanvas.itemSlotIndex[0] + 20 + 16, 325, 0, 0, 0);
                            }
                            // Draws the current screen's sprite over the panel, advanced by
                            // cursorOffset each frame.
                            if (unit.rewardShown && GameCanvas.currentScreen != null) {
                                GameCanvas.currentScreen.sprite.x = GameCanvas.itemSlotIndex[0] + 20;
                                GameCanvas.currentScreen.sprite.y = 244;
                                GameCanvas.currentScreen.sprite.advance(GameCanvas.cursorOffset);
                                GameCanvas.currentScreen.sprite.draw();
                            }
                        }
                        break;

                    case 16:
                        if (buttonFlags[2]) {
                            Graphics graphics = GameCanvas.screenGraphics;
                            GameCanvas.setClipRect(graphics, 282, 128, 518, 352,
                                    !Config.rotated || graphics == GameCanvas.screenGraphics,
                                    GameCanvas.screenHeight);
                            int ai[][] = mapTiles;
                            // One slot per mapTiles row. ai[i1][0] is the item kind and ai[i1][1]
                            // its level.
                            for (int i1 = 0; i1 < ai.length; i1++) {
                                int timeLeft = 0;
                                int priceColumn = -1;
                                boolean flag2 = false;
                                // Status 0 uses the first price and sets the highlight flag.
                                // Statuses 2 and 3 use the replacement price. For example, kind 1
                                // costs 1500 fresh and 4000 when replaced.
                                if (cooldownTimers[ai[i1][0]] == 0) {
                                    priceColumn = 0;
                                    flag2 = true;
                                } else
                                    if ((cooldownTimers[ai[i1][0]] == 3) || (cooldownTimers[ai[i1][0]] == 2))
                                        priceColumn = 1;
                                final int k3;
                                if (ai[i1][0] == 4)
                                    k3 = 2;
                                else
                                    k3 = 5;
                                // A maxed item skips the price lookup and shows frame 2 of sprite
                                // 37 instead of the price, label and button.
                                final boolean flag123 = cooldownTimers[ai[i1][0]] == k3;
                                if (!flag123) {
                                    timeLeft = levelLayout[ai[i1][0]][priceColumn];
                                }
                                final boolean hasUpgrade = ai[i1][1] > 0;
                                // For example, kind 2 at level 1 gives icon frame 13.
                                final int id = (ai[i1][0] * 6) + ai[i1][1];
                                // Statuses 0 and 3 can always be bought; status 2 only when the
                                // kind is unlocked.
                                boolean flag4 = ((cooldownTimers[ai[i1][0]] == 0) || (cooldownTimers[ai[i1][0]] == 3)
                                        || ((cooldownTimers[ai[i1][0]] == 2) && unlocked[ai[i1][0]]));

                                // button rect in 0..3, item icon rect in 4..7
                                int ai3[] = new int[8];
                                if (!flag123 && flag4) {
                                    // The button's top-left corner is 80 pixels left of the slot
                                    // centre, and it is 20 pixels larger than frame 15 in each
                                    // dimension. The icon rectangle is centred on the slot at y
                                    // 181.
                                    ai3[0] = laneX[i1] - 10 - 70;
                                    ai3[1] = 371;
                                    ai3[2] = GameCanvas.sprites[13].getFrameWidth(15) + 20;
                                    ai3[3] = GameCanvas.sprites[13].getFrameHeight(15) + 20;
                                    ai3[6] = GameCanvas.sprites[16].getFrameWidth(0);
                                    ai3[7] = GameCanvas.sprites[16].getFrameHeight(0);
                                    ai3[4] = laneX[i1] - (ai3[6] / 2);
                                    ai3[5] = 181;

                                    // Touch is read only when the press or drag is right of x 282,
                                    // the panel's left edge, and no menu is open.
                                    if ((GameCanvas.getPressX() > 282 || GameCanvas.getDragX() > 282) && !menuOpen) {
                                        if (GameCanvas.consumeTap(ai3[0], ai3[1], ai3[2], ai3[3]))
                                            selectedFlags[ai[i1][0]][0] = true;
                                        else
                                            if (GameCanvas.isDragging()) {
                                                // While dragging, the pressed look follows the
                                                // finger. Clearing the other kinds' flags keeps at
                                                // most one button pressed at a time.
                                                selectedFlags[ai[i1][0]][0] = GameCanvas.isDragInside(ai3[0],
                                                        ai3[1], ai3[2], ai3[3]);
                                                if (selectedFlags[ai[i1][0]][0]) {
                                                    for (int i4 = 0; i4 < selectedFlags.length; i4++)
                                                        if (i4 != ai[i1][0])
                                                            selectedFlags[i4][0] = false;
                                                }
                                            }
                                        // A release inside the button turns the press into a buy
                                        // request. The request below is cleared whether or not the
                                        // purchase goes through.
                                        if (GameCanvas.consumeReleaseIn(ai3[0], ai3[1], ai3[2], ai3[3])) {
                                            selectedFlags[ai[i1][0]][1] = true;
                                            selectedFlags[ai[i1][0]][0] = false;
                                        }
                                        if (selectedFlags[ai[i1][0]][1]) {
                                            // timerTicks must reach the price. Only the button
                                            // purchase plays sound 18; a tap on the icon buys
                                            // silently.
                                            if (GameCanvas.timerTicks >= timeLeft) {
                                                GameCanvas.playSfx(18);
                                                setPending(null, true, ai[i1][0]);
                                            }
                                            selectedFlags[ai[i1][0]][1] = false;
                                        }
                                        if (GameCanvas.consumeTap(ai3[4], ai3[5], ai3[6], ai3[7])
                                                && GameCanvas.timerTicks >= timeLeft)
                                            setPending(null, true, ai[i1][0]);
                                        // needsRedraw2 cancels any pressed look.
                                        if (GameCanvas.needsRedraw2)
                                            selectedFlags[ai[i1][0]][0] = false;
                                    }
                                }
                                GameCanvas.sprites[16].drawFrame(GameCanvas.screenGraphics, id, laneX[i1], 200, 0, 0,
                                        0);
                                if (!flag123) {
                                    final int id2;
                                    // The label index is 463 for kind 4. Otherwise it is 447 +
                                    // kind * 4 + column * 2; for example, kind 1 replaced gives
                                    // 453. The icon key is always the label index plus one.
                                    if (ai[i1][0] == 4)
                                        id2 = 463;
                                    else
                                        id2 = 447 + (ai[i1][0] << 2) + (priceColumn << 1);
                                    final int imageId = mapIcon(id2 + 1);

                                    GameCanvas.sprites[154].drawString(GameCanvas.screenGraphics,
                                            GameCanvas.getKeyState(timeLeft), laneX[i1], 250, 3);

                                    // The label wraps to the width of button frame 15.
                                    final int ay = GameCanvas.sprites[13].getFrameWidth(15);
                                    label = GameCanvas.getStringAt(id2);
                                    final int ai4 = GameCanvas.sprites[153].getSpacing();
                                    labelGlyphs = GameCanvas.sprites[153].wrapText(label, ay, false);
                                    // Sprite 153's spacing is set to 18 only for this label and
                                    // restored afterwards, so later text from the same sprite
                                    // keeps its own spacing.
                                    GameCanvas.sprites[153].spacing = 18;

                                    GameCanvas.sprites[153].drawWrappedText(GameCanvas.screenGraphics, label,
                                            labelGlyphs, laneX[i1], 276, 0, 9999, 3, -1);

                                    if (imageId != -1) {
                                        GameCanvas.sprites[13].drawFrame(GameCanvas.screenGraphics, imageId, laneX[i1],
                                                320, 0, 0, 0);
                                    }

                                    // Same frames as the upgrade button: 15 ready, 16 pressed, 17
                                    // disabled.
                                    GameCanvas.sprites[13].drawFrame(GameCanvas.screenGraphics,
                                            flag4 && GameCanvas.timerTicks >= timeLeft
                                                    ? (selectedFlags[ai[i1][0]][0] ? 16 : 15) : 17,
                                                    laneX[i1], 398, 0, 0, 0);
                                    GameCanvas.sprites[152].drawString(GameCanvas.screenGraphics,
                                            hasUpgrade ? GameCanvas.getStringAt(139) : GameCanvas.getStringAt(140),
                                                    laneX[i1], 398, 3);

                                    GameCanvas.sprites[153].spacing = ai4;

                                    // Only fresh items, those with status 0, get the current
                                    // screen's animated sprite over their icon.
                                    if (flag2 && GameCanvas.currentScreen != null) {
                                        GameCanvas.currentScreen.sprite.x = laneX[i1];
                                        GameCanvas.currentScreen.sprite.y = 200;
                                        GameCanvas.currentScreen.sprite.advance(GameCanvas.cursorOffset);
                                        GameCanvas.currentScreen.sprite.draw();
                                    }
                                } else
                                    GameCanvas.sprites[37].drawFrame(GameCanvas.screenGraphics, 2, laneX[i1] + 6, 301,
                                            0, 0, 0);

                            }
                            Graphics graphics2 = GameCanvas.screenGraphics;
                            // Restores the full-screen clip after the panel has been drawn.
                            GameCanvas.setClipRect(graphics2, 0, 0, 800, 480,
                                    !Config.rotated || graphics2 == GameCanvas.screenGraphics,
                                    GameCanvas.screenHeight);

                        }
                        break;

                    case 22:
                        // levelUnlocked is indexed by the unit's classIndex.
                        if (levelUnlocked[currentUnit.classIndex])
                            currentUnit.paint();
                        break;

                    default:
                        break;
                    }
            }

            if (GameCanvas.gameState > 0)
                for (Unit unit1 = units[slot]; unit1 != null; unit1 = unit1.nextUnit) {
                    // After all lists have been walked, state 16 units open the item menu. This
                    // happens when a wave has finished for faction 16, or whenever screen 41 or 42
                    // is shown.
                    if (unit1.state == 16 && ((finishedWave && unit1.faction == 16) || GameCanvas.screenState == 41
                            || GameCanvas.screenState == 42)) {
                        drawItemMenu(unit1.posX, unit1.posY, mapTiles);
                    }
                }
        }
    }

    /**
     * Paints the frame's background and the units whose actionTimer2 is -1, ahead of updateAll.
     * States 4 to 11 have their timers reset first, so they are painted here only when their
     * actionBase is -1.
     */
    static void refreshTimers() {
        if (GameCanvas.screenState != 41 && GameCanvas.screenState != 42) {
            if (GameCanvas.gameState > 0) {
                // During play the background image is drawn; on screens 41 and 42 the overlay
                // image is drawn instead. Either may be null, and then nothing is drawn.
                if (GameCanvas.backgroundImage != null)
                    GameCanvas.drawImage(GameCanvas.backgroundImage, 0, 0, 20);
                for (int slot = 0; slot < 4; slot++) {
                    for (Unit currentUnit = units[slot]; currentUnit != null; currentUnit = currentUnit.nextUnit) {
                        switch (currentUnit.state) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            currentUnit.actionTimer2 = currentUnit.actionBase;
                            break;
                        default:
                            break;
                        }
                        if (currentUnit.actionTimer2 == -1 && (currentUnit.rank >= 0 || currentUnit.state == 11))
                            currentUnit.paint();
                    }
                }
            }
        } else if (GameCanvas.overlayImage != null) {
            GameCanvas.drawImage(GameCanvas.overlayImage, 0, 0, 20);
        }
    }

    /**
     * Repeatedly unlinks the head of each list. Each unlink moves the head to the next unit, so
     * the loop ends when the list is empty.
     */
    static void releaseAll() {
        for (int slot = 0; slot < 4; slot++) {
            while (units[slot] != null)
                units[slot].unlink();
        }
    }

    // Inserts the unit into the lane's list, kept sorted by packed position.
    private static void insertSorted(Unit unit, int lane) {
        // Records the list and caches the sort key before the walk, because unlink later needs
        // slotIndex to update the head.
        unit.slotIndex = lane;
        unit.priority = unit.packPosition();
        Unit unit2 = null;
        Unit unit3;
        // Stops at the first unit whose key is at least the new one. With equal keys, the new unit
        // goes before the existing ones; for example, inserting key 5 into 3, 5, 7 gives 3, 5
        // (new), 5, 7.
        for (unit3 = units[lane]; unit3 != null && unit.priority > unit3.packPosition(); unit3 = unit3.nextUnit)
            unit2 = unit3;

        unit.prevLink = unit2;
        unit.nextUnit = unit3;
        // With no predecessor, the new unit becomes the list head.
        if (unit2 == null)
            units[lane] = unit;
        else
            unit2.nextUnit = unit;
        if (unit3 != null)
            unit3.prevLink = unit;
    }

    /**
     * Takes the unit out of its list. It must be in one: when there is no predecessor, slotIndex
     * selects the head that is replaced.
     */
    final void unlink() {
        if (prevLink != null)
            prevLink.nextUnit = nextUnit;
        else
            units[slotIndex] = nextUnit;
        if (nextUnit != null)
            nextUnit.prevLink = prevLink;
        // Resets the links and the list index so the unit reads as unlinked and can be inserted
        // again.
        slotIndex = -1;
        nextUnit = null;
        prevLink = null;
    }

    /**
     * Maps a variant code and its state array to a table id, or returns -1 for variants that are
     * not listed.
     */
    public static int resolveTableValue(int variant, int[] state) {
        int id = -1;

        switch (variant) {

        case 2:
            // Item variants are offset by 201, so a state[3] of 201 reads the first entry of
            // itemIds.
            id = Tables.itemIds[state[3] - 201];
            break;

        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
            // These variants index typeIds directly by their own code.
            id = Tables.typeIds[variant];
            break;

        case 11:
            // Variants 11, 21, 22 and 24 each index their own table by state[6].
            id = Tables.upgradeIds[state[6]];
            break;

        case 21:
            id = Tables.effectIds[state[6]];
            break;

        case 22:
            id = Tables.unlockIds[state[6]];
            break;

        // Variants 23, 25 and 26 return fixed ids.
        case 23:
            id = 18;
            break;

        case 24:
            id = Tables.bonusIds[state[6]];
            break;

        case 25:
            id = 19;
            break;

        case 26:
            id = 149;
            break;

        default:
            break;
        }
        return id;
    }

    /**
     * Picks the animations for legs (i), arms (j) and body. The choice depends on mode, action,
     * faction, attacking and this unit's position relative to its owner.
     */
    private void updateAnimation2() {
        int i = -1;
        int j = -1;
        animating = true;
        // Modes 5 to 9 each have their own arm animation and a basic leg animation. Action 2
        // switches the legs to an alternate, and modes 6 to 8 refine that choice by subtype or
        // idle. Any other mode clears animating and leaves both animations at -1.
        switch (mode) {
        case 5:
            i = action != 2 ? 0 : 8;
            j = 0;
            break;

        case 6:
            if (action == 2) {
                if (subtype == 0)
                    i = 9;
                else
                    i = 16;
            } else {
                i = 1;
            }
            j = 2;
            break;


        case 7:
            if (action == 2) {
                if (idle)
                    i = 10;
                else
                    i = 14;
            } else {
                i = 2;
            }
            j = 1;
            break;


        case 8:
            if (action == 2) {
                if (idle)
                    i = 11;
                else
                    i = 15;
            } else {
                i = 3;
            }
            j = 3;
            break;


        case 9:
            i = action != 2 ? 4 : 12;
            j = 4;
            break;


        default:
            animating = false;
            break;
        }

        // Faction overrides come after the mode choice: faction 11 always uses legs 13, and
        // factions 13 and 14 use legs 5 while attacking.
        if (faction == 11)
            i = 13;
        else
            if ((faction == 13 || faction == 14) && attacking)
                i = 5;

        // A unit with an owner whose lastTileX is further right than the owner's uses legs 6. When
        // the two are level, the owner's legs are set to this unit's choice, except for faction
        // 11. Nothing here applies while attacking or while lastTileX is negative.
        if (owner != null && lastTileX >= 0 && !attacking) {
            if (lastTileX > owner.lastTileX)
                i = 6;
            else
                if (lastTileX == owner.lastTileX && faction != 11)
                    owner.animLegs.setAnimation(i, -1);
        }

        animLegs.setAnimation(i, -1);
        animArms.setAnimation(j, -1);
        // The body animation is always 9; it is drawn by updateAll while stepState is 1.
        animBody.setAnimation(9, -1);
    }
}
