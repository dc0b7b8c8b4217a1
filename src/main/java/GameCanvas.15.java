/*
 * Runs a scripted touch tutorial, a sound and vibration option screen and a snapshot of one player
 * slot's unit stats on an 800x480 canvas. Each screen method is called with a phase number: 0 sets
 * up static state, 1 reads pointer or key input and advances that state, and 2 draws from it. All
 * state lives in static fields shared between calls, so phase 0 must run before phases 1 and 2.
 * Buttons follow one pattern: a press or a drag inside a rectangle lights buttonStates[0], and a
 * release latches buttonStates[1], which the same update consumes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static int[] spriteIds;
	private static int[] spriteXs;
	private static int[] spriteYs;
	private static int[] layerOrder;
	static int[] palette;
	private static int[] tileMap;
	static int[] frameData;
	private static int[] animTable;
	private static int[] delayTable;
	private static int pendingMenuState;
	private static short[] shortValues;
	private static byte[] byteValues;
	private static int[] optionItems;
	private static int[] optionEntries;
	private static int optionCursor;
	private static int pendingGameState;
	private static int optionMode;
	private static boolean tutorialActive;
	public static int currentLevel3;
	public static int[][] playerStats;
	private Image backBuffer;
	private static boolean soundOn;
	private static boolean vibrationOn;
	static int selection;
	private static int returnState;
	static int menuState;
	private static short[] textIds;
	private static boolean[] flags;
	private static int introOffset;
	/**
	 * Tutorial progress from 0 to 9; each update phase checks only the condition for the current
	 * step.
	 */
	static int tutorialStep;
	private static boolean blinkRising;
	private static boolean skipHighlighted;
	private static World activeWorld;
	private static int buttonWidth;
	private static int buttonHeight;
	private static long stepStartTime;
	/**
	 * Holds 35 values copied from indices 322 to 356 of one playerStats row.
	 */
	private static int[] savedActorStats;
	private static boolean pointerDragging;
	/**
	 * A value other than -1 replaces the key read in the option screen's update phase.
	 */
	private static int forcedKey;
	static boolean inputCancelled;
	/**
	 * Index 0 is the pressed highlight and index 1 is a completed release waiting to be handled.
	 */
	private static boolean[] buttonStates;
	public static boolean overlayVisible;
	public static Sprite[] sprites;
	private static int pageCount;
	private static int pageIndex;
	private static boolean optionDirty;
	static int gameMode2;
	private static boolean tutorialSaved;
	public static Graphics screenGraphics = null;
	private static boolean forceRepaint;
	static int flushMode = Config.SCREEN_HEIGHT;
	private static int counter;

	// Tutorial screen: 0 initialises, 1 updates, 2 draws
	private void tutorialScreen(int phase) {
		if (phase == 0) {
			// The early return keeps a second initialisation from restarting runGameScreen and the
			// step timer once the tutorial state is already set.
			if (menuState == 42) {
				return;
			}
			runGameScreen(0);
			menuState = 42;
			tutorialActive = true;
			// Frame 13's height moves the button rectangles and drawings of steps 2 and 5 down by
			// the same amount.
			buttonWidth = sprites[12].getFrameWidth(13);
			buttonHeight = sprites[12].getFrameHeight(13);
			stepStartTime = System.currentTimeMillis();
		}
		if (phase == 1) {
			runGameScreen(1);
			switch (tutorialStep) {
			case 0:
				// Step 0 waits until introOffset passes 480 and at least one second has gone by
				// since initialisation or the last timer reset.
				if (introOffset > 480 && System.currentTimeMillis() - stepStartTime > 1000L) {
					tutorialStep++;
				}
				break;
			case 1:
				// The same rectangle is tested for press, hold and release, so the highlight
				// follows a drag and the step advances only on release.
				if (isPointerPressedIn(203, 366, 394, 121)) {
					buttonStates[0] = true;
				} else if (pointerDragging) {
					buttonStates[0] = isPointerHeldIn(203, 366, 394, 121);
				}
				if (isPointerReleasedIn(203, 366, 394, 121)) {
					buttonStates[1] = true;
					buttonStates[0] = false;
				}
				if (buttonStates[1]) {
					buttonStates[1] = false;
					tutorialStep++;
					playSound(1, 18, false);
				}
				break;
			case 2:
				// The rectangle top is 180 + buttonHeight - 28; with buttonHeight 62 it is 214,
				// eight pixels above the drawn button at 222.
				if (isPointerPressedIn(308, 180 + buttonHeight - 20 - 8, 187, 62)) {
					buttonStates[0] = true;
				} else if (pointerDragging) {
					buttonStates[0] = isPointerHeldIn(308, 180 + buttonHeight - 20 - 8, 187, 62);
				}
				if (isPointerReleasedIn(308, 180 + buttonHeight - 20 - 8, 187, 62)) {
					buttonStates[1] = true;
					buttonStates[0] = false;
				}
				if (buttonStates[1]) {
					tutorialStep++;
					playSound(1, 18, false);
					buttonStates[1] = false;
				}
				break;
			case 3:
				for (int i = 0; i < 4; i++) {
					// Step 3 waits for one of the four key slots to be held with a code of 124,
					// that is 121 + 3.
					if (World.keyHeld[i] && World.keyCodes[i] - 121 == 3) {
						tutorialStep++;
					}
				}
				break;
			case 4:
				for (int i = 0; i < 4; i++) {
					// Step 4 needs the same key held while World.actionFlags[0] is also set.
					if (World.keyHeld[i] && World.keyCodes[i] - 121 == 3 && World.actionFlags[0]) {
						tutorialStep++;
					}
				}
				break;
			case 5:
				if (isPointerPressedIn(510, 130 + buttonHeight - 20 - 8, 187, 62)) {
					buttonStates[0] = true;
				} else if (pointerDragging) {
					buttonStates[0] = isPointerHeldIn(510, 130 + buttonHeight - 20 - 8, 187, 62);
				}
				if (isPointerReleasedIn(510, 130 + buttonHeight - 20 - 8, 187, 62)) {
					buttonStates[1] = true;
					buttonStates[0] = false;
				}
				if (buttonStates[1]) {
					tutorialStep++;
					playSound(1, 18, false);
					buttonStates[1] = false;
				}
				break;
			case 6:
				// Step 6 waits for a world event to be active with the current world in state 11.
				if (World.eventActive && World.current.state == 11) {
					tutorialStep++;
				}
				break;
			case 7:
				// Once the event ends, entry 362 of the slot is set to 1 and the slot is saved,
				// and the timer restarts for step 8.
				if (!World.eventActive) {
					tutorialStep++;
					stepStartTime = System.currentTimeMillis();
					playerStats[currentLevel3][362] = 1;
					tutorialSaved = true;
					saveSlot(currentLevel3);
				}
				break;
			case 8:
				// For the first second of step 8, holdFrame is called and the method returns, so
				// the skip and back handling below is also skipped.
				if (System.currentTimeMillis() - stepStartTime < 1000L) {
					holdFrame();
					return;
				}
				if (isPointerPressedIn(203, 366, 394, 121)) {
					buttonStates[0] = true;
				} else if (pointerDragging) {
					buttonStates[0] = isPointerHeldIn(203, 366, 394, 121);
				}
				if (isPointerReleasedIn(203, 366, 394, 121)) {
					buttonStates[1] = true;
					buttonStates[0] = false;
				}
				if (buttonStates[1]) {
					buttonStates[1] = false;
					tutorialStep++;
					playSound(1, 18, false);
					changeMenuState(41);
				}
				break;
			default:
				break;
			}
			// skip button, available until the last step
			if (tutorialStep < 8) {
				// Releasing skip ends any world event and does the same completion marking and
				// save as step 7 before leaving, with 42 stored as the return state.
				if (isPointerPressedIn(585, 422, 224, 62)) {
					skipHighlighted = true;
				} else if (pointerDragging) {
					skipHighlighted = isPointerHeldIn(585, 422, 224, 62);
				}
				if (isPointerReleasedIn(585, 422, 224, 62)) {
					skipHighlighted = false;
					World.eventActive = false;
					playSound(1, 18, false);
					playerStats[currentLevel3][362] = 1;
					tutorialSaved = true;
					saveSlot(currentLevel3);
					changeMenuState(41);
					returnState = 42;
				}
			}
			// Cancel or back only removes the highlight; it does not change the step.
			if (inputCancelled || isBackPressed()) {
				buttonStates[0] = false;
			}
		}
		if (phase == 2) {
			runGameScreen(2);
			// The colour of sprite 153 is restored once this frame's drawing is done.
			int savedColor = sprites[153].getColor();
			// bounce offset for the pointing hand
			int bounce = counter % 10 << 1;
			if (bounce == 0) {
				blinkRising = !blinkRising;
			}
			if (!blinkRising) {
				bounce = 10 - bounce;
			}
			switch (tutorialStep) {
			case 1: {
				sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
				sprites[12].drawFrame(screenGraphics, 1, 232, 4, 0, 0, 0);
				sprites[15].drawFrame(screenGraphics, buttonStates[0] ? 1 : 0, 400, 240, 0, 0, 0);
				sprites[152].drawString(screenGraphics, getText(357), 400, 40, 3);
				sprites[152].drawString(screenGraphics, getText(359), 400, 445, 3);
				sprites[12].getFrameWidth(0);
				drawWrappedText(getText(358), sprites[153], 0, 400, 240, 330, -1, 3);
				break;
			}
			case 2: {
				// Drawn 8 pixels below the top of the step 2 rectangle.
				int buttonY = 180 + buttonHeight - 20;
				drawHint(-1, 360, 238, 180);
				sprites[12].drawFrame(screenGraphics, 7 + (buttonStates[0] ? 1 : 0), 323, buttonY, 0, 0, 0);
				sprites[152].drawString(screenGraphics, getText(361), 401, buttonY + 23, 3);
				break;
			}
			case 3: {
				drawHint(-1, 366, 238, 180);
				sprites[34].drawFrame(screenGraphics, 8, bounce + 560, bounce + 10, 0, 0, 0);
				break;
			}
			case 4: {
				drawHint(-1, 367, 300, 180);
				sprites[34].drawFrame(screenGraphics, 8, bounce + 15, bounce + 90, 0, 0, 0);
				break;
			}
			case 5: {
				int buttonY = 130 + buttonHeight - 20;
				drawHint(-1, 368, 440, 130);
				sprites[12].drawFrame(screenGraphics, 7 + (buttonStates[0] ? 1 : 0), 525, buttonY, 0, 0, 0);
				sprites[152].drawString(screenGraphics, getText(369), 603, buttonY + 23, 3);
				break;
			}
			case 6: {
				drawHint(-1, 370, 440, 130);
				sprites[34].drawFrame(screenGraphics, 8, bounce + 308, bounce + 320, 0, 0, 0);
				break;
			}
			case 7: {
				drawHint(-1, 371, 100, 343);
				sprites[34].drawFrame(screenGraphics, 7, bounce + 340, 260 - bounce, 0, 0, 0);
				break;
			}
			case 8: {
				sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
				sprites[12].drawFrame(screenGraphics, 1, 232, 4, 0, 0, 0);
				sprites[15].drawFrame(screenGraphics, buttonStates[0] ? 1 : 0, 400, 240, 0, 0, 0);
				sprites[152].drawString(screenGraphics, getText(372), 400, 40, 3);
				sprites[152].drawString(screenGraphics, getText(374), 400, 445, 3);
				sprites[12].getFrameWidth(0);
				drawWrappedText(getText(373), sprites[153], 0, 400, 240, 330, -1, 3);
				break;
			}
			default:
				break;
			}
			// The skip button is drawn under the same step limit that enables its input.
			if (tutorialStep < 8) {
				sprites[12].drawFrame(screenGraphics, 17 + (skipHighlighted ? 1 : 0), 600, 430, 0, 0, 0);
				sprites[152].drawString(screenGraphics, getText(305), 697, 453, 3);
			}
			sprites[153].color = savedColor;
			if (overlayVisible) {
				// With the overlay shown, the whole 800x480 screen is dimmed and flushed at once.
				fillTranslucent(-2145246686);
				flushArea(screenGraphics, 0, 0, 800, 480);
			}
		}
		if (phase == 3) {
			runGameScreen(3);
		}
		if (phase == 4) {
			overlayVisible = false;
			changeMenuState(10);
		}
		if (phase == 5) {
			overlayVisible = true;
		}
	}

	// Option screen: 0 initialises, 1 updates, 2 draws
	private void optionScreen(int phase) {
		if (phase == 0) {
			// The initial cursor follows the current sound setting: 0 when on, 1 when off.
			initList(-1, optionItems, 9);
			optionCursor = soundOn ? 0 : 1;
			setSoftKeys(304, 297, false);
			pageCount = 1;
			pageIndex = 0;
			optionDirty = true;
		}
		if (phase == 1) {
			updateKeys();
			int key = readKey();
			if (forcedKey != -1) {
				key = forcedKey;
			}
			// Keys 18, 5 and 11 confirm the entry under the cursor; key 19 leaves without a
			// change; both only set the pending states, which are not applied here.
			if (key != 18 && key != 5 && key != 11) {
				if (key == 19) {
					pendingGameState = 4;
					pendingMenuState = 11;
				}
			} else {
				// The low 28 bits of the entry choose its action: 12 turns the setting selected by
				// optionMode on and 13 turns it off, with mode 1 for sound and mode 2 for
				// vibration.
				if ((optionEntries[optionCursor] & 0xfffffff) == 12) {
					switch (optionMode) {
					case 1:
						soundOn = true;
						saveSlot(currentLevel3);
						break;
					case 2:
						vibrationOn = true;
						saveSlot(currentLevel3);
						// A 300 vibration gives feedback right after vibration is turned on.
						vibrate(300);
						break;
					default:
						break;
					}
				} else if ((optionEntries[optionCursor] & 0xfffffff) == 13) {
					switch (optionMode) {
					case 1:
						// Both sound channels are stopped before sound is marked off, so nothing
						// keeps playing.
						SoundPlayer.stop(0);
						SoundPlayer.stop(1);
						soundOn = false;
						saveSlot(currentLevel3);
						break;
					case 2:
						vibrationOn = false;
						saveSlot(currentLevel3);
						break;
					default:
						break;
					}
				}
				pendingGameState = 4;
				pendingMenuState = 11;
			}
			handleSoftKeys(true);
		}
		// optionDirty is set in phase 0 and cleared after the flush, so this still screen is drawn
		// again only when forceRepaint asks for it.
		if (phase == 2 && (optionDirty || forceRepaint)) {
			drawBackground();
			fillColor(-2147483393, -1);
			switch (optionMode) {
			case 1:
				sprites[152].drawString(screenGraphics, getText(10), 400, 20, 3);
				break;
			default:
				break;
			}
			drawPanel(250);
			Graphics graphics = screenGraphics;
			boolean fullScreen = true;
			if (Config.rotated && graphics != screenGraphics) {
				fullScreen = false;
			}
			flushGraphics(graphics, 0, 0, 800, 480, fullScreen, flushMode);
			optionDirty = false;
		}
	}

	private static void saveUnitStats() {
		// Modes other than 0 and 1 copy from the current slot.
		if (gameMode2 != 1 && gameMode2 != 0) {
			for (int i = 0; i < 35; i++) {
				savedActorStats[i] = playerStats[currentLevel3][i + 322];
			}
		} else {
			// Modes 0 and 1 move the shared currentLevel3 to slot 3 for good, which also changes
			// the slot later saved with saveSlot.
			currentLevel3 = 3;
			for (int i = 0; i < 35; i++) {
				savedActorStats[i] = playerStats[currentLevel3][i + 322];
			}
		}

		for (int i = 0; i < 35; i++) {
			savedActorStats[i] = playerStats[currentLevel3][i + 322];
		}
	}
}
