package testsupport;

import android.content.Context;

import app.db.ManagementDBHelper;
import app.db.WorkDao;
import app.db.WorkDbHelper;
import app.model.Work;
import app.session.AppSession;

import java.io.File;

/** Local works as the work screen leaves them: a management DB row and its work DB file. */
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
        w.returned = dispatched.substring(0, 11) + "11:00:00";
        w.snowQualityCode = 1;
        w.weatherCode = 1;
        int id = repository.createWorkRecord(w);
        new File(AppSession.getWorksDirectory()).mkdirs();
        WorkDbHelper.getInstance().createTables(context, id);
        try (WorkDao dao = new WorkDao(id)) {
            dao.insertWork(id, "sato", "山田", 1, "R001", dispatched, 1, 0.0, 1);
            dao.updateReturned(id, w.returned);
            if (tracked) {
                dao.addLocation2(dispatched.substring(0, 11) + "08:00:01", 35.41, 136.75, 12f, 5, 3.5f, 90f, 8, "");
            }
            for (int i = 0; i < photos; i++) {
                dao.addPicture(dispatched.substring(0, 11) + "08:1" + i + ":00", 35.41, 136.75, new byte[]{(byte) i});
            }
        }
        return id;
    }

    /** The work DB file of a work. */
    public static File file(int id) {
        return new File(AppSession.getWorksDirectory() + String.format("/work_%08d.db3", id));
    }
}
