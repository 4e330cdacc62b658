package unnamed;

import javax.microedition.lcdui.Image;

public final class ProgressBarRenderer
        extends Widget {

    public int percent;

    public ProgressBarRenderer() {
        percent = 0;
    }

    public final void paint(Painter g) {
        // Integer scaling, e.g. 50 percent of width 120 gives 60 pixels; percent is not clamped.
        int w = (percent * bounds[2]) / 100;
        int h = bounds[3] + 30;

        g.save();

        Image bMaskImage = Constants.getImage(100);

        g.clipRect(bounds[0], bounds[1], w + 16, h);

        // Placing the mask at cellX makes its right edge end exactly 16 pixels past the filled
        // width, matching the clip.
        int col = bMaskImage.getWidth() - 16;
        int cellX = bounds[0] + w - col;

        Image bMapImage = AppContext.getBarImage();
        g.drawTile(bMaskImage, bMapImage, cellX, bounds[1] - 15, 20);

        int curCellW = 0;

        // fill the bar body in 8-pixel wide clipped slices
        for (cellX = bounds[0]; cellX < bounds[0] + w - col;
                cellX += curCellW) {
            curCellW = 8;

            g.save();
            g.clipRect(cellX, bounds[1], 8, h);

            g.drawTile(bMaskImage, bMapImage, cellX, bounds[1] - 15, 20);

            g.restore();
        }

        g.restore();
    }
}
