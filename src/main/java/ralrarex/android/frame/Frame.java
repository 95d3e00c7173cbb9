/*
 * Carries the integer layout mode a frame was created with, unchanged for its lifetime.
 */
package ralrarex.android.frame;

/**
 * A frame of the frame loop, in a layout mode that the HUD reads (2 lets the main panel grow past
 * its usual height cap).
 */
public class Frame {
	private final int mode;

	public Frame(final int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
