/*
 * An Actor that follows the same relative-segment paths from Resources.spawnPatterns with the same
 * Bresenham stepping, but stops after the last segment. act does one of two things. While
 * animating is set, it plays frames and then restores the frame and transform for the current
 * direction. Otherwise it fires its emitters when the ship lies exactly in the facing direction.
 * Firing also needs the sprite strictly between the top edge and groundY, no overlap with the
 * ship, and a Level set through setTargets.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Turret extends Actor {

    public int pathSpeed = 2;
    public boolean armed = false;
    public boolean animating = false;
    private int animEndFrame = 0;
    private int groundY = 0;
    public int pathStep = 0;
    public int pathIndex = 0;
    public int pathLength = 0;
    private int targetX = 0;
    private int targetY = 0;
    public int curX = 0;
    public int curY = 0;
    public int error = 0;
    public int dx = 0;
    public int dy = 0;
    public int stepMajor;
    public int stepMinor;
    public int signX = 1;
    public int signY = 1;

    /**
     * limitY becomes groundY, the lower limit for firing in act; pathSpeed is only stored.
     */
    public Turret(Image img, int frameWidth, int frameHeight, int ignored, int limitY, int pathSpeed, int frame, int reserved) {
        super(img, frameWidth, frameHeight, frame, reserved);
        try {
            this.pathSpeed = pathSpeed;
            groundY = limitY;
            // Centres the reference pixel so transforms rotate around the middle.
            defineReferencePixel(frameWidth >> 1, frameHeight >> 1);
        } catch (Exception ex) {
            System.out.println("Error setting up projectile : " + ex.toString());
        }
    }

    /**
     * An out-of-range index stores -1, which disables advance.
     */
    public final void setPath(int index) {
        if (Resources.spawnPatterns.length > index && index >= 0) {
            pathIndex = index;
        } else {
            pathIndex = -1;
        }
    }

    public final void startPath() {
        if (Resources.spawnPatterns.length <= pathIndex || pathIndex < 0) {
            pathIndex = -1;
        } else {
            // Offsets are relative to the current position, and their signs are split from their
            // magnitudes; the doubled deltas keep the error term in whole numbers.
            pathLength = Resources.spawnPatterns[pathIndex].length;
            pathStep =0;
            targetX = getX() + Resources.spawnPatterns[pathIndex][pathStep][0];
            targetY = getY() + Resources.spawnPatterns[pathIndex][pathStep][1];
            curX = getX();
            curY = getY();
            error = 0;
            dx = Resources.spawnPatterns[pathIndex][pathStep][0];
            dy = Resources.spawnPatterns[pathIndex][pathStep][1];
            stepMajor = 0;
            stepMinor = 0;
            signX = 1;
            signY = 1;
            if (dx < 0) {
                signX = -1;
                dx = -dx;
            }
            if (dy < 0) {
                signY = -1;
                dy = -dy;
            }
            if (dy <= dx) {
                stepMajor = dx << 1;
                stepMinor = dy << 1;
            } else {
                stepMajor = dy << 1;
                stepMinor = dx << 1;
            }
        }
    }

    /**
     * There is no loop: after the last segment, pathIndex becomes -1 and every later call returns
     * false.
     */
    public final boolean advance() {
        if (pathIndex != -1) {
            if (stepLine(getX(), getY(), targetX, targetY)) {
                pathStep++;
                if (pathStep >= pathLength) {
                    pathIndex = -1;
                    return false;
                }
                targetX = getX() + Resources.spawnPatterns[pathIndex][pathStep][0];
                targetY = getY() + Resources.spawnPatterns[pathIndex][pathStep][1];
                curX = getX();
                curY = getY();
                error = 0;
                dx = Resources.spawnPatterns[pathIndex][pathStep][0];
                dy = Resources.spawnPatterns[pathIndex][pathStep][1];
                stepMajor = 0;
                stepMinor = 0;
                signX = 1;
                signY = 1;
                if (dx < 0) {
                    signX = -1;
                    dx = -dx;
                }
                if (dy < 0) {
                    signY = -1;
                    dy = -dy;
                }
                if (dy <= dx) {
                    stepMajor = dx << 1;
                    stepMinor = dy << 1;
                } else {
                    stepMajor = dy << 1;
                    stepMinor = dx << 1;
                }
            }
            return true;
        }
        return false;
    }

    public final void act(Ship ship) {
        int facing;
        // nextFrame wraps at the end of the frame sequence, so the animation runs until the frame
        // equals animEndFrame, then switches back to the direction's frame using the same tables
        // as rotate.
        if (getY() > 0 && animating) {
            nextFrame();
            if (getFrame() == animEndFrame) {
                animating = false;
                setFrame(frameOffsets[super.direction] + super.baseFrame);
                setTransform(transforms[super.direction]);
            }
        } else {
            // Outside the band between the top edge and groundY, nothing fires.
            if (getY() <= 0 || getY() >= groundY) {
                return;
            }
            // A rectangle collision test; while touching the ship, the sprite holds fire.
            if (super.collidesWith(ship, false)) {
                return;
            }
            // Fires only on an exact match among the sixteen directions; for example, facing 4
            // fires at a ship whose centre is in the same row within 6 pixels and whose left edge
            // is not to the left of this sprite's. takesFixedFrame and autoFrame stay false here,
            // so each shot uses its gun's own direction.
            facing = directionTo(ship);
            if (facing == super.direction && super.targets != null) {
                fireGuns(facing, ship);
            }
        }
    }

    // One Bresenham step; true once the target point is reached
    private boolean stepLine(int fromX, int fromY, int toX, int toY) {
        // The same stepping as in Boss: the sprite is set to the current point
        // first, then the major axis advances by one while the error term decides steps on the
        // minor axis.
        if (dy <= dx) {
            setPosition(curX, curY);
            if (curX == toX && curY == toY) {
                return true;
            } else {
                curX += signX;
                error += stepMinor;
                if (error > dx) {
                    curY += signY;
                    error -= stepMajor;
                }
            }
        } else {
            setPosition(curX, curY);
            if (curX == toX && curY == toY) {
                return true;
            } else {
                curY += signY;
                error += stepMinor;
                if (error > dy) {
                    curX += signX;
                    error -= stepMajor;
                }
            }
        }
        return false;
    }

    /**
     * Hides the sprite once update has marked the actor dead.
     */
    public final void onExpire(Ship ship) {
        setVisible(false);
    }
}
