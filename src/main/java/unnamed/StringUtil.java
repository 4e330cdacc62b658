/*
 * Collects stateless helpers used across the program: splitting and joining strings, null-tolerant
 * checks, quiet closing of streams, connections and file stores, font fallbacks, number parsing
 * that yields zero on error, UTF-8 conversion, URL decoding, hex output and stream reading. It
 * also holds the checksum framing for netdisk data and the release of ResultNode trees. No method
 * keeps state between calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;

// 字符串, 字节与流的工具
public final class StringUtil {
    private StringUtil() {
    }

    public static String[] split(String s, String sep) {
        Vector v = new Vector();
        int start = 0;
        int pos;
        // Empty pieces are kept: "a||b" split on "|" gives {"a", "", "b"}, and a string without
        // sep gives a one-element array holding the whole string.
        while ((pos = s.indexOf(sep, start)) != -1) {
            v.addElement(s.substring(start, pos));
            start = pos + sep.length();
        }
        v.addElement(s.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // When either side is null the other array itself is returned, not a copy, and two nulls
        // give null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static String formatSize(long size) {
        if (size < 1024L) {
            return size + "B";
        }
        // Sizes under 1048576 use K and larger ones M, with the tenths truncated: 1536 gives
        // "1.5K" and 5000000 gives "4.7M".
        long unit = size < 1048576L ? 1024L : 1048576L;
        long tenths = size * 10L / unit;
        return new StringBuffer().append(tenths / 10L).append('.').append(tenths % 10L)
                .append(unit == 1024L ? "K" : "M").toString();
    }

    public static void closeInput(InputStream is) {
        // Null is accepted and close failures are ignored, so these helpers can sit in finally
        // blocks.
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeOutput(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeConnection(Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeFile(FileStore fs) {
        try {
            if (fs != null) {
                fs.close();
            }
        } catch (Exception e) {
        }
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean endsWith(String s, String end) {
        // Only s is lowercased, so end must already be lowercase to match.
        return s != null && s.toLowerCase().endsWith(end);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a != null && b != null && a.toLowerCase().equals(b.toLowerCase());
    }

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    public static int setFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int clearFlag(int flags, int flag) {
        return flags & ~flag;
    }

    public static String join2(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String join3(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String join4(String a, String b, String c, String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    public static String join5(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
    }

    public static String join6(String a, String b, String c, String d, String e, String f) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).append(f).toString();
    }

    public static Font fontOf(Font f) {
        // Lets callers pass a null font and still measure or draw with the default font.
        return f == null ? Font.getDefaultFont() : f;
    }

    public static int fontHeight(Font f) {
        return fontOf(f).getHeight();
    }

    public static int textWidth(Font f, String s) {
        return s == null ? 0 : fontOf(f).stringWidth(s);
    }

    // 秒数拆成 {天, 时, 分, 秒}; 负数为 {-1, 0, 0, 0}
    public static int[] splitTime(int seconds) {
        if (seconds < 0) {
            return new int[]{-1, 0, 0, 0};
        }
        // 90061 seconds gives {1, 1, 1, 1}; days are not capped.
        return new int[]{seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static int parseInt(String s) {
        try {
            // Null, blank or malformed text gives 0, the same result as a literal "0".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static byte[] encodeString(String s, String encoding) {
        try {
            // An unsupported encoding falls back to the platform default.
            return s.getBytes(encoding);
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static byte[] toBytes(String s) {
        // null gives an empty array, not null.
        return s == null ? new byte[0] : encodeString(s, "UTF-8");
    }

    public static byte[] charsToBytes(char[] chars) {
        return toBytes(new String(chars));
    }

    public static String bytesToString(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    public static String urlDecode(String s, String encoding) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' is decoded only when two characters follow it; otherwise it is written as is.
            if (c == '%' && i + 2 < s.length()) {
                // A '%' followed by non-hex text throws NumberFormatException to the caller.
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other characters are written as their low 8 bits, so the input is expected to be
                // ASCII.
                out.write(c == '+' ? ' ' : c);
            }
        }
        return new String(out.toByteArray(), encoding);
    }

    public static char[] toHex(byte[] b) {
        char[] hex = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Produces lowercase digits, high nibble first: the byte 0xAB gives 'a', 'b'.
            hex[i * 2] = Character.forDigit(b[i] >> 4 & 15, 16);
            hex[i * 2 + 1] = Character.forDigit(b[i] & 15, 16);
        }
        return hex;
    }

    public static byte[] readAll(InputStream is, int max, int bufferSize) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int read;
        // max is checked before each read, so up to bufferSize - 1 bytes beyond it can be
        // returned; a negative max reads to the end of the stream.
        while ((max < 0 || out.size() < max) && (read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // "http://host:port/path" 拆成 {host:port, /path}
    public static String[] splitHost(String url) {
        String s = url.substring(url.indexOf("://") + 3);
        int slash = s.indexOf('/');
        return slash == -1 ? new String[]{s, "/"} : new String[]{s.substring(0, slash), s.substring(slash)};
    }

    public static void release(ResultNode node) {
        // Walks the next chain in a loop and recurses into group slots, clearing value and next so
        // the nodes drop their references.
        while (node != null) {
            if (node.value instanceof ResultNode[]) {
                ResultNode[] slots = (ResultNode[]) node.value;
                for (int i = 0; i < slots.length; i++) {
                    release(slots[i]);
                }
            }
            ResultNode next = node.next;
            node.value = null;
            node.next = null;
            node = next;
        }
    }

    // 网盘数据的封装: 前加两字节校验和 (最高位为 0)
    public static byte[] encode(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            // The checksum multiplies by 31 and adds each unsigned byte, wrapping on int overflow;
            // only its low 15 bits are kept.
            sum = sum * 31 + (data[i] & 255);
        }
        // The high byte is masked to 7 bits, so the first byte of the frame is never negative, and
        // headerLength reads it as the short form.
        return concat(new byte[]{(byte) (sum >> 8 & 127), (byte) sum}, data);
    }

    // 封装的长度: 首字节最高位为 1 时是 8 字节头加 2 字节尾, 否则是两字节头
    public static int headerLength(byte[] data) {
        // Output of encode always gives 2 here, since its first byte has the top bit clear; empty
        // data also gives 2.
        return data.length > 0 && data[0] < 0 ? 10 : 2;
    }
}
