/*
 * The platform layer that ScreenManager sets up first: init opens the settings store that
 * ScreenManager.store reads, and launch calls start.
 */
package app.core;

import javax.microedition.rms.RecordStoreException;

public class Platform {

  /**
   * Opens the settings store into ScreenManager.store; should it fail to open, the error is shown
   * and the store stays unset.
   */
  public static void init() {
    try {
      ScreenManager.store = new Settings("settings");
    } catch (RecordStoreException e) {
      ScreenManager.showError(e.toString(), e);
    }
  }

  /**
   * Called by ScreenManager.launch once init has run; this platform has nothing further to start.
   */
  public static void start() {
  }
}
