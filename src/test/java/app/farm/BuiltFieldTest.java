/*
 * Robolectric tests checking that fields the player builds are worked by the farm's hands. The
 * build helper places a plot through the build list and waits out its construction. The tests then
 * run whole seconds of frames and watch each FarmPlot's stage. One test checks that a field by the
 * gate is tilled and sown by a newly hired hand. The other checks that two fields beside the house
 * both reach stage 7 and then leave it.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import game.unit.Cell;
import game.unit.FarmPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltFieldTest {
	/** A radish field built by the farm's gate, where a hand just hired comes in, becomes a field that the hand tills and sows. */
	@Test
	public void aBuiltFieldIsTilledAndSown() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Row 29, column 18, the cell by the gate where a hired hand comes in.
		final Cell cell = game.tileMap.tiles[29][18];
		build(phone, 4, cell);
		// A built field must also be listed among the map's markers as a FarmPlot.
		assertTrue(game.tileMap.markers.contains(cell.farmPlot));
		game.startTask(3, null, null);
		phone.tap(150, 300);
		Lists.open(phone, ListForm.STAFF);
		Lists.act(phone, 1);
		Farm.softKey(phone, 2);
		// Waits up to 30 seconds of frames for stage 5, the tilled and sown stage.
		for (int i = 0; i < 30 && cell.farmPlot.stage < 5; i++) phone.frames(1000);
		assertEquals(5, cell.farmPlot.stage);
	}

	/** J10: two tomato fields built beside 母屋 (9,15), far from the map's fields, which the one hand keeps working, get their turn: tilled, sown and harvested. */
	@Test
	public void fieldsBesideTheHouseAreWorked() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		final FarmPlot[] fields = new FarmPlot[2];
		final boolean[] ripe = new boolean[2];
		for (int i = 0; i < 2; i++) {
			// Rows 14 and 15 of column 10, the two cells beside the house.
			final Cell cell = game.tileMap.tiles[14 + i][10];
			build(phone, 5, cell);
			fields[i] = cell.farmPlot;
		}
		int harvested = 0;
		// Up to 300 seconds of frames, stopping once both fields have been harvested.
		for (int i = 0; i < 300 && harvested < 2; i++) {
			phone.frames(1000);
			Farm.closeForms(phone);
			// The count is redone from zero on each pass, from the latched ripe flags.
			harvested = 0;
			for (int f = 0; f < 2; f++) {
				// ripe latches once a field has shown stage 7. A field that was ripe and has since
				// left stage 7 counts as harvested.
				ripe[f] |= fields[f].stage == 7;
				if (ripe[f] && fields[f].stage != 7) harvested++;
			}
		}
		assertEquals(2, harvested);
	}

	/** Picks the plot in the build list, taps the cell to place it there and waits out its build. */
	private static void build(final Phone phone, final int plot, final Cell cell) {
		Farm.build(phone, plot);
		GameState.getInstance().farmScreen.focusOn(cell);
		// A second of frames lets the view settle on the cell before the tap places the plot
		// there.
		phone.frames(1000);
		Farm.tap(phone, cell);
		Farm.softKey(phone, 2);
		// Three seconds of frames is more than the build needs, so the field is finished when this
		// returns.
		phone.frames(3000);
		Farm.closeForms(phone);
	}
}
