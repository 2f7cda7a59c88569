import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Opens the game's resource files, and keeps byte records in RMS record stores. A record store
 * that cannot be opened reads as null and takes no writes.
 */
public final class ResourceLoader {

    public static DataInputStream openStream(String path) {
        return new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
    }

    public static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] readBytes(String store, int recordId) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, false);
            try {
                return records.getRecord(recordId);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Adds the data as a new record, creating the store if needed.
     */
    public static void writeBytes(String store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                records.addRecord(data, 0, data.length);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Replaces the data of an existing record.
     */
    public static void writeBytes(String store, int recordId, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            try {
                records.setRecord(recordId, data, 0, data.length);
            } finally {
                records.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    public static void delete(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreException e) {
        }
    }
}
