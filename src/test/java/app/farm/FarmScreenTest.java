/*
 * Robolectric tests of the farm view. One scrolls it by a drag and by the arrow keys, selects a
 * cell and opens a cell's menu. Another follows and marks a worker when it is tapped, and a last
 * checks in landscape compact mode that the message strip is drawn above the soft-key bar. Screen
 * positions come from the panel's scale and offset, as Farm's helpers compute them.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.GameState;
import app.hud.GameHud;
import game.unit.Cell;
import game.unit.UnitController;

import ralrarex.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FarmScreenTest {
	@Test
	public void theMapScrollsByDragAndArrowsAndATapSelectsTheCellThenOpensItsMenuIfItHasLines() {
		final Phone phone = Farm.newGame();
		final FarmScreen farm = GameState.getInstance().farmScreen;
		final int scale = GameHud.mainPanel.getScale();
		int x = farm.getOffsetX(), y = farm.getOffsetY();
		// A drag of 30 design pixels left and 60 down, turned into screen pixels by the scale.
		phone.drag(300, 200, 300 - 30 * scale / 100, 200 + 60 * scale / 100);
		// A tolerance of 1 allows for the rounding of the integer scaling.
		assertEquals(x - 30, farm.getOffsetX(), 1);
		assertEquals(y + 60, farm.getOffsetY(), 1);
		x = farm.getOffsetX();
		phone.key("DPAD_RIGHT");
		// The right arrow lowers the offset, moving the view right over the map.
		assertTrue("the right arrow moves the view right over the map", farm.getOffsetX() < x);
		final Cell cell = Farm.free(0);
		Farm.tap(phone, cell);
		assertSame(cell, farm.getSelected());
		final Bitmap screen = phone.screen();
		final int top = GameView.getInstance().isCompact() ? 0 : GameView.getInstance().getHeaderHeight();
		// The screen point at the cell's left edge and at its drawn middle height, where the
		// selection outline passes.
		final int left = GameHud.mainPanel.getX() + (cell.screenX + farm.getOffsetX()) * scale / 100;
		final int middle = top + GameHud.mainPanel.getY() + (cell.screenY + farm.getOffsetY() + 15 - cell.getHeight()) * scale / 100;
		int yellow = 0;
		// Counts the pure yellow pixels in the 5 by 5 square around that point.
		for (int i = -2; i <= 2; i++) {
			for (int j = -2; j <= 2; j++) if ((screen.getPixel(left + i, middle + j) & 0xFFFFFF) == 0xFFFF00) yellow++;
		}
		assertTrue("the selected cell is outlined", yellow > 0);
		Farm.tap(phone, cell);
		// The cell from free(0) is grass, so the second tap leaves the farm screen current.
		assertSame("a plain grass cell's menu would have no lines: it doesn't open", farm, FrameLoop.getInstance().currentState());
		// tiles[21][14] is a radish field, whose menu has lines.
		Farm.open(phone, GameState.getInstance().tileMap.tiles[21][14]);
		assertTrue(FrameLoop.getInstance().currentState() instanceof MenuForm);
		Farm.tap(phone, 100, 200);
		assertSame("a tap off its lines closes the menu", farm, FrameLoop.getInstance().currentState());
	}

	/** J6: a tap on a worker at its field follows it and marks it: its figure, grown round its middle, glows over what lies above its head for a moment (GameHud's effect 2). */
	@Test
	public void aTappedWorkerIsFollowedAndMarked() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		final FarmScreen farm = game.farmScreen;
		UnitController worker = null;
		// Up to 40 rounds of 500 ms, looking for a visitor whose state is 3.
		for (int i = 0; i < 40 && worker == null; i++) {
			phone.frames(500);
			for (Object unit : game.visitors) if (((UnitController) unit).state == 3) worker = (UnitController) unit;
		}
		// Tapped 10 design pixels above the worker's position, so that the tap lands on its
		// figure.
		Farm.tap(phone, worker.screenX + farm.getOffsetX(), worker.screenY + farm.getOffsetY() - 10);
		assertSame(worker, farm.focusUnit);
		// The colour 24 pixels above the worker, taken while the mark is shown.
		final int x = worker.screenX + farm.getOffsetX(), y = worker.screenY + farm.getOffsetY(), marked = Farm.pixel(phone, x, y - 24);
		// the mark fades by the wall clock (GameHud, about 450 ms)
		Thread.sleep(500);
		phone.frames(Phone.FRAME_MS);
		assertNotEquals("the mark over the worker's head", marked, Farm.pixel(phone, x, y - 24));
	}

	/** In compact mode the soft-key bar lies over the view's foot, over the main panel's on a landscape screen (a portrait one keeps the navigation bar's room between): the strip stands above it. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void theStripStandsAboveTheSoftKeyBar() {
		final Phone phone = Farm.newGame();
		// An empty message brings up the strip.
		GameState.getInstance().addMessage(0, "");
		phone.frames(1000);
		// bar is the soft-key bar's top, the header's height above the screen's foot.
		final int bar = phone.screen().getHeight() - GameView.getInstance().getHeaderHeight();
		// Samples every 4 pixels from 30 to 4 above the bar, and each must be the strip's opaque
		// colour.
		for (int y = bar - 30; y < bar - 4; y += 4) assertEquals("the strip's row at " + y, 0xFFFAF5E1, phone.screen().getPixel(300, y));
	}
}
