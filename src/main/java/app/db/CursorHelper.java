/*
 * Looks up a column by name on the cursor's current row. Every method throws
 * IllegalArgumentException through getColumnIndexOrThrow when the column is absent.
 */
package app.db;

import android.database.Cursor;

/**
 * Reads a column of the current cursor row by its name. SQL NULL gives "" for text, 0 for numbers.
 */
public class CursorHelper {

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Only text gets an explicit isNull check, so callers never see null from this method.
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }
}
