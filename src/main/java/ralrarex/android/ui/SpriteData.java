/*
 * Holds one animation's part rows and draws them through a Graphics, cutting each part from the
 * image array the caller passes, normally the sheet's own images. The rows belong to the SpriteSet
 * that built them and are returned uncopied by getFrameParts and getPart, so a caller that changes
 * them changes later draws. getFrameInfo computes a frame's bounds from its parts' offsets and
 * sizes.
 */
package ralrarex.android.ui;

/**
 * One animation of a sprite sheet: frames, each a list of part rows
 * {@code [0, image, srcX, srcY, w, h, offX, offY, mode]}. A part cuts the w x h region at (srcX,
 * srcY) of images[image] and draws it at (x + offX, y + offY); image -1 marks a part that is not
 * drawn (a hit box); a nonzero mode draws the part additively (Graphics.setMode(1)).
 */
public final class SpriteData {
	private final SpriteSet sheet;
	private final int[][][] frames;

	SpriteData(final SpriteSet sheet, final int[][][] frames) {
		this.sheet = sheet;
		this.frames = frames;
	}

	/** Draws every part of the frame at (x, y), cut from images. */
	public void draw(final Graphics g, final float x, final float y, final Image[] images, final int frame) {
		for (int part = 0; part < frames[frame].length; part++) draw(g, x, y, images, frame, part);
	}

	/** Draws one part of the frame at (x, y), cut from images. */
	public void draw(final Graphics g, final float x, final float y, final Image[] images, final int frame, final int part) {
		final int[] p = frames[frame][part];
		// Image -1 skips drawing, but the row still counts in getFrameInfo's bounds.
		if (p[1] < 0) return;
		// Additive mode is set for this part only and reset to 0 after it, so later parts draw
		// normally.
		if (p[8] != 0) g.setMode(1);
		// Cuts the w x h region at (srcX, srcY) and draws it at the draw point moved by (offX,
		// offY).
		g.drawRegion(images[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
		if (p[8] != 0) g.setMode(0);
	}

	/** Draws frame 0 at (x, y). */
	public void drawAt(final Graphics g, final float x, final float y, final Image[] images) {
		draw(g, x, y, images, 0);
	}

	/** @return the part rows of the frame (the sheet's own arrays, not copies) */
	public int[][] getFrameParts(final int frame) {
		return frames[frame];
	}

	public int[] getPart(final int frame, final int part) {
		return frames[frame][part];
	}

	/** @return the frame's bounds {x, y, w, h} around all its parts, x and y as offsets from the draw point */
	public short[] getFrameInfo(final int frame) {
		final int[][] parts = frames[frame];
		// A frame with no parts gives {0, 0, 0, 0}.
		if (parts.length == 0) return new short[4];
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (final int[] p : parts) {
			left = Math.min(left, p[6]);
			top = Math.min(top, p[7]);
			// Example: parts at offsets (-8, -16) sized 16x16 and (0, 0) sized 8x4 give left -8,
			// top -16, right 8, bottom 4, so bounds {-8, -16, 16, 20}.
			right = Math.max(right, p[6] + p[4]);
			bottom = Math.max(bottom, p[7] + p[5]);
		}
		// Each value is cast to short, so bounds past the short range wrap around.
		return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
	}

	public int getFrameCount() {
		return frames.length;
	}

	/** @return the number of parts in a frame (that of frame 0; 0 for an empty animation) */
	public int getLayerCount() {
		// Only frame 0 is counted; other frames may hold a different number of parts.
		return frames.length == 0 ? 0 : frames[0].length;
	}

	public SpriteSet getSheet() {
		return sheet;
	}
}
