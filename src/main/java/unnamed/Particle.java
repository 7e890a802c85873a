/*
 * One particle of a ParticleField. spawn places it at random with a random depth and tint. step
 * moves it down by speed each tick and respawns it on the top row once it reaches the field
 * height. Deeper particles move more slowly and are drawn dimmer.
 */
package unnamed;

public final class Particle {

    public int posX;
    public int posY;
    public int depth;
    public int speed;
    public int color;
    private final ParticleField owner;

    public Particle(ParticleField field, int fieldWidth, int fieldHeight) {
        owner = field;
        speed = 5;
        color = 255;
    }

    public final void spawn() {
        // randomClamped's bound is exclusive, so x falls in 1 to width minus 2 and y in 1 to
        // height minus 1.
        posX = randomClamped(1, ParticleField.getWidth(owner) - 1);
        posY = randomClamped(1, ParticleField.getHeight(owner));
        // With the field's depth of 3, this yields 1 or 2, so speed is 3 or 1.
        depth = randomClamped(1, ParticleField.getDepth(owner));
        speed = ParticleField.getDepth(owner) / depth;
        int tint = randomClamped(1, 4);
        if (tint == 3) {
            // Packs the colour as 0xRRGGBB with each channel divided by depth; for example, tint 3
            // at depth 2 gives red and green 107 and blue 127.
            color = (215 / depth << 16) + (215 / depth << 8) + 255 / depth;
        } else if (tint == 2) {
            color = (255 / depth << 16) + (215 / depth << 8) + 215 / depth;
        } else {
            color = (215 / depth << 16) + (255 / depth << 8) + 215 / depth;
        }
    }

    public final void step() {
        posY += speed;
        if (posY >= ParticleField.getHeight(owner)) {
            posX = randomClamped(1, ParticleField.getWidth(owner) - 1);
            posY = 1;
            depth = randomClamped(1, ParticleField.getDepth(owner));
            speed = ParticleField.getDepth(owner) / depth;
            int tint = randomClamped(1, 4);
            if (tint == 3) {
                // Respawned particles use 205 instead of 215 for the two weaker channels.
                color = (205 / depth << 16) + (205 / depth << 8) + 255 / depth;
            } else if (tint == 2) {
                color = (255 / depth << 16) + (205 / depth << 8) + 205 / depth;
            } else {
                color = (205 / depth << 16) + (255 / depth << 8) + 205 / depth;
            }
        }
    }

    /**
     * Draws a value from 0 to bound minus 1 and raises anything below min to min, so min comes up
     * more often; for example, (1, 3) maps both 0 and 1 to 1. A negative min first flips the sign
     * at random.
     */
    private int randomClamped(int min, int bound) {
        int value = owner.randomBelow(ParticleField.getRandom(owner), bound);
        if (min > 0) {
            if (value < min) {
                value = min;
            }
        } else if (min < 0) {
            if (owner.randomBelow(ParticleField.getRandom(owner), 2) == 1) {
                value = -value;
            }
            if (value < min) {
                value = min;
            }
        }
        return value;
    }

    /**
     * Formats the particle as (X'5',Y'9',Z'2') for posX 5, posY 9 and depth 2.
     */
    public final String toString() {
        return "(X'" + posX + "',Y'" + posY + "',Z'" + depth + "')";
    }
}
