/*
 * Gives each screen edge-triggered key reads over Renderer's held-key flags, a size equal to the
 * whole panel, and shared text helpers for amounts, dates and typing a name. released records, for
 * each key, whether it has been seen up since its last accepted press; FrameLoop zeroes it when
 * the screen comes on top.
 */
package app.farm;

import android.view.KeyEvent;

import app.game.GameState;

import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Renderer;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * A screen of the game on the frame loop: it fills the main panel, is ticked once a frame while it
 * is the current one, and reads the held keys as presses; it also writes money and dates for texts.
 */
public abstract class GameForm extends Screen {
	/** Key bits, numbered as the Renderer numbers them. */
	protected static final int LEFT = 1 << 16, UP = 1 << 17, RIGHT = 1 << 18, DOWN = 1 << 19,
			SELECT = 1 << 20, SOFT1 = 1 << 21, SOFT2 = 1 << 22;
	/** The longest farm name, in letters. */
	private static final int NAME_LENGTH = 8;
	/** The keys seen up since this screen last took a press of them; FrameLoop clears it when the screen comes on top. */
	int released;

	protected GameForm(final int type) {
		super(type);
	}

	/** One frame's work while this screen is the frame loop's current one. */
	public void tick() {
	}

	/** Takes the whole size it is allowed: the main panel's, in design pixels. */
	@Override
	public void setMaxSize(final int w, final int h) {
		super.setMaxSize(w, h);
		// Setting the size after the super call keeps the screen at exactly w x h.
		setSize(w, h);
	}

	/**
	 * @param key one key bit
	 * @return whether the key is down and was seen up before by this screen, so a key held when the
	 *         screen came, or held on, counts once
	 */
	protected final boolean pressed(final int key) {
		// Seeing a key up arms it; the next tick it is seen down counts as one press.
		if (!Renderer.getInstance().hasFlag(key)) {
			released |= key;
			return false;
		}
		// A key that is down but has not been seen up since is held, not pressed.
		if ((released & key) == 0) return false;
		// Disarming the key makes one press count only once until it goes up again.
		released &= ~key;
		return true;
	}

	/**
	 * @return the amount of money with its digits grouped by threes, "1,500円" for 1500; a deduction,
	 *         which the events pass as a negative delta, shows its size
	 */
	public static String formatAmount(final int amount) {
		// Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative.
		return StringUtil.format(TextUtil.convert("<0>\u5186"), GameState.formatNumber(Math.abs((long) amount)));
	}

	/** @return the date of a year and month counted from 0, as the game shows it: 0, 3 gives "1年4月" */
	public static String formatDate(final int year, final int month) {
		return StringUtil.format(TextUtil.convert("<0>\u5e74<1>\u6708"), (year + 1) + "\t" + (month + 1));
	}

	/**
	 * @return the name with the key typed into it: a letter key adds its letter up to NAME_LENGTH, the
	 *         delete key takes the last one off; null for any other key
	 */
	protected static String typed(final String name, final int keyCode) {
		// Delete on an empty name returns it unchanged, which onKey still reports as taken.
		if (keyCode == KeyEvent.KEYCODE_DEL) return name.length() > 0 ? name.substring(0, name.length() - 1) : name;
		if (keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z) return null;
		// KEYCODE_A to KEYCODE_Z are consecutive, so the offset gives the capital letter:
		// KEYCODE_C gives 'C'. At NAME_LENGTH letters the name comes back unchanged.
		return name.length() < NAME_LENGTH ? name + (char) ('A' + keyCode - KeyEvent.KEYCODE_A) : name;
	}
}
