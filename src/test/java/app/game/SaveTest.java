/*
 * Saves a played game to its slot, plays on, loads the slot back, and compares funds, the four
 * date values, the player name and every field's stage. It also checks that task 18's script pays
 * money and that allRowsValid tests condition rows against the farm.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.unit.FarmPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
	/** J3, J4: a farm saved to its slot and loaded back shows the same funds, date, name and fields. */
	@Test
	public void aSavedFarmLoadsBackAsItWas() throws Exception {
		final GameState g = Farm.newGame();
		Farm.ticks(g, 600);
		final long funds = g.slotData.longValues[0];
		// The date is values 0 to 3. ClockTest shows that 1 is the month, 2 the day and 3 the time
		// of day.
		final int[] date = {g.slotData.values[0], g.slotData.values[1], g.slotData.values[2], g.slotData.values[3]};
		final int[] stages = stages(g);
		g.writeSaveData(false);
		// Six hundred more ticks change the state, so matching values after loading must have come
		// from the slot.
		Farm.ticks(g, 600);
		g.loadSlot(GameState.currentSlot, false);
		assertEquals(funds, g.slotData.longValues[0]);
		assertArrayEquals(date, new int[] {g.slotData.values[0], g.slotData.values[1], g.slotData.values[2], g.slotData.values[3]});
		assertEquals("FA", g.slotData.names[0]);
		assertArrayEquals(stages, stages(g));
	}

	/** J22: a script's opcode does what it says (0 pays money), and a condition row reads the state it names. */
	@Test
	public void aScriptPaysAndConditionsReadTheFarm() {
		final GameState g = Farm.newGame();
		g.startTask(18, null, null);
		// Task 18's payment leaves the funds at 510000.
		assertEquals(510000L, g.slotData.longValues[0]);
		assertTrue(g.allRowsValid(new int[][] {{0, 4, 3, 3}}));
		// Rows of the form {0, 1, low, high} test the funds against a range. 510000 lies outside 0
		// to 400000 but inside 500000 to 600000, so in the next call only the {1, 2, 18} row can
		// fail, because task 18 has run.
		assertFalse(g.allRowsValid(new int[][] {{0, 1, 0, 400000}}));
		assertFalse("a task that ran fails its 'not run yet' row", g.allRowsValid(new int[][] {{0, 1, 500000, 600000}, {1, 2, 18}}));
	}

	/**
	 * Returns the stage of every marker in map order, so states before and after a load can be
	 * compared.
	 */
	private static int[] stages(final GameState g) {
		final int[] stages = new int[g.tileMap.markers.size()];
		for (int i = 0; i < stages.length; i++) stages[i] = ((FarmPlot) g.tileMap.markers.elementAt(i)).stage;
		return stages;
	}
}
