/*
 * Login screen that prefills the saved user name and password, checks them when the send button is
 * tapped, and starts a two-step network login: a fiscal-year GET, then an authentication POST made
 * from FiscalYearCallback. The activity is shared state for that chain, since the callback and
 * Runnable classes read and write its cipher, logger and authToken fields. onCreate must set
 * cipher, logger and session before onClickAuth runs. Screen changes call
 * overridePendingTransition(0, 0), so no transition is animated. Success leads to
 * LoadDatabaseActivity, and some failures relaunch this activity.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import app.session.AppSession;
import app.util.KeyStoreManager;
import app.util.SrsUtil;

import logging.ActivityLogger;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class LoginActivity extends Activity {

    /**
     * Package-private so the login callbacks can encrypt the token and log results through this
     * activity.
     */
    KeyStoreManager cipher;
    ActivityLogger logger;
    AppSession session;

    /**
     * Set by LoginCallback when a response carries a token and read by LoginSuccess;
     * FiscalYearCallback clears it before each authentication request.
     */
    String authToken = "";

    private EditText passwordInput;
    private ImageButton showPasswordButton;
    /**
     * Starts false, so the first tap on the eye button shows the password.
     */
    private boolean passwordVisible = false;

    /**
     * Starts the first login step asynchronously; the result goes to FiscalYearCallback, which
     * carries the credentials and btn forward. The catch covers only URL building and enqueueing,
     * and failures after enqueue arrive through the callback instead.
     */
    public void fetchFiscalYear(final String userName, final String userPassword, final Button btn) {
        try {
            String url = AppSession.buildApiUrl(this, AppConstants.FISCAL_YEAR_PATH);
            Request request = new Request.Builder().url(url).build();

            // A new client is built per call with 20-second connect, write and read timeouts;
            // FiscalYearCallback builds its own client with the same limits.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();

            client.newCall(request).enqueue(new FiscalYearCallback(this, btn, userName, userPassword));
        } catch (Exception ex) {
            logger.logError(this, "ログイン認証（システム運用年度API）", 0, ex.toString());
            Log.e("LoginActivity", "ログイン認証（システム運用年度API） : " + ex.toString());
            SrsUtil.logException("LoginActivity", ex);
            // Called from the UI thread, runOnUiThread runs this recovery immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
                    // Recovery starts a fresh LoginActivity and finishes this one, so onCreate
                    // prefills the saved credentials again.
                    Intent i = new Intent(getApplication(), LoginActivity.class);
                    LoginActivity.this.startActivity(i);
                    LoginActivity.this.overridePendingTransition(0, 0);
                    LoginActivity.this.finish();
                }
            });
        }
    }

    //=====================================
    //  finish()のオーバーライド
    //=====================================
    @Override
    public void finish() {
        // Every finish, including those called from the callbacks, drops the closing animation.
        super.finish();
        overridePendingTransition(0, 0);

    }

    /**
     * Bound to the send button; v must be that Button, because it is cast here and later
     * re-enabled by the callback Runnables.
     */
    public void onClickAuth(View v) {
        String userName = ((EditText)findViewById(R.id.etUserName)).getText().toString();
        String userPassword = ((EditText)findViewById(R.id.etUserPassword)).getText().toString();

        // An empty name or password stops here with a short toast and leaves the button enabled,
        // so no request is made.
        if(TextUtils.isEmpty(userName)) {
            Toast.makeText(this, "ユーザーＩＤを入力してください。", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(userPassword)) {
            Toast.makeText(this, "パスワードを入力してください。", Toast.LENGTH_SHORT).show();
            return;
        }

        // Log rows name this user from here on; TopActivity reads the rest of the user's master row.
        session.currentUser.userId = userName;
        logger.logAction(this, "ログイン.送信ボタンタップ");
        // 二度押しの為、処理完了まで送信ボタンのイネーブルを一時的にオフ
        Button btn;
        btn = (Button)v;
        btn.setEnabled(false);

        // 入力したユーザー名、パスワードを暗号化してプリファレンスに保存する
        String resultCryptText = cipher.encryptString(userName);
        // The credentials are saved before any request, so they are prefilled next time even if
        // login fails.
        AppSession.putStringPref(LoginActivity.this, "userName", resultCryptText);
        resultCryptText = cipher.encryptString(userPassword);
        AppSession.putStringPref(LoginActivity.this, "userPassword", resultCryptText);

        //============================================
        //システム運用年度取得APIリクエスト開始
        //============================================
        fetchFiscalYear(userName, userPassword, btn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // All three must be set before onClickAuth or any callback runs, because those use them
        // directly.
        cipher = KeyStoreManager.getInstance(this);
        logger = ActivityLogger.getInstance();
        session = AppSession.getInstance();
        // Resets the session's topDisplayed flag each time the login screen is created.
        session.topDisplayed = false;

        //============================================
        // プリファレンスからログイン情報の取得
        //============================================
        String userName = cipher.decryptString(AppSession.getStringPref(LoginActivity.this, "userName", ""));
        // decryptString receives the ciphertext that onClickAuth stored under the same keys.
        String userPassword = cipher.decryptString(AppSession.getStringPref(LoginActivity.this, "userPassword", ""));
        ((EditText)findViewById(R.id.etUserName)).setText(userName);
        ((EditText)findViewById(R.id.etUserPassword)).setText(userPassword);

        // パスワード表示切り替え用の設定
        passwordInput = (EditText) findViewById(R.id.etUserPassword);
        showPasswordButton = (ImageButton) findViewById(R.id.btnShowPassword);
        // Each tap sets the input type for the new state and then flips passwordVisible, so the
        // flag always describes what is on screen.
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    // パスワードを非表示にする
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.eye_outline); // 非表示用のアイコンに変更
                } else {
                    // パスワードを表示する
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPasswordButton.setImageResource(R.drawable.eye_off_outline); // 表示用のアイコンに変更
                }
                passwordVisible = !passwordVisible;
                passwordInput.setSelection(passwordInput.length()); // カーソルを末尾に維持
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lifecycle overrides only add a verbose log line after calling the superclass.
        Log.v("LoginActivity", "onDestroy()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings opens on top of the login screen without finishing it, so pressing back
            // returns here.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("LoginActivity", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("LoginActivity", "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("LoginActivity", "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("LoginActivity", "onStop()");
    }

}
