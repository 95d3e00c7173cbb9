/*
 * Single shared entry point that hands a sound to Sound.play, which opens it on first use and
 * restarts it from the beginning.
 */
package ralrarex.android.ui;

/**
 * Plays the sheets' sounds.
 */
public final class SoundPlayer {
	private static final SoundPlayer instance = new SoundPlayer();

	private SoundPlayer() {
	}

	public static SoundPlayer getInstance() {
		return instance;
	}

	/** Plays the sound from its start. */
	public void play(final Sound sound) {
		sound.play();
	}
}
