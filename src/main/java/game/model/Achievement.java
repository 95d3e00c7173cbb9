package game.model;

import app.game.GameState;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;

/**
 * Tracks the rank of one target against a list of thresholds.
 * <p>
 * When the rank first moves into the top 30, 10 or 1, a notice is posted once.
 */
public final class Achievement extends BaseEntry
{
	/** Reference to the shared game state data source */
	public static GameState d_state;

	public int id;
	public int target;
	public int[] thresholds;
	public int[][] top30Events;
	public int[][] top10Events;
	public int[][] firstPlaceEvents;
	public int rank;
	public int lastRank;
	public int noticeFlags;
	/**
	 * Empty constructor for loading saved data.
	 */
	public Achievement() {}

	/**
	 * Constructor to parse a tab-separated achievement asset row.
	 * @param id The index slot position of the achievement within the file.
	 * @param row   The string line containing tab-separated stats.
	 */
	public Achievement(int id, String row)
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

		this.index = Integer.parseInt(col[pos++]);
		this.target = Integer.parseInt(col[pos++]);
		this.thresholds = GameState.parseIntList(col[pos++]);
		this.top30Events = Table.parseMatrix(col[pos++]);
		this.top10Events = Table.parseMatrix(col[pos++]);
		this.firstPlaceEvents = Table.parseMatrix(col[pos++]);

		this.flags = Integer.parseInt(col[pos++]);
	}

	/**
	 * Retrieves the larger of the target's two tracked values.
	 * @return The measured value.
	 */
	public final long getPeakSales()
	{
		// target indexes d_state.players, so it must be a valid player slot.
		int v = d_state.players[this.target].peakSalesToday;

		// compare with current periodic values
		return d_state.players[this.target].salesToday > v ? d_state.players[this.target].salesToday : v;
	}

	/**
	 * Calculates the rank from the thresholds.
	 * @return Rank position.
	 */
	public final int getRank()
	{
		long l = this.getPeakSales();
		// thresholds must hold at least ten values in descending order; meeting the tenth ranks by
		// the first threshold reached.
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
			// Below the tenth threshold, the range from thresholds[9]-1 down to 0 is split evenly.
			// With ten thresholds and thresholds[9] = 901, each step is 10, so a value of 455
			// gives rank 45+11 = 56.
			float step = (float)(this.thresholds[9]-1)/(100-this.thresholds.length);
			while(rank < 100-this.thresholds.length)
			{
				if(l >= (100-this.thresholds.length-rank)*step)
				{
					// The +11 offset places these ranks after the ten threshold ranks, so it lines
					// up only when thresholds has ten entries.
					return rank + 11;
				}
				rank++;
			}

			return 100;
		}
	}
	/**
	 * Modifies record checkpoint level.
	 * @param rank New milestone level ranking.
	 */
	public final void updateRank(int rank)
	{
		// Only an improvement, meaning a lower number, is recorded.
		if(rank >= this.rank)
		{
			return;
		}

		int oldRank = this.rank;
		this.rank = rank;

		// moved into rank 1
		if(oldRank > 1 && this.rank <= 1 && !BitUtil.isSet(this.noticeFlags, 0x00000004))
		{
			d_state.runChain(this.firstPlaceEvents, d_state.players[this.target].name, null, 0);
			this.noticeFlags = BitUtil.add(this.noticeFlags, 0x00000004);
		}
		// moved into the top 10
		else if(oldRank > 10 && this.rank <= 10 && !BitUtil.isSet(this.noticeFlags, 0x00000002))
		{
			d_state.runChain(this.top10Events, d_state.players[this.target].name, null, 0);
			this.noticeFlags = BitUtil.add(this.noticeFlags, 0x00000002);
		}
		// moved into the top 30
		else if(oldRank > 30 && this.rank <= 30 && !BitUtil.isSet(this.noticeFlags, 0x00000001))
		{
			d_state.runChain(this.top30Events, d_state.players[this.target].name, null, 0);
			this.noticeFlags = BitUtil.add(this.noticeFlags, 0x00000001);
		}
	}
	public final String getName()
	{
		return d_state.players[this.target].name;
	}
}
