package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A unit entry parsed from a tab-separated data row.
 */
public final class Unit extends BaseEntry
{
	/** Reference to the shared game state data source */
	public static GameState d_state;

	public int baseHp;
	public int baseMp;
	public String name;

	public String label;
	public int level;

	public int id;
	public int attack;
	public int bonus;

	public int strength;
	public int agility;
	public int wisdom;
	public float multiplier;
	// count a new game starts with (GameState.loadGame copies it into baseCounts)
	public int amount;

	/**
	 * Empty constructor used for save file parsing.
	 */
	public Unit() {}

	/**
	 * Constructor to parse a tab-separated master unit entry row.
	 * @param id The index slot position of the unit within the file.
	 * @param row   The string line containing tab-separated stats.
	 */
	public Unit(int id, String row)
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

		// Columns are consumed in file order; index comes from the row while id is the row
		// position.
		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.baseHp = Integer.parseInt(col[pos++]);
		this.baseMp = Integer.parseInt(col[pos++]);
		this.attack = Integer.parseInt(col[pos++]);
		this.label = col[pos++];
		this.bonus = Integer.parseInt(col[pos++]);
		this.strength = Integer.parseInt(col[pos++]);
		this.agility = Integer.parseInt(col[pos++]);
		this.wisdom = Integer.parseInt(col[pos++]);
		this.multiplier = Float.parseFloat(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}

	/**
	 * Calculates the value from the bonus and the count kept for this entry.
	 * @return Computed value, at most 5000.
	 */
	public final int getMaxValue()
	{
		int v = d_state.countGear(this.index);

		// Entry 16 gains 10 percent of the bonus per counted item; every other entry gains 25
		// percent.
		int multi = this.index == 16? 10 : 25;
		// e.g. bonus 200 and count 4 at 25 percent: 200 + 4*25*200/100 = 400.
		v = this.bonus + (v * multi * this.bonus)/100;

		return v > 5000? 5000 : v;
	}
}
