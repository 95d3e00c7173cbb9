/*
 * Checks that a boom written into the records keeps its crop name and month after the month turns
 * over, and after a save from the menu and a load from the title. Both tests set slot values so a
 * few frames take the date past a month's end, then read the records list, and the second also
 * compares its drawn pixels.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.farm.Lists.*;

import android.graphics.Bitmap;

import app.game.GameState;
import game.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
	/** A boom comes with May: the records name its crop, dated May, as its notice did. */
	@Test
	public void aBoomIsRecordedWithItsCropAndMonth() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Slots 41 and 42 are set, and slot 3 is put 24 short of 86400, so that 100 ms of frames
		// bring the boom in with May.
		game.slotData.values[41] = 0;
		game.slotData.values[42] = 1;
		game.slotData.values[2] = 3;
		game.slotData.values[3] = 86400 - 24;
		phone.frames(100);
		String crop = null;
		// The crop's name is found among the players by the id in slot 39, so the test does not
		// depend on which crop the boom chose.
		for (Player p : game.players) if (p != null && p.id == game.slotData.values[39]) crop = p.name;
		Farm.closeForms(phone);
		final String seen = seen(open(phone, ListForm.RECORDS));
		assertTrue(seen, seen.contains("1年5月 " + crop + "が品薄で値上がりしそうです。"));
	}

	/**
	 * Saved into slot 1 from the menu, then loaded from the title: the records name the boom's crop as
	 * before, drawn at the same text size.
	 */
	@Test
	public void theRecordsKeepTheirNamesAndTextSizeThroughASaveAndALoad() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		game.slotData.values[42] = 1;
		game.slotData.values[2] = 3;
		game.slotData.values[3] = 86400 - 24;
		phone.frames(100);
		Farm.closeForms(phone);
		final String before = seen(open(phone, ListForm.RECORDS));
		assertTrue(before, before.contains("が品薄で値上がりしそうです。"));
		// The list's pixels are taken before saving so the same area can be compared after the
		// load.
		final Bitmap list = list(phone);
		phone.key("BACK");
		Farm.softKey(phone, 1);
		Farm.line(phone, 0);
		Farm.line(phone, 0);
		Farm.tap(phone, 50, 100);
		Farm.softKey(phone, 1);
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		// Title lines are 24 pixels apart from y 32; index 2 at y 85 is slot 1.
		Farm.tap(phone, 100, 32 + 2 * 24 + 5);
		assertEquals(before, seen(open(phone, ListForm.RECORDS)));
		assertTrue(list.sameAs(list(phone)));
	}

	/** @return the inside of the list's window, which the farm does not show through */
	private static Bitmap list(final Phone phone) {
		// The crop is 320 by 420 pixels from (20, 64), all inside the list's window, so the farm
		// behind it cannot change the result.
		return Bitmap.createBitmap(phone.screen(), 20, 64, 320, 420);
	}
}
