/*
 * The program's settings, kept in an RMS record store. Each record holds one setting: a group and
 * a key, both shorts, followed by the long value stored under them.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {

  private RecordStore records;

  /**
   * Opens the named record store, creating it when it does not exist yet.
   */
  public Settings(String name) throws RecordStoreException {
    records = RecordStore.openRecordStore(name, true);
  }

  /**
   * Answers the long stored under group and key, or def when none is stored or the store cannot be
   * read. Every caller passes false for the last flag, which is not read.
   */
  public long getLong(short group, short key, long def, boolean flag) {
    try {
      RecordEnumeration r = records.enumerateRecords(null, null, false);
      while (r.hasNextElement()) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.nextRecord()));
        if (in.readShort() == group && in.readShort() == key) {
          return in.readLong();
        }
      }
    } catch (RecordStoreException e) {
    } catch (IOException e) {
    }
    return def;
  }
}
