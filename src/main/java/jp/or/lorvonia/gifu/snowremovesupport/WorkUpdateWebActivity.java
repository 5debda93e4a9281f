/*
 * Edits a cloned web work record and its photos, then uploads both as one SQLite database file.
 * The editable fields are weather, snow quality, depth, worker and remover vehicle. onCreate
 * clones the session's selected WebWork, opens a PictureRepository at webDbPath and fills the
 * views. Picker results update workUpdate, and gallery picks are saved, geotagged and inserted as
 * photos. submitWorkUpdate writes the work and pending photo deletions into that database, posts
 * the file as multipart with a bearer token and hands the reply to UpdateResponseCallback, whose
 * runnables end in openResultScreen. sendableCount gates both adding photos and submitting.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import app.db.CarLookup;
import app.db.PictureRepository;
import helper.ExifCoordinateHelper;
import helper.PreferenceListStore;
import listener.ConfirmListener;
import logging.ActivityLogger;
import app.model.KeyValue;
import app.model.RemoverInfo;
import app.model.WebWork;
import app.model.WorkPicture;
import app.model.WorkPictureEntry;
import app.session.AppSession;
import app.tasks.SaveImageTask;
import app.util.GeoUtil;
import app.util.SrsUtil;

import adapter.WorkPictureAdapter;
import adapter.WorkPictureWebAdapter;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkUpdateWebActivity extends Activity implements GridView.OnItemClickListener {

	// 画面遷移のリクエストコード・機能コード
	private static final int REQUEST_CODE_CAR_SELECT_TARGET_ACTIVITY_MASTER = 1;
	private static final int REQUEST_CODE_WORK_ENTRY_TARGET_WORKER = 3;
	/**
	 * This code and the result-screen code below are both 8. The result screen's reply is
	 * therefore handled by this code's case in onActivityResult. The value is also sent as the
	 * mode extra to the worker and remover pickers.
	 */
	private static final int REQUEST_CODE_WorkUpdateWebActivity = 8;
	private static final int REQUEST_CODE_WorkUpdateWebResultActivity = 8;
	private static final int REQUEST_CODE_WORK_UPDATE_ADD_PICTURE_SHOW_DETAIL = 100;
	private static final int REQUEST_CODE_WORK_UPDATE_ADD_PICTURE_TARGET_GALLERY = 102;

	private PreferenceListStore preferenceStore;
	private WorkPictureAdapter workPictureAdapter;
	/**
	 * Photos added in this session, reloaded from webUpdateDatabase by refreshPictureList. Their
	 * count is subtracted from the sendable total.
	 */
	private ArrayList<WorkPicture> workPictures = new ArrayList<WorkPicture>();
	private String webDbPath;
	/**
	 * Package-private so that UpdateResponseCallback and its runnables can write results through
	 * it.
	 */
	ActivityLogger logger;
	private AppSession appState;
	private Uri photoUri;
	/**
	 * Read from the work_photo_max_count preference, defaulting to 30.
	 */
	private int maxPhotoCount;
	/**
	 * Remaining photo slots, recomputed by updateSendableCountNotice. A negative value means the
	 * limit is exceeded, and submitWorkUpdate refuses to send.
	 */
	private int sendableCount;
	/**
	 * Shared with the response runnables and the image-save listener. Each dismisses it and sets
	 * it back to null.
	 */
	ProgressDialog progressDialog;
	private PictureRepository webUpdateDatabase;
	/**
	 * Clone of the session's record, edited in place and written into the upload database.
	 */
	private WebWork workUpdate = new WebWork();
	/**
	 * Null means the last upload succeeded. openResultScreen finishes this activity only when it
	 * is null. It is reset to null when the result screen comes back with RESULT_CANCELED.
	 */
	String updateErrorMessage;
	private WorkPictureWebAdapter sentPictureAdapter = null;

	/**
	 * Sets the sendable count as maximum minus already-sent count minus newly added photos. For
	 * example, 30 - 25 - 8 = -3 shows the over-limit notice with 3.
	 */
	private void updateSendableCountNotice() {
		TextView tvSendablePictureCountNotice = findViewById(R.id.tvSendablePictureCountNotice);
		sendableCount = maxPhotoCount - workUpdate.countSentPictures() - workPictures.size();
		String message;
		if (sendableCount >= 0) {
			message = getString(R.string.sendable_picture_count_notice, sendableCount);
		} else {
			message = getString(R.string.sendable_picture_count_over_notice, Math.abs(sendableCount));
		}
		tvSendablePictureCountNotice.setText(message);
	}

	/**
	 * Column width is half the display width, so 1080 px gives 540. The activity is the click
	 * listener for both grids, and onItemClick tells them apart by view id.
	 */
	private void setupSentPictureGrid(ArrayList<WorkPictureEntry> pictures) {
		sentPictureAdapter = new WorkPictureWebAdapter(this, R.layout.work_sent_picturelist_item, pictures);
		GridView gridViewExistPictureList = findViewById(R.id.gvSentPictures);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);
		gridViewExistPictureList.setColumnWidth((int)(p.x / 2.));
		gridViewExistPictureList.setAdapter(sentPictureAdapter);
		gridViewExistPictureList.setOnItemClickListener(this);
	}

	/**
	 * Passes the work id, database path and error text to the result screen. On success this
	 * activity finishes. On failure it stays, so a cancel from the result screen can re-enable the
	 * update button.
	 */
	final void openResultScreen() {
		Intent intent = new Intent(WorkUpdateWebActivity.this, WorkUpdateWebResultActivity.class);
		intent.putExtra("workId", workUpdate.id);
		intent.putExtra("webDBPath", webDbPath);
		intent.putExtra("updateErrorMessage", updateErrorMessage);
		intent.putExtra("mode", REQUEST_CODE_WorkUpdateWebResultActivity);
		startActivityForResult(intent, REQUEST_CODE_WorkUpdateWebResultActivity);
		if (updateErrorMessage == null) {
			finish();
		}
	}

	/**
	 * Requests only the permissions not yet granted, with request code 1. It returns false
	 * whenever any are missing, so the caller aborts and the user must tap again after granting.
	 */
	private boolean checkCameraPermissions() {
		List<String> deniedPerms = new ArrayList<>();
		for (String perm : AppConstants.REQUIRED_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				deniedPerms.add(perm);
			}
		}
		if (!deniedPerms.isEmpty()) {
			ActivityCompat.requestPermissions(this, deniedPerms.toArray(new String[deniedPerms.size()]), 1);
			return false;
		}
		return true;
	}

	/**
	 * Posted 100 ms after onCreate so that the scroll position is reset once the layout has been
	 * filled.
	 */
	class ScrollTopRunnable implements Runnable {
		public void run() {
			ScrollView scrollView = findViewById(R.id.svWorkUpdateInfo);
			scrollView.setScrollY(0);
		}
	}

	private void initWebDatabase() {
		// The repository is opened on webDbPath, which lies inside the session's web directory
		// that closeWebDatabase deletes.
		webUpdateDatabase = PictureRepository.getInstance(this, webDbPath);
		webUpdateDatabase.getWorkPhotos();
	}

	/**
	 * Closes the database and then deletes the whole web directory, which holds work_update.db3.
	 * It runs on cancel, on Back and, from the OkHttp thread, after an accepted upload. Errors are
	 * logged, not thrown.
	 */
	final void closeWebDatabase() {
		try {
			webUpdateDatabase.closeDatabase();
			if (webDbPath != null) {
				String dirFolder = AppSession.getWebDirectory();
				PictureRepository.deleteRecursively(new File(dirFolder));
			}
		} catch (Exception e) {
			logger.logError(this, "onDestroy", 0, e.toString());
		}
	}

	/**
	 * Permission check first, then a new image file exposed through the FileProvider and announced
	 * to the media scanner. After that, a picker for image/jpeg starts. Its result arrives under
	 * the gallery request code.
	 */
	private void launchPictureChooser() {
		if (!checkCameraPermissions()) {
			Toast.makeText(this, "please Allow Camera for this app", Toast.LENGTH_SHORT).show();
			return;
		}
		File photoFile;
		try {
			photoFile = SrsUtil.createImageFile(this);
		} catch (IOException ex) {
			logger.logError(this, "dispatchGalleryIntent", 0, ex.toString());
			Log.e("WorkUpdateWebActivity", "Error creating photo file: " + ex);
			SrsUtil.logException("WorkUpdateWebActivity", ex);
			Toast.makeText(this, "Camera unavailable." + ex.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		photoUri = FileProvider.getUriForFile(this,
				"jp.or.lorvonia.gifu.snowremovesupport.fileprovider",
				photoFile);
		// カメラで取った写真をすぐにアプリにとりこむ
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(photoUri);
		scanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		sendBroadcast(scanIntent);

		Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
		galleryIntent.setType("image/jpeg");
		// setAction replaces the ACTION_OPEN_DOCUMENT given to the constructor, so the picker runs
		// as ACTION_GET_CONTENT with the openable category.
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(galleryIntent, REQUEST_CODE_WORK_UPDATE_ADD_PICTURE_TARGET_GALLERY);
	}

	/**
	 * Linear search over the session's worker list. It returns an empty string when no key
	 * matches.
	 */
	private String getWorkerName(int workerId) {
		String workerName = "";
		for(KeyValue kv: appState.getWorkers() ) {
			if (kv.key == workerId) {
				workerName = kv.value;
				break;
			}
		}
		return workerName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_update_web);

		// Lifts all StrictMode thread checks, so disk and network work done on the main thread is
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		appState = AppSession.getInstance();
		logger = ActivityLogger.getInstance();
		webDbPath = AppSession.getWebDirectory() + "/work_update.db3";
		maxPhotoCount = AppSession.getIntPref(this, "work_photo_max_count", 30);

		String selectedWorkIdWeb = appState.selectedWebWorkId;
		Log.d("WorkUpdateWebActivity", String.format("selectedWorkIdWeb=%s", selectedWorkIdWeb));

		// If cloning fails, the screen reports an error and cancels back. No database is opened in
		// that case.
		WebWork workSelected = appState.findWebWork(selectedWorkIdWeb);
		try {
			workUpdate = workSelected.clone();
		} catch (CloneNotSupportedException e) {
			SrsUtil.logException("WorkUpdateWebActivity", e);
			Toast.makeText(this, "作業更新画面表示エラー", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED, new Intent(WorkUpdateWebActivity.this, WorkManageActivity.class));
			finish();
			return;
		}
		// Must run after the clone and before any photo or upload work, which all go through
		// webUpdateDatabase.
		initWebDatabase();

		Log.d("WorkUpdateWebActivity", String.format("workId=%s, dispatched=%s", workUpdate.id, workUpdate.dispatched));

		TextView tvWorkDate = findViewById(R.id.tvWorkUpdateTypeValue);
		tvWorkDate.setText(workUpdate.workClassLabel);
		TextView tvAction = findViewById(R.id.tvWorkUpdateActionValue);
		tvAction.setText(SrsUtil.truncateToMinute(workUpdate.dispatched));
		TextView tvReturn = findViewById(R.id.tvWorkUpdateReturnValue);
		tvReturn.setText(SrsUtil.truncateToMinute(workUpdate.returned));
		String workerName = workUpdate.workerName;
		// Starts as an empty RemoverInfo, so the car fields show its defaults when the lookup
		// throws. The try-with-resources closes the CarLookup either way.
		RemoverInfo remover = new RemoverInfo();
		try (CarLookup carLookup = new CarLookup()) {
			remover = carLookup.findRemover(workUpdate.removerId);
		} catch (Exception ex) {
			SrsUtil.logException("WorkUpdateWebActivity", ex);
		}

		InputWorkingStatusView statusView = findViewById(R.id.cvWorkingStatus);
		statusView.setWorkClass(workUpdate.workClassCode);
		statusView.setWeather(workUpdate.weatherCode);
		statusView.setSpinnerSnowQuality(workUpdate.snowQualityCode);
		statusView.setSnowDepth(workUpdate.snowDepth);
		// Weather, snow quality and depth are written back into workUpdate; work class
		// is only displayed.
		statusView.setOnDataChangeListener(new ConfirmListener() {
			@Override
			public void onConfirm(View view) {
				workUpdate.weatherCode = statusView.getWeatherCode();
				workUpdate.snowQualityCode = statusView.getSpinnerSnowQualityCode();
				workUpdate.snowDepth = statusView.getSnowDepthValue();
			}
		});

		TextView workerNameView = findViewById(R.id.tvWorkerName);
		workerNameView.setText(workerName);
		((TextView)findViewById(R.id.text_work_update_car_number)).setText(remover.carNumber);
		((TextView)findViewById(R.id.text_work_update_type_name1)).setText(remover.typeName1);

		// The adapter gets the same list. State changes made in onItemClick show after
		// notifyDataSetChanged.
		ArrayList<WorkPictureEntry> pictures = workUpdate.pictures;
		setupSentPictureGrid(pictures);

		TextView sentPictureNotice = findViewById(R.id.tvSentPictureNotice);
		// With no sent photos, a zero notice replaces the tap-to-delete instruction.
		if (pictures.size() == 0) {
			sentPictureNotice.setText(R.string.sent_picture_notice_zero);
		} else {
			sentPictureNotice.setText(R.string.sent_picture_notice_operation);
		}
		updateSendableCountNotice();

		final Handler handler = new Handler();
		handler.postDelayed(new ScrollTopRunnable(), 100);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_carselect, menu);
		MenuItem cancelViewMenu = menu.findItem(R.id.action_cancelview);
		MenuItemCompat.setShowAsAction(cancelViewMenu, MenuItem.SHOW_AS_ACTION_ALWAYS);
		Button cancelView = (Button) MenuItemCompat.getActionView(cancelViewMenu);
		String title = "キャンセル";
		cancelViewMenu.setTitle(title);
		cancelView.setText(title);
		cancelView.setTextColor(getResources().getColor(R.color.colorActionbarText));
		cancelView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		cancelView.setOnClickListener(this::onCancelClicked);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handler for the はい button of the confirmation dialog.
	 */
	private void confirmUpdateWeb(DialogInterface dialog, int id) {
		submitWorkUpdate();
	}

	private static void onUpdateCancelled(DialogInterface dialog, int id) {
		// No Operation
	}

	/**
	 * Discards the working database directory and returns RESULT_CANCELED. Nothing is uploaded.
	 */
	private void onCancelClicked(View view) {
		closeWebDatabase();
		setResult(RESULT_CANCELED, new Intent(WorkUpdateWebActivity.this, WorkManageActivity.class));
		finish();
	}

	/**
	 * Rebuilds the added-photo grid from the database so that inserts and deletions from the
	 * detail screen appear. It then recounts the free slots.
	 */
	private void refreshPictureList() {
		if (workPictureAdapter != null) {
			workPictureAdapter.clear();
		}
		// 写真一覧の再表示
		this.workPictures = webUpdateDatabase.getWorkPhotos();
		workPictureAdapter = new WorkPictureAdapter(this,
				R.layout.workpicturelist_item, workPictures);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);

		double width = p.x; // 画面の小数点付き横幅
		GridView gridViewAddPictureList = findViewById(R.id.gvAddPictures);
		gridViewAddPictureList.setColumnWidth((int)(width / 2.));
		gridViewAddPictureList.setAdapter(workPictureAdapter);
		gridViewAddPictureList.setOnItemClickListener(this);

		updateSendableCountNotice();
	}

	/**
	 * Skips writing when either coordinate is exactly 0, so the timestamp is not written then
	 * either. Latitude and longitude are stored as degree-minute-second strings with N/S and E/W
	 * refs. Failures are logged only.
	 */
	public void writeExifLocation(String filePath, double latitude, double longitude, String timeStamp) {
		try {
			if(latitude == 0 || longitude == 0) return;	// GPSが釣れていない場合
			ExifInterface exifInterface = new ExifInterface(filePath);

			exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ExifCoordinateHelper.toDmsString(latitude));
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ExifCoordinateHelper.latitudeRef(latitude));
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ExifCoordinateHelper.toDmsString(longitude));
			exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, ExifCoordinateHelper.longitudeRef(longitude));
			exifInterface.setAttribute(ExifInterface.TAG_DATETIME, timeStamp);

			exifInterface.saveAttributes();
			Log.v("WorkUpdateWebActivity", "Exif Saved: " + filePath);
		} catch(Exception ex) {
			logger.logError(this, "setExifFromGallery", 0, ex.toString());
			Log.e("WorkUpdateWebActivity", "Exif Failed: " + filePath);
		}
	}

	/**
	 * Steps are the limit check, disabling the button, a non-cancelable progress dialog, writing
	 * the work and deletions into the database, then an asynchronous multipart POST. Any exception
	 * before enqueue goes straight to the result screen with the error text.
	 */
	public void submitWorkUpdate() {
		SrsUtil.writeLog("WorkUpdateWebActivity", "updateWeb()", 2);
		// Only a negative count blocks. A count of exactly 0 means the limit is reached and may
		// still be sent.
		if(sendableCount < 0) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.input_error_dialog_title))
					.setMessage(getString(R.string.sendable_picture_limit_over_message, maxPhotoCount))
					.setPositiveButton("確認", null)
					.show();
			return;
		}
		String requestTime = SrsUtil.getCurrentDateTime();
		String url = AppSession.buildApiUrl(this, String.format(AppConstants.WORK_PATH_FORMAT, workUpdate.id));

		// ボタンの無効化と処理中であることのユーザへの報知
		Button btUpdateWeb = findViewById(R.id.btUpdateWeb);
		// Stays disabled until the result screen returns with RESULT_CANCELED, which prevents a
		// second upload of the same file.
		btUpdateWeb.setEnabled(false);
		progressDialog = new ProgressDialog(this);
		// プログレスダイアログのスタイルを設定します。
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("更新中...");
		progressDialog.setCancelable(false);
		progressDialog.show(); // プログレスダイアログを表示します。
		try {
			webUpdateDatabase.insertWork(workUpdate);
			// Only pictures marked DELETING are recorded, by photo id, for removal on the server.
			for(WorkPictureEntry picture: workUpdate.pictures) {
				if(picture.state == WorkPictureEntry.UploadState.DELETING.getCode()) {
					webUpdateDatabase.insertDeleteWorkPhoto(picture.photoId);
				}
			}
			File dbFile = new File(webDbPath);

			// Multipart with Files
			MultipartBody form = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("file", // to name
							"/work_update.db3",
							RequestBody.create(MediaType.parse("application/octet-stream"), dbFile)) // Binary file
					.build();

			// Building Request
			Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + appState.accessToken)
					.post(form)
					.build();

			// Building Client and Calling type
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
			TimeUnit unit = TimeUnit.MILLISECONDS;
			// 20 000 ms each for connect, write and read. Exceeding one ends in
			// UpdateResponseCallback.onFailure.
			OkHttpClient client = builder
					.connectTimeout(20000L, unit)
					.writeTimeout(20000L, unit)
					.readTimeout(20000L, unit).build();
			// request.toString() is kept for logResult, not the body.
			String requestText = request.toString();

			// Response embedded in callback

			client.newCall(request).enqueue(new UpdateResponseCallback(this, requestTime, url, requestText));
		} catch(Exception e) {
			Log.e("WorkUpdateWebActivity", "処理エラー : " + e);
			SrsUtil.logException("WorkUpdateWebActivity", e);
			updateErrorMessage = getString(R.string.processing_failed) + "\n\n" + e.getMessage();
			// Logged with an empty request text and code -1, because no call was made.
			logger.logResult(requestTime, url, "", -1, updateErrorMessage, e.toString());

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			openResultScreen();
		}
	}

	/**
	 * Asks for confirmation first. Only はい continues to submitWorkUpdate.
	 */
	public void onClickUpdateWeb(View view) {
		new AlertDialog.Builder(this)
				.setPositiveButton("はい", this::confirmUpdateWeb)
				.setTitle("確認")
				.setNegativeButton("いいえ", WorkUpdateWebActivity::onUpdateCancelled)
				.setMessage(R.string.update_web_confirm_message)
				.show();
	}

	public void onClickBtAddPhoto(View view) {
		// Stricter than submit: with 0 slots left the user can still send but cannot add another
		// photo.
		if(sendableCount <= 0) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.input_error_dialog_title))
					.setMessage(getString(R.string.sendable_picture_limit_over_message, maxPhotoCount))
					.setPositiveButton("確認", null)
					.show();
			return;
		}
		launchPictureChooser();
	}

	/**
	 * The session's targetClass tells the worker screen who called. The chosen id returns under
	 * the worker request code.
	 */
	public void onClickWorker(View view) {
		Intent intent = new Intent(this, WorkerEntryActivity.class);
		intent.putExtra("workerId", workUpdate.workerId);
		intent.putExtra("mode", REQUEST_CODE_WorkUpdateWebActivity); // 機能コード
		AppSession.getInstance().targetClass = getClass();
		startActivityForResult(intent, REQUEST_CODE_WORK_ENTRY_TARGET_WORKER);
	}

	/**
	 * Same pattern as the worker picker. The chosen remover id returns under the car-select
	 * request code.
	 */
	public void onClickRemover(View view) {
		Intent intent = new Intent(this, RemoverListActivity.class);
		intent.putExtra("remover_id", workUpdate.removerId);
		intent.putExtra("mode", REQUEST_CODE_WorkUpdateWebActivity); // 機能コード
		AppSession.getInstance().targetClass = getClass();
		startActivityForResult(intent, REQUEST_CODE_CAR_SELECT_TARGET_ACTIVITY_MASTER);
	}

	/**
	 * Dispatches on the request code. Picker results update workUpdate and the labels, the result
	 * screen's cancel re-enables updating, and gallery picks are saved and inserted as photos.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		Log.v("WorkUpdateWebActivity", "activity result: request code = " + requestCode + ", result code = " + resultCode + ", resultData = " + resultData);
		TextView tv;
		String sData;
		switch(requestCode) {
			case REQUEST_CODE_CAR_SELECT_TARGET_ACTIVITY_MASTER: {
				if (resultCode != RESULT_OK) return;
				sData = resultData.getStringExtra("remover_id");

				// An empty remover id is ignored. The chosen id is kept in removerId.
				if (sData.equals("")) return;
				RemoverInfo remover = new RemoverInfo();
				try (CarLookup carLookup = new CarLookup()) {
					remover = carLookup.findRemover(sData);
				} catch (Exception ex) {
					SrsUtil.logException("WorkUpdateWebActivity", ex);
				}

				// Set even when the lookup threw, in which case the car labels show empty
				// defaults.
				workUpdate.removerId = sData;
				((TextView)findViewById(R.id.text_work_update_car_number)).setText(remover.carNumber);
				((TextView)findViewById(R.id.text_work_update_type_name1)).setText(remover.typeName1);
				break;
			}
			case REQUEST_CODE_WORK_ENTRY_TARGET_WORKER: {
				if (resultCode != RESULT_OK) return;
				// A missing extra reads as 0 and, like any id up to 0, leaves the worker
				// unchanged.
				int workerId = resultData.getIntExtra("workerId", 0);
				if (workerId <= 0) return;
				// Becomes an empty name when the id is not in the session's worker list.
				sData = getWorkerName(workerId);
				workUpdate.workerId = workerId;
				workUpdate.workerName = sData;
				tv = findViewById(R.id.tvWorkerName);
				tv.setText(sData);
				break;
			}
			case REQUEST_CODE_WorkUpdateWebActivity: {
				// 結果画面からキャンセルで戻ったときは再度更新できるようにする
				if(resultCode == RESULT_CANCELED) {
					updateErrorMessage = null;
					Button btUpdateWeb = findViewById(R.id.btUpdateWeb);
					btUpdateWeb.setEnabled(true);
				}
				break;
			}
			// The detail screen returns OK after a change, so the list is reloaded from the
			// database.
			case REQUEST_CODE_WORK_UPDATE_ADD_PICTURE_SHOW_DETAIL: {
				if(resultCode == RESULT_OK) {
					refreshPictureList();
					workPictureAdapter.notifyDataSetChanged();
				}
				break;
			}
			case REQUEST_CODE_WORK_UPDATE_ADD_PICTURE_TARGET_GALLERY: {
				if(resultCode != RESULT_OK) return;
				Uri returnUri = resultData.getData();
				// Shown while SaveImageTask copies the picked image. The listener dismisses it on
				// every path.
				progressDialog = new ProgressDialog(this);
				// プログレスダイアログのスタイルを設定します。
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("画像保存中");
				progressDialog.setCancelable(false);
				progressDialog.show(); // プログレスダイアログを表示します。

				SaveImageTask saveImageTask = new SaveImageTask(this, returnUri, true);
				saveImageTask.setListener(new SaveImageTask.SaveResultListener() {
					@Override
					public void onResult(byte[] imageData) {
						super.onResult(imageData);
						// A null result means the copy failed. Nothing is inserted and the dialog
						// is closed.
						if(imageData == null) {
							Toast.makeText(WorkUpdateWebActivity.this, "写真の保存に失敗しました。", Toast.LENGTH_SHORT).show();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							progressDialog = null;
							return;
						}

						double fLatitude = 0;
						double fLongitude = 0;
						String latitudeStr = null;
						String latitudeRefStr = null;
						String longitudeStr = null;
						String longitudeRefStr = null;
						String timeStampStr = null;

						// 選択した画像のExifから位置と撮影日時を取得する
						ParcelFileDescriptor parcelFileDescriptor = null;
						try {
							parcelFileDescriptor = getContentResolver().openFileDescriptor(returnUri, "r");
							FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
							ExifInterface exifInterface = new ExifInterface(fileDescriptor);
							latitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
							latitudeRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
							longitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
							longitudeRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
							timeStampStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

							// Without an EXIF DateTime, a value in the form YYYY-MM-DDThh:mm:ss
							// taken from appState.token becomes YYYY:MM:DD hh:mm:ss. If the token
							// is empty, the current time in EXIF form is used.
							if(timeStampStr == null) {
								if (appState.token != null && !appState.token.isEmpty()) {
									String[] split = appState.token.split("T");
									timeStampStr = split[0].replaceAll("-", ":") + " " + split[1];
								} else {
									timeStampStr = SrsUtil.getExifDateTime();
								}
							}
							// Coordinates are used only when all four tags are present. Refs other
							// than N or E make the value negative, and otherwise both stay 0.
							if (latitudeStr != null && latitudeRefStr != null && longitudeStr != null && longitudeRefStr != null) {
								fLatitude = latitudeRefStr.equals("N") ? GeoUtil.parseDmsToDegrees(latitudeStr).floatValue() : 0.0F - GeoUtil.parseDmsToDegrees(latitudeStr).floatValue();
								fLongitude = longitudeRefStr.equals("E") ? GeoUtil.parseDmsToDegrees(longitudeStr).floatValue() : 0.0F - GeoUtil.parseDmsToDegrees(longitudeStr);
							}
							// Tags go onto the saved copy at savedPath, not the picked original.
							writeExifLocation(saveImageTask.savedPath, fLatitude, fLongitude, timeStampStr);
							// Converts the EXIF form back for the database: YYYY:MM:DD hh:mm:ss
							// becomes YYYY-MM-DDThh:mm:ss. Only the date part's colons are
							// replaced.
							String[] split = timeStampStr.split(" ");
							timeStampStr = split[0].replaceAll(":", "-") + "T" + split[1];
						} catch (IOException ex) {
							SrsUtil.logException("WorkUpdateWebActivity", ex);
							logger.logError(WorkUpdateWebActivity.this, "onActivityResult", 0, ex.toString());
							ex.printStackTrace();
							// Without the picked image's date and place no photo is stored, as when
							// the image could not be saved.
							Toast.makeText(WorkUpdateWebActivity.this, "写真の保存に失敗しました。", Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
							progressDialog = null;
							return;
						} finally {
							// Closed on every path, including the early return above.
							if(parcelFileDescriptor != null) {
								try {
									parcelFileDescriptor.close();
								} catch (IOException e) {
									Log.e("WorkUpdateWebActivity", "Exif ParcelFileDescriptor Close Failed");

								}
							}
						}

						progressDialog.dismiss();
						progressDialog = null;

						try {
							// An insert failure is only logged, and the list is still refreshed.
							webUpdateDatabase.insertWorkPhoto(timeStampStr, fLatitude, fLongitude, imageData);
						} catch (Exception ex) {
							SrsUtil.logException("WorkUpdateWebActivity", ex);
						}
						// Appends the saved file path to the string list stored under "key".
						preferenceStore = new PreferenceListStore(WorkUpdateWebActivity.this);
						ArrayList<String> list = preferenceStore.getList("key"); // 追加前のリストを取得
						list.add(saveImageTask.savedPath);
						preferenceStore.putList("key", list);
						refreshPictureList();
						workPictureAdapter.notifyDataSetChanged();
					}
				});
				// Runs asynchronously. onResult above is invoked with the image bytes, or null on
				// failure.
				saveImageTask.execute();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v("WorkUpdateWebActivity", "onItemClick pos=" + position);
		switch(view.getId()) {
			// A tap on a sent photo marks it DELETING. A tap on one already DELETING restores it
			// to SENT unless the sendable count is exactly 0, in which case nothing changes.
			case R.id.flSentPicture: {
				WorkPictureEntry picture = workUpdate.pictures.get(position);
				int state = WorkPictureEntry.UploadState.DELETING.getCode();
				if (picture.state == state) {
					if (sendableCount == 0) {
						break;
					}
					state = WorkPictureEntry.UploadState.SENT.getCode();
				}
				picture.state = state;
				sentPictureAdapter.notifyDataSetChanged();
				updateSendableCountNotice();
				break;
			}
			// Opens the detail screen for the photo's id in the web database without a transition
			// animation.
			case R.id.flWorkPict: {
				WorkPicture itemSelected = workPictures.get(position);
				Intent intent = new Intent(this, AddWorkPictureDetailActivity.class);
				intent.putExtra("webDBPath", webDbPath);
				intent.putExtra("photoId", itemSelected.pictureId);
				startActivityForResult(intent, REQUEST_CODE_WORK_UPDATE_ADD_PICTURE_SHOW_DETAIL);
				overridePendingTransition(0, 0);
				break;
			}
		}
	}

	/**
	 * A Back key press is handled like the cancel button. The working directory is deleted,
	 * RESULT_CANCELED is returned and the event is consumed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Check if the key event was the Back button
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			closeWebDatabase();
			setResult(RESULT_CANCELED, new Intent(WorkUpdateWebActivity.this, WorkManageActivity.class));
			finish();
			return true;
		}
		// If it wasn't the Back key, bubble up to the default
		// system behavior
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("WorkUpdateWebActivity", "onStop()");
	}

	@Override
	public void finish() {
		super.finish();
		Log.v("WorkUpdateWebActivity", "finish()");
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("WorkUpdateWebActivity", "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("WorkUpdateWebActivity", "onDestroy()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("WorkUpdateWebActivity", "onStart()");
	}

	/**
	 * Forwards a tap on the image to the parent LinearLayout's own click handler.
	 */
	public void onClickImageButton(View view) {
		LinearLayout parentLayout = (LinearLayout) view.getParent();
		parentLayout.callOnClick();
	}
}
