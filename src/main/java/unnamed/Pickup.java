/*
 * Sprite for a stage element whose type decides visibility: types 0 to 8 show the given frame, and
 * any other type is hidden with the frame left unset.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Pickup extends Sprite {

  public int type = 0;

  /**
   * x and y reach Sprite as frame width and height, not as a position.
   */
  public Pickup(Image image, int frame, int type, int x, int y) {
    super(image, x, y);

    this.type = type;

    if (this.type < 0 || this.type > 8) {
      this.setVisible(false);
      return;
    }

    this.setFrame(frame);
   
  }
}
