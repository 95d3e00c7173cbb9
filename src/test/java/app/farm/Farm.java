/*
 * Test helpers that start a new game and drive it through taps given in the main panel's design
 * pixels, turned into screen pixels by the panel's scale, offset and header. Cell helpers add the
 * farm view's scroll offsets to a cell's screen position. Menu and soft-key helpers tap fixed rows
 * and corners. These helpers read GameState and FrameLoop singletons, so they act on the game the
 * last newGame started.
 */
package app.farm;

import app.game.GameState;
import app.hud.GameHud;
import game.form.EventForm;
import game.model.Plot;
import game.unit.Cell;

import ralrarex.android.ui.GameView;
import ralrarex.android.ui.SpriteSet;

/** The player's way into a new game on a farm named FA, and taps on the farm's cells and soft keys. */
final class Farm {
	private Farm() {
	}

	/** Taps in design pixels, so that it works on any screen. */
	static Phone newGame() {
		// 4000 ms of frames let the opening events come up before closeForms reads them through.
		final Phone phone = new Phone();
		phone.newGame();
		phone.frames(4000);
		closeForms(phone);
		return phone;
	}

	/** Reads the event forms that have come up to their end. */
	static void closeForms(final Phone phone) {
		// At most 20 taps, so a form that never closes cannot hang the test.
		for (int i = 0; i < 20 && FrameLoop.getInstance().currentState() instanceof EventForm; i++) tap(phone, 100, 100);
	}

	/** Taps the point (x, y) of the screens' design pixels, which the main panel shows scaled. */
	static void tap(final Phone phone, final int x, final int y) {
		// scale is a percentage: at a scale of 200, design x 30 becomes 60 screen pixels right of
		// the panel.
		final int scale = GameHud.mainPanel.getScale();
		// Outside compact mode the header sits above the panel, so its height is added to y.
		final int top = GameView.getInstance().isCompact() ? 0 : GameView.getInstance().getHeaderHeight();
		phone.tap(GameHud.mainPanel.getX() + x * scale / 100, top + GameHud.mainPanel.getY() + y * scale / 100);
	}

	/** @return the screen's colour (0xRRGGBB) at the point (x, y) of the main panel's design pixels */
	static int pixel(final Phone phone, final int x, final int y) {
		final int scale = GameHud.mainPanel.getScale();
		final int top = GameView.getInstance().isCompact() ? 0 : GameView.getInstance().getHeaderHeight();
		// The mask drops the alpha byte, leaving 0xRRGGBB.
		return phone.screen().getPixel(GameHud.mainPanel.getX() + x * scale / 100, top + GameHud.mainPanel.getY() + y * scale / 100) & 0xFFFFFF;
	}

	/** @return the colour (0xRRGGBB) at the middle of a sprite's part, as its sheet's image holds it */
	static int colour(final SpriteSet sheet, final int anim, final int frame, final int part) {
		final int[] p = sheet.parts[anim].getPart(frame, part);
		// p[1] picks the sheet's image, p[2] and p[3] give the part's top left and p[4] and p[5]
		// its size, so the sample is the part's centre.
		return sheet.images[p[1]].getNativeImage().getPixel(p[2] + p[4] / 2, p[3] + p[5] / 2) & 0xFFFFFF;
	}

	/** Taps the middle of the cell where the farm shows it now. */
	static void tap(final Phone phone, final Cell cell) {
		final FarmScreen farm = GameState.getInstance().farmScreen;
		// 30 right and 15 down from the drawing's top left, less the cell's height, is the middle
		// of the cell as it is drawn.
		tap(phone, cell.screenX + farm.getOffsetX() + 30, cell.screenY + farm.getOffsetY() + 15 - cell.getHeight());
	}

	/** @return the colour (0xRRGGBB) shown at (x, y) of the cell's design pixels, from its drawing's top left */
	static int pixel(final Phone phone, final Cell cell, final int x, final int y) {
		final FarmScreen farm = GameState.getInstance().farmScreen;
		return pixel(phone, cell.screenX + farm.getOffsetX() + x, cell.screenY + farm.getOffsetY() - cell.getHeight() + y);
	}

	/** Opens the build list and picks the plot's line: the list holds the plots that can be built, but the parking, in order. */
	static void build(final Phone phone, final int plot) {
		int line = 0;
		for (int i = 0; i < plot; i++) {
			final Plot p = GameState.getInstance().plots[i];
			if (p != null && p.built != 0 && p.rate != 16) line++;
		}
		softKey(phone, 2);
		line(phone, line);
	}

	/** Taps the menu's line (0 the first shown). */
	static void line(final Phone phone, final int line) {
		// Menu lines start 30 design pixels down and are 20 apart.
		tap(phone, 30, 30 + line * 20);
	}

	/** @return a cell in the view's middle part where the plot can be placed */
	static Cell free(final int plot) {
		final GameState game = GameState.getInstance();
		final FarmScreen farm = game.farmScreen;
		for (Cell[] row : game.tileMap.tiles) {
			for (Cell c : row) {
				final int x = c.screenX + farm.getOffsetX(), y = c.screenY + farm.getOffsetY();
				// Cells within 60 of the left and top edges, 120 of the right and 90 of the foot
				// are passed over, so the tap stays clear of the view's edges and bars.
				if (x > 60 && x < farm.getWidth() - 120 && y > 60 && y < farm.getHeight() - 90 && game.canPlaceAt(plot, c.x, c.y)) return c;
			}
		}
		// A test that finds no cell stops here rather than tapping nothing.
		throw new AssertionError("no free cell in view for plot " + plot);
	}

	/** Brings the cell to the view's middle and opens its menu (a tap selects it, a second opens the menu). */
	static void open(final Phone phone, final Cell cell) {
		GameState.getInstance().farmScreen.focusOn(cell);
		// A second of frames lets the scroll to the cell finish before the taps.
		phone.frames(1000);
		closeForms(phone);
		tap(phone, cell);
		tap(phone, cell);
	}

	/** Taps the first (1) or second (2) soft key's half of the caption bar, at the view's foot in compact mode, else at its top. */
	static void softKey(final Phone phone, final int key) {
		// The tap lands 20 pixels in from the screen's left or right edge and 8 pixels from its
		// foot in compact mode, or from its top otherwise.
		phone.tap(key == 1 ? 20 : phone.screen().getWidth() - 20, GameView.getInstance().isCompact() ? phone.screen().getHeight() - 8 : 8);
		phone.frames(100);
	}
}
