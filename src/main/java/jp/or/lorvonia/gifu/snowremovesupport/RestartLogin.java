/*
 * Runs on the UI thread when the fiscal-year response cannot be parsed or used. It shows
 * processing_failed, starts a fresh LoginActivity without animation and finishes the current one;
 * the new screen prefills the saved credentials when it is created.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.content.Intent;
import android.widget.Toast;

class RestartLogin implements Runnable {

    final FiscalYearCallback callback;

    RestartLogin(FiscalYearCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, callback.activity.getString(R.string.processing_failed), Toast.LENGTH_LONG).show();
        Intent i = new Intent(callback.activity.getApplication(), LoginActivity.class);
        callback.activity.startActivity(i);
        callback.activity.overridePendingTransition(0, 0);
        callback.activity.finish();
    }
}
