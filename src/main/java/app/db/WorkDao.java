/*
 * Wraps one SQLite connection to a single work's database file, obtained from WorkDbHelper in the
 * constructor, and exposes counts, single-value reads, log and track inserts, and updates to the
 * works row. Most methods catch exceptions, log them, and return 0, false or nothing, so callers
 * see failure only through that value or not at all. The three single-value readers
 * (getDispatched, getLastTracked, getRemoverId) have no catch, so their exceptions reach the
 * caller. addLocation and insertWorkStateHistory call the matching count method first and skip the
 * insert when a row with the same timestamp exists. The class is AutoCloseable, so
 * try-with-resources closes the connection it holds.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.DeviceInfo;
import app.model.LocationServiceLog;
import app.model.OperationLog;
import app.model.WebCommunicatingLog;
import app.util.SrsUtil;

import java.util.ArrayList;

/**
 * Each instance owns the connection it opened; the helper's map may hold the same object, but
 * closing it here is what ends this DAO's use of it.
 */
public class WorkDao implements AutoCloseable {

    /**
     * 作業DB
     */
    private SQLiteDatabase database = null;

    /**
     * 作業IDから作業DAO作成
     */
    public WorkDao(int workId) {
        // Opens with retry enabled; a workId of zero or below makes the helper throw a
        // RuntimeException out of this constructor.
        database = WorkDbHelper.getInstance().getWorkDatabase(workId);
    }

    /**
     * 作業IDから作業DAO作成（リトライ選択可能）
     */
    public WorkDao(int workId, boolean retry)  {
        // With retry false, a SQLiteCantOpenDatabaseException from the helper propagates out of
        // this constructor instead of being absorbed.
        database = WorkDbHelper.getInstance().getWorkDatabaseById(workId, retry);
    }

    /**
     * DBパスから作業DAO作成
     */
    public WorkDao(String dbPath)  {
        // Opens the given path directly, so the workId range check done by the id-based
        // constructors does not apply, and retry is always enabled.
        database = WorkDbHelper.getInstance().getDatabaseFromPath(dbPath);
    }

    /**
     * getCountWorkStatusHistoriesByStarted()<br>
     * 作業状態履歴テーブルのデータ件数取得(started指定)
     */
    public long getCountWorkStatusHistoriesByStarted(String started) {
        Log.v("WorkDao", "getCountWorkStatusHistoriesByStarted");
        // Starting at 0 means any failure, including a null connection, reports zero matching
        // rows.
        long recordCnt = 0;
        Cursor cursor = null;
        try {
            String query = " SELECT count(*) FROM working_status_histories WHERE started = ?";
            cursor = database.rawQuery(query, new String[]{started});
            // count(*) without GROUP BY always yields exactly one row, so moveToFirst succeeds
            // even on an empty table and getLong(0) gives 0.
            cursor.moveToFirst();
            recordCnt = cursor.getLong(0);

        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordCnt;
    }

    /**
     * 作業トラックデータのカウント取得
     *
     * @return カウント
     */
    public long getCountWorkTracks() {
        Log.v("WorkDao", "getCountWorkTracks");
        long recordCnt = 0;
        Cursor cursor = null;
        try {
            String query = " SELECT count(*) FROM work_tracks";
            // No placeholders in the query, so the selection arguments are null.
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            recordCnt = cursor.getLong(0);

        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordCnt;
    }

    /**
     * 作業トラックデータのカウント取得（トラック日時指定）
     *
     * @param tracked トラック日時
     * @return カウント
     */
    public long getCountWorkTracksByTracked(String tracked) {
        // Same contract as the started count: 0 on no match or on error, which lets addLocation
        // insert.
        Log.v("WorkDao", "getCountWorkTracksByTracked");
        long recordCnt = 0;
        Cursor cursor = null;
        try {
            // tracked is bound as a parameter and compared by exact string equality, so the same
            // instant written in a different text format counts as a different row.
            String query = " SELECT count(*) FROM work_tracks WHERE tracked = ?";
            cursor = database.rawQuery(query, new String[]{tracked});
            cursor.moveToFirst();
            recordCnt = cursor.getLong(0);

        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordCnt;
    }

    /**
     * Reads dispatched from the first row of works with no WHERE clause, which relies on the table
     * holding the single row written by insertWork; returns null when the table is empty or the
     * column is NULL.
     */
    public String getDispatched() {
        String dispatched = null;
        Cursor cursor = null;
        try {
            String query = "SELECT dispatched FROM works";
            cursor = database.rawQuery(query, null);
            // moveToFirst is false on an empty result, leaving dispatched null rather than reading
            // from an invalid position.
            if (cursor.moveToFirst()) {
                dispatched = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dispatched;
    }

    /**
     * MAX over a text column compares strings, so the result is the latest time only if every
     * tracked value uses the same fixed-width format.
     */
    public String getLastTracked() {
        String lastTracked = null;
        Cursor cursor = null;
        try {
            String query = "SELECT MAX(tracked) FROM work_tracks";
            cursor = database.rawQuery(query, null);
            // An aggregate always returns one row, so on an empty work_tracks table the cursor
            // moves to that row and getString returns null.
            if (cursor.moveToFirst()) {
                lastTracked = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastTracked;
    }

    /**
     * Same single-row read as getDispatched, applied to remover_id; null on an empty table or NULL
     * value, exceptions not caught.
     */
    public String getRemoverId() {
        String removerId = null;
        Cursor cursor = null;
        try {
            String query = "SELECT remover_id FROM works";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                removerId = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return removerId;
    }

    public String getDatabasePath() {
        // Returns null when no connection was assigned, letting callers check for a missing
        // database without triggering an exception.
        if (database != null) {
            return database.getPath();
        } else {
            return null;
        }
    }

    public boolean insertDeviceInfoLogs(ArrayList<DeviceInfo> deviceInfoLogList) {
        Log.v("WorkDao", "insertDeviceInfoLogs");
        try {
            // One ContentValues is reused for all items; every key is put again on each pass, so
            // no value carries over from the previous item.
            ContentValues values = new ContentValues();
            // There is no transaction, so if an insert fails partway the rows already inserted
            // stay and the method returns false; an empty list inserts nothing and returns true.
            for (DeviceInfo item : deviceInfoLogList) {
                values.put("id", item.id);
                values.put("manufacture", item.manufacture);
                values.put("model", item.model);
                values.put("board", item.board);
                values.put("cpu", item.cpu);
                values.put("release", item.release);
                values.put("sdk_int", item.sdkInt);
                values.put("security_patch", item.securityPatch);
                values.put("memory", item.memory);
                values.put("threshold_memory", item.thresholdMemory);

                // device_info テーブルに登録値を反映
                long insertedId = database.insert("device_info", null, values);
                // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so
                // the failure has to be detected here.
                if (insertedId == -1) {
                    // 登録失敗
                    Log.e("WorkDao", "device_info Insert Error");
                    SrsUtil.writeLog("WorkDao", " device_info Insert Error", 4);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
        }
        return false;
    }

    /**
     * Inserts each log item into location_service_logs in list order, stopping at the first failed
     * insert with earlier rows kept; an empty list returns true.
     */
    public boolean insertLocationServiceLogs(ArrayList<LocationServiceLog> locationServiceLogList) {
        Log.v("WorkDao", "insertLocationServiceLogs");
        try {
            ContentValues values = new ContentValues();
            for (LocationServiceLog item : locationServiceLogList) {
                values.put("user_id", item.userId);
                values.put("generated", item.generated);
                values.put("event", item.event);
                values.put("parameters", item.parameters);
                values.put("result", item.result);
                values.put("result_message", item.resultMessage);
                values.put("battery", item.battery);
                values.put("memory", item.memory);
                values.put("low_memory", item.lowMemory);
                long insertedId = database.insert("location_service_logs", null, values);
                if (insertedId == -1) {
                    Log.e("WorkDao", "DB Insert Error");
                    SrsUtil.writeLog("WorkDao", " location_service_logs Insert Error", 4);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
        return false;
    }

    /**
     * Same pattern for operation_logs: row-by-row inserts, stop and return false on the first -1,
     * true when every item was inserted.
     */
    public boolean insertOperationLogs(ArrayList<OperationLog> operationLogItemList) {
        Log.v("WorkDao", "insertOperationLogs");
        try {
            ContentValues values = new ContentValues();
            for (OperationLog item : operationLogItemList) {
                values.put("user_id", item.userId);
                values.put("started", item.started);
                values.put("display_name", item.displayName);
                values.put("operation", item.operation);
                values.put("process", item.process);
                values.put("process_result", item.processResult);
                values.put("process_result_message", item.processResultMessage);
                values.put("battery", item.battery);
                values.put("memory", item.memory);
                values.put("low_memory", item.lowMemory);
                values.put("ended", item.ended);
                long insertedId = database.insert("operation_logs", null, values);
                if (insertedId == -1) {
                    Log.e("WorkDao", "operation_logs Insert Error");
                    SrsUtil.writeLog("WorkDao", " operation_logs Insert Error", 4);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
        return false;
    }

    /**
     * Same pattern for web_communicating_logs; a null list throws inside the try and is caught, so
     * the method returns false.
     */
    public boolean insertWebCommunicatingLogs(ArrayList<WebCommunicatingLog> webCommunicationLogItemList) {
        Log.v("WorkDao", "insertWebCommunicatingLogs");
        try {
            ContentValues values = new ContentValues();
            for (WebCommunicatingLog item : webCommunicationLogItemList) {
                values.put("user_id", item.userId);
                values.put("started", item.started);
                values.put("url", item.url);
                values.put("requested", item.requested);
                values.put("request_parameters", item.requestParameters);
                values.put("responsed", item.responsed);
                values.put("response_status_code", item.responseStatusCode);
                values.put("response_message", item.responseMessage);
                values.put("result", item.result);
                values.put("result_message", item.resultMessage);
                values.put("ended", item.ended);
                long insertedId = database.insert("web_communicating_logs", null, values);
                if (insertedId == -1) {
                    Log.e("WorkDao", "DB Insert Error");
                    SrsUtil.writeLog("WorkDao", " web_communicating_logs Insert Error", 4);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
        return false;
    }

    /**
     * 作業状態履歴データ登録
     *
     * @param workingStatusCode 作業状態コード
     * @param started 作業状態開始日時
     */
    public void insertWorkStateHistory(int workingStatusCode, String started) {
        // Inserts a status row only when no row with the same started value exists; because the
        // count method returns 0 on error, a failed check still leads to an insert.
        Log.v("WorkDao", "insertWorkStateHistories");
        try {
            // 日時(started)が同じレコードが既に登録されていた場合、登録処理をスキップ
            long rowCount = getCountWorkStatusHistoriesByStarted(started);
            if (rowCount > 0) {
                SrsUtil.writeLog("WorkDao", "addLocation() 日時(started)が同じレコードが既に登録されているため、登録処理をスキップします。started = " + started, 1);
                return;
            }

            // 登録データ編集
            ContentValues values = new ContentValues();
            values.put("working_status_code", workingStatusCode);
            values.put("started", started);

            // working_status_histories テーブルに登録値を反映
            long insertedId = database.insert("working_status_histories", null, values);
            // Insert failure is only logged; the void return gives the caller no signal.
            if (insertedId == -1L) {
                // 登録失敗
                Log.e("WorkDao", "working_status_histories Insert Error");
                SrsUtil.writeLog("WorkDao", " working_status_histories Insert Error", 4);
            }
        } catch (Exception e) {
            Log.e("WorkDao", "Exception : " + e.toString());
            SrsUtil.logException("WorkDao", e);
        }
    }

    /**
     *  帰着日時更新
     *
     * @param workId 作業Id
     * @param returned 帰着日時
     * @return 結果（ture:正常）
     */
    public boolean updateReturned(int workId, String returned) {
        // Returns true whenever update does not throw, even if no works row has this id; the
        // affected-row count from update is discarded.
        Log.v("WorkDao", "createActionRecord");
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            values.put("returned", returned);
            // workId is passed as a bound argument string; with an int column SQLite's type
            // affinity lets "5" match id 5.
            database.update("works", values, "id = ?", new String[]{"" + workId});
        } catch (Exception e) {
            Log.e("WorkDao", "Exception : " + e.toString());
            SrsUtil.logException("WorkDao", e);
            return false;
        }
        return true;
    }

    /**
     * 除雪業者コード更新
     *
     * @param workId 作業ID
     * @param removerId    除雪業者コード
     */
    public void updateRemoverId(int workId, String removerId) {
        // Errors are logged and swallowed, so the caller cannot tell whether remover_id changed.
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            values.put("remover_id", removerId);
            database.update("works", values, "id = ?", new String[]{"" + workId});
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
    }

    /**
     * 作業区分コード更新
     *
     * @param workId 作業ID
     * @param workClassCode    作業区分コード
     */
    public void updateWorkClassCode(int workId, int workClassCode) {
        // Same update on works as updateRemoverId, for work_class_code; failures are logged only.
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            values.put("work_class_code", workClassCode);
            database.update("works", values, "id = ?", new String[]{"" + workId});
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
    }

    /**
     * 作業状態履歴データ更新（状態終了日時更新）
     *
     * @param ended 状態終了日時
     */
    public boolean updateWorkStateHistoryEnded(String ended) {
        // Sets ended on the last row returned by an unordered SELECT of working_status_histories,
        // so "last" is whatever row SQLite returns at the end of that scan.
        Log.v("WorkDao", "updateWorkStateHistories");
        boolean result = false;
        Cursor cursor = null;
        try {
            // 1レコード更新
            ContentValues values = new ContentValues();
            // 最終レコードを取得
            cursor = database.rawQuery(" SELECT * FROM working_status_histories", new String[]{});
            // The return value of moveToLast is not checked; the count test just below is what
            // guards the empty case.
            cursor.moveToLast();
            // レコード件数が0の場合はログを出力し処理をスキップ
            if (cursor.getCount() == 0) {
                Log.e("WorkDao", "working_status_histories Update Error");
                return result;
            }
            // id取得
            int id = cursor.getInt(cursor.getColumnIndex("id"));

            // 終了日時更新
            values.put("ended", ended);
            // id is an int read from the table, so concatenating it into the WHERE clause yields
            // only a numeric literal.
            database.update("working_status_histories", values, "id = " + id, null);
            result = true;

        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 作業者名更新
     *
     * @param workId 作業ID
     * @param workerName    作業者名
     */
    public void updateWorkerName(int workId, String workerName) {
        // Writes worker_name on the works row for workId; like the other void updates, failures
        // are logged and not reported.
        Log.v("WorkDao", "updateWorkerName workId="+workId);
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            values.put("worker_name", workerName);
            database.update("works", values, "id = ?", new String[]{"" + workId});
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
    }

    /**
     * 作業情報更新
     *
     * @param workId 作業ID
     * @param weatherCode 天候コード
     * @param snowQualityCode 雪況コード
     * @param snowDepth 積雪深
     */
    public boolean updateWorkingStatus(int workId, int weatherCode, int snowQualityCode, double snowDepth) {
        // Returns true even when updCount is 0, i.e. no works row matched; only an exception
        // yields false.
        Log.d("WorkDao", "updateWorkingStatus workId: " + workId);
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            //更新値設定
            values.put("weather_code", weatherCode);
            values.put("snow_quality_code", snowQualityCode);
            values.put("snow_depth", snowDepth);
            //更新
            long updCount = database.update("works", values, "id = ?", new String[]{Integer.toString(workId)});
            Log.d("WorkDao", "updateWorkingStatus 更新件数: " + updCount);
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "updateWorkingStatus : " + ex);
            SrsUtil.logException("WorkDao", ex);
            return false;
        }
    }

    /**
     * Dao クローズ
     */
    @Override
    public void close() {
        // Closes only the connection this DAO holds; WorkDbHelper's map may still reference it,
        // which closeDatabase tolerates by checking isOpen.
        if (database != null) {
            database.close();
        }
    }

    /**
     * 作業軌跡テーブルにデータ登録
     */
    public void addLocation(String tracked, double latitude, double longitude, float altitude, int accuracy, float speed, float bearing, int satellites, String notificationId) {
        // Inserts one track point unless a row with the same tracked text already exists; insert
        // failures and exceptions are logged but not returned.
        Log.v("WorkDao", "addLocation() tracked = " + tracked);
        try {
            // 日時(tracked)が同じレコードが既に登録されていた場合、登録処理をスキップ
            long rowCount = getCountWorkTracksByTracked(tracked);
            if (rowCount > 0) {
                SrsUtil.writeLog("WorkDao", "addLocation() 日時(tracked)が同じレコードが既に登録されているため、登録処理をスキップします。tracked = " + tracked, 1);
                return;
            }

            ContentValues values = new ContentValues();
            values.put("tracked", tracked);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("altitude", altitude);
            values.put("accuracy", accuracy);
            values.put("speed", speed);
            values.put("bearing", bearing);
            values.put("satellites", satellites);
            // A null or empty notificationId leaves notification_id out of the insert, so the
            // column takes its table default instead of an empty string.
            if (notificationId != null && notificationId.length() > 0) {
                values.put("notification_id", notificationId);
            }
            long insertedId = database.insert("work_tracks", null, values);
            if (insertedId == -1) {
                // 登録失敗
                Log.e("WorkDao", "work_tracks Insert Error");
                SrsUtil.writeLog("WorkDao", "work_tracks Insert Error", 4);
            }
        } catch (Exception e) {
            Log.e("WorkDao", "Exception : " + e.toString());
            SrsUtil.logException("WorkDao", e);
        }
    }

    /**
     * 撮影画像データ登録
     *
     * @return true:例外なし
     */
    public boolean addPicture(String taken, double latitude, double longitude, byte[] photo) {
        // Returns false only when an exception is caught; an insert returning -1 is logged and the
        // method still returns true.
        Log.v("WorkDao", "addPicture");
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            values.put("taken", taken);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            // The byte array is stored as a BLOB in the photo column.
            values.put("photo", photo);
            long insertedId = database.insert("work_photos", null, values);
            if (insertedId == -1L) {
                // 登録失敗
                Log.e("WorkDao", "work_photos Insert Error");
                SrsUtil.writeLog("WorkDao", " work_photos Insert Error", 4);
            }
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
        }
        return false;
    }

    /**
     * worksデータ登録
     *
     * @param userId user_id
     */
    public void insertWork(
            int workId,
            String userId,
            String workerName,
            int workClassCode,
            String removerId,
            String dispatched,
            int snowQualityCode,
            double snowDepth,
            int weatherCode) {
        // Writes the single works row; id is set explicitly to workId, which is the key the update
        // methods match with "id = ?".
        Log.v("WorkDao", "createActionRecord");
        try {
            // 保存・更新処理
            ContentValues values = new ContentValues();
            values.put("id", workId);
            values.put("user_id", userId);
            values.put("worker_name", workerName);
            values.put("work_class_code", workClassCode);
            values.put("remover_id", removerId);
            values.put("dispatched", dispatched);
            values.put("snow_quality_code", snowQualityCode);
            values.put("snow_depth", snowDepth);
            values.put("weather_code", weatherCode);
            // insertOrThrow throws an SQLException on a constraint failure, such as a second
            // insert with the same id, so that case lands in the catch rather than the -1 branch.
            long insertedId = database.insertOrThrow("works", null, values);
            if (insertedId == -1) {
                // 登録失敗
                Log.e("WorkDao", "works Insert Error");
                SrsUtil.writeLog("WorkDao", "works Insert Error", 4);
            }
        } catch (Exception e) {
            Log.e("WorkDao", "Exception : " + e.toString());
            SrsUtil.logException("WorkDao", e);
        }
    }

    /**
     * 撮影画像データ削除
     *
     */
    public boolean deletePicture(int pictureId) {
        // Deletes the photo row with this id and returns true unless delete throws, even when no
        // row matched.
        Log.v("WorkDao", "deletePicture");
        try {
            // pictureId is an int, so the concatenated WHERE clause holds only a numeric literal.
            database.delete("work_photos", "id = " + pictureId, null);
            Log.d("WorkDao", "work_photos: Deleted ... " + pictureId);
            return true;
        } catch (Exception ex) {
            Log.e("WorkDao", "Exception : " + ex.toString());
            SrsUtil.logException("WorkDao", ex);
            return false;
        }
    }
}
