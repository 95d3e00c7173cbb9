/*
 * Makes one blocking HTTP request per fetch call and returns the whole body. A static field
 * records the server's error text from the latest refusal. Each fetch that gets a status code
 * resets that field: it is cleared on 200 and set from the error stream otherwise, so getOverride
 * describes only the most recent answered request.
 */
package ralrarex.android.asset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches bytes over HTTP with java.net, and keeps the text a server sends with a refusal.
 */
public final class Downloader {
	/**
	 * This field is shared by every caller; a request that fails before any status code arrives
	 * leaves it as it was.
	 */
	private static String override;

	private Downloader() {
	}

	/**
	 * GETs the url, or POSTs body when it is not null. A reply other than 200 throws IOException,
	 * and its text becomes the override.
	 *
	 * @param noCache whether to bypass any cached reply
	 * @return the reply's bytes
	 */
	public static byte[] fetch(final String url, final byte[] body, final boolean noCache) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setUseCaches(!noCache);
			if (body != null) {
				// Enabling output makes HttpURLConnection send the request as a POST, and the body
				// is written and closed before the status is read.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				final InputStream error = connection.getErrorStream();
				override = error == null ? null : new String(readAll(error), StandardCharsets.UTF_8);
				throw new IOException("HTTP " + code + " from " + url);
			}
			override = null;
			return readAll(connection.getInputStream());
		} finally {
			// This runs on success and on every throw, so no connection stays open after fetch
			// returns.
			connection.disconnect();
		}
	}

	/** @return the text of the server's last refusal, or null where there was none */
	public static String getOverride() {
		return override;
	}

	private static byte[] readAll(final InputStream stream) throws IOException {
		try (InputStream in = stream) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
