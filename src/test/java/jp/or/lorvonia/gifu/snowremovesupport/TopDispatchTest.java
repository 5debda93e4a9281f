/*
 * Drives the Top screen's dispatch side under Robolectric through the Dispatch fixture, which
 * supplies the app context, a Top activity, a GPS service controller, a way to push location
 * fixes, and a test server whose recorded state can be polled. Each test clicks a label or view,
 * and next() follows the intent that click started to build the following screen, so flows chain
 * Top, then an entry or list screen, then Top again. Results are checked in three places:
 * preferences through AppSession, the management database and each work's own database file, and
 * the request lists the server recorded. idle() advances the main looper so that delayed screen
 * work runs, while server effects are awaited by polling.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import app.db.ManagementDBHelper;
import app.model.Work;
import app.session.AppSession;
import jp.or.lorvonia.gifu.snowremovesupport.service.GPSService;
import testsupport.Databases;
import testsupport.Dispatch;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

/** The Top screen's dispatch side: worker, machine, work class, 出動, the GPS service, pending return notices. */
@RunWith(RobolectricTestRunner.class)
public class TopDispatchTest {
    private Dispatch d;
    private Context app;
    private ManagementDBHelper repo;
    private AppSession session;
    private int yamada;

    @Before
    public void top() throws Exception {
        // Set before the fixture is built so that everything it starts sees a 5-second post
        // interval; the GPS test relies on this when it idles 5000 ms and then waits for a second
        // location post.
        AppSession.putIntPref(RuntimeEnvironment.getApplication(), "location_post_interval_seconds", 5);
        d = new Dispatch();
        app = d.app;
        session = AppSession.getInstance();
        repo = session.getRepository();
        // The fixture leaves a worker selected; its id is kept so that tests can restore it or
        // compare against it, and it is -1 when none is stored.
        yamada = AppSession.getIntPref(app, "use_worker_id", -1);
        session.startOperation(0, app); // no work runs yet
    }

    @After
    public void stop() {
        // Runs after every test so that what the fixture opened does not carry over into the next
        // test.
        d.close();
    }

    @Test
    public void workerRowAddsAWorkerOrPicksAListedOne() {
        // A past work for this worker gives the entry list a last start time to show; the stored
        // "T" separator appears as a space on screen.
        Work past = new Work();
        past.userId = "sato";
        past.workerId = yamada;
        past.removerId = "R001";
        past.dispatched = "2025-01-10T08:00:00";
        repo.createWorkRecord(past);
        WorkerEntryActivity entry = open(d.top, "山田 太郎", WorkerEntryActivity.class);
        assertEquals("最終作業開始日時: 2025-01-10 08:00:00", Screens.text(row(entry, R.id.lvWorkers, 0), R.id.tvWorkSendActionDate));

        // OK with an empty name field shows a prompt instead of leaving the screen, and answering
        // it dismisses the dialog before the name is typed.
        entry.findViewById(R.id.btWorkerEntryOk).performClick();
        assertEquals("作業者の名前を入力してください。", message());
        Screens.answer(true);
        ((EditText) entry.findViewById(R.id.etWorkerName)).setText("鈴木 一郎");
        entry.findViewById(R.id.btWorkerEntryOk).performClick();
        // Confirming a new name adds the worker, makes it the current one in use_worker_id, and
        // returns to Top.
        TopActivity top = next(entry, TopActivity.class);
        assertEquals("鈴木 一郎", Screens.text(top, R.id.tvWorkerName));
        assertEquals("鈴木 一郎", repo.getWorker(AppSession.getIntPref(app, "use_worker_id", -1)).value);

        entry = open(top, "鈴木 一郎", WorkerEntryActivity.class);
        // With the new worker added there are two rows, and the original worker now sits at
        // position 1.
        assertEquals("山田 太郎", Screens.text(row(entry, R.id.lvWorkers, 1), R.id.tvWorkerName));
        shadowOf((ListView) entry.findViewById(R.id.lvWorkers)).performItemClick(1);
        top = next(entry, TopActivity.class);
        assertEquals("山田 太郎", Screens.text(top, R.id.tvWorkerName));
        assertEquals(yamada, AppSession.getIntPref(app, "use_worker_id", -1));
    }

    @Test
    public void editButtonRenamesOrDeletesAWorkerAndCancelKeepsIt() {
        // The fixture's single worker is on row 0, so edit() opens that worker's edit screen.
        WorkerEditActivity edit = edit(open(d.top, "山田 太郎", WorkerEntryActivity.class));
        ((EditText) edit.findViewById(R.id.etWorkerName)).setText("山田 花子");
        // Cancel must leave the stored name unchanged even though the field was already edited.
        cancel(edit);
        assertEquals("山田 太郎", repo.getWorker(yamada).value);

        // Cancel returns to the entry screen, and reopening the edit screen shows the stored name,
        // not the discarded text.
        edit = edit(next(edit, WorkerEntryActivity.class));
        EditText name = edit.findViewById(R.id.etWorkerName);
        assertEquals("山田 太郎", name.getText().toString());
        name.setText("山田 花子");
        edit.findViewById(R.id.btWorkerUpdate).performClick();
        WorkerEntryActivity entry = next(edit, WorkerEntryActivity.class);
        assertEquals("山田 花子", repo.getWorker(yamada).value);
        assertEquals("山田 花子", Screens.text(row(entry, R.id.lvWorkers, 0), R.id.tvWorkerName));

        edit = edit(entry);
        // The first delete is refused in the dialog and the worker count stays 1; only the second
        // delete, confirmed with Yes, removes the worker and empties the list.
        edit.findViewById(R.id.btWorkerDelete).performClick();
        Screens.answer(false);
        assertEquals(1, repo.getWorkers().size());
        edit.findViewById(R.id.btWorkerDelete).performClick();
        Screens.answer(true);
        entry = next(edit, WorkerEntryActivity.class);
        assertEquals(0, repo.getWorkers().size());
        assertEquals(0, ((ListView) entry.findViewById(R.id.lvWorkers)).getCount());
    }

    @Test
    public void removerRowPicksAMachineAndCancelKeepsTheOldOne() {
        // The remover row is opened by clicking the current machine's car number, which is the
        // fixture's R001.
        RemoverListActivity list = open(d.top, "岐阜 800 さ 1001", RemoverListActivity.class);
        ListView removers = list.findViewById(R.id.list_remover);
        // Three machines are listed, and only the current one, on row 0, carries the selection
        // icon.
        assertEquals(3, removers.getCount());
        assertEquals(R.drawable.icon_select, check(row(list, R.id.list_remover, 0)));
        assertNotEquals(R.drawable.icon_select, check(row(list, R.id.list_remover, 2)));
        // Picking row 2 stores R003 as target_remover_id, and Top splits that machine's type name
        // across two views.
        shadowOf(removers).performItemClick(2);
        TopActivity top = next(list, TopActivity.class);
        assertEquals("R003", AppSession.getStringPref(app, "target_remover_id", ""));
        assertEquals("凍結防止剤散布車 5t級", Screens.text(top, R.id.tvRemoverTypeName1) + " " + Screens.text(top, R.id.tvRemoverTypeName2));

        list = open(top, "岐阜 800 さ 1003", RemoverListActivity.class);
        // Cancelling the list screen returns to Top without changing the stored machine.
        cancel(list);
        top = next(list, TopActivity.class);
        assertEquals("R003", AppSession.getStringPref(app, "target_remover_id", ""));
        assertEquals("岐阜 800 さ 1003", Screens.text(top, R.id.tvRemoverCarNumber));
    }

    @Test
    public void workClassButtonsSwitchTheStoredClassAndTheMark() {
        Button snow = d.top.findViewById(R.id.btnWorkClass1), spread = d.top.findViewById(R.id.btnWorkClass2);
        // The selected class button's text starts with the mark character and the other starts
        // with a space, so swapping the selection moves the mark.
        assertEquals("\u31FE 除雪 | 散布 ", snow.getText() + "|" + spread.getText());
        spread.performClick();
        // The spread button stores class code 2 and the snow button stores 1; the selected button
        // takes colorPrimary2 and the other colorDarkGray.
        assertEquals(2, AppSession.getIntPref(app, "work_class_code", 0));
        assertEquals(" 除雪 |\u31FE 散布 ", snow.getText() + "|" + spread.getText());
        assertEquals(app.getColor(R.color.colorPrimary2), ((ColorDrawable) spread.getBackground()).getColor());
        assertEquals(app.getColor(R.color.colorDarkGray), ((ColorDrawable) snow.getBackground()).getColor());
        snow.performClick();
        assertEquals(1, AppSession.getIntPref(app, "work_class_code", 0));
        assertEquals(app.getColor(R.color.colorPrimary2), ((ColorDrawable) snow.getBackground()).getColor());
    }

    @Test
    public void dispatchCreatesTheWorkNotifiesTheServerAndOpensTheWorkScreen() throws Exception {
        String now = app.getString(R.string.top_action_now);
        // The checks run in order: no worker (-1), then an unknown machine id, then low accuracy.
        // Each failure shows its own dialog, and no work is created.
        AppSession.putIntPref(app, "use_worker_id", -1);
        Screens.click(d.top, now);
        assertEquals(app.getString(R.string.worker_invalid_error_message), message());
        Screens.answer(true);
        AppSession.putIntPref(app, "use_worker_id", yamada);
        AppSession.putStringPref(app, "target_remover_id", "R999");
        Screens.click(d.top, now);
        assertEquals(app.getString(R.string.remover_invalid_error_message), message());
        Screens.answer(true);
        AppSession.putStringPref(app, "target_remover_id", "R001");
        // A fix with 40 m accuracy triggers the low-accuracy confirmation, and answering No
        // cancels the dispatch.
        d.fix(35.40, 136.70, 40f);
        Screens.click(d.top, now);
        assertEquals(app.getString(R.string.action_low_accuracy_confirm_message), message());
        Screens.answer(false);
        idle(1000); // the next fix a second later
        // Nothing was written locally, and the server holds no requests beyond the two that were
        // already there.
        assertEquals(0, Databases.lines(repo.getReadableDatabase(), "SELECT id FROM works").size());
        assertEquals(0, d.server.state().getJSONArray("requests").length() - 2); // fiscal year and login only

        // With 10 m accuracy only the ordinary confirmation appears, and Yes creates the work and
        // starts the work screen.
        d.fix(35.40, 136.70, 10f);
        Screens.click(d.top, now);
        assertEquals(app.getString(R.string.action_confirm_message), message());
        Screens.answer(true);
        assertEquals(SnowRemoveActivity.class.getName(), shadowOf(d.top).getNextStartedActivity().getComponent().getClassName());
        int id = session.workId;
        String dispatched = session.dispatchDate;
        // The management database stores the worker's id, while the work's own file stores the
        // worker's name, so both rows are checked against the same session id and dispatch time.
        assertEquals(id + "|sato|" + yamada + "|1|R001|" + dispatched,
                Databases.lines(repo.getReadableDatabase(), "SELECT id, user_id, worker_id, work_class_code, remover_id, dispatched FROM works").get(0));
        assertEquals(id + "|sato|山田 太郎|1|R001|" + dispatched, Databases.lines(Works.file(id).getPath(),
                "SELECT id, user_id, worker_name, work_class_code, remover_id, dispatched FROM works").get(0));
        // The dispatch notice reaches the server asynchronously, so the test polls until one entry
        // has arrived.
        JSONObject notice = await("dispatches", 1).getJSONObject(0);
        assertEquals("R001|" + dispatched, notice.getString("remover") + "|" + notice.getString("dispatched"));
        // Web.await repeats the query until the lambda returns non-null, here until the status row
        // shows dispatched 1 and returned 0.
        Web.await(() -> Databases.lines(repo.getReadableDatabase(), "SELECT called_dispatched_api, called_returned_api FROM call_api_statuses WHERE work_id = ?", "" + id)
                .contains("1|0") ? true : null);
        // The first location post has working status 1, and its WKT point puts longitude first:
        // 136.7 then 35.4.
        JSONObject post = await("locations", 1).getJSONObject(0);
        assertEquals("R001 sato 1 1 POINT(136.7 35.4)", post.getString("remover") + " " + post.getString("user") + " "
                + post.getString("work_class") + " " + post.getString("working_status") + " " + post.getString("location"));
    }

    @Test
    public void gpsServiceBroadcastsFixesTracksAndPostsTheWorkAndStopsWithTop() throws Exception {
        // A fix updates Top's accuracy field right away, but the GPS icon changes only after the
        // looper runs, which is why idle(500) comes before the icon check.
        d.fix(35.40, 136.70, 10f);
        assertEquals(10, d.top.accuracy);
        idle(500);
        assertEquals(R.drawable.gps_accuracy_high, icon());
        // Dispatching starts recording, and the first location post is awaited before a second fix
        // is sent.
        d.dispatch();
        int id = session.workId;
        await("locations", 1);
        idle(1000);
        Thread.sleep(1000); // track points are told apart by their time in seconds, as a device's are
        // An accuracy of 30 switches the icon to low and adds a second track row beside the first.
        d.fix(35.41, 136.71, 30f);
        assertEquals(30, d.top.accuracy);
        idle(1000);
        assertEquals(R.drawable.gps_accuracy_low, icon());
        assertEquals(List.of("35.4|136.7|10", "35.41|136.71|30"),
                Databases.lines(Works.file(id).getPath(), "SELECT latitude, longitude, accuracy FROM work_tracks"));
        // Waiting out the 5-second interval set in top() makes the service post again, and this
        // post carries the latest fix: status 1, accuracy 30.
        idle(5000);
        JSONObject post = await("locations", 2).getJSONObject(1);
        assertEquals("R001 sato 1 30 POINT(136.71 35.41)", post.getString("remover") + " " + post.getString("user") + " "
                + post.getString("working_status") + " " + post.getString("accuracy") + " " + post.getString("location"));
        assertTrue(Databases.lines(repo.getReadableDatabase(), "SELECT event FROM location_service_logs").contains("Start Service"));

        // Destroying a Top activity stops GPSService; destroying the service then removes every
        // location listener and logs "Service Stop".
        ActivityController<TopActivity> again = Robolectric.buildActivity(TopActivity.class).setup();
        again.destroy();
        assertEquals(GPSService.class.getName(), shadowOf(d.app).getNextStoppedService().getComponent().getClassName());
        d.gps.destroy();
        assertEquals(0, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
        assertTrue(Databases.lines(repo.getReadableDatabase(), "SELECT event FROM location_service_logs").contains("Service Stop"));
    }

    @Test
    public void resumedTopSendsPendingReturnNoticesAndMarksThemSent() throws Exception {
        d.fix(35.40, 136.70);
        d.dispatch();
        int id = session.workId;
        idle(1000);
        d.fix(35.41, 136.71);
        idle(1000);
        // The latest track time is what the return notice must carry as its returned value.
        String tracked = Databases.lines(Works.file(id).getPath(), "SELECT MAX(tracked) FROM work_tracks").get(0);
        await("dispatches", 1);
        repo.addCallApiStatusesDispatched(id + 1); // a pending work whose file cannot be read: dropped

        // Setting up a fresh Top sends the pending return notices. The wait ends only when the
        // table holds just this work, marked returned 1, so the unreadable id+1 entry must be
        // gone.
        Robolectric.buildActivity(TopActivity.class).setup();
        Web.await(() -> Databases.lines(repo.getReadableDatabase(), "SELECT work_id, called_returned_api FROM call_api_statuses")
                .equals(List.of(id + "|1")) ? true : null);
        assertEquals(tracked, d.server.state().getJSONArray("dispatches").getJSONObject(0).getString("returned"));
    }

    private static <T extends Activity> T open(Activity from, String label, Class<T> screen) {
        // Clicks the view with this label, then requires that the click started the given screen.
        Screens.click(from, label);
        return next(from, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Fails unless the next started intent targets the expected class, then builds that screen
        // from the same intent so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WorkerEditActivity edit(WorkerEntryActivity entry) {
        // Always edits the worker on row 0.
        row(entry, R.id.lvWorkers, 0).findViewById(R.id.ibWorkerEdit).performClick();
        return next(entry, WorkerEditActivity.class);
    }

    private static void cancel(Activity activity) {
        // Cancel is the action view of a menu item, so the click goes to that view and not through
        // the menu.
        shadowOf(activity).getOptionsMenu().findItem(R.id.action_cancel).getActionView().performClick();
    }

    private static View row(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        // Builds the row from the adapter with no view to reuse, so it works before the list has
        // been laid out.
        return view.getAdapter().getView(position, null, view);
    }

    private static int check(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.image_check)).getDrawable();
        // An image view with no drawable, or with an empty bitmap, counts as no mark and returns
        // 0; otherwise the drawable's source resource id is returned for comparison with
        // R.drawable ids.
        boolean none = image == null || image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() == null;
        return none ? 0 : shadowOf(image).getCreatedFromResId();
    }

    private int icon() {
        // The resource id of the GPS status icon currently on Top.
        return shadowOf(((ImageView) d.top.findViewById(R.id.ivGpsStat)).getDrawable()).getCreatedFromResId();
    }

    private static String message() {
        // Message of the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The server's list once it holds at least n entries. */
    private JSONArray await(String key, int n) throws InterruptedException {
        // Polls the server state until the list under key holds at least n entries, then returns
        // it.
        return Web.await(d.server, state -> state.getJSONArray(key).length() >= n ? state.getJSONArray(key) : null);
    }
}
