/*
 * Wraps one file connection and its URL. open never throws: when it fails, the connection is left
 * null and every later operation either returns a neutral value or throws IOException naming the
 * URL. Static helpers delete files, take extensions, and pick an unused name in a folder by
 * probing candidate files one at a time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// 文件 (JSR-75 FileConnection)
public final class FileStore {
    private FileConnection fc;
    private String url;

    // 打不开时 (地址无效) 返回无连接的 FileStore: 不存在, 读写时抛 IOException
    public static FileStore open(String url, int mode) {
        FileStore fs = new FileStore();
        fs.url = url;
        try {
            fs.fc = (FileConnection) Connector.open(url, mode);
        } catch (Exception e) {
        }
        return fs;
    }

    private FileConnection connection() throws IOException {
        if (fc == null) {
            // The URL is the exception message, so a failure shows which file was involved.
            throw new IOException(url);
        }
        return fc;
    }

    public final boolean exists() {
        try {
            return connection().exists();
        } catch (Exception e) {
            // A missing connection and an access error both read as not existing.
            return false;
        }
    }

    public final void create() {
        try {
            connection().create();
        } catch (Exception e) {
        }
    }

    public final long size() {
        try {
            return connection().fileSize();
        } catch (Exception e) {
            return 0L;
        }
    }

    public final InputStream openInput() throws IOException {
        return connection().openInputStream();
    }

    // 写在文件末尾 (续传)
    public final OutputStream openOutput() throws IOException {
        return connection().openOutputStream(connection().fileSize());
    }

    // 改名后连接指向新文件; 已有同名文件时失败 (JSR-75), 两个文件都不变
    public final void rename(String name) throws IOException {
        String target = url.substring(0, url.lastIndexOf('/') + 1) + name;
        FileStore other = open(target, Connector.READ);
        boolean taken = other.exists();
        other.close();
        if (taken) {
            throw new IOException(target);
        }
        connection().rename(name);
        close();
        url = target;
        // The old connection still names the old file, so a new one is opened on the target.
        fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
    }

    public final boolean isClosed() {
        return fc == null;
    }

    public final void close() {
        try {
            connection().close();
        } catch (Exception e) {
        }
        // Cleared even when close fails, so isClosed is true afterward and later calls throw.
        fc = null;
    }

    public static void remove(String url) {
        FileStore fs = open(url, Connector.READ_WRITE);
        try {
            fs.connection().delete();
        } catch (Exception e) {
        }
        fs.close();
    }

    // 扩展名 (带点), 没有时为 ""
    public static String extension(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    // 文件夹中未被占用的文件名: 重名时加 (1), (2)...; 得不到时为 unknow_file_时间.
    // create: 文件夹不存在时建立; dt: 记下其文件夹
    public static String resolveName(String folder, String name, boolean create, boolean rename, DownloadTask dt) {
        if (create) {
            FileStore dir = open(folder, Connector.READ_WRITE);
            try {
                if (!dir.exists()) {
                    dir.connection().mkdir();
                }
            } catch (Exception e) {
            }
            dir.close();
        }
        // This is the fallback when name is empty or all 100 candidates are taken.
        String result = "unknow_file_" + System.currentTimeMillis();
        String ext = extension(StringUtil.nonNull(name));
        for (int i = 0; StringUtil.notEmpty(name) && i < 100; i++) {
            // For a.txt the candidates are a.txt, a(1).txt, a(2).txt, up to a(99).txt.
            String n = i == 0 ? name : name.substring(0, name.length() - ext.length()) + "(" + i + ")" + ext;
            FileStore fs = open(folder + n, Connector.READ);
            // A candidate whose URL cannot be opened counts as taken, not free.
            boolean free = !fs.isClosed() && !fs.exists();
            fs.close();
            if (free) {
                result = n;
                break;
            }
        }
        if (dt != null) {
            dt.directory = folder;
        }
        return result;
    }
}
