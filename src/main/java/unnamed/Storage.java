package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The saved data: one record in one RMS record store, holding Settings, Profile, SaveData, League
 * and the fourteen achievement flags of FlagSet, in that order.
 */
public final class Storage {

	private static final String NAME = "wcp2008";
	/** The record being read by load, or written by save. */
	private static DataInputStream in;
	private static DataOutputStream out;

	/**
	 * Reads the record; without one (first start) or when it cannot be read, starts from
	 * first-start values.
	 */
	public static void load() {
		FlagSet.allocate();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(NAME, true);
			if (store.getNumRecords() > 0) {
				in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				Settings.read(in);
				Profile.read(in);
				SaveData.read(in);
				League.read(in);
				FlagSet.readFlags();
				return;
			}
		} catch (Exception e) {
		} finally {
			in = null;
			close(store);
		}
		resetData();
	}

	public static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		RecordStore store = null;
		try {
			Settings.write(out);
			Profile.write(out);
			SaveData.write(out);
			League.write(out);
			FlagSet.writeFlags();
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(NAME, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// Nothing to do on a phone whose store is full or gone: the game goes on unsaved.
		} finally {
			out = null;
			close(store);
		}
	}

	/**
	 * Everything back to first-start values, and saved.
	 */
	public static void resetData() {
		FlagSet.allocate();
		Settings.reset();
		Profile.reset();
		SaveData.reset();
		League.clear();
		save();
	}

	/**
	 * Every achievement and every challenge (debug code 0).
	 */
	public static void unlockAll() {
		FlagSet.setAllFlags();
		Profile.unlockAll();
		save();
	}

	/**
	 * FlagSet reads its flags through this while load reads the record.
	 */
	public static boolean readFlag() {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * FlagSet writes its flags through this while save writes the record; save stores the record
	 * after the last flag, so last needs no work here.
	 */
	public static void writeFlag(boolean value, boolean last) {
		try {
			out.writeBoolean(value);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
