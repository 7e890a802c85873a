/*
 * Holds a fixed-size backdrop of falling particles, stored in a Hashtable keyed by Integer 1 to
 * count. tickAll moves each particle and draw plots each one as a single pixel in its own colour.
 * Particles read the field's width, height, depth and Random through the static accessors, so they
 * all share one time-seeded generator.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleField {

    private Random random;
    private Hashtable particles;
    private int particleCount;
    /**
     * Particle depth is drawn below this bound, and a particle's speed is this value divided by
     * its depth.
     */
    private int depth = 3;
    private int width;
    private int height;

    public ParticleField(int count, int fieldWidth, int fieldHeight) {
        random = new Random(System.currentTimeMillis());
        width = fieldWidth;
        height = fieldHeight;
        initParticles(count);
    }

    private void initParticles(int count) {
        particles = new Hashtable();
        particleCount = count;
        // Keys start at 1, matching the loops in draw and tickAll.
        int i = 1;
        while (i <= count) {
            Particle particle = new Particle(this, width, height);
            particle.spawn();
            particles.put(new Integer(i), particle);
            ++i;
        }
        System.gc();
    }

    public final void draw(Graphics g) {
        int i = 1;
        while (i <= particleCount) {
            Particle particle = (Particle) particles.get(new Integer(i));
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(particle.color);
            // A line whose endpoints are equal plots one pixel.
            g.drawLine(particle.posX, particle.posY, particle.posX, particle.posY);
            ++i;
        }
        System.gc();
    }

    public final void tickAll() {
        int i = 1;
        while (i <= particleCount) {
            Particle particle = (Particle) particles.get(new Integer(i));
            particle.step();
            ++i;
        }
        System.gc();
    }

    /**
     * bound must be positive; a bound of zero makes the modulus throw ArithmeticException. The
     * result runs from 0 to bound minus 1.
     */
    public final int randomBelow(Random rnd, int bound) {
        // Clearing the sign bit before the modulus ensures
        // we always return a value between 0 and the specified bound.
        return ((rnd.nextInt() << 1) >>> 1) % bound;
    }

    public static final int getWidth(ParticleField field) {
        return field.width;
    }

    public static final int getHeight(ParticleField field) {
        return field.height;
    }

    public static final int getDepth(ParticleField field) {
        return field.depth;
    }

    public static final Random getRandom(ParticleField field) {
        return field.random;
    }
}
