/*
 * Runs the world-map screen of a touch game laid out for an 800x480 canvas. A single method takes
 * a phase number: 0 rebuilds map state from the current save slot, 1 handles pointer input and
 * animation for one tick, 2 paints, and 3 drops the hint marker. All state lives in static fields
 * shared by the phases, so phase 0 must run before update and paint. Within updates, mapState
 * selects the mode: 0 browses the two-page scrollable map, 1 zooms into one world and shows its
 * five level icons, 2 records a chosen level. Each button is a boolean pair where index 0 drives
 * the pressed look and index 1 marks a completed tap, consumed later in a tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static int[] indexTable;
	private static int[] offsetTable;
	static int[] valueTable;
	private static int[] widthTable;
	private static int[] xTable;
	private static int[] yTable;
	private static int[] colorTable;
	private static short[] shortData;
	private static byte[] byteData;
	private static byte[] flagBytes;
	public static int currentSlot;
	private static byte[][] byteTables;
	/**
	 * Per-slot save arrays; this screen reads level stars from index 322 on, worlds cleared at
	 * 376, total score at 377, collected items at 381, seven bonus flags at 382 to 388 and the
	 * hint-seen flag at 392.
	 */
	public static int[][] saveData;
	private Image bufferImage;
	static int money;
	private static int previousScreen;
	static int currentScreen;
	private static boolean keepSelection;
	private static boolean acceptCheatInput;
	private static short[] textIndex;
	private static int focusIndex;
	private static boolean focusActive;
	public static boolean[] bonusFlags;
	private static Image[] mapImages;
	private static int worldCount;
	/**
	 * Five entries per world, values 0 to 4: 0 cannot be tapped, 1 is the open level that blinks,
	 * 2 and above count as cleared, 3 and 4 feed the higher medals.
	 */
	private static int[] levelStars;
	/**
	 * Interleaved x,y pairs: world i uses index i<<1 for x and (i<<1)+1 for y, in unscrolled map
	 * coordinates.
	 */
	private static int[] worldBasePositions;
	/**
	 * Same pair layout as worldBasePositions, but in screen coordinates after scroll, page offset
	 * and zoom movement.
	 */
	private static int[] worldPositions;
	/**
	 * Vector from the selected world to the screen point (400,280); one seventh of it becomes
	 * zoomStepX/zoomStepY.
	 */
	private static int[] zoomDistance;
	/**
	 * The map spans two pages, so scrollX rests between -(2*pageWidth-800) and 0, with 60 px of
	 * overshoot allowed while dragging.
	 */
	private static int pageWidth;
	private static int[] cheatArea;
	private static int[] cheatSequence;
	private static boolean cheatActive;
	private static int cheatProgress;
	private static int mapState;
	static int selectedWorld;
	static int selectedLevel;
	/**
	 * Index 0 is held inside the hit box, index 1 is a release inside it that is handled and then
	 * cleared.
	 */
	private static boolean[] backButton;
	private static boolean[] menuButton;
	private static boolean[] playButton;
	private static int scrollX;
	private static int dragX;
	private static int dragDelta;
	private static int lastDragX;
	private static boolean dragStarted;
	private static Actor levelMarker;
	private static boolean[] levelPressed;
	private static boolean[] levelReleased;
	/**
	 * Zoom animation counter; the map treats values 7 to 9 as mid-zoom and blocks buttons then,
	 * and zoom-out stops at 6.
	 */
	private static int zoomStep;
	private static int panelTimer;
	private static boolean zooming;
	private static boolean autoScrolling;
	private static int levelFade;
	private static int zoomStepX;
	private static int zoomStepY;
	private static boolean zoomingOut;
	private static boolean panelShown;
	private static boolean panelClosing;
	private static boolean panelOpen;
	private static int panelX;
	private static int panelWidth;
	private static boolean panelMoving;
	private static boolean tutorialActive;
	private static Actor hintMarker;
	private static boolean hintSeen;
	private static boolean positionsDirty;
	private static boolean[] medals;
	private static boolean[] medalSelected;
	private static int clearedLevels;
	private static int goodLevels;
	private static int perfectLevels;
	public static int worldsCleared;
	private static int medalCount;
	private static int totalScore;
	public static int collectedItems;
	private static boolean dialogOpen;
	private static boolean[] dialogButton;
	/**
	 * Holds the press time while dragging, then the drag duration on release, then resets to 0.
	 */
	private static long dragTime;
	private static int flingSpeed;
	private static int dragDistance;
	private static int dragStartX;
	private static int tutorialPage;
	private static int tutorialFade;
	private static boolean tutorialReady;
	private static long tutorialPageTime;
	private static boolean tutorialButtonPressed;
	private static boolean tutorialButtonVisible;
	private static int markerX;
	private static int markerY;
	private static int newLevelBlink;
	private static int pointerX;
	private static int releaseX;
	private static boolean pointerDown;
	private static int cheatTap;
	static boolean pointerReleased;
	public static Sprite[] sprites;
	static int gameMode;
	private static boolean musicRestartPending;
	public static Graphics graphics = null;
	/**
	 * Shade colour passed to fillShade for the tutorial overlays.
	 */
	static int overlayColor = Config.SCREEN_HEIGHT;
	static int[][] layerParams = null;

	// World map screen: 0 = init, 1 = update, 2 = paint, 3 = release
	private void mapScreen(int phase) {
		// Init phase; runs once on entering the screen and fills every derived field from the save
		// slot.
		if (phase == 0) {
			// Worlds with index above 3 sit on the second page, so pageWidth is added to their x.
			// Example: world (190,140) on page one with scrollX 0 gives distance (210,140) and
			// steps (30,20).
			if (positionsDirty) {
				for (int i2 = 0; i2 < worldCount; i2++) {
					int pageOffset = i2 > 3 ? pageWidth : 0;
					worldPositions[i2 << 1] = scrollX + worldBasePositions[i2 << 1] + pageOffset;
					worldPositions[(i2 << 1) + 1] = worldBasePositions[(i2 << 1) + 1];
				}
				zoomDistance[0] = 400 - worldPositions[selectedWorld << 1];
				zoomDistance[1] = 280 - worldPositions[(selectedWorld << 1) + 1];
				zoomStepX = zoomDistance[0] / 7;
				zoomStepY = zoomDistance[1] / 7;
				positionsDirty = false;
			}
			currentScreen = 13;
			focusIndex = -1;
			focusActive = false;
			selectItem(-1, -1, false);
			resetInput();
			// Returning from screens 43 or 10 (outside gameMode 1) reopens the zoomed world;
			// otherwise the selection resets to world 0 unless keepSelection asked to keep it
			// once.
			if (previousScreen != 43 && previousScreen != 10 || gameMode == 1) {
				if (keepSelection) {
					keepSelection = false;
				} else {
					selectedWorld = 0;
					mapState = 0;
				}
			} else {
				mapState = 1;
			}
			if (previousScreen == 6) {
				// The loop stops at the first level with 0 stars, so the last world reached by
				// consecutive opened levels is picked. Example: indexes 0 to 11 non-zero gives
				// selectedWorld 11/5 = 2.
				for (int i2 = 0; i2 < levelStars.length && levelStars[i2] != 0; i2++) {
					selectedWorld = i2 / 5;
				}
			}
			// Frame 0 width of sprite 9 sets the slide distance of the side panel.
			panelWidth = sprites[9].frameWidth(0);
			if (sprites[41] != null) {
				(levelMarker = new Actor()).animation = new Animation(sprites[41], 0, 0);
				levelMarker.animation.setAnimation(2, -1);
			}
			// The hint marker is only built while the hint has not been seen; phase 3 clears it so
			// a later init can build it again.
			if (!hintSeen && hintMarker == null && sprites[85] != null) {
				(hintMarker = new Actor()).animation = new Animation(sprites[85], 0, 0);
				hintMarker.animation.setAnimation(0, -1);
			}
			for (int i2 = 0; i2 < 5; i2++) {
				levelPressed[i2] = false;
				levelReleased[i2] = false;
			}
			// Counts are nested, so a level with 4 stars adds to all three totals.
			clearedLevels = 0;
			goodLevels = 0;
			perfectLevels = 0;
			for (int i2 = 0; i2 < worldCount; i2++) {
				for (int i3 = 0; i3 < 5; i3++) {
					if (levelStars[i2 * 5 + i3] >= 2) {
						clearedLevels++;
						if (levelStars[i2 * 5 + i3] >= 3) {
							goodLevels++;
							if (levelStars[i2 * 5 + i3] >= 4) {
								perfectLevels++;
							}
						}
					}
				}
			}
			for (int i2 = 0; i2 < 7; i2++) {
				bonusFlags[i2] = saveData[currentSlot][i2 + 382] == 1;
			}
			totalScore = saveData[currentSlot][377];
			worldsCleared = saveData[currentSlot][376];
			collectedItems = saveData[currentSlot][381];
			// Clamps keep saved values above the world count from awarding medals early.
			if (clearedLevels > worldCount * 5) {
				clearedLevels = worldCount * 5;
			}
			if (goodLevels > worldCount * 5) {
				goodLevels = worldCount * 5;
			}
			if (worldsCleared > worldCount) {
				worldsCleared = worldCount;
			}
			// Five medals: all levels cleared, at least 64 items, total score at least 500, all
			// levels at 3+, all levels at 4.
			medals[0] = clearedLevels >= 5 * worldCount;
			medals[1] = collectedItems >= 64;
			medals[3] = goodLevels >= 5 * worldCount;
			medals[4] = perfectLevels >= 5 * worldCount;
			medals[2] = totalScore >= 500;
			medalCount = 0;
			for (int i2 = 0; i2 < 5; i2++) {
				if (medals[i2]) {
					medalCount++;
				}
			}
			if (medalCount > 5) {
				medalCount = 5;
			}
			autoScrolling = false;
		}
		// Update phase, once per tick; the labelled block lets inner branches skip to the music
		// check with break update.
		if (phase == 1) {
			update: {
				if (tutorialActive) {
					// Tutorial fades in over 25 ticks; the button only reacts once fully faded and
					// while pages remain.
					tutorialFade = tutorialFade >= 25 ? 25 : ++tutorialFade;
					// Page 1 hides its button for the first second after tutorialPageTime; other
					// pages show it at once.
					tutorialButtonVisible = tutorialPage != 1 || tutorialPage == 1 && System.currentTimeMillis() - tutorialPageTime > 1000L;
					if (tutorialReady = tutorialFade >= 25 && tutorialPage < 5) {
						int b1 = sprites[12].frameWidth(7);
						int c1 = sprites[12].frameHeight(7);
						// Button hit box is the sprite 12 frame 7 size widened by 30 and
						// heightened by 16, centred horizontally at y 332.
						if (pointerPressedIn((800 - b1) / 2 - 15, 332, b1 + 30, c1 + 16)) {
							if (tutorialPage == 1 && System.currentTimeMillis() - tutorialPageTime < 1000L) {
								clearPointer();
							} else {
								tutorialButtonPressed = true;
							}
						} else if (pointerDown) {
							if (tutorialPage == 1 && System.currentTimeMillis() - tutorialPageTime < 1000L) {
								clearPointer();
							} else {
								tutorialButtonPressed = pointerHeldIn((800 - b1) / 2 - 15, 332, b1 + 30, c1 + 16);
							}
						}
						if (pointerReleasedIn((800 - b1) / 2 - 15, 332, b1 + 30, c1 + 16) && tutorialButtonVisible) {
							tutorialButtonPressed = false;
							// Page 1 also shows the text of page 2 (see paint), so a tap there
							// jumps two pages, from 1 to 3.
							if (tutorialPage == 1) {
								tutorialPage++;
							}
							// Only true when leaving page 0, which starts the one-second lock on
							// page 1.
							if (++tutorialPage == 1) {
								tutorialPageTime = System.currentTimeMillis();
							}
							playSound(1, 18, false);
						}
						if (tutorialPage >= 5) {
							tutorialActive = false;
						}
					}
				} else {
					// horizontal drag scrolling of the map
					if (pointerDown && mapState != 1 && !panelOpen && !autoScrolling && !dialogOpen) {
						// Drag is ignored while zoomed, panel open, auto-scrolling or dialog
						// shown; dragStarted marks the first tick of a new drag so its start x and
						// time are captured.
						dragX = pointerX;
						if (dragStarted) {
							lastDragX = dragX;
							dragStartX = dragX;
							dragTime = System.currentTimeMillis();
							dragStarted = false;
						}
						dragDelta = pointerX - lastDragX;
						lastDragX = dragX;
						if ((scrollX += dragDelta) > 60) {
							scrollX = 60;
						}
						// Example with pageWidth 800: scrollX is clamped to the range -860 to 60
						// during a drag.
						if (scrollX < -((pageWidth << 1) - 800) - 60) {
							scrollX = -((pageWidth << 1) - 800) - 60;
						}
					}
					if (pointerReleased) {
						dragStarted = true;
						dragDistance = releaseX - dragStartX;
						dragTime = System.currentTimeMillis() - dragTime;
						// Speed is distance*100/duration in ms. Example: 300 px in 500 ms gives
						// 300*6000/500/60 = 60.
						flingSpeed = (int) (dragDistance * 6000 / dragTime) / 60;
						dragTime = 0L;
						// The scroll sound plays only when the drag moved and ended away from both
						// rest bounds.
						if (dragDelta != 0 && scrollX != 0 && scrollX != -((pageWidth << 1) - 800)) {
							playSound(1, 20, false);
							dragDelta = 0;
						}
					}
					// Fling runs only strictly inside the rest range. Each tick moves 6/10 of the
					// speed and subtracts speed>>3. Example: speed 60 moves 36 px, then drops to
					// 53.
					if (flingSpeed != 0 && scrollX < 0 && scrollX > -((pageWidth << 1) - 800)) {
						int step = flingSpeed * 6 / 10;
						int decay = flingSpeed >> 3;
						// For negative speed, >>3 rounds toward minus infinity and is never 0, so
						// the loop ends when the speed reaches or passes 0; for positive speed it
						// ends when decay becomes 0, below 8.
						if (flingSpeed < 0) {
							if (scrollX > -((pageWidth << 1) - 800) - 60) {
								int move;
								if (scrollX + step < -((pageWidth << 1) - 800) - 60) {
									move = -((pageWidth << 1) - 800) - scrollX - 60;
								} else {
									move = step;
								}
								scrollX += move;
							}
							if ((flingSpeed -= decay) > 0 || decay == 0) {
								flingSpeed = 0;
							}
						} else if (flingSpeed > 0) {
							if (scrollX < 60) {
								int move;
								if (scrollX + step > 60) {
									move = 60 - scrollX;
								} else {
									move = step;
								}
								scrollX += move;
							}
							if ((flingSpeed -= decay) < 0 || decay == 0) {
								flingSpeed = 0;
							}
						}
					} else {
						// spring back into the scroll bounds
						if (scrollX > 0) {
							if ((scrollX -= 6) <= 0) {
								scrollX = 0;
							}
							holdRefresh(200);
						}
						if (scrollX < -((pageWidth << 1) - 800)) {
							if ((scrollX += 6) >= -((pageWidth << 1) - 800)) {
								scrollX = -((pageWidth << 1) - 800);
							}
							holdRefresh(200);
						}
					}
					// Records a press inside cheatArea as 1 and anything else as -1 for the
					// tap-sequence check below.
					if (pointerPressedIn(cheatArea[0], cheatArea[1], cheatArea[2], cheatArea[3])) {
						cheatTap = 1;
					} else {
						cheatTap = -1;
					}
					// Buttons are blocked while zoom is mid-animation or the panel is sliding, and
					// pointer state is cleared at 363 for the same cases.
					zooming = zoomStep > 6 && zoomStep < 10;
					panelMoving = panelX > 800 - panelWidth && panelX < 800;
					if (!zooming && !dialogOpen) {
						if (!panelMoving) {
							// Back button is the 142x70 top-left corner; menu is the matching
							// top-right box, only in game modes other than 0 and 1.
							if (pointerPressedIn(0, 0, 142, 70)) {
								backButton[0] = true;
							} else if (pointerDown) {
								backButton[0] = pointerHeldIn(0, 0, 142, 70);
							}
							if (pointerReleasedIn(0, 0, 142, 70)) {
								backButton[1] = true;
								playSound(1, 19, false);
							}
							if (!panelShown && gameMode != 1 && gameMode != 0) {
								if (pointerPressedIn(658, 0, 142, 70)) {
									menuButton[0] = true;
								} else if (pointerDown) {
									menuButton[0] = pointerHeldIn(658, 0, 142, 70);
								}
								if (pointerReleasedIn(658, 0, 142, 70)) {
									menuButton[1] = true;
									playSound(1, 18, false);
								}
							}
							// Any release clears the pressed look even outside the box.
							if (pointerReleased) {
								menuButton[0] = false;
								backButton[0] = false;
							}
						}
						if (!panelShown) {
							if (pointerPressedIn(10, 358, 208, 92)) {
								playButton[0] = true;
							} else if (pointerDown) {
								playButton[0] = pointerHeldIn(10, 358, 208, 92);
							}
							if (pointerReleasedIn(10, 358, 208, 92)) {
								playButton[1] = true;
								playSound(1, 18, false);
							}
							if (pointerReleased) {
								playButton[0] = false;
							}
						}
					}
					if (zooming || panelMoving) {
						clearPointer();
					}
					if (!panelShown) {
						if (panelTimer < 10) {
							panelTimer++;
						}
					} else {
						panelTimer = 0;
					}
					// Menu tap toggles the panel; opening and closing each slide panelWidth/8 per
					// tick, so about eight ticks. Example: width 400 moves 50 px a tick.
					if (menuButton[1]) {
						if (!panelOpen) {
							panelOpen = true;
							panelClosing = false;
						} else {
							panelOpen = false;
							panelClosing = true;
						}
						menuButton[0] = false;
						menuButton[1] = false;
					}
					if (panelOpen && panelX > 800 - panelWidth) {
						panelShown = true;
						if ((panelX -= panelWidth >> 3) < 800 - panelWidth) {
							panelX = 800 - panelWidth;
						}
					}
					// panelShown stays true until the panel has fully left the screen, keeping the
					// play and menu buttons disabled meanwhile.
					if (panelClosing) {
						if (panelX < 800) {
							if ((panelX += panelWidth >> 3) > 800) {
								panelX = 800;
							}
						} else {
							panelClosing = false;
							panelShown = false;
						}
					}
					switch (mapState) {
						case 0:
							// While the dialog is open only its centred button reacts, and input
							// is only read once zoom-out has reached step 6.
							if (dialogOpen) {
								if (zoomStep <= 6) {
									int w1 = sprites[15].frameWidth(0) + 8;
									int h1 = sprites[15].frameHeight(0) + 16;
									if (pointerPressedIn(800 - w1 >> 1, 382, w1, h1)) {
										dialogButton[0] = true;
									} else if (pointerDown) {
										dialogButton[0] = pointerHeldIn(800 - w1 >> 1, 382, w1, h1);
									}
									if (pointerReleasedIn(800 - w1 >> 1, 382, w1, h1)) {
										dialogButton[1] = true;
										dialogButton[0] = false;
									}
									// The break leaves dialogButton[1] set, so the next tick's
									// check at 470 advances to the next level.
									if (dialogButton[1]) {
										dialogOpen = false;
									}
								}
								break;
							}
							// Back first closes the panel and clears medal selection; only with
							// the panel closed does it leave to screen 6.
							if (backButton[1]) {
								if (panelOpen) {
									panelOpen = false;
									panelClosing = true;
									for (int i2 = 0; i2 < 5; i2++) {
										medalSelected[i2] = false;
									}
								} else {
									changeScreen(6);
								}
								backButton[0] = false;
								backButton[1] = false;
								acceptCheatInput = false;
								break update;
							}
							// Only worlds whose first level has stars can be selected; their 70x70
							// hit box is centred on the scrolled position.
							if (!panelOpen && !autoScrolling) {
								for (int i2 = 0; i2 < worldCount; i2++) {
									int pageOffset;
									if (i2 > 3) {
										pageOffset = pageWidth;
									} else {
										pageOffset = 0;
									}
									if (levelStars[i2 * 5] != 0) {
										if (pointerReleasedIn(scrollX + worldBasePositions[i2 << 1] - 35 + pageOffset, worldBasePositions[(i2 << 1) + 1] - 35, 70, 70)) {
											mapState = 1;
											selectedWorld = i2;
											zoomDistance[0] = 400 - worldPositions[selectedWorld << 1];
											zoomDistance[1] = 280 - worldPositions[(selectedWorld << 1) + 1];
											zoomStepX = zoomDistance[0] / 7;
											zoomStepY = zoomDistance[1] / 7;
											playSound(1, 44, false);
											break;
										}
										// locked worlds answer a tap with a sound only
										for (int i3 = 0; i3 < 7; i3++) {
											// Only the seven worlds the loop counts are checked
											// here; a locked world answers a release with sound 43
											// and no selection.
											if (levelStars[i3 * 5] == 0) {
												int lockedOffset = 0;
												if (i3 > 3) {
													lockedOffset = pageWidth;
												}
												if (pointerReleasedIn(scrollX + worldBasePositions[i3 << 1] - 35 + lockedOffset, worldBasePositions[(i3 << 1) + 1] - 35, 70, 70)) {
													playSound(1, 43, false);
												}
											}
										}
									}
								}
							}
							// Next level is selectedLevel+1. Example: level 24 gives (25)/5 = 5 >
							// 4, so the map first auto-scrolls 20 px per tick to the second page
							// before zooming to world 5.
							if (dialogButton[1]) {
								clearPointer();
								if ((selectedLevel + 1) / 5 > 4 && scrollX > 800 - (pageWidth << 1)) {
									if (scrollX - 20 > 800 - (pageWidth << 1)) {
										autoScrolling = true;
										scrollX -= 20;
									} else {
										scrollX = -((pageWidth << 1) - 800);
										autoScrolling = false;
									}
								} else {
									mapState = 1;
									selectedWorld = ++selectedLevel / 5;
									zoomDistance[0] = 400 - worldPositions[selectedWorld << 1];
									zoomDistance[1] = 280 - worldPositions[(selectedWorld << 1) + 1];
									zoomStepX = zoomDistance[0] / 7;
									zoomStepY = zoomDistance[1] / 7;
									dialogButton[1] = false;
								}
							}
							if (playButton[1]) {
								// Worlds 5 and up need the second page and worlds 0 to 2 the
								// first, so the map auto-scrolls there before zooming; worlds 3
								// and 4 zoom from where it is.
								if (selectedWorld >= 5 && scrollX > 800 - (pageWidth << 1)) {
									if (scrollX - 20 > 800 - (pageWidth << 1)) {
										autoScrolling = true;
										scrollX -= 20;
										break;
									}
									scrollX = -((pageWidth << 1) - 800);
									autoScrolling = false;
									break;
								}
								if (selectedWorld <= 2 && scrollX < 0) {
									if (scrollX - -20 < 0) {
										autoScrolling = true;
										scrollX -= -20;
										break;
									}
									scrollX = 0;
									autoScrolling = false;
									break;
								}
								mapState = 1;
								playButton[0] = false;
								playButton[1] = false;
								zoomDistance[0] = 400 - worldPositions[selectedWorld << 1];
								zoomDistance[1] = 280 - worldPositions[(selectedWorld << 1) + 1];
								zoomStepX = zoomDistance[0] / 7;
								zoomStepY = zoomDistance[1] / 7;
							}
							break;
						case 1:
							// Zoom and level input run only outside gameMode 1; that mode skips to
							// the end of the update.
							if (gameMode != 1) {
								if (!dialogOpen) {
									// zoom into the selected world
									if (zoomStep <= 10 && !zoomingOut) {
										zoomStep++;
										worldPositions[selectedWorld << 1] += zoomStepX;
										worldPositions[(selectedWorld << 1) + 1] += zoomStepY;
										if (zoomStep >= 10) {
											if (worldPositions[selectedWorld << 1] != 400) {
												worldPositions[selectedWorld << 1] = 400;
											}
											if (worldPositions[(selectedWorld << 1) + 1] != 280) {
												worldPositions[(selectedWorld << 1) + 1] = 280;
											}
										}
									}
									// Level icons fade in by 2 per tick up to 10, but only after
									// the zoom finishes.
									if (zoomStep >= 10) {
										if ((levelFade += 2) >= 10) {
											levelFade = 10;
										}
									} else {
										levelFade = 0;
									}
									// Back rechecks level states, then closes the panel if open,
									// otherwise starts the zoom-out.
									if (backButton[1]) {
										backButton[0] = false;
										backButton[1] = false;
										updateLevelStates(true);
										if (panelOpen) {
											panelOpen = false;
											panelClosing = true;
											for (int i2 = 0; i2 < 5; i2++) {
												medalSelected[i2] = false;
											}
										} else {
											zoomingOut = true;
											autoScrolling = false;
										}
									}
								}
								// Zoom-out also runs whenever a dialog is open, undoing steps
								// until the counter hits 6 and the map returns to mode 0.
								if (zoomStep > 6 && zoomingOut || dialogOpen) {
									zoomStep--;
									worldPositions[selectedWorld << 1] -= zoomStepX;
									worldPositions[(selectedWorld << 1) + 1] -= zoomStepY;
									if (zoomStep <= 6) {
										mapState = 0;
										zoomStep = 6;
										zoomingOut = false;
									}
								}
								if (!panelOpen && !dialogOpen) {
									for (int i2 = 0; i2 < 5; i2++) {
										if (levelStars == null) {
											break update;
										}
										int frame = 0;
										// Icon position comes from levelIconPosition for slot i2
										// with 100 and the world centre.
										int[] iconPos = levelIconPosition(i2, 100, worldPositions[selectedWorld << 1], worldPositions[(selectedWorld << 1) + 1]);
										// Frame by stars: 0 uses 8, 1 uses 6, 2 uses 4, 3 uses 0,
										// 4 uses 2.
										switch (levelStars[selectedWorld * 5 + i2]) {
											case 0:
												frame = 8;
												break;
											case 1:
												// The open level cycles newLevelBlink between 48 and
												// 50 once it has passed 50, and is kept as
												// selectedLevel.
												if (++newLevelBlink > 50) {
													newLevelBlink = 48;
												}
												frame = 6;
												selectedLevel = selectedWorld * 5 + i2;
												break;
											case 2:
												frame = 4;
												break;
											case 3:
												frame = 0;
												break;
											case 4:
												frame = 2;
												break;
											default:
												break;
										}
										int b1 = sprites[7].frameWidth(frame);
										int c1 = sprites[7].frameHeight(frame);
										// Icons react only when they have stars and either are
										// cleared or the blink counter has reached 48.
										if ((newLevelBlink >= 48 || levelStars[selectedWorld * 5 + i2] >= 2) && levelStars[selectedWorld * 5 + i2] > 0) {
											if (pointerPressedIn(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1)) {
												levelPressed[i2] = true;
											} else if (pointerDown) {
												levelPressed[i2] = pointerHeldIn(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1);
											}
											if (pointerReleasedIn(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1)) {
												levelReleased[i2] = true;
												levelPressed[i2] = false;
												playSound(1, 18, false);
											} else if (pointerReleasedIn(iconPos[0] - b1 / 2, iconPos[1] - c1 / 2, b1, c1)) {
												playSound(1, 43, false);
											}
										}
										if (levelReleased[i2]) {
											// Below 40 the new level has not been revealed yet:
											// the first level from here with no stars is set to 1
											// and the marker moves there, at radius zoomStep*10
											// capped at 100.
											if (newLevelBlink < 40) {
												newLevelBlink = 48;
												int radius = zoomStep * 10 > 100 ? 100 : zoomStep * 10;
												for (int i5 = i2; i5 < 5; i5++) {
													if (levelStars[selectedWorld * 5 + i5] <= 0) {
														int[] markerPos = levelIconPosition(i5, radius, worldPositions[selectedWorld << 1], worldPositions[(selectedWorld << 1) + 1]);
														markerX = markerPos[0];
														markerY = markerPos[1];
														levelMarker.animation.setAnimation(2, -1);
														levelStars[selectedWorld * 5 + i5] = 1;
														break;
													}
												}
											}
											selectedLevel = selectedWorld * 5 + i2;
											mapState = 2;
											// First level choice stores the hint-seen flag at save
											// index 392 and writes the slot.
											if (!hintSeen) {
												hintSeen = true;
												saveData[currentSlot][392] = hintSeen ? 1 : 0;
												writeSave(currentSlot);
											}
											levelPressed[i2] = false;
											levelReleased[i2] = false;
											break;
										}
									}
								}
								// Play picks the last level with 1 star, or level 5 of the world
								// when all five are cleared.
								if (playButton[1]) {
									playButton[0] = false;
									playButton[1] = false;
									int openLevel = 0;
									int doneLevels = 0;
									for (int i4 = 0; i4 < 5; i4++) {
										if (levelStars[selectedWorld * 5 + i4] >= 2) {
											doneLevels++;
										} else if (levelStars[selectedWorld * 5 + i4] == 1) {
											openLevel = i4;
										}
									}
									if (doneLevels >= 5) {
										selectedLevel = selectedWorld * 5 + 4;
										mapState = 2;
										break;
									}
									if (newLevelBlink < 40) {
										updateLevelStates(true);
										for (int i4 = 0; i4 < 5; i4++) {
											if (levelStars[selectedWorld * 5 + i4] == 1) {
												openLevel = i4;
											}
										}
									}
									selectedLevel = selectedWorld * 5 + openLevel;
									mapState = 2;
									if (!hintSeen) {
										hintSeen = true;
										saveData[currentSlot][392] = hintSeen ? 1 : 0;
										writeSave(currentSlot);
									}
								}
								break;
							}
							break update;
						default:
							break;
					}
					// Panel lists worlds in columns 60 px apart, odd indexes on the lower row (y
					// 250 against 130), each with a 70x70 hit box.
					if ((mapState == 0 || mapState == 1) && panelOpen) {
						int i2 = 0;
						while (i2 < worldCount) {
							int rowY = 0;
							int columnX = i2 * 60;
							if (i2 % 2 != 0) {
								rowY = 120;
							}
							if (levelStars[i2 * 5] == 0 || !pointerReleasedIn(panelX + 265 + columnX - 35, rowY + 130 - 35, 70, 70)) {
								i2++;
								continue;
							}
							// jump straight to the world picked in the panel
							playSound(1, 18, false);
							mapState = 1;
							selectedWorld = i2;
							// Picking from the panel skips the zoom animation: scroll jumps to the
							// world's page, counter is set to 10 and the world is placed at
							// (400,280).
							scrollX = i2 > 4 ? -((pageWidth << 1) - 800) : 0;
							for (int i5 = 0; i5 < worldCount; i5++) {
								int pageOffset = i5 > 3 ? pageWidth : 0;
								worldPositions[i5 << 1] = scrollX + worldBasePositions[i5 << 1] + pageOffset;
								worldPositions[(i5 << 1) + 1] = worldBasePositions[(i5 << 1) + 1];
							}
							zoomDistance[0] = 400 - worldPositions[selectedWorld << 1];
							zoomDistance[1] = 280 - worldPositions[(selectedWorld << 1) + 1];
							zoomStepX = zoomDistance[0] / 7;
							zoomStepY = zoomDistance[1] / 7;
							zoomStep = 10;
							worldPositions[selectedWorld << 1] = 400;
							worldPositions[(selectedWorld << 1) + 1] = 280;
							panelOpen = false;
							panelClosing = true;
							break;
						}
						// Five medal boxes 95 px apart, each twice its frame width and 1.5 times
						// its height; pressing one deselects the others.
						for (int i3 = 0; i3 < 5; i3++) {
							int b1 = sprites[10].frameWidth(i3 << 1);
							int c1 = sprites[10].frameHeight(i3 << 1);
							if (pointerPressedIn(panelX + 260 + i3 * 95 - b1, 416 - c1 * 5 / 4, b1 << 1, c1 * 3 / 2)) {
								playSound(1, 18, false);
								medalSelected[i3] = true;
								for (int i4 = 0; i4 < 5; i4++) {
									if (i4 != i3) {
										medalSelected[i4] = false;
									}
								}
							} else if (pointerDown) {
								medalSelected[i3] = pointerHeldIn(panelX + 260 + i3 * 95 - b1, 416 - c1 * 5 / 4, b1 << 1, c1 * 3 / 2);
							}
						}
					}
					// tap sequence that unlocks every level
					if (cheatTap != -1 && acceptCheatInput) {
						int tap = cheatTap;
						if (!cheatActive) {
							// Each press in cheatArea must match the next entry of cheatSequence;
							// any mismatch restarts the sequence. Completion sets cheatActive and
							// the counter returns to 0.
							if ((tap ^ cheatSequence[cheatProgress]) == 0) {
								if (++cheatProgress >= cheatSequence.length) {
									cheatActive = !cheatActive;
									cheatProgress = 0;
								}
							} else {
								cheatProgress = 0;
							}
						}
					}
					// While active, every tick sets all levels to 4 in both levelStars and save
					// slot indexes 322 on, and sets money.
					if (cheatActive) {
						for (int i2 = 0; i2 < levelStars.length; i2++) {
							int[] slotData = saveData[currentSlot];
							levelStars[i2] = 4;
							slotData[i2 + 322] = 4;
						}
						money = 100000;
					}
				}
			}
			if (musicRestartPending) {
				playSound(0, 0, false);
				musicRestartPending = false;
			}
		}
		// Paint phase; anchor 20 is TOP|LEFT in MIDP Graphics, 17 is TOP|HCENTER and 3 is
		// HCENTER|VCENTER.
		if (phase == 2) {
			clearScreen(0);
			for (int i2 = 0; i2 < 2; i2++) {
				drawImage(mapImages[i2], scrollX + i2 * pageWidth, 0, 20);
			}
			// Images 2 and 3 cover the 60 px overshoot area left of the first page and right of
			// the second.
			drawImage(mapImages[2], scrollX - 60, 0, 20);
			drawImage(mapImages[3], scrollX + 2 * pageWidth, 0, 20);
			if (cheatActive) {
				sprites[153].drawString(graphics, "Cheat!", 400, 30, 17);
			}
			if (tutorialActive) {
				tutorialButtonVisible = tutorialPage != 1 || tutorialPage == 1 && System.currentTimeMillis() - tutorialPageTime > 1000L;
				if (tutorialReady) {
					int boxWidth = sprites[12].frameWidth(15) - 40;
					sprites[12].drawFrame(graphics, 15, 800 - boxWidth >> 1, 130, 0, 0, 0);
					int palette = sprites[153].getPalette();
					sprites[153].setPalette(0);
					int textId;
					// Text ids run from 187 by page and are capped at 191.
					if ((textId = 187 + tutorialPage) > 191) {
						textId = 191;
					}
					String text = Actor.text = getText(textId);
					// Page 1 shows its own text and the next one after a blank line; until the
					// button appears, a shade box two lines tall covers the area starting 16 px
					// above the text block.
					if (tutorialPage == 1) {
						int wrapWidth = boxWidth - 16;
						Actor.textLines = sprites[153].wrapText(Actor.text, wrapWidth, false);
						int shadeHeight = sprites[153].getLineHeight() << 1;
						text = Actor.text = new StringBuffer().append(Actor.text).append("\n\n").append(getText(textId + 1))
								.toString();
						Actor.textLines = sprites[153].wrapText(Actor.text, wrapWidth, false);
						// The block is centred on y 236 at 24 px per line. Example: 4 lines gives
						// 236-48 = 188.
						int textTop = 236 - Actor.textLines[0] * 24 / 2;
						if (!tutorialButtonVisible) {
							Graphics target = graphics;
							boolean onScreen = true;
							if (Config.rotated && target != graphics) {
								onScreen = false;
							}
							fillShade(target, 204, textTop - 16, wrapWidth, shadeHeight, onScreen, overlayColor);
						}
					} else {
						Actor.textLines = sprites[153].wrapText(Actor.text, boxWidth - 16, false);
					}
					int lineHeight = sprites[153].getLineHeight();
					// Line height is forced to 24 to match the centring maths above, then restored
					// so other text using sprite 153 is unchanged.
					sprites[153].lineHeight = 24;
					drawTextBlock(text, sprites[153], 0, 212, 236, boxWidth - 16 - 10, 27, 6);
					sprites[153].lineHeight = lineHeight;
					if (tutorialButtonVisible) {
						int b1 = sprites[12].frameWidth(7);
						sprites[12].drawFrame(graphics, tutorialButtonPressed ? 8 : 7, 800 - b1 >> 1, 340, 0, 0, 0);
						sprites[152].drawString(graphics, getText(23), 400, 362, 3);
					}
					Graphics target = graphics;
					boolean onScreen = true;
					if (Config.rotated && target != graphics) {
						onScreen = false;
					}
					fillShade(target, 0, 0, 800, 480, onScreen, overlayColor);
					sprites[153].setPalette(palette);
				}
				beginLayer(11, false);
				// Layer alpha follows the fade. Example: tutorialFade 10 gives 255*10/25 = 102.
				layerParams[11][2] = 255 * tutorialFade / 25;
				layerParams[11][1] = 100;
				sprites[17].drawFrame(graphics, 0, 400, 240, 0, 0, 0);
				endLayer(11, false);
			} else {
				drawMap();
			}
		}
		// Release phase drops the hint marker and its animation so init can rebuild it.
		if (phase == 3 && hintMarker != null) {
			if (hintMarker.animation != null) {
				hintMarker.animation = null;
			}
			hintMarker = null;
		}
	}
}
