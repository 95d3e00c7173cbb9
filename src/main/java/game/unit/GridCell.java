/*
 * Models one placed object on the farm map at (posX, posY): its plot type and direction, a
 * construction countdown, a queue of short animated actions, and trigger links to nearby cells
 * that feed the bonus getters. propagate is the main entry after a change. It recomputes the
 * square-crop bonus and crop group size, re-runs linkTriggers on the cell and its neighbours, and
 * walks outward along chain triggers, queuing actions and game commands only for links that are
 * new. Each walk clears the static visited grid and bfsQueue on entry, so no walk may run inside
 * another. releaseLinks removes links together with their mirrored entries on partner cells. load
 * reads what save writes, and resolveLinks must run afterwards, once game.visitors is rebuilt, to
 * turn the stored indices back into units.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.GameState;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.IndexedList;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;
import game.model.Player;
import game.model.Plot;
import game.model.Trigger;
import game.model.Villager;

public final class GridCell {
    /**
     * Shared game state, fetched from GameState.getInstance by the first cell initialised and used
     * by every cell after that.
     */
    private static GameState game;
    /**
     * All 24 offsets up to two tiles away on each axis, excluding the centre, listed row by row
     * from dy -2 to dy 2 and left to right within a row.
     */
    public static final int[][] ringOffsets = {{-2, -2}, {-1, -2}, {0, -2}, {1, -2}, {2, -2}, {-2, -1}, {-1, -1}, {0, -1}, {1, -1}, {2, -1}, {-2, 0}, {-1, 0}, {1, 0}, {2, 0}, {-2, 1}, {-1, 1}, {0, 1}, {1, 1}, {2, 1}, {-2, 2}, {-1, 2}, {0, 2}, {1, 2}, {2, 2}};
    /**
     * Pending animated actions, each an int[] {kind, delay ticks, argument, elapsed ticks}.
     * tickActions advances only the head, and each queueAction method adds at most one entry of
     * its kind.
     */
    public IndexedList actionQueue;
    /**
     * Units tied to this cell. save writes them as indices into game.visitors, and resolveLinks
     * rebuilds the list from those indices after load.
     */
    public IndexedList linkedObjects;
    /**
     * Delayed actions laid out like actionQueue entries. tickTimedActions advances the head, and
     * totalTimedTicks estimates how long the whole list takes to play.
     */
    public IndexedList timedActions = new IndexedList();
    /**
     * Trigger links, each an int[] {trigger index, partner x, partner y, second partner x, second
     * partner y, cost percent, group id, parent group id}, with -1 for an unused partner or id.
     * The bonus getters scale trigger fields by the cost percent, so a field of 30 on a cost-50
     * link adds 15.
     */
    public IndexedList upgrades;
    /**
     * Kind of the action now playing, -1 for none. actionTicks counts up towards actionLimit,
     * after which tickBuild or setAction clears the kind.
     */
    public int actionKind;
    public int actionLimit;
    public int actionTicks;
    /**
     * Worker unit tied to this cell. Attaching one clears the current action.
     */
    public UnitController attachment;
    public int posX;
    public int posY;
    /**
     * Index into game.visitors read by load and turned into attachment by resolveLinks; -1 stands
     * for no attachment.
     */
    private int attachmentIndex;
    /**
     * Build ticks left and the total at the start. The cell counts as building while
     * buildRemaining is above 0, and getBuildStage derives the drawn stage from both values.
     */
    public int buildRemaining;
    public int buildTotal;
    private Plot type;
    /**
     * Visitor indices read by load, held only until resolveLinks converts them and sets this field
     * to null.
     */
    private int[] linkedIndices;
    public int ordinal;
    private int direction;
    /**
     * Bit flags saved and restored as one int. tickBuild clears 8 from them through
     * BitUtil.clearBit when construction ends.
     */
    public int flags;
    /**
     * Scratch marks for the map walks, indexed [y][x][layer] over 31 rows of 30 columns. Layer 0
     * marks a cell as expanded, and layer 1 holds the step count in propagate. Each walk clears
     * the layers it uses before it starts.
     */
    private static int[][][] visited = new int[31][30][2];
    /**
     * A ring buffer of (x, y) pairs, one per map cell. bfsHead is the next entry to read and
     * bfsCount is the number of entries waiting.
     */
    private static int[][] bfsQueue = new int[31 * 30][2];
    private static int bfsCount = 0;
    private static int bfsHead = 0;

    /**
     * Places the cell at (0, 0); load later reads the real position.
     */
    public GridCell() {
        initialize(0, 0);
    }

    public GridCell(int x, int y) {
        initialize(x, y);
    }

    /**
     * Queues the action checkSquareBonus uses (kind 18, which tickActions plays for 64 ticks)
     * unless one is already queued.
     */
    private void queueAction18() {
        if (!hasAction(18)) {
            actionQueue.add(new int[]{18, 0, 0, 0});
        }
    }

    /**
     * Estimates the ticks until every timed action has played. Each entry counts its remaining
     * delay plus 60 minus its elapsed ticks, so an entry with delay 10 and 5 ticks played adds 10
     * + 55 = 65. propagate uses the total to start new effects after earlier ones.
     */
    private int totalTimedTicks() {
        int total = 0;
        for (int i = 0; i < timedActions.size; i++) {
            int[] ta = (int[])timedActions.items[i];
            total += ta[1];
            total += 60 - ta[3];
        }
        return total;
    }

    // Next link group id from the saved counter; 0 is never handed out.
    private static int nextUniqueId() {
        int id = -1;
        // Returns -1 when no save slot is loaded. Otherwise it returns the counter and then
        // advances it modulo Integer.MAX_VALUE. A counter of Integer.MAX_VALUE - 1 is returned as
        // is, wraps to 0, and is bumped again, so the next call gets 1.
        if (game.slotData != null) {
            id = game.slotData.values[49];
            game.slotData.values[49] = (game.slotData.values[49] + 1) % Integer.MAX_VALUE;
            if (game.slotData.values[49] == 0) {
                game.slotData.values[49] = (game.slotData.values[49] + 1) % Integer.MAX_VALUE;
            }
        }
        return id;
    }

    /**
     * For every trigger whose conditions this cell and nearby cells fill together, builds links
     * between them. Returns how many triggers fired. Returns 0 without a plot type or while the
     * tile's lockedArea is not -1. The search reaches 2 tiles for rate 21 plots and 1 tile
     * otherwise.
     */
    private int linkTriggers(boolean apply, boolean includeBuff, boolean includeDebuff) {
        Plot plotDef = getTypeEntry();
        if (plotDef == null) {
            return 0;
        }
        if (getTile().lockedArea != -1) {
            return 0;
        }
        int range = 1;
        if (plotDef.rate == 21) {
            range = 2;
        }
        // Cells in the map region around this one, reached with the range chosen above, are the
        // candidates for every trigger below.
        IndexedList candidates = game.collectRegion(posX, posY, range, plotDef);
        // One member list per trigger condition slot, refilled for each trigger.
        Vector[] groups = new Vector[]{new Vector(), new Vector(), new Vector()};
        int triggersFired = 0;
        for (int i = 0; i < game.triggers.length; i++) {
            if (game.triggers[i] != null) {
                Trigger trg = game.triggers[i];
                // Triggers with flag 8 never form links in this search.
                if (!trg.hasFlag(8)) {
                    int matchIdx = trg.findFirstMatch(plotDef);
                    // matchIdx is the slot this cell fills. A three-condition trigger with
                    // priority 0 fires here only when this cell fills slot 2.
                    if (matchIdx != -1 && (trg.priority != 0 || (trg.conditions.length != 3 || matchIdx == 2))) {
                        for (int k = 0; k < groups.length; k++) {
                            groups[k].removeAllElements();
                        }
                        groups[matchIdx].addElement(this);
                        for (int j = 0; j < candidates.size; j++) {
                            GridCell cand = (GridCell)candidates.items[j];
                            if (cand != this && cand.getTile().lockedArea == -1) {
                                // gIdx is the candidate's own slot. The code below may move the
                                // candidate to another slot or drop it.
                                int gIdx = trg.findFirstMatch(cand.type);
                                if (gIdx != -1) {
                                    // A candidate that fills the same slot as this cell is moved
                                    // to another slot. Any member of a different type lets
                                    // findMatchExcept choose one, and under flag 32 a member of
                                    // the same type does too. If neither finds a slot the
                                    // candidate is skipped, so a same-type neighbour in the same
                                    // slot joins only under flag 32.
                                    if (gIdx == matchIdx) {
                                        int alt = -1;
                                        int k = 0;
                                        while (true) {
                                            if (k >= groups[matchIdx].size()) {
                                                gIdx = alt;
                                                break;
                                            }
                                            GridCell existing = (GridCell)groups[matchIdx].elementAt(k);
                                            if (existing.type != cand.type) {
                                                alt = trg.findMatchExcept(cand.type, matchIdx);
                                                if (alt != -1) {
                                                    gIdx = alt;
                                                    break;
                                                }
                                            } else if (trg.hasFlag(32)) {
                                                gIdx = trg.findMatchExcept(cand.type, matchIdx);
                                                if (gIdx != -1) {
                                                    break;
                                                }
                                            }
                                            k++;
                                        }
                                        if (gIdx == -1) {
                                            continue;
                                        }
                                    } else if (trg.conditions.length == 3) {
                                        if (groups[gIdx].size() != 0) {
                                            boolean dup = false;
                                            for (int k = 0; k < groups[gIdx].size(); k++) {
                                                GridCell other = (GridCell)groups[gIdx].elementAt(k);
                                                if (other.type == cand.type) {
                                                    dup = true;
                                                    break;
                                                }
                                            }
                                            if (dup) {
                                                continue;
                                            }
                                            int newGroup = trg.findMatchExcluding(cand.type, matchIdx, gIdx);
                                            if (newGroup != -1) {
                                                gIdx = newGroup;
                                            }
                                        }
                                    }
                                    groups[gIdx].addElement(cand);
                                }
                            }
                        }
                        // The trigger fires only when each of its condition slots has at least one
                        // member.
                        if (trg.conditions.length == 2) {
                            if (groups[0].size() == 0 || groups[1].size() == 0) {
                                continue;
                            }
                        } else if (trg.conditions.length == 3 && (groups[0].size() == 0 || groups[1].size() == 0 || groups[2].size() == 0)) {
                            continue;
                        }
                        triggersFired++;
                        // All links made by this firing share one group id, which releaseLinks
                        // later uses to match and cascade removals.
                        int groupId = nextUniqueId();
                        for (int k = 0; k < trg.conditions.length; k++) {
                            for (int m = 0; m < groups[k].size(); m++) {
                                GridCell gc = (GridCell)groups[k].elementAt(m);
                                // With effectsAllowed 0 the link is still stored, but its animation and
                                // upgrade are suppressed. Trigger flag 32 always allows them.
                                int effectsAllowed = 1;
                                if (!includeBuff && trg.hasFlag(2)) {
                                    effectsAllowed = 0;
                                }
                                if (!includeDebuff && trg.hasFlag(4)) {
                                    effectsAllowed = 0;
                                }
                                if (trg.hasFlag(32)) {
                                    effectsAllowed = 1;
                                }
                                // Two-condition trigger: each member gets one link to every member
                                // of each other slot. With 2 members in slot 0 and 3 in slot 1,
                                // each slot-0 member stores 3 links and each slot-1 member stores
                                // 2.
                                if (trg.conditions.length == 2) {
                                    for (int partnerSlot = 0; partnerSlot < groups.length; partnerSlot++) {
                                        if (partnerSlot != k) {
                                            for (int partnerIdx = 0; partnerIdx < groups[partnerSlot].size(); partnerIdx++) {
                                                GridCell partner = (GridCell)groups[partnerSlot].elementAt(partnerIdx);
                                                if (partner.type != null) {
                                                    int px = partner.posX;
                                                    int py = partner.posY;
                                                    if (gc != partner) {
                                                        // cost is the percent the bonus getters apply later.
                                                        // It is 100 by default and 0 when a flag-2 or flag-4
                                                        // trigger meets a member without the matching type
                                                        // flag (32768 or 0x200000), so that link is stored
                                                        // but scales to nothing.
                                                        int cost = 100;
                                                        if (trg.hasFlag(2) && !gc.hasTypeFlag(32768)) {
                                                            cost = 0;
                                                        }
                                                        if (trg.hasFlag(4) && !gc.hasTypeFlag(0x200000)) {
                                                            cost = 0;
                                                        }
                                                        // addLinkIfNew runs first, so the link is stored
                                                        // even during a batch update. The animation, the
                                                        // stat actions and the discovery step follow only
                                                        // for a new link, with apply set, effects allowed
                                                        // and no batch update running.
                                                        if (gc.addLinkIfNew(i, px, py, -1, -1, cost, groupId, -1) && effectsAllowed != 0 && apply && !game.tileMap.batchUpdate) {
                                                            // Under flag 16, a member that carries the trigger's
                                                            // matching type flag gets action 1 with the trigger
                                                            // index. Every other member gets the plain action
                                                            // 17.
                                                            boolean queueWithTrigger = false;
                                                            if (trg.hasFlag(16)) {
                                                                if (trg.hasFlag(2) && gc.hasTypeFlag(32768)) {
                                                                    queueWithTrigger = true;
                                                                } else if (trg.hasFlag(4) && gc.hasTypeFlag(0x200000)) {
                                                                    queueWithTrigger = true;
                                                                }
                                                            }
                                                            if (queueWithTrigger) {
                                                                gc.queueAction1(i);
                                                            } else {
                                                                gc.queueAction17(0);
                                                            }
                                                            // applyUpgrade queues the trigger's stat actions
                                                            // only on members that carry the matching type flag.
                                                            // A second call for the same member adds nothing,
                                                            // since each kind is queued once and the phase is
                                                            // already 1.
                                                            if (trg.hasFlag(2) && gc.hasTypeFlag(32768)) {
                                                                gc.applyUpgrade(trg);
                                                            }
                                                            if (trg.hasFlag(4) && gc.hasTypeFlag(0x200000)) {
                                                                gc.applyUpgrade(trg);
                                                            }
                                                            // A flag-32 trigger counts as discovered on its
                                                            // first new link. While its phase is not 1, the
                                                            // message is posted (flag 16 only), and setPhase(1)
                                                            // keeps that from happening again.
                                                            if (trg.hasFlag(32) && trg.phase != 1) {
                                                                if (trg.hasFlag(16)) {
                                                                    game.addMessage(0, TextUtil.convert("\u65b0\u3057\u3044\uff7d\uff8e\uff9f\uff6f\uff84\u3092\u767a\u898b\u3057\u307e\u3057\u305f!!"));
                                                                }
                                                                trg.setPhase(1);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Three-condition trigger: each member gets a link for every
                                    // pair taken from the two other slots, storing both partners.
                                    // With slot sizes 1, 2 and 2, the single slot-0 member gets 4
                                    // links.
                                    for (int partnerSlot = 0; partnerSlot < groups.length; partnerSlot++) {
                                        if (partnerSlot != k) {
                                            for (int partnerIdx = 0; partnerIdx < groups[partnerSlot].size(); partnerIdx++) {
                                                GridCell partner = (GridCell)groups[partnerSlot].elementAt(partnerIdx);
                                                int px = partner.posX;
                                                int py = partner.posY;
                                                if (gc != partner) {
                                                    for (int thirdSlot = 0; thirdSlot < groups.length; thirdSlot++) {
                                                        if (thirdSlot != partnerSlot && thirdSlot != k) {
                                                            for (int thirdIdx = 0; thirdIdx < groups[thirdSlot].size(); thirdIdx++) {
                                                                GridCell thirdPartner = (GridCell)groups[thirdSlot].elementAt(thirdIdx);
                                                                int thirdX = thirdPartner.posX;
                                                                int thirdY = thirdPartner.posY;
                                                                if (gc != thirdPartner && partner != thirdPartner) {
                                                                    int cost = 100;
                                                                    if (trg.hasFlag(2) && !gc.hasTypeFlag(32768)) {
                                                                        cost = 0;
                                                                    }
                                                                    if (trg.hasFlag(4) && !gc.hasTypeFlag(0x200000)) {
                                                                        cost = 0;
                                                                    }
                                                                    // The same pair reached with the two slots swapped
                                                                    // is refused by addLinkIfNew, so each pair is stored
                                                                    // and animated once per member.
                                                                    if (gc.addLinkIfNew(i, px, py, thirdX, thirdY, cost, groupId, -1) && effectsAllowed != 0 && apply && !game.tileMap.batchUpdate) {
                                                                        boolean queueWithTrigger = false;
                                                                        if (trg.hasFlag(16)) {
                                                                            if (trg.hasFlag(2) && gc.hasTypeFlag(32768)) {
                                                                                queueWithTrigger = true;
                                                                            } else if (trg.hasFlag(4) && gc.hasTypeFlag(0x200000)) {
                                                                                queueWithTrigger = true;
                                                                            }
                                                                        }
                                                                        if (queueWithTrigger) {
                                                                            gc.queueAction1(i);
                                                                        } else {
                                                                            gc.queueAction17(0);
                                                                        }
                                                                        if (trg.hasFlag(2) && gc.hasTypeFlag(32768)) {
                                                                            gc.applyUpgrade(trg);
                                                                        }
                                                                        if (trg.hasFlag(4) && gc.hasTypeFlag(0x200000)) {
                                                                            gc.applyUpgrade(trg);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (game.tileMap.batchUpdate) {
        }
        return triggersFired;
    }

    /**
     * Removes links from this cell together with their counterparts on other cells. With trgType
     * -1 every link here is dropped. Otherwise only links for that trigger that point at (px, py)
     * are dropped, and only when groupId matches slot 6 or 7, or parentGroupId matches slot 7. A group
     * id of -1 never matches.
     */
    private void releaseLinks(int trgType, int px, int py, int groupId, int parentGroupId) {
        // Collects the removed entries. Once the local removal is done, each of them is undone on
        // its partner cells.
        Vector toRemove = new Vector();
        if (trgType == -1) {
            // Iterates backwards so removeAt does not skip the entry after a removed one. Entries
            // shorter than 7 values are kept.
            for (int i = upgrades.size - 1; i >= 0; i--) {
                int[] lk = (int[])upgrades.items[i];
                if (lk.length >= 7) {
                    if (lk[1] != -1 && lk[2] != -1) {
                        toRemove.addElement(lk);
                    }
                    if (lk[3] != -1 && lk[4] != -1) {
                        toRemove.addElement(lk);
                    }
                    upgrades.removeAt(i);
                }
            }
        } else {
            // An entry matches when it names the trigger, has (px, py) as its first or second
            // partner, and its group or parent id fits the ids given.
            for (int i = upgrades.size - 1; i >= 0; i--) {
                int[] lk = (int[])upgrades.items[i];
                if (lk.length >= 7) {
                    if (lk[0] == trgType && lk[1] == px && lk[2] == py && ((groupId != -1 && lk[6] == groupId) || (groupId != -1 && lk[7] == groupId) || (lk[7] == parentGroupId && parentGroupId != -1))) {
                        toRemove.addElement(lk);
                        upgrades.removeAt(i);
                    }
                    if (lk[0] == trgType && lk[3] == px && lk[4] == py && ((groupId != -1 && lk[6] == groupId) || (groupId != -1 && lk[7] == groupId) || (lk[7] == parentGroupId && parentGroupId != -1))) {
                        toRemove.addElement(lk);
                        upgrades.removeAt(i);
                    }
                }
            }
            // Cascade step: links whose parent id (slot 7) equals the group id of a removed link
            // are dropped too. toRemove grows inside this loop, so the cascade follows chains of
            // parents within this cell.
            for (int i = 0; i < toRemove.size(); i++) {
                int[] lk = (int[])toRemove.elementAt(i);
                if (lk.length >= 7) {
                    for (int j = upgrades.size - 1; j >= 0; j--) {
                        int[] other = (int[])upgrades.items[j];
                        if (other.length >= 7 && lk[6] == other[7]) {
                            toRemove.addElement(other);
                            upgrades.removeAt(j);
                        }
                    }
                }
            }
        }
        // Each removed link is undone on the cells it names, which drop their entries that point
        // back at this cell with the same ids. Tiles are indexed [y][x], so the y value comes
        // first.
        for (int i = 0; i < toRemove.size(); i++) {
            int[] lk = (int[])toRemove.elementAt(i);
            if (lk.length >= 7) {
                if (lk[1] != -1 && lk[2] != -1) {
                    game.tileMap.tiles[lk[2]][lk[1]].getUnit().releaseLinks(lk[0], posX, posY, lk[6], lk[7]);
                }
                if (lk[3] != -1 && lk[4] != -1) {
                    game.tileMap.tiles[lk[4]][lk[3]].getUnit().releaseLinks(lk[0], posX, posY, lk[6], lk[7]);
                }
            }
        }
    }

    /**
     * Queues one stat action per nonzero trigger field, each kind at most once: minLevel 4,
     * maxLevel 5, delay 6, chance 9, repeat 8, amount 7, threshold 13, dayStart 14, dayEnd 15,
     * startHour 16. The field value goes in the argument slot, and tickActions sets how long each
     * kind plays.
     */
    private void applyUpgrade(Trigger trg) {
        if (trg.minLevel != 0 && !hasAction(4)) {
            this.actionQueue.add(new int[]{4, 0, trg.minLevel, 0});
        }
        if (trg.maxLevel != 0 && !hasAction(5)) {
            this.actionQueue.add(new int[]{5, 0, trg.maxLevel, 0});
        }
        if (trg.delay != 0 && !hasAction(6)) {
            this.actionQueue.add(new int[]{6, 0, trg.delay, 0});
        }
        if (trg.chance != 0 && !hasAction(9)) {
            this.actionQueue.add(new int[]{9, 0, trg.chance, 0});
        }
        if (trg.repeat != 0 && !hasAction(8)) {
            this.actionQueue.add(new int[]{8, 0, trg.repeat, 0});
        }
        if (trg.amount != 0 && !hasAction(7)) {
            this.actionQueue.add(new int[]{7, 0, trg.amount, 0});
        }
        if (trg.threshold != 0 && !hasAction(13)) {
            this.actionQueue.add(new int[]{13, 0, trg.threshold, 0});
        }
        if (trg.dayStart != 0 && !hasAction(14)) {
            this.actionQueue.add(new int[]{14, 0, trg.dayStart, 0});
        }
        if (trg.dayEnd != 0 && !hasAction(15)) {
            this.actionQueue.add(new int[]{15, 0, trg.dayEnd, 0});
        }
        if (trg.startHour != 0 && !hasAction(16)) {
            this.actionQueue.add(new int[]{16, 0, trg.startHour, 0});
        }
        // Kind 22 carries the reward index. Because of the hasAction check, only the first nonzero
        // reward is queued.
        for (int i = 0; i < trg.rewards.length; i++) {
            if (trg.rewards[i] != 0 && !hasAction(22)) {
                this.actionQueue.add(new int[]{22, 0, i, 0});
            }
        }
        // The first application marks the trigger discovered, posting the message once for flag-16
        // triggers.
        if (trg.phase != 1) {
            if (trg.hasFlag(16)) {
                game.addMessage(0, TextUtil.convert("\u65b0\u3057\u3044\uff7d\uff8e\uff9f\uff6f\uff84\u3092\u767a\u898b\u3057\u307e\u3057\u305f!!"));
            }
            trg.setPhase(1);
        }
    }

    /**
     * Stores a link and returns true, unless a link already exists for the same trigger with the
     * same two partners in either order. Callers play effects only on true. Cost and ids are not
     * compared, so an existing link keeps its old values.
     */
    private boolean addLinkIfNew(int trgType, int px, int py, int px2, int py2, int cost, int groupId, int parentGroupId) {
        boolean alreadyExists = false;
        for (int i = 0; i < upgrades.size; i++) {
            int[] lk = (int[])upgrades.items[i];
            if (lk[0] == trgType && lk[1] == px && lk[2] == py && lk[3] == px2 && lk[4] == py2) {
                alreadyExists = true;
                break;
            }
            if (lk[0] == trgType && lk[1] == px2 && lk[2] == py2 && lk[3] == px && lk[4] == py) {
                alreadyExists = true;
                break;
            }
        }
        if (alreadyExists) {
            return false;
        }
        upgrades.add(new int[]{trgType, px, py, px2, py2, cost, groupId, parentGroupId});
        return true;
    }

    /**
     * Sets the position and creates fresh unit, link and action lists; timedActions gets its list
     * from the field initialiser.
     */
    private void initialize(int x, int y) {
        if (game == null) {
            game = GameState.getInstance();
        }
        posX = x;
        posY = y;
        linkedObjects = new IndexedList();
        upgrades = new IndexedList();
        actionQueue = new IndexedList();
    }

    /**
     * The new action replaces the current one only if compareRank allows it. An expired action
     * is cleared first so it can never block a new one. Ticks restart from 0 on replacement.
     */
    private void setAction(int actionType, int duration) {
        if (actionTicks >= actionLimit) {
            actionKind = -1;
        }
        if (GameState.compareRank(actionType, actionKind)) {
            actionKind = actionType;
            actionLimit = duration;
            actionTicks = 0;
        }
    }

    /**
     * Adds a kind-20 entry to timedActions, not to actionQueue, with arg as its delay.
     * tickTimedActions drops it on the first tick after that delay runs out.
     */
    private void queueAction20(int arg) {
        boolean found = false;
        for (int i = 0; i < timedActions.size; i++) {
            if (((int[])timedActions.items[i])[0] == 20) {
                found = true;
                break;
            }
        }
        if (!found && !found) {
            timedActions.add(new int[]{20, arg, 0, 0});
        }
    }

    /**
     * arg becomes the delay before the animation starts. updateAdjacent passes 10 per tile of
     * distance, so farther plots animate later.
     */
    private void queueAction17(int arg) {
        if (!hasAction(17)) {
            actionQueue.add(new int[]{17, arg, 0, 0});
        }
    }

    /**
     * arg goes in the argument slot; linkTriggers and propagate pass the trigger index.
     */
    private void queueAction1(int arg) {
        if (!hasAction(1)) {
            actionQueue.add(new int[]{1, 0, arg, 0});
        }
    }

    /**
     * Looks only at actionQueue; timedActions is not checked.
     */
    private boolean hasAction(int actionType) {
        boolean found = false;
        for (int i = 0; i < actionQueue.size; i++) {
            if (((int[])actionQueue.items[i])[0] == actionType) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Sums dayStart over the links, each scaled by its cost percent and rounded down but raised to
     * 1 when the cost is positive. dayStart 3 at cost 20 gives 60 / 100 = 0, raised to 1, while a
     * cost-0 link adds nothing. Each link's trigger index must name a non-null trigger.
     */
    public final int sumQBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.dayStart > 0) {
                int bonus = t.dayStart * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        return sum;
    }

    /**
     * Same scaling as sumQBonus, applied to the triggers' dayEnd.
     */
    public final int sumRBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.dayEnd > 0) {
                int bonus = t.dayEnd * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        return sum;
    }

    /**
     * Same scaling as sumQBonus, applied to startHour.
     */
    public final int sumSBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.startHour > 0) {
                int bonus = t.startHour * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        return sum;
    }

    /**
     * Same scaling as sumQBonus, applied to count.
     */
    public final int sumXBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.count > 0) {
                int bonus = t.count * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        return sum;
    }

    /**
     * Plot capacity plus chance bonuses scaled as in sumQBonus. The bonus sum is capped at 999 and
     * the total at 100, so capacity 90 with two cost-100 links of chance 10 gives 90 + 20 = 110,
     * returned as 100.
     */
    public final int sumLBonus() {
        int base = type != null ? type.getCapacity() : 0;
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.chance > 0) {
                int bonus = t.chance * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        if (sum > 999) {
            sum = 999;
        }
        int total = base + sum;
        if (total > 100) {
            total = 100;
        }
        return total;
    }

    /**
     * Scaled repeat bonuses with no base value, capped at 200.
     */
    public final int sumMBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.repeat > 0) {
                int bonus = t.repeat * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        if (sum > 200) {
            sum = 200;
        }
        int total = 0 + sum;
        if (total > 200) {
            total = 200;
        }
        return total;
    }

    /**
     * Adds each linked trigger's cooldown unscaled, so cost-0 links count in full.
     */
    public final int sumNBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            sum += t.cooldown;
        }
        return sum;
    }

    /**
     * Adds endHour per link, only in season 0 and unscaled.
     */
    public final int sumTBonus() {
        int sum = 0;
        if (game.phase() == 0) {
            for (int i = 0; i < upgrades.size; i++) {
                int[] upgrade = (int[])upgrades.items[i];
                Trigger t = game.triggers[upgrade[0]];
                sum += t.endHour;
            }
        }
        return sum;
    }

    /**
     * Like sumTBonus, but for phase 1 and the triggers' season values.
     */
    public final int sumUBonus() {
        int sum = 0;
        if (game.phase() == 1) {
            for (int i = 0; i < upgrades.size; i++) {
                int[] upgrade = (int[])upgrades.items[i];
                Trigger t = game.triggers[upgrade[0]];
                sum += t.season;
            }
        }
        return sum;
    }

    /**
     * Like sumTBonus, but for phase 2 and the triggers' weather values.
     */
    public final int sumVBonus() {
        int sum = 0;
        if (game.phase() == 2) {
            for (int i = 0; i < upgrades.size; i++) {
                int[] upgrade = (int[])upgrades.items[i];
                Trigger t = game.triggers[upgrade[0]];
                sum += t.weather;
            }
        }
        return sum;
    }

    /**
     * Like sumTBonus, but for phase 3 and the triggers' target values.
     */
    public final int sumWBonus() {
        int sum = 0;
        if (game.phase() == 3) {
            for (int i = 0; i < upgrades.size; i++) {
                int[] upgrade = (int[])upgrades.items[i];
                Trigger t = game.triggers[upgrade[0]];
                sum += t.target;
            }
        }
        return sum;
    }

    /**
     * Scaled amount bonuses, with the floor of 1 applied to every link whose trigger has amount
     * above 0.
     */
    public final int sumOBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.amount > 0) {
                int bonus = t.amount * upgrade[5] / 100;
                // Amount 5 on a cost-0 link gives 0 here and is raised to 1.
                if (bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        return sum;
    }

    /**
     * Empty without a type; otherwise the plot name, then the ordinal filled into the <0>
     * placeholder of a converted template.
     */
    public final String describe() {
        if (type == null) {
            return "";
        }
        return type.name + " " + StringUtil.format(TextUtil.convert("\u305d\u306e<0>"), String.valueOf(ordinal));
    }

    /**
     * Tiles are indexed [y][x].
     */
    public final Cell getTile() {
        return game.tileMap.tiles[posY][posX];
    }

    /**
     * Full rebuild with effects shown: drops every link and square bonus, then recomputes them.
     */
    public final void refresh() {
        refreshAll(true);
    }

    /**
     * Recomputes links around this cell with effects shown, keeping existing links and letting
     * flag-2 and flag-4 triggers animate.
     */
    public final void refreshNeighbors() {
        propagate(true, false, true, true);
    }

    /**
     * Returns the crop units, start included, reachable through dirOffsetsB steps over cells
     * growing the same crop type. Returns an empty list without a plot type, while moving, while
     * building, or without a crop. It resets visited layer 0, so it must not run inside another
     * walk.
     */
    public final Vector collectConnected() {
        Vector members = new Vector();
        Plot checkType = this.getTypeEntry();
        if (checkType == null) {
            return members;
        }
        if (getTile().lockedArea != -1) {
            return members;
        }
        if (this.isBuilding()) {
            return members;
        }
        // Neighbours join when their FarmPlot has the same player as this cell's plot.
        FarmPlot startUnit = getTile().farmPlot;
        if (startUnit == null) {
            return members;
        }
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++) {
                visited[i][j][0] = 0;
            }
        }
        members.addElement(startUnit);
        // Breadth-first walk over neighbouring plots of the same crop.
        bfsCount = 1;
        bfsHead = 0;
        bfsQueue[bfsHead][0] = posX;
        bfsQueue[bfsHead][1] = posY;
        while (bfsCount > 0) {
            int cx = bfsQueue[bfsHead][0];
            int cy = bfsQueue[bfsHead][1];
            --bfsCount;
            bfsHead = (bfsHead + 1) % bfsQueue.length;
            // A cell can be queued more than once, because cells are marked only after they are
            // expanded; later copies are skipped here.
            if (visited[cy][cx][0] == 1) continue;
            for (int d = 0; d < GameState.dirOffsetsB.length; ++d) {
                int nx = cx + GameState.dirOffsetsB[d][0];
                int ny = cy + GameState.dirOffsetsB[d][1];
                if (!game.tileMap.isValidCoord(nx, ny)) continue;
                GridCell nb = game.tileMap.tiles[ny][nx].getUnit();
                if (nb == null) continue;
                FarmPlot nbUnit = nb.getTile().farmPlot;
                if (nbUnit == null || nbUnit.player != startUnit.player || visited[ny][nx][0] == 1) continue;
                if (!members.contains(nbUnit)) {
                    members.addElement(nbUnit);
                }
                // Appends at the tail of the ring buffer.
                int slot = (bfsHead + bfsCount) % bfsQueue.length;
                bfsQueue[slot][0] = nx;
                bfsQueue[slot][1] = ny;
                bfsCount = (bfsCount + 1) % bfsQueue.length;
            }
            visited[cy][cx][0] = 1;
        }
        return members;
    }

    /**
     * Scans game.visitors in order, so the earliest qualifying unit wins; returns null when none
     * qualifies.
     */
    public final UnitController findOwnerUnit() {
        for (int i = 0; i < game.visitors.size(); i++) {
            UnitController u = (UnitController)game.visitors.elementAt(i);
            // Returns the first unit in mode 0 or 5 whose homeCell is this cell.
            if (u.mode != 0 && u.mode != 5 || u.homeCell != this) continue;
            return u;
        }
        return null;
    }

    public final FarmPlot getOccupant() {
        return getTile().farmPlot;
    }

    /**
     * Notifies the game about this cell when a project whose cost is workerCount with recordId 1
     * appears before any such project that is finished. A workerCount of -1 skips the check.
     */
    public final void checkUnlock() {
        Plot plotDef = this.type;
        if (plotDef == null) {
            return;
        }
        if (plotDef.workerCount == -1) {
            return;
        }
        int hasUnfinished = 0;
        // Projects are scanned in order, and a finished match stops the scan, so only unfinished
        // matches listed before it count. [unfinished, finished] queues the icon; [finished,
        // unfinished] does not.
        for (int i = 0; i < game.projects.length; i++) {
            if (game.projects[i] == null || game.projects[i].cost != plotDef.workerCount || game.projects[i].recordId != 1) continue;
            if (game.projects[i].finished) {
                break;
            }
            hasUnfinished = 1;
        }
        if (hasUnfinished != 0) {
            game.queueWorkerIcon(posX, posY);
        }
    }

    /**
     * Share of work done as a percent, mapped to stages 0 to 2 in steps of 34. With buildTotal 10
     * and 3 left the percent is 70 and the stage 2, while 33 percent is stage 0. buildTotal must
     * be nonzero, since it is the divisor.
     */
    public final int getBuildStage() {
        int pct = (buildTotal - buildRemaining) * 100 / buildTotal;
        int stage = pct / 34;
        if (stage > 2) {
            stage = 2;
        }
        return stage;
    }

    /**
     * The renderer is invalidated only when the direction actually changes.
     */
    public final void setDirection(int value) {
        if (direction != value) {
            game.mapRenderer.invalidate();
        }
        direction = value;
    }

    /**
     * An index of -1 or one past the plot table clears the type. Nothing happens when both type
     * and direction are unchanged; otherwise the current action is dropped.
     */
    public final void setType(int typeIndex, int dir) {
        Plot newType = null;
        if (typeIndex != -1 && typeIndex < GridCell.game.plots.length) {
            newType = GridCell.game.plots[typeIndex];
        }
        boolean changed = false;
        if (newType != type) {
            changed = true;
        }
        if (dir != direction) {
            changed = true;
        }
        if (!changed) {
            return;
        }
        type = newType;
        direction = dir;
        actionKind = -1;
        // The plot passPlot returns for the new type has its turns counter raised when its
        // maxWeeds is -1.
        Plot resolved = GameState.passPlot(newType);
        if (resolved.maxWeeds == -1) {
            resolved.turns++;
        }
        // Redraw and type counts are refreshed only outside batch updates and while the map is
        // enabled.
        if (!game.tileMap.batchUpdate && game.tileMap.enabled) {
            game.mapRenderer.invalidate();
            game.tileMap.updateTypeCounts();
        }
    }

    /**
     * Clears the current action when a unit is attached; detaching leaves the action as it is.
     */
    public final void setAttachment(UnitController unit) {
        attachment = unit;
        if (unit != null) {
            actionKind = -1;
        }
    }

    /**
     * Reads fields in the order save writes them. The link layout depends on slotData.values[20],
     * so slot data must be loaded before any cell. linkedIndices and attachmentIndex wait for
     * resolveLinks.
     */
    public final void load(InputStream in) throws IOException {
        int rawType = StreamUtil.readShort(in);
        direction = StreamUtil.readBytes(in, 1)[0];
        ordinal = StreamUtil.readInt(in);
        buildRemaining = StreamUtil.readShort(in);
        buildTotal = StreamUtil.readShort(in);
        posX = StreamUtil.readBytes(in, 1)[0];
        posY = StreamUtil.readBytes(in, 1)[0];
        int linkCount = StreamUtil.readBytes(in, 1)[0];
        // direction is assigned just before, so this call reacts only to a type change. The
        // actionKind it may reset is overwritten by the later read.
        setType(rawType, direction);
        // A negative link count gives an empty index list.
        if (linkCount >= 0) {
            linkedIndices = new int[linkCount];
            for (int i = 0; i < linkedIndices.length; i++) {
                linkedIndices[i] = StreamUtil.readShort(in);
            }
        } else {
            linkedIndices = new int[0];
        }
        attachmentIndex = StreamUtil.readShort(in);
        upgrades = new IndexedList();
        // Format 0 stores each link value in one byte. Format 1 stores the first six values as
        // shorts and the two ids as ints. Format 2 or higher stores no links.
        if (game.slotData.values[20] < 2) {
            int upgradeCount = StreamUtil.readBytes(in, 1)[0];
            for (int i = 0; i < upgradeCount; i++) {
                int entryLength = StreamUtil.readBytes(in, 1)[0];
                int[] entry = new int[entryLength];
                for (int j = 0; j < entryLength; j++) {
                    if (game.slotData.values[20] == 0) {
                        entry[j] = StreamUtil.readBytes(in, 1)[0];
                    } else if (j < 6) {
                        entry[j] = StreamUtil.readShort(in);
                    } else {
                        entry[j] = StreamUtil.readInt(in);
                    }
                }
                upgrades.add(entry);
            }
        }
        // Action timer and queued actions follow; each queued value is read as an int.
        actionTicks = StreamUtil.readShort(in);
        actionLimit = StreamUtil.readShort(in);
        actionKind = StreamUtil.readShort(in);
        int queuedCount = StreamUtil.readShort(in);
        for (int i = 0; i < queuedCount; i++) {
            int entryLength = StreamUtil.readBytes(in, 1)[0];
            int[] entry = new int[entryLength];
            for (int j = 0; j < entry.length; j++) {
                entry[j] = StreamUtil.readInt(in);
            }
            actionQueue.add(entry);
        }
        flags = StreamUtil.readInt(in);
    }

    /**
     * Unit references are written as visitors indices, -1 when the unit is not in the list. load
     * therefore needs the same unit order.
     */
    public final void save(OutputStream out) throws IOException {
        // Order: type index, direction, ordinal, build counters, position, linked unit indices,
        // attachment index, links (formats below 2), action timer, queued actions, flags. Byte and
        // short fields keep only the low bits of larger values.
        StreamUtil.writeShort(out, type != null ? (short)type.index : (short)-1);
        out.write((byte)direction);
        StreamUtil.writeInt(out, ordinal);
        StreamUtil.writeShort(out, (short)buildRemaining);
        StreamUtil.writeShort(out, (short)buildTotal);
        out.write((byte)posX);
        out.write((byte)posY);
        // The linked-unit count is one byte, as load expects.
        out.write((byte)linkedObjects.size);
        for (int i = 0; i < linkedObjects.size; i++) {
            StreamUtil.writeShort(out, (short)game.visitors.indexOf(linkedObjects.items[i]));
        }
        StreamUtil.writeShort(out, (short)game.visitors.indexOf(attachment));
        // Same format switch as load, keyed on slotData.values[20].
        if (game.slotData.values[20] < 2) {
            out.write((byte)upgrades.size);
            for (int i = 0; i < upgrades.size; i++) {
                int[] upgradeArr = (int[])upgrades.items[i];
                out.write((byte)upgradeArr.length);
                int j = 0;
                while (j < upgradeArr.length) {
                    if (game.slotData.values[20] == 0) {
                        out.write((byte)upgradeArr[j]);
                    } else if (j < 6) {
                        StreamUtil.writeShort(out, (short)upgradeArr[j]);
                    } else {
                        StreamUtil.writeInt(out, upgradeArr[j]);
                    }
                    ++j;
                }
            }
        }
        StreamUtil.writeShort(out, (short)actionTicks);
        StreamUtil.writeShort(out, (short)actionLimit);
        StreamUtil.writeShort(out, (short)actionKind);
        StreamUtil.writeShort(out, (short)actionQueue.size);
        for (int i = 0; i < actionQueue.size; i++) {
            int[] actionArr = (int[])actionQueue.items[i];
            out.write((byte)actionArr.length);
            for (int j = 0; j < actionArr.length; j++) {
                StreamUtil.writeInt(out, actionArr[j]);
            }
        }
        StreamUtil.writeInt(out, flags);
    }

    /**
     * Drops this cell's links and their mirrors, then strips links on cells within two tiles that
     * still name this cell as a partner. It resets and optionally recomputes square bits and group
     * sizes, and finally empties this cell's list.
     */
    public final void refreshAll(boolean apply) {
        releaseLinks(-1, -1, -1, -1, -1);
        IndexedList neighbors = game.collectRegion(posX, posY, 2, type);
        for (int i = 0; i < neighbors.size; i++) {
            GridCell neighbor = (GridCell)neighbors.items[i];
            for (int j = neighbor.upgrades.size - 1; j >= 0; --j) {
                int[] upg = (int[])neighbor.upgrades.items[j];
                int ux = upg[1];
                int uy = upg[2];
                int ux2 = upg[3];
                int uy2 = upg[4];
                if (ux == posX && uy == posY || ux2 == posX && uy2 == posY) {
                    neighbor.upgrades.removeAt(j);
                }
            }
        }
        // Square-bonus bits sit in 0xFF0 of extraBonus. checkSquareBonus sets 16 for a 2×2 square
        // up to 2048 for 9×9, so clearing that mask resets them on this plot and its whole
        // connected group.
        FarmPlot myUnit = getTile().farmPlot;
        if (myUnit != null) {
            myUnit.extraBonus = BitUtil.clearBit(myUnit.extraBonus, 0xFF0);
            Vector connected = collectConnected();
            for (int i = 0; i < connected.size(); i++) {
                FarmPlot member = (FarmPlot)connected.elementAt(i);
                if (member == null || member.player != myUnit.player) continue;
                member.extraBonus = BitUtil.clearBit(member.extraBonus, 0xFF0);
            }
            // With apply, the square bonus is recomputed over the whole group (full true) without
            // animations, and each member's group size is refreshed without queuing actions.
            if (apply) {
                checkSquareBonus(false, true);
                for (int i = 0; i < connected.size(); i++) {
                    FarmPlot member = (FarmPlot)connected.elementAt(i);
                    if (member == null || member.player != myUnit.player) continue;
                    member.getCell().updateAdjacent(false);
                }
            }
        }
        upgrades.clear();
    }

    /**
     * Sets a square-size bit on every plot of this cell's connected crop group when the group
     * fills a square exactly. With full false this plot is part of the square; with full true only
     * the other members are measured and counted. apply adds animations, a reveal at the square's
     * minimum corner and a status text.
     */
    public final void checkSquareBonus(boolean apply, boolean full) {
        Plot plotDef = getTypeEntry();
        if (plotDef == null) {
            return;
        }
        if (getTile().lockedArea != -1) {
            return;
        }
        if (this.isBuilding()) {
            return;
        }
        FarmPlot startUnit = getTile().farmPlot;
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++) {
                visited[i][j][0] = 0;
            }
        }
        // collectConnected includes this plot; it is removed so the checks below count only the
        // others.
        Vector connected = collectConnected();
        for (int i = 0; i < connected.size(); i++) {
            FarmPlot member = (FarmPlot)connected.elementAt(i);
            if (member != startUnit) continue;
            connected.removeElementAt(i);
            break;
        }
        // Fewer than two other members cannot fill even the smallest accepted square.
        if (connected.size() <= 1) {
            return;
        }
        FarmPlot minX = null;
        FarmPlot maxX = null;
        FarmPlot minY = null;
        FarmPlot maxY = null;
        // With full false the bounding box starts from this plot; with full true it is built from
        // the other members alone.
        if (!full) {
            minX = startUnit;
            maxX = startUnit;
            minY = startUnit;
            maxY = startUnit;
        }
        for (int i = 0; i < connected.size(); i++) {
            FarmPlot member = (FarmPlot)connected.elementAt(i);
            if (minX == null) {
                minX = maxX = minY = maxY = member;
            }
            if (member.cell.x < minX.cell.x) {
                minX = member;
            }
            if (member.cell.x > maxX.cell.x) {
                maxX = member;
            }
            if (member.cell.y < minY.cell.y) {
                minY = member;
            }
            if (member.cell.y <= maxY.cell.y) continue;
            maxY = member;
        }
        if (minX == null) {
            return;
        }
        // The box must be square, with equal extents on both axes.
        int dx = maxX.cell.x - minX.cell.x;
        int dy = maxY.cell.y - minY.cell.y;
        if (dx != dy) {
            return;
        }
        // The group only earns the bonus when it fills the whole square.
        if (full) {
            // A 3×3 box (dx 2) needs all 9 cells among the other members.
            int expected = (dx + 1) * (dx + 1);
            if (connected.size() != expected) {
                return;
            }
        } else {
            // Here this plot is one of the square's cells, so a 3×3 box needs 9 - 1 = 8 other
            // members.
            int expected = (dx + 1) * (dx + 1) - 1;
            if (connected.size() != expected) {
                return;
            }
        }
        // One bit per side length: dx 1 (2×2) gives 16 and dx 2 (3×3) gives 32.
        int flag = 16 << dx - 1;
        startUnit.extraBonus = BitUtil.add(startUnit.extraBonus, flag);
        if (apply) {
            queueAction18();
        }
        for (int i = 0; i < connected.size(); i++) {
            FarmPlot member = (FarmPlot)connected.elementAt(i);
            GridCell mc = member.getCell();
            if (apply) {
                mc.queueAction18();
            }
            member.extraBonus = BitUtil.add(member.extraBonus, flag);
        }
        if (apply) {
            game.queueLinkedPlotsReveal(minX.cell.x, minY.cell.y);
        }
        // The trigger indexed by dx is marked discovered the first time a square of that size
        // forms.
        if (game.triggers[dx] != null && game.triggers[dx].phase == 0) {
            game.triggers[dx].setPhase(1);
        }
        if (apply) {
            // Sets the buffer state and the current text together.
            game.bufferState = 40;
            game.currentText = TextUtil.convert("\u540c\u3058\u4f5c\u7269\u304c\u8fd1\u304f\u306b\u96c6\u307e\u3063\u3066\u53ce\u7a6b\u91cf\uff71\uff6f\uff8c\uff9f");
        }
    }

    /**
     * Called after this cell changes. It recomputes the square bonus and group size of its crop,
     * re-runs linkTriggers here and on neighbours, and walks outward along chain triggers. It then
     * handles links to rate-21 plots and seasonal bonuses. apply allows animations and commands,
     * full forces them for the square and adjacency steps, and the include flags gate effects of
     * flag-2 and flag-4 triggers.
     */
    public final void propagate(boolean apply, boolean full, boolean includeBuff, boolean includeDebuff) {
        Plot plotDef = getTypeEntry();
        if (plotDef == null) {
            return;
        }
        if (getTile().lockedArea != -1) {
            return;
        }
        if (this.isBuilding()) {
            return;
        }
        FarmPlot myUnit = getTile().farmPlot;
        if (myUnit != null) {
            // Square and adjacency effects are shown only for a plot at stage 0 or when full is
            // set; otherwise the values are recomputed without effects.
            if (myUnit.stage == 0 || full) {
                boolean doApply = false;
                if (full) {
                    doApply = true;
                } else if (apply) {
                    doApply = true;
                }
                checkSquareBonus(doApply, false);
                updateAdjacent(doApply);
            } else {
                checkSquareBonus(false, false);
                updateAdjacent(false);
            }
        }
        // Cells within one tile re-run their trigger search. The walk below does the same for this
        // cell as its first step.
        IndexedList neighbors = game.collectRegion(posX, posY, 1, plotDef);
        for (int i = 0; i < neighbors.size; i++) {
            GridCell nb = (GridCell)neighbors.items[i];
            nb.linkTriggers(apply, includeBuff, includeDebuff);
        }
        // This walk must come after checkSquareBonus and updateAdjacent. All walks share visited and
        // bfsQueue, and each one resets them on entry.
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++) {
                visited[i][j][0] = 0;
                visited[i][j][1] = 0;
            }
        }
        // Spread links outward; visited[y][x][1] holds the step count from this cell.
        bfsCount = 1;
        bfsHead = 0;
        bfsQueue[bfsHead][0] = posX;
        bfsQueue[bfsHead][1] = posY;
        while (bfsCount > 0) {
            int cx = bfsQueue[bfsHead][0];
            int cy = bfsQueue[bfsHead][1];
            --bfsCount;
            bfsHead = (bfsHead + 1) % bfsQueue.length;
            if (visited[cy][cx][0] == 1) continue;
            int relX = Math.abs(posX - cx);
            int relY = Math.abs(posY - cy);
            Cell cell = game.tileMap.tiles[cy][cx];
            if (cell.lockedArea == -1) {
                GridCell gc = cell.getUnit();
                if (gc == null) continue;
                // Each reached cell re-runs its trigger search before its chain links are
                // considered.
                gc.linkTriggers(apply, includeBuff, includeDebuff);
                // steps is 0 only for this cell, which seeds the walk.
                int steps = visited[cy][cx][1];
                Vector connected;
                if (gc == null) {
                    connected = null;
                } else if (gc.isBuilding()) {
                    connected = null;
                } else {
                    Plot gcType = gc.getTypeEntry();
                    if (gcType == null) {
                        connected = null;
                    } else if (gc.getTile().lockedArea != -1) {
                        connected = null;
                    } else {
                        // Chain partners are looked for within two tiles of the reached cell.
                        IndexedList groupCandidates = game.collectRegion(gc.posX, gc.posY, 2, gcType);
                        Vector[] groups = new Vector[]{new Vector(), new Vector(), new Vector()};
                        connected = new Vector();
                        for (int i = 0; i < game.triggers.length; i++) {
                            if (game.triggers[i] == null) continue;
                            Trigger trg = game.triggers[i];
                            // Only two-condition triggers whose first condition starts with 2 take
                            // part in the chain.
                            if (trg.hasFlag(8)) continue;
                            if (trg.conditions[0][0] != 2) continue;
                            if (trg.conditions.length == 3) continue;
                            int matchIdx;
                            // The starting cell matches by its type together with its links. Cells
                            // reached later match only through links they already hold, and a
                            // slot-1 match ends the chain there.
                            if (steps == 0) {
                                matchIdx = trg.findMatchInList(gcType, gc.upgrades);
                                if (matchIdx == -1) continue;
                            } else {
                                matchIdx = trg.findInList(gc.upgrades);
                                if (matchIdx == -1) continue;
                                if (matchIdx == 1) continue;
                            }
                            for (int g = 0; g < groups.length; g++) {
                                groups[g].removeAllElements();
                            }
                            groups[matchIdx].addElement(gc);
                            // Candidates must be finished, unlocked, and matched through their
                            // type and links.
                            for (int j = 0; j < groupCandidates.size; j++) {
                                GridCell cand = (GridCell)groupCandidates.items[j];
                                if (cand.isBuilding()) continue;
                                if (cand == null) continue;
                                if (cand == gc) continue;
                                if (cand.getTile().lockedArea != -1) continue;
                                int gIdx = trg.findMatchInList(cand.type, cand.upgrades);
                                if (gIdx == -1) continue;
                                groups[gIdx].addElement(cand);
                            }
                            if (trg.conditions.length == 2) {
                                if (groups[0].size() == 0 || groups[1].size() == 0) continue;
                            }
                            // Fallback group id, used when the existing link found below is a
                            // short entry.
                            int groupId = GridCell.nextUniqueId();
                            for (int k = 0; k < trg.conditions.length; k++) {
                                for (int m = 0; m < groups[k].size(); m++) {
                                    GridCell partnerA = (GridCell)groups[k].elementAt(m);
                                    // New effects are scheduled after the reached cell's pending
                                    // timed actions.
                                    int pendingTicks = gc.totalTimedTicks();
                                    if (trg.conditions.length == 2) {
                                        for (int partnerSlot = 0; partnerSlot < groups.length; partnerSlot++) {
                                            if (partnerSlot == k) continue;
                                            for (int partnerIdx = 0; partnerIdx < groups[partnerSlot].size(); partnerIdx++) {
                                                GridCell partnerB = (GridCell)groups[partnerSlot].elementAt(partnerIdx);
                                                if (partnerB.type == null) continue;
                                                int px = partnerB.posX;
                                                int py = partnerB.posY;
                                                if (partnerA == partnerB) continue;
                                                // Only pairs that include the reached cell are
                                                // linked.
                                                if (partnerA != gc && partnerB != gc) continue;
                                                // Partners more than two tiles apart on either axis
                                                // are not linked.
                                                if (Math.abs(px - partnerA.posX) > 2) continue;
                                                if (Math.abs(py - partnerA.posY) > 2) continue;
                                                int cost = 100;
                                                if (trg.hasFlag(2) && !partnerA.hasTypeFlag(32768)) {
                                                    cost = 0;
                                                }
                                                if (trg.hasFlag(4) && !partnerA.hasTypeFlag(0x200000)) {
                                                    cost = 0;
                                                }
                                                // Members of condition slot 0 get cost 0. Their
                                                // links therefore add nothing to cost-scaled
                                                // bonuses, apart from the floors in sumOBonus and
                                                // getValue.
                                                if (k == 0) {
                                                    cost = 0;
                                                }
                                                // A link is made only when a link for this trigger
                                                // already exists, checked on partnerA when k is 0
                                                // and on partnerB otherwise. The new link gets a
                                                // fresh group id and records that link's group id as
                                                // its parent, so releaseLinks removes it along with
                                                // its parent.
                                                int parentGroupId = -1;
                                                int existingLinkIdx = trg.checkFirstInList(partnerA.upgrades);
                                                if (k != 0) {
                                                    existingLinkIdx = trg.checkFirstInList(partnerB.upgrades);
                                                }
                                                if (existingLinkIdx != -1) {
                                                    int linkGroupId;
                                                    if (existingLinkIdx != -1) {
                                                        int[] lk;
                                                        if (k != 0) {
                                                            lk = (int[])partnerB.upgrades.items[existingLinkIdx];
                                                        } else {
                                                            lk = (int[])partnerA.upgrades.items[existingLinkIdx];
                                                        }
                                                        if (lk.length > 6) {
                                                            parentGroupId = lk[6];
                                                            linkGroupId = GridCell.nextUniqueId();
                                                        } else {
                                                            linkGroupId = groupId;
                                                        }
                                                    } else {
                                                        linkGroupId = GridCell.nextUniqueId();
                                                        parentGroupId = -1;
                                                    }
                                                    // Effects play only for new links, with apply set,
                                                    // outside batch updates, and for members outside
                                                    // slot 0.
                                                    if (partnerA.addLinkIfNew(i, px, py, -1, -1, cost, linkGroupId, parentGroupId) && apply && !game.tileMap.batchUpdate && k != 0) {
                                                        partnerA.queueAction20(pendingTicks);
                                                        // Each effect is {code, reward index}: code 10 for
                                                        // each nonzero reward, then 0 minLevel, 1 maxLevel,
                                                        // 2 delay, 5 chance, 4 repeat, 3 amount, 6
                                                        // threshold, 7 dayStart, 8 dayEnd, 9 startHour and
                                                        // 11 count.
                                                        Vector effects = new Vector();
                                                        for (int rr = 0; rr < trg.rewards.length; rr++) {
                                                            if (trg.rewards[rr] == 0) continue;
                                                            effects.addElement(new int[]{10, rr});
                                                        }
                                                        if (trg.minLevel != 0) {
                                                            effects.addElement(new int[]{0, 0});
                                                        }
                                                        if (trg.maxLevel != 0) {
                                                            effects.addElement(new int[]{1, 0});
                                                        }
                                                        if (trg.delay != 0) {
                                                            effects.addElement(new int[]{2, 0});
                                                        }
                                                        if (trg.chance != 0) {
                                                            effects.addElement(new int[]{5, 0});
                                                        }
                                                        if (trg.repeat != 0) {
                                                            effects.addElement(new int[]{4, 0});
                                                        }
                                                        if (trg.amount != 0) {
                                                            effects.addElement(new int[]{3, 0});
                                                        }
                                                        if (trg.threshold != 0) {
                                                            effects.addElement(new int[]{6, 0});
                                                        }
                                                        if (trg.dayStart != 0) {
                                                            effects.addElement(new int[]{7, 0});
                                                        }
                                                        if (trg.dayEnd != 0) {
                                                            effects.addElement(new int[]{8, 0});
                                                        }
                                                        if (trg.startHour != 0) {
                                                            effects.addElement(new int[]{9, 0});
                                                        }
                                                        if (trg.count != 0) {
                                                            effects.addElement(new int[]{11, 0});
                                                        }
                                                        // Effects start 4 ticks apart after the pending
                                                        // ticks: with pendingTicks 55 the third effect starts at
                                                        // 63. Only the last effect is passed 1 in the flag
                                                        // argument.
                                                        for (int rr = 0; rr < effects.size(); rr++) {
                                                            int[] eff = (int[])effects.elementAt(rr);
                                                            boolean lastEff = rr == effects.size() - 1;
                                                            game.addCommand(px, py, partnerA.posX, partnerA.posY, eff[0], eff[1], lastEff ? 1 : 0, pendingTicks / 60, pendingTicks + rr * 4);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Every member of every slot becomes a candidate for the next ring of
                            // the walk.
                            for (int k = 0; k < trg.conditions.length; k++) {
                                for (int m = 0; m < groups[k].size(); m++) {
                                    GridCell chosen = (GridCell)groups[k].elementAt(m);
                                    if (connected.contains(chosen)) continue;
                                    connected.addElement(chosen);
                                }
                            }
                        }
                    }
                }
                // Cells that are building, locked or without a type end the chain here.
                if (connected == null) continue;
                for (int i = 0; i < connected.size(); i++) {
                    GridCell nb = (GridCell)connected.elementAt(i);
                    if (cx == nb.posX && cy == nb.posY) continue;
                    // A cell is queued and its step count recorded on first discovery only, the
                    // count as one more than the cell it was reached from, so the queue holds
                    // each cell at most once.
                    if (visited[nb.posY][nb.posX][1] == 0) {
                        visited[nb.posY][nb.posX][1] = visited[cy][cx][1] + 1;
                        int slot = (bfsHead + bfsCount) % bfsQueue.length;
                        bfsQueue[slot][0] = nb.posX;
                        bfsQueue[slot][1] = nb.posY;
                        ++bfsCount;
                    }
                }
            }
            visited[cy][cx][0] = 1;
        }
        // A crop plot that is not rate 21 links to every rate-21 plot within two tiles, once per
        // trigger with a nonzero cooldown. The link is mirrored on both cells at cost 100 with no
        // ids, so sumNBonus counts those cooldowns on each side.
        if (plotDef.rate != 21) {
            if (myUnit != null) {
                IndexedList nearby = game.collectRegion(posX, posY, 2, plotDef);
                for (int i = 0; i < nearby.size; i++) {
                    GridCell n = (GridCell)nearby.items[i];
                    Plot nPlot = n.type;
                    if (nPlot == null) continue;
                    if (nPlot.rate != 21) continue;
                    for (int j = 0; j < game.triggers.length; j++) {
                        if (game.triggers[j] == null) continue;
                        Trigger trg = game.triggers[j];
                        if (trg.cooldown == 0) continue;
                        if (apply) {
                            if (trg.hasFlag(16)) {
                                queueAction1(j);
                            } else {
                                queueAction17(0);
                            }
                        }
                        // Both entries store the same two coordinates in opposite order.
                        addLinkIfNew(j, n.posX, n.posY, posX, posY, 100, -1, -1);
                        n.addLinkIfNew(j, posX, posY, n.posX, n.posY, 100, -1, -1);
                    }
                }
            }
            // With apply, a crop here queues its own seasonal bonus. Otherwise, a cell with type
            // flag 0x4000000 whose type id fits the phase (122 for 0, 124 for 1, 123 for 2, 125
            // for 3) queues it for each crop within one tile.
            if (myUnit != null && apply) {
                game.tileMap.queueSeasonBonusAction(posX, posY, apply);
            } else if (this.hasTypeFlag(0x4000000)) {
                boolean matches = false;
                if (this.getTypeId() == 122 && game.phase() == 0) {
                    matches = true;
                } else if (this.getTypeId() == 124 && game.phase() == 1) {
                    matches = true;
                } else if (this.getTypeId() == 123 && game.phase() == 2) {
                    matches = true;
                } else if (this.getTypeId() == 125 && game.phase() == 3) {
                    matches = true;
                }
                if (matches) {
                    IndexedList propagateTo = game.collectRegion(posX, posY, 1, plotDef);
                    for (int i = 0; i < propagateTo.size; i++) {
                        GridCell toCell = (GridCell)propagateTo.items[i];
                        if (toCell.getTile().farmPlot == null) continue;
                        game.tileMap.queueSeasonBonusAction(toCell.posX, toCell.posY, apply);
                    }
                }
            }
        }
    }

    /**
     * Counts this plot's connected crop group and stores the size on every member. With apply it
     * also queues an action whose delay grows with distance.
     */
    public final void updateAdjacent(boolean apply) {
        FarmPlot myUnit;
        int groupSize;
        if (getTypeEntry() == null) {
            return;
        }
        if (getTile().lockedArea != -1) {
            return;
        }
        if (this.isBuilding()) {
            return;
        }
        myUnit = getTile().farmPlot;
        if (myUnit == null) {
            return;
        }
        for (int i = 0; i < visited.length; i++) {
            for (int j = 0; j < visited[i].length; j++) {
                visited[i][j][0] = 0;
            }
        }
        Vector members = new Vector();
        groupSize = 0;
        bfsCount = 1;
        bfsHead = 0;
        bfsQueue[bfsHead][0] = posX;
        bfsQueue[bfsHead][1] = posY;
        while (bfsCount > 0) {
            int cx = bfsQueue[bfsHead][0];
            int cy = bfsQueue[bfsHead][1];
            --bfsCount;
            bfsHead = (bfsHead + 1) % bfsQueue.length;
            // Cells are marked when dequeued, so a cell queued twice is expanded only once.
            if (visited[cy][cx][0] == 1) continue;
            visited[cy][cx][0] = 1;
            for (int d = 0; d < GameState.dirOffsetsB.length; d++) {
                int nx = cx + GameState.dirOffsetsB[d][0];
                int ny = cy + GameState.dirOffsetsB[d][1];
                if (!game.tileMap.isValidCoord(nx, ny)) continue;
                GridCell nb = game.tileMap.tiles[ny][nx].getUnit();
                if (nb == null) continue;
                FarmPlot nbUnit = nb.getTile().farmPlot;
                if (nbUnit == null || nbUnit.player != myUnit.player || visited[ny][nx][0] == 1) continue;
                if (apply) {
                    queueAction17(0);
                }
                // The delay is 10 per tile of the larger axis distance, so a plot 2 across and 1
                // down waits 20 ticks.
                int dy = Math.abs(ny - posY);
                int dx = Math.abs(nx - posX);
                int order = 0;
                order = dy >= dx ? 10 * dy : order;
                if (dx > dy) {
                    order = 10 * dx;
                }
                if (apply) {
                    nb.queueAction17(order);
                }
                // Each distinct plot counts once, however many paths reach it.
                if (!members.contains(nbUnit)) {
                    members.addElement(nbUnit);
                    ++groupSize;
                }
                int slot = (bfsHead + bfsCount) % bfsQueue.length;
                bfsQueue[slot][0] = nx;
                bfsQueue[slot][1] = ny;
                bfsCount = (bfsCount + 1) % bfsQueue.length;
            }
        }
        // Adds one for this plot, so a plot with three connected neighbours gets groupSize 4.
        groupSize = groupSize + 1;
        for (int i = 0; i < members.size(); i++) {
            FarmPlot member = (FarmPlot)members.elementAt(i);
            member.groupSize = groupSize;
        }
        myUnit.groupSize = groupSize;
    }

    /**
     * Per-tick update. It advances construction and returns true only on the tick construction
     * completes, starts the idle action for rate-16 plots, and ages the current action while the
     * queue is empty.
     */
    public final boolean tickBuild() {
        boolean completed = false;
        if (buildRemaining > 0) {
            // The stage before the decrement lets the map redraw only when the visible stage
            // changes.
            int prevStage = this.getBuildStage();
            --buildRemaining;
            if (buildRemaining == 0) {
                cancelBuild();
                completed = true;
                flags = BitUtil.clearBit(flags, 8);
                // The completion action plays on the object at this position when there is one,
                // else on this cell.
                GridCell objCheck = game.tileMap.getObjectAt(posX, posY);
                if (objCheck == null) {
                    setAction(92, 20);
                } else {
                    objCheck.setAction(92, 20);
                }
                // A field without one gets its FarmPlot as a load gives one, before its worker below
                // is linked to it.
                if (this.type.hasFlag(2097152) && this.getTile().farmPlot == null) {
                    game.tileMap.addMarker(this.type.index, this.getTile()).setStage(2);
                }
                Player building = this.type.getBuilding();
                // A worker is spawned only when the building defines a worker type and an animal
                // and no worker is attached yet. The worker's homeCell is this tile's cell, the
                // tile's crop unit keeps the worker as homeWorker, and this cell keeps it as
                // attachment.
                if (building != null && building.recordKey != -1 && attachment == null && building.getAnimal() != null) {
                    Villager villager = building.getAnimal();
                    Cell tileCell = this.getTile();
                    UnitController workerUnit = new UnitController(2, villager.index);
                    // The worker joins game.visitors, the list whose indices save writes, and
                    // starts 30 pixels right of and 15 below the tile's screen position.
                    game.visitors.addElement(workerUnit);
                    workerUnit.screenX = tileCell.screenX + 30;
                    workerUnit.screenY = tileCell.screenY + 15;
                    workerUnit.homeCell = tileCell.getUnit();
                    workerUnit.setMode(0);
                    tileCell.farmPlot.homeWorker = workerUnit;
                    setAttachment(workerUnit);
                }
                checkUnlock();
            } else if (prevStage != this.getBuildStage()) {
                game.mapRenderer.invalidate();
            }
        } else if (type != null && type.rate == 16 && attachment == null) {
            // Hour 0 of getTime. Types with flag 0x10000000 play the action only when
            // counter 2 is even.
            int hours = game.getTime() / 3600;
            if (type.hasFlag(0x10000000)) {
                if (hours == 0 && game.slotData.values[2] % 2 == 0) {
                    setAction(90, 100);
                }
            } else if (hours == 0) {
                setAction(90, 100);
            }
        }
        // The current action ages only while no queued action plays. Because of the
        // post-increment, an action set with limit 20 clears on the 21st call.
        if (actionQueue.size == 0) {
            if (actionKind != -1) {
                if (actionTicks++ >= actionLimit) {
                    actionKind = -1;
                }
            }
        }
        return completed;
    }

    /**
     * Checks the flag on the plot getTypeEntry returns; false when that is null.
     */
    public final boolean hasTypeFlag(int flag) {
        Plot plot = this.getTypeEntry();
        if (plot == null) {
            return false;
        }
        return plot.hasFlag(flag);
    }

    /**
     * Player stock at index plus reward bonuses from links scaled as in sumQBonus, capped at 50; 0
     * without a crop. Stock 45 with one cost-100 link of reward 10 gives 55, returned as 50.
     */
    public final int getYBonus(int index) {
        int total = 0;
        FarmPlot myUnit = getTile().farmPlot;
        if (myUnit != null) {
            total = myUnit.player.stock[index];
            for (int i = 0; i < upgrades.size; i++) {
                int[] upg = (int[])upgrades.items[i];
                Trigger t = game.triggers[upg[0]];
                if (t.rewards[index] <= 0) continue;
                int bonus = t.rewards[index] * upg[5] / 100;
                if (upg[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                total += bonus;
            }
            if (total > 50) {
                total = 50;
            }
        }
        return total;
    }

    /**
     * Advances only the head action. Its delay counts down first, then its elapsed ticks count up,
     * and it is removed when they reach its length: 64 for kind 18, 60 for 2 and 3, 32 for 11, 30
     * for 4 to 6, and 40 for 1, 17, 12 and any other kind. An action 17 with delay 20 leaves after
     * 60 calls.
     */
    public final void tickActions() {
        if (actionQueue.size == 0) {
            return;
        }
        int[] action = (int[])actionQueue.items[0];
        if (action[1] > 0) {
            --action[1];
        } else {
            ++action[3];
            if (action[0] == 1 || action[0] == 17) {
                if (action[3] >= 40) {
                    actionQueue.removeAt(0);
                }
            } else if (action[0] == 18) {
                if (action[3] >= 64) {
                    actionQueue.removeAt(0);
                }
            } else if (action[0] == 2) {
                if (action[3] >= 60) {
                    actionQueue.removeAt(0);
                }
            } else if (action[0] == 12) {
                if (action[3] >= 40) {
                    actionQueue.removeAt(0);
                }
            } else if (action[0] == 3) {
                if (action[3] >= 60) {
                    actionQueue.removeAt(0);
                }
            } else if (action[0] == 11) {
                if (action[3] >= 32) {
                    actionQueue.removeAt(0);
                }
            } else if (action[0] == 4 || action[0] == 5 || action[0] == 6) {
                if (action[3] >= 30) {
                    actionQueue.removeAt(0);
                }
            } else if (action[3] >= 40) {
                actionQueue.removeAt(0);
            }
        }
    }

    /**
     * Same scheme for timedActions: kind 20 leaves on the first tick after its delay, and other
     * kinds after 60 ticks.
     */
    public final void tickTimedActions() {
        if (timedActions.size == 0) {
            return;
        }
        int[] ta = (int[])timedActions.items[0];
        if (ta[1] > 0) {
            --ta[1];
        } else {
            ++ta[3];
            if (ta[0] == 20) {
                timedActions.removeAt(0);
            } else {
                if (ta[3] >= 60) {
                    timedActions.removeAt(0);
                }
            }
        }
    }

    /**
     * Each queueAction method adds its kind only when none is queued yet.
     */
    public final void queueAction2() {
        if (!hasAction(2)) {
            actionQueue.add(new int[]{2, 0, 0, 0});
        }
    }

    public final void queueAction12() {
        if (!hasAction(12)) {
            actionQueue.add(new int[]{12, 0, 0, 0});
        }
    }

    public final void queueAction3() {
        if (!hasAction(3)) {
            // For type 124 outside batch updates, tasks 96 and 101 are started while slot 96 is
            // not filled.
            if (!game.tileMap.batchUpdate && this.getTypeId() == 124 && !game.isSlotFilled(96)) {
                game.startTask(96, null, null);
                game.startTask(101, null, null);
            }
            actionQueue.add(new int[]{3, 0, 0, 0});
        }
    }

    public final void queueAction11() {
        if (!hasAction(11)) {
            actionQueue.add(new int[]{11, 0, 0, 0});
        }
    }

    /**
     * The stored plot passed through GameState.passPlot. Stat and link code uses this, while
     * getType returns the stored plot as it is.
     */
    public final Plot getTypeEntry() {
        return GameState.passPlot(type);
    }

    public final Plot getType() {
        return type;
    }

    public final int getTypeId() {
        return type == null ? -1 : type.index;
    }

    public final int getDirection() {
        return direction;
    }

    /**
     * Ends construction and refreshes every tile the plot covers. The footprint spans getRows rows
     * and getCols columns up and left from (posX, posY), so a 2-row, 3-column plot at (10, 5)
     * covers x 8 to 10 and y 4 to 5. Without a type only buildRemaining is reset.
     */
    public final void cancelBuild() {
        Plot plot = this.type;
        buildRemaining = 0;
        if (plot != null) {
            for (int i = 0; i < plot.getRows(); i++) {
                for (int j = 0; j < plot.getCols(); j++) {
                    int wx = posX - j;
                    int wy = posY - i;
                    game.tileMap.tiles[wy][wx].refresh();
                }
            }
        } else {
            return;
        }
        // Counts and redraw are refreshed only outside batch updates while the map is enabled.
        if (!game.tileMap.batchUpdate && game.tileMap.enabled) {
            game.tileMap.updateTypeCounts();
            game.tileMap.resetCounters();
            game.mapRenderer.invalidate();
        }
    }

    /**
     * Takes this object off the map. Units aimed at it are stopped and reset, its worker is
     * released or flagged, its footprint tiles are reset, and it leaves the map's object list. The
     * type must be set, since its plot is read without a check.
     */
    public final void remove() {
        Plot plot = this.type;
        for (int i = 0; i < game.visitors.size(); i++) {
            UnitController unit = (UnitController)game.visitors.elementAt(i);
            if (unit.target != this) continue;
            unit.resetTargetState();
            unit.clearState();
            unit.target = null;
            unit.setMode(0);
            if (!unit.isReady()) {
                unit.clearQueue();
            }
            unit.statusFlags = BitUtil.clearBit(unit.statusFlags, 20480);
            if (unit.route != null) {
                unit.route.clear();
            }
            unit.refreshState();
        }
        Player player = plot.getBuilding();
        if (player != null) {
            // When the plot's building has flag 32, the worker stays attached, gets status 512 and
            // drops its queue. With no building, the worker is detached on both sides.
            if (player.hasFlag(32) && attachment != null) {
                attachment.statusFlags = BitUtil.add(attachment.statusFlags, 512);
                attachment.clearQueue();
            }
        } else {
            if (attachment != null) {
                attachment.homeCell = null;
                setAttachment(null);
            }
        }
        linkedObjects.clear();
        // Same footprint as cancelBuild.
        for (int i = 0; i < plot.getRows(); i++) {
            for (int j = 0; j < plot.getCols(); j++) {
                int wx = posX - j;
                int wy = posY - i;
                game.tileMap.tiles[wy][wx].reset();
            }
        }
        game.tileMap.tiles[posY][posX].reset();
        game.tileMap.objects.removeElement(this);
        if (!game.tileMap.batchUpdate && game.tileMap.enabled) {
            game.tileMap.updateTypeCounts();
            game.tileMap.resetCounters();
            game.mapRenderer.invalidate();
        }
    }

    /**
     * Capacity of the plot getTypeEntry returns, which must not be null.
     */
    public final int getSize() {
        return this.getTypeEntry().capacity;
    }

    public final boolean isBuilding() {
        return buildRemaining > 0;
    }

    /**
     * Second step of loading. Each unit is kept once, and only units standing on this cell's tile
     * whose targetTypeId equals this type id. Call this once per load: linkedIndices is dropped at the end,
     * so a second call leaves linkedObjects empty.
     */
    public final void resolveLinks() {
        UnitController worker;
        linkedObjects = new IndexedList();
        if (linkedIndices == null) {
            return;
        }
        // Entries of -1, written for units missing from visitors, are skipped.
        for (int i = 0; i < linkedIndices.length; i++) {
            int rawIdx = linkedIndices[i];
            if (rawIdx == -1) continue;
            worker = (UnitController)game.visitors.elementAt(rawIdx);
            linkedObjects.add(worker);
        }
        // Duplicates are dropped first, keeping the first occurrence. The backward pass then
        // removes units standing elsewhere, so removeAt never shifts an unchecked entry.
        if (linkedIndices.length > 0) {
            IndexedList copy = new IndexedList();
            for (int i = 0; i < linkedObjects.size; i++) {
                worker = (UnitController)linkedObjects.items[i];
                if (copy.contains(worker)) continue;
                copy.add(worker);
            }
            linkedObjects.clear();
            for (int i = copy.size - 1; i >= 0; --i) {
                worker = (UnitController)copy.items[i];
                if (worker.tileX == posX && worker.tileY == posY && this.getTypeId() == worker.targetTypeId) continue;
                copy.removeAt(i);
            }
            linkedObjects = copy;
        }
        linkedIndices = null;
        // An attachmentIndex of -1 leaves attachment unchanged.
        if (attachmentIndex != -1) {
            attachment = (UnitController)game.visitors.elementAt(attachmentIndex);
        }
    }

    public final int[] getScreenPos() {
        return game.getScreenPos(posX, posY);
    }

    public final int[] getWideRect() {
        return game.getClampedRect(posX, posY, 2);
    }

    /**
     * 0 while building; otherwise the tile's own move cost.
     */
    public final int getTileCost() {
        if (isBuilding()) {
            return 0;
        }
        return game.tileMap.tiles[posY][posX].getMoveCost();
    }

    /**
     * Plot value plus delay bonuses, where each link whose trigger has delay above 0 adds at least
     * 10. Delay 50 adds 50 at cost 100 and 10 at cost 0. The sum and the total are each capped at
     * 999999.
     */
    public final int getValue() {
        int base = type != null ? type.getValue() + 0 : 0;
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.delay <= 0) continue;
            int bonus = upgrade[5] * t.delay / 100;
            if (bonus < 10) {
                bonus = 10;
            }
            sum += bonus;
        }
        if (sum > 999999) {
            sum = 999999;
        }
        int total = base + sum;
        if (total > 999999) {
            total = 999999;
        }
        return total;
    }

    public final int getPower() {
        return computePower();
    }

    /**
     * Plot power plus minLevel bonuses scaled as in sumQBonus; the sum and the total are each
     * capped at 999.
     */
    public final int computePower() {
        int base = type != null ? type.getPower() + 0 : 0;
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.minLevel <= 0) continue;
            int bonus = t.minLevel * upgrade[5] / 100;
            if (upgrade[5] > 0 && bonus <= 0) {
                bonus = 1;
            }
            sum += bonus;
        }
        if (sum > 999) {
            sum = 999;
        }
        int total = base + sum;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    public final int getYield() {
        return computeYield();
    }

    /**
     * Plot yield plus maxLevel bonuses, with the sum and the total each capped at 999.
     */
    public final int computeYield() {
        int base = type != null ? type.getYield() + 0 : 0;
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.maxLevel <= 0) continue;
            int bonus = t.maxLevel * upgrade[5] / 100;
            if (upgrade[5] > 0 && bonus <= 0) {
                bonus = 1;
            }
            sum += bonus;
        }
        if (sum > 999) {
            sum = 999;
        }
        int total = base + sum;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Same scaling as sumQBonus, applied to threshold.
     */
    public final int sumPBonus() {
        int sum = 0;
        for (int i = 0; i < upgrades.size; i++) {
            int[] upgrade = (int[])upgrades.items[i];
            Trigger t = game.triggers[upgrade[0]];
            if (t.threshold > 0) {
                int bonus = t.threshold * upgrade[5] / 100;
                if (upgrade[5] > 0 && bonus <= 0) {
                    bonus = 1;
                }
                sum += bonus;
            }
        }
        return sum;
    }
}
