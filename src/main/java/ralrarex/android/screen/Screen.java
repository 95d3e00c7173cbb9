/*
 * A Container that also carries a fixed integer type, set at construction and read back by
 * getType.
 */
package ralrarex.android.screen;

import ralrarex.android.widget.Container;

/**
 * An entry of the frame loop: a layer of widgets with a type that tells the loop what kind of
 * screen it is.
 */
public class Screen extends Container {
	private final int type;

	public Screen(final int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
