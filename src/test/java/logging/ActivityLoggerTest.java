/*
 * Checks the logger's two stages. Each log call first writes a row to a table in the user's
 * management database. save then moves those rows into a work database file and empties the source
 * tables. The session user and a sticky battery broadcast supply the user id and battery value
 * that the rows carry. initDatabase runs first, and setDatabasePath names the target file before
 * save.
 */
package logging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Build;

import app.db.ManagementDBHelper;
import app.db.WorkDao;
import app.db.WorkDbHelper;
import app.model.OperationLog;
import app.session.AppSession;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Databases;

/**
 * Logging and saving share one test, because save acts on the rows logged earlier in the same run.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoggerTest {

    @Test
    public void logsGoToTheirTablesAndSaveMovesThemIntoTheWorkDb() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ManagementDBHelper repo = Databases.freshRepository(activity);
        AppSession.getInstance().currentUser.userId = "sato";
        // Level 40 out of scale 50 gives 40 × 100 / 50 = 80, the battery value stored with each
        // row.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ActivityLogger logger = ActivityLogger.getInstance();

        // initDatabase writes the device row, whose cpu field is the supported ABIs joined by
        // commas.
        logger.initDatabase(activity);
        logger.logAction(activity, "出動");
        // logError also writes to operation_logs, which is why that table ends up with two rows.
        logger.logError(activity, "写真保存", 0, "容量不足");
        // Status 500 is stored with result 0 and status 0 with result 1, as the work database
        // check shows.
        logger.logResult("2026-01-10T08:00:00", "http://127.0.0.1/api/works/master/", "", 500, "HTTP STATUS ERROR", "通信失敗");
        logger.logResult("2026-01-10T08:05:00", "http://127.0.0.1/api/works/returned/", "remover=R001", 0, "ok", "");
        // logEvent writes to location_service_logs, and its third argument becomes the parameters
        // column.
        logger.logEvent(activity, "Status Change", "AVAILABLE", "");

        assertEquals(String.join(",", Build.SUPPORTED_ABIS), repo.getDeviceInfos().get(0).cpu);
        OperationLog op = repo.getOperationLogs().get(0);
        // displayName is the activity's class name, here Activity.
        assertEquals("sato Activity 出動 80", op.userId + " " + op.displayName + " " + op.operation + " " + op.battery);
        assertEquals(2, repo.getOperationLogs().size());
        assertEquals(2, repo.getWebCommunicatingLogs().size());
        assertEquals("AVAILABLE", repo.getLocationServiceLogs().get(0).parameters);

        new File(AppSession.getWorksDirectory()).mkdirs();
        // Creates the work database for work id 3 inside the works directory made just above.
        WorkDbHelper.getInstance().createTables(activity, 3);
        String path;
        try (WorkDao dao = new WorkDao(3)) {
            path = dao.getDatabasePath();
        }
        logger.setDatabasePath(path);
        // save copies the logged rows into the file at that path and clears them from the
        // management tables.
        logger.save();
        // A second save still moves the new rows although device_info (id 1) is already there.
        logger.logAction(activity, "帰還");
        logger.save();

        assertEquals(0, repo.getOperationLogs().size() + repo.getWebCommunicatingLogs().size()
                + repo.getLocationServiceLogs().size());
        SQLiteDatabase db = WorkDbHelper.getInstance().getDatabaseFromPath(path);
        assertEquals(List.of("1"), Databases.lines(db, "SELECT count(*) FROM device_info"));
        // An action row has an empty process and result 1. The error row has an empty operation
        // and keeps the given result 0.
        assertEquals(List.of("出動||1", "|写真保存|0", "帰還||1"),
                Databases.lines(db, "SELECT operation, process, process_result FROM operation_logs ORDER BY id"));
        assertEquals(List.of("500|0|通信失敗", "0|1|"),
                Databases.lines(db, "SELECT response_status_code, result, result_message FROM web_communicating_logs ORDER BY id"));
        assertEquals(List.of("sato|Status Change|1|80"), Databases.lines(db, "SELECT user_id, event, result, battery FROM location_service_logs"));
        db.close();
    }
}
