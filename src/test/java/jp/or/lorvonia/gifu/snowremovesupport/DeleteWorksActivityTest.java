/*
 * Drives the screen that deletes stored works. The works shown are limited by the saved
 * search_date_from filter, and items are picked by tapping or with select-all. Deletion runs only
 * after the confirmation dialog is accepted. The test then checks that both the database rows and
 * each work's file, with its -journal companion, are gone, and that the screen opens the work
 * management screen and finishes.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import app.db.ManagementDBHelper;
import app.session.AppSession;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Works;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deleting works of the saved filter. */
@RunWith(RobolectricTestRunner.class)
public class DeleteWorksActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deletesTheSelectedWorksAfterConfirming() throws Exception {
        ManagementDBHelper repository = Databases.forUser(context, "sato");
        // Four works are created; only this first one precedes the saved from-date, so it must not
        // be listed.
        int outside = Works.create(context, repository, "2025-12-20T08:00:00", true, 0);
        int kept = Works.create(context, repository, "2026-01-10T08:00:00", true, 0);
        int second = Works.create(context, repository, "2026-01-20T08:00:00", true, 0);
        int newest = Works.create(context, repository, "2026-01-25T08:00:00", true, 0);
        // A -journal file beside the newest work's file must be removed along with that file.
        assertTrue(new File(Works.file(newest) + "-journal").createNewFile());
        AppSession.putStringPref(context, "search_date_from", "2026-01-01");

        DeleteWorksActivity delete = Robolectric.buildActivity(DeleteWorksActivity.class).setup().get();
        ListView list = delete.findViewById(R.id.work_list);
        View button = delete.findViewById(R.id.delete_button);
        // Only the three works on or after the from-date are listed.
        assertEquals(3, list.getCount());
        assertFalse(button.isEnabled());
        // Tapping an item toggles its selection, and the delete button is enabled only while
        // something is selected.
        list.performItemClick(null, 1, 0);
        assertTrue(button.isEnabled());
        list.performItemClick(null, 1, 0);
        assertFalse(button.isEnabled());

        // The select-all button is found by its label, surrounding spaces included.
        Screens.click(delete, "  すべて選択  ");
        // After select-all, tapping position 2 deselects the work that must survive, which leaves
        // newest and second selected.
        list.performItemClick(null, 2, 0);
        button.performClick();
        // Declining the confirmation deletes nothing, and the newest work is still there.
        Screens.answer(false);
        assertNotNull(repository.getWork(newest, "sato"));
        button.performClick();
        Screens.answer(true);

        for (int id : new int[]{newest, second}) {
            assertNull(repository.getWork(id, "sato"));
            assertFalse(Works.file(id).exists());
        }
        assertFalse(new File(Works.file(newest) + "-journal").exists());
        for (int id : new int[]{kept, outside}) {
            assertNotNull(repository.getWork(id, "sato"));
            assertTrue(Works.file(id).exists());
        }
        // After deleting, the screen opens the work management screen and finishes itself.
        assertEquals(WorkManageActivity.class.getName(), shadowOf(delete).getNextStartedActivity().getComponent().getClassName());
        assertTrue(delete.isFinishing());
    }
}
