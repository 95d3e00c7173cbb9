/*
 * A Robolectric test that uses fertilizer on a radish field through its cell menu. Every field in
 * the item's 3 by 3 square gets its order and the tomato field outside does not. It also checks
 * how many cells collectArea gives for the other shapes.
 */
package app.farm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
public class ItemUseTest {
	/** Fertilizer (item 0: a square of radius 1, kind 0, power 10), given by event 9, used on the middle of the radish fields 13..15 x 20..22. */
	@Test
	public void anItemActsOnTheFieldsOfItsArea() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Event 9 gives item 0, the fertilizer.
		game.runEvent(new int[] {9, 0});
		// The tomato field at column 17 lies outside the square, so its order count must not
		// change.
		final FarmPlot tomato = game.tileMap.tiles[21][17].farmPlot;
		final int tomatoOrders = tomato.orders.size();
		Farm.open(phone, game.tileMap.tiles[21][14]);
		Farm.line(phone, 3);
		Farm.line(phone, 0);
		assertEquals(0, game.equipmentCounts[0]);
		for (int y = 20; y <= 22; y++) {
			// The first two ints of each field's newest order are kind 0 and power 10.
			for (int x = 13; x <= 15; x++) assertArrayEquals(new int[] {0, 10}, java.util.Arrays.copyOf((int[]) game.tileMap.tiles[y][x].farmPlot.orders.lastElement(), 2));
		}
		assertEquals(tomatoOrders, tomato.orders.size());
		// the other shapes: a cross (item 1) and a diamond (item 2) of radius 2; no area for an item without flag 128 (item 3)
		assertEquals(9, game.collectArea(game.equipment[1], 14, 21).size());
		assertEquals(13, game.collectArea(game.equipment[2], 14, 21).size());
		assertEquals(0, game.collectArea(game.equipment[3], 14, 21).size());
	}
}
