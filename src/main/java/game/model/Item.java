/*
 * Parses one item definition from a seven-column tab line: index, name, category, cost, value,
 * weight and flags. The first parse caches the GameState singleton in the shared static world.
 */
package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

public final class Item extends BaseEntry
{
	public static GameState world;
	public int id;
	public String name;
	public int category;
	public int cost;
	public int value;
	public int weight;

	public Item()
	{
	}

	public Item(int id, String line)
	{
		if (world == null)
		{
			world = GameState.getInstance();
		}
		this.id = id;
		String[] s = StringUtil.split(line, "\t", true);
		index = Integer.parseInt(s[0]);
		name = s[1];
		category = Integer.parseInt(s[2]);
		cost = Integer.parseInt(s[3]);
		value = Integer.parseInt(s[4]);
		weight = Integer.parseInt(s[5]);
		flags = Integer.parseInt(s[6]);
	}
}
