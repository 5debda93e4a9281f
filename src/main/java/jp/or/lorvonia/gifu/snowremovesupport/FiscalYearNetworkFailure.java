/*
 * Runs on the UI thread when the fiscal-year request cannot complete; it shows network_failed as a
 * long toast, writes it to the app log and re-enables the send button so the user can retry.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

import app.util.SrsUtil;

class FiscalYearNetworkFailure implements Runnable {

    final FiscalYearCallback callback;

    FiscalYearNetworkFailure(FiscalYearCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String message = callback.activity.getString(R.string.network_failed);
        Toast.makeText(callback.activity, message, Toast.LENGTH_LONG).show();
        SrsUtil.writeLog("LoginActivity", message, 1);
        callback.btn.setEnabled(true);
    }
}
