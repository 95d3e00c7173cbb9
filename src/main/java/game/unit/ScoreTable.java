/*
 * Keeps per-unit levels and eight capped category scores, and saves or restores them as a stream
 * record. All instances share one GameState, fetched on first construction, which sizes the levels
 * array and receives a slot write on each score gain. writeTo emits a short count and short
 * levels, then a short count and int scores, and readFrom reads that layout back.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.game.GameState;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

public final class ScoreTable {
    // Display names of the eight score categories
    public static final String[] labels;

    /**
     * Shared by every instance and set by the first constructor call, so GameState.getInstance
     * must be usable before any table is built.
     */
    private static GameState gameData;

    public int[] levels;

    public int[] scores;

    static {
        String[] names = new String[8];

        names[0] = TextUtil.convert("\uFF8B\uFF9E\uFF80\uFF90\uFF9D");
        names[1] = TextUtil.convert("でんぷん");
        names[2] = TextUtil.convert("\uFF8C\uFF99\uFF70\uFF83\uFF68");
        names[3] = TextUtil.convert("うまみ");
        names[4] = TextUtil.convert("果汁");
        names[5] = TextUtil.convert("青葉");
        names[6] = TextUtil.convert("漢方");
        names[7] = TextUtil.convert("\uFF9B\uFF70\uFF94\uFF99\uFF7E\uFF9E\uFF98\uFF70");

        labels = names;
    }

    public ScoreTable() {
        if (gameData == null) {
            gameData = GameState.getInstance();
        }

        levels = new int[gameData.units.length];
        scores = new int[8];
    }

    public final void addScore(int taste, int score) {
        // Caps the sum at 99999, e.g. 99990 plus 20 stores 99999.
        scores[taste] = GameState.min(scores[taste] + score, 99999);
        // Each addition also writes 12 into value slot 51 of the shared state; subtractScore does
        // not.
        gameData.slotData.values[51] = 12;
    }

    public final void readFrom(InputStream dataInputStream) throws IOException {
        short levelCount = StreamUtil.readShort(dataInputStream);
        // Counts come from the stream, so they must not exceed the array lengths set by the
        // constructor.
        for (int i = 0; i < levelCount; i++) {
            levels[i] = StreamUtil.readShort(dataInputStream);
        }

        short scoreCount = StreamUtil.readShort(dataInputStream);
        for (int j = 0; j < scoreCount; j++) {
            scores[j] = StreamUtil.readInt(dataInputStream);
        }

    }

    public final void writeTo(OutputStream dataOutputStream) throws IOException {
        StreamUtil.writeShort(dataOutputStream, (short) levels.length);
        for (int i = 0; i < levels.length; i++) {
            StreamUtil.writeShort(dataOutputStream, (short) levels[i]);
        }

        StreamUtil.writeShort(dataOutputStream, (short) scores.length);
        for (int j = 0; j < scores.length; j++) {
            StreamUtil.writeInt(dataOutputStream, scores[j]);
        }

    }

    public final void subtractScore(int taste, int score) {
        // Floors at zero, e.g. 5 minus 8 stores 0.
        scores[taste] = GameState.max(scores[taste] - score, 0);
    }

    // Formats a value stored in tenths as "whole.tenth"
    public static String formatScore(int score) {
        // For example 123 gives whole 12 and tenths 3, producing "12.3".
        int whole = score / 10;
        int tenths = score % 10;

        StringBuilder builder = new StringBuilder(32);
        builder.append(whole).append(".").append(tenths);

        return builder.toString();
    }
}
