package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in of the agent app's content provider (another app), registered at CONTENT_URI's
 * authority with Robolectric.setupContentProvider. A query answers one row: _id, usn, token,
 * version, from the values that the host run or a test sets.
 */
public class AgentProvider extends ContentProvider {
    public static String usn;
    public static String token;
    public static String version;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "usn", "token", "version"});
        cursor.addRow(new Object[]{1, usn, token, version});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
