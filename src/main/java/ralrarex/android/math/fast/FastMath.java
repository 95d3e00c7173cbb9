/*
 * Precomputes the sine of each whole degree from 0 to 359 once, at class load, and answers sin by
 * linear interpolation between neighbouring entries.
 */
package ralrarex.android.math.fast;

/**
 * Fast trigonometry on a table of whole degrees.
 */
public final class FastMath {
	private static final float[] SIN = new float[360];

	static {
		for (int i = 0; i < 360; i++) {
			SIN[i] = (float) Math.sin(Math.toRadians(i));
		}
	}

	private FastMath() {
	}

	/**
	 * @param degrees angle in degrees
	 * @return its sine, read from the table and interpolated between whole degrees
	 */
	public static float sin(final float degrees) {
		float d = degrees % 360f;
		if (d < 0) d += 360f;
		final int i = (int) d;
		final float f = d - i;
		// The modulo wraps entry 359 to entry 0 for the upper neighbour, and it also covers i
		// reaching 360 when a tiny negative angle rounds up; for example, 45.5 lands halfway
		// between SIN[45] and SIN[46].
		return SIN[i % 360] + (SIN[(i + 1) % 360] - SIN[i % 360]) * f;
	}
}
