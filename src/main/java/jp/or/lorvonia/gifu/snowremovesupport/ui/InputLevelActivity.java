/*
 * Lets the user pick one of three levels from a list and returns the choice to the caller.
 * onCreate builds three PhotoRecord rows with sequence 1 to 3, marks the row matching the "value"
 * extra as done, and presets a cancelled result. onItemClick moves the done mark and selectedIndex
 * together. onClickOk sends the chosen sequence back under "value" with RESULT_OK.
 */
package jp.or.lorvonia.gifu.snowremovesupport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.InputLevelAdapter;

import app.model.PhotoRecord;

import java.util.ArrayList;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class InputLevelActivity extends Activity implements AdapterView.OnItemClickListener {

    private InputLevelAdapter adapter = null;
    private ArrayList<PhotoRecord> levels = new ArrayList<>();
    /**
     * Index into levels of the checked row, kept equal to the one row whose done flag is true.
     */
    private int selectedIndex = 0;

    @Override
    public void finish() {
        super.finish();
        Log.v("InputLevelActivity", "finish()");
        // Called after super.finish() so the closing transition runs with no animation.
        overridePendingTransition(0, 0);
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickOk(View view) {
        // Returns the 1-based sequence rather than the list index, so selecting the second row
        // sends 2.
        PhotoRecord rec = levels.get(selectedIndex);
        Intent data = getIntent();
        data.putExtra("value", rec.sequence);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_level);

        Intent intent = getIntent();
        // With no extra the default 3 checks the last row; a value outside 1 to 3 matches no row,
        // so selectedIndex stays 0 and the first row is checked.
        int selectLevel = intent.getIntExtra("value", 3);
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }


        // Index 0 is unused so a label can be looked up directly by the 1-based sequence.
        String[] labels = new String[]{"", "低", "中", "高"};
        for (int i = 0; i < 3; i++) {
            PhotoRecord level = new PhotoRecord();
            level.sequence = i + 1;
            level.title = labels[level.sequence];
            level.done = false;
            if (selectLevel == level.sequence) {
                selectedIndex = i;
            }
            levels.add(level);
        }
        levels.get(selectedIndex).done = true;

        adapter = new InputLevelAdapter(this, R.layout.input_level_item, levels);
        ListView listView = (ListView) findViewById(R.id.lvSelectLevel);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Presets a cancelled result carrying the launch intent, so leaving by Back or Cancel
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v("InputLevelActivity", "onItemClick pos=" + position);

        selectedIndex = position;
        // Clears every done flag and sets only the tapped one, so exactly one row stays marked;
        // notifyDataSetChanged then redraws the rows.
        for(int i = 0; i < levels.size(); i++) {
            PhotoRecord rec = levels.get(i);
            rec.done = false;
            if (i == position) {
                rec.done = true;
            }
        }

        adapter.notifyDataSetChanged();
    }

}
