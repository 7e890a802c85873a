/*
 * Keeps a six-entry high score table in a RecordStore, each record an int score followed by UTF
 * initials. The class is its own RecordComparator, ordering records highest score first. addScore
 * can therefore append and then trim everything past sixth place, and qualifies and draw walk the
 * same order. enterInitials is called once per frame, keeps its editing state in fields between
 * calls and stores the score after three letters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores and displays the high score table.
 */
public final class HighScoreTable implements RecordFilter, RecordComparator {

	private boolean editing = false;
	// flashing cursor behind the current letter
	private int flashLevel = 255;
	private int flashStep = 20;
	/**
	 * Only the red channel is set, from flashLevel.
	 */
	private int flashColor = (flashLevel << 16) + 0 + 0;
	private int letterIndex = 0;
	private StringBuffer initials = new StringBuffer("...");

	private RecordStore store = null;
	/**
	 * Shared by all instances; matches accepts only records whose initials equal it, and none
	 * while it is null.
	 */
	public static String filterName = null;

	public final boolean matches(byte[] record)
			throws IllegalArgumentException {

		if(filterName == null)
			return false;

		ByteArrayInputStream bInStr = new ByteArrayInputStream(record);
		DataInputStream dInStr = new DataInputStream(bInStr);
		String initials = null;

		try {
			dInStr.readInt();
			// The score is read past to reach the initials; if reading fails, initials stays null
			// and the record does not match.
			initials = dInStr.readUTF();
		} catch(EOFException e) {
			System.out.println(e);
			e.printStackTrace();
		} catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		return filterName.equals(initials);
	}

	public final int compare(byte[] rec1, byte[] rec2) {
		ByteArrayInputStream bInStr1 = new ByteArrayInputStream(rec1);
		DataInputStream dInStr1 = new DataInputStream(bInStr1);
		ByteArrayInputStream bInStr2 = new ByteArrayInputStream(rec2);
		DataInputStream dInStr2 = new DataInputStream(bInStr2);

		int rec1Score = 0;
		int rec2Score = 0;

		try {
			rec1Score = dInStr1.readInt();
			rec2Score = dInStr2.readInt();
		} catch(EOFException e) {
			System.out.println(e);
			e.printStackTrace();
		} catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// A higher score sorts first; a score that fails to read counts as 0.
		if(rec1Score < rec2Score)
			return RecordComparator.FOLLOWS;
		else if(rec1Score > rec2Score)
			return RecordComparator.PRECEDES;

		return RecordComparator.EQUIVALENT;

	}

	public HighScoreTable(String recStoreName) {

		try {
			store = RecordStore.openRecordStore(recStoreName, true);

			// A new store is seeded with six zero scores, so the table is always full and any
			// positive score qualifies.
			if(store.getNumRecords() == 0) {
				for(int i = 0; i < 6; i++) {
					addScore(0, "...");
				}
			}
		} catch(RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	public final void addScore(int score, String pName) {

		// create a data output stream (to output primitives)
		ByteArrayOutputStream bOutStr = new ByteArrayOutputStream();
		DataOutputStream dOutStr = new DataOutputStream(bOutStr);
		byte[] bytes;

		try {
			dOutStr.writeInt(score);
			dOutStr.writeUTF(pName);
		} catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		bytes = bOutStr.toByteArray();

		try {
			store.addRecord(bytes, 0, bytes.length);
		} catch(RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		// The append can leave seven records; trimming restores six.
		trimRecords();
	}

	public final boolean qualifies(int score) {
		try {
			RecordEnumeration r = store.enumerateRecords(null, this, false);
			int id = 0;
			while(r.hasNextElement()) {
				id = r.nextRecordId();
				ByteArrayInputStream bInStr = new ByteArrayInputStream(store.getRecord(id));
				DataInputStream dInStr = new DataInputStream(bInStr);
				try {
					// Beating any entry is the same as beating the lowest; a tie with the lowest
					// does not qualify.
					if(score > dInStr.readInt())
						return true;
				} catch(EOFException e) {
					System.out.println(e);
					e.printStackTrace();
				}
			}
		} catch(RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		} catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}

		return false;
	}

	private void trimRecords() {
		try {
			RecordEnumeration r;
			int id = 0;
			int index = 1;
			r = store.enumerateRecords(null, this, false);
			while(r.hasNextElement()) {
				id = r.nextRecordId();
				// Counting from 1 in sorted order, the seventh and later records are the lowest
				// and are deleted.
				if(index > 6) { // keep only the top six
					store.deleteRecord(id);
				}
				index++;
			}
		} catch(RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	private void drawRecords(int xPos, int yPos, Graphics g, RecordEnumeration r) {
		int id = 0;
		int index = 1;
		int pScore = 0;
		String pName = "";

		// input stream stuff
		ByteArrayInputStream bInStr = null;
		DataInputStream dInStr = null;

		try {
			while(r.hasNextElement()) {
				id = r.nextRecordId();
				bInStr = new ByteArrayInputStream(store.getRecord(id));
				dInStr = new DataInputStream(bInStr);

				try {
					pScore = dInStr.readInt();
					pName = dInStr.readUTF();

					String text = "(" + index + ") " + pName + " " + pScore;
					// Rows are centred on xPos. With 6 records and font height 10, row 1 sits at
					// yPos - 20 and row 6 at yPos + 30.
					g.drawString(text,
							xPos - (g.getFont().stringWidth(text) >> 1),
							(((r.numRecords() + 1) >> 1) - (r.numRecords() - index))
									* g.getFont().getHeight() + yPos, 0);
					text = null;
					index++;
				} catch(EOFException e) {
					System.out.println(e);
					e.printStackTrace();
				}
				bInStr.close();
				bInStr = null;
			}
		} catch(RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		} catch(IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	public final void draw(int xPos, int yPos, Graphics g) {
		RecordEnumeration r;
		try {
			r = store.enumerateRecords(null, this, false);
			g.setColor(255, 255, 255);
			// With 6 records and height 10 the title sits at yPos - 35.
			g.drawString("High Scores",
					xPos - (g.getFont().stringWidth("High Scores") >> 1),
					yPos - ((g.getFont().getHeight() * (r.numRecords() + 1)) >> 1),
					0);
			drawRecords(xPos, yPos, g, r);
		} catch(RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		System.gc();
	}

	public final boolean enterInitials(int xPos, int yPos,
			Graphics g, int keyStates, int score) {

		boolean finished = false;

		// The first call of an entry resets the letters and puts 'A' in the first slot.
		if(!editing) {
			editing = true;
			letterIndex = 0;
			initials = new StringBuffer("...");
			initials.setCharAt(letterIndex, 'A');
		}

		// One key acts per call, left before right before fire; letters wrap, so left on 'A' gives
		// 'Z'.
		if((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
			char k = initials.charAt(letterIndex);
			k--;
			if(k < 'A')
				k = 'Z';
			initials.setCharAt(letterIndex, k);
		} else if((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
			char k = initials.charAt(letterIndex);
			k++;
			if(k > 'Z')
				k = 'A';
			initials.setCharAt(letterIndex, k);
		} else if((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
			letterIndex++;
			try {
				Thread.sleep(100);
				if(letterIndex < 3)
					initials.setCharAt(letterIndex, 'A');
			} catch(Exception e) {
				System.out.println("Caught interupted exception." + e.toString());
			}
		}

		// The third fire press stores the score under the initials, clears editing so the next
		// call starts fresh, and returns true.
		if(letterIndex >= 3) {
			finished = true;
			letterIndex = 0;
			editing = false;
			addScore(score, initials.toString());
			return finished;
		}

		// 255 + 20 = 275 reverses the step and clamps to 255; from 15 the next value -5 reverses
		// it and clamps to 0.
		flashLevel += flashStep;
		if(flashLevel > 255 || flashLevel < 0) {
			flashStep = -flashStep;
		}
		if(flashLevel > 255) flashLevel = 255;
		if(flashLevel < 0) flashLevel = 0;

		flashColor = (flashLevel << 16) + 0 + 0;

		// The box sits letterIndex widths of the current letter from the left edge of the centred
		// text, drawn before the letters so they show over it.
		int offset = g.getFont().charWidth(initials.charAt(letterIndex)) * letterIndex;
		int width = g.getFont().charWidth(initials.charAt(letterIndex));

		g.setColor(flashColor);
		g.fillRect(xPos - (g.getFont().stringWidth("...") >> 1) + offset, yPos,
				width, g.getFont().getHeight());
		g.setColor(255, 255, 255);

		g.drawString(initials.toString(),
				xPos - (g.getFont().stringWidth("...") >> 1),
				yPos, 0);

		return finished;

	}

}
