/*
 * A Robolectric test that builds a radish field through the build list and the soft keys. It
 * checks the cost, the turn, each of the three build stages as they are drawn, and a flip from the
 * cell's menu afterward.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import game.unit.Cell;
import game.unit.GridCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildTest {
	/** The build list's third line, the radish field (plot 4, 1,000 yen, 30 frames to build), turned once, placed, then flipped. */
	@Test
	public void aFieldFromTheBuildListIsPlacedForItsCostAndBuildsUpInThreeStagesAndTurns() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		final long funds = game.slotData.longValues[0];
		Farm.softKey(phone, 2);
		Farm.line(phone, 2);
		Farm.softKey(phone, 1);
		final Cell cell = Farm.free(4);
		Farm.tap(phone, cell);
		final GridCell field = cell.getUnit();
		assertNotNull(field);
		assertEquals(4, field.getTypeId());
		assertEquals(1, field.getDirection());
		assertEquals(funds - 1000, game.slotData.longValues[0]);
		String stages = "";
		// One sampled colour per build stage, indexed by stage 0 to 2.
		final int[] drawn = new int[3];
		// At most 40 rounds of 50 ms frames, which ends the loop even if the build never finishes.
		for (int i = 0; i < 40 && field.isBuilding(); i++) {
			// Appends each stage the first time it is seen, so "012" means all three stages came,
			// in order.
			if (stages.indexOf("" + field.getBuildStage()) < 0) stages += field.getBuildStage();
			// The pixel 30 right and 12 down from the cell's drawing's top left is sampled as the
			// frame drawn for this stage.
			drawn[field.getBuildStage()] = Farm.pixel(phone, cell, 30, 12);
			phone.frames(50);
			Farm.closeForms(phone);
		}
		assertEquals("012", stages);
		assertTrue("each stage draws its own frame", drawn[0] != drawn[1] && drawn[1] != drawn[2] && drawn[0] != drawn[2]);
		assertFalse(field.isBuilding());
		Farm.softKey(phone, 2);
		Farm.tap(phone, cell);
		Farm.line(phone, 1);
		assertEquals(0, field.getDirection());
	}
}
