/*
 * Shows one work photo, loaded through AppSession from the database path and record id passed in
 * the intent. The photo is sized to the screen width at a 4:3 ratio, with its capture time shown,
 * and the user can delete it after a confirmation dialog. onCreate stores the path and id in
 * fields that deleteWorkPicture reuses, and sets RESULT_OK; a successful delete replaces that with
 * RESULT_CANCELED before closing. Latitude and longitude are converted to degrees, minutes and
 * seconds only for the debug log.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import app.session.AppSession;
import logging.ActivityLogger;
import app.model.WorkPicture;
import app.db.WorkDao;
import app.util.SrsUtil;

public class WorkPictureDetailActivity extends FragmentActivity {

	private AppSession session;
	private ActivityLogger logger;

	private String databasePath;
	private int dataId;

	private WorkPicture workPicture;

	@Override
	public void finish() {
		super.finish();
		Log.v("WorkPictureDetail", "finish()");
		// No transition animation when closing.
		overridePendingTransition(0,0);
	}

	public boolean deleteWorkPicture() {
		boolean result = false;

		// try-with-resources closes the DAO even when deletePicture throws. Any exception is
		// logged and leaves the result false, so the caller sees success or failure only as this
		// boolean.
		try (WorkDao workDao = new WorkDao(databasePath)) {
			result = workDao.deletePicture(dataId);
		} catch (Exception e) {
			SrsUtil.logException("WorkPictureDetail", e);
		}

		return result;
	}

	public void onClickPictureDelete(View v) {
		// Captured because inside the listener, this refers to the listener, not the activity.
		final Context context = this;
		new AlertDialog.Builder(this)
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean result = deleteWorkPicture();
						// On failure the screen stays open, so the user can try again or go back.
						if (!result) {
							logger.logAction(context, "削除失敗");
							Toast.makeText(context, "作業写真の削除に失敗しました。", Toast.LENGTH_SHORT).show();
							return;
						}

						logger.logAction(context, "作業写真削除");
						Intent intent = getIntent();
						// RESULT_CANCELED replaces the RESULT_OK set in onCreate. The intent
						// passed back is the one that started this screen.
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				})
				.setTitle("作業写真削除確認")
				.setNegativeButton("いいえ", null)
				.setMessage("表示している作業写真を削除します。\n\n作業写真を削除しますか？")
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("WorkPictureDetail", "onCreate()");
		super.onCreate(savedInstanceState);

		session = AppSession.getInstance();
		logger = ActivityLogger.getInstance();

		setContentView(R.layout.activity_workpicturedetail);


		// 画像のサイズを決定する
		int padding = (int)(32 * getResources().getDisplayMetrics().density + 0.5f);	// 画像前後の余白
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point dispSize = new Point();
		disp.getSize(dispSize);
		int pictureWidth = (dispSize.x - padding);
		int pictureHeight = (int)(pictureWidth * 0.75);

		Intent intent = getIntent();

		databasePath = intent.getStringExtra("databasePath");
		// A missing dataId falls back to 0.
		dataId = intent.getIntExtra("dataId", 0);
		Log.d("WorkPictureDetail", "databasePath:" + databasePath + " dataId:" + dataId);
		workPicture = session.loadWorkPhoto(databasePath, dataId);

		Log.d("WorkPictureDetail", "＊＊＊＊＊＊＊＊＊＊　以下　wpd");
		Log.d("WorkPictureDetail", "wpd.taken:" + workPicture.takenAt);
		Log.d("WorkPictureDetail", "wpd.latitude:" + workPicture.latitude);
		Log.d("WorkPictureDetail", "wpd.longitude:" + workPicture.longitude);

		// Degrees and minutes are truncated by int casts, and seconds are cut to hundredths rather
		// than rounded: latitude 35.25 logs as 35度15分0.0秒.
		double d = workPicture.latitude;
		int iLatitudeDegree = (int)d;
		double m = (d - iLatitudeDegree) * 60;
		int iLatitudeMinutes = (int)m;
		double s = ((m - iLatitudeMinutes) * 60) * 100;
		double latitudeSeconds = (int)s / 100.0;
		Log.d("WorkPictureDetail","latitude:" + iLatitudeDegree + "度" + iLatitudeMinutes + "分" + latitudeSeconds + "秒");

		d = workPicture.longitude;
		int iLongitudeDegree = (int)d;
		m = (d - iLongitudeDegree) * 60;
		int iLongitudeMinutes = (int)m;
		s = ((m - iLongitudeMinutes) * 60) * 100;
		double longitudeSeconds = (int)s / 100.0;
		Log.d("WorkPictureDetail","longitude:" + iLongitudeDegree + "度" + iLongitudeMinutes + "分" + longitudeSeconds + "秒");

		((TextView)findViewById(R.id.tvPictureTaked)).setText("撮影日時: " + workPicture.takenAt.replace("T", " "));

		ImageView iv = (ImageView)findViewById(R.id.ivPictureDetail);
		iv.getLayoutParams().width = pictureWidth;
		iv.getLayoutParams().height = pictureHeight;
		// When there is no image, the view keeps the size computed above and shows only what the
		// layout gives it.
		if (workPicture.image != null) {
			iv.setImageBitmap(workPicture.image);
		}

		// This is the result when the screen is left without deleting.
		setResult(RESULT_OK, intent);
	}


	@Override
	protected void onStop() {
		super.onStop();
		Log.v("WorkPictureDetail", "onStop()");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("WorkPictureDetail", "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("WorkPictureDetail", "onDestroy()");
	}


	// オプションメニューが表示された場合の処理
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cancel, menu);

		// 戻るボタン右上
		MenuItem closeItem = menu.findItem(R.id.action_cancel);
		MenuItemCompat.setShowAsAction(closeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		Button closeButton = (Button)MenuItemCompat.getActionView(closeItem);
		closeItem.setTitle("戻る");
		closeButton.setText("戻る");
		closeButton.setTextColor(getResources().getColor(R.color.colorActionbarText));
		closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged before closing; finish() leaves the RESULT_OK from onCreate in place.
				logger.logAction(WorkPictureDetailActivity.this, "作業写真詳細:戻る");
				finish();
			}
		});
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}




}
