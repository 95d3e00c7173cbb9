/*
 * Base for indexed entries: an index plus a flag bitmask that hasFlag tests.
 */
package game.model;

/**
 * 実体を持つデータベースの索引クラスの基底クラスです。
 */
public class BaseEntry {
    public int index;
    public int flags;

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

}
