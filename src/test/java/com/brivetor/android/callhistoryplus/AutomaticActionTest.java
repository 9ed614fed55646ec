/*
 * Tests the automatic handling of calls that ended after last_handled_call_date. Handling starts
 * either from phone-state broadcasts or from starting AutomaticActionService directly. Depending
 * on the preferences it saves chosen call types to the calendar and deletes chosen types,
 * optionally only for listed contacts.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class AutomaticActionTest extends AppHost {
    /**
     * Sends the same broadcast the system sends on ringing, off-hook and idle, carrying the state
     * string as its extra.
     */
    void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void endedCallIsSavedAndDeletedAsThePreferencesSay() throws Exception {
        long old = call("2125550101", Calls.INCOMING_TYPE, 60, DAY);
        pref("select_cal_preference", String.valueOf(calendar("me@example.com", 700)));
        pref("do_auto_save_preference", true);
        pref("save_incoming_call_preference", true);
        pref("do_auto_delete_preference", true);
        pref("delete_missed_call_preference", true);

        // Ringing records the date of the newest logged call, the day-old one, as the handled
        // mark, so that call is left out of what happens after the phone goes idle.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(old, PreferenceManager.getDefaultSharedPreferences(app).getLong("last_handled_call_date", 0));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        long answered = call("4155550102", Calls.INCOMING_TYPE, 42, MINUTE);
        long missed = call("3125550103", Calls.MISSED_TYPE, 0, MINUTE / 2);
        // Going idle starts the service. Running it saves the answered incoming call as the only
        // event and deletes the missed call, while both incoming calls stay in the log.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        runStartedServices();

        // No contact matches this number, so the title uses the formatted number.
        assertEquals(android.telephony.PhoneNumberUtils.formatNumber("4155550102") + " (Incoming)|", eventTitles());
        assertEquals(0, count(CALLS, "date=" + missed));
        assertEquals(2, count(CALLS, "date IN (" + old + ", " + answered + ")"));
    }

    @Test
    public void onlyChosenTypesAndListedContactsAreHandled() throws Exception {
        contact("Alice Archer", "2125550101");
        // With the mark ten minutes back, only the four newer calls are candidates; the day-old
        // call is never touched.
        pref("last_handled_call_date", System.currentTimeMillis() - 10 * MINUTE);
        call("2125550101", Calls.INCOMING_TYPE, 60, DAY);
        long listedMissed = call("2125550101", Calls.MISSED_TYPE, 0, MINUTE);
        long listedOutgoing = call("2125550101", Calls.OUTGOING_TYPE, 30, 2 * MINUTE);
        long unlistedMissed = call("4155550102", Calls.MISSED_TYPE, 0, 3 * MINUTE);
        long answered = call("3125550103", Calls.INCOMING_TYPE, 5, 4 * MINUTE);
        pref("do_auto_delete_preference", true);
        pref("delete_missed_call_preference", true);
        pref("delete_outgoing_call_preference", true);
        // With the restriction on, only calls of the listed lookup key are deleted: its missed and
        // outgoing calls go, leaving 3 of 5.
        pref("do_restrict_delete_preference", true);
        pref("delete_contact_list", "lookup-2125550101");
        app.startService(new Intent(app, AutomaticActionService.class));
        runStartedServices();
        assertEquals(0, count(CALLS, "date IN (" + listedMissed + ", " + listedOutgoing + ")"));
        assertEquals(3, count(CALLS, null));

        // Without the restriction, the unlisted missed call goes as well, while the answered call
        // stays because incoming calls were never chosen for deletion.
        pref("do_restrict_delete_preference", false);
        app.startService(new Intent(app, AutomaticActionService.class));
        runStartedServices();
        assertEquals(0, count(CALLS, "date=" + unlistedMissed));
        assertEquals(1, count(CALLS, "date=" + answered));

        // Only saving is left on, so nothing more is removed and the two calls from the steps
        // above remain.
        pref("delete_missed_call_preference", false);
        pref("delete_outgoing_call_preference", false);
        pref("do_auto_save_preference", true);
        app.startService(new Intent(app, AutomaticActionService.class));
        runStartedServices();
        assertEquals(2, count(CALLS, null));
        assertNull(org.robolectric.Shadows.shadowOf(app).peekNextStartedService());
    }
}
