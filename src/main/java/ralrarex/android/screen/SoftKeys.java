/*
 * Looks up the platform's navigation_bar_height dimension through the system Resources and
 * converts it to pixels.
 */
package ralrarex.android.screen;

import android.content.res.Resources;

/**
 * The device's on-screen system keys (the navigation bar).
 */
public final class SoftKeys {
	private SoftKeys() {
	}

	/** @return the height in pixels of the navigation bar, 0 where the system names none */
	public static int height() {
		final Resources resources = Resources.getSystem();
		final int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the system defines no such resource.
		return id == 0 ? 0 : resources.getDimensionPixelSize(id);
	}
}
