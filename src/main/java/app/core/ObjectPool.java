/*
 * The object pool that ScreenManager.init sets up before launch: a fixed number of slots for
 * objects kept for reuse.
 */
package app.core;

public class ObjectPool {

  private static Object[] slots;

  public static void init(int size) {
    slots = new Object[size];
  }
}
