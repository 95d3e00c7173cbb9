/*
 * Array-backed list with public items and size: only slots below size hold items. add replaces the
 * items array when it grows, so a loop must read items again after an add. Removals shift later
 * items down and null the freed slot.
 */
package ralrarex.android.util;

/**
 * A growable list whose items and count are open fields, read directly by the game's loops.
 */
public class IndexedList<E> {
	public Object[] items = new Object[8];
	public int size;

	public void add(final E item) {
		if (size == items.length) {
			// Capacity doubles when the array is full: 8, then 16, then 32.
			final Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	/** Removes the item at index; later items move down one place. */
	public void removeAt(final int index) {
		// index must be below size; the size - index - 1 items after it move down one place.
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
	}

	/** Removes the first place holding this very object, if any. */
	public void removeUnit(final Object item) {
		for (int i = 0; i < size; i++) {
			// Compares by identity (==), not by equals.
			if (items[i] == item) {
				removeAt(i);
				return;
			}
		}
	}

	/** @return whether this very object is in the list */
	public boolean contains(final Object item) {
		for (int i = 0; i < size; i++) {
			if (items[i] == item) return true;
		}
		return false;
	}

	public void clear() {
		while (size > 0) items[--size] = null;
	}
}
