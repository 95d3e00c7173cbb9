/*
 * Checks SaveData's pack and load round trip across nested tables, an empty table, extreme ints
 * and longs, an empty name, a name written in Unicode escapes, and an empty byte block. It also
 * checks that a record's arrays are separate from those passed to its constructor.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class SaveDataTest {
	@Test
	public void aPackedRecordLoadsBackEqual() throws IOException {
		final SaveData table = new SaveData(new SaveData[0], new int[] {7, -1}, new long[0], new String[0], new byte[0][]);
		// Integer.MAX_VALUE, -1, Long.MIN_VALUE and the empty entries check that pack keeps
		// extremes and zero lengths intact.
		final SaveData record = new SaveData(new SaveData[] {table, new SaveData()}, new int[] {110, -1, Integer.MAX_VALUE},
				new long[] {500000L, Long.MIN_VALUE}, new String[] {"", "\u8fb2\u5834"}, new byte[][] {{}, {-1, 0, 127}});
		final SaveData loaded = new SaveData();
		loaded.load(record.pack());
		assertArrayEquals(new int[] {7, -1}, loaded.tables[0].values);
		assertEquals(0, loaded.tables[1].values.length);
		assertArrayEquals(record.values, loaded.values);
		assertArrayEquals(record.longValues, loaded.longValues);
		assertArrayEquals(record.names, loaded.names);
		assertArrayEquals(record.blocks, loaded.blocks);
	}

	@Test
	public void aRecordLeavesItsTemplatesUnchanged() {
		final SaveData[] tables = {new SaveData()};
		final int[] values = {0, 3};
		final SaveData record = new SaveData(tables, values, new long[1], new String[] {""}, new byte[][] {{}});
		// Both a replaced table array and a changed value are then compared with the originals
		// passed in.
		record.tables[0].values = new int[] {5};
		record.values[1] = 9;
		assertEquals(0, tables[0].values.length);
		assertEquals(3, values[1]);
	}
}
