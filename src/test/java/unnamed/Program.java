/*
 * Starts the app once in a headless MicroEmulator and gives tests two tools: waitFor polls a
 * condition and press sends a key straight to the browser. start is synchronized and guarded by
 * started, so every test class that calls it shares one running app, and it returns only after the
 * browser shows a page.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import org.microemu.app.Headless;

// 测试用: 在 MicroEmulator (无窗口) 中启动程序, 按键, 等待
final class Program {
    private static boolean started;

    static synchronized AppContext start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                    "--propertiesjad", "run.jad",
                    "cn.uc.application.app.WebClient"});
            waitFor(new Condition() {
                public boolean met() {
                    return WebClient.app != null && WebClient.app.browser != null
                            && WebClient.app.browser.currentPage() != null;
                }
            });
        }
        return WebClient.app;
    }

    interface Condition {
        boolean met();
    }

    /**
     * Polls every 20 ms for up to 15 seconds, then throws AssertionError, so a wait that never
     * ends fails the test instead of hanging it.
     */
    static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 15000L;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            StringUtil.sleep(20L);
        }
    }

    // 按下并松开一个键 (原始键码: 上 -1, 下 -2, 确定 -5, 左软键 -6, 右软键 -7, 清除 -8)
    static void press(int code) {
        Browser b = WebClient.app.browser;
        b.keyPressed(code);
        b.keyReleased(code);
    }
}
