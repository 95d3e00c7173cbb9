package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A stage entry parsed from a tab-separated data row.
 */
public final class Stage extends BaseEntry
{
	/** Reference to the shared game state data source */
	public static GameState d_state;

	public int id;
	public String name;
	public int cost;
	public int time;
	public int gold;
	public int exp;
	public int hp;
	public int mp;
	public int enemyCount;
	public int[][] enemies;
	public int memberCount;
	public int featuredIndex;
	public int rarity;
	public int bossId;
	public int discovered;
	public int timesHeld;
	public int bossRate;
	public int[][] bossDrops;

	/**
	 * Empty constructor for save retrieval.
	 */
	public Stage() {}

	/**
	 * Constructor to parse a stage line.
	 * @param id The index slot position of the stage within the file.
	 * @param row   The string line containing tab-separated parameters.
	 */
	public Stage(int id, String row)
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
		this.cost = Integer.parseInt(col[pos++]);
		this.time = Integer.parseInt(col[pos++]);
		this.gold = Integer.parseInt(col[pos++]);
		this.exp = Integer.parseInt(col[pos++]);
		this.hp = Integer.parseInt(col[pos++]);
		this.mp = Integer.parseInt(col[pos++]);
		this.enemyCount = Integer.parseInt(col[pos++]);
		// enemies and bossDrops use GameState.parseIntTable, not Table.parseMatrix like the other
		// entry tables.
		this.enemies = GameState.parseIntTable(col[pos++]);
		this.memberCount = Integer.parseInt(col[pos++]);
		this.featuredIndex = Integer.parseInt(col[pos++]);
		this.rarity = Integer.parseInt(col[pos++]);
		this.bossId = Integer.parseInt(col[pos++]);
		// bossRate is read right after bossId and before bossDrops.
		this.bossRate = Integer.parseInt(col[pos++]);
		this.bossDrops = GameState.parseIntTable(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}
}
