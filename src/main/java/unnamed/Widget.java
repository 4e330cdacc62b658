/*
 * Base type for anything drawn through a Painter inside its bounds.
 */
package unnamed;

// 可绘制部件: bounds 为 x, y, 宽, 高
public abstract class Widget {
    public int[] bounds = new int[4];

    public abstract void paint(Painter g);
}
