/*
 * Serves two roles: static helpers that build pages and draw focus boxes, and a page that shows
 * one image centred in the browser body, or a text message when there is no image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// 页面构建工具; 作为视图时显示一张图片
public final class Layout extends BasePage {
    public static final int dataOffset = 1;

    public Image image;
    public byte[] data;
    public String url;

    public Layout(AppContext app) {
        super(app, null);
        leftSoftKey = new Transition(Strings.get(800), (short) 40);
    }

    public static int tabHeight() {
        return StringUtil.fontHeight(AppContext.font) + 10;
    }

    /**
     * Both add helpers only forward to Page.add, passing the object before width and height.
     */
    public static void addTabItem(Page page, int type, int width, int height, Object obj) {
        page.add(type, obj, width, height);
    }

    public static void addListItem(Page page, int type, int width, int height, Object obj) {
        page.add(type, obj, width, height);
    }

    public static void drawFocus(Painter g, int x, int y, int width, int height) {
        g.setColor(Constants.colors[325]);
        g.fillRect(x, y + 2, width, height - 4);
        g.setColor(Constants.colors[324]);
        // The fill is inset by 2 pixels at top and bottom, and the outline is drawn one pixel
        // smaller each way than the fill, width-1 by height-5 against width by height-4.
        g.drawRect(x, y + 2, width - 1, height - 5);
    }

    // 表单页: 每项 {文字, 值, int[]{是否选中}} 为一个复选框
    public static Page createForm(String title, Vector entries, int style, int focus) {
        Page page = Page.create();
        page.setTitle(title);
        page.setStyle(style);
        page.beginBody();
        for (int i = 0; i < entries.size(); i++) {
            page.add(Page.CHECK, entries.elementAt(i), 0, 0);
            page.newLine();
        }
        page.endBody();
        return page;
    }

    public final void paint(Painter g) {
        // box is read as the x, y, width and height of the body area.
        int[] box = AppContext.getInstance().getBrowser().bodyBounds();
        g.setColor(Constants.colors[1]);
        g.fillRect(box[0], box[1], box[2], box[3]);
        if (image != null) {
            g.drawImageAt(image, box[0] + box[2] / 2, box[1] + box[3] / 2, 3);
        } else {
            g.setColor(Constants.colors[0]);
            g.drawText(Strings.get(801), box[0], box[1], box[2], box[3], 2, 2);
        }
    }
}
