/*
 * Holds the bytes of a ZIP file and, on each read, streams through its entries from the start to
 * find the named one, with no index kept between reads. close drops the bytes, so read must not be
 * called after it.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A container of named files, held as the bytes of a ZIP file.
 */
public final class Archive {
	private byte[] data;

	public Archive(final byte[] data) {
		this.data = data;
	}

	/** @return the bytes of the file with that name; a name not in the archive throws FileNotFoundException */
	public byte[] read(final String name) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				// The first entry whose stored name matches exactly, case and path included, is
				// the one returned.
				if (!entry.getName().equals(name)) continue;
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buf = new byte[4096];
				// Reads until the current entry's data ends.
				for (int n; (n = zip.read(buf)) > 0;) out.write(buf, 0, n);
				return out.toByteArray();
			}
		}
		// Reached only when no entry matched the name.
		throw new FileNotFoundException(name);
	}

	/** Lets the archive's bytes go. */
	public void close() {
		data = null;
	}
}
