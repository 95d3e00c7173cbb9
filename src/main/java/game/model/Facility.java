package game.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * A facility entry parsed from a tab-separated data row.
 * <p>
 * Besides its static data, a facility keeps a runtime state (operating state,
 * stage and counters) that is read from and written to the save stream.
 */
public final class Facility extends BaseEntry
{
	/**
	 * Each label is passed through TextUtil.convert once, when the class is first initialized.
	 */
	public static final String[] labels = { TextUtil.convert("宣伝"), TextUtil.convert("施設"), TextUtil.convert("招待"), TextUtil.convert("\uff82\uff71\uff70"), TextUtil.convert("その他") };

	/** Reference to the game state data source */
	public static GameState d_state;

	public int recoveryTime;
	public int id;
	public String name;
	public int priceBase;
	public int resetTime;
	public int bonusRate;

	// runtime flags and state trackers
	public boolean isActive;
	public boolean isDisabled;
	public int operatingStage;
	public int operatingState;
	public int ticksWorked;

	public int timerCounter;

	public int level;
	public int maxLevelHint;

	public int probabilityTotal;
	public int chance;

	public String displayVariant;
	public int interval;
	public int durability;

	// complex mapping tables
	public int[] levelValues;
	public int[][] parameterLadder;
	public int[][] hitChances;
	public int[][] damageBonuses;

	/**
	 * Constructor for an empty facility entry.
	 */
	public Facility() {}

	/**
	 * Constructor to parse a facility data row.
	 * @param id The position in the master facilities collection.
	 * @param row   The tab-separated text row.
	 */
	public Facility(int id, String row)
	{
		// The shared game state is created by the first row parsed and reused by every later
		// entry.
		if(d_state == null)
		{
			d_state = GameState.getInstance();
		}

		// id keeps the row position, while index below comes from the row's first column; the
		// two need not match.
		this.id = id;

		// split the row into tab-separated columns
		String[] col = StringUtil.split(row, "\t", true);
		int pos = 0;

		// Columns are consumed strictly in file order, so adding or moving a column shifts every
		// later field. A short row throws ArrayIndexOutOfBoundsException, and a non-numeric cell
		// throws NumberFormatException.
		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.durability = Integer.parseInt(col[pos++]);
		this.chance = Integer.parseInt(col[pos++]);
		this.maxLevelHint = Integer.parseInt(col[pos++]);
		this.level = Integer.parseInt(col[pos++]);
		this.displayVariant = col[pos++];
		this.levelValues = GameState.parseIntList(col[pos++]);
		this.parameterLadder = Table.parseMatrix(col[pos++]);
		this.hitChances = Table.parseMatrix(col[pos++]);
		this.damageBonuses = Table.parseMatrix(col[pos++]);
		this.recoveryTime = Integer.parseInt(col[pos++]);
		this.interval = Integer.parseInt(col[pos++]);
		this.priceBase = Integer.parseInt(col[pos++]);
		this.resetTime = Integer.parseInt(col[pos++]);
		this.probabilityTotal = Integer.parseInt(col[pos++]);
		this.bonusRate = Integer.parseInt(col[pos++]);
		// flags is the last column and is what hasFlag tests in reset, getSpecialRate and
		// getBonusValue.
		this.flags = Integer.parseInt(col[pos++]);
	}

	/**
	 * Resets the facility runtime state.
	 */
	public final void reset()
	{
		// State 0 never advances the stage, so the stage only changes when it is cleared below.
		this.setState(0);

		// entries flagged with 0x01 start in state 1
		if(this.hasFlag(0x01))
		{
			this.setState(1);
			this.isActive = true;
		}

		this.ticksWorked = 0;
		this.timerCounter = 0;
		this.operatingStage = 0;
		this.isActive = true;
		this.isDisabled = false;
	}

	/**
	 * Reads the facility state variables from the save stream.
	 * @param in Input stream reader.
	 * @throws IOException On read failure.
	 */
	public final void readState(InputStream in) throws IOException
	{
		// Fields are read in the exact order writeState writes them: four shorts, then two
		// booleans.
		this.operatingState = StreamUtil.readShort(in);
		this.ticksWorked = StreamUtil.readShort(in);
		this.timerCounter = StreamUtil.readShort(in);
		this.operatingStage = StreamUtil.readShort(in);
		this.isActive = StreamUtil.readBoolean(in);
		this.isDisabled = StreamUtil.readBoolean(in);
	}

	/**
	 * Saves active facility runtime states to the stream.
	 * @param out Output stream writer.
	 * @throws IOException On write failure.
	 */
	public final void writeState(OutputStream out) throws IOException
	{
		// Each counter is narrowed to 16 bits, so values outside -32768..32767 change across a
		// save and load.
		StreamUtil.writeShort(out, (short)this.operatingState);
		StreamUtil.writeShort(out, (short)this.ticksWorked);
		StreamUtil.writeShort(out, (short)this.timerCounter);
		StreamUtil.writeShort(out, (short)this.operatingStage);
		StreamUtil.writeBoolean(out, this.isActive);
		StreamUtil.writeBoolean(out, this.isDisabled);
	}

	/**
	 * Calculates the price, raised by the bonus rate for each stage up to 50.
	 * @return Calculated price.
	 */
	public final int computePrice()
	{
		int v = 0;
		if(this.bonusRate <= 0)
		{
			v = this.priceBase;
		}
		else
		{
			// Only the first 50 stages raise the price.
			int count = this.operatingStage <= 50 ? this.operatingStage : 50;
			// Multiplying before dividing by 100 keeps the percentage exact; e.g. base 1000, rate
			// 4, stage 10 gives (40+100)*1000/100 = 1400, and stage 70 is capped to 50, giving
			// 3000.
			v = (count * this.bonusRate + 100) * this.priceBase / 100;
		}
		return v;
	}

	/**
	 * Switches the facility operating state and updates timers.
	 * @param status The updated operational status code.
	 */
	public final void setState(int status)
	{
		this.operatingState = status;

		// state 1 at stage 0 activates the facility
		if(this.operatingState == 1 && this.operatingStage == 0)
		{
			this.isActive = true;
		}

		// state 3 advances the stage
		if(this.operatingState == 3)
		{
			// State 3 counts as one more completed stage and starts a new working run.
			this.operatingStage = GameState.clamp(this.operatingStage+1, 0, Integer.MAX_VALUE);

			// A resetTime of 0 or less leaves the timer as it was.
			if(this.resetTime > 0)
			{
				// reset downtime timer
				this.timerCounter = this.resetTime;
			}

			this.ticksWorked = 0;
		}
	}

	/**
	 * A day of the month passes: after a purchase (state 3) the reset time counts down, and at its
	 * end the investment is offered again (state 2).
	 */
	public final void countDown()
	{
		if(this.operatingState == 3 && this.timerCounter > 0 && --this.timerCounter == 0)
		{
			this.setState(2);
		}
	}

	/**
	 * Returns the value at [1][1] of the damage bonus table if flag 0x10 is set.
	 * @return The table value, or -1 without the flag.
	 */
	public final int getSpecialRate()
	{
		// With flag 0x10 set, damageBonuses needs at least two rows and row 1 at least two values.
		return !this.hasFlag(0x00010)? -1 : this.damageBonuses[1][1];
	}

	/**
	 * Returns the value at [1][1] of the damage bonus table if flag 0x20 is set.
	 * @return The table value, or -1 without the flag.
	 */
	public final int getBonusValue()
	{
		// Reads the same cell as getSpecialRate, but under flag 0x20.
		return !this.hasFlag(0x00020)? -1 : this.damageBonuses[1][1];
	}
}
