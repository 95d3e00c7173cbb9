/*
 * Parses one trigger definition from a tab-separated line and answers which of its condition rows
 * match a plot or a list of int arrays. The four findMatch wrappers differ only in which rows they
 * skip and whether a list is passed. findInList and checkFirstInList repeat only the kind-2 list
 * test. phase and triggered are runtime state changed through setPhase, where triggered latches
 * once phase 1 is set.
 */
package game.model;

import app.game.GameState;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.IndexedList;
import ralrarex.android.util.StringUtil;

/**
 * トリガーのデータクラスです。
 */
public final class Trigger extends BaseEntry {
    public static GameState game;

    public int typeId;
    public String name;
    public String message;
    public int priority;
    /**
     * Rows of [kind, target] as described at findMatch; each row needs at least two columns.
     */
    public int[][] conditions;
    public int minLevel;
    public int maxLevel;
    public int delay;
    public int chance;
    public int repeat;
    public int cooldown;
    public int amount;
    public int threshold;
    public int dayStart, dayEnd;
    public int startHour, endHour;
    public int season;
    public int weather;
    public int target;
    public int count;
    public int[] rewards;

    /**
     * Changed only through setPhase within this class.
     */
    public int phase;
    public boolean triggered;

    public Trigger() {
    }

    /***
     * 定義文字列からトリガーを生成します。
     */
    public Trigger(int type, String def) {
        if (game == null) {
            game = GameState.getInstance();
        }
        typeId = type;

        String[] s = StringUtil.split(def, "\t", true);
        int i = 0;
        index = Integer.parseInt(s[i++]);
        name = s[i++];
        message = s[i++];
        // An empty message column is stored as null, so callers must test for null rather than for
        // an empty string.
        if (message.length() == 0) {
            message = null;
        }
        priority = Integer.parseInt(s[i++]);
        conditions = GameState.parseIntTable(s[i++]);
        minLevel = Integer.parseInt(s[i++]);
        maxLevel = Integer.parseInt(s[i++]);
        delay = Integer.parseInt(s[i++]);
        chance = Integer.parseInt(s[i++]);
        repeat = Integer.parseInt(s[i++]);
        cooldown = Integer.parseInt(s[i++]);
        amount = Integer.parseInt(s[i++]);
        threshold = Integer.parseInt(s[i++]);
        dayStart = Integer.parseInt(s[i++]);
        dayEnd = Integer.parseInt(s[i++]);
        startHour = Integer.parseInt(s[i++]);
        endHour = Integer.parseInt(s[i++]);
        season = Integer.parseInt(s[i++]);
        weather = Integer.parseInt(s[i++]);
        target = Integer.parseInt(s[i++]);
        count = Integer.parseInt(s[i++]);
        rewards = GameState.parseIntList(s[i++]);
        flags = Integer.parseInt(s[i++]);
    }

    /**
     * Each condition row is [kind, target]. Kind 0 matches the plot's index. Kind 1 tests p.slots
     * with BitUtil.isSet. Kind 2 matches element 0 of any int[] in l, and only when l is given. The
     * result is the first matching row that is not skipped, or -1. Passing -1 as a skip value
     * skips nothing.
     */
    private int findMatch(Plot p, IndexedList l, int skip0, int skip1) {
        for (int i = 0; i < conditions.length; i++) {
            if (i == skip0 || i == skip1) {
                continue;
            }
            if (conditions[i][0] == 0) {
                if (conditions[i][1] == p.index) {
                    return i;
                }
            }
            else if (conditions[i][0] == 1) {
                if (BitUtil.isSet(p.slots, conditions[i][1])) {
                    return i;
                }
            }
            else if (conditions[i][0] == 2 && l != null) {
                for (int n = 0; n < l.size; n++) {
                    // Every list item is cast to int[] and its element 0 is compared, so a list
                    // holding anything else fails with a cast error.
                    int[] s = (int[]) l.items[n];
                    if (conditions[i][1] == s[0]) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public final int findFirstMatch(Plot p) {
        // Tests kinds 0 and 1 only, since no list is passed, and skips no rows.
        return findMatch(p, null, -1, -1);
    }

    public final int findMatchExcept(Plot p, int skip) {
        // Lets a caller look for a further match after one found row. Example: if row 0 matched
        // first, passing 0 returns the next matching row or -1.
        return findMatch(p, null, skip, -1);
    }

    public final int findMatchExcluding(Plot p, int skipA, int skipB) {
        // Skips two rows, so a caller can look past two earlier matches in turn.
        return findMatch(p, null, skipA, skipB);
    }

    public final int findMatchInList(Plot p, IndexedList l) {
        // The only wrapper that passes a list, so it is the only one where kind-2 rows can match.
        return findMatch(p, l, -1, -1);
    }

    /***
     * リスト内に条件対象があるかを返します。
     */
    public final int findInList(IndexedList l) {
        for (int i = 0; i < conditions.length; i++) {
            // Only kind-2 rows are tested; a null list returns -1 at once. The result is the
            // condition row index, not a list position.
            if (conditions[i][0] != 2 || l == null) {
                continue;
            }
            for (int n = 0; n < l.size; n++) {
                int[] s = (int[]) l.items[n];
                if (conditions[i][1] == s[0]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 最初の条件の対象がリスト内にあれば、その位置を返します。
     */
    public final int checkFirstInList(IndexedList l) {
        // Looks only at row 0, and unlike findInList returns the position in the list of the first
        // item whose element 0 equals row 0's target. Throws if conditions is empty.
        if (conditions[0][0] != 2 || l == null) {
            return -1;
        }
        for (int n = 0; n < l.size; n++) {
            int[] s = (int[]) l.items[n];
            if (conditions[0][1] == s[0]) {
                return n;
            }
        }
        return -1;
    }

    public final void setPhase(int ph) {
        phase = ph;
        // triggered is set on phase 1 and never cleared here, so it stays true after the phase
        // moves on.
        if (phase == 1) {
            triggered = true;
        }
    }

}
