package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A trait entry parsed from a tab-separated data row.
 */
public final class Trait extends BaseEntry
{
	/** Reference to the shared game state data source */
	public static GameState d_state;

	public int level;
	public int id;
	public String name;

	public int cost;
	public int[] requiredIds;
	public int minLevel;
	public int maxLevel;
	public int gainBonus;
	public int duration;
	public int sellPrice;
	public int weight;
	public int rarity;

	/**
	 * Empty constructor used for save file parsing.
	 */
	public Trait() {}

	/**
	 * Constructor to parse a tab-separated trait entry row.
	 * @param id The index slot position of the trait within the file.
	 * @param row   The string line containing tab-separated stats.
	 */
	public Trait(int id, String row)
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

		// Columns are consumed in file order; index comes from the row, while id is the row
		// position.
		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.cost = Integer.parseInt(col[pos++]);
		// requiredIds is a list column parsed by GameState.parseIntList, not a single number.
		this.requiredIds = GameState.parseIntList(col[pos++]);
		this.minLevel = Integer.parseInt(col[pos++]);
		this.maxLevel = Integer.parseInt(col[pos++]);
		this.gainBonus = Integer.parseInt(col[pos++]);
		this.duration = Integer.parseInt(col[pos++]);
		this.sellPrice = Integer.parseInt(col[pos++]);
		this.weight = Integer.parseInt(col[pos++]);
		this.rarity = Integer.parseInt(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}
}
