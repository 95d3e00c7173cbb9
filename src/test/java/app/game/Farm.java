/*
 * Shared test start: it clears every screen from FrameLoop, begins a game through a fresh Phone,
 * and then advances GameState by a count of ticks or to the next midnight.
 */
package app.game;

import app.farm.FrameLoop;
import app.farm.Phone;

/** Tests' start: a new game begun as a player does it (title, the name FA, OK), and the farm's frames. */
public final class Farm {
	public static Phone phone;

	public static GameState newGame() {
		// Screens left by an earlier test are removed so each game starts from an empty loop.
		final FrameLoop loop = FrameLoop.getInstance();
		while (loop.getCount() > 0) loop.remove(loop.getScreen(0));
		phone = new Phone();
		phone.newGame();
		return GameState.getInstance();
	}

	/** Runs n of the farm's frames as Main does while the farm shows (GameState.tick). */
	public static void ticks(final GameState g, final int n) {
		for (int i = 0; i < n; i++) g.tick();
	}

	/** Runs to the next midnight: a day, and on the fourth the month, turns. */
	public static void toMidnight(final GameState g) {
		// The time of day is set 24 seconds short of 86400, so the single tick below crosses
		// midnight.
		g.slotData.values[3] = 86400 - 24;
		g.tick();
	}
}
