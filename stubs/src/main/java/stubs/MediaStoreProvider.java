// Stand-in for the device's media store (the system's media provider, authority "media"), which
// Robolectric does not have: one SQLite table for every media URI, with the columns that
// ScreenShotHelper reads. The example and the tests register it.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // The database is in memory, so rows last only as long as this provider instance, unlike
        // the device's stored media.
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " bucket_display_name TEXT, _size INTEGER, width INTEGER, height INTEGER, mime_type TEXT,"
                + " media_type INTEGER, date_added INTEGER, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so every media URI reads the whole files table. The device's
        // provider limits the rows to the URI's media type and volume.
        return mDatabase.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Fills date_added (seconds) and media_type as the device does, then tells the observers. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        String mimeType = row.getAsString("mime_type");
        if (mimeType != null && mimeType.startsWith("image/")) {
            // Only image MIME types get a media_type here; the device also sets one for audio and
            // video, and other rows stay null.
            row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        }
        Uri rowUri = ContentUris.withAppendedId(uri, mDatabase.insert("files", null, row));
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the device's provider returns the MIME type of a media URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is returned, unlike the device, which removes the matching rows
        // and notifies observers.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are never changed and 0 is returned, whereas the device updates the matching rows
        // and notifies observers.
        return 0;
    }
}
