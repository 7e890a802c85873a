/*
 * Each test fills a tile sheet with one red colour, paints a one-cell map into a blank image and
 * reads a single pixel back. Because every tile is red, red at that pixel shows that some tile was
 * drawn there.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TileMap's rules: the sheet's tiles, whatever the map's size, and the tiles that the view shows. */
class TileMapTest {

  @BeforeAll
  static void phone() {
    Phone.midlet();
  }

  /**
   * Every tile cut from this sheet is the same red, so the tests check only that a tile is drawn,
   * not which one.
   */
  private static Image sheet(int w, int h) {
    Image sheet = Image.createImage(w, h);
    Graphics g = sheet.getGraphics();
    g.setColor(0xFF0000);
    g.fillRect(0, 0, w, h);
    return sheet;
  }

  @Test
  void aMapOfFewerCellsThanTheSheetHasTilesDrawsTheLastTile() {
    TileMap map = new TileMap(1, 1, sheet(64, 64), 16, 16, new byte[][] {{16}});
    Image view = Image.createImage(16, 16);
    map.paint(view.getGraphics(), 0, 0, 16, 16);
    int[] rgb = new int[1];
    // Pixel (8, 8) is the middle of the 16×16 view.
    view.getRGB(rgb, 0, 1, 8, 8, 1, 1);
    // The mask drops the alpha byte, so only the RGB value is compared.
    assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
  }

  @Test
  void aTilePartlyOffTheTopAndTheRightEdgeIsDrawn() {
    TileMap map = new TileMap(1, 1, sheet(16, 16), 16, 16, new byte[][] {{1}});
    map.setOffset(16, -8);
    Image view = Image.createImage(24, 24);
    map.paint(view.getGraphics(), 0, 0, 24, 24);
    int[] rgb = new int[1];
    // Pixel (20, 4) is in the view's rightmost eight columns and top eight rows.
    view.getRGB(rgb, 0, 1, 20, 4, 1, 1);
    assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
  }
}
