package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A policy entry parsed from a tab-separated data row.
 * <p>
 * Each policy has three text columns, two tables, a priority and a phase
 * that is tracked at runtime.
 */
public final class Policy extends BaseEntry
{
	/** Reference to the base game state data repository */
	public static GameState d_state;

	public String name;
	public String label;
	public String note;
	public int[][] costs;
	public int[][] effects;
	public int priority;

	public boolean activated;
	public int id;
	public int phase;

	/**
	 * Empty constructor used for saved profiles parsing.
	 */
	public Policy() {}

	/**
	 * Constructor to parse a tab-separated policy record.
	 * @param id The index slot position of the policy within the file.
	 * @param row   The string line containing tab-separated stats.
	 */
	public Policy(int id, String row)
	{
		// The shared game state is created by the first row parsed and reused by later entries.
		if(d_state == null)
		{
			d_state = GameState.getInstance();
		}

		this.id = id;

		// split the row into tab-separated columns
		String[] col = StringUtil.split(row, "\t", true);
		int pos = 0;

		// Columns are consumed in file order; the three text columns must come before the two
		// tables.
		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.label = col[pos++];
		this.note = col[pos++];
		this.costs = Table.parseMatrix(col[pos++]);
		this.effects = Table.parseMatrix(col[pos++]);
		this.priority = Integer.parseInt(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}

	/**
	 * Modifies the policy status phase.
	 * @param phase Updated phase.
	 */
	public final void setPhase(int phase)
	{
		this.phase = phase;
		// Only phase 1 sets activated, and no phase here clears it again.
		if(this.phase==1)
		{
			this.activated = true;
		}
	}
}
