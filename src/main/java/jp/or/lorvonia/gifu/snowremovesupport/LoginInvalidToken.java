/*
 * Runs on the UI thread when authentication returns OK but no non-empty token. It shows
 * processing_failed, writes two app-log lines and re-enables the send button. It also records the
 * result through logger.logResult with the request details LoginCallback kept; on this path that
 * call is made here rather than in LoginCallback.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

import app.util.SrsUtil;

class LoginInvalidToken implements Runnable {

    final LoginCallback loginCallback;
    final int responseCode;

    LoginInvalidToken(LoginCallback loginCallback, int responseCode) {
        this.loginCallback = loginCallback;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        Toast.makeText(loginCallback.callback.activity, loginCallback.callback.activity.getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
        SrsUtil.writeLog("LoginActivity", "取得したトークンが無効です。(ログイン画面) ", 3);
        loginCallback.callback.btn.setEnabled(true);
        loginCallback.callback.activity.logger.logResult(loginCallback.timeStamp, loginCallback.url, loginCallback.requestInfo, responseCode, "cant get token", loginCallback.callback.activity.getString(R.string.processing_failed));
        SrsUtil.writeLog("LoginActivity", loginCallback.callback.activity.getString(R.string.processing_failed), 4);
    }
}
