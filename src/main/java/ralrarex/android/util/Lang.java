/*
 * isJapanese always returns true, so callers always take the Japanese text layout.
 */
package ralrarex.android.util;

/**
 * The layout flag: the texts are shown in the Japanese they are written in (TextUtil ships no
 * table), so the layout made for them is used.
 */
public final class Lang {
	private Lang() {
	}

	public static boolean isJapanese() {
		return true;
	}
}
