/*
 * Checks what Home's four tabs list: the call-type tab's groups, colours and live reload, the
 * handling of new missed calls, the date tab's time buckets, the contact tab's merging of numbers,
 * and the custom tab's filter round trip. Calls are seeded through the resolver before Home
 * starts. Each test then waits on the looper until the adapter reaches the expected state.
 * dayStart builds the dates of the date test, and groupTitles reads back the group headers that
 * the date and contact tests compare.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.provider.CallLog.Calls;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;

public class TabsTest extends AppHost {
    @Test
    public void callTypeTabGroupsTheSampleCallsAndReloadsOnChange() throws Exception {
        devicestubs.SampleCallLog.load(resolver);
        Home home = startHome();
        ByCallTypeActivity tab = (ByCallTypeActivity) home.getCurrentActivity();
        ExpandableListView list = tab.getExpandableListView();
        // Expanding every group makes the child rows exist as views, so the first one can be read.
        expandAll(list);
        CallHistoryAdapter adapter = tab.adapter;
        assertEquals("Outgoing calls (3)", adapter.getGroupTitle(0));
        assertEquals("Incoming calls (4)", adapter.getGroupTitle(1));
        assertEquals("Missed calls (3)", adapter.getGroupTitle(2));
        // Turns child 0 of group 0 into a flat list position, then into a child index of the list
        // view by subtracting the first visible position.
        android.view.View row = list.getChildAt(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(0, 0)) - list.getFirstVisiblePosition());
        assertEquals("Alice Archer", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The date text is expected in the colour at index 0, the one for the first group's call
        // type.
        assertEquals(Globals.callTypeColors[0], ((TextView) row.findViewById(R.id.date)).getCurrentTextColor());

        // A call added after start must reload the tab with no further action.
        call("3125550103", Calls.MISSED_TYPE, 0, MINUTE);
        idleUntil(() -> "Missed calls (4)".equals(tab.adapter.getGroupTitle(2)));
    }

    @Test
    public void newMissedCallsExpandMissedGroupAndAreMarkedSeen() throws Exception {
        call("4155550102", Calls.INCOMING_TYPE, 30, 5 * MINUTE);
        // The final argument sets the call's new flag, which the tab is expected to clear.
        devicestubs.SampleCallLog.addCall(resolver, "3125550103", Calls.MISSED_TYPE, 0,
                System.currentTimeMillis(), 1);
        Home home = startHome();
        ByCallTypeActivity tab = (ByCallTypeActivity) home.getCurrentActivity();
        // Waits for the missed group's single child. That group must open by itself, and a toast
        // must announce the missed calls.
        idleUntil(() -> tab.adapter.getChildrenCount(2) == 1);
        assertTrue(tab.getExpandableListView().isGroupExpanded(2));
        assertEquals(app.getString(R.string.missed_calls_msg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(CALLS, "new=1"));
        // Loading must also have finished by then.
        assertFalse(Globals.isLoading());
    }

    /**
     * Truncates now to the start of today, steps back monthsBack months, sets the day of the month
     * only when day is positive, then steps back daysBack days; dayStart(1, 15, 0) is midnight on
     * the 15th of last month.
     */
    static long dayStart(int monthsBack, int day, int daysBack) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        Globals.truncateToDayStart(cal);
        cal.add(java.util.Calendar.MONTH, -monthsBack);
        if (day > 0) {
            cal.set(java.util.Calendar.DAY_OF_MONTH, day);
        }
        cal.add(java.util.Calendar.DAY_OF_MONTH, -daysBack);
        return cal.getTimeInMillis();
    }

    /**
     * Asks the adapter for each header view directly, so every group is read whether or not the
     * list has laid it out. The header may be a TextView itself or hold one with the title id.
     */
    static String[] groupTitles(ExpandableListView list, android.widget.BaseExpandableListAdapter adapter) {
        String[] titles = new String[adapter.getGroupCount()];
        for (int group = 0; group < titles.length; group++) {
            android.view.View view = adapter.getGroupView(group, false, null, list);
            TextView title = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.title);
            titles[group] = title.getText().toString();
        }
        return titles;
    }

    @Test
    public void dateTabGroupsByBucketLeavingEmptyOnesOut() throws Exception {
        // the week starts tomorrow, so today is its last day
        String[] tomorrow = { null, "mon", "tue", "wed", "thu", "fri", "sat", "sun" };
        // The fw extension makes tomorrow the first day of the week. DAY_OF_WEEK runs 1 to 7 from
        // Sunday, so slot 0 of the table is never read.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("en-US-u-fw-"
                + tomorrow[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)]));
        long today = dayStart(0, 0, 0);
        java.util.Calendar week = java.util.Calendar.getInstance();
        week.setTimeInMillis(today);
        // Walks back from today to the first day of the current week, six days earlier under this
        // locale.
        while (week.get(java.util.Calendar.DAY_OF_WEEK) != week.getFirstDayOfWeek()) {
            week.add(java.util.Calendar.DAY_OF_MONTH, -1);
        }
        // Three days before this week begins is a date inside the previous week.
        long lastWeek = week.getTimeInMillis() - 3 * DAY;
        long monthStart = dayStart(0, 1, 0);
        // Two calls today, one last week, one on the 15th of last month and one three months back.
        for (long date : new long[] { today, today + MINUTE, lastWeek, dayStart(1, 15, 0), dayStart(3, 0, 0) }) {
            devicestubs.SampleCallLog.addCall(resolver, "4155550102", Calls.INCOMING_TYPE, 10, date, 0);
        }
        Home home = startHome();
        ByDateActivity tab = showTab(home, R.id.date_select);
        assertEquals("ByDateActivity", Globals.getProgressTag());
        expandAll(tab.getExpandableListView());
        // When the last-week date falls before this month's first day it is expected under last
        // month, which then holds two calls, and the last-week bucket is left out.
        String[] expected = lastWeek < monthStart
                ? new String[] { "Today (2)", "Last month (2)", "Older (1)" }
                : new String[] { "Today (2)", "Last week (1)", "Last month (1)", "Older (1)" };
        assertArrayEquals(expected, groupTitles(tab.getExpandableListView(), tab.adapter));
    }

    @Test
    public void contactTabGroupsPerContactOrPerNumber() throws Exception {
        contact("Alice Archer", "2125550101");
        call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        call("4155550102", Calls.MISSED_TYPE, 0, 2 * MINUTE);
        call("2125550101", Calls.INCOMING_TYPE, 60, 3 * MINUTE);
        // +14155550102 and 4155550102 are expected to share one group, while the named contact's
        // two calls form the other.
        call("+14155550102", Calls.INCOMING_TYPE, 20, 4 * MINUTE);
        Home home = startHome();
        ByContactActivity tab = showTab(home, R.id.contact_select);
        expandAll(tab.getExpandableListView());
        assertArrayEquals(new String[] { "Alice Archer (2)",
                android.telephony.PhoneNumberUtils.formatNumber("4155550102") + " (2)" },
                groupTitles(tab.getExpandableListView(), tab.adapter));
    }

    @Test
    public void customTabFilterReloadsOnOkAndReexpandsOnCancel() throws Exception {
        call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        call("4155550102", Calls.INCOMING_TYPE, 60, 2 * MINUTE);
        call("3125550103", Calls.MISSED_TYPE, 0, 3 * MINUTE);
        Home home = startHome();
        CustomSelectActivity tab = showTab(home, R.id.custom_select);
        ExpandableListView list = tab.getExpandableListView();
        idleUntil(() -> tab.adapter.getChildrenCount(0) == 3 && list.isGroupExpanded(0));

        list.collapseGroup(0);
        // Collapsing the group is what opens the filter screen.
        android.content.Intent filter = nextActivity();
        assertEquals(CustomSelectPreferences.class.getName(), filter.getComponent().getClassName());
        CustomSelectPreferences screen = org.robolectric.Robolectric.buildActivity(CustomSelectPreferences.class, filter).setup().get();
        android.widget.ListView types = (android.widget.ListView) screen.findViewById(R.id.select_call_type);
        // Toggling the first type and pressing OK is expected to give type set 6 and leave two of
        // the three calls.
        types.performItemClick(null, 0, 0);
        screen.findViewById(R.id.ok).performClick();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(screen);
        // Hands the filter screen's result to the custom tab as request 1.
        deliverResult(home, "CustomSelectActivity", 1, shadow.getResultCode(), shadow.getResultIntent());
        idleUntil(() -> tab.adapter.getChildrenCount(0) == 2 && list.isGroupExpanded(0));
        assertEquals((byte) 6, tab.callTypes);

        list.collapseGroup(0);
        // A cancelled filter keeps the current list and only re-expands the group.
        deliverResult(home, "CustomSelectActivity", 1, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(list.isGroupExpanded(0));
    }
}
