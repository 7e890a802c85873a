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
   * frameWidth and frameHeight reach Sprite as its frame size.
   */
  public Pickup(Image image, int frame, int type, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);

    this.type = type;

    if (this.type < 0 || this.type > 8) {
      this.setVisible(false);
      return;
    }

    this.setFrame(frame);
   
  }
}
