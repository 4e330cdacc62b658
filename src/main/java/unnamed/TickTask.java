/*
 * Runs one of two manager actions on a timer, chosen by the action code given at construction;
 * other codes do nothing.
 */
package unnamed;

import java.util.TimerTask;

// 定时任务: 6 唤醒等待的下载, 3 刷新网盘
public final class TickTask extends TimerTask {
    private final int action;
    private final DownloadTaskManager manager;

    public TickTask(int action, DownloadTaskManager manager) {
        this.action = action;
        this.manager = manager;
    }

    public final void run() {
        if (action == 6) {
            // Waiting downloads are not woken while the app is paused.
            if (!manager.app.isPaused()) {
                DownloadTaskManager.notifyWaiters();
            }
        } else if (action == 3) {
            manager.onResumeCheck();
        }
    }
}
