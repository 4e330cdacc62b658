/*
 * Full-screen canvas that draws the current page or view, an optional dialog page boxed over it,
 * title and soft key bars, a status line with a progress bar or toast, and popup menus. key() maps
 * raw codes and routes them to the page listener, the popup, the view, the soft keys or the
 * built-in focus handling. Soft key transitions pass through navigate, which handles back, dialog
 * results and the save dialog. openPage pushes the previous page onto history and back pops it.
 * paintPage records each item's top and bottom, so the focused item can be scrolled into view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 浏览器画布: 显示当前页面 (或视图, 对话框), 标题, 状态栏, 软键与菜单
public final class Browser extends Canvas {
    private final AppContext app;
    private Page page;
    /**
     * Stack of earlier pages: openPage pushes, back pops, and showPage may replace entries in
     * place.
     */
    private final Vector history = new Vector();
    /**
     * Page drawn boxed over the body. While it is set, handleKey works on it and showPage holds
     * back new pages.
     */
    public Page dialog;
    private Page refreshed; // 对话框打开时到来的新页面
    /**
     * When set, the view is painted and gets keys in place of the page.
     */
    public BasePage view;
    public String status;
    public String toast;
    public final ProgressBarRenderer bar = new ProgressBarRenderer();
    /**
     * Top and bottom y of each item from the last layout. The arrays only grow, to the largest
     * item count seen.
     */
    private int[] tops = new int[0];
    private int[] bottoms = new int[0];

    public Browser(AppContext app) {
        this.app = app;
        setFullScreenMode(true);
    }

    public final Page currentPage() {
        return page;
    }

    // 换上新页面; 新页面与当前页面地址不同时, 只替换历史中同地址的页面;
    // 对话框打开时先留着, 对话框的命令 (作用于其下页面的焦点) 执行后再换上
    public final void showPage(Page p) {
        // A page whose url differs from the current page's never becomes current here. It only
        // replaces history entries with the same url, so the update appears when the user goes
        // back. Example: current "a", history holding "b", and an incoming "b" swaps the history
        // entry. A null url or the same url replaces the current page.
        if (page != null && p.url != null && !p.url.equals(page.url)) {
            for (int i = 0; i < history.size(); i++) {
                if (p.url.equals(((Page) history.elementAt(i)).url)) {
                    history.setElementAt(p, i);
                }
            }
            return;
        } else if (dialog != null) {
            refreshed = p;
            return;
        }
        refreshed = null;
        page = p;
        updateSoftKeys();
        repaint();
    }

    public final void openPage(Page p) {
        if (page != null) {
            history.addElement(page);
        }
        page = p;
        view = null;
        // Clearing lastKey makes the release of the key that opened this page count as foreign, so
        // it does not also activate the new page's focused item.
        AppContext.lastKey = 0;
        updateSoftKeys();
        repaint();
    }

    public final void showView(BasePage v) {
        view = v;
        // The view's left and back transitions become the left and right soft keys, and the middle
        // slot is cleared.
        app.setSoftKeys(v.leftSoftKey, null, v.backCommand);
        repaint();
    }

    public final void showDialog(Page p, Transition ok, Transition cancel) {
        dialog = p;
        app.setSoftKeys(ok, null, cancel);
        repaint();
    }

    private void closeDialog() {
        dialog = null;
        updateSoftKeys();
        repaint();
    }

    public final void back() {
        // Undoes one layer at a time: the dialog, then the view, then the history. With empty
        // history the current page stays.
        if (dialog != null) {
            closeDialog();
            return;
        }
        if (view != null) {
            view = null;
        } else if (history.size() > 0) {
            page = (Page) history.lastElement();
            history.removeElementAt(history.size() - 1);
        }
        updateSoftKeys();
        repaint();
    }

    private void updateSoftKeys() {
        if (view != null) {
            showView(view);
        } else if (page != null && page.listener != null) {
            app.setSoftKeys(page.listener.leftSoftKey, null, page.listener.rightSoftKey);
        } else {
            // Pages without a listener get a default pair. On the save dialog page the left key is
            // transition 41, which navigate routes to saveFromDialog; elsewhere it is 40, which
            // opens the save dialog. The right key is always 24, back.
            boolean saving = page != null && "ext:dwsave".equals(page.url);
            app.setSoftKeys(new Transition(Strings.get(saving ? 328 : 800), (short) (saving ? 41 : 40)), null,
                    new Transition(Strings.get(434), (short) 24));
        }
    }

    public final void setStatus(String text, int percent) {
        status = text;
        bar.percent = percent;
        repaint();
    }

    public final void navigate(Transition t) {
        // Captured before the switch because several cases close the dialog, and case -99 still
        // reads the dialog's fields.
        Page target = dialog;
        switch (t.id) {
            case 24:
                back();
                break;
            case -21:
            case -22: {
                Object[] args = (Object[]) t.args;
                // args[0] is the dialog page. Its first item's check state, slot 0 of the int[] at
                // index 2, is read before closing and passed to the delete call.
                boolean checked = ((int[]) ((Object[]) ((Page) args[0]).objectAt(0))[2])[0] != 0;
                closeDialog();
                if (t.id == -22) {
                    ((DownloadTaskManager) args[1]).deleteSelected(checked);
                } else {
                    ((DownloadTaskManager) args[1]).deleteAll(checked);
                }
                break;
            }
            case -99:
                // The dialog's values are exposed on the underlying page's form only while
                // onFileName runs, then cleared.
                page.form.submitted = target.form.getFields();
                closeDialog();
                DownloadTaskManager.instance.onFileName();
                page.form.submitted = null;
                break;
            case -122:
                closeDialog();
                // The dialog closes before the replay, so the replayed command acts on the page
                // underneath.
                app.runConfirmed(t.id);
                break;
            case 40:
                app.openSaveDialog(view != null ? (Object) view : page);
                break;
            case 41:
                app.saveFromDialog(page);
                break;
            default:
                break;
        }
        // A page that arrived while the dialog was open is shown once no dialog remains.
        if (dialog == null && refreshed != null) {
            showPage(refreshed);
        }
    }

    public final void runAction(int action) {
        handleKey(action, 2, null);
    }

    protected final void keyPressed(int code) {
        key(code, 1);
    }

    protected final void keyRepeated(int code) {
        key(code, 1);
    }

    protected final void keyReleased(int code) {
        key(code, 2);
    }

    private void key(int code, int event) {
        // Key -5 and any positive code whose game action is FIRE map to 8, so the select branch in
        // handleKey sees a single code.
        int k = code == -5 || code > 0 && getGameAction(code) == FIRE ? 8 : code;
        if (event == 1) {
            AppContext.lastKey = k;
        } else if (AppContext.lastKey != k) {
            return; // 松开的键不是在本画布上按下的 (或已打开了新页面)
        }
        Menu popup = app.popupMenu;
        // Routing order: page listener (only with no dialog and no view), visible popup, view,
        // soft keys, then focus handling. The listener's dispatchKey gets first refusal.
        if (dialog == null && view == null && page != null && page.listener != null) {
            if (!page.listener.dispatchKey(k, event)) {
                page.listener.handleCommand(k, event, null);
            }
        } else if (popup != null && popup.visible) {
            popup.handleKey(k, event);
        } else if (view != null && dialog == null) {
            view.handleCommand(k, event, null);
        } else if (event == 2 && (k == -6 || k == -7)) {
            navigate(app.softKey(k == -6 ? 1 : 3));
        } else {
            handleKey(k, event, null);
        }
        // Cleared after each release, so a release without a matching press is ignored.
        if (event == 2) {
            AppContext.lastKey = 0;
        }
    }

    // 页面上的按键: 上下移动焦点, 确定执行焦点条目
    public final void handleKey(int key, int event, int[] args) {
        Page p = dialog != null ? dialog : page;
        if (p == null) {
            return;
        }
        // On press, -1 moves focus back and -2 moves it forward to the next focusable item. If no
        // such item is found, the page scrolls one font height instead, never below 0. Example:
        // focus 2, step +1, count 5, and items 3 and 4 not focusable: i reaches 5, so scroll
        // grows.
        if (event == 1 && (key == -1 || key == -2)) {
            int step = key == -1 ? -1 : 1;
            int i = p.focus + step;
            while (i >= 0 && i < p.items.count && !Page.isFocusable(p.items.get(i)[0])) {
                i += step;
            }
            if (i >= 0 && i < p.items.count) {
                p.focus = i;
            } else {
                p.scroll = Math.max(0, p.scroll + step * StringUtil.fontHeight(AppContext.font));
            }
            repaint();
        } else if (event == 2 && key == 8 && AppContext.lastKey == 8 && p.focus >= 0) {
            byte type = p.focusedItem()[0];
            Object obj = p.objectAt(p.focus);
            if (type == Page.LINK) {
                app.loadUrl(((String[]) obj)[0]);
            } else if (type == Page.FIELD || type == Page.FILE) {
                app.editField((String[]) obj);
            } else if (type == Page.CHECK) {
                ((int[]) ((Object[]) obj)[2])[0] ^= 1;
            } else if (type == Page.SUBMIT) {
                app.submit(p);
            }
            repaint();
        }
    }

    public final int[] bodyBounds() {
        // Returns x, y, width and height, with a title bar above, a soft key bar below and one
        // more line when a status or toast shows. Example: font height 16 gives lineH 20, so a
        // 320-high screen with status gets {0, 20, w, 260}.
        int lineH = StringUtil.fontHeight(AppContext.font) + 4;
        int statusH = status != null || toast != null ? lineH : 0;
        return new int[]{0, lineH, getWidth(), getHeight() - lineH * 2 - statusH};
    }

    protected final void paint(Graphics graphics) {
        Painter g = new Painter(graphics);
        int[] colors = Constants.colors;
        int w = getWidth();
        int h = getHeight();
        int lineH = StringUtil.fontHeight(AppContext.font) + 4;
        int[] body = bodyBounds();
        g.setFont(AppContext.font);
        g.setColor(colors[1]);
        g.fillRect(0, 0, w, h);
        // The clip keeps page content off the bars; restore removes it before the bars are drawn.
        g.save();
        g.clipRect(body[0], body[1], body[2], body[3]);
        if (view != null) {
            view.paint(g);
        } else if (page != null) {
            paintPage(g, page, body);
        }
        g.restore();

        g.setColor(colors[2]);
        g.fillRect(0, 0, w, lineH);
        g.fillRect(0, h - lineH, w, lineH);
        g.setColor(colors[3]);
        g.drawTextEllipsis(page == null ? "" : StringUtil.nonNull(page.title), 4, 0, w - 8, lineH, 1, 2, "", false, 0);
        String[] keys = new String[3];
        for (int i = 0; i < 3; i++) {
            Transition t = app.softKey(i + 1);
            keys[i] = t == null ? "" : t.label;
        }
        g.drawText(keys[0], 4, h - lineH, w - 8, lineH, 1, 2);
        g.drawText(keys[1], 4, h - lineH, w - 8, lineH, 2, 2);
        g.drawText(keys[2], 4, h - lineH, w - 8, lineH, 3, 2);

        int statusY = body[1] + body[3];
        if (status != null || toast != null) {
            g.setColor(colors[4]);
            g.fillRect(0, statusY, w, lineH);
            // The progress bar is drawn only under status text; a toast hides both the bar and the
            // status.
            if (toast == null) {
                bar.bounds = new int[]{0, statusY, w, lineH};
                g.save();
                bar.paint(g);
                g.restore();
            }
            g.setColor(colors[5]);
            g.drawText(toast != null ? toast : status, 4, statusY, w - 8, lineH, 1, 2);
        }
        if (dialog != null) {
            // The dialog is inset 8 px and leaves one line above for its title strip; its height
            // is the body height minus two lines.
            int[] box = {8, body[1] + lineH, w - 16, body[3] - lineH * 2};
            g.setColor(colors[4]);
            g.fillRect(box[0] - 2, box[1] - lineH - 2, box[2] + 4, box[3] + lineH + 4);
            g.setColor(colors[0]);
            g.drawText(dialog.title, box[0], box[1] - lineH, box[2], lineH, 1, 2);
            g.setColor(colors[1]);
            g.fillRect(box[0], box[1], box[2], box[3]);
            g.save();
            g.clipRect(box[0], box[1], box[2], box[3]);
            paintPage(g, dialog, box);
            g.restore();
        }
        Menu menu = app.popupMenu;
        // Each open submenu reached through child is drawn 16 px further right, over its parent.
        for (int x = 0; menu != null && menu.visible; menu = menu.child, x += 16) {
            paintMenu(g, menu, x, h - lineH);
        }
    }

    private void paintMenu(Painter g, Menu menu, int x, int bottom) {
        int lineH = StringUtil.fontHeight(AppContext.font) + 6;
        // Menus are two thirds of the screen wide and stack upward from the soft key bar; entries
        // that open a submenu get " >".
        int width = getWidth() * 2 / 3;
        int y = bottom - lineH * menu.labels.size() - 2;
        g.setColor(Constants.colors[5]);
        g.fillRect(x, y - 2, width + 2, bottom - y + 2);
        for (int i = 0; i < menu.labels.size(); i++) {
            g.setColor(Constants.colors[i == menu.selected ? 325 : 1]);
            g.fillRect(x + 1, y + i * lineH, width, lineH);
            g.setColor(Constants.colors[0]);
            String label = (String) menu.labels.elementAt(i);
            g.drawText(menu.commands.elementAt(i) instanceof Menu ? label + " >" : label, x + 6, y + i * lineH,
                    width - 8, lineH, 1, 2);
        }
    }

    // 流式排版: 文字与链接折行, 自绘条目 (55, 56, 60) 与输入框各占一行
    private void paintPage(Painter g, Page p, int[] box) {
        int[] colors = Constants.colors;
        // Lines are the font height plus 2 px.
        Font font = StringUtil.fontOf(p.font != null ? p.font : AppContext.font);
        int lineH = font.getHeight() + 2;
        int left = box[0] + 4;
        int right = box[0] + box[2] - 4;
        int x = left;
        // y starts at the box top minus scroll; items above the box get negative positions and the
        // clip hides them.
        int y = box[1] - p.scroll;
        int textColor = colors[0];
        boolean label = false;
        int n = p.items.count;
        if (tops.length < n) {
            tops = new int[n];
            bottoms = new int[n];
        }
        for (int i = 0; i < n; i++) {
            byte[] rec = p.items.get(i);
            Object obj = p.objectAt(i);
            boolean focused = i == p.focus;
            tops[i] = y;
            // After a LABEL item, text is bold until the next BREAK.
            g.setFont(label ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font);
            switch (rec[0]) {
                case Page.STYLE:
                    // A STYLE item changes the colour of the text items that follow it.
                    textColor = ((PageItem) obj).get(0, textColor);
                    break;
                case Page.LABEL:
                    label = true;
                    if (x > left) {
                        x = left;
                        y += lineH;
                    }
                    break;
                case Page.BREAK:
                    x = left;
                    y += lineH;
                    label = false;
                    break;
                case Page.TEXT:
                case Page.LINK: {
                    String s = rec[0] == Page.TEXT ? (String) obj : ((String[]) obj)[1];
                    while (s.length() > 0) {
                        // First guess: as many characters as there are pixels left, since each is
                        // at least 1 px wide; the loop below then shrinks it until the prefix
                        // fits. Example: 50 px left and 80 characters start at 50.
                        int fit = Math.min(s.length(), Math.max(1, right - x)); // 每个字至少 1 像素宽
                        while (fit > 1 && g.getFont().stringWidth(s.substring(0, fit)) > right - x) {
                            fit--;
                        }
                        // If not even one character fits on a line that already has content, wrap
                        // and retry. At the start of a line one character is drawn even when too
                        // wide, so the loop always moves on.
                        if (fit == 1 && x > left && g.getFont().stringWidth(s.substring(0, 1)) > right - x) {
                            x = left;
                            y += lineH;
                            continue;
                        }
                        String part = s.substring(0, fit);
                        int pw = g.getFont().stringWidth(part);
                        if (focused) {
                            g.setColor(colors[325]);
                            g.fillRect(x, y, pw, lineH);
                        }
                        g.setColor(rec[0] == Page.LINK ? colors[324] : textColor);
                        g.drawText(part, x, y, pw, lineH, 1, 2);
                        if (rec[0] == Page.LINK) {
                            g.drawLine(x, y + lineH - 1, x + pw, y + lineH - 1);
                        }
                        s = s.substring(fit);
                        x += pw;
                        // Remaining text goes on a new line. After the last piece x stays where it
                        // ends, so the next inline item continues on that line.
                        if (s.length() > 0) {
                            x = left;
                            y += lineH;
                        }
                    }
                    break;
                }
                default: {
                    if (x > left) {
                        x = left;
                        y += lineH;
                    }
                    tops[i] = y;
                    // Bytes 5-6 and 7-8 are big-endian width and height; masking with 255 keeps a
                    // byte such as (byte)200 as 200.
                    int bw = (rec[5] & 255) << 8 | rec[6] & 255;
                    int bh = (rec[7] & 255) << 8 | rec[8] & 255;
                    // Types 55, 56 and 60 are drawn by DownloadTaskManager.paintItem, no wider
                    // than the box. A focus outline is added except for 56.
                    if (rec[0] == 55 || rec[0] == 56 || rec[0] == 60) {
                        DownloadTaskManager.paintItem(g, p, rec, new int[]{box[0], y, Math.min(bw, box[2]), bh}, obj);
                        if (focused && rec[0] != 56) {
                            g.setColor(colors[324]);
                            g.drawRect(box[0], y, Math.min(bw, box[2]) - 1, bh - 1);
                        }
                        y += bh;
                    } else {
                        // Other types are controls lineH+4 high, followed by a 2 px gap.
                        paintControl(g, rec[0], obj, focused, left, y, right - left, lineH + 4);
                        y += lineH + 6;
                    }
                    break;
                }
            }
            // The bottom includes the current line when the item ended partway along it.
            bottoms[i] = y + (x > left ? lineH : 0);
        }
        // 让焦点条目可见
        if (p.focus >= 0 && p.focus < n) {
            // shift is positive when the focused item's bottom is below the box and negative when
            // its top is above it. Example: box top 20, height 200 and bottom 250 give shift 30.
            // The scroll is clamped at 0, and the repaint lays the page out again.
            int shift = bottoms[p.focus] > box[1] + box[3] ? bottoms[p.focus] - box[1] - box[3]
                    : tops[p.focus] < box[1] ? tops[p.focus] - box[1] : 0;
            if (shift != 0) {
                p.scroll = Math.max(0, p.scroll + shift);
                repaint();
            }
        }
    }

    // 输入框, 文件框, 复选框, 按钮
    private void paintControl(Painter g, byte type, Object obj, boolean focused, int x, int y, int w, int h) {
        int[] colors = Constants.colors;
        g.setColor(colors[focused ? 324 : 5]);
        if (type == Page.CHECK) {
            Object[] entry = (Object[]) obj;
            // A 10 px box centred vertically, with a 5 px inner square when the state is nonzero;
            // the label is drawn 16 px to the right.
            g.drawRect(x, y + h / 2 - 5, 10, 10);
            if (((int[]) entry[2])[0] != 0) {
                g.fillRect(x + 3, y + h / 2 - 2, 5, 5);
            }
            g.setColor(colors[0]);
            g.drawText((String) entry[0], x + 16, y, w - 16, h, 1, 2);
            return;
        }
        g.drawRect(x, y, w - 1, h - 1);
        if (focused) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        g.setColor(colors[0]);
        // Buttons hold their label as a String; fields and file boxes show element 1 of their
        // String[].
        String text = type == Page.SUBMIT ? (String) obj : ((String[]) obj)[1];
        g.drawTextEllipsis(text, x + 4, y, w - 8, h, type == Page.SUBMIT ? 2 : 1, 2, "", false, 0);
    }
}
