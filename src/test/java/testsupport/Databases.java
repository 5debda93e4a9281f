package testsupport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.ManagementDBHelper;
import app.session.AppSession;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app's databases for tests: a fresh management DB and the master DB built from the Web API stand-in's master data. */
public final class Databases {
    private Databases() {
    }

    /** A new, empty works.db3 under the app directory, set into AppSession (the singleton is reset). */
    public static ManagementDBHelper freshRepository(Context context) throws Exception {
        Field f = ManagementDBHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        ManagementDBHelper old = (ManagementDBHelper) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        new File(AppSession.getAppDirectory()).mkdirs();
        String path = AppSession.getAppDirectory() + "/works.db3";
        new File(path).delete();
        AppSession.getInstance().initRepository(context, path);
        return AppSession.getInstance().getRepository();
    }

    /**
     * master.db3 from stubs/webapi/master-data.sql as the server serves it to user (only that
     * user's rows where a table has user_id), opened in AppSession; currentWork.title = user.
     */
    public static void master(String user) throws Exception {
        new File(AppSession.getAppDirectory()).mkdirs();
        String path = AppSession.getAppDirectory() + "/master.db3";
        AppSession session = AppSession.getInstance();
        if (session.getMasterDatabase() != null) session.getMasterDatabase().close();
        new File(path).delete();
        String sql = new String(Files.readAllBytes(Paths.get("stubs/webapi/master-data.sql")), StandardCharsets.UTF_8);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            for (String s : sql.split(";")) {
                if (!s.trim().isEmpty()) db.execSQL(s);
            }
            db.delete("users", "user_id <> ?", new String[]{user});
        }
        session.initMasterDatabase(path);
        session.getMasterDatabase().open();
        session.currentWork.title = user;
    }
}
