/*
 * A Robolectric test that phones through the hint menu. Calling the vegetable doctor with no field
 * selected gives only a note; with a dry field selected it brings his form and runs task 146 once.
 * A call to the neighbour then brings his form.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.game.GameState;
import game.form.EventForm;
import game.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HintTest {
	/** ヒント is the main menu's third line from the end; the hint menu's second line phones the neighbour, its third the vegetable doctor. */
	private static void phone(final Phone phone, final int line) {
		Farm.softKey(phone, 1);
		// From the main menu, three presses of up reach ヒント, and the centre key opens it.
		for (int i = 0; i < 3; i++) phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		Farm.line(phone, line);
	}

	@Test
	public void theOneCalledTellsOfADryFieldAndAsksForAField() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Selecting a free grass cell leaves no field selected.
		Farm.tap(phone, Farm.free(4));
		phone(phone, 2);
		assertSame("no field: a note, no call", game.farmScreen, FrameLoop.getInstance().currentState());
		final Cell cell = game.tileMap.tiles[21][14];
		Farm.open(phone, cell);
		Farm.softKey(phone, 2);
		// A water of 0 makes the selected field dry.
		cell.farmPlot.water = 0;
		phone(phone, 2);
		assertEquals("野菜博士", ((EventForm) FrameLoop.getInstance().currentState()).speaker);
		// Task 146 has run exactly once for the call.
		assertEquals(1, game.taskRunCounts[146]);
		Farm.closeForms(phone);
		phone(phone, 1);
		assertEquals("the one called answers", "おじいさん", ((EventForm) FrameLoop.getInstance().currentState()).speaker);
	}
}
