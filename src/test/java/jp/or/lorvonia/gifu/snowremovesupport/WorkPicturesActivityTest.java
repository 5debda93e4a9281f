package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import app.db.WorkDao;
import app.session.AppSession;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The work's photo list as the work screen opens it: detail, delete, and a picked image added. */
@RunWith(RobolectricTestRunner.class)
public class WorkPicturesActivityTest {

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static String photoTaken(int workId) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Works.file(workId).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT taken FROM work_photos", null)) {
            return c.moveToFirst() && c.getCount() == 1 ? c.getString(0) : "rows: " + c.getCount();
        }
    }

    @Test
    public void showsTheWorksPhotosDeletesOneAfterConfirmingAndAddsAPickedImageWithoutExif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = Works.create(app, Databases.freshRepository(app), "2025-01-10T05:00:00", true, 0);
        try (WorkDao dao = new WorkDao(id)) {
            dao.addPicture("2025-01-10T08:10:00", 35.41, 136.75, jpeg());
        }
        AppSession.getInstance().sortOrder = id;
        shadowOf(app).grantPermissions(AppConstants.REQUIRED_PERMISSIONS);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        Field roots = FileProvider.class.getDeclaredField("sCache"); // one per process: this test's storage
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        Intent start = new Intent(app, WorkPicturesActivity.class).putExtra("dbpath", new WorkDao(id).getDatabasePath());
        WorkPicturesActivity activity = Robolectric.buildActivity(WorkPicturesActivity.class, start).setup().get();
        GridView grid = activity.findViewById(R.id.gvPictures);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        WorkPictureDetailActivity detail = Robolectric.buildActivity(WorkPictureDetailActivity.class, open.intent).setup().get();
        assertEquals("撮影日時: 2025-01-10 08:10:00", ((TextView) detail.findViewById(R.id.tvPictureTaked)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.ivPictureDetail)).getDrawable());
        Screens.click(detail, "写真を削除");
        Screens.answer(true);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertEquals("rows: 0", photoTaken(id));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, shadowOf(detail).getResultIntent());
        assertEquals(0, grid.getAdapter().getCount());

        MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_takephoto)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Web.await(() -> ((GridView) activity.findViewById(R.id.gvPictures)).getAdapter().getCount() == 1 ? true : null);
        // no EXIF date: the time it was added
        assertTrue(photoTaken(id), photoTaken(id).startsWith(new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date())));
        assertTrue(new File(AppSession.getInstance().tags.get(AppSession.getInstance().tags.size() - 1)).exists());
    }
}
