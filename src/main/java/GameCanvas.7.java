/*
 * Persists up to four game save slots and a small settings record in the MIDP record store, and
 * routes sound playback and vibration. Each slot keeps its state as ints in a colorData row and is
 * packed into a byte record in energyBar, which is written as record slot+1 of "SallyStudio";
 * loadSlot2 reverses the packing and saveSlot packs it. Settings (volume and two flags) live in
 * record 1 of "SallyStudio2" through the mapData buffer. playClip decides whether a clip may start
 * on channel 0 or 1 using shared flags and a priority table. All record store failures are
 * swallowed, so callers get no error signal.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static int[] accum;
    private static int[] batch;
    private static int[] blinkTimer;
    private static int[] deltaT;
    static int[] sharedValues;
    private static int[] indexTable;
    private static short[] direction;
    private static short[] velocity;
    private static int[] musicIds;
    public static int level;
    /**
     * One byte record per save slot, laid out by saveSlot; byte 0 holds the marker 1 and loadSlot2
     * rejects records shorter than 394 bytes.
     */
    private static byte[][] energyBar;
    /**
     * Per-slot int state, four rows of 394 once allocated; an int packed as one byte sits at the
     * same index as its byte, but the four-byte blocks from 42 and 182 are not aligned with their
     * source indices.
     */
    public static int[][] colorData;
    /**
     * Settings record buffer: byte 0 volume 0..100, byte 1 hintShown, byte 2 canContinue.
     */
    private static byte[] mapData;
    private static int currentLevel2;
    private static boolean hintsShown;
    private static boolean isInputLocked;
    private static boolean hintShown;
    /**
     * Id of the last clip started by playClip, used to switch a repeated clip to its alternate id.
     */
    private static int activeButton;
    private static int[] soundIndexTable;
    /**
     * One-shot override that lets the next clip preempt channel 1 whatever its rank; cleared once
     * used.
     */
    private static boolean isFirstFrame;
    private static String[] slotNames;
    private static String currentDialogue;
    private static boolean canContinue;
    private static int[] bonusIds;
    private static boolean cursorLocked;
    private static boolean autoSave2;
    private static int currentMusic;
    public static Sprite[] sprites;
    private static boolean featureOneUnlocked;
    private static boolean achievementA;
    private static boolean achievementB;
    private static boolean achievementC;
    private static boolean achievementD;
    private static boolean featureSixUnlocked;
    public static Graphics screenGraphics = null;
    private static long currentTime;
    private static Display display;
    /**
     * Time before which vibrate does nothing; holds the last vibration time plus 200.
     */
    private static long assetSize;

    // Packs the slot's values into its byte record and writes it to the record store.
    public static void saveSlot(int slot) {
        // Record ids start at 1, so slot n is stored as record n+1.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            // When the slot has no record yet, initMap is called for it before packing.
            if (slot >= rs.getNumRecords() || rs.getRecord(slot + 1) == null) {
                initMap(slot);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }

        // The marker 1 in byte 0 is what loadSlot2 checks to accept a record.
        energyBar[slot][0] = 1;
        energyBar[slot][1] = (byte) currentMusic;
        energyBar[slot][2] = (byte) (hintsShown || isInputLocked ? 1 : 0);
        // Big-endian split of one int over bytes 7..10; loadSlot2 reassembles them in the same
        // order.
        energyBar[slot][7] = (byte) (colorData[slot][7] >> 24);
        energyBar[slot][8] = (byte) (colorData[slot][7] >>> 16);
        energyBar[slot][9] = (byte) (colorData[slot][7] >>> 8);
        energyBar[slot][10] = (byte) colorData[slot][7];
        // Fields from here on keep only the low 8 bits, and loading sign-extends them, so only
        // -128..127 survive a round trip; 200 would come back as -56.
        energyBar[slot][11] = (byte) colorData[slot][11];
        energyBar[slot][12] = (byte) colorData[slot][12];
        energyBar[slot][13] = (byte) colorData[slot][13];
        energyBar[slot][14] = (byte) colorData[slot][14];
        energyBar[slot][15] = (byte) colorData[slot][15];
        energyBar[slot][16] = (byte) colorData[slot][16];
        energyBar[slot][17] = (byte) colorData[slot][17];
        energyBar[slot][18] = (byte) colorData[slot][18];
        energyBar[slot][19] = (byte) colorData[slot][19];
        energyBar[slot][20] = (byte) colorData[slot][20];
        energyBar[slot][21] = (byte) colorData[slot][21];
        energyBar[slot][22] = (byte) colorData[slot][22];
        energyBar[slot][23] = (byte) colorData[slot][23];
        energyBar[slot][24] = (byte) colorData[slot][24];
        energyBar[slot][25] = (byte) colorData[slot][25];
        energyBar[slot][26] = (byte) colorData[slot][26];
        energyBar[slot][27] = (byte) colorData[slot][27];
        energyBar[slot][28] = (byte) colorData[slot][28];
        energyBar[slot][29] = (byte) colorData[slot][29];
        energyBar[slot][30] = (byte) colorData[slot][30];
        energyBar[slot][31] = (byte) colorData[slot][31];
        energyBar[slot][32] = (byte) colorData[slot][32];
        energyBar[slot][33] = (byte) colorData[slot][33];
        energyBar[slot][34] = (byte) colorData[slot][34];
        energyBar[slot][35] = (byte) colorData[slot][35];
        energyBar[slot][36] = (byte) colorData[slot][36];
        energyBar[slot][37] = (byte) colorData[slot][37];
        energyBar[slot][38] = (byte) colorData[slot][38];
        energyBar[slot][39] = (byte) colorData[slot][39];
        energyBar[slot][40] = (byte) colorData[slot][40];
        energyBar[slot][41] = (byte) colorData[slot][41];

        // 35 ints, four bytes each, fill bytes 42..181; for example colorData index 43 (i = 1)
        // lands in bytes 46..49.
        for (int i = 0; i < 35; i++) {
            energyBar[slot][42 + (i << 2)] = (byte) (colorData[slot][i + 42] >> 24);
            energyBar[slot][42 + (i << 2) + 1] = (byte) (colorData[slot][i + 42] >>> 16);
            energyBar[slot][42 + (i << 2) + 2] = (byte) (colorData[slot][i + 42] >>> 8);
            energyBar[slot][42 + (i << 2) + 3] = (byte) colorData[slot][i + 42];
        }

        // 7 ints, four bytes each, fill bytes 182..209, starting at the same index as their
        // source.
        for (int i = 0; i < 7; i++) {
            energyBar[slot][182 + (i << 2)] = (byte) (colorData[slot][i + 182] >> 24);
            energyBar[slot][182 + (i << 2) + 1] = (byte) (colorData[slot][i + 182] >>> 16);
            energyBar[slot][182 + (i << 2) + 2] = (byte) (colorData[slot][i + 182] >>> 8);
            energyBar[slot][182 + (i << 2) + 3] = (byte) colorData[slot][i + 182];
        }

        for (int i = 0; i < 35; i++) {
            energyBar[slot][i + 322] = (byte) colorData[slot][i + 322];
        }

        energyBar[slot][357] = (byte) colorData[slot][357];
        energyBar[slot][358] = (byte) colorData[slot][358];
        energyBar[slot][359] = (byte) colorData[slot][359];
        energyBar[slot][360] = (byte) colorData[slot][360];
        energyBar[slot][361] = (byte) colorData[slot][361];
        energyBar[slot][362] = (byte) colorData[slot][362];
        // The dialogue text goes into the name field starting at byte 363; loadSlot2 reads back
        // ten bytes from there.
        if (currentDialogue.length() > 0) {
            byte[] dialogueBytes = currentDialogue.getBytes();
            for (int i = 0; i < dialogueBytes.length; i++) {
                energyBar[level][i + 363] = dialogueBytes[i];
            }
            slotNames[level] = currentDialogue;
        }

        energyBar[slot][374] = (byte) colorData[slot][374];
        energyBar[slot][375] = (byte) colorData[slot][375];

        // Bytes 377..380 hold colorData index 377 big-endian; the >> and >>> shifts give the same
        // bytes after the cast.
        energyBar[slot][377] = (byte) (colorData[slot][377] >> 24);
        energyBar[slot][378] = (byte) (colorData[slot][377] >> 16);
        energyBar[slot][379] = (byte) (colorData[slot][377] >> 8);
        energyBar[slot][380] = (byte) colorData[slot][377];

        energyBar[slot][376] = (byte) colorData[slot][376];
        energyBar[slot][381] = (byte) colorData[slot][381];
        for (int i = 0; i < 7; i++) {
            energyBar[slot][i + 382] = (byte) colorData[slot][i + 382];
        }
        energyBar[slot][389] = (byte) colorData[slot][389];
        energyBar[slot][390] = (byte) colorData[slot][390];
        energyBar[slot][391] = (byte) colorData[slot][391];
        energyBar[slot][392] = (byte) colorData[slot][392];

        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            // Existing records are overwritten in place; otherwise addRecord appends with the next
            // free id, so the id only matches slot+1 when slots are first written in order 0, 1,
            // 2, 3.
            if (slot < rs.getNumRecords() && rs.getRecord(slot + 1) != null) {
                rs.setRecord(slot + 1, energyBar[slot], 0, energyBar[slot].length);
            } else {
                rs.addRecord(energyBar[slot], 0, energyBar[slot].length);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    // Reads the slot's record; a missing or invalid record resets and rewrites all four slots.
    private static void loadSlot2(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            // An empty store leaves energyBar[slot] as it was, so the check below decides whether
            // it is usable.
            if (rs.getNumRecords() > 0) {
                energyBar[slot] = rs.getRecord(slot + 1);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        // A missing, short or unmarked record triggers a full reset: every slot is re-initialised,
        // written and read back in order 0..3, which also makes record ids line up with slot+1,
        // and level then points at slot 0.
        if (energyBar[slot] == null
                || (energyBar[slot] != null && (energyBar[slot].length < 394 || energyBar[slot][0] != 1))) {
            for (int i = 0; i < 4; i++) {
                initMap(i);
                saveSlot(i);
                // The recursive load finds the freshly written valid record, so it takes the
                // decode branch and does not reset again.
                loadSlot2(i);
            }
            level = 0;
        } else {
            currentMusic = energyBar[slot][1];
            // The value read from byte 1 is replaced at once by the first musicIds entry.
            currentMusic = musicIds[0];
            // Allocated lazily so that the first successful load can fill rows before anything
            // else has created them.
            if (colorData == null) {
                colorData = new int[4][394];
            }

            // Masking with 0xFF stops each byte's sign from spreading into the higher bits; bytes
            // 0x00 0x00 0x01 0xF4 rebuild 500.
            colorData[slot][7] = (energyBar[slot][7] & 0xFF) << 24 | (energyBar[slot][8] & 0xFF) << 16
                    | (energyBar[slot][9] & 0xFF) << 8 | (energyBar[slot][10] & 0xFF);

            colorData[slot][11] = energyBar[slot][11];
            colorData[slot][12] = energyBar[slot][12];
            colorData[slot][13] = energyBar[slot][13];
            colorData[slot][14] = energyBar[slot][14];
            colorData[slot][15] = energyBar[slot][15];
            colorData[slot][16] = energyBar[slot][16];
            colorData[slot][17] = energyBar[slot][17];
            colorData[slot][18] = energyBar[slot][18];
            colorData[slot][19] = energyBar[slot][19];
            colorData[slot][20] = energyBar[slot][20];
            colorData[slot][21] = energyBar[slot][21];
            colorData[slot][22] = energyBar[slot][22];
            colorData[slot][23] = energyBar[slot][23];
            colorData[slot][24] = energyBar[slot][24];
            colorData[slot][25] = energyBar[slot][25];
            colorData[slot][26] = energyBar[slot][26];
            colorData[slot][27] = energyBar[slot][27];
            colorData[slot][28] = energyBar[slot][28];
            colorData[slot][29] = energyBar[slot][29];
            colorData[slot][30] = energyBar[slot][30];
            colorData[slot][31] = energyBar[slot][31];
            colorData[slot][32] = energyBar[slot][32];
            colorData[slot][33] = energyBar[slot][33];
            colorData[slot][34] = energyBar[slot][34];
            colorData[slot][35] = energyBar[slot][35];
            colorData[slot][36] = energyBar[slot][36];
            colorData[slot][37] = energyBar[slot][37];
            colorData[slot][38] = energyBar[slot][38];
            colorData[slot][39] = energyBar[slot][39];
            colorData[slot][40] = energyBar[slot][40];
            colorData[slot][41] = energyBar[slot][41];

            for (int i = 0; i < 35; i++) {
                colorData[slot][i + 42] = (energyBar[slot][42 + (i << 2)] & 0xFF) << 24
                        | (energyBar[slot][42 + (i << 2) + 1] & 0xFF) << 16
                        | (energyBar[slot][42 + (i << 2) + 2] & 0xFF) << 8
                        | (energyBar[slot][42 + (i << 2) + 3] & 0xFF);
            }

            for (int i = 0; i < 7; i++) {
                colorData[slot][i + 182] = (energyBar[slot][182 + (i << 2)] & 0xFF) << 24
                        | (energyBar[slot][182 + (i << 2) + 1] & 0xFF) << 16
                        | (energyBar[slot][182 + (i << 2) + 2] & 0xFF) << 8
                        | (energyBar[slot][182 + (i << 2) + 3] & 0xFF);
            }

            // bonusIds mirrors the 35 single-byte values at 322..356 of the loaded slot.
            for (int i = 0; i < 35; i++) {
                colorData[slot][i + 322] = energyBar[slot][i + 322];
                bonusIds[i] = colorData[slot][i + 322];
            }

            colorData[slot][357] = energyBar[slot][357];
            colorData[slot][358] = energyBar[slot][358];
            colorData[slot][359] = energyBar[slot][359];
            colorData[slot][360] = energyBar[slot][360];
            colorData[slot][361] = energyBar[slot][361];
            colorData[slot][362] = energyBar[slot][362];
            colorData[slot][375] = energyBar[slot][375];
            // A successful load makes the loaded slot the current level.
            level = slot;

            byte[] nameBytes = new byte[10];
            for (int i = 0; i < 10; i++) {
                nameBytes[i] = energyBar[slot][i + 363];
            }
            // trim removes the spaces and zero bytes that pad the fixed ten-byte name field.
            slotNames[slot] = new String(nameBytes).trim();

            // Each of the six flags is on only when its stored byte is exactly 1.
            featureOneUnlocked = (colorData[slot][357] == 1);
            achievementA = (colorData[slot][358] == 1);
            achievementB = (colorData[slot][359] == 1);
            achievementC = (colorData[slot][360] == 1);
            achievementD = (colorData[slot][361] == 1);
            featureSixUnlocked = (colorData[slot][362] == 1);

            // Same big-endian layout as bytes 7..10; the + operators act like | because the masked
            // parts do not overlap.
            colorData[slot][377] = ((energyBar[slot][377] & 0xFF) << 24) +
                    ((energyBar[slot][378] & 0xFF) << 16) +
                    ((energyBar[slot][379] & 0xFF) << 8) + (energyBar[slot][380] & 0xFF);
            colorData[slot][376] = energyBar[slot][376];
            colorData[slot][381] = energyBar[slot][381];

            for (int i = 0; i < 7; i++) {
                colorData[slot][i + 382] = energyBar[slot][i + 382];
            }

            colorData[slot][389] = energyBar[slot][389];
            colorData[slot][390] = energyBar[slot][390];
            colorData[slot][391] = energyBar[slot][391];
            colorData[slot][392] = energyBar[slot][392];

            // Bytes 391 and 392 are both kept in colorData and turned into the two flags.
            autoSave2 = (colorData[slot][391] == 1);
            cursorLocked = (colorData[slot][392] == 1);
        }
    }

    /**
     * Applies the same record-present test as the write path in saveSlot; any record store error
     * reports false.
     */
    private static boolean slotExists(int slot) {
        RecordStore rs = null;
        boolean exists = false;
        try {
            rs = RecordStore.openRecordStore("SallyStudio", true);
            if (slot < rs.getNumRecords() && rs.getRecord(slot + 1) != null) {
                exists = true;
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return exists;
    }

    private static void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SallyStudio2", true);
            // The settings record always has id 1; on first run it is created with volume 100 and
            // the current flag values.
            if (rs.getNumRecords() > 0) {
                mapData = rs.getRecord(1);
            } else {
                mapData[0] = 100;
                mapData[1] = (byte) (hintShown ? 1 : 0);
                mapData[2] = (byte) (canContinue ? 1 : 0);

                rs.addRecord(mapData, 0, mapData.length);
            }
            rs.closeRecordStore();

            // The stored volume is applied to the sound layer and kept in currentLevel2 so
            // saveSettings can fall back to it when no volume control is available.
            Animator.setVolume(mapData[0]);
            currentLevel2 = mapData[0];

            hintShown = (mapData[1] == 1);
            canContinue = (mapData[2] == 1);
        } catch (Exception e) {
        }
    }

    private static void saveSettings() {
        RecordStore rs = null;
        try {
            // Uses channel 0's player for the volume and falls back to channel 1's; with sound
            // disabled neither is read.
            Controllable controllable = Config.soundEnabled ? Animator.volumeControls[0] : null;
            if (controllable == null && Config.soundEnabled) {
                controllable = Animator.volumeControls[1];
            }

            // Without a usable volume control, the last applied volume is saved again.
            int volume = currentLevel2;
            if (Config.soundEnabled && controllable != null) {
                volume = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
            }

            // Clamping to 0..100 keeps the value within a byte; a level of 120 is stored as 100.
            if (volume > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }

            mapData[0] = (byte) volume;
            mapData[1] = (byte) (hintShown ? 1 : 0);
            mapData[2] = (byte) (canContinue ? 1 : 0);

            rs = RecordStore.openRecordStore("SallyStudio2", true);
            // A first-time write stores volume 100 whatever level was measured.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, mapData, 0, mapData.length);
            } else {
                mapData[0] = 100;
                rs.addRecord(mapData, 0, mapData.length);
            }
            rs.closeRecordStore();

            Animator.setVolume(mapData[0]);
            currentLevel2 = mapData[0];
        } catch (Exception e) {
        }
    }

    /**
     * Only text and yPos are used; the text is always drawn at x 400 with anchor 3 using frame 0
     * of sprite 152.
     */
    private static void drawLabel(int xPos, String text, int fontSize, int yPos, int anchor) {
        sprites[152].setFrame(0);
        sprites[152].drawText(screenGraphics, text, 400, yPos, 3);
    }

    // Orientations 0 and 1 draw shrinking horizontal lines, the others shrinking vertical lines.
    private static void drawSlantedBar(int left, int top, int orientation, int step) {
        // Each pass narrows the line by one pixel at each end and shifts it one row, so step 2
        // gives widths 5, 3, 1 on rows top, top-1, top-2 for orientation 0, a solid triangle; a
        // negative step draws nothing.
        if (orientation == 0 || orientation == 1) {
            int startX = left - step;
            int endX = left + step;
            int y = top;
            while (startX <= endX) {
                drawLineMirrored(screenGraphics, startX, y, endX, y);
                startX++;
                endX--;
                y += (orientation == 0) ? -1 : 1;
            }
        } else {
            // The vertical case works the same way, moving one column left for orientation 2 and
            // right for any other value.
            int x = left;
            int startY = top - step;
            int endY = top + step;
            while (startY <= endY) {
                drawLineMirrored(screenGraphics, x, startY, x, endY);
                startY++;
                endY--;
                x += (orientation == 2) ? -1 : 1;
            }
        }
    }

    /**
     * Sound effects use channel 1 and never loop.
     */
    public static void playSfx(int sfxId) {
        playClip(1, sfxId, false);
    }

    /**
     * Music uses channel 0.
     */
    public static void playMusic(int musicId, boolean loop) {
        playClip(0, musicId, loop);
    }

    /**
     * Ids from 50 up are alternates and share their base id's rank: 53 reads index 17 + 3 = 20,
     * the same entry as id 20. A lower value means higher priority.
     */
    private static int getMusicRank(int musicId) {
        return soundIndexTable[musicId >= 50 ? (17 + (musicId - 50)) : musicId];
    }

    public static void playClip(int channel, int musicId, boolean loop) {
        // Channel 0 plays only while isInputLocked is set and channel 1 only while hintsShown is
        // set; other channel numbers pass this test.
        if ((channel != 0 || isInputLocked) && (channel != 1 || hintsShown)) {
            try {
                // Nothing starts while channel 0 is busy, so a new clip on any channel waits for
                // the current music to end.
                if (hintsShown && !Animator.isChannelBusy(0)) {
                    // Repeating the same sound uses its alternate id
                    if (musicId >= 17 && musicId == activeButton) {
                        // For example, playing id 20 twice in a row sends 53 the second time.
                        musicId = 50 + (musicId - 17);
                    }

                    if (!hintsShown || !Animator.isChannelBusy(1)) {
                        // The repeat argument is 0 for looping and 1 for a single play.
                        Animator.startSound(channel, musicId, loop ? 0 : 1, 100, 0);
                        activeButton = musicId;
                    } else {
                        boolean allow = false;
                        int currentMusicId = Animator.getChannelSound(1);
                        // A busy effect channel is taken over only by a clip of strictly lower
                        // rank value; an equal rank does not interrupt.
                        if (getMusicRank(musicId) < getMusicRank(currentMusicId)) {
                            allow = true;
                        }

                        if (allow || isFirstFrame) {
                            isFirstFrame = false;
                            // The old effect is stopped before the new one starts.
                            Animator.stopChannel(1);
                            Animator.startSound(channel, musicId, loop ? 0 : 1, 100, 0);
                            activeButton = musicId;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopClip(int channel) {
        Animator.stopChannel(channel);
    }

    private static void vibrate(int duration) {
        // Vibrates only when hintShown is set and at least 200 time units have passed since the
        // last vibration; after one at currentTime 1000, the next needs currentTime above 1200.
        if (hintShown && assetSize < currentTime) {
            display.vibrate(duration);
            assetSize = currentTime + 200;
        }
    }
}
