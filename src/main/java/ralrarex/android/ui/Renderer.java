/*
 * Holds one shared canvas state, reached through getInstance: the soft-key captions, a bitmask of
 * held keys and the small-screen flag that prepare reads when a frame's Graphics is set up. Input
 * arrives through press and release, and endFrame removes released keys only after a frame has
 * been drawn. The expected order each frame is press or release, then draw, then endFrame, so that
 * a key pressed and let go within one frame is still seen by hasFlag during that frame.
 */
package ralrarex.android.ui;

/**
 * The main canvas's state: the soft-key captions, the keys held (one bit a key, numbered as on
 * J2ME phones: 0-9 digits, 10 *, 11 #, 16 left, 17 up, 18 right, 19 down, 20 select, 21 the primary
 * soft key, 22 the secondary one) and how each frame's Graphics starts.
 */
public final class Renderer {
	/** The key bit of the primary (left) soft key. */
	static final int SOFT1 = 1 << 21;
	/** The key bit of the secondary (right) soft key. */
	static final int SOFT2 = 1 << 22;
	/**
	 * Made on the first getInstance call and kept from then on.
	 */
	private static Renderer instance;
	private String primaryCaption = "";
	private String secondaryCaption = "";
	/**
	 * Bits of keys held, plus keys let go of since the last endFrame; hasFlag reads this mask.
	 */
	private int keys;
	/**
	 * Bits let go of since the last endFrame, which endFrame then clears from keys.
	 */
	private int released;
	private boolean smallScreen;

	private Renderer() {
	}

	public static Renderer getInstance() {
		if (instance == null) instance = new Renderer();
		return instance;
	}

	/** @param small true where the display is 480 pixels or less on a side: text is drawn at size 10, not 12 */
	public void setSmallScreen(final boolean small) {
		smallScreen = small;
	}

	/** Sets the captions of the two soft keys, as the game's menu labels spell them. */
	public void setSoftKeys(final String primary, final String secondary) {
		primaryCaption = primary;
		secondaryCaption = secondary;
	}

	public String getPrimaryCaption() {
		return primaryCaption;
	}

	public String getSecondaryCaption() {
		return secondaryCaption;
	}

	/** @return whether a key of the mask is held, or was let go of after the last frame was drawn */
	public boolean hasFlag(final int mask) {
		return (keys & mask) != 0;
	}

	/** Sets a Graphics up as a frame starts: black, plain blending, no clip, no translation, the text font. */
	public void prepare(final Graphics g) {
		g.setColor(0);
		g.setBlend(0, 255, 0);
		g.setMode(0);
		g.resetClip();
		g.setTranslate(0, 0);
		// Font id 0, at size 10 on small screens and Font.DEFAULT_SIZE otherwise.
		g.setFont(new Font(0, smallScreen ? 10 : Font.DEFAULT_SIZE));
	}

	void press(final int bits) {
		keys |= bits;
		// A press cancels a pending release of the same key, so release(SOFT1) then press(SOFT1)
		// before endFrame leaves SOFT1 held.
		released &= ~bits;
	}

	/** Lets go of the keys once a frame has been drawn, so that a short press is still seen. */
	void release(final int bits) {
		released |= bits;
	}

	/** Clears the keys let go of before this frame. */
	void endFrame() {
		// Only keys released since the last frame are cleared; keys still held stay set.
		keys &= ~released;
		released = 0;
	}
}
