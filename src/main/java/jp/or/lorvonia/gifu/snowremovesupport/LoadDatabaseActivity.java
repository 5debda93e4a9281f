/*
 * Fetches master settings and a database download address from an API, saves each setting to
 * preferences, then downloads the database file and opens it before moving on to the top screen.
 * onCreate waits one second and runs TokenLoader, which decrypts the saved token and calls
 * requestDatabaseInfo. That request's OkHttp callback fills databaseUrl and databaseSize and then,
 * on the UI thread, passes them to downloadDatabase. downloadDatabase streams the file to a
 * temporary name beside master.db3, renames it into place and initializes the session's master
 * database. Any failure in either request is logged and shows a dialog that either restarts this
 * screen or returns to the top screen.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.db.MasterDatabaseHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import logging.ActivityLogger;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.session.AppSession;

import app.util.JsonParser;
import app.util.KeyStoreManager;
import app.util.SrsUtil;

/**
 * Shown while master data loads; it has no input of its own, and the whole sequence starts again
 * from onCreate whenever the screen is restarted.
 */
public class LoadDatabaseActivity extends Activity {
    /**
     * cipher, session and logger are assigned in onCreate before TokenLoader is posted, so the
     * network callbacks below can use them without null checks.
     */
    private KeyStoreManager cipher;             // トークンの復号に使うクラス
    private AppSession session;                 // アプリの共有変数のクラス
    private ActivityLogger logger;              // ログ記録用クラス

    /**
     * databaseUrl and databaseSize are written on OkHttp's callback thread in requestDatabaseInfo
     * and read later by the UI-thread runnable that starts the download, and by the progress text.
     */
    private String databaseUrl = "";            // データベースのURL
    private int databaseSize = 0;               // データベースのサイズ
    /**
     * Reset to 0 when each download starts and increased on the worker thread; each queued UI
     * runnable shows the value current when it runs, not the value at the moment it was queued.
     */
    private int downloadedBytes = 0;            // ダウンロード中のDBサイズ
    /**
     * Starts true and is set to false on the failure paths below.
     */
    private boolean loadOk = true;              // 処理の実行に問題がないことを示すフラグ

    // この画面を再起動する
    private void restartActivity() {
        // Reuses the launching intent, so the restarted screen runs onCreate again and repeats the
        // token, info and download steps from the beginning.
        Intent intent = this.getIntent();
        overridePendingTransition(0, 0); // アニメーションなし
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // アニメーションなし
        // finish is overridden to suppress its own transition, and together with the NO_ANIMATION
        // flag and both overridePendingTransition calls, neither the close nor the reopen
        // animates.
        finish();
        overridePendingTransition(0, 0); // アニメーションなし
        startActivity(intent);
    }

    // ダイアログを表示する
    private void showRetryDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder;
        // The dialog cannot be cancelled, so the user must pick one of the two buttons. Every
        // caller posts this method through runOnUiThread because dialogs must be built on the main
        // thread.
        alertDialogBuilder = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("データのダウンロード")
                .setMessage("データのダウンロードに失敗しました。\n\n再度、データをダウンロードしますか？")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" retries by recreating this screen, which re-requests the info and
                        // downloads the file again.
                        restartActivity();
                    }
                })
                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" leaves for TopActivity without any new download being completed.
                        Intent intent = new Intent(LoadDatabaseActivity.this.getApplication(), TopActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0); // アニメーションなし
                        finish();
                    }
                })
                .setCancelable(false);
        alertDialogBuilder.create().show();
    }

    @Override
    public void finish() {
        // Every finish from this screen, including the ones in restartActivity and after a
        // successful download, passes through here and gets no exit animation.
        super.finish();
        overridePendingTransition(0,0); // アニメーションなし
    }

    // データベースの情報を要求する
    public void requestDatabaseInfo(final String token) {
        // Sends an authorized GET for the master settings and returns at once; the result is
        // handled in the callback on OkHttp's thread, and a 200 response leads on to
        // downloadDatabase.
        String url = AppSession.buildApiUrl(this, AppConstants.WORK_MASTER_PATH);
        // Captured before the request is sent, so every log entry for this call carries the time
        // the request started, not the time the response arrived.
        final String currentDateTime = SrsUtil.getCurrentDateTime();

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .build();

            // Connect, write and read limits are each 20000 ms, which is 20 seconds.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();

            // These are final copies so the anonymous callback can capture them.
            final String requestUrl = url;
            final String requestData = request.toString();

            // enqueue runs the call on OkHttp's background thread, and both callbacks run there,
            // so all view and dialog work below is posted back with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("LoadDatabaseActivity", "通信エラー 1: " + e.toString());
                    SrsUtil.logException("LoadDatabaseActivity", e);
                    loadOk = false;
                    logger.logResult(currentDateTime, requestUrl, requestData, -1, getString(R.string.network_failed), e.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRetryDialog(LoadDatabaseActivity.this);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is read into a string before the
                    // status check; this lets error bodies be logged too.
                    String responseBody = response.body().string();
                    Log.d("LoadDatabaseActivity", "MASTERデータAPI戻り値 : " + responseBody);

                    final int httpStatus = response.code();

                    // Only the exact code in HTTP_OK continues; every other status is logged and
                    // offers a retry, without parsing the body.
                    if (httpStatus != AppConstants.HTTP_OK) {
                        // HTTP通信エラー
                        Log.e("LoadDatabaseActivity", "HTTP STATUSエラー : " + httpStatus);
                        loadOk = false;
                        logger.logResult(currentDateTime, requestUrl, requestData, httpStatus, "HTTP STATUS ERROR", getString(R.string.http_failed));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SrsUtil.writeLog("LoadDatabaseActivity", getString(R.string.http_failed) + "(HTTP" + httpStatus + ")", 4);
                                showRetryDialog(LoadDatabaseActivity.this);
                            }
                        });
                    } else {
                        try {
                            // 応答情報を取り出し、グローバル変数に格納
                            JSONObject json = JsonParser.parse(responseBody);

                            int bytes;
                            // With org.json, isNull is true both when the key is missing and when
                            // its value is JSON null, so either case takes the default. For
                            // example, "bytes": null gives 0, and the progress bar maximum is then
                            // 0.
                            if (!json.isNull("bytes")) {
                                // A value that cannot be read as a number makes getInt throw.
                                // Because settings are saved one by one in this order, the keys
                                // saved before the failing one keep their new values even though
                                // the retry dialog appears.
                                bytes = json.getInt("bytes");
                            } else {
                                bytes = 0;
                            }
                            Log.d("LoadDatabaseActivity", "DB SIZE : " + bytes);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "bytes", bytes);

                            String dbUrl;
                            if (!json.isNull("url")) {
                                dbUrl = json.getString("url");
                            } else {
                                dbUrl = "";
                            }
                            Log.d("LoadDatabaseActivity", "DB URL : " + dbUrl);
                            AppSession.putStringPref(LoadDatabaseActivity.this, "url", dbUrl);
                            // The URL and size are copied into fields because the UI runnable
                            // below reads them from the fields rather than from these locals.
                            databaseUrl = dbUrl;
                            databaseSize = bytes;

                            // 位置情報取得・通信間隔
                            int intData;
                            if (!json.isNull("location_interval_seconds")) {
                                intData = json.getInt("location_interval_seconds");
                            } else {
                                // Each setting below follows the same pattern: read the key if it
                                // is present and not null, otherwise use the fixed default written
                                // in the else branch, then log the value and save it under the
                                // same preference name.
                                intData = 1;
                            }
                            Log.d("LoadDatabaseActivity", "location_interval_seconds : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "location_interval_seconds", intData);

                            // 位置情報送信間隔
                            if (!json.isNull("location_post_interval_seconds")) {
                                intData = json.getInt("location_post_interval_seconds");
                            } else {
                                intData = 300;
                            }
                            Log.d("LoadDatabaseActivity", "location_post_interval_seconds : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "location_post_interval_seconds", intData);

                            // 位置情報取得要件
                            if (!json.isNull("location_power_requirement")) {
                                intData = json.getInt("location_power_requirement");
                            } else {
                                intData = 3;
                            }
                            Log.d("LoadDatabaseActivity", "location_power_requirement : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "location_power_requirement", intData);

                            // 位置情報許容精度
                            if (!json.isNull("location_accuracy")) {
                                intData = json.getInt("location_accuracy");
                            } else {
                                intData = 3;
                            }
                            Log.d("LoadDatabaseActivity", "location_accuracy : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "location_accuracy", intData);

                            // 位置情報許容精度しきい値
                            if (!json.isNull("location_accuracy_threshold")) {
                                intData = json.getInt("location_accuracy_threshold");
                            } else {
                                intData = 25;
                            }
                            Log.d("LoadDatabaseActivity", "location_accuracy_threshold : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "location_accuracy_threshold", intData);

                            // 位置情報停止判断速度
                            float floatData;
                            if (!json.isNull("location_stopped_threshold")) {
                                // The JSON number is read as a double and narrowed to float for
                                // storage; a value such as 1.5 stays 1.5.
                                floatData = (float)json.getDouble("location_stopped_threshold");
                            } else {
                                floatData = 1f;
                            }
                            Log.d("LoadDatabaseActivity", "location_stopped_threshold : " + floatData);
                            AppSession.putFloatPref(LoadDatabaseActivity.this, "location_stopped_threshold", floatData);

                            // 写真の解像度情報を取り出す
                            if (!json.isNull("work_photo_width")) {
                                // When width and height are both absent, the stored photo size
                                // becomes 800 by 600.
                                intData = json.getInt("work_photo_width");
                            } else {
                                intData = 800;
                            }
                            Log.d("LoadDatabaseActivity", "work_photo_width : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "work_photo_width", intData);
                            if (!json.isNull("work_photo_height")) {
                                intData = json.getInt("work_photo_height");
                            } else {
                                intData = 600;
                            }
                            Log.d("LoadDatabaseActivity", "work_photo_height : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "work_photo_height", intData);

                            // サポートアプリの説明を取り出す
                            String stringData;
                            // A missing or null note is saved as an empty string, so the
                            // preference always exists after a successful parse.
                            if (!json.isNull("support_app_notes")) {
                                stringData = json.getString("support_app_notes");
                            } else {
                                stringData = "";
                            }
                            Log.d("LoadDatabaseActivity", "support_app_notes : " + stringData);
                            AppSession.putStringPref(LoadDatabaseActivity.this, "support_app_notes", stringData);

                            // カメラ用のフラッシュモードを初期化
                            AppSession.putIntPref(LoadDatabaseActivity.this, "flash_mode", 0);

                            // カメラの撮影枚数をを取り出す
                            if (!json.isNull("work_photo_max_count")) {
                                intData = json.getInt("work_photo_max_count");
                            } else {
                                intData = 30;
                            }
                            Log.d("LoadDatabaseActivity", "work_photo_max_count : " + intData);
                            AppSession.putIntPref(LoadDatabaseActivity.this, "work_photo_max_count", intData);

                            // ログを記録
                            logger.logResult(currentDateTime, url, requestData, httpStatus, "ok", "");

                            // メインスレッドへ
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDatabase(databaseUrl, databaseSize);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("LoadDatabaseActivity", "onResponseエラー : " + e.toString());
                            SrsUtil.logException("LoadDatabaseActivity", e);
                            logger.logResult(currentDateTime, requestUrl, requestData, httpStatus, "Response ERROR", e.toString());
                            loadOk = false;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showRetryDialog(LoadDatabaseActivity.this);
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // 想定外の例外が発生した場合
            Log.e("LoadDatabaseActivity", "処理エラー : " + e.toString());
            SrsUtil.logException("LoadDatabaseActivity", e);
            logger.logResult(currentDateTime, url, "", -1, "処理エラー", e.toString());
            loadOk = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRetryDialog(LoadDatabaseActivity.this);
                }
            });
        }
    }

    // Databaseファイルをダウンロード
    public void downloadDatabase(String url, int bytes) {
        // Must run on the UI thread because it configures the progress bar before starting the
        // unauthenticated GET. After that, the transfer runs on OkHttp's thread.
        ProgressBar progressBar;
        progressBar = findViewById(R.id.pbLoadProgress);
        // The bar's maximum is the size the server reported, so progress shows 0 to databaseSize.
        // If the real file is longer, the bar simply stays full.
        progressBar.setMax(bytes);
        progressBar.setProgress(0);

        String currentDateTime = SrsUtil.getCurrentDateTime();

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The limits are 60 s to connect, 20 s to write and 120 s to read. In OkHttp the read
            // limit applies to each read rather than to the whole transfer, so a slow but steady
            // download is not cut off.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(120000L, TimeUnit.MILLISECONDS)
                    .build();

            final String requestUrl = url;
            final String currentDatetime = currentDateTime;
            final String requestData = request.toString();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("LoadDatabaseActivity", "通信エラー: " + e.toString());
                    SrsUtil.logException("LoadDatabaseActivity", e);
                    loadOk = false;
                    logger.logResult(currentDatetime, requestUrl, requestData, -1, "通信エラー", e.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRetryDialog(LoadDatabaseActivity.this);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // On a non-200 status the body is never read; only the status and message are
                    // logged.
                    final int httpStatus = response.code();

                    if (httpStatus != AppConstants.HTTP_OK) {
                        // HTTP通信エラー
                        Log.e("LoadDatabaseActivity", "HTTP STATUSエラー : " + httpStatus);
                        loadOk = false;
                        logger.logResult(currentDatetime, requestUrl, requestData, httpStatus, response.message(), getString(R.string.http_failed));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SrsUtil.writeLog("LoadDatabaseActivity", getString(R.string.http_failed) + "(HTTP" + httpStatus + ")", 4);
                                showRetryDialog(LoadDatabaseActivity.this);
                            }
                        });
                    } else {
                        // ダウンロードしたデータをデータベースに格納
                        // アプリケーション用フォルダーがなければ作ります。
                        String path = AppSession.getAppDirectory();
                        File file = new File(path);
                        if (!file.exists()) {
                            if (!file.mkdir()) {
                                Log.e("LoadDatabaseActivity", "Make Dir Error");
                                SrsUtil.writeLog("LoadDatabaseActivity", "Make Dir Error", 4);
                            }
                        }

                        try {
                            // 開いてるデータベースがあれば閉じる
                            MasterDatabaseHelper database = session.getMasterDatabase();
                            if (database != null) {
                                database.close();
                            }
                            // データファイルを作成
                            String masterPath = path + "/" + "master.db3";
                            // The download is written beside master.db3 and replaces it only once it
                            // is complete, so a broken download leaves the previous database whole.
                            File downloadFile = new File(masterPath + ".download");

                            // ファイルに保存
                            // The streams are closed whether the download completes or fails.
                            try (InputStream input = response.body().byteStream();
                                 DataInputStream dataInput = new DataInputStream(input);
                                 FileOutputStream output = new FileOutputStream(downloadFile);
                                 DataOutputStream dataOutput = new DataOutputStream(output)) {
                                // Each 128-byte chunk posts one UI update, so a 1,280,000-byte
                                // file queues 10,000 runnables.
                                byte[] buffer = new byte[128];
                                int nRead;
                                downloadedBytes = 0;
                                while ((nRead = dataInput.read(buffer)) != -1) {
                                    dataOutput.write(buffer, 0, nRead);
                                    downloadedBytes += nRead;
                                    // プログレスバー更新
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressBar progressBar;
                                            progressBar = findViewById(R.id.pbLoadProgress);
                                            progressBar.setProgress(downloadedBytes);
                                            TextView textView = findViewById(R.id.tvLoadStatus);
                                            // Shows text such as "2560/1280000Byte", using the
                                            // reported total and not the real file length.
                                            textView.setText(downloadedBytes + "/" + databaseSize + "Byte");
                                        }
                                    });
                                }
                            }
                            // renameTo reports failure only through its return value, so the
                            // failure is turned into an IOException to reach the catch and the
                            // retry dialog. In that case the .download file is left on disk.
                            if (!downloadFile.renameTo(new File(masterPath))) {
                                throw new IOException("Rename Error: " + downloadFile);
                            }

                            // データベースの使用準備
                            session.initMasterDatabase(masterPath);
                            Log.d("LoadDatabaseActivity", "masterDatabasePath : " + masterPath);

                            // ログを記録
                            logger.logResult(currentDatetime, requestUrl, requestData, httpStatus, "ok", "");

                            // 画面を遷移
                            Intent intent;
                            intent = new Intent(LoadDatabaseActivity.this.getApplication(), TopActivity.class);
                            // With CLEAR_TOP, if TopActivity is already in the task, the
                            // activities above it are removed instead of a second copy being
                            // stacked on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(0, 0); // アニメーションなし
                            finish();
                        } catch (Exception e) {
                            Log.e("LoadDatabaseActivity", "onResponseエラー : " + e.toString());
                            SrsUtil.logException("LoadDatabaseActivity", e);
                            logger.logResult(currentDatetime, requestUrl, requestData, httpStatus, "Response ERROR", e.toString());
                            loadOk = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showRetryDialog(LoadDatabaseActivity.this);
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // 想定外の例外が発生した場合
            Log.e("LoadDatabaseActivity", "処理エラー : " + e.toString());
            SrsUtil.logException("LoadDatabaseActivity", e);
            logger.logResult(currentDateTime, url, "", -1, "DB取得失敗", e.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRetryDialog(LoadDatabaseActivity.this);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loaddatabase);

        // キーストアマネージャー
        cipher = KeyStoreManager.getInstance(this);
        // アプリ共有変数を取得
        session = AppSession.getInstance();

        // ログの記録を準備
        logger = ActivityLogger.getInstance();

        // The Handler is bound to the main looper, so TokenLoader runs on the UI thread one second
        // (1000 ms) after onCreate.
        Handler handler = new Handler();
        handler.postDelayed(new TokenLoader(), 1000);
    }

    // 保存されたトークンを復号し、データベースの情報を要求するクラス
    class TokenLoader implements Runnable {
        @Override
        public void run() {
            // Reads the encrypted token saved under "userToken", using an empty string as the
            // default when none is stored, and decrypts it with the KeyStoreManager set up in
            // onCreate.
            String tokenString = AppSession.getStringPref(LoadDatabaseActivity.this, "userToken", "");
            String token = cipher.decryptString(tokenString);
            // This call only enqueues the network request, so the UI thread is not blocked while
            // it waits.
            requestDatabaseInfo(token);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Every item of the inflated menu is hidden, so this screen offers no options even though
        // the menu is created.
        for(int i=0; i<menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The lifecycle overrides below only add verbose logs; none of them cancels a call in
        // progress, so callbacks can still arrive while the screen is paused or stopped.
        super.onDestroy();
        Log.v("LoadDatabaseActivity", "onDestroy()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls through to the default handling, since no item is visible on this screen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("LoadDatabaseActivity", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("LoadDatabaseActivity", "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("LoadDatabaseActivity", "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("LoadDatabaseActivity", "onStop()");
    }
}
