/*
 * Parses a "size,font,offset" spec into three ints, using size 0 and font id -1 as "keep the
 * base's value". apply builds a new Font from a base font, and TextBox adds offsetY to the y it
 * draws at.
 */
package ralrarex.android.ui;

/**
 * A text style parsed from a spec "size,font,offset": the text size in pixels, the font id (blank:
 * keep the current font, id -1) and a signed offset in pixels that moves the text down; blank
 * fields keep the current value, so "10,,+1" is size 10, same font, one pixel lower. Positions in
 * the 240-wide design space need no mapping, so scaleX, scaleY and mapAlign give back what they get.
 */
public final class TextStyle {
	private final int size;
	private final int fontId;
	private final int offsetY;

	private TextStyle(final int size, final int fontId, final int offsetY) {
		this.size = size;
		this.fontId = fontId;
		this.offsetY = offsetY;
	}

	public static TextStyle parse(final String spec) {
		// Appending ",," ensures at least three fields, and limit -1 keeps the empty ones: "10"
		// becomes "10,,," and splits to ["10", "", "", ""].
		final String[] fields = (spec + ",,").split(",", -1);
		return new TextStyle(number(fields[0], 0), number(fields[1], -1), number(fields[2], 0));
	}

	private static int number(final String field, final int blank) {
		final String text = field.trim();
		if (text.length() == 0) return blank;
		// A leading + is dropped before parsing, and a leading - is kept, so "-2" moves text up
		// two pixels; any other text throws NumberFormatException.
		return Integer.parseInt(text.startsWith("+") ? text.substring(1) : text);
	}

	/** @return the font id this style sets, or -1 when it keeps the current one */
	public int getFontId() {
		return fontId;
	}

	public float scaleX(final float x) {
		return x;
	}

	public float scaleY(final float y) {
		return y;
	}

	public int mapAlign(final int anchor) {
		return anchor;
	}

	int offsetY() {
		return offsetY;
	}

	/** @return a new font: base with this style's size and font id */
	Font apply(final Font base) {
		// A size of 0 or a font id of -1 falls back to the base font's value.
		return new Font(fontId == -1 ? base.getFontId() : fontId, size == 0 ? base.getSize() : size);
	}
}
