/*
 * Keeps a 31-row by 30-column grid of Cell objects, the GridCell objects placed on it and the
 * FarmPlot markers tied to flagged cells. placeTile writes a plot's footprint into cells and links
 * each part to the bottom-right anchor cell, and clearTile undoes this and restores the terrain it
 * pushed aside. computeReach runs a cost-ordered search with a Manhattan estimate, and
 * computeReachable runs a step-by-step flood. Both share searchCache and a circular searchQueue,
 * so a returned array is overwritten by the next search. While batchUpdate is set, type counting
 * and counter resets are skipped. save and load stream the bounds, cells, objects and markers in
 * one order, and rebuild relinks them afterwards.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.GameState;
import game.model.Event;
import game.model.Player;
import game.model.Plot;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

public final class TileMap {
	/**
	 * sqrt(1125) is about 33.54, and half of that is about 16.77, which the int cast truncates to
	 * 16.
	 */
	public static final int cellSize = (int) (Math.sqrt(1125.0) / 2.0);
	public static final int[][] neighborOffsets = { { 1, 0 }, { -1, 0 }, { 0, 1 } };
	public static int[][] cornerOffsets = { { 6, 6 }, { 0, 6 }, { 6, 0 }, { 0, 0 } };
	/**
	 * Inclusive bounds of the usable rectangle, checked by inRect and used as the search bounds of
	 * computeReachable. The constructor sets them to cover the whole grid, and save and load store
	 * each one as a single byte.
	 */
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	/**
	 * Pixel size of the map's screen box, set by recomputeLayout together with offsetX and
	 * offsetY.
	 */
	public int width;
	public int height;

	/**
	 * Screen position of the box's top-left corner, taken from the corner cells' screen positions.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Indexed as tiles[y][x]. It stays empty when the map is built with partialInit, so
	 * getColumnCount and getRowCount then return 0.
	 */
	public Cell[][] tiles = new Cell[0][];
	/**
	 * GridCell objects added by placeTile or load. updateTypeCounts, updateGroups and the season
	 * bonus methods walk them in list order.
	 */
	public Vector objects;
	public Vector markers;
	/**
	 * Per-plot-index counts of unlocked objects, allocated on the first updateTypeCounts call.
	 */
	public int[] typeCounts;
	/**
	 * While true, updateTypeCounts returns at once and clearTile skips resetCounters. Bulk methods
	 * set it and clear it again when they finish.
	 */
	public boolean batchUpdate = false;
	public boolean enabled = true;
	/**
	 * True only from type counting through renderer invalidation inside recomputeLayout.
	 */
	public boolean computing = false;
	/**
	 * One slot per plot index, zeroed by resetCounters.
	 */
	public int[] counters;
	/**
	 * Holds the x and y of each waypoint cell, in waypoint order, rebuilt by buildWaypointCoords.
	 */
	public int[][] waypointCoords = null;
	public Vector waypoints = new Vector();
	/**
	 * Holds the cells whose resolved plot has rate 0, refilled by recomputeLayout.
	 */
	public Vector freeTiles = new Vector();
	private GameState game;

	// 経路探索用の各セルの状態（0:コスト, 1:推定コスト, 2:X, 3:Y, 4:前のX, 5:前のY, 6:探索済みか, 7:キューに入っているか）
	private int[][][] searchCache;

	/**
	 * queueHead and queueSize form a circular buffer over searchQueue. Every index wraps modulo
	 * its length of 256. Entries are references to searchCache cell arrays, not copies.
	 */
	private int queueHead;
	private int queueSize;
	private int[][] searchQueue = new int[256][];

	/**
	 * computeReach reads it: 0 is the restricted default, 1 lets any terrain pass, and 3 makes
	 * every step cost 10. computePathChecked resets it to 0 after each search.
	 */
	public int searchMode;
	/**
	 * ignoreX and ignoreY name one cell that the searches treat specially. computeReach gives it a
	 * flat cost of 10, and computeReachable lets it count as not a building. computePathChecked
	 * resets both to -1.
	 */
	public int ignoreY;
	public int ignoreX;
	/**
	 * Swaps which terrain gets the +40 step penalty in computeReach. Without it, plots with flag
	 * 16384 pay the penalty; with it, every other plot pays it.
	 */
	public boolean penaltyFlag;
	private int[] scratch = new int[4];

	/**
	 * With partialInit true, no grid, game reference, objects, markers or counters are created,
	 * and only the field initialisers apply.
	 */
	public TileMap(boolean partialInit) {
		if (!partialInit) {
			this.game = GameState.getInstance();
			// Each Cell receives (col, row) as its x and y, matching the tiles[y][x] indexing used
			// everywhere else.
			this.tiles = new Cell[31][30];
			for (int row = 0; row < this.tiles.length; ++row) {
				for (int col = 0; col < this.tiles[row].length; ++col) {
					this.tiles[row][col] = new Cell(col, row);
				}
			}

			// maxX 29 and maxY 30 are the last column and row indexes, so inRect first covers
			// every cell.
			this.minX = 0;
			this.minY = 0;
			this.maxX = 29;
			this.maxY = 30;
			this.objects = new Vector();
			// Sized to the number of plot definitions, so it must run after GameState has loaded
			// its plots.
			this.counters = new int[this.game.plots.length];
			this.markers = new Vector();
		}
	}

	/**
	 * Recomputes all derived data after the grid changes: freeTiles, waypoints, cell heights, type
	 * counts, the screen box, waypoint coordinates and, unless skipMarkers is set, the marker
	 * list. It ends by invalidating the renderer and regrouping event objects.
	 */
	private void recomputeLayout(boolean skipMarkers) {
		this.batchUpdate = true;
		Vector rate3Tiles = new Vector();
		Vector rate4Tiles = new Vector();
		Vector rate5Tiles = new Vector();
		// freeTiles is emptied first so repeated calls do not pile up duplicates.
		this.freeTiles.removeAllElements();

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				Cell cell = this.tiles[row][col];
				Plot plot = cell.resolveTerrain(false);
				if (plot != null) {
					int rate = plot.rate;
					if (rate == 3) {
						rate3Tiles.addElement(cell);
					} else if (rate == 4) {
						rate4Tiles.addElement(cell);
					} else if (rate == 5) {
						rate5Tiles.addElement(cell);
					} else if (rate == 0) {
						this.freeTiles.addElement(cell);
					}
				}
			}
		}

		// The four waypoints are fixed cells given as tiles[row][col], so the grid must have at
		// least 31 rows and 30 columns.
		this.waypoints.removeAllElements();
		this.waypoints.addElement(this.tiles[30][22]);
		this.waypoints.addElement(this.tiles[12][29]);
		this.waypoints.addElement(this.tiles[30][3]);
		this.waypoints.addElement(this.tiles[0][11]);
		// batchUpdate is cleared here so that updateTypeCounts, called below, actually counts.
		this.batchUpdate = false;

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				this.tiles[row][col].updateHeight();
			}
		}

		this.computing = true;
		this.updateTypeCounts();
		int left = this.minX;
		int right = this.maxX;
		int top = this.minY;
		int bottom = this.maxY;
		// The leftmost screen X comes from the bottom-left corner and the rightmost from the
		// top-right corner plus 60. The top comes from the top-left corner and the bottom from the
		// bottom-right corner plus 29.
		int minScreenX = this.tiles[bottom][left].screenX;
		int maxScreenX = this.tiles[top][right].screenX + 60;
		int minScreenY = this.tiles[top][left].screenY;
		int maxScreenY = this.tiles[bottom][right].screenY + 29;
		this.offsetX = minScreenX;
		this.offsetY = minScreenY - 29;
		this.width = maxScreenX - this.offsetX;
		// This simplifies to bottom-right screenY minus top-left screenY plus 72. For example,
		// screen Ys of 0 and 400 give a height of 472.
		this.height = maxScreenY + 29 - this.offsetY - 15;
		this.buildWaypointCoords();
		// rebuild passes true so that markers restored from a save are kept and not recreated.
		if (!skipMarkers) {
			this.buildMarkers();
		}

		this.game.mapRenderer.invalidate();
		this.computing = false;
		// Runs after computing is cleared and sees the object list as it is after the refresh.
		this.updateGroups();
	}

	/**
	 * State is seeded at the start, and the queue is kept sorted by estimated total cost (g + h).
	 * Each popped cell relaxes its neighbours inside bounds. The search returns early once the
	 * goal is popped, so other cells may then be only partly solved. A predecessor chain through
	 * indexes 4 and 5 leads back to the start.
	 */
	private int[][][] computeReach(int startX, int startY, int goalX, int goalY, int left, int top, int right, int bottom, int direction) {
		// 開始地点から目的地までの経路を探索し、各セルの探索結果を返す
		int width = this.getColumnCount();
		int height = this.tiles.length;
		if (this.searchCache == null) {
			// The cache is sized from the grid at the first call and reused by every later search,
			// including computeReachable.
			this.searchCache = new int[height][width][8];// 探索データの容量確保
		}

		int[][][] searchCache = this.searchCache;

		// 探索状態の初期化
		for (int y = 0; y < height; ++y) {
			// Every cell is reset on every call, so no data leaks from the previous search.
			for (int x = 0; x < width; ++x) {
				int[] state = searchCache[y][x];
				state[0] = Integer.MAX_VALUE;
				state[1] = Integer.MAX_VALUE;
				state[2] = x;
				state[3] = y;
				state[4] = -1;
				state[5] = -1;
				state[6] = 0;
				state[7] = 0;
			}
		}

		// 開始地点をスタートにセット
		searchCache[startY][startX][0] = 0;
		// The start gets g = 0 and f = 0, and it is the only entry in the queue.
		searchCache[startY][startX][1] = 0;
		this.queueHead = 0;

		this.searchQueue[this.queueHead] = searchCache[startY][startX];
		this.queueSize = 1;
		// Kept for the same-building discount applied below.
		Cell startCell = this.tiles[startY][startX];
		int[] bounds;
		// タイルマップ全体を探索するか、探索範囲を絞りこむかを決める
		if (left == -1) {
			// With left == -1, the top, right and bottom arguments are ignored and the whole grid
			// is searched.
			bounds = new int[] { 0, 0, this.tiles[0].length - 1, this.tiles.length - 1 };
		} else {
			bounds = new int[] { left, top, right, bottom };
		}

		if (goalX != -1) {
			GridCell startUnit = this.tiles[startY][startX].findUnit();
			GridCell goalUnit = this.tiles[goalY][goalX].findUnit();
			// 開始地点と目的地が同じユニットの場合はその範囲内だけを探索する
			if (startUnit != null && startUnit == goalUnit) {
				// When start and goal lie in the same unit, bounds shrink to that unit's
				// footprint, which ends at its position. For example, a plot 2 columns by 3 rows
				// at posX 10, posY 8 gives bounds 9..10 by 6..8.
				Plot plot = startUnit.getType();
				if (plot == null) {
					plot = this.tiles[startY][startX].getTerrain();
				}

				if (plot != null) {
					bounds[0] = startUnit.posX - (plot.getCols() - 1);
					bounds[1] = startUnit.posY - (plot.getRows() - 1);
					bounds[2] = startUnit.posX;
					bounds[3] = startUnit.posY;
				}
			}
		}

		// 開始地点をもとに経路探索をする
		while (this.queueSize > 0) {
			// Queueから今見るセルを取り出す
			int[] current = this.searchQueue[this.queueHead];
			// Pops the head entry, which has the lowest f because inserts keep the queue sorted.
			this.queueHead = (this.queueHead + 1) % this.searchQueue.length;
			--this.queueSize;
			// 探索済みにする
			current[7] = 0;
			// Index 7 is cleared because the cell has left the queue, and index 6 marks it as
			// expanded.
			current[6] = 1;
			if (current[0] == Integer.MAX_VALUE) {
				break;
			}

			// Goal reached: the cache is returned with the goal's predecessor chain complete.
			if (goalX == current[2] && goalY == current[3]) {
				return searchCache;
			}

			// startObject and goalObject are looked up again for every popped cell. Stepping onto
			// either unit bypasses terrain rules.
			GridCell goalObject = null;
			GridCell startObject;
			if (startX != -1) {
				startObject = this.tiles[startY][startX].getUnit();
			} else {
				startObject = null;
			}

			if (goalX != -1) {
				goalObject = this.tiles[goalY][goalX].getUnit();
			}

			// 隣接するセルを対象に経路情報を構築していく
			for (int dir = 0; dir < GameState.dirOffsetsB.length; ++dir) {
				// The neighbour is the current cell shifted by one entry of GameState.dirOffsetsB.
				int nextX = current[2] + GameState.dirOffsetsB[dir][0];
				int nextY = current[3] + GameState.dirOffsetsB[dir][1];

				// 探索範囲外の座標は対象外
				if (nextX >= bounds[0] && bounds[2] >= nextX && nextY >= bounds[1] && bounds[3] >= nextY) {
					GridCell nextObject = this.tiles[nextY][nextX].getUnit();
					int cost;
					// Cells of the start or goal unit skip terrain costs and cost a flat 10 (see
					// the else branch).
					if ((startObject == null || startObject != nextObject) && (goalObject == null || goalObject != nextObject)) {
						int stepCost;
						if (this.searchMode == 3 || nextX == this.ignoreX && nextY == this.ignoreY) {
							stepCost = 10;
						} else {
							Cell nextCell = this.tiles[nextY][nextX];
							Plot plot = nextCell.getTerrain();
							if (plot == null) {
								continue;
							}

							stepCost = 10;
							boolean passable;
							switch (this.searchMode) {
								case 0:
									// Mode 0 only enters cells with flag 4 that are outside any
									// locked area (lockedArea == -1). A straight step costs 10 and a
									// turn costs 11, plus level*10. A cell belonging to a
									// multi-tile part adds level*100 instead. Example: level 2
									// gives 30 straight, and 211 turning into a part cell.
									if (nextCell.hasFlag(4) && nextCell.lockedArea == -1) {
										// 進行方向が変わる場合はコストを増やす
										if (current[4] != -1 && current[5] != -1
												&& (nextX - current[2] != current[2] - current[4] || nextY - current[3] != current[3] - current[5])) {
											// A turn is detected by comparing this step with the
											// previous one, from the predecessor to the current
											// cell. The start has no predecessor, so its first
											// step never counts as a turn.
											stepCost = 11;
										}

										if (nextCell.occupant != null && nextCell.occupant.anchorX != -1) {
											stepCost += plot.level * 10 * 10;
											passable = true;
											break;
										}

										stepCost += plot.level * 10;
										passable = true;
										break;
									}

									passable = false;
									break;
								// Mode 1 accepts any terrain and charges by level. For example,
								// level 2 costs 30.
								case 1:
									stepCost = plot.level * 10 + 10;
									passable = true;
									break;
								default:
									passable = true;
									break;
							}

							// マスの種類ごとにコストを計算
							if (passable) {
								// Example in mode 1 at level 1: a plot without flag 16384 costs
								// 20, or 60 with penaltyFlag set; a plot with the flag costs 60,
								// or 20 with penaltyFlag set.
								if (plot.hasFlag(16384)) {
									if (!this.penaltyFlag) {
										stepCost += 40;
									}
								} else if (this.penaltyFlag) {
									stepCost += 40;
								}
							} else {
								// 通行不可のマスの場合
								stepCost = Integer.MAX_VALUE;
							}
						}

						if (stepCost == Integer.MAX_VALUE) {
							continue;
						}

						// 同じ建物に属するセル同士の移動はコストを下げる
						if (startCell.occupant != null && this.tiles[nextY][nextX].occupant != null && startCell.occupant.anchorX != -1
								&& startCell.occupant.anchorX == this.tiles[nextY][nextX].occupant.anchorX
								&& startCell.occupant.anchorY == this.tiles[nextY][nextX].occupant.anchorY) {
							// Integer division makes steps inside the start's building cheap. For
							// example, 30 becomes 6, and a turn cost of 11 becomes 2.
							stepCost /= 5;
						}

						cost = stepCost + current[0];
					} else {
						cost = current[0] + 10;
					}

					// 最初の一歩が指定方向と異なる場合はコストを増やす
					if (direction != -1 && current[4] == -1 && GameState.dirOrder[dir] != direction) {
						// Only the start cell has index 4 at -1, so this adds 1 when the first
						// step does not match the requested direction.
						++cost;
					}

					// 目的地までのマンハッタン距離を推定コストにする
					int estimate = 0;
					// Without a goal, the estimate stays 0 and the search orders cells by cost
					// alone, spreading over all of bounds.
					if (goalX != -1) {
						int distanceX = nextX - goalX;
						if (distanceX < 0) {
							distanceX = -distanceX;
						}

						int distanceY = nextY - goalY;
						if (distanceY < 0) {
							distanceY = -distanceY;
						}

						// For example, a neighbour at (5,7) with the goal at (2,3) gives (4 + 3) *
						// 10 = 70.
						estimate = (distanceY + distanceX) * 10;
					}

					int[] next = searchCache[nextY][nextX];
					// 移動した先が元のコストより安いスコアに変わった場合は再設定
					if (cost + estimate < next[1]) {
						// A cell is updated only when its new f beats its stored f. Its
						// predecessor, g and f are all replaced.
						next[4] = current[2];
						next[5] = current[3];
						next[0] = cost;
						next[1] = estimate + cost;
						// An entry that is already queued keeps its slot, and only its values
						// change in place.
						if (next[7] == 0) {
							// 推定コストの順になるようにキューへ挿入する
							int index;
							// Insertion sort from the tail: larger entries move back one slot
							// until one with f <= the new f is found. Equal f values therefore
							// stay in arrival order.
							for (index = this.queueSize - 1; index >= 0; --index) {
								int[] queued = this.searchQueue[(this.queueHead + index) % this.searchQueue.length];
								if (next[1] >= queued[1]) {
									break;
								}

								this.searchQueue[(this.queueHead + index + 1) % this.searchQueue.length] = queued;
							}

							this.searchQueue[(index + this.queueHead + 1) % this.searchQueue.length] = next;
							++this.queueSize;
							next[7] = 1;
						}
					}
				}
			}
		}

		// In mode 0, a start cell without flag 4 is given unreachable cost after the search, which
		// still used it as the seed.
		if (this.searchMode == 0 && !this.tiles[startY][startX].hasFlag(4)) {
			searchCache[startY][startX][0] = Integer.MAX_VALUE;
		}

		return searchCache;
	}

	public static void noOp() {
	}

	/**
	 * Rebuilds waypointCoords from scratch, one pair per waypoint in the same order.
	 */
	private void buildWaypointCoords() {
		this.waypointCoords = new int[this.waypoints.size()][];

		for (int index = 0; index < this.waypointCoords.length; ++index) {
			this.waypointCoords[index] = new int[2];
			int[] coord = this.waypointCoords[index];
			Cell cell = (Cell) this.waypoints.elementAt(index);
			coord[0] = cell.x;
			coord[1] = cell.y;
		}

	}

	/**
	 * Rebuilds the marker list: every cell's farmPlot link is cleared, then one FarmPlot is
	 * created for each cell with flag 2097152. Its type is the building of the cell's terrain.
	 */
	private void buildMarkers() {
		this.markers.removeAllElements();

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				Cell cell = this.game.tileMap.tiles[row][col];
				cell.farmPlot = null;
				if (cell.hasFlag(2097152)) {
					FarmPlot marker = new FarmPlot();
					marker.cell = cell;
					marker.setType(cell.getTerrain().getBuilding());
					this.markers.addElement(marker);
					cell.farmPlot = marker;
				}
			}
		}

	}

	/**
	 * Only for terrain with flag 2097152, otherwise -1. Neighbours are stepped by the plot's
	 * footprint size. If no neighbour matches, the result is the last frame of sprite part 150,
	 * otherwise bits-1. Example: bits 0b0101 gives 4.
	 */
	public final int getNeighborMask(int x, int y) {
		// Each direction sets bit 1 << dir, and neighbours are found by scaling the offset by the
		// plot's columns and rows. For example, a 2x2 plot checks cells two tiles away.
		int mask = -1;
		Plot plot = this.tiles[y][x].getTerrain();
		if (plot != null && plot.hasFlag(2097152)) {
			boolean found = false;
			int bits = 0;

			for (int dir = 0; dir < GameState.cellOffsets.length; ++dir) {
				int neighborX = GameState.cellOffsets[dir][0] * plot.getCols() + x;
				int neighborY = GameState.cellOffsets[dir][1] * plot.getRows() + y;
				int neighborId;
				if (this.isValidCoord(neighborX, neighborY) && this.tiles[neighborY][neighborX].getTerrain() != null) {
					neighborId = this.tiles[neighborY][neighborX].getTerrainId();
				} else {
					neighborId = -1;
				}

				// A neighbour counts if its terrain differs and at least one of these holds: it is
				// off-grid or empty, the direction's dirOrderAlt is not 0 or 3, either side lacks
				// a building, or both share a building.
				if (plot.index != neighborId && (neighborId == -1
						|| GameState.dirOrderAlt[dir] != 0 && GameState.dirOrderAlt[dir] != 3
						|| this.game.plots[neighborId].buildingId == -1 || plot.buildingId == -1
						|| this.game.plots[neighborId].buildingId == plot.buildingId)) {
					bits |= 1 << dir;
					found = true;
				}
			}

			// When found is true, bits is at least 1, so bits - 1 never goes below 0.
			mask = !found ? this.game.sprites.parts[150].getFrameCount() - 1 : bits - 1;
		}

		return mask;
	}

	/**
	 * Creates a marker for one cell, typed by the building of plots[plotId], and links it both
	 * ways like buildMarkers does.
	 */
	public final FarmPlot addMarker(int plotId, Cell cell) {
		Player building = this.game.plots[plotId].getBuilding();
		FarmPlot marker = new FarmPlot();
		marker.cell = cell;
		marker.setType(building);
		this.markers.addElement(marker);
		cell.farmPlot = marker;
		return marker;
	}

	/**
	 * Converts the screen point through game.toGridPos, and returns null when the grid position
	 * falls outside the grid.
	 */
	public final Cell getTileAt(float screenX, float screenY) {
		int[] coord = this.game.toGridPos((int) screenX, (int) screenY);
		return this.isValidCoord(coord[0], coord[1]) ? this.tiles[coord[1]][coord[0]] : null;
	}

	/**
	 * A plain placement: not instant, at the plot's maxLevel, or at level 0 when plotId is -1 and
	 * the cell's occupant is only cleared.
	 */
	public final Cell setTile(int plotId, int x, int y) {
		return this.placeTile(plotId, x, y, false, plotId != -1 ? this.game.plots[plotId].maxLevel : 0);
	}

	/**
	 * 指定の位置に指定のタイルを設置する
	 */
	public final Cell placeTile(int plotId, int x, int y, boolean instant, int level) {
		// Footprints are anchored at (x,y), their bottom-right cell. A 2x2 plot at (5,5) covers x
		// 4..5 and y 4..5.
		Cell result;
		// plotIdが-1の場合は占有情報を消去する
		if (plotId == -1) {
			result = this.tiles[y][x];
			result.occupant = null;
		} else {
			Plot plot = this.game.plots[plotId];
			// 使用範囲内か判定
			if (!this.inRect(x, y)) {
				// Outside the usable rectangle, only the single target cell gets the terrain, and
				// it is marked as its own anchor. The footprint is not expanded.
				result = this.tiles[y][x];
				result.setTerrain(plotId, level);
				result.occupant.anchorX = -1;
				result.occupant.anchorY = -1;
			} else {
				// Iterates from the bottom-right corner. This processes the anchor cell first, so
				// later -1 parts can read the anchor's unit.
				for (int row = plot.grid.length - 1; row >= 0; --row) {
					for (int col = plot.grid[row].length - 1; col >= 0; --col) {
						// レイアウト上のセルのX座標
						int cellX = x - (plot.grid[0].length - 1) + col;
						// レイアウト上のセルのY座標
						int cellY = y - (plot.grid.length - 1) + row;
						// タイルマップの範囲内か判定
						if (this.isValidCoord(cellX, cellY)) {
							// Footprint parts that fall outside the grid are skipped.
							Cell cell = this.tiles[cellY][cellX];
							// The flag is read before the cell changes, so the neighbour refresh
							// below depends on the cell's previous state.
							boolean connected = cell.hasFlag(256);
							// The previous terrain is pushed as an effect, and clearTile later
							// pops it to restore the cell.
							if (plotId != cell.getTerrainId()) {
								cell.pushEffect(cell.getTerrainId(), cell.getLevel());
							}

							// A grid entry of -1 places no part of its own, and the cell is linked
							// to the anchor's unit.
							if (plot.grid[row][col] != -1) {
								Plot part = this.game.plots[plot.grid[row][col]];
								int partLevel;
								// A sub-part takes its level from plot.overlay, and the plot
								// itself uses the requested level.
								if (part != plot) {
									partLevel = plot.overlay[row][col];
								} else {
									partLevel = level;
								}

								// Parts with flag 1024 become GridCell objects, and their build
								// timer starts at the part's decay.
								if (part.hasFlag(1024)) {
									GridCell object = new GridCell(cellX, cellY);
									object.setType(part.index, partLevel);
									object.buildRemaining = object.buildTotal = part.decay;
									this.objects.addElement(object);
									this.tiles[cellY][cellX].setUnit(object);
									// The anchor cell stores the object as anchorUnit with no
									// anchor coordinates. Every other cell points back at (x,y).
									if (cellX == x && cellY == y) {
										this.tiles[cellY][cellX].occupant.anchorX = -1;
										this.tiles[cellY][cellX].occupant.anchorY = -1;
										this.tiles[cellY][cellX].occupant.anchorUnit = object;
									} else {
										this.tiles[cellY][cellX].occupant.anchorX = x;
										this.tiles[cellY][cellX].occupant.anchorY = y;
									}

									if (instant) {
										object.buildRemaining = 0;
									}

									// cancelBuild runs whenever no build time remains, either
									// because instant is set or because decay is 0.
									if (object.buildRemaining == 0) {
										object.cancelBuild();
									}
								} else {
									// Parts without flag 1024 are plain terrain on the cell.
									cell.setTerrain(part.index, partLevel);
									cell.refresh();
								}
							} else {
								// This reads the unit the anchor cell was given first by the
								// reverse iteration.
								GridCell anchorObject = this.tiles[y][x].getUnit();
								this.tiles[cellY][cellX].occupant.anchorX = x;
								this.tiles[cellY][cellX].occupant.anchorY = y;
								this.tiles[cellY][cellX].setUnit(anchorObject);
							}

							// Neighbour links are refreshed only for cells that had flag 256
							// before this placement.
							if (connected) {
								cell.refreshNeighbors();
							}
						}
					}
				}

				result = this.tiles[y][x];
			}
		}

		return result;
	}

	/**
	 * Returns the unlocked objects whose type index equals plot.index, in list order. The result
	 * is a new Vector.
	 */
	public final Vector findObjectsOfType(Plot plot) {
		Vector found = new Vector();

		for (int index = 0; index < this.objects.size(); ++index) {
			GridCell object = (GridCell) this.objects.elementAt(index);
			if (object.getTile().lockedArea == -1 && object.getTypeId() == plot.index) {
				found.addElement(object);
			}
		}

		return found;
	}

	/**
	 * Re-places every cell's resolved plot with instant set and its current level. Single-cell
	 * plots go first and multi-cell plots second, so larger footprints are written over single
	 * tiles. Markers are rebuilt at the end.
	 */
	public final void refreshAll() {
		this.batchUpdate = true;
		int row = 0;

		// The finally block clears batchUpdate even if a placement throws.
		try {
			for (row = 0; row < this.tiles.length; ++row) {
				for (int col = 0; col < this.tiles[row].length; ++col) {
					Cell cell = this.tiles[row][col];
					Plot plot = cell.resolveTerrain(false);
					if (plot != null && plot.getCols() == 1 && plot.getRows() == 1) {
						this.placeTile(plot.index, col, row, true, cell.getLevel());
					}
				}
			}

			for (row = 0; row < this.tiles.length; ++row) {
				for (int col = 0; col < this.tiles[row].length; ++col) {
					Cell cell = this.tiles[row][col];
					Plot plot = cell.resolveTerrain(false);
					if (plot != null && (plot.getCols() > 1 || plot.getRows() > 1)) {
						this.placeTile(plot.index, col, row, true, cell.getLevel());
					}
				}
			}

			this.buildMarkers();
		} catch (Exception error) {
			throw error;
		} finally {
			this.batchUpdate = false;
		}

	}

	// 指定した区画のタイルを開放する
	public final void releaseTiles(int areaId) {
		// Unlocks every cell in areaId and queues each cell's screen position on game.removeList.
		// It collects each object once, and for cells whose plot has an active player, spawns a
		// worker.
		this.batchUpdate = true;
		Vector releasedObjects = new Vector();

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				// Each matching cell returns to the common area with -1, and its screen position
				// is queued with a trailing 0.
				if (this.tiles[row][col].lockedArea == areaId) {
					this.tiles[row][col].lockedArea = -1;
					this.game.removeList.addElement(new int[] { this.tiles[row][col].screenX, this.tiles[row][col].screenY, 0 });
					Plot plot = this.tiles[row][col].getTerrain();
					GridCell object = this.tiles[row][col].getUnit();
					// contains keeps each multi-cell object once, so it gets a single bonus check
					// later.
					if (object != null && !releasedObjects.contains(object)) {
						releasedObjects.addElement(object);
					}

					if (plot != null && plot.buildingId != -1) {
						Player player = this.game.players[plot.buildingId];
						// Only players in STATE_ACTIVE get a worker here.
						if (player.mode == Player.STATE_ACTIVE) {
							// At most one controller is created per cell: the loop stops at the
							// first villager whose cost is the player's recordKey.
							for (int index = 0; index < this.game.villagers.length; ++index) {
								if (this.game.villagers[index] != null && this.game.villagers[index].cost == player.recordKey) {
									// The controller lives at the cell's unit: it is placed at
									// that unit's screen position, attached to it and recorded as
									// its occupant's homeWorker.
									UnitController controller = new UnitController(2, index);
									controller.homeCell = this.tiles[row][col].getUnit();
									this.game.visitors.addElement(controller);
									int[] screen = this.game.getScreenPos(controller.homeCell.posX, controller.homeCell.posY);
									controller.screenX = screen[0];
									controller.screenY = screen[1];
									controller.setMode(0);
									controller.homeCell.setAttachment(controller);
									player.activate();
									controller.homeCell.getOccupant().homeWorker = controller;
									break;
								}
							}
						}
					}
				}
			}
		}

		// Each area flag starts its event once. isSlotFilled stops repeats when the area is
		// released again.
		if (this.game.policies[areaId] != null) {
			// Flags 8, 16, 32, 64 and 128 map to task slots 100, 101, 102, 103 and 97.
			if (this.game.policies[areaId].hasFlag(8) && !this.game.isSlotFilled(100)) {
				this.game.startTask(100, null, null);
			}

			if (this.game.policies[areaId].hasFlag(16) && !this.game.isSlotFilled(101)) {
				this.game.startTask(101, null, null);
			}

			if (this.game.policies[areaId].hasFlag(32) && !this.game.isSlotFilled(102)) {
				this.game.startTask(102, null, null);
			}

			if (this.game.policies[areaId].hasFlag(64) && !this.game.isSlotFilled(103)) {
				this.game.startTask(103, null, null);
			}

			if (this.game.policies[areaId].hasFlag(128) && !this.game.isSlotFilled(97)) {
				this.game.startTask(97, null, null);
			}
		}

		// batchUpdate is cleared before checkExpansionAvailable and updateTypeCounts, because type
		// counting does nothing while it is set.
		this.game.mapRenderer.invalidate();
		this.batchUpdate = false;
		this.checkExpansionAvailable();
		this.updateTypeCounts();

		// Objects are checked only after the counts are refreshed.
		for (int index = 0; index < releasedObjects.size(); ++index) {
			((GridCell) releasedObjects.elementAt(index)).checkSquareBonus(true, false);
		}

	}

	/**
	 * Phase 0 to 3 picks which bonus sum to use, and any other phase leaves the bonus at 0. The
	 * action is queued only when the sum is nonzero and apply is true.
	 */
	public final void queueSeasonBonusAction(int x, int y, boolean apply) {
		int season = this.game.phase();
		GridCell object = this.game.tileMap.tiles[y][x].getUnit();
		int bonus = 0;
		if (season == 0) {
			bonus = object.sumTBonus();
		} else if (season == 1) {
			bonus = object.sumUBonus();
		} else if (season == 2) {
			bonus = object.sumVBonus();
		} else if (season == 3) {
			bonus = object.sumWBonus();
		}

		if (bonus != 0 && apply) {
			object.queueAction3();
		}

	}

	public final void clearTile(Cell cell) {
		// 建物の一部の場合は基準のセルを対象にする
		if (cell.occupant != null && cell.occupant.anchorX != -1) {
			// Any part of a multi-cell structure redirects to its anchor, so the whole footprint
			// is cleared.
			cell = this.tiles[cell.occupant.anchorY][cell.occupant.anchorX];
		}

		Plot plot = cell.getTerrain();
		// The owning unit's type takes priority over the cell's terrain when choosing the
		// footprint.
		if (cell.findOwnerAt() != null) {
			plot = cell.findOwnerAt().getType();
		}

		if (plot != null) {
			// Walks the same footprint formula as placeTile, with the anchor at the bottom-right.
			for (int row = 0; row < plot.grid.length; ++row) {
				for (int col = 0; col < plot.grid[row].length; ++col) {
					int partX = cell.x - (plot.grid[row].length - 1) + col;
					int partY = cell.y - (plot.grid.length - 1) + row;
					Cell part = this.tiles[partY][partX];
					// Anchor objects are dropped from the objects list before their cells are
					// cleared.
					if (part.occupant != null && part.occupant.anchorUnit != null) {
						this.objects.removeElement(part.occupant.anchorUnit);
					}

					// A cell that holds a unit is cleared through the unit's remove, and any other
					// cell is reset directly.
					GridCell object = part.getUnit();
					if (object != null) {
						object.remove();
					} else {
						part.reset();
					}

					// If the cell is left empty, the effect pushed at placement time is popped
					// back. For example, grass covered by a building reappears.
					if (part.getTerrainId() == -1 && part.getEffectCount() > 0) {
						short[] effect = part.getFirstEffect();
						part.setTerrain(effect[0], effect[1]);
						part.popEffect();
					}
				}
			}

			// The second pass runs only after every part is restored, so flag 256 cells refresh
			// against their final neighbours.
			for (int row = 0; row < plot.grid.length; ++row) {
				for (int col = 0; col < plot.grid[row].length; ++col) {
					int partX = cell.x - (plot.grid[row].length - 1) + col;
					int partY = cell.y - (plot.grid.length - 1) + row;
					Cell part = this.tiles[partY][partX];
					if (part.getTerrain() != null && part.getTerrain().hasFlag(256)) {
						part.refresh();
					}
				}
			}
		} else {
			// Without a plot, only this one cell is cleared, with the same rules as in the loop
			// above.
			if (cell.occupant != null && cell.occupant.anchorUnit != null) {
				this.objects.removeElement(cell.occupant.anchorUnit);
			}

			GridCell object = cell.getUnit();
			if (object != null) {
				object.remove();
			} else {
				cell.reset();
			}

			if (cell.getTerrainId() == -1 && cell.getEffectCount() > 0) {
				short[] effect = cell.getFirstEffect();
				cell.setTerrain(effect[0], effect[1]);
				cell.popEffect();
			}
		}

		cell.updateSpreadLinks();
		// Counters are reset only outside batch updates.
		if (!this.batchUpdate) {
			this.resetCounters();
		}
	}

	/**
	 * Reads the layout written by save, in the same order: four bound bytes, every cell in
	 * row-major order, then an object count and objects, then a marker count and markers. The
	 * cells must already exist, and rebuild is the method that relinks cells, objects and markers.
	 */
	public final void load(InputStream stream) throws IOException {
		try {
			this.batchUpdate = true;
			this.minX = StreamUtil.readBytes(stream, 1)[0];
			this.minY = StreamUtil.readBytes(stream, 1)[0];
			this.maxX = StreamUtil.readBytes(stream, 1)[0];
			this.maxY = StreamUtil.readBytes(stream, 1)[0];

			for (int row = 0; row < this.tiles.length; ++row) {
				for (int col = 0; col < this.tiles[row].length; ++col) {
					this.tiles[row][col].load(stream);
				}
			}

			this.objects = new Vector();
			short objectCount = StreamUtil.readShort(stream);

			for (int index = 0; index < objectCount; ++index) {
				GridCell object = new GridCell();
				object.load(stream);
				this.objects.addElement(object);
			}

			this.markers = new Vector();
			short markerCount = StreamUtil.readShort(stream);

			for (int index = 0; index < markerCount; ++index) {
				FarmPlot marker = new FarmPlot();
				marker.load(stream);
				this.markers.addElement(marker);
			}

		} finally {
			this.batchUpdate = false;
		}
	}

	/**
	 * The bounds are written as their low 8 bits and the counts as shorts. Cells go row by row,
	 * matching the order load reads them.
	 */
	public final void save(OutputStream stream) throws IOException {
		stream.write((byte) this.minX);
		stream.write((byte) this.minY);
		stream.write((byte) this.maxX);
		stream.write((byte) this.maxY);

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				this.tiles[row][col].save(stream);
			}
		}

		StreamUtil.writeShort(stream, (short) this.objects.size());

		for (int index = 0; index < this.objects.size(); ++index) {
			((GridCell) this.objects.elementAt(index)).save(stream);
		}

		StreamUtil.writeShort(stream, (short) this.markers.size());

		for (int index = 0; index < this.markers.size(); ++index) {
			((FarmPlot) this.markers.elementAt(index)).save(stream);
		}

	}

	public final int[] parseLayout(String data) {
		int[] size = new int[2];
		this.batchUpdate = true;

		try {
			String[] lines = StringUtil.split(data, "\n", true);
			GameState.applyMapHeader(lines[0]);
			String[] rows = StringUtil.split(lines[1], "\t", true);
			Vector pending = new Vector();
			for (int line = lines.length - 1; line > 0; --line) {
				rows = StringUtil.split(lines[line], "\t");
				for (int row = 0; row < rows.length; ++row) {
					String[] entries = StringUtil.split(rows[row], ",");
					for (int col = 0; col < entries.length; ++col) {
						String[] values = StringUtil.split(entries[col], "&");
						short plotId = Short.parseShort(values[0]);
						short level = Short.parseShort(values[1]);
						Plot plot = null;
						// Negative plot ids leave the cell untouched.
						if (plotId >= 0) {
							plot = this.game.plots[plotId];
						}

						if (plot != null) {
							Cell cell = this.tiles[row][col];
							// Plots with rate 18 do not change terrain. Their level becomes the
							// cell's area id (lockedArea).
							if (plot.rate == 18) {
								cell.lockedArea = level;
							} else {
								if (cell.getTerrain() != null) {
									cell.pushEffect(cell.getTerrainId(), cell.getLevel());
								}

								cell.setTerrain(plotId, level);
							}
						}
					}
				}
			}

			for (int index = 0; index < pending.size(); ++index) {
				Cell cell = (Cell) ((Object[]) pending.elementAt(index))[0];
				if (cell.getUnit() != null) {
					this.clearTile(cell);
				}

				if (this.inRect(cell.x + 1, cell.y) && this.inRect(cell.x - 1, cell.y) && this.inRect(cell.x, cell.y + 1)) {
					this.inRect(cell.x, cell.y - 1);
				}
			}

			size[0] = StringUtil.split(rows[0], ",").length;
			size[1] = rows.length;
		} finally {
			this.batchUpdate = false;
		}

		return size;
	}

	/**
	 * Searches with no preferred first direction and no retry.
	 */
	public final int[][][] computePath(int startX, int startY, int goalX, int goalY, int left, int top, int right, int bottom) {
		return this.computePathChecked(startX, startY, goalX, goalY, left, top, right, bottom, -1, false);
	}

	/**
	 * The mode, the ignored cell and penaltyFlag must be set just before this call, because the
	 * finally block resets them and they last for one search only.
	 */
	public final int[][][] computePathChecked(int startX, int startY, int goalX, int goalY, int left, int top, int right, int bottom, int direction, boolean fallback) {
		int[][][] result = null;

		try {
			result = this.computeReach(startX, startY, goalX, goalY, left, top, right, bottom, direction);
			// 経路が見つからない場合は探索モードを変えて再探索する
			if (fallback && goalX != -1 && goalY != -1 && GameState.buildPath(result, goalX, goalY) == null) {
				// The retry keeps the same ignored cell and penalty setting and only loosens
				// terrain through mode 1.
				this.searchMode = 1;
				result = this.computeReach(startX, startY, goalX, goalY, left, top, right, bottom, direction);
			}
		} finally {
			this.searchMode = 0;
			this.ignoreX = -1;
			this.ignoreY = -1;
			this.penaltyFlag = false;
		}

		return result;
	}

	/**
	 * Only plots with flag 256 connect. Each direction whose neighbour has different terrain, or
	 * is off-grid, sets bit 1 << dir. For example, bits 0b0011 give 2.
	 */
	public final int getConnectionMask(int x, int y, int plotId) {
		if (this.tiles[y][x] != null) {
			Plot plot = this.game.plots[plotId];
			if (!plot.hasFlag(256)) {
				return -1;
			} else {
				int bits = 0;

				for (int dir = 0; dir < GameState.cellOffsets.length; ++dir) {
					int neighborX = GameState.cellOffsets[dir][0] + x;
					int neighborY = GameState.cellOffsets[dir][1] + y;
					if (plot.index != (this.isValidCoord(neighborX, neighborY) && this.isValidCoord(neighborX, neighborY) ? this.tiles[neighborY][neighborX].getTerrainId() : -1)) {
						bits |= 1 << dir;
					}
				}

				// With no differing neighbour, 15 is returned in place of bits - 1.
				if (bits == 0) {
					return 15;
				} else {
					return bits - 1;
				}
			}
		} else {
			return 0;
		}
	}

	/**
	 * Takes the bounding box of the cells in areaId and returns its midpoint cell, which can lie
	 * outside an irregular area.
	 */
	public final Cell findCenterTile(int areaId) {
		Cell bottom = null;
		Cell left = null;
		Cell top = null;
		Cell right = null;

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				Cell cell = this.tiles[row][col];
				if (cell.lockedArea == areaId) {
					if (left == null) {
						left = cell;
					} else if (cell.x < left.x) {
						left = cell;
					}

					if (right == null) {
						right = cell;
					} else if (cell.x > right.x) {
						right = cell;
					}

					if (top == null) {
						top = cell;
					} else if (cell.y < top.y) {
						top = cell;
					}

					if (bottom == null || cell.y > bottom.y) {
						bottom = cell;
					}
				}
			}
		}

		if (left != null && top != null && right != null && bottom != null) {
			// Integer division rounds toward the top and left. For example, rows 3 to 8 give 3 + 2
			// = 5.
			int centerY = top.y + (bottom.y - top.y) / 2;
			int centerX = left.x + (right.x - left.x) / 2;
			return this.tiles[centerY][centerX];
		} else {
			return null;
		}
	}

	public final void refreshLayout() {
		recomputeLayout(false);
	}

	/**
	 * Does nothing unless the cell has a marker. Otherwise it clears linkedIndex, clears the tile
	 * and then removes the marker.
	 */
	public final void clearTileAndMarker(Cell cell) {
		if (cell.farmPlot != null) {
			cell.linkedIndex = -1;
			this.clearTile(cell);
			this.removeMarker(cell);
		}

	}

	/**
	 * 開始地点から移動可能な場所をすべて調べる
	 */
	public final int[][][] computeReachable(int startX, int startY) {
		// 横幅を取得
		int width = this.getColumnCount();
		// 縦幅を取得
		int height = this.tiles.length;
		// This shares the cache with computeReach, and it resets only g, the position, the
		// predecessor and the visited flag.
		if (this.searchCache == null) {
			this.searchCache = new int[height][width][8];
		}

		int[][][] cacheData = this.searchCache;

		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int[] state = cacheData[y][x];
				state[0] = Integer.MAX_VALUE;
				state[2] = x;
				state[3] = y;
				state[4] = -1;
				state[5] = -1;
				state[6] = 0;
			}
		}

		// 開始地点を探索済みにする
		cacheData[startY][startX][0] = 0;
		// The start is marked visited at once so it is never queued again.
		cacheData[startY][startX][6] = 1;
		this.queueHead = 0;
		this.searchQueue[this.queueHead] = cacheData[startY][startX];
		this.queueSize = 1;
		// Only the usable rectangle is explored, not the whole grid.
		int[] bounds = new int[] { this.minX, this.minY, this.maxX, this.maxY };

		int step = 1;
		// 一歩ずつ範囲を広げて探索する
		while (this.queueSize > 0) {
			// Taking a snapshot of queueSize processes one ring per pass, so every cell in ring n
			// gets cost n * 10. For example, a cell two steps away gets 20.
			int count = this.queueSize;

			for (int index = 0; index < count; ++index) {
				int[] current = this.searchQueue[this.queueHead];
				this.queueHead = (this.queueHead + 1) % this.searchQueue.length;
				--this.queueSize;
				GridCell currentObject = this.tiles[current[3]][current[2]].findUnit();

				for (int dir = 0; dir < GameState.cellOffsets.length; ++dir) {
					int nextX = current[2] + GameState.cellOffsets[dir][0];
					int nextY = current[3] + GameState.cellOffsets[dir][1];
					if (nextX >= bounds[0] && bounds[2] >= nextX && nextY >= bounds[1] && bounds[3] >= nextY) {
						int[] next = cacheData[nextY][nextX];
						// A cell is marked visited even when it is rejected, so it is tested only
						// once, from the first neighbour that reaches it.
						if (next[6] != 1) {
							Cell nextCell = this.tiles[nextY][nextX];
							Plot plot = nextCell.getTerrain();

							// The ignored cell or any non-building cell can be entered. A building
							// cell can be entered only from a cell of the same unit.
							boolean reachable = this.ignoreX == nextX && this.ignoreY == nextY || !nextCell.isBuilding();

							if (!reachable && currentObject != null && nextCell.findUnit() == currentObject) {
								reachable = true;
							}

							// Terrain with flag 4 outside any locked area is still required, and
							// this overrides both rules above.
							if (plot == null || !plot.hasFlag(4) || nextCell.lockedArea != -1) {
								reachable = false;
							}

							if (reachable) {
								next[4] = current[2];
								next[5] = current[3];
								next[0] = step * 10;
								next[6] = 1;
								this.searchQueue[(this.queueHead + this.queueSize) % this.searchQueue.length] = next;
								++this.queueSize;
							} else {
								next[6] = 1;
							}
						}
					}
				}
			}

			++step;
			if (step >= Integer.MAX_VALUE) {
				break;
			}
		}

		if (!this.tiles[startY][startX].hasFlag(4)) {
			this.searchCache[startY][startX][0] = Integer.MAX_VALUE;
		}

		return cacheData;
	}

	/**
	 * Rebuilds each event's groups as the distinct positions of objects whose plot has a
	 * workerCount other than -1. Each non-empty event then keeps at least one object with flag bit
	 * 2, setting it on the first group's object when none has it.
	 */
	public final void updateGroups() {
		for (int index = 0; index < this.game.events.length; ++index) {
			if (this.game.events[index] != null) {
				this.game.events[index].groups.removeAllElements();
			}
		}

		for (int index = 0; index < this.objects.size(); ++index) {
			GridCell object = (GridCell) this.objects.elementAt(index);
			Plot plot = object.getType();
			if (plot != null && plot.workerCount != -1) {
				Event event = this.game.events[plot.workerCount];
				int posX = object.posX;
				int posY = object.posY;
				int entry = 0;

				// 同じ座標が登録されていなければ追加する
				while (true) {
					// Linear scan: the position is appended only when no equal entry was found.
					if (entry >= event.groups.size()) {
						event.groups.addElement(new int[] { posX, posY });
						break;
					}

					int[] position = (int[]) event.groups.elementAt(entry);
					if (position[0] == posX && position[1] == posY) {
						break;
					}

					++entry;
				}
			}
		}

		for (int index = 0; index < this.game.events.length; ++index) {
			if (this.game.events[index] != null) {
				boolean flagged = false;

				for (int entry = 0; entry < this.game.events[index].groups.size(); ++entry) {
					int[] position = (int[]) this.game.events[index].groups.elementAt(entry);
					if (this.isValidCoord(position[0], position[1]) && BitUtil.isSet(this.tiles[position[1]][position[0]].getUnit().flags, 2)) {
						flagged = true;
						break;
					}
				}

				// Only events with no flagged member have their first entry flagged.
				if (!flagged && this.game.events[index].groups.size() != 0) {
					int[] first = (int[]) this.game.events[index].groups.firstElement();
					if (this.isValidCoord(first[0], first[1])) {
						GridCell object = this.tiles[first[1]][first[0]].getUnit();
						object.flags = BitUtil.add(object.flags, 2);
					}
				}
			}
		}

	}

	/**
	 * Both links are cut before removeWorker runs.
	 */
	public final void removeMarker(Cell cell) {
		// The marker is detached from the cell and dropped from the list. Cells without a marker,
		// and a null cell, are ignored.
		if (cell != null && cell.farmPlot != null) {
			FarmPlot marker = cell.farmPlot;
			marker.cell = null;
			cell.farmPlot = null;
			marker.removeWorker();
			this.markers.removeElement(marker);
		}

	}

	public final boolean inRect(int x, int y) {
		return this.minY <= y && y <= this.maxY && this.minX <= x && x <= this.maxX;
	}

	public final void resetCounters() {
		for (int index = 0; index < this.counters.length; ++index) {
			this.counters[index] = 0;
		}

	}

	/**
	 * The terrain id and level are read once first, so clearing the given cell does not change
	 * what matches. The given cell is cleared too.
	 */
	public final void clearMatching(Cell cell) {
		int terrainId = cell.getTerrainId();
		int level = cell.getLevel();

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				if (this.tiles[row][col].getTerrainId() == terrainId && this.tiles[row][col].getLevel() == level) {
					// Each clear runs as a batch, so clearTile skips resetCounters, and the
					// renderer is invalidated once at the end.
					this.batchUpdate = true;
					this.clearTile(this.tiles[row][col]);
					this.batchUpdate = false;
				}
			}
		}

		this.game.mapRenderer.invalidate();
	}

	/**
	 * Checks against each row's own length, not a fixed width.
	 */
	public final boolean isValidCoord(int x, int y) {
		return y >= 0 && y < this.tiles.length && x >= 0 && x < this.tiles[y].length;
	}

	public final int getColumnCount() {
		return this.tiles.length > 0 ? this.tiles[0].length : 0;
	}

	/**
	 * Returns the anchor's object only for cells that point at an anchor. The anchor cell itself
	 * and unlinked cells give null.
	 */
	public final GridCell getObjectAt(int x, int y) {
		GridCell object = null;
		Cell cell = this.tiles[y][x];
		if (cell.occupant != null && cell.occupant.anchorX != -1) {
			Cell anchor = this.tiles[cell.occupant.anchorY][cell.occupant.anchorX];
			if (anchor.occupant != null) {
				object = anchor.occupant.anchorUnit;
			}

			return object;
		} else {
			return null;
		}
	}

	public final int getRowCount() {
		return this.tiles.length;
	}

	/**
	 * Relinks cells, then objects, then markers, then recomputes the layout without rebuilding
	 * markers so the restored ones survive.
	 */
	public final void rebuild() {
		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				this.tiles[row][col].linkUnits();
			}
		}

		for (int index = 0; index < this.objects.size(); ++index) {
			((GridCell) this.objects.elementAt(index)).resolveLinks();
		}

		for (int index = 0; index < this.markers.size(); ++index) {
			((FarmPlot) this.markers.elementAt(index)).restoreLinks();
		}

		this.recomputeLayout(true);
	}

	/**
	 * Skipped while batchUpdate is set. Objects in locked areas are not counted. Each object's
	 * ordinal becomes its 1-based position among objects of its type, in list order.
	 */
	public final void updateTypeCounts() {
		if (!this.batchUpdate) {
			// For example, objects with types A, B, A get ordinals 1, 1, 2.
			if (this.typeCounts == null) {
				this.typeCounts = new int[this.game.plots.length];
			}

			for (int index = 0; index < this.typeCounts.length; ++index) {
				this.typeCounts[index] = 0;
			}

			for (int index = 0; index < this.objects.size(); ++index) {
				GridCell object = (GridCell) this.objects.elementAt(index);
				if (object.getTile().lockedArea == -1) {
					int typeId = object.getTypeId();
					if (typeId != -1) {
						this.typeCounts[typeId]++;
						object.ordinal = this.typeCounts[typeId];
					}
				}
			}

		}
	}

	public final void clearCrops() {
		for (int index = 0; index < this.markers.size(); ++index) {
			((FarmPlot) this.markers.elementAt(index)).clearCrop();
		}

	}

	// 開放済みの土地に隣接する区画を開拓可能にする
	public final void checkExpansionAvailable() {
		// Every locked cell whose area policy is still in phase 0 is checked against its
		// neighbours. A neighbour with terrain that is not locked moves that area to phase 1.
		boolean found = false;

		for (int row = 0; row < this.tiles.length; ++row) {
			for (int col = 0; col < this.tiles[row].length; ++col) {
				if (this.tiles[row][col] != null && this.tiles[row][col].lockedArea != -1 && this.game.policies[this.tiles[row][col].lockedArea].phase == 0) {
					for (int dir = 0; dir < GameState.cellOffsets.length; ++dir) {
						int neighborX = GameState.cellOffsets[dir][0] + col;
						int neighborY = GameState.cellOffsets[dir][1] + row;
						if (this.isValidCoord(neighborX, neighborY) && this.tiles[neighborY][neighborX] != null
								&& this.tiles[neighborY][neighborX].getTerrain() != null && this.tiles[neighborY][neighborX].lockedArea == -1) {
							this.game.policies[this.tiles[row][col].lockedArea].setPhase(1);
							found = true;
							// The break only ends this cell's direction loop, and the scan goes on
							// with the other cells.
							break;
						}
					}
				}
			}
		}

		// One message is added per call, however many areas changed.
		if (found) {
			this.game.addMessage(0, TextUtil.convert("周囲に開拓できる土地があります"), 40, -1);
		}
	}

	/**
	 * Does what queueSeasonBonusAction does for every object, and always queues when the bonus is
	 * nonzero.
	 */
	public final void queueSeasonBonusActions() {
		int season = this.game.phase();

		for (int index = 0; index < this.game.tileMap.objects.size(); ++index) {
			GridCell object = (GridCell) this.game.tileMap.objects.elementAt(index);
			int bonus = 0;
			if (season == 0) {
				bonus = object.sumTBonus();
			} else if (season == 1) {
				bonus = object.sumUBonus();
			} else if (season == 2) {
				bonus = object.sumVBonus();
			} else if (season == 3) {
				bonus = object.sumWBonus();
			}

			if (bonus != 0) {
				object.queueAction3();
			}
		}

	}

	/**
	 * Runs checkUnlock on each object in list order.
	 */
	public final void updateObjects() {
		for (int index = 0; index < this.objects.size(); ++index) {
			((GridCell) this.objects.elementAt(index)).checkUnlock();
		}

	}
}
