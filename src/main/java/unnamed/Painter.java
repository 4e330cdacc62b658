/*
 * Wraps a Graphics so drawing code can push and pop clip, color and font, draw text aligned inside
 * a box, cut text to fit, and fill vertical gradients. save and restore form a stack in states,
 * and drawTile uses that same stack around its own clip, so the caller's clip is left as it was.
 * Fonts set through it fall back to the default font when null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Graphics 的包装: 保存/恢复状态, 对齐文字, 渐变与图标
public final class Painter {
    public final Graphics g;
    /**
     * Read once in the constructor; later translate calls on g do not update it.
     */
    public int translateX;
    private final Vector states = new Vector();

    public Painter(Graphics g) {
        this.g = g;
        translateX = g.getTranslateX();
    }

    /**
     * Each state is {int[]{clipX, clipY, clipW, clipH, color}, font}.
     */
    public final void save() {
        states.addElement(new Object[]{new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                g.getColor()}, g.getFont()});
    }

    public final void restore() {
        // Pops the newest state, so calls must pair with save in last-in-first-out order;
        // restoring with nothing saved throws from Vector.lastElement.
        Object[] state = (Object[]) states.lastElement();
        states.removeElementAt(states.size() - 1);
        int[] s = (int[]) state[0];
        g.setClip(s[0], s[1], s[2], s[3]);
        g.setColor(s[4]);
        g.setFont((Font) state[1]);
    }

    public final void saveClip() {
        save();
    }

    public final void restoreClip() {
        restore();
    }

    public final void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void setColor(int color) {
        g.setColor(color);
    }

    public final Font getFont() {
        return g.getFont();
    }

    public final void setFont(Font font) {
        g.setFont(StringUtil.fontOf(font));
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void fillSquare(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawImage(Image image, int mode, int x, int y, int anchor) {
        // mode is the drawRegion transform, applied to the whole image.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mode, x, y, anchor);
    }

    public final void drawImageAt(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    // 通过遮罩的大小画出图块
    public final void drawTile(Image mask, Image map, int x, int y, int anchor) {
        // The clip is narrowed to the mask's size at x, y so only that part of map shows, then the
        // earlier clip is restored.
        save();
        g.clipRect(x, y, mask.getWidth(), mask.getHeight());
        g.drawImage(map, x, y, anchor);
        restore();
    }

    // 竖直渐变: colors[from] 到 colors[from + count - 1]
    public final void fillGradient(int[] colors, int x, int y, int w, int h, int from, int count) {
        for (int row = 0; row < h; row++) {
            // pos is the row's position along the count - 1 gaps in units of 1/256; for h 10 and
            // count 3, row 7 gives pos 358, so a is colors[from + 1], b is colors[from + 2] and f
            // is 102.
            int pos = row * (count - 1) * 256 / Math.max(h, 1);
            int a = colors[from + pos / 256];
            // The min keeps b in range at the last color; with count 1, pos stays 0 and every row
            // uses colors[from].
            int b = colors[from + Math.min(pos / 256 + 1, count - 1)];
            int f = pos % 256;
            int color = 0;
            // Blends the blue, green and red bytes separately and drops the top byte; the last row
            // stops short of the final color, for example row 9 of 10 with count 3 has f 204.
            for (int shift = 0; shift <= 16; shift += 8) {
                int ca = a >> shift & 255;
                int cb = b >> shift & 255;
                color |= (ca + (cb - ca) * f / 256) << shift;
            }
            g.setColor(color);
            g.drawLine(x, y + row, x + w - 1, y + row);
        }
    }

    // halign: 1 左 2 中 3 右; valign: 1 上 2 中 3 下
    public final void drawText(String s, int x, int y, int w, int h, int halign, int valign) {
        if (s == null) {
            return;
        }
        Font f = StringUtil.fontOf(g.getFont());
        // Any halign other than 1 or 2 is treated as right, and valign likewise as bottom; for w
        // 100 and a 40-pixel string, halign 2 draws at x + 30.
        int tx = halign == 1 ? x : halign == 2 ? x + (w - f.stringWidth(s)) / 2 : x + w - f.stringWidth(s);
        int ty = valign == 1 ? y : valign == 2 ? y + (h - f.getHeight()) / 2 : y + h - f.getHeight();
        g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    // 放不下时截短, 并以 keyword (如 "...末尾") 结尾
    public final void drawTextEllipsis(String s, int x, int y, int w, int h, int halign, int valign,
                                       String keyword, boolean useKeyword, int reserved) {
        Font f = StringUtil.fontOf(g.getFont());
        if (f.stringWidth(s) > w) {
            // An empty keyword falls back to "...".
            String end = useKeyword && keyword.length() > 0 ? keyword : "...";
            int n = s.length();
            // Drops characters from the end until the prefix plus the ending fits; if even the
            // ending alone is too wide, n reaches 0 and only the ending is drawn.
            while (n > 0 && f.stringWidth(s.substring(0, n)) + f.stringWidth(end) > w) {
                n--;
            }
            s = s.substring(0, n) + end;
        }
        drawText(s, x, y, w, h, halign, valign);
    }

    public final void drawPlayIcon(int x, int y, int w, int h) {
        // The triangle points right, with its tip at the middle of the box's right edge.
        g.fillTriangle(x, y, x, y + h, x + w, y + h / 2);
    }
}
