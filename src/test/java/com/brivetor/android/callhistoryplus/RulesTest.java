/*
 * Checks rules inside single components instead of whole screens: the custom tab's WHERE clause
 * and result handling, how the contact tab groups calls, how Globals names a number, when
 * PrefsCache picks up changes, the bar graph's fill level and the call-type statistics screen.
 * where sets the filter fields and calls the private buildWhereClause through reflection, so the
 * clause can be checked without opening the filter screen. Call dates are the values the call
 * helper returns.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class RulesTest extends AppHost {
    @Test
    public void customFilterWhereClauseHasOnlyTheNarrowingTerms() throws Exception {
        // last is one minute old and first five days old, so together they bound the seeded calls.
        long last = call("2125550101", Calls.OUTGOING_TYPE, 10, MINUTE);
        long first = call("2125550101", Calls.OUTGOING_TYPE, 10, 5 * DAY);
        CustomSelectActivity tab = Robolectric.buildActivity(CustomSelectActivity.class).setup().get();
        // With type set 7 and a range wider than both calls nothing narrows the query, so no
        // clause is expected. Type set 5 keeps only its type term when the range matches the calls
        // exactly. Moving one bound a millisecond inside the calls adds just that bound's date
        // term.
        assertNull(where(tab, (byte) 7, first - 1, last + 1));
        assertEquals("type IN (2, 3)", where(tab, (byte) 5, first, last));
        assertEquals("type IN (1) AND date>=" + (first + 1), where(tab, (byte) 2, first + 1, last));
        assertEquals("date<=" + (last - 1), where(tab, (byte) 7, first, last - 1));
    }

    /**
     * Writes the three fields the clause is built from, then invokes the private method by
     * reflection.
     */
    static String where(CustomSelectActivity tab, byte types, long from, long to) {
        tab.callTypes = types;
        tab.fromDate = from;
        tab.toDate = to;
        return ReflectionHelpers.callInstanceMethod(tab, "buildWhereClause");
    }

    @Test
    public void customFilterWithNoTypeChosenMeansAllTypes() throws Exception {
        call("2125550101", Calls.OUTGOING_TYPE, 10, MINUTE);
        Home home = startHome();
        CustomSelectActivity tab = showTab(home, R.id.custom_select);
        ExpandableListView list = tab.getExpandableListView();
        // Waits for the loaded group to open, then collapses it so the re-expansion after the
        // result can be seen.
        idleUntil(() -> list.isGroupExpanded(0));
        list.collapseGroup(0);
        // A result with type set 0 is expected to be widened to 7 and the group opened again.
        deliverResult(home, "CustomSelectActivity", 1, Activity.RESULT_OK, new Intent()
                .putExtra("CallTypes", (byte) 0).putExtra("Param1", tab.fromDate).putExtra("Param2", tab.toDate));
        assertEquals(7, tab.callTypes);
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void contactGroupsKeepEachContactsCallsTogetherInOrder() throws Exception {
        // Calls from three numbers are interleaved at one-minute steps, so grouping has to gather
        // each number's calls from separate rows.
        long a1 = call("2125550101", Calls.OUTGOING_TYPE, 10, MINUTE);
        long b1 = call("4155550102", Calls.OUTGOING_TYPE, 10, 2 * MINUTE);
        long a2 = call("2125550101", Calls.OUTGOING_TYPE, 10, 3 * MINUTE);
        long c1 = call("3125550103", Calls.OUTGOING_TYPE, 10, 4 * MINUTE);
        long b2 = call("4155550102", Calls.OUTGOING_TYPE, 10, 5 * MINUTE);
        Home home = startHome();
        ByContactActivity tab = showTab(home, R.id.contact_select);
        idleUntil(() -> tab.adapter.getGroupCount() == 3);
        assertEquals(Arrays.asList(1, 3, 4), tab.counts);
        // Each group holds its contact's calls newest first, and the groups follow each contact's
        // newest call.
        assertEquals(Arrays.asList(a1, a2), tab.adapter.getGroup(0));
        assertEquals(Arrays.asList(b1, b2), tab.adapter.getGroup(1));
        assertEquals(Arrays.asList(c1), tab.adapter.getGroup(2));
        assertEquals(b2, tab.adapter.getChild(1, 1));
        assertEquals(1, tab.adapter.getChildrenCount(2));
    }

    @Test
    public void displayNamesOfContactsVoicemailAndHiddenNumbers() {
        contact("Alice Archer", "2125550101");
        // The numbers -1, -2 and -3 are expected to map to the unknown, private and payphone
        // labels; a number with no contact is shown formatted.
        String[] numbers = { "2125550101", "-1", "-2", "-3", "4155550102" };
        String[] names = { "Alice Archer", Globals.unknownNumberLabel, Globals.privateNumberLabel,
                Globals.payphoneLabel, android.telephony.PhoneNumberUtils.formatNumber("4155550102") };
        for (int i = 0; i < numbers.length; i++) {
            long date = call(numbers[i], Calls.INCOMING_TYPE, 1, (i + 1) * MINUTE);
            assertEquals(names[i], Globals.getDisplayName(Globals.lookupContact(date)));
        }
        // voiceMailNumber is static, so it is restored in finally to keep the change from reaching
        // other tests.
        String saved = Globals.voiceMailNumber;
        Globals.voiceMailNumber = "5550000";
        try {
            assertEquals(Globals.voiceMailTag, Globals.getDisplayName(
                    Globals.lookupContact(call("5550000", Calls.INCOMING_TYPE, 1, 9 * MINUTE))));
        } finally {
            Globals.voiceMailNumber = saved;
        }
        // A date with no call-log row gives null.
        assertNull(Globals.lookupContact(12345L));
    }

    @Test
    public void cachedPreferencesFallBackToDefaultsAndWaitForReload() {
        // With nothing stored, the calendar and click action read -1 and the colours read their
        // defaults.
        assertEquals(-1, PrefsCache.getCalendar());
        assertEquals(-1, PrefsCache.getClickAction());
        assertEquals(Globals.callTypeColors[1], PrefsCache.getColor(1));
        pref("select_cal_preference", "3");
        pref("incoming_color_preference", 0xFF123456);
        // Written straight to shared preferences and not through the helper, the new calendar
        // stays unseen by the cache until reload.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("select_cal_preference", "5").commit();
        assertEquals(3, PrefsCache.getCalendar());
        assertEquals(0xFF123456, PrefsCache.getColor(1));
        PrefsCache.reload();
        assertEquals(5, PrefsCache.getCalendar());
    }

    @Test
    public void barLevelIsTheRoundedUpShareOfTheMaximum() {
        HorizontalBarGraphView bar = new HorizontalBarGraphView(app);
        Drawable background = bar.findViewById(R.id.bar).getBackground();
        // The level is count over maximum on the drawable's 0 to 10000 scale, rounded up: 3/7 ×
        // 10000 = 4285.7 gives 4286, and 30/90 × 10000 = 3333.3 gives 3334. A zero maximum gives
        // level 0.
        bar.setCountValue(app, 3, 7, "Alice");
        assertEquals(4286, background.getLevel());
        bar.setCountValue(app, 3, 0, "Alice");
        assertEquals(0, background.getLevel());
        bar.setDurationValue(app, 30, 90, "Bob");
        assertEquals(3334, background.getLevel());
        // Duration values are shown as minutes and seconds.
        assertEquals("00:30", ((android.widget.TextView) bar.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void callTypeStatisticsShowOnlyTheTotalRow() throws Exception {
        long[] dates = { call("2125550101", Calls.OUTGOING_TYPE, 10, MINUTE),
                         call("2125550101", Calls.OUTGOING_TYPE, 5, 2 * MINUTE) };
        // With Param1 naming the call-type tab and Param2 set to 0, the outgoing row is expected
        // to be hidden. The total average is 15 s over two calls, 7.5 s, shown as 00:08.
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class,
                new Intent(app, StatisticsActivity.class).putExtra("Dates", dates)
                        .putExtra("Param1", "ByCallTypeActivity").putExtra("Param2", 0)).setup().get();
        idleUntil(() -> stats.findViewById(R.id.contact_stats).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, stats.findViewById(R.id.outgoing_row).getVisibility());
        assertEquals("00:08", text(stats, R.id.total_average));
        // Started without extras, the screen is expected to finish at once.
        assertTrue(Robolectric.buildActivity(StatisticsActivity.class).setup().get().isFinishing());
    }
}
