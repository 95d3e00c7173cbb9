/*
 * Keeps the array from the latest setKey call, as given and without copying it, replacing any
 * earlier one.
 */
package ralrarex.android.util;

/**
 * Keeps the cipher key it is given; the assets ship plain, so nothing is deciphered with it.
 */
public final class Crypt {
	private static byte[] key;

	private Crypt() {
	}

	public static void setKey(final byte[] bytes) {
		key = bytes;
	}
}
