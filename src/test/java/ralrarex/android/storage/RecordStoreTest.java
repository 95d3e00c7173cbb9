/*
 * Writes three bytes to record 3 of store 0, flushes, closes and destroys the activity. It then
 * starts a new one and checks the store reopens with one record holding the same bytes.
 */
package ralrarex.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	public static class Host extends IApplication {
	}

	@Test
	public void aRecordOutlivesARestartOfTheApp() throws IOException {
		final ActivityController<Host> app = Robolectric.buildActivity(Host.class).setup();
		final RecordStore store = RecordStore.open(0);
		// The values 1, -1 and 127 cover a signed byte's negative range and its top value.
		store.write(3, new byte[] {1, -1, 127});
		RecordStore.flush();
		RecordStore.close();
		app.pause().stop().destroy();
		Robolectric.buildActivity(Host.class).setup();
		assertEquals(1, RecordStore.open(0).getRecordCount());
		assertArrayEquals(new byte[] {1, -1, 127}, RecordStore.read(0, 3));
		RecordStore.close();
	}
}
