/*
 * Holds a page as a flat list of fixed-size item records in a ByteReader, with any object an item
 * carries kept in the objects vector and referenced from its record by index. Builders call
 * beginBody, then add items through addText, newLine, beginLink and endLink and the like, then
 * endBody, which picks the first focusable item when nothing set focus. writeTo and readFrom save
 * and restore only the title, url, text, breaks, labels and links.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// 页面模型: 条目 (items), 条目对象 (objects), 焦点, 表单
public final class Page {
    public static final byte TEXT = 1;
    public static final byte LINK = 2;
    public static final byte BREAK = 3;
    public static final byte STYLE = 4;
    public static final byte FIELD = 5;
    public static final byte CHECK = 6;
    public static final byte SUBMIT = 7;
    public static final byte LABEL = 8;
    public static final byte FILE = 9;

    public ByteReader items = new ByteReader();
    public ByteReader content = items;
    public Vector objects = new Vector();
    public Vector images;
    public Form form = new Form(this);
    /**
     * -1 means no focused item; itemAt returns null for it.
     */
    public int focus = -1;
    public int scroll;
    public Font font;
    public int options;
    public int flags; // 1 锁定, 2 本地页面, 4 加载中
    public int style;
    public BasePage owner;
    public BasePage listener;
    public String title;
    public String url;
    public String action; // 表单提交地址
    public int width;
    public int version;
    /**
     * Set between beginLink and endLink; while it is set, addText makes LINK items instead of TEXT
     * items.
     */
    private String linkUrl;

    public static Page create() {
        Page page = new Page();
        page.width = AppContext.getInstance().getWidth();
        return page;
    }

    public static byte[] itemAt(ByteReader items, int index) {
        if (items == null || index < 0 || index >= items.count) {
            return null;
        }
        return items.get(index);
    }

    public static boolean isFocusable(byte type) {
        // Besides the named types, 55, 56 and 60 are focusable; 60 is the type
        // Store.appendTemplate gives template entries.
        return type == LINK || type == FIELD || type == CHECK || type == SUBMIT || type == FILE
                || type == 55 || type == 56 || type == 60;
    }

    public final boolean isLocked() {
        return (flags & 1) != 0;
    }

    public final boolean isBusy() {
        return (flags & 4) != 0;
    }

    public final byte[] focusedItem() {
        return itemAt(items, focus);
    }

    public final Object objectAt(int index) {
        // The object index is read from the record at Layout.dataOffset, with -1 when there is no
        // record, which gives null.
        int i = ByteReader.readInt(itemAt(items, index), Layout.dataOffset, -1);
        return i < 0 ? null : objects.elementAt(i);
    }

    public final boolean isFocused(Object obj) {
        // Compares by identity, not by equals.
        return focus != -1 && objectAt(focus) == obj;
    }

    // 加入条目: 类型, 对象, 宽, 高
    public final void add(int type, Object obj, int w, int h) {
        // Each record is 9 bytes: the type, the object index as 4 big-endian bytes (-1 when obj is
        // null), then width and height as 2 bytes each; an object at index 3 with w 240 gives
        // {type, 0, 0, 0, 3, 0, (byte) 240, ...}.
        int index = -1;
        if (obj != null) {
            index = objects.size();
            objects.addElement(obj);
        }
        items.add(new byte[]{(byte) type, (byte) (index >> 24), (byte) (index >> 16), (byte) (index >> 8),
                (byte) index, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h});
    }

    public final void addItem(PageItem item) {
        add(STYLE, item, 0, 0);
    }

    public final void hideBar(int bar) {
        // 本浏览器没有可隐藏的工具栏
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void beginBody() {
        focus = -1;
    }

    public final void endBody() {
        // The loop condition checks focus, so it stops at the first focusable item, and a focus
        // already set by the builder is kept.
        for (int i = 0; focus == -1 && i < items.count; i++) {
            if (isFocusable(items.get(i)[0])) {
                focus = i;
            }
        }
    }

    public final void openParagraph() {
        // Adds a break only when the list is non-empty and does not already end with one, so this
        // call never adds a second break in a row.
        if (items.count > 0 && items.get(items.count - 1)[0] != BREAK) {
            newLine();
        }
    }

    public final void addText(String text) {
        if (linkUrl != null) {
            // A link's object is {url, text}, read back as [0] and [1] by writeTo.
            add(LINK, new String[]{linkUrl, text}, 0, 0);
        } else {
            add(TEXT, text, 0, 0);
        }
    }

    public final void beginLink(String url, Object target) {
        linkUrl = url;
    }

    public final void endLink() {
        linkUrl = null;
    }

    public final void newLine() {
        add(BREAK, null, 0, 0);
    }

    public final void addBreak() {
        newLine();
    }

    public final void beginLabel() {
        add(LABEL, null, 0, 0);
    }

    public final void addTextField(String name, String id, String value, int width, Font font) {
        // The field's object is {name, value or "", id}; the font is not kept.
        add(FIELD, new String[]{name, StringUtil.nonNull(value), id}, width, 0);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setListener(BasePage listener) {
        this.listener = listener;
    }

    // 保存页面: 标题, 地址, 文字与链接
    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeUTF(StringUtil.nonNull(title));
        dos.writeUTF(StringUtil.nonNull(url));
        // Items of other types, such as fields and template entries, are not written.
        for (int i = 0; i < items.count; i++) {
            byte type = items.get(i)[0];
            Object obj = objectAt(i);
            if (type == TEXT || type == BREAK || type == LABEL) {
                dos.writeByte(type);
                // BREAK and LABEL still write an empty string, so every record has a string after
                // its type byte, which readFrom relies on.
                dos.writeUTF(type == TEXT ? (String) obj : "");
            } else if (type == LINK) {
                dos.writeByte(type);
                dos.writeUTF(((String[]) obj)[0]);
                dos.writeUTF(((String[]) obj)[1]);
            }
        }
        // A zero type byte ends the list; no item type is 0.
        dos.writeByte(0);
    }

    public static Page readFrom(DataInputStream dis) throws IOException {
        Page page = create();
        page.flags |= 2;
        page.title = dis.readUTF();
        page.url = dis.readUTF();
        byte type;
        while ((type = dis.readByte()) != 0) {
            // Every record has at least one string; a LINK has a second one, the link text.
            String s = dis.readUTF();
            if (type == LINK) {
                page.add(LINK, new String[]{s, dis.readUTF()}, 0, 0);
            } else {
                page.add(type, type == TEXT ? s : null, 0, 0);
            }
        }
        // Puts focus on the first link of the restored page.
        page.endBody();
        return page;
    }
}
