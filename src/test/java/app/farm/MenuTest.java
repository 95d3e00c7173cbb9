/*
 * Opens each list line of the farm's menu in turn with the d-pad and checks that every one shows a
 * ListForm other than the one before it, going back to the farm after each.
 */
package app.farm;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import ralrarex.android.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	/** The menu's lines 3 to 12 open the lists: items, shop, staff, requests, investments, contests, monthly, yearly, rankings, records. */
	@Test
	public void theMenuOpensEachList() {
		final Phone phone = Farm.newGame();
		Screen last = null;
		for (int line = 2; line < 12; line++) {
			Farm.softKey(phone, 1);
			for (int i = 0; i < line; i++) phone.key("DPAD_DOWN");
			phone.key("DPAD_CENTER");
			final Screen list = FrameLoop.getInstance().currentState();
			assertTrue("line " + line, list instanceof ListForm);
			// On the first pass last is null, so the check only compares a list with the one
			// opened just before it.
			assertNotSame(last, list);
			last = list;
			// BACK leaves the list, so the next pass opens the menu from the farm again.
			phone.key("BACK");
		}
	}
}
