/*
 * Shows a titled dialog that edits one whole-number setting. It prefills the field from a display
 * string with its last character removed. On the confirm button it checks the text for emptiness,
 * integer form and the min..max range, in that order. The first failed check shows an error alert
 * and leaves the dialog open. A passing value is saved as an int preference under a key chosen by
 * the exact title, echoed with its unit into a static text view of SettingsActivity, and the
 * dialog closes. The cancel view is bound but gets no listener here.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.session.AppSession;
import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.SettingsActivity;

//入力の際のバリデーションについては数字に特化しています
//アラートを出すのはこのDialogの仕事
public class IntegerInputDialog extends Dialog {

    public TextView titleView;
    public TextView cancelView;
    public EditText numberInput;
    public TextView unitView;
    public Button confirmButton;

    /**
     * コンストラクタ
     */
    public IntegerInputDialog(Context context, String title, String unit
            , String initString, int min, int max) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // カスタムレイアウトのViewを設定
        setContentView(R.layout.input_number_dlg);

        // Viewを紐づけ
        titleView = (TextView) findViewById(R.id.inputNumberDialogTitle);
        cancelView = (TextView) findViewById(R.id.inputNumberDialogCancel);
        numberInput = (EditText) findViewById(R.id.inputNumber);
        unitView = (TextView) findViewById(R.id.inputNumberUnit);
        confirmButton = (Button) findViewById(R.id.customDialogRight);


        // Viewにセット
        titleView.setText(title);
        //初期値の末尾の1文字（単位）を取り除く
        if (initString != null && initString.length() > 0) {
            // Drops exactly one character whatever the unit's length, so "30秒" becomes "30"; a
            // unit of several characters would leave the rest of it in the field.
            initString = initString.substring(0, initString.length() - 1);
        }
        numberInput.setText(initString);
        unitView.setText(unit);

        // 8dpをpxに換算してpaddingを設定（下のみ5倍）
        float d = context.getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 2.0, 8*2+0.5 = 16.5 truncates to 16 px, which gives 80
        // px of bottom padding.
        int p = (int) (8 * d + 0.5f);
        numberInput.setPadding(p, p, p, p * 5);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            // ボタンのクリックリスナー
            @Override
            public void onClick(View view) {
                //バリデーション
                String numberString = numberInput.getText().toString();
                AlertDialog.Builder dialog;
                String message = "";

                //未入力
                if (numberString.equals("")) {
                    message = title + "は入力必須です。";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                } else if (!isInteger(numberString)) {
                    message = "整数を入力してください";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                } else if (min > Integer.parseInt(numberString) || max < Integer.parseInt(numberString)) {
                    message = "入力可能範囲は " + min + " から " + max + " です。";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                }
                //OK
                else {
                    int val = Integer.parseInt(numberString);
                    //値は設定に保存し、表示には単位を付加
                    String valUnit = val + unit;

                    //タイトルごとに値を保存して表示を更新する
                    switch (title) {
                        case "位置計測間隔":
                            AppSession.putIntPref(context, "location_interval_seconds", val);
                            SettingsActivity.sensorSpanText.setText(valUnit);
                            break;
                        case "作業軌跡送信間隔":
                            AppSession.putIntPref(context, "location_post_interval_seconds", val);
                            SettingsActivity.removerSendSpanText.setText(valUnit);
                            break;
                        case "注意喚起距離":
                            AppSession.putIntPref(context, "alert_distance", val);
                            SettingsActivity.alertDistanceText.setText(valUnit);
                            break;
                        case "注意喚起解除時間":
                            AppSession.putIntPref(context, "alert_release_time", val);
                            SettingsActivity.alertReleaseTimeText.setText(valUnit);
                            break;
                        case "位置情報精度判断閾値":
                            AppSession.putIntPref(context, "location_accuracy_threshold", val);
                            SettingsActivity.accuracyThresholdText.setText(valUnit);
                            break;
                    }
                    // Returning here skips the shared alert code below, whose builder is never
                    // assigned on this path.
                    dismiss();
                    return;//ここで処理終了
                }

                //バリデーションでひっかかったときの処理
                dialog.setMessage(message)
                        .setPositiveButton("確認", null)
                        .show();
            }
        });

    }

    /**
     * 整数か否か
     */
    private static boolean isInteger(String j) {
        boolean checkOk = false;
        //これは自然数+マイナスのみ対応します
        int num = j.charAt(0) == '-' ? 1 : 0;
        int length = j.length();
        // A lone "-" never enters the loop, so checkOk stays false and the method returns false.
        for (int i = num; i < length; i++) {
            char c = j.charAt(i);
            checkOk = Character.isDigit(c);
            if (!checkOk) {
                break;
            }
        }
        //intに収まらない値は不可
        if (checkOk) {
            try {
                // Digits alone do not bound the size: "9999999999" passes the loop but overflows
                // int, so parseInt throws and the result becomes false.
                Integer.parseInt(j);
            } catch (NumberFormatException e) {
                checkOk = false;
            }
        }

        return checkOk;
    }

}
