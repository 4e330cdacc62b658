/*
 * Handles a page's focus and collects its input fields. setFocus picks the nearest focusable item
 * at or before a position. getFields returns the dialog-submitted input when set, or else the name
 * and value of each field item on the page.
 */
package unnamed;

import java.util.Vector;

// 页面的表单: 输入框, 焦点, 提交
public final class Form {
    private final Page page;
    public DownloadTaskManager handler;
    public String[][] submitted; // 对话框确认时交给下层页面的输入

    public Form(Page page) {
        this.page = page;
    }

    public final void setHandler(DownloadTaskManager handler) {
        this.handler = handler;
    }

    // 焦点移到 index (或当前焦点, index 为 -1 时) 处或其前最近的可选条目
    public final void setFocus(ByteReader items, int index, int mode) {
        // Example: with focusable items at 2 and 5, index 4 gives 2, and index 1 finds none behind
        // it and moves forward to 2.
        int i = Math.min(index >= 0 ? index : page.focus, items.count - 1);
        while (i >= 0 && !Page.isFocusable(items.get(i)[0])) {
            i--;
        }
        // Nothing is focusable at or before the start point, so this scans forward from the first
        // item. -1 means the page has nothing focusable.
        if (i < 0) {
            for (i = 0; i < items.count && !Page.isFocusable(items.get(i)[0]); i++) {
            }
            if (i == items.count) {
                i = -1;
            }
        }
        page.focus = i;
    }

    // {名称[], 值[]}
    public final String[][] getFields() {
        if (submitted != null) {
            return submitted;
        }
        Vector fields = new Vector();
        for (int i = 0; i < page.items.count; i++) {
            byte type = page.items.get(i)[0];
            if (type == Page.FIELD || type == Page.FILE) {
                fields.addElement(page.objectAt(i));
            }
        }
        String[][] result = new String[2][fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            result[0][i] = ((String[]) fields.elementAt(i))[0];
            result[1][i] = ((String[]) fields.elementAt(i))[1];
        }
        return result;
    }
}
