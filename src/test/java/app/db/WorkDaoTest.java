/*
 * Builds work database 7, writes a work with tracks, status history and photos through WorkDao and
 * reads raw rows back to see what was kept; a second test closes an open work database and one
 * never opened.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import app.session.AppSession;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Databases;

@RunWith(RobolectricTestRunner.class)
public class WorkDaoTest {

    @Test
    public void workDbFromAssetsKeepsTracksHistoryAndPhotos() {
        // The works directory is made first so the work database files have a folder.
        new File(AppSession.getWorksDirectory()).mkdirs();
        WorkDbHelper.getInstance().createTables(RuntimeEnvironment.getApplication(), 7);
        try (WorkDao dao = new WorkDao(7)) {
            dao.insertWork(7, "sato", null, 1, "R001", "2026-01-10T08:00:00", 1, 0.0, 1);
            dao.updateWorkerName(7, "山田");
            dao.updateWorkingStatus(7, 3, 2, 15.5);
            dao.updateReturned(7, "2026-01-10T11:00:00");
            dao.addLocation("2026-01-10T08:00:01", 35.41, 136.75, 12f, 5, 3.5f, 90f, 8, "");
            // Same tracked time as the point before: this point is not stored, so only two tracks
            // remain and 35.99 never appears.
            dao.addLocation("2026-01-10T08:00:01", 35.99, 136.99, 12f, 5, 3.5f, 90f, 8, "S001");
            dao.addLocation("2026-01-10T08:00:02", 35.42, 136.76, 12f, 5, 3.5f, 90f, 8, "S001");
            dao.insertWorkStateHistory(1, "2026-01-10T08:00:00");
            // Starting status 1 again at the same time adds no second history row.
            dao.insertWorkStateHistory(1, "2026-01-10T08:00:00");
            // Ending fills the ended time of the open row; the next status starts a new row.
            dao.updateWorkStateHistoryEnded("2026-01-10T09:00:00");
            dao.insertWorkStateHistory(3, "2026-01-10T09:00:00");
            dao.updateWorkStateHistoryEnded("2026-01-10T09:30:00");
            dao.addPicture("2026-01-10T08:10:00", 35.41, 136.75, new byte[]{1, 2});
            dao.addPicture("2026-01-10T08:20:00", 35.42, 136.76, new byte[]{3});
            // Deleting photo 1 leaves only id 2.
            dao.deletePicture(1);

            assertEquals("2026-01-10T08:00:00", dao.getDispatched());
            assertEquals("R001", dao.getRemoverId());
            assertEquals("2026-01-10T08:00:02", dao.getLastTracked());
            assertEquals(2, dao.getCountWorkTracks());
            // A second connection on the same file reads raw rows; it is closed before the dao.
            SQLiteDatabase db = WorkDbHelper.getInstance().getDatabaseFromPath(dao.getDatabasePath());
            assertEquals(List.of("山田|1|R001|3|2|15.5|2026-01-10T11:00:00"), Databases.lines(db,
                    "SELECT worker_name, work_class_code, remover_id, weather_code, snow_quality_code, snow_depth, returned FROM works"));
            // The empty notification id of the first track reads back empty.
            assertEquals(List.of("35.41|", "35.42|S001"), Databases.lines(db, "SELECT latitude, notification_id FROM work_tracks ORDER BY id"));
            assertEquals(List.of("1|2026-01-10T08:00:00|2026-01-10T09:00:00", "3|2026-01-10T09:00:00|2026-01-10T09:30:00"),
                    Databases.lines(db, "SELECT working_status_code, started, ended FROM working_status_histories ORDER BY id"));
            assertEquals(List.of("2|2026-01-10T08:20:00"), Databases.lines(db, "SELECT id, taken FROM work_photos"));
            db.close();
        }
        // After the dao is closed, AppSession still finds the worker name for work 7.
        assertEquals("山田", AppSession.getInstance().getWorkerName(7, null));
    }

    @Test
    public void closeDatabaseClosesTheConnectionLeftOpenAndCreatesNoFile() {
        new File(AppSession.getWorksDirectory()).mkdirs();
        WorkDbHelper helper = WorkDbHelper.getInstance();
        SQLiteDatabase leftOpen = helper.getWorkDatabase(8);
        helper.closeDatabase(8);
        assertFalse(leftOpen.isOpen());
        helper.closeDatabase(9);
        // The file name is work_ with the id in eight digits, e.g. 9 gives work_00000009.db3;
        // closing 9 does not create it.
        assertFalse(new File(AppSession.getWorksDirectory(), "work_00000009.db3").exists());
    }
}
