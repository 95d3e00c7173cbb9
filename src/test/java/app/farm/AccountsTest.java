/*
 * Robolectric tests of the monthly and yearly accounts lists, driven through the farm helpers on a
 * fresh game. Each test plays or forces the game's state, then reads a list's text to check one
 * row. The rows are sales with pieces, the event prize row and the balance row. A last test checks
 * which row each list shows first after a switch. GameState is a single shared instance, so every
 * test starts from Farm.newGame and reads that state directly.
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
public class AccountsTest {
	/** April's harvests sold, the month turns: the monthly accounts show April with its sales and pieces. */
	@Test
	public void aPastMonthShowsItsSalesAndPieces() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Runs frames until monthlyBalance[11] first holds a count of pieces, giving up after 1500
		// frames.
		for (int i = 0; i < 1500 && game.monthlyBalance[11] == 0; i++) phone.frames(Phone.FRAME_MS);
		// Sales are the funds above the new game's 500,000. Pieces are the month's count, so the
		// later row can be checked against both.
		final long sales = game.slotData.longValues[0] - 500000L, pieces = game.monthlyBalance[11];
		assertTrue(sales > pieces && pieces > 0);
		game.slotData.values[2] = 3;
		// With values[3] 24 short of 86400, the 100 frames that follow carry the game over the
		// day's end and, as the test describes, into the next month.
		game.slotData.values[3] = 86400 - 24;
		phone.frames(100);
		Farm.closeForms(phone);
		final String seen = seen(open(phone, ListForm.MONTHLY));
		// The cast to int matches formatAmount's parameter. The row joins the formatted sales, " /
		// " and the pieces with 個.
		assertTrue(seen, seen.contains("4月 売上\t" + GameForm.formatAmount((int) sales) + " / " + pieces + "個"));
	}

	/** A tomato day at the top of its sales rank brings the 50,000円 prize: the accounts count it once. */
	@Test
	public void aPrizeCountsOnceInTheAccounts() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// A raised peakSalesToday on players[1] sets up the sales rank the prize is drawn from.
		game.players[1].peakSalesToday = 1000;
		// Runs frames until the funds first move off the starting 500,000, which is when the prize
		// or a sale has been paid.
		for (int i = 0; i < 1500 && game.slotData.longValues[0] == 500000L; i++) phone.frames(Phone.FRAME_MS);
		Farm.closeForms(phone);
		final String seen = seen(open(phone, ListForm.MONTHLY));
		// Exactly 50,000円 and not twice that is what shows the prize was counted once.
		assertTrue(seen, seen.contains("ｲﾍﾞﾝﾄ\t50,000円 / 0円"));
		// The balance row must equal the whole change in funds since the start, so a prize booked
		// twice would also show here.
		assertTrue(seen, seen.contains("収支\t" + GameForm.formatAmount((int) (game.slotData.longValues[0] - 500000L))));
	}

	/** The year turns on a farm that climbed the wealth rank: the new year's accounts hold the 10,000円 prize as the month's do. */
	@Test
	public void theYearsRankPrizeCountsInTheNewYear() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// 2,500,000 in funds climbs the wealth rank. values[1], [2] and [3] then place the clock
		// just short of the year's turn.
		game.slotData.longValues[0] = 2500000L;
		game.slotData.values[1] = 11;
		game.slotData.values[2] = 3;
		game.slotData.values[3] = 86400 - 24;
		phone.frames(500);
		Farm.closeForms(phone);
		assertTrue(seen(open(phone, ListForm.MONTHLY)).contains("ｲﾍﾞﾝﾄ\t10,000円 / 0円"));
		// BACK leaves the monthly list so that the yearly one can be opened the same way.
		phone.key("BACK");
		assertTrue(seen(open(phone, ListForm.YEARLY)).contains("ｲﾍﾞﾝﾄ\t10,000円 / 0円"));
	}

	/** On a farm of a year's sales, 月次 scrolled to its end: the soft key shows 年度 from its first row, and 月次 again. */
	@Test
	public void theOtherAccountsShowFromTheirFirstRow() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Gives every month an income of 1, so that the monthly list has enough rows to scroll
		// past its first screen.
		for (int i = 0; i < game.monthlyIncome.length; i++) game.monthlyIncome[i] = 1;
		Farm.closeForms(phone);
		final ListForm list = open(phone, ListForm.MONTHLY);
		for (int i = 0; i < 30; i++) phone.key("DPAD_DOWN");
		// field reads ListForm's private first row by reflection. After 30 presses of down it must
		// have moved off row 0.
		assertTrue(field("first").getInt(list) > 0);
		Farm.softKey(phone, 1);
		assertEquals(0, field("first").getInt(list));
		for (int i = 0; i < 30; i++) phone.key("DPAD_DOWN");
		Farm.softKey(phone, 1);
		assertEquals(0, field("first").getInt(list));
	}
}
