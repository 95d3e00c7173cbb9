package ralrarex.android.util;

/**
 * A growable list whose items and count are open fields, read directly by the game's loops.
 */
public class IndexedList<E> {
	public Object[] items = new Object[8];
	public int count;

	public void add(final E item) {
		if (count == items.length) {
			final Object[] grown = new Object[count * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = item;
	}
}
