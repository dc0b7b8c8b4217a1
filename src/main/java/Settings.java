/**
 * The sound engine's settings: two channels (music and effects), driven each frame from the game
 * loop rather than by a thread of their own.
 */
interface Settings
{
	int soundChannels = 2;
	int eventQueueSize = 8;
	boolean threadedSound = false;
	int soundUpdateRate = 20;
	boolean preloadPlayers = false;
	boolean realizeOnLoad = false;
	boolean prefetchOnLoad = false;
	boolean volumeControl = true;
	boolean stopSoundEnabled = true;
	boolean drawFinishedAnimations = false;
	boolean singleFrameStep = false;
	boolean skipZeroDurationFrames = true;
	boolean primaryEffectEnabled = false;
	boolean secondaryEffectEnabled = false;
}
