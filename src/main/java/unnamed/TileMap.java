/*
 * Draws a grid of byte tile numbers from one tile sheet at a scroll offset. The constructor
 * precomputes each cell's pixel rectangle and each sheet tile's source corner, so paint only adds
 * the offset, tests visibility and copies regions. setOffset and moveBy change the offset between
 * paints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

  private Image sheet = null;
  public int tileWidth = 0;
  public int tileHeight = 0;
  private int sheetCols = 0;
  private int sheetRows = 0;
  private int mapCols = 0;
  public int mapRows = 0;
  public int pixelWidth = 0;
  public int pixelHeight = 0;
  private byte[][] cells = null;
  /**
   * Indexed [row][col], each entry holds left, top, right and bottom in map pixels, before the
   * offset is added.
   */
  private int[][][] bounds = null;
  private int[][] sourceXY = null;
  /**
   * Added to every cell rectangle at paint time; positive values move the map right and down.
   */
  private int offsetX = 0;
  public int offsetY = 0;
  private boolean dirty = true;
  public int dstLeft;
  public int dstRight;
  public int dstTop;
  public int dstBottom;
  public int clipX = 0;
  public int clipY = 0;

  public int col = 0;
  public int row = 0;

  /**
   * Sheet tiles are numbered row-major: with a 64-pixel-wide sheet and tw 16, sheetCols is 4 and
   * tile index 5 sits at (16, 16). cells is indexed [row][col] and kept by reference, not copied.
   */
  public TileMap(int cols, int rows, Image tileSource, int tw, int th, byte[][] cells) {
    this.sheet = tileSource;
    this.mapCols = cols;
    this.mapRows = rows;
    this.tileWidth = tw;
    this.tileHeight = th;
    sheetCols = this.sheet.getWidth() / tw;
    sheetRows = this.sheet.getHeight() / th;
    this.cells = cells;
    this.bounds = new int[rows][this.mapCols][4];
    this.sourceXY = new int[sheetRows * sheetCols][2];
    this.pixelWidth = this.mapCols * tw;
    this.pixelHeight = rows * th;

    for (int c = 0; c < this.mapCols; c++) {
      for (int r = 0; r < rows; r++) {
        // Bounds convenience array
        this.bounds[r][c][0] = c * tw;
        this.bounds[r][c][1] = r * th;
        this.bounds[r][c][2] = c * tw + tw;
        this.bounds[r][c][3] = r * th + th;
      }
    }

    for (int c = 0; c < this.sheetCols; c++) {
      for (int r = 0; r < this.sheetRows; r++) {
        sourceXY[r * this.sheetCols + c][0] = c * tw;
        sourceXY[r * this.sheetCols + c][1] = r * th;
      }
    }
  }

  public final void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  public final void moveBy(int x, int y) {
    this.offsetX = this.offsetX + x;
    this.offsetY = this.offsetY + y;
  }

  /**
   * width and height act as the right and bottom edges of the view, and clipX and clipY as its
   * left and top. A tile partly off the view is still drawn when any of it is inside; for
   * example, dstLeft -8 with a 16-pixel tile gives dstRight 8. The public loop counters and dst
   * fields keep the last tile's values after paint.
   */
  public final void paint(Graphics g, int ctx, int cty, int width, int height) {
    if (this.dirty) {
      for (this.col = 0; this.col < this.mapCols; this.col++) {
        for (this.row = 0; this.row < this.mapRows; this.row++) {
          this.dstLeft = this.bounds[this.row][this.col][0] + this.offsetX;
          this.dstTop = this.bounds[this.row][this.col][1] + this.offsetY;
          this.dstRight = this.bounds[this.row][this.col][2] + this.offsetX;
          this.dstBottom = this.bounds[this.row][this.col][3] + this.offsetY;

          // Draw only tiles that overlap the visible area
          if (this.dstLeft < width && this.dstRight > this.clipX &&
                      this.dstTop < height && this.dstBottom > this.clipY) {
            // Cell values are 1-based: value 6 draws sheet tile index 5, and a cell of 0 would
            // index -1 and throw.
            g.drawRegion(this.sheet, this.sourceXY[this.cells[this.row][this.col] - 1][0],
                                    this.sourceXY[this.cells[this.row][this.col] - 1][1], this.tileWidth,
                                    this.tileHeight, Sprite.TRANS_NONE, this.dstLeft, this.dstTop, 0);
          }
        }
      }
    }
  }
}
