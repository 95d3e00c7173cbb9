package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * An equipment entry parsed from a tab-separated data row.
 * <p>
 * It tracks the owned count, a usage marker and the price table built
 * from its stock counts.
 */
public final class Equipment extends BaseEntry
{
	/** Reference to the shared game state data source */
	public static GameState d_state;

	public int discountPercent;
	public int id;
	public int durability;
	public int maxCount;
	public int[][] costTable;

	// text columns
	public String iconKey;
	public String slotKey;
	public String groupKey;

	public int tier;
	public int power;
	public int range;
	public int speed;
	public int repairCost;
	public int buildTime;
	public int sellValue;

	public int attackBonus;
	public int defenseBonus;
	public int hitBonus;
	public int evadeBonus;
	public int magicBonus;
	public int resistance;
	public int staminaCost;

	public int costBonus;
	public int capacityBonus;
	public int upgradeCost;
	public int powerCap;
	public int[] levelCosts;
	public int[] stockCounts;

	public int unlockLevel;
	public int unlockCount;
	public String name;
	public int baseCost;
	public int upkeep;

	// runtime state trackers
	public boolean isUnlocked;
	public boolean isUsed;
	public int maxStockLimit;
	public int minStockLimit;
	public int usageCount;
	// count a new game starts with (GameState.loadGame copies it into equipmentCounts)
	public int amount;
	/**
	 * Empty constructor used for serialized persistence.
	 */
	public Equipment() {}

	/**
	 * Constructor to parse an equipment asset row.
	 * @param id The position in the master items collection.
	 * @param row   The tab-separated text row.
	 */
	public Equipment(int id, String row)
	{
		// id keeps the row position; index, read from the first column, is what addCount uses
		// into equipmentCounts.
		this.id = id;

		if(d_state == null)
		{
			d_state = GameState.getInstance();
		}

		// split the row into tab-separated columns
		String[] col = StringUtil.split(row, "\t", true);
		int pos = 0;

		// Columns are consumed in file order; a short row or non-numeric cell throws while
		// parsing.
		this.index = Integer.parseInt(col[pos++]);
		this.name = col[pos++];
		this.baseCost = Integer.parseInt(col[pos++]);
		this.upkeep = Integer.parseInt(col[pos++]);
		this.durability = Integer.parseInt(col[pos++]);
		this.maxCount = Integer.parseInt(col[pos++]);

		// This is parsed as a matrix, unlike levelCosts and stockCounts, which are flat int lists.
		this.costTable = Table.parseMatrix(col[pos++]);

		this.iconKey = col[pos++];
		this.slotKey = col[pos++];
		this.groupKey = col[pos++];

		this.tier = Integer.parseInt(col[pos++]);
		this.power = Integer.parseInt(col[pos++]);
		this.range = Integer.parseInt(col[pos++]);
		this.speed = Integer.parseInt(col[pos++]);
		this.repairCost = Integer.parseInt(col[pos++]);
		this.buildTime = Integer.parseInt(col[pos++]);
		this.sellValue = Integer.parseInt(col[pos++]);
		this.attackBonus = Integer.parseInt(col[pos++]);
		this.defenseBonus = Integer.parseInt(col[pos++]);
		this.hitBonus = Integer.parseInt(col[pos++]);
		this.evadeBonus = Integer.parseInt(col[pos++]);
		this.magicBonus = Integer.parseInt(col[pos++]);
		this.resistance = Integer.parseInt(col[pos++]);
		this.staminaCost = Integer.parseInt(col[pos++]);
		this.costBonus = Integer.parseInt(col[pos++]);
		this.capacityBonus = Integer.parseInt(col[pos++]);
		this.upgradeCost = Integer.parseInt(col[pos++]);
		this.powerCap = Integer.parseInt(col[pos++]);

		this.levelCosts = GameState.parseIntList(col[pos++]);
		this.stockCounts = GameState.parseIntList(col[pos++]);

		this.unlockLevel = Integer.parseInt(col[pos++]);
		this.unlockCount = Integer.parseInt(col[pos++]);
		this.flags = Integer.parseInt(col[pos++]);

		this.isUnlocked = false;
		this.isUsed = false;
		this.usageCount = 0;

		// Entries with flag 0x01 start as already used, so markUsed never sets isUsed for them.
		if(this.hasFlag(0x01))
		{
			this.usageCount = 1;
		}

		// Flag 0x01000000 makes the entry available from the start.
		if(this.hasFlag(0x01000000))
		{
			this.isUnlocked = true;
		}
	}

	/**
	 * Marks the item as used; the first time also sets the used marker.
	 */
	public final void markUsed()
	{
		// isUsed is set only on the transition from 0, so calling this again has no further
		// effect.
		if(this.usageCount==0)
		{
			this.isUsed = true;
		}
		this.usageCount = 1;
	}

	/**
	 * Builds the price table from the non-zero stock counts.
	 * @return Table of [slot index, price].
	 */
	public final int[][] buildCostTable()
	{
		// count the positive stock counts
		int availableLevels = 0;
		// The first pass sizes the table to the number of positive stock counts.
		for(int j=0; j<this.stockCounts.length; j++)
		{
			if(this.stockCounts[j] > 0)
			{
				availableLevels++;
			}
		}

		// compile the runtime table
		int[][] table = new int[availableLevels][2];
		int count = 0;
		for(int j=0; j<this.stockCounts.length; j++)
		{
			if(this.stockCounts[j]==0)
			{
				continue;
			}

			// Column 0 keeps the original slot, so gaps left by zero counts stay visible to
			// callers.
			table[count][0] = j;

			// raise by 10% per discount step, rounded down to a multiple of 10
			table[count][1] = (this.stockCounts[j]*(100+this.discountPercent*10))/100;
			table[count][1] -= table[count][1]%10;
			count++;
		}

		return table;
	}

	/**
	 * Increments the owned count, capping it at the configured maximum.
	 * @param count Amount of units to append.
	 * @return Aggregated amount owned.
	 */
	public final int addCount(int count)
	{
		// Only the upper bound is enforced; a negative count can take the stored total below zero.
		d_state.equipmentCounts[this.index] += count;
		if(d_state.equipmentCounts[this.index] > this.maxCount)
		{
			d_state.equipmentCounts[this.index] = this.maxCount;
		}
		return d_state.equipmentCounts[this.index];
	}
}
