/*
 * An Actor that walks a path of relative line segments from Resources.spawnPatterns, one pixel per
 * advance call, using integer Bresenham stepping, and can loop it. Call setPath, then startPath
 * once the sprite is in place, then advance each tick; each segment starts where the previous one
 * ended. act fires every attached gun each tick, aimed at the ship.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Boss extends Actor {

    public int pathSpeed = 2;
    public boolean armed = false;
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

    public Boss(Image img, int frameWidth, int frameHeight, int ignoredA, int ignoredB, int pathSpeed, int frame, int reserved) {
        super(img, frameWidth, frameHeight, frame, reserved);
        try {
            this.pathSpeed = pathSpeed;
            // Puts the reference pixel at the frame centre, so Sprite transforms rotate around the
            // middle.
            defineReferencePixel(frameWidth / 2, frameHeight / 2);
            super.takesFixedFrame = false;
            // With autoFrame set and takesFixedFrame cleared, fireGuns aims each shot through
            // Gun.aimAt, so the direction that act passes in is not used.
            super.autoFrame = true;
        } catch (Exception ex) {
            System.out.println("Error setting up projectile : " + ex.toString());
        }
    }

    /**
     * An index outside spawnPatterns stores -1, which makes advance do nothing and return false.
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
            // Each pattern entry is an {x, y} offset from the segment's start. For example, {6,
            // -2} gives signX 1, signY -1, dx 6, dy 2, stepMajor 12 and stepMinor 4; the doubled
            // values keep the error term in whole numbers.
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

    // One Bresenham step; true once the target point is reached
    private boolean stepLine(int fromX, int fromY, int toX, int toY) {
        // The sprite is placed at the current point before the target test, so the endpoint is
        // shown on the call that returns true. Tracing {6, 2} from (0,0) shows (0,0), (1,0),
        // (2,1), (3,1), (4,1), (5,2) and (6,2), and the seventh call returns true. A {0, 0}
        // segment finishes on the first call.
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

    public final boolean advance(boolean loop) {
        if (pathIndex != -1) {
            if (stepLine(getX(), getY(), targetX, targetY)) {
                // The finished segment's target is now the current position, so the next segment's
                // offsets are added from here.
                pathStep++;
                if (pathStep >= pathLength) {
                    if (!loop) {
                        pathIndex = -1;
                        return false;
                    } else {
                        // Looping restarts at the first segment from the current spot, so a path
                        // whose offsets do not sum to zero shifts each lap.
                        pathStep = 0;
                    }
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
            // Returns true while a path is active, including the call that only finishes a
            // segment.
            return true;
        }
        return false;
    }

    public final void act(Ship ship) {
        // Fires all emitters every tick, without checking whether the ship is in line.
        fireGuns(directionTo(ship), ship);
    }

    public final void onExpire(Ship ship) {
        setVisible(false);
    }
}
