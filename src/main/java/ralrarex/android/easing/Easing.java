package ralrarex.android.easing;

import ralrarex.android.math.fast.FastMath;

/**
 * An Easing basically describes the rate of change of a parameter, e.g. in which manner it moves from one
 *         value to another.
 */
public final class Easing
{
	/**
	 * default easing function with INT values
	 * 
	 * @param a
	 *            starting value
	 * @param b
	 *            ending value
	 * @param duration
	 *            duration in frames
	 * @param cursor_t
	 *            current frame value (timeline cursor state)
	 * @param scale
	 *            overshoot scaling factor
	 * @return the interpolated value, clamped between a and b
	 */
	
	public static int interpolate(final int a, final int b, final int duration, final int cursor_t, final int scale) {
		final float curRatio;
		int value = b;
		// Negative frames hold at a, and frames at or past duration return b, so a zero duration
		// never divides.
		if (cursor_t < 0) {
			value = a;
		} else if (cursor_t < duration) {
			// Ratio runs from 0 toward 1. The sine term is zero at both ends and peaks at
			// mid-duration, which pushes the value ahead of a straight line. Example: scale 100,
			// ratio 0.5, a 0, b 100 gives (0.5 + 100/314.16) * 100 = 81.
			curRatio = (float) cursor_t / duration;
			// FastMath.sin takes its angle in degrees
			value = (int) ((curRatio + FastMath.sin(3.1415927f * curRatio * 180 / 3.1415927f) * (scale / 314.15927f))
					* (b - a) + a);
			// The overshoot can pass b, so the result is clamped between a and b whichever way
			// they are ordered.
			if (a < b) {
				if (value < a) {
					value = a;
				}
				if (value > b) {
					value = b;
				}
			} else {
				if (value > a) {
					value = a;
				}
				if (value < b) {
					value = b;
				}
			}
		}
		
		return value;
	}

	/**
	 * default easing function with floating point values
	 * 
	 * @param a
	 *            starting value
	 * @param b
	 *            ending value
	 * @param duration
	 *            duration in frames
	 * @param cursor_t
	 *            current frame value (timeline cursor state)
	 * @param scale
	 *            overshoot scaling factor
	 * @return the interpolated value, clamped between a and b
	 */
	public static float interpolate(final float a, final float b, final float duration, final float cursor_t, final float scale) {
		final float curRatio;
		float value = b;
		if (cursor_t < 0) {
			value = a;
		} else if (!(cursor_t >= duration)) {
			// Because the test is a negated comparison, a NaN cursor_t or duration also reaches
			// this division.
			curRatio = cursor_t / duration;
			value = (curRatio + FastMath.sin(3.1415927f * curRatio * 180 / 3.1415927f) * (scale / 314.15927f)) * (b - a) + a;
			if (a < b) {
				if (value < a) {
					value = a;
				}
				if (value > b) {
					value = b;
				}
			} else {
				if (value > a) {
					value = a;
				}
				if (value < b) {
					value = b;
				}
			}
		}
		
		return value;
	}
	
	/**
	 * default easing function with long values, easing from 0 to the given value over 20 frames
	 * 
	 * @param end
	 *            ending value
	 * @param cur_t
	 *            current frame value
	 * @return the interpolated value, clamped between 0 and end
	 */
	public static long interpolate(final long end, final long cur_t) {
		// This is a fixed 20-frame ease from 0 to end. Example: cur_t 10 gives ratio 0.5, so
		// end 1000 yields (0.5 + 0.2546) * 1000 = 754.
		final long a = 0;
		final long t = 20;
		final long t_0 = 0;
		long y = end;
		final float scale = 0.2546479f;
		if (cur_t < t_0) {
			y = a;
		} else if (cur_t < t) {
			final float curRatio = (float) ( cur_t - t_0 ) / ( t - t_0 );
			y = (long) ( ( curRatio + FastMath.sin( 3.1415927f * curRatio * 180 / 3.1415927f ) * scale ) * ( end - a ) + a );
			if ( a < end ) {
				if( y < a ) y = a;
				if( y > end ) y = end;
			}
			else	{
				if( y > a ) y = a;
				if( y < end ) y = end;
			}

		}
		return y;
	}
}
