/*
 * Checks HighScoreTable against a record store of its own. It covers the qualifying rule and that
 * seven added scores are cut to the best six, stored highest first. This order is read back
 * through the table used as the comparator.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.jupiter.api.Test;

/** The table's order, highest first, and its trim to the best six. */
class HighScoreTableTest {

  @Test
  void theTableKeepsTheBestSixHighestFirst() throws Exception {
    // A current MIDlet is set up before any record store is opened.
    Phone.midlet();
    try {
      RecordStore.deleteRecordStore("TestScores");
    } catch (RecordStoreNotFoundException e) {
      // a new run
    }
    HighScoreTable table = new HighScoreTable("TestScores");
    assertTrue(table.qualifies(1));
    // A new table is expected to hold zero scores, so 0 ties the lowest and does not qualify.
    assertFalse(table.qualifies(0), "a tie with the lowest does not qualify");
    // Seven scores: the lowest, 5, is the one left out.
    int[] scores = {70, 50, 90, 10, 30, 20, 5};
    for (int s : scores) {
      table.addScore(s, "S" + s);
    }
    RecordStore store = RecordStore.openRecordStore("TestScores", false);
    assertEquals(6, store.getNumRecords());
    RecordEnumeration r = store.enumerateRecords(null, table, false);
    StringBuilder order = new StringBuilder();
    while (r.hasNextElement()) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.nextRecord()));
      order.append(in.readInt()).append(in.readUTF()).append(' ');
    }
    assertEquals("90S90 70S70 50S50 30S30 20S20 10S10 ", order.toString());
    // Now 10 is the lowest kept score, so only a score above it qualifies.
    assertFalse(table.qualifies(10));
    assertTrue(table.qualifies(11));
  }
}
