/*
 * A projectile actor that holds a speed and a damage value, advances by its own speed on each act
 * call, and hides itself when onExpire is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Shot extends Actor {
    public int damage = 1;
    public int speed = 1;

    /*
     * The sixth parameter is accepted but not used.
     */
    public Shot(final Image img, final int frameWidth, final int frameHeight,
                final int speed, final int damage, final int unused,
                final int frame, final int reserved) {
        super(img, frameWidth, frameHeight, frame, reserved);

        // If a call in this block throws, the error is printed and the constructor still returns;
        // damage and speed are assigned before the reference pixel, so they keep the passed
        // values.
        try {
            this.damage = damage;
            this.speed  = speed;

            // Origin at the center of the frame.
            this.defineReferencePixel(frameWidth / 2, frameHeight / 2);
        } catch (final Exception e) {
            System.out.println("Error setting up projectile : " + e.toString());
        }
    }

    /* ---------------------------------------------------------------------
     * act(Ship owner):
     * - Move straight forward each frame according to 'speed'.
     * --------------------------------------------------------------------- */
    @Override
    public final void act(final Ship owner) {
        // The owner argument is ignored; the step size comes only from the speed field.
        this.moveForward(this.speed);
    }

    /* ---------------------------------------------------------------------
     * onExpire(Ship owner):
     * - Hide the shot.
     * --------------------------------------------------------------------- */
    @Override
    public final void onExpire(final Ship owner) {
        // The shot is only made invisible here, and its fields stay as they are.
        this.setVisible(false);
    }
}
