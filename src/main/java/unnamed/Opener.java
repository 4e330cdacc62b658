package unnamed;

// 文件操作与文件列表页面
public final class Opener {
    public static void deleteFile(String url) {
    }

    public static boolean rename(String url, String newName) {
        return false;
    }

    public static void showFile(Page page, String dir, String name) {
    }

    public final void show(byte mode) {
    }

    public final void close() {
    }
}
