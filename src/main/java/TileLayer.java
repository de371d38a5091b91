// A grid of tiles from one tileset image, drawn through a view window.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds a row-major grid of tile values and flip flags, filled through setCell, and draws the part
 * that falls inside the view rectangle (viewX, viewY, viewW, viewH, in layer pixels) at a screen
 * position. Each drawn tile is cut from the first tileset image, which it reads left to right, top
 * to bottom.
 */
public class TileLayer {

    public int cols;
    public int rows;
    public ImageSet tiles;
    public int tileW;
    public int tileH;
    // per cell: tile value (0 empty, v >= 1 is tileset cell v-1) and flags (2 mirror, 1 vertical flip)
    public int[] cells;
    public byte[] cellFlags;
    public int viewX, viewY, viewW, viewH;
    public int imageX, imageY;

    public TileLayer(int cols, int rows, ImageSet tiles, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
        this.tileW = tileW;
        this.tileH = tileH;
        cells = new int[cols * rows];
        cellFlags = new byte[cols * rows];
    }

    /**
     * Writes outside the grid are silently dropped.
     */
    public void setCell(int col, int row, int value, int flags) {
        if (col < 0 || row < 0 || col >= cols || row >= rows)
            return;
        cells[row * cols + col] = value;
        cellFlags[row * cols + col] = (byte) flags;
    }

    public void draw(Graphics g, int x, int y) {
        if (cells == null || tiles == null || tiles.images == null || tiles.images[0] == null)
            return;
        Image img = tiles.images[0];
        // Tiles per tileset row; a tileset narrower than one tile draws nothing.
        int perRow = img.getWidth() / tileW;
        if (perRow <= 0)
            return;
        // The caller's clip is saved so it can be restored after clipping to the view.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, viewW, viewH);
        // Only tiles touching the view are visited: with tileW 16, viewX 20 and viewW 40, columns
        // run from 20/16 = 1 to 59/16 = 3.
        int c0 = Math.max(0, viewX / tileW), c1 = Math.min(cols - 1, (viewX + viewW - 1) / tileW);
        int r0 = Math.max(0, viewY / tileH), r1 = Math.min(rows - 1, (viewY + viewH - 1) / tileH);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int v = cells[r * cols + c];
                if (v <= 0)
                    continue;
                int t = v - 1;
                int sx = (t % perRow) * tileW, sy = (t / perRow) * tileH;
                // Tile values past the last full tileset row are skipped.
                if (sy + tileH > img.getHeight())
                    continue;
                int f = cellFlags[r * cols + c] & 3;
                // Both flags set (3) means a mirror plus a vertical flip, which is a 180°
                // rotation.
                int trans = f == 2 ? Sprite.TRANS_MIRROR
                        : f == 1 ? Sprite.TRANS_MIRROR_ROT180
                        : f == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                g.drawRegion(img, sx, sy, tileW, tileH, trans,
                        x + c * tileW - viewX, y + r * tileH - viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restoring the clip keeps the view clip from cutting off later drawing.
        g.setClip(cx, cy, cw, ch);
    }
}
