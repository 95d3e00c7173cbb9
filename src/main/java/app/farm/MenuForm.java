/*
 * Builds each menu kind's lines in the constructor, each as a display text paired with an integer
 * code. tick and onTouch turn a key press or a tap into choose(line), which removes the menu from
 * the frame loop and dispatches the line's code by kind. A code can push a list or another menu,
 * place a building, act on the selected cell, use an item, open a save slot, start a hint task or
 * change an option. draw keeps the cursor's line visible by moving first, and onTouch maps taps
 * using that same first. RENAME has no lines; it takes letters through onKey, and any tap confirms
 * the name.
 */
package app.farm;

import android.view.MotionEvent;

import app.game.GameState;
import app.hud.GameHud;
import game.form.EventForm;
import game.model.Equipment;
import game.model.Plot;
import game.model.Policy;
import game.unit.Cell;
import game.unit.FarmPlot;
import game.unit.GridCell;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * The farm's menus, one a kind: the main menu (the lists, save, rename, hints, options, back to the
 * title), the build list, the selected cell's menu (turn, flip, remove or stop building an object,
 * open locked land, use an item there), the items that act on an area, the save slots, the name
 * entry, the phone calls for a hint and the options. A tap or the select key chooses a line.
 */
public final class MenuForm extends GameForm {
	/**
	 * A kind indexes TITLES and picks the constructor's branch; any value past HINT is treated as
	 * OPTIONS.
	 */
	public static final int MAIN = 0, BUILD = 1, CELL = 2, USE = 3, SAVE = 4, RENAME = 5, HINT = 6, OPTIONS = 7;
	/** What the cell menu's lines do. */
	private static final int ROTATE = 0, FLIP = 1, REMOVE = 2, EXPAND = 3, ITEM = 4;
	/** The main menu's line that goes back to the title; its others open a menu kind, or a list at 100 + its kind. */
	private static final int TITLE = -1;
	/**
	 * Runs in step with MAIN_LINES. A code of 100 or more is turned into new ListForm(code - 100),
	 * so 100 + ListForm.SHOP opens the shop list; a smaller code opens that MenuForm kind.
	 */
	private static final int[] MAIN_CODES = {SAVE, RENAME, 100 + ListForm.ITEMS, 100 + ListForm.SHOP, 100 + ListForm.STAFF,
			100 + ListForm.REQUESTS, 100 + ListForm.INVESTMENTS, 100 + ListForm.CONTESTS, 100 + ListForm.MONTHLY,
			100 + ListForm.YEARLY, 100 + ListForm.RANKING, 100 + ListForm.RECORDS, HINT, OPTIONS, TITLE};
	private static final String[] MAIN_LINES = {GameState.menuLabels[7], GameState.menuLabels[17], GameState.menuLabels[25],
			TextUtil.convert("ショップ"), TextUtil.convert("スタッフ"), TextUtil.convert("依頼"), TextUtil.convert("投資"),
			TextUtil.convert("コンテスト"), GameState.menuLabels[28], GameState.menuLabels[27], TextUtil.convert("ランキング"),
			TextUtil.convert("記録"), GameState.menuLabels[14], TextUtil.convert("設定"), GameState.menuLabels[2]};
	/**
	 * CELL's empty title is replaced in cellLines by what stands on the cell.
	 */
	private static final String[] TITLES = {GameState.menuLabels[8], GameState.menuLabels[25], "", GameState.menuLabels[25],
			GameState.menuLabels[7], GameState.menuLabels[17], GameState.menuLabels[14], TextUtil.convert("設定")};
	private static final String[] PANEL_MODES = {TextUtil.convert("大"), TextUtil.convert("小"), TextUtil.convert("なし")};
	/** The first line's top, the line height, the margin, and the longest name, in design pixels and letters. */
	private static final int TOP = 28, LINE = 20, X = 10;
	private final int kind;
	/** Each line's text (its right-hand part after a tab) and what choosing it does, by kind. */
	private final Vector lines = new Vector(), codes = new Vector();
	private String title;
	/**
	 * cursor is the highlighted line's index and first is the top visible line's; draw moves first
	 * so the cursor stays in view.
	 */
	private int cursor, first;
	/** The name being typed (RENAME). */
	private String name;

	public MenuForm(final int kind) {
		super(5);
		this.kind = kind;
		final GameState state = GameState.getInstance();
		title = TITLES[kind];
		if (kind == MAIN) {
			for (int i = 0; i < MAIN_CODES.length; i++) add(MAIN_LINES[i], MAIN_CODES[i]);
		} else if (kind == BUILD) {
			for (int i = 0; i < state.plots.length; i++) {
				final Plot plot = state.plots[i];
				// Plots that are null, have built 0 or have rate 16 are left out; the code is the
				// plot's index in state.plots, which choose passes to farmScreen.place.
				if (plot != null && plot.built != 0 && plot.rate != 16) add(plot.name + "\t" + formatAmount(plot.cost), i);
			}
		} else if (kind == CELL) {
			cellLines(state, state.farmScreen.getSelected());
		} else if (kind == USE) {
			for (int i = 0; i < state.equipment.length; i++) {
				if (usable(state, i)) add(state.equipment[i].name + "\t" + state.equipmentCounts[i], i);
			}
		} else if (kind == SAVE) {
			// The code is the slot index, 0 or 1, which choose passes to EventForm.forSlot.
			for (int i = 0; i < 2; i++) add(GameState.menuLabels[7] + " " + (i + 1) + "\t" + BootForm.summary(i), i);
		} else if (kind == RENAME) {
			// The typed name starts from slot name 0 and replaces it only when confirmed.
			name = state.slotData.names[0];
		} else if (kind == HINT) {
			for (int i = 0; i < GameState.hintOptions.length; i++) add(GameState.hintOptions[i], i);
		} else {
			// values[15] indexes PANEL_MODES, so it must stay in 0..2; choose cycles it.
			add(TextUtil.convert("サイドパネル") + "\t" + PANEL_MODES[state.saveRecord.values[15]], 0);
		}
	}

	/** @return whether the menu has no line to choose (as a plain grass cell's) */
	boolean isEmpty() {
		// RENAME counts as non-empty because it has no lines but still takes input.
		return lines.size() == 0 && kind != RENAME;
	}

	private void add(final String line, final int code) {
		lines.addElement(line);
		codes.addElement(new Integer(code));
	}

	/** The selected cell's menu: its object's (on open land), its locked land's and the items' lines, titled by what stands there. */
	private void cellLines(final GameState state, final Cell cell) {
		if (cell == null) return;
		final GridCell object = cell.getUnit();
		// The title is the object's description, else the terrain's name, else an empty string.
		title = object != null ? object.describe() : cell.getTerrain() != null ? cell.getTerrain().name : "";
		// Turn, flip and remove are offered only for an object on open land (lockedArea -1).
		if (object != null && cell.lockedArea == -1) {
			add(GameState.menuLabels[13], ROTATE);
			add(GameState.menuLabels[16], FLIP);
			add(GameState.menuLabels[object.isBuilding() ? 29 : 21], REMOVE);
		}
		final Policy land = cell.lockedArea == -1 ? null : state.policies[cell.lockedArea];
		// Locked land is offered for opening only while its policy is in phase 1; the line shows
		// the first cost, which act then spends.
		if (land != null && land.phase == 1) add(land.label + " " + land.name + "\t" + formatAmount(land.costs[0][0]), EXPAND);
		for (int i = 0; i < state.equipment.length; i++) {
			if (usable(state, i)) {
				// A single ITEM line stands for all usable items; the break stops after the first
				// one is found.
				add(GameState.menuLabels[25], ITEM);
				break;
			}
		}
	}

	/** @return whether the farm has the item and it acts on an area (flag 128, GameState.collectArea) */
	private static boolean usable(final GameState state, final int item) {
		return state.equipment[item] != null && state.equipment[item].hasFlag(128) && state.equipmentCounts[item] > 0;
	}

	@Override
	public void tick() {
		Renderer.getInstance().setSoftKeys(GameState.menuLabels[1], GameState.menuLabels[3]);
		// n is at least 1 so the modulo never divides by zero on an empty menu. The cursor wraps:
		// with 3 lines, UP from 0 gives (0 + 3 - 1) % 3 = 2.
		final int n = Math.max(lines.size(), 1);
		if (pressed(UP)) cursor = (cursor + n - 1) % n;
		if (pressed(DOWN)) cursor = (cursor + 1) % n;
		if (pressed(SELECT) || pressed(SOFT1)) choose(cursor);
		else if (pressed(SOFT2)) close();
	}

	private void close() {
		FrameLoop.getInstance().remove(this);
	}

	/** Does what the line says; the menu then closes, but for the options, which stay to be changed again. */
	private void choose(final int line) {
		final GameState state = GameState.getInstance();
		if (kind == RENAME) {
			// An empty name is refused and the menu stays open.
			if (name.length() == 0) return;
			state.slotData.names[0] = name;
			close();
			return;
		}
		// A line past the end, for example on an empty menu, does nothing and leaves the menu
		// open.
		if (line >= codes.size()) return;
		final int code = ((Integer) codes.elementAt(line)).intValue();
		// The selection is read once here and used by the CELL, USE and HINT cases.
		final Cell cell = state.farmScreen.getSelected();
		// Closing before the action lets a pushed form, such as the fresh OPTIONS menu in the
		// default case, take this menu's place.
		close();
		state.playSound(0);
		switch (kind) {
		case MAIN:
			if (code == TITLE) {
				// the title shows no farm: nor the small text a game takes on a small screen (loadGame)
				Renderer.getInstance().setSmallScreen(false);
				FrameLoop.getInstance().remove(state.farmScreen);
				FrameLoop.getInstance().push(state.bootForm);
			} else {
				FrameLoop.getInstance().push(code >= 100 ? new ListForm(code - 100) : new MenuForm(code));
			}
			break;
		case BUILD:
			state.farmScreen.place(code);
			break;
		case CELL:
			act(state, cell, code);
			break;
		case USE:
			use(state, cell, state.equipment[code]);
			break;
		case SAVE:
			FrameLoop.getInstance().push(EventForm.forSlot(code));
			break;
		case HINT:
			if (code > 0) hint(state, cell, code);
			break;
		default:
			// The panel mode cycles 0 → 1 → 2 → 0.
			state.saveRecord.values[15] = (state.saveRecord.values[15] + 1) % PANEL_MODES.length;
			try {
				state.save();
			} catch (IOException e) {
				// A failed save is only printed; the new mode still applies in memory.
				e.printStackTrace();
			}
			// Re-lays out the HUD so the new panel mode takes effect at once.
			GameHud.relayout();
			FrameLoop.getInstance().push(new MenuForm(OPTIONS));
		}
	}

	/** The cell menu's line: turns or flips the object, removes it (or stops its building), opens the land for its cost, or lists the items. */
	private static void act(final GameState state, final Cell cell, final int code) {
		final GridCell object = cell.getUnit();
		if (code == ROTATE) {
			// Four directions wrap: 3 becomes (3 + 1) % 4 = 0.
			object.setDirection((object.getDirection() + 1) % 4);
		} else if (code == FLIP) {
			// mirrored across the screen's upright: the map's x and y directions change places
			object.setDirection(object.getDirection() ^ 1);
		} else if (code == REMOVE) {
			// a field goes with its FarmPlot, which frees the worker on it
			if (cell.farmPlot != null) state.tileMap.clearTileAndMarker(cell);
			else state.tileMap.clearTile(cell);
			state.playSound(FarmScreen.SOUND_BUILD);
		} else if (code == EXPAND) {
			final Policy land = state.policies[cell.lockedArea];
			// Spends the same first cost that the menu line showed, then releases the land's tiles
			// and runs its effects chain under its name.
			state.spendGold(land.costs[0][0], 1);
			state.tileMap.releaseTiles(land.index);
			state.runChain(land.effects, land.name, null, 0);
			state.playSound(FarmScreen.SOUND_BUILD);
		} else {
			// The USE menu reads the farm screen's selection again when a line is chosen, so the
			// item acts around the same cell.
			FrameLoop.getInstance().push(new MenuForm(USE));
		}
	}

	/**
	 * Uses one of the item on the area around the cell (a square, cross or diamond, GameState.collectArea):
	 * each field there takes an order of the item's kind (its tier: 0 fertilizer, 1 water, 2 weeding,
	 * 3 pests, 4 growth, 5 care, as FarmPlot.processOrders counts them) and size (its power).
	 */
	private static void use(final GameState state, final Cell cell, final Equipment item) {
		final Vector area = state.collectArea(item, cell.x, cell.y);
		for (int i = 0; i < area.size(); i++) {
			final FarmPlot field = ((Cell) area.elementAt(i)).farmPlot;
			// Only cells with a field take the order; the other cells in the area are skipped.
			if (field != null) field.orders.addElement(new int[] {item.tier, item.power, 1});
		}
		// One item is spent per use, however many fields the area held, even none.
		item.addCount(-1);
		// Shows the affected area on the farm screen, with no text.
		state.farmScreen.show(area, null);
		state.addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>を使いました"), item.name));
	}

	/**
	 * A phone call about the selected field, to someone who checks it against the level their line
	 * of GameState.levelThresholds gives: water out of range starts hint task 146, a quality
	 * (FarmPlot.getPercent) under the level task 145, a field that yields nothing by its harvest
	 * task 147; else, or without a field, a short note shows.
	 */
	private static void hint(final GameState state, final Cell cell, final int call) {
		final FarmPlot field = cell == null ? null : cell.farmPlot;
		// Without a field, or with a field that has no player, only the prompt note shows.
		if (field == null || field.player == null) {
			state.farmScreen.show(null, TextUtil.convert("畑を選んでください"));
		} else if (field.getWaterStatus() != 0) {
			answer(state, 146, call);
		} else if (field.getPercent() < GameState.levelThresholds[call]) {
			answer(state, 145, call);
		} else if (field.stage == 7 && field.getNetYield() <= 0) {
			answer(state, 147, call);
		} else {
			state.farmScreen.show(null, TextUtil.convert("順調に育っています"));
		}
	}

	/** Starts the hint task, whose message the one called gives (the call's line less one is their speaker). */
	private static void answer(final GameState state, final int task, final int call) {
		// Call 1's speaker is villagerNames[0].
		state.startTask(task, null, null).speaker = state.villagerNames[call - 1];
	}

	/** A tap on a line chooses it, a tap elsewhere closes the menu; while a name is typed, a tap takes it. */
	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		// Only the release acts; other touch actions are still consumed by returning true.
		if (action != MotionEvent.ACTION_UP) return true;
		if (kind == RENAME) {
			choose(0);
			return true;
		}
		final int line = first + (y - TOP + 2) / LINE;
		if (y >= TOP - 2 && line < lines.size() && line < first + shown()) choose(line);
		else close();
		return true;
	}

	/** While a name is typed: the letter keys add a letter, the delete key takes the last one off. */
	@Override
	public boolean onKey(final int keyCode, final boolean down) {
		// Key releases and every non-RENAME kind return false, so the key is passed on.
		if (kind != RENAME || !down) return false;
		final String typed = typed(name, keyCode);
		// When typed gives null the key is left unhandled and the name is unchanged.
		if (typed == null) return false;
		name = typed;
		return true;
	}

	/** @return how many lines fit */
	private int shown() {
		// The screen height less the top and a 24-pixel bottom margin, at least 1; a height of 240
		// fits (240 - 28 - 24) / 20 = 9 lines.
		return Math.max(1, (getHeight() - TOP - 24) / LINE);
	}

	@Override
	public void draw(final Graphics g) {
		final GameState state = GameState.getInstance();
		final int w = getWidth(), h = getHeight(), shown = shown();
		GameState.drawWindow(g, 2, 2, w - 4, h - 4, GameState.colorDark, GameState.colorCream, GameState.colorDark);
		TextBox.drawText(state.fontSet.bold, g, title, X, 8, GameState.colorDark, 1);
		if (kind == RENAME) {
			TextBox.drawText(state.fontSet.plain, g, TextUtil.convert("名前: ") + name + "_", X, TOP, GameState.colorDark, 1);
			return;
		}
		// The scroll happens here, so a tap uses the first value from the last paint.
		if (cursor < first) first = cursor;
		if (cursor >= first + shown) first = cursor - shown + 1;
		for (int i = first; i < lines.size() && i < first + shown; i++) {
			final int y = TOP + (i - first) * LINE;
			if (i == cursor) GameState.drawWithColor(g, 6, y - 2, w - 12, LINE, GameState.colorPale);
			// The text before the tab is drawn at the left margin and the part after it near the
			// right edge.
			final String[] text = StringUtil.split((String) lines.elementAt(i), "\t", true);
			TextBox.drawText(state.fontSet.plain, g, text[0], X, y, GameState.colorDark, 1);
			if (text.length > 1) TextBox.drawText(state.fontSet.plain, g, text[1], w - X - 6, y, GameState.colorDark, 4);
		}
		// The scroll bar shows only when there are more lines than fit.
		if (lines.size() > shown) GameState.drawScrollBar(g, w - 9, TOP, shown * LINE, first, lines.size());
	}
}
