/*
 * Drives the download manager end to end against a local HTTP server whose path encodes how each
 * response behaves. Each test creates tasks through loadUrl or addTask and starts them. It then
 * waits with Program.waitFor until a task reaches a state with no open handle, checks the bytes
 * written to the emulator's file system, and removes the task and its file so later tests see a
 * clean list. The shared gate latch lets tests hold a response half sent, while open, peak and log
 * record concurrency and the Range header each request carried.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 下载: 地址 /种类/大小/名称[/地址名]; g 前一半后等 gate, n 普通, r 不理 Range, d 带 Content-Disposition, e 回显, x 404
public class DownloadTest {
    static HttpServer server;
    /**
     * Starts at zero, so responses are not held unless a test installs a new latch; volatile so
     * server threads see the replacement.
     */
    static volatile CountDownLatch gate = new CountDownLatch(0);
    static final AtomicInteger open = new AtomicInteger();
    /**
     * Highest number of requests being served at once.
     */
    static final AtomicInteger peak = new AtomicInteger();
    /**
     * Each request logs its last path segment and its Range header, or null.
     */
    static final Vector<String> log = new Vector<String>();
    static AppContext app;

    // 只依赖本类建立的任务: 离开网盘标签 (停下其定时刷新), 等前面的网盘请求处理完. 网盘列表的刷新
    // 移动任务表中的条目, 与之同时的分派 (按表中位置) 会跳过或多启动一个等待中的下载
    @BeforeClass
    public static void setUp() throws Exception {
        app = Program.start();
        DownloadTaskManager.mode = 1;
        DownloadTaskManager.instance.refreshCurrent();
        // taskQueue is private, so it is read by reflection to wait until pending netdisk requests
        // drain.
        java.lang.reflect.Field field = DownloadTaskManager.class.getDeclaredField("taskQueue");
        field.setAccessible(true);
        Vector queue = (Vector) field.get(DownloadTaskManager.instance);
        Program.waitFor(() -> (NetdiskTest.flagsNow() & 4) == 0 && (queue == null || queue.isEmpty()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a held response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloadTest::serve);
        server.start();
    }

    @AfterClass
    public static void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    static byte[] content(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The i / 251 term shifts the pattern so it does not repeat every 256 bytes, and
            // chunks at different offsets differ.
            b[i] = (byte) (i * 31 + i / 251);
        }
        return b;
    }

    static void serve(HttpExchange ex) throws java.io.IOException {
        // The path "/kind/size/name" splits into {"", kind, size, name, ...}; the last segment is
        // the name used in the log.
        String[] p = ex.getRequestURI().getPath().split("/");
        String kind = p[1];
        String range = ex.getRequestHeaders().getFirst("Range");
        log.add(p[p.length - 1] + " " + range);
        peak.set(Math.max(peak.get(), open.incrementAndGet()));
        try {
            byte[] body = content(Integer.parseInt(p[2]));
            // "bytes=1000-" gives from 1000; kind r ignores the header and always starts at 0.
            int from = range == null || kind.equals("r") ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (kind.equals("e")) {
                // The echo reply is the method, Content-Type, Referer and first body line,
                // separated by spaces.
                body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                        + ex.getRequestHeaders().getFirst("Referer") + " " + new Scanner(ex.getRequestBody()).nextLine())
                        .getBytes();
            } else if (kind.equals("d")) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + p[3] + "\"");
            } else if (kind.equals("x")) {
                // -1 sends no body; finally still decrements open and closes the exchange.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (!kind.equals("r")) {
                // resumeFromFileLength expects flag 1 on the task only when this header was sent.
                ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            }
            if (from > 0) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // A partial reply is 206 with the remaining length; a full one is 200.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            OutputStream os = ex.getResponseBody();
            // Only kind g on a fresh request sends half and stalls; every kind then waits on gate,
            // which returns at once when the count is zero.
            int half = kind.equals("g") && from == 0 ? body.length / 2 : 0;
            os.write(body, from, half);
            os.flush();
            // Waits at most ten seconds, so a test that never counts down cannot hang the server.
            gate.await(10, TimeUnit.SECONDS);
            os.write(body, from + half, body.length - from - half);
        } catch (Exception e) {
        } finally {
            open.decrementAndGet();
            ex.close();
        }
    }

    static String url(String kind, int size, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + kind + "/" + size + "/" + name;
    }

    static DownloadTask task(String url) {
        // Expects the task just created by loadUrl to be the last element, and checks its url to
        // be sure.
        DownloadTask dt = (DownloadTask) DownloadTaskManager.tasks.lastElement();
        assertEquals(url, dt.url);
        return dt;
    }

    static DownloadTask add(String url, String name, String referer, String post) {
        // A non-null post fills the method slot with "post" and passes the body with a form
        // Content-Type header line; otherwise the method and body slots are null.
        return DownloadTaskManager.addTask(new String[]{url, referer, null, name, null, post == null ? null : "post",
                post, "Content-Type: application/x-www-form-urlencoded\r\n"}, Constants.downloadFolder, (byte) 0);
    }

    static File file(DownloadTask dt) {
        // Maps the task's folder and name onto the MicroEmulator file system under the user's
        // home.
        return new File(System.getProperty("user.home") + "/.microemulator/filesystem/" + dt.directory.substring(8)
                + dt.fileName);
    }

    static void finish(DownloadTask dt, byte state) {
        // handle == null shows the connection was released, not just that the state changed;
        // removing the task keeps lastElement pointing at the next test's task.
        Program.waitFor(() -> dt.state == state && dt.handle == null);
        DownloadTaskManager.tasks.removeElement(dt);
    }

    // 在管理器页面上 (任务所在的标签) 选中任务的一行
    static void select(DownloadTask dt) {
        // Tasks in state 2 are listed under mode 2, all others under mode 1.
        DownloadTaskManager.mode = dt.state == 2 ? (byte) 2 : 1;
        DownloadTaskManager.instance.refreshCurrent();
        Program.waitFor(() -> {
            Page p = app.browser.currentPage();
            for (int i = 0; i < p.items.count; i++) {
                // Rows of type 55 carry an int[] whose first value is the task id.
                if (p.items.get(i)[0] == 55 && ((int[]) p.objectAt(i))[0] == dt.id) {
                    p.focus = i;
                    return true;
                }
            }
            return false;
        });
    }

    // 载入地址开始下载 前缀+时间.bin (服务器送出一半后等 gate), 等到一半已收到
    static DownloadTask halfDone(String prefix, int size) {
        // A fresh latch makes the server stall after sending half the file.
        gate = new CountDownLatch(1);
        String name = prefix + System.nanoTime() + ".bin";
        app.loadUrl(url("g", size, name));
        DownloadTask dt = task(url("g", size, name));
        // Waits for exactly half, the amount the server sends before stalling.
        Program.waitFor(() -> dt.downloaded == size / 2);
        return dt;
    }

    @Test
    public void addPauseResumeByKeys() throws Exception {
        DownloadTask dt = halfDone("job", 300000);
        select(dt);
        Program.press(-6);
        Program.press(-5); // 菜单: 暂停 (可续传, 不问)
        // Releasing the gate lets the stalled server thread finish after the client has paused.
        gate.countDown();
        Program.waitFor(() -> dt.state == 1 && dt.handle == null);
        select(dt);
        Program.press(-6);
        Program.press(-2);
        Program.press(-5); // 菜单: 继续
        finish(dt, (byte) 2);
        // The resume asks for bytes from 150000, the half already on disk.
        assertEquals(dt.fileName + " bytes=150000-", log.lastElement());
        assertArrayEquals(content(300000), Files.readAllBytes(file(dt).toPath()));
        file(dt).delete();
    }

    @Test
    public void deleteRunningWithFileByKeys() {
        DownloadTask dt = halfDone("del", 100000);
        File f = file(dt);
        select(dt);
        Program.press(-8);
        Program.press(-5); // 勾选 "同时删除文件"
        Program.press(-6);
        gate.countDown();
        // Deleting a running task must drop it from the list, release its handle and remove the
        // partial file.
        Program.waitFor(() -> !DownloadTaskManager.tasks.contains(dt) && dt.handle == null && !f.exists());
    }

    // Range 从文件的实际长度续传; 服务器不理 Range 时从头写, 且不可续传
    @Test
    public void resumeFromFileLength() throws Exception {
        for (String kind : new String[]{"n", "r"}) {
            String name = kind + System.nanoTime() + ".bin";
            DownloadTask dt = add(url(kind, 5000, name), name, null, null);
            // The file holds 1000 bytes while downloaded is 1, so the Range can only come from the
            // file length.
            Files.write(file(dt).toPath(), content(1000));
            dt.downloaded = 1;
            DownloadTaskManager.instance.startQueue();
            finish(dt, (byte) 2);
            // Both kinds get the same Range request; kind r answers from 0, and the file must
            // still end up as the exact 5000 bytes.
            assertEquals(name + " bytes=1000-", log.lastElement());
            assertArrayEquals(content(5000), Files.readAllBytes(file(dt).toPath()));
            // Only the server that advertised Accept-Ranges leaves flag 1 set.
            assertEquals(kind.equals("n"), StringUtil.hasFlag(dt.flags, 1));
            file(dt).delete();
        }
    }

    // Content-Disposition 给的名字; 已有同名文件时用下一个空闲的名字
    @Test
    public void namesFromContentDisposition() throws Exception {
        String name = "cd" + System.nanoTime();
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            // The third path segment becomes the header's filename, and the last one, u0 or u1, is
            // the name of the request itself.
            DownloadTask dt = add(url("d", 3000, name + ".txt/u" + i), "u" + i, null, null);
            DownloadTaskManager.instance.startQueue();
            finish(dt, (byte) 2);
            // The second download of the same name gets "(1)" before the extension.
            assertEquals(i == 0 ? name + ".txt" : name + "(1).txt", dt.fileName);
            assertArrayEquals(content(3000), Files.readAllBytes(file(dt).toPath()));
            files[i] = file(dt);
        }
        assertTrue(files[0].delete() && files[1].delete());
    }

    @Test
    public void atMostTwoAtATime() {
        gate = new CountDownLatch(1);
        peak.set(0);
        DownloadTask[] dts = new DownloadTask[3];
        for (int i = 0; i < 3; i++) {
            String name = "two" + System.nanoTime() + ".bin";
            dts[i] = add(url("g", 20000, name), name, null, null);
        }
        DownloadTaskManager.instance.startQueue();
        // Two requests held open by the closed gate show that the limit has been reached.
        Program.waitFor(() -> open.get() == 2);
        // The pause gives a third start time to happen before checking that the task stayed at
        // state -1.
        StringUtil.sleep(300L);
        assertEquals(-1, dts[2].state);
        gate.countDown();
        for (int i = 0; i < 3; i++) {
            finish(dts[i], (byte) 2);
            file(dts[i]).delete();
        }
        // peak confirms that at no moment were three requests open.
        assertEquals(2, peak.get());
    }

    // POST 的正文, Content-Type 与 Referer; 错误应答为失败
    @Test
    public void postsBodyAndFailsOnError() throws Exception {
        String name = "post" + System.nanoTime() + ".txt";
        // The body's "%2B" must arrive undecoded, as the assertion below shows.
        DownloadTask dt = add(url("e", 0, name), name, "http://127.0.0.1/ref", "a=1&b=%2B");
        DownloadTask bad = add(url("x", 0, name), "x" + name, null, null);
        DownloadTaskManager.instance.startQueue();
        finish(dt, (byte) 2);
        finish(bad, (byte) 3);
        assertEquals("POST application/x-www-form-urlencoded http://127.0.0.1/ref a=1&b=%2B",
                new String(Files.readAllBytes(file(dt).toPath())));
        // Both deletes must succeed, so the failed 404 download also leaves a file behind.
        assertTrue(file(dt).delete() && file(bad).delete());
    }

    // 已完成的下载超过 50 个时从最早完成的删起: 刚完成的与保存的页面留下
    @Test
    public void keepsNewestOfFiftyDone() {
        Vector tasks = DownloadTaskManager.tasks;
        // This entry, added with last argument 2, becomes the first element and must survive the
        // trimming.
        DownloadTaskManager.instance.addSubmission(Constants.downloadFolder, "kept.uhtml", 0, (byte) 2);
        Object saved = tasks.firstElement();
        for (int i = 0; i < 50; i++) {
            DownloadTaskManager.instance.addSubmission(Constants.downloadFolder, "done" + i, 0, (byte) 0);
        }
        // The fifty entries just added are now the first fifty elements, newest first.
        Vector fifty = new Vector(tasks.subList(0, 50));
        String name = "new" + System.nanoTime() + ".bin";
        DownloadTask dt = add(url("n", 100, name), name, null, null);
        try {
            DownloadTaskManager.instance.startQueue();
            Program.waitFor(() -> dt.state == 2 && dt.handle == null);
            assertSame(dt, tasks.firstElement());
            assertTrue(tasks.contains(saved) && tasks.contains(fifty.firstElement()));
            // The new download and the fifty make 51 finished downloads, so exactly one of them
            // has to be dropped.
            assertEquals(50, tasks.stream().filter(t -> ((DownloadTask) t).type == 0 && ((DownloadTask) t).state == 2).count());
        } finally {
            // Cleanup runs even when an assertion fails; removeAll ignores the entry that was
            // already dropped.
            tasks.removeAll(fifty);
            tasks.remove(saved);
            tasks.remove(dt);
            file(dt).delete();
        }
    }
}
