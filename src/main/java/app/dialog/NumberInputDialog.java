/*
 * Shows a titled dialog that edits one decimal setting, prefilling the field from a display string
 * with the unit's length trimmed off the end. On confirm it checks, in order, for emptiness, a
 * parseable double, the inclusive min..max range, and at most decimals digits after the point. The
 * first failure shows an error alert and keeps the dialog open. A passing value is stored as a
 * float preference under a key chosen by the title, shown with its unit in a static
 * SettingsActivity view, and handed as raw text to an optional ConfirmListener; then the dialog
 * closes.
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

import listener.ConfirmListener;
import app.session.AppSession;
import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.SettingsActivity;

import java.math.BigDecimal;

//入力の際のバリデーションについては数字に特化しています
//アラートを出すのはこのDialogの仕事
public class NumberInputDialog extends Dialog {

    public TextView titleView;
    public TextView cancelView;
    public EditText numberInput;
    public TextView unitView;
    public Button confirmButton;

    /** 上位クラスでリスナーをオーバーライドできなければいけないため**/
    private ConfirmListener confirmListener;

    /**
     * コンストラクタ
     * @param decimals この桁数までの入力値を許す
     */
    public NumberInputDialog(Context context, String title, String unit
            , String initString, double min, double max, int decimals){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // カスタムレイアウトのViewを設定
        setContentView(R.layout.input_number_dlg);

        // Viewを紐づけ
        titleView = (TextView)findViewById(R.id.inputNumberDialogTitle);
        cancelView = (TextView)findViewById(R.id.inputNumberDialogCancel);
        numberInput = (EditText)findViewById(R.id.inputNumber);
        unitView = (TextView)findViewById(R.id.inputNumberUnit);
        confirmButton = (Button)findViewById(R.id.customDialogRight);


        // Viewにセット
        titleView.setText(title);

        //初期値の末尾からunitの長さ分を取り除く
        if(initString == null) initString = "";
        if(initString.length() > 0){
            int unitLength = unit == null ? 0 : unit.length();
            // Trims as many characters as the unit has, so "1.5m" with unit "m" becomes "1.5"; a
            // null unit trims nothing.
            initString = initString.substring(0, initString.length() - unitLength);
        }
        numberInput.setText(initString);
        unitView.setText(unit);

        // 8dpをpxに換算してpaddingを設定（下のみ5倍）
        float d = context.getResources().getDisplayMetrics().density;
        int p = (int) (8 * d + 0.5f);
        numberInput.setPadding(p, p, p, p*5);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            // ボタンのクリックリスナー
            @Override
            public void onClick(View view) {
                //バリデーション
                String numberString = numberInput.getText().toString();
                AlertDialog.Builder dialog;
                String message = "";

                //未入力
                if(numberString.equals("")){
                    message = title + "は入力必須です。";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                }
                else if(!isNumeric(numberString)){
                    message = "小数を入力してください";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                }
                else if(min > Double.parseDouble(numberString)
                        || max < Double.parseDouble(numberString)) {
                    message = min + "～" + max + "の範囲で入力してください";
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                }
                //小数点以下の桁数
                else if(!isWithinDecimals(numberString, decimals)){
                    message = "小数点以下" + String.format("%s桁以内で入力してください", decimals);
                    dialog = new AlertDialog.Builder(context).setTitle("入力エラー");
                }
                //OK
                else{
                    double val = Double.parseDouble(numberString);
                    //値は設定に保存し、表示には単位を付加
                    String valUnit = val + unit;

                    //タイトルごとに値を保存して表示を更新する
                    switch (title){
                        case "位置情報停止判断閾値":
                            AppSession.putFloatPref(context, "location_stopped_threshold", (float) val);
                            SettingsActivity.stoppedThresholdText.setText(valUnit);
                            break;
                    }


                    if (confirmListener != null) {
                        //入力値はボタンのタグにセットして渡す
                        confirmButton.setTag(numberString);
                        // Runs before dismiss, and only after validation and the preference save
                        // have succeeded.
                        confirmListener.onConfirm(view);//リスナー呼び出し
                    }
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
     * ある数字文字列jのdecimals[桁]以下を許すか
     */
    public static boolean isWithinDecimals(String j, int decimals){
        //数値に変換し直した文字列から小数点以下の桁数を数える
        double val;
        try {
            val = Double.parseDouble(j);
            // Counts the digits after the point of the value in plain form: "1.50" becomes "1.5",
            // which gives 1 digit, and "2" or "2.0" becomes "2", which gives none.
            j = BigDecimal.valueOf(val).stripTrailingZeros().toPlainString();
            // Scientific input is normalised first, so "1e-3" becomes "0.001" and counts as 3
            // digits.
            j = j.indexOf(".") < 0 ? "" : j.substring(j.indexOf(".") + 1);
        } catch (NumberFormatException e) {
            return false;
        }

        // With decimals 1, "2.25" gives 2 digits and fails, while "2.50" strips to "2.5" and
        // passes.
        if(decimals < j.length()){
            return false;
        }else{
            return true;
        }

    }

    /**
     * 数字かどうかを測る
     */
    private static boolean isNumeric(String j){
        try {
            Double.parseDouble(j);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;

    }

    /**
     * The listener is read at click time, so it can be set any time before confirm; with null, the
     * dialog only saves the value and updates the display.
     */
    public void setConfirmListener(ConfirmListener listener){
        confirmListener = listener;
    }

}
