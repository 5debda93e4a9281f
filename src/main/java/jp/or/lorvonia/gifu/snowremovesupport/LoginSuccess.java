/*
 * Runs on the UI thread after authentication returns a non-empty token. It makes the token the
 * session's access token, saves it encrypted together with the time it was saved, and deletes old
 * logs. It then opens LoadDatabaseActivity and finishes the login screen. The send button is not
 * re-enabled, because the activity is closing.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.content.Intent;
import android.widget.Toast;

import app.session.AppSession;
import app.util.SrsUtil;

class LoginSuccess implements Runnable {

    final LoginCallback loginCallback;
    final int responseCode;

    LoginSuccess(LoginCallback loginCallback, int responseCode) {
        this.loginCallback = loginCallback;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        Toast.makeText(loginCallback.callback.activity, loginCallback.callback.activity.getString(R.string.auth_successful), Toast.LENGTH_SHORT).show();
        SrsUtil.writeLog("LoginActivity", loginCallback.callback.activity.getString(R.string.auth_successful), 2);
        AppSession.getInstance().accessToken = loginCallback.callback.activity.authToken;
        AppSession.putStringPref(loginCallback.callback.activity, "userToken", loginCallback.callback.activity.cipher.encryptString(loginCallback.callback.activity.authToken));
        // Saved as milliseconds since the epoch, next to the encrypted token.
        AppSession.putLongPref(loginCallback.callback.activity, "dateToken", System.currentTimeMillis());
        SrsUtil.deleteOldLogs();

        Intent i = new Intent(loginCallback.callback.activity.getApplication(), LoadDatabaseActivity.class);
        loginCallback.callback.activity.startActivity(i);
        loginCallback.callback.activity.overridePendingTransition(0, 0);
        // Records the success as ok, using the status and the request details LoginCallback kept.
        loginCallback.callback.activity.logger.logResult(loginCallback.timeStamp, loginCallback.url, loginCallback.requestInfo, responseCode, "ok", "");
        loginCallback.callback.activity.finish();
    }
}
