/*
 * Byte-array input stream whose close does nothing and declares no IOException, so it can be
 * closed without a try block.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;

/**
 * A stream over a byte array for StreamUtil's readers; its close throws nothing.
 */
public class DataReader extends ByteArrayInputStream {
	public DataReader(final byte[] data) {
		super(data);
	}

	@Override
	public void close() {
	}
}
