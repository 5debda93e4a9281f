/*
 * Runs on the UI thread when an error response carries a server message; it shows that message
 * with the status, writes it to the app log and re-enables the send button.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

import app.util.SrsUtil;

class LoginServerError implements Runnable {

    final LoginCallback loginCallback;
    final String errorMessage;
    final int responseCode;

    LoginServerError(LoginCallback loginCallback, String errorMessage, int responseCode) {
        this.loginCallback = loginCallback;
        this.errorMessage = errorMessage;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        // A message bad with status 400 gives bad(HTTP400).
        String message = errorMessage + "(HTTP" + responseCode + ")";
        Toast.makeText(loginCallback.callback.activity, message, Toast.LENGTH_LONG).show();
        SrsUtil.writeLog("LoginActivity", message, 1);
        loginCallback.callback.btn.setEnabled(true);
    }

}
