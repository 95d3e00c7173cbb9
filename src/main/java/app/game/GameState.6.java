package app.game;

import game.model.Crop;
import game.model.Equipment;
import game.model.Plot;
import game.model.Player;
import game.model.Table;
import game.model.Villager;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.farm.FontSet;
import game.form.EventForm;
import app.hud.Dialog;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Lang;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.SaveData;
import game.unit.GridCell;
import game.unit.PlotRecord;
import game.unit.TileMap;
import game.unit.UnitController;

public final class GameState
{
    private static ralrarex.android.ui.Renderer renderer = null;
    public static final int colorDarkGray = Graphics.rgb(55, 55, 55);
    public static final int colorDark = Graphics.rgb(79, 79, 79);
    public static final int colorGray = Graphics.rgb(143, 143, 143);
    public static final int colorYellow = Graphics.rgb(255, 255, 84);
    public static String[] dataKeys = { "data1", "data2", "data3", "data4", "data5" };
    public static int[]  dataOffsets = { 0, 3, 7, 8, 15 };

    // テキスト描画用の各種文字定数
    public static final String LESS_THAN = String.valueOf('<');
    public static final String AT_SIGN = String.valueOf('@');

    private static int[] clipBounds;   // collectRegion用クリップ範囲

    // ----- ゲーム状態データ -----

    public SpriteSet sprites;             // スプライトレイアウト
    public SpriteSet digitSprites;        // 数字フォント
    public Player[]  players;            // ユニットデータ一覧
    public SaveData       saveRecord;
    public SaveData       slotData;
    public TileMap tileMap;         // マスデータ
    public int[] params = new int[16];
    public Vector logs = new Vector();
    public Plot[]  plots = new Plot[0];
    public int itemCounts[];
    public int animTick;              // アニメーションカウンタ
    public Vector drawList = new Vector();
    public Table[] tables;
    public int[]             tableIndexes;
    public Vector    pending;
    public Villager[] villagers;     // アイコン配列
    private ralrarex.android.ui.Image workImage;       // オフスクリーン
    private Graphics workGraphics;        // オフスクリーンの描画先
    private Graphics overlayGraphics;            // 退避した描画先
    public FontSet fontSet;

    boolean resetOnLoad;

    /**
     * Draws at most two message rows and returns the smallest top y used. The result starts at
     * 240, so it is never above 240 and never below baseY minus the tallest row height.
     */
    public final int drawRows(Graphics g, int baseY, int x, int width) {
        int count = this.logs.size() < 2 ? this.logs.size() : 2;
        int[] heights = new int[count];
        Object[] previous = null;

        // 各行の高さ（state[5] == 1 の行は出入りで伸縮する）
        for (int row = 0; row < count; row++) {
            Object[] entry = (Object[]) this.logs.elementAt(row);
            // A later row is measured only when the row before it has put itself in previous.
            // Otherwise its height stays 0 and the drawing loop skips it.
            if (row > 0 && previous == null) {
                continue;
            }
            int[] state = (int[]) entry[1];
            if (state[4] <= 0) {
                int height = 21;
                int tick = state[0];
                int end = state[2] + 16;
                // Rows with state[5] == 1 grow over the first 8 ticks and shrink over the last 8
                // before state[2] + 16. For example, tick 4 gives 4*21/8 = 10, and tick state[2] +
                // 16 gives 1*21/8 = 2. All other rows stay at 21.
                if (state[5] == 1) {
                    if (tick <= 8) {
                        height = tick * 21 / 8;
                    } else if (tick >= end - 8 + 1) {
                        height = (end - tick + 1) * 21 / 8;
                    }

                    // Until tick passes state[2] + 8, previous is left unchanged, so the next row
                    // is not drawn yet. A row with state[5] != 1 never lets the next row through.
                    if (tick <= state[2] + 8) {
                        entry = previous;
                    }
                } else {
                    entry = previous;
                }

                heights[row] = height;
                previous = entry;
            }
        }

        int top = 240;

        for (int row = 0; row < this.logs.size() && row < 2; row++) {
            // Each row is placed from baseY, not stacked on the row before it.
            int y = baseY - heights[row];
            if (y < top) {
                top = y;
            }

            Object[] entry = (Object[]) this.logs.elementAt(row);
            int[] state = (int[]) entry[1];
            if (state[4] <= 0) {
                int type = state[1];
                TextBox text = (TextBox) entry[0];
                if (heights[row] > 0) {
                    this.sprites.draw(g, x + 0, y, 20, 1);
                    drawRow(g, x + 30, y, this.sprites.parts[20], width - 30 - 4);
                    this.sprites.draw(g, x + width - 5, y, 20, 3);
                    if (type == 4) {
                        UnitController controller = findPage(state[6]);
                        g.clipRect(x + 0, y + 2, width, 18.0F);
                        controller.render(g, x + 11, y + 20, 40, 0);
                        g.resetClip();
                    } else if (type == 5) {
                        this.villagers[state[6]].drawCard(g, x + 11, y + 20);
                        g.setColor(colorDarkGray);
                        g.drawString(TextStyle.parse("10,,+1"), TextUtil.convert("満足Lv"), x + 28, y + 6);
                        this.sprites.parts[123].draw(g, x + 68 - (Lang.isJapanese() ? 0 : 10), y + 4 - this.animTick / 8 % 2, this.sprites.images, 0);
                        g.drawString(TextStyle.parse("10,,+1"), TextUtil.convert("施設利用料"), x + 108, y + 6);
                        // The prefix and suffix map to digit frames by code minus 48: '<' gives
                        // frame 12 and '@' gives frame 16.
                        this.drawLabeledNumber(g, 21, LESS_THAN, 2L, AT_SIGN, x + width - 66 - (Lang.isJapanese() ? 0 : 15), y + 7, 1);
                        this.sprites.parts[123].draw(g, x + width - 36 - (Lang.isJapanese() ? 0 : 15), y + 4 - this.animTick / 8 % 2, this.sprites.images, 0);
                        // Types 5 and 6 draw their own text, so they skip text.draw below.
                        continue;
                    } else if (type == 0) {
                        g.clipRect(x + 0, y + 2, width, 18.0F);
                        this.sprites.parts[95].draw(g, x + 11, y + 30, this.sprites.images, 0);
                        g.resetClip();
                    } else if (type == 6) {
                        g.clipRect(0.0F, y + 2, width, 18.0F);
                        this.sprites.parts[95].draw(g, x + 11, y + 30, this.sprites.images, 0);
                        g.resetClip();
                        // Type 6 text must hold at least two tab-separated columns. The first
                        // fills the count in the sentence and the second is drawn right-aligned.
                        String[] columns = ralrarex.android.util.StringUtil.split(text.getText(), "\t", true);
                        TextBox.drawText(TextStyle.parse("10,,+1"), g, ralrarex.android.util.StringUtil.format(TextUtil.convert("先月の出荷は<co=0,0,255><0>個</co>"), columns[0]), x + 28, y + 6, Graphics.rgb(103, 100, 100), 1);
                        TextBox.drawText(TextStyle.parse("10,,+1"), g, columns[1], x + width - 6, y + 6, Graphics.rgb(103, 100, 100), 4);
                        continue;
                    }

                    text.draw(g, x + 28, y + 6);
                }
            }
        }

        return top;
    }

    public final int drawNumber(Graphics g, int font, long value, int x, int y) {
        return this.drawLabeledNumber(g, font, "", value, "", x, y, 1);
    }

    public final int drawNumber(Graphics g, int font, long value, int x, int y, int anchor) {
        return this.drawLabeledNumber(g, font, "", value, "", x, y, anchor);
    }

    /**
     * Draws a sign cell, the digits, then the suffix, in fixed-width cells taken from the font's
     * frame metrics. The width always reserves one sign cell. Frame 13 is the sign for negative
     * values and frame 12 for the rest. Each is drawn, and x advanced, only if the font has that
     * frame. Returns x just past the last cell.
     */
    public final int drawNumberWithSuffix(Graphics g, int font, long value, String suffix, int x, int y, int anchor) {
        int[] metrics = this.digitSprites.parts[font].getPart(0, 0);
        int charWidth = metrics[4];
        int charHeight = metrics[5];
        boolean negative = value < 0L;
        if (value < 0L) {
            value *= -1L;
        }

        long divisor = 1L;
        long digits = 1L;
        long rest = value;
        // Counts digits and the place value of the leading digit. For example, 305 gives digits 3
        // and divisor 100, which draws 3, 0, 5. A value of 0 still draws one digit.
        while (rest / 10L > 0L) {
            rest /= 10L;
            divisor = 10L * divisor;
            digits = 1L + digits;
        }

        long totalWidth = (suffix.length() + digits + 1L) * (charWidth + 0) - 0L;
        // Anchor bits: 2 centres and 4 right-aligns horizontally. 32 centres and 64 bottom-aligns
        // vertically. With neither bit, x and y are the left and top edges.
        if ((anchor & 2) != 0) {
            x = (int) (x - totalWidth / 2L);
        } else if ((anchor & 4) != 0) {
            x = (int) (x - totalWidth);
        }

        if ((anchor & 32) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= charHeight;
        }

        // 符号のコマ（負なら13、それ以外は12）
        if (negative) {
            if (13 < this.digitSprites.parts[font].getFrameCount()) {
                this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, 13);
                x = charWidth + 0 + x;
            }
        } else if (12 < this.digitSprites.parts[font].getFrameCount()) {
            this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, 12);
            x = charWidth + 0 + x;
        }

        for (int i = 0; i < digits; i++) {
            this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, (int) (value / divisor));
            value %= divisor;
            divisor /= 10L;
            x += charWidth + 0;
        }

        // Suffix characters map to frames by code minus 48, so '0' to '9' draw digits 0 to 9. A
        // space leaves an empty cell but still advances x.
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, c - 48);
            }

            x = charWidth + 0 + x;
        }

        return x;
    }

    /**
     * Draws every character as a digit frame (code minus 48). Unlike the number methods, this
     * returns the total width, not the end x.
     */
    public final int drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        int[] metrics = this.digitSprites.parts[font].getPart(0, 0);
        int charWidth = metrics[4];
        int charHeight = metrics[5];
        int totalWidth = text.length() * (charWidth + 0) + 0;
        int drawX = (anchor & 2) != 0 ? x - totalWidth / 2 : (anchor & 4) != 0 ? x - totalWidth : x;

        if ((anchor & 32) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= charHeight;
        }

        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, c - 48);
            }

            i++;
            drawX += charWidth + 0;
        }

        return totalWidth;
    }

    /**
     * Order is prefix, sign, digits, suffix. A sign cell is counted only for negative values, and
     * it is drawn with frame 13 only when the font has more than 13 frames. Non-negative values
     * get no sign cell here, unlike drawNumberWithSuffix. Returns x just past the last cell.
     */
    public final int drawLabeledNumber(Graphics g, int font, String prefix, long value, String suffix, int x, int y, int anchor) {
        int[] metrics = this.digitSprites.parts[font].getPart(0, 0);
        int charWidth = metrics[4];
        int charHeight = metrics[5];
        boolean negative;
        if (value < 0L) {
            negative = true;
        } else {
            negative = false;
        }
        if (value < 0L) {
            value *= -1L;
        }

        long divisor = 1L;
        long digits = 1L;
        long rest = value;
        while (rest / 10L > 0L) {
            rest /= 10L;
            divisor = 10L * divisor;
            digits = 1L + digits;
        }

        long length = prefix.length() + digits + suffix.length();
        long totalWidth = (negative ? length + 1L : length) * (charWidth + 0) - 0L;
        int drawX = (anchor & 2) != 0 ? (int) (x - totalWidth / 2L) : (anchor & 4) != 0 ? (int) (x - totalWidth) : x;

        if ((anchor & 32) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= charHeight;
        }

        int i = 0;
        while (i < prefix.length()) {
            char c = prefix.charAt(i);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, c - 48);
            }

            i++;
            drawX += charWidth + 0;
        }

        if (negative && this.digitSprites.parts[font].getFrameCount() > 13) {
            this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, 13);
            drawX += charWidth + 0;
        }

        for (int digit = 0; digit < digits; digit++) {
            this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, (int) (value / divisor));
            value %= divisor;
            divisor /= 10L;
            drawX += charWidth + 0;
        }

        int j = 0;
        while (j < suffix.length()) {
            char c = suffix.charAt(j);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, c - 48);
            }

            j++;
            drawX += charWidth + 0;
        }

        return drawX;
    }

    public final int drawLabeledNumberDefault(Graphics g, String prefix, long value, String suffix, int x, int y) {
        return this.drawLabeledNumber(g, 21, prefix, value, suffix, x, y, 1);
    }

    /**
     * A source of -1 skips the history entry. Returns the new total.
     */
    public final long addPoints(long amount, int source) {
        if (source != -1) {
            addToMatrix(0, source, amount);
        }

        this.slotData.longValues[0] = clampLong(this.slotData.longValues[0] + amount, Long.MIN_VALUE, Long.MAX_VALUE);
        // While slotData.values[13] is 0, a total above getCounterTwo() hands the clock
        // slotData.names[0] and the new total.
        if (this.slotData.values[13] == 0 && this.slotData.longValues[0] > getCounterTwo()) {
            this.saveRecord.names[1] = this.slotData.names[0];
            setClock(this.slotData.longValues[0]);
        }

        return this.slotData.longValues[0];
    }

    public final Plot findObjectById(Player player) {
        int id = player.index;
        for (int i = 0; i < this.plots.length; ++i) {
            if (this.plots[i] != null && this.plots[i].buildingId == id) {
                return this.plots[i];
            }
        }

        return null;
    }

    public final EventForm startTask(int taskIndex, String name, int[] args) {
        EventForm screen = null;
        // An index out of range returns null and changes no counters.
        if (taskIndex >= 0 && this.tables.length > taskIndex) {
            if (name == null) {
                name = this.slotData.names[0];
            }

            Table table = this.tables[taskIndex];
            this.tableIndexes[taskIndex] = min(this.tableIndexes[taskIndex] + 1, Integer.MAX_VALUE);
            // Packs values[0] into the high 16 bits and values[1] into the low 16 bits. For
            // example, 3 and 5 give 0x30005 = 196613. values[1] must stay below 65536 or it mixes
            // into the high half.
            this.itemCounts[taskIndex] = this.slotData.values[0] << 16 | this.slotData.values[1];
            screen = this.buildChain(table.primary, name, args, 0);
        }

        return screen;
    }

    public final EventForm startDefaultTask(int[] event) {
        return executeEvent(event, false, null, null);
    }

    /**
     * Runs events from index in order. The chain stops either at the first event that opens a
     * screen, leaving a continuation on that screen, or at opcode 5. A null list returns null.
     */
    public final EventForm buildChain(int[][] events, String name, int[] args, int index) {
        if (events == null) {
            return null;
        }

        EventForm screen = null;

        while (index < events.length) {
            int[] event = events[index];
            switch (event[0]) {
                // Opcode 5 suspends the chain. A record that resumes at index + 1 is appended to
                // pending, with event[2] as linkedIndex when present. Reaching this case means no
                // earlier event opened a screen, so the result is null.
                case 5: {
                    // 続きは記録に積んで後から実行する
                    PlotRecord record = new PlotRecord(findOwner(events), index + 1, event[1], this.slotData.values[8], name, args);
                    if (2 < event.length) {
                        record.linkedIndex = event[2];
                    }

                    this.pending.addElement(record);
                    return screen;
                }
                default:
                    screen = executeEvent(event, true, name, args);
                    // If more events follow, they resume from index + 1 through the record on the
                    // screen. A screen from the last event is returned as is.
                    if (screen != null && index + 1 < events.length) {
                        screen.iconSet = new PlotRecord(findOwner(events), index + 1, 0, this.slotData.values[8], name, args);
                        return screen;
                    }

                    index++;
                    continue;
            }
        }

        return screen;
    }

    /**
     * Collects placed objects with flag 32768, without flag 1048576, with their type enabled and
     * tile state -1, and with any footprint cell inside one of the areas.
     */
    public final Vector collectTargets(int skip, int[][][] areas) {
        Vector found = new Vector();
        for (int i = 0; i < this.tileMap.objects.size(); ++i) {
            GridCell cell = (GridCell) this.tileMap.objects.elementAt(i);
            Plot type = cell.getType();
            if (type != null && type.hasFlag(32768) && !type.hasFlag(1048576) && this.tileMap.enabled[type.index] != 0 && cell.getTile().state == -1) {
                boolean hit = false;

                for (int row = 0; row < type.shape.length; ++row) {
                    for (int col = 0; col < type.shape[row].length; ++col) {
                        // The footprint extends left and up from posX, posY.
                        if (findArea(areas, cell.posX - col, cell.posY - row) != null) {
                            hit = true;
                            break;
                        }
                    }
                }

                if (hit) {
                    found.addElement(cell);
                }
            }
        }

        // 収容量の大きい順に並べる
        Vector sorted = new Vector();
        for (int i = 0; i < found.size(); ++i) {
            GridCell cell = (GridCell) found.elementAt(i);
            int capacity = cell.getCapacity() + cell.getExtraCapacity();
            boolean inserted = false;

            for (int j = 0; j < sorted.size(); ++j) {
                GridCell other = (GridCell) sorted.elementAt(j);
                int otherCapacity = other.getCapacity();
                if (capacity > other.getExtraCapacity() + otherCapacity) {
                    sorted.insertElementAt(cell, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                sorted.addElement(cell);
            }
        }

        int removed = 0;

        // Drops the skip largest entries. A skip at or beyond the size leaves the list empty.
        while (removed < skip && removed < sorted.size()) {
            sorted.removeElementAt(0);
            ++removed;
        }

        return sorted;
    }

    public final Vector findUnitsByFlag(Crop crop) {
        Vector found = new Vector();
        int k;
        boolean listed;
        // Category 5 is all or nothing. Every unit listed in stageDays must be active and not yet
        // flagged for this crop, or the result is emptied. A unit listed twice is added twice.
        if (crop.category == 5) {
            for (int i = 0; i < crop.stageDays.length; ++i) {
                Player player = this.players[crop.stageDays[i]];
                if (player.active == 1 && player.activeFlags[crop.index] == 0) {
                    k = 0;

                    while (true) {
                        if (k < crop.stageDays.length) {
                            if (crop.stageDays[k] != player.index) {
                                ++k;
                                continue;
                            }

                            listed = true;
                        } else {
                            listed = false;
                        }

                        if (listed) {
                            found.addElement(player);
                        }
                        break;
                    }
                }
            }

            if (found.size() != crop.stageDays.length) {
                found.removeAllElements();
            }
        } else {
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] != null && this.players[i].active == 1) {
                    boolean matches = false;
                    // Flag pairs checked: crop 2 with unit 64, crop 4 with unit 128, crop 8 with
                    // unit 32.
                    if (crop.hasFlag(2) && this.players[i].hasFlag(64)) {
                        matches = true;
                    } else if (crop.hasFlag(4) && this.players[i].hasFlag(128)) {
                        matches = true;
                    } else if (crop.hasFlag(8) && this.players[i].hasFlag(32)) {
                        matches = true;
                    }

                    if (matches) {
                        // Whenever the crop has flag 8, recordKey must be 0, 1 or 2, even if the
                        // match came from another pair.
                        if (crop.hasFlag(8)) {
                            if (this.players[i].recordKey == 2 || this.players[i].recordKey == 1 || this.players[i].recordKey == 0) {
                                matches = true;
                            } else {
                                matches = false;
                            }
                        }

                        if (matches && this.players[i].activeFlags[crop.index] == 0) {
                            found.addElement(this.players[i]);
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * Returns cells only for equipment with flag 128. Any other unlockLevel than 0, 1 or 2 gives
     * an empty list.
     */
    public final Vector collectArea(Equipment equipment, int x, int y) {
        Vector area = new Vector();
        if (equipment.hasFlag(128)) {
            if (equipment.unlockLevel == 0) {
                // Level 0 is a square of radius unlockCount clipped to the map. For example, 1
                // gives 3x3 cells.
                int[] rect = getClampedRect(x, y, equipment.unlockCount);

                for (int row = rect[1]; row <= rect[3]; ++row) {
                    for (int col = rect[0]; col <= rect[2]; ++col) {
                        area.addElement(this.tileMap.cells[row][col]);
                    }
                }
            } else if (equipment.unlockLevel == 1) {
                // Level 1 is a cross: the centre first, then at each distance the cells below,
                // above, right and left, skipping those off the map.
                area.addElement(this.tileMap.cells[y][x]);

                for (int i = 0; i < equipment.unlockCount; ++i) {
                    int distance = i + 1;
                    if (this.tileMap.isInside(x, y + distance)) {
                        area.addElement(this.tileMap.cells[y + distance][x]);
                    }

                    if (this.tileMap.isInside(x, y - distance)) {
                        area.addElement(this.tileMap.cells[y - distance][x]);
                    }

                    if (this.tileMap.isInside(x + distance, y)) {
                        area.addElement(this.tileMap.cells[y][x + distance]);
                    }

                    if (this.tileMap.isInside(x - distance, y)) {
                        area.addElement(this.tileMap.cells[y][x - distance]);
                    }
                }
            } else if (equipment.unlockLevel == 2) {
                // Level 2 is a square of radius unlockCount - 1 plus the four tips at distance
                // unlockCount. For example, 2 gives 9 + 4 = 13 cells, with none repeated.
                int[] rect = getClampedRect(x, y, equipment.unlockCount - 1);

                for (int row = rect[1]; row <= rect[3]; ++row) {
                    for (int col = rect[0]; col <= rect[2]; ++col) {
                        area.addElement(this.tileMap.cells[row][col]);
                    }
                }

                int distance = equipment.unlockCount;
                if (this.tileMap.isInside(x, y + distance)) {
                    area.addElement(this.tileMap.cells[y + distance][x]);
                }

                if (this.tileMap.isInside(x, y - distance)) {
                    area.addElement(this.tileMap.cells[y - distance][x]);
                }

                if (this.tileMap.isInside(x + distance, y)) {
                    area.addElement(this.tileMap.cells[y][x + distance]);
                }

                if (this.tileMap.isInside(x - distance, y)) {
                    area.addElement(this.tileMap.cells[y][x - distance]);
                }
            }
        }

        return area;
    }

    /**
     * A dialog narrower than 240 plus twice its padding is drawn into an offscreen bitmap that
     * wide. Otherwise target is returned unchanged. Must be paired with endOffscreen, which copies
     * the result back.
     */
    public final Graphics beginOffscreen(Graphics target) {
        this.overlayGraphics = null;
        Dialog dialog = Dialog.getInstance();
        int padding = dialog.getPadding();
        if (dialog.getWidth() < padding * 2 + 240) {
            this.overlayGraphics = target;
            int width = padding * 2 + 240;
            int height = dialog.getHeight();
            if (this.workImage == null || this.workImage.getWidth() < width || this.workImage.getHeight() < height) {
                int oldWidth;
                int oldHeight;
                if (this.workImage != null) {
                    oldWidth = this.workImage.getWidth();
                    oldHeight = this.workImage.getHeight();
                    this.workImage.dispose();
                    this.workGraphics.dispose();
                } else {
                    oldHeight = 0;
                    oldWidth = 0;
                }

                // The buffer only grows, never shrinks. Each side is the larger of old and needed.
                // For example, padding 10 needs a 260-wide buffer.
                this.workImage = ralrarex.android.ui.Image.create(width <= oldWidth ? oldWidth : width, height <= oldHeight ? oldHeight : height, Bitmap.Config.ARGB_8888);
                this.workGraphics = this.workImage.getGraphics();
            }

            ((Bitmap) this.workImage.getNativeImage()).eraseColor(Color.argb(0, 0, 0, 0));
            renderer.prepare(this.workGraphics);
            // Colour and translation are copied so callers draw with the same coordinates as on
            // target.
            this.workGraphics.setColor(target.getColor());
            this.workGraphics.setTranslate(target.getTranslateX(), target.getTranslateY());
            target = this.workGraphics;
        }

        return target;
    }

    public final Graphics endOffscreen(Graphics g, int height) {
        if (this.overlayGraphics != null) {
            Dialog dialog = Dialog.getInstance();
            int padding = dialog.getPadding();
            int sourceX = padding - this.overlayGraphics.getTranslateX();
            // Copies back only the bottom height rows of the dialog.
            this.overlayGraphics.drawImage(this.workImage, sourceX, dialog.getHeight() - height, dialog.getWidth() - padding * 2, height, sourceX + g.getTranslateX(), dialog.getHeight() - height + g.getTranslateY(), padding * 2 + 240 - padding * 2, height);
            g = this.overlayGraphics;
            // Cleared so a second call without beginOffscreen returns g unchanged.
            this.overlayGraphics = null;
        }

        return g;
    }

    public final ralrarex.android.util.IndexedList collectRegion(int x, int y, int range, Plot type) {
        ralrarex.android.util.IndexedList found = new ralrarex.android.util.IndexedList();
        if (type == null) {
            clipBounds[0] = x - range;
            clipBounds[1] = y - range;
            clipBounds[2] = x + range;
            clipBounds[3] = y + range;
            if (clipBounds[0] < this.tileMap.minX) {
                clipBounds[0] = this.tileMap.minX;
            }

            if (clipBounds[1] < this.tileMap.minY) {
                clipBounds[1] = this.tileMap.minY;
            }

            if (clipBounds[2] > this.tileMap.maxX) {
                clipBounds[2] = this.tileMap.maxX;
            }

            if (clipBounds[3] > this.tileMap.maxY) {
                clipBounds[3] = this.tileMap.maxY;
            }
        } else {
            // With a type, the region widens left and up by its footprint minus one. This catches
            // objects whose footprint extends back over x, y.
            clipBounds[0] = x - (type.width - 1) - range;
            clipBounds[1] = y - (type.height - 1) - range;
            clipBounds[2] = x + range;
            clipBounds[3] = y + range;
            if (clipBounds[0] < this.tileMap.minX) {
                clipBounds[0] = this.tileMap.minX;
            }

            if (clipBounds[1] < this.tileMap.minY) {
                clipBounds[1] = this.tileMap.minY;
            }

            if (clipBounds[2] > this.tileMap.maxX) {
                clipBounds[2] = this.tileMap.maxX;
            }

            if (clipBounds[3] > this.tileMap.maxY) {
                clipBounds[3] = this.tileMap.maxY;
            }
        }

        int[] bounds = clipBounds;

        for (int row = bounds[1]; row <= bounds[3]; ++row) {
            for (int col = bounds[0]; col <= bounds[2]; ++col) {
                GridCell cell = this.tileMap.cells[row][col].getObject();
                // An object covering several cells is listed once.
                if (cell != null && !found.contains(cell)) {
                    found.add(cell);
                }
            }
        }

        return found;
    }

    /**
     * Format: a set count, then for each set its length followed by that many ints.
     */
    public final ralrarex.android.util.IndexedList readIntSets(InputStream stream) throws IOException {
        ralrarex.android.util.IndexedList sets = new ralrarex.android.util.IndexedList();
        int count = ralrarex.android.util.StreamUtil.readInt(stream);

        for (int i = 0; i < count; ++i) {
            int[] values = new int[ralrarex.android.util.StreamUtil.readInt(stream)];

            for (int j = 0; j < values.length; ++j) {
                values[j] = ralrarex.android.util.StreamUtil.readInt(stream);
            }

            // Over 1000 sets, every set is still read so the stream stays in step. None are kept,
            // the result is empty, and resetOnLoad is set.
            if (count > 1000) {
                this.resetOnLoad = true;
            } else {
                sets.add(values);
            }
        }

        return sets;
    }

    public final void addCommand(int var1, int var2, int var3, int var4, int var5) {
        // Fills the fourth argument with 79 and the last with -1.
        this.addCommand(0, var1, var2, 79, var3, var4, var5, -1);
    }

    public final void addCommand(int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
        addRecord(0, var1, var2, var3, var4, var5, var6, var7, 0, -1, 255);
    }

    public final void addCommand(int var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8) {
        addRecord(0, var1, var2, var3, var4, var5, var6, var7, 0, var8, 255);
    }

    public final void addCommand(int var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8, int var9) {
        // Each command is stored as an int array that starts with 20, 0, followed by the nine
        // arguments.
        this.drawList.addElement(new int[]{20, 0, var1, var2, var3, var4, var5, var6, var7, var8, var9});
    }

    /**
     * Looks cell x, y up in a search result of TileMap.computeReachable, indexed [y][x] with the
     * step cost in [0]. Returns the cell's record when the search reached it, or null while its
     * cost is still Integer.MAX_VALUE.
     */
    private static int[] findArea(int[][][] reach, int x, int y) {
        int[] cell = reach[y][x];
        return cell[0] != Integer.MAX_VALUE ? cell : null;
    }

}
