package app.game;

import java.util.Vector;
import ralrarex.android.input.Selector;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Lang;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.SaveData;
import game.model.Facility;
import game.model.Event;
import game.model.Item;
import game.model.Plot;
import game.model.Player;
import game.model.Project;
import game.model.Villager;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.TileMap;
import game.unit.UnitController;

public final class GameState {
    public static final int COLOR_ACCENT = Graphics.rgb(67, 222, 255);

    public static final int colorCream = Graphics.rgb(255, 251, 240);

    public static final byte[][] CELL_SPRITE_DATA;

    public static final int[] BASE_LAYOUT;
    public static final String[] BASE_LABELS;
    public static final long[] BASE_TIMERS;
    public static final int[] DEFAULT_STATS = {
            110, 0, 0, 5, 5,
            0, -1, -1, -1, -1,
            0, 0, 0, -1, 0, 1
    };

    public SpriteSet decorSprites;
    public SpriteSet infoPanel;
    public SpriteSet sprites;
    public SpriteSet bottomPanel;
    public SpriteSet cursorPanel;
    public SpriteSet dialogA;
    public SpriteSet dialogBox;
    public SpriteSet enemySprites;

    public SpriteSet digitSprites;


    public int[] params = new int[16];

    public static final int colorDark = Graphics.rgb(79, 79, 79);
    public static final SaveData[] EMPTY_EFFECTS = new SaveData[0];
    public SaveData saveRecord;
    public SaveData slotData;

    public static final long[] ZERO_OFFSET = {0L, 0L, 0L, 0L};

    public static final String[] messages = {
            TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"),
            TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"),
            "", "",
            "500000",
            "500000",
            "", "",
            "500000",
            "500000",
            ""
    };

    public static final SaveData[] EMPTY_SQUADS;
    public Player[] players;

    public TileMap tileMap;
    public int[] tileValues;

    public Villager[] villagers;


    public Plot[] plots = new Plot[0];


    public Facility[] facilities;


    public Vector choiceList;
    public Event[] events;


    public Item[] itemEntries;


    public Vector visitors;


    public Vector drawList = new Vector();

    /**
     * isoCoords and drawLabel return these same arrays on every call and the next call overwrites
     * them, so callers must read the values before calling again.
     */
    private int[][] area;
    private int[] bounds;


    // Draws a centred label, highlighted with an arrow when the selector is active; returns its bounds.
    public final int[] drawLabel(TextStyle textStyle, Graphics g,
                                 String text, int anchor, Selector frame, int arrowFrame) {

        int oldColor = g.getColor();
        int oldFontId = -1;
        Font origFont = g.getFont();
        int textW;
        int textH;
        int fontId;
        int
                boxWidth;
        if
        (!Lang.isJapanese() &&
                textStyle != null) {

            // The Font returned by g.getFont() is changed in place, so its old id is kept and
            // restored at the end. oldFontId stays -1 when no switch happens, and then nothing is
            // restored.
            if ((textStyle.getFontId() != -1) && (textStyle.getFontId() != origFont.getFontId())) {
                oldFontId = origFont.getFontId();
                origFont.setFontId(textStyle.getFontId());
                g.setFont(origFont);
            }

            // The design width of 120 and the anchor are scaled only when the layout is not fixed.
            // Fixed layout uses them unscaled with alignment 2.
            boxWidth = (int) textStyle.scaleX(120.0F);

            anchor = (int) textStyle.scaleY(anchor);

            fontId = textStyle.mapAlign(2);


        } else {

            oldFontId = -1;
            fontId = 2;
            boxWidth = 120;
        }

        // Measured after any font switch so that the box fits the font actually used.
        textW = origFont.stringWidth(text);
        textH = origFont.getHeight();


        int[] pos = Graphics.alignBox(boxWidth,
                anchor, textW, textH, fontId);



        int textColor = g.getColor();


        if (isActive(frame)) {
            g.setColor(COLOR_ACCENT);
            g.fillRect(pos[0] - 10, pos[1] - 1,
                    textW + 10 * 2, textH + 2);

        }

        // The caller's colour is restored before the text is drawn, so the accent colour fills
        // only the highlight.
        g.setColor(oldColor);



        g.drawString(text, pos[0], pos[1]);


        // The arrow sits 7 pixels past the right end of the highlight. The modulo lets the caller
        // pass a running counter.
        if (isActive(frame)) {
            sprites.draw(g,
                    pos[0] + textW + 10 + 7,
                    pos[1] + 6, 0,
                    arrowFrame % sprites.parts[0].getFrameCount());
        }

        if (oldFontId != -1) {
            origFont.setFontId(oldFontId);
            g.setFont(origFont);
        }

        g.setColor(textColor);


        // The returned bounds are the highlight rectangle grown by 4 on each side horizontally and
        // by 1 vertically. With pos (100, 40), textW 50 and textH 12 they are (86, 38, 78, 16).
        bounds[0] = pos[0] - 10 - 4;
        bounds[1] = pos[1] - 1 - 1;
        bounds[2] = textW + 10 * 2 + 4 * 2;
        bounds[3] = textH + 2 + 2;
        return bounds;

    }


    // Finds a project whose group has a free tile near the plot and whose requirement the plot meets.
    public final Object[] findTrigger(FarmPlot plot,
                                      UnitController button) {
        // A null plot gives null.
        if (plot == null) {
            return null;
        }

        if (choiceList.size() > 0) {
            for (int m = 0; m < choiceList.size(); m++) {

                Project script =
                        (Project) choiceList.elementAt(m);
                for (int n = 0; n < events.length; n++) {
                    if (events[n] != null) {
                        Event cd = events[n];
                        int[] active = null;
                        // A group belongs to a project when the project's cost equals the group's
                        // id.
                        if (script.cost == cd.id) {

                            for (int o = 0; o < cd.groups.size();
                                 o++) {
                                int[] xy = (int[]) cd.groups.elementAt(o);

                                // Tiles are indexed by row, then column, so y comes first.
                                if (tileMap.isValidCoord(xy[0], xy[1])) {
                                    GridCell occupant = tileMap.tiles[xy[1]][xy[0]].getCell();
                                    // The first tile in the group's list that holds a non-building
                                    // occupant within 3 tiles of the plot on both axes is used. A
                                    // group with no such tile is passed over.
                                    if ((occupant != null) &&
                                            !occupant.isBuilding() &&
                                            (Math.abs(plot.cell.x - xy[0]) <= 3 &&
                                                    (Math.abs(plot.cell.y - xy[1]) <= 3))) {

                                        active = new int[]{xy[0], xy[1]};
                                        break;
                                    }
                                }
                            }


                            if (active != null) {
                                for (int p = 0; p < script.targetIds.length;
                                     p++) {
                                    if (plot.cropType.id == script.targetIds[p]) {

                                        // The tier picks which plot measure must reach span. When
                                        // the measure falls short, the next target id is tried.
                                        // Tiers 1 to 3 first start their task, once, when a
                                        // controller is given and the slot is free. A tier outside
                                        // 1 to 8 sets no requirement.
                                        if (script.tier == 1) {

                                            if (plot.getTotalIncome() < script.span) {


                                                if (button != null) {
                                                    if (!isSlotFilled(147)) {
                                                        startTask(147, null,
                                                                new int[]{button.owner3});
                                                        System.out.println(script.name);
                                                    }

                                                }
                                                continue;
                                            }
                                        } else if (script.tier == 2) {

                                            if (plot.getWaterLevel() < script.span) {
                                                if (button != null) {
                                                    if (!isSlotFilled(146)) {
                                                        startTask(146, null,
                                                                new int[]{button.owner3});
                                                    }

                                                }
                                                continue;
                                            }
                                        } else if (script.tier == 3) {

                                            if (plot.getPercent() < script.span) {
                                                if (button != null) {
                                                    if (!isSlotFilled(145)) {
                                                        startTask(145, null,
                                                                new int[]{button.owner3});
                                                    }

                                                }
                                                continue;
                                            }
                                        } else if (script.tier == 4) {

                                            if (plot.earlyValue() < script.span) {

                                                continue;
                                            }
                                        } else if (script.tier == 5) {

                                            if (plot.midValue() < script.span) {

                                                continue;
                                            }
                                        } else if (script.tier == 6) {

                                            if (plot.lateValue() < script.span) {

                                                continue;
                                            }

                                        } else if (script.tier == 7) {

                                            if (plot.ripeValue() < script.span) {

                                                continue;
                                            }
                                        } else if (script.tier == 8) {

                                            if (plot.growthLimit() < script.span) {

                                                continue;
                                            }
                                        }

                                        // The result holds the project, the group and the chosen
                                        // tile as {x, y}.
                                        return new Object[]{
                                                script, cd, active
                                        };
                                    }
                                }
                            }


                        }
                    }
                }
            }
        }

        // Returns null when no combination of project, group and crop qualifies.
        return null;
    }


    public final int[][] isoCoords(int oldx, int x,
                                   int oldy, int y) {
        int sumX = x * 2 + oldx;
        int newx = x - oldx / 2;
        int sumY = y * 2 + oldy;
        int newy = y - oldy / 2;
        // Example: oldx 4, x 10, oldy 2 and y 6 give sumX 24, newx 8, sumY 14 and newy 5, so the
        // result is {{-1, 7}, {7, 8}}. Division truncates toward zero.
        area[0][0] = sumY / 2 - newx;
        area[0][1] = (newx + sumY / 2) / 2;
        area[1][0] = sumX / 2 - newy;
        area[1][1] = (sumX / 2 + newy) / 2;
        return area;
    }


    public final Vector getActiveUnits() {
        Vector active = new Vector();
        for (int j = 0; j < players.length; j++) {
            // Null entries and units whose active is not 1 are left out.
            if ((players[j] != null) && (players[j].active == 1)) {
                active.addElement(players[j]);
            }
        }
        return active;
    }


    // Picks the unit for the current mode, records it and queues the matching message.
    public final void runEnemyTurn() {
        // slotData.values[41] is 2 in mode 1 and 3 otherwise. slotData.values[42] is fixed at 6 only in
        // modes 1 and 2.
        if (slotData.values[40] == 1) {
            slotData.values[41] = 2;
        } else {
            slotData.values[41] = 3;
        }


        if ((slotData.values[40] != 1) &&
                (slotData.values[40] != 2)) {
            slotData.values[42] = randomBelow(3) + 12;
        } else {
            slotData.values[42] = 6;
        }


        // Modes 0 and 1 use the sorted finders. Any other mode draws at random from units that are
        // not active and have recordKey -1. slotData.values[39] keeps the chosen id so that the
        // finders skip it next time.
        if (slotData.values[40] == 0) {

            Player attacker = findWeakestUnit();
            if (attacker != null) {
                slotData.values[39] = attacker.id;
                startTask(141, attacker.name, null);
            }
        } else if (slotData.values[40] == 1) {
            Player attacker = findStrongestUnit();
            if (attacker != null) {
                slotData.values[39] = attacker.id;
                startTask(142, attacker.name, null);
            }
        } else {
            Vector active = new Vector();
            for (int q = 0; q < players.length; q++) {
                if ((players[q] != null) && (players[q].active != 1) &&
                        (players[q].recordKey == -1)) {
                    active.addElement(players[q]);
                }
            }

            if (active.size() > 0) {
                Player attacker =
                        (Player) active.elementAt(randomBelow(active.size()));
                slotData.values[39] = attacker.id;
                startTask(143, attacker.name, null);
            }
        }


        // Stats are cleared only after the pick, so the ordering above uses the scores from before
        // clearing.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].clearStats();
            }
        }

    }


    // Active units sorted by score, highest first; returns the first one not picked last time.
    public final Player findWeakestUnit() {
        Vector active = getActiveUnits();
        Vector ordered = new Vector();
        for (int i = 0; i < active.size(); i++) {
            Player u = (Player) active.elementAt(i);
            boolean added = false;
            for (int k = 0; k < ordered.size(); k++) {
                Player orderedUnit = (Player) ordered.elementAt(k);
                // The strict comparison keeps units with equal scores in their original order.
                if (u.totalStatScore() > orderedUnit.totalStatScore()) {
                    ordered.insertElementAt(u, k);
                    added = true;
                    break;
                }
            }

            if (!added) {
                ordered.addElement(u);
            }
        }


        for (int j = 0; j < ordered.size(); j++) {
            Player u = (Player) ordered.elementAt(j);
            if (u.id != slotData.values[39]) {
                return u;
            }
        }


        // Returns null when there are no active units or the only one was picked last time.
        return null;
    }


    // Active units sorted by score, lowest first; returns the first one not picked last time.
    public final Player findStrongestUnit() {
        Vector active = getActiveUnits();
        Vector ordered = new Vector();
        for (int i = 0; i < active.size(); i++) {
            Player u = (Player) active.elementAt(i);
            boolean added = false;
            for (int k = 0; k < ordered.size(); k++) {
                Player orderedUnit = (Player) ordered.elementAt(k);
                // The strict comparison keeps units with equal scores in their original order.
                if (u.totalStatScore() < orderedUnit.totalStatScore()) {
                    ordered.insertElementAt(u, k);
                    added = true;
                    break;
                }
            }

            if (!added) {
                ordered.addElement(u);
            }
        }


        for (int j = 0; j < ordered.size(); j++) {
            Player u = (Player) ordered.elementAt(j);
            if (u.id != slotData.values[39]) {
                return u;
            }
        }


        // Returns null when no active unit differs from the last pick.
        return null;
    }


    public final Vector getBuildings() {
        Vector buildings = new Vector();
        for (int p = 0; p < facilities.length; p++) {
            // Only facilities in state 1 or 2 are returned.
            if ((facilities[p] != null) &&
                    ((facilities[p].state == 1) ||
                            (facilities[p].state == 2))) {
                buildings.addElement(facilities[p]);
            }
        }
        return buildings;
    }


    public final int getAttackRate(Player button) {
        Plot p = findObjectById(button);
        if (p != null) {

            int max = cellSize(button);
            int total = tileMap.typeCounts[p.id] +
                    tileValues[p.id];
            if (total < max) {

                // The division comes before the multiplication and truncates: max 8 and total 3
                // give 104 / 8 * 3 + 1 = 40.
                return 104 / max * total + 1;
            }



        }

        // Also returns -1 once the count has reached max.
        return -1;
    }


    public final long spendGold(long amt, int reason) {
        // A reason of -1 spends without recording anything. A negative amount adds gold.
        if (reason != -1) {
            addToMatrix(1, reason, amt);
        }
        slotData.longValues[0] =
                clampLong(slotData.longValues[0] - amt, Long.MIN_VALUE, Long.MAX_VALUE);


        // Task 26 starts only while the balance is below zero and its slot is free.
        if (slotData.longValues[0] < 0) {
            if (!isSlotFilled(26)) {
                startTask(26, null, null);
            }
        }
        return slotData.longValues[0];
    }


    public final Vector getAvailableItems(boolean unit) {

        Vector items = new Vector();
        for (int i = 0; i < visitors.size(); i++) {
            UnitController button = (UnitController) visitors.elementAt(i);
            // Without unit, only controllers with mode2 0 are kept. With unit, those with mode2 5
            // are kept as well.
            if ((button.mode2 != 0) && (!unit || (unit && (button.mode2 != 5)))) {
                continue;
            }




            // Controllers with flag 512 set are never returned.
            if (BitUtil.isSet(button.statusFlags, 512)) {
                continue;
            }

            items.addElement(button);
        }

        return items;
    }

    public final SpriteSet pickSprite(Plot piece) {
        // Rate 1 pieces draw from enemySprites and all others from dialogBox.
        return piece.rate == 1 ? enemySprites : dialogBox;
    }



    public final void initState() {
        saveRecord = new SaveData(EMPTY_EFFECTS, DEFAULT_STATS,
                ZERO_OFFSET, messages, CELL_SPRITE_DATA);
    }


    public final void addDrawCommand(int offsetX, int offsetY, int size, int radius,
                                     int fillColor) {
        // Each command is an int array led by its code, here 12 and 0, followed by the arguments
        // in order.
        drawList.addElement(new int[]{12, 0, offsetX,
                offsetY, size, radius, fillColor});
    }

    public final void addMessage(int code, String message) {
        addMessage(code, message, 0, -1);
    }

    /**
     * Writes saveRecord, while spendGold works on slotData.
     */
    public final void setGold(long i) {
        saveRecord.longValues[0] = i;
    }

    public final void drawHeaderFrame(Graphics g, int x, int y) {
        sprites.parts[33].draw(g, x, y, sprites.images, 0);
    }

    public final void drawPanelFrame(Graphics g, int x, int y, int i) {
        sprites.draw(g, x, y, 79, i);
    }

    public final void drawBox(Graphics g, int x1, int y1, int x2, int y2) {
        int centerFill = Graphics.rgb(247, 253, 247);
        g.setColor(centerFill);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        int outerBorder = Graphics.rgb(146, 181, 164);
        int innerBorder = Graphics.rgb(222, 234, 225);
        // The straight edges stop 4 pixels short of each corner, leaving room for the corner
        // sprites drawn last. x2 and y2 are exclusive, so the far edges lie at x2 - 1 and y2 - 1.
        int left=x1 + 4;
        int right=x2 - 5;
        g.setColor(outerBorder);
        g.drawLine(left, y1, right, y1);
        g.drawLine(left, y2 - 1,
                right, y2 - 1);
        g.setColor(innerBorder);
        g.drawLine(left, y1 + 1,
                right, y1 + 1);
        g.drawLine(left, y2 - 2,
                right, y2 - 2);
        g.setColor(outerBorder);
        g.drawLine(x1, y1 + 4,
                x1, y2 - 5);
        g.drawLine(x2 - 1, y1 + 4,
                x2 - 1, y2 - 5);
        g.setColor(innerBorder);
        g.drawLine(x1 + 1, y1 + 4,
                x1 + 1, y2 - 5);
        g.drawLine(x2 - 2, y1 + 4,
                x2 - 2, y2 - 5);
        sprites.parts[4].draw(g, x1, y1, sprites.images, 0);
        sprites.parts[4].draw(g, x2, y1, sprites.images, 1);
        sprites.parts[4].draw(g, x2, y2, sprites.images, 2);
        sprites.parts[3].draw(g, x1, y2, sprites.images, 3);
    }

    // Draws the parts of one frame; slots 2 to 7 take images from the other sprite sets.
    public final void drawSpriteParts(Graphics g, int x, int y,
                                      int spriteId, int frame, int offsetY, int mainFrame, int effectFrame,
                                      int infoFrame, int panelFrame) {
        int[][] parts = cursorPanel.parts[spriteId].getFrameParts(frame);

        // Parts 3 to 6 and parts from 8 on are shifted up by offsetY. Sprites 28, 40 and 62 are
        // never shifted.
        int yOffset = -offsetY;
        if ((spriteId == 28) || (spriteId == 40) ||
                (spriteId == 62)) {
            yOffset = 0;
        }

        // A part whose entry 1 is -1 is absent. Entries 2 to 5 feed drawRegion, entries 6 and 7
        // are offsets from x and y, and a nonzero entry 8 turns draw mode 1 on for that part only.
        if (parts[0][1] != -1) {
            cursorPanel.parts[spriteId].draw(g, x, y, cursorPanel.images, frame, 0);
        }

        if (parts[1][1] != -1) {
            cursorPanel.parts[spriteId].draw(g, x, y, cursorPanel.images, frame, 1);
        }

        // A frame argument of -1 skips every slot that uses it. parts needs at least 8 rows.
        if ((parts[2][1] != -1) && (mainFrame != -1)) {
            if (parts[2][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(cursorPanel.images[mainFrame],
                    parts[2][6] + x, parts[2][7] + y, parts[2][2],
                    parts[2][3], parts[2][4], parts[2][5]);
            if (parts[2][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[3][1] != -1) && (effectFrame != -1)) {
            if (parts[3][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(bottomPanel.images[effectFrame],
                    parts[3][6] + x, parts[3][7] + y + yOffset,
                    parts[3][2], parts[3][3], parts[3][4], parts[3][5]);
            if (parts[3][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[4][1] != -1) && (effectFrame != -1)) {
            if (parts[4][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(bottomPanel.images[effectFrame],
                    parts[4][6] + x, parts[4][7] + y + yOffset,
                    parts[4][2], parts[4][3], parts[4][4], parts[4][5]);
            if (parts[4][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[5][1] != -1) && (infoFrame != -1)) {
            if (parts[5][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(infoPanel.images[infoFrame],
                    parts[5][6] + x, parts[5][7] + y + yOffset,
                    parts[5][2], parts[5][3], parts[5][4], parts[5][5]);
            if (parts[5][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[6][1] != -1) && (panelFrame != -1)) {
            if (parts[6][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(decorSprites.images[panelFrame],
                    parts[6][6] + x, parts[6][7] + y + yOffset,
                    parts[6][2], parts[6][3], parts[6][4], parts[6][5]);
            if (parts[6][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[7][1] != -1) && (mainFrame != -1)) {
            if (parts[7][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(cursorPanel.images[mainFrame],
                    parts[7][6] + x, parts[7][7] + y, parts[7][2],
                    parts[7][3], parts[7][4], parts[7][5]);
            if (parts[7][8] != 0) {
                g.setMode(0);
            }
        }

        if (parts.length >= 9) {
            for (int p = 8; p < parts.length; p++) {
                cursorPanel.parts[spriteId].draw(g, x, y + yOffset,
                        cursorPanel.images, frame, p);
            }
        }

    }

    public final void drawUnitIcon(Graphics g, int x, int y, Player b) {
        if (b != null) {

            // The level frame is drawn first, then the tier frame on top, 1 pixel lower and to the
            // right.
            sprites.parts[52].draw(g, x, y, sprites.images, b.level);
            sprites.parts[51].draw(g, x + 1, y + 1, sprites.images, b.tier);
        }

    }


    // Draws prefix, value with a separator every three digits, and postfix using digit sprites.
    public final void drawNumber(Graphics g, int frameIndex, String prefix, long value,
                                 String postfix, int x, int y, int anchor) {

        int divWidth = digitSprites.parts[frameIndex].getPart(10, 0)[4];
        int digitWidth = digitSprites.parts[frameIndex].getPart(0, 0)[4];
        int spacing = 0;


        long divisor = 1;
        int digits = 1;
        long tempValue = value;
        // Counts the digits and leaves divisor at the place value of the leading digit; 0 counts
        // as one digit with divisor 1.
        while (tempValue / 10 > 0) {
            tempValue /= 10;
            divisor *= 10;
            digits += 1;
        }


        int spriteNum = 0;
        if (prefix.length() > 0) {
            spriteNum += 1;
        }

        if (postfix.length() > 0) {
            spriteNum += 1;
        }

        int totalWidth = 0;


        spriteNum += digits;

        // spacing is 0, so the spacing terms add nothing as written.
        totalWidth += (spriteNum * digitWidth) +
                ((spriteNum * spacing) - spacing);


        // There is one separator per full group of three after the leading digit. With 7 digits
        // that is (7 - 1) / 3 = 2, so with no prefix or postfix the width is 7 digit widths plus 2
        // separator widths.
        totalWidth += ((digits - 1) / 3) * (divWidth + spacing);

        int xPos = x;

        // Flag 2 centres the number on x and flag 4 makes x its right edge; otherwise x is its
        // left edge.
        if (BitUtil.isSet(anchor, 2)) {
            xPos -= totalWidth / 2;
        } else if (BitUtil.isSet(anchor, 4)) {
            xPos -= totalWidth;
        }


        for (int i = 0; i < prefix.length(); i++) {
            char ch = prefix.charAt(i);
            // Prefix and postfix characters are drawn as frame ch - '0'; a space leaves a gap one
            // digit wide.
            if (ch != ' ') {
                digitSprites.parts[frameIndex].draw(g, xPos, y,
                        digitSprites.images, ch - '0');
            }
            xPos = xPos + digitWidth + spacing;
        }


        int divCycle = 3;
        // This is the index of the first digit a separator follows. For 1234567, digits is 7, so
        // this is 7 - 6 - 1 = 0; separators then follow indexes 0 and 3, drawing 1,234,567.
        int divPosition = digits - (digits - 1) / divCycle * divCycle - 1;


        for (int i = 0; i < digits; i += 1) {
            digitSprites.parts[frameIndex].draw(g, xPos, y,
                    digitSprites.images, (int) (value / divisor));
            value = value % divisor;
            divisor = divisor / 10;
            xPos = xPos + digitWidth + spacing;


            if (i == divPosition && i < digits - 1) {
                digitSprites.parts[frameIndex].draw(g, xPos, y,
                        digitSprites.images, 10);
                divPosition += divCycle;
                xPos = xPos + divWidth + spacing;
            }
        }


        for (int i = 0; i < postfix.length(); i++) {
            char ch = postfix.charAt(i);
            if (ch != ' ') {
                digitSprites.parts[frameIndex].draw(g, xPos, y,
                        digitSprites.images, ch - '0');
            }
            xPos = xPos + digitWidth + spacing;
        }


    }


    // Draws every tile of a piece's layout on the isometric grid, with its overlays and icons.
    public final void drawPieceGrid(Graphics g, Plot snd,
                                    int x, int y, int frame) {
        int u, v;


        int[][] layout = snd.grid;


        if (snd.cols * snd.rows > 1) {
            layout = snd.grid;
        }


        int startX = x;
        int startY = y;
        // The start is shifted back by the column and row counts so that the last tile, row rows-1
        // and column cols-1, lands exactly at (x, y) and every other tile sits above it. The
        // column count comes from row 0, so all rows need that length.
        startX = startX - ((layout[0].length - 1) * 30);
        startY = startY - ((layout[0].length - 1) * 15);
        startX = startX + ((layout.length - 1) * 30);
        startY = startY - ((layout.length - 1) * 15);


        for (int m = 0; m < layout.length; m++) {
            for (int n = 0; n < layout[m].length; n++) {
                // Each column steps 30 right and 15 down and each row 30 left and 15 down, giving
                // a diamond grid of 60 by 30 tiles.
                u = startX + (n * 30) - (m * 30);
                v = startY + (n * 15) + (m * 15);


                // -1 marks an empty cell; any other value is an index into plots.
                if (layout[m][n] != -1) {
                    Plot p =
                            plots[layout[m][n]];


                    int duration = p.duration;


                    int pixFrame = frame;
                    // The overlay frame applies only to cells taken by another piece.
                    if ((p != snd) &&
                            (snd.overlay[m][n] != -1)) {
                        pixFrame = snd.overlay[m][n];
                    }


                    int frameOffset = 0;
                    SpriteSet sprite =
                            pickSprite(p);
                    // Rate 1 pieces come from enemySprites and shift their animation by the
                    // current phase.
                    if (p.rate == 1) {
                        frameOffset = phase();
                    }
                    sprite.draw(g, u, v,
                            p.tier + frameOffset,
                            pixFrame);


                    // The piece's own rate adds one more layer on every cell; rate 10 alternates
                    // between animations 83 and 84 by phase.
                    if (snd.rate == 9) {
                        sprite.draw(g,
                                u, v, 67, pixFrame);
                    } else if (snd.rate == 10) {
                        if (phase()
                                == 3) {
                            sprite.draw(g,
                                    u, v,
                                    84, pixFrame);
                        } else {
                            sprite.draw(g,
                                    u, v, 83, pixFrame);
                        }

                    } else if (snd.rate == 15) {
                        sprite.draw(g,
                                u, v, 90, 0);
                    } else if (snd.rate == 17) {
                        sprite.draw(g,
                                u, v, 102, 0);
                    }



                    if (p.getBuilding() != null) {

                        Player building =
                                p.getBuilding();
                        if (building.cost != -1) {
                            // These labels are drawn only on frame 3.
                            if (frame == 3) {
                                dialogBox.parts[17].draw(g, u, v, dialogBox.images,
                                        building.cost);
                            }
                        }


                        if (building.growthDays != -1) {
                            if (frame == 3) {
                                dialogBox.parts[9].draw(g, u, v, dialogBox.images,
                                        building.growthDays);
                            }
                        }


                        if (building.sellDays != -1) {
                            if (frame == 3) {
                                dialogBox.parts[19].draw(g, u, v, dialogBox.images,
                                        building.sellDays);
                            }
                        }


                        if (building.recordKey != -1) {

                            int labelOffset = 10;
                            Villager
                                    unit = building.location;
                            // Villagers with cost 0, 1 or 2 get their icon 5 pixels higher.
                            if ((unit.cost == 0) ||
                                    (unit.cost == 1) ||
                                    (unit.cost == 2)) {
                                labelOffset = 5;
                            }


                            unit.drawIcon(g, u + 30,
                                    v + 15 + labelOffset,
                                    54, 0);
                            drawPlayerIcon(g, u + 16,
                                    v + 10, building);
                        } else {
                            drawPlayerIcon(g, u,
                                    v + 10, building);
                        }


                    }


                    if (p.workerCount != -1) {
                        // workerCount indexes events, and that group's level indexes villagers for
                        // the portrait.
                        Event cd = events[p.workerCount];
                        sprites.parts[57].draw(g, u + 15,
                                v + 15 + 7 - 2,
                                sprites.images, villagers[cd.level].portrait);
                    }


                }
            }
        }

    }

    /**
     * Whether a label's focus target is active, so that it shows the highlight and the arrow; a
     * label without a target never is.
     */
    public final boolean isActive(Selector selector) {
        return selector != null && selector.isActive();
    }
}
