/*
 * Runs one DownloadTaskManager call off the caller's thread, chosen by the action code given at
 * construction; an unknown code ends the thread at once.
 */
package unnamed;

// 后台执行下载管理器的操作
public final class WorkerThread extends Thread {
    private final int action;
    private final DownloadTaskManager manager;

    public WorkerThread(int action, DownloadTaskManager manager) {
        this.action = action;
        this.manager = manager;
    }

    public final void run() {
        switch (action) {
            case 3:
                manager.refreshCurrent();
                break;
            case 4:
                manager.onPromptDone();
                break;
            case 23:
                manager.runWorker();
                break;
            default:
                break;
        }
    }
}
