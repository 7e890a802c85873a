/*
 * Central static hub for the MIDlet: it holds the MIDlet reference, switches what the Display
 * shows, keeps a stack of queued and covered screens, passes input and connections to a
 * replaceable instance, and provides Base64 coding. While depth is above zero, show calls queue
 * screens on displayStack instead of displaying them. showNested raises depth and remembers the
 * covered screen, and popScreen restores from the stack and lowers depth, so the two are used in
 * pairs. run does the one-time init and launch before handing control to the game MIDlet.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

import unnamed.Contraflow;

public class ScreenManager implements Runnable {

  /**
   * Maps Integer keys to Screen objects; registering an existing key replaces the earlier screen.
   */
  static private Hashtable screens;
  /**
   * showAlert pushes an Alert directly above the screen that should follow it, which is the layout
   * popScreen expects when it finds an Alert on top.
   */
  static private Stack displayStack;
  static private Displayable current;
  /**
   * Count of open nested screens: showNested increments it and popScreen decrements it; at zero,
   * show calls take effect immediately.
   */
  static private int depth;
  static private boolean pendingRedraw;

  public static MIDlet midlet;

  public static int sessionCode;
  public static Settings store;

  public static ScreenManager instance;

  static {
    screens = new Hashtable();
    displayStack = new Stack();
    // Default instance whose input hooks decline everything; init may replace it.
    instance = new ScreenManager();
    sessionCode = 3776;
  }

  public static void init() {
  	String features;
    // When the profiles property contains a 2, an a.g instance is loaded reflectively to override
    // the hooks; any failure is swallowed and the default instance stays.
    if ((features = System.getProperty("microedition.profiles")) != null && features.indexOf("2") >= 0) {
      try { instance = (ScreenManager)Class.forName("a.g").newInstance(); } catch (Throwable e) {}
    }

    // Platform comes first, then the object and buffer pools, all before launch runs.
    Platform.init();
    ObjectPool.init(10);
    BufferPool.init(8);
	}

  public static void launch() {
    Platform.start();
    startTimer(3);
  }

  public static void register(int num, Screen s) {
    screens.put(new Integer(num), s);
  }

  public static Screen lookup(int num) {
    return (Screen)screens.get(new Integer(num));
  }

  public static void show(Displayable s) {
    pendingRedraw = true;
    // At depth 0 the screen is shown and remembered as current; inside a nested screen it is only
    // queued on the stack.
    if (depth == 0) Display.getDisplay(midlet).setCurrent(current = s);
      else displayStack.push(s);
	}

  public static void showAlert(Alert s, Displayable after) {
    pendingRedraw = true;
    // When shown directly, the alert is followed by after; when nested, after is pushed first so
    // the alert sits on top and popScreen can pair them.
    if (depth == 0) Display.getDisplay(midlet).setCurrent(s, current = after);
    else {
      displayStack.push(after);
      displayStack.push(s);
    }
	}

  public static void showNested(Displayable s) {
    var display = Display.getDisplay(midlet);
    // Wait for any alert currently shown to go away.
    var prev = display.getCurrent();
    // Polls every 500 ms and blocks for as long as an alert stays up, so the screen pushed below
    // is never an Alert.
    while (prev instanceof Alert) {
      try { Thread.sleep(500L); } catch (InterruptedException e) {}
      prev = display.getCurrent();
    }
    if (prev != null) displayStack.push(prev);
    display.setCurrent(current = s);
    ++depth;
	}

  /**
   * Restores the last stacked displayable; an Alert on top is shown together with the entry
   * beneath it, which becomes current. With an empty stack, current becomes null and the display
   * is unchanged; depth is lowered either way.
   */
  public static void popScreen() {
    var display = Display.getDisplay(midlet);
    current = null;
    if (!displayStack.empty()) {
      current = (Displayable)displayStack.pop();
      if (current instanceof Alert) {
        var alert = (Alert)current;
        display.setCurrent(alert, current = (Displayable)displayStack.pop());
      } else {
        display.setCurrent(current);
      }
    }
    --depth;
  }

  /**
   * These static entry points forward to instance so a replacement subclass can take canvas and
   * text input; the default returns false.
   */
  public static boolean routeCanvas(Canvas c) {
    return instance.consumeCanvas(c);
  }

  public static boolean routeText(String s) {
    return instance.consumeText(s); 
  }

  public static void showError(String message, Throwable e) {
    var alert = new Alert("error", message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(midlet).setCurrent(alert);
  }

  public static DataInputStream openStream(byte[] b, int start, int length) {
    return new DataInputStream(new ByteArrayInputStream(b, start, length));
  }

  public static StreamConnection openConnection() throws IOException {
    return instance.newConnection();
  }

  public boolean consumeCanvas(Canvas c) {
    return false;
  }

  public boolean consumeText(String s) {
    return false;
  }

  /**
   * The default connection is a NullConnection; a subclass can return a real one.
   */
  public StreamConnection newConnection() throws IOException {
    return new NullConnection();
  }

  /**
   * Set by the first run so init and launch happen only once.
   */
  public static boolean started;

  /**
   * Later starts run on the calling thread; the first start runs on a new thread so startApp can
   * return.
   */
  public void start() {
    if (started) { run();
    } else (new Thread(this)).start();
  }

  public void run() {
    if (!started) {
      started = true;
      ScreenManager.init();
      ScreenManager.launch();
    }

    Contraflow game = (Contraflow)midlet;
    try {
      // Any Throwable from starting the game is reported in an error alert.
      game.launchGame();
    } catch (Throwable e) {
      ScreenManager.showError(e.getMessage(), e);
    }
  }

  /**
   * store must be assigned before launch, which calls this. The delay is read as a long and
   * narrowed to int; startRepeatTimer differs only in the keys read and in passing true to
   * Timers.start.
   */
  public static void startTimer(int timerid) {
     	int delay = (int)store.getLong((short)1, (short)200, (long)1, false), 
     	threshold = (int)store.getLong((short)1, (short)201, (long)3000, false);
     	Timers.start(timerid, delay, false);
  }

  public static void startRepeatTimer(int timerid) {
      int delay = (int)store.getLong((short)1, (short)300, (long)2, false), 
      threshold = (int)store.getLong((short)1, (short)301, (long)3000, false);
      Timers.start(timerid, delay, true);
    }

  /**
   * Base64 alphabet in order A-Z, a-z, 0-9, '+', '/', filled by the static block below.
   */
  private static final char[] BASE64_CHARS = new char[64];
  private static final byte[] BASE64_INDEX;

  static {
    int p = 0;
    for (char c = 'A'; c <= 'Z'; ++c) BASE64_CHARS[p++] = c;
    for (char c = 'a'; c <= 'z'; ++c) BASE64_CHARS[p++] = c;
    for (char c = '0'; c <= '9'; ++c) BASE64_CHARS[p++] = c;
    BASE64_CHARS[p++] = '+';
    BASE64_CHARS[p++] = '/';

    // Reverse lookup for codes below 128: each alphabet character maps to its 6-bit value and
    // every other code maps to -1.
    BASE64_INDEX = new byte[128];
    for (int i = 0; i < BASE64_INDEX.length; ++i) BASE64_INDEX[i] = -1;
    for (int i = 0; i < BASE64_CHARS.length; ++i) BASE64_INDEX[BASE64_CHARS[i]] = (byte)i;
  }

  /**
   * Each 3 input bytes become 4 characters. olen is the count of non-padding characters and e is
   * the padded length. For length 1, olen is 2 and e is 4, so the last two characters are '='; for
   * length 2, olen is 3 and one '=' is written. Because i counts across the whole output, only the
   * final group can reach olen.
   */
  public static String encodeBase64(byte[] s, int offset, int length) {
    int olen = (length * 4 + 2) / 3, i = 0,
        ep = length + offset, e = (length + 2) / 3 * 4;
    var r = new char[e];
    while (offset < ep) {
      var b0 = s[offset++] & 0xFF;
      // Missing trailing bytes are read as 0 so the shifts below still work.
      var b1 = offset < ep ? s[offset++] & 0xFF : 0;
      var b2 = offset < ep ? s[offset++] & 0xFF : 0;
      r[i++] = BASE64_CHARS[b0 >> 2];
      r[i++] = BASE64_CHARS[((b0 << 4) & 0x3F) | (b1 >> 4)];
      r[i] = i < olen ? BASE64_CHARS[((b1 << 2) & 0x3F) | (b2 >> 6)] : '=';
      ++i;
      r[i] = i < olen ? BASE64_CHARS[b2 & 0x3F] : '=';
      ++i;
    }
    return new String(r);
  }

  /**
   * The input length must be a multiple of 4; trailing '=' are dropped and the output is sized
   * from what remains. For "QQ==", sp becomes 2 and one byte is produced: missing characters read
   * as 'A' (value 0), and the length checks stop writes past the end. A character with code 128 or
   * above falls outside BASE64_INDEX and throws.
   */
  public static byte[] decodeBase64(String s) {
    var c = s.toCharArray();
    int i = 0, j = 0, sp = c.length;
    byte b0, b1, b2, b3;
    if (sp % 4 != 0) throw new IllegalArgumentException("slen%4!=0.");
    while (sp > 0 && c[sp - 1] == '=') --sp;
    byte[] b = new byte[sp * 3 / 4];
    while (i < sp) {
      b0 = BASE64_INDEX[c[i++]];
      b1 = BASE64_INDEX[c[i++]];
      b2 = BASE64_INDEX[i < sp ? c[i++] : 'A'];
      b3 = BASE64_INDEX[i < sp ? c[i++] : 'A'];
      b[j++] = (byte)(b0 << 2 | b1 >> 4);
      if (j < b.length) b[j++] = (byte)(b1 << 4 | b2 >> 2);
      if (j < b.length) b[j++] = (byte)(b2 << 6 | b3);
    }
    return b;
  }

}
