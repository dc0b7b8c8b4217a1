/**
 * Drives one unit's movement, hit box and animation, and keeps the tables that all units share: a
 * 100×60 occupancy grid, the corner list for the focus unit, the draw queue of hittable units, and
 * the per-level build, spawn and cooldown tables. A path is drawn by touch: handleTouch sets a
 * start cell, an end cell and a start direction, or toggles grid cells, and computePath then runs
 * PathState over the grid. Each tick, updateMovement uses advanceStep to pick the next waypoint
 * and updateSpeed to set the heading and speed, then moves the pixel position along it. On arrival
 * it picks a follow-up phase from the unit's state and faction, which can advance the level. Units
 * without a computed path follow the fixed waypoint ids in routeSteps instead. clearOccupancy must
 * run before touches toggle cells or a search runs, and computePath needs both endpoints set.
 */
final class Unit {
    /**
     * units[1] is the head of a list linked through nextUnit; the level-advance loop walks every
     * unit from it.
     */
    static Unit[] units = new Unit[4];
    public static int screenState;
    static Unit focusUnit;
    static Unit enemyUnit;
    static Unit activeUnit;
    static Unit focusUnit2;
    static Unit cachedUnit;
    /**
     * Units in state 21 are appended here by updateBounds while drawDepth is below the array
     * length; updateMovement scans entries until the first null and tests each one's box against
     * moving units.
     */
    static Unit[] drawQueue;
    static int drawDepth;
    static boolean flagged;
    static int[] cooldowns = new int[40];
    Unit partner;
    Unit linkedUnit;
    boolean active;
    boolean attacking2;
    private static boolean[][] flags = new boolean[4][2];
    private boolean flashing;
    private boolean hasStopped;
    private boolean facingLeft;
    private boolean hasTarget;
    private boolean wasBlocked;
    private boolean hasGoal;
    private boolean armored;
    private boolean atEnd;
    /**
     * Derived from spawnCounts when a level loads: -1 when the count is negative, 2 when it is
     * zero, otherwise 5.
     */
    static int[] cooldownTimers = new int[5];
    private static int[] spawnCounts = new int[5];
    static int[][] mapTiles;
    static int commandType;
    public static int[] laneX;
    static int activeCount2 = 0;
    private static int[] rowWidths = new int[8];
    private static int activeCount = 0;
    /**
     * Eight entries per row, read as four pairs at indices i<<1 and (i<<1)+1; when new build slots
     * open, a slot's pair is copied into buildSelect.
     */
    static int[][] baseTable = { { -1, -1, -1, -1, -1, -1, -1, -1 } };
    static int[][] buildSelect = { { -1, -1, -1, -1, -1, -1, -1, -1 } };
    static int[] buildState = new int[4];
    public static short[] spriteIds = { 121, 122, 123, 124 };
    int rank;
    int nextWaypoint;
    /**
     * Box as x offset, y offset, width and height relative to posX/posY; updateMovement forms the
     * screen rectangle as (posX+b0, posY+b1) to that corner plus (b2, b3).
     */
    private short[] bounds;
    private int labelOffset;
    /**
     * One byte per cell of a 100-wide, 60-high grid, indexed row*100+col; handleTouch toggles a
     * cell between 0 and -1, and the whole array is passed to the path search.
     */
    private static byte[] gridOccupancy;
    /**
     * tilePos is the touched cell; lastTouch is the search start (paired with dragDir) and
     * prevTouch the search goal, with -1 meaning not set.
     */
    private int[] tilePos;
    private int[] lastTouch;
    private int[] prevTouch;
    private int dragDir;
    /**
     * These four, with dirCount, go straight into pathFinder.setup; dirCount of 4 or 8 also
     * selects the cycle that rotateDragDir follows.
     */
    private int rangeMax;
    private int regionY;
    private int attackDelay;
    private int dirCount;
    /**
     * Holds the node count from the last search, and -1 after any touch or resetTouch; isAtTarget
     * only accepts a tile match while it is set.
     */
    private int linkedIndex;
    private PathState pathFinder;
    /**
     * Corner list used only by the focus unit: lookup rows hold column and row, pathLen counts the
     * filled rows, and pathIndex is the next row advanceStep will use.
     */
    private static int pathLen;
    private static int pathIndex;
    private static int[][] lookup = new int[256][2];
    private int targetCol;
    private int targetRow;
    /**
     * Index into the path finder's nodes for units other than the focus unit; advanceStep counts
     * it down to 0, the last node.
     */
    private int queuedAction;
    private int tileCol;
    private int tileRow;
    /**
     * Pixel position of the current waypoint; for path steps this is the cell centre (tile<<3)+4,
     * so cells are 8 pixels wide.
     */
    private int pixelX;
    private int pixelY;
    private boolean isMoving;
    private int moveDir;
    private boolean attacking;
    /**
     * Fixed-point speed; updateSpeed starts from it on every call, so its multipliers never
     * compound.
     */
    private static int baseSpeed = 40 << Config.FIXED_SHIFT;
    private int speedDivisor = 1;
    private int speedDen = 1;
    private int speed;
    private int moveAccumulator = 0;
    private boolean isBlocked;
    /**
     * queue slots are shifted left on removal with -1 filling the tail, and badge holds a unit's
     * slot index or -1 when it is not queued.
     */
    static int[] queue;
    static int queueSize;
    int badge;
    private boolean carrying;
    boolean moving;
    /**
     * Waypoint ids resolved by findRow; hasFinishedPath ends the route at the 65535 marker or once
     * routeStep passes 5.
     */
    private int[] routeSteps;
    private int routeStep;
    static int[][] routeTable;
    static int map_line;
    static int layoutMode;
    static boolean autoRepeat = true;
    Unit nextUnit;
    int classIndex;
    int state;
    int posX;
    int posY;
    int actionTimer2;
    int actionBase;
    int columnIndex;
    /**
     * Signed per-axis speed; updateSpeed only writes an axis when the tile and target differ on it
     * or it is the chosen axis, so the other axis can keep a value from an earlier call.
     */
    private int dirDeltaX;
    private int dirDeltaY;
    private int costLevel;
    int groupId;
    Animator sprite;
    boolean alive;
    int faction;
    private int lastState = -1;
    int action;
    boolean idle;
    static int[] listEntries;
    private boolean attackPending;
    private int routeId;

    // Hit box taken from the sprite's current frame, widened for some unit types.
    private void updateBounds() {
        // bounds is always replaced by a fresh four-entry array, so with no sprite or no
        // definition the box stays all zero.
        this.bounds = null;
        this.bounds = new short[4];
        if (this.sprite != null) {
            Animator sprite = this.sprite;
            final Sprite spriteDef = sprite.definition;
            if (spriteDef != null) {
                int idx;
                final int[] vals = new int[4];
                spriteDef.fillBounds(0, 0, vals, 0);
                // State 21 takes the definition's overall box from fillBounds with no widening,
                // then registers in drawQueue so moving units can hit it; when the queue is full
                // the unit is silently left out.
                if (this.state == 21) {
                    for (idx = 0; idx < 4; ++idx) {
                        this.bounds[idx] = (short)vals[idx];
                    }
                    if (Unit.drawDepth < Unit.drawQueue.length) {
                        Unit.drawQueue[Unit.drawDepth++] = this;
                    }
                    return;
                }
                int frame;
                // A negative current frame copies the whole frameRects array, so bounds can then
                // hold more than four entries; otherwise frame f's box is read from
                // frameRects[4f..4f+3], for example entries 12 to 15 for frame 3.
                if ((frame = this.sprite.currentFrame()) < 0) {
                    this.bounds = null;
                    this.bounds = new short[spriteDef.frameRects.length];
                    for (idx = 0; idx < this.bounds.length; ++idx) {
                        this.bounds[idx] = spriteDef.frameRects[idx];
                    }
                }
                else {
                    for (idx = 0; idx < 4; ++idx) {
                        this.bounds[idx] = spriteDef.frameRects[(frame << 2) + idx];
                    }
                }
                // Narrow boxes are widened to 50 around the same centre: a width of 30 moves x
                // left by (50-30)>>1 = 10 and sets the width to 50.
                if (this.bounds[2] < 50) {
                    this.bounds[0] -= 50 - this.bounds[2] >> 1;
                    this.bounds[2] = 50;
                }
                sized: {
                    // State 2 stores labelOffset as the y offset of the first frame of the current
                    // animation, then grows the box by a quarter on each axis while keeping it
                    // centred: width 80 gives 80*100/400 = 20, so x moves left by 10 and the width
                    // becomes 100.
                    if (this.state == 2) {
                        idx = spriteDef.frameOf((sprite = this.sprite).currentAnim, 0);
                        this.labelOffset = spriteDef.frameRects[(idx << 2) + 1];
                        idx = this.bounds[2] * 100 / 400;
                        frame = this.bounds[3] * 100 / 400;
                        this.bounds[0] -= idx / 2;
                        this.bounds[1] -= frame / 2;
                        this.bounds[2] += idx;
                        this.bounds[3] += frame;
                    }
                    else if (this.state == 16) {
                        // State 16 pads by fixed margins, and states 25 and 23 share a smaller
                        // padding of 7 on each side plus one pixel.
                        this.bounds[0] -= 15;
                        this.bounds[1] -= 8;
                        this.bounds[2] += 30;
                        this.bounds[3] += 32;
                    }
                    else if (this.state == 25) {
                        this.bounds[0] -= 7;
                        this.bounds[1] -= 7;
                        this.bounds[2] += 15;
                        this.bounds[3] += 15;
                    }
                    else {
                        if (this.state != 23) {
                            break sized;
                        }
                        this.bounds[0] -= 7;
                        this.bounds[1] -= 7;
                        this.bounds[2] += 15;
                        this.bounds[3] += 15;
                    }
                    // The four padded states end here; any other state keeps the frame box after
                    // the minimum-width step.
                    return;
                }
                if (this.state == 16) {
                    this.bounds[0] -= 4;
                    this.bounds[1] -= 4;
                    this.bounds[2] += 8;
                    this.bounds[3] += 8;
                }
            }
        }
    }

    /**
     * Advances dragDir one step per call and returns at once, so it never moves two steps. With 4
     * directions the cycle is 3→1→2→0→3; with 8 it is 3→7→1→6→2→4→0→5→3. Any other dirCount or
     * code leaves dragDir unchanged.
     */
    private void rotateDragDir() {
        if (this.dirCount == 4) {
            if (this.dragDir == 3) {
                this.dragDir = 1;
                return;
            }
            if (this.dragDir == 1) {
                this.dragDir = 2;
                return;
            }
            if (this.dragDir == 2) {
                this.dragDir = 0;
                return;
            }
            if (this.dragDir == 0) {
                this.dragDir = 3;
            }
        }
        else if (this.dirCount == 8) {
            if (this.dragDir == 3) {
                this.dragDir = 7;
                return;
            }
            if (this.dragDir == 7) {
                this.dragDir = 1;
                return;
            }
            if (this.dragDir == 1) {
                this.dragDir = 6;
                return;
            }
            if (this.dragDir == 6) {
                this.dragDir = 2;
                return;
            }
            if (this.dragDir == 2) {
                this.dragDir = 4;
                return;
            }
            if (this.dragDir == 4) {
                this.dragDir = 0;
                return;
            }
            if (this.dragDir == 0) {
                this.dragDir = 5;
                return;
            }
            if (this.dragDir == 5) {
                this.dragDir = 3;
            }
        }
    }

    /**
     * Mode 0 places the start cell, mode 1 the goal cell and mode 2 toggles an obstacle. Touching
     * the current start cell rotates the start direction instead, and touching the goal cell does
     * nothing.
     */
    private void handleTouch(final int touchState) {
        touched: {
            switch (touchState) {
                default: {
                    break touched;
                }
                case 0: {
                    // The start may not be placed on the goal cell; a new start cell resets the
                    // direction to 3, while re-touching the same start rotates it.
                    if (this.tilePos[0] == this.prevTouch[0] && this.tilePos[1] == this.prevTouch[1]) {
                        break touched;
                    }
                    if (this.tilePos[0] == this.lastTouch[0] && this.tilePos[1] == this.lastTouch[1]) {
                        this.rotateDragDir();
                    }
                    else {
                        this.dragDir = 3;
                    }
                    this.lastTouch[0] = this.tilePos[0];
                    this.lastTouch[1] = this.tilePos[1];
                    break;
                }
                case 1: {
                    // The goal may not land on the start cell; touching the start here rotates the
                    // direction, touching the goal is ignored, and any other cell becomes the new
                    // goal.
                    if ((this.tilePos[0] == this.lastTouch[0] && this.tilePos[1] == this.lastTouch[1]) || (this.tilePos[0] == this.prevTouch[0] && this.tilePos[1] == this.prevTouch[1])) {
                        if (this.tilePos[0] == this.lastTouch[0] && this.tilePos[1] == this.lastTouch[1]) {
                            this.rotateDragDir();
                            break touched;
                        }
                        break touched;
                    }
                    else {
                        this.prevTouch[0] = this.tilePos[0];
                        this.prevTouch[1] = this.tilePos[1];
                        break touched;
                    }
                }
                case 2: {
                    // Neither endpoint cell can be toggled; touching the start still rotates the
                    // direction.
                    if ((this.tilePos[0] == this.lastTouch[0] && this.tilePos[1] == this.lastTouch[1]) || (this.tilePos[0] == this.prevTouch[0] && this.tilePos[1] == this.prevTouch[1])) {
                        if (this.tilePos[0] == this.lastTouch[0] && this.tilePos[1] == this.lastTouch[1]) {
                            this.rotateDragDir();
                            break touched;
                        }
                        break touched;
                    }
                    else {
                        // Toggles the blocked state of the touched cell.
                        final int cell = this.tilePos[1] * 100 + this.tilePos[0];
                        // Needs gridOccupancy from clearOccupancy; with 100 cells per row, a
                        // column of 100 or more lands in the next row's cells.
                        if (Unit.gridOccupancy[cell] == -1) {
                            Unit.gridOccupancy[cell] = 0;
                        }
                        else {
                            Unit.gridOccupancy[cell] = -1;
                        }
                        break touched;
                    }
                }
            }
        }
        // Every call, even one that changed nothing, drops the last path length, so isAtTarget
        // rejects tile matches until computePath runs again.
        if (this.linkedIndex != -1) {
            this.linkedIndex = -1;
        }
    }

    /**
     * 6000 bytes gives one cell for each of the 100×60 cells that computePath passes to setup.
     */
    static void clearOccupancy() {
        Unit.gridOccupancy = new byte[6000];
        for (int i = 0; i < Unit.gridOccupancy.length; ++i) {
            Unit.gridOccupancy[i] = 0;
        }
    }

    /**
     * With the endpoints at -1, computePath skips the search and leaves moving false, so the unit
     * follows its route instead.
     */
    private void resetTouch() {
        this.lastTouch[0] = -1;
        this.lastTouch[1] = -1;
        this.prevTouch[0] = -1;
        this.prevTouch[1] = -1;
        this.linkedIndex = -1;
    }

    private void computePath() {
        // moving is cleared first, so a call with an endpoint missing turns off path following.
        this.moving = false;
        boolean hasEnds = false;
        if (this.lastTouch[0] != -1 && this.lastTouch[1] != -1 && this.prevTouch[0] != -1 && this.prevTouch[1] != -1) {
            hasEnds = true;
        }
        if (hasEnds) {
            // The search runs from the start cell in direction dragDir to the goal cell, and
            // linkedIndex takes the node count it reports.
            this.pathFinder.setup(100, 60, Unit.gridOccupancy, this.rangeMax, this.regionY, this.attackDelay, this.dirCount);
            this.pathFinder.search(this.lastTouch[0], this.lastTouch[1], this.dragDir, this.prevTouch[0], this.prevTouch[1]);
            this.linkedIndex = this.pathFinder.pathLength();
            this.moving = true;
            // Only the focus unit builds the shared corner list; other units step through the
            // finder's nodes one at a time via queuedAction.
            if (this == Unit.focusUnit) {
                // Walks the path backwards and keeps only the corner cells.
                int step = this.linkedIndex;
                int b_col = -1;
                int b_row = -1;
                int pathLen2 = 0;
                Unit.pathLen = 0;
                while (step > 0) {
                    --step;
                    final int bipath_c = this.pathFinder.nodeX(step);
                    final int bipath_r = this.pathFinder.nodeY(step);
                    // A node is recorded only when both its column and row differ from the last
                    // recorded cell, and the cell recorded is node step+1, the one just passed;
                    // because b_col and b_row start at -1, the first pass records node
                    // linkedIndex.
                    if (b_col != bipath_c && b_row != bipath_r) {
                        Unit.lookup[pathLen2][0] = b_col = this.pathFinder.nodeX(step + 1);
                        Unit.lookup[pathLen2][1] = b_row = this.pathFinder.nodeY(step + 1);
                        ++pathLen2;
                    }
                }
                // Node 0 closes the list, and pathLen counts it. pathIndex starts at 1, so the
                // first advanceStep heads for the second recorded cell. lookup has room for 256
                // rows including this last one.
                Unit.lookup[pathLen2][0] = this.pathFinder.nodeX(0);
                Unit.lookup[pathLen2][1] = this.pathFinder.nodeY(0);
                Unit.pathLen = pathLen2 + 1;
                Unit.pathIndex = 1;
            }
        }
    }

    private void updateSpeed() {
        // All three values are reset so a unit outside states 3, 2 and 22 moves at base speed.
        this.speed = Unit.baseSpeed;
        this.speedDivisor = 1;
        this.speedDen = 1;
        // State 3 first gains a quarter. Then rank 1 scales by 14/10 and rank 2 by 18/10, while
        // commandType 3 triples the speed for every rank in these states. For example, state 3 at
        // rank 2 gives 40*5/4 = 50, then 50*18/10 = 90, in fixed-point units.
        if (this.state == 3 || this.state == 2 || this.state == 22) {
            if (this.state == 3) {
                this.speed = this.speed * 5 / 4;
            }
            if (this.rank == 1) {
                if (Unit.commandType == 3) {
                    this.speedDivisor = 3;
                    this.speedDen = 1;
                }
                else {
                    this.speedDivisor = 14;
                    this.speedDen = 10;
                }
            }
            else if (this.rank == 2) {
                if (Unit.commandType == 3) {
                    this.speedDivisor = 3;
                    this.speedDen = 1;
                }
                else {
                    this.speedDivisor = 18;
                    this.speedDen = 10;
                }
            }
            else if (Unit.commandType == 3) {
                this.speedDivisor = 3;
                this.speedDen = 1;
            }
        }
        // Multiplying before dividing keeps the fraction; the product of the fixed-point speed and
        // the multiplier must fit in an int.
        this.speed = this.speed * this.speedDivisor / this.speedDen;
        // Row codes are 3 (+speed) when tileRow exceeds targetRow and 0 (-speed) when it is
        // smaller; column codes are 2 (+speed) and 1 (-speed). An equal row keeps code 3.
        this.moveDir = 3;
        if (this.tileRow > this.targetRow) {
            this.moveDir = 3;
            this.dirDeltaY = this.speed;
        }
        if (this.tileRow < this.targetRow) {
            this.moveDir = 0;
            this.dirDeltaY = -this.speed;
        }
        final int rowDir = this.moveDir;
        if (this.tileCol > this.targetCol) {
            this.moveDir = 2;
            this.dirDeltaX = this.speed;
        }
        if (this.tileCol < this.targetCol) {
            this.moveDir = 1;
            this.dirDeltaX = -this.speed;
        }
        final int colDir = this.moveDir;
        // The axis with the larger tile gap wins, and ties go to the column: tile (5,2) toward
        // (2,4) has gaps 3 and 2, so code 2 is chosen.
        this.moveDir = ((Math.abs(this.tileCol - this.targetCol) >= Math.abs(this.tileRow - this.targetRow)) ? colDir : rowDir);
        final int chosenDir = this.moveDir;
        // The larger delta magnitude, which may be a stale value from an earlier call, is written
        // to the chosen axis with that axis's sign, so motion along the main axis is never slower
        // than along the other.
        final int maxDelta;
        if (((this.dirDeltaX < 0) ? (-this.dirDeltaX) : this.dirDeltaX) > ((this.dirDeltaY < 0) ? (-this.dirDeltaY) : this.dirDeltaY)) {
            maxDelta = ((this.dirDeltaX < 0) ? (-this.dirDeltaX) : this.dirDeltaX);
        }
        else {
            maxDelta = ((this.dirDeltaY < 0) ? (-this.dirDeltaY) : this.dirDeltaY);
        }
        if (chosenDir == 3) {
            this.dirDeltaY = maxDelta;
        }
        else if (chosenDir == 0) {
            this.dirDeltaY = -maxDelta;
        }
        else if (chosenDir == 2) {
            this.dirDeltaX = maxDelta;
        }
        else if (chosenDir == 1) {
            this.dirDeltaX = -maxDelta;
        }
    }

    /**
     * State 2 uses moveDir plus 0 when attacking or plus 9 otherwise, so moveDir 2 while not
     * attacking gives 11. State 22 uses 2 plus moveDir, and any other state uses 0.
     */
    private void updateAnimation() {
        int anim = 0;
        final Animator sprite = this.sprite;
        final int current = sprite.currentAnim;
        if (this.state == 2) {
            anim = ((this.attacking ? 0 : 9) + this.moveDir);
        }
        else if (this.state == 3) {
            // State 3 maps the eight results of GameCanvas.directionOf on the tile-to-target
            // offset, with y negated, to animation ids; any other result keeps 4.
            anim = 4;
            switch (GameCanvas.directionOf(this.tileCol - this.targetCol, -(this.tileRow - this.targetRow))) {
                case 0: {
                    anim = 6;
                    break;
                }
                case 1: {
                    anim = 30;
                    break;
                }
                case 2: {
                    anim = 4;
                    break;
                }
                case 3: {
                    anim = 31;
                    break;
                }
                case 4: {
                    anim = 5;
                    break;
                }
                case 5: {
                    anim = 28;
                    break;
                }
                case 6: {
                    anim = 7;
                    break;
                }
                case 7: {
                    anim = 29;
                    break;
                }
            }
        }
        else if (this.state == 22) {
            anim = 2 + this.moveDir;
        }
        // The animation is restarted and moveAccumulator cleared only when the id changes, so
        // calling this every tick does not restart a running animation.
        if (anim != current) {
            this.sprite.setAnimation(anim, -1);
            this.moveAccumulator = 0;
        }
    }

    final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    private void updateMovement() {
        if (!this.isAtTarget()) {
            // For state 2 faction 2 on levels 0, 3 and 4, posY is raised 2 pixels while the step
            // is measured and restored afterwards; the snap below keeps a 2-pixel gap from
            // stopping arrival.
            if (this.state == 2 && this.faction == 2 && (GameCanvas.levelIndex == 0 || GameCanvas.levelIndex == 3 || GameCanvas.levelIndex == 4)) {
                this.posY -= 2;
            }
            // Distance to cover this tick, in pixels.
            final int scaled = Math.abs(this.speed * GameCanvas.cursorOffset) >> Config.FIXED_SHIFT;
            final int step = scaled + (GameCanvas.ANGLE_STEPS >> 1) >> Config.FIXED_SHIFT;
            final int dx = Math.abs(this.posX - this.pixelX);
            final int dy = Math.abs(this.posY - this.pixelY);
            // Length to the current waypoint, from GameCanvas.scaleLookup on the squared distance;
            // segments below use the same measure, so the values compare.
            int travelled = GameCanvas.scaleLookup(dx * dx + dy * dy);
            // When this tick's step reaches past the waypoint, waypoints are used up until their
            // total length covers the step, queuedAction reaches 0, or hasFinishedPath reports the
            // end.
            if (step > travelled) {
                int fromX = this.pixelX;
                int fromY = this.pixelY;
                int segment = 0;
                while (!this.hasFinishedPath()) {
                    fromX = this.pixelX;
                    fromY = this.pixelY;
                    this.advanceStep();
                    final int segX = Math.abs(fromX - this.pixelX);
                    final int segY = Math.abs(fromY - this.pixelY);
                    segment = GameCanvas.scaleLookup(segX * segX + segY * segY);
                    travelled += segment;
                    if (step <= travelled || this.queuedAction <= 0) {
                        break;
                    }
                }
                // If the step used everything, the unit lands on the last waypoint; otherwise it
                // stops inside the last segment at part = segment - overshoot. For example, step
                // 10 with total 14 after an 8-long segment gives part 4, halfway along that
                // segment.
                if (step >= travelled) {
                    this.posX = this.pixelX;
                    this.posY = this.pixelY;
                }
                else {
                    final int part = segment - (travelled - step);
                    this.posX = fromX + (this.pixelX - fromX) * part / segment;
                    this.posY = fromY + (this.pixelY - fromY) * part / segment;
                }
                // The heading and speed are recomputed after passing waypoints, and the animation
                // is refreshed only when the direction code changed.
                final int moveDir = this.moveDir;
                this.updateSpeed();
                if (this.moveDir != moveDir) {
                    this.updateAnimation();
                }
            }
            else {
                // A step shorter than the remaining distance moves the same fraction along each
                // axis: 6 of 12 puts the unit halfway to the waypoint.
                this.posX += (this.pixelX - this.posX) * step / travelled;
                this.posY += (this.pixelY - this.posY) * step / travelled;
            }
            if (this.state == 2 && this.faction == 2 && (GameCanvas.levelIndex == 0 || GameCanvas.levelIndex == 3 || GameCanvas.levelIndex == 4)) {
                this.posY += 2;
                if (this.posX == this.pixelX && Math.abs(this.posY - this.pixelY) == 2) {
                    this.posY = this.pixelY;
                }
            }
            // Units whose groupId is not -22 test their new position against every registered box.
            // A hit on a unit showing animation 0 or 2 switches it to animation 1, with sound 45
            // when the mover is faction 2. Any hit sets actionTimer2 and actionBase to 1.
            if (Unit.drawQueue[0] != null && this.groupId != -22) {
                for (int q = 0; q < Unit.drawQueue.length && Unit.drawQueue[q] != null; ++q) {
                    final int[] rect = new int[4];
                    rect[0] = Unit.drawQueue[q].posX + Unit.drawQueue[q].bounds[0];
                    rect[1] = Unit.drawQueue[q].posY + Unit.drawQueue[q].bounds[1];
                    rect[2] = rect[0] + Unit.drawQueue[q].bounds[2];
                    rect[3] = rect[1] + Unit.drawQueue[q].bounds[3];
                    if (GameCanvas.isPointInRect(this.posX, this.posY, rect)) {
                        final Animator sprite = Unit.drawQueue[q].sprite;
                        final int current = sprite.currentAnim;
                        switch (current) {
                            case 0:
                            case 2: {
                                Unit.drawQueue[q].sprite.setAnimation(1, 1);
                                if (this.faction == 2) {
                                    GameCanvas.playSfx(45);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        this.actionTimer2 = 1;
                        this.actionBase = this.actionTimer2;
                    }
                }
            }
            // State 3 picks its animation from the exact tile-to-target offset, not just moveDir,
            // so it is refreshed every tick.
            if (this.state == 3) {
                this.updateAnimation();
            }
        }
        else if (this.hasFinishedPath()) {
            this.isMoving = false;
            if (this.state == 3) {
                // In game state 1, a state-3 unit ends the stage: game state 2 on screen 44 or 3
                // otherwise, phase 20, and the combo reset. Otherwise it enters phase 15 and
                // expects partner to be set.
                if (GameCanvas.gameState == 1) {
                    GameCanvas.setGameState((GameCanvas.currentScreen == 44) ? 2 : 3);
                    this.setPhase(20);
                    GameCanvas.comboTimer = 0;
                    GameCanvas.comboMultiplier = -130;
                    return;
                }
                this.setPhase(15);
                // A partner in state 12 holding a linked unit passes that unit event 8; this unit
                // takes phase 11 and the partner is released with carrying cleared.
                if (this.partner.state == 12 && this.partner.linkedUnit != null) {
                    this.partner.linkedUnit.onState(8);
                    this.setPhase(11);
                    this.partner.carrying = false;
                    this.partner = null;
                    return;
                }
                // Otherwise this unit takes over the partner's linked unit when the partner is
                // active, this unit is not blocked, that unit's action is 2, no dialog is open and
                // focusUnit2 is empty. An idle linked unit enters the stage named by the partner's
                // state; a busy one is set to state 3.
                if (this.partner.linkedUnit != null && !this.isBlocked && this.partner.active && this.partner.linkedUnit.action == 2 && !GameCanvas.dialogActive && Unit.focusUnit2 == null) {
                    this.linkedUnit = this.partner.linkedUnit;
                    if (this.partner.linkedUnit.idle) {
                        GameCanvas.enterStage(this.partner.state);
                        this.partner.attacking2 = true;
                        GameCanvas.audioBufferSize = this.partner.linkedUnit.costLevel;
                    }
                    else {
                        this.partner.linkedUnit.setState(3);
                    }
                    this.partner.carrying = false;
                    this.partner = null;
                    this.setPhase(12);
                    return;
                }
            }
            else if (this.state == 2) {
                // State 2 arrivals branch by faction: faction 2 enters phase 3 with the action
                // timer primed at 1, and faction 11 reports event 7 and drops its partner.
                if (this.faction == 2) {
                    this.setPhase(3);
                    this.actionTimer2 = 1;
                    this.actionBase = this.actionTimer2;
                    return;
                }
                if (this.faction == 11) {
                    this.onState(7);
                    this.partner = null;
                    // cachedUnit must be set here; it links to this unit only if it has no link
                    // yet and this unit's last state was 0.
                    if (Unit.cachedUnit.linkedUnit == null && this.lastState == 0) {
                        Unit.cachedUnit.linkedUnit = this;
                    }
                }
                else if (this.faction == 14) {
                    // A pending faction-14 unit switches to route routeId from its first step and
                    // becomes faction 13, so the next arrival takes the faction-13 branch.
                    if (this.attackPending) {
                        this.routeSteps = Unit.routeTable[this.routeId];
                        this.routeStep = 0;
                        this.faction = 13;
                        this.attackPending = false;
                        return;
                    }
                }
                else {
                    if (this.faction == 13 || this.faction == 1) {
                        this.unlink();
                        // Level progress runs only when allGoalsMet is exactly 1; while enemies
                        // remain, the focus unit enters phase 19 instead.
                        if (GameCanvas.allGoalsMet != 0 && GameCanvas.allGoalsMet == 1) {
                            if (GameCanvas.enemyCount > 0) {
                                GameCanvas.connectionState = GameCanvas.defaultState;
                                Unit.focusUnit.setPhase(19);
                                return;
                            }
                            // levelData holds 30 entries per level, and entry 1 is the score
                            // needed. The level counter is advanced, but a result that is a
                            // multiple of 5 is undone and the method returns, so going from 4 to 5
                            // leaves it at 4, after the score and connection state have already
                            // been cleared.
                            if (GameCanvas.levelScore >= Unit.levelData[GameCanvas.currentLevel4 * 30 + 1]) {
                                GameCanvas.connectionState = 0;
                                GameCanvas.levelScore = 0;
                                if (++GameCanvas.currentLevel4 % 5 == 0) {
                                    --GameCanvas.currentLevel4;
                                    return;
                                }
                                // Loads the next level's values into every unit.
                                for (Unit unit = Unit.units[1]; unit != null; unit = unit.nextUnit) {
                                    // Each state reads its own column of the new level's row,
                                    // stored plus one, so a stored 0 becomes -1: state 3 uses 24,
                                    // states 4 to 9 use 14, 2, 4, 7, 9 and 11 plus columnIndex,
                                    // state 10 uses 18, and state 22 uses 20 plus classIndex.
                                    switch (unit.state) {
                                        case 3: {
                                            unit.rank = Unit.levelData[GameCanvas.currentLevel4 * 30 + 24] - 1;
                                            break;
                                        }
                                        case 4: {
                                            unit.nextWaypoint = Unit.levelData[GameCanvas.currentLevel4 * 30 + 14 + unit.columnIndex] - 1;
                                            break;
                                        }
                                        case 5: {
                                            unit.nextWaypoint = Unit.levelData[GameCanvas.currentLevel4 * 30 + 2 + unit.columnIndex] - 1;
                                            // A non-negative value marks list group 0 to 4,
                                            // matching states 5 to 9.
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(0);
                                                break;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            unit.nextWaypoint = Unit.levelData[GameCanvas.currentLevel4 * 30 + 4 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(1);
                                                break;
                                            }
                                            break;
                                        }
                                        case 7: {
                                            unit.nextWaypoint = Unit.levelData[GameCanvas.currentLevel4 * 30 + 7 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(2);
                                                break;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            unit.nextWaypoint = Unit.levelData[GameCanvas.currentLevel4 * 30 + 9 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(3);
                                                break;
                                            }
                                            break;
                                        }
                                        case 9: {
                                            unit.nextWaypoint = Unit.levelData[GameCanvas.currentLevel4 * 30 + 11 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(4);
                                                break;
                                            }
                                            break;
                                        }
                                        case 10: {
                                            unit.rank = Unit.levelData[GameCanvas.currentLevel4 * 30 + 18] - 1;
                                            break;
                                        }
                                        case 11: {
                                            // The previous level's count is read first; since the
                                            // counter was just raised, that index is at least 0.
                                            // New slots from the old count up to the new count are
                                            // created with build state 0 and their pair copied
                                            // from baseTable: counts 2 to 4 create slots 2 and 3,
                                            // at pairs 4–5 and 6–7.
                                            final int previous = Unit.levelData[(GameCanvas.currentLevel4 - 1) * 30 + 19];
                                            unit.rank = (Unit.activeCount = Unit.levelData[GameCanvas.currentLevel4 * 30 + 19]) - 1;
                                            if (unit.rank >= 0 && Unit.activeCount > previous) {
                                                for (int i1 = previous; i1 < Unit.activeCount; ++i1) {
                                                    createUnit(i1);
                                                    Unit.buildState[i1] = 0;
                                                    Unit.buildSelect[0][i1 << 1] = Unit.baseTable[0][i1 << 1];
                                                    Unit.buildSelect[0][(i1 << 1) + 1] = Unit.baseTable[0][(i1 << 1) + 1];
                                                }
                                            }
                                            break;
                                        }
                                        case 22: {
                                            switch (unit.classIndex) {
                                                case 0: {
                                                    unit.rank = Unit.levelData[GameCanvas.currentLevel4 * 30 + 20] - 1;
                                                    break;
                                                }
                                                case 1: {
                                                    unit.rank = Unit.levelData[GameCanvas.currentLevel4 * 30 + 21] - 1;
                                                    break;
                                                }
                                                case 2: {
                                                    unit.rank = Unit.levelData[GameCanvas.currentLevel4 * 30 + 22] - 1;
                                                    break;
                                                }
                                                case 3: {
                                                    unit.rank = Unit.levelData[GameCanvas.currentLevel4 * 30 + 23] - 1;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    switch (unit.state) {
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9: {
                                            // States 4 to 9 take nextWaypoint as their rank only
                                            // while rank is still -1.
                                            if (unit.rank == -1) {
                                                unit.rank = unit.nextWaypoint;
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    // States 11, 22 and 3 keep their animation; all others
                                    // reselect it through adjustByType using the new rank.
                                    if (unit.state != 11 && unit.state != 22 && unit.state != 3) {
                                        final Animator sprite = unit.sprite;
                                        final int anim = adjustByType(unit, unit.rank, sprite.currentAnim);
                                        unit.sprite.setAnimation(anim, -1);
                                    }
                                }
                                // The five spawn counts come from columns 28, 25, 26, 29 and 27,
                                // in that order, each stored plus one.
                                Unit.spawnCounts[0] = Unit.levelData[GameCanvas.currentLevel4 * 30 + 28] - 1;
                                Unit.spawnCounts[1] = Unit.levelData[GameCanvas.currentLevel4 * 30 + 25] - 1;
                                Unit.spawnCounts[2] = Unit.levelData[GameCanvas.currentLevel4 * 30 + 26] - 1;
                                Unit.spawnCounts[3] = Unit.levelData[GameCanvas.currentLevel4 * 30 + 29] - 1;
                                Unit.spawnCounts[4] = Unit.levelData[GameCanvas.currentLevel4 * 30 + 27] - 1;
                                for (int i = 0; i < 5; ++i) {
                                    // A stored 1 gives count 0 and timer 2, a stored 0 gives -1
                                    // and timer -1, and anything larger gives timer 5.
                                    Unit.cooldownTimers[i] = ((Unit.spawnCounts[i] < 0) ? -1 : ((Unit.spawnCounts[i] == 0) ? 2 : 5));
                                }
                                // The tile layout and list are rebuilt from the new values before
                                // assetsLoaded is set.
                                Unit.mapTiles = collectStars(false);
                                buildList();
                                GameCanvas.assetsLoaded = true;
                                return;
                            }
                        }
                    }
                }
            }
            else if (this.state == 22) {
                // A state-22 unit of faction 2 enters phase 15 with the timer primed, and one of
                // faction 14 enters phase 12 and moves 10 pixels up.
                if (this.faction == 2) {
                    this.setPhase(15);
                    this.actionTimer2 = 1;
                    this.actionBase = this.actionTimer2;
                    return;
                }
                if (this.faction == 14) {
                    this.setPhase(12);
                    this.posY -= 10;
                }
            }
        }
        else {
            // A waypoint was reached with more to come: fetch the next one, then update the
            // heading, and the animation only if the direction changed.
            this.advanceStep();
            final int moveDir2 = this.moveDir;
            this.updateSpeed();
            if (this.moveDir != moveDir2) {
                this.updateAnimation();
            }
        }
    }

    /**
     * In route mode the target is reached only when the pixel position matches exactly. In path
     * mode the tiles must match and queuedAction must lie within the last path length; otherwise
     * the result is false and movement continues.
     */
    private boolean isAtTarget() {
        if (!this.moving) {
            if (this.posX == this.pixelX && this.posY == this.pixelY) {
                return true;
            }
            return false;
        }
        else {
            if (this.linkedIndex != -1 && this.queuedAction >= 0 && this.queuedAction <= this.linkedIndex) {
                if (this.targetCol == this.tileCol && this.targetRow == this.tileRow) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    private void advanceStep() {
        // In route mode the next waypoint id is resolved by findRow to pixels, and its tile is the
        // pixel position divided by 8; with no route nothing changes.
        if (!this.moving) {
            if (this.routeSteps != null) {
                final int waypoint = this.routeSteps[this.routeStep];
                final int[] row = findRow(waypoint);
                this.pixelX = row[0];
                this.pixelY = row[1];
                this.tileCol = this.pixelX / 8;
                this.tileRow = this.pixelY / 8;
                ++this.routeStep;
            }
            return;
        }
        // The focus unit takes the next row of the corner list and aims at its cell centre: tile
        // (3,5) becomes pixel (28,44).
        if (this == Unit.focusUnit) {
            this.tileCol = Unit.lookup[Unit.pathIndex][0];
            this.tileRow = Unit.lookup[Unit.pathIndex][1];
            this.pixelX = (this.tileCol << 3) + 4;
            this.pixelY = (this.tileRow << 3) + 4;
            ++Unit.pathIndex;
            return;
        }
        // Other units step one node toward node 0, never below 0, so at the end they keep aiming
        // at the last node.
        if (this.queuedAction > 0) {
            --this.queuedAction;
        }
        this.tileCol = this.pathFinder.nodeX(this.queuedAction);
        this.tileRow = this.pathFinder.nodeY(this.queuedAction);
        this.pixelX = (this.tileCol << 3) + 4;
        this.pixelY = (this.tileRow << 3) + 4;
    }

    /**
     * In route mode the route ends at the 65535 marker or once routeStep exceeds 5. The focus unit
     * ends when pathIndex reaches pathLen.
     */
    private boolean hasFinishedPath() {
        if (!this.moving) {
            if (65535 == this.routeSteps[this.routeStep] || this.routeStep > 5) {
                return true;
            }
            return false;
        }
        else {
            if (this == Unit.focusUnit) {
                if (Unit.pathIndex >= Unit.pathLen) {
                    return true;
                }
                return false;
            }
            else {
                // Other units finish when they are on target with queuedAction at 0. This check
                // has side effects: it snaps the position, turns off path mode and frees the path
                // finder, so every call on arrival changes state.
                final boolean arrived = this.isAtTarget() && this.queuedAction == 0;
                if (arrived) {
                    this.posX = this.pixelX;
                    this.posY = this.pixelY;
                    this.moving = false;
                    this.pathFinder.setInUse(false);
                }
                return arrived;
            }
        }
    }

    /**
     * Entries after the unit's slot move down one, the tail slot becomes -1, and queueSize drops
     * by one but not below 0; a unit with badge -1 is left alone.
     */
    private static void removeFromQueue(final Unit unit) {
        if (unit.badge == -1) {
            return;
        }
        for (int i = unit.badge; i < Unit.queue.length - 1; ++i) {
            Unit.queue[i] = Unit.queue[i + 1];
        }
        Unit.queue[Unit.queue.length - 1] = -1;
        Unit.queueSize = Math.max(Unit.queueSize - 1, 0);
        unit.badge = -1;
    }
}
