/*
 * Drives the whole MIDlet on the headless phone from Phone, acting only as a user would: emulated
 * key presses and commands go in, and the canvas's painted pixels, the game thread's stack and
 * fields read by reflection come out. Progress is found by polling a condition until it holds,
 * such as a method on the game thread's stack, a pixel colour or text matched on screen. Fixed
 * sleeps appear only where they stand for a person's timing. Resources' static sound, score and
 * lives are reset before each test, and a game thread left alive is stopped after it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.AfterEach;
import org.microemu.MIDletBridge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs that a player does through the running MIDlet: its game thread, its screens, its keys. */
class GameTest {

  /**
   * Tests assign their engine here rather than to a local, so that end() can stop a game thread
   * the test left running.
   */
  private Engine game;

  /** The menu's entries are this far apart, in the font that the menu sets. */
  private static final int ROW = FONTS[0].getHeight();
  /**
   * Row of the first entry's selection outline: five entries centred on y = 160 put the first one
   * two and a half rows above the centre, so with ROW 20 this is 160 - 50 = 110.
   */
  private static final int MENU_TOP = 160 - 5 * ROW / 2;

  /**
   * Holds UP or DOWN until the selection shows on entry n: the menu reads a key that is down, once a
   * frame.
   */
  private void select(int n) {
    // A row above the target means pressing UP. When no outline is found, selectionTop gives -1,
    // which picks DOWN.
    int action = selectionTop(game) > MENU_TOP + n * ROW ? Canvas.UP : Canvas.DOWN;
    // One hold can cross several entries because it lasts until the outline reaches the target
    // row, and not for a fixed count of frames.
    hold(game, action, () -> selectionTop(game) == MENU_TOP + n * ROW);
  }

  /** Starts a game with a new score store, which the game creates, and waits for its menu. */
  private static Engine toMenuWithNewScores() throws Exception {
    Contraflow midlet = midlet();
    try {
      // Opening with false throws when there is no store, which skips the delete. The store is
      // closed first because an open record store cannot be deleted.
      RecordStore.openRecordStore("ContraflowScores", false).closeRecordStore();
      RecordStore.deleteRecordStore("ContraflowScores");
    } catch (RecordStoreNotFoundException e) {
      // no store yet
    }
    Engine game = start(midlet);
    await("the menu", () -> inMenu(game));
    return game;
  }

  @BeforeEach
  void fresh() {
    // These statics are shared by every test. soundOn false is why the menu is expected to show
    // "Music : Off".
    Resources.soundOn = false;
    Resources.score = 0;
    Resources.lives = 3;
  }

  @AfterEach
  void end() throws Exception {
    // Tests such as the Quit test already end the thread, so stop() is called only on a live one.
    if (game != null && game.gameThread != null && game.gameThread.isAlive()) {
      stop(game);
    }
  }

  @Test
  void startShowsTheSplashLoadsTheMusicAndReachesTheMenu() throws Exception {
    game = start(midlet());
    // The splash is recognised by the colour of the pixel at the screen's centre.
    await("the splash", () -> pixel(game, 120, 160) == 0x181840);
    await("the music", () -> game.music != null);
    await("the menu", () -> inMenu(game));
    for (String entry : new String[] {"Instructions", "High Score", "Play Game", "Music : Off", "Quit"}) {
      awaitText(game, entry);
    }
  }

  @Test
  void menuMovesTheSelectionHeldAtTheEndsAndFirePicksTheEntry() throws Exception {
    game = toMenu();
    // UP is held for several frames while the selection is at the top. It must stay on the first
    // entry and not wrap to the last.
    press(game, Canvas.UP);
    Thread.sleep(300);
    release(game, Canvas.UP);
    await("held at the first entry", () -> selectionTop(game) == MENU_TOP);
    // Each step checks that the outline lands exactly one ROW lower, across all five entries.
    for (int i = 1; i <= 4; i++) {
      select(i);
    }
    press(game, Canvas.DOWN);
    Thread.sleep(300);
    release(game, Canvas.DOWN);
    await("held at the last entry", () -> selectionTop(game) == MENU_TOP + 4 * ROW);
    select(3);
    // Entry 3 is the music entry. The hold lasts until FIRE has flipped Resources.soundOn.
    hold(game, Canvas.FIRE, () -> Resources.soundOn);
    awaitText(game, "Music : On");

    // a tap, down and up between two frames, moves the selection one entry
    press(game, Canvas.DOWN);
    // No wait between down and up: the press is still seen, since the key state stays latched
    // until the menu reads it.
    release(game, Canvas.DOWN);
    await("the tap moves the selection", () -> selectionTop(game) == MENU_TOP + ROW);
  }

  @Test
  void instructionsShowUntilFire() throws Exception {
    game = toMenu();
    // With no select, FIRE picks the entry the menu starts on, Instructions.
    hold(game, Canvas.FIRE, () -> !inMenu(game));
    for (String line : Resources.instructions) {
      awaitText(game, line);
    }
    // After 300 ms the screen must still be open, so the FIRE that opened it was not also taken as
    // a close.
    Thread.sleep(300);
    assertFalse(inMenu(game));
    hold(game, Canvas.FIRE, () -> inMenu(game));
    pressAndCloseHeldFire(0);
  }

  /**
   * FIRE held about 150 ms, as a person presses it, opens the selected entry's screen and it stays;
   * held as long again, it closes it and the menu stays, with no entry picked by the same press.
   */
  private void pressAndCloseHeldFire(int entry) throws Exception {
    select(entry);
    for (boolean open : new boolean[] {true, false}) {
      // The gap keeps this press apart from the last one, as a person's presses are.
      Thread.sleep(100);
      press(game, Canvas.FIRE);
      Thread.sleep(150);
      release(game, Canvas.FIRE);
      // Waits for the menu to be left when opening, or reached when closing.
      await("the held press is taken", () -> inMenu(game) != open);
      Thread.sleep(300);
      // The state still holds after 300 ms more, so the 150 ms press was taken once and not again
      // on a later frame.
      assertEquals(open, !inMenu(game));
    }
  }

  @Test
  void highScoresOfANewStoreShowSixEmptyEntriesUntilFire() throws Exception {
    // A new store is needed for the six entries to be empty.
    game = toMenuWithNewScores();
    select(1);
    hold(game, Canvas.FIRE, () -> !inMenu(game));
    awaitText(game, "High Scores");
    for (int i = 1; i <= 6; i++) {
      awaitText(game, "(" + i + ") ... 0");
    }
    // A person presses again some time after the screen shows, not in the same frame.
    Thread.sleep(100);
    hold(game, Canvas.FIRE, () -> inMenu(game));
    // Entry 1 is High Score.
    pressAndCloseHeldFire(1);
  }

  @Test
  void musicEntryTurnsTheMusicOnAndOff() throws Exception {
    game = toMenu();
    select(3);
    hold(game, Canvas.FIRE, () -> Resources.soundOn);
    awaitText(game, "Music : On");
    // Turning music on starts the Player. Turning it off only has to leave it in a state other
    // than STARTED.
    assertEquals(Player.STARTED, game.music.getState());
    select(3);
    hold(game, Canvas.FIRE, () -> !Resources.soundOn);
    awaitText(game, "Music : Off");
    assertNotEquals(Player.STARTED, game.music.getState());
  }

  @Test
  void quitAndTheExitCommandEndTheGameAndLeave() throws Exception {
    game = toMenu();
    select(4);
    // The MIDlet is kept before quitting because game is reassigned below. The destroyed flag is
    // found by field(), which also looks in superclasses.
    Contraflow midlet = get(game, "midlet");
    hold(game, Canvas.FIRE, () -> !inMenu(game));
    await("the game thread ends", () -> !game.gameThread.isAlive());
    await("the MIDlet leaves", () -> (Boolean) get(midlet, "destroyed"));

    // A second, fresh MIDlet, this time ended through the exit command instead of the Quit entry.
    game = toMenu();
    Contraflow other = get(game, "midlet");
    command(game, get(game, "exitCommand"));
    await("the game thread ends", () -> !game.gameThread.isAlive());
    await("the MIDlet leaves", () -> (Boolean) get(other, "destroyed"));
  }

  /** Picks Play Game and waits for level 1 to run. */
  private Level play() throws Exception {
    select(2);
    hold(game, Canvas.FIRE, () -> !inMenu(game));
    // The level is running once its steering or HUD drawing shows on the game thread's stack.
    await("the level runs", () -> onStack(game, "steerPlayer") || onStack(game, "drawHud"));
    // Clears the FIRE that picked the entry, which stays latched while the level reads no key states.
    game.getKeyStates();
    // The level object that the engine keeps in its world field.
    return get(game, "world");
  }

  @Test
  void playGameShowsTheMessageThenScrollsLevelOneWithItsHud() throws Exception {
    game = toMenu();
    select(2);
    hold(game, Canvas.FIRE, () -> !inMenu(game));
    awaitText(game, "The Assault");
    awaitText(game, "Starting Level 1");
    awaitText(game, "Score : 0");
    Level world = get(game, "world");
    // Scroll position before play begins. A rising offsetY shows the map moving.
    int top = world.map.offsetY;
    awaitText(game, "GET READY");
    await("the map scrolls", () -> world.map.offsetY > top);
    await("enemies and turrets come", () -> world.enemies.head != null && world.turrets.head != null);
    // Grey verges are checked at the left and right edge columns on row 100.
    await("the verges", () -> pixel(game, 0, 100) == 0xD9D9D9 && pixel(game, 239, 100) == 0xD9D9D9);
    await("the full health bar", () -> pixel(game, 39 + 21, 298) == 0x80FF80);
    awaitText(game, "0");
    // Pushing warningEnd 5 s ahead makes the half-way message show without scrolling half the map.
    world.warningEnd = System.currentTimeMillis() + 5000;
    awaitText(game, "HALF WAY");
    // An offset of 0 is where the map stops scrolling, which brings up DANGER.
    world.map.offsetY = 0;
    awaitText(game, "DANGER");

    Image lives = Image.createImage(240, 320);
    // A new Graphics draws in black, so this fill makes every pixel the lives leave untouched read
    // 0.
    lives.getGraphics().fillRect(0, 0, 240, 320);
    game.drawLives(lives.getGraphics());
    int[] row = new int[240];
    lives.getRGB(row, 0, 240, 0, 300, 240, 1);
    // On row 300, column 160 is expected in the third life's colour and column 159 left black.
    assertEquals(0x406040, row[160] & 0xFFFFFF, "the third life");
    assertEquals(0, row[159] & 0xFFFFFF);
  }

  @Test
  void shootingTheBossDownCompletesTheLevelAndStartsTheNext() throws Exception {
    game = toMenu();
    Level world = play();
    // Damage far beyond any health the boss has ends it at once.
    world.boss.takeDamage(100000);
    awaitText(game, "Level 1 COMPLETE");
    awaitText(game, "Starting Level 2");
    await("level 2 runs", () -> get(game, "world") != null
        && ((Level) get(game, "world")).levelIndex == 2 && onStack(game, "drawHud"));
  }

  /** Holds FIRE until the name entry takes the letter, LEFT or RIGHT until the letter changes. */
  private static void letter(Engine game, HighScoreTable table, int action, char wanted) {
    // Reads initials and letterIndex by reflection, and holds the key until the letter under the
    // cursor is the one wanted.
    hold(game, action, () -> ((StringBuffer) get(table, "initials")).charAt(get(table, "letterIndex")) == wanted);
  }

  private static void nextLetter(Engine game, HighScoreTable table) {
    int index = get(table, "letterIndex");
    // A FIRE on the last letter ends editing instead of moving the cursor, so either change ends
    // the hold.
    hold(game, Canvas.FIRE, () -> (Integer) get(table, "letterIndex") != index
        || !(Boolean) get(table, "editing"));
  }

  @Test
  void gameCompleteAfterLevelThreeShowsItsScreenThenAsksForANameThenTheMenu() throws Exception {
    game = toMenu();
    set(game, "levelNumber", 3);
    // levelNumber was set to 3 beforehand, so Play Game starts level 3.
    Level world = play();
    // A score this high makes the name entry appear.
    Resources.score = 1000000;
    world.boss.takeDamage(100000);
    awaitText(game, "Level 3 COMPLETE");
    await("the game-complete screen", () -> pixel(game, 120, 160) == 0x184018);
    awaitText(game, "Enter Name");
    HighScoreTable table = get(game, "highScores");
    for (int i = 0; i < 3; i++) {
      // Three FIREs take the letters as they stand, which ends the entry.
      nextLetter(game, table);
    }
    await("the menu", () -> inMenu(game));
    // After the game is complete, the level number, the level and the score all go back to their
    // start values.
    assertEquals(1, (int) get(game, "levelNumber"));
    assertEquals(1, ((Level) get(game, "world")).levelIndex);
    assertEquals(0, Resources.getScore());
  }

  @Test
  void aQualifyingScoreAsksForThreeLettersAndIsStoredAmongTheBestSix() throws Exception {
    game = toMenuWithNewScores();
    Level world = play();
    Resources.score = 999999;
    // With no lives left, the ship's death fails the level.
    Resources.lives = 0;
    world.ship.takeDamage(100000);
    awaitText(game, "Level 1 FAILED");
    awaitText(game, "Enter Name");
    // Lives, ship health and the level are reset to a new game's values while the name is still
    // being entered.
    assertEquals(3, Resources.lives);
    assertEquals(500, Resources.ship.health);
    assertEquals(1, ((Level) get(game, "world")).levelIndex);

    HighScoreTable table = get(game, "highScores");
    // Z, then A, then B: the letter wraps between Z and A in both directions.
    letter(game, table, Canvas.LEFT, 'Z');
    letter(game, table, Canvas.RIGHT, 'A');
    letter(game, table, Canvas.RIGHT, 'B');
    // a tap, down and up between two frames, changes the letter once
    Thread.sleep(200);
    press(game, Canvas.RIGHT);
    release(game, Canvas.RIGHT);
    await("the tap changes the letter", () -> ((StringBuffer) get(table, "initials")).charAt(0) == 'C');
    // C is kept and the next two letters are taken as they stand, which gives "CAA".
    for (int i = 0; i < 3; i++) {
      nextLetter(game, table);
    }
    await("the menu", () -> inMenu(game));

    RecordStore store = RecordStore.openRecordStore("ContraflowScores", false);
    assertEquals(6, store.getNumRecords());
    // The table itself is used as the RecordComparator, so the first record read is the highest
    // score. Each record is an int followed by a UTF name.
    RecordEnumeration r = store.enumerateRecords(null, table, false);
    DataInputStream best = new DataInputStream(new ByteArrayInputStream(r.nextRecord()));
    assertEquals(999999, best.readInt());
    assertEquals("CAA", best.readUTF());
  }

  @Test
  void hideNotifyHoldsTheGameThreadAndShowNotifyLetsItGoOn() throws Exception {
    game = toMenu();
    game.hideNotify();
    // hideNotify parks the thread in an untimed wait. It must still be waiting 200 ms later.
    await("the game thread waits", () -> game.gameThread.getState() == Thread.State.WAITING);
    Thread.sleep(200);
    assertEquals(Thread.State.WAITING, game.gameThread.getState());
    game.showNotify();
    // TIMED_WAITING means the thread is back in its timed frame sleep.
    await("the game thread goes on", () -> game.gameThread.getState() == Thread.State.TIMED_WAITING);
    assertTrue(inMenu(game));
  }

  @Test
  void aResourceThatFailsToLoadShowsAnErrorAlertAndTheGameGoesOn() throws Exception {
    game = toMenu();
    Contraflow midlet = get(game, "midlet");
    Player music = game.music;
    // A missing image path makes the splash load fail.
    call(game, "showSplashImage", "/missing.png", 10);
    Display display = Display.getDisplay(midlet);
    await("the alert", () -> display.getCurrent() instanceof Alert);
    assertTrue(((Alert) display.getCurrent()).getString().startsWith("Splash Screen Failure"));
    // The failure leaves the loaded music untouched.
    assertSame(music, game.music);
    // Dismisses the alert through the display, as the emulator would.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
    await("the game is back", () -> display.getCurrent() == game);
    await("and goes on", () -> game.gameThread.getState() == Thread.State.TIMED_WAITING && inMenu(game));
  }
}
