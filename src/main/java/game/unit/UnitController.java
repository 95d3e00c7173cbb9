/*
 * Drives each farm unit one tick at a time. tick places an off-map unit, then either moves it a
 * step along its route or, once the route is empty, chooses in order among leaving, field work, a
 * visit and finding a job. Jobs plan routes with walkTo, and the work and visit handlers list the
 * unit in its target's linkedObjects while they last. All units share the GameState from the first
 * constructor call. save writes links as list indices and load keeps them as indices, so
 * restoreLinks must run after every unit is loaded and the map is rebuilt.
 */
package game.unit;

import app.game.GameState;
import game.model.Unit;
import game.model.Villager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteData;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.IndexedList;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

/**
 * A person or vehicle on the farm map: a worker (kind 2) that tills, sows and harvests the fields
 * (around its home building, if it has one) or, a robot, works the fields around it at once, a
 * visitor (kind 1, a tour member when flagged 128) that walks to a building, stays there a while
 * and leaves the map, or a vehicle (kind 0) that drives the goods sold off the farm from its
 * parking.
 */
public final class UnitController {
	/**
	 * Set by the first constructor call and shared by all units.
	 */
	private static GameState game;
	/**
	 * Ticks a visitor stays inside the building it walked to.
	 */
	private static final int VISIT_TICKS = 100;

	/**
	 * Bits: 128 tour member, 256 not yet arrived, 512 leaving the map, 4096 working a field, 16384
	 * inside a building.
	 */
	public int statusFlags;
	/**
	 * 0 on duty as staff, 3 visitor; set by setMode.
	 */
	public int mode;
	/**
	 * 0 idle, 1 walking to its job, 2 inside a building, 3 working a field.
	 */
	public int state;
	public GridCell target;
	public FarmPlot workPlot;
	/**
	 * The tiles still to walk, each {x, y}; null or empty while standing.
	 */
	public IndexedList route;
	public GridCell homeCell;
	public UnitController owner;
	public int unitId;
	public int leaderId;
	public Vector children;
	public int screenX;
	public int screenY;
	public int tileX = -1;
	public int tileY = -1;
	/**
	 * The last step's direction, an index into GameState.dirOffsetsB.
	 */
	public int facing;
	public int queuePosition = -1;
	public int targetTypeId = -1;
	/**
	 * The index of this unit's villager in game.villagers.
	 */
	public int villagerIndex;
	public int rank;
	public int value;
	public int status;
	/**
	 * How many entries of bounds hold the figure as the map last drew it, {1, index, depth, pose,
	 * frame, x, y} as in GameState.paintLayer; 0 while the unit is off the map.
	 */
	public int boundsCount;
	public int[][] bounds;
	/**
	 * Indices into game.units of the gear this unit carries, or null.
	 */
	public int[] gearIds;
	private int kind;
	private int workTicks;
	/**
	 * Saved indices of target, workPlot, homeCell and owner, and of the children, for restoreLinks.
	 */
	private int[] links;
	private int[] childLinks;

	/**
	 * For load only.
	 */
	public UnitController() {
		if (game == null) {
			game = GameState.getInstance();
		}
	}

	/**
	 * A new unit starts off the map as a visitor (mode 3) with an id one above every listed unit.
	 */
	public UnitController(int kind, int villagerIdx) {
		// The id scan gives one above the highest listed id: with listed ids 3 and 7 the new unit
		// gets 8, and with an empty list it gets 0.
		this();
		this.kind = kind;
		villagerIndex = villagerIdx;
		mode = 3;
		for (int i = 0; i < game.visitors.size(); i++) {
			UnitController other = (UnitController) game.visitors.elementAt(i);
			if (other.unitId >= unitId) {
				unitId = other.unitId + 1;
			}
		}
	}

	/**
	 * One frame. A unit not yet arrived waits. Off the map it appears at home or at the first
	 * waypoint. Then it walks one step, or, standing, leaves, works, visits or looks for a job.
	 */
	public final void tick() {
		// A unit not yet arrived skips everything, including placement on the map.
		if (BitUtil.isSet(statusFlags, 256)) {
			return;
		}
		if (tileX == -1) {
			// Home cell first, else the first waypoint; the 30 and 15 offsets put the screen point
			// at the tile's centre, the same point step aims for.
			int[] at = homeCell != null ? new int[] { homeCell.posX, homeCell.posY } : game.tileMap.waypointCoords[0];
			tileX = at[0];
			tileY = at[1];
			screenX = game.tileMap.tiles[tileY][tileX].screenX + 30;
			screenY = game.tileMap.tiles[tileY][tileX].screenY + 15;
		}
		// A route with tiles left always wins, so the unit finishes walking before its job logic
		// runs again.
		if (!isReady()) {
			step();
		} else if (BitUtil.isSet(statusFlags, 512)) {
			leave();
		} else if (workPlot != null) {
			work();
		} else if (target != null) {
			visit();
		} else {
			findJob();
		}
	}

	/**
	 * Moves 2 px across and 1 px down or up toward the next tile's centre, so an isometric step of
	 * 30 by 15 takes 15 ticks; on the centre the unit stands on that tile.
	 */
	private void step() {
		int[] next = (int[]) route.items[0];
		// The last matching direction wins; if no offset matches, the previous facing stays.
		for (int d = 0; d < GameState.dirOffsetsB.length; d++) {
			if (GameState.dirOffsetsB[d][0] == next[0] - tileX && GameState.dirOffsetsB[d][1] == next[1] - tileY) {
				facing = d;
			}
		}
		Cell cell = game.tileMap.tiles[next[1]][next[0]];
		// Clamped per tick, so a step 30 pixels across and 15 down takes 15 ticks at 2 and 1
		// pixels, and both axes arrive together.
		screenX += GameState.clamp(cell.screenX + 30 - screenX, -2, 2);
		screenY += GameState.clamp(cell.screenY + 15 - screenY, -1, 1);
		// The tile changes only on exact arrival, so tileX and tileY lag behind the drawn position
		// while walking.
		if (screenX == cell.screenX + 30 && screenY == cell.screenY + 15) {
			tileX = next[0];
			tileY = next[1];
			route.removeAt(0);
		}
	}

	/**
	 * Returns false when no path leads to (x, y).
	 */
	private boolean walkTo(int x, int y) {
		// buildPath gives null when no way is found; otherwise the new route replaces any old one
		// and sets state 1.
		int[][] path = GameState.buildPath(game.tileMap.computePathChecked(tileX, tileY, x, y, -1, -1, -1, -1, facing, true), x, y);
		if (path == null) {
			return false;
		}
		route = new IndexedList();
		for (int i = 0; i < path.length; i++) {
			route.add(path[i]);
		}
		state = 1;
		refreshState();
		return true;
	}

	/**
	 * On its field the worker tills an idle plot (stage 2 to 3) and counts the plot's ticks in the
	 * stages that need hands (3 tilling, 4 sowing, 7 harvesting); at the stage time the plot moves
	 * on. A robot works the fields around it at once instead. A plot that no longer needs hands lets
	 * the worker go.
	 */
	private void work() {
		// Not on the plot yet: plan a walk there, or give up the plot when there is no way; either
		// way this tick ends.
		if (tileX != workPlot.cell.x || tileY != workPlot.cell.y) {
			if (!walkTo(workPlot.cell.x, workPlot.cell.y)) {
				workPlot.removeWorker();
			}
			return;
		}
		// First tick on the plot: the unit registers on the plot's cell and sets flag 4096, once
		// only.
		if (state != 3) {
			state = 3;
			statusFlags = BitUtil.add(statusFlags, 4096);
			target = workPlot.getCell();
			target.linkedObjects.add(this);
			targetTypeId = target.getTypeId();
			refreshState();
		}
		// Portrait -2 marks a robot.
		if (getVillager().portrait == -2) {
			workAround();
		} else if (workPlot.stage == 2) {
			workPlot.advanceState(1);
		} else if (workPlot.stage == 3 || workPlot.stage == 4 || workPlot.stage == 7) {
			// ticks counts the ticks the worker stands there: a stage time of 40 advances the plot
			// on the 40th tick.
			if (++workPlot.ticks >= workPlot.getStageTime()) {
				workPlot.advanceState(1);
			}
		}
		// Leaving stage 7 already released this unit through setStage(2); a robot is done at once.
		if (workPlot != null && (getVillager().portrait == -2 || workPlot.stage != 3 && workPlot.stage != 4 && workPlot.stage != 7)) {
			workPlot.removeWorker();
		}
	}

	/**
	 * A robot (portrait -2) works the fields of its villager's stage, as Villager's tips say: 4 sows
	 * (an idle field in season and a tilled one too), 5 waters, 6 weeds, 7 harvests.
	 */
	private boolean worksOn(FarmPlot plot) {
		int stage = getVillager().stage;
		// A robot of stage 4 also takes a plot at stage 3, or a plot at stage 2 whose flag for the
		// current phase is set; robots of other stages take only plots of their own stage.
		return plot.stage == stage || stage == 4 && (plot.stage == 3 || plot.stage == 2 && plot.hasFlag(game.phase()));
	}

	/**
	 * On its field a robot works every field around it (within a tile) at once: each moves on past
	 * the robot's stage, a harvested one is sold.
	 */
	private void workAround() {
		for (int i = 0; i < game.tileMap.markers.size(); i++) {
			FarmPlot plot = (FarmPlot) game.tileMap.markers.elementAt(i);
			// Skips plots with no cell, plots in a locked area, plots with no crop and plots of
			// worker buildings.
			if (plot.cell == null || plot.cell.lockedArea != -1 || plot.player == null || plot.player.recordKey != -1) continue;
			if (Math.abs(plot.cell.x - tileX) > 1 || Math.abs(plot.cell.y - tileY) > 1) continue;
			// Repeats while the plot still matches: a stage-4 robot moves an in-season idle plot
			// from 2 to 3, then 4, and stops at 5.
			while (worksOn(plot)) {
				plot.advanceState(1);
			}
		}
	}

	/**
	 * A visitor inside its building for VISIT_TICKS; a tour leader then logs the visit with the
	 * squad. Afterwards the visitor leaves the map.
	 */
	private void visit() {
		if (tileX != target.posX || tileY != target.posY) {
			// With no way to the building the visitor becomes a leaver rather than trying again.
			if (!walkTo(target.posX, target.posY)) {
				target = null;
				statusFlags = BitUtil.add(statusFlags, 512);
			}
			return;
		}
		if (state != 2) {
			state = 2;
			statusFlags = BitUtil.add(statusFlags, 16384);
			target.linkedObjects.add(this);
			targetTypeId = target.getTypeId();
			refreshState();
		}
		// workTicks counts from 0 after resetTargetState, so the stay lasts VISIT_TICKS, 100
		// ticks.
		if (++workTicks >= VISIT_TICKS) {
			// Only the leader, which has no owner, logs the visit, so a group counts once.
			if (owner == null && BitUtil.isSet(statusFlags, 128) && game.squad != null) {
				game.squad.logVisit(target);
			}
			target.linkedObjects.removeUnit(this);
			target = null;
			resetTargetState();
			clearState();
			statusFlags = BitUtil.clearBit(statusFlags, 16384);
			// The leaving flag replaces the inside flag, so the next standing tick goes to leave.
			statusFlags = BitUtil.add(statusFlags, 512);
			refreshState();
		}
	}

	/**
	 * A tour member follows its leader. A worker on duty takes a plot that needs hands: idle in a
	 * season its crop grows in, or tilling, sowing or harvesting; a robot, one of its stage
	 * (worksOn). Standing on the plot it worked, it takes the next such plot after that one in
	 * the map's list, round the list, so that each gets its turn; elsewhere (come onto the farm,
	 * at home), the nearest. Staff with a home
	 * building look within 2 tiles of it, staff without one over the whole farm; plots of worker
	 * buildings (crop recordKey not -1) are not fields. An animal (its villager keyed to a crop)
	 * tends only the plot of its own shed. A visitor picks a random finished building in open
	 * land, or leaves when there is none. A vehicle carries the goods sold off the farm.
	 */
	private void findJob() {
		if (owner != null) {
			// Members follow the leader: they leave when it leaves, else they take its target,
			// which alone sends them to visit.
			if (BitUtil.isSet(owner.statusFlags, 512)) {
				statusFlags = BitUtil.add(statusFlags, 512);
			} else {
				target = owner.target;
			}
		} else if (kind == 2) {
			// Only staff on duty (mode 0) look for field work.
			if (mode != 0) {
				return;
			}
			// A cost other than -1 marks an animal.
			boolean animal = getVillager().cost != -1;
			FarmPlot best = null;
			int bestDistance = Integer.MAX_VALUE;
			// indexOf gives -1 when the unit's tile holds no plot, so start is 0 and the scan
			// picks by distance; on a plot, start is the index after it.
			int start = game.tileMap.markers.indexOf(game.tileMap.tiles[tileY][tileX].farmPlot) + 1;
			for (int n = 0; n < game.tileMap.markers.size(); n++) {
				FarmPlot plot = (FarmPlot) game.tileMap.markers.elementAt((start + n) % game.tileMap.markers.size());
				if (plot.worker != null || plot.cell == null || plot.cell.lockedArea != -1 || plot.player == null) continue;
				// An animal takes only its shed's own plot; other workers skip plots whose crop
				// has a recordKey.
				if (animal ? homeCell == null || plot != homeCell.getOccupant() : plot.player.recordKey != -1) continue;
				if (homeCell != null && (Math.abs(plot.cell.x - homeCell.posX) > 2 || Math.abs(plot.cell.y - homeCell.posY) > 2)) continue;
				if (getVillager().portrait == -2 ? !worksOn(plot) : !(plot.stage == 2 && plot.hasFlag(game.phase())) && plot.stage != 3 && plot.stage != 4 && plot.stage != 7) continue;
				// On a plot, the score is the list order from start, so the next matching plot
				// wins; elsewhere it is Manhattan distance, so a plot 2 across and 3 up scores 5.
				// Ties keep the first plot found.
				int distance = start > 0 ? n : Math.abs(plot.cell.x - tileX) + Math.abs(plot.cell.y - tileY);
				if (distance < bestDistance) {
					best = plot;
					bestDistance = distance;
				}
			}
			if (best != null) {
				workPlot = best;
				// The plot records its worker so that other units skip it on their scans.
				best.setWorker(this);
				target = best.getCell();
			}
		} else if (kind == 1) {
			Vector open = new Vector();
			for (int i = 0; i < game.tileMap.objects.size(); i++) {
				GridCell object = (GridCell) game.tileMap.objects.elementAt(i);
				// Candidates are objects whose isBuilding is false and whose tile is outside any
				// locked area.
				if (!object.isBuilding() && object.getTile().lockedArea == -1) {
					open.addElement(object);
				}
			}
			if (open.size() == 0) {
				statusFlags = BitUtil.add(statusFlags, 512);
			} else {
				// A uniform pick among the candidates.
				target = (GridCell) open.elementAt(GameState.randomBelow(open.size()));
			}
		} else if (kind == 0 && homeCell != null) {
			// A vehicle with goods aboard (value, the pieces sold) takes them to the nearest way
			// off the farm, unloads there and drives back to its parking.
			int[] to = value > 0 ? nearestExit() : new int[] { homeCell.posX, homeCell.posY };
			// Arrival at the exit unloads by zeroing value, and the next standing tick heads home;
			// at home with nothing aboard it waits.
			if (tileX == to[0] && tileY == to[1]) {
				value = 0;
			} else {
				walkTo(to[0], to[1]);
			}
		}
	}

	/**
	 * The waypoint nearest to the unit's tile, {x, y}.
	 */
	private int[] nearestExit() {
		int[] exit = game.tileMap.waypointCoords[0];
		// Starts from waypoint 0 and takes a later one only when it is strictly nearer by
		// Manhattan distance, so ties keep the lower index.
		for (int i = 1; i < game.tileMap.waypointCoords.length; i++) {
			int[] way = game.tileMap.waypointCoords[i];
			if (Math.abs(way[0] - tileX) + Math.abs(way[1] - tileY) < Math.abs(exit[0] - tileX) + Math.abs(exit[1] - tileY)) {
				exit = way;
			}
		}
		return exit;
	}

	/**
	 * Drops the job, walks to the nearest waypoint and, there, leaves its leader and home and the
	 * unit list.
	 */
	private void leave() {
		// Drops the plot if the unit has one; otherwise it leaves the building it visited.
		if (workPlot != null) {
			workPlot.removeWorker();
		} else if (target != null) {
			target.linkedObjects.removeUnit(this);
			target = null;
		}
		int[] exit = nearestExit();
		// Still walking out: return and come back when the route is done; with no way out, the
		// unit leaves from where it stands.
		if ((tileX != exit[0] || tileY != exit[1]) && walkTo(exit[0], exit[1])) {
			return;
		}
		if (owner != null) {
			owner.release(this);
		}
		// Clears the home's attachment only while it still points at this unit.
		if (homeCell != null && homeCell.attachment == this) {
			homeCell.setAttachment(null);
		}
		game.removeUnit(this);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void resetTargetState() {
		workTicks = 0;
		queuePosition = -1;
		targetTypeId = -1;
	}

	public final void clearState() {
		state = 0;
	}

	/**
	 * The status icon shows what the unit is doing.
	 */
	public final void refreshState() {
		status = state;
	}

	/**
	 * Drops the tiles still to walk; a unit with a job plans its way again on the next tick.
	 */
	public final void clearQueue() {
		// Emptying keeps the list object, and isReady then reports true.
		if (route != null) {
			route.clear();
		}
	}

	/**
	 * True while the unit stands (no tiles left to walk).
	 */
	public final boolean isReady() {
		return route == null || route.size == 0;
	}

	/**
	 * A tour leader lets one member go.
	 */
	public final void release(UnitController member) {
		if (children != null) {
			children.removeElement(member);
		}
	}

	public final String getRankName(int rank) {
		return TextUtil.convert("Lv") + rank;
	}

	/**
	 * Two frames, switching every 8 animation ticks.
	 */
	public final int getStatusFrame() {
		// animTick 0 to 7 gives frame 0, 8 to 15 frame 1, and 16 frame 0 again.
		return game.animTick / 8 % 2;
	}

	public final Villager getVillager() {
		return game.villagers[villagerIndex];
	}

	public final Villager getStats() {
		return getVillager();
	}

	public final String getName() {
		return getVillager().getName();
	}

	public final int getStrength() {
		return withGear(getVillager().strength, 0);
	}

	public final int getAgility() {
		// Agility starts from the villager's charm.
		return withGear(getVillager().charm, 1);
	}

	public final int getIntellect() {
		return withGear(getVillager().intellect, 2);
	}

	public final int getStamina() {
		// Stamina and speed come from patience and speed alone, with no gear bonus.
		return GameState.clamp(getVillager().patience, 0, 999);
	}

	public final int getSpeed() {
		return GameState.clamp(getVillager().speed, 0, 999);
	}

	/**
	 * A villager stat plus the strength (0), agility (1) or wisdom (2) of each gear piece carried,
	 * within 0..999.
	 */
	private int withGear(int base, int stat) {
		for (int i = 0; gearIds != null && i < gearIds.length; i++) {
			Unit gear = game.units[gearIds[i]];
			// Any stat other than 0 and 1 adds wisdom; strength 998 plus gear 5 clamps to 999.
			base += stat == 0 ? gear.strength : stat == 1 ? gear.agility : gear.wisdom;
		}
		return GameState.clamp(base, 0, 999);
	}

	/**
	 * The figure's box {x, y, w, h} around its draw point, in the sheet, pose and frame Villager.drawIcon
	 * draws it with now.
	 */
	public final int[] getFigureBox() {
		Villager v = getVillager();
		// A robot uses portrait part 96, a fixed portrait uses part 57 of the main sprites, and
		// any other unit uses the body part for its facing.
		SpriteData icon = v.portrait == -2 ? game.portraitSprites.parts[96] : v.portrait != -1 ? game.sprites.parts[57] : game.bodySprites.parts[facing];
		// A fixed portrait is itself the frame; otherwise the frame cycles with animTick.
		short[] box = icon.getFrameInfo(v.portrait >= 0 ? v.portrait : game.animTick % icon.getFrameCount());
		return new int[] { box[0], box[1], box[2], box[3] };
	}

	/**
	 * On the map, at (x, y) in the given pose and frame.
	 */
	public final void draw(Graphics g, int x, int y, int pose, int frame) {
		render(g, x, y, pose, frame);
	}

	/**
	 * The unit's villager figure at (x, y) in the given pose and frame.
	 */
	public final void render(Graphics g, int x, int y, int pose, int frame) {
		getVillager().drawIcon(g, x, y, pose, frame);
	}

	/**
	 * Objects and plots are written as their indices in the map's lists, units as indices in
	 * game.visitors; -1 for none. The route and queue position are not kept.
	 */
	public final void save(OutputStream out) throws IOException {
		// Kind, mode, state and facing are written as single bytes; tile coordinates, list indices
		// and gear ids as shorts.
		out.write((byte) kind);
		StreamUtil.writeShort(out, (short) villagerIndex);
		out.write((byte) mode);
		out.write((byte) state);
		StreamUtil.writeInt(out, statusFlags);
		StreamUtil.writeShort(out, (short) tileX);
		StreamUtil.writeShort(out, (short) tileY);
		StreamUtil.writeInt(out, screenX);
		StreamUtil.writeInt(out, screenY);
		out.write((byte) facing);
		StreamUtil.writeShort(out, (short) targetTypeId);
		StreamUtil.writeInt(out, unitId);
		StreamUtil.writeInt(out, leaderId);
		StreamUtil.writeInt(out, rank);
		StreamUtil.writeInt(out, value);
		StreamUtil.writeInt(out, status);
		StreamUtil.writeInt(out, workTicks);
		StreamUtil.writeShort(out, (short) (gearIds == null ? -1 : gearIds.length));
		for (int i = 0; gearIds != null && i < gearIds.length; i++) {
			StreamUtil.writeShort(out, (short) gearIds[i]);
		}
		// indexOf gives -1 for null or an unlisted object, which restoreLinks reads back as no
		// link.
		StreamUtil.writeShort(out, (short) game.tileMap.objects.indexOf(target));
		StreamUtil.writeShort(out, (short) game.tileMap.markers.indexOf(workPlot));
		StreamUtil.writeShort(out, (short) game.tileMap.objects.indexOf(homeCell));
		StreamUtil.writeShort(out, (short) game.visitors.indexOf(owner));
		// A count of -1 tells a missing children list apart from an empty one.
		StreamUtil.writeShort(out, (short) (children == null ? -1 : children.size()));
		for (int i = 0; children != null && i < children.size(); i++) {
			StreamUtil.writeShort(out, (short) game.visitors.indexOf(children.elementAt(i)));
		}
	}

	/**
	 * Reads what save writes; the links stay indices until restoreLinks.
	 */
	public final void load(InputStream in) throws IOException {
		kind = StreamUtil.readByte(in);
		villagerIndex = StreamUtil.readShort(in);
		mode = StreamUtil.readByte(in);
		state = StreamUtil.readByte(in);
		statusFlags = StreamUtil.readInt(in);
		tileX = StreamUtil.readShort(in);
		tileY = StreamUtil.readShort(in);
		screenX = StreamUtil.readInt(in);
		screenY = StreamUtil.readInt(in);
		facing = StreamUtil.readByte(in);
		targetTypeId = StreamUtil.readShort(in);
		unitId = StreamUtil.readInt(in);
		leaderId = StreamUtil.readInt(in);
		rank = StreamUtil.readInt(in);
		value = StreamUtil.readInt(in);
		status = StreamUtil.readInt(in);
		workTicks = StreamUtil.readInt(in);
		int count = StreamUtil.readShort(in);
		// A count of -1 restores a null gear list.
		gearIds = count == -1 ? null : new int[count];
		for (int i = 0; i < count; i++) {
			gearIds[i] = StreamUtil.readShort(in);
		}
		// Four links in save's order: target, workPlot, homeCell, owner.
		links = new int[4];
		for (int i = 0; i < links.length; i++) {
			links[i] = StreamUtil.readShort(in);
		}
		count = StreamUtil.readShort(in);
		childLinks = count == -1 ? null : new int[count];
		for (int i = 0; i < count; i++) {
			childLinks[i] = StreamUtil.readShort(in);
		}
	}

	/**
	 * Call once after load, when the map is rebuilt and game.visitors holds the loaded units.
	 */
	public final void restoreLinks() {
		// elementAt needs every saved index to fit the rebuilt lists, so the lists must match
		// those at save time.
		target = links[0] == -1 ? null : (GridCell) game.tileMap.objects.elementAt(links[0]);
		workPlot = links[1] == -1 ? null : (FarmPlot) game.tileMap.markers.elementAt(links[1]);
		homeCell = links[2] == -1 ? null : (GridCell) game.tileMap.objects.elementAt(links[2]);
		owner = links[3] == -1 ? null : (UnitController) game.visitors.elementAt(links[3]);
		children = null;
		if (childLinks != null) {
			children = new Vector();
			for (int i = 0; i < childLinks.length; i++) {
				children.addElement(game.visitors.elementAt(childLinks[i]));
			}
		}
		// Dropped after use; from here on the unit holds only object links.
		links = null;
		childLinks = null;
	}
}
