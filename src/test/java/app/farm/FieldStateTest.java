/*
 * A Robolectric test that selects the first field on the map and reads the screen above it. It
 * checks that the growth bar is drawn in sprite 97's colour and that the water range's low mark is
 * drawn in red.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
public class FieldStateTest {
	/** J10: a selected field shows its stage, its stage's growth and its water against the crop's range. */
	@Test
	public void aSelectedFieldShowsItsState() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState g = GameState.getInstance();
		// The first of the map's markers, taken as a FarmPlot.
		final FarmPlot field = (FarmPlot) g.tileMap.markers.elementAt(0);
		final FarmScreen farm = g.farmScreen;
		farm.focusOn(field.cell);
		phone.frames(1000);
		Farm.closeForms(phone);
		Farm.tap(phone, field.cell);
		phone.shot("field");
		assertSame(field.cell, farm.getSelected());
		// x is the middle of the cell and y the top of its drawing, the base for the bars drawn
		// above it.
		final int x = field.cell.screenX + farm.getOffsetX() + 30, y = field.cell.screenY + farm.getOffsetY() - field.cell.getHeight();
		// A stage above 2 is needed for there to be growth to draw.
		assertTrue(field.stage > 2);
		assertEquals("the growth bar", Farm.colour(g.sprites, 97, 0, 0), Farm.pixel(phone, x, y - 11));
		// The range bar is 48 pixels wide, centred on x: a waterLow of 50 puts the mark at x. Its
		// red channel must be above 0x90.
		assertTrue("the water range's first mark, magenta", Farm.pixel(phone, x - 24 + field.player.waterLow * 48 / 100, y - 4) >> 16 > 0x90);
	}
}
