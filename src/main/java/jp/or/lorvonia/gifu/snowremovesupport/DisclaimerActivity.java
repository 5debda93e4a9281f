/*
 * Shows the notes text stored under "support_app_notes". If nothing has been stored yet, the ""
 * default leaves the screen blank.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.session.AppSession;

/**
 * 留意事項画面
 * Shows the notes on the support app ("support_app_notes") that LoadDatabaseActivity stores from
 * the master data. Opened from the Top menu; Back closes it and returns to TopActivity.
 */
public class DisclaimerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        ((TextView) findViewById(R.id.tvDisclaimer)).setText(AppSession.getStringPref(this, "support_app_notes", ""));
    }
}
