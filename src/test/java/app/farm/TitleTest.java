/*
 * Checks the title as the player sees it: the menu drawn at start, the same pixels after a game is
 * left from the main menu, and a long slot summary that stays inside the screen in each side panel
 * layout.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.GameState;
import app.hud.GameHud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {
	@Test
	public void theGameStartsOnTheTitleMenu() {
		final Phone phone = new Phone();
		assertTrue(FrameLoop.getInstance().currentState() instanceof BootForm);
		final Bitmap screen = phone.screen();
		int white = 0;
		// Only the top half of the screen is counted, and only pure white with the alpha masked
		// off.
		for (int y = 0; y < screen.getHeight() / 2; y++) {
			for (int x = 0; x < screen.getWidth(); x++) if ((screen.getPixel(x, y) & 0xFFFFFF) == 0xFFFFFF) white++;
		}
		assertTrue("the menu's lines are drawn", white > 200);
	}

	/** Back on the title from the main menu's last line, the screen shows no farm: it looks as at the start. */
	@Test
	public void theTitleShowsNoFarmAfterItIsLeft() {
		final Phone phone = new Phone();
		// The start screen is copied because display is reused and cleared every frame.
		final Bitmap start = phone.screen().copy(Bitmap.Config.ARGB_8888, false);
		phone.newGame();
		// Waiting a second before closing forms gives those that come up after a new game time to
		// appear, as the other tests do.
		phone.frames(1000);
		Farm.closeForms(phone);
		Farm.softKey(phone, 1);
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		phone.frames(1000);
		assertTrue(start.sameAs(phone.screen()));
	}

	/**
	 * A slot saved with an eight-letter name, funds eight digits below zero and a two-digit month
	 * shows its summary whole on the title, inside the menu's bar, in each side-panel layout.
	 */
	@Test
	public void aLongSlotSummaryShowsWholeOnTheTitle() {
		final Phone phone = new Phone();
		phone.newGame();
		final GameState game = GameState.getInstance();
		game.slotData.names[0] = "ABCDEFGH";
		game.spendGold(game.slotData.longValues[0] + 12345678L, 1);
		phone.frames(500);
		Farm.closeForms(phone);
		game.slotData.values[0] = 11;
		// Slots 0 and 1 set to 11 come out as "12年12月" in the summary: each is shown one higher.
		game.slotData.values[1] = 11;
		Farm.softKey(phone, 1);
		Farm.line(phone, 0);
		Farm.line(phone, 0);
		Farm.tap(phone, 50, 100);
		assertEquals("ABCDEFGH -12,345,678円 12年12月", BootForm.summary(0));
		Farm.softKey(phone, 1);
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		// The layouts are tried as 2, 1 and then 0, each set straight into the save record and
		// applied by relayout.
		for (int mode = 2; mode >= 0; mode--) {
			game.saveRecord.values[15] = mode;
			GameHud.relayout();
			phone.frames(100);
			final Bitmap screen = phone.screen();
			int right = 0;
			for (int y = 0; y < screen.getHeight() / 2; y++) {
				for (int x = 0; x < screen.getWidth(); x++) if ((screen.getPixel(x, y) & 0xFFFFFF) == 0xFFFFFF) right = Math.max(right, x);
			}
			// The rightmost white pixel in the top half has to fall between 300 and 342, so the
			// text reaches far to the right but stops short of the screen's right edge.
			assertTrue("the text ends at " + right + " in layout " + mode, right > 300 && right < 342);
		}
	}
}
