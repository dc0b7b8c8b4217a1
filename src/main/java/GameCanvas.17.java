/*
 * Keeps per-level ratings and progress for levels laid out in groups of five, and draws the
 * level-group and group-unlock screens from them. When a level ends, updateLevelRating merges the
 * new rating into levelRatings, unlocks the next level or group, and writes both the active save
 * slot and slot 3. drawLevelGroup reads the same ratings to pick icon frames and places them with
 * levelIconPosition. drawGroupUnlockScreen uses currentLevel to choose its message, and
 * loadMarkers fills markerPositions from a packed resource. All drawing goes through the shared
 * screenGraphics, which must be set before any draw method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener,
        Runnable {
    private static int[] workTable;
    static int[] valuesPrimary;
    static int[] valuesSecondary;
    private static int[] scratchValues;
    private static int[] scratchIndices;
    private static int[] scratchOffsets;
    private static int[] scratchCounts;
    private static short[] shortTable;
    private static byte[] byteBuffer;
    public static int currentSlot;
    public static int[][] saveData;
    private static boolean[] flagTable;
    private static short[] textIndex;
    private static TextData textData;
    private static int markerCount;
    /**
     * One entry per level, indexed by level number so that group g covers entries 5g to 5g+4; 0
     * means locked, and 1 to 4 each select a different icon frame.
     */
    private static int[] levelRatings;
    /**
     * Pairs of values taken from type 22 records, stored at twice the record's ninth word.
     */
    private static int[] markerPositions;
    static int currentLevel;
    private static int unlockCounter;
    /**
     * Set only when finishing the last level of a group unlocks a group that had no rating yet.
     */
    private static boolean newGroupUnlocked;
    private static boolean[] optionFlags;
    /**
     * Set to 0 when a new level inside the group is unlocked, and to 48 when the next level was
     * already open or a group boundary was passed.
     */
    private static int unlockOffset;
    public static Sprite[] sprites;
    public static Graphics screenGraphics = null;
    static int[][] effectParams = null;

    // Stores the best rating of the current level and unlocks the next level or group.
    // Ratings are kept in the save data from index 322; slot 3 holds the best values.
    private static void updateLevelRating(int rating) {
        // Keeps the higher of the stored and new rating, so replaying a level never lowers it.
        levelRatings[currentLevel] = levelRatings[currentLevel] <= rating ? rating : levelRatings[currentLevel];
        // True for the last level of each group; for example, currentLevel 4 gives 5 % 5 == 0 and
        // unlocks level 5, the first of the next group.
        if ((currentLevel + 1) % 5 == 0) {
            // Level 34 also passes the modulo test but has no following group, so nothing is
            // unlocked there.
            if (currentLevel < 34) {
                if (levelRatings[currentLevel + 1] == 0) {
                    newGroupUnlocked = true;
                }
                unlockCounter = 0;
                unlockOffset = 48;
                // Raises the first level of the next group to at least 1 in memory, without
                // lowering a rating it already has.
                levelRatings[currentLevel + 1] = levelRatings[currentLevel + 1] <= 1 ? 1 : levelRatings[currentLevel + 1];
                saveData[currentSlot][322 + currentLevel + 1] = levelRatings[currentLevel + 1];
                if (levelRatings[currentLevel + 1] > saveData[3][322 + currentLevel + 1]) {
                    saveData[3][322 + currentLevel + 1] = levelRatings[currentLevel + 1];
                }
            }
        } else if (levelRatings[currentLevel + 1] == 0) {
            unlockOffset = 0;
            // Inside a group, the newly opened level is marked with 1 in the save data only;
            // levelRatings keeps 0 for it here.
            saveData[currentSlot][322 + currentLevel + 1] = 1;
            if (saveData[3][322 + currentLevel + 1] <= 0) {
                saveData[3][322 + currentLevel + 1] = 1;
                saveSlot(3);
            }
        } else if (levelRatings[currentLevel + 1] > 0) {
            unlockOffset = 48;
        }
        // The current level is written last, so the slot save below also stores any unlock written
        // above.
        saveData[currentSlot][322 + currentLevel] = levelRatings[currentLevel];
        saveSlot(currentSlot);
        if (levelRatings[currentLevel] > saveData[3][322 + currentLevel]) {
            saveData[3][322 + currentLevel] = levelRatings[currentLevel];
            saveSlot(3);
        }
    }

    // Reads the records of resource "/8" and collects the positions of the type 22 entries.
    private static void loadMarkers() {
        openResource("/8");
        markerCount = 0;
        byte[] data;
        if ((data = readResourceData(0)) != null) {
            int offset = 0;
            while (offset < data.length) {
                // Word 4 of each record, read as an unsigned little-endian 16-bit value, is the
                // number of words that follow the five header words; bytes 3 and 0 give a count of
                // 3 + 5 = 8 words.
                int count = (data[offset + 8 + 1] & 0xff) << 8 | data[offset + 8] & 0xff;
                count += 5;
                int[] record = new int[count];
                for (int n = 0; n < count; n++) {
                    // Each word is assembled little-endian and unsigned, and the offset moves
                    // forward two bytes per word to reach the next record.
                    record[n] = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 2;
                }
                if (record[0] == 22) {
                    markerCount++;
                    for (int n = 0; n < record.length; n++) {
                        // The record needs at least nine words, because word 8 picks the pair
                        // slot.
                        markerPositions[record[8] << 1] = record[2];
                        markerPositions[(record[8] << 1) + 1] = record[3];
                    }
                }
            }
        }
        // Runs even when no data was read, and markerCount then stays 0.
        closeResource();
    }

    // Draws a group of five levels with their rating icons around (x, y).
    private static void drawLevelGroup(int group, int x, int y) {
        // Palette 1 marks a group whose first level is still locked.
        if (levelRatings[group * 5] == 0) {
            sprites[6].setPalette(1);
        } else {
            sprites[6].setPalette(0);
        }
        sprites[6].drawFrame(screenGraphics, group + 7, x, y, 0, 0, 0);
        for (int level = 0; level < 5; level++) {
            if (levelRatings == null) {
                return;
            }
            int frame = 0;
            // Ratings outside 0 to 4 fall through and keep frame 0.
            switch (levelRatings[group * 5 + level]) {
                case 0:
                    frame = 18;
                    break;
                case 1:
                    frame = 17;
                    break;
                case 2:
                    frame = 16;
                    break;
                case 3:
                    frame = 14;
                    break;
                case 4:
                    frame = 15;
                    break;
                default:
                    break;
            }
            int[] position = levelIconPosition(level, 30, x, y);
            sprites[7].drawFrame(screenGraphics, frame, position[0], position[1], 0, 0, 0);
            int frameHeight = sprites[7].getFrameHeight(frame);
            // Effect 11 is begun for every icon, but the number label is drawn only for unlocked
            // levels; its second parameter is 60 here and 50 for the locked-group overlay below.
            beginEffect(11, false);
            effectParams[11][1] = 60;
            if (levelRatings[group * 5 + level] != 0) {
                int[] labelPosition = levelIconPosition(level, 30, x, y);
                sprites[153]
                        .drawString(screenGraphics, new StringBuffer().append("").append(level + 1).toString(), labelPosition[0] + 3,
                        labelPosition[1] - frameHeight / 2 + 6, 3);
            }
            endEffect(11, false);
        }
        if (levelRatings[group * 5] != 0) {
            // The group title comes from text id group + 89 and is drawn 47 pixels below the
            // centre.
            sprites[153].drawString(screenGraphics, getText(group + 89), x, y + 47, 3);
        }
        if (levelRatings[group * 5] == 0) {
            beginEffect(11, false);
            effectParams[11][1] = 50;
            sprites[7].drawFrame(screenGraphics, 13, x, y - 20, 0, 0, 0);
            endEffect(11, false);
        }
    }

    // Position of the level icon at the given index on an arc of the given radius around (x, y).
    private static int[] levelIconPosition(int index, int radius, int x, int y) {
        int[] position = new int[2];
        switch (index) {
            case 0:
                // Offsets are radius times a per-thousand factor, truncated; with radius 30, index
                // 0 lands at (x - 44, y - 3), index 2 at (x, y + 27) and index 4 at (x + 44, y -
                // 3), a fan that is mirrored left to right.
                position[0] = x - radius * 1480 / 1000;
                position[1] = y - radius * 100 / 1000;
                return position;
            case 1:
                position[0] = x - radius * 1100 / 1000;
                position[1] = y + radius * 700 / 1000;
                return position;
            case 2:
                position[0] = x;
                position[1] = y + radius * 900 / 1000;
                return position;
            case 3:
                position[0] = x + radius * 1100 / 1000;
                position[1] = y + radius * 700 / 1000;
                return position;
            case 4:
                position[0] = x + radius * 1480 / 1000;
                position[1] = y - radius * 100 / 1000;
                return position;
            // Any other index gives a fresh array of zeros, not a point near (x, y).
            default:
                return position;
        }
    }

    // Draws the screen shown when a new group of levels is unlocked.
    private static void drawGroupUnlockScreen() {
        setFillColor(-2145246686);
        fillArea(screenGraphics, 0, 0, 800, 480);
        int width = sprites[3].getFrameWidth(0);
        int height = sprites[3].getFrameHeight(0);
        // Subtraction binds tighter than the shift, so this centres the frame on the 800 by 480
        // area; a width of 400 gives x 200.
        sprites[3].drawFrame(screenGraphics, 0, 800 - width >> 1, 480 - height >> 1, 0, 0, 0);
        int titleWidth = sprites[3].getFrameWidth(1);
        sprites[3].drawFrame(screenGraphics, 1, 800 - titleWidth >> 1, 36, 0, 0, 0);
        // One message per group; finishing level 4 gives 180 + 5 / 5 = 181, while text 180 itself
        // is the heading.
        int textId = 180 + (currentLevel + 1) / 5;
        sprites[152].drawString(screenGraphics, getText(180), 400, 76, 3);
        TextData.currentText = getText(textId);
        // The line spacing stays set on the shared sprite after this screen is drawn.
        sprites[153].lineSpacing = 24;
        drawWrappedText(TextData.currentText, sprites[153], 0, 400, 242, 340, 25, 3);
        // The first option flag selects frame 1 or frame 0 of sprite 15.
        sprites[15].drawFrame(screenGraphics, optionFlags[0] ? 1 : 0, 400, 208, 0, 0, 0);
        sprites[152].drawString(screenGraphics, getText(23), 400, 410, 3);
        sprites[17].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
    }
}
