/*
 * Waits up to 2000 frames for a drawing command whose first entry is 22, closing any form each
 * time, then checks that the pixel its figures point to has the colour the sprite frame from its
 * entry 4 should have.
 */
package app.farm;

import static org.junit.Assert.assertEquals;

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
public class SaleFloatTest {
	/** J13: a sale's crop icon, quantity and price float over the field that sold. */
	@Test
	public void aSaleFloatsOverItsField() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState g = GameState.getInstance();
		int[] sale = null;
		for (int i = 0; i < 2000 && sale == null; i++) {
			phone.frames(Phone.FRAME_MS);
			Farm.closeForms(phone);
			// Each pass scans the whole draw list, so the last matching command of the frame is
			// the one kept.
			for (Object cmd : g.drawList) if (((int[]) cmd)[0] == 22) sale = (int[]) cmd;
		}
		phone.shot("sale");
		// Entries 3 and 2 of the command are the row and the column of the tile.
		final Cell field = g.tileMap.tiles[sale[3]][sale[2]];
		final FarmScreen farm = g.farmScreen;
		// The y rises 3 pixels per step of entry 1 and stops after 6 steps: with 4 steps the
		// offset from the tile's top is 5 - 12 + 6 = -1.
		final int x = field.screenX + farm.getOffsetX() + 22 + 6, y = field.screenY + farm.getOffsetY() + 5 - Math.min(sale[1], 6) * 3 + 6;
		assertEquals(Farm.colour(g.sprites, 51, sale[4], 0), Farm.pixel(phone, x, y));
	}
}
