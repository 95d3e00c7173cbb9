/*
 * A stand-in for the game's online ranking server, which is not part of this project: it lets the
 * game's online ranking (GameState.downloadData) be tried on this machine. Start it with
 * {@code java stubs/RankingServer.java PORT}; it listens on 127.0.0.1 only and keeps in memory the
 * results farms send it, the latest of each farm's name.
 * <p>
 * The game asks {@code ranking.url + "&ver=110&cm=ACTION"} and, with a result,
 * {@code "&r=NAME,AMOUNT"}; it shows the reply's text as it is, lines split by '\n'.
 * {@code cm=self&r=...} keeps the farm's result and answers its rank among all kept;
 * {@code cm=top} answers the best five kept. Anything else gets 400 with a short text.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RankingServer {
	private static final Map<String, Long> results = new HashMap<String, Long>();

	public static void main(final String[] args) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", RankingServer::answer);
		server.start();
		System.out.println("ranking stand-in on http://127.0.0.1:" + args[0] + "/ranking?");
	}

	private static void answer(final HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<String, String>();
		final String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String text;
		int code = 200;
		synchronized (results) {
			final String cm = query.get("cm"), r = query.get("r");
			if ("self".equals(cm) && r != null && r.lastIndexOf(',') > 0) {
				final String name = r.substring(0, r.lastIndexOf(','));
				final long amount = Long.parseLong(r.substring(r.lastIndexOf(',') + 1));
				results.put(name, amount);
				final List<String> order = ranked();
				// "NAME AMOUNT円\nN位 / M農場"
				text = line(name, amount) + "\n" + (order.indexOf(name) + 1) + "\u4f4d / " + order.size() + "\u8fb2\u5834";
			} else if ("top".equals(cm)) {
				final List<String> order = ranked();
				final StringBuilder out = new StringBuilder();
				for (int i = 0; i < order.size() && i < 5; i++) {
					out.append(i > 0 ? "\n" : "").append(i + 1).append("\u4f4d ").append(line(order.get(i), results.get(order.get(i))));
				}
				// "まだ記録がありません"
				text = out.length() > 0 ? out.toString() : "\u307e\u3060\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093";
			} else {
				code = 400;
				text = "bad request";
			}
		}
		final byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** @return the farms' names, best result first */
	private static List<String> ranked() {
		final List<String> order = new ArrayList<String>(results.keySet());
		order.sort((a, b) -> Long.compare(results.get(b), results.get(a)));
		return order;
	}

	private static String line(final String name, final long amount) {
		return name + " " + String.format(Locale.ROOT, "%,d", amount) + "\u5186";
	}
}
