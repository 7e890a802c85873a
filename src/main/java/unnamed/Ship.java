/*
 * Player ship that moves in fixed steps, picks an animation frame by direction and carries its
 * guns as attached layers. collectPickup applies pickups by type and rebuilds the layer list. The
 * single homeGun is kept so later resets can re-attach it. takeDamage, act and
 * paintWithGlow share the shield state: shieldHits counts hits taken, and glowIndex cycles the
 * ring colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the player's 'ship'.
 * @see unnamed.Actor
 */
public final class Ship extends Actor {

	private int moveStep = 7;
	private boolean shielded = false;
	/**
	 * Hits left before the shield drops; collectPickup sets it to 20 and takeDamage lowers it.
	 */
	private int shieldHits = 15;
	/**
	 * Colour intensities read through glowIndex, which act keeps within 0..3.
	 */
	private int[] glowColors = { 100, 128, 150, 185 };
	private int glowIndex = 0;
	private int glowStep = 1;
	private Gun homeGun = null;

	/**
	 * Create a 'player' object. The player can move and fire.
	 * @param _image The image used for this actor.
	 * @param _width The width of a single frame of the image.
	 * @param _height The height of a single frame of the image.
	 * @param _startFrame The starting frame in the image.
	 * @param _endFrame The last frame in the image. (The last in anim sequence).
	 */
	public Ship(Image _image, int _width, int _height, int _startFrame, int _endFrame) {
		super(_image, _width, _height, _startFrame, _endFrame);

		for (int i = 0; i < super.layerCount(); i++) {
			super.removeLayer(i);
		}

		// Built once and kept in a field so collectPickup, restoreLayers and onExpire re-attach this
		// same gun after clearing layers.
		homeGun = new Gun(super.targets, _image, _width, _height, 49, 51, 12, 200);
		homeGun.direction = 0;
		homeGun.delayMs = 300;
		super.addLayer(homeGun);

		super.mode = 0;
	}

	public final void moveUp(boolean enforceLimits, int limit) {

		// The ship moves only while still beyond the limit, so the last step can pass it by up to
		// six pixels: y 10 with limit 5 ends at y 3.
		if(getY() > limit) {
			setPosition(getX(), getY() - moveStep);
			setFrame(super.baseFrame + 1);
		}

	}

	public final void moveDown(boolean enforceLimits, int limit) {
		if(getY() < limit) {
			setPosition(getX(), getY() + moveStep);
			setFrame(super.baseFrame + 1);
		}
	}

	public final void moveLeft(boolean enforceLimits, int limit) {
		if(getX() > limit) {
			setPosition(getX() - moveStep, getY());
			setFrame(super.baseFrame);
		}
	}

	public final void moveRight(boolean enforceLimits, int limit) {
		if(getX() < limit) {
			setPosition(getX() + moveStep, getY());
			setFrame(super.baseFrame + 2);
		}
	}

	public final void stopMoving() {
		setFrame(super.baseFrame + 1);
	}

	public final void fire(boolean alive) {
		super.fireGuns(0, null);
	}

	/**
	 * Returns the item's type so the caller can react; any type other than 1, 2, 3, 5 and 6
	 * changes nothing.
	 */
	public final int collectPickup(Pickup hit) {

		// bonus score
		if(hit.type == 6) {
			Resources.addScore(1000);
		}

		// shield
		if(hit.type == 2) {
			shieldHits = 20;
			shielded = true;
		}

		// health, capped at 500
		if(hit.type == 5) {
			// Example: 480 + 30 = 510 is capped to 500.
			super.health += 30;
			if(super.health > 500)
				super.health = 500;
		}

		// home gun plus two extra guns
		if(hit.type == 1) {

			// Removing index 0 until the list is empty clears every gun, and homeGun is then
			// re-added, so this pickup keeps the home gun.
			while(super.layerCount() > 0) {
				super.removeLayer(0);
			}
			super.addLayer(homeGun);
			Gun _rapid1 = new Gun(super.targets, super.image, 44, 44, 49,
					51, 12, 200);
			_rapid1.direction = 1;
			_rapid1.delayMs = 300;
			super.addLayer(_rapid1);

			Gun _rapid2 = new Gun(super.targets, super.image, 44, 44, 49,
					51, 12, 200);
			_rapid2.direction = 15;
			_rapid2.delayMs = 300;
			super.addLayer(_rapid2);
		}

		// two bomb guns replace all others
		if(hit.type == 3) {

			// The home gun is not re-added here, so only the two bomb guns remain until
			// restoreLayers or onExpire.
			while(super.layerCount() > 0) {
				super.removeLayer(0);
			}

			Gun _bomb1 = new Gun(super.targets, super.image, 44, 44, 50,
					50, 10, 200);
			_bomb1.direction = 1;
			_bomb1.delayMs = 300;
			super.addLayer(_bomb1);

			Gun _bomb2 = new Gun(super.targets, super.image, 44, 44, 50,
					50, 10, 200);
			_bomb2.direction = 15;
			_bomb2.delayMs = 300;
			super.addLayer(_bomb2);
		}

		return hit.type;

	}

	public final void restoreLayers() {
		while(super.layerCount() > 0) {
			super.removeLayer(0);
		}
		super.addLayer(homeGun);
	}

	public final void takeDamage(int amount) {

		// the shield halves the damage taken
		if(shielded)
			super.health -= amount >> 1;
		else
			super.health -= amount;

		// The timer falls on every hit. After a pickup sets it to 20, the 21st hit is still
		// halved, takes it to -1 and ends the shield.
		shieldHits--;

		if(shieldHits < 0) {
			shielded = false;
		}

		// Health of exactly 0 survives, and the dead check stops a dead ship from starting the
		// death again.
		if(super.health < 0 && !super.dead) {

			super.dying = true;

			if(super.hasDeathAnim) {
				setVisible(false);
				setImage(super.deathImage, super.deathWidth, super.deathHeight);
				setFrame(super.deathFrame);
				setVisible(true);
			} else {
				super.dead = true;
				setVisible(false);
			}
		}
	}

	public final void act(Ship dummy) {
		if(shielded) {
			// From 0 with step 1 the index goes 1, 2, then 3 flips the step; it goes 2, 1, and 0
			// flips it back.
			glowIndex += glowStep;
			if(glowIndex > 2 || glowIndex < 1)
				glowStep *= -1;
		}
	}

	public final void onExpire(Ship dummy) {
		setVisible(false);
		setFrame(super.baseFrame + 1);
		shielded = false;
		restoreLayers();
	}

	public final int getHealth() {
		return super.health;
	}

	public final void paintWithGlow(Graphics g) {
		paint(g);
		if(shielded) {
			// Three rings, each one pixel further out, are drawn over the sprite.
			g.setColor(0, 50, glowColors[glowIndex]);
			g.drawArc(getX(), getY(), getWidth(), getHeight(), 360, 360);
			g.setColor(glowColors[glowIndex], 50, glowColors[glowIndex]);
			g.drawArc(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2, 360, 360);
			g.setColor(glowColors[glowIndex], 50, 50);
			g.drawArc(getX() - 2, getY() - 2, getWidth() + 4, getHeight() + 4, 360, 360);
		}
	}
}
