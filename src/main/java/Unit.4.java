/**
 * Drives one game piece per frame from its form, faction and action codes, using static fields
 * shared by all pieces for the dragged piece, a queue of group ids, slot bits, goal counters and a
 * gauge. Form 2 pieces are dragged and bound to target pieces of forms 5 to 10 and 12. Targets
 * call focusUnit or a per-form helper along computed paths, and other forms run level-end checks,
 * a gauge, animation chains and draggable items. Bound pieces point at each other through partner,
 * linkedUnit and owner, and the branches change both sides together.
 */
final class Unit {

    /**
     * Slot 1 holds the head of the list of live pieces, linked through nextUnit; every drop and
     * item search walks the list starting from units[1].
     */
    static Unit[] units = new Unit[4];
    public static int screenState;
    public static int[] levelScores = new int[4];
    private boolean occupyingSlot;
    private boolean dirty = false;
    /**
     * Piece sent along computed paths toward the piece whose groupId heads queue. Phase 19 is set
     * on it once the goal total is met, and a slot piece completes only while its faction is 11.
     */
    static Unit focusUnit;
    /**
     * Per-form helper pieces: a target of form 5 calls playerUnit, form 7 calls enemyUnit, form 8
     * calls hovered and form 10 calls focusUnit2. Each is called only while it is not moving and
     * its heldIndex is -1.
     */
    static Unit playerUnit;
    static Unit enemyUnit;
    static Unit hovered;
    static Unit focusUnit2;
    private Unit parent;
    /**
     * Piece being dragged, or null. It is set when a press or drag lands in a piece's box and
     * cleared on release or binding, and most grab branches refuse to start while another piece
     * holds it.
     */
    static Unit activeUnit;
    /**
     * Its linkedUnit records the first faction 11 piece that settles back into slot 0, and it is
     * queued when such a piece in action 7 is tapped.
     */
    static Unit cachedUnit;
    static int drawDepth;
    /**
     * Set when a drag grabs or moves a form 2 piece; binding at the end of the target branch
     * requires it.
     */
    static boolean flagged;
    static int[] cooldowns = new int[40];
    static int collisionCount;
    /**
     * For a form 2 piece, the target it is bound to. For a helper or focusUnit, the piece it is
     * walking toward.
     */
    Unit partner;
    /**
     * For a target, the form 2 piece bound to it; the link is kept both ways and cleared on both
     * sides when either lets go.
     */
    Unit linkedUnit;
    /**
     * True while a target holds a bound piece; a target with it set accepts no new drop and has
     * its box stretched upward.
     */
    boolean isAnimating;
    boolean attacking;
    boolean visible;
    /**
     * groupId of the target that claimed this helper, or -1 while the helper is free to be called.
     */
    private int heldIndex;
    int anchorId;
    int lastHit;
    int frameIndex;
    private int spawnState = 0;
    private boolean[] aimFlags = new boolean[2];
    private static int kills;
    /**
     * Scanned on level index 5 to count pieces whose partner has form 9, and emptied once three
     * are found.
     */
    public static Unit[] allUnits;
    /**
     * Recounted from zero on every level 5 frame of a form 2 piece, so it never carries over
     * between frames.
     */
    private static int closeCount;
    public static boolean gameOver;
    public static boolean levelDone;
    public static int[] columnX;
    private int comboCount;
    private static boolean shaking;
    private int bonus;
    private int attackPriority;
    private boolean charging;
    private boolean flashing;
    private int cooldownTicks;
    int dragOffset;
    private boolean facingLeft;
    private boolean hasTarget;
    private boolean wasBlocked;
    static boolean frozen;
    private int frameIndex2;
    private boolean hasGoal;
    private boolean armored;
    private boolean atEnd;
    private boolean fast;
    private boolean attackReady;
    private boolean hasItem;
    private boolean hitFlag;
    static int[] cooldownTimers = new int[5];
    static boolean[] unlocked = new boolean[5];
    /**
     * Result of collectStars, stored when a form 16 piece is tapped and passed to drawItemMenu
     * while its gauge runs.
     */
    static int[][] mapTiles;
    /**
     * Gauge state driven by stepGauge. Filling stops when gaugeFill is 56 and gold equals
     * gaugeMax. Draining stops when gaugeFill is 0 and gold equals gaugeMax >> 1, e.g. 50 for a
     * gaugeMax of 100 or of 101.
     */
    private static int gaugeFill;
    static int gold;
    /**
     * At 10000 or more the gauge drains instead of filling; in faction 17 it is reduced by
     * cursorOffset each frame until it reaches zero or below.
     */
    private static int gaugeBonus;
    /**
     * -1 lets a tap end a faction 16 gauge early, 0 freezes faction 1 movement while faction 17
     * runs, 1 fires a one-time effect for factions 3 and up, 2 speeds their timers, and 3 is part
     * of the level 1 goal.
     */
    static int commandType;
    private static int gaugeMax = 0;
    public static boolean finishedWave;
    public static int[] laneX;
    public static boolean particlesInit;
    static int activeCount2 = 0;
    static boolean inSpawn;
    private Unit hovered2;
    private int lastTargetType;
    /**
     * Saved x and y of each form 25 item at index (groupId - 800) * 2 and the index after it; the
     * eight entries cover groupIds 800 to 803, matching the four entries of buildState.
     */
    static int[][] queueSlots = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Set to 2 for a form 25 item once it is attached to a form 2 piece; indexed by groupId - 800.
     */
    static int[] buildState = new int[4];
    public static boolean[] enabledSlots = new boolean[5];
    public static boolean[] flagsSet = new boolean[4];
    public static boolean[] buttonDown = new boolean[2];
    int rank;
    int nextWaypoint;
    private static boolean[] cancelPressed = new boolean[2];
    /**
     * Hit box relative to posX and posY as x offset, y offset, width and height; updateBounds
     * refreshes it before each frame's boxes are built.
     */
    private short[] bounds;
    /**
     * Column and row handed to handleTouch: first the start tile with argument 0, then the goal
     * tile with argument 1, after which computePath runs.
     */
    private int[] tilePos;
    /**
     * Compared with a new goal in tilePos; a helper that finds no path but already has this goal
     * is put in phase 12.
     */
    private int[] lastTouch;
    /**
     * Result of computePath: -1 keeps a helper or focusUnit from starting, and a faction 11 piece
     * starts only when it is positive. The value becomes queuedAction when a move starts.
     */
    private int linkedIndex;
    private static int[][] lookup = new int[256][2];
    private int targetCol;
    private int targetRow;
    private int queuedAction;
    private boolean isMoving;
    private boolean attacking_2;
    private boolean isBlocked;
    /**
     * Group ids waiting for focusUnit, filled from index 0 up to queueSize. The piece whose
     * groupId is queue[0] is the one focusUnit heads for.
     */
    static int[] queue;
    static int queueSize;
    /**
     * Index of this piece in queue, or -1 when it is not queued; it is searched for again if the
     * queue shifts.
     */
    int badge;
    private boolean carrying;
    /**
     * Up to six ids read by a form 12 piece. An entry equal to 0xffff marks where the used entries
     * end, and findRow turns the chosen id into a pixel position.
     */
    static int[] waypointIds;
    static int tickCount;
    static int difficulty;
    static int layoutMode;
    static int levelIndex;
    static boolean autoRepeat = true;
    Unit nextUnit;
    /**
     * Second piece that is grabbed, moved, bound and killed together with this one.
     */
    private Unit owner;
    private int sideIndex;
    private int waitTicks;
    int classIndex;
    int form;
    int posX;
    int posY;
    /**
     * Set to 1000 while the piece is held, and restored from actionBase on release or binding.
     */
    int actionTimer2;
    int actionBase;
    int columnIndex;
    private int costLevel;
    /**
     * Set on a form 2 piece when a form 25 item attaches to it. The next qualifying tap on its
     * target clears the flag instead of queuing the target.
     */
    private boolean pendingRelease;
    int groupId;
    /**
     * Pairs of classIndex and costLevel written at index bitPos * 2 each time a faction 11 piece
     * completes, so bitPos counts the stored pairs.
     */
    static int[] recordTable;
    /**
     * Main animator; its finished state drives many phase changes, and it is not advanced while
     * this piece is the one being dragged.
     */
    Animator animMain;
    private Animator animLegs;
    private Animator animArms;
    private Animator animBody;
    /**
     * On a held piece, set from grab to release. On a target, set while the held piece's drop box
     * overlaps it as a preview.
     */
    boolean placed;
    boolean alive;
    /**
     * Position a held piece returns to when it is released without a binding; recorded at grab
     * time.
     */
    int homeX;
    int homeY;
    /**
     * Pointer minus home position at grab time, subtracted from each drag point so the piece keeps
     * its place under the pointer. A press at (130, 90) on a piece at (100, 80) keeps it 30 left
     * and 10 above the pointer.
     */
    private int grabOffsetX;
    private int grabOffsetY;
    /**
     * Draw shift added to the position when the drop box is built. When a piece is grabbed with an
     * owner, each takes half their horizontal gap so the pair draw at the midpoint.
     */
    int offsetX;
    int offsetY;
    private int queuedSlot = -1;
    /**
     * Drop preview state: [0] holds the target groupId and [1] is 1 while it is highlighted, and
     * [2] and [3] do the same for the owner's target. All four are zeroed after a binding or a
     * cancelled preview.
     */
    private static int[] slotFlags = new int[4];
    int faction;
    /**
     * Slot chosen by pickBit for a faction 11 piece. Action 5 plans a path only when it is not -1,
     * and a completed piece sets it to -2.
     */
    private int lastState = -1;
    int action;
    private int lastTileX;
    boolean idle;
    static int menuPhase = 0;
    /**
     * Read by tableValueFor for form 22 pieces as [classIndex][rank + 1], so rank -1 takes the
     * first column and rank 0 the second.
     */
    private static int[][] levelBudgets = {{2500, 5000}, {4000, 6000}, {3000, 5000}, {3000, 4000} };
    private boolean attackPending;
    private static int modeParamB;
    static int subMode;
    /**
     * Bit set of slots held by faction 11 pieces, one bit per lastState. A piece clears its bit
     * when it completes or dies, and a faction 11 piece of form 3 ends once every bit is clear.
     */
    static int modeCounter;

    // Per-frame update; what happens depends on the unit's form and current phase.
    private void updateUnit() {
        // Game states 8 and above stop every piece update, including the goal check at the end.
        // State 8 is the one set when the final score falls short.
        if (GameCanvas.gameState >= 8) {
            return;
        }
        // The dragged piece keeps its main animation frame while held; the other animators still
        // advance by the same per-frame amount, cursorOffset.
        if (this.animMain != null && activeUnit != this) {
            this.animMain.update(GameCanvas.cursorOffset);
        }
        if (this.animLegs != null) {
            this.animLegs.update(GameCanvas.cursorOffset);
        }
        if (this.animArms != null) {
            this.animArms.update(GameCanvas.cursorOffset);
        }
        if (this.animBody != null) {
            this.animBody.update(GameCanvas.cursorOffset);
        }
        // needsRedraw2 is tested with the release point throughout this method. It also clears
        // comboCount here, and a grab made with comboCount at 0 or below always calls resetTouch.
        if (GameCanvas.needsRedraw2) {
            this.comboCount = 0;
        }
        this.advanceTurn();
        // updateBounds runs before the box is built so this frame's box uses the current bounds.
        this.updateBounds();
        // unitBox holds left, top, right and bottom in pixels, the layout isPointInRect and
        // rectsOverlap receive here. For example, posX 100 and posY 100 with bounds {-20, -40, 40,
        // 50} give {80, 60, 120, 110}.
        int[] unitBox = new int[4];
        unitBox[0] = this.posX + this.bounds[0];
        unitBox[1] = this.posY + this.bounds[1];
        unitBox[2] = unitBox[0] + this.bounds[2];
        unitBox[3] = unitBox[1] + this.bounds[3];
        int pressX = GameCanvas.getPressX();
        int pressY = GameCanvas.getPressY();
        // Once play has started, outside gameMode2 1, a piece of forms 4 to 10 whose rank is -1 is
        // unlinked and skips the rest of the frame.
        if (
                GameCanvas.gameState > 0 && GameCanvas.gameMode2 != 1) {
            boolean unranked = false;
            switch (this.form) {
                case 4:
                    unranked = this.rank == -1;
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    unranked = this.rank == -1;
                    break;

            }
            if (unranked) {
                this.unlink();
                return;
            }
        }
        switch (this.form) {
            // Form -1 pieces are only unlinked.
            case -1:
                this.unlink();
                break;

            // Form 2 pieces record their current tile first, and the level goals below run only
            // outside gameMode2 0 and 1.
            case 2:
                this.targetCol = this.posX / 8;
                this.targetRow = this.posY / 8;
                if (this.partner != null) {
                    if (GameCanvas.gameMode2 !=  1
                        && GameCanvas.gameMode2 !=  0) {
                        // Each level goal sets dialogOpen, marks achieved[i], writes 1 to record
                        // entry 382 + i, stores the incremented gamesPlayed in entry 376 and
                        // saves. The achieved and dialogOpen tests keep it from firing twice.
                        // Level 0 needs classIndex 203, a form 4 partner and faction 3.
                        if (GameCanvas.levelIndex == 0 && this.partner.form == 4 && this.classIndex - 201 == 2 && this.faction == 3 && !GameCanvas.dialogOpen
                                && !GameCanvas.achieved[0]) {
                            GameCanvas.dialogOpen = true;
                            GameCanvas.achieved[0] = true;
                            GameCanvas.playerStats[GameCanvas.currentLevel3][382] = 1;
                            GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                            GameCanvas.saveSlot(GameCanvas.currentLevel3);
                        }

                        if (GameCanvas.levelIndex == 1) {
                            // Level 1 needs classIndex 212, a faction above 2, commandType 3 and
                            // at least two kills.
                            if (this.classIndex - 201 == 11 && this.faction > 2 && commandType == 3 && kills >= 2 && !GameCanvas.dialogOpen
                                    && !GameCanvas.achieved[1]) {
                                GameCanvas.dialogOpen = true;
                                GameCanvas.achieved[1] = true;
                                GameCanvas.playerStats[GameCanvas.currentLevel3][383] = 1;
                                GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                                GameCanvas.saveSlot(GameCanvas.currentLevel3);
                            }
                        }
                        // Level 5 counts the pieces in allUnits bound to a form 9 partner, only
                        // while kills is positive. Three or more fire the goal and empty allUnits.
                        if (GameCanvas.levelIndex == 5) {
                            closeCount = 0;
                            if (kills > 0) {
                                for (int idx = 0; idx < allUnits.length; idx++) {
                                    if (allUnits[idx] != null && allUnits[idx].partner != null && allUnits[idx].partner.form == 9) {
                                        closeCount++;
                                    }
                                }
                            }
                            if (closeCount >= 3 && !GameCanvas.dialogOpen && !GameCanvas.achieved[5]) {
                                GameCanvas.dialogOpen = true;
                                GameCanvas.achieved[5] = true;
                                GameCanvas.playerStats[GameCanvas.currentLevel3][387] = 1;
                                GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                                GameCanvas.saveSlot(GameCanvas.currentLevel3);
                                for (int idx = 0; idx < allUnits.length; idx++) {
                                    allUnits[idx] = null;
                                }
                                closeCount = 0;
                            }
                        }
                    }
                    // The partner's form picks the attack rule. Forms 4, 6 and 9 attack at partner
                    // rank 1 and move fast at rank 2. Forms 5, 7 and 8 attack at rank 2. hasTarget
                    // or hitFlag forces the attack either way, and fast is left unchanged whenever
                    // attackReady is set.
                    switch (this.partner.form) {
                        case 4:
                        case 6:
                        case 9:
                            if (this.partner.rank == 1 || this.hasTarget || this.hitFlag) {
                                this.attackReady = true;
                            } else if (this.partner.rank == 2) {
                                this.attackReady = false;
                                this.fast = true;
                            } else {
                                this.attackReady = false;
                                this.fast = false;
                            }
                            break;

                        case 5:
                        case 7:
                        case 8:
                            if (this.partner.rank == 2 || this.hasTarget || this.hitFlag) {
                                this.attackReady = true;
                            } else {
                                this.attackReady = false;
                                this.fast = false;
                            }
                            break;

                        default:
                            this.attackReady = false;
                            this.fast = false;
                            break;

                    }
                }

                // triggerEffect(1, 0) fires once per piece under commandType 1, latched by atEnd.
                if (this.attackPriority > 0 && this.faction >= 3 && commandType == 1 && !this.atEnd) {
                    this.triggerEffect(1, 0);
                    this.atEnd = true;
                }

                // Death path, taken when attackPriority is zero or below, unless the faction is 13
                // or an attack is pending. The partner is released and dequeued, a faction 11
                // piece frees its slot bit, and enemyCount adds to the goal total. The owner goes
                // through the same steps, so a bound pair dies together.
                if (this.attackPriority <= 0 && this.faction != 13 && !this.attackPending) {
                    if (this.partner != null) {
                        removeFromQueue(this.partner);
                        this.partner.isAnimating = false;
                        this.partner.linkedUnit = null;
                        this.partner = null;
                    }
                    if (this.faction == 11) {
                        if (cachedUnit.linkedUnit == this) {
                            cachedUnit.linkedUnit = null;
                        }
                        // Clearing bit lastState frees the slot; with lastState 2, a modeCounter
                        // of 0b111 becomes 0b011.
                        modeCounter &= ~(1 << this.lastState);
                    }

                    // The goal total is bitPos plus enemyCount. Once it reaches shotCount (with
                    // hasCheered) or cursorX (without), focusUnit enters phase 19. The same check
                    // follows every change to either count.
                    GameCanvas.enemyCount++;
                    if (GameCanvas.gameMode2 !=  1
                        && GameCanvas.gameMode2 != 0) {
                        if (GameCanvas.hasCheered) {
                            if (GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.shotCount) {
                                focusUnit.setPhase(19);
                            }
                        } else if (GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.cursorX) {
                            focusUnit.setPhase(19);
                        }
                    }

                    this.setPhase(13);
                    this.updateAnimation2();
                    this.clearSelection();
                    if (this.owner != null) {
                        if (this.owner.partner != null) {
                            removeFromQueue(this.owner.partner);
                            this.owner.partner.isAnimating = false;
                            this.owner.partner.linkedUnit = null;
                            this.owner.partner = null;
                        }
                        if (this.owner.faction == 11) {
                            if (cachedUnit.linkedUnit == this.owner) {
                                cachedUnit.linkedUnit = null;
                            }
                            modeCounter &= ~(1 << this.owner.lastState);
                        }

                        GameCanvas.enemyCount++;
                        if (GameCanvas.gameMode2 !=  1
                            && GameCanvas.gameMode2 != 0) {
                            if (GameCanvas.hasCheered) {
                                if (GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.shotCount) {
                                    focusUnit.setPhase(19);
                                }
                            } else if (GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.cursorX) {
                                focusUnit.setPhase(19);
                            }
                        }
                        this.owner.attacking_2 = true;
                        this.owner.setPhase(13);
                        this.owner.updateAnimation2();
                        this.owner.clearSelection();
                    }

                    // Returning here also skips the end-of-frame goal check for this piece.
                    return;
                }
                switch (this.faction) {
                    case 1:
                        // frozen, set while faction 17 runs under commandType 0, holds faction 1
                        // pieces still. Under commandType 0, a groupId -22 piece stores its
                        // current main frame in frameIndex2 once.
                        if (!frozen) {
                            this.updateMovement();
                        }
                        if (commandType == 0 && !this.hasGoal && this.groupId == -22) {
                            this.frameIndex2 = this.animMain.currentFrame();
                            this.hasGoal = true;
                        }
                        break;

                    case 2:
                        // A faction 2 piece with an owner and a non-zero sideIndex waits 15 frames
                        // before moving. waitTicks goes from 0 to 15 over frames that each return
                        // early, and the 16th frame calls updateMovement.
                        if (this.owner != null && this.sideIndex != 0 && this.waitTicks < 15) {
                            this.waitTicks++;
                            return;
                        }
                        this.updateMovement();
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // Factions 3 to 10 read partner without a null test, so they rely on
                        // having one; nothing else happens while it is attacking.
                        if (this.partner.attacking) {
                            return;
                        }

                        // attacking_2 is set on an owner in the death path. It is cleared, and the
                        // attack animation dropped, once attackPriority rises above 2.
                        if (this.attacking_2 && this.attackPriority > 2) {
                            this.attacking_2 = false;
                            setAnimation(false, -1);
                        }

                        // Except in action 3, tickTimer runs each frame with -12 when fast, ready
                        // to attack or under commandType 2, and with 0 otherwise.
                        if (this.action != 3) {
                            int delta = 0;
                            if (this.fast || commandType == 2) {
                                delta = -12;
                            } else if (this.attackReady) {
                                delta = -12;
                            }
                            tickTimer(delta);
                        }

                        switch (this.action) {
                            case 2:
                                // On a release frame after the partner's form changes, a blocked
                                // piece clears its selection and forgets its target;
                                // lastTargetType makes this happen once per change.
                                if (GameCanvas.needsRedraw2 &&
                                        this.lastTargetType != this.partner.form) {
                                    this.lastTargetType = this.partner.form;
                                    if (this.wasBlocked) {
                                        this.clearSelection();
                                        this.wasBlocked = false;
                                        this.hasTarget = false;
                                    }
                                }
                                break;

                            case 3:
                                // dirty is handled once. A visible partner is hidden. A partner
                                // whose parent has positive rank drops that parent and sets
                                // dragOffset 0. Otherwise dragOffset becomes 1. All three cases
                                // then enter state 4.
                                if (this.dirty) {
                                    if (this.partner.visible) {
                                        this.partner.visible = false;
                                    } else if (this.partner.parent != null &&
                                            this.partner.parent.rank > 0) {
                                        this.dragOffset = 0;
                                        this.partner.parent = null;
                                    } else {
                                        this.dragOffset = 1;
                                    }
                                    this.setState(4);
                                    this.dirty = false;
                                }
                                break;

                            case 1:
                            case 4:
                                // partnerBox uses the same left, top, right, bottom layout as
                                // unitBox, so a press may grab the piece through either box.
                                int[] partnerBox = new int[4];
                                partnerBox[0] = this.partner.posX + this.partner.bounds[0];
                                partnerBox[1] = this.partner.posY + this.partner.bounds[1];
                                partnerBox[2] = this.partner.bounds[2] + partnerBox[0];
                                partnerBox[3] = this.partner.bounds[3] + partnerBox[1];
                                // No grab or snap-back happens in these cases: the owner's partner
                                // is in action 3, a faction 11 owner is in action 8, a dialog is
                                // up, this piece's lastTileX lies past its owner's, or a piece of
                                // another form is being dragged.
                                boolean attackingObstacle = this.owner != null && this.owner.partner != null && ((this.owner.action == 3) || ((this.owner.faction == 11) && (this.owner.action == 8)));

                                if (attackingObstacle || GameCanvas.dialogActive || (this.owner != null && this.lastTileX >= 0 && this.lastTileX > this.owner.lastTileX)
                                        || (activeUnit != null && activeUnit.form != 2)) {
                                    return;
                                }

                                // Releasing a held piece sends it and its owner back home,
                                // restores actionTimer2 from actionBase, resets frameIndex,
                                // lastHit and anchorId to -1 and clears the draw offsets.
                                if (GameCanvas.needsRedraw2 && activeUnit == this) {
                                    this.placed = false;
                                    this.alive = false;
                                    this.posX = this.homeX;
                                    this.posY = this.homeY;
                                    this.actionTimer2 = this.actionBase;
                                    this.frameIndex = -1;
                                    this.lastHit = -1;
                                    this.anchorId = -1;
                                    this.offsetY = 0;
                                    this.offsetX = 0;
                                    activeUnit = null;
                                    if (this.partner != null) {
                                        this.setAnimation(false, -1);
                                    }
                                    if (this.owner != null) {
                                        this.owner.posX = this.owner.homeX;
                                        this.owner.posY = this.owner.homeY;
                                        this.owner.actionTimer2 = this.owner.actionBase;
                                        this.owner.frameIndex = -1;
                                        this.owner.lastHit = this.owner.anchorId = -1;
                                        this.owner.offsetY = this.owner.offsetX = 0;
                                        if (this.owner.partner != null) {
                                            this.owner.setAnimation(false, -1);
                                        }
                                    }
                                    return;
                                }

                                // A press grabs the piece when nothing is held and it lands in
                                // unitBox, or whenever it lands in partnerBox. The owner is
                                // grabbed too, and each draw offset takes half the gap: posX 100
                                // and owner posX 140 give width 20, so this piece draws 20 right
                                // and the owner 20 left, both at 120.
                                if (GameCanvas.isPressed()) {
                                    if ((activeUnit == null && GameCanvas.isPointInRect(pressX, pressY, unitBox)) || GameCanvas.isPointInRect(pressX, pressY, partnerBox)) {
                                        this.homeX = this.posX;
                                        this.homeY = this.posY;
                                        this.offsetY = 0;
                                        this.offsetX = 0;
                                        this.resetPosition();
                                        this.placed = true;
                                        this.alive = true;
                                        this.grabOffsetX = pressX - this.homeX;
                                        this.grabOffsetY = pressY - this.homeY;
                                        this.actionTimer2 = 1000;
                                        activeUnit = this;
                                        if (this.comboCount <= 0) {
                                            this.resetTouch();
                                        }
                                        if (this.owner != null) {
                                            this.owner.resetPosition();
                                            this.owner.homeX = this.owner.posX;
                                            this.owner.homeY = this.owner.posY;
                                            this.owner.grabOffsetX = pressX - this.owner.homeX;
                                            this.owner.grabOffsetY = pressY - this.owner.homeY;
                                            this.owner.actionTimer2 = 1000;
                                            int width = Math.abs((this.posX - this.owner.posX) / 2);
                                            if (this.posX < this.owner.posX) {
                                                this.offsetX = width;
                                                this.owner.offsetX = -width;
                                            } else {
                                                this.offsetX = -width;
                                                this.owner.offsetX = width;
                                            }
                                            if (this.comboCount <= 0) {
                                                this.owner.resetTouch();
                                            }
                                        }
                                    }
                                }
                                // A drag grabs in the same way but only through unitBox when
                                // nothing is held, and it sets flagged for the drop check.
                                if (GameCanvas.isDragging() && activeUnit == null) {
                                    int dragX = GameCanvas.getDragX();
                                    int dragY = GameCanvas.getDragY();
                                    if (GameCanvas.isPointInRect(dragX, dragY, unitBox)) {
                                        this.homeX = this.posX;
                                        this.homeY = this.posY;
                                        this.offsetY = 0;
                                        this.offsetX = 0;
                                        this.resetPosition();
                                        this.placed = true;
                                        this.alive = true;
                                        this.grabOffsetX = dragX - this.homeX;
                                        this.grabOffsetY = dragY - this.homeY;
                                        this.actionTimer2 = 1000;
                                        activeUnit = this;
                                        flagged = true;
                                        if (this.comboCount <= 0) {
                                            this.resetTouch();
                                        }
                                        if (this.owner != null) {
                                            this.owner.resetPosition();
                                            this.owner.homeX = this.owner.posX;
                                            this.owner.homeY = this.owner.posY;
                                            this.owner.grabOffsetX = dragX - this.owner.homeX;
                                            this.owner.grabOffsetY = dragY - this.owner.homeY;
                                            this.owner.actionTimer2 = 1000;
                                            int width = Math.abs((this.posX - this.owner.posX) / 2);
                                            if (this.posX < this.owner.posX) {
                                                this.offsetX = width;
                                                this.owner.offsetX = -width;
                                            } else {
                                                this.offsetX = -width;
                                                this.owner.offsetX = width;
                                            }
                                            if (this.comboCount <= 0) {
                                                this.owner.resetTouch();
                                            }
                                        }
                                    }
                                }
                                // While held, the piece and its owner follow the drag point minus
                                // their own grab offsets, so their spacing stays as it was at grab
                                // time.
                                if (GameCanvas.isDragging() && activeUnit == this && this.alive) {
                                    this.posX = GameCanvas.getDragX() - this.grabOffsetX;
                                    this.posY = GameCanvas.getDragY() - this.grabOffsetY;
                                    flagged = true;
                                    if (this.owner != null) {
                                        this.owner.posX = GameCanvas.getDragX() - this.owner.grabOffsetX;
                                        this.owner.posY = GameCanvas.getDragY() - this.owner.grabOffsetY;
                                    }
                                }
                                break;

                        }
                        break;

                    // Faction 11 pieces move between numbered slots. pickBit refreshes lastState,
                    // and prevState keeps the old value so action 7 can detect a slot change.
                    case 11:
                        int prevState = this.lastState;
                        this.pickBit();
                        switch (this.action) {
                            case 5:
                                // Action 5 plans a path to the slot. The start is the middle
                                // column of the partner's box, or of an 8 pixel box around the
                                // piece, one row above its top, kept within columns 0 to 99. With
                                // columns 10 and 14 the start is 12, since + binds tighter than
                                // >>. getSlot gives the goal.
                                if (this.lastState != -1) {
                                    this.advanceStep();

                                    int unitCenterLeft = this.posX - 4;
                                    int unitCenterTop = this.posY - 4;
                                    short width = 8;
                                    if (this.partner != null) {
                                        unitCenterLeft = this.partner.posX + this.partner.bounds[0];
                                        unitCenterTop = this.partner.posY + this.partner.bounds[1];
                                        width = this.partner.bounds[2];
                                    }

                                    int unitCollisionLeft = unitCenterLeft / 8;
                                    int unitCollisionRight = (unitCenterLeft + width) / 8;
                                    int unitCollisionTop = unitCenterTop / 8;
                                    int unitCollisionLeft2 = Math.max(unitCollisionLeft, 0);
                                    int unitCollisionTop2 = Math.max(unitCollisionTop, 0);
                                    int unitCollisionRight2 = Math.min(unitCollisionRight, 99);

                                    this.tilePos[0] = unitCollisionRight2 + unitCollisionLeft2 >> 1;
                                    this.tilePos[1] = unitCollisionTop2 - 1;
                                    this.handleTouch(0);

                                    this.tilePos[0] = this.getSlot(false, this.lastState, true);
                                    this.tilePos[1] = this.getSlot(false, this.lastState, false);
                                    this.handleTouch(1);

                                    this.computePath();

                                    // A positive linkedIndex starts the move in action 6 and
                                    // releases the partner; otherwise no new state is set and the
                                    // path is planned again next frame.
                                    if (!this.isMoving && this.linkedIndex > 0) {
                                        this.isMoving = true;
                                        this.queuedAction = this.linkedIndex;
                                        this.onState(6);
                                        if (this.partner != null) {
                                            this.partner.isAnimating = false;
                                            this.partner.linkedUnit = null;
                                            this.partner = null;
                                        }
                                        this.enterPhase();
                                        this.updateSpeed();
                                        this.refreshRoute();
                                    }
                                    this.clearSelection();
                                }
                                break;

                            case 6:
                                this.updateMovement();
                                break;

                            case 7:
                                // Action 7 holds the slot. A changed slot, or being exactly two
                                // tiles off along one axis, sends the piece to action 10. Action
                                // 10 shifts it 16 pixels (two 8 pixel tiles) in the modeParamB
                                // direction and returns it to action 7.
                                this.occupyingSlot = true;
                                int unitTileLeft = this.posX / 8;
                                int unitTileTop = this.posY / 8;
                                this.tilePos[0] = this.getSlot(false, this.lastState, true);
                                this.tilePos[1] = this.getSlot(false, this.lastState, false);
                                int offsetX = Math.abs(unitTileLeft - this.tilePos[0]);
                                int offsetY = Math.abs(unitTileTop - this.tilePos[1]);

                                if (prevState != this.lastState || (offsetX == 2 && offsetY == 0) || (offsetX == 0 && offsetY == 2)) {
                                    this.onState(10);
                                    return;
                                }

                                // In slot 0 the piece completes (action 8) when it sits on the
                                // slot tile and focusUnit has faction 11, and it plans again
                                // (action 5) when it is off the tile.
                                if (this.lastState == 0) {
                                    if (unitTileLeft == this.tilePos[0] && unitTileTop == this.tilePos[1]) {
                                        if (focusUnit.faction == 11) {
                                            this.onState(8);
                                        }
                                    } else {
                                        this.onState(5);
                                    }
                                }

                                this.tickTimer(0);

                                // A release inside the box queues cachedUnit when cachedUnit is
                                // not yet queued and the queue has room; its badge becomes its
                                // queue index.
                                if (!GameCanvas.needsRedraw2 || GameCanvas.dialogActive || !GameCanvas.isPointInRect(GameCanvas.getReleaseX(), GameCanvas.getReleaseY(), unitBox) || cachedUnit.badge != -1 || queueSize >= queue.length) {
                                    break;
                                }

                                cachedUnit.badge = queueSize;
                                cachedUnit.carrying = false;
                                queue[queueSize] = cachedUnit.groupId;
                                queueSize++;
                                cachedUnit.resetTouch();
                                break;

                            case 8:
                                this.occupyingSlot = false;
                                // Action 8 completes when the main animation finishes. The slot
                                // bit is cleared, lastState becomes -2, the classIndex and
                                // costLevel pair is recorded, and bitPos advances, which also
                                // feeds the goal total.
                                if (this.animMain.isFinished()) {
                                    modeCounter &= ~(1 << this.lastState);
                                    this.lastState = -2;
                                    recordTable[GameCanvas.bitPos << 1] = this.classIndex;
                                    recordTable[(GameCanvas.bitPos << 1) + 1] = this.costLevel;
                                    GameCanvas.bitPos++;
                                    GameCanvas.allGoalsMet++;
                                    if (GameCanvas.gameMode2 !=  1
                                        && GameCanvas.gameMode2 != 0) {
                                        if (GameCanvas.hasCheered) {
                                            if (GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.shotCount) {
                                                focusUnit.setPhase(19);
                                            }
                                        } else if (GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.cursorX) {
                                            focusUnit.setPhase(19);
                                        }
                                    }

                                    // bonus adds to timerTicks outside gameMode2 0 and 1, and
                                    // always to counter. In gameMode2 1 a counter above the stored
                                    // best at entry 182 + levelIndex replaces that best and is
                                    // saved.
                                    if (GameCanvas.gameMode2 !=  0
                                        && GameCanvas.gameMode2 != 1) {
                                        GameCanvas.timerTicks += this.bonus;
                                    }

                                    GameCanvas.counter += this.bonus;
                                    if (GameCanvas.gameMode2 ==  1 && GameCanvas.counter > GameCanvas.playerStats[GameCanvas.currentLevel3][182 + GameCanvas.levelIndex]) {
                                        GameCanvas.playerStats[GameCanvas.currentLevel3][182 + GameCanvas.levelIndex] = GameCanvas.counter;
                                        GameCanvas.saveSlot(GameCanvas.currentLevel3);
                                    }

                                    this.onState(9);
                                }
                                break;

                            case 10:
                                this.occupyingSlot = false;
                                // modeParamB 0 adds 16 to posX, 1 subtracts 16, 2 subtracts 16
                                // from posY and 3 adds 16; any other value leaves the position
                                // unchanged.
                                switch (modeParamB) {
                                    case 0:
                                        this.posX += 16;
                                        break;

                                    case 1:
                                        this.posX -= 16;
                                        break;

                                    case 2:
                                        this.posY -= 16;
                                        break;

                                    case 3:
                                        this.posY += 16;
                                        break;
                                }
                                this.partner = null;
                                // The first piece to settle back in slot 0 becomes cachedUnit's
                                // linkedUnit.
                                if (this.lastState == 0 && cachedUnit.linkedUnit == null) {
                                    cachedUnit.linkedUnit = this;
                                }
                                this.onState(7);
                                break;

                        }
                        break;

                    case 13:
                    case 14:
                        this.updateMovement();
                        break;

                }
                break;

            // Form 3 pieces run end-of-level factions. While cheatUnlocked2 is set, the piece ends
            // at once, 10000 is added to timerTicks and the game state becomes 6; clearing the
            // flag makes this fire once.
            case 3:
                this.targetCol = this.posX / 8;
                this.targetRow = this.posY / 8;
                if (GameCanvas.cheatUnlocked2) {
                    this.setPhase(15);
                    GameCanvas.timerTicks += 10000;
                    GameCanvas.setGameState(6);
                    GameCanvas.playSfx(28);
                    GameCanvas.cheatUnlocked2 = false;
                    GameCanvas.isShowFps = true;
                }
                switch (this.faction) {
                    case 2:
                        this.updateMovement();
                        // Entry 389 of record 0 is set and saved once, in screenState 43 outside
                        // gameMode2 0 and 1.
                        if (GameCanvas.screenState == 43 && GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0 && GameCanvas.playerStats[0][389] == 0) {
                            GameCanvas.playerStats[0][389] = 1;
                            GameCanvas.saveSlot(0);
                        }
                        break;

                    case 11:
                        // Animations 9, 14, 8 and 17 restart looping when they finish. Once no
                        // slot bit is left in modeCounter, the piece ends with phase 15 and
                        // dequeues cachedUnit.
                        int specType = this.animMain.animation;
                        if (specType == 9 || specType == 14 || specType == 8 || specType == 17) {
                            if (this.animMain.isFinished()) {
                                this.animMain.play(specType, -1);
                            }
                        }
                        if (modeCounter == 0) {
                            setPhase(15);
                            removeFromQueue(cachedUnit);
                        }
                        break;

                    case 12:
                        // Faction 12 follows its linked piece. In action 3 it plays animation 26,
                        // looping unless that piece's partner has form 5; in that case it plays
                        // with loop value 1 and ends the piece when finished. Action 4 ends it at
                        // once.
                        if (this.linkedUnit != null) {
                            switch (this.linkedUnit.action) {
                                case 3:
                                    if (this.animMain.animation != 26) {
                                        int loop = -1;
                                        if (this.linkedUnit.partner.form == 5) {
                                            loop = 1;
                                        }
                                        this.animMain.play(26, loop);
                                    } else if (this.linkedUnit.partner.form == 5 && this.animMain.isFinished()) {
                                        setPhase(15);
                                        removeFromQueue(this.linkedUnit.partner);
                                    }
                                    break;

                                case 4:
                                    setPhase(15);
                                    removeFromQueue(this.linkedUnit.partner);
                                    break;
                            }
                        }
                        break;

                    case 14:
                        this.updateMovement();
                        break;

                    case 15:
                        // Faction 15 advances a step and clears its partner's carrying flag.
                        this.advanceStep();
                        if (this.partner != null) {
                            this.partner.carrying = false;
                        }
                        break;

                    case 19:
                        // Faction 19 judges the level once its animation finishes. A counter below
                        // bestScore, or below cursorX * hudWidth in gameMode2 0, gives game state
                        // 8. Otherwise a level 3, 4 or 6 goal may open a dialog and move focusUnit
                        // to phase 21, and every other case gives state 6. cursorX 20 and hudWidth
                        // 300 need 6000 in mode 0.
                        if (this.animMain.isFinished()) {
                            this.setPhase(15);
                            if (GameCanvas.counter < GameCanvas.bestScore && GameCanvas.gameMode2 != 0 || GameCanvas.counter < GameCanvas.cursorX * GameCanvas.hudWidth && GameCanvas.gameMode2 == 0) {
                                GameCanvas.setGameState(8);
                            } else if (GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0) {
                                if (GameCanvas.levelIndex == 3 && !GameCanvas.achieved[3]) {
                                    // Level 3 needs gameOver set and a counter of at least drawY;
                                    // level 6 below uses the same counter test with levelDone
                                    // clear instead.
                                    if (gameOver && GameCanvas.counter >= GameCanvas.drawY) {
                                        if (!GameCanvas.dialogOpen) {
                                            GameCanvas.dialogOpen = true;
                                            GameCanvas.achieved[3] = true;
                                            GameCanvas.playerStats[GameCanvas.currentLevel3][385] = 1;
                                            GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                                            GameCanvas.saveSlot(GameCanvas.currentLevel3);
                                            focusUnit.setPhase(21);
                                        }
                                    } else {
                                        GameCanvas.setGameState(6);
                                    }
                                } else if (GameCanvas.levelIndex == 4 && !GameCanvas.achieved[4]) {
                                    // Level 4 needs a counter of at least 120% of cursorX *
                                    // bonusCount2, e.g. 600 for 10 and 50, and validatedStages of
                                    // 5. That count starts at 1 and adds one for each level 0 to 3
                                    // whose entry 342 + level equals 4, skipping level layerCount
                                    // % 5. So 5 is reached only when the skipped level is 4 and
                                    // all four entries equal 4.
                                    int skipLevel = GameCanvas.layerCount % 5;
                                    int scoreThreshold = GameCanvas.cursorX * GameCanvas.bonusCount2 * 120 / 100;
                                    if (GameCanvas.counter >= scoreThreshold) {
                                        int validatedStages = 1;
                                        for (int levelCheck = 0; levelCheck < 4; ++levelCheck) {
                                            if (levelCheck == skipLevel || GameCanvas.playerStats[GameCanvas.currentLevel3][levelCheck + 342] != 4)
                                                continue;
                                            ++validatedStages;
                                        }
                                        if (validatedStages >= 5) {
                                            if (!GameCanvas.dialogOpen) {
                                                GameCanvas.dialogOpen = true;
                                                GameCanvas.achieved[4] = true;
                                                GameCanvas.playerStats[GameCanvas.currentLevel3][386] = 1;
                                                GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                                                GameCanvas.saveSlot(GameCanvas.currentLevel3);
                                                focusUnit.setPhase(21);
                                            }
                                        } else {
                                            GameCanvas.setGameState(6);
                                        }
                                    } else {
                                        GameCanvas.setGameState(6);
                                    }
                                } else if (GameCanvas.levelIndex == 6 && !GameCanvas.achieved[6]) {
                                    if (!levelDone && GameCanvas.counter >= GameCanvas.drawY) {
                                        if (!GameCanvas.dialogOpen) {
                                            GameCanvas.dialogOpen = true;
                                            GameCanvas.achieved[6] = true;
                                            GameCanvas.playerStats[GameCanvas.currentLevel3][388] = 1;
                                            GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                                            GameCanvas.saveSlot(GameCanvas.currentLevel3);
                                            focusUnit.setPhase(21);
                                        }
                                    } else {
                                        GameCanvas.setGameState(6);
                                    }
                                } else {
                                    GameCanvas.setGameState(6);
                                }
                            } else {
                                GameCanvas.setGameState(6);
                            }
                        }
                        break;

                    case 20:
                        if (this.animMain.isFinished()) {
                            this.setPhase(15);
                        }
                        break;

                    case 21:
                        // Phase 21 waits for the goal dialog to close, then sets game state 6.
                        if (GameCanvas.achieved[3] || GameCanvas.achieved[4] || GameCanvas.achieved[6]) {
                            if (!GameCanvas.dialogOpen) {
                                GameCanvas.setGameState(6);
                            }
                        }
                        break;

                }
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                // Target pieces of forms 5 to 10 and 12 act only when they are not attacking, are
                // ranked, and the game state is 2 or between 5 and 7.
                if (this.attacking || this.rank == -1) {
                    return;
                }

                if (GameCanvas.gameState < 5 && GameCanvas.gameState != 2) {
                    return;
                }

                // screenState 44 narrows which targets work: column 0 only, form 5 only at
                // difficulty 2, form 12 only at difficulty 8 or 16, and no form 6 at difficulty 10
                // or 11.
                if (GameCanvas.screenState == 44) {
                    if (this.columnIndex != 0 || (GameCanvas.difficulty == 2 && this.form != 5)
                            || (this.form == 12 && GameCanvas.difficulty != 8 && GameCanvas.difficulty != 16)) {
                        return;
                    }

                    if (this.form ==  6 && (GameCanvas.difficulty == 10 || GameCanvas.difficulty == 11)) {
                        return;
                    }
                }

                // A form 10 piece in spawn mode runs updateIntro instead of the rest.
                if (this.form == 10 && inSpawn) {
                    int[] spawnBox = {unitBox[0], unitBox[1], this.bounds[2], this.bounds[3]};
                    this.updateIntro();
                    return;
                }

                {
                    boolean isObstacle = false;
                    Unit obstacleUnit = null;

                    // A helper is considered only for form 10, or for a target holding a linked
                    // piece that is not idle, and never in screenState 44.
                    if ((this.isAnimating && !this.linkedUnit.idle || this.form == 10) && GameCanvas.screenState != 44) {
                        switch (this.form) {
                            case 5:
                                obstacleUnit = playerUnit;
                                if (playerUnit != null && !playerUnit.isMoving && playerUnit.heldIndex == -1) {
                                    isObstacle = true;
                                }
                                break;

                            case 7:
                                obstacleUnit = enemyUnit;
                                if (enemyUnit != null && !enemyUnit.isMoving && enemyUnit.heldIndex == -1) {
                                    isObstacle = true;
                                }
                                break;

                            case 8:
                                obstacleUnit = hovered;
                                if (hovered != null && !hovered.isMoving && hovered.heldIndex == -1) {
                                    isObstacle = true;
                                }
                                break;

                            case 10:
                                obstacleUnit = focusUnit2;
                                if (focusUnit2 != null && !focusUnit2.isMoving && focusUnit2.heldIndex == -1) {
                                    isObstacle = true;
                                }
                                break;

                        }
                    }

                    if (isObstacle && obstacleUnit != null) {
                        if ((this.isAnimating && this.linkedUnit.action == 2) || this.form == 10) {
                            // Only a faction 15 helper is sent. It starts from its own tile and
                            // aims one column right of and one row above this piece's bottom-right
                            // corner, or of the findRow position of queuedSlot for form 10. Box
                            // left 200 and width 40 give column 30, so the helper aims at column
                            // 31.
                            if (obstacleUnit.faction == 15) {
                                obstacleUnit.advanceStep();
                                obstacleUnit.tilePos[0] = obstacleUnit.posX / 8;
                                obstacleUnit.tilePos[1] = obstacleUnit.posY / 8;
                                obstacleUnit.handleTouch(0);

                                int unitTargetX = this.posX + this.bounds[0];
                                int unitTargetY = this.posY + this.bounds[1];
                                short dragW = this.bounds[2];
                                short dragH = this.bounds[3];
                                if (this.form == 10 && this.queuedSlot != -1) {
                                    int[] dragTile;

                                    dragTile = findRow(this.queuedSlot);
                                    unitTargetX = dragTile[0];
                                    unitTargetY = dragTile[1];
                                    dragW = 0;
                                    dragH = 0;
                                }

                                int collisionX = (unitTargetX + dragW) / 8;
                                int collisionY = (unitTargetY + dragH) / 8;

                                collisionX = Math.min(collisionX, 99);
                                collisionY = Math.min(collisionY, 59);

                                obstacleUnit.tilePos[0] = collisionX + 1;
                                obstacleUnit.tilePos[1] = collisionY - 1;

                                // Tiles are 8 pixels and the map is 100 by 60 tiles, or 800 by 480
                                // pixels. After the +1, column 99 becomes 100, and 100 << 3 is
                                // 800, which brings it back to 99.
                                if (obstacleUnit.tilePos[1] << 3 >= 480) {
                                    obstacleUnit.tilePos[1] = 59;
                                }
                                if (obstacleUnit.tilePos[0] << 3 >= 800) {
                                    obstacleUnit.tilePos[0] = 99;
                                }

                                obstacleUnit.handleTouch(1);
                                obstacleUnit.computePath();

                                // carrying keeps this piece from also calling focusUnit as queue
                                // head in the same frame.
                                this.carrying = true;

                                // If the helper found a path, it starts in phase 14 with this
                                // piece as partner, blocked when this piece holds no linked piece.
                                // If not, and the goal equals lastTouch, it goes to phase 12.
                                // Either way heldIndex claims the helper for this piece's group.
                                if (!obstacleUnit.isMoving && obstacleUnit.linkedIndex != -1) {
                                    obstacleUnit.isMoving = true;
                                    obstacleUnit.queuedAction = obstacleUnit.linkedIndex;
                                    obstacleUnit.setPhase(14);
                                    obstacleUnit.partner = this;
                                    obstacleUnit.isBlocked = false;
                                    if (!this.isAnimating || this.linkedUnit == null) {
                                        obstacleUnit.isBlocked = true;
                                    }
                                } else if (obstacleUnit.tilePos[0] == obstacleUnit.lastTouch[0] && obstacleUnit.tilePos[1] == obstacleUnit.lastTouch[1]) {
                                    obstacleUnit.setPhase(12);
                                }

                                obstacleUnit.heldIndex = this.groupId;
                                obstacleUnit.linkedUnit = this.linkedUnit;
                                this.parent = obstacleUnit;
                            }
                        }
                    }

                    // While a target holds a piece, its box is stretched 50 pixels upward for the
                    // release and overlap tests that follow.
                    if (this.isAnimating) {
                        unitBox[1] -= 50;
                    }
                    // An unoccupied queue head with badge 0 leaves the queue, except for forms 10
                    // and 12.
                    if (this.badge == 0 && this.groupId == queue[0] && !this.isAnimating && this.form != 12 && this.form != 10) {
                        removeFromQueue(this);
                    }

                    // If the queue has shifted, the badge is found again by searching for the
                    // groupId; when the id is gone, the old badge stays.
                    if (this.badge > 0 && this.groupId != queue[this.badge]) {
                        for (int idx = 0; idx < queue.length; idx++) {
                            if (queue[idx] == this.groupId) {
                                this.badge = idx;
                                break;
                            }
                        }
                    }

                    // The queue head calls focusUnit when focusUnit is idle and this piece is not
                    // carried. focusUnit starts from its own tile and aims one column right of the
                    // piece's target point, on a row set by yOffset.
                    if (this.groupId == queue[0] && !this.carrying && !focusUnit.isMoving) {
                        focusUnit.advanceStep();
                        if (focusUnit != null) {
                            focusUnit.tilePos[0] = focusUnit.posX / 8;
                            focusUnit.tilePos[1] = focusUnit.posY / 8;
                            focusUnit.handleTouch(0);
                        }
                        int currentTileX = focusUnit.tilePos[0];
                        int currentTileY = focusUnit.tilePos[1];

                        int previewLeft;
                        int previewTop;
                        short previewWidth;
                        short previewHeight;
                        // Form 12 aims at a waypoint. When entry 5 is not 0xffff, the loop takes 5
                        // right after checking entry 0. Otherwise it takes the entry before the
                        // first 0xffff, e.g. ids {a, b, c, 0xffff, ...} give index 2.
                        if (this.form == 12) {
                            int slotIdx = 0;
                            for (slotIdx = 0; slotIdx <= 5; ++slotIdx) {
                                if ((waypointIds[slotIdx] ^ 0xffff) == 0) {
                                    --slotIdx;
                                    break;
                                }

                                if ((waypointIds[5] ^ 0xffff) == 0) continue;
                                slotIdx = 5;
                                break;
                            }
                            int[] previewTile = findRow(waypointIds[slotIdx]);
                            previewLeft = previewTile[0];
                            previewTop = previewTile[1];
                            previewWidth = 0;
                            previewHeight = 0;
                        } else if (this.form == 10 && this.queuedSlot != -1) {
                            int[] previewTile = findRow(this.queuedSlot);
                            previewLeft = previewTile[0];
                            previewTop = previewTile[1];
                            previewWidth = 0;
                            previewHeight = 0;
                        } else {
                            previewLeft = this.posX + this.bounds[0];
                            previewTop = this.posY + this.bounds[1];
                            previewWidth = this.bounds[2];
                            previewHeight = this.bounds[3];
                        }

                        int previewCollisionX = (previewLeft + previewWidth) / 8;
                        int previewCollisionY = (previewTop + previewHeight) / 8;

                        previewCollisionX = Math.min(previewCollisionX, 99);
                        previewCollisionY = Math.min(previewCollisionY, 59);

                        int yOffset = -1;
                        // yOffset is -1, one row above, except for form 12 in subMode 1 to 3,
                        // which aims one row below.
                        if (this.form == 12) {
                            switch (subMode) {
                                case 0:
                                    yOffset = -1;
                                    break;

                                case 1:
                                    yOffset = 1;
                                    break;

                                case 2:
                                case 3:
                                    yOffset = 1;
                                    break;

                            }
                        }

                        focusUnit.tilePos[0] = previewCollisionX + 1;
                        focusUnit.tilePos[1] = previewCollisionY + yOffset;

                        if (focusUnit.tilePos[1] << 3 >= 480) {
                            focusUnit.tilePos[1] = 59;
                        }
                        if (focusUnit.tilePos[0] << 3 >= 800) {
                            focusUnit.tilePos[0] = 99;
                        }

                        // reachedTarget is taken before handleTouch and is true when focusUnit
                        // already stands on the goal tile.
                        boolean reachedTarget = focusUnit.tilePos[0] == currentTileX && focusUnit.tilePos[1] == currentTileY;

                        focusUnit.handleTouch(1);
                        focusUnit.computePath();

                        this.carrying = true;

                        // A found path starts focusUnit in phase 14 with this piece as partner,
                        // exactly as in the helper case above.
                        if (focusUnit != null) {
                            if (!focusUnit.isMoving && focusUnit.linkedIndex != -1) {
                                focusUnit.isMoving = true;
                                focusUnit.queuedAction = focusUnit.linkedIndex;
                                focusUnit.setPhase(14);
                                focusUnit.partner = this;
                                focusUnit.isBlocked = false;
                                if (!this.isAnimating || this.linkedUnit == null) {
                                    focusUnit.isBlocked = true;
                                }
                            }
                        }

                        // On arrival, form 12 completes a faction 11 piece waiting in action 7 and
                        // frees focusUnit. Form 10 enters spawn mode and leaves the queue when
                        // menuPhase is 0 and activeCount2 is at most 0. A target whose linked
                        // piece is in action 2 starts its stage if that piece is idle, or else
                        // moves it to state 3.
                        if (reachedTarget) {
                            if (this.form == 12) {
                                if (this.linkedUnit != null && this.linkedUnit.faction == 11 && this.linkedUnit.action == 7) {
                                    this.linkedUnit.onState(8);
                                    focusUnit.setPhase(11);
                                    this.carrying = false;
                                    focusUnit.partner = null;

                                }
                                GameCanvas.playSfx(23);
                                return;
                            }

                            if (this.form == 10) {
                                if (menuPhase == 0 && activeCount2 <= 0) {
                                    inSpawn = true;
                                    removeFromQueue(this);
                                }
                                return;
                            }

                            if (this.isAnimating && this.linkedUnit != null && !GameCanvas.dialogActive && this.linkedUnit.action == 2) {
                                if (activeUnit == null) {
                                    focusUnit.linkedUnit = this.linkedUnit;
                                    if (this.linkedUnit.idle) {
                                        GameCanvas.enterStage(this.form);
                                        this.attacking = true;
                                        GameCanvas.selectedCost = this.linkedUnit.costLevel;
                                    } else {
                                        focusUnit.linkedUnit.setState(3);
                                    }
                                    this.carrying = false;
                                    focusUnit.partner = null;
                                    focusUnit.setPhase(12);
                                }
                            }
                        }
                    }

                    // A tap released inside the box queues the piece, provided nothing is held, no
                    // dialog is up and no helper was chosen; a linked piece in action 4 ignores
                    // it.
                    if (GameCanvas.needsRedraw2 && activeUnit == null && !GameCanvas.dialogActive) {
                        int itemFlag = 0;
                        if (this.linkedUnit != null && this.linkedUnit.action == 4) {
                            itemFlag = 1;
                        }
                        if (itemFlag == 0 && obstacleUnit == null && GameCanvas.isPointInRect(GameCanvas.getReleaseX(), GameCanvas.getReleaseY(), unitBox)) {
                            // Form 10 always plays sound 22, and queues itself if it is not yet
                            // queued and the queue has room.
                            if (this.form == 10) {
                                GameCanvas.playSfx(22);
                                if (this.badge == -1 && queueSize < queue.length) {
                                    this.badge = queueSize;
                                    this.carrying = false;
                                    queue[queueSize] = this.groupId;
                                    ++queueSize;
                                    this.resetTouch();
                                }
                                return;
                            }

                            if (this.linkedUnit == null) {
                                return;
                            }

                            // When the linked piece is ready (action 2, or faction 11 in action
                            // 7), a pending release on it is consumed instead of queuing.
                            // Otherwise this target is queued and touch state is reset on the
                            // linked piece, or on the target itself for form 12. With an owner,
                            // this needs the owner's partner ready as well, and that partner is
                            // queued too.
                            if (this.linkedUnit != null && (this.linkedUnit.action == 2 || (this.linkedUnit.faction == 11 && this.linkedUnit.action == 7))) {
                                boolean obstaclePartnerLinked = this.linkedUnit.owner != null && this.linkedUnit.owner.partner != null && (this.linkedUnit.owner.action == 2 || (this.linkedUnit.owner.faction == 11 && this.linkedUnit.owner.action == 7));
                                if (this.linkedUnit.owner == null || obstaclePartnerLinked || this.form == 12) {
                                    if (this.linkedUnit.pendingRelease) {
                                        this.linkedUnit.pendingRelease = false;
                                    } else if (this.badge == -1 && queueSize < queue.length) {
                                        this.badge = queueSize;
                                        this.carrying = false;
                                        queue[queueSize] = this.groupId;
                                        ++queueSize;
                                        if (this.form != 12) {
                                            this.linkedUnit.resetTouch();
                                            GameCanvas.playSfx(22);
                                        } else {
                                            this.resetTouch();
                                            GameCanvas.playSfx(22);
                                        }
                                    }
                                }

                                if (obstaclePartnerLinked) {
                                    Unit ownerPartner = this.linkedUnit.owner.partner;
                                    if (this.linkedUnit.owner.pendingRelease) {
                                        this.linkedUnit.owner.pendingRelease = false;
                                    } else if (ownerPartner.badge == -1 && queueSize < queue.length) {
                                        ownerPartner.badge = queueSize;
                                        ownerPartner.carrying = false;
                                        queue[queueSize] = ownerPartner.groupId;
                                        ++queueSize;
                                        if (ownerPartner.form != 12) {
                                            this.linkedUnit.owner.resetTouch();
                                        }
                                    }
                                }
                            } else if (this.badge == -1 && queueSize == 0 && focusUnit.linkedIndex == -1) {
                                this.carrying = false;
                                queue[0] = this.groupId;
                            }
                        }
                    }

                    // Drop check, run on release while a piece with groupId 10000 or more is held.
                    // Its drop box is its current frame bounds plus the sprite offset, widened by
                    // a fifth of its width and height on each side: width 50 and height 40 give
                    // margins 10 and 8, so the box grows to 70 by 56.
                    if (activeUnit != null && activeUnit.groupId >= 10000 && GameCanvas.needsRedraw2) {
                        short[] dropBounds = new short[4];
                        // Without a sprite the bounds stay zero, so the box shrinks to the held
                        // piece's position plus its draw offset.
                        Sprite sprite = activeUnit.animMain.sprite;
                        if (sprite != null) {
                            int frame = activeUnit.animMain.currentFrame();
                            if (frame < 0) {
                                // Work on a copy so the sprite's own frame data stays unchanged.
                                dropBounds = sprite.frameBounds.clone();
                            } else {
                                // Each frame has four bounds entries, starting at index frame * 4.
                                for (int idx = 0; idx < 4; idx++) {
                                    dropBounds[idx] = sprite.frameBounds[(frame << 2) + idx];
                                }
                            }
                            int animation = activeUnit.animMain.animation;
                            int step = activeUnit.animMain.frameStep;
                            dropBounds[0] += sprite.offsetX(animation, step);
                            dropBounds[1] += sprite.offsetY(animation, step);
                        }
                        int marginX = dropBounds[2] / 5;
                        int marginY = dropBounds[3] / 5;
                        dropBounds[0] -= marginX;
                        dropBounds[1] -= marginY;
                        dropBounds[2] += marginX << 1;
                        dropBounds[3] += marginY << 1;
                        int[] dropBox = new int[4];
                        dropBox[0] = activeUnit.posX + dropBounds[0] + activeUnit.offsetX;
                        dropBox[1] = activeUnit.posY + dropBounds[1] + activeUnit.offsetY;
                        dropBox[2] = dropBox[0] + dropBounds[2];
                        dropBox[3] = dropBox[1] + dropBounds[3];
                        if (GameCanvas.rectsOverlap(dropBox, unitBox)) {
                            Unit partnerTarget = null;
                            // Only a free target whose form matches the held piece's targetForm()
                            // accepts it. A held piece with an owner also needs a second free
                            // target of the same form in another group, where the owner previews;
                            // without one, nothing is highlighted or bound.
                            if (!this.isAnimating && activeUnit.targetForm() == this.form) {
                                if (activeUnit.owner != null) {
                                    for (Unit other = units[1]; other != null; other = other.nextUnit) {
                                        if (other.form == this.form && !other.isAnimating && other.groupId != this.groupId) {
                                            activeUnit.owner.anchorId = other.posX;
                                            activeUnit.owner.lastHit = other.posY + 10;
                                            activeUnit.owner.setAnimation(true, this.form);
                                            partnerTarget = other;
                                            slotFlags[2] = partnerTarget.groupId;
                                            slotFlags[3] = 1;
                                            break;
                                        }
                                    }
                                }
                                if (activeUnit.owner == null || activeUnit.owner != null && partnerTarget != null) {
                                    this.placed = true;
                                    activeUnit.anchorId = this.posX;
                                    activeUnit.lastHit = this.posY + 10;
                                    activeUnit.setAnimation(true, this.form);
                                    slotFlags[0] = this.groupId;
                                    slotFlags[1] = 1;
                                }
                            }
                            // Binding moves the held piece onto the target, 10 pixels lower unless
                            // the form is 9, binds it with bindToForm and state 2, and drops its
                            // old partner. The two pieces then point at each other through
                            // linkedUnit and partner. The owner is bound the same way to
                            // partnerTarget, then activeUnit and slotFlags are cleared.
                            if (!this.isAnimating && GameCanvas.needsRedraw2 && activeUnit.targetForm() == this.form && flagged
                                    && (activeUnit.owner == null || activeUnit.owner != null && partnerTarget != null)) {
                                activeUnit.posX = activeUnit.homeX = this.posX;
                                activeUnit.posY = activeUnit.homeY = this.form == 9 ? this.posY : this.posY + 10;
                                this.placed = false;
                                activeUnit.lastHit = -1;
                                activeUnit.anchorId = -1;
                                activeUnit.frameIndex = -1;
                                activeUnit.bindToForm(this.form);
                                activeUnit.setState(2);
                                activeUnit.updateAnimation2();
                                activeUnit.clearSelection();
                                if (activeUnit.partner != null) {
                                    activeUnit.partner.isAnimating = false;
                                    activeUnit.partner.linkedUnit = null;
                                }
                                this.isAnimating = true;
                                this.linkedUnit = activeUnit;
                                activeUnit.partner = this;
                                activeUnit.offsetY = 0;
                                activeUnit.offsetX = 0;
                                activeUnit.placed = false;
                                activeUnit.alive = false;
                                activeUnit.actionTimer2 = activeUnit.actionBase;
                                activeUnit.cooldownTicks = 45000;
                                this.spawnState = 1;
                                GameCanvas.playSfx(46);
                                this.animBody.play(8, 1);
                                if (partnerTarget != null) {
                                    activeUnit.owner.posX = activeUnit.owner.homeX = partnerTarget.posX;
                                    activeUnit.owner.posY = activeUnit.owner.homeY = this.form == 9 ? partnerTarget.posY : partnerTarget.posY + 10;
                                    activeUnit.owner.lastHit = -1;
                                    activeUnit.owner.anchorId = -1;
                                    activeUnit.owner.frameIndex = -1;
                                    activeUnit.owner.bindToForm(this.form);
                                    activeUnit.owner.setState(2);
                                    activeUnit.owner.updateAnimation2();
                                    activeUnit.owner.clearSelection();
                                    if (activeUnit.owner.partner != null) {
                                        activeUnit.owner.partner.isAnimating = false;
                                        activeUnit.owner.partner.linkedUnit = null;
                                    }
                                    partnerTarget.isAnimating = true;
                                    partnerTarget.linkedUnit = activeUnit.owner;
                                    activeUnit.owner.partner = partnerTarget;
                                    activeUnit.owner.offsetY = 0;
                                    activeUnit.owner.offsetX = 0;
                                    activeUnit.owner.actionTimer2 = activeUnit.owner.actionBase;
                                    activeUnit.owner.cooldownTicks = 45000;
                                    partnerTarget.spawnState = 1;
                                    partnerTarget.animBody.play(8, 1);
                                }
                                activeUnit = null;
                                for (int idx = 0; idx < slotFlags.length; idx++) {
                                    slotFlags[idx] = 0;
                                }
                            }
                            // break leaves the form switch, so the preview cancel below runs only
                            // when the drop box misses this target.
                            break;
                        }
                        // A highlighted target that the drop box no longer overlaps removes the
                        // preview from the held piece and its owner.
                        if (this.placed) {
                            this.placed = false;
                            if (activeUnit.partner != null) {
                                activeUnit.setAnimation(false, -1);
                            }
                            activeUnit.frameIndex = -1;
                            activeUnit.lastHit = -1;
                            activeUnit.anchorId = -1;
                            if (activeUnit.owner != null) {
                                if (activeUnit.owner.partner != null) {
                                    activeUnit.owner.setAnimation(false, -1);
                                }
                                activeUnit.owner.frameIndex = -1;
                                activeUnit.owner.lastHit = -1;
                                activeUnit.owner.anchorId = -1;
                            }
                            for (int idx = 0; idx < slotFlags.length; idx++) {
                                slotFlags[idx] = 0;
                            }
                        }
                    }
                }
                break;

            case 16:
                // Form 16 runs a gauge whose stage is the faction. 16 fills or drains it, 17
                // counts down the bonus, and 18 drains until gaugeFill is 0 and gold is half of
                // gaugeMax. Any other faction starts the gauge when tapped.
                if (GameCanvas.screenState == 44 && GameCanvas.difficulty < 10) {
                    return;
                }
                switch (this.faction) {
                    case 16:
                        // While drawItemMenu returns true, it handles the frame alone.
                        if (this.drawItemMenu(this.posX, this.posY, mapTiles)) {
                            return;
                        }

                        // Under commandType -1 a release inside the box switches to phase 18,
                        // while a release elsewhere only clears finishedWave.
                        if (commandType == -1 && GameCanvas.consumeReleaseIn(unitBox[0], unitBox[1], this.bounds[2], this.bounds[3])
                                && GameCanvas.screenState != 44) {
                            this.setPhase(18);
                            finishedWave = false;
                            return;
                        }

                        if (GameCanvas.needsRedraw2 && !GameCanvas.consumeReleaseIn(unitBox[0], unitBox[1], this.bounds[2], this.bounds[3])
                            && GameCanvas.screenState != 44) {
                            finishedWave = false;
                            return;
                        }

                        // With gaugeBonus at 10000 or more, the gauge drains and moves to phase 17
                        // at its end point. Below that, it fills until gaugeFill is 56 and gold
                        // equals gaugeMax, then stays.
                        if (gaugeBonus >= 10000) {
                            if (gaugeFill == 0 && gold == gaugeMax >> 1) {
                                this.setPhase(17);
                                break;
                            }

                            this.stepGauge(false);
                            return;
                        }

                        if (gaugeFill == 56 && gold == gaugeMax) {
                            break;
                        }
                        this.stepGauge(true);
                        return;

                    case 17:
                        // cursorOffset is the same per-frame amount the animators receive. When
                        // the bonus reaches zero or below, outside screenState 44, commandType
                        // returns to -1, frozen and particlesInit are cleared, and the piece ends.
                        gaugeBonus -= GameCanvas.cursorOffset;
                        levelDone = true;
                        frozen = commandType == 0;
                        if (gaugeBonus <= 0 && GameCanvas.screenState != 44) {
                            commandType = -1;
                            frozen = false;
                            particlesInit = false;
                            this.setPhase(15);
                        }
                        break;

                    case 18:
                        if (gaugeFill == 0 && gold == gaugeMax >> 1) {
                            this.setPhase(15);
                            break;
                        }

                        this.stepGauge(false);
                        return;

                    default:
                        // Tapping the piece in game state 5 or screenState 44 starts the gauge
                        // only when collectStars returns a result; initGauge receives the box's
                        // top-left corner.
                        if (GameCanvas.consumeReleaseIn(unitBox[0], unitBox[1], this.bounds[2], this.bounds[3])
                            && (GameCanvas.gameState ==  5 || GameCanvas.screenState ==  44)) {
                            mapTiles = null;
                            mapTiles = this.collectStars(false);
                            if (mapTiles != null) {
                                GameCanvas.playSfx(17);
                                this.setPhase(16);
                                initGauge(unitBox[0], unitBox[1]);
                                finishedWave = true;
                            }
                        }
                        break;

                }
                break;

            case 21:
                // Form 21 chains its animations: 1 leads to 3, 3 leads to 2 (both played with loop
                // value 1), and 2 leads to 0 looping.
                int animId = this.animMain.animation;
                if (this.animMain.isFinished()) {
                    switch (animId) {
                        case 1:
                            this.animMain.play(3, 1);
                            break;

                        case 2:
                            this.animMain.play(0, -1);
                            break;

                        case 3:
                            this.animMain.play(2, 1);
                            break;

                    }
                }
                break;

            case 22:
                this.targetCol = this.posX / 8;
                this.targetRow = this.posY / 8;
                // Form 22 works like form 3 faction 12, using animation 6 with loop value 2 for a
                // form 5 partner. An idle linked piece in action 2 ends it, and every ending also
                // resets heldIndex to -1.
                switch (this.faction) {
                    case 2:
                        this.updateMovement();
                        break;

                    case 12:
                        if (this.linkedUnit != null) {
                            switch (this.linkedUnit.action) {
                                case 2:
                                    if (!this.linkedUnit.idle) {
                                        this.linkedUnit.setState(3);
                                    } else {
                                        setPhase(15);
                                        this.linkedUnit = null;
                                        this.heldIndex = -1;
                                    }
                                    break;
                                case 3:
                                    if (this.animMain.animation != 6) {
                                        int temp = -1;
                                        if (this.linkedUnit.partner.form == 5) {
                                            temp = 2;
                                        }
                                        this.animMain.play(6, temp);
                                    } else if (this.linkedUnit.partner.form == 5 && this.animMain.isFinished()) {
                                        setPhase(15);
                                        this.linkedUnit = null;
                                        this.heldIndex = -1;
                                    }
                                    break;
                                case 4:
                                    setPhase(15);
                                    this.linkedUnit = null;
                                    this.heldIndex = -1;
                                    break;
                            }
                        } else if (this == focusUnit2) {
                            if (menuPhase == 0) {
                                if (activeCount2 <= 0) {
                                    inSpawn = true;
                                }

                                if (this.animMain.animation != 1) {
                                    this.animMain.play(1, -1);
                                }
                            } else if (menuPhase == 2) {
                                this.setPhase(15);
                                this.heldIndex = -1;
                            }
                        }
                        break;

                    case 14:
                        this.updateMovement();
                        break;

                }
                break;

            case 23:
                // Form 23 items are grabbed by press or drag and follow the pointer; nothing
                // happens while a dialog is active.
                if (GameCanvas.dialogActive) {
                    return;
                }

                // On release the item first returns home, then the first overlapping form 2 piece
                // decides. Factions 3 to 5 use up the item: activeCount2 drops, the item unlinks,
                // and that piece gets an effect, with hasItem set when focusUnit2 has positive
                // rank. Any other faction ends the search with no effect.
                if (GameCanvas.needsRedraw2 && this.alive && activeUnit == this) {
                    this.posX = this.homeX;
                    this.posY = this.homeY;
                    int[] unitBox2 = new int[4];
                    for (Unit u2 = units[1]; u2 != null; u2 = u2.nextUnit) {
                        if (u2.form == 2) {
                            unitBox2[0] = u2.posX + u2.bounds[0];
                            unitBox2[1] = u2.posY + u2.bounds[1];
                            unitBox2[2] = unitBox2[0] + u2.bounds[2];
                            unitBox2[3] = unitBox2[1] + u2.bounds[3];
                            if (!GameCanvas.rectsOverlap(unitBox2, unitBox)) continue;
                            if (u2.faction != 3 && u2.faction != 4 && u2.faction != 5) break;
                            this.placed = false;
                            this.alive = false;
                            this.posX = this.homeX;
                            this.posY = this.homeY;
                            this.actionTimer2 = this.actionBase;
                            this.frameIndex = -1;
                            this.lastHit = -1;
                            this.anchorId = -1;
                            this.offsetY = 0;
                            this.offsetX = 0;
                            levelDone = true;
                            Unit.activeUnit = null;
                            --activeCount2;
                            this.unlink();
                            GameCanvas.playSfx(24);
                            if (focusUnit2 != null && focusUnit2.rank > 0) {
                                u2.hasItem = true;
                            }
                            u2.triggerEffect(1, 0);
                            break;
                        }
                    }
                    Unit.activeUnit = null;
                    this.placed = false;
                    this.alive = false;
                    this.actionTimer2 = this.actionBase;
                    return;
                }

                // Unlike form 2, a press records the home position even when it misses the item.
                if (GameCanvas.isPressed()) {
                    this.homeX = this.posX;
                    this.homeY = this.posY;
                    this.offsetY = 0;
                    this.offsetX = 0;
                    if (activeUnit == null && GameCanvas.isPointInRect(pressX, pressY, unitBox)) {
                        this.resetPosition();
                        this.placed = true;
                        this.alive = true;
                        this.grabOffsetX = pressX - this.homeX;
                        this.grabOffsetY = pressY - this.homeY;
                        this.actionTimer2 = 1000;
                        Unit.activeUnit = this;
                    }
                }

                if (GameCanvas.isDragging()) {
                    if (activeUnit == null) {
                        this.homeX = this.posX;
                        this.homeY = this.posY;
                        int dragX = GameCanvas.getDragX();
                        int dragY = GameCanvas.getDragY();
                        this.offsetY = 0;
                        this.offsetX = 0;
                        if (GameCanvas.isPointInRect(dragX, dragY, unitBox)) {
                            this.resetPosition();
                            this.placed = true;
                            this.alive = true;
                            this.grabOffsetX = dragX - this.homeX;
                            this.grabOffsetY = dragY - this.homeY;
                            this.actionTimer2 = 1000;
                            Unit.activeUnit = this;
                        }
                    }
                    if (Unit.activeUnit == this && this.alive) {
                        this.posX = GameCanvas.getDragX() - this.grabOffsetX;
                        this.posY = GameCanvas.getDragY() - this.grabOffsetY;
                    }
                }
                break;

            case 25:
                // Form 25 items keep their position in queueSlots, which is restored on each press
                // or drag. An item already attached, or one waiting while another form holds the
                // drag, does nothing.
                if ((activeUnit != null && activeUnit.form != 25) || this.linkedUnit != null || GameCanvas.dialogActive) {
                    return;
                }
                // A release over a suitable form 2 piece attaches the item beside it: a piece at
                // (300, 200) with height 80 puts it at (282, 160). The piece is marked
                // pendingRelease, hasTarget and wasBlocked, so its next qualifying tap is consumed
                // and its attack flag is forced on.
                if (GameCanvas.needsRedraw2 && this.alive && activeUnit == this) {
                    queueSlots[0][this.groupId - 800 << 1] = this.posX = this.homeX;
                    queueSlots[0][(this.groupId - 800 << 1) + 1] = this.posY = this.homeY;
                    int[] unitBox2 = new int[4];
                    for (Unit u2 = units[1]; u2 != null; u2 = u2.nextUnit) {
                        if (u2.form == 2) {
                            unitBox2[0] = u2.posX + u2.bounds[0];
                            unitBox2[1] = u2.posY + u2.bounds[1];
                            unitBox2[2] = unitBox2[0] + u2.bounds[2];
                            unitBox2[3] = unitBox2[1] + u2.bounds[3];
                            // Pieces with wasBlocked set are skipped, so a piece takes no second
                            // item until that flag is cleared.
                            if (!GameCanvas.rectsOverlap(unitBox2, unitBox) || u2.wasBlocked) continue;
                            if (u2.faction != 1 && u2.faction != 2 && u2.partner != null && u2.partner.form != 12) {
                                this.placed = false;
                                this.alive = false;
                                this.actionTimer2 = this.actionBase;
                                this.frameIndex = -1;
                                this.lastHit = -1;
                                this.anchorId = -1;
                                this.offsetY = 0;
                                this.offsetX = 0;
                                activeUnit = null;
                                u2.pendingRelease = true;
                                queueSlots[0][this.groupId - 800 << 1] = this.posX = u2.posX - 18;
                                queueSlots[0][(this.groupId - 800 << 1) + 1] = this.posY = u2.posY - (u2.bounds[3] >> 2) - 20;
                                u2.hovered2 = this;
                                this.linkedUnit = u2;
                                levelDone = true;
                                u2.hasTarget = true;
                                u2.wasBlocked = true;
                                buildState[this.groupId - 800] = 2;
                                GameCanvas.playSfx(26);
                            }
                            break;
                        }
                    }
                    activeUnit = null;
                    this.placed = false;
                    this.alive = false;
                    this.actionTimer2 = this.actionBase;
                    return;
                }

                if (GameCanvas.isPressed()) {
                    this.homeX = this.posX = queueSlots[0][this.groupId - 800 << 1];
                    this.homeY = (this.posY = queueSlots[0][(this.groupId - 800 << 1) + 1]);
                    this.offsetY = 0;
                    this.offsetX = 0;
                    if (activeUnit == null && GameCanvas.isPointInRect(pressX, pressY, unitBox)) {
                        this.resetPosition();
                        this.placed = true;
                        this.alive = true;
                        this.grabOffsetX = pressX - this.homeX;
                        this.grabOffsetY = pressY - this.homeY;
                        this.actionTimer2 = 1000;
                        activeUnit = this;
                    }
                }
                if (GameCanvas.isDragging()) {
                    if (activeUnit == null) {
                        this.homeX = this.posX = queueSlots[0][this.groupId - 800 << 1];
                        this.homeY = this.posY = queueSlots[0][(this.groupId - 800 << 1) + 1];
                        int dragX = GameCanvas.getDragX();
                        int dragY = GameCanvas.getDragY();
                        this.offsetY = 0;
                        this.offsetX = 0;
                        if (GameCanvas.isPointInRect(dragX, dragY, unitBox)) {
                            this.resetPosition();
                            this.placed = true;
                            this.alive = true;
                            this.grabOffsetX = dragX - this.homeX;
                            this.grabOffsetY = dragY - this.homeY;
                            this.actionTimer2 = 1000;
                            activeUnit = this;
                        }
                    }
                    if (activeUnit == this && this.alive) {
                        queueSlots[0][this.groupId - 800 << 1] = this.posX = GameCanvas.getDragX() - this.grabOffsetX;
                        queueSlots[0][(this.groupId - 800 << 1) + 1] = this.posY = GameCanvas.getDragY() - this.grabOffsetY;
                    }
                }
                break;

            default:
                break;

        }
        // End-of-frame goal check, for the shotCount target under hasCheered only; any early
        // return above skips it.
        if (GameCanvas.gameMode2 !=  1 && GameCanvas.gameMode2 != 0) {
            if (GameCanvas.hasCheered && GameCanvas.bitPos + GameCanvas.enemyCount >= GameCanvas.shotCount) {
                focusUnit.setPhase(19);
            }
        }
    }

    // Reads the number between a leading '%' and the next '%' of a text entry, or -1.
    private static int readPercentValue(int slot) {
        // Only the first character decides whether a value is read; without a leading '%' the
        // result is -1 on the first pass. "%25% left" gives 25. Non-digits between the signs, as
        // in "%ab%", make Integer.valueOf throw NumberFormatException, and a text with no closing
        // '%' returns -1 once the loops end.
        String text = GameCanvas.getStringAt(slot);
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(0) ==  '%') {
                for (int end = 1; end < text.length(); end++) {
                    if (text.charAt(end) == '%') {
                        int intValue;
                        return intValue = Integer.valueOf(text.substring(1, end));
                    }
                }
            } else {
                return -1;
            }
        }
        return -1;
    }

    private static int tableValueFor(Unit unit) {
        // Form 22 reads levelBudgets by classIndex and rank + 1 and gives 0 for a positive rank,
        // so classIndex 1 with rank 0 gives 6000. Form 3 reads costTable at the rank itself, and
        // every other form reads it at rank + 1, so rank -1 maps to column 0 there.
        int value = 0;
        if (unit.form ==  22) {
            if (unit.rank <=  0) {
                value = levelBudgets[unit.classIndex][unit.rank + 1];
            }

        } else if (unit.form ==  3) {
            value = costTable[unit.form][unit.rank];
        } else {
            value = costTable[unit.form][unit.rank + 1];
        }
        return value;
    }

}
