/*
 * Holds one task's state as plain public fields shared by the session thread and the task manager.
 * The no-argument constructor builds a netdisk task (type 1) whose handle is a four-slot array,
 * and the netdisk accessors read fixed slots of it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

// 下载任务. type: 0 下载, 1 网盘, 2 已保存, 3 内部(安装包);
// state: -1 等待, 0 下载中, 1 暂停, 2 完成, 3 失败; 网盘任务为服务器状态 + 4
public final class DownloadTask {
    public int id;
    public String url;
    public String referer;
    public String info;
    public String remoteName;
    public String fileName;
    public String directory;
    public String contentType;
    public byte[] postData;
    public byte flags;
    public byte state = -1;
    public byte type;
    public int downloaded;
    /**
     * -1 means the total size is unknown.
     */
    public int totalSize = -1;
    public int speed;
    public int remainingSeconds;
    public int progress;
    public long sizeOnServer;
    public long sessionBytes;
    public long startTime;
    // 下载任务: 其 NetSession; 网盘任务: {int[]{剩余时间}, byte[]{请求, 保留期, 删除文件, 错误}, 状态文字, 服务器ID}
    public Object handle;
    public FileStore file;
    public ByteArrayOutputStream buffer;
    private int retryCount;

    public DownloadTask(byte type) {
        this.type = type;
    }

    // 网盘任务
    public DownloadTask() {
        this((byte) 1);
        handle = new Object[]{new int[1], new byte[4], null, null};
    }

    private byte[] netdiskBytes() {
        // Casts handle, so these accessors work only on tasks made by the no-argument constructor;
        // on other tasks they throw ClassCastException.
        return (byte[]) ((Object[]) handle)[1];
    }

    public final int getAction() {
        return netdiskBytes()[0];
    }

    public final byte getExpiry() {
        return netdiskBytes()[1];
    }

    public final void setExpiry(int expiry) {
        // Narrowed to a byte, so values outside -128..127 wrap.
        netdiskBytes()[1] = (byte) expiry;
    }

    public final String getServerId() {
        return (String) ((Object[]) handle)[3];
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int count) {
        retryCount = count;
    }
}
