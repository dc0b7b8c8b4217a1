/*
 * Plays sound tracks on a fixed number of channels through MIDP media Players, and separately
 * times and draws one sprite animation per instance. initSound must run first: it allocates every
 * per-channel and per-track array, and until then the other sound methods return early. loadTrack
 * or loadFromData stores a track's bytes or a preloaded player. playTrack and stopChannel only
 * enqueue events on a per-channel ring buffer. dispatchEvents later drains those buffers, called
 * from pumpEvents or from run on a background thread, and turns each event into prepareChannel,
 * releaseChannel and Player start or stop calls. Instance methods pick an animation with
 * setPosition, advance it by elapsed milliseconds in update and render it in draw.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static members drive the sound channels; instance members hold one animation's state, and run()
 * is the dispatcher loop when an instance backs the sound thread.
 */
final class SoundPlayer implements Runnable {
	// Per-channel ring buffers of events, five ints per event: type and four parameters
	private static int[] eventQueue, queueHead, queueCount;
	/**
	 * Screen position passed to drawFrame.
	 */
	int x, y;
	/**
	 * Animation index into sprite; any negative value means no animation, and NO_TRACK (-1) is
	 * used for that.
	 */
	private int animation;
	private int frame;
	/**
	 * Milliseconds accumulated toward the current frame's duration.
	 */
	private int elapsed;
	/**
	 * Passes left after the current one; zero ends on the last frame, and a negative value loops
	 * forever.
	 */
	private int loopsLeft;
	private boolean finished;
	/**
	 * Values written into GameCanvas.barLayout rows 11 and 10 while drawing; -1 means unset.
	 */
	private int secondaryEffect, primaryEffect;
	/**
	 * Milliseconds per duration unit, using integer division; a FRAME_RATE of 20 gives 50, so a
	 * frame of 3 units lasts 150 ms.
	 */
	private static int frameMillis = 1000 / Config.FRAME_RATE;
	private int palette;
	private static int NO_TRACK = -1;
	/**
	 * Channel count is fixed once, at class initialisation, from Settings.
	 */
	private static final int CHANNELS = Settings.soundChannels;
	/**
	 * Percentage scale; player level is channel level × master / 100, so level 80 with master 50
	 * gives 80*50*100/10000 = 40.
	 */
	private static int masterVolume, trackCount;
	private static boolean initialized;
	/**
	 * Raw bytes per track; null when not loaded or once a preloaded player has been built from
	 * them.
	 */
	private static byte[][] trackData;
	/**
	 * channelVolume and channelLoops record the values of the last started play event, and
	 * setMasterVolume reuses channelVolume.
	 */
	private static int[] trackTypes, channelVolume, channelLoops;
	private static boolean locked = false;
	/**
	 * One player bound per channel; when preloadPlayers is set, preloadedPlayers holds one player
	 * per track that channels share.
	 */
	private static Player[] channelPlayers, preloadedPlayers;
	// channelState: 0 = empty, 1 = prepared, 2 = playing, 3 = paused
	private static int[] channelTrack, channelPriority, channelState;
	private static Thread soundThread;
	private static SoundPlayer runner;
	/**
	 * Set while dispatching in threaded mode so a second caller returns instead of draining the
	 * same queues concurrently.
	 */
	private static boolean dispatching;
	// Holds one dequeued event in [0..4] and the queue length before dequeuing in [5]
	private static int[] eventBuffer;
	private static short[] indexTable = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static short[] stepTable = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
			45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
			408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
			2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static boolean adpcmDecoding = false;

	/**
	 * Yields null when sound is disabled, without touching the arrays.
	 */
	static final Player getChannelPlayer(int index) {
		return Config.soundEnabled ? channelPlayers[index] : null;
	}

	/**
	 * Brings any index into [0, eventQueueSize) by repeated add or subtract, so negatives work;
	 * with size 8, -1 becomes 7 and 9 becomes 1.
	 */
	private static int wrapIndex(int i) {
		for (; i >= Settings.eventQueueSize; i -= Settings.eventQueueSize);
		for (; i < 0; i += Settings.eventQueueSize);
		return i;
	}

	/**
	 * Channels occupy consecutive blocks of eventQueueSize*5 ints; with size 8, channel 2 slot 3
	 * starts at 2*40+15 = 95.
	 */
	private static final int eventOffset(int index, int i) {
		return index * Settings.eventQueueSize * 5 + i * 5;
	}

	/**
	 * Synchronized together with dequeue so the game thread and the sound thread never interleave
	 * head and count updates; ignored before initSound.
	 */
	private static synchronized void enqueue(int index, int type, int param1, int param2, int param3, int param4) {
		if (!initialized) return;
		int head = queueHead[index];
		int count = queueCount[index];
		// A full queue gives up its oldest event to make room
		if (count >= Settings.eventQueueSize) {
			// Advancing head discards the oldest event instead of rejecting the new one.
			head = wrapIndex(head + 1);
			count--;
			queueHead[index] = head;
			queueCount[index] = count;
		}
		// Slot just past the last queued event, where the new one goes.
		int tail = wrapIndex(head + count);
		// Drop pending events of the same type; prepare and play events only when not outranked
		for (int n = 0; n < count; n++) {
			int offset = eventOffset(index, wrapIndex(tail - n - 1));
			// For prepare and play, a pending event is cleared when its priority param2 is at
			// least the new one's: pending 5 with new 0 is cleared.
			if (eventQueue[offset] == type &&
					(type != 3 && type != 1 || eventQueue[offset + 2] >= param2)) {
				// A cleared slot keeps its place and still counts, but type 0 falls into
				// dispatch's default branch and does nothing.
				eventQueue[offset] = 0;
			}
		}
		int offset = eventOffset(index, tail);
		eventQueue[offset] = type;
		eventQueue[offset + 1] = param1;
		eventQueue[offset + 2] = param2;
		eventQueue[offset + 3] = param3;
		eventQueue[offset + 4] = param4;
		// Count rises only after all five fields are written, inside the same synchronized call.
		queueCount[index]++;
	}

	private static void postEvent(int index, int i, int i2, int i3, int i4, int i5) {
		enqueue(index, i, i2, i3, i4, i5);
	}

	/**
	 * buffer[5] gets the count before removal, so zero tells the caller buffer[0..4] is stale and
	 * untouched.
	 */
	private static synchronized void dequeue(int index, int[] buffer) {
		buffer[5] = queueCount[index];
		if (queueCount[index] > 0) {
			int offset = eventOffset(index, queueHead[index]);
			System.arraycopy(eventQueue, offset, buffer, 0, 5);
			queueHead[index] = wrapIndex(queueHead[index] + 1);
			queueCount[index]--;
		}
	}

	/**
	 * Must run before any other sound call; tracks sets the per-track array sizes, and threaded
	 * mode starts the dispatcher here.
	 */
	static void initSound(int tracks) {
		if (!Config.soundEnabled) {
			return;
		}
		channelPlayers = new Player[CHANNELS];
		if (Settings.preloadPlayers) {
			preloadedPlayers = new Player[tracks];
		}
		channelTrack = new int[CHANNELS];
		channelPriority = new int[CHANNELS];
		channelState = new int[CHANNELS];
		channelVolume = new int[CHANNELS];
		channelLoops = new int[CHANNELS];
		eventQueue = new int[CHANNELS * Settings.eventQueueSize * 5];
		queueHead = new int[CHANNELS];
		queueCount = new int[CHANNELS];
		eventBuffer = new int[6];
		for (int i = 0; i < CHANNELS; i++) {
			channelTrack[i] = -1;
			queueHead[i] = 0;
			queueCount[i] = 0;
		}
		trackCount = tracks;
		trackData = new byte[trackCount][];
		trackTypes = new int[trackCount];
		// Master volume starts at full scale.
		masterVolume = 100;
		initialized = true;
		if (Settings.threadedSound) {
			runner = new SoundPlayer();
			soundThread = new Thread(runner);
			soundThread.start();
		}
	}

	/**
	 * Negative indices are ignored; the block at trackIndex of the named resource becomes the
	 * track data.
	 */
	static final void loadTrack(String resName, int trackIndex) throws IOException, MediaException {
		boolean preload = Settings.preloadPlayers;
		if (!Config.soundEnabled || !initialized) {
			return;
		}
		if (trackIndex < 0) {
			return;
		}
		GameCanvas.setResourceName(resName);
		byte[] data = GameCanvas.getBlock(trackIndex);
		// The value getBlock leaves in GameCanvas.assetReadPosition is taken as the track's type
		// for the MIME lookup.
		int soundType = GameCanvas.assetReadPosition;
		loadFromData(data, soundType, trackIndex, preload);
	}

	/**
	 * Stores a track's bytes and type; when preloading, also creates (and per the settings realizes
	 * and prefetches) its player and drops the bytes.
	 */
	static final void loadFromData(byte[] data, int soundType, int trackIndex, boolean preload) throws IOException, MediaException {
		if (!Config.soundEnabled || !initialized) {
			return;
		}
		// Null or empty data is ignored, so any earlier data for this index stays.
		if (data == null) {
			return;
		}
		if (data.length <= 0) {
			return;
		}
		trackData[trackIndex] = data;
		trackTypes[trackIndex] = soundType;
		if (Settings.preloadPlayers && preload) {
			preloadedPlayers[trackIndex] = Manager.createPlayer(new ByteArrayInputStream(trackData[trackIndex]),
					GameCanvas.getMimeType(trackTypes[trackIndex]));
			if (Settings.realizeOnLoad) {
				preloadedPlayers[trackIndex].realize();
				if (Settings.prefetchOnLoad) {
					preloadedPlayers[trackIndex].prefetch();
				}
			}
			// After preloading only the player remains, so isTrackLoaded then depends on
			// preloadedPlayers.
			trackData[trackIndex] = null;
		}
	}

	/**
	 * True when either raw bytes or a preloaded player exist for the index; false while the arrays
	 * are unallocated.
	 */
	static boolean isTrackLoaded(int trackIndex) {
		if ((trackData != null) && (trackIndex < trackData.length) && (trackData[trackIndex] != null)) {
			return true;
		}
		if ((preloadedPlayers != null) && (trackIndex < preloadedPlayers.length)
				&& (preloadedPlayers[trackIndex] != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Frees the track's bytes and closes its preloaded player, unbinding channels that used it so
	 * dispatch never starts a closed player.
	 */
	static void unloadTrack(int trackIndex) {
		if (!Config.soundEnabled || !initialized) {
			return;
		}
		if (trackIndex < 0) {
			return;
		}
		trackData[trackIndex] = null;
		if (Settings.preloadPlayers) {
			if (preloadedPlayers != null && preloadedPlayers[trackIndex] != null) {
				preloadedPlayers[trackIndex].close();
			}
			preloadedPlayers[trackIndex] = null;
			for (int i = 0; i < CHANNELS; i++) {
				if (trackIndex == getChannelTrack(i)) {
					channelState[i] = 0;
					channelPlayers[i] = null;
				}
			}
		}
		GameCanvas.collectGarbage();
	}

	/**
	 * Only queues a play event, with priority 0 and level 100; loops 0 later means endless, and i3
	 * and i4 are ignored.
	 */
	static void playTrack(int p, int trackIndex, int loops, int i3, int i4) {
		if (Config.soundEnabled) {
			if (trackIndex < 0) {
				return;
			}
			postEvent(p, 3, trackIndex, 0, 100, loops);
		}
	}

	/**
	 * Queued stop; dispatch stops the player but keeps it bound in the prepared state.
	 */
	static final void stopChannel(int p) {
		if (!Config.soundEnabled) {
			return;
		}
		postEvent(p, 4, -1, -1, -1, -1);
	}

	/**
	 * Leaves a playing channel alone when its stored priority is lower than the requested one,
	 * such as playing 0 with request 1.
	 */
	private static void prepareChannel(int p, int track, int priority) throws IOException, MediaException {
		if (!Config.soundEnabled) {
			return;
		}
		if ((channelState[p] == 2) &&
				channelPriority[p] < priority) {
			return;
		} else if ((channelTrack[p] == track) && (channelState[p] != 0)) {
			return;
		}
		// Saved first because releaseChannel resets channelTrack to -1.
		int previousTrack = channelTrack[p];
		releaseChannel(p);
		if (Settings.preloadPlayers) {
			channelPlayers[p] = preloadedPlayers[track];
		}
		// Without a preloaded player a new one is built from the bytes; without bytes the channel
		// stays released and empty.
		if (channelPlayers[p] == null) {
			if (trackData[track] == null) {
				return;
			}
			channelPlayers[p] = Manager.createPlayer(new ByteArrayInputStream(trackData[track]),
					GameCanvas.getMimeType(trackTypes[track]));
		}
		if (channelPlayers[p] == null) {
			return;
		}
		// Realizes here when loading did not, or when the player is still UNREALIZED.
		if (!Settings.realizeOnLoad || channelPlayers[p].getState() == Player.UNREALIZED) {
			channelPlayers[p].realize();
		}
		// Prefetch happens here only when loadFromData skipped it.
		if (!Settings.prefetchOnLoad) {
			channelPlayers[p].prefetch();
		}
		channelState[p] = 1;
		channelTrack[p] = track;
		if ((previousTrack >= 0) && (previousTrack < trackCount) && Settings.preloadPlayers) {
			int previousState = -1;
			if (Config.soundEnabled && initialized) {
				if ((previousTrack >= 0) && (previousTrack < trackCount) && (preloadedPlayers != null)
						&& (preloadedPlayers[previousTrack] != null)) {
					previousState = preloadedPlayers[previousTrack].getState();
				}
			}
			// The shared player of the old track is stopped here, since releaseChannel leaves
			// preloaded players open.
			if (previousState == Player.STARTED) {
				preloadedPlayers[previousTrack].stop();
			}
		}
	}

	/**
	 * Stores the new master level and reapplies channel × master / 100 to each bound player;
	 * exceptions, such as a missing VolumeControl, are swallowed.
	 */
	static void setMasterVolume(int volume) {
		if (!Config.soundEnabled) {
			return;
		}
		if (!initialized) {
			return;
		}
		masterVolume = volume;
		try {
			for (int i = 0; i < CHANNELS; i++) {
				if ((channelPlayers[i] != null) && (channelPlayers[i] != null)
						&& Settings.volumeControl) {
					((VolumeControl) ((Controllable) channelPlayers[i]).getControl("VolumeControl"))
							.setLevel(channelVolume[i] * masterVolume * 100
									/ 10000);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * In unthreaded mode this dispatches synchronously, so the game loop must call it for queued
	 * events to take effect.
	 */
	static void pumpEvents() {
		if (Settings.threadedSound) {
			if ((soundThread != null) && !soundThread.isAlive()) {
				soundThread.start();
			}
		} else {
			dispatchEvents();
		}
	}

	/**
	 * Drains channels in index order, and each channel's events in arrival order.
	 */
	private static void dispatchEvents() {
		if (!Config.soundEnabled || !initialized) {
			return;
		}
		if (Settings.threadedSound) {
			if (dispatching) {
				return;
			}
			dispatching = true;
		}
		for (int channel = 0; channel < CHANNELS; channel++) {
			dequeue(channel, eventBuffer);
			if (eventBuffer[5] > 0) {
				// A channel still marked playing whose player has stopped, such as a finished
				// non-looping track, drops to prepared so prepareChannel's priority check no
				// longer blocks it.
				if (channelState[channel] == 2) {
					boolean playing;
					try {
						playing = isPlaying(channel);
					} catch (Exception e) {
						playing = false;
					}
					if (!playing) {
						channelState[channel] = 1;
					}
				}
				// buffer[5] holds the count before each dequeue, so the loop handles the buffered
				// event, then fetches the next, ending once the queue was empty.
				while (eventBuffer[5] > 0) {
					try {
						switch (eventBuffer[0]) {
						case 1:
							prepareChannel(channel, eventBuffer[1], eventBuffer[2]);
							break;
						case 2:
							releaseChannel(channel);
							break;
						case 3:
							if (Config.soundEnabled && !GameCanvas.engineStopped) {
								int track = eventBuffer[1];
								int priority = eventBuffer[2];
								int loops = eventBuffer[4];
								int level = eventBuffer[3];
								prepareChannel(channel, track, priority);
								// Starts only when prepare left the channel prepared; a refused
								// lower-priority request leaves state 2, so the current sound
								// continues.
								if (!GameCanvas.engineStopped && channelState[channel] == 1
										&& channelPlayers[channel] != null) {
									if (loops == 0) {
										// MMAPI treats a loop count of -1 as endless.
										channelPlayers[channel].setLoopCount(-1);
									} else {
										channelPlayers[channel].setLoopCount(loops);
									}
									if (Settings.volumeControl) {
										((VolumeControl) ((Controllable) channelPlayers[channel])
												.getControl("VolumeControl"))
												.setLevel(level * masterVolume * 100 / 10000);
									}
									channelPlayers[channel].start();
									// Recorded values feed later priority checks and
									// setMasterVolume.
									channelState[channel] = 2;
									channelVolume[channel] = level;
									channelLoops[channel] = loops;
									channelPriority[channel] = priority;
									channelTrack[channel] = track;
								}
							}
							break;
						case 4:
							if (channelPlayers[channel] != null) {
								channelPlayers[channel].stop();
								channelState[channel] = 1;
							}
							break;
						case 5:
							// Pause applies only to a playing channel, and resume only to a paused
							// one.
							if ((channelState[channel] == 2) && (channelPlayers[channel] != null)) {
								channelPlayers[channel].stop();
								channelState[channel] = 3;
							}
							break;
						case 6:
							if ((channelState[channel] == 3) && (channelPlayers[channel] != null)) {
								channelPlayers[channel].start();
								channelState[channel] = 2;
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
					}
					// Dequeue runs even after an exception, so a failing event is dropped rather
					// than retried.
					dequeue(channel, eventBuffer);
				}
			}
		}
		if (Settings.threadedSound) {
			dispatching = false;
		}
	}

	/**
	 * Runs until soundThread is null, sleeping 1000 / soundUpdateRate ms between passes; a rate of
	 * 20 gives 50 ms.
	 */
	public final void run() {
		while (soundThread != null) {
			dispatchEvents();
			try {
				Thread.sleep(1000 / Settings.soundUpdateRate);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True only when a bound player reports STARTED; false before init, for indices at or above
	 * CHANNELS, or with no player.
	 */
	protected static boolean isPlaying(int playerIndex) {
		if (!Config.soundEnabled || !initialized) {
			return false;
		}
		if ((playerIndex < CHANNELS) && (channelPlayers[playerIndex] != null)) {
			if (channelPlayers[playerIndex].getState() != Player.STARTED) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Stops and unbinds the player, closing it unless it is a shared preloaded one; state and
	 * track reset even when no player was bound.
	 */
	private static void releaseChannel(int p) throws MediaException {
		if (Config.soundEnabled && initialized) {
			if (channelPlayers[p] != null) {
				channelPlayers[p].stop();
				// With prefetchOnLoad, prefetched resources are kept for reuse.
				if (!Settings.prefetchOnLoad) {
					channelPlayers[p].deallocate();
				}
				int track;
				// Preloaded players are shared and stay open
				if (!Settings.preloadPlayers || (track = channelTrack[p]) < 0 || preloadedPlayers[track] == null) {
					channelPlayers[p].close();
				}
				channelPlayers[p] = null;
				GameCanvas.collectGarbage();
			}
			channelState[p] = 0;
			channelTrack[p] = -1;
			return;
		}
	}

	/**
	 * Gives -1 before initialisation or when no track is bound.
	 */
	static int getChannelTrack(int p) {
		if (!initialized) {
			return -1;
		}
		if (channelTrack != null) {
			return channelTrack[p];
		}
		return -1;
	}

	/**
	 * Queues a stop on every channel, then dispatches directly when unthreaded or when
	 * GameCanvas.engineStopped is set; any exception is swallowed.
	 */
	static void stopAll() {
		if (Settings.stopSoundEnabled) {
			try {
				for (int i = 0; i < CHANNELS; i++) {
					stopChannel(i);
				}
				if (!Settings.threadedSound) {
					pumpEvents();
				} else if (GameCanvas.engineStopped) {
					dispatchEvents();
				}
				if (Settings.threadedSound) {
					if (GameCanvas.engineStopped) {
						dispatchEvents();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	static void requestChannel(int i) {
	}

	private int ticks;
	/**
	 * Supplies frame counts, durations and drawing for the animation.
	 */
	private SpriteSheet sprite;

	/**
	 * Starts finished with no animation; effect fields reset only when their settings are enabled.
	 */
	private void reset() {
		this.x = 0;
		this.y = 0;
		this.animation = NO_TRACK;
		this.frame = 0;
		this.sprite = null;
		this.ticks = 0;
		this.elapsed = 0;
		this.loopsLeft = 1;
		this.palette = -1;
		this.finished = true;
		if (Settings.primaryEffectEnabled) {
			this.primaryEffect = -1;
		}
		if (Settings.secondaryEffectEnabled) {
			this.secondaryEffect = -1;
		}
	}

	/**
	 * Bare instance used by initSound as the sound thread's Runnable.
	 */
	SoundPlayer() {
		reset();
	}

	SoundPlayer(SpriteSheet sequence, int i, int i2) {
		reset();
		this.x = i;
		this.y = i2;
		this.sprite = sequence;
		if (this.sprite != null) {
			// finished is true after reset, so this sets animation -1 and loopsLeft -2 with
			// finished false.
			setPosition(NO_TRACK, -1);
		} else {
			this.animation = NO_TRACK;
		}
	}

	final void moveTo(int i, int i2) {
		this.x = i;
		this.y = i2;
	}

	final SpriteSheet getSprite() {
		return this.sprite;
	}

	/**
	 * repeats -1 gives loopsLeft -2, so the animation loops forever.
	 */
	final void setAnimation(int i) {
		setPosition(i, -1);
	}

	/**
	 * A call for the running animation does nothing, so per-tick calls don't restart it; repeats 1
	 * plays once, repeats 3 adds two passes, repeats 0 or less loops forever.
	 */
	final void setPosition(int i, int repeats) {
		if (this.finished || (i != this.animation)) {
			int iPos = 0;
			this.animation = i;
			// A negative animation leaves frame and elapsed as they were.
			if (this.animation >= 0) {
				int steps = this.animation >= 0 ? this.sprite.getFrameFlag(this.animation) : -1;
				while (iPos > steps) {
					iPos -= steps;
				}
				this.frame = iPos;
				// The chosen animation restarts with no time accumulated.
				this.elapsed = 0;
			}
			this.loopsLeft = repeats - 1;
			this.finished = false;
		}
	}

	final int getAnimation() {
		return this.animation;
	}

	final int getFrame() {
		return this.frame;
	}

	/**
	 * Sprite's getPixelF value for the current frame, or -1 without a sprite or an animation.
	 */
	final int getPosition() {
		if ((this.sprite != null) && (this.animation != NO_TRACK)) {
			return this.sprite.getPixelF(this.animation, this.frame);
		}
		return -1;
	}

	/**
	 * -1 keeps the sprite's own frame index when drawing.
	 */
	final void setPalette(int i) {
		this.palette = i;
	}

	final int getPalette() {
		return this.palette;
	}

	/**
	 * A sprite unit count × frameMillis, or 0 with no animation.
	 */
	private int getFrameTime() {
		return this.animation >= 0 ? this.sprite.getPixelC(this.animation, this.frame) * frameMillis : 0;
	}

	/**
	 * Endless loops (negative loopsLeft) never report finished, even if the flag is set.
	 */
	final boolean isFinished() {
		if (this.animation < 0) {
			return true;
		}
		if (this.loopsLeft < 0) {
			return false;
		}
		return this.finished;
	}

	final void draw() {
		if (this.animation < 0) {
			return;
		}
		if ((!Settings.drawFinishedAnimations) && (this.finished)) {
			return;
		}
		// primaryEffect writes row 11 and also carries secondaryEffect; secondaryEffect alone uses
		// row 10.
		if ((Settings.primaryEffectEnabled) || (Settings.secondaryEffectEnabled)) {
			if ((Settings.primaryEffectEnabled) && (this.primaryEffect != -1)) {
				GameCanvas.enableFlag(11, false);
				GameCanvas.barLayout[11][1] = this.primaryEffect;
				if ((Settings.secondaryEffectEnabled) && (this.secondaryEffect != -1)) {
					GameCanvas.barLayout[11][2] = this.secondaryEffect;
				}
			} else if ((Settings.secondaryEffectEnabled) && (this.secondaryEffect != -1)) {
				GameCanvas.enableFlag(10, false);
				GameCanvas.barLayout[10][1] = this.secondaryEffect;
			}
		}
		// palette overrides the sprite's own palette, which is put back after drawing.
		if (this.palette != -1) {
			int i = this.sprite.getFrameIndex();
			this.sprite.setFrameIndex(this.palette);
			this.sprite.drawFrame(GameCanvas.screenGraphics, this.animation, this.frame, this.x, this.y, 0, 0,
					0);
			this.sprite.setFrameIndex(i);
		} else {
			this.sprite.drawFrame(GameCanvas.screenGraphics, this.animation, this.frame, this.x, this.y, 0, 0, 0);
		}
		if ((Settings.primaryEffectEnabled) || (Settings.secondaryEffectEnabled)) {
			// Both flags are cleared after every draw, whichever one was set.
			GameCanvas.disableFlag(11, false); GameCanvas.disableFlag(10, false);
		}
	}

	/**
	 * Argument i is milliseconds since the last call; time is added after stepping, so it counts
	 * on the next call.
	 */
	final void update(int i) {
		if ((!this.finished) && (this.animation >= 0)) {
			int frameTime = getFrameTime();
			if (Settings.skipZeroDurationFrames) {
				// A zero-length frame freezes the animation; without this check the loop below
				// could never exhaust elapsed.
				if (frameTime == 0) {
					return;
				}
			}
			if (!Settings.singleFrameStep) {
				// Catches up several frames in one call: 100 ms frames with elapsed 230 step twice
				// and keep 30.
				while (this.elapsed >= frameTime) {
					this.elapsed -= frameTime;
					if (this.frame < this.sprite.getFrameFlag(this.animation) - 1) {
						this.frame++;
					} else if (this.loopsLeft != 0) {
						// Only positive counts decrease, so negative values wrap forever.
						if (this.loopsLeft > 0) {
							this.loopsLeft--;
						}
						this.frame = 0;
					} else {
						this.finished = true;
						break;
					}
					frameTime = getFrameTime();
					// Stops at a zero-length next frame to avoid an endless loop.
					if (frameTime == 0) {
						break;
					}
				}
			} else if (this.elapsed >= frameTime) {
				this.elapsed -= frameTime;
				if (this.frame < this.sprite.getFrameFlag(this.animation) - 1) {
					this.frame++;
				} else if (this.loopsLeft == 0) {
					this.finished = true;
				} else {
					if (this.loopsLeft > 0) {
						this.loopsLeft--;
					}
					this.frame = 0;
				}
			}
			this.elapsed += i;
		}
	}
}
