import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private int originX;
    private int originY;
    private boolean isLoaded = false;
    private boolean ready = false;
    private static int frameSerial;
    public static int textMaxWidth, textTotalHeight;
    private int currentFrame = -1;
    private int currentSequence = -1;
    private int currentState = -1;
    int lineHeight;
    private int baseLine;
    private int lineSpacing;
    private int charPadding;
    private int spacingOffset = 0;
    private int ascent;
    private boolean underlined = false;
    private boolean italicized = false;
    private byte[] charWidths = null;
    private short[][] kerningTable;
    private short kerningCount;
    private boolean boldEnabled = false;
    private static int textStart = -1, textEnd = -1, textLimit = -1;
    private static int glyphCursor = -1, glyphLimit = -1, measuring = 0;
    static int[] scratchPixels;
    private static byte[] scratchBytes;
    private static int[] scratchPixelsAlt;
    private int flags;
    public int frameCount;
    private byte[] frameRgbBytes, frameHeights;
    private short[] frameWidthsA, frameHeightsA;
    private short[] frameWidths, frameHeightsB;
    private byte[] frameXs, frameYs, frameMode, frameExtra;
    private int[] frameColors;
    private short[] triangleCoords, arcPairs;
    private byte[] frameIndices;
    private short[] frameOffsetsB, frameFlagsShort;
    private byte[] rleData, frameAdvance, frameByte, glyphIndex, glyphFlags, glyphXBytes, glyphYBytes, glyphCounts, pixelsA,
            pixelsB, pixelsC, pixelsD, pixelsE, pixelsF;
    short[] rleDataShort;
    private short[] frameBoundsShort, frameLimits, glyphXShort, glyphYShort, glyphRowOffsets;
    private byte[] frameBoundsBytes;
    private short[][] shortRows;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private int paletteIndex, bitMask;
    private short[][] frameImageData;
    private int[][] paletteTable;
    private byte[] rawData;
    private int scalePercent = -1, paletteCount, currentFrameIndex,
            bitShift, paletteSize, formatFlags;
    private boolean hasAlphaPixels, hasTranslucent;
    private short format;
    private int[][][] frameIntPixels;
    private int[][][] frameIntPixels2;
    private Image[][] imageCache;
    private Image[][][] imageCacheExtra;
    private Image[][] imageCacheB;
    private byte[][][] frameBytes3;

    private static boolean lastHadColorKey;
    private Image[] tmpImages;
    private int[] tmpA, tmpB, tmpC, tmpD, tmpE;
    private static int[] tmpCoords = new int[4];
    private static int boundsMinX, boundsMinY, boundsMaxX, boundsMaxY;
    private int[] tmpBounds = new int[4];
    static short[] wrapBuffer;
    private static boolean gcEnabled = true;
    static boolean flagC = false;
    static char separatorChar = '|';
    private static final boolean debugMode = false;
    private int lastDrawn = -1;

    private static byte[] pngSignature = {(byte) 137, (byte) 80, (byte) 78,
                (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10}, ihdrType =
    {(byte) 73, (byte) 72, (byte) 68, (byte) 82}, plteType =
    {(byte) 80, (byte) 76, (byte) 84, (byte) 69}, trnsType =
    {(byte) 116, (byte) 82, (byte) 78, (byte) 83}, idatType =
    {(byte) 73, (byte) 68, (byte) 65, (byte) 84}, iendType =
    {(byte) 73, (byte) 69, (byte) 78, (byte) 68}, rgbaIhdrBytes =
    {(byte) 8, (byte) 6, (byte) 0, (byte) 0, (byte) 0}, ihdrTail =
    {(byte) 8, (byte) 3, (byte) 0, (byte) 0, (byte) 0}, iendData =
    {(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69,
                (byte) 78, (byte) 68, (byte) -82, (byte) 66, (byte) 96,
                (byte) -126}, zlibHeader =
    {(byte) 120, (byte) -100, (byte) 1};
    private static int[] crcTable = new int[256];

    public static boolean bitmapMode = false, pixelMode = false;
    public static int frameDrawCount = 0, frameDrawLimit = 0;

    private static int[] cachedPalette = null;

    final void clearFrameData()
    {
        if (Capabilities.frameSizeTables)
        {
            frameHeightsA = null;
            frameWidthsA = null;
        }
        else
        {
            frameRgbBytes = null;
            frameHeights = null;
        }

        if (Capabilities.wideModuleSizes)
        {
            frameWidths = null;
            frameHeightsB = null;
        }
        else
        {
            frameXs = null;
            frameYs = null;
        }

        glyphIndex = null;
        frameIndices = null;
        pixelsF = null;
        glyphCounts = null;
        frameOffsetsB = null;
        rleData = null;
        rleDataShort = null;
        frameAdvance = null;
        frameFlagsShort = null;
        frameBoundsBytes = null;
        frameBoundsShort = null;
        frameLimits = null;
        frameByte = null;
        glyphRowOffsets = null;
        pixelsA = null;

        if (shortRows != null)
        {
            for (int i = 0; i < shortRows.length; i++)
            {
                shortRows[i] = null;
            }
            shortRows = null;
        }

        if (Capabilities.palettedPixels)
        {
            if (paletteTable != null)
            {
                for (int i = 0; i < paletteTable.length; i++)
                {
                    paletteTable[i] = null;
                }
                paletteTable = null;
            }
        }

        if (imageCache != null)
        {
            for (int i = 0; i < imageCache.length; i++)
            {
                imageCache[i] = null;
            }
            imageCache = null;
        }

        if (Features.cacheTransformedImages)
        {
            if (imageCacheExtra != null)
            {
                for (int i = 0; i < imageCacheExtra.length; i++)
                {
                    if (imageCacheExtra[i] != null)
                    {
                        for (int j = 0; j < imageCacheExtra[i].length; j++)
                        {
                            imageCacheExtra[i][j] = null;
                        }
                        imageCacheExtra[i] = null;
                    }
                }
            }
        }

        tmpImages = null;
        tmpA = null;
        tmpB = null;
        tmpC = null;
        tmpD = null;
        tmpE = null;
    }

    private static int[] mirrorTable1 =
    {
        0, 2, 1, 3, 5, 7, 4, 6
    }, mirrorTable2 =
    {
        1, 0, 3, 2, 6, 7, 4, 5
    }, mirrorTable3 =
    {
        2, 3, 0, 1, 5, 4, 7, 6
    }, mirrorTable4 =
    {
        4, 5, 6, 7, 3, 2, 1, 0
    };

    public final void loadFrames(byte[] fileData, int fileOffset)
    {
        int i = 0, x;
        if (fileData == null)
            return;
        if (gcEnabled)
            System.gc();
        i++;
        i++;

        flags = (fileData[i++] & 0xff) + ((fileData[i++] & 0xff) << 8)
                + ((fileData[i++] & 0xff) << 16)
                + ((fileData[i++] & 0xff) << 24);

        frameCount = (short) (((fileData[i++] & 255))
                + (((fileData[i++] & 255)) << 8));
        if (frameCount > 0)
        {
            if (Capabilities.frameSizeTables)
            {
                if (!Capabilities.conditionalLoading
                        || (flags & 32) != 0)
                {
                    frameWidthsA = new short[frameCount];
                    frameHeightsA = new short[frameCount];
                }
            }

            if (Capabilities.wideModuleSizes)
            {
                frameWidths = new short[frameCount];
                frameHeightsB = new short[frameCount];
            }
            else
            {
                frameXs = new byte[frameCount];
                frameYs = new byte[frameCount];
            }

            int count = 0;
            int extraSize = 0;
            short[][] extraInfo = null;

            if (Capabilities.shapeModules)
            {
                frameMode = new byte[frameCount];
                frameColors = new int[frameCount];
                if ((flags & 4) != 0)
                    frameExtra = new byte[frameCount];
            }

            boolean colorRect = false;
            boolean hasSize = false;
            boolean hasVector = false;
            for (x = 0; x < frameCount; ++x)
            {
                boolean hasArc = false;
                boolean hasTriangle = false;
                boolean hasGradient = false;

                if (Capabilities.shapeModules)
                {
                    if ((fileData[i] & 255) == 0)
                    {
                        i++; // image module
                        frameMode[x] = 0;
                        colorRect = false;
                        hasSize = true;
                        hasVector = true;
                        if ((flags & 4) != 0)
                        {
                            frameExtra[x] = fileData[i++];
                        }
                    }
                    else if ((fileData[i] & 255) == 255)
                    {
                        i++; // outlined rectangle
                        frameMode[x] = 1;
                        colorRect = true;
                        hasSize = false;
                        hasVector = true;
                    }
                    else if ((fileData[i] & 255) == 254)
                    {
                        i++; // filled rectangle
                        frameMode[x] = 2;
                        colorRect = true;
                        hasSize = false;
                        hasVector = true;
                    }
                    else if ((fileData[i] & 255) == 253)
                    {
                        i++;
                        frameMode[x] = 5;
                        colorRect = false;
                        hasSize = false;
                        hasVector = true;
                    }
                    else if ((fileData[i] & 255) == 252)
                    {
                        i++; // outlined arc
                        frameMode[x] = 3;
                        colorRect = true;
                        hasSize = false;
                        hasVector = true;
                        hasArc = true;
                    }
                    else if ((fileData[i] & 255) == 251)
                    {
                        i++; // filled arc
                        frameMode[x] = 4;
                        colorRect = true;
                        hasSize = false;
                        hasVector = true;
                        hasArc = true;
                    }
                    else if ((fileData[i] & 255) == 250)
                    {
                        i++; // outlined triangle
                        frameMode[x] = 6;
                        colorRect = true;
                        hasSize = false;
                        hasVector = false;
                        hasTriangle = true;
                    }
                    else if ((fileData[i] & 255) == 249)
                    {
                        i++; // filled triangle
                        frameMode[x] = 7;
                        colorRect = true;
                        hasSize = false;
                        hasVector = false;
                        hasTriangle = true;
                    }
                    else if ((fileData[i] & 255) == 248)
                    {
                        i++; // line
                        frameMode[x] = 8;
                        colorRect = true;
                        hasSize = false;
                        hasVector = true;
                        hasTriangle = false;
                    }
                    else if ((fileData[i] & 255) == 247)
                    {
                        i++; // gradient
                        frameMode[x] = 9;
                        colorRect = true;
                        hasGradient = true;
                        hasSize = false;
                        hasVector = true;
                        hasTriangle = false;
                    }
                }
                else
                {
                    if ((fileData[i] & 255) == 0)
                    {
                        i++;
                        colorRect = false;
                        hasSize = true;
                        hasVector = true;
                    }
                }

                if (Capabilities.shapeModules)
                {
                    if (colorRect)
                        frameColors[x] = (fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8)
                                + ((fileData[i++] & 255) << 16)
                                + ((fileData[i++] & 255) << 24);

                    if (hasGradient)
                    {
                        if (extraInfo == null)
                            extraInfo = new short[frameCount][];
                        short[] auxShorts = new short[3];
                        int auxInt = (fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8)
                                + ((fileData[i++] & 255) << 16)
                                + ((fileData[i++] & 255) << 24);
                        auxShorts[0] = (short) auxInt;
                        auxShorts[1] = (short) (auxInt >> 16);
                        auxShorts[2] = (short) fileData[i++];
                        extraInfo[x] = auxShorts;
                        ++count;
                        extraSize += 3;
                    }
                }

                if (hasSize && Capabilities.frameSizeTables)
                {
                    if (!Capabilities.conditionalLoading
                            || (flags & 32) != 0)
                    {
                        frameWidthsA[x] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        frameHeightsA[x] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                    }
                }

                if (hasVector)
                {
                    if (Capabilities.wideModuleSizes)
                    {
                        if (Capabilities.conditionalLoading
                                && (flags & 16) == 0)
                        {
                            frameWidths[x] = (short) (fileData[i++] & 255);
                            frameHeightsB[x] = (short) (fileData[i++] & 255);
                        }
                        else
                        {
                            frameWidths[x] = (short) ((fileData[i++] & 255)
                                    + ((fileData[i++] & 255) << 8));
                            frameHeightsB[x] = (short) ((fileData[i++] & 255)
                                    + ((fileData[i++] & 255) << 8));
                        }
                    }
                    else
                    {
                        frameXs[x] = fileData[i++];
                        frameYs[x] = fileData[i++];
                    }
                }

                if (Capabilities.shapeModules)
                {
                    if (hasArc)
                    {
                        if (extraInfo == null)
                            extraInfo = new short[frameCount][];
                        short[] auxShorts = new short[2];
                        auxShorts[0] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        auxShorts[1] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        extraInfo[x] = auxShorts;
                        ++count;
                        extraSize += 2;
                    }

                    if (hasTriangle)
                    {
                        if (extraInfo == null)
                            extraInfo = new short[frameCount][];
                        short[] auxShorts = new short[4];
                        auxShorts[0] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        auxShorts[1] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        auxShorts[2] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        auxShorts[3] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        extraInfo[x] = auxShorts;
                        ++count;
                        extraSize += 4;
                    }
                }
            }

            if (Capabilities.shapeModules
                    && count > 0)
            {
                // pack the per-shape values into one array, indexed by (frame, offset) pairs
                triangleCoords = new short[extraSize];
                arcPairs = new short[count << 1];
                int idx = 0;
                short coordIdx = 0;

                for (short w = 0; w < frameCount; w++)
                {
                    int friendlyName;

                    if (frameMode[w] == 3
                            || frameMode[w] == 4)
                        friendlyName = 2;
                    else if (frameMode[w] == 6
                            || frameMode[w] == 7)
                        friendlyName = 4;
                    else if (frameMode[w] == 9)
                        friendlyName = 3;
                    else
                        friendlyName = -1;
                    if (friendlyName > 0)
                    {
                        arcPairs[(idx << 1)] = w;
                        arcPairs[(idx << 1) + 1] = coordIdx;
                        for (int k = 0; k < friendlyName; k++)
                        {
                            triangleCoords[coordIdx] = extraInfo[w][k];
                            coordIdx++;
                        }
                        extraInfo[w] = null;
                        idx++;
                    }
                }
            }
        }

        short glyphCount = (short) ((fileData[i++] & 255)
                + ((fileData[i++] & 255) << 8));
        if (glyphCount > 0)
        {
            glyphIndex = new byte[glyphCount];
            if (Capabilities.wideOffsets)
            {
                glyphXShort = new short[glyphCount];
                glyphYShort = new short[glyphCount];
            }
            else
            {
                glyphXBytes = new byte[glyphCount];
                glyphYBytes = new byte[glyphCount];
            }
            glyphFlags = new byte[glyphCount];

            for (x = 0; x < glyphCount; ++x)
            {
                glyphIndex[x] = fileData[i++];
                if (Capabilities.wideOffsets)
                {
                    if (Capabilities.conditionalLoading
                            && (flags & 1024) == 0)
                    {
                        glyphXShort[x] = (short) fileData[i++];
                        glyphYShort[x] = (short) fileData[i++];
                    }
                    else
                    {
                        glyphXShort[x] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        glyphYShort[x] = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                    }
                }
                else
                {
                    glyphXBytes[x] = fileData[i++];
                    glyphYBytes[x] = fileData[i++];
                }
                glyphFlags[x] = fileData[i++];
            }
        }

        if (Capabilities.collisionRects
                && (flags & 0x8000) != 0)
        {
            short boundsCount = (short) ((fileData[i++] & 255)
                    + ((fileData[i++] & 255) << 8));
            if ((flags & 1024) == 0)
            {
                frameBoundsBytes = new byte[boundsCount << 2];
                System.arraycopy(fileData, i, frameBoundsBytes, 0, boundsCount << 2);
                i += boundsCount << 2;
            }
            else
            {
                frameBoundsShort = new short[boundsCount << 2];
                i = copyShorts(fileData, i, frameBoundsShort, 0, boundsCount << 2, false);
            }
        }

        short rowCount = (short) ((fileData[i++] & 255)
                + ((fileData[i++] & 255) << 8));
        if (rowCount > 0)
        {
            frameIndices = new byte[rowCount];
            frameOffsetsB = new short[rowCount];
            if (Capabilities.collisionRects
                    && (flags & 0x8000) != 0)
            {
                frameLimits = new short[rowCount + 1];
            }
            short counter = 0;

            for (x = 0; x < rowCount; ++x)
            {
                frameIndices[x] = fileData[i++];
                frameOffsetsB[x] = (short) ((fileData[i++] & 255)
                        + ((fileData[i++] & 255) << 8));
                if (Capabilities.collisionRects
                        && (flags & 0x8000) != 0
                        && (flags & 0x8000) != 0)
                {
                    frameLimits[x] = counter;
                    counter += fileData[i++];
                }
            }
            if (Capabilities.collisionRects
                    && (flags & 0x8000) != 0)
                frameLimits[frameLimits.length - 1] = counter;

            if ((flags & 4096) == 0)
            {
                if (Capabilities.cachedFrameRects)
                {
                    int basis = rowCount << 2;
                    if ((flags & 1024) == 0)
                    {
                        rleData = new byte[basis];
                        for (x = 0; x < basis; ++x)
                            rleData[x] = fileData[i++];
                    }
                    else
                    {
                        rleDataShort = new short[basis];
                        for (x = 0; x < basis; ++x)
                            rleDataShort[x] = (short) ((fileData[i++] & 0xff)
                                    + ((fileData[i++] & 0xff) << 8));
                    }
                }
                else
                {
                    if ((flags & 1024) == 0)
                        i += rowCount << 2;
                    else
                        i += rowCount << 3;
                }
            }

        }

        short vectorIndexCount = (short) ((fileData[i++] & 255)
                + ((fileData[i++] & 255) << 8));
        if (vectorIndexCount > 0)
        {
            pixelsF = new byte[vectorIndexCount];
            pixelsC = new byte[vectorIndexCount];
            pixelsB = new byte[vectorIndexCount];
            pixelsE = new byte[vectorIndexCount];
            pixelsD = new byte[vectorIndexCount];

            for (x = 0; x < vectorIndexCount; ++x)
            {
                pixelsF[x] = fileData[i++];
                pixelsC[x] = fileData[i++];
                pixelsB[x] = fileData[i++];
                pixelsE[x] = fileData[i++];
                pixelsD[x] = fileData[i++];
            }
        }

        short vectorCoordCount = (short) ((fileData[i++] & 255)
                + ((fileData[i++] & 255) << 8));
        if (vectorCoordCount > 0)
        {
            glyphCounts = new byte[vectorCoordCount];
            glyphRowOffsets = new short[vectorCoordCount];
            for (x = 0; x < vectorCoordCount; ++x)
            {
                glyphCounts[x] = fileData[i++];
                glyphRowOffsets[x] = (short) ((fileData[i++] & 255)
                        + ((fileData[i++] & 255) << 8));
            }
        }

        if (frameCount <= 0)
        {
            if (gcEnabled)
                System.gc();
            return;
        }
        try
        {
            if (Capabilities.imagesEnabled)
            {
                if (!Capabilities.conditionalLoading
                        || (flags & 16777216) != 0)
                {
                    if ((!Capabilities.conditionalLoading
                            || (flags & 16777216) != 0)
                            && i < fileData.length)
                    {
                        short paletteType = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        paletteCount = (fileData[i++] & 255);
                        paletteSize = (fileData[i++] & 255);
                        if ((Capabilities.formatRunLengthBlocks
                                || Capabilities.formatRunLengthAlpha)
                                && paletteSize == 0)
                            paletteSize = 256;
                        if (paletteTable == null)
                        {
                            paletteTable = new int[Capabilities.maxPalettes][];
                        }

                        for (int p = 0; p < paletteCount; p++)
                        {
                            paletteTable[p] = new int[paletteSize];
                            if (Capabilities.palette8888
                                    && paletteType == -30584)
                            {
                                for (int k = 0; k < paletteSize; k++)
                                {
                                    int col = (fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8)
                                            + ((fileData[i++] & 255) << 16)
                                            + ((fileData[i++] & 255) << 24);
                                    if ((col & ~0xffffff) != 0xff000000)
                                    {
                                        hasAlphaPixels = true;
                                        if ((col & ~0xffffff) != 0)
                                            hasTranslucent = true;
                                    }
                                    paletteTable[p][k] = col;
                                }
                            }
                            else if (Capabilities.palette4444
                                    && paletteType == 17476)
                            {
                                for (int k = 0; k < paletteSize; k++)
                                {
                                    short col = (short) ((fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8));
                                    if ((col & 0xf000) != 0xf000)
                                    {
                                        hasAlphaPixels = true;
                                        if ((col & 0xf000) != 0)
                                            hasTranslucent = true;
                                    }
                                    paletteTable[p][k] = (col & 0xf000) << 16 | (col & 0xf000) << 12
                                            | (col & 0xf00) << 12
                                            | (col & 0xf00) << 8
                                            | (col & 0xf0) << 8
                                            | (col & 0xf0) << 4
                                            | (col & 0xf) << 4
                                            | col & 0xf;
                                }
                            }
                            else if (Capabilities.palette1555
                                    && paletteType == 21781)
                            {
                                for (int k = 0; k < paletteSize; k++)
                                {
                                    short col = (short) ((fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8));
                                    int c = 0xff000000;
                                    if ((col & 0x8000) != 0x8000)
                                    {
                                        c = 0;
                                        hasAlphaPixels = true;
                                    }
                                    c |= (col & 0x7c00) << 9
                                            | (col & 0x3e0) << 6
                                            | (col & 0x1f) << 3;
                                    if (c == 0xF800F8)
                                        c = 0xFF00FF;
                                    paletteTable[p][k] = c;
                                }
                            }
                            else if (Capabilities.palette565
                                    && paletteType == 25861)
                            {
                                for (int k = 0; k < paletteSize; k++)
                                {
                                    short col = (short) ((fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8));
                                    int c = 0xff000000;
                                    if ((col & 0xffff) == 0xf81f)
                                    {
                                        c = 0;
                                        hasAlphaPixels = true;
                                    }
                                    c |= (col & 0xf800) << 8
                                            | (col & 0x7e0) << 5
                                            | (col & 0x1f) << 3;
                                    if (c == 0xF800F8)
                                        c = 0xFF00FF;
                                    paletteTable[p][k] = c;
                                }
                            }
                            else if (Capabilities.palette888
                                    && paletteType == -30712)
                            {
                                hasTranslucent = false;
                                for (int k = 0; k < paletteSize; k++)
                                {
                                    int col = (fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8)
                                            + ((fileData[i++] & 255) << 16);
                                    if (col == 0xff00ff)
                                    {
                                        hasAlphaPixels = true;
                                    }
                                    else
                                    {
                                        col |= 0xFF000000;
                                    }
                                    paletteTable[p][k] = col;
                                }
                            }
                        }

                        format = (short) ((fileData[i++] & 255)
                                + ((fileData[i++] & 255) << 8));
                        if ((Capabilities.formatRunLengthAlpha
                                && format == -23978)
                                || (Capabilities.formatAlphaIndexed
                                && format == -23198))
                        {
                            hasAlphaPixels = true;
                            hasTranslucent = true;
                        }

                        if (Capabilities.formatPackedRuns
                                && (format == 25840
                                || format == -22976))
                        {
                            int i2 = paletteSize - 1;
                            bitMask = 1;
                            bitShift = 0;
                            while (i2 != 0)
                            {
                                i2 >>= 1;
                                bitMask <<= 1;
                                ++bitShift;
                            }
                            --bitMask;
                        }

                        if (frameCount > 0)
                        {
                            pixelOffsets = new int[frameCount];
                            int total = 0;
                            int start = i;
                            for (x = 0; x < frameCount; ++x)
                            {
                                int k;
                                if ((flags & 0x80) != 0) // sizes stored as 32-bit values
                                    k = ((fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8)
                                            + ((fileData[i++] & 255) << 16)
                                            + ((fileData[i++] & 255) << 24));
                                else
                                    k = (short) ((fileData[i++] & 255)
                                            + ((fileData[i++] & 255) << 8));

                                pixelOffsets[x] = total;
                                total += k;
                                i += k;
                            }

                            int pos = start;
                            pixelData = new byte[total];
                            for (x = 0; x < frameCount; ++x)
                            {
                                int k;
                                if ((flags & 0x80) != 0)
                                {
                                    k = ((fileData[pos++] & 255)
                                            + ((fileData[pos++] & 255) << 8)
                                            + ((fileData[pos++] & 255) << 16)
                                            + ((fileData[pos++] & 255) << 24));
                                }
                                else
                                {
                                    k = (short) ((fileData[pos++] & 255)
                                            + ((fileData[pos++] & 255) << 8));
                                }

                                System.arraycopy(fileData, pos, pixelData, pixelOffsets[x], k);
                                pos += k;
                            }
                        }

                    }
                }
            }

            if (Capabilities.moduleRemap)
            {
                shortRows = new short[Capabilities.maxRemaps][];
                paletteIndex = -1;
            }

            if (Capabilities.cachedFrameRects && (flags & 4096) != 0)
            {
                int frameTotal = getFrameListLength();
                if (frameTotal > 0)
                {
                    int bufIdx = 0;
                    if ((flags & 1024) == 0
                            && (formatFlags & 4) == 0)
                    {
                        rleData = new byte[frameTotal << 2];
                        for (x = 0; x < frameTotal; ++x)
                        {
                            if (Capabilities.rotatedScreen)
                                measureFrameBounds(tmpCoords, x, 0, 0, 0, false);
                            else
                                measureFrame(tmpCoords, x, 0, 0, 0);
                            rleData[bufIdx++] = (byte) (tmpCoords[0]);
                            rleData[bufIdx++] = (byte) (tmpCoords[1]);
                            rleData[bufIdx++] = (byte) (tmpCoords[2] - tmpCoords[0]);
                            rleData[bufIdx++] = (byte) (tmpCoords[3] - tmpCoords[1]);
                        }
                    }
                    else
                    {
                        rleDataShort = new short[frameTotal << 2];
                        for (x = 0; x < frameTotal; ++x)
                        {
                            if (Capabilities.rotatedScreen)
                                measureFrameBounds(tmpCoords, x, 0, 0, 0, false);
                            else
                                measureFrame(tmpCoords, x, 0, 0, 0);
                            rleDataShort[bufIdx++] = (short) (tmpCoords[0]);
                            rleDataShort[bufIdx++] = (short) (tmpCoords[1]);
                            rleDataShort[bufIdx++] = (short) (tmpCoords[2] - tmpCoords[0]);
                            rleDataShort[bufIdx++] = (short) (tmpCoords[3] - tmpCoords[1]);
                        }
                    }
                }
            }
            else
            {
                if ((formatFlags & 4) != 0)
                {
                    if (Capabilities.cachedFrameRects)
                    {
                        formatFlags &= ~4;
                    }
                }
            }

            if (gcEnabled)
                System.gc();
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    final void clearCaches(boolean flag)
    {
        rawData = null;
        frameImageData = null;
        paletteTable = null;
        pixelData = null;
        pixelOffsets = null;
        if (gcEnabled)
            System.gc();
    }

    public final int getPixelC(int index, int offset)
    {
        return (pixelsC[glyphRowOffsets[index] + offset] & 0xff);
    }

    public final int getFrameFlag(int index)
    {
        return (glyphCounts[index] & 0xff);
    }

    private int getFrameAttrib(int index)
    {
        return (frameIndices[index] & 255);
    }

    final int getPixelB(int index, int offset)
    {
        return pixelsB[glyphRowOffsets[index] + offset];
    }

    final int getPixelE(int index, int offset)
    {
        return pixelsE[glyphRowOffsets[index] + offset];
    }

    final int getFrameWidth(int index)
    {
        if (Capabilities.cachedFrameRects)
        {
            return (flags & 1024) == 0
                    && (formatFlags & 4) == 0 ? (rleData[(index << 2) + 2] & 255) : (rleDataShort[(index << 2) + 2] & '\uffff');
        }
        else if (Capabilities.rotatedScreen)
        {
            measureFrameBounds(tmpCoords, index, 0, 0, 0, false);
        }
        else
        {
            measureFrame(tmpCoords, index, 0, 0, 0);
        }
        return tmpCoords[2] - tmpCoords[0];

    }

    final int getFrameHeight(int index)
    {
        if (Capabilities.cachedFrameRects)
        {
            return (flags & 1024) == 0
                    && (formatFlags & 4) == 0 ? (rleData[(index << 2) + 3] & 255) : (rleDataShort[(index << 2) + 3] & '\uffff');
        }
        else if (Capabilities.rotatedScreen)
        {
            measureFrameBounds(tmpCoords, index, 0, 0, 0, false);
        }
        else
        {
            measureFrame(tmpCoords, index, 0, 0, 0);
        }
        return tmpCoords[3] - tmpCoords[1];
    }

    private int getFrameX(int index)
    {
        if (Capabilities.cachedFrameRects)
        {
            return (flags & 1024) == 0
                    && (formatFlags & 4) == 0 ? rleData[index << 2] : rleDataShort[index << 2];
        }
        else if (Capabilities.rotatedScreen)
        {
            measureFrameBounds(tmpCoords, index, 0, 0, 0, false);
        }
        else
        {
            measureFrame(tmpCoords, index, 0, 0, 0);
        }
        return tmpCoords[0];
    }

    private int getFrameY(int index)
    {
        if (Capabilities.cachedFrameRects)
        {
            return (flags & 1024) == 0
                    && (formatFlags & 4) == 0 ? rleData[(index << 2) + 1] : rleDataShort[(index << 2) + 1];
        }
        else if (Capabilities.rotatedScreen)
        {
            measureFrameBounds(tmpCoords, index, 0, 0, 0, false);
        }
        else
        {
            measureFrame(tmpCoords, index, 0, 0, 0);
        }
        return tmpCoords[1];
    }

    private int getGlyphIndex(int index, int offset)
    {
        return (glyphIndex[frameOffsetsB[index] + offset] & 255);
    }

    private int getGlyphFlag(int index, int offset)
    {
        return (glyphFlags[frameOffsetsB[index] + offset] & 255);
    }

    private int getGlyphX(int index, int offset)
    {
        int pos = frameOffsetsB[index] + offset;
        return (Capabilities.wideOffsets ? (int) glyphXShort[pos] : glyphXBytes[pos]);
    }

    private int getGlyphY(int index, int offset)
    {
        int pos = frameOffsetsB[index] + offset;
        return (Capabilities.wideOffsets ? (int) glyphYShort[pos] : glyphYBytes[pos]);
    }

    final int getPixelF(int index, int offset)
    {
        return (pixelsF[glyphRowOffsets[index] + offset] & 0xff);
    }

    private void measureFrame(int[] bounds, int index, int x, int y, int mode)
    {
        measureFrameBounds(bounds, index, 0, 0, 0, true);
    }

    private void measureFrameBounds(int[] bounds, int index, int x, int y, int mode, boolean swapxy)
    {

        boundsMinX = 2147483647;
        boundsMinY = 2147483647;
        boundsMaxX = -2147483648;
        boundsMaxY = -2147483648;
        measuring = 1;
        drawFrameInternal(null, index, x, y, mode, 0, 0);
        measuring = 0;
        if (Capabilities.rotatedScreen)
        {
            if (swapxy)
            {
                bounds[0] = boundsMinY;
                bounds[1] = GameCanvas.screenHeight - boundsMaxX;
                bounds[2] = boundsMaxY;
                bounds[3] = GameCanvas.screenHeight - boundsMinX;
            }
        }
        else
        {
            bounds[0] = boundsMinX;
            bounds[1] = boundsMinY;
            bounds[2] = boundsMaxX;
            bounds[3] = boundsMaxY;
        }
    }

    final int getFrameListLength()
    {
        return (frameIndices == null) ? 0 : frameIndices.length;
    }

    private boolean hasPixelData(int index)
    {
        return (pixelOffsets == null) ? false : (pixelData == null) ? false : true;
    }

    final void getFrameBounds(int index, int x, int[] result, int resultOffset)
    {
        if (Capabilities.collisionRects && (frameLimits != null) && (result != null))
        {
            short first = frameLimits[0];
            short next = frameLimits[1];
            int count = next - first;
            if (count > 0)
            {
                int base = first << 2;
                if (Capabilities.wideOffsets && (flags & 1024) != 0)
                {
                    if (frameBoundsShort != null)
                    {
                        result[0] = frameBoundsShort[base];
                        result[1] = frameBoundsShort[base + 1];
                        result[2] = frameBoundsShort[base + 2] & '\uffff';
                        result[3] = frameBoundsShort[base + 3] & '\uffff';
                        return;
                    }
                }
                else
                {
                    if (frameBoundsBytes != null)
                    {
                        result[0] = frameBoundsBytes[base];
                        result[1] = frameBoundsBytes[base + 1];
                        result[2] = frameBoundsBytes[base + 2] & 255;
                        result[3] = frameBoundsBytes[base + 3] & 255;
                    }
                }
                return;
            }
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
            result[3] = 0;
        }
    }

    public static int[] getScratchBuffer(int[] buffer)
    {
        if (buffer != null && buffer == scratchPixels)
        {
            if (buffer != null && buffer == scratchPixelsAlt)
            {
                return null;
            }
            if (scratchPixelsAlt == null)
            {
                if (Capabilities.altScratchSize > 0)
                {
                    scratchPixelsAlt = new int[Capabilities.altScratchSize];
                }
                else
                {
                    scratchPixelsAlt = new int[Capabilities.scratchSize];
                }
            }
            return scratchPixelsAlt;
        }
        if (scratchPixels == null)
        {
            scratchPixels = new int[Capabilities.scratchSize];
        }
        return scratchPixels;
    }

    public final boolean isValidIndex(int index)
    {
        if (index < 0)
        {
            return false;
        }
        return false;
    }

    public final boolean hasImage(int index)
    {
        if (index < 0)
        {
            return false;
        }
        else
        {
            if (imageCache != null)
            {
                if (index < imageCache.length)
                {
                    if (imageCache[index] != null)
                    {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    final void onHidden(boolean flag)
    {
    }

    public final void drawFrame(Graphics graphics, int anim, int frame, int x, int y, int transform, int animFade, int opacity)
    {
        int idx = glyphRowOffsets[anim] + frame;
        int module = pixelsF[idx] & 0xff;
        int offsetX = 0 - pixelsB[idx];
        int offsetY = 0 - pixelsE[idx];
        drawFrameInternal(graphics, module, x - offsetX, y - offsetY, transform ^ pixelsD[idx] & 0xf, offsetX, offsetY);
    }

    void drawFrameInternal(Graphics graphics, int module, int x, int y, int transform, int offsetX, int offsetY)
    {
        int pieces = getFrameAttrib(module);
        if (Capabilities.moduleImageCache && measuring == 0)
        {
            int pal = currentFrameIndex;
            // check if there is any cached data for this module
            if (imageCacheB != null && imageCacheB[pal] != null && imageCacheB[pal][module] != null
                    || frameIntPixels2 != null && frameIntPixels2[pal] != null && frameIntPixels2[pal][module] != null
                    || frameBytes3 != null && frameBytes3[pal] != null && frameBytes3[pal][module] != null)
            {
                boolean drawn = false;
                int w = getFrameWidth(module);
                int h = getFrameHeight(module);
                int fx = getFrameX(module);
                int fy = getFrameY(module);
                if ((transform & 4) != 0)
                {
                    int t = fx;
                    fx = fy;
                    fy = t;
                }
                if ((transform & 1) != 0)
                {
                    fx = -fx - w;
                }
                if ((transform & 2) != 0)
                {
                    fy = -fy - h;
                }
                if ((transform & 4) != 0)
                {
                    int t = fx;
                    fx = -fy - h;
                    fy = t;
                }
                int dx = x + fx;
                int dy = y + fy;

                if (Capabilities.rotatedScreen)
                {
                    int t = dx;
                    dx = GameCanvas.screenHeight - dy - getFrameHeight(module);
                    dy = t;
                }

                Image img = imageCacheB != null && imageCacheB[currentFrameIndex] != null
                        ? imageCacheB[currentFrameIndex][module] : null;
                if (img != null)
                {
                    int mirror = mirrorTable1[transform & 7];
                    if (!GameCanvas.initializedFlag
                            || (GameCanvas.layerFlags & 7648) == 0
                            || !drawPixels(graphics, null, img, dx, dy, w, h, mirror))
                    {
                        if (mirror == 0)
                        {
                            graphics.drawImage(img, dx, dy, 0);
                        }
                        else
                        {
                            graphics.drawRegion(img, 0, 0,
                                    w, h,
                                    mirror, dx, dy,
                                    0);
                        }
                    }
                    drawn = true;
                }
                else
                {
                    int[] pixels = frameIntPixels2 != null && frameIntPixels2[currentFrameIndex] != null
                            ? frameIntPixels2[currentFrameIndex][module] : null;
                    if (pixels != null)
                    {
                        if (!GameCanvas.initializedFlag
                                || (GameCanvas.layerFlags & 7648) == 0
                                || !drawPixels(graphics, pixels, null,
                                dx, dy,
                                w, h,
                                transform))
                        {
                            GameCanvas.drawRgb(graphics, pixels, 0,
                                    w,
                                    dx, dy,
                                    w, h,
                                    true, true, transform, -1, true);
                        }
                        drawn = true;
                    }
                }
                if (drawn)
                {
                    pieces = -1;
                }
            }
        }

        if (pieces > 0)
        {
            for (int p = 0; p < pieces; p++)
            {
                drawSpriteStrip(graphics, module, p, x, y, transform, offsetX, offsetY);
            }
        }
    }

    private void drawSpriteStrip(Graphics graphics, int module, int piece, int x, int y, int transform, int offsetX, int offsetY)
    {
        int idx = frameOffsetsB[module] + piece;
        int pieceFlags = glyphFlags[idx] & 0xFF;
        int frameIndex = glyphIndex[idx] & 0xFF;
        int mode = transform ^ pieceFlags;
        int px = Capabilities.wideOffsets ? (int) glyphXShort[idx] : (int) glyphXBytes[idx];
        int py = Capabilities.wideOffsets ? (int) glyphYShort[idx] : (int) glyphYBytes[idx];
        if (Capabilities.scalingEnabled
                && (GameCanvas.layerFlags & 2048) != 0)
        {
            int scale = GameCanvas.barLayout[11][1];
            px = scale * px / 100;
            py = scale * py / 100;
        }
        int drawX = x + px;
        int drawY = y + py;
        mode &= 15;
        int baseX = drawX;
        int baseY = drawY;
        int baseMode = mode;
        if (Capabilities.rotatedScreen)
        {
            // swap the horizontal and vertical mirror bits unless both are set
            if ((mode & 1) == 0 || (mode & 2) == 0)
            {
                if ((mode & 1) != 0)
                {
                    mode = (mode & ~1) | 2;
                }
                else if ((mode & 2) != 0)
                {
                    mode = (mode & ~2) | 1;
                }
            }
            int size;
            if (Capabilities.frameSizeTables)
            {
                size = frameHeightsB[frameIndex];
            }
            else
            {
                size = frameYs[frameIndex];
            }
            if (Capabilities.wideModuleSizes)
            {
                if ((mode & 7) > 3)
                {
                    size = frameWidths[frameIndex];
                }
            }
            else if ((mode & 7) > 3)
            {
                size = frameXs[frameIndex];
            }
            if (size < 0)
            {
                size += 255;
            }
            if (Capabilities.scalingEnabled
                    && (GameCanvas.layerFlags & 2048) != 0)
            {
                size = size * GameCanvas.barLayout[11][1] / 100;
            }
            drawX = GameCanvas.screenHeight - baseY - size;
            drawY = baseX;
        }

        if (Capabilities.moduleRemap
                && paletteIndex >= 0)
        {
            frameIndex = shortRows[paletteIndex][frameIndex];
        }

        int w = (Capabilities.wideModuleSizes ? (frameWidths[frameIndex] & '\uffff') : (frameXs[frameIndex] & 255));
        int h = (Capabilities.wideModuleSizes ? (frameHeightsB[frameIndex] & '\uffff') : (frameYs[frameIndex] & 255));
        if (Capabilities.rotatedScreen)
        {
            w = (Capabilities.wideModuleSizes ? (frameHeightsB[frameIndex] & '\uffff') : (frameYs[frameIndex] & 255));
            h = (Capabilities.wideModuleSizes ? (frameWidths[frameIndex] & '\uffff') : (frameXs[frameIndex] & 255));
        }
        int srcW = w;
        int srcH = h;
        if ((mode & 4) != 0)
        {
            int t = w;
            w = h;
            h = t;
        }

        if (Capabilities.shapeModules && frameMode[frameIndex] != 0 && graphics != null)
        {
            graphics.setColor(frameColors[frameIndex]);
            if (Capabilities.scalingEnabled && (GameCanvas.layerFlags & 2048) != 0)
            {
                int scale = GameCanvas.barLayout[11][1];
                w = w * scale / 100;
                h = h * scale / 100;
            }
            switch (frameMode[frameIndex])
            {
                case 1:
                    {
                        if (Capabilities.rotatedScreen)
                        {
                            drawX = baseX;
                            drawY = baseY;
                            int t = w;
                            w = h;
                            h = t;
                        }
                        w--;
                        h--;
                        if (Capabilities.translucencyEnabled
                                && (GameCanvas.layerFlags & 1024) != 0)
                        {
                            int alpha = GameCanvas.barLayout[10][1];
                            GameCanvas.drawRectOutline(graphics, drawX, drawY, w, h, frameColors[frameIndex] & 0xFFFFFF | alpha << 24);
                            return;
                        }
                        GameCanvas.drawRectMirrored(GameCanvas.screenGraphics, drawX, drawY, w, h);
                        return;
                    }
                case 2:
                    {
                        if (Capabilities.rotatedScreen)
                        {
                            drawX = baseX;
                            drawY = baseY;
                            int t = w;
                            w = h;
                            h = t;
                        }
                        if ((frameColors[frameIndex] & 0xFF000000) != 0xFF000000 && (frameColors[frameIndex] & 0xFF000000) != 0)
                        {
                            GameCanvas.fillPixels(frameColors[frameIndex]);
                            GameCanvas.drawTiledRect(graphics, drawX, drawY, w, h);
                            return;
                        }
                        if (Capabilities.translucencyEnabled
                                && (GameCanvas.layerFlags & 1024) != 0)
                        {
                            int alpha = GameCanvas.barLayout[10][1];
                            GameCanvas.fillPixels(frameColors[frameIndex] & 0xFFFFFF | alpha << 24);
                            GameCanvas.drawTiledRect(graphics, drawX, drawY, w, h);
                            return;
                        }
                        GameCanvas.fillRectMirrored(graphics, drawX, drawY, w, h);
                        return;
                    }
                case 3:
                case 4:
                    {
                        int coord = lookupIndex(frameIndex);
                        if (coord != -1)
                        {
                            int startAngle = triangleCoords[coord];
                            int arcAngle = triangleCoords[coord + 1];
                            if ((mode & 1) != 0)
                            {
                                startAngle = 90 - startAngle;
                            }
                            if ((mode & 2) != 0)
                            {
                                startAngle = -startAngle;
                                arcAngle = -arcAngle;
                            }
                            if ((mode & 4) != 0)
                            {
                                startAngle -= 90;
                            }
                            if (frameMode[frameIndex] == 3)
                            {
                                graphics.drawArc(drawX, drawY, w, h, startAngle, arcAngle);
                                return;
                            }
                            graphics.fillArc(drawX, drawY, w, h, startAngle, arcAngle);
                            return;
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int coord = lookupIndex(frameIndex);
                        if (coord != -1)
                        {
                            int x1 = triangleCoords[coord];
                            int y1 = triangleCoords[coord + 1];
                            int x2 = triangleCoords[coord + 2];
                            int y2 = triangleCoords[coord + 3];
                            int startX = drawX;
                            int startY = drawY;
                            if ((mode & 1) != 0)
                            {
                                x1 = -x1;
                                x2 = -x2;
                                drawX += Math.abs(x1) <= Math.abs(x2) ? Math.abs(x2) : Math.abs(x1);
                            }
                            if ((mode & 2) != 0)
                            {
                                y1 = -y1;
                                y2 = -y2;
                                drawY += Math.abs(y1) <= Math.abs(y2) ? Math.abs(y2) : Math.abs(y1);
                            }
                            if ((mode & 4) != 0)
                            {
                                int extent = Math.abs(y1) <= Math.abs(y2) ? Math.abs(y2) : Math.abs(y1);
                                int deltaY = drawY - startY;
                                drawY = startY + (drawX - startX);
                                drawX = startX - deltaY + extent;
                                int t = x1;
                                x1 = -y1;
                                y1 = t;
                                t = x2;
                                x2 = -y2;
                                y2 = t;
                            }
                            if (frameMode[frameIndex] == 6)
                            {
                                graphics.drawLine(drawX, drawY, drawX + x1, drawY + y1);
                                graphics.drawLine(drawX + x1, drawY + y1, drawX + x2, drawY + y2);
                                graphics.drawLine(drawX, drawY, drawX + x2, drawY + y2);
                                return;
                            }
                            if (Capabilities.rotatedScreen)
                            {
                                GameCanvas.fillTriangle(baseX, baseY, baseX + x1, baseY + y1, baseX + x2, baseY + y2);
                                return;
                            }
                            graphics.fillTriangle(drawX, drawY, drawX + x1, drawY + y1, drawX + x2, drawY + y2);
                            return;
                        }
                        break;
                    }
                case 8:
                    {
                        int lineX1 = drawX;
                        int lineX2 = drawX + w;
                        int lineY1 = drawY;
                        int lineY2 = drawY + h;
                        if ((mode & 1) != 0)
                        {
                            int t = lineX1;
                            lineX1 = lineX2;
                            lineX2 = t;
                        }
                        if ((mode & 2) != 0)
                        {
                            int t = lineY1;
                            lineY1 = lineY2;
                            lineY2 = t;
                        }
                        if ((mode & 4) != 0)
                        {
                            int t = lineX1;
                            lineX1 = lineX2;
                            lineX2 = t;
                        }
                        GameCanvas.drawLineMirrored(graphics, lineX1, lineY1, lineX2, lineY2);
                        return;
                    }
                case 9:
                    {
                        int coord = lookupIndex(frameIndex);
                        if (coord != -1)
                        {
                            int color1 = frameColors[frameIndex];
                            int color2 = (triangleCoords[coord] & 0xFFFF) | triangleCoords[coord + 1] << 16 & ~0xFFFF;
                            short direction = triangleCoords[coord + 2];
                            if ((mode & 1) != 0 && direction < 2)
                            {
                                int t = color1;
                                color1 = color2;
                                color2 = t;
                            }
                            if ((mode & 2) != 0 && direction > 1)
                            {
                                int t = color1;
                                color1 = color2;
                                color2 = t;
                            }
                            int style;
                            if (direction == 0)
                            {
                                style = 4;
                            }
                            else if (direction == 1)
                            {
                                style = 8;
                            }
                            else if (direction == 2)
                            {
                                style = 16;
                            }
                            else
                            {
                                style = 32;
                            }
                            if ((mode & 4) != 0)
                            {
                                if (style == 4)
                                {
                                    style = 16;
                                }
                                else if (style == 8)
                                {
                                    style = 32;
                                }
                                else if (style == 16)
                                {
                                    style = 8;
                                }
                                else if (style == 32)
                                {
                                    style = 4;
                                }
                            }
                            GameCanvas.drawGradientRect(drawX, drawY, w, h, color1, color2, style);
                        }
                        break;
                    }
                default:
                    return;
            }
            return;
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        if (graphics != null)
        {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (Capabilities.scalingEnabled
                    && (GameCanvas.layerFlags & 2048) != 0)
            {
                int scale = GameCanvas.barLayout[11][1];
                int scaledW = w * scale / 100;
                int scaledH = h * scale / 100;
                if (drawX + scaledW < clipX
                        || drawY + scaledH < clipY
                        || drawX >= clipX + clipWidth
                        || drawY >= clipY + clipHeight)
                {
                    return;
                }
            }
            else if (drawX + w < clipX
                    || drawY + h < clipY
                    || drawX >= clipX + clipWidth
                    || drawY >= clipY + clipHeight)
            {
                return;
            }
        }

        int[] loadedInts = null;
        Image loadedImage = null;
        if (Capabilities.imagesEnabled
                && (!Capabilities.conditionalLoading || (flags & 16777224) != 0))
        {
            if (imageCache != null && imageCache[currentFrameIndex] != null)
            {
                loadedImage = imageCache[currentFrameIndex][frameIndex];
            }
            if (frameIntPixels != null && frameIntPixels[currentFrameIndex] != null)
            {
                loadedInts = frameIntPixels[currentFrameIndex][frameIndex];
            }
            boolean usesExtendedA = hasAlphaPixels;
            if (loadedImage == null)
            {
                int[] data = loadedInts;
                if (loadedInts == null)
                {
                    data = decodeFrame(frameIndex);
                }
                if (data == null)
                {
                    return;
                }
                if (GameCanvas.initializedFlag
                        && (GameCanvas.layerFlags & 7648) != 0)
                {
                    data = GameCanvas.applyFilter(graphics, data, drawX, drawY, srcW, srcH, mode, usesExtendedA, hasTranslucent);
                    if (data == null)
                    {
                        return;
                    }
                    usesExtendedA = GameCanvas.isTrialExpired;
                    mode = 0;
                    srcW = GameCanvas.scaledWidth;
                    srcH = GameCanvas.scaledHeight;
                    if (Capabilities.rotatedScreen)
                    {
                        mode = baseMode;
                        drawX = baseX;
                        drawY = baseY;
                        int t = srcW;
                        srcW = srcH;
                        srcH = t;
                    }
                    GameCanvas.drawRgb(graphics, data, 0, srcW, drawX, drawY, srcW, srcH, usesExtendedA, usesExtendedA, mode, -1, true);
                    return;
                }
                if ((mode & 4) != 0)
                {
                    loadedImage = Image.createRGBImage(data, h, w, hasAlphaPixels);
                }
                else
                {
                    loadedImage = Image.createRGBImage(data, w, h, hasAlphaPixels);
                }
            }
            if (GameCanvas.initializedFlag && (GameCanvas.layerFlags & 7648) != 0)
            {
                int[] buffer = getScratchBuffer(null);
                GameCanvas.getImageRgb(loadedImage, buffer, 0, srcW, 0, 0, srcW, srcH);
                int[] result = GameCanvas.applyFilter(graphics, buffer, drawX, drawY, srcW, srcH, mode, usesExtendedA, hasTranslucent);
                if (result != null)
                {
                    boolean resultAlpha = GameCanvas.isTrialExpired;
                    int resultW = GameCanvas.scaledWidth;
                    int resultH = GameCanvas.scaledHeight;
                    if (Capabilities.rotatedScreen)
                    {
                        GameCanvas.drawRgb(graphics, result, 0, resultW, drawX, drawY, resultW, resultH, resultAlpha, true, 0, -1, false);
                        return;
                    }
                    GameCanvas.drawRgb(graphics, result, 0, resultW, drawX, drawY, resultW, resultH, resultAlpha, true, 0, -1, true);
                    return;
                }
            }
            else
            {
                int width = loadedImage.getWidth();
                int height = loadedImage.getHeight();
                if (loadedImage != null)
                {
                    if (mirrorTable1[mode & 7] == 0)
                    {
                        graphics.drawImage(loadedImage, drawX, drawY, 0);
                        return;
                    }
                    if (Features.cacheTransformedImages && imageCacheExtra[currentFrameIndex][frameIndex][mode] != null)
                    {
                        graphics.drawImage(imageCacheExtra[currentFrameIndex][frameIndex][mode], drawX, drawY, 0);
                        return;
                    }
                    graphics.drawRegion(loadedImage, 0, 0, width, height, mirrorTable1[mode & 7], drawX, drawY, 0);
                }
            }
        }
    }

    private boolean drawPixels(Graphics graphics, int[] pixels, Image img, int x, int y, int w, int h, int mirror)
    {
        if (Capabilities.rotatedScreen)
        {
            if (pixels != null)
            {
                pixels = rotateFrame(pixels, h, w, 4);
            }
            int t = w;
            w = h;
            h = t;
        }
        int[] tmpArr;
        if (pixels != null && img == null)
        {
            tmpArr = GameCanvas.applyFilter(graphics, pixels, x, y, w, h, mirror, hasAlphaPixels, hasTranslucent);
        }
        else
        {
            if (img == null || pixels != null)
            {
                return false;
            }
            int[] buffer = getScratchBuffer(null);
            GameCanvas.getImageRgb(img, buffer, 0, w, 0, 0, w, h);
            tmpArr = GameCanvas.applyFilter(graphics, buffer, x, y, w, h, mirror, hasAlphaPixels, hasTranslucent);
        }
        if (tmpArr == null)
        {
            return true;
        }
        return false;
    }

    public final void drawFrame(int frame, int init, int last, int options)
    {
        ensureImageSlot(frame);
        if (frameCount == 0)
            return;
        if (last == -1)
            last = frameCount - 1;
        if (Capabilities.imagesEnabled)
        {
            if ((!Capabilities.conditionalLoading
                    || (flags & 16777224) != 0))
            {
                if (options >= 0)
                {
                    for (int k = init; k <= last; k++)
                        imageCache[frame][k] = imageCache[options][k];
                }
                else
                {
                    int n = currentFrameIndex;
                    currentFrameIndex = frame;
                    if (gcEnabled)
                        System.gc();
                    for (int k = init; k <= last; k++)
                    {
                        if (!Capabilities.shapeModules
                                || frameMode[k] == 0)
                        {
                            int w = (Capabilities.wideModuleSizes ? frameWidths[k] & 0xFFFF : frameXs[k] & 0xff);
                            int h = (Capabilities.wideModuleSizes ? frameHeightsB[k] & 0xFFFF : frameYs[k] & 0xff);

                            if (w <= 0 || h <= 0)
                                continue;
                            int[] pixels = decodeFrame(k);

                            if (pixels == null)
                                continue;
                            boolean hasAlpha = false;
                            for (int a = 0; a < w * h; a++)
                            {
                                if ((pixels[a] & ~0xffffff) != 0xff000000)
                                {
                                    hasAlpha = true;
                                    break;
                                }
                            }
                            if (Capabilities.rotatedScreen)
                            {
                                imageCache[frame][k] = Image.createRGBImage(rotateFrame(pixels, h, w, 4), h, w, hasAlpha);
                            }
                            else
                            {
                                imageCache[frame][k] = Image.createRGBImage(pixels, w, h, hasAlpha);
                            }

                            if (Features.cacheTransformedImages)
                            {
                                int[] pixelsT = pixels;
                                if (Capabilities.rotatedScreen)
                                {
                                    pixelsT = rotateFrame(pixels, h, w, 4);
                                }
                                int frameTotal = getFrameListLength();
                                for (int g = 0; g < frameTotal; g++)
                                {
                                    int pieceTotal = getFrameAttrib(g);
                                    for (int p = 0; p < pieceTotal; p++)
                                    {
                                        int pieceG = getGlyphIndex(g, p);
                                        int pieceF = getGlyphFlag(g, p);
                                        int r = w;
                                        int m = h;
                                        if (Capabilities.rotatedScreen || (pieceF & 4) != 0)
                                        {
                                            r = h;
                                            m = w;
                                            if (Capabilities.rotatedScreen
                                                    && (pieceF & 4) != 0)
                                            {
                                                r = w;
                                                m = h;
                                            }
                                        }
                                        if (pieceG == k
                                                && (pieceF != 0)
                                                && imageCacheExtra[frame][k][pieceF] == null)
                                        {
                                            imageCacheExtra[frame][k][pieceF] = Image.createRGBImage(
                                                    rotateFrame(pixelsT, r, m, pieceF), r, m, hasAlpha);
                                        }
                                    }
                                }

                                int animTotal = glyphCounts == null ? 0 : glyphCounts.length;
                                for (int q = 0; q < animTotal; q++)
                                {
                                    int pieceTotal = getFrameFlag(q);
                                    for (int p = 0; p < pieceTotal; p++)
                                    {
                                        int pieceG = getPixelF(q, p);
                                        int pieceH = pixelsD[glyphRowOffsets[q] + p] & 0xf;
                                        if (pieceG < 0
                                                || pieceG >= 255
                                                || pieceH == 0)
                                            continue;
                                        int pieceTotalNested = getFrameAttrib(pieceG);
                                        for (int e = 0; e < pieceTotalNested; e++)
                                        {
                                            int pieceE = getGlyphIndex(pieceG, e);
                                            int pieceF = getGlyphFlag(pieceG, e) | pieceH;
                                            int v = w;
                                            int u = h;
                                            if (Capabilities.rotatedScreen || (pieceF & 4) != 0)
                                            {
                                                v = h;
                                                u = w;
                                                if (Capabilities.rotatedScreen
                                                        && (pieceF & 4) != 0)
                                                {
                                                    v = w;
                                                    u = h;
                                                }
                                            }
                                            if (pieceE == k
                                                    && (pieceF != 0)
                                                    && imageCacheExtra[frame][k][pieceF] == null)
                                            {
                                                imageCacheExtra[frame][k][pieceF] = Image.createRGBImage(rotateFrame(
                                                        pixelsT, v, u, pieceF), v, u, hasAlpha);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (gcEnabled)
                        System.gc();
                    currentFrameIndex = n;
                }
            }
        }
        if (gcEnabled)
            System.gc();
    }

    private void ensureImageSlot(int frame)
    {
        if (imageCache == null)
        {
            imageCache = new Image[paletteCount][];
            if (Features.cacheTransformedImages)
                imageCacheExtra = new Image[paletteCount][][];
        }
        if (imageCache[frame] == null)
        {
            imageCache[frame] = new Image[frameCount];
            if (Features.cacheTransformedImages)
                imageCacheExtra[frame] = new Image[frameCount][8];
        }
    }

    final void clearImages(int frame, int glyph)
    {
        if (imageCache != null && frame < imageCache.length)
        {
            if (glyph == -1)
                imageCache[frame] = null;
            else
            {
                if (imageCache[frame] != null)
                    imageCache[frame][glyph] = null;
            }
        }
        if (Features.cacheTransformedImages)
        {
            if (imageCacheExtra == null
                    || frame >= imageCacheExtra.length
                    || imageCacheExtra[frame] == null)
                return;
            if (glyph >= 0 && glyph < imageCacheExtra[frame].length)
            {
                for (int k = 0; k < imageCacheExtra[frame][glyph].length; k++)
                    imageCacheExtra[frame][glyph][k] = null;
                imageCacheExtra[frame][glyph] = null;
            }
            else if (glyph == -1)
            {
                for (int k = 0; k < imageCacheExtra[frame].length; k++)
                {
                    for (int m = 0; m < imageCacheExtra[frame][k].length; m++)
                        imageCacheExtra[frame][k][m] = null;
                    imageCacheExtra[frame][k] = null;
                }
                imageCacheExtra[frame] = null;
            }
        }
    }

    private int lookupIndex(int glyphId)
    {
        if (arcPairs != null)
        {
            for (int k = 0; k < arcPairs.length; k += 2)
            {
                if (arcPairs[k] == glyphId)
                    return arcPairs[k + 1];
            }
        }
        return -1;
    }

    final void buildAltImages(int pal, int start, int end, boolean keepAlpha)
    {
        int total = getFrameListLength();
        int last = total - 1;
        if (imageCacheB == null)
            imageCacheB = new Image[paletteCount][];
        if (imageCacheB[pal] == null)
            imageCacheB[pal] = new Image[total];
        for (int p = 0; p <= last; p++)
        {
            int w = getFrameWidth(p);
            int h = getFrameHeight(p);

            Image image;
            if (w != 0 && h != 0)
            {
                int[] rotated = renderFrameToArray(p, pal, null, 2);
                if (rotated == null)
                {
                    image = null;
                }
                else if (Capabilities.rotatedScreen)
                {
                    image = Image.createRGBImage(rotateFrame(rotated,
                            h, w, 4), h, w, lastHadColorKey);
                }
                else
                {
                    image = Image.createRGBImage(rotated, w, h,
                            lastHadColorKey);
                }
            }
            else
            {
                image = null;
            }
            imageCacheB[pal][p] = image;
        }
    }

    private int[] renderFrameToArray(int glyphIndex, int palIndex,
            int[] pixels, int mode)
    {
        boolean hasKey = false;

        int w = getFrameWidth(glyphIndex);
        int h = getFrameHeight(glyphIndex);
        int x = -getFrameX(glyphIndex);
        int y = -getFrameY(glyphIndex);
        if (Capabilities.scalingEnabled
                && (GameCanvas.layerFlags & 2048) != 0)
        {
            int t = GameCanvas.barLayout[11][1];
            w = w * t / 100;
            h = h * t / 100;
            x = x * t / 100;
            y = y * t / 100;
        }
        int size = w * h;
        if (w == 0 || h == 0)
            return pixels;
        if (pixels == null || pixels.length < size)
        {
            pixels = new int[size];
        }

        int p = currentFrameIndex;
        currentFrameIndex = palIndex;

        Image render = Image.createImage(w, h);
        Graphics g = render.getGraphics();
        g.setColor(0xffff00ff);
        g.fillRect(0, 0, w, h);
        // render unrotated, whatever the screen orientation
        boolean rotated = Capabilities.rotatedScreen;
        Capabilities.rotatedScreen = false;
        drawFrameInternal(g, glyphIndex, x, y, 0, 0, 0);
        Capabilities.rotatedScreen = rotated;
        GameCanvas.getImageRgb(render, pixels, 0, w, 0, 0, w, h);

        int key = Capabilities.colorKeyColor != -1 ? Capabilities.colorKeyColor
                : GameCanvas.screenGraphics.getDisplayColor(0xff00ff);

        while (size > 0)
        {
            --size;
            if ((pixels[size] & 0xffffff) == key)
            {
                pixels[size] = 0xff00ff;
                hasKey = true;
            }
        }

        lastHadColorKey = hasKey;
        currentFrameIndex = p;
        return pixels;
    }

    private int[] decodeFrame(int index)
    {
        if (Capabilities.palettedPixels
                && hasPixelData(index)
                && decodeBlock(pixelData, pixelOffsets[index],
                        (Capabilities.wideModuleSizes ? frameWidths[index] & 0xffff
                                : frameXs[index] & 0xff),
                        (Capabilities.wideModuleSizes ? frameHeightsB[index] & 0xffff
                                : frameYs[index] & 0xff)))
            return scratchPixels;
        return null;
    }

    private boolean decodeBlock(byte[] inputData, int pos, int width, int height)
    {
        int zpos = 0;
        int total = width * height;
        if (Capabilities.palettedPixels)
        {
            if (scratchPixels == null)
            {
                scratchPixels = new int[Capabilities.scratchSize];
            }
        }
        else
        {
            if (scratchBytes == null)
            {
                scratchBytes = new byte[Capabilities.scratchSize];
            }
        }

        int[] colors = null;
        if (Capabilities.palettedPixels)
        {
            if (paletteTable == null)
                return false;
            colors = paletteTable[currentFrameIndex];
            if (colors == null)
                return false;
        }
        int color = 0;
        byte index = 0;
        if (Capabilities.formatPackedRuns
                && (format == 25840))
        {
            // each byte holds a palette index and a run length
            while (zpos < total)
            {
                int value = inputData[pos++] & 0xff;
                if (Capabilities.palettedPixels)
                    color = colors[value & bitMask];
                else
                    index = (byte) (value & bitMask);
                int run = value >> bitShift;
                while (run-- >= 0)
                {
                    if (Capabilities.palettedPixels)
                        scratchPixels[zpos++] = color;
                    else
                        scratchBytes[zpos++] = index;
                }
            }
        }
        else if (Capabilities.formatRunLength
                && (format == 10225))
        {
            while (zpos < total)
            {
                int value = inputData[pos++] & 0xff;
                if (value > 127)
                {
                    int n11 = inputData[pos++] & 0xff;
                    if (Capabilities.palettedPixels)
                        color = colors[n11];
                    else
                        index = (byte) n11;
                    value -= 128;
                    while (value-- > 0)
                    {
                        if (Capabilities.palettedPixels)
                            scratchPixels[zpos++] = color;
                        else
                            scratchBytes[zpos++] = index;
                    }
                    continue;
                }
                if (Capabilities.palettedPixels)
                    scratchPixels[zpos++] = colors[value];
                else
                    scratchBytes[zpos++] = (byte) value;
            }
        }
        else if (Capabilities.formatRunLengthBlocks
                && (format == 22258))
        {
            // negative counts are literal runs, positive ones repeat one index
            pos--;
            zpos--;
            total--;
            while (zpos < total)
            {
                pos++;
                int count = inputData[pos];
                if (count < 0)
                {
                    count += 128;
                    do
                    {
                        if (Capabilities.palettedPixels)
                            scratchPixels[++zpos] = colors[inputData[++pos] & 0xff];
                        else
                            scratchBytes[++zpos] = inputData[++pos];
                    }
                    while (--count > 0);
                    continue;
                }
                if (Capabilities.palettedPixels)
                    color = colors[inputData[++pos] & 0xff];
                else
                    index = inputData[++pos];
                do
                {
                    if (Capabilities.palettedPixels)
                        scratchPixels[++zpos] = color;
                    else
                        scratchBytes[++zpos] = index;
                }
                while (--count > 0);
            }
        }
        else if (Capabilities.format4Bit
                && (format == 5632))
        {
            int padded = total + ((total & 1) != 0 ? 2 : 0);
            int n10 = padded >> 1;
            while (--n10 >= 0)
            {
                byte value = inputData[pos++];
                if (Capabilities.palettedPixels)
                {
                    scratchPixels[zpos++] = colors[value >> 4 & 0xf];
                    scratchPixels[zpos++] = colors[value & 0xf];
                    continue;
                }
                scratchBytes[zpos++] = (byte) (value >> 4 & 0xf);
                scratchBytes[zpos++] = (byte) (value & 0xf);
            }
        }
        else if (Capabilities.format2Bit
                && (format == 1024))
        {
            int padded = total + ((total & 3) != 0 ? 4 : 0);
            int n10 = padded >> 2;
            while (--n10 >= 0)
            {
                byte value = inputData[pos++];
                if (Capabilities.palettedPixels)
                {
                    scratchPixels[zpos++] = colors[value >> 6 & 3];
                    scratchPixels[zpos++] = colors[value >> 4 & 3];
                    scratchPixels[zpos++] = colors[value >> 2 & 3];
                    scratchPixels[zpos++] = colors[value & 3];
                    continue;
                }
                scratchBytes[zpos++] = (byte) (value >> 6 & 3);
                scratchBytes[zpos++] = (byte) (value >> 4 & 3);
                scratchBytes[zpos++] = (byte) (value >> 2 & 3);
                scratchBytes[zpos++] = (byte) (value & 3);
            }
        }
        else if (Capabilities.format1Bit
                && (format == 512))
        {
            int padded = total + ((total & 7) != 0 ? 8 : 0);
            int n10 = padded >> 3;
            while (--n10 >= 0)
            {
                byte value = inputData[pos++];
                if (Capabilities.palettedPixels)
                {
                    scratchPixels[zpos++] = colors[value >> 7 & 1];
                    scratchPixels[zpos++] = colors[value >> 6 & 1];
                    scratchPixels[zpos++] = colors[value >> 5 & 1];
                    scratchPixels[zpos++] = colors[value >> 4 & 1];
                    scratchPixels[zpos++] = colors[value >> 3 & 1];
                    scratchPixels[zpos++] = colors[value >> 2 & 1];
                    scratchPixels[zpos++] = colors[value >> 1 & 1];
                    scratchPixels[zpos++] = colors[value & 1];
                    continue;
                }
                scratchBytes[zpos++] = (byte) (value >> 7 & 1);
                scratchBytes[zpos++] = (byte) (value >> 6 & 1);
                scratchBytes[zpos++] = (byte) (value >> 5 & 1);
                scratchBytes[zpos++] = (byte) (value >> 4 & 1);
                scratchBytes[zpos++] = (byte) (value >> 3 & 1);
                scratchBytes[zpos++] = (byte) (value >> 2 & 1);
                scratchBytes[zpos++] = (byte) (value >> 1 & 1);
                scratchBytes[zpos++] = (byte) (value & 1);
            }
        }
        else if (Capabilities.formatAlphaIndexed
                && (format == -23198))
        {
            // alpha byte followed by palette index
            while (--total >= 0)
            {
                if (Capabilities.palettedPixels)
                {
                    scratchPixels[zpos++] = (inputData[pos++] & 0xff) << 24
                            | colors[inputData[pos++] & 0xff] & 0xffffff;
                    continue;
                }
                scratchBytes[zpos++] = inputData[pos++];
            }
        }
        else if (Capabilities.formatRunLengthAlpha
                && (format == -23978))
        {
            // run-length coded colours, then a second pass of alpha values
            while (zpos < total)
            {
                int value = inputData[pos++] & 0xff;
                if (value > 127)
                {
                    value -= 128;
                    while (value-- > 0)
                    {
                        if (Capabilities.palettedPixels)
                            scratchPixels[zpos++] = colors[inputData[pos++] & 0xff];
                        else
                            scratchBytes[zpos++] = inputData[pos++];
                    }
                    continue;
                }
                if (Capabilities.palettedPixels)
                    color = colors[inputData[pos++] & 0xff];
                else
                    index = inputData[pos++];
                while (value-- > 0)
                {
                    if (Capabilities.palettedPixels)
                        scratchPixels[zpos++] = color;
                    else
                        scratchBytes[zpos++] = index;
                }
            }
            int apos = 0;
            while (apos < total)
            {
                int value = inputData[pos++] & 0xff;
                if (value == 254)
                {
                    int run = inputData[pos++] & 0xff;
                    int alpha = inputData[pos++] & 0xff;
                    while (run-- > 0)
                    {
                        if (Capabilities.palettedPixels)
                        {
                            scratchPixels[apos] = alpha << 24 | scratchPixels[apos] & 0xffffff;
                            apos++;
                        }
                    }
                    continue;
                }
                if (Capabilities.palettedPixels)
                {
                    scratchPixels[apos] = value << 24 | scratchPixels[apos] & 0xffffff;
                    apos++;
                }
            }
        }

        return true;
    }

    final void setOffsetTop(int x, int y)
    {
        originX = -50;
        originY = 480;
    }

    final void setOffsetBottom()
    {
        originX = 0;
        originY = GameCanvas.screenHeight;
    }

    public final void loadKerning(short[] kerningData)
    {
        if (Capabilities.kernedFont)
        {
            kerningCount = kerningData[0];
            kerningTable = new short[kerningCount][];
            int init = 1;
            for (int i = 0; i < kerningCount; i++)
            {
                kerningTable[i] = new short[2];
                kerningTable[i][0] = kerningData[init++];
                kerningTable[i][1] = kerningData[init++];
            }

            short[] tempKern;
            for (int i = init; i < kerningData.length;)
            {
                int index = kerningData[i++];
                short length = kerningData[i++];
                tempKern = new short[(length << 1) + 2];
                tempKern[0] = kerningTable[index][0];
                tempKern[1] = kerningTable[index][1];
                for (int j = 0; j < length; j++)
                {
                    tempKern[(j << 1) + 2] = kerningData[i++];
                    tempKern[(j << 1) + 3] = kerningData[i++];
                }
                kerningTable[index] = tempKern;
            }

            baseLine = -getGlyphY(0, 0);
            lineHeight = baseLine + getGlyphY(0, 1);

            if (Capabilities.kernedFont)
                lineSpacing = getGlyphY(0, 2) - getGlyphY(0, 1);
            else
                lineSpacing = (Capabilities.wideModuleSizes ? frameHeightsB[0] & 0xffff
                        : frameYs[0] & 0xff) >> 1;
            ascent = (Capabilities.kernedFont ? getGlyphX(
                    lookupKerning(32), 0)
                    : (Capabilities.wideModuleSizes ? frameWidths[0] & 0xffff
                            : frameXs[0] & 0xff));
        }
    }

    private int lookupKerning(int charIdx)
    {
        if (kerningTable == null)
            return 0;
        int slot = charIdx % kerningCount;
        if (kerningTable[slot][0] == charIdx)
            return kerningTable[slot][1];
        int p;
        int n = kerningTable[slot].length;
        for (p = 2; p < n; p += 2)
            if (kerningTable[slot][p] == charIdx)
                break;
        if (p >= n)
            return 1;
        return kerningTable[slot][p + 1];
    }

    private int getSpacingScaled()
    {
        return Capabilities.scalingEnabled
                && scalePercent >= 0 ? lineSpacing * scalePercent >> 8 : lineSpacing;
    }

    final int getLineSpacingScaled()
    {
        return Capabilities.scalingEnabled
                && scalePercent >= 0 ? ascent * scalePercent >> 8 : ascent;
    }

    private int getPaddingScaled()
    {
        return Capabilities.scalingEnabled
                && scalePercent >= 0 ? charPadding * scalePercent >> 8 : charPadding;
    }

    final void resetLine(int width)
    {
        charPadding = -1;
    }

    final int getAscentScaled()
    {
        return Capabilities.scalingEnabled
                && scalePercent >= 0 ? lineHeight * scalePercent >> 8 : lineHeight;
    }

    public final short[] wrapText(String text, int maxWidth, boolean parseColours)
    {
        if (wrapBuffer == null)
        {
            wrapBuffer = new short[Capabilities.wrapBufferSize];
        }

        int length = text.length();
        short len = 0;
        short writePos = 1;
        short lastSpace = 0;

        boolean italicAtSpace = italicized;
        boolean underlineAtSpace = underlined;
        int frameAtSpace = currentFrameIndex;
        boolean canBreak = false;
        short wordWidth = 0;

        boolean italicUpdated = italicized;
        boolean underlineUpdated = underlined;
        int frameUpdated = currentFrameIndex;

        int mode = 0;

        // line style: palette index in the low 12 bits, then italic and underline
        if (Capabilities.styledLines)
        {
            mode = (frameUpdated & 0xFFF) | (italicUpdated ? 1 << 12 : 0) | (underlineUpdated ? 1 << 13 : 0);
        }

        for (int i = 0; i < length; i++)
        {
            char c = text.charAt(i);
            if (c == ' ')
            {
                len += (short) getLineSpacingScaled();
                lastSpace = (short) i;
                italicAtSpace = italicUpdated;
                canBreak = true;
                wordWidth = 0;
                if (Capabilities.styledLines)
                {
                    underlineAtSpace = underlineUpdated;
                    frameAtSpace = frameUpdated;
                }
                if (len > maxWidth)
                {
                    canBreak = false;
                    for (int k = lastSpace; k >= 0 && text.charAt(k) == ' '; k--)
                        len -= (short) getLineSpacingScaled();
                    while (lastSpace < length && text.charAt(lastSpace) == ' ')
                        lastSpace++;
                    i = --lastSpace;
                    italicUpdated = italicAtSpace;
                    wrapBuffer[writePos++] = (short) (lastSpace + 1);
                    wrapBuffer[writePos++] = len;
                    if (Capabilities.styledLines)
                    {
                        wrapBuffer[writePos++] = (short) mode;
                        underlineUpdated = underlineAtSpace;
                        frameUpdated = frameAtSpace;
                        mode = (frameAtSpace & 0xFFF) | (italicAtSpace ? 1 << 12 : 0) | (underlineAtSpace ? 1 << 13 : 0);
                    }
                    len = 0;
                }
            }
            else if (Capabilities.escapeCodes && c == '\\')
            {
                i++;
                c = text.charAt(i);
                if (c == '^')
                {
                    italicUpdated = !italicUpdated;
                }
                else if (Capabilities.styledLines)
                {
                    if (c == '_')
                    {
                        underlineUpdated = !underlineUpdated;
                    }
                    else
                    {
                        int pal = (c & 0xFF) - 48;
                        if (pal < paletteCount)
                            frameUpdated = pal;
                    }
                }
            }
            else if (c == '\n')
            {
                wrapBuffer[writePos++] = (short) i;
                wrapBuffer[writePos++] = len;
                len = 0;
                wordWidth = 0;
                if (Capabilities.styledLines)
                {
                    wrapBuffer[writePos++] = (short) mode;
                    mode = (frameUpdated & 0xFFF) | (italicUpdated ? 1 << 12 : 0) | (underlineUpdated ? 1 << 13 : 0);
                }
            }
            else
            {
                int glyph;
                if (c < ' ')
                {
                    if (c == '\u0001')
                    {
                        i++;
                        continue;
                    }
                    if (c != '\u0002')
                    {
                        continue;
                    }
                    i++;
                    glyph = text.charAt(i);
                }
                else if (Capabilities.kernedFont)
                {
                    glyph = lookupKerning(c);
                }
                else
                {
                    glyph = charWidths[c] & 0xFF;
                }

                int charWidth;
                if (Capabilities.kernedFont)
                {
                    if (glyph > getFrameListLength())
                        glyph = 0;
                    charWidth = getCharWidth(glyph) + getPaddingScaled();
                }
                else
                {
                    if (glyph >= getFrameAttrib(0))
                        glyph = 0;
                    charWidth = getCharWidth(glyph) + getPaddingScaled();
                }
                if (italicUpdated)
                    charWidth++;
                wordWidth += (short) charWidth;
                if ((len += (short) charWidth) > maxWidth && canBreak)
                {
                    canBreak = false;
                    for (int k = lastSpace; k >= 0 && text.charAt(k) == ' '; k--)
                        len -= (short) getLineSpacingScaled();
                    wrapBuffer[writePos++] = (short) (lastSpace + 1);
                    wrapBuffer[writePos++] = (short) (len - wordWidth);
                    if (Capabilities.styledLines)
                    {
                        wrapBuffer[writePos++] = (short) mode;
                        underlineUpdated = underlineAtSpace;
                        frameUpdated = frameAtSpace;
                        mode = (frameAtSpace & 0xFFF) | (italicAtSpace ? 1 << 12 : 0) | (underlineAtSpace ? 1 << 13 : 0);
                    }
                    len = 0;
                    i = lastSpace;
                    italicUpdated = italicAtSpace;
                }
            }
        }
        wrapBuffer[writePos++] = (short) length;
        wrapBuffer[writePos++] = len;
        if (Capabilities.styledLines)
            wrapBuffer[writePos++] = (short) mode;
        if (Capabilities.styledLines)
        {
            wrapBuffer[0] = (short) (writePos / 3);
        }
        else
        {
            wrapBuffer[0] = (short) (writePos / 2);
        }
        return wrapBuffer;
    }

    public final void drawWrappedText(Graphics graphics, String str, short[] wrappedData, int x, int y, int flags, int lines, int anchor, int opacity)
    {
        int count = wrappedData[0], spacingScaled = getAscentScaled(), line2;
        if (lines == -1)
            lines = count;
        if (lines + 0 > count)
        {
            lines = count;
        }
        line2 = getSpacingScaled() + spacingScaled;
        if ((anchor & 32) != 0)
        {
            y -= line2 * (lines - 1);
        }
        else if ((anchor & 2) != 0)
        {
            y -= line2 * (lines - 1) >> 1;
        }
        frameSerial = currentFrameIndex;
        boolean italicNow = italicized;
        boolean underlineNow = underlined;
        int mode = 0;

        for (int var12 = 0; var12 < count && mode <= lines - 1; var12++, mode++)
        {
            if (Capabilities.styledLines)
            {
                textStart = var12 <= 0 ? 0 : wrappedData[(var12 - 1) * 3 + 1];
                textEnd = wrappedData[var12 * 3 + 1];
            }
            else
            {
                textStart = var12 <= 0 ? 0 : wrappedData[(var12 - 1 << 1) + 1];
                textEnd = wrappedData[(var12 << 1) + 1];
            }
            if (textStart < str.length() && str.charAt(textStart) == '\n')
            {
                textStart++;
            }
            int n16 = x;
            int n17 = y + mode * line2;
            if ((anchor & 43) != 0)
            {
                if (Capabilities.scalingEnabled
                        && scalePercent >= 0)
                {
                    if (Capabilities.styledLines)
                    {
                        if ((anchor & 8) != 0)
                        {
                            n16 = x - (wrappedData[(var12 + 1) * 3 - 1] * scalePercent >> 8);
                        }
                        else if ((anchor & 1) != 0)
                        {
                            n16 = x - (wrappedData[(var12 + 1) * 3 - 1] * scalePercent >> 9);
                        }
                    }
                    else if ((anchor & 8) != 0)
                    {
                        n16 = x - (wrappedData[var12 + 1 << 1] * scalePercent >> 8);
                    }
                    else if ((anchor & 1) != 0)
                    {
                        n16 = x - (wrappedData[var12 + 1 << 1] * scalePercent >> 9);
                    }
                }
                else if (Capabilities.styledLines)
                {
                    if ((anchor & 8) != 0)
                    {
                        n16 = x - wrappedData[(var12 + 1) * 3 - 1];
                    }
                    else if ((anchor & 1) != 0)
                    {
                        n16 = x - (wrappedData[(var12 + 1) * 3 - 1] >> 1);
                    }
                }
                else if ((anchor & 8) != 0)
                {
                    n16 = x - wrappedData[var12 + 1 << 1];
                }
                else if ((anchor & 1) != 0)
                {
                    n16 = x - (wrappedData[var12 + 1 << 1] >> 1);
                }
                if ((anchor & 32) != 0)
                {
                    n17 -= (Capabilities.kernedFont ? getAscentScaled()
                            : ((Capabilities.wideModuleSizes ? frameHeightsB[1] & 65535
                            : frameYs[1] & 255)));
                }
                else
                {
                    if ((anchor & 2) != 0)
                        n17 -= ((Capabilities.kernedFont ? getAscentScaled()
                                : ((Capabilities.wideModuleSizes ? frameHeightsB[1] & 65535
                                : frameYs[1] & 255))) >> 1);
                }
            }
            if (Capabilities.styledLines)
            {
                short style = wrappedData[(var12 + 1) * 3];
                italicized = (style & 4096) != 0;
                underlined = (style & 8192) != 0;
                setFrameIndex(style & 4095);
            }
            drawTextInternal(graphics, str, n16, n17, 0, false);
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentFrameIndex = frameSerial;
        if (Capabilities.styledLines)
        {
            italicized = italicNow;
            underlined = underlineNow;
        }
    }

    final void measureText(String str, char[] charArray)
    {
        if (str == null && charArray == null)
            return;
        textMaxWidth = 0;
        textTotalHeight = getAscentScaled();
        int len = 0;
        char check;
        boolean hadStr = str != null;
        int start = textStart < 0 ? 0 : textStart;
        int end;
        if (hadStr)
        {
            textEnd = textEnd > str.length() ? str.length() : textEnd;
            end = textEnd < 0 ? str.length() : textEnd;
        }
        else
        {
            textEnd = textEnd > charArray.length ? charArray.length : textEnd;
            end = textEnd < 0 ? charArray.length : textEnd;
        }
        boolean italicState = italicized;
        for (int i = start; i < end; i++)
        {
            check = hadStr ? str.charAt(i) : charArray[i];
            if (Capabilities.escapeCodes && check == '\\')
            {
                i++;
                if ((hadStr ? str.charAt(i) : charArray[i]) == '^')
                    italicState = !italicState;
            }
            else
            {
                int glyph;
                if (check > ' ')
                {
                    glyph = Capabilities.kernedFont ? lookupKerning(check) : charWidths[check] & 0xFF;
                }
                else
                {
                    if (check == ' ')
                    {
                        len += getLineSpacingScaled();
                        continue;
                    }
                    if (check == ' ')
                    {
                        len += getLineSpacingScaled();
                        continue;
                    }
                    if (check == '\n')
                    {
                        if (len > textMaxWidth)
                            textMaxWidth = len;
                        len = 0;
                        textTotalHeight += getSpacingScaled() + getAscentScaled();
                        continue;
                    }
                    if (check == '\001')
                    {
                        i++;
                        continue;
                    }
                    if (check != '\002')
                    {
                        continue;
                    }
                    i++;
                    glyph = hadStr ? (int) str.charAt(i) : (int) charArray[i];
                }
                len += getCharWidth(glyph) + getPaddingScaled();
                if (italicState)
                    len++;
            }
        }

        if (len > textMaxWidth)
            textMaxWidth = len;
        if (Capabilities.kernedFont)
        {
            if (textMaxWidth > 0)
                textMaxWidth -= getPaddingScaled();
            return;
        }
        if (textMaxWidth > 0)
            textMaxWidth -= getPaddingScaled();
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor)
    {
        drawTextInternal(graphics, text, x, y, anchor, true);
    }

    private void drawTextInternal(Graphics graphics, String text, int x, int y, int anchor, boolean advance)
    {
        if (text == null)
        {
            return;
        }

        int ty = (Capabilities.kernedFont ? (
                Capabilities.scalingEnabled && scalePercent
                        >= 0 ? y + (baseLine * scalePercent >> 8) : y + baseLine)
                : y
                - (Capabilities.wideOffsets ? glyphYShort[0] : (short) glyphYBytes[0]));
        measureText(text, null);

        if ((anchor & 43) != 0)
        {
            if ((anchor & 8) != 0)
                x -= textMaxWidth;
            else if ((anchor & 1) != 0)
                x -= textMaxWidth >> 1;
            if ((anchor & 32) != 0)
                ty -= textTotalHeight;
            else if ((anchor & 2) != 0)
                ty -= textTotalHeight >> 1;
        }

        int tx = x;
        if (advance)
            frameSerial = currentFrameIndex;

        int c1 = textStart < 0 ? 0 : textStart;
        int c2 = textEnd < 0 ? text.length() : textEnd;
        if (textLimit >= 0
                && c2 > textLimit)
        {
            c2 = textLimit;
        }
        int glyph;
        char c;
        for (int i = c1; i < c2; i++)
        {
            c = text.charAt(i);
            if (Capabilities.escapeCodes && c == '\\')
            {
                c = text.charAt(++i);
                if (c == '_')
                    underlined = !underlined;
                else if (c == '^')
                    italicized = !italicized;
                else
                    setFrameIndex((c & 0xFF) - 48);
            }
            else
            {
                if (c > ' ')
                {
                    glyph = Capabilities.kernedFont ? lookupKerning(c) : charWidths[c] & 0xFF;
                }
                else
                {
                    if (c == ' ')
                    {
                        if (underlined)
                        {
                            if (Capabilities.kernedFont)
                            {
                                int line = lookupKerning('_');
                                drawFrameInternal(
                                        graphics,
                                        line,
                                        tx
                                        + ((getLineSpacingScaled() - getCharWidth(line)) >> 1),
                                        ty, 0, 0, 0);
                            }
                            else
                            {
                                int line = charWidths['_'] & 0xFF;
                                drawSpriteStrip(
                                        graphics,
                                        0,
                                        line,
                                        tx
                                        + ((getLineSpacingScaled() - getCharWidth(line)) >> 1),
                                        ty, 0, 0, 0);
                            }
                        }
                        tx += getLineSpacingScaled();
                        continue;
                    }
                    if (c == '\n')
                    {
                        tx = x;
                        ty += getSpacingScaled() + getAscentScaled();
                        continue;
                    }
                    if (c == '\001')
                    {
                        c = text.charAt(++i);
                        if (c < paletteCount)
                        {
                            setFrameIndex(c);
                        }
                        if (c == '\u00ff')
                        {
                            currentFrameIndex = frameSerial;
                        }
                        continue;
                    }
                    if (c != '\002')
                    {
                        continue;
                    }
                    glyph = text.charAt(++i);
                }
                if (Capabilities.kernedFont)
                {
                    drawFrameInternal(graphics, glyph, tx, ty, 0, 0, 0);
                    if (underlined)
                    {
                        int line = lookupKerning('_');
                        drawFrameInternal(graphics, line, tx
                                + ((getCharWidth(glyph) - getCharWidth(line)) >> 1),
                                ty, 0, 0, 0);
                    }
                    if (italicized)
                    {
                        tx++;
                        drawFrameInternal(graphics, glyph, tx, ty, 0, 0, 0);
                    }
                    tx += getCharWidth(glyph) + getPaddingScaled();
                }
                else
                {
                    if (underlined)
                    {
                        int line = charWidths['_'] & 0xFF;
                        drawSpriteStrip(graphics, 0, line, tx
                                + ((getCharWidth(glyph) - getCharWidth(line)) >> 1), ty, 0, 0, 0);
                    }
                    drawSpriteStrip(graphics, 0, glyph, tx, ty, 0, 0, 0);
                    tx += getCharWidth(glyph) + getPaddingScaled();
                }
            }
        }

        if (advance)
        {
            currentFrameIndex = frameSerial;
        }
    }

    final void drawMultilineText(Graphics graphics, String str, int x, int y,
            int anchor, int maxWidth, int strLen)
    {
        int size = 2;
        for (int n3 = 0; n3 < strLen; n3++)
        {
            if (str.charAt(n3) == '\n')
            {
                size++;
            }
        }
        final int[] t = new int[size];
        t[0] = 0 - 1;
        int n2 = 0;
        for (int n3 = 0; n3 < strLen; n3++)
        {
            if (str.charAt(n3) == '\n')
            {
                ++n2;
                t[n2] = n3;
            }
        }
        t[++n2] = strLen;
        final int n5 = n2;
        final int n6 = getSpacingScaled() + getAscentScaled();
        int top = y - (n6 * (n5 - 1) >> 1);
        for (int i = 0; i < n5; ++i)
        {
            textStart = t[i] + 1;
            textEnd = t[i + 1];
            drawTextInternal(graphics, str, 400, top + i * n6, 3, false);
        }
        textStart = -1;
        textEnd = -1;
    }

    private final int getCharWidth(int index)
    {
        return (Capabilities.kernedFont ? (
                Capabilities.scalingEnabled && scalePercent
                        >= 0 ? (getGlyphX(index, 0) * scalePercent >> 8) : getGlyphX(index, 0))
                : (((glyphIndex[index] & 0xff)
                >= frameCount ? 0
                : Capabilities.scalingEnabled
                && scalePercent >= 0 ? (((Capabilities.wideModuleSizes ? frameWidths[glyphIndex[index] & 0xff]
                & '\uffff' : (frameXs[glyphIndex[index] & 0xff] & 255)) - (Capabilities.wideOffsets ? glyphXShort[index]
                : (short) glyphXBytes[index])) * scalePercent >> 8) : ((Capabilities.wideModuleSizes ? frameWidths[glyphIndex[index] & 0xff]
                & '\uffff' : (frameXs[glyphIndex[index] & 0xff] & 255)) - (Capabilities.wideOffsets ? glyphXShort[index]
                : (short) glyphXBytes[index])))));
    }

    public final void setFrameIndex(int index)
    {
        if (index < paletteCount && index >= 0)
        {
            currentFrameIndex = index;
            return;
        }
    }

    final int getFrameIndex()
    {
        return currentFrameIndex;
    }

    private static int copyShorts(byte[] src, int srcOffset, short[] dst, int dstOffset, int count, boolean isDirectCopy)
    {
        for (int i = 0; i < count; i++)
        {
            if (isDirectCopy)
            {
                dst[i] = src[srcOffset++];
            }
            else
            {
                dst[i] = (short) ((src[srcOffset++] & 0xff) + ((src[srcOffset++] & 0xff) << 8));
            }
        }
        return srcOffset;
    }

    static final int[] rotateFrame(int[] argb, int srcWidth, int srcHeight, int transform)
    {
        if ((transform & 7) == 0)
        {
            return argb;
        }

        int[] q = getScratchBuffer(argb);
        int outPos = 0;
        int inPos = 0;
        switch (transform & 7)
        {
            case 1:
            {
                // mirror each row
                int w = srcWidth * srcHeight;
                int h = srcWidth * (srcHeight - 1);
                int i2 = srcHeight;
                while (--i2 >= 0)
                {
                    int i1 = srcWidth;
                    while (--i1 >= 0)
                    {
                        w--;
                        q[w] = argb[h++];
                    }
                    h -= srcWidth << 1;
                }
                break;
            }
            case 2:
            {
                // reverse the row order
                int w = (srcHeight - 1) * srcWidth;
                int i1 = srcHeight;
                while (--i1 >= 0)
                {
                    System.arraycopy(argb, inPos, q, w, srcWidth);
                    w -= srcWidth;
                    inPos += srcWidth;
                }
                break;
            }
            case 3:
            {
                // rotate by 180 degrees
                int w = srcWidth * srcHeight - 1;
                while (w >= 0)
                {
                    q[outPos++] = argb[w--];
                }
                break;
            }
            case 4:
            {
                int w = srcWidth * srcHeight;
                int i2 = srcHeight;
                while (--i2 >= 0)
                {
                    int h = i2;
                    int i1 = srcWidth;
                    while (--i1 >= 0)
                    {
                        w--;
                        q[w] = argb[h];
                        h += srcHeight;
                    }
                }
                break;
            }
            case 5:
            {
                int w = srcWidth * srcHeight;
                int i2 = srcHeight;
                while (--i2 >= 0)
                {
                    int h = srcHeight - 1 - i2;
                    int i1 = srcWidth;
                    while (--i1 >= 0)
                    {
                        w--;
                        q[w] = argb[h];
                        h += srcHeight;
                    }
                }
                break;
            }
            case 6:
            {
                int w = srcWidth * srcHeight;
                int start = w - 1;
                int i2 = srcHeight;
                while (--i2 >= 0)
                {
                    int h = start--;
                    int i1 = srcWidth;
                    while (--i1 >= 0)
                    {
                        w--;
                        q[w] = argb[h];
                        h -= srcHeight;
                    }
                }
                break;
            }
            case 7:
            {
                int w = srcWidth * srcHeight;
                int start = w - srcHeight;
                int i2 = srcHeight;
                while (--i2 >= 0)
                {
                    int h = start++;
                    int i1 = srcWidth;
                    while (--i1 >= 0)
                    {
                        w--;
                        q[w] = argb[h];
                        h -= srcHeight;
                    }
                }
                break;
            }
            default:
                break;
        }

        return q;
    }

    static final int[] duplicateBuffer(int[] source, int width, int height)
    {
        return getScratchBuffer(source);
    }
}
