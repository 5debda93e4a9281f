/*
 * Runs the management repository on a fresh database: workers and works for two users, searches by
 * date range, worker and remover, per-user reads, status updates, deletion of checked works, and
 * the list of dispatched works not yet returned.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.model.KeyValue;
import app.model.Work;
import app.session.AppSession;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Databases;

@RunWith(RobolectricTestRunner.class)
public class ManagementDBHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ManagementDBHelper repo;

    @Before
    public void setUp() throws Exception {
        repo = Databases.freshRepository(ctx);
        AppSession.getInstance().currentUser.userId = "sato";
    }

    private int work(String user, int workerId, String removerId, String dispatched) {
        Work w = new Work();
        w.userId = user;
        w.workerId = workerId;
        w.workClassCode = 1;
        w.removerId = removerId;
        w.dispatched = dispatched;
        return repo.createWorkRecord(w);
    }

    private static String ids(ArrayList<Work> works) {
        StringBuilder b = new StringBuilder();
        for (Work w : works) b.append(w.id).append(' ');
        return b.toString().trim();
    }

    @Test
    public void workersAndWorksAreSearchedPerUserAndCheckedWorksDeleted() {
        KeyValue kv = new KeyValue();
        kv.value = "山田";
        int yamada = repo.createWorkerRecord(kv);
        kv.value = "鈴木";
        int suzuki = repo.createWorkerRecord(kv);
        // The worker created second comes first in getWorkers.
        assertEquals("鈴木", repo.getWorkers().get(0).value);
        // An unknown worker id gives a KeyValue with key -1, not null.
        assertEquals(-1, repo.getWorker(99).key);

        int w1 = work("sato", yamada, "R001", "2026-01-10T08:00:00");
        int w2 = work("sato", suzuki, "R002", "2026-01-12T23:30:00");
        int w3 = work("sato", yamada, "R002", "2026-01-13T00:00:00");
        work("tanaka", yamada, "R001", "2026-01-11T09:00:00");
        // The end date counts its whole day: w2 at 23:30 on the 12th is in, w3 at 00:00 on the
        // 13th is out; results run newest dispatch first, and the other user's work, though dated
        // the 11th, is not returned.
        assertEquals(w2 + " " + w1, ids(repo.findWorks("2026-01-10", "2026-01-12", -1, "")));
        // Empty dates, -1 and an empty remover id each mean no filter.
        assertEquals(w3 + " " + w1, ids(repo.findWorks("", "", yamada, "")));
        assertEquals(w3 + " " + w2, ids(repo.findWorks("", "", -1, "R002")));
        assertEquals("2026-01-13T00:00:00", repo.getWorkLatestActioned(yamada));
        // w1 read under the other user id gives null.
        assertNull(repo.getWork(w1, "tanaka"));

        repo.updateWorkingStatus(w1, 3, 2, 12.5);
        Work got = repo.getWork(w1, "sato");
        // Updating the working status leaves returned as an empty string.
        assertEquals("", got.returned);
        assertEquals(3, got.weatherCode);
        assertEquals(12.5, got.snowDepth, 0);
        // A work that cannot be stored (no user) gives -1, not the id of the last stored work.
        assertEquals(-1, work(null, yamada, "R001", "2026-01-14T00:00:00"));

        // Deleting the checked works also drops w1's call API status, so the not-returned list
        // ends empty.
        repo.addCallApiStatusesDispatched(w1);
        ArrayList<Work> all = repo.findWorks("", "", -1, "");
        // Every work but w2 is checked.
        for (Work w : all) w.checked = w.id != w2;
        repo.deleteWorks(all);
        assertEquals(String.valueOf(w2), ids(repo.findWorks("", "", -1, "")));
        assertEquals(0, repo.getCallApiStatusByNotReturned().size());
    }

    @Test
    public void callApiStatusesListDispatchedWorksUntilReturned() {
        // A returned status (6) and a deleted one (7) leave the list; adding 6 again lists it once
        // more, in ascending order after 5.
        repo.addCallApiStatusesDispatched(5);
        repo.addCallApiStatusesDispatched(6);
        repo.addCallApiStatusesDispatched(7);
        repo.updateCallApiStatusesReturned(6);
        repo.deleteCallApiStatus(7);
        assertEquals(Arrays.asList(5), repo.getCallApiStatusByNotReturned());
        repo.addCallApiStatusesDispatched(6);
        assertEquals(Arrays.asList(5, 6), repo.getCallApiStatusByNotReturned());
    }
}
