/*
 * Homing shot that turns one step toward the player on each act call, while the shot lies in a
 * vertical band and is not touching the player. When counter is 2, the frames of its attached
 * layers turn with it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * This represents what is fired from a ship.
 * @see unnamed.Actor
 */
public final class Enemy extends Actor {

	public int speed = 200;

	private int limitY = 0;
	public boolean active = false;

	public Enemy(Image image1, int width1, int height1, int baseFrame1,
			int yLim, int speed1, int startFrame, int endFrame, int mode) {
		super(image1, width1, height1, startFrame, endFrame);
		try {
			super.mode = super.mode;
			limitY = yLim;
			super.mode = 1;
			super.takesFixedFrame = true;
			// The mode argument ends up in counter; a value of 2 makes turns shift the layer
			// frames too.
			super.counter = mode;
			defineReferencePixel(width1 / 2, height1 / 2);
		} catch(Exception e) {
			System.out.println("Error setting up projectile : " +
					e.toString());
		}
	}

	public final void act(Ship player) {

		// Steering runs only while y is above -height, below limitY and the shot is not touching
		// the player.
		if(getY() > -getHeight()) {

			if(getY() < limitY) {
				if(!collidesWith(player, false)) {

					int newD;
					// direction towards the player
					newD = directionTo(player);
					// already facing the player
					if(newD == super.direction) {
						// Already aimed: applyHits gets the direction and no turn is made.
						applyHits(newD, player);
						return;
					}
					if(newD > super.direction) {
						// more than half a turn away: turning the other way is shorter
						if(newD - super.direction > 8) {
							// adjust one unit in opposite direction
							rotate(-1);
							if(super.counter == 2) {
								shiftPalette(-1);
							}
							return;
						} else {
							rotate(1);
							if(super.counter == 2) {
								shiftPalette(1);
							}
							return;
						}
					} else if(newD < super.direction) {
						if(super.direction - newD < 8) {
							rotate(-1);
							if(super.counter == 2) {
								shiftPalette(-1);
							}
							return;
						} else {
							rotate(1);
							if(super.counter == 2) {
								shiftPalette(1);
							}
							return;
						}
					}
				}
			}
		}
	}

	public final void onExpire(Ship player) {

		// Only base frames 46 and 64 switch to frame 58 on expiry.
		if(super.baseFrame == 46) {
			this.setFrame(58);
			return;
		}

		if(super.baseFrame == 64) {
			this.setFrame(58);
		}

	}

	/**
	 * Turns the direction index of every attached layer by the given step,
	 * wrapping within 0..15.
	 * @param rate The step to turn by.
	 */
	private void shiftPalette(int rate) {
		int indx = 0;

		for(int i = 0; i < this.layerCount(); i++) {
			// 15 + 1 wraps to 0 and 0 - 1 wraps to 15.
			indx = ((Gun) super.layers.getLayerAt(i)).frame + rate;
			if(indx < 0)
				indx += 16;
			if(indx > 15)
				indx = indx % 16;
			((Gun) super.layers.getLayerAt(i)).frame = indx;
		}

	}

}
