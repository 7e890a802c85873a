/*
 * Checks ScreenManager's static services through the phone harness: direct and nested screen
 * switching, the numbered screen registry, Base64, the default connection and ranged streams,
 * input routing, the Settings record lookup and one-time start-up. ScreenManager keeps its state
 * in static fields, so the AfterEach hook and the start-up test reset that state by hand. Without
 * those resets, one test's queued screens or nesting would change the next test's results.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.await;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Stack;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.Contraflow;
import unnamed.Engine;
import unnamed.Phone;

/** ScreenManager's screens, registry, Base64, connections, input routing and start-up. */
class ScreenManagerTest {

  /** Leaves no screen queued and no nesting behind for the tests that follow. */
  @AfterEach
  void unnest() throws Exception {
    // displayStack and depth are private statics, so reflection is the only way in; a screen left
    // queued or a nesting level left above zero would make show queue instead of switch in a later
    // test.
    Field stack = ScreenManager.class.getDeclaredField("displayStack");
    stack.setAccessible(true);
    ((Stack<?>) stack.get(null)).clear();
    Field depth = ScreenManager.class.getDeclaredField("depth");
    depth.setAccessible(true);
    depth.setInt(null, 0);
  }

  @Test
  void showShowsAtOnceButQueuesWhileNestedAndPopScreenRestores() throws Exception {
    Display display = Display.getDisplay(Phone.midlet());
    Form a = new Form("a"), b = new Form("b"), c = new Form("c");
    ScreenManager.show(a);
    // Display changes are awaited, while the checks that nothing changed sleep a fixed 100 ms, as
    // there is no event to wait for.
    await("a", () -> display.getCurrent() == a);
    ScreenManager.showNested(b);
    await("b", () -> display.getCurrent() == b);
    // While b is nested, show only queues c; popScreen ends the nesting and c then comes up.
    ScreenManager.show(c);
    Thread.sleep(100);
    assertSame(b, display.getCurrent(), "queued while nested");
    ScreenManager.popScreen();
    await("the queued c", () -> display.getCurrent() == c);

    Alert alert = new Alert("alert");
    ScreenManager.showNested(b);
    // showAlert is held back in the same way as show while b is nested, and appears only after the
    // pop.
    ScreenManager.showAlert(alert, a);
    Thread.sleep(100);
    assertSame(b, display.getCurrent(), "queued while nested");
    ScreenManager.popScreen();
    await("the alert", () -> display.getCurrent() == alert);
  }

  @Test
  void registerAndLookupByNumberTheLaterRegisterReplacing() {
    Phone.midlet();
    Form a = new Form("a"), b = new Form("b");
    // Registering 7 again replaces a with b, and a number never registered looks up as null.
    ScreenManager.register(7, a);
    assertSame(a, ScreenManager.lookup(7));
    ScreenManager.register(7, b);
    assertSame(b, ScreenManager.lookup(7));
    assertNull(ScreenManager.lookup(8));
  }

  @Test
  void base64EncodesAndDecodesWithPaddingAndRefusesALengthNotAMultipleOfFour() {
    byte[] man = "Man".getBytes();
    // The offset and length pick the slice: three bytes make four symbols with no padding, two
    // bytes give one pad sign and the single byte at offset 1 gives two.
    assertEquals("TWFu", ScreenManager.encodeBase64(man, 0, 3));
    assertEquals("TWE=", ScreenManager.encodeBase64(man, 0, 2));
    assertEquals("YQ==", ScreenManager.encodeBase64(man, 1, 1));
    byte[] all = new byte[256];
    for (int i = 0; i < all.length; i++) {
      all[i] = (byte) i;
    }
    // A round trip over all 256 byte values covers every symbol and the bytes that are negative in
    // Java.
    assertArrayEquals(all, ScreenManager.decodeBase64(ScreenManager.encodeBase64(all, 0, 256)));
    assertArrayEquals("Ma".getBytes(), ScreenManager.decodeBase64("TWE="));
    assertArrayEquals("a".getBytes(), ScreenManager.decodeBase64("YQ=="));
    // Three characters are not a multiple of four, so decoding refuses them instead of guessing
    // the padding.
    assertThrows(IllegalArgumentException.class, () -> ScreenManager.decodeBase64("TWE"));
  }

  @Test
  void theDefaultConnectionLeadsNowhereAndOpenStreamReadsItsRange() throws Exception {
    StreamConnection c = ScreenManager.openConnection();
    // The default connection ends its input at once, and writing and closing it raise no error.
    assertTrue(c instanceof NullConnection);
    InputStream in = c.openInputStream();
    assertEquals(-1, in.read());
    DataOutputStream out = c.openDataOutputStream();
    out.writeUTF("dropped");
    out.close();
    c.close();
    // Offset 2 and length 3 expose only the values 3, 4 and 5; a fourth read hits the end of the
    // range.
    DataInputStream s = ScreenManager.openStream(new byte[] {1, 2, 3, 4, 5, 6}, 2, 3);
    assertEquals(3, s.readByte());
    assertEquals(4, s.readByte());
    assertEquals(5, s.readByte());
    assertThrows(EOFException.class, s::readByte);
  }

  @Test
  void theDefaultInstanceTakesNoCanvasOrTextInput() {
    Phone.midlet();
    Canvas canvas = new Canvas() {
      protected void paint(Graphics g) {
      }
    };
    // The default instance takes neither kind of input, so both routes return false.
    assertFalse(ScreenManager.routeCanvas(canvas));
    assertFalse(ScreenManager.routeText("text"));
  }

  @Test
  void theSettingsAnswerTheStoredLongOrTheDefault() throws Exception {
    Phone.midlet();
    RecordStore records = RecordStore.openRecordStore("TestSettings", true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The record holds a short, a short and a long; getLong answers 25 only when both shorts
    // match, and the given default for key 201 or a first short of 2.
    out.writeShort(1);
    out.writeShort(200);
    out.writeLong(25);
    records.addRecord(bytes.toByteArray(), 0, bytes.size());
    Settings settings = new Settings("TestSettings");
    assertEquals(25, settings.getLong((short) 1, (short) 200, 1, false));
    assertEquals(3000, settings.getLong((short) 1, (short) 201, 3000, false));
    assertEquals(7, settings.getLong((short) 2, (short) 200, 7, false));
  }

  @Test
  void startRunsInitAndLaunchTheFirstTimeOnly() throws Exception {
    Contraflow midlet = Phone.midlet();
    // Clearing started and store makes this test independent of any start-up run earlier in the
    // same JVM.
    ScreenManager.started = false;
    ScreenManager.store = null;
    Engine game = Phone.start(midlet);
    Settings store = ScreenManager.store;
    assertNotNull(store, "init opened the settings");
    // A second startApp must not reopen the settings or build a second engine, which the identity
    // checks on store and the midlet's engine show.
    midlet.startApp();
    assertSame(store, ScreenManager.store, "no second init");
    assertSame(game, Phone.get(midlet, "engine"), "nor a second engine");
    Phone.stop(game);
  }
}
