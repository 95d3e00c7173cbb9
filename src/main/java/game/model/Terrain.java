/*
 * Parses one terrain entry from a tab-separated definition line into public fields, with flags in
 * the last column. getDominant then picks the last non-zero weight. Plots read tier, duration and
 * range from these entries as per-worker bonuses.
 */
package game.model;

import app.game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * 地形のデータクラスです。
 */
public final class Terrain extends BaseEntry {
    public static GameState game;

    public int typeId;
    public String name;
    public int rate;
    public int capacity;
    public int[] weights;
    public int tier;
    public int duration;
    public int range;
    public int[][] grid;
    public int spare;

    public Terrain() {
    }

    /***
     * 定義文字列から地形を生成します。
     */
    public Terrain(int type, String def) {
        if (game == null) {
            game = GameState.getInstance();
        }
        typeId = type;

        String[] s = StringUtil.split(def, "\t", true);
        int i = 0;
        index = Integer.parseInt(s[i++]);
        name = s[i++];
        rate = Integer.parseInt(s[i++]);
        capacity = Integer.parseInt(s[i++]);
        weights = GameState.parseIntList(s[i++]);
        tier = Integer.parseInt(s[i++]);
        duration = Integer.parseInt(s[i++]);
        range = Integer.parseInt(s[i++]);
        grid = Table.parseMatrix(s[i++]);
        flags = Integer.parseInt(s[i++]);
    }

    /***
     * 最後の0でない要素を[添字, 値]として取得します。
     */
    public final int[] getDominant() {
        int[] t = new int[2];
        // Later non-zero weights overwrite earlier ones, so the result is the last one. Example:
        // weights {0, 3, 0, 5, 0} gives [3, 5]. If every weight is zero or the list is empty, [0,
        // 0] is returned.
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] != 0) {
                t[0] = i;
                t[1] = weights[i];
            }
        }
        return t;
    }
}
