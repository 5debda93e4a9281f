/*
 * Runs on the UI thread when building or enqueueing the login request throws; it shows
 * processing_failed and re-enables the send button, and writes no app-log line.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.widget.Toast;

class FiscalYearProcessingFailure implements Runnable {

    final FiscalYearCallback callback;

    FiscalYearProcessingFailure(FiscalYearCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, callback.activity.getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
        callback.btn.setEnabled(true);
    }
}
