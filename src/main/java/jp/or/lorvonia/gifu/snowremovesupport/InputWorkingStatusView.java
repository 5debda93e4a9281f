/*
 * A compound Android view for entering work conditions: a weather spinner and a snow-quality
 * spinner filled from CarLookup, and a snow depth edited through a number dialog. Callers set the
 * work class first, then call setWeather, setSpinnerSnowQuality and setSnowDepth to load each list
 * or value together with its handlers. The getters read the widgets live. Changes are checked
 * against cached fields (weatherCode, snowQualityCode, snowDepth) before the single
 * dataChangeListener is notified.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import adapter.SpinnerAdapter;

import app.model.LabelCode;

import java.util.ArrayList;

import app.util.SrsUtil;
import app.db.CarLookup;
import app.dialog.NumberInputDialog;
import listener.ConfirmListener;

public class InputWorkingStatusView extends LinearLayout {
    private Context context;

    private Spinner weatherSpinner;
    /**
     * Last weather code seen by the selection listener. It starts at 0 and is set to -1 when
     * nothing is selected.
     */
    private int weatherCode;
    private Spinner snowQualitySpinner;
    private int snowQualityCode;
    /**
     * Last confirmed depth. It is -1 after the dialog is confirmed with an empty value.
     */
    private double snowDepth;
    private TextView snowDepthText;
    private ImageButton snowDepthButton;
    private NumberInputDialog depthDialog;
    /**
     * Defaults to 1 in the constructor. setSpinnerSnowQuality reads it both for the lookup query
     * and to decide whether the spinner is enabled.
     */
    private int workClass;

    /**
     * データ変更イベントハンドラ。天候、雪質、積雪深の値が変わったときに呼び出される。
     */
    private ConfirmListener dataChangeListener;

    /**
     * Xmlから呼び出す場合のコンストラクタ。
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public InputWorkingStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Xmlから呼び出す場合のコンストラクタ。
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle defStyleを設定
     */
    public InputWorkingStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Attaches the layout to this view, so it must run before the findViewById calls below can
        // find the child widgets.
        inflate(getContext(), R.layout.input_working_status, this);

        weatherSpinner = (Spinner) findViewById(R.id.spinnerWeather);
        snowQualitySpinner = (Spinner) findViewById(R.id.spinnerSnowQuality);
        snowDepthText = (TextView) findViewById(R.id.tvSnowDepthValue);
        snowDepthButton = (ImageButton) findViewById(R.id.ibSnowDepth);
        workClass = 1;
    }

    /**
     * 天候のコードを取得する。
     *
     * @return 天候コード
     */
    public int getWeatherCode() {
        // Reads the spinner's current item directly, not the cached weatherCode field.
        return ((LabelCode) weatherSpinner.getSelectedItem()).code;
    }

    /**
     * 雪質のコードを取得する。
     *
     * @return 雪質コード
     */
    public int getSpinnerSnowQualityCode() {
        return ((LabelCode) snowQualitySpinner.getSelectedItem()).code;
    }

    /**
     * 積雪深の値を取得する。
     *
     * @return 積雪深
     */
    public double getSnowDepthValue() {
        // Parses the displayed text rather than the snowDepth field. Because the text is written
        // with Double.toString, a value such as 1.25 round-trips as "1.25".
        return Double.parseDouble(snowDepthText.getText().toString());
    }

    /**
     * データ変更時のイベントハンドラを設定する。
     *
     * @param listener イベントハンドラ
     */
    public void setOnDataChangeListener(ConfirmListener listener) {
        dataChangeListener = listener;
    }

    /**
     * 作業種別を設定する。雪質の選択肢で必要な場合があるため、先に設定すること。
     *
     * @param wc 作業種別
     */
    public void setWorkClass(int wc) {
        workClass = wc;
    }

    /**
     * 雪質をスピナーに設定する。
     *
     * @param value 雪質コード、選択状態にする値。
     */
    public void setSpinnerSnowQuality(int value) {
        ArrayList<LabelCode> snowQualityCodes = new ArrayList<LabelCode>();

        // try-with-resources closes the lookup. On any exception the error is logged and the list
        // stays empty, so the spinner gets an empty adapter.
        try (CarLookup lookup = new CarLookup()) {
            snowQualityCodes = lookup.getSnowQualities(workClass);
        } catch (Exception ex) {
            SrsUtil.logException("InputWorkingStatusView", ex);
        }

        // The cached snowQualityCode is not updated here. Later selection events are compared
        // against whatever value it held before this call.
        fillSpinner(snowQualitySpinner, snowQualityCodes, value);

        // 作業種別2では雪質を選択不可にする
        if (workClass == 2) {
            snowQualitySpinner.setEnabled(false);
        } else {
            snowQualitySpinner.setEnabled(true);
        }

        snowQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LabelCode selectedItem = (LabelCode) snowQualitySpinner.getSelectedItem();

                // Notifies only on a real change, so reselecting the same code stays silent.
                if (snowQualityCode != selectedItem.code) {
                    snowQualityCode = selectedItem.code;

                    if (dataChangeListener != null) {
                        dataChangeListener.onConfirm(parent);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // -1 marks that nothing is selected. The listener is notified here without
                // comparing against the cached value.
                snowQualityCode = -1;
                if (dataChangeListener != null) {
                    dataChangeListener.onConfirm(parent);
                }
            }
        });
    }

    /**
     * 天候をスピナーに設定する。
     *
     * @param value 天候コード、選択状態にする値。
     */
    public void setWeather(int value) {
        ArrayList<LabelCode> weatherCodes = new ArrayList<LabelCode>();

        try (CarLookup lookup = new CarLookup()) {
            // The weather list comes from the "weathers" category and, unlike snow quality, does
            // not depend on workClass.
            weatherCodes = lookup.getCodes("weathers");
        } catch (Exception ex) {
            SrsUtil.logException("InputWorkingStatusView", ex);
        }

        fillSpinner(weatherSpinner, weatherCodes, value);
        weatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LabelCode selectedItem = (LabelCode) weatherSpinner.getSelectedItem();

                if (weatherCode != selectedItem.code) {
                    weatherCode = selectedItem.code;

                    if (dataChangeListener != null) {
                        dataChangeListener.onConfirm(parent);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                weatherCode = -1;
                if (dataChangeListener != null) {
                    dataChangeListener.onConfirm(parent);
                }
            }
        });
    }

    /**
     * 積雪深を設定する。
     *
     * @param value 積雪深
     */
    public void setSnowDepth(double value) {
        // Sets the stored value and the displayed text without notifying dataChangeListener. Only
        // a confirmed dialog change notifies it.
        snowDepth = value;

        snowDepthText.setText(Double.toString(value));
        // Both the text and the button open the dialog, seeded with the currently displayed text.
        snowDepthText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDepthDialog(snowDepthText.getText().toString());
            }
        });

        snowDepthButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDepthDialog(snowDepthText.getText().toString());
            }
        });
    }

    /**
     * 積雪深の数値入力画面を表示する。
     *
     * @param snowDepth 表示する積雪深
     */
    private void showDepthDialog(String snowDepth) {
        // A new dialog is created on each open and replaces the depthDialog field. It accepts 0.00
        // to 99.99 with 2 decimal places.
        depthDialog = new NumberInputDialog(
                context, "積雪深（m）", "", snowDepth, 0.00, 99.99, 2);

        // With back and outside-touch cancellation disabled below, this cancel view closes the
        // dialog without confirming.
        depthDialog.cancelView.setOnClickListener(v -> dismissDialog(v));
        depthDialog.setCancelable(false);        // キャンセルを不可にする。
        depthDialog.setCanceledOnTouchOutside(false);
        depthDialog.show();

        depthDialog.setConfirmListener(new ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                // The confirmed input arrives as the view's tag string.
                String stringValue = (String) v.getTag();
                double dv;

                // A null or empty string becomes -1, while "0.5" becomes 0.5.
                if (stringValue != null && stringValue.length() > 0) {
                    dv = Double.parseDouble(stringValue);
                } else {
                    dv = -1;
                }

                // The outer-class qualifier is required because the String parameter snowDepth of
                // showDepthDialog shadows the field inside this anonymous class.
                if (InputWorkingStatusView.this.snowDepth != dv) {
                    InputWorkingStatusView.this.snowDepth = dv;
                    snowDepthText.setText(Double.toString(dv));

                    if (dataChangeListener != null) {
                        dataChangeListener.onConfirm(v);
                    }
                }
            }
        });
    }

    /**
     * キャンセルボタンを押されたら画面を閉じる。
     *
     * @param v 押されたビュー
     */
    private void dismissDialog(View v) {
        // Dismisses the most recently created dialog held in depthDialog.
        depthDialog.dismiss();
    }

    /**
     * コード一覧から指定された項目を表示するようにスピナーを構成する。
     * 見つからない場合は先頭の項目を表示する。
     *
     * @param spinner  対象スピナー。
     * @param items    コード一覧。
     * @param selected 表示するコード。
     */
    private void fillSpinner(Spinner spinner, ArrayList<LabelCode> items, int selected) {
        // The index defaults to 0, so an unmatched code selects the first item. For codes [1,3,5],
        // selected 3 gives index 1 and selected 9 gives index 0.
        int selectedIndex = 0;
        int currentIndex = 0;

        for (LabelCode tmp : items) {
            // The first match wins if a code appears more than once.
            if (tmp.code == selected) {
                selectedIndex = currentIndex;
                break;
            }

            currentIndex++;
        }

        spinner.setAdapter(new SpinnerAdapter(context, items));
        spinner.setSelection(selectedIndex);
    }
}
