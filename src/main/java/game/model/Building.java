/*
 * Builds one building entry from a tab-separated definition line, reading the columns in a fixed
 * order into public fields.
 */
package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * 建物のデータクラスです。
 */
public final class Building extends BaseEntry {
    public static GameState game;

    public int typeId;
    public String name;
    public int price;
    public int size;
    public int[][] layout;
    public int[][] altLayout;
    public int durability;

    public Building() {
    }

    /***
     * Create a Building from a definition line.
     */
    public Building(int type, String def) {
        // The shared GameState is fetched on the first construction and then reused by every later
        // Building through the static field.
        if (game == null) {
            game = GameState.getInstance();
        }
        typeId = type;

        String[] s = StringUtil.split(def, "\t", true);
        int i = 0;
        index = Integer.parseInt(s[i++]);
        name = s[i++];
        price = Integer.parseInt(s[i++]);
        size = Integer.parseInt(s[i++]);
        layout = Table.parseMatrix(s[i++]);
        altLayout = Table.parseMatrix(s[i++]);
        durability = Integer.parseInt(s[i++]);
    }
}
