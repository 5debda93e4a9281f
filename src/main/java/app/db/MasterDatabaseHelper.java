/*
 * Remembers a file path and hands out one read-only connection to it. The connection lives between
 * open() and close(). Every method is synchronized, so a reader on another thread never sees a
 * half-swapped handle.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The downloaded master DB (master.db3). open(path) only names the file; open() connects
 * read-only, close() disconnects so the file can be replaced. CarLookup reads through getDatabase().
 */
public class MasterDatabaseHelper {
    private final String path;
    private SQLiteDatabase database;

    private MasterDatabaseHelper(String path) {
        this.path = path;
    }

    public static MasterDatabaseHelper open(String path) {
        return new MasterDatabaseHelper(path);
    }

    public synchronized void open() {
        // Reconnects only when there is no handle or it was closed elsewhere, so repeated open()
        // calls keep one connection.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Null before open() and after close().
        return database;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            // Clearing the field lets a later open() connect again instead of reusing the closed
            // handle.
            database = null;
        }
    }
}
