/*
 * Lists the plain files of a folder as a page of links, and renames or deletes a file while
 * keeping the download task list in step by passing the same url to DownloadTaskManager. showFile
 * builds the page through Page's beginBody, link and endBody calls and hands it to the Browser. An
 * instance holds one url and opens it through the download manager.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// 文件操作与文件列表页面; 实例: 从列表打开的一个文件
public final class Opener {
    private final String url;

    public Opener(String url) {
        this.url = url;
    }

    // 删除文件, 已保存列表随之更新
    public static void deleteFile(String url) {
        FileStore.remove(url);
        DownloadTaskManager.instance.removeByName(url);
    }

    public static boolean rename(String url, String newName) {
        FileStore fs = FileStore.open(url, Connector.READ_WRITE);
        // A failed rename returns false before the task list is touched; finally closes the store
        // on both paths.
        try {
            fs.rename(newName);
        } catch (Exception e) {
            return false;
        } finally {
            StringUtil.closeFile(fs);
        }
        // The task entry is renamed only after the file rename has succeeded.
        DownloadTaskManager.instance.renameByName(url, newName);
        return true;
    }

    // 列出文件夹 dir 中的文件, 焦点在 name 上; page 为 null 时刷新当前列表
    public static void showFile(Page page, String dir, String name) {
        Page p = page == null ? Page.create() : page;
        // Bit 2 marks the page as local.
        p.flags |= 2;
        p.setTitle(dir);
        p.setUrl(dir);
        p.beginBody();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dir, Connector.READ);
            for (Enumeration e = fc.list(); e.hasMoreElements();) {
                String f = (String) e.nextElement();
                // FileConnection.list ends subfolder names with "/", so only files get a link.
                if (!f.endsWith("/")) {
                    if (f.equals(name)) {
                        // items.count is the index the link's item is about to get, since
                        // beginLink adds no item and addText adds exactly one.
                        p.focus = p.items.count;
                    }
                    p.beginLink(dir + f, null);
                    p.addText(f);
                    p.endLink();
                    p.newLine();
                }
            }
        } catch (Exception e) {
        } finally {
            StringUtil.closeConnection(fc);
        }
        // Listing errors are swallowed, so the page still shows whatever entries were read; if
        // name was not found, endBody moves focus to the first link.
        p.endBody();
        Browser b = AppContext.getInstance().getBrowser();
        if (page == null) {
            b.showPage(p);
        } else {
            b.openPage(p);
        }
    }

    // 显示图片, 返回键回到列表
    public final void show(byte mode) {
        DownloadTaskManager.instance.openUrl(url, null);
    }

    // 关闭文件列表
    public final void close() {
        AppContext.getInstance().getBrowser().back();
    }
}
