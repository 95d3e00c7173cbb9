/*
 * Static helpers on flag masks: isSet is true when any bit of the mask is set, not only when all
 * are, and add and clearBit return new values without changing their arguments.
 */
package ralrarex.android.util;

/**
 * Bit-flag helpers on int values.
 */
public final class BitUtil {
	private BitUtil() {
	}

	/** @return whether any bit of mask is set in value */
	public static boolean isSet(final int value, final int mask) {
		return (value & mask) != 0;
	}

	/** @return value with the bits of mask set */
	public static int add(final int value, final int mask) {
		return value | mask;
	}

	/** @return value with the bits of mask cleared */
	public static int clearBit(final int value, final int mask) {
		return value & ~mask;
	}
}
