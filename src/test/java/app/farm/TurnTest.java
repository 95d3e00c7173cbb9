/*
 * Places plot 14 in a new game, turns it once with the soft key, and then turns it round four
 * times through the cell menu. After each turn it checks that the cell's unit reports the expected
 * direction. It also checks that a strongly red pixel shows where MARKS puts that direction's
 * facing mark.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TurnTest {
	/** Where the chip sheet's facing mark of an object (red) shows in each direction, in the cell's design pixels. */
	private static final int[][] MARKS = {{43, 18}, {17, 18}, {17, 12}, {43, 12}};

	/** A well (plot 14) placed turned once, then turned round by the cell menu: each direction draws its own frame. */
	@Test
	public void aTurnedWellDrawsInEachDirection() throws InterruptedException {
		final Phone phone = Farm.newGame();
		Farm.build(phone, 14);
		Farm.softKey(phone, 1);
		final Cell cell = Farm.free(14);
		Farm.tap(phone, cell);
		Farm.softKey(phone, 2);
		phone.frames(3000);
		Farm.closeForms(phone);
		for (int i = 1; i <= 4; i++) {
			assertEquals(i % 4, cell.getUnit().getDirection());
			// the placing effect fades over the object by the wall clock (GameHud, about 450 ms)
			Thread.sleep(500);
			phone.frames(Phone.FRAME_MS);
			final int mark = Farm.pixel(phone, cell, MARKS[i % 4][0], MARKS[i % 4][1]);
			// The mark passes on a loose threshold, not an exact colour: red above 200, with green
			// and blue below 60.
			assertTrue("the red mark of direction " + i % 4, (mark >> 16 & 0xFF) > 200 && (mark >> 8 & 0xFF) < 60 && (mark & 0xFF) < 60);
			Farm.tap(phone, cell);
			Farm.line(phone, 0);
		}
	}
}
