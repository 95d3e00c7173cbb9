/*
 * Checks Easing.interpolate: a step before 0 gives the start, step 10 of 10 gives the end, and
 * step 5 gives 81 of 100. With the last argument at 1000, step 8 clamps to the end either way the
 * range runs.
 */
package ralrarex.android.easing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EasingTest {
	@Test
	public void endsHoldAndOvershootIsClampedBothWays() {
		assertEquals(0, Easing.interpolate(0, 100, 10, -1, 100));
		assertEquals(100, Easing.interpolate(0, 100, 10, 10, 100));
		assertEquals(81, Easing.interpolate(0, 100, 10, 5, 100));
		assertEquals(100, Easing.interpolate(0, 100, 10, 8, 1000));
		assertEquals(0, Easing.interpolate(100, 0, 10, 8, 1000));
		assertEquals(754, Easing.interpolate(1000L, 10L));
	}
}
