/*
 * Holds per-unit state plus a large set of static state shared by all units: a purchase dialog, an
 * item gauge panel, falling or rising particles, a spawn sequence and build-cell selection.
 * setPending opens the dialog, drawMenu renders it each frame and stores the wrapped label, and
 * updateMenu consumes taps, charges the cost, raises a unit's rank or a slot's timer, and writes
 * the result into GameCanvas.playerStats for the current level. initGauge must run before
 * stepGauge and drawItemMenu, since it sets gaugeMax, which bounds gold. commandType, chosen in
 * drawItemMenu, selects the particle frames and their direction in updateParticles.
 */
import javax.microedition.lcdui.Graphics;

final class Unit
{

	static Unit[] units = new Unit[4];
	public static int screenState;
	public static int[] levelScores = new int[4];
	private boolean autoRemove;
	private boolean animating;
	private boolean dirty = false;
	static Unit focusUnit;
	static Unit playerUnit;
	static Unit enemyUnit;
	static Unit hovered;
	static Unit focusUnit2;
	static Unit[] drawQueue;
	static int drawDepth;
	static int[] cooldowns = new int[40];
	static int collisionCount;
	Unit linkedUnit;
	boolean active;
	boolean attacking2;
	public static Unit[] allUnits;
	public static boolean gameOver;
	private int comboCount;
	private static boolean shaking;
	private int attackPriority;
	private boolean charging;
	private boolean flashing;
	private int cooldownTicks;
	private boolean hasTarget;
	static boolean frozen;
	private boolean attackReady;
	private boolean hitFlag;
	/**
	 * One value per item slot, with -1 meaning the slot is absent; updateMenu moves 0 to 2 and 2
	 * or 3 to 5, and columns 37 to 41 of playerStats mirror these values.
	 */
	static int[] cooldownTimers = new int[5];
	/**
	 * drawItemMenu lets a slot whose timer is 2 open the dialog only when this flag is set for
	 * that slot.
	 */
	static boolean[] unlocked = new boolean[5];
	static int[][] mapTiles;
	/**
	 * Ranges from 0 to 56 in steps of 8; it is also the gap added between items in drawItemMenu.
	 */
	private static int gaugeFill;
	/**
	 * Vertical lift of the item panel; stepGauge keeps it between gaugeMax / 2 and gaugeMax.
	 */
	static int gold;
	private static int gaugeBonus;
	/**
	 * -1 until an item is picked; otherwise the picked item's category, which also picks particle
	 * frames (commandType * 4 onward).
	 */
	static int commandType;
	private static int gaugeMax = 0;
	/**
	 * Each row is {x, y, frame} for one of the eight particles.
	 */
	private static int[][] particles = new int[8][3];
	public static boolean particlesInit;
	static int activeCount2 = 0;
	/** Spawn coordinate pairs. */
	private static int[] rowWidths = new int[8];
	static boolean inSpawn;
	private Unit hovered2;
	private static int activeCount = 0;
	/** Build-cell base coordinates. */
	static int[][] baseTable = {
		{-1, -1, -1, -1, -1, -1, -1, -1}
	};
	/**
	 * Current x, y pairs of the build cells, laid out like baseTable and copied back from it
	 * whenever a cell is reset.
	 */
	static int[][] buildSelect = {
		{-1, -1, -1, -1, -1, -1, -1, -1}
	};
	static int[] buildState = new int[4];
	public static short[] frameIds = {
		130, 131, 132, 133
	};
	public static boolean[] buttonDown = new boolean[2];
	int rank;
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
	private short[] bounds;
	int bonusValue;
	private boolean attacking;
	static int tick;
	int classIndex;
	int state;
	int posX;
	int posY;
	int actionTimer2;
	int columnIndex;
	int groupId;
	Animator sprite;
	private Animator animLegs;
	int homeX;
	int homeY;
	private int phase;
	private static int phaseTicks = 0;
	static int introStep = 0;
	/**
	 * Costs per item slot: column 0 applies when the slot's timer is 0, column 1 when it is 2 or
	 * 3.
	 */
	private static int[][] levelLayout = {
		{
			1000, 3000
		},
		{
			1500, 4000
		},
		{
			1000, 2000
		}, {
			2000, 2000
		},
		{
			2800, 7777
		}
	};
	private int[] pendingPath;

	/** Starts the phase countdown if no phase is running. */
	private void enterPhase()
	{
		// A call during a running phase neither restarts it nor counts again; phaseTicks is
		// static, so every unit shares one countdown.
		if (phase == 0) {
			phase = 1;
			phaseTicks = 5;
			comboCount++;
		}
	}

	/** While the phase runs, moves the sprite to (x, y); odd ticks draw with layer 8 enabled. */
	private boolean tryTouch(int x, int y)
	{
		if (1 == phase) {
			// phaseTicks runs 5, 4, 3, 2, 1, 0, so six calls return true and the odd ticks 5, 3
			// and 1 draw with layer 8, which makes the sprite flicker.
			if (1 == (phaseTicks & 1)) {
				GameCanvas.enableFlag(8, false);
				GameCanvas.barLayout[8][3] = -1;
				short bound = bounds[2];
				GameCanvas.barLayout[8][2] = bound;
				Animator sprite;
				(sprite = this.sprite).x = x;
				sprite.y = y;
				this.sprite.update();
				GameCanvas.disableFlag(8, false);
			} else {
				Animator sprite;
				(sprite = this.sprite).x = x;
				sprite.y = y;
				this.sprite.update();
			}
			// The phase ends on the call that takes the count below zero, leaving phaseTicks at 0
			// for the next enterPhase.
			if (--phaseTicks < 0) {
				phaseTicks = (0);
				phase = (0);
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
		Animator sprite;
		(sprite = this.sprite).x = x;
		sprite.y = y;
		this.sprite.update();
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
	static boolean drawBar(Sprite sheet, int index, int x, int y, int width, int value, int max)
	{
		boolean full = false;
		int frames = sheet.getFrameCount(index);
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
		Sprite sheet1 = sheet;
		sheet.drawAnimFrame(graphics, index, drawFrame, x, y, 0, 0, 0);
		return full;
	}

	/** Load cooldown timers from the player stats table. */
	static void loadStars()
	{
		for (int i = 0; i < 5; i++) {
			// Columns 37 to 41 of the current level's stats row hold the five slot values.
			if (GameCanvas.playerStats[GameCanvas.currentLevel3][i + 37] != -1) {
				cooldownTimers[i] = (GameCanvas.playerStats[GameCanvas.currentLevel3][i + 37]);
			} else {
				cooldownTimers[i] = (-1);
			}
		}
	}

	/** Collects (slot, value) pairs above the threshold; null if there are none. */
	static int[][] collectStars(boolean full)
	{
		// With full set, slots at 0 count too; otherwise only positive values do. Two passes size
		// the array exactly, so timers {-1, 0, 2, -1, 5} give [[1,0],[2,2],[4,5]] when full and
		// [[2,2],[4,5]] when not.
		int threshold = full ? -1 : 0;
		int count = 0;
		for (int slot = 0; slot < 5; slot++) {
			if (cooldownTimers[slot] > threshold) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		int[][] result = new int[count][2];
		int index = 0;
		for (int slot = 0; slot < 5; slot++) {
			if (cooldownTimers[slot] > threshold) {
				result[index][0] = slot;
				result[index][1] = (cooldownTimers[slot]);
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
		// 100, and starts gold at half of it. Level 650 with bonus 50: distance 300, excess 100,
		// penalty 33, so gaugeMax is 27 and gold 13.
		gold = (gaugeMax = (max = bonus + 10 - ((penalty = (dist = 350 - level) > 0 ? dist : -dist) - 200 > 0 ? penalty - 200 : 0) * 100 / 300) < 100 ? max : 100) >> 1;
		gaugeBonus = 0;
		commandType = -1;
	}

	/** Grows or shrinks the gauge; shrinking also clears the chosen slot. */
	private static void stepGauge(boolean full)
	{
		if (full) {
			// Seven growth steps reach the 56 cap, the width at which drawItemMenu accepts taps.
			gaugeFill = Math.min(gaugeFill + 8, 56);
			gold = Math.min(gold + 20, gaugeMax);
		} else {
			gaugeFill = Math.max(gaugeFill - 8, 0);
			// The char literal equals 20, so shrinking mirrors growing, but gold never falls below
			// half of gaugeMax.
			gold = Math.max(gold - '\024', gaugeMax >> 1);
			if (commandType != -1) {
				cooldownTimers[commandType] = -1;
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
		// During screenState or fadeFrames 44 the panel is sized for one item, and the loop below
		// skips every item whose category is not 3.
		if (GameCanvas.screenState == 44 || GameCanvas.fadeFrames == 44) {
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
		if (GameCanvas.screenState == 44 || GameCanvas.fadeFrames == 44) {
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
		Sprite sheet;
		Graphics screen;
		int barY;
		int barX;
		int sheetFrame;
		Graphics graphics;
		Sprite sheet1;
		(sheet = GameCanvas.sprites[22]).draw(graphics = screen = GameCanvas.screenGraphics, sheetFrame = sheetIndex, barX = x - 40, barY = y - gold - 40, 0, 0, 0);
		for (int index = 0; index < items.length; index++) {
			if ((GameCanvas.screenState == 44 || GameCanvas.fadeFrames == 44) && items[index][0] != 3) {
				continue;
			}
			// Each category owns six consecutive frames; the second entry picks one within them.
			int frameId = items[index][0] * 6 + items[index][1];
			// Taps count only once the panel is fully open, that is, gold at gaugeMax and
			// gaugeFill at 56.
			if (gold == gaugeMax) {
				if (gaugeFill == 4 * 14) {
					int[] hitBox;
					// A lone item gets a hit box 30 pixels wider, centered on it.
					int extra = items.length == 1 ? 30 : 0;
					hitBox = new int[4];
					hitBox[0] = (x - 28 - extra / 2);
					hitBox[1] = (y - gold - 28 - 8);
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
						} else if (cooldownTimers[items[index][0]] == 0 || cooldownTimers[items[index][0]] == 3 || cooldownTimers[items[index][0]] == 2 && unlocked[items[index][0]]) {
							setPending(null, true, items[index][0]);
						}
						selected = true;
					}
				}
			}
			Sprite sheet2;
			Graphics screen1;
			int rowY;
			int rowX;
			int frame;
			Graphics graphics1;
			Sprite sheet3;
			(sheet2 = GameCanvas.sprites[16]).draw(graphics1 = screen1 = GameCanvas.screenGraphics, frame = frameId, rowX = x, rowY = y - gold, 0, 0, 0);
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
			Sprite sheet;
			Graphics screen;
			int frame;
			int px;
			int py;
			int drawY;
			int drawFrame;
			Graphics graphics;
			Sprite sheet1;
			(sheet = GameCanvas.sprites[26]).draw(graphics = screen = GameCanvas.screenGraphics, drawFrame = frame = particles[p][2], drawY = px = particles[p][0], py = particles[p][1], 0, 0, 0);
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
				animLegs.play(7, 1);
				Animator legs = animLegs;
				int x = posX;
				// The leg animation plays once, 80 pixels above the unit.
				int y = posY - 4 * 20;
				legs.x = x;
				legs.y = y;
				return;
			}
			return;
		} else if (introStep == 1) {
			if (animLegs.isDone()) {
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
					Sprite sheet = GameCanvas.sprites[18];
					lj.sprite = new Animator(sheet, rowWidths[i1 << 1], rowWidths[(i1 << 1) + 1]);
					lj.sprite.play(0, -1);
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
			Sprite sheet;
			Graphics screen;
			int x;
			int y;
			int x1;
			Graphics graphics;
			Sprite sheet1;
			(sheet = GameCanvas.sprites[19]).draw(graphics = screen = GameCanvas.screenGraphics, 2, x1 = x = buildSelect[0][hovered2.groupId - 800 << 1], y = buildSelect[0][(hovered2.groupId - 800 << 1) + 1], 0, 0, 0);
		}
	}

	/** Draw a selection cursor at an explicit position. */
	private void drawSelectionAt(int x, int y)
	{
		if (hovered2 != null) {
			Sprite sheet;
			Graphics screen;
			int drawY;
			int drawX;
			Graphics graphics;
			Sprite sheet1;
			(sheet = GameCanvas.sprites[19]).draw(graphics = screen = GameCanvas.screenGraphics, 2, drawX = x - 15, drawY = y - 60, 0, 0, 0);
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
			cost = computeCost(t);
		else {
			int n = -1;
			// The slot's timer must be 0, 2 or 3, as drawItemMenu checks before opening, or n
			// stays -1 and the lookup fails. Slot 1 costs 1500 at timer 0 and 4000 at timer 2.
			if (cooldownTimers[menuSlot] == 0)
				n = 0;
			else if (cooldownTimers[menuSlot] == 3 || cooldownTimers[menuSlot] == 2)
				n = 1;

			cost = levelLayout[menuSlot][n];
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
			GameCanvas.timerTicks -= cost;
			GameCanvas.coinCount3++;
			if (t != null) {
				if (t.autoRemove) {
					t.autoRemove = false;
				}
				if (t.state != 11) {
					if (t.state == 22) {
						t.sprite.play(1, -1);
					} else {
						int val2 = (t.sprite.frame);

						int val = t.rank + 1;

						val2 = adjustByType(t, val, val2);

						t.sprite.play(val2, -1);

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
						hovered = (t);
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
				// A slot goes from 0 to 2, or from 2 or 3 to 5; mapTiles is then rebuilt including
				// slots at 0.
				if (cooldownTimers[menuSlot] == 0) {
					cooldownTimers[menuSlot] = (2);
				} else if (cooldownTimers[menuSlot] == 3 || cooldownTimers[menuSlot] == 2) {
					cooldownTimers[menuSlot] = (5);
				}
				mapTiles = collectStars(true);
				GameCanvas.playerStats[GameCanvas.currentLevel3][37 + menuSlot] = cooldownTimers[menuSlot];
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
			cost = computeCost(t);
		else {
			int n = -1;
			if (cooldownTimers[menuSlot] == 0)
				n = 0;

			else if (cooldownTimers[menuSlot] == 3 || cooldownTimers[menuSlot] == 2)
				n = 1;

			cost = levelLayout[menuSlot][n];
		}

		int b1 = GameCanvas.sprites[12].getFrameWidth(13);
		int c1 = GameCanvas.sprites[12].getFrameHeight(13);
		GameCanvas.sprites[12].draw(GameCanvas.screenGraphics, 13, (40 * 20 - b1) >> 1, (40 * 12 - c1) >> 1, 0, 0, 0);

		int textWidth = GameCanvas.sprites[12].getFrameWidth(6);

		label = GameCanvas.getStringAt(115 + 28);

		// labelGlyphs is kept in a static field until updateMenu closes the dialog.
		labelGlyphs = GameCanvas.sprites[153].wrapText(label, textWidth, false);
		int c2 = GameCanvas.sprites[153].getLineSpacing();
		// Line spacing and the font frame are changed only for this text and restored before
		// returning.
		GameCanvas.sprites[153].lineSpacing = 24;
		GameCanvas.sprites[153].drawText(GameCanvas.screenGraphics, label, labelGlyphs, (40 * 20) >> 1, 40 * 4 + 28, 0, 9999, 3, -0x1);
		GameCanvas.sprites[153].setFrame(2);
		GameCanvas.sprites[153].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(cost), (40 * 20) >> 1, 40 * 6, 3);
		GameCanvas.sprites[153].setFrame(0);
		GameCanvas.sprites[153].lineSpacing = c2;
		// Frames 0 and 1 show the left button up or pressed, 2 and 3 the right one.
		GameCanvas.sprites[0].draw(GameCanvas.screenGraphics, cancelPressed[0] ? 1 : 0, 242, 40 * 6 + 20, 0, 0, 0);
		GameCanvas.sprites[0].draw(GameCanvas.screenGraphics, okPressed[0] ? 3 : 2, 462, 40 * 6 + 20, 0, 0, 0);
	}

	// Catches the rank up to nextWaypoint and refreshes the animation
	private void advanceTurn() {
		// Only a unit with a non-negative rank that is behind nextWaypoint and not linked jumps
		// straight to it, skipping every rank in between.
		if (rank >= 0 && nextWaypoint > rank && linkedUnit == null) {
			rank = nextWaypoint;
			int val2 = (sprite.frame);
			int val = adjustByType(this, rank, val2);
			sprite.play(val, -1);
			GameCanvas.assetsLoaded = (true);

		}
	}
}
