/*
 * Runs on the UI thread after a 404 from the authentication request; it shows not_found and
 * re-enables the send button, and LoginCallback has already logged the result.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

class LoginNotFound implements Runnable {

    final LoginCallback loginCallback;

    LoginNotFound(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toast.makeText(loginCallback.callback.activity,loginCallback.callback.activity.getString(R.string.not_found), Toast.LENGTH_LONG).show();
        loginCallback.callback.btn.setEnabled(true);
    }
}
