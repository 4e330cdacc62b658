package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// 文件 (JSR-75 FileConnection)
public final class FileStore {
    public static FileStore open(String url, int mode) {
        return new FileStore();
    }

    public final boolean exists() {
        return false;
    }

    public final void create() {
    }

    public final long size() {
        return 0L;
    }

    public final InputStream openInput() throws IOException {
        return null;
    }

    public final OutputStream openOutput() throws IOException {
        return null;
    }

    public final void rename(String name) throws IOException {
    }

    public final boolean isClosed() {
        return true;
    }

    public final void close() {
    }

    public static void remove(String url) {
    }

    public static String extension(String url) {
        return "";
    }

    public static String resolveName(String folder, String name, boolean create, boolean rename, DownloadTask dt) {
        return name;
    }
}
