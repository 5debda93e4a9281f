/*
 * Shows a multi-line URL text dialog prefilled with the given string. Confirming with non-empty
 * text writes it into the static apiUrlText view of SettingsActivity and closes the dialog, while
 * empty text shows an error alert and keeps the dialog open. Nothing is stored as a preference in
 * this code.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.SettingsActivity;

//アラートを出すのはこのDialogの仕事
public class UrlInputDialog extends Dialog {

    public TextView titleView;
    public TextView cancelView;
    public EditText urlInput;
    public Button confirmButton;

    /**
     * コンストラクタ
     */
    public UrlInputDialog(final Context context, final String title, String initString){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // カスタムレイアウトのViewを設定
        setContentView(R.layout.input_url_dlg);

        // Viewを紐づけ
        titleView = (TextView)findViewById(R.id.inputURLDialogTitle);
        cancelView = (TextView)findViewById(R.id.inputURLDialogCancel);
        urlInput = (EditText)findViewById(R.id.inputURL);
        confirmButton = (Button)findViewById(R.id.customDialogRight);

        // URL入力用の複数行テキスト
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Viewにセット
        titleView.setText(title);
        urlInput.setText(initString);

        // 8dpをpxに換算してpaddingを設定
        float d = context.getResources().getDisplayMetrics().density;
        int p = (int) (8 * d + 0.5f);
        // Uses the same dp-to-pixel rounding as the number dialogs, but with equal padding on all
        // four sides.
        urlInput.setPadding(p, p, p, p);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            // ボタンのクリックリスナー
            @Override
            public void onClick(View view) {
                //バリデーション
                String url = urlInput.getText().toString();
                AlertDialog.Builder dialog;
                String message = "";

                //バリデーションは入力されたかのみ
                //未入力
                if(url.equals("")){
                    message = title + "は入力必須です。";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                    dialog.setMessage(message)
                            .setPositiveButton("確認", null)
                            .show();
                }
                else {
                    // Reads the field again rather than using url; both hold the same text at this
                    // point.
                    SettingsActivity.apiUrlText.setText(urlInput.getText().toString());
                    dismiss();
                    return;//ここで処理終了
                }

            }
        });

    }

}
