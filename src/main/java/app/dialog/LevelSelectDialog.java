/*
 * Shows a single-choice list of three levels for one setting and marks the current level. On a tap
 * it stores the chosen level as an int preference keyed by the dialog's title, writes the level's
 * name into a static text view of SettingsActivity, and closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import adapter.InputLevelAdapter;
import app.model.PhotoRecord;
import app.session.AppSession;
import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.SettingsActivity;

public class LevelSelectDialog extends Dialog {

    public TextView titleView;
    public TextView cancelView;
    public ListView levelList;

    private InputLevelAdapter adapter = null;
    private ArrayList<PhotoRecord> levels = new ArrayList<PhotoRecord>();
    private int selectedLevel = 0;

    public LevelSelectDialog(final Context context, final String title, int currentLevel){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // カスタムレイアウトのViewを設定
        setContentView(R.layout.input_level_dlg);

        // Index 0 is blank so that levels 1 to 3 can index their names directly.
        final String[] levelNames = {"", "低", "中", "高"};

        // 3つの選択肢を作成
        for(int i=0; i<3; i++){
            PhotoRecord m = new PhotoRecord();
            m.sequence = i + 1;
            m.title = levelNames[m.sequence];
            m.done = false;
            // Here selectedLevel holds a zero-based list index. A currentLevel outside 1 to 3
            // leaves it at 0, so "低" is marked.
            if(currentLevel == m.sequence) selectedLevel = i;
            levels.add(m);
        }

        //選択中のレベル
        levels.get(selectedLevel).done = true;

        // Viewを紐づけ
        titleView = (TextView)findViewById(R.id.inputLevelDialogTitle);
        cancelView = (TextView)findViewById(R.id.inputLevelDialogCancel);
        levelList = (ListView)findViewById(R.id.lvSelectLevel);


        // Viewにセット
        titleView.setText(title);
        adapter = new InputLevelAdapter( context, R.layout.input_level_item, levels );

        // アダプターとリスナーを割り当て
        levelList.setAdapter( adapter );
        levelList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is reused as a one-based level: tapping position 2 gives level 3,
                // which is saved as 3 and shown as "高".
                selectedLevel = position + 1;

                //タイトルごとに値を保存して表示を更新する
                switch (title){
                    case "位置情報精度":
                        AppSession.putIntPref(context, "location_accuracy", selectedLevel);
                        SettingsActivity.gpsAccuracyText.setText(levelNames[selectedLevel]);
                        break;
                    case "位置情報消費電力量":
                        AppSession.putIntPref(context, "location_power_requirement", selectedLevel);
                        SettingsActivity.gpsPowerText.setText(levelNames[selectedLevel]);
                        break;
                }
                dismiss();
            }
        });

    }

}
