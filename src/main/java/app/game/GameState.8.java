package app.game;

import game.model.Achievement;
import model.Crop;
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
import world.GameScene;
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
import ralrarex.android.storage.MapLayer;
import ralrarex.android.ui.Color;
import ralrarex.android.ui.Layout;
import ralrarex.android.util.Action;
import ralrarex.android.util.Command;
import ralrarex.android.util.Renderer;
import ralrarex.android.util.Slot;

/**
 * Holds the static tables and colours shared by the game, plus the live world state of one save
 * slot; loadSlot replaces most of the per-slot fields in place.
 */
public final class GameState {
    public static int currentSlot;
    public static final int[] defaultIndex = {0};
    public static final int colorDark = Color.rgb(79, 79, 79);
    public static final int colorGray = Color.rgb(143, 143, 143);
    public static final int COLOR_BLUE = Color.rgb(0, 128, 255);
    public static final int colorRed = Color.rgb(234, 52, 52);
    public static final int colorCream = Color.rgb(255, 251, 240);
    public static final int colorYellow = Color.rgb(255, 255, 84);
    public static final int colorPale = Color.rgb(220, 239, 245);
    public static final int colorBlue2 = Color.rgb(84, 84, 255);
    public static String[] dataKeys = {"data1", "data2", "data3", "data4", "data5"};
    public static int[] dataOffsets = {0, 3, 7, 8, 15};
    public static final String[][] resourceFolders = {
        {"system", "save1", "save2"},
        {"xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body"}
    };
    public static final String SYMBOL_LESS = String.valueOf('<');
    public static final String SYMBOL_EQUALS = String.valueOf('=');
    public static final String SYMBOL_QUESTION = String.valueOf('?');
    public static final String SYMBOL_AT = String.valueOf('@');
    public static final String SYMBOL_A = String.valueOf('A');
    public static final String SYMBOL_B = String.valueOf('B');
    public static final String SYMBOL_C = String.valueOf('C');
    public static final int[] DEFAULT_ORDER = {0, 1, 2, 3, 4, 5};
    public static final int[] SPECIAL_INDICES = {2, 3};
    public static final String[] messages = {Command.convert("記録がありません"), Command.convert("記録がありません"), "", "", "500000", "500000", "", "", "500000", "500000", ""};
    public static final Slot[] slotTemplates;
    public static final int[] slotSizes;
    public static final long[] slotDefaults;
    public static final String[] slotNames;
    public static final byte[][] byteTable;
    public static final String[] stringTable;

    public Layout dialogA;
    public Layout dialogB;
    public Layout sprites;
    public Layout bottomPanel;
    public Layout digitSprites;
    public Layout dialogO;
    public Player[] units;
    public Reward[] events;
    public Event[] groups;
    public Project[] buildings;
    public Terrain[] effects;
    public Stage[] discoveries;
    public Facility[] investments;
    public Unit[] equipments;
    public int[] baseCounts;
    public Policy[] animals;
    public Trigger[] enemies;
    public Mission[] portals;
    public Achievement[] fields;
    public Crop[] buildings2;
    public Trait[] accessories;
    public Squad coreData;
    public Character currentPlayer;
    public ScoreTable playerData;
    public GameScene scenario;
    public Slot stats;
    public Slot slotData;
    public TileMap mapGrid;
    public int[] flags;
    public Layout dialogBox;
    public Equipment[] actors;
    public int[] costTable;
    public int[] extraFlags;
    public long[][][] accumulators;
    public Vector messages2;
    public int pageCount;
    public Vector choiceList;
    public Table[] cells;
    public int[] nameTable;
    public Vector cardList;
    public Villager[] cells2;
    public Vector buttons;
    public FontSet board;
    public Layout cursorPanel;
    public Layout infoPanel;
    public int[] buffer = new int[16];
    public Vector effects2 = new Vector();
    public Plot[] cursor_tiles = new Plot[0];
    public Vector deferredEvents = new Vector();
    public int[][] graph;
    public long[] tickCounts;
    public long[] frameCounts;
    public long[] counterValues;

    // Restores the given save slot from its stored chunks and repairs the map state that depends on them.
    public final void loadSlot(int slot, boolean full) throws IOException {
        // Only the most recent chunk stream is kept in is, so the outer handler can close at most
        // that one. Earlier streams are closed as each step finishes.
        ByteArrayInputStream is = null;
        pageCount = 0;
        try {
            // pageCount marks how far the load got before a throw. The values are not unique: 300
            // is set both after flags and after choiceList, and 270 and 350 are overwritten at
            // once.
            pageCount = 10;
            currentSlot = slot;
            // The new slot index is written into stats before saveData runs, so it already holds
            // the slot being opened.
            stats.counters[10] = slot;
            saveData();
            pageCount = 20;
            effects2.removeAllElements();
            // The record id is sizeOffset plus the slot. For example, a full load of slot 2 reads
            // record 5, and any other load of slot 2 reads record 3.
            int sizeOffset = full ? 3 : 1;
            pageCount = 25;
            MapLayer rs = MapLayer.open(0);
            try {
                byte[] data = MapLayer.readBytes(0, sizeOffset + currentSlot);
                slotData = new Slot(slotTemplates, slotSizes, slotDefaults, slotNames, byteTable);
                slotData.load(data);
                pageCount = 30;
            } catch (Throwable t) {
                // the store is only closed when reading the slot itself fails
                if (rs != null) {
                    MapLayer.close();
                }
                throw t;
            }
            mapGrid = new TileMap(false);
            pageCount = 40;
            // resetAll and initFields run before any chunk is applied. Entries a chunk does not
            // reach keep the values they set.
            resetAll();
            initFields();
            pageCount = 50;
            messages2 = new Vector();
            // Chunk 26 may be empty. Then messages2 stays a new empty Vector.
            if (slotData.chunks[26].length > 0) {
                is = new ByteArrayInputStream(slotData.chunks[26]);
                int msgCount = Renderer.readInt(is);
                for (int i = 0; i < msgCount; ++i) {
                    String msg = Renderer.readString(is);
                    messages2.addElement(msg);
                }
                is.close();
                // Each chunk is set to null once it has been read. After this load, code reading
                // slotData.chunks sees null for it.
                slotData.chunks[26] = null;
            }
            pageCount = 60;
            is = new ByteArrayInputStream(slotData.chunks[0]);
            // The available() guard stops early when the chunk holds fewer records than the array.
            // Later villagers keep their reset state.
            for (int i = 0; i < cells2.length && is.available() > 0; ++i) {
                if (cells2[i] != null) {
                    cells2[i].readState(is);
                }
            }
            is.close();
            slotData.chunks[0] = null;
            pageCount = 70;
            is = new ByteArrayInputStream(slotData.chunks[1]);
            // There is no available() guard here. The chunk must hold one short for every non-null
            // effect. A null slot consumes nothing, so the stored data must skip the same indices.
            for (int i = 0; i < effects.length; ++i) {
                if (effects[i] != null) {
                    effects[i].spare = Renderer.readShort(is);
                }
            }
            is.close();
            slotData.chunks[1] = null;
            pageCount = 80;
            is = new ByteArrayInputStream(slotData.chunks[2]);
            for (int i = 0; i < cursor_tiles.length && is.available() > 0; ++i) {
                if (cursor_tiles[i] != null) {
                    cursor_tiles[i].readState(is);
                }
            }
            is.close();
            slotData.chunks[2] = null;
            pageCount = 90;
            is = new ByteArrayInputStream(slotData.chunks[3]);
            for (int i = 0; i < enemies.length && is.available() > 0; ++i) {
                if (enemies[i] != null) {
                    enemies[i].phase = Renderer.readByte(is);
                    enemies[i].triggered = Renderer.readBool(is);
                }
            }
            is.close();
            slotData.chunks[3] = null;
            pageCount = 100;
            is = new ByteArrayInputStream(slotData.chunks[4]);
            for (int i = 0; i < groups.length; ++i) {
                if (groups[i] != null) {
                    groups[i].readState(is);
                }
            }
            is.close();
            slotData.chunks[4] = null;
            pageCount = 110;
            is = new ByteArrayInputStream(slotData.chunks[5]);
            for (int i = 0; i < buildings2.length && is.available() > 0; ++i) {
                if (buildings2[i] != null) {
                    buildings2[i].progress = Renderer.readShort(is);
                    buildings2[i].stage = Renderer.readShort(is);
                    buildings2[i].ready = Renderer.readBool(is);
                    buildings2[i].growth = Renderer.readShort(is);
                    buildings2[i].maxGrowth = Renderer.readShort(is);
                    // The version gate is read through Crop.world, not this object's slotData.
                    // When it is above zero, each crop record carries nine more shorts after the
                    // five base fields. The reader must agree with how the chunk was written, or
                    // every later crop record is misaligned.
                    if (Crop.world.slotData.counters[20] > 0) {
                        buildings2[i].plantedOn = Renderer.readShort(is);
                        buildings2[i].wateredOn = Renderer.readShort(is);
                        buildings2[i].fertilizedOn = Renderer.readShort(is);
                        buildings2[i].harvestedOn = Renderer.readShort(is);
                        buildings2[i].diedOn = Renderer.readShort(is);
                        buildings2[i].lastTended = Renderer.readShort(is);
                        buildings2[i].firstSprout = Renderer.readShort(is);
                        buildings2[i].peakDay = Renderer.readShort(is);
                        buildings2[i].endDay = Renderer.readShort(is);
                    }
                }
            }
            is.close();
            slotData.chunks[5] = null;
            pageCount = 120;
            is = new ByteArrayInputStream(slotData.chunks[6]);
            for (int i = 0; i < units.length && is.available() > 0; ++i) {
                if (units[i] != null) {
                    units[i].readState(is);
                }
            }
            is.close();
            slotData.chunks[6] = null;
            pageCount = 140;
            is = new ByteArrayInputStream(slotData.chunks[7]);
            // Counted chunks start with a count. Reading stops at the smaller of that count and
            // the array length. A null entry reads no bytes, so its record must not be in the
            // stream either.
            int eqCount = Renderer.readInt(is);
            for (int i = 0; i < eqCount && i < actors.length; ++i) {
                if (actors[i] != null) {
                    actors[i].maxStock = Renderer.readInt(is);
                    actors[i].minStock = Renderer.readInt(is);
                    actors[i].useCount = Renderer.readByte(is);
                    actors[i].usedFlag = Renderer.readBool(is);
                    actors[i].ownedFlag = Renderer.readBool(is);
                    actors[i].discountPercent = Renderer.readInt(is);
                }
            }
            is.close();
            pageCount = 150;
            is = new ByteArrayInputStream(slotData.chunks[8]);
            int upCount = Renderer.readInt(is);
            for (int i = 0; i < upCount && i < equipments.length; ++i) {
                if (equipments[i] != null) {
                    equipments[i].level = Renderer.readShort(is);
                }
            }
            is.close();
            slotData.chunks[8] = null;
            pageCount = 160;
            is = new ByteArrayInputStream(slotData.chunks[9]);
            int prefixCount = Renderer.readInt(is);
            for (int i = 0; i < prefixCount && i < accessories.length; ++i) {
                if (accessories[i] != null) {
                    accessories[i].rank = Renderer.readShort(is);
                }
            }
            is.close();
            slotData.chunks[9] = null;
            pageCount = 170;
            is = new ByteArrayInputStream(slotData.chunks[10]);
            int strCount = Renderer.readInt(is);
            for (int i = 0; i < strCount && i < animals.length; ++i) {
                if (animals[i] != null) {
                    animals[i].phase = Renderer.readShort(is);
                }
            }
            is.close();
            slotData.chunks[10] = null;
            pageCount = 180;
            is = new ByteArrayInputStream(slotData.chunks[11]);
            int npcCount = Renderer.readInt(is);
            for (int i = 0; i < npcCount && i < portals.length; ++i) {
                if (portals[i] != null) {
                    portals[i].level = Renderer.readShort(is);
                    portals[i].progress = Renderer.readShort(is);
                }
            }
            is.close();
            slotData.chunks[11] = null;
            pageCount = 190;
            is = new ByteArrayInputStream(slotData.chunks[30]);
            // An empty chunk 30 leaves the achievements at their reset values instead of failing
            // on the count read.
            if (is.available() > 0) {
                int enemyCount = Renderer.readInt(is);
                for (int i = 0; i < enemyCount && i < fields.length; ++i) {
                    if (fields[i] != null) {
                        fields[i].lastRank = Renderer.readShort(is);
                        fields[i].rank = Renderer.readShort(is);
                        fields[i].flags2 = Renderer.readShort(is);
                    }
                }
            }
            is.close();
            slotData.chunks[30] = null;
            pageCount = 195;
            is = new ByteArrayInputStream(slotData.chunks[12]);
            int statCount = Renderer.readInt(is);
            for (int i = 0; i < statCount && i < buildings.length; ++i) {
                if (buildings[i] != null) {
                    buildings[i].readState(is);
                }
            }
            is.close();
            slotData.chunks[12] = null;
            pageCount = 196;
            is = new ByteArrayInputStream(slotData.chunks[13]);
            int skillCount = Renderer.readInt(is);
            for (int i = 0; i < skillCount && i < discoveries.length; ++i) {
                if (discoveries[i] != null) {
                    discoveries[i].first = Renderer.readShort(is);
                    discoveries[i].second = Renderer.readInt(is);
                }
            }
            is.close();
            slotData.chunks[13] = null;
            pageCount = 200;
            is = new ByteArrayInputStream(slotData.chunks[14]);
            int nameCount = Renderer.readInt(is);
            for (int i = 0; i < nameCount && i < investments.length; ++i) {
                if (investments[i] != null) {
                    investments[i].readState(is);
                }
            }
            is.close();
            slotData.chunks[14] = null;
            pageCount = 205;
            is = new ByteArrayInputStream(slotData.chunks[15]);
            int affCount = Renderer.readInt(is);
            for (int i = 0; i < affCount && i < events.length; ++i) {
                if (events[i] != null) {
                    events[i].count = Renderer.readShort(is);
                }
            }
            is.close();
            slotData.chunks[15] = null;
            pageCount = 210;
            is = new ByteArrayInputStream(slotData.chunks[22]);
            // The map must be loaded here, before rebuild, the tile reconciliation and the layer
            // renumbering further down.
            mapGrid.load(is);
            is.close();
            slotData.chunks[22] = null;
            pageCount = 220;
            is = new ByteArrayInputStream(slotData.chunks[16]);
            // buttons must be filled before restoreLinks and before the controller loops below run
            // over it.
            buttons = readVector(is);
            is.close();
            slotData.chunks[16] = null;
            pageCount = 230;
            is = new ByteArrayInputStream(slotData.chunks[18]);
            if (is.available() > 0) {
                coreData = new Squad();
                coreData.load(is);
            }
            is.close();
            slotData.chunks[18] = null;
            pageCount = 240;
            is = new ByteArrayInputStream(slotData.chunks[17]);
            if (is.available() > 0) {
                currentPlayer = new Character();
                currentPlayer.load(is);
            }
            is.close();
            slotData.chunks[17] = null;
            pageCount = 250;
            is = new ByteArrayInputStream(slotData.chunks[19]);
            playerData = new ScoreTable();
            playerData.readFrom(is);
            is.close();
            slotData.chunks[19] = null;
            pageCount = 255;
            is = new ByteArrayInputStream(slotData.chunks[27]);
            if (is.available() > 0) {
                scenario = new GameScene();
                scenario.load(is);
                // A scene with neither a primary nor a secondary part is dropped, so later code
                // sees scenario as null.
                if (scenario.primary == null && scenario.secondary == null) {
                    scenario = null;
                }
            }
            is.close();
            slotData.chunks[27] = null;
            pageCount = 260;
            nameTable = new int[cells.length];
            // The array is sized by cells. The stored table is copied over its start, and any tail
            // stays 0. A stored table longer than cells makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(slotData.tables[0].values, 0, nameTable, 0, slotData.tables[0].values.length);
            pageCount = 265;
            extraFlags = new int[cells.length];
            System.arraycopy(slotData.tables[1].values, 0, extraFlags, 0, slotData.tables[1].values.length);
            pageCount = 266;
            is = new ByteArrayInputStream(slotData.chunks[23]);
            costTable = readIntArray(is);
            is.close();
            slotData.chunks[23] = null;
            pageCount = 270;
            pageCount = 280;
            is = new ByteArrayInputStream(slotData.chunks[24]);
            graph = readMatrix(is);
            slotData.chunks[24] = null;
            pageCount = 290;
            cardList = new Vector();
            is = new ByteArrayInputStream(slotData.chunks[20]);
            // Each PlotRecord reads its own bytes, so the count must match the number of records
            // written.
            int plotCount = Renderer.readInt(is);
            for (int i = 0; i < plotCount; ++i) {
                PlotRecord pr = new PlotRecord();
                pr.load(is);
                cardList.addElement(pr);
            }
            is.close();
            slotData.chunks[20] = null;
            pageCount = 300;
            flags = expandIntArray(slotData.chunks[21], cursor_tiles.length);
            slotData.chunks[21] = null;
            pageCount = 310;
            choiceList = new Vector();
            is = new ByteArrayInputStream(slotData.chunks[29]);
            int plotCount2 = Renderer.readInt(is);
            for (int i = 0; i < plotCount2; ++i) {
                short pid = Renderer.readShort(is);
                // pid indexes buildings directly. A value outside the array throws, and ids whose
                // building is null are skipped.
                if (buildings[pid] != null) {
                    choiceList.addElement(buildings[pid]);
                }
            }
            is.close();
            slotData.chunks[29] = null;
            pageCount = 300;
            is = new ByteArrayInputStream(slotData.chunks[25]);
            try {
                // This is 2 by 2 by 7, so 28 longs. Any read failure is swallowed. Values not yet
                // read stay 0, and the load goes on.
                accumulators = new long[2][2][7];
                for (int i = 0; i < accumulators.length; ++i) {
                    for (int j = 0; j < accumulators[i].length; ++j) {
                        for (int k = 0; k < accumulators[i][j].length; ++k) {
                            accumulators[i][j][k] = Renderer.readLong(is);
                        }
                    }
                }
            } catch (Exception ex) {}
            is.close();
            slotData.chunks[25] = null;
            pageCount = 320;
            is = new ByteArrayInputStream(slotData.chunks[28]);
            baseCounts = readSparse(is);
            is.close();
            slotData.chunks[28] = null;
            pageCount = 325;
            // rebuild runs only after every map-related chunk has been applied. restoreLinks and
            // resetCounters come after it.
            mapGrid.rebuild();
            pageCount = 330;
            for (int i = 0; i < buttons.size(); ++i) {
                UnitController ti = (UnitController) buttons.elementAt(i);
                ti.restoreLinks();
            }
            pageCount = 340;
            // computing is true only for the resetCounters call.
            mapGrid.computing = true;
            mapGrid.resetCounters();
            mapGrid.computing = false;
            pageCount = 350;
            pageCount = 351;
            if (slotData.counters[20] > 0) {
                is = new ByteArrayInputStream(slotData.chunks[31]);
                int cntLen = Renderer.readInt(is);
                // Reads the smaller of the stored length and the array length. Extra stored values
                // are ignored. A shorter chunk leaves the tail as it was.
                for (int i = 0; i < counterValues.length && i < cntLen; ++i) {
                    counterValues[i] = Renderer.readLong(is);
                }
                is.close();
                slotData.chunks[31] = null;
                pageCount = 352;
                is = new ByteArrayInputStream(slotData.chunks[32]);
                int tcLen = Renderer.readInt(is);
                for (int i = 0; i < tickCounts.length && i < tcLen; ++i) {
                    tickCounts[i] = Renderer.readLong(is);
                }
                is.close();
                slotData.chunks[32] = null;
                pageCount = 353;
                is = new ByteArrayInputStream(slotData.chunks[33]);
                int fcLen = Renderer.readInt(is);
                for (int i = 0; i < frameCounts.length && i < fcLen; ++i) {
                    frameCounts[i] = Renderer.readLong(is);
                }
                is.close();
                slotData.chunks[33] = null;
                pageCount = 354;
            }
            // Finds grid objects whose type names a building that differs from the crop type of
            // the first marker on the same cell. Those markers are retyped to units[buildingId],
            // and the cell is queued for rebuilding.
            Vector changedGrids = new Vector();
            Vector newTiles = new Vector();
            for (int i = 0; i < mapGrid.objects.size(); ++i) {
                GridCell gr = (GridCell) mapGrid.objects.elementAt(i);
                if (gr == null) {
                    continue;
                }
                Plot tile = gr.getType();
                if (tile != null && tile.buildingId != -1) {
                    for (int j = 0; j < mapGrid.markers.size(); ++j) {
                        FarmPlot fp = (FarmPlot) mapGrid.markers.elementAt(j);
                        if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                            if (tile.buildingId != fp.cropType.typeIndex) {
                                fp.setType(units[tile.buildingId]);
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
                for (int j = 0; j < buttons.size(); ++j) {
                    UnitController sr = (UnitController) buttons.elementAt(j);
                    if (sr.target != null && gr.posX == sr.target.posX && gr.posY == sr.target.posY) {
                        sr.resetTargetState();
                        sr.clearState();
                        sr.target = null;
                        sr.setMode(0);
                        if (sr.action != null) {
                            sr.action.detach(sr);
                        }
                        // 20480 is 4096 plus 16384, so two status bits are cleared.
                        sr.statusFlags = Action.clearBits(sr.statusFlags, 20480);
                        if (sr.animator != null) {
                            sr.animator.stop();
                        }
                        sr.refreshState();
                    }
                }
                for (int j = mapGrid.objects.size() - 1; j >= 0; --j) {
                    GridCell other = (GridCell) mapGrid.objects.elementAt(j);
                    if (gr.posX == other.posX && gr.posY == other.posY) {
                        other.refresh();
                    }
                }
                // updateMarker runs for every marker on the cell before the next loop removes
                // them.
                for (int j = mapGrid.markers.size() - 1; j >= 0; --j) {
                    FarmPlot fp = (FarmPlot) mapGrid.markers.elementAt(j);
                    if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                        mapGrid.updateMarker(fp.cell);
                    }
                }
                // Iterating backwards keeps indices valid while removeElementAt shifts the later
                // markers down.
                for (int j = mapGrid.markers.size() - 1; j >= 0; --j) {
                    FarmPlot fp = (FarmPlot) mapGrid.markers.elementAt(j);
                    if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                        mapGrid.markers.removeElementAt(j);
                    }
                }
                for (int j = mapGrid.objects.size() - 1; j >= 0; --j) {
                    GridCell other = (GridCell) mapGrid.objects.elementAt(j);
                    if (gr.posX == other.posX && gr.posY == other.posY) {
                        mapGrid.clearTile(other.getTile());
                    }
                }
                Plot tile = (Plot) newTiles.elementAt(i);
                Cell newTile = mapGrid.setTile(tile.layerIndex, gr.posX, gr.posY);
                mapGrid.addMarker(tile.layerIndex, newTile).setState(2);
                if (newTile.getUnit() != null) {
                    newTile.getUnit().refreshAll(false);
                    newTile.getUnit().spreadAction(true, false);
                    newTile.getUnit().updateAdjacent(true);
                }
            }
            // Type counts are recomputed only when at least one cell was replaced.
            if (changedGrids.size() > 0) {
                mapGrid.updateTypeCounts();
            }
            // Negative scores are made positive. Zero and positive scores are unchanged.
            for (int i = 0; i < playerData.scores.length; ++i) {
                if (playerData.scores[i] < 0) {
                    playerData.scores[i] *= -1;
                }
            }
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null) {
                    for (int j = 0; j < units[i].stock.length; ++j) {
                        // Stock is capped at 25.
                        if (units[i].stock[j] >= 25) {
                            units[i].stock[j] = 25;
                        }
                    }
                    if (units[i].energy > units[i].maxEnergy) {
                        units[i].energy = units[i].maxEnergy;
                    }
                    if (units[i].money > units[i].maxMoney) {
                        units[i].money = units[i].maxMoney;
                    }
                    // These are derived after clamping. For example, money 300 and baseEnergy 120
                    // give cashSpent 180, and energy 50 and startMoney 20 give energySpent 30.
                    units[i].cashSpent = units[i].money - units[i].baseEnergy;
                    units[i].energySpent = units[i].energy - units[i].startMoney;
                }
            }
            // Collects every upgrade entry with at least 7 values, sorted ascending by entry[6].
            // An entry goes before the first strictly larger one, so equal keys keep their grid
            // order. The same int arrays held by the grid cells are collected, so the renumbering
            // below changes them in place.
            Vector layerEntries = new Vector();
            for (int i = 0; i < mapGrid.objects.size(); ++i) {
                GridCell gc = (GridCell) mapGrid.objects.elementAt(i);
                for (int j = 0; j < gc.upgrades.count; ++j) {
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
            // counter rises once per entry, not per distinct layer, so counters[49] ends as the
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
            slotData.counters[49] = counter;
            pageCount = 360;
            // Only when counters[20] is 0: enemies with flag 1 still in phase 0 are moved to phase
            // 1.
            if (slotData.counters[20] == 0) {
                for (int i = 0; i < enemies.length; ++i) {
                    if (enemies[i] != null) {
                        if (enemies[i].isSet(1) && enemies[i].phase == 0) {
                            enemies[i].setPhase(1);
                        }
                    }
                }
            }
            // Propagation is skipped for a 32768-typed object if any of its upgrades points at an
            // enemy with flag 16. It is also skipped for a 2097152-typed object that has any
            // upgrades.
            if (slotData.counters[20] != 1) {
                for (int i = 0; i < mapGrid.objects.size(); ++i) {
                    boolean skip = false;
                    GridCell gc = (GridCell) mapGrid.objects.elementAt(i);
                    if (gc.hasTypeFlag(32768)) {
                        for (int j = 0; j < gc.upgrades.count; ++j) {
                            int[] upgrade = (int[]) gc.upgrades.items[j];
                            if (enemies[upgrade[0]].isSet(16)) {
                                skip = true;
                                break;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                    } else if (gc.hasTypeFlag(2097152)) {
                        if (gc.upgrades.count > 0) {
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
            if (mapGrid.getTileAt(slotData.counters[4], slotData.counters[5]) == null) {
                UnitController firstPlayerUnit = null;
                for (int i = 0; i < buttons.size(); ++i) {
                    UnitController uc = (UnitController) buttons.elementAt(i);
                    if (uc != null
                            && uc.mode2 == 0
                            && !Action.hasBits(uc.statusFlags, 512)) {
                        firstPlayerUnit = uc;
                        break;
                    }
                }
                if (firstPlayerUnit != null && firstPlayerUnit.owner2 != null) {
                    slotData.counters[4] = firstPlayerUnit.owner2.getAdjacentIndices()[0];
                    slotData.counters[5] = firstPlayerUnit.owner2.getAdjacentIndices()[1];
                }
            }
            // Closing a ByteArrayInputStream has no effect, so closing the last stream again here
            // or in the handler changes nothing.
            is.close();
            deferredEvents.removeAllElements();
        } catch (Throwable t) {
            if (is != null) {
                is.close();
            }
            throw t;
        }
    }
}
