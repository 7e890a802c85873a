package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The ship's shield, which halves the damage of twenty-one hits, and its health at and below 0. */
class ShipTest {

  @Test
  void theShieldHalvesTwentyOneHitsAndAShipAtZeroLives() {
    Phone.midlet();
    new Resources();
    Ship ship = Resources.ship;
    ship.health = 1000;
    ship.collectPickup(new Pickup(Resources.masterImage, 70, 2, 44, 44));
    for (int i = 0; i < 21; i++) {
      ship.takeDamage(10);
    }
    assertEquals(895, ship.health);
    ship.takeDamage(10);
    assertEquals(885, ship.health, "the shield is gone");
    ship.takeDamage(885);
    assertFalse(ship.dying, "health of exactly 0 survives");
    ship.takeDamage(1);
    assertTrue(ship.dead);
    assertFalse(ship.isVisible());
  }
}
