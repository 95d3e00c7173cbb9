/*
 * Decodes bytes as UTF-8, matching StreamUtil.writeString; malformed bytes become replacement
 * characters, as String's constructor does.
 */
package ralrarex.android.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns a saved string's bytes back into text; StreamUtil saves strings as UTF-8.
 */
public final class TextCodec {
	private TextCodec() {
	}

	public static String decode(final byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
