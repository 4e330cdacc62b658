/*
 * Tests the netdisk tab against a local NetdiskServer at Store.serverUrl and a loopback HttpServer
 * that serves bytes from content by path and answers 404 otherwise. Tasks of type 1 are netdisk
 * entries found by remoteName; helpers poll until a row reaches a state, focus a row while holding
 * the manager lock, and issue commands through onCommand or key presses. Tests share the static
 * app, servers and task list, so names are made unique with System.nanoTime. tab(4) is called
 * first so the netdisk thread runs before other requests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

// 网盘标签页: 网盘服务器的替身 (端口取自 run.jad 的 Netdisk-Url) 与一个供它下载的本机 HTTP 服务器
public class NetdiskTest {
    static AppContext app;
    static NetdiskServer netdisk;
    static HttpServer web;
    static String webBase;
    /**
     * Concurrent map because the server's handler threads read it while tests add files.
     */
    static final Map<String, byte[]> content = new ConcurrentHashMap<String, byte[]>();
    /**
     * Last URL found after "URL:" in a Message; volatile since a listener thread writes it while
     * test threads poll it.
     */
    static volatile String played;

    @BeforeClass
    public static void start() throws IOException {
        app = Program.start();
        netdisk = new NetdiskServer(Store.serverUrl);
        // Port 0 takes a free port; webBase is built from the one actually bound.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            byte[] b = content.get(x.getRequestURI().getPath());
            // Length -1 sends the status with no body for a missing path.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            x.getResponseBody().write(b == null ? new byte[0] : b);
            x.close();
        });
        web.start();
        webBase = "http://127.0.0.1:" + web.getAddress().getPort();
        Message.addListener((level, title, text, e) -> {
            // indexOf > 0 requires some text before "URL:"; everything after it, trimmed, becomes
            // played.
            if (text != null && text.indexOf("URL:") > 0) {
                played = text.substring(text.indexOf("URL:") + 4).trim();
            }
        });
    }

    @AfterClass
    public static void stop() {
        netdisk.stop();
        web.stop(0);
    }

    static DownloadTaskManager m() {
        return DownloadTaskManager.instance;
    }

    static DownloadTask row(String name, int type) {
        // Iterates a toArray snapshot so list changes by other threads cannot disturb the loop;
        // returns the first task with that remote name and type.
        for (Object o : DownloadTaskManager.tasks.toArray()) {
            if (name.equals(((DownloadTask) o).remoteName) && ((DownloadTask) o).type == type) {
                return (DownloadTask) o;
            }
        }
        return null;
    }

    // 刷新 (20) 直到条目 name 为 state (-1: 不在列表中)
    static DownloadTask await(String name, int state) {
        // Up to 100 rounds of refresh plus 150 ms sleep, roughly 15 seconds before failing.
        for (int i = 0; i < 100; i++) {
            DownloadTask t = row(name, 1);
            if (t == null ? state == -1 : t.state == state) {
                return t;
            }
            m().onCommand((byte) 20);
            StringUtil.sleep(150L);
        }
        throw new AssertionError(name + " is not in state " + state);
    }

    // 焦点移到条目 (55 任务, 56 标签) 上, 然后做 r
    static void on(int type, Object key, Runnable r) {
        Program.waitFor(() -> {
            // Holds the manager's lock so the page and task list do not change between finding the
            // row and running r.
            synchronized (m()) {
                DownloadTask t = key instanceof String ? row((String) key, 1) : null;
                // A String key becomes the id of its type-1 task, an Integer is used directly;
                // anything else, or an unknown name, gives -1.
                int k = t != null ? t.id : key instanceof Integer ? (Integer) key : -1;
                Page p = app.browser.currentPage();
                for (int i = 0; i < p.items.count; i++) {
                    Object o = p.objectAt(i);
                    if (p.items.get(i)[0] == type && (type == 55 ? ((int[]) o)[0] : ((byte[]) o)[0]) == k) {
                        p.focus = i;
                        r.run();
                        return true;
                    }
                }
            }
            // Not found yet: rebuild the page and let waitFor try again.
            m().refreshCurrent();
            return false;
        });
    }

    // 打开标签 n; 网盘标签等到列表取到 (网盘线程已起, 之后才发别的请求)
    static void tab(int n) {
        if (DownloadTaskManager.mode != n) {
            on(56, n, () -> Program.press(-5));
        }
        Program.waitFor(() -> n != 4 || DownloadTaskManager.isFlagSet());
    }

    static void rename(String name, String to) {
        on(55, name, () -> {
            m().onCommand((byte) -99);
            ((String[]) app.browser.dialog.objectAt(0))[1] = to;
            Program.press(-6);
        });
    }

    static Field flags() throws Exception {
        // flags is a static byte field, so it is read and written by reflection with a null
        // target.
        Field f = DownloadTaskManager.class.getDeclaredField("flags");
        f.setAccessible(true);
        return f;
    }

    static int get(String url) throws IOException {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    static byte[] write(ResultNode n) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        NodeCodec.write(new DataOutputStream(b), n);
        return b.toByteArray();
    }

    @Test
    public void netdiskTab() throws Exception {
        String a = "nd" + System.nanoTime() + ".mp4";
        String b = "nd" + System.nanoTime() + ".bin";
        byte[] data = new byte[70000];
        data[69999] = 7;
        content.put("/" + a, data);
        tab(4);

        // 下载中的条目上 "用网盘下载" (19)
        DownloadTask d = new DownloadTask((byte) 0);
        // Masking with 0x7fffffff keeps the id non-negative.
        d.id = (int) System.nanoTime() & 0x7fffffff;
        d.state = 1;
        d.url = webBase + "/" + a;
        d.remoteName = a;
        DownloadTaskManager.tasks.addElement(d);
        tab(1);
        on(55, d.id, () -> m().onCommand((byte) 19));
        // Removed right after command 19; the type-1 netdisk entry created from it must remain.
        DownloadTaskManager.tasks.removeElement(d);
        assertNotNull(row(a, 1));
        // File b is not in content yet, so its netdisk task must fail and end in state 7.
        app.loadUrl("ext:wo:ext:dl_by_netdisk:" + webBase + "/" + b + "|" + b + "||");
        tab(4);
        DownloadTask t = await(a, 4);
        assertEquals(70000L, t.sizeOnServer);
        assertEquals(1, t.getExpiry());
        // The first value in handle[0] must exceed six days in seconds, 518400.
        assertTrue(((int[]) ((Object[]) t.handle)[0])[0] > 6 * 24 * 3600);
        assertEquals(2, ((byte[]) ((Object[]) await(b, 7).handle)[1])[3]);

        // 重试 (6) 失败的任务
        content.put("/" + b, new byte[10]);
        // Now b exists on the web server, so retrying brings it to state 4; its server URL is kept
        // for the 404 check.
        on(55, b, () -> m().onCommand((byte) 6));
        String fileB = await(b, 4).url;

        // 改名 (-99)
        String a2 = "re" + a;
        rename(a, a2);
        String fileA = await(a2, 4).url;

        // 存到手机 (4): 下载服务器上的文件
        on(55, a2, () -> m().onCommand((byte) 4));
        DownloadTask phone = row(a2, 0);
        assertEquals(fileA, phone.url);
        // The phone copy downloads from the netdisk file URL and must end in state 2 with all
        // 70000 bytes.
        Program.waitFor(() -> phone.state == 2 && phone.totalSize == 70000);
        tab(4);

        // 播放: 在媒体条目上按确定, 服务器核对 play_code
        played = null;
        on(55, a2, () -> Program.press(-5));
        Program.waitFor(() -> played != null);
        assertTrue(played.startsWith(fileA + "&play_code="));
        assertEquals(200, get(played));
        // Changing the play_code makes the server refuse with 403.
        assertEquals(403, get(played.replace("play_code=", "play_code=0")));

        // 删除 (13, 连文件) 与移除 (5)
        on(55, b, () -> {
            // The key presses after command 13 confirm it; afterwards the row is gone and the file
            // URL answers 404.
            m().onCommand((byte) 13);
            Program.press(-5);
            Program.press(-6);
        });
        await(b, -1);
        assertEquals(404, get(fileB));
        // Remove also makes the server file answer 404, as checked below.
        on(55, a2, () -> m().onCommand((byte) 5));
        await(a2, -1);
        assertEquals(404, get(fileA));
    }

    @Test
    public void treeWritesAndReadsBackEqual() throws IOException {
        ResultNode chain = NodeCodec.group(new Object[]{"a"});
        chain.next = NodeCodec.group(new Object[]{new Integer(-5)});
        ResultNode tree = NodeCodec.group(new Object[]{chain, null, "名字", new Integer(7), new byte[]{1, -1}});
        byte[] once = write(tree);
        // Reads into a fresh response node; writing it again must give the same bytes.
        ResultNode back = Store.newResponse();
        NodeCodec.read(new DataInputStream(new ByteArrayInputStream(once)), back);
        assertArrayEquals(once, write(back));
        assertEquals(-5, NodeCodec.child(NodeCodec.child(back, 0).next, 0).value);
        assertEquals("名字", NodeCodec.child(back, 2).value);
        assertArrayEquals(new byte[]{1, -1}, (byte[]) NodeCodec.child(back, 4).value);
        // A null child and an index past the end both report type -1.
        assertEquals(-1, NodeCodec.child(back, 1).type);
        assertEquals(-1, NodeCodec.child(back, 9).type);
    }

    @Test
    public void batchFailingThreeTimesIsMarkedFailed() throws Exception {
        tab(4);
        String name = "nf" + System.nanoTime();
        String url = Store.serverUrl;
        // Pointing at /off makes the netdisk requests fail while the batch runs.
        Store.serverUrl = url + "/off";
        try {
            // Waits for bit 4 to clear before changing flags.
            Program.waitFor(() -> (flagsNow() & 4) == 0);
            flags().setByte(null, (byte) (flagsNow() & ~8)); // 像刚启动时: 还没连上过网盘
            app.loadUrl("ext:wo:ext:dl_by_netdisk:" + webBase + "/none|" + name + "||");
            DownloadTask t = row(name, 1);
            // Read once after loadUrl, so the row must already exist; it must reach state 10.
            Program.waitFor(() -> t.state == 10);
            assertTrue((flagsNow() & 16) != 0);
        } finally {
            // Restored in finally so later tests reach the server even if this one fails.
            Store.serverUrl = url;
        }
        // With the server back, the failed task leaves the list and bit 16 is cleared.
        await(name, -1);
        assertEquals(0, flagsNow() & 16);
    }

    static int flagsNow() {
        try {
            return flags().getByte(null);
        } catch (Exception e) {
            // Reflection errors become AssertionError so lambdas can call this without checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void resultCodes() {
        tab(4);
        // 2 未登录: 列表清空, 显示登录链接
        NetdiskServer.signedIn = false;
        String link = "ext:wo:" + Store.serverUrl + "/signin";
        try {
            Program.waitFor(() -> {
                // Refreshes each round until the page shows the sign-in link and the flag is
                // cleared.
                m().onCommand((byte) 20);
                Page p = app.browser.currentPage();
                for (int i = 0; i < p.items.count; i++) {
                    if (p.items.get(i)[0] == Page.LINK && link.equals(((String[]) p.objectAt(i))[0])) {
                        return !DownloadTaskManager.isFlagSet();
                    }
                }
                StringUtil.sleep(100L);
                return false;
            });
        } finally {
            // Restored in finally so the other tests stay signed in.
            NetdiskServer.signedIn = true;
        }
        // 6 名字已有: 提示 706, 名字不变
        String a = "rc" + System.nanoTime();
        String b = "rc" + System.nanoTime();
        // Both point at a missing path, so both tasks end in state 7.
        app.loadUrl("ext:wo:ext:dl_by_netdisk:" + webBase + "/none|" + a + "||");
        app.loadUrl("ext:wo:ext:dl_by_netdisk:" + webBase + "/none|" + b + "||");
        await(a, 7);
        await(b, 7);
        // Cleared so only a toast raised by this rename can satisfy the wait.
        app.browser.toast = null;
        rename(b, a);
        Program.waitFor(() -> Strings.get(706).equals(app.browser.toast));
        // b keeps its name and stays in state 7.
        assertNotNull(await(b, 7));
        on(55, a, () -> m().onCommand((byte) 5));
        on(55, b, () -> m().onCommand((byte) 5));
        await(a, -1);
        await(b, -1);
    }
}
