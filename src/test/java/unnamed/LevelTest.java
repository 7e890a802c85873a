/*
 * Runs level 1 by hand, calling the engine's key callbacks, its private steerPlayer and
 * Level.update one tick at a time, so results depend on tick counts rather than on the game
 * thread. Each test gets a new Engine with score and lives reset. Helpers place the ship under a
 * target and fire, or lay a pickup on the ship. Counters, positions and lists are then read
 * straight from the level or by reflection.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of play, tick by tick: the engine as the MIDlet builds it, with level 1 from Resources,
 * its key callbacks, its steering and the level's own update, without the game thread's timing.
 */
class LevelTest {

  private Engine game;
  private Level world;
  private Ship ship;

  @BeforeEach
  void levelOne() {
    Resources.score = 0;
    Resources.lives = 3;
    // The Engine is built without starting its game thread, so nothing but the test advances the
    // level.
    game = new Engine(midlet());
    world = get(game, "world");
    ship = world.ship;
  }

  private void steer(int times) {
    for (int i = 0; i < times; i++) {
      // One call is one frame of steering from the keys held.
      call(game, "steerPlayer");
    }
  }

  private void update(int times) {
    for (int i = 0; i < times; i++) {
      world.update();
    }
  }

  /** Puts the ship below the target, fires once the guns' delay is over, and lets the shot fly. */
  private void shoot(Sprite target) throws InterruptedException {
    Thread.sleep(310);
    // 50 pixels below the target, so a shot fired upward reaches it within three updates.
    ship.setPosition(target.getX(), target.getY() + 50);
    ship.fire(true);
    update(3);
  }

  @Test
  void heldKeysSteerTheShipWithinItsLimitsAndItsShotsDestroyWhatTheyHit() throws Exception {
    assertEquals(232, ship.getY(), "above the HUD");
    // Key callbacks are given the device key code for each game action.
    game.keyPressed(game.getKeyCode(Canvas.LEFT));
    steer(40);
    assertEquals(-28, ship.getX(), "the last step passes the limit of -22 by less than a step");
    assertEquals(36, ship.getFrame());
    // RIGHT is pressed while LEFT is still held.
    game.keyPressed(game.getKeyCode(Canvas.RIGHT));
    int x = ship.getX();
    steer(1);
    assertEquals(x, ship.getX(), "both held: the ship stops");
    assertEquals(37, ship.getFrame());
    game.keyReleased(game.getKeyCode(Canvas.LEFT));
    steer(60);
    assertEquals(224, ship.getX(), "the right limit is 218");
    game.keyReleased(game.getKeyCode(Canvas.RIGHT));
    game.keyPressed(game.getKeyCode(Canvas.UP));
    steer(60);
    assertEquals(-27, ship.getY(), "the top limit is -22");
    game.keyReleased(game.getKeyCode(Canvas.UP));
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    steer(60);
    assertEquals(302, ship.getY(), "the bottom limit is 298");
    game.keyReleased(game.getKeyCode(Canvas.DOWN));

    // One steering frame with FIRE down fires one shot. It is read back as the head of
    // playerShots.
    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    steer(1);
    game.keyReleased(game.getKeyCode(Canvas.FIRE));
    Shot shot = (Shot) world.playerShots.head.value;
    assertEquals(0, shot.direction, "the home gun fires up");
    assertEquals(200, shot.damage);

    // After 31 updates the first enemy row has spawned.
    update(31);
    Enemy enemy = (Enemy) world.enemies.head.value;
    shoot(enemy);
    // 100 left after a 200 damage shot means the enemy started at 300.
    assertEquals(100, enemy.health, "a hit takes its damage");
    assertFalse(enemy.dying);
    shoot(enemy);
    assertTrue(enemy.dying, "the second hit destroys it");
    update(10);
    assertEquals(0, Resources.getScore(), "no score until its explosion ends");
    update(30);
    // The enemy is worth 200, added only when its explosion ends.
    assertEquals(200, Resources.getScore());

    Turret turret = (Turret) world.turrets.head.value;
    shoot(turret);
    assertTrue(turret.dying || turret.dead);
    update(40);
    assertNull(world.turrets.find(turret), "a destroyed turret is removed");
    // The turret adds 100, from 200 to 300.
    assertEquals(300, Resources.getScore());

    world.boss.setPosition(150, 100);
    // 150 is below one shot's 200 damage, so one hit brings the boss down.
    world.boss.health = 150;
    shoot(world.boss);
    assertTrue(world.boss.dying, "the boss goes down");
  }

  @Test
  void turretsDropPickupsThatApplyWhenTheShipTouchesThem() {
    // Lives start at 2 so the extra life pickup can be seen raising them to 3.
    Resources.lives = 2;
    Pickup[] items = new Pickup[8];
    // 3000 drops give each type that can drop a chance to appear. Items are indexed by type, and
    // the last of each type is kept.
    for (int i = 0; i < 3000; i++) {
      world.maybeSpawnPickup(10, 20);
      while (world.pickups.getSize() > 0) {
        Pickup item = (Pickup) world.pickups.getLayerAt(0);
        items[item.type] = item;
        world.pickups.remove(item);
      }
    }
    assertNull(items[0], "0 and 4 drop nothing");
    assertNull(items[4]);
    // At 480, the health pickup's cap at 500 can be seen below.
    ship.health = 480;
    take(items[1]);
    assertEquals(3, ship.layerCount(), "more guns");
    take(items[2]);
    // The shield halves 100 to 50, so 480 - 50 = 430.
    ship.takeDamage(100);
    assertEquals(430, ship.health, "the shield halves the damage");
    ship.health = 480;
    take(items[5]);
    assertEquals(500, ship.health, "health, capped");
    take(items[6]);
    assertEquals(1000, Resources.getScore());
    take(items[7]);
    assertEquals(3, Resources.lives);
    take(items[3]);
    assertEquals(2, ship.layerCount(), "the bomb guns replace the others");
    assertEquals(50, ((Gun) ship.layers.getLayerAt(0)).spawnFrame);
  }

  /** Lays the item just above the ship, where the next pickup update brings it onto the ship. */
  private void take(Pickup item) {
    item.setPosition(ship.getX(), ship.getY() - 1);
    world.pickups.append(item);
    world.updatePickups(ship);
    assertEquals(0, world.pickups.getSize(), "touched, the item is taken");
  }

  @Test
  void enemyShotsHurtTheShipAndADeadShipCostsALifeUntilTheLevelFails() {
    Gun gun = new Gun(world, Resources.masterImage, 44, 44, 56, 56, 10, 200);
    // Directions 6 to 10 are taken as downward, so this shot heads onto the ship.
    gun.direction = 8;
    world.addEnemyShot(gun.spawnShot(ship.getX(), ship.getY() - 20));
    world.update();
    // One update lands the shot, taking 500 to 300.
    assertEquals(300, ship.health);

    // Pickup type 2 is the shield.
    ship.collectPickup(new Pickup(Resources.masterImage, 70, 2, 44, 44));
    // Clearing the last shot time lets the gun fire again at once.
    gun.lastShotTime = 0;
    world.addEnemyShot(gun.spawnShot(ship.getX(), ship.getY() - 20));
    world.update();
    assertEquals(200, ship.health, "half as much with a shield");

    ship.takeDamage(2000);
    assertTrue(ship.dead);
    // The update handles the death: it costs a life and restores the ship.
    world.update();
    assertEquals(2, Resources.lives);
    assertEquals(500, ship.health);
    assertFalse(ship.dead);
    assertTrue(ship.isVisible());

    // The next death takes the last life without failing the level. A death with no lives left
    // fails it.
    Resources.lives = 1;
    ship.takeDamage(2000);
    world.update();
    assertFalse((Boolean) get(game, "levelFailed"), "the last life");
    ship.takeDamage(2000);
    world.update();
    assertTrue((Boolean) get(game, "levelFailed"), "no life left: the level fails");
  }

  @Test
  void theBossComesDownOnceTheMapStopsLoopsItsPathFiresAndItsDeathCompletesTheLevel()
      throws Exception {
    Boss boss = world.boss;
    // The map stops once offsetY reaches 0.
    while (world.map.offsetY < 0) {
      world.update();
    }
    assertTrue(boss.getY() < 0, "still above the screen when the map stops");
    world.enemies = new NodeList();
    // Clearing the other lists leaves only the boss acting, so the first enemy shot seen is its
    // own.
    world.turrets = new NodeList();
    world.enemyShots = new NodeList();
    while (!boss.armed) {
      world.update();
    }
    int x = boss.getX();
    int y = boss.getY();
    assertEquals(0, y);
    assertNotNull(world.enemyShots.head, "it fires");
    Shot shot = (Shot) world.enemyShots.head.value;
    assertTrue(shot.direction >= 6 && shot.direction <= 10, "down, at the ship");
    // 300 updates make one lap of the boss's path, and 600 make two.
    update(150);
    assertNotEquals(y, boss.getY());
    update(150);
    assertEquals(x, boss.getX(), "one lap of its path ends where it began");
    assertEquals(y, boss.getY());
    update(300);
    assertEquals(x, boss.getX(), "and so does the next");
    assertEquals(y, boss.getY());

    boss.health = 150;
    shoot(boss);
    assertTrue(boss.dying);
    assertFalse((Boolean) get(game, "levelComplete"));
    // The level completes only once the boss's death runs its course.
    update(10);
    assertTrue((Boolean) get(game, "levelComplete"));
  }

  @Test
  void theScrollCountersSpawnRowsAndTimeTheMessages() {
    assertTrue(world.spawnDelayEnd == 0 && world.warningEnd == 0 && world.introEnd == 0);
    int row = get(world, "scrollRow");
    // Scrolling starts eight rows short of the map's end.
    assertEquals(world.map.mapRows - 8, row);
    int top = world.map.offsetY;
    update(30);
    assertEquals(row, (int) get(world, "scrollRow"));
    assertTrue(world.spawnDelayEnd > 0, "GET READY from the first scroll");
    assertNull(world.enemies.head);
    update(1);
    assertEquals(row - 1, (int) get(world, "scrollRow"), "the first row comes after 31 pixels");
    assertNotNull(world.enemies.head, "and spawns its enemy");
    // A new enemy appears one tile, 44 pixels, above the screen.
    assertEquals(-44, ((Enemy) world.enemies.head.value).getY());
    update(44);
    assertEquals(row - 2, (int) get(world, "scrollRow"), "then one row every tile");
    // 31 + 44 = 75 updates moved the map 75 pixels: one pixel per update.
    assertEquals(top + 75, world.map.offsetY);
    while ((int) get(world, "scrollRow") > world.map.mapRows / 2) {
      assertEquals(0, world.warningEnd);
      world.update();
    }
    assertTrue(world.warningEnd > 0, "HALF WAY");
    while (world.map.offsetY < 0) {
      assertFalse(world.scrollStopped);
      world.update();
    }
    // One more update at offset 0 marks the scroll as stopped.
    world.update();
    assertTrue(world.scrollStopped);
    assertTrue(world.introEnd > 0, "DANGER");
  }

  @Test
  void shotsEnemiesAndPickupsAreCulledOnceOutOfRange() {
    update(31);
    Enemy enemy = (Enemy) world.enemies.head.value;
    // One update takes the enemy from 320 to 321, below the screen, where it is culled.
    enemy.setPosition(enemy.getX(), 320);
    world.update();
    assertEquals(321, enemy.getY());
    assertNull(world.enemies.find(enemy), "below the screen");

    Gun gun = new Gun(world, Resources.masterImage, 44, 44, 49, 51, 12, 200);
    Shot up = gun.spawnShot(160, -30);
    // The shot moves from -30 to -42 in one update. A second update takes it past -44.
    world.addPlayerShot(up);
    world.update();
    assertNotNull(world.playerShots.find(up), "-42 is still in range");
    world.update();
    assertNull(world.playerShots.find(up), "past -44");

    gun.lastShotTime = 0;
    gun.direction = 12;
    Shot left = gun.spawnShot(5, 100);
    world.addEnemyShot(left);
    world.update();
    assertNotNull(world.enemyShots.find(left), "44 pixels of slack left of the map");
    world.update();
    assertNull(world.enemyShots.find(left));

    Pickup item = new Pickup(Resources.masterImage, 72, 6, 44, 44);
    // A pickup at the bottom edge is culled by updatePickups.
    item.setPosition(0, 320);
    world.pickups.append(item);
    world.updatePickups(ship);
    assertEquals(0, world.pickups.getSize());
  }
}
