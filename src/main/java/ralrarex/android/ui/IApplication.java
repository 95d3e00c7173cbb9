package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The running application: the activity that hosts the game hands itself to the framework by
 * extending this class.
 */
public abstract class IApplication extends Activity {
	private static IApplication instance;

	public static IApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
