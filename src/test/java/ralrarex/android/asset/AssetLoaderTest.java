/*
 * Starts a bare IApplication host so AssetLoader has a running application. It then checks that a
 * shipped table starts with '#', that a missing name gives null, and that names resolve under a
 * base path once one is set.
 */
package ralrarex.android.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {
	public static class Host extends IApplication {
	}

	@Test
	public void loadsAnAssetsBytesUnderItsBasePathAndNullForAMissingName() {
		// The activity is set up before any load so the loads have an application to read through.
		Robolectric.buildActivity(Host.class).setup();
		assertEquals('#', new String(AssetLoader.loadBytes("./xls/crop.tsv")).charAt(0));
		assertNull(AssetLoader.loadBytes("no/such.file"));
		// once the game sets its base path, names are read under it
		AssetLoader.setBasePath("farm");
		assertNotNull(AssetLoader.loadBytes("system.dat"));
	}
}
