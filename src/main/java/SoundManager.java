/*
 * Manages a fixed number of sound slots, each loaded from a named resource into a MIDI or media
 * Player, with at most one player realized at a time. Callers only set per-slot flags through
 * requestPlay, stop, stopAll and setVolume, and the periodic update pass applies them. Update
 * stops and releases flagged slots, stops other slots when one wants to play, reloads a wanted
 * slot's player and starts it. setCapacity allocates the per-slot arrays that the other methods
 * index into.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

	public static boolean enabled = true;     // global: set to false to disable all player actions

	private static int midiCount;
	private static int mediaCount;
	/**
	 * Number of slots; valid indexes run from 0 to size - 1.
	 */
	private static int size;
	/**
	 * Slot whose player update last started, or -1 for none; update stops it before another slot
	 * starts.
	 */
	private static int currentIndex;

	/**
	 * Time of the last requestPlay call in milliseconds, shared by all slots for the 100 ms
	 * throttle.
	 */
	private static long lastTime;
	private static int loopCounts[];
	/**
	 * Pending play request per slot, set by requestPlay and cleared by update when it starts the
	 * player or another slot takes over.
	 */
	private static boolean wantPlay[];
	private static boolean stopFlags[];
	/**
	 * Set by every successful load so that the next update pass reaching the slot does not start
	 * it yet.
	 */
	private static boolean skipNextStart[];

	private static int volumes[];
	/**
	 * Format code per slot: 1 or 2 for MIDI, 7 for AMR, 8 for MP3, 999 after setCapacity or a
	 * failed load.
	 */
	private static int types[];
	/**
	 * Resource base name per slot, kept so update can reload a released player.
	 */
	private static String names[];
	// number of players currently realized; only one is allowed at a time
	private static int loadedCount;

	private static Player[] mediaPlayers;
	private static Player[] midiPlayers;

	// allocate and reset the per-slot state
	public static final void setCapacity(int count) {
		size = count;

		wantPlay = new boolean[size];
		stopFlags = new boolean[size];
		skipNextStart = new boolean[size];

		volumes = new int[size];
		loopCounts = new int[size];
		types = new int[size];

		currentIndex = -1;

		mediaPlayers = new Player[size];
		midiPlayers = new Player[size];
		midiCount = 0;
		mediaCount = 0;
		names = new String[size];

		for (int i = 0; i < size; i++) {
			wantPlay[i] = false;
			stopFlags[i] = false;
			skipNextStart[i] = false;
			volumes[i] = 5;
			loopCounts[i] = 1;
			types[i] = 999;
			mediaPlayers[i] = null;
			midiPlayers[i] = null;
		}
	}


	/**
	 * Realizes a player for the slot from "/" + name plus an extension chosen by format; returns 0
	 * on success, -2 if the slot already has a player, -3 for an index past size, -4 while another
	 * player is realized, and -1 for a null name or any failure.
	 */
	public static final int load(int sourceIndex, String fileName, int fileFormat, int looping) {
		if (hasPlayer(sourceIndex)) {
			return -2;
		}

		if (sourceIndex >= size) {
			return -3;
		}

		if (fileName == null) {
			return -1;
		}
		if (GameCanvas.loading) {
			GameCanvas.flush();
		}
		types[sourceIndex] = fileFormat;
		if (!(fileName.equals(names[sourceIndex]))) {
			names[sourceIndex] = fileName;
		}
		// Type and name are stored before this refusal, so update can still load the slot later.
		if (loadedCount >= 1) {

			return -4;
		}
		Player mPlayer = null;
		try {
			// format 6 is played as plain MIDI
			if (fileFormat == 6) {
				fileFormat = 1;
				types[sourceIndex] = 1;
			}
			if (fileFormat == 7) {
				InputStream fis = "".getClass().getResourceAsStream("/" + fileName + ".amr");
				mediaPlayers[sourceIndex] = Manager.createPlayer(fis, "audio/amr");
				mPlayer = mediaPlayers[sourceIndex];
			}
			if (fileFormat == 8) {
				InputStream fis = "".getClass().getResourceAsStream("/" + fileName + ".mp3");
				mediaPlayers[sourceIndex] = Manager.createPlayer(fis, "audio/mp3");
				mPlayer = mediaPlayers[sourceIndex];
			}

			if (fileFormat == 2) {
				InputStream fis = "".getClass().getResourceAsStream("/" + fileName + ".mid");
				midiPlayers[sourceIndex] = Manager.createPlayer(fis, "audio/sp-midi");

				mPlayer = midiPlayers[sourceIndex];
			}

			if (fileFormat == 1) {
				InputStream fis = "".getClass().getResourceAsStream("/" + fileName + ".mid");
				midiPlayers[sourceIndex] = Manager.createPlayer(fis, "audio/midi");

				mPlayer = midiPlayers[sourceIndex];
			}

			// A format other than 1, 2, 6, 7 or 8 leaves mPlayer null; the resulting exception is
			// caught and load returns -1.
			mPlayer.realize();

			// this blocks until realize has finished
			while (mPlayer.getState() != Player.REALIZED) {
				GameCanvas.sleep(30);
			}
			// The slot's stored volume (0 to 10) is applied on every load, on the player's 0-100 scale.
			VolumeControl volume = (VolumeControl) mPlayer.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(volumes[sourceIndex] * 10);
			}
			loadedCount += 1;
			skipNextStart[sourceIndex] = true;

			return 0;

		} catch (Exception e) {
			// Closes the half-built player and clears the slot so hasPlayer reports it empty.
			if (mPlayer != null) {
				mPlayer.close();
				mediaPlayers[sourceIndex] = null;
				midiPlayers[sourceIndex] = null;
				types[sourceIndex] = 999;
				names[sourceIndex] = "";
			}
		}
		return -1;
	}

	/**
	 * Closes the slot's player, waits for the CLOSED state, clears both references and lowers the
	 * realized count; a slot without a player is left unchanged.
	 */
	public static final void release(int sourceIndex) {

		Player mPlayer = null;
		if (mediaPlayers[sourceIndex] != null) {
			mPlayer = mediaPlayers[sourceIndex];
			mediaCount--;
		}
		if (midiPlayers[sourceIndex] != null) {
			mPlayer = midiPlayers[sourceIndex];
			midiCount--;
		}

		if (mPlayer != null) {
			mPlayer.close();
			// this waits until the device resources are freed before the realized count drops
			while (mPlayer.getState() != Player.CLOSED) {
				GameCanvas.sleep(30);
			}
			mediaPlayers[sourceIndex] = midiPlayers[sourceIndex] = null;
			loadedCount--;
		}
	}

	public static final boolean hasPlayer(int sourceIndex) {

		if (mediaPlayers[sourceIndex] != null) {
			return true;
		}
		if (midiPlayers[sourceIndex] != null) {
			return true;
		}

		return false;
	}

	public static final void setAllVolumes(int level) {
		for (int i = 0; i < size; i++) {
			setVolume(i, level);
		}
	}

	/**
	 * Negative levels become 0; the stop flag makes update release the player, and the new level
	 * applies when load rebuilds it, so level 7 becomes 70.
	 */
	public static final void setVolume(int sourceIndex, int level) {
		if (level < 0) {
			level = 0;
		}
		volumes[sourceIndex] = level;
		stopFlags[sourceIndex] = true;
	}

	/**
	 * A pending request of matching format counts as playing; otherwise the player's STARTED state
	 * decides. A fileFormat of -1 matches any format.
	 */
	public static final boolean isPlaying(int sourceIndex, int fileFormat) {
		if (!enabled) {
			return false;
		}
		if ((fileFormat == types[sourceIndex] || fileFormat == -1) && wantPlay[sourceIndex] == true) {
			return true;
		}
		boolean retVal = false;
		if (fileFormat == 7 || fileFormat == 8 || fileFormat == -1) {
			if (mediaPlayers[sourceIndex] != null) {
				retVal = (mediaPlayers[sourceIndex].getState() == Player.STARTED);
			}
		}
		if (fileFormat == 1 || fileFormat == 2 || fileFormat == -1) {
			if (midiPlayers[sourceIndex] != null) {
				retVal = (midiPlayers[sourceIndex].getState() == Player.STARTED);
			}
		}
		return retVal;
	}

	/**
	 * Queues a play for update and returns true, or returns false when throttled, when the slot is
	 * already playing or pending, or when a type 6, 7 or 8 slot meets another playing slot. With
	 * sound disabled it reports success without queuing.
	 */
	public static final boolean requestPlay(int sourceIndex, int looping) {
		if (!enabled) {
			return true;
		}
		long delta = System.currentTimeMillis() - lastTime;
		// lastTime is refreshed even on refused calls: calls at 1000, 1050 and 1120 ms refuse both
		// later ones, as each gap is under 100 ms.
		lastTime = System.currentTimeMillis();
		if (delta < 100) {
			return false;
		}
		if (isPlaying(sourceIndex, -1)) {

			return false;
		}
		int count = 0;
		if (types[sourceIndex] == 6 || types[sourceIndex] == 7 || types[sourceIndex] == 8) {
			for (int i = 0; i < size; i++) {
				if (isPlaying(i, types[i])) {
					count += 1;
				}
			}
			if (count >= 1) {
				return false;
			}
		}
		wantPlay[sourceIndex] = true;
		loopCounts[sourceIndex] = looping;
		return true;
	}

	public static final void stopAll() {
		if (!enabled) {
			return;
		}
		for (int i = 0; i < size; i++) {
			stopFlags[i] = true;
		}
	}

	public static final void stop(int sourceIndex) {
		if (!enabled) {
			return;
		}
		stopFlags[sourceIndex] = true;
	}

	/**
	 * Stops the slot's player, preferring the MIDI one, and rewinds it to 0; with onlyIfStarted
	 * only a STARTED player is touched. State and media errors are ignored.
	 */
	private static void stopPlayer(int sourceIndex, boolean onlyIfStarted) {
		Player mPlayer = null;
		if (midiPlayers[sourceIndex] != null) {
			mPlayer = midiPlayers[sourceIndex];
		} else {
			mPlayer = mediaPlayers[sourceIndex];
		}
		try {
			if (mPlayer != null) {
				try {
					if (onlyIfStarted) {
						if (mPlayer.getState() == Player.STARTED) {
							mPlayer.stop();
							mPlayer.setMediaTime(0L);
						}
					} else {
						mPlayer.stop();
						mPlayer.setMediaTime(0L);
					}
				} catch (IllegalStateException iseUnused) {
					// don't care
				}
			}
		} catch (MediaException ignored) {
			//ignore
		}
	}

	public static final void update() {
		if (!enabled || wantPlay == null) {
			return;
		}
		for (int i = 0; i < size; i++) {
			// Stops run before play requests, so a slot flagged both ways is stopped and released,
			// then reloaded in this pass and started in a later one.
			if (stopFlags[i]) {

				stopFlags[i] = false;
				stopPlayer(i, false);

				// Releasing lowers loadedCount, which lets load realize another player.
				if (types[i] != 0) {

					release(i);
				}
				if (currentIndex == i) {
					currentIndex = -1;
				}
			}

			// this slot wants to play: stop whatever else is playing first
			if (wantPlay[i]) {
				if (currentIndex != -1) {// if there is a current player running
					if (i != currentIndex) {

						stopPlayer(currentIndex, false);// stop the current player

						wantPlay[currentIndex] = false;

						if (types[currentIndex] != 0) {

							release(currentIndex);
						}

						currentIndex = -1;
					}
				} else {// no current index, so let's kill all other players just in case
					for (int j = 0; j < size; j++) {
						if ((j != i)) {

							stopPlayer(j, false);

							if (types[j] != 0) {

								release(j);
							}
							wantPlay[j] = false;
						}
					}
					// Waits in 5 ms steps until no other slot reports playing.
					boolean isPlaying = true;
					while (isPlaying) {
						for (int j = 0; j < size; j++) {
							if (j != i && isPlaying(j, -1)) {
								isPlaying = true;
								break;
							}
							isPlaying = false;
						}
						GameCanvas.sleep(5);
					}
				}
			}
			// A player-less slot is reloaded only if it wants to play; loading is cleared around
			// the call so load skips GameCanvas.flush, then restored.
			if (hasPlayer(i) == false) {
				if (types[i] != 0) {

					if (wantPlay[i]) {
						boolean loadingOld = GameCanvas.loading;
						GameCanvas.loading = false;
						load(i, names[i], types[i], 0);
						GameCanvas.loading = loadingOld;
					} else {
						continue;
					}
				} else {
					continue;
				}
			}
			Player mPlayer = null;
			if (midiPlayers[i] != null) {
				mPlayer = midiPlayers[i];
			} else {
				mPlayer = mediaPlayers[i];
			}

			// wantPlay stays set here, so the next pass starts the freshly loaded player.
			if (skipNextStart[i]) {
				skipNextStart[i] = false;
				continue;
			}

			// The request is consumed even if start throws; currentIndex moves only after start
			// succeeds.
			if (wantPlay[i]) {
				wantPlay[i] = false;

				try {
					if (mPlayer != null && !(mPlayer.getState() == Player.STARTED)) {
						mPlayer.setLoopCount(loopCounts[i]);

						mPlayer.start();
						currentIndex = i;
					}
				} catch (MediaException ignored) {
					// don't care
				}
			}
		}
	}

}// end of class SoundManager
