/*
 * Starts each input screen with the extras a caller passes and checks what it hands back. The
 * level screen marks the row for the given value and returns the value of the row tapped. The
 * number screen builds a picker from min, max, step and current value, and returns the value under
 * the bar after a scroll. The text screen refuses text shorter than min_len with a toast and
 * returns the text once it is long enough. On OK each screen returns RESULT_OK with a value extra;
 * cancel returns RESULT_CANCELED.
 */
package jp.or.lorvonia.gifu.snowremovesupport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.util.PickerView;

import testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The input screens nothing in the app starts, started as a caller starts them. */
@RunWith(RobolectricTestRunner.class)
public class InputScreensTest {

    @Test
    public void levelScreenChecksTheGivenLevelAndReturnsTheTappedOne() {
        Intent intent = new Intent().putExtra("value", 2).putExtra("title", "除雪状況");
        InputLevelActivity activity = Robolectric.buildActivity(InputLevelActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lvSelectLevel);
        // Rows count from zero and values from one, so value 2 is row 1, whose label is checked
        // here.
        assertEquals("中", Screens.text(list.getChildAt(1), R.id.tvLevelText));
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 2));

        // Tapping row 2 picks value 3, which OK then returns.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Screens.click(activity, "OK");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("value", 0));

        // The same intent is reused for a second screen, and cancel on it returns CANCELED.
        InputLevelActivity cancelled = Robolectric.buildActivity(InputLevelActivity.class, intent).setup().get();
        Screens.click(cancelled, "キャンセル");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void numberScreenStartsAtTheCurrentValueAndReturnsTheScrolledOne() {
        Intent intent = new Intent().putExtra("min_value", 0).putExtra("max_value", 100)
                .putExtra("step_value", 5).putExtra("cur_value", 25).putExtra("title", "間隔");
        // The picker builds its list when the window first gets focus, as on a device.
        InputNumberActivity activity = Robolectric.buildActivity(InputNumberActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        PickerView picker = activity.findViewById(R.id.numberPickerView);
        // 25 is 0 plus five steps of 5, so the picker starts on an exact entry.
        assertEquals("25", picker.getSelected());

        // The user scrolls until 60 (the 13th value) sits under the chooser bar.
        ListView list = picker.findViewById(R.id.listview);
        // Row 12 holds 0 + 12 × 5 = 60.
        list.setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        // setSelection does not produce a scroll callback here, so the idle state is sent by hand
        // to the picker's listener.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.click(activity, "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(60, shadowOf(activity).getResultIntent().getIntExtra("value", -1));
    }

    @Test
    public void textScreenReturnsTheTextOnlyWhenLongEnough() {
        Intent intent = new Intent().putExtra("value", "ab").putExtra("title", "URL")
                .putExtra("hint", "http://").putExtra("min_len", 3);
        InputTextActivity activity = Robolectric.buildActivity(InputTextActivity.class, intent).setup().get();
        EditText text = activity.findViewById(R.id.etSettingURL);
        // The screen's title is built from the title extra plus the suffix the screen appends.
        assertEquals("URLを入力", activity.getTitle().toString());
        assertEquals("http://", text.getHint().toString());

        // "ab" is two characters, below min_len 3, so OK shows the toast and the screen stays
        // open.
        Screens.click(activity, "OK");
        assertFalse(activity.isFinishing());
        assertEquals("3文字以上入力してください。", ShadowToast.getTextOfLatestToast());

        // Three characters meets the minimum, so this OK finishes and returns the text.
        text.setText("abc");
        Screens.click(activity, "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("abc", shadowOf(activity).getResultIntent().getStringExtra("value"));
    }

    /** Whether the level row shows the check mark. */
    private static boolean checked(ListView list, int row) {
        // A row counts as checked only if its image is a BitmapDrawable holding a bitmap; any
        // other drawable, or none, counts as unchecked.
        Drawable mark = ((ImageView) list.getChildAt(row).findViewById(R.id.ivLevelSelect)).getDrawable();
        return mark instanceof BitmapDrawable && ((BitmapDrawable) mark).getBitmap() != null;
    }
}
