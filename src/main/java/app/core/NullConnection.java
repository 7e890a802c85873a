/*
 * The default StreamConnection: a connection to nothing. Its input is at its end at once, what is
 * written to it is dropped, and closing it does nothing.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class NullConnection implements StreamConnection {

  public InputStream openInputStream() {
    return new ByteArrayInputStream(new byte[0]);
  }

  public DataInputStream openDataInputStream() {
    return new DataInputStream(openInputStream());
  }

  public OutputStream openOutputStream() {
    return new OutputStream() {
      public void write(int b) {
      }
    };
  }

  public DataOutputStream openDataOutputStream() {
    return new DataOutputStream(openOutputStream());
  }

  public void close() {
  }
}
