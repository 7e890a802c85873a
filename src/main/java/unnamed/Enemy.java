/*
 * Air enemy that turns one step toward the player on each act call, while it lies in a vertical
 * band and is not touching the player. When kind is 2, the directions of its attached guns turn
 * with it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An airborne enemy that homes in on the ship.
 * @see unnamed.Actor
 */
public final class Enemy extends Actor {

	public int explosionType = 200;

	private int limitY = 0;
	public boolean exploded = false;

	public Enemy(Image image, int frameWidth, int frameHeight, int ignoredA,
			int yLim, int ignoredB, int frame, int reserved, int kind) {
		super(image, frameWidth, frameHeight, frame, reserved);
		try {
			limitY = yLim;
			super.mode = 1;
			super.takesFixedFrame = true;
			// A kind of 2 makes turns shift the guns' directions too.
			super.kind = kind;
			defineReferencePixel(frameWidth / 2, frameHeight / 2);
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
						// Already aimed: fireGuns gets the direction and no turn is made.
						fireGuns(newD, player);
						return;
					}
					if(newD > super.direction) {
						// more than half a turn away: turning the other way is shorter
						if(newD - super.direction > 8) {
							// adjust one unit in opposite direction
							rotate(-1);
							if(super.kind == 2) {
								turnGuns(-1);
							}
							return;
						} else {
							rotate(1);
							if(super.kind == 2) {
								turnGuns(1);
							}
							return;
						}
					} else if(newD < super.direction) {
						if(super.direction - newD < 8) {
							rotate(-1);
							if(super.kind == 2) {
								turnGuns(-1);
							}
							return;
						} else {
							rotate(1);
							if(super.kind == 2) {
								turnGuns(1);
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
	private void turnGuns(int rate) {
		int indx = 0;

		for(int i = 0; i < this.layerCount(); i++) {
			// 15 + 1 wraps to 0 and 0 - 1 wraps to 15.
			indx = ((Gun) super.layers.getLayerAt(i)).direction + rate;
			if(indx < 0)
				indx += 16;
			if(indx > 15)
				indx = indx % 16;
			((Gun) super.layers.getLayerAt(i)).direction = indx;
		}

	}

}
