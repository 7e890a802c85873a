/*
 * Sprite that lasts a set number of ticks, with its frame picked from a level code through
 * Resources.explosionFrame.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Explosion extends Sprite {

  private int lifetime = 20;
  private int ticks = 0;

  public int frameType = 0;

  private int width = 32;
  private int height = 32;

  /**
   * frameWidth and frameHeight go to Sprite as frame size; type is a level code such as 100, 200
   * or 300.
   */
  public Explosion(Image image, int lifetime, int type, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);
    this.lifetime = lifetime;
    this.frameType = type;
    this.setFrame(Resources.explosionFrame(this.frameType));
  }

  /**
   * Counts one tick per call: with lifetime 20 it first returns true on the 21st call.
   */
  public final boolean isExpired() {
    ++this.ticks;
    return this.ticks > this.lifetime;
  }
}
