/*
 * Writes an int, short, long, boolean, string and one raw byte into an in-memory buffer with
 * StreamUtil, then reads them back in the same order and checks that each value comes back
 * unchanged. A second test checks the byte order that writeInt uses.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StreamUtilTest {
	@Test
	public void eachWriterIsReadBackByItsReader() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeInt(out, -2);
		StreamUtil.writeShort(out, (short) -3);
		StreamUtil.writeLong(out, 1L << 40);
		StreamUtil.writeBoolean(out, true);
		// The string is read back with readData and decoded by TextCodec, so writeString must put
		// down what decode turns back into the same text, for non-ASCII as well as ASCII
		// characters.
		StreamUtil.writeString(out, "\u8fb2\u5834 farm");
		// This trailing raw byte checks that readData stops exactly at the string's end. If it
		// read too many or too few bytes, readBytes would not find -1 next.
		out.write((byte) -1);
		final InputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(-2, StreamUtil.readInt(in));
		assertEquals(-3, StreamUtil.readShort(in));
		assertEquals(1L << 40, StreamUtil.readLong(in));
		assertTrue(StreamUtil.readBoolean(in));
		assertEquals("\u8fb2\u5834 farm", TextCodec.decode(StreamUtil.readData(in)));
		assertEquals(-1, StreamUtil.readBytes(in, 1)[0]);
	}

	@Test
	public void valuesAreBigEndian() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x01020304 must come out as 1, 2, 3, 4, most significant byte first.
		StreamUtil.writeInt(out, 0x01020304);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, out.toByteArray());
	}
}
