/*
 * Holds style attributes as three parallel arrays, which set grows by one slot per call and get
 * searches linearly.
 */
package unnamed;

// 样式条目: 若干 (属性, 值, 种类); 属性 0 文字颜色, 28 背景色, 60 上边距
public final class PageItem {
    public int[] keys = new int[0];
    public int[] values = new int[0];
    public byte[] kinds = new byte[0];

    /**
     * Copies into arrays one slot longer on every call; an existing key is not replaced, and get
     * returns the earliest value for a key.
     */
    public final void set(int key, int value, byte kind) {
        int n = keys.length;
        int[] k = new int[n + 1];
        int[] v = new int[n + 1];
        byte[] t = new byte[n + 1];
        System.arraycopy(keys, 0, k, 0, n);
        System.arraycopy(values, 0, v, 0, n);
        System.arraycopy(kinds, 0, t, 0, n);
        k[n] = key;
        v[n] = value;
        t[n] = kind;
        keys = k;
        values = v;
        kinds = t;
    }

    public final int get(int key, int defaultValue) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return defaultValue;
    }
}
