/*
 * Plays a new game through, checks the starting slot data and the signed funds text, then goes
 * back to the title from the menu and starts a second game in the same FrameLoop. The second half
 * relies on the selection and effects from the first game being gone once the new farm opens.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import app.hud.Action;
import app.hud.EffectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
	/** A new game opens the farm, whose funds show their sign; a second one, from the title, starts with nothing selected or flashing. */
	@Test
	public void aNamedNewGameOpensTheFarmFromTheMapAndASecondStartsAfresh() {
		final Phone phone = new Phone();
		phone.newGame();
		final GameState game = GameState.getInstance();
		assertSame(game.farmScreen, FrameLoop.getInstance().currentState());
		assertEquals("FA", game.slotData.names[0]);
		assertEquals(500000L, game.slotData.longValues[0]);
		assertEquals(3, game.slotData.values[1]);
		assertTrue("map00.map's objects stand on the map", game.tileMap.objects.size() > 0);
		Farm.closeForms(phone);
		// Forms are closed before this tap, or it would land on them instead of selecting on the
		// farm.
		Farm.tap(phone, 120, 120);
		assertNotNull(game.farmScreen.getSelected());
		game.slotData.longValues[0] = -1500;
		// Funds of -1500 come back as "-1,500" with the yen sign, with the thousands separator
		// placed after the minus sign.
		assertEquals("-1,500\u5186", Action.status(2));
		phone.key("MENU");
		// Up from the menu's first line reaches its last line, which goes back to the title.
		phone.key("DPAD_UP");
		phone.key("ENTER");
		Farm.tap(phone, 100, 37);
		// The second game is named FB, typed between the two taps on the title's first line.
		phone.key("B");
		Farm.tap(phone, 100, 37);
		assertNull("a second new game starts with nothing selected", game.farmScreen.getSelected());
		assertEquals("the title's tap flash went with the title", 0, EffectManager.getInstance().effects.size);
	}
}
