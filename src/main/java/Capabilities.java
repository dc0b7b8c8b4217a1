/**
 * The sprite engine's switches: which parts of the sprite format it reads, which pixel and
 * palette encodings it decodes, and its buffer sizes. rotatedScreen is cleared and restored while
 * a frame is rendered to an array, so it is a plain static field; the rest are constants.
 */
final class Capabilities
{
	static boolean rotatedScreen = false;
	static final boolean scalingEnabled = true;
	static final boolean translucencyEnabled = true;
	static final boolean styledLines = false;
	static final boolean escapeCodes = false;
	static final boolean kernedFont = true;
	static final boolean cachedFrameRects = true;
	static final boolean collisionRects = true;
	static final boolean imagesEnabled = true;
	static final boolean moduleImageCache = true;
	static final boolean palettedPixels = true;
	static final int maxPalettes = 16;
	static final boolean moduleRemap = false;
	static final int maxRemaps = 0;
	static final boolean shapeModules = true;
	static final boolean frameSizeTables = true;
	static final boolean wideModuleSizes = true;
	static final boolean wideOffsets = true;
	static final boolean conditionalLoading = true;
	static final boolean format1Bit = true;
	static final boolean format2Bit = true;
	static final boolean format4Bit = true;
	static final boolean formatRunLength = true;
	static final boolean formatRunLengthAlpha = true;
	static final boolean formatRunLengthBlocks = true;
	static final boolean formatPackedRuns = true;
	static final boolean formatAlphaIndexed = true;
	static final boolean palette8888 = true;
	static final boolean palette4444 = true;
	static final boolean palette1555 = true;
	static final boolean palette565 = true;
	static final boolean palette888 = true;
	static final int colorKeyColor = -1;
	static final int scratchSize = 480 * 800;
	static final int altScratchSize = 0;
	static final int wrapBufferSize = 512;
}
