package app.farm;

import static org.junit.Assert.assertEquals;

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
public class OptionsTest {
	/** On a portrait screen the side panel follows setting 15, which the options change and the system record keeps. */
	@Test
	public void theSidePanelSettingChangesTheLayoutAndIsKept() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		assertEquals(1, GameHud.sidePanel.getMode());
		Farm.softKey(phone, 1);
		phone.key("DPAD_UP");
		phone.key("DPAD_UP");
		phone.key("DPAD_CENTER");
		Farm.line(phone, 0);
		assertEquals(2, game.saveRecord.values[15]);
		assertEquals(2, GameHud.sidePanel.getMode());
		game.load();
		assertEquals(2, game.saveRecord.values[15]);
	}
}
