/*
 * Holds fixed platform settings behind a singleton and static methods. Every answer is a constant,
 * and maxTextLength returns the requested length unchanged.
 */
package unnamed;

// 平台特性
public final class Config {
    private static final Config instance = new Config();

    private Config() {
    }

    public static Config getInstance() {
        return instance;
    }

    public static void gc() {
        System.gc();
    }

    public final int maxTextLength(int wanted) {
        return wanted;
    }

    // 读入内存的文件最大字节数
    public final long maxFileSize() {
        // 1024 × 1024 bytes, that is 1 MiB.
        return 1048576L;
    }

    // 平台能否把文件交给其他程序打开 (MIDlet.platformRequest)
    public static boolean hasContentHandler() {
        return true;
    }

    public static boolean useInvoke() {
        return true;
    }

    public static boolean useHandle() {
        return false;
    }

    public static boolean supportsJpeg() {
        return true;
    }
}
