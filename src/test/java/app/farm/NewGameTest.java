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
public class NewGameTest {
	@Test
	public void aNamedNewGameOpensTheFarmFromTheMap() {
		final Phone phone = new Phone();
		phone.newGame();
		final GameState game = GameState.getInstance();
		assertSame(game.farmScreen, FrameLoop.getInstance().currentState());
		assertEquals("FA", game.slotData.names[0]);
		assertEquals(500000L, game.slotData.longValues[0]);
		assertEquals(3, game.slotData.values[1]);
		assertTrue("map00.map's objects stand on the map", game.tileMap.objects.size() > 0);
	}
}
