/*
 * Hires the sowing robot from the staff list, sets the fields of a 3 by 3 block ready to be sown
 * and everything else grown, then drives the game tick by tick without drawing. It checks that all
 * nine fields get sown and that in some tick more than one was sown.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.farm.Lists.*;

import app.game.GameState;
import game.unit.FarmPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobotTest {
	/** J10, J15: the sowing robot (task 46's applicant), hired from the staff list, sows the tilled radish fields 13..15 x 20..22 around the one it reaches at once. */
	@Test
	public void aHiredRobotSowsTheFieldsAroundItAtOnce() throws Exception {
		final Phone phone = newGame();
		final GameState game = GameState.getInstance();
		game.startTask(46, null, null);
		// The tap at (150, 300) comes between starting the task and opening the list, as in
		// StaffListTest.
		phone.tap(150, 300);
		final ListForm list = open(phone, ListForm.STAFF);
		act(phone, 1);
		assertTrue(seen(list).contains("種まきロボを雇いました"));
		phone.key("BACK");
		// All markers are put at stage 5 first, so that only the nine fields set to stage 3 below
		// are left for the robot to sow.
		for (Object p : game.tileMap.markers) ((FarmPlot) p).setStage(5);
		for (int y = 20; y <= 22; y++) {
			for (int x = 13; x <= 15; x++) game.tileMap.tiles[y][x].farmPlot.setStage(3);
		}
		int left = 9, most = 0;
		// The loop runs up to 3000 ticks and stops early once no field in the block is below stage
		// 5.
		for (int i = 0; i < 3000 && left > 0; i++) {
			game.tick();
			int now = 0;
			for (int y = 20; y <= 22; y++) {
				for (int x = 13; x <= 15; x++) if (game.tileMap.tiles[y][x].farmPlot.stage < 5) now++;
			}
			// most is the largest number sown in one tick: going from 9 fields left to 6 gives 3.
			most = Math.max(most, left - now);
			left = now;
		}
		assertEquals(0, left);
		assertTrue("fields sown at once", most > 1);
	}
}
