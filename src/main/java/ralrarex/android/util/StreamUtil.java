/*
 * Static big-endian readers and writers that wrap the given stream in a new DataInputStream or
 * DataOutputStream on every call. These wrappers add no buffer, so each call reads or writes
 * straight through and calls can be mixed freely on one stream. Strings go out as UTF-8 byte
 * blocks through writeString and come back through readData and TextCodec.
 */
package ralrarex.android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static readers and writers of the saves' binary values: big-endian, as DataInput and DataOutput
 * have them; a string or a data block is an int byte count followed by its bytes (UTF-8 for text).
 */
public final class StreamUtil {
	private StreamUtil() {
	}

	public static int readInt(final InputStream in) throws IOException {
		// Reads four bytes, high byte first; fewer left in the stream throws EOFException.
		return new DataInputStream(in).readInt();
	}

	public static short readShort(final InputStream in) throws IOException {
		return new DataInputStream(in).readShort();
	}

	/** @return the next byte, signed */
	public static byte readByte(final InputStream in) throws IOException {
		return new DataInputStream(in).readByte();
	}

	/** @return the next {@code count} bytes; a stream that ends first throws EOFException */
	public static byte[] readBytes(final InputStream in, final int count) throws IOException {
		final byte[] bytes = new byte[count];
		new DataInputStream(in).readFully(bytes);
		return bytes;
	}

	public static long readLong(final InputStream in) throws IOException {
		return new DataInputStream(in).readLong();
	}

	public static boolean readBoolean(final InputStream in) throws IOException {
		return new DataInputStream(in).readBoolean();
	}

	/** Reads a block: its int byte count, then that many bytes. */
	public static byte[] readData(final InputStream in) throws IOException {
		// The count is read first: 00 00 00 03 61 62 63 gives the three bytes 61 62 63.
		return readBytes(in, readInt(in));
	}

	public static String readString(final InputStream in) throws IOException {
		return TextCodec.decode(readData(in));
	}

	public static void writeInt(final OutputStream out, final int value) throws IOException {
		// Four bytes, high byte first: 258 is written as 00 00 01 02.
		new DataOutputStream(out).writeInt(value);
	}

	/**
	 * Two bytes, high byte first.
	 */
	public static void writeShort(final OutputStream out, final short value) throws IOException {
		new DataOutputStream(out).writeShort(value);
	}

	public static void writeLong(final OutputStream out, final long value) throws IOException {
		new DataOutputStream(out).writeLong(value);
	}

	public static void writeBoolean(final OutputStream out, final boolean value) throws IOException {
		// One byte: 1 for true, 0 for false.
		new DataOutputStream(out).writeBoolean(value);
	}

	/** Writes the text's UTF-8 bytes as a block, which readString reads back. */
	public static void writeString(final OutputStream out, final String text) throws IOException {
		// The count is in bytes, not chars: "é" takes 2 bytes.
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writeInt(out, bytes.length);
		out.write(bytes);
	}
}
