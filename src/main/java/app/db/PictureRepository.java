/*
 * Stores one work record, its photos and the ids of deleted photos in a local SQLite database
 * reached through one shared helper instance. getInstance must run first: it stores the database
 * name in a static field that the private constructor hands to SQLiteOpenHelper, so later calls
 * reuse the first name. onCreate builds the three tables and onUpgrade drops and rebuilds them.
 * Each method opens the database on demand through getWritableDatabase or getReadableDatabase. The
 * four write methods catch and log failures and report them through their return value, while the
 * two photo queries rethrow.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.model.WebWork;
import app.model.WorkPicture;
import app.util.SrsUtil;

import java.io.File;
import java.util.ArrayList;

public class PictureRepository extends SQLiteOpenHelper {


    /**
     * Shared by all callers; created lazily under the class lock in getInstance.
     */
    private static PictureRepository instance = null;

    /**
     * getInstance assigns this before constructing the helper, so the initializer is replaced by
     * the first caller's name.
     */
    private static String dbName = "/work_update.db3";


    /**
     * シングルトンの実装
     *
     * @param context アプリケーションコンテキスト
     * @param dbName  DB名
     * @return インスタンス
     */
    public static synchronized PictureRepository getInstance(Context context, String dbName) {
        // Only the first call creates the helper; a different dbName passed on a later call has no
        // effect.
        if (instance == null) {
            // Must come before construction because the constructor passes this static field to
            // SQLiteOpenHelper.
            PictureRepository.dbName = dbName;

            // WAL is turned off right after construction, before any method here opens the
            // database.
            instance = new PictureRepository(context);
            // prevent from WAL log
            instance.setWriteAheadLoggingEnabled(false);
            SrsUtil.writeLog("WorkForUpdateWebDBHelper", "Web更新用作業DBを生成しました。" + dbName, 1);
        }
        return instance;
    }

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    private PictureRepository(Context context) {
        // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which drops and
        // rebuilds every table.
        super(context, dbName, null, 1);
    }

    /**
     * Walks directories depth first and deletes regular files; directories are visited but not
     * themselves deleted, and a path that does not exist returns at once.
     */
    public static void deleteRecursively(File f) {
        if (!f.exists()) {
            return;
        }

        if (f.isDirectory()) {
            for (File subFile : f.listFiles()) {
                deleteRecursively(subFile);
            }
        } else if (f.isFile()) {
            f.delete();
        }
    }

    /**
     * DBの接続をクローズする。
     */
    public void closeDatabase() {
        Log.i("WorkForUpdateWebDBHelper", "WorkForUpdateWebDBHelper#onClose()");
        // Acts on the shared instance rather than on this; with no instance it only logs.
        if (instance != null) {
            instance.close();
            SrsUtil.writeLog("WorkForUpdateWebDBHelper", "Web更新用作業DBの接続をクローズしました。" + dbName, 1);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SrsUtil.writeLog("WorkForUpdateWebDBHelper", "Web更新用作業DBにテーブルを作成しました。" + dbName, 1);

        String sql;

        // 作業基本情報
        sql =
                "CREATE TABLE works ("
                        + "  id TEXT PRIMARY KEY,"
                        + "  worker_name TEXT NOT NULL," //作業者名
                        + "  remover_id TEXT NOT NULL,"
                        + "  weather_code INTEGER,"
                        + "  snow_quality_code INTEGER,"//雪質
                        + "  snow_depth FLOAT DEFAULT 0" //積雪深
                        + ")";
        // insertWork clears this table before every insert, so it holds at most one work after a
        // successful call.
        db.execSQL(sql);

        // 作業写真
        sql =
                "CREATE TABLE work_photos ("
                        + "  id INT PRIMARY KEY,"    //写真ID
                        + "  taken TEXT NOT NULL DEFAULT ''," //撮影時刻
                        + "  latitude FLOAT,"        //緯度
                        + "  longitude FLOAT,"       //経度
                        + "  photo BLOB"             //写真
                        + ")";
        // The id column is declared INT, not INTEGER, PRIMARY KEY, so in SQLite it is not an alias
        // of the rowid; insertWorkPhoto assigns it itself.
        db.execSQL(sql);
        // 削除した作業写真
        sql =
                "CREATE TABLE delete_work_photos ("
                        + "  id TEXT PRIMARY KEY"
                        + ")";
        // Holds only photo ids, stored as text, recorded by insertDeleteWorkPhoto.
        db.execSQL(sql);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade discards all stored works, photos and deleted ids; onCreate then rebuilds
        // the empty schema.
        SrsUtil.writeLog("WorkForUpdateWebDBHelper", "Web更新用作業DBのバージョンを更新しました。" + dbName, 1);

        // テーブルをドロップして作り直す
        db.execSQL("DROP TABLE IF EXISTS works");
        db.execSQL("DROP TABLE IF EXISTS work_photos");
        db.execSQL("DROP TABLE IF EXISTS delete_work_photos");
        onCreate(db);
    }

    /**
     * 作業写真を削除する
     *
     * @param id 写真ID
     * @return true:成功 false:失敗
     */
    public boolean deleteWorkPhoto(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The affected-row count is ignored, so the method returns true even when no row has
            // this id; it returns false only when an exception is thrown.
            db.delete("work_photos", "id = ?", new String[]{Integer.toString(id)});
            Log.d("WorkForUpdateWebDBHelper", "delete [work_photos] id=" + id);
            return true;
        } catch (Exception ex) {
            Log.e("WorkForUpdateWebDBHelper", "deleteWorkPhoto : " + ex);
            SrsUtil.logException("WorkForUpdateWebDBHelper", ex);
            return false;
        }
    }

    /**
     * 作業写真の一覧を取得するメソッド
     *
     * @return WorkPhotoのリスト
     */
    public ArrayList<WorkPicture> getWorkPhotos() {
        Cursor workPhotoRs = null;

        // Returned empty, not null, when the table has no rows.
        ArrayList<WorkPicture> workPhotos = new ArrayList<WorkPicture>();
        try {
            // 作業写真のデータ取得
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT * FROM work_photos");
			// Rows come back in ascending photo id, the order in which insertWorkPhoto hands out
			// ids.
			sql.append(" order by id");
            SQLiteDatabase connection = this.getReadableDatabase();
            workPhotoRs = connection.rawQuery(sql.toString(), new String[]{});
            // データ数分リストに情報を設定
            while (workPhotoRs.moveToNext()) {
                WorkPicture workPhoto = new WorkPicture();
                // Only id, taken time and image are filled here; latitude and longitude are read
                // only by getWorkPhoto.
                workPhoto.pictureId = CursorHelper.getInt(workPhotoRs, "id");
                workPhoto.takenAt = CursorHelper.getString(workPhotoRs, "taken");
                byte[] blob = workPhotoRs.getBlob(workPhotoRs.getColumnIndex("photo"));
                if (blob != null) {
                    // decodeByteArray returns null for bytes it cannot decode, so image can be
                    // null even when a BLOB is present.
                    workPhoto.image = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                } else {
                    Log.e("WorkForUpdateWebDBHelper", "BLOB is null");
                    workPhoto.image = null;
                }
                workPhotos.add(workPhoto);
            }
        } catch (Exception ex) {
            // The exception propagates to the caller; finally still closes the cursor first.
            throw ex;
        } finally {
            if (workPhotoRs != null) {
                workPhotoRs.close();
            }
        }
        return workPhotos;
    }

    /**
     * IDを指定して作業写真を取得するメソッド
     *
     * @param id 写真の管理ID
     * @return WorkPhotoクラス（該当なしの場合はnull）
     */
    public WorkPicture getWorkPhoto(int id) {
        WorkPicture workPhoto = new WorkPicture();
        Cursor workPhotoRs = null;

        try {
            // 作業写真のデータ取得
            String sql = " SELECT * FROM work_photos WHERE id = ?";
            SQLiteDatabase connection = this.getReadableDatabase();
            workPhotoRs = connection.rawQuery(sql, new String[]{Integer.toString(id)});

            // Only the first matching row is read; with no match the method returns null and the
            // pre-built object is dropped.
            if (workPhotoRs.moveToFirst()) {
                workPhoto.pictureId = Integer.parseInt(CursorHelper.getString(workPhotoRs, "id"));
                workPhoto.takenAt = CursorHelper.getString(workPhotoRs, "taken");
                workPhoto.latitude = CursorHelper.getDouble(workPhotoRs, "latitude");
                workPhoto.longitude = CursorHelper.getDouble(workPhotoRs, "longitude");
                byte[] blob = workPhotoRs.getBlob(workPhotoRs.getColumnIndex("photo"));
                if (blob != null) {
                    workPhoto.image = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                } else {
                    Log.e("WorkForUpdateWebDBHelper", "BLOB is null");
                    workPhoto.image = null;
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (workPhotoRs != null) {
                workPhotoRs.close();
            }
        }
        return workPhoto;
    }

    /**
     * 作業情報を登録する。
     *
     * @param webWork 登録する作業情報
     * @return 0または-1:登録に失敗<br/>それ以外:登録した行のID
     */
    public long insertWork(WebWork webWork) {
        // Stays 0 when an exception is caught before insert returns, so both 0 and -1 mean failure
        // to the caller.
        long ret = 0;
        SQLiteDatabase db = null;
        try {
            // Every existing works row is deleted before the insert, with no transaction around
            // the two steps, so if the insert then fails the table is left empty.
            db = getWritableDatabase();

            // 既存の作業はすべて削除する
            db.delete("works", null, null);

            // DBに格納する値を作成
            ContentValues values = new ContentValues();
            values.put("id", webWork.id);
            values.put("worker_name", webWork.workerName);
            values.put("remover_id", webWork.removerId);
            values.put("snow_quality_code", webWork.snowQualityCode);
            values.put("snow_depth", webWork.snowDepth);
			values.put("weather_code", webWork.weatherCode);

            ret = db.insert("works", null, values);
            if (ret == -1) {
                Log.e("WorkForUpdateWebDBHelper", "DB Insert Error");
                SrsUtil.writeLog("WorkForUpdateWebDBHelper", "DB Insert Error", 4);
            }
            Log.d("WorkForUpdateWebDBHelper", "insert [works] id=" + webWork.id);
        } catch (Exception ex) {
            Log.e("WorkForUpdateWebDBHelper", "insertWork : " + ex);
            SrsUtil.logException("WorkForUpdateWebDBHelper", ex);
        }
        return ret;
    }

    /**
     * Suppresses the lint check on passing a getColumnIndex result, which may be -1, straight to
     * getInt.
     */
    @SuppressLint("Range")
    public long insertWorkPhoto(String takenAt, double latitude, double longitude, byte[] byteArray) {
        long ret = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // idを採番
            // 作業写真のデータ取得
            StringBuilder sql = new StringBuilder();
            // The new id is the current maximum id plus one: stored ids 1, 2 and 5 give 6, so ids
            // keep rising even after lower ones are deleted.
            int id = 0;
            sql.append(" SELECT max(id) AS maxId FROM work_photos");
            Cursor temp = db.rawQuery("" + sql, new String[]{});
            if (temp.moveToFirst()) {
                id = temp.getInt(temp.getColumnIndex("maxId"));
            }
            temp.close();
            id++;

            // DBに格納する値を作成
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("taken", takenAt);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("photo", byteArray);

            // ret is the SQLite rowid of the new row, which is separate from the id column
            // assigned above.
            ret = db.insert("work_photos", null, values);
            if (ret == -1) {
                Log.e("WorkForUpdateWebDBHelper", "DB Insert Error");
                SrsUtil.writeLog("WorkForUpdateWebDBHelper", "DB Insert Error", 4);
            }
        } catch (Exception ex) {
            Log.e("WorkForUpdateWebDBHelper", "insertWorkPhoto : " + ex);
            SrsUtil.logException("WorkForUpdateWebDBHelper", ex);
        }
        return ret;
    }

    /**
     * 削除した写真データを登録する。
     *
     * @param id 写真ID
     * @return 0または-1:登録に失敗<br/>それ以外:登録した行のID
     */
    public long insertDeleteWorkPhoto(String id) {
        long ret = 0;
        SQLiteDatabase db = null;
        try {
            // Deleting any row with the same id first turns a repeated id into a replacement
            // instead of a primary-key conflict on insert.
            db = getWritableDatabase();
            // 同じIDの作業写真は削除する
            db.delete("delete_work_photos", " id = ? ", new String[]{String.valueOf(id)});

            // DBに格納する値を作成
            ContentValues values = new ContentValues();
            values.put("id", id);
            ret = db.insert("delete_work_photos", null, values);
            if (ret == -1) {
                Log.e("WorkForUpdateWebDBHelper", "DB Insert Error");
                SrsUtil.writeLog("WorkForUpdateWebDBHelper", "DB Insert Error", 4);
            }
            Log.d("WorkForUpdateWebDBHelper", "insert [delete_work_photos] id=" + id);
        } catch (Exception ex) {
            Log.e("WorkForUpdateWebDBHelper", "insertDeleteWorkPhoto : " + ex);
            SrsUtil.logException("WorkForUpdateWebDBHelper", ex);
        }
        return ret;
    }
}
