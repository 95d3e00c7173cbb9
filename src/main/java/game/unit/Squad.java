/*
 * Builds and runs a group of visiting units for a Stage. The Stage constructor chooses villagers,
 * creates a UnitController for each, registers them in game.visitors and keeps them in units with
 * the leader at index 0. advanceTick counts down in phase 0 and then calls setPhase(1), which
 * attaches every member to the leader. logVisit records numbers from visited objects,
 * calcVisitScore scales them by the tour's tables, and save and load round-trip the squad through
 * indices into game.visitors and game.stages.
 */
package game.unit;

import app.game.GameState;
import game.model.Plot;
import game.model.Stage;
import game.model.Villager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.IndexedList;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

public final class Squad {
	/**
	 * Shared by all squads and filled by the first constructor call.
	 */
	private static GameState game;
	public Stage tour;
	/**
	 * Counts ticks within the current phase; setPhase resets it to 0.
	 */
	public int tick;
	/**
	 * advanceTick acts only on phase 0 and phase 4, and setPhase only on phase 1.
	 */
	public int phase;
	public Vector units;
	/**
	 * advanceTick keeps morale between -30 and 0.
	 */
	public int morale = -30;
	/**
	 * Ticks left in phase 0; getGaugeWidth turns it into a width.
	 */
	public int countdown = 200;
	/**
	 * Entries are {power, yield, type index} arrays added by logVisit.
	 */
	public Vector visitLog;
	public boolean finished;
	public static final String[] statusLabels = new String[]{
		TextUtil.convert("<0>\u6e96\u5099\u4e2d"),
		TextUtil.convert("<0>\u6e96\u5099\u4e2d"),
		TextUtil.convert("<0>\u958b\u50ac\u4e2d"),
		TextUtil.convert("<0>\u958b\u50ac\u4e2d"),
		TextUtil.convert("<0>\u958b\u50ac\u4e2d")};

	/**
	 * Leaves tour null; used before load fills the squad.
	 */
	public Squad() {
		if (game == null) {
			game = GameState.getInstance();
		}
		this.units = new Vector();
	}

	/**
	 * Building a squad immediately registers its units in game.visitors.
	 */
	public Squad(Stage stage) {
		if (game == null) {
			game = GameState.getInstance();
		}
		this.tour = stage;
		this.tick = 0;
		this.phase = 0;
		this.initUnits();
	}

	/**
	 * Without ready villagers, up to three villagers with flag 8 other than index 6 are taken,
	 * since the loop stops once the list passes two.
	 */
	private void initUnits() {
		this.units = new Vector();
		Vector selected = new Vector();
		if (selected.size() == 0) {
			selected = game.readyVillagers();
			if (selected.size() == 0) {
				for (int i = 0; i < game.villagers.length; ++i) {
					if (game.villagers[i] == null || !game.villagers[i].hasFlag(8) || game.villagers[i].index == 6) continue;
					selected.addElement(game.villagers[i]);
					if (selected.size() > 2) break;
				}
			}
		}
		// Flag 2048 replaces the candidates. With featuredIndex -1 it takes every villager with cost 0, 1
		// or 2; otherwise it takes only the villager at index featuredIndex.
		if (this.tour.hasFlag(2048)) {
			selected.removeAllElements();
			if (this.tour.featuredIndex == -1) {
				for (int i = 0; i < game.villagers.length; ++i) {
					if (game.villagers[i] == null || game.villagers[i].index == 6 || game.villagers[i].cost != 2 && game.villagers[i].cost != 0 && game.villagers[i].cost != 1) continue;
					selected.addElement(game.villagers[i]);
				}
			} else {
				for (int i = 0; i < game.villagers.length; ++i) {
					if (game.villagers[i] == null || game.villagers[i].index == 6 || i != this.tour.featuredIndex) continue;
					selected.addElement(game.villagers[i]);
				}
			}
		}
		// The picks are random and may repeat. One pick is reserved when the featured villager is not
		// working (working != 1), since that villager is added separately below.
		if (selected.size() > 0 && !this.tour.hasFlag(4)) {
			int count = this.tour.memberCount;
			// For example, memberCount 4 with a non-working featured villager gives three random
			// picks, then the featured unit and the leader, five units in all.
			if (this.tour.featuredIndex != -1 && game.villagers[this.tour.featuredIndex].working != 1) {
				--count;
			}
			int k = 0;
			while (k < count) {
				Villager v = (Villager) selected.elementAt(GameState.randomBelow(selected.size()));
				// Villagers with any cost other than -1 become unit type 2, the rest type 1.
				int unitType = v.cost != -1 ? 2 : 1;
				UnitController unit = new UnitController(unitType, v.index);
				game.visitors.addElement(unit);
				this.units.addElement(unit);
				// Every new unit gets flags 256 and 128; setPhase(1) later clears 256 on all of
				// them.
				unit.statusFlags = BitUtil.add(unit.statusFlags, 256);
				unit.statusFlags = BitUtil.add(unit.statusFlags, 128);
				++k;
			}
		}
		// The leader (villager 6) goes in at index 0, and setPhase treats the first element as
		// leader. With flag 4, the featured villager alone forms the squad.
		if (!this.tour.hasFlag(4)) {
			if (this.tour.featuredIndex != -1 && game.villagers[this.tour.featuredIndex].working != 1) {
				Villager featuredVillager = game.villagers[this.tour.featuredIndex];
				UnitController featuredUnit = new UnitController(1, featuredVillager.index);
				game.visitors.addElement(featuredUnit);
				this.units.addElement(featuredUnit);
				featuredUnit.statusFlags = BitUtil.add(featuredUnit.statusFlags, 256);
				featuredUnit.statusFlags = BitUtil.add(featuredUnit.statusFlags, 128);
			}
			Villager leaderVillager = game.villagers[6];
			UnitController leader = new UnitController(1, leaderVillager.index);
			game.visitors.addElement(leader);
			this.units.insertElementAt(leader, 0);
			leader.statusFlags = BitUtil.add(leader.statusFlags, 256);
			leader.statusFlags = BitUtil.add(leader.statusFlags, 128);
		} else {
			// With flag 4, featuredIndex must be a valid villager index, since it is used without
			// a -1 check.
			Villager soloVillager = game.villagers[this.tour.featuredIndex];
			UnitController soloUnit = new UnitController(1, soloVillager.index);
			game.visitors.addElement(soloUnit);
			this.units.addElement(soloUnit);
			soloUnit.statusFlags = BitUtil.add(soloUnit.statusFlags, 256);
			soloUnit.statusFlags = BitUtil.add(soloUnit.statusFlags, 128);
		}
		// Every unit starts with an empty route.
		for (int i = 0; i < this.units.size(); ++i) {
			((UnitController) this.units.elementAt(i)).route = new IndexedList();
		}
		this.visitLog = new Vector();
		this.finished = false;
	}

	public final void advanceTick() {
		// The modulo wraps tick to 0 at Integer.MAX_VALUE instead of overflowing.
		this.tick = (this.tick + 1) % Integer.MAX_VALUE;
		if (this.phase == 0) {
			// From -30, morale reaches 0 after 30 ticks; with the default countdown of 200, phase
			// 1 starts on the 200th tick.
			this.morale = GameState.min(this.morale + 1, 0);
			--this.countdown;
			if (this.countdown <= 0) {
				this.setPhase(1);
			}
		} else if (this.phase == 4) {
			this.morale = GameState.max(this.morale - 1, -30);
		}
	}

	/**
	 * Each call resets tick. A squad without a tour only clears the game's squad. Phase 1 attaches the
	 * members under the leader and gives them the leader's unitId as leaderId.
	 */
	public final void setPhase(int phase) {
		int i;
		this.phase = phase;
		this.tick = 0;
		UnitController leader = null;
		if (this.tour == null) {
			game.squad = null;
		} else if (this.phase == 1) {
			// The squad must hold at least one unit, and the first is taken as leader.
			leader = (UnitController) this.units.firstElement();
			leader.children = new Vector();
			for (i = 1; i < this.units.size(); ++i) {
				UnitController member = (UnitController) this.units.elementAt(i);
				member.statusFlags = BitUtil.clearBit(member.statusFlags, 256);
				leader.children.addElement(member);
				member.leaderId = leader.unitId;
				member.owner = leader;
			}
			leader.leaderId = leader.unitId;
			leader.statusFlags = BitUtil.clearBit(leader.statusFlags, 256);
			game.addMessage(0, TextUtil.convert("\u30c4\u30a2\u30fc\u5ba2\u304c\u5230\u7740\u3057\u307e\u3057\u305f\u3002"));
		}
	}

	public final void logVisit(GridCell target) {
		// Targets without a type are not logged.
		if (target != null) {
			Plot type = target.getType();
			if (type != null) {
				int capacity = target.getPower();
				int capacityJ = target.getYield();
				this.visitLog.addElement(new int[]{capacity, capacityJ, type.index});
			}
		}
	}

	/**
	 * The layout must match save. load appends to units, so use the no-arg constructor. Unit ids
	 * index game.visitors, which must be loaded first; ids of -1 are skipped.
	 */
	public final void load(InputStream stream) throws IOException {
		int i;
		byte unitCount = StreamUtil.readBytes(stream, 1)[0];
		for (i = 0; i < unitCount; ++i) {
			short unitId = StreamUtil.readShort(stream);
			if (unitId == -1) continue;
			// Ids at or beyond the size of game.visitors make elementAt throw.
			this.units.addElement(game.visitors.elementAt(unitId));
		}
		byte tourIndex = StreamUtil.readBytes(stream, 1)[0];
		// The tour is stored as its index into game.stages.
		this.tour = game.stages[tourIndex];
		this.tick = StreamUtil.readInt(stream);
		this.phase = StreamUtil.readInt(stream);
		this.morale = StreamUtil.readInt(stream);
		this.countdown = StreamUtil.readInt(stream);
		this.visitLog = new Vector();
		byte logCount = StreamUtil.readByte(stream);
		for (i = 0; i < logCount; ++i) {
			byte length = StreamUtil.readByte(stream);
			int[] data = new int[length];
			for (int m = 0; m < length; ++m) {
				data[m] = StreamUtil.readShort(stream);
			}
			this.visitLog.addElement(data);
		}
		this.finished = StreamUtil.readBoolean(stream);
	}

	public final void save(OutputStream stream) throws IOException {
		// Counts and log lengths are single bytes and values are shorts; a unit missing from
		// game.visitors is saved as -1, which load skips.
		stream.write((byte) this.units.size());
		for (int i = 0; i < this.units.size(); ++i) {
			UnitController unit = (UnitController) this.units.elementAt(i);
			StreamUtil.writeShort(stream, (short) game.visitors.indexOf(unit));
		}
		// Saving needs a non-null tour.
		stream.write((byte) this.tour.index);
		StreamUtil.writeInt(stream, this.tick);
		StreamUtil.writeInt(stream, this.phase);
		StreamUtil.writeInt(stream, this.morale);
		StreamUtil.writeInt(stream, this.countdown);
		stream.write((byte) this.visitLog.size());
		for (int i = 0; i < this.visitLog.size(); ++i) {
			int[] data = (int[]) this.visitLog.elementAt(i);
			stream.write((byte) data.length);
			for (int k = 0; k < data.length; ++k) {
				StreamUtil.writeShort(stream, (short) data[k]);
			}
		}
		StreamUtil.writeBoolean(stream, this.finished);
	}

	/**
	 * Both parts are scaled by bossDrops percent, then by 50/divisor, and capped at 50; a zero
	 * divisor counts as 1. For example, visit {40, 10} with factor 150, bossId 100 and bossRate 0
	 * gives {30, 50}.
	 */
	public final int[] calcVisitScore(Villager visitor, int[] visit) {
		// bossDrops is indexed by the visitor's strength, then speed, and integer division drops
		// remainders.
		int scaled0 = visit[0] * this.tour.bossDrops[visitor.strength][visitor.speed] / 100;
		int scaled1 = visit[1] * this.tour.bossDrops[visitor.strength][visitor.speed] / 100;
		int part0 = this.tour.bossId;
		int divisor0 = part0 == 0 ? 1 : part0;
		part0 = this.tour.bossRate;
		int divisor1 = part0 == 0 ? 1 : part0;
		part0 = scaled0 * 50 / divisor0;
		int part1 = scaled1 * 50 / divisor1;
		return new int[]{(part0 > 50 ? 50 : part0), (part1 > 50 ? 50 : part1)};
	}

	public final int getGaugeWidth() {
		// Countdown 200 gives 50, 100 gives 33 and 0 gives 16.
		return this.countdown * 34 / 200 + 16;
	}
}
