/*
 * Runs two menu screens on a Canvas. Each method takes a mode: 0 sets up, 1 handles one tick of
 * pointer input, and 2 draws. runGameState also takes 4 and 5, which switch the needsRedraw dim
 * overlay. All state lives in static fields shared across the modes, so mode 0 must run before
 * modes 1 and 2 fill or use tab positions and entry counts. handleSaveSlots lets the player pick
 * one of three save slots. runGameState drives four sliding tabs, each with a list of entries
 * whose press and selection flags live in Unit, plus drag-scrolled columns and a confirm button
 * that loads a stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {

	private static int[] rowOffsets;
	private static int[] columnOffsets;
	private static int[] confirmButtonRect;
	private static int[] frameDelays;
	private static int[] scoreTable;
	private static int[] stageLimits;
	private static int[] unitCosts;
	static int[] menuOffsets;
	private static int[] bitmapSizes;
	static int[] bonusTable;
	private static int[] dataTable15;
	/**
	 * Compared with 41 and 42 below; at 42 the tabs and list entries accept input only under the
	 * matching tutorialStep checks.
	 */
	public static int screenState;
	private static int[] keyCodes;
	private static int[] angleTableA;
	private static int[] currentMenu;
	private static int gameMode;
	private static short[] textOffsets;
	private static byte[] saveData;
	/**
	 * Chosen save slot, 0 to 2, or -1 when none; used as the row into playerStats and passed to
	 * loadStage.
	 */
	public static int currentLevel3;
	public static int[][] playerStats;
	static Image overlayImage;
	private Image backBuffer;
	static int timerTicks;
	private static String[] slotNames;
	private static int menuState;
	static int phase;
	private static boolean hasTargetY;
	private static short[] textIds;
	private static int lastKey;
	private static boolean actionPending;
	/**
	 * One flag per save slot; handleSaveSlots keeps at most one true, and mode 2 draws the true
	 * one with the highlighted frame.
	 */
	private static boolean soundOn[];
	/**
	 * Draw order of the four tabs: entry i names the tab shown at position i. It is rotated so the
	 * chosen tab comes first.
	 */
	private static int[] animationFrameTable;
	/**
	 * Indexed by tab position, not tab number, so it is rotated together with animationFrameTable;
	 * true makes a blinking marker appear on that tab.
	 */
	private static boolean[] blockedFlags;
	/**
	 * Per-entry marker flags for tabs 0 to 3, in order; an entry's flag is cleared once that entry
	 * is enabled by a release.
	 */
	private static boolean[] climbableFlags;
	private static boolean[] enemyAwake;
	private static boolean[] deadlyFlags;
	private static boolean[] achievementDone;
	/**
	 * Counts of listed units whose state is 5 to 9, by state minus 5; entries of tab 0 with a zero
	 * count are neither drawn nor tappable.
	 */
	private static short[] shortSpriteOffsets;
	/**
	 * Counts of state-22 units by classIndex; controls which entries of tab 1 are shown.
	 */
	private static short[] shortSpriteSizes;
	/**
	 * Used as the y coordinate of frame 0 of sprites[37], which drops in from above the screen.
	 */
	private static int backgroundX;
	/**
	 * Ticks counted while that sprite is still moving; it drives isForegroundDrawn, extraFlag and
	 * the fade alpha.
	 */
	private static int backgroundY;
	private static boolean isForegroundDrawn;
	/**
	 * Becomes true once backgroundY reaches 32; the tabs take no taps before that.
	 */
	private static boolean extraFlag;
	private static boolean[] menuButtonPressed;
	/**
	 * [0] shows the confirm button pressed; [1] is set on release and triggers the stage load on
	 * the same tick.
	 */
	private static boolean confirmFlags[];
	/**
	 * X positions of the four tabs; index 4 is only read, as the position a tab wraps to on the
	 * right.
	 */
	private static int[] comboTimers;
	/**
	 * X position the chosen tab slides to.
	 */
	private static int layerCount;
	/**
	 * False while tabs slide; taps on tabs are then refused and the lists are not drawn.
	 */
	private static boolean canDrop;
	/**
	 * How far a tab overshot layerCount, carried over to the tab that wraps to the right.
	 */
	private static int itemCount;
	/**
	 * Number of tab steps between the released tab and layerCount; the slide speed is this times
	 * 12 per tick.
	 */
	private static int itemSlotIndex;
	/**
	 * Tab hit size comes from frame 11 of sprites[13], list cell size from frame 13.
	 */
	private static int itemSpawnX;
	private static int itemSpawnY;
	private static int cellX;
	private static int cellH;
	/**
	 * Height read from frame 0 of sprites[37]; it sets the start height and the drop speed.
	 */
	private static int projectileSpeed;
	private static int barWidth2;
	private static int barOffset;
	public static Unit currentScreen;
	static int tutorialStep;
	private static Unit selectedUnit;
	private static int dragCurrentX;
	private static int dragDelta;
	private static int dragLastX;
	private static boolean dragStarted;
	private static int dragX;
	private static int dragY;
	private static boolean pointerDown;
	static boolean needsRedraw2;
	public static boolean needsRedraw;
	public static Sprite[] sprites;
	private static boolean featureSixUnlocked;
	public static Graphics screenGraphics = null;
	static int screenHeight = Config.SCREEN_HEIGHT;
	static int[][] barLayout = null;

	/**
	 * Mode 0 makes the selection consistent: it keeps a named current slot, otherwise it picks the
	 * first named slot. For example, names "", "B", "" with currentLevel3 0 clears all flags and
	 * selects slot 1. If every slot is empty, currentLevel3 is left unchanged and nothing is
	 * highlighted. Mode 1 handles taps and mode 2 draws the three rows.
	 */
	private void handleSaveSlots(int mode)
	{
		if (mode == 0)
		{
			if (currentLevel3 != -1)
			{
				if (slotNames[currentLevel3].length() <= 0)
				{
					for (int i2 = 0; i2 < 3; i2++)
					{
						soundOn[i2] = false;
					}
					for (int i2 = 0; i2 < 3; i2++)
					{
						if (slotNames[i2].length() > 0)
						{
							currentLevel3 = i2;
							soundOn[i2] = true;
							break;
						}
					}
				}
				else
				{
					soundOn[currentLevel3] = true;
					for (int i2 = 0; i2 < 3; i2++)
					{
						if (i2 == currentLevel3) {
							continue;
						}
						soundOn[i2] = false;
					}
				}
			}
			else
			{
				for (int i2 = 0; i2 < 3; i2++)
				{
					soundOn[i2] = false;
				}
				for (int i2 = 0; i2 < 3; i2++)
				{
					if (slotNames[i2].length() > 0)
					{
						currentLevel3 = i2;
						soundOn[i2] = true;
						break;
					}
				}
			}
			// Coming back from name entry (state 36), the menu state returns to 6.
			if (menuState == 36)
			{
				menuState = 6;
			}
		}

		if (mode == 1)
		{
			int slotWidth = sprites[5].getFrameX(3);
			int slotHeight = sprites[5].getFrameY(3);
			for (int i1 = 0; i1 < 3; i1++)
			{
				// Slot rows are 68 px apart, with hit boxes starting 8 px above the frame; slot 2
				// starts at y 258. Selection happens on release inside the box.
				if (consumeReleaseIn(211, 130 + i1 * 68 - 8, slotWidth + 30, slotHeight + 16))
				{
					currentLevel3 = i1;
					soundOn[i1] = true;

					// an empty slot opens the name entry screen
					if (slotNames[i1].length() <= 0)
					{
						menuState = 36;
						setLevel(35);
					}
					for (int i4 = 0; i4 < 3; i4++)
					{
						if (i4 == i1) {
							continue;
						}
						soundOn[i4] = false;
					}
					// The click sound plays even when the empty slot sends the player to name
					// entry.
					playClip(1, 18, false);
				}
			}
		}

		if (mode == 2)
		{
			renderMenu(7);
			for (int i1 = 0; i1 < 3; i1++)
			{
				// Frame 3 marks the highlighted slot, frame 2 the others; the label is centred at
				// x 400, 24 px below the frame top.
				sprites[5].drawFrame(screenGraphics, soundOn[i1] ? 3 : 2, 226, 130 + i1 * 68, 0, 0, 0);
				if (slotNames[i1].length() > 0) {
					sprites[152].drawText(screenGraphics, slotNames[i1], 400, 154 + i1 * 68, 3);
				}
				else {
					// Empty slots show string 33 instead of a name.
					sprites[152].drawText(screenGraphics, getStringAt(33), 400, 154 + i1 * 68, 3);
				}
			}
		}
	}

	/**
	 * Mode 0 enters the tab screen, mode 1 handles input each tick, mode 2 draws, mode 4 clears
	 * the overlay and moves to level 10, and mode 5 turns the overlay on.
	 */
	private void runGameState(int mode)
	{
		if (mode == 0)
		{
			// Re-entry guard: when phase is already 41 nothing is reset, and state 42 only
			// switches to 41, keeping positions and selections.
			if ((phase == 41) || (menuState == 42))
			{
				if (menuState == 42)
				{
					menuState = 41;
					phase = 41;
				}

				return;
			}
			lastKey = -1;
			actionPending = false;
			phase = 41;
			playClip(0, 8, false);
			itemSpawnX = sprites[13].getFrameX(11);
			itemSpawnY = sprites[13].getFrameY(11);
			cellX = sprites[13].getFrameX(13);
			cellH = sprites[13].getFrameY(13);
			projectileSpeed = sprites[37].getFrameY(0);
			// The drop-in start above the screen is set only while backgroundY is still 0, so the
			// animation plays once.
			if (backgroundY == 0) {
				backgroundX = (-projectileSpeed);
			}
			// The unit for currentScreen is built once, and only if sprites[85] exists.
			if ((currentScreen == null) && (sprites[85] != null))
			{
				currentScreen = new Unit();
				currentScreen.sprite = new Animator(sprites[85], 0, 0);
				currentScreen.sprite.setFrame(0, -1);
			}
			// All press, selection and enable flags are cleared so the screen opens with nothing
			// chosen.
			for (int i1 = 0; i1 < Unit.slotPressed.length; i1++)
			{
				Unit.slotPressed[i1] = false;
				Unit.slotSelected[i1] = false;
			}
			for (int i2 = 0; i2 < Unit.itemPressed.length; i2++)
			{
				Unit.itemPressed[i2] = false;
				Unit.enabledSlots[i2] = false;
			}
			for (int i3 = 0; i3 < Unit.spellPressed.length; i3++)
			{
				Unit.spellPressed[i3] = false;
				Unit.levelUnlocked[i3] = false;
			}
			for (int i4 = 0; i4 < Unit.unitPressed.length; i4++)
			{
				Unit.unitPressed[i4] = false;
				Unit.canRecruit[i4] = false;
			}
			for (int i5 = 0; i5 < Unit.classPressed.length; i5++)
			{
				Unit.classPressed[i5] = false;
				Unit.buttonFlags[i5] = false;
			}
			// Fresh arrays are filled from bitmapSizes and dataTable15, so scrolling later shifts
			// only these copies and the start values stay available for snapping back.
			Unit.columnX = new int[4];
			for (int i5 = 0; i5 < Unit.columnX.length; i5++)
				Unit.columnX[i5] = bitmapSizes[i5];
			Unit.laneX = new int[5];
			for (int i5 = 0; i5 < Unit.laneX.length; i5++)
				Unit.laneX[i5] = dataTable15[i5];
			// Counts are rebuilt from zero on every entry and sized like the matching flag arrays,
			// so index i of a count matches entry i.
			shortSpriteOffsets = new short[climbableFlags.length];

			shortSpriteSizes = new short[enemyAwake.length];
			// count the units of each kind in all lists
			for (int i6 = 0; i6 < 4; i6++)
			{
				Unit localHashTableUnit = Unit.units[i6];

				Object localObject = null;
				while (localHashTableUnit != null)
				{
					localObject = localHashTableUnit.nextUnit;
					switch (localHashTableUnit.state)
					{
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						shortSpriteOffsets[(localHashTableUnit.state - 5)] = ((short)(shortSpriteOffsets[(localHashTableUnit.state - 5)] + 1));
						break;
					case 22:
						shortSpriteSizes[localHashTableUnit.classIndex] = ((short)(shortSpriteSizes[localHashTableUnit.classIndex] + 1));
					}

					localHashTableUnit = (Unit)localObject;
				}
			}
		}
		if (mode == 1)
		{
			boolean bool1 = isForegroundDrawn;
			// For example, when backgroundY goes from 7 to 8 the flag turns on and the sound
			// plays; the old value is kept so it plays only on that change.
			isForegroundDrawn = (backgroundY > 7) && (backgroundY < 25);
			extraFlag = (backgroundY >= 32);
			if ((!bool1) && (isForegroundDrawn))
			{
				playClip(1, 23, false);
			}
			// With projectileSpeed 40 the sprite starts at -40 and moves 10 per tick, but not
			// while isForegroundDrawn is set. Once it reaches 520 both counters stop.
			if (backgroundX < 480 + projectileSpeed)
			{
				backgroundY++;
				if (!isForegroundDrawn) {
					backgroundX += (projectileSpeed >> 2);
				}
			}
			handleInput();
			Object localObject1;
			// hasTargetY blocks all list and tab input; an open Unit menu gets the input instead.
			if ((!hasTargetY) && (!Unit.menuOpen))
			{
				for (int j1 = 0; j1 < 4; j1++)
				{
					Unit localHashTableUnit = Unit.units[j1];
					localObject1 = null;
					while (localHashTableUnit != null)
					{
						localObject1 = localHashTableUnit.nextUnit;
						localHashTableUnit.updateButtons();

						localHashTableUnit = (Unit)localObject1;
					}
				}
				// For each tab position, checks whether the tab there has any flagged entry. Each
				// pass resets the flag and stops at the first true one; tab 2 looks only at its
				// first two flags.
				for (int i3 = 0; i3 < 4; i3++) {
					switch (animationFrameTable[i3])
					{
					case 0:
						for (int i5 = 0; i5 < climbableFlags.length; i5++)
						{
							blockedFlags[i3] = false;
							if (climbableFlags[i5] != false)
							{
								blockedFlags[i3] = true;
								break;
							}
						}
						break;
					case 1:
						for (int i5 = 0; i5 < enemyAwake.length; i5++)
						{
							blockedFlags[i3] = false;
							if (enemyAwake[i5] != false)
							{
								blockedFlags[i3] = true;
								break;
							}
						}
						break;
					case 2:
						blockedFlags[i3] = ((deadlyFlags[0] != false) || (deadlyFlags[1] != false));
						break;
					case 3:
						for (int i5 = 0; i5 < achievementDone.length; i5++)
						{
							blockedFlags[i3] = false;
							if (achievementDone[i5] != false)
							{
								blockedFlags[i3] = true;
								break;
							}
						}
					}
				}
				// Drag scrolling is active only when entry 0 of tab 2 is enabled with levelIndex
				// at least 3, or entry 2 of tab 3 is enabled with more than 3 mapTiles.
				if (((Unit.canRecruit[0] != false) && (Unit.levelIndex >= 3)) || ((Unit.buttonFlags[2] != false) && (Unit.mapTiles.length > 3)))
				{
					if ((pointerDown) && (dragX > 248) && (dragX < 760) && (((dragY > 134) && (dragY < 370)) || ((dragY > 426) && (dragY < 480))))
					{
						dragCurrentX = dragX;
						// dragStarted is set when needsRedraw2 is seen, so the first move of a new
						// press gives a delta of 0 instead of jumping by the gap since the last
						// drag.
						if (dragStarted) {
							dragLastX = dragCurrentX;
							dragStarted = false;
						}
						dragDelta = dragX - dragLastX;
						dragLastX = dragCurrentX;
						int i5 = 0;
						// Clamps the shift: with bitmapSizes[0] 100, columnX[2] 130 and a delta of
						// -50, the shift becomes -30 and columnX[2] stops at 100. Scrolling right
						// stops when columnX[0] reaches bitmapSizes[0].
						if (dragDelta < 0)
						{
							if ((Unit.canRecruit[0] != false) && (Unit.columnX[2] > bitmapSizes[0])) {
								if (Unit.columnX[2] + dragDelta < bitmapSizes[0])
									i5 = -(Unit.columnX[2] - bitmapSizes[0]);
								else
									i5 = dragDelta;

							}
							if ((Unit.buttonFlags[2] != false) && (Unit.laneX[2] > dataTable15[0])) {
								if (Unit.laneX[2] + dragDelta < dataTable15[0])
									i5 = -(Unit.laneX[2] - dataTable15[0]);
								else
									i5 = dragDelta;
							}
						}
						else if (dragDelta > 0)
						{

							if ((Unit.canRecruit[0] != false) && (Unit.columnX[0] < bitmapSizes[0])) {
								if (Unit.columnX[0] + dragDelta > bitmapSizes[0])
									i5 = bitmapSizes[0] - Unit.columnX[0];
								else
									i5 = dragDelta;
							}
							if ((Unit.buttonFlags[2] != false) && (Unit.laneX[0] < dataTable15[0])) {
								if (Unit.laneX[0] + dragDelta > dataTable15[0])
									i5 = dataTable15[0] - Unit.laneX[0];
								else
									i5 = dragDelta;
							}
						}
						// Every column moves by the same amount and the scroll thumb moves the
						// opposite way.
						if ((Unit.canRecruit[0] != false) ){
							for (int i6 = 0; i6 < Unit.columnX.length; i6++) {
								Unit.columnX[i6] += i5;
							}
							barOffset -= i5;
						}
						if (Unit.buttonFlags[2] != false){
							for (int i6 = 0; i6 < Unit.laneX.length; i6++) {
								Unit.laneX[i6] += i5;
							}
							barOffset -= i5;
						}
					}
					if (needsRedraw2)
					{
						dragStarted = true;
					}
				}
				// With neither scrolling list enabled, positions return to their start values and
				// the thumb returns to x 289, the left edge of the track's inner area.
				if ((!Unit.canRecruit[0]) && (!Unit.buttonFlags[2]))
				{
					if (!Unit.canRecruit[0]) {
						for (int i6 = 0; i6 < Unit.columnX.length; i6++) {
							Unit.columnX[i6] = bitmapSizes[i6];
						}
					}
					if (!Unit.buttonFlags[2]) {
						for (int i6 = 0; i6 < Unit.laneX.length; i6++) {
							Unit.laneX[i6] = dataTable15[i6];
						}
					}
					barOffset = 289;
				}
				// The confirm button looks pressed on a tap or while the drag stays inside it, and
				// it fires only on release inside it.
				if ((featureSixUnlocked) && (screenState == 41))
				{
					if (consumeTap(confirmButtonRect[0], confirmButtonRect[1], confirmButtonRect[2], confirmButtonRect[3])) {
						confirmFlags[0] = true;
					}
					else if (pointerDown) {
						confirmFlags[0] = isDragInside(confirmButtonRect[0], confirmButtonRect[1], confirmButtonRect[2], confirmButtonRect[3]);
						if (confirmFlags[0]) {
							menuButtonPressed[0] = false;
						}
					}
					if (consumeReleaseIn(confirmButtonRect[0], confirmButtonRect[1], confirmButtonRect[2], confirmButtonRect[3]))
					{
						confirmFlags[1] = true;
						confirmFlags[0] = false;
						playClip(1, 18, false);
					}
				}
				if (needsRedraw2)
				{
					confirmFlags[0] = false;
					menuButtonPressed[0] = false;
				}
				// Without a pointer, the drag coordinates are parked far off-screen, so the drag
				// region and isDragInside tests fail.
				if (!pointerDown)
				{
					dragX = -1000;
					dragY = -1000;
				}
				// Confirming drops the overlay image, stores timerTicks in column 7 of the slot's
				// stats, loads that slot's stage and copies baseTable[0] into buildSelect[0]. Both
				// flags are then cleared so this runs once.
				if (confirmFlags[1] != false) {
					overlayImage = null;
					if (Config.forceGc) {
						System.gc();
					}
					gameMode = 43;
					currentMenu = angleTableA;
					setLevel(4);
					playerStats[currentLevel3][7] = timerTicks;
					loadStage(currentLevel3);
					for (int i3 = 0; i3 < Unit.baseTable[0].length; i3++) {
						Unit.buildSelect[0][i3] = Unit.baseTable[0][i3];
					}
					confirmFlags[0] = false;
					confirmFlags[1] = false;
				}
				for (int i3 = 0; i3 < 4; i3++)
				{
					// At screenState 42 only the tab whose spriteId is 124 responds, and only
					// during tutorialStep 3.
					if (((screenState != 42) || ((screenState == 42) && (tutorialStep == 3) && (Unit.spriteIds[i3] - 121 == 3))) && (extraFlag != false))
					{
						// Tab hit box: from 89 px left of the tab position, at y 69, itemSpawnX +
						// 12 wide and itemSpawnY + 16 high. A tap during a slide resets input
						// instead.
						if (consumeTap(comboTimers[i3] - 83 - 6, 69, itemSpawnX + '\f', itemSpawnY + '\020'))
						{
							if (canDrop) {
								Unit.slotSelected[i3] = true;
								for (int i6 = 0; i6 < Unit.slotSelected.length; i6++) {
									if (i6 != i3) {
										Unit.slotSelected[i6] = false;
									}
								}
							}
							else {
								resetInput();
							}
						}
						else if (pointerDown) {
							if (canDrop) {
								Unit.slotSelected[i3] = isDragInside(comboTimers[i3] - 83 - 6, 69, itemSpawnX + '\f', itemSpawnY + '\020');
							} else {
								resetInput();
							}
						}
						// Releasing a tab starts a slide. With layerCount 100, the tab at 340 and
						// itemSpawnX 112, itemSlotIndex is 240 / 120 = 2, so all tabs move 24 px
						// per tick. Selections in every list are cleared.
						if ((consumeReleaseIn(comboTimers[i3] - 83 - 6, 69, itemSpawnX + '\f', itemSpawnY + '\020')) && (!Unit.slotPressed[i3]) && (canDrop != false))
						{
							canDrop = false;
							Unit.slotPressed[i3] = true;
							playClip(1, 18, false);
							itemSlotIndex = ((comboTimers[i3] - layerCount) / (itemSpawnX + '\b'));
							for (int i6 = 0; i6 < 4; i6++) {
								if (i6 != i3) {
									Unit.slotPressed[i6] = false;
								}
							}
							for (int i6 = 0; i6 < Unit.itemPressed.length; i6++)
							{
								Unit.itemPressed[i6] = false;
								Unit.enabledSlots[i6] = false;
							}
							for (int i6 = 0; i6 < Unit.spellPressed.length; i6++)
							{
								Unit.spellPressed[i6] = false;
								Unit.levelUnlocked[i6] = false;
							}

							for (int i6 = 0; i6 < Unit.unitPressed.length; i6++)
							{
								Unit.unitPressed[i6] = false;
								Unit.canRecruit[i6] = false;
							}

							for (int i6 = 0; i6 < Unit.classPressed.length; i6++)
							{
								Unit.classPressed[i6] = false;
								Unit.buttonFlags[i6] = false;
							}
							// For example, order {2,0,3,1} with tab 3 at position 2 becomes
							// {3,1,2,0}; blockedFlags is rotated by the same amount so it stays
							// aligned with positions.
							for (int i6 = 0; i6 < animationFrameTable.length; i6++) {
								if (animationFrameTable[i6] == i3)
								{
									// rotate the tab order so that the chosen tab comes first
									int moveForward = i6;
									int[] order = animationFrameTable;
									int[] head = new int[moveForward];
									System.arraycopy(order, 0, head, 0, head.length);
									int[] rotated = new int[order.length];
									System.arraycopy(order, moveForward, rotated, 0, rotated.length - moveForward);
									System.arraycopy(head, 0, rotated, rotated.length - moveForward, head.length);

									animationFrameTable = rotated;

									boolean[] flags = blockedFlags;
									boolean flagHead[] = new boolean[moveForward];
									System.arraycopy(flags, 0, flagHead, 0, flagHead.length);
									boolean[] rotatedFlags = new boolean[flags.length];
									System.arraycopy(flags, moveForward, rotatedFlags, 0, rotatedFlags.length - moveForward);
									System.arraycopy(flagHead, 0, rotatedFlags, rotatedFlags.length - moveForward, flagHead.length);

									blockedFlags = rotatedFlags;
								}
							}
						}
					}
					if (Unit.slotPressed[i3] != false)
					{
						// slide the tabs until the chosen one reaches the left edge
						if (comboTimers[i3] > layerCount)
						{
							for (int i4 = 0; i4 < 4; i4++)
							{
								if ((comboTimers[i4] <= layerCount) && (i4 != i3))
								{
									comboTimers[i4] = (comboTimers[4] - itemCount);
									itemCount = 0;
								}
								comboTimers[i4] -= itemSlotIndex * 12;
								if ((comboTimers[i4] < layerCount) && (i4 != i3)) {
									itemCount = (layerCount - comboTimers[i4]);
								}
							}
							// When the chosen tab passes layerCount, all tabs move right by the
							// excess so it lands exactly on layerCount.
							if (comboTimers[i3] <= layerCount)
							{
								int i5 = layerCount - comboTimers[i3];
								for (int i4 = 0; i4 < 4; i4++) {
									comboTimers[i4] += i5;
								}
							}
						}
						else if ((comboTimers[i3] >= layerCount) && (comboTimers[i3] == layerCount)) {
							canDrop = true;
						}
					}
					// Rows of the chosen tab's list start at x 94 and y 133 + i * (cellH + 16). A
					// tap marks a row pressed, a drag tracks the press only within the column, and
					// a release enables the row; at most one row is enabled, and enabling clears
					// its marker flag.
					if (Unit.slotPressed[i3] != false)
					{
						int i5 = 0;
						int i6 = 0;

						switch (i3)
						{
						case 0:
							for (int i4 = 0; i4 < Unit.itemPressed.length; i4++) {
								if (shortSpriteOffsets[i4] > 0) {
									if (consumeTap(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										Unit.itemPressed[i4] = true;
										for (int i7 = 0; i7 < Unit.itemPressed.length; i7++) {
											if (i7 != i4) {
												Unit.itemPressed[i7] = false;
											}
										}
									}
									else if (pointerDown)
									{
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.itemPressed[i4] = isDragInside(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										Unit.enabledSlots[i4] = true;
										for (int i7 = 0; i7 < Unit.itemPressed.length; i7++) {
											if (i7 != i4) {
												Unit.enabledSlots[i7] = false;
											}
										}
										playClip(1, 18, false);
									}
									if ((Unit.enabledSlots[i4] != false) && (climbableFlags[i4] != false)) {
										climbableFlags[i4] = false;
									}
								}
							}
							break;
						case 1:
							for (int i4 = 0; i4 < Unit.spellPressed.length; i4++)
							{
								int i7 = 0;
								// the fourth entry moves up when the third one is empty
								if ((i4 == 3) && (shortSpriteSizes[(i4 - 1)] <= 0)) {
									i7 = -(cellH + 16);
								}
								if (shortSpriteSizes[i4] > 0)
								{
									if (consumeTap(94, 140 + i4 * (cellH + 16) + i7 - 7, cellX + 16, cellH + 14))
									{
										Unit.spellPressed[i4] = true;
										for (int i8 = 0; i8 < Unit.spellPressed.length; i8++) {
											if (i8 != i4) {
												Unit.spellPressed[i8] = false;
											}
										}
									}
									else if (pointerDown) {
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.spellPressed[i4] = isDragInside(94, 140 + i4 * (cellH + 16) + i7 - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) + i7 - 7, cellX + 16, cellH + 14))
									{

										playClip(1, 18, false);
										Unit.levelUnlocked[i4] = true;
										for (int i8 = 0; i8 < Unit.spellPressed.length; i8++) {
											if (i8 != i4) {
												Unit.levelUnlocked[i8] = false;
											}
										}
									}
									if ((Unit.levelUnlocked[i4] != false) && (enemyAwake[i4] != false)) {
										enemyAwake[i4] = false;
									}
								}
							}
							break;
						case 2:
							for (int i4 = 0; i4 < Unit.unitPressed.length; i4++) {
								// At screenState 42 no entry of tab 2 takes input.
								if (screenState != 42)
								{
									if (consumeTap(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{

										Unit.unitPressed[i4] = true;
										for (int i8 = 0; i8 < Unit.unitPressed.length; i8++)
										{
											if (i8 != i4) {
												Unit.unitPressed[i8] = false;
											}
										}
									}
									else if (pointerDown) {
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.unitPressed[i4] = isDragInside(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{

										playClip(1, 18, false);
										Unit.canRecruit[i4] = true;
										for (int i8 = 0; i8 < Unit.unitPressed.length; i8++) {
											if (i8 != i4) {
												Unit.canRecruit[i8] = false;
											}
										}
									}
									if ((Unit.canRecruit[i4] != false) && (deadlyFlags[i4] != false)) {
										deadlyFlags[i4] = false;
									}
								}
							}
							break;
						case 3:
							for (int i4 = 0; i4 < Unit.classPressed.length; i4++) {
								// At screenState 42 only entry 0 of tab 3 responds, and only in
								// tutorialStep 4.
								if ((screenState != 42) || ((screenState == 42) && (tutorialStep == 4) && (i4 == 0))) {
									if (consumeTap(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										Unit.classPressed[i4] = true;
										for (int i8 = 0; i8 < Unit.classPressed.length; i8++) {
											if (i8 != i4) {
												Unit.classPressed[i8] = false;
											}
										}
									}
									else if (pointerDown) {
										if ((dragX > 94) && (dragX < 94 + cellX + 16 + 8)) {
											Unit.classPressed[i4] = isDragInside(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14);
										}
									}
									if (consumeReleaseIn(94, 140 + i4 * (cellH + 16) - 7, cellX + 16, cellH + 14))
									{
										playClip(1, 18, false);
										Unit.buttonFlags[i4] = true;
										for (int i8 = 0; i8 < Unit.classPressed.length; i8++) {
											if (i8 != i4) {
												Unit.buttonFlags[i8] = false;
											}
										}
									}
									if ((Unit.buttonFlags[i4] != false) && (achievementDone[i4] != false)) {
										achievementDone[i4] = false;
									}
								}
							}
						}
					}
				}
			}
			else if (Unit.menuOpen)
			{
				Unit.updateMenu(Unit.focus);
			}


			// When needsRedraw2 is seen, pressed looks are cleared while enabled rows and
			// slotPressed stay as they are.
			if (needsRedraw2)
			{
				for (int i2 = 0; i2 < 4; i2++) {
					Unit.slotSelected[i2] = false;
				}
				for (int i2 = 0; i2 < Unit.itemPressed.length; i2++) {
					Unit.itemPressed[i2] = false;
				}
				for (int i2 = 0; i2 < Unit.spellPressed.length; i2++) {
					Unit.spellPressed[i2] = false;
				}
				for (int i4 = 0; i4 < Unit.unitPressed.length; i4++) {
					Unit.unitPressed[i4] = false;
				}
				for (int i4 = 0; i4 < Unit.classPressed.length; i4++) {
					Unit.classPressed[i4] = false;
				}
			}
		}
		if (mode == 2)
		{
			clearScreen();

			// Sprite.width is read right after this draw at y -100, off-screen. The title then
			// ends at x 400, where the amount begins.
			sprites[153].drawText(screenGraphics, new StringBuffer().append(getStringAt(141)).append(" ").toString(), 0, -100, 3);
			int wd = Sprite.width;
			sprites[153].setAnchor(0);
			sprites[153].drawText(screenGraphics, getStringAt(141), 400 - wd, 14, 6);
			sprites[154].drawText(screenGraphics, new StringBuffer().append(" ").append(formatMoney(timerTicks)).toString(), 400, 19, 6);
			if ((featureSixUnlocked) && (screenState == 41))
			{
				sprites[13].drawFrame(screenGraphics, confirmFlags[0] ? 27 : 26, confirmButtonRect[0], confirmButtonRect[1], 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(142), confirmButtonRect[0] + 80, confirmButtonRect[1] + 30, 3);
			}
			Graphics graphics = screenGraphics;
			boolean fullClip = !(Config.rotated && graphics != screenGraphics);
			// During a slide, drawing is clipped to x 102 to 800 and y 78 to 480, so tabs moving
			// left vanish before the left margin.
			if (!canDrop) {
				setClipRect(graphics, 102, 78, 698, 402, fullClip, screenHeight);
			} else {
				setClipRect(graphics, 0, 0, 800, 480, fullClip, screenHeight);
			}
			for (int i3 = 0; i3 < animationFrameTable.length; i3++)
			{
				// Tabs are drawn in position order, using frame 12 when pressed or selected.
				// Markers blink because bit 0x400 of the clock flips every 1024 ms.
				sprites[13].drawFrame(screenGraphics, (!Unit.slotPressed[animationFrameTable[i3]]) && (!Unit.slotSelected[animationFrameTable[i3]]) ? 11 : 12, comboTimers[animationFrameTable[i3]], 100, 0, 0, 0);
				sprites[152].drawText(screenGraphics, getStringAt(Unit.spriteIds[animationFrameTable[i3]]), comboTimers[animationFrameTable[i3]], 100, 3);
				if ((blockedFlags[i3] != false) && ((System.currentTimeMillis() & 0x400) != 0L) && (canDrop != false)) {
					sprites[37].drawFrame(screenGraphics, 1, comboTimers[animationFrameTable[i3]] + 28, 85, 0, 0, 0);
				}
				// The list is drawn only for the chosen tab once the slide is over; labels sit 30
				// px below the top of each row's hit box.
				if ((Unit.slotPressed[animationFrameTable[i3]] != false) && (canDrop != false)) {
					switch (animationFrameTable[i3])
					{
					case 0:
						for (int i8 = 0; i8 < Unit.itemPressed.length; i8++) {
							if (shortSpriteOffsets[i8] > 0)
							{
								sprites[13].drawFrame(screenGraphics, ((Unit.itemPressed[i8] == false) && (Unit.enabledSlots[i8] == false) ? 13 : 14), 185, 163 + i8 * (cellH + 16), 0, 0, 0);
								sprites[152].drawText(screenGraphics, getStringAt(Unit.nameIds[i8]), 185, 163 + i8 * (cellH + 16), 3);
								if ((climbableFlags[i8] != false) && ((System.currentTimeMillis() & 0x400) != 0L)) {
									sprites[37].drawFrame(screenGraphics, 1, 204, 140 + i8 * (cellH + 16), 0, 0, 0);
								}
							}
						}
						break;
					case 1:
						for (int i10 = 0; i10 < Unit.spellPressed.length; i10++)
						{
							int i8 = 0;
							if ((i10 == 3) && (shortSpriteSizes[(i10 - 1)] <= 0)) {
								i8 = -(cellH + 16);
							}
							if (shortSpriteSizes[i10] > 0)
							{
								sprites[13].drawFrame(screenGraphics, ((Unit.spellPressed[i10] == false) && (Unit.levelUnlocked[i10] == false) ? 13 : 14), 185, 163 + i10 * (cellH + 16) + i8, 0, 0, 0);
								sprites[152].drawText(screenGraphics, getStringAt(Unit.levelIds[i10]), 185, 163 + i10 * (cellH + 16) + i8, 3);
								if ((enemyAwake[i10] != false) && ((System.currentTimeMillis() & 0x400) != 0L)) {
									sprites[37].drawFrame(screenGraphics, 1, 204, 140 + i10 * (cellH + 16) + i8, 0, 0, 0);
								}
							}
						}
						break;
					case 2:
						for (int i10 = 0; i10 < Unit.unitPressed.length; i10++) {
							sprites[13].drawFrame(screenGraphics, ((Unit.unitPressed[i10] == false) && (Unit.canRecruit[i10] == false) ? 13 : 14), 185, 163 + i10 * (cellH + 16), 0, 0, 0);
							sprites[152].drawText(screenGraphics, getStringAt(Unit.titleIds[i10]), 185, 163 + i10 * (cellH + 16), 3);
							if ((deadlyFlags[i10] != false) && ((System.currentTimeMillis() & 0x400) != 0L)) {
								sprites[37].drawFrame(screenGraphics, 1, 204, 140 + i10 * (cellH + 16), 0, 0, 0);
							}
						}
						break;
					case 3:
						for (int i10 = 0; i10 < Unit.classPressed.length; i10++) {
							sprites[13].drawFrame(screenGraphics, ((Unit.classPressed[i10] == false) && (Unit.buttonFlags[i10] == false) ? 13 : 14), 185, 163 + i10 * (cellH + 16), 0, 0, 0);
							sprites[152].drawText(screenGraphics, getStringAt(Unit.titleIds2[i10]), 185, 163 + i10 * (cellH + 16), 3);
							if ((achievementDone[i10] != false) && ((System.currentTimeMillis() & 0x400) != 0L)) {
								sprites[37].drawFrame(screenGraphics, 1, 204, 140 + i10 * (cellH + 16), 0, 0, 0);
							}
						}
					}
				}
			}
			if ((hasTargetY != false) && (extraFlag != false)) {
				drawDialog();
			}

			// scroll bar under the list
			if (((Unit.canRecruit[0] != false) && (Unit.levelIndex >= 3)) || ((Unit.buttonFlags[2] != false) && (Unit.mapTiles.length > 3)))
			{
				if ((Unit.canRecruit[0] != false) && (Unit.levelIndex >= 3)) {
					barWidth2 = 504 - (bitmapSizes[2] - bitmapSizes[0]);
				}
				else {
					barWidth2 = 504 - (dataTable15[2] - dataTable15[0]);
				}
				screenGraphics.setColor(8421504);
				drawRectMirrored(screenGraphics, 288, 435, 506, 12);
				drawRectMirrored(screenGraphics, 289, 436, 504, 10);
				fillPixels(0x80000000);
				drawTiledRect(screenGraphics, barOffset, 437, barWidth2, 8);
				drawRectMirrored(screenGraphics, barOffset, 437, barWidth2, 8);
			}
			if (Unit.menuOpen != false)
			{
				Unit.drawMenu(Unit.focus);
				sprites[12].drawFrame(screenGraphics, menuButtonPressed[0] ? 12 : 11, 15, 15, 0, 0, 0);
			}
			if (isForegroundDrawn != false)
			{
				enableFlag(11, false);
				barLayout[11][2] = 255;
				// Alpha is backgroundY * 6 for backgroundY 11 to 16 and 100 otherwise; backgroundY
				// 12 gives 72 and backgroundY 8 gives 100.
				int alpha = backgroundY > 10 && backgroundY * 6 <= 100 ? backgroundY * 6 : 100;
				barLayout[11][1] = alpha;
			}
			// Flag 11 is enabled only around drawing this one sprite and is disabled right after,
			// so other drawing is unaffected.
			sprites[37].drawFrame(screenGraphics, 0, 400, backgroundX, 0, 0, 0);
			if (isForegroundDrawn != false) {
				disableFlag(11, false);
			}
			// Mode 5 sets needsRedraw, which dims the whole screen outside screenState 42; mode 4
			// clears it.
			if ((needsRedraw != false) && (screenState != 42))
			{
				fillPixels(0x80222222);
				drawTiledRect(screenGraphics, 0, 0, 800, 480);
			}
		}
		if (mode == 4)
		{
			needsRedraw = false;
			setLevel(10);
		}
		if (mode == 5) {
			needsRedraw = true;
		}
	}
}
