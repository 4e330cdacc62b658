/*
 * Central controller that the MIDlet creates once. start() reads application properties, builds
 * the Browser canvas and opens the download manager page. Pages and views call back into it for
 * soft keys, menus, dialogs, toasts and alerts. loadUrl routes ext: commands, file addresses and
 * http addresses to DownloadTaskManager or to local pages. The native LCDUI screens (address box,
 * settings form, field editor) share one CommandListener. It always restores the browser first,
 * then applies the input according to panel and editedField. A static instance lets pages reach
 * the controller through getInstance.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// 应用中枢: 显示, 浏览器, 软键, 菜单, 对话框, 提示, 面板与地址
public final class AppContext implements CommandListener {
    /**
     * Set by the constructor, so getInstance returns the most recently created context.
     */
    private static AppContext instance;
    public static Font font;
    /**
     * Last pressed key code after Browser maps it. Browser ignores a release whose code differs,
     * and the value is cleared on release and whenever a page is opened.
     */
    public static int lastKey;
    /**
     * Command replayed after a confirmation; runConfirmed replays it only when it is a Byte.
     */
    private static Object pendingCommand;
    /**
     * Id of the confirmation just accepted. It is nonzero only while runConfirmed replays the
     * pending command, which lets confirm return false once for that id.
     */
    private static byte confirmed;

    public final WebClient midlet;
    public Display display;
    public Browser browser;
    public Menu popupMenu;
    public boolean netdiskBusy;
    public final Command selectCommand = new Command(Strings.get(805), Command.ITEM, 2);
    public final Command cancelCommand = new Command(Strings.get(324), Command.CANCEL, 3);
    private final Command okCommand = new Command(Strings.get(328), Command.OK, 1);
    private final Store store;
    /**
     * Indexed by position 1 to 3 (left, middle, right); setSoftKeys never writes slot 0.
     */
    private final Transition[] softKeys = new Transition[4];
    private boolean paused;
    /**
     * Label and value pair passed to editField; the text box result is written back into index 1
     * of this same array.
     */
    private String[] editedField;
    /**
     * Panel id that opened the current native screen; commandAction resets it to 0.
     */
    private byte panel;
    private javax.microedition.lcdui.Form settings;
    private final Timer timer = new Timer();
    private String clipboard;
    /**
     * Screen to return to when an alert ends. It is kept across stacked alerts, so a second alert
     * does not return to the first one.
     */
    private Displayable alertReturn;

    public AppContext(WebClient midlet) {
        this.midlet = midlet;
        instance = this;
        store = new Store();
    }

    public static AppContext getInstance() {
        return instance;
    }

    // 创建浏览器, 打开下载管理器
    public final void start() {
        // The font and application properties are read before the Browser exists, because painting
        // and the upload page depend on them.
        font = Font.getDefaultFont();
        NetSession.uploadConfig = midlet.getAppProperty("Upload-Config");
        Store.serverUrl = midlet.getAppProperty("Netdisk-Url");
        display = Display.getDisplay(midlet);
        browser = new Browser(this);
        // The new manager is not kept here; the loadUrl call below works through
        // DownloadTaskManager.instance.
        new DownloadTaskManager(this, (byte) 0);
        // Builds the download manager page in the browser before the canvas is made current.
        loadUrl("ext:lp:lp_dw_manager");
        display.setCurrent(browser);
    }

    public final void exit() {
        // Stops pending toast-clearing tasks, then writes the task table.
        timer.cancel();
        DownloadTaskManager.saveTasks(DownloadTaskManager.tasks, true);
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isPaused() {
        return paused;
    }

    public static int imageMode() {
        return 0;
    }

    public static Image getBarImage() {
        return Constants.image(101);
    }

    // 任务表有变化: 立即保存
    public static void setDirty(boolean dirty) {
        // Only true triggers a save, and the save happens at once; false does nothing.
        if (dirty) {
            DownloadTaskManager.saveTasks(DownloadTaskManager.tasks, true);
        }
    }

    public static void setPendingCommand(Object command) {
        pendingCommand = command;
    }

    public static Page newInputPage() {
        Page page = Page.create();
        page.beginBody();
        return page;
    }

    public static void prepare(Page page) {
        page.endBody();
    }

    // 参数以 | 分隔, 其中的 % | + 转义
    public static String buildUrl(String base, String[] args) {
        // Each argument is escaped character by character and the arguments are joined with '|',
        // with no separator after the last one. Example: base "ext:x:" and args {"a|b", "1+1"}
        // give "ext:x:a%7Cb|1%2B1". Because '%' is escaped too, an input "%7C" becomes "%257C" and
        // decodes back to itself.
        StringBuffer sb = new StringBuffer(base);
        for (int i = 0; i < args.length; i++) {
            String s = StringUtil.nonNull(args[i]);
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                sb.append(c == '%' ? "%25" : c == '|' ? "%7C" : c == '+' ? "%2B" : String.valueOf(c));
            }
            sb.append(i < args.length - 1 ? "|" : "");
        }
        return sb.toString();
    }

    public final Store getStore() {
        return store;
    }

    public final Hashtable getTemplates() {
        return store.templates;
    }

    public final Browser getBrowser() {
        return browser;
    }

    public final int getWidth() {
        // Falls back to 240 pixels before the browser is built.
        return browser == null ? 240 : browser.getWidth();
    }

    public final void updateDisplay() {
        if (browser != null) {
            browser.repaint();
        }
    }

    public final void refreshBar(int parts) {
        updateDisplay();
    }

    public final void showToast(String text) {
        if (browser == null) {
            return;
        }
        // The toast takes the status line's place. Each call schedules its own clear after 2000
        // ms, and that clear nulls whatever toast is showing at that moment.
        browser.toast = text;
        updateDisplay();
        timer.schedule(new TimerTask() {
            public void run() {
                browser.toast = null;
                updateDisplay();
            }
        }, 2000L);
    }

    // 在已排队的屏幕切换之后显示; 结束后回到提示前的屏幕 (输入框或浏览器)
    public final void showAlert(String text, boolean modal) {
        final Alert alert = new Alert(null, text, null, AlertType.INFO);
        // A modal alert stays until the user dismisses it; other alerts close after 2000 ms.
        alert.setTimeout(modal ? Alert.FOREVER : 2000);
        display.callSerially(new Runnable() {
            public void run() {
                Displayable current = display.getCurrent();
                // If an alert is already current, the earlier return screen is kept, so the chain
                // ends at the input box or the browser and not at a finished alert.
                alertReturn = current instanceof Alert ? alertReturn : current;
                display.setCurrent(alert, alertReturn);
            }
        });
    }

    public final void showFailure() {
        showToast(Strings.get(803));
    }

    public final void showSaveError() {
        showAlert(Strings.get(802), false);
    }

    public final void setSoftKeys(Transition left, Transition middle, Transition right) {
        softKeys[1] = left;
        softKeys[2] = middle;
        softKeys[3] = right;
    }

    public final Transition softKey(int position) {
        return softKeys[position];
    }

    public final void showMenu(Menu menu, Page page) {
        // This menu becomes the popup that Browser paints and sends keys to while its visible flag
        // is set.
        popupMenu = menu;
        menu.open();
        updateDisplay();
    }

    public final void openMenu(Menu menu) {
        showMenu(menu, browser.currentPage());
    }

    public final void hideMenu() {
        if (popupMenu != null) {
            // Only the visible flag is cleared; popupMenu stays referenced, and Browser checks
            // visible before using it.
            popupMenu.visible = false;
        }
        updateDisplay();
    }

    // 菜单命令交给当前页面
    public final void runCommand(int command) {
        Page page = browser.currentPage();
        // A page without a listener drops the command.
        if (page != null && page.listener != null) {
            page.listener.onCommand((byte) command);
        }
    }

    public final void showDialog(Page page, Transition ok, Transition cancel, Object args) {
        // ok and cancel become the dialog's left and right soft keys.
        browser.showDialog(page, ok, cancel);
    }

    // 询问: 已确认过 id 时返回 false, 否则显示问题并返回 true
    public final boolean confirm(String[] lines, byte id) {
        // On the first call this shows the question and returns true, and the caller stops. When
        // the user accepts, runConfirmed sets confirmed to the id and replays the pending command.
        // That command's second confirm call with the same id returns false, so it goes ahead.
        // Clearing confirmed makes the next call ask again.
        if (confirmed == id) {
            confirmed = 0;
            return false;
        }
        Page page = newInputPage();
        page.setTitle(Strings.get(64));
        for (int i = 0; i < lines.length; i++) {
            page.addText(lines[i]);
            page.newLine();
        }
        // The cancel key is transition 24, which Browser.navigate treats as back; back closes the
        // dialog.
        showDialog(page, new Transition(Strings.get(137), id), new Transition(Strings.get(138), (short) 24), null);
        return true;
    }

    public final void runConfirmed(short id) {
        // Narrowed to a byte so it compares equal to the byte id passed to confirm.
        confirmed = (byte) id;
        if (pendingCommand instanceof Byte) {
            runCommand(((Byte) pendingCommand).byteValue());
        }
        // Both are cleared after the replay, so a later command asks again.
        pendingCommand = null;
        confirmed = 0;
    }

    public final void cancelDownloads() {
        // Clears the status text and sets the progress bar to 0.
        browser.setStatus(null, 0);
    }

    public final void openPage(Page page) {
        browser.openPage(page);
    }

    public final void showView(Layout view, Menu menu, Object args) {
        browser.showView(view);
    }

    public final void loadImage(Layout view, byte[] data, String url) {
        view.data = data;
        view.url = url;
        try {
            // A payload that cannot be decoded leaves image null but keeps data and url; the save
            // dialog and saveFromDialog still use those.
            view.image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            view.image = null;
        }
    }

    public final void restoreDisplay() {
        display.setCurrent(browser);
    }

    public final void playMedia(String url) {
        ZUCContentHandler.invoke(url);
    }

    public final void openLink(String url) {
        loadUrl(url);
    }

    public final void loadUrl(String url) {
        // Dispatches on the address prefix; an address that matches no branch is ignored.
        DownloadTaskManager manager = DownloadTaskManager.instance;
        if (url.startsWith("ext:add_dl/")) {
            // Takes up to 8 '|'-separated fields and drops any beyond that. Each field is
            // URL-decoded as UTF-8, an empty field becomes null, and a field that fails to decode
            // is kept raw.
            String[] parts = StringUtil.split(url.substring("ext:add_dl/".length()), "|");
            String[] args = new String[8];
            for (int i = 0; i < parts.length && i < 8; i++) {
                try {
                    args[i] = parts[i].length() == 0 ? null : StringUtil.urlDecode(parts[i], "UTF-8");
                } catch (Exception e) {
                    args[i] = parts[i];
                }
            }
            DownloadTaskManager.addTask(args, Constants.downloadFolder, (byte) 0);
            manager.startQueue();
        } else if (url.startsWith("ext:dwo_new:")) {
            manager.createTask(url);
        } else if (url.startsWith("ext:wo:")) {
            // Strips the wrapper and dispatches the inner address again.
            loadUrl(url.substring("ext:wo:".length()));
        } else if (url.startsWith("ext:dl_by_netdisk:")) {
            // Needs at least two fields; the third and fourth are optional and default to empty.
            // Example: "ext:dl_by_netdisk:A|B" becomes "ext:dwo_new:1|A|B|0||".
            String[] a = StringUtil.split(url.substring("ext:dl_by_netdisk:".length()), "|");
            manager.createTask(buildUrl("ext:dwo_new:",
                    new String[]{"1", a[0], a[1], "0", a.length > 2 ? a[2] : "", a.length > 3 ? a[3] : ""}));
        } else if (url.startsWith("ext:cp:")) {
            clipboard = url.substring("ext:cp:".length());
            showToast(Strings.get(804));
        } else if (url.equals("ext:lp:lp_dw_manager")) {
            Page page = Page.create();
            // The manager listens on the fresh page and fills it. Clearing view makes the browser
            // show this page and not a leftover view.
            page.setListener(manager);
            manager.rebuildPage(page);
            browser.view = null;
            browser.showPage(page);
        } else if (url.equals("ext:lp:upload")) {
            openPage(uploadPage());
        } else if (url.startsWith("file://")) {
            manager.openUrl(url, new Opener(url));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            String name = url.substring(url.lastIndexOf('/') + 1);
            loadUrl(buildUrl("ext:add_dl/", new String[]{url, null, null, name, null, null}));
        }
    }

    public final void openLocalPage(String url) {
        // A read or parse failure gives null, which shows the failure toast.
        Page page = readSavedPage(DownloadTaskManager.readFileBytes(url));
        if (page != null) {
            openPage(page);
        } else {
            showFailure();
        }
    }

    public final void launchApp(int id) {
        // When the page cannot be read, nothing happens.
        Page page = readSavedPage(Constants.readApp(id));
        if (page != null) {
            openPage(page);
        }
    }

    // 保存的页面: ChunkedOutputStream 分块 + Page.writeTo
    private static Page readSavedPage(byte[] data) {
        try {
            // Any exception, including one from null data, turns into null.
            InputStream is = ChunkedOutputStream.reader(new ByteArrayInputStream(data));
            return Page.readFrom(new DataInputStream(is));
        } catch (Exception e) {
            return null;
        }
    }

    // 上传文件的本地页面 (由上传部分完成)
    private Page uploadPage() {
        Page page = newInputPage();
        page.setTitle(Strings.get(814));
        page.setUrl("ext:lp:upload");
        String[] host = StringUtil.split(StringUtil.split(NetSession.uploadConfig, "|")[2], ",");
        page.action = "http://" + host[0] + ":" + host[1] + host[2];
        page.addText(Strings.get(815));
        page.newLine();
        page.add(Page.FILE, new String[]{"file", "", "file"}, 0, 0);
        page.add(Page.SUBMIT, Strings.get(816), 0, 0);
        prepare(page);
        return page;
    }

    // 提交表单: 每次提交新建表单处理者, 把文件框此刻的文件交给它上传, 再以 POST 提交各字段
    // (文件框提交上传地址, 框中仍是用户输入的路径)
    public final void submit(Page page) {
        // If the new manager does not register as the form's handler, handler stays null. The
        // submission then goes through DownloadTaskManager.instance and file fields keep the typed
        // paths.
        page.form.setHandler(null);
        new DownloadTaskManager(this, page);
        DownloadTaskManager handler = page.form.handler;
        String[][] fields = page.form.getFields();
        long total = 0L;
        // i walks every item but k counts only field and file items, so k indexes the value column
        // fields[1]. Example: items TEXT, FIELD, FILE put the FIELD at k=0 and the FILE at k=1.
        for (int i = 0, k = 0; i < page.items.count; i++) {
            byte type = page.items.get(i)[0];
            if (type == Page.FILE && handler != null && fields[1][k].length() > 0) {
                // Each chosen file is opened only to add its size to the total stored in
                // session.uploadTotal.
                FileStore file = FileStore.open(fields[1][k], Connector.READ);
                total += file.size();
                file.close();
                fields[1][k] = handler.addUploadPart(fields[1][k]);
            }
            k += type == Page.FIELD || type == Page.FILE ? 1 : 0;
        }
        DownloadTask dt = new DownloadTask((byte) 3);
        dt.url = page.action;
        dt.flags = 8;
        dt.contentType = "application/x-www-form-urlencoded";
        NetSession session = new NetSession(this, browser,
                handler != null ? handler : DownloadTaskManager.instance, dt);
        // The session gets the page and the rewritten values, with file paths already replaced by
        // addUploadPart's results.
        session.form = page;
        session.fields = fields;
        session.uploadTotal = total;
        session.start();
    }

    // 保存对话框 ext:dwsave: 文件夹与文件名
    public final void openSaveDialog(Object what) {
        Page page = newInputPage();
        page.setTitle(Strings.get(800));
        page.setUrl("ext:dwsave");
        String name;
        // For an image view, the name is the last path segment of its url, and owner is set so
        // saveFromDialog saves its bytes. For a page, the name is the title plus ".uhtml".
        if (what instanceof Layout) {
            page.owner = (Layout) what;
            name = ((Layout) what).url;
            name = name.substring(name.lastIndexOf('/') + 1);
        } else {
            name = StringUtil.nonNull(((Page) what).title) + ".uhtml";
        }
        String[] values = {Constants.downloadFolder, name};
        for (int i = 0; i < 2; i++) {
            page.addText(Strings.get(812 + i));
            page.newLine();
            // The field names f0 and f1 keep the folder at index 0 and the file name at index 1,
            // which is the order saveFromDialog reads.
            page.addTextField("f" + i, "f" + i, values[i], page.width - 16, font);
            page.newLine();
        }
        prepare(page);
        openPage(page);
    }

    // 确定: 关闭对话框, 保存其下的页面或图片
    public final void saveFromDialog(Page dialog) {
        // The values are read before back() pops the dialog page from history, so currentPage then
        // returns the page being saved.
        String[] values = dialog.form.getFields()[1];
        browser.back();
        if (dialog.owner != null) {
            DownloadTaskManager.instance.saveBytes(values[0], values[1], ((Layout) dialog.owner).data);
        } else {
            DownloadTaskManager.instance.saveData(values[0], values[1], browser.currentPage());
        }
    }

    public final void refreshFiles() {
        Page page = browser.currentPage();
        if (page != null && page.url != null && page.url.startsWith("file://")) {
            Opener.showFile(null, page.url, null);
        }
    }

    // 106 新建下载 (地址), 44 下载设置
    public final void openPanel(byte id) {
        panel = id;
        Displayable d;
        if (id == 106) {
            d = new TextBox(Strings.get(806), clipboard != null ? clipboard : "http://", 1024, TextField.URL);
        } else if (id == 44) {
            settings = new javax.microedition.lcdui.Form(Strings.get(653));
            settings.append(new TextField(Strings.get(807), Constants.downloadFolder, 256, TextField.ANY));
            ChoiceGroup mode = new ChoiceGroup(Strings.get(808), ChoiceGroup.EXCLUSIVE,
                    new String[]{Strings.get(809), Strings.get(810)}, null);
            // Index 1 is selected exactly when netMode equals slowMode.
            mode.setSelectedIndex(Constants.netMode == Constants.slowMode ? 1 : 0, true);
            settings.append(mode);
            d = settings;
        } else {
            return;
        }
        d.addCommand(okCommand);
        d.addCommand(cancelCommand);
        d.setCommandListener(this);
        display.setCurrent(d);
    }

    public final void editField(String[] field) {
        editedField = field;
        TextBox box = new TextBox(field[0], field[1], 1024, TextField.ANY);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    public final void commandAction(Command c, Displayable d) {
        // The browser is restored first, so an alert raised below returns to it and not to the
        // closing native screen.
        restoreDisplay();
        if (c == cancelCommand) {
            // 取消: 不取输入
        } else if (d == settings) {
            Constants.downloadFolder = ((TextField) settings.get(0)).getString();
            // Choice 1 stores slowMode and anything else stores 0; Constants.save persists both
            // settings.
            Constants.netMode = ((ChoiceGroup) settings.get(1)).getSelectedIndex() == 1 ? Constants.slowMode : 0;
            Constants.save();
        } else if (panel == 106) {
            String address = ((TextBox) d).getString().trim();
            if (address.length() == 0 || address.equals("http://")) {
                showAlert(Strings.get(811), false);
            } else {
                loadUrl(address);
            }
        } else if (editedField != null) {
            editedField[1] = ((TextBox) d).getString();
        }
        // Reset on every command, cancel included, so a later screen never writes into an old
        // field.
        editedField = null;
        panel = 0;
        updateDisplay();
    }
}
