package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The phone for the tests: MicroEmulator's device set up headless, as its Headless starter does. */
public final class Phone {

  static {
    EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return displayComponent; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    };
    List<String> params = new ArrayList<>(List.of("--rms", "memory", "--resizableDevice", "240", "320"));
    new Common(context).initParams(params,
        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
  }

  /** A new MIDlet, in a context of its own, made current so that its resources load. */
  public static Contraflow midlet() {
    MIDletBridge.setThreadMIDletContext(new MIDletContext());
    Contraflow midlet = new Contraflow();
    MIDletBridge.setCurrentMIDlet(midlet);
    return midlet;
  }

  /** Starts the MIDlet as the emulator does and waits for its game thread. */
  public static Engine start(Contraflow midlet) throws Exception {
    MIDletBridge.getMIDletAccess(midlet).startApp();
    await("the engine starts", () -> get(midlet, "engine") != null
        && ((Engine) get(midlet, "engine")).gameThread != null);
    return get(midlet, "engine");
  }

  /** Starts a new game and waits for its main menu. */
  public static Engine toMenu() throws Exception {
    Engine game = start(midlet());
    await("the menu", () -> inMenu(game));
    return game;
  }

  /** Ends a game thread that a test left running. */
  public static void stop(Engine game) throws Exception {
    game.stop();
    game.resume();
    game.gameThread.join(20000);
  }

  public static boolean onStack(Engine game, String method) {
    for (StackTraceElement e : game.gameThread.getStackTrace()) {
      if (e.getMethodName().equals(method)) {
        return true;
      }
    }
    return false;
  }

  public static boolean inMenu(Engine game) {
    return onStack(game, "runMenu");
  }

  /** Presses a game key as the emulator's display does: the latched state, then keyPressed. */
  public static void press(Engine game, int action) {
    MIDletBridge.getMIDletAccess(get(game, "midlet")).getDisplayAccess().keyPressed(game.getKeyCode(action));
  }

  public static void release(Engine game, int action) {
    MIDletBridge.getMIDletAccess(get(game, "midlet")).getDisplayAccess().keyReleased(game.getKeyCode(action));
  }

  /** A command, given as the emulator's display gives it. */
  public static void command(Engine game, Command command) {
    MIDletBridge.getMIDletAccess(get(game, "midlet")).getDisplayAccess().commandAction(command, game);
  }

  /** Holds a key until the game shows that it took it. */
  public static void hold(Engine game, int action, BooleanSupplier taken) {
    press(game, action);
    try {
      await("the key is taken", taken);
    } finally {
      release(game, action);
    }
  }

  public static void await(String what, BooleanSupplier condition) {
    await(what, condition, 20000);
  }

  public static void await(String what, BooleanSupplier condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** What the canvas shows now, as 0xRRGGBB pixels. */
  public static int[] screen(Engine game) {
    int w = game.getWidth(), h = game.getHeight();
    Image copy = Image.createImage(w, h);
    game.paint(copy.getGraphics());
    int[] rgb = new int[w * h];
    copy.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  public static int pixel(Engine game, int x, int y) {
    return screen(game)[y * game.getWidth() + x];
  }

  /** The row of the menu's red selection outline, or -1. */
  public static int selectionTop(Engine game) {
    int[] s = screen(game);
    for (int i = 0; i < s.length; i++) {
      if (s[i] == 0xFF0000) {
        return i / game.getWidth();
      }
    }
    return -1;
  }

  /** The fonts that the game draws its text with, the menu's first. */
  public static final Font[] FONTS = {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL),
    Font.getDefaultFont()
  };

  /** True when the text stands on the screen in white, in one of the fonts that the game draws with. */
  public static boolean shows(Engine game, String text) {
    int sw = game.getWidth(), sh = game.getHeight();
    int[] s = screen(game);
    for (Font f : FONTS) {
      int w = f.stringWidth(text), h = f.getHeight();
      Image img = Image.createImage(w, h);
      Graphics g = img.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      g.setFont(f);
      g.setColor(0xFFFFFF);
      g.drawString(text, 0, 0, 0);
      int[] m = new int[w * h];
      img.getRGB(m, 0, w, 0, 0, w, h);
      List<Integer> white = new ArrayList<>();
      for (int i = 0; i < m.length; i++) {
        if ((m[i] & 0xFFFFFF) == 0xFFFFFF) {
          white.add((i / w) * sw + i % w);
        }
      }
      for (int y = 0; y + h <= sh; y++) {
        for (int x = 0; x + w <= sw; x++) {
          int at = y * sw + x;
          boolean all = true;
          for (int k = 0; k < white.size() && all; k++) {
            all = s[at + white.get(k)] == 0xFFFFFF;
          }
          if (all) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static void awaitText(Engine game, String text) {
    await("\"" + text + "\" on the screen", () -> shows(game, text));
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(Object o, String name) {
    try {
      Field f = field(o.getClass(), name);
      return (T) f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public static void set(Object o, String name, Object value) {
    try {
      field(o.getClass(), name).set(o, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Calls the object's own method of that name, private or not. */
  public static Object call(Object o, String name, Object... args) {
    try {
      for (Method m : o.getClass().getDeclaredMethods()) {
        if (m.getName().equals(name)) {
          m.setAccessible(true);
          return m.invoke(o, args);
        }
      }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private Phone() {
  }
}
