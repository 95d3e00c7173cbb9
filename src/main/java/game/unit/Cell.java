/*
 * Models one map tile: its tile and screen coordinates, an optional Occupancy holding a plot,
 * variant, unit and anchor data, a stack of effects, a link to a marker, and derived values such
 * as height and linkedIndex. load reads the tile and parks unit, anchor-unit and marker indices in
 * pendingLinks and farmPlotIndex, so linkUnits must run afterward, once game.tileMap.objects and
 * markers hold the loaded objects, to turn those indices into references. save writes the same
 * layout back, storing units and markers as their positions in those lists. After a change,
 * refresh recomputes the tile's connection variant, the links of tiles one plot-size away, the
 * variants of the four adjacent tiles and the height, in that order. All cells share one static
 * GameState taken on first construction.
 */
package game.unit;

import app.game.GameState;
import game.model.Plot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.IndexedList;
import ralrarex.android.util.StreamUtil;

public final class Cell {
	/**
	 * Shared by all cells and filled by the first constructor call, so it stays null until some
	 * Cell has been built.
	 */
	private static GameState game;

	public int x;
	public int y;
	public int screenX;
	public int screenY;
	private static int[] scratchVector = new int[2];
	/**
	 * Saved and loaded as one byte, so only values in the byte range survive a round trip.
	 */
	public int lockedArea = -1;
	/**
	 * -1 means no link; refresh sets it for flag 2097152 tiles and updateSpreadLinks sets it on
	 * tiles one plot-size away.
	 */
	public int linkedIndex = -1;
	/**
	 * Holds the marker index read by load until linkUnits resolves it into farmPlot and resets it
	 * to -1.
	 */
	private int farmPlotIndex;
	public int stageMark;
	/**
	 * Null when the tile holds nothing; setTerrain and setUnit create it on demand.
	 */
	public Occupancy occupant;
	public FarmPlot farmPlot;
	/**
	 * Each entry is {terrainId, level}; index 0 is the top, where pushEffect inserts and popEffect
	 * removes, and every change replaces the whole array.
	 */
	private short[][] effects;
	/**
	 * Entries are {kind, index}, kind 0 for the unit and 1 for the anchor unit; the list exists
	 * only between load and linkUnits.
	 */
	private IndexedList pendingLinks;
	public int height;

	public Cell() {
		init(0, 0);
	}

	public Cell(int tileX, int tileY) {
		init(tileX, tileY);
	}

	/**
	 * Screen offsets are computed once here, so assigning x or y later leaves screenX and screenY
	 * unchanged.
	 */
	private void init(int tileX, int tileY) {
		if (game == null) {
			game = GameState.getInstance();
		}
		this.x = tileX;
		this.y = tileY;
		this.screenX = GameState.offsetX(tileX, tileY);
		this.screenY = GameState.offsetY(tileX, tileY);
	}

	public final Plot getTerrain() {
		return this.resolveTerrain(true);
	}

	/**
	 * With preferUnit false, this returns the occupant's own plot. With preferUnit true and a unit present, it
	 * returns the unit's type only when anchorX is -1, and otherwise null even though a unit is
	 * there.
	 */
	public final Plot resolveTerrain(boolean preferUnit) {
		Plot plot = null;
		if (this.occupant != null) {
			if (!preferUnit || this.occupant.unit == null) {
				plot = this.occupant.plot;
			} else if (this.occupant.anchorX == -1) {
				plot = this.occupant.unit.getType();
			}
		}
		return plot;
	}

	/**
	 * A plotIndex of -1 means no plot; any other value indexes game.plots. If the plot and
	 * variant already match, nothing happens.
	 */
	public final void setTerrain(int plotIndex, int variant) {
		// Any plotIndex other than -1 must be a valid index into game.plots, or the lookup throws.
		Plot plot = plotIndex == -1 ? null : game.plots[plotIndex];
		// With no occupant every call counts as a change; otherwise nothing, including the refresh
		// below, happens when plot and variant already match.
		if (this.occupant == null || plot != this.occupant.plot || this.occupant.variant != variant) {
			if (plot == null) {
				// A null plot never clears occupant.plot. It only releases an Occupancy that
				// already holds no plot and no unit and has anchorX -1.
				if (this.occupant != null && this.occupant.plot == null && this.occupant.anchorX == -1 && this.occupant.unit == null) {
					this.occupant = null;
				}
			} else {
				if (this.occupant == null) {
					this.occupant = new Occupancy();
				}
				this.occupant.plot = plot;
				this.occupant.variant = variant;
			}
			// While batchUpdate is set or the tile map is disabled, type counts and the renderer
			// are left as they were.
			if (!game.tileMap.batchUpdate && game.tileMap.enabled) {
				game.tileMap.updateTypeCounts();
				game.mapRenderer.invalidate();
			}
		}
	}
	
	/**
	 * The setTerrain(-1, 0) call only drops the occupancy when newUnit is null, no plot is held,
	 * anchorX is -1 and variant is not 0; the renderer is then invalidated even during a batch
	 * update.
	 */
	public final void setUnit(GridCell newUnit) {
		if (this.occupant == null) {
			this.occupant = new Occupancy();
		}
		this.occupant.unit = newUnit;
		this.setTerrain(-1, 0);
		game.mapRenderer.invalidate();
	}

	/**
	 * The layout must match save: an occupant marker byte (-1 means none); a plot short; a variant
	 * byte; unit and anchor-unit shorts; anchorX and anchorY bytes. Then come an effect count
	 * with (short, byte) pairs, then lockedArea byte, marker short, stageMark byte and linkedIndex byte.
	 */
	public final void load(InputStream stream) throws IOException {
		// A fresh list on every load; linkUnits must run afterward to turn the collected ids into
		// objects.
		this.pendingLinks = new IndexedList();
		// save writes 1 for a present occupant and -1 for none; any byte other than -1 is read as
		// present.
		if (StreamUtil.readBytes(stream, 1)[0] != -1) {
			int plotId = StreamUtil.readShort(stream);
			byte variant = StreamUtil.readBytes(stream, 1)[0];
			short unitId = StreamUtil.readShort(stream);
			short anchorUnitId = StreamUtil.readShort(stream);
			byte anchorX = StreamUtil.readBytes(stream, 1)[0];
			byte anchorY = StreamUtil.readBytes(stream, 1)[0];
			// The anchor and variant are set before setTerrain, because with no plot, anchorX -1
			// and a changed variant that call discards this fresh Occupancy and the unit linkUnits
			// puts on it.
			this.occupant = new Occupancy();
			this.occupant.anchorX = anchorX;
			this.occupant.anchorY = anchorY;
			this.occupant.variant = variant;
			this.setTerrain(plotId, variant);
			if (unitId != -1) {
				// Ids are positions in game.tileMap.objects, resolved later by linkUnits.
				this.pendingLinks.add(new int[]{0, unitId});
			}
			if (anchorUnitId != -1) {
				this.pendingLinks.add(new int[]{1, anchorUnitId});
			}
		}
		int index = 0;
		this.effects = null;
		byte effectCount = StreamUtil.readBytes(stream, 1)[0];
		while (index < effectCount) {
			short terrainId = StreamUtil.readShort(stream);
			// The level comes from one signed byte, so only -128 to 127 round-trips.
			short level = StreamUtil.readBytes(stream, 1)[0];
			// Each pass rebuilds the array with the new entry appended, so the first saved effect
			// ends at index 0, matching the order save wrote.
			Vector effectList = new Vector();
			if (this.effects != null) {
				for (int i = 0; i < this.effects.length; ++i) {
					effectList.addElement(this.effects[i]);
				}
			}
			effectList.addElement(new short[]{terrainId, level});
			this.effects = new short[effectList.size()][];
			for (int i = 0; i < this.effects.length; ++i) {
				this.effects[i] = (short[]) effectList.elementAt(i);
			}
			++index;
		}
		this.lockedArea = StreamUtil.readByte(stream);
		this.farmPlotIndex = StreamUtil.readShort(stream);
		this.stageMark = StreamUtil.readByte(stream);
		this.linkedIndex = StreamUtil.readByte(stream);
	}

	public final void save(OutputStream stream) throws IOException {
		if (this.occupant != null) {
			stream.write(1);
			// -1 marks a missing plot, unit or anchor unit.
			short plotId = this.occupant.plot != null ? (short) this.occupant.plot.index : (short) -1;
			// Units are stored as positions in tileMap.objects, so that list must have the same
			// order when the save is loaded.
			short unitId = this.occupant.unit != null ? (short) game.tileMap.objects.indexOf(this.occupant.unit) : (short) -1;
			short anchorUnitId = this.occupant.anchorUnit != null ? (short) game.tileMap.objects.indexOf(this.occupant.anchorUnit) : (short) -1;
			StreamUtil.writeShort(stream, plotId);
			stream.write((byte) this.occupant.variant);
			StreamUtil.writeShort(stream, unitId);
			StreamUtil.writeShort(stream, anchorUnitId);
			stream.write((byte) this.occupant.anchorX);
			stream.write((byte) this.occupant.anchorY);
		} else {
			stream.write(-1);
		}
		// The count is written as one byte, then each effect as a short id and a one-byte level.
		stream.write((byte) this.getEffectCount());
		int i = 0;
		while (i < this.getEffectCount()) {
			short[] effect = this.effects[i];
			StreamUtil.writeShort(stream, effect[0]);
			stream.write((byte) effect[1]);
			++i;
		}
		stream.write((byte) this.lockedArea);
		// indexOf gives -1 for a marker not in the list, and linkUnits then leaves farmPlot unset.
		short markerIndex = (short) game.tileMap.markers.indexOf(this.farmPlot);
		StreamUtil.writeShort(stream, markerIndex);
		stream.write((byte) this.stageMark);
		stream.write((byte) this.linkedIndex);
	}

	/**
	 * Here the unit's type entry overrides the plot whatever the anchor, unlike resolveTerrain.
	 */
	public final boolean hasFlag(int flag) {
		Plot plot = null;
		if (this.occupant != null) {
			plot = this.occupant.plot;
			if (this.occupant.unit != null) {
				plot = this.occupant.unit.getTypeEntry();
			}
		}
		return plot == null ? false : plot.hasFlag(flag);
	}

	/**
	 * Returns -1 whenever resolveTerrain(true) is null, which includes a unit whose anchorX is not
	 * -1.
	 */
	public final int getTerrainId() {
		Plot resolvedTerr = this.resolveTerrain(true);
		return resolvedTerr == null ? -1 : resolvedTerr.index;
	}

	/**
	 * The new effect goes to index 0 and becomes getFirstEffect's result until popped; both values
	 * are cast to short.
	 */
	public final void pushEffect(int terrainId, int level) {
		Vector effectList = new Vector();
		if (this.effects != null) {
			for (int k = 0; k < this.effects.length; ++k) {
				effectList.addElement(this.effects[k]);
			}
		}
		effectList.insertElementAt(new short[]{(short) terrainId, (short) level}, 0);
		this.effects = new short[effectList.size()][];
		for (int k = 0; k < this.effects.length; ++k) {
			this.effects[k] = (short[]) effectList.elementAt(k);
		}
	}

	public final GridCell getUnit() {
		return this.occupant == null ? null : this.occupant.unit;
	}

	/**
	 * An object the tile map reports at these coordinates takes priority over the occupant's own
	 * unit.
	 */
	public final GridCell findUnit() {
		GridCell found = this.findOwnerAt();
		if (found == null) {
			found = this.occupant == null ? null : this.occupant.unit;
		}
		return found;
	}
	
	/**
	 * Priority runs marker, then occupant, then unit; a cell with both a marker and a unit returns
	 * getStageMark, not the unit's direction.
	 */
	public final int getLevel() {
		return (this.farmPlot != null)
				?this.getStageMark()
				:(this.occupant == null)
					?0
					:(this.occupant.unit != null)
						?this.occupant.unit.getDirection()
						:this.occupant.variant;
	}

	public final int getBuildStage() {
		return this.occupant == null || this.occupant.unit == null ? 0 : this.occupant.unit.getBuildStage();
	}

	/**
	 * For flag 256, a connection mask of -1 falls back to the plot's duration clamped at 0;
	 * duration -5 gives 0. Flag 1024 sends that mask to the unit's type instead of the tile's own
	 * variant.
	 */
	public final void refresh() {
		Plot plotEntry = this.resolveTerrain(true);
		if (plotEntry != null) {
			int mask;
			if (this.hasFlag(256)) {
				mask = game.tileMap.getConnectionMask(this.x, this.y, plotEntry.index);
				if (mask == -1) {
					mask = GameState.max(plotEntry.duration, 0);
				}
				if (this.hasFlag(1024)) {
					this.getUnit().setType(plotEntry.index, mask);
				} else {
					this.setTerrain(plotEntry.index, mask);
				}
			} else if (this.hasFlag(2097152)) {
				this.linkedIndex = game.tileMap.getNeighborMask(this.x, this.y);
			}
		}
		// Spread links, neighbours and height are refreshed after the variant so they see the
		// updated tile.
		this.updateSpreadLinks();
		this.refreshNeighbors();
		this.updateHeight();
	}

	/**
	 * A flag 4096 plot queues its screen position on game.removeList before the occupant is
	 * cleared.
	 */
	public final void reset() {
		Plot plotEntry = this.resolveTerrain(true);
		if (plotEntry != null && plotEntry.hasFlag(4096)) {
			game.removeList.addElement(new int[]{this.screenX, this.screenY, 0});
		}
		this.occupant = null;
		this.linkedIndex = -1;
		// With occupant already null, this call only refreshes type counts and the renderer when
		// the tile map allows it.
		this.setTerrain(-1, 0);
		this.refresh();
	}

	/**
	 * Variants are written directly instead of through setTerrain, so type counts and the renderer
	 * are not refreshed here; adjacent tiles without an occupancy are skipped.
	 */
	public final void refreshNeighbors() {
		TileMap tileMap = game.tileMap;
		int[][] deltas = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
		for (int idx = 0; idx < deltas.length; ++idx) {
			int nx = this.x + deltas[idx][0];
			int ny = this.y + deltas[idx][1];
			if (!tileMap.isValidCoord(nx, ny)) continue;
			Cell neighbor = tileMap.tiles[ny][nx];
			Plot plotEntry = neighbor.resolveTerrain(true);
			if (plotEntry == null || !neighbor.hasFlag(256)) continue;
			int newMask = tileMap.getConnectionMask(nx, ny, plotEntry.index);
			if (newMask == -1) {
				newMask = GameState.max(plotEntry.duration, 0);
			}
			if (neighbor.occupant == null) continue;
			neighbor.occupant.variant = newMask;
		}
	}

	/**
	 * Steps scale with the plot's size: a plot with 2 columns and 3 rows at (5, 5) checks (5, 2),
	 * (7, 5), (5, 8) and (3, 5). A neighbour with flag 128 and a mask other than -1 takes that
	 * mask; any other neighbour holding a plot gets -1.
	 */
	public final void updateSpreadLinks() {
		int newMask;
		int[][] deltas;
		TileMap tileMap = game.tileMap;
		Plot plotEntry = this.resolveTerrain(true);
		if (plotEntry == null) {
			return;
		}
		for (int idx = 0; idx < (deltas = new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}}).length; ++idx) {
			int nx = this.x + deltas[idx][0] * plotEntry.getCols();
			int ny = this.y + deltas[idx][1] * plotEntry.getRows();
			if (!tileMap.isValidCoord(nx, ny)) continue;
			Cell neighbor = tileMap.tiles[ny][nx];
			Plot neighborType = neighbor.resolveTerrain(true);
			if (neighborType == null) continue;
			if (neighborType.hasFlag(128) && (newMask = tileMap.getNeighborMask(nx, ny)) != -1) {
				neighbor.linkedIndex = newMask;
				continue;
			}
			neighbor.linkedIndex = -1;
		}
	}

	/**
	 * An object covering the tile gives its size; otherwise the resolved plot's fertility, or 0
	 * with no plot.
	 */
	public final int getMoveCost() {
		GridCell owner = this.findOwnerAt();
		return owner != null ? owner.getSize() : (this.resolveTerrain(true) != null ? this.resolveTerrain(true).fertility : 0);
	}

	public final boolean isBuilding() {
		return this.occupant == null || this.occupant.unit == null ? false : this.occupant.unit.isBuilding();
	}

	/**
	 * Must run exactly once after each load, since it ends by setting pendingLinks to null. Links
	 * whose cell has no occupant are dropped.
	 */
	public final void linkUnits() {
		for (int i = 0; i < this.pendingLinks.size; ++i) {
			int[] link = (int[]) this.pendingLinks.items[i];
			if (link[0] == 0) {
				if (this.occupant == null) continue;
				this.occupant.unit = (GridCell) game.tileMap.objects.elementAt(link[1]);
				continue;
			}
			if (link[0] != 1 || this.occupant == null) continue;
			this.occupant.anchorUnit = (GridCell) game.tileMap.objects.elementAt(link[1]);
		}
		this.pendingLinks.clear();
		this.pendingLinks = null;
		if (this.farmPlotIndex != -1) {
			this.farmPlot = (FarmPlot) game.tileMap.markers.elementAt(this.farmPlotIndex);
		}
		this.farmPlotIndex = -1;
	}

	public final int[] getScreenPos() {
		return game.getScreenPos(this.x, this.y);
	}

	public final GridCell findOwnerAt() {
		return game.tileMap.getObjectAt(this.x, this.y);
	}
	
	public final int getHeight() {
		return this.height;
	}
	
	/**
	 * Removes the top entry, the one pushEffect added last; with no effects removeElementAt(0)
	 * throws, so check getEffectCount first.
	 */
	public final void popEffect() {
		int i;
		Vector effectList = new Vector();
		if (this.effects != null) {
			for (int k = 0; k < this.effects.length; ++k) {
				effectList.addElement(this.effects[k]);
			}
		}
		effectList.removeElementAt(0);
		this.effects = new short[effectList.size()][];
		for (i = 0; i < this.effects.length; ++i) {
			this.effects[i] = (short[]) effectList.elementAt(i);
		}
	}
	
	public final int getEffectCount() {
		return this.effects == null ? 0 : this.effects.length;
	}
	
	public final short[] getFirstEffect() {
		return this.effects == null || this.effects.length <= 0 ? null : this.effects[0];
	}
	
	/**
	 * 0 when no plot resolves, otherwise that plot's spread.
	 */
	public final void updateHeight() {
		this.height = 0;
		if (this.resolveTerrain(true) != null) {
			this.height = this.resolveTerrain(true).spread;
		}
	}

	/**
	 * stageMark counts only while a marker is attached and its info lacks flag 32.
	 */
	public final int getStageMark() {
		return this.farmPlot == null || this.farmPlot.player.hasFlag(32) ? 0 : this.stageMark;
	}

	public final int getScreenX() {
		return this.screenX;
	}

	public final int getScreenY() {
		return this.screenY;
	}
}
