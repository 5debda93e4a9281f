/*
 * Each method runs one query against the master DB handle fetched in the constructor and maps rows
 * through CursorHelper, so NULL text reads as "". Cursors are closed by try-with-resources. The
 * handle itself belongs to MasterDatabaseHelper, which is why close() does nothing. If the
 * helper's open() has not run, getDatabase() returns null and the first query fails.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import app.model.LabelCode;
import app.model.MapSpot;
import app.model.RemoverInfo;
import app.model.WorkNote;
import app.session.AppSession;

import java.util.ArrayList;

/**
 * Reads the master DB (master.db3) through AppSession's MasterDatabaseHelper: removers, the
 * logged-in user, work-class labels, code tables and caution spots. close() leaves the shared
 * connection open.
 */
public class CarLookup implements AutoCloseable {
    /**
     * This is captured only once. After MasterDatabaseHelper.close() and open(), the helper holds
     * a new handle, but this instance keeps the old, closed one, so a new CarLookup is needed.
     */
    private final SQLiteDatabase db;

    public CarLookup() {
        db = AppSession.getInstance().getMasterDatabase().getDatabase();
    }

    /** 除雪機械の一覧 */
    public ArrayList<RemoverInfo> loadRemovers() {
        ArrayList<RemoverInfo> list = new ArrayList<>();
        // ORDER BY id keeps the list order the same across calls.
        try (Cursor c = db.rawQuery("SELECT * FROM removers ORDER BY id", null)) {
            while (c.moveToNext()) {
                list.add(toRemover(c));
            }
        }
        return list;
    }

    /** 除雪機械をIDで取得（なければnull） */
    public RemoverInfo findRemover(String id) {
        try (Cursor c = db.rawQuery("SELECT * FROM removers WHERE id = ?", new String[]{id})) {
            // Reads only the first matching row. No row gives null rather than an empty
            // RemoverInfo.
            return c.moveToFirst() ? toRemover(c) : null;
        }
    }

    /**
     * Expects the cursor positioned on a row with all five columns. A missing column throws, and
     * NULL values become "". The selected field stays false.
     */
    private RemoverInfo toRemover(Cursor c) {
        RemoverInfo r = new RemoverInfo();
        r.id = CursorHelper.getString(c, "id");
        r.carNumber = CursorHelper.getString(c, "car_number");
        r.typeName1 = CursorHelper.getString(c, "type_name1");
        r.typeName2 = CursorHelper.getString(c, "type_name2");
        r.className = CursorHelper.getString(c, "class_name");
        return r;
    }

    /** ログイン利用者: userId=利用者ID, userName=表示名, mode */
    public WorkNote loadUser() {
        WorkNote note = new WorkNote();
        // With an empty users table, the returned WorkNote keeps its default field values and is
        // never null.
        try (Cursor c = db.rawQuery("SELECT user_id, user_name, mode FROM users LIMIT 1", null)) {
            if (c.moveToFirst()) {
                note.userId = CursorHelper.getString(c, "user_id");
                note.userName = CursorHelper.getString(c, "user_name");
                note.mode = CursorHelper.getInt(c, "mode");
            }
        }
        return note;
    }

    /** 作業区分名（[0]=区分1, [1]=区分2） */
    public String[] loadWorkClassNames() {
        ArrayList<String> names = new ArrayList<>();
        // The array index follows ascending code order, not the code value, so a gap or extra row
        // in work_classes shifts which label lands at [0] and [1].
        for (LabelCode code : getCodes("work_classes")) {
            names.add(code.label);
        }
        return names.toArray(new String[0]);
    }

    /** 作業区分コードから名称を取得（なければ""） */
    public String getWorkClassName(int code) {
        try (Cursor c = db.rawQuery("SELECT label FROM work_classes WHERE code = ?",
                new String[]{Integer.toString(code)})) {
            // No row and a NULL label both give "".
            return c.moveToFirst() ? CursorHelper.getString(c, "label") : "";
        }
    }

    /** 作業区分ごとの雪質 */
    public ArrayList<LabelCode> getSnowQualities(int workClass) {
        return readCodes("SELECT code, label FROM snow_qualities WHERE work_class_code = ? ORDER BY code",
                new String[]{Integer.toString(workClass)});
    }

    /** code/label のマスター表（weathers など） */
    public ArrayList<LabelCode> getCodes(String table) {
        // Table names cannot be bound as ? arguments, so the name is built into the SQL. The table
        // must have code and label columns, or getColumnIndexOrThrow throws.
        return readCodes("SELECT code, label FROM " + table + " ORDER BY code", null);
    }

    private ArrayList<LabelCode> readCodes(String sql, String[] args) {
        ArrayList<LabelCode> list = new ArrayList<>();
        // Shared by getSnowQualities and getCodes. args is null when the SQL has no placeholders.
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(new LabelCode(CursorHelper.getInt(c, "code"), CursorHelper.getString(c, "label")));
            }
        }
        return list;
    }

    /** 注意喚起地点を list に読み込む（enabled=false のまま: 未通知） */
    public void loadCautionSpots(ArrayList<MapSpot> list) {
        // Appends to list without clearing it, so calling twice with the same list adds every spot
        // again.
        try (Cursor c = db.rawQuery("SELECT * FROM caution_spots ORDER BY spot_id", null)) {
            while (c.moveToNext()) {
                MapSpot spot = new MapSpot();
                spot.spotId = CursorHelper.getString(c, "spot_id");
                spot.spotName = CursorHelper.getString(c, "spot_name");
                spot.latitude = CursorHelper.getDouble(c, "latitude");
                spot.longitude = CursorHelper.getDouble(c, "longitude");
                spot.description = CursorHelper.getString(c, "description");
                // Read directly rather than through CursorHelper, which only handles text and
                // numbers.
                byte[] image = c.getBlob(c.getColumnIndexOrThrow("image"));
                if (image != null) {
                    // decodeByteArray returns null for bytes it cannot decode, so image can stay
                    // null even when the column has data.
                    spot.image = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
                list.add(spot);
            }
        }
    }

    /** 共有の接続は閉じない（TopActivity が開いたまま使う） */
    @Override
    public void close() {
    }
}
