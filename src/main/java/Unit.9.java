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
final class Unit {

	static Unit[] units = new Unit[4];
	public static int screenState;
	/**
	 * Indexed by classIndex of type-22 units, which copy their player-stat rank here, so that
	 * index must be 0 to 3.
	 */
	public static int[] levelScores = new int[4];
	private boolean autoRemove;
	static Unit focusUnit;
	static Unit playerUnit;
	static Unit enemyUnit;
	static Unit hovered;
	static Unit focusUnit2;
	static Unit cachedUnit;
	static Unit[] drawQueue;
	static int unitCount;
	boolean active;
	private int heldIndex;
	int anchorId;
	int lastHit;
	int badge;
	private int attackPriority;
	private boolean flashing;
	private int cooldownTicks;
	int frameIndex2;
	private boolean facingLeft;
	private boolean hasTarget;
	static boolean[] unlocked = new boolean[5];
	static int globalCounter = 0;
	/**
	 * Four x,y pairs (even index x, odd index y) of anchor points, filled when a type-10 unit is
	 * created.
	 */
	private static int[] rowWidths = new int[8];
	private static int activeCount = 0;
	/**
	 * Holds four x,y pairs, filled for type-11 units and then copied into buildSelect when their
	 * rank is non-negative.
	 */
	static int[][] baseTable = {{-1, -1, -1, -1, -1, -1, -1, -1}};
	static int[][] buildSelect = {{-1, -1, -1, -1, -1, -1, -1, -1}};
	/**
	 * One entry per slot unit; a type-11 unit resets the first rank+1 entries, so its rank must
	 * stay below 4.
	 */
	static int[] buildState = new int[4];
	public static short[] spriteIds = { 121, 122, 123, 124 };
	int rank;
	int lastFrameIndex;
	boolean canRecruit2;
	private int capacity;
	static String label;
	private short[] bounds;
	/**
	 * Tile column and row, in 8-pixel cells on a 100 by 60 grid, that handleTouch reads; it is set
	 * just before each call.
	 */
	private int[] tilePos;
	private int[] lastTouch;
	/**
	 * For types 2, 3 and 22 both start at -1, meaning no earlier touch has been recorded.
	 */
	private int[] prevTouch;
	private int dragDir;
	private int rangeMax;
	private int regionY;
	private int attackDelay;
	private int dirCount;
	private int linkedIndex;
	private PathState pathFinder;
	int bonusValue;
	private int queuedAction;
	private boolean isMoving;
	int badgeTimer;
	private boolean carrying;
	static int hintX;
	static int hintY;
	int classIndex;
	int state;
	int posX;
	int posY;
	int actionTimer2;
	int actionBase;
	int columnIndex;
	private int costLevel;
	int groupId;
	private int cellX;
	private int cellY;
	private int cellIndex;
	Animator sprite;
	private Animator animLegs;
	private Animator animArms;
	private Animator animBody;
	int homeX;
	int homeY;
	private int queuedSlot = -1;
	private int lastTileX;
	private int lastTileY;
	private int aimX;
	private int aimY;
	private boolean finished;
	/**
	 * Set from listType when a type -20 or -10 record is created, just before computeSlots reads
	 * them.
	 */
	private static int modeParamA;
	private static int modeParamB;
	static int modeCounter;
	private static int[] leftSlots;
	private static int[] rightSlots;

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
		lj.badge = -1;
		lj.badgeTimer = -1;
		
		lj.posX = values[0];
		lj.posY = values[1];
		lj.actionTimer2 = values[2];
		int spriteIndex;
		// A result of -1 leaves sprite null; the branches for types 2, 4 to 11 and 22 dereference
		// sprite, so those records need a resolvable sprite.
		if ((spriteIndex = resolveTableValue(i, values)) != -1) 
		{
			Sprite spr = GameCanvas.sprites[spriteIndex];
			lj.sprite = new Animator(spr, lj.posX, lj.posY);
			lj.sprite.setAction(values[4], -1);
		}
		
		switch (lj.state) 
		{	
			case -20:
				modeCounter = 0;
				rightSlots = new int[5];
				computeSlots(false, lj.posX/8, lj.posY/8, modeParamB);
				break;
			case -10:
				leftSlots = new int[5];
				computeSlots(true, lj.posX/8, lj.posY/8, modeParamA);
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
				lj.animArms = new Animator(GameCanvas.sprites[24], lj.posX, lj.posY);
				lj.animLegs = new Animator(GameCanvas.sprites[25], lj.posX, lj.posY);
				lj.animBody = new Animator(GameCanvas.sprites[24], lj.posX, lj.posY);
				lj.sprite.variant = values[7];
				lj.sprite.image.setVariant(values[7]);
				// Group ids of 10000 or more start with a cell grid sized from the HUD values in
				// 50-pixel steps and cleared aim and last-tile markers.
				if (lj.groupId >= 10000) 
				{
					lj.cellX = GameCanvas.hudWidth / 50;
					lj.cellY = GameCanvas.bonusCount2 / 50;
					lj.cellIndex = 0;
					lj.lastTileX = -1;
					lj.lastTileY = -1;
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
				lj.animLegs = new Animator(GameCanvas.sprites[25], lj.posX, lj.posY);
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
					lj.animBody = new Animator(GameCanvas.sprites[24], lj.posX, lj.posY);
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
						
						int k2 = GameCanvas.sprites[103].frameWidth(i2);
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
				
				lj.sprite.setAction(adjustByType(lj, lj.rank, lj.sprite.action), -1);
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
					mj1.sprite.setAction(0, -1);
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
							hovered = lj;
							break;
							
						case 3:
							focusUnit2 = lj;
							break;

						default:
							break;
					}
					mj1.sprite.setAction(1, -1);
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
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 24] - 1;
					break;

				case 4:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 14 + lj.columnIndex] - 1;
					break;

				case 5:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 2 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(0);
					}
					break;

				case 6:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 4 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(1);
					}
					break;

				case 7:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 7 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(2);
					}
					break;

				case 8:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 9 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(3);
					}
					break;

				case 9:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 11 + lj.columnIndex] - 1;
					if (lj.rank >= 0) {
						markEntries(4);
					}
					break;

				case 10:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 18] - 1;
					break;

				case 11:
					lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 19] - 1;
					break;

				case 22:
					switch (lj.classIndex) {
						case 0:
							lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 20] - 1;
							break;

						case 1:
							lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 21] - 1;
							break;

						case 2:
							lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 22] - 1;
							break;

						case 3:
							lj.rank = mapRestrictions[GameCanvas.currentLevel4 * 30 + 23] - 1;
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
				int l = lj.sprite.action;
				l = adjustByType(lj, lj.rank, l);
				lj.sprite.setAction(l, -1);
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
					createSlotUnit(l1);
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
