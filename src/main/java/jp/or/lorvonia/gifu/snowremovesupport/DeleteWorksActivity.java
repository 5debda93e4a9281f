/*
 * Lists the works matching the search filters saved in preferences, lets the user check them, and
 * deletes the checked ones after confirmation. onCreate reads the date range, worker id and
 * remover id preferences, fetches matching works from the session repository and binds them to a
 * DeleteWorkListAdapter. Row clicks and the select-all button set each Work's checked flag, which
 * updateDeleteButton scans to enable the delete button. On confirmation the list goes to the
 * repository's deleteWorks, then each checked work's database file and journal file are removed.
 * The back key, the cancel button and a confirmed delete each start WorkManageActivity and finish
 * this screen.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.session.AppSession;

import app.model.Work;

import app.util.SrsUtil;

import adapter.DeleteWorkListAdapter;

import logging.ActivityLogger;

import java.io.File;
import java.util.ArrayList;

public class DeleteWorksActivity extends Activity  implements AdapterView.OnItemClickListener
{

    private static final String TAG = "DeleteWorksActivity";

    /**
     * Starts empty and is replaced in onCreate before setupList hands it to the adapter; each
     * Work's checked flag is the selection state read by the click handlers, updateDeleteButton
     * and the delete step.
     */
    private ArrayList<Work> works = new ArrayList<>();
    private AppSession session;
    private Button deleteButton;
    private DeleteWorkListAdapter adapter = null;
    private ActivityLogger logger;

    /**
     * Static, so the last clicked row outlives this activity instance; onStart scrolls the list
     * back to it when the screen opens again.
     */
    public static int selectedPosition = 0;

    /**
     * 作業リストから一つ以上のアイテムが選択されているかチェックし、
     * 1つ以上選択されていれば、削除ボタンをクリック可能にする。
     * 選択されていなければ、削除ボタンをクリックできないようにする。
     */
    private void updateDeleteButton()
    {
        //ボタンをいったん無効にして、
        //選択状態(worksの要素のchecked)をチェックし、
        //選択されていれば削除ボタンを有効にして、それ以上はチェックしない。

        deleteButton.setEnabled(false);
        // Stops at the first checked work; with an empty list or no checked work the button stays
        // disabled.
        for (Work work : works) {
            if (work.checked) {
                deleteButton.setEnabled(true);
                return;
            }
        }
    }

    /**
     * Must run after works is loaded, because the adapter is built over that list; row clicks are
     * routed to this activity's onItemClick.
     */
    private void setupList()
    {
        adapter = new DeleteWorkListAdapter(
                this,
                R.layout.delete_worklist_item,
                works);

        ListView work_list_view = (ListView)findViewById(R.id.work_list);
        work_list_view.setAdapter(adapter);
        work_list_view.setOnItemClickListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Only the back key's ACTION_DOWN is consumed here; its ACTION_UP and all other keys go to
        // the default dispatch.
        switch (keyCode) {
            // 作業一覧に戻る
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    // Starts WorkManageActivity and finishes, in place of the default back
                    // handling.
                    Intent intent = new Intent(DeleteWorksActivity.this, WorkManageActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                }
        }

        // Other keys go on to the views.
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void finish() {
        super.finish();
        // Closes without a transition animation.
        this.overridePendingTransition(0,0);
    }


    //------------------------------------------------------------------------------------
    // 画面初期化メソッドのonCreate
    //------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_works);

        session = AppSession.getInstance();
        logger = ActivityLogger.getInstance();

        // 作業一覧画面の検索条件
        String receivedDateFrom = AppSession.getStringPref(this, "search_date_from", "");
        String receivedDateTo = AppSession.getStringPref(this, "search_date_to", "");
        int receivedWorkerId = AppSession.getIntPref(this, "search_worker_id", -1);
        String receivedRemoverId = AppSession.getStringPref(this, "search_remover_id", "");

        works = session.getRepository().findWorks(
            receivedDateFrom,
            receivedDateTo,
            receivedWorkerId,
            receivedRemoverId);

        setupList();

        deleteButton = (Button) findViewById(R.id.delete_button);
        // Disabled until updateDeleteButton finds a checked work after a row click or select-all.
        deleteButton.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_allselect, menu);

        MenuItem item = menu.findItem(R.id.action_allselect);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        Button bt = (Button) MenuItemCompat.getActionView(item);
        item.setTitle("すべて" + "選択");
        bt.setText("  " + "すべて" + "選択" +  "  ");
        bt.setTextSize(18);
        bt.setBackgroundColor(Color.argb(0, 0, 0, 0));
        bt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checks every work without unchecking any, so the following
                        // updateDeleteButton enables the delete button whenever the list is not
                        // empty; notifyDataSetChanged redraws the rows.
                        for (Work work : works) {
                            work.checked = true;
                        }
                        updateDeleteButton();
                        adapter.notifyDataSetChanged();
                    }
                });

        // The cancel action returns to WorkManageActivity without deleting anything.
        item = menu.findItem(R.id.action_cancel);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        bt = (Button) MenuItemCompat.getActionView(item);
        item.setTitle("キャンセル");
        bt.setText("  " + "キャンセル" +  "  ");
        bt.setTextSize(18);
        bt.setBackgroundColor(Color.argb(0, 0, 0, 0));
        bt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                DeleteWorksActivity.this, WorkManageActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

        return super.onCreateOptionsMenu(menu);
    }

   //-------------------------------------------
    // 削除ボタンが押されたときの処理
    //------------------------------------------
    public void onClickDelete(View v)
    {
        // Nothing is deleted until the positive button is pressed; the negative button has no
        // listener, so it only dismisses the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(
                "はい",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //---------------------------------------
                        // ダイアログの"はい"を選択の場合の処理
                        //
                        //---------------------------------------

                        session.getRepository().deleteWorks(works);
                        // This runs after the list has been passed to deleteWorks above, and
                        // before any database file is removed.
                        logger.logAction(DeleteWorksActivity.this, "作業削除");

                        //作業削除処理
                        try
                        {
                            // Removes files only for works whose checked flag is set; the
                            // repository call above receives the whole list.
                            for (int kk = 0; kk < works.size(); ++kk) {
                                if (works.get(kk).checked) {
                                    String dbName =
                                        String.format("/work_%08d.db3", works.get(kk).id);
                                    String dbPath = AppSession.getWorksDirectory() + dbName;
                                    File f = new File(dbPath);
                                    // Missing files are skipped, and a delete that returns false
                                    // does not stop the loop, since only exceptions reach the
                                    // catch.
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    // Each work's database has a companion file with "-journal"
                                    // appended to its path, removed the same way.
                                    f = new File(dbPath + "-journal");
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // An exception ends the remaining file removals; it is written to the
                            // activity log, logcat and SrsUtil, and a long toast is shown.
                            logger.logError(DeleteWorksActivity.this, "作業削除", 0, e.toString());
                            Toast.makeText(
                                    DeleteWorksActivity.this,
                                    "選択した作業の削除に失敗しました。",
                                    Toast.LENGTH_LONG)
                                    .show();
                            Log.e(TAG, "作業DB削除エラー : " + e.toString());
                            SrsUtil.logException(TAG, e);
                        }
                        finally
                        {
                            // Runs after success or a caught failure, so confirming a delete
                            // returns to WorkManageActivity either way.
                            Intent intent = new Intent(DeleteWorksActivity.this, WorkManageActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .setTitle("作業削除")
                .setNegativeButton("いいえ", null)
                .setMessage("選択された作業を削除しますか?")// メッセージをセット
                .show();    // 表示
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }


    //--------------------------------------------------------------------------------------
    // 作業リストに表示するアイテムがクリックされたときの処理
    // 一つ以上のアイテムが選択されていれば、削除ボタンをクリック可能にする。
    //--------------------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.v(TAG, "onItemClick pos=" + position);

        //選択位置を記録しておく
        selectedPosition = position;

        // Toggles only the row at position, so a second click on the same row unchecks it while
        // other rows keep their state.
        for (int i = 0; i < works.size(); ++i) {
            Work w = works.get(i);
            if (i == position) {
                w.checked = !w.checked; //選択されたアイテムの選択状態を反対にする
            }
        }
        //worksの要素のcheckedに選択状態（選択されているとtrue、選択されていないとfalse）が入る。
        //1つ以上が選択状態（true)であれば、作業削除ボタンを使えるようにする。
        updateDeleteButton();
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onStart()
    {
        // 親クラスのonStartを呼ばないとエラーになる。
        super.onStart();

        Log.v(TAG, "onStart()");

        // Scrolls back to the last clicked row kept in the static selectedPosition; it is 0 until
        // a row is clicked.
        ListView lv = findViewById(R.id.work_list);
        lv.setSelection(selectedPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");
    }
}
