/*
 * Acts as the app's splash and start screen: it shows the version, waits two seconds, then checks
 * camera, storage and location permissions and asks for them when any is missing. Once all are
 * granted it opens the worker database, picks the next screen from encrypted credentials kept in
 * preferences, and initialises the error log database. navigateByAuthState goes to TopActivity
 * while the saved token is under 24 hours old; otherwise authenticate chains an asynchronous
 * fiscal-year request and a login request, saves the new token on success and opens
 * LoadDatabaseActivity. Every failure ends on LoginActivity. cipher, appState and logger must be
 * set in onCreate before the delayed start uses them.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import logging.ActivityLogger;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.session.AppSession;
import app.util.KeyStoreManager;
import app.util.SrsUtil;

/**
 * Each path out of this screen starts another activity and calls finish, so the splash never stays
 * behind in the back stack; the one exception is a granted-permission start while topDisplayed is
 * already true, which only closes the screen.
 */
public class MainActivity extends Activity {

    private static final String LOG_TAG = "MainActivity";

    // 暗号化クラス
    private KeyStoreManager cipher;

    // アプリ状態クラス
    public AppSession appState;

    // ログ記録クラス
    private ActivityLogger logger;

    // 2秒後の起動処理を待つHandler（onDestroyで取り消す）
    private Handler splashHandler;

    // 作業者テーブルとの接続
    private void setupWorkerDatabase() {
        // The worker database file sits in AppSession's base directory. initRepository must run
        // before getWorker, because getWorker reads through the repository it sets up.
        String url = AppSession.getBaseDirectory() + "/works.db3";
        appState.initRepository(this, url);
        // When no use_worker_id is stored, -1 is passed to getWorker as is.
        int id = AppSession.getIntPref(this, "use_worker_id", -1);
        appState.getWorker(id);
    }

    // アプリケーションバージョン情報の読込み
    private void loadVersionInfo() {
        PackageManager packageManager = this.getPackageManager();
        try {
            // GET_ACTIVITIES also asks for the activity list, but only versionCode and versionName
            // are read from the result.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            // versionCode goes into workerId and versionName into versionName, and onCreate shows
            // versionName as "Ver.%s". On failure both fields keep their earlier values and only an
            // error record is written.
            appState.workerId = packageInfo.versionCode;
            appState.versionName = packageInfo.versionName;
        } catch (Exception e) {
            // ログ記録
            this.logger.logError(MainActivity.this, "getAppVersionInfo", 0, e.toString());
            e.printStackTrace();
        }
    }

    // 自動ログイン
    public void authenticate(final String userName, final String userPassword) {
        // Log rows name this user from here on; TopActivity reads the rest of the user's master row.
        AppSession.getInstance().currentUser.userId = userName;
        // This try covers only building and queueing the fiscal-year request. Both callbacks run
        // later on OkHttp's worker thread, so their exceptions are handled by the inner try
        // blocks. Every screen change from there goes through runOnUiThread.
        try {
            // システム運用年度API
            final String fiscalYearUrl = AppSession.buildApiUrl(this, AppConstants.FISCAL_YEAR_PATH);

            // 通信パラメータ
            final Request fiscalYearRequest = new Request.Builder().url(fiscalYearUrl).build();

            // システム運用年度APIクライアントを生成
            final OkHttpClient fiscalYearClient = new OkHttpClient().newBuilder().connectTimeout(20000L, TimeUnit.MILLISECONDS).writeTimeout(20000L, TimeUnit.MILLISECONDS).readTimeout(20000L, TimeUnit.MILLISECONDS).build();

            // システム運用年度APIと通信
            fiscalYearClient.newCall(fiscalYearRequest).enqueue(new Callback() {
                // Called on a transport failure such as no connection or a timeout of 20000 ms on
                // connect, write or read. The user sees processing_failed and is sent to the login
                // screen.
                @Override
                public void onFailure(final Call call, final IOException e) {
                    Log.e(LOG_TAG, "通信エラー: " + e.toString());
                    // ログ記録
                    SrsUtil.logException(LOG_TAG, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplication(), LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads and closes the body stream, so the body is read once here,
                    // before the status check, and reused for logging and parsing.
                    final String body = response.body().string();
                    Log.d(LOG_TAG, "FiscalYear API : " + body);
                    final int code = response.code();
                    // Any status other than HTTP_OK is handled the same way, with no separate
                    // not-found case, and the error goes into the log at level 1.
                    if (code != AppConstants.HTTP_OK) {
                        Log.e(LOG_TAG, "HTTP STATUSエラー : " + code);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = MainActivity.this.getString(R.string.http_failed) + "(HTTP" + code + ")";
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                // ログ記録
                                SrsUtil.writeLog(LOG_TAG, message, 1);
                                // ログイン画面へ遷移
                                Intent intent = new Intent(getApplication(), LoginActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        });
                    } else {
                        // getInt throws a JSONException when fiscal_year is missing or is not an
                        // integer. A body that is not a JSON object throws in the constructor.
                        // Both cases reach the catch at the end of this block and lead to the
                        // login screen.
                        try {
                            // JSONをパース
                            JSONObject jsonObject = new JSONObject(body);
                            // 年度を取得
                            final int fiscalYear = jsonObject.getInt("fiscal_year");
                            // The fiscal year is saved before login is attempted, so it stays in
                            // preferences even when the login request later fails.
                            AppSession.putIntPref(MainActivity.this, "fiscal_year", fiscalYear);
                            Log.d(LOG_TAG, "システム運用年度 : " + fiscalYear);

                            // 認証APIにてログイン認証処理を行う。
                            // ユーザー名は、末尾に「@年度#ベンダー名」をつけたものにする。
                            String apiAuthUserName = userName + "@" + fiscalYear + "#VENDOR";
                            // The login name joins the plain user name, the fiscal year and a
                            // fixed suffix. For user u1 and a fiscal year value of 7 the result is
                            // u1@7#VENDOR.
                            Log.d(LOG_TAG, "apiAuthUserName : " + apiAuthUserName);

                            // ユーザー認証API
                            final String loginUrl = AppSession.buildApiUrl(MainActivity.this, AppConstants.LOGIN_PATH);
                            // エラーが発生したときのエラーログ記録のために現在時刻を取得する。
                            final String currentDateTime = SrsUtil.getCurrentDateTime();

                            // currentDateTime was taken before the request was queued, so a
                            // not-found record carries the time of the attempt, not the time of
                            // the reply.
                            try {
                                // ユーザー認証APIへ渡すBODYパラメータを生成する。
                                FormBody formBody = new FormBody.Builder().add("username", apiAuthUserName).add("password", userPassword).build();
                                // 通信パラメータ
                                final Request userAuthRequest = new Request.Builder().url(loginUrl).post(formBody).build();

                                // ユーザー認証APIクライアントを生成
                                final OkHttpClient userAuthClient = new OkHttpClient().newBuilder().connectTimeout(20000L, TimeUnit.MILLISECONDS).writeTimeout(20000L, TimeUnit.MILLISECONDS).readTimeout(20000L, TimeUnit.MILLISECONDS).build();

                                // エラーログ記録用にBODYパラメータを文字列にする。
                                final String bodyString = formBody.toString();

                                // ユーザー認証APIと通信を実施する。
                                userAuthClient.newCall(userAuthRequest).enqueue(new Callback() {
                                    // Network failure on the login call. It shows network_failed
                                    // briefly, not the longer processing_failed toast used for the
                                    // first call, and then returns to the login screen.
                                    @Override
                                    public void onFailure(final Call call, final IOException e) {
                                        Log.e(LOG_TAG, "通信エラー: " + e.toString());
                                        // ログ記録
                                        SrsUtil.logException(LOG_TAG, e);
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
                                                Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                startActivity(intent);
                                                overridePendingTransition(0, 0);
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // 戻り値のJSONをテキストデータとして取り出す。
                                        String body = response.body().string();
                                        // 認証トークンを含むため本文はログに出さない。
                                        Log.d(LOG_TAG, "LoginAPI : response received");
                                        // Only 404 is written through logger.logResult, with time,
                                        // URL, form body text, headers and a message. That write
                                        // happens on the OkHttp thread before the UI hop. Other
                                        // non-200 codes are recorded only through SrsUtil.writeLog
                                        // at level 4.
                                        final int code = response.code();
                                        if (code == AppConstants.HTTP_NOT_FOUND) {
                                            Log.e(LOG_TAG, "HTTP STATUSエラー Not Found : " + code);
                                            logger.logResult(currentDateTime, loginUrl, bodyString, code, response.headers().toString(), "サーバーが見つかりません。");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(MainActivity.this, getString(R.string.not_found), Toast.LENGTH_LONG).show();
                                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                    startActivity(intent);
                                                    overridePendingTransition(0, 0);
                                                    finish();
                                                }
                                            });
                                        } else if (code != AppConstants.HTTP_OK) {
                                            Log.e(LOG_TAG, "HTTP STATUSエラー : " + code);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String message = MainActivity.this.getString(R.string.http_failed) + "(HTTP" + code + ")";
                                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                                    // ログ記録
                                                    SrsUtil.writeLog(LOG_TAG, message, 4);
                                                    // ログイン画面へ遷移
                                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                    startActivity(intent);
                                                    overridePendingTransition(0, 0);
                                                    finish();
                                                }
                                            });
                                        } else {
                                            // Only a 200 reply reaches here. A body that is not a
                                            // JSON object, or a token of a type getString cannot
                                            // read, goes to the catch below and then to the login
                                            // screen.
                                            try {
                                                JSONObject jsonObject = new JSONObject(body);

                                                // isNull is true both when token is absent and when
                                                // it is JSON null. Both give an empty string, so
                                                // they take the same failure branch as an empty
                                                // token value.
                                                String token;
                                                // ユーザー認証APIから取得した認証トークンを取り出す。
                                                if (!jsonObject.isNull("token")) {
                                                    token = jsonObject.getString("token");
                                                    Log.d(LOG_TAG, "TOKEN : received");
                                                } else {
                                                    token = "";
                                                }

                                                // A non-empty token counts as success. An empty one
                                                // is logged at level 3 and sends the user to the
                                                // login screen without a toast.
                                                if (!token.isEmpty()) {
                                                    // The Runnable needs an effectively final copy
                                                    // because token is assigned in two branches above.
                                                    final String tokenCopy = token;
                                                    // Inside the Runnable the token is first kept in
                                                    // memory, then saved encrypted as userToken together
                                                    // with the current time as dateToken.
                                                    // navigateByAuthState reads exactly these two keys
                                                    // on the next start to measure the 24-hour window.
                                                    // userName and userPassword are not written here. In
                                                    // this class authenticate is called only from
                                                    // navigateByAuthState, after both were read and
                                                    // decrypted.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Toast.makeTextは一時的なメッセージを表示する。
                                                            Toast.makeText(MainActivity.this, getString(R.string.auth_successful), Toast.LENGTH_SHORT).show();
                                                            // ログ記録
                                                            SrsUtil.writeLog(LOG_TAG, getString(R.string.auth_successful), 2);
                                                            // ユーザ認証のトークンを保持する。
                                                            AppSession.getInstance().accessToken = tokenCopy;
                                                            // キーストア暗号化を用いて、ユーザ認証のトークンをAndroidSharedPreferenceに保存する。
                                                            AppSession.putStringPref(MainActivity.this, "userToken", cipher.encryptString(tokenCopy));
                                                            // ユーザ認証のトークンの日時をAndroidSharedPreferenceに保存する。
                                                            AppSession.putLongPref(MainActivity.this, "dateToken", System.currentTimeMillis());
                                                            // データベースの同期画面に遷移する。
                                                            Intent intent = new Intent(getApplication(), LoadDatabaseActivity.class);
                                                            // On success the next screen is
                                                            // LoadDatabaseActivity, not TopActivity, so data is
                                                            // loaded again after each fresh login.
                                                            startActivity(intent);
                                                            overridePendingTransition(0, 0);
                                                            finish();
                                                        }
                                                    });
                                                } else {
                                                    // 取得したトークンが無効なのでエラーログを記録したのちにログイン画面へ遷移する。
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // ログ記録
                                                            SrsUtil.writeLog(LOG_TAG, "取得したトークンが無効です。", 3);
                                                            // ログイン画面へ遷移する。
                                                            Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                            startActivity(intent);
                                                            overridePendingTransition(0, 0);
                                                            finish();
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                // ログ記録
                                                logger.logError(MainActivity.this, "認証", 0, e.toString());
                                                // The error is logged three ways: the logger's error
                                                // table, Logcat, and SrsUtil's exception log. The
                                                // user is then sent to the login screen with no
                                                // toast.
                                                Log.e(LOG_TAG, "onResponseエラー : " + e.toString());
                                                // ログ記録
                                                SrsUtil.logException(LOG_TAG, e);
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // ログイン画面へ遷移する。
                                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                        startActivity(intent);
                                                        overridePendingTransition(0, 0);
                                                        finish();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // ログ記録
                                logger.logError(MainActivity.this, "認証", 0, e.toString());
                                // Covers building the form body, the login request and its client,
                                // and queueing the call, all on the fiscal-year callback's thread.
                                Log.e(LOG_TAG, "処理エラー : " + e.toString());
                                // ログ記録
                                SrsUtil.logException(LOG_TAG, e);
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ログイン画面へ遷移する。
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                        finish();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // ログ記録
                            logger.logError(MainActivity.this, "ログイン認証[自動ログイン]（ユーザー認証API）", 0, e.toString());
                            // Reached when the fiscal-year body cannot be parsed. The user name
                            // and the password were never sent in this case.
                            Log.e(LOG_TAG, "ログイン認証処理[自動ログイン]（ユーザー認証API）エラー : " + e.toString());
                            // ログ記録
                            SrsUtil.logException(LOG_TAG, e);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ログイン画面へ遷移する。
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // ログ記録
            logger.logError(this, "ログイン認証[自動ログイン]（システム運用年度API）", 0, e.toString());
            // This catch runs on the calling thread. For example, Request.Builder.url throws
            // IllegalArgumentException for a string that is not a valid HTTP or HTTPS URL.
            Log.e(LOG_TAG, "ログイン認証[自動ログイン]（システム運用年度API） : " + e.toString());
            // ログ記録
            SrsUtil.logException(LOG_TAG, e);
            // When authenticate is called from the main thread, runOnUiThread runs this Runnable
            // at once rather than posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ログイン画面へ遷移する。
                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
    }

    // パーミッションの確認
    public void checkPermissions() {
        //システムカメラ
        boolean pc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        //書き込み
        boolean pw = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        //現在地取得
        boolean pl = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // All three permissions must already be granted. Otherwise one request with code 777 asks
        // for all three, and onRequestPermissionsResult continues from there. navigateByAuthState
        // may call finish, but finish does not return early, so initDatabase and logAction below
        // still run.
        if (pc && pw && pl) {
            // データベースと接続
            setupWorkerDatabase();
            //スプラッシュ画面の遷移を行う。
            navigateByAuthState();
            //エラーログDBの初期化
            logger.initDatabase(this);
            logger.logAction(this, "パーミッションは許可されています。");
        } else {
            // パーミッションの確認 messsage…1:カメラ 2:書込み 3:現在地
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 777);
        }
    }

    // 認証情報を判別し適切な画面へ遷移する。
    public void navigateByAuthState() {
        // 登録されたユーザ認証情報の状態を格納する。
        boolean isCommonToken = false;

        // 復号したユーザ名・パスワードとトークン取得からの経過時間
        String returnPassword = "";
        // Empty strings and a zero gap are the defaults kept when the credentials are incomplete
        // or decryption fails.
        String userName = "";
        long gap = 0;
        // Any failure in decryption or in reading dateToken lands in the catch, which clears the
        // stored preferences through clearUserPrefs. The next start then finds no credentials
        // and goes to the login screen.
        try {
            // 登録されたユーザ認証情報を取得する。
            String encryptedUserName = AppSession.getStringPref(this, "userName", "");
            // All three encrypted values must be non-empty before any decryption is tried. If one
            // is missing, the in-memory token is cleared and the login screen follows.
            String encryptedPassword = AppSession.getStringPref(this, "userPassword", "");
            String encryptedToken = AppSession.getStringPref(this, "userToken", "");
            if (encryptedUserName.length() > 0 && encryptedPassword.length() > 0 && encryptedToken.length() > 0) {
                // 復号を実行する。
                userName = cipher.decryptString(encryptedUserName);
                // A decrypt failure on any of the three values throws into the catch below.
                // appState.accessToken is set only after all three succeed.
                returnPassword = cipher.decryptString(encryptedPassword);
                String token = cipher.decryptString(encryptedToken);
                // 復号したトークンを短期メモリに保持する。
                appState.accessToken = token;
                // A dateToken of 0 is the default for a missing key. It keeps isCommonToken false
                // even though the decrypted token has already been put in appState.
                long date = AppSession.getLongPref(this, "dateToken", 0L);
                // gap is the number of milliseconds since the token was saved. If the device clock
                // has gone back, gap is negative and falls below the 24-hour limit.
                gap = System.currentTimeMillis() - date;
                // 保持したユーザ名・パスワード・トークンの内容を確認する。
                if (userName.length() > 0 && returnPassword.length() > 0 && token.length() > 0 && date != 0) {
                    // 復号とトークン日時の取得が正常に実行されたことを記録する。
                    isCommonToken = true;
                }
            } else {
                // 認証情報が揃っていないため保持するトークンを破棄する。
                appState.accessToken = "";
            }
        } catch (Exception e) {
            // 復号化、トークン日時の取得のいずれかが失敗した場合のエラー時の処理を行う。
            // ログ記録
            SrsUtil.writeLog(LOG_TAG, "無効な認証情報が存在します。" + e.getMessage(), 3);
            // 初期化後にログイン画面が表示される様にする。
            // ログ記録
            SrsUtil.writeLog(LOG_TAG, "認証情報を初期化します。", 2);
            // SharedPreferences情報を初期化
            appState.clearUserPrefs(this);
            // 保持するトークンを破棄する。
            appState.accessToken = "";
        }
        // 86400000 ms is 24 × 60 × 60 × 1000. A gap of 90000000 ms (25 hours) leads to
        // authenticate with the stored credentials. A gap of 3600000 ms (1 hour) skips login and
        // uses the decrypted token.
        if (isCommonToken) {
            // 24時間以内の起動であればログイン認証を省略する。
            if (gap >= 86400000L) {
                // ログ記録
                SrsUtil.writeLog(LOG_TAG, "トークンが期限切れのため、記録された認証情報でユーザー認証を行います。", 2);
                // ユーザー認証を実行する。
                authenticate(userName, returnPassword);
                // The return skips the finish below, because authenticate's callbacks finish this
                // screen themselves once the requests end.
                return;
            } else {
                // ログ記録
                SrsUtil.writeLog(LOG_TAG, "有効なトークンが確認されたため、ユーザー認証を省略します。displayedTop=" + appState.topDisplayed, 2);
                // トップ画面が表示されていなければトップ画面に遷移する。
                if (!appState.topDisplayed) {
                    // The topDisplayed check prevents a second TopActivity when one is already
                    // showing.
                    startActivity(new Intent(getApplication(), TopActivity.class));
                    overridePendingTransition(0, 0);
                    // ログ記録
                    SrsUtil.writeLog(LOG_TAG, "スタンバイ画面を表示します。", 2);
                }
            }
        } else {
            // ログ記録
            SrsUtil.writeLog(LOG_TAG, "有効なトークンが存在しないため、ログイン画面に遷移します。", 2);
            // 有効な認証情報がないためユーザ認証画面に遷移する。
            startActivity(new Intent(getApplication(), LoginActivity.class));
            overridePendingTransition(0, 0);
        }
        // Reached on both paths that do not authenticate. When topDisplayed is true no screen is
        // started, but the activity still closes.
        finish();
    }

    /**
     * The exit transition is set to none after super.finish, so closing this screen has no
     * animation. Each finish, including those from the callbacks, is logged at level 1.
     */
    @Override
    public void finish() {
        SrsUtil.writeLog(LOG_TAG, "finish()", 1);
        // アクティビティのアニメーション設定
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Only request code 10 with RESULT_OK is handled. Status 0 restarts this screen, status 999
     * closes it, and any other status is only logged. Bundle.getInt returns 0 when status is
     * missing, which also leads to a restart.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10) {
            // スルーする
        } else if (resultCode != RESULT_OK) {
            // スルーする
        } else {
            int status = data.getExtras().getInt("status");
            Log.i(LOG_TAG, "status = " + status);
            // ログ記録
            SrsUtil.writeLog(LOG_TAG, "status = " + status, 2);

            //再起動
            if (status == 0) {
                // ログ記録
                SrsUtil.writeLog(LOG_TAG, "onActivityResult() MainActivityを再生成します。", 2);
                // A new MainActivity runs the whole start sequence again: onCreate, the 2 s delay,
                // the permission check and navigateByAuthState.
                Intent intent = new Intent(getApplication(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
            //アプリを終了
            if (status == 999) {
                finish();
            }
        }
    }

    /**
     * onCreate shows the splash layout with the version and schedules the permission check two
     * seconds later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which Android enforces by throwing.
        // cipher, appState and logger are assigned here before loadVersionInfo and the
        // delayed permission check use them.
        super.onCreate(savedInstanceState);
        // ログ記録
        SrsUtil.writeLog(LOG_TAG, "アプリを起動します。", 2);
        //タイトルを非表示にする。
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // レイアウトの指定
        setContentView(R.layout.activity_splash);
        // 暗号化クラス
        cipher = KeyStoreManager.getInstance(this);
        // AppSessionのインスタンスを取得
        appState = AppSession.getInstance();
        // ログ記録クラス
        logger = ActivityLogger.getInstance();
        // APIのURL
        if (AppSession.getStringPref(this, "api_url", null) == null) {
            // This default is written only when api_url is absent (null). Any stored value, even
            // an empty one, is kept.
            AppSession.putStringPref(this, "api_url", "https://service.example/");
        }
        // アプリケーションバージョン情報の読込み
        this.loadVersionInfo();
        // ソフトバージョンを表示する。
        ((TextView) findViewById(R.id.textAppVersion)).setText(String.format("Ver.%s", appState.versionName));
        // 2秒後にDelayedStart(パーミッションの確認)が呼ばれる
        splashHandler = new Handler();
        // new Handler() binds to the looper of the main thread, where onCreate runs, so
        // checkPermissions also runs on the main thread 2000 ms later.
        splashHandler.postDelayed(new DelayedStart(), 2000L);
    }

    /**
     * DelayedStart is an inner class, not a static one, so it can call the outer activity's
     * checkPermissions.
     */
    class DelayedStart implements Runnable {
        @Override
        public void run() {
            // パーミッションの確認
            checkPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        // ログ記録
        SrsUtil.writeLog(LOG_TAG, "onDestroy()", 1);
        // A start still waiting in the splash delay is cancelled with the screen.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 777 matches the request in checkPermissions. grantResults follow that request's order:
     * camera, storage, location. If any of the three is denied, the app shows a toast and closes,
     * with no second request. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 777:
                // The success path repeats checkPermissions' order: database set-up, navigation,
                // then log database set-up.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // データベースと接続
                    setupWorkerDatabase();
                    //スプラッシュ画面の遷移を行う。
                    navigateByAuthState();
                    //エラーログDBの初期化
                    logger.initDatabase(this);
                    logger.logAction(this, "パーミッションが許可されました。");
                } else {
                    // パーミッションが拒否されたためアプリを終了する。
                    Toast.makeText(this, getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onStart and onStop only write verbose Logcat entries around the superclass calls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        Log.v(LOG_TAG, "onStop()");
        super.onStop();
    }
}
