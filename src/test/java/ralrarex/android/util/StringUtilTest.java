/*
 * Pins down StringUtil.split with and without the flag that keeps empty fields. It also pins down
 * StringUtil.format, which puts the N-th tab-separated field of its second argument in place of
 * each <N> marker.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void splitKeepsEmptyFieldsInPlace() {
		// With the flag, a trailing separator gives a trailing empty field, and an empty input
		// gives one empty field rather than none.
		assertArrayEquals(new String[] {"1", "", "3", ""}, StringUtil.split("1\t\t3\t", "\t", true));
		assertArrayEquals(new String[] {""}, StringUtil.split("", ",", true));
		// Only the given separator splits, so the comma stays inside the first field.
		assertArrayEquals(new String[] {"1,2", "3"}, StringUtil.split("1,2&3", "&", true));
	}

	@Test
	public void splitWithoutTheFlagDropsEmptyFields() {
		assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a\t\tb\t", "\t"));
		// Without the flag, an empty input gives no fields at all.
		assertEquals(0, StringUtil.split("", "\t").length);
	}

	@Test
	public void formatPutsTabSeparatedFieldsInPlaceOfTheirNumbers() {
		assertEquals("<co=0000FF>seed</co> x <co=0000FF>3</co>",
				StringUtil.format("<co=0000FF><0></co> x <co=0000FF><1></co>", "seed\t3"));
		assertEquals("name", StringUtil.format("<0>", "name"));
		// A marker with no matching field, here <1> with only one field, stays in the text as it
		// stands.
		assertEquals("no field <1>", StringUtil.format("no field <1>", "x"));
	}
}
