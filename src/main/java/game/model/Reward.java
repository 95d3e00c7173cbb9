package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A reward entry parsed from a tab-separated data row.
 */
public final class Reward extends BaseEntry
{
	/** Reference to the original game repository */
	public static GameState d_state;

	public int count;
	public int id;
	public String name;
	public int gold;
	public int exp;
	public int item;
	public int rank;
	public int repeat;
	public int condition;
	/**
	 * Empty constructor.
	 */
	public Reward() {}

	/**
	 * Translates reward entries.
	 * @param id Key index.
	 * @param row   Line segment containing prize attributes.
	 */
	public Reward(int id, String row)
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
		this.gold = Integer.parseInt(col[pos++]);
		this.exp = Integer.parseInt(col[pos++]);
		this.item = Integer.parseInt(col[pos++]);
		this.rank = Integer.parseInt(col[pos++]);
		this.repeat = Integer.parseInt(col[pos++]);
		this.condition = Integer.parseInt(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}
}
