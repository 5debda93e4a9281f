/*
 * Runs on the UI thread when an error response's body cannot be parsed as JSON; it shows
 * processing_failed and re-enables the send button, and LoginCallback has already done the
 * logging.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

class LoginParseError implements Runnable {

    final LoginCallback loginCallback;

    LoginParseError(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toast.makeText(loginCallback.callback.activity, loginCallback.callback.activity.getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
        loginCallback.callback.btn.setEnabled(true);
    }
}
