package app.game;

import game.model.Plot;
import game.model.Player;
import game.model.Equipment;
import game.model.Unit;
import game.model.Villager;
import game.model.Item;

import game.unit.Cell;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.TileMap;
import game.unit.UnitController;
import app.farm.FrameLoop;
import game.form.EventForm;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import ralrarex.android.asset.Assets;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

public final class GameState {
    public SpriteSet bottomPanel;
    public SpriteSet cursorPanel;
    public SpriteSet infoPanel;
    public SpriteSet dialogO;
    public SpriteSet dialogA;
    public SpriteSet dialogB;
    public SpriteSet sprites;
    public SpriteSet digitSprites;
    public Vector visitors;

    public static final int colorDark = Graphics.rgb(0x4f, 0x4f, 0x4f);

    public static final int colorGray = Graphics.rgb(0x8f, 0x8f, 0x8f);

    public static final int colorCream = Graphics.rgb(0xff, 0xfb, 0xf0);

    public static final int colorYellow = Graphics.rgb(0xff, 0xff, 0x54);

    public static final int colorBlue2 = Graphics.rgb(0x54, 0x54, 0xff);

    public static int[] dataOffsets = new int[] {
            0, 3, 7, 8, 15
    };
    public static final int[] identityOrder = new int[] {
            0, 1, 2, 3, 4, 5
    };

    public int[] params = new int[16];

    public static final int[] indexes2 = new int[] {
            2, 3
    };

    public SaveData slotData;

    public static byte[][] CELL_SPRITE_DATA;

    /**
     * Walks the frame loop from the end so that removing a screen does not shift entries still to
     * be visited. Every screen of type 4 must be an EventForm. The method always returns
     * true.
     */
    public static boolean clearCancelledTasks() {
        FrameLoop loop = FrameLoop.getInstance();
        for (int i = loop.getCount() - 1; i >= 0; i--) {
            Screen entry = loop.getScreen(i);
            if (entry.getType() == 4) {
                EventForm screen = (EventForm) entry;
                if (screen.isCancelled())
                    loop.remove(screen);
            }
        }
        return true;
    }

    public static boolean isDisabled() {
        return false;
    }

    public static float scaleFactor(int n) {
        // This is 8.89 per step minus 0.89 times the n-th triangular number. n=1 gives 8, n=9 and
        // n=10 both give the peak of 40, and n=19 gives about 0. From n=20 on the value is
        // negative and is clamped to 0, as it is for any negative n.
        float value = 8.888889F * n + -0.8888889F * n * (n + 1) / 2.0F;
        return !(value < 0.0F) ? value : 0.0F;
    }

    public final Vector visibleItems() {
        int index = 0;
        Vector result = new Vector();
        for (int i = 0; i < equipment.length; i++)
            if (equipment[i] != null && (equipment[i]).useCount == 1)
                result.addElement(new Integer(i));
        // Bubble sort by index3 that swaps only when strictly greater, so equal keys keep their
        // slot order. The sort runs before the flag-128 filter, which removes entries without
        // reordering the rest.
        for (int i = 0; i < result.size() - 1; i++)
            for (int j = result.size() - 1; j > i; j--)
                if (equipment[((Integer) result
                        .elementAt(j - 1)).intValue()].index3 > equipment[((Integer) result
                                .elementAt(j)).intValue()].index3) {
                    Object obj = result.elementAt(j);
                    result.setElementAt(result.elementAt(j - 1), j);
                    result.setElementAt(obj, j - 1);
                }
        for (int i = result.size() - 1; i >= 0; i--) {
            Integer idx = (Integer) result.elementAt(i);
            if (!equipment[idx.intValue()].hasFlag(128))
                result.removeElementAt(i);
        }
        // The owned items from collectItems are appended as a separate block, not merged into the
        // order above. Both parts hold Integer indices into equipment.
        Vector group = collectItems(67109136);
        while (index < group.size()) {
            result.addElement(group.elementAt(index));
            index++;
        }
        return result;
    }

    // Reads (index, value) pairs into an array sized like the unit table; a count of -1 means none.
    private int[] readSparse(InputStream in) throws IOException {
        int size = StreamUtil.readInt(in);
        int[] result = (size != (-1))
                ? (new int[(this.units).length])
                : null;
        for (int i = 0; i < size; i++) {
            // The index is one signed byte, so only slots 0 to 127 can be addressed. Slots that
            // are never named stay 0.
            int idx = StreamUtil.readBytes(in, 1)[0];
            result[idx] = StreamUtil.readShort(in);
        }
        return result;
    }

    public static int identity(int x) {
        return x;
    }

    private void setClock(long newState) {
        saveRecord.longValues[2] = newState;
    }

    public static int clampMin(int a, int b) {
        return a > b ? a : b;
    }

    public static void drawWithColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static int cellSize(Player t) {
        // 9 for a player with a record key, 99 for one whose key is -1.
        return t.recordKey != -1 ? 9 : 99;
    }

    public static void drawBevel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * 30 entries: 8 to 23, then 6 and 7, then 24 to 35. The values 0 to 5 never appear.
     */
    public static final int[] indexes36 = new int[] {
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 6, 7, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35
    };

    private static int[][] readMatrix(InputStream in) throws IOException {
        int rows = StreamUtil.readInt(in);
        int[][] result = (rows != (-1))
                ? (new int[rows][])
                : null;
        // Each row carries its own count, so rows may differ in length.
        for (int i = 0; i < rows; i++) {
            int cols = StreamUtil.readInt(in);
            result[i] = (new int[cols]);
            for (int j = 0; j < cols; j++)
                result[i][j] = StreamUtil.readShort(in);
        }
        return result;
    }

    /**
     * One step in mapX moves 30 right and 15 down, and one step in mapY moves 30 left and 15 down,
     * so (1,1) lands at (0,30).
     */
    public static int offsetX(int mapX, int mapY) {
        return mapX * 30 - mapY * 30;
    }

    public static int offsetY(int mapX, int mapY) {
        return mapY * 15 + mapX * 15;
    }

    public static String defaultMessage() {
        String msg = TextUtil.convert("通信を許可し電波状況\nを確認して下さい");
        // A non-null override from Assets replaces the resolved text.
        msg = Assets.getOverride() != null ? Assets.getOverride() : msg;
        return msg;
    }

    /**
     * The cap depends on classGroup: 85 for 1, 100 for 2 and 75 for anything else. The threshold
     * is 2497 divided by (33 - characterLevel), with the divisor floored at 1, so levels 32 and up
     * share threshold 2497.
     */
    public static int computeLevel(int characterLevel, int progress, int classGroup) {
        int cap = 75;
        if (classGroup == 1) {
            cap = 85;
        } else if (classGroup == 2) {
            cap = 100;
        }
        int maxCharLevel = 33 - characterLevel;
        int threshold = 2497 / (maxCharLevel > 0 ? maxCharLevel : 1);
        if (threshold == 0)
            return cap;
        if (progress >= threshold)
            return cap;
        // Example: characterLevel 8 gives threshold 2497/25 = 99, progress 50 gives fraction 50,
        // and classGroup 1 makes base 60. Progress at or beyond the threshold has already returned
        // the cap.
        int fraction = 100 * progress / threshold;
        int base = classGroup * 10 + fraction;
        if (base >= cap) {
            base = cap;
        } else if (characterLevel < 4) {
            base += 35;
            if (base >= cap)
                base = cap;
        } else if (characterLevel < 6) {
            base += 15;
            if (base >= cap)
                base = cap;
        }
        // The result is never below 20. Every cap is at least 75, so the floor never exceeds the
        // cap.
        return (base >= 20) ? base : 20;
    }

    public static void noOp() {
    }

    /**
     * Same shape as computeLevel, but with 2997 as numerator and a single +30 bonus only below
     * characterLevel 2. For example, characterLevel 3 gives threshold 2997/30 = 99.
     */
    public static int computeLevelAlt(int characterLevel, int progress, int classGroup) {
        int cap = 75;
        if (classGroup == 1) {
            cap = 85;
        } else if (classGroup == 2) {
            cap = 100;
        }
        int maxCharLevel = 33 - characterLevel;
        int threshold = 2997 / (maxCharLevel > 0 ? maxCharLevel : 1);
        if (threshold == 0)
            return cap;
        if (progress >= threshold)
            return cap;
        int fraction = 100 * progress / threshold;
        int base = classGroup * 10 + fraction;
        if (base >= cap) {
            base = cap;
        } else if (characterLevel < 2) {
            base += 30;
            if (base >= cap)
                base = cap;
        }
        return (base >= 20) ? base : 20;
    }

    /**
     * rank maps -1 to -1 and everything else to 0, so the result is false only when a is -1 and b
     * is not.
     */
    public static boolean compareRank(int a, int b) {
        return rank(a) >= rank(b);
    }

    public static final SaveData[] EMPTY_EFFECTS = new SaveData[0];

    public static final int[] DEFAULT_STATS = {
            110, 0, 0, 5, 5, 0, -1, -1, -1, -1,
            0, 0, 0, -1, 0, 1
    };

    public static final long[] ZERO_OFFSET = new long[] {
            0L, 0L, 0L, 0L
    };
    public static final String[] messages = {
            TextUtil.convert("記録がありません"), TextUtil.convert("記録がありません"), "", "",
            "500000", "500000", "", "", "500000", "500000", ""
    };
    public SaveData saveRecord;
    public TileMap tileMap;
    public Villager[] villagers;
    public Player[] players;
    public Equipment[] equipment;
    public Unit[] units;
    public Item[] itemEntries;
    public int[] equipmentCounts;
    public int[] itemCounts;
    public int[][] monthlyStats;
    public int[] counters = new int[36];
    public long[] totals = new long[36];

    private static int rank(int value) {
        return value != (-1) ? 0 : (-1);
    }

    // Owned item indices sorted by their order key, keeping only those with the given flags (-1 keeps all).
    private Vector collectItems(int typeMask) {
        int outer = 0;
        Vector result = new Vector();
        // equipmentCounts and equipment are indexed alike. Every index with a positive cost needs a
        // non-null actor, since the sort and the filter read equipment[i] without checks. Ties in
        // index3 keep index order.
        for (int i = 0; i < equipmentCounts.length; i++)
            if (equipmentCounts[i] > 0)
                result.addElement(new Integer(i));
        while (outer < result.size() - 1) {
            for (int j = result.size() - 1; j > outer; j--)
                if (equipment[((Integer) result
                        .elementAt(j - 1)).intValue()].index3 > equipment[((Integer) result
                                .elementAt(j)).intValue()].index3) {
                    Object obj = result.elementAt(j);
                    result.setElementAt(result.elementAt(j - 1), j);
                    result.setElementAt(obj, j - 1);
                }
            outer++;
        }
        for (int j = result.size() - 1; j >= 0; j--) {
            Integer idx = (Integer) result.elementAt(j);
            if (typeMask != (-1) && !equipment[idx.intValue()].hasFlag(typeMask))
                result.removeElementAt(j);
        }
        return result;
    }

    public final Vector itemsLow() {
        return collectItems(64);
    }

    public final Vector itemsLowAlt() {
        return collectItems(64);
    }

    public final Vector itemsMid() {
        return collectItems(272);
    }

    public final Vector itemsHigh() {
        return collectItems((1024 * 4096));
    }

    public final Vector itemsTop() {
        // 67109136 is 0x4000110: the 0x110 bits used by itemsMid plus bit 0x4000000.
        return collectItems(67109136);
    }

    private void fillRow(int row, int value) {
        for (int i = 0; i < monthlyStats[row].length; i++)
            monthlyStats[row][i] = value;
    }

    public static int phaseOf(int month) {
        // Month 2 starts phase 0: months 2-4 give 0, 5-7 give 1, 8-10 give 2, and 11, 12 and 1
        // give 3. Adding 12 keeps the remainder non-negative for months down to -10.
        return (month - 2 + 12) % 12 / 3;
    }

    public final int phase() {
        // Same mapping as phaseOf, applied to slotData.values[1].
        return ((12 + slotData.values[1] - 2) % 12) / 3;
    }
    public static Vector cachedList;

    public final Vector visibleExtras() {
        Vector result = new Vector();
        for (int i = 0; i < itemEntries.length; i++)
            if (itemEntries[i] != null && itemCounts[itemEntries[i].value] != 0)
                result.addElement(itemEntries[i]);
        return result;
    }

    public final Vector visibleMarkers() {
        Vector result = new Vector();
        for (int i = 0; i < equipment.length; i++)
            if (equipment[i] != null && (equipment[i]).useCount == 1
                    && equipment[i].hasFlag(0x2000000))
                result.addElement(equipment[i]);
        return result;
    }

    public final int currentLevel() {
        return getOutcome(slotData.values[1], slotData.values[2]);
    }

    /**
     * The base is slotData.values[24]. Grid objects count only when their tile's moveStep is -1, and
     * null unit slots are skipped.
     */
    public final int totalPoints() {
        int index = 0;
        int sum = 0;
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            if ((cell.getTile()).moveStep == -1)
                sum += cell.computeCapacityI();
        }
        for (; index < players.length; index++)
            if (players[index] != null)
                sum += players[index].rateQuality();
        return slotData.values[24] + sum;
    }
    public static final String LESS_THAN = String.valueOf('<');
    public static final String EQUALS = String.valueOf('=');
    public static final String strGreater = String.valueOf('>');
    public static final String QUESTION_MARK = String.valueOf('?');
    public static final String AT_SIGN = String.valueOf('@');
    public static final String LETTER_A = String.valueOf('A');
    public static final String LETTER_B = String.valueOf('B');
    public static final String LETTER_C = String.valueOf('C');

    public final int pendingPoints() {
        int total = 0;
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            if (!cell.isBuilding()) {
                Cell tile = cell.getTile();
                // The terrain must be the very same object as the cell's type (reference
                // comparison). Buildings never count.
                if (tile.moveStep == -1 && tile.getTerrain() == cell.getType())
                    total += cell.computeCapacityJ();
            }
        }
        return total;
    }

    /**
     * Only controllers with mode2 0 and bit 512 clear are counted. Integer division truncates, so
     * strengths 3 and 4 average to 3. With no qualifying controller the result is 0.
     */
    public final int averageScore() {
        int zero = 0;
        int count = 0;
        int sum = 0;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if (((unit).mode2 == 0) && !BitUtil.isSet(unit.statusFlags, 512)) {
                count++;
                sum += unit.getStrength();
            }
        }
        return count != 0 ? (sum / count) : zero;
    }

    /**
     * Same filter and truncation as averageScore, applied to agility.
     */
    public final int averageTime() {
        int zero = 0;
        int count = 0;
        int sum = 0;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if (((unit).mode2 == 0) && !BitUtil.isSet(unit.statusFlags, 512)) {
                count++;
                sum += unit.getAgility();
            }
        }
        return count != 0 ? (sum / count) : zero;
    }

    /**
     * Same filter and truncation as averageScore, applied to intellect.
     */
    public final int averageRate() {
        int zero = 0;
        int count = 0;
        int sum = 0;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if (((unit).mode2 == 0) && !BitUtil.isSet(unit.statusFlags, 512)) {
                count++;
                sum += unit.getIntellect();
            }
        }
        return count != 0 ? (sum / count) : zero;
    }

    /**
     * Returns null when no controller has mode2 0.
     */
    public final UnitController firstActiveCell() {
        UnitController zero = null;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if ((unit).mode2 == 0)
                return unit;
        }
        return zero;
    }

    public final Vector readyCells() {
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).hasFlag(8))
                result.addElement(villagers[i]);
        return result;
    }

    public final Vector finishedCells() {
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).stage == 3)
                result.addElement(villagers[i]);
        return result;
    }

    public final Vector activeCells() {
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++) {
            Villager ch = villagers[i];
            if (ch.working == 1 && ch.hasFlag(8))
                result.addElement(ch);
        }
        return result;
    }

    /**
     * A villager is kept only if no controller with mode2 0 holds it as its stats. k is 1 when the
     * scan finds no such controller.
     */
    public final Vector idleCells() {
        int k;
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).hasFlag(4)
                    && (villagers[i]).stage != 5) {
                Villager ch = villagers[i];
                for (int j = 0;; j++) {
                    if (j >= visitors.size()) {
                        k = 1;
                        break;
                    }
                    UnitController owner = (UnitController) visitors.elementAt(j);
                    if ((owner).mode2 == 0 && ch == owner.getStats()) {
                        k = 0;
                        break;
                    }
                }
                if (k != 0)
                    result.addElement(ch);
            }
        return result;
    }

    /**
     * Like idleCells but for stage 5. Only the first villager in array order for each groupKey is
     * kept.
     */
    public final Vector uniqueCells() {
        int k;
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).hasFlag(4)
                    && (villagers[i]).stage == 5) {
                Villager ch = villagers[i];
                for (int j = 0;; j++) {
                    if (j >= visitors.size()) {
                        k = 1;
                        break;
                    }
                    UnitController owner = (UnitController) visitors.elementAt(j);
                    if ((owner).mode2 == 0 && ch == owner.getStats()) {
                        k = 0;
                        break;
                    }
                }
                if (k != 0) {
                    for (int j = 0; j < result.size(); j++)
                        if (((Villager) result
                                .elementAt(j)).groupKey == ch.groupKey) {
                            k = 0;
                            break;
                        }
                }
                if (k != 0)
                    result.addElement(ch);
            }
        return result;
    }

    /**
     * Returns the shared static cachedList, which is cleared on every call, so a list held from an
     * earlier call changes too. cachedList must be assigned before the first call.
     */
    public final Vector connectedLinks() {
        cachedList.removeAllElements();
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            Plot data = cell.getType();
            if (data != null && data.rate == 19 && !BitUtil.isSet(cell.flags, 4))
                cachedList.addElement(cell);
        }
        return cachedList;
    }

    public final Vector reachableLinks() {
        Vector result = new Vector();
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            Plot data = cell.getType();
            // A cell counts only if its plot type has a nonzero entry in typeCounts and its tile's
            // moveStep is -1.
            if (data != null && tileMap.typeCounts[data
                    .typeIndex] != 0 && (cell.getTile()).moveStep == -1)
                result.addElement(cell);
        }
        return result;
    }

    public final void updateLinkPositions() {
        for (int i = 0; i < tileMap.markers.size(); i++) {
            FarmPlot unit = (FarmPlot) tileMap.markers.elementAt(i);
            // Plots past stages 0 and 1 get water set to the midpoint of bonusB and bonusC. The
            // halved difference truncates toward zero, so 10 and 15 give 12.
            if (unit.stage != 0 && unit.stage != 1) {
                unit.water =
                        unit.cropType.bonusB
                                + (unit.cropType.bonusC - unit.cropType.bonusB) / 2;
                queueEvent9(unit.cell.screenX, unit.cell.screenY);
            }
        }
    }

    public final int countEmptyCells() {
        int count = 0;
        for (int i = 0; i < tileMap.tiles.length; i++)
            for (int j = 0; j < (tileMap.tiles[i]).length; j++) {
                Cell tile = (tileMap.tiles[i][j]);
                // The null test comes first because the rate tests read from the terrain.
                if (tile.getTerrain() != null
                        && tile.getTerrain().rate != 20
                        && tile.getTerrain().rate != 0
                        && tile.moveStep == -1)
                    count++;
            }
        return count;
    }

    public final int countPendingLinks() {
        int count = 0;
        for (int i = 0; i < tileMap.markers.size(); i++)
            if (((FarmPlot) tileMap.markers.elementAt(i)).cell
                    .moveStep == -1)
                count++;
        return count;
    }

    /**
     * Returns the largest cachedTypeE among controllers standing on (tileX, tileY), or -1 when
     * none qualifies. The excluded controller, controllers off the map (tileX -1) and the
     * occupant's second crop are skipped.
     */
    public final int findCellBonus(int tileX, int tileY, UnitController exclude) {
        GridCell empty;
        UnitController secondUnit;
        GridCell cell = tileMap.tiles[tileY][tileX].getUnit();
        if (cell != null) {
            FarmPlot building = cell.getOccupant();
            // The second crop is excluded only when the occupant's crop type has a record key.
            secondUnit = (building != null && building.cropType.recordKey != (-1))
                    ? building.secondCrop
                    : null;
        } else
            secondUnit = null;
        int max = -1;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if ((unit).tileX == (-1) || unit == exclude
                    || (unit).tileX != tileX
                    || (unit).tileY != tileY
                    || (secondUnit != null && secondUnit == unit))
                continue;
            empty = tileMap.tiles[(unit).tileY][(unit)
                    .tileX].getUnit();
            // Only a strictly larger value replaces max, so on a tie the first controller found
            // wins.
            if (((cell == null || cell != empty) && (tileX != (unit)
                    .tileX || tileY != (unit).tileY)) || max >= (unit).cachedTypeE)
                continue;
            max = unit.cachedTypeE;
        }
        return max;
    }

    /**
     * Keeps the largest currentValue among matching plots rather than a total. With no match, or
     * only non-positive values, the result is 0.
     */
    public final int sumClipValues(Player itemType, int classLevel) {
        int sum = 0;
        for (int i = 0; i < tileMap.markers.size(); i++) {
            FarmPlot flags = (FarmPlot) tileMap.markers.elementAt(i);
            if ((flags.cell).moveStep != -1 || flags.cropType != itemType)
                continue;
            int value = flags.currentValue(classLevel);
            if (value <= sum)
                continue;
            sum = value;
        }
        return sum;
    }
}
