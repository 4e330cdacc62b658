/*
 * Runs one HTTP transfer for a DownloadTask on its own thread. It can first upload a form's parts
 * and URL-encode its fields, then sends the request with POST, Referer and Range headers as the
 * task requires, and copies the response into the task's file or an in-memory buffer. The final
 * state goes to the manager, or, for a form submission, the response text is shown as a new page.
 * Counters shared by all sessions live in a synchronized static array keyed by the stat ids.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// HTTP 会话线程: 下载, 上传与统计
public final class NetSession extends Thread {
    public static final int statUploads = 100;
    public static final int statUploadBytes = 101;
    public static final int statUploadSpeed = 106;
    public static final int statDownloadBytes = 102;
    public static final int statDownloadSpeed = 105;
    public static final int statStart = 103;
    public static final int statRestore = 104;
    public static final int statEmptyRestore = 107;
    public static String uploadConfig;
    /**
     * One slot per stat id, 100 to 107, stored at id minus 100. Other ids throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final long[] stats = new long[8];

    public int flags; // 1: 结束时删除文件

    private final AppContext app;
    private final Browser browser;
    private final DownloadTaskManager manager;
    private final DownloadTask task;
    /**
     * Declared volatile so that a cancel from another thread is seen by the running session.
     */
    private volatile boolean running = true;
    private HttpConnection connection;
    Page form; // 提交表单: 先上传其文件, 再提交字段, 显示回应
    String[][] fields; // 提交的字段 {名称[], 值[]}
    long uploadTotal; // 要上传的字节数 (状态栏进度)
    private long uploadStart;

    public NetSession(AppContext app, Browser browser, DownloadTaskManager manager, DownloadTask task) {
        this.app = app;
        this.browser = browser;
        this.manager = manager;
        this.task = task;
        // The task is marked as downloading at construction, before the thread starts.
        task.state = 0;
    }

    public static synchronized void stat(int id, long value, boolean add) {
        stats[id - 100] = add ? stats[id - 100] + value : value;
    }

    public static synchronized long getStat(int id) {
        return stats[id - 100];
    }

    public static HttpConnection openConnection(String scheme, String host, String path) throws IOException {
        return (HttpConnection) Connector.open(scheme + host + path);
    }

    // length[0]: Content-Length, 未知时 -1
    public static DecodeStream openInput(HttpConnection connection, int[] length) throws IOException {
        // getLength returns a long, which is narrowed to int here; -1 stays -1 when the length is
        // unknown.
        length[0] = (int) connection.getLength();
        return new DecodeStream(connection.openInputStream());
    }

    // 关闭任务会话的连接
    public static void release(DownloadTask task) {
        if (task != null && task.handle instanceof NetSession) {
            StringUtil.closeConnection(((NetSession) task.handle).connection);
        }
    }

    public final boolean isRunning() {
        return running;
    }

    // 停止: 读到下一块时结束
    public final void cancel() {
        running = false;
    }

    public final void setStatus(String text) {
        long sent = getStat(statUploadBytes) - uploadStart;
        // Reports the percent of uploadTotal sent since this upload began, capped at 100: 500 of
        // 2000 bytes gives 25.
        browser.setStatus(text, uploadTotal > 0L ? (int) Math.min(100L, sent * 100L / uploadTotal) : 0);
    }

    // 表单字段的 URL 编码
    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] b = StringUtil.toBytes(s);
        for (int i = 0; i < b.length; i++) {
            char c = (char) (b[i] & 255);
            // Only ASCII letters, digits and -_.* pass through. Every other byte, space included,
            // becomes '%' followed by StringUtil.toHex of that single byte.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(StringUtil.toHex(new byte[]{b[i]}));
            }
        }
        return sb.toString();
    }

    public final void run() {
        DownloadTask dt = task;
        InputStream is = null;
        OutputStream os = null;
        byte state = 3;
        try {
            dt.startTime = System.currentTimeMillis() - 1L; // 计算速度时不除以零
            dt.sessionBytes = 0L;
            if (form != null) {
                if (manager.isUploading()) {
                    uploadStart = getStat(statUploadBytes);
                    // File parts are sent before the fields are encoded, and only when the manager
                    // reports uploading.
                    manager.sendParts(this, form);
                }
                StringBuffer body = new StringBuffer();
                for (int i = 0; i < fields[0].length; i++) {
                    // Pairs are joined as name=value with '&' between them, in field order.
                    body.append(i > 0 ? "&" : "").append(encode(fields[0][i])).append('=').append(encode(fields[1][i]));
                }
                dt.postData = StringUtil.toBytes(body.toString());
            }
            HttpConnection c = connection = (HttpConnection) Connector.open(dt.url);
            if (StringUtil.hasFlag(dt.flags, 8)) {
                c.setRequestMethod(HttpConnection.POST);
                if (dt.contentType != null) {
                    c.setRequestProperty("Content-Type", dt.contentType);
                }
            }
            if (StringUtil.notEmpty(dt.referer)) {
                c.setRequestProperty("Referer", dt.referer);
            }
            // Resumes from the file's real length rather than the stored count, so bytes missing
            // from the file are fetched again. Internal tasks never send Range.
            if (dt.type != 3 && dt.downloaded > 0) {
                dt.downloaded = (int) dt.file.size(); // 从文件实际长度续传
                c.setRequestProperty("Range", "bytes=" + dt.downloaded + "-");
            }
            if (StringUtil.hasFlag(dt.flags, 8)) {
                OutputStream out = c.openOutputStream();
                out.write(dt.postData);
                out.close();
            }
            int code = c.getResponseCode();
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                throw new IOException(String.valueOf(code));
            }
            boolean partial = code == HttpConnection.HTTP_PARTIAL;
            // Flag 1 records that the server can resume. It is set on a 206 reply or when the
            // server advertises byte ranges, and cleared otherwise.
            dt.flags = (byte) (partial || "bytes".equals(c.getHeaderField("Accept-Ranges"))
                    ? StringUtil.setFlag(dt.flags, 1) : StringUtil.clearFlag(dt.flags, 1));
            if (!partial) {
                // A 200 reply carries the whole body, so any earlier progress is discarded.
                dt.downloaded = 0;
            }
            int[] length = new int[1];
            is = openInput(c, length);
            long total = partial ? DownloadTaskManager.parseTaskId(c.getHeaderField("Content-Range")) : -1L;
            // Example: a 200 reply with Content-Length 5000 and nothing held gives 5000, and with
            // no length it gives -1. A 206 reply uses the Content-Range value when positive,
            // otherwise Content-Length plus the bytes already held.
            dt.totalSize = total > 0L ? (int) total : length[0] < 0 ? -1 : length[0] + dt.downloaded;
            if (dt.type == 3) {
                os = dt.buffer = new ByteArrayOutputStream();
            } else {
                if (dt.downloaded == 0) {
                    String name = DownloadTaskManager.extractFileName(c.getHeaderField("Content-Disposition"));
                    if (StringUtil.notEmpty(name)) {
                        DownloadTaskManager.renameTask(dt, name);
                    }
                    // When a fresh download finds a non-empty file, the file is deleted and
                    // recreated so the new bytes are not appended to old ones.
                    if (dt.file.size() > 0L) { // 从头下载: 清空文件
                        FileStore.remove(dt.directory + dt.fileName);
                        dt.file.create();
                    }
                }
                os = dt.file.openOutput();
            }
            manager.copyStream(is, os, dt, this);
            // A cancel gives 1, a known size not reached gives 3, and anything else gives 2.
            state = !running ? 1 : dt.totalSize > 0 && dt.downloaded < dt.totalSize ? 3 : (byte) 2;
        } catch (Throwable e) {
            // An error while running counts as a failure, and one after cancel counts as a pause.
            state = running ? (byte) 3 : 1;
        } finally {
            StringUtil.closeOutput(os);
            StringUtil.closeInput(is);
            StringUtil.closeConnection(connection);
        }
        // Form submissions end here without updating the task state. The reply text, or an error
        // message when the transfer did not finish, is shown as a new page.
        if (form != null) {
            browser.setStatus(null, 0);
            Page page = AppContext.newInputPage();
            page.setTitle(form.title);
            String[] lines = StringUtil.split(state == 2 ? StringUtil.bytesToString(dt.buffer.toByteArray())
                    : Strings.get(803), "\n");
            for (int i = 0; i < lines.length; i++) {
                page.addText(lines[i]);
                page.newLine();
            }
            AppContext.prepare(page);
            app.openPage(page);
            return;
        }
        manager.setTaskState(dt, state);
        manager.finishTask(dt);
    }
}
