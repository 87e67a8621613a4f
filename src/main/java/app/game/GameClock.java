package app.game;

import java.io.DataInputStream;

/**
 * The item database and the registry of which level holds which item. The database comes from a
 * resource (a short count, then 10 bytes per item); the registry is learned as levels load and is
 * kept in record 3 of the save store, one byte per item holding its level plus one, 0 while the
 * item was seen in no loaded level.
 */
public final class GameClock {

    private static byte[][] items = new byte[0][];
    private static byte[] levels = new byte[0];
    private static boolean changed;

    /**
     * A missing or short resource leaves the items read so far; it never throws.
     */
    public GameClock(String file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(Main.openResource(file));
            // A negative count throws, which leaves the previous table.
            byte[][] read = new byte[in.readShort()][10];
            for (int i = 0; i < read.length; i++) {
                in.readFully(read[i]);
            }
            // The table is replaced only after every record is read, so a short file keeps the
            // earlier items.
            items = read;
        } catch (Exception ignore) {
        }
        try {
            // in is null when opening failed, and the catch absorbs that.
            in.close();
        } catch (Exception ignore) {
        }
    }

    public static void init() {
        // This must run after the constructor, so the registry length matches the item count that
        // load checks.
        levels = new byte[items.length];
    }

    // The number of items; it sizes the seen flags of every save slot.
    public static int itemCount() {
        return items.length;
    }

    public static byte[] dataAt(int item) {
        return items[item];
    }

    public static void register(int item, int level) {
        // Storing level + 1 keeps 0 free for "unknown". Levels above 126 do not fit the byte.
        if (item >= 0 && item < levels.length && levels[item] != level + 1) {
            levels[item] = (byte) (level + 1);
            changed = true;
        }
    }

    /**
     * Stores the registry after a level load added to it. The save store is opened here.
     */
    public static void saveIfChanged() {
        if (changed) {
            save();
        }
    }

    // First run: forgets the registry and stores it empty. The save store is opened here.
    public static void clear() {
        levels = new byte[items.length];
        save();
    }

    // Reads the registry back; the save store must be open. A record of another size is ignored.
    public static void load() {
        try {
            byte[] record = GameCanvas.loadBytes(3);
            if (record.length == levels.length) {
                levels = record;
            }
        } catch (Exception ignore) {
        }
    }

    private static void save() {
        try {
            GameCanvas.openSaveStore();
            GameCanvas.saveRecord(3, levels);
            // The flag clears only on a stored record, so a failed save is retried on the next
            // call.
            changed = false;
        } catch (Exception ignore) {
        }
        // The store is closed even when saving failed.
        GameCanvas.closeSaveStore();
    }

    /**
     * The ids of the items known to be in the level, or null while none is known.
     */
    public byte[] levelItems(int level, TileMap2 view) {
        int count = 0;
        for (int i = 0; i < levels.length; i++) {
            // The first pass counts the items and the second fills them in item order.
            if (levels[i] == level + 1) count++;
        }
        if (count == 0) {
            return null;
        }
        byte[] ids = new byte[count];
        count = 0;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == level + 1) ids[count++] = (byte) i;
        }
        return ids;
    }

    // The item groups, one per level, for the entitlement that needs a whole group caught.
    public byte[] levelGroup(int i) {
        return levelItems(i, null);
    }
}
