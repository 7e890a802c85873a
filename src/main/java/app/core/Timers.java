/*
 * The program's timers by number. Starting a timer records when it falls due and, for a repeating
 * timer, its period; starting it again replaces the earlier entry.
 */
package app.core;

import java.util.Hashtable;

public class Timers {

  /**
   * Maps Integer timer ids to {due time in ms, period in ms}; the period is 0 for a one-shot timer.
   */
  private static Hashtable timers = new Hashtable();

  public static void start(int timerId, int delay, boolean repeat) {
    timers.put(new Integer(timerId),
        new long[] {System.currentTimeMillis() + delay, repeat ? delay : 0});
  }
}
