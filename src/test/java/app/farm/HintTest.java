package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
	/** ヒント is the main menu's third line from the end; the hint menu's third line phones the vegetable doctor. */
	private static void phoneTheDoctor(final Phone phone) {
		Farm.softKey(phone, 1);
		for (int i = 0; i < 3; i++) phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		Farm.line(phone, 2);
	}

	@Test
	public void theDoctorTellsOfADryFieldAndAsksForAField() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		Farm.tap(phone, Farm.free(4));
		phoneTheDoctor(phone);
		assertSame("no field: a note, no call", game.farmScreen, FrameLoop.getInstance().currentState());
		final Cell cell = game.tileMap.tiles[21][14];
		Farm.open(phone, cell);
		Farm.softKey(phone, 2);
		cell.unit.water = 0;
		phoneTheDoctor(phone);
		assertTrue(FrameLoop.getInstance().currentState() instanceof EventForm);
		assertEquals(1, game.tableIndexes[146]);
	}
}
