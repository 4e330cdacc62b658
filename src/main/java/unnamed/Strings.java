/*
 * Looks up interface text by number from a resource that is loaded once on first use, under the
 * class lock, so concurrent first calls do not load it twice.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// 界面文字: 资源 /strings.txt 中每行 "编号=文字"
public final class Strings {
    private static Hashtable texts;

    private Strings() {
    }

    public static synchronized String get(int id) {
        if (texts == null) {
            texts = new Hashtable();
            InputStream is = Strings.class.getResourceAsStream("/strings.txt");
            try {
                String[] lines = StringUtil.split(StringUtil.bytesToString(StringUtil.readAll(is, -1, 1024)), "\n");
                for (int i = 0; i < lines.length; i++) {
                    // Splits at the first '=', so the text may contain '='; number and text are
                    // trimmed, and a repeated number keeps the last line.
                    int eq = lines[i].indexOf('=');
                    if (eq > 0) {
                        texts.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
                    }
                }
            } catch (Exception e) {
            } finally {
                StringUtil.closeInput(is);
            }
        }
        String text = (String) texts.get(String.valueOf(id));
        // An unknown number, or a failed load, shows the number itself.
        return text == null ? String.valueOf(id) : text;
    }

    // 缺少的图标: 空白占位
    public static Image icon(int id) {
        return Constants.image(1000 + id);
    }
}
