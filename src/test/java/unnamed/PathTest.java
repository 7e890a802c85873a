/*
 * Steps Boss and Turret along their paths one advance call at a time and checks positions against
 * the segment offsets. A segment of n pixels takes n steps plus one call to finish it. A looping
 * boss path starts its next lap from where the last one ended, while a turret path stops at its
 * end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The line steps of the path followers, the boss's loop and the turrets' stop. */
class PathTest {

  @BeforeAll
  static void images() {
    Phone.midlet();
    // Builds the shared images that the sprites below are made from.
    new Resources();
  }

  private static void steps(Boss p, int n, boolean loop) {
    for (int i = 0; i < n; i++) {
      assertTrue(p.advance(loop));
    }
  }

  @Test
  void aPathWalksEachSegmentAlongItsLineAndLoopsFromWhereItEnds() {
    Boss p = new Boss(Resources.masterImage, 44, 44, 240, 320, 1, 0, 0);
    p.setPosition(100, 100);
    p.setPath(0);
    p.startPath();
    // Path 0's first segment is {0, 95}: 95 steps and a finishing call take y from 100 to 195.
    steps(p, 96, true);
    assertEquals(100, p.getX());
    assertEquals(195, p.getY(), "{0, 95}: 95 steps and the call that finishes it");
    for (int i = 1; i <= 100; i++) {
      assertTrue(p.advance(true));
      // x rises one pixel per step, and y stays within a pixel of the straight line.
      assertEquals(100 + i - 1, p.getX());
      assertTrue(Math.abs(p.getY() - (195 - (i - 1) * 60 / 100)) <= 1, "on the line of {100, -60}");
    }
    // Lap 1 ends at (200, 135), which is (100, 100) plus the net offset (100, 35).
    steps(p, 1, true);
    assertEquals(200, p.getX());
    assertEquals(135, p.getY());
    // A lap is 96 + 101 = 197 calls, so the second lap ends one offset further on, at (300, 170).
    steps(p, 197, true);
    assertEquals(300, p.getX(), "a second lap starts where the first ended");
    assertEquals(170, p.getY());
  }

  @Test
  void withoutLoopingAPathEndsAndATurretsPathAlwaysDoes() {
    Boss p = new Boss(Resources.masterImage, 44, 44, 240, 320, 1, 0, 0);
    p.setPath(1);
    p.startPath();
    steps(p, 96 + 100, false);
    // From the start at (0, 0), path 1 ends at (-100, 35). Without looping, advance then keeps
    // returning false.
    assertFalse(p.advance(false));
    assertEquals(-100, p.getX());
    assertEquals(35, p.getY());
    assertFalse(p.advance(false));

    Turret t = new Turret(Resources.masterImage, 44, 44, 240, 320, 2, 53, 55);
    t.setPath(1);
    t.startPath();
    // A turret's advance takes no loop flag, so the path ends on its 197th call.
    for (int i = 0; i < 196; i++) {
      assertTrue(t.advance());
    }
    assertFalse(t.advance());
    assertEquals(-100, t.getX());
    assertEquals(35, t.getY());
    assertFalse(t.advance());

    // An index one past the last pattern has no path to follow.
    t.setPath(Resources.spawnPatterns.length);
    t.startPath();
    assertFalse(t.advance(), "no such path");
  }
}
