/*
 * Buys the first shop item, then checks that a second buy with one yen short is refused, and that
 * the items list and the accounts show the purchase. The accounts' soft key, pressed with MENU,
 * turns them from the month to the year.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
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
public class ShopTest {
	@Test
	public void theShopSellsAnItemAtItsPriceRefusesShortFundsAndTheAccountsShowIt() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		open(phone, ListForm.SHOP);
		// act picks row 0 and buys it: one item, and 500 off the starting 500,000.
		act(phone, 0);
		assertEquals(1, game.equipmentCounts[0]);
		assertEquals(500000L - 500, game.slotData.longValues[0]);
		// 499 is one short of the 500 price.
		game.slotData.longValues[0] = 499;
		// Row 0 is still picked, so one tap tries to buy again.
		tap(phone, 0);
		assertEquals("refused: funds short", 1, game.equipmentCounts[0]);
		assertEquals(499L, game.slotData.longValues[0]);
		phone.key("BACK");
		assertTrue(seen(open(phone, ListForm.ITEMS)).contains("肥料\t×1"));
		phone.key("BACK");
		final ListForm accounts = open(phone, ListForm.MONTHLY);
		assertTrue(seen(accounts).contains("作物\t0円 / 500円"));
		// The accounts' soft key is pressed with MENU, which turns the list to the year, where the
		// funds are shown.
		phone.key("MENU");
		assertTrue("the soft key turns to the year", seen(accounts).contains("資金\t499円"));
	}
}
