/*
 * Sprite that creates Shot shots at a limited rate and picks one of 16 direction codes
 * toward the player. spawnShot builds each shot from the stored settings, at a position shifted by
 * the offset, at most once per delayMs. aimAt returns a code that a caller can store in direction,
 * and spawnShot applies it as the shot's direction.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Gun extends Sprite {

  public int damage = 1;
  public int speed = 1;
  public int bias = 0;
  public int delayMs = 500;
  public long lastShotTime;
  public Image image = null;
  public int spawnFrame = 0;
  public int spawnLimit = 0;
  public int shotWidth = 0;
  public int shotHeight = 0;
  public int offsetX = 0;
  public int offsetY = 0;
  public int direction = 0;

  /**
   * width and height go to Sprite as frame width and height and are also stored as shotWidth and
   * shotHeight, which spawnShot passes to each Shot. Note that speed comes before damage.
   */
  public Gun(Level level, Image image, int width, int height, int spawnFrame, int spawnLimit, int speed, int damage) {
    super(image, width, height);
    try {
      this.damage = damage;
      this.speed = speed;
      this.image = image;
      this.shotWidth = width;
      this.shotHeight = height;
      this.spawnFrame = spawnFrame;
      this.spawnLimit = spawnLimit;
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
    Shot p = null;

    // Fires only when strictly more than delayMs has passed; lastShotTime starts at 0, so the
    // first call fires. Otherwise null is returned and the caller must check for it.
    if (System.currentTimeMillis() - this.lastShotTime > this.delayMs) {
      p = new Shot(this.image, this.shotWidth, this.shotHeight, this.speed, this.damage, this.bias, this.spawnFrame, this.spawnLimit);
      p.setPosition(xv + this.offsetX, yv + this.offsetY);
      p.setDirection(this.direction);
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
    int centerY = player.getCenterY();
    centerX = player.getCenterX();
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
