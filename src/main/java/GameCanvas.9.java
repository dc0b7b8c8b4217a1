/*
 * Runs the level loop of a touch game on a canvas. updateLevel advances the clocks each frame. On
 * second boundaries it calls GameObject.spawn, and when needsRecount is set it tallies objects
 * against the goal table. In timed mode (gameMode 0) it ends the level once timeLeft runs out.
 * resetLevel reloads level sprites and clears controller, entity and score state, so a level can
 * be replayed. updateScroll starts the level timer once its slide finishes, and updateButtons
 * turns touches on the pause, retry and menu buttons into state changes. All state is static and
 * shared with GameObject.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static int[] titleMenu;
	private static int[] pauseButtonRect;
	private static int[] optionsMenu;
	private static int[] levelMenu;
	private static int[] shopMenu;
	private static int[] helpMenu;
	private static int[] resultMenu;
	private static int[] pauseMenu;
	/**
	 * Read as rows of five ints: entry 1 equal to 1 marks a checked goal, and entry 4 is the
	 * lowest levelNumber it applies from.
	 */
	static int[] goalTable;
	private static int[] currentMenu;
	private static int menuTitle;
	private static short[] dataTable16;
	private static byte[] dataTable17;
	public static int currentLevel3;
	/**
	 * Rows are chosen by currentLevel3; columns 37 to 41 hold upgrade levels and column 42 plus
	 * levelNumber holds the best money for that level.
	 */
	public static int[][] playerStats;
	private Image backBuffer;
	private static boolean soundTriggered;
	static int highScore;
	static int totalMoney;
	static int levelMoney;
	static int tipCount;
	static int servedCount;
	static int lostCount;
	/**
	 * Seconds between random events, re-rolled with randomRange(1, 5) after each event.
	 */
	private static int eventInterval;
	private static int lastSecond;
	static boolean needsRecount;
	private static boolean timerRunning;
	private static int runTime;
	static int bonusCount;
	private static int timeLimit;
	/**
	 * Set to Integer.MAX_VALUE by resetLevel, so the time-up check cannot fire until the first
	 * recount copies timeLimit in.
	 */
	private static int timeLeft;
	private static int targetMoney;
	private static int slideOutOffset;
	private static int slideInOffset;
	private static int slidePhase;
	private static int bannerX;
	private static int bannerSpeed;
	private static long bannerHoldStart;
	static boolean gameOver;
	private static int idleTime;
	/**
	 * Index 0 is the pressed look, index 1 a completed release waiting to be handled; menuButton
	 * and pauseButton use the same layout.
	 */
	private static boolean[] retryButton;
	private static boolean[] menuButton;
	private static boolean retryPending;
	private static int menuHint;
	private static Image titleImage;
	private static boolean[][] buttonStates;
	private static boolean[] pauseButton;
	static int themeIndex;
	static int levelNumber;
	private static boolean touchHeld;
	static boolean paused;
	static boolean resultShown;
	private static int elapsedTime;
	private static boolean tutorialActive;
	public static boolean pauseMenuOpen;
	public static Sprite[] sprites;
	static int gameState;
	static int gameMode;
	static int resultCode;
	static int failCode;
	private static boolean pauseRequested;
	static int frameTime;

	private static void updateLevel() {
		GameObject.update();
		if (paused) {
			GameObject.running = false;
		}
		if (gameState == 5) {
			if (!GameObject.frozen && gameState != 1 && !tutorialActive) {
				// Default spawn period is 9 seconds; mode 1 reads it from spawnIntervals with a
				// stride of 30 per level.
				int interval = 9;
				if (gameMode == 1) {
					interval = GameObject.spawnIntervals[levelNumber * 30];
				}
				if (!pauseMenuOpen) {
					// The pause menu freezes all clocks; runTime and timeLeft advance only after
					// updateScroll has set timerRunning.
					elapsedTime += frameTime;
					if (timerRunning) {
						runTime += frameTime;
						if (gameMode == 0 && (timeLeft -= frameTime) < 0) {
							timeLeft = 0;
						}
					}
				}
				int seconds = elapsedTime / 1000;
				// Work is done at most once per whole second. Example: elapsedTime 18500 gives
				// second 18, which fires an event if eventInterval is 3 and a spawn if interval is
				// 9.
				if (lastSecond != seconds) {
					// Random event every few seconds while events remain
					if (seconds % eventInterval == 0 && GameObject.eventsLeft > 0) {
						lastSecond = seconds;
						GameObject.spawn(-22);
						eventInterval = randomRange(1, 5);
					}
					if (seconds % interval == 0 || needsRecount || gameMode == 0 && GameObject.pending() != null) {
						if (needsRecount) {
							// Count objects of each type and check the level goals
							for (GameObject entity = GameObject.lists[1]; entity != null; entity = entity.next) {
								int kind = -1;
								switch (entity.type) {
									case 5:
										kind = 0;
										break;
									case 6:
										kind = 1;
										break;
									case 7:
										kind = 2;
										break;
									case 8:
										kind = 3;
										break;
									case 9:
										kind = 4;
										break;
									default:
										break;
								}
								if (kind != -1) {
									GameObject.typeCounts[kind]++;
								}
							}
							for (int goal = 0; goal < GameObject.goalCount; goal++) {
								if (levelNumber >= goalTable[goal * 5 + 4] && goalTable[goal * 5 + 1] == 1) {
									// goalsMet is AND-accumulated, so one checked goal whose type
									// has fewer than two objects keeps it false.
									GameObject.goalsMet = GameObject.goalsMet && GameObject.typeCounts[GameObject.goalTypes[goal * 5]] >= 2;
								}
							}
							if (gameMode == 0) {
								// In timed mode each recount restarts the countdown from
								// timeLimit.
								timeLeft = timeLimit;
							}
						}
						lastSecond = seconds;
						GameObject.spawn(-11);
						needsRecount = false;
					}
				}
			}
			// Time is up: win if the target was reached, otherwise fail
			if (timeLeft <= 0 && gameMode == 0) {
				if (levelMoney >= targetMoney) {
					resultCode = 0;
					// Only a new best is written to playerStats and saved.
					if (levelMoney > playerStats[currentLevel3][42 + levelNumber]) {
						playerStats[currentLevel3][42 + levelNumber] = levelMoney;
						saveRecord(currentLevel3);
					}
					GameObject.controller.setState(19);
					return;
				}
				resultCode = failCode;
				setGameState(8);
			}
		}
	}

	/**
	 * Each openArchive is paired with closeArchive before the next archive is opened. The reset
	 * fields match the defaults that updateLevel and updateScroll expect at the start of a level.
	 */
	private static void resetLevel() {
		openArchive("/2");
		sprites[155] = loadSprite(4, 1, true, false);
		sprites[156] = loadSprite(5, 1, true, false);
		short[] palette = (short[]) readEntry(3);
		sprites[155].setPalette(palette);
		closeArchive();
		openArchive("/7");
		sprites[87 + themeIndex] = loadSprite(87 + themeIndex, 1, true, false);
		closeArchive();
		GameObject.controller.targetX = -1;
		GameObject.controller.targetY = -1;
		GameObject.controller.selected = false;
		GameObject.stepCount = 0;
		GameObject.moveCount = 0;
		GameObject.dragged = null;
		GameObject.running = false;
		GameObject.dragging = false;
		for (int index = 0; index < 5; index++) {
			// Upgrades are copied from the current playerStats row, columns 37 to 41.
			GameObject.upgrades[index] = playerStats[currentLevel3][index + 37];
		}
		GameObject.grid = GameObject.buildGrid(false);
		GameObject.selectedIndex = -1;
		GameObject.highlighted = false;
		for (int index = 0; index < GameObject.slotValues.length; index++) {
			GameObject.slotValues[index] = 0;
		}
		for (int index = 0; index < 10; index++) {
			if (GameObject.stations[index] != null) {
				GameObject.stations[index].target = null;
			}
		}
		for (int index = 0; index < GameObject.timers.length; index++) {
			GameObject.timers[index] = 0;
		}
		for (int index = 0; index < GameObject.initialLayout[0].length; index++) {
			GameObject.layout[0][index] = GameObject.initialLayout[0][index];
		}
		// The next link is read before remove so the walk continues past removed entities.
		GameObject entity = GameObject.lists[1];
		while (entity != null) {
			entity.target = null;
			entity.path = null;
			entity.busy = false;
			entity.finished = false;
			entity.blocked = false;
			entity.targetSlot = -1;
			if (gameMode == 1) {
				entity.position = entity.startPosition;
				entity.nextPosition = -1;
				Animator animator;
				int frame = (animator = entity.animator).current;
				// In mode 1 each entity goes back to its start position and plays the animation
				// for that position, keeping its current frame.
				int animation = GameObject.animationFor(entity, entity.position, frame);
				entity.animator.play(animation, -1);
			}
			// Objects of type 2 are removed on reset
			if (entity.type == 2) {
				GameObject next = entity.next;
				entity.remove();
				entity = next;
				continue;
			}
			entity = entity.next;
		}
		resultShown = false;
		resultCode = -1;
		servedCount = 0;
		tipCount = 0;
		lostCount = 0;
		bonusCount = 0;
		// In modes other than 0 and 1 the money earned in the abandoned attempt is taken back out
		// of totalMoney.
		if (gameMode != 0 && gameMode != 1) {
			totalMoney -= levelMoney;
		}
		levelMoney = 0;
		elapsedTime = 0;
		lastSecond = 0;
		needsRecount = true;
		gameOver = false;
		timerRunning = false;
		timeLeft = Integer.MAX_VALUE;
		idleTime = 0;
		GameObject.spawnedCount = 0;
		resultShown = false;
	}

	// Moves the banner in, holds it for two seconds, then moves it out; true once it has left
	private static boolean updateBanner() {
		// Speed grows by one each frame, so x goes 1, 3, 6, 10 until the banner's right edge
		// reaches 800.
		if (bannerX < 800 - sprites[36].frameWidth(3)) {
			bannerSpeed++;
			bannerX += bannerSpeed;
		} else {
			// Zero marks that the hold has not started; resetScroll clears it for the next banner.
			if (bannerHoldStart == 0L) {
				bannerHoldStart = System.currentTimeMillis();
				bannerSpeed = 0;
			}
			if (System.currentTimeMillis() - bannerHoldStart > 2000L) {
				bannerSpeed++;
				if ((bannerX += bannerSpeed) > 800) {
					return true;
				}
			}
		}
		return false;
	}

	private static void resetScroll(boolean reset, int mode) {
		// A negative mode also restarts the slide-in, while any other mode restarts only the
		// slide-out.
		if (mode < 0) {
			slideInOffset = -35;
			slideOutOffset = -35;
			slidePhase = 0;
			bannerX = 0;
			bannerSpeed = 0;
			bannerHoldStart = 0L;
			return;
		}
		slideOutOffset = -35;
		bannerX = 0;
		bannerSpeed = 0;
		bannerHoldStart = 0L;
	}

	/**
	 * Slide-in runs first, then slide-out, each moving 2 per frame from -35 and clamped at 0 (18
	 * frames), with a sound on the first frame of each.
	 */
	private static void updateScroll() {
		int previousOffset = slideOutOffset;
		if (slideInOffset == 0 && slideOutOffset == 0) {
			return;
		}
		if (slideInOffset < 0) {
			if (slideInOffset == -35) {
				playClip(1, 23, false);
			}
			slideInOffset = Math.min(0, slideInOffset + 2);
		} else {
			if (slideOutOffset == -35) {
				soundTriggered = true;
				playClip(1, 23, false);
			}
			slideOutOffset = Math.min(0, slideOutOffset + 2);
		}
		// Start the level timer once the slide has finished
		if (gameMode == 0 && slideOutOffset == 0 && previousOffset < 0) {
			timerRunning = true;
			runTime = 0;
		}
	}

	private static void updateButtons() {
		// A tap inside a button sets its pressed look, which then follows whether the drag stays
		// inside; a release inside records a click.
		if (consumeTap(pauseButtonRect[0], pauseButtonRect[1], pauseButtonRect[2], pauseButtonRect[3])) {
			pauseButton[0] = true;
		} else if (touchHeld) {
			pauseButton[0] = isDragInside(pauseButtonRect[0], pauseButtonRect[1], pauseButtonRect[2], pauseButtonRect[3]);
		}
		if (consumeReleaseIn(pauseButtonRect[0], pauseButtonRect[1], pauseButtonRect[2], pauseButtonRect[3])) {
			pauseButton[1] = true;
			soundTriggered = true;
			playClip(1, 18, false);
		}
		if (paused) {
			pauseButton[0] = false;
		}
		if (gameState == 8) {
			// Retry and menu buttons share one size, taken from frame 7 of sprite 12 plus padding,
			// at x 213 and 401.
			int width = sprites[12].frameWidth(7) + 30;
			int height = sprites[12].frameHeight(7) + 16;
			if (consumeTap(213, 412, width, height)) {
				retryButton[0] = true;
			} else if (touchHeld) {
				retryButton[0] = isDragInside(213, 412, width, height);
			}
			if (consumeReleaseIn(213, 412, width, height)) {
				retryButton[0] = false;
				retryButton[1] = true;
				int selection = 0;
				Animator.tick(0);
			}
			if (consumeTap(401, 412, width, height)) {
				menuButton[0] = true;
			} else if (touchHeld) {
				menuButton[0] = isDragInside(401, 412, width, height);
			}
			if (consumeReleaseIn(401, 412, width, height)) {
				menuButton[0] = false;
				menuButton[1] = true;
			}
			// Retry is carried out one frame after the button was released
			if (!retryButton[1] && retryPending) {
				GameObject.frozen = false;
				resetLevel();
				GameObject.controller.setState(2);
				setGameState(1);
				playClip(1, 18, false);
				retryPending = false;
			}
			if (retryButton[1]) {
				retryPending = true;
				retryButton[1] = false;
			}
			if (menuButton[1]) {
				currentMenu = pauseMenu;
				menuTitle = 13;
				showMenu(4);
				menuHint = 43;
				playClip(1, 18, false);
				menuButton[1] = false;
				GameObject.frozen = false;
			}
		}
		// A requested pause opens the menu only if it is not already open; a released pause button
		// always reopens it.
		if (pauseRequested && !pauseMenuOpen || pauseButton[1]) {
			pauseMenuOpen = true;
			showMenu(10);
			pauseButton[0] = false;
			pauseButton[1] = false;
			// While an object is being dragged, paused is set and GameObject.update runs once more
			// so the drag state can react.
			if (pauseRequested && GameObject.dragged != null) {
				paused = true;
				GameObject.update();
			}
		}
	}
}
