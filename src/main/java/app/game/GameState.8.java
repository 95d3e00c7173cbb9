package app.game;

import game.model.Achievement;
import game.model.Crop;
import game.model.Equipment;
import game.model.Event;
import game.model.Facility;
import game.model.Mission;
import game.model.Plot;
import game.model.Player;
import game.model.Policy;
import game.model.Project;
import game.model.Reward;
import game.model.Stage;
import game.model.Table;
import game.model.Terrain;
import game.model.Trait;
import game.model.Trigger;
import game.model.Unit;
import game.model.Villager;

import game.unit.Cell;
import game.unit.Character;
import game.unit.FarmPlot;
import game.unit.PlotLink;
import game.unit.GridCell;
import game.unit.PlotRecord;
import game.unit.ScoreTable;
import game.unit.Squad;
import game.unit.TileMap;
import game.unit.UnitController;

import app.farm.FontSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.storage.RecordStore;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextUtil;

/**
 * Holds the static tables and colours shared by the game, plus the live world state of one save
 * slot; loadSlot replaces most of the per-slot fields in place.
 */
public final class GameState {
    public static int counter;
    public static final int[] defaultIndex = {0};
    public static final int colorDark = Graphics.rgb(79, 79, 79);
    public static final int colorGray = Graphics.rgb(143, 143, 143);
    public static final int COLOR_BLUE = Graphics.rgb(0, 128, 255);
    public static final int colorRed = Graphics.rgb(234, 52, 52);
    public static final int colorCream = Graphics.rgb(255, 251, 240);
    public static final int colorYellow = Graphics.rgb(255, 255, 84);
    public static final int colorPale = Graphics.rgb(220, 239, 245);
    public static final int colorBlue2 = Graphics.rgb(84, 84, 255);
    public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5"};
    public static int[] dataOffsets = {0, 3, 7, 8, 15};
    public static final String[][] resourceFolders = {
        {"system", "save1", "save2"},
        {"xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body"}
    };
    public static final String LESS_THAN = String.valueOf('<');
    public static final String EQUALS = String.valueOf('=');
    public static final String QUESTION_MARK = String.valueOf('?');
    public static final String AT_SIGN = String.valueOf('@');
    public static final String LETTER_A = String.valueOf('A');
    public static final String LETTER_B = String.valueOf('B');
    public static final String LETTER_C = String.valueOf('C');
    public static final int[] identityOrder = {0, 1, 2, 3, 4, 5};
    public static final int[] indexes2 = {2, 3};
    public static final String[] messages = {TextUtil.convert("記録がありません"), TextUtil.convert("記録がありません"), "", "", "500000", "500000", "", "", "500000", "500000", ""};
    public static final SaveData[] EMPTY_SQUADS;
    public static final int[] BASE_LAYOUT;
    public static final long[] BASE_TIMERS;
    public static final String[] BASE_LABELS;
    public static final byte[][] byteTable34;
    public static final String[] stringTable;

    public SpriteSet dialogA;
    public SpriteSet dialogB;
    public SpriteSet sprites;
    public SpriteSet bottomPanel;
    public SpriteSet digitSprites;
    public SpriteSet dialogO;
    public Player[] players;
    public Reward[] rewards;
    public Event[] events;
    public Project[] projects;
    public Terrain[] terrains;
    public Stage[] stages;
    public Facility[] facilities;
    public Unit[] units;
    public int[] baseCounts;
    public Policy[] policies;
    public Trigger[] triggers;
    public Mission[] missions;
    public Achievement[] achievements;
    public Crop[] crops;
    public Trait[] traits;
    public Squad squad;
    public Character character;
    public ScoreTable scoreTable;
    public PlotLink plotLink;
    public SaveData saveRecord;
    public SaveData slotData;
    public TileMap tileMap;
    public int[] tileValues;
    public SpriteSet dialogBox;
    public Equipment[] equipment;
    public int[] equipmentCounts;
    public int[] itemCounts;
    public long[][][] history;
    public Vector queue;
    public int titleIndex;
    public Vector choiceList;
    public Table[] tables;
    public int[] tableIndexes;
    public Vector pending;
    public Villager[] villagers;
    public Vector visitors;
    public FontSet fontSet;
    public SpriteSet cursorPanel;
    public SpriteSet infoPanel;
    public int[] params = new int[16];
    public Vector logs = new Vector();
    public Plot[] plots = new Plot[0];
    public Vector drawList = new Vector();
    public int[][] monthlyStats;
    public long[] monthlyIncome;
    public long[] monthlyExpense;
    public long[] monthlyBalance;

    // Restores the given save slot from its stored chunks and repairs the map state that depends on them.
    public final void loadSlot(int slot, boolean full) throws IOException {
        // Only the most recent chunk stream is kept in is, so the outer handler can close at most
        // that one. Earlier streams are closed as each step finishes.
        ByteArrayInputStream is = null;
        titleIndex = 0;
        try {
            // titleIndex marks how far the load got before a throw. The values are not unique: 300
            // is set both after tileValues and after choiceList, and 270 and 350 are overwritten at
            // once.
            titleIndex = 10;
            counter = slot;
            // The new slot index is written into saveRecord before save runs, so it already holds
            // the slot being opened.
            saveRecord.values[10] = slot;
            save();
            titleIndex = 20;
            logs.removeAllElements();
            // The record id is sizeOffset plus the slot. For example, a full load of slot 2 reads
            // record 5, and any other load of slot 2 reads record 3.
            int sizeOffset = full ? 3 : 1;
            titleIndex = 25;
            RecordStore rs = RecordStore.open(0);
            try {
                byte[] data = RecordStore.read(0, sizeOffset + counter);
                slotData = new SaveData(EMPTY_SQUADS, BASE_LAYOUT, BASE_TIMERS, BASE_LABELS, byteTable34);
                slotData.load(data);
                titleIndex = 30;
            } catch (Throwable t) {
                // the store is only closed when reading the slot itself fails
                if (rs != null) {
                    RecordStore.close();
                }
                throw t;
            }
            tileMap = new TileMap(false);
            titleIndex = 40;
            // resetAll and initFields run before any chunk is applied. Entries a chunk does not
            // reach keep the values they set.
            resetAll();
            initFields();
            titleIndex = 50;
            queue = new Vector();
            // Chunk 26 may be empty. Then queue stays a new empty Vector.
            if (slotData.blocks[26].length > 0) {
                is = new ByteArrayInputStream(slotData.blocks[26]);
                int msgCount = StreamUtil.readInt(is);
                for (int i = 0; i < msgCount; ++i) {
                    String msg = StreamUtil.readString(is);
                    queue.addElement(msg);
                }
                is.close();
                // Each chunk is set to null once it has been read. After this load, code reading
                // slotData.blocks sees null for it.
                slotData.blocks[26] = null;
            }
            titleIndex = 60;
            is = new ByteArrayInputStream(slotData.blocks[0]);
            // The available() guard stops early when the chunk holds fewer records than the array.
            // Later villagers keep their reset state.
            for (int i = 0; i < villagers.length && is.available() > 0; ++i) {
                if (villagers[i] != null) {
                    villagers[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[0] = null;
            titleIndex = 70;
            is = new ByteArrayInputStream(slotData.blocks[1]);
            // There is no available() guard here. The chunk must hold one short for every non-null
            // effect. A null slot consumes nothing, so the stored data must skip the same indices.
            for (int i = 0; i < terrains.length; ++i) {
                if (terrains[i] != null) {
                    terrains[i].spare = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[1] = null;
            titleIndex = 80;
            is = new ByteArrayInputStream(slotData.blocks[2]);
            for (int i = 0; i < plots.length && is.available() > 0; ++i) {
                if (plots[i] != null) {
                    plots[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[2] = null;
            titleIndex = 90;
            is = new ByteArrayInputStream(slotData.blocks[3]);
            for (int i = 0; i < triggers.length && is.available() > 0; ++i) {
                if (triggers[i] != null) {
                    triggers[i].phase = StreamUtil.readByte(is);
                    triggers[i].triggered = StreamUtil.readBoolean(is);
                }
            }
            is.close();
            slotData.blocks[3] = null;
            titleIndex = 100;
            is = new ByteArrayInputStream(slotData.blocks[4]);
            for (int i = 0; i < events.length; ++i) {
                if (events[i] != null) {
                    events[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[4] = null;
            titleIndex = 110;
            is = new ByteArrayInputStream(slotData.blocks[5]);
            for (int i = 0; i < crops.length && is.available() > 0; ++i) {
                if (crops[i] != null) {
                    crops[i].progress = StreamUtil.readShort(is);
                    crops[i].stage = StreamUtil.readShort(is);
                    crops[i].ready = StreamUtil.readBoolean(is);
                    crops[i].growth = StreamUtil.readShort(is);
                    crops[i].maxGrowth = StreamUtil.readShort(is);
                    // The version gate is read through Crop.world, not this object's slotData.
                    // When it is above zero, each crop record carries nine more shorts after the
                    // five base fields. The reader must agree with how the chunk was written, or
                    // every later crop record is misaligned.
                    if (Crop.world.slotData.values[20] > 0) {
                        crops[i].plantedOn = StreamUtil.readShort(is);
                        crops[i].wateredOn = StreamUtil.readShort(is);
                        crops[i].fertilizedOn = StreamUtil.readShort(is);
                        crops[i].harvestedOn = StreamUtil.readShort(is);
                        crops[i].diedOn = StreamUtil.readShort(is);
                        crops[i].lastTended = StreamUtil.readShort(is);
                        crops[i].firstSprout = StreamUtil.readShort(is);
                        crops[i].peakDay = StreamUtil.readShort(is);
                        crops[i].endDay = StreamUtil.readShort(is);
                    }
                }
            }
            is.close();
            slotData.blocks[5] = null;
            titleIndex = 120;
            is = new ByteArrayInputStream(slotData.blocks[6]);
            for (int i = 0; i < players.length && is.available() > 0; ++i) {
                if (players[i] != null) {
                    players[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[6] = null;
            titleIndex = 140;
            is = new ByteArrayInputStream(slotData.blocks[7]);
            // Counted chunks start with a count. Reading stops at the smaller of that count and
            // the array length. A null entry reads no bytes, so its record must not be in the
            // stream either.
            int eqCount = StreamUtil.readInt(is);
            for (int i = 0; i < eqCount && i < equipment.length; ++i) {
                if (equipment[i] != null) {
                    equipment[i].maxStock = StreamUtil.readInt(is);
                    equipment[i].minStock = StreamUtil.readInt(is);
                    equipment[i].useCount = StreamUtil.readByte(is);
                    equipment[i].usedFlag = StreamUtil.readBoolean(is);
                    equipment[i].ownedFlag = StreamUtil.readBoolean(is);
                    equipment[i].discountPercent = StreamUtil.readInt(is);
                }
            }
            is.close();
            titleIndex = 150;
            is = new ByteArrayInputStream(slotData.blocks[8]);
            int upCount = StreamUtil.readInt(is);
            for (int i = 0; i < upCount && i < units.length; ++i) {
                if (units[i] != null) {
                    units[i].level = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[8] = null;
            titleIndex = 160;
            is = new ByteArrayInputStream(slotData.blocks[9]);
            int prefixCount = StreamUtil.readInt(is);
            for (int i = 0; i < prefixCount && i < traits.length; ++i) {
                if (traits[i] != null) {
                    traits[i].rank = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[9] = null;
            titleIndex = 170;
            is = new ByteArrayInputStream(slotData.blocks[10]);
            int strCount = StreamUtil.readInt(is);
            for (int i = 0; i < strCount && i < policies.length; ++i) {
                if (policies[i] != null) {
                    policies[i].phase = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[10] = null;
            titleIndex = 180;
            is = new ByteArrayInputStream(slotData.blocks[11]);
            int npcCount = StreamUtil.readInt(is);
            for (int i = 0; i < npcCount && i < missions.length; ++i) {
                if (missions[i] != null) {
                    missions[i].level = StreamUtil.readShort(is);
                    missions[i].progress = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[11] = null;
            titleIndex = 190;
            is = new ByteArrayInputStream(slotData.blocks[30]);
            // An empty chunk 30 leaves the achievements at their reset values instead of failing
            // on the count read.
            if (is.available() > 0) {
                int enemyCount = StreamUtil.readInt(is);
                for (int i = 0; i < enemyCount && i < achievements.length; ++i) {
                    if (achievements[i] != null) {
                        achievements[i].lastRank = StreamUtil.readShort(is);
                        achievements[i].rank = StreamUtil.readShort(is);
                        achievements[i].flags2 = StreamUtil.readShort(is);
                    }
                }
            }
            is.close();
            slotData.blocks[30] = null;
            titleIndex = 195;
            is = new ByteArrayInputStream(slotData.blocks[12]);
            int statCount = StreamUtil.readInt(is);
            for (int i = 0; i < statCount && i < projects.length; ++i) {
                if (projects[i] != null) {
                    projects[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[12] = null;
            titleIndex = 196;
            is = new ByteArrayInputStream(slotData.blocks[13]);
            int skillCount = StreamUtil.readInt(is);
            for (int i = 0; i < skillCount && i < stages.length; ++i) {
                if (stages[i] != null) {
                    stages[i].first = StreamUtil.readShort(is);
                    stages[i].second = StreamUtil.readInt(is);
                }
            }
            is.close();
            slotData.blocks[13] = null;
            titleIndex = 200;
            is = new ByteArrayInputStream(slotData.blocks[14]);
            int nameCount = StreamUtil.readInt(is);
            for (int i = 0; i < nameCount && i < facilities.length; ++i) {
                if (facilities[i] != null) {
                    facilities[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[14] = null;
            titleIndex = 205;
            is = new ByteArrayInputStream(slotData.blocks[15]);
            int affCount = StreamUtil.readInt(is);
            for (int i = 0; i < affCount && i < rewards.length; ++i) {
                if (rewards[i] != null) {
                    rewards[i].count = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[15] = null;
            titleIndex = 210;
            is = new ByteArrayInputStream(slotData.blocks[22]);
            // The map must be loaded here, before rebuild, the tile reconciliation and the layer
            // renumbering further down.
            tileMap.load(is);
            is.close();
            slotData.blocks[22] = null;
            titleIndex = 220;
            is = new ByteArrayInputStream(slotData.blocks[16]);
            // visitors must be filled before restoreLinks and before the controller loops below run
            // over it.
            visitors = readVector(is);
            is.close();
            slotData.blocks[16] = null;
            titleIndex = 230;
            is = new ByteArrayInputStream(slotData.blocks[18]);
            if (is.available() > 0) {
                squad = new Squad();
                squad.load(is);
            }
            is.close();
            slotData.blocks[18] = null;
            titleIndex = 240;
            is = new ByteArrayInputStream(slotData.blocks[17]);
            if (is.available() > 0) {
                character = new Character();
                character.load(is);
            }
            is.close();
            slotData.blocks[17] = null;
            titleIndex = 250;
            is = new ByteArrayInputStream(slotData.blocks[19]);
            scoreTable = new ScoreTable();
            scoreTable.readFrom(is);
            is.close();
            slotData.blocks[19] = null;
            titleIndex = 255;
            is = new ByteArrayInputStream(slotData.blocks[27]);
            if (is.available() > 0) {
                plotLink = new PlotLink();
                plotLink.load(is);
                // A scene with neither a primary nor a secondary part is dropped, so later code
                // sees plotLink as null.
                if (plotLink.plot == null && plotLink.land == null) {
                    plotLink = null;
                }
            }
            is.close();
            slotData.blocks[27] = null;
            titleIndex = 260;
            tableIndexes = new int[tables.length];
            // The array is sized by cells. The stored table is copied over its start, and any tail
            // stays 0. A stored table longer than cells makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(slotData.tables[0].values, 0, tableIndexes, 0, slotData.tables[0].values.length);
            titleIndex = 265;
            itemCounts = new int[tables.length];
            System.arraycopy(slotData.tables[1].values, 0, itemCounts, 0, slotData.tables[1].values.length);
            titleIndex = 266;
            is = new ByteArrayInputStream(slotData.blocks[23]);
            equipmentCounts = readIntArray(is);
            is.close();
            slotData.blocks[23] = null;
            titleIndex = 270;
            titleIndex = 280;
            is = new ByteArrayInputStream(slotData.blocks[24]);
            monthlyStats = readMatrix(is);
            slotData.blocks[24] = null;
            titleIndex = 290;
            pending = new Vector();
            is = new ByteArrayInputStream(slotData.blocks[20]);
            // Each PlotRecord reads its own bytes, so the count must match the number of records
            // written.
            int plotCount = StreamUtil.readInt(is);
            for (int i = 0; i < plotCount; ++i) {
                PlotRecord pr = new PlotRecord();
                pr.load(is);
                pending.addElement(pr);
            }
            is.close();
            slotData.blocks[20] = null;
            titleIndex = 300;
            tileValues = readIntArray(slotData.blocks[21], plots.length);
            slotData.blocks[21] = null;
            titleIndex = 310;
            choiceList = new Vector();
            is = new ByteArrayInputStream(slotData.blocks[29]);
            int plotCount2 = StreamUtil.readInt(is);
            for (int i = 0; i < plotCount2; ++i) {
                short pid = StreamUtil.readShort(is);
                // pid indexes projects directly. A value outside the array throws, and ids whose
                // building is null are skipped.
                if (projects[pid] != null) {
                    choiceList.addElement(projects[pid]);
                }
            }
            is.close();
            slotData.blocks[29] = null;
            titleIndex = 300;
            is = new ByteArrayInputStream(slotData.blocks[25]);
            try {
                // This is 2 by 2 by 7, so 28 longs. Any read failure is swallowed. Values not yet
                // read stay 0, and the load goes on.
                history = new long[2][2][7];
                for (int i = 0; i < history.length; ++i) {
                    for (int j = 0; j < history[i].length; ++j) {
                        for (int k = 0; k < history[i][j].length; ++k) {
                            history[i][j][k] = StreamUtil.readLong(is);
                        }
                    }
                }
            } catch (Exception ex) {}
            is.close();
            slotData.blocks[25] = null;
            titleIndex = 320;
            is = new ByteArrayInputStream(slotData.blocks[28]);
            baseCounts = readSparse(is);
            is.close();
            slotData.blocks[28] = null;
            titleIndex = 325;
            // rebuild runs only after every map-related chunk has been applied. restoreLinks and
            // resetCounters come after it.
            tileMap.rebuild();
            titleIndex = 330;
            for (int i = 0; i < visitors.size(); ++i) {
                UnitController ti = (UnitController) visitors.elementAt(i);
                ti.restoreLinks();
            }
            titleIndex = 340;
            // computing is true only for the resetCounters call.
            tileMap.computing = true;
            tileMap.resetCounters();
            tileMap.computing = false;
            titleIndex = 350;
            titleIndex = 351;
            if (slotData.values[20] > 0) {
                is = new ByteArrayInputStream(slotData.blocks[31]);
                int cntLen = StreamUtil.readInt(is);
                // Reads the smaller of the stored length and the array length. Extra stored values
                // are ignored. A shorter chunk leaves the tail as it was.
                for (int i = 0; i < monthlyBalance.length && i < cntLen; ++i) {
                    monthlyBalance[i] = StreamUtil.readLong(is);
                }
                is.close();
                slotData.blocks[31] = null;
                titleIndex = 352;
                is = new ByteArrayInputStream(slotData.blocks[32]);
                int tcLen = StreamUtil.readInt(is);
                for (int i = 0; i < monthlyIncome.length && i < tcLen; ++i) {
                    monthlyIncome[i] = StreamUtil.readLong(is);
                }
                is.close();
                slotData.blocks[32] = null;
                titleIndex = 353;
                is = new ByteArrayInputStream(slotData.blocks[33]);
                int fcLen = StreamUtil.readInt(is);
                for (int i = 0; i < monthlyExpense.length && i < fcLen; ++i) {
                    monthlyExpense[i] = StreamUtil.readLong(is);
                }
                is.close();
                slotData.blocks[33] = null;
                titleIndex = 354;
            }
            // Finds grid objects whose type names a building that differs from the crop type of
            // the first marker on the same cell. Those markers are retyped to players[buildingId],
            // and the cell is queued for rebuilding.
            Vector changedGrids = new Vector();
            Vector newTiles = new Vector();
            for (int i = 0; i < tileMap.objects.size(); ++i) {
                GridCell gr = (GridCell) tileMap.objects.elementAt(i);
                if (gr == null) {
                    continue;
                }
                Plot tile = gr.getType();
                if (tile != null && tile.buildingId != -1) {
                    for (int j = 0; j < tileMap.markers.size(); ++j) {
                        FarmPlot fp = (FarmPlot) tileMap.markers.elementAt(j);
                        if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                            if (tile.buildingId != fp.player.index) {
                                fp.setType(players[tile.buildingId]);
                                changedGrids.addElement(gr);
                                newTiles.addElement(tile);
                            }
                            break;
                        }
                    }
                }
            }
            // For each queued cell, controllers targeting it are detached first. Then objects are
            // refreshed, markers are updated and removed, and tiles are cleared. Only after that
            // is a fresh tile placed with a marker in state 2.
            for (int i = 0; i < changedGrids.size(); ++i) {
                GridCell gr = (GridCell) changedGrids.elementAt(i);
                for (int j = 0; j < visitors.size(); ++j) {
                    UnitController sr = (UnitController) visitors.elementAt(j);
                    if (sr.target != null && gr.posX == sr.target.posX && gr.posY == sr.target.posY) {
                        sr.resetTargetState();
                        sr.clearState();
                        sr.target = null;
                        sr.setMode(0);
                        if (sr.action != null) {
                            sr.action.detachCrop(sr);
                        }
                        // 20480 is 4096 plus 16384, so two status bits are cleared.
                        sr.statusFlags = BitUtil.clearBit(sr.statusFlags, 20480);
                        if (sr.animator != null) {
                            sr.animator.stop();
                        }
                        sr.refreshState();
                    }
                }
                for (int j = tileMap.objects.size() - 1; j >= 0; --j) {
                    GridCell other = (GridCell) tileMap.objects.elementAt(j);
                    if (gr.posX == other.posX && gr.posY == other.posY) {
                        other.refresh();
                    }
                }
                // updateMarker runs for every marker on the cell before the next loop removes
                // them.
                for (int j = tileMap.markers.size() - 1; j >= 0; --j) {
                    FarmPlot fp = (FarmPlot) tileMap.markers.elementAt(j);
                    if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                        tileMap.updateMarker(fp.cell);
                    }
                }
                // Iterating backwards keeps indices valid while removeElementAt shifts the later
                // markers down.
                for (int j = tileMap.markers.size() - 1; j >= 0; --j) {
                    FarmPlot fp = (FarmPlot) tileMap.markers.elementAt(j);
                    if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                        tileMap.markers.removeElementAt(j);
                    }
                }
                for (int j = tileMap.objects.size() - 1; j >= 0; --j) {
                    GridCell other = (GridCell) tileMap.objects.elementAt(j);
                    if (gr.posX == other.posX && gr.posY == other.posY) {
                        tileMap.clearTile(other.getTile());
                    }
                }
                Plot tile = (Plot) newTiles.elementAt(i);
                Cell newTile = tileMap.setTile(tile.index, gr.posX, gr.posY);
                tileMap.addMarker(tile.index, newTile).setStage(2);
                if (newTile.getUnit() != null) {
                    newTile.getUnit().refreshAll(false);
                    newTile.getUnit().spreadAction(true, false);
                    newTile.getUnit().updateAdjacent(true);
                }
            }
            // Type counts are recomputed only when at least one cell was replaced.
            if (changedGrids.size() > 0) {
                tileMap.updateTypeCounts();
            }
            // Negative scores are made positive. Zero and positive scores are unchanged.
            for (int i = 0; i < scoreTable.scores.length; ++i) {
                if (scoreTable.scores[i] < 0) {
                    scoreTable.scores[i] *= -1;
                }
            }
            for (int i = 0; i < players.length; ++i) {
                if (players[i] != null) {
                    for (int j = 0; j < players[i].stock.length; ++j) {
                        // Stock is capped at 25.
                        if (players[i].stock[j] >= 25) {
                            players[i].stock[j] = 25;
                        }
                    }
                    if (players[i].energy > players[i].maxEnergy) {
                        players[i].energy = players[i].maxEnergy;
                    }
                    if (players[i].money > players[i].maxMoney) {
                        players[i].money = players[i].maxMoney;
                    }
                    // These are derived after clamping. For example, money 300 and baseEnergy 120
                    // give cashSpent 180, and energy 50 and startMoney 20 give energySpent 30.
                    players[i].cashSpent = players[i].money - players[i].baseEnergy;
                    players[i].energySpent = players[i].energy - players[i].startMoney;
                }
            }
            // Collects every upgrade entry with at least 7 values, sorted ascending by entry[6].
            // An entry goes before the first strictly larger one, so equal keys keep their grid
            // order. The same int arrays held by the grid cells are collected, so the renumbering
            // below changes them in place.
            Vector layerEntries = new Vector();
            for (int i = 0; i < tileMap.objects.size(); ++i) {
                GridCell gc = (GridCell) tileMap.objects.elementAt(i);
                for (int j = 0; j < gc.upgrades.size; ++j) {
                    int[] entry = (int[]) gc.upgrades.items[j];
                    if (entry.length >= 7) {
                        boolean inserted = false;
                        for (int k = 0; k < layerEntries.size(); ++k) {
                            int[] other = (int[]) layerEntries.elementAt(k);
                            if (entry[6] < other[6]) {
                                layerEntries.insertElementAt(entry, k);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted) {
                            layerEntries.addElement(entry);
                        }
                    }
                }
            }
            // Pulls layer numbers down toward the entry's position. Every entry with the old
            // number in [6] or [7] gets the new one. For example, layers 2, 5, 5 become 1, 2, 2.
            // counter rises once per entry, not per distinct layer, so values[49] ends as the
            // entry count plus one: 4 here.
            int counter = 1;
            for (int i = 0; i < layerEntries.size(); ++i) {
                int[] entry = (int[]) layerEntries.elementAt(i);
                if (entry[6] - counter > 0) {
                    int oldLayer = entry[6];
                    for (int j = 0; j < layerEntries.size(); ++j) {
                        int[] other = (int[]) layerEntries.elementAt(j);
                        if (other[6] == oldLayer) {
                            other[6] = counter;
                        }
                        if (other[7] == oldLayer) {
                            other[7] = counter;
                        }
                    }
                }
                ++counter;
            }
            slotData.values[49] = counter;
            titleIndex = 360;
            // Only when values[20] is 0: triggers with flag 1 still in phase 0 are moved to phase
            // 1.
            if (slotData.values[20] == 0) {
                for (int i = 0; i < triggers.length; ++i) {
                    if (triggers[i] != null) {
                        if (triggers[i].hasFlag(1) && triggers[i].phase == 0) {
                            triggers[i].setPhase(1);
                        }
                    }
                }
            }
            // Propagation is skipped for a 32768-typed object if any of its upgrades points at an
            // enemy with flag 16. It is also skipped for a 2097152-typed object that has any
            // upgrades.
            if (slotData.values[20] != 1) {
                for (int i = 0; i < tileMap.objects.size(); ++i) {
                    boolean skip = false;
                    GridCell gc = (GridCell) tileMap.objects.elementAt(i);
                    if (gc.hasTypeFlag(32768)) {
                        for (int j = 0; j < gc.upgrades.size; ++j) {
                            int[] upgrade = (int[]) gc.upgrades.items[j];
                            if (triggers[upgrade[0]].hasFlag(16)) {
                                skip = true;
                                break;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                    } else if (gc.hasTypeFlag(2097152)) {
                        if (gc.upgrades.size > 0) {
                            continue;
                        }
                    } else {
                        Plot tile = gc.getType();
                        if (tile != null) {
                            int rate = tile.rate;
                        }
                    }
                    gc.propagate(false, false, true, true);
                }
            }
            // If the saved position has no tile, it moves to the first controller with mode2 0 and
            // without bit 512. The position stays as saved when no such controller exists or it
            // has no owner2.
            if (tileMap.getTileAt(slotData.values[4], slotData.values[5]) == null) {
                UnitController firstPlayerUnit = null;
                for (int i = 0; i < visitors.size(); ++i) {
                    UnitController uc = (UnitController) visitors.elementAt(i);
                    if (uc != null
                            && uc.mode2 == 0
                            && !BitUtil.isSet(uc.statusFlags, 512)) {
                        firstPlayerUnit = uc;
                        break;
                    }
                }
                if (firstPlayerUnit != null && firstPlayerUnit.owner2 != null) {
                    slotData.values[4] = firstPlayerUnit.owner2.getAdjacentIndices()[0];
                    slotData.values[5] = firstPlayerUnit.owner2.getAdjacentIndices()[1];
                }
            }
            // Closing a ByteArrayInputStream has no effect, so closing the last stream again here
            // or in the handler changes nothing.
            is.close();
            drawList.removeAllElements();
        } catch (Throwable t) {
            if (is != null) {
                is.close();
            }
            throw t;
        }
    }
}
