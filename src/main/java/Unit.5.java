/**
 * Draws one unit per frame and keeps the per-unit and shared state that drawing needs. Each Unit
 * holds its own position, state, rank, sprite and a nextUnit link, so lists can be walked from
 * units[1]. Static fields are shared by every unit: focus references, packed obstacle rectangles,
 * marker tables and counters. paint() runs in a fixed order: first the upgrade panel on screens 41
 * and 42, then a clip against overlapping obstacles, then the body sprite, then overlays and the
 * bonus popup state machine. It ends by restoring the full 800x480 clip, so a clip set for one
 * unit does not carry over to the next unit drawn.
 */
final class Unit {

    /**
     * Slot 1 is used as the head of a linked list that paint() walks through nextUnit.
     */
    static Unit[] units = new Unit[4];
    public static int screenState;
    public static int[] levelScores = new int[4];
    private boolean autoRemove;
    private boolean highlighted;
    private boolean locked = false;
    static Unit focusUnit;
    static Unit hovered;
    static Unit playerUnit;
    static Unit enemyUnit;
    static Unit targetUnit;
    static Unit focusUnit2;
    static Unit cachedUnit;
    /**
     * Despite the name, this holds obstacle rectangles packed as x, y, width, height at indices
     * i<<2 to (i<<2)+3. Only the first collisionCount entries are read, and 40 ints hold at most
     * 10 rectangles.
     */
    static int[] cooldowns = new int[40];
    static int collisionCount;
    Unit partner;
    Unit linkedUnit;
    boolean hasTarget;
    int frameIndex2;
    /**
     * Only index 0 is read here. It picks button frame 16 over 15 when the unit can be bought.
     */
    private boolean[] aimFlags = new boolean[2];
    public static boolean inputLocked;
    public static int[] columnX;
    /**
     * Set while the shake animation on sprite 24 is running. paint() clears it once moveToward
     * reports completion.
     */
    private static boolean shaking;
    private static int shakeOffset;
    /**
     * The full value shown in the alignMode 1 popup, written as bonusCount2 "+" (bonus -
     * bonusCount2).
     */
    private int bonus;
    /**
     * 0 draws the popup 80 pixels above the unit. 1 places it 115 pixels above cachedUnit and
     * draws it as text.
     */
    private int alignMode;
    private int lastX;
    private int lastY;
    /**
     * A nonzero value starts the popup. -1 selects the collected variant. The value returns to 0
     * when the popup ends.
     */
    private int pendingAction;
    int dragOffset;
    private boolean isMoving;
    static boolean frozen;
    private int frameIndex;
    /**
     * When the popup finishes, a set hasItem is cleared and turned into hitFlag.
     */
    private boolean hasItem;
    private boolean hitFlag;
    static boolean[] slotFlags = new boolean[5];
    static int gold;
    static int commandType;
    static int activeCount2 = 0;
    private static int activeCount = 0;
    /**
     * One row of x,y pairs indexed by (groupId - 800) << 1. The 8 ints give 4 pairs, matching
     * markerFrames, so groupId must lie in 800..803.
     */
    static int[][] markerPositions = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[] markerFrames = new int[4];
    public static short[] labelIds = {130, 131, 132, 133};
    /**
     * A negative rank selects caption string 140 instead of 139. rank also offsets the cost string
     * indices, and each state has its own maximum at which the price panel is hidden.
     */
    int rank;
    boolean canRecruit2;
    static String label;
    static short[] labelGlyphs = null;
    /**
     * Holds an x,y offset and a width,height relative to posX,posY. It is used to build the unit
     * rectangle for obstacle clipping.
     */
    private short[] bounds;
    private boolean animating;
    /**
     * The moveToward duration is (500 * speedDen) / speedDivisor. For example, speedDen 1 and
     * speedDivisor 2 give 250. The divisor must not be zero.
     */
    private int speedDivisor = 1;
    private int speedDen = 1;
    /**
     * Grows by cursorOffset on each frame that moveToward is unfinished, and returns to 0 once it
     * reports done.
     */
    private int moveAccumulator = 0;
    int badge;
    Unit nextUnit;
    private Unit owner;
    int classIndex;
    int state;
    int posX;
    int posY;
    int columnIndex;
    int groupId;
    Animator sprite;
    private Animator animLegs;
    int homeX;
    int homeY;
    int faction;
    int action;
    /**
     * Steps 0, 1 and 2 select which animation a state-10 unit plays. Any other value leaves its
     * animation target unchanged.
     */
    static int introStep = 0;
    /**
     * -1 is idle, 0 fades the popup in, 1 holds it, and 2 raises and fades it out.
     */
    private int popupState = -1;
    /**
     * Counts paint calls within the current popup phase and is reset to 0 on each phase change.
     */
    private int moveTimer = 0;

    /**
     * Can return early: when there is no sprite, for hidden states, when tryTouch succeeds, or for
     * the focused state-2 unit. Those returns all happen before any obstacle clip is set, so the
     * final clip reset is never skipped after a clip change.
     */
    private void paint() {
        if (this.sprite == null) {
            return;
        }
        // Starts at the unit position. The shop panel cases overwrite these values, and the body
        // and overlays are then drawn at the overwritten spot.
        int drawX = this.posX;
        int drawY = this.posY;
        // upgrade info panel on the shop screens
        if ((GameCanvas.screenState == 41) || (GameCanvas.screenState == 42)) {
            String levelName;
            // Picks the caption drawn over the buy button.
            if (this.rank >= 0) {
                levelName = GameCanvas.getStringAt(139);
            } else {
                levelName = GameCanvas.getStringAt(140);
            }
            switch (this.state) {
                case 4:
                {
                    drawX = columnX[this.columnIndex];
                    drawX += 20;
                    drawY = 240;
                    // Strings come in pairs: the description, then the slot holding its icon
                    // frame. For example, rank 0 gives index 377, with the icon taken from slot
                    // 378.
                    int costStrIndex = 375 + ((this.rank + 1) * 2);
                    int iconFrame = findSlotValue(costStrIndex + 1);
                    // Rank 2 is the top for this state. At that rank no price or button is drawn,
                    // only the marker added near the end of paint.
                    if (this.rank != 2) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(computeCost(this)), drawX, drawY + 40, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 80, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 112, 0, 0, 0);
                        }
                        // Frame 17 is shown when canRecruit2 is false or timerTicks is below the
                        // cost. Otherwise frame 16 is shown when aimFlags[0] is set, else frame
                        // 15.
                        GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.timerTicks < computeCost(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 158, 0, 0, 0);
                        GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, levelName, drawX, drawY + 158, 3);
                        break;
                    }
                    break;
                }
                case 3:
                {
                    drawX = 460;
                    drawY = 260;
                    // Same pairing as state 4, but from base 425 at a fixed panel position of
                    // 460,260.
                    int costStrIndex = 425 + ((this.rank + 1) * 2);
                    int iconFrame = findSlotValue(costStrIndex + 1);
                    if (this.rank != 2) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(computeCost(this)), drawX, drawY + 32, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 58, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 92, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.timerTicks < computeCost(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 138, 0, 0, 0);
                        GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, levelName, drawX, drawY + 138, 3);
                        break;
                    }
                    break;
                }
                case 22:
                {
                    drawX = 460;
                    drawY = 260;
                    // Each class takes four strings. For example, classIndex 1 at rank 0 gives 431
                    // + 4 + 2 = 437. Rank 1 is the top for this state.
                    int costStrIndex = 431 + (this.classIndex * 4) + ((this.rank + 1) * 2);
                    int iconFrame = findSlotValue(costStrIndex + 1);
                    if (this.rank != 1) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(computeCost(this)), drawX, drawY + 32, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 58, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 92, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.timerTicks < computeCost(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 138, 0, 0, 0);
                        GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, levelName, drawX, drawY + 138, 3);
                        break;
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                {
                    // The panel column comes from cellColors, indexed by columnIndex.
                    drawX = GameCanvas.cellColors[this.columnIndex];
                    drawY = 200;
                    int cost;
                    int costStrIndex;
                    // State 5 offsets by rank*2, while the others use (rank+1)*2. States 6 to 9
                    // each take 6 strings, so state 7 at rank 0 gives 385 + 6 + 2 = 393. Despite
                    // its name, cost ends up holding an icon frame.
                    if (this.state == 5) {
                        costStrIndex = 381 + (this.rank * 2);
                        cost = findSlotValue(costStrIndex + 1);
                    } else {
                        costStrIndex = 385 + ((this.state - 6) * 6) + ((this.rank + 1) * 2);
                        cost = findSlotValue(costStrIndex + 1);
                    }
                    if (this.rank != 2) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(computeCost(this)), drawX, drawY + 70, 3);
                        // The description wraps to the width of button frame 15, so the text lines
                        // up with the button.
                        int height2 = GameCanvas.sprites[13].getFrameWidth(15);
                        label = GameCanvas.getStringAt(costStrIndex);
                        // The value returned by measure() is written back to lineSpacing after
                        // drawing. This leaves the shared font as it was after this code forces a
                        // spacing of 18.
                        int savedSpacing = GameCanvas.sprites[153].measure();
                        labelGlyphs = GameCanvas.sprites[153].layout(label, height2, false);
                        GameCanvas.sprites[153].lineSpacing = 18;
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, label, labelGlyphs, drawX, drawY + 92, 0, 9999, 3, -1);
                        if (cost != -1) {
                            GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, cost, drawX, drawY + 138, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.timerTicks < computeCost(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 198, 0, 0, 0);
                        GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, levelName, drawX, drawY + 198, 3);
                        GameCanvas.sprites[153].lineSpacing = savedSpacing;
                        break;
                    }
                    break;
                }
                case 10:
                {
                    drawX = GameCanvas.cellOffsets[0];
                    drawY = GameCanvas.cellOffsets[1];
                    // State 10 takes its anchor from cellOffsets and tops out at rank 3. Its
                    // button sits at a fixed y of 398.
                    int costStrIndex = 409 + ((this.rank + 1) * 2);
                    int iconFrame = findSlotValue(costStrIndex + 1);
                    if (this.rank != 3) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(computeCost(this)), drawX, drawY + 20, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 63, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 97, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].draw(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.timerTicks < computeCost(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, 398, 0, 0, 0);
                        GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, levelName, drawX, 398, 3);
                        break;
                    }
                    break;
                }
            }
        }
        // clip the drawing against overlapping obstacle rectangles
        clip:
        {
            // States 3 and 22, and a state-2 unit that is neither focused nor touched, fall
            // through to the obstacle clipping below. Every other state either returns or leaves
            // the block with break clip, which skips clipping.
            switch (this.state) {
                case 2:
                {
                    // When this is the focused unit, or the focused unit's owner, it draws at its
                    // home position with the flag-11 layout set and returns. The rest of paint is
                    // skipped for it.
                    if ((focusUnit2 == this) || ((focusUnit2 != null) && (focusUnit2.owner != null) && (focusUnit2.owner == this))) {
                        // Resets the sprite to animation 0 unless frameIndex2 is -1 or animation 0
                        // is already playing.
                        if (this.frameIndex2 != -1 && this.sprite.animId != 0) {
                            this.sprite.setTarget(0, -1);
                        }
                        // barLayout[11] is set to 100,100 only while flag 11 is enabled, and the
                        // flag is disabled again right after drawing.
                        GameCanvas.enableFlag(11, false);
                        GameCanvas.barLayout[11][1] = 100;
                        GameCanvas.barLayout[11][2] = 100;
                        this.sprite.x = this.homeX;
                        this.sprite.y = this.homeY;
                        this.sprite.update();
                        drawSelection();
                        GameCanvas.disableFlag(11, false);
                        return;
                    }
                    // A successful touch ends painting for this frame.
                    if (this.tryTouch(this.homeX, this.homeY)) {
                        return;
                    }
                    break;
                }
                case 3:
                case 22:
                    break;
                case 4:
                    // Rank-negative units in this state are not drawn at all while gameState is
                    // above 0.
                    if (GameCanvas.gameState > 0 && this.rank < 0) {
                        return;
                    }
                    break clip;
                case 10:
                case 12:
                    if (this.tryTouch(this.posX, this.posY)) {
                        return;
                    }
                    break clip;
                case 23:
                    // Nothing is drawn for these list units when their counter is 0 or less.
                    if (activeCount2 <= 0) {
                        return;
                    }
                    break clip;
                case 25:
                    if (activeCount <= 0) {
                        return;
                    }
                    break clip;
                case 26:
                    return;
                default:
                    break clip;
            }
            // Only factions 1, 2 and 13 are clipped against obstacles.
            if ((this.faction == 2) || (this.faction == 13) || (this.faction == 1)) {
                // The unit rectangle is stored as x1, y1, x2, y2, and each obstacle is converted
                // to the same form before rectsOverlap.
                int[] rect1 = new int[4];
                rect1[0] = this.posX + this.bounds[0];
                rect1[1] = this.posY + this.bounds[1];
                rect1[2] = rect1[0] + this.bounds[2];
                rect1[3] = rect1[1] + this.bounds[3];
                int[] rect2 = new int[4];
                // Every overlapping obstacle calls setClipRect in turn, in storage order.
                for (int i = 0; i < collisionCount; i++) {
                    rect2[0] = cooldowns[i << 2];
                    rect2[1] = cooldowns[(i << 2) + 1];
                    rect2[2] = rect2[0] + cooldowns[(i << 2) + 2];
                    rect2[3] = rect2[1] + cooldowns[(i << 2) + 3];
                    if (GameCanvas.rectsOverlap(rect2, rect1)) {
                        // Tested in this order: 0 means the unit sticks out past the left edge, 1
                        // the right, 2 the top and 3 the bottom. The value stays -1 when the unit
                        // lies fully inside the obstacle.
                        int collisionSide = -1;
                        if (rect1[0] < rect2[0]) {
                            collisionSide = 0;
                        } else if (rect1[2] > rect2[2]) {
                            collisionSide = 1;
                        } else if (rect1[1] < rect2[1]) {
                            collisionSide = 2;
                        } else if (rect1[3] > rect2[3]) {
                            collisionSide = 3;
                        }
                        int clipMode;
                        // clipMode comes from the animation. State 2 and the other states use
                        // different animation ids, and any unlisted id falls back to mode 0.
                        if (this.state == 2) {
                            switch (this.sprite.animId) {
                                case 11:
                                case 2: {
                                    clipMode = 0;
                                    break;
                                }
                                case 10:
                                case 1: {
                                    clipMode = 1;
                                    break;
                                }
                                case 12:
                                case 3: {
                                    clipMode = 2;
                                    break;
                                }
                                case 9:
                                case 0: {
                                    clipMode = 3;
                                    break;
                                }
                                default: {
                                    clipMode = 0;
                                    break;
                                }
                            }
                        } else {
                            switch (this.sprite.animId) {
                                case 6:
                                case 30:
                                case 29: {
                                    clipMode = 0;
                                    break;
                                }
                                case 5:
                                case 31:
                                case 28: {
                                    clipMode = 1;
                                    break;
                                }
                                case 7: {
                                    clipMode = 2;
                                    break;
                                }
                                case 4: {
                                    clipMode = 3;
                                    break;
                                }
                                default: {
                                    clipMode = 0;
                                    break;
                                }
                            }
                        }
                        // Modes 2 and 3 clip vertically: mode 2 keeps the band above the
                        // obstacle's top, and mode 3 keeps everything from its bottom down to y
                        // 480.
                        if ((clipMode != 0) && (clipMode != 1)) {
                            if (clipMode == 2) {
                                GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, 800, rect2[1], !Config.rotated || GameCanvas.screenGraphics == GameCanvas.screenGraphics, GameCanvas.screenHeight);
                            } else if (clipMode == 3) {
                                GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, rect2[3], 800, 480 - rect2[3], !Config.rotated || GameCanvas.screenGraphics == GameCanvas.screenGraphics, GameCanvas.screenHeight);
                            }
                        } else if (collisionSide == 0) {
                            GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, rect2[0], 480, !Config.rotated || GameCanvas.screenGraphics == GameCanvas.screenGraphics, GameCanvas.screenHeight);
                        } else {
                            GameCanvas.setClipRect(GameCanvas.screenGraphics, rect2[2], 0, 800 - rect2[2], 480, !Config.rotated || GameCanvas.screenGraphics == GameCanvas.screenGraphics, GameCanvas.screenHeight);
                        }
                    }
                }
            }
        }
        body:
        {
            // A frozen state-2 unit with this groupId shows the static frame frameIndex instead of
            // animating.
            if ((this.state == 2) && (this.groupId == (-0x16)) && frozen) {
                this.sprite.frames.draw(GameCanvas.screenGraphics, this.frameIndex, drawX, drawY, 0, 0, 0);
            } else if ((this.state != 22) || (GameCanvas.playerStats[GameCanvas.currentLevel3][32 + this.classIndex] != -1) || (GameCanvas.gameState <= 0)) {
                if (this.state == 3) {
                    // State 3 takes its frame from Unit's own static screenState, not from
                    // GameCanvas.screenState.
                    this.sprite.frame = screenState;
                    this.sprite.frames.setFrame(screenState);
                } else if (this.state == 22) {
                    this.sprite.frame = levelScores[this.classIndex];
                    this.sprite.frames.setFrame(levelScores[this.classIndex]);
                }
                // State 23 and 25 units are drawn here only when focused. Unfocused ones are drawn
                // by the list walks in cases 10 and 11.
                if (((this.state != 23) && (this.state != 25)) || (focusUnit2 == this)) {
                    this.sprite.x = drawX;
                    this.sprite.y = drawY;
                    if (this.animating && ((this.state == 3) || (this.state == 2) || (this.state == 22))) {
                        if (this.state == 2) {
                            this.sprite.frames.setFrame(this.sprite.frame);
                        }
                        // Returns true once the move finishes, which resets the accumulator. Until
                        // then, the elapsed time keeps growing by cursorOffset each frame.
                        if (moveToward(this.sprite.frames, this.sprite.animId, drawX, drawY, 0, this.moveAccumulator, (500 * this.speedDen) / this.speedDivisor)) {
                            this.moveAccumulator = 0;
                        } else {
                            this.moveAccumulator += GameCanvas.cursorOffset;
                        }
                    } else {
                        this.sprite.update();
                    }
                    if ((this.state == 25) && (focusUnit2 == this)) {
                        // Uses marker frame 1 at the unit's slot position, while unfocused markers
                        // use markerFrames.
                        GameCanvas.sprites[19].draw(GameCanvas.screenGraphics, 1, markerPositions[0][(this.groupId - 800) << 1], markerPositions[0][((this.groupId - 800) << 1) + 1], 0, 0, 0);
                    } else if (this.state == 2) {
                        this.drawSelection();
                    }
                }
                // Only states 2, 3 and 22 fall through to sprite 84 after the switch. State 2
                // skips it while animations 28 to 30 play.
                switch (this.state) {
                    case 2: {
                        if ((this.sprite.animId == 28) || (this.sprite.animId == 29) || (this.sprite.animId == 30)) {
                            break body;
                        }
                        break;
                    }
                    case 3:
                    case 22: {
                        break;
                    }
                    case 10: {
                        // Rank -1 plays animation 8. Otherwise the animation is rank*2, or rank*2
                        // + 1 during introStep 1. For example, rank 2 at step 1 plays animation 5.
                        if (this.rank == (-1)) {
                            this.sprite.setTarget(8, -1);
                        } else if (introStep == 0) {
                            this.sprite.setTarget(this.rank << 1, -1);
                        } else if (introStep == 1) {
                            this.sprite.setTarget((this.rank << 1) + 1, -1);
                            this.animLegs.update();
                        } else if (introStep == 2) {
                            this.sprite.setTarget(this.rank << 1, -1);
                        }
                        // Badge frame 2 is drawn as a backing, then frame badge + 3 on top of it.
                        if (this.badge >= 0) {
                            GameCanvas.sprites[28].draw(GameCanvas.screenGraphics, 2, this.posX, this.posY, 0, 0, 0);
                            GameCanvas.sprites[28].draw(GameCanvas.screenGraphics, this.badge + 3, this.posX, this.posY, 0, 0, 0);
                        }
                        // Draws every unfocused state-23 unit in the list starting at units[1],
                        // once per frame, from this state-10 unit's paint.
                        if (activeCount2 > 0 && introStep == 2) {
                            Unit unit;
                            unit = units[1];
                            while (unit != null) {
                                if ((unit.state == 23) && (focusUnit2 != unit)) {
                                    unit.sprite.x = unit.posX;
                                    unit.sprite.y = unit.posY;
                                    unit.sprite.update();
                                }
                                unit = unit.nextUnit;
                            }
                        }
                        break body;
                    }
                    case 11: {
                        if (activeCount > 0) {
                            Unit unit;
                            unit = units[1];
                            while (unit != null) {
                                // Unfocused state-25 units with no linkedUnit are drawn only as
                                // markers, using their own frame from markerFrames.
                                if ((unit.state == 25) && (focusUnit2 != unit) && (unit.linkedUnit == null)) {
                                    GameCanvas.sprites[19].draw(GameCanvas.screenGraphics, markerFrames[unit.groupId - 800], markerPositions[0][(unit.groupId - 800) << 1], markerPositions[0][((unit.groupId - 800) << 1) + 1], 0, 0, 0);
                                }
                                unit = unit.nextUnit;
                            }
                        }
                        break body;
                    }
                    default: {
                        break body;
                    }
                }
                GameCanvas.sprites[84].draw(GameCanvas.screenGraphics, 0, drawX, drawY, 0, 0, 0);
            }
        }
        // On the shop screens, each state draws marker frame 2 once its top rank is reached. Units
        // with autoRemove also draw the current screen's sprite, offset for each state.
        if (GameCanvas.screenState == 41 || GameCanvas.screenState == 42) {
            switch (this.state) {
                case 3:
                    if (this.rank == 2) {
                        GameCanvas.sprites[37].draw(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    break;
                case 4:
                    if (this.rank == 2) {
                        GameCanvas.sprites[37].draw(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX + 4;
                        GameCanvas.currentScreen.sprite.y = drawY - 20;
                        // Advances by cursorOffset before update, so this animation follows
                        // elapsed time.
                        GameCanvas.currentScreen.sprite.advance(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.update();
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (this.rank == 2) {
                        GameCanvas.sprites[37].draw(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX;
                        GameCanvas.currentScreen.sprite.y = drawY;
                        GameCanvas.currentScreen.sprite.advance(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.update();
                    }
                    break;
                case 10:
                    if (this.rank == 3) {
                        GameCanvas.sprites[37].draw(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX + 6;
                        GameCanvas.currentScreen.sprite.y = drawY - 46;
                        GameCanvas.currentScreen.sprite.advance(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.update();
                    }
                    break;
                case 22:
                    if (this.rank == 1) {
                        GameCanvas.sprites[37].draw(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX;
                        GameCanvas.currentScreen.sprite.y = drawY - 40;
                        GameCanvas.currentScreen.sprite.advance(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.update();
                    }
                    break;
                default:
                    break;
            }
        }
        // floating bonus popup: fade in, hold, then rise and fade out
        if (this.state == 2) {
            // The popup runs only for a state-2 unit that has a pending action and is not focused.
            // Its start point is snapped to the unit's current position each frame.
            if ((this.pendingAction != 0) && (focusUnit2 != this)) {
                this.lastX = this.posX;
                this.lastY = this.posY;
                int popupX = this.lastX;
                int popupY = this.lastY;
                boolean collected = (this.pendingAction == -1);
                switch (this.alignMode) {
                    case 0: {
                        popupY -= 80;
                        break;
                    }
                    case 1: {
                        // Requires cachedUnit to be non-null whenever alignMode is 1.
                        popupY = cachedUnit.posY - 115;
                        break;
                    }
                }
                if (this.popupState == 0) {
                    // Phase 0 lasts through 11 frames. gained rises from 0 to 256 and lost falls
                    // from 256 to 0. For example, at timer 4, gained is 102 and lost is 153.
                    // Nothing is drawn at timer 0, and the collected variant skips straight to
                    // phase 1.
                    if (this.moveTimer <= 10) {
                        if (!collected) {
                            int gained = (this.moveTimer << 8) / 10;
                            // Subtraction binds tighter than shift, so this is ((10 - moveTimer)
                            // << 8) / 10.
                            int lost = (10 - this.moveTimer << 8) / 10;
                            if (gained > 0) {
                                GameCanvas.enableFlag(11, false);
                                GameCanvas.barLayout[11][1] = 100 + lost;
                                GameCanvas.barLayout[11][2] = gained;
                                switch (this.alignMode) {
                                    case 0: {
                                        GameCanvas.sprites[27].draw(GameCanvas.screenGraphics, 18, popupX, popupY, 0, 0, 0);
                                        break;
                                    }
                                    case 1: {
                                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(GameCanvas.bonusCount2) + "+" + GameCanvas.formatMoney(this.bonus - GameCanvas.bonusCount2), popupX, popupY, 17);
                                        break;
                                    }
                                }
                                // Puts barLayout[11] back to 100,255 before disabling flag 11, so
                                // later draws start from those values.
                                GameCanvas.barLayout[11][1] = 100;
                                GameCanvas.barLayout[11][2] = 255;
                                GameCanvas.disableFlag(11, false);
                            }
                        }
                        if ((this.moveTimer == 10) || collected) {
                            this.popupState = 1;
                            this.moveTimer = 0;
                        }
                    }
                } else if (this.popupState == 1) {
                    // Holds the popup at full strength for timer 0 to 6. The collected variant
                    // shows frame 9 once and then moves on.
                    if (this.moveTimer <= 6) {
                        if (!collected) {
                            switch (this.alignMode) {
                                case 0: {
                                    GameCanvas.sprites[27].draw(GameCanvas.screenGraphics, 18, popupX, popupY, 0, 0, 0);
                                    break;
                                }
                                case 1: {
                                    GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(GameCanvas.bonusCount2) + "+" + GameCanvas.formatMoney(this.bonus - GameCanvas.bonusCount2), popupX, popupY, 17);
                                    break;
                                }
                            }
                        } else {
                            GameCanvas.sprites[27].draw(GameCanvas.screenGraphics, 9, popupX, popupY, 0, 0, 0);
                        }
                        if ((this.moveTimer == 6) || collected) {
                            this.popupState = 2;
                            this.moveTimer = 0;
                        }
                    }
                } else if (this.popupState == 2) {
                    // Phase 2 raises the popup 2 pixels per frame while lost falls from 256 to 0.
                    // For example, at timer 8, lost is 128 and the popup is 16 pixels higher. The
                    // collected variant steps frames 9 to 14 through min(5, timer).
                    if (this.moveTimer <= 16) {
                        int lost = (16 - this.moveTimer << 8) / 16;
                        if (lost > 0) {
                            GameCanvas.enableFlag(11, false);
                            GameCanvas.barLayout[11][2] = lost;
                            popupY -= this.moveTimer << 1;
                            if (!collected) {
                                switch (this.alignMode) {
                                    case 0: {
                                        GameCanvas.sprites[27].draw(GameCanvas.screenGraphics, 18, popupX, popupY, 0, 0, 0);
                                        break;
                                    }
                                    case 1: {
                                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(GameCanvas.bonusCount2) + "+" + GameCanvas.formatMoney(this.bonus - GameCanvas.bonusCount2), popupX, popupY, 17);
                                        break;
                                    }
                                }
                            } else {
                                GameCanvas.sprites[27].draw(GameCanvas.screenGraphics, 9 + Math.min(5, this.moveTimer), popupX, popupY, 0, 0, 0);
                            }
                            GameCanvas.barLayout[11][1] = 100;
                            GameCanvas.barLayout[11][2] = 255;
                            GameCanvas.disableFlag(11, false);
                        }
                        // At timer 16, lost is 0, so nothing is drawn, but the popup still resets
                        // here and clears pendingAction to stop it.
                        if (this.moveTimer == 16) {
                            this.popupState = -1;
                            this.moveTimer = 0;
                            if (this.hasItem) {
                                this.hitFlag = true;
                                this.hasItem = false;
                            }
                            this.pendingAction = 0;
                        }
                    }
                }
                // Increments once per paint call while a popup is active, so phase lengths are
                // counted in frames.
                this.moveTimer++;
            }
        }
        // A state-2 unit in action 2 shows its partner's badge at its own position.
        if ((this.state == 2) && (this.partner != null) && (this.partner.badge >= 0) && (this.action == 2)) {
            GameCanvas.sprites[28].draw(GameCanvas.screenGraphics, 2, this.posX, this.posY, 0, 0, 0);
            GameCanvas.sprites[28].draw(GameCanvas.screenGraphics, this.partner.badge + 3, this.posX, this.posY, 0, 0, 0);
        }
        // focusUnit is read without a null check, so it must be set whenever this unit is
        // cachedUnit with a badge and a linked unit in action 7.
        if ((this == cachedUnit) && (this.badge >= 0) && (cachedUnit.linkedUnit != null) && (cachedUnit.linkedUnit.action == 7) && (focusUnit.faction != 11)) {
            GameCanvas.sprites[28].draw(GameCanvas.screenGraphics, 2, this.posX, this.posY, 0, 0, 0);
            GameCanvas.sprites[28].draw(GameCanvas.screenGraphics, this.badge + 3, this.posX, this.posY, 0, 0, 0);
        } else if ((this == cachedUnit) && shaking) {
            // shakeOffset keeps growing and is not reset here. The shake stops when moveToward on
            // sprite 24 reports that its 1000-long run is complete.
            shakeOffset += GameCanvas.cursorOffset;
            if (moveToward(GameCanvas.sprites[24], 7, drawX, drawY, 0, shakeOffset, 1000)) {
                shaking = false;
            }
        }
        // Particles are updated only in state 16 while commandType is not -1.
        if ((this.state != 1) && (this.state == 16) && (commandType != -1)) {
            updateParticles();
        }

        // Restores the full-screen clip so an obstacle clip set above does not affect whatever is
        // drawn next.
        GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, 800, 480, !Config.rotated || GameCanvas.screenGraphics == GameCanvas.screenGraphics, GameCanvas.screenHeight);
    }

}
