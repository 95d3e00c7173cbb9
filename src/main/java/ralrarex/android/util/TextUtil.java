/*
 * convert returns its argument unchanged, the very same reference, so null passes through as null.
 */
package ralrarex.android.util;

/**
 * The text lookup that every display literal passes through. No translation table ships, so a
 * text is its own entry and comes back as given; it needs no resources, so static initialisers may
 * call it.
 */
public final class TextUtil {
	private TextUtil() {
	}

	public static String convert(final String text) {
		return text;
	}
}
