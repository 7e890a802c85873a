/*
 * Runs a top-down driving game on a full-screen GameCanvas: start launches one thread whose run
 * method shows splash images, loops the menu, plays each level at a fixed 50 ms tick, and handles
 * a failed level, a cleared level and the win after level 3 by reloading a Level from Resources.
 * Key callbacks set held-key flags that steerPlayer turns into calls on the level's ship.
 * The Level reports deaths and clears back through onLevelEvent, which sets the flags that end the
 * level loop. Pausing uses a static flag guarded by this object's monitor: hideNotify and
 * showNotify toggle it and the game thread blocks in waitWhilePaused. All screens share one
 * Graphics, a ParticleField backdrop and the centre coordinates worked out in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.core.ScreenManager;

/**
 * Game Canvas running the menu and the level loop.
 * Holds framework elements, required to draw and move the Player and all
 * HUD elements.
 */

public final class Engine
        extends GameCanvas
        implements Runnable, CommandListener {

    private Contraflow midlet;
    /**
     * Volatile so that a thread other than the one that called start sees the new Thread
     * reference.
     */
    public volatile Thread gameThread = null;
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Screen x of the road's left edge, centred on the screen from the map's pixel width; also the
     * left edge of the score text and the width of the left verge in drawStripes.
     */
    private int roadLeft = 0;
    /**
     * Screen x of the road's right edge; drawStripes shades every column from here to screenWidth.
     */
    private int roadRight = 0;
    private int centerX = 0;
    private int centerY = 0;
    /**
     * Cleared by stop, the Exit command or the Quit menu entry; every loop in run, showMenu,
     * runMenu and the high-score entry tests it, so clearing it winds the game thread down.
     */
    private boolean running;
    private Command exitCommand;
    /**
     * Set by keyPressed and cleared by keyReleased on the UI thread, then read by steerPlayer and
     * runMenu on the game thread.
     */
    private boolean upHeld = false,
            downHeld = false,
            leftHeld = false,
            rightHeld = false,
            fireHeld = false;
    /**
     * levelFailed and levelComplete are set only by onLevelEvent and end the inner level loop in
     * run; run clears both again before the next level starts.
     */
    private boolean levelFailed = false;
    private boolean levelComplete = false;
    private int levelNumber = 1;
    private Level world = null;
    private Resources levelFactory = null;
    /**
     * Both start at 1 and are set to 22 and 5 at the end of the constructor; drawHealthBar divides
     * the ship's health by healthScale to get the bar width in pixels and turns the bar red at
     * or below lowHealthThreshold.
     */
    private int healthScale = 1, lowHealthThreshold = 1;
    /**
     * Static, so every instance shares one pause state; waitWhilePaused blocks on this object's
     * monitor while it is true and resume notifies it.
     */
    public static boolean paused = false;
    /**
     * Animated backdrop for menus, messages and high-score entry; built lazily by whichever screen
     * needs it first, and dropped before each level starts so its memory can be collected.
     */
    private ParticleField background = null;
    private HighScoreTable highScores = new HighScoreTable("ContraflowScores");
    public Player music = null;
    private Image banner = null;
    /**
     * Half the ship sprite's size, shifted right by one; steerPlayer passes these to the
     * ship's move calls.
     */
    private int halfWidth = 0, halfHeight = 0;

    /**
     * Sizes the canvas, loads level 1 and places the HUD sprites; everything that uses centerX,
     * centerY, roadLeft or roadRight depends on the order here.
     */
    public Engine(Contraflow midlet) {
        // Passing false keeps key events enabled, so keyPressed and keyReleased still fire; the
        // held-key flags and runMenu's fire check rely on them.
        super(false);
        this.midlet = midlet;
        levelFactory = new Resources();

        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display and not the area left over after the title and command bars.
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        try {
            Thread.sleep(2);
        } catch (Exception e) {
            showError("Canvas Sleep Failure(1) : " + e.toString());
        }
        screenHeight = getHeight();
        screenWidth = getWidth();
        centerX = (screenWidth / 2);
        centerY = (screenHeight / 2);

        // loadLevel needs the screen size, so it runs only after the dimensions above are known.
        world = levelFactory.loadLevel(levelNumber, screenWidth, screenHeight);
        // setDrawBounds takes left, top, right and bottom, so the clip's width and height are
        // added to its origin; each later level reload repeats this call.
        world.setDrawBounds(getGraphics().getClipX(), getGraphics().getClipY(),
                getGraphics().getClipX() + getGraphics().getClipWidth(),
                getGraphics().getClipY() + getGraphics().getClipHeight());
        
        halfWidth = world.ship.getWidth() >> 1;
        halfHeight = world.ship.getHeight() >> 1;
        // Example: with a 240-pixel screen and a 176-pixel map, centerX is 120, so roadLeft is 32
        // and roadRight is 208.
        roadLeft = centerX - (world.map.pixelWidth >> 1);
        roadRight = centerX + (world.map.pixelWidth >> 1);
        // Puts the bomb sprite 86 pixels left of centre and 44 above the bottom edge; drawHealthBar
        // draws the health bar relative to this position.
        Resources.bombSprite.setPosition(centerX - 88 + 2, screenHeight - 44);
        // Registers this canvas so the level can report deaths and clears through onLevelEvent.
        world.listener = this;
        healthScale = 22;
        lowHealthThreshold = 5;

        exitCommand = new Command("Exit", Command.STOP, 1);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * Synchronized with stop, so that setting running and starting the thread are not interleaved
     * with a stop request.
     */
    public final synchronized void start() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Game thread body. Until running is cleared it alternates between the menu, a level played
     * frame by frame, and the screen that follows the level's end. Any exception that escapes ends
     * the thread and is shown as an alert.
     */
    public final void run() {
        // Target frame time in milliseconds, giving about 20 frames per second.
        int ticks = 50;
        long afterTime;
        long timeDiff = 0;
        // Once true, the menu is skipped on the next pass of the outer loop; it stays true after
        // moving to the next level and is reset to false after a failed game or a finished game,
        // so the menu returns.
        boolean alreadyMenu = false;

        Graphics g = null;

        // The first, 10 ms showing puts the splash on screen while the MIDI player is created; the
        // second call keeps it up for five seconds with music playing.
        showSplashImage("/splash.png", 10);
        loadMusic("/music.mid", "audio/midi");
        if (Resources.soundOn) {
            playMusic(-1, true);
        }
        showSplashImage("/splash.png", 5000);
        try {
            g = getGraphics();
            // The clip is set to the full canvas because every screen below derives its positions
            // and its clear rectangle from it.
            g.setClip(0, 0, getWidth(), getHeight());

            while (running) {
                if ((alreadyMenu == true) || (showMenu(g) == true)) {
                    alreadyMenu = true;
                    // The menu backdrop and banner are dropped before play so the level has that
                    // memory available.
                    background = null;
                    banner = null;
                    System.gc();

                    if (running) {
                        showLevelMessage(Resources.levelName(levelNumber),
                                "Starting Level " + levelNumber,
                                "Score : " + Resources.getScore(),
                                g, 5000);
                    }

                    // Each frame updates the level, applies input, draws the HUD and blocks here
                    // while paused. It then sleeps for the rest of the 50 ms tick. Example: if the
                    // work took 18 ms, it sleeps 32 ms. A frame that takes 50 ms or longer does
                    // not sleep at all.
                    while ((running) && (levelFailed == false) && (levelComplete == false)) {
                        afterTime = System.currentTimeMillis();
                        world.update();
                        steerPlayer();
                        drawHud(g);
                        // Because the pause check comes before timeDiff is measured, a pause only
                        // stretches that one frame's measured time and is not made up later.
                        waitWhilePaused();
                        timeDiff = System.currentTimeMillis() - afterTime;
                        if (timeDiff < ticks) {
                            try {
                                Thread.sleep(ticks - timeDiff);
                            } catch (InterruptedException e) {
                                showError("Run Failure(2) : " + e.toString());
                            }
                        }
                    }
                } else {
                    alreadyMenu = true;
                }

                // Game over: once the message has shown, all state is reset to level 1 with three
                // lives, the high-score table is offered, and the score is zeroed.
                if (levelFailed == true) {
                    showLevelMessage(Resources.levelName(levelNumber),
                            "Level "
                            + levelNumber + " FAILED",
                            "Score : " + Resources.getScore(),
                            g, 6000);
                    // The old level is released, set to null and collected before the new one is
                    // loaded, so two levels are never held in memory together.
                    levelNumber = 1;
                    levelFailed = false;
                    levelComplete = false;
                    world.release();
                    world = null;
                    System.gc();
                    Resources.lives = 3;
                    Resources.ship.health = 500;
                    Resources.ship.restoreLayers();
                    Resources.ship.dead = false;
                    Resources.ship.dying = false;
                    Resources.ship.setVisible(true);
                    world = levelFactory.loadLevel(levelNumber, screenWidth, screenHeight);
                    world.setDrawBounds(getGraphics().getClipX(),
                            getGraphics().getClipY(),
                            getGraphics().getClipX() + getGraphics().getClipWidth(),
                            getGraphics().getClipY() + getGraphics().getClipHeight());
                    world.listener = this;
                    alreadyMenu = false;
                    // The score is captured here because Resources.resetScore runs only after the
                    // high-score entry.
                    final int playerScore = Resources.getScore();
                    if (background == null) {
                        background = new ParticleField(100, g.getClipWidth(), g.getClipHeight());
                    }
                    // qualifies decides whether the score earns a table entry. The loop below
                    // keeps calling enterInitials with the current key states until it returns
                    // true or the game stops, and redraws the prompt and backdrop every 40 ms.
                    if (highScores.qualifies(playerScore)) {
                        g.setColor(0x00000000);
                        g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                                + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                        int nameKeys = 0;
                        while ((!highScores.enterInitials(
                                centerX -
                                (g.getFont().stringWidth("...") / 2),
                                centerY + (g.getFont().getHeight() / 2), g,
                                nameKeys |= getKeyStates(), playerScore) == true) &&
                                running) {
                            g.setColor(0x00FFFFFF);
                            g.drawString(
                                    "High Score",
                                    centerX
                                    -
                                    (g.getFont().stringWidth("High Score") / 2),
                                    centerY - ((3 * g.getFont().getHeight()) / 2), 0);
                            g.drawString(
                                    "Enter Name",
                                    centerX
                                    -
                                    (g.getFont().stringWidth("Enter Name") / 2),
                                    centerY - (g.getFont().getHeight() / 2), 0);
                            flushGraphics();
                            g.setColor(0x00000000);
                            g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                                    + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                            background.tickAll();
                            background.draw(g);
                            try {
                                Thread.sleep(40);
                                // GameCanvas key states latch presses made since the last call,
                                // and a key down at that call stays in them; this read keeps only
                                // the keys tapped since, for enterInitials' next call.
                                nameKeys = getKeyStates() & ~nameKeys;
                            } catch (Exception e) {
                                showError("Show Menu Failure(1) : "
                                        + e.toString());
                            }
                        }
                    }
                    Resources.resetScore();
                } else if (levelComplete == true) {
                    showLevelMessage(Resources.levelName(levelNumber),
                            "Level " + levelNumber + " COMPLETE",
                            "Score : " + Resources.getScore(),
                            g, 6000);
                    levelNumber++;
                    // On a win the splash is shown, the ship is restored, a high score is offered
                    // and the game restarts from level 1, with the menu shown again.
                    if (levelNumber > 3) {	// won game...
                        showSplashImage("/gamecomplete.png", 5000);
                        Resources.lives = 3;
                        Resources.ship.health = 500;
                        Resources.ship.restoreLayers();
                        Resources.ship.dead = false;
                        Resources.ship.dying = false;
                        final int playerScore = Resources.getScore();
                        if (background == null) {
                            background = new ParticleField(100, g.getClipWidth(), g.getClipHeight());
                        }
                        if (highScores.qualifies(playerScore)) {
                            g.setColor(0x00000000);
                            g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                                    + g.getClipWidth(), g.getClipY()
                                    + g.getClipHeight());
                            int nameKeys = 0;
                            while ((!highScores.enterInitials(
                                    centerX
                                    - (g.getFont().stringWidth("...") / 2),
                                    centerY + g.getFont().getHeight(), g,
                                    nameKeys |= getKeyStates(), playerScore) == true) && running) {
                                g.setColor(0x00FFFFFF);
                                g.drawString("High Score", centerX
                                        - (g.getFont().stringWidth("High Score") / 2),
                                        centerY - ((g.getFont().getHeight() * 2)),
                                        0);
                                g.drawString("Enter Name", centerX
                                        - (g.getFont().stringWidth("Enter Name") / 2),
                                        centerY - (g.getFont().getHeight()), 0);
                                flushGraphics();
                                g.setColor(0x00000000);
                                g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                                        + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                                background.tickAll();
                                background.draw(g);
                                try {
                                    Thread.sleep(40);
                                    nameKeys = getKeyStates() & ~nameKeys;
                                } catch (Exception e) {
                                    showError("Show Menu Failure(1) : "
                                            + e.toString());
                                }
                            }
                        }
                        Resources.resetScore();
                        levelNumber = 1;
                        levelFailed = false;
                        levelComplete = false;
                        world.release();
                        world = null;
                        System.gc();
                        world = levelFactory.loadLevel(levelNumber, screenWidth, screenHeight);
                        world.setDrawBounds(getGraphics().getClipX(),
                                getGraphics().getClipY(),
                                getGraphics().getClipX() + getGraphics().getClipWidth(),
                                getGraphics().getClipY() + getGraphics().getClipHeight());
                        world.listener = this;
                        alreadyMenu = false;
                    } else {
                        showLevelMessage(Resources.levelName(levelNumber),
                                "Starting Level " + levelNumber,
                                "Score : " + Resources.getScore(),
                                g, 5000);
                        levelFailed = false;
                        levelComplete = false;
                        world.release();
                        world = null;
                        System.gc();
                        world = levelFactory.loadLevel(levelNumber, screenWidth, screenHeight);
                        world.setDrawBounds(getGraphics().getClipX(),
                                getGraphics().getClipY(),
                                getGraphics().getClipX() + getGraphics().getClipWidth(),
                                getGraphics().getClipY() + getGraphics().getClipHeight());
                        world.listener = this;
                        alreadyMenu = true;
                    }
                }
            }
            // Once the outer loop exits, the music is stopped and closed and the references are
            // cleared, so the player, level and images can be collected.
            if (music != null) {
                music.stop();
                music.close();
                music = null;
            }
            world.release();
            world = null;
            levelFactory = null;
            background = null;
            highScores = null;
            music = null;
            banner = null;
        } catch (Exception e) {
            showError("Run Failure(1) : " + e.toString());
        }
    }

    /**
     * Only clears the flag; the game thread stops at its next loop check, after any sleep or
     * message in progress ends.
     */
    public final synchronized void stop() {
        running = false;
    }

    /**
     * Draws one frame in order: level, health bar, lives, ship, score, timed messages, and the
     * verges last, so they cover anything drawn beside the road. Then it flushes once. Errors are
     * printed, not shown as alerts, so a single bad frame does not interrupt play.
     */
    private void drawHud(Graphics g) {
        try {
            world.drawLevel(g);

            drawHealthBar(g);
            drawLives(g);
            world.ship.paintWithGlow(g);
            g.setColor(0x00FFFFFF);		// I want it in WHITE!
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_ITALIC,
                    Font.SIZE_SMALL));
            // The score goes at the road's left edge, at the top of the screen.
            g.drawString("" + Resources.getScore(), roadLeft, 0, 0);
            // Each message shows while its end time is set, and only when the current millisecond
            // count is odd, so it flickers on and off from frame to frame.
            if ((world.spawnDelayEnd > 0L) && ((System.currentTimeMillis() & 1) == 1)) {
                g.drawString("GET READY",
                        centerX - (g.getFont().stringWidth("GET READY") / 2),
                        centerY, 0);
            }
            if ((world.warningEnd > 0L) && ((System.currentTimeMillis() & 1) == 1)) {
                g.drawString("HALF WAY",
                        centerX - (g.getFont().stringWidth("HALF WAY") / 2),
                        centerY, 0);
            }
            if ((world.introEnd > 0L) && ((System.currentTimeMillis() & 1) == 1)) {
                g.drawString("DANGER",
                        centerX - (g.getFont().stringWidth("DANGER") / 2),
                        centerY, 0);
            }
            drawStripes(g);
            flushGraphics();
        } catch (Exception e) {
            System.out.println("drawAnimation Error: " + e.toString());
        }
    }

    /**
     * Bar width in pixels is health divided by healthScale. Example: with healthScale 22, a health
     * of 1100 draws a 50-pixel green bar. Any health below 132 gives 5 or less and draws the bar
     * red. Zero or negative health draws no visible bar.
     */
    public final void drawHealthBar(Graphics g) {
        int barWidth = world.ship.getHealth() / healthScale;
        Resources.bombSprite.paint(g);
        if (barWidth > lowHealthThreshold) {
            g.setColor(0x0080FF80);
        } else {
            g.setColor(0x00FF0000);
        }
        g.fillRect(Resources.bombSprite.getX() + 5,
                Resources.bombSprite.getY() + 22,
                barWidth, 2);
    }

    /**
     * Draws one ship icon per remaining life, the first at centerX + 64 and each next one 12
     * pixels further left. Example: with centerX 120 and three lives, the icons sit at x 184, 172
     * and 160. No icon is drawn when lives is zero or below.
     */
    public final void drawLives(Graphics g) {
        for (int i = 0; i < Resources.lives; i++) {
            Resources.shipSprite.setPosition(centerX + 88 - 24 - i * 12, screenHeight - 44);
            Resources.shipSprite.paint(g);
        }
    }

    /**
     * Exit clears running at once and calls the midlet's exitGame from a new thread, so this UI
     * callback returns without waiting for shutdown.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            running = false;
            Thread onwardsAndUpwards = new Thread(new Runnable() {

                public void run() {
                    midlet.exitGame();
                }
            });
            onwardsAndUpwards.start();
        }
    }

    /**
     * Only game actions LEFT, RIGHT, UP, DOWN and FIRE are tracked; other keys are ignored. A flag
     * stays set until the matching keyReleased.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                leftHeld = true;
                break;
            case Canvas.RIGHT:
                rightHeld = true;
                break;
            case Canvas.UP:
                upHeld = true;
                break;
            case Canvas.DOWN:
                downHeld = true;
                break;
            case Canvas.FIRE:
                fireHeld = true;
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                leftHeld = false;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                break;
            case Canvas.UP:
                upHeld = false;
                break;
            case Canvas.DOWN:
                downHeld = false;
                break;
            case Canvas.FIRE:
                fireHeld = false;
                break;
        }
    }

    /**
     * Turns the held-key flags into ship calls once per frame. When the ship is dying,
     * input is ignored and the ship is updated until it is dead.
     */
    private void steerPlayer() {
        try {
            // Runs a collection and a 1 ms yield every frame before input is applied; an interrupt
            // is ignored.
            System.gc();
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        if (!world.ship.dying) {
            // Holding left and right together stops the ship, so neither direction wins.
            if (leftHeld) {
                if (rightHeld) {
                    world.ship.stopMoving();
                } else {
                    world.ship.moveLeft(true, -halfWidth);
                }
            }
            if (rightHeld) {
                if (leftHeld) {
                    world.ship.stopMoving();
                } else {
                    world.ship.moveRight(true, screenWidth - halfWidth);
                }
            }
            if (upHeld) {
                world.ship.moveUp(true, -halfHeight);
            }
            if (downHeld) {
                world.ship.moveDown(true, screenHeight - halfHeight);
            }
            if (fireHeld) {
                world.ship.fire(true);
            }
            // With neither horizontal key held the ship also stops, so sideways movement lasts
            // only while a key is down.
            if ((leftHeld == false) && (rightHeld == false)) {
                world.ship.stopMoving();
            }
        } else {
            if (!world.ship.dead) {
                world.ship.update(world.ship);
            }
        }
    }

    /**
     * Callback from the level: ending 1 costs a life, and ending 0 marks the level cleared. Lives
     * are decremented before the check, so the level fails only when lives drop below zero.
     * Example: with 3 lives the player respawns at 2, 1 and 0, and the fourth death fails the
     * level. Other ending values are ignored.
     */
    public final void onLevelEvent(int ending, int score) {
        // 1: the player died, 0: the level was cleared
        if (ending == 1) {
            Resources.lives--;
            if (Resources.lives >= 0) {
                world.ship.restoreLayers();
                world.ship.health = 500;
                world.ship.dead = false;
                world.ship.dying = false;
                world.ship.setVisible(true);
            } else {
                levelFailed = true;
            }
        }
        if (ending == 0) {
            world.ship.restoreLayers();
            levelComplete = true;
        }
    }

    /**
     * Shows three centred lines over the animated backdrop for time milliseconds, redrawing every
     * 20 ms or so. The first line sits two font heights above centre and each next one a font
     * height lower. The loop only ends when the time runs out, so it blocks even after running is
     * cleared.
     */
    public final void showLevelMessage(String name, String levelMessage, String score, Graphics g, long time) {
        if (background == null) {
            background = new ParticleField(100, g.getClipWidth(), g.getClipHeight());
        }
        final long methodEnd = System.currentTimeMillis() + time;
        final int x1, x2, x3;

        // The x positions are computed once before the loop, because the font and strings do not
        // change while the message is shown.
        x1 = centerX - (g.getFont().stringWidth(name) / 2);
        x2 = centerX - (g.getFont().stringWidth(levelMessage) / 2);
        x3 = centerX - (g.getFont().stringWidth(score) / 2);

        final int yOffset = g.getFont().getHeight();
        final int y = centerY - (yOffset * 2);
        while (methodEnd > System.currentTimeMillis()) {
            try {
                g.setColor(0x00000000);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                        + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                background.tickAll();
                background.draw(g);
                g.setColor(0x00FFFFFF);
                g.drawString(name, x1, y, 0);
                g.drawString(levelMessage, x2, y + yOffset, 0);
                g.drawString(score, x3, y + (2 * yOffset), 0);
                flushGraphics();
                Thread.sleep(20);
            } catch (Exception e) {
                showError("Level Splash Failure(1) : " + e.toString());
            }
        }
        flushGraphics();
    }

    /**
     * Runs the main menu until Play Game or Quit is chosen, or running is cleared. High Score and
     * Instructions show their screens until FIRE is pressed, and the Music entry toggles sound and
     * relabels itself. Always returns true, so run goes on to start a level unless running has
     * been cleared.
     */
    public final boolean showMenu(final Graphics g) {
        String[] menu = {"Instructions", "High Score", "Play Game",
            "Music : " + (Resources.soundOn ? "On" : "Off"), "Quit"};
        boolean done = false;
        int menuLen = 0;
        long timeIn = 0, timeNow = 0;
        int keyIn = 0;
        if (background == null) {
            background = new ParticleField(100, g.getClipWidth(), g.getClipHeight());
        }
        if (banner == null) {
            try {
                banner = Image.createImage("/banner.png");
            } catch (Exception e) {
                showError("Load Game Banner Failure(1) : " + e.toString());
            }
        }
        g.setColor(0x00000000);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(),
                g.getClipY() + g.getClipHeight());
        background.draw(g);
        flushGraphics();
        // The widest entry's pixel width lets runMenu left-align every entry in a block centred on
        // the screen.
        for (int i = 0; i < menu.length; i++) {
            if (g.getFont().stringWidth(menu[i]) > menuLen) {
                menuLen = g.getFont().stringWidth(menu[i]);
            }
        }
        while ((!done) && running) {
            waitWhilePaused();
            String result = runMenu(menu, menuLen, g);
            if (result.equals("Play Game")) {
                done = true;
            } else if (result.equals("High Score")) {
                g.setColor(0x00000000);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                        + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                background.tickAll();
                background.draw(g);
                highScores.draw(centerX, centerY, g);
                flushGraphics();
                try {
                    // The press that picked this entry is let go first, however long it is held.
                    while (fireHeld && running) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(40);
                    // This read clears the latched key states, so the FIRE press that picked this
                    // entry does not close the screen at once.
                    getKeyStates();
                } catch (Exception e) {
                    showError("High Score Failure(1) : " + e.toString());
                }
                // wait for the fire key
                keyIn = getKeyStates();
                // The screen is redrawn about every 50 ms until FIRE is seen or the game stops.
                while (((keyIn & FIRE_PRESSED) == 0) && (running)) {
                    timeIn = System.currentTimeMillis();
                    try {
                        g.setColor(0x00000000);
                        g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                                + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                        background.tickAll();
                        background.draw(g);
                        highScores.draw(centerX, centerY, g);
                        flushGraphics();
                        timeNow = System.currentTimeMillis() - timeIn;
                        if (timeNow < 50) {
                            try {
                                Thread.sleep(50 - timeNow);
                            } catch (InterruptedException e) {
                                showError("High Score Failure(2) : " +
                                        e.toString());
                            }
                        }
                    } catch (Exception e) {
                        showError("High Score Failure(3) : " + e.toString());
                    }
                    keyIn = getKeyStates();
                }
                // After closing, the latched states are read again, so the same FIRE press does
                // not pick a menu entry as well.
                try {
                    Thread.sleep(40);
                    keyIn = getKeyStates();
                } catch (Exception e) {
                    showError("High Score Failure(4) : " + e.toString());
                }
            } else if (result.equals("Instructions")) {
                // longestLine is measured but not used below; each line is centred by its own
                // width.
                int longestLine = 0;
                for (int i = 0; i < Resources.instructions.length; i++) {
                    if (g.getFont().stringWidth(Resources.instructions[i]) > longestLine) {
                        longestLine = g.getFont().
                                stringWidth(Resources.instructions[i]);
                    }
                }
                // Starts the instruction block half its total height above centre, so it is
                // centred vertically. Example: with 10 lines and a 16-pixel font it starts 80
                // pixels above centerY.
                int basey = centerY - ((g.getFont().getHeight() *
                        Resources.instructions.length) / 2);
                g.setColor(0x00000000);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                        + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                background.tickAll();
                background.draw(g);
                // Without the banner image, a large bold yellow title is drawn in its place, and
                // the earlier font is then restored so the text below keeps its size.
                if (banner != null) {
                    g.drawImage(banner, centerX - (banner.getWidth() / 2), 0, 0);
                } else {
                    Font oldFont = g.getFont();
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD,
                            Font.SIZE_LARGE));
                    g.setColor(0x00FFFF00);
                    g.drawString("Contraflow",
                            centerX - g.getFont().stringWidth("Contraflow") / 2,
                            0, 0);
                    g.setFont(oldFont);
                }
                g.setColor(0x00FFFFFF);
                for (int i = 0; i < Resources.instructions.length; i++) {
                    g.drawString(Resources.instructions[i], centerX -
                            (g.getFont().stringWidth(Resources.instructions[i]) / 2),
                            basey + i * g.getFont().getHeight(),
                            0);
                }
                flushGraphics();
                try {
                    // The press that picked this entry is let go first, however long it is held.
                    while (fireHeld && running) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(40);
                    getKeyStates();
                } catch (Exception e) {
                    showError("Instructions Failure(1) : " + e.toString());
                }
                // wait for the fire key
                keyIn = getKeyStates();
                while (((keyIn & FIRE_PRESSED) == 0) && (running)) {
                    timeIn = System.currentTimeMillis();
                    try {
                        g.setColor(0x00000000);
                        g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                                + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                        background.tickAll();
                        background.draw(g);
                        if (banner != null) {
                            g.drawImage(banner, centerX - (banner.getWidth() / 2),
                                    0, 0);
                        } else {
                            Font oldFont = g.getFont();
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_BOLD, Font.SIZE_LARGE));
                            g.setColor(0x00FFFF00);
                            g.drawString("Contraflow", centerX
                                    - g.getFont().stringWidth("Contraflow") / 2, 0, 0);
                            g.setFont(oldFont);
                        }
                        g.setColor(0x00FFFFFF);
                        for (int i = 0; i < Resources.instructions.length; i++) {
                            g.drawString(Resources.instructions[i], centerX -
                                    (g.getFont().stringWidth(Resources.instructions[i]) / 2),
                                    basey + (i * g.getFont().getHeight()),
                                    0);
                        }
                        flushGraphics();
                        timeNow = System.currentTimeMillis() - timeIn;
                        if (timeNow < 50) {
                            try {
                                Thread.sleep(50 - timeNow);
                            } catch (InterruptedException e) {
                                showError("Instructions Failure(2) : " +
                                        e.toString());
                            }
                        }
                    } catch (Exception e) {
                        showError("Instructions Failure(3) : " + e.toString());
                    }
                    keyIn = getKeyStates();
                }
                try {
                    Thread.sleep(40);
                    keyIn = getKeyStates();
                } catch (Exception e) {
                    showError("Instructions Failure(4) : " + e.toString());
                }
            }
            // Matched with indexOf because the label includes the current On or Off state. Turning
            // sound on restarts the loaded player from its current position, looping without end;
            // turning it off stops it.
            if (result.indexOf("Music") > -1) {
                Resources.soundOn = !Resources.soundOn;
                menu[3] = "Music : " + ((Resources.soundOn) ? "On" : "Off");
                if (Resources.soundOn) {
                    playMusic(-1, true);
                } else {
                	try {
	                    if (music != null) {
	                        music.stop();
	                    }
                	} catch (Exception e) {
                		showError("Stop Music Failure : " + e.toString());
                	}
                }
            } else if (result.equals("Quit")) {
                running = false;
                done = true;
                Thread onwardsAndUpwards = new Thread(new Runnable() {

                    public void run() {
                        midlet.exitGame();
                    }
                });
                onwardsAndUpwards.start();
            }
        }
        return true;
    }

    /**
     * Draws the menu every frame and moves the selection with the DOWN and UP key-state bits,
     * clamped to the first and last entries. It returns the chosen label when FIRE is held. The
     * result is empty if the menu has no entries or running is cleared first.
     */
    private String runMenu(String[] menu, int menuLen, Graphics g) {
        String result = "";
        int selected = 0;
        int keys = getKeyStates();
        // A press still down from the last screen, or from the last pick, picks nothing.
        boolean fireLetGo = !fireHeld;
        long timeIn = 0, timeNow = 0;
        // This medium italic font stays on g after the menu closes, so later screens measure their
        // text in it until something sets a new font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_ITALIC,
                Font.SIZE_MEDIUM));
        int menuLeft = centerX - (menuLen / 2);
        // Centres the entries vertically. Example: five entries with a 16-pixel font start 40
        // pixels above centerY.
        int menuTop = centerY - ((menu.length * g.getFont().getHeight()) / 2);
        int menuX = 0;
        int menuY = 0;
        if (menu.length > 0) {
            while (result.equals("") && running) {
                timeIn = System.currentTimeMillis();
                waitWhilePaused();
                menuX = menuLeft;
                menuY = menuTop;
                g.setColor(0x00000000);
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipX()
                        + g.getClipWidth(), g.getClipY() + g.getClipHeight());
                background.tickAll();
                background.draw(g);
                if (banner != null) {
                    g.drawImage(banner, centerX - (banner.getWidth() / 2), 0, 0);
                } else {
                    Font oldFont = g.getFont();
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.setColor(0x00FFFF00);
                    g.drawString("Contraflow", centerX
                            - (g.getFont().stringWidth("Contraflow") / 2), 0, 0);
                    g.setFont(oldFont);
                }
                for (int i = 0; i < menu.length; i++) {
                    // The selected entry gets a red outline the size of its own text, drawn before
                    // the white label so the label sits on top.
                    if (selected == i) {
                        g.setColor(0x00FF0000);
                        g.drawRect(menuX, menuY,
                                g.getFont().stringWidth(menu[i]),
                                g.getFont().getHeight());
                    }
                    g.setColor(0x00FFFFFF);
                    g.drawString(menu[i], menuX, menuY, 0);
                    menuY += g.getFont().getHeight();
                }
                flushGraphics();
                try {
                    Thread.sleep(40);
                    keys = getKeyStates() & ~keys;
                } catch (Exception e) {
                    showError("Show Menu Failure(1) : " + e.toString());
                }
                // Because key states latch, each frame moves the selection at most one step per
                // direction. The read after the sleep keeps a key tapped during it, but not one
                // that the last frame took.
                keys |= getKeyStates();
                if ((keys & DOWN_PRESSED) != 0) {
                    selected++;
                    if (selected >= menu.length) {
                        selected = menu.length - 1;
                    }
                }
                if ((keys & UP_PRESSED) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = 0;
                    }
                }
                // Selection reads the fireHeld flag set by keyPressed, not the key states, so the
                // entry is taken on a frame where FIRE is down, after a frame has seen it up.
                fireLetGo |= !fireHeld;
                if (fireHeld && fireLetGo) {
                    result = menu[selected];
                }
                timeNow = System.currentTimeMillis() - timeIn;
                if (timeNow < 50) {
                    try {
                        Thread.sleep(50 - timeNow);
                    } catch (InterruptedException e) {
                        showError("Menu Sleep Failure : " + e.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Not synchronized: it only sets the flag, and the game thread blocks at its next
     * waitWhilePaused call.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Synchronized because notify requires this object's monitor; it wakes the game thread blocked
     * in waitWhilePaused.
     */
    public synchronized final void resume() {
        paused = false;
        try {
            notify();
        } catch (Exception e) {
            showError("Resume Game Failure : " + e.toString());
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Loops on the flag, not a single wait, so a wake-up while still paused blocks again. wait
     * releases the monitor, so resume can get in.
     */
    private synchronized void waitWhilePaused() {
        while (paused) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                showError("Pause Failure : " + e.toString());
            }
        }
    }

    /**
     * The platform calls showNotify and hideNotify when the canvas is shown or hidden, so the game
     * pauses whenever it leaves the screen.
     */
    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    /**
     * A repetitions value of -1 makes the player loop without end. Does nothing when no music was
     * loaded.
     */
    public final void playMusic(int repetitions, boolean override) {
    	try {
	        if (music != null) {
	            music.setLoopCount(repetitions);
	            music.start();
	        }
    	} catch (Exception e) {
    		showError("Play Audio File Failure : " + e.toString());
    	}
    }

    /**
     * The new player is created before the old one is stopped, so if creation fails the old music
     * stays.
     */
    public final void loadMusic(String resource, String type) {
    	try {
	        Player localPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
	        if (music != null) {
	            music.stop();
	            music = null;
	        }
	        music = localPlayer;
    	} catch (Exception e) {
    		showError("Load Audio File Failure : " + e.toString());
    	}
    }

    /**
     * Draws the image centred over whatever is already on screen, then blocks the calling thread
     * for time milliseconds.
     */
    private void showSplashImage(String name, int time) {
    	try {
	        final Image img = Image.createImage(name);
	        Graphics g = getGraphics();
	        g.drawImage(img, centerX - img.getWidth() / 2,
	                centerY - img.getHeight() / 2, 0);
	        g.setColor(0x008080FF);
	        flushGraphics();
	        System.gc();
	        Thread.sleep(time);
    	} catch (Exception e) {
    		showError("Splash Screen Failure : " + e.toString());
    	}
    }

    /**
     * Shows the message in an error alert with a dismiss command, passing this canvas to
     * ScreenManager.showAlert.
     */
    private void showError(String errorMessage) {
        Alert errorDialog = new Alert("Error", errorMessage, null, AlertType.ERROR);
        errorDialog.addCommand(Alert.DISMISS_COMMAND);
        Display.getDisplay(midlet);
        ScreenManager.showAlert(errorDialog, this);
    }

    // Shades the verges on both sides of the road in grey gradients.
    private void drawStripes(Graphics g) {
        // Each verge is shaded from black at the road edge towards light grey at the screen edge,
        // one vertical line per column. Example: roadLeft 32 gives an increment of 255 / 32 = 7,
        // so columns 31 down to 0 get greys 0, 7, up to 217. The right verge uses the same
        // increment from roadRight to screenWidth. Nothing is drawn when roadLeft is zero or less,
        // which also avoids dividing by zero.
        if (roadLeft > 0) {
            int increment = 255 / roadLeft,
                    grey = 0;
            for (int i = roadLeft; --i >= 0;) {
                g.setColor(grey, grey, grey);
                g.drawLine(i, 0, i, screenHeight);
                grey += increment;
            }
            grey = 0;
            for (int i = roadRight - 1; ++i <= screenWidth;) {
                g.setColor(grey, grey, grey);
                g.drawLine(i, 0, i, screenHeight);
                grey += increment;
            }
        }
    }
}
