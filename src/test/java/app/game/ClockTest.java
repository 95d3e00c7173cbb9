/*
 * Drives the game clock through GameState.tick and Farm.toMidnight. It checks that tasks start on
 * the hour, that the fourth midnight turns the month, that a year's scheduled tasks run, and that
 * a boom doubles one crop's sale price. Each test starts a fresh game and reads results from slot
 * values, tables, logs and the draw list.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.farm.FrameLoop;
import game.form.EventForm;
import game.unit.FarmPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTest {
	/** J22, J27, J23, J21: on the hour the tasks whose conditions hold start; the fourth midnight turns the month, with its water and shipments note, and May's task gives research points. */
	@Test
	public void theClockStartsTasksAndTurnsTheMonth() {
		final GameState g = Farm.newGame();
		// Eighty ticks carry the new game past 12:00, so the welcome task has filled slot 0.
		Farm.ticks(g, 80);
		assertTrue("the welcome ran at 12:00", g.isSlotFilled(0));
		assertEquals("and is logged for April of year 1", 3, g.taskLastRun[0]);
		assertTrue(FrameLoop.getInstance().currentState() instanceof EventForm);
		final FarmPlot field = (FarmPlot) g.tileMap.markers.elementAt(0);
		final int points = g.slotData.values[17];
		// With the day counter at 3, the next midnight is the fourth, so values[1] goes from 3
		// (April) to 4 and the day resets to 0.
		g.slotData.values[2] = 3;
		Farm.toMidnight(g);
		assertEquals(4, g.slotData.values[1]);
		assertEquals(0, g.slotData.values[2]);
		assertEquals("a sunny spring day dries the field", 94, field.water);
		boolean noted = false;
		// Each log row is an Object[] whose element 1 is an int[]. A value of 6 at index 1 of that
		// int[] marks the shipments note.
		for (Object row : g.logs) noted |= ((int[]) ((Object[]) row)[1])[1] == 6;
		assertTrue("last month's shipments", noted);
		assertTrue(g.isSlotFilled(1));
		assertEquals("May's research points", points + 50, g.slotData.values[17]);
	}

	/** J12, J15, J17, J18, J21: over a year the month's tasks run: fertilizer found (event 9), 山田, 木村 and 種まきロボ apply, tourists are expected, the nutrients go up and investment 2 is offered. */
	@Test
	public void aYearsTasksRun() {
		final GameState g = Farm.newGame();
		final int fertilizer = g.equipmentCounts[0];
		final int[] nutrients = g.scoreTable.scores.clone();
		// At four days a month, 48 midnights cover twelve months.
		for (int week = 0; week < 48; week++) Farm.toMidnight(g);
		for (int task : new int[] {8, 11, 16, 22, 46, 47, 48}) assertTrue("task " + task, g.isSlotFilled(task));
		assertEquals(fertilizer + 1, g.equipmentCounts[0]);
		assertTrue(g.readyVillagers().contains(g.villagers[9]) && g.readyVillagers().contains(g.villagers[10]));
		assertTrue(g.idleVillagers().contains(g.villagers[2]));
		assertEquals(nutrients[3] + 50, g.scoreTable.scores[3]);
		assertEquals(nutrients[0] + 30, g.scoreTable.scores[0]);
		assertEquals(1, g.facilities[2].operatingState);
	}

	/** J14, J24: when the wait runs out a boom picks a crop, whose harvest then sells at twice the price; funds below zero start the warning. */
	@Test
	public void aBoomDoublesACropsPriceAndDebtWarns() {
		final GameState g = Farm.newGame();
		// With values[42] at 1 and the day at 3, this midnight starts task 141. The crop it picks
		// is then read from values[39].
		g.slotData.values[42] = 1;
		g.slotData.values[2] = 3;
		Farm.toMidnight(g);
		assertTrue(g.isSlotFilled(141));
		final int crop = g.slotData.values[39];
		assertTrue(g.isBooming(crop));
		int[] sale = null;
		// The loop ticks until the first sale command appears, at most 3000 times. If none
		// appears, sale stays null and the tile lookup below throws.
		for (int i = 0; i < 3000 && sale == null; i++) {
			g.tick();
			// Draw command 22 is a sale. Its indexes 2 and 3 give the field's column and row.
			for (Object cmd : g.drawList) if (((int[]) cmd)[0] == 22) sale = (int[]) cmd;
		}
		final FarmPlot field = g.tileMap.tiles[sale[3]][sale[2]].farmPlot;
		// Index 6 must equal index 5 times the field's growth limit, doubled when the field's crop
		// is the booming one. For example, 4 × 3 × 2 gives 24.
		assertEquals(sale[5] * field.growthLimit() * (field.player.id == crop ? 2 : 1), sale[6]);
		// Spending one more than the funds leaves longValues[0] at -1, and that must fill slot 26.
		g.spendGold(g.slotData.longValues[0] + 1, 1);
		assertTrue(g.slotData.longValues[0] < 0);
		assertTrue("the low-funds warning", g.isSlotFilled(26));
	}
}
