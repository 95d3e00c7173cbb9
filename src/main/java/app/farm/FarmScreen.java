package app.farm;

import android.view.MotionEvent;

import app.game.GameState;
import app.hud.Action;
import app.hud.EffectManager;
import app.hud.GameHud;
import game.model.Plot;
import game.unit.Cell;
import game.unit.UnitController;

import java.io.IOException;

import ralrarex.android.easing.Easing;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;

/**
 * The farm map: a camera over the isometric map (moved by drags and the arrow keys, glided to a
 * cell by focusOn, or following a unit), the selected cell and unit, and the mode: 0 to look and
 * select, 1 to place the chosen object with a tap. Painting fills GameState's two layer tables from
 * the map's cells and units and draws them with paintLayer, then the animation commands and the
 * message strip.
 */
public final class FarmScreen extends GameForm {
	/** Frames a glide to a focused cell takes; how far a drag goes before it is no tap. */
	private static final int GLIDE = 16, SLOP = 8;
	/** The unit picked by a tap, and whether one is picked. */
	public UnitController selectedUnit;
	public boolean selecting;
	/** The unit the camera follows while the focus mode is 1. */
	public UnitController focusUnit;
	/** 0 look and select; 1 place objects (GameState.paintLayer then marks every building). */
	public int mode;
	/** The map's zoom in percent; it is drawn at its own size. */
	public int zoom = 100;
	private int focusMode;
	/** Where on the view the map's origin is, in design pixels. */
	private int offsetX, offsetY;
	/** The glide: its start, the map point it brings to the view's middle, and its frame count. */
	private int fromX, fromY, targetX, targetY, timer = GLIDE;
	private Cell selected;
	/** The index in plots of the object that mode 1 places. */
	private int choice = -1;
	private int downX, downY, lastX, lastY;
	private boolean dragged;

	public FarmScreen() {
		super(2);
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/** Glides the camera until the cell is in the view's middle; a null cell changes nothing. */
	public void focusOn(final Cell cell) {
		if (cell == null) return;
		targetX = cell.screenX + 30;
		targetY = cell.screenY + 15;
		resetTimers();
	}

	/** Selects the cell and brings it to the view's middle. */
	public void selectCell(final Cell cell) {
		selected = cell;
		focusOn(cell);
	}

	/** Starts the camera's glide again from where the camera is. */
	public void resetTimers() {
		fromX = offsetX;
		fromY = offsetY;
		timer = 0;
	}

	/** @param mode 1 makes the camera follow focusUnit, 0 leaves it */
	public void setFocusMode(final int mode) {
		focusMode = mode;
	}

	@Override
	public void tick() {
		final GameState state = GameState.getInstance();
		final Renderer renderer = Renderer.getInstance();
		if (mode == 0) {
			renderer.setSoftKeys(GameState.menuLabels[7], GameState.menuLabels[23]);
			if (pressed(SOFT1)) {
				try {
					state.refresh();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (pressed(SOFT2)) {
				mode = 1;
				nextChoice();
			}
		} else {
			renderer.setSoftKeys(GameState.menuLabels[23], GameState.menuLabels[3]);
			if (pressed(SOFT1)) nextChoice();
			if (pressed(SOFT2)) mode = 0;
		}
		if (renderer.hasFlag(LEFT | UP | RIGHT | DOWN)) {
			offsetX += (renderer.hasFlag(LEFT) ? 6 : 0) - (renderer.hasFlag(RIGHT) ? 6 : 0);
			offsetY += (renderer.hasFlag(UP) ? 6 : 0) - (renderer.hasFlag(DOWN) ? 6 : 0);
			stop();
		}
		if (focusMode == 1 && focusUnit != null) {
			offsetX = getWidth() / 2 - focusUnit.screenX;
			offsetY = getHeight() / 2 - focusUnit.screenY;
		} else if (timer < GLIDE) {
			timer++;
			offsetX = Easing.interpolate(fromX, getWidth() / 2 - targetX, GLIDE, timer, 0);
			offsetY = Easing.interpolate(fromY, getHeight() / 2 - targetY, GLIDE, timer, 0);
		}
	}

	/** The camera stays where it is: no glide, no unit followed. */
	private void stop() {
		timer = GLIDE;
		focusMode = 0;
	}

	/** Chooses the next object that can be placed (an unlocked plot, GameState.executeEvent 10). */
	private void nextChoice() {
		final Plot[] plots = GameState.getInstance().plots;
		for (int i = 1; i <= plots.length; i++) {
			final int k = (choice + i) % plots.length;
			if (plots[k] != null && plots[k].built != 0) {
				choice = k;
				return;
			}
		}
		choice = -1;
	}

	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		if (action == MotionEvent.ACTION_DOWN) {
			downX = lastX = x;
			downY = lastY = y;
			dragged = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (Math.abs(x - downX) + Math.abs(y - downY) > SLOP) dragged = true;
			if (dragged) {
				offsetX += x - lastX;
				offsetY += y - lastY;
				stop();
			}
			lastX = x;
			lastY = y;
		} else if (action == MotionEvent.ACTION_UP && !dragged) {
			tap(x - offsetX, y - offsetY);
		}
		return true;
	}

	/**
	 * A tap at (x, y) on the map: on a unit it picks the unit and follows it; else it selects the
	 * cell, and in mode 1 places the chosen object there when it fits, for its cost.
	 */
	private void tap(final int x, final int y) {
		final GameState state = GameState.getInstance();
		if (state.tileMap == null) return;
		for (int i = 0; i < state.visitors.size(); i++) {
			final UnitController unit = (UnitController) state.visitors.elementAt(i);
			if (onMap(unit) && Math.abs(x - unit.screenX) <= 15 && y - unit.screenY >= -40 && y - unit.screenY <= 5) {
				selectedUnit = focusUnit = unit;
				selecting = true;
				setFocusMode(1);
				EffectManager.getInstance().spawn(GameHud.mainPanel, 2, 0, 0, null, unit);
				return;
			}
		}
		final int[] at = state.toGridPos(x, y);
		final int gx = at[0], gy = at[1];
		if (!state.tileMap.isValidCoord(gx, gy)) return;
		selected = state.tileMap.tiles[gy][gx];
		selectedUnit = null;
		selecting = false;
		if (mode == 1 && choice != -1 && state.canPlaceAt(choice, gx, gy)) {
			final Plot plot = state.plots[choice];
			final Cell cell = state.tileMap.setTile(choice, gx, gy);
			state.spendGold(plot.cost, 1);
			EffectManager.getInstance().spawn(GameHud.mainPanel, 3, 0, 0, null, new int[] {gx, gy, choice, cell.getLevel()});
		}
	}

	/** @return whether the unit stands on the map, not off it or inside a building */
	private static boolean onMap(final UnitController unit) {
		return unit.tileX != -1 && !BitUtil.isSet(unit.statusFlags, 16384);
	}

	@Override
	public void draw(final Graphics g) {
		final GameState state = GameState.getInstance();
		if (state.tileMap == null) return;
		final int w = getWidth(), h = getHeight();
		state.clearFlag(0);
		state.clearFlag(1);
		// Each cell's piece goes in both tables: layer 1 draws it below the cell's middle line, layer
		// 0, sorted by depth, above it, so what stands up covers what lies behind it.
		final Cell[][] tiles = state.tileMap.tiles;
		for (int y = 0; y < tiles.length; y++) {
			for (int x = 0; x < tiles[y].length; x++) {
				final Cell cell = tiles[y][x];
				final Plot plot = cell.getTerrain();
				final int sx = cell.screenX + offsetX, sy = cell.screenY + offsetY - cell.getHeight();
				if (plot == null || sx < -240 || sx > w + 60 || sy < -240 || sy > h + 30) continue;
				final int frame = plot.tier + (plot.rate == 1 ? state.phase() : 0);
				for (int layer = 0; layer < 2; layer++) {
					state.addRecord(layer, 2, plot.index * 10000 + y * 100 + x, (cell.screenY + 15) * 2, frame, cell.getLevel(), sx, sy, 0, -1, 255);
				}
			}
		}
		for (int i = 0; i < state.visitors.size(); i++) {
			final UnitController unit = (UnitController) state.visitors.elementAt(i);
			if (onMap(unit)) {
				state.addRecord(0, 1, i, unit.screenY * 2 + 1, unit.facing, state.animTick, unit.screenX + offsetX, unit.screenY + offsetY, 0, -1, 255);
			}
		}
		state.tickTimers();
		state.paintLayer(g, 1, -1);
		state.paintLayer(g, 0, -1);
		state.drawCommands(g, offsetX, offsetY);
		if (selected != null) {
			final int sx = selected.screenX + offsetX, sy = selected.screenY + offsetY - selected.getHeight();
			g.setColor(Graphics.rgb(255, 255, 0));
			g.drawLine(sx, sy + 15, sx + 30, sy);
			g.drawLine(sx + 30, sy, sx + 60, sy + 15);
			g.drawLine(sx + 60, sy + 15, sx + 30, sy + 30);
			g.drawLine(sx + 30, sy + 30, sx, sy + 15);
		}
		final int white = Graphics.rgb(255, 255, 255);
		if (GameHud.sidePanel.getHeight() == 0) {
			TextBox.drawText(state.fontSet.bold, g, Action.status(0) + "  " + Action.status(2), 4, 4, white, 1);
		}
		if (mode == 1 && choice != -1) {
			final Plot plot = state.plots[choice];
			TextBox.drawText(state.fontSet.bold, g, plot.name + "  " + formatAmount(plot.cost), w - 4, 22, white, 4);
		}
		state.drawRows(g, h, 0, w);
	}
}
