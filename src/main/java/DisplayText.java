/*
 * Loads the game's settings and the texts of the chosen language, and saves the settings back. The
 * constructor reads six values from record 1 of the store "settings", then calls loadMe so the
 * language file matches the stored language. loadMe splits "/lang<language>.txt" into three
 * arrays, filled one after another. saveMe writes the same six values in the same order the
 * constructor reads them, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

// Texts of the selected language and the settings, kept in the record store "settings".
public class DisplayText {
	public String[] keys_table;
	public String[] levelText;
	public String[] tutorialText;
	public boolean soundOn = true;
	public boolean vibration = true;
	public boolean tutorialShown;
	public int soundMode = 1; // 0 music, 1 music and effects, 2 effects
	public int language;
	public int hintStage;
	/**
	 * Set only after every read succeeded. A failed read still keeps the values read before it; if
	 * the store is missing, the defaults above stay and language is 0.
	 */
	public boolean saved; // settings were read back at start

	public DisplayText() {
		try {
			RecordStore r = RecordStore.openRecordStore("settings", false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
			soundOn = dis.readBoolean();
			vibration = dis.readBoolean();
			tutorialShown = dis.readBoolean();
			soundMode = dis.readInt();
			language = dis.readInt();
			hintStage = dis.readInt();
			r.closeRecordStore();
			saved = true;
		} catch (Exception e) {
		}
		loadMe();
	}

	// One string a line, one byte a character: 49 keys, 60 level names, 8 tutorial steps.
	public void loadMe() {
		keys_table = new String[49];
		levelText = new String[60];
		tutorialText = new String[8];
		// One loop fills the three arrays in turn through this table, with 49 + 60 + 8 = 117 lines
		// in all.
		String[][] parts = { keys_table, levelText, tutorialText };
		try {
			InputStream in = getClass().getResourceAsStream("/lang" + language + ".txt");
			StringBuffer line = new StringBuffer();
			int part = 0;
			int i = 0;
			int c;
			// Stops once all three arrays are full, so lines after the 117th are ignored. A last
			// line with no newline after it is never stored, and entries the file doesn't reach
			// stay null.
			while (part < parts.length && (c = in.read()) != -1) {
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				parts[part][i++] = line.toString();
				line.setLength(0);
				// For example, the 49th line makes i 49, so part becomes 1 and the next line goes
				// to levelText[0].
				if (i == parts[part].length) {
					part++;
					i = 0;
				}
			}
			// If the resource is missing, getResourceAsStream gives null and the read throws; the
			// catch leaves the arrays as far as they were filled.
			in.close();
		} catch (Exception e) {
		}
	}

	public void saveMe() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Three booleans and then three ints make a 15-byte record, read back by the
			// constructor in this order.
			dos.writeBoolean(soundOn);
			dos.writeBoolean(vibration);
			dos.writeBoolean(tutorialShown);
			dos.writeInt(soundMode);
			dos.writeInt(language);
			dos.writeInt(hintStage);
			byte[] record = baos.toByteArray();
			RecordStore r = RecordStore.openRecordStore("settings", true);
			// In a new store the first added record gets id 1, the one the constructor reads;
			// later saves overwrite it.
			if (r.getNumRecords() == 0)
				r.addRecord(record, 0, record.length);
			else
				r.setRecord(1, record, 0, record.length);
			r.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
