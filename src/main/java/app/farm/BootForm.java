/*
 * Runs the title menu of four lines, moved by the arrow keys or by taps and chosen with select or
 * the first soft key. choose either opens name typing for a new game or loads a filled slot; a
 * non-null name switches tick, onTouch, onKey and draw into typing. startNew and a successful load
 * both end in start, which takes this screen off FrameLoop, pushes GameState's farmScreen, clears
 * its selection and glides its camera to the map's middle. A slot counts as empty when its
 * save-record value at 6 + slot is -1, and summary reads the same record entries.
 */
package app.farm;

import android.view.MotionEvent;

import app.game.GameState;
import app.hud.EffectManager;
import app.hud.GameHud;
import game.unit.Cell;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * The title screen: a new game in slot 1 or 2 under a name the player types, or slot 1 or 2 loaded,
 * each shown with its summary from the system record. Starting a game puts the farm on the frame loop.
 */
public final class BootForm extends GameForm {
	/** The first menu line's top, the line height and the longest name, in design pixels and letters. */
	private static final int TOP = 32, LINE = 24;
	/**
	 * Shown in three cases: as an empty slot's summary, when an empty slot is chosen for loading,
	 * and when a load throws.
	 */
	private static final String NO_RECORD = TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093");
	/**
	 * The highlighted menu line, 0 to 3; choosing a line, by key or by tap, moves it there.
	 */
	private int cursor;
	/** The name being typed for a new game; null while the menu is shown. */
	private String name;
	private int slot;
	/**
	 * The error line under the menu; every choice clears it first.
	 */
	private String notice = "";

	public BootForm() {
		super(1);
	}

	@Override
	public void tick() {
		// While typing, the second soft key gets a label, since it then drops the name; on the
		// menu it is blank and does nothing.
		Renderer.getInstance().setSoftKeys(GameState.menuLabels[1], name == null ? "" : GameState.menuLabels[3]);
		if (name == null) {
			if (pressed(UP)) cursor = (cursor + 3) % 4;
			if (pressed(DOWN)) cursor = (cursor + 1) % 4;
			if (pressed(SELECT) || pressed(SOFT1)) choose(cursor);
		} else if (pressed(SELECT) || pressed(SOFT1)) {
			startNew();
		} else if (pressed(SOFT2)) {
			// Dropping the name returns to the menu without starting, with the cursor still on the
			// chosen line.
			name = null;
		}
	}

	/** Lines 0 and 1 start a new game in slot 1 or 2, lines 2 and 3 load slot 1 or 2. */
	private void choose(final int line) {
		final GameState state = GameState.getInstance();
		cursor = line;
		notice = "";
		if (line < 2) {
			slot = line;
			// A filled slot offers its saved farm name (names[2 + line]) as the starting text; an
			// empty slot starts blank.
			name = state.saveRecord.values[6 + line] == -1 ? "" : state.saveRecord.names[2 + line];
		} else if (state.saveRecord.values[6 + line - 2] == -1) {
			notice = NO_RECORD;
		} else {
			try {
				// A throw from loadSlot is printed and this screen stays up with the notice, so
				// start runs only after a load that returned.
				state.loadSlot(line - 2, false);
				start();
			} catch (Exception e) {
				e.printStackTrace();
				notice = NO_RECORD;
			}
		}
	}

	private void startNew() {
		// With no letters typed nothing starts, and the screen stays in typing.
		if (name.length() == 0) return;
		try {
			// A failed loadGame is printed and ignored; the name is kept, so the player can try
			// again.
			GameState.getInstance().loadGame(slot, name);
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Replaces this screen with the farm, nothing selected, its camera on the map's middle. */
	private void start() {
		final GameState state = GameState.getInstance();
		final Cell[][] tiles = state.tileMap.tiles;
		// Cleared before leaving, so if this screen is pushed again it opens on the menu.
		name = null;
		// When this screen was the only one, removing it before the push makes the farm screen 0,
		// FrameLoop's base.
		FrameLoop.getInstance().remove(this);
		FrameLoop.getInstance().push(state.farmScreen);
		state.farmScreen.selectCell(null);
		state.farmScreen.selectedUnit = state.farmScreen.focusUnit = null;
		state.farmScreen.selecting = false;
		// Halving each dimension picks the middle cell: a map 20 rows by 30 columns gives
		// tiles[10][15].
		state.farmScreen.focusOn(tiles[tiles.length / 2][tiles[0].length / 2]);
	}

	/** @return slot's summary: farm name, funds and date, or that it holds no record */
	static String summary(final int slot) {
		final GameState state = GameState.getInstance();
		// The value packs the year and month as year * 10000 + month * 100: 10305 gives year 1 and
		// month 3, passed to formatDate(1, 3).
		final int date = state.saveRecord.values[6 + slot];
		if (date == -1) return NO_RECORD;
		// Funds are stored as text in names[4 + slot]; the minus sign is written here because
		// formatAmount shows only the size.
		final long funds = Long.parseLong(state.saveRecord.names[4 + slot]);
		return state.saveRecord.names[2 + slot] + " " + (funds < 0 ? "-" : "") + formatAmount((int) funds)
				+ " " + formatDate(date / 10000, date / 100 % 100);
	}

	private static String line(final int i) {
		// The slot number, 1 or 2, fills the template's <0>.
		if (i < 2) return StringUtil.format(TextUtil.convert("\u306f\u3058\u3081\u304b\u3089 <0>"), String.valueOf(i + 1));
		return StringUtil.format(TextUtil.convert("\u3064\u3065\u304d\u304b\u3089 <0>  <1>"), (i - 1) + "\t" + summary(i - 2));
	}

	@Override
	public void draw(final Graphics g) {
		final GameState state = GameState.getInstance();
		final int x = 16;
		g.setColor(Graphics.rgb(64, 96, 48));
		// The bar starts 3 pixels above the cursor line's text, is 2 pixels shorter than a line,
		// and is inset 12 pixels on each side.
		g.fillRect(x - 4, TOP + cursor * LINE - 3, getWidth() - 2 * (x - 4), LINE - 2);
		for (int i = 0; i < 4; i++) {
			TextBox.drawText(state.fontSet.bold, g, line(i), x, TOP + i * LINE, Graphics.rgb(255, 255, 255), 1, getWidth() - 2 * x);
		}
		// The name and the notice go below the four lines, 8 pixels lower.
		final int y = TOP + 4 * LINE + 8;
		if (name != null) {
			// The trailing underscore marks where the next letter goes.
			TextBox.drawText(state.fontSet.plain, g, TextUtil.convert("\u540d\u524d: ") + name + "_", x, y, Graphics.rgb(255, 255, 160), 1);
		}
		TextBox.drawText(state.fontSet.plain, g, notice, x, y + LINE, Graphics.rgb(255, 160, 160), 1);
	}

	/** A tap on a menu line chooses it; while the name is typed, a tap starts the game. */
	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		// Only the lift acts; down and move events are still reported as taken.
		if (action != MotionEvent.ACTION_UP) return true;
		if (name != null) {
			startNew();
		} else if (y >= TOP - 3 && y < TOP - 3 + 4 * LINE) {
			// Adding 3 lines each band up with its drawn bar: y = 53 gives (53 - 32 + 3) / 24 = 1,
			// the second line.
			final int line = (y - TOP + 3) / LINE;
			// Effect 1 is spawned on the main panel at the tapped line's bar, 33 pixels left of
			// the tap.
			EffectManager.getInstance().spawn(GameHud.mainPanel, 1, x - 33, TOP + line * LINE - 3, null, null);
			choose(line);
		}
		return true;
	}

	/** While the name is typed: the letter keys add a letter, the delete key takes the last one off. */
	@Override
	public boolean onKey(final int keyCode, final boolean down) {
		// Key-ups, and any key while the menu shows, are reported as not taken.
		if (name == null || !down) return false;
		final String typed = typed(name, keyCode);
		// typed returns null for keys other than letters and delete, and those stay untaken.
		if (typed == null) return false;
		name = typed;
		return true;
	}
}
