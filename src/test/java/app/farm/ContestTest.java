/*
 * A Robolectric test that starts task 7 to find a contest and enters a crop from the contests
 * list. It checks the win counter, slot 33, the note that comes back in the same list and the
 * records row.
 */
package app.farm;

import game.form.EventForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
public class ContestTest {
	/** October's task 7 finds contest 0 (event 27), which alone the list shows; an entered crop wins, the note reads so, and the guide's word goes on the records. */
	@Test
	public void aCropEnteredInAFoundContestWinsAndGoesOnTheRecords() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		game.startTask(7, null, null);
		final ListForm list = open(phone, ListForm.CONTESTS);
		// Contest 0 is the only contest found, so the list holds just its name.
		assertEquals("[野菜品評会] ", seen(list));
		act(phone, 0);
		act(phone, 0);
		phone.frames(500);
		Farm.tap(phone, 100, 100);
		assertEquals(1, game.players[0].contestsWon[0]);
		assertTrue(game.isSlotFilled(33));
		// The contests list is still the current state after the result, and it now shows the
		// winning note.
		assertSame(list, FrameLoop.getInstance().currentState());
		assertEquals("[野菜品評会] ダイコンが野菜品評会で入賞しました!", seen(list));
		phone.key("BACK");
		while (FrameLoop.getInstance().currentState() instanceof EventForm) phone.tap(150, 300);
		assertTrue(seen(open(phone, ListForm.RECORDS)).contains("1年4月 佐藤さんがダイコンを気に入ったようです"));
	}
}
