/*
 * Publishes the hosting Activity as a static instance in onCreate, which the rest of the framework
 * reaches through getInstance for assets, files, resources and the window. getInstance returns
 * null until onCreate has run. The class also answers J2ME-style property lookups and reports
 * window sizes and, separately, whole-display sizes that include the system bars.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;

/**
 * The running application: the activity that hosts the game hands itself to the framework by
 * extending this class.
 */
public abstract class IApplication extends Activity {
	private static IApplication instance;

	public static IApplication getInstance() {
		return instance;
	}

	/**
	 * @param key a J2ME application property: "microedition.platform" gives the device, any other key
	 *            the manifest's meta-data of that name
	 * @return its value, or null where there is none
	 */
	public static String getProperty(final String key) {
		// This key is answered from the Build fields without reading the manifest.
		if (key.equals("microedition.platform")) return "Android " + Build.VERSION.RELEASE + " " + Build.MODEL;
		try {
			final Bundle data = instance.getPackageManager()
					.getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the application declares no meta-data at all.
			return data == null ? null : data.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is set after super.onCreate, so code run from within the superclass's
		// onCreate still sees the previous value.
		instance = this;
	}

	/** @return the width of the application's window area in pixels */
	public int getWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	/** @return the height of the application's window area in pixels */
	public int getHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/** @return whether the display is turned a quarter from its natural orientation */
	public boolean isRotated() {
		final int rotation = getWindowManager().getDefaultDisplay().getRotation();
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	/** @return the whole display's width in pixels, system bars included */
	public int getDisplayWidth() {
		return realMetrics().widthPixels;
	}

	/** @return the whole display's height in pixels, system bars included */
	public int getDisplayHeight() {
		return realMetrics().heightPixels;
	}

	/** @return the percentage at which the 240-pixel design square fills the shorter side of the window */
	public int getScale() {
		// The percentage is an integer, truncated: a 480 x 800 window gives 200, and a 320-pixel
		// short side gives 133.
		return Math.min(getWidth(), getHeight()) * 100 / 240;
	}

	private DisplayMetrics realMetrics() {
		final DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the full display, system decorations included, unlike the
		// resources' metrics that getWidth and getHeight use.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}
}
