/*
 * Draws the side panel. Its layout is static and shared by every instance: load fills it from a
 * stream, and until then there are no items. setScale sizes the widget from the 320 by 160 design
 * area. draw scales the graphics to design pixels, fills the background, and writes each item's
 * status text only while the farm screen is at the bottom of the frame loop. status formats the
 * date, weather, funds or research points from the current slot's data.
 */
package app.hud;

import android.graphics.Matrix;

import app.farm.FrameLoop;
import app.farm.GameForm;
import app.game.GameState;

import java.io.IOException;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.DataReader;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;
import ralrarex.android.widget.Widget;

/**
 * The HUD's side panel: the farm's state in a strip 320 by 160 design pixels (GameHud makes it 65
 * high in mode 1 and hides it in mode 2). Its layout, read from system.dat, is a background colour
 * and a list of items {kind, x, y}: kind 0 the date, 1 the week's weather, 2 the funds, 3 the
 * research points.
 */
public final class Action extends Widget {
	private static final int WIDTH = 320, HEIGHT = 160;
	private static int background;
	/**
	 * Starts empty, so a draw before load paints only the background.
	 */
	private static int[][] items = new int[0][];
	private int mode;

	private Action() {
	}

	/** Reads the side panel's layout: the background colour, the item count, then each item's kind, x and y; all ints. */
	public static void load(final DataReader in) throws IOException {
		background = StreamUtil.readInt(in);
		// Each item gets exactly three ints, in the order kind, x, y.
		items = new int[StreamUtil.readInt(in)][3];
		for (int i = 0; i < items.length; i++) {
			for (int j = 0; j < 3; j++) items[i][j] = StreamUtil.readInt(in);
		}
	}

	public static Action create() {
		return new Action();
	}

	/** @return 0 full, 1 compact, 2 hidden */
	public int getMode() {
		return mode;
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}

	/** Sets the scale and the size the panel has at it. */
	@Override
	public void setScale(final int scale) {
		super.setScale(scale);
		// At scale 50 the panel is 160 by 80.
		setSize(WIDTH * scale / 100, HEIGHT * scale / 100);
	}

	/** @return an item's text, for a farm that is running: see the class doc for the kinds */
	public static String status(final int kind) {
		final GameState state = GameState.getInstance();
		final int[] values = state.slotData.values;
		switch (kind) {
		case 0:
			return GameForm.formatDate(values[0], values[1]) + " " + GameState.seasonNames[state.phase()];
		case 1:
			return GameState.weatherNames[state.getWeather(values[1], values[2])];
		case 2:
			// The sign is written here before the formatted amount, and the long is cast to int.
			return (state.slotData.longValues[0] < 0 ? "-" : "") + GameForm.formatAmount((int) state.slotData.longValues[0]);
		default:
			// Any kind besides 0–2 falls through to the research points.
			return TextUtil.convert("\u7814\u7a76\uff8e\uff9f\uff72\uff9d\uff84 ") + GameState.formatNumber(values[17]);
		}
	}

	@Override
	public void draw(final Graphics g) {
		// A hidden panel (height 0) draws nothing.
		if (getHeight() == 0) return;
		final GameState state = GameState.getInstance();
		final int scale = getScale();
		// The saved matrix is restored at the end, so the scaling stays inside this panel.
		final Matrix saved = g.getMatrix();
		final Matrix m = g.getMatrix();
		m.preTranslate(getX(), getY());
		m.preScale(scale / 100f, scale / 100f);
		g.setMatrix(m);
		// The clip is in design units: width 160 at scale 50 gives 320.
		g.setClip(0, 0, getWidth() * 100 / scale, getHeight() * 100 / scale);
		g.setColor(background);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		// Items show only when the screen at index 0 of the loop is the farm; otherwise only the
		// background is drawn.
		if (FrameLoop.getInstance().getCount() > 0 && FrameLoop.getInstance().getScreen(0) == state.farmScreen) {
			for (int i = 0; i < items.length; i++) {
				TextBox.drawText(state.fontSet.plain, g, status(items[i][0]), items[i][1], items[i][2], Graphics.rgb(255, 255, 255), 1);
				// the season's icons follow the date, the current one lit
				if (items[i][0] == 0) state.drawSeasonIcons(g, items[i][1] + g.getFont().stringWidth(status(0)) + 6, items[i][2] + 1, 1 << state.phase());
			}
		}
		g.resetClip();
		g.setMatrix(saved);
	}
}
