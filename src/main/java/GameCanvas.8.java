/*
 * Renders one frame of the game canvas. When the back buffer is marked dirty, the frame is spent
 * rebuilding that buffer and nothing else. Otherwise it copies the buffer to the screen, updates
 * units, and draws layers chosen by gameState and screenMode: an animated banner and score intro
 * (3), the in-play score HUD (5), a star-burst intro that decides pass or fail and saves stats
 * (6), a results screen with item tallies, rank star and OK button (9), and a modal overlay (8).
 * Progress lives in static counters such as resultStep, hudStage, introElapsed, fadeAlpha and
 * revealedItems, which move on once per call. The animations therefore rely on paintFrame running
 * every frame, with frameDelta already set to the elapsed milliseconds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {

	private static int[] eventQueue;
	private static int[] stateTable;
	// x, y, width and height of the button on the results screen
	private static int[] okButtonArea;
	private static int[] titleIconPos;
	private static int[] dividerLine;
	// x, y, width, height, arc width and arc height of the results panel
	private static int[] resultsPanel;
	// frame, x and y of the star icons on the results screen
	private static int[] starIconA;
	private static int[] starIconB;
	static int[] angleTableA;
	static int[] resVector;
	static int[] scoreTable;
	public static int gameState;
	private static boolean screenFlag;
	private static int[] menuTable1;
	private static int[] menuTable2;
	private static int[] menuTable3;
	private static int[] extendedResultsMenu;
	private static int[] resultsMenu;
	private static int[] currentMenu;
	private static int currentMenuSize;
	private static short[] fontWidths;
	private static byte[] byteTable;
	private static int menuSelection;
	public static int currentSlot;
	public static int[][] playerStats;
	static Image backgroundImage;
	static Image overlayImage;
	private Image backBuffer;
	private static Graphics bufferGraphics;
	static boolean backBufferDirty;
	static int passScore;
	static int goodScore;
	static int maxVolume;
	static int itemValue;
	static int levelValue;
	static int score;
	static int itemCount;
	static int stageNumber;
	static int itemTarget;
	private static int timeMs;
	private static int elapsedMs;
	private static int timedTarget;
	private static int introElapsed;
	private static int hudRightY;
	private static int hudLeftY;
	private static int hudStage;
	private static int hudStarX;
	private static int hudStarStep;
	private static long hudStarTime;
	private static int hudStarFrame;
	private static int revealedItems;
	static boolean barAnimating;
	static int barTime;
	static boolean hasCheered;
	private static int scoreLabelX;
	private static int rankPulse;
	static int resultStep;
	static int bannerX;
	private static int fadeAlpha;
	private static int fadeScale;
	private static boolean fadingIn;
	private static boolean starsRecorded;
	private static boolean[] leftButtonDown;
	private static boolean[] rightButtonDown;
	private static int menuState;
	static int previousState;
	private static Image titleImage;
	private static boolean[] bulletAlive;
	private static boolean showStory;
	private static short[] charTable;
	private static boolean[] buttonPressed2;
	private static boolean[] soundOn;
	private static boolean[] buttonFlags;
	private static Unit actorSlotD;
	public static boolean forceRecord;
	static int levelIndex;
	static int levelNumber;
	private static int totalItems;
	private static boolean pointerDown;
	static boolean dialogActive;
	private static int progressMax;
	private static int progressValue;
	public static boolean paused;
	public static Sprite[] sprites;
	static int screenMode;
	static int gameMode;
	static int challengeResult;

	// references to the global objects
	public static Graphics screenGraphics = null;
	private static Graphics auxGraphics = null;

	private static long currentTime;

	private static int screenWidth = Config.SCREEN_WIDTH;
	static int screenHeight = Config.SCREEN_HEIGHT;
	/**
	 * Milliseconds since the previous frame. It is added to introElapsed and barTime, which are
	 * compared against limits of 1000, 2000 and 3000.
	 */
	static int frameDelta;
	private static int frameCount;
	// number of steps in a full circle of the sine table, and a quarter of it
	private static int angleSteps = 1 << Config.ANGLE_STEP_BITS;
	/**
	 * Converts 90 degrees into table steps, so sinLookup(quarterAngle - a) gives the cosine of a.
	 * For example, with 1024 steps this is 256.
	 */
	private static int quarterAngle = 90 * angleSteps / 360;
	/**
	 * Row 11 gets the fade values while a layer is drawn: index 1 from fadeScale or a fixed
	 * 100/200, and index 2 from fadeAlpha.
	 */
	static int[][] barLayout = null;

	// render a single frame
	private void paintFrame() {
		Graphics mainGraphics = screenGraphics;
		boolean fullClip = true;
		if (Config.rotated && mainGraphics != screenGraphics) {
			fullClip = false;
		}
		setClipRect(mainGraphics, 0, 0, 800, 480, fullClip, screenHeight);

		// A dirty buffer is rebuilt and the method returns early, so nothing reaches the screen on
		// that call. The next call blits the new buffer.
		if (backBufferDirty) {
			if (!Config.rotated) {
				backBuffer = null;
				backBuffer = Image.createImage(screenWidth, screenHeight);
			}

			// While the buffer is rebuilt, screenGraphics briefly points at the buffer's Graphics,
			// so drawing done through screenGraphics during Unit.refreshTimers goes into the back
			// buffer. Afterwards screenGraphics falls back to auxGraphics.
			bufferGraphics = backBuffer.getGraphics();
			screenGraphics = (bufferGraphics != null) ? bufferGraphics : auxGraphics;
			Unit.refreshTimers();
			bufferGraphics = null;
			screenGraphics = (bufferGraphics != null) ? bufferGraphics : auxGraphics;
			screenGraphics = (screenGraphics != null) ? screenGraphics : auxGraphics;
			backBufferDirty = false;
			// Clearing backgroundImage and the dirty flag means the buffer is rebuilt only once,
			// until something sets backBufferDirty again.
			backgroundImage = null;
			return;
		}

		// The prebuilt back buffer is the base layer, and every later draw in this method goes on
		// top of it.
		drawImage(backBuffer, 0, 0, 20);

		if (gameState == 41 || gameState == 42) {
			fillPixels(-2132943395);
			drawTiledRect(screenGraphics, 102, 78, 698, 402);
		}

		Unit.updateAll();

		// Paused frames still draw this layer when the state before the pause was 43 or 44, so the
		// scene stays visible under the pause.
		if (gameState == 43 || gameState == 44 || paused && (previousState == 43 || previousState == 44)) {
			sprites[20].drawFrame(screenGraphics, 0, 400, 0, 0, 0, 0);

			if (gameMode != 1 && gameMode != 0) {
				sprites[20].setPalette(Unit.commandType + 1);
				sprites[20].drawFrame(screenGraphics, 0, 400, 0, 0, 0, 0);
				int frames = sprites[38].getFrameCount();
				// The progress sprite's frame comes from progressValue divided into equal bands
				// and clamped to the valid range. For example, progressMax 1000 with 5 frames
				// gives bands of 200, so progressValue 650 shows frame 3.
				int frame = Math.max(0, Math.min(progressValue / (progressMax / frames), frames - 1));

				if (frame >= frames - 1) {
					// hasCheered makes the cheer clip play only the first time the last frame is
					// reached, and not on every later frame.
					if (!hasCheered) {
						playClip(1, 25, false);
					}
					hasCheered = true;
				}
				sprites[38].drawFrame(screenGraphics, frame, 800, 0, 0, 0, 0);
			}
		}

		// Labelled so that pressing the results OK button can leave the whole HUD section at once.
		// That skips the bar, the sound icon and the overlay for that frame, but dialogActive is
		// still handled.
		drawHud: {
			if (screenMode == 3) {

				if (showStory) {
					paintStory();
				} else {

					String scoreLabel = getStringAt(271) + ": ";
					// The goal shown is passScore until score exceeds it, then goodScore. For
					// example, with pass 1000, good 2000 and score 1500, it shows 2000.
					String scoreText = formatMoney(score > passScore ? goodScore : passScore);
					String timeText = "";
					if (gameMode == 0) {
						scoreText = formatMoney(timedTarget);
						timeText = (timeMs / 1000) + getStringAt(478);
						// In modes 0 and 1 both thresholds are raised to Integer.MAX_VALUE, so
						// later score comparisons against them never count as reached.
						passScore = Integer.MAX_VALUE;
						goodScore = Integer.MAX_VALUE;
					} else if (gameMode == 1) {
						scoreLabel = "";
						scoreText = "";
						passScore = Integer.MAX_VALUE;
						goodScore = Integer.MAX_VALUE;
					}
					// resultStep runs the intro in order: 0 slide in, 1 settle, 2 fade, 3 label
					// slide, 4 pulse, 5 fade-out, 6 hand-off. Mode 1 jumps from step 2 straight to
					// step 5, because it has no score label.
					switch (resultStep) {
						case 0:
							// level banner slides in
							sprites[Tables.levelBackdrops[levelIndex]].drawFrame(screenGraphics, 0, bannerX, 240, 0, 0, 0);
							sprites[152].drawString(screenGraphics, getStringAt(468 + levelIndex), bannerX, 255, 3);

							if (!paused) {
								// The banner moves 20 pixels per unpaused frame until it passes
								// 440, then moves back at 10 per frame in step 1. This gives a
								// small overshoot before it settles.
								bannerX += 20;
							}
							if (bannerX > 440) {
								resultStep++;
							}
							break;
						case 1:
							sprites[Tables.levelBackdrops[levelIndex]].drawFrame(screenGraphics, 0, bannerX, 240, 0, 0, 0);
							sprites[152].drawString(screenGraphics, getStringAt(468 + levelIndex), bannerX, 255, 3);

							if (!paused) {
								bannerX -= 10;
							}
							if (bannerX < 400) {
								// The position is snapped to exactly 400, because a 10-pixel step
								// can land below it. fadeAlpha starts at 255 for step 2.
								bannerX = 400;
								fadeAlpha = 255;
								resultStep++;
							}
							break;
						case 2:
							sprites[Tables.levelBackdrops[levelIndex]].drawFrame(screenGraphics, 0, bannerX, 240, 0, 0, 0);

							// This check reads fadeAlpha before this frame's decrease. From 255 it
							// takes 11 steps of 25 (255, 230 ... 5, -20) before the branch runs.
							// That decrease happens even while paused.
							if (fadeAlpha < 0) {
								if (gameMode == 1) {
									scoreLabelX = 400;
									fadeAlpha = 0;
									fadeScale = 80;
									fadingIn = true;
									resultStep = 5;
								} else {
									fadeAlpha = 0;
									// The label starts off-screen at -130 and moves 16 per frame.
									// After 34 frames it reaches 414 and is snapped back to 400.
									scoreLabelX = -130;
									resultStep++;
								}
							}

							setAnimation(11, false);
							barLayout[11][1] = 100;
							barLayout[11][2] = fadeAlpha;

							sprites[152].drawString(screenGraphics, getStringAt(468 + levelIndex), bannerX, 255, 3);

							fadeAlpha -= 25;

							disableFlag(11, false);
							break;
						case 3:
							sprites[Tables.levelBackdrops[levelIndex]].drawFrame(screenGraphics, 0, bannerX, 240, 0, 0, 0);

							sprites[152].drawString(screenGraphics, scoreLabel, scoreLabelX, 225, 3);

							if (!paused) {
								scoreLabelX += 16;
							}
							if (scoreLabelX > 400) {
								scoreLabelX = 400;
								fadeAlpha = 0;
								fadeScale = 80;
								fadingIn = true;
								resultStep++;
							}
							break;
						case 4:
							sprites[Tables.levelBackdrops[levelIndex]].drawFrame(screenGraphics, 0, bannerX, 240, 0, 0, 0);

							sprites[152].drawString(screenGraphics, scoreLabel, scoreLabelX, 225, 3);

							setAnimation(11, false);
							barLayout[11][1] = fadeScale;
							barLayout[11][2] = fadeAlpha;

							sprites[156].drawFrame(screenGraphics, 0, 400, 265, 0, 0, 0);
							disableFlag(11, false);
							if (!paused) {
								// Two-phase pulse. Rising by 12 from 0, alpha passes 125 after 11
								// frames and is capped there. Falling back by 12, it goes below
								// zero after 11 more frames. Then step 5 starts from alpha 125 at
								// scale 100.
								if (fadingIn) {
									fadeScale += 2;
									fadeAlpha += 12;
									if (fadeAlpha > 125) {
										fadeAlpha = 125;
										fadingIn = false;
									}
								} else {
									fadeScale -= 2;
									fadeAlpha -= 12;
									if (fadeAlpha < 0) {
										fadeScale = 100;
										fadeAlpha = 125;
										resultStep++;
									}
								}
							}

							sprites[155].drawString(screenGraphics, scoreText, 400, 265, 3);
							sprites[152].drawString(screenGraphics, timeText, 400, 315, 3);
							break;
						case 5:
							setAnimation(11, false);
							barLayout[11][1] = fadeScale;
							barLayout[11][2] = fadeAlpha;

							sprites[Tables.levelBackdrops[levelIndex]].drawFrame(screenGraphics, 0, bannerX, 240, 0, 0, 0);

							sprites[152].drawString(screenGraphics, scoreLabel, scoreLabelX, 225, 3);

							sprites[155].drawString(screenGraphics, scoreText, 400, 265, 3);

							// Unlike step 2, this fade stops while paused, because the decrease
							// sits behind the !paused check.
							if (!paused && (fadeAlpha -= 25) < 0) {
								fadeAlpha = 0;
								resultStep++;
							}
							disableFlag(11, false);

							sprites[152].drawString(screenGraphics, timeText, 400, 315, 3);
							break;
						case 6:
							// Step 6 hands over to screenMode 5 and releases the intro-only
							// sprites. Sprite 34 is kept when levelNumber is a multiple of 5.
							resetScroll(false, -1);
							setScreenMode(5);
							updateScroll();

							setAnimation(11, false);
							barLayout[11][2] = 255;
							disableFlag(11, false);

							if (sprites[155] != null) {
								sprites[155].release();
								sprites[155] = null;
							}
							if (sprites[156] != null) {
								sprites[156].release();
								sprites[156] = null;
							}
							if (sprites[87 + levelIndex] != null) {
								sprites[87 + levelIndex].release();
								sprites[87 + levelIndex] = null;
							}
							if (sprites[34] != null && levelNumber % 5 != 0) {
								sprites[34].release();
								sprites[34] = null;
							}
							break;
						default:
							break;
					}
				}

			} else if (screenMode != 5) {

				if (screenMode == 6 && score >= passScore) {
				}

				if (screenMode != 7) {

					if (screenMode == 6) {

						// elapsed holds the time before this frame's frameDelta is added. The
						// phases below test that earlier value.
						int elapsed = introElapsed;
						introElapsed += frameDelta;

						if (elapsed < 1000) {

							// The two frames start at the top and bottom edges and meet at the
							// centre. For example, at 500 ms the offset is 120, so they are drawn
							// at y 120 and 360.
							int offset = elapsed * 240 / 1000;

							setAnimation(11, false);
							barLayout[11][1] = 100;
							barLayout[11][2] = 90;

							sprites[36].drawFrame(screenGraphics, 1, 400, offset, 0, 0, 0);
							sprites[36].drawFrame(screenGraphics, 1, 400, 480 - offset, 0, 0, 0);

							disableFlag(11, false);

						} else if (elapsed < 2000) {

							setAnimation(11, false);
							// Over the second second, alpha falls linearly from 255 to 90, while
							// the outer ring radius grows to 400 and the inner ring is three
							// quarters of that.
							barLayout[11][2] = 255 - (elapsed - 1000) * 165 / 1000;
							int outer = (elapsed - 1000) * 400 / 1000;
							int inner = outer * 3 / 4;

							// two rings of eight stars flying outwards
							for (int i = 0; i < 8; i++) {
								int outerAngle = i * 45 * angleSteps / 360;
								// Sine values are shifted right by 8, so 256 counts as one. X is
								// stretched by 800/480 so the rings fill the wide screen rather
								// than forming a circle. The inner ring is offset by 23 degrees so
								// its stars sit between those of the outer ring.
								int outerX = (outer * sinLookup(outerAngle) >> 8) * 800 / 480;
								int outerY = outer * sinLookup(quarterAngle - outerAngle) >> 8;
								int innerAngle = (i * 45 + 23) * angleSteps / 360;
								int innerX = (inner * sinLookup(innerAngle) >> 8) * 800 / 480;
								int innerY = inner * sinLookup(quarterAngle - innerAngle) >> 8;

								sprites[24].drawPartFrame(screenGraphics, 2, 0, outerX + 400, outerY + 240, 0, 0, 0);
								sprites[24].drawPartFrame(screenGraphics, 2, 0, innerX + 400, innerY + 240, 0, 0, 0);
							}

							disableFlag(11, false);

							sprites[36].drawFrame(screenGraphics, 1, 400, 240, 0, 0, 0);

						} else if (elapsed >= 3000) {

							setScreenMode(9);
							revealedItems = 1;
							introElapsed = 0;

							boolean passed = false;

							// Pass rules by mode: mode 0 needs itemCount to reach itemTarget, mode
							// 1 needs challengeResult to be 0, and any other mode fails only when
							// score is below both passScore and goodScore.
							if (gameMode == 0) {
								if (itemCount >= itemTarget) {
									playClip(0, 9, false);
									passed = true;
								}
							} else if (gameMode == 1) {
								if (challengeResult == 0) {
									playClip(0, 9, false);
									passed = true;
								} else {
									playClip(0, 10, true);
								}
							} else if (score < passScore && score < goodScore) {
								playClip(0, 10, true);
							} else {
								playClip(0, 9, false);
								passed = true;
							}

							// Stats are saved only for modes other than 0 and 1, either after a
							// pass or when forceRecord is set. totalItems goes into slot index 377
							// and levelValue into index 7, and then the slot is saved.
							if ((passed || forceRecord) && gameMode != 0 && gameMode != 1) {
								// records level stats
								totalItems += itemCount;
								playerStats[currentSlot][377] = totalItems;
								playerStats[currentSlot][7] = levelValue;
								saveSlot(currentSlot);
							}
						}

					} else if (screenMode == 9) {

						sprites[14].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);

						// Score is split into the item part and a remainder shown as bonus. The
						// top rank needs 120% of the target's item value, so target 10 at value 50
						// gives 600.
						int itemScore = itemCount * itemValue;
						int bonusScore = score - itemScore;
						int excellentScore = itemTarget * itemValue * 120 / 100;

						screenGraphics.setColor(0);
						drawLineMirrored(screenGraphics, dividerLine[0], dividerLine[1], dividerLine[2], dividerLine[3]);

						int x = resultsPanel[0];
						int y = resultsPanel[1];
						int width = resultsPanel[2];
						int height = resultsPanel[3];
						int arcWidth = resultsPanel[4];
						int arcHeight = resultsPanel[5];
						// In rotated layouts the panel rectangle is turned a quarter turn by hand.
						// Its x becomes screenHeight - y - height, and width, height and the two
						// arc sizes swap.
						if (Config.rotated) {
							int swap = x;
							x = screenHeight - y - height;
							y = swap;
							swap = width;
							width = height;
							height = swap;
							swap = arcWidth;
							arcWidth = arcHeight;
							arcHeight = swap;
						}
						screenGraphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);

						sprites[153].drawString(screenGraphics, getStringAt(266) + " ", 190, 85, 6);
						sprites[153].drawString(screenGraphics, getStringAt(267) + " ", 190, 115, 6);
						sprites[153].drawString(screenGraphics, getStringAt(268) + " ", 190, 150, 6);

						sprites[153].setPalette(2);
						sprites[153].drawString(screenGraphics, formatMoney(itemScore), 450, 85, 10);
						sprites[153].drawString(screenGraphics, formatMoney(bonusScore), 450, 115, 10);
						sprites[153].drawString(screenGraphics, formatMoney(score), 450, 150, 10);
						sprites[153].setPalette(0);

						sprites[24].drawFrame(screenGraphics, starIconA[0], starIconA[1], starIconA[2], 0, 0, 0);
						sprites[24].drawFrame(screenGraphics, starIconB[0], starIconB[1], starIconB[2], 0, 0, 0);

						sprites[153].setPalette(2);
						sprites[153].drawString(screenGraphics, getStringAt(269) + " ", 450, 190, 10);
						// The label and the number share x 450 with different anchors, so they
						// meet at that point instead of overlapping.
						sprites[153].drawString(screenGraphics, "" + stageNumber, 450, 190, 6);
						sprites[153].setPalette(0);

						sprites[153].setPalette(1);
						sprites[153].drawString(screenGraphics, getStringAt(270) + " ", 450, 220, 10);
						sprites[153].drawString(screenGraphics, "" + itemCount, 450, 220, 6);
						sprites[153].setPalette(0);

						// once all items are shown, pulse the rank star
						if (revealedItems >= itemCount) {
							// rankPulse grows by two each frame and stays at 20. Its scale falls
							// from about 190 toward 100 (200 - 20 * 5).
							rankPulse = ++rankPulse > 20 ? 20 : ++rankPulse;

							setAnimation(11, false);
							barLayout[11][2] = 255;
							barLayout[11][1] = 200 - rankPulse * 5;

							// The rank frame is chosen from the score bands: pass to good gives 5,
							// good to excellent gives 4, and excellent or more gives 2. Mode 0
							// always uses 5. Below pass, no star is drawn.
							if (gameMode == 0) {
								sprites[36].drawFrame(screenGraphics, 5, 491, 81, 0, 0, 0);
							} else if (score >= passScore && score < goodScore) {
								sprites[36].drawFrame(screenGraphics, 5, 491, 81, 0, 0, 0);
							} else if (score >= goodScore && score < excellentScore) {
								sprites[36].drawFrame(screenGraphics, 4, 491, 81, 0, 0, 0);
							} else if (score >= excellentScore) {
								sprites[36].drawFrame(screenGraphics, 2, 491, 81, 0, 0, 0);
							}

							disableFlag(11, false);
						}

						sprites[12].drawFrame(screenGraphics, 19, titleIconPos[0], titleIconPos[1], 0, 0, 0);
						sprites[152].drawString(screenGraphics, getStringAt(265), 425, 34, 3);

						if (itemCount <= 23) {
							if (itemCount <= 12) {
								// a single centered row
								int itemX = 128 + (483 - 40 * itemCount) / 2;
								// collectedItems holds pairs of item id and palette. Ids start at
								// 201 and index Tables.itemSprites, and entries of 0 or less are
								// empty slots. revealedItems counts slots, not drawn items.
								for (int i = 0; i < Unit.collectedItems.length / 2 && i < revealedItems; i++) {
									if (Unit.collectedItems[i << 1] > 0) {
										int spriteIndex = Tables.itemSprites[Unit.collectedItems[i << 1] - 201];
										sprites[spriteIndex].setPalette(Unit.collectedItems[(i << 1) + 1]);
										sprites[spriteIndex].drawPartFrame(screenGraphics, 14, 0, itemX, 395, 0, 0, 0);
										itemX += 40;
									}
								}
							} else {
								// two rows of up to twelve items
								int shown = 0;
								for (int i = 0; i < Unit.collectedItems.length / 2 && i < revealedItems; i++) {
									if (Unit.collectedItems[i << 1] > 0) {
										if (++shown > 23) {
											break;
										}
										int rowShiftX = 0;
										int rowShiftY = 0;
										if (shown > 12) {
											rowShiftX = 20;
											rowShiftY = 40;
										}
										// Item 13 starts the second row at x 148 and y 425, moved
										// 20 right and 40 down so it sits between the icons above.
										int itemX = 128 + 40 * ((shown - 1) % 12) + rowShiftX;
										int itemY = rowShiftY + 385;
										int spriteIndex = Tables.itemSprites[Unit.collectedItems[i << 1] - 201];
										sprites[spriteIndex].setPalette(Unit.collectedItems[(i << 1) + 1]);
										sprites[spriteIndex].drawPartFrame(screenGraphics, 14, 0, itemX, itemY, 0, 0, 0);
									}
								}
							}
							// One more slot is revealed every second frame. The rank star appears
							// once revealedItems reaches itemCount.
							if (frameCount % 2 == 0 && revealedItems < Unit.collectedItems.length / 2) {
								revealedItems++;
							}
						} else {
							// too many items: group equal items and show a count for each group
							int[] groups = {-1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0};
							int groupCount = 0;
							for (int i = 0; i < Unit.collectedItems.length / 2; i++) {
								if (Unit.collectedItems[i << 1] > 0) {
									int spriteIndex = Tables.itemSprites[Unit.collectedItems[i << 1] - 201];
									int palette = Unit.collectedItems[(i << 1) + 1];
									boolean found = false;
									for (int group = 0; group < groups.length / 3; group++) {
										if (spriteIndex == groups[group * 3] && palette == groups[group * 3 + 1]) {
											groups[group * 3 + 2]++;
											found = true;
											break;
										}
									}
									if (!found) {
										for (int group = 0; group < groups.length / 3; group++) {
											if (groups[group * 3] == -1 && groups[group * 3 + 1] == -1) {
												groups[group * 3] = spriteIndex;
												groups[group * 3 + 1] = palette;
												groups[group * 3 + 2] = 1;
												groupCount++;
												break;
											}
										}
									}
								}
							}
							// Groups are spread evenly across the 483-wide strip. For example, 3
							// groups give a spacing of 120, at x 248, 368 and 488.
							int spacing = 483 / (groupCount + 1);
							int itemX = spacing + 128;
							for (int group = 0; group < groupCount; group++) {
								int spriteIndex = groups[group * 3];
								int palette = groups[group * 3 + 1];
								int count = groups[group * 3 + 2];
								String countText = "X " + count;
								sprites[spriteIndex].setPalette(palette);
								sprites[spriteIndex].drawPartFrame(screenGraphics, 14, 0, itemX, 395, 0, 0, 0);
								sprites[153].setPalette(1);
								sprites[153].drawString(screenGraphics, countText, itemX + 30, 340, 6);
								sprites[153].setPalette(0);
								itemX += spacing;
							}
						}

						// The OK button takes input only outside these states. buttonFlags[0]
						// controls the pressed look, and buttonFlags[1] is the activation that a
						// release inside the area sets.
						if (gameState != 10 && gameState != 39 && gameState != 40 && gameState != 8 && gameState != 45) {
							if (consumeTap(okButtonArea[0], okButtonArea[1], okButtonArea[2], okButtonArea[3]) && menuState != 10) {
								buttonFlags[0] = true;
							} else if (pointerDown) {
								// While the pointer is held, the pressed look follows whether it
								// is over the button. Hovering also clears soundOn[0].
								buttonFlags[0] = isPointerOver(okButtonArea[0], okButtonArea[1], okButtonArea[2], okButtonArea[3]);
								if (buttonFlags[0]) {
									soundOn[0] = false;
								}
							}
							if (consumeReleaseIn(okButtonArea[0], okButtonArea[1], okButtonArea[2], okButtonArea[3]) && menuState != 10) {
								buttonFlags[1] = true;
								buttonFlags[0] = false;
							}
						}

						sprites[15].drawFrame(screenGraphics, buttonFlags[0] ? 1 : 0, 400, 250, 0, 0, 0);
						sprites[152].drawString(screenGraphics, getStringAt(277), 400, 455, 3);
						sprites[17].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);

						// starsRecorded limits star recording to once per results screen, and it
						// is set even when no band matched. forceRecord gives two stars and is
						// cleared after use.
						if (!starsRecorded && gameMode != 1 && gameMode != 0) {
							if (score >= passScore && score < goodScore || forceRecord) {
								recordLevelStars(2);
								if (forceRecord) {
									forceRecord = false;
								}
							} else if (score >= goodScore && score < excellentScore) {
								recordLevelStars(3);
							} else if (score >= excellentScore) {
								recordLevelStars(4);
							}
							starsRecorded = true;
						}

						// Activation swaps in the results menu. Modes other than 0 and 1 at
						// levelNumber 34 or higher get the larger extended menu (48 instead of
						// 13). Mode 2 is reset to -1 first.
						if (buttonFlags[1] && menuState != 10) {
							buttonFlags[1] = false;
							rankPulse = 0;

							if (gameMode == 2) {
								gameMode = -1;
							}
							currentMenu = resultsMenu;
							currentMenuSize = 13;
							menuState = 43;

							if (gameMode != 1 && gameMode != 0 && levelNumber >= 34) {
								currentMenu = extendedResultsMenu;
								currentMenuSize = 48;
							}
							menuSelection = 0;
							setLevel(4);
							playClip(1, 18, false);
							break drawHud;
						}
					}
				}

			} else {

				sprites[15].drawFrame(screenGraphics, 7, 156, hudLeftY, 0, 0, 0);
				// The label switches to the second goal once the first star has been earned
				// (hudStage above 0).
				String goalLabel = hudStage > 0 ? getStringAt(272) : getStringAt(271);

				// hudStage runs from 0 to 4. Stage 0 counts score up until the first threshold,
				// stage 1 flies star frame 3 in, stage 2 waits for goodScore, stage 3 resets and
				// flies star frame 0, and stage 4 is done.
				switch (hudStage) {
					case 0:
						if (!paused) {
							tickScore();
						}
						// In mode 0 the first threshold is timedTarget, and in every other mode it
						// is passScore.
						if (score >= passScore && gameMode != 0 || score >= timedTarget && gameMode == 0) {
							hudStage = 1;
							resetScroll(false, 0);
							playClip(1, 27, false);
						}
						break;
					case 1: {
						if (!paused) {
							tickScore();
						}
						boolean finished = false;
						if (!paused) {
							finished = stepStarAnimation();
						}
						if (finished) {
							hudStarFrame = 0;
							hudStage = 2;
						}
						sprites[36].drawFrame(screenGraphics, 3, hudStarX, 50, 0, 0, 0);
						break;
					}
					case 2:
						if (score >= goodScore) {
							hudStage = 3;
							// Position, step and timer are reset so stepStarAnimation replays from
							// the start for the second star.
							hudStarX = 0;
							hudStarStep = 0;
							hudStarTime = 0L;
							playClip(1, 27, false);
						}
						break;
					case 3: {
						boolean finished = false;
						if (!paused) {
							finished = stepStarAnimation();
						}
						if (finished) {
							hudStarFrame = 0;
							hudStage = 4;
						}
						sprites[36].drawFrame(screenGraphics, 0, hudStarX, 50, 0, 0, 0);
						break;
					}
					default:
						break;
				}

				if (gameMode == 0) {
					if (challengeResult == -1) {
						sprites[153].drawString(screenGraphics, getStringAt(273) + ": " + formatMoney(score), 190, hudLeftY + 12, 6);

						// elapsed time as hh:mm:ss
						int elapsed = elapsedMs;
						String timeText;
						if (elapsed >= 0 && elapsed != Integer.MAX_VALUE) {
							int hours = elapsed / 3600000;
							int minutes = elapsed % 3600000 / 60000;
							int seconds = elapsed % 60000 / 1000;
							String hoursText = (hours < 10 ? "0" : "") + hours;
							String minutesText = (minutes < 10 ? "0" : "") + minutes;
							String secondsText = (seconds < 10 ? "0" : "") + seconds;
							timeText = hoursText + ":" + minutesText + ":" + secondsText;
						} else {
							timeText = "";
						}
						sprites[153].drawString(screenGraphics, timeText, 630, hudRightY + 12, 10);
					}
				} else {
					sprites[153].drawString(screenGraphics, getStringAt(273) + ": " + formatMoney(score), 190, hudLeftY + 12, 6);
					int goal = score > passScore ? goodScore : passScore;
					if (gameMode == 1) {
						String bestLabel = getStringAt(274);
						// Mode 1 shows the slot's stored best for this level, at stats index 182 +
						// levelIndex, instead of a goal.
						int best = playerStats[currentSlot][182 + levelIndex];
						sprites[153].drawString(screenGraphics, bestLabel + ": " + formatMoney(best), 630, hudRightY + 12, 10);
					} else {
						sprites[153].drawString(screenGraphics, goalLabel + ": " + formatMoney(goal), 630, hudRightY + 12, 10);
					}
				}
			}

			if (barAnimating) {
				// barTime adds up frame times, and the bar stops animating once Unit.drawBar
				// returns true.
				barTime += frameDelta;
				if (Unit.drawBar(sprites[24], 5, 396, hudLeftY + 12, 0, barTime, 1000)) {
					barAnimating = false;
				}
			}

			// The sound icon is drawn after the HUD so it stays on top. Mode 8 draws it again
			// above its overlay.
			sprites[12].drawFrame(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);

			if (screenMode == 8) {
				fillPixels(-2145246686);
				drawTiledRect(screenGraphics, 0, 0, 800, 480);
				Unit.overlayShown = true;

				int panelWidth = sprites[12].getFrameWidth(0);
				int panelHeight = sprites[12].getFrameHeight(0);
				// Panel and title are centred with a halving shift. For example, a width of 500
				// gives x 150.
				sprites[12].drawFrame(screenGraphics, 0, (800 - panelWidth) >> 1, (480 - panelHeight) >> 1, 0, 0, 0);

				int titleWidth = sprites[12].getFrameWidth(1);
				sprites[12].drawFrame(screenGraphics, 1, (800 - titleWidth) >> 1, 10, 0, 0, 0);

				sprites[152].drawString(screenGraphics, getStringAt(465), 400, 47, 3);

				Unit.label = getStringAt(466);
				Unit.labelGlyphs = sprites[152].wrapText(Unit.label, 320, false);

				final int lineSpacing = sprites[152].getLineSpacing();
				// The font's line spacing is set to 24 only for this wrapped text and restored
				// straight after, so other text keeps its spacing.
				sprites[152].lineSpacing = 24;
				sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
				sprites[152].lineSpacing = lineSpacing;

				sprites[12].drawFrame(screenGraphics, leftButtonDown[0] ? 8 : 7, 228, 420, 0, 0, 0);
				sprites[12].drawFrame(screenGraphics, rightButtonDown[0] ? 8 : 7, 416, 420, 0, 0, 0);
				sprites[152].drawString(screenGraphics, getStringAt(301), 306, 445, 3);
				sprites[152].drawString(screenGraphics, getStringAt(302), 494, 445, 3);

				sprites[17].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
				sprites[12].drawFrame(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);
			}
		}

		if (dialogActive) {
			// Runs after all drawing, so whatever updateBattle draws appears above the HUD and
			// overlays.
			updateBattle();
		}
	}
}
