/*
 * Loads the shared sprite sheets, builds the player ship, and keeps game-wide state such as score
 * and lives in static fields. The constructor must run before the static images are used. loadLevel
 * swaps in one boss image at a time and then asks the matching level class to build the boss
 * level. Level names, instruction text and spawn patterns are fixed tables.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * This class contains references to all current images and other
 * static values
 */

public final class Resources {

  public static boolean soundOn = false;

  public static final String[] levelNames = new String[] {
    "The Assault", "Infiltration","Lions Den"
  };

  public static final String[] instructions = new String[] {
    "INSTRUCTIONS",
    "Use keypad and",
    "fire. Powerups",
    "provide better",
    "weapons.",
    "Good Luck!!"
  };

  public static Sprite shipSprite = null;

  public static Sprite bombSprite = null;

  public static Image boss1Image = null;
  public static Image explosionImage = null;
  public static Image boss2Image = null;
  public static Image explosionAltImage = null;
  public static Image boss3Image = null;
  public static Image explosionAltImage2 = null;

  public static Image masterImage = null;
  public static Ship ship = null;

  public static int score = 0;
  public static int lives = 3;

  public Resources() {

    try {
      // If either image fails to load, the rest of this block is skipped and the sprites stay
      // null; the ship is still attempted below.
      masterImage = Image.createImage("/MasterImages.png");

      explosionImage = Image.createImage("/bossexplosions.png");
      // Both alternate explosion fields refer to the same image as explosionImage.
      explosionAltImage = explosionImage;
      explosionAltImage2 = explosionImage;

      // 44 by 44 frames of the master sheet: frame 59 for the bomb and frame 57 for the ship.
      bombSprite = new Sprite(masterImage, 44, 44);
      bombSprite.setFrame(59);

      shipSprite = new Sprite(masterImage, 44, 44);
      shipSprite.setFrame(57);

    } catch (Exception e) {
      System.out.println("Could not load MasterImages.png : " + e.toString());
    }

    try {

      ship = new Ship(masterImage, 44, 44, 36, 38);
      ship.health = 500;
    } catch (Exception e) {
      System.out.println("Could not load MasterImages.png for ship : " + e.toString());
    }

  }

  /**
   * Before loading a boss image, the other two are released and gc is requested so only one boss
   * image is held. A failed load is printed but the level is still built; levels other than 1 to 3
   * return null.
   */
  public final Level loadLevel(int level, int width, int height) {
    if (level == 1) {

      boss2Image = null;
      boss3Image = null;
      System.gc();

      try {
        boss1Image = Image.createImage("/boss.png");

      } catch (Exception e) {
        System.out.println("Could not load level 1 BOSS boss.png : " + e.toString());
      }

      return (new Boss1Level()).create(this, width, height);
    } 

    if (level == 2) {

      boss1Image = null;
      boss3Image = null;
      System.gc();

      try {
        boss2Image = Image.createImage("/boss2.png");
      } catch (Exception e) {
        System.out.println("Could not load level 2 BOSS boss.png : " + e.toString());
      }
      return (new Boss2Level()).create(this, width, height);
      
    }

    if (level == 3) {

      boss1Image = null;
      boss2Image = null;
      System.gc();

      try {
        boss3Image = Image.createImage("/boss3.png");
      } catch (Exception e) {
        System.out.println("Could not load level 3 BOSS boss.png : " + e.toString());
      }

      return (new Boss3Level()).create(this, width, height);
    }
    return null;
  }

  public final Image getMasterImage() {
    return masterImage;
  }

  /**
   * Maps 100, 200 and 300 to frames 45, 44 and 43; any other value gives frame 0.
   */
  public static final int explosionFrame(int type) {

    return type == 100 ? 45 :
           (type == 200 ? 44 : (type == 300 ? 43 : 0));

  }

  /**
   * Levels are numbered from 1: level 2 gives "Infiltration", while 0 or 4 fall back to "LEVEL 0"
   * or "LEVEL 4".
   */
  public static final String levelName(int level) {
    String name = null;
    if (level <= levelNames.length && level > 0) {
      name = levelNames[level - 1];
    }

    if (name == null || name.equals("")) {
      name = "LEVEL " + level;
    }

    return name;
  }

  /**
   * Each pattern is a list of integer pairs, from 2 pairs up to 10.
   */
  public static final int[][][] spawnPatterns = {

  { { 0, 95 }, { 100, -60 } },

  { { 0, 95 }, { -100, -60 } },

  { { 0, 65 }, { 0, -65 }, { 0, 65 }, { -100, -60 } },

  { { 1, 0 }, { -10, 70 }, { 70, -1 }, { -70, -1 }, { 10, -1 }, { 1, 0 },
                    { -10, 70 }, { 70, -1 }, { -70, -1 }, { 10, -1 } },

  { { 0, 85 }, { 100, 65 } },

  { { 0, 85 }, { -100, 65 } },

  { { 0, 109 }, { -200, -10 } },

  { { 0, 89 }, { 200, -10 } },

  { { 0, 75 }, { 55, -10 }, { 0, -40 }, { -55, -10 } },

  { { 0, -50 }, { 0, 0 }, { -10, 0 }, { 20, 0 }, { -10, 50 }, { 0, -50 },
                    { 0, 0 }, { -20, 0 }, { 40, 0 }, { -20, 50 } }

  };

  public static final void addScore(int val) {
    score = score + val;
  }

  public static final int getScore() {
    return score;
  }

  public static final void resetScore() {
    score = 0;
  }

}
