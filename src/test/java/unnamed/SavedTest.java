/*
 * Tests saving the current page or image into the download folder, reopening and deleting a saved
 * page from the task list, and refusing a name that already exists. Helpers such as add, run,
 * page, drop, write and type come from FilesTest by static import. All tests work on the shared
 * DownloadTaskManager task list and assume a newly saved item is inserted at index 0.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Constants.downloadFolder;
import static unnamed.DownloadTaskManager.*;
import static unnamed.FilesTest.*;

import java.util.Arrays;

import org.junit.Test;

// 保存页面与数据, 已保存标签页
public class SavedTest {
    // 保存对话框: 焦点移到文件名, 输入 name, 确定
    static void saveAs(String name) throws Exception {
        // A file left from an earlier run would be refused as an existing name, so it is removed
        // first; down then OK enters the file-name field before typing.
        FileStore.remove(downloadFolder + name);
        assertEquals("ext:dwsave", page().url);
        Program.press(-2);
        Program.press(-5);
        type(name);
        Program.press(-6);
    }

    // 页面的文字与链接
    static String texts(Page p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.items.count; i++) {
            Object o = p.objectAt(i);
            // Links are String[] items printed with Arrays.toString, so both link text and target
            // take part in comparisons; items of any other type add nothing.
            sb.append(o instanceof String[] ? Arrays.toString((String[]) o) : o instanceof String ? o : "");
        }
        return sb.toString();
    }

    @Test
    public void savePageOpenAndDeleteIt() throws Exception {
        Program.start();
        DownloadTask dt = add("st_task.bin", 0);
        run(2, dt, 2);
        Page details = page();
        Program.press(-6);
        saveAs("st_page.uhtml");
        assertEquals(Strings.get(639), browser().toast);
        // Saving must not navigate: the same details Page object is still current.
        assertSame(details, page());
        DownloadTask saved = (DownloadTask) tasks.elementAt(0);
        assertEquals("st_page.uhtml", saved.fileName);
        drop(dt);
        run(3, saved, 0);
        // The saved copy, reopened, must show the same title and text as the page that was saved.
        assertEquals(details.title + texts(details), page().title + texts(page()));
        run(3, saved, 3);
        // OK then the left soft key confirm deletion, which must remove the task and its file.
        Program.press(-5);
        Program.press(-6);
        assertFalse(tasks.contains(saved));
        assertNull(readFileBytes(downloadFolder + "st_page.uhtml"));
    }

    @Test
    public void saveImageFromView() throws Exception {
        Program.start();
        write("st_pic.png", png());
        DownloadTask dt = add("st_pic.png", 0);
        run(2, dt, 0);
        Program.press(-6);
        saveAs("st_pic2.png");
        assertEquals(Strings.get(75), browser().toast);
        assertArrayEquals(png(), readFileBytes(downloadFolder + "st_pic2.png"));
        drop(dt);
    }

    @Test
    public void writtenPageReadsBackSame() throws Exception {
        AppContext app = Program.start();
        Page p = Page.create();
        p.setTitle("st title");
        p.setUrl("http://st/");
        // A 3000-character run of one non-ASCII character makes the written page long and
        // multi-byte.
        p.addText(new String(new char[3000]).replace('\0', '\u4e2d'));
        p.newLine();
        p.beginLink("http://st/a", null);
        p.addText("st link");
        p.endLink();
        FileStore.remove(downloadFolder + "st_rule.uhtml");
        instance.saveData(downloadFolder, "st_rule.uhtml", p);
        drop((DownloadTask) tasks.elementAt(0));
        app.openLocalPage(downloadFolder + "st_rule.uhtml");
        Page r = page();
        assertEquals(p.title + p.url + texts(p), r.title + r.url + texts(r));
        // The newLine call must come back as item 1 holding Page.BREAK.
        assertEquals(Page.BREAK, r.items.get(1)[0]);
        home();
    }

    @Test
    public void existingNameIsRefused() throws Exception {
        Program.start();
        int count = tasks.size();
        write("st_old.uhtml", new byte[1]);
        // Both saveData and saveBytes must refuse the existing name with toast 618, add no task
        // and leave the original 1-byte file untouched.
        instance.saveData(downloadFolder, "st_old.uhtml", Page.create());
        assertEquals(Strings.get(618), browser().toast);
        // Cleared so the next assertion proves saveBytes set the toast again.
        browser().toast = null;
        instance.saveBytes(downloadFolder, "st_old.uhtml", new byte[9]);
        assertEquals(Strings.get(618), browser().toast);
        assertEquals(count, tasks.size());
        assertEquals(1, readFileBytes(downloadFolder + "st_old.uhtml").length);
    }
}
