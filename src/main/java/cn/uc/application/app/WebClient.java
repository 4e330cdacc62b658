/*
 * MIDlet entry point that creates one shared AppContext on the first start, only clears or sets
 * its paused flag on later starts and pauses, and has it save the download tasks when destroyed.
 */
package cn.uc.application.app;

import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;

// 浏览器的 MIDlet: 创建 AppContext, 打开下载管理器
public class WebClient extends MIDlet {
    public static AppContext app;
    public static WebClient midlet;

    protected void startApp() {
        if (app == null) {
            midlet = this;
            app = new AppContext(this);
            app.start();
        } else {
            app.setPaused(false);
        }
    }

    protected void pauseApp() {
        app.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
        app.exit();
    }
}
