/**
 * Unit keeps each moving unit's position, route, partner link, animation and progress through a
 * task list. It also holds static tables that every unit shares: ten slot units, 100 waypoint
 * rows, route tables and a list copied from ConstsData.projectTable. reset() must allocate the
 * tables before findRow, setTable or spawn read them, and buildList() must fill listEntries before
 * computeNext reads it. spawn picks a spawn-table row from the level and a random roll, then
 * creates units, which setTable(0) binds to an idle slot unit. setPhase sets the faction value and
 * either picks a route or records the home position and enters action 1, which runs computeNext to
 * choose the next list entry and mode.
 */
final class Unit {
	// 字段
	static Unit[] units = new Unit[4];

	public static int screenState;

	/**
	 * focusUnit, playerUnit, enemyUnit, hovered and focusUnit2 are matched by identity in setPhase
	 * to choose route tables 3 to 7, and matched on heldIndex in phase 11.
	 */
	static Unit focusUnit;

	static Unit playerUnit;

	static Unit enemyUnit;
	static Unit hovered;
	static Unit focusUnit2;

	private Unit parent;

	static Unit cachedUnit;

	static Unit[] drawQueue;

	static int[] cooldowns = new int[40];

	Unit partner;

	Unit linkedUnit;

	boolean active;

	private int heldIndex;

	int anchorId;

	int frameIndex2;

	private boolean[] aimFlags = new boolean[2];

	/**
	 * Counts units of the watched class on stage 1, and serves as the write index into allUnits on
	 * stage 5; setPhase(13) decrements it again for stage 1.
	 */
	private static int rescueCount;

	public static Unit[] allUnits;

	public static boolean gameOver;

	private static boolean releasePending;

	private static int shakeOffset;

	private int bonus;

	private int alignMode;

	private int lastX;

	private int lastY;

	/**
	 * adjustSpeed keeps this between 0 (1 when armored) and 5; onState(8) scales the reward by it.
	 */
	private int attackPriority;

	private int pendingAction;

	private int cooldownTicks;

	int dragOffset;

	private boolean wasBlocked;

	private boolean hasGoal;

	private boolean armored;

	private boolean atEnd;

	private boolean fast;

	private boolean attackReady;

	static boolean[] unlocked = new boolean[5];

	static int[][] mapTiles;

	static int commandType;

	static int activeCount2 = 0;

	private int actionLimit;

	static int[][] baseTable = {
			{-1, -1, -1, -1, -1, -1, -1, -1}
	};
	public static short[] spriteIds = {121, 122, 123, 124};
	int rank;

	int nextWaypoint;

	static String label;

	int bonusValue;

	private boolean attacking;

	private int[] routeSteps;

	private int routeStep;

	/**
	 * Waypoint rows of the form [x, y, id], 100 of them, searched by id in findRow.
	 */
	static int[][] routeRows;
	private int[] pendingPath;
	/**
	 * Route rows of 8 ints: column 0 is the starting waypoint id and column 7 is the slot index
	 * the route belongs to; only the first stepCount rows are scanned.
	 */
	static int[][] stepRows;

	/**
	 * Only the first tableCountA rows are picked from, by setTable(1) and setPhase(13).
	 */
	static int[][] routeTable;
	/**
	 * Only the first difficulty rows are picked from, by setTable(2).
	 */
	static int[][] routeTableC;
	static int[] pathA;

	static int[] pathB;
	static int[] pathC;
	static int[] dataTable5;
	static int[] pathE;
	static int stepCount;
	static int tableCountA;

	static int difficulty;
	static int layoutMode;
	/**
	 * Ten slot units; a null entry is free, and a unit with no linkedUnit and rank >= 0 counts as
	 * idle.
	 */
	static Unit[] slots;

	static int levelIndex;

	private int tableIndex;

	/**
	 * Side output of findIdleUnit: the slot index of the unit it returned, or 0 when none was
	 * found; setTable(0) reads it.
	 */
	private static int foundIndex;
	private int routeId;

	/**
	 * Cleared once a linked pair has been spawned, which turns off the wave-end lookup in later
	 * spawn(-11) calls.
	 */
	static boolean autoRepeat = true;

	Unit nextUnit;

	private Unit owner;

	private int sideIndex;

	int classIndex;

	int state;

	int posX;

	int posY;

	int actionTimer2;

	int actionBase;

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
	 * Two ints per spawned unit, indexed by spawnedCount << 1; spawn writes -1 into the even
	 * entry.
	 */
	static int[] slotStates;

	Sprite sprite;

	int homeX;

	int homeY;

	int faction;

	/**
	 * The bit this unit holds in slotMask, or -1 when it holds none.
	 */
	private int lastState = -1;

	int action;

	private int mode;

	/**
	 * Current index into listEntries; a negative value makes computeNext start searching at 0.
	 */
	private int projectIndex;

	boolean idle;

	int subtype;

	static int[] listEntries;

	static int listCount;

	static int flagCount;

	/**
	 * Count of times this unit reached aimY by its own search; a negative value means it has not
	 * been started.
	 */
	private int lastTileY;

	/**
	 * Starts at flagCount and drops by one each time aimY is reached; when it equals cellY minus
	 * cellIndex, complete is set.
	 */
	private int aimX;

	/**
	 * Last list index sharing the type of the first flagged candidate after projectIndex, or -1.
	 */
	private int aimY;

	private boolean complete;

	private int searchCount;

	/**
	 * -1 for none, 0 after a nonzero adjustSpeed, 1 after the reward in onState(8).
	 */
	private int popupState = -1;

	private int moveTimer = 0;

	private boolean attackPending;

	static int shotType;

	/**
	 * Bits 0 to 3 are claimed by units through pickBit.
	 */
	static int slotMask;


	// ---- 槽位查找 ----

	static void findFreeSlot() {
		// All ten slots are scanned; when none is null, levelIndex keeps its previous value.
		for(int i = 0; i < 10; ++i) {
			if(slots[i] == null) {
				levelIndex = i;
				return;
			}
		}
	}

	/** 返回第一个未被关联且等级非负的槽位单位 */
	static Unit findIdleUnit() {
		// Reset first so a failed search leaves 0 rather than an older index.
		foundIndex = 0;
		for(int i = 0; i < 10; ++i) {
			if(slots[i] != null && slots[i].linkedUnit == null
					&& slots[i].rank >= 0) {
				foundIndex = i;
				return slots[i];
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
		int[] spawnTable = ConstsData.spawnTable;
		// In gameMode 1 both the table and the level being matched change, to altTable and
		// currentStage.
		if(ConstsData.gameMode == 1) {
			spawnTable = altTable;
		}
		int randomRoll = ConstsData.random(0, 100);
		// Spawn rows are flat groups of 4 ints: [level, column 1, column 2, roll limit]; a roll
		// limit of -1 marks the wave end for that level.
		int numRows = spawnTable.length / 4;
		boolean fallback = false;
		int rollRow = 0;

		// 波次模式：查找当前关卡的结束标记行，使用它前一行
		if (unitType == -11
				&& autoRepeat
				&& ConstsData.waveMode) {
			boolean isFinished = false;
			for(int i = 0; i < numRows; ++i) {
				int rowLevel = spawnTable[i << 2];
				int rowRollMax = spawnTable[(i << 2) + 3];
				boolean levelMatch = ConstsData.gameMode == 1
						? ConstsData.currentStage == rowLevel
						: ConstsData.currentLevel == rowLevel;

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
				boolean levelMatch = ConstsData.gameMode == 1
						? ConstsData.currentStage == rowLevel
						: ConstsData.currentLevel == rowLevel;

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
				// spawnedCount below spawnLimit and spawnBlocked false, and the empty branch lets
				// the spawn go on.
				if(ConstsData.gameMode == 1) {
					if(findIdleUnit() == null) {
						break;
					}
				} else if (ConstsData.gameMode==0) {
					if(findIdleUnit() == null) {
						break;
					}
				} else if (ConstsData.spawnedCount < ConstsData.spawnLimit &&
						findIdleUnit() != null &&
						!ConstsData.spawnBlocked ) {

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
						if(slots[s] != null && slots[s].linkedUnit == null
								&& slots[s].rank >= 0) {
							++availableWorkers;
						}
					}

					// A pair needs two idle slot units; with fewer, or with autoRepeat off, the
					// whole lookup runs again with a fresh roll.
					if(autoRepeat && availableWorkers >= 2) {
						// 创建一对互相关联的单位
						spawnConfig[5] = 10000 + ConstsData.spawnedCount;
						slotStates[ConstsData.spawnedCount << 1] = -1;
						++ConstsData.spawnedCount;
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
						spawnConfig[5] = 10000 + ConstsData.spawnedCount;
						spawnConfig[7] = spawnTable[(nextRow << 2) + 2];
						slotStates[ConstsData.spawnedCount << 1] = -1;
						++ConstsData.spawnedCount;
						Unit secondUnit = createUnit(2, spawnConfig, -1);
						secondUnit.sideIndex = 1;

						// The two units point at each other through owner, so computeNext can copy
						// the progress of whichever is ahead.
						monsterUnit.owner = secondUnit;
						secondUnit.owner = monsterUnit;
						autoRepeat = false;
					} else {
						spawn(-11);
					}
				} else {
					// 单独生成一个单位
					spawnConfig[5] = 10000 + ConstsData.spawnedCount;
					slotStates[ConstsData.spawnedCount << 1] = -1;
					++ConstsData.spawnedCount;
					result = createUnit(2, spawnConfig, -1);
					// Single spawns count toward rescueCount: class offset 11 on an uncleared
					// stage 1 only counts, while class offset 17 on an uncleared stage 5 is also
					// stored in allUnits.
					if(ConstsData.currentStage == 1
							&& result.classIndex - 201 == 11
							&& !ConstsData.stageCleared[1]) {
						++rescueCount;
					} else if(ConstsData.currentStage == 5
							&& result.classIndex - 201 == 17
							&& !ConstsData.stageCleared[5]) {
						allUnits[rescueCount++] = result;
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
					tableIndex = foundIndex;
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
				int[] matchIndices = new int[stepCount];
				int matchCount = 0;
				for(int i = 0; i < stepCount; ++i) {
					if(stepRows[i][7] == tableIdx) {
						matchIndices[matchCount] = i;
						++matchCount;
					}
				}

				int pickIdx = ConstsData.random(0, matchCount);
				routeSteps = stepRows[matchIndices[pickIdx]];
				int[] waypoint = findRow(routeSteps[0]);
				posX = waypoint[0];
				posY = waypoint[1];
				break;

			case 1:
				// 随机路线表 A
				int godPick = ConstsData.random(0, tableCountA);
				routeSteps = routeTable[godPick];
				break;

			case 2:
				// 随机路线表 C
				int workerPick = ConstsData.random(0, difficulty);
				routeSteps = routeTableC[workerPick];
				break;

			case 3:
				routeSteps = pathA;
				break;

			case 4:
				routeSteps = pathB;
				break;

			case 5:
				routeSteps = pathC;
				break;

			case 6:
				routeSteps = dataTable5;
				break;

			case 7:
				routeSteps = pathE;
		}

		routeStep = 0;
	}

	/**
	 * 重置路由表数据。
	 */
	static void reset() {
		// The tables are rebuilt at fixed sizes with all counts at 0, so filling them is left to
		// other code; this must run before any route lookup.
		stepCount = 0;
		tableCountA = 0;
		difficulty = 0;
		routeRows = null;
		stepRows = null;
		routeTable = null;
		routeTableC = null;
		slots = null;
		pathA = null;
		routeRows = new int[100][3];
		stepRows = new int[100][8];
		routeTable = new int[10][8];
		routeTableC = new int[10][8];
		slots = new Unit[10];
		pathA = new int[8];
		pathB = new int[8];
		pathC = new int[8];
		dataTable5 = new int[8];
		pathE = new int[8];
	}

	/**
	 * 按编号查找路径点 [x, y, id]，找不到时返回 null。
	 */
	public static int[] findRow(int stepId) {
		// All 100 rows are scanned, including unfilled rows whose id is 0.
		for(int i = 0; i < 100; ++i) {
			if(routeRows[i][2] == stepId) {
				return routeRows[i];
			}
		}
		return null;
	}

	/**
	 * 将指定标签的 projectTable 条目标记为已激活。
	 */
	static void markEntries(int label) {
		// projectTable rows are groups of 5 ints: column 0 is the type matched by label, column 1
		// marks the row for the list, column 2 is read as subtype, column 3 is a flag set for
		// label 1, and column 4 is the lowest currentLevel the row needs.
		for(int i = 0; i < ConstsData.projectTable.length / 5; ++i) {
			if(ConstsData.projectTable[i * 5] == label) {
				ConstsData.projectTable[i * 5 + 1] = 1;
				if(label == 1) {
					ConstsData.projectTable[i * 5 + 3] = 1;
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
		for(int i = 0; i < ConstsData.projectTable.length / 5; ++i) {
			// flagCount counts flagged rows that start a run of one type: types 0, 0, 1, 1, all
			// flagged and level-qualified, give 2.
			if(ConstsData.currentLevel >= ConstsData.projectTable[i * 5 + 4]) {
				if(ConstsData.projectTable[i * 5 + 3] == 1
						&& (i == 0 || ConstsData.projectTable[i * 5] != ConstsData.projectTable[(i - 1) * 5])) {
					++flagCount;
				}
				if(ConstsData.projectTable[i * 5 + 1] == 1) {
					++listCount;
				}
			}
		}

		// 构建清单数组
		listEntries = null;
		// The array has room for exactly listCount rows, copied in table order, so list indexes
		// differ from projectTable indexes whenever a row is skipped.
		listEntries = new int[listCount * 5];
		int idx = 0;
		for(int i = 0; i < ConstsData.projectTable.length / 5 && idx < listCount; ++i) {
			if(ConstsData.currentLevel >= ConstsData.projectTable[i * 5 + 4] && ConstsData.projectTable[i * 5 + 1] == 1) {
				for(int j = 0; j < 5; ++j) {
					listEntries[idx * 5 + j] = ConstsData.projectTable[i * 5 + j];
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
		int projectBase = projectIndex + 1;
		// Scene 44 fixes both targets at 2 instead of cellX and cellY.
		int escortTarget = ConstsData.sceneId == 44 ? 2 : cellX;
		int escortTarget2 = ConstsData.sceneId == 44 ? 2 : cellY;

		// 关联单位进度更靠前时沿用其进度
		if(owner != null && owner.projectIndex > projectIndex) {
			// A linked owner that is further along makes this unit take the owner's entry itself
			// (not the one after it) along with its aim counters, and skip the search.
			isMonsterLinked = true;
			projectBase = owner.projectIndex;
			aimY = owner.aimY;
			lastTileY = owner.lastTileY;
			aimX = owner.aimX;
		}

		// 非关联模式：扫描有效条目
		if(!isMonsterLinked) {
			// Starts a fresh unit at entry 0, and the first pass sets aimX to flagCount.
			if(projectIndex < 0) {
				projectBase = 0;
			}
			if(lastTileY < 0) {
				lastTileY = 0;
				aimX = flagCount;
			}
			// The unit is complete once the remaining aim count equals the cells left, for example
			// aimX 2 with cellY 3 and cellIndex 1.
			if(aimX == escortTarget2 - cellIndex && aimX > 0) {
				complete = true;
			}

			// 扫描清单，记录与首个候选同类型的最后一个条目
			Unit u = this;
			// Flagged entries after the current one are collected; aimY becomes the last one
			// sharing the first one's type, so candidates 3, 4 and 7 with types 2, 2 and 1 give 4.
			int[] candidates = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
			int candidateCount = 0;
			int bestIdx = -1;
			for(int i = u.projectIndex + 1; i < listCount; ++i) {
				if(listEntries[i * 5 + 3] == 1
						&& ConstsData.currentLevel >= ConstsData.projectTable[i * 5 + 4]) {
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
			if(ConstsData.playMode == 2 && (ConstsData.subStage == 2 || ConstsData.subStage == 9)) {
				// playMode 2 substages 2 and 9 force entry 0 and entry 1 without searching.
				if(ConstsData.subStage == 2) {
					projectBase = 0;
				} else if(ConstsData.subStage == 9) {
					projectBase = 1;
				}
			} else if(!complete) {
				// 先随机选择条目，之后改为顺序遍历
				int searchEnd = listCount;
				// When aimY is set, the search stops just past it.
				if(aimY != -1) {
					searchEnd = aimY + 1;
				}

				searchCount = 0;
				int firstPick = -1;
				int pickIdx = projectBase;
				boolean found = false;
				boolean hasFreeslot = true;

				// Random picks run until one leaves enough entries (listCount - idx >=
				// escortTarget - cellIndex); that pick is kept as firstPick, and later steps walk
				// sequentially from the start index, falling back to firstPick when the end is
				// reached without a match.
				while(true) {
					++searchCount;
					if(searchCount > 300) {
						System.out.println("Compute Project List Error!!!");
					}

					// In the sequential phase the random value is replaced by pickIdx.
					int candidateIdx = ConstsData.random(pickIdx, searchEnd);
					if(!hasFreeslot) {
						candidateIdx = pickIdx;
						++pickIdx;
						if(pickIdx >= searchEnd) {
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
		if(idle && projectIndex >= 0
				&& listEntries[projectBase * 5] == listEntries[projectIndex * 5]) {
			// The comparison uses the old projectIndex, so it must run before projectIndex is
			// overwritten below.
			needsIdle = true;
		}

		// 移动到新条目
		projectIndex = projectBase;
		// Reaching aimY by its own search moves the counters that feed the complete test on the
		// next call.
		if(projectIndex == aimY && isMonsterLinked == false) {
			++lastTileY;
			--aimX;
		}

		// 设置子类型与模式
		subtype = listEntries[projectIndex * 5 + 2];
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
					ConstsData.playSound(47);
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
				if(cellIndex >= (ConstsData.sceneId == 44 ? 2 : cellY)) {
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
		int bitCount = slotMask;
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
		int slotMaskBackup = slotMask;
		boolean conflict = false;

		// 寻找最低可用位
		for(i = 0; i < 4; ++i) {
			// Claims the lowest free bit among 0 to 3 if the unit holds none, or holds a positive
			// bit and the free one is lower; a unit already holding bit 0 never moves.
			if((slotMask >> i & 1) == 0
					&& (this.lastState == -1
					|| this.lastState > 0 && i < this.lastState)) {
				slotMask |= 1 << i;
				slotMask &= ~(1 << this.lastState);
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
			slotMask = slotMaskBackup;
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
				sprite.play(anim, -1);
				break;
			case 8:
				// Only the unit holding bit 0 gets the reward and the popup.
				if(lastState == 0) {
					releasePending = true;
					shakeOffset = 0;
					ConstsData.rewardPending = true;
					ConstsData.rewardTimer = 0;
					// The bonus uses integer math before adjustSpeed raises the priority: base 200
					// at priority 5 gives 200 + 200*5*4/100 = 240.
					bonus = ConstsData.baseReward + ConstsData.baseReward * 5 * (attackPriority - 1) / 100;
					adjustSpeed(1, 1);
					popupState = 1;
					sprite.play(22, 1);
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
						ConstsData.playSound(classType == 0 ? 40 : 42);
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
				sprite.play(flagAnim, -1);
			} else {
				frameIndex2 = flagAnim;
			}
		} else {
			// Action 1 adds bonusValue to 6 or 15; with force set it falls to the branch below and
			// records an animation without bonusValue.
			if(action == 1 && !force) {
				int baseAnim = attacking ? 6 : 15;
				sprite.play(baseAnim + bonusValue, -1);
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
					sprite.play(anim, -1);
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
						} else if(this == hovered) {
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
							actionLimit = 4;
						}
						break;
					case 13:
						// 重新随机一条路线
						if(ConstsData.currentStage == 1 && classIndex - 201 == 11) {
							// Undoes the count added in spawn for the same stage and class.
							--rescueCount;
						}
						// Takes a random route from routeTable starting at step 0 and places the
						// unit from its first waypoint.
						routeId = ConstsData.random(0, tableCountA);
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
				sprite.play(anim + bonusValue, -1);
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
					} else if(hovered != null && hovered.heldIndex == partner.groupId) {
						targetUnit = hovered;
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
					switch(shotType) {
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

					sprite.play(gunAnim, 1);
				}
				break;

			case 12:
				if(state == 2) {
				} else if(state == 3) {
					int idleAnim = 25;
					sprite.play(idleAnim, -1);
				}
				break;

			case 15:
				if(state == 2) {
					int angleAnim = attacking ? 5 : 14;
					sprite.play(angleAnim, -1);
				} else if(state == 3) {
					sprite.play(0, -1);
				} else if(state == 22) {
					sprite.play(1, -1);
				}
				break;

			case 17:
				// The asset loaded is picked by the shared commandType.
				ConstsData.loadAsset(Assets.assetList[commandType], false);
				break;

			case 19:
				sprite.play(1, 1);
				break;

			case 20:
				sprite.play(2, 1);
		}
	}
}
