/*
 * Builds a zip in memory holding one map00.map entry. It then checks that Archive returns that
 * entry's bytes by name and throws FileNotFoundException for a name it lacks.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ArchiveTest {
	@Test
	public void readsANamedFileAndRefusesAMissingOne() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream at the end of the try writes the zip's central directory
		// before the bytes are read.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("map00.map"));
			zip.write("0\t1".getBytes("UTF-8"));
		}
		final Archive archive = new Archive(bytes.toByteArray());
		assertEquals("0\t1", new String(archive.read("map00.map"), "UTF-8"));
		try {
			archive.read("map01.map");
			throw new AssertionError("a missing name was read");
		} catch (FileNotFoundException expected) {
		}
	}
}
