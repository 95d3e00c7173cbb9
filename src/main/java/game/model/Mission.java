package game.model;

import app.game.GameState;
import java.util.Vector;
import ralrarex.android.util.StringUtil;

/**
 * A mission entry parsed from a tab-separated data row.
 * <p>
 * Each mission measures one value of the game state and ranks it against
 * its thresholds.
 */
public final class Mission extends BaseEntry
{
	/** Reference to the base game state data repository */
	public static GameState d_state;

	public int progress;
	public int level;

	public int id;
	public String name;
	public int type;
	public int goal;
	public int reward;
	public int limit;
	public int[] thresholds;
	public int mode;
	public int scale;
	public int[][] rewardTable;

	/**
	 * Empty constructor used for save data parsing.
	 */
	public Mission() {}

	/**
	 * Constructor to parse an asset of mission attributes.
	 * @param id The index slot position of the mission within the file.
	 * @param row   The string line containing tab-separated stats.
	 */
	public Mission(int id, String row)
	{
		if(d_state == null)
		{
			d_state = GameState.getInstance();
		}

		this.id = id;

		// split the row into tab-separated columns
		String[] col = StringUtil.split(row, "\t", true);
		int pos = 0;

		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.type = Integer.parseInt(col[pos++]);
		this.goal = Integer.parseInt(col[pos++]);
		this.reward = Integer.parseInt(col[pos++]);
		this.limit = Integer.parseInt(col[pos++]);
		this.thresholds = GameState.parseIntList(col[pos++]);
		this.mode = Integer.parseInt(col[pos++]);
		this.scale = Integer.parseInt(col[pos++]);
		this.rewardTable = Table.parseMatrix(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}

	/**
	 * Picks one of the equipments flagged with 0x08000000.
	 * @param offset Offset into the list of flagged equipments.
	 * @return Index of the picked equipment.
	 */
	public static int pickFlaggedId(int offset)
	{
		// The pick is deterministic: offset counts into the flagged equipments in array
		// order, and null slots are skipped.
		Vector flagged = new Vector();
		for(int e=0; e<d_state.equipment.length; e++)
		{
			if(d_state.equipment[e] == null)
			{
				continue;
			}
			else if(!d_state.equipment[e].hasFlag(0x08000000))
			{
				continue;
			}

			flagged.addElement(d_state.equipment[e]);
		}
		// e.g. three flagged entries and offset 4 give (3+4)%3 = 1, the second one. An empty list
		// divides by zero.
		return ((Equipment)flagged.elementAt((flagged.size()+offset)%flagged.size())).index;
	}
	/**
	 * Calculates the target statistic measured by this mission goal.
	 * @return Metric value, or -1 for an unknown type.
	 */
	public final long getTargetValue()
	{
		if(this.type == 0)
		{
			return d_state.history[1][0][0];
		}
		if(this.type == 1)
		{
			return d_state.history[1][0][6];
		}
		else if(this.type == 2)
		{
			return d_state.getWealth();
		}
		else if(this.type == 3)
		{
			// average of the three scores
			return (d_state.averageStrength() + d_state.averageAgility() + d_state.averageIntellect())/3;
		}

		return -1;
	}
	/**
	 * Retrieves the current rank from the thresholds.
	 * @return Rank position.
	 */
	public final int getLevel()
	{
		long l = this.getTargetValue();
		// Uses the same ranking scheme as Achievement.getRank, but spread down to rank 999.
		if(l >= this.thresholds[9])
		{
			int r=0;
			for(r=0; r<this.thresholds.length; r++)
			{
				if(l >= this.thresholds[r])
				{
					return r+1;
				}
			}

			return this.thresholds.length;
		}
		else
		{
			int rank = 0;
			// With ten thresholds the values below thresholds[9] are split into 989 steps, giving
			// ranks 11..999.
			float step = (float)(this.thresholds[9]-1)/(999-this.thresholds.length);
			while(rank < 999-this.thresholds.length)
			{
				if(l >= (999-this.thresholds.length-rank)*step)
				{
					return rank + 11;
				}
				rank++;
			}

			return 999;
		}
	}
	/**
	 * Sets current mission progress index and posts a notice on advancement.
	 * @param level New progress rank.
	 */
	public final void updateLevel(int level)
	{
		// Only a lower rank is recorded.
		if(level >= this.progress)
		{
			return;
		}

		int oldLevel = this.progress;
		this.progress = level;

		// Ranks 1 to 3 post only on an exact hit; 10, 50, 100 and 300 post when crossed. Only the
		// first matching branch posts, with the name, a tab and the milestone as text.
		if(oldLevel > 1 && this.progress==1)
		{
			d_state.startTask(0x7f, this.name+"\t1", null);
		}
		else if(oldLevel > 2 && this.progress==2)
		{
			d_state.startTask(0x7f, this.name+"\t2", null);
		}
		else if(oldLevel > 3 && this.progress==3)
		{
			d_state.startTask(0x7f, this.name+"\t3", null);
		}
		else if(oldLevel > 10 && this.progress <= 10)
		{
			d_state.startTask(0x7d, this.name+"\t10", null);
		}
		else if(oldLevel > 50 && this.progress <= 50)
		{
			d_state.startTask(0x7d, this.name+"\t50", null);
		}
		else if(oldLevel > 100 && this.progress <= 100)
		{
			d_state.startTask(0x7d, this.name+"\t100", null);
		}
		else if(oldLevel > 300 && this.progress <= 300)
		{
			d_state.startTask(0x7d, this.name+"\t300", null);
		}
	}

	/**
	 * Accesses scaled mission reward values.
	 * @param level Rank index.
	 * @return Reward value.
	 */
	public final long getPrize(int level)
	{
		// Rank 1 pays scale as it is.
		if(level == 1)
		{
			return this.scale;
		}

		int money=0;
		if(this.mode == 0)
		{
			// e.g. scale 150000 at level 499: 100*500 = 50000, rounded down to 40000. At level 899
			// the result rounds to 0 and is raised to the 20000 floor.
			money = ((this.scale-50000)/1000)*(999-level);
			money -= money%20000;
			if(money < 20000)
			{
				money = 20000;
			}
		}
		else
		{
			// e.g. scale 1005 at level 899: 1*100 + 3 = 103, with a floor of 3.
			money = (int)((this.scale-5)/1000.0f*(999-level)) + 3;
			if(money < 3)
			{
				money = 3;
			}
		}

		return money;
	}
}
