/*
 * Parses a tab line into an index, a count and two integer matrices; parseMatrix is the static
 * helper that Crop also uses for its reward and cost columns.
 */
package game.model;

import ralrarex.android.util.StringUtil;

public final class Table extends BaseEntry
{

    public int count;
    public int[][] primary;
    public int[][] secondary;
    public static String[] labels;

    public Table()
    {
    }

    public Table(String line)
    {
        String[] s = StringUtil.split(line, "\t", true);
		index = Integer.parseInt(s[0]);

        count = Integer.parseInt(s[1]);
        primary = Table.parseMatrix(s[2]);
        secondary = Table.parseMatrix(s[3]);
    }

    public static int [][] parseMatrix(String datas)
	{
		int [][] ret = null;
		if (datas == null || datas.length() == 0)
		{
			// An empty or null string yields a zero-row array instead of null, so callers can read
			// its length.
			ret = new int[0][];
		}
		else
		{
			// rows are separated by '&', values within a row by ','
			String [] rows = StringUtil.split(datas,"&",true);
			ret = new int[rows.length][];
			for (int i = 0; i < rows.length; i++)
			{
				String [] values = StringUtil.split(rows[i],",",true);
				// Rows may differ in length; for example "1,2&3" gives {{1,2},{3}}.
				ret[i] = new int[values.length];
				for (int j = 0; j < values.length; j++)
				{
					ret[i][j] = Integer.parseInt(values[j]);
				}
			}
		}
		return ret;
	}

}
