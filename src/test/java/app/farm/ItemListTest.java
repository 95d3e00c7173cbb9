/*
 * Robolectric tests that read the items list: a seed bag given by event 11 shows with its count,
 * and the nutrients show after the items, one of them raised by event 38.
 */
package app.farm;

import static org.junit.Assert.assertTrue;
import static app.farm.Lists.*;

import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemListTest {
	/** J12: a seed bag (item 3, which acts on no area) found by event 11 shows in the Items list. */
	@Test
	public void anOwnedItemShowsInTheItemsList() throws Exception {
		final Phone phone = newGame();
		// Event 11 with argument 3 gives item 3.
		GameState.getInstance().runEvent(new int[] {11, 3});
		phone.frames(500);
		final String seen = seen(open(phone, ListForm.ITEMS));
		assertTrue(seen.contains("種袋\t×1"));
	}

	/** J21: the nutrients held show after the items, でんぷん 25.0 on a new farm and うまみ raised by event 38. */
	@Test
	public void theNutrientsHeldShowInTheItemsList() throws Exception {
		final Phone phone = newGame();
		assertTrue(seen(open(phone, ListForm.ITEMS)).contains("でんぷん\t25.0"));
		phone.key("BACK");
		// Event 38 raises nutrient 3 by 50, which the list shows as 5.0.
		GameState.getInstance().runEvent(new int[] {38, 3, 50});
		phone.frames(500);
		assertTrue(seen(open(phone, ListForm.ITEMS)).contains("うまみ\t5.0"));
	}
}
