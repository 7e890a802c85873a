/*
 * Base class for moving game sprites. Each sprite faces one of sixteen directions, moves in
 * fixed-point steps, dies with an optional animation, and fires shots from guns
 * kept in its own LayerManager. Each tick the owner calls update. While the actor is alive, update
 * runs the subclass act; once it is dying, update steps the death frames and finally calls
 * onExpire. rotate, setDirection and moveForward all use direction as an index into the
 * sixteen-entry tables, so direction must stay within 0 to 15. fireGuns asks each attached
 * Gun for a shot and hands it to the Level given to setTargets.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public abstract class Actor extends Sprite {

    /**
     * A value of 1 sends shots from fireGuns to the level's enemy list; any other value sends
     * them to the player list.
     */
    public int mode = 1;
    public int kind = 0;
    public int health = 100;
    /**
     * Index 0 to 15 into the tables below, stepping clockwise: 0 moves up, 4 right, 8 down and 12
     * left, because moveForward negates the sine for screen Y.
     */
    public int direction = 8; // used for facing and rotation
    public int baseFrame = 0;
    public int deathFrame = 0;
    public int lastFrame = 0;
    public int deathWidth = 0;
    public int deathHeight = 0;
    public boolean hasDeathAnim = false;
    public boolean dying = false;
    public boolean dead = false;
    private int halfWidth = 0;
    private int halfHeight = 0;
    public Level targets = null;
    public LayerManager layers = new LayerManager(); // attached guns
    public Image image = null;
    public Image deathImage = null; // death animation frames
    public boolean takesFixedFrame = false; // shots take the direction passed in
    public boolean autoFrame = false; // shots aim at the target
    /**
     * Holds the Sprite transform for each direction; together with frameOffsets, it lets three
     * frames starting at baseFrame serve all sixteen directions.
     */
    public static final int[] transforms = {
        0, 0, 0, 7, 5, 5, 5, 1, 3, 3, 3, 4, 6, 6, 6, 2
    };
    public static final int[] frameOffsets = {
        0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1
    };
    /**
     * Cosine and sine of direction times 22.5 degrees, scaled by 1000, so moveForward produces
     * thousandths of a pixel.
     */
    public static final int[] cosTable = {
        0, 383, 707, 924, 1000, 924, 707, 383, 0, -383, -707, -924, -1000, -924, -707, -383
    };
    public static final int[] sinTable = {
        1000, 924, 707, 383, 0, -383, -707, -924, -1000, -924, -707, -383, 0, 383, 707, 924
    };
    /**
     * Position in thousandths of a pixel, so the fractional parts of diagonal moves add up across
     * ticks instead of being dropped.
     */
    private int fixX = 0;
    private int fixY = 0;

    public Actor(Image img, int frameWidth, int frameHeight, int frame, int unused) {
        super(img, frameWidth, frameHeight);
        baseFrame = frame;
        setFrame(baseFrame);
        image = img;
        // The half-size offsets used by getCenterX and getCenterY are set once here; takeDamage's
        // switch to the death image does not update them.
        halfWidth = frameWidth / 2;
        halfHeight = frameHeight / 2;
    }

    /**
     * fireGuns dereferences targets, so this must be called before an actor with emitters fires.
     */
    public final void setTargets(Level level) {
        targets = level;
    }

    public final void addLayer(Gun gun) {
        if (gun != null) {
            layers.append(gun);
        }
    }

    /**
     * Indexes at or past the end are ignored.
     */
    public final void removeLayer(int index) {
        if (index < layers.getSize()) {
            layers.remove(layers.getLayerAt(index));
        }
    }

    public final int layerCount() {
        return layers.getSize();
    }

    public final int getCenterX() {
        return getX() + halfWidth;
    }

    public final int getCenterY() {
        return getY() + halfHeight;
    }

    public final int abs(int value) {
        if (value < 0) {
            return value * -1;
        }
        return value;
    }

    /**
     * Wraps the sum back into 0 to 15: for example, 14 rotated by 3 gives 17, then 1, and 1
     * rotated by -3 gives -2, then 14. It then sets the frame and transform for the new direction.
     */
    public final void rotate(int amount) {
        direction += amount;
        if (direction < 0) {
            direction += 16;
        }
        if (direction > 15) {
            direction %= 16;
        }
        setFrame(frameOffsets[direction] + baseFrame);
        setTransform(transforms[direction]);
    }

    /**
     * distance is in pixels; for example, direction 2 with distance 3 adds 2121 to fixed X and
     * -2121 to fixed Y, about 2.1 pixels up and to the right.
     */
    public final void moveForward(int distance) {
        moveBy(
                distance * cosTable[direction],
                (-distance) * sinTable[direction]
        );
    }

    // Moves in thousandths of a pixel, resyncing when the sprite was moved elsewhere
    private void moveBy(int deltaX, int deltaY) {
        int curX = getX();
        int curY = getY();
        int diffX = Math.abs(fixX - (curX * 1000));
        int diffY = Math.abs(fixY - (curY * 1000));
        // A gap of more than one pixel means setPosition was called from elsewhere. For example,
        // fixX 5500 with the sprite at x 20 gives a gap of 14500, so the accumulator restarts from
        // 20000. Smaller gaps are this method's own leftover fraction and are kept.
        if (diffX > 1000 || diffY > 1000) {
            fixX = curX * 1000;
            fixY = curY * 1000;
        }
        fixX += deltaX;
        fixY += deltaY;
        // Integer division drops the fraction for display, while fixX and fixY keep it.
        setPosition(fixX / 1000, fixY / 1000);
    }

    /**
     * Unlike rotate, this changes only the transform, not the frame, and does not wrap the value,
     * so it must already be within 0 to 15.
     */
    public final void setDirection(int newDirection) {
        direction = newDirection;
        setTransform(transforms[direction]);
    }

    /**
     * Rounds the bearing to the ship to one of the sixteen directions. A ship centre within 6
     * pixels of the same row or column gives a pure horizontal or vertical direction, chosen by
     * comparing top-left corners. Otherwise the quadrant's diagonal is used, unless the horizontal
     * gap and the vertical gap (measured from the ship's top edge to this actor's centre) differ
     * by more than 6; then the neighbouring direction toward the larger gap is chosen.
     */
    public final int directionTo(Ship ship) {
        int targetY = ship.getCenterY();
        int targetX = ship.getCenterX();
        int result;
        int distX;
        int distY;
        int myX = getCenterX();
        int myY = getCenterY();
        if (targetY <= myY + 6 && targetY >= myY - 6) {
            if (ship.getX() < getX()) {
                return 12;
            } else {
                return 4;
            }
        } else if (targetX >= myX - 6 && targetX <= myX + 6) {
            if (ship.getY() > getY()) {
                return 8;
            } else {
                return 0;
            }
        } else if (targetX <= myX && targetY <= myY) {
            distX = abs(targetX - myX);
            distY = abs(ship.getY() - myY);
            result = 14;
            if (abs(distX - distY) > 6) {
                if (abs(targetX - myX) > abs(ship.getY() - myY)) {
                    result = 13;
                } else {
                    result = 15;
                }
            }
            return result;
        } else if (targetX <= myX && targetY >= myY) {
            distX = abs(targetX - myX);
            distY = abs(ship.getY() - myY);
            result = 10;
            if (abs(distX - distY) > 6) {
                if (abs(targetX - myX) > abs(ship.getY() - myY)) {
                    result = 11;
                } else {
                    result = 9;
                }
            }
            return result;
        } else if (targetX >= myX && targetY >= myY) {
            distX = abs(targetX - myX);
            distY = abs(ship.getY() - myY);
            result = 6;
            if (abs(distX - distY) > 6) {
                if (abs(targetX - myX) > abs(ship.getY() - myY)) {
                    result = 5;
                } else {
                    result = 7;
                }
            }
            return result;
        } else if (targetX < myX || targetY > myY) {
            return -1;
        } else {
            // The remaining case is a target up and to the right; this branch uses a tolerance of
            // 5 instead of 6.
            distX = abs(targetX - myX);
            distY = abs(ship.getY() - myY);
            result = 2;
            if (abs(distX - distY) > 5) {
                if (abs(targetX - myX) > abs(ship.getY() - myY)) {
                    result = 3;
                } else {
                    result = 1;
                }
            }
            return result;
        }
    }

    public void takeDamage(int amount) {
        // Death starts only when health drops below zero, so an actor with 100 health survives a
        // 100-point hit at 0.
        health -= amount;
        if (health < 0) {
            dying = true;
            if (hasDeathAnim) {
                // Computed before setImage because getWidth and getHeight change with it. This
                // centres the death frame on the old sprite: for example, x 100, width 16 and
                // deathWidth 32 give 92.
                int deathX = getX() + (getWidth() >> 1) - (deathWidth >> 1);
                int deathY = getY() + (getHeight() >> 1) - (deathHeight >> 1);
                this.setImage(deathImage, deathWidth, deathHeight);
                setFrame(deathFrame);
                setPosition(deathX, deathY);
            } else {
                // Without a death animation the actor is marked dead at once, and update calls
                // onExpire on its next call.
                dead = true;
                setVisible(false);
            }
        }
    }

    /**
     * Frames firstFrame to endFrame of deathImage play one per update call; their size may differ
     * from the live sprite's.
     */
    public final void setDeathAnimation(Image deathImage, int firstFrame, int endFrame, int frameWidth, int frameHeight) {
        deathFrame = firstFrame;
        lastFrame = endFrame;
        hasDeathAnim = true;
        this.deathImage = deathImage;
        deathWidth = frameWidth;
        deathHeight = frameHeight;
    }

    public abstract void act(Ship ship);

    public abstract void onExpire(Ship ship);

    /**
     * While dying with an animation, advances one frame per call until lastFrame is shown, then
     * marks the actor dead and calls onExpire.
     */
    public final void update(Ship ship) {
        if (!dying) {
            act(ship);
        } else if (hasDeathAnim) {
            if (getFrame() < lastFrame) {
                setFrame(getFrame() + 1);
            } else {
                dead = true;
                onExpire(ship);
            }
        } else {
            dead = true;
            onExpire(ship);
        }
    }

    /**
     * For each attached Gun, spawns a shot at this sprite's top-left corner and sets its
     * direction. The direction is the caller's value if takesFixedFrame is set, Gun.aimAt
     * toward the ship if autoFrame is set, and otherwise the gun's own direction. A null shot
     * is skipped.
     */
    public final void fireGuns(int fixedDirection, Ship ship) {
        for (int i = 0; i < layers.getSize(); i++) {
            Gun p = (Gun) layers.getLayerAt(i);
            if (p != null) {
                int defaultDirection = p.direction;
                Shot s = p.spawnShot(getX(), getY());
                if (s != null) {
                    if (takesFixedFrame) {
                        s.setDirection(fixedDirection);
                    } else if (autoFrame) {
                        s.setDirection(p.aimAt(ship, getX(), getY()));
                    } else {
                        s.setDirection(defaultDirection);
                    }
                    if (mode == 1) {
                        targets.addEnemyShot(s);
                    } else {
                        targets.addPlayerShot(s);
                    }
                }
            }
        }
    }
}
