/*
 * Draws a unit's status icons, selection marks, speech bubble and arm animation, and turns touches
 * on its recruit button or its own area into recruits. render picks sprite frames from the unit's
 * state, faction, combo and timers, and drives them from AnimCanvas.frame and frameDif.
 * updateRecruitButton places a tap area and a button rectangle for each state and tracks press and
 * release across calls in buttonState. Units sit in four lists headed by units and chained through
 * nextUnit. buildLine and lineCoordinate share the static ownLine, otherLine and direction.
 */
import javax.microedition.lcdui.Graphics;

// A unit on the field: its status icons, its speech bubble and its recruit button.
final class Unit
{
	/**
	 * Heads of four singly linked lists chained through nextUnit; updateRecruitButton walks all
	 * four to reach every unit.
	 */
	static Unit[] units = new Unit[4];
	public static int activeCount;
	public static int[] listSizes = new int[4];
	private boolean visible;
	private boolean bubbleShown = false;
	private int bubbleTime = 0;
	static Unit headUnit;
	static Unit tailUnit;
	static Unit lastUnit;
	static Unit hoverUnit;
	static Unit selected;
	static Unit[] unitPool;
	static int poolCount;
	static int[] slotValues = new int[40];
	Unit spouse;
	Unit partner;
	int ax;
	int ay;
	int stateTime;
	/**
	 * Index 0 is true while the button is pressed with the pointer inside it; index 1 is set on a
	 * release inside and cleared only when it leads to a recruit.
	 */
	private boolean[] buttonState = new boolean[2];
	public static Unit[] slotUnits;
	public static boolean layoutChanged;
	public static int[] laneX;
	private int combo;
	private boolean healing;
	private boolean healPending;
	private int patience;
	private boolean blinking;
	private boolean fastBlink;
	private int spouseCounter;
	private int slowCounter;
	private boolean charged;
	private boolean stopChar;
	private boolean slowChar;
	static boolean[] slotFlags = new boolean[5];
	static int[][] slotGrid;
	static int focusIndex;
	static int levelIndex;
	static int tick = 0;
	private Unit prevUnit;
	public static boolean[] typeUnlocked = new boolean[5];
	public static boolean[] variantUnlocked = new boolean[4];
	public static boolean[] bonusUnlocked = new boolean[2];
	public static boolean[] specialUnlocked = new boolean[2];
	public static boolean[] baseUnlocked = new boolean[3];
	int level;
	boolean enabled;
	private int maxLevel;
	static Unit lastTouched;
	private static boolean[] touchFlags = new boolean[2];
	private short[] bounds;
	private int bounceY;
	private static int[][] pathPoints = new int[256][2];
	private boolean alerted;
	static int spawnIndex;
	Unit nextUnit;
	private Unit linkee;
	int variant;
	int state;
	int xPos;
	int yPos;
	int slotIndex;
	int id;
	Animator sprite;
	private Animator animArms;
	private Animator bodyAnim;
	private Animator effectAnim;
	boolean placed;
	int offsetX;
	int offsetY;
	int faction;
	int moveSpeed;
	private int speedLevel;
	boolean idle;
	private static int direction;
	/**
	 * Five-entry lines filled by buildLine: four coordinates along the line, then the fixed
	 * coordinate.
	 */
	private static int[] ownLine;
	private static int[] otherLine;

	/**
	 * Draws nothing unless the unit is visible, in state 2 and has an arms animator; factions 1
	 * and 2 never draw, and faction 13 draws only once alerted.
	 */
	private void render() {
		if (visible && state == 2 && this.animArms != null) {
			if (faction != 1 && faction != 2 && (faction != 13 || alerted)) {
				// For the selected placed unit, the linked unit's frame, touch and selection mark
				// are handled before this unit's own.
				if (selected != null && selected == this && state == 2 && placed) {
					if (linkee != null) {
						if (linkee.stateTime != -1 && linkee.sprite.frame != linkee.stateTime) {
							linkee.sprite.setFrame(linkee.stateTime, -1);
						}

						int dX = linkee.xPos + linkee.offsetX; // x of character
						int dY = linkee.yPos + linkee.offsetY; // y of character

						// get arrow dX, dY
						if (linkee.ax != -1 && linkee.ay != -1) {
							dX = linkee.ax;
							dY = linkee.ay;
						}

						linkee.sendTouch(dX, dY);
						linkee.drawSelectionAt(dX, dY);
					}

					// draw this character
					if (stateTime != -1 && this.sprite.frame != stateTime) {
						this.sprite.setFrame(stateTime, -1);
					}

					int dX = this.xPos + offsetX; // x of character
					int dY = this.yPos + offsetY; // y of character

					// get arrow dX, dY
					if (ax != -1 && ay != -1) {
						dX = ax;
						dY = ay;
					}

					sendTouch(dX, dY);
					drawSelectionAt(dX, dY);
				}

				// Status icons are skipped for the selected unit, for the unit linked to the
				// selection and for faction 13, and also in game state 43 sub-state 8 or while
				// hideStatus is set.
				if (state == 2 && (selected == null || selected != null && selected != this && selected.linkee != this) && faction != 13) {
					if ((AnimCanvas.gameState != 43 || AnimCanvas.gameStateSub != 8) && !AnimCanvas.hideStatus) {
						int thoughtFrame = 25;
						int thoughtEnd = 3;
						int restFrame = 6;
						// Defaults are frame 25, end frame 3 and rest frame 6; charged, stop and
						// slow states change them, then levelIndex overrides them. Case 4 also
						// leaves charged set to true on the unit.
						if (charged) {
							thoughtFrame = 16;
							if (combo <= 1) {
								thoughtEnd = 2;
								restFrame = 16;
							}
							else if (stopChar) {
								thoughtEnd = 1;
								restFrame = 10;
							}
							else if (slowChar) {
								thoughtEnd = 1;
								restFrame = 10;
							}
						}
						else if (stopChar) {
							thoughtFrame = 8;
							thoughtEnd = 1;
							restFrame = 10;
						}
						else if (slowChar) {
							thoughtEnd = 1;
							restFrame = 10;
						}

						if (levelIndex != -1) {
							switch (levelIndex) {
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
									charged = true;
									thoughtFrame = 16;
									if (combo <= 1) {
										thoughtEnd = 2;
									}
									break;

								default:
									break;
							}
						}

						// icons are drawn from right to left, one per combo step
						int dX = this.xPos + 21;
						// Icon i is empty (frame 23) when i < 5 - combo, is the active slot when i
						// == 5 - combo, and is filled otherwise. With combo 2, icons 0 to 2 are
						// empty, icon 3 is active and icon 4 is filled. dX runs from xPos+21 down
						// to xPos-19. A combo of 0 leaves every icon empty.
						int dY = this.yPos;
						for (int i = 0; i < 5; i++) {
							int imgFrame = thoughtFrame;

							if (i < 5 - combo) {
								imgFrame = 23;
							}

							if (i == 5 - combo) {
								fastBlink = false;
								int count = AnimCanvas.frame;

								// When patience is at most 11250, the blink runs on a doubled
								// frame counter, unless the unit is charged with a combo of 1 or
								// less.
								if (patience <= 11250 && (!charged || charged && combo > 1)) {
									count = AnimCanvas.frame << 1;
									fastBlink = true;
								}

								// slowCounter gathers elapsed frame time and serves as the
								// progress value passed to drawBar.
								slowCounter += AnimCanvas.frameDif;
								// A pending heal ends once drawBar reports 1000 progress, then
								// lowers speed through adjustSpeed(-1, 0) and restarts both
								// timers. A charged unit with a combo of 1 or less ends the heal
								// at once, with no bar and no speed change.
								if (healing && healPending) {
									if (combo > 1) {
										if (drawBar(AnimCanvas.sprites[26], 0, dX, dY, 0, slowCounter, 1000)) {
											healing = false;
											healPending = false;
											adjustSpeed(-1, 0);

											spouseCounter = AnimCanvas.frame;
											slowCounter = 0;
										}
									}
									else if (charged) {
										healing = false;
										healPending = false;

										spouseCounter = AnimCanvas.frame;
										slowCounter = 0;
									}
									else if (drawBar(AnimCanvas.sprites[26], 0, dX, dY, 0, slowCounter, 1000)) {
										healing = false;
										healPending = false;
										adjustSpeed(-1, 0);

										spouseCounter = AnimCanvas.frame;
										slowCounter = 0;
									}
								}
								else {
									// start blinking every 5 seconds
									if (AnimCanvas.frame - spouseCounter >= 5000 && !blinking) {
										blinking = true;
										spouseCounter = AnimCanvas.frame;

										// Both counters restart at zero so the new blink bar
										// starts empty.
										count = 0;
										slowCounter = 0;
									}

									// When neither blink is running, the still rest frame is
									// drawn. Otherwise the bar runs over 1500, taking the fast
									// count modulo 1000 or slowCounter, and blinking stops when
									// drawBar reports it done.
									if (!blinking && !fastBlink) {
										AnimCanvas.sprites[26].draw(AnimCanvas.imgDrawer, restFrame, dX, dY, 0, 0, 0);
									}
									else if (drawBar(AnimCanvas.sprites[26], thoughtEnd, dX, dY, 0, fastBlink ? count % 1000 : slowCounter, 1500)) {
										blinking = false;
									}
								}
							}
							else {
								// For a charged unit, icon 4 (the leftmost) always shows frame 16
								// unless it is the active slot.
								if (charged && i == 4) {
									imgFrame = 16;
								}
								else if (i > 5 - combo) {
									imgFrame = 25;
									if (stopChar) {
										imgFrame = 8;
									}

									if (levelIndex != -1) {
										switch (levelIndex) {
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

								AnimCanvas.sprites[26].draw(AnimCanvas.imgDrawer, imgFrame, dX, dY, 0, 0, 0);
							}
							dX -= 10;
						}
					}
				}

				// Faction 11 in state 2 with moveSpeed 8 or 9 stops after the icons, drawing no
				// body or arms.
				if (state == 2 && faction == 11 && (moveSpeed == 8 || moveSpeed == 9)) {
					return;
				}

				if (moveSpeed == 3) {
					// This branch dereferences spouse and spouse.partner, so both must be
					// non-null. The body is lifted 60 pixels when the spouse is in state 7.
					int lift = spouse.state == 7 ? -60 : 0;

					// Effect 11 wraps only the effect animator's render, with parameters 150 and
					// 200; the body is drawn after the effect ends.
					AnimCanvas.beginEffect(11, false);
					AnimCanvas.effectParams[11][1] = 150;
					AnimCanvas.effectParams[11][2] = 200;
					this.effectAnim.x = this.xPos;
					this.effectAnim.y = this.yPos + lift;
					this.effectAnim.render();
					AnimCanvas.endEffect(11, false);

					this.bodyAnim.x = this.xPos;
					this.bodyAnim.y = this.yPos + lift;
					this.bodyAnim.render();

					// The bubble timer advances only while the game is not paused.
					if (!AnimCanvas.paused) {
						bubbleTime += AnimCanvas.frameDif;
					}

					if (this.animArms.frame != 7) {
						// The bubble times out after 6000. This drops to 4000 when the spouse is
						// in state 5, 7 or 8 with a level above 0, and to 1000 whenever the
						// spouse's partner is idle, which overrides both.
						int bubbleTimeOut = 6000;

						switch (spouse.state) {
							case 5:
							case 7:
							case 8:
								if (spouse.level > 0) {
									bubbleTimeOut = 4000;
								}
								break;

							default:
								break;
						}

						if (spouse.partner.idle) {
							bubbleTimeOut = 1000;
						}

						if (!bubbleShown) {
							// off screen unless the spouse shows the bubble
							int bubbleX = -100;
							int bubbleY = -100;
							if (spouse.state == 5 || spouse.state == 8) {
								bubbleX = this.xPos;
								bubbleY = this.yPos - 10;
							}

							// The bar still runs at -100, -100 when off screen. When it completes,
							// sound 48 plays once and bubbleShown stops further drawing while it
							// stays true.
							if (drawBar(AnimCanvas.sprites[25], 7, bubbleX, bubbleY, 0, bubbleTime, bubbleTimeOut)) {
								AnimCanvas.playSound(48);
								bubbleShown = true;
								bubbleTime = 0;
							}
						}
					}
				}
				else {
					// Unlike the selection path, each arrow coordinate replaces its own axis
					// separately.
					int dX = ax != -1 ? ax : this.xPos + offsetX;
					int dY = ay != -1 ? ay : this.yPos + offsetY;
					// speedID is 1 when alerted or fast blinking, which picks the first frame of
					// each pair. For example, moveSpeed 1 with speedLevel 7 gives frame 35 when
					// alerted and 36 otherwise.
					int speedID = !alerted && !fastBlink ? 0 : 1;

					int frameID = speedID != 0 ? 15 : 16;
					if (moveSpeed == 1 || moveSpeed == 4) {
						switch (speedLevel) {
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
					AnimCanvas.sprites[25].draw(AnimCanvas.imgDrawer, frameID, dX + 5, dY + bounceY, 0, 0, 0);

					this.animArms.x = dX + 5;
					this.animArms.y = dY + bounceY;
				}

				if (moveSpeed != 3) {
					this.animArms.render();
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
			sprite.setFrame(5, -1);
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
			ownLine = line;
			return;
		}
		otherLine = line;
	}

	/**
	 * Reads otherLine according to the static direction, and index must be 0 to 3. In every
	 * handled direction, alongLine true yields the x coordinate and false yields y; any other
	 * direction returns -1.
	 */
	private static int lineCoordinate(boolean own, int index, boolean alongLine) {
		int value = -1;
		int[] line = otherLine;
		switch (direction) {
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
		int buttonW = AnimCanvas.sprites[13].frameWidth(15) + 20;
		int buttonH = AnimCanvas.sprites[13].frameHeight(15) + 20;
		// Most states centre the tap area on an anchor x (460, laneX, shopX or towerX) and set y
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
				// later call once the unit is enabled and money covers recruitCost.
				if (baseUnlocked[1] && level < maxLevel) {
					if (AnimCanvas.isTapped(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = true;
					}
					else if (AnimCanvas.isPointerHeld()) {
						buttonState[0] = AnimCanvas.isHeldIn(button[0], button[1], buttonW, buttonH);
					}
					if (AnimCanvas.isReleasedIn(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = false;
						buttonState[1] = true;
					}
					if (buttonState[1] && enabled && AnimCanvas.money >= recruitCost(this)) {
						AnimCanvas.playSound(18);
						recruit(this, false, -1);
						buttonState[1] = false;
					}
					// Tapping the unit's own area recruits at once, without the button sound.
					if (AnimCanvas.isTapped(area[0], area[1], area[2], area[3]) && enabled && AnimCanvas.money >= recruitCost(this)) {
						recruit(this, false, -1);
					}
					// cancelTouch clears only the pressed flag, so an armed recruit stays pending.
					if (AnimCanvas.cancelTouch) {
						buttonState[0] = false;
						return;
					}
				}
				break;

			case 4:
				area[0] = laneX[slotIndex] - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 185;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = laneX[slotIndex] - 10 - 70;
				button[1] = 371;
				// Skipped when both the current and the pressed pointer x are at or left of 282,
				// when specialUnlocked[0] is false, or when the level is maxed.
				if (AnimCanvas.pointerX() <= 282 && AnimCanvas.pressX() <= 282 || !specialUnlocked[0] || level >= maxLevel) {
					break;
				}
				if (AnimCanvas.isTapped(button[0], button[1], buttonW, buttonH)) {
					buttonState[0] = true;
				}
				else if (AnimCanvas.isPointerHeld()) {
					buttonState[0] = AnimCanvas.isHeldIn(button[0], button[1], buttonW, buttonH);
					// While this button is held, every other unit in the same state, of a
					// different id and across all four lists, loses its pressed flag; next is read
					// before each check.
					if (buttonState[0]) {
						// release the buttons of the other units of this type
						for (int list = 0; list < 4; list++) {
							Unit other = units[list];
							Unit next;
							for (; other != null; other = next) {
								next = other.nextUnit;
								if (other.state == state && other.id != id) {
									other.buttonState[0] = false;
								}
							}
						}
					}
				}
				if (AnimCanvas.isReleasedIn(button[0], button[1], buttonW, buttonH)) {
					buttonState[1] = true;
					buttonState[0] = false;
				}
				if (buttonState[1] && enabled && AnimCanvas.money >= recruitCost(this)) {
					AnimCanvas.playSound(18);
					recruit(this, false, -1);
					buttonState[1] = false;
				}
				if (AnimCanvas.isTapped(area[0], area[1], area[2], area[3]) && enabled && AnimCanvas.money >= recruitCost(this)) {
					recruit(this, false, -1);
				}
				if (AnimCanvas.cancelTouch) {
					buttonState[0] = false;
					return;
				}
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				area[0] = AnimCanvas.shopX[slotIndex] - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 177;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = AnimCanvas.shopX[slotIndex] - 10 - 70;
				button[1] = 371;
				// States 5 to 9 map to typeUnlocked[0] to [4] and to the shop slot position.
				if (typeUnlocked[state - 5] && level < maxLevel) {
					if (AnimCanvas.isTapped(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = true;
					}
					else if (AnimCanvas.isPointerHeld()) {
						buttonState[0] = AnimCanvas.isHeldIn(button[0], button[1], buttonW, buttonH);
						if (buttonState[0]) {
							// release the buttons of the other units of this type
							for (int list = 0; list < 4; list++) {
								Unit other = units[list];
								Unit next;
								for (; other != null; other = next) {
									next = other.nextUnit;
									if (other.state == state && other.id != id) {
										other.buttonState[0] = false;
									}
								}
							}
						}
					}
					if (AnimCanvas.isReleasedIn(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = false;
						buttonState[1] = true;
					}
					if (buttonState[1] && enabled && AnimCanvas.money >= recruitCost(this)) {
						AnimCanvas.playSound(18);
						recruit(this, false, -1);
						buttonState[1] = false;
					}
					if (AnimCanvas.isTapped(area[0], area[1], area[2], area[3]) && enabled && AnimCanvas.money >= recruitCost(this)) {
						recruit(this, false, -1);
					}
					if (AnimCanvas.cancelTouch) {
						buttonState[0] = false;
						return;
					}
				}
				break;

			case 10:
				area[0] = AnimCanvas.towerX[0] - bounds[2] / 2;
				area[1] = 398 - bounds[3] / 2 - 217;
				area[2] = bounds[2];
				area[3] = bounds[3];
				button[0] = AnimCanvas.towerX[0] - 10 - 70;
				button[1] = 371;
				// State 10 ignores input while gameState is 42.
				if (specialUnlocked[1] && level < maxLevel && AnimCanvas.gameState != 42) {
					if (AnimCanvas.isTapped(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = true;
					}
					else if (AnimCanvas.isPointerHeld()) {
						buttonState[0] = AnimCanvas.isHeldIn(button[0], button[1], buttonW, buttonH);
					}
					if (AnimCanvas.isReleasedIn(button[0], button[1], buttonW, buttonH)) {
						buttonState[1] = true;
						buttonState[0] = false;
					}
					if (buttonState[1] && enabled && AnimCanvas.money >= recruitCost(this)) {
						AnimCanvas.playSound(18);
						recruit(this, false, -1);
						buttonState[1] = false;
					}
					if (AnimCanvas.isTapped(area[0], area[1], area[2], area[3]) && enabled && AnimCanvas.money >= recruitCost(this)) {
						recruit(this, false, -1);
					}
					if (AnimCanvas.cancelTouch) {
						buttonState[0] = false;
						return;
					}
				}
				break;

			case 11:
				// The area starts at bonusX[0] and is not centred. Its width grows 23 per level,
				// so level 2 gives 92, and level -1 counts as 0, giving 46.
				area[0] = AnimCanvas.bonusX[0];
				area[1] = 398 - bounds[3] / 2 - 157;
				area[2] = 46 + (level == -1 ? 0 : level * 23);
				area[3] = 40;
				button[0] = AnimCanvas.bonusX[0] - 10 - 70;
				button[1] = 371;
				// In game state 42, input is accepted only at tutorial step 6.
				if (baseUnlocked[0] && level < maxLevel && (AnimCanvas.gameState != 42 || AnimCanvas.gameState == 42 && AnimCanvas.tutorialStep == 6)) {
					if (AnimCanvas.isTapped(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = true;
					}
					else if (AnimCanvas.isPointerHeld()) {
						buttonState[0] = AnimCanvas.isHeldIn(button[0], button[1], buttonW, buttonH);
					}
					if (AnimCanvas.isReleasedIn(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = false;
						buttonState[1] = true;
					}
					if (buttonState[1] && enabled && AnimCanvas.money >= recruitCost(this)) {
						AnimCanvas.playSound(18);
						recruit(this, false, -1);
						buttonState[1] = false;
					}
					if (AnimCanvas.isTapped(area[0], area[1], area[2], area[3]) && enabled && AnimCanvas.money >= recruitCost(this)) {
						recruit(this, false, -1);
					}
					if (AnimCanvas.cancelTouch) {
						buttonState[0] = false;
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
				if (variantUnlocked[variant] && level < maxLevel) {
					if (AnimCanvas.isTapped(button[0], button[1], buttonW, buttonH)) {
						buttonState[0] = true;
					}
					else if (AnimCanvas.isPointerHeld()) {
						buttonState[0] = AnimCanvas.isHeldIn(button[0], button[1], buttonW, buttonH);
					}
					if (AnimCanvas.isReleasedIn(button[0], button[1], buttonW, buttonH)) {
						buttonState[1] = true;
						buttonState[0] = false;
					}
					if (buttonState[1] && enabled && AnimCanvas.money >= recruitCost(this)) {
						AnimCanvas.playSound(18);
						recruit(this, false, -1);
						buttonState[1] = false;
					}
					if (AnimCanvas.isTapped(area[0], area[1], area[2], area[3]) && enabled && AnimCanvas.money >= recruitCost(this)) {
						recruit(this, false, -1);
					}
					if (AnimCanvas.cancelTouch) {
						buttonState[0] = false;
						return;
					}
				}
				break;

			default:
				break;
		}
	}
}
