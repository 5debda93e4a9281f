/*
 * Shows whether sending the work data succeeded and where the user goes next. onCreate reads the
 * mode, workId and error message from the intent; a null error message means success and hides the
 * detail text. The OK handler opens the top page or the work management screen and clears the
 * screens above it, while the hardware back key is ignored. Only after an error does the action
 * bar offer a back button, which finishes with RESULT_CANCELED so the calling screen can react.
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

import app.session.AppSession;

public class WorkSendResultActivity extends Activity {
    private AppSession sharedInstance; // 共有インスタンス
    private int mode; // 起動モード(2:トップページへ それ以外:作業管理へ)
    private int workId; // 作業Id
    private String sendErrorMessage; // データ送信エラー発生時のエラーメッセージ

    /**
     * ハードキーの「戻る」ボタン無視
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // Only the press of the back key is swallowed; the release and all other keys still go to
        // the default handling.
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            int keyCode = event.getKeyCode();
            if( keyCode == KeyEvent.KEYCODE_BACK ){
                return true;
            }
        }
        return super.dispatchKeyEvent( event );
    }

    /**
     * OKボタン選択時処理
     * @param v ボタン
     */
    public void onClickWorkSendResultOK(View v) {
        final Intent intent;
        if( mode == 2 ){
            // トップページへ
            intent = new Intent(this,TopActivity.class);
        } else {
            // 作業管理画面へ
            intent = new Intent(this,WorkManageActivity.class);
        }
        // 遷移先より上に積まれたActivityは破棄する
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("WorkSendResultActivity","onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_work_send_result);

        sharedInstance = AppSession.getInstance();

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode",0);
        // workId is -1 when the caller passes none; nothing shown in this class reads it later.
        workId = intent.getIntExtra("workId",-1);
        sendErrorMessage = intent.getStringExtra("sendErrorMessage");

        final TextView resultText = (TextView)findViewById(R.id.resultTextView);
        final TextView errorText = (TextView)findViewById(R.id.detailTextView);
        // The presence of an error message is the only signal of failure; the caller's mode does
        // not affect which text is shown.
        if( sendErrorMessage == null ){
            // データ送信成功
            resultText.setText(R.string.work_send_success_message);
            errorText.setVisibility(View.GONE);
        } else {
            // データ送信エラー
            resultText.setText(R.string.work_send_error_message);
            resultText.setTextColor(Color.RED);
            errorText.setText(sendErrorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * @brief 送信エラー時のみ「戻る」ボタンを表示する
     * @param menu メニュー
     * @return 親クラスの結果
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On success no menu is inflated, so the only way out is the OK button.
        if( sendErrorMessage != null ){
            getMenuInflater().inflate(R.menu.menu_actionbar_back, menu);

            MenuItem actionItem = menu.findItem(R.id.action_acthome);
            MenuItemCompat.setShowAsAction(actionItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            final Button bt = (Button)MenuItemCompat.getActionView(actionItem);
            actionItem.setTitle("戻る");
            bt.setText("戻る");
            bt.setTextColor(getResources().getColor(R.color.colorActionbarText));
            bt.setBackgroundColor(Color.argb(0,0,0,0));
            bt.setOnClickListener(new View.OnClickListener() {
                /**
                 * 「戻る」ボタン選択時の動作
                 * @param v ボタン
                 */
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WorkSendResultActivity.this,WorkSendActivity.class);
                    // The intent sent back with RESULT_CANCELED carries no extras; the caller gets
                    // only the cancel code.
                    setResult(Activity.RESULT_CANCELED,intent);
                    finish();
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
