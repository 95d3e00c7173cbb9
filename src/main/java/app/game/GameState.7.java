package app.game;

import game.model.Building;
import model.Enemy;
import game.model.Equipment;
import model.Item;
import game.model.Unit;
import model.VehicleType;
import game.model.Villager;

import game.unit.GridCell;
import world.MapActor;
import game.unit.ScoreTable;
import game.unit.TileMap;
import world.Vehicle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.resource.ResourcePack;
import ralrarex.android.ui.Color;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Layout;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Archive;
import ralrarex.android.util.SaveRecord;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

public final class GameState {
    public static String[] stringTable;
    public static int counter;
    private static Renderer renderer = null;
    public static final int[] defaultIndex = {0};
    public static final int colorDark = Color.rgb(79, 79, 79);
    public static final int colorGray = Color.rgb(143, 143, 143);
    public static final int COLOR_BLUE = Color.rgb(0, 128, 255);
    public static final int colorCream = Color.rgb(255, 251, 240);
    public static final int colorYellow = Color.rgb(255, 255, 84);
    public static final String[][] resourceFolders = {{"system", "save1", "save2"}, {"xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body"}};
    public static final String EQUALS = String.valueOf('=');
    public static final String LETTER_C = String.valueOf('C');
    public static final long[] zeroLongs = {0L, 0L, 0L, 0L};
    public static final String[] messages = {TextUtil.localize("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), TextUtil.localize("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), "", "", "500000", "500000", "", "", "500000", "500000", ""};
    public static final SaveRecord[] EMPTY_SQUADS;
    public static final int[] BASE_LAYOUT;
    public static final long[] BASE_TIMERS;
    public static final String[] BASE_LABELS;
    public static final byte[][] BASE_BLOCKS;
    public Villager[] units;
    public Unit[] equipments;
    public int[] equipmentValues;
    public Enemy[] enemies;
    public ScoreTable playerData;
    public SaveRecord saveRecord;
    public SaveRecord clockState;
    public int[] indexTable;
    public String[] nameTable;
    public String[] labelTable;
    public TileMap mapGrid;
    public int[] monsterHp;
    public Equipment[] actors;
    public int[] costTable;
    public int[] buildingTimers;
    public long[][][] statHistory;
    public Vector logEntries;
    public Building[] buildings;
    public int[] buildingLevels;
    public Vector cardList;
    public VehicleType[] vehicleTypes;
    public Vector vehicles;
    public Layout cursorPanel;
    public Layout infoPanel;
    public Vector messageQueue = new Vector();
    public Item[] items = new Item[0];
    public Vector pending = new Vector();
    private int[] recordCounts;
    private int[][][] recordTables;

    public final void addRecord(int id, int kind, int typeCode, int extra, int flag, int bonus, int level, int damage, int cost, int retention, int capacity) {
        int[][] table = recordTables[id];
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
            recordTables[id] = arr;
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
            saveRecord.ints[10] = replayIdx;
            // The current record is saved before clockState is replaced with a fresh one built
            // from the base defaults.
            saveData();
            this.clockState = new SaveRecord(EMPTY_SQUADS, BASE_LAYOUT, BASE_TIMERS, BASE_LABELS, BASE_BLOCKS);
            this.clockState.strings[0] = name;
            this.clockState.ints[3] = 41400;
            resetAll();
            initFields();
            // These arrays are sized only after resetAll and initFields, from the tables present
            // at that point.
            buildingLevels = new int[buildings.length];
            buildingTimers = new int[buildings.length];
            messageQueue.removeAllElements();
            cardList = new Vector();
            monsterHp = new int[items.length];

            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null && items[index].baseValue > 0) {
                    monsterHp[index] = items[index].baseValue;
                }
            }

            costTable = new int[actors.length];

            for (int index = 0; index < actors.length; ++index) {
                Equipment equipment = actors[index];
                if (equipment != null && equipment.amount > 0) {
                    costTable[index] = equipment.amount;
                }
            }

            equipmentValues = new int[equipments.length];

            for (int index = 0; index < equipments.length; ++index) {
                Unit unit = equipments[index];
                if (unit != null && unit.amount > 0) {
                    equipmentValues[index] = unit.amount;
                }
            }

            statHistory = new long[2][2][7];
            mapGrid = new TileMap(false);
            ResourcePack pack = null;
            Archive archive = null;
            try {
                pack = ResourcePack.open(1);
                archive = new Archive(pack.get(10));
                mapGrid.load(new String(archive.read("map00.map")));
            } finally {
                if (archive != null) {
                    archive.close();
                }
                if (pack != null) {
                    ResourcePack.release();
                }
            }
            mapGrid.initialize();
            mapGrid.link();
            mapGrid.update();
            // Updates stay suppressed while every plot is refreshed and are switched back on once
            // the whole pass is done.
            mapGrid.suppressUpdates = true;
            for (int index = 0; index < mapGrid.plots.size(); ++index) {
                ((GridCell) mapGrid.plots.elementAt(index)).refresh(false, false, true, true);
            }
            mapGrid.suppressUpdates = false;
            // Both queues are cleared again after map setup, so the game starts empty whatever
            // that setup added.
            messageQueue.removeAllElements();
            pending.removeAllElements();
            // The clock only moves forward: a stored time no later than getCounterTwo() is
            // ignored.
            if (clockState.longs[0] > getCounterTwo()) {
                saveRecord.strings[1] = clockState.strings[0];
                setClock(clockState.longs[0]);
            }

            for (int index = 0; index < items.length; ++index) {
                if (items[index] != null) {
                    items[index].marked = false;
                }
            }

            Vector freeCells = new Vector();
            for (int index = 0; index < mapGrid.plots.size(); ++index) {
                GridCell cell = (GridCell) mapGrid.plots.elementAt(index);
                if (cell.getTile().type == 16) {
                    freeCells.addElement(cell);
                }
            }

            vehicles = new Vector();
            for (int index = 0; index < vehicleTypes.length; ++index) {
                if (vehicleTypes[index] != null && vehicleTypes[index].hasFlag(2)) {
                    Vehicle vehicle = new Vehicle(0, index);
                    vehicles.addElement(vehicle);
                    // Each vehicle type flagged 2 takes the first remaining type-16 cell, so there
                    // must be at least as many such cells as flagged types.
                    GridCell cell = (GridCell) freeCells.elementAt(0);
                    freeCells.removeElementAt(0);
                    vehicle.plot = cell;
                    cell.setOccupant(vehicle);
                    int[] pos = toScreenPosOffset(cell.column, cell.row);
                    vehicle.x = pos[0];
                    vehicle.y = pos[1];
                    vehicle.setState(0);
                    vehicle.update();
                    // These are overwritten for every placed vehicle, so they end up holding the
                    // position of the last one.
                    clockState.ints[4] = pos[0];
                    clockState.ints[5] = pos[1];
                }
            }

            // The flag is raised only for the walker setup loop and lowered right after it.
            MapActor.initializing = true;
            int count = 0;
            for (int index = 0; index < mapGrid.walkers.size(); ++index) {
                MapActor actor = (MapActor) mapGrid.walkers.elementAt(index);
                if (actor.data.target == -1) {
                    actor.setState(4);
                    actor.advance(1);
                    actor.advance(1);
                    actor.data.direction = 2;
                    actor.timer = 500;
                    // Idle walkers are staggered: even-numbered ones advance twice and face 2,
                    // odd-numbered ones advance a third time and face 3.
                    if (count % 2 == 1) {
                        actor.advance(1);
                        actor.data.direction = 3;
                    }
                    ++count;
                }
            }
            MapActor.initializing = false;
            playerData = new ScoreTable();
            playerData.addScore(1, 250);
            logEntries = new Vector();

            if (saveRecord.blocks[0].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[0]);

                // Block 0 holds (index, value) short pairs, 4 bytes each, with at most one pair
                // per actor.
                for (int entry = 0; entry < actors.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short value = StreamUtil.readShort(amount);
                    if (actors[index] != null) {
                        actors[index].setValue(value);
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[1].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[1]);

                for (int entry = 0; entry < items.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short value = StreamUtil.readShort(amount);
                    if (items[index] != null) {
                        // Block 1 holds (index, value) short pairs that are added to the base
                        // value set from baseValue above, so the base must be filled in before
                        // this block is read.
                        monsterHp[index] = value + monsterHp[index];
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[2].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[2]);

                for (int entry = 0; entry < items.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    short value = StreamUtil.readShort(amount);
                    if (items[index] != null) {
                        items[index].workers = value;
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[9].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[9]);

                // Block 9 holds one int per score slot and is read in slot order, stopping at the
                // end of the table or of the data.
                for (int entry = 0; entry < playerData.scores.length && amount.available() > 0; ++entry) {
                    int value = StreamUtil.readInt(amount);
                    playerData.addScore(entry, value);

                    if (playerData.scores[entry] < 0) {
                        playerData.scores[entry] *= -1;
                    }
                }

                amount.close();
            } else if (saveRecord.blocks[3].length > 0 && saveRecord.blocks[9].length == 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[3]);

                for (int entry = 0; entry < playerData.scores.length && amount.available() > 0; ++entry) {
                    short value = StreamUtil.readShort(amount);
                    playerData.addScore(entry, value);

                    // A score that comes out negative is flipped positive, and one still under
                    // 30000 is then replaced with 30000 plus randomBelow(2000).
                    if (playerData.scores[entry] < 0) {
                        playerData.scores[entry] *= -1;

                        if (playerData.scores[entry] < 30000) {
                            playerData.scores[entry] = randomBelow(2000) + 30000;
                        }
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[4].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[4]);

                // Block 4 is a plain list of actor indexes to mark as owned.
                for (int entry = 0; entry < actors.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    if (actors[index] != null) {
                        actors[index].owned = true;
                        actors[index].refresh();
                    }
                }

                amount.close();
            }

            if (saveRecord.blocks[6].length > 0) {
                ByteArrayInputStream amount = new ByteArrayInputStream(saveRecord.blocks[6]);

                // Block 6 lists enemy indexes that start in phase 1.
                for (int entry = 0; entry < enemies.length && amount.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(amount);
                    if (enemies[index] != null) {
                        enemies[index].setPhase(1);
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
                    for (int index = 0; index < vehicles.size(); ++index) {
                        Vehicle vehicle = (Vehicle) vehicles.elementAt(index);
                        if (vehicle.getType().id == typeId) {
                            vehicle.target[0] = targetX;
                            vehicle.target[1] = targetY;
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
                    Villager villager = units[index];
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
                this.clockState.ints[17] += saveRecord.ints[12];
            }

            initRotation();
            this.clockState.ints[10] = 0;
            IApplication application = IApplication.getInstance();
            // Either side at 480 pixels or less counts as small; for example, 800x480 is small and
            // 800x600 is not.
            if (application.getWidth() <= 480 || application.getHeight() <= 480) {
                this.clockState.ints[10] = 1;
            }

            renderer.setSmallScreen(this.clockState.ints[10] == 1);
        } catch (Throwable thrown) {
            // passes on checked exceptions that this method does not declare
            throw rethrow(thrown);
        }
    }

    public final void addMessage(int id, String message, int x, int y) {
        TextBox TextBox;
        (TextBox = new TextBox()).setColor(Color.rgb(103, 100, 100));
        // The smaller font size is used only when TextUtil reports that it is not enabled.
        if (!TextUtil.isEnabled()) {
            TextBox.setFontSize(10);
        }

        TextBox.setText(message);
        TextBox.layout();
        // Each queue entry is {text box, seven-int parameter array, null}, with the id second and
        // the x and y at positions 4 and 6.
        this.messageQueue.addElement(new Object[]{TextBox, new int[] {-1, id, 44, -1, x, 1, y}, null});
    }
}
