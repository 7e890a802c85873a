/*
 * MIDlet that starts and controls the game Engine. Construction registers it with ScreenManager,
 * startApp goes through ScreenManager's runner to launchGame, and pauseApp, destroyApp and
 * exitGame drive the engine's pause, stop and teardown.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.core.ScreenManager;

public class Contraflow extends MIDlet {
  private Engine engine;

  /**
   * The first call builds, shows and starts the engine; later calls only resume an engine that
   * reports itself paused.
   */
  public void launchGame() throws MIDletStateChangeException {
    if (engine == null) {
      try {
         createEngine();
         Display.getDisplay(this);
         ScreenManager.show(engine);
         engine.start();
      } catch (Exception e) {  
         System.out.println("ContraFlow Failure : " + e.toString());
         e.printStackTrace();
      }
    } else if (engine.isPaused()) {
      Display.getDisplay(this);
      ScreenManager.show(engine);
      engine.resume();
    } 
  }

  public final void pauseApp() {
    engine.pause();
  }

  public final void destroyApp(boolean unconditional) {
    engine.stop();

    try {
      Thread thread;
      // Waits for the game thread to end before the engine reference is dropped.
      if ((thread = engine.gameThread) != null) {
         thread.join();
      }
    } catch (Exception e) {
    }

    this.engine = null;
    System.gc();
    ScreenManager.startRepeatTimer(4);
  }

  private void createEngine() {
    try {
      this.engine = new Engine(this);
    } catch (Exception e) {
      System.out.println("Error : " + e.toString());
    }
  }

  /**
   * The game's own decision to leave: after the teardown it tells the platform that the MIDlet has
   * finished.
   */
  public void exitGame() {
    this.destroyApp(false);
    System.gc();
    ScreenManager.startRepeatTimer(4);
    notifyDestroyed();
  }

  {
    // Runs during construction, before startApp, so ScreenManager can reach the Display from its
    // first use.
    ScreenManager.midlet = this;
  }

  public void startApp() {
    ScreenManager.instance.start();
  }

}
