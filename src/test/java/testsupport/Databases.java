/*
 * Builds the app's databases for a test and reads rows back from them. freshRepository clears the
 * ManagementDBHelper singleton through reflection and has AppSession create a new works.db3.
 * master rebuilds master.db3 by running every statement of stubs/webapi/master-data.sql, then
 * deletes every users row whose user_id differs from the given user. forUser runs master, then
 * freshRepository, then loadSettings, in that order. rows and lines turn any query's result into
 * string arrays, or into "|"-joined strings, for assertions.
 */
package testsupport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ManagementDBHelper;
import app.session.AppSession;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's databases for tests: a fresh management DB, the master DB built from the Web API stand-in's master
 * data, and the rows of a query.
 */
public final class Databases {
    private Databases() {
    }

    /** A new, empty works.db3 under the app directory, set into AppSession (the singleton is reset). */
    public static ManagementDBHelper freshRepository(Context context) throws Exception {
        // The singleton is cleared through its private field "instance". The old helper is closed
        // before the field is nulled, so no connection stays open to the file deleted below.
        Field f = ManagementDBHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        ManagementDBHelper old = (ManagementDBHelper) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        new File(AppSession.getAppDirectory()).mkdirs();
        String path = AppSession.getAppDirectory() + "/works.db3";
        // Deleting a file left by an earlier test makes the new database empty. When no file
        // exists, delete just returns false.
        new File(path).delete();
        AppSession.getInstance().initRepository(context, path);
        return AppSession.getInstance().getRepository();
    }

    /**
     * master.db3 from stubs/webapi/master-data.sql as the server serves it to user (only that
     * user's rows where a table has user_id), opened in AppSession; currentUser.userId = user.
     */
    public static void master(String user) throws Exception {
        new File(AppSession.getAppDirectory()).mkdirs();
        String path = AppSession.getAppDirectory() + "/master.db3";
        AppSession session = AppSession.getInstance();
        // The open master database is closed before its file is deleted and rebuilt.
        if (session.getMasterDatabase() != null) session.getMasterDatabase().close();
        new File(path).delete();
        String sql = new String(Files.readAllBytes(Paths.get("stubs/webapi/master-data.sql")), StandardCharsets.UTF_8);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            // Statements are split at every semicolon, so the SQL file may hold no semicolon
            // inside a literal or a trigger body. Blank pieces, such as the one after the last
            // semicolon, are skipped.
            for (String s : sql.split(";")) {
                if (!s.trim().isEmpty()) db.execSQL(s);
            }
            // Only the users table is trimmed: every row whose user_id is not user goes, and all
            // other tables keep all their rows. With "sato", only a sato row, if the SQL has one,
            // remains.
            db.delete("users", "user_id <> ?", new String[]{user});
        }
        // The file is handed to AppSession only after the try block has closed the connection that
        // built it.
        session.initMasterDatabase(path);
        session.getMasterDatabase().open();
        session.currentUser.userId = user;
    }

    /** A user's start: the master DB served to user, a fresh management DB, the work class names loaded. */
    public static ManagementDBHelper forUser(Context context, String user) throws Exception {
        master(user);
        ManagementDBHelper repository = freshRepository(context);
        // Settings are loaded last, once both databases are in place.
        AppSession.getInstance().loadSettings();
        return repository;
    }

    /** The rows of a query, each as its columns' text (null for NULL). */
    public static List<String[]> rows(SQLiteDatabase db, String sql, String... args) {
        List<String[]> out = new ArrayList<>();
        // The cursor is closed even when a caller's query or a column read throws. getString gives
        // each column as text, null for NULL, and an empty result gives an empty list.
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                out.add(row);
            }
        }
        return out;
    }

    /** The rows of a query of a database file, opened read-only for it. */
    public static List<String[]> rows(String path, String sql, String... args) {
        // The read-only connection is closed before returning, but the rows were already copied
        // into Strings, so they outlive it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            return rows(db, sql, args);
        }
    }

    /** Each row as its columns joined with "|". */
    public static List<String> lines(SQLiteDatabase db, String sql, String... args) {
        return join(rows(db, sql, args));
    }

    /** Each row of a query of a database file as its columns joined with "|". */
    public static List<String> lines(String path, String sql, String... args) {
        return join(rows(path, sql, args));
    }

    /**
     * String.join writes a null column as the text "null", so the row (1, NULL) becomes "1|null".
     */
    private static List<String> join(List<String[]> rows) {
        List<String> out = new ArrayList<>();
        for (String[] row : rows) out.add(String.join("|", row));
        return out;
    }
}
