/*
 * Shows the device's MediaStore images in a three-column grid, newest first by capture time.
 * onCreate runs loadImages, which fills a list of file paths and a list of formatted capture
 * times, then hands both to ImageGridAdapter. An optional position extra scrolls the grid, and the
 * view with id toolbar_main_help closes the screen.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import helper.PreferenceListStore;

import app.gallery.ImageGridAdapter;

import logging.ActivityLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GaleryActivity extends AppCompatActivity {


    private ArrayList<String> keyList = new ArrayList<String>();
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ArrayList<String> imageDates = new ArrayList<String>();
    RecyclerView galleryView;
    RecyclerView.Adapter adapter;
    private ActivityLogger logger;


    private void loadImages()
    {
        Uri items = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projections = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN
        };
        // Rows come back sorted by DATE_TAKEN descending, so the most recent photos come first.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = getContentResolver()
                .query(items, projections, null, null, sortOrder);

        // getColumnIndexOrThrow throws if a projected column is absent instead of returning -1.
        int indexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int indexName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        int indexTaken = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);

        while (cursor.moveToNext())
        {
            String data = cursor.getString(indexData);
            String filename = cursor.getString(indexName);
            String date = cursor.getString(indexTaken);

            // Rows with no capture time are skipped before parsing, since Long.parseLong throws on
            // null.
            if (date == null) continue;

            // DATE_TAKEN holds milliseconds since the epoch; it is shown as yyyy-MM-dd HH:mm:ss in
            // the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            date = sdf.format(new Date(Long.parseLong(date)));

            // The resized copies SaveImageTask writes (FROM_GALLERY_...) are left out of the grid.
            if (filename.contains("FROM_GALLERY_")) continue;

            // Path and date are added in the same step, so index i of imagePaths matches index i
            // of imageDates.
            imagePaths.add(data);
            imageDates.add(date);
        }
        cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galery);

        logger = ActivityLogger.getInstance();
        logger.logAction(this, "写真選択画面");

        galleryView = (RecyclerView) findViewById(R.id.recyclerView_galery);

        TextView closeButton = (TextView) findViewById(R.id.toolbar_main_help);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        PreferenceListStore keyListStore = new PreferenceListStore(this);
        keyList = keyListStore.getList("key");

        loadImages();
        // Created after loadImages so the adapter receives the filled lists.
        adapter = new ImageGridAdapter(GaleryActivity.this, imagePaths, imageDates);

        // 写真選択画面は 3列で表示する
        {
            GridLayoutManager grid = new GridLayoutManager(this, 3);
            galleryView.setLayoutManager(grid);
            galleryView.setHasFixedSize(false);
        }

        // Without extras the grid starts at the top; if extras exist but lack "position", getInt
        // returns 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            int position = extras.getInt("position");
            galleryView.scrollToPosition(position);
        }
        galleryView.setAdapter(adapter);
    }
}
