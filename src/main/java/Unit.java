/**
 * Holds each unit's fields and a large block of static game state shared by all units, and drives
 * the per-tick update of every unit. Units live in four singly linked lists whose heads are in
 * units and whose links run through nextUnit, each list ordered by the cached key in priority.
 * Each tick, tickAllUnits first takes out every unit whose packPosition result has changed and
 * puts it back with insertSorted. It then calls updateState on dead units and afterwards on the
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
	static Unit[] units = new Unit[4];
	public static int screenState;
	public static int[] levelScores = new int[4];
	private boolean autoRemove;
	private boolean animating;
	private boolean dirty = false;
	private int elapsed = 0;
	static Unit playerUnit;
	static Unit enemyUnit;
	static Unit selected;
	static Unit focusUnit2;
	static Unit currentUnit;
	private Unit parent;
	static Unit activeUnit;
	static Unit cachedUnit;
	static Unit[] drawQueue;
	static int drawDepth;
	static boolean flagged;
	static int[] cooldowns = new int[40];
	static int collisionCount;
	Unit partner;
	Unit linkedUnit;
	boolean active;
	boolean attacking2;
	boolean hasBonus;
	private int heldIndex;
	int anchorId;
	int lastHit;
	int frameIndex2;
	private int rankOrder = 0;
	private boolean[] aimFlags = new boolean[2];
	private static int sortKey;
	public static Unit[] allUnits;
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
	private static boolean shaking;
	private static int shakeOffset;
	private int bonus;
	private int alignMode;
	private int lastX;
	private int lastY;
	private int attackPriority;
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
	private boolean hasItem;
	private boolean hitFlag;
	static int[] cooldownTimers = new int[5];
	private static int[] spawnCounts = new int[5];
	static boolean[] unlocked = new boolean[5];
	static int[][] mapTiles;
	private static int gaugeFill;
	static int gold;
	private static int gaugeBonus;
	static int commandType;
	private static int gaugeMax = 0;
	public static boolean finishedWave;
	public static int[] laneX;

	private static boolean[][] selectedFlags = new boolean[5][2];
	private static int[][] particles = new int[8][3];
	public static boolean particlesInit;
	static int activeCount2 = 0;
	private static int[] rowWidths = new int[8];
	static boolean inSpawn;
	private Unit hovered2;
	private int spawnTimer;
	private static int activeCount = 0;
	static int[][] baseTable = {{-1, -1, -1, -1, -1, -1, -1, -1}};
	static int[][] buildSelect = {{-1, -1, -1, -1, -1, -1, -1, -1}};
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
	int rank;
	int lastFrameIndex;
	boolean canRecruit2;
	private int capacity;
	int nextWaypoint;
	static boolean menuOpen;
	static Unit focus;
	private static int menuSlot;
	static String label;
	static short[] labelGlyphs = null;
	private static boolean[] okPressed = new boolean[2];
	private static boolean[] cancelPressed = new boolean[2];
	private short[] bounds;
	private int labelOffset;
	private static byte[] gridOccupancy;
	private int[] tilePos;
	private int[] lastTouch;
	private int[] prevTouch;
	private int dragDir;
	private int rangeMax;
	private int regionY;
	private int attackDelay;
	private int dirCount;
	private int linkedIndex;
	private PathState pathFinder;
	int bonusValue;
	private static int pathLen;
	private static int pathIndex;
	private static int[][] lookup = new int[256][2];
	private int targetCol;
	private int targetRow;
	private int queuedAction;
	private int tileCol;
	private int tileRow;
	private int pixelX;
	private int pixelY;
	private boolean isMoving;
	private int moveDir;
	private boolean attacking;
	private static int baseSpeed = 40 << Config.FIXED_SHIFT;
	private int speedDivisor = 1;
	private int speedDen = 1;
	private int speed;
	private int moveAccumulator = 0;
	private boolean isBlocked;
	static int[] queue;
	static int queueSize;
	int badge;
	private boolean carrying;
	boolean moving;
	private int[] routeSteps;
	private int routeStep;
	static int[][] statTable1;
	static int[][] statTable2;
	static int[][] routeTable;
	static int[][] statTable3;
	static int[] hpValues;
	static int[] speedValues;
	static int[] damageValues;
	static int[] rangeValues;
	static int[] costValues;
	static int tick;
	static int countA;
	static int difficulty;
	static int layoutMode;
	static Unit[] pendingUnits;
	static int levelIndex;
	private int tableIndex;
	private static int nextId;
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
	private Unit owner;
	private int sideIndex;
	private int segmentCount;
	int classIndex;
	private int slotIndex = -1;
	/**
	 * Compared with STATE_DEAD to choose which update pass handles the unit. During the
	 * achievement check, values 5 through 8 select a row of flags.
	 */
	int state;
	int posX;
	int posY;
	int actionTimer2;
	int actionBase;
	/**
	 * tickAllUnits uses this as the column index into flags, so it has to be 0 or 1 for any unit
	 * in states 5 through 8 while that check runs.
	 */
	int columnIndex;
	private int dirDeltaX;
	private int dirDeltaY;
	private int priority;					// last packed position, used as sort key
	private int costLevel;
	private boolean marked;
	int groupId;
	private int cellX;
	private int cellY;
	private int cellIndex;
	static int[] pathCosts;
	Animator sprite;
	private Animator animLegs;
	private Animator animArms;
	private Animator animBody;
	boolean placed;
	boolean alive;
	int homeX;
	int homeY;
	private int hitTimer;
	private int hitCount;
	int offsetX;
	int offsetY;
	private int queuedSlot = -1;
	private static int[] slotFlags = new int[4];
	int faction;
	private int lastState = -1;
	int action;
	private int mode;
	private int lastTileX;
	boolean idle;
	int subtype;
	private int phaseTicks;
	private static int sharedCounter = 0;
	static int introStep = 0;
	private static int[][] rankTable = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1500, 3000, 5000, 77777}, {200, 1000, 2500, 77777}, {200, 1000, 4000, 77777}, {800, 1500, 5000, 77777}, {800, 1500, 4000, 77777}, {800, 2000, 5000, 77777}, {800, 2000, 4000, 77777}, {1000, 2000, 4000, 7000, 777777}, {200, 600, 1000, 1500, 77777},};
	private static int[][] levelLayout = {{1000, 3000}, {1500, 4000}, {1000, 2000}, {2000, 2000}, {2800, 7777},
	};
	private static int[][] waveTable = {{2500, 5000}, {4000, 6000}, {3000, 5000}, {3000, 4000}, };
	static int[] listEntries;
	static int listCount;
	static int flagCount;
	private int extraValue;
	private int aimX;
	private int aimY;
	private boolean finished;
	private int movePower;
	private int popupState = -1;
	private int moveTimer = 0;
	private boolean attackPending;
	private int routeId;
	private int[] pendingPath;
	private static int modeParamA;
	private static int modeParamB;
	static int aiSeed;
	static int aiTurn;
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
				// Read ahead before updateState so the walk continues from the saved successor
				// even if the update relinks or removes this unit.
				Unit next = u2.nextUnit;
				if (u2.state == STATE_DEAD)
				{
					u2.updateState();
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
					u3.updateState();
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
}
