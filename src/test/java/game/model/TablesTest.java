/*
 * Starts a new game and checks the shipped data: the villager, trigger, task table and facility
 * entries the code indexes directly; the tomato crop's name and stage times; and the map's size,
 * main house cell and 13 field markers.
 */
package game.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.game.Farm;
import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TablesTest {
	/** The shipped tables load with every index the code hard-codes, rows parse as their lines say, and map00.map lays out the farm. */
	@Test
	public void theShippedTablesAndMapLoad() {
		final GameState g = Farm.newGame();
		assertNotNull(g.villagers[6]);
		for (int i = 1; i <= 8; i++) assertNotNull(g.triggers[i]);
		for (int i : new int[] {26, 134, 141, 142, 143, 145, 146, 147}) assertNotNull(g.tables[i].primary);
		assertNotNull(g.facilities[60]);
		final Player tomato = g.players[1];
		assertEquals("トマト", tomato.name);
		assertArrayEquals(new int[] {60, 60, 300, 300, 60}, tomato.stageTimes);
		// Each minimum is half its stage time here, for example 150 against 300.
		assertArrayEquals(new int[] {30, 30, 150, 150, 30}, tomato.minStageTimes);
		// tiles is indexed by row first, 31 rows of 30 cells, so tiles[15][9] is row 15, column 9.
		assertEquals(31, g.tileMap.tiles.length);
		assertEquals(30, g.tileMap.tiles[0].length);
		assertEquals("母屋", g.tileMap.tiles[15][9].getUnit().getType().name);
		assertEquals(13, g.tileMap.markers.size());
	}
}
