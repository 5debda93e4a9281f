/*
 * Shows a scrolling number picker and returns the chosen number. onCreate expands the min_value,
 * max_value and step_value extras into strings, preselects cur_value and presets a cancelled
 * result. onClickOk reads the centered string back from the PickerView, parses it and returns it
 * as the int extra "value" with RESULT_OK.
 */
package jp.or.lorvonia.gifu.snowremovesupport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.util.PickerView;

public class InputNumberActivity extends Activity {

    @Override
    public void finish() {
        super.finish();
        Log.v("InputNumberActivity", "finish()");
        overridePendingTransition(0, 0);
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickOk(View view) {
        PickerView picker = (PickerView) findViewById(R.id.numberPickerView);
        String valStr = picker.getSelected();
        // The picker holds the decimal strings built in onCreate, so parsing recovers the number.
        int val = Integer.parseInt(valStr);
        Intent data = getIntent();
        data.putExtra("value", val);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_number);

        Intent intent = getIntent();
        int minValue = intent.getIntExtra("min_value", 0);
        int maxValue = intent.getIntExtra("max_value", 100);
        int curValue = intent.getIntExtra("cur_value", 50);
        int stepValue = intent.getIntExtra("step_value", 1);
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        ArrayList<String> items = new ArrayList<String>();
        int ixCurrent = -1;
        int i = 0;
        // Values run upward from minValue in steps until they pass maxValue: min 0, max 10, step 4
        // gives "0", "4", "8", so maxValue is listed only when a step lands on it.
        for(int val = minValue; val <= maxValue; val += stepValue) {
            String itm = val + "";
            items.add(itm);
            if (curValue == val) {
                ixCurrent = i;
            }
            i++;
        }
        // When cur_value matches no generated value (cur 5 with step 4 above), the first item is
        // preselected.
        if(ixCurrent < 0) {
            ixCurrent = 0;
        }

        PickerView picker = (PickerView) findViewById(R.id.numberPickerView);
        picker.setList(items);
        // The picker only stores this index; it is applied when the picker first gets window
        // focus.
        picker.setSelectedIndex(ixCurrent);

        // Presets a cancelled result so Back or Cancel reports RESULT_CANCELED with the launch
        // intent.
        setResult(RESULT_CANCELED, intent);
    }
}
