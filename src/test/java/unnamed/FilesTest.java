/*
 * Drives the download manager through the running app to check what happens to finished files:
 * opening each kind, renaming, showing a file in its folder, and the rules for file type and size.
 * Helpers write real files into downloadFolder and register a task for each with add. run then
 * returns to the manager page, opens a tab, focuses the task row and picks a menu entry by key
 * presses. Each test calls drop on its task so the shared static tasks list does not carry it into
 * later tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Constants.downloadFolder;
import static unnamed.DownloadTaskManager.*;

import cn.uc.application.app.WebClient;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;

import org.junit.Test;
import org.microemu.app.ui.Message;

// 已完成的文件: 打开, 改名, 在文件夹中显示
public class FilesTest {
    /**
     * Text of the last Message raised in the app, set by the listener in openEachKind; the file
     * with no viewer is checked by waiting for this text to end with its URL.
     */
    static String request;

    static Browser browser() {
        return WebClient.app.browser;
    }

    static Page page() {
        return browser().currentPage();
    }

    // 回到下载管理器页面
    static void home() {
        // At most nine back steps. It stops early once no view is shown and the manager page is
        // current, and it does not fail if nine are not enough.
        for (int i = 0; i < 9 && (browser().view != null || !"ext:lp:lp_dw_manager".equals(page().url)); i++) {
            browser().back();
        }
    }

    static String write(String name, byte[] data) {
        // Removes a file left by an earlier run before saving; returns the full path that the
        // tests later compare against.
        FileStore.remove(downloadFolder + name);
        instance.saveBytes(downloadFolder, name, data);
        return downloadFolder + name;
    }

    // 保存页面的格式
    static byte[] savedPage(String title) throws Exception {
        Page p = Page.create();
        p.addText(title + " text");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ChunkedOutputStream c = new ChunkedOutputStream(b);
        p.writeTo(new DataOutputStream(c));
        // finish runs before the buffer is read so the chunked output is complete.
        c.finish();
        return b.toByteArray();
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Image type 1 is BufferedImage.TYPE_INT_RGB, so this is a 4 by 4 RGB PNG.
        ImageIO.write(new BufferedImage(4, 4, 1), "png", b);
        return b.toByteArray();
    }

    // type 0 已下载, 2 已保存
    static DownloadTask add(String name, int type) {
        instance.addSubmission(downloadFolder, name, 1, (byte) type);
        // Relies on addSubmission putting the new task at index 0 of tasks.
        return (DownloadTask) tasks.elementAt(0);
    }

    static void drop(DownloadTask dt) {
        tasks.removeElement(dt);
        // Marks the app state dirty so the shortened list gets saved.
        AppContext.setDirty(true);
    }

    // 在标签页 tab 选中任务, 确定键打开菜单, 执行第 item 项
    static void run(int tab, DownloadTask dt, int item) {
        // The pause lets work started by the previous step settle before navigating.
        StringUtil.sleep(300);
        home();
        mode = (byte) tab;
        // Setting mode alone does not change the page; refreshCurrent rebuilds it for the new tab.
        instance.refreshCurrent();
        Page p = page();
        for (int i = 0; i < p.items.count; i++) {
            // Rows of kind 55 hold an int[] whose first value is the task id; focus ends on the
            // matching row, or stays where it was if none matches.
            p.focus = p.items.get(i)[0] == 55 && ((int[]) p.objectAt(i))[0] == dt.id ? i : p.focus;
        }
        Program.press(-5);
        // The menu must belong to dt, otherwise the following presses would act on another task.
        assertSame(dt, instance.getSelectedTask());
        for (int i = 0; i < item; i++) {
            Program.press(-2);
        }
        Program.press(-5);
    }

    // 在 TextBox 中输入并确定, 返回原来的文字
    static String type(String text) throws Exception {
        Program.waitFor(() -> WebClient.app.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) WebClient.app.display.getCurrent();
        String old = box.getString();
        box.setString(text);
        // getCommands and getCommandListener are reached by reflection; every command of type OK
        // is fired on the listener, as pressing it would.
        for (Object c : (Vector) call(box, "getCommands")) {
            if (((Command) c).getCommandType() == Command.OK) {
                ((CommandListener) call(box, "getCommandListener")).commandAction((Command) c, box);
            }
        }
        return old;
    }

    static Object call(Object o, String name) throws Exception {
        // getDeclaredMethod on Displayable finds only no-argument methods declared in Displayable
        // itself, not ones added in subclasses such as TextBox.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    @Test
    public void openEachKind() throws Exception {
        Program.start();
        Message.addListener((level, title, text, t) -> request = text);
        String[] names = {"ft_app.uct", "ft_page.uhtml", "ft_pic.png", "ft_doc.txt"};
        // The two saved pages differ only by title; the text file holds one byte.
        byte[][] data = {savedPage(names[0]), savedPage(names[1]), png(), {1}};
        for (int i = 0; i < 4; i++) {
            String url = write(names[i], data[i]);
            DownloadTask dt = add(names[i], 0);
            run(2, dt, 0);
            if (i < 2) {
                assertEquals(names[i] + " text", page().objectAt(0));
                // Only the .uct file must also raise toast 51.
                assertTrue(i == 1 || Strings.get(51).equals(browser().toast));
            } else if (i == 2) {
                assertNotNull(((Layout) browser().view).image);
                // -7 closes the image view, leaving no view.
                Program.press(-7);
                assertNull(browser().view);
            } else {
                // The text file has no viewer in the app and is seen only through the Message
                // text.
                Program.waitFor(() -> String.valueOf(request).endsWith(url));
            }
            drop(dt);
        }
        home();
    }

    // 已有同名文件时改名失败, 两个文件都不变
    @Test
    public void renameRealFile() throws Exception {
        Program.start();
        write("ft_old.txt", new byte[1]);
        write("ft_new.txt", new byte[2]);
        DownloadTask dt = add("ft_old.txt", 0);
        run(2, dt, 1);
        // The target name is taken, so toast 803 must appear and the task keep its old name.
        type("ft_new.txt");
        Program.waitFor(() -> Strings.get(803).equals(browser().toast));
        assertEquals("ft_old.txt", dt.fileName);
        assertEquals(2, readFileBytes(downloadFolder + "ft_new.txt").length);
        FileStore.remove(downloadFolder + "ft_new.txt");
        run(2, dt, 1);
        // The box starts filled with the current name, which type returns.
        assertEquals("ft_old.txt", type("ft_new.txt"));
        // The rename completes asynchronously, so wait for fileName to change.
        Program.waitFor(() -> "ft_new.txt".equals(dt.fileName));
        assertNotNull(readFileBytes(downloadFolder + "ft_new.txt"));
        assertNull(readFileBytes(downloadFolder + "ft_old.txt"));
        drop(dt);
    }

    @Test
    public void folderListsFilesAndOpensOne() throws Exception {
        Program.start();
        write("ft_a.txt", new byte[1]);
        write("ft_b.png", png());
        DownloadTask dt = add("ft_b.png", 2);
        // Menu entry 2 on the saved tab opens the folder listing with focus on the file's row,
        // whose first string is its full path.
        run(3, dt, 2);
        assertEquals(downloadFolder, page().url);
        assertTrue(SavedTest.texts(page()).contains("ft_a.txt"));
        assertEquals(downloadFolder + "ft_b.png", ((String[]) page().objectAt(page().focus))[0]);
        Program.press(-5);
        assertNotNull(((Layout) browser().view).image);
        // Closing the image returns to the folder listing, not to the manager.
        Program.press(-7);
        assertEquals(downloadFolder, page().url);
        home();
        drop(dt);
    }

    @Test
    public void fileRules() throws Exception {
        Program.start();
        assertTrue(isUctFile("file:///c/a.UCT"));
        // Only the extension of the last path segment counts; null gives false.
        assertFalse(isUctFile("file:///c.uct/a") || isUctFile(null));
        assertTrue(isImageFile("a.gif") && isImageFile("a.jpeg") && isImageFile("a.bmp"));
        assertFalse(isImageFile("a.png.txt") || isImageFile("png"));
        int max = (int) Config.getInstance().maxFileSize();
        // maxFileSize is an inclusive limit: max bytes read back, one byte more gives null.
        assertEquals(max, readFileBytes(write("ft_max.bin", new byte[max])).length);
        assertNull(readFileBytes(write("ft_max.bin", new byte[max + 1])));
        FileStore.remove(downloadFolder + "ft_max.bin");
    }
}
