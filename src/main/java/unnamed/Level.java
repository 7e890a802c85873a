/*
 * Runs one stage of a vertically scrolling shooter: a tile map scrolls down a pixel per update,
 * and grid rows of airborne enemies and path-following ground turrets are spawned as they enter
 * the view. The set-up calls must run first: loadMap, then setEnemyGrid and setGroundGrid, then
 * spawnBoss, and then set ship, because update dereferences all of them. Each update
 * scrolls, spawns and moves enemies, resolves shots, clears finished explosions, moves pickups,
 * advances the boss, then lets ship act. Deaths are reported through
 * listener.onLevelEvent: 0 when boss dies, 1 when ship does.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class Level
{
	/**
	 * Visible area size; objects whose y passes height are culled, and spawn x positions centre
	 * the map on width.
	 */
	public int width = 0;
	public int height = 0;
	/**
	 * Screen x range covered by the map, set by loadMap; shots are culled once they leave it, with
	 * 44 pixels of slack on the left.
	 */
	private int mapLeft = 0;
	private int mapRight = 0;
	private int mapWidth = 0;
	private int mapHeight = 0;
	
	public boolean scrollStopped = false;
	
	public Boss boss = null;
	public TileMap map = null;
	public NodeList playerShots = new NodeList();
	public NodeList enemyShots = new NodeList();
	
	public NodeList enemies = new NodeList();
	/**
	 * Enemy kinds per map row and column: -1 is empty, 1 and 2 select an enemy kind, and a cell is
	 * set to -1 once spawned so it never spawns twice.
	 */
	private byte[][] enemyGrid = null;
	public NodeList turrets = new NodeList();
	/**
	 * Ground turret kinds per cell (0 or 1, -1 empty); groundTypes holds the matching value passed
	 * to setPath.
	 */
	private byte[][] groundGrid = null;
	private byte[][] groundTypes = null;
	
	public LayerManager explosions = new LayerManager();
	public LayerManager pickups = new LayerManager();
	
	private Resources resources = null;
	private Random random = new Random();
	
	public Ship ship = null;
	public Engine listener = null;
	public int levelIndex = 0;
	
	/**
	 * Map row index whose cells spawn next; it counts down from near the bottom of the grid as the
	 * map scrolls down.
	 */
	private int scrollRow = 0;
	/**
	 * Pixels scrolled since the last row boundary; reaching map.tileHeight moves scrollRow on.
	 */
	private int rowTick = 0;
	/**
	 * True only on the update where a row boundary was crossed, so each row's spawn pass runs
	 * once; it is left as it was once scrolling stops, and cleared cells keep any repeat pass
	 * harmless.
	 */
	private boolean rowReady = true;
	
	public int scrollOffset = 0;
	public int scrollGap = 0;
	
	/**
	 * Timers: 0 means idle, a positive value is a deadline from System.currentTimeMillis, and
	 * spawnDelayEnd becomes -1 once its deadline has passed.
	 */
	public long spawnDelayEnd = 0;
	public long warningEnd = 0;
	public long introEnd = 0;
	
	/**
	 * Viewport handed to map.paint by drawLevel.
	 */
	private int drawX = 0;
	private int drawY = 0;
	private int drawWidth = 0;
	private int drawHeight = 0;
	
	
	public Level(Resources res, int width, int height, int index)
	{
		resources = res;
		this.width = width;
		this.height = height;
		levelIndex = index;
	}
	
	public final void setDrawBounds(int x, int y, int w, int h)
	{
		drawX = x;
		drawY = y;
		drawWidth = w;
		drawHeight = h;
	}
	
	/**
	 * updateScroll goes first so rowReady already reflects this update's scroll step when the
	 * spawn passes read it.
	 */
	public final void update()
	{
		updateScroll();
		
		updateEnemies(ship);
		updateGroundEnemies(ship);
		updateShots(ship);
		removeFinishedExplosions();
		updatePickups(ship);
		
		updateBoss(ship, true);
		ship.act(ship);
		
		// listener may be null here; ship's death is reported on every update while dead
		// stays set.
		if ((ship.dead) && (listener != null))
		{
			listener.onLevelEvent(1, levelIndex);
			return;
		}
	}
	
	/**
	 * Paints back to front: map, enemies, armed turrets, explosions, pickups, boss, then all
	 * shots. Any exception is logged and the rest of that frame is skipped.
	 */
	public final void drawLevel(Graphics gfx)
	{
		Enemy en = null;
		Turret tur = null;
		
		try
		{
			map.paint(gfx, drawX, drawY, drawWidth, drawHeight);
			
			ListNode n = enemies.head;
			
			while (n != null)
			{
				en = ((Enemy)n.value);
				// The next node is fetched before the current value is used, the same pattern the
				// update loops rely on to remove the current node safely.
				n = enemies.getNext(n);
				en.paint(gfx);
				en = null;
			}
			
			n = turrets.head;
			
			while (n != null)
			{
				tur = ((Turret)n.value);
				n = turrets.getNext(n);
				if (tur.armed)
				{
					tur.paint(gfx);
				}
				tur = null;
			}
			
			explosions.paint(gfx, 0, 0);
			
			pickups.paint(gfx, 0, 0);
			
			boss.paint(gfx);
			
			drawShots(gfx);
			
			return;
		}
		catch (Exception e)
		{
			System.out.println("Level.drawLevel(" + levelIndex + ") : " + e.toString());
			return;
		}		
	}
	
	public final void spawnBoss(Image sprites, int spriteWidth, int spriteHeight, int health, int speed)
	{
		// The boss starts centred horizontally and mapHeight pixels above the top, so
		// updateBoss lowers it a pixel per update until its y reaches 0.
		boss = new Boss(sprites, sprites.getWidth(), sprites.getHeight(), width, height, 1, 0, 0);
		boss.health = health;
		boss.setPosition(((width / 2) - (sprites.getWidth() / 2)), -mapHeight);
		boss.setDirection(0);
		boss.setTargets(this);
	}

	/**
	 * Places the enemies of the rows already in view when the stage starts, using map, mapWidth
	 * and scrollOffset, so it needs loadMap first; it reads map.mapRows rows, so enemyGrid needs
	 * at least that many.
	 */
	public final void setEnemyGrid(Image sprites, int spriteWidth, int spriteHeight, int tileWidth, int tileHeight, byte[][] enemyGrd)
	{
		enemyGrid = enemyGrd;
		int row = 0;
		int col = 0;
		int colCount = enemyGrid[0].length;
		int rowCount = map.mapRows;
		// Example: height 320 with 44-pixel tiles gives 321 / 44 = 7, and the loop covers those 7
		// rows plus one more above them.
		int rowsShown = (height + 1) / map.tileHeight;
		int x = 0;
		int y = 0;
		
		Actor en = null;
		Gun endWeapon = null;
		
		try
		{
			// place the enemies of the rows already visible at start
			for (row = rowCount - 1; row >= rowCount - rowsShown - 1; --row)
			{
				for (col = 0; col < colCount; ++col)
				{
					if (enemyGrid[row][col] == -1)
					{
						continue;
					}
					else if (enemyGrid[row][col] == 1)
					{
						en = new Enemy(Resources.masterImage, tileWidth, tileHeight, width, height, 0, 46, 48, 1);
						// Column x offset by half the screen minus half the map, which centres the
						// grid the same way loadMap centres the tiles.
						x = col * tileWidth + (width >> 1) - (mapWidth >> 1);
						// The topmost row handled, rowCount - rowsShown - 1, lands at scrollOffset
						// - tileHeight, and each lower row one tile further down.
						y = ((row - (rowCount - rowsShown)) * tileHeight) + scrollOffset;
						en.setPosition(x, y);
						en.health = 300;
						enemies.add(en);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 56, 56, 10, 200);
						endWeapon.direction = en.direction;
						en.setTargets(this);
						
						endWeapon.delayMs = 1300;
						en.addLayer(endWeapon);
						endWeapon = null;
						en = null;
					}
					else if (enemyGrid[row][col] == 2)
					{
						en = new Enemy(Resources.masterImage, tileWidth, tileHeight, width, height, 0, 64, 66, 2);
						x = col * tileWidth + (width >> 1) - (mapWidth >> 1);
						y = ((row - (rowCount - rowsShown)) * tileHeight) + scrollOffset;
						en.setPosition(x, y);
						en.health = 2000;
						// Kind 2 carries four guns with fixed frames 1, 4, 7 and 10 instead of one
						// gun that copies the enemy's direction.
						en.takesFixedFrame = false;
						enemies.add(en);
						en.setTargets(this);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 56, 56, 10, 200);
						endWeapon.direction = 1;
						endWeapon.delayMs = 1500;
						en.addLayer(endWeapon);
						endWeapon = null;
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 56, 56, 10, 200);
						endWeapon.direction = 4;
						endWeapon.delayMs = 1500;
						en.addLayer(endWeapon);
						endWeapon = null;
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 56, 56, 10, 200);
						endWeapon.direction = 7;
						endWeapon.delayMs = 1500;
						en.addLayer(endWeapon);
						endWeapon = null;
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 56, 56, 10, 200);
						endWeapon.direction = 10;
						endWeapon.delayMs = 1500;
						en.addLayer(endWeapon);
						endWeapon = null;
						
						en = null;
					}

					// Cleared even for unknown values, so updateEnemies never revisits this cell.
					enemyGrid[row][col] = -1;
				}
			}
			
			return;
		}
		catch (Exception e)
		{
			System.out.println("GameException : " + e.toString());
			return;
		}		
	}

	/**
	 * Places the ground turrets of the starting rows, using the same row range as setEnemyGrid,
	 * and starts each one on the path chosen by groundTypes.
	 */
	public final void setGroundGrid(Image sprites, int spriteWidth, int spriteHeight, int tileWidth, int tileHeight, byte[][] groundGrd, byte[][] pathTypes)
	{
		groundGrid = groundGrd;
		groundTypes = pathTypes;
		
		int row = 0;
		int col = 0;
		int colCount = groundGrid[0].length;
		int ty = map.offsetY;
		// Half the grid width in pixels; subtracting it from the screen centre aligns column 0
		// with the map's left edge.
		int tw = (colCount * tileWidth) / 2;
		int hw = width / 2;
		int rowCount = map.mapRows;
		int rowsShown = (this.height + 1) / map.tileHeight;
		
		Turret en = null;
		Gun endWeapon = null;
		
		try
		{
			// place the ground turrets of the rows already visible at start
			for (row = rowCount - 1; row >= rowCount - rowsShown - 1; --row)
			{
				for (col = 0; col < colCount; ++col)
				{					
					// Skips rows whose map position, using the map's current offsetY, lies more
					// than a tile above the top of the screen.
					if ((((row * tileHeight) + ty) < -tileHeight) || (groundGrid[row][col] == -1))
					{
						continue;
					}
					
					if (groundGrid[row][col] == 0)
					{
						en = new Turret(Resources.masterImage, tileWidth, tileHeight, width, height, 2, 53, 55);
						// y is ((rowCount - rowsShown - 1) - row) tiles minus scrollGap, so the
						// row rowCount - rowsShown - 1 sits at -scrollGap and each row below it in
						// the grid sits one tile higher.
						en.setPosition(((col * tileWidth) + hw) - tw, (((rowCount - rowsShown - 1) - row) * tileHeight) - this.scrollGap);
						en.health = 100;
						turrets.add(en);						
						en.setDirection(8);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);

						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 56, 56, 14, 400);
						endWeapon.direction = en.direction;
						en.setTargets(this); 
						en.setPath(groundTypes[row][col]);
						en.pathSpeed = 7;
						
						endWeapon.delayMs = 2000;
						en.addLayer(endWeapon);
						endWeapon = null;

						en.armed = true;
						en.startPath();
						
						en = null;
						// Clearing the cell here also stops the following kind-1 test from
						// matching this cell.
						groundGrid[row][col] = -1;
					}				
					
					// Kind 1 has 2000 health, three guns and path speed 4, where kind 0 has 100 health,
					// one gun and path speed 7; pathSpeed is the number of path steps per update.
					if (groundGrid[row][col] == 1)
					{
						en = new Turret(Resources.masterImage, tileWidth, tileHeight, width, height, 2, 55, 55);
						en.setPosition(((col * tileWidth) + hw) - tw, (((rowCount - rowsShown - 1) - row) * tileHeight) - this.scrollGap);
						en.health = 2000;
						turrets.add(en);						
						en.setDirection(8);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);
						en.setTargets(this);
						en.setPath(groundTypes[row][col]);
						en.pathSpeed = 4;
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 61, 56, 10, 300);
						endWeapon.delayMs = 2000;
						endWeapon.direction = en.direction;
						en.addLayer(endWeapon);
						endWeapon = null;

						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 61, 56, 10, 300);
						endWeapon.delayMs = 2000;
						endWeapon.direction = 7;
						en.addLayer(endWeapon);
						endWeapon = null;
						
						endWeapon = new Gun(this, Resources.masterImage, tileWidth, tileHeight, 61, 56, 10, 300);
						endWeapon.delayMs = 2000;
						endWeapon.direction = 9;
						en.addLayer(endWeapon);
						endWeapon = null;
						
						en.armed = true;
						en.startPath();
						
						en = null;
						groundGrid[row][col] = -1;
					}
				}
			}
			
			return;
		}
		catch (Exception e)
		{
			System.out.println("GameException : " + e.toString());
			return;
		}
	}
	
	/**
	 * Builds the TileMap, aligns its bottom edge with the bottom of the screen and centres it
	 * horizontally, then derives the row and pixel counters that updateScroll works with.
	 */
	public final void loadMap(Image texture, int tx, int ty, byte[][] tiles)
	{
		int rows = tiles.length;
		int cols = tiles[0].length;
		
		try
		{
			map = new TileMap(cols, rows, texture, tx, ty, tiles);
			// offsetY is height - pixelHeight, which is negative for a map taller than the view;
			// updateScroll keeps scrolling until it reaches 0.
			map.setOffset((width / 2) - (map.pixelWidth / 2), -map.pixelHeight + this.height);
			mapLeft = (width / 2) - (map.pixelWidth / 2);
			mapRight = mapLeft + map.pixelWidth;
			mapHeight = map.pixelHeight;
			mapWidth = map.pixelWidth;
			// Example: with height 320 and 44-pixel tiles, scrollRow starts at mapRows - 364 / 44
			// = mapRows - 8.
			scrollRow = map.mapRows - ((this.height + 44) / map.tileHeight);
			scrollOffset = this.height + 1;
			// Reduces height + 1 by whole tiles until it is at most 43: 321 becomes 13 with
			// 44-pixel tiles, leaving scrollGap at 31.
			while (scrollOffset > 43)
			{
				scrollOffset -= map.tileHeight;
			}
			scrollGap = map.tileHeight - scrollOffset;
			// Starting rowTick at scrollOffset means the first row boundary arrives after
			// scrollGap updates (31 in the example), not a full tile.
			rowTick = scrollOffset;
			return;
		}
		catch (Exception e)
		{
			System.out.println("GameException : " + e.toString());
			return;
		}
	}
	
	private void updateScroll()
	{
		// Scrolls only while the map's top is still above the screen; once offsetY reaches 0 the
		// stage stops scrolling.
		if (map.offsetY < 0)
		{
			if (spawnDelayEnd == 0)
			{
				// Armed on the first scrolling update only, since the field is 0 only before that.
				spawnDelayEnd = System.currentTimeMillis() + 2000L;
			}
			
			map.moveBy(0, 1);
			
			// a new map row becomes ready once a full tile height has scrolled by
			++rowTick;
			rowReady = false;
			if (rowTick >= map.tileHeight)
			{
				rowTick = 0;
				--scrollRow;
				rowReady = true;
			}
			
			// Once the spawn delay has just expired, the else-if below is skipped for that update.
			if ((spawnDelayEnd > 0) && (System.currentTimeMillis() > spawnDelayEnd))
			{
				spawnDelayEnd = -1;
			}
			else if (scrollRow == (map.mapRows >> 1))
			{
				if (warningEnd == 0)
				{
					warningEnd = System.currentTimeMillis() + 2000L;
				}
			}
			
			if ((warningEnd > 0) && (System.currentTimeMillis() > warningEnd))
			{
				warningEnd = 0;
			}
			
			return;
		}
		else
		{
			if (!scrollStopped)
			{
				// The first non-scrolling update sets scrollStopped and the intro deadline; the
				// else branch clears that deadline two seconds later.
				introEnd = System.currentTimeMillis() + 2000L;
				scrollStopped = true;
			}
			else
			{
				if ((introEnd > 0) && (System.currentTimeMillis() > introEnd))
				{
					introEnd = 0;
				}
			}
			
			return;
		}
	}
	
	/**
	 * Spawns the airborne enemies of the row that just crossed a boundary at y = -tileHeight, then
	 * moves, updates and culls every enemy in the list.
	 */
	private void updateEnemies(Ship targetShip)
	{
		Enemy en = null;
		Gun endGun = null;
		int row = 0;
		int rowCount = enemyGrid.length;
		int col = 0;		
		row = scrollRow;
		ListNode n = enemies.head;
		Explosion fx = null;
		
		try
		{
			// spawn the enemies of the row that just scrolled into view
			if ((row <= rowCount) && rowReady)
			{
				// Columns are visited right to left; the order only affects list insertion order.
				col = enemyGrid[0].length;
				int tw = map.tileWidth;
				int th = map.tileHeight;
				
				while (--col >= 0)
				{
					if (enemyGrid[row][col] == -1)
					{
						continue;
					}
					else if (enemyGrid[row][col] == 1)
					{
						en = new Enemy(Resources.masterImage, tw, th, this.width, this.height, 0, 46, 48, 1);
						en.health = 300;
						// The same centred column x as setEnemyGrid; y = -th puts the enemy just
						// above the top of the screen.
						en.setPosition((col * tw) + (this.width >> 1) - (mapWidth >> 1), -th);
						enemies.add(en);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 56, 56, 10, 200);
						endGun.direction = en.direction;
						en.setTargets(this);
						
						endGun.delayMs = 1300;
						en.addLayer(endGun);
					}
					else if (enemyGrid[row][col] == 2)
					{
						en = new Enemy(Resources.masterImage, tw, th, this.width, this.height, 0, 64, 66, 2);
						en.setPosition((col * tw) + (this.width >> 1) - (mapWidth >> 1), -th);
						en.health = 2000;
						en.takesFixedFrame = false;
						enemies.add(en);
						en.setTargets(this);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 56, 56, 10, 200);
						endGun.direction = 1;
						endGun.delayMs = 1500;
						en.addLayer(endGun);
						endGun = null;
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 56, 56, 10, 200);
						endGun.direction = 4;
						endGun.delayMs = 1500;
						en.addLayer(endGun);
						endGun = null;
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 56, 56, 10, 200);
						endGun.direction = 7;
						endGun.delayMs = 1500;
						en.addLayer(endGun);
						endGun = null;
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 56, 56, 10, 200);
						endGun.direction = 10;
						endGun.delayMs = 1500;
						en.addLayer(endGun);
						endGun = null;
					}
					
					enemyGrid[row][col] = -1;
					en = null;
				}
			}			
		}
		catch (Exception e)
		{
			System.out.println("GameException : " + e.toString());
		}
		
		while (n != null)
		{
			en = (Enemy)n.value;
			n = enemies.getNext(n);
			
			if (!en.dying)
			{
				if (!scrollStopped)
				{
					// Enemies drift down with the map at one pixel per update and stay still once
					// scrolling stops.
					en.move(0, 1);
				}
				
				// Only enemies at or above the bottom edge get their own update; the rest are
				// removed.
				if (en.getY() <= this.height)
				{
					en.update(targetShip);
				}
				else if (en.getY() > this.height)
				{
					enemies.remove(en);
				}
			}
			else
			{
				if (en.dead)
				{
					// the explosion is spawned only once, then the wreck scrolls away
					if (!en.exploded)
					{
						fx = new Explosion(resources.getMasterImage(), 30, en.explosionType, 44, 44);
						fx.setPosition(en.getX(), en.getY());
						explosions.append(fx);
						
						if (!scrollStopped)
						{
							en.move(0, 1);
						}
						
						en.exploded = true;
					}
					else
					{						
						fx = null;
						if (!scrollStopped)
						{
							en.move(0, 1);
						}
						
						if (en.getY() > this.height)
						{
							enemies.remove(en);
						}
					}
				}
				else
				{
					// Dying but not yet dead: update keeps running so the enemy can reach its dead
					// state.
					en.update(targetShip);
				}
			}
			
			en = null;	
			endGun = null;
		}
	}
	
	/**
	 * Same spawn scheme as updateEnemies for ground turrets, which start scrollOffset pixels
	 * higher, then drive each turret along its path and handle death.
	 */
	private void updateGroundEnemies(Ship targetShip)
	{
		Turret en = null;
		Gun endGun = null;
		int row = 0;
		int rowCount = groundGrid.length;
		int col = 0;
		int colCount = groundGrid[0].length;
		row = scrollRow;
		Explosion fx = null;
		
		try
		{
			// spawn the ground turrets of the row that just scrolled into view
			if ((row < rowCount) && rowReady)
			{
				int tw = map.tileWidth;
				int th = map.tileHeight;
				int tx = (colCount * tw) >> 1;
				int hw = this.width >> 1;				
				
				col = colCount;
				while (--col >= 0)
				{
					if (groundGrid[row][col] == -1)
					{
						continue;
					}
					
					if (groundGrid[row][col] == 0)
					{						
						en = new Turret(Resources.masterImage, tw, th, this.width, this.height, 2, 53, 55);
						en.health = 100;
						// Spawned tileHeight + scrollOffset pixels above the top of the screen.
						en.setPosition(((col * tw) + hw) - tx, -th - scrollOffset);
						turrets.add(en);						
						en.setDirection(8);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);

						endGun = new Gun(this, Resources.masterImage, tw, th, 56, 56, 14, 400);
						endGun.direction = en.direction;
						en.setTargets(this); 
						en.setPath(groundTypes[row][col]);
						en.pathSpeed = 7;
						
						endGun.delayMs = 2000;
						en.addLayer(endGun);
						endGun = null;

						en.armed = true;
						en.startPath();
						
						en = null;
						groundGrid[row][col] = -1;
					}				
					
					if (groundGrid[row][col] == 1)
					{
						en = new Turret(Resources.masterImage, tw, th, this.width, this.height, 2, 55, 55);
						en.setPosition(((col * tw) + hw) - tx, -th - scrollOffset);
						en.health = 2000;
						turrets.add(en);						
						en.setDirection(8);
						en.setDeathAnimation(Resources.masterImage, 39, 42, 44, 44);
						en.setTargets(this);
						en.setPath(groundTypes[row][col]);
						en.pathSpeed = 4;
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 61, 56, 10, 300);
						endGun.delayMs = 2000;
						endGun.direction = en.direction;
						en.addLayer(endGun);
						endGun = null;

						endGun = new Gun(this, Resources.masterImage, tw, th, 61, 56, 10, 300);
						endGun.delayMs = 2000;
						endGun.direction = 7;
						en.addLayer(endGun);
						endGun = null;
						
						endGun = new Gun(this, Resources.masterImage, tw, th, 61, 56, 10, 300);
						endGun.delayMs = 2000;
						endGun.direction = 9;
						en.addLayer(endGun);
						endGun = null;
						
						en.armed = true;
						en.startPath();
						
						en = null;
						groundGrid[row][col] = -1;
					}
				}
			}			
		}
		catch (Exception e)
		{
			System.out.println("GameException : " + e.toString());
		}
		
		ListNode n = turrets.head;
		
		while (n != null)
		{
			en = (Turret)n.value;
			n = turrets.getNext(n);
			
			if (!en.dying)
			{
				en.update(targetShip);
				
				// follow the path; once it is finished just scroll with the map
				for (int i = 0; i < en.pathSpeed; ++i)
				{
					// A turret whose path is finished moves down one pixel per update while the
					// map scrolls, and stays still once scrolling stops.
					if (!en.advance())
					{
						if (!scrollStopped)
						{
							en.move(0, 1);
						}
						break;
					}
				}
				
				if (en.getY() > this.height)
				{
					turrets.remove(en);
				}
			}
			else
			{
				// A dead turret leaves an explosion, may drop a pickup at its position, and is
				// removed in the same update.
				if (en.dead)
				{
					fx = new Explosion(resources.getMasterImage(), 30, 100, 44, 44);
					fx.setPosition(en.getX(), en.getY());
					explosions.append(fx);
					fx = null;
					
					maybeSpawnPickup(en.getX(), en.getY());
					
					turrets.remove(en);
				}
				else
				{
					en.update(targetShip);
				}
			}
			
			en = null;	
			endGun = null;
		}
	}
	
	/**
	 * Moves all shots, applies hits and removes spent or out-of-range shots; a shot is consumed by
	 * its first hit.
	 */
	private void updateShots(Ship targetShip)
	{
		ListNode n = playerShots.head;
		Shot sht = null;
		boolean remove = false;
		Enemy en = null;
		Turret tur = null;
		
		while (n != null)
		{
			sht = (Shot)n.value;
			n = playerShots.getNext(n);
			remove = false;
			
			// Shots move before collision tests, so hits are judged at this update's positions.
			sht.moveForward(sht.speed);
			
			ListNode en_n = enemies.head;
			while ((en_n != null) && (!remove))
			{
				en = (Enemy)en_n.value;
				en_n = enemies.getNext(en_n);
				
				// Enemies at or above y = -44 are skipped.
				if (en.getY() <= -44)
				{
					continue;
				}
				
				// The false form of collidesWith is tried first; the true form runs only when it
				// passes, and only enemies not already dying take damage.
				if (!en.collidesWith(sht, false))
				{
					continue;
				}
				if (en.collidesWith(sht, true) && (!en.dying))
				{
					en.takeDamage(sht.damage);
					playerShots.remove(sht);
					sht = null;
					// remove ends the scan, so one shot damages at most one enemy or turret.
					remove = true;
					en = null;
				}
			}
			
			if (sht != null)
			{
				ListNode tur_n = turrets.head;
				while ((tur_n != null) && (!remove))
				{
					tur = (Turret)tur_n.value;
					tur_n = turrets.getNext(tur_n);
					
					// Turrets that are not armed cannot be hit.
					if (!tur.armed)
					{
						continue;
					}
					
					if (!tur.collidesWith(sht, false))
					{
						continue;
					}
					
					if (tur.collidesWith(sht, true) && (!tur.dying))
					{
						tur.takeDamage(sht.damage);
						playerShots.remove(sht);
						sht = null;
						remove = true;
						tur = null;
					}
				}
			}
			
			// Shots from playerShots can also hit the boss, which is how it takes
			// damage.
			if (sht != null)
			{
				if (sht.collidesWith(boss, false))
				{
					if (sht.collidesWith(boss, true))
					{
						boss.takeDamage(sht.damage);
						playerShots.remove(sht);
						sht = null;
					}
				}
			}
			
			// Culled when above -44, below height, or outside the map's x range with 44 pixels of
			// slack on the left.
			if ((sht != null) &&
				(((sht.getY() < -44) || (sht.getY() > this.height)) ||
				 ((sht.getX() < (mapLeft - 44)) || (sht.getX() > mapRight))))
			{
				playerShots.remove(sht);
			}
		}
		
		ListNode m = enemyShots.head;
		sht = null;
		
		while (m != null)
		{
			sht = (Shot)m.value;
			m = enemyShots.getNext(m);
			
			if (sht == null)
			{
				continue;
			}
			
			sht.moveForward(sht.speed);
			
			// Enemy shots are tested only against targetShip; a shot overlapping it only coarsely
			// is neither applied nor culled this update.
			if (sht.collidesWith(targetShip, false))
			{
				if (sht.collidesWith(targetShip, true))
				{
					targetShip.takeDamage(sht.damage);
					enemyShots.remove(sht);
				}
			}
			else if (((sht.getY() < 0) || (sht.getY() > this.height)) ||
					 ((sht.getX() < (mapLeft - 44)) || (sht.getX() > mapRight)))
			{
				enemyShots.remove(sht);
			}
		}
	}
	
	/**
	 * Every layer in explosions is cast to Explosion, so only explosions may be appended there.
	 */
	private void removeFinishedExplosions()
	{
		Explosion fx = null;
		
		for (int i = 0; i < explosions.getSize(); ++i)
		{
			fx = (Explosion)explosions.getLayerAt(i);
			
			if (fx.isExpired())
			{
				explosions.remove(fx);
				// Score is added only when an explosion expires, using its frameType.
				Resources.addScore(fx.frameType);
				fx = null;
				// LayerManager.remove shifts later layers down one index, so i is stepped back to
				// avoid skipping the next layer.
				--i;
			}
		}		
	}
	
	public final void updatePickups(Ship targetShip)
	{
		Pickup pickUp = null;
		int selectedItem = 0;
		
		for (int i = 0; i < pickups.getSize(); ++i)
		{
			pickUp = (Pickup)pickups.getLayerAt(i);
			// Pickups always fall a pixel per update, even once scrolling has stopped.
			pickUp.move(0, 1);
			
			if (pickUp.collidesWith(targetShip, false))
			{
				if (pickUp.collidesWith(targetShip, true))
				{
					// collectPickup returns the item number; only item 7 is handled here, adding a
					// life.
					selectedItem = targetShip.collectPickup(pickUp);
					
					// extra life, capped at three
					if (selectedItem == 7)
					{
						++Resources.lives;
						if (Resources.lives > 3)
						{
							Resources.lives = 3;
						}
					}
					
					pickups.remove(pickUp);
					pickUp = null;
					// Stepped back for the same index shift as in removeFinishedExplosions.
					--i;
				}				
			}
			else if (pickUp.getY() > this.height)
			{
				pickups.remove(pickUp);
				pickUp = null;
				--i;
			}
		}		
	}
	
	/**
	 * Drives the boss: it descends until y reaches 0, then is armed once and
	 * follows its path pathSpeed steps per update.
	 */
	public final void updateBoss(Ship targetShip, boolean ignore)
	{
		if (!boss.dying)
		{
			// armed keeps it on its path even if the path later takes y back below 0.
			if ((boss.getY() >= 0) || (boss.armed))
			{
				boss.update(targetShip);
				
				if (!boss.armed)
				{
					boss.armed = true;
					boss.startPath();
				}
				
				for (int i = 0; i < boss.pathSpeed; ++i)
				{
					boss.advance(true);
				}
			}
			else
			{				
				boss.move(0, 1);
			}
		}
		else if (boss.dead)
		{
			// While dead stays set, each call hides it, appends a centred explosion and reports
			// event 0 to listener, which must be set by then.
			boss.setVisible(false);
			Explosion fx = new Explosion(resources.getMasterImage(), 30, 300, 44, 44);
			fx.setPosition((boss.getX() + (boss.getWidth() / 2)), (boss.getY() + (boss.getHeight() / 2)));
			explosions.append(fx);
			fx = null;
			listener.onLevelEvent(0, levelIndex);
		}
		else
		{
			boss.update(targetShip);
		}		
	}
	
	public final void drawShots(Graphics gfx)
	{
		Shot sht = null;
		
		ListNode n = playerShots.head;
		while (n != null)
		{
			sht = (Shot)n.value;
			n = playerShots.getNext(n);
			sht.paint(gfx);
			sht = null;
		}
		
		ListNode m = enemyShots.head;
		sht = null;
		
		while (m != null)
		{
			sht = (Shot)m.value;
			m = enemyShots.getNext(m);
			sht.paint(gfx);
			sht = null;
		}		
	}
	
	/**
	 * Drops a pickup at (x, y) with probability 1 in 3; the item number is then drawn from 0 to 7.
	 */
	public final void maybeSpawnPickup(int x, int y)
	{
		int chanceToSpawn = 0;
		int selectedItem = 0;
		Pickup pickUp = null;
		
		chanceToSpawn = randomInt(random, 3);
		
		if (chanceToSpawn == 1)
		{
			// Items 1, 2, 3, 5, 6 and 7 each have a 1 in 24 chance overall; 0 and 4 produce
			// nothing.
			selectedItem = randomInt(random, 8);
			
			if (selectedItem == 1)
				{
					pickUp = new Pickup(resources.getMasterImage(), 52, 1, 44, 44);
					pickUp.setPosition(x, y);
					pickups.append(pickUp);
					pickUp = null;
				}
				
				if (selectedItem == 3)
				{
					pickUp = new Pickup(resources.getMasterImage(), 51, 3, 44, 44);
					pickUp.setPosition(x, y);
					pickups.append(pickUp);
					pickUp = null;
				}
				
				if (selectedItem == 2)
				{
					pickUp = new Pickup(resources.getMasterImage(), 70, 2, 44, 44);
					pickUp.setPosition(x, y);
					pickups.append(pickUp);
					pickUp = null;
				}
				
				if (selectedItem == 5)
				{
					pickUp = new Pickup(resources.getMasterImage(), 71, 5, 44, 44);
					pickUp.setPosition(x, y);
					pickups.append(pickUp);
					pickUp = null;
				}
				
				if (selectedItem == 6)
				{
					pickUp = new Pickup(resources.getMasterImage(), 72, 6, 44, 44);
					pickUp.setPosition(x, y);
					pickups.append(pickUp);
					pickUp = null;
				}
				
				if (selectedItem == 7)
				{
					pickUp = new Pickup(resources.getMasterImage(), 69, 7, 44, 44);
					pickUp.setPosition(x, y);
					// Item 7 is created but appended only while lives is below the cap of 3.
					if (Resources.lives < 3)
					{
						pickups.append(pickUp);
					}					
					pickUp = null;
				}
		}
	}
	
	public final void addPlayerShot(Shot s)
	{
		playerShots.add(s);
	}
	
	public final void addEnemyShot(Shot s)
	{
		enemyShots.add(s);
	}
	
	/**
	 * Drops the references this object holds and asks for garbage collection; update and drawLevel
	 * cannot be used afterwards.
	 */
	public final void release()
	{
		boss = null;
		map = null;
		playerShots = null;
		enemyShots = null;
		enemies = null;
		turrets = null;
		explosions = null;
		pickups = null;
		resources = null;
		random = null;
		ship = null;
		listener = null;
		System.gc();	
	}
	
	// non-negative random number below max
	public final int randomInt(Random r, int max)
	{
		// Shifting left then unsigned right clears the sign bit, giving 0 to 2^31-1, so % max
		// yields 0 to max-1; max must be positive or the modulo throws ArithmeticException.
		return (r.nextInt() << 1 >>> 1) % max;
	} 
}
