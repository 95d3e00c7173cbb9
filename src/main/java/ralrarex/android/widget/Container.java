/*
 * Draws active children from first to last, so later children paint over earlier ones. Touches and
 * keys go from last to first and stop at the first child that returns true, so the topmost widget
 * wins. Inactive children are skipped for drawing and input, but layout still reaches every child.
 */
package ralrarex.android.widget;

import ralrarex.android.ui.Graphics;
import ralrarex.android.util.IndexedList;

/**
 * A widget made of widgets: it lays out and draws its active children in order, and offers a touch
 * or key to them from the last (topmost) down.
 */
public class Container extends Widget {
	public final IndexedList<Widget> children = new IndexedList<Widget>();

	public Container() {
	}

	@Override
	public void layout() {
		// Inactive children are laid out too.
		for (int i = 0; i < children.size; i++) child(i).layout();
	}

	@Override
	public void draw(final Graphics g) {
		for (int i = 0; i < children.size; i++) if (child(i).active) child(i).draw(g);
	}

	@Override
	public void drawForeground(final Graphics g) {
		for (int i = 0; i < children.size; i++) if (child(i).active) child(i).drawForeground(g);
	}

	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		for (int i = children.size - 1; i >= 0; i--) if (child(i).active && child(i).onTouch(action, x, y)) return true;
		return false;
	}

	@Override
	public boolean onKey(final int keyCode, final boolean down) {
		for (int i = children.size - 1; i >= 0; i--) if (child(i).active && child(i).onKey(keyCode, down)) return true;
		return false;
	}

	private Widget child(final int i) {
		// A cast is needed because items is an Object[].
		return (Widget) children.items[i];
	}
}
