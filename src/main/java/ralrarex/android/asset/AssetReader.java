/*
 * Reads a whole asset of the running application into memory. A missing file becomes null, and
 * every other open or read failure becomes an unchecked RuntimeException, so callers need only a
 * null check.
 */
package ralrarex.android.asset;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;

/**
 * Reads files from the app's Android assets.
 */
public final class AssetReader {
	private AssetReader() {
	}

	/**
	 * @param name the file's path under the assets folder
	 * @return its bytes, or {@code null} where there is no such file
	 */
	public static byte[] read(final String name) {
		// The open is kept apart from the read so that only a file missing at open time maps to
		// null; a failure during the read still throws.
		final InputStream in;
		try {
			in = IApplication.getInstance().getAssets().open(name);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try (InputStream stream = in) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			for (int n; (n = stream.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
