/*
 * The buffer pool that ScreenManager.init sets up before launch: a fixed number of slots for byte
 * buffers kept for reuse.
 */
package app.core;

public class BufferPool {

  private static byte[][] buffers;

  public static void init(int size) {
    buffers = new byte[size][];
  }
}
