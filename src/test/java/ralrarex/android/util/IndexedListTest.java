/*
 * Fills an IndexedList, clears it, adds three items and removes one by index and one by item,
 * checking size, what sits at items[0], and contains.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IndexedListTest {
	@Test
	public void removalsKeepTheOrderOfTheRest() {
		final IndexedList<String> list = new IndexedList<String>();
		final String a = "a", b = "b", c = "c";
		for (int i = 0; i < 9; i++) list.add(c);
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		// Removing index 0 shifts b and c down one place, leaving b at items[0] and size 2.
		list.removeAt(0);
		assertEquals(2, list.size);
		assertEquals(b, list.items[0]);
		list.removeUnit(b);
		assertEquals(c, list.items[0]);
		assertTrue(list.contains(c));
		assertFalse(list.contains(a));
	}
}
