/*
 * A Robolectric test that opens locked area 0 from one of its cells' menu. It checks that no cell
 * keeps area 0, and it checks the 100,000 cost, the research points the area's effects add, and
 * the fertilizer its task gives.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import game.unit.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpandTest {
	/** Area 0 (policy 0: 100,000 yen; its effects give 30 research points; its flag 32 starts task 102, fertilizer found) opened from one of its cells' menu. */
	@Test
	public void lockedLandIsOpenedForItsCost() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		final long funds = game.slotData.longValues[0];
		final int points = game.slotData.values[17], fertilizer = game.equipmentCounts[0];
		// findCenterTile(0) is the starting point. The loop walks right along its row until it
		// reaches a cell whose lockedArea is 0.
		Cell cell = game.tileMap.findCenterTile(0);
		for (int x = cell.x; cell.lockedArea != 0; x++) cell = game.tileMap.tiles[cell.y][x];
		Farm.open(phone, cell);
		Farm.line(phone, 0);
		for (Cell[] row : game.tileMap.tiles) {
			// After opening, no cell may still carry area 0.
			for (Cell c : row) assertTrue(c.lockedArea != 0);
		}
		assertEquals(funds - 100000, game.slotData.longValues[0]);
		// Only a lower bound is checked: points at least 30 above where they started.
		assertTrue("its effects ran", game.slotData.values[17] >= points + 30);
		assertEquals(fertilizer + 1, game.equipmentCounts[0]);
	}
}
