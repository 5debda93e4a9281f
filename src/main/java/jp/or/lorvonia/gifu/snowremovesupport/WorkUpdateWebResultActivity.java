/*
 * Shows the outcome of a web update from the intent extra "updateErrorMessage": when it is absent,
 * a success message is shown and the detail line is hidden; when present, an error message in red
 * is shown with the text in the detail line. The OK button returns to the work list and the back
 * key is swallowed. Only on error does the action bar offer a back button, which finishes with
 * RESULT_CANCELED.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 作業更新（WEB連携）：結果
 */
public class WorkUpdateWebResultActivity extends Activity {
    /**
     * Null means success; set in onCreate and read again when the options menu is built.
     */
    private String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("WorkUpdateWebResultActivity","onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_update_web_result);

        // データ受け取り
        Intent intent = getIntent();
        errorMessage = intent.getStringExtra("updateErrorMessage");

        //メッセージ表示
        TextView tvUpdateWebResult = (TextView)findViewById(R.id.tvUpdateWebResult);
        TextView tvUpdateWebResultDetail = (TextView)findViewById(R.id.tvUpdateWebResultDetail);

        // Any non-null value, even an empty string, is treated as an error.
        if (errorMessage == null) {
            tvUpdateWebResult.setText(R.string.update_web_success_message);
            tvUpdateWebResultDetail.setVisibility(View.GONE);
        }
        else {
            tvUpdateWebResult.setText(R.string.update_web_error_message);
            tvUpdateWebResult.setTextColor(Color.RED);
            tvUpdateWebResultDetail.setText(errorMessage);
            tvUpdateWebResultDetail.setVisibility(View.VISIBLE);
        }
    }

    public void onClickUpdateResultOK(View v){
        //作業一覧に戻る
        Intent intent = new Intent(this, WorkManageActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing work-list activity in the task is reused and
        // the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Consumed so the hardware back key does nothing on this screen.
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On success no menu is inflated, so the OK button is the way forward.
        if (errorMessage != null) {
            getMenuInflater().inflate(R.menu.menu_actionbar_back, menu);
            MenuItem actionHomeItem = menu.findItem(R.id.action_acthome);
            MenuItemCompat.setShowAsAction(actionHomeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            Button actionHomeView = (Button) MenuItemCompat.getActionView(actionHomeItem);
            actionHomeItem.setTitle("戻る");
            actionHomeView.setText("戻る");
            actionHomeView.setTextColor(getResources().getColor(R.color.colorActionbarText));
            actionHomeView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            actionHomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //作業更新（WEB連携）画面に戻る
                    Intent intent = new Intent(WorkUpdateWebResultActivity.this, WorkUpdateWebActivity.class);
                    // RESULT_CANCELED tells the calling screen that the user went back after an
                    // error.
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBar のアイテムを選択した時に呼び出される
        return super.onOptionsItemSelected(item);
    }
}
