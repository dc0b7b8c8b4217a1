/*
 * Loads packed game assets and text, and draws through MIDP Graphics with an optional 90-degree
 * swap of screen axes. setResourceName opens a pack and reads a little-endian header of split
 * boundaries, then calls readChunkTable. seekToFrame maps a global entry index to one split file,
 * reopens that file or skips forward in the one shared stream, and reads a leading marker byte
 * that may flag compression. readObject and loadResource then parse the entry, either straight
 * from the stream or from decoded bytes. The stream position is tracked in assetBufferSize so that
 * forward seeks skip only the gap. When Config.rotated is set, the drawing helpers map a point (x,
 * y) to (screenHeight - y, x).
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas 
extends Canvas
implements GameListener, Runnable {
    private static int[] pixelBuffer;
    static int[] cellColors;
    static int[] cellOffsets;
    static int[] dataTable16;
    private static int[] angleTableA;
    private static int[] altMenu;
    private static int[] angleTableE;
    private static int[] bulletYTable;
    private static int[] bulletActiveTable;
    private static int[] currentMenu;
    static int bitPos;
    static int enemyCount;
    private static boolean[] buttonPressed;
    private static byte[][] stringBytes;
    private static boolean[] buttonPressedFlags;
    private static short[] charTable;
    private static short[][] glyphTableA;
    public static boolean[] achieved;
    private static boolean[] animationActive;
    private static boolean[] blockedFlags;
    private static boolean[][] blockedGrid;
    public static Unit currentScreen;
    private static Unit actorSlotD;
    public static Graphics screenGraphics = null;
    /**
     * Used as the extent of the axis that x is mapped onto when rotation is active.
     */
    static int screenHeight = Config.SCREEN_HEIGHT;
    private static String assetPath;
    /**
     * The single input stream shared by every reader below, so only one pack entry can be read at
     * a time.
     */
    private static InputStream assetStream;
    /**
     * Source selector for openStream: 1 reads a classpath resource, 3 wraps assetBuffer, and 2
     * yields no stream.
     */
    private static int assetStreamLength;
    private static byte[] assetBuffer;
    private static int assetBufferOffset;
    /**
     * Count of bytes consumed from the current stream, which is the current read offset within the
     * open split file; closeInput resets it to 0.
     */
    private static int assetBufferSize;
    private static short assetHeaderCode;
    private static int[] assetIndexTable;
    private static short assetVersion;
    /**
     * Ascending first global entry index of each split file; seekToFrame searches it from the top
     * down.
     */
    private static short[] assetShortTable;
    /**
     * Index of the split file that is currently open; 0 is the base path and n is path + "." + n.
     */
    private static int assetEntryCount;
    static int assetReadPosition;
    private static boolean compressedFlag;
    private static byte[] assetCompressedBytes;
    private static byte[][] assetChunkTable;
    private static byte[] assetChecksumBytes;
    private static long assetTimeStampA;
    /**
     * Range-decoder state: rangeCode is the code value, assetTimeStampA the range,
     * assetChecksumBytes the input consumed at assetDecodeOffset, and assetDecodeShorts the
     * adaptive 11-bit probabilities.
     */
    private static long rangeCode;
    private static int assetDecodeOffset;
    private static short[] assetDecodeShorts;
    /**
     * Bytes successfully read by the readValue helpers, added back to assetBufferSize after an
     * uncompressed parse.
     */
    private static int assetFlagCount = 0;
    /**
     * Number of strings in the loaded string table; assetOffsets holds one more entry than this.
     */
    private static int assetLoadMode;
    private static String encoding = "UTF-8";
    private static byte[] assetSpareBytes;
    private static int[] assetOffsets;
    private static String[] assetNames;
    private static String codeEn = "EN";
    private static String codeDe = "DE";
    private static String codeFr = "FR";
    private static String codeIt = "IT";
    private static String codeEs = "ES";
    private static String codeBr = "BR";
    private static String codePt = "PT";
    private static String codeJp = "JP";
    private static String codeCn = "CN";
    private static String codeKr = "KR";
    private static String codeRu = "RU";
    private static String codeTr = "TR";
    private static String codePl = "PL";
    private static String codeCz = "CZ";
    private static String codeNl = "NL";
    private static int lastColor;
    /**
     * Despite its name, this is the pixel block that fillPixels fills with lastColor.
     */
    private static int[] localeStrings;

    /**
     * Rebuilds the pack state only when the path changes, so a repeated call with the same path
     * does nothing except set the source to a classpath resource. The header is two shorts
     * followed by assetVersion split boundaries. A null path or a first call always takes the
     * reload branch.
     */
    static final void setResourceName(String path) {
        assetStreamLength = 1;
        if (assetPath == null || path == null || path.compareTo(assetPath) != 0) {
            releaseResources();
            assetPath = path;
            assetBuffer = null;
            assetBufferOffset = 0;
            assetStream = GameCanvas.openStream(assetPath);
            assetHeaderCode = (short)GameCanvas.readShort();
            assetVersion = (short)GameCanvas.readShort();
            assetShortTable = new short[assetVersion];
            for (int loadMode = 0; loadMode < assetVersion; ++loadMode) {
                GameCanvas.assetShortTable[loadMode] = (short)GameCanvas.readShort();
            }
            // Marks the base file as the open split, which matches the stream just opened.
            assetEntryCount = 0;
            GameCanvas.readChunkTable();
        }
    }

    /**
     * Mode 3 wraps the rest of assetBuffer starting at assetBufferOffset. Mode 1 uses
     * Class.getResourceAsStream on String's class, so the path should be absolute. Any other mode
     * returns null.
     */
    private static InputStream openStream(String path) {
        InputStream stream = null;
        if (assetStreamLength == 3) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(assetBuffer, assetBufferOffset, assetBuffer.length - assetBufferOffset);
            stream = byteArrayInputStream;
        } else if (assetStreamLength == 2) {
            stream = null;
        } else if (assetStreamLength == 1) {
            InputStream resourceAsStream;
            stream = resourceAsStream = "".getClass().getResourceAsStream(path);
        }
        return stream;
    }

    /**
     * Closes the shared stream and, in byte-array mode, drops the backing buffer as well.
     */
    private static void releaseResources() {
        GameCanvas.closeInput();
        if (assetStreamLength == 3) {
            assetBuffer = null;
        }
        if (Config.forceGc) {
            System.gc();
        }
    }

    /**
     * Close failures are ignored. The position counter is cleared because it is relative to the
     * stream that has just been closed.
     */
    private static final void closeInput() {
        if (assetStream != null) {
            try {
                assetStream.close();
            }
            catch (Exception exception) {}
            assetStream = null;
        }
        assetBufferSize = 0;
    }

    /**
     * Returns the payload length of the entry, not counting its marker byte, and leaves the stream
     * positioned at the payload. Example: with boundaries {0, 40, 90} and index 55, the search
     * stops at split 1, opens path.1, and uses local index 15.
     */
    private static int seekToFrame(int index) {
        int seekIndex = assetVersion - 1;
        while (seekIndex >= 0 && GameCanvas.assetShortTable[seekIndex] > index) {
            --seekIndex;
        }
        // Switching split files: split 0 is reopened by clearing assetPath, which forces
        // setResourceName to reread the header. Other splits open path.N and read their own chunk
        // table.
        if (assetEntryCount != seekIndex) {
            assetEntryCount = seekIndex;
            GameCanvas.releaseResources();
            if (assetEntryCount == 0) {
                String tmp = assetPath;
                assetPath = null;
                GameCanvas.setResourceName(tmp);
            } else {
                StringBuffer sb = new StringBuffer();
                assetStream = GameCanvas.openStream(sb.append(assetPath).append(".").append(assetEntryCount).toString());
                GameCanvas.readChunkTable();
            }
        } else if (assetStream == null) {
            if (assetEntryCount == 0) {
                String tmp = assetPath;
                assetPath = null;
                GameCanvas.setResourceName(tmp);
            } else {
                StringBuffer sb = new StringBuffer();
                assetStream = GameCanvas.openStream(sb.append(assetPath).append(".").append(assetEntryCount).toString());
            }
        }
        // Turns the global index into an index local to the split; the chunk table holds one more
        // offset than it has entries.
        index -= GameCanvas.assetShortTable[assetEntryCount];
        int skipStart = assetIndexTable[index];
        // Entry length is the difference between neighbouring offsets. Example: offsets 300 and
        // 420 give 120 bytes, the first of which is the marker.
        int remaining = assetIndexTable[index + 1] - assetIndexTable[index];
        // Moving forward skips only the gap, for example 50 bytes when sitting at 250 and aiming
        // for 300. Moving backward reopens the file, and closeInput resets the position to 0 so
        // skipStart is used whole.
        if (assetBufferSize != skipStart) {
            if (assetBufferSize > skipStart) {
                // Seeking backwards: reopen the stream and skip from its start.
                GameCanvas.closeInput();
                if (assetEntryCount == 0) {
                    assetStream = GameCanvas.openStream(assetPath);
                } else {
                    StringBuffer sb = new StringBuffer();
                    assetStream = GameCanvas.openStream(sb.append(assetPath).append(".").append(assetEntryCount).toString());
                }
            } else {
                skipStart -= assetBufferSize;
            }
            GameCanvas.skipBytes(skipStart);
        }
        compressedFlag = false;
        if (remaining > 0) {
            // The marker is masked to 0..255, so an end-of-stream -1 reads as 255.
            assetReadPosition = GameCanvas.readByte();
            assetReadPosition &= 0xFF;
            // A leading byte of 127 or more marks a compressed entry.
            if (Config.compressedAssets && assetReadPosition >= 127) {
                // Example: marker 130 leaves 3 here and flags the entry as compressed. An
                // uncompressed entry keeps the raw marker value.
                assetReadPosition -= 127;
                compressedFlag = true;
            }
            --remaining;
        }
        return remaining;
    }

    /**
     * Returns the bytes that decodeStream produces for the given entry index.
     */
    static final byte[] getBlock(int index) {
        return GameCanvas.decodeStream(index);
    }

    /**
     * Either calls InputStream.skip in a loop or reads and discards the bytes in scratch chunks.
     * Both paths advance assetBufferSize: the first directly, the second through readFully.
     */
    private static void skipBytes(int skipCount) {
        if (skipCount == 0) {
            return;
        }
        if (Config.skipChunkSize == 0 || assetStreamLength == 3) {
            assetBufferSize += skipCount;
            try {
                while (skipCount > 0) {
                    // skip may pass over fewer bytes than asked, so the loop asks again for the
                    // rest.
                    skipCount = (int)((long)skipCount - assetStream.skip(skipCount));
                }
            }
            catch (Exception exception) {
            }
        } else {
            if (assetCompressedBytes == null) {
                assetCompressedBytes = new byte[Config.skipChunkSize];
            }
            // Example: with a chunk size of 512 and 1300 bytes to skip, two 512-byte reads are
            // followed by one 276-byte read.
            while (skipCount > Config.skipChunkSize) {
                skipCount -= GameCanvas.readFully(assetCompressedBytes, 0, Config.skipChunkSize);
            }
            if (skipCount > 0) {
                GameCanvas.readFully(assetCompressedBytes, 0, skipCount);
            }
        }
    }

    /**
     * The position counter advances even when the read fails or hits end of stream. An exception
     * yields 0, while end of stream yields -1 from InputStream.read.
     */
    private static int readByte() {
        int byteRead = 0;
        try {
            byteRead = assetStream.read();
        }
        catch (Exception exception) {
            // empty catch block
        }
        ++assetBufferSize;
        return byteRead;
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return GameCanvas.readByte() & 255 | (GameCanvas.readByte() & 255) << 8;
    }

    /**
     * Loops until the requested count has been read, then adds the requested length to the
     * position and returns it, whatever the individual reads returned.
     */
    private static int readFully(byte[] buffer, int offset2, int length2) {
        int offset2Local = 0;
        int length2Local = length2;
        try {
            int read;
            while (length2Local > 0) {
                read = assetStream.read(buffer, offset2Local, length2Local);
                length2Local -= read;
                offset2Local += read;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        assetBufferSize += length2;
        return length2;
    }

    /**
     * A compressed entry is parsed from a decoded byte array. An uncompressed entry is parsed
     * directly from the shared stream, and the bytes it consumed are added to assetBufferSize so
     * the next forward seek skips the right gap.
     */
    private static Object readObject(int frameIndex) {
        GameCanvas.seekToFrame(frameIndex);
        assetFlagCount = 0;
        Object result;
        if (Config.compressedAssets && compressedFlag) {
            result = GameCanvas.readValue(new ByteArrayInputStream(GameCanvas.decodeStream(frameIndex)));
        } else {
            result = GameCanvas.readValue(assetStream);
            assetBufferSize += assetFlagCount;
        }
        return result;
    }

    /**
     * Loaded only once. The file holds a count byte followed by entries that each have a one-byte
     * length prefix, so the table holds at most 255 strings of 255 bytes each. The shared stream
     * is swapped out for the read and then restored.
     */
    private static void loadStringTable(String stringFile) {
        int chi;
        int cl;
        if (assetChunkTable == null) {
            InputStream previousStream = assetStream;
            assetStream = GameCanvas.openStream(stringFile);
            assetChunkTable = new byte[chi = GameCanvas.readByte()][];
            cl = 0;
            while (cl < chi) {
                int length2 = GameCanvas.readByte();
                assetChunkTable[cl] = new byte[length2];
                GameCanvas.readFully(assetChunkTable[cl], 0, length2);
                ++cl;
            }
            try {
                assetStream.close();
            }
            catch (Exception exception) {
                // empty catch block
            }
            assetStream = previousStream;
        }
    }

    /**
     * Requires loadStringTable to have run first. An index past the end, or a failed UTF-8 decode,
     * returns the empty string.
     */
    static String getString(int chunkIndex) {
        if (chunkIndex >= assetChunkTable.length) {
            return "";
        }
        try {
            return new String(assetChunkTable[chunkIndex], "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }

    // Range-decodes one bit with the adaptive probability at rIndex.
    private static int decodeBit(int rIndex) {
        // The bound is (range >> 11) times an 11-bit probability out of 2048. A code below the
        // bound decodes 0: the range shrinks to the bound and the probability rises by 1/32 of its
        // gap to 2048. Example: range 0x10000000 and probability 1024 give bound 0x8000000; on a
        // 0, the probability becomes 1056.
        long newBound = (assetTimeStampA >> 11) * (long)assetDecodeShorts[rIndex];
        if (rangeCode < newBound) {
            assetTimeStampA = newBound;
            short[] arrs = assetDecodeShorts;
            int n = rIndex;
            assetDecodeShorts[n] = (short)(arrs[n] + (2048 - assetDecodeShorts[rIndex] >> 5));
            // Renormalises once the range falls below 2^24 by shifting in the next input byte,
            // which keeps the 11-bit multiply precise.
            if (assetTimeStampA < 16777216L) {
                rangeCode = rangeCode << 8 | (long)(assetChecksumBytes[assetDecodeOffset++] & 255);
                assetTimeStampA <<= 8;
            }
            return 0;
        }
        // A code at or above the bound decodes 1: the bound is removed from both range and code,
        // and the probability falls by 1/32 of itself.
        assetTimeStampA -= newBound;
        rangeCode -= newBound;
        short[] arrs = assetDecodeShorts;
        int n = rIndex;
        assetDecodeShorts[n] = (short)(arrs[n] - (assetDecodeShorts[rIndex] >> 5));
        if (assetTimeStampA < 16777216L) {
            rangeCode = rangeCode << 8 | (long)(assetChecksumBytes[assetDecodeOffset++] & 255);
            assetTimeStampA <<= 8;
        }
        return 1;
    }

    /**
     * Decodes numBitLevels bits most significant first. Each bit's probability slot is shift plus
     * the prefix decoded so far, with a leading 1. Example: three bits 1, 0, 1 take result through
     * 1, 3, 6, 13, and 13 - 8 returns 5.
     */
    private static int decodeDirectBits(int shift, int numBitLevels) {
        int rIndex;
        int result = 1;
        int i = numBitLevels;
        while (i > 0) {
            rIndex = shift + result;
            result = (result << 1) + GameCanvas.decodeBit(rIndex);
            --i;
        }
        return result - (1 << numBitLevels);
    }

    /**
     * Two choice bits at shift and shift + 1 pick one of three ranges. The values 0-7 and 8-15
     * come from 3-bit trees in 8-slot blocks selected by numBitLevels, and 16-271 come from an
     * 8-bit tree at shift + 258. Example: numBitLevels 1 puts the low tree at shift + 10.
     */
    private static int decodeLength(int shift, int numBitLevels) {
        int rIndex = shift;
        if (GameCanvas.decodeBit(rIndex) == 0) {
            return GameCanvas.decodeDirectBits(shift + 2 + (numBitLevels << 3), 3);
        }
        ++rIndex;
        if (GameCanvas.decodeBit(rIndex) == 0) {
            return 8 + GameCanvas.decodeDirectBits(shift + 130 + (numBitLevels << 3), 3);
        }
        int result = 16 + GameCanvas.decodeDirectBits(shift + 258, 8);
        return result;
    }

    /**
     * Like decodeDirectBits, but the decoded bits are assembled least significant first. Example:
     * two levels decoding 1 then 0 give sym 1, and 1 then 1 give sym 3.
     */
    private static int decodeBitTree(int shift, int numBitLevels) {
        int m = 1;
        int sym = 0;
        for (int bitIndex = 0; bitIndex < numBitLevels; ++bitIndex) {
            int result = GameCanvas.decodeBit(shift + m);
            m = (m << 1) + result;
            sym |= result << bitIndex;
        }
        return sym;
    }

    /**
     * Rotates the rectangle only when both the global flag and mirrored are set, measuring against
     * canvasHeight. Example: canvasHeight 240 turns (10, 20, 30, 40) into (180, 10, 40, 30).
     */
    static final void setClipRect(Graphics g, int x, int y, int width, int height, boolean mirrored, int canvasHeight) {
        if (Config.rotated && mirrored) {
            int tmp = x;
            x = canvasHeight - y - height;
            y = tmp;
            tmp = width;
            width = height;
            height = tmp;
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Endpoints map as points, to (screenHeight - y, x), so no size is subtracted.
     */
    static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2) {
        if (Config.rotated) {
            int tmp = x1;
            x1 = screenHeight - y1;
            y1 = tmp;
            tmp = x2;
            x2 = screenHeight - y2;
            y2 = tmp;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Same mapping as setClipRect, but always against screenHeight. The height is subtracted so
     * the rotated rectangle keeps its far edge inside the mapped range.
     */
    static final void fillRectMirrored(Graphics g, int x, int y, int width, int height) {
        if (Config.rotated) {
            int tmp = x;
            x = screenHeight - y - height;
            y = tmp;
            tmp = width;
            width = height;
            height = tmp;
        }
        g.fillRect(x, y, width, height);
    }

    static final void drawRectMirrored(Graphics g, int x, int y, int width, int height) {
        if (Config.rotated) {
            int tmp = x;
            x = screenHeight - y - height;
            y = tmp;
            tmp = width;
            width = height;
            height = tmp;
        }
        g.drawRect(x, y, width, height);
    }

    /**
     * Converts the position here and then clears Config.rotated for the draw, restoring it
     * afterwards; a failed draw is caught, so the restore always runs. Example: screenHeight 240,
     * image width 16, and (10, 50) become (174, 10). The anchor is passed on unchanged.
     */
    static final void drawImage(Image image, int x, int y, int anchor) {
        Graphics g = screenGraphics;
        boolean mirrored = Config.rotated;
        Config.rotated = false;
        if (mirrored) {
            int tmp = y;
            y = x;
            x = screenHeight - tmp - image.getWidth();
        }
        try {
            if (Config.rotated) {
                GameCanvas.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
            } else {
                g.drawImage(image, x, y, anchor);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        Config.rotated = mirrored;
    }

    /**
     * When rotated, the anchor bits are remapped using the MIDP Graphics constants: LEFT becomes
     * TOP, RIGHT becomes BOTTOM, TOP becomes RIGHT, BOTTOM becomes LEFT, and HCENTER and VCENTER
     * swap. Each pure rotation (NONE, ROT90, ROT180, ROT270) gains a further quarter turn, while
     * mirrored transforms pass through unchanged.
     */
    private static void drawImageRegion(Image image, int src_x, int src_y, int width, int height, int transform, int dx, int dy, int anchor) {
        if (Config.rotated) {
            int tmpAnchor = 0;
            if ((anchor & 4) != 0) {
                tmpAnchor = 16;
            }
            if ((anchor & 8) != 0) {
                tmpAnchor |= 32;
            }
            if ((anchor & 16) != 0) {
                tmpAnchor |= 8;
            }
            if ((anchor & 32) != 0) {
                tmpAnchor |= 4;
            }
            if ((anchor & 1) != 0) {
                tmpAnchor |= 2;
            }
            if ((anchor & 2) != 0) {
                tmpAnchor |= 1;
            }
            anchor = tmpAnchor;
            if (transform == 0) {
                transform = 5;
            } else if (transform == 5) {
                transform = 3;
            } else if (transform == 3) {
                transform = 6;
            } else if (transform == 6) {
                transform = 0;
            }
            int tmp = dx;
            dx = screenHeight - dy;
            dy = tmp;
        }
        // Trims the source rectangle to the image bounds. Example: src_x -5 with width 20 becomes
        // src_x 0 with width 15. A region that ends up empty is not drawn.
        if (Config.rotated) {
            if (src_x < 0) {
                width += src_x;
                src_x = 0;
            }
            if (src_x + width >= image.getWidth()) {
                width += image.getWidth() - (src_x + width);
            }
            if (src_y < 0) {
                height += src_y;
                src_y = 0;
            }
            if (src_y + height >= image.getHeight()) {
                height += image.getHeight() - (src_y + height);
            }
            if (height <= 0 || width <= 0) {
                return;
            }
        }
        try {
            screenGraphics.drawRegion(image, src_x, src_y, width, height, transform, dx, dy, anchor);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Each vertex maps as a point, to (screenHeight - y, x).
     */
    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (Config.rotated) {
            int tmp = x1;
            x1 = screenHeight - y1;
            y1 = tmp;
            tmp = x2;
            x2 = screenHeight - y2;
            y2 = tmp;
            tmp = x3;
            x3 = screenHeight - y3;
            y3 = tmp;
        }
        GameCanvas.screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * When rotated and mirrored, bit 4 of the transform is toggled to add a quarter turn. If bit 4
     * was already set, bits 2 and 1 are flipped as well; for example, 4 becomes 3, and 0 becomes
     * 4. tmp is the drawn extent along the new x axis: the height, or the width when bit 4 was
     * already set.
     */
    static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean frameOrSnap, int transform, int anchor, boolean mirrored) {
        if (Config.rotated && mirrored) {
            int tmp = height;
            if ((transform & 4) != 0) {
                tmp = width;
                transform &= -5;
                if ((transform & 2) != 0) {
                    transform &= -3;
                } else {
                    transform |= 2;
                }
                if ((transform & 1) != 0) {
                    transform &= -2;
                } else {
                    transform |= 1;
                }
            } else {
                transform |= 4;
            }
            int oldX = x;
            x = screenHeight - y - tmp;
            y = oldX;
        }
        if (transform != 0) {
            // Bit 4 swaps the output dimensions. The transformed buffer has rows of the new width,
            // so scanlength is reset to match it.
            if ((transform & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scanlength = width;
            }
            rgbData = Sprite.transformRgb(rgbData, width, height, transform);
        }
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Thin wrapper that copies ARGB pixels from the image into data2.
     */
    public static final void getImageRgb(Image image, int[] data2, int offset2, int scanLength, int x2, int y2, int width, int height) {
        image.getRGB(data2, offset2, scanLength, x2, y2, width, height);
    }

    /**
     * The header byte holds typeCode in its high nibble, a wide-count flag in bit 3, and the
     * element kind in its low three bits. Kind 0 is bytes, 1 is shorts, 2 is ints, and higher
     * kinds are arrays of nested values read recursively. Example: header 0x12 with count byte 3
     * yields an int[3] of signed 16-bit values. Any exception returns null.
     */
    private static Object readValue(InputStream in) {
        Object result = null;
        try {
            int sizeCode = GameCanvas.readUnsignedByte(in);
            int typeCode = sizeCode >> 4;
            int elemKind = sizeCode & 7;
            int count = (sizeCode & 8) != 0 ? GameCanvas.readUnsignedShort(in) : GameCanvas.readUnsignedByte(in);
            switch (elemKind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte)GameCanvas.readUnsignedByte(in);
                    }
                    return bytes;
                }
                case 1: {
                    short[] shorts = new short[count];
                    // typeCode sets the stored width: 0 stores sign-extended bytes, 1 stores
                    // 16-bit values, and, for ints only, anything else stores full 32-bit values.
                    if (typeCode == 0) {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (byte)GameCanvas.readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short)GameCanvas.readUnsignedShort(in);
                        }
                    }
                    return shorts;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (typeCode == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte)GameCanvas.readUnsignedByte(in);
                        }
                    } else if (typeCode == 1) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short)GameCanvas.readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = GameCanvas.readInt(in);
                        }
                    }
                    return ints;
                }
                default: {
                    Object[] items;
                    // The low two bits pick byte, short or int arrays. typeCode 2 makes the
                    // elements one-dimensional; any other typeCode makes them two-dimensional.
                    switch (elemKind & 3) {
                        case 0: {
                            items = typeCode == 2 ? new byte[count][] : new byte[count][][];
                            break;
                        }
                        case 1: {
                            items = typeCode == 2 ? new short[count][] : new short[count][][];
                            break;
                        }
                        default: {
                            items = typeCode == 2 ? new int[count][] : new int[count][][];
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        items[i] = GameCanvas.readValue(in);
                    }
                    return items;
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        return result;
    }

    /**
     * Counts only bytes actually returned; end of stream yields -1 and is not counted.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int value = in.read();
        if (value >= 0) {
            ++assetFlagCount;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return GameCanvas.readUnsignedByte(in) & 255 | (GameCanvas.readUnsignedByte(in) & 255) << 8;
    }

    /**
     * Little-endian 32-bit value built from four counted bytes.
     */
    private static int readInt(InputStream in) throws IOException {
        return GameCanvas.readUnsignedByte(in) & 255 | (GameCanvas.readUnsignedByte(in) & 255) << 8 | (GameCanvas.readUnsignedByte(in) & 255) << 16 | (GameCanvas.readUnsignedByte(in) & 255) << 24;
    }

    /**
     * Adds the requested length to assetFlagCount whatever the reads returned; read errors are
     * ignored.
     */
    private static int readStreamFully(InputStream in, byte[] b, int offset2, int len) {
        int offset2Local = 0;
        int len2 = len;
        try {
            int read;
            while (len2 > 0) {
                read = in.read(b, offset2Local, len2);
                len2 -= read;
                offset2Local += read;
            }
        }
        catch (Exception ex) {
            // empty catch block
        }
        assetFlagCount += len;
        return len;
    }

    /**
     * Maps 0..14 to a two-letter code; any other value returns null.
     */
    private static String getLanguageCode(int lang) {
        switch (lang) {
            case 0: {
                return codeEn;
            }
            case 1: {
                return codeDe;
            }
            case 2: {
                return codeFr;
            }
            case 3: {
                return codeIt;
            }
            case 4: {
                return codeEs;
            }
            case 5: {
                return codeBr;
            }
            case 6: {
                return codePt;
            }
            case 7: {
                return codeJp;
            }
            case 8: {
                return codeCn;
            }
            case 9: {
                return codeKr;
            }
            case 10: {
                return codeRu;
            }
            case 11: {
                return codeTr;
            }
            case 12: {
                return codePl;
            }
            case 13: {
                return codeCz;
            }
            case 14: {
                return codeNl;
            }
        }
        return null;
    }

    /**
     * The layout is an int count n, then n ints giving end offsets (slot 0 stays 0), then
     * offsets[n] bytes of string data. Returns the bytes consumed. Example: n = 2 with offsets 5
     * and 12 reads 12 data bytes and returns 12 + 12 = 24.
     */
    private static int readStringTable(InputStream in) {
        try {
            assetOffsets = new int[(assetLoadMode = GameCanvas.readInt(in)) + 1];
            int offset2Local = 1;
            while (offset2Local < assetLoadMode + 1) {
                GameCanvas.assetOffsets[offset2Local] = GameCanvas.readInt(in);
                ++offset2Local;
            }
            assetSpareBytes = new byte[assetOffsets[assetLoadMode]];
            GameCanvas.readStreamFully(in, assetSpareBytes, 0, assetSpareBytes.length);
        }
        catch (Exception exception) {
            // empty catch block
        }
        return assetSpareBytes.length + (assetLoadMode + 1 << 2);
    }

    /**
     * Clears any earlier table, opens the pack, and parses entry langIndex as a string table. It
     * then closes the stream, so the next seekToFrame reopens it.
     */
    private static void loadResource(String resourcePath, int langIndex) {
        GameCanvas.clearStringCache();
        GameCanvas.setResourceName(resourcePath);
        GameCanvas.seekToFrame(langIndex);
        if (Config.compressedAssets && compressedFlag) {
            GameCanvas.readStringTable(new ByteArrayInputStream(GameCanvas.decodeStream(langIndex)));
        } else {
            GameCanvas.readStringTable(assetStream);
        }
        GameCanvas.releaseResources();
        if (Config.cacheStringTable) {
            GameCanvas.cacheStrings();
        }
    }

    /**
     * The cached path returns the stored String. Otherwise each call decodes the bytes between
     * neighbouring offsets; an empty span, a bad index or a decode failure returns null.
     */
    static String getStringAt(int index) {
        if (Config.cacheStringTable && assetNames != null) {
            return assetNames[index];
        }
        try {
            int strLen = assetOffsets[index + 1] - assetOffsets[index];
            if (strLen == 0) {
                return null;
            }
            String string = new String(assetSpareBytes, assetOffsets[index], strLen, encoding);
            return string;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * assetNames is assigned only after the loop because getStringAt reads from assetNames once it
     * is non-null. The raw bytes are then dropped, leaving the cache as the only copy.
     */
    private static void cacheStrings() {
        int cl;
        String[] languageNames = new String[assetLoadMode];
        for (cl = 0; cl < assetLoadMode; ++cl) {
            languageNames[cl] = GameCanvas.getStringAt(cl);
        }
        assetNames = languageNames;
        assetOffsets = null;
        assetSpareBytes = null;
        if (Config.forceGc) {
            System.gc();
        }
    }

    /**
     * Also resets the string count, so getStringAt cannot read stale offsets afterwards.
     */
    private static void clearStringCache() {
        if (assetNames != null) {
            for (int i = 0; i < assetLoadMode; ++i) {
                assetNames[i] = null;
            }
            assetNames = null;
        }
        assetOffsets = null;
        assetSpareBytes = null;
        assetLoadMode = 0;
    }

    // Replaces each "%sN" (N a digit) with args[N].
    private static String formatString(String template, String[] args) {
        String output = "";
        // 37 is '%'; a template with no '%' is returned as it is.
        int f = template.indexOf(37);
        if (f < 0) {
            return template;
        }
        int n = 0;
        f = 0;
        do {
            // With no further '%', or a '%' as the last character, the remaining text from n is
            // appended and the loop ends.
            if ((f = template.indexOf(37, f)) < 0 || f == template.length() - 1) {
                output = output + template.substring(n);
                f = -1;
                continue;
            }
            if (template.charAt(f + 1) == 's') {
                int argIndex = -1;
                if (f + 2 < template.length()) {
                    argIndex = template.charAt(f + 2) - 48;
                }
                // A '%' that is not followed by 's' and a digit is stepped over and kept literally
                // as part of the later substring.
                if (argIndex < 0 || argIndex > 9) {
                    ++f;
                    continue;
                }
                output = output + template.substring(n, f);
                output = output + args[argIndex];
                // Example: "Hi %s0!" with {"Bo"} appends "Hi " and "Bo", jumps past the
                // three-character marker, and then appends "!".
                n = f += 3;
                continue;
            }
            ++f;
        } while (f >= 0);
        return output;
    }

    /**
     * Refills the pixelBlockSize-squared block only when the colour changes or the block is first
     * allocated. Example: a block size of 8 writes 64 entries.
     */
    public static void fillPixels(int color) {
        if (color != lastColor || localeStrings == null) {
            lastColor = color;
            if (localeStrings == null) {
                localeStrings = new int[Config.tileSize * Config.tileSize];
            }
            int count = Config.tileSize * Config.tileSize;
            while (count > 0) {
                int n = count - 1;
                GameCanvas.localeStrings[n] = lastColor;
                count = n;
            }
        }
    }

}
