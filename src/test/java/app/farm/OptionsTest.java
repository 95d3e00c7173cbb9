/*
 * Checks the side panel setting on a portrait screen. The test opens the setting from the menu,
 * then for each mode measures on the drawn screen how tall the panel is and how much light text it
 * holds. It also checks that the map ends where the panel starts and that the three modes give
 * three different heights. Last, it reloads the saved state to see that the final mode was kept.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import app.hud.GameHud;

import java.util.HashSet;
import java.util.Set;

import ralrarex.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	/** J29: on a portrait screen the side panel, with the farm's state in white, shows under the map; 設定 turns it 小 → なし → 大, each a layout of its own, and the system record keeps it. */
	@Test
	public void theSidePanelSettingGivesThreeLayoutsAndIsKept() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		Farm.softKey(phone, 1);
		// Two ups from the menu's first line reach its second to last line, the setting.
		phone.key("DPAD_UP");
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		final int left = GameHud.sidePanel.getX();
		// The panel's colour is taken at its top left corner in the first layout and then looked
		// for in every layout.
		final int panel = phone.screen().getPixel(left, GameView.getInstance().getHeaderHeight() + GameHud.sidePanel.getY());
		final Set<Integer> heights = new HashSet<Integer>();
		for (int mode : new int[] {1, 2, 0}) {
			assertEquals(mode, GameHud.sidePanel.getMode());
			final int height = GameHud.sidePanel.getHeight(), top = GameView.getInstance().getHeaderHeight() + GameHud.sidePanel.getY();
			heights.add(height);
			// rows counts every pixel in the panel's left column that has that colour, down the
			// whole screen, so a panel of height h should give h, give or take one.
			int rows = 0, white = 0;
			for (int y = 0; y < phone.screen().getHeight(); y++) if (phone.screen().getPixel(left, y) == panel) rows++;
			for (int y = 0; y < height; y++) {
				// The mask counts a pixel as white when each channel is at least 0xC0: 0xD0E0F0
				// counts, while 0xB0FFFF gives 0x80C0C0 and does not.
				for (int x = 0; x < GameHud.sidePanel.getWidth(); x++) if ((phone.screen().getPixel(left + x, top + y) & 0xC0C0C0) == 0xC0C0C0) white++;
			}
			assertEquals("the panel is drawn as laid out", height, rows, 1);
			assertEquals("the map ends where the panel starts", GameHud.sidePanel.getY(), GameHud.mainPanel.getY() + GameHud.mainPanel.getHeight());
			// In the layout with height 0 there is nothing to draw, so the white count is not
			// checked there.
			assertTrue("date, weather, funds and points", height == 0 || white > 100);
			// The mode changes only between passes, so after mode 0 is checked the setting is left
			// at 0.
			if (mode != 0) Farm.line(phone, 0);
		}
		assertEquals("three layouts", 3, heights.size());
		game.load();
		// load reads the record back, so slot 15 of the save record must be the 0 the loop left.
		assertEquals(0, game.saveRecord.values[15]);
	}
}
