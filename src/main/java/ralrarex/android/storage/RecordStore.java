/*
 * Caches at most one store's records in memory, as a map sorted by record number. open loads that
 * map from the store's file, or reuses it when the same number is already open. write changes only
 * the map, flush serialises the whole map back to the file, and close forgets it, so writes must
 * be flushed before close or before another store is opened. read can also look into a store that
 * isn't open by loading its file afresh.
 */
package ralrarex.android.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/**
 * Numbered stores of numbered records, each store a file in the app's private files, so that the
 * records outlive the app. One store is open at a time; writes reach the file at flush.
 */
public final class RecordStore {
	private static RecordStore current;
	private final int number;
	private final Map<Integer, byte[]> records;

	private RecordStore(final int number, final Map<Integer, byte[]> records) {
		this.number = number;
		this.records = records;
	}

	/** Opens store number {@code store} (an empty one if it has never been flushed). */
	public static RecordStore open(final int store) throws IOException {
		// Opening a different number replaces the cached store, which discards that store's
		// unflushed writes.
		if (current == null || current.number != store) current = new RecordStore(store, load(store));
		return current;
	}

	public int getRecordCount() {
		return records.size();
	}

	/** @return record {@code record} of store {@code store}; a record never written throws IOException */
	public static byte[] read(final int store, final int record) throws IOException {
		// For the open store this sees unflushed writes; for any other store it sees only what was
		// last flushed to its file.
		final byte[] data = (current != null && current.number == store ? current.records : load(store)).get(record);
		if (data == null) throw new IOException("no record " + record + " in store " + store);
		return data.clone();
	}

	public void write(final int record, final byte[] data) {
		// Copying here and in read keeps callers from changing stored bytes through arrays they
		// still hold.
		records.put(record, data.clone());
	}

	/** Writes the open store's records to its file. */
	public static void flush() throws IOException {
		if (current == null) return;
		// The file holds a record count, then for each record its number, its length and its
		// bytes, in ascending record order because the map is a TreeMap. The file is opened only
		// after everything has been serialised in memory.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeInt(out, current.records.size());
		for (Map.Entry<Integer, byte[]> entry : current.records.entrySet()) {
			StreamUtil.writeInt(out, entry.getKey());
			StreamUtil.writeInt(out, entry.getValue().length);
			out.write(entry.getValue());
		}
		try (OutputStream file = new FileOutputStream(file(current.number))) {
			out.writeTo(file);
		}
	}

	/** Closes the open store; writes not flushed are dropped. */
	public static void close() {
		current = null;
	}

	private static Map<Integer, byte[]> load(final int store) throws IOException {
		final Map<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
		final File file = file(store);
		if (!file.exists()) return records;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// A count of zero or below yields an empty store; each record's number is read here
			// and the rest of the entry is left to StreamUtil.readData.
			for (int n = StreamUtil.readInt(in); n > 0; n--) {
				final int record = StreamUtil.readInt(in);
				records.put(record, StreamUtil.readData(in));
			}
		}
		return records;
	}

	private static File file(final int store) {
		return new File(IApplication.getInstance().getFilesDir(), "records" + store + ".dat");
	}
}
