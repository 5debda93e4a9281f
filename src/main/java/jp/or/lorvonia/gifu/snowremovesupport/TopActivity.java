/*
 * Runs the top screen of the snow-removal app. onCreate opens the master database, starts
 * GPSService and registers three broadcast receivers, which copy location, satellite counts and
 * the GPS icon state into fields and views. The chosen worker, remover and work class are kept in
 * shared preferences and in the AppSession singleton, and the screen reads them back each time it
 * is created. Tapping dispatch checks the worker and remover, creates a work record and posts a
 * dispatch notice. onResume checks the stored token, signs in again when it has expired, and then
 * resends return notices for works the repository still lists as not returned.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.session.AppSession;

import app.db.CarLookup;
import app.db.WorkDao;
import app.db.WorkDbHelper;

import logging.ActivityLogger;

import app.model.KeyValue;
import app.model.RemoverInfo;
import model.TrackingRecord;
import app.model.Work;

import app.util.JsonParser;
import app.util.KeyStoreManager;
import app.util.SrsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.or.lorvonia.gifu.snowremovesupport.service.GPSService;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * トップ画面
 */
public class TopActivity extends Activity {

    /**
     * Process-wide state shared with other screens. The master database, the chosen worker and
     * remover, workClassCode, workId, accessToken and the repository that records which API
     * notices were sent all live here.
     */
    private AppSession session;
    private ActivityLogger logger;
    /**
     * Encrypts the access token before it is saved to preferences, and decrypts the stored user
     * name and password in onResume.
     */
    private KeyStoreManager keyStoreManager;

    /**
     * onCreate reads both ids back from preferences after handling the intent, so they hold the
     * saved choice: -1 and the empty string mean nothing is chosen. They are handed to the
     * selection screens.
     */
    private String removerId;
    private int workerId;

    /**
     * The location and GPS status receivers write these on each broadcast. onClickActionNow reads
     * accuracy, where 0 means the last fix had no accuracy or no fix has arrived yet.
     */
    public double latitude = 0;
    public double longitude = 0;
    public int accuracy = 0;
    public float altitude = 0;
    public float bearing = 0;
    public float speed = 0;
    public String trackDate;
    public long lastTrackTime;
    public int satelliteCount = 0;
    public int usedSatelliteCount = 0;
    /**
     * Set once in onCreate from preferences. accuracyThreshold is the limit that onClickActionNow
     * compares accuracy against, in the same unit.
     */
    public long trackIntervalMs = 0;
    public int accuracyThreshold = 0;
    public TrackingRecord locationInfo = new TrackingRecord();
    private int trackCount = 0;

    private Display display;
    private Point screenSize;
    private int screenWidth;
    private int screenHeight;

    /**
     * Kept in fields so that onDestroy can unregister the same instances that onCreate registered.
     */
    private BroadcastReceiver locationReceiver;
    private BroadcastReceiver gpsStatusReceiver;
    private BroadcastReceiver gpsUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AppSession.getInstance();
        logger = ActivityLogger.getInstance();
        keyStoreManager = KeyStoreManager.getInstance(this);
        try {
            // The session keeps the master database for the whole process, so it is built here
            // only when missing. Either way it is opened before the current user, the removers and
            // the settings are loaded from it.
            if (session.getMasterDatabase() == null) {
                String masterDbPath = AppSession.getAppDirectory() + "/master.db3";
                session.initMasterDatabase(masterDbPath);
            }
            session.getMasterDatabase().open();
            session.loadCurrentUser();
            session.loadRemovers();
            session.loadSettings();
        } catch (Exception e) {
            // A failure is logged and shown as a toast, but onCreate still goes on to start the
            // GPS service and build the screen.
            logger.logError(this, "onCreate", 0, e.toString());
            Log.e("TopActivity", getString(R.string.master_db_connect_failed) + e.toString());
            SrsUtil.writeLog("TopActivity", getString(R.string.master_db_connect_failed) + e.toString(), 4);
            Toast.makeText(this, getString(R.string.master_db_connect_failed), Toast.LENGTH_SHORT).show();
        }

        // GPSサービスの起動
        Intent gpsServiceIntent = new Intent(this.getApplication(), GPSService.class);
        // The service is started on every onCreate and stopped in onDestroy. With
        // startForegroundService, the service has to call startForeground soon after it starts.
        startForegroundService(gpsServiceIntent);
        Log.v("TopActivity", "TOP画面 GPSサービス開始【startForegroundService】");
        logger.logAction(this, "TOP画面 GPSサービス開始【startForegroundService】");
        setContentView(R.layout.activity_top);

        // getSize fills screenSize with the default display's width and height in pixels.
        display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth  = screenSize.x;
        screenHeight = screenSize.y;

        // The defaults apply only when a preference is missing: a threshold of 25 and an interval
        // of 1 second. The interval is stored in seconds, so a stored 3 gives 3 * 1000 = 3000 ms.
        accuracyThreshold = AppSession.getIntPref(this, "location_accuracy_threshold", 25);
        trackIntervalMs = AppSession.getIntPref(this, "location_interval_seconds", 1) * 1000;

        TextView tvStatusInfoNow = findViewById(R.id.tvStatusInfoNow);
        // Both font sizes are multiplied by SrsUtil.getStoneScale. With a factor of 1.5, the
        // status text becomes 36 * 1.5 = 54 sp and the cost text 20 * 1.5 = 30 sp.
        tvStatusInfoNow.setTextSize(36.0F * SrsUtil.getStoneScale(getApplicationContext()));
        TextView tvLavorCost = findViewById(R.id.tvLavorCost);
        tvLavorCost.setTextSize(20.0F * SrsUtil.getStoneScale(getApplicationContext()));

        Intent activityIntent = getIntent();
        // The mode extra says what the caller passed back: 3 brings a worker id and 1 brings a
        // remover id. Any other value, including the default 0, changes nothing. A worker id of -1
        // or an empty remover id is not saved, so the earlier choice stays in preferences.
        int transit = activityIntent.getIntExtra("mode", 0);
        if (transit == 3) {
            workerId = activityIntent.getIntExtra("workerId", -1);
            if (workerId != -1) {
                AppSession.putIntPref(this, "use_worker_id", workerId);
                session.workerId = workerId;
            }
        } else if (transit == 1) {
            removerId = activityIntent.getStringExtra("remover_id");
            if (!removerId.equals("")) {
                AppSession.putStringPref(this, "target_remover_id", removerId);
                session.removerId = removerId;
            }
        }
        // From here on both ids come from preferences, whatever the mode was. For example, mode 0
        // with a saved worker 5 still shows worker 5.
        workerId = AppSession.getIntPref(this, "use_worker_id", -1);
        removerId = AppSession.getStringPref(this, "target_remover_id", "");

        TextView tvUserName = findViewById(R.id.tvUserName);
        tvUserName.setText(session.getUserName());

        TextView tvBtnWorkerName = findViewById(R.id.tvWorkerName);
        // -1 means no worker has been chosen, so the name label is left blank.
        if (workerId == -1) {
            tvBtnWorkerName.setText("");
        } else {
            KeyValue worker = session.getWorker(workerId);
            tvBtnWorkerName.setText(worker.value);
        }

        RemoverInfo target = null;
        // An empty id, or an id that is not in the remover list, leaves the remover labels blank.
        if (!removerId.equals("")) {
            int targetRecordNumber = session.indexOfRemover(removerId);
            target = session.getRemover(targetRecordNumber);
        }
        if (target == null) {
            ((TextView) findViewById(R.id.tvRemoverCarNumber)).setText("");
            ((TextView) findViewById(R.id.tvRemoverTypeName1)).setText("");
            ((TextView) findViewById(R.id.tvRemoverTypeName2)).setText("");
        } else {
            ((TextView) findViewById(R.id.tvRemoverCarNumber)).setText(target.carNumber);
            ((TextView) findViewById(R.id.tvRemoverTypeName1)).setText(target.typeName1);
            ((TextView) findViewById(R.id.tvRemoverTypeName2)).setText(target.typeName2);
        }

        // Restores the last work class, defaulting to 1. updateWorkClassButtons writes it straight
        // back to preferences and highlights the matching button.
        session.workClassCode = AppSession.getIntPref(this, "work_class_code", 1);
        updateWorkClassButtons();

        // GPS受信イベントのレシーバー登録
        IntentFilter locationFilter = new IntentFilter();
        // Only a broadcast with exactly this action string reaches the receiver, so any sender has
        // to use the same text. The same holds for the other two receivers below.
        locationFilter.addAction("jp.or.lorvonia.gifu.snowremovesupport_intentLocationChanged");
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // The extras must carry a Location under location, and boxed numbers under
                // gps_trackdate and gpsicon_change_cnt. Casting them to long and int unboxes them,
                // so a missing value throws NullPointerException.
                Location location = (Location) extras.get("location");
                String trackedAt = (String) extras.get("gps_tracked");
                long trackedTime = (long) extras.get("gps_trackdate");
                int count = (int) extras.get("gpsicon_change_cnt");

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // Each optional value is set to 0 before the has-checks, so a fix without
                // accuracy, altitude, bearing or speed never keeps the previous fix's reading.
                // onClickActionNow then treats an accuracy of 0 as low accuracy.
                accuracy = 0;
                altitude = 0;
                bearing = 0;
                speed = 0;
                if (location.hasAccuracy()) {
                    accuracy = SrsUtil.getAccuracyMeters(location);
                }
                if (location.hasAltitude()) {
                    altitude = (float) location.getAltitude();
                }
                if (location.hasBearing()) {
                    bearing = location.getBearing();
                }
                if (location.hasSpeed()) {
                    speed = location.getSpeed();
                }
                trackCount = count;
                trackDate = trackedAt;
                lastTrackTime = trackedTime;
                trackDate = SrsUtil.getCurrentDateTime();
                lastTrackTime = System.currentTimeMillis();
                trackCount = 5;
            }
        };
        // The receiver stays registered until onDestroy unregisters it.
        this.registerReceiver(locationReceiver, locationFilter);

        // GPS状態更新イベントのレシーバー登録
        IntentFilter gpsStatusFilter = new IntentFilter();
        gpsStatusFilter.addAction("jp.or.lorvonia.gifu.snowremovesupport_gpsStatusChanged");
        gpsStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0 satellites.
                satelliteCount = intent.getIntExtra("gps_satcnt", 0);
                usedSatelliteCount = intent.getIntExtra("gps_satuse", 0);
            }
        };
        this.registerReceiver(gpsStatusReceiver, gpsStatusFilter);

        // GPSアイコン更新イベントのレシーバー登録
        IntentFilter gpsUpdateFilter = new IntentFilter();
        gpsUpdateFilter.addAction("jp.or.lorvonia.gifu.snowremovesupport_gpsStatusUpdate");
        gpsUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ImageView ivGpsStat = findViewById(R.id.ivGpsStat);
                // The icon follows session.gpsState rather than any extra in the broadcast. 1, 2
                // and 3 select their own images, and every other value shows "not measured".
                switch(session.gpsState) {
                    case 1:
                        ivGpsStat.setImageResource(R.drawable.gps_accuracy_high);
                        break;
                    case 2:
                        ivGpsStat.setImageResource(R.drawable.gps_accuracy_low);
                        break;
                    case 3:
                        ivGpsStat.setImageResource(R.drawable.gps_error);
                        break;
                    default:
                        ivGpsStat.setImageResource(R.drawable.gps_not_measured);
                        break;
                }
            }
        };
        this.registerReceiver(gpsUpdateReceiver, gpsUpdateFilter);

        // topDisplayed stays true while this screen exists, and onDestroy sets it back to false.
        // The search filter kept in the session is reset each time the screen is created.
        session.topDisplayed = true;
        session.resetSearchFilter(this);

    }

    ///// 出動通知APIを送信（成功時の処理もここに） /////
    private void sendDispatchNotice(final String dispatchTime) {
        // 送信用パラメータ
        String url = AppSession.buildApiUrl(this, AppConstants.DISPATCHED_WORKS_PATH);
        ////// URLとデータのPOST送信処理（okhttp3） //////
        FormBody body = null;
        // Builds and enqueues a POST of session.removerId and the dispatch time, with the access
        // token as a Bearer header, and returns at once. The reply is handled on an OkHttp
        // background thread, and only those callbacks mark session.workId as dispatched.
        try {
            body = new FormBody.Builder()
                    .add("remover", session.removerId)                // 機械ID
                    .add("dispatched", dispatchTime)    // 出動日時
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + session.accessToken)
                    .post(body)
                    .build();
            // Each call builds its own client with 10-second connect, write and read timeouts. A
            // server that stalls in any of these phases ends up in onFailure.
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(10000, TimeUnit.MILLISECONDS);
            builder.writeTimeout  (10000, TimeUnit.MILLISECONDS);
            builder.readTimeout   (10000, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            // Captured once, so that every log entry written in the callbacks carries the same
            // request text.
            final String requestBody = body.toString();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 送信失敗処理
                    if (String.valueOf(e.getMessage()).indexOf("HTTP 204") >= 0) {
                        Log.i("TopActivity","onFailure: HTTP 204");
                        SrsUtil.writeLog("TopActivity", "出動通知API：" + "岐阜県道路雪情報システム連携がFalseのため、通知されませんでした。", 2);
                        logger.logResult(dispatchTime, url, requestBody, AppConstants.HTTP_NO_CONTENT, "岐阜県道路雪情報システム連携がFalseのため、通知されませんでした。", "");
                        session.getRepository().addCallApiStatusesDispatched(session.workId); // 作業レコードを送信済みに
                    } else {
                        Log.e("TopActivity", "onFailure: " + e.toString());
                        SrsUtil.writeLog("TopActivity", e.toString(), 4);
                        logger.logResult(dispatchTime, url, requestBody, -1, getString(R.string.network_failed), e.toString());
                    }
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read before the status is checked. Only
                    // AppConstants.HTTP_CREATED counts as success; any other code is logged and
                    // leaves the work unmarked.
                    String jsonText = response.body().string();
                    Log.d("TopActivity","出動通知API戻り値: "+jsonText);
                    int status = response.code();
                    if (status != AppConstants.HTTP_CREATED) {
                        // HTTPエラー処理
                        Log.e("TopActivity","HTTP STATUSエラー : "+status);
                        final String msg = getString(R.string.http_failed) + "(HTTP" + String.valueOf(status) + ")";
                        Log.e("TopActivity",msg);
                        SrsUtil.writeLog("TopActivity", msg, 4);
                        logger.logResult(dispatchTime, url, requestBody, status, "HTTP STATUS ERROR", msg);
                    } else {
                        try {
                            // デシリアライズ
                            JSONObject json = JsonParser.parse(jsonText);
                            // Even with the success status, a reply without an id is a failure.
                            // Its detail text, or a fixed message when detail is absent, goes to
                            // the logs, and the early return skips the marking.
                            if (json.isNull("id")) {
                                String errorMsg = "不明なエラー";
                                if (!json.isNull("detail")) {
                                    errorMsg = json.getString("detail");
                                }
                                Log.e("TopActivity","出動通知API送信失敗 : "+errorMsg);
                                SrsUtil.writeLog("TopActivity", "出動通知API送信失敗 : "+errorMsg, 4);
                                logger.logResult(dispatchTime, url, requestBody, status, "出動通知API送信失敗", errorMsg);
                                return;
                            }
                            String idStr = json.getString("id");
                            Log.d("TopActivity","id: " + idStr);
                            logger.logResult(dispatchTime, url, requestBody, status, "ok", "");
                            session.getRepository().addCallApiStatusesDispatched(session.workId); // 作業レコードを送信済みに
                        } catch (Exception e) {
                            Log.e("TopActivity","onResponseエラー : "+e.toString());
                            SrsUtil.logException("TopActivity", e);
                            logger.logResult(dispatchTime, url, requestBody, status, "Response Error", e.toString());
                        }
                    }// httpOK
                }
            });
        } catch (Exception e1) {
            // 送信失敗処理
            Log.e("TopActivity", "処理エラー : "+e1.toString());
            // Posting to the main looper lets the toast be shown from whatever thread called this
            // method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.processing_failed), Toast.LENGTH_SHORT).show();
                    SrsUtil.logException("TopActivity", e1);
                    logger.logResult(dispatchTime, url, "", -1, "処理エラー", e1.toString());
                }
            });
        }
    }

    ///// 働いたレコードの作成(workデータベース) /////
    private void createWork(String dispatchDate) {
        // The worker id is read again from preferences, so the record and the name lookup below
        // use the saved choice. The work class and remover come from the session, as the dispatch
        // listener set them.
        session.workerId = AppSession.getIntPref(this, "use_worker_id", -1);
        Work work = new Work();
        work.userId = session.currentUser.userId;
        work.workerId = session.workerId;
        work.workClassCode = session.workClassCode;
        work.removerId = session.removerId;
        work.dispatched = dispatchDate;
        // A new work starts with snow quality 1, depth 0.0 and weather 1. The same three values
        // are copied into the per-work database below.
        work.snowQualityCode = 1;
        work.snowDepth = 0.0;
        work.weatherCode = 1;
        // createWorkRecord returns the id that also keys the per-work tables and the WorkDao
        // opened below.
        int newId = session.getRepository().createWorkRecord(work);
        // workId now holds this work's id. The dispatch notice, sent after this, marks it as sent.
        session.workId = newId;
        // ---------- DBディレクトリの作成 ----------
        ensureDirectory(AppSession.getWorksDirectory());
        // ---------- 作業データの作成 ----------
        String workerName = "";
        // If the worker cannot be found, the name stays empty and the record is still written.
        KeyValue worker = session.getWorker(session.workerId);
        if (worker != null) {
            workerName = worker.value;
        }
        // The tables for this id are created before WorkDao opens them. The try-with-resources
        // closes the DAO even when insertWork fails. A failure is only logged, and the repository
        // record made above stays in place.
        WorkDbHelper helper = WorkDbHelper.getInstance();
        helper.createTables(this, newId);
        try (WorkDao workDao = new WorkDao(newId)) {
            workDao.insertWork(
                    newId,
                    session.currentUser.userId,
                    workerName,
                    session.workClassCode,
                    session.removerId,
                    dispatchDate,
                    work.snowQualityCode,
                    work.snowDepth,
                    work.weatherCode
            );
        } catch (Exception e) {
            SrsUtil.logException("TopActivity", e);
        }
    }

    private boolean hasValidRemover() {
        // Reads the id from preferences, not from the field, so it reflects the latest saved
        // choice. An empty id, a remover that CarLookup cannot find, or any exception from the
        // lookup all give false.
        String removerId = AppSession.getStringPref(this, "target_remover_id", "");
        if (removerId.equals("")) {
            return false;
        }

        // 機械情報の存在チェック
        try (CarLookup carDao = new CarLookup()) {
            RemoverInfo remover = carDao.findRemover(removerId);
            if (remover != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private boolean hasValidWorker() {
        // -1 means no worker is chosen. A result whose key is -1 counts as missing. A null result
        // throws when its key is read, and that exception, like any other, gives false.
        int workerId = AppSession.getIntPref(this, "use_worker_id", -1);
        if (workerId == -1) {
            return false;
        }
        try {
            KeyValue worker = session.getWorker(workerId);
            if (worker.key == -1) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // ハードウエアの戻るボタン
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed here, and it is turned into an exit prompt. The
        // screen closes through finish only when the user confirms. Every other key event goes to
        // the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                new AlertDialog.Builder(TopActivity.this)
                        .setTitle("アプリの終了")
                        .setMessage(getString(R.string.app_name)+"を終了します。\nよろしいですか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("いいえ", null)
                        .show();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Every finish of this screen, including those from goToLogin and the menu, happens
        // without a closing animation.
        super.finish();
        overridePendingTransition(0, 0);
    }

    ///// マスタDBの切断 /////
    public void closeMasterDatabase() {
        // Called on logout to close the session's shared master database. The next onCreate calls
        // open on it again.
        session.getMasterDatabase().close();
    }

    private void ensureDirectory(String path) {
        // mkdir creates only the last element of the path, so the parent directory must already
        // exist for the new directory to appear.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * 再ログイン処理（ユーザー認証＋ログイン）
     * onResume()イベントにて処理
     * @param userName
     * @param userPassword
     */
    public void authenticate(final String userName, final String userPassword) {
        // Signs in again through two chained requests. A GET of the fiscal-year API comes first;
        // its year is saved to preferences and built into the login name. Then a POST of that name
        // and the password goes to the login path. Each stage runs in the previous one's callback.
        // Every failing path, from a network error to a missing token, ends in goToLogin on the UI
        // thread.
        try {
            // -------------- HTTP Access start --------------
            String apiUrl = AppSession.buildApiUrl(this, AppConstants.FISCAL_YEAR_PATH);
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .build();
            // The timeouts here are 20 seconds, twice those of the notice calls.
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(20000, TimeUnit.MILLISECONDS);
            builder.writeTimeout(20000, TimeUnit.MILLISECONDS);
            builder.readTimeout(20000, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 送信失敗処理
                    Log.e("TopActivity","通信エラー: " + e.toString());
                    SrsUtil.logException("TopActivity", e);
                    // ---------------------------------------------
                    // エラーメッセージの表示とログイン画面へ
                    // ---------------------------------------------
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopActivity.this, getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
                            goToLogin();
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // ------------------------------------------
                    //  ＳＴＥＰ１：会計年度の取得
                    // ------------------------------------------
                    String jsonText = response.body().string();
                    Log.d("TopActivity","FiscalYear API : "+jsonText);
                    final int status = response.code();
                    if (status != AppConstants.HTTP_OK) {
                        // HTTPエラー処理
                        Log.e("TopActivity","HTTP STATUSエラー : "+status);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String msg = getString(R.string.http_failed)+"(HTTP"+String.valueOf(status)+")";
                                Toast.makeText(TopActivity.this, msg, Toast.LENGTH_SHORT).show();
                                SrsUtil.writeLog("TopActivity", msg, 1);
                                goToLogin();
                            }
                        });
                    } else {
                        try {
                            // 会計年度をＪＳＯＮ形式からデコードする。
                            JSONObject json = new JSONObject(jsonText);
                            // A reply without fiscal_year, or text that is not JSON, throws. The
                            // outer catch below then sends the user to the login screen.
                            int current_fiscal_year = json.getInt("fiscal_year");
                            AppSession.putIntPref(TopActivity.this, "fiscal_year", current_fiscal_year);
                            Log.d("TopActivity", "システム運用年度 : " + current_fiscal_year);

                            // ------------------------------------------
                            //  ＳＴＥＰ２：ＡＰＩ認証ユーザー名の作成
                            // ------------------------------------------
                            String apiAuthUserName = userName+"@"+current_fiscal_year+"#EXAMPLE";
                            // The login name is the user name, an at sign, the fiscal year and a
                            // fixed suffix. For user1 and year Y, it reads user1@Y followed by
                            // that suffix.
                            Log.d("TopActivity","apiAuthUserName : "+apiAuthUserName);

                            // ------------------------------------------
                            //  ＳＴＥＰ３：ＡＰＩログイン処理
                            // ------------------------------------------

                            // ------- 【 ＡＰＩから認証トークンをもらう＆呼び出しＵＲＬ表記 】 -------
                            String url = AppSession.buildApiUrl(TopActivity.this, AppConstants.LOGIN_PATH);
                            // Captured before the login call, so the log entry on the not-found
                            // path carries the time the request began.
                            final String dispatchTime = SrsUtil.getCurrentDateTime();

                            // ------- 【 ログイン処理 】 -------
                            try
                            {
                                FormBody body = new FormBody.Builder()
                                        .add("username", apiAuthUserName)   // 認証ユーザー名
                                        .add("password", userPassword)      // パスワード
                                        .build();
                                Request request = new Request.Builder()
                                        .url(url)
                                        .post(body)
                                        .build();
                                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                                builder.connectTimeout(20000, TimeUnit.MILLISECONDS);
                                builder.writeTimeout  (20000, TimeUnit.MILLISECONDS);
                                builder.readTimeout   (20000, TimeUnit.MILLISECONDS);
                                OkHttpClient client = builder.build();
                                final String requestBody = body.toString();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // 送信失敗処理
                                        Log.e("TopActivity", "通信エラー: "+e.toString());
                                        SrsUtil.logException("TopActivity", e);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(TopActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                                                goToLogin();
                                            }
                                        });
                                    }
                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        String jsonText = response.body().string();
                                        Log.d("TopActivity","LoginAPI : response received");
                                        int status = response.code();
                                        // Not found gets its own toast and a log entry with the
                                        // response headers. Any other code except
                                        // AppConstants.HTTP_OK gets the http_failed text with the
                                        // code appended, for example (HTTP500), and returns to
                                        // login.
                                        if (status == AppConstants.HTTP_NOT_FOUND) {
                                            // HTTPエラー処理
                                            Log.e("TopActivity", "HTTP STATUSエラー Not Found : " + status);
                                            logger.logResult(dispatchTime, url, requestBody, status, response.headers().toString(), "サーバーが見つかりません。");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(TopActivity.this, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                                                    goToLogin();
                                                }
                                            });
                                        } else if (status != AppConstants.HTTP_OK) {
                                            // HTTPエラー処理
                                            Log.e("TopActivity", "HTTP STATUSエラー : " + status);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final String msg = getString(R.string.http_failed) + "(HTTP" + String.valueOf(status) + ")";
                                                    Toast.makeText(TopActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                    SrsUtil.writeLog("TopActivity", msg, 4);
                                                    goToLogin();
                                                }
                                            });
                                        } else {
                                            // ---------------------------------------------
                                            // ＳＴＥＰ８：トークンを変数token と userTokenに保持
                                            // ---------------------------------------------
                                            // デシリアライズ
                                            try {
                                                // A missing or null token field leaves token empty.
                                                // An empty token is then handled as an invalid
                                                // token, not as success.
                                                JSONObject json = new JSONObject(jsonText);
                                                String token = "";
                                                if (!json.isNull("token")) {
                                                    token = json.getString("token");
                                                    Log.d("TopActivity", "TOKEN : ****");
                                                }
                                                // トークン更新
                                                if (token.length() > 0) {
                                                    // ---- 認証完了 ----
                                                    final String savedToken = token;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // ---------------------------------------------
                                                            // ＳＴＥＰ９（成功）：認証トークン「userToken」と「dateToken」の記憶
                                                            // ---------------------------------------------
                                                            SrsUtil.writeLog("TopActivity", getString(R.string.auth_successful), 2);
                                                            // The token is kept in accessToken because every
                                                            // later API call sends it as the Bearer value. The
                                                            // stored copy is encrypted, and "dateToken" records
                                                            // when it was issued so that checkToken2 can judge
                                                            // its age.
                                                            AppSession.getInstance().accessToken = savedToken;
                                                            AppSession.putStringPref(TopActivity.this, "userToken", keyStoreManager.encryptString(savedToken));
                                                            AppSession.putLongPref(TopActivity.this, "dateToken", System.currentTimeMillis());
                                                            // Once the new token is in place, works still
                                                            // waiting for a return notice are sent with it.
                                                            sendPendingReturns();
                                                        }
                                                    });
                                                } else {
                                                    // トークンエラー
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // ---------------------------------------------
                                                            // 【ＳＴＥＰ９（失敗）：トークンが無効だったら】
                                                            //  - ログを出力してログイン画面へ
                                                            // ---------------------------------------------
                                                            final String msg = "取得したトークンが無効です。";
                                                            SrsUtil.writeLog("TopActivity", msg, 3);
                                                            goToLogin();
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                // ロジックエラー：Json文字エラーなど
                                                logger.logError(TopActivity.this, "認証", 0, e.toString());
                                                Log.e("TopActivity","onResponseエラー : "+e.toString());
                                                SrsUtil.logException("TopActivity", e);
                                                // ログイン画面へ
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        goToLogin();
                                                    }
                                                });
                                            }
                                        }   // TOKEN HTTP == OK
                                    }
                                });
                            } catch (Exception e) {
                                // Covers errors while building or enqueuing the login request,
                                // before any reply exists.
                                logger.logError(TopActivity.this, "認証", 0, e.toString());
                                Log.e("TopActivity","処理エラー : " + e.toString());
                                SrsUtil.logException("TopActivity", e);
                                // ログイン画面へ
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        goToLogin();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Reached mainly when the fiscal-year JSON cannot be read. The user is
                            // sent back to the login screen.
                            logger.logError(TopActivity.this, "ログイン認証[自動ログイン]（ユーザー認証API）", 0, e.toString());
                            Log.e("TopActivity", "ログイン認証処理[自動ログイン]（ユーザー認証API）エラー : "+e.toString());
                            SrsUtil.logException("TopActivity", e);
                            // ログイン画面へ
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    goToLogin();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // ---------------------------------------------
            // ＳＴＥＰ９（失敗）：ログイン画面へ行く
            // ---------------------------------------------
            logger.logError(this, "ログイン認証[自動ログイン]（システム運用年度API）", 0, e.toString());
            // Covers errors while building or enqueuing the first request. These run on the
            // calling thread, and the login screen is still reached through runOnUiThread.
            Log.e("TopActivity","ログイン認証[自動ログイン]（システム運用年度API）"+" : "+e.toString());
            SrsUtil.logException("TopActivity", e);
            // ログイン画面へ
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goToLogin();
                }
            });
        }
    }

    private void sendPendingReturns() {
        // Asks the repository for works whose return notice has not been recorded. An empty list
        // ends here without any request.
        ArrayList<Integer> workIds = session.getRepository().getCallApiStatusByNotReturned();
        if (workIds.size() == 0) {
            return;
        }

        for (int i = 0; i < workIds.size(); i++) {
            int id = workIds.get(i).intValue();
            String removerId = null;
            String startTime = null;
            String endTime = null;
            // Each work's own database supplies the remover, the dispatch time and the last
            // tracked time, which become the remover, dispatched and returned form fields. A read
            // error is logged at debug level and leaves the values null.
            try (WorkDao workDao = new WorkDao(id)) {
                removerId = workDao.getRemoverId();
                startTime = workDao.getDispatched();
                endTime = workDao.getLastTracked();
            } catch (Exception e) {
                SrsUtil.logDebug("TopActivity", e.getMessage());
            }
            // A work whose remover, dispatch time or last tracked time cannot be read is removed
            // from the repository rather than sent; the works after it are still sent.
            if (removerId == null || startTime == null || endTime == null) {
                session.getRepository().deleteCallApiStatus(id);
                continue;
            }
            // Each notice is sent asynchronously. A work is marked as sent only inside the
            // callback, so one that fails stays pending and is returned again by getCallApiStatusByNotReturned
            // on the next call.
            sendReturnNotice(id, removerId, startTime, endTime);
        }
    }

    ///// 帰還通知APIを送信（成功時の処理も） /////
    private void sendReturnNotice(final int id, String removerId, String startTime, String endTime) {
        // 送信用パラメータ
        String url = AppSession.buildApiUrl(this, AppConstants.RETURNED_WORKS_PATH);
        // ---------- URLとデータのPOST送信処理（okhttp3） ----------
        try {
            // Success is marked through the id parameter that the callback captures, not through
            // session.workId, so each reply marks its own work even when several are in flight.
            // Results go only to the app logs, not to logger.logResult.
            SrsUtil.writeLog("TopActivity", "帰還通知処理を開始します。【帰還未記録作業】removerId="+removerId+", dispatched="+startTime+", returned="+endTime, 2);
            FormBody body = new FormBody.Builder()
                    .add("remover", removerId)      // 機械ID
                    .add("dispatched", startTime)   // 出動日時
                    .add("returned",  endTime)      // 帰還日時
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + session.accessToken)
                    .post(body)
                    .build();
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(10000, TimeUnit.MILLISECONDS);
            builder.writeTimeout  (10000, TimeUnit.MILLISECONDS);
            builder.readTimeout   (10000, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 送信失敗処理
                    if (String.valueOf(e.getMessage()).indexOf("HTTP 204") >= 0) {
                        Log.i("TopActivity","onFailure: HTTP 204");
                        SrsUtil.writeLog("TopActivity", "帰還通知処理が終了しました。【帰還未記録作業】message="+"岐阜県道路雪情報システム連携がFalseのため、通知されませんでした。", 2);
                        session.getRepository().updateCallApiStatusesReturned(id); // 作業レコードを送信済みに
                    } else {
                        Log.e("TopActivity", "onFailure: "+e.toString());
                        SrsUtil.writeLog("TopActivity", e.toString(), 4);
                    }
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    String jsonText = response.body().string();
                    int status = response.code();
                    // Only AppConstants.HTTP_CREATED with an id in the JSON reply marks the work
                    // returned. Every other outcome is logged, and the work stays pending.
                    if (status != AppConstants.HTTP_CREATED) {
                        // HTTPエラー処理
                        Log.e("TopActivity","HTTP STATUSエラー : "+status);
                        final String msg = getString(R.string.http_failed) + "(HTTP" + String.valueOf(status) + ")";
                        Log.e("TopActivity",msg);
                        SrsUtil.writeLog("TopActivity", msg, 4);
                    } else {
                        try {
                            // デシリアライズ
                            JSONObject json = JsonParser.parse(jsonText);
                            if (json.isNull("id")) {
                                // エラー有り
                                String errorMsg = "不明なエラー";
                                if (!json.isNull("detail")) {
                                    errorMsg = json.getString("detail");
                                }
                                Log.e("TopActivity","帰還通知API送信失敗【帰還未記録作業】 : "+errorMsg);
                                SrsUtil.writeLog("TopActivity", "帰還通知API送信失敗【帰還未記録作業】 : "+errorMsg, 4);
                            } else {
                                String idStr = json.getString("id");
                                Log.d("TopActivity","帰還通知処理が成功しました。【帰還未記録作業】: "+"id="+idStr);
                                SrsUtil.writeLog("TopActivity", "帰還通知処理が完了しました。【帰還未記録作業】: "+"id="+idStr, 2);
                                session.getRepository().updateCallApiStatusesReturned(id); // 作業レコードを送信済みに
                            }
                        } catch (Exception e) {
                            Log.e("TopActivity","onResponseエラー : "+e.toString());
                            SrsUtil.logException("TopActivity", e);
                        }
                    }// httpOK
                }
            });
        } catch (Exception e) {
            // An error while building or enqueuing the request is logged, and the work stays in
            // the not-returned list.
            Log.e("TopActivity", "処理エラー : "+e.toString());
            SrsUtil.writeLog("TopActivity", "帰還通知API処理でエラーが発生しました。【帰還未記録作業】"+e.toString(), 4);
        }
    }

    // ログイン画面へ遷移
    public void goToLogin() {
        Intent loginIntent = new Intent(this.getApplication(), LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity in the
        // task, and finish also closes this screen, so Back from login does not return here.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent);
        finish();
    }

    /**
     * 出動ボタンの処理
     */
    public void onClickActionNow(View view) {
        // The worker is checked before the remover, so when both are missing only the worker
        // message appears. Either failure stops before any dispatch dialog is shown.
        if (!hasValidWorker()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_confirm_title)
                    .setMessage(R.string.worker_invalid_error_message)
                    .setPositiveButton("はい", null)
                    .show();
            return;
        }

        if (!hasValidRemover()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_confirm_title)
                    .setMessage(R.string.remover_invalid_error_message)
                    .setPositiveButton("はい", null)
                    .show();
            return;
        }

        AlertDialog.Builder dialog;
        DialogInterface.OnClickListener listener;
        // Accuracy decides which confirmation is shown. With a threshold of 25, an accuracy of 12
        // gets the normal message and 30 gets the low-accuracy one. An accuracy of 0, meaning the
        // last fix had none or no fix has arrived, also gets the low-accuracy message.
        if (accuracy != 0 && accuracy <= accuracyThreshold) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.action_confirm_title)
                    .setMessage(R.string.action_confirm_message);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only this branch writes the dispatch time to the app log.
                    logger.logAction(TopActivity.this, "出動");
                    String dispatchDate = SrsUtil.getCurrentDateTime();
                    session.dispatchDate = dispatchDate;
                    SrsUtil.writeLog("TopActivity", "出動します。出動日時：" + dispatchDate, 2);
                    // The work class is saved, and the worker and remover are copied from
                    // preferences into the session, before createWork reads them.
                    AppSession.putIntPref(TopActivity.this, "work_class_code", session.workClassCode);
                    session.workerId = AppSession.getIntPref(TopActivity.this, "use_worker_id", -1);
                    session.removerId = AppSession.getStringPref(TopActivity.this, "target_remover_id", "");

                    // createWork sets session.workId to the new work id before the dispatch
                    // notice is sent; the notice callback marks that id as sent.
                    session.startOperation(1, TopActivity.this);

                    // 作業レコードを作成
                    createWork(dispatchDate);
                    // 出動通知APIを呼び出す
                    sendDispatchNotice(dispatchDate);
                    // ------------------------------------------
                    //  次の画面（走行記録）
                    // ------------------------------------------
                    Intent intent = new Intent(TopActivity.this, SnowRemoveActivity.class);  // 働いた記録画面へ
                    // The work screen opens while the notice is still in flight. This screen is
                    // not finished, so it stays beneath the new one.
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            };
        } else {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.action_confirm_title)
                    .setMessage(R.string.action_low_accuracy_confirm_message);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logger.logAction(TopActivity.this, "出動");
                    String dispatchDate = SrsUtil.getCurrentDateTime();
                    session.dispatchDate = dispatchDate;
                    AppSession.putIntPref(TopActivity.this, "work_class_code", session.workClassCode);
                    session.workerId = AppSession.getIntPref(TopActivity.this, "use_worker_id", -1);
                    session.removerId = AppSession.getStringPref(TopActivity.this, "target_remover_id", "");

                    // This branch opens the work screen before creating the work record and
                    // sending the dispatch notice. The normal branch does these the other way round.
                    // In both, createWork comes before sendDispatchNotice, whose callback reads workId.
                    session.startOperation(1, TopActivity.this);

                    Intent intent = new Intent(TopActivity.this, SnowRemoveActivity.class);  // 働いた記録画面へ
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    // 作業レコードを作成
                    createWork(dispatchDate);
                    // 出動通知APIを呼び出す
                    sendDispatchNotice(dispatchDate);
                }
            };
        }
        // Both dialogs share the same buttons. No closes the dialog without dispatching.
        dialog.setPositiveButton("はい", listener).setNegativeButton("いいえ", null).show();
    }   // onClickActionNow() code end

    /**
     * Work Classボタンの選択処理
     */
    private void updateWorkClassButtons() {
        // Saves the code each time it runs, so a tap on either button is kept at once. Code 1
        // marks and highlights the first button; any other value, not only 2, marks the second.
        AppSession.putIntPref(this, "work_class_code", session.workClassCode);

        Button btnWorkClass1 = findViewById(R.id.btnWorkClass1);
        Button btnWorkClass2 = findViewById(R.id.btnWorkClass2);
        if (session.workClassCode == 1) {
            // The marked button gets a marker character before its label, and every label is
            // padded with spaces.
            btnWorkClass1.setText(String.format("\u31FE %s ", session.getLabel(1)));
            btnWorkClass2.setText(String.format(" %s ", session.getLabel(2)));
            btnWorkClass1.setBackgroundResource(R.color.colorPrimary2);
            btnWorkClass2.setBackgroundResource(R.color.colorDarkGray);
        } else {
            btnWorkClass1.setText(String.format(" %s ", session.getLabel(1)));
            btnWorkClass2.setText(String.format("\u31FE %s ", session.getLabel(2)));
            btnWorkClass1.setBackgroundResource(R.color.colorDarkGray);
            btnWorkClass2.setBackgroundResource(R.color.colorPrimary2);
        }
    }

    /**
     * The new code reaches a work only at dispatch, when createWork copies session.workClassCode.
     */
    public void onClickBtnWorkClass1(View v) {
        logger.logAction(this, "Work Class 変更：除雪");
        session.workClassCode = 1;
        updateWorkClassButtons();
    }

    public void onClickBtnWorkClass2(View v) {
        logger.logAction(this, "Work Class 変更：散布");
        session.workClassCode = 2;
        updateWorkClassButtons();
    }

    /**
     * 画像ボタンのクリックを親レイアウトへ渡す
     */
    public void onClickImageButton(View view) {
        // The clicked view's parent must be a LinearLayout, or the cast throws. The parent's own
        // click handler then runs as if the row itself had been tapped.
        LinearLayout parentView = (LinearLayout)(view.getParent());
        parentView.callOnClick();
    }

    /**
     * 選択ボタン（機械）をクリックしたら機械選択画面へ
     */
    public void onClickRemover(final View view) {
        // Passes the current remover id to the list screen, stores this class in targetClass, and
        // finishes. Coming back therefore means a new TopActivity whose onCreate reads the mode
        // extra.
        logger.logAction(this, "機械選択");
        Intent removerSelectIntent = new Intent(this, RemoverListActivity.class);
        removerSelectIntent.putExtra("remover_id", removerId);
        startActivity(removerSelectIntent);
        AppSession.getInstance().targetClass = getClass();
        finish();
    }

    /**
     * 選択ボタン（作業者）をクリックしたら作業者選択画面へ
     */
    public void onClickWorker(View view) {
        // Follows the same pattern as onClickRemover, passing the current worker id, which may be
        // -1.
        logger.logAction(this, "作業者選択");
        Intent workerInputIntent = new Intent(this, WorkerEntryActivity.class);
        workerInputIntent.putExtra("workerId",  workerId);
        startActivity(workerInputIntent);
        AppSession.getInstance().targetClass = getClass();
        finish();
    }

    /**
     * メニューの作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_top, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: the three receivers are unregistered and GPSService is stopped. This
        // runs whenever the screen is destroyed, so a menu item or selection screen that finishes
        // it also stops the service until a new TopActivity starts it.
        session.topDisplayed = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(gpsStatusReceiver);
        unregisterReceiver(gpsUpdateReceiver);
        stopService(new Intent(getApplication(), GPSService.class));
        logger.logAction(this, "TOP画面終了【unregisterReceiver】【stopService】");
        super.onDestroy();
    }

    /**
     * メニュー項目の選択
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are separate ifs, not else-ifs. Only logout returns early; every other item
        // ends with the superclass call.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_websystem) {
            logger.logAction(this, "メニュー：WEB管理システム");
            // The web system address is the api_url preference, or a default base address when it
            // is unset, followed by accounts/login/.
            Uri uri = Uri.parse(AppSession.getStringPref(this, "api_url", "https://webadmin.example/") + "accounts/login/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        if (id == R.id.action_mstupdate) {
            logger.logAction(this, "メニュー：マスターDB更新");
            // Master update and work management finish this screen, so onDestroy releases its
            // receivers and GPS service. Settings and the disclaimer leave it open underneath.
            startActivity( new Intent( getApplication(), LoadDatabaseActivity.class ));
            overridePendingTransition(0, 0);    // アニメーション無し
            finish();                           // このアクティビティ（TopActivity）を終了
        }
        if (id == R.id.action_manageWorks) {
            logger.logAction(this, "メニュー：作業管理画面");
            startActivity( new Intent( getApplication(), WorkManageActivity.class ));
            overridePendingTransition(0, 0);    // アニメーション無し
            finish();                           // このアクティビティ（TopActivity）を終了
        }
        if (id == R.id.action_app_settings) {
            logger.logAction(this, "メニュー：アプリ設定");
            Intent settingsIntent = new Intent( getApplication(), SettingsActivity.class );
            startActivity(settingsIntent);
            overridePendingTransition(0, 0);    // アニメーション無し
        }
        if (id == R.id.action_logout) {
            new AlertDialog.Builder(this)
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The saved user prefs are cleared and the master database is closed
                            // before the login screen opens.
                            session.clearUserPrefs(TopActivity.this);
                            closeMasterDatabase();
                            logger.logAction(TopActivity.this, "ログアウト");
                            goToLogin();
                        }
                    }).setTitle("ログアウト確認")
                    .setNegativeButton("いいえ", null)
                    .setMessage("ログアウトしますか？")
                    .show();
            return true;
        }
        if (id == R.id.action_disclaimer) {
            logger.logAction(this, "メニュー：留意事項");
            Intent disclaimerIntent = new Intent( getApplication(), DisclaimerActivity.class );
            startActivity(disclaimerIntent);
            overridePendingTransition(0, 0);    // アニメーション無し
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();    //画面から外れた際に呼び出される
    }

    @Override
    public void onResume() {
        Log.v("TopActivity", "onResume()");
        super.onResume();
        // checkToken2 picks the path. MODE_NONE keeps the token and only resends pending returns.
        // MODE_THIRD decrypts the stored user name and password and signs in again. Any other
        // result goes straight to the login screen.
        int checkResult = AppSession.checkToken2(this);
        if (checkResult == AppConstants.MODE_NONE) {
            sendPendingReturns();
            Log.v("TopActivity", "onResume() トークン有効");
            return;
        } else if (checkResult == AppConstants.MODE_THIRD) {
            try {
                Log.v("TopActivity", "onResume() トークン期限切れ");
                // トークンの有効期限切れのため再認証
                String userName = AppSession.getStringPref(this, "userName","");
                String userPassword = AppSession.getStringPref(this, "userPassword", "");
                authenticate(
                        keyStoreManager.decryptString(userName),
                        keyStoreManager.decryptString(userPassword));
                return; // これは、非同期処理なので次のgotoLoginは処理しない
            } catch (Exception e) {
                // If decryption throws, the stored credentials and the token are cleared, and the
                // code falls through to goToLogin.
                SrsUtil.writeLog("TopActivity",
                        "無効な認証情報が存在します。" + e.getMessage(),
                        3);
                SrsUtil.writeLog("TopActivity", "認証情報を初期化します。", 2);
                session.clearUserPrefs(this);
                session.accessToken = "";
            }
        }
        goToLogin();
    }
}
