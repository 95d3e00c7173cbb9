/*
 * Holds one villager definition parsed from a tab-separated line and the mutable stats that
 * resetTurn seeds from it: working, energy, mood, health and the timer counters. Stat changes go
 * through add methods that clamp against the matching max field. advanceTime rolls the timer over
 * 100 to raise yearCount and runs game command chains every tenth count. readState/writeState
 * persist the eight runtime fields as shorts in matching order. drawCard and drawIcon choose
 * between a portrait sprite and a body drawn from stage, offsetY, charm and intellect.
 */
package game.model;

import app.game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * 住民のデータクラスです。
 */
public final class Villager extends BaseEntry {
    public static GameState game;

    /**
     * sexLabels has two entries and ageLabels four, each converted once through TextUtil.convert
     * when the class loads.
     */
    public static final String[] sexLabels = {TextUtil.convert("\u7537"), TextUtil.convert("\u5973")};
    public static final String[] ageLabels = {TextUtil.convert("\u5b50\u4f9b"),
            TextUtil.convert("\u82e5\u8005"), TextUtil.convert("\u4e2d\u5e74"), TextUtil.convert("\u5e74\u914d")};

    /**
     * Four fixed multi-line texts, each containing line breaks, converted once when the class
     * loads.
     */
    public static String sowingTip = TextUtil.convert("\u7a2e\u307e\u304d\u5c02\u9580\uff9b\uff8e\uff9e\uff6f\uff84\u3002\n\u5468\u56f2\u306e\u7551\u306b\n\u4e00\u6c17\u306b\u7a2e\u3092\u307e\u304d\u307e\u3059\u3002");
    public static String growingTip = TextUtil.convert("\u6c34\u3084\u308a\u5c02\u9580\uff9b\uff8e\uff9e\uff6f\uff84\u3002\n\u5468\u56f2\u306e\u82bd\u304c\u51fa\u3066\u3044\u308b\u7551\u304c\n\u4e00\u6c17\u306b\u6210\u9577\u3057\u307e\u3059\u3002");
    public static String weedingTip = TextUtil.convert("\u8349\u53d6\u308a\u5c02\u9580\uff9b\uff8e\uff9e\uff6f\uff84\u3002\n\u5468\u56f2\u306e\u6210\u9577\u4e2d\u306e\u7551\u3092\n\u4e00\u6c17\u306b\u53ce\u7a6b\u5f85\u3061\u306b\u3057\u307e\u3059\u3002");
    public static String harvestTip = TextUtil.convert("\u53ce\u7a6b\u5c02\u9580\uff9b\uff8e\uff9e\uff6f\uff84\u3002\n\u5468\u56f2\u306e\u53ce\u7a6b\u5f85\u3061\u306e\u7551\u3092\n\u4e00\u6c17\u306b\u53ce\u7a6b\u3057\u307e\u3059\u3002");

    public int stage;
    public int cost;
    public int portrait;
    public int[] schedule;
    public int speed;
    public int strength;
    public int intellect;
    public int charm;
    public int patience;
    public int offsetY;

    public int baseEnergy;
    public int baseMood;
    public int baseHealth;
    public int maxEnergy;
    public int maxMood;
    public int maxHealth;

    public int attackPower;
    public int defense;
    public int morale;

    public String name;

    public int working;
    public int energy;
    public int mood;
    public int health;

    /**
     * Stays within 0 to 99 after advanceTime, which wraps it on reaching 100.
     */
    public int timer = 0;
    /**
     * Raised once per timer rollover and passed to GameState.min with 99 as its cap.
     */
    public int yearCount;
    public int bonusF;
    public int bonusG;

    public static int computeCost(int a) {
        // Piecewise rounding of roughly a tenth of a. Examples: 20 gives 2; 50 gives 5; 350 gives
        // 34 minus 34 % 4, so 32; 700 gives 69 minus 69 % 5, so 65. Negative input falls in the
        // first branch and gives 2.
        int s = a * 99 / 999;
        if (a < 30) {
            s = 2;
        }
        else if (a < 100) {
            s = a / 10;
        }
        else if (a < 500) {
            s -= s % (a / 100 + 1);
        }
        else {
            s -= s % 5;
        }
        return s;
    }

    public Villager() {
    }

    /***
     * 定義文字列から住民を生成します。
     */
    public Villager(int type, String def) {
        // The parsed first column below replaces this value, so index ends up as the definition's
        // own number, and typeId is not set.
        index = type;
        if (game == null) {
            game = GameState.getInstance();
        }

        String[] s = StringUtil.split(def, "\t", true);
        int i = 0;
        index = Integer.parseInt(s[i++]);
        name = s[i++];
        stage = Integer.parseInt(s[i++]);
        cost = Integer.parseInt(s[i++]);
        schedule = GameState.parseIntList(s[i++]);
        speed = Integer.parseInt(s[i++]);
        strength = Integer.parseInt(s[i++]);
        intellect = Integer.parseInt(s[i++]);
        charm = Integer.parseInt(s[i++]);
        // portrait is read after charm, so the column order differs from the field declaration
        // order.
        portrait = Integer.parseInt(s[i++]);
        patience = Integer.parseInt(s[i++]);
        offsetY = Integer.parseInt(s[i++]);
        baseEnergy = Integer.parseInt(s[i++]);
        baseMood = Integer.parseInt(s[i++]);
        baseHealth = Integer.parseInt(s[i++]);
        maxEnergy = Integer.parseInt(s[i++]);
        maxMood = Integer.parseInt(s[i++]);
        maxHealth = Integer.parseInt(s[i++]);
        attackPower = Integer.parseInt(s[i++]);
        defense = Integer.parseInt(s[i++]);
        morale = Integer.parseInt(s[i++]);
        flags = Integer.parseInt(s[i++]);
    }

    /***
     * 初期状態にリセットします。
     */
    public final void resetTurn() {
        working = 0;
        // Flag bit 1 marks villagers who start every new game already working.
        if (hasFlag(1)) {
            working = 1;
        }
        energy = baseEnergy;
        mood = baseMood;
        health = baseHealth;
        timer = 0;
        yearCount = 0;
        bonusF = 0;
        bonusG = 0;
    }

    public final void readState(InputStream i) throws IOException {
        // Reads eight shorts in exactly the order writeState writes them; values outside the short
        // range do not round-trip.
        working = StreamUtil.readShort(i);
        energy = StreamUtil.readShort(i);
        mood = StreamUtil.readShort(i);
        health = StreamUtil.readShort(i);
        timer = StreamUtil.readShort(i);
        yearCount = StreamUtil.readShort(i);
        bonusF = StreamUtil.readShort(i);
        bonusG = StreamUtil.readShort(i);
    }

    public final void writeState(OutputStream o) throws IOException {
        StreamUtil.writeShort(o, (short) working);
        StreamUtil.writeShort(o, (short) energy);
        StreamUtil.writeShort(o, (short) mood);
        StreamUtil.writeShort(o, (short) health);
        StreamUtil.writeShort(o, (short) timer);
        StreamUtil.writeShort(o, (short) yearCount);
        StreamUtil.writeShort(o, (short) bonusF);
        StreamUtil.writeShort(o, (short) bonusG);
    }

    /**
     * 住民を描画します。
     */
    public final void drawCard(Graphics g, int x, int y) {
        // Drawing is clipped to a 240-pixel-wide band from the top down to y, so only what lies
        // above y is shown.
        g.setClip(0.0F, 0.0F, 240.0F, y);

        if (portrait != -1) {
            // A portrait of -2 draws part 95 of portraitSprites at frame 0; any other value except
            // -1 goes through drawSprite with portrait as its last argument.
            if (portrait == -2) {
                game.portraitSprites.parts[95].draw(g, x, y + 12, game.portraitSprites.images, 0);
            }
            else {
                game.drawSprite(g, x, y + 12, 57, portrait);
            }
        }
        else {
            // With no portrait the body pose follows stage: stages 2 and 3 use 53, stage 5 uses
            // 161, and all others use 21.
            int pose = 21;
            if (stage == 2 || stage == 3) {
                pose = 53;
            }
            if (stage == 5) {
                pose = 161;
            }

            int yShift = 0;
            // Only stage 3 is drawn 6 pixels higher.
            if (stage == 3) {
                yShift = -6;
            }
            game.drawSpriteParts(g, x, y + 12 + offsetY + yShift, pose, 0,
                    offsetY, charm, intellect, -1, -1);
        }

        // The clip set above must be reset so later drawing is not cut off.
        g.resetClip();
    }

    /**
     * 住民のアイコンを描画します。
     */
    public final void drawIcon(Graphics g, int x, int y, int pose, int frame) {
        if (portrait != -1) {
            if (portrait == -2) {
                // The frame wraps by part 96's frame count, so any non-negative counter may be
                // passed.
                game.portraitSprites.parts[96].draw(g, x, y, game.portraitSprites.images,
                        frame % game.portraitSprites.parts[96].getFrameCount());
            }
            else {
                game.drawSprite(g, x, y, 57, portrait);
            }
        }
        else {
            // For index 6 an extra effect is drawn first, so the character is drawn over it.
            // Wrapped like the robot's frame, so callers may pass an ever-growing counter here too.
            frame %= game.bodySprites.parts[pose].getFrameCount();
            if (index == 6) {
                game.gameSprites.parts[137].draw(g, x, y, game.gameSprites.images, frame);
            }
            game.drawSpriteParts(g, x, y, pose, frame, offsetY, charm, intellect, -1, -1);
        }
    }

    /***
     * 住民を稼働状態にします。
     */
    public final void activate() {
        working = 1;
    }

    /**
     * 住民に体力分を加算します。
     */
    public final void addEnergy(int amount) {
        // Passes 0 and maxEnergy as the bounds to GameState.clamp. Example: energy 8, max 10, +5
        // stores 10.
        energy = GameState.clamp(energy + amount, 0, maxEnergy);
    }

    /**
     * 住民の体力を得ます。
     */
    public final int getEnergy() {
        return energy;
    }

    /**
     * 住民に気分分を加算します。
     */
    public final void addMood(int amount) {
        // Bounded the same way between 0 and maxMood.
        mood = GameState.clamp(mood + amount, 0, maxMood);
    }

    /**
     * 住民の気分を得ます。
     */
    public final int getMood() {
        return mood;
    }

    /**
     * 住民に体調分を加算します。
     */
    public final void addHealth(int amount) {
        // Bounded the same way between 0 and maxHealth.
        health = GameState.clamp(health + amount, 0, maxHealth);
    }

    /**
     * 住民の体調を得ます。
     */
    public final int getHealth() {
        return health;
    }

    /**
     * 気分の値から住民の価値を返します。
     */
    public final int getCost() {
        // Cost follows mood through computeCost. Example: mood 50 gives 5.
        return Villager.computeCost(mood);
    }

    /**
     * 内部時間を進めます。
     */
    public final void advanceTime(int amount) {
        // One call raises yearCount by at most one, even if amount is 200 or more.
        if (timer + amount >= 100) {
            yearCount = GameState.min(yearCount + 1, 99);

            game.showText("", index);

            // 10回ごとに追加のコマンドを実行します
            if (yearCount % 10 == 0) {
                // Column 1 of row 0 of task table 134's primary list is passed into the first
                // command.
                int eventParam = game.tables[134].primary[0][1];
                // First chain: a single command of kind 2 with the table value and this villager's
                // index.
                int[][] events = new int[1][3];
                events[0][0] = 2;
                events[0][1] = eventParam;
                events[0][2] = index;
                game.runChain(events, null, null, 0);

                // Second chain: a single command of kind 47 with this villager's index, 4 plus
                // GameState.random(6), and 1000.
                events = new int[1][4];
                events[0][0] = 47;
                events[0][1] = index;
                events[0][2] = 4 + GameState.random(6);
                events[0][3] = 1000;
                game.runChain(events, null, null, 0);
            }

        }
        // Adding 100 before the modulo keeps the result non-negative for amounts down to -100
        // minus the timer. Example: timer 90 and amount 25 gives 15; timer 10 and amount -30 gives
        // 80.
        timer = (timer + amount + 100) % 100;
    }

    /***
     * 住民の名前を返します。
     */
    public final String getName() {
        return name;
    }

    /**
     * 住民の防御力を返します。
     */
    public final int getDefense() {
        int v = defense;
        for (int i = 0; i < game.units.length; i++) {
            Unit u = game.units[i];
        }
        return v;
    }

    public final int getPriority() {
        // Every villager reports the same priority, 5.
        return 5;
    }
}
