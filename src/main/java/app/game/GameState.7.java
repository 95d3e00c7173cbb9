package app.game;

import game.model.Table;
import game.model.Trigger;
import game.model.Equipment;
import game.model.Plot;
import game.model.Unit;
import game.model.Player;
import game.model.Villager;

import game.unit.GridCell;
import game.unit.FarmPlot;
import game.unit.ScoreTable;
import game.unit.TileMap;
import game.unit.UnitController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.resource.ResourcePack;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Archive;
import ralrarex.android.util.Lang;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

public final class GameState {
    public static String[] loadedTexts;
    public static int counter;
    private static Renderer renderer = null;
    public static final int[] defaultIndex = {0};
    public static final int colorDark = Graphics.rgb(79, 79, 79);
    public static final int colorGray = Graphics.rgb(143, 143, 143);
    public static final int COLOR_BLUE = Graphics.rgb(0, 128, 255);
    public static final int colorCream = Graphics.rgb(255, 251, 240);
    public static final int colorYellow = Graphics.rgb(255, 255, 84);
    public static final String[][] resourceFolders = {{"system", "save1", "save2"}, {"xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body"}};
    public static final String EQUALS = String.valueOf('=');
    public static final String LETTER_C = String.valueOf('C');
    public static final long[] ZERO_OFFSET = {0L, 0L, 0L, 0L};
    public static final String[] messages = {TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), "", "", "500000", "500000", "", "", "500000", "500000", ""};
    public static final SaveData[] EMPTY_SQUADS;
    public static final int[] BASE_LAYOUT;
    public static final long[] BASE_TIMERS;
    public static final String[] BASE_LABELS;
    public static final byte[][] byteTable34;
    public Player[] players;
    public Unit[] units;
    public int[] baseCounts;
    public Trigger[] triggers;
    public ScoreTable scoreTable;
    public SaveData saveRecord;
    public SaveData slotData;
    public int[] slotValues;
    public String[] names;
    public String[] labels;
    public TileMap tileMap;
    public int[] tileValues;
    public Equipment[] equipment;
    public int[] equipmentCounts;
    public int[] itemCounts;
    public long[][][] history;
    public Vector queue;
    public Table[] tables;
    public int[] tableIndexes;
    public Vector pending;
    public Villager[] villagers;
    public Vector visitors;
    public SpriteSet cursorPanel;
    public SpriteSet infoPanel;
    public Vector logs = new Vector();
    public Plot[] plots = new Plot[0];
    public Vector drawList = new Vector();
    private int[] recordCounts;
    private int[][][] records;

    public final void addRecord(int id, int kind, int typeCode, int extra, int flag, int bonus, int level, int damage, int cost, int retention, int capacity) {
        int[][] table = records[id];
        int row = recordCounts[id];
        int[][] arr;
        // Rows are preallocated, and recordCounts[id] is the next free row, so the table grows
        // only when that index reaches its length.
        if (table.length <= row) {
            // the table is full: grow it by 100 rows
            arr = new int[table.length + 100][];
            for (int index = 0; index < table.length; ++index) {
                arr[index] = table[index];
            }
            for (int index = table.length; index < arr.length; ++index) {
                arr[index] = new int[10];
            }
            records[id] = arr;
        } else {
            arr = table;
        }

        // The row is overwritten in place, so every one of its ten slots is set on each call.
        int[] cmd = arr[row];
        cmd[0] = kind;
        cmd[1] = typeCode;
        cmd[2] = extra;
        cmd[3] = flag;
        cmd[4] = bonus;
        cmd[5] = level;
        cmd[6] = damage;
        cmd[7] = cost;
        cmd[8] = retention;
        cmd[9] = capacity;
        ++recordCounts[id];
    }

    public final void loadGame(int replayIdx, String name) throws IOException {
        try {
            counter = replayIdx;
            saveRecord.values[10] = replayIdx;
            // The current record is saved before slotData is replaced with a fresh one built
            // from the base defaults.
            save();
            this.slotData = new SaveData(EMPTY_SQUADS, BASE_LAYOUT, BASE_TIMERS, BASE_LABELS, byteTable34);
            this.slotData.names[0] = name;
            this.slotData.values[3] = 41400;
            resetAll();
            initFields();
            // These arrays are sized only after resetAll and initFields, from the tables present
            // at that point.
            tableIndexes = new int[tables.length];
            itemCounts = new int[tables.length];
            logs.removeAllElements();
            pending = new Vector();
            tileValues = new int[plots.length];

            for (int index = 0; index < plots.length; ++index) {
                if (plots[index] != null && plots[index].baseValue > 0) {
                    tileValues[index] = plots[index].baseValue;
                }
            }

            equipmentCounts = new int[equipment.length];

            for (int index = 0; index < equipment.length; ++index) {
                Equipment equipment = this.equipment[index];
                if (equipment != null && equipment.amount > 0) {
                    equipmentCounts[index] = equipment.amount;
                }
            }

            baseCounts = new int[units.length];

            for (int index = 0; index < units.length; ++index) {
                Unit unit = units[index];
                if (unit != null && unit.amount > 0) {
                    baseCounts[index] = unit.amount;
                }
            }

            history = new long[2][2][7];
            tileMap = new TileMap(false);
            ResourcePack pack = null;
            Archive archive = null;
            try {
                pack = ResourcePack.open(1);
                archive = new Archive(pack.get(10));
                tileMap.parseLayout(new String(archive.read("map00.map")));
            } finally {
                if (archive != null) {
                    archive.close();
                }
                if (pack != null) {
                    ResourcePack.release();
                }
            }
            tileMap.initialize();
            tileMap.link();
            tileMap.update();
            // Updates stay suppressed while every plot is refreshed and are switched back on once
            // the whole pass is done.
            tileMap.batchUpdate = true;
            for (int index = 0; index < tileMap.objects.size(); ++index) {
                ((GridCell) tileMap.objects.elementAt(index)).propagate(false, false, true, true);
            }
            tileMap.batchUpdate = false;
            // Both queues are cleared again after map setup, so the game starts empty whatever
            // that setup added.
            logs.removeAllElements();
            drawList.removeAllElements();
            // The clock only moves forward: a stored time no later than getCounterTwo() is
            // ignored.
            if (slotData.longValues[0] > getCounterTwo()) {
                saveRecord.names[1] = slotData.names[0];
                setClock(slotData.longValues[0]);
            }

            for (int index = 0; index < plots.length; ++index) {
                if (plots[index] != null) {
                    plots[index].marked = false;
                }
            }

            Vector freeCells = new Vector();
            for (int index = 0; index < tileMap.objects.size(); ++index) {
                GridCell cell = (GridCell) tileMap.objects.elementAt(index);
                if (cell.getType().rate == 16) {
                    freeCells.addElement(cell);
                }
            }

            visitors = new Vector();
            for (int index = 0; index < villagers.length; ++index) {
                if (villagers[index] != null && villagers[index].hasFlag(2)) {
                    UnitController vehicle = new UnitController(0, index);
                    visitors.addElement(vehicle);
                    // Each vehicle type flagged 2 takes the first remaining type-16 cell, so there
                    // must be at least as many such cells as flagged types.
                    GridCell cell = (GridCell) freeCells.elementAt(0);
                    freeCells.removeElementAt(0);
                    vehicle.owner2 = cell;
                    cell.setAttachment(vehicle);
                    int[] pos = toScreenPosOffset(cell.posX, cell.posY);
                    vehicle.screenX = pos[0];
                    vehicle.screenY = pos[1];
                    vehicle.setMode(0);
                    vehicle.refreshState();
                    // These are overwritten for every placed vehicle, so they end up holding the
                    // position of the last one.
                    slotData.values[4] = pos[0];
                    slotData.values[5] = pos[1];
                }
            }

            // The flag is raised only for the plot setup loop and lowered right after it.
            FarmPlot.frozen = true;
            int count = 0;
            for (int index = 0; index < tileMap.markers.size(); ++index) {
                FarmPlot actor = (FarmPlot) tileMap.markers.elementAt(index);
                if (actor.cell.moveStep == -1) {
                    actor.setStage(4);
                    actor.advanceState(1);
                    actor.advanceState(1);
                    actor.cell.extra = 2;
                    actor.ticks = 500;
                    // Plots on open land are staggered: even-numbered ones advance twice and mark 2,
                    // odd-numbered ones advance a third time and mark 3.
                    if (count % 2 == 1) {
                        actor.advanceState(1);
                        actor.cell.extra = 3;
                    }
                    ++count;
                }
            }
            FarmPlot.frozen = false;
            scoreTable = new ScoreTable();
            scoreTable.addScore(1, 250);
            queue = new Vector();

            if (saveRecord.blocks[0].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[0]);

                // Block 0 holds (index, value) short pairs, 4 bytes each, with at most one pair
                // per actor.
                for (int entry = 0; entry < equipment.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short value = StreamUtil.readShort(amount);
                    if (equipment[index] != null) {
                        equipment[index].setValue(value);
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[1].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[1]);

                for (int entry = 0; entry < plots.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short value = StreamUtil.readShort(amount);
                    if (plots[index] != null) {
                        // Block 1 holds (index, value) short pairs that are added to the base
                        // value set from baseValue above, so the base must be filled in before
                        // this block is read.
                        tileValues[index] = value + tileValues[index];
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[2].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[2]);

                for (int entry = 0; entry < plots.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short value = StreamUtil.readShort(amount);
                    if (plots[index] != null) {
                        plots[index].workers = value;
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[9].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[9]);

                // Block 9 holds one int per score slot and is read in slot order, stopping at the
                // end of the table or of the data.
                for (int entry = 0; entry < scoreTable.scores.length && amount.available() > 0; ++entry) {
                    int value = StreamUtil.readInt(amount);
                    scoreTable.addScore(entry, value);

                    if (scoreTable.scores[entry] < 0) {
                        scoreTable.scores[entry] *= -1;
                    }
                }

                amount.close();
            } else if (saveRecord.blocks[3].length > 0 && saveRecord.blocks[9].length == 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[3]);

                for (int entry = 0; entry < scoreTable.scores.length && amount.available() > 0; ++entry) {
                    short value = StreamUtil.readShort(amount);
                    scoreTable.addScore(entry, value);

                    // A score that comes out negative is flipped positive, and one still under
                    // 30000 is then replaced with 30000 plus randomBelow(2000).
                    if (scoreTable.scores[entry] < 0) {
                        scoreTable.scores[entry] *= -1;

                        if (scoreTable.scores[entry] < 30000) {
                            scoreTable.scores[entry] = randomBelow(2000) + 30000;
                        }
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[4].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[4]);

                // Block 4 is a plain list of actor indexes to mark as owned.
                for (int entry = 0; entry < equipment.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    if (equipment[index] != null) {
                        equipment[index].owned = true;
                        equipment[index].refresh();
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[6].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[6]);

                // Block 6 lists enemy indexes that start in phase 1.
                for (int entry = 0; entry < triggers.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    if (triggers[index] != null) {
                        triggers[index].setPhase(1);
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[7].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[7]);
                // The count is a signed byte, so at most 127 entries are read, and each entry is a
                // type id followed by target x and y shorts.
                byte numUnits = StreamUtil.readByte(amount);

                for (int entry = 0; entry < numUnits && amount.available() > 0; ++entry) {
                    short typeId = StreamUtil.readShort(amount);
                    short targetX = StreamUtil.readShort(amount);
                    short targetY = StreamUtil.readShort(amount);

                    // Every vehicle whose type id matches gets the target, not just the first one.
                    for (int index = 0; index < visitors.size(); ++index) {
                        UnitController vehicle = (UnitController) visitors.elementAt(index);
                        if (vehicle.getVillager().index == typeId) {
                            vehicle.tileX = targetX;
                            vehicle.tileY = targetY;
                        }
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[8].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[8]);
                // Each entry is seven shorts (14 bytes): index, level, experience, strength,
                // dexterity, stamina and charm.
                byte numUnits = StreamUtil.readByte(amount);

                for (int entry = 0; entry < numUnits && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short level = StreamUtil.readShort(amount);
                    short experience = StreamUtil.readShort(amount);
                    short strength = StreamUtil.readShort(amount);
                    short dexterity = StreamUtil.readShort(amount);
                    short stamina = StreamUtil.readShort(amount);
                    short charm = StreamUtil.readShort(amount);
                    Player villager = players[index];
                    villager.setLevel(level);
                    villager.setExperience(experience);
                    villager.setStrength(strength);
                    villager.setDexterity(dexterity);
                    villager.setStamina(stamina);
                    villager.setCharm(charm);
                    // Bonuses are cleared so that only the loaded base stats apply.
                    villager.levelBonus = 0;
                    villager.experienceBonus = 0;
                    villager.strengthBonus = 0;
                    villager.dexterityBonus = 0;
                    villager.staminaBonus = 0;
                    villager.charmBonus = 0;
                }

                amount.close();
            }

            // The carry-over from ints[12] is applied only when the save has a block 0.
            if (saveRecord.blocks[0].length > 0) {
                this.slotData.values[17] += saveRecord.values[12];
            }

            initRotation();
            this.slotData.values[10] = 0;
            IApplication application = IApplication.getInstance();
            // Either side at 480 pixels or less counts as small; for example, 800x480 is small and
            // 800x600 is not.
            if (application.getWidth() <= 480 || application.getHeight() <= 480) {
                this.slotData.values[10] = 1;
            }

            renderer.setSmallScreen(this.slotData.values[10] == 1);
        } catch (Throwable thrown) {
            // passes on checked exceptions that this method does not declare
            throw rethrow$(thrown);
        }
    }

    public final void addMessage(int id, String message, int x, int y) {
        TextBox TextBox;
        (TextBox = new TextBox()).setColor(Graphics.rgb(103, 100, 100));
        // The smaller font size is used only when TextUtil reports that it is not enabled.
        if (!Lang.isJapanese()) {
            TextBox.setFontSize(10);
        }

        TextBox.setText(message);
        TextBox.layout();
        // Each queue entry is {text box, seven-int parameter array, null}, with the id second and
        // the x and y at positions 4 and 6.
        this.logs.addElement(new Object[]{TextBox, new int[] {-1, id, 44, -1, x, 1, y}, null});
    }
}
