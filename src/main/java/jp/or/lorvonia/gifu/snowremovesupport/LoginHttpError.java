/*
 * Runs on the UI thread when the authentication request returns an error status with no server
 * message; it shows http_failed with the status, for example (HTTP401) for 401, writes it to the
 * app log and re-enables the send button.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

import app.util.SrsUtil;

class LoginHttpError implements Runnable {

    final LoginCallback loginCallback;
    final int responseCode;

    LoginHttpError(LoginCallback loginCallback, int responseCode) {
        this.loginCallback = loginCallback;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        String message = loginCallback.callback.activity.getString(R.string.http_failed) + "(HTTP" + responseCode + ")";
        Toast.makeText(loginCallback.callback.activity, message, Toast.LENGTH_LONG).show();
        SrsUtil.writeLog("LoginActivity", message, 4);
        loginCallback.callback.btn.setEnabled(true);
    }
}
