/*
 * Goes through a rename, a save into slot 1 and a return to the title, then checks each slot's
 * summary and that slot 1 loads the saved farm again. The second test saves a farm with funds
 * below zero and checks that the title's summary and the yearly accounts show the minus sign.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	/**
	 * Renamed from the menu (not to nothing) and saved into slot 1, the title then shows the slot's
	 * summary; slot 2 has no record; slot 1 loads the farm again.
	 */
	@Test
	public void aRenamedFarmSavedFromTheMenuIsSummedUpOnTheTitleAndLoadsAgain() {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		final int objects = game.tileMap.objects.size();
		Farm.softKey(phone, 1);
		Farm.line(phone, 1);
		phone.key("DEL");
		phone.key("DEL");
		Farm.tap(phone, 100, 100);
		// After an empty name is confirmed the menu stays current, so the B and O typed next go to
		// the same name field.
		assertTrue("an empty name is not taken", FrameLoop.getInstance().currentState() instanceof MenuForm);
		phone.key("B");
		phone.key("O");
		Farm.tap(phone, 100, 100);
		assertEquals("BO", game.slotData.names[0]);
		Farm.softKey(phone, 1);
		Farm.line(phone, 0);
		Farm.line(phone, 0);
		Farm.tap(phone, 50, 100);
		// Funds are read after the save, since that is what the slot holds.
		final long funds = game.slotData.longValues[0];
		Farm.softKey(phone, 1);
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		assertSame(game.bootForm, FrameLoop.getInstance().currentState());
		// The summary is the name, the funds as GameForm formats them, and the date.
		assertEquals("BO " + GameForm.formatAmount((int) funds) + " 1年4月", BootForm.summary(0));
		// Index 3, at y 32 + 72 + 5 = 109, is slot 2, which has no record, so the title stays.
		Farm.tap(phone, 100, 32 + 3 * 24 + 5);
		assertSame(game.bootForm, FrameLoop.getInstance().currentState());
		// Blanking the name in memory means the "BO" checked after the load can only come from the
		// record.
		game.slotData.names[0] = "";
		Farm.tap(phone, 100, 32 + 2 * 24 + 5);
		assertSame(game.farmScreen, FrameLoop.getInstance().currentState());
		assertEquals("BO", game.slotData.names[0]);
		assertEquals(funds, game.slotData.longValues[0]);
		assertEquals(objects, game.tileMap.objects.size());
	}

	/** A farm saved below zero shows its funds with their minus sign in the save list and on the title, as the year's accounts do. */
	@Test
	public void aFarmSavedBelowZeroShowsItsMinusSign() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		// Spending the funds plus 1,276,400 leaves exactly -1,276,400 whatever the funds were.
		game.spendGold(game.slotData.longValues[0] + 1276400L, 1);
		phone.frames(500);
		Farm.closeForms(phone);
		Farm.softKey(phone, 1);
		Farm.line(phone, 0);
		Farm.line(phone, 0);
		Farm.tap(phone, 50, 100);
		assertEquals(game.slotData.names[0] + " -1,276,400円 1年4月", BootForm.summary(0));
		assertTrue(Lists.seen(Lists.open(phone, ListForm.YEARLY)).contains("資金\t-1,276,400円"));
	}
}
