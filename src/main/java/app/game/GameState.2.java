package app.game;

import app.farm.BootForm;
import app.farm.FrameLoop;
import game.form.EventForm;
import app.farm.FarmScreen;
import app.farm.FontSet;
import app.farm.GameForm;
import app.hud.GameHud;
import game.model.Policy;
import game.model.Mission;
import game.model.Project;
import game.model.Villager;
import game.model.Plot;
import game.model.Trigger;
import game.model.Event;
import game.model.Player;
import game.model.Table;
import game.model.Facility;
import game.model.Equipment;
import game.model.Unit;
import game.model.Trait;
import game.model.Stage;

import game.unit.ScoreTable;
import game.unit.TileMap;
import game.unit.UnitController;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.asset.AssetLoader;
import ralrarex.android.res.Codec;
import ralrarex.android.res.ResourceManager;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Renderer;
import ralrarex.android.util.Crypt;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.IndexedList;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;
import ralrarex.common.path.PathUtil;

// Part of the GameState class: the dispatcher that applies scripted events to the
// game state, the singleton setup, and helpers that write saved data.
public final class GameState {
    private static GameState instance = null;
    private static Renderer renderer = null;

    public static final int colorDark = Graphics.rgb(79, 79, 79);
    public static final int colorCream = Graphics.rgb(255, 251, 240);

    public static final String resourceFolders[][] = {
        {
            "system", "save1", "save2"
        }, {
            "xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip",
            "map", "face", "eye", "mouth", "vehicle", "body"
        }
    };
    public static final int[] indexes2 = {2, 3};
    public static final long ZERO_OFFSET[] = {
        0L, 0L, 0L, 0L
    };
    public static final String[] seasonNames;
    public static final String[] weatherNames;
    public Player[] players;
    public Event[] events;
    public Project[] projects;
    public Stage[] stages;
    public Facility[] facilities;
    public Unit[] units;
    public int[] baseCounts;
    public Policy[] policies;
    public Trigger[] triggers;
    public Mission[] missions;
    public Trait[] traits;
    public ScoreTable scoreTable;
    public SaveData slotData;
    public TileMap tileMap;
    public int[] tileValues;
    public Equipment[] equipment;
    /**
     * Indexed [layer][row][column]; addToMatrix writes the same cell in every layer.
     */
    public long[][][] history;
    public String[] villagerNames;
    public Villager[] villagers;
    public Vector visitors;
    public String platform;
    public boolean dirty;
    public BootForm bootForm;
    public FontSet fontSet;
    public FarmScreen farmScreen;
    public SpriteSet cursorPanel;
    /**
     * Starts as an empty array so loops over plots run before any plots are loaded.
     */
    public Plot[] plots = new Plot[0];

    /**
     * Adds the delta to the same cell in every layer of history. Every layer needs at least
     * aRow + 1 rows and aCol + 1 columns.
     */
    private void addToMatrix(int aRow, int aCol, long aDelta) {
        for(int i = 0; i < this.history.length; i++) {
            long db = this.history[i][aRow][aCol];
            this.history[i][aRow][aCol] = db + aDelta;
        }
    }

    private EventForm executeEvent(int[] aEvent, boolean topLevel, String pageName, int[] pageArgs) {
        if (aEvent == null)
            return null;
        if (aEvent.length == 0)
            return null;
        EventForm canvas = null;
        int type = aEvent[0];
        // The parameters are copied so that substituting page arguments never changes the caller's
        // aEvent array.
        int[] evtParams = new int[aEvent.length];
        System.arraycopy(aEvent, 0, evtParams, 0, evtParams.length);
        // parameters at or below this value refer to page arguments
        for(int i = 1; i < evtParams.length; i++) {
            // Integer.MIN_VALUE is -2147483648, so this threshold is MIN_VALUE + 99 and covers
            // page argument indexes 0 to 99. For example, MIN_VALUE + 2 is replaced by
            // pageArgs[2]. Index 0, the event type, is never substituted, and pageArgs must be
            // non-null whenever such a parameter appears.
            if (evtParams[i] <= -2147483549)
                evtParams[i] = pageArgs[evtParams[i] - -2147483648];

        }

        // Returns the last form this event created, or null if it created none. The types grouped
        // with default, and any unknown type, change nothing.
        switch(type) {
        case 0: // '\0'
            // A negative delta is spent and recorded in row 1 as a positive amount. Zero or a
            // positive delta is added and recorded in row 0.
            if (evtParams[1] < 0)
                addToMatrix(1, 4, -evtParams[1]);
            else
                addToMatrix(0, 4, evtParams[1]);
            if (evtParams[1] < 0) {
                spendGold(-evtParams[1], 4);
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=FF0000><0></co> \u5F15\u304B\u308C\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[1])));
            } else {
                addPoints(evtParams[1], 4);
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("\u81E8\u6642\u53CE\u5165 <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[1])));
            }
            break;

        case 7: // '\007'
            addResearchPoints(evtParams[1]);
            if (topLevel)
                addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber((long)evtParams[1])));
            break;

        case 38: // '&'
            scoreTable.addScore(evtParams[1], evtParams[2]);
            // The label and the amount go as one tab-separated string, matching the <0> and <1>
            // placeholders.
            if (topLevel)
                addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[1]] + "\t" + evtParams[2]));
            break;

        case 1: // '\001'
            canvas = startTask(evtParams[1], pageName, pageArgs);
            break;

        case 3: // '\003'
            // Form 24 goes into the queue before the catalog form, and only the catalog form is
            // returned.
            queueMessage(new EventForm(24));
            canvas = EventForm.fromCatalog(evtParams[1], pageName);
            queueMessage(canvas);
            break;

        case 2: // '\002'
            // Only an absent or empty pageArgs builds straight from the template. With one
            // argument, the form is queued only if findPage finds that page; with two or more,
            // nothing is queued and null is returned.
            if (pageArgs == null || pageArgs != null && pageArgs.length == 0) {
                String text = pageName;
                if (evtParams.length > 2) {
                    // With exactly three parameters the text stays pageName. From index 3 on, each
                    // parameter picks a Table label formatted with pageName, and the pieces are
                    // joined by tabs.
                    if (evtParams.length > 3) {
                        text = "";
                        for (int i = 3; i < evtParams.length; i++) {
                            if (i != 3)
                                text += "\t";
                            text += StringUtil.format(Table.labels[evtParams[i]], pageName);
                        }

                    }
                    // fromTemplate is built while slotData.values[8] holds evtParams[2], and the
                    // previous value is put back right after, so the override lasts only for this
                    // form.
                    int save = slotData.values[8];
                    slotData.values[8] = evtParams[2];
                    canvas = EventForm.fromTemplate(evtParams[1], text);
                    slotData.values[8] = save;
                } else {
                    canvas = EventForm.fromTemplate(evtParams[1], pageName);
                }
                queueMessage(canvas);
            } else if (pageArgs.length == 1) {
                if (findPage(pageArgs[0]) != null) {
                    canvas = EventForm.fromTemplateRank(evtParams[1], pageArgs[0], pageName);
                    queueMessage(canvas);
                }
            }
            break;

        case 4: // '\004'
        {
            String text = pageName;
            if (evtParams.length > 2) {
                text = "";
                for (int i = 2; i < evtParams.length; i++) {
                    if (i != 2)
                        text += "\t";
                    text += StringUtil.format(Table.labels[evtParams[i]], pageName);
                }

            }
            canvas = EventForm.fromTable(villagerNames[evtParams[1]], text);
            queueMessage(canvas);
            break;
        }

        case 6: // '\006'
            canvas = EventForm.forSlot(evtParams[1]);
            queueMessage(canvas);
            break;

        case 33: // '!'
            canvas = new EventForm(50);
            // Needs pageArgs with at least one entry.
            canvas.selectedItem = findPage(pageArgs[0]);
            queueMessage(canvas);
            break;

        case 34: // '"'
            canvas = new EventForm(49);
            canvas.pageTable = traits[pageArgs[0]];
            queueMessage(canvas);
            traits[pageArgs[0]].rank = 1;
            break;

        case 35: // '#'
            canvas = new EventForm(48);
            canvas.item = players[pageArgs[0]];
            queueMessage(canvas);
            players[pageArgs[0]].activate();
            break;

        case 41: // ')'
        {
            UnitController page = findPage(pageArgs[0]);
            canvas = new EventForm(61);
            // Needs pageArgs with at least two entries: a page and an actor index.
            canvas.animator = equipment[pageArgs[1]];
            canvas.selectedItem = page;
            queueMessage(canvas);
            break;
        }

        case 44: // ','
        {
            UnitController page = findPage(pageArgs[0]);
            canvas = new EventForm(61);
            canvas.animator = equipment[pageArgs[1]];
            canvas.selectedItem = page;
            queueMessage(canvas);
            break;
        }

        // Events 45, 47 and 55 share one layout: cell index, reward kind, amount and an optional
        // count. They differ only in bonusScore (0, 1 or 2) and, for kind 1, in the message
        // template. Kinds 0 to 3 grant research points, points, an actor or an equipment; any
        // higher kind is a ScoreTable index offset by 4. The form is always queued, but the reward
        // is applied only when topLevel is true.
        case 45: // '-'
            canvas = new EventForm(62);
            canvas.placementCursor = villagers[evtParams[1]];
            canvas.buildTime = evtParams[2];
            canvas.amount = evtParams[3];
            if (evtParams.length >= 5)
                canvas.amount2 = evtParams[4];
            canvas.bonusScore = 0;
            queueMessage(canvas);
            if (topLevel) {
                if (evtParams[2] == 0) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber((long)evtParams[3])));
                    addResearchPoints(evtParams[3]);
                } else if (evtParams[2] == 1) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u81E8\u6642\u53CE\u5165 <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[3])));
                    addPoints(evtParams[3], 4);
                } else if (evtParams[2] == 2) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), equipment[evtParams[3]].name));
                    equipment[evtParams[3]].markUsed();
                    // The optional count is used only when it exceeds 1, so a missing, zero or
                    // negative count still grants one.
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        equipment[evtParams[3]].addCount(evtParams[4]);
                    else
                        equipment[evtParams[3]].addCount(1);
                } else if (evtParams[2] == 3) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u88C5\u5099<co=0000FF>\u300E<0>\u300F</co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), units[evtParams[3]].name));
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        baseCounts[evtParams[3]] += evtParams[4];
                    else
                        baseCounts[evtParams[3]]++;
                } else {
                    // The message shows a tenth of the amount, while addScore receives the full
                    // amount. For kind 5 with amount 30, label 1 is shown with 3, and 30 is added.
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[2] - 4] + "\t" + evtParams[3] / 10));
                    scoreTable.addScore(evtParams[2] - 4, evtParams[3]);
                }
            }
            break;

        case 47: // '/'
            canvas = new EventForm(62);
            canvas.placementCursor = villagers[evtParams[1]];
            canvas.buildTime = evtParams[2];
            canvas.amount = evtParams[3];
            if (evtParams.length >= 5)
                canvas.amount2 = evtParams[4];
            canvas.bonusScore = 1;
            queueMessage(canvas);
            if (topLevel) {
                if (evtParams[2] == 0) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber((long)evtParams[3])));
                    addResearchPoints(evtParams[3]);
                } else if (evtParams[2] == 1) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u81E8\u6642\u53CE\u5165 <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[3])));
                    addPoints(evtParams[3], 4);
                } else if (evtParams[2] == 2) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), equipment[evtParams[3]].name));
                    equipment[evtParams[3]].markUsed();
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        equipment[evtParams[3]].addCount(evtParams[4]);
                    else
                        equipment[evtParams[3]].addCount(1);
                } else if (evtParams[2] == 3) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u88C5\u5099<co=0000FF>\u300E<0>\u300F</co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), units[evtParams[3]].name));
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        baseCounts[evtParams[3]] += evtParams[4];
                    else
                        baseCounts[evtParams[3]]++;
                } else {
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[2] - 4] + "\t" + evtParams[3] / 10));
                    scoreTable.addScore(evtParams[2] - 4, evtParams[3]);
                }
            }
            break;

        case 55: // '7'
            canvas = new EventForm(62);
            canvas.placementCursor = villagers[evtParams[1]];
            canvas.buildTime = evtParams[2];
            canvas.amount = evtParams[3];
            if (evtParams.length >= 5)
                canvas.amount2 = evtParams[4];
            canvas.bonusScore = 2;
            queueMessage(canvas);
            if (topLevel) {
                if (evtParams[2] == 0) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber((long)evtParams[3])));
                    addResearchPoints(evtParams[3]);
                } else if (evtParams[2] == 1) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u4F9D\u983C\u5831\u916C <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[3])));
                    addPoints(evtParams[3], 4);
                } else if (evtParams[2] == 2) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), equipment[evtParams[3]].name));
                    equipment[evtParams[3]].markUsed();
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        equipment[evtParams[3]].addCount(evtParams[4]);
                    else
                        equipment[evtParams[3]].addCount(1);
                } else if (evtParams[2] == 3) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u88C5\u5099<co=0000FF>\u300E<0>\u300F</co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), units[evtParams[3]].name));
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        baseCounts[evtParams[3]] += evtParams[4];
                    else
                        baseCounts[evtParams[3]]++;
                } else {
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[2] - 4] + "\t" + evtParams[3] / 10));
                    scoreTable.addScore(evtParams[2] - 4, evtParams[3]);
                }
            }
            break;

        case 46: // '.'
            slotData.values[6] = BitUtil.add(slotData.values[6], 1024);
            break;

        case 5: // '\005'
        case 8: // '\b'
        case 14: // '\016'
        case 16: // '\020'
        case 17: // '\021'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        default:
            break;

        case 10: // '\n'
        {
            int index = evtParams[1];
            // Items with flag 64 can be built repeatedly: each event adds 1 to tileValues, or
            // evtParams[2] when given.
            if (plots[index].hasFlag(64))
                if (evtParams.length <= 2)
                    tileValues[index]++;
                else
                    tileValues[index] += evtParams[2];
            // built is checked before markBuilt below, so only the first build of an item whose
            // rate is not 16 posts the message. Later builds of flag-64 items queue the same form
            // with buildTime 1 instead.
            if (plots[index].built == 0 && plots[index].rate != 16) {
                canvas = new EventForm(22);
                canvas.selectedItem2 = plots[index];
                queueMessage(canvas);
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u304C\u8A2D\u7F6E\u53EF\u80FD"), plots[index].name));
            } else if (plots[index].hasFlag(64) && plots[index].rate != 16) {
                canvas = new EventForm(22);
                canvas.selectedItem2 = plots[index];
                canvas.buildTime = 1;
                queueMessage(canvas);
            }
            plots[index].markBuilt();
            plots[index].changed = true;
            break;
        }

        case 11: // '\013'
            // Only the first discovery, while useCount is 0, marks the actor and posts the
            // message; the count rises on every event.
            if (equipment[evtParams[1]].useCount == 0) {
                equipment[evtParams[1]].markUsed();
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u767A\u898B\u3057\u307E\u3057\u305F"), equipment[evtParams[1]].name));
            }
            equipment[evtParams[1]].addCount(1);
            break;

        case 24: // '\030'
            canvas = new EventForm(64);
            queueMessage(canvas);
            break;

        case 40: // '('
            slotData.values[6] = BitUtil.add(slotData.values[6], 32);
            // The grid is rebuilt before getArea so the focus uses the rebuilt layout. Focus goes
            // only to the first non-null area.
            tileMap.rebuild();
            for (int i = 0; i < policies.length; i++) {
                if (policies[i] != null) {
                    farmScreen.focusOn(tileMap.getArea(i));
                    break;
                }
            }
            farmScreen.resetTimers();
            break;

        case 23: // '\027'
            farmScreen.resetTimers();
            // The index after slotData.values[1] is filled evtParams[2] times, wrapping at 12; for 11
            // that is (11 + 1 + 12) % 12 = 0. evtParams[1] is also the weatherNames index used in
            // the message.
            for (int i = 0; i < evtParams[2] + 0; i++)
                fillRow((slotData.values[1] + 1 + 12) % 12, evtParams[1]);

            canvas = EventForm.createSimple(StringUtil.format(TextUtil.convert("\u7FCC\u6708\u306E\u5929\u6C17\u304C\n<co=0,0,255><0></co>\u306B\u306A\u308A\u307E\u3057\u305F"), weatherNames[evtParams[1]]));
            queueMessage(canvas);
            break;

        case 37: // '%'
            projects[evtParams[1]].recordId = 1;
            // Bit 2048 is set whether or not topLevel is true, but the map objects are refreshed
            // only when it is.
            if (topLevel) {
                addMessage(0, StringUtil.format(TextUtil.convert("\u65b0\u3057\u3044\u4F9D\u983C\u304C\u8FFD\u52A0\u3055\u308C\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[1])));
                tileMap.updateObjects();
            }
            slotData.values[6] = BitUtil.add(slotData.values[6], 2048);
            break;

        case 25: // '\031'
            players[evtParams[1]].activate();
            // Only the first item with a matching buildingId is marked built; null slots are
            // skipped.
            for (int i = 0; i < plots.length; i++) {
                if (plots[i] == null)
                    continue;
                if (plots[i].buildingId == evtParams[1]) {
                    plots[i].markBuilt();
                    break;
                }
            }

            canvas = new EventForm(48);
            canvas.item = players[evtParams[1]];
            queueMessage(canvas);
            break;

        case 42: // '*'
            canvas = new EventForm(60);
            queueMessage(canvas);
            slotData.values[6] = BitUtil.add(slotData.values[6], 4096);
            break;

        case 39: // '\''
            slotData.values[6] = BitUtil.add(slotData.values[6], 16);
            break;

        case 31: // '\037'
            for (int i = 0; i < visitors.size(); i++) {
                UnitController action = (UnitController)visitors.elementAt(i);
                // Only controllers with mode2 3 are touched. Bit 512 records that a controller's
                // queue was cleared, so repeating this event never clears the same controller
                // twice.
                if (action.mode2 != 3)
                    continue;
                if (!BitUtil.isSet(action.statusFlags, 512)) {
                    action.clearQueue();
                    action.statusFlags = BitUtil.add(action.statusFlags, 512);
                }
            }

            break;

        case 29: // '\035'
        {
            UnitController action = null;
            // The first controller whose armor equals evtParams[2] is used. If there is none,
            // nothing is queued and null is returned.
            for (int i = 0; i < visitors.size(); i++) {
                UnitController candidate = (UnitController)visitors.elementAt(i);
                if (candidate.armor != evtParams[2])
                    continue;
                action = candidate;
                break;
            }

            if (action != null) {
                canvas = EventForm.fromTemplateRank(evtParams[1], action.owner3, pageName);
                queueMessage(canvas);
            }
            break;
        }

        case 30: // '\036'
            slotData.values[24] += evtParams[1];
            break;

        case 12: // '\f'
        case 13: // '\r'
            villagers[evtParams[1]].activate();
            // Flag 8 takes precedence over flag 4. Type 13 passes evtParams[2] as buildTime, while
            // type 12 keeps -1. The flag-4 message is posted even when topLevel is false.
            if (villagers[evtParams[1]].hasFlag(8)) {
                canvas = new EventForm(23);
                canvas.placementCursor = villagers[evtParams[1]];
                canvas.buildTime = -1;
                if (type == 13)
                    canvas.buildTime = evtParams[2];
                queueMessage(canvas);
                slotData.values[6] = BitUtil.add(slotData.values[6], 2);
            } else if (villagers[evtParams[1]].hasFlag(4)) {
                canvas = new EventForm(70);
                canvas.placementCursor = villagers[evtParams[1]];
                canvas.buildTime = -1;
                queueMessage(canvas);
                addMessage(0, StringUtil.format(TextUtil.convert("\u65B0\u3057\u3044\uFF7D\uFF80\uFF6F\uFF8C\u306E\u5FDC\u52DF\u304C\u3042\u308A\u307E\u3059"), villagers[evtParams[1]].getName()));
            }
            break;

        case 27: // '\033'
            missions[evtParams[1]].state = 1;
            if (topLevel && missions[evtParams[1]].hasFlag(16))
                addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\uFF7A\uFF9D\uFF83\uFF7D\uFF84\u3092\u767A\u898B\u3057\u307E\u3057\u305F"));
            slotData.values[6] = BitUtil.add(slotData.values[6], 4);
            break;

        case 43: // '+'
            slotData.values[28]++;
            break;

        case 49: // '1'
            facilities[evtParams[1]].setState(1);
            // The message appears only for index 60, and only after bit 8 of slotData.values[6] has
            // been set, as event 36 does.
            if (topLevel)
                if (BitUtil.isSet(slotData.values[6], 8) && evtParams[1] == 60)
                    addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\u6295\u8CC7\u304C\u5897\u3048\u307E\u3057\u305F"));
            break;

        case 48: // '0'
            slotData.values[6] = BitUtil.add(slotData.values[6], 2048);
            break;

        case 51: // '3'
            equipment[evtParams[1]].markUsed();
            equipment[evtParams[1]].ownedFlag = true;
            if (topLevel)
                addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\uFF71\uFF72\uFF83\uFF91\u304C\u4F5C\u6210\u3067\u304D\u307E\u3059"));
            break;

        case 52: // '4'
            if (events[evtParams[1]].groups.size() > 0) {
                int arr[] = (int[])events[evtParams[1]].groups.elementAt(0);
                // tiles is indexed by the second element first, then by the first.
                farmScreen.selectCell(tileMap.tiles[arr[1]][arr[0]]);
            }
            break;

        case 36: // '$'
            slotData.values[6] = BitUtil.add(slotData.values[6], 8);
            addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\u6295\u8CC7\u304C\u5897\u3048\u307E\u3057\u305F"));
            break;

        case 15: // '\017'
            // The counter is raised before the comparison, so an actor whose upkeep equals the new
            // value is marked in this same event. Actors with useCount 1 are skipped.
            slotData.values[19]++;
            for (int i = 0; i < equipment.length; i++) {
                if (equipment[i].useCount == 1)
                    continue;
                if (equipment[i].upkeep <= slotData.values[19])
                    equipment[i].markUsed();
            }

            break;

        case 18: // '\022'
            slotData.values[6] = BitUtil.add(slotData.values[6], 1);
            break;

        case 32: // ' '
            // evtParams[1] must be 0 or 1, giving 2 or 3.
            slotData.values[9] = indexes2[evtParams[1]];
            break;

        case 9: // '\t'
            equipment[evtParams[1]].addCount(1);
            break;

        case 50: // '2'
            updateLinkPositions();
            break;

        case 26: // '\032'
            events[evtParams[1]].setState(1);
            break;

        case 53: // '5'
            slotData.values[34] = evtParams[1];
            slotData.values[35] = evtParams[2];
            if (topLevel)
                addMessage(0, TextUtil.convert("\u3057\u3070\u3089\u304F\u89B3\u5149\u5BA2\u304C\u5897\u3048\u305D\u3046\u3067\u3059!!"));
            break;

        case 28: // '\034'
            stages[evtParams[1]].first = 1;
            if (topLevel)
                addMessage(0, StringUtil.format(TextUtil.convert("<co=0,0,255><0></co>\u3092\u767A\u898B\u3057\u307E\u3057\u305F"), stages[evtParams[1]].name));
            break;

        case 54: // '6'
            slotData.values[38] = 13;
            break;

        case 56: // '8'
            triggers[evtParams[1]].setPhase(1);
            canvas = new EventForm(29);
            canvas.buildTime = evtParams[1];
            queueMessage(canvas);
            break;
        }
        return canvas;
    }

    /**
     * Digits are grouped by threes from the right, and the sign is put back afterwards. -1234567
     * gives "-1,234,567", and 999 gives "999".
     */
    public static String formatNumber(long aValue) {
        boolean neg = aValue < 0L;
        if (neg)
            aValue = -aValue;
        String ret = "";
        String num = "" + aValue;
        int count = 0;
        for(int i = num.length() - 1; i >= 0; i--) {
            if (count > 0 && count % 3 == 0)
                ret = "," + ret;
            ret = num.charAt(i) + ret;
            count++;
        }

        if (neg)
            ret = "-" + ret;
        return ret;
    }

    /**
     * The first call creates and sets up the shared instance, and later calls return it unchanged.
     * A failure in ResourceManager.init is printed, and setup goes on.
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
            GameState gameState = instance;
            renderer = Renderer.getInstance();
            gameState.platform = IApplication.getProperty("microedition.platform");
            IApplication.getProperty("MIDlet-Jar-URL");
            PathUtil.init();
            try {
                ResourceManager.init();
            } catch(Exception e) {
                e.printStackTrace();
            }
            ResourceManager.addFolders(resourceFolders[1]);
            AssetLoader.setBasePath("farm");
            // placeholder key words, unpacked little-endian into the key bytes
            int arr[] = {
                0
            };
            // Each int supplies four key bytes, lowest byte first, so 0x11223344 gives 0x44, 0x33,
            // 0x22, 0x11.
            byte key[] = new byte[arr.length * 4];
            for(int i = 0; i < key.length; i++)
                key[i] = (byte)(arr[i / 4] >> (i % 4) * 8 & 0xff);

            Crypt.setKey(key);
            // placeholder table values
            Codec.setTable(new long[34]);
            GameHud.init();
            Image tmp_buf = null;
            Graphics g_tmp = null;
            try {
                tmp_buf = Image.create(4, 4);
                g_tmp = tmp_buf.getGraphics();
                g_tmp.setColor(Graphics.rgb(0, 0, 0));
                g_tmp.fillRect(0, 0, 4, 4);
                g_tmp.setBlend(1, 128, 128);
                g_tmp.setColor(Graphics.rgb(255, 255, 255));
                g_tmp.fillRect(0, 0, 4, 4);
                g_tmp.setBlend(0, 255, 0);
                // The scratch image and its graphics are disposed even if drawing throws; dirty is
                // cleared only when drawing completes.
                gameState.dirty = false;
            } finally {
                if (g_tmp != null)
                    g_tmp.dispose();
                if (tmp_buf != null)
                    tmp_buf.dispose();
            }
            gameState.bootForm = new BootForm();
            gameState.fontSet = new FontSet();
            gameState.farmScreen = new FarmScreen();
        }
        return instance;
    }

    private static void writeObjectList(OutputStream out, Vector v) throws IOException {
        // A null list is written as count -1, so a reader can tell it apart from an empty list,
        // which writes 0. Every element must be a UnitController.
        if (v == null) {
            StreamUtil.writeInt(out, -1);
        } else {
            StreamUtil.writeInt(out, v.size());
            for(int i = 0; i < v.size(); i++)
                ((UnitController)v.elementAt(i)).save(out);

        }
    }

    public static void writeIntTable(OutputStream out, IndexedList table) throws IOException {
        // This writer has no null marker, so table must be non-null. Each element must be an
        // int[], written as its length followed by its values.
        StreamUtil.writeInt(out, table.size);
        for(int i = 0; i < table.size; i++) {
            int arr[] = (int[])table.items[i];
            StreamUtil.writeInt(out, arr.length);
            for(int j = 0; j < arr.length; j++)
                StreamUtil.writeInt(out, arr[j]);

        }
    }

    // writes only the positive entries as (index byte, short value) pairs
    private static void writeSparseArray(OutputStream out, int v[]) throws IOException {
        // Null writes -1. Only positive entries count toward the size, so zeros and negatives are
        // left out. Each index is one byte and each value a short, so the layout holds for up to
        // 256 entries with values up to 32767.
        if (v == null) {
            StreamUtil.writeInt(out, -1);
        } else {
            int size = 0;
            for(int i = 0; i < v.length; i++) {
                if (v[i] > 0)
                    size++;
            }
            StreamUtil.writeInt(out, size);
            for(int i = 0; i < v.length; i++)
                if (v[i] > 0) {
                    out.write((byte)i);
                    StreamUtil.writeShort(out, (short)v[i]);
                }

        }
    }

    private static void writeIntMatrix(OutputStream out, int v[][]) throws IOException {
        if (v == null) {
            StreamUtil.writeInt(out, -1);
        } else {
            // Null writes -1. Otherwise the row count is written, then for each row its length as
            // an int and each entry as a short, so entries must fit in 16 bits.
            StreamUtil.writeInt(out, v.length);
            for(int i = 0; i < v.length; i++) {
                StreamUtil.writeInt(out, v[i].length);
                for(int j = 0; j < v[i].length; j++)
                    StreamUtil.writeShort(out, (short)v[i][j]);

            }

        }
    }

    /**
     * Queues a form on the frame loop after the screens already there, so the forms of one event
     * show in the order they were queued.
     */
    private void queueMessage(EventForm form) {
        FrameLoop.getInstance().push(form);
    }
}
