/*
 * Takes the first request from the request list and checks that it pays only once delivered. The
 * first act takes it, a second tap with nothing delivered leaves it open, and a tap after done[0]
 * is set to 10 finishes it, removes it from the taken requests, pays 20,000 and shows the reward's
 * form.
 */
package app.farm;

import game.form.EventForm;
import game.model.Project;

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
public class RequestListTest {
	@Test
	public void aTakenRequestPaysItsRewardOnlyOnceDelivered() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		final Project request = game.projects[0];
		final ListForm list = open(phone, ListForm.REQUESTS);
		// act picks and then acts on row 0, taking the request; row 0 then stays picked.
		act(phone, 0);
		assertTrue(request.started && game.takenRequests.contains(request));
		// With row 0 already picked one tap acts again, and it finishes the request only when
		// enough is delivered.
		tap(phone, 0);
		assertTrue("nothing delivered yet", !request.finished);
		assertTrue(seen(list).contains("終了まで残り3ヵ月"));
		request.done[0] = 10;
		tap(phone, 0);
		assertTrue(request.finished && !game.takenRequests.contains(request));
		// The reward is checked against the starting 500,000, so it holds only when nothing else
		// changed the funds.
		assertEquals(500000L + 20000, game.slotData.longValues[0]);
		assertTrue("the reward's form shows before the list", FrameLoop.getInstance().currentState() instanceof EventForm);
	}
}
