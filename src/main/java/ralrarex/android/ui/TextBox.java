/*
 * Turns rich text into lines of coloured runs, then draws each line run by run, moving x along by
 * each run's measured width. An instance caches its layout until setText clears it. The base
 * colour is fixed into the runs at layout time, so layout must be called again after setColor for
 * it to take effect. The static drawText methods parse their text again on every call and draw
 * with a font derived from a TextStyle, leaving the Graphics' own font as it is.
 */
package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * A box of rich text: lines split at \n, and colour tags {@code <co=RRGGBB>...</co>} (hex) or
 * {@code <co=R,G,B>...</co>} (decimal) that colour the text between them; other text, other tags
 * included, is drawn as it stands.
 */
public final class TextBox {
	private String text = "";
	/**
	 * Opaque black until setColor is called.
	 */
	private int color = 0xFF000000;
	private final Font font = new Font();
	/**
	 * Null until layout runs, either directly or on the first draw after setText.
	 */
	private Run[][] lines;

	/** A piece of a line in one colour. */
	private static final class Run {
		final String text;
		final int color;

		Run(final String text, final int color) {
			this.text = text;
			this.color = color;
		}
	}

	public TextBox() {
	}

	/** Sets the colour of the text outside colour tags. */
	public void setColor(final int rgb) {
		// The alpha byte is forced to FF, so the text is always opaque whatever alpha rgb carries.
		color = 0xFF000000 | rgb;
	}

	public void setFontSize(final int size) {
		font.setSize(size);
	}

	public void setText(final String text) {
		this.text = text;
		// Drops the cached layout so the next draw parses the new text.
		lines = null;
	}

	/** @return the text as set, tags included */
	public String getText() {
		return text;
	}

	/** Splits the text into lines and coloured runs. */
	public void layout() {
		lines = parse(text, color);
	}

	/** Draws the text with its first line's top-left at (x, y). */
	public void draw(final Graphics g, final int x, final int y) {
		// Lays out lazily, then draws left-anchored (anchor 0).
		if (lines == null) layout();
		draw(g, font, lines, x, y, 0);
	}

	/**
	 * Draws rich text in a style, each line placed by the anchor (1 left, 2 centre, 4 right) at x, the
	 * first line's top at y.
	 */
	public static void drawText(final TextStyle style, final Graphics g, final String text, final int x, final int y,
			final int color, final int anchor) {
		// style.apply returns a new Font, so the Graphics' own font is not changed.
		draw(g, style.apply(g.getFont()), parse(text, 0xFF000000 | color), x, y + style.offsetY(), anchor);
	}

	/**
	 * Draws rich text as above, at a smaller size where its widest line would be wider than width,
	 * so that the whole of it shows, centred on the lines it would have filled.
	 */
	public static void drawText(final TextStyle style, final Graphics g, final String text, final int x, final int y,
			final int color, final int anchor, final int width) {
		final Font font = style.apply(g.getFont());
		final Run[][] lines = parse(text, 0xFF000000 | color);
		int widest = 0;
		for (final Run[] line : lines) {
			int lineWidth = 0;
			for (final Run run : line) lineWidth += font.stringWidth(run.text);
			widest = Math.max(widest, lineWidth);
		}
		final int height = font.getHeight();
		// Shrinks in proportion with integer division: size 12, widest 300 and width 240 give 12 *
		// 240 / 300 = 9.
		if (widest > width) font.setSize(font.getSize() * width / widest);
		// Moves the text down by half the height lost on every line, so the shrunk block stays
		// centred on the space it would have filled: height 16 shrunk to 12 over 3 lines gives (16
		// - 12) * 3 / 2 = 6 pixels.
		draw(g, font, lines, x, y + style.offsetY() + (height - font.getHeight()) * lines.length / 2, anchor);
	}

	private static void draw(final Graphics g, final Font font, final Run[][] lines, final int x, int y, final int anchor) {
		for (final Run[] line : lines) {
			int width = 0;
			for (final Run run : line) width += font.stringWidth(run.text);
			// alignBox is used only for the x of the line's left edge, with height 0.
			float left = Graphics.alignBox(x, y, width, 0, anchor)[0];
			for (final Run run : line) {
				g.drawText(font, font.paint, run.text, left, y, run.color);
				left += font.paint.measureText(run.text);
			}
			y += font.getHeight();
		}
	}

	private static Run[][] parse(final String text, final int color) {
		final ArrayList<Run[]> lines = new ArrayList<Run[]>();
		final ArrayList<Run> line = new ArrayList<Run>();
		final ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(color);
		final StringBuilder piece = new StringBuilder();
		// The loop runs up to i == length so that the last piece and the last line are flushed.
		for (int i = 0; i <= text.length(); i++) {
			final int close = text.startsWith("</co>", i) ? i + 5 : -1;
			// An opening tag with no '>' gives indexOf -1 and is kept as plain text.
			final int open = text.startsWith("<co=", i) ? text.indexOf('>', i) : -1;
			if (i == text.length() || text.charAt(i) == '\n' || close != -1 || open != -1) {
				// The piece so far ends as a run in the colour at the top of the stack.
				if (piece.length() > 0) line.add(new Run(piece.toString(), colors.get(colors.size() - 1)));
				piece.setLength(0);
			}
			if (i == text.length() || text.charAt(i) == '\n') {
				// Each \n closes a line, so "a\n" gives two lines, the second one empty.
				lines.add(line.toArray(new Run[0]));
				line.clear();
			} else if (close != -1) {
				// The base colour is never popped, so a stray </co> changes nothing.
				if (colors.size() > 1) colors.remove(colors.size() - 1);
				// Set one before the tag's end so that the loop's i++ lands just past it.
				i = close - 1;
			} else if (open != -1) {
				colors.add(tagColor(text.substring(i + 4, open)));
				// The loop's i++ then moves past the '>'.
				i = open;
			} else {
				piece.append(text.charAt(i));
			}
		}
		return lines.toArray(new Run[0][]);
	}

	/** @return the colour of a tag's value: "RRGGBB" in hex or "R,G,B" in decimal */
	private static int tagColor(final String value) {
		final String[] rgb = value.split(",");
		// Three comma-separated parts are read as decimal through Graphics.rgb; anything else is
		// read as hex with alpha forced to FF, and a bad number throws NumberFormatException.
		if (rgb.length == 3) return Graphics.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
		return 0xFF000000 | Integer.parseInt(value.trim(), 16);
	}
}
