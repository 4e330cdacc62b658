/*
 * Drives the running emulated app through its download-manager panels: the new-download address
 * box, the settings form, the question asked before pausing a download that cannot be resumed, and
 * the bulk pause, resume, retry and delete commands. Setup, the gate latch and the task helpers
 * (url, task, add, finish, file, select, halfDone) come from DownloadTest, so every test shares
 * one app instance and the global task list. Screens and downloads change on other threads, so
 * each step is followed by a Program.waitFor poll before the next key press or assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 新建下载面板 (106), 设置面板 (44), 不可续传的暂停先询问 (-122), 详情页的复制链接
public class PanelsTest {
    /**
     * Copied from DownloadTest after its setUp has run, so both classes drive the same app
     * instance.
     */
    static AppContext app;

    @BeforeClass
    public static void setUp() throws Exception {
        DownloadTest.setUp();
        app = DownloadTest.app;
    }

    @AfterClass
    public static void tearDown() {
        DownloadTest.tearDown();
    }

    // 面板的 OK 命令
    static void ok() throws Exception {
        // okCommand is private in AppContext and is read by reflection; it is sent with the
        // current displayable as its source, as if the user chose OK on whatever panel is showing.
        java.lang.reflect.Field f = AppContext.class.getDeclaredField("okCommand");
        f.setAccessible(true);
        app.commandAction((Command) f.get(app), app.display.getCurrent());
    }

    // 没有选中任务时的菜单: 0 新建下载, 1 设置; 等面板显示
    static Object menu(int item, Class panel) {
        // A previous panel or alert may still be on screen, so the menu is opened only once the
        // browser is current again.
        Program.waitFor(() -> app.display.getCurrent() == app.browser);
        DownloadTaskManager.instance.refreshCurrent();
        Page page = app.browser.currentPage();
        page.focus = 1; // 第一个标签行
        // Left soft key (-6) opens the menu, each down (-2) moves one entry, and OK (-5) picks it;
        // for example, item 1 gives one down press and opens the settings Form.
        Program.press(-6);
        for (int i = 0; i < item; i++) {
            Program.press(-2);
        }
        Program.press(-5);
        // Waits on the class rather than on a particular object, then returns whatever is current
        // for the caller to cast.
        Program.waitFor(() -> panel.isInstance(app.display.getCurrent()));
        return app.display.getCurrent();
    }

    // 下载结束的提示盖住正在输入的框, 之后回到这个框
    @Test
    public void addressPanelAddsOrRefuses() throws Exception {
        int before = DownloadTaskManager.tasks.size();
        ((TextBox) menu(0, TextBox.class)).setString("http://"); // 只有 "http://" 时拒绝
        ok();
        assertEquals(before, DownloadTaskManager.tasks.size());
        // A fresh one-count gate holds the 2000-byte download until countDown below, so it ends
        // only while the second address box is open.
        DownloadTest.gate = new CountDownLatch(1);
        // nanoTime makes the file name differ on every run, so a file left by an earlier run
        // cannot clash with it.
        String name = "panel" + System.nanoTime() + ".bin";
        ((TextBox) menu(0, TextBox.class)).setString(DownloadTest.url("g", 2000, name));
        ok();
        DownloadTask dt = DownloadTest.task(DownloadTest.url("g", 2000, name));
        TextBox box = (TextBox) menu(0, TextBox.class);
        box.setString("typed");
        DownloadTest.gate.countDown();
        // First the end-of-download alert must appear, then the box must come back as the current
        // screen with its typed text unchanged.
        Program.waitFor(() -> app.display.getCurrent() instanceof Alert);
        Program.waitFor(() -> app.display.getCurrent() == box);
        assertEquals("typed", box.getString());
        // Cancel closes the box without adding a task; finish then waits for state 2, after which
        // the whole 2000 bytes must be on disk.
        app.commandAction(app.cancelCommand, box);
        DownloadTest.finish(dt, (byte) 2);
        assertEquals(2000L, DownloadTest.file(dt).length());
        DownloadTest.file(dt).delete();
    }

    // 慢速模式: 程序暂停时下载等待, 恢复后由 TickTask 6 唤醒
    @Test
    public void slowModeWaitsWhilePaused() throws Exception {
        // The second item of the settings form is the network-mode choice; selecting its index 1
        // and pressing OK must set netMode to slowMode.
        Form settings = (Form) menu(1, Form.class);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
        ok();
        assertEquals(Constants.slowMode, Constants.netMode);
        try {
            // Paused before the task is added, so lastWaitMillis > 0 shows the queue entered its
            // wait, and after a further 600 ms no byte may have been downloaded.
            app.setPaused(true);
            String name = "slow" + System.nanoTime() + ".bin";
            DownloadTask dt = DownloadTest.add(DownloadTest.url("n", 3000, name), name, null, null);
            DownloadTaskManager.instance.startQueue();
            Program.waitFor(() -> DownloadTaskManager.lastWaitMillis > 0L);
            StringUtil.sleep(600L);
            assertEquals(0, dt.downloaded);
            app.setPaused(false);
            DownloadTest.finish(dt, (byte) 2);
            DownloadTest.file(dt).delete();
        } finally {
            app.setPaused(false);
            Constants.netMode = 0;
            Constants.save();
        }
    }

    // 不可续传的下载: 暂停先问 (列表刷新时软键仍是对话框的), "是" 后暂停;
    // 详情页复制的地址是下一次新建下载框中的文字
    @Test
    public void pauseUnresumableAsksFirst() throws Exception {
        DownloadTask dt = DownloadTest.halfDone("ask", 100000);
        // flags 0 makes the half-done task count as not resumable, which is what makes pause ask
        // first.
        dt.flags = 0; // 服务器未表示可续传
        DownloadTest.select(dt);
        // Left soft key then OK chooses pause; instead of pausing, a dialog must open.
        Program.press(-6);
        Program.press(-5);
        assertNotNull(app.browser.dialog);
        // After the list is rebuilt, the left soft key must still answer the dialog with yes
        // rather than open the list menu.
        DownloadTaskManager.instance.refreshCurrent(); // 如另一个下载结束时
        Program.press(-6);
        // Releasing the gate lets the transfer stop; state 1 with a null handle means paused with
        // no open connection.
        DownloadTest.gate.countDown();
        Program.waitFor(() -> dt.state == 1 && dt.handle == null);
        DownloadTest.select(dt);
        // Command 1 opens the details page, where OK copies the link (toast 804); right soft key
        // leaves, and the next address box must start with that URL.
        DownloadTaskManager.instance.onCommand((byte) 1);
        Program.press(-5);
        assertEquals(Strings.get(804), app.browser.toast);
        Program.press(-7);
        TextBox box = (TextBox) menu(0, TextBox.class);
        assertEquals(dt.url, box.getString());
        app.commandAction(app.cancelCommand, box);
        // removeElement returning true shows the task was still listed; removing it and its file
        // leaves the shared list clean for other tests.
        assertTrue(DownloadTaskManager.tasks.removeElement(dt));
        DownloadTest.file(dt).delete();
    }

    // 全部暂停 (18), 全部继续 (17), 重新下载 (32), 删除全部已下载 (14 → -21, 连同文件)
    @Test
    public void pauseAllResumeAllRetryDeleteAll() throws Exception {
        DownloadTask dt = DownloadTest.halfDone("all", 40000);
        // Pause-all, then the gate is released so the paused transfer can close before resume-all
        // brings it to state 2.
        DownloadTaskManager.instance.onCommand((byte) 18);
        DownloadTest.gate.countDown();
        Program.waitFor(() -> dt.state == 1 && dt.handle == null);
        DownloadTaskManager.instance.onCommand((byte) 17);
        Program.waitFor(() -> dt.state == 2 && dt.handle == null);
        DownloadTest.select(dt);
        DownloadTaskManager.instance.onCommand((byte) 32);
        Program.waitFor(() -> dt.state == 2 && dt.handle == null);
        assertEquals(dt.fileName + " null", DownloadTest.log.lastElement());
        DownloadTest.select(dt);
        // Delete-all-downloaded asks first; OK and then the left soft key confirm, and both the
        // task and its file must be gone.
        DownloadTaskManager.instance.onCommand((byte) 14);
        Program.press(-5);
        Program.press(-6);
        Program.waitFor(() -> !DownloadTaskManager.tasks.contains(dt));
        assertTrue(!DownloadTest.file(dt).exists());
    }
}
