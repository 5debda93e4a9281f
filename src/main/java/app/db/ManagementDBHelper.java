/*
 * Keeps the app's work-management data in one SQLite file behind a process-wide helper. On the
 * first getInstance call it probes any existing file for the works.weather_code column, wipes the
 * database's directory if the probe fails, and then builds the helper with write-ahead logging
 * turned off. onCreate defines seven tables: workers, works, call_api_statuses (which status calls
 * were made for each work), a single-row device_info, and three log tables. The data methods each
 * open the shared database, run one query or write inside a try that catches Exception, log the
 * error through Log and SrsUtil, and return a fallback instead of throwing. Works and
 * call_api_statuses are linked by work_id: addCallApiStatusesDispatched creates a work's status
 * row, updateCallApiStatusesReturned flags it, and deleting a work removes both rows.
 */
package app.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import app.model.DeviceInfo;
import app.model.KeyValue;
import app.model.LocationServiceLog;
import app.model.OperationLog;
import app.model.Work;
import app.model.WebCommunicatingLog;
import app.session.AppSession;
import app.util.SrsUtil;
import app.util.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * The constructor is private, so getInstance is the only way to obtain a helper, and every method
 * below runs against the single file named in the first getInstance call.
 */
public class ManagementDBHelper extends SQLiteOpenHelper {
    /**
     * Null until the first getInstance call and never reset afterwards, so every later call
     * returns this same helper.
     */
    private static ManagementDBHelper instance = null;
    /**
     * Passed to the SQLiteOpenHelper constructor. getInstance overwrites the initial value before
     * that constructor runs, so the helper opens the path given there; onCreate and onUpgrade also
     * append it to their log messages.
     */
    private static String databaseName = "works.db3";

    // コンストラクタ
    private ManagementDBHelper(Context context) {
        // Schema version 1 with no cursor factory. SQLiteOpenHelper runs onCreate when the file's
        // stored version is 0 and onUpgrade when the stored version is lower than this number, so
        // raising it drops and recreates every table and loses all rows.
        super(context, databaseName, null, 1);
    }

    /**
     * Deletes every regular file under the path, descending into subdirectories. Directories
     * themselves stay in place, a path that does not exist is a no-op, and the result of each
     * delete call is ignored.
     */
    private static void deleteRecursively(File file)
    {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns only the direct children, and the recursive call handles each of
            // them, whether it is a file or a nested directory.
            for (File cFile : file.listFiles()) {
                deleteRecursively(cFile);
            }
        } else if (file.isFile()) {
            file.delete();
        }
    }

    // worksテーブルにweather_code列がない旧フォーマットのDBが存在するか判定
    private static boolean hasDifferentFormatDb( final String dbFile ) {
        Log.i(ManagementDBHelper.class.getSimpleName(), "ManagementDBHelper#existsDifferentFormatDB()");
        // A missing file does not count as the old format: the method returns false so that the
        // helper creates a fresh database. Only an existing file is probed.
        if (new File(dbFile).exists()) {
            boolean ret = false;
            SQLiteDatabase db = null;
            Cursor crs = null;
            try {
                // This opens the file directly, outside the helper. The finally block closes it
                // before getInstance builds the helper, so the helper never shares this
                // connection.
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                String sql = " SELECT weather_code FROM works";
                // rawQuery compiles the SELECT, so a works table or weather_code column that does
                // not exist throws here. Any exception, including one from opening the file, sets
                // ret to true. No row is read, because only whether the statement compiles
                // matters.
                crs = db.rawQuery(sql, new String[] {});
            } catch (Exception e) {
                ret = true;
            } finally {
                if (crs != null) {
                    crs.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            // True only when the file exists and the probe above failed.
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Returns the single shared helper. dataBaseFileName must be a full path, because its parent
     * directory is taken from it. Only the first call's context and file name take effect; later
     * calls return the existing instance and ignore both arguments. Synchronized so that two
     * threads cannot both run the format check and the deletion.
     */
    public static synchronized ManagementDBHelper getInstance(Context context, String dataBaseFileName) {
        if (instance == null) {
            // The check runs only while instance is null, so it happens once per process and
            // before the helper has opened any connection.
            if (hasDifferentFormatDb(dataBaseFileName)) {
                File dbFile = new File(dataBaseFileName);
                File targetDir = new File(dbFile.getParent());
                // Deletes every file under the database's directory, not only the database file,
                // so anything else stored beside it is removed as well.
                deleteRecursively(targetDir);
                SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "作業管理DBのフォーマットが古いため、作業DBのフォーマットを再作成しました。", 2);
            }
            // This must come before the constructor call below, because the private constructor
            // passes this static field to SQLiteOpenHelper. Swapping the two lines would open the
            // previous name.
            databaseName = dataBaseFileName;

            // Building the helper does not open the file. SQLiteOpenHelper opens it, and runs
            // onCreate or onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
            instance = new ManagementDBHelper(context);
            // Called before any connection exists, so the setting applies from the moment the
            // helper first opens the file.
            instance.setWriteAheadLoggingEnabled(false);
            SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "作業管理DBを生成しました。" + databaseName, 1);
        }
        return instance;
    }

    @Override
    // DB作成時にテーブルを生成する
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this once, inside its own transaction, when the file has no schema
        // version. The same CREATE statements are repeated for the log tables in resetAllLogTables
        // and for call_api_statuses in createCallApiStatuses, so a column change must be made in
        // each place. The device_info column release is written in brackets because RELEASE is an
        // SQLite keyword.
        SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "作業管理DBにテーブルを作成しました。" + databaseName, 1);

        // 作業者
        db.execSQL("CREATE TABLE workers (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  name TEXT NOT NULL" +
                ")");

        // 作業
        db.execSQL("CREATE TABLE works (" +
                "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  user_id TEXT NOT NULL," +
                "  worker_id INTEGER NOT NULL," +
                "  work_class_code INTEGER NOT NULL," +
                "  remover_id TEXT NOT NULL," +
                "  dispatched TEXT NOT NULL," +
                "  returned TEXT," +
                "  snow_quality_code INTEGER," +
                "  snow_depth FLOAT DEFAULT 0," +
                "  weather_code INTEGER" +
                ")");

        // 作業状況更新API呼び出し状況
        db.execSQL("CREATE TABLE call_api_statuses (" +
                "  work_id INTEGER PRIMARY KEY," +
                "  called_dispatched_api INTEGER NOT NULL DEFAULT 0," +
                "  called_returned_api INTEGER NOT NULL DEFAULT 0" +
                ")");

        // device_info
        db.execSQL("CREATE TABLE device_info ( "+
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "manufacture TEXT, "+
                "model TEXT, "+
                "board TEXT, "+
                "cpu TEXT, "+
                "[release] TEXT, "+
                "sdk_int INTEGER, "+
                "security_patch TEXT, "+
                "memory INTEGER, "+
                "threshold_memory INTEGER"+
                ")");

        // operation_logs
        db.execSQL("CREATE TABLE operation_logs ( "+
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "user_id TEXT, "+
                "started TEXT, "+
                "display_name TEXT, "+
                "operation TEXT, "+
                "process TEXT, "+
                "process_result INTEGER, "+
                "process_result_message TEXT, "+
                "battery\tINTEGER, "+
                "memory INTEGER, "+
                "low_memory INTEGER, "+
                "ended TEXT"+
                ")");

        // web_communicating_logs
        db.execSQL("CREATE TABLE web_communicating_logs ( "+
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "user_id TEXT, "+
                "started TEXT, "+
                "url TEXT, "+
                "requested TEXT, "+
                "request_parameters TEXT, "+
                "responsed TEXT, "+
                "response_status_code INTEGER, "+
                "response_message TEXT, "+
                "result INTEGER, "+
                "result_message TEXT, "+
                "ended TEXT"+
                ")");

        // location_service_logs
        db.execSQL("CREATE TABLE location_service_logs ( "+
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "user_id TEXT, "+
                "generated TEXT, "+
                "event TEXT, "+
                "parameters TEXT, "+
                "result INTEGER, "+
                "result_message TEXT, "+
                "battery INTEGER, "+
                "memory INTEGER, "+
                "low_memory INTEGER"+
                ")");
    }

    /**
     * Ignores oldVersion and newVersion. Every table is dropped and onCreate rebuilds the whole
     * schema, so any upgrade discards all works, workers, status and log rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "作業管理DBのバージョンを更新しました。" + databaseName, 1);

        // 作業者
        db.execSQL("DROP TABLE IF EXISTS workers");

        // 作業
        db.execSQL("DROP TABLE IF EXISTS works");

        // 作業状況更新API呼び出し状況
        db.execSQL("DROP TABLE IF EXISTS call_api_statuses");

        // device_info
        db.execSQL("DROP TABLE IF EXISTS device_info");

        // operation_logs
        db.execSQL("DROP TABLE IF EXISTS operation_logs");

        // web_communicating_logs
        db.execSQL("DROP TABLE IF EXISTS web_communicating_logs");

        // location_service_logs
        db.execSQL("DROP TABLE IF EXISTS location_service_logs");

        // This must follow the drops, or onCreate's CREATE TABLE statements would fail on names
        // that already exist. IF EXISTS lets the drops succeed even when some tables are missing.
        onCreate(db);
    }

    // 作業状況更新API呼び出し状況作成
    public void createCallApiStatuses() {
        // Creates call_api_statuses only when sqlite_master lists no table of that name, so on a
        // database that already has the table nothing changes. addCallApiStatusesDispatched calls
        // it before every write, and errors are logged and swallowed.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // The type and name are bound as parameters. sqlite_master holds one row per schema
            // object, so the count for this name is 0 or 1.
            String sql = " SELECT COUNT(*) FROM sqlite_master WHERE type= ? AND name= ?";
            cursor = db.rawQuery(sql, new String[]{"table", "call_api_statuses"});
            // COUNT(*) always returns exactly one row. The 0 fallback treats a cursor with no row
            // as a missing table.
            int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            if (count == 0) {
                //テーブルが存在しない場合のみ作成
                db.execSQL("CREATE TABLE call_api_statuses (" +
                        "  work_id INTEGER PRIMARY KEY," +
                        "  called_dispatched_api INTEGER NOT NULL DEFAULT 0," +
                        "  called_returned_api INTEGER NOT NULL DEFAULT 0" +
                        ")");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "createCallApiStatuses : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 作業者レコードを作成
    public int createWorkerRecord(KeyValue mo) {
        // Inserts one workers row using mo.value as the name; mo.key is not read. Returns the new
        // row id cast to int, -1 when insert reports failure, or 0 when an exception is caught.
        SQLiteDatabase db = null;
        long id = 0;
        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            // A null mo.value would put NULL into the NOT NULL name column, which makes insert
            // return -1.
            contentValues.put("name", mo.value);
            id = db.insert("workers", null, contentValues);
            if (id == -1) {
                // insert失敗の対応
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error");
                SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "DB Insert Error", 4);
            } else {
                Log.d(ManagementDBHelper.class.getSimpleName(), "insert [worker] id: " + id);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "createWorkerRecord : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return (int) id;
    }

    // 作業レコードを作成
    @SuppressLint("Range")
    public int createWorkRecord(Work w) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Starting at -1 means an exception anywhere in the try returns the same value as a failed
        // insert.
        int maxId = -1;
        try {
            db = this.getWritableDatabase();

            // The NOT NULL text columns user_id, remover_id and dispatched come from w. A null in
            // any of them makes insert return -1.
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", w.userId);
            contentValues.put("worker_id", w.workerId);
            contentValues.put("work_class_code", w.workClassCode);
            contentValues.put("remover_id", w.removerId);
            contentValues.put("dispatched", w.dispatched);
            contentValues.put("returned", w.returned);
            contentValues.put("snow_quality_code", w.snowQualityCode);
            contentValues.put("snow_depth", w.snowDepth);
            contentValues.put("weather_code", w.weatherCode);
            long id = db.insert("works", null, contentValues);
            if (id == -1) {
                // insert失敗の対応
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error");
                SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "DB Insert Error", 4);
                return -1;
            }

            // The new id is read back as the largest id in works, not taken from insert's return
            // value. With AUTOINCREMENT the inserted row gets an id above every earlier one, so
            // the two agree unless another row is inserted between the two statements.
            String sql = " SELECT max(id) AS maxId FROM works";
            cursor = db.rawQuery(sql, new String[]{});

            cursor.moveToFirst();
            // getColumnIndex finds the alias maxId. The @SuppressLint("Range") on the method
            // silences the lint warning that getColumnIndex can return -1.
            maxId = cursor.getInt(cursor.getColumnIndex("maxId"));
            Log.d(ManagementDBHelper.class.getSimpleName(), "insert [works] id: " + maxId);
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "createWorkRecord : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return maxId;
    }

    // 作業者レコードを取得
    public ArrayList<KeyValue> getWorkers () {
        // Returns every worker, highest id first. The list is empty when the table is empty, and
        // an exception stops reading and returns the workers collected so far.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<KeyValue> workers = new ArrayList<KeyValue>();
        try {
            db = this.getReadableDatabase();
            String sql = " SELECT * FROM workers ORDER BY id DESC";
            cursor = db.rawQuery(sql, new String[]{});
            // The loop starts with moveToFirst and advances with moveToNext, ending when either
            // returns false, so an empty result adds nothing. id is read as a string and parsed
            // into key, and name becomes value.
            for(boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                KeyValue worker = new KeyValue();
                worker.key = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                worker.value = CursorHelper.getString(cursor, "name");
                workers.add(worker);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getWorkers : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workers;
    }

    // 作業者レコードを取得
    public KeyValue getWorker (int id) {
        Log.d(ManagementDBHelper.class.getSimpleName(), "getWorker id :" + id);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        KeyValue worker = new KeyValue();
        // Key -1 means not found. It stays -1 when no row has this id or when an exception is
        // caught, and stored AUTOINCREMENT ids start at 1, so -1 cannot clash with one.
        worker.key = -1;
        try {
            db = this.getReadableDatabase();
            // id is an int, so concatenating it can only add digits and an optional minus sign to
            // the SQL.
            String sql = " SELECT * FROM workers WHERE id = " + id;
            cursor = db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                worker.key = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                worker.value = CursorHelper.getString(cursor, "name");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getWorker : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(ManagementDBHelper.class.getSimpleName(), "getWorker worker.id : " + worker.key);
        return worker;
    }

    // 作業レコードを取得
    public Work getWork(int id, String userId) {
        Log.d(ManagementDBHelper.class.getSimpleName(), "getWork id :" + id);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // Returns null when no works row matches both id and userId, and a filled Work when one
        // does. If an exception is caught, it returns the Work as far as it had been filled.
        Work work = new Work();
        String sql = "";
        try {
            db = this.getReadableDatabase();
            // user_id is bound and id is concatenated. id is the primary key, so at most one row
            // matches and ORDER BY id DESC does not change the result.
            sql = " SELECT * FROM works WHERE user_id = ?" + " AND id = " + id + " ORDER BY id" + " DESC";
            // String.valueOf turns a null userId into the text null, so a null argument searches
            // for that literal user_id instead of failing.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
            if (cursor.moveToFirst()) {
                work.id = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                work.userId = CursorHelper.getString(cursor, "user_id");
                work.workerId = Integer.parseInt(CursorHelper.getString(cursor, "worker_id"));
                work.workClassCode = Integer.parseInt(CursorHelper.getString(cursor, "work_class_code"));
                work.removerId = CursorHelper.getString(cursor, "remover_id");
                work.dispatched = CursorHelper.getString(cursor, "dispatched");
                work.returned = CursorHelper.getString(cursor, "returned");
                // These three columns are nullable, so they are read with CursorHelper's typed
                // getters, unlike the NOT NULL columns above, which are read as strings and
                // parsed.
                work.weatherCode = CursorHelper.getInt(cursor, "weather_code");
                work.snowQualityCode = CursorHelper.getInt(cursor, "snow_quality_code");
                work.snowDepth = CursorHelper.getDouble(cursor, "snow_depth");
            } else {
                String message = String.format("該当の作業データが存在しません。", sql);
                Log.e(ManagementDBHelper.class.getSimpleName(), message);
                SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), message, 4);
                // Null is returned only here, for a missing row; the finally block still closes
                // the cursor.
                return null;
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getWork : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(ManagementDBHelper.class.getSimpleName(), "getWork work.id : " + work.id);
        return work;
    }

    // 作業レコードを検索
    @SuppressLint("Range")
    public ArrayList<Work> findWorks(String dispatchedFrom, String dispatchedTo, Integer workerId, String removerId) {
        // Builds a filtered query over the session user's works, newest dispatched first. A null
        // or empty string argument, or a workerId of -1, adds no condition. A null workerId throws
        // when it is compared with -1, and the catch turns that into an empty list. If an
        // exception occurs while rows are being read, the works read so far are returned.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<Work> list = new ArrayList<Work>();
        try {
            db = this.getReadableDatabase();
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT * FROM works");

            ArrayList<String> conditions = new ArrayList<String>();
            // プレースホルダに渡す値
            ArrayList<String> args = new ArrayList<String>();
            if (dispatchedFrom != null && !dispatchedFrom.isEmpty()){
                conditions.add("? <= dispatched");
                // dispatched is TEXT, so the bounds are compared as strings. Appending T00:00:00
                // to the from value and T23:59:59 to the to value makes both days inclusive,
                // provided dispatched is stored as the date, then T, then a time of the same
                // width.
                args.add(dispatchedFrom + "T00:00:00");
            }
            if (dispatchedTo != null && !dispatchedTo.isEmpty()){
                conditions.add("dispatched <= ?");
                args.add(dispatchedTo + "T23:59:59");
            }

            // workerId is concatenated into the SQL instead of being bound, so it adds no entry to
            // args. That keeps each remaining arg lined up with its ? mark.
            if (workerId != -1){
                conditions.add("worker_id = " + workerId.toString());
            }
            if (removerId != null && !removerId.isEmpty()){
                conditions.add("remover_id = ?");
                args.add(removerId);
            }

            sb.append(" WHERE" + " user_id = ?");
            // The user_id placeholder comes first in the SQL, so its argument is inserted at index
            // 0. The other arguments were added in the same order as their entries in conditions.
            // Adding a bound condition out of that order would shift every value onto the wrong
            // placeholder.
            args.add(0, String.valueOf(AppSession.getInstance().getUserId()));

            if (conditions.size() > 0) {
                sb.append(" AND");
                // This AND introduces the first condition, and each later condition gets its
                // own AND. With a from date and a remover set, the SQL becomes: SELECT * FROM
                // works WHERE user_id = ? AND ? <= dispatched AND remover_id = ? ORDER BY
                // dispatched desc.
                for (ListIterator<String> itr = conditions.listIterator(); itr.hasNext();) {
                    if (itr.nextIndex() > 0) {
                        sb.append(" AND");
                    }
                    sb.append(" ");
                    sb.append(itr.next());
                }
            }
            String sql = sb.toString();

            // ORDER BY must come after every condition. A descending text sort puts the latest
            // dispatched first, under the same format assumption as the date bounds.
            sql = sql + " ORDER BY" + " dispatched desc";

            cursor = db.rawQuery(sql, args.toArray(new String[0]));
            // A fresh cursor sits before its first row, so moveToNext alone visits every row,
            // unlike the moveToFirst loops elsewhere in this class.
            while(cursor.moveToNext()) {
                Work w = new Work();
                w.id = cursor.getInt(cursor.getColumnIndex("id"));
                w.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                w.workerId = cursor.getInt(cursor.getColumnIndex("worker_id"));
                w.workClassCode = cursor.getInt(cursor.getColumnIndex("work_class_code"));
                w.removerId = cursor.getString(cursor.getColumnIndex("remover_id"));
                w.dispatched = cursor.getString(cursor.getColumnIndex("dispatched"));
                w.returned = cursor.getString(cursor.getColumnIndex("returned"));
                w.snowQualityCode = cursor.getInt(cursor.getColumnIndex("snow_quality_code"));
                w.weatherCode = cursor.getInt(cursor.getColumnIndex("weather_code"));
                w.snowDepth = cursor.getDouble(cursor.getColumnIndex("snow_depth"));

                list.add(w);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "findWorks : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    // 作業者の最新の作業開始日時を取得
    public String getWorkLatestActioned(int worker_id) {
        // Returns the greatest dispatched text among this worker's works, with no user_id filter.
        // It returns null when the worker has no works or an exception is caught.
        Log.d(ManagementDBHelper.class.getSimpleName(), "getWork worker_id :" + worker_id);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String actioned = null;
        try {
            db = this.getReadableDatabase();
            // LIMIT 1 after the descending text sort keeps only the latest value, under the same
            // format assumption used in findWorks.
            String sql = " SELECT dispatched FROM works WHERE worker_id = " + worker_id  + " ORDER BY dispatched" + " DESC" + " LIMIT 1";
            Log.v(ManagementDBHelper.class.getSimpleName(), sql);

            cursor = db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                actioned = CursorHelper.getString(cursor, "dispatched");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getWorkLatestActioned : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return actioned;
    }

    // 作業者レコードの名前更新
    public boolean updateWorkerName(int id, String name) {
        Log.d(ManagementDBHelper.class.getSimpleName(), "updateWorker id: " + id);

        // True only means no exception was thrown. An id with no row updates nothing and still
        // returns true, because the row count from update is not checked.
        boolean result = false;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            // The where clause is built from the int id, so no selection arguments are needed.
            db.update("workers", contentValues, "id =" + id, null);

            result = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "updateWorker : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }

        return result;
    }

    // 作業管理削除
    public boolean deleteWork(int workId) {
        SQLiteDatabase db = null;
        boolean result = false;

        // Removes the works row and its call_api_statuses row with two separate delete calls.
        // Returns true once both calls finish, even when neither matched a row.
        try {
            db = this.getWritableDatabase();
            db.delete("works",
                    "id = " + workId,
                    null);

            // 作業状況更新API呼び出し状況も削除
            db.delete("call_api_statuses",
                    "work_id = ?",
                    new String[] { Integer.toString(workId) });
            result = true;

        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "deleteWork : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return result;
    }

    // 作業管理削除(一括)
    public boolean deleteWorks(ArrayList<Work> list) {
        // A null list throws at size() here, before the try, so the caller receives that
        // exception.
        Log.d(ManagementDBHelper.class.getSimpleName(), "deleteWork ids.size: " + list.size());
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = this.getWritableDatabase();
            for (Work w : list) {
                // Unchecked items are skipped, so a list with nothing checked deletes nothing and
                // still returns true.
                if (!w.checked) {
                    continue;
                }
                db.delete("works",
                        "id=?",
                        new String[]{String.valueOf(w.id)});

                // 作業状況更新API呼び出し状況も削除
                db.delete("call_api_statuses",
                        "work_id = ?",
                        new String[] { Integer.toString(w.id) });
            }
            // Without a surrounding transaction each delete takes effect on its own, so an
            // exception midway keeps the earlier deletes and leaves result false.
            result = true;

        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "deleteWorks : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return result;
    }

    // 作業者管理削除
    public boolean deleteWorker(int workerid) {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            // 削除対応
            db = this.getWritableDatabase();
            // Deletes only the workers row. Works rows that reference this worker_id are left
            // unchanged.
            db.delete("workers", "id = " + workerid, null);

            result = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "deleteWorker : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return result;
    }

    // 作業レコードの作業者Id更新
    public boolean updateWorkerId(int id, int worker_id) {
        // Moves the works row with this id to another worker. As in the other update methods, true
        // means no exception was thrown, not that a row matched.
        boolean result = false;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("worker_id", worker_id);
            db.update("works", contentValues, "id =" + id, null);

            result = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "updateWorkerID : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }

        return result;
    }

    // 作業レコードの除雪者Id更新
    public boolean updateRemoverId(final int id,final String removerId) {
        // Sets remover_id on one works row. A null removerId breaks the column's NOT NULL rule,
        // update throws a constraint exception, and the method returns false.
        boolean result = false;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("remover_id", removerId);
            db.update("works", contentValues, "id =" + id, null);

            result = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "updateRemoverID : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }

        return result;
    }

    //作業区分コード更新
    public boolean updateWorkClassCode(final int workId, final int workClassCode) {
        Log.d(ManagementDBHelper.class.getSimpleName(), "updateWorkClassCode workId: " + workId);

        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("work_class_code", workClassCode);
            long n = db.update("works", contentValues, "id = ?",
                    new String[]{Integer.toString(workId)});
            // update returns the number of rows changed. That count is only logged, so an unknown
            // workId updates 0 rows and still returns true.
            Log.d(ManagementDBHelper.class.getSimpleName(), "updateWorkClassCode 更新件数: "
                   + n);

            result = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "updateWorkClassCode : " + e);
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);

        }

        return result;
    }

    //作業状態更新
    public boolean updateWorkingStatus(final int workId, final int weatherCode, final int snowQualityCode, final double snowDepth) {
        // Overwrites all three observation columns of one works row together. The parameters are
        // primitives, so none of these columns can be set back to NULL through this method.
        Log.d(ManagementDBHelper.class.getSimpleName(), "updateWorkingStatus workId: " + workId);

        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("weather_code", weatherCode);
            contentValues.put("snow_quality_code", snowQualityCode);
            contentValues.put("snow_depth", snowDepth);

            long n = db.update("works", contentValues, "id = ?",
                    new String[]{Integer.toString(workId)});
            // As in updateWorkClassCode, the count is only logged, and 0 rows still returns true.
            Log.d(ManagementDBHelper.class.getSimpleName(), "updateWorkingStatus 更新件数: "
                    + n);

            result = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "updateWorkingStatus : " + e);
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);

        }

        return result;
    }


    // 作業状況更新API呼び出し状況のdispatchedフィールドを1にする
    public void addCallApiStatusesDispatched(int workId) {
        // Leaves exactly one call_api_statuses row for workId, with the dispatched flag 1 and the
        // returned flag 0, whatever state the row was in before.
        SQLiteDatabase db = null;
        try {
            // Makes sure the table exists before the delete and insert below, which would
            // otherwise throw on a missing table.
            createCallApiStatuses();
            db = this.getWritableDatabase();

            // workIdのレコードは一旦必ず削除
            db.delete("call_api_statuses",
                    "work_id = ?",
                    new String[] { Integer.toString(workId) });

            // 該当レコードをcontentValuesに登録
            ContentValues contentValues = new ContentValues();
            // work_id is the primary key, so without the delete above, the insert would return -1
            // for a work that already has a row. The delete also resets called_returned_api to 0
            // for a repeated dispatch.
            contentValues.put("work_id", workId);
            contentValues.put("called_dispatched_api", 1);
            contentValues.put("called_returned_api", 0);

            // 作業状況更新API呼び出し状況のdispatchedフィールドを1にする
            long id = db.insert("call_api_statuses", null, contentValues);
            // If the insert fails here, the work is left with no status row, because the delete
            // above has already run.
            if (id == -1) {
                // insert失敗の対応
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error");
                SrsUtil.writeLog(ManagementDBHelper.class.getSimpleName(), "DB Insert Error", 4);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "addCallApiStatusesDispatched : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
    }

    // 作業状況更新API呼び出し状況のworkIdのレコードを削除
    public void deleteCallApiStatus(int workId) {
        // Removes the status row for workId. A workId with no row is a no-op.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete("call_api_statuses",
                    "work_id = ?",
                    new String[] { Integer.toString(workId) });
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "deleteCallApiStatus : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
    }

    // 作業状況更新API呼び出し状況のreturnedフィールドを1にする
    public void updateCallApiStatusesReturned(int workId) {
        // Sets only called_returned_api. Unlike addCallApiStatusesDispatched it neither ensures
        // the table nor inserts, so a work with no status row stays without one and nothing is
        // logged.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            // 該当レコードをcontentValuesに登録
            ContentValues contentValues = new ContentValues();
            contentValues.put("called_returned_api", 1);

            // 作業状況更新API呼び出し状況のreturnedフィールドを1にする
            db.update("call_api_statuses",
                    contentValues,
                    "work_id = ?",
                    new String[] { Integer.toString(workId) });
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "updateCallApiStatusesReturned : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
    }

    // dispatchedは呼び出し済みで、returnedの作業状況更新APIが呼び出されていない作業Idリストを取得
    public ArrayList<Integer> getCallApiStatusByNotReturned() {
        // Lists the work ids whose dispatched call is recorded as 1 and whose returned call is
        // still 0, that is, after addCallApiStatusesDispatched and before
        // updateCallApiStatusesReturned. Works with no status row never appear.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<Integer> workIds = new ArrayList<Integer>();
        try {
            db = this.getReadableDatabase();
            String sql = " SELECT work_id FROM call_api_statuses WHERE called_dispatched_api= ? AND called_returned_api= ?";
            // The flags are bound as the text values 1 and 0. Both columns have INTEGER affinity,
            // so SQLite converts the bound values and compares them as numbers.
            cursor = db.rawQuery(sql, new String[]{Integer.toString(1), Integer.toString(0)});
            boolean isEof = cursor.moveToFirst();
            for(; isEof; isEof = cursor.moveToNext()) {
                workIds.add(Integer.valueOf(CursorHelper.getString(cursor, "work_id")));
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getCallApiStatusByNotReturned : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workIds;
    }

    // 作業レコードの返却日時更新
    public void setReturnedField(int id, String returned) {
        // Writes the returned text of one works row, with the id bound as a string. A null value
        // stores NULL, which the nullable column accepts.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            // 該当レコードをcontentValuesに登録
            ContentValues contentValues = new ContentValues();
            contentValues.put("returned", returned);

            // 作業レコードの返却日時更新
            db.update("works",
                    contentValues,
                    "id = ?",
                    new String[] { "" + id });
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "setReturnedField : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Inserts one operation_logs row. started and ended are both stamped with
     * SrsUtil.getCurrentDateTime at insert time instead of being taken from m, so they differ only
     * by the time between the two calls.
     */
    public long registOperationLog(OperationLog m) {
        SQLiteDatabase db = null;
        long id = 0;
        try {
            db = this.getWritableDatabase();
            ContentValues con = new ContentValues();
            con.put("user_id", m.userId);
            con.put("started", SrsUtil.getCurrentDateTime());
            con.put("display_name", m.displayName);
            con.put("operation", m.operation);
            con.put("process", m.process);
            con.put("process_result_message", m.processResultMessage);
            con.put("process_result", m.processResult);
            con.put("battery", m.battery);
            con.put("memory", m.memory);
            con.put("low_memory", m.lowMemory);
            con.put("ended", SrsUtil.getCurrentDateTime());


            // insertOrThrow throws when the insert fails, so a failure ends in the catch and the
            // method returns 0 rather than a row id.
            id = db.insertOrThrow("operation_logs", null, con);
            if (id == -1) {
                // insert失敗の対応
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error:operation_logs");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "registOperationLog : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return id;
    }

    /**
     * Returns every operation log in id order. Integer columns are read as strings and parsed, so
     * a value that cannot be parsed ends the loop, and the list holds only the rows before it.
     */
    public ArrayList<OperationLog> getOperationLogs() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<OperationLog> list = new ArrayList<>();

        try {
            db = this.getReadableDatabase();
            String sql = " SELECT * FROM operation_logs ORDER BY id ASC";
            cursor = db.rawQuery(sql, new String[]{});
            boolean isEof = cursor.moveToFirst();
            for (; isEof; isEof = cursor.moveToNext()) {
                OperationLog m = new OperationLog();

                m.id = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                m.userId = CursorHelper.getString(cursor, "user_id");
                m.started = CursorHelper.getString(cursor, "started");
                m.displayName = CursorHelper.getString(cursor, "display_name");
                m.operation = CursorHelper.getString(cursor, "operation");
                m.process = CursorHelper.getString(cursor, "process");
                m.processResult = Integer.parseInt(CursorHelper.getString(cursor, "process_result"));
                m.processResultMessage = CursorHelper.getString(cursor, "process_result_message");
                m.battery = Integer.parseInt(CursorHelper.getString(cursor, "battery"));
                m.memory = Integer.parseInt(CursorHelper.getString(cursor, "memory"));
                m.lowMemory = Integer.parseInt(CursorHelper.getString(cursor, "low_memory"));
                m.ended = CursorHelper.getString(cursor, "ended");

                list.add(m);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getOperationLogs : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Unlike registOperationLog, started and ended are copied from m unchanged. Returns the new
     * row id, or 0 if insertOrThrow or anything before it throws.
     */
    public long registWebCommunicatingLog(WebCommunicatingLog m) {
        SQLiteDatabase db = null;
        long id = 0;

        try {
            db = this.getWritableDatabase();
            ContentValues con = new ContentValues();
            con.put("user_id", m.userId);
            con.put("started", m.started);
            con.put("url", m.url);
            con.put("requested", m.requested);
            con.put("request_parameters", m.requestParameters);
            con.put("responsed", m.responsed);
            con.put("response_status_code", m.responseStatusCode);
            con.put("response_message", m.responseMessage);
            con.put("result", m.result);
            con.put("result_message", m.resultMessage);
            con.put("ended", m.ended);

            id = db.insertOrThrow("web_communicating_logs", null, con);
            if (id == -1) {
                // insert失敗の対応
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error:web_communicating_logs");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "registWebCommunicatingLog : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return id;
    }

    /**
     * Follows the same pattern as getOperationLogs: rows come back in id order, integer columns
     * are parsed from strings, and the rows read before an exception are returned.
     */
    public ArrayList<WebCommunicatingLog> getWebCommunicatingLogs() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<WebCommunicatingLog> list = new ArrayList<>();
        try {
            db = this.getReadableDatabase();
            String sql = " SELECT * FROM web_communicating_logs ORDER BY id ASC";
            cursor = db.rawQuery(sql, new String[]{});
            boolean isEof = cursor.moveToFirst();
            for (; isEof; isEof = cursor.moveToNext()) {
                WebCommunicatingLog m = new WebCommunicatingLog();

                m.id = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                m.userId = CursorHelper.getString(cursor, "user_id");
                m.started = CursorHelper.getString(cursor, "started");
                m.url = CursorHelper.getString(cursor, "url");
                m.requested = CursorHelper.getString(cursor, "requested");
                m.requestParameters = CursorHelper.getString(cursor, "request_parameters");
                m.responsed = CursorHelper.getString(cursor, "responsed");
                m.responseStatusCode = Integer.parseInt(CursorHelper.getString(cursor, "response_status_code"));
                m.responseMessage = CursorHelper.getString(cursor, "response_message");
                m.result = Integer.parseInt(CursorHelper.getString(cursor, "result"));
                m.resultMessage = CursorHelper.getString(cursor, "result_message");
                m.ended = CursorHelper.getString(cursor, "ended");

                list.add(m);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getWebCommunicatingLogs : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Stamps generated with the current time at insert; every other column comes from m. Returns
     * the new row id, or 0 when an exception is caught.
     */
    public long registLocationServiceLog(LocationServiceLog m) {
        SQLiteDatabase db = null;
        long id = 0;

        try {
            db = this.getWritableDatabase();
            ContentValues con = new ContentValues();
            con.put("user_id", m.userId);
            con.put("generated", SrsUtil.getCurrentDateTime());
            con.put("event", m.event);
            con.put("parameters", m.parameters);
            con.put("result", m.result);
            con.put("result_message", m.resultMessage);
            con.put("battery", m.battery);
            con.put("memory", m.memory);
            con.put("low_memory", m.lowMemory);

            id = db.insertOrThrow("location_service_logs", null, con);
            if (id == -1) {
                // insert失敗の対応
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error:location_service_logs");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "registLocationServiceLog : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return id;
    }

    /**
     * Reads location logs in id order, parsing result, battery, memory and low_memory from
     * strings. An exception stops the loop, and the rows read so far are returned.
     */
    public ArrayList<LocationServiceLog> getLocationServiceLogs() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<LocationServiceLog> list = new ArrayList<>();
        try {
            db = this.getReadableDatabase();
            String sql = " SELECT * FROM location_service_logs ORDER BY id ASC";
            cursor = db.rawQuery(sql, new String[]{});
            boolean isEof = cursor.moveToFirst();
            for (; isEof; isEof = cursor.moveToNext()) {
                LocationServiceLog m = new LocationServiceLog();

                m.id = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                m.userId = CursorHelper.getString(cursor, "user_id");
                m.generated = CursorHelper.getString(cursor, "generated");
                m.event = CursorHelper.getString(cursor, "event");
                m.parameters = CursorHelper.getString(cursor, "parameters");
                m.result = Integer.parseInt(CursorHelper.getString(cursor, "result"));
                m.resultMessage = CursorHelper.getString(cursor, "result_message");
                m.battery = Integer.parseInt(CursorHelper.getString(cursor, "battery"));
                m.memory = Integer.parseInt(CursorHelper.getString(cursor, "memory"));
                m.lowMemory = Integer.parseInt(CursorHelper.getString(cursor, "low_memory"));

                list.add(m);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getLocationServiceLogs : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Empties the three log tables by dropping and recreating them, which also drops their entries
     * in sqlite_sequence, so new ids restart from 1. workers, works, call_api_statuses and
     * device_info are not touched.
     */
    public boolean resetAllLogTables() {
        Log.d(ManagementDBHelper.class.getSimpleName(), "resetAllLogTables");
        SQLiteDatabase db = null;
        boolean b = false;

        try {

            db = this.getWritableDatabase();

            // Each statement runs on its own, and b becomes true only after all six have finished
            // without an exception.
            db.execSQL("DROP TABLE IF EXISTS operation_logs");
            db.execSQL("DROP TABLE IF EXISTS web_communicating_logs");
            db.execSQL("DROP TABLE IF EXISTS location_service_logs");

            // TABLE作成
            // operation_logs
            db.execSQL("CREATE TABLE operation_logs (" +
                    " id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id TEXT, " + "started TEXT, " + "display_name TEXT, " + "operation TEXT, " + "process TEXT, " +
                    "process_result INTEGER, " + "process_result_message TEXT, " + "battery\tINTEGER, " + "memory INTEGER, " + "low_memory INTEGER, " +
                    "ended TEXT)");

            // web_communicating_logs
            db.execSQL("CREATE TABLE web_communicating_logs ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id TEXT, " + "started TEXT, " + "url TEXT, " + "requested TEXT, " + "request_parameters TEXT, " +
                    "responsed TEXT, " + "response_status_code INTEGER, " + "response_message TEXT, " + "result INTEGER, " + "result_message TEXT, " +
                    "ended TEXT)");

            // location_service_logs
            db.execSQL("CREATE TABLE location_service_logs ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id TEXT, " + "generated TEXT, " + "event TEXT, " + "parameters TEXT, " +
                    "result INTEGER, " + "result_message TEXT, " + "battery INTEGER, " + "memory INTEGER, " + "low_memory INTEGER)");

            // The recreated columns must match the CREATE statements in onCreate. A column added
            // there must be added here too, or the register methods fail after a reset.
            b = true;
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "resetAllLogTables : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        }
        return b;
    }

    /**
     * Returns the device_info rows in id order. registDeviceInfo keeps at most one row, with id 1.
     */
    public ArrayList<DeviceInfo> getDeviceInfos() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        ArrayList<DeviceInfo> list = new ArrayList<>();
        try {
            db = this.getReadableDatabase();
            String sql = " SELECT * FROM device_info ORDER BY id ASC";
            cursor = db.rawQuery(sql, new String[]{});
            boolean isEof = cursor.moveToFirst();
            for (; isEof; isEof = cursor.moveToNext()) {
                DeviceInfo m = new DeviceInfo();

                m.id = Integer.parseInt(CursorHelper.getString(cursor, "id"));
                m.manufacture = CursorHelper.getString(cursor, "manufacture");
                m.model = CursorHelper.getString(cursor, "model");
                m.board = CursorHelper.getString(cursor, "board");
                m.cpu = CursorHelper.getString(cursor, "cpu");
                // The brackets in the CREATE statement only quote the column name, so the key here
                // is plain release.
                m.release = CursorHelper.getString(cursor, "release");
                m.sdkInt = Integer.parseInt(CursorHelper.getString(cursor, "sdk_int"));
                m.securityPatch = CursorHelper.getString(cursor, "security_patch");
                m.memory = Integer.parseInt(CursorHelper.getString(cursor, "memory"));
                m.thresholdMemory = Integer.parseInt(CursorHelper.getString(cursor, "threshold_memory"));

                list.add(m);
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "getDeviceInfos : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Replaces the device_info contents with a single row describing this device, taken from Build
     * and SystemInfo. The delete and the insert share one transaction, so a failed insert keeps
     * the previous row.
     */
    public boolean registDeviceInfo(final Activity a) {
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            db = this.getWritableDatabase();

            ContentValues con = new ContentValues();
            // A fixed id of 1 means a successful insert returns 1, which is the case the ret > 0
            // check below relies on.
            con.put("id", 1);
            con.put("manufacture", android.os.Build.MANUFACTURER);
            con.put("model", android.os.Build.MODEL);
            con.put("board", android.os.Build.BOARD);
            // SUPPORTED_ABIS lists the device's ABIs in order of preference. They are joined into
            // one comma-separated string for the cpu column.
            con.put("cpu", String.join(",", android.os.Build.SUPPORTED_ABIS));
            con.put("release", android.os.Build.VERSION.RELEASE);
            con.put("sdk_int", android.os.Build.VERSION.SDK_INT);
            con.put("security_patch", Build.VERSION.SECURITY_PATCH);
            con.put("memory", SystemInfo.getAvailableMemoryMb(a));
            con.put("threshold_memory", SystemInfo.getThresholdMb(a));

            // Both the delete and the insert run inside this transaction, and endTransaction
            // commits them only if setTransactionSuccessful has been called.
            db.beginTransaction();
            db.delete("device_info", null, null);

            long ret = db.insert("device_info", null, con);
            // insert returns -1 on failure, so ret > 0 picks out success, and the transaction is
            // marked successful only in this branch.
            if (ret > 0) {
                db.setTransactionSuccessful();
                result = true;
            } else {
                Log.e(ManagementDBHelper.class.getSimpleName(), "DB Insert Error");
            }
        } catch (Exception e) {
            Log.e(ManagementDBHelper.class.getSimpleName(), "registDeviceInfo : " + e.toString());
            SrsUtil.logException(ManagementDBHelper.class.getSimpleName(), e);
        } finally {
            if (null != db) {
                // Ending the transaction without setTransactionSuccessful rolls back the
                // device_info delete above.
                db.endTransaction();
            }
        }
        return result;
    }
}
