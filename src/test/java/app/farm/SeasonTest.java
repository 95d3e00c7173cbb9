/*
 * Runs the farm through two seasons with the forest tile kept on screen. In each it checks the
 * season phase, the forest's colour against that season's chip sprite, and that the side panel
 * shows only that season's icon colour. Between seasons it moves the date two months on by setting
 * it near a month's end twice.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import app.hud.GameHud;
import game.unit.Cell;

import ralrarex.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeasonTest {
	/** J23: the side panel lights the season's icon by the date, and when June comes the forest and the icon turn to summer. */
	@Test
	public void theSeasonShowsByTheDateAndOnTheForest() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState g = GameState.getInstance();
		final Cell forest = g.tileMap.tiles[3][4];
		// The forest is kept in view, since its pixel is read at screen positions worked out from
		// the farm's offset.
		g.farmScreen.focusOn(forest);
		for (int season = 0; season < 2; season++) {
			phone.frames(1000);
			Farm.closeForms(phone);
			assertEquals(season, g.phase());
			// The point is 30 pixels right of the tile and 3 pixels below the top of the tile's
			// full height.
			final int x = forest.screenX + g.farmScreen.getOffsetX() + 30, y = forest.screenY + g.farmScreen.getOffsetY() - forest.getHeight() + 3;
			assertEquals("the forest's colour", Farm.colour(g.seasonChipSprites, season, 0, 0), Farm.pixel(phone, x, y));
			assertTrue("the season's icon", lit(phone, Farm.colour(g.sprites, 151, season, 1)) > 0);
			// The other icon's colour is 1 - season: in season 0 it is 1's, and in season 1 it is
			// 0's.
			assertEquals("and no other", 0, lit(phone, Farm.colour(g.sprites, 151, 1 - season, 1)));
			// two months on: the fourth week's midnight turns each
			for (int month = 0; month < 2; month++) {
				g.slotData.values[2] = 3;
				// The two slots are set again each month because the month before moved them on.
				g.slotData.values[3] = 86400 - 24;
				phone.frames(200);
				Farm.closeForms(phone);
			}
		}
	}

	/** @return how many of the side panel's pixels show the colour */
	private static int lit(final Phone phone, final int colour) {
		// Only the side panel's rows are scanned, across the whole screen width.
		final int top = GameView.getInstance().getHeaderHeight() + GameHud.sidePanel.getY();
		int n = 0;
		for (int y = top; y < top + GameHud.sidePanel.getHeight(); y++) {
			// Alpha is masked off, so colour must be a 24-bit RGB value.
			for (int x = 0; x < phone.screen().getWidth(); x++) if ((phone.screen().getPixel(x, y) & 0xFFFFFF) == colour) n++;
		}
		return n;
	}
}
