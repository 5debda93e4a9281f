/*
 * Drives the work search screen from the work management list. Five works are stored for one
 * worker and two remover ids, and the search screen is opened through its 検索 button. Four
 * conditions are set through a date dialog and two picker screens, and 変更 must narrow the list to
 * a single work. The screen is then reopened to check that the chosen conditions come back, that
 * クリア resets them to fiscal-year defaults, and that キャンセル leaves the stored filter in force.
 * Results pass between the separately built activities only through receiveResult calls that the
 * test makes itself.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.db.ManagementDBHelper;
import app.model.KeyValue;
import app.session.AppSession;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Works;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The work search conditions, from the work list and back. */
@RunWith(RobolectricTestRunner.class)
public class SearchWorksActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The request captured by the latest open call; its intent is needed to hand the search
     * screen's result back as the answer to that same request.
     */
    private ShadowActivity.IntentForResult asked;

    @Test
    public void changeFiltersTheListClearResetsCancelKeeps() throws Exception {
        ManagementDBHelper repository = Databases.forUser(context, "sato");
        AppSession.getInstance().unsentButtonId = R.id.btUnsentWork;
        KeyValue suzuki = new KeyValue();
        suzuki.value = "鈴木";
        int worker = repository.createWorkerRecord(suzuki);
        // Each pair is a month-day and a remover id. Under the filter set below (January day 15 to
        // day 31, the created worker, remover picker row 1), only the day-20 work passes. Day 10
        // and the February work fall outside the range, and day 21 carries R001.
        for (String[] w : new String[][]{{"01-20", "R002"}, {"01-10", "R002"}, {"02-05", "R002"}, {"01-21", "R001"}, {"01-22", "R002"}}) {
            int id = Works.create(context, repository, "2026-" + w[0] + "T08:00:00", true, 0);
            repository.updateRemoverId(id, w[1]);
            // The day-22 work gets worker 0 instead of the created worker, so only the worker
            // condition can exclude it.
            repository.updateWorkerId(id, w[0].equals("01-22") ? 0 : worker);
        }
        WorkManageActivity manage = Robolectric.buildActivity(WorkManageActivity.class).setup().get();
        ListView list = manage.findViewById(R.id.lvWorks);

        Activity search = open(manage);
        // Rows 0 and 1 of the condition list open date dialogs for the start and end of the range.
        pickDate(search, 0, 15);
        pickDate(search, 1, 31);
        // Rows 2 and 3 open picker screens; item 0 of the worker list and item 1 of the remover
        // list are taken.
        pick(search, 2, WorkerEntryActivity.class, R.id.lvWorkers, 0);
        pick(search, 3, RemoverListActivity.class, R.id.list_remover, 1);
        String chosen = rows(search);
        assertEquals("2026-01-15 2026-01-31 鈴木 岐阜 800 さ 1002", chosen);
        Screens.click(search, "変更");
        // Robolectric does not pass a finished activity's result back on its own, so the search
        // screen's result code and intent are delivered by hand.
        shadowOf(manage).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(1, list.getCount());
        assertEquals("2026-01-20T08:00:00", ((app.model.Work) list.getItemAtPosition(0)).dispatched);

        // A fiscal year one past the current one makes the cleared start date differ from the
        // chosen one, and shows that reopening keeps saved conditions.
        int next = LocalDate.now().getYear() + 1;
        AppSession.putIntPref(context, "fiscal_year", next);
        search = open(manage);
        assertEquals(chosen, rows(search));
        Screens.click(search, "クリア");
        // After clearing, rows() gives the fiscal-year start, today and two empty texts, so
        // joining with spaces leaves two trailing spaces.
        assertEquals(LocalDate.of(next, AppConstants.FISCAL_YEAR_START_MONTH, 1) + " " + LocalDate.now() + "  ", rows(search));
        Screens.click(search, "キャンセル");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        // A fresh management screen still lists one work, so cancelling after the clear stored
        // nothing new.
        manage = Robolectric.buildActivity(WorkManageActivity.class).setup().get();
        assertEquals(1, ((ListView) manage.findViewById(R.id.lvWorks)).getCount());
    }

    private Activity open(Activity manage) {
        Screens.click(manage, "検索");
        asked = shadowOf(manage).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SearchWorksActivity.class, asked.intent).setup().get();
    }

    private static void pickDate(Activity search, int row, int januaryDay) {
        tap(search, R.id.work_list, row);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, 0, januaryDay);
        Screens.answer(true);
    }

    private static void pick(Activity search, int row, Class<? extends Activity> screen, int listId, int item) {
        tap(search, R.id.work_list, row);
        // The started intent must name the expected picker class before the picker is built from
        // it.
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(screen, asked.intent).setup().get();
        tap(picker, listId, item);
        shadowOf(search).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void tap(Activity activity, int listId, int row) {
        ((ListView) activity.findViewById(listId)).performItemClick(null, row, 0);
    }

    private static String rows(Activity search) {
        ListView list = search.findViewById(R.id.work_list);
        String s = "";
        // Each of the four rows is read from a fresh adapter view; row 3 keeps its text in the
        // remover car number view, rows 0 to 2 in the shared condition view.
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            s += " " + ((TextView) row.findViewById(i == 3 ? R.id.text_search_remover_car_number : R.id.tvSearchCondition)).getText();
        }
        // Drops the space added before the first row's text.
        return s.substring(1);
    }
}
