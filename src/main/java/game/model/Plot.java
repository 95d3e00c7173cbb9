/*
 * Holds one plot type's definition, parsed from a tab-separated line, plus per-game state that
 * resetTurn seeds from it and that readState/writeState save and restore in a fixed byte order.
 * The constructor rebuilds grid and overlay into rows-by-cols tables padded with -1, so both share
 * the declared size. getPower, getYield and getValue add to their saved bases one bonus per
 * worker, read from the Terrain entries listed in contributors. The shared GameState sits in a
 * static field fetched on first construction.
 */
package game.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * 植物のデータクラスです。
 */
public final class Plot extends BaseEntry {
    public static GameState game;

    /**
     * Looked up by bit position in categoryName, so the order of the entries is the bit order;
     * entry 5 is an empty string.
     */
    public static final String[] categoryNames = {
            TextUtil.convert("\u4f5c\u7269"),
            TextUtil.convert("\u7551\u3067\u80b2\u3064\u4f5c\u7269"),
            TextUtil.convert("\u91ce\u83dc"),
            TextUtil.convert("\u679c\u7269"),
            TextUtil.convert("\u679c\u6a39"),
            "",
            TextUtil.convert("\u5bb6\u755c"),
            TextUtil.convert("\u5ddd"),
            TextUtil.convert("\u68ee\u6797"),
            TextUtil.convert("\u5c71"),
            TextUtil.convert("\u65bd\u8a2d"),
    };

    /**
     * IDです。
     */
    public int typeId;
    /**
     * 名前です。
     */
    public String name;
    public int rate;
    public int slots;
    public int speed;
    public int tier;
    public int duration;
    public int range;
    public int[][] grid;
    public int[][] overlay;
    public int[][] height;
    public int cost;
    public int cols;
    public int rows;
    public int radius;
    public int spread;
    public int power;
    public int harvest;
    public int capacity;
    public int value;
    public String label;
    public int level;
    public int maxLevel;
    public int growthRate;
    public int decay;
    public int fertility;
    public int moisture;
    public int rainfall;
    public int sunlight;
    public int wind;
    public int humidity;
    public int nutrients;
    public int pests;
    public int disease;
    public int weeds;
    public int soilQuality;
    public int maxWeeds;
    public int[][] effects;
    public int buildingId;
    public int workerCount;
    public int[] contributors;
    public int[] neighbors;
    public int seed;
    public int terrainMask;

    /**
     * Set by markBuilt only when built goes from another value to 1, and cleared by resetTurn.
     */
    public boolean changed;

    public int visits;

    public int workers;

    public int turns;

    /**
     * Runtime copies of power, harvest, capacity and sunlight; bonuses from workers are added to
     * these when read, never stored.
     */
    private int powerBase, yieldBase, capacityBase, valueBase;

    public int built;

    /**
     * 新規ゲーム開始時の最大数です (GameState.loadGame が plotMaxCounts に写します)。
     */
    public int baseValue;


    public Plot() {
    }

    /***
     * 定義文字列からタイルを生成します。
     */
    public Plot(int type, String def) {
        if (game == null) {
            game = GameState.getInstance();
        }
        typeId = type;

        // The third argument passed to split is true here, as in every other parser in this
        // package.
        String[] s = StringUtil.split(def, "\t", true);
        int i = 0;
        index = Integer.parseInt(s[i++]);
        name = s[i++];
        // The third column is skipped and not stored in any field.
        i++;
        rate = Integer.parseInt(s[i++]);
        slots = Integer.parseInt(s[i++]);
        speed = Integer.parseInt(s[i++]);
        tier = Integer.parseInt(s[i++]);
        duration = Integer.parseInt(s[i++]);
        range = Integer.parseInt(s[i++]);
        grid = GameState.parseIntTable(s[i++]);
        overlay = GameState.parseIntTable(s[i++]);
        height = GameState.parseIntTable(s[i++]);
        cost = Integer.parseInt(s[i++]);
        cols = Integer.parseInt(s[i++]);
        rows = Integer.parseInt(s[i++]);
        radius = Integer.parseInt(s[i++]);
        spread = Integer.parseInt(s[i++]);
        power = Integer.parseInt(s[i++]);
        harvest = Integer.parseInt(s[i++]);
        capacity = Integer.parseInt(s[i++]);
        value = Integer.parseInt(s[i++]);
        label = s[i++];
        level = Integer.parseInt(s[i++]);
        maxLevel = Integer.parseInt(s[i++]);
        growthRate = Integer.parseInt(s[i++]);
        decay = Integer.parseInt(s[i++]);
        fertility = Integer.parseInt(s[i++]);
        moisture = Integer.parseInt(s[i++]);
        rainfall = Integer.parseInt(s[i++]);
        sunlight = Integer.parseInt(s[i++]);
        wind = Integer.parseInt(s[i++]);
        humidity = Integer.parseInt(s[i++]);
        nutrients = Integer.parseInt(s[i++]);
        pests = Integer.parseInt(s[i++]);
        disease = Integer.parseInt(s[i++]);
        weeds = Integer.parseInt(s[i++]);
        soilQuality = Integer.parseInt(s[i++]);
        maxWeeds = Integer.parseInt(s[i++]);
        effects = Table.parseMatrix(s[i++]);
        buildingId = Integer.parseInt(s[i++]);
        workerCount = Integer.parseInt(s[i++]);
        contributors = GameState.parseIntList(s[i++]);
        neighbors = GameState.parseIntList(s[i++]);
        seed = Integer.parseInt(s[i++]);
        terrainMask = Integer.parseInt(s[i++]);
        // flags is the last column; a shorter line fails here with an index error rather than
        // leaving defaults.
        flags = Integer.parseInt(s[i++]);

        // An empty grid is replaced by a one-cell table holding this plot's own index, so the size
        // test below treats it as a single cell.
        if (grid.length == 0) {
            grid = new int[][]{{index}};
        }
        // An empty overlay likewise becomes one cell holding duration, read before duration is
        // clamped below.
        if (overlay.length == 0) {
            overlay = new int[][]{{duration}};
        }

        // Each cell starts at -1 so cells the definition does not cover stay marked as empty.
        int[][] t = new int[rows][cols];
        for (int y = 0; y < t.length; y++) {
            for (int x = 0; x < t[y].length; x++) {
                t[y][x] = -1;
            }
        }
        // A grid row as wide as cols is copied left-aligned; a narrower row is written mirrored
        // from the right edge. Example: cols 3 and row {5, 6} gives [-1, 6, 5].
        if (grid.length * grid[0].length > 1) {
            for (int y = 0; y < grid.length; y++) {
                for (int x = 0; x < grid[y].length; x++) {
                    if (grid[y].length == t[y].length) {
                        t[y][x] = grid[y][x];
                    }
                    else {
                        t[y][t[y].length - 1 - x] = grid[y][x];
                    }
                }
            }
            grid = t;
        }
        else {
            // A single-cell grid puts its one value in the bottom-right corner, filling it with
            // index instead of the parsed cell.
            grid = t;
            grid[rows - 1][cols - 1] = index;
        }
        t = new int[rows][cols];
        for (int y = 0; y < t.length; y++) {
            for (int x = 0; x < t[y].length; x++) {
                t[y][x] = -1;
            }
        }
        // Same placement rules as for grid, applied to overlay: mirrored narrow rows, and a single
        // cell becomes duration at the bottom-right.
        if (overlay.length * overlay[0].length > 1) {
            for (int y = 0; y < overlay.length; y++) {
                for (int x = 0; x < overlay[y].length; x++) {
                    if (overlay[y].length == t[y].length) {
                        t[y][x] = overlay[y][x];
                    }
                    else {
                        t[y][t[y].length - 1 - x] = overlay[y][x];
                    }
                }
            }
            overlay = t;
        }
        else {
            overlay = t;
            overlay[rows - 1][cols - 1] = duration;
        }
        // Clamped only after the overlay default above has used the raw, possibly negative, value.
        if (duration < 0) {
            duration = 0;
        }
        // rows and cols are re-read from the rebuilt grid so they stay equal to its dimensions.
        rows = grid.length;
        cols = grid[0].length;
    }

    /***
     * ビットが立っている最初のカテゴリ名を返します。
     */
    public static String categoryName(int key) {
        // The lowest set bit wins. Example: key 0b1100 checks bit 2 first and returns
        // categoryNames[2]; a key with none of bits 0 to 10 set returns the empty string.
        for (int i = 0; i < categoryNames.length; i++) {
            if ((key & (1 << i)) != 0) {
                return categoryNames[i];
            }
        }
        return "";
    }

    /***
     * 初期状態にリセットします。
     */
    public final void resetTurn() {
        turns = 0;
        changed = false;
        built = 0;
        // Flag bit 1 marks plots that begin every new game already built.
        if (hasFlag(1)) {
            built = 1;
        }
        powerBase = power;
        yieldBase = harvest;
        capacityBase = capacity;
        // The value base is seeded from sunlight, not from the value field.
        valueBase = sunlight;
        visits = 0;
        workers = 0;
    }

    public final void readState(InputStream i) throws IOException {
        // Reads the same fields in the same order writeState writes them: one byte, two ints, a
        // boolean, then five shorts.
        built = StreamUtil.readBytes(i, 1)[0];
        turns = StreamUtil.readInt(i);
        visits = StreamUtil.readInt(i);
        changed = StreamUtil.readBoolean(i);
        powerBase = StreamUtil.readShort(i);
        yieldBase = StreamUtil.readShort(i);
        capacityBase = StreamUtil.readShort(i);
        valueBase = StreamUtil.readShort(i);
        workers = StreamUtil.readShort(i);
    }

    public final void writeState(OutputStream o) throws IOException {
        // The base values and workers are stored as shorts, so anything outside the short range
        // does not survive a save and reload.
        o.write((byte) built);
        StreamUtil.writeInt(o, turns);
        StreamUtil.writeInt(o, visits);
        StreamUtil.writeBoolean(o, changed);
        StreamUtil.writeShort(o, (short) powerBase);
        StreamUtil.writeShort(o, (short) yieldBase);
        StreamUtil.writeShort(o, (short) capacityBase);
        StreamUtil.writeShort(o, (short) valueBase);
        StreamUtil.writeShort(o, (short) workers);
    }

    /***
     * 建てられた状態にします。
     */
    public final void markBuilt() {
        if (built != 1) {
            changed = true;
        }
        built = 1;
    }

    /***
     * 横幅を得ます。
     */
    public final int getCols() {
        int l = cols;
        // Returns the larger of the stored cols and the first grid row's width.
        if (grid[0].length > l) {
            l = grid[0].length;
        }
        return l;
    }

    /***
     * 縦幅を得ます。
     */
    public final int getRows() {
        int l = rows;
        // Returns the larger of the stored rows and the grid's row count.
        if (grid.length > l) {
            l = grid.length;
        }
        return l;
    }

    /***
     * 訪問回数を加算します。
     */
    public final void addVisit() {
        ++visits;
        // Visits stop at 100000 so the counter cannot grow without bound.
        if (visits >= 100000) {
            visits = 100000;
        }
    }

    public final int getPower() {
        int p = powerBase;
        // Only the first min(workers, contributors.length) contributors add their terrain's tier.
        // Example: base 10, workers 2, contributors {3, 7} with tiers 1 and 4 gives 15.
        for (int i = 0; i < workers; i++) {
            if (i < contributors.length) {
                p += game.terrains[contributors[i]].tier;
            }
        }
        return p;
    }

    public final int getYield() {
        // Same walk as getPower, but each contributing terrain adds its duration.
        int y = yieldBase;
        for (int i = 0; i < workers; i++) {
            if (i < contributors.length) {
                y += game.terrains[contributors[i]].duration;
            }
        }
        return y;
    }

    public final int getCapacity() {
        // Unlike the other getters, capacity gets no bonus from workers.
        return capacityBase;
    }

    public final int getValue() {
        // Same walk as getPower, but each contributing terrain adds its range.
        int s = valueBase;
        for (int i = 0; i < workers; i++) {
            if (i < contributors.length) {
                s += game.terrains[contributors[i]].range;
            }
        }
        return s;
    }

    /**
     * 地形マスクの下位4ビットのうち2つ以上が立っているかを返します。
     */
    public final boolean hasMixedTerrain() {
        int c = 0;
        // Counts the set bits among bits 0 to 3. Example: mask 0b0101 counts 2 and returns true;
        // bits above 3 are ignored.
        for (int i = 0; i < 4; i++) {
            if ((terrainMask & (1 << i)) != 0) {
                c++;
            }
        }
        return c > 1;
    }

    public final Player getBuilding() {
        // A buildingId of -1 means no building and returns null. Any other value indexes
        // game.players directly.
        return buildingId == -1 ? null : game.players[buildingId];
    }

}
