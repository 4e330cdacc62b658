/*
 * Holds shared static state: a colour palette indexed by number, cached placeholder images, and
 * settings and task data kept in record stores. The static block fills the palette and then loads
 * saved settings, so the defaults below hold only when no settings record exists. Each store keeps
 * one record, read and written as record 1. Settings are a fixed-order run of fields, so load and
 * save must stay in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 颜色, 图片, 设置与任务数据 (记录存储)
public final class Constants {
    public static final byte slowMode = 1;

    public static int[] colors = new int[404];
    public static byte netMode = 0;
    public static int hintCount = 0;
    public static int restoreCount = 0;
    public static String downloadFolder = "file:///c/";

    /**
     * Cached copy of the tasks record. It is filled on the first read, and on every writeTaskData
     * call whether flushed or not.
     */
    private static byte[] taskData;
    private static final Hashtable images = new Hashtable();

    static {
        int[] table = {
                0, 0x000000, 1, 0xFFFFFF, 2, 0x2C5A8C, 3, 0xFFFFFF, 4, 0xE0E0E0, 5, 0x404040,
                196, 0x202020, 197, 0xA0B4C8, 198, 0xF4F8FC, 199, 0xE4ECF4, 200, 0xD8E2EE, 201, 0xCCD8E6,
                202, 0x98A8BC, 203, 0xFFFFFF, 213, 0xF8F8F8, 215, 0xFFFFFF, 217, 0xC8E6C8, 219, 0x303030,
                267, 0x606060, 324, 0x3070C0, 325, 0xCFE0F8, 326, 0x003C8C,
                397, 0x505050, 398, 0x2080C0, 399, 0x208020, 400, 0x808080, 401, 0xC02020, 403, 0x404040};
        // The table holds index/colour pairs, and indices not listed keep colour 0.
        for (int i = 0; i < table.length; i += 2) {
            colors[table[i]] = table[i + 1];
        }
        load();
    }

    private Constants() {
    }

    // 缺少的图片: 空白占位
    public static Image image(int id) {
        // Images are cached per id, so every call for one id returns the same placeholder.
        Image image = (Image) images.get(new Integer(id));
        if (image == null) {
            int w = id == 100 ? 24 : 12;
            // An all-zero ARGB array with alpha processing gives a fully transparent image. It is
            // 24 by 12 for id 100 and 12 by 12 for every other id.
            image = Image.createRGBImage(new int[w * 12], w, 12, true);
            images.put(new Integer(id), image);
        }
        return image;
    }

    public static Image getImage(int id) {
        return image(id);
    }

    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Only record 1 is read. An empty store gives null, as does any failure.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Overwrites record 1 when present and otherwise adds the first record. Failures are
            // silently dropped.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static byte[] readTaskData() {
        if (taskData == null) {
            // A missing record leaves the cache null, so the store is read again on the next call.
            taskData = readRecord("tasks");
        }
        return taskData;
    }

    // 任务数据; flush 时立即写入记录存储
    public static void writeTaskData(byte[] data, boolean flush) {
        taskData = data;
        // Needs a non-empty array. The first byte, sign-extended, becomes restoreCount, which save
        // then persists.
        restoreCount = data[0];
        if (flush) {
            writeRecord("tasks", data);
            save();
        }
    }

    public static void load() {
        byte[] b = readRecord("settings");
        if (b == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
            // Fields are read in the order save writes them. A short or damaged record stops
            // partway, keeping the values read so far and the defaults for the rest.
            downloadFolder = dis.readUTF();
            netMode = dis.readByte();
            hintCount = dis.readInt();
            restoreCount = dis.readInt();
        } catch (Exception e) {
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(downloadFolder);
            dos.writeByte(netMode);
            dos.writeInt(hintCount);
            dos.writeInt(restoreCount);
            writeRecord("settings", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    // 安装 .uct 包到记录存储, 返回其记录号, 失败返回 -1
    public static int installApp(byte[] data, String url) {
        if (data == null || data.length == 0) {
            return -1;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("apps", true);
            // The new record id from addRecord is the returned handle, which is later passed to
            // readApp.
            return rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return -1;
        } finally {
            closeStore(rs);
        }
    }

    public static byte[] readApp(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("apps", true);
            return rs.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }
}
