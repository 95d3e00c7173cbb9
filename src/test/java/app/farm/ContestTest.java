package app.farm;

import game.form.EventForm;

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
public class ContestTest {
	@Test
	public void aCropEnteredInAFoundContestWinsAndGoesOnTheRecords() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		game.startTask(7, null, null);
		open(phone, ListForm.CONTESTS);
		act(phone, 0);
		act(phone, 0);
		phone.frames(500);
		Farm.tap(phone, 100, 100);
		assertEquals(1, game.players[0].activeFlags[0]);
		assertTrue(game.isSlotFilled(33));
		while (FrameLoop.getInstance().currentState() instanceof EventForm) phone.tap(150, 300);
		phone.key("BACK");
		assertTrue(seen(open(phone, ListForm.RECORDS)).contains("1年4月 佐藤さんがダイコンを気に入ったようです"));
	}
}
