/*
 * Keeps an ordered list of byte-array records, each with its type in the first byte, along with a
 * running count, and decodes big-endian ints from such records.
 */
package unnamed;

import java.util.Vector;

// 页面条目表: 每个条目是一段字节记录, 第0字节为类型
public final class ByteReader {
    public int count;
    private final Vector records = new Vector();

    public final void add(byte[] record) {
        records.addElement(record);
        count++;
    }

    public final byte[] get(int index) {
        return (byte[]) records.elementAt(index);
    }

    public static int readInt(byte[] b, int offset, int defaultValue) {
        if (b == null || offset + 4 > b.length) {
            return defaultValue;
        }
        // Decodes big-endian: bytes 0,0,1,2 give 258. A null array, or fewer than four bytes from
        // offset, gives defaultValue.
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }
}
