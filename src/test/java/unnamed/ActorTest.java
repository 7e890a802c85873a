/*
 * Tests Actor's movement and aiming rules on a Shot built over the shared master image, and on a
 * Ship as the target. The image resources are built once before all tests. Each case sets a
 * direction or position and checks the resulting direction code, frame or pixel coordinates.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Actor's rules: the rotation wrap, the fixed-point moves, the centre and the bearing to the ship. */
class ActorTest {

  @BeforeAll
  static void images() {
    Phone.midlet();
    // Building Resources fills Resources.masterImage, which actorAt and the Ship below both read.
    new Resources();
  }

  private static Shot actorAt(int x, int y) {
    // Spawn frame 46 is the base that the frames checked after each rotation are counted from.
    Shot actor = new Shot(Resources.masterImage, 44, 44, 1, 1, 0, 46, 0);
    actor.setPosition(x, y);
    return actor;
  }

  @Test
  void rotateWrapsWithinTheSixteenDirections() {
    Shot actor = actorAt(0, 0);
    actor.direction = 14;
    // 14 + 3 = 17 wraps to 1, subtracting 3 wraps back to 14, and a full turn of 16 leaves the
    // direction as it was.
    actor.rotate(3);
    assertEquals(1, actor.direction);
    assertEquals(47, actor.getFrame());
    actor.rotate(-3);
    assertEquals(14, actor.direction);
    assertEquals(48, actor.getFrame());
    actor.rotate(16);
    assertEquals(14, actor.direction);
  }

  @Test
  void movesKeepTheFractionsOfDiagonalStepsUntilTheSpriteIsPlacedElsewhere() {
    Shot actor = actorAt(0, 0);
    actor.setDirection(2);
    // Direction 2 is diagonal up-right: a step of 3 is about 2.121 on each axis, placed at 2 and
    // -2, while the fraction is carried on to the next move.
    actor.moveForward(3);
    assertEquals(2, actor.getX());
    assertEquals(-2, actor.getY());
    actor.moveForward(3);
    assertEquals(4, actor.getX(), "2.121 and 2.121 make 4.242");
    assertEquals(-4, actor.getY());
    for (int i = 0; i < 4; i++) {
      actor.moveForward(1);
    }
    assertEquals(7, actor.getX(), "4.242 and four steps of 0.707 make 7.07");
    // Moving the sprite drops the carried fraction, so from 50,50 one diagonal step of 0.707 shows
    // as 50 and 49.
    actor.setPosition(50, 50);
    actor.moveForward(1);
    assertEquals(50, actor.getX(), "placed elsewhere, the fraction starts again");
    assertEquals(49, actor.getY());
    actor.setDirection(12);
    actor.moveForward(5);
    assertEquals(45, actor.getX(), "direction 12 is left");
  }

  @Test
  void centresOfAFrameWiderThanTallTakeHalfTheWidthAcrossAndHalfTheHeightDown() {
    Shot actor = new Shot(Image.createImage(40, 20), 20, 10, 1, 1, 0, 0, 0);
    actor.setPosition(100, 100);
    assertEquals(110, actor.getCenterX());
    assertEquals(105, actor.getCenterY());
  }

  @Test
  void directionToRoundsTheBearingToTheShipToOneOfSixteen() {
    Shot actor = actorAt(100, 100);
    Ship ship = new Ship(Resources.masterImage, 44, 44, 36, 38);
    // The expected codes follow the same scheme as Gun.aimAt: rows and columns within 6 pixels
    // give 12, 4, 8 and 0, and in each quadrant nearly equal gaps give the middle code while
    // unequal gaps lean toward the larger one.
    int[][] cases = {
      // ship x, ship y, direction
      {0, 100, 12}, {200, 104, 4}, {100, 200, 8}, {103, 0, 0},
      {0, 22, 14}, {0, 0, 15}, {0, 222, 10}, {0, 300, 9},
      {200, 222, 6}, {300, 230, 5}, {222, 0, 2}, {222, 22, 3},
      // a gap difference of 6 is a diagonal below, but past the upper-right tolerance of 5
      {228, 244, 6}, {228, 0, 3},
    };
    for (int[] c : cases) {
      // One ship is reused and only moved for each case.
      ship.setPosition(c[0], c[1]);
      assertEquals(c[2], actor.directionTo(ship), "ship at " + c[0] + "," + c[1]);
    }
  }
}
