/*
 * Prepares finished works as if they had been recorded on a device, plus the image and storage
 * setup the photo screens need. create writes a Work row to the management database and creates
 * the per-work tables. It then fills them through WorkDao with the same work, its return time, an
 * optional track point and numbered photos. file gives that work's database path. jpeg, storage
 * and pick supply a picked image to a screen that asked for one.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.db.ManagementDBHelper;
import app.db.WorkDao;
import app.db.WorkDbHelper;
import app.model.Work;
import app.session.AppSession;
import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowActivity;

/** Local works as the work screen leaves them (a management DB row and its work DB file), and their photos. */
public final class Works {
    private Works() {
    }

    /**
     * A returned work of "sato" (class 1, machine R001, worker 山田, weather 1, snow quality 1)
     * dispatched at the given time, with one track point when tracked, and the given number of photos.
     */
    public static int create(Context context, ManagementDBHelper repository, String dispatched, boolean tracked, int photos) {
        Work w = new Work();
        w.userId = "sato";
        w.workClassCode = 1;
        w.removerId = "R001";
        w.dispatched = dispatched;
        // This keeps the first 11 characters of dispatched and appends 11:00:00. A shorter string
        // throws StringIndexOutOfBoundsException.
        w.returned = dispatched.substring(0, 11) + "11:00:00";
        w.snowQualityCode = 1;
        w.weatherCode = 1;
        // The id the management database returns keys both the work's own database file and its
        // rows.
        int id = repository.createWorkRecord(w);
        new File(AppSession.getWorksDirectory()).mkdirs();
        WorkDbHelper.getInstance().createTables(context, id);
        // The DAO is closed at the end of the block, so the file is complete when create returns.
        try (WorkDao dao = new WorkDao(id)) {
            dao.insertWork(id, "sato", "山田", 1, "R001", dispatched, 1, 0.0, 1);
            dao.updateReturned(id, w.returned);
            if (tracked) {
                // The single track point is at 08:00:01 on the dispatch day.
                dao.addLocation(dispatched.substring(0, 11) + "08:00:01", 35.41, 136.75, 12f, 5, 3.5f, 90f, 8, "");
            }
            for (int i = 0; i < photos; i++) {
                // Photo i is stamped 08:1i:00 and holds the single byte i. So photo 3 is at
                // 08:13:00, and the stamps stay well-formed only for up to 10 photos.
                dao.addPicture(dispatched.substring(0, 11) + "08:1" + i + ":00", 35.41, 136.75, new byte[]{(byte) i});
            }
        }
        return id;
    }

    /** The work DB file of a work. */
    public static File file(int id) {
        // %08d pads the id to eight digits, so id 42 gives work_00000042.db3.
        return new File(AppSession.getWorksDirectory() + String.format("/work_%08d.db3", id));
    }

    /** A small JPEG image without EXIF. */
    public static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black, and ImageIO writes the JPEG with no EXIF block.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The device's storage as the photo screens use it: permissions granted. */
    public static void storage(Application app) throws Exception {
        shadowOf(app).grantPermissions(AppConstants.REQUIRED_PERMISSIONS);
        // FileProvider keeps its roots once per process: this test's storage gets its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Answers the image picker the screen started with a JPEG image without EXIF. */
    public static void pick(Activity screen) throws Exception {
        // This fails unless the screen's next activity started for a result is a get-content
        // picker. The result then delivers, as RESULT_OK, a file Uri to a fresh JPEG in the app
        // cache.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(screen.getApplication().getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }
}
