/*
 * Holds one crop definition parsed from a tab-separated line, together with growth counters and a
 * set of day markers that both constructors start at -1. The parsing constructor reads eighteen
 * columns in a fixed order. It uses GameState helpers for the list and table columns and
 * Table.parseMatrix for the reward and cost matrices, and it caches the GameState singleton in the
 * shared static world the first time it runs.
 */
package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

public final class Crop extends BaseEntry
{
	/**
	 * Shared by every Crop and assigned only while still null, so the first parsed crop sets it
	 * for all later ones.
	 */
	public static GameState world;
	public int id;
	public String name;
	public int category;
	public int priceBonus;
	public int qualityBonus;
	public String description;
	public String unlockKey;
	public int[] seasons;
	public int[][] growthTable;
	public int[] waterNeeds;
	public String texture;
	public int[] stageDays;
	public int minQuality;
	public int rarity;
	public int regrowDays;
	public int[][] rewardTable;
	public int[][] costTable;
	public int growth;
	public int maxGrowth;
	public int progress;
	public int stage;
	public boolean ready;
	public int plantedOn;
	public int wateredOn;
	public int fertilizedOn;
	public int harvestedOn;
	public int diedOn;
	public int lastTended;
	public int firstSprout;
	public int peakDay;
	public int endDay;

	public Crop() {
		plantedOn = -1;
		wateredOn = -1;
		fertilizedOn = -1;
		harvestedOn = -1;
		diedOn = -1;
		lastTended = -1;
		firstSprout = -1;
		peakDay = -1;
		endDay = -1;
	}

	public Crop(int id, String line) {
		plantedOn = -1;
		wateredOn = -1;
		fertilizedOn = -1;
		harvestedOn = -1;
		diedOn = -1;
		lastTended = -1;
		firstSprout = -1;
		peakDay = -1;
		endDay = -1;
		if (world == null) {
			world = GameState.getInstance();
		}
		this.id = id;
		// Expects at least eighteen columns: a missing column throws
		// ArrayIndexOutOfBoundsException, and non-numeric text in a numeric column throws
		// NumberFormatException.
		String[] parts = StringUtil.split(line, "\t", true);
		index = Integer.parseInt(parts[0]);
		name = parts[1];
		category = Integer.parseInt(parts[2]);
		priceBonus = Integer.parseInt(parts[3]);
		qualityBonus = Integer.parseInt(parts[4]);
		description = parts[5];
		unlockKey = parts[6];
		seasons = GameState.parseIntList(parts[7]);
		growthTable = GameState.parseIntTable(parts[8]);
		waterNeeds = GameState.parseIntList(parts[9]);
		texture = parts[10];
		stageDays = GameState.parseIntList(parts[11]);
		minQuality = Integer.parseInt(parts[12]);
		rarity = Integer.parseInt(parts[13]);
		regrowDays = Integer.parseInt(parts[14]);
		rewardTable = Table.parseMatrix(parts[15]);
		costTable = Table.parseMatrix(parts[16]);
		flags = Integer.parseInt(parts[17]);
	}
}
