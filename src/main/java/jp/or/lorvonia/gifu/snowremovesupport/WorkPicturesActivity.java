/*
 * Lists the pictures recorded for the current work in a two-column grid, opens a picture's detail
 * screen when tapped, and adds pictures picked from the device gallery. onCreate loads the list
 * through the shared AppSession from the database path passed in the intent and builds the grid
 * adapter over that list. A gallery pick runs SaveImageTask to copy the image, then reads date and
 * GPS tags from the picked file, writes them into the saved copy, stores a record through WorkDao
 * and reloads the grid. Results come back through onActivityResult: request code 100 from the
 * detail screen, 102 from the gallery.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import adapter.WorkPictureAdapter;

import app.db.WorkDao;

import app.model.WorkPicture;

import app.session.AppSession;

import app.tasks.SaveImageTask;

import app.util.GeoUtil;
import app.util.SrsUtil;

import helper.ExifCoordinateHelper;
import helper.PreferenceListStore;

import logging.ActivityLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WorkPicturesActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Request code handed to requestPermissions; no result handler for it is shown in this class,
     * so after granting the user taps the gallery button again.
     */
    final int permissionRequestCode = 1;
    private AppSession sharedInstance;
    private Uri photoUri;
    private WorkPictureAdapter adapter = null;
    private int selectedPosition = 0;
    /**
     * Same list object the session returns from getPhotoList, so removing entries here also
     * changes the session's list and the grid adapter's data.
     */
    private ArrayList<WorkPicture> pictureList;
    private PreferenceListStore storage;
    private String databasePath;
    /**
     * Last coordinates read from a picked image; they are kept between picks, so an image without
     * GPS tags is stored with the previous image's position, or 0 if none had one.
     */
    public double latitude = 0;
    public double longitude = 0;
    private boolean initialized = false;
    private ActivityLogger logger;
    private ProgressDialog progressDialog;
    /**
     * Cleared only when every required permission is already granted; nothing shown here reads it.
     */
    private boolean permissionPending = true;

    /*****************************************************
     *@brief Request permissions,if they are not granted.
     *@param None
     *@return boolean
     /****************************************************/
    private boolean checkCameraPermissions() {
        // Returns true only when each entry of REQUIRED_PERMISSIONS is granted; otherwise it asks
        // for just the missing ones in one request and returns false at once, without waiting for
        // the answer.
        boolean granted = true;
        List<String> missingPermissions = new ArrayList<>();
        // check all required dynamic permissions
        for (final String permission : AppConstants.REQUIRED_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions,
                    permissionRequestCode);
            granted = false;
        } else {
            permissionPending = false;
        }
        return granted;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v("WorkPicturesActivity", "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v("WorkPicturesActivity", "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.v("WorkPicturesActivity", "onStop()");
    }

    @Override
    protected void onDestroy() {

        Log.v("WorkPicturesActivity", "onDestroy()");

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

        Log.v("WorkPicturesActivity", "finish()");
        overridePendingTransition(0, 0); // no animation
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.v("WorkPicturesActivity", "onConfigurationChanged()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupGridView looks up gvPictures.
        setContentView(R.layout.activity_workpictures);
        sharedInstance = AppSession.getInstance();
        logger = ActivityLogger.getInstance();
        storage = new PreferenceListStore(this);
        Intent intent = getIntent();
        // Database path that selects which work's pictures are loaded and that is passed on to the
        // detail screen; loadPictureList must run first because the adapter is built from the list
        // it fills.
        databasePath = intent.getStringExtra("dbpath");
        Log.d("WorkPicturesActivity", "dbpath = " + databasePath);
        loadPictureList();
        setupGridView();
    }

    /**
     * @param menu menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_workpicture, menu);
        // The back item's action view is used as a Button; the layout in menu_workpicture must
        // supply that view type or the cast fails.
        MenuItem actionItem = menu.findItem(R.id.action_acthome);
        MenuItemCompat.setShowAsAction(actionItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        final Button backBtn = (Button) MenuItemCompat.getActionView(actionItem);
        actionItem.setTitle("戻る");
        backBtn.setText("戻る");
        backBtn.setTextColor(getResources().getColor(R.color.colorActionbarText));
        backBtn.setBackgroundColor(Color.argb(0, 0, 0, 0));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logAction(WorkPicturesActivity.this, "戻る");
                finish();
            }
        });
        // The gallery item's action view is cast to ImageButton; tapping it starts the permission
        // check and then the gallery chooser.
        actionItem = menu.findItem(R.id.action_takephoto);
        MenuItemCompat.setShowAsAction(actionItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        final ImageButton galleryBtn = (ImageButton) MenuItemCompat.getActionView(actionItem);
        actionItem.setTitle("写真を選択");
        galleryBtn.setImageResource(R.drawable.icon_gallery);
        galleryBtn.setScaleType(ImageView.ScaleType.FIT_END);
        galleryBtn.setBackgroundColor(Color.argb(0, 0, 0, 0));
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logAction(WorkPicturesActivity.this, "写真を選択");
                launchPictureChooser();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void saveExifLocation(String filename, double latitude, double longitude, String timestamp) {
        // Coordinates are written only when both are nonzero, so an image at latitude 0 or
        // longitude 0, or a pick that found no position, also gets no date tag written; any
        // failure is logged and swallowed.
        try {
            // Set GPS location
            if (latitude != 0 && longitude != 0) {
                ExifInterface source = new ExifInterface(filename);
                source.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ExifCoordinateHelper.toDmsString(latitude));
                source.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ExifCoordinateHelper.latitudeRef(latitude));
                source.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ExifCoordinateHelper.toDmsString(longitude));
                source.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, ExifCoordinateHelper.longitudeRef(longitude));
                // Set original datetime
                source.setAttribute(ExifInterface.TAG_DATETIME, timestamp);
                // Writes the changed tags back into the saved copy at filename.
                source.saveAttributes();
                Log.v("WorkPicturesActivity", "Exif Saved: " + filename);
            }
        } catch (Exception e) {
            logger.logError(this, "setExiffromGalery", 0, e.toString());
            Log.e("WorkPicturesActivity", "Exif Failed: " + filename);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.v("WorkPicturesActivity", "activity result: request code = " + requestCode +
                ", result code = " + resultCode + ", resultData = " + resultData);
        // Result of the detail screen opened by onItemClick; a cancel drops the selected picture
        // from the list by matching pictureId.
        if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED) {
            int selectedId = sharedInstance.selectedPhoto.pictureId;
            for (int index = 0; index < pictureList.size(); index++) {
                if (pictureList.get(index).pictureId == selectedId) {
                    pictureList.get(index).image = null;
                    pictureList.remove(index);
                }
            }
            adapter.notifyDataSetChanged();
        }
        // Result of the gallery chooser: a spinner blocks the screen while SaveImageTask copies
        // the picked image and hands its bytes to the listener.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            final Uri uri = resultData.getData();
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("画像保存中");
            progressDialog.setCancelable(false);
            progressDialog.show();
            SaveImageTask saveImageTask = new SaveImageTask(this, uri, true);
            saveImageTask.setListener(new SaveImageTask.SaveResultListener() {
                @Override
                public void onResult(byte[] imbyte) {
                    super.onResult(imbyte);
                    // Null bytes mean the copy failed; nothing is stored and the grid is left as
                    // it was.
                    if (imbyte == null) {
                        Toast.makeText(WorkPicturesActivity.this, "写真の保存に失敗しました。", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;
                    } else {
                        String exifDate = null;
                        try {
                            // ギャラリー側のExif情報を読んで設定する。
                            ExifInterface exif;
                            // ExifInterface reads the attributes while it is being constructed, so
                            // the descriptor is closed, also when that fails, before the getters run.
                            try (ParcelFileDescriptor pfd
                                    = getContentResolver().openFileDescriptor(uri, "r")) {
                                // Exif tags are read from the picked gallery file itself, not from
                                // the saved copy.
                                FileDescriptor fd = pfd.getFileDescriptor();
                                exif = new ExifInterface(fd);
                            }
                            // Get image EXIF location
                            String exifLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                            String exifLatRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                            String exifLong = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                            String exifLongRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                            // Get image local date-time
                            exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);

                            // Date fallback order: the image's own Exif date, then the session
                            // token, then the current time from SrsUtil.
                            if (exifDate == null) { //Exifタイムが無い場合は、トークンから取得
                                if (sharedInstance.token != null && !sharedInstance.token.isEmpty()) {
                                    String[] array = sharedInstance.token.split("T");
                                    // Turns a token of the form yyyy-MM-ddTHH:mm:ss into the Exif
                                    // form yyyy:MM:dd HH:mm:ss; a token without a T makes array[1]
                                    // throw, which this IOException catch does not handle.
                                    exifDate = array[0].replaceAll("-", ":") + " " + array[1];
                                } else {
                                    exifDate = SrsUtil.getExifDateTime();
                                }
                            }
                            // Position is taken only when all four GPS tags exist. For example, a
                            // parsed latitude of 35.5 with ref S becomes -35.5. The floatValue
                            // call narrows the value to float precision before it is stored in the
                            // double fields.
                            if (exifLat != null && exifLatRef != null && exifLong != null && exifLongRef != null) {
                                if (exifLatRef.equals("N")) {
                                    latitude = GeoUtil.parseDmsToDegrees(exifLat).floatValue();
                                } else {
                                    latitude = 0f - GeoUtil.parseDmsToDegrees(exifLat).floatValue();
                                }
                                if (exifLongRef.equals("E")) {
                                    longitude = GeoUtil.parseDmsToDegrees(exifLong).floatValue();
                                } else {
                                    longitude = 0f - GeoUtil.parseDmsToDegrees(exifLong).floatValue();
                                }
                            }
                            // Save Exif location to the saved file
                            saveExifLocation(saveImageTask.savedPath, latitude, longitude, exifDate);
                            // Converts the Exif date back to yyyy-MM-ddTHH:mm:ss, the form passed
                            // to addPicture; a date without a space makes array[1] throw.
                            String[] array = exifDate.split(" ");
                            exifDate = array[0].replaceAll(":", "-") + "T" + array[1];
                        } catch (IOException e) {
                            SrsUtil.logException("WorkPicturesActivity", e);
                            logger.logError(WorkPicturesActivity.this, "onActivityResult", 0, e.toString());
                            e.printStackTrace();
                            // Without the picked image's date and place no record is stored, as
                            // when the image could not be saved.
                            Toast.makeText(WorkPicturesActivity.this, "写真の保存に失敗しました。", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            progressDialog = null;
                            return;
                        }
                        progressDialog.dismiss();
                        progressDialog = null;
                        // The record is stored for the session's current workId with the saved
                        // image bytes; a failure is only logged, and the grid is still rebuilt.
                        try (WorkDao workDao = new WorkDao(sharedInstance.workId)) {
                            workDao.addPicture(exifDate, latitude, longitude, imbyte);
                        } catch (Exception ex) {
                            SrsUtil.logException("WorkPicturesActivity", ex);
                        }
                        Log.v("WorkPicturesActivity",
                                "ギャラリー分保存　mSharedInstance.dstfilename:" + sharedInstance.savedPhotoPath);
                        // Remembers the saved file: its path is added to the session tags and to
                        // the string list kept in preferences under "key".
                        sharedInstance.tags.add(sharedInstance.savedPhotoPath);
                        storage = new PreferenceListStore(WorkPicturesActivity.this);
                        ArrayList<String> list = storage.getList("key");
                        list.add(saveImageTask.savedPath);
                        storage.putList("key", list);
                        // Rebuilds the grid from the database so the new record shows with its
                        // stored id.
                        adapter.clear();
                        loadPictureList();
                        setupGridView();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // The listener above runs only after this task finishes.
            saveImageTask.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.v("WorkPicturesActivity", "onItemClick pos=" + position);

        selectedPosition = position;

        // The tapped picture is handed to the detail screen through the session; its pictureId is
        // used again when that screen returns cancelled.
        sharedInstance.selectedPhoto = pictureList.get(selectedPosition);

        Log.v("WorkPicturesActivity", "dataId:" + sharedInstance.selectedPhoto.pictureId);
        logger.logAction(this, "写真選択 data id:" + sharedInstance.selectedPhoto.pictureId);

        final Intent intent = new Intent(WorkPicturesActivity.this, WorkPictureDetailActivity.class);

        intent.putExtra("databasePath", databasePath);
        intent.putExtra("dataId", sharedInstance.selectedPhoto.pictureId);

        // Request code 100 is the one onActivityResult checks for the detail screen's result.
        startActivityForResult(intent, 100);

        overridePendingTransition(0, 0); // no animation
    }

    private void launchPictureChooser() {
        // Without every permission granted nothing is created or opened; the request dialog is
        // shown instead.
        if (!checkCameraPermissions()) {
            Toast.makeText(this, "please Allow Camera for this app", Toast.LENGTH_SHORT).show();
            return;
        }
        File image = null;
        try {
            // An empty image file is created and a FileProvider uri for it is broadcast to the
            // media scanner; the picked image is saved by SaveImageTask, not into this file.
            image = SrsUtil.createImageFile(this);
        } catch (IOException ex) {
            logger.logError(this, "dispatchGalleryIntent", 0, ex.toString());
            Log.e("WorkPicturesActivity", "Error creating photo file: " + ex.toString());
            SrsUtil.logException("WorkPicturesActivity", ex);
            Toast.makeText(this,
                    "Camera unavailable." + ex.getMessage(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final Uri uri = photoUri = FileProvider.getUriForFile(this,
                "jp.or.lorvonia.gifu.snowremovesupport.fileprovider", image);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        this.sendBroadcast(intent);

        // The action set last takes effect, so the chooser runs as ACTION_GET_CONTENT limited to
        // JPEG images; the result arrives with request code 102.
        final Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/jpeg");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(galleryIntent, 102);
    }

    private void setupGridView() {

        // The adapter wraps pictureList directly, so loadPictureList must have run before this.
        adapter = new WorkPictureAdapter(this, R.layout.workpicturelist_item, pictureList);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        double screenWidth = size.x;

        // Each column takes half the screen width, for example 540 px on a screen 1080 px wide.
        GridView gridView = (GridView) findViewById(R.id.gvPictures);
        // two columns across the screen width
        gridView.setColumnWidth((int) (screenWidth / 2));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    private void loadPictureList() {

        // The session reads the photos for databasePath and keeps them; the activity uses the
        // session's list instead of a copy.
        sharedInstance.loadPhotos(databasePath);
        pictureList = sharedInstance.getPhotoList();
    }
}
