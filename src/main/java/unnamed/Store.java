package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// 模板 (资源 /templates.txt, 条目类型 60) 与网盘请求
public final class Store {
    public static String serverUrl;

    public final Hashtable templates = new Hashtable();

    // "[名称]" 开始一个模板, 其后每行 "文字|地址" 为一个条目
    public Store() {
        InputStream is = Store.class.getResourceAsStream("/templates.txt");
        try {
            String[] lines = StringUtil.split(StringUtil.bytesToString(StringUtil.readAll(is, -1, 1024)), "\n");
            Vector entries = null;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    entries = new Vector();
                    templates.put(line.substring(1, line.length() - 1), entries);
                } else if (entries != null && line.indexOf('|') > 0) {
                    entries.addElement(StringUtil.split(line, "|"));
                }
            }
        } catch (Exception e) {
        } finally {
            StringUtil.closeInput(is);
        }
    }

    public static void addLink(Page page, String url, Object target, String text, int style) {
        page.beginLink(url, target);
        page.addText(text);
        page.endLink();
    }

    public final void appendTemplate(Page page, String name, AppContext app) {
        Vector entries = (Vector) templates.get(name);
        for (int i = 0; entries != null && i < entries.size(); i++) {
            page.add(60, entries.elementAt(i), app.getWidth(), StringUtil.fontHeight(AppContext.font) + 10);
        }
    }

    public final void paintItem(Painter g, Page page, byte[] pa, int[] bounds, Object obj) {
        g.save();
        if (page.isFocused(obj)) {
            Layout.drawFocus(g, bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        g.setColor(Constants.colors[324]);
        g.setFont(AppContext.font);
        g.drawText(((String[]) obj)[0], bounds[0] + 8, bounds[1], bounds[2] - 16, bounds[3], 1, 2);
        g.restore();
    }

    public final void handleItem(Page page, byte[] pa, Object obj) {
        AppContext.getInstance().loadUrl(((String[]) obj)[1]);
    }

    // 网盘请求 (由网盘部分完成)
    public static ResultNode wrapRequest(ResultNode requests) {
        return requests;
    }

    public static ResultNode newResponse() {
        return new ResultNode();
    }

    public static ResultNode queryList(String id, String token, String root, int page) {
        return null;
    }

    public static ResultNode createTask(String id, byte[] url, byte[] info, byte[] referer, byte[] name, int size,
                                        long sizeOnServer, int expiry) {
        return null;
    }

    public static ResultNode finishTask(String id, String serverId, int deleteFile) {
        return null;
    }

    public static ResultNode removeTask(String id, String serverId) {
        return null;
    }

    public static ResultNode queryTask(String id, String serverId) {
        return null;
    }

    public static ResultNode renameTask(String id, String serverId, byte[] name) {
        return null;
    }
}
