/*
 * Opens, tracks and closes SQLite files, one per work, stored under the session's works directory
 * and named by the zero-padded work id. A lazily created shared instance keeps a concurrent map
 * from file path to the connection most recently opened for it, which closeDatabase uses to find
 * and close that connection. Every open goes through openDatabase, which creates the file if
 * needed and turns off write-ahead logging. createTables builds the schema by running the SQL
 * scripts found in the db/work assets folder, then closes the connection it used.
 */
package app.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.session.AppSession;
import app.util.SrsUtil;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 作業DBヘルパークラス
 */
public class WorkDbHelper {

    /** インスタンス */
    private static WorkDbHelper instance = null;

    /** The connection last opened for each DB path, for closeDatabase. */
    private final Map<String, SQLiteDatabase> openDatabases = new ConcurrentHashMap<>();

    /**
     * シングルトンメソッド
     * @return インスタンス
     */
    public synchronized static WorkDbHelper getInstance() {
        // getInstance is synchronized, so concurrent first calls create a single instance and the
        // creation log is written once.
        if (instance == null) {
            instance = new WorkDbHelper();
			SrsUtil.writeLog("WorkDBHelper", "作業DBを生成しました。", 1);
        }
        return instance;
    }

    private String getWorkDbPath(int workId) {
        // The id is zero-padded to eight digits, so workId 42 gives "/work_00000042.db3"; larger
        // ids simply produce a longer name.
        return AppSession.getWorksDirectory() + String.format("/work_%08d.db3", workId);
    }

    /**
     * 作業DBクローズ
     */
    public void closeDatabase(final int workId) {
        Log.i("WorkDBHelper", "WorkDBHelper#closeDatabase()");
        // Removing the entry first means a repeated close for the same id finds nothing; only the
        // last connection opened for that path is closed, and other connections to the same file
        // stay open.
        SQLiteDatabase workDb = openDatabases.remove(getWorkDbPath(workId));
        if(workDb != null && workDb.isOpen()) {
            workDb.close();
            SrsUtil.logDebug("WorkDBHelper", "作業DBの接続をクローズしました。" + workDb.getPath());
        }
    }

    /**
     * テーブル生成
     */
    public synchronized void createTables(Context context, int workId) {
        SrsUtil.writeLog("WorkDBHelper", "作業DBにテーブルを作成しました。", 1); //$NON-NLS-1$
        // Opened with retry false, so a can't-open failure is thrown here before the try, and the
        // finally that closes the connection does not run.
        SQLiteDatabase workDb = getWorkDatabaseById(workId, false);
        AssetManager asset_manager = context.getResources().getAssets();
        try {
            String filenames[] = asset_manager.list("db/work"); //$NON-NLS-1$
            for(int i = 0; i < filenames.length; i++) {
                Log.d("CREATE TABLE", filenames[i]);
                InputStream in = asset_manager.open("db/work/" + filenames[i]); //$NON-NLS-1$
                String sql = SrsUtil.readText(in);
                // The script is split on every semicolon, so each asset file must not contain a
                // semicolon inside a statement, for example in a string literal or trigger body.
                String[] commands = sql.split(";"); //$NON-NLS-1$
                for(String comd : commands) {
                    // Blank fragments, such as the text after the final semicolon, are skipped
                    // because execSQL would reject an empty statement.
                    if(!comd.trim().equals("")) {
                        Log.d("execSQL", comd); //$NON-NLS-1$
                        workDb.execSQL(comd);
                    }
                }
            }
        } catch(Exception ex) {
            Log.e("WorkDBHelper", "Exception: " + ex.toString());
            SrsUtil.logException("WorkDBHelper", ex);
        } finally {
            // Closes the connection, but its map entry is left in place; closeDatabase later skips
            // it because isOpen is false.
            workDb.close();
        }
    }

    /**
     * 作業データベース取得・生成（リトライあり）
     *
     * @param workId 作業ID
     * @return ワークデータベース
     */
    public SQLiteDatabase getWorkDatabase(final int workId) {
        return getWorkDatabaseById(workId, true);
    }

    /**
     * 作業データベース取得・生成
     *
     * @param workId 作業ID
     * @return ワークデータベース
     */
    public SQLiteDatabase getWorkDatabaseById(final int workId, boolean retry) {
        Log.i("WorkDBHelper", "WorkDBHelper#getDatabase()"); //$NON-NLS-1$
        // 作業IDが0以下の場合
        if(workId <= 0) {
            SrsUtil.writeLog("WorkDBHelper", "不正な作業IDのため作業データベースを作成できません。作業ID = " + workId, 4);
            throw new RuntimeException("不正な作業IDのため作業データベースを作成できません。作業ID = " + workId);
        }
        String dbpath = getWorkDbPath(workId);
        return openDatabase(dbpath, retry);
    }

    /**
     * 作業データベース取得
     *
     * @param dbPath DBパス
     * @return DB
     */
    public SQLiteDatabase getDatabaseFromPath(String dbPath) {
        return openDatabase(dbPath, true);
    }

    /**
     * 作業データベースオープン
     *
     * @param dbPath DBパス
     * @return DB
     */
    public SQLiteDatabase openDatabase(String dbPath, boolean retry) {
        Log.i("WorkDBHelper", "WorkDBHelper#getDatabase()");
        SQLiteDatabase db = null;
        try {
            // openOrCreateDatabase creates the file when it is missing, so an unknown path yields
            // a new empty database without tables until createTables runs.
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            // ジャーナルモードのWALを無効化
            db.disableWriteAheadLogging();
            // put replaces any earlier connection recorded for this path, so the map only
            // remembers the newest one.
            openDatabases.put(dbPath, db);
            SrsUtil.logDebug("WorkDBHelper", "作業DBの接続をオープンしました。" + db.getPath());
        } catch(SQLiteCantOpenDatabaseException scd) {
            SrsUtil.writeLog("WorkDBHelper", "作業DBの接続をオープンできません。" + scd.toString(), 4);
            Log.e("WorkDBHelper", "WorkDBHelper#getDatabase()　作業DBの接続をオープンできません。" + scd.toString());
            // Without retry the can't-open failure is rethrown after logging, which is how
            // createTables and the retry-false DAO constructor receive it.
            if(!retry) {
                throw scd;
            }
            // オープン済みの接続がある場合は再オープンを繰り返す
            while(db != null) {
                db = openDatabase(dbPath, true);
            }
        } catch(Exception ex) {
            SrsUtil.logException("WorkDBHelper", ex);
            Log.e("WorkDBHelper", "作業DBの接続を確立できません。" + ex.toString());
            // Any other exception is logged and rethrown regardless of retry.
            throw ex;
        }
        return db;
    }
}
