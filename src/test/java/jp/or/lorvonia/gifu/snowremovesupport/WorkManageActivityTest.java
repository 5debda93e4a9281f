/*
 * Tests the work list screen for user "sato". Works.create builds works with a dispatch time, a
 * tracked flag and a photo count. The list shows local works filtered by the saved
 * search_date_from preference, and each row can be edited (request 7) or sent (request 9); search,
 * delete and the sent-works view are checked too. Server works come from sending a work through
 * WorkSendActivity first, after which the sent-works button fetches them and opens their edit with
 * request 8.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import app.db.ManagementDBHelper;
import app.session.AppSession;
import host.WebApi;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The work list and its list of works already on the server. */
@RunWith(RobolectricTestRunner.class)
public class WorkManageActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ManagementDBHelper repository;

    @Before
    public void setUp() throws Exception {
        repository = Databases.forUser(context, "sato");
        // The unsent-works button is marked as current so the list starts on local works.
        AppSession.getInstance().unsentButtonId = R.id.btUnsentWork;
    }

    @Test
    public void listsTheLocalWorksOfTheSavedFilterWithEditSendSearchAndDelete() {
        Works.create(context, repository, "2026-01-10T08:00:00", true, 0);
        int recent = Works.create(context, repository, "2026-02-01T08:30:00", true, 0);
        // The filter starts at 2026-01-15, so the 2026-01-10 work is hidden and only the later one
        // is listed.
        AppSession.putStringPref(context, "search_date_from", "2026-01-15");
        WorkManageActivity manage = Robolectric.buildActivity(WorkManageActivity.class).setup().get();
        ListView list = manage.findViewById(R.id.lvWorks);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("2026-02-01 08:30", Screens.text(row, R.id.tvActionDate));
        assertEquals("除雪", Screens.text(row, R.id.tvWorkClass));
        assertEquals("山田", Screens.text(row, R.id.tvWorkerName));
        assertEquals("岐阜 800 さ 1001", Screens.text(row, R.id.tvCarId));

        row.findViewById(R.id.ibOparationEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(WorkUpdateActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(7, edit.requestCode);
        // Edit records the row's work id in the session instead of passing it in the intent, while
        // send passes workId and sendable as extras.
        assertEquals(recent, AppSession.getInstance().selectedWorkId);
        row.findViewById(R.id.ibOparationSend).performClick();
        ShadowActivity.IntentForResult send = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(WorkSendActivity.class.getName(), send.intent.getComponent().getClassName());
        assertEquals(9, send.requestCode);
        assertEquals(recent, send.intent.getIntExtra("workId", 0));
        assertTrue(send.intent.getBooleanExtra("sendable", false));

        Screens.click(manage, "検索");
        ShadowActivity.IntentForResult search = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(SearchWorksActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search screen is only checked as started; the filter is changed directly, and
        // returning RESULT_OK makes the list reload with both works from 2026-01-01 on.
        AppSession.putStringPref(context, "search_date_from", "2026-01-01");
        shadowOf(manage).receiveResult(search.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, list.getCount());

        // Delete starts its screen and finishes the list.
        Screens.click(manage, "削除");
        assertEquals(DeleteWorksActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void showsTheWorksOnTheServerAndOpensTheirEdit() throws Exception {
        try (WebApi api = Web.server(context)) {
            AppSession.getInstance().accessToken = Web.login(api);
            int id = Works.create(context, repository, "2026-01-10T08:00:00", true, 1);
            // Sending the work with one photo in mode 4 removes it locally, which is why the local
            // list below is empty.
            WorkSendActivity send = Robolectric.buildActivity(WorkSendActivity.class, new Intent()
                    .putExtra("workId", id).putExtra("mode", 4).putExtra("sendable", true)).setup().get();
            send.findViewById(R.id.btSendDatabase).performClick();
            Screens.answer(true);
            Web.await(() -> shadowOf(send).getNextStartedActivity());

            WorkManageActivity manage = Robolectric.buildActivity(WorkManageActivity.class).setup().get();
            ListView list = manage.findViewById(R.id.lvWorks);
            assertEquals(0, list.getCount());
            // The sent-works button loads the server list asynchronously, so the test polls the
            // list count.
            manage.findViewById(R.id.btSentWork).performClick();
            Web.await(() -> list.getCount() == 1 ? list : null);
            // Rows only exist as children once the list has been measured and laid out, so a fixed
            // 480 by 800 layout is forced before getChildAt.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            View row = list.getChildAt(0);
            assertEquals("2026-01-10 08:00", Screens.text(row, R.id.tvActionDate));
            assertEquals("除雪", Screens.text(row, R.id.tvWorkClass));
            assertEquals("山田", Screens.text(row, R.id.tvWorkerName));
            assertEquals("岐阜 800 さ 1001", Screens.text(row, R.id.tvCarId));
            // Rows from the server have no send button.
            assertEquals(View.GONE, row.findViewById(R.id.ibOparationSend).getVisibility());

            row.findViewById(R.id.ibOparationEdit).performClick();
            ShadowActivity.IntentForResult edit = shadowOf(manage).getNextStartedActivityForResult();
            assertEquals(WorkUpdateWebActivity.class.getName(), edit.intent.getComponent().getClassName());
            assertEquals(8, edit.requestCode);
            // The selected web work, found by selectedWebWorkId, carries the one photo that was
            // sent.
            assertEquals(1, AppSession.getInstance().findWebWork(AppSession.getInstance().selectedWebWorkId).pictures.size());

            // Back from the list starts Top and finishes this screen.
            manage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(TopActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
            assertTrue(manage.isFinishing());
        }
    }
}
