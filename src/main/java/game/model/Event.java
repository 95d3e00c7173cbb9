/*
 * Holds an event definition parsed from a four-column tab line, plus runtime state: a state code
 * and a Vector of int[] effects laid out as {targetId, amount, duration}. tickEffects counts each
 * duration down and, when it reaches zero, credits the amount to taken projects whose cost equals
 * this event's index. setState(1) marks a linked plot built. Neither constructor creates effects,
 * so addEffect and tickEffects rely on readState having built it or on effects being assigned
 * directly.
 */
package game.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StringUtil;

public final class Event extends BaseEntry
{
	public static GameState world;
	public int id;
	public String label;
	public int level;
	public int state;
	public Vector effects;
	public Vector groups;

	public Event() {
	}

	public Event(int id, String line) {
		if (world == null) {
			world = GameState.getInstance();
		}
		this.id = id;
		String[] parts = StringUtil.split(line, "\t", true);
		index = Integer.parseInt(parts[0]);
		label = parts[1];
		level = Integer.parseInt(parts[2]);
		flags = Integer.parseInt(parts[3]);
	}

	/**
	 * Returns the first non-null, started project whose cost matches this event's index, or null
	 * when none does.
	 */
	public final Project findActiveProject() {
		for (int i = 0; i < world.projects.length; i++) {
			if (world.projects[i] != null && world.projects[i].cost == index && world.projects[i].started) {
				return world.projects[i];
			}
		}
		return null;
	}

	public final void addEffect(int targetId, int amount, int duration) {
		effects.addElement(new int[] {
			targetId, amount, duration
		});
	}

	/**
	 * Format, mirrored by writeState: a short state, a byte effect count, then for each effect a
	 * byte length followed by that many shorts.
	 */
	public final void readState(InputStream in) throws IOException {
		state = ralrarex.android.util.StreamUtil.readShort(in);
		effects = new Vector();
		byte count = ralrarex.android.util.StreamUtil.readByte(in);
		for (int i = 0; i < count; i++) {
			byte size = ralrarex.android.util.StreamUtil.readByte(in);
			int[] values = new int[size];
			for (int j = 0; j < size; j++) {
				values[j] = ralrarex.android.util.StreamUtil.readShort(in);
			}
			effects.addElement(values);
		}
	}

	public final void writeState(OutputStream out) throws IOException {
		ralrarex.android.util.StreamUtil.writeShort(out, (short) state);
		// The effect count goes out as one byte, so it must stay at or below 127 for readState to
		// read back the same count.
		out.write((byte) effects.size());
		for (int i = 0; i < effects.size(); i++) {
			int[] values = (int[]) effects.elementAt(i);
			out.write((byte) values.length);
			for (int j = 0; j < values.length; j++) {
				ralrarex.android.util.StreamUtil.writeShort(out, (short) values[j]);
			}
		}
	}

	public final void tickEffects() {
		// Expired effects deliver their amount to matching projects, capped by the shortfall
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] values = (int[]) effects.elementAt(i);
			values[2]--;
			if (values[2] <= 0) {
				effects.removeElementAt(i);
				for (int j = 0; j < world.takenRequests.size(); j++) {
					Project project = (Project) world.takenRequests.elementAt(j);
					if (project.cost == index) {
						for (int k = 0; k < project.targetIds.length; k++) {
							if (project.targetIds[k] == values[0]) {
								int shortfall = project.getShortfall(world.players[project.targetIds[k]]);
								if (shortfall != 0) {
									// With amount 30 and shortfall 12 this adds 12; with amount 5
									// and the same shortfall it adds 5.
									int added = values[1] > shortfall ? shortfall : values[1];
									project.done[k] += added;
									world.addMarkerCommand(project.index, values[0], added);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only state 1 has a side effect. It marks built the first plot linked to this event, unless that
	 * plot is already built, and it never touches later plots with the same workerCount.
	 */
	public final void setState(int state) {
		this.state = state;
		if (this.state == 1) {
			for (int j = 0; j < world.plots.length; j++) {
				if (world.plots[j] != null && world.plots[j].workerCount == index) {
					if (world.plots[j].built != 1) {
						world.plots[j].markBuilt();
						world.plots[j].changed = true;
					}
					break;
				}
			}
		}
	}
}
