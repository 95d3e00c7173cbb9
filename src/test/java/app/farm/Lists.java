/*
 * Drives ListForm the way a player does: keys from the farm's menu open a list, taps on its rows
 * pick and act, and reflection reads the form's private cursor, texts and note so tests can check
 * what it shows.
 */
package app.farm;

import java.lang.reflect.Field;

/** The player's steps the list tests share: a new game, a list opened from the farm's menu, a row acted on. */
final class Lists {
	private Lists() {
	}

	/** A new game on a farm named FA. */
	static Phone newGame() {
		final Phone phone = new Phone();
		phone.newGame();
		return phone;
	}

	/** Opens the list from the farm's menu, whose lines list the kinds in order from the third. */
	static ListForm open(final Phone phone, final int kind) {
		phone.key("MENU");
		// The list lines start at the menu's third line, so kind 0 takes two downs and kind 3
		// takes five.
		for (int i = 0; i < 2 + kind; i++) phone.key("DPAD_DOWN");
		phone.key("ENTER");
		return (ListForm) FrameLoop.getInstance().currentState();
	}

	/** Acts on a row of the list shown: a tap picks it, a tap on the picked row acts. */
	static void act(final Phone phone, final int row) throws Exception {
		// A tap on a row that is not yet the cursor only picks it, so the extra tap is made only
		// when the private cursor is elsewhere.
		if (field("cursor").getInt(FrameLoop.getInstance().currentState()) != row) tap(phone, row);
		tap(phone, row);
	}

	static void tap(final Phone phone, final int row) {
		// Rows sit 18 pixels apart from y 35, so row 0 is tapped at y 35 and row 6 at y 143.
		Farm.tap(phone, 100, 35 + 18 * row);
	}

	/** @return the rows and the foot's note, as the list draws them */
	static String seen(final ListForm list) throws Exception {
		// The note comes after the last "] " of this string, which is where RankingTest's ask cuts
		// it.
		return field("texts").get(list) + " " + field("note").get(list);
	}

	static Field field(final String name) throws Exception {
		// A renamed field makes this throw NoSuchFieldException, failing every test that reads
		// through it.
		final Field field = ListForm.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
