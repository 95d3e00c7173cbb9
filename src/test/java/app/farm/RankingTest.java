package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.farm.Lists.*;

import app.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingTest {
	@Test
	public void theRanksShowAndTheOnlineRankingTellsItCannotFetch() throws Exception {
		final Phone phone = newGame();
		final ListForm list = open(phone, ListForm.RANKING);
		assertTrue(seen(list).contains("売上ランキング\t999位"));
		assertTrue(seen(list).contains("ダイコンの売上\t100位"));
		act(phone, 6);
		phone.frames(500);
		assertTrue(seen(list).endsWith(GameState.defaultMessage()));
	}
}
