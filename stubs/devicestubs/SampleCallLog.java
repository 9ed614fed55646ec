/*
 * Sample data for the phone's provider stand-in, used by the README's start command: a few contacts
 * and calls of each type, dated relative to now so that the date tab has several groups, and one
 * calendar to save into.
 */
package devicestubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * load adds two contacts, then each CALLS row as a call dated now minus its age, then one
 * calendar, all through the given resolver. addCalendar and addContact read the new row's _id from
 * the last segment of the URI that insert returns, and addContact links a phones row to it by
 * contact_id.
 */
public final class SampleCallLog {
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    /** number, type (1 incoming, 2 outgoing, 3 missed), duration in seconds, age in ms, new flag */
    private static final Object[][] CALLS = {
        { "2125550101", 2, 185, HOUR, 0 },
        { "4155550102", 1, 62, 3 * HOUR, 0 },
        { "3125550103", 3, 0, 5 * HOUR, 1 },
        { "2125550101", 1, 420, DAY + HOUR, 0 },
        { "6175550104", 2, 33, 3 * DAY, 0 },
        { "9995550105", 3, 0, 4 * DAY, 0 },
        { "4155550102", 2, 250, 9 * DAY, 0 },
        { "2125550101", 3, 0, 20 * DAY, 0 },
        { "7135550106", 1, 75, 40 * DAY, 0 },
        { "-2", 1, 12, 70 * DAY, 0 },
    };

    private SampleCallLog() { }

    public static void load(ContentResolver resolver) {
        addContact(resolver, "Alice Archer", "2125550101");
        addContact(resolver, "Bob Baker", "4155550102");
        long now = System.currentTimeMillis();
        for (Object[] call : CALLS) {
            addCall(resolver, (String) call[0], (Integer) call[1], (Integer) call[2],
                    now - (Long) call[3], (Integer) call[4]);
        }
        addCalendar(resolver, "me@example.com", 700);
    }

    public static long addCalendar(ContentResolver resolver, String name, int accessLevel) {
        ContentValues values = new ContentValues();
        values.put("displayName", name);
        values.put("access_level", accessLevel);
        values.put("selected", 1);
        values.put("sync_events", 1);
        return Long.parseLong(resolver.insert(
                Uri.parse("content://com.android.calendar/calendars"), values).getLastPathSegment());
    }

    public static long addContact(ContentResolver resolver, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("lookup", "lookup-" + number);
        long id = Long.parseLong(resolver.insert(
                Uri.parse("content://com.android.contacts/contacts"), values).getLastPathSegment());
        values.clear();
        values.put("contact_id", id);
        values.put("number", number);
        values.put("type", 2);
        resolver.insert(Uri.parse("content://com.android.contacts/phones"), values);
        return id;
    }

    public static void addCall(ContentResolver resolver, String number, int type, long duration,
            long date, int isNew) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("duration", duration);
        values.put("date", date);
        values.put("new", isNew);
        resolver.insert(Uri.parse("content://call_log/calls"), values);
    }
}
