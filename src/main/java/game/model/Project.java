package game.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * A project entry parsed from a tab-separated data row.
 * <p>
 * A project lists target ids with required counts that have to be reached
 * within a number of months; its progress is kept in the save stream.
 */
public final class Project extends BaseEntry
{
	/** Reference to the shared game state data source */
	public static GameState d_state;

	public int recordId;
	public boolean started;
	public int startYear;
	public int startMonth;
	public int[] done;
	public int[] required;
	public int id;
	public boolean active;
	public boolean finished;
	public String name;
	public int duration;

	public int cost;
	public int priority;
	public String title;
	public int[] targetIds;
	public int[] targetCounts;
	public int tier;
	public int span;
	public int months;
	public int[][] stages;
	public int[][] rewards;
	public int[][] bonuses;

	/**
	 * Empty constructor used for tracking database loads.
	 */
	public Project() {}

	/**
	 * Constructor to parse a project entry.
	 *
	 * @param id The project slot position index in the save database.
	 * @param row   The string line containing tab-separated parameters.
	 */
	public Project(int id, String row)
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

		// Columns are consumed in file order; targetIds and targetCounts are parallel lists and
		// should have equal length.
		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.duration = Integer.parseInt(col[pos++]);
		this.cost = Integer.parseInt(col[pos++]);
		this.priority = Integer.parseInt(col[pos++]);
		this.title = col[pos++];
		this.targetIds = GameState.parseIntList(col[pos++]);
		this.targetCounts = GameState.parseIntList(col[pos++]);
		this.tier = Integer.parseInt(col[pos++]);
		this.span = Integer.parseInt(col[pos++]);
		this.months = Integer.parseInt(col[pos++]);
		this.stages = Table.parseMatrix(col[pos++]);
		this.rewards = Table.parseMatrix(col[pos++]);
		this.bonuses = Table.parseMatrix(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);
	}

	/**
	 * Resets project allocations and removes it from actives.
	 */
	public final void reset()
	{
		this.started = false;
		// -1 in both months marks the project as not scheduled.
		this.startMonth= -1;
		this.startYear = -1;
		// Also removes this project from the shared active list.
		d_state.takenRequests.removeElement(this);
	}

	/**
	 * Reads the completion status from the save stream.
	 * @param in Input stream.
	 * @throws IOException On parse errors.
	 */
	public final void readState(InputStream in) throws IOException
	{
		// Fields are read in the exact order writeState writes them.
		this.recordId = StreamUtil.readShort(in);
		this.started = StreamUtil.readBoolean(in);
		// Each length is one signed byte, so an array longer than 127 entries does not read back
		// correctly.
		int len = StreamUtil.readBytes(in, 1)[0];
		this.done = new int[len];
		for(int j=0; j<len; j++)
		{
			this.done[j] = StreamUtil.readShort(in);
		}
		len = StreamUtil.readBytes(in, 1)[0];
		this.required = new int[len];
		for(int j=0; j<len; j++)
		{
			this.required[j] = StreamUtil.readShort(in);
		}
		this.startYear = StreamUtil.readShort(in);
		this.startMonth = StreamUtil.readShort(in);
		this.active = StreamUtil.readBoolean(in);
		this.finished = StreamUtil.readBoolean(in);
	}

	/**
	 * Writes the runtime status to the save stream.
	 * @param out Output stream writer.
	 * @throws IOException On write failure.
	 */
	public final void writeState(OutputStream out) throws IOException
	{
		StreamUtil.writeShort(out, (short)this.recordId);
		StreamUtil.writeBoolean(out, this.started);
		// write keeps only the low 8 bits of the length, matching the single byte readState
		// expects.
		out.write((byte)this.done.length);
		for(int j=0; j<this.done.length; j++)
		{
			StreamUtil.writeShort(out, (short)this.done[j]);
		}
		out.write((byte)this.required.length);
		for(int j=0; j<this.required.length; j++)
		{
			StreamUtil.writeShort(out, (short)this.required[j]);
		}
		StreamUtil.writeShort(out, (short)this.startYear);
		StreamUtil.writeShort(out, (short)this.startMonth);
		StreamUtil.writeBoolean(out, this.active);
		StreamUtil.writeBoolean(out, this.finished);
	}

	/**
	 * Calculates the count still missing for the given player.
	 * @param team Player to analyze.
	 * @return Total units missing, 0 if none or not a target.
	 */
	public final int getShortfall(Player team)
	{
		int target = 0;
		boolean found = false;
		for(int j=0; j<this.targetIds.length; j++)
		{
			// Only the first matching id counts.
			if(this.targetIds[j] == team.index)
			{
				target = j;
				found = true;
				break;
			}
		}

		int amount = 0;
		if(found)
		{
			// done is indexed in parallel with targetCounts; going past the count yields 0, not a
			// negative value.
			int missing = this.targetCounts[target]-this.done[target];
			if(missing > 0)
			{
				amount = missing;
			}
		}

		return found? amount:0;
	}

	/**
	 * Calculates remaining months to deadline.
	 * @param year Current year.
	 * @param month Current month.
	 * @return Remaining month count, or -1 if not started.
	 */
	public final int monthsRemaining(int year, int month)
	{
		if(!this.started)
		{
			return -1;
		}

		// the term ends as many periods later as the end wraps past 12
		int endYear = this.startYear;
		// The end month is (startMonth+months) wrapped into 0..11, and startYear goes up by one
		// each time it wraps. e.g. startYear 3, startMonth 10, months 4: last = 2, giving 4*12+2 = 50.
		int last = (this.startMonth+this.months)%12;
		endYear += (this.startMonth+this.months)/12;
		int end = endYear*12 + last;

		// The first argument is multiplied by 12 and the second added, the same way startYear and
		// last are combined above.
		return end-(year*12+month);
	}

	/**
	 * Retrieves the display title.
	 * @return Key label description.
	 */
	public final String getTitle()
	{
		return this.title;
	}
	/**
	 * Formats the remaining time text.
	 * @param year Current year.
	 * @param month Current month.
	 * @return Key notification text.
	 */
	public final String describeRemaining(int year, int month)
	{
		if(!this.started)
		{
			return StringUtil.format(TextUtil.convert("期間:<0>ヵ月"), String.valueOf(this.months));
		}
		else
		{
			int remaining = this.monthsRemaining(year, month);
			// Exactly one month left gets its own text instead of the count.
			if(remaining == 1)
			{
				return TextUtil.convert("今月が最終月です!!");
			}

			// StringUtil.format puts the remaining count in place of <0>.
			return StringUtil.format(TextUtil.convert("終了まで残り<0>ヵ月"), String.valueOf(remaining));
		}
	}

	/**
	 * Retrieves the target ids.
	 * @return Array of target ids.
	 */
	public final int[] getTargetIds()
	{
		return this.targetIds;
	}
	/**
	 * Retrieves the required counts.
	 * @return Array of target counts.
	 */
	public final int[] getTargetCounts()
	{
		return this.targetCounts;
	}
	/**
	 * Averages the completion of all targets in percent.
	 * @return Completion percentage.
	 */
	public final int getProgressPercent()
	{
		if(!this.started)
		{
			return 0;
		}

		int[] ids = this.getTargetIds();
		int[] counts = this.getTargetCounts();
		int value = 0;
		for(int j=0; j<ids.length; j++)
		{
			// Each target is capped at 100 percent before averaging; a zero required count divides
			// by zero.
			value += (this.done[j] > counts[j] ? counts[j] : this.done[j])*100/counts[j];
		}
		// e.g. counts {10,4} and done {5,8} give (50+100)/2 = 75. An empty target list divides by
		// zero.
		value /= ids.length;
		return value;
	}
}
