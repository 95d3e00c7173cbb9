/*
 * Wraps an anti-aliased Paint whose text size and typeface define the font. Widths and line
 * metrics are read from that paint, and Graphics reads or draws with the package-visible paint
 * field directly.
 */
package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text font: a size in pixels and a font id, Android's typeface style (0 plain, 1 bold, 2 italic,
 * 3 bold italic). Mutable and shared: a Graphics takes up a change at its next setFont.
 */
public class Font {
	/** The text size, in pixels, of a font nobody has sized. */
	public static final int DEFAULT_SIZE = 12;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int fontId;

	Font() {
		this(0, DEFAULT_SIZE);
	}

	Font(final int fontId, final int size) {
		setFontId(fontId);
		setSize(size);
	}

	public int stringWidth(final String text) {
		// Rounding up makes a fractional width such as 30.2 count as 31 pixels.
		return (int) Math.ceil(paint.measureText(text));
	}

	/** @return the height of a line: ascent plus descent */
	public int getHeight() {
		final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Android reports ascent as a negative number, so, for example, an ascent of -11 and a
		// descent of 3 give a height of 14.
		return metrics.descent - metrics.ascent;
	}

	/** @return how far the baseline lies below the top of the line */
	int ascent() {
		return -paint.getFontMetricsInt().ascent;
	}

	public void setSize(final int size) {
		paint.setTextSize(size);
	}

	int getSize() {
		return (int) paint.getTextSize();
	}

	public int getFontId() {
		return fontId;
	}

	public void setFontId(final int id) {
		fontId = id;
		// Only the low two bits pick the style, so id 5 gives bold, the same as 1.
		paint.setTypeface(Typeface.defaultFromStyle(id & 3));
	}
}
