/*
 * Shows one added work photo, with its capture time and an image sized to the screen width, loaded
 * by the id the launching intent passes. onCreate reads the database path and photo id, loads the
 * record through loadPicture, and finishes with RESULT_CANCELED if nothing comes back. The cancel
 * handler deletes the photo through cancelPicture and returns RESULT_OK whether or not the delete
 * succeeded, while the action bar back button returns RESULT_CANCELED. webDbPath must be set in
 * onCreate before either repository call, since both pass it to PictureRepository.getInstance.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.model.WorkPicture;

import app.util.SrsUtil;

import app.db.PictureRepository;

import logging.ActivityLogger;

//
// 追加作業写真の詳細画面
//
public class AddWorkPictureDetailActivity extends FragmentActivity {

    private static final String TAG = "AddWorkPictureDetailActivity";

    private ActivityLogger logger;
    private String webDbPath;
    private WorkPicture workPicture;

    @Override
    public void finish() {
        super.finish();

        Log.v(TAG, "finish()");
        // Passing 0,0 to overridePendingTransition after super.finish turns off the closing
        // animation.
        this.overridePendingTransition(0,0);
    }


    /**
     * Click handler that relies on workPicture having been loaded in onCreate; the outcome is
     * logged either way, only a failure shows a toast, and the screen then closes with RESULT_OK
     * and the original intent.
     */
    public void onClickPictureCancel(View view) {
        if (cancelPicture(workPicture.pictureId)) {
            logger.logAction(this, "追加写真キャンセル成功");
        }
        else {
            logger.logAction(this, "追加写真キャンセル失敗");
            Toast.makeText(this, "追加作業写真のキャンセルに失敗しました。", Toast.LENGTH_SHORT).show();
        }

        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
         // 親クラスのonCreateを呼ばないとエラーになる。
        super.onCreate(savedInstanceState);
        logger = ActivityLogger.getInstance();

        setContentView(R.layout.activity_add_workpicturedetail);

        // Converts 32 dp to pixels, rounding by adding 0.5 before truncating; at density 3.0 this
        // gives 96 px.
        int padding = (int)(32 * getResources().getDisplayMetrics().density + 0.5f);
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The image box takes the screen width minus that padding at a 4:3 ratio, e.g. a 1080 px
        // screen at density 3 gives 1080 - 96 = 984 wide and 984 * 0.75 = 738 high.
        int targetWidth = point.x - padding;
        int targetHeight = (int)(targetWidth * 0.75);

        Intent intent = getIntent();
        webDbPath = intent.getStringExtra("webDBPath");
        // A missing photoId extra falls back to 0.
        int pictureId = intent.getIntExtra("photoId", 0);

        Log.d(TAG, "webDBPath:" + webDbPath + " photoId:" + pictureId);

        // 写真をロード
        workPicture = loadPicture(pictureId);
        // loadPicture returns null both when the repository finds nothing and when it throws, so
        // either case ends the screen here before any view is filled.
        if (workPicture == null) {
            logger.logAction(this, "追加写真画面を表示するときに追加用除雪作業写真を取得できませんでした。");
            Toast.makeText(this, "追加作業写真画面表示エラー。", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        Log.d(TAG, "wpd.taken:" + workPicture.takenAt);

        // 撮影日時を表示
        TextView tvTaken  = findViewById(R.id.tvAddPictureTaken);
        // Every "T" in the stored time becomes a space, so a timestamp with a T between date and
        // time reads as date and time; a null time shows as empty text.
        String s = workPicture.takenAt;
        if (s!= null)
            s = s.replace("T", " ");
        else
            s = "";
        tvTaken.setText("撮影日時: " + s);

        // 写真を表示
        ImageView iv = (ImageView)findViewById(R.id.ivAddPictureDetail);
        // The size goes on the existing layout params, so the ImageView keeps the 4:3 box even
        // when the record has no bitmap.
        iv.getLayoutParams().width = targetWidth;
        iv.getLayoutParams().height = targetHeight;
        if (workPicture.image != null) iv.setImageBitmap(workPicture.image);

        // RESULT_OK is set up front, so closing by any path that does not set another result
        // reports OK.
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_cancel, menu);

        // The cancel menu item's action view is a Button; it is relabeled as a back button with a
        // transparent background, and its click reports RESULT_CANCELED.
        MenuItem item = menu.findItem(R.id.action_cancel);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        Button bt = (Button) MenuItemCompat.getActionView(item);
        item.setTitle("戻る");
        bt.setText("戻る");
        bt.setTextColor(getResources().getColor(R.color.colorActionbarText));
        bt.setBackgroundColor(Color.argb(0, 0, 0, 0));
        bt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.logAction(AddWorkPictureDetailActivity.this, "追加作業写真詳細:戻る");

                        Intent intent = getIntent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });

        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.v(TAG, "onStop()");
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }


    // 追加写真をキャンセルする。
    public boolean cancelPicture(int pictureId) {
        // Returns the repository's delete result, or false after logging if getting the repository
        // or deleting throws.
        boolean success = true;
        try {
            PictureRepository pr = PictureRepository.getInstance(this, webDbPath);
            success = pr.deleteWorkPhoto(pictureId);
        }
        catch (Exception e) {
            SrsUtil.logException(TAG, e);
            success = false;
        }
        return success;
    }


    // 追加作業写真を取得する。
    public WorkPicture loadPicture(int pictureId) {
        // Returns whatever getWorkPhoto gives, or null after logging if the repository throws.
        WorkPicture wp = null;
        try {
            PictureRepository pr = PictureRepository.getInstance(this, webDbPath);
            wp = pr.getWorkPhoto(pictureId);
        }
        catch (Exception e) {
            SrsUtil.logException(TAG, e);
        }
        return wp;
    }
}
