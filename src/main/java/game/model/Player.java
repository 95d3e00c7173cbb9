/*
 * Keeps one producer's definition, read from a 33-column tab line, together with the daily state
 * built on it. That state covers resource levels with clamped spent tallies, money and energy,
 * sales and spending totals, contest results, stock, orders, nine stat scores and a 12-slot ring
 * of recent spending. resetDay must run before most other methods because it allocates
 * contestsWon, stock, statScores and orders, which readState then fills in place. recordSpend and
 * recordSale also update the month arrays in the shared world, and readState and writeState must
 * list fields in the same order and widths.
 */
package game.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

public final class Player extends BaseEntry
{
	public static GameState world;
	/**
	 * STATE_NONE and STATE_PAUSED share 0, and isActive tests mode against STATE_ACTIVE, which is
	 * 2. These fields are static but not final, so an assignment changes them for every Player.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_ACTIVE = 2;
	public static int STATE_PAUSED = 0;
	public static int STATE_DONE = 1;
	public int id;
	public String name;
	public int mode;
	public int tier;
	public int level;
	public int quality;
	public int rarity;
	public int cost;
	public int growthDays;
	public int sellDays;
	public int recordKey;
	public int baseWater;
	public int baseFertilizer;
	public int baseSeed;
	public int baseTool;
	public int baseEnergy;
	public int startMoney;
	public int maxWater;
	public int maxFertilizer;
	public int maxSeed;
	public int maxTool;
	public int maxMoney;
	public int maxEnergy;
	public int[] qualityLimits;
	public int bonusA;
	public int waterLow;
	public int waterHigh;
	public int seasonMask;
	public int[] stageTimes;
	public int[] minStageTimes;
	public int[] initialStock;
	public int difficulty;
	/**
	 * rateQuality clamps its index into 0..5 and returns the entry there; each entry equals its
	 * own index.
	 */
	public static final int[] levelSteps =
	{
		0, 1, 2, 3, 4, 5
	};
	public int active;
	public int waterLevel;
	public int fertilizerLevel;
	public int seedLevel;
	public int toolLevel;
	public int money;
	public int energy;
	public int dailyWater;
	public int dailyFertilizer;
	public int dailySeed;
	public int dailyTool;
	public int dailyEnergy;
	public int peakSalesToday;
	public int itemsSold;
	public int salesToday;
	public int incomeToday;
	public long lifetimeValue;
	public int actionCount;
	public long periodValue;
	public int periodActions;
	public int waterSpent;
	public int fertilizerSpent;
	public int seedSpent;
	public int toolSpent;
	public int cashSpent;
	public int energySpent;
	public int[] contestsWon;
	public int[] stock;
	public int customers;
	public int rating;
	public int reputation;
	public Vector orders;
	public int[] statScores;
	public Villager animal;
	/**
	 * Per-stat increments that boostStat adds to statScores; the nine entries line up with the
	 * nine scores that resetDay allocates.
	 */
	public static final int[] statBonuses =
	{
		50, 30, 5, -5, -5, 5, 5, 5, 5
	};
	/**
	 * A twelve-slot ring: recordSpend adds into the slot given by world.slotData.values[1], and
	 * resetPeriod clears the slot after it.
	 */
	public int[] recentAmounts;
	public long[] recentValues;

	public Player() {
		// Both constructors allocate the ring arrays so that recordSpend and resetPeriod can run
		// before resetDay replaces them.
		recentAmounts = new int[12];
		recentValues = new long[12];
	}

	public Player(int id, String line) {
		recentAmounts = new int[12];
		recentValues = new long[12];
		if (world == null) {
			world = GameState.getInstance();
		}
		this.id = id;
		// Columns 0 to 32 are read in order. Fewer than 33 columns throws
		// ArrayIndexOutOfBoundsException, and text in a numeric column throws
		// NumberFormatException.
		String[] parts = StringUtil.split(line, "\t", true);
		index = Integer.parseInt(parts[0]);
		name = parts[1];
		mode = Integer.parseInt(parts[2]);
		tier = Integer.parseInt(parts[3]);
		level = Integer.parseInt(parts[4]);
		quality = Integer.parseInt(parts[5]);
		rarity = Integer.parseInt(parts[6]);
		cost = Integer.parseInt(parts[7]);
		growthDays = Integer.parseInt(parts[8]);
		sellDays = Integer.parseInt(parts[9]);
		recordKey = Integer.parseInt(parts[10]);
		baseWater = Integer.parseInt(parts[11]);
		baseFertilizer = Integer.parseInt(parts[12]);
		baseSeed = Integer.parseInt(parts[13]);
		baseTool = Integer.parseInt(parts[14]);
		baseEnergy = Integer.parseInt(parts[15]);
		startMoney = Integer.parseInt(parts[16]);
		maxWater = Integer.parseInt(parts[17]);
		maxFertilizer = Integer.parseInt(parts[18]);
		maxSeed = Integer.parseInt(parts[19]);
		maxTool = Integer.parseInt(parts[20]);
		maxMoney = Integer.parseInt(parts[21]);
		maxEnergy = Integer.parseInt(parts[22]);
		qualityLimits = GameState.parseIntList(parts[23]);
		bonusA = Integer.parseInt(parts[24]);
		waterLow = Integer.parseInt(parts[25]);
		waterHigh = Integer.parseInt(parts[26]);
		seasonMask = Integer.parseInt(parts[27]);
		stageTimes = GameState.parseIntList(parts[28]);
		minStageTimes = GameState.parseIntList(parts[29]);
		initialStock = GameState.parseIntList(parts[30]);
		difficulty = Integer.parseInt(parts[31]);
		flags = Integer.parseInt(parts[32]);
	}

	public final void resetDay() {
		active = 0;
		// active starts at 0 and becomes 1 only when hasFlag(1) holds for this definition.
		if (hasFlag(1)) {
			active = 1;
		}
		waterLevel = baseWater;
		fertilizerLevel = baseFertilizer;
		seedLevel = baseSeed;
		toolLevel = baseTool;
		money = baseEnergy;
		energy = startMoney;
		// contestsWon is parallel to world.crops, so both must keep the same length for
		// projectedMoney and rateQuality.
		contestsWon = new int[world.crops.length];
		// Copied element by element so that later changes to stock leave the definition's
		// initialStock untouched.
		stock = new int[initialStock.length];
		for (int i = 0; i < stock.length; i++) {
			stock[i] = initialStock[i];
		}
		customers = 0;
		rating = 0;
		reputation = 0;
		orders = new Vector();
		animal = null;
		// No break here, so this keeps the last matching villager. getAnimal returns the first
		// match instead.
		for (int j = 0; j < world.villagers.length; j++) {
			if (world.villagers[j] != null && world.villagers[j].cost == recordKey) {
				animal = world.villagers[j];
			}
		}
		// Daily values restart from the base values on each reset, and every tally below goes back
		// to zero.
		dailyWater = baseWater;
		dailyFertilizer = baseFertilizer;
		dailySeed = baseSeed;
		dailyTool = baseTool;
		dailyEnergy = baseEnergy;
		peakSalesToday = 0;
		itemsSold = 0;
		salesToday = 0;
		incomeToday = 0;
		lifetimeValue = 0L;
		actionCount = 0;
		periodValue = 0L;
		periodActions = 0;
		waterSpent = 0;
		fertilizerSpent = 0;
		seedSpent = 0;
		toolSpent = 0;
		cashSpent = 0;
		energySpent = 0;
		// Nine scores, one per statBonuses entry; the fresh array also discards the previous day's
		// scores.
		statScores = new int[9];
		recentAmounts = new int[12];
		recentValues = new long[12];
	}

	/**
	 * Adds count to both action tallies, and adds amount times count to both value tallies, the
	 * ring slot and the current month's expense. The product is computed in int before widening,
	 * so it must fit in an int. For amount 25 and count 4, periodValue, lifetimeValue and the ring
	 * value each grow by 100, and periodActions grows by 4.
	 */
	public final void recordSpend(int amount, int count) {
		periodActions += count;
		actionCount += count;
		periodValue += amount * count;
		lifetimeValue += amount * count;
		// world.slotData.values[1] selects a slot in the 12-entry recent arrays and must stay
		// within 0..11.
		int slot = world.slotData.values[1];
		recentAmounts[slot] += count;
		recentValues[slot] += amount * count;
		// The last element of each month array is the one being filled; clampLong keeps it from
		// dropping below 0 when amount or count is negative.
		world.monthlyExpense[world.monthlyExpense.length - 1] = GameState.clampLong(world.monthlyExpense[world.monthlyExpense.length - 1] + amount * count, 0L, Long.MAX_VALUE);
		world.monthlyBalance[world.monthlyBalance.length - 1] = GameState.clampLong(world.monthlyBalance[world.monthlyBalance.length - 1] + count, 0L, Long.MAX_VALUE);
	}

	/**
	 * Reads fields in the exact order and widths that writeState uses, so any field added or moved
	 * must change both methods. contestsWon, stock and statScores must already exist, as resetDay
	 * leaves them, because they are filled in place.
	 */
	public final void readState(InputStream in) throws IOException {
		active = ralrarex.android.util.StreamUtil.readShort(in);
		waterLevel = ralrarex.android.util.StreamUtil.readShort(in);
		fertilizerLevel = ralrarex.android.util.StreamUtil.readShort(in);
		seedLevel = ralrarex.android.util.StreamUtil.readShort(in);
		toolLevel = ralrarex.android.util.StreamUtil.readShort(in);
		money = ralrarex.android.util.StreamUtil.readShort(in);
		energy = ralrarex.android.util.StreamUtil.readShort(in);
		dailyWater = ralrarex.android.util.StreamUtil.readShort(in);
		dailyFertilizer = ralrarex.android.util.StreamUtil.readShort(in);
		dailySeed = ralrarex.android.util.StreamUtil.readShort(in);
		dailyTool = ralrarex.android.util.StreamUtil.readShort(in);
		// From dailyEnergy on, the counters are ints and the two value totals are longs, matching
		// writeState.
		dailyEnergy = ralrarex.android.util.StreamUtil.readInt(in);
		peakSalesToday = ralrarex.android.util.StreamUtil.readInt(in);
		itemsSold = ralrarex.android.util.StreamUtil.readInt(in);
		salesToday = ralrarex.android.util.StreamUtil.readInt(in);
		incomeToday = ralrarex.android.util.StreamUtil.readInt(in);
		lifetimeValue = ralrarex.android.util.StreamUtil.readLong(in);
		actionCount = ralrarex.android.util.StreamUtil.readInt(in);
		periodValue = ralrarex.android.util.StreamUtil.readLong(in);
		periodActions = ralrarex.android.util.StreamUtil.readInt(in);
		waterSpent = ralrarex.android.util.StreamUtil.readShort(in);
		fertilizerSpent = ralrarex.android.util.StreamUtil.readShort(in);
		seedSpent = ralrarex.android.util.StreamUtil.readShort(in);
		toolSpent = ralrarex.android.util.StreamUtil.readShort(in);
		cashSpent = ralrarex.android.util.StreamUtil.readShort(in);
		energySpent = ralrarex.android.util.StreamUtil.readShort(in);
		// Entries past contestsWon.length are read and dropped, so the stream stays aligned when
		// the upgrade count shrinks.
		byte flagCount = ralrarex.android.util.StreamUtil.readBytes(in, 1)[0];
		for (int i = 0; i < flagCount; i++) {
			byte flag = ralrarex.android.util.StreamUtil.readBytes(in, 1)[0];
			if (i < contestsWon.length) {
				contestsWon[i] = flag;
			}
		}
		// stock must already hold at least stockCount entries; resetDay sizes it from
		// initialStock.
		byte stockCount = ralrarex.android.util.StreamUtil.readBytes(in, 1)[0];
		for (int j = 0; j < stockCount; j++) {
			stock[j] = ralrarex.android.util.StreamUtil.readShort(in);
		}
		customers = ralrarex.android.util.StreamUtil.readShort(in);
		rating = ralrarex.android.util.StreamUtil.readShort(in);
		reputation = ralrarex.android.util.StreamUtil.readShort(in);
		byte orderCount = ralrarex.android.util.StreamUtil.readBytes(in, 1)[0];
		// orders is rebuilt from scratch: each order is a byte length followed by that many ints.
		orders = new Vector();
		for (int k = 0; k < orderCount; k++) {
			byte len = ralrarex.android.util.StreamUtil.readByte(in);
			int[] data = new int[len];
			for (int l = 0; l < len; l++) {
				data[l] = ralrarex.android.util.StreamUtil.readInt(in);
			}
			orders.addElement(data);
		}
		// statScores must already have at least statCount entries; it has nine after resetDay.
		byte statCount = ralrarex.android.util.StreamUtil.readByte(in);
		for (int m = 0; m < statCount; m++) {
			statScores[m] = ralrarex.android.util.StreamUtil.readShort(in);
		}
		// The recent arrays are read only when world.slotData.values[20] is positive. Otherwise
		// the stream ends here and the arrays keep their current contents.
		if (world.slotData.values[20] > 0) {
			byte amtCount = ralrarex.android.util.StreamUtil.readByte(in);
			for (int n = 0; n < amtCount; n++) {
				recentAmounts[n] = ralrarex.android.util.StreamUtil.readInt(in);
			}
			byte valCount = ralrarex.android.util.StreamUtil.readByte(in);
			for (int n = 0; n < valCount; n++) {
				recentValues[n] = ralrarex.android.util.StreamUtil.readLong(in);
			}
		}
	}

	/**
	 * Short fields are cast, so values outside -32768..32767 come back changed after a round trip,
	 * and each count goes out as a single byte.
	 */
	public final void writeState(OutputStream out) throws IOException {
		ralrarex.android.util.StreamUtil.writeShort(out, (short) active);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) waterLevel);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) fertilizerLevel);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) seedLevel);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) toolLevel);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) money);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) energy);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) dailyWater);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) dailyFertilizer);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) dailySeed);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) dailyTool);
		ralrarex.android.util.StreamUtil.writeInt(out, dailyEnergy);
		ralrarex.android.util.StreamUtil.writeInt(out, peakSalesToday);
		ralrarex.android.util.StreamUtil.writeInt(out, itemsSold);
		ralrarex.android.util.StreamUtil.writeInt(out, salesToday);
		ralrarex.android.util.StreamUtil.writeInt(out, incomeToday);
		ralrarex.android.util.StreamUtil.writeLong(out, lifetimeValue);
		ralrarex.android.util.StreamUtil.writeInt(out, actionCount);
		ralrarex.android.util.StreamUtil.writeLong(out, periodValue);
		ralrarex.android.util.StreamUtil.writeInt(out, periodActions);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) waterSpent);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) fertilizerSpent);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) seedSpent);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) toolSpent);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) cashSpent);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) energySpent);
		// Writes every contestsWon entry; readState drops any entries beyond the length of its own
		// array.
		out.write((byte) contestsWon.length);
		for (int i = 0; i < contestsWon.length; i++) {
			out.write((byte) contestsWon[i]);
		}
		out.write((byte) stock.length);
		for (int j = 0; j < stock.length; j++) {
			ralrarex.android.util.StreamUtil.writeShort(out, (short) stock[j]);
		}
		ralrarex.android.util.StreamUtil.writeShort(out, (short) customers);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) rating);
		ralrarex.android.util.StreamUtil.writeShort(out, (short) reputation);
		// A null orders list is written as a zero count, which readState turns into an empty
		// Vector.
		if (orders == null) {
			out.write(0);
		} else {
			out.write((byte) orders.size());
			for (int k = 0; k < orders.size(); k++) {
				int[] data = (int[]) orders.elementAt(k);
				out.write((byte) data.length);
				for (int l = 0; l < data.length; l++) {
					ralrarex.android.util.StreamUtil.writeInt(out, data[l]);
				}
			}
		}
		out.write((byte) statScores.length);
		for (int m = 0; m < statScores.length; m++) {
			ralrarex.android.util.StreamUtil.writeShort(out, (short) statScores[m]);
		}
		// The recent arrays are always written. readState consumes them only when
		// world.slotData.values[20] is positive.
		out.write((byte) recentAmounts.length);
		for (int n = 0; n < recentAmounts.length; n++) {
			ralrarex.android.util.StreamUtil.writeInt(out, recentAmounts[n]);
		}
		out.write((byte) recentValues.length);
		for (int n = 0; n < recentValues.length; n++) {
			ralrarex.android.util.StreamUtil.writeLong(out, recentValues[n]);
		}
	}

	/**
	 * 0 selects water, 1 fertilizer, 2 seeds and any other value tools; getResourceCap uses the
	 * same mapping.
	 */
	public final int getResourceLevel(int type) {
		return type == 0 ? waterLevel : type == 1 ? fertilizerLevel : type == 2 ? seedLevel : toolLevel;
	}

	public final void activate() {
		active = 1;
	}

	/**
	 * Sum of the four resource levels, which rateQuality passes to GameState.findIndex.
	 */
	public final int totalResources() {
		return waterLevel + fertilizerLevel + seedLevel + toolLevel;
	}

	public final int getResourceCap(int type) {
		return type == 0 ? maxWater : type == 1 ? maxFertilizer : type == 2 ? maxSeed : maxTool;
	}

	public final int getWaterLevel() {
		return waterLevel;
	}

	/**
	 * The spent tally and the level are both clamped to 0..maxWater, and the new level is
	 * returned. With level 8 and maxWater 10, addWater(5) gives 10 and a following addWater(-15)
	 * gives 0. The fertilizer, seed, tool, money and energy adders follow the same pattern.
	 */
	public final int addWater(int amount) {
		waterSpent = GameState.clamp(waterSpent + amount, 0, maxWater);
		return waterLevel = GameState.clamp(waterLevel + amount, 0, maxWater);
	}

	public final int getFertilizerLevel() {
		return fertilizerLevel;
	}

	public final int addFertilizer(int amount) {
		fertilizerSpent = GameState.clamp(fertilizerSpent + amount, 0, maxFertilizer);
		return fertilizerLevel = GameState.clamp(fertilizerLevel + amount, 0, maxFertilizer);
	}

	public final int getSeedLevel() {
		return seedLevel;
	}

	public final int addSeeds(int amount) {
		seedSpent = GameState.clamp(seedSpent + amount, 0, maxSeed);
		return seedLevel = GameState.clamp(seedLevel + amount, 0, maxSeed);
	}

	public final int getToolLevel() {
		return toolLevel;
	}

	public final int addTools(int amount) {
		toolSpent = GameState.clamp(toolSpent + amount, 0, maxTool);
		return toolLevel = GameState.clamp(toolLevel + amount, 0, maxTool);
	}

	/**
	 * Adds money times priceBonus / 100 for each crop with a nonzero contestsWon entry, truncating
	 * each term on its own. With money 200 and two won crops whose bonuses are 10 and 5, the
	 * result is 200 + 20 + 10 = 230. world.crops must have at least contestsWon.length entries.
	 */
	public final int projectedMoney() {
		int total = money;
		for (int i = 0; i < contestsWon.length; i++) {
			if (contestsWon[i] != 0) {
				total += money * world.crops[i].priceBonus / 100;
			}
		}
		return total;
	}

	public final int addMoney(int amount) {
		cashSpent = GameState.clamp(cashSpent + amount, 0, maxMoney);
		return money = GameState.clamp(money + amount, 0, maxMoney);
	}

	public final int getEnergy() {
		return energy;
	}

	public final int addEnergy(int amount) {
		energySpent = GameState.clamp(energySpent + amount, 0, maxEnergy);
		return energy = GameState.clamp(energy + amount, 0, maxEnergy);
	}

	public final int getSeasonMask() {
		return seasonMask;
	}

	/**
	 * Adds amount to three sales tallies, each clamped to 0..Integer.MAX_VALUE, raises
	 * peakSalesToday when salesToday passes it, and adds amount to the current month's income.
	 */
	public final void recordSale(int amount) {
		itemsSold = GameState.clamp(itemsSold + amount, 0, Integer.MAX_VALUE);
		salesToday = GameState.clamp(salesToday + amount, 0, Integer.MAX_VALUE);
		incomeToday = GameState.clamp(incomeToday + amount, 0, Integer.MAX_VALUE);
		if (salesToday > peakSalesToday) {
			peakSalesToday = salesToday;
		}
		world.monthlyIncome[world.monthlyIncome.length - 1] = GameState.clampLong(world.monthlyIncome[world.monthlyIncome.length - 1] + amount, 0L, Long.MAX_VALUE);
	}

	public final void boostStat(int stat) {
		// stat must be in 0..8 to index both statScores and statBonuses.
		statScores[stat] += statBonuses[stat];
	}

	public final boolean isActive() {
		return mode == STATE_ACTIVE;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Needs stageTimes to have at least four entries; returns the sum of the third and fourth.
	 */
	public final int getGrowingTime() {
		return stageTimes[2] + stageTimes[3];
	}

	/**
	 * A recordKey of -1 means no animal. Otherwise this returns the first villager whose cost
	 * matches.
	 */
	public final Villager getAnimal() {
		if (recordKey != -1) {
			for (int i = 0; i < world.villagers.length; i++) {
				if (world.villagers[i] != null && world.villagers[i].cost == recordKey) {
					return world.villagers[i];
				}
			}
		}
		return null;
	}

	/**
	 * Clears the period tallies and zeroes the ring slot after the current one, so the next period
	 * starts empty. With world.slotData.values[1] at 11, slot 0 is cleared.
	 */
	public final void resetPeriod() {
		periodActions = 0;
		periodValue = 0L;
		int slot = (world.slotData.values[1] + 1) % 12;
		recentAmounts[slot] = 0;
		recentValues[slot] = 0L;
	}

	/**
	 * Sums qualityBonus over the won crops, then adds the levelSteps entry at the index
	 * GameState.findIndex returns for totalResources, clamped to 0..5. A returned index of 7 is
	 * clamped to 5, giving 5 plus the bonus.
	 */
	public final int rateQuality() {
		int bonus = 0;
		for (int i = 0; i < contestsWon.length; i++) {
			if (contestsWon[i] != 0) {
				bonus += world.crops[i].qualityBonus;
			}
		}
		int level = GameState.clamp(GameState.findIndex(this, totalResources()), 0, levelSteps.length - 1);
		return levelSteps[level] + bonus;
	}

	public final void clearStats() {
		for (int i = 0; i < statScores.length; i++) {
			statScores[i] = 0;
		}
	}

	/**
	 * Sum of the stat scores, which can be negative because some statBonuses entries are negative.
	 */
	public final int totalStatScore() {
		int total = 0;
		for (int i = 0; i < statScores.length; i++) {
			total += statScores[i];
		}
		return total;
	}

	/**
	 * Picks the highest score and keeps the earlier index on ties; an empty statScores leaves best
	 * at -1 and returns the default hint. Indices 3 and 4 also fall through to the default text.
	 */
	public final String bestStatLabel() {
		int best = -1;
		for (int i = 0; i < statScores.length; i++) {
			if (best == -1) {
				best = i;
			} else if (statScores[i] > statScores[best]) {
				best = i;
			}
		}
		String hint = TextUtil.convert("<co=0,0,255>\u8fd1\u3005\uff8c\uff9e\uff70\uff91\u304c\u8d77\u304d\u305d\u3046\u3067\u3059\u2026</co>");
		if (best == 0) {
			hint = TextUtil.convert("<co=0,0,255>\uff7a\uff9d\uff83\uff7d\uff84\u512a\u52dd\u3067\uff8c\uff9e\uff70\uff91\u304c\u8d77\u304d\u305d\u3046\u3067\u3059\u2026</co>");
		} else if (best == 1) {
			hint = TextUtil.convert("<co=0,0,255>\u4eba\u6c17\u5546\u54c1\u304c\uff8c\uff9e\uff70\uff91\u304c\u8d77\u3053\u3057\u305d\u3046\u3067\u3059\u2026</co>");
		} else if (best != 4) {
			if (best == 5) {
				hint = TextUtil.convert("<co=0,0,255>\u5473\u304c\u8a55\u5224\u306e\u4f5c\u7269\u304c\uff8c\uff9e\uff70\uff91\u306b\u306a\u308a\u305d\u3046\u3067\u3059</co>");
			} else if (best == 6) {
				hint = TextUtil.convert("<co=0,0,255>\u98df\u611f\u306e\u826f\u3044\u4f5c\u7269\u304c\uff8c\uff9e\uff70\uff91\u306b\u306a\u308a\u305d\u3046\u3067\u3059</co>");
			} else if (best == 7) {
				hint = TextUtil.convert("<co=0,0,255>\u9999\u308a\u306e\u826f\u3044\u4f5c\u7269\u304c\uff8c\uff9e\uff70\uff91\u306b\u306a\u308a\u305d\u3046\u3067\u3059</co>");
			} else if (best == 8) {
				hint = TextUtil.convert("<co=0,0,255>\u898b\u305f\u76ee\u306e\u826f\u3044\u4f5c\u7269\u304c\uff8c\uff9e\uff70\uff91\u306b\u306a\u308a\u305d\u3046\u2026</co>");
			} else if (best == 2) {
				hint = TextUtil.convert("<co=0,0,255>\u8c4a\u4f5c\u306e\u5f71\u97ff\u3067\uff8c\uff9e\uff70\uff91\u304c\u8d77\u304d\u305d\u3046\u3067\u3059\u2026</co>");
			}
		}
		return hint;
	}

	/**
	 * Picks the lowest score, with ties going to the earlier index; only index 3 replaces the
	 * default hint.
	 */
	public final String worstStatLabel() {
		int worst = -1;
		for (int i = 0; i < statScores.length; i++) {
			if (worst == -1) {
				worst = i;
			} else if (statScores[i] < statScores[worst]) {
				worst = i;
			}
		}
		String hint = TextUtil.convert("<co=255,0,0>\u8fd1\u3005\u5fae\u5999\u306a\uff8c\uff9e\uff70\uff91\u304c\u8d77\u304d\u305d\u3046\u3067\u3059\u2026</co>");
		if (worst == 3) {
			hint = TextUtil.convert("<co=255,0,0>\u60aa\u5929\u5019\u306e\u5f71\u97ff\u3067\u4fa1\u683c\u304c\u4e0b\u304c\u308a\u305d\u3046\u3067\u3059</co>");
		}
		return hint;
	}
}
