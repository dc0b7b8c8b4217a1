/*
 * Runs the game's staged loading and teardown: each call to loadStage performs one numbered step,
 * and a caller walks through the steps in sequence. Most steps share the same pattern: name a
 * resource with setResourceName, pull entries from it with getBlock or readObject, then
 * releaseResources. Level records are parsed twice from the same resource: stage 42 collects
 * sprite ids into channelStates, stage 43 uses them to choose which sprites to request, and stage
 * 45 parses the records again to build units, paths, zones and the level header. All state passes
 * through static fields, so the order matters: stage 23 must reset the counters before stages 42
 * and 45 append to them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameListener, Runnable
{
	/**
	 * This field and the sixteen int[] fields after it, through dataTable16, are filled by stage
	 * 41 from entries 0 to 16 of resource "/6", in declaration order.
	 */
	private static int[] dataTable0;
	private static int[] pixelBuffer;
	private static int[] bufferY;
	private static int[] dataTable3;
	private static int[] cellStates;
	private static int[] cursorLanes;
	private static int[] dataTable6;
	private static int[] dataTable7;
	private static int[] animFrames3;
	private static int[] dataTable9;
	private static int[] buttonBounds;
	static int[] cellColors;
	private static int[] bitmapSizes;
	static int[] cellOffsets;
	static int[] dataTable14;
	private static int[] dataTable15;
	static int[] dataTable16;
	public static int screenState;
	private static boolean fontLoaded;
	private static boolean isRunning;
	public static int currentLevelIndex;
	private static boolean paused;
	private static int[] angleTableC;
	private static int[] angleTableE;
	private static int[] bulletYTable;
	private static int[] bulletActiveTable;
	static int[] enemySpawnTable;
	static int[] levelData;
	private static int[] currentMenu;
	private static int gameMode;
	/**
	 * Marks a batched request run in progress for stages 140 and 141: it is set on the first call
	 * and then replaced by whether requests are still pending.
	 */
	private static boolean gameSpeedShift;
	/**
	 * Holds the pending count taken at the start of a stage 140 or 141 run.
	 */
	private static int playerYPosition;
	/**
	 * Number of valid entries in channelStates. Stage 23 sets it to zero, and stage 42 adds one
	 * for each level record that resolves to a value other than -1.
	 */
	private static int eventCount;
	private static int[] channelStates;
	/**
	 * Built by stage 30 from string ids 192 to 254, one per line, with the MIDlet version
	 * substituted in. Stage 46 empties it.
	 */
	private static String statusText;
	/**
	 * Holds stage 30's own copy of the wrap result for statusText. Stage 46 sets it to null.
	 */
	private static short[] fontWidths;
	private static short[] creditStyles;
	private static byte[] byteTable;
	private static int[] counterA;
	private static int[] counterB;
	private static int[] collisionTable;
	public static int currentLevel3;
	private static byte[][] levelBytes;
	public static int[][] playerStats;
	static Image backgroundImage;
	static Image overlayImage;
	private Image backBuffer;
	static boolean assetsLoaded;
	private static boolean musicOn;
	private static boolean hintsShown;
	private static boolean isInputLocked;
	static int bestScore;
	static int drawY;
	static int hudWidth;
	static int bonusCount2;
	static int timerTicks;
	static int counter;
	static int bitPos;
	static int enemyCount;
	static int cursorX;
	static int shotCount;
	private static int lastWaveTick;
	static boolean gameOver2;
	private static boolean bonusActive;
	private static int bonusTimer;
	static int allGoalsMet;
	/**
	 * Stage 23 sets this to 0, and stage 45 sets it to the level time budget in gameMode2 0.
	 */
	private static int minTime;
	/**
	 * Starts at Integer.MAX_VALUE after stage 23; in gameMode2 0, stage 45 sets it to the same
	 * value as minTime.
	 */
	private static int bestTime;
	private static int areaSize;
	static boolean hasCheered;
	private static boolean defaultFlagX;
	private static boolean[] buttonHeld;
	/**
	 * Eighteen raw blocks, one from each of resources "/44" through "/61", loaded by stage 33.
	 */
	private static byte[][] stringBytes;
	private static String[] slotNames;
	private static String currentDialogue;
	static int fadeFrames;
	private static Image titleImage;
	private static boolean[] buttonPressedFlags;
	private static boolean[] bulletAlive;
	private static boolean gameOver;
	private static boolean hasTargetY;
	private static int dpadDirection;
	private static int actionCooldown;
	private static boolean[] buttonReleasedFlags;
	private static boolean isPointerDown;
	private static boolean introDone;
	private static short[] charTable;
	private static short[][] glyphTableA;
	/**
	 * Set by stage 30 to the wrapped line count times the line height, plus 240.
	 */
	private static int flashTimer;
	private static boolean[] buttonPressed2;
	public static boolean[] achieved;
	public static boolean dialogOpen;
	private static int animationFrame;
	private static boolean[] blockedFlags;
	private static boolean[][] blockedGrid;
	private static int backgroundY;
	public static Unit currentScreen;
	static int phase;
	private static boolean aimingActive;
	private static Unit playerActor;
	private static Unit actorSlotA;
	private static Unit actorSlotB;
	private static Unit actorSlotC;
	private static Unit actorSlotD;
	private static Image[] spriteImages;
	/**
	 * Height of the first HUD image, measured after any rotation in stage 47.
	 */
	private static int columnShift;
	private static boolean cheatActive;
	private static int animFrames2;
	static int levelIndex;
	static int currentLevel4;
	private static int difficulty;
	private static int glowLevel;
	private static boolean[] bulletActive;
	private static long lastSaveTime;
	static boolean dialogActive;
	/**
	 * Stage 45 sets this to the header word 8 multiplied by 1000.
	 */
	private static int creditsScrollY;
	private static int creditsLineCount;
	private static int currentMusic;
	private static Image[] gameImages;
	public static Sprite[] sprites;
	private static boolean hasSoundQuestion;
	static int gameState;
	static int gameMode2;
	private static boolean bonusPending;
	static int connectionState;
	private static boolean featureOneUnlocked;
	static boolean engineStopped;
	private static long lastPaintMillis;
	private static MIDlet midlet;
	private long lastFrameTime;
	private static Image backBuffer2 = null;
	private static long lastFrameTime2;
	static GameCanvas instance;
	private static byte[] assetCompressedBytes;
	private static long assetTimeStampA;
	private static long rangeCode;
	private static long assetSize;
	private static String codePt = "PT";
	static boolean isTrialExpired;

	/**
	 * Performs the single load or teardown step named by p_1; ids with no case do nothing. Steps
	 * that read the current resource without naming one depend on an earlier step having opened
	 * it.
	 */
	private static void loadStage(int p_1)
	{
		switch (p_1)
		{
		case 0: // '\0'
			// Stage 0 only closes the current resource.
			releaseResources();
			break;

		case 1: // '\001'
			// Opens "/2" and leaves it open. Stages 31 and 32 read from the current resource
			// without naming one, so this step must run before them, as stage 54 does within a
			// single step.
			setResourceName("/2");
			break;

		case 40: // '('
			// Stage 40 loads the string table, sizes the animator cache for 83 entries, loads
			// settings, and then marks every one of those 83 slots with state 0.
			loadStringTable("/0");
			Animator.initCache(83);
			loadSettings();
			for (int i = 0; i < 83; i++)
				markSlot(i,  0);
			break;

		case 53: // '5'
			// Requests every non-negative id in the preload and extra lists; negative entries are
			// skipped.
			for (int i = 0; i < KeyCodeTable.keyCodes.length; i++)
			{
				int iter1;
				if ((iter1 = KeyCodeTable.keyCodes[i]) >= 0)
					setSlotState(iter1,  1, 0, 24);
			}

			for (int i = 0; i < ItemTable.itemIds.length; i++)
			{
				int iter1;
				if ((iter1 = ItemTable.itemIds[i]) >= 0)
					setSlotState(iter1,  1, 0, 24);
			}

			setSlotState(40, 1, 0, 24);
			break;

		case 31: // '\037'
			// Creates widgets 152 to 154 from the open resource. Stages 32 and 30 use them, so
			// this step must run first.
			sprites[152] = createWidget(0, 3, true, false);
			sprites[153] = createWidget(1, 31, true, false);
			sprites[154] = createWidget(2, 1, true, false);
			sprites[152].selectPalette(-1);
			break;

		case 32: // ' '
			// All three widgets share one char map object, read as entry 3.
			short[] temp6 = (short[])readObject(3);
			sprites[152].setCharMap(temp6);
			sprites[153].setCharMap(temp6);
			sprites[154].setCharMap(temp6);
			break;

		case 30: // '\036'
		{
			// Stage 30 loads the language resource, then joins strings 192 to 254 inclusive (63
			// lines). A missing string becomes an empty line, so the line count stays fixed.
			loadResource("/" + getLanguageCode(currentMusic), 0);
			statusText = "";
			for (int i = 192; i <= 254; i++)
			{
				String s;
				if ((s = getStringAt(i)) == null)
					s = "";
				statusText += s + "\n";
			}

			// formatString fills the placeholder with the JAD MIDlet-Version property.
			statusText = formatString(statusText, new String[] {
				midlet.getAppProperty("MIDlet-Version")
			});
			short[] temp20;
			// Wraps the text to a width of 700 and copies the result element by element into a new
			// array of the same length.
			fontWidths = new short[(temp20 = sprites[153].wrapText(statusText, 700, false)).length];
			for (int i = 0; i < temp20.length; i++)
				fontWidths[i] = temp20[i];

			sprites[153].textSpacing = 24;
			// Reads Sprite.wrapResult[0] straight after the wrapText call above, so the value
			// belongs to that wrap. Example: 50 lines at a line height of 30 give 50*30+240 =
			// 1740.
			flashTimer = Sprite.wrapResult[0] * sprites[153].getLineHeight() + 240;
			break;
		}

		case 33: // '!'
		{
			// Stage 33 requests slots 1 and 0. It then parses 44 from "/44" and reads block 0 of
			// each consecutive resource: iter2 = 0 gives "/44" and iter2 = 17 gives "/61".
			setSlotState(1,  1, 0, 24);
			setSlotState(0,  1, 0, 24);
			stringBytes = new byte[18][];
			int i = Integer.parseInt("/44".substring(1));
			for (int iter2 = 0; iter2 < 18; iter2++)
			{
				setResourceName("/" + (i + iter2));
				stringBytes[iter2] = getBlock(0);
			}
			break;
		}

		case 34: // '"'
		{
			setResourceName("/5");
			// Compares array references, not contents: block 2 is used only when currentMenu is
			// the angleTableC object itself; otherwise block 1.
			byte[] temp12 = getBlock(currentMenu == angleTableC ? 2 : 1);
			Image tempImg1 = Image.createImage(temp12, 0, temp12.length);
			if (Config.rotated)
				tempImg1 = Image.createImage(tempImg1, 0, 0, tempImg1.getWidth(), tempImg1.getHeight(), 5);
			titleImage = tempImg1;
			releaseResources();
			break;
		}

		case 42: // '*'
		{
			// Picks the level resource. In gameMode2 1 it is levelIndex*5+13 (levelIndex 2 gives
			// "/23"); otherwise it is currentLevel4+9 (3 gives "/12"). Stage 45 uses the same
			// formula, and the two must agree.
			if (gameMode2 == 1)
				setResourceName("/" + (levelIndex * 5 + 4 + 9));
			else
				setResourceName("/" + (currentLevel4 + 9));
			byte[] temp8;
			// A null block skips the whole parse but still releases the resource.
			if ((temp8 = getBlock(0)) != null)
			{
				int iter3 = 0;
				// The block is a run of records made of little-endian 16-bit words. Word 4, at
				// byte offset 8 of the record, gives the count of extra words, and the record is
				// that count plus 5 words long. Example: bytes 0x03,0x00 at offset 8 give an
				// 8-word, 16-byte record.
				while (iter3 < temp8.length)
				{
					int iter4 = (temp8[iter3 + 8 + 1] & 0xff) << 8 | temp8[iter3 + 8] & 0xff;
					iter4 += 5;
					int[] temp10 = new int[iter4];
					for (int iterJ = 0; iterJ < iter4; iterJ++)
					{
						// Words are read unsigned, from 0 to 65535, with no sign extension.
						temp10[iterJ] = (temp8[iter3 + 1] & 0xff) << 8 | temp8[iter3] & 0xff;
						iter3 += 2;
					}

					// Record words are remapped into parameters: [3] holds the record type (word
					// 0), [5] word 1, [0] and [1] words 2 and 3, [4] word 6, [2] word 7. Parameter
					// [6] is filled only for some types.
					int[] decodeParams = new int[10];
					decodeParams[0] = temp10[2];
					decodeParams[1] = temp10[3];
					decodeParams[2] = temp10[7];
					decodeParams[3] = temp10[0];
					decodeParams[4] = temp10[6];
					decodeParams[5] = temp10[1];
					int unitType = -1;
					// Types 201 to 220 map to unit type 2. None of them is a case below, so the
					// switch leaves that value in place.
					if ((decodeParams[3]) >= 201 && (decodeParams[3]) <= 220)
						unitType = 2;
					// Maps a record type to a unit type; any type not listed stays -1 and is
					// ignored.
					switch ((decodeParams[3]))
					{

					case 200: // 200
						unitType = 3;
						break;

					case 85: // 'U'
						unitType = 5;
						break;

					case 84: // 'T'
						unitType = 4;
						break;

					case 87: // 'W'
						unitType = 6;
						break;

					case 86: // 'V'
						unitType = 7;
						break;

					case 88: // 'X'
						unitType = 8;
						break;

					case 83: // 'S'
						unitType = 9;
						break;

					case 9: // '\t'
						unitType = -20;
						break;

					case 8: // '\b'
						unitType = -10;
						break;

					case 10: // '\n'
						unitType = 1;
						decodeParams[6] = temp10[5];
						break;

					case 23: // '\027'
						unitType = 22;
						decodeParams[6] = temp10[5];
						break;

					case 31: // '\037'
						unitType = 26;
						break;

					case 89: // 'Y'
						unitType = 10;
						break;

					case 90: // 'Z'
						unitType = 16;
						break;

					case 91: // '['
						unitType = 12;
						break;

					case 97: // 'a'
						unitType = 21;
						decodeParams[6] = temp10[5];
						break;

					case 100: // 'd'
						unitType = 11;
						decodeParams[6] = temp10[5];
						break;

					case 99: // 'c'
						unitType = 24;
						decodeParams[6] = temp10[5];
						break;

					default:
						break;
					}
					int resolved;
					// The && short-circuit means resolveTableValue is never called for unmapped
					// types, and a result of -1 is not stored.
					if (unitType != -1 && (resolved = Unit.resolveTableValue(unitType, decodeParams)) != -1)
						channelStates[eventCount++] = resolved;
				}
			}
			releaseResources();
			break;
		}

		case 41: // ')'
			setResourceName("/6");
			// Entries 0 to 16 are read in order into the seventeen tables and cast to int[]; the
			// resource is released only after all of them are read.
			dataTable0 = (int[])readObject(0);
			pixelBuffer = (int[])readObject(1);
			bufferY = (int[])readObject(2);
			dataTable3 = (int[])readObject(3);
			cellStates = (int[])readObject(4);
			cursorLanes = (int[])readObject(5);
			dataTable6 = (int[])readObject(6);
			dataTable7 = (int[])readObject(7);
			animFrames3 = (int[])readObject(8);
			dataTable9 = (int[])readObject(9);
			buttonBounds = (int[])readObject(10);
			cellColors = (int[])readObject(11);
			bitmapSizes = (int[])readObject(12);
			cellOffsets = (int[])readObject(13);
			dataTable14 = (int[])readObject(14);
			dataTable15 = (int[])readObject(15);
			dataTable16 = (int[])readObject(16);
			releaseResources();
			break;

		case 151:
			// Stage 153 unloads exactly these sprites under the same fadeFrames and currentLevel4
			// tests. Both stages must see the same values, or a sprite is left loaded or is never
			// requested.
			setSlotState(4,  1, 0, 24);
			setSlotState(10,  1, 0, 24);
			if (fadeFrames == 41 || fadeFrames == 42)
			{
				setSlotState(18,  1, 0, 24);
				setSlotState(11,  1, 0, 24);
			}
			if (currentLevel4 % 5 != 0)
				setSlotState(34,  1, 0, 24);
			if (fadeFrames == 43 || fadeFrames == 44)
				setSlotState(13,  1, 0, 24);
			break;

		case 6: // '\006'
			setResourceName("/7");
			break;

		case 39: // '\''
		{
			// Stage 39 resets currentLevel3 to slot 0 before loading slots 0 to 3, so later steps
			// start from the first slot.
			currentLevel3 = 0;
			for (int iter5 = 0; iter5 < 4; iter5++)
				loadSlot2(iter5);

		}
		break;

		case 49: // '1'
		{
			setResourceName("/5");
			// Background block is 8+levelIndex; levelIndex 3 reads block 11.
			byte[] temp15 = getBlock(8 + levelIndex);
			Image tempImg2 = Image.createImage(temp15, 0, temp15.length);
			if (Config.rotated)
				tempImg2 = Image.createImage(tempImg2, 0, 0, tempImg2.getWidth(), tempImg2.getHeight(), 5);
			backgroundImage = tempImg2;
			releaseResources();
		}
		break;

		case 43: // '+'
		{
			setResourceName("/5");
			// In gameModes 41 and 42, block 7 becomes overlayImage; otherwise block 8+levelIndex
			// replaces backgroundImage.
			int iter7 = gameMode == 41 || gameMode == 42 ? 7 : 8 + levelIndex;
			byte[] temp17 = getBlock(iter7);
			Image tempImg3 = Image.createImage(temp17, 0, temp17.length);
			if (Config.rotated)
				tempImg3 = Image.createImage(tempImg3, 0, 0, tempImg3.getWidth(), tempImg3.getHeight(), 5);
			if (gameMode == 41 || gameMode == 42)
				overlayImage = tempImg3;
			else
				backgroundImage = tempImg3;
			releaseResources();
			// Spawn entries are groups of 4 ints: level, base-sprite index, palette, and a fourth
			// value not used here. Example: with currentLevel4 3, entry {3,2,1,x} links
			// Tables.baseSprites[2] with palette 1. The link arrays hold 8 entries.
			int[] temp18 = enemySpawnTable;
			if (gameMode2 == 1)
				temp18 = Unit.altSpawnTable;
			int[] linkedSprites = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int[] linkedPalettes = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int linkedCount = 0;
			for (int entry = 0; entry < temp18.length / 4; entry++)
			{
				boolean flag2;
				if (gameMode2 == 1)
					flag2 = levelIndex == temp18[entry << 2];
				else
					flag2 = currentLevel4 == temp18[entry << 2];
				if (flag2)
				{
					linkedSprites[linkedCount] = Tables.baseSprites[temp18[(entry << 2) + 1]];
					linkedPalettes[linkedCount] = temp18[(entry << 2) + 2];
					linkedCount++;
				}
			}

			// Resets the spawn cursor and queue before units are created in stage 45.
			dialogActive = false;
			Unit.spawnIndex = 0;
			Unit.queue = new int[10];
			// Scans sprite ids 12 to 149 and decides for each whether to request it and with which
			// palette mask.
			for (int spriteId = 12; spriteId < 150; spriteId++)
			{
				int needed = 0;
				int palettes = 1;
				int baseId = 0;
				boolean isAlt = false;
				boolean isBase = false;
				// A base sprite starts with an empty mask (0); an alt sprite keeps bit 0 (1). At
				// each table index the base match is tested before the alt match.
				for (int tableIdx = 0; tableIdx < Tables.baseSprites.length; tableIdx++)
				{
					if (spriteId == Tables.baseSprites[tableIdx])
					{
						isBase = true;
						baseId = spriteId;
						palettes = 0;
						break;
					}
					if (spriteId == Tables.altSprites[tableIdx])
					{
						isAlt = true;
						baseId = Tables.baseSprites[tableIdx];
						break;
					}
				}

				// A base or alt sprite with no link for this level is skipped entirely, which also
				// bypasses the bullet and channelStates checks below.
				if (isBase || isAlt)
				{
					for (int linkIdx = 0; linkIdx < linkedCount; linkIdx++)
						if (baseId == linkedSprites[linkIdx])
						{
							needed = 1;
							// Each link adds its palette bit; palette 2 adds 4, so links with
							// palettes 0 and 2 give a mask of 5.
							palettes |= 1 << linkedPalettes[linkIdx];
						}

					if (needed == 0)
						continue;
				}
				// In gameModes 41 and 42, alt sprites are dropped even when linked.
				if ((gameMode == 41 || gameMode == 42) && isAlt)
					needed = 0;
				// This only clears the flag; the bulletActiveTable and channelStates checks below
				// can still set it again.
				if (gameMode2 == 2 && (spriteId == 13 || spriteId == 37))
					needed = 0;
				// Ids 87 to 93 are never requested here; stage 54 creates 87+levelIndex on its
				// own.
				if (spriteId >= 87 && spriteId <= 93)
					continue;
				// Sprite 34 is forced on when currentLevel4 is a multiple of 5 (0, 5, 10...) or in
				// gameModes 42 and 44.
				if (spriteId == 34 && (currentLevel4 % 5 == 0 || gameMode == 42 || gameMode == 44))
					needed = 1;
				// The loop condition stops each search as soon as the sprite is needed.
				for (int idx = 0; idx < bulletActiveTable.length && needed == 0; idx++)
					if (spriteId == bulletActiveTable[idx])
						needed = 1;

				// channelStates comes from stage 42, which must have run for this level.
				for (int idx = 0; idx < eventCount && needed == 0; idx++)
					if (spriteId == channelStates[idx])
						needed = 1;

				// These cases replace the mask built from links. Sprite 41 and sprites 80 to 83
				// take a single bit from saved stats 36 and 32 to 35; a stat of 2 gives 4, and a
				// negative stat gives 1.
				if (gameMode != 41 && gameMode != 42)
					switch (spriteId)
					{
					case 23: // '\027'
					case 29: // '\035'
						palettes = 3;
						break;

					case 31: // '\037'
						palettes = 7;
						break;

					case 41: // ')'
						palettes = playerStats[currentLevel3][36] >= 0 ? 1 << playerStats[currentLevel3][36] : 1;
						break;

					case 80: // 'P'
						palettes = playerStats[currentLevel3][32] >= 0 ? 1 << playerStats[currentLevel3][32] : 1;
						break;

					case 81: // 'Q'
						palettes = playerStats[currentLevel3][33] >= 0 ? 1 << playerStats[currentLevel3][33] : 1;
						break;

					case 82: // 'R'
						palettes = playerStats[currentLevel3][34] >= 0 ? 1 << playerStats[currentLevel3][34] : 1;
						break;

					case 83: // 'S'
						palettes = playerStats[currentLevel3][35] >= 0 ? 1 << playerStats[currentLevel3][35] : 1;
						break;
					}
				else
					switch (spriteId)
					{
					case 28: // '\034'
					case 30: // '\036'
					case 27: // '\033'
					case 36: // '$'
					case 38: // '&'
					case 35: // '#'
					case 33: // '!'
					case 32: // ' '
					case 22: // '\026'
					case 23: // '\027'
					case 17: // '\021'
					case 29: // '\035'
						needed = 0;
						break;

					case 31: // '\037'
					case 41: // ')'
						palettes = 7;
						break;

					case 80: // 'P'
					case 81: // 'Q'
					case 82: // 'R'
					case 83: // 'S'
						palettes = 3;
						break;
					}
				if (needed != 0)
					setSlotState(spriteId, palettes, 0, 24);
			}
			// Slot 0 is requested whatever the level.
			setSlotState(0,  1, 0, 24);
		}
		break;

		case 45: // '-'
		{
			// Stage 45 clears unit state and counters before parsing the level, so the units
			// created below do not mix with earlier ones.
			gameState = -1;
			Unit.reset();
			Unit.clearOccupancy();
			Unit.loadStars();
			Unit.playerUnit = null;
			Unit.enemyUnit = null;
			Unit.hovered = null;
			Unit.focusUnit2 = null;
			creditsLineCount = 0;
			bitPos = 0;
			enemyCount = 0;
			allGoalsMet = 0;
			lastWaveTick = 0;
			counter = 0;
			// The timer is 100000 when cheatActive is set; otherwise it is the saved value at stat
			// 7 when that is non-zero, or else 0.
			if (cheatActive)
				timerTicks = 100000;
			else
			if (playerStats[currentLevel3][7] != 0)
				timerTicks = playerStats[currentLevel3][7];
			else
				timerTicks = 0;
			shotCount = 0;
			hasCheered = false;
			if (gameMode2 == 1)
				setResourceName("/" + (levelIndex * 5 + 4 + 9));
			else
				setResourceName("/" + (currentLevel4 + 9));
			byte[] temp23;
			if ((temp23 = getBlock(0)) != null)
			{
				int iter9 = 0;
				while (iter9 < temp23.length)
				{
					// Uses the same record framing as stage 42: word 4 plus 5 words per record.
					int iter10 = (temp23[iter9 + 8 + 1] & 0xff) << 8 | temp23[iter9 + 8] & 0xff;
					iter10 += 5;
					int[] temp25 = new int[iter10];
					for (int xx = 0; xx < iter10; xx++)
					{
						temp25[xx] = (temp23[iter9 + 1] & 0xff) << 8 | temp23[iter9] & 0xff;
						iter9 += 2;
					}

					int[] decodeParams = new int[10];
					decodeParams[0] = temp25[2];
					decodeParams[1] = temp25[3];
					decodeParams[2] = temp25[7];
					decodeParams[3] = temp25[0];
					decodeParams[4] = temp25[6];
					decodeParams[5] = temp25[1];
					int unitType = -1;
					// A type-101 record becomes a zone of 4 ints: x = word2+word6, y =
					// word3+word7, then words 8 and 9. Each word is cast to short first, so 65526
					// (-10) plus 20 gives 10. The continue skips unit creation for zone records.
					if (decodeParams[3] == 101 && Unit.zoneCount < Unit.zones.length)
					{
						Unit.zones[Unit.zoneCount << 2] = (short)temp25[2] + (short)temp25[6];
						Unit.zones[(Unit.zoneCount << 2) + 1] = (short)temp25[3] + (short)temp25[7];
						Unit.zones[(Unit.zoneCount << 2) + 2] = temp25[8];
						Unit.zones[(Unit.zoneCount << 2) + 3] = temp25[9];
						Unit.zoneCount++;
						continue;
					}
					// Types 8 and 9 carry a link id in word 8, and type 9 also sets the gate
					// target from word 9.
					int linkId = -1;
					if ((decodeParams[3]) == 9 || (decodeParams[3]) == 8)
					{
						linkId = temp25[8];
						if ((decodeParams[3]) == 9)
							Unit.gateTarget = temp25[9];
					}
					// A type-6 record stores a waypoint. Words 2 and 3 are sign-extended by hand:
					// 65535 becomes -1 and 32767 stays as it is. Unit.layoutMode serves as the
					// waypoint counter.
					if ((decodeParams[3]) == 6)
					{
						int wx = temp25[2];
						int wy = temp25[3];
						if (wx > 32767)
							wx -= 0x10000;
						if (wy > 32767)
							wy -= 0x10000;
						Unit.waypoints[Unit.layoutMode][0] = wx;
						Unit.waypoints[Unit.layoutMode][1] = wy;
						Unit.waypoints[Unit.layoutMode][2] = temp25[1];
						Unit.layoutMode++;
					} else
					if ((decodeParams[3]) == 7)
					{
						switch (temp25[14])
						{
						case 0: // '\0'
							Unit.pathsA[Unit.tick][0] = temp25[8];
							Unit.pathsA[Unit.tick][1] = temp25[9];
							Unit.pathsA[Unit.tick][2] = temp25[10];
							Unit.pathsA[Unit.tick][3] = temp25[11];
							Unit.pathsA[Unit.tick][4] = temp25[12];
							Unit.pathsA[Unit.tick][5] = temp25[13];
							Unit.pathsA[Unit.tick][6] = temp25[1];
							Unit.pathsA[Unit.tick][7] = temp25[15];
							Unit.tick++;
							break;

						case 1: // '\001'
							Unit.pathsB[Unit.pathCountB][0] = temp25[8];
							Unit.pathsB[Unit.pathCountB][1] = temp25[9];
							Unit.pathsB[Unit.pathCountB][2] = temp25[10];
							Unit.pathsB[Unit.pathCountB][3] = temp25[11];
							Unit.pathsB[Unit.pathCountB][4] = temp25[12];
							Unit.pathsB[Unit.pathCountB][5] = temp25[13];
							Unit.pathsB[Unit.pathCountB][6] = temp25[1];
							Unit.pathsB[Unit.pathCountB][7] = temp25[15];
							Unit.pathCountB++;
							break;

						case 2: // '\002'
							Unit.pathsC[Unit.difficulty][0] = temp25[8];
							Unit.pathsC[Unit.difficulty][1] = temp25[9];
							Unit.pathsC[Unit.difficulty][2] = temp25[10];
							Unit.pathsC[Unit.difficulty][3] = temp25[11];
							Unit.pathsC[Unit.difficulty][4] = temp25[12];
							Unit.pathsC[Unit.difficulty][5] = temp25[13];
							Unit.pathsC[Unit.difficulty][6] = temp25[1];
							Unit.difficulty++;
							break;

						case 3: // '\003'
							Unit.pathD[0] = temp25[8];
							Unit.pathD[1] = temp25[9];
							Unit.pathD[2] = temp25[10];
							Unit.pathD[3] = temp25[11];
							Unit.pathD[4] = temp25[12];
							Unit.pathD[5] = temp25[13];
							Unit.pathD[6] = temp25[1];
							break;

						case 4: // '\004'
							Unit.pathE[0] = temp25[8];
							Unit.pathE[1] = temp25[9];
							Unit.pathE[2] = temp25[10];
							Unit.pathE[3] = temp25[11];
							Unit.pathE[4] = temp25[12];
							Unit.pathE[5] = temp25[13];
							Unit.pathE[6] = temp25[1];
							break;

						case 5: // '\005'
							Unit.pathF[0] = temp25[8];
							Unit.pathF[1] = temp25[9];
							Unit.pathF[2] = temp25[10];
							Unit.pathF[3] = temp25[11];
							Unit.pathF[4] = temp25[12];
							Unit.pathF[5] = temp25[13];
							Unit.pathF[6] = temp25[1];
							break;

						case 6: // '\006'
							Unit.dataTable5[0] = temp25[8];
							Unit.dataTable5[1] = temp25[9];
							Unit.dataTable5[2] = temp25[10];
							Unit.dataTable5[3] = temp25[11];
							Unit.dataTable5[4] = temp25[12];
							Unit.dataTable5[5] = temp25[13];
							Unit.dataTable5[6] = temp25[1];
							break;

						case 7: // '\007'
							Unit.pathH[0] = temp25[8];
							Unit.pathH[1] = temp25[9];
							Unit.pathH[2] = temp25[10];
							Unit.pathH[3] = temp25[11];
							Unit.pathH[4] = temp25[12];
							Unit.pathH[5] = temp25[13];
							Unit.pathH[6] = temp25[1];
							break;
						}
					} else
					if ((decodeParams[3]) == 98)
					{
						// The type-98 record is the level header. For example, word 8 = 60 gives
						// 60000, and in gameMode2 0 that gives minTime = bestTime = 60000*5/2 =
						// 150000 and areaSize = cursorX*hudWidth.
						creditsScrollY = temp25[8] * 1000;
						bestScore = temp25[9];
						drawY = temp25[10];
						hudWidth = temp25[11];
						bonusCount2 = temp25[12];
						cursorX = temp25[13];
						if (gameMode2 == 0)
						{
							minTime = bestTime = creditsScrollY * 5 / 2;
							areaSize = cursorX * hudWidth;
						}
						if (gameMode2 == 1 || gameMode2 == 0)
						{
							// gridBuffer is 400 in gameMode2 0 and 1; otherwise it is cursorX*4,
							// so cursorX 6 gives 24.
							Unit.gridBuffer = new int[400];
						} else
						{
							Unit.gridBuffer = new int[cursorX << 1 << 1];
						}
						if (levelIndex == 5)
							Unit.laneUnits = new Unit[cursorX];
						if (gameMode2 != 1 && gameMode2 != 0)
						{
							// Each of the 5 upgrade slots starts from saved stat 37+slot, and
							// 0xffff means no override. Flag 3 on a level of 2 or less sets the
							// upgrade flag and lifts a negative level to 0; flag 0 lifts a
							// negative level to 0. Example: level -1 with flag 3 gives flag true,
							// level 0.
							for (int slot = 0; slot < 5; slot++)
							{
								Unit.upgradeLevels[slot] = playerStats[currentLevel3][slot + 37];
								int flag;
								if ((flag = temp25[slot + 14]) != 0xffff)
									if (flag == 3 && Unit.upgradeLevels[slot] <= 2)
									{
										Unit.upgradeFlags[slot] = true;
										Unit.upgradeLevels[slot] = Unit.upgradeLevels[slot] <= 0 ? 0 : Unit.upgradeLevels[slot];
									} else
									if (flag == 0 && Unit.upgradeLevels[slot] < 0)
										Unit.upgradeLevels[slot] = flag;
							}

							// Stars are collected only after the upgrade levels above have been
							// set.
							Unit.starsCollected = Unit.collectStars(true);
							dpadDirection = temp25[19];
							actionCooldown = temp25[20];
							// In words 19 and 20, 0xffff means absent; any other value turns on
							// gameOver or hasTargetY. Stage 23 clears both.
							if (dpadDirection != 0xffff)
								gameOver = true;
							if (actionCooldown != 0xffff)
								hasTargetY = true;
						}
					}
					// Adds extra parameters for some types; type 84 takes word 11 rather than word
					// 10 as parameter 9.
					switch (decodeParams[3])
					{
					case 83: // 'S'
					case 84: // 'T'
					case 85: // 'U'
					case 86: // 'V'
					case 87: // 'W'
					case 88: // 'X'
						decodeParams[7] = temp25[8];
						decodeParams[8] = temp25[9];
						decodeParams[9] = (decodeParams[3]) != 84 ? temp25[10] : temp25[11];
						break;

					case 89: // 'Y'
					case 100: // 'd'
						decodeParams[7] = temp25[8];
						decodeParams[8] = (decodeParams[3]) != 89 ? 0 : temp25[9];
						break;

					default:
						break;
					}
					if ((decodeParams[3]) >= 201 && (decodeParams[3]) <= 220)
						unitType = 2;
					// Uses the same type mapping as stage 42, with extra per-type parameters.
					// Outside gameMode2 0 and 1, types 85, 87, 86, 88 and 83 call markEntries with
					// indices 0 to 4.
					switch ((decodeParams[3]))
					{

					case 200: // 200
						decodeParams[2] = 1;
						decodeParams[7] = temp25[8];
						unitType = 3;
						break;

					case 85: // 'U'
						unitType = 5;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(0);
						break;

					case 84: // 'T'
						// The type-84 variant is word 10 when word 6 is 9; otherwise it is word6 %
						// 3, so 7 gives 1.
						if ((decodeParams[3]) == 84 && temp25[6] == 9)
							decodeParams[6] = temp25[10];
						else
							decodeParams[6] = temp25[6] % 3;
						unitType = 4;
						break;

					case 87: // 'W'
						unitType = 6;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(1);
						break;

					case 86: // 'V'
						unitType = 7;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(2);
						break;

					case 88: // 'X'
						unitType = 8;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(3);
						break;

					case 83: // 'S'
						unitType = 9;
						if (gameMode2 != 1 && gameMode2 != 0)
							Unit.markEntries(4);
						break;

					case 9: // '\t'
						unitType = -20;
						break;

					case 8: // '\b'
						unitType = -10;
						break;

					case 10: // '\n'
						unitType = 1;
						decodeParams[6] = temp25[5];
						break;

					case 23: // '\027'
						unitType = 22;
						decodeParams[7] = temp25[8];
						decodeParams[6] = temp25[5];
						decodeParams[9] = temp25[9];
						break;

					case 31: // '\037'
						unitType = 26;
						break;

					case 89: // 'Y'
						decodeParams[2] = 1;
						unitType = 10;
						decodeParams[9] = temp25[10];
						break;

					case 90: // 'Z'
						decodeParams[2] = 1;
						unitType = 16;
						break;

					case 91: // '['
						decodeParams[2] = 1;
						unitType = 12;
						break;

					case 97: // 'a'
						unitType = 21;
						decodeParams[6] = temp25[5];
						break;

					case 100: // 'd'
						unitType = 11;
						decodeParams[6] = temp25[5];
						decodeParams[9] = temp25[9];
						break;

					case 99: // 'c'
						unitType = 24;
						decodeParams[6] = temp25[5];
						break;

					default:
						break;
					}
					// Unit type 1 (record 10) is only used by stage 42 to request sprites, so no
					// unit is created for it here. The negative types for records 8 and 9 are
					// still created, with their link id.
					if (unitType != -1 && unitType != 1)
					{
						Unit tempUnit = Unit.createUnit(unitType, decodeParams, linkId);
						if (unitType == 4)
						{
							// Type-4 units are also stored in taggedUnits at the index in word 9,
							// and their variant is set by the same rule used for parameter 6.
							Unit.taggedUnits[temp25[9]] = tempUnit;
							if (temp25[6] == 9)
								Unit.taggedUnits[temp25[9]].variant = temp25[10];
							else
								Unit.taggedUnits[temp25[9]].variant = temp25[6] % 3;
						}
					}
				}

			}
			// finishLoading runs only after every record has been turned into a unit.
			releaseResources();
			Unit.finishLoading();
			// Sets game state 1 in gameMode2 0, 1 or 2, or on level 0 while featureOneUnlocked is
			// false; bonusPending is set in every case.
			if (gameMode2 == 0 || gameMode2 == 1 || !featureOneUnlocked && currentLevel4 == 0 || gameMode2 == 2)
				setGameState(1);
			bonusPending = true;
		}
		break;

		case 46: // '.'
			// Stage 46 reloads the language resource with mode 1 and clears the text built by
			// stage 30.
			loadResource("/" + getLanguageCode(currentMusic), 1);
			statusText = "";
			fontWidths = null;
			break;

		case 47: // '/'
		{
			setResourceName("/5");
			// Loads the four HUD images at the indices in Tables.hudImages. columnShift is read
			// after the optional rotation, so it reflects the image as it will be drawn.
			for (int iter12 = 0; iter12 < 4; iter12++)
			{
				byte[] temp14 = getBlock(Tables.hudImages[iter12]);
				spriteImages[iter12] = Image.createImage(temp14, 0, temp14.length);
				if (Config.rotated)
					spriteImages[iter12] = Image.createImage(spriteImages[iter12], 0, 0, spriteImages[iter12].getWidth(), spriteImages[iter12].getHeight(), 5);
			}

			columnShift = spriteImages[0].getHeight();
			releaseResources();
			// The HUD step then requests a fixed set of sprites; sprite 6 gets mask 3.
			setSlotState(6,  3, 0, 24);
			setSlotState(7,  1, 0, 24);
			setSlotState(39,  1, 0, 24);
			setSlotState(12,  1, 0, 24);
			setSlotState(41,  1, 0, 24);
			setSlotState(8,  1, 0, 24);
			setSlotState(9,  1, 0, 24);
			setSlotState(10,  1, 0, 24);
			setSlotState(11,  1, 0, 24);
			setSlotState(15,  1, 0, 24);
			setSlotState(3,  1, 0, 24);
			setSlotState(17,  1, 0, 24);
			setSlotState(85, 1, 0, 24);
		}
		break;

		case 48: // '0'
			prepareLevelAssets();
			break;

		case 50: // '2'
			// Stage 50 runs System.gc only when Config.forceGc is set, and always yields the
			// thread.
			if (Config.forceGc)
				System.gc();
			Thread.yield();
			break;

		case 51: // '3'
		{
			// Collects links the same way as stage 43, but unlinked base and alt sprites are not
			// skipped. A fixed list is forced on instead, and 23, 29 and 80 to 83 get mask 3 while
			// 31 gets 7.
			int[] temp24 = enemySpawnTable;
			if (gameMode2 == 1)
				temp24 = Unit.altSpawnTable;
			int[] linkedSprites = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int[] linkedPalettes = {
				-1, -1, -1, -1, -1, -1, -1, -1
			};
			int linkedCount = 0;
			for (int entry = 0; entry < temp24.length / 4; entry++)
			{
				boolean flag2;
				if (gameMode2 == 1)
					flag2 = levelIndex == temp24[entry << 2];
				else
					flag2 = currentLevel4 == temp24[entry << 2];
				if (flag2)
				{
					linkedSprites[linkedCount] = Tables.baseSprites[temp24[(entry << 2) + 1]];
					linkedPalettes[linkedCount] = temp24[(entry << 2) + 2];
					linkedCount++;
				}
			}

			for (int spriteId = 12; spriteId < 150; spriteId++)
			{
				int palettes = 1;
				int needed = 0;
				int baseId = 0;
				boolean isBase = false;
				boolean isAlt = false;
				for (int tableIdx = 0; tableIdx < Tables.baseSprites.length; tableIdx++)
				{
					if (spriteId == Tables.baseSprites[tableIdx])
					{
						isBase = true;
						baseId = spriteId;
						palettes = 0;
						break;
					}
					if (spriteId == Tables.altSprites[tableIdx])
					{
						isAlt = true;
						baseId = Tables.baseSprites[tableIdx];
						break;
					}
				}

				if (isBase || isAlt)
				{
					for (int linkIdx = 0; linkIdx < linkedCount; linkIdx++)
						if (baseId == linkedSprites[linkIdx])
						{
							needed = 1;
							palettes |= 1 << linkedPalettes[linkIdx];
						}

				}
				if (spriteId == 17 || spriteId == 22 || spriteId == 23 || spriteId == 27 || spriteId == 28 || spriteId == 29 || spriteId == 30 || spriteId == 31 || spriteId == 33 || spriteId == 32 || spriteId == 36 || spriteId == 38 || spriteId == 35)
					needed = 1;
				if (spriteId == 29 || spriteId == 23 || spriteId == 80 || spriteId == 81 || spriteId == 82 || spriteId == 83)
				{
					palettes = 3;
				} else
				if (spriteId == 31)
				{
					palettes = 7;
				}
				if (needed != 0)
					setSlotState(spriteId, palettes, 0, 24);
			}

			setSlotState(11,  1, 0, 24);
		}
		break;

		case 54: // '6'
		{
			// Stage 54 does nothing outside gameModes 43 and 44. Sprite 87+levelIndex comes from
			// "/7", so levelIndex 2 fills sprites[89], one of the ids stage 43 never requests.
			if (gameMode != 43 && gameMode != 44)
				break;
			setResourceName("/2");
			sprites[155] = createWidget(4, 1, true, false);
			sprites[156] = createWidget(5, 1, true, false);
			short[] temp26 = (short[])readObject(3);
			sprites[155].setCharMap(temp26);
			releaseResources();
			setResourceName("/7");
			sprites[87 + levelIndex] = createWidget(87 + levelIndex, 1, true, false);
			releaseResources();
		}
		break;

		case 52: // '4'
		{
			// Unloads every loaded base or alt sprite below id 150. After an unload the slot is
			// null, so later table matches for the same id skip it.
			for (int i = 0; i < 150; i++)
			{
				for (int iter18 = 0; iter18 < Tables.baseSprites.length; iter18++)
				{
					if ((i != Tables.baseSprites[iter18] && i != Tables.altSprites[iter18]) || sprites[i] == null)
						continue;
					sprites[i].unload();
					sprites[i] = null;
				}

			}

			// Also unloads 13 and 37, the two ids stage 43 can drop in gameMode2 2.
			if (sprites[13] != null)
			{
				sprites[13].unload();
				sprites[13] = null;
			}
			if (sprites[37] != null)
			{
				sprites[37].unload();
				sprites[37] = null;
			}
			break;
		}

		case 145:
		{
			// Creates the map when the slot is missing, loads it, and writes it back only when
			// currentDialogue is non-empty.
			if (!slotExists(currentLevel3))
				initMap(currentLevel3);
			loadSlot2(currentLevel3);
			if (currentDialogue.length() > 0)
				saveSlot(currentLevel3);
			break;
		}

		case 140:
		{
			// The first call records the pending count. Each call then stores whether flushSlots
			// left work, so the caller repeats stage 140 until gameSpeedShift is false. Stage 141
			// uses the same flag, so the two runs must not overlap.
			if (!gameSpeedShift)
			{
				gameSpeedShift = true;
				playerYPosition = countActiveSlots();
				new StringBuffer().append("[0/").append(playerYPosition).append("] - EXECUTE SPRITE REQUESTS");
			}
			gameSpeedShift = flushSlots();
			break;
		}

		case 142:
		{
			setSlotState(34,  1, 0, 24);
			setSlotState(13,  1, 0, 24);
			setSlotState(25,  1, 0, 24);
			setSlotState(16,  1, 0, 24);
			setSlotState(18,  1, 0, 24);
			setSlotState(19,  1, 0, 24);
			setSlotState(10,  1, 0, 24);
			setSlotState(11,  1, 0, 24);
			setSlotState(41,  1, 0, 24);
			setSlotState(5,  1, 0, 24);
			break;
		}

		case 143:
		{
			// Adds the number of non-empty names among the 3 slots to animationFrame, which stage
			// 23 resets to 0.
			for (int i = 0; i < 3; i++)
				if (slotNames[i].length() > 0)
					animationFrame++;

			if (animationFrame > 0)
			{
				// The count is saved in stat 375 of slot 0; then slots 1 to currentLevel3 are
				// saved as well.
				playerStats[0][375] = animationFrame;
				saveSlot(0);
				if (currentLevel3 > 0)
				{
					for (int i = 1; i <= currentLevel3; i++)
						saveSlot(i);
				}
			}
			break;
		}

		case 150:
		{
			// In fadeFrames 41 and 42, stage 150 only loads overlay block 7. Otherwise it shows
			// pages 12, 17, 15 and 20, which stage 152 later unloads under the same test.
			if (fadeFrames == 41 || fadeFrames == 42)
			{
				setResourceName("/5");
				byte[] temp29 = getBlock(7);
				Image tempImg5 = Image.createImage(temp29, 0, temp29.length);
				if (Config.rotated)
					tempImg5 = Image.createImage(tempImg5, 0, 0, tempImg5.getWidth(), tempImg5.getHeight(), 5);
				overlayImage = tempImg5;
				releaseResources();
				break;
			}
			int[] temp27 = {
					12, 17, 15, 20
			};
			for (int i = 0; i < temp27.length; i++)
			{
				int iter22;
				showPage(iter22 = temp27[i], 1, 0, 24);
			}

			break;
		}

		case 152:
		{
			// Mirrors stage 150: drops the overlay in fadeFrames 41 and 42; otherwise it unloads
			// the four page sprites that are loaded.
			if (fadeFrames == 41 || fadeFrames == 42)
			{
				overlayImage = null;
				break;
			}
			int temp28[] = {
					12, 17, 15, 20
			};
			for (int i = 0; i < temp28.length; i++)
				if (sprites[temp28[i]] != null)
				{
					sprites[temp28[i]].unload();
					sprites[temp28[i]] = null;
				}

			break;
		}

		case 153:
		{
			// Undoes stage 151's requests under the same conditions; null checks allow for sprites
			// that were never loaded.
			if (sprites[4] != null)
			{
				sprites[4].unload();
				sprites[4] = null;
			}
			if (sprites[10] != null)
			{
				sprites[10].unload();
				sprites[10] = null;
			}
			if ((fadeFrames == 41 || fadeFrames == 42) && sprites[11] != null)
			{
				sprites[11].unload();
				sprites[11] = null;
			}
			if (currentLevel4 % 5 != 0 && sprites[34] != null)
			{
				sprites[34].unload();
				sprites[34] = null;
			}
			if ((fadeFrames == 43 || fadeFrames == 44) && sprites[13] != null)
			{
				sprites[13].unload();
				sprites[13] = null;
			}
			break;
		}

		case 146: // '\222'
			// Keeps only palette Unit.selectedPalette of sprite 41's palettes 0 to 2. For sprites
			// 80 to 83, a score of 0 or 1 unloads the other palette (score 0 unloads 1), and a
			// negative score unloads both.
			for (int i = 0; i < 3; i++)
				if (i != Unit.selectedPalette)
					sprites[41].unloadPalette(i, -1);

			for (int i = 0; i < 4; i++)
				if (sprites[i + 80] != null)
					if (Unit.levelScores[i] >= 0)
						sprites[i + 80].unloadPalette(1 - Unit.levelScores[i], -1);
					else
					{
						sprites[i + 80].unloadPalette(0, -1);
						sprites[i + 80].unloadPalette(1, -1);
					}

			break;

		case 141: // '\215'
			if (!gameSpeedShift)
			{
				gameSpeedShift = true;
				playerYPosition = countPending();
				new StringBuffer().append("[0/").append(playerYPosition).append("] - EXECUTE SOUND REQUESTS");
			}
			gameSpeedShift = hasPendingLoads();
			break;

		case 20: // '\024'
			// Stage 20 drops the HUD images and the title, resets and applies slots, and unloads
			// palette 1 of widget 152 and palettes 3 and 4 of widget 153.
			for (int i = 0; i < 4; i++)
				spriteImages[i] = null;

			resetSlots();
			applySlots();
			titleImage = null;
			sprites[152].unloadPalette(1, -1);
			for (int i = 0; i < 5; i++)
			{
				if (i == 3 || i == 4)
					sprites[153].unloadPalette(i, -1);
			}

			// Palettes are cached again only on level 0 or when currentMenu is the bulletYTable
			// object itself; palette 1 of widget 152 only in the second case.
			if (levelIndex != 0 && currentMenu != bulletYTable)
				break;
			if (currentMenu == bulletYTable)
			{
				sprites[152].cachePalette(1, 0, -1, -1);
			}
			for (int i = 0; i < 5; i++)
			{
				if (i == 3 || i == 4)
					sprites[153].cachePalette(i, 0, -1, -1);
			}

			break;

		case 35: // '#'
		{
			setResourceName("/5");
			byte[] temp35 = getBlock(0);
			// gameImages[1] is decoded and optionally rotated before Renderer.init runs at 800 by
			// 480.
			gameImages[1] = Image.createImage(temp35, 0, temp35.length);
			if (Config.rotated)
				gameImages[1] = Image.createImage(gameImages[1], 0, 0, gameImages[1].getWidth(), gameImages[1].getHeight(), 5);
			releaseResources();
			Renderer.init(GloftSALL.instance, instance, 800, 480);
			break;
		}

		case 36: // '$'
		{
			String s;
			// hasSoundQuestion is true only when the JAD property exists and equals "0".
			if ((s = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null)
				hasSoundQuestion = s.compareTo("0") == 0;
			else
				hasSoundQuestion = false;
			break;
		}

		case 37: // '%'
		{
			// With the sound question, stage 37 selects gameMode 5 and sets the three flags;
			// otherwise it selects gameMode 3.
			gameMode = 5;
			if (hasSoundQuestion)
			{
				musicOn = true;
				hintsShown = true;
				isInputLocked = true;
				break;
			}
			gameMode = 3;
			break;
		}

		case 38: // '&'
			loadLevel("/1", 0, 1);
			break;

		case 21: // '\025'
			// Stage 21 frees animator caches 0 and 1.
			Animator.freeCache(0);
			Animator.freeCache(1);
			break;

		case 22: // '\026'
			Unit.releaseImages();
			backgroundImage = null;
			break;

		case 23: // '\027'
			// Stage 23 resets per-level state; the three gameMode 6 fields are reset only in that
			// mode.
			if (gameMode == 6)
			{
				difficulty = 6;
				glowLevel = 0;
				animFrames2 = 0;
			}
			gameOver = false;
			hasTargetY = false;
			dialogOpen = false;
			currentScreen = null;
			Unit.introStep = 0;
			Unit.buttonReleasedFlags = false;
			Unit.triggered = false;
			// Uses baseTable's dimensions to clear buildSelect as well, so buildSelect must be at
			// least as large.
			for (int i = 0; i < Unit.baseTable.length; i++)
			{
				for (int iter29 = 0; iter29 < Unit.baseTable[i].length; iter29++)
				{
					Unit.baseTable[i][iter29] = 0;
					Unit.buildSelect[i][iter29] = 0;
				}

			}

			connectionState = -1;
			animationFrame = 0;
			gameOver2 = true;
			bonusActive = false;
			bonusTimer = 0;
			minTime = 0;
			bestTime = 0x7fffffff;
			eventCount = 0;
			assetsLoaded = true;
			phase = 0;
			playerActor = null;
			actorSlotA = null;
			actorSlotB = null;
			actorSlotC = null;
			actorSlotD = null;
			aimingActive = false;
			backgroundY = 0;
			gameState = -1;
			creditsLineCount = 0;
			bitPos = 0;
			enemyCount = 0;
			allGoalsMet = 0;
			lastWaveTick = 0;
			counter = 0;
			shotCount = 0;
			hasCheered = false;
			Unit.firstFrame = true;
			Unit.busy = false;
			// levelData holds groups of 5 ints, and only fields 1 and 3 of each group are cleared.
			for (int i = 0; i < levelData.length / 5; i++)
			{
				levelData[i * 5 + 1] = 0;
				levelData[i * 5 + 3] = 0;
			}

			// Zeroes the counters that stages 42 and 45 append with. Without this step, a new
			// level's records would follow the previous level's entries.
			Unit.listCount = 0;
			Unit.flagCount = 0;
			Unit.zoneCount = 0;
			Unit.slotValues = new int[5];
			Unit.active = true;
			Unit.drawDepth = 0;
			Unit.drawQueue = new Unit[3];
			Unit.tick = 0;
			Unit.pathCountB = 0;
			Unit.difficulty = 0;
			Unit.layoutMode = 0;
			Unit.activeCount2 = 0;
			Unit.inSpawn = false;
			Unit.frozen = false;
			Unit.activeUnit = null;
			Unit.reset();
			Unit.clearOccupancy();
			Unit.loadStars();
			Unit.playerUnit = null;
			Unit.enemyUnit = null;
			Unit.hovered = null;
			Unit.focusUnit2 = null;
			defaultFlagX = false;
			isPointerDown = false;
			break;

		case 148: // '\224'
			// Stage 148 walks the 4 unit lists, saving next before each visit. A kind-4 unit's
			// animation is snapped down to a multiple of 3, so 7 becomes 6, and values already on
			// a multiple stay as they are.
			for (int i = 0; i < 4; i++)
			{
				for (Unit iter38 = Unit.units[i]; iter38 != null;)
				{
					Unit iter39 = iter38.next;
					if (iter38.kind == 4)
					{
						Animator tempAnimator7;
						int current;
						if ((current = (tempAnimator7 = iter38.animator).currentAnim) % 3 != 0)
						{
							int iter40;
							tempAnimator7.setAnim(iter40 = current - current % 3, -1);
						}
					}
					iter38 = iter39;
				}

			}

			break;

		case 149: // '\225'
			// Stage 149 sets each kind-4 unit's animation to what adjustByType returns for its
			// state and current animation.
			for (int i = 0; i < 4; i++)
			{
				for (Unit object = Unit.units[i]; object != null;)
				{
					Unit iter41 = object.next;
					if (object.kind == 4)
					{
						Animator tempAnimator8;
						int current;
						object.animator.setAnim(Unit.adjustByType(object, object.state, current = (tempAnimator8 = object.animator).currentAnim), -1);
					}
					object = iter41;
				}

			}

			break;

		default:
			break;
		}
	}
}
