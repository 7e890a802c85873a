/*
 * Level 1, "The Assault": its map, its enemy and turret grids, and its boss. build sets up all
 * three levels from their data.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Boss1Level {

  /**
   * Builds the level from fresh copies of its grids, which the level clears cell by cell as it
   * spawns.
   */
  public final Level create(Resources res, int width, int height) {
    // Map tiles: 1-based frames of the master sheet; row 0 is the top of the map.
    byte[][] tiles = {
      {  4, 13,  6, 36 },
      { 25, 11, 27, 24 },
      { 26, 13,  4,  2 },
      { 32, 13, 33, 10 },
      {  2,  7, 27,  9 },
      {  7, 17, 28,  5 },
      { 35, 36, 26,  6 },
      { 20, 23, 11, 26 },
      {  3, 10,  7, 14 },
      {  1, 28, 22, 13 },
      {  9, 35, 29, 14 },
      {  3,  4, 24, 28 },
      { 12,  8, 23, 34 },
      { 14,  3,  6, 15 },
      { 34, 24, 31,  2 },
      { 29,  4,  9, 10 },
      {  8, 31, 17, 17 },
      {  7,  2, 15,  8 },
      { 32, 13, 36, 34 },
      { 24,  7,  5, 22 },
      { 34, 21, 31,  2 },
      { 30, 17, 22, 32 },
      { 26, 20, 33, 35 },
      { 22, 14,  7, 20 }
    };
    // Air enemies: -1 empty, 1 and 2 the two kinds.
    byte[][] enemies = {
      { -1, -1, -1, -1 },
      { -1, -1,  1, -1 },
      {  2, -1, -1, -1 },
      {  1, -1, -1, -1 },
      {  1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      {  1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      {  1, -1, -1, -1 },
      { -1,  1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 }
    };
    // Ground turrets: -1 empty, 0 and 1 the two kinds.
    byte[][] ground = {
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      {  0, -1, -1, -1 },
      {  0, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1,  1, -1 },
      {  0, -1, -1, -1 },
      {  0, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1,  0 },
      { -1, -1, -1, -1 },
      { -1,  0, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 }
    };
    // Path of each turret: its index into Resources.spawnPatterns.
    byte[][] paths = {
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      {  3, -1, -1, -1 },
      {  4, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1,  8, -1 },
      {  8, -1, -1, -1 },
      {  0, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1,  5 },
      { -1, -1, -1, -1 },
      { -1,  8, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 },
      { -1, -1, -1, -1 }
    };
    return build(res, width, height, 1, tiles, enemies, ground, paths,
        Resources.boss1Image, Resources.explosionImage);
  }

  /**
   * Sets a level up in the order that Level needs: the map, then the enemy and turret grids, then
   * the boss, then the ship. The boss's health and its number of guns grow with the
   * level number n. Its death frames are the frames of the explosion image at the boss's size.
   */
  static Level build(Resources res, int width, int height, int n, byte[][] tiles,
      byte[][] enemies, byte[][] ground, byte[][] paths, Image boss, Image explosion) {
    Level level = new Level(res, width, height, n);
    level.loadMap(Resources.masterImage, 44, 44, tiles);
    level.setEnemyGrid(Resources.masterImage, 44, 44, 44, 44, enemies);
    level.setGroundGrid(Resources.masterImage, 44, 44, 44, 44, ground, paths);

    int bossWidth = boss.getWidth();
    int bossHeight = boss.getHeight();
    level.spawnBoss(boss, bossWidth, bossHeight, 4000 * n, 1);
    // Pattern 9 is the one whose steps sum to zero, so each lap ends where it began.
    level.boss.setPath(9);
    // n + 1 guns spread along the boss's lower edge, each firing the enemy shot, frame 56.
    for (int i = 0; i <= n; ++i) {
      Gun gun = new Gun(level, Resources.masterImage, 44, 44, 56, 56, 10, 200);
      gun.setOffset(i * (bossWidth - 44) / n, bossHeight - 22);
      gun.delayMs = 1500;
      level.boss.addLayer(gun);
    }
    level.boss.setDeathAnimation(explosion, 0,
        (explosion.getWidth() / bossWidth) * (explosion.getHeight() / bossHeight) - 1,
        bossWidth, bossHeight);

    // The ship starts at the bottom centre, above the HUD's last 44 pixels.
    level.ship = Resources.ship;
    Resources.ship.setTargets(level);
    Resources.ship.setPosition((width - Resources.ship.getWidth()) / 2,
        height - 44 - Resources.ship.getHeight());
    return level;
  }
}
