/*
 * A tree of save records packed depth-first: each record writes all of its sub-records first, then
 * its ints, longs, strings and blocks, each part preceded by its int count, all through StreamUtil
 * in big-endian form. load reads the parts back in exactly that order and replaces every array, so
 * write and read must stay in step. For example, an empty record packs to 20 bytes, five zero
 * counts.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A save record in five parts: sub-records, ints, longs, strings and byte blocks. It packs to bytes
 * with every array's length, and a load takes each array's size from the data.
 */
public final class SaveData {
	public SaveData[] tables;
	public int[] values;
	public long[] longValues;
	public String[] names;
	public byte[][] blocks;

	/** A record whose five parts are empty. */
	public SaveData() {
		this(new SaveData[0], new int[0], new long[0], new String[0], new byte[0][]);
	}

	/** Copies the given parts, sub-records and blocks included, so shared templates stay as they are. */
	public SaveData(final SaveData[] tables, final int[] values, final long[] longValues, final String[] names, final byte[][] blocks) {
		// The copy recurses through every level of sub-records; a null array in any part throws
		// NullPointerException.
		this.tables = new SaveData[tables.length];
		for (int i = 0; i < tables.length; i++) {
			final SaveData table = tables[i];
			this.tables[i] = new SaveData(table.tables, table.values, table.longValues, table.names, table.blocks);
		}
		this.values = values.clone();
		this.longValues = longValues.clone();
		this.names = names.clone();
		this.blocks = new byte[blocks.length][];
		// Each block is cloned, so a null block throws NullPointerException here.
		for (int i = 0; i < blocks.length; i++) this.blocks[i] = blocks[i].clone();
	}

	/** Every block must be non-null. */
	public byte[] pack() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return out.toByteArray();
	}

	/** Replaces all five parts with those packed in data. */
	public void load(final byte[] data) throws IOException {
		// Bytes left over after the record are ignored; data that ends too soon throws
		// EOFException.
		read(new ByteArrayInputStream(data));
	}

	private void write(final OutputStream out) throws IOException {
		StreamUtil.writeInt(out, tables.length);
		for (SaveData table : tables) table.write(out);
		StreamUtil.writeInt(out, values.length);
		for (int value : values) StreamUtil.writeInt(out, value);
		StreamUtil.writeInt(out, longValues.length);
		for (long value : longValues) StreamUtil.writeLong(out, value);
		StreamUtil.writeInt(out, names.length);
		for (String name : names) StreamUtil.writeString(out, name);
		StreamUtil.writeInt(out, blocks.length);
		for (byte[] block : blocks) {
			// Writes the block's byte count and then its bytes, the layout that readData reads
			// back.
			StreamUtil.writeInt(out, block.length);
			out.write(block);
		}
	}

	private void read(final InputStream in) throws IOException {
		// Each count is taken from the data; a negative count throws NegativeArraySizeException.
		tables = new SaveData[StreamUtil.readInt(in)];
		for (int i = 0; i < tables.length; i++) {
			// Each sub-record starts empty, and read then replaces its parts from the stream.
			tables[i] = new SaveData();
			tables[i].read(in);
		}
		values = new int[StreamUtil.readInt(in)];
		for (int i = 0; i < values.length; i++) values[i] = StreamUtil.readInt(in);
		longValues = new long[StreamUtil.readInt(in)];
		for (int i = 0; i < longValues.length; i++) longValues[i] = StreamUtil.readLong(in);
		names = new String[StreamUtil.readInt(in)];
		for (int i = 0; i < names.length; i++) names[i] = StreamUtil.readString(in);
		blocks = new byte[StreamUtil.readInt(in)][];
		for (int i = 0; i < blocks.length; i++) blocks[i] = StreamUtil.readData(in);
	}
}
