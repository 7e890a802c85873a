/*
 * Sprite that creates Shot shots at a limited rate and picks one of 16 direction codes
 * toward the player. spawnShot builds each shot from the stored settings, at a position shifted by
 * the offset, at most once per delayMs. aimAt returns a code that a caller can store in frame, and
 * spawnShot applies frame as the shot's direction.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Gun extends Sprite {

  public int dx = 1;
  public int dy = 1;
  public int bias = 0;
  public int delayMs = 500;
  public long lastShotTime;
  public Image image = null;
  public int spawnFrame = 0;
  public int spawnLimit = 0;
  public int x = 0;
  public int y = 0;
  public int offsetX = 0;
  public int offsetY = 0;
  public int frame = 0;

  /**
   * c and r go to Sprite as frame width and height and are also stored as x and y, which spawnShot
   * passes to each Shot. Note that dy comes before dx in the parameter list.
   */
  public Gun(Level p, Image i, int c, int r, int sf, int sl, int dy, int dx) {
    super(i, c, r);
    try {
      this.dx = dx;
      this.dy = dy;
      this.image = i;
      this.x = c;
      this.y = r;
      this.spawnFrame = sf;
      this.spawnLimit = sl;
    } catch (Exception e) {
      System.out.println("Error setting up projectile : " + e.toString());
    }
  }

  public final void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  public final int absValue(int v) {
    return v < 0 ? v * -1 : v;
  }

  public final Shot spawnShot(int xv, int yv) {
    var p = (Shot)null;

    long elapsed;
    // Fires only when strictly more than delayMs has passed; lastShotTime starts at 0, so the
    // first call fires. Otherwise null is returned and the caller must check for it.
    if ((elapsed = System.currentTimeMillis() - this.lastShotTime) > this.delayMs) {
      p = new Shot(this.image, this.x, this.y, this.dy, this.dx, this.bias, this.spawnFrame, this.spawnLimit);
      p.setPosition(xv + this.offsetX, yv + this.offsetY);
      p.setDirection(this.frame);
      this.lastShotTime = System.currentTimeMillis();
    }

    return p;
  }

  /**
   * Returns 12 or 4 when the player's centre is within 6 pixels vertically of the offset point,
   * and 8 or 0 when within 6 horizontally. Otherwise the code depends on the quadrant: nearly
   * equal distances give the middle code, and unequal ones lean toward the larger axis. The
   * diagonal cases measure vertical distance with player.getY(), not the centre, and the
   * upper-right quadrant uses 5 instead of 6.
   */
  public final int aimAt(Ship player, int x, int y) {
    int centerX;
    int centerY = ((Actor)player).getCenterY();
    centerX = ((Actor)player).getCenterX();
    x += this.offsetX;
    y += this.offsetY;
    if (centerY <= y + 6 && centerY >= y - 6) {
      return player.getX() < this.getX() ? 12 : 4;
    } else if (centerX >= x - 6 && centerX <= x + 6) {
      return player.getY() > this.getY() ? 8 : 0;
    } else if (centerX <= x && centerY <= y) {
      if (this.absValue(this.absValue(centerX - x) - this.absValue(player.getY() - y)) <= 6) {
         return 14;
      } else {
         return this.absValue(centerX - x) > this.absValue(player.getY() - y) ? 13 : 15;
      }
    } else if (centerX <= x && centerY >= y) {
      if (this.absValue(this.absValue(centerX - x) - this.absValue(player.getY() - y)) <= 6) {
         return 10;
      } else {
         return this.absValue(centerX - x) > this.absValue(player.getY() - y) ? 11 : 9;
      }
    } else if (centerX >= x && centerY >= y) {
      if (this.absValue(this.absValue(centerX - x) - this.absValue(player.getY() - y)) <= 6) {
         return 6;
      } else {
         return this.absValue(centerX - x) > this.absValue(player.getY() - y) ? 5 : 7;
      }
    } else if (centerX >= x && centerY <= y) {
      if (this.absValue(this.absValue(centerX - x) - this.absValue(player.getY() - y)) <= 5) {
         return 2;
      } else {
         return this.absValue(centerX - x) > this.absValue(player.getY() - y) ? 3 : 1;
      }
    } else {
      return -1;
    }
  }
}
