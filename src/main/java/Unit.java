import javax.microedition.lcdui.Graphics;
/**
 * Holds each unit's fields and a large block of static game state shared by all units, and drives
 * the per-tick update of every unit. Units live in four singly linked lists whose heads are in
 * units and whose links run through nextUnit, each list ordered by the cached key in priority.
 * Each tick, tickAllUnits first takes out every unit whose packPosition result has changed and
 * puts it back with insertSorted. It then calls updateUnit on dead units and afterwards on the
 * rest. During that second pass it also tracks a one-time achievement for one level in the static
 * flags grid and records it into the player stats once.
 */
final class Unit
{

	private static final int STATE_DEAD = 25;										// state for dead units

	/**
	 * Heads of the four unit lists, which tickAllUnits walks at indices 0 through 3. An empty list
	 * is a null head, and every loop simply skips it.
	 */
										/**
										 * Heads of four lists joined through nextUnit and prevLink. A null head means the list is
										 * empty.
										 */
										/**
										 * Heads of four singly linked lists chained through nextUnit; updateRecruitButton walks all
										 * four to reach every unit.
										 */
										/**
										 * Slot 1 holds the head of the list of live pieces, linked through nextUnit; every drop and
										 * item search walks the list starting from units[1].
										 */
										/**
										 * Slot 1 is used as the head of a linked list that paint() walks through nextUnit.
										 */
										/**
										 * units[1] is the head of a list linked through nextUnit; the level-advance loop walks every
										 * unit from it.
										 */
										// 字段
	static Unit[] units = new Unit[4];
	public static int screenState;
	/**
	 * Indexed by classIndex of type-22 units, which copy their player-stat rank here, so that
	 * index must be 0 to 3.
	 */
	public static int[] levelScores = new int[4];
	private boolean autoRemove;
	private boolean animating;
	private boolean dirty = false;
	private int elapsed = 0;
	/**
	 * Per-form helper pieces: a target of form 5 calls playerUnit, form 7 calls enemyUnit, form 8
	 * calls hovered and form 10 calls focusUnit2. Each is called only while it is not moving and
	 * its heldIndex is -1.
	 */
	static Unit playerUnit;
	static Unit enemyUnit;
	static Unit selected;
	static Unit focusUnit2;
	static Unit currentUnit;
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
	/**
	 * Units in state 21 are appended here by updateBounds while drawDepth is below the array
	 * length; updateMovement scans entries until the first null and tests each one's box against
	 * moving units.
	 */
	static Unit[] drawQueue;
	static int drawDepth;
	/**
	 * Set when a drag grabs or moves a form 2 piece; binding at the end of the target branch
	 * requires it.
	 */
	static boolean flagged;
	/**
	 * Pairs of (groupId, flag). While the first entry is non-zero, a matching unit in states 5 to
	 * 9 is drawn with flag 11 set instead of being painted normally.
	 */
	/**
	 * Despite the name, this holds obstacle rectangles packed as x, y, width, height at indices
	 * i<<2 to (i<<2)+3. Only the first collisionCount entries are read, and 40 ints hold at most
	 * 10 rectangles.
	 */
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
	boolean active;
	boolean attacking2;
	boolean hasBonus;
	/**
	 * groupId of the target that claimed this helper, or -1 while the helper is free to be called.
	 */
	private int heldIndex;
	int anchorId;
	int lastHit;
	int frameIndex2;
	private int rankOrder = 0;
	/**
	 * Index 0 is true while the button is pressed with the pointer inside it; index 1 is set on a
	 * release inside and cleared only when it leads to a recruit.
	 */
	/**
	 * Only index 0 is read here. It picks button frame 16 over 15 when the unit can be bought.
	 */
	private boolean[] aimFlags = new boolean[2];
	/**
	 * Counts units of the watched class on stage 1, and serves as the write index into allUnits on
	 * stage 5; setPhase(13) decrements it again for stage 1.
	 */
	private static int sortKey;
	/**
	 * Scanned on level index 5 to count pieces whose partner has form 9, and emptied once three
	 * are found.
	 */
	public static Unit[] allUnits;
	/**
	 * Recounted from zero on every level 5 frame of a form 2 piece, so it never carries over
	 * between frames.
	 */
	private static int tickCounter;
	/**
	 * Has one row for each unit state 5 through 8 and one column for each columnIndex value, 0 or
	 * 1. Each cell holds whether the last unit seen in that state and column had rank at least 2.
	 * Because it is static, it carries over between ticks and between lists, and it is only
	 * written while the achievement check in tickAllUnits runs.
	 */
	private static boolean[][] flags = new boolean[4][2];
	public static boolean gameOver;
	public static boolean waveActive;
	public static int[] columnX;
	private int comboCount;
	/**
	 * Set while the shake animation on sprite 24 is running. paint() clears it once drawBar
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
	 * adjustSpeed keeps this between 0 (1 when armored) and 5; onState(8) scales the reward by it.
	 */
	private int attackPriority;
	/**
	 * A nonzero value starts the popup. -1 selects the collected variant. The value returns to 0
	 * when the popup ends.
	 */
	private int pendingAction;
	private boolean charging;
	private boolean flashing;
	private int cooldownTicks;
	int dragOffset;
	private boolean hasStopped;
	private boolean facingLeft;
	private int lastActionTime;
	private int actionTimer;
	private boolean hasTarget;
	private boolean wasBlocked;
	static boolean frozen;
	private int frameIndex;
	private boolean hasGoal;
	private boolean armored;
	private boolean atEnd;
	private boolean fast;
	private boolean attackReady;
	/**
	 * When the popup finishes, a set hasItem is cleared and turned into hitFlag.
	 */
	private boolean hasItem;
	private boolean hitFlag;
	/**
	 * Status of each item kind, indexed by itemRows[row][0]. 0 means a fresh item at the first
	 * price; 2 or 3 use the replacement price; 2 for kind 4, or 5 for the others, means the item
	 * is maxed out.
	 */
	/**
	 * One value per item slot, with -1 meaning the slot is absent; updateMenu moves 0 to 2 and 2
	 * or 3 to 5, and columns 37 to 41 of playerStats mirror these values.
	 */
	/**
	 * Derived from spawnCounts when a level loads: -1 when the count is negative, 2 when it is
	 * zero, otherwise 5.
	 */
	static int[] itemStatus = new int[5];
	private static int[] spawnCounts = new int[5];
	/**
	 * Per item kind. A kind whose status is 2 can only be bought while its entry here is true.
	 */
	/**
	 * drawItemMenu lets a slot whose timer is 2 open the dialog only when this flag is set for
	 * that slot.
	 */
	static boolean[] unlocked = new boolean[5];
	/**
	 * One row per shop slot: [0] is the item kind and [1] its upgrade level. Both feed the icon
	 * frame kind * 6 + level.
	 */
	/**
	 * Result of collectItems, stored when a form 16 piece is tapped and passed to drawItemMenu
	 * while its gauge runs.
	 */
	static int[][] itemRows;
	/**
	 * Gauge state driven by stepGauge. Filling stops when gaugeFill is 56 and panelLift equals
	 * gaugeMax. Draining stops when gaugeFill is 0 and panelLift equals gaugeMax >> 1, e.g. 50 for a
	 * gaugeMax of 100 or of 101.
	 */
	/**
	 * Ranges from 0 to 56 in steps of 8; it is also the gap added between items in drawItemMenu.
	 */
	private static int gaugeFill;
	/**
	 * Vertical lift of the item panel; stepGauge keeps it between gaugeMax / 2 and gaugeMax.
	 */
	static int panelLift;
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
	/**
	 * -1 until an item is picked; otherwise the picked item's category, which also picks particle
	 * frames (commandType * 4 onward).
	 */
	static int commandType;
	private static int gaugeMax = 0;
	public static boolean finishedWave;
	/**
	 * Horizontal centre of each shop slot. It is indexed by the same row as itemRows, so it needs
	 * at least as many entries.
	 */
	public static int[] laneX;

	/**
	 * Per item kind: [0] is true while its buy button shows as pressed, and [1] is set when a
	 * release lands inside the button. [1] is consumed in the same frame.
	 */
	private static boolean[][] selectedFlags = new boolean[5][2];
	/**
	 * Each row is {x, y, frame} for one of the eight particles.
	 */
	private static int[][] particles = new int[8][3];
	public static boolean particlesInit;
	static int activeCount2 = 0;
	/** Spawn coordinate pairs. */
	/**
	 * Four x,y pairs (even index x, odd index y) of anchor points, filled when a type-10 unit is
	 * created.
	 */
	private static int[] rowWidths = new int[8];
	static boolean inSpawn;
	private Unit hovered2;
	private int spawnTimer;
	private static int activeCount = 0;
	/** Build-cell base coordinates. */
	/**
	 * Eight entries per row, read as four pairs at indices i<<1 and (i<<1)+1; when new build slots
	 * open, a slot's pair is copied into buildSelect.
	 */
	/**
	 * Holds four x,y pairs, filled for type-11 units and then copied into buildSelect when their
	 * rank is non-negative.
	 */
	static int[][] baseTable = {{-1, -1, -1, -1, -1, -1, -1, -1}};
	/**
	 * Saved x and y of each form 25 item at index (groupId - 800) * 2 and the index after it; the
	 * eight entries cover groupIds 800 to 803, matching the four entries of buildState.
	 */
	/**
	 * One row of x,y pairs indexed by (groupId - 800) << 1. The 8 ints give 4 pairs, matching
	 * markerFrames, so groupId must lie in 800..803.
	 */
	/**
	 * Current x, y pairs of the build cells, laid out like baseTable and copied back from it
	 * whenever a cell is reset.
	 */
	static int[][] buildSelect = {{-1, -1, -1, -1, -1, -1, -1, -1}};
	/**
	 * Frame numbers drawn from sprite 19 on the upgrade panel. The entry for rank -1 is set to 3,
	 * and entries up to the current rank are set to 0.
	 */
	/**
	 * Set to 2 for a form 25 item once it is attached to a form 2 piece; indexed by groupId - 800.
	 */
	/**
	 * One entry per slot unit; a type-11 unit resets the first rank+1 entries, so its rank must
	 * stay below 4.
	 */
	static int[] buildState = new int[4];
	public static boolean[] touchFlags = {false, false, false, false};
	public static boolean[] fireFlags = {false, false, false, false};
	public static short[] spriteIds = {121, 122, 123, 124};
	public static boolean[] hoverFlags = new boolean[5];
	public static boolean[] enabledSlots = new boolean[5];
	public static short[] sortOrder = {125, 126, 127, 128, 129};
	public static boolean[] armedFlags = new boolean[4];
	public static boolean[] levelUnlocked = new boolean[4];
	public static short[] frameIds = {130, 131, 132, 133};
	public static boolean[] buttonDown = new boolean[2];
	public static boolean[] canRecruit = new boolean[2];
	public static short[] nameCodes = {134, 135};
	public static boolean[] spawnFlags = new boolean[3];
	public static boolean[] buttonFlags = new boolean[3];
	public static short[] iconIds = {136, 137, 138};
	/**
	 * A negative rank selects caption string 140 instead of 139. rank also offsets the cost string
	 * indices, and each state has its own maximum at which the price panel is hidden.
	 */
	int rank;
	int lastFrameIndex;
	/** True while rank is below capacity. */
	boolean canRecruit2;
	private int capacity;
	int nextWaypoint;
	static boolean menuOpen;
	static Unit focus;
	private static int menuSlot;
	static String label;
	static short[] labelGlyphs = null;
	/**
	 * Index 0 is the pressed highlight while the finger is down; index 1 marks a release inside
	 * the button and is cleared once handled.
	 */
	private static boolean[] okPressed = new boolean[2];
	private static boolean[] cancelPressed = new boolean[2];
	/**
	 * Hit box relative to posX and posY as x offset, y offset, width and height; updateBounds
	 * refreshes it before each frame's boxes are built.
	 */
	/**
	 * Holds an x,y offset and a width,height relative to posX,posY. It is used to build the unit
	 * rectangle for obstacle clipping.
	 */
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
	 * Column and row handed to handleTouch: first the start tile with argument 0, then the goal
	 * tile with argument 1, after which computePath runs.
	 */
	/**
	 * tilePos is the touched cell; lastTouch is the search start (paired with dragDir) and
	 * prevTouch the search goal, with -1 meaning not set.
	 */
	/**
	 * Tile column and row, in 8-pixel cells on a 100 by 60 grid, that handleTouch reads; it is set
	 * just before each call.
	 */
	private int[] tilePos;
	/**
	 * Compared with a new goal in tilePos; a helper that finds no path but already has this goal
	 * is put in phase 12.
	 */
	private int[] lastTouch;
	/**
	 * For types 2, 3 and 22 both start at -1, meaning no earlier touch has been recorded.
	 */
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
	 * Result of computePath: -1 keeps a helper or focusUnit from starting, and a faction 11 piece
	 * starts only when it is positive. The value becomes queuedAction when a move starts.
	 */
	/**
	 * Holds the node count from the last search, and -1 after any touch or resetTouch; isAtTarget
	 * only accepts a tile match while it is set.
	 */
	private int linkedIndex;
	private PathState pathFinder;
	int bonusValue;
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
	/**
	 * The drawBar duration is (500 * speedDen) / speedDivisor. For example, speedDen 1 and
	 * speedDivisor 2 give 250. The divisor must not be zero.
	 */
	private int speedDivisor = 1;
	private int speedDen = 1;
	private int speed;
	/**
	 * Grows by cursorOffset on each frame that drawBar is unfinished, and returns to 0 once it
	 * reports done.
	 */
	private int moveAccumulator = 0;
	private boolean isBlocked;
	/**
	 * Group ids waiting for focusUnit, filled from index 0 up to queueSize. The piece whose
	 * groupId is queue[0] is the one focusUnit heads for.
	 */
	/**
	 * queue slots are shifted left on removal with -1 filling the tail, and badge holds a unit's
	 * slot index or -1 when it is not queued.
	 */
	static int[] queue;
	static int queueSize;
	/**
	 * Index of this piece in queue, or -1 when it is not queued; it is searched for again if the
	 * queue shifts.
	 */
	int badge;
	private boolean carrying;
	boolean moving;
	/**
	 * Waypoint ids resolved by findRow; hasFinishedPath ends the route at the 65535 marker or once
	 * routeStep passes 5.
	 */
	private int[] routeSteps;
	private int routeStep;
	/**
	 * Waypoint rows of the form [x, y, id], 100 of them, searched by id in findRow.
	 */
	static int[][] statTable1;
	/**
	 * Route rows of 8 ints: column 0 is the starting waypoint id and column 7 is the slot index
	 * the route belongs to; only the first stepCount rows are scanned.
	 */
	static int[][] statTable2;
	/**
	 * Only the first tableCountA rows are picked from, by setTable(1) and setPhase(13).
	 */
	static int[][] routeTable;
	/**
	 * Only the first difficulty rows are picked from, by setTable(2).
	 */
	static int[][] statTable3;
	/**
	 * Up to six ids read by a form 12 piece. An entry equal to 0xffff marks where the used entries
	 * end, and findRow turns the chosen id into a pixel position.
	 */
	static int[] hpValues;
	static int[] speedValues;
	static int[] damageValues;
	static int[] rangeValues;
	static int[] costValues;
	static int tick;
	static int countA;
	static int difficulty;
	static int layoutMode;
	/**
	 * Ten slot units; a null entry is free, and a unit with no linkedUnit and rank >= 0 counts as
	 * idle.
	 */
	static Unit[] pendingUnits;
	static int levelIndex;
	private int tableIndex;
	/**
	 * Side output of findIdleUnit: the slot index of the unit it returned, or 0 when none was
	 * found; setTable(0) reads it.
	 */
	private static int nextId;
	/**
	 * Cleared once a linked pair has been spawned, which turns off the wave-end lookup in later
	 * spawn(-11) calls.
	 */
	static boolean trackEnabled = true;
	static int[] spawnWeights;
	static int[] unitData = {9, 5, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 6,
			2, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 7, 2, 2, 2, 1, 0, 1,
			1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8, 2, 2, 2, 2, 0, 2, 1, 0, 0, 0, 0, 0,
			2, 1, 0, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 9, 2, 2, 2, 2, 0, 2, 2, 0, 0, 0, 0, 0, 2, 2, 0, 0, 1, 2,
			0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 6, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
			0, 0, 0, 0, 9, 7, 2, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8,
			2, 2, 2, 1, 0, 1, 1, 1, 1, 0, 0, 0, 2, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 9, 2, 2, 2, 2, 0, 2,
			1, 1, 1, 0, 0, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2, 2, 0, 2, 2, 2, 2, 0, 0, 0,
			2, 2, 2, 0, 2, 3, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 7, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0,
			0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8, 2, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0,
			0, 0, 0, 0, 9, 9, 2, 2, 2, 1, 0, 2, 1, 1, 1, 0, 0, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 9, 10,
			2, 2, 2, 2, 0, 2, 2, 2, 1, 0, 0, 0, 2, 2, 1, 0, 1, 3, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 11, 2, 2, 2, 2, 0, 2,
			2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 2, 3, 1, 1, 0, 0, 2, 0, 1, 0, 1, 1, 9, 8, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0,
			1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 9, 2, 1, 2, 1, 0, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1,
			1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2, 2, 0, 2, 1, 1, 1, 1, 0, 0, 2, 2, 0, 0, 1, 2, 1, 1, 0, 0, 2, 0,
			1, 0, 0, 1, 9, 11, 2, 2, 2, 2, 1, 2, 1, 2, 1, 1, 1, 0, 2, 2, 1, 0, 1, 2, 1, 1, 0, 0, 2, 0, 1, 0, 0, 1, 9,
			12, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 0, 2, 2, 2, 0, 2, 3, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 9, 1, 1, 1, 1, 0,
			1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 10, 2, 1, 2, 1, 0, 1, 1, 1, 1, 1, 0,
			0, 2, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 11, 2, 2, 2, 2, 1, 2, 1, 1, 1, 1, 1, 0, 2, 1, 1, 0, 1,
			2, 1, 1, 0, 0, 2, 0, 1, 0, 0, 1, 9, 12, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 1, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2,
			1, 1, 0, 1, 1, 9, 13, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 2, 1, 1, 1, 1, 1, 9,
			10, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 11, 2, 2, 2, 1,
			0, 2, 1, 2, 1, 2, 1, 0, 2, 1, 1, 0, 1, 1, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 12, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2,
			2, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 13, 3, 3, 2, 2, 2, 3, 2, 3, 2, 2, 2, 1, 2, 2, 2, 2,
			2, 2, 1, 1, 1, 0, 2, 1, 1, 1, 1, 1, 9, 14, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 2, 3, 2, 2, 1, 1,
			3, 1, 1, 1, 1, 1, 9, 11, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2,
			9, 12, 2, 1, 2, 1, 0, 2, 1, 2, 1, 2, 1, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 2, 0, 0, 2, 9, 13, 2, 2, 2,
			2, 1, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2, 2, 2, 0, 2, 2, 9, 14, 3, 3, 2, 2, 2, 3, 2, 3, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 1, 1, 1, 3, 2, 2, 2, 2, 2, 9, 15, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 4, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 9, 12, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0,
			0, 1, 0, 2, 0, 0, 2, 9, 13, 2, 2, 2, 1, 0, 2, 1, 2, 1, 2, 2, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 2, 2, 0, 2,
			2, 9, 14, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 0, 2, 3, 1, 1, 0, 0, 3, 2, 2, 2, 2, 2, 9, 15, 3, 3,
			2, 2, 2, 3, 2, 3, 2, 3, 2, 2, 2, 2, 2, 2, 3, 4, 1, 1, 1, 1, 3, 2, 2, 2, 2, 2, 9, 16, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2};
	static int[] waveSchedule = {0, 1, 0, 20, 0, 0, 2, 60, 0, 2, 0, 100, 1, 5, 0, 30, 1, 3, 1, 60, 1, 4, 0, 100, 2, 7, 0, 30, 2, 11, 0, 60, 2, 6, 0, 100, 3, 1, 2, 30, 3, 9, 0, 70, 3, 8, 0, 100, 4, 5, 1, 30, 4, 9, 0, 60, 4, 10, 0, 100, 5, 0, 0, 30, 5, 16, 0, 60, 5, 17, 0, 100, 6, 0, 0, 30, 6, 16, 0, 60, 6, 17, 0, 100, 7, 0, 0, 30, 7, 16, 0, 60, 7, 17, 0, 100,};

	/**
	 * Link to the following unit in the same list, or null at the end. tickAllUnits also reuses it
	 * to chain moved units onto a temporary stack.
	 */
	Unit nextUnit;
	private Unit prevLink;
	/**
	 * Second piece that is grabbed, moved, bound and killed together with this one.
	 */
	private Unit owner;
	private int sideIndex;
	private int segmentCount;
	int classIndex;
	/**
	 * Index of the list the unit is in, or -1 while it is in none.
	 */
	private int slotIndex = -1;
	/**
	 * Compared with STATE_DEAD to choose which update pass handles the unit. During the
	 * achievement check, values 5 through 8 select a row of flags.
	 */
	int state;
	int posX;
	int posY;
	/**
	 * Set to 1000 while the piece is held, and restored from actionBase on release or binding.
	 */
	int actionTimer2;
	int actionBase;
	/**
	 * tickAllUnits uses this as the column index into flags, so it has to be 0 or 1 for any unit
	 * in states 5 through 8 while that check runs.
	 */
	int columnIndex;
	/**
	 * Signed per-axis speed; updateSpeed only writes an axis when the tile and target differ on it
	 * or it is the chosen axis, so the other axis can keep a value from an earlier call.
	 */
	private int dirDeltaX;
	private int dirDeltaY;
	/**
	 * packPosition() cached when the unit was inserted.
	 */
	private int priority;					// last packed position, used as sort key
	private int costLevel;
	/**
	 * Set on a form 2 piece when a form 25 item attaches to it. The next qualifying tap on its
	 * target clears the flag instead of queuing the target.
	 */
	private boolean marked;
	int groupId;
	/**
	 * cellX is the count of entries a search must leave in the list, cellY caps cellIndex before
	 * phase 11, and cellIndex grows by one in setState(4); scene 44 uses 2 in place of both cellX
	 * and cellY.
	 */
	private int cellX;
	private int cellY;
	private int cellIndex;
	/**
	 * Pairs of classIndex and costLevel written at index bitPos * 2 each time a faction 11 piece
	 * completes, so bitPos counts the stored pairs.
	 */
	/**
	 * Two ints per spawned unit, indexed by shotCount << 1; spawn writes -1 into the even
	 * entry.
	 */
	static int[] pathCosts;
	/**
	 * Main animator; its finished state drives many phase changes, and it is not advanced while
	 * this piece is the one being dragged.
	 */
	SoundPlayer sprite;
	private SoundPlayer animLegs;
	private SoundPlayer animArms;
	private SoundPlayer animBody;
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
	private int hitTimer;
	private int hitCount;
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
	/**
	 * The bit this unit holds in slotMask, or -1 when it holds none.
	 */
	private int lastState = -1;
	int action;
	private int mode;
	/**
	 * Current index into listEntries; a negative value makes computeNext start searching at 0.
	 */
	private int lastTileX;
	boolean idle;
	int subtype;
	private int phaseTicks;
	private static int sharedCounter = 0;
	/**
	 * Steps 0, 1 and 2 select which animation a state-10 unit plays. Any other value leaves its
	 * animation target unchanged.
	 */
	static int introStep = 0;
	private static int[][] rankTable = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1500, 3000, 5000, 77777}, {200, 1000, 2500, 77777}, {200, 1000, 4000, 77777}, {800, 1500, 5000, 77777}, {800, 1500, 4000, 77777}, {800, 2000, 5000, 77777}, {800, 2000, 4000, 77777}, {1000, 2000, 4000, 7000, 777777}, {200, 600, 1000, 1500, 77777},};
	// Prices per item row: first column for a fresh item, second for a replacement.
	/**
	 * Costs per item slot: column 0 applies when the slot's timer is 0, column 1 when it is 2 or
	 * 3.
	 */
	private static int[][] itemPrices = {{1000, 3000}, {1500, 4000}, {1000, 2000}, {2000, 2000}, {2800, 7777},
	};
	/**
	 * Read by tableValueFor for form 22 pieces as [classIndex][rank + 1], so rank -1 takes the
	 * first column and rank 0 the second.
	 */
	private static int[][] waveTable = {{2500, 5000}, {4000, 6000}, {3000, 5000}, {3000, 4000}, };
	static int[] listEntries;
	static int listCount;
	static int flagCount;
	/**
	 * Count of times this unit reached aimY by its own search; a negative value means it has not
	 * been started.
	 */
	private int extraValue;
	/**
	 * Starts at flagCount and drops by one each time aimY is reached; when it equals cellY minus
	 * cellIndex, complete is set.
	 */
	private int aimX;
	/**
	 * Last list index sharing the type of the first flagged candidate after projectIndex, or -1.
	 */
	private int aimY;
	private boolean finished;
	private int movePower;
	/**
	 * -1 is idle, 0 fades the popup in, 1 holds it, and 2 raises and fades it out.
	 */
	/**
	 * -1 for none, 0 after a nonzero adjustSpeed, 1 after the reward in onState(8).
	 */
	private int popupState = -1;
	/**
	 * Counts paint calls within the current popup phase and is reset to 0 on each phase change.
	 */
	private int moveTimer = 0;
	private boolean attackPending;
	private int routeId;
	private int[] pendingPath;
	/**
	 * Set from listType when a type -20 or -10 record is created, just before buildLine reads
	 * them.
	 */
	private static int modeParamA;
	private static int modeParamB;
	static int aiSeed;
	/**
	 * Bit set of slots held by faction 11 pieces, one bit per lastState. A piece clears its bit
	 * when it completes or dies, and a faction 11 piece of form 3 ends once every bit is clear.
	 */
	/**
	 * Bits 0 to 3 are claimed by units through pickBit.
	 */
	static int aiTurn;
	/**
	 * Five-entry lines filled by buildLine: four coordinates along the line, then the fixed
	 * coordinate.
	 */
	private static int[] unitOrder;
	private static int[] scratch;

	/**
	 * Re-sorts each unit list by packed position, then updates dead units
	 * first and all other units after them.
	 */
	static void tickAllUnits()
	{
		// Each list is handled completely, with the resort and both update passes, before the next
		// list starts. So every unit in list 0 is updated before any unit in list 3 is resorted.
		for (int i = 0; i < 4; i++)
		{
			// collect units whose packed position changed
			Unit head = null;
			for (Unit u = units[i]; u != null; )
			{
				// The successor must be read before the unit is touched, because its nextUnit is
				// overwritten below when it joins the temporary stack.
				Unit next = u.nextUnit;
				int newPos = u.packPosition() ;
				// A unit whose key is unchanged keeps its place, so only moved units are
				// reinserted. For example, a unit with priority 40 whose packPosition now returns
				// 52 caches 52, is unlinked and is pushed onto the stack.
				if (newPos != u.priority)
				{
					u.priority = newPos;
					u.unlink();
					// Pushing onto head builds a stack, so units come off it in the reverse of the
					// order they were found. Where each one ends up is decided by insertSorted
					// from its new priority.
					u.nextUnit = head;
					head = u;
				}
				u = next;
			}
			// put them back in sorted order
			while (head != null)
			{
				// Save the link before insertSorted places the unit into units[i], since that may
				// relink it.
				Unit next = head.nextUnit;
				insertSorted(head, i);
				head = next;
			}
			// dead units are updated first
			for (Unit u2 = units[i]; u2 != null; )
			{
				// Read ahead before updateUnit so the walk continues from the saved successor
				// even if the update relinks or removes this unit.
				Unit next = u2.nextUnit;
				if (u2.state == STATE_DEAD)
				{
					u2.updateUnit();
				}
				u2 = next;
			}
			for (Unit u3 = units[i]; u3 != null; )
			{
				Unit next = u3.nextUnit;
				// Skipping dead units here keeps them from being updated twice in one tick. A unit
				// that left STATE_DEAD during the first pass is updated again here. A unit that
				// becomes dead during this pass is not revisited.
				if (u3.state != STATE_DEAD)
				{
					u3.updateUnit();
				}
				// The achievement check runs after every unit's update, but only outside game
				// modes 0 and 1, only on level index 2, and only until achievement 2 has been
				// recorded.
				if (GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0 && GameCanvas.levelIndex == 2 && !GameCanvas.achieved[2])
				{
					switch (u3.state)
					{
						case 5:
						case 6:
						case 7:
						case 8:
							// Every unit in states 5 to 8 overwrites its cell. So a later unit in
							// the same state and column with rank below 2 clears a cell that an
							// earlier unit set.
							flags[u3.state - 5][u3.columnIndex] = u3.rank >= 2;
							break;
						default:
							break;
					}
					// cc counts the states among 5 through 8 that have a qualifying unit in either
					// column, and it reaches 4 only when all four are covered. For example, rank-2
					// units in states 5, 6 and 7 in column 0 plus a rank-3 unit in state 8 in
					// column 1 give four rows with a true cell, so cc is 4.
					int cc = 0;
					for (int j = 0; j < flags.length; j++)
					{
						if (flags[j][0] || flags[j][1])
						{
							cc++;
						}
					}
					// The gameState and dialogOpen conditions can hold the award back. Because
					// flags keep their values, a later unit's check in this tick or a later tick
					// can still grant it.
					if (cc >= 4 && GameCanvas.gameState > 3 && !GameCanvas.dialogOpen && !GameCanvas.achieved[2])
					{
						GameCanvas.dialogOpen = true;
						// Setting achieved[2] makes the outer condition false, so the award is
						// written and saved only once.
						GameCanvas.achieved[2] = true;
						GameCanvas.playerStats[GameCanvas.currentLevel3][384] = 1;
						// gamesPlayed is incremented before it is stored, so the stats row gets
						// the new count. Both stat cells are updated before saveSlot writes the
						// slot for currentLevel3.
						GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
						GameCanvas.saveSlot(GameCanvas.currentLevel3);
					}
				}
				u3 = next;
			}
		}
	}

    // Fields that only the merged pieces declare

	static Unit lastTouched;

    /**
     * Piece sent along computed paths toward the piece whose groupId heads queue. Phase 19 is set
     * on it once the goal total is met, and a slot piece completes only while its faction is 11.
     */
    static Unit focusUnit;

    static Unit hovered;


    // ---- from Unit.2.java ----
/*
 * Draws, updates and links the game's units and the menu panels built on them. Units live in four
 * doubly linked lists (units), each sorted by packPosition(). Units are added by insertSorted,
 * taken out by unlink, and all are released by releaseAll. Once per frame, refreshTimers repaints
 * the background and the units whose actionTimer2 is -1. updateAll then walks every list. During
 * play it paints and updates units; on screens 41 and 42 it draws the upgrade and item-shop panels
 * and reads touch input for them. The shared static flags (buttonFlags, canRecruit, enabledSlots,
 * levelUnlocked, selectedFlags) decide which of those panels appear.
 */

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
                            currentUnit.render();
                            // State 9 also drives its linked unit. When that unit's action is 2,
                            // frames 2 and badge + 3 of sprite 28 are overlaid at this unit's
                            // position, but only if the badge is non-negative.
                            if (currentUnit.state == 9 && currentUnit.linkedUnit != null) {
                                currentUnit.linkedUnit.render();
                                if (currentUnit.badge >= 0 && currentUnit.linkedUnit.action == 2) {
                                    GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, 2, currentUnit.posX,
                                            currentUnit.posY, 0, 0, 0);
                                    GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, currentUnit.badge + 3,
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
                            if (1 == unit.rankOrder && activeUnit == null && unit.active) {
                                unit.animBody.x = unit.posX;
                                unit.animBody.y = unit.posY;
                                unit.animBody.draw();
                                if (unit.animBody.isFinished())
                                    unit.rankOrder = 0;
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
                            int j1 = rankTable[unit.state][unit.rank + 1];
                            if (unit.rank == -1)
                                buildState[0] = 3;
                            else
                                for (int j2 = 0; j2 < unit.rank + 1; j2++)
                                    buildState[j2] = 0;

                            // Ranks 1 and up draw activeCount frames, each shifted left by
                            // activeCount * 8. Ranks -1 and 0 draw the single frame buildState[0].
                            if (unit.rank != -1 && unit.rank != 0) {
                                for (int l2 = 0; l2 < activeCount; l2++)
                                    GameCanvas.sprites[19].drawFrameInternal(GameCanvas.screenGraphics, buildState[l2],
                                            GameCanvas.dataTable14[l2] - (activeCount << 3), 220, 0, 0, 0);

                            } else {
                                GameCanvas.sprites[19].drawFrameInternal(GameCanvas.screenGraphics, buildState[0],
                                        GameCanvas.dataTable14[0], 220, 0, 0, 0);
                            }
                            // Rank 3 is the top. It shows frame 2 of sprite 37 instead of the
                            // price, label and button.
                            if (unit.rank < 3) {
                                // Operator order makes this 417 + ((rank + 1) << 1); for example,
                                // rank 0 gives label 419 and icon key 420.
                                int l4 = 417 + (unit.rank + 1 << 1);
                                int j5 = readPercentValue(l4 + 1);

                                GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics,
                                        GameCanvas.formatMoney(j1), GameCanvas.dataTable14[0] + 20, 280, 3);

                                GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics,
                                        GameCanvas.getStringAt(l4), GameCanvas.dataTable14[0] + 20, 326, 3);
                                if (j5 != -1)
                                    GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, j5,
                                            GameCanvas.dataTable14[0] + 20, 358, 0, 0, 0);

                                // Text 139 is shown once the unit has a rank of 0 or more, and
                                // text 140 at rank -1.
                                String s1 = unit.rank >= 0 ? GameCanvas.getStringAt(139) : GameCanvas.getStringAt(140);
                                // Button frame 15 is ready, 16 is pressed (aimFlags[0]) and 17 is
                                // disabled. It is enabled only when canRecruit2 is set and
                                // money has reached the cost.
                                GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics,
                                        unit.canRecruit2 && GameCanvas.money >= j1
                                                ? (unit.aimFlags[0] ? 16 : 15) : 17,
                                        GameCanvas.dataTable14[0] + 20, 398, 0, 0, 0);

                                GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, s1,
                                        GameCanvas.dataTable14[0] + 20, 398, 3);
                            } else {
                                GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2,
                                        GameCanvas.dataTable14[0] + 20 + 16, 325, 0, 0, 0);
                            }
                            // Draws the current screen's sprite over the panel, advanced by
                            // cursorOffset each frame.
                            if (unit.autoRemove && GameCanvas.currentScreen != null) {
                                GameCanvas.currentScreen.sprite.x = GameCanvas.dataTable14[0] + 20;
                                GameCanvas.currentScreen.sprite.y = 244;
                                GameCanvas.currentScreen.sprite.update(GameCanvas.cursorOffset);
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
                            int ai[][] = itemRows;
                            // One slot per itemRows row. ai[i1][0] is the item kind and ai[i1][1]
                            // its level.
                            for (int i1 = 0; i1 < ai.length; i1++) {
                                int price = 0;
                                int priceColumn = -1;
                                boolean flag2 = false;
                                // Status 0 uses the first price and sets the highlight flag.
                                // Statuses 2 and 3 use the replacement price. For example, kind 1
                                // costs 1500 fresh and 4000 when replaced.
                                if (itemStatus[ai[i1][0]] == 0) {
                                    priceColumn = 0;
                                    flag2 = true;
                                } else
                                    if ((itemStatus[ai[i1][0]] == 3) || (itemStatus[ai[i1][0]] == 2))
                                        priceColumn = 1;
                                final int k3;
                                if (ai[i1][0] == 4)
                                    k3 = 2;
                                else
                                    k3 = 5;
                                // A maxed item skips the price lookup and shows frame 2 of sprite
                                // 37 instead of the price, label and button.
                                final boolean flag123 = itemStatus[ai[i1][0]] == k3;
                                if (!flag123) {
                                    price = itemPrices[ai[i1][0]][priceColumn];
                                }
                                final boolean hasUpgrade = ai[i1][1] > 0;
                                // For example, kind 2 at level 1 gives icon frame 13.
                                final int id = (ai[i1][0] * 6) + ai[i1][1];
                                // Statuses 0 and 3 can always be bought; status 2 only when the
                                // kind is unlocked.
                                boolean flag4 = ((itemStatus[ai[i1][0]] == 0) || (itemStatus[ai[i1][0]] == 3)
                                        || ((itemStatus[ai[i1][0]] == 2) && unlocked[ai[i1][0]]));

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
                                            // money must reach the price. Only the button
                                            // purchase plays sound 18; a tap on the icon buys
                                            // silently.
                                            if (GameCanvas.money >= price) {
                                                GameCanvas.playSfx(18);
                                                setPending(null, true, ai[i1][0]);
                                            }
                                            selectedFlags[ai[i1][0]][1] = false;
                                        }
                                        if (GameCanvas.consumeTap(ai3[4], ai3[5], ai3[6], ai3[7])
                                                && GameCanvas.money >= price)
                                            setPending(null, true, ai[i1][0]);
                                        // needsRedraw2 cancels any pressed look.
                                        if (GameCanvas.needsRedraw2)
                                            selectedFlags[ai[i1][0]][0] = false;
                                    }
                                }
                                GameCanvas.sprites[16].drawFrameInternal(GameCanvas.screenGraphics, id, laneX[i1], 200, 0, 0,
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
                                    final int imageId = readPercentValue(id2 + 1);

                                    GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics,
                                            GameCanvas.formatMoney(price), laneX[i1], 250, 3);

                                    // The label wraps to the width of button frame 15.
                                    final int ay = GameCanvas.sprites[13].getFrameWidth(15);
                                    label = GameCanvas.getStringAt(id2);
                                    final int ai4 = GameCanvas.sprites[153].getAscentScaled();
                                    labelGlyphs = GameCanvas.sprites[153].wrapText(label, ay, false);
                                    // Sprite 153's spacing is set to 18 only for this label and
                                    // restored afterwards, so later text from the same sprite
                                    // keeps its own spacing.
                                    GameCanvas.sprites[153].lineHeight = 18;

                                    GameCanvas.sprites[153].drawWrappedText(GameCanvas.screenGraphics, label,
                                            labelGlyphs, laneX[i1], 276, 0, 9999, 3, -1);

                                    if (imageId != -1) {
                                        GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, imageId, laneX[i1],
                                                320, 0, 0, 0);
                                    }

                                    // Same frames as the upgrade button: 15 ready, 16 pressed, 17
                                    // disabled.
                                    GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics,
                                            flag4 && GameCanvas.money >= price
                                                    ? (selectedFlags[ai[i1][0]][0] ? 16 : 15) : 17,
                                                    laneX[i1], 398, 0, 0, 0);
                                    GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics,
                                            hasUpgrade ? GameCanvas.getStringAt(139) : GameCanvas.getStringAt(140),
                                                    laneX[i1], 398, 3);

                                    GameCanvas.sprites[153].lineHeight = ai4;

                                    // Only fresh items, those with status 0, get the current
                                    // screen's animated sprite over their icon.
                                    if (flag2 && GameCanvas.currentScreen != null) {
                                        GameCanvas.currentScreen.sprite.x = laneX[i1];
                                        GameCanvas.currentScreen.sprite.y = 200;
                                        GameCanvas.currentScreen.sprite.update(GameCanvas.cursorOffset);
                                        GameCanvas.currentScreen.sprite.draw();
                                    }
                                } else
                                    GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2, laneX[i1] + 6, 301,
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
                        drawItemMenu(unit1.posX, unit1.posY, itemRows);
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
        for (unit3 = units[lane]; unit3 != null && unit.priority > unit3.priority; unit3 = unit3.nextUnit)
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
            id = SpriteIndexTable.spriteG[state[3] - 201];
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
            id = SpriteIndexTable.spriteB[variant];
            break;

        case 11:
            // Variants 11, 21, 22 and 24 each index their own table by state[6].
            id = SpriteIndexTable.spriteA[state[6]];
            break;

        case 21:
            id = SpriteIndexTable.spriteC[state[6]];
            break;

        case 22:
            id = SpriteIndexTable.tableD[state[6]];
            break;

        // Variants 23, 25 and 26 return fixed ids.
        case 23:
            id = 18;
            break;

        case 24:
            id = SpriteIndexTable.spriteE[state[6]];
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
                    owner.animLegs.setPosition(i, -1);
        }

        animLegs.setPosition(i, -1);
        animArms.setPosition(j, -1);
        // The body animation is always 9; it is drawn by updateAll while stepState is 1.
        animBody.setPosition(9, -1);
    }

    // ---- from Unit.3.java ----
/*
 * Draws a unit's status icons, selection marks, speech bubble and arm animation, and turns touches
 * on its recruit button or its own area into recruits. render picks sprite frames from the unit's
 * state, faction, combo and timers, and drives them from GameCanvas.currentLevelIndex and cursorOffset.
 * updateRecruitButton places a tap area and a button rectangle for each state and tracks press and
 * release across calls in buttonState. Units sit in four lists headed by units and chained through
 * nextUnit. buildLine and lineCoordinate share the static ownLine, otherLine and direction.
 */
// A unit on the field: its status icons, its speech bubble and its recruit button.

	/**
	 * Draws nothing unless the unit is visible, in state 2 and has an arms animator; factions 1
	 * and 2 never draw, and faction 13 draws only once alerted.
	 */
	private void render() {
		if (animating && state == 2 && this.animLegs != null) {
			if (faction != 1 && faction != 2 && (faction != 13 || attacking)) {
				// For the selected placed unit, the linked unit's frame, touch and selection mark
				// are handled before this unit's own.
				if (activeUnit != null && activeUnit == this && state == 2 && placed) {
					if (owner != null) {
						if (owner.frameIndex2 != -1 && owner.sprite.getAnimation() != owner.frameIndex2) {
							owner.sprite.setPosition(owner.frameIndex2, -1);
						}

						int dX = owner.posX + owner.offsetX; // x of character
						int dY = owner.posY + owner.offsetY; // y of character

						// get arrow dX, dY
						if (owner.anchorId != -1 && owner.lastHit != -1) {
							dX = owner.anchorId;
							dY = owner.lastHit;
						}

						owner.sendTouch(dX, dY);
						owner.drawSelectionAt(dX, dY);
					}

					// draw this character
					if (frameIndex2 != -1 && this.sprite.getAnimation() != frameIndex2) {
						this.sprite.setPosition(frameIndex2, -1);
					}

					int dX = this.posX + offsetX; // x of character
					int dY = this.posY + offsetY; // y of character

					// get arrow dX, dY
					if (anchorId != -1 && lastHit != -1) {
						dX = anchorId;
						dY = lastHit;
					}

					sendTouch(dX, dY);
					drawSelectionAt(dX, dY);
				}

				// Status icons are skipped for the selected unit, for the unit linked to the
				// selection and for faction 13, and also in game state 43 sub-state 8 or while
				// dialogActive is set.
				if (state == 2 && (activeUnit == null || activeUnit != null && activeUnit != this && activeUnit.owner != this) && faction != 13) {
					if ((GameCanvas.screenState != 43 || GameCanvas.gameState != 8) && !GameCanvas.dialogActive) {
						int thoughtFrame = 25;
						int thoughtEnd = 3;
						int restFrame = 6;
						// Defaults are frame 25, end frame 3 and rest frame 6; charged, stop and
						// slow states change them, then levelIndex overrides them. Case 4 also
						// leaves charged set to true on the unit.
						if (armored) {
							thoughtFrame = 16;
							if (attackPriority <= 1) {
								thoughtEnd = 2;
								restFrame = 16;
							}
							else if (fast) {
								thoughtEnd = 1;
								restFrame = 10;
							}
							else if (attackReady) {
								thoughtEnd = 1;
								restFrame = 10;
							}
						}
						else if (fast) {
							thoughtFrame = 8;
							thoughtEnd = 1;
							restFrame = 10;
						}
						else if (attackReady) {
							thoughtEnd = 1;
							restFrame = 10;
						}

						if (commandType != -1) {
							switch (commandType) {
								case 0:
									thoughtFrame = 24;
									thoughtEnd = 4;
									restFrame = 24;
									break;

								case 2:
									thoughtFrame = 8;
									thoughtEnd = 1;
									restFrame = 10;
									break;

								case 4:
									armored = true;
									thoughtFrame = 16;
									if (attackPriority <= 1) {
										thoughtEnd = 2;
									}
									break;

								default:
									break;
							}
						}

						// icons are drawn from right to left, one per combo step
						int dX = this.posX + 21;
						// Icon i is empty (frame 23) when i < 5 - combo, is the active slot when i
						// == 5 - combo, and is filled otherwise. With combo 2, icons 0 to 2 are
						// empty, icon 3 is active and icon 4 is filled. dX runs from xPos+21 down
						// to xPos-19. A combo of 0 leaves every icon empty.
						int dY = this.posY;
						for (int i = 0; i < 5; i++) {
							int imgFrame = thoughtFrame;

							if (i < 5 - attackPriority) {
								imgFrame = 23;
							}

							if (i == 5 - attackPriority) {
								facingLeft = false;
								int count = GameCanvas.currentLevelIndex;

								// When patience is at most 11250, the blink runs on a doubled
								// frame counter, unless the unit is charged with a combo of 1 or
								// less.
								if (cooldownTicks <= 11250 && (!armored || armored && attackPriority > 1)) {
									count = GameCanvas.currentLevelIndex << 1;
									facingLeft = true;
								}

								// slowCounter gathers elapsed frame time and serves as the
								// progress value passed to drawBar.
								actionTimer += GameCanvas.cursorOffset;
								// A pending heal ends once drawBar reports 1000 progress, then
								// lowers speed through adjustSpeed(-1, 0) and restarts both
								// timers. A charged unit with a combo of 1 or less ends the heal
								// at once, with no bar and no speed change.
								if (charging && flashing) {
									if (attackPriority > 1) {
										if (drawBar(GameCanvas.sprites[26], 0, dX, dY, 0, actionTimer, 1000)) {
											charging = false;
											flashing = false;
											adjustSpeed(-1, 0);

											lastActionTime = GameCanvas.currentLevelIndex;
											actionTimer = 0;
										}
									}
									else if (armored) {
										charging = false;
										flashing = false;

										lastActionTime = GameCanvas.currentLevelIndex;
										actionTimer = 0;
									}
									else if (drawBar(GameCanvas.sprites[26], 0, dX, dY, 0, actionTimer, 1000)) {
										charging = false;
										flashing = false;
										adjustSpeed(-1, 0);

										lastActionTime = GameCanvas.currentLevelIndex;
										actionTimer = 0;
									}
								}
								else {
									// start blinking every 5 seconds
									if (GameCanvas.currentLevelIndex - lastActionTime >= 5000 && !hasStopped) {
										hasStopped = true;
										lastActionTime = GameCanvas.currentLevelIndex;

										// Both counters restart at zero so the new blink bar
										// starts empty.
										count = 0;
										actionTimer = 0;
									}

									// When neither blink is running, the still rest frame is
									// drawn. Otherwise the bar runs over 1500, taking the fast
									// count modulo 1000 or slowCounter, and blinking stops when
									// drawBar reports it done.
									if (!hasStopped && !facingLeft) {
										GameCanvas.sprites[26].drawFrameInternal(GameCanvas.screenGraphics, restFrame, dX, dY, 0, 0, 0);
									}
									else if (drawBar(GameCanvas.sprites[26], thoughtEnd, dX, dY, 0, facingLeft ? count % 1000 : actionTimer, 1500)) {
										hasStopped = false;
									}
								}
							}
							else {
								// For a charged unit, icon 4 (the leftmost) always shows frame 16
								// unless it is the active slot.
								if (armored && i == 4) {
									imgFrame = 16;
								}
								else if (i > 5 - attackPriority) {
									imgFrame = 25;
									if (fast) {
										imgFrame = 8;
									}

									if (commandType != -1) {
										switch (commandType) {
											case 0:
												imgFrame = 24;
												break;

											case 2:
												imgFrame = 8;
												break;

											default:
												break;
										}
									}
								}

								GameCanvas.sprites[26].drawFrameInternal(GameCanvas.screenGraphics, imgFrame, dX, dY, 0, 0, 0);
							}
							dX -= 10;
						}
					}
				}

				// Faction 11 in state 2 with moveSpeed 8 or 9 stops after the icons, drawing no
				// body or arms.
				if (state == 2 && faction == 11 && (action == 8 || action == 9)) {
					return;
				}

				if (action == 3) {
					// This branch dereferences spouse and spouse.partner, so both must be
					// non-null. The body is lifted 60 pixels when the spouse is in state 7.
					int lift = partner.state == 7 ? -60 : 0;

					// Effect 11 wraps only the effect animator's render, with parameters 150 and
					// 200; the body is drawn after the effect ends.
					GameCanvas.enableFlag(11, false);
					GameCanvas.barLayout[11][1] = 150;
					GameCanvas.barLayout[11][2] = 200;
					this.animBody.x = this.posX;
					this.animBody.y = this.posY + lift;
					this.animBody.draw();
					GameCanvas.disableFlag(11, false);

					this.animArms.x = this.posX;
					this.animArms.y = this.posY + lift;
					this.animArms.draw();

					// The bubble timer advances only while the game is not paused.
					if (!GameCanvas.exitRequested) {
						elapsed += GameCanvas.cursorOffset;
					}

					if (this.animLegs.getAnimation() != 7) {
						// The bubble times out after 6000. This drops to 4000 when the spouse is
						// in state 5, 7 or 8 with a level above 0, and to 1000 whenever the
						// spouse's partner is idle, which overrides both.
						int bubbleTimeOut = 6000;

						switch (partner.state) {
							case 5:
							case 7:
							case 8:
								if (partner.rank > 0) {
									bubbleTimeOut = 4000;
								}
								break;

							default:
								break;
						}

						if (partner.linkedUnit.idle) {
							bubbleTimeOut = 1000;
						}

						if (!dirty) {
							// off screen unless the spouse shows the bubble
							int bubbleX = -100;
							int bubbleY = -100;
							if (partner.state == 5 || partner.state == 8) {
								bubbleX = this.posX;
								bubbleY = this.posY - 10;
							}

							// The bar still runs at -100, -100 when off screen. When it completes,
							// sound 48 plays once and bubbleShown stops further drawing while it
							// stays true.
							if (drawBar(GameCanvas.sprites[25], 7, bubbleX, bubbleY, 0, elapsed, bubbleTimeOut)) {
								GameCanvas.playSfx(48);
								dirty = true;
								elapsed = 0;
							}
						}
					}
				}
				else {
					// Unlike the selection path, each arrow coordinate replaces its own axis
					// separately.
					int dX = anchorId != -1 ? anchorId : this.posX + offsetX;
					int dY = lastHit != -1 ? lastHit : this.posY + offsetY;
					// speedID is 1 when alerted or fast blinking, which picks the first frame of
					// each pair. For example, moveSpeed 1 with speedLevel 7 gives frame 35 when
					// alerted and 36 otherwise.
					int speedID = !attacking && !facingLeft ? 0 : 1;

					int frameID = speedID != 0 ? 15 : 16;
					if (action == 1 || action == 4) {
						switch (mode) {
							case 5:
								frameID = speedID != 0 ? 30 : 31;
								break;

							case 6:
								frameID = speedID != 0 ? 40 : 41;
								break;

							case 7:
								frameID = speedID != 0 ? 35 : 36;
								break;

							case 8:
								frameID = speedID != 0 ? 20 : 21;
								break;

							case 9:
								frameID = speedID != 0 ? 25 : 26;
								break;

							default:
								break;
						}
					}

					// The speed frame and the arms animator share the same point, lowered by
					// bounceY; the arms are rendered afterwards for any moveSpeed other than 3.
					GameCanvas.sprites[25].drawFrameInternal(GameCanvas.screenGraphics, frameID, dX + 5, dY + labelOffset, 0, 0, 0);

					this.animLegs.x = dX + 5;
					this.animLegs.y = dY + labelOffset;
				}

				if (action != 3) {
					this.animLegs.draw();
				}
			}
		}
	}

	/**
	 * Puts the draw offset back to -10, -10; in state 2 the sprite also returns to frame 5.
	 */
	private void resetOffsets() {
		offsetX = -10;
		offsetY = -10;
		if (state == 2) {
			sprite.setPosition(5, -1);
		}
	}

	// Builds a line of four points 4 pixels apart in the given direction; the last entry holds the fixed coordinate.
	private static void buildLine(boolean own, int x, int y, int dir) {
		// step << 1 << 1 is step * 4. For example, dir 1 with x 100 and y 50 gives {100, 104, 108,
		// 112, 50}. Dir 0 steps x down, dir 2 steps y up and dir 3 steps y down. Any other dir
		// leaves all zeros.
		int[] line = new int[5];
		switch (dir) {
			case 0:
				for (int step = 0; step < 4; step++) {
					line[step] = x - (step << 1 << 1);
				}
				line[4] = y;
				break;

			case 1:
				for (int step = 0; step < 4; step++) {
					line[step] = x + (step << 1 << 1);
				}
				line[4] = y;
				break;

			case 2:
				for (int step = 0; step < 4; step++) {
					line[step] = y + (step << 1 << 1);
				}
				line[4] = x;
				break;

			case 3:
				for (int step = 0; step < 4; step++) {
					line[step] = y - (step << 1 << 1);
				}
				line[4] = x;
				break;

			default:
				break;
		}
		if (own) {
			unitOrder = line;
			return;
		}
		scratch = line;
	}

	/**
	 * Reads otherLine according to the static direction, and index must be 0 to 3. In every
	 * handled direction, alongLine true yields the x coordinate and false yields y; any other
	 * direction returns -1.
	 */
	private static int lineCoordinate(boolean own, int index, boolean alongLine) {
		int value = -1;
		int[] line = scratch;
		switch (modeParamB) {
			case 0:
			case 1:
				value = alongLine ? line[index] : line[4];
				break;

			case 2:
			case 3:
				value = alongLine ? line[4] : line[index];
				break;

			default:
				break;
		}
		return value;
	}

	// Handles the touch input on the recruit button and on the unit's own area.
	final void updateRecruitButton() {
		// bounds must be refreshed first, since area sizes come from bounds[2] and bounds[3]. The
		// button is sprite 13 frame 15 plus 20 pixels of padding.
		updateBounds();
		int[] area = new int[4];
		int[] button = new int[2];
		int buttonW = GameCanvas.sprites[13].getFrameWidth(15) + 20;
		int buttonH = GameCanvas.sprites[13].getFrameHeight(15) + 20;
		// Most states centre the tap area on an anchor x (460, laneX, cellColors or cellOffsets) and set y
		// to 398 minus half the height minus an offset. The button sits 80 pixels left of the
		// anchor at y 371. Example: state 3 with bounds[3] of 40 gives area y 398 - 20 - 197 =
		// 181.
		switch (state) {
			case 3:
				area[0] = 460 - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 197;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = 380;
				button[1] = 371;
				// A tap sets the pressed flag, and while the pointer is held the flag follows
				// whether it is inside. A release inside arms a recruit that fires on this or any
				// later call once the unit is enabled and money covers tableValueFor.
				if (buttonFlags[1] && rank < capacity) {
					if (GameCanvas.consumeTap(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = true;
					}
					else if (GameCanvas.isDragging()) {
						aimFlags[0] = GameCanvas.isDragInside(button[0], button[1], buttonW, buttonH);
					}
					if (GameCanvas.consumeReleaseIn(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = false;
						aimFlags[1] = true;
					}
					if (aimFlags[1] && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						GameCanvas.playSfx(18);
						setPending(this, false, -1);
						aimFlags[1] = false;
					}
					// Tapping the unit's own area recruits at once, without the button sound.
					if (GameCanvas.consumeTap(area[0], area[1], area[2], area[3]) && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						setPending(this, false, -1);
					}
					// needsRedraw2 clears only the pressed flag, so an armed recruit stays pending.
					if (GameCanvas.needsRedraw2) {
						aimFlags[0] = false;
						return;
					}
				}
				break;

			case 4:
				area[0] = columnX[columnIndex] - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 185;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = columnX[columnIndex] - 10 - 70;
				button[1] = 371;
				// Skipped when both the current and the pressed pointer x are at or left of 282,
				// when specialUnlocked[0] is false, or when the level is maxed.
				if (GameCanvas.getDragX() <= 282 && GameCanvas.getPressX() <= 282 || !canRecruit[0] || rank >= capacity) {
					break;
				}
				if (GameCanvas.consumeTap(button[0], button[1], buttonW, buttonH)) {
					aimFlags[0] = true;
				}
				else if (GameCanvas.isDragging()) {
					aimFlags[0] = GameCanvas.isDragInside(button[0], button[1], buttonW, buttonH);
					// While this button is held, every other unit in the same state, of a
					// different id and across all four lists, loses its pressed flag; next is read
					// before each check.
					if (aimFlags[0]) {
						// release the buttons of the other units of this type
						for (int list = 0; list < 4; list++) {
							Unit other = units[list];
							Unit next;
							for (; other != null; other = next) {
								next = other.nextUnit;
								if (other.state == state && other.groupId != groupId) {
									other.aimFlags[0] = false;
								}
							}
						}
					}
				}
				if (GameCanvas.consumeReleaseIn(button[0], button[1], buttonW, buttonH)) {
					aimFlags[1] = true;
					aimFlags[0] = false;
				}
				if (aimFlags[1] && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
					GameCanvas.playSfx(18);
					setPending(this, false, -1);
					aimFlags[1] = false;
				}
				if (GameCanvas.consumeTap(area[0], area[1], area[2], area[3]) && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
					setPending(this, false, -1);
				}
				if (GameCanvas.needsRedraw2) {
					aimFlags[0] = false;
					return;
				}
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				area[0] = GameCanvas.cellColors[columnIndex] - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 177;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = GameCanvas.cellColors[columnIndex] - 10 - 70;
				button[1] = 371;
				// States 5 to 9 map to typeUnlocked[0] to [4] and to the shop slot position.
				if (enabledSlots[state - 5] && rank < capacity) {
					if (GameCanvas.consumeTap(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = true;
					}
					else if (GameCanvas.isDragging()) {
						aimFlags[0] = GameCanvas.isDragInside(button[0], button[1], buttonW, buttonH);
						if (aimFlags[0]) {
							// release the buttons of the other units of this type
							for (int list = 0; list < 4; list++) {
								Unit other = units[list];
								Unit next;
								for (; other != null; other = next) {
									next = other.nextUnit;
									if (other.state == state && other.groupId != groupId) {
										other.aimFlags[0] = false;
									}
								}
							}
						}
					}
					if (GameCanvas.consumeReleaseIn(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = false;
						aimFlags[1] = true;
					}
					if (aimFlags[1] && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						GameCanvas.playSfx(18);
						setPending(this, false, -1);
						aimFlags[1] = false;
					}
					if (GameCanvas.consumeTap(area[0], area[1], area[2], area[3]) && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						setPending(this, false, -1);
					}
					if (GameCanvas.needsRedraw2) {
						aimFlags[0] = false;
						return;
					}
				}
				break;

			case 10:
				area[0] = GameCanvas.cellOffsets[0] - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 217;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = GameCanvas.cellOffsets[0] - 10 - 70;
				button[1] = 371;
				// State 10 ignores input while gameState is 42.
				if (canRecruit[1] && rank < capacity && GameCanvas.screenState != 42) {
					if (GameCanvas.consumeTap(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = true;
					}
					else if (GameCanvas.isDragging()) {
						aimFlags[0] = GameCanvas.isDragInside(button[0], button[1], buttonW, buttonH);
					}
					if (GameCanvas.consumeReleaseIn(button[0], button[1], buttonW, buttonH)) {
						aimFlags[1] = true;
						aimFlags[0] = false;
					}
					if (aimFlags[1] && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						GameCanvas.playSfx(18);
						setPending(this, false, -1);
						aimFlags[1] = false;
					}
					if (GameCanvas.consumeTap(area[0], area[1], area[2], area[3]) && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						setPending(this, false, -1);
					}
					if (GameCanvas.needsRedraw2) {
						aimFlags[0] = false;
						return;
					}
				}
				break;

			case 11:
				// The area starts at dataTable14[0] and is not centred. Its width grows 23 per level,
				// so level 2 gives 92, and level -1 counts as 0, giving 46.
				area[0] = GameCanvas.dataTable14[0];
				area[1] = 398 - bounds[3] / 2 - 157;
				area[2] = 46 + (rank == -1 ? 0 : rank * 23);
				area[3] = 40;
				button[0] = GameCanvas.dataTable14[0] - 10 - 70;
				button[1] = 371;
				// In game state 42, input is accepted only at tutorial step 6.
				if (buttonFlags[0] && rank < capacity && (GameCanvas.screenState != 42 || GameCanvas.screenState == 42 && GameCanvas.phase == 6)) {
					if (GameCanvas.consumeTap(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = true;
					}
					else if (GameCanvas.isDragging()) {
						aimFlags[0] = GameCanvas.isDragInside(button[0], button[1], buttonW, buttonH);
					}
					if (GameCanvas.consumeReleaseIn(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = false;
						aimFlags[1] = true;
					}
					if (aimFlags[1] && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						GameCanvas.playSfx(18);
						setPending(this, false, -1);
						aimFlags[1] = false;
					}
					if (GameCanvas.consumeTap(area[0], area[1], area[2], area[3]) && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						setPending(this, false, -1);
					}
					if (GameCanvas.needsRedraw2) {
						aimFlags[0] = false;
					}
				}
				break;

			case 22:
				area[0] = 460 - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 197;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = 380;
				button[1] = 371;
				// variant indexes variantUnlocked, so it must be 0 to 3.
				if (levelUnlocked[classIndex] && rank < capacity) {
					if (GameCanvas.consumeTap(button[0], button[1], buttonW, buttonH)) {
						aimFlags[0] = true;
					}
					else if (GameCanvas.isDragging()) {
						aimFlags[0] = GameCanvas.isDragInside(button[0], button[1], buttonW, buttonH);
					}
					if (GameCanvas.consumeReleaseIn(button[0], button[1], buttonW, buttonH)) {
						aimFlags[1] = true;
						aimFlags[0] = false;
					}
					if (aimFlags[1] && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						GameCanvas.playSfx(18);
						setPending(this, false, -1);
						aimFlags[1] = false;
					}
					if (GameCanvas.consumeTap(area[0], area[1], area[2], area[3]) && canRecruit2 && GameCanvas.money >= tableValueFor(this)) {
						setPending(this, false, -1);
					}
					if (GameCanvas.needsRedraw2) {
						aimFlags[0] = false;
						return;
					}
				}
				break;

			default:
				break;
		}
	}

    // ---- from Unit.4.java ----
/**
 * Drives one game piece per frame from its form, faction and action codes, using static fields
 * shared by all pieces for the dragged piece, a queue of group ids, slot bits, goal counters and a
 * gauge. Form 2 pieces are dragged and bound to target pieces of forms 5 to 10 and 12. Targets
 * call focusUnit or a per-form helper along computed paths, and other forms run level-end checks,
 * a gauge, animation chains and draggable items. Bound pieces point at each other through partner,
 * linkedUnit and owner, and the branches change both sides together.
 */

    // Per-frame update; what happens depends on the unit's form and current phase.
    private void updateUnit() {
        // Game states 8 and above stop every piece update, including the goal check at the end.
        // State 8 is the one set when the final score falls short.
        if (GameCanvas.gameState >= 8) {
            return;
        }
        // The dragged piece keeps its main animation frame while held; the other animators still
        // advance by the same per-frame amount, cursorOffset.
        if (this.sprite != null && activeUnit != this) {
            this.sprite.update(GameCanvas.cursorOffset);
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
            switch (this.state) {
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
        switch (this.state) {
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
                        if (GameCanvas.levelIndex == 0 && this.partner.state == 4 && this.classIndex - 201 == 2 && this.faction == 3 && !GameCanvas.dialogOpen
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
                            if (this.classIndex - 201 == 11 && this.faction > 2 && commandType == 3 && sortKey >= 2 && !GameCanvas.dialogOpen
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
                            tickCounter = 0;
                            if (sortKey > 0) {
                                for (int idx = 0; idx < allUnits.length; idx++) {
                                    if (allUnits[idx] != null && allUnits[idx].partner != null && allUnits[idx].partner.state == 9) {
                                        tickCounter++;
                                    }
                                }
                            }
                            if (tickCounter >= 3 && !GameCanvas.dialogOpen && !GameCanvas.achieved[5]) {
                                GameCanvas.dialogOpen = true;
                                GameCanvas.achieved[5] = true;
                                GameCanvas.playerStats[GameCanvas.currentLevel3][387] = 1;
                                GameCanvas.playerStats[GameCanvas.currentLevel3][376] = ++GameCanvas.gamesPlayed;
                                GameCanvas.saveSlot(GameCanvas.currentLevel3);
                                for (int idx = 0; idx < allUnits.length; idx++) {
                                    allUnits[idx] = null;
                                }
                                tickCounter = 0;
                            }
                        }
                    }
                    // The partner's form picks the attack rule. Forms 4, 6 and 9 attack at partner
                    // rank 1 and move fast at rank 2. Forms 5, 7 and 8 attack at rank 2. hasTarget
                    // or hitFlag forces the attack either way, and fast is left unchanged whenever
                    // attackReady is set.
                    switch (this.partner.state) {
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

                // adjustSpeed(1, 0) fires once per piece under commandType 1, latched by atEnd.
                if (this.attackPriority > 0 && this.faction >= 3 && commandType == 1 && !this.atEnd) {
                    this.adjustSpeed(1, 0);
                    this.atEnd = true;
                }

                // Death path, taken when attackPriority is zero or below, unless the faction is 13
                // or an attack is pending. The partner is released and dequeued, a faction 11
                // piece frees its slot bit, and enemyCount adds to the goal total. The owner goes
                // through the same steps, so a bound pair dies together.
                if (this.attackPriority <= 0 && this.faction != 13 && !this.attackPending) {
                    if (this.partner != null) {
                        removeFromQueue(this.partner);
                        this.partner.active = false;
                        this.partner.linkedUnit = null;
                        this.partner = null;
                    }
                    if (this.faction == 11) {
                        if (cachedUnit.linkedUnit == this) {
                            cachedUnit.linkedUnit = null;
                        }
                        // Clearing bit lastState frees the slot; with lastState 2, a modeCounter
                        // of 0b111 becomes 0b011.
                        aiTurn &= ~(1 << this.lastState);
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
                            this.owner.partner.active = false;
                            this.owner.partner.linkedUnit = null;
                            this.owner.partner = null;
                        }
                        if (this.owner.faction == 11) {
                            if (cachedUnit.linkedUnit == this.owner) {
                                cachedUnit.linkedUnit = null;
                            }
                            aiTurn &= ~(1 << this.owner.lastState);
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
                        this.owner.attacking = true;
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
                            this.frameIndex = this.sprite.getPosition();
                            this.hasGoal = true;
                        }
                        break;

                    case 2:
                        // A faction 2 piece with an owner and a non-zero sideIndex waits 15 frames
                        // before moving. waitTicks goes from 0 to 15 over frames that each return
                        // early, and the 16th frame calls updateMovement.
                        if (this.owner != null && this.sideIndex != 0 && this.segmentCount < 15) {
                            this.segmentCount++;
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
                        if (this.partner.attacking2) {
                            return;
                        }

                        // attacking_2 is set on an owner in the death path. It is cleared, and the
                        // attack animation dropped, once attackPriority rises above 2.
                        if (this.attacking && this.attackPriority > 2) {
                            this.attacking = false;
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
                                        this.spawnTimer != this.partner.state) {
                                    this.spawnTimer = this.partner.state;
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
                                    if (this.partner.hasBonus) {
                                        this.partner.hasBonus = false;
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
                                        || (activeUnit != null && activeUnit.state != 2)) {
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
                                    this.frameIndex2 = -1;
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
                                        this.owner.frameIndex2 = -1;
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
                                        this.resetOffsets();
                                        this.placed = true;
                                        this.alive = true;
                                        this.hitTimer = pressX - this.homeX;
                                        this.hitCount = pressY - this.homeY;
                                        this.actionTimer2 = 1000;
                                        activeUnit = this;
                                        if (this.comboCount <= 0) {
                                            this.resetTouch();
                                        }
                                        if (this.owner != null) {
                                            this.owner.resetOffsets();
                                            this.owner.homeX = this.owner.posX;
                                            this.owner.homeY = this.owner.posY;
                                            this.owner.hitTimer = pressX - this.owner.homeX;
                                            this.owner.hitCount = pressY - this.owner.homeY;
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
                                        this.resetOffsets();
                                        this.placed = true;
                                        this.alive = true;
                                        this.hitTimer = dragX - this.homeX;
                                        this.hitCount = dragY - this.homeY;
                                        this.actionTimer2 = 1000;
                                        activeUnit = this;
                                        flagged = true;
                                        if (this.comboCount <= 0) {
                                            this.resetTouch();
                                        }
                                        if (this.owner != null) {
                                            this.owner.resetOffsets();
                                            this.owner.homeX = this.owner.posX;
                                            this.owner.homeY = this.owner.posY;
                                            this.owner.hitTimer = dragX - this.owner.homeX;
                                            this.owner.hitCount = dragY - this.owner.homeY;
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
                                    this.posX = GameCanvas.getDragX() - this.hitTimer;
                                    this.posY = GameCanvas.getDragY() - this.hitCount;
                                    flagged = true;
                                    if (this.owner != null) {
                                        this.owner.posX = GameCanvas.getDragX() - this.owner.hitTimer;
                                        this.owner.posY = GameCanvas.getDragY() - this.owner.hitCount;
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
                                // >>. lineCoordinate gives the goal.
                                if (this.lastState != -1) {
                                    this.resetTouch();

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

                                    this.tilePos[0] = this.lineCoordinate(false, this.lastState, true);
                                    this.tilePos[1] = this.lineCoordinate(false, this.lastState, false);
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
                                            this.partner.active = false;
                                            this.partner.linkedUnit = null;
                                            this.partner = null;
                                        }
                                        this.enterPhase();
                                        this.updateSpeed();
                                        this.updateAnimation();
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
                                this.autoRemove = true;
                                int unitTileLeft = this.posX / 8;
                                int unitTileTop = this.posY / 8;
                                this.tilePos[0] = this.lineCoordinate(false, this.lastState, true);
                                this.tilePos[1] = this.lineCoordinate(false, this.lastState, false);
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
                                this.autoRemove = false;
                                // Action 8 completes when the main animation finishes. The slot
                                // bit is cleared, lastState becomes -2, the classIndex and
                                // costLevel pair is recorded, and bitPos advances, which also
                                // feeds the goal total.
                                if (this.sprite.isFinished()) {
                                    aiTurn &= ~(1 << this.lastState);
                                    this.lastState = -2;
                                    pathCosts[GameCanvas.bitPos << 1] = this.classIndex;
                                    pathCosts[(GameCanvas.bitPos << 1) + 1] = this.costLevel;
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

                                    // bonus adds to money outside gameMode2 0 and 1, and
                                    // always to counter. In gameMode2 1 a counter above the stored
                                    // best at entry 182 + levelIndex replaces that best and is
                                    // saved.
                                    if (GameCanvas.gameMode2 !=  0
                                        && GameCanvas.gameMode2 != 1) {
                                        GameCanvas.money += this.bonus;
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
                                this.autoRemove = false;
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
            // at once, 10000 is added to money and the game state becomes 6; clearing the
            // flag makes this fire once.
            case 3:
                this.targetCol = this.posX / 8;
                this.targetRow = this.posY / 8;
                if (GameCanvas.cheatUnlocked2) {
                    this.setPhase(15);
                    GameCanvas.money += 10000;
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
                        int specType = this.sprite.getAnimation();
                        if (specType == 9 || specType == 14 || specType == 8 || specType == 17) {
                            if (this.sprite.isFinished()) {
                                this.sprite.setPosition(specType, -1);
                            }
                        }
                        if (aiTurn == 0) {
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
                                    if (this.sprite.getAnimation() != 26) {
                                        int loop = -1;
                                        if (this.linkedUnit.partner.state == 5) {
                                            loop = 1;
                                        }
                                        this.sprite.setPosition(26, loop);
                                    } else if (this.linkedUnit.partner.state == 5 && this.sprite.isFinished()) {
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
                        // Faction 15 clears its path endpoints and its partner's carrying flag.
                        this.resetTouch();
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
                        if (this.sprite.isFinished()) {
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
                                    // 5. That count starts at 1 and adds one for each level 0 to 4
                                    // whose entry 342 + level equals 4, skipping level currentLevel4
                                    // % 5. So 5 is reached only when the four other entries all
                                    // equal 4.
                                    int skipLevel = GameCanvas.currentLevel4 % 5;
                                    int scoreThreshold = GameCanvas.cursorX * GameCanvas.bonusCount2 * 120 / 100;
                                    if (GameCanvas.counter >= scoreThreshold) {
                                        int validatedStages = 1;
                                        for (int levelCheck = 0; levelCheck < 5; ++levelCheck) {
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
                                    if (!waveActive && GameCanvas.counter >= GameCanvas.drawY) {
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
                        if (this.sprite.isFinished()) {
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
                if (this.attacking2 || this.rank == -1) {
                    return;
                }

                if (GameCanvas.gameState < 5 && GameCanvas.gameState != 2) {
                    return;
                }

                // screenState 44 narrows which targets work: column 0 only, form 5 only at
                // tutorial phase 2, form 12 only at phase 8 or 16, and no form 6 at phase 10
                // or 11.
                if (GameCanvas.screenState == 44) {
                    if (this.columnIndex != 0 || (GameCanvas.phase == 2 && this.state != 5)
                            || (this.state == 12 && GameCanvas.phase != 8 && GameCanvas.phase != 16)) {
                        return;
                    }

                    if (this.state ==  6 && (GameCanvas.phase == 10 || GameCanvas.phase == 11)) {
                        return;
                    }
                }

                // A form 10 piece in spawn mode runs updateIntro instead of the rest.
                if (this.state == 10 && inSpawn) {
                    int[] spawnBox = {unitBox[0], unitBox[1], this.bounds[2], this.bounds[3]};
                    this.updateIntro();
                    return;
                }

                {
                    boolean isObstacle = false;
                    Unit obstacleUnit = null;

                    // A helper is considered only for form 10, or for a target holding a linked
                    // piece that is not idle, and never in screenState 44.
                    if ((this.active && !this.linkedUnit.idle || this.state == 10) && GameCanvas.screenState != 44) {
                        switch (this.state) {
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
                                obstacleUnit = selected;
                                if (selected != null && !selected.isMoving && selected.heldIndex == -1) {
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
                        if ((this.active && this.linkedUnit.action == 2) || this.state == 10) {
                            // Only a faction 15 helper is sent. It starts from its own tile and
                            // aims one column right of and one row above this piece's bottom-right
                            // corner, or of the findRow position of queuedSlot for form 10. Box
                            // left 200 and width 40 give column 30, so the helper aims at column
                            // 31.
                            if (obstacleUnit.faction == 15) {
                                obstacleUnit.resetTouch();
                                obstacleUnit.tilePos[0] = obstacleUnit.posX / 8;
                                obstacleUnit.tilePos[1] = obstacleUnit.posY / 8;
                                obstacleUnit.handleTouch(0);

                                int unitTargetX = this.posX + this.bounds[0];
                                int unitTargetY = this.posY + this.bounds[1];
                                short dragW = this.bounds[2];
                                short dragH = this.bounds[3];
                                if (this.state == 10 && this.queuedSlot != -1) {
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
                                    if (!this.active || this.linkedUnit == null) {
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
                    if (this.active) {
                        unitBox[1] -= 50;
                    }
                    // An unoccupied queue head with badge 0 leaves the queue, except for forms 10
                    // and 12.
                    if (this.badge == 0 && this.groupId == queue[0] && !this.active && this.state != 12 && this.state != 10) {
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
                        focusUnit.resetTouch();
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
                        if (this.state == 12) {
                            int slotIdx = 0;
                            for (slotIdx = 0; slotIdx <= 5; ++slotIdx) {
                                if ((hpValues[slotIdx] ^ 0xffff) == 0) {
                                    --slotIdx;
                                    break;
                                }

                                if ((hpValues[5] ^ 0xffff) == 0) continue;
                                slotIdx = 5;
                                break;
                            }
                            int[] previewTile = findRow(hpValues[slotIdx]);
                            previewLeft = previewTile[0];
                            previewTop = previewTile[1];
                            previewWidth = 0;
                            previewHeight = 0;
                        } else if (this.state == 10 && this.queuedSlot != -1) {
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
                        if (this.state == 12) {
                            switch (aiSeed) {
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
                                if (!this.active || this.linkedUnit == null) {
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
                            if (this.state == 12) {
                                if (this.linkedUnit != null && this.linkedUnit.faction == 11 && this.linkedUnit.action == 7) {
                                    this.linkedUnit.onState(8);
                                    focusUnit.setPhase(11);
                                    this.carrying = false;
                                    focusUnit.partner = null;

                                }
                                GameCanvas.playSfx(23);
                                return;
                            }

                            if (this.state == 10) {
                                if (introStep == 0 && activeCount2 <= 0) {
                                    inSpawn = true;
                                    removeFromQueue(this);
                                }
                                return;
                            }

                            if (this.active && this.linkedUnit != null && !GameCanvas.dialogActive && this.linkedUnit.action == 2) {
                                if (activeUnit == null) {
                                    focusUnit.linkedUnit = this.linkedUnit;
                                    if (this.linkedUnit.idle) {
                                        GameCanvas.enterStage(this.state);
                                        this.attacking2 = true;
                                        GameCanvas.audioBufferSize = this.linkedUnit.costLevel;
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
                            if (this.state == 10) {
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
                                if (this.linkedUnit.owner == null || obstaclePartnerLinked || this.state == 12) {
                                    if (this.linkedUnit.marked) {
                                        this.linkedUnit.marked = false;
                                    } else if (this.badge == -1 && queueSize < queue.length) {
                                        this.badge = queueSize;
                                        this.carrying = false;
                                        queue[queueSize] = this.groupId;
                                        ++queueSize;
                                        if (this.state != 12) {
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
                                    if (this.linkedUnit.owner.marked) {
                                        this.linkedUnit.owner.marked = false;
                                    } else if (ownerPartner.badge == -1 && queueSize < queue.length) {
                                        ownerPartner.badge = queueSize;
                                        ownerPartner.carrying = false;
                                        queue[queueSize] = ownerPartner.groupId;
                                        ++queueSize;
                                        if (ownerPartner.state != 12) {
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
                        SpriteSheet sprite = activeUnit.sprite.getSprite();
                        if (sprite != null) {
                            int frame = activeUnit.sprite.getPosition();
                            if (frame < 0) {
                                // Work on a copy so the sprite's own frame data stays unchanged.
                                dropBounds = sprite.rleDataShort.clone();
                            } else {
                                // Each frame has four bounds entries, starting at index frame * 4.
                                for (int idx = 0; idx < 4; idx++) {
                                    dropBounds[idx] = sprite.rleDataShort[(frame << 2) + idx];
                                }
                            }
                            int animation = activeUnit.sprite.getAnimation();
                            int step = activeUnit.sprite.getFrame();
                            dropBounds[0] += sprite.getPixelB(animation, step);
                            dropBounds[1] += sprite.getPixelE(animation, step);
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
                            // Only a free target whose form matches the held piece's getMode()
                            // accepts it. A held piece with an owner also needs a second free
                            // target of the same form in another group, where the owner previews;
                            // without one, nothing is highlighted or bound.
                            if (!this.active && activeUnit.getMode() == this.state) {
                                if (activeUnit.owner != null) {
                                    for (Unit other = units[1]; other != null; other = other.nextUnit) {
                                        if (other.state == this.state && !other.active && other.groupId != this.groupId) {
                                            activeUnit.owner.anchorId = other.posX;
                                            activeUnit.owner.lastHit = other.posY + 10;
                                            activeUnit.owner.setAnimation(true, this.state);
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
                                    activeUnit.setAnimation(true, this.state);
                                    slotFlags[0] = this.groupId;
                                    slotFlags[1] = 1;
                                }
                            }
                            // Binding moves the held piece onto the target, 10 pixels lower unless
                            // the form is 9, binds it with setMode and state 2, and drops its
                            // old partner. The two pieces then point at each other through
                            // linkedUnit and partner. The owner is bound the same way to
                            // partnerTarget, then activeUnit and slotFlags are cleared.
                            if (!this.active && GameCanvas.needsRedraw2 && activeUnit.getMode() == this.state && flagged
                                    && (activeUnit.owner == null || activeUnit.owner != null && partnerTarget != null)) {
                                activeUnit.posX = activeUnit.homeX = this.posX;
                                activeUnit.posY = activeUnit.homeY = this.state == 9 ? this.posY : this.posY + 10;
                                this.placed = false;
                                activeUnit.lastHit = -1;
                                activeUnit.anchorId = -1;
                                activeUnit.frameIndex2 = -1;
                                activeUnit.setMode(this.state);
                                activeUnit.setState(2);
                                activeUnit.updateAnimation2();
                                activeUnit.clearSelection();
                                if (activeUnit.partner != null) {
                                    activeUnit.partner.active = false;
                                    activeUnit.partner.linkedUnit = null;
                                }
                                this.active = true;
                                this.linkedUnit = activeUnit;
                                activeUnit.partner = this;
                                activeUnit.offsetY = 0;
                                activeUnit.offsetX = 0;
                                activeUnit.placed = false;
                                activeUnit.alive = false;
                                activeUnit.actionTimer2 = activeUnit.actionBase;
                                activeUnit.cooldownTicks = 45000;
                                this.rankOrder = 1;
                                GameCanvas.playSfx(46);
                                this.animBody.setPosition(8, 1);
                                if (partnerTarget != null) {
                                    activeUnit.owner.posX = activeUnit.owner.homeX = partnerTarget.posX;
                                    activeUnit.owner.posY = activeUnit.owner.homeY = this.state == 9 ? partnerTarget.posY : partnerTarget.posY + 10;
                                    activeUnit.owner.lastHit = -1;
                                    activeUnit.owner.anchorId = -1;
                                    activeUnit.owner.frameIndex2 = -1;
                                    activeUnit.owner.setMode(this.state);
                                    activeUnit.owner.setState(2);
                                    activeUnit.owner.updateAnimation2();
                                    activeUnit.owner.clearSelection();
                                    if (activeUnit.owner.partner != null) {
                                        activeUnit.owner.partner.active = false;
                                        activeUnit.owner.partner.linkedUnit = null;
                                    }
                                    partnerTarget.active = true;
                                    partnerTarget.linkedUnit = activeUnit.owner;
                                    activeUnit.owner.partner = partnerTarget;
                                    activeUnit.owner.offsetY = 0;
                                    activeUnit.owner.offsetX = 0;
                                    activeUnit.owner.actionTimer2 = activeUnit.owner.actionBase;
                                    activeUnit.owner.cooldownTicks = 45000;
                                    partnerTarget.rankOrder = 1;
                                    partnerTarget.animBody.setPosition(8, 1);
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
                            activeUnit.frameIndex2 = -1;
                            activeUnit.lastHit = -1;
                            activeUnit.anchorId = -1;
                            if (activeUnit.owner != null) {
                                if (activeUnit.owner.partner != null) {
                                    activeUnit.owner.setAnimation(false, -1);
                                }
                                activeUnit.owner.frameIndex2 = -1;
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
                // counts down the bonus, and 18 drains until gaugeFill is 0 and panelLift is half of
                // gaugeMax. Any other faction starts the gauge when tapped.
                if (GameCanvas.screenState == 44 && GameCanvas.phase < 10) {
                    return;
                }
                switch (this.faction) {
                    case 16:
                        // While drawItemMenu returns true, it handles the frame alone.
                        if (this.drawItemMenu(this.posX, this.posY, itemRows)) {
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
                        // at its end point. Below that, it fills until gaugeFill is 56 and panelLift
                        // equals gaugeMax, then stays.
                        if (gaugeBonus >= 10000) {
                            if (gaugeFill == 0 && panelLift == gaugeMax >> 1) {
                                this.setPhase(17);
                                break;
                            }

                            this.stepGauge(false);
                            return;
                        }

                        if (gaugeFill == 56 && panelLift == gaugeMax) {
                            break;
                        }
                        this.stepGauge(true);
                        return;

                    case 17:
                        // cursorOffset is the same per-frame amount the animators receive. When
                        // the bonus reaches zero or below, outside screenState 44, commandType
                        // returns to -1, frozen and particlesInit are cleared, and the piece ends.
                        gaugeBonus -= GameCanvas.cursorOffset;
                        waveActive = true;
                        frozen = commandType == 0;
                        if (gaugeBonus <= 0 && GameCanvas.screenState != 44) {
                            commandType = -1;
                            frozen = false;
                            particlesInit = false;
                            this.setPhase(15);
                        }
                        break;

                    case 18:
                        if (gaugeFill == 0 && panelLift == gaugeMax >> 1) {
                            this.setPhase(15);
                            break;
                        }

                        this.stepGauge(false);
                        return;

                    default:
                        // Tapping the piece in game state 5 or screenState 44 starts the gauge
                        // only when collectItems returns a result; initGauge receives the box's
                        // top-left corner.
                        if (GameCanvas.consumeReleaseIn(unitBox[0], unitBox[1], this.bounds[2], this.bounds[3])
                            && (GameCanvas.gameState ==  5 || GameCanvas.screenState ==  44)) {
                            itemRows = null;
                            itemRows = this.collectItems(false);
                            if (itemRows != null) {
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
                int animId = this.sprite.getAnimation();
                if (this.sprite.isFinished()) {
                    switch (animId) {
                        case 1:
                            this.sprite.setPosition(3, 1);
                            break;

                        case 2:
                            this.sprite.setPosition(0, -1);
                            break;

                        case 3:
                            this.sprite.setPosition(2, 1);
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
                                    if (this.sprite.getAnimation() != 6) {
                                        int temp = -1;
                                        if (this.linkedUnit.partner.state == 5) {
                                            temp = 2;
                                        }
                                        this.sprite.setPosition(6, temp);
                                    } else if (this.linkedUnit.partner.state == 5 && this.sprite.isFinished()) {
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
                            if (introStep == 0) {
                                if (activeCount2 <= 0) {
                                    inSpawn = true;
                                }

                                if (this.sprite.getAnimation() != 1) {
                                    this.sprite.setPosition(1, -1);
                                }
                            } else if (introStep == 2) {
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
                        if (u2.state == 2) {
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
                            this.frameIndex2 = -1;
                            this.lastHit = -1;
                            this.anchorId = -1;
                            this.offsetY = 0;
                            this.offsetX = 0;
                            waveActive = true;
                            Unit.activeUnit = null;
                            --activeCount2;
                            this.unlink();
                            GameCanvas.playSfx(24);
                            if (focusUnit2 != null && focusUnit2.rank > 0) {
                                u2.hasItem = true;
                            }
                            u2.adjustSpeed(1, 0);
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
                        this.resetOffsets();
                        this.placed = true;
                        this.alive = true;
                        this.hitTimer = pressX - this.homeX;
                        this.hitCount = pressY - this.homeY;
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
                            this.resetOffsets();
                            this.placed = true;
                            this.alive = true;
                            this.hitTimer = dragX - this.homeX;
                            this.hitCount = dragY - this.homeY;
                            this.actionTimer2 = 1000;
                            Unit.activeUnit = this;
                        }
                    }
                    if (Unit.activeUnit == this && this.alive) {
                        this.posX = GameCanvas.getDragX() - this.hitTimer;
                        this.posY = GameCanvas.getDragY() - this.hitCount;
                    }
                }
                break;

            case 25:
                // Form 25 items keep their position in queueSlots, which is restored on each press
                // or drag. An item already attached, or one waiting while another form holds the
                // drag, does nothing.
                if ((activeUnit != null && activeUnit.state != 25) || this.linkedUnit != null || GameCanvas.dialogActive) {
                    return;
                }
                // A release over a suitable form 2 piece attaches the item beside it: a piece at
                // (300, 200) with height 80 puts it at (282, 160). The piece is marked
                // pendingRelease, hasTarget and wasBlocked, so its next qualifying tap is consumed
                // and its attack flag is forced on.
                if (GameCanvas.needsRedraw2 && this.alive && activeUnit == this) {
                    buildSelect[0][this.groupId - 800 << 1] = this.posX = this.homeX;
                    buildSelect[0][(this.groupId - 800 << 1) + 1] = this.posY = this.homeY;
                    int[] unitBox2 = new int[4];
                    for (Unit u2 = units[1]; u2 != null; u2 = u2.nextUnit) {
                        if (u2.state == 2) {
                            unitBox2[0] = u2.posX + u2.bounds[0];
                            unitBox2[1] = u2.posY + u2.bounds[1];
                            unitBox2[2] = unitBox2[0] + u2.bounds[2];
                            unitBox2[3] = unitBox2[1] + u2.bounds[3];
                            // Pieces with wasBlocked set are skipped, so a piece takes no second
                            // item until that flag is cleared.
                            if (!GameCanvas.rectsOverlap(unitBox2, unitBox) || u2.wasBlocked) continue;
                            if (u2.faction != 1 && u2.faction != 2 && u2.partner != null && u2.partner.state != 12) {
                                this.placed = false;
                                this.alive = false;
                                this.actionTimer2 = this.actionBase;
                                this.frameIndex2 = -1;
                                this.lastHit = -1;
                                this.anchorId = -1;
                                this.offsetY = 0;
                                this.offsetX = 0;
                                activeUnit = null;
                                u2.marked = true;
                                buildSelect[0][this.groupId - 800 << 1] = this.posX = u2.posX - 18;
                                buildSelect[0][(this.groupId - 800 << 1) + 1] = this.posY = u2.posY - (u2.bounds[3] >> 2) - 20;
                                u2.hovered2 = this;
                                this.linkedUnit = u2;
                                waveActive = true;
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
                    this.homeX = this.posX = buildSelect[0][this.groupId - 800 << 1];
                    this.homeY = (this.posY = buildSelect[0][(this.groupId - 800 << 1) + 1]);
                    this.offsetY = 0;
                    this.offsetX = 0;
                    if (activeUnit == null && GameCanvas.isPointInRect(pressX, pressY, unitBox)) {
                        this.resetOffsets();
                        this.placed = true;
                        this.alive = true;
                        this.hitTimer = pressX - this.homeX;
                        this.hitCount = pressY - this.homeY;
                        this.actionTimer2 = 1000;
                        activeUnit = this;
                    }
                }
                if (GameCanvas.isDragging()) {
                    if (activeUnit == null) {
                        this.homeX = this.posX = buildSelect[0][this.groupId - 800 << 1];
                        this.homeY = this.posY = buildSelect[0][(this.groupId - 800 << 1) + 1];
                        int dragX = GameCanvas.getDragX();
                        int dragY = GameCanvas.getDragY();
                        this.offsetY = 0;
                        this.offsetX = 0;
                        if (GameCanvas.isPointInRect(dragX, dragY, unitBox)) {
                            this.resetOffsets();
                            this.placed = true;
                            this.alive = true;
                            this.hitTimer = dragX - this.homeX;
                            this.hitCount = dragY - this.homeY;
                            this.actionTimer2 = 1000;
                            activeUnit = this;
                        }
                    }
                    if (activeUnit == this && this.alive) {
                        buildSelect[0][this.groupId - 800 << 1] = this.posX = GameCanvas.getDragX() - this.hitTimer;
                        buildSelect[0][(this.groupId - 800 << 1) + 1] = this.posY = GameCanvas.getDragY() - this.hitCount;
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
        // so classIndex 1 with rank 0 gives 6000. Form 3 reads rankTable at the rank itself, and
        // every other form reads it at rank + 1, so rank -1 maps to column 0 there.
        int value = 0;
        if (unit.state ==  22) {
            if (unit.rank <=  0) {
                value = waveTable[unit.classIndex][unit.rank + 1];
            }

        } else if (unit.state ==  3) {
            value = rankTable[unit.state][unit.rank];
        } else {
            value = rankTable[unit.state][unit.rank + 1];
        }
        return value;
    }

    // ---- from Unit.5.java ----
/**
 * Draws one unit per frame and keeps the per-unit and shared state that drawing needs. Each Unit
 * holds its own position, state, rank, sprite and a nextUnit link, so lists can be walked from
 * units[1]. Static fields are shared by every unit: focus references, packed obstacle rectangles,
 * marker tables and counters. paint() runs in a fixed order: first the upgrade panel on screens 41
 * and 42, then a clip against overlapping obstacles, then the body sprite, then overlays and the
 * bonus popup state machine. It ends by restoring the full 800x480 clip, so a clip set for one
 * unit does not carry over to the next unit drawn.
 */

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
                    int iconFrame = readPercentValue(costStrIndex + 1);
                    // Rank 2 is the top for this state. At that rank no price or button is drawn,
                    // only the marker added near the end of paint.
                    if (this.rank != 2) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(tableValueFor(this)), drawX, drawY + 40, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 80, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 112, 0, 0, 0);
                        }
                        // Frame 17 is shown when canRecruit2 is false or money is below the
                        // cost. Otherwise frame 16 is shown when aimFlags[0] is set, else frame
                        // 15.
                        GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.money < tableValueFor(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 158, 0, 0, 0);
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
                    int iconFrame = readPercentValue(costStrIndex + 1);
                    if (this.rank != 2) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(tableValueFor(this)), drawX, drawY + 32, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 58, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 92, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.money < tableValueFor(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 138, 0, 0, 0);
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
                    int iconFrame = readPercentValue(costStrIndex + 1);
                    if (this.rank != 1) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(tableValueFor(this)), drawX, drawY + 32, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 58, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 92, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.money < tableValueFor(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 138, 0, 0, 0);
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
                        cost = readPercentValue(costStrIndex + 1);
                    } else {
                        costStrIndex = 385 + ((this.state - 6) * 6) + ((this.rank + 1) * 2);
                        cost = readPercentValue(costStrIndex + 1);
                    }
                    if (this.rank != 2) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(tableValueFor(this)), drawX, drawY + 70, 3);
                        // The description wraps to the width of button frame 15, so the text lines
                        // up with the button.
                        int height2 = GameCanvas.sprites[13].getFrameWidth(15);
                        label = GameCanvas.getStringAt(costStrIndex);
                        // The value returned by getAscentScaled() is written back to lineHeight after
                        // drawing. This leaves the shared font as it was after this code forces a
                        // spacing of 18.
                        int savedSpacing = GameCanvas.sprites[153].getAscentScaled();
                        labelGlyphs = GameCanvas.sprites[153].wrapText(label, height2, false);
                        GameCanvas.sprites[153].lineHeight = 18;
                        GameCanvas.sprites[153].drawWrappedText(GameCanvas.screenGraphics, label, labelGlyphs, drawX, drawY + 92, 0, 9999, 3, -1);
                        if (cost != -1) {
                            GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, cost, drawX, drawY + 138, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.money < tableValueFor(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, drawY + 198, 0, 0, 0);
                        GameCanvas.sprites[152].drawText(GameCanvas.screenGraphics, levelName, drawX, drawY + 198, 3);
                        GameCanvas.sprites[153].lineHeight = savedSpacing;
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
                    int iconFrame = readPercentValue(costStrIndex + 1);
                    if (this.rank != 3) {
                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(tableValueFor(this)), drawX, drawY + 20, 3);
                        GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.getStringAt(costStrIndex), drawX, drawY + 63, 3);
                        if (iconFrame != -1) {
                            GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, iconFrame, drawX, drawY + 97, 0, 0, 0);
                        }
                        GameCanvas.sprites[13].drawFrameInternal(GameCanvas.screenGraphics, (!this.canRecruit2 || GameCanvas.money < tableValueFor(this)) ? 17 : this.aimFlags[0] ? 16 : 15, drawX, 398, 0, 0, 0);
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
                        if (this.frameIndex2 != -1 && this.sprite.getAnimation() != 0) {
                            this.sprite.setPosition(0, -1);
                        }
                        // barLayout[11] is set to 100,100 only while flag 11 is enabled, and the
                        // flag is disabled again right after drawing.
                        GameCanvas.enableFlag(11, false);
                        GameCanvas.barLayout[11][1] = 100;
                        GameCanvas.barLayout[11][2] = 100;
                        this.sprite.x = this.homeX;
                        this.sprite.y = this.homeY;
                        this.sprite.draw();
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
                            switch (this.sprite.getAnimation()) {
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
                            switch (this.sprite.getAnimation()) {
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
                this.sprite.getSprite().drawFrameInternal(GameCanvas.screenGraphics, this.frameIndex, drawX, drawY, 0, 0, 0);
            } else if ((this.state != 22) || (GameCanvas.playerStats[GameCanvas.currentLevel3][32 + this.classIndex] != -1) || (GameCanvas.gameState <= 0)) {
                if (this.state == 3) {
                    // State 3 takes its frame from Unit's own static screenState, not from
                    // GameCanvas.screenState.
                    this.sprite.setPalette(screenState);
                    this.sprite.getSprite().setFrameIndex(screenState);
                } else if (this.state == 22) {
                    this.sprite.setPalette(levelScores[this.classIndex]);
                    this.sprite.getSprite().setFrameIndex(levelScores[this.classIndex]);
                }
                // State 23 and 25 units are drawn here only when focused. Unfocused ones are drawn
                // by the list walks in cases 10 and 11.
                if (((this.state != 23) && (this.state != 25)) || (focusUnit2 == this)) {
                    this.sprite.x = drawX;
                    this.sprite.y = drawY;
                    if (this.isMoving && ((this.state == 3) || (this.state == 2) || (this.state == 22))) {
                        if (this.state == 2) {
                            this.sprite.getSprite().setFrameIndex(this.sprite.getPalette());
                        }
                        // Returns true once the move finishes, which resets the accumulator. Until
                        // then, the elapsed time keeps growing by cursorOffset each frame.
                        if (drawBar(this.sprite.getSprite(), this.sprite.getAnimation(), drawX, drawY, 0, this.moveAccumulator, (500 * this.speedDen) / this.speedDivisor)) {
                            this.moveAccumulator = 0;
                        } else {
                            this.moveAccumulator += GameCanvas.cursorOffset;
                        }
                    } else {
                        this.sprite.draw();
                    }
                    if ((this.state == 25) && (focusUnit2 == this)) {
                        // Uses marker frame 1 at the unit's slot position, while unfocused markers
                        // use markerFrames.
                        GameCanvas.sprites[19].drawFrameInternal(GameCanvas.screenGraphics, 1, buildSelect[0][(this.groupId - 800) << 1], buildSelect[0][((this.groupId - 800) << 1) + 1], 0, 0, 0);
                    } else if (this.state == 2) {
                        this.drawSelection();
                    }
                }
                // Only states 2, 3 and 22 fall through to sprite 84 after the switch. State 2
                // skips it while animations 28 to 30 play.
                switch (this.state) {
                    case 2: {
                        if ((this.sprite.getAnimation() == 28) || (this.sprite.getAnimation() == 29) || (this.sprite.getAnimation() == 30)) {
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
                            this.sprite.setPosition(8, -1);
                        } else if (introStep == 0) {
                            this.sprite.setPosition(this.rank << 1, -1);
                        } else if (introStep == 1) {
                            this.sprite.setPosition((this.rank << 1) + 1, -1);
                            this.animLegs.draw();
                        } else if (introStep == 2) {
                            this.sprite.setPosition(this.rank << 1, -1);
                        }
                        // Badge frame 2 is drawn as a backing, then frame badge + 3 on top of it.
                        if (this.badge >= 0) {
                            GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, 2, this.posX, this.posY, 0, 0, 0);
                            GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, this.badge + 3, this.posX, this.posY, 0, 0, 0);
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
                                    unit.sprite.draw();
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
                                    GameCanvas.sprites[19].drawFrameInternal(GameCanvas.screenGraphics, buildState[unit.groupId - 800], buildSelect[0][(unit.groupId - 800) << 1], buildSelect[0][((unit.groupId - 800) << 1) + 1], 0, 0, 0);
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
                GameCanvas.sprites[84].drawFrameInternal(GameCanvas.screenGraphics, 0, drawX, drawY, 0, 0, 0);
            }
        }
        // On the shop screens, each state draws marker frame 2 once its top rank is reached. Units
        // with autoRemove also draw the current screen's sprite, offset for each state.
        if (GameCanvas.screenState == 41 || GameCanvas.screenState == 42) {
            switch (this.state) {
                case 3:
                    if (this.rank == 2) {
                        GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    break;
                case 4:
                    if (this.rank == 2) {
                        GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX + 4;
                        GameCanvas.currentScreen.sprite.y = drawY - 20;
                        // Advances by cursorOffset before update, so this animation follows
                        // elapsed time.
                        GameCanvas.currentScreen.sprite.update(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.draw();
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (this.rank == 2) {
                        GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX;
                        GameCanvas.currentScreen.sprite.y = drawY;
                        GameCanvas.currentScreen.sprite.update(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.draw();
                    }
                    break;
                case 10:
                    if (this.rank == 3) {
                        GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX + 6;
                        GameCanvas.currentScreen.sprite.y = drawY - 46;
                        GameCanvas.currentScreen.sprite.update(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.draw();
                    }
                    break;
                case 22:
                    if (this.rank == 1) {
                        GameCanvas.sprites[37].drawFrameInternal(GameCanvas.screenGraphics, 2, drawX, drawY + 85, 0, 0, 0);
                    }
                    if (this.autoRemove && GameCanvas.currentScreen != null) {
                        GameCanvas.currentScreen.sprite.x = drawX;
                        GameCanvas.currentScreen.sprite.y = drawY - 40;
                        GameCanvas.currentScreen.sprite.update(GameCanvas.cursorOffset);
                        GameCanvas.currentScreen.sprite.draw();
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
                                        GameCanvas.sprites[27].drawFrameInternal(GameCanvas.screenGraphics, 18, popupX, popupY, 0, 0, 0);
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
                                    GameCanvas.sprites[27].drawFrameInternal(GameCanvas.screenGraphics, 18, popupX, popupY, 0, 0, 0);
                                    break;
                                }
                                case 1: {
                                    GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(GameCanvas.bonusCount2) + "+" + GameCanvas.formatMoney(this.bonus - GameCanvas.bonusCount2), popupX, popupY, 17);
                                    break;
                                }
                            }
                        } else {
                            GameCanvas.sprites[27].drawFrameInternal(GameCanvas.screenGraphics, 9, popupX, popupY, 0, 0, 0);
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
                                        GameCanvas.sprites[27].drawFrameInternal(GameCanvas.screenGraphics, 18, popupX, popupY, 0, 0, 0);
                                        break;
                                    }
                                    case 1: {
                                        GameCanvas.sprites[154].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(GameCanvas.bonusCount2) + "+" + GameCanvas.formatMoney(this.bonus - GameCanvas.bonusCount2), popupX, popupY, 17);
                                        break;
                                    }
                                }
                            } else {
                                GameCanvas.sprites[27].drawFrameInternal(GameCanvas.screenGraphics, 9 + Math.min(5, this.moveTimer), popupX, popupY, 0, 0, 0);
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
            GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, 2, this.posX, this.posY, 0, 0, 0);
            GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, this.partner.badge + 3, this.posX, this.posY, 0, 0, 0);
        }
        // focusUnit is read without a null check, so it must be set whenever this unit is
        // cachedUnit with a badge and a linked unit in action 7.
        if ((this == cachedUnit) && (this.badge >= 0) && (cachedUnit.linkedUnit != null) && (cachedUnit.linkedUnit.action == 7) && (focusUnit.faction != 11)) {
            GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, 2, this.posX, this.posY, 0, 0, 0);
            GameCanvas.sprites[28].drawFrameInternal(GameCanvas.screenGraphics, this.badge + 3, this.posX, this.posY, 0, 0, 0);
        } else if ((this == cachedUnit) && shaking) {
            // shakeOffset keeps growing and is not reset here. The shake stops when drawBar on
            // sprite 24 reports that its 1000-long run is complete.
            shakeOffset += GameCanvas.cursorOffset;
            if (drawBar(GameCanvas.sprites[24], 7, drawX, drawY, 0, shakeOffset, 1000)) {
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

    // ---- from Unit.6.java ----
/*
 * Holds per-unit state plus a large set of static state shared by all units: a purchase dialog, an
 * item gauge panel, falling or rising particles, a spawn sequence and build-cell selection.
 * setPending opens the dialog, drawMenu renders it each frame and stores the wrapped label, and
 * updateMenu consumes taps, charges the cost, raises a unit's rank or a slot's timer, and writes
 * the result into GameCanvas.playerStats for the current level. initGauge must run before
 * stepGauge and drawItemMenu, since it sets gaugeMax, which bounds panelLift. commandType, chosen in
 * drawItemMenu, selects the particle frames and their direction in updateParticles.
 */

	/** Starts the phase countdown if no phase is running. */
	private void enterPhase()
	{
		// A call during a running phase neither restarts it nor counts again; phaseTicks is
		// static, so every unit shares one countdown.
		if (phaseTicks == 0) {
			phaseTicks = 1;
			sharedCounter = 5;
			comboCount++;
		}
	}

	/** While the phase runs, moves the sprite to (x, y); odd ticks draw with layer 8 enabled. */
	private boolean tryTouch(int x, int y)
	{
		if (1 == phaseTicks) {
			// phaseTicks runs 5, 4, 3, 2, 1, 0, so six calls return true and the odd ticks 5, 3
			// and 1 draw with layer 8, which makes the sprite flicker.
			if (1 == (sharedCounter & 1)) {
				GameCanvas.enableFlag(8, false);
				GameCanvas.barLayout[8][3] = -1;
				short bound = bounds[2];
				GameCanvas.barLayout[8][2] = bound;
				SoundPlayer sprite;
				(sprite = this.sprite).x = x;
				sprite.y = y;
				this.sprite.draw();
				GameCanvas.disableFlag(8, false);
			} else {
				SoundPlayer sprite;
				(sprite = this.sprite).x = x;
				sprite.y = y;
				this.sprite.draw();
			}
			// The phase ends on the call that takes the count below zero, leaving phaseTicks at 0
			// for the next enterPhase.
			if (--sharedCounter < 0) {
				sharedCounter = (0);
				phaseTicks = (0);
			}
			return true;
		}
		return false;
	}

	/** Moves the sprite to (x, y) and updates it with layer 8 enabled. */
	private void sendTouch(int x, int y)
	{
		GameCanvas.enableFlag(8, false);
		GameCanvas.barLayout[8][3] = -1;
		short bound = bounds[2];
		GameCanvas.barLayout[8][2] = bound;
		SoundPlayer sprite;
		(sprite = this.sprite).x = x;
		sprite.y = y;
		this.sprite.draw();
		GameCanvas.disableFlag(8, false);
	}

	/** Pack current position and action timer into an int. */
	private int packPosition()
	{
		// actionTimer2 occupies bits 20 and up and posY bits 10 to 19, with the low 10 bits zero;
		// for example timer 2 and posY 100 give 2097152 + 102400 = 2199552, and posY must stay
		// below 1024 to keep the fields apart.
		return (actionTimer2 << 20) + ((posY) << 10);
	}

	/** Counts down the cooldown and resets the unit's state when it runs out. */
	private void tickTimer(int delta)
	{
		// The countdown pauses while screenState is 44 or frozen is set.
		if (GameCanvas.screenState == 44 || frozen) {
			return;
		}
		cooldownTicks -= GameCanvas.cursorOffset + delta;
		if (cooldownTicks <= 0) {
			hasTarget = (false);
			hitFlag = (false);
			attackReady = (false);
			charging = (true);
			flashing = (true);
			// True for any attackPriority below 3, negative values included.
			if ((attackPriority - 1) < 2) {
				attacking = (true);
				setAnimation(false, -1);
			}
			if (attackPriority < 0) {
				attackPriority = (0);
			}
			// Reloads the countdown so the reset repeats only after another full period.
			cooldownTicks = (45000);
		}
	}

	/** Draws the frame of a progress animation matching value / max; returns true when full. */
	static boolean drawBar(SpriteSheet sheet, int index, int x, int y, int width, int value, int max)
	{
		boolean full = false;
		int frames = sheet.getFrameFlag(index);
		int frame;
		// Integer scaling: with 10 frames, value 45 and max 100 the frame is 4; anything reaching
		// frame 9 is clamped and reported full. max must not be zero.
		if ((frame = value * frames / max) >= frames - 1) {
			frame = frames - 1;
			full = true;
		}
		Graphics screen = GameCanvas.screenGraphics;
		int drawFrame = frame;
		Graphics graphics = screen;
		SpriteSheet sheet1 = sheet;
		sheet.drawFrame(graphics, index, drawFrame, x, y, 0, 0, 0);
		return full;
	}

	/** Load cooldown timers from the player stats table. */
	static void loadStars()
	{
		for (int i = 0; i < 5; i++) {
			// Columns 37 to 41 of the current level's stats row hold the five slot values.
			if (GameCanvas.playerStats[GameCanvas.currentLevel3][i + 37] != -1) {
				itemStatus[i] = (GameCanvas.playerStats[GameCanvas.currentLevel3][i + 37]);
			} else {
				itemStatus[i] = (-1);
			}
		}
	}

	/** Collects (slot, value) pairs above the threshold; null if there are none. */
	static int[][] collectItems(boolean full)
	{
		// With full set, slots at 0 count too; otherwise only positive values do. Two passes size
		// the array exactly, so timers {-1, 0, 2, -1, 5} give [[1,0],[2,2],[4,5]] when full and
		// [[2,2],[4,5]] when not.
		int threshold = full ? -1 : 0;
		int count = 0;
		for (int slot = 0; slot < 5; slot++) {
			if (itemStatus[slot] > threshold) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		int[][] result = new int[count][2];
		int index = 0;
		for (int slot = 0; slot < 5; slot++) {
			if (itemStatus[slot] > threshold) {
				result[index][0] = slot;
				result[index][1] = (itemStatus[slot]);
				index++;
			}
		}
		return result;
	}

	/** Resets the gauge; its maximum drops as level moves more than 200 away from 350. */
	private static void initGauge(int level, int bonus)
	{
		gaugeFill = 0;
		int dist;
		int penalty;
		int max;
		// Computes max = bonus + 10 - max(|350 - level| - 200, 0) * 100 / 300, caps gaugeMax at
		// 100, and starts panelLift at half of it. Level 650 with bonus 50: distance 300, excess 100,
		// penalty 33, so gaugeMax is 27 and panelLift 13.
		panelLift = (gaugeMax = (max = bonus + 10 - ((penalty = (dist = 350 - level) > 0 ? dist : -dist) - 200 > 0 ? penalty - 200 : 0) * 100 / 300) < 100 ? max : 100) >> 1;
		gaugeBonus = 0;
		commandType = -1;
	}

	/** Grows or shrinks the gauge; shrinking also clears the chosen slot. */
	private static void stepGauge(boolean full)
	{
		if (full) {
			// Seven growth steps reach the 56 cap, the width at which drawItemMenu accepts taps.
			gaugeFill = Math.min(gaugeFill + 8, 56);
			panelLift = Math.min(panelLift + 20, gaugeMax);
		} else {
			gaugeFill = Math.max(gaugeFill - 8, 0);
			// Shrinking mirrors growing, but panelLift never falls below half of gaugeMax.
			panelLift = Math.max(panelLift - 20, gaugeMax >> 1);
			if (commandType != -1) {
				itemStatus[commandType] = -1;
			}
		}
	}

	/** Draws the item panel around (x, y); returns true if an item was tapped. */
	private static boolean drawItemMenu(int x, int y, int[][] items)
	{
		if (items == null) {
			return false;
		}
		int length = items.length;
		// During screenState or stepInterval 44 the panel is sized for one item, and the loop below
		// skips every item whose category is not 3.
		if (GameCanvas.screenState == 44 || GameCanvas.stepInterval == 44) {
			length = 1;
		}
		boolean selected = false;
		int tmp = gaugeFill;
		// Centers the row: with 3 items and gaugeFill 56 the width is 3 * 58 + 2 = 176, and baseX
		// + pad puts the first item at x - 88 + 30 = x - 58.
		int totalWidth = length * (1 + 1 + tmp) + (1 + 1);
		int baseX = x - (totalWidth >> 1);
		int pad = 1 + 1 + (tmp >> 1);
		if (GameCanvas.levelIndex == 0) {
			x = 40 + 20;
			y += 22;
		} else {
			x = baseX + pad - 10 + 10;
		}
		if (GameCanvas.screenState == 44 || GameCanvas.stepInterval == 44) {
			x = 80 + 40;
			y -= 22;
		}
		int sheetIndex = 0;
		switch (length) {
			case 1:
			case 2:
				sheetIndex = 0;
				break;
			case 3:
				sheetIndex = 1;
				break;
			case 4:
			case 5:
				sheetIndex = 2;
				break;
			default:
				break;
		}
		GameCanvas.sprites[22].drawFrameInternal(GameCanvas.screenGraphics, sheetIndex, x - 40, y - panelLift - 40, 0, 0, 0);
		for (int index = 0; index < items.length; index++) {
			if ((GameCanvas.screenState == 44 || GameCanvas.stepInterval == 44) && items[index][0] != 3) {
				continue;
			}
			// Each category owns six consecutive frames; the second entry picks one within them.
			int frameId = items[index][0] * 6 + items[index][1];
			// Taps count only once the panel is fully open, that is, panelLift at gaugeMax and
			// gaugeFill at 56.
			if (panelLift == gaugeMax) {
				if (gaugeFill == 4 * 14) {
					int[] hitBox;
					// A lone item gets a hit box 30 pixels wider, centered on it.
					int extra = items.length == 1 ? 30 : 0;
					hitBox = new int[4];
					hitBox[0] = (x - 28 - extra / 2);
					hitBox[1] = (y - panelLift - 28 - 8);
					hitBox[2] = (28 * 2 + extra);
					hitBox[3] = (28 * 2 + 16);
					if (GameCanvas.consumeTap(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
						if (GameCanvas.screenState != 41 && GameCanvas.screenState != 42) {
							if (GameCanvas.gameState > 0) {
								frameId--;
								commandType = (items[index][0]);
								// The table index is category * 2 + value / 2 - 1; category 1 with
								// value 2 reads entry 2.
								gaugeBonus = (GameCanvas.dataTable16[(commandType << 1) + (items[index][1] >> 1) - 1] * 1000);
							}
						} else if ((itemStatus[items[index][0]] == 0 || itemStatus[items[index][0]] == 3 || itemStatus[items[index][0]] == 2 && unlocked[items[index][0]])
								&& GameCanvas.money >= itemPrices[items[index][0]][itemStatus[items[index][0]] == 0 ? 0 : 1]) {
							setPending(null, true, items[index][0]);
						}
						selected = true;
					}
				}
			}
			GameCanvas.sprites[16].drawFrameInternal(GameCanvas.screenGraphics, frameId, x, y - panelLift, 0, 0, 0);
			// Advances by the same 2 + gaugeFill step used for totalWidth.
			x += 1 + 1 + gaugeFill;
		}
		return selected;
	}

	/** Respawns a particle above or below the screen, depending on commandType. */
	private static void resetParticle(int index)
	{
		// Four frames per command type; randomRange picks one of them.
		particles[index][2] = (commandType << 2) + GameCanvas.randomRange(0, 3);
		// Particles 0 to 3 and 4 to 7 form two horizontal bands, each spread wider by its index
		// within the band.
		if (index <= 3) {
			particles[index][0] = GameCanvas.randomRange(40 * 3, 40 * 6) + GameCanvas.randomRange(40 * 3, 40 * 6) * index;
		} else {
			particles[index][0] = GameCanvas.randomRange(40 * 6, 40 * 9) + GameCanvas.randomRange(40 * 3, 40 * 6) * (index - 4);
		}
		// For command 0 the particles start at the top and fall; otherwise they start low and
		// rise.
		if (index > 3) {
			if (commandType == 0) {
				particles[index][1] = (0);
			} else {
				particles[index][1] = (40 * 6);
			}
		} else if (commandType == 0) {
			particles[index][1] = (-60);
		} else {
			particles[index][1] = (180);
		}
	}

	/** Update and draw all active particles. */
	private static void updateParticles()
	{
		// Runs once; clearing particlesInit respawns every particle on the next call.
		if (!particlesInit) {
			for (int i = 0; i < 8; i++) {
				resetParticle(i);
			}
			particlesInit = true;
		}
		GameCanvas.enableFlag(11, false);
		GameCanvas.barLayout[11][2] = (128);
		GameCanvas.barLayout[11][1] = (40 * 5 / 2);
		int speed = 40 * 5 / 2;
		switch (commandType) {
			case 0:
				speed = 40 * 3 / 2;
				break;
			case 1:
			case 2:
			case 4:
				speed = -40 * 2;
				break;
			case 3:
				speed = -40 * 3;
				break;
			default:
				break;
		}
		for (int p = 0; p < 8; p++) {
			GameCanvas.sprites[26].drawFrameInternal(GameCanvas.screenGraphics, particles[p][2], particles[p][0], particles[p][1], 0, 0, 0);
			if (p == 1 || p == 7) {
				// Different per-particle fractions of speed give a layered look; with speed -80,
				// particle 5 moves -80 * 12 / 100 = -9 pixels per frame.
				particles[p][1] += speed * 8 / 100;
			} else if (p == 5 || p == 6) {
				particles[p][1] += speed * 12 / 100;
			} else if (p == 2 || p == 4) {
				particles[p][1] += speed * 10 / 100;
			} else {
				particles[p][1] += speed * 6 / 100;
			}
			// Falling particles respawn past y 240, rising ones above y 0.
			if (commandType == 0) {
				if (particles[p][1] > 40 * 6) {
					resetParticle(p);
				}
			} else if (particles[p][1] < 0) {
				resetParticle(p);
			}
		}
		GameCanvas.disableFlag(11, false);
	}

	/** Steps the spawn sequence: play the intro, spawn rank + 1 units, then wait until they are gone. */
	private void updateIntro()
	{
		int i;
		// introStep is static, so only one spawn sequence runs at a time: 0 waits for activeCount2
		// to reach zero, 1 waits for the animation, 2 waits for the spawned units' count to reach
		// zero again.
		if (introStep == 0) {
			if (activeCount2 <= 0) {
				GameCanvas.playClip(1, 49, true);
				introStep = (1);
				animLegs.setPosition(7, 1);
				SoundPlayer legs = animLegs;
				int x = posX;
				// The leg animation plays once, 80 pixels above the unit.
				int y = posY - 4 * 20;
				legs.x = x;
				legs.y = y;
				return;
			}
			return;
		} else if (introStep == 1) {
			if (animLegs.isFinished()) {
				// rowWidths holds four coordinate pairs, so rank + 1 must not exceed 4.
				activeCount2 = rank + 1;
				for (i = (0); i < activeCount2; i++) {
					int i1 = i;
					int[] is;
					(is = new int[10])[0] = rowWidths[i1 << 1];
					is[1] = rowWidths[(i1 << 1) + 1];
					is[2] = 2;
					is[3] = 0;
					is[4] = -1;
					// The 1000 offset tells these spawned units apart from base units, which use
					// 800.
					is[5] = i1 + 1000;
					Unit lj = createUnit(23, is, -1);
					SpriteSheet sheet = GameCanvas.sprites[18];
					lj.sprite = new SoundPlayer(sheet, rowWidths[i1 << 1], rowWidths[(i1 << 1) + 1]);
					lj.sprite.setPosition(0, -1);
				}
				introStep = (2);
				GameCanvas.stopClip(1);
				if (focusUnit2 == null || focusUnit2.pendingPath == null) {
					return;
				}
				focusUnit2.clampTileFromPixels(focusUnit2.pendingPath);
			}
			return;
		}
		if (introStep == 2) {
			if (activeCount2 <= 0) {
				introStep = (0);
				inSpawn = (false);
			}
		}
	}

	/** Creates a type 25 unit at the given base-table slot. */
	private static Unit createBaseUnit(int index)
	{
		int[] is;
		(is = new int[10])[0] = baseTable[0][index << 1];
		is[1] = baseTable[0][(index << 1) + 1];
		is[2] = 2;
		is[3] = 0;
		is[4] = -1;
		// The 800 offset matches the groupId - 800 that the selection methods use to find a slot.
		is[5] = index + 800;
		Unit lj = createUnit(25, is, -1);
		return lj;
	}

	/** Draw the selection highlight on a spawn slot. */
	private void drawSelection()
	{
		if (hovered2 != null) {
			GameCanvas.sprites[19].drawFrameInternal(GameCanvas.screenGraphics, 2, buildSelect[0][hovered2.groupId - 800 << 1], buildSelect[0][(hovered2.groupId - 800 << 1) + 1], 0, 0, 0);
		}
	}

	/** Draw a selection cursor at an explicit position. */
	private void drawSelectionAt(int x, int y)
	{
		if (hovered2 != null) {
			GameCanvas.sprites[19].drawFrameInternal(GameCanvas.screenGraphics, 2, x - 15, y - 60, 0, 0, 0);
		}
	}

	/** Returns the selected slot's unit to its base position and clears the selection. */
	private void clearSelection()
	{
		if (hovered2 != null) {
			int[] row = buildSelect[0];
			// Subtraction binds tighter than the shift, so groupId 802 gives index 4 for x and 5
			// for y.
			int index = hovered2.groupId - 800 << 1;
			Unit target = hovered2;
			Unit target1 = hovered2;
			int value = baseTable[0][hovered2.groupId - 800 << 1];
			target1.homeX = value;
			target.posX = value;
			// Position, home and the buildSelect entry all return to the base coordinates, so
			// nothing keeps the dragged location.
			row[index] = value;
			int[] row1 = buildSelect[0];
			int index1 = (hovered2.groupId - 800 << 1) + 1;
			Unit target2 = hovered2;
			Unit target3 = hovered2;
			int value1 = baseTable[0][(hovered2.groupId - 800 << 1) + 1];
			target3.homeY = value1;
			target2.posY = value1;
			row1[index1] = value1;
			buildState[hovered2.groupId - 800] = (0);
			hovered2.linkedUnit = null;
			hovered2 = null;
		}
	}

	// Picks the animation for rank val by unit type; val2 is returned when the type has no mapping
	static int adjustByType(Unit unit, int val, int val2) {
		// Unit types 4 to 10 map a rank to an animation: type 4 with rank 2 and bonus 1 gives 2 *
		// 3 + 1 = 7 (bonus ignored on screen 41), type 10 doubles ranks 1 to 3, types 5 to 9 use
		// the rank itself.
		switch (unit.state) {
		case 4:
			switch (val) {
			case 0:
				val2 = val + (GameCanvas.screenState == 41 ? 0 : unit.bonusValue);
				break;
			case 1:
			case 2:
				val2 = val * 3 + (GameCanvas.screenState == 41 ? 0 : unit.bonusValue);
				break;
			}
			break;

		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			switch (val) {
			case 0:
			case 1:
			case 2:
				val2 = val;
				break;
			}
			break;

		case 10:
			switch (val) {
			case 0:
				val2 = val;
				break;
			case 1:
			case 2:
			case 3:
				val2 = val * 2;
				break;
			}
			break;
		}

		return val2;
	}

	// Show confirmation dialog
	private static void setPending(Unit t, boolean f, int i) {
		menuOpen = true;
		focus = t;
		// menuSlot stays -1 for a unit purchase; updateMenu then prices the unit rather than a
		// slot.
		menuSlot = -1;
		if (f)
			menuSlot = i;
	}

	// Handle confirmation dialog interaction
	static void updateMenu(Unit t) {
		int cost;
		if (t != null)
			cost = tableValueFor(t);
		else {
			int n = -1;
			// The slot's timer must be 0, 2 or 3, as drawItemMenu checks before opening, or n
			// stays -1 and the lookup fails. Slot 1 costs 1500 at timer 0 and 4000 at timer 2.
			if (itemStatus[menuSlot] == 0)
				n = 0;
			else if (itemStatus[menuSlot] == 3 || itemStatus[menuSlot] == 2)
				n = 1;

			cost = itemPrices[menuSlot][n];
		}

		// The right button cannot be used while screenState is 42.
		if (GameCanvas.screenState != 42) {
			if (GameCanvas.consumeTap(457, 255, 104, 80)) {
				okPressed[0] = true;
			} else if (GameCanvas.isDragging())
				okPressed[0] = GameCanvas.isDragInside(457, 255, 104, 80);
			if (GameCanvas.consumeReleaseIn(457, 255, 104, 80)) {
				okPressed[1] = true;
				okPressed[0] = false;
			}
		}

		// The right button closes the dialog without charging and drops the label drawMenu stored.
		if (okPressed[1]) {
			menuOpen = false;
			focus = null;
			menuSlot = -1;
			label = null;
			labelGlyphs = null;
			GameCanvas.playSfx(19);
			okPressed[1] = false;

		}

		if (GameCanvas.consumeTap(237, 255, 104, 80)) {
			cancelPressed[0] = true;
		} else if (GameCanvas.isDragging())
			cancelPressed[0] = GameCanvas.isDragInside(237, 255, 104, 80);
		if (GameCanvas.consumeReleaseIn(237, 255, 104, 80)) {
			cancelPressed[1] = true;
			cancelPressed[0] = false;
		}

		// The left button applies the purchase: it charges the cost, counts it in coinCount3, and
		// saves that count in column 381 below.
		if (cancelPressed[1]) {
			GameCanvas.playSfx(23);
			GameCanvas.money -= cost;
			GameCanvas.coinCount3++;
			if (t != null) {
				if (t.autoRemove) {
					t.autoRemove = false;
				}
				if (t.state != 11) {
					if (t.state == 22) {
						t.sprite.setPosition(1, -1);
					} else {
						int val2 = (t.sprite.getAnimation());

						int val = t.rank + 1;

						val2 = adjustByType(t, val, val2);

						t.sprite.setPosition(val2, -1);

					}
				}
				t.rank++;
				// Recomputed after every rank increase so it turns false once rank reaches
				// capacity.
				t.canRecruit2 = (t.rank < t.capacity);
				menuOpen = false;
				focus = null;
				if (t.state == 11) {
					// A type 11 unit adds one base cell per rank: reaching rank 2 makes
					// activeCount 3 and creates the cell for slot 2, after which every cell
					// returns to its base position.
					createBaseUnit((activeCount = t.rank + 1) - 1);
					buildState[activeCount - 1] = 0;
					for (int i = 0; i < baseTable[0].length; i++) {

						buildSelect[0][i] = baseTable[0][i];
					}
				}
				// Saves the new rank in a stats column that depends on the unit type, offset by
				// columnIndex for types 4 to 9.
				switch (t.state) {
				case 3:
					GameCanvas.playerStats[GameCanvas.currentLevel3][36] = screenState = (t.rank);
					break;
				case 4:
					GameCanvas.playerStats[GameCanvas.currentLevel3][14 + t.columnIndex] = (t.rank);
					break;
				case 5:
					GameCanvas.playerStats[GameCanvas.currentLevel3][11 + t.columnIndex] = (t.rank);
					break;
				case 6:
					GameCanvas.playerStats[GameCanvas.currentLevel3][18 + t.columnIndex] = (t.rank);
					break;
				case 7:
					GameCanvas.playerStats[GameCanvas.currentLevel3][21 + t.columnIndex] = (t.rank);
					break;
				case 8:
					GameCanvas.playerStats[GameCanvas.currentLevel3][24 + t.columnIndex] = (t.rank);
					break;
				case 9:
					GameCanvas.playerStats[GameCanvas.currentLevel3][27 + t.columnIndex] = (t.rank);
					break;
				case 10:
					GameCanvas.playerStats[GameCanvas.currentLevel3][30] = (t.rank);
					break;
				case 11:
					GameCanvas.playerStats[GameCanvas.currentLevel3][31] = (t.rank);
					break;
				case 22:
					// Type 22 units are also recorded by classIndex in one of four static
					// references and in levelScores.
					switch (t.classIndex) {
					case 0:
						playerUnit = (t);
						break;
					case 1:
						enemyUnit = (t);
						break;
					case 2:
						selected = (t);
						break;

					case 3:
						focusUnit2 = (t);
						break;

					}

					levelScores[t.classIndex] = (t.rank);
					GameCanvas.playerStats[GameCanvas.currentLevel3][32 + t.classIndex] = (t.rank);
					break;
				default:
					break;
				}
			} else {
				// A slot goes from 0 to 2, or from 2 or 3 to 5; itemRows is then rebuilt including
				// slots at 0.
				if (itemStatus[menuSlot] == 0) {
					itemStatus[menuSlot] = (2);
				} else if (itemStatus[menuSlot] == 3 || itemStatus[menuSlot] == 2) {
					itemStatus[menuSlot] = (5);
				}
				itemRows = collectItems(true);
				GameCanvas.playerStats[GameCanvas.currentLevel3][37 + menuSlot] = itemStatus[menuSlot];
				menuOpen = false;
				focus = null;
			}
			GameCanvas.playerStats[GameCanvas.currentLevel3][381] = GameCanvas.coinCount3;

			cancelPressed[1] = false;

		}

		// Drops both highlights when a redraw is requested, so a button is not left looking
		// pressed.
		if (GameCanvas.needsRedraw2) {
			cancelPressed[0] = false;
			okPressed[0] = false;
		}

	}

	// Show confirmation dialog UI
	static void drawMenu(Unit t) {
		// Dims the 800 by 480 screen before drawing the centered panel.
		GameCanvas.fillPixels(0x80222222);
		GameCanvas.drawTiledRect(GameCanvas.screenGraphics, 0, 0, 40 * 20, 40 * 12);
		int cost;
		if (t != null)
			cost = tableValueFor(t);
		else {
			int n = -1;
			if (itemStatus[menuSlot] == 0)
				n = 0;

			else if (itemStatus[menuSlot] == 3 || itemStatus[menuSlot] == 2)
				n = 1;

			cost = itemPrices[menuSlot][n];
		}

		int b1 = GameCanvas.sprites[12].getFrameWidth(13);
		int c1 = GameCanvas.sprites[12].getFrameHeight(13);
		GameCanvas.sprites[12].drawFrameInternal(GameCanvas.screenGraphics, 13, (40 * 20 - b1) >> 1, (40 * 12 - c1) >> 1, 0, 0, 0);

		int textWidth = GameCanvas.sprites[12].getFrameWidth(6);

		label = GameCanvas.getStringAt(115 + 28);

		// labelGlyphs is kept in a static field until updateMenu closes the dialog.
		labelGlyphs = GameCanvas.sprites[153].wrapText(label, textWidth, false);
		int c2 = GameCanvas.sprites[153].getAscentScaled();
		// Line spacing and the font frame are changed only for this text and restored before
		// returning.
		GameCanvas.sprites[153].lineHeight = 24;
		GameCanvas.sprites[153].drawWrappedText(GameCanvas.screenGraphics, label, labelGlyphs, (40 * 20) >> 1, 40 * 4 + 28, 0, 9999, 3, -0x1);
		GameCanvas.sprites[153].setFrameIndex(2);
		GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, GameCanvas.formatMoney(cost), (40 * 20) >> 1, 40 * 6, 3);
		GameCanvas.sprites[153].setFrameIndex(0);
		GameCanvas.sprites[153].lineHeight = c2;
		// Frames 0 and 1 show the left button up or pressed, 2 and 3 the right one.
		GameCanvas.sprites[0].drawFrameInternal(GameCanvas.screenGraphics, cancelPressed[0] ? 1 : 0, 242, 40 * 6 + 20, 0, 0, 0);
		GameCanvas.sprites[0].drawFrameInternal(GameCanvas.screenGraphics, okPressed[0] ? 3 : 2, 462, 40 * 6 + 20, 0, 0, 0);
	}

	// Catches the rank up to nextWaypoint and refreshes the animation
	private void advanceTurn() {
		// Only a unit with a non-negative rank that is behind nextWaypoint and not linked jumps
		// straight to it, skipping every rank in between.
		if (rank >= 0 && nextWaypoint > rank && linkedUnit == null) {
			rank = nextWaypoint;
			int val2 = (sprite.getAnimation());
			int val = adjustByType(this, rank, val2);
			sprite.setPosition(val, -1);
			GameCanvas.assetsLoaded = (true);

		}
	}

    // ---- from Unit.7.java ----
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

    // Hit box taken from the sprite's current frame, widened for some unit types.
    private void updateBounds() {
        // bounds is always replaced by a fresh four-entry array, so with no sprite or no
        // definition the box stays all zero.
        this.bounds = null;
        this.bounds = new short[4];
        if (this.sprite != null) {
            SoundPlayer sprite = this.sprite;
            final SpriteSheet spriteDef = sprite.getSprite();
            if (spriteDef != null) {
                int idx;
                final int[] vals = new int[4];
                spriteDef.getFrameBounds(0, 0, vals, 0);
                // State 21 takes the definition's overall box from getFrameBounds with no widening,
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
                // A negative current frame copies the whole rleDataShort array, so bounds can then
                // hold more than four entries; otherwise frame f's box is read from
                // rleDataShort[4f..4f+3], for example entries 12 to 15 for frame 3.
                if ((frame = this.sprite.getPosition()) < 0) {
                    this.bounds = null;
                    this.bounds = new short[spriteDef.rleDataShort.length];
                    for (idx = 0; idx < this.bounds.length; ++idx) {
                        this.bounds[idx] = spriteDef.rleDataShort[idx];
                    }
                }
                else {
                    for (idx = 0; idx < 4; ++idx) {
                        this.bounds[idx] = spriteDef.rleDataShort[(frame << 2) + idx];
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
                        idx = spriteDef.getPixelF((sprite = this.sprite).getAnimation(), 0);
                        this.labelOffset = spriteDef.rleDataShort[(idx << 2) + 1];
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
        final SoundPlayer sprite = this.sprite;
        final int current = sprite.getAnimation();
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
            this.sprite.setPosition(anim, -1);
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
                        final SoundPlayer sprite = Unit.drawQueue[q].sprite;
                        final int current = sprite.getAnimation();
                        switch (current) {
                            case 0:
                            case 2: {
                                Unit.drawQueue[q].sprite.setPosition(1, 1);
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
                    GameCanvas.setGameState((GameCanvas.screenState == 44) ? 2 : 3);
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
                        // Level progress runs only when gameMode2 is exactly 1; while enemies
                        // remain, the focus unit enters phase 19 instead.
                        if (GameCanvas.gameMode2 != 0 && GameCanvas.gameMode2 == 1) {
                            if (GameCanvas.enemyCount > 0) {
                                GameCanvas.connectionState = GameCanvas.defaultState;
                                Unit.focusUnit.setPhase(19);
                                return;
                            }
                            // unitData holds 30 entries per level, and entry 1 is the score
                            // needed. The level counter is advanced, but a result that is a
                            // multiple of 5 is undone and the method returns, so going from 4 to 5
                            // leaves it at 4, after the score and connection state have already
                            // been cleared.
                            if (GameCanvas.allGoalsMet >= Unit.unitData[GameCanvas.currentLevel4 * 30 + 1]) {
                                GameCanvas.connectionState = 0;
                                GameCanvas.allGoalsMet = 0;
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
                                            unit.rank = Unit.unitData[GameCanvas.currentLevel4 * 30 + 24] - 1;
                                            break;
                                        }
                                        case 4: {
                                            unit.nextWaypoint = Unit.unitData[GameCanvas.currentLevel4 * 30 + 14 + unit.columnIndex] - 1;
                                            break;
                                        }
                                        case 5: {
                                            unit.nextWaypoint = Unit.unitData[GameCanvas.currentLevel4 * 30 + 2 + unit.columnIndex] - 1;
                                            // A non-negative value marks list group 0 to 4,
                                            // matching states 5 to 9.
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(0);
                                                break;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            unit.nextWaypoint = Unit.unitData[GameCanvas.currentLevel4 * 30 + 4 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(1);
                                                break;
                                            }
                                            break;
                                        }
                                        case 7: {
                                            unit.nextWaypoint = Unit.unitData[GameCanvas.currentLevel4 * 30 + 7 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(2);
                                                break;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            unit.nextWaypoint = Unit.unitData[GameCanvas.currentLevel4 * 30 + 9 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(3);
                                                break;
                                            }
                                            break;
                                        }
                                        case 9: {
                                            unit.nextWaypoint = Unit.unitData[GameCanvas.currentLevel4 * 30 + 11 + unit.columnIndex] - 1;
                                            if (unit.nextWaypoint >= 0) {
                                                markEntries(4);
                                                break;
                                            }
                                            break;
                                        }
                                        case 10: {
                                            unit.rank = Unit.unitData[GameCanvas.currentLevel4 * 30 + 18] - 1;
                                            break;
                                        }
                                        case 11: {
                                            // The previous level's count is read first; since the
                                            // counter was just raised, that index is at least 0.
                                            // New slots from the old count up to the new count are
                                            // created with build state 0 and their pair copied
                                            // from baseTable: counts 2 to 4 create slots 2 and 3,
                                            // at pairs 4–5 and 6–7.
                                            final int previous = Unit.unitData[(GameCanvas.currentLevel4 - 1) * 30 + 19];
                                            unit.rank = (Unit.activeCount = Unit.unitData[GameCanvas.currentLevel4 * 30 + 19]) - 1;
                                            if (unit.rank >= 0 && Unit.activeCount > previous) {
                                                for (int i1 = previous; i1 < Unit.activeCount; ++i1) {
                                                    createBaseUnit(i1);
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
                                                    unit.rank = Unit.unitData[GameCanvas.currentLevel4 * 30 + 20] - 1;
                                                    break;
                                                }
                                                case 1: {
                                                    unit.rank = Unit.unitData[GameCanvas.currentLevel4 * 30 + 21] - 1;
                                                    break;
                                                }
                                                case 2: {
                                                    unit.rank = Unit.unitData[GameCanvas.currentLevel4 * 30 + 22] - 1;
                                                    break;
                                                }
                                                case 3: {
                                                    unit.rank = Unit.unitData[GameCanvas.currentLevel4 * 30 + 23] - 1;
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
                                        final SoundPlayer sprite = unit.sprite;
                                        final int anim = adjustByType(unit, unit.rank, sprite.getAnimation());
                                        unit.sprite.setPosition(anim, -1);
                                    }
                                }
                                // The five spawn counts come from columns 28, 25, 26, 29 and 27,
                                // in that order, each stored plus one.
                                Unit.spawnCounts[0] = Unit.unitData[GameCanvas.currentLevel4 * 30 + 28] - 1;
                                Unit.spawnCounts[1] = Unit.unitData[GameCanvas.currentLevel4 * 30 + 25] - 1;
                                Unit.spawnCounts[2] = Unit.unitData[GameCanvas.currentLevel4 * 30 + 26] - 1;
                                Unit.spawnCounts[3] = Unit.unitData[GameCanvas.currentLevel4 * 30 + 29] - 1;
                                Unit.spawnCounts[4] = Unit.unitData[GameCanvas.currentLevel4 * 30 + 27] - 1;
                                for (int i = 0; i < 5; ++i) {
                                    // A stored 1 gives count 0 and timer 2, a stored 0 gives -1
                                    // and timer -1, and anything larger gives timer 5.
                                    Unit.itemStatus[i] = ((Unit.spawnCounts[i] < 0) ? -1 : ((Unit.spawnCounts[i] == 0) ? 2 : 5));
                                }
                                // The tile layout and list are rebuilt from the new values before
                                // assetsLoaded is set.
                                Unit.itemRows = collectItems(false);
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

    // ---- from Unit.8.java ----
/**
 * Unit keeps each moving unit's position, route, partner link, animation and progress through a
 * task list. It also holds static tables that every unit shares: ten slot units, 100 waypoint
 * rows, route tables and a list copied from GameCanvas.levelData. reset() must allocate the
 * tables before findRow, setTable or spawn read them, and buildList() must fill listEntries before
 * computeNext reads it. spawn picks a spawn-table row from the level and a random roll, then
 * creates units, which setTable(0) binds to an idle slot unit. setPhase sets the faction value and
 * either picks a route or records the home position and enters action 1, which runs computeNext to
 * choose the next list entry and mode.
 */


	// ---- 槽位查找 ----

	static void findFreeSlot() {
		// All ten slots are scanned; when none is null, levelIndex keeps its previous value.
		for(int i = 0; i < 10; ++i) {
			if(pendingUnits[i] == null) {
				levelIndex = i;
				return;
			}
		}
	}

	/** 返回第一个未被关联且等级非负的槽位单位 */
	static Unit findIdleUnit() {
		// Reset first so a failed search leaves 0 rather than an older index.
		nextId = 0;
		for(int i = 0; i < 10; ++i) {
			if(pendingUnits[i] != null && pendingUnits[i].linkedUnit == null
					&& pendingUnits[i].rank >= 0) {
				nextId = i;
				return pendingUnits[i];
			}
		}
		return null;
	}

	/**
	 * 按生成表创建单位。
	 * @param unitType 单位类型：-11 或 -22，其他值只查表不生成
	 * @return 单独生成的单位；未生成或成对生成时返回 null
	 */
	static Unit spawn(int unitType) {
		Unit result = null;

		// The array is passed to createUnit: index 2 is 1 for a single unit and 0 for the -22 type
		// and for pairs, index 3 becomes 201 plus column 1 of the chosen row, index 7 takes column
		// 2, and index 5 holds the id.
		int[] spawnConfig = new int[8];
		spawnConfig[0] = -1;
		spawnConfig[1] = -1;
		spawnConfig[2] = 1;
		spawnConfig[4] = 0;

		// 选择生成表
		int[] spawnTable = GameCanvas.enemySpawnTable;
		// In gameMode 1 both the table and the level being matched change, to waveSchedule and
		// levelIndex.
		if(GameCanvas.gameMode2 == 1) {
			spawnTable = waveSchedule;
		}
		int randomRoll = GameCanvas.randomRange(0, 100);
		// Spawn rows are flat groups of 4 ints: [level, column 1, column 2, roll limit]; a roll
		// limit of -1 marks the wave end for that level.
		int numRows = spawnTable.length / 4;
		boolean fallback = false;
		int rollRow = 0;

		// 波次模式：查找当前关卡的结束标记行，使用它前一行
		if (unitType == -11
				&& trackEnabled
				&& GameCanvas.gameOver2) {
			boolean isFinished = false;
			for(int i = 0; i < numRows; ++i) {
				int rowLevel = spawnTable[i << 2];
				int rowRollMax = spawnTable[(i << 2) + 3];
				boolean levelMatch = GameCanvas.gameMode2 == 1
						? GameCanvas.levelIndex == rowLevel
						: GameCanvas.currentLevel4 == rowLevel;

				if (levelMatch && rowRollMax == -1) {
					isFinished = true;
					rollRow = i;
					break;
				}
			}

			if (isFinished) {
				// Steps back to the row before the end marker, so a marker at row 6 makes row 5
				// supply the unit settings.
				rollRow --;
				spawnConfig[3] = 201 + spawnTable[(rollRow << 2) + 1];
				spawnConfig[7] = spawnTable[(rollRow << 2) + 2];
				fallback = true;
			}
		}

		// 从随机表中找到匹配的生成行
		if (!fallback) {
			// Rows are tested in order, so the roll limits of one level act as rising thresholds:
			// with limits 20, 50 and 100 and a roll of 37, the row with limit 50 is taken. When no
			// row matches, indexes 3 and 7 stay 0 and rollRow stays 0.
			for(int i = 0; i < numRows; i++) {
				int rowLevel = spawnTable[i << 2];
				int rowRollMax = spawnTable[(i << 2) + 3];
				boolean levelMatch = GameCanvas.gameMode2 == 1
						? GameCanvas.levelIndex == rowLevel
						: GameCanvas.currentLevel4 == rowLevel;

				if (levelMatch && randomRoll < rowRollMax) {
					spawnConfig[3] = 201 + spawnTable[(i << 2) + 1];
					spawnConfig[7] = spawnTable[(i << 2) + 2];
					rollRow = i;
					break;
				}
			}
		}

		// 按单位类型生成
		switch(unitType) {
			// The -22 type is created with no idle-slot check and its unit is not returned.
			case -22:
				spawnConfig[5] = -22;
				spawnConfig[2] = 0;
				createUnit(2, spawnConfig, -1);
				break;

			case -11:
				// Modes 0 and 1 only need an idle slot unit; any other mode also needs
				// shotCount below cursorX and hasCheered false, and the empty branch lets
				// the spawn go on.
				if(GameCanvas.gameMode2 == 1) {
					if(findIdleUnit() == null) {
						break;
					}
				} else if (GameCanvas.gameMode2==0) {
					if(findIdleUnit() == null) {
						break;
					}
				} else if (GameCanvas.shotCount < GameCanvas.cursorX &&
						findIdleUnit() != null &&
						!GameCanvas.hasCheered ) {

				} else {
					break;
				}

				// 下一行是否为波次结束标记
				int nextRow = rollRow + 1;
				// When the row after the chosen one is a wave-end marker, a linked pair is spawned
				// instead of a single unit.
				boolean nextIsWaveEnd = nextRow < numRows
						&& spawnTable[(nextRow << 2) + 3] == -1;

				if(nextIsWaveEnd) {
					// 统计空闲单位数
					int availableWorkers = 0;
					for(int s = 0; s < 10; ++s) {
						if(pendingUnits[s] != null && pendingUnits[s].linkedUnit == null
								&& pendingUnits[s].rank >= 0) {
							++availableWorkers;
						}
					}

					// A pair needs two idle slot units; with fewer, or with autoRepeat off, the
					// whole lookup runs again with a fresh roll, unless the rows came from the
					// wave-end lookup, which would pick the same rows again.
					if(trackEnabled && availableWorkers >= 2) {
						// 创建一对互相关联的单位
						spawnConfig[5] = 10000 + GameCanvas.shotCount;
						pathCosts[GameCanvas.shotCount << 1] = -1;
						++GameCanvas.shotCount;
						Unit monsterUnit = createUnit(2, spawnConfig, -1);
						monsterUnit.sideIndex = 0;

						// Called only to refresh foundIndex before the second unit; the returned
						// unit is not used.
						findIdleUnit();
						spawnConfig[0] = -1;
						spawnConfig[1] = -1;
						spawnConfig[2] = 0;
						spawnConfig[3] = 201 + spawnTable[(nextRow << 2) + 1];
						spawnConfig[4] = 0;
						spawnConfig[5] = 10000 + GameCanvas.shotCount;
						spawnConfig[7] = spawnTable[(nextRow << 2) + 2];
						pathCosts[GameCanvas.shotCount << 1] = -1;
						++GameCanvas.shotCount;
						Unit secondUnit = createUnit(2, spawnConfig, -1);
						secondUnit.sideIndex = 1;

						// The two units point at each other through owner, so computeNext can copy
						// the progress of whichever is ahead.
						monsterUnit.owner = secondUnit;
						secondUnit.owner = monsterUnit;
						trackEnabled = false;
					} else if (!fallback) {
						spawn(-11);
					}
				} else {
					// 单独生成一个单位
					spawnConfig[5] = 10000 + GameCanvas.shotCount;
					pathCosts[GameCanvas.shotCount << 1] = -1;
					++GameCanvas.shotCount;
					result = createUnit(2, spawnConfig, -1);
					// Single spawns count toward rescueCount: class offset 11 on an uncleared
					// stage 1 only counts, while class offset 17 on an uncleared stage 5 is also
					// stored in allUnits.
					if(GameCanvas.levelIndex == 1
							&& result.classIndex - 201 == 11
							&& !GameCanvas.achieved[1]) {
						++sortKey;
					} else if(GameCanvas.levelIndex == 5
							&& result.classIndex - 201 == 17
							&& !GameCanvas.achieved[5]) {
						allUnits[sortKey++] = result;
					}
				}
			default:
		}
		return result;
	}

	/**
	 * 按类型选取路线数据，并把路线步序号归零。
	 * 类型 0 还会绑定一个空闲单位并取路线起点坐标。
	 */
	private void setTable(int tableType) {
		// Every table type ends with routeStep set back to 0; an unknown type leaves routeSteps
		// unchanged.
		switch(tableType) {
			case 0:
				// 绑定空闲单位
				Unit monster = findIdleUnit();
				// Binds this unit and the idle slot unit to each other and copies its bonusValue;
				// when no slot unit is idle, tableIndex keeps its previous value.
				boolean hasTarget = monster != null;
				if(hasTarget) {
					tableIndex = nextId;
					partner = monster;
					monster.linkedUnit = this;
					bonusValue = monster.bonusValue;
					// With no drawQueue allocated, both timers start at 1.
					if(drawQueue == null) {
						actionTimer2 = 1;
						actionBase = actionTimer2;
					}
				}

				// 在属于该槽位的路线中随机选一条
				int tableIdx = tableIndex;
				int[] matchIndices = new int[tick];
				int matchCount = 0;
				for(int i = 0; i < tick; ++i) {
					if(statTable2[i][7] == tableIdx) {
						matchIndices[matchCount] = i;
						++matchCount;
					}
				}

				int pickIdx = GameCanvas.randomRange(0, matchCount);
				routeSteps = statTable2[matchIndices[pickIdx]];
				int[] waypoint = findRow(routeSteps[0]);
				posX = waypoint[0];
				posY = waypoint[1];
				break;

			case 1:
				// 随机路线表 A
				int godPick = GameCanvas.randomRange(0, countA);
				routeSteps = routeTable[godPick];
				break;

			case 2:
				// 随机路线表 C
				int workerPick = GameCanvas.randomRange(0, difficulty);
				routeSteps = statTable3[workerPick];
				break;

			case 3:
				routeSteps = hpValues;
				break;

			case 4:
				routeSteps = speedValues;
				break;

			case 5:
				routeSteps = damageValues;
				break;

			case 6:
				routeSteps = rangeValues;
				break;

			case 7:
				routeSteps = costValues;
		}

		routeStep = 0;
	}

	/**
	 * 重置路由表数据。
	 */
	static void reset() {
		// The tables are rebuilt at fixed sizes with all counts at 0, so filling them is left to
		// other code; this must run before any route lookup.
		tick = 0;
		countA = 0;
		difficulty = 0;
		statTable1 = null;
		statTable2 = null;
		routeTable = null;
		statTable3 = null;
		pendingUnits = null;
		hpValues = null;
		statTable1 = new int[100][3];
		statTable2 = new int[100][8];
		routeTable = new int[10][8];
		statTable3 = new int[10][8];
		pendingUnits = new Unit[10];
		hpValues = new int[8];
		speedValues = new int[8];
		damageValues = new int[8];
		rangeValues = new int[8];
		costValues = new int[8];
	}

	/**
	 * 按编号查找路径点 [x, y, id]，找不到时返回 null。
	 */
	public static int[] findRow(int stepId) {
		// All 100 rows are scanned, including unfilled rows whose id is 0.
		for(int i = 0; i < 100; ++i) {
			if(statTable1[i][2] == stepId) {
				return statTable1[i];
			}
		}
		return null;
	}

	/**
	 * 将指定标签的 levelData 条目标记为已激活。
	 */
	static void markEntries(int label) {
		// levelData rows are groups of 5 ints: column 0 is the type matched by label, column 1
		// marks the row for the list, column 2 is read as subtype, column 3 is a flag set for
		// label 1, and column 4 is the lowest currentLevel the row needs.
		for(int i = 0; i < GameCanvas.levelData.length / 5; ++i) {
			if(GameCanvas.levelData[i * 5] == label) {
				GameCanvas.levelData[i * 5 + 1] = 1;
				if(label == 1) {
					GameCanvas.levelData[i * 5 + 3] = 1;
				}
			}
		}
	}

	/**
	 * 根据当前关卡构建 listEntries 清单，并统计 flagCount 与 listCount。
	 * 复制已激活的条目到 listEntries。
	 */
	static void buildList() {
		// Only rows whose column 4 is at or below currentLevel count toward either total.
		flagCount = 0;
		listCount = 0;

		// 统计有效条目数
		for(int i = 0; i < GameCanvas.levelData.length / 5; ++i) {
			// flagCount counts flagged rows that start a run of one type: types 0, 0, 1, 1, all
			// flagged and level-qualified, give 2.
			if(GameCanvas.currentLevel4 >= GameCanvas.levelData[i * 5 + 4]) {
				if(GameCanvas.levelData[i * 5 + 3] == 1
						&& (i == 0 || GameCanvas.levelData[i * 5] != GameCanvas.levelData[(i - 1) * 5])) {
					++flagCount;
				}
				if(GameCanvas.levelData[i * 5 + 1] == 1) {
					++listCount;
				}
			}
		}

		// 构建清单数组
		listEntries = null;
		// The array has room for exactly listCount rows, copied in table order, so list indexes
		// differ from levelData indexes whenever a row is skipped.
		listEntries = new int[listCount * 5];
		int idx = 0;
		for(int i = 0; i < GameCanvas.levelData.length / 5 && idx < listCount; ++i) {
			if(GameCanvas.currentLevel4 >= GameCanvas.levelData[i * 5 + 4] && GameCanvas.levelData[i * 5 + 1] == 1) {
				for(int j = 0; j < 5; ++j) {
					listEntries[idx * 5 + j] = GameCanvas.levelData[i * 5 + j];
				}
				++idx;
			}
		}
	}

	/**
	 * 选择下一个清单条目，并据此切换模式。
	 */
	private void computeNext() {
		// projectBase defaults to the entry after the current one.
		boolean isMonsterLinked = false;
		int projectBase = lastTileX + 1;
		// Scene 44 fixes both targets at 2 instead of cellX and cellY.
		int escortTarget = GameCanvas.screenState == 44 ? 2 : cellX;
		int escortTarget2 = GameCanvas.screenState == 44 ? 2 : cellY;

		// 关联单位进度更靠前时沿用其进度
		if(owner != null && owner.lastTileX > lastTileX) {
			// A linked owner that is further along makes this unit take the owner's entry itself
			// (not the one after it) along with its aim counters, and skip the search.
			isMonsterLinked = true;
			projectBase = owner.lastTileX;
			aimY = owner.aimY;
			extraValue = owner.extraValue;
			aimX = owner.aimX;
		}

		// 非关联模式：扫描有效条目
		if(!isMonsterLinked) {
			// Starts a fresh unit at entry 0, and the first pass sets aimX to flagCount.
			if(lastTileX < 0) {
				projectBase = 0;
			}
			if(extraValue < 0) {
				extraValue = 0;
				aimX = flagCount;
			}
			// The unit is complete once the remaining aim count equals the cells left, for example
			// aimX 2 with cellY 3 and cellIndex 1.
			if(aimX == escortTarget2 - cellIndex && aimX > 0) {
				finished = true;
			}

			// 扫描清单，记录与首个候选同类型的最后一个条目
			Unit u = this;
			// Flagged entries after the current one are collected; aimY becomes the last one
			// sharing the first one's type, so candidates 3, 4 and 7 with types 2, 2 and 1 give 4.
			int[] candidates = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
			int candidateCount = 0;
			int bestIdx = -1;
			for(int i = u.lastTileX + 1; i < listCount; ++i) {
				if(listEntries[i * 5 + 3] == 1
						&& GameCanvas.currentLevel4 >= listEntries[i * 5 + 4]) {
					candidates[candidateCount++] = i;
				}
			}
			for(int i = 0; i < candidateCount; ++i) {
				if(listEntries[candidates[0] * 5] == listEntries[candidates[i] * 5]) {
					bestIdx = candidates[i];
				}
			}
			aimY = bestIdx;

			// 特殊关卡直接指定条目
			if(GameCanvas.gameMode2 == 2 && (GameCanvas.phase == 2 || GameCanvas.phase == 9)) {
				// gameMode2 2 at tutorial phases 2 and 9 forces entry 0 and entry 1 without searching.
				if(GameCanvas.phase == 2) {
					projectBase = 0;
				} else if(GameCanvas.phase == 9) {
					projectBase = 1;
				}
			} else if(!finished) {
				// 先随机选择条目，之后改为顺序遍历
				int searchEnd = listCount;
				// When aimY is set, the search stops just past it.
				if(aimY != -1) {
					searchEnd = aimY + 1;
				}

				movePower = 0;
				int firstPick = -1;
				int pickIdx = projectBase;
				boolean found = false;
				boolean hasFreeslot = true;

				// Random picks run until one leaves enough entries (listCount - idx >=
				// escortTarget - cellIndex); that pick is kept as firstPick, and later steps walk
				// sequentially from the start index, falling back to firstPick when the end is
				// reached without a match.
				while(true) {
					++movePower;
					if(movePower > 300) {
						System.out.println("Compute Project List Error!!!");
					}

					// In the sequential phase the random value is replaced by pickIdx.
					int candidateIdx = GameCanvas.randomRange(pickIdx, searchEnd);
					if(!hasFreeslot) {
						candidateIdx = pickIdx;
						if(pickIdx++ >= searchEnd) {
							projectBase = firstPick;
							break;
						}
					}

					// 剩余条目足够
					if(listCount - candidateIdx >= escortTarget - cellIndex) {
						if(hasFreeslot) {
							firstPick = candidateIdx;
							hasFreeslot = false;
						}

						// 把条目类型映射为单位状态
						int monsterGroup = -1;
						switch(listEntries[candidateIdx * 5]) {
							case 0:
								monsterGroup = 5;
								break;
							case 1:
								monsterGroup = 6;
								break;
							case 2:
								monsterGroup = 7;
								break;
							case 3:
								monsterGroup = 8;
								break;
							case 4:
								monsterGroup = 9;
						}

						// 检查是否有处于该状态且未激活的单位
						for(Unit monsterSlot = units[1]; monsterSlot != null; monsterSlot = monsterSlot.nextUnit) {
							if(monsterSlot.state == monsterGroup && !monsterSlot.active) {
								found = true;
								break;
							}
						}

						if(found) {
							projectBase = candidateIdx;
							break;
						}
					}
				}
			} else {
				// 已完成：直接使用 aimY
				projectBase = aimY;
				if(aimY == -1) {
					System.out.println("Compute Project List Error!!!");
					return;
				}
			}
		}

		// 超出清单范围检查
		if(projectBase >= listCount) {
			if(cellIndex >= escortTarget) {
				setPhase(11);
				return;
			}
			System.out.println("Compute Project List Error!!!");
			return;
		}

		// 设置idle标记
		boolean needsIdle = false;
		// idle is set when the entry's column 2 is 1 or its type is 1 or 4.
		idle = listEntries[projectBase * 5 + 2] == 1
				|| listEntries[projectBase * 5] == 1
				|| listEntries[projectBase * 5] == 4;

		// 与上一个条目类型相同时需要重新入列
		if(idle && lastTileX >= 0
				&& listEntries[projectBase * 5] == listEntries[lastTileX * 5]) {
			// The comparison uses the old projectIndex, so it must run before projectIndex is
			// overwritten below.
			needsIdle = true;
		}

		// 移动到新条目
		lastTileX = projectBase;
		// Reaching aimY by its own search moves the counters that feed the complete test on the
		// next call.
		if(lastTileX == aimY && !isMonsterLinked) {
			++extraValue;
			--aimX;
		}

		// 设置子类型与模式
		subtype = listEntries[lastTileX * 5 + 2];
		switch(listEntries[projectBase * 5]) {
			case 0:
				setMode(5);
				break;
			case 1:
				setMode(6);
				break;
			case 2:
				setMode(7);
				break;
			case 3:
				setMode(8);
				break;
			case 4:
				setMode(9);
		}

		// A repeat of the same idle type drops the unit into action 2 and removes its partner from
		// the queue.
		if(needsIdle) {
			setState(2);
			updateAnimation2();
			removeFromQueue(partner);
		}
	}

	final void setState(int newState) {
		// action is stored first because setAnimation reads it.
		action = newState;
		switch(newState) {
			case 1:
				computeNext();
				break;
			case 2:
			case 3:
				// Actions 2 and 3 play sound 47 unless the partner is in state 6.
				if(partner.state == 6) {
				} else {
					GameCanvas.playSfx(47);
				}
				setAnimation(false, -1);
				break;
			case 4:
				// dragOffset 0 raises the level through adjustSpeed and 2 lowers it; any other
				// value changes nothing.
				if(dragOffset == 0) {
					adjustSpeed(1, 0);
				} else if(dragOffset == 2) {
					adjustSpeed(-1, 0);
				}
				// After a cell is counted, reaching cellY (2 in scene 44) ends in phase 11, and
				// otherwise the next entry is chosen.
				cooldownTicks = 45000;
				++cellIndex;
				if(cellIndex >= (GameCanvas.screenState == 44 ? 2 : cellY)) {
					setPhase(11);
				} else {
					computeNext();
				}
				setAnimation(false, -1);
		}
	}

	private void adjustSpeed(int cooldownDelta, int speedStep) {
		// A positive delta caps attackPriority at 5; a negative one floors it at 0, or at 1 when
		// armored, so an armored unit at 1 stays at 1; zero only clears pendingAction and hides
		// the popup.
		popupState = 0;
		moveTimer = 0;
		if(cooldownDelta < 0) {
			pendingAction = -1;
			--attackPriority;
			if(armored) {
				if(attackPriority <= 0) {
					attackPriority = 1;
				}
			} else if(attackPriority < 0) {
				attackPriority = 0;
			}
		} else if(cooldownDelta > 0) {
			pendingAction = 1;
			attackPriority = Math.min(5, attackPriority + 1);
		} else {
			pendingAction = 0;
			popupState = -1;
		}

		// The step and the position at call time are saved together.
		alignMode = speedStep;
		lastX = posX;
		lastY = posY;
	}

	/**
	 * 在 slotMask 中为本单位占用一个空闲位；若越过了已占用的位则还原。
	 */
	private void pickBit() {
		// hadValue keeps the bit held before the move, so a conflict can be undone.
		int hadValue = this.lastState;
		int bitCount = aiTurn;
		int maxBit = -1;

		// 计算最高设置的位
		while(bitCount > 0) {
			// Finds the highest set bit: mask 0b0101 gives 2, and an empty mask gives -1.
			bitCount >>= 1;
			++maxBit;
		}
		if(maxBit > 0) {
			gameOver = false;
		}

		int i;
		int slotMaskBackup = aiTurn;
		boolean conflict = false;

		// 寻找最低可用位
		for(i = 0; i < 4; ++i) {
			// Claims the lowest free bit among 0 to 3 if the unit holds none, or holds a positive
			// bit and the free one is lower; a unit already holding bit 0 never moves.
			if((aiTurn >> i & 1) == 0
					&& (this.lastState == -1
					|| this.lastState > 0 && i < this.lastState)) {
				aiTurn |= 1 << i;
				aiTurn &= ~(1 << this.lastState);
				this.lastState = i;
				break;
			}
		}

		// 检查是否有冲突
		if(hadValue != -1) {
			// A move down past an occupied bit is undone: holding bit 3 with mask 0b1010, the unit
			// claims bit 0, but bit 1 is set, so both values are restored.
			for(i = this.lastState + 1; i < hadValue; ++i) {
				if((slotMaskBackup & 1 << i) != 0) {
					conflict = true;
					break;
				}
			}
		} else if(this.lastState >= 0 && this.lastState < maxBit) {
			// A new claim below the highest taken bit is undone too: mask 0b0010 gives bit 0,
			// which is below 1, so the unit stays at -1.
			conflict = true;
		}

		if(conflict) {
			this.lastState = hadValue;
			aiTurn = slotMaskBackup;
		}
	}

	private void onState(int event) {
		// The old action is kept so event 8 can restore it when it does not apply.
		int oldState = action;
		action = event;
		switch(event) {
			case 5:
				break;
			case 6:
				break;
			case 7:
				int anim = attacking ? 5 : 14;
				sprite.setPosition(anim, -1);
				break;
			case 8:
				// Only the unit holding bit 0 gets the reward and the popup.
				if(lastState == 0) {
					shaking = true;
					shakeOffset = 0;
					GameCanvas.isGodMode = true;
					GameCanvas.bannerOffset = 0;
					// The bonus uses integer math before adjustSpeed raises the priority: base 200
					// at priority 5 gives 200 + 200*5*4/100 = 240.
					bonus = GameCanvas.bonusCount2 + GameCanvas.bonusCount2 * 5 * (attackPriority - 1) / 100;
					adjustSpeed(1, 1);
					popupState = 1;
					sprite.setPosition(22, 1);
				} else {
					action = oldState;
				}
				break;
			case 9:
				setPhase(13);
				cachedUnit.linkedUnit = null;
				// At full priority a sound plays, chosen by whether lookupByCode returns 0; -1
				// plays nothing.
				if(attackPriority >= 5) {
					int classType = lookupByCode(classIndex);
					if(classType != -1) {
						GameCanvas.playSfx(classType == 0 ? 40 : 42);
					}
				}
		}
	}

	private void setMode(int mode) {
		// The new mode takes effect before updateAnimation2 runs.
		this.mode = mode;
		updateAnimation2();
	}

	/**
	 * 设置当前动画；force 为 true 时只把动画编号记到 frameIndex2。
	 */
	final void setAnimation(boolean force, int newState) {
		// frameIndex2 stays -1 unless force records an animation instead of playing it.
		frameIndex2 = -1;

		// Faction 11 always uses 5 or 14, depending on attacking.
		if(faction == 11) {
			int flagAnim = attacking ? 5 : 14;
			if(!force) {
				sprite.setPosition(flagAnim, -1);
			} else {
				frameIndex2 = flagAnim;
			}
		} else {
			// Action 1 adds bonusValue to 6 or 15; with force set it falls to the branch below and
			// records an animation without bonusValue.
			if(action == 1 && !force) {
				int baseAnim = attacking ? 6 : 15;
				sprite.setPosition(baseAnim + bonusValue, -1);
			} else {
				int anim = attacking ? 5 : 14;

				// Action 3 follows the partner's state; any other state leaves 5 or 14.
				if(action == 3) {
					switch(partner.state) {
						case 5:
							anim = 27;
							break;
						case 6:
							anim = attacking ? 28 : 29;
							break;
						case 7:
							anim = attacking ? 5 : 14;
							break;
						case 8:
							anim = 12;
							break;
						case 9:
							anim = 12;
					}
				} else {
					int currentMode = mode;
					// Action 4 uses the partner's state instead of mode, and a newState other than
					// -1 overrides both.
					if(action == 4) {
						currentMode = partner.state;
					}

					if(newState != -1) {
						currentMode = newState;
					}

					switch(currentMode) {
						case 5:
							anim = attacking ? 6 : 15;
							break;
						case 6:
							anim = attacking ? 28 : 29;
							break;
						case 7:
							anim = attacking ? 5 : 14;
							break;
						case 8:
							anim = attacking ? 5 : 14;
							break;
						case 9:
							anim = attacking ? 5 : 14;
					}
				}

				if(!force) {
					sprite.setPosition(anim, -1);
				} else {
					frameIndex2 = anim;
				}
			}
		}
	}

	private int getMode() {
		return mode;
	}

	/**
	 * 设置单位的 faction 阶段并执行对应的初始化。
	 */
	final void setPhase(int faction) {
		// The faction value is stored before the switch, so every nested call sees the new one.
		this.faction = faction;
		switch(faction) {
			case 1:
			case 2:
			case 13:
				// Cases 1, 2 and 13 pick a route, then fall through into case 14, so each is
				// followed by updateSpeed, updateAnimation and advanceStep.
				switch(faction) {
					case 1:
						setTable(2);
						break;
					case 2:
						// The role the unit fills picks tables 3 to 7; a unit in no role binds to
						// an idle slot unit and gets an actionLimit of 4.
						if(this == focusUnit) {
							setTable(3);
						} else if(this == playerUnit) {
							setTable(4);
						} else if(this == enemyUnit) {
							setTable(5);
						} else if(this == selected) {
							setTable(6);
						} else if(this == focusUnit2) {
							setTable(7);
							int bestMatch = -1;
							// Scans at most 6 steps while the short value stays positive and keeps
							// the last one, so [4, 9, 12, 0, …] gives waypoint 12 as pendingPath.
							for(int i = 0; i < 6 && (short) routeSteps[i] > 0; ++i) {
								bestMatch = routeSteps[i];
							}
							if(bestMatch > 0) {
								pendingPath = findRow(bestMatch);
							}
						} else {
							setTable(0);
							spawnTimer = 4;
						}
						break;
					case 13:
						// 重新随机一条路线
						if(GameCanvas.levelIndex == 1 && classIndex - 201 == 11) {
							// Undoes the count added in spawn for the same stage and class.
							--sortKey;
						}
						// Takes a random route from routeTable starting at step 0 and places the
						// unit from its first waypoint.
						routeId = GameCanvas.randomRange(0, countA);
						routeSteps = routeTable[routeId];
						routeStep = 0;
						attackPending = true;
						int startStep;
						clampTileFromPixels(findRow(startStep = routeSteps[0]));
				}
			case 14:
				updateSpeed();
				updateAnimation();
				advanceStep();
				break;

			case 3:
			case 4:
			case 5:
				// Records the home position, plays the move animation offset by bonusValue, then
				// computes the next entry through setState(1).
				homeX = posX;
				homeY = posY;
				int anim = attacking ? 6 : 15;
				sprite.setPosition(anim + bonusValue, -1);
				setState(1);
				break;

			case 11:
				// In state 2 the first role unit (player, enemy, hovered, focusUnit2) whose
				// heldIndex equals the partner's groupId is released; if none matches, focusUnit
				// goes to phase 15 and the partner leaves the queue.
				if(state == 2) {
					updateAnimation2();
					onState(5);
					Unit targetUnit = null;

					if(playerUnit != null && playerUnit.heldIndex == partner.groupId) {
						targetUnit = playerUnit;
					} else if(enemyUnit != null && enemyUnit.heldIndex == partner.groupId) {
						targetUnit = enemyUnit;
					} else if(selected != null && selected.heldIndex == partner.groupId) {
						targetUnit = selected;
					} else if(focusUnit2 != null && focusUnit2.heldIndex == partner.groupId) {
						targetUnit = focusUnit2;
					}

					if(targetUnit != null) {
						targetUnit.setPhase(15);
						targetUnit.linkedUnit = null;
						targetUnit.heldIndex = -1;
					} else {
						focusUnit.setPhase(15);
						removeFromQueue(partner);
					}
				} else if(state == 3) {
					int gunAnim = -1;
					// shotType 0 to 3 picks the shot animation; any other value leaves -1 passed
					// to play.
					switch(aiSeed) {
						case 0:
							gunAnim = 9;
							break;
						case 1:
							gunAnim = 14;
							break;
						case 2:
						case 3:
							gunAnim = 8;
					}

					sprite.setPosition(gunAnim, 1);
				}
				break;

			case 12:
				if(state == 2) {
				} else if(state == 3) {
					int idleAnim = 25;
					sprite.setPosition(idleAnim, -1);
				}
				break;

			case 15:
				if(state == 2) {
					int angleAnim = attacking ? 5 : 14;
					sprite.setPosition(angleAnim, -1);
				} else if(state == 3) {
					sprite.setPosition(0, -1);
				} else if(state == 22) {
					sprite.setPosition(1, -1);
				}
				break;

			case 17:
				// The asset loaded is picked by the shared commandType.
				GameCanvas.playMusic(Assets.assetList[commandType], false);
				break;

			case 19:
				sprite.setPosition(1, 1);
				break;

			case 20:
				sprite.setPosition(2, 1);
		}
	}

    // ---- from Unit.9.java ----
/**
 * Builds map units from packed integer records and steers a unit's tile-based movement toward a
 * touched point. createUnit reads position, timer, sprite action and type-specific fields from a
 * record, attaches animators, takes a rank from the current level's player stats and, in game
 * modes 0 and 1, from the restriction table, then marks the unit's footprint on the 8-pixel tile
 * grid and inserts it into the sorted list. Creation also overwrites shared statics such as
 * focusUnit, playerUnit, rowWidths, baseTable, buildSelect, levelScores and screenState, so the
 * most recently created unit of a kind wins. Types -10 and -20 only prepare slot tables and yield
 * null.
 */

	/**
	 * Runs handleTouch(0) on the unit's current tile, then handleTouch(1) on the target tile and
	 * computes a path; tilePos must already be allocated by createUnit. Example: a touch at (805,
	 * 300) gives tile 100, clamped to 99, and row 37.
	 */
	private void clampTileFromPixels(int[] pos)
	{
		resetTouch();
		tilePos[0] = posX / 8;
		tilePos[1] = posY / 8;
		handleTouch(0);
		int tileX = pos[0] / 8;
		int tileY = pos[1] / 8;
		// Clamp to the last column and row of the 800 by 480 pixel grid.
		tileX = Math.min(tileX, 99);
		tileY = Math.min(tileY, 59);
		tilePos[0] = tileX;
		tilePos[1] = tileY;
		if (tilePos[1] << 3 >= 480) {
			tilePos[1] = 59;
		}
		if (tilePos[0] << 3 >= 800) {
			tilePos[0] = 99;
		}
		handleTouch(1);
		computePath();
		carrying = true;
		// If the unit is idle and linked to an index, movement starts at once by queuing that
		// index and switching to phase 14.
		if (!isMoving && linkedIndex != -1) {
			isMoving = true;
			queuedAction = linkedIndex;
			setPhase(14);
		}
	}

	// Types -10 and -20 only set up the slot tables and return no unit.
	public static Unit createUnit(int i, int[] values, int listType) {
		// Record layout: 0 x, 1 y, 2 timer, 4 sprite action, 5 group; entries 3 and 6 to 9 depend
		// on the type, up to index 9.
		int k = 1;

		Unit lj = new Unit();
		if (i == -10) 
		{
			modeParamA = listType;
		}
		if (i == -20) 
		{
			modeParamB = listType;
		}

		lj.state = i;
		lj.groupId = values[5];
		lj.animLegs = null;
		lj.lastHit = -1;
		lj.anchorId = -1;
		lj.frameIndex2 = -1;
		lj.badge = -1;
		
		lj.posX = values[0];
		lj.posY = values[1];
		lj.actionTimer2 = values[2];
		int spriteIndex;
		// A result of -1 leaves sprite null; the branches for types 2, 4 to 11 and 22 dereference
		// sprite, so those records need a resolvable sprite.
		if ((spriteIndex = resolveTableValue(i, values)) != -1) 
		{
			SpriteSheet spr = GameCanvas.sprites[spriteIndex];
			lj.sprite = new SoundPlayer(spr, lj.posX, lj.posY);
			lj.sprite.setPosition(values[4], -1);
		}
		
		switch (lj.state) 
		{	
			case -20:
				aiTurn = 0;
				scratch = new int[5];
				buildLine(false, lj.posX/8, lj.posY/8, modeParamB);
				break;
			case -10:
				unitOrder = new int[5];
				buildLine(true, lj.posX/8, lj.posY/8, modeParamA);
				break;
			
			case 1:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
				break;
			
			case 2:
				lj.homeX = lj.posX;
				lj.homeY = lj.posY;
				lj.classIndex = values[3];
				lj.costLevel = values[7];
				lj.animArms = new SoundPlayer(GameCanvas.sprites[24], lj.posX, lj.posY);
				lj.animLegs = new SoundPlayer(GameCanvas.sprites[25], lj.posX, lj.posY);
				lj.animBody = new SoundPlayer(GameCanvas.sprites[24], lj.posX, lj.posY);
				lj.sprite.setPalette(values[7]);
				lj.sprite.getSprite().setFrameIndex(values[7]);
				// Group ids of 10000 or more start with a cell grid sized from the HUD values in
				// 50-pixel steps and cleared aim and last-tile markers.
				if (lj.groupId >= 10000) 
				{
					lj.cellX = GameCanvas.hudWidth / 50;
					lj.cellY = GameCanvas.bonusCount2 / 50;
					lj.cellIndex = 0;
					lj.lastTileX = -1;
					lj.extraValue = -1;
					lj.aimX = -1;
					lj.aimY = -1;
					lj.finished = false;
					lj.setPhase(2);
				} 
				else if (lj.groupId == -22) 
				{
					lj.setPhase(1);
				} 
				else 
				{
					lj.setPhase(3);
				}
				if (GameCanvas.gameMode2 == 1) 
				{
					int k1;
					// A roll below 5 gives priority 1, 5 to 9 gives 2, and anything else gives 3;
					// outside game mode 2 = 1 it is always 3.
					if ((k1 = GameCanvas.randomRange(0, 100)) < 5) 
					{
						lj.attackPriority = 1;
					} 
					else if (k1 < 10) 
					{
						lj.attackPriority = 2;
					} 
					else 
					{
						lj.attackPriority = 3;
					}
				} 
				else 
				{
					lj.attackPriority = 3;
				}
				lj.cooldownTicks = 45000;
				break;

			case 3:
				// A stored 0 means no capacity (-1); otherwise the stored value is one above the
				// capacity, so 4 gives 3.
				if (values[7] == 0) 
				{
					lj.capacity = -1;
				} 
				else 
				{
					lj.capacity = values[7] - 1;
				}
				Unit mj = lj;
				screenState = lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][36];
				mj.canRecruit2 = lj.rank < lj.capacity;
				// falls through
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				// The shared block registers type 3 as focusUnit in phase 15 and type 12 as
				// cachedUnit; the other types here get no extra setup.
				if (lj.state == 3) {
					focusUnit = lj;
					lj.setPhase(15);
				} else
				if (lj.state == 12) {
					cachedUnit = lj;
				}
				break;

			case 10:
				lj.animLegs = new SoundPlayer(GameCanvas.sprites[25], lj.posX, lj.posY);
				// Falls into the shared block below, which overrides the columnIndex read from the
				// same entry with 0.
				lj.queuedSlot = (short) values[8];
				// falls through
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
				if (values[7] == 0) {
					lj.capacity = -1;
				} else {
					lj.capacity = values[7] - 1;
				}
				lj.columnIndex = values[8];
				if (lj.state == 10) {
					lj.columnIndex = 0;
				}
				if (lj.state == 5 || lj.state == 6 || lj.state == 7 || lj.state == 8 || lj.state == 9) {
					lj.animBody = new SoundPlayer(GameCanvas.sprites[24], lj.posX, lj.posY);
				}
				// Each type reads its rank from a different player-stats column, offset by
				// columnIndex; types 10 and 11 use fixed columns 30 and 31.
				switch (lj.state) {
					case 4:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][14 + lj.columnIndex];
						break;
						
					case 5:	
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][11 + lj.columnIndex];
						break;
						
					case 6:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][18 + lj.columnIndex];
						break;
						
					case 7:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][21 + lj.columnIndex];
						break;
						
					case 8:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][24 + lj.columnIndex];
						break;
						
					case 9:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][27 + lj.columnIndex];
						break;
						
					case 10:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][30];
						Unit mj2 = lj;
						int i2;
						// The frame index is 2 * rank + 1, or 1 when unranked; e.g. rank 2 gives
						// frame 5, whose width sets the anchor spacing.
						if (lj.rank < 0)
							i2 = 1;
						else
							i2 = (mj2.rank << 1) + 1;
						
						int k2 = GameCanvas.sprites[103].getFrameWidth(i2);
						// four anchor points laid out around the unit, depending on the level
						for (int l2 = 0; l2 < 4; l2++) {
							int i3 = 0;
							int j3 = 0;
							
							switch (GameCanvas.levelIndex) {
								case 2:
									break;

								case 3:
									if (l2 > 1) {
										i3 = (k2 >> 1) + 6;
										j3 = 6;
									} else {
										i3 = (k2 >> 1) + 18;
										j3 = -8;
									}
									break;

								case 5:
									if (l2 > 1) {
										i3 = (k2 >> 1) + 6;
										j3 = 2;
									} else {
										i3 = (k2 >> 1) + 18;
										j3 = -10;
									}
									break;

								default:
									if (l2 > 1) {
										i3 = (k2 >> 1) + 6;
										j3 = 12;
									} else {
										i3 = (k2 >> 1) + 18;
									}
									break;
							}

							if (GameCanvas.levelIndex == 2) {
								rowWidths[l2 << 1] = mj2.posX - (k2 >> 1) + l2 * 22;
								rowWidths[(l2 << 1) + 1] = mj2.posY - 12;
							} else {
								// Even anchors go left and odd anchors go right; anchors 0 and 1
								// sit half a width plus 18 out, 2 and 3 half a width plus 6.
								// Example with width 40 on the default level: anchor 0 is at (posX
								// - 38, posY - 20) and anchor 3 at (posX + 26, posY - 8).
								rowWidths[l2 << 1] = mj2.posX + (l2 % 2 == 0 ? -1 : 1) * i3;
								rowWidths[(l2 << 1) + 1] = (mj2.posY - 20) + j3;
							}
						}
						break;
						
					case 11:
						lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][31];
						break;

					default:
						break;
				}
				// canRecruit2 and autoRemove use this player-stat rank; the restriction override
				// further down does not recompute them.
				lj.canRecruit2 = lj.rank < lj.capacity;
				if (lj.state == 4) {
					lj.bonusValue = values[6];
				}
				
				lj.sprite.setPosition(adjustByType(lj, lj.rank, lj.sprite.getAnimation()), -1);
				lj.autoRemove = values[9] == 1 && lj.rank == -1;
				break;
				
			case 22:
				lj.homeX = lj.posX;
				lj.homeY = lj.posY;
				lj.classIndex = values[6];
				lj.heldIndex = -1;
				Unit mj1 = lj;
				levelScores[lj.classIndex] = lj.rank = GameCanvas.playerStats[GameCanvas.currentLevel3][32 + lj.classIndex];
				// When a rank exists the capacity is always the stored value minus one, even for a
				// stored 0.
				if (lj.rank != -1) 
				{
					lj.capacity = values[7] - 1;
				} 
				else 
				{
					if (values[7] == 0) {
						mj1.capacity = -1;
					} else {
						mj1.capacity = values[7] - 1;
					}
				}
				if (GameCanvas.playerStats[GameCanvas.currentLevel3][32 + mj1.classIndex] < 0) {
					mj1.sprite.setPosition(0, -1);
				} else {
					// Each class 0 to 3 becomes the shared reference for its kind, but only when
					// its stat is non-negative.
					switch (lj.classIndex) 
					{
						case 0:
							playerUnit = lj;
							break;
							
						case 1:
							enemyUnit = lj;
							break;
							
						case 2:
							selected = lj;
							break;
							
						case 3:
							focusUnit2 = lj;
							break;

						default:
							break;
					}
					mj1.sprite.setPosition(1, -1);
				}
				mj1.canRecruit2 = lj.rank < lj.capacity;
				mj1.autoRemove = values[9] == 1 && lj.rank == -1;
				break;
						
			default:
				// Unknown types are marked -1 but are still inserted into the list below.
				lj.state = -1;
				break;
		}
		

		// In game modes 0 and 1 the rank comes from this level's 30-entry row of the restriction
		// table, minus one, so a stored 0 means unranked (-1).
		if (GameCanvas.gameMode2 == 1 || GameCanvas.gameMode2 == 0) {
			switch (lj.state) {
				case 3:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 24] - 1;
					break;

				case 4:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 14 + lj.columnIndex] - 1;
					break;

				case 5:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 2 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(0);
					}
					break;

				case 6:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 4 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(1);
					}
					break;

				case 7:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 7 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(2);
					}
					break;

				case 8:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 9 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(3);
					}
					break;

				case 9:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 11 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(4);
					}
					break;

				case 10:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 18] - 1;
					break;

				case 11:
					lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 19] - 1;
					break;

				case 22:
					switch (lj.classIndex) {
						case 0:
							lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 20] - 1;
							break;

						case 1:
							lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 21] - 1;
							break;

						case 2:
							lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 22] - 1;
							break;

						case 3:
							lj.rank = unitData[GameCanvas.currentLevel4 * 30 + 23] - 1;
							break;

						default:
							break;
					}
					break;

				default:
					break;
			}

			// Re-derives the sprite action from the overridden rank; types 3, 11 and 22 keep the
			// action chosen earlier.
			if (lj.state != 11 && lj.state != 22 && lj.state != 3 && lj.sprite != null) {
				int l = lj.sprite.getAnimation();
				l = adjustByType(lj, lj.rank, l);
				lj.sprite.setPosition(l, -1);
			}
		}
		switch (lj.state) {
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 24:
				// A zero timer becomes -1 unless game mode 2 is 1; several other types are always
				// forced to 1.
				if (lj.actionTimer2 == 0 && GameCanvas.gameMode2 != 1) {
					lj.actionTimer2 = -1;
				}
				break;
				
			case 9:
			case 11:
			case 20:
			case 21:
				lj.actionTimer2 = 1;
				break;
				
			case 10:
			case 25:
				lj.actionTimer2 = 1;
				break;
				
			default:
				break;
		}
		if (lj.state == 24) 
		{
			if (spriteIndex == 109 || spriteIndex == 110 || spriteIndex == 118 || spriteIndex == 121 || spriteIndex == 123 || spriteIndex == 133 || spriteIndex == 128 || spriteIndex == 108) 
			{
				lj.actionTimer2 = 1;
			}
		}
		// actionBase keeps the starting timer value, and lastFrameIndex keeps the final rank.
		lj.actionBase = lj.actionTimer2;
		lj.lastFrameIndex = lj.rank;
		lj.updateBounds();
		// These arrays are allocated only here, after the footprint code above no longer needs
		// them, and before the tile marking below uses tilePos.
		lj.tilePos = new int[2];
		lj.lastTouch = new int[2];
		lj.prevTouch = new int[2];
		if (lj.state == 2 || lj.state == 3 || lj.state == 22) 
		{
			lj.lastTouch[0] = -1;
			lj.lastTouch[1] = -1;
			lj.prevTouch[0] = -1;
			lj.prevTouch[1] = -1;
			lj.dragDir = 3;
			lj.rangeMax = 10;
			lj.regionY = 14;
			lj.attackDelay = 5;
			lj.dirCount = 8;
			lj.linkedIndex = -1;
			lj.pathFinder = new PathState();
		} 
		else if (lj.state == 11) 
		{
			Unit mj3 = lj;
			switch (GameCanvas.levelIndex) 
			{
				case 0:
					for (int j1 = 0; j1 < 4; j1++) {
						baseTable[0][j1 << 1] = mj3.posX - 20;
						// j1 * 20 / 4 spaces the anchors 5 pixels apart; with bounds height 40 the
						// y values are posY - 60, -55, -50 and -45.
						baseTable[0][(j1 << 1) + 1] = mj3.posY - mj3.bounds[3] - (mj3.bounds[3] >> 1) + j1 * 20 / 4;
					}
					break;

				case 1:
					for (int k1 = 0, j2 = 0; k1 < 4; k1++, j2 += 20) {
						baseTable[0][k1 << 1] = mj3.posX - 20;
						baseTable[0][(k1 << 1) + 1] = mj3.posY - (mj3.bounds[3] >> 1) + 20 + j2;
					}
					break;

				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					int y_Off = 0;
					if (GameCanvas.levelIndex == 3)
						y_Off = -11;
					else if (GameCanvas.levelIndex == 4)
						y_Off = -18;

					for (int k1 = 0, j2 = 0; k1 < 4; k1++, j2 += 20) {
						baseTable[0][k1 << 1] = mj3.posX - 50 + j2;
						// The four anchors are 20 pixels apart from posX - 50, all on one row; a
						// negative y_Off moves them down, e.g. height 40 on level 3 gives posY -
						// 29.
						baseTable[0][(k1 << 1) + 1] = mj3.posY - (mj3.bounds[3] >> 1) - 10 - (mj3.bounds[3] >> 2) - y_Off;
					}
					break;

				default:
					break;
			}
			// Creates one slot unit per rank step, so rank 1 gives two slots, and resets their
			// build state before copying the anchors.
			if (lj.rank >= 0) {
				activeCount = lj.rank + 1;
				for (int l1 = 0; l1 < activeCount; l1++) {
					createBaseUnit(l1);
					buildState[l1] = 0;
				}
				for (int k1 = 0; k1 < baseTable[0].length; k1++) {
					buildSelect[0][k1] = baseTable[0][k1];
				}
			}
		}
		
		if (lj.state != 17 && lj.state != 18 && lj.state != 1 && lj.state != 19 && lj.state != 20 && lj.state != 21 && lj.state != 2 && lj.state != 3 && lj.state != 12 && lj.state != 10 && lj.state != 25 && lj.state != 23 && lj.state != 22) 
		{
			// mark every 8x8 tile covered by the inset bounds
			int x0 = lj.posX + lj.bounds[0] + 8;
			int y0 = lj.posY + lj.bounds[1] + 8;
			int x1 = lj.bounds[2] - 16;
			int y1 = lj.bounds[3] - 16;
			int box_x0 = x0 / 8;
			int box_x1 = (x0 + x1) / 8;
			int box_y0 = y0 / 8;
			int box_y1 = (y0 + y1) / 8;
			box_x0 = Math.max(box_x0, 0);
			box_y0 = Math.max(box_y0, 0);
			box_x1 = Math.min(box_x1, 99);
			box_y1 = Math.min(box_y1, 59);
			for (int i3 = box_x0; i3 <= box_x1; i3++) {
				for (int j3 = box_y0; j3 <= box_y1; j3++) {
					lj.tilePos[0] = i3;
					lj.tilePos[1] = j3;
					lj.handleTouch(2);
				}

			}

		}
		if (i == -10 || i == -20) 
		{
			// These types were only used to fill the slot tables and are never inserted.
			return null;
		}
		insertSorted(lj, 1);
		return lj;
	}
	
	static int lookupByCode(int id) {
		// The table holds (key, value) pairs; the last pair whose key equals id - 201 wins, e.g.
		// id 203 matches key 2, and no match gives -1.
		int music = -1;
		for (int j = 0; j < GameCanvas.musicTrackTable.length / 2; j++) {
			if ((id - 201) == GameCanvas.musicTrackTable[j << 1]) {
				music = GameCanvas.musicTrackTable[(j << 1) + 1];
			}
		}
		return music;
	}
}
