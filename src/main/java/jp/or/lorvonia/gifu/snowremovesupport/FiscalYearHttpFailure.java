/*
 * Runs on the UI thread after the fiscal-year request returns a non-OK status; it shows and logs
 * http_failed with the status code and re-enables the send button.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

import app.util.SrsUtil;

class FiscalYearHttpFailure implements Runnable {

    final FiscalYearCallback callback;
    final int responseCode;

    FiscalYearHttpFailure(FiscalYearCallback callback, int responseCode) {
        this.callback = callback;
        this.responseCode = responseCode;
    }

    @Override
    public void run() {
        // For example, status 500 appends (HTTP500) to the http_failed text.
        String message = callback.activity.getString(R.string.http_failed) + "(HTTP" + responseCode + ")";
        Toast.makeText(callback.activity, message, Toast.LENGTH_LONG).show();
        SrsUtil.writeLog("LoginActivity", message, 1);
        callback.btn.setEnabled(true);
    }
}
