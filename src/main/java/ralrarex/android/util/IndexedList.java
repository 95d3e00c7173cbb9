package ralrarex.android.util;

/**
 * A growable list whose items and count are open fields, read directly by the game's loops.
 */
public class IndexedList<E> {
	public Object[] items = new Object[8];
	public int size;

	public void add(final E item) {
		if (size == items.length) {
			final Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}
}
