/*
 * Base widget whose layout, draw and input hooks do nothing, for subclasses to override. It keeps
 * a position, a size held within a maximum size, and a scale. The clamp applies when the size is
 * set: setSize clamps each side, and setMaxSize clamps the current size again. For example, with a
 * maximum of 100x50, setSize(120, 40) gives 100x40.
 */
package ralrarex.android.widget;

import ralrarex.android.ui.Graphics;

/**
 * A rectangle of the screen that lays itself out, draws itself and may take touches and keys: its
 * position, its size (held within a maximum size), its scale in percent, and whether it is active.
 */
public class Widget {
	/** Whether the widget is shown and takes input. */
	public boolean active = true;
	/**
	 * Position as set by setPosition, with no clamping.
	 */
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * No limit until setMaxSize is called.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;
	private int scale = 100;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Sets the size, each side held to the maximum size. */
	protected void setSize(final int w, final int h) {
		width = Math.min(w, maxWidth);
		height = Math.min(h, maxHeight);
	}

	public void setHeight(final int h) {
		// Keeps the current width, which is already within the maximum.
		setSize(width, h);
	}

	/** Sets the largest size the widget may take and shrinks it to fit. */
	public void setMaxSize(final int w, final int h) {
		maxWidth = w;
		maxHeight = h;
		// Raising the maximum does not restore a size cut earlier: after a cut to 100, raising
		// maxWidth to 200 leaves the width at 100.
		setSize(width, height);
	}

	/** @return the scale in percent (100: one design pixel a screen pixel) */
	public int getScale() {
		return scale;
	}

	public void setScale(final int scale) {
		// Stored as given, with no range check.
		this.scale = scale;
	}

	/** @return {x, y, width, height} */
	public int[] getBounds() {
		// A new array on every call, so changing it does not move the widget.
		return new int[] {x, y, width, height};
	}

	/** @return whether the widget is moving or resizing itself; a plain widget never is */
	public boolean isAnimating() {
		return false;
	}

	/** Places and sizes what the widget holds. */
	public void layout() {
	}

	public void draw(final Graphics g) {
	}

	/** Draws what goes over every widget's draw. */
	public void drawForeground(final Graphics g) {
	}

	/**
	 * @param action the MotionEvent action (ACTION_DOWN, ACTION_MOVE, ACTION_UP...)
	 * @return whether the widget took the touch
	 */
	public boolean onTouch(final int action, final int x, final int y) {
		// Returning false lets a Container go on offering the touch to the widgets below.
		return false;
	}

	/**
	 * @param keyCode the Android key code
	 * @return whether the widget took the key
	 */
	public boolean onKey(final int keyCode, final boolean down) {
		return false;
	}
}
