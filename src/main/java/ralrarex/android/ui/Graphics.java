/*
 * Every primitive brackets its canvas call between begin, which saves the canvas and applies the
 * current transforms and clip, and a restore. In between it draws once per paint that passes
 * returns for the current blend, so no state is left on the Canvas between calls. Colour, font,
 * clip, translation, matrix and blend live on this object and hold for every later call until
 * changed.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The drawing context over an Android Canvas, with the game's own rules: rectangles and lines
 * counted J2ME-style (drawRect and drawLine cover their end pixels), text placed by the top of its
 * line, the framework's anchors (2 horizontal centre, 4 right, 32 vertical centre, 64 bottom, else
 * left/top), a clip in translated coordinates, and blending:
 * <ul>
 * <li>{@code setBlend(0, a, 0)}: normal drawing at alpha a ({@code (0, 255, 0)} is plain drawing);</li>
 * <li>{@code setBlend(1, a, b)}: dst' = src&middot;a/255 + dst&middot;b/255, done in two passes:
 * the destination under the source's opaque pixels is first darkened to b/255 (black drawn with
 * alpha 255-b in SRC_ATOP), then the source is added at alpha a (PorterDuff ADD); with b = 255 the
 * first pass is skipped and the drawing is purely additive;</li>
 * <li>{@code setMode(1)}: the parts a sprite marks with a draw mode are added (ADD at the current
 * alpha) until {@code setMode(0)}.</li>
 * </ul>
 * Each drawing call applies, in this order, the matrix, the clip and the translation.
 */
public class Graphics {
	private static final PorterDuffXfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);
	private static final PorterDuffXfermode ATOP = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
	private static final PorterDuffColorFilter BLACK = new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
	private Canvas canvas;
	private final Paint paint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint darken = new Paint();
	/**
	 * These return arrays are reused, so choosing the passes allocates nothing per draw call.
	 */
	private final Paint[] onePass = new Paint[1];
	private final Paint[] twoPasses = new Paint[2];
	private final Rect src = new Rect();
	private final RectF dst = new RectF();
	private int color = 0xFF000000;
	private Font font = new Font();
	private int translateX;
	private int translateY;
	private final Matrix matrix = new Matrix();
	private RectF clip;
	/** The clip that resetClip goes back to: a panel's area, or null for the whole canvas. */
	private RectF base;
	private int blendMode;
	private int alpha = 255;
	private int dstWeight;
	private int drawMode;

	Graphics(final Canvas canvas) {
		this.canvas = canvas;
		// Copies the default font's typeface and size into textPaint, which the anchored
		// drawString overloads draw with.
		setFont(font);
	}

	/** @return the opaque colour of r, g, b (0..255 each) */
	public static int rgb(final int r, final int g, final int b) {
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/** @return the top-left {x, y} of a w x h box that the anchor puts at (x, y) */
	public static int[] alignBox(int x, int y, final int w, final int h, final int anchor) {
		// A horizontal centre wins when both 2 and 4 are set, and 32 wins over 64; for example, a
		// 40 x 10 box anchored 2|64 at (100, 50) starts at (80, 40).
		if ((anchor & 2) != 0) x -= w / 2;
		else if ((anchor & 4) != 0) x -= w;
		if ((anchor & 32) != 0) y -= h / 2;
		else if ((anchor & 64) != 0) y -= h;
		return new int[] {x, y};
	}

	public void setColor(final int rgb) {
		// The alpha byte is always forced to 0xFF, so transparency comes only from setBlend.
		color = 0xFF000000 | rgb;
	}

	public void setColor(final int r, final int g, final int b) {
		color = rgb(r, g, b);
	}

	public int getColor() {
		return color;
	}

	public void fillRect(final float x, final float y, final float w, final float h) {
		if (w <= 0 || h <= 0) return;
		paint.setStyle(Paint.Style.FILL);
		dst.set(x, y, x + w, y + h);
		draw(null, dst, null);
	}

	/** Outlines x..x+w by y..y+h, both ends included: w+1 by h+1 pixels. */
	public void drawRect(final int x, final int y, final int w, final int h) {
		if (w < 0 || h < 0) return;
		// The top and bottom rows span w+1 pixels, and the sides cover only the rows between them,
		// so no pixel is drawn twice, which matters under additive blending. For example, w=3 and
		// h=2 give two 4-pixel rows and two 1-pixel side pieces.
		fillRect(x, y, w + 1, 1);
		if (h > 0) fillRect(x, y + h, w + 1, 1);
		if (h > 1) {
			fillRect(x, y + 1, 1, h - 1);
			if (w > 0) fillRect(x + w, y + 1, 1, h - 1);
		}
	}

	/** Draws the pixels from (x1, y1) to (x2, y2), both ends included. */
	public void drawLine(int x1, int y1, final int x2, final int y2) {
		// Horizontal, vertical and single-point lines become one filled rectangle.
		if (y1 == y2 || x1 == x2) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
			return;
		}
		final int dx = Math.abs(x2 - x1);
		// Uses Bresenham stepping with dy kept negative: err starts at dx + dy, and each step
		// moves x, y or both by one pixel.
		final int dy = -Math.abs(y2 - y1);
		final int sx = x1 < x2 ? 1 : -1;
		final int sy = y1 < y2 ? 1 : -1;
		// Each step advances the longer axis by one, so max(dx, |dy|) + 1 points come out; for
		// example, (0, 0) to (3, 1) gives 4 points.
		final float[] points = new float[(Math.max(dx, -dy) + 1) * 2];
		int n = 0;
		for (int err = dx + dy;;) {
			// The half-pixel offset puts each point at a pixel centre, so the one-pixel,
			// square-capped stroke fills exactly that pixel.
			points[n++] = x1 + 0.5f;
			points[n++] = y1 + 0.5f;
			if (x1 == x2 && y1 == y2) break;
			final int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		draw(null, null, points);
	}

	public void fillOval(final float x, final float y, final float w, final float h) {
		paint.setStyle(Paint.Style.FILL);
		// draw has no oval case, so this method applies begin, passes and restore itself.
		begin();
		dst.set(x, y, x + w, y + h);
		paint.setColor(color);
		for (final Paint p : passes(paint)) canvas.drawOval(dst, p);
		canvas.restore();
	}

	public void drawString(final String text, final int x, final int y) {
		drawString(text, x, y, 0);
	}

	/** Draws text whose box the anchor puts at (x, y); y is the top of the line, not the baseline. */
	public void drawString(final String text, final int x, final int y, final int anchor) {
		final int[] at = alignBox(x, y, font.stringWidth(text), font.getHeight(), anchor);
		drawText(font, textPaint, text, at[0], at[1], color);
	}

	/** Draws text at (x, y), the top-left of its line, in the style's size and font, moved down by its offset. */
	public void drawString(final TextStyle style, final String text, final int x, final int y) {
		final Font styled = style.apply(font);
		// The styled Font's own paint draws the text, so it takes that font's size and typeface
		// rather than textPaint's.
		drawText(styled, styled.paint, text, x, y + style.offsetY(), color);
	}

	/** Draws one run of text with its line's top at y. */
	void drawText(final Font f, final Paint p, final String text, final float x, final float y, final int rgb) {
		p.setColor(rgb);
		begin();
		// Canvas.drawText takes a baseline, so the baseline is placed ascent pixels below the
		// line's top at y.
		for (final Paint q : passes(p)) canvas.drawText(text, x, y + f.ascent(), q);
		canvas.restore();
	}

	/** @return the font last set; changing it takes effect at the next setFont */
	public Font getFont() {
		return font;
	}

	public void setFont(final Font font) {
		this.font = font;
		// Typeface and size are copied as values, not linked to the Font's paint.
		textPaint.setTypeface(font.paint.getTypeface());
		textPaint.setTextSize(font.paint.getTextSize());
	}

	/** Draws the w x h region at (sx, sy) of the image with its top-left at (dx, dy). */
	public void drawRegion(final Image image, final float dx, final float dy, final int sx, final int sy, final int w, final int h) {
		// The source and destination are both w x h, so the region is drawn unscaled.
		drawRegion(image, dx, dy, w, h, sx, sy, w, h);
	}

	/** Draws the sw x sh region at (sx, sy) of the image stretched over dw x dh at (dx, dy). */
	public void drawRegion(final Image image, final float dx, final float dy, final float dw, final float dh,
			final int sx, final int sy, final int sw, final int sh) {
		src.set(sx, sy, sx + sw, sy + sh);
		dst.set(dx, dy, dx + dw, dy + dh);
		draw(image.getNativeImage(), dst, null);
	}

	/** Limits drawing to the rectangle, in translated coordinates, until resetClip. */
	public void setClip(final float x, final float y, final float w, final float h) {
		// The clip is stored already offset by the translation, so a later setTranslate doesn't
		// move it. It replaces any previous clip rather than intersecting with it.
		clip = new RectF(x + translateX, y + translateY, x + translateX + w, y + translateY + h);
	}

	/** Limits drawing to the part of the current clip inside the rectangle. */
	public void clipRect(final float x, final float y, final float w, final float h) {
		final RectF old = clip;
		setClip(x, y, w, h);
		// setClip always makes a fresh RectF, so the intersection never alters the old or the kept
		// clip. RectF.intersect leaves the rectangle unchanged when there is no overlap, hence the
		// explicit setEmpty, which clips everything away.
		if (old != null && !clip.intersect(old)) clip.setEmpty();
	}

	/** Goes back to the kept clip (keepClip), else to no clip. */
	public void resetClip() {
		clip = base;
	}

	/** @param on true makes the current clip the one resetClip goes back to, as a panel keeps what it draws inside it; false lets it go */
	public void keepClip(final boolean on) {
		// Keeps the same RectF object, which later setClip and clipRect calls leave untouched
		// because they replace clip rather than edit it.
		base = on ? clip : null;
	}

	/** @param mode 0 normal at alpha a, 1 weighted: src*a/255 + dst*b/255 */
	public void setBlend(final int mode, final int a, final int b) {
		blendMode = mode;
		alpha = a;
		// a is clamped to 0..255 when drawing. A b of 255 or more makes blend 1 purely additive,
		// and a b at or below 0 blackens the covered pixels before the add.
		dstWeight = b;
	}

	public int getBlendMode() {
		return blendMode;
	}

	public int getAlpha() {
		return alpha;
	}

	/** @param mode 1 adds what is drawn to what is under it, 0 draws as the blend says */
	public void setMode(final int mode) {
		drawMode = mode;
	}

	public void setTranslate(final int x, final int y) {
		translateX = x;
		translateY = y;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	/** @return a copy of the matrix applied before the clip and translation */
	public Matrix getMatrix() {
		// Returns a copy, so changing it doesn't affect this Graphics; setMatrix likewise copies
		// its argument in.
		return new Matrix(matrix);
	}

	public void setMatrix(final Matrix m) {
		matrix.set(m);
	}

	public boolean isFilterEnabled() {
		return paint.isFilterBitmap();
	}

	public void setFilter(final boolean on) {
		// This is set on the shape-and-bitmap paint only; the text paints keep their own
		// filtering.
		paint.setFilterBitmap(on);
	}

	/** Lets go of the canvas; the Graphics draws no more. */
	public void dispose() {
		canvas = null;
	}

	private void draw(final Bitmap bitmap, final RectF rect, final float[] points) {
		paint.setColor(color);
		begin();
		for (final Paint p : passes(paint)) {
			// The arguments pick the primitive: a bitmap draws src onto rect, points draw a line,
			// and otherwise rect is filled.
			if (bitmap != null) canvas.drawBitmap(bitmap, src, rect, p);
			else if (points != null) canvas.drawPoints(points, p);
			else canvas.drawRect(rect, p);
		}
		canvas.restore();
	}

	private void begin() {
		canvas.save();
		canvas.concat(matrix);
		// The clip is applied after the matrix and before the translation, which is why setClip
		// stores it already translated.
		if (clip != null) canvas.clipRect(clip);
		canvas.translate(translateX, translateY);
	}

	/** @return the paints to draw with, in order: for a weighted blend the darkening pass, then p */
	private Paint[] passes(final Paint p) {
		// A draw mode adds whatever the blend; otherwise only blend 1 adds, and blend 0 falls back
		// to the default source-over mode.
		final boolean add = drawMode != 0 || blendMode == 1;
		p.setXfermode(add ? ADD : null);
		// Multiplies the clamped alpha by the paint colour's own alpha. With the opaque colours
		// set here this is just the clamped alpha, so 300, for example, becomes 255.
		p.setAlpha(Math.max(0, Math.min(255, alpha)) * (p.getColor() >>> 24) / 255);
		if (drawMode != 0 || blendMode != 1 || dstWeight >= 255) {
			onePass[0] = p;
			return onePass;
		}
		// darken copies p, so it draws the same shape, bitmap or glyphs; SRC_IN with black keeps
		// the source's alpha and turns its colour black.
		darken.set(p);
		darken.setColorFilter(BLACK);
		darken.setXfermode(ATOP);
		// SRC_ATOP keeps the destination's alpha and lays the black over it, so under opaque
		// source pixels the colour left is dst·b/255; for example, b = 64 gives alpha 191 and
		// keeps about a quarter of the destination.
		darken.setAlpha(255 - Math.max(0, dstWeight));
		twoPasses[0] = darken;
		twoPasses[1] = p;
		return twoPasses;
	}
}
