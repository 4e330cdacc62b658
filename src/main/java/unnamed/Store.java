/*
 * Loads named link templates from a resource, turns them into page items of type 60, and paints
 * and follows those items; it also builds netdisk request nodes. The constructor fills templates
 * once; appendTemplate adds one item per entry, paintItem draws entry[0] and handleItem loads
 * entry[1]. Each static request builder passes NodeCodec.group an array whose first two slots are
 * the request id and an operation number from 1 to 6, and wrapRequest wraps a chain of such
 * requests.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// 模板 (资源 /templates.txt, 条目类型 60) 与网盘请求
public final class Store {
    public static String serverUrl;

    /**
     * Maps a template name to a Vector of String arrays, each holding the pieces of one "text|url"
     * line.
     */
    public final Hashtable templates = new Hashtable();

    // "[名称]" 开始一个模板, 其后每行 "文字|地址" 为一个条目
    public Store() {
        InputStream is = Store.class.getResourceAsStream("/templates.txt");
        try {
            // A missing resource or a read error is swallowed, leaving only the templates parsed
            // so far, possibly none.
            String[] lines = StringUtil.split(StringUtil.bytesToString(StringUtil.readAll(is, -1, 1024)), "\n");
            Vector entries = null;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                // Lines are trimmed first; a repeated name replaces the earlier template, and
                // entry lines before any header are ignored.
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
        // An unknown name adds nothing.
        for (int i = 0; entries != null && i < entries.size(); i++) {
            // Each entry is as wide as the screen and 10 pixels taller than the font's line
            // height.
            page.add(60, entries.elementAt(i), app.getWidth(), StringUtil.fontHeight(AppContext.font) + 10);
        }
    }

    public final void paintItem(Painter g, Page page, byte[] pa, int[] bounds, Object obj) {
        g.save();
        g.setColor(Constants.colors[324]);
        g.setFont(AppContext.font);
        // The text is inset 8 pixels on each side, left-aligned and centered vertically in bounds.
        g.drawText(((String[]) obj)[0], bounds[0] + 8, bounds[1], bounds[2] - 16, bounds[3], 1, 2);
        g.restore();
    }

    public final void handleItem(Page page, byte[] pa, Object obj) {
        // Follows the entry's url, the part after '|'.
        AppContext.getInstance().loadUrl(((String[]) obj)[1]);
    }

    // 网盘请求: 请求体为组 {0 请求链}, 每个请求为组 {0 序号, 1 类型, 2.. 参数}
    public static ResultNode wrapRequest(ResultNode requests) {
        return NodeCodec.group(new Object[]{requests});
    }

    // 回答: 组 {0 列表 {0 任务链, 1 目录, 2 播放 {0 文字, 1 地址}, 3 下页标记}, 1 结果链 {1 结果码, 2 序号, 3 登录地址, 4 页}}
    public static ResultNode newResponse() {
        return new ResultNode();
    }

    public static ResultNode queryList(String id, String token, String root, int page) {
        return NodeCodec.group(new Object[]{id, new Integer(1), token, root, new Integer(page)});
    }

    public static ResultNode createTask(String id, byte[] url, byte[] info, byte[] referer, byte[] name, int size,
                                        long sizeOnServer, int expiry) {
        // size is sent as an Integer but sizeOnServer as its decimal text, so the long value is
        // kept whole.
        return NodeCodec.group(new Object[]{id, new Integer(2), url, info, referer, name, new Integer(size),
                String.valueOf(sizeOnServer), new Integer(expiry)});
    }

    public static ResultNode finishTask(String id, String serverId, int deleteFile) {
        return NodeCodec.group(new Object[]{id, new Integer(3), serverId, new Integer(deleteFile)});
    }

    public static ResultNode removeTask(String id, String serverId) {
        return NodeCodec.group(new Object[]{id, new Integer(4), serverId});
    }

    // 重试
    public static ResultNode queryTask(String id, String serverId) {
        return NodeCodec.group(new Object[]{id, new Integer(5), serverId});
    }

    public static ResultNode renameTask(String id, String serverId, byte[] name) {
        return NodeCodec.group(new Object[]{id, new Integer(6), serverId, name});
    }
}
