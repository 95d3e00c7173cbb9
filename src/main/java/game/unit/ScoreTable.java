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

    private static GameState gameData;

    public int[] levels;

    public int[] scores;

    static {
        String[] acstr = new String[8];

        acstr[0] = TextUtil.convert("\uFF8B\uFF9E\uFF80\uFF90\uFF9D");
        acstr[1] = TextUtil.convert("でんぷん");
        acstr[2] = TextUtil.convert("\uFF8C\uFF99\uFF70\uFF83\uFF68");
        acstr[3] = TextUtil.convert("うまみ");
        acstr[4] = TextUtil.convert("果汁");
        acstr[5] = TextUtil.convert("青葉");
        acstr[6] = TextUtil.convert("漢方");
        acstr[7] = TextUtil.convert("\uFF9B\uFF70\uFF94\uFF99\uFF7E\uFF9E\uFF98\uFF70");

        labels = acstr;
    }

    /**
     * The GameState is fetched once and shared by every table.
     */
    public ScoreTable() {
        if (gameData == null) {
            gameData = GameState.getInstance();
        }

        levels = new int[gameData.units.length];
        scores = new int[8];
    }

    /**
     * Caps the total at 99999 and sets status value 51 on every call.
     */
    public final void addScore(int i, int j) {
        scores[i] = GameState.min(scores[i] + j, 99999);
        gameData.slotData.values[51] = 12;
    }

    /**
     * Expects writeTo's layout: a short count and that many shorts, then a short count and that
     * many ints. Slots past a count keep their values.
     */
    public final void readFrom(InputStream dataInputStream) throws IOException {
        short word0 = StreamUtil.readShort(dataInputStream);
        for (int i = 0; i < word0; i++) {
            levels[i] = StreamUtil.readShort(dataInputStream);
        }

        short word1 = StreamUtil.readShort(dataInputStream);
        for (int j = 0; j < word1; j++) {
            scores[j] = StreamUtil.readInt(dataInputStream);
        }

    }

    /**
     * Levels are narrowed to short, so only values in short range survive a round trip.
     */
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

    /**
     * Floors at 0, so removing more than is held leaves 0.
     */
    public final void subtractScore(int taste, int score) {
        scores[taste] = GameState.max(scores[taste] - score, 0);
    }

    // Formats a value stored in tenths as "whole.tenth"
    public static String formatScore(int score) {
        // For example, 1234 gives "123.4".
        int int0 = score / 10;
        int int1 = score % 10;

        StringBuilder builder = new StringBuilder(32);
        builder.append(int0).append(".").append(int1);

        return builder.toString();
    }
}
