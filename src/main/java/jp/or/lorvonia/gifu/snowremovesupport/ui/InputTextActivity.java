/*
 * Edits one text value and returns it as the "value" extra. onCreate configures the EditText from
 * the type, value, title, hint and line extras and reads min_len. onClickOk accepts the text only
 * when it is at least minLength characters long; otherwise it shows a toast and the screen stays
 * open.
 */
package jp.or.lorvonia.gifu.snowremovesupport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class InputTextActivity extends Activity {

    /**
     * Overwritten in onCreate from the min_len extra, whose default 0 accepts any text, including
     * an empty one.
     */
    private int minLength = 256;
    @Override
    public void finish() {
        super.finish();
        Log.v("InputTextActivity", "finish()");
        overridePendingTransition(0, 0);
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickOk(View view) {
        EditText textView = (EditText) findViewById(R.id.etSettingURL);
        String val = textView.getText().toString();
        // Length counts UTF-16 chars: with min_len 3, "ab" is rejected and "abc" is accepted.
        if (val.length() < minLength) {
            Toast toast = Toast.makeText(this, minLength + "文字以上入力してください。",
                    Toast.LENGTH_SHORT);
            toast.show();

        } else {

            Intent data = getIntent();
            data.putExtra("value", val);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);


        Intent intent = getIntent();
        // The extra is passed straight to setInputType, so callers supply InputType flags; plain
        // text is the default.
        int inputType = intent.getIntExtra("type", InputType.TYPE_CLASS_TEXT);
        String settingURL = intent.getStringExtra("value");
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title + "を入力");
        }

        String hint = intent.getStringExtra("hint");
        if (hint == null) {
            hint = "";
        }
        EditText textView = (EditText) findViewById(R.id.etSettingURL);
        textView.setInputType(inputType);
        textView.setText(settingURL);
        textView.setHint(hint);

        minLength = intent.getIntExtra("min_len", 0);

        int line = intent.getIntExtra("line", 1);
        // A line count of 1 or less, including the default, keeps the field single-line; more than
        // 1 allows wrapping.
        if (line > 1) {
            textView.setSingleLine(false);
        } else {
            textView.setSingleLine(true);
        }
        // Setting the minimum and maximum to the same "line" count gives the field a fixed height.
        // They are set after setSingleLine, which resets the maximum.
        textView.setMinLines(line);
        textView.setMaxLines(line);


        // Presets a cancelled result so Back or Cancel reports RESULT_CANCELED with the launch
        // intent.
        setResult(RESULT_CANCELED, intent);
    }
}
