/*
 * Shows and edits the one work record whose id is held in the session: it loads the work's
 * details, vehicle data, worker name and photos, then lets the user change the work class, weather
 * and snow status, snow-removal machine and worker, or delete the work. Each edit is written to
 * the per-work database through WorkDao and to the session or its repository, and workInfo is kept
 * in step in memory. Photos are read from a copy of the per-work database in the cache directory;
 * that copy is made in onCreate and removed in onDestroy, while the photo detail screen is given
 * the original path. Results from the machine list, worker entry and photo detail screens return
 * through onActivityResult, keyed by request codes 1, 3 and 100.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import app.db.CarLookup;
import app.db.WorkDao;
import app.model.KeyValue;
import app.model.RemoverInfo;
import app.model.Work;
import app.model.WorkPicture;
import app.session.AppSession;
import app.util.SrsUtil;

import adapter.WorkPictureAdapter;

import listener.ConfirmListener;

import logging.ActivityLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Implementing OnItemClickListener lets the photo grid deliver taps to onItemClick, which
 * setupPictureGrid registers.
 */
public class WorkUpdateActivity extends Activity implements AdapterView.OnItemClickListener {

    private ActivityLogger logger;
    private AppSession dataManager;
    private InputWorkingStatusView workingStatusView;
    /**
     * Path of the original per-work database; onClickDelete deletes this file and its journal.
     */
    private String workDbPath;
    /**
     * First equal to workDbPath so the worker name is read from the original, then switched to the
     * cache copy; onDestroy deletes whatever file this names.
     */
    private String tmpDbPath;
    /**
     * Replaced in onCreate by getWorkDetail; every later edit updates its fields alongside the
     * database writes.
     */
    private Work workInfo = new Work();

    /**
     * The same list object is handed to pictureAdapter, so removals here must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<WorkPicture> pictures = new ArrayList<WorkPicture>();
    private WorkPictureAdapter pictureAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_update);

        //データ利用準備
        dataManager = AppSession.getInstance();
        logger = ActivityLogger.getInstance();

        // 選択されていた作業IDを取得
        int workId = dataManager.selectedWorkId;

        // The work id is taken from selectedWorkId. onItemClick builds the work DB path from
        // the same field, so both must stay in step.
        Log.d(TAG, "workId:" + workId);

        //作業データ取得
        workInfo = dataManager.getWorkDetail(workId);
        Log.d(TAG, "dispatched:" + workInfo.dispatched + " workId:" + workInfo.id);

        //作業区分変更
        updateWorkClassButtons(workInfo.workClassCode);

        // 出動日時
        TextView dispatched = (TextView) findViewById(R.id.tvWorkUpdateActionValue);
        // A value with a T between date and time is shown with a space in its place.
        dispatched.setText(workInfo.dispatched.replace("T", " "));
        // 帰着日時
        TextView returned = (TextView) findViewById(R.id.tvWorkUpdateReturnValue);
        returned.setText(workInfo.returned.replace("T", " "));

        // An empty RemoverInfo keeps carNumber and typeName1 readable if the lookup throws.
        RemoverInfo removerData = new RemoverInfo();

        // 車両情報
        try (CarLookup cdb = new CarLookup()) {
            // On success this replaces the empty placeholder; on failure the placeholder's fields
            // are shown.
            removerData = cdb.findRemover(workInfo.removerId);
        }
        catch (Exception ex) {
            SrsUtil.logException(TAG, ex);
        }

        //作業状況欄を更新
        workingStatusView = (InputWorkingStatusView) findViewById(R.id.cvWorkingStatus);
        // These setters run before the change listener below is registered, so loading stored
        // values does not go through saveWeatherAndSnow.
        workingStatusView.setWorkClass(workInfo.workClassCode);
        workingStatusView.setWeather(workInfo.weatherCode);
        workingStatusView.setSpinnerSnowQuality(workInfo.snowQualityCode);
        workingStatusView.setSnowDepth(workInfo.snowDepth);
        // Any confirmed change in the status view saves all three values: weather, snow quality
        // and snow depth.
        workingStatusView.setOnDataChangeListener(new ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                saveWeatherAndSnow();
            }
        });

        // 車両番号
        TextView carNumber = (TextView) findViewById(R.id.text_work_update_car_number);
        carNumber.setText(removerData.carNumber);

        // 車種
        TextView typeName = (TextView) findViewById(R.id.text_work_update_type_name1);
        typeName.setText(removerData.typeName1);

        // %08d zero-pads the id to eight digits, e.g. workId 42 gives /work_00000042.db3.
        workDbPath = AppSession.getWorksDirectory() + String.format("/work_%08d.db3", workId);
        tmpDbPath = workDbPath;
        String copyPath = new File(getCacheDir(), "tmpdb.db3").getPath();

        // 作業者
        TextView workerName = (TextView) findViewById(R.id.tvWorkerName);
        // Reads from the original work database, since tmpDbPath has not yet been switched to the
        // copy.
        workerName.setText(dataManager.getWorkerName(workInfo.id, tmpDbPath));

        // The work DB is copied to a fixed name in the cache directory, so each opening of this
        // screen overwrites the previous copy.
        // Both streams are closed whether or not the copy succeeds.
        try (FileInputStream in = new FileInputStream(tmpDbPath);
             FileOutputStream out = new FileOutputStream(copyPath)) {
            //作業DBコピー
            byte[] buffer = new byte[256];
            int size;
            // read returns -1 at end of file; each chunk is written with its real length, so a
            // 600-byte file goes out as 256, 256 and 88 bytes.
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            out.flush();
            Log.v(TAG, "作業データベースをCOPYしました。[" + copyPath + "]");
        }
        catch (Exception ex) {
            logger.logError(this, "onCreate", 0, ex.toString());
            Log.e(TAG, "作業データベースCOPY失敗 : " + ex.toString());
            SrsUtil.logException(TAG, ex);
            // No partial or earlier copy (of another work) may stand in for this work's photos.
            new File(copyPath).delete();
        }
        // Set whether or not the copy succeeded, so onDestroy targets the cache copy and not the
        // original work database.
        tmpDbPath = copyPath;

        //写真を読み込む
        dataManager.loadPhotosInto(tmpDbPath, pictures);

        //写真グリッドを設定
        setupPictureGrid();

        TextView tvNotice = (TextView) findViewById(R.id.tvWorkPictureNotice);
        // The notice shows only when no photos were loaded.
        if (pictures.size() == 0) {
            tvNotice.setVisibility(View.VISIBLE);
        } else {
            tvNotice.setVisibility(View.GONE);
        }

        //スクロール位置を上に移動
        Handler handler = new Handler();
        ScrollTopRunnable runnable = new ScrollTopRunnable();
        // The 100 ms delay makes the scroll reset run after onCreate has returned, not during it.
        handler.postDelayed(runnable, 100);
    }

    /**
     * 作業区分に合わせてボタンの表示を更新する
     *
     * @param workClass 作業区分
     */
    private void updateWorkClassButtons(int workClass) {
        Button button1 = (Button)findViewById(R.id.btnWorkClass1);
        Button button2 = (Button)findViewById(R.id.btnWorkClass2);
        // Class 1 highlights button1; any other value highlights button2. The highlighted button
        // gets a marker character before its label and the primary colour.
        if (workClass == 1) {
            button1.setText(String.format("\u31FE %s ", dataManager.getLabel(1)));
            button2.setText(String.format(" %s ", dataManager.getLabel(2)));
            button1.setBackgroundResource(R.color.colorPrimary2);
            button2.setBackgroundResource(R.color.colorDarkGray);
        }
        else {
            button1.setText(String.format(" %s ", dataManager.getLabel(1)));
            button2.setText(String.format("\u31FE %s ", dataManager.getLabel(2)));
            button1.setBackgroundResource(R.color.colorDarkGray);
            button2.setBackgroundResource(R.color.colorPrimary2);
        }

        // Non-null only after onCreate, so a user-driven class change also resets the status view
        // and saves it.
        if (workingStatusView != null) {
            workingStatusView.setWorkClass(workInfo.workClassCode);

            // デフォルトの雪質を設定
            int snowQuality = workInfo.workClassCode == 2 ? 8 : 1;
            workingStatusView.setSpinnerSnowQuality(snowQuality);

            // Writes the reset snow quality, along with the current weather and depth, to the work
            // database and repository.
            saveWeatherAndSnow();
        }
    }

    /** 作業者一覧から作業者名の取得 */
    private String findWorkerName(int workerId) {
        // Stays empty when no worker in the list has this id.
        String ret = "";

        // Stops at the first matching key.
        for (KeyValue item : dataManager.getWorkers()) {
            if (item.key == workerId) {
                ret = item.value;
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_carselect, menu);

        MenuItem actionHomeItem = menu.findItem(R.id.action_cancelview);
        MenuItemCompat.setShowAsAction(actionHomeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The menu's action view must be a Button, or this cast fails.
        Button actionHomeView = (Button)MenuItemCompat.getActionView(actionHomeItem);
        actionHomeItem.setTitle("戻る");
        actionHomeView.setText("戻る");
        actionHomeView.setTextColor(getResources().getColor(R.color.colorActionbarText));
        // A fully transparent background leaves only the text visible.
        actionHomeView.setBackgroundColor(Color.argb(0,0,0,0));
        actionHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //作業一覧に戻るためにintent設定
                Intent intent = new Intent(WorkUpdateActivity.this, WorkManageActivity.class);
                // Same result as the back key below, so the work list sees RESULT_OK either way.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBar のアイテムを選択した時に呼び出される
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the back key is handled here; returning true stops the default back
        // handling, and all other events go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    //作業一覧に戻るためにintent設定
                    Intent intent = new Intent(WorkUpdateActivity.this, WorkManageActivity.class);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** 作業区分1を選択 */
    public void onClickBtnWorkClass1(View v) {
        // Save first, so updateWorkClassButtons reads the new workInfo.workClassCode.
        saveWorkClass(1);
        updateWorkClassButtons(1);
    }

    /** 作業区分2を選択 */
    public void onClickBtnWorkClass2(View v) {
        // Saving before updating the buttons matters here too, because updateWorkClassButtons
        // reads workInfo.workClassCode.
        saveWorkClass(2);
        updateWorkClassButtons(2);
    }

    /**
     * Logs only and changes nothing.
     */
    public void onClickDummy(View v) {
        Log.v(TAG, "DUMMY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");

        // Removes the cache copy and its SQLite rollback journal, if present.
        try {
            File tmpFile = new File(tmpDbPath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            File journalFile = new File(tmpDbPath + "-journal");
            if (journalFile.exists()) {
                journalFile.delete();
            }
            Log.v(TAG, "TmpDB deleted.[" + tmpDbPath + "]");
        }
        catch (Exception ex) {
            logger.logError(this, "onDestroy", 0, ex.toString());
        }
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
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.v(TAG, "activity result: request code = " + requestCode + ", result code = " + resultCode + ", resultData = " + resultData);

        switch (requestCode) {
            // Result of onClickRemover; only RESULT_OK with a non-empty remover_id is saved.
            case REQUEST_DEVICE_SELECT:
                if (resultCode != RESULT_OK) {
                    return;
                }

                String removerId = resultData.getStringExtra("remover_id");

                if (removerId.equals("")) {
                    return;
                }

                //機械ID更新
                try (WorkDao dao = new WorkDao(workInfo.id)) {
                    // Session first, then work database, in one try block: if the session update
                    // throws, the work database update is skipped.
                    dataManager.updateWorkRemover(workInfo.id, removerId);
                    dao.updateRemoverId(workInfo.id, removerId);
                    logger.logAction(this, "作業更新画面.除雪機械ID更新");
                }
                catch (Exception ex) {
                    SrsUtil.logException(TAG, ex);
                }

                //車両情報取得
                RemoverInfo removerData = new RemoverInfo();
                try (CarLookup carLook = new CarLookup()) {
                    // Looks up the newly chosen machine so the screen shows its car number and
                    // type.
                    removerData = carLook.findRemover(removerId);
                }
                catch (Exception ex) {
                    SrsUtil.logException(TAG, ex);
                }

                // Updated even if the saves above failed, so the screen and workInfo follow the
                // user's choice.
                workInfo.removerId = removerId;

                //画面更新
                // 車両番号
                TextView tvCarNumber = (TextView) findViewById(R.id.text_work_update_car_number);
                tvCarNumber.setText(removerData.carNumber);

                // タイプ
                TextView tvTypeName = (TextView) findViewById(R.id.text_work_update_type_name1);
                tvTypeName.setText(removerData.typeName1);

                break;
            // Result of onClickWorker; a missing workerId extra reads as 0 and is rejected by the
            // check below.
            case REQUEST_WORKER_SELECT:
                if (resultCode != RESULT_OK) {
                    return;
                }

                //作業者更新
                int workerId = resultData.getIntExtra("workerId", 0);
                if (workerId <= 0) {
                    return;
                }

                // The name comes from dataManager.getWorkers() and may be empty if the id is not
                // listed.
                String workerName = findWorkerName(workerId);

                //作業者更新
                try (WorkDao dao = new WorkDao(workInfo.id)) {
                    // The session stores the worker id, while the work database stores the
                    // resolved name.
                    dataManager.updateWorkWorker(workInfo.id, workerId);
                    dao.updateWorkerName(workInfo.id, workerName);
                    logger.logAction(this, "作業更新画面.作業者名更新");
                }
                catch (Exception ex) {
                    SrsUtil.logException(TAG, ex);
                }

                workInfo.workerId = workerId;

                //画面更新
                // 作業者
                TextView tvWorkerName = (TextView) findViewById(R.id.tvWorkerName);
                tvWorkerName.setText(workerName);

                break;

            // Request code 100 comes from onItemClick; a RESULT_CANCELED return removes the photo
            // matching selectedPhoto's pictureId from the grid, while other results leave it
            // unchanged.
            case 100: //写真詳細画面からの戻り
                if (resultCode == RESULT_CANCELED) {
                    //選択された写真を削除
                    int selectedId = dataManager.selectedPhoto.pictureId;
                    for (int i = 0; i < pictures.size(); i++) {
                        if (pictures.get(i).pictureId == selectedId) {
                            // The bitmap reference is cleared before the entry leaves the list.
                            pictures.get(i).image = null;
                            pictures.remove(i);
                        }
                    }
                    // The adapter shares the pictures list, so it redraws from the shortened list.
                    pictureAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void setupPictureGrid() {
        // 写真一覧
        pictureAdapter = new WorkPictureAdapter(this, R.layout.workpicturelist_item, pictures);
        GridView gvPictures = (GridView) findViewById(R.id.gvUpdatePictures);
        //  画面の幅を取得
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);

        //GridViewの幅を設定
        int columnWidth = (int)(p.x / 2.0);
        gvPictures.setColumnWidth(columnWidth);

        gvPictures.setAdapter(pictureAdapter);
        gvPictures.setOnItemClickListener(this);
    }

    /**
     * An inner class, so run can call the activity's findViewById.
     */
    class ScrollTopRunnable implements Runnable{
        @Override
        public void run()
        {
            ScrollView sv = (ScrollView)findViewById(R.id.svWorkUpdateInfo);
            sv.setScrollY(0);
        }
    }

    /**
     * Order: work DB, then repository, then workInfo. Failures are only logged, and
     * workInfo.workClassCode is updated in every case.
     */
    private void saveWorkClass(int workClass) {
        //作業区分更新
        try (WorkDao dao = new WorkDao(workInfo.id)) {
            dao.updateWorkClassCode(workInfo.id, workClass);
        }
        catch (Exception ex) {
            SrsUtil.logException(TAG, ex);
        }

        //リポジトリの作業区分を更新
        boolean result = dataManager.getRepository().updateWorkClassCode(workInfo.id, workClass);
        if (!result) {
            SrsUtil.logDebug(TAG, "作業送信画面で作業区分の更新に失敗しました。作業ID=" + workInfo.id + ", 作業区分=" + workClass);
        }

        // Set last, after both saves, and reached even when they fail.
        workInfo.workClassCode = workClass;
    }

    private void saveWeatherAndSnow() {
        // workInfo takes the view's current values before the database writes.
        workInfo.weatherCode = workingStatusView.getWeatherCode();
        workInfo.snowQualityCode = workingStatusView.getSpinnerSnowQualityCode();
        workInfo.snowDepth = workingStatusView.getSnowDepthValue();

        //天気・雪質更新
        try (WorkDao dao = new WorkDao(workInfo.id)) {
            // Values are read again from the view rather than from workInfo, so both stores
            // receive the view's state.
            dao.updateWorkingStatus(workInfo.id, workingStatusView.getWeatherCode(), workingStatusView.getSpinnerSnowQualityCode(), workingStatusView.getSnowDepthValue());
        }
        catch (Exception ex) {
            SrsUtil.logException(TAG, ex);
        }

        // The repository gets the same three values as the work database.
        dataManager.getRepository().updateWorkingStatus(workInfo.id, workingStatusView.getWeatherCode(), workingStatusView.getSpinnerSnowQualityCode(), workingStatusView.getSnowDepthValue());
    }

    /** 写真ページを選択 */
    private int selectedPosition = 0; //写真詳細画面に行くときの写真選択用
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, "onItemClick pos=" + position);
        selectedPosition = position;

        //写真詳細画面へ
        dataManager.selectedPhoto = pictures.get(position);

        //作業DBのパスを取得。対象の作業写真を選択させる
        String workDbName = String.format("/work_%08d.db3",dataManager.selectedWorkId);
        // The detail screen gets the original work DB path, built in the same format as onCreate,
        // not the cache copy. The path is also kept in dataManager.photoDbPath.
        dataManager.photoDbPath = AppSession.getWorksDirectory() + workDbName;

        Log.v(TAG, "databasePath:" + dataManager.photoDbPath);
        Log.v(TAG, "dataId:" + dataManager.selectedPhoto.pictureId);

        //写真詳細画面を開く
        Intent intent = new Intent(WorkUpdateActivity.this, WorkPictureDetailActivity.class);
        // Both the path and the picture id are passed as extras as well as kept in the session.
        intent.putExtra("databasePath", dataManager.photoDbPath);
        intent.putExtra("dataId", dataManager.selectedPhoto.pictureId);
        // 写真選択
        startActivityForResult(intent, 100);

        //アニメーションなしにする
        overridePendingTransition(0, 0);
    }

    public void onClickImageButton(View v) {
        // Forwards a click on an image button to its parent, which must be a LinearLayout or this
        // cast fails.
        LinearLayout ll = (LinearLayout) v.getParent();
        ll.callOnClick();
    }

    @Override
    public void finish() {
        // Closing the screen by the back key, the back button or delete all come through here, so
        // none of them plays a close animation.
        super.finish();
        Log.v(TAG, "finish()");
        overridePendingTransition(0,0);  // アニメーション無効
    }

    /** 除雪機械ID変更 */
    public void onClickRemover(View v) {
        // The current id and mode 7 go to the machine list; the session's targetClass records this
        // screen before launch, and the choice returns as REQUEST_DEVICE_SELECT.
        Intent intent = new Intent(WorkUpdateActivity.this, RemoverListActivity.class);
        intent.putExtra("remover_id", workInfo.removerId);
        intent.putExtra("mode", 7);
        AppSession.getInstance().targetClass = WorkUpdateActivity.this.getClass();
        startActivityForResult(intent, REQUEST_DEVICE_SELECT);
    }

    /** 作業削除ボタン */
    public void onClickDelete(View v) {
        //作業削除
        new AlertDialog.Builder(this)
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //作業削除
                        logger.logAction(WorkUpdateActivity.this, "作業更新画面.削除");
                        // The repository entry is deleted before the files; if the file deletion
                        // throws, a toast is shown but the screen still returns RESULT_OK.
                        dataManager.getRepository().deleteWork(workInfo.id);
                        //作業DBファイルも削除
                        try {
                            //作業DB削除
                            File wFile = new File(workDbPath);
                            if (wFile.exists()) {
                                wFile.delete();
                            }

                            //作業DB journal削除
                            File journalFile = new File(workDbPath + "-journal");
                            if (journalFile.exists()) {
                                journalFile.delete();
                            }

                            Log.v(TAG, "作業DB deleted.[" + workDbPath + "]");
                        }
                        catch (Exception ex) {
                            logger.logError(WorkUpdateActivity.this, "作業更新画面.削除", 0, ex.toString());
                            Toast.makeText(WorkUpdateActivity.this, "作業DBの削除に失敗しました。", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "作業DB削除エラー : " + ex.toString());
                            SrsUtil.logException(TAG, ex);
                        }

                        //作業一覧に戻るためにintent設定
                        Intent dataIntent = new Intent(WorkUpdateActivity.this, WorkManageActivity.class);
                        setResult(RESULT_OK, dataIntent);
                        finish();
                    }
                })
                .setTitle("作業削除")
                .setNegativeButton("いいえ", null)
                .setMessage("表示している作業を、削除しますか?")
                .show();
    }

    /** 作業者変更 */
    public void onClickWorker(View v) {
        // The current worker id and mode 7 go to the entry screen, and the choice returns as
        // REQUEST_WORKER_SELECT.
        Intent intent = new Intent(WorkUpdateActivity.this, WorkerEntryActivity.class);
        intent.putExtra("workerId", workInfo.workerId);
        intent.putExtra("mode", 7);
        AppSession.getInstance().targetClass = WorkUpdateActivity.this.getClass();
        startActivityForResult(intent, REQUEST_WORKER_SELECT);
    }

    /**
     * Request codes matched in onActivityResult; 100 for the photo detail screen is written
     * inline.
     */
    private static final int REQUEST_DEVICE_SELECT = 1; //作業除雪機械ID更新
    private static final int REQUEST_WORKER_SELECT = 3; //作業者更新

    private static final String TAG = "WorkUpdateActivity";
}
