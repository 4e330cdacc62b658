/*
 * Checks form upload, in which a file is sent in chunks to an upload server and the form is posted
 * afterwards, the limit on resending a refused chunk, and where the progress bar starts its fill.
 * setUp lowers DownloadTaskManager.chunkSize to 1000 so a few-kilobyte file spans several chunks,
 * and tearDown restores the old value for other classes. upload points NetSession.uploadConfig at
 * a local server on the given port for one call only, and its finally block restores the old
 * setting and deletes the test files.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// 表单上传: 分块 (chunkSize 1000) 发往上传服务器, 再提交表单
public class UploadTest {
    static AppContext app;
    static int chunkSize;

    @BeforeClass
    public static void setUp() {
        app = Program.start();
        chunkSize = DownloadTaskManager.chunkSize;
        DownloadTaskManager.chunkSize = 1000;
    }

    @AfterClass
    public static void tearDown() {
        DownloadTaskManager.chunkSize = chunkSize;
    }

    // 名字长 14 字节: 首块带 49 字节框架与 931 字节数据, 其后每块 980 字节
    static File file(int size) throws Exception {
        File f = new File(System.getProperty("user.home") + "/.microemulator/filesystem/"
                + Constants.downloadFolder.substring(8), "up" + (System.nanoTime() % 90000000 + 10000000) + ".bin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), DownloadTest.content(size));
        return f;
    }

    static String path(File f) {
        return "file:///" + Constants.downloadFolder.substring(8) + f.getName();
    }

    // 打开上传页, 每个文件: 填入文件地址, 按下移与确定提交, 记下回应页的第一行, 返回上传页
    static String upload(int port, File... files) {
        String config = NetSession.uploadConfig;
        NetSession.uploadConfig = "x|sn1|127.0.0.1," + port + ",/upload";
        StringBuffer answers = new StringBuffer();
        try {
            app.loadUrl("ext:lp:upload");
            Page page = app.browser.currentPage();
            // field is the focused form item; setting its element 1 sets the file path directly,
            // without typing.
            String[] field = (String[]) page.objectAt(page.focus);
            for (File f : files) {
                field[1] = path(f);
                Program.press(-2);
                // Down then OK submit the form; once the page changes, its first item is recorded
                // and the right soft key returns to the upload page, whose field must still hold
                // the same path.
                Program.press(-5);
                Program.waitFor(() -> app.browser.currentPage() != page);
                answers.append(app.browser.currentPage().objectAt(0));
                Program.press(-7);
                assertEquals(path(f), field[1]);
            }
            Program.press(-7);
            return answers.toString();
        } finally {
            NetSession.uploadConfig = config;
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Test
    public void fileOfSeveralChunksArrivesWhole() throws Exception {
        File folder = Files.createTempDirectory("up").toFile();
        HttpServer server = UploadServer.start(0, folder);
        try {
            // 931 + 2 * 980 + 10 = 2901 bytes: 931 data bytes in the first chunk, two full chunks
            // of 980, and a last chunk of 10.
            File f = file(931 + 2 * 980 + 10);
            assertEquals("file: " + f.getName() + " 2901B", upload(server.getAddress().getPort(), f));
            assertArrayEquals(DownloadTest.content(2901), Files.readAllBytes(new File(folder, f.getName()).toPath()));
        } finally {
            server.stop(0);
        }
    }

    // 被拒的块最多发三次, 之后不再发; 只有最后一块带 end=1
    @Test
    public void refusedChunkThreeTimesAndLastCarriesEnd() throws Exception {
        Vector<String> seqs = new Vector<String>();
        boolean[] refuse = {true};
        // Records each request's seq part, or "form" when there is none, and answers upload_rst 1
        // for seq 1 while refuse is set; matching "seq=1&" keeps seq 10 and above out.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String q = String.valueOf(ex.getRequestURI().getQuery());
            seqs.add(q.contains("seq=") ? q.substring(q.indexOf("seq=")) : "form");
            ex.getResponseHeaders().add("upload_rst", refuse[0] && q.contains("seq=1&") ? "1" : "0");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            upload(server.getAddress().getPort(), file(2500));
            // 2500 bytes split as 931 + 980 + 589 make seq 0, 1 and 2; seq 1 is sent three times
            // and then given up, and the form is still posted.
            assertEquals("[seq=0&end=0, seq=1&end=0, seq=1&end=0, seq=1&end=0, form]", seqs.toString());
            seqs.clear();
            refuse[0] = false;
            upload(server.getAddress().getPort(), file(2500), file(10)); // 第二次提交只发第二个文件
            // The 10-byte file fits in its first chunk, so it goes out as seq 0 with end=1.
            assertEquals("[seq=0&end=0, seq=1&end=0, seq=2&end=1, form, seq=0&end=1, form]", seqs.toString());
        } finally {
            server.stop(0);
        }
    }

    // 状态栏的进度条不在 x = 0 处时, 条身也从它的左端画起
    @Test
    public void barFillsFromItsLeftEdge() throws Exception {
        // images is private in Constants; images 100 and 101 are replaced by plain red ones, so
        // any pixel the bar draws is red, and they are removed again after painting.
        java.lang.reflect.Field field = Constants.class.getDeclaredField("images");
        field.setAccessible(true);
        Hashtable images = (Hashtable) field.get(null);
        int[] red = new int[6000];
        Arrays.fill(red, 0xffff0000);
        images.put(new Integer(100), Image.createRGBImage(red, 24, 50, false));
        images.put(new Integer(101), Image.createRGBImage(red, 100, 60, false));
        Image screen = Image.createImage(200, 40);
        ProgressBarRenderer bar = new ProgressBarRenderer();
        bar.bounds = new int[]{20, 10, 100, 12};
        bar.percent = 50;
        bar.paint(new Painter(screen.getGraphics()));
        images.remove(new Integer(100));
        images.remove(new Integer(101));
        int[] px = new int[1];
        // The bar starts at x = 20 and the probe is at x = 22, so at 50 percent it is red only if
        // the fill starts at the bar's left edge rather than at x = 0.
        screen.getRGB(px, 0, 1, 22, 12, 1, 1);
        assertEquals(0xff0000, px[0] & 0xffffff);
    }
}
