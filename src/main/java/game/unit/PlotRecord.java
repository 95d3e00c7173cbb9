/*
 * Holds one saved record of five ints, a label and an int array, with load reading the fields in
 * the order save writes them.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.TextCodec;

/**
 * A saved record; ownerCode, linkedIndex and speakerIndex default to -1.
 */
public final class PlotRecord {
  public int ownerCode;
  public int resumeIndex;
  public int ageDays;
  public int linkedIndex;
  public int speakerIndex;
  public String label;
  public int[] params;

  /**
   * params stays null here; save writes that as a count of 0, so a reload yields an empty array,
   * not null.
   */
  public PlotRecord() {
    ownerCode = -1;
    resumeIndex = 0;
    ageDays = 0;
    linkedIndex = -1;
    speakerIndex = -1;
    label = "";
  }
  /**
   * Copies paramValues into a new array so later changes to the caller's array don't reach the
   * record. linkedIndex is fixed at -1 by this constructor.
   */
  public PlotRecord(int ownerCode, int resumeIndex, int ageDays, int speakerIndex, String label, int[] paramValues) {
    this.ownerCode = ownerCode;
    this.resumeIndex = resumeIndex;
    this.ageDays = ageDays;
    linkedIndex = -1;
    this.speakerIndex = speakerIndex;
    this.label = label;
    params = null;
    if (paramValues == null) {
      return;
    }
    params = new int[paramValues.length];
    System.arraycopy(paramValues, 0, params, 0, params.length);
  }

  public final void load(InputStream stream) throws IOException {
    ownerCode = StreamUtil.readInt(stream);
    resumeIndex = StreamUtil.readInt(stream);
    ageDays = StreamUtil.readInt(stream);
    linkedIndex = StreamUtil.readInt(stream);
    speakerIndex = StreamUtil.readInt(stream);
    label = TextCodec.decode(StreamUtil.readData(stream));
    // The stored count sizes the array, so a saved count of 0 gives an empty array.
    params = new int[StreamUtil.readInt(stream)];
    for (int i = 0; i < params.length; i++) {
      params[i] = StreamUtil.readInt(stream);
    }
  }
  public final void save(OutputStream stream) throws IOException {
    StreamUtil.writeInt(stream, ownerCode);
    StreamUtil.writeInt(stream, resumeIndex);
    StreamUtil.writeInt(stream, ageDays);
    StreamUtil.writeInt(stream, linkedIndex);
    StreamUtil.writeInt(stream, speakerIndex);
    // A null label is written as an empty string.
    StreamUtil.writeString(stream, label == null ? "" : label);
    if (params == null) {
      StreamUtil.writeInt(stream, 0);
    } else {
      StreamUtil.writeInt(stream, params.length);
      for (int i = 0; i < params.length; i++) {
        StreamUtil.writeInt(stream, params[i]);
      }
    }
  }
}
