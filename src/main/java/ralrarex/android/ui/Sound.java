/*
 * Plays one asset sound through a MediaPlayer that play opens on its first call and reuses
 * afterwards. When opening fails, player stays null, so every later play tries to open the file
 * again, and getState and stop treat the sound as silent.
 */
package ralrarex.android.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * One sound of a sheet: an asset file played through an Android MediaPlayer, made when first
 * played. A sound that can't be opened (as under Robolectric, which plays no media) stays silent.
 */
public final class Sound {
	private static final int PLAYING = 2;
	private final String name;
	private MediaPlayer player;

	Sound(final String name) {
		this.name = name;
	}

	/** @return 2 while the sound plays, else 0 */
	public int getState() {
		// A sound that was never opened reports 0.
		return player != null && player.isPlaying() ? PLAYING : 0;
	}

	/** Stops the sound and winds it back to its start. */
	public void stop() {
		// Only a playing player is touched, so stopping a silent or never-opened sound does
		// nothing.
		if (getState() == PLAYING) {
			player.pause();
			player.seekTo(0);
		}
	}

	/** Plays the sound from its start. */
	void play() {
		if (player == null) player = open();
		if (player == null) return;
		// Rewinding before start makes a replay begin at the start even if the last play was cut
		// off.
		player.seekTo(0);
		player.start();
	}

	private MediaPlayer open() {
		final MediaPlayer made = new MediaPlayer();
		// The descriptor is closed by try-with-resources once the player has been prepared from
		// it.
		try (AssetFileDescriptor file = IApplication.getInstance().getAssets().openFd(name)) {
			made.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			made.prepare();
			return made;
		} catch (Exception e) {
			// no playable file: the sound stays silent
			made.release();
			return null;
		}
	}
}
