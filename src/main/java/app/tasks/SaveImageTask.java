/*
 * Saves a downscaled JPEG copy of a picked or captured image and returns its bytes to a listener.
 * doInBackground decodes the source Uri via loadSampledBitmap at the preferred size and writes it
 * under DCIM/snow_remove_support. It then copies GPS and date EXIF tags from the source with
 * copyExif, stores the path in AppSession and returns a second JPEG encoding as bytes. Any failure
 * is logged and yields null.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.session.AppSession;
import app.util.SrsUtil;

public class SaveImageTask extends AsyncTask<Void, Void, byte[]> {

    private Context context;
    private Uri sourceUri;
    private boolean fromGallery;
    /**
     * Set before decoding, so after a failure it can name a file that was never written;
     * AppSession.savedPhotoPath is assigned only on success.
     */
    public String savedPath = "";

    public SaveImageTask(Context context, Uri sourceUri, boolean fromGallery) {
        this.context = context;
        this.sourceUri = sourceUri;
        this.fromGallery = fromGallery;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected byte[] doInBackground(Void... voids) {

        byte[] data = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String format = simpleDateFormat.format( new Date());

            // Names look like FROM_GALLERY_<yyyyMMdd_HHmmss>_resized.jpg, so two saves of the same
            // kind within one second get the same name and the second overwrites the first.
            String savedName = String.format("%s_%s_resized.%s", fromGallery ? "FROM_GALLERY" : "FROM_CAMERA", format, "jpg");

            String saveDir = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM + "/snow_remove_support";

            File file = new File(saveDir);
            // mkdir creates only the last directory level; if the folder is still missing, opening
            // the output file throws and the task returns null.
            if (!file.exists()) {
                file.mkdir();
            }
            savedPath = String.format("%s/%s", file.getAbsolutePath(), savedName);

            // Width and height come from preferences, 800 by 600 when unset.
            int width = AppSession.getIntPref(context, "work_photo_width", 800);
            int height = AppSession.getIntPref(context, "work_photo_height", 600);

            Bitmap thresholdBitmap = SrsUtil.loadSampledBitmap(context, sourceUri,width, height);
            // An image that cannot be decoded fails here, before the output file is opened.
            if (thresholdBitmap == null) {
                throw new IOException("画像を読み込めません。" + sourceUri);
            }

            FileOutputStream out = new FileOutputStream(savedPath);
            thresholdBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            // EXIF is copied after the file is closed because ExifInterface rewrites the saved
            // file, and Bitmap.compress writes none of the source's metadata.
            copyExif(savedPath);

            SrsUtil.writeLog("ImageSaveTask", "リサイズした画像を保存しました。" + savedPath,1);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // The same bitmap is encoded again for the returned bytes, so recycle must come after
            // both encodes.
            thresholdBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            thresholdBitmap.recycle();

            AppSession.getInstance().savedPhotoPath = savedPath;
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

        } catch (Exception e) {
            Log.e("ImageSaveTask", "doInBackground: " + e.toString());
            SrsUtil.logException("ImageSaveTask",e);
        }

        return data;
    }

    @Override
    protected void onPostExecute(byte[] res) {
        super.onPostExecute(res);
        // setListener must be called before the task finishes, because the result, null included,
        // goes straight to listener.
        listener.onResult(res);

    }

    /**
     * Opens the source read-only through the ContentResolver and copies latitude, longitude, their
     * references and the date-time tag into the saved file; errors are only logged, so the save
     * still succeeds without EXIF.
     */
    public void copyExif(String savedPath) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(sourceUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            ExifInterface exifInterfaceFrom = new ExifInterface(fileDescriptor);
            ExifInterface exifInterfaceSaved = new ExifInterface(savedPath);
            exifInterfaceSaved.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifInterfaceFrom.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            exifInterfaceSaved.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifInterfaceFrom.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            exifInterfaceSaved.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifInterfaceFrom.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            exifInterfaceSaved.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifInterfaceFrom.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            exifInterfaceSaved.setAttribute(ExifInterface.TAG_DATETIME, exifInterfaceFrom.getAttribute(ExifInterface.TAG_DATETIME));
            exifInterfaceSaved.saveAttributes();
            Log.v("ImageSaveTask", "Exif Saved: " + savedPath);
        }catch (Exception e){
            SrsUtil.logException("ImageSaveTask",e);
            Log.e("ImageSaveTask", "Exif Failed: " + savedPath);
        }finally {
            // The descriptor is closed even when reading or writing EXIF fails.
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                Log.e("ImageSaveTask", "Exif ParcelFileDescriptor Close Failed: " + savedPath);
            }
        }
    }

    //////////////   リスナーの設定  ///////////////////////
    private SaveResultListener listener;
    public static class SaveResultListener {
        public void onResult(byte[] res) { }
    }

    public void setListener(SaveResultListener l) {
        this.listener = l;
    }

}
