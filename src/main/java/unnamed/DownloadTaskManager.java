/*
 * Manages the download list, the netdisk task list and chunked file uploads, and draws and handles
 * the tabbed page that shows them. Every task kind lives in the shared static tasks vector.
 * Ordinary downloads run on NetSession workers, which stream data through copyStream and report
 * back through finishTask, and dispatchTask keeps at most two of them running. Netdisk requests
 * are queued in taskQueue and sent in batches by runWorker, and parseResponse merges the server's
 * answer back into cachedTasks and tasks. Uploads are registered with addUploadPart and then sent
 * in order by sendParts, which posts each file through sendFile and postChunk.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// 下载与上传任务管理
public final class DownloadTaskManager extends BasePage implements CommandListener {
    /**
     * Built with the one-argument constructor when the class loads, so it has no menus and reads
     * no saved tasks. The flag constructor replaces it with a fully built manager, and saveData
     * reaches the list through this field.
     */
    public static DownloadTaskManager instance = new DownloadTaskManager(AppContext.getInstance());

    /**
     * Holds every task kind, told apart by DownloadTask.type. Order matters: setTaskState moves
     * finished tasks to the front, createTask and addSubmission insert at index 0, and
     * parseResponse appends netdisk entries at the end. removeTransient strips netdisk entries out
     * again.
     */
    public static Vector tasks = new Vector();

    /**
     * Each element is a String[2] of {part id, file path}. addUploadPart appends to it and
     * sendParts walks it by index; the part count it holds also appears in the progress text.
     */
    private Vector pendingParts = new Vector();
    private Page page = null;
    private NetSession session = null;

    /**
     * Set only by addUploadPart, and only when the path is non-empty; isUploading reads it.
     */
    private byte state = 0; // 1 表示有待上传的文件

    /**
     * Built at the start of sendParts and set back to null when it ends. sendFile reads it through
     * the manager, so sendFile can only run while sendParts is active.
     */
    private byte[] boundary = null;
    /**
     * The full size of one POST body, framing included. With a 20-byte boundary, each later chunk
     * carries 20480 - 20 = 20460 file bytes.
     */
    public static int chunkSize = 20480; // 分块大小

    /**
     * Popup menus chosen by showTaskMenu: 0 for unfinished downloads, 1 for finished downloads, 2
     * for saved pages, 3 for netdisk tasks. The numbers passed to addItem are the command codes
     * that onCommand switches on.
     */
    private Menu[] menus = null;

    /**
     * Holds Object[]{task, entered name, old full path}. commandAction sets it before starting the
     * worker thread, and onPromptDone reads it back.
     */
    private Object pendingArgs = null;

    // 当前标签页: 0 无, 1 下载中, 2 已下载, 3 已保存, 4 网盘
    public static byte mode = 1;
    /**
     * Set by changeMode. When the active tab is collapsed (mode 0), buildPage uses it to put the
     * focus back on the header of the tab that was just closed.
     */
    private byte previousMode = 0;
    /**
     * The count of finished ordinary downloads, rebuilt by countFinished. The tab captions in
     * paintItem read it without recounting.
     */
    private static short finishedCount = 0;
    /**
     * Rebuilt in buildPage and adjusted by saveData and removeByName, so the caption stays current
     * between rebuilds.
     */
    private static short savedCount = 0;

    /**
     * Feeds progressId in sendFile, so each running upload gets its own key in progressById.
     */
    private static short sequence = 0; // 上传序列
    /**
     * Maps an upload's progressId (as a String) to its last measured speed (a Long). sumProgress
     * adds up all entries, and removeProgress drops an entry when its upload ends.
     */
    private static Hashtable progressById = new Hashtable(); // 多文件上传进度

    /**
     * Added only to the rename TextBox; commandAction treats it as confirming the new file name.
     */
    private final Command openCommand = new Command(Strings.get(328), Command.OK, 1);

    /**
     * Shared by all downloads running in copyStream. Zero means the rate has not been measured
     * yet. A negative value asks for a new buffer of the measured size class (-1, -2 or -3), and a
     * positive value means that buffer is already in place.
     */
    public byte readPhase = 0;
    /**
     * Created by copyStream in slow network mode while the app is paused. stopTimerIfIdle cancels
     * it once no download is waiting or running.
     */
    private Timer refreshTimer = null;

    /**
     * Downloads parked in dt.wait() by copyStream. notifyWaiters wakes them and empties this list.
     */
    private static Vector waitingTasks = new Vector(2);
    /**
     * Set when a download starts waiting in copyStream, and set back to 0 by notifyWaiters when it
     * wakes the waiters.
     */
    public static volatile long lastWaitMillis = 0L;

    /**
     * userSn, uploadUrl and uploadAddress are all parsed from NetSession.uploadConfig in the page
     * constructor, and all three go into every upload request.
     */
    private static String userSn = null;
    private static String uploadUrl = null;
    private static String uploadAddress = null;

    /**
     * The last local id handed out. saveTasks writes it and loadTasks restores it, so ids stay
     * unique after a restart. Every new task takes ++taskSeq, including netdisk list rows and
     * list-query placeholders.
     */
    private static int taskSeq = 0; // 任务序列ID

    public static String slash = "/";
    public static String separator = "/";

    /**
     * Also serves as the monitor between queueTask, which adds and calls notifyAll, and runWorker,
     * which waits while the queue is empty. runWorker sends entries from the front in batches of
     * up to ten.
     */
    private Vector taskQueue;  // 待提交的网盘请求
    /**
     * Netdisk tasks created locally that the server has not yet acknowledged. parseResponse
     * removes them by id once answered, drops those in state 10, and otherwise copies them into
     * cachedTasks so they still show.
     */
    private Vector doneTasks;
    /**
     * The netdisk list as last read from the server. parseResponse copies it into tasks, and
     * saveTasks subtracts its size from the record count because netdisk entries are never
     * persisted.
     */
    private static Vector cachedTasks; // 网盘任务缓存列表

    /**
     * Bits used in the code: 1 means the server accepted the netdisk session (any result code
     * other than 2); 2 keeps runWorker looping; 4 is set while a batch is in flight; 8 means some
     * batch has succeeded; 16 means a batch failed before any success; 32 means the slow-download
     * hint was shown.
     */
    private static byte flags; // 状态标志位

    /**
     * Taken from a reset result (code 2) in parseResponse. While flag bit 1 is clear, buildPage
     * shows it as an "ext:wo:" link on the netdisk tab.
     */
    private String currentFile;
    /**
     * rootDir, listToken and pageIndex are echoed back in every list query built by
     * toProtocolEntry, and each response updates them.
     */
    private String rootDir;
    private String listToken;
    private int pageIndex;

    /**
     * playUrl and playPath come from the list payload. buildPage shows them as a link under the
     * netdisk rows only when both are non-empty.
     */
    private String playUrl;
    private String playPath;
    /**
     * The worker thread started by initQueues. A new one is started whenever this one is null or
     * no longer alive.
     */
    private Thread workerThread;
    /**
     * Runs TickTask(3) every 10 seconds while the netdisk list has unfinished entries; stopTimer
     * cancels it.
     */
    private Timer tickTimer;
    /**
     * Updated on every netdisk user action. onResumeCheck stops the periodic refresh after 60
     * seconds with no action.
     */
    private long lastActionTime;

    private Store store = app.getStore();

    /**
     * The configuration string is split on "|", with the second field as userSn and the third as
     * "host,port,path". For example, "x|sn1|up.example.com,80,/u" gives uploadAddress
     * "up.example.com:80" and uploadUrl "/u". The fields are static, so every instance sees the
     * last parse.
     */
    public DownloadTaskManager(AppContext context, Page page) {
        super(context, null);
        if (NetSession.uploadConfig != null && NetSession.uploadConfig.length() != 0) {
            String[] parts = StringUtil.split(NetSession.uploadConfig, "|");
            userSn = parts[1];
            String[] address = StringUtil.split(parts[2], ",");
            String host = address[0];
            String port = address[1];
            uploadUrl = address[2];
            uploadAddress = new StringBuffer().append(host).append(":").append(port).toString();
        }

        this.page = page;
        // The manager becomes the form handler only when the page is neither locked nor busy and
        // the focused item is not of type 14.
        if (this.page != null && !this.page.isLocked() && !this.page.isBusy()) {
            int focus = this.page.focus;
            byte[] item = Page.itemAt(this.page.content, focus);
            if (item != null && item[0] != 14) {
                this.page.form.setHandler(this);
            }
        }
    }

    /**
     * Becomes true after addUploadPart receives a non-empty path; no code shown here sets state
     * back to 0.
     */
    public final boolean isUploading() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    // 文件分块发送
    public final void sendParts(NetSession session, Page page) {
        // Counts the upload attempt before checking the session, so a stopped session is still
        // counted once.
        NetSession.stat(NetSession.statUploads, 1L, true);

        this.session = session;
        if (!this.session.isRunning()) {
            return;
        }
        int partSize = pendingParts.size();
        // The boundary is built once and shared by all parts of this run. It is cleared at the
        // end, and sendFile must not run after that.
        boundary = buildBoundary();

        // Parts go out one after another in the order they were registered, and the loop stops as
        // soon as the session stops. A part whose path is null is skipped but keeps its index, so
        // the "[i/n]" progress text counts it.
        for (int i = 0; i < partSize && this.session.isRunning(); i++) {
            String partId = ((String[]) pendingParts.elementAt(i))[0];
            String path = ((String[]) pendingParts.elementAt(i))[1];
            if (path != null) {
                sendFile(page, i, partId, path, this);
            }
        }
        boundary = null;
        Config.gc();
    }

    /**
     * Sends one file in chunkSize-sized POSTs numbered seq=0,1,2… The first chunk starts with the
     * boundary and a small filename header, and the last chunk ends with the boundary. Photo paths
     * are read from the page's in-memory images; any other path is read through FileStore. Every
     * exit goes through the finally block, which drops the progress entry and closes the streams
     * and the file.
     */
    private static void sendFile(Page page, int index, String partId, String path, DownloadTaskManager taskManager) {
        int finished = 0;
        int offset = 0;
        int seq = 0;
        FileStore store = null;
        InputStream is = null;
        ByteArrayInputStream bais = null;
        byte[] data = null;
        String url = path;
        int headerLen = 0;
        long lastShown = 0L;
        // A photo path names an image already held in page.images. The number between the prefix
        // and ".png" is used as the index into that vector.
        boolean isPhoto = path.startsWith("photo://UC_Photo_");
        StringBuffer buf = new StringBuffer();
        short progressId = 0;

        if (sequence == Short.MAX_VALUE) {
            sequence = 0;
        } else {
            progressId = ++sequence;
        }

        try {
            // Each pass reads, frames and posts exactly one chunk. The loop ends when the last
            // chunk has been sent, when the session stops, or on the breaks below.
            while (finished != 1 && taskManager.session.isRunning()) {
                // Recomputed every pass, because the first pass takes the header size off this
                // value.
                int readSize = chunkSize - taskManager.boundary.length;
                byte[] startBytes = null;
                try {
                    long start = System.currentTimeMillis();
                    if (isPhoto) {
                        if (is == null) {
                            url = path.substring(8);
                            if (page != null && page.images != null) {
                                int number = Integer.parseInt(path.substring("photo://UC_Photo_".length(),
                                        path.indexOf(".png")));
                                data = (byte[]) page.images.elementAt(number);
                            }
                            if (data != null) {
                                bais = new ByteArrayInputStream(data);
                                is = new DataInputStream(bais);
                            }
                        }
                    } else {
                        // The file and its input stream are opened once, on the first pass, and
                        // reused for every chunk until the finally block closes them.
                        if (store == null) {
                            store = FileStore.open(url, Connector.READ_WRITE);
                        }
                        if (is == null) {
                            is = store.openInput();
                        }
                    }

                    // The header is built only once; headerLen stays non-zero afterwards, so later
                    // chunks carry no start framing.
                    if (headerLen == 0) {
                        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream das = new DataOutputStream(baos);
                        // The inner record is a byte 1, then "filename" and the name in modified
                        // UTF-8, each with a 2-byte length. For "a.jpg" that is 1 + 10 + 7 = 18
                        // bytes.
                        das.writeByte(1);
                        das.writeUTF("filename");
                        das.writeUTF(fileName);
                        byte[] bs = baos.toByteArray();
                        das.close();
                        baos.close();

                        baos = new ByteArrayOutputStream();
                        das = new DataOutputStream(baos);
                        // The record is wrapped with a short holding its own length plus 2, which
                        // counts the short itself. For "a.jpg" this writes 20 and gives 20 bytes
                        // in total.
                        das.writeShort(bs.length + 2);
                        das.write(bs);
                        bs = baos.toByteArray();
                        das.close();
                        baos.close();

                        // The first chunk must also hold the header and the leading boundary. For
                        // "a.jpg": 20460 - 20 - 20 = 20420 file bytes, and with the 40 framing
                        // bytes the body is 20460.
                        readSize = readSize - bs.length - taskManager.boundary.length;
                        startBytes = StringUtil.concat(taskManager.boundary, bs);
                        headerLen = startBytes.length;
                    }

                    if (!taskManager.session.isRunning()) {
                        break;
                    }

                    // readChunk puts startBytes ahead of the file bytes, so on the first pass the
                    // returned array already includes the framing.
                    byte[] binaryData = readChunk(startBytes, is, readSize);
                    if (binaryData != null) {
                        // Only file bytes count towards offset. On the first "a.jpg" chunk, 20460
                        // - 40 = 20420 is added.
                        offset += binaryData.length - (startBytes == null ? 0 : startBytes.length); // 不计首块的框架
                        // The upload continues while offset is still short of the image length or
                        // the file size. The chunk that reaches the end is marked last and has the
                        // closing boundary appended, which makes the largest body exactly
                        // chunkSize.
                        if (isPhoto && (data != null & offset < data.length)
                                || store != null && offset < store.size()) {
                            finished = 0;
                        } else {
                            finished = 1;
                            binaryData = StringUtil.concat(binaryData, taskManager.boundary);
                        }
                    }

                    // The seq value is taken before it is incremented, so the first chunk is
                    // seq=0. The server gets the part id as "session" and end=1 only on the final
                    // chunk.
                    boolean isLast = finished == 1;
                    int count = seq++;

                    StringBuffer target = new StringBuffer(40);
                    target.append(uploadUrl).append('?');
                    target.append("sn=").append(userSn).append('&');
                    target.append("session=").append(partId).append('&');
                    target.append("boundary=").append("-----Ajzlizbchdz").append('&');
                    target.append("seq=").append(count).append('&');
                    if (isLast) {
                        target.append("end=1");
                    } else {
                        target.append("end=0");
                    }
                    String chunkUrl = target.toString();

                    // 最多发送三次, 仍失败则放弃
                    if (!taskManager.session.isRunning()
                            || !taskManager.postChunk(chunkUrl, binaryData) && taskManager.session.isRunning()
                            && !taskManager.postChunk(chunkUrl, binaryData) && taskManager.session.isRunning()
                            && !taskManager.postChunk(chunkUrl, binaryData) && taskManager.session.isRunning()
                            || !taskManager.session.isRunning()) {
                        // Reached when the session stops, or when three postChunk calls for the
                        // same chunk all fail while the session is still running. The upload of
                        // this file is abandoned, and its earlier chunks stay sent.
                        break;
                    }

                    // 显示已上传数据
                    int partCount = taskManager.pendingParts.size();
                    // Progress text is refreshed at most every 500 ms. With three parts it reads,
                    // for example, "[2/3] 40K / 100K", formatted by StringUtil.formatSize. A
                    // single part shows no bracket prefix.
                    if (System.currentTimeMillis() - lastShown > 500L) {
                        buf.setLength(0);
                        if (partCount > 1) {
                            buf.append('[').append(index + 1).append('/').append(partCount).append("] ");
                        }
                        buf.append(StringUtil.formatSize(offset)).append(" / ")
                                .append(StringUtil.formatSize(isPhoto ? data.length : store.size()));
                        taskManager.session.setStatus(buf.toString());
                        taskManager.app.refreshBar(112);
                        taskManager.app.updateDisplay();
                        lastShown = System.currentTimeMillis();
                    }

                    if (binaryData != null) {
                        long now = System.currentTimeMillis();
                        // Speed is bytes per millisecond for this chunk, with the elapsed time
                        // floored at 1 ms; 20460 bytes in 1000 ms gives 20.
                        long speed = binaryData.length / Math.max(now - start, 1L);
                        // The sum over all running uploads is averaged with the previous statistic
                        // to smooth it. For example, a previous value of 40 and a new sum of 20
                        // store 30; with no previous value the sum is stored directly.
                        long total = NetSession.getStat(NetSession.statUploadSpeed) > 0L
                                ? (sumProgress(progressId, speed) + NetSession.getStat(NetSession.statUploadSpeed)) / 2L
                                : sumProgress(progressId, speed);
                        NetSession.stat(NetSession.statUploadSpeed, total, false);
                    }
                } catch (OutOfMemoryError e) {
                    // Running out of memory only shows a toast; the loop collects garbage and
                    // tries again with the same stream position.
                    AppContext.getInstance().showToast("Out Of Memory");
                } catch (Exception e) {
                    // Any other failure, including a read or parse error, ends the upload of this
                    // file; the finally block still runs.
                    break;
                }
                Config.gc();
            }
        } finally {
            // Removes this upload's speed so the summed upload speed no longer includes a finished
            // or failed file.
            removeProgress(progressId);
            StringUtil.closeInput(is);
            StringUtil.closeInput(bais);
            StringUtil.closeFile(store);
        }
    }

    /**
     * 上传多文件时累加计算当前进度
     */
    private static long sumProgress(short progressId, long progress) {
        // The latest speed for this id replaces the previous one, and then every entry is added
        // up. With uploads at 30 and 20, both callers get 50.
        progressById.put(String.valueOf(progressId), new Long(progress));
        Enumeration enumer = progressById.elements();
        long p = 0L;
        while (enumer.hasMoreElements()) {
            Long l = (Long) enumer.nextElement();
            p += l.longValue();
        }
        return p;
    }

    /**
     * 在完成(或失败)一个上传后清理进度
     */
    private static void removeProgress(short progressId) {
        progressById.remove(String.valueOf(progressId));
    }

    /**
     * 提交发送
     */
    private final boolean postChunk(String url, byte[] binaryData) {
        // Posts one chunk body to uploadAddress. Success means the response header "upload_rst"
        // equals "0". A response typed as a WML page triggers exactly one more post, and any
        // throwable is swallowed so the result is false.
        HttpConnection connection = null;
        OutputStream os = null;
        boolean retry = true, result = false, resent = false;

        // The loop runs a second time only when retry was set by the WML check; resent keeps it to
        // one extra attempt.
        while (retry && !result) {
            try {
                retry = false;
                // A null connection counts as a failure; sendFile's caller may then try again with
                // a fresh postChunk call.
                connection = NetSession.openConnection("http://", uploadAddress, url);
                if (connection == null) {
                    return result;
                }
                connection.setRequestMethod(HttpConnection.POST);

                os = connection.openOutputStream();
                os.write(binaryData);

                // The session is checked after the body is written and before the response is
                // read. A stopped session returns false, and the finally block still closes the
                // connection.
                if (!session.isRunning()) {
                    return result;
                }
                os.close();

                // The statistic counts bytes handed to the connection, whether or not the server
                // then accepted the chunk.
                NetSession.stat(NetSession.statUploadBytes, binaryData.length, true);
                String contentType = connection.getHeaderField("Content-Type");
                if (contentType != null) {
                    contentType = contentType.toLowerCase();
                    // 返回 WAP 页面时重发一次
                    if (!resent && contentType.indexOf("text/vnd.wap.wml") >= 0) {
                        retry = true;
                        resent = true;
                    }
                }
                // Evaluated even when a retry was requested, so an accepting answer still ends the
                // loop.
                result = "0".equals(connection.getHeaderField("upload_rst"));
            } catch (Throwable t) {
            } finally {
                // The connection and the stream are closed after every attempt and set to null, so
                // a retry opens a fresh connection.
                StringUtil.closeConnection(connection);
                connection = null;
                StringUtil.closeOutput(os);
                os = null;
            }
        }

        return result;
    }

    private static byte[] buildBoundary() {
        // Builds CRLF, the marker text, CRLF: 2 + 16 + 2 = 20 bytes. sendFile subtracts this
        // length when sizing chunks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write('\r');
        baos.write('\n');

        try {
            baos.write("-----Ajzlizbchdz".getBytes());
        } catch (IOException e) {
        }
        baos.write('\r');
        baos.write('\n');
        // The IOException from writing the marker is ignored; a ByteArrayOutputStream keeps
        // whatever it received.
        byte[] result = baos.toByteArray();
        StringUtil.closeOutput(baos);
        return result;
    }

    private static byte[] readChunk(byte[] startBytes, InputStream is, int readSize) throws IOException {
        // Returns startBytes (if any) followed by at most readSize bytes from the stream. An empty
        // stream gives back only startBytes, or an empty array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (startBytes != null) {
            baos.write(startBytes);
        }
        // The read buffer is never larger than what is still allowed. For readSize 500 it starts
        // at 500 bytes instead of 1024.
        byte[] buffer = new byte[1024];
        int total = 0;
        if (1024 > readSize) {
            buffer = new byte[readSize];
        }

        // 读错误交给调用者 (结束上传), 不当作空块
        int read;
        // The stream is read before total is tested, so the loop relies on the buffer shrinking to
        // the remaining size. For readSize 2500 the reads take 1024, 1024 and 452 bytes. The
        // buffer then becomes zero-length, its read returns 0, and the loop ends at 2500.
        while (-1 != (read = is.read(buffer)) && total < readSize) {
            total += read;
            baos.write(buffer, 0, read);
            // Shrinking the buffer keeps the next read from going past readSize; total never
            // overshoots.
            if (total + buffer.length > readSize) {
                buffer = new byte[readSize - total];
            }
        }
        return baos.toByteArray();
    }

    public DownloadTaskManager(AppContext context, byte flag) {
        // The softkeys are set before the menus are built, and rebuildMenu fills the options menu
        // for the current focus.
        super(context, null);
        menuCommand = new Transition(Strings.get(323), (short) -1);
        this.backCommand = new Transition(Strings.get(434), (short) 24);
        rebuildMenu();

        // Each addItem or addAction pairs a string from the Strings table with a command code that
        // onCommand handles, for example 13 for delete and 1 for details.
        menus = new Menu[4];
        menus[0] = new Menu(-115);
        menus[1] = new Menu(-115);
        menus[2] = new Menu(-115);
        menus[3] = new Menu(-115);
        menus[0].addItem(Strings.get(642), 10);
        menus[0].addItem(Strings.get(643), 11);
        menus[0].addAction(Strings.get(671), 19);
        menus[0].addAction(Strings.get(650), 1);
        menus[0].addItem(Strings.get(645), 13);
        menus[1].addItem(Strings.get(668), 34);
        menus[1].addItem(Strings.get(593), 3);
        menus[1].addItem(Strings.get(650), 1);
        menus[1].addItem(Strings.get(645), 13);
        menus[2].addItem(Strings.get(588), 65);
        menus[2].addItem(Strings.get(593), 3);
        menus[2].addItem(Strings.get(594), 68);
        menus[2].addItem(Strings.get(645), 13);
        menus[3].addItem(Strings.get(302), 106);
        menus[3].addItem(Strings.get(303), 4);
        menus[3].addItem(Strings.get(693), 5);
        menus[3].addItem(Strings.get(689), 6);
        menus[3].addItem(Strings.get(691), -99);
        menus[3].addItem(Strings.get(645), 13);
        super.leftSoftKey = menuCommand;
        super.rightSoftKey = this.backCommand;
        // Restores saved tasks into the shared list before this manager becomes the global
        // instance.
        loadTasks(tasks);
        instance = this;
    }

    public DownloadTaskManager(AppContext context) {
        // Used for the static instance created at class load. It builds no menus and loads no
        // tasks.
        super(context, null);
    }

    // 恢复下载任务
    private static void loadTasks(Vector v) {
        // Reads the layout saveTasks writes: a count byte, taskSeq as a short, that many fixed
        // records, then one POST-body block per record, then one type byte per task. Any read
        // failure stops the load and keeps the records read so far.
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            byte[] b = Constants.readTaskData();
            if (b != null) {
                bais = new ByteArrayInputStream(b);
                dis = new DataInputStream(bais);
                // The shared list is emptied only once saved data exists, so running with no saved
                // file leaves the current tasks in place.
                v.removeAllElements();
                byte length = dis.readByte();
                // A restore that finds zero records while restoreCount is positive is counted as
                // an empty restore and resets restoreCount; every other restore is counted as
                // normal.
                if (Constants.restoreCount > 0 && length <= 0) {
                    NetSession.stat(NetSession.statEmptyRestore, 1L, true);
                    Constants.restoreCount = 0;
                } else {
                    NetSession.stat(NetSession.statRestore, 1L, true);
                }

                // Restoring the id counter keeps new ids above every restored id.
                taskSeq = dis.readShort();

                for (int i = 0; i < length; i++) {
                    DownloadTask dt = new DownloadTask((byte) 0);
                    dt.url = dis.readUTF();
                    dt.referer = dis.readUTF();
                    dt.info = dis.readUTF();
                    dt.remoteName = dis.readUTF();
                    dt.id = dis.readShort();
                    dt.flags = dis.readByte();
                    dt.state = dis.readByte();
                    dt.fileName = dis.readUTF();
                    dt.directory = dis.readUTF();
                    dt.downloaded = dis.readInt();
                    dt.totalSize = dis.readInt();
                    v.addElement(dt);
                }
                // Post bodies come after all the fixed records, in the same order. Size 0 means
                // neither a body nor a content type was stored.
                for (int i = 0; i < length; i++) {
                    DownloadTask dt = (DownloadTask) v.elementAt(i);
                    int size = dis.readInt();
                    if (size > 0) {
                        dt.postData = null;
                        dt.postData = new byte[size];
                        dis.read(dt.postData);
                        dt.contentType = dis.readUTF();
                    }
                }

                // A stored type of 1 is ignored, so the task keeps the type given by the
                // constructor. saveTasks never writes type 1 in any case.
                for (int i = 0; i < v.size(); i++) {
                    DownloadTask dt = (DownloadTask) v.elementAt(i);
                    byte t = dis.readByte();
                    if (t != 1) {
                        dt.type = t;
                    }
                }
            } else if (Constants.restoreCount > 0) {
                NetSession.stat(NetSession.statEmptyRestore, 1L, true);
                Constants.restoreCount = 0;
            }
        } catch (Exception e) {
            // Errors are swallowed; the finally block closes both streams either way.
            return;
        } finally {
            StringUtil.closeInput(dis);
            StringUtil.closeInput(bais);
        }
    }

    /**
     * 保存下载任务
     */
    public static final void saveTasks(Vector v, boolean flush) {
        // Writes three passes over the list in a fixed order that loadTasks depends on. Netdisk
        // entries (type 1) are skipped in every pass, and a null list writes nothing.
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            if (v != null) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                // 网盘缓存的任务不保存
                int cacheSize = cachedTasks == null ? 0 : cachedTasks.size();

                // The count excludes the netdisk entries that are skipped below; it must equal the
                // number of records written, or loadTasks will misread the file.
                dos.writeByte(v.size() - cacheSize);
                dos.writeShort(taskSeq);

                // Null strings are stored as written by StringUtil.nonNull, so the record layout
                // never changes with missing fields.
                for (int i = 0; i < v.size(); i++) {
                    DownloadTask dt = (DownloadTask) v.elementAt(i);
                    if (dt.type != 1) {
                        dos.writeUTF(StringUtil.nonNull(dt.url));
                        dos.writeUTF(StringUtil.nonNull(dt.referer));
                        dos.writeUTF(StringUtil.nonNull(dt.info));
                        dos.writeUTF(StringUtil.nonNull(dt.remoteName));
                        dos.writeShort(dt.id);
                        dos.writeByte(dt.flags);
                        // Waiting (-1) and running (0) tasks are stored as state 1, so after a
                        // restart they show as stopped instead of running.
                        dos.writeByte(dt.state <= 0 ? 1 : dt.state);
                        dos.writeUTF(StringUtil.nonNull(dt.fileName));
                        dos.writeUTF(StringUtil.nonNull(dt.directory));
                        dos.writeInt(dt.downloaded);
                        dos.writeInt(dt.totalSize);
                    }
                }
                // A POST body is kept only when it is 2048 bytes or less. A larger body is stored
                // as size 0, and the restored task has no body.
                for (int i = 0; i < v.size(); i++) {
                    DownloadTask dt = (DownloadTask) v.elementAt(i);
                    if (dt.type != 1) {
                        int count = dt.postData != null && dt.postData.length <= 2048 ? dt.postData.length : 0;
                        dos.writeInt(count);
                        if (dt.postData != null && dt.postData.length > 0 && dt.postData.length <= 2048) {
                            dos.write(dt.postData);
                            dos.writeUTF(StringUtil.nonNull(dt.contentType));
                        }
                    }
                }

                // The type bytes come last so loadTasks can set them after every record exists.
                for (int i = 0; i < v.size(); i++) {
                    DownloadTask dt = (DownloadTask) v.elementAt(i);
                    if (dt.type != 1) {
                        dos.writeByte(dt.type);
                    }
                }

                // The flush argument is passed on unchanged to Constants.writeTaskData.
                Constants.writeTaskData(baos.toByteArray(), flush);
            }
        } catch (Exception e) {
            return;
        } finally {
            StringUtil.closeOutput(dos);
            StringUtil.closeOutput(baos);
        }
    }

    public final void rebuildPage(Page page) {
        // Always rebuilds with the downloading tab (1) open.
        buildPage(page, 1);
    }

    /**
     * An open page menu gets the key first, then an open popup menu. The softkeys are refreshed
     * even when neither handled the key.
     */
    public final boolean dispatchKey(int key, int event) {
        boolean flag = false;
        if (this.menu != null && this.menu.visible) {
            flag = this.menu.handleKey(key, event);
        } else if (app.popupMenu != null && app.popupMenu.visible) {
            flag = app.popupMenu.handleKey(key, event);
        }
        // 显示当前的菜单
        updateMenu();

        return flag;
    }

    /**
     * Key 8 acts only on event 2 and only when it matches AppContext.lastKey. When it handles
     * nothing it falls through into the default branch, which passes the key to the browser.
     */
    public final void handleCommand(int key, int event, int[] args) {
        switch (key) {
            case -2035:
            case 8: {
                if (8 == key) {
                    if (event != 2) {
                        break;
                    }
                    if (key != AppContext.lastKey) {
                        return;
                    }
                }
                boolean flag;
                // On a media row, key 8 plays the file instead of opening the item.
                if (8 == key && isMediaSelected()) {
                    playVideo();
                    flag = true;
                } else {
                    flag = false;
                    Page page = app.browser.currentPage();
                    byte[] pa = focusedItem();
                    if (pa != null) {
                        // Item types come from buildPage: 55 is a task row, 56 a tab header whose
                        // object holds the tab number, 60 a header item handled by Store.
                        switch (pa[0]) {
                            case 55:
                                showTaskMenu();
                                flag = true;
                                break;
                            case 56:
                                // Selecting a tab header changes to that tab, or collapses it when
                                // it is already open.
                                changeMode(((byte[]) resolveObject(focusedItem()))[0]);
                                flag = true;
                                break;
                            case 60: {
                                Object obj = resolveObject(pa);
                                AppContext.getInstance().getStore().handleItem(page, pa, obj);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Only a handled press returns here; an unhandled one falls through to the default
                // branch.
                if (flag) {
                    return;
                }
            }
            default:
                app.getBrowser().handleKey(key, event, args);
                updateMenu();
                break;
            // Opens the context menu for the selected task.
            case -2003:
                showTaskMenu();
                return;
            // Delete with no task selected just closes the menu and repaints the bar; otherwise it
            // runs the same path as menu command 13.
            case -8:
                if (!hasSelection()) {
                    app.hideMenu();
                    AppContext.getInstance().refreshBar(2359418);
                    app.updateDisplay();
                    return;
                }
                onCommand((byte) 13);
                return;
            // The right and left softkeys act on release (event 2) and map to soft keys 3 and 1.
            case -7:
                if (event == 2) {
                    onNavigate(app.softKey(3));
                    return;
                }
                break;
            case -6:
                if (event == 2) {
                    onNavigate(app.softKey(1));
                    return;
                }
                break;
        }
    }

    /**
     * Reads the file name through describeItem, so netdisk rows use remoteName and downloads use
     * fileName.
     */
    public final boolean isMediaSelected() {
        String fileName = describeItem(getSelectedTask())[3];
        return isMediaFile(fileName);
    }

    public final void updateMenu() {
        byte[] pa = focusedItem();

        // A middle softkey labelled with string 302 appears only on a netdisk row whose name ends
        // in .mp3, .3gp or .mp4; every other case clears it.
        if (pa != null && pa[0] == 55 && mode == 4) {
            String fileName = describeItem(getSelectedTask())[3];
            if (isMediaFile(fileName)) {
                // 多媒体文件显示播放按钮
                Transition transition = new Transition(Strings.get(302), (short) -1);
                app.setSoftKeys(app.softKey(1), transition, app.softKey(3));
                app.refreshBar(8);
            } else {
                app.setSoftKeys(app.softKey(1), null, app.softKey(3));
            }
        } else {
            app.setSoftKeys(app.softKey(1), null, app.softKey(3));
        }
        app.updateDisplay();
    }

    /**
     * Null when no page is shown; otherwise whatever the page reports as its focused item.
     */
    private byte[] focusedItem() {
        Page page = app.browser.currentPage();
        if (page == null) {
            return null;
        }
        return page.focusedItem();
    }

    private Object resolveObject(byte[] pa) {
        Page page = app.browser.currentPage();
        // The item's data area holds an int index into page.objects, which for task rows is an
        // int[]{task id}.
        int index = ByteReader.readInt(pa, Layout.dataOffset, 0);
        return page.objects.elementAt(index);
    }

    // 弹出所选任务的菜单
    public final void showTaskMenu() {
        // The menu follows the task kind: netdisk rows get menu 3, and only after the server
        // accepted the session (flag bit 1); saved pages get 2, finished downloads 1, and all
        // other downloads 0.
        DownloadTask selectedTask = getSelectedTask();
        if (selectedTask != null) {
            Page current = this.app.getBrowser().currentPage();
            if (selectedTask.type == 1) {
                if (StringUtil.hasFlag(flags, 1)) {
                    this.app.showMenu(this.menus[3], current);
                }
            } else {
                int index;
                if (selectedTask.type == 2) {
                    index = 2;
                } else if (selectedTask.state == 2) {
                    index = 1;
                } else {
                    index = 0;
                }
                this.app.showMenu(this.menus[index], current);
            }
            repaint();
        }
    }

    /**
     * Matches only the three suffixes shown, using StringUtil.endsWith for the comparison.
     */
    private static boolean isMediaFile(String fileName) {
        if (!StringUtil.endsWith(fileName, ".mp3") && !StringUtil.endsWith(fileName, ".3gp") && !StringUtil.endsWith(fileName, ".mp4")) {
            return false;
        }
        return true;
    }

    // 统计已完成的下载任务
    private static short countFinished() {
        // Counts only ordinary downloads (type 0) in state 2, and stores the result in the static
        // field as well as returning it.
        finishedCount = 0;
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            if (dt.state == 2 && dt.type == 0) {
                finishedCount++;
            }
        }
        return finishedCount;
    }

    /**
     * Rebuilds the whole list page from tasks: four tab headers in the order downloading,
     * downloaded, netdisk, saved. Only the tab equal to newMode gets its rows. head[0] tracks
     * which item receives the focus at the end.
     */
    private final void buildPage(Page page, int newMode) {
        try {
            countFinished();
            savedCount = 0;
            for (int i = 0; i < tasks.size(); i++) {
                if (((DownloadTask) tasks.elementAt(i)).type == 2) {
                    savedCount++;
                }
            }

            mode = (byte) newMode;

            page.hideBar(11);
            page.hideBar(9);
            page.hideBar(15);
            page.hideBar(25);
            // The counts feed the tab captions drawn by paintItem, so they are refreshed before
            // any item is added.
            page.options |= 8;
            page.setStyle(2);
            page.beginBody();

            ByteReader[] br = {page.items};
            int[] head = {-1};

            int pageWidth = AppContext.getInstance().getWidth();
            int tabHeight = Layout.tabHeight();

            byte[] tabs = {1, 2, 4, 3};

            for (int i = 0; i < tabs.length; i++) {
                PageItem headItem = new PageItem();
                headItem.set(60, 115, (byte) 16);
                page.addItem(headItem);
                Layout.addTabItem(page, 56, pageWidth, tabHeight, new byte[]{tabs[i]});
                // The first tab header gets the focus when it is the open tab, or, when all tabs
                // are collapsed, the tab that was just closed. This applies only when no row focus
                // was saved in focusIndex.
                if (focusIndex == -1 && (newMode == tabs[i] || newMode == 0 && previousMode == tabs[i]) && head[0] == -1) {
                    head[0] = page.items.count - 1;
                }

                if (newMode == tabs[i]) {
                    byte tab = tabs[i];
                    page.font = AppContext.font;
                    if (tasks != null) {
                        // On the netdisk tab, before the server has accepted the session, a text
                        // with a link to currentFile is shown instead of rows; with no currentFile
                        // nothing is shown.
                        if (tab == 4 && !StringUtil.hasFlag(flags, 1)) {
                            if (StringUtil.notEmpty(currentFile)) {
                                PageItem sub = new PageItem();
                                sub.set(0, Constants.colors[403], (byte) 17);
                                page.addItem(sub);
                                page.openParagraph();
                                page.addText(StringUtil.join2(Strings.get(694), " "));
                                page.beginLink(new StringBuffer().append("ext:wo:").append(currentFile).toString(), null);
                                page.addText(StringUtil.join3(Strings.get(695), "/", Strings.get(696)));
                                page.endLink();
                                page.addText(StringUtil.join2(" ", Strings.get(698)));
                                page.newLine();
                            }
                        } else {
                            int count = tasks.size();
                            int itemWidth = AppContext.getInstance().getWidth();
                            int added = 0;
                            for (int i1 = 0; i1 < count; i1++) {
                                DownloadTask dt = (DownloadTask) tasks.elementAt(i1);
                                if (dt == null) {
                                    continue;
                                }
                                // A row belongs to the open tab when: an ordinary download is
                                // unfinished on tab 1 or finished on tab 2; a netdisk task is on
                                // tab 4; a saved page is on tab 3. Types other than 0, 1 and 2
                                // never show.
                                if (dt.type == 0 && (tab == 1 && dt.state != 2 || tab == 2 && dt.state == 2)
                                        || dt.type == 1 && tab == 4 || dt.type == 2 && tab == 3) {
                                    // Finished rows are one and a half lines tall plus 4, and
                                    // others are two lines plus 12. With a 16-pixel font that is
                                    // 28 and 44 pixels.
                                    int itemSize = dt.state == 2
                                            ? (StringUtil.fontHeight(AppContext.font) * 3 + 8) / 2
                                            : (StringUtil.fontHeight(AppContext.font) << 1) + 12;
                                    PageItem sub = new PageItem();
                                    sub.set(60, 115, (byte) 16);
                                    sub.set(32, 1000, (byte) 9);
                                    sub.set(36, 29, (byte) 16);
                                    sub.set(28, Constants.colors[215], (byte) 17);
                                    page.addItem(sub);
                                    Layout.addListItem(page, 55, itemWidth, itemSize, new int[]{dt.id});
                                    added++;
                                }
                                // A row index saved in focusIndex (by deleteTask or
                                // refreshNetdiskPage) is restored when the rebuilt list reaches
                                // that position.
                                if (focusIndex != -1 && focusIndex == page.items.count - 1) {
                                    head[0] = focusIndex;
                                    focusIndex = -1;
                                }
                            }

                            // If the saved position is now past the end of the list, the focus
                            // falls back to the last row added.
                            if (focusIndex != -1 && head[0] == -1 && added > 0) {
                                head[0] = page.items.count - 1;
                            }

                            if (tab == 4 && StringUtil.notEmpty(playPath) && StringUtil.notEmpty(playUrl)) {
                                page.addBreak();
                                page.beginLink(new StringBuffer().append("ext:wo:").append(playPath).toString(), null);
                                page.addText(playUrl);
                                page.endLink();
                            }
                        }
                    }
                }
            }

            // An index that was never set, lies outside the items or points at an item that cannot
            // take focus falls back to item 0.
            if (head[0] == -1 || head[0] >= page.items.count
                    || !Page.isFocusable(Page.itemAt(page.items, head[0])[0])) {
                head[0] = 0;
            }

            focusIndex = -1;

            // The extra template section appears only when a template named "nlp_dlpage" is
            // loaded; "lp_download" is always appended.
            if (this.app.getTemplates().get("nlp_dlpage") != null) {
                PageItem headItem = new PageItem();
                headItem.set(60, 115, (byte) 16);
                page.addItem(headItem);
                Store.addLink(page, "ext:lp:92", null, Strings.get(474), 1);
                this.app.getStore().appendTemplate(page, "nlp_dlpage", this.app);
                page.newLine();
            }

            this.app.getStore().appendTemplate(page, "lp_download", this.app);
            page.endBody();
            page.setTitle(Strings.get(641));
            page.setUrl("ext:lp:lp_dw_manager");
            page.form.setFocus(br[0], head[0], 0);
        } catch (Exception e) {
        }
    }

    // 绘制页面条目
    public static final void paintItem(Painter g, Page page, byte[] pa, int[] bounds, Object obj) {
        switch (pa[0]) {
            case 55: {
                // Draws a task row in three layers: the progress fill, a status icon, then the
                // status, name, size and time texts from describeItem. Any exception ends the
                // drawing quietly, and the finally block restores the painter state.
                g.save();
                try {
                    int x = bounds[0];
                    int y = bounds[1];
                    int width = bounds[2];
                    int height = bounds[3] - 1;
                    int textY = y + 6;
                    int lineHeight = height - 12;
                    int halfHeight = lineHeight >> 1;

                    DownloadTask dt = findById(((int[]) obj)[0]);
                    if (dt != null) {
                        int[] colors = Constants.colors;
                        String[] texts = describeItem(dt);
                        long workedWidth = 0L;
                        int doneColor = colors[217];
                        int restColor = colors[213];

                        // 进度条长度
                        switch (dt.type) {
                            case 0:
                                // Both sizes are divided by 4 before scaling, and the divisor is
                                // floored at 1. With width 200, 500 of 1000 bytes gives 125 / 250,
                                // so 100 pixels are filled.
                                if (dt.state != 2 && dt.totalSize > 0) {
                                    int nSize = dt.downloaded >> 2;
                                    int fSize = dt.totalSize >> 2;
                                    if (fSize == 0) {
                                        fSize = 1;
                                    }
                                    workedWidth = (long) width * nSize / fSize;
                                }
                                break;
                            case 1:
                                // Netdisk progress is a percentage of the width; no bar is drawn
                                // for state 4.
                                if (dt.state != 4) {
                                    workedWidth = dt.progress * width / 100;
                                }
                                break;
                            default:
                                break;
                        }

                        if (workedWidth > 0L) {
                            g.setColor(doneColor);
                            g.fillRect(x, y, (int) workedWidth, height);
                        }
                        g.setColor(restColor);
                        g.fillRect(x + (int) workedWidth, y, width - (int) workedWidth, height);

                        // Downloads pick the icon from state + 1; netdisk tasks use icon 65 or 66
                        // depending on the expiry value; saved pages always use icon 28.
                        int index = dt.state + 1;
                        if (dt.type == 1) {
                            index = dt.getExpiry() == 0 ? 65 : 66;
                        }
                        if (dt.type == 2) {
                            index = 28;
                        }

                        Image image = Strings.icon(index);
                        if (image != null) {
                            int iconWidth = image.getWidth() + 2;
                            int y1 = image.getHeight() > height ? y : y + (height - image.getHeight() >> 1);
                            g.drawImage(image, AppContext.imageMode(), x + 2, y1, 20);
                            x += iconWidth;
                            width -= iconWidth;
                        }

                        int statusWidth = 0;
                        if (texts != null) {
                            statusWidth = StringUtil.textWidth(StringUtil.fontOf(g.getFont()), texts[0]);
                        }
                        // Reserves the status text width plus 12 pixels, so the file name is
                        // clipped before the status.
                        statusWidth += 12;

                        // 网盘任务状态文字颜色
                        int stateColor = colors[219];
                        if (dt.type == 1) {
                            // Only netdisk rows change the status colour, with related states
                            // sharing a colour (6 and 8, 7 and 10, 11 and 13).
                            switch (dt.state) {
                                case 4:
                                    stateColor = colors[399];
                                    break;
                                case 6:
                                case 8:
                                    stateColor = colors[398];
                                    break;
                                case 7:
                                case 10:
                                    stateColor = colors[401];
                                    break;
                                case 11:
                                case 13:
                                    stateColor = colors[400];
                                    break;
                                default:
                                    break;
                            }
                        }

                        g.setColor(stateColor);
                        g.setFont(AppContext.font);
                        g.drawText(texts[0], x, textY, width - 12, dt.state == 2 ? lineHeight : halfHeight, 3, 2);
                        g.setColor(colors[219]);

                        if (texts[3] != null) {
                            String fileName = texts[3];
                            int nameWidth = width - statusWidth - 4;
                            String keyword = "";
                            // The last five characters stay visible as the ellipsis keyword. For
                            // "video_file.mp4" the keyword is "...e.mp4"; names of five characters
                            // or fewer get an empty keyword.
                            if (fileName.length() > 5) {
                                keyword = StringUtil.join2("...", fileName.substring(fileName.length() - 5));
                            }
                            g.drawTextEllipsis(fileName, x + 4, textY, nameWidth,
                                    dt.state == 2 ? lineHeight : halfHeight, 1, 2, keyword, true, 0);
                        }

                        // Unfinished rows also draw the size line and the time text. A finished
                        // netdisk media file gets a play icon placed after its size text.
                        if (dt.state != 2) {
                            g.drawText(texts[1], x + 4, y, width - 4, height, 1, 3);
                            if (StringUtil.notEmpty(texts[2])) {
                                StringUtil.textWidth(StringUtil.fontOf(g.getFont()), texts[2]);
                                g.drawText(texts[2], x, y, width - 12, height, 3, 3);
                                if (dt.type == 1 && dt.state == 4 && isMediaFile(texts[3])) {
                                    int iconSize = StringUtil.fontHeight(AppContext.font) + 2;
                                    int sizeWidth = StringUtil.textWidth(StringUtil.fontOf(g.getFont()), texts[1]);
                                    g.setColor(colors[399]);
                                    g.drawPlayIcon(x + 4 + sizeWidth + 2, textY + iconSize, iconSize, iconSize);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    g.restore();
                }
                return;
            }
            case 56: {
                try {
                    // Draws a tab header: borders and gradient, the focus highlight, an icon and a
                    // title picked by tab - 1, the task count in brackets, and an expand or
                    // collapse symbol. Tab values must be 1 to 4, or the arrays go out of bounds.
                    int x = bounds[0];
                    int y = bounds[1];
                    int width = bounds[2];
                    int height = bounds[3];
                    g.saveClip();
                    g.setClip(x - g.translateX, y - 2, AppContext.getInstance().getWidth(), height + 2);

                    byte tab = ((byte[]) obj)[0];
                    int[] colors = Constants.colors;

                    g.setFont(AppContext.font);
                    // 绘制边框
                    g.setColor(colors[197]);
                    g.drawLine(x, y, x + width - 1, y);
                    g.fillGradient(colors, x, y + 1, width, height - 3, 198, 4);
                    g.setColor(colors[202]);
                    g.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
                    g.setColor(colors[203]);
                    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

                    int nameColor = Constants.colors[397];
                    if (page.isFocused(obj)) {
                        Layout.drawFocus(g, 0 - g.translateX, y - 4, AppContext.getInstance().getWidth(), height + 4);
                        nameColor = Constants.colors[326];
                    }
                    g.setColor(Constants.colors[267]);
                    g.fillSquare(x + 4, y + (height - 2 >> 1), 2, 2);

                    Image icon = Strings.icon((new int[]{5, 6, 26, 64})[tab - 1]);
                    int iconX = x + 10;
                    if (icon != null) {
                        int iconY = icon.getHeight() > height ? y : y + (height - icon.getHeight() >> 1);
                        g.drawImage(icon, AppContext.imageMode(), iconX, iconY, 20);
                    }

                    String title = Strings.get((new int[]{659, 660, 437, 671})[tab - 1]);
                    int cached = cachedTasks == null ? 0 : cachedTasks.size();
                    int[] counts = new int[4];
                    int size = tasks.size();
                    // Counts only tasks whose type is not 1, 2 or 3. For example, three downloads
                    // with one finished give the downloading tab [2] and the downloaded tab [1].
                    // The saved and netdisk tabs use savedCount and the cached list size.
                    for (int i = 0; i < tasks.size(); i++) {
                        switch (((DownloadTask) tasks.elementAt(i)).type) {
                            case 1:
                            case 2:
                            case 3:
                                size--;
                                break;
                            default:
                                break;
                        }
                    }
                    counts[0] = size - finishedCount;
                    counts[1] = finishedCount;
                    counts[2] = savedCount;
                    counts[3] = cached;

                    String caption = new StringBuffer().append(title).append("[").append(counts[tab - 1])
                            .append("]").toString();
                    int textX = iconX + (icon == null ? 0 : icon.getWidth()) + 4;
                    g.setColor(colors[196]);
                    g.drawText(caption, textX, y, width - (textX - x), height, 1, 2);

                    Image symbol;
                    // While a netdisk batch is in flight (flag 4) the netdisk tab shows image 67.
                    // Otherwise the symbol shows whether the tab is open, and a failure text
                    // appears after the caption when flag 16 is set.
                    if (mode == 4 && tab == 4 && StringUtil.hasFlag(flags, 4)) {
                        symbol = Constants.image(67);
                    } else {
                        symbol = Constants.image(mode != tab ? 36 : 34);
                        if (mode == 4 && tab == 4 && StringUtil.hasFlag(flags, 16)) {
                            String errmsg = new StringBuffer().append(Strings.get(697)).append("...").toString();
                            int w = textX + StringUtil.textWidth(AppContext.font, caption) + 10;
                            g.setColor(nameColor);
                            g.drawText(errmsg, w, y, width - (w - x) - (symbol.getWidth() + 20), height, 3, 2);
                        }
                    }
                    int symbolX = x + width - 4;
                    int symbolY = y + (height >> 1);
                    if (symbol != null) {
                        g.drawImageAt(symbol, symbolX, symbolY, 10);
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    g.restoreClip();
                }
                return;
            }
            case 60:
                AppContext.getInstance().getStore().paintItem(g, page, pa, bounds, obj);
                break;
            default:
                break;
        }
    }

    // 状态, 大小, 耗时, 文件名
    private static final String[] describeItem(DownloadTask t) {
        // A null task gives four null strings, which callers such as isMediaFile then receive.
        String[] strs = new String[4];

        if (t != null) {
            String status;
            if (t.type == 0) {
                switch (t.state) {
                    case -1:
                        status = Strings.get(646);
                        break;
                    case 0:
                        // speed is measured in bytes per millisecond by copyStream, which is about
                        // the kilobytes per second shown here.
                        status = new StringBuffer().append(t.speed).append("K/S").toString(); // 下载速度
                        break;
                    case 1:
                        status = Strings.get(647);
                        break;
                    case 2:
                        status = StringUtil.formatSize(t.totalSize);
                        break;
                    default:
                        status = Strings.get(648);
                        break;
                }
            } else if (t.type == 1) { // 网盘任务
                switch (t.state) {
                    case 4:
                        status = Strings.get(672);
                        break;
                    case 5:
                        status = new StringBuffer().append(Strings.get(673)).append("...").toString();
                        break;
                    case 6:
                        status = new StringBuffer().append(Strings.get(674)).append("...").toString();
                        break;
                    case 7: {
                        // In state 7 the status reads the type byte the server sent (stored by
                        // parseResponse in handle slot 1, index 3). Value 2 uses its own string;
                        // other values are shown in brackets.
                        byte b = ((byte[]) ((Object[]) t.handle)[1])[3];
                        status = b == 2 ? Strings.get(701)
                                : StringUtil.join4(Strings.get(675), "(", String.valueOf(b), ")");
                        break;
                    }
                    case 8:
                        status = new StringBuffer().append(Strings.get(700)).append("...").toString();
                        break;
                    case 9:
                        status = new StringBuffer().append(Strings.get(676)).append("...").toString();
                        break;
                    case 11:
                        status = new StringBuffer().append(Strings.get(678)).append("...").toString();
                        break;
                    case 12:
                        status = new StringBuffer().append(Strings.get(679)).append("...").toString();
                        break;
                    case 13:
                        status = new StringBuffer().append(Strings.get(680)).append("...").toString();
                        break;
                    default:
                        status = Strings.get(677);
                        break;
                }
            } else {
                status = "";
            }
            strs[0] = status;

            // 已下载/文件大小
            String size;
            // A running download shows "downloaded/total " when the total is known, and only
            // "downloaded " otherwise. Finished downloads and saved pages show no size.
            if (t.type == 0) {
                if (t.state != 2) {
                    size = new StringBuffer().append(StringUtil.formatSize(t.downloaded))
                            .append(t.totalSize > 0 ? "/" : "")
                            .append(t.totalSize > 0 ? StringUtil.formatSize(t.totalSize) : "")
                            .append(' ').toString();
                } else {
                    size = "";
                }
            } else if (t.type == 1) {
                // Netdisk rows show the larger of the local and server sizes, or string 699 when
                // both are zero or less.
                long max = Math.max(t.totalSize, t.sizeOnServer);
                String text = max <= 0L ? Strings.get(699) : StringUtil.formatSize(max);
                size = new StringBuffer().append(text).append(" ").toString();
            } else {
                size = "";
            }
            strs[1] = size;

            // 剩余时间
            int seconds = t.remainingSeconds;
            String time;
            if (t.type == 0) {
                // Remaining time appears only for running downloads with a known size and a screen
                // at least 240 pixels wide. For 3725 seconds: h = 1, m = 2, so "1h2min" (seconds
                // are dropped once hours are shown).
                if (t.state == 0 && AppContext.getInstance().getWidth() >= 240 && t.totalSize > 0) {
                    StringBuffer sb = new StringBuffer();
                    int h = seconds / 3600;
                    int m = seconds / 60 % 60;
                    int s = seconds % 3600 % 60;
                    if (h > 0) {
                        sb.append(h);
                        sb.append("h");
                        sb.append(m);
                        sb.append("min");
                    } else if (m > 0) {
                        sb.append(m);
                        sb.append("min");
                        sb.append(s);
                        sb.append("s");
                    } else if (s >= 0) {
                        sb.append(s);
                        sb.append("s");
                    }
                    time = sb.toString();
                } else {
                    time = "";
                }
            } else if (t.type == 1) {
                // State 6 picks the first matching branch over the fields returned by
                // StringUtil.splitTime, and a zero duration shows a placeholder pair.
                if (t.state == 6) {
                    if (seconds == 0) {
                        time = StringUtil.join4(Strings.get(699), " : ", Strings.get(699), " ");
                    } else {
                        int[] times = StringUtil.splitTime(seconds);
                        if (times[0] == -1) {
                            time = StringUtil.join3(Strings.get(682), " 99 ", Strings.get(685));
                        } else if (times[0] > 99) {
                            time = StringUtil.join5(Strings.get(682), " ", String.valueOf(times[0]), " ", Strings.get(685));
                        } else if (times[1] > 0 && times[1] <= 59) {
                            time = StringUtil.join5(Strings.get(683), " ", String.valueOf(times[1]), " ", Strings.get(685));
                        } else if (times[2] > 0 && times[2] <= 59) {
                            time = StringUtil.join5(Strings.get(683), " ", String.valueOf(times[2]), " ", Strings.get(686));
                        } else if (times[3] >= 0 && times[3] <= 59) {
                            time = StringUtil.join5(Strings.get(683), " ", String.valueOf(times[3]), " ", Strings.get(687));
                        } else {
                            time = "";
                        }
                    }
                } else if (t.state == 4) {
                    if (t.getExpiry() == 0) {
                        time = new StringBuffer().append(Strings.get(681)).append(" ").toString();
                    } else if (t.getExpiry() == 1) {
                        // The duration is read from the int stored in handle slot 0. The first
                        // non-zero field is shown, rounded up by the next field. For example,
                        // fields 2 and 5 give 2 + (5 + 23) / 24 = 3.
                        int[] times = StringUtil.splitTime(((int[]) ((Object[]) t.handle)[0])[0]);
                        if (times[0] > 0) {
                            time = StringUtil.join5(Strings.get(688), " ",
                                    String.valueOf(times[0] + (times[1] + 23) / 24), " ", Strings.get(684));
                        } else if (times[1] > 0) {
                            time = StringUtil.join5(Strings.get(688), " ",
                                    String.valueOf(times[1] + (times[2] + 59) / 60), " ", Strings.get(685));
                        } else {
                            time = StringUtil.join4(Strings.get(699), " : ", Strings.get(699), " ");
                        }
                    } else {
                        time = "";
                    }
                } else {
                    time = "";
                }
            } else {
                time = "";
            }
            strs[2] = time;

            // 文件名
            strs[3] = t.type != 0 && t.type != 2 ? t.type == 1 ? t.remoteName : null : t.fileName;
        }
        return strs;
    }

    // 搜索下载任务
    private static final DownloadTask findById(int id) {
        // Linear search over the shared list; the first task with that id wins, and null is
        // returned when none matches.
        int length = tasks.size();
        for (int i = 0; i < length; i++) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            if (dt.id == id) {
                return dt;
            }
        }
        return null;
    }

    private void changeMode(int newMode) {
        // Choosing the open tab again collapses all tabs (mode 0); the page is then rebuilt
        // through a new WorkerThread.
        previousMode = mode;
        mode = mode == newMode ? (byte) 0 : (byte) newMode;
        scheduleRefresh();
    }

    public final void onMenuEvent(int i) {
        // Only event 2 is handled; it returns to the downloading tab.
        if (i == 2) {
            changeMode(1);
        }
    }

    /**
     * 下载任务完成处理
     */
    public final synchronized void finishTask(DownloadTask dt) {
        try {
            // The session is released first, before the file is deleted or closed below.
            NetSession.release(dt);

            // deleteTask sets the session flags to 1 when a running download is deleted along with
            // its file. The partial file is removed here, after the session is released.
            if (dt != null && dt.handle != null && StringUtil.hasFlag(((NetSession) dt.handle).flags, 1)) {
                Opener.deleteFile(new StringBuffer().append(dt.directory).append(dt.fileName).toString());
            }
            if (dt.handle != null) {
                dt.handle = null;
            }

            // A finished download whose size was unknown (below 0) takes the real file length
            // before the file is closed.
            if (dt != null && dt.totalSize < 0 && dt.state == 2 && dt.file != null) {
                dt.totalSize = (int) dt.file.size();
            }
            if (dt.file != null) {
                dt.file.close();
                dt.file = null;
            }
            // Type 3 tasks never stay in the list. On failure they show string 52; on success
            // their in-memory buffer goes to onDownloadResult.
            if (dt.state != 2) { // 失败
                if (dt.type == 3) {
                    tasks.removeElement(dt);
                    WebClient.app.showToast(Strings.get(52));
                }
            } else if (dt.state == 2) { // 完成
                if (dt.type == 3) {
                    tasks.removeElement(dt);
                    onDownloadResult(dt.buffer.toByteArray(), null);
                } else if (isUctTask(dt)) {
                    openTask(dt);
                } else {
                    app.showAlert(Strings.get(624), false);
                }
            }
        } catch (Exception e) {
        } finally {
            // 分发等待中的任务
            dispatchTask(null);
            // Whatever happened above, the next waiting download is started, and the pause timer
            // stops if nothing is waiting or running.
            stopTimerIfIdle();
        }
        // Only completed tasks mark the state dirty and rebuild the page; type 3 completion also
        // clears app.netdiskBusy.
        if (dt.state == 2) {
            AppContext.setDirty(true);
            scheduleRefresh();
        }

        if (dt.type == 3) {
            app.netdiskBusy = false;
        }
    }

    private final void scheduleRefresh() {
        // Starts a new WorkerThread with code 3 for this manager on every call.
        new WorkerThread(3, this).start();
    }

    public final void refreshCurrent() {
        // Yields first, then rebuilds the page for the tab that is currently open.
        Thread.yield();
        updatePage(mode);
    }

    private final synchronized void updatePage(int newMode) {
        updatePageWith(newMode, true);
    }

    private final synchronized void updatePageWith(int newMode, boolean refresh) {
        // Builds a brand-new Page on every call and shows it. Nothing happens before the browser
        // exists.
        if (app.browser == null) {
            return;
        }

        Page page = Page.create();
        page.setListener(this);

        // Only a real refresh of the netdisk tab queues a list query. refreshNetdiskPage passes
        // false, so a redraw from inside the worker does not queue another query.
        if (newMode == 4 && refresh) {
            ensureWorker();
        }
        // Leaving the netdisk tab stops its 10-second refresh timer.
        if (newMode != 4) {
            stopTimer();
        }

        buildPage(page, newMode);
        app.browser.showPage(page);
        app.getBrowser().repaint();
    }

    public final void onNavigate(Transition trans) {
        if (trans == null) {
            return;
        }

        // The options softkey rebuilds the menu for the current focus before opening it; every
        // other transition goes to the browser.
        if (trans == menuCommand) {
            rebuildMenu();
            app.openMenu(menu);
            return;
        }
        app.getBrowser().navigate(trans);
    }

    private boolean hasSelection() {
        if (app.browser.currentPage().focus != -1 && getSelectedTask() != null) {
            return true;
        }
        return false;
    }

    public final DownloadTask getSelectedTask() {
        // A task is selected only when the focused item is a task row (type 55); its object holds
        // the task id, which is looked up in the shared list.
        Page page = app.browser.currentPage();
        if (page != null && page.focus != -1) {
            byte[] pa = focusedItem();
            if (!isTaskFocused()) {
                return null;
            }
            return findById(((int[]) resolveObject(pa))[0]);
        }
        return null;
    }

    public final void onCommand(byte command) {
        switch (command) {
            // Opens an input page pre-filled with the task's remoteName in a field named "fn".
            // onFileName reads that field back when the dialog is confirmed.
            case -99: {
                // 输入新文件名
                Page input = AppContext.newInputPage();
                input.setTitle(Strings.get(692));
                int fieldWidth = input.width - 12 - 8 - 4;
                String key = "fn";
                input.addTextField(key, key, getSelectedTask().remoteName, fieldWidth, AppContext.font);
                input.addBreak();
                AppContext.prepare(input);
                app.showDialog(input, new Transition(Strings.get(69), (short) -99),
                        new Transition(Strings.get(107), (short) 24), null);
                return;
            }
            case 1: {
                DownloadTask dt = getSelectedTask();
                if (dt == null) {
                    return;
                }
                // The details page lists URL, referer, local path, downloaded size and one
                // flag-dependent line. Each non-blank path or URL gets an "ext:cp:" link through
                // appendLink.
                if (dt.type == 0) {
                    // 任务详情
                    DownloadTask mySelectedTask = getSelectedTask();
                    if (mySelectedTask != null) {
                        Page createDocumentPage = Page.create();
                        createDocumentPage.font = AppContext.font;
                        createDocumentPage.flags |= 2;
                        createDocumentPage.owner = this;
                        createDocumentPage.setTitle(Strings.get(650));
                        createDocumentPage.beginBody();
                        createDocumentPage.openParagraph();
                        PageItem sub = new PageItem();
                        sub.set(0, 1602765, (byte) 17);
                        createDocumentPage.addItem(sub);

                        if (mySelectedTask.url != null && !StringUtil.isBlank(mySelectedTask.url)) {
                            createDocumentPage.beginLabel();
                            createDocumentPage.addText("URL:");
                            createDocumentPage.newLine();
                            createDocumentPage.addText(mySelectedTask.url);
                            appendLink(createDocumentPage, mySelectedTask.url);
                        }

                        createDocumentPage.addItem(sub);

                        if (mySelectedTask.referer != null && !StringUtil.isBlank(mySelectedTask.referer)) {
                            createDocumentPage.beginLabel();
                            createDocumentPage.addText("REF");
                            createDocumentPage.newLine();
                            createDocumentPage.addText(mySelectedTask.referer);
                            appendLink(createDocumentPage, mySelectedTask.referer);
                        }

                        createDocumentPage.addItem(sub);

                        createDocumentPage.beginLabel();
                        createDocumentPage.addText(StringUtil.join2(Strings.get(651), ":"));
                        createDocumentPage.newLine();
                        String path = StringUtil.join2(mySelectedTask.directory, mySelectedTask.fileName);
                        createDocumentPage.addText(path);
                        appendLink(createDocumentPage, path);

                        createDocumentPage.addItem(sub);

                        createDocumentPage.beginLabel();
                        createDocumentPage.addText(StringUtil.join2(Strings.get(652), ":"));
                        createDocumentPage.newLine();
                        createDocumentPage.addText(StringUtil.formatSize(mySelectedTask.downloaded));

                        createDocumentPage.addItem(sub);

                        createDocumentPage.beginLabel();
                        createDocumentPage.addText(StringUtil.join2(Strings.get(654), ":"));
                        createDocumentPage.newLine();
                        createDocumentPage.addText(Strings.get(StringUtil.hasFlag(mySelectedTask.flags, 1) ? 137 : 138));
                        createDocumentPage.newLine();

                        createDocumentPage.endBody();

                        app.openPage(createDocumentPage);
                    }
                    return;
                }
                if (dt.type == 1) {
                    return;
                }
                break;
            }
            case 2:
                this.app.openPanel((byte) 44);
                return;
            case 3: {
                if (!hasSelection()) {
                    return;
                }
                // 重命名
                DownloadTask dt = getSelectedTask();
                // Renaming is offered only for finished downloads. The TextBox title is the
                // directory, its text the current name, and its length limit comes from Config.
                if (dt != null && dt.state == 2) {
                    String name = StringUtil.nonNull(dt.fileName);
                    int maxSize = Config.getInstance().maxTextLength(2048);
                    TextBox box = new TextBox(StringUtil.nonNull(dt.directory), name, maxSize, TextField.ANY);
                    box.addCommand(openCommand);
                    box.addCommand(app.selectCommand);
                    box.addCommand(app.cancelCommand);
                    box.setCommandListener(this);
                    app.display.setCurrent(box);
                }
                return;
            }
            case 4: {
                DownloadTask task = getSelectedTask();
                // Passes the netdisk task's fields to "ext:add_dl/" so the file is added as an
                // ordinary download.
                app.loadUrl(AppContext.buildUrl("ext:add_dl/",
                        new String[]{task.url, task.referer, task.info, task.remoteName, null, null}));
                return;
            }
            case 5:
                lastActionTime = System.currentTimeMillis();
                // Queues the selected netdisk task with action 4 (remove on server) and shows
                // state 13 until the server answers.
                queueTask(null, (byte) 4, (byte) 13);
                return;
            case 6:
                lastActionTime = System.currentTimeMillis();
                // Queues action 5, a single-task query, and shows state 12.
                queueTask(null, (byte) 5, (byte) 12);
                return;
            case 10: {
                if (!hasSelection()) {
                    return;
                }
                DownloadTask task = getSelectedTask();
                boolean confirmed;
                // Confirmation is asked only for a waiting or running task that has a session and
                // whose flag bit 1 is clear. When the confirm call returns true, command 10 is
                // stored as pending and nothing else happens. Otherwise the download is stopped at
                // once.
                if (task.state != 0 && task.state != -1 || task.handle == null || StringUtil.hasFlag(task.flags, 1)
                        || !this.app.confirm(new String[]{Strings.get(625)}, (byte) -122)) {
                    confirmed = false;
                } else {
                    AppContext.setPendingCommand(new Byte((byte) 10));
                    confirmed = true;
                }
                if (confirmed) {
                    return;
                }
                this.app.cancelDownloads();
                stopSelected();
                return;
            }
            case 11: {
                if (!hasSelection()) {
                    return;
                }
                try {
                    DownloadTask t = getSelectedTask();
                    // Only stopped (1) or failed (3) tasks are set back to waiting; dispatchTask
                    // then starts them if a slot is free.
                    if (t != null && t.state == 1 || t.state == 3) {
                        setTaskState(t, (byte) -1);
                        dispatchTask(t);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 13:
                if (hasSelection()) {
                    DownloadTask dt = getSelectedTask();
                    if (dt != null) {
                        // An unfinished netdisk task is cancelled on the server without asking;
                        // every other task goes through the delete prompt.
                        if (dt.type == 1 && dt.state != 4) {
                            markTask(dt, false);
                            return;
                        }
                        showPrompt(-22);
                    }
                    return;
                }
                break;
            case 14:
                showPrompt(-21);
                return;
            case 16:
                this.app.openPanel((byte) 106);
                return;
            case 17:
                resumeAll();
                return;
            case 18:
                stopAll();
                return;
            case 19: {
                DownloadTask task = getSelectedTask();
                // An active download is stopped before its data is handed to the netdisk page, so
                // the two do not run at the same time.
                if (task.state == -1 || task.state == 0) {
                    stopSelected();
                    app.showToast(Strings.get(702));
                }
                app.loadUrl(StringUtil.join4("ext:wo:",
                        StringUtil.join6("ext:dl_by_netdisk:", task.url, "|", task.remoteName, "|", task.info),
                        "|", task.referer));
                return;
            }
            case 20:
                ensureWorker();
                return;
            case 32:
                if (!hasSelection()) {
                    return;
                }
                restartSelected();
                return;
            case 33: {
                if (!hasSelection()) {
                    return;
                }
                DownloadTask dt = getSelectedTask();
                // The source page opens only for tasks that are neither running nor waiting and
                // have a non-empty URL.
                if (dt != null && dt.state != 0 && dt.state != -1) {
                    if (!StringUtil.isEmpty(dt.url)) {
                        app.openLink(dt.url);
                    }
                    return;
                }
                return;
            }
            case 34:
                openTask(getSelectedTask());
                return;
            case 50:
                this.app.getBrowser().runAction(8);
                return;
            case 61:
                changeMode(2);
                return;
            case 62:
                changeMode(1);
                return;
            case 64:
                this.app.openPanel((byte) 12);
                return;
            case 65: {
                DownloadTask dt = getSelectedTask();
                openUrl(new StringBuffer().append(dt.directory).append(dt.fileName).toString(), null);
                return;
            }
            case 68: {
                DownloadTask task = getSelectedTask();
                Page page = Page.create();
                page.flags |= 2;
                Opener.showFile(page, task.directory, task.fileName);
                return;
            }
            case 99:
                this.app.hideMenu();
                break;
            case 106:
                playVideo();
                return;
            default:
                break;
        }
    }

    public final void commandAction(Command com, Displayable dis) {
        // Cancel restores the previous screen. Confirming with an empty name shows a failure;
        // otherwise the rename runs on a new WorkerThread with code 4, using pendingArgs.
        if (com == app.cancelCommand) {
            app.restoreDisplay();
            return;
        }
        if (com == openCommand) {
            String entered = ((TextBox) dis).getString();
            if (StringUtil.isEmpty(entered)) {
                app.showFailure();
                return;
            }
            DownloadTask t = getSelectedTask();
            String fullPath = new StringBuffer().append(t.directory).append(t.fileName).toString();
            pendingArgs = new Object[]{t, entered, fullPath};
            new WorkerThread(4, this).start();
            app.restoreDisplay();
            return;
        }
        app.commandAction(com, dis);
    }

    private static void appendLink(Page page, String url) {
        // Adds a small "ext:cp:" link after a value shown on the details page.
        page.addText("  ");
        page.beginLink(new StringBuffer().append("ext:cp:").append(url).toString(), null);
        page.addText(Strings.get(295));
        page.endLink();
    }

    public final void onPromptDone() {
        // The file is renamed on disk first; the task's fileName changes and the page refreshes
        // only when Opener.rename reports success.
        DownloadTask t = (DownloadTask) ((Object[]) pendingArgs)[0];
        String newName = (String) ((Object[]) pendingArgs)[1];
        if (Opener.rename((String) ((Object[]) pendingArgs)[2], newName)) {
            t.fileName = newName;
            scheduleRefresh();
            return;
        }
        app.showFailure();
    }

    private void showPrompt(int command) {
        // The dialog's confirm transition carries the command code (-22 or -21) and
        // Object[]{prompt page, this manager} for whatever handles it.
        Vector vector = new Vector();
        vector.addElement(new Object[]{Strings.get(649), "", new int[]{0}});
        Page prompt = Layout.createForm(Strings.get(64), vector, 5, -1);
        AppContext.getInstance().showDialog(prompt, new Transition(Strings.get(328), (byte) command, new Object[]{prompt, this}),
                new Transition(Strings.get(324), (short) 24), null);
    }

    public final void deleteAll(boolean del) {
        // Walks backwards so removals do not shift entries not yet visited. Tab 2 removes finished
        // entries that are not saved pages, tab 3 removes saved pages, and other tabs remove
        // nothing.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            if (mode == 2 && dt.state == 2 && dt.type != 2 || mode == 3 && dt.type == 2) {
                deleteTask(dt, del);
            }
        }
        AppContext.setDirty(true);
        scheduleRefresh();
    }

    public final void deleteSelected(boolean del) {
        DownloadTask dt = getSelectedTask();
        // Netdisk tasks are only marked for removal on the server; downloads and saved pages are
        // removed locally and the page is refreshed.
        if (dt.type != 0 && dt.type != 2) {
            if (dt.type == 1) {
                markTask(dt, del);
            }
        } else {
            deleteTask(dt, del);
            scheduleRefresh();
        }
        AppContext.setDirty(true);
    }

    private void deleteTask(DownloadTask dt, boolean del) {
        if (dt == null) {
            return;
        }
        // A running download's file is still open, so it is only flagged (session flags = 1) and
        // finishTask deletes it later. Otherwise the file is deleted now.
        if (del) {
            if (dt.state == 0) {
                ((NetSession) dt.handle).flags = 1;
            } else {
                Opener.deleteFile(new StringBuffer().append(dt.directory).append(dt.fileName).toString());
            }
        }
        // The current focus position is saved so buildPage can put the focus back on a nearby row.
        focusIndex = app.getBrowser().currentPage().focus;
        if (dt.state == 0) {
            stopSelected();
        }
        tasks.removeElement(dt);
        app.getBrowser().currentPage().form.setFocus(app.getBrowser().currentPage().items, -1, 2);
    }

    private void restartSelected() {
        try {
            DownloadTask dt = getSelectedTask();
            // Running or waiting tasks cannot be restarted. The loop checks up to five times, 200
            // ms apart, for the task to reach state 1, 2 or 3.
            if (dt == null || dt.state == 0 || dt.state == -1) {
                return;
            }

            int i = 0;
            while (i++ < 5) {
                // A restart resets the downloaded count. A finished task is also moved to the end
                // of the list and the downloading tab is opened, because it is no longer finished.
                if (dt != null && (dt.state == 1 || dt.state == 2 || dt.state == 3)) {
                    dt.downloaded = 0;
                    if (dt.state == 2) {
                        setTaskState(dt, (byte) -1);
                        tasks.removeElement(dt);
                        tasks.addElement(dt);
                        updatePage(1);
                    } else {
                        setTaskState(dt, (byte) -1);
                    }
                    dispatchTask(dt);
                    repaint();
                    return;
                }
                StringUtil.sleep(200L);
            }
        } catch (Exception e) {
        }
    }

    private void stopSelected() {
        // The list is saved right after stopping, so the stopped state survives a restart.
        stopTask(getSelectedTask());
        saveTasks(tasks, true);
    }

    private void stopTask(DownloadTask t) {
        if (t != null) {
            // A running task's file and session are closed, while its state stays at 0 until
            // finishTask runs. A waiting task changes directly to stopped (1).
            if (t.state == 0) {
                try {
                    if (t.file != null && !t.file.isClosed()) {
                        t.file.close();
                        t.file = null;
                    }
                    if (t.handle != null) {
                        ((NetSession) t.handle).cancel();
                    }
                } catch (Exception e) {
                }
            }
            if (t.state == -1) {
                setTaskState(t, (byte) 1);
            }
        }
    }

    private void stopAll() {
        // Stops every task in the list, then saves the list once.
        for (int i = 0; i < tasks.size(); i++) {
            stopTask((DownloadTask) tasks.elementAt(i));
        }
        repaint();
        saveTasks(tasks, true);
    }

    private void resumeAll() {
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask dtt = (DownloadTask) tasks.elementAt(i);
            // Each stopped or failed task is set to waiting and offered to dispatchTask, with a
            // 200 ms pause between tasks.
            if (dtt.state == 1 || dtt.state == 3) {
                dtt.state = -1;
                dispatchTask(dtt);
                StringUtil.sleep(200L);
            }
        }
        repaint();
    }

    public static DownloadTask addTask(String[] args, String folder, byte type) {
        // args holds url, referer, info, remote name, options (":lnk" sets flag bit 2), method,
        // body and headers. It needs at least six entries, and eight when the method is "post".
        DownloadTask dt = new DownloadTask((byte) 0);
        dt.id = ++taskSeq;
        dt.url = StringUtil.nonNull(args[0]);
        dt.referer = StringUtil.nonNull(args[1]);
        dt.info = StringUtil.nonNull(args[2]);
        dt.remoteName = StringUtil.nonNull(args[3]);
        dt.type = type;
        dt.fileName = FileStore.resolveName(folder, dt.remoteName, true, false, dt);
        // For ordinary downloads the target file is created empty if it does not already exist,
        // then closed again; startTask reopens it later.
        if (dt.type == 0) {
            dt.fileName = FileStore.resolveName(folder, dt.remoteName, true, false, dt);
            if (dt.file == null) {
                dt.file = FileStore.open(new StringBuffer().append(dt.directory).append(dt.fileName).toString(),
                        Connector.READ_WRITE);
            }
            if (!dt.file.exists()) {
                dt.file.create();
                dt.downloaded = 0;
            }
            dt.file.close();
            dt.file = null;
            dt.directory = StringUtil.nonNull(folder);
        }
        if (args[4] != null && args[4].indexOf(":lnk") != -1) {
            dt.flags = (byte) StringUtil.setFlag(dt.flags, 2);
        }
        // POST 请求
        if (StringUtil.notEmpty(args[5]) && StringUtil.equalsIgnoreCase(args[5], "post") && StringUtil.notEmpty(args[6])) {
            dt.flags = (byte) StringUtil.setFlag(dt.flags, 8);
            dt.postData = StringUtil.charsToBytes(args[6].toCharArray());
            String headers = args[7];
            if (StringUtil.notEmpty(headers)) {
                String key = "content-type:";
                int indexOf = headers.toLowerCase().indexOf(key);
                if (indexOf != -1) {
                    int end = headers.toLowerCase().indexOf("\r\n", indexOf);
                    dt.contentType = headers.substring(key.length() + indexOf, end > indexOf ? end : headers.length()).trim();
                }
            }
        }
        tasks.addElement(dt);
        return dt;
    }

    public final void startQueue() {
        // Saves the list before starting anything, so a new task is stored even if starting it
        // fails.
        NetSession.stat(NetSession.statStart, 1L, true);
        saveTasks(tasks, true);
        dispatchTask(null);
        updatePage(1);
    }

    private void startTask(DownloadTask dt) {
        // A running task is left alone. Type 3 tasks get no file, because their data is collected
        // in memory.
        if (dt.state == 0) {
            return;
        }
        if (dt.type != 3) {
            if (dt.file == null) {
                dt.file = FileStore.open(new StringBuffer().append(dt.directory).append(dt.fileName).toString(),
                        Connector.READ_WRITE);
            }
            if (!dt.file.exists()) {
                dt.file.create();
                dt.downloaded = 0;
            }
        }
        // The session object is kept in handle so stopTask can cancel it and finishTask can
        // release it.
        NetSession worker = new NetSession(app, app.getBrowser(), this, dt);
        dt.handle = worker;
        worker.start();
    }

    public final void copyStream(InputStream is, OutputStream os, DownloadTask dt, NetSession session) {
        // Copies the response into the task file and updates progress, speed and remaining time.
        // The read buffer is sized from a measured rate, and downloads can be blocked while the
        // app is paused in slow network mode. Any throwable is rethrown unchanged through rethrow.
        try {
            byte[] b = null;
            long finish = 0L;
            // Flipping the sign at the start asks for a new buffer. A later copy reuses the size
            // class measured before, and 0 keeps its first-time meaning.
            readPhase = (byte) -readPhase;
            long start = System.currentTimeMillis();
            int sum = 0;
            long currentTime = 0L;
            boolean pendingUpdate = true;
            while (true) {
                if (readPhase <= 0 || b == null) { // 同时开始的另一个下载可能已把 readPhase 翻回正数
                    // 按测得的速度选择缓冲区大小
                    try {
                        // Phase 0 or -2 allocates 64 KiB and -3 allocates 128 KiB, then the phase
                        // is made positive so the buffer is kept. If the allocation failed, or the
                        // phase is -1, a 40 KiB buffer is used and the phase becomes 1.
                        if (readPhase != -2 && readPhase != 0) {
                            if (readPhase == -3) {
                                b = new byte[131072];
                                readPhase = (byte) -readPhase;
                            }
                        } else {
                            b = new byte[65536];
                            readPhase = (byte) -readPhase;
                        }
                    } catch (Throwable e) {
                    }
                    if (b == null || readPhase == -1) {
                        b = new byte[40960];
                        readPhase = 1;
                    }
                    finish = System.currentTimeMillis();
                }

                // In slow network mode a fresh buffer is allocated every pass: 10 KiB after
                // waiting out a pause, 40 KiB otherwise. While paused, the download blocks inside
                // dt's lock until notifyWaiters wakes it.
                if (Constants.netMode == Constants.slowMode) {
                    int size;
                    if (app.isPaused()) {
                        if (refreshTimer == null) {
                            refreshTimer = new Timer();
                            refreshTimer.schedule(new TickTask(6, this), 0L, 500L);
                        }
                        synchronized (dt) {
                            waitingTasks.addElement(dt);
                            try {
                                lastWaitMillis = System.currentTimeMillis(); // 任务等待开始时间
                                dt.wait();
                            } catch (InterruptedException e) {
                            }
                            size = 10240;
                        }
                    } else {
                        size = 40960;
                    }
                    b = new byte[size];
                }

                int len = is.read(b);
                // Stops at end of stream or as soon as the session stops; bytes already written
                // stay in the file.
                if (len == -1 || !session.isRunning()) {
                    break;
                }

                // The first read after a phase-0 start measures the rate in bytes per millisecond.
                // Under 33 chooses 40 KiB, under 65 chooses 64 KiB, and anything faster chooses
                // 128 KiB. For example, 65536 bytes in 500 ms is 131, so 128 KiB.
                if (readPhase == 0) {
                    finish = Math.max(System.currentTimeMillis() - finish, 1L);
                    int rate = (int) (len / finish);
                    if (rate < 33) {
                        readPhase = -1;
                    } else if (rate < 65) {
                        readPhase = -2;
                    } else {
                        readPhase = -3;
                    }
                }

                NetSession.stat(NetSession.statDownloadBytes, len, false);
                os.write(b, 0, len);
                dt.downloaded += len;
                dt.sessionBytes += len;
                sum += len;
                long interval = (currentTime = System.currentTimeMillis()) - start;
                // 更新速度
                if (interval > 300L) {
                    dt.speed = sum / (int) interval;
                    long lastSpeed = NetSession.getStat(NetSession.statDownloadSpeed);
                    long currentSpeed = lastSpeed > 0L ? (lastSpeed + totalSpeed()) / 2L : totalSpeed();
                    NetSession.stat(NetSession.statDownloadSpeed, currentSpeed, false);
                    start += interval;
                    sum = 0;
                    // Remaining time is the bytes left divided by speed × 1000. For example,
                    // 1,000,000 bytes left at speed 50 gives 20 seconds.
                    if (dt.totalSize > 0 && dt.downloaded > 0 && dt.speed > 0) {
                        dt.remainingSeconds = (dt.totalSize - dt.downloaded) / (dt.speed * 1000);
                    }
                    int bps = (int) (dt.sessionBytes / (currentTime - dt.startTime));
                    // The window speed is replaced by the session average when it is below that
                    // average, or more than twice the buffer size in KiB above it. With a 40 KiB
                    // buffer the allowed margin is 80.
                    if (dt.speed < bps || dt.speed > bps + (b.length << 1 >> 10)) {
                        dt.speed = bps;
                    }
                    if (dt.type != 3) {
                        repaint();
                    }
                    pendingUpdate = false;
                }

                // 大文件下载过慢时提示一次
                long period = System.currentTimeMillis() - dt.startTime;
                boolean tooSlow;
                // The slow hint appears at most once per run (flag 32) and only while hintCount is
                // below 5. It needs a file of at least 10 MiB, 30 seconds of downloading and a
                // speed under 50. createTask sets hintCount to 5, which stops the hint.
                if (period >= 30000L && !StringUtil.hasFlag(flags, 32) && Constants.hintCount < 5
                        && dt.totalSize >= 10485760 && dt.speed < 50) {
                    flags = (byte) StringUtil.setFlag(flags, 32);
                    Constants.hintCount++;
                    app.showToast(Strings.get(703));
                    Constants.save();
                    tooSlow = true;
                } else {
                    tooSlow = false;
                }
                if (tooSlow) {
                    pendingUpdate = true;
                }
            }
            // If the speed was not refreshed since the last hint or the start, it is set to the
            // session average before the final repaint.
            if (pendingUpdate) {
                dt.speed = (int) (dt.sessionBytes / (currentTime - dt.startTime));
                repaint();
            }
        } catch (Throwable t) {
            throw DownloadTaskManager.<RuntimeException>rethrow(t);
        }
    }

    // 唤醒等待中的下载
    public static void notifyWaiters() {
        // Waiters are released only while some download is waiting or running; otherwise they stay
        // parked.
        if (!hasActiveTask()) {
            return;
        }
        // 逐个唤醒并移出; 下载线程在 dt 的锁内加入并等待, 不会错过唤醒
        while (waitingTasks.size() > 0) {
            DownloadTask dt = (DownloadTask) waitingTasks.elementAt(0);
            synchronized (dt) {
                lastWaitMillis = 0L;
                dt.notify();
                waitingTasks.removeElement(dt);
            }
        }
    }

    private void stopTimerIfIdle() {
        // 无进行中的下载时停止定时器
        if (!hasActiveTask()) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    private static boolean hasActiveTask() {
        boolean hasActiveTask = false;
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            // Only ordinary downloads (type 0) in the waiting (-1) or running (0) state count as
            // active.
            if (dt.type == 0 && (dt.state == -1 || dt.state == 0)) {
                hasActiveTask = true;
                break;
            }
        }
        return hasActiveTask;
    }

    private static long totalSpeed() {
        int len = tasks.size();
        int speed = 0;
        for (int i = 0; i < len; i++) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            // Adds up the speed of every running task, whatever its type.
            if (dt.state == 0) {
                speed += dt.speed;
            }
        }
        return speed;
    }

    public final void repaint() {
        // Repaints only when this manager's browser is the app's current browser. The version bump
        // makes the page count as changed.
        if (app.getBrowser() == AppContext.getInstance().browser) {
            app.getBrowser().currentPage().version++;
            app.getBrowser().repaint();
        }
    }

    private final void rebuildMenu() {
        // The menu object is reused and cleared each time. Task rows get the actions for the open
        // tab; any other focus gets only the two general entries.
        if (menu == null) {
            menu = new Menu(-122);
        } else {
            menu.clear();
        }

        byte[] pa = focusedItem();
        if (pa != null && pa[0] == 55) {
            switch (mode) {
                case 1: {
                    menu.addAction(Strings.get(642), 10);
                    menu.addAction(Strings.get(643), 11);
                    menu.addAction(Strings.get(650), 1);
                    menu.addAction(Strings.get(645), 13);
                    menu.addAction(Strings.get(671), 19);
                    Menu tabs = menu.addSubMenu(Strings.get(644), 0);
                    tabs.addAction(Strings.get(663), 32);
                    tabs.addAction(Strings.get(664), 33);
                    menu.addAction(Strings.get(661), 17);
                    menu.addAction(Strings.get(662), 18);
                    return;
                }
                case 2: {
                    menu.addItem(Strings.get(668), 34);
                    menu.addItem(Strings.get(593), 3);
                    menu.addItem(Strings.get(650), 1);
                    menu.addItem(Strings.get(645), 13);
                    Menu tabs2 = menu.addSubMenu(Strings.get(644), 0);
                    tabs2.addAction(Strings.get(663), 32);
                    tabs2.addAction(Strings.get(664), 33);
                    menu.addItem(Strings.get(655), 14);
                    return;
                }
                case 3:
                    menu.addItem(Strings.get(588), 65);
                    menu.addItem(Strings.get(593), 3);
                    menu.addItem(Strings.get(594), 68);
                    menu.addItem(Strings.get(645), 13);
                    menu.addItem(Strings.get(655), 14);
                    break;
                case 4:
                    menu.addItem(Strings.get(302), 106);
                    menu.addItem(Strings.get(303), 4);
                    menu.addItem(Strings.get(693), 5);
                    menu.addItem(Strings.get(690), 20);
                    menu.addItem(Strings.get(689), 6);
                    menu.addItem(Strings.get(691), -99);
                    menu.addItem(Strings.get(645), 13);
                    return;
                default:
                    break;
            }
            return;
        }
        menu.addItem(Strings.get(658), 16);
        menu.addItem(Strings.get(653), 2);
    }

    public static long parseTaskId(String incoming) {
        // Returns the number after the first '/'. "abc/42" gives 42; null gives 0; no slash, a
        // trailing slash or a non-number gives -1.
        if (incoming == null) {
            return 0L;
        }
        long ret = -1L;
        try {
            int pos = incoming.indexOf('/');
            if (pos != -1 && pos != incoming.length() - 1) {
                ret = Long.parseLong(incoming.substring(pos + 1, incoming.length()));
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static String extractFileName(String httpHeader) {
        // Needs "attachment" and "filename=" anywhere in the header; one quote character is
        // removed from each end of the value. `attachment; filename="a.zip"` gives a.zip, an empty
        // header gives "", and no match gives null.
        if (StringUtil.isEmpty(httpHeader)) {
            return "";
        }
        String result = null;
        String cd = httpHeader.toLowerCase();
        int start;
        if (cd.indexOf("attachment") != -1 && (start = cd.indexOf("filename=")) != -1) {
            StringBuffer temp = new StringBuffer(httpHeader.substring(start + 9, httpHeader.length()).trim());
            if (temp.length() > 0 && (temp.charAt(0) == '"' || temp.charAt(0) == '\'')) {
                temp.deleteCharAt(0);
            }
            if (temp.length() > 0 && (temp.charAt(temp.length() - 1) == '"' || temp.charAt(temp.length() - 1) == '\'')) {
                temp.deleteCharAt(temp.length() - 1);
            }
            result = temp.toString();
            temp.setLength(0);
        }
        return result;
    }

    public static void renameTask(DownloadTask dt, String newName) {
        // A name equal to the current one does nothing. Otherwise up to two attempts are made, and
        // a failed attempt removes newName before retrying.
        if (dt == null || dt.fileName.equals(newName)) {
            return;
        }
        int repeats = 0;
        while (++repeats <= 2) {
            try {
                String newFileName = FileStore.resolveName(dt.directory, newName, false, true, null);
                // A resolved name with this prefix means no usable name was produced, so the task
                // keeps its old name.
                if (newFileName.startsWith("unknow_file_")) {
                    return;
                }
                if (dt.file != null) {
                    dt.file.rename(newFileName);
                }
                dt.fileName = newFileName;
                if (!dt.file.exists()) {
                    dt.file.create();
                }
                return;
            } catch (Exception e) {
                FileStore.remove(newName);
            }
        }
    }

    public static boolean hasPending() {
        // True when any task of any type is running (state 0).
        for (int i = 0; i < tasks.size(); i++) {
            if (((DownloadTask) tasks.elementAt(i)).state == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加入待上传文件, 返回上传地址
     */
    public final String addUploadPart(String path) {
        if (path != null && path.length() > 0) {
            state = 1;
        }
        String v = new StringBuffer().append(Long.toString(System.currentTimeMillis())).append(pendingParts.size())
                .toString();
        String[] part = new String[2];
        part[0] = v;
        part[1] = path;
        pendingParts.addElement(part);
        StringBuffer buffer = new StringBuffer(20);
        buffer.append("file|upload://");
        buffer.append(userSn).append(':');
        buffer.append(v).append(':');
        buffer.append('0');
        return buffer.toString();
    }

    public final void saveBytes(String parent, String fileName, byte[] data) {
        FileStore ifs = null;
        OutputStream os = null;
        try {
            // A file name starting with "/" is rejected and reported as a save error. An existing
            // file is never overwritten; it gets toast 618 instead.
            if (fileName.startsWith("/")) {
                throw new Exception(Strings.get(617));
            }
            String url = new StringBuffer().append(parent).append(fileName).toString();
            ifs = FileStore.open(url, Connector.READ_WRITE);
            if (!ifs.exists()) {
                ifs.create();
                os = ifs.openOutput();
                os.write(data);
                os.close();
                ifs.close();
                super.app.showToast(Strings.get(75));
                super.app.refreshFiles();
                return;
            }
            super.app.showToast(Strings.get(618));
        } catch (Exception e) {
            super.app.showSaveError();
        } finally {
            StringUtil.closeOutput(os);
            StringUtil.closeFile(ifs);
        }
    }

    /**
     * 保存页面数据
     */
    public final void saveData(String parent, String fileName, Page page) {
        // Writes the page through a ChunkedOutputStream, calls finish, then records it as a
        // saved-page entry (type 2) with size 0. As in saveBytes, an existing file is left alone.
        FileStore ifs = null;
        OutputStream out = null;
        DataOutputStream dos = null;
        ChunkedOutputStream cout = null;

        try {
            ifs = FileStore.open(new StringBuffer().append(parent).append(fileName.trim()).toString(), Connector.READ_WRITE);
            if (!ifs.exists()) {
                ifs.create();
                super.app.refreshFiles();
                out = ifs.openOutput();
                cout = new ChunkedOutputStream(out);
                dos = new DataOutputStream(cout);
                page.writeTo(dos);
                cout.finish();

                DownloadTaskManager.instance.addSubmission(parent, fileName, 0, (byte) 2);

                // Raised here so the saved tab caption is right before buildPage counts again.
                savedCount++;

                super.app.showToast(Strings.get(639));
            } else {
                super.app.showToast(Strings.get(618));
            }
        } catch (Exception e) {
            super.app.showSaveError();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (cout != null) {
                try {
                    cout.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (ifs != null) {
                try {
                    ifs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void setTaskState(DownloadTask t, byte state) {
        t.state = state;
        // A finished task moves to the front. Finished ordinary downloads beyond 50 are then
        // removed from the tail, never index 0; with 52 finished, the two nearest the tail are
        // removed.
        if (t.state == 2) {
            // 已完成的移到队首, 超过50个时从队尾删除最早完成的下载
            tasks.removeElement(t);
            tasks.insertElementAt(t, 0);
            int sz = countFinished();
            for (int i = tasks.size() - 1; sz > 50 && i > 0; i--) {
                DownloadTask old = (DownloadTask) tasks.elementAt(i);
                if (old.state == 2 && old.type == 0) {
                    tasks.removeElementAt(i);
                    sz--;
                }
            }
        }
        // Type 3 tasks never trigger a repaint, since they have no row in the list.
        if (t.type != 3) {
            repaint();
        }
    }

    // 同时最多运行两个下载
    private synchronized void dispatchTask(DownloadTask task) {
        // Allows at most two ordinary downloads at once: it counts running tasks (type 3 excluded)
        // and returns as soon as two are found. The first two waiting indices are noted on the
        // way.
        int running = 0;
        int[] waiting = new int[2];
        for (int i = 0; i < 2; i++) {
            waiting[i] = -1;
        }
        int found = 0;
        DownloadTask dt = null;
        for (int i = 0; i < tasks.size(); i++) {
            if ((dt = (DownloadTask) tasks.elementAt(i)).state == 0 && dt.type != 3) {
                running++;
            } else if (dt.state == -1 && found < 2) {
                waiting[found++] = i;
            }
            if (running >= 2) {
                return;
            }
        }
        // A given task is started only if it is waiting. Otherwise the free slots are filled from
        // the noted waiting tasks; with one running and waiting indices [4, 7], only index 4
        // starts.
        if (task != null) {
            if (task.state == -1) {
                try {
                    startTask(task);
                    return;
                } catch (Exception e) {
                    // A task whose start throws is marked failed (3), which makes it eligible for
                    // resume.
                    task.state = 3;
                    return;
                }
            }
        } else {
            for (int i = 0; i < 2 - running; i++) {
                try {
                    if (waiting[i] >= 0 && (dt = (DownloadTask) tasks.elementAt(waiting[i])).state == -1) {
                        startTask((DownloadTask) tasks.elementAt(waiting[i]));
                    }
                } catch (Exception e) {
                    dt.state = 3;
                }
                dt = null;
            }
        }
    }

    public static String nameOf(DownloadTask task) {
        // A null task gives an empty string instead of null.
        if (task == null) {
            return "";
        }
        return task.fileName;
    }

    public final String currentName() {
        DownloadTask dt = getSelectedTask();
        if (dt == null) {
            return "";
        }
        return dt.fileName;
    }

    public final boolean isUctTask(DownloadTask dt) {
        // A null argument means the selected task; false when neither exists.
        if (dt == null) {
            dt = getSelectedTask();
        }
        if (dt == null) {
            return false;
        }
        return isUctFile(dt.fileName);
    }

    public static boolean isUctFile(String url) {
        if (url == null) {
            return false;
        }
        // Compares the extension in lower case, so ".UCT" also matches.
        String ext = FileStore.extension(url);
        if (StringUtil.notEmpty(ext) && ext.toLowerCase().equals(".uct")) {
            return true;
        }
        return false;
    }

    private void onDownloadResult(byte[] b, String url) {
        int message;
        // A result of 0 or more is taken as an installed app to launch, with toast 51; a negative
        // result gives toast 52.
        int result = Constants.installApp(b, url);
        if (result >= 0) {
            app.launchApp(result);
            message = 51;
        } else {
            message = 52;
        }
        WebClient.app.showToast(Strings.get(message));
    }

    public static byte[] readFileBytes(String url) {
        FileStore ifs = null;
        InputStream is = null;
        byte[] b = null;
        try {
            // Returns null when the file is larger than Config's maximum or on any error, and the
            // file is always closed.
            ifs = FileStore.open(url, Connector.READ_WRITE);
            if (ifs.size() > Config.getInstance().maxFileSize()) {
                return null;
            }
            is = ifs.openInput();
            b = StringUtil.readAll(is, -1, 2048);
        } catch (Exception e) {
        } finally {
            StringUtil.closeInput(is);
            StringUtil.closeFile(ifs);
        }
        return b;
    }

    public final void openTask(DownloadTask dt) {
        if (dt == null) {
            return;
        }
        openUrl(new StringBuffer().append(dt.directory).append(dt.fileName).toString(), null);
    }

    public final void openUrl(String url, Opener opener) {
        // Chooses the handler by type in this order: .uct install, .uhtml local page, image
        // viewer, platform content handler. A file matching none of these is not opened.
        if (StringUtil.isEmpty(url)) {
            return;
        }

        if (isUctFile(url)) {
            onDownloadResult(readFileBytes(url), url);
            return;
        }
        if (FileStore.extension(url).equals(".uhtml")) {
            if (opener != null) {
                opener.close();
            }
            app.openLocalPage(url);
            return;
        }
        // An image is shown through the given opener when there is one; otherwise it is loaded
        // into a new Layout view with its own back command.
        if (isImageFile(url)) {
            if (opener != null) {
                opener.show((byte) 0);
                return;
            }
            Layout layout = new Layout(app);
            byte[] b = readFileBytes(url);
            app.loadImage(layout, b, url);
            layout.backCommand = new Transition(Strings.get(434), (short) 24);
            layout.app = null;
            app.showView(layout, null, null);
            return;
        }
        if (Config.hasContentHandler()) {
            if (Config.useInvoke()) {
                ZUCContentHandler.invoke(url);
                return;
            }
            if (Config.useHandle()) {
                ZUCContentHandler.handle(url);
            }
        }
    }

    public static boolean isImageFile(String url) {
        // JPEG names count as images only when Config.supportsJpeg is true; png, gif and bmp
        // always count.
        String ext = FileStore.extension(url);
        if (!StringUtil.endsWith(ext, "png") && !StringUtil.endsWith(ext, "gif") && !StringUtil.endsWith(ext, "bmp")
                && (!StringUtil.endsWith(ext, "jpg") && !StringUtil.endsWith(ext, "jpeg") || !Config.supportsJpeg())) {
            return false;
        }
        return true;
    }

    public final boolean isTaskFocused() {
        byte[] pa = focusedItem();
        if (pa != null && pa[0] == 55) {
            return true;
        }
        return false;
    }

    public static boolean hasTaskOfType(int mode) {
        // Tab 3 looks for saved pages; tabs 1 and 2 look for any non-saved task that is unfinished
        // or finished respectively.
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (mode == 3) {
                if (task != null && task.type == 2) {
                    return true;
                }
            } else if (task != null && task.type != 2
                    && (mode == 1 && task.state != 2 || mode == 2 && task.state == 2)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFlagSet() {
        return StringUtil.hasFlag(flags, 1);
    }

    // 新建网盘下载任务
    public final void createTask(String incoming) {
        // Starts the queues and the worker if needed. It then reads the fields after
        // "ext:dwo_new:", split on "|": expiry, URL, name, size, info, referer. The URL, info and
        // referer are URL-decoded.
        initQueues();
        lastActionTime = System.currentTimeMillis();

        DownloadTask task = new DownloadTask();
        task.id = ++taskSeq;
        String[] arr = StringUtil.split(incoming.substring(incoming.indexOf("ext:dwo_new:") + "ext:dwo_new:".length()), "|");
        task.setExpiry(StringUtil.parseInt(arr[0]));
        task.url = decodeUtf8(arr[1]);
        task.remoteName = arr[2];
        task.totalSize = StringUtil.parseInt(arr[3]);
        task.info = decodeUtf8(arr[4]);
        task.referer = decodeUtf8(arr[5]);
        task.type = 1;

        // The new task goes into doneTasks (waiting for the server), the cached list and the front
        // of tasks, then is queued as a create request (action 2) in state 9.
        doneTasks.addElement(task);
        cachedTasks.addElement(task);
        tasks.insertElementAt(task, 0);
        queueTask(task, (byte) 2, (byte) 9);

        Constants.hintCount = 5;
        Constants.save();
    }

    private static String decodeUtf8(String url) {
        try {
            // Returns the input unchanged when decoding fails.
            return StringUtil.urlDecode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    private void markTask(DownloadTask dt, boolean del) {
        // Stores the delete-local-copy choice in byte 2 of the handle's request bytes, then queues
        // the task as a finish request (action 3) in state 11.
        lastActionTime = System.currentTimeMillis();
        if (dt == null) {
            return;
        }
        ((byte[]) ((Object[]) dt.handle)[1])[2] = (byte) (del ? 1 : 0);
        queueTask(null, (byte) 3, (byte) 11);
    }

    private void ensureWorker() {
        // A list query (action 1, state 5) is queued for a fresh placeholder task only when
        // nothing else is waiting, so refreshes do not pile up.
        initQueues();
        if (taskQueue.size() == 0) {
            DownloadTask dt = new DownloadTask();
            dt.id = ++taskSeq;
            queueTask(dt, (byte) 1, (byte) 5);
        }
    }

    private void queueTask(DownloadTask dt, byte action, byte state) {
        // A null task means the selected row. The action code goes in byte 0 of the byte[] held in
        // handle slot 1, which toProtocolEntry reads back.
        DownloadTask t = dt == null ? getSelectedTask() : dt;
        ((byte[]) ((Object[]) t.handle)[1])[0] = action;
        t.state = state;
        synchronized (taskQueue) {
            taskQueue.addElement(t);
            taskQueue.notifyAll();
        }
    }

    /**
     * 执行网盘任务: 批量提交请求, 最多重试三次
     */
    public final void runWorker() {
        // Keeps looping while flag bit 2 is set. When it is cleared, the thread drops the netdisk
        // rows and the list state and returns.
        while (true) {
            if (StringUtil.hasFlag(flags, 2)) {
                boolean stopped = false;
                try {
                    int size;
                    synchronized (taskQueue) {
                        // Blocks until queueTask adds an entry. The batch size is taken inside the
                        // lock, and later additions wait for the next round.
                        if (taskQueue.size() == 0) {
                            taskQueue.wait();
                        }
                        size = taskQueue.size();
                    }
                    if (!StringUtil.hasFlag(flags, 2)) {
                        stopped = true;
                    } else {
                        flags = (byte) StringUtil.setFlag(flags, 4);
                        refreshNetdiskPage();
                        byte attempt = 0;
                        HttpConnection connection = null;
                        OutputStream os = null;
                        DecodeStream cin = null;
                        DataInputStream dis = null;
                        // One request body is built for the first ten entries at most and reused
                        // for every attempt, so each entry's retry count goes up once per batch.
                        int length = size > 10 ? 10 : size; // 每次最多10个
                        byte[] buffer = buildRequestBody(length);
                        while (attempt < 3) {
                            boolean done = false;
                            try {
                                String[] hostAndPath = StringUtil.splitHost(Store.serverUrl);
                                connection = NetSession.openConnection("http://", hostAndPath[0], hostAndPath[1]);
                                connection.setRequestMethod(HttpConnection.POST);
                                connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                                os = connection.openOutputStream();
                                os.write(buffer);
                                int statusCode = connection.getResponseCode();
                                String contentType = connection.getHeaderField("Content-Type");
                                // Only HTTP 200 with the content type exactly
                                // "application/octet-stream" is parsed; anything else, or an
                                // exception, uses up one of three attempts.
                                if (statusCode != HttpConnection.HTTP_OK || !"application/octet-stream".equals(contentType)) {
                                    attempt++;
                                } else {
                                    cin = NetSession.openInput(connection, new int[1]);
                                    dis = new DataInputStream(cin);
                                    parseResponse(dis);
                                    done = true;
                                }
                            } catch (Exception e) {
                                attempt++;
                            } finally {
                                StringUtil.closeInput(cin);
                                StringUtil.closeInput(dis);
                                StringUtil.closeOutput(os);
                                StringUtil.closeConnection(connection);
                            }
                            if (done) {
                                break;
                            }
                        }

                        // After three failed attempts the batch entries are removed from the front
                        // of the queue and marked 10. The failure text (flag 16) shows only if no
                        // batch has ever succeeded (flag 8).
                        if (attempt >= 3) {
                            // 超过3次后放弃本批任务
                            for (int i = length - 1; i >= 0; i--) {
                                DownloadTask dt = (DownloadTask) taskQueue.elementAt(i);
                                taskQueue.removeElementAt(i);
                                dt.state = 10;
                            }
                            this.listToken = null;
                            if (!StringUtil.hasFlag(flags, 8)) {
                                flags = (byte) StringUtil.setFlag(flags, 16);
                            }
                        } else {
                            flags = (byte) StringUtil.setFlag(flags, 8);
                            flags = (byte) StringUtil.clearFlag(flags, 16);
                        }
                        // Entries that stayed queued after the answer are dropped once their retry
                        // count reaches 3.
                        int remaining = taskQueue.size();
                        if (remaining > 0) {
                            // 去掉重试3次以上的任务
                            for (int i = remaining - 1; i >= 0; i--) {
                                if (((DownloadTask) taskQueue.elementAt(i)).getRetryCount() >= 3) {
                                    taskQueue.removeElementAt(i);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Clears the in-flight bit and redraws the netdisk tab even when the batch
                    // threw.
                    flags = (byte) StringUtil.clearFlag(flags, 4);
                    refreshNetdiskPage();
                }
                if (!stopped) {
                    continue;
                }
            }
            removeTransient(tasks);
            listToken = null;
            rootDir = null;
            playUrl = null;
            playPath = null;
            cachedTasks = null;
            doneTasks = null;
            taskQueue = null;
            return;
        }
    }

    private byte[] buildRequestBody(int length) {
        try {
            // UCLX 头
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream das = new DataOutputStream(baos);
            das.write(StringUtil.toBytes("UCLX"));
            das.writeByte(2);
            das.writeByte(1);
            das.write(new byte[10]);
            byte[] bytes = baos.toByteArray();
            StringUtil.closeOutput(baos);
            StringUtil.closeOutput(das);

            baos = new ByteArrayOutputStream();
            das = new DataOutputStream(baos);
            ResultNode request = null;
            try {
                // The entries are chained through next behind the wrapper node created from the
                // first one, in queue order. The request tree is released even when writing fails.
                DownloadTask t = (DownloadTask) taskQueue.elementAt(0);
                t.setRetryCount(t.getRetryCount() + 1);
                ResultNode last = toProtocolEntry(t);
                request = Store.wrapRequest(last);
                for (int j = 1; j < length; j++) {
                    DownloadTask incoming = (DownloadTask) taskQueue.elementAt(j);
                    incoming.setRetryCount(incoming.getRetryCount() + 1);
                    ResultNode n = toProtocolEntry(incoming);
                    last.next = n;
                    last = n;
                }
                NodeCodec.write(das, request);
            } catch (IOException e) {
            } finally {
                StringUtil.release(request);
            }

            // Only the node data passes through StringUtil.encode; the header is added in clear.
            byte[] node = StringUtil.encode(baos.toByteArray());
            StringUtil.closeOutput(baos);
            StringUtil.closeOutput(das);

            return StringUtil.concat(bytes, node);
        } catch (Throwable e) {
            return null;
        }
    }

    private ResultNode toProtocolEntry(DownloadTask t) {
        if (t != null) {
            // Action 1 builds a list query that carries listToken, rootDir and pageIndex; the
            // others address one task by local id and server id. An unknown action gives null.
            switch (t.getAction()) {
                case 1:
                    return Store.queryList(String.valueOf(t.id), listToken, rootDir, pageIndex);
                case 2:
                    return Store.createTask(String.valueOf(t.id), StringUtil.toBytes(t.url), StringUtil.toBytes(t.info),
                            StringUtil.toBytes(t.referer), StringUtil.toBytes(t.remoteName), t.totalSize,
                            t.sizeOnServer, t.getExpiry());
                case 3:
                    return Store.finishTask(String.valueOf(t.id), t.getServerId(),
                            ((byte[]) ((Object[]) t.handle)[1])[2]);
                case 4:
                    return Store.removeTask(String.valueOf(t.id), t.getServerId());
                case 5:
                    return Store.queryTask(String.valueOf(t.id), t.getServerId());
                case 6:
                    return Store.renameTask(String.valueOf(t.id), t.getServerId(), StringUtil.toBytes(t.remoteName));
                default:
                    break;
            }
        }
        return null;
    }

    private void parseResponse(DataInputStream dis) {
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;

        try {
            // The reply must start with the four letters (in any case), a version byte and a byte
            // equal to 1, followed by ten bytes that are skipped. Anything else is ignored.
            byte[] tmp = new byte[4];
            dis.read(tmp);
            if (!new String(tmp).toUpperCase().equals("UCLX")) {
                return;
            }
            byte version = dis.readByte();
            if (dis.readByte() != 1) {
                return;
            }
            dis.skip(10L);
            // For versions 1 and 2 the rest of the reply is read into memory and cut to the part
            // StringUtil.headerLength reports. A length of 10 starts reading at 8; any other
            // length starts at 2.
            if (version == 2 || version == 1) {
                baos = new ByteArrayOutputStream();
                int readSize;
                while ((readSize = dis.read()) >= 0) {
                    baos.write(readSize);
                }
                byte[] bytes = baos.toByteArray();
                int headerSize = StringUtil.headerLength(bytes);
                int start = headerSize == 10 ? 8 : 2;
                bais = new ByteArrayInputStream(bytes, start, bytes.length - headerSize);
                dis = new DataInputStream(bais);
            }

            ResultNode ret = Store.newResponse();
            NodeCodec.read(dis, ret);

            // 第一组: 文件列表
            ResultNode storeResult = NodeCodec.child(ret, 0);
            // The first group is the file list: child 1 is the root folder, child 0 the first
            // entry, child 2 a play payload, child 3 the token for the next page.
            if (storeResult.type == 0) {
                rootDir = stringValue(NodeCodec.child(storeResult, 1));
                ResultNode entry = NodeCodec.child(storeResult, 0);
                // The cached list is replaced when the first entry is valid, or when the list is
                // empty and there is no root folder.
                if (entry.type == 0 || entry.type == -1 && StringUtil.isEmpty(rootDir)) {
                    cachedTasks.removeAllElements();
                }
                for (; entry != null && entry.type == 0; entry = entry.next) {
                    DownloadTask dt0 = new DownloadTask();
                    dt0.id = ++taskSeq;
                    dt0.type = 1;
                    ResultNode info = NodeCodec.child(entry, 0);
                    DownloadTask parsed;
                    if (info != null && info.value != null) {
                        String serverId = (String) info.value;
                        ((Object[]) dt0.handle)[3] = serverId;
                        ResultNode stateNode = NodeCodec.child(entry, 1);
                        // The server state is shifted by 4 into the local netdisk range, so server
                        // 0 becomes 4 and server 3 becomes 7. A missing state becomes 4.
                        dt0.state = stateNode != null && stateNode.value != null
                                ? (byte) (((Integer) stateNode.value).intValue() + 4)
                                : (byte) 4;
                        ResultNode typeNode = NodeCodec.child(entry, 2);
                        if (typeNode != null && typeNode.value != null) {
                            ((byte[]) ((Object[]) dt0.handle)[1])[3] = ((Integer) typeNode.value).byteValue();
                        }
                        ((Object[]) dt0.handle)[2] = stringOr(NodeCodec.child(entry, 3), null);
                        dt0.url = stringOr(NodeCodec.child(entry, 4), null);
                        dt0.info = stringOr(NodeCodec.child(entry, 5), null);
                        dt0.referer = stringOr(NodeCodec.child(entry, 6), null);
                        dt0.remoteName = stringOr(NodeCodec.child(entry, 7), null);
                        dt0.totalSize = intOr(NodeCodec.child(entry, 8), 0);
                        dt0.startTime = intOr(NodeCodec.child(entry, 9), 0);
                        dt0.remainingSeconds = intOr(NodeCodec.child(entry, 10), 0);
                        dt0.setExpiry((byte) intOr(NodeCodec.child(entry, 11), dt0.getExpiry()));
                        ResultNode progressNode = NodeCodec.child(entry, 12);
                        // The same child 12 fills both the handle's time slot (later read by
                        // describeItem) and the progress percentage.
                        int offset = intOr(progressNode, 0);
                        ((int[]) ((Object[]) dt0.handle)[0])[0] = offset;
                        dt0.progress = intOr(progressNode, 0);
                        dt0.sizeOnServer = StringUtil.parseLong(stringValue(NodeCodec.child(entry, 15)));
                        parsed = dt0;
                    } else {
                        parsed = null;
                    }
                    if (parsed != null) {
                        cachedTasks.addElement(parsed);
                    }
                }

                this.listToken = stringValue(NodeCodec.child(storeResult, 3));
                ResultNode payload = NodeCodec.child(storeResult, 2);
                // Play details are kept from earlier replies when absent, and cleared only once no
                // further page token remains.
                if (payload.type == 0) {
                    playUrl = stringOr(NodeCodec.child(payload, 0), playUrl);
                    playPath = stringOr(NodeCodec.child(payload, 1), playPath);
                } else if (StringUtil.isEmpty(this.listToken)) {
                    // 最后一页时清空播放信息
                    playUrl = null;
                    playPath = null;
                }
            }

            // 第二组: 请求结果
            ResultNode node = NodeCodec.child(ret, 1);
            // The second group holds one result per request: child 1 is the result code, child 2
            // the request's local id, child 3 an optional file and child 4 the page index.
            while (node != null && node.type == 0) {
                int code = ((Integer) NodeCodec.child(node, 1).value).intValue();
                // Code 2 resets the netdisk state: rows and cache are cleared and flag 1 is
                // dropped. Any other code marks the session as accepted.
                if (code == 2) { // 重置
                    removeTransient(tasks);
                    cachedTasks.removeAllElements();
                    flags = (byte) StringUtil.clearFlag(flags, 1);
                    currentFile = stringOr(NodeCodec.child(node, 3), currentFile);
                } else {
                    flags = (byte) StringUtil.setFlag(flags, 1);
                }

                String nameOrId = (String) NodeCodec.child(node, 2).value;
                // Codes 1 and 3 keep the request queued for another try, until its retry count
                // reaches 2; every other code removes it.
                if (code != 1 && code != 3) {
                    removeById(taskQueue, nameOrId);
                } else {
                    DownloadTask queuedTask = findTaskById(taskQueue, nameOrId);
                    if (queuedTask != null) {
                        if (queuedTask.getRetryCount() >= 2) {
                            removeById(taskQueue, nameOrId);
                        } else {
                            queuedTask.setRetryCount(queuedTask.getRetryCount() + 1);
                        }
                    }
                }

                switch (code) {
                    case 4:
                        AppContext.getInstance().showToast(Strings.get(704));
                        break;
                    case 5:
                        AppContext.getInstance().showToast(Strings.get(705));
                        break;
                    case 6:
                        AppContext.getInstance().showToast(Strings.get(706));
                        break;
                    case 7:
                        AppContext.getInstance().showToast(Strings.get(707));
                        break;
                    default:
                        break;
                }

                removeById(doneTasks, nameOrId);
                pageIndex = intOr(NodeCodec.child(node, 4), pageIndex);
                node = node.next;
            }

            // Locally created tasks marked 10 are dropped. Others are re-added to the top of the
            // cached list while the session is accepted, so they show before the server lists
            // them.
            int size = doneTasks.size();
            if (size > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    DownloadTask task = (DownloadTask) doneTasks.elementAt(i);
                    if (task.state == 10) {
                        doneTasks.removeElementAt(i);
                    } else if (StringUtil.hasFlag(flags, 1) && cachedTasks.indexOf(task) < 0) {
                        cachedTasks.insertElementAt(task, 0);
                    }
                }
            }

            // 用队列中任务的状态更新列表
            int queued = taskQueue.size();
            // Tasks still queued lend their state to the matching listed row, found by server id,
            // so pending actions stay visible. Create requests are skipped.
            for (int i = 0; i < queued; i++) {
                DownloadTask dt = (DownloadTask) taskQueue.elementAt(i);
                DownloadTask listed;
                if (dt.getAction() != 2 && (listed = findByServerId(cachedTasks, dt.getServerId())) != null) {
                    listed.state = dt.state;
                }
            }

            // The netdisk part of tasks is replaced from the cache. A 10-second refresh starts
            // while any entry is in a state other than 4 or 7; otherwise the refresh stops.
            if (StringUtil.hasFlag(flags, 1)) {
                removeTransient(tasks);
                int count = cachedTasks.size();
                boolean hasUnfinished = false;
                for (int i = 0; i < count; i++) {
                    DownloadTask t = (DownloadTask) cachedTasks.elementAt(i);
                    if (t.state != 4 && t.state != 7) {
                        hasUnfinished = true;
                    }
                    tasks.addElement(t);
                }

                if (hasUnfinished) {
                    // 有未完成的任务时每10秒刷新
                    if (mode == 4 && StringUtil.hasFlag(flags, 1) && tickTimer == null) {
                        tickTimer = new Timer();
                        lastActionTime = System.currentTimeMillis();
                        tickTimer.schedule(new TickTask(3, this), 10000L, 10000L);
                    }
                } else {
                    stopTimer();
                }
            }
        } catch (Exception e) {
        } finally {
            StringUtil.closeInput(bais);
            StringUtil.closeOutput(baos);
        }
    }

    private static void removeTransient(Vector tasks) {
        int sz;
        if (tasks != null && (sz = tasks.size()) > 0) {
            // Walks backwards so removing an entry does not skip the next one; a null or empty
            // list is left as is.
            for (int i = sz - 1; i >= 0; i--) {
                if (((DownloadTask) tasks.elementAt(i)).type == 1) {
                    tasks.removeElementAt(i);
                }
            }
        }
    }

    private static String stringOr(ResultNode payloadNode, String defaultValue) {
        // Byte values are turned into text by StringUtil.bytesToString; a missing node or value
        // gives the default.
        if (payloadNode != null && payloadNode.value != null) {
            return StringUtil.bytesToString((byte[]) payloadNode.value);
        }
        return defaultValue;
    }

    private static String stringValue(ResultNode info) {
        // Expects a String value; a missing node or value gives null.
        if (info != null && info.value != null) {
            return (String) info.value;
        }
        return null;
    }

    private static int intOr(ResultNode node, int defaultValue) {
        // A missing node or value gives the default; otherwise the Integer is unboxed.
        if (node != null && node.value != null) {
            return (Integer) node.value;
        }
        return defaultValue;
    }

    private static DownloadTask findByServerId(Vector tasks, String serverId) {
        // An empty server id never matches; otherwise the first task with that server id is
        // returned.
        if (StringUtil.isEmpty(serverId)) {
            return null;
        }
        int length = tasks.size();
        for (int i = 0; i < length; i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (serverId.equals(task.getServerId())) {
                return task;
            }
        }
        return null;
    }

    private static DownloadTask findTaskById(Vector tasks, String id) {
        // Compares the text form of each local id, which is the id sent with each request.
        if (StringUtil.isEmpty(id)) {
            return null;
        }
        int length = tasks.size();
        for (int i = 0; i < length; i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (id.equals(String.valueOf(task.id))) {
                return task;
            }
        }
        return null;
    }

    private static boolean removeById(Vector tasks, String id) {
        // Removes only the first match and reports whether anything was removed.
        if (StringUtil.isEmpty(id)) {
            return false;
        }
        int length = tasks.size();
        for (int k = 0; k < length; k++) {
            if (id.equals(String.valueOf(((DownloadTask) tasks.elementAt(k)).id))) {
                tasks.removeElementAt(k);
                return true;
            }
        }
        return false;
    }

    private void stopTimer() {
        // Safe to call repeatedly; it does nothing once the timer is gone.
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
    }

    private void initQueues() {
        // The three vectors are created together, once, and kept until runWorker ends. The worker
        // is restarted, with flag 2 set, whenever no live worker thread exists.
        if (taskQueue == null) {
            taskQueue = new Vector();
            doneTasks = new Vector();
            cachedTasks = new Vector();
        }
        if (workerThread == null || !workerThread.isAlive()) {
            flags = (byte) StringUtil.setFlag(flags, 2);
            workerThread = new WorkerThread(23, this);
            workerThread.start();
        }
    }

    public final void onResumeCheck() {
        try {
            // After 60 seconds without a netdisk action the periodic refresh stops. It is also
            // skipped while the "ext:dwsave" page is shown, and otherwise one list query is
            // queued.
            if (System.currentTimeMillis() - lastActionTime >= 60000L) {
                stopTimer();
                return;
            }
            if ("ext:dwsave".equals(app.getBrowser().currentPage().url)) {
                return;
            }
            ensureWorker();
        } catch (Exception e) {
        }
    }

    public final void onRetry() {
        // Rebuilds the netdisk tab with a real refresh, which queues a list query if none is
        // waiting.
        updatePage(4);
    }

    private void playVideo() {
        DownloadTask dt = getSelectedTask();
        // The play code is the hex form of StringUtil.encode applied to the URL's UTF-8 bytes. It
        // is sent with "play_from=java" after the URL.
        char[] playcode = StringUtil.toHex(StringUtil.encode(StringUtil.encodeString(dt.url, "utf-8")));
        StringBuffer buf = new StringBuffer();
        buf.append(dt.url).append("&").append("play_code=").append(String.valueOf(playcode)).append("&")
                .append("play_from=java");
        app.playMedia(buf.toString());
    }

    public final void onFileName() {
        Page page = app.getBrowser().currentPage();
        if (page == null) {
            return;
        }
        // Field names are in row 0 and values in row 1. The value of "fn" becomes the task's
        // remoteName, and the task is queued as a rename (action 6) in state 9.
        String[][] s = page.form.getFields();
        for (int i = 0; i < s[0].length; i++) {
            if ("fn".equals(s[0][i])) {
                String name = s[1][i];
                lastActionTime = System.currentTimeMillis();
                getSelectedTask().remoteName = name;
                queueTask(null, (byte) 6, (byte) 9);
                return;
            }
        }
    }

    private void refreshNetdiskPage() {
        // Acts only when the netdisk tab is open. A focused row position is kept for buildPage; a
        // focused tab header is not.
        if (mode == 4) {
            Page current = app.getBrowser().currentPage();
            byte[] pa = current.focusedItem();
            if (pa != null && pa[0] != 56) {
                focusIndex = current.focus;
            }
            updatePageWith(4, false);
        }
    }

    /**
     * 提交新任务
     */
    public final void addSubmission(String folder, String name, int length, byte type) {
        // Records an entry that is already finished (state 2) at the front of the list, saves the
        // list at once and refreshes the page.
        DownloadTask dt = new DownloadTask((byte) 0);
        dt.id = ++taskSeq;
        dt.type = type;
        dt.fileName = name;
        dt.directory = folder;
        dt.totalSize = length;
        dt.state = 2;
        tasks.insertElementAt(dt, 0);
        saveTasks(tasks, true);
        scheduleRefresh();
    }

    /**
     * 删除任务
     */
    public final boolean removeByName(String path) {
        // Matches only saved-page entries whose directory plus file name equals path. The first
        // match is removed, the count drops, and the list is saved.
        int length = tasks.size();
        for (int i = 0; i < length; i++) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            if (dt.type == 2 && path.equals(new StringBuffer().append(dt.directory).append(dt.fileName).toString())) {
                tasks.removeElement(dt);
                savedCount--;
                saveTasks(tasks, true);
                scheduleRefresh();
                return true;
            }
        }
        return false;
    }

    /**
     * 重命名任务
     */
    public final boolean renameByName(String path, String newName) {
        // Same match as removeByName; only the stored name changes, because the file on disk is
        // not touched here.
        int length = tasks.size();
        for (int i = 0; i < length; i++) {
            DownloadTask dt = (DownloadTask) tasks.elementAt(i);
            if (dt.type == 2 && path.equals(new StringBuffer().append(dt.directory).append(dt.fileName).toString())) {
                dt.fileName = newName;
                saveTasks(tasks, true);
                scheduleRefresh();
                return true;
            }
        }
        return false;
    }

    /**
     * Rethrows any throwable unchanged without wrapping it; the generic cast lets checked
     * exceptions pass through a method that does not declare them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
