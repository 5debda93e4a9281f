// Stand-in: the media store as a device gives it to an app with legacy external storage (targetSdk 29,
// requestLegacyExternalStorage): image rows name their file by the _data column, and queries take the
// caller's selection and order. Robolectric's own FakeMediaProvider refuses _data, as for scoped
// storage. host.HostApplication registers it for the "media" authority, for the tests and the start.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class LegacyMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                + " bucket_display_name TEXT, _display_name TEXT, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The uri is ignored, so an item uri returns every image row, unlike MediaStore, which
        // limits an item uri to that one row.
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(db.insert("images", null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, selection, args);
    }
}
