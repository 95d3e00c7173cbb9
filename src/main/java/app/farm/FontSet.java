/*
 * Holds the two text styles, plain and bold, parsed once and shared through GameState's fontSet.
 */
package app.farm;

import ralrarex.android.ui.TextStyle;

/**
 * The text styles the screens write with: plain and bold, in the size the frame's font has.
 */
public final class FontSet {
	public final TextStyle plain = TextStyle.parse(",0,");
	public final TextStyle bold = TextStyle.parse(",1,");
}
