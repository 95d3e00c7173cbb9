/*
 * Holds, in a static field, the long array last passed to setTable, keeping the reference itself.
 */
package ralrarex.android.res;

/**
 * Keeps the decode table it is given; the resources ship plain, so nothing is decoded with it.
 */
public final class Codec {
	private static long[] table;

	private Codec() {
	}

	public static void setTable(final long[] values) {
		table = values;
	}
}
