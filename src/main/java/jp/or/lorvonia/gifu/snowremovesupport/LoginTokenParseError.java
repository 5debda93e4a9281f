/*
 * Runs on the UI thread when the OK response body cannot be read for a token; LoginCallback has
 * logged the error, so this shows processing_failed and re-enables the send button.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

class LoginTokenParseError implements Runnable {

    final LoginCallback loginCallback;

    LoginTokenParseError(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toast.makeText(loginCallback.callback.activity, loginCallback.callback.activity.getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
        loginCallback.callback.btn.setEnabled(true);
    }
}
