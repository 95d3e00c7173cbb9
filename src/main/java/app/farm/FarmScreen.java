/*
 * Runs the farm view. tick reads the soft keys and arrows, moves the camera (following focusUnit
 * in focus mode 1, otherwise easing through a glide of GLIDE frames started by resetTimers) and
 * counts down the shown area and hint. Touches become drags once they pass SLOP, or taps; tap,
 * which the select key also reaches at the view's middle, works in map coordinates to pick a unit,
 * select a cell, open its menu or place the chosen plot. draw rebuilds GameState's two record
 * tables every frame, sorts and paints them, then lays the overlays on top. offsetX and offsetY,
 * shared by all of these, map map points onto the view.
 */
package app.farm;

import android.view.MotionEvent;

import app.game.GameState;
import app.hud.Action;
import app.hud.EffectManager;
import app.hud.GameHud;
import game.model.Plot;
import game.unit.Cell;
import game.unit.FarmPlot;
import game.unit.UnitController;

import java.util.Vector;

import ralrarex.android.easing.Easing;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;

/**
 * The farm map: a camera over the isometric map (moved by drags and the arrow keys, glided to a
 * cell by focusOn, or following a unit), the selected cell and unit, and the mode: 0 to look and
 * select (a second tap on the selected cell opens its menu), 1 to place the object chosen in the
 * build list with a tap, facing the way the rotate key turned it. Painting fills GameState's two
 * layer tables from the map's cells and units and draws them with paintLayer, then the animation
 * commands, the area an item acted on, a hint, and the message strip.
 */
public final class FarmScreen extends GameForm {
	/** Frames a glide to a focused cell takes; how far a drag goes before it is no tap. */
	private static final int GLIDE = 16, SLOP = 8;
	/** The sound an object placed, removed or the land opened plays; frames an item's area or a hint shows. */
	static final int SOUND_BUILD = 1, SHOW = 40;
	/** The chip sheet's animation of an object being built: a frame a build stage (Cell.getBuildStage). */
	private static final int SITE = 139;
	/** The unit picked by a tap, and whether one is picked. */
	public UnitController selectedUnit;
	public boolean selecting;
	/** The unit the camera follows while the focus mode is 1. */
	public UnitController focusUnit;
	/** 0 look and select; 1 place objects (GameState.paintLayer then marks every building). */
	public int mode;
	/** The map's zoom in percent; it is drawn at its own size. */
	public int zoom = 100;
	/**
	 * At 1, each tick puts focusUnit in the view's middle; any arrow key or drag sets it back to 0
	 * through stop.
	 */
	private int focusMode;
	/** Where on the view the map's origin is, in design pixels. */
	private int offsetX, offsetY;
	/** The glide: its start, the map point it brings to the view's middle, and its frame count. */
	private int fromX, fromY, targetX, targetY, timer = GLIDE;
	/**
	 * The cell outlined in yellow; in mode 0, a second tap on it opens its menu.
	 */
	private Cell selected;
	/** The index in plots of the object that mode 1 places, and the direction it faces (0 to 3). */
	private int choice = -1, direction;
	/** The cells an item acted on and a hint, each shown for SHOW frames. */
	private Vector area;
	private String hint;
	/**
	 * Frames left for the area and the hint; both are hidden at 0.
	 */
	private int shown;
	/**
	 * The touch's first point, used for the slop test, and its latest point, used for each drag
	 * step.
	 */
	private int downX, downY, lastX, lastY;
	/**
	 * Set once the touch has moved more than SLOP, so that its lift is not taken as a tap.
	 */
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
		// The +30 and +15 aim at the middle of the cell's 60 by 30 diamond that draw outlines, so
		// the glide centres the cell rather than its corner.
		targetX = cell.screenX + 30;
		targetY = cell.screenY + 15;
		// The glide starts from the current offset, so a focus during another glide carries on
		// from where the camera stands.
		resetTimers();
	}

	/** Selects the cell and brings it to the view's middle. */
	public void selectCell(final Cell cell) {
		selected = cell;
		focusOn(cell);
	}

	public Cell getSelected() {
		return selected;
	}

	/** Goes into mode 1 to place the plot (an index in GameState.plots) facing direction 0. */
	public void place(final int plot) {
		choice = plot;
		direction = 0;
		mode = 1;
	}

	/** Shows the cells an item acted on, or (with a null area) a hint, for a while. */
	public void show(final Vector cells, final String text) {
		// A null cell list shows only the hint; draw reads both while shown is above zero.
		area = cells;
		hint = text;
		shown = SHOW;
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
		final Renderer renderer = Renderer.getInstance();
		if (mode == 0) {
			// In mode 0 the soft keys push the main menu and the build list; they show over the
			// farm, which stays the base.
			renderer.setSoftKeys(GameState.menuLabels[8], GameState.menuLabels[25]);
			if (pressed(SOFT1)) FrameLoop.getInstance().push(new MenuForm(MenuForm.MAIN));
			if (pressed(SOFT2)) FrameLoop.getInstance().push(new MenuForm(MenuForm.BUILD));
		} else {
			renderer.setSoftKeys(GameState.menuLabels[13], GameState.menuLabels[3]);
			// Each press turns the facing a quarter: from 3 it goes back to 0.
			if (pressed(SOFT1)) direction = (direction + 1) % 4;
			// Leaving mode 1 keeps choice; only place sets a new object.
			if (pressed(SOFT2)) mode = 0;
		}
		// Select taps the map point now at the view's middle; subtracting the offset turns view
		// coordinates into map coordinates.
		if (pressed(SELECT)) tap(getWidth() / 2 - offsetX, getHeight() / 2 - offsetY);
		if (shown > 0) shown--;
		if (renderer.hasFlag(LEFT | UP | RIGHT | DOWN)) {
			// Each held arrow moves the map 6 design pixels a tick, against the key, so the view
			// pans toward it: left adds to offsetX and shifts the map right.
			offsetX += (renderer.hasFlag(LEFT) ? 6 : 0) - (renderer.hasFlag(RIGHT) ? 6 : 0);
			offsetY += (renderer.hasFlag(UP) ? 6 : 0) - (renderer.hasFlag(DOWN) ? 6 : 0);
			// Panning by hand cancels both the glide and the following.
			stop();
		}
		if (focusMode == 1 && focusUnit != null) {
			// Following puts the unit's map point exactly at the view's middle every tick, with no
			// easing.
			offsetX = getWidth() / 2 - focusUnit.screenX;
			offsetY = getHeight() / 2 - focusUnit.screenY;
		} else if (timer < GLIDE) {
			timer++;
			// The glide ends at the offset that centres the target: with a view 240 wide and
			// targetX 150, that is 240 / 2 - 150 = -30.
			offsetX = Easing.interpolate(fromX, getWidth() / 2 - targetX, GLIDE, timer, 0);
			offsetY = Easing.interpolate(fromY, getHeight() / 2 - targetY, GLIDE, timer, 0);
		}
	}

	/** The camera stays where it is: no glide, no unit followed. */
	private void stop() {
		timer = GLIDE;
		focusMode = 0;
	}

	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// A new touch is not a drag yet, whatever the last one did.
			downX = lastX = x;
			downY = lastY = y;
			dragged = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// The distance from the down point is measured as |dx| + |dy|: a move of 5 right and 4
			// down (9) already counts as a drag.
			if (Math.abs(x - downX) + Math.abs(y - downY) > SLOP) dragged = true;
			if (dragged) {
				// Only the step since the last point is added, so the first SLOP pixels moved
				// before the drag began never shift the map.
				offsetX += x - lastX;
				offsetY += y - lastY;
				stop();
			}
			lastX = x;
			lastY = y;
		} else if (action == MotionEvent.ACTION_UP && !dragged) {
			// A lift with no drag is a tap, converted to map coordinates.
			tap(x - offsetX, y - offsetY);
		}
		return true;
	}

	/**
	 * A tap at (x, y) on the map: on a unit it picks the unit and follows it; else it selects the
	 * cell (a second tap opens the cell's menu, if it has lines), and in mode 1 places the chosen
	 * object there when it fits, for its cost.
	 */
	private void tap(final int x, final int y) {
		final GameState state = GameState.getInstance();
		// Without a map, a tap does nothing.
		if (state.tileMap == null) return;
		// Units are tested before cells and in list order, so a unit over a cell takes the tap and
		// the first match wins.
		for (int i = 0; i < state.visitors.size(); i++) {
			final UnitController unit = (UnitController) state.visitors.elementAt(i);
			// The hit box spans 15 pixels on each side of the unit's point, from 40 above it to 5
			// below.
			if (onMap(unit) && Math.abs(x - unit.screenX) <= 15 && y - unit.screenY >= -40 && y - unit.screenY <= 5) {
				selectedUnit = focusUnit = unit;
				selecting = true;
				setFocusMode(1);
				// Effect 2 on the main panel receives the unit; draw keeps the unit's bounds up to
				// date for it.
				EffectManager.getInstance().spawn(GameHud.mainPanel, 2, 0, 0, null, unit);
				return;
			}
		}
		// toGridPos gives the column then the row, while the map is indexed tiles[row][column].
		final int[] at = state.toGridPos(x, y);
		final int gx = at[0], gy = at[1];
		// A tap off the map changes nothing, not even the selection.
		if (!state.tileMap.isValidCoord(gx, gy)) return;
		final Cell before = selected;
		selected = state.tileMap.tiles[gy][gx];
		// Selecting a cell drops the picked unit but leaves focusUnit and the focus mode as they
		// are.
		selectedUnit = null;
		selecting = false;
		// The menu is built only when the tap repeats the selection in mode 0, and pushed only if
		// it has lines.
		final MenuForm menu = mode == 0 && selected == before ? new MenuForm(MenuForm.CELL) : null;
		if (menu != null && !menu.isEmpty()) FrameLoop.getInstance().push(menu);
		// Placing needs mode 1, a chosen object and canPlaceAt's approval for the tapped cell; the
		// cell is selected in every case.
		if (mode == 1 && choice != -1 && state.canPlaceAt(choice, gx, gy)) {
			final Plot plot = state.plots[choice];
			final Cell cell = state.tileMap.setTile(choice, gx, gy);
			// setTile returns the cell; only a cell that received a unit is turned to the chosen
			// direction.
			if (cell.getUnit() != null) cell.getUnit().setDirection(direction);
			// The cost is charged after the tile is set, with 1 as spendGold's second argument
			// (ListForm passes 0 for purchases and 3 for investments).
			state.spendGold(plot.cost, 1);
			state.playSound(SOUND_BUILD);
			// Effect 3 receives the grid position, the plot index and the new cell's level.
			EffectManager.getInstance().spawn(GameHud.mainPanel, 3, 0, 0, null, new int[] {gx, gy, choice, cell.getLevel()});
		}
	}

	/** @return whether the unit stands on the map, not off it or inside a building */
	private static boolean onMap(final UnitController unit) {
		// Both tap and draw use this test, so a unit that fails it can be neither picked nor
		// drawn.
		return unit.tileX != -1 && !BitUtil.isSet(unit.statusFlags, 16384);
	}

	@Override
	public void draw(final Graphics g) {
		final GameState state = GameState.getInstance();
		if (state.tileMap == null) return;
		final int w = getWidth(), h = getHeight();
		// Both tables are cleared every frame, so draw rebuilds them from scratch.
		state.clearRecords(0);
		state.clearRecords(1);
		// Each cell's piece goes in both tables: layer 1 draws it below the cell's middle line, layer
		// 0, sorted by depth, above it, so what stands up covers what lies behind it.
		final Cell[][] tiles = state.tileMap.tiles;
		for (int y = 0; y < tiles.length; y++) {
			for (int x = 0; x < tiles[y].length; x++) {
				final Cell cell = tiles[y][x];
				final Plot plot = cell.getTerrain();
				// The cell's height lifts it on screen, so sy is the top of the raised cell.
				final int sx = cell.screenX + offsetX, sy = cell.screenY + offsetY - cell.getHeight();
				// Cells without terrain are skipped, as are cells off the view by more than the
				// uneven margins: 240 pixels to the left and above, 60 to the right, 30 below.
				if (plot == null || sx < -240 || sx > w + 60 || sy < -240 || sy > h + 30) continue;
				final boolean building = cell.getUnit() != null && cell.getUnit().isBuilding();
				// A cell whose unit is still being built shows SITE; a plot with rate 1 adds
				// GameState.phase() to its tier.
				final int frame = building ? SITE : plot.tier + (plot.rate == 1 ? state.phase() : 0);
				for (int layer = 0; layer < 2; layer++) {
					// The key plot.index * 10000 + y * 100 + x names the cell (plot 2, row 3,
					// column 7 gives 20307), and twice the cell's middle line is its depth; a site
					// passes its build stage where other cells pass their level.
					state.addRecord(layer, 2, plot.index * 10000 + y * 100 + x, (cell.screenY + 15) * 2, frame, building ? cell.getBuildStage() : cell.getLevel(), sx, sy, 0, -1, 255);
				}
			}
		}
		for (int i = 0; i < state.visitors.size(); i++) {
			final UnitController unit = (UnitController) state.visitors.elementAt(i);
			// the unit keeps its figure's entry, where and how it is drawn now, for its mark when picked (GameHud's effect 2)
			unit.boundsCount = onMap(unit) ? 1 : 0;
			if (onMap(unit)) {
				// A unit's depth is twice its screenY plus one, so a unit standing on a cell's
				// middle line sorts just after that cell, whose depth is even.
				unit.bounds = new int[][] {{1, i, unit.screenY * 2 + 1, unit.facing, state.animTick, unit.screenX + offsetX, unit.screenY + offsetY}};
				state.addRecord(0, 1, i, unit.screenY * 2 + 1, unit.facing, state.animTick, unit.screenX + offsetX, unit.screenY + offsetY, 0, -1, 255);
			}
		}
		// Sorting runs once, after both loops, so units and cells interleave by depth.
		state.sortRecords();
		// Layer 1 goes down first so that layer 0's pieces cover it.
		state.paintLayer(g, 1, -1);
		state.paintLayer(g, 0, -1);
		// drawCommands subtracts the offset it is given from the map's points
		state.drawCommands(g, -offsetX, -offsetY);
		// land not yet opened (an area's cells, TileMap.releaseTiles) lies in shade
		g.setBlend(0, 96, 0);
		g.setColor(0);
		for (int y = 0; y < tiles.length; y++) {
			for (int x = 0; x < tiles[y].length; x++) {
				final Cell cell = tiles[y][x];
				// The shade covers a 30 by 15 box inside the diamond, 15 right of and 8 below its
				// corner.
				if (cell.lockedArea != -1) g.fillRect(cell.screenX + offsetX + 15, cell.screenY + offsetY - cell.getHeight() + 8, 30, 15);
			}
		}
		// The blend is set back before the outline and labels, so only the shade uses the one set
		// above.
		g.setBlend(0, 255, 0);
		if (selected != null) {
			final int sx = selected.screenX + offsetX, sy = selected.screenY + offsetY - selected.getHeight();
			g.setColor(Graphics.rgb(255, 255, 0));
			// The four lines trace the 60 by 30 diamond through its left, top, right and bottom
			// corners.
			g.drawLine(sx, sy + 15, sx + 30, sy);
			g.drawLine(sx + 30, sy, sx + 60, sy + 15);
			g.drawLine(sx + 60, sy + 15, sx + 30, sy + 30);
			g.drawLine(sx + 30, sy + 30, sx, sy + 15);
			// a selected field (a marker whose object stands) shows its stage, how far the stage has grown, and its water against the crop's range
			final FarmPlot field = selected.farmPlot;
			if (field != null && selected.getUnit() != null) {
				// STAGE_LABELS starts at stage 2, so its index is field.stage - 2.
				TextBox.drawText(state.fontSet.bold, g, FarmPlot.STAGE_LABELS[field.stage - 2], sx + 30, sy - 36, Graphics.rgb(255, 255, 255), 2);
				// Ticks are scaled to 24: 30 ticks of a 120-tick stage give 6; the max keeps a
				// zero stage time from dividing by zero.
				if (field.stage > 2) state.drawCountdown(g, sx + 30, sy - 20, field.ticks * 24 / Math.max(field.getStageTime(), 1));
				state.drawWaterGauge(g, sx + 30, sy - 9, field.getWaterLevel(), field);
			}
		}
		// The loop also stops when shown reaches 0 or when there is no area.
		for (int i = 0; shown > 0 && area != null && i < area.size(); i++) {
			final Cell cell = (Cell) area.elementAt(i);
			g.setColor(Graphics.rgb(80, 160, 255));
			g.fillRect(cell.screenX + offsetX + 22, cell.screenY + offsetY - cell.getHeight() + 11, 16, 8);
		}
		final int white = Graphics.rgb(255, 255, 255);
		// The farm name and two statuses are written in the corner only while the side panel has
		// no height.
		if (GameHud.sidePanel.getHeight() == 0) {
			TextBox.drawText(state.fontSet.bold, g, state.slotData.names[0] + "  " + Action.status(0) + "  " + Action.status(2), 4, 4, white, 1);
		}
		if (mode == 1 && choice != -1) {
			final Plot plot = state.plots[choice];
			// The character picked by direction (0 to 3) shows the facing the object will be
			// placed with.
			TextBox.drawText(state.fontSet.bold, g, plot.name + "  " + formatAmount(plot.cost) + "  " + "↘↙↖↗".charAt(direction), w - 4, 22, white, 4);
		}
		if (shown > 0 && hint != null) {
			// The tooltip is drawn with the origin moved to 120 pixels left of and above the
			// view's middle, then the translation is reset.
			g.setTranslate(w / 2 - 120, h / 2 - 120);
			state.drawTooltip(g, Math.min(w - 16, 300), 40, hint);
			g.setTranslate(0, 0);
		}
		// in compact mode the soft-key bar (as tall as the header, GameView) lies over the view's foot:
		// the strip stands above it
		final GameView view = GameView.getInstance();
		// The height available is the view minus the header and the panel's top, turned into
		// design pixels by the panel's scale in percent: 400 pixels at scale 200 gives 200.
		final int bar = view.isCompact() ? (view.getHeight() - view.getHeaderHeight() - GameHud.mainPanel.getY()) * 100 / GameHud.mainPanel.getScale() : h;
		// The strip's bottom is the lower of the view's height and that limit.
		state.drawRows(g, Math.min(h, bar), 0, w);
	}
}
