/*
 * Runs on the UI thread when the authentication request cannot complete; LoginCallback has already
 * logged the failure, so this only shows a short network_failed toast and re-enables the send
 * button.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

class LoginNetworkFailure implements Runnable {

    final LoginCallback loginCallback;

    LoginNetworkFailure(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toast.makeText(loginCallback.callback.activity, loginCallback.callback.activity.getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
        loginCallback.callback.btn.setEnabled(true);
    }
}
