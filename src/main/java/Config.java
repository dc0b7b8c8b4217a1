/**
 * The game's build settings: an 800x480 landscape touch canvas, not rotated, sound on. rotated is
 * the one setting that the drawing code clears and restores while it draws, so it is a plain
 * static field; the rest are constants.
 */
final class Config
{
	static final int SCREEN_WIDTH = 800;
	static final int SCREEN_HEIGHT = 480;
	static final int FRAME_RATE = 20;
	static final int ANGLE_STEP_BITS = 8;
	static final int ANGLE_SCALE_BITS = 10;
	static final int FIXED_SHIFT = 8;
	static boolean rotated = false;
	static final boolean DEBUG_BUILD = false;
	static final boolean TEST_BUILD = false;
	static final boolean DEMO_BUILD = false;
	static final boolean soundEnabled = true;
	static final boolean shineEnabled = true;
	static final boolean fadeEnabled = true;
	static final boolean scaleEnabled = true;
	static final int tileSize = 32;
	static final boolean compressedAssets = true;
	static final int skipChunkSize = 0;
	static final boolean cacheStringTable = true;
	static final boolean forceGc = true;
	static final int keyUp = -1;
	static final int keyDown = -2;
	static final int keyLeft = -3;
	static final int keyRight = -4;
	static final int keyFire = -5;
	static final int softKeyA = -6;
	static final int softKeyB = -7;
	static final boolean softKeyAIsLeft = true;
	static final boolean useByteKeys = false;
	static final boolean useBackBuffer = true;
	static final boolean useFrameTiming = true;
	static final boolean useSleepLoop = true;
	static final boolean useSleepWait = false;
	static final boolean serviceRepaints = true;
	static final boolean checkPauseGap = true;
	static final boolean lockSize = false;
	static final boolean repaintOnResume = true;
	static final boolean preselectMenu = false;
	static final boolean reuseBackBuffer = false;
	static final boolean useAngleTable = true;
	static final int idleSleepMillis = 10;
	static final int pauseGapMillis = 1000;
}
