package unnamed;

import java.io.IOException;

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

    public int flags;

    public NetSession(AppContext app, Browser browser, DownloadTaskManager manager, DownloadTask task) {
    }

    public static void stat(int id, long value, boolean add) {
    }

    public static long getStat(int id) {
        return 0L;
    }

    public static HttpConnection openConnection(String scheme, String host, String path) throws IOException {
        return (HttpConnection) Connector.open(scheme + host + path);
    }

    public static DecodeStream openInput(HttpConnection connection, int[] length) throws IOException {
        return new DecodeStream(connection.openInputStream());
    }

    public static void release(DownloadTask task) {
    }

    public final boolean isRunning() {
        return false;
    }

    public final void cancel() {
    }

    public final void setStatus(String text) {
    }
}
