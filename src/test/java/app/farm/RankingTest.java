/*
 * Checks the ranking list: the ranks it shows at the start and after the funds change, the year
 * end prize for climbing into the top ten, and the online ranking. The online part talks to no
 * server in the first test and to a local RankingServer child process in the last. The helper ask
 * is the path into the online row: open the list, pick row 6, press a soft key, wait for the note
 * to settle, then step off the row and leave.
 */
package app.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.farm.Lists.*;

import app.game.GameState;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.common.path.PathUtil;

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
		// Row 6 is the online row; with no ranking.url set the fetch cannot succeed, and after
		// half a second the note has fallen back to the default message.
		act(phone, 6);
		phone.frames(500);
		assertTrue(seen(list).endsWith(GameState.defaultMessage()));
	}

	@Test
	public void theWealthRankMovesWithTheFunds() throws Exception {
		final Phone phone = newGame();
		assertTrue(seen(open(phone, ListForm.RANKING)).contains("資産ランキング\t506位"));
		phone.key("BACK");
		// Five times the starting 500,000 is 2,500,000, which moves the wealth rank from 506 to 9.
		GameState.getInstance().slotData.longValues[0] *= 5;
		assertTrue(seen(open(phone, ListForm.RANKING)).contains("資産ランキング\t9位"));
	}

	/** At the year's end a farm that climbed the wealth rank to the top 10 gets the notice and the 10,000円 prize (task 125). */
	@Test
	public void aClimbedRankBringsItsNoticeAndPrize() throws Exception {
		final Phone phone = Farm.newGame();
		final GameState game = GameState.getInstance();
		game.slotData.longValues[0] = 2500000L;
		game.slotData.values[1] = 11;
		game.slotData.values[2] = 3;
		// Slot 3 is put 24 below 86400 so that the half second of frames after it carries the
		// clock over the boundary that the prize depends on.
		game.slotData.values[3] = 86400 - 24;
		phone.frames(500);
		// 2,500,000 plus the 10,000 prize gives 2,510,000.
		assertEquals(2510000L, game.slotData.longValues[0]);
		assertEquals(9, game.missions[2].progress);
		Farm.closeForms(phone);
		assertTrue(seen(open(phone, ListForm.RECORDS)).contains("2年1月 資産ランキングで10位以内に入りました！"));
	}

	/** Two farms send their results to the stand-in ranking server (stubs/RankingServer.java), which ranks them. */
	@Test
	public void theOnlineRankingAnswersFromTheResultsSent() throws Exception {
		final int port;
		// Binding port 0 gets a free loopback port; the socket is closed again so the server can
		// bind that port itself.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		final Process server = new ProcessBuilder("java", "stubs/RankingServer.java", String.valueOf(port)).inheritIO().start();
		try {
			// The server is polled every 100 ms, up to 30 seconds, until it takes connections.
			for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(100);
			System.setProperty("ranking.url", "http://127.0.0.1:" + port + "/ranking?");
			// PathUtil.init runs after the property is set and again in finally after it is
			// cleared, so the two are always paired.
			PathUtil.init();
			final Phone first = newGame();
			assertEquals("FA 500,000円\n1位 / 1農場", ask(first, 1));
			// A new Phone clears the first game's screens, and the second farm, named FB, sends
			// its results as a second entry.
			final Phone second = new Phone();
			Farm.tap(second, 100, 37);
			second.key("F");
			second.key("B");
			Farm.tap(second, 100, 37);
			GameState.getInstance().slotData.longValues[0] = 900000L;
			// With 900,000 against FA's 500,000, FB is first of the two farms.
			assertEquals("FB 900,000円\n1位 / 2農場", ask(second, 1));
			assertEquals("1位 FB 900,000円\n2位 FA 500,000円", ask(second, 2));
		} finally {
			server.destroy();
			System.clearProperty("ranking.url");
			PathUtil.init();
		}
	}

	private static boolean listening(final int port) {
		// The connection is only a probe: try-with-resources closes it at once, and any failure to
		// connect counts as not yet listening.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Picks the ranking list's online row, taps its first (自分) or second (上位) soft key and waits for the server's answer in the note. */
	private static String ask(final Phone phone, final int key) throws Exception {
		final ListForm list = open(phone, ListForm.RANKING);
		// A single tap only picks the online row, which leaves the soft keys to send the request.
		tap(phone, 6);
		Farm.softKey(phone, key);
		// The wait is up to 100 polls of 100 ms while the note still shows the in-progress text.
		for (int i = 0; i < 100 && seen(list).endsWith("通信中..."); i++) phone.frames(100);
		final String seen = seen(list);
		// off the online row, whose second soft key (BACK too) fetches the top list, BACK leaves the list
		phone.key("DPAD_UP");
		phone.key("BACK");
		// The server's answer is the note, which starts after the last "] " of seen().
		return seen.substring(seen.lastIndexOf("] ") + 2);
	}
}
