/*
 * Checks the download manager page through key presses: which tasks each tab lists, which menus
 * and dialogs the focus brings up, and that saved tasks load again in a new manager. setUp puts
 * three tasks with ids 9001 to 9003 into the shared static tasks list and rebuilds the page.
 * tearDown removes them, closes menu and dialog and returns to tab 1, so every test starts from
 * the same page. Rows are found by item kind: 55 for task rows holding an int[] id, 56 for tab
 * rows holding a byte[] tab number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ManagerPageTest {
    private AppContext app;
    /**
     * Tasks added by setUp, in order, so tests can reach each one by index.
     */
    private final Vector added = new Vector();

    @Before
    public void setUp() {
        // Program.start returns the AppContext whose browser and popup menu the tests inspect.
        app = Program.start();
        added.addElement(task(9001, (byte) 0, (byte) 1, "running.bin"));
        added.addElement(task(9002, (byte) 0, (byte) 2, "done.bin"));
        added.addElement(task(9003, (byte) 2, (byte) 2, "page.uhtml"));
        for (int i = 0; i < added.size(); i++) {
            DownloadTaskManager.tasks.addElement(added.elementAt(i));
        }
        // Tasks are added straight to the list, so the page must be rebuilt to show them.
        DownloadTaskManager.instance.refreshCurrent();
    }

    @After
    public void tearDown() {
        // Walks backwards so removing an element does not skip the one after it; id / 1000 == 9
        // matches every id from 9000 to 9999, which covers all three test tasks.
        for (int i = DownloadTaskManager.tasks.size() - 1; i >= 0; i--) {
            if (((DownloadTask) DownloadTaskManager.tasks.elementAt(i)).id / 1000 == 9) {
                DownloadTaskManager.tasks.removeElementAt(i);
            }
        }
        app.hideMenu();
        app.getBrowser().dialog = null;
        // Leaves tab 1 open for the next test.
        openTab(1);
    }

    private static DownloadTask task(int id, byte type, byte state, String name) {
        DownloadTask dt = new DownloadTask(type);
        dt.id = id;
        dt.state = state;
        dt.fileName = name;
        dt.directory = "file:///root/";
        dt.url = "http://127.0.0.1/" + name;
        // The fixed size 100 lets tasksComeBackAfterRestart check totalSize after reloading.
        dt.totalSize = 100;
        return dt;
    }

    private Page page() {
        return app.browser.currentPage();
    }

    private int indexOf(byte type, Object match) {
        Page p = page();
        for (int i = 0; i < p.items.count; i++) {
            Object obj = p.objectAt(i);
            // For tab rows match is a Byte compared with byte[0], for task rows an Integer
            // compared with int[0]; returns -1 when no row matches.
            if (p.items.get(i)[0] == type && (type == 56 ? ((byte[]) obj)[0] == ((Byte) match).byteValue()
                    : ((int[]) obj)[0] == ((Integer) match).intValue())) {
                return i;
            }
        }
        return -1;
    }

    // 焦点移到标签行并按确定; 标签打开或关闭后页面重建
    private void openTab(int tab) {
        if (DownloadTaskManager.mode == tab) {
            return;
        }
        // Kept to detect the rebuild: pressing OK replaces the current Page object.
        final Page before = page();
        before.focus = indexOf((byte) 56, new Byte((byte) tab));
        Program.press(-5);
        Program.waitFor(new Program.Condition() {
            public boolean met() {
                return page() != before;
            }
        });
        if (DownloadTaskManager.mode != tab) {
            // If the press left a different mode, press again on the rebuilt page until mode
            // equals tab.
            openTab(tab);
        }
    }

    private Vector rows() {
        Vector ids = new Vector();
        Page p = page();
        for (int i = 0; i < p.items.count; i++) {
            if (p.items.get(i)[0] == 55) {
                ids.addElement(new Integer(((int[]) p.objectAt(i))[0]));
            }
        }
        return ids;
    }

    @Test
    public void eachTabListsItsTasks() {
        openTab(1);
        assertTrue(rows().contains(new Integer(9001)));
        assertFalse(rows().contains(new Integer(9002)));
        openTab(2);
        assertTrue(rows().contains(new Integer(9002)));
        assertFalse(rows().contains(new Integer(9001)));
        openTab(3);
        // Tab 3 lists only 9003, the one task created with type 2.
        assertEquals(1, rows().size());
        assertTrue(rows().contains(new Integer(9003)));
        assertEquals("ext:lp:lp_dw_manager", page().url);
        assertEquals(4, count(56));
        assertTrue(count(60) > 0); // 模板条目
        // 再按一次关闭标签
        final Page before = page();
        before.focus = indexOf((byte) 56, new Byte((byte) 3));
        Program.press(-5);
        Program.waitFor(new Program.Condition() {
            public boolean met() {
                return page() != before;
            }
        });
        // Closing the open tab sets mode to 0, and no task rows are listed.
        assertEquals(0, DownloadTaskManager.mode);
        assertEquals(0, rows().size());
    }

    private int count(int type) {
        int n = 0;
        for (int i = 0; i < page().items.count; i++) {
            n += page().items.get(i)[0] == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void menusFollowTheFocus() {
        openTab(2);
        // 没有选中任务: 主菜单两项
        page().focus = indexOf((byte) 56, new Byte((byte) 2));
        // With a tab row focused, -6 opens the main menu.
        Program.press(-6);
        assertTrue(app.popupMenu.visible);
        assertEquals(2, app.popupMenu.labels.size());
        Program.press(-7);
        assertFalse(app.popupMenu.visible);
        // 已完成任务: 确定弹出 menus[1], 选 "详情" 打开详情页
        page().focus = indexOf((byte) 55, new Integer(9002));
        Program.press(-5);
        assertTrue(app.popupMenu.visible);
        assertEquals(Strings.get(668), app.popupMenu.labels.elementAt(0));
        // Two -2 presses move to the third entry, which opens the details page titled with string
        // 650.
        Program.press(-2);
        Program.press(-2);
        Program.press(-5);
        assertFalse(app.popupMenu.visible);
        assertEquals(Strings.get(650), page().title);
        Program.press(-7);
        assertEquals("ext:lp:lp_dw_manager", page().url);
        // 清除键询问是否删除
        page().focus = indexOf((byte) 55, new Integer(9002));
        Program.press(-8);
        assertNotNull(app.browser.dialog);
        Program.press(-7);
        assertNull(app.browser.dialog);
        // Dismissing the dialog with -7 keeps the task.
        assertTrue(DownloadTaskManager.tasks.contains(added.elementAt(1)));
    }

    @Test
    public void tasksComeBackAfterRestart() {
        DownloadTask dt = (DownloadTask) added.elementAt(0);
        dt.downloaded = 40;
        dt.postData = "a=1".getBytes();
        dt.contentType = "application/x-www-form-urlencoded";
        // Saving and then clearing the list means only what was stored can come back.
        DownloadTaskManager.saveTasks(DownloadTaskManager.tasks, true);
        int before = DownloadTaskManager.tasks.size();
        DownloadTaskManager.tasks.removeAllElements();
        // The constructor loads the saved tasks into the static list again.
        new DownloadTaskManager(app, (byte) 0);
        assertEquals(before, DownloadTaskManager.tasks.size());
        DownloadTask back = null;
        for (int i = 0; i < DownloadTaskManager.tasks.size(); i++) {
            DownloadTask t = (DownloadTask) DownloadTaskManager.tasks.elementAt(i);
            if (t.id == 9001) {
                back = t;
            }
        }
        assertEquals("running.bin", back.fileName);
        assertEquals(40, back.downloaded);
        assertEquals(100, back.totalSize);
        // State 1 survives the reload unchanged.
        assertEquals(1, back.state);
        assertEquals("a=1", new String(back.postData));
        assertEquals("application/x-www-form-urlencoded", back.contentType);
    }

}
