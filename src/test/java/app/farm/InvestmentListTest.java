/*
 * Robolectric tests of the investments list. Buying the leaflet ad takes its price, sets the
 * facility's state and the tourist boost, and after 30 midnights it is offered again at a raised
 * price. With the ad bought, tours run until the logs hold a visitor's card.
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
public class InvestmentListTest {
	@Test
	public void anInvestmentIsPaidRunsAndComesBack() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		open(phone, ListForm.INVESTMENTS);
		act(phone, 1);
		assertEquals(500000L - 50000, game.slotData.longValues[0]);
		assertEquals(3, game.facilities[0].operatingState);
		assertEquals("its effect: the tourist boost", 2, game.slotData.values[34]);
		phone.key("BACK");
		// Fully qualified because this package's own Farm class shadows app.game.Farm.
		for (int day = 0; day < 30; day++) app.game.Farm.toMidnight(game);
		Farm.closeForms(phone);
		// 50,000 raised to 55,000, a tenth more.
		assertTrue("offered again at a raised price", seen(open(phone, ListForm.INVESTMENTS)).contains("チラシ広告\t55,000"));
	}

	/** J18: with the ad bought tours come (at each midnight by its chance, made sure here, the quiet hours skipped); after a few a visitor is satisfied and the strip shows the visitor's card. */
	@Test
	public void theAdsToursSatisfyAVisitor() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		open(phone, ListForm.INVESTMENTS);
		act(phone, 1);
		phone.key("BACK");
		// 100 in values[35] makes each midnight's chance certain.
		game.slotData.values[35] = 100;
		boolean card = false;
		// Loops while the boost still has tours to give or a squad is on the farm.
		while (!card && (game.slotData.values[34] > 0 || game.squad != null)) {
			// The clock is put just short of midnight only when no squad is out, so a tour under
			// way plays out.
			if (game.squad == null) game.slotData.values[3] = 86400 - 24;
			phone.frames(Phone.FRAME_MS);
			Farm.closeForms(phone);
			// A log row whose second element's int[] holds 5 at index 1 is the visitor's card.
			for (Object row : game.logs) card |= ((int[]) ((Object[]) row)[1])[1] == 5;
		}
		assertTrue(card);
	}
}
