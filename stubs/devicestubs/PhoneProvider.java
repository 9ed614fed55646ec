/*
 * Stand-in for the phone's own content providers, which the host (Robolectric) does not have: the
 * call log (authority call_log), contacts (com.android.contacts) and calendar
 * (com.android.calendar). One provider over an in-memory SQLite database; the first path segment
 * of a URI names its table (calls, contacts, data, phones, calendars, events), and
 * phone_lookup/<number> answers the contacts whose phone has that number. Each query runs the
 * caller's own selection, arguments and order, and every change is notified as a real provider does.
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneProvider extends ContentProvider {
    public static final String[] AUTHORITIES = { "call_log", "com.android.contacts", "com.android.calendar" };

    private static final String[] SCHEMA = {
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, new INTEGER DEFAULT 0)",
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER,"
                + " lookup TEXT, has_phone_number INTEGER DEFAULT 1)",
        "CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, number TEXT, type INTEGER,"
                + " label TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data15 BLOB)",
        "CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name,"
                + " c.photo_id AS photo_id, c.lookup AS lookup, p.number AS number, p.type AS type,"
                + " p.label AS label FROM contacts c JOIN phones p ON p.contact_id = c._id",
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, displayName TEXT, access_level INTEGER,"
                + " selected INTEGER, sync_events INTEGER)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, dtstart INTEGER, dtend INTEGER, transparency INTEGER,"
                + " visibility INTEGER, eventStatus INTEGER, selfAttendeeStatus INTEGER)",
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("phone_lookup")) {
            selection = "number = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(resolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(uri.getPathSegments().get(0), null, values);
        resolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        resolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
        resolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }
}
