/*
 * Fills the media store with four images and checks the gallery grid. Images without a taken date
 * and the app's own resized copies are left out. The rest are shown newest first with their taken
 * time, three to a row, and the help button closes the screen.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery screen, which nothing in the app starts, started as a caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class GaleryActivityTest {

    /**
     * Inserts one row into the external image collection; passing null leaves its DATE_TAKEN
     * empty.
     */
    private static void image(String name, Long taken) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/" + name);
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static String date(long millis) {
        // Formats in the default time zone, the form the screen is expected to show.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis));
    }

    @Test
    public void showsTheDevicesImagesNewestFirstWithoutTheAppsCopiesAndTheHelpTextClosesIt() {
        // Taken times are whole days apart from one base, so their order is unambiguous: old, then
        // the copy, then new.
        long day = 86_400_000L;
        image("IMG_old.jpg", 1_700_000_000_000L);
        image("IMG_new.jpg", 1_700_000_000_000L + 2 * day);
        // Named like one of the app's resized copies and dated between the other two, this image
        // would appear in the middle if it were not filtered out.
        image("FROM_GALLERY_20240101_101010_resized.jpg", 1_700_000_000_000L + day);
        image("no_date.jpg", null);

        GaleryActivity activity = Robolectric.buildActivity(GaleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView_galery);
        // Only two of the four images remain: the undated one and the app's copy are excluded.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(date(1_700_000_000_000L + 2 * day), Screens.text(grid.getChildAt(0), R.id.tvGaleryDate));
        // Newest first: the image taken two days after the base comes before the base image.
        assertEquals(date(1_700_000_000_000L), Screens.text(grid.getChildAt(1), R.id.tvGaleryDate));
        // three to a row, each a third of the screen wide
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        // The image width is the display width divided by three, rounded down by integer division.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 3,
                grid.getChildAt(0).findViewById(R.id.ivGaleryImage).getLayoutParams().width);

        // The help button in the toolbar closes the gallery.
        activity.findViewById(R.id.toolbar_main_help).performClick();
        assertTrue(activity.isFinishing());
    }
}
