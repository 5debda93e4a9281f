/*
 * Runs the in-work screen: it records GPS fixes into the per-work database, shows and sounds
 * proximity alerts, switches between normal work, maintenance and rest, takes geotagged photos and
 * handles the return to base. Location, satellite and GPS-state data arrive through three
 * broadcast receivers registered in onCreate and land in public fields that saveTrackPoint and the
 * state handlers write out through WorkDao. SnowRemoveManager is started once NotifyLoadTask has
 * filled its spot list, and it posts messages to uiHandler, which drives handleShowNotify, the
 * alert panel and the looping SoundPool chime. The return button stops the threads and sound,
 * writes a last fix, sends the return notice asynchronously through OkHttp, closes the work
 * records and opens WorkSendActivity. Shared session state lives in the AppSession singleton,
 * whose alertSpotId ties each track row to the spot currently alerted.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.db.ManagementDBHelper;
import app.db.WorkDao;
import helper.ExifCoordinateHelper;
import logging.ActivityLogger;
import app.model.MapSpot;
import model.SensorData;
import app.session.AppSession;
import app.session.SnowRemoveManager;
import app.tasks.NotifyLoadTask;
import app.tasks.SaveImageTask;
import app.util.JsonParser;
import app.util.SrsUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 作業中画面です。
 * 注意喚起の表示、作業状態の切り替え、写真撮影、帰還処理を行います。
 */
public class SnowRemoveActivity extends Activity implements Runnable, GpsStatus.Listener {
    private static final String TAG = "SnowRemoveActivity";

    // GPS位置情報を受け取るBroadcastReceiver
    private BroadcastReceiver locationChangedReceiver;

    // GPS衛星数を受け取るBroadcastReceiver
    private BroadcastReceiver gpsStatusChangedReceiver;

    // GPS状態を表示するBroadcastReceiver
    private BroadcastReceiver gpsStatusUpdateReceiver;

    // 注意箇所の管理クラス
    private SnowRemoveManager notifyManager = null;

    // Thread関連
    private Thread timerThread;
    /**
     * Base text size for the status label; onCreate and the state handlers multiply it by
     * SrsUtil.getStoneScale, so a scale of 1.5 gives 72.
     */
    private int baseTextSize = 48;

    // SE関連
    private SoundPool soundPool;
    /**
     * Stream id returned by the last play call; playSE, stopSE and releaseResources stop it. It
     * holds 0 until playSE first runs.
     */
    private int streamId;
    /**
     * Sample id returned by SoundPool.load in onCreate, passed to play and to unload.
     */
    private int soundId;

    // 写真撮影用
    private Uri photoUri;



    /**
     * カメラで使用するファイルを生成します
     * @return 生成したファイル
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // ファイル名と保存先ディレクトリ名
        String timeStamp  = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is JPEG_ followed by the yyyyMMdd_HHmmss time and an underscore;
        // createTempFile adds a unique part and the .jpg suffix, so two shots in the same second
        // still get different names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Photos go to a snow_remove_support folder under the shared DCIM directory, and the
        // FileProvider authority used in dispatchTakePictureIntent has to cover this path or
        // getUriForFile throws.
        String storageDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/snow_remove_support";

        File file = new File(storageDir);
        // mkdir creates only this last folder, so DCIM itself has to exist already; its result is
        // not checked, and a failure shows up as an IOException from createTempFile.
        if (!file.exists()) {
            file.mkdir();
        }

        // ファイル生成
        File mImageFile = File.createTempFile(imageFileName, ".jpg", file);

        // 撮影画像のパスを保持
        currentPhotoPath = mImageFile.getAbsolutePath();

        // currentPhotoPath was set just above as a side effect; onActivityResult reads it later to
        // register the image in MediaStore, or to delete an empty file after a cancel.
        return mImageFile;
    }

    /**
     * カメラを起動します。
     */
    private void dispatchTakePictureIntent() {
        // The capture intent asks the camera app to write the full-size image to the content URI
        // passed as EXTRA_OUTPUT instead of returning a thumbnail.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write permission on the URI lets the camera app, which runs in another process, write
        // into this app's file.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File mImageFile = null;
            // If no camera app resolves the intent, nothing happens and the user sees no message.
            // A failed file creation is only printed, which leaves mImageFile null so the camera
            // is not started.
            try {
                mImageFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (mImageFile != null) {
                // photoUri is kept in a field because onActivityResult checks it and hands it to
                // SaveImageTask.
                photoUri = FileProvider.getUriForFile(this, "jp.or.lorvonia.gifu.snowremovesupport.fileprovider", mImageFile);

                // Request code 1 routes the result to the photo branch of onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri);
                // 写真撮影のリクエストコード
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * 作業DBにGPS位置情報を登録します。
     */
    private void saveTrackPoint(String trackDate, boolean unmove_moving) {
        // Every Throwable from this body is rethrown unchanged through sneakyThrow, so a database
        // or field failure reaches the caller as the original exception, not as a wrapper.
        try {
            // Wall-clock millis stored as lastSensorData.trackdate; checkLocation compares the
            // broadcast's gps_trackdate against it to tell whether a newer fix has arrived.
            long ltime = System.currentTimeMillis();
            String trackName = SrsUtil.getCurrentDateTime();
            // An empty trackDate means now: the return button passes an empty string and gets the
            // current time, while onCreate passes the time itself.
            if (trackDate.length() == 0) {
                trackDate = trackName;
            }
            // The track row carries the id of the spot currently alerted. hideNotifyDialog
            // clears this to empty, so rows written with no dialog showing carry an empty id.
            appState.alertSpotId = notifyName;
            // 未移動処理するかどうかチェック
            if (!unmove_moving || checkLocation()) {
                // With unmove_moving false the row is always written; with true it is written only
                // when checkLocation finds a fix newer than the last saved one. Every caller in
                // this class passes false.
                try (WorkDao workDao = new WorkDao(appState.workId, false)) {
                    workDao.addLocation(trackDate, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, appState.alertSpotId);
                } catch (SQLiteCantOpenDatabaseException e) {
                    // Only a failure to open the database is caught here; it is logged at level 4
                    // and the display copy below is still updated. Any other exception goes to the
                    // outer catch and skips the rest.
                    SrsUtil.writeLog(TAG, "work_tracksに位置情報を登録できませんでした。" + e.toString(), 4);
                }

                // 表示用位置座標を保存
                lastSensorData.tracked = trackDate;
                // The display snapshot is refreshed only when a row was attempted, so its position
                // fields keep the last recorded fix when the check fails.
                lastSensorData.trackdate = ltime;
                lastSensorData.latitude = latitude;
                lastSensorData.longitude = longitude;
                lastSensorData.altitude = altitude;
                lastSensorData.accuracy = accuracy;
                lastSensorData.speed = speed;
                lastSensorData.bearing = bearing;
                lastSensorData.satused = gpsSatUsed;
                lastSensorData.satcnt = gpsSatCount;
            }
            // The alert name, mode and orientation fields are refreshed on every call, even when
            // the position part above was skipped.
            lastSensorData.notifyName = notifyName;
            lastSensorData.appmode = appMode;
            lastSensorData.pitch = sensorPitch;
            lastSensorData.roll = sensorRoll;
            lastSensorData.azimuth = sensorAzimuth;
        } catch (Throwable t) {
            // sneakyThrow throws by itself, so this throw is never reached; it only lets the catch
            // block end with a throw statement under Java's flow rules.
            throw sneakyThrow(t);
        }
    }

    /**
     * 検査例外を宣言せずにそのまま投げ直します。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable, checked or not, is
        // thrown without wrapping and without a throws clause at the call site.
        throw (T) thrown;
    }

    /**
     * 注意喚起ダイアログを表示または消去します。
     * @param notify_pos
     * @param remove_cnt
     */
    private void handleShowNotify(int notify_pos, int remove_cnt) {
        // alert_enable, default true, is read on every message, so turning it off hides the panel
        // and silences the chime on the next message even while a spot is in range.
        if (AppSession.getBooleanPref(this, "alert_enable", true)) {
            // A notify_pos of -1 means no spot is near; the panel is hidden only if it is shown,
            // but the sound is stopped either way.
            if (notify_pos == -1) {
                // 注意喚起消去
                if (notifyDialogShown) {
                    hideNotifyDialog();
                    Log.v("SnowRemoveActivity", "!! hideNotifyDialog() 02 !!");
                }
                stopSE();
                Log.v("SnowRemoveActivity", "!! stopSE() 02 !!");
            } else {
                // 注意喚起表示
                Log.d(TAG, "notify_pos:" + notify_pos);

                // notify_pos indexes the manager's spot list; a null entry stops the sound and
                // leaves the panel as it is.
                MapSpot geoLocation = notifyManager.getLocations().get(notify_pos);
                if (geoLocation == null) {
                    stopSE();
                    Log.v("SnowRemoveActivity", "!! stopSE() 03 !!");
                } else {
                    // The spot id is stored both locally and in the session, so saveTrackPoint
                    // tags the following track rows with it.
                    notifyName = geoLocation.spotId;
                    appState.alertSpotId = notifyName;

                    // When the same position is already on screen, image, title and sound are left
                    // alone, so the chime is not restarted on every update; a different position
                    // replaces the contents and restarts the chime.
                    if (notifyDialogShown && notifyPosition == notify_pos) {
                        // 表示済み
                    } else {
                        Log.d(TAG, "in handlerShowNotify 002");

                        Log.d(TAG, "in handlerShowNotify 003");
                        // Remembered so the next message for the same spot is seen as already
                        // shown, and so onClickNotifyDialog knows which spot was tapped.
                        notifyPosition = notify_pos;

                        ImageView imageView = (ImageView)findViewById(R.id.ivNotifyImage);

                        // Spots without a loaded bitmap show the no_image drawable instead.
                        if (geoLocation.image != null) {
                            imageView.setImageBitmap(geoLocation.image);
                        } else {
                            imageView.setImageResource(R.drawable.no_image);
                        }

                        TextView textView = (TextView)findViewById(R.id.tvNotifyTitle);
                        textView.setText(geoLocation.spotName);

                        // The panel is shown before the chime starts, and only in this branch, so
                        // a repeated message for the same spot never reaches either call.
                        showNotifyDialog();
                        Log.v("SnowRemoveActivity", "!! showNotifyDialog() 01 !!");

                        //音を鳴らす
                        playSE();
                        Log.v("SnowRemoveActivity", "!! playSE() 01 !!");
                    }

                    // 距離だけは常におくる
                    TextView textView = (TextView)findViewById(R.id.tvNotifyDistance);
                    // The distance is read from the spot's distance field and truncated toward
                    // zero, e.g. 123.9 shows as "123m".
                    textView.setText("注意箇所までの距離: " + (int)geoLocation.distance + "m");
                }
            }
        } else {
            // With alerts disabled, both calls run on every message, unlike the -1 branch, which
            // hides the panel only when it is shown.
            hideNotifyDialog();
            Log.v("SnowRemoveActivity", "!! hideNotifyDialog() 01 !!");
            stopSE();
            Log.v("SnowRemoveActivity", "!! stopSE() 01 !!");
            return;
        }
    }

    /**
     * GPS衛星数表示欄を表示し、エラーメッセージを非表示にします。
     */
    private void showGpsPanel() {
        // INVISIBLE rather than GONE keeps both views' space in the layout, so switching between
        // the panel and the error message does not shift other views.
        TextView gpsError = (TextView)findViewById(R.id.tvGpsError);
        gpsError.setVisibility(View.INVISIBLE);
        LinearLayout rlGps = (LinearLayout)findViewById(R.id.rlGps);
        rlGps.setVisibility(View.VISIBLE);
    }

    /**
     * 注意喚起音を鳴らします。
     */
    private void playSE() {
        Log.v("SnowRemoveActivity", "playSE()");
        try {
            // Any earlier stream is stopped first. A loop value of -1 repeats the chime until
            // stopSE or releaseResources stops it. If soundPool has already been released, the
            // resulting exception is caught and logged here.
            soundPool.stop(streamId);
            streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, -1, 1.0f);
        } catch (Exception e) {
            // Failures are written to the activity logger, logcat and SrsUtil's log; the chime
            // then simply does not play.
            logger.logError(this, "playSE", 0, e.toString());
            Log.e(TAG, "Exception: " + e.toString());
            SrsUtil.logException(TAG, e);
        }
    }

    /**
     * 帰還通知APIに帰還日時を送信します。
     * @param returnedTime 帰還日時
     */
    private void sendReturnNotice(String returnedTime) {

        // APIにアクセスするURLを生成
        String urlString = AppSession.buildApiUrl(this, AppConstants.RETURNED_WORKS_PATH);

        try {
            // The form carries the remover id, the dispatch time and the given return time, and
            // the request posts it with the session's access token as a Bearer header.
            SrsUtil.writeLog(TAG, "帰還通知処理を開始します。帰還日時: " + returnedTime, 2);

            // APIに送信する内容: フォーム
            FormBody formBody = new FormBody.Builder()
                    .add("remover", appState.removerId)
                    .add("dispatched", appState.dispatchDate)
                    .add("returned", returnedTime)
                    .build();

            // API用にリクエストオブジェクトを作成
            final Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + appState.accessToken)
                    .post(formBody)
                    .build();

            // 通知内容を保存またはログ保存できるようにする
            String requestData = formBody.toString();
            // A new client is built for each call, with 10-second connect, write and read
            // timeouts; a slower server leads to onFailure. The request is logged as ok before
            // sending because the reply only arrives later on another thread.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .build();

            // 帰還通知リクエストログ
            logger.logResult(SrsUtil.getCurrentDateTime(), urlString, requestData, 0, "ok（APIのレスポンスを待たずに作業DBを作成するためリクエスト情報のみ書き込み）", "");

            // 送信
            client.newCall(request).enqueue(new Callback() {
                // enqueue returns at once and these callbacks run later on an OkHttp worker
                // thread, after the caller has already gone on to update the work DB and switch
                // screens. onFailure gets I/O errors and timeouts.
                @Override
                // API送信失敗時
                public void onFailure(Call call, IOException e) {
                    // A failure whose message contains HTTP 204 is treated, as the log text says,
                    // as the server not forwarding the notice, and the work's returned API status
                    // is still marked done; String.valueOf turns a null message into the text
                    // null, so the search cannot throw.
                    if (String.valueOf(e.getMessage()).indexOf("HTTP 204") >= 0) {
                        Log.i(TAG, "onFailure: HTTP 204");
                        SrsUtil.writeLog(TAG, "帰還通知API：" + "岐阜県道路雪情報システム連携がFalseのため、通知されませんでした。", 2);
                        appState.getRepository().updateCallApiStatusesReturned(appState.workId);
                    } else {
                        Log.e(TAG, "onFailure: " + e.toString());
                        SrsUtil.writeLog(TAG, e.toString(), 4);
                    }
                }

                @Override
                // API レスポンス受け取り時
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once as a string before the status is checked, so it is
                    // logged even for error codes.
                    String jsonString = response.body().string();
                    Log.d(TAG, "帰還通知API戻り値: " + jsonString);

                    int status = response.code();
                    // Only AppConstants.HTTP_CREATED counts as accepted; any other code is logged
                    // as an HTTP error and leaves the returned status unmarked.
                    if (status != AppConstants.HTTP_CREATED) {
                        Log.e(TAG, "HTTP STATUSエラー : " + status);
                        String err_message = getString(R.string.http_failed) + "(HTTP" + status +")";
                        Log.e(TAG, err_message);
                        SrsUtil.writeLog(TAG, err_message, 4);
                    } else {
                        try {
                            JSONObject root = JsonParser.parse(jsonString);
                            // Success also needs a non-null id in the JSON, and then the work's
                            // returned API status is updated. Otherwise the detail field, or the
                            // generic message, is logged.
                            if (!root.isNull("id")) {
                                String id = root.getString("id");
                                Log.d(TAG, "帰還通知に成功しました。: " + id);
                                SrsUtil.writeLog(TAG, "帰還通知処理が完了しました。: " + id, 2);
                                appState.getRepository().updateCallApiStatusesReturned(appState.workId);
                            } else {
                                String err_message = "不明なエラー";
                                if (!root.isNull("detail")) {
                                    err_message = root.getString("detail");
                                }
                                Log.e(TAG, "帰還通知API送信失敗 : " + err_message);
                                SrsUtil.writeLog(TAG, "帰還通知API送信失敗 : " + err_message, 4);
                            }
                        } catch (Exception e) {
                            // Parse errors and repository failures inside the callback are only
                            // logged; nothing on this thread shows them to the user.
                            Log.e(TAG, "onResponseエラー : " + e.toString());
                            SrsUtil.logException(TAG, e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // This catch covers failures while building or enqueuing the request, on the caller's
            // thread.
            Log.e(TAG, "処理エラー : " + e.toString());
            SrsUtil.writeLog(TAG, "帰還通知API処理でエラーが発生しました。" + e.toString(), 4);

            // エラーが発生したことを表示(非同期でメインスレッド以降に実施)
            final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            // The toast is posted to the main looper, so it is shown from the UI thread once the
            // current work there finishes, whatever thread this method ran on.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.processing_failed), Toast.LENGTH_SHORT).show();
                    SrsUtil.logException(TAG, e);
                }
            });

        }
    }

    /**
     * 画像ファイルのEXIFに緯度経度を書き込みます。
     */
    private static void writeExifGps(String path, double lat, double lon) throws IOException {
        // Opens the saved JPEG, sets latitude and longitude as DMS strings with hemisphere
        // references from ExifCoordinateHelper, and writes the file on saveAttributes. An I/O
        // error propagates to the caller, which logs it.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ExifCoordinateHelper.toDmsString(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ExifCoordinateHelper.latitudeRef(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ExifCoordinateHelper.toDmsString(lon));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, ExifCoordinateHelper.longitudeRef(lon));
        // saveAttributes rewrites the file in place; nothing reaches the file before it runs.
        exif.saveAttributes();
        Log.i(TAG, lat + "," + lon);
        Log.i(TAG, ExifCoordinateHelper.toDmsString(lat) + "," + ExifCoordinateHelper.longitudeRef(lon));
        Log.i(TAG, ExifCoordinateHelper.latitudeRef(lat) + "," + ExifCoordinateHelper.longitudeRef(lon));
    }

    /**
     * ＧＰＳエラー発生時に、衛星数表示欄を非表示にして、エラーメッセージを表示します。
     */
    private void showGpsErrorView() {
        // The reverse of showGpsPanel. The GPS-state receiver calls it after showGpsPanel for
        // state 3, so the later call decides what is visible.
        TextView gpsError = (TextView)findViewById(R.id.tvGpsError);
        gpsError.setVisibility(View.VISIBLE);
        LinearLayout rlGps = (LinearLayout)findViewById(R.id.rlGps);
        rlGps.setVisibility(View.INVISIBLE);
    }

    /**
     * 注意喚起ダイアログを表示します。
     */
    private void showNotifyDialog() {
        // The action is logged even when alerts are disabled.
        logger.logAction(this, "注意喚起ダイアログ表示");
        LinearLayout llNotifyDialog = (LinearLayout)findViewById(R.id.llNotifyDialog);
        // The preference is checked again here: with alerts off the panel stays hidden, but
        // notifyDialogShown still becomes true, so handleShowNotify treats the spot as shown.
        if (AppSession.getBooleanPref(this, "alert_enable", true)) {
            llNotifyDialog.setVisibility(View.VISIBLE);
        }
        notifyDialogShown = true;
    }

    /**
     * 注意喚起音を停止します。
     */
    private void stopSE() {
        Log.v("SnowRemoveActivity", "stopSE()");
        // soundPool is null after releaseResources, and then there is nothing to stop.
        if (soundPool != null) {
            soundPool.stop(streamId);
        }
    }

    /**
     * Stops SnowRemoveManager's thread, interrupts the timer thread and stops, unloads and
     * releases the SoundPool. The return button and onDestroy both call it; the null checks and
     * resets make the second call skip the timer and sound steps.
     */
    private void releaseResources() {
        // スレッドの停止
        notifyManager.stopThread();

        // タイマーの停止
        if (timerThread != null) {
            // interrupt wakes run() out of Thread.sleep, and the InterruptedException breaks its
            // loop.
            timerThread.interrupt();
            timerThread = null;
        }

        // SEの終了
        if (soundPool != null) {
            // Stop, unload and release run in that order and the field is then nulled, so a later
            // playSE fails into its catch and stopSE skips.
            soundPool.stop(streamId);
            soundPool.unload(soundId);
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * 本アプリで必要とする権限
     */
    String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 未許可の権限があれば要求し、すべて許可済みの場合のみtrueを返します。
     */
    private boolean checkCameraPermissions() {
        // Collects each of the three permissions not yet granted.
        List<String> requiredPermissionsList = new ArrayList<>();
        for (String permission: requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissionsList.add(permission);
            }
        }
        if (!requiredPermissionsList.isEmpty()) {
            // Only the missing permissions are requested, with request code 1, and false is
            // returned at once, before the user answers.
            ActivityCompat.requestPermissions(this, requiredPermissionsList.toArray(new String[requiredPermissionsList.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS. It only logs, and the activity keeps
     * running.
     */
    public class HomeButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.logAction(SnowRemoveActivity.this, "ユーザーがホームボタンを押しました。onReceive()");
            SrsUtil.writeLog(TAG, "ユーザーがホームボタンを押しました。onReceive()", 2);
        }
    }

    /**
     * True between showNotifyDialog and hideNotifyDialog; handleShowNotify uses it together with
     * notifyPosition to skip showing the same spot again.
     */
    private boolean notifyDialogShown = false;
    /**
     * Index into the manager's spot list of the spot shown, or -1 when none is shown.
     */
    private int notifyPosition = -1;
    /**
     * Id of the alerted spot, copied into appState.alertSpotId and lastSensorData; empty when no
     * alert is shown.
     */
    private String notifyName = "";
    /**
     * Hides the panel with GONE, which frees its layout space, and resets all alert state. It
     * needs appState set, which is why onCreate calls it only after AppSession.getInstance.
     */
    public void hideNotifyDialog() {
        LinearLayout llNotifyDialog = (LinearLayout)findViewById(R.id.llNotifyDialog);
        llNotifyDialog.setVisibility(View.GONE);
        notifyPosition = -1;
        notifyDialogShown = false;
        notifyName = "";
        // Cleared so that later track rows no longer carry the dismissed spot's id.
        appState.alertSpotId = "";
    }

    /**
     * 現在地点の座標と日時を画像ファイルのEXIFに書き込みます。
     */
    public void writeExifLocation(String fileName)
    {
        try
        {
            Log.v(TAG, "Exif Lat: "+latitude+" lon: "+longitude);
            // A latitude or longitude of exactly 0, the fields' starting value, is read as no fix
            // yet and nothing is written; real positions on the equator or prime meridian are
            // skipped as well.
            if (latitude == 0 || longitude == 0)
                return;
            // A Location object is built only to feed SrsUtil.toGpsCoordinates, which returns the
            // coordinate strings and references written below.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            SrsUtil srs = new SrsUtil();
            SrsUtil.GpsCoordinates gps = srs.toGpsCoordinates(location);
            ExifInterface exif = new ExifInterface(fileName);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gps.latitude);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gps.latitudeRef);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gps.longitude);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gps.longitudeRef);
            // Unlike writeExifGps, this also stamps the EXIF date and time; since onActivityResult
            // runs this second, its coordinate tags are the ones left in the file.
            exif.setAttribute(ExifInterface.TAG_DATETIME, SrsUtil.getExifDateTime());
            exif.saveAttributes();
            Log.v(TAG, "Exif Saved: "+fileName);
        }
        catch(Exception e)
        {
            // Any failure, including a missing file, is logged with the file name only, and the
            // photo keeps the tags it already had.
            Log.e(TAG, "Exif Failed: "+fileName);
        }
    }

    // 位置関連変数
    public double latitude = 0;
    /**
     * latitude and longitude start at 0, and onCreate, the return button, checkLocation and
     * writeExifLocation all read 0 in either one as no fix.
     */
    public double longitude = 0;
    public int accuracy = 0;
    public float altitude = 0;
    public float bearing = 0;
    public float speed = 0;
    public int gpsSatCount = 0;
    public int gpsSatUsed = 0;
    /**
     * Time from the location broadcast's gps_trackdate; checkLocation compares it with
     * lastSensorData.trackdate.
     */
    public long gpsTrackDate;
    /**
     * Set from the broadcast and then overwritten with the receipt time in the same receiver call.
     */
    public String gpsTrackedName;
    /**
     * Preference given in seconds, converted to milliseconds in onCreate; the default 1 becomes
     * 1000.
     */
    public long trackIntervalMs = 0;
    /**
     * Read from preferences in onCreate, default 25.
     */
    public int accuracyThreshold = 0;
    /**
     * A speed above this value, in Location.getSpeed's metres per second, shows the moving status;
     * the default is 1.0.
     */
    public float stoppedThreshold = 0;
    /**
     * Snapshot of the last saved fix plus mode, alert and orientation values, filled by
     * saveTrackPoint.
     */
    public SensorData lastSensorData = new SensorData();
    public double prevLatitude = 0;
    public double prevLongitude = 0;

    /**
     * Set to 1 in onCreate and copied into lastSensorData.appmode by saveTrackPoint.
     */
    public int appMode = 0;
    /**
     * Reset to 0 in onCreate and set by the location receiver.
     */
    private int gpsUpdateCount = 0;
    /**
     * Value the location receiver stores in gpsUpdateCount after each fix.
     */
    private final static int UPDATE_COUNT_START = 5;

    private LocationManager locationManager = null;

    /**
     * アプリケーションセッション情報.
     */
    private AppSession appState;

    /** ActivityLogger */
    private ActivityLogger logger;

    /**
     * Each state handler points this at the label of the new state and sets that label's text
     * size.
     */
    private TextView nowStatusText;
    private Button workActionButton;

    private ManagementDBHelper dataStore;

    //センサー関係
    private SensorManager sensorManager=null;
    private float[] sensorValues=new float[3];
    private float sensorPitch = 0;
    private float sensorRoll = 0;
    private float sensorAzimuth= 0;

    /**
     * 「戻る」ボタン禁止
     *
     * @param event イベント情報。
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key-down returns true and is consumed; the back key-up and all other keys go on
        // to super.dispatchKeyEvent.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // 戻るボタンのイベントを無視して何もしない
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();

        // Turns off the closing animation for every finish, matching the
        // overridePendingTransition(0, 0) used after each startActivity here.
        overridePendingTransition(0, 0);
    }

    /**
     * 注意喚起の表示を処理するハンドラー
     */
    private final Handler uiHandler = new Handler() {
        // Created in a field initializer with Handler(), so it binds to the looper of the thread
        // that constructs the activity, the main thread. SnowRemoveManager gets it in onCreate,
        // and the view updates in handleShowNotify run on the UI thread.
        @Override
        public void handleMessage(Message msg) {

            // appState is fetched again from the singleton on every message before it is used.
            appState = AppSession.getInstance();

            // 注意喚起表示の通知
            if (msg.what == 3) {
                Log.v(TAG, "!! ACTION_HANDLER_SHOW_NOTIFY !!");
                // Only what 3 is handled: arg1 is the spot index or -1, and arg2 is passed on as
                // remove_cnt. Other message codes are ignored.
                handleShowNotify(msg.arg1, msg.arg2);
            }
        }
    };

    /**
     * 100ミリ秒ごとのスリープを繰り返し、割り込みで終了します。
     */
    @Override
    public void run() {
        // Runs on timerThread, started in onCreate, until releaseResources interrupts it.
        Log.v(TAG, "Thread.Run()");

        // 無限ループ
        while (true) {
            try {
                long presentTime = System.currentTimeMillis();

                long afterTime = System.currentTimeMillis();
                // Both times are read back to back, so the difference is near 0 and the sleep is
                // about 100 ms; a difference of 100 ms or more would be clamped to a 1 ms sleep.
                long secDiffTime = (afterTime - presentTime);
                long next = 100 - secDiffTime;
                if (next < 1) {
                    next = 1;
                }

                Thread.sleep(next);

            } catch (InterruptedException e) {
                // Threadを安全に停止
                Log.d(TAG, "Interrupted");
                // An interrupt during the sleep ends the loop; any other exception is logged and
                // the loop keeps running.
                break;
            } catch (Exception e) {
                // FATALログ書き込み
                logger.logError(this, "run", 0, e.toString());
                Log.e(TAG, "Exception: " + e.toString());
                SrsUtil.logException(TAG, e);
            }
        }

        Log.v(TAG, "Thread.Run() End");
    }

    /**
     * バックグラウンドへの移行をログに記録します。
     */
    @Override
    public void onPause() {
        // Only logs the move to the background; the GPS receivers stay registered until onDestroy,
        // so fixes are still handled while paused.
        logger.logAction(this, "作業中画面は、バックグラウンドで動作します。onPause()");
        SrsUtil.writeLog(TAG, "作業中画面は、バックグラウンドで動作します。onPause()", 2);

        super.onPause();
    }

    /**
     * フォアグラウンドへの移行をログに記録します。
     */
    @Override
    public void onResume() {
        // Only logs; nothing is reloaded on return to the foreground.
        logger.logAction(this, "作業中画面は、フォアラウンドで動作します。onResume()");
        SrsUtil.writeLog(TAG, "作業中画面は、フォアラウンドで動作します。onResume()", 2);

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * アクティビティ起動時の処理です。
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first because every later findViewById, including the one in
        // hideNotifyDialog, needs it.
        setContentView(R.layout.activity_snow_remove);
        // The session and logger singletons are fetched before hideNotifyDialog, which writes
        // appState.alertSpotId.
        appState = AppSession.getInstance();
        logger = ActivityLogger.getInstance();

        Log.v(TAG, "onCreate start");
        // Starts with the alert dialog hidden and the shared alertSpotId cleared before any track
        // point is written.
        hideNotifyDialog();

        // Opens a state-history row for the current operation type, starting at the dispatch time;
        // a failure is logged and startup goes on.
        try (WorkDao workDao = new WorkDao(appState.workId)) {
            workDao.insertWorkStateHistory(appState.getOperationType(), appState.dispatchDate);
        } catch (Exception e) {
            SrsUtil.logException(TAG, e);
        }

        // getActionBar returns null when the theme has no action bar, so this screen needs a theme
        // that has one.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.app_name));
        StringBuffer nowStatus = new StringBuffer();
        // workClassCode 1 shows 除雪. Any other value shows 散布.
        nowStatus.append(appState.workClassCode == 1 ? "除雪":"散布");
        nowStatus.append("作業中");

        // 現在の状態を表示
        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowWork);
        nowStatusText.setText(nowStatus);
        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

        // 作業中かを保存
        appMode = 1;

        // 設定（環境設定画面から取得します）を読み込みます
        accuracyThreshold = AppSession.getIntPref(this, "location_accuracy_threshold", 25);
        // Example: the default of 1 second gives 1000 ms.
        trackIntervalMs = AppSession.getIntPref(this, "location_interval_seconds", 1) * 1000;
        stoppedThreshold = AppSession.getFloatPref(this, "location_stopped_threshold", 1.0f);

        // 現在地を復元
        latitude = appState.currentLatitude;
        longitude = appState.currentLongitude;
        altitude = appState.currentAltitude;
        accuracy = appState.currentAccuracy;
        speed = appState.currentSpeed;
        bearing = appState.currentBearing;
        gpsSatUsed = appState.usedSatelliteCount;
        gpsSatCount = appState.satelliteCount;
        // The last fix kept in the session becomes the screen's first track row, unless either
        // coordinate is 0.
        if (latitude != 0 && longitude != 0) {
            saveTrackPoint(SrsUtil.getCurrentDateTime(), false);
        }

        // 更新表示用カウンターのタイマー処理を開始
        gpsUpdateCount = 0;
        // The activity itself is the Runnable, so this thread runs run(), the 100 ms sleep loop
        // ended by interrupt.
        timerThread = new Thread(this);
        timerThread.start();

        // 音を鳴らすために必要な設定
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // At most one stream plays, so a new play replaces any sound still running; playSE also
        // stops the previous stream first.
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(1)
                .build();
        // load works asynchronously, and a play issued before loading has finished produces no
        // sound.
        soundId = soundPool.load(this, R.raw.se_maoudamashii_chime14, 0);

        // 注意喚起管理クラスの生成
        notifyManager = new SnowRemoveManager(this, uiHandler);

        // 注意喚起マップデータを取得する
        if (savingDialog != null && savingDialog.isShowing()) {
            // Any saving dialog still showing is dismissed and dropped before the loading dialog
            // appears.
            savingDialog.dismiss();
        }
        savingDialog = null;

        // A non-cancelable spinner covers the screen until NotifyLoadTask reports back.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("注意箇所を読み込み中");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The task is given the manager's own location list; once it finishes, the listener logs
        // each entry of that same list.
        NotifyLoadTask notifyLoader = new NotifyLoadTask(this, notifyManager.getLocations());
        notifyLoader.setListener(new NotifyLoadTask.NotifyResultListener() {
            @Override
            public void onResult(String str) {
                super.onResult(str);
                loadingDialog.dismiss();
                loadingDialog = null;
                for (int i = 0; i < notifyManager.getLocations().size(); i++) {
                    Log.d(TAG, "(" + i + ") " + notifyManager.getLocations().get(i).toString());
                }

                // The manager thread is started only here, after loading, so it starts with the
                // loaded spot list.
                notifyManager.startThread();
            }
        });
        notifyLoader.execute();

        // GPS位置情報処理を受け取るBroadcastReceiverを登録
        IntentFilter locationFilter = new IntentFilter();
        // The action string has to match the one the sender broadcasts with; if they differ, no
        // location updates arrive.
        locationFilter.addAction("jp.or.lorvonia.gifu.snowremovesupport_intentLocationChanged");
        locationChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "in locationChangedReceiver");

                // The broadcast has to carry location, gps_tracked, gps_trackdate and
                // gpsicon_change_cnt; the casts to long and int unbox, so a missing value throws
                // NullPointerException.
                Bundle bundle = intent.getExtras();
                Location geoLocation = (Location) bundle.get("location");
                String trackname = (String) bundle.get("gps_tracked");
                long trackdate = (long)bundle.get("gps_trackdate");
                int cnt = (int) bundle.get("gpsicon_change_cnt");
                latitude = geoLocation.getLatitude();
                longitude = geoLocation.getLongitude();

                // 取得できない部分は、すべて０が格納される
                accuracy = 0;
                altitude = 0;
                bearing = 0;
                speed = 0;
                // Parts missing from the fix stay 0 after the reset above; accuracy is truncated
                // to int, so 12.7 m becomes 12.
                if (geoLocation.hasAccuracy())
                    accuracy = (int)geoLocation.getAccuracy();
                if (geoLocation.hasAltitude()) {
                    altitude = (float)geoLocation.getAltitude();
                }
                if (geoLocation.hasBearing())
                    bearing = geoLocation.getBearing();
                if (geoLocation.hasSpeed())
                    speed = geoLocation.getSpeed();

                // デバッグログ
                Log.v(TAG, "latlon: "+latitude+","+longitude+" acc: "+accuracy+" alt: "+altitude+" bearing: "+bearing+" spd: "+speed+" GPS(u/c): "+gpsSatUsed+"/"+gpsSatCount);

                // gpsUpdateCount and gpsTrackedName are taken from the broadcast and then
                // overwritten below with UPDATE_COUNT_START and the receipt time, so only
                // gpsTrackDate keeps its broadcast value.
                gpsUpdateCount = cnt;
                gpsTrackedName = trackname;
                gpsTrackDate = trackdate;
                // 状態表示を更新
                TextView gpsStatus = (TextView)findViewById(R.id.tvStatusInfo);
                // speed > stoppedThreshold picks moving, otherwise stopped: with the default 1.0,
                // a speed of 0.8 or exactly 1.0 shows stopped and 1.2 shows moving.
                gpsStatus.setText(getString(speed > stoppedThreshold ? R.string.gps_status_move : R.string.gps_status_stop));
                gpsTrackedName = SrsUtil.getCurrentDateTime();
                gpsUpdateCount = UPDATE_COUNT_START;
            }
        };
        // Each receiver registered here is unregistered in onDestroy through the field that holds
        // it.
        registerReceiver(locationChangedReceiver, locationFilter);

        // GPS衛星数処理を受け取るBroadcastReceiverを登録
        IntentFilter gpsStatusFilter = new IntentFilter();
        gpsStatusFilter.addAction("jp.or.lorvonia.gifu.snowremovesupport_gpsStatusChanged");
        gpsStatusChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both counts default to 0 when the extras are missing; the next saveTrackPoint or
                // state change writes them into a track row.
                gpsSatCount = intent.getIntExtra("gps_satcnt", 0);
                gpsSatUsed = intent.getIntExtra("gps_satuse", 0);
            }
        };
        registerReceiver(gpsStatusChangedReceiver, gpsStatusFilter);

        // GPS状態表示処理を受け取るBroadcastReceiverを登録
        IntentFilter gpsUpdateFilter = new IntentFilter();
        gpsUpdateFilter.addAction("jp.or.lorvonia.gifu.snowremovesupport_gpsStatusUpdate");
        gpsStatusUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The icon comes from appState.gpsState, not from the intent's extras.
                int statusImageId = R.drawable.gps_not_measured;
                ImageView gpsImage = (ImageView)findViewById(R.id.ivGpsStat);
                // The normal panel is restored first on every update, so any state other than 3
                // clears an earlier error view.
                showGpsPanel();
                // gpsState selects the icon: 3 is the error icon, 2 low accuracy, 1 high
                // accuracy, and anything else not measured.
                switch (appState.gpsState) {
                    case 3:
                        statusImageId = R.drawable.gps_error;

                        showGpsErrorView();
                        break;
                    case 2:
                        statusImageId = R.drawable.gps_accuracy_low;
                        break;
                    case 1:
                        statusImageId = R.drawable.gps_accuracy_high;
                        break;
                    default:
                        statusImageId = R.drawable.gps_not_measured;
                }
                gpsImage.setImageResource(statusImageId);
            }
        };
        registerReceiver(gpsStatusUpdateReceiver, gpsUpdateFilter);

        logger.logAction(SnowRemoveActivity.this, "作業中画面起動【registerReceiver】");

        // ボタンホームキー監視用
        mHomeButtonReceiver = new HomeButtonReceiver();
        IntentFilter homeButtonFilter = new IntentFilter();
        // ACTION_CLOSE_SYSTEM_DIALOGS is the action that HomeButtonReceiver listens for.
        homeButtonFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeButtonReceiver, homeButtonFilter);

    }
    private HomeButtonReceiver mHomeButtonReceiver;

    /**
     * Returns true only when a fix exists and the broadcast's gps_trackdate is later than the
     * millis saved by the last saveTrackPoint, e.g. 5000 against 4000; equal values count as not
     * moved.
     */
    public boolean checkLocation() {

        if (latitude == 0 || longitude == 0) {
            // 位置情報が未取得のとき
            return false;
        }
        Log.d(TAG, "checkLocation1"
                + "   gps_trackdate:" + gpsTrackDate
                + " lastSensorData.trackdate:" + lastSensorData.trackdate);

        return gpsTrackDate > lastSensorData.trackdate;
    }

    /**
     * GPS状態を取得します。
     * @param state
     */
    @Override
    public void onGpsStatusChanged(int state) {
        // Only the satellite-status event is handled; start, stop and first-fix events do nothing.
        switch(state)
        {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Both counts are zeroed before counting, so they stay 0 when locationManager is
                // null or the status call throws.
                gpsSatUsed = gpsSatCount = 0;
                if (locationManager != null) {
                    try {
                        // Each listed satellite adds one to gpsSatCount, and those used in the fix
                        // also add one to gpsSatUsed; 9 visible with 6 used gives 9 and 6.
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        Iterable<GpsSatellite> satelliteList = gpsStatus.getSatellites();
                        if (satelliteList != null) {
                            for (GpsSatellite info : satelliteList) {
                                gpsSatCount++;
                                if (info.usedInFix()) {
                                    gpsSatUsed++;
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        logger.logError(this, "onGpsStatusChanged", 0, e.toString());
                    }
                }
                break;
        }
    }

    /**
     * activity終了時の処理です。
     *
     */
    @Override
    protected void onDestroy() {

        Log.v(TAG, "onDestroy()");
        // Threads and sound are released before the operation check, so nothing keeps playing or
        // posting while the state is reset.
        releaseResources();

        // 帰還前に終了した場合
        if (appState.getOperationType() != 0) {
            // FATALログ書き込み
            logger.logError(this, "作業中画面終了", 0, "帰還前に作業中画面が終了されました。");
            // A non-zero operation type here means the screen closed without the return flow,
            // which sets it to 0; this is logged as fatal and the type is reset to 0.
            SrsUtil.writeLog(TAG, "帰還前に作業中画面が終了されました。", 3);
            appState.startOperation(0, this);
        }

        try {
            // All four unregister calls share one try, so an exception from one skips those after
            // it; the exception is logged and super.onDestroy still runs.
            if (locationChangedReceiver != null) {
                unregisterReceiver(locationChangedReceiver);
                Log.v(TAG, "onDestroy unregisterReceiver(locationChangedReceiver) OK");
            }
            if (gpsStatusChangedReceiver != null) {
                unregisterReceiver(gpsStatusChangedReceiver);
                Log.v(TAG, "onDestroy unregisterReceiver(gpsStatusChangedReceiver) OK");
            }
            if (gpsStatusUpdateReceiver != null) {
                unregisterReceiver(gpsStatusUpdateReceiver);
                Log.v(TAG, "onDestroy unregisterReceiver(gpsStatusUpdateReceiver) OK");
            }
            if (mHomeButtonReceiver != null) {
                unregisterReceiver(mHomeButtonReceiver);
                Log.v(TAG, "onDestroy unregisterReceiver(mHomeButtonReceive) OK");
            }
            logger.logAction(SnowRemoveActivity.this, "作業中画面終了 【unregisterReceiver】");
        } catch (Exception ee) {
            logger.logError(this, "作業中画面終了", 0, ee.toString());
            Log.e("SnowRemoveActivity:", "" + ee);
        }

        super.onDestroy();
    }

    // ファイル関係
    private String currentPhotoPath = null;

    // ダイアログ関係
    private ProgressDialog savingDialog;
    /**
     * Shown while NotifyLoadTask loads spots; dropped when loading finishes or when a photo result
     * arrives.
     */
    private ProgressDialog loadingDialog;

    /**
     * カメラアプリおよび作業送信画面からの結果を処理します。
     *
     * @param requestCode リクエストコード（1:写真撮影 10:作業送信画面）
     * @param resultCode 結果コード
     * @param data 結果の引数情報
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is the request used for WorkSendActivity when the work had no track rows;
        // CLEAR_TOP brings the top screen forward and removes any activities above it, and this
        // screen finishes.
        if (requestCode == 10) {
            // トップ画面遷移
            Intent intent = new Intent(SnowRemoveActivity.this, TopActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        // 捨て写真(キャンセル時に出来る、直前まで写真を取っていた空ファイル)
        File tmpFile = null;
        // There are three cases: a successful shot with a known URI is saved; a cancelled shot
        // deletes its empty file; everything else, including an OK result with no photoUri and any
        // request code other than 1 and 10, shows an error toast.
        if (requestCode == 1 && resultCode == RESULT_OK && photoUri != null) {
            Log.v("SnowRemoveActivity", "onActivityResult() currentPhotoPath: " + currentPhotoPath);
            logger.logAction(SnowRemoveActivity.this, "カメラアプリ終了");
            SrsUtil.writeLog(TAG, "カメラアプリ終了　画像保存", 2);

            // Any loading dialog still showing is dismissed and dropped before the saving dialog
            // appears.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;

            savingDialog = new ProgressDialog(this);
            savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            savingDialog.setMessage("画像保存中");
            savingDialog.setCancelable(false);
            savingDialog.show();

            // The file is registered in MediaStore by its absolute path so that it shows up in the
            // gallery.
            ContentValues newValues = new ContentValues();
            newValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            newValues.put(MediaStore.Images.Media.DATA, currentPhotoPath);

            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    newValues);

            SrsUtil.writeLog(TAG, "ギャラリーに画像を登録しました。" + currentPhotoPath, 1);

            // SaveImageTask reads the shot through photoUri; the listener gets the image bytes and
            // reads the saved file's path from task.savedPath.
            SaveImageTask task = new SaveImageTask(SnowRemoveActivity.this, photoUri, false);
            task.setListener(new SaveImageTask.SaveResultListener() {
                @Override
                public void onResult(byte[] buffer) {
                    super.onResult(buffer);
                    // A null buffer means saving failed: a toast is shown, the dialog is closed,
                    // and nothing is written to the DB or tagged.
                    if (buffer == null) {
                        Toast.makeText(SnowRemoveActivity.this, "写真の保存に失敗しました。", Toast.LENGTH_SHORT).show();
                        if (savingDialog != null && savingDialog.isShowing()) {
                            savingDialog.dismiss();
                        }
                        savingDialog = null;
                        return;
                    }

                    // Both EXIF writers run on savedPath with the current position; a failure is
                    // only logged, and the photo is still stored in the DB.
                    try {
                        // 位置情報をEXIFに書き込む
                        writeExifGps(task.savedPath, latitude, longitude);
                        writeExifLocation(task.savedPath);
                    } catch (Exception e) {
                        SrsUtil.logException(TAG, e);
                    }

                    // The picture row stores the current time and position together with the image
                    // bytes.
                    String workDateTime = SrsUtil.getCurrentDateTime();
                    try (WorkDao workDao = new WorkDao(appState.workId)) {
                        // 作業DBに画像を登録
                        workDao.addPicture(workDateTime, latitude, longitude, buffer);
                    } catch (Exception e) {
                        SrsUtil.logException(TAG, e);
                    }

                    // 画像ファイル名をタグ付けする（作業終了時に不要画像を削除するため）
                    appState.tags.add(task.savedPath);

                    // This cleanup runs even when the EXIF or DB step failed, since those failures
                    // are caught above.
                    if (savingDialog != null && savingDialog.isShowing()) {
                        savingDialog.dismiss();
                    }
                    savingDialog = null;
                    currentPhotoPath = null;
                    logger.logError(SnowRemoveActivity.this, "写真保存", 1, "写真を保存しました。[" + task.savedPath + "]");
                }
            });
            task.execute();
        } else if (requestCode == 1 && resultCode != RESULT_OK) {
            // 捨て写真ファイル削除(サイズゼロ)
            if (currentPhotoPath != null) {
                // After a cancel, the temp file from createImageFile may be left empty; only a
                // zero-length file is deleted, so a file the camera did write is kept.
                tmpFile = new File(currentPhotoPath);
                if (tmpFile.exists() && tmpFile.length() == 0) {
                    tmpFile.delete();
                }
                currentPhotoPath = null;
            }
        } else {
            // A null photoUri means file creation failed before the camera started; any other case
            // here is reported as an unexpected error.
            String errMessage = photoUri == null ? "写真の保存に失敗しました。":"予期せぬエラーが発生しました。";
            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
            SrsUtil.writeLog(TAG, errMessage, 4);
            logger.logError(this, "写真保存", 0, errMessage);
        }
    }

    /**
     * 画像選択ボタン押下時にWorkPicturesActivity画面に遷移します
     * @param view View
     */
    public void onClickActionSelectPhoto(View view) {
        SrsUtil.writeLog(TAG, "画像選択", 2);
        logger.logAction(SnowRemoveActivity.this, "画像選択");
        Intent intent = new Intent(SnowRemoveActivity.this, WorkPicturesActivity.class);
        // WorkPicturesActivity gets the work DB path as the dbpath extra; if the DAO cannot be
        // opened, nothing is started and the error is only logged.
        try (WorkDao workDao = new WorkDao(appState.workId)) {
            intent.putExtra("dbpath", workDao.getDatabasePath());
            startActivity(intent);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            SrsUtil.logException(TAG, e);
        }
    }

    /**
     * 写真を撮るボタン押下時にカメラアプリを起動します
     * @param view 画面View
     */
    public void onClickActionTakePhoto(View view) {
        // When a permission is missing, this tap ends with a toast after the request dialog is
        // raised; the camera starts on a later tap once all are granted.
        if (!checkCameraPermissions()) {
            Toast.makeText(this, "please Allow Camera for this app", Toast.LENGTH_SHORT).show();
            return;
        }
        // Exceptions that escape dispatchTakePictureIntent, such as from starting the camera
        // activity, show a toast and are logged.
        try {
            logger.logAction(SnowRemoveActivity.this, "カメラアプリ起動");
            dispatchTakePictureIntent();
        } catch (Exception e) {
            Toast.makeText(this, "カメラの起動に失敗しました。", Toast.LENGTH_SHORT).show();
            SrsUtil.logException(TAG, e);
            logger.logError(this, "カメラの起動に失敗しました。", 0, e.toString());
        }
    }

    /**
     * 帰還ボタン押下時にWorkSendActivityに画面遷移します。
     * WorkSendActivityからの結果は、onActivityResultメソッドで取得します。
     */
    public void onClickBtReturnBase(View view) {
        // 帰還してよいかのコンファーム
        new AlertDialog.Builder(this)
                .setTitle(R.string.returned_confirm_title)
                .setMessage(R.string.returned_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // Runs only after the user confirms. The order is: stop threads and sound,
                    // save the last fix, notify the server, close the records, delete tagged
                    // photos, then pick the next screen.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 作業DBに操作停止。位置情報を記録
                        logger.logAction(SnowRemoveActivity.this, "帰還");
                        // スレッドの停止
                        releaseResources();
                        // The final fix is stored with the current time because an empty date is
                        // passed, unless either coordinate is 0.
                        if (latitude != 0 && longitude != 0) {
                            saveTrackPoint("", false);
                        }

                        // One timestamp is shared by the API notice, the repository field, the
                        // work row and the state history, so all of them record the same return
                        // time.
                        String returnedTime = SrsUtil.getCurrentDateTime();
                        SrsUtil.writeLog(TAG, "帰還しました。帰還日時：" + returnedTime, 2);

                        // 帰還通知APIにリクエストを送信
                        sendReturnNotice(returnedTime);

                        // sendReturnNotice returns before the server answers, so these writes
                        // happen whatever the notice's outcome.
                        dataStore = appState.getRepository();
                        dataStore.setReturnedField(appState.workId, returnedTime);

                        // startOperation(0) sits between updateReturned and closing the state
                        // history; if updateReturned throws, neither later call runs and the error
                        // is only logged.
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            // 帰還時刻を作業DBに保存
                            workDao.updateReturned(appState.workId, returnedTime);
                            // 作業の状態をトップ画面に設定
                            appState.startOperation(0, SnowRemoveActivity.this);
                            // 作業履歴に帰還時刻を保存
                            workDao.updateWorkStateHistoryEnded(returnedTime);

                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        // 通常作業時にタグ付けしたファイル（不要な画像ファイル）を削除します。
                        for (String path : appState.tags) {
                            // Each path tagged when a photo was stored in the DB is deleted from
                            // disk; paths already gone are skipped.
                            File tmpFile = new File(path);
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        }
                        // A new empty list replaces the old one, so paths from this work do not
                        // carry over.
                        appState.tags = new ArrayList<>();

                        // The DB path stays null if the DAO cannot be opened, and is passed on as
                        // it is.
                        String work_db_path = null;
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            work_db_path = workDao.getDatabasePath();
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        // The count stays 0 if the query fails, which leads to the unsendable
                        // branch.
                        long count = 0;

                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            count = workDao.getCountWorkTracks();
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        // 位置情報が無い場合は、情報の送信は出来ない
                        if (count > 0) {
                            // With at least one track row, WorkSendActivity opens with sendable
                            // true and this activity is not finished here.
                            Intent intent = new Intent(SnowRemoveActivity.this, WorkSendActivity.class);
                            intent.putExtra("workId", appState.workId);
                            intent.putExtra("mode", 2);
                            intent.putExtra("dbpath", work_db_path);
                            intent.putExtra("sendable", true);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        } else {
                            // With no track rows, it opens with sendable false under request code
                            // 10, and this activity finishes right away.
                            Intent intent = new Intent(SnowRemoveActivity.this, WorkSendActivity.class);
                            intent.putExtra("workId", appState.workId);
                            intent.putExtra("mode", 2);
                            intent.putExtra("dbpath", work_db_path);
                            intent.putExtra("sendable", false);
                            startActivityForResult(intent, 10);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        SrsUtil.writeLog(TAG, "作業送信画面に遷移します。", 2);

                        // The session records this class as targetClass.
                        AppSession.getInstance().targetClass = getClass();
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 注意喚起ダイアログを閉じ、注意喚起音を停止します。
     */
    public void onClickNotifyDialog(View view) {
        // どの位置情報をクリックされたかを取得
        MapSpot geoLocation = notifyManager.getLocations().get(notifyPosition);

        // 自動的に有効に戻す
        if (geoLocation != null) {
            // The tapped spot is marked enabled again; a null entry is skipped.
            geoLocation.enabled = true;
        }

        stopSE();
        // The dialog is hidden after the sound is stopped. This also resets notifyPosition and
        // clears the alerted spot id.
        hideNotifyDialog();
    }

    /**
     * 休止中の「保全作業へ」ボタンの操作です。保全作業中の表示に切り替えます。
     * @param view
     */
    public void onClickllrestBtStopAction(View view) {
        // 「停止」の旨
        new AlertDialog.Builder(this)
                .setTitle(R.string.maitenance_confirm_title)
                .setMessage(R.string.maitenance_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // After confirmation, the state becomes 2, maintenance by the button labels.
                    // startOperation has to run before insertWorkStateHistory so that the new
                    // history row records getOperationType's new value.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SrsUtil.writeLog(TAG, "保全作業開始", 2);
                        logger.logAction(SnowRemoveActivity.this, "保全作業開始（from REST）");
                        // 作業の状態を保全作業に設定
                        appState.startOperation(2, SnowRemoveActivity.this);

                        // 作業の位置情報も追加する
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            // 作業履歴：現在の状態を終了し、新しい状態を保存
                            String trackDateTime = SrsUtil.getCurrentDateTime();
                            // The open history row is closed and the new one opened at the same
                            // time, so the two periods meet without a gap.
                            workDao.updateWorkStateHistoryEnded(trackDateTime);
                            workDao.insertWorkStateHistory(appState.getOperationType(), trackDateTime);
                            // The track row carries a null spot id and is written without
                            // saveTrackPoint's zero-coordinate check, so a switch before the first
                            // fix stores 0, 0.
                            workDao.addLocation(trackDateTime, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, null);
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        // Only the size of the new state's label is set here; its text is not
                        // changed.
                        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowStop);
                        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

                        // 保全作業中に押すボタンを再開にする
                        workActionButton = (Button) findViewById(R.id.llStop_btWorkAction);
                        // The return button's label is built from the session's current label,
                        // giving 通常の除雪作業に戻る when that label is 除雪.
                        workActionButton.setText("通常の" + appState.getCurrentLabel() + "作業に戻る");

                        LinearLayout lv = (LinearLayout) findViewById(R.id.llSnowRemoveBody);
                        LinearLayout nowWork = (LinearLayout) findViewById(R.id.llNowStatusWork);
                        LinearLayout nowStop = (LinearLayout) findViewById(R.id.llNowStatusStop);
                        LinearLayout nowRest = (LinearLayout) findViewById(R.id.llNowStatusRest);
                        LinearLayout llWork = (LinearLayout) findViewById(R.id.llWork);
                        LinearLayout llStop = (LinearLayout) findViewById(R.id.llStop);
                        LinearLayout llRest = (LinearLayout) findViewById(R.id.llRest);

                        // Exactly one of the three status headers and one of the three button
                        // panels is made visible; the others use GONE, so they take no space.
                        nowWork.setVisibility(View.GONE);
                        nowStop.setVisibility(View.VISIBLE);
                        nowRest.setVisibility(View.GONE);
                        // Each state has its own background tint, and the handlers that reach the
                        // same state from different panels set the same color.
                        lv.setBackgroundColor(Color.argb(255
                                ,252
                                ,229
                                ,214));
                        llWork.setVisibility(View.GONE);
                        llStop.setVisibility(View.VISIBLE);
                        llRest.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 休止中の「通常作業へ」ボタンの操作です。作業中の表示に切り替えます。
     * @param view
     */
    public void onClickllrestBtWorkAction(View view) {
        // 「停止」の旨
        new AlertDialog.Builder(this)
                .setTitle(R.string.re_action_confirm_title)
                .setMessage(R.string.re_action_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // The same sequence as the other state handlers, with state 1, normal work,
                    // reached from the rest panel.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SrsUtil.writeLog(TAG, "作業開始", 2);
                        logger.logAction(SnowRemoveActivity.this, "通常除雪作業再開（from REST）");
                        // 作業の状態を作業に設定
                        appState.startOperation(1, SnowRemoveActivity.this);

                        // 作業の位置情報も追加する
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            String trackDateTime = SrsUtil.getCurrentDateTime();
                            // 作業履歴：現在の状態を終了し、新しい状態を保存
                            workDao.updateWorkStateHistoryEnded(trackDateTime);
                            // The new history row is inserted after startOperation, so it carries
                            // state 1.
                            workDao.insertWorkStateHistory(appState.getOperationType(), trackDateTime);
                            workDao.addLocation(trackDateTime, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, null);
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        // Unlike the maintenance and rest switches, no button label is changed
                        // when returning to normal work.
                        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowWork);
                        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

                        LinearLayout lv = (LinearLayout) findViewById(R.id.llSnowRemoveBody);
                        LinearLayout nowWork = (LinearLayout) findViewById(R.id.llNowStatusWork);
                        LinearLayout nowStop = (LinearLayout) findViewById(R.id.llNowStatusStop);
                        LinearLayout nowRest = (LinearLayout) findViewById(R.id.llNowStatusRest);
                        LinearLayout llWork = (LinearLayout) findViewById(R.id.llWork);
                        LinearLayout llStop = (LinearLayout) findViewById(R.id.llStop);
                        LinearLayout llRest = (LinearLayout) findViewById(R.id.llRest);

                        // This layout matches the one onClickllstopBtWorkAction sets, so normal
                        // work looks the same whichever state it came from.
                        nowWork.setVisibility(View.VISIBLE);
                        nowStop.setVisibility(View.GONE);
                        nowRest.setVisibility(View.GONE);
                        lv.setBackgroundColor(Color.argb(255
                                ,227
                                ,241
                                ,216));
                        llWork.setVisibility(View.VISIBLE);
                        llStop.setVisibility(View.GONE);
                        llRest.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 保全作業中の「休止へ」ボタンの操作です。休止中の表示に切り替えます。
     * @param view
     */
    public void onClickllstopBtRestAction(View view) {
        // 「停止」の旨
        new AlertDialog.Builder(this)
                .setTitle(R.string.rest_confirm_title)
                .setMessage(R.string.rest_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // State 3, rest, reached from the maintenance panel; the rest button on the
                    // work panel runs the same steps.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SrsUtil.writeLog(TAG, "休止開始", 2);
                        logger.logAction(SnowRemoveActivity.this, "作業休止（from STOP）");
                        // 作業の状態を休止に設定
                        appState.startOperation(3, SnowRemoveActivity.this);

                        // 作業の位置情報も追加する
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            String trackDateTime = SrsUtil.getCurrentDateTime();
                            // 作業履歴：現在の状態を終了し、新しい状態を保存
                            workDao.updateWorkStateHistoryEnded(trackDateTime);
                            // As in the other handlers, the new history row is inserted after
                            // startOperation so it carries state 3.
                            workDao.insertWorkStateHistory(appState.getOperationType(), trackDateTime);
                            workDao.addLocation(trackDateTime, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, null);
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        // The rest panel's button is relabelled so that it reads as a return to
                        // normal work.
                        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowRest);
                        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

                        // 休止作業中に押すボタンを再開にする
                        workActionButton = (Button) findViewById(R.id.llRest_btWorkAction);
                        workActionButton.setText("通常の" + appState.getCurrentLabel() + "作業に戻る");

                        LinearLayout lv = (LinearLayout) findViewById(R.id.llSnowRemoveBody);
                        LinearLayout nowWork = (LinearLayout) findViewById(R.id.llNowStatusWork);
                        LinearLayout nowStop = (LinearLayout) findViewById(R.id.llNowStatusStop);
                        LinearLayout nowRest = (LinearLayout) findViewById(R.id.llNowStatusRest);
                        LinearLayout llWork = (LinearLayout) findViewById(R.id.llWork);
                        LinearLayout llStop = (LinearLayout) findViewById(R.id.llStop);
                        LinearLayout llRest = (LinearLayout) findViewById(R.id.llRest);

                        nowWork.setVisibility(View.GONE);
                        nowStop.setVisibility(View.GONE);
                        nowRest.setVisibility(View.VISIBLE);
                        lv.setBackgroundColor(Color.argb(255
                                ,219
                                ,226
                                ,246));
                        llWork.setVisibility(View.GONE);
                        llStop.setVisibility(View.GONE);
                        llRest.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 保全作業中の「通常作業へ」ボタンの操作です。作業中の表示に切り替えます。
     * @param view
     */
    public void onClickllstopBtWorkAction(View view) {
        // 「停止」の旨
        new AlertDialog.Builder(this)
                .setTitle(R.string.re_action_confirm_title)
                .setMessage(R.string.re_action_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // State 1 again, reached from the maintenance panel; the effect matches
                    // onClickllrestBtWorkAction.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SrsUtil.writeLog(TAG, "作業開始", 2);
                        logger.logAction(SnowRemoveActivity.this, "作業再開（from STOP）");
                        // 作業の状態を作業に設定
                        appState.startOperation(1, SnowRemoveActivity.this);

                        // 作業の位置情報も追加する
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            // 作業履歴：現在の状態を終了し、新しい状態を保存
                            String trackDateTime = SrsUtil.getCurrentDateTime();
                            workDao.updateWorkStateHistoryEnded(trackDateTime);
                            // The new row records state 1 because startOperation ran above.
                            workDao.insertWorkStateHistory(appState.getOperationType(), trackDateTime);
                            workDao.addLocation(trackDateTime, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, null);
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowWork);
                        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

                        LinearLayout lv = (LinearLayout) findViewById(R.id.llSnowRemoveBody);
                        LinearLayout nowWork = (LinearLayout) findViewById(R.id.llNowStatusWork);
                        LinearLayout nowStop = (LinearLayout) findViewById(R.id.llNowStatusStop);
                        LinearLayout nowRest = (LinearLayout) findViewById(R.id.llNowStatusRest);
                        LinearLayout llWork = (LinearLayout) findViewById(R.id.llWork);
                        LinearLayout llStop = (LinearLayout) findViewById(R.id.llStop);
                        LinearLayout llRest = (LinearLayout) findViewById(R.id.llRest);

                        nowWork.setVisibility(View.VISIBLE);
                        nowStop.setVisibility(View.GONE);
                        nowRest.setVisibility(View.GONE);
                        lv.setBackgroundColor(Color.argb(255
                                ,227
                                ,241
                                ,216));
                        llWork.setVisibility(View.VISIBLE);
                        llStop.setVisibility(View.GONE);
                        llRest.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 作業中の画面にて、「休止へ」ボタンを押下した時の操作です。休止中の表示に切り替えます。
     * @param view
     */
    public void onClickllworkBtRestAction(View view) {
        // 「休憩」の旨
        new AlertDialog.Builder(this)
                .setTitle(R.string.rest_confirm_title)
                .setMessage(R.string.rest_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // State 3, reached from the normal-work panel; the steps match
                    // onClickllstopBtRestAction.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SrsUtil.writeLog(TAG, "休止開始", 2);
                        logger.logAction(SnowRemoveActivity.this, "作業休止（from WORK）");
                        // 作業の状態を休止に設定
                        appState.startOperation(3, SnowRemoveActivity.this);

                        // 作業の位置情報も追加する
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            String trackDateTime = SrsUtil.getCurrentDateTime();
                            // 作業履歴：現在の状態を終了し、新しい状態を保存
                            workDao.updateWorkStateHistoryEnded(trackDateTime);
                            // The new row records state 3 because startOperation ran above.
                            workDao.insertWorkStateHistory(appState.getOperationType(), trackDateTime);
                            workDao.addLocation(trackDateTime, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, null);
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowRest);
                        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

                        // 休止中に押すボタンを再開にする
                        workActionButton = (Button) findViewById(R.id.llRest_btWorkAction);
                        workActionButton.setText("通常の" + appState.getCurrentLabel() + "作業に戻る");

                        LinearLayout lv = (LinearLayout) findViewById(R.id.llSnowRemoveBody);
                        LinearLayout nowWork = (LinearLayout) findViewById(R.id.llNowStatusWork);
                        LinearLayout nowStop = (LinearLayout) findViewById(R.id.llNowStatusStop);
                        LinearLayout nowRest = (LinearLayout) findViewById(R.id.llNowStatusRest);
                        LinearLayout llWork = (LinearLayout) findViewById(R.id.llWork);
                        LinearLayout llStop = (LinearLayout) findViewById(R.id.llStop);
                        LinearLayout llRest = (LinearLayout) findViewById(R.id.llRest);

                        nowWork.setVisibility(View.GONE);
                        nowStop.setVisibility(View.GONE);
                        nowRest.setVisibility(View.VISIBLE);
                        lv.setBackgroundColor(Color.argb(255
                                ,219
                                ,226
                                ,246));
                        llWork.setVisibility(View.GONE);
                        llStop.setVisibility(View.GONE);
                        llRest.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 作業中画面にて、「保全作業へ」ボタンを押下した時の操作です。
     * @param view
     */
    public void onClickllworkBtStopAction(View view) {
        // 「停止」の旨
        new AlertDialog.Builder(this)
                .setTitle(R.string.maitenance_confirm_title)
                .setMessage(R.string.maitenance_confirm_message)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    // State 2, reached from the normal-work panel; the maintenance panel's own
                    // button is relabelled here.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SrsUtil.writeLog(TAG, "保全作業開始", 2);
                        logger.logAction(SnowRemoveActivity.this, "保全作業開始（from WORK）");
                        // 作業の状態を保全作業に設定
                        appState.startOperation(2, SnowRemoveActivity.this);

                        // 作業の位置情報も追加する
                        try (WorkDao workDao = new WorkDao(appState.workId)) {
                            String trackDateTime = SrsUtil.getCurrentDateTime();
                            // 作業履歴：現在の状態を終了し、新しい状態を保存
                            workDao.updateWorkStateHistoryEnded(trackDateTime);
                            // The new row records state 2 because startOperation ran above.
                            workDao.insertWorkStateHistory(appState.getOperationType(), trackDateTime);
                            workDao.addLocation(trackDateTime, latitude, longitude, altitude, accuracy, speed, bearing, gpsSatUsed, null);
                        } catch (Exception e) {
                            SrsUtil.logException(TAG, e);
                        }

                        nowStatusText = (TextView)findViewById(R.id.tvStatusInfoNowStop);
                        nowStatusText.setTextSize(baseTextSize * SrsUtil.getStoneScale(getApplicationContext()));

                        // 保全作業中に押すボタンを再開にする
                        workActionButton = (Button) findViewById(R.id.llStop_btWorkAction);
                        workActionButton.setText("通常の" + appState.getCurrentLabel() + "作業に戻る");

                        LinearLayout lv = (LinearLayout) findViewById(R.id.llSnowRemoveBody);
                        LinearLayout nowWork = (LinearLayout) findViewById(R.id.llNowStatusWork);
                        LinearLayout nowStop = (LinearLayout) findViewById(R.id.llNowStatusStop);
                        LinearLayout nowRest = (LinearLayout) findViewById(R.id.llNowStatusRest);
                        LinearLayout llWork = (LinearLayout) findViewById(R.id.llWork);
                        LinearLayout llStop = (LinearLayout) findViewById(R.id.llStop);
                        LinearLayout llRest = (LinearLayout) findViewById(R.id.llRest);

                        // The visibility here matches onClickllrestBtStopAction, so maintenance
                        // looks the same whichever state it came from.
                        nowWork.setVisibility(View.GONE);
                        nowStop.setVisibility(View.VISIBLE);
                        nowRest.setVisibility(View.GONE);
                        lv.setBackgroundColor(Color.argb(255
                                ,252
                                ,229
                                ,214));
                        llWork.setVisibility(View.GONE);
                        llStop.setVisibility(View.VISIBLE);
                        llRest.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();
    }
}
