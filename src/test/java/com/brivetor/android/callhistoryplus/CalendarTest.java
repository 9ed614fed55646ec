/*
 * Tests the two ways calls reach the calendar. Globals.addToCalendar writes one call as an event
 * right away. queueCalendarWrite appends dates to calls_pending_write and starts a service that
 * writes them and then posts a notification. That notification reports success or which calendar
 * setting is missing, and the queue is cleared only on success.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;

import org.junit.Test;

public class CalendarTest extends AppHost {
    /**
     * The queue as stored: dates joined by ';', or "" when nothing is pending.
     */
    String pending() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("calls_pending_write", "");
    }

    @Test
    public void oneCallIsSavedOnceWithTheAppsText() {
        contact("Alice Archer", "2125550101");
        long date = call("2125550101", Calls.OUTGOING_TYPE, 75, MINUTE);
        long calendarId = calendar("me@example.com", 700);
        pref("select_cal_preference", String.valueOf(calendarId));
        assertTrue(Globals.addToCalendar(date, null));
        // Adding the same call a second time still returns true, yet the count below stays one,
        // and the scratch builder's text does not show up in the description.
        assertTrue(Globals.addToCalendar(date, new StringBuilder("scratch")));
        try (Cursor event = resolver.query(EVENTS, new String[] { "title", "description", "dtend", "calendar_id" },
                null, null, null)) {
            assertEquals(1, event.getCount());
            event.moveToFirst();
            // The title is the contact name with the call type in parentheses. The duration of 75
            // s becomes "01:15", and dtend is date + 75,000 ms.
            assertEquals("Alice Archer (Outgoing)", event.getString(0));
            assertEquals("Contact: Alice Archer\nPhone number: 2125550101 (Mobile)\nDuration: 01:15\n",
                    event.getString(1));
            assertEquals(date + 75000, event.getLong(2));
            assertEquals(calendarId, event.getLong(3));
        }
    }

    @Test
    public void hiddenAndMissedCallsGetNoNumberOrDuration() {
        // For the number "-1" the title and contact line use unknownNumberLabel, and with no
        // number or duration lines the description is a single line.
        long date = call("-1", Calls.MISSED_TYPE, 0, MINUTE);
        Globals.addToCalendar(date, null);
        try (Cursor event = resolver.query(EVENTS, new String[] { "title", "description" }, null, null, null)) {
            event.moveToFirst();
            assertEquals(Globals.unknownNumberLabel + " (Missed)", event.getString(0));
            assertEquals("Contact: " + Globals.unknownNumberLabel + "\n", event.getString(1));
        }
    }

    @Test
    public void queuedCallsAreWrittenWithProgressThenCleared() throws Exception {
        long first = call("2125550101", Calls.INCOMING_TYPE, 10, MINUTE);
        long second = call("4155550102", Calls.OUTGOING_TYPE, 20, 2 * MINUTE);
        pref("select_cal_preference", String.valueOf(calendar("me@example.com", 700)));
        // An empty array leaves the queue empty and starts no service.
        Globals.queueCalendarWrite(new long[0]);
        assertEquals("", pending());
        assertNull(org.robolectric.Shadows.shadowOf(app).peekNextStartedService());
        // Successive calls append in order, and the 0 is kept as given. After the run, two events
        // exist because 0 matches no logged call, the queue is empty, and the done message is
        // shown.
        Globals.queueCalendarWrite(new long[] { first });
        Globals.queueCalendarWrite(new long[] { second, 0 });
        assertEquals(first + ";" + second + ";0", pending());
        runStartedServices();
        assertEquals(2, count(EVENTS, null));
        assertEquals("", pending());
        assertEquals(app.getString(R.string.done_saving_to_cal), notificationText());
    }

    @Test
    public void aQueuedCallThatIsNoLongerLoggedIsSkipped() throws Exception {
        pref("select_cal_preference", String.valueOf(calendar("me@example.com", 700)));
        // A date with no logged call is skipped without error; the run still reports done and
        // clears the queue.
        Globals.queueCalendarWrite(new long[] { 12345 });
        runStartedServices();
        assertEquals(app.getString(R.string.done_saving_to_cal), notificationText());
        assertEquals("", pending());
    }

    @Test
    public void writingWithoutACalendarSaysWhichIsMissing() throws Exception {
        // With no calendar chosen, the run reports no_calendar_selected.
        Globals.queueCalendarWrite(new long[] { call("2125550101", Calls.INCOMING_TYPE, 10, MINUTE) });
        runStartedServices();
        assertEquals(app.getString(R.string.prefsummary_no_calendar_selected), notificationText());

        // An id that no calendar has gives no_calendar_found.
        pref("select_cal_preference", "42");
        Globals.queueCalendarWrite(new long[] { call("4155550102", Calls.INCOMING_TYPE, 10, 2 * MINUTE) });
        runStartedServices();
        assertEquals(app.getString(R.string.prefsummary_no_calendar_found), notificationText());

        // Once a calendar exists while the setting still holds 42, the message is
        // no_calendar_selected again. Across all three runs no event is written and the queue is
        // kept.
        calendar("other@example.com", 700);
        Globals.queueCalendarWrite(new long[] { call("3125550103", Calls.INCOMING_TYPE, 10, 3 * MINUTE) });
        runStartedServices();
        assertEquals(app.getString(R.string.prefsummary_no_calendar_selected), notificationText());
        assertEquals(0, count(EVENTS, null));
        assertFalse(pending().isEmpty());
    }
}
