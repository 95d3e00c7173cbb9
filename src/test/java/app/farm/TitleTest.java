package app.farm;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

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
		for (int y = 0; y < screen.getHeight() / 2; y++) {
			for (int x = 0; x < screen.getWidth(); x++) if ((screen.getPixel(x, y) & 0xFFFFFF) == 0xFFFFFF) white++;
		}
		assertTrue("the menu's lines are drawn", white > 200);
	}

	/** Back on the title from the main menu's last line, the screen shows no farm: it looks as at the start. */
	@Test
	public void theTitleShowsNoFarmAfterItIsLeft() {
		final Phone phone = new Phone();
		final Bitmap start = phone.screen().copy(Bitmap.Config.ARGB_8888, false);
		phone.newGame();
		phone.frames(1000);
		Farm.closeForms(phone);
		Farm.softKey(phone, 1);
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		phone.frames(1000);
		assertTrue(start.sameAs(phone.screen()));
	}
}
