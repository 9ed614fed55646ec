/*
 * Drives Home's tabs the way a user would: tapping rows, long-pressing rows and group headers,
 * picking context menu items and answering confirmation dialogs. It then checks which activity was
 * started, which calls are gone from the log and which calendar events were written. In the call
 * type tab the outgoing calls sit in group 0, incoming in group 1 and missed in group 2, and newer
 * calls come first within a group.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallActionsTest extends AppHost {
    @Test
    public void rowClickFollowsTheClickActionPreference() throws Exception {
        long date = call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        call("-2", Calls.INCOMING_TYPE, 60, 2 * MINUTE);
        Home home = startHome();
        ByCallTypeActivity tab = (ByCallTypeActivity) home.getCurrentActivity();
        ExpandableListView list = tab.getExpandableListView();
        expandAll(list);

        // By default a row tap opens CallDetailsDialog, passing the call's date as the "date"
        // extra.
        clickChild(list, 0, 0);
        Intent details = nextActivity();
        assertEquals(CallDetailsDialog.class.getName(), details.getComponent().getClassName());
        assertEquals(date, details.getLongExtra("date", 0));

        // The preference holds a string resource id as text; with mnu_dial, a tap starts
        // ACTION_DIAL with a tel: URI.
        pref("call_click_preference", String.valueOf(R.string.mnu_dial));
        clickChild(list, 0, 0);
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2125550101", dial.getData().toString());

        pref("call_click_preference", String.valueOf(R.string.mnu_call));
        // Calling the "-2" number starts nothing and shows a dialog titled private_num instead.
        clickChild(list, 1, 0);
        assertNull(nextActivity());
        assertEquals(app.getString(R.string.private_num),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Dismissing the menu after reading its item ids in order lets the next long-press build a
     * fresh one.
     */
    static List<Integer> itemIds(ExpandableListView list, int group, int child) {
        android.app.AlertDialog menu = showContextMenu(list, group, child);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            ids.add(((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId());
        }
        menu.dismiss();
        return ids;
    }

    @Test
    public void rowContextMenuActsOnTheCall() throws Exception {
        contact("Alice Archer", "2125550101");
        call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        long bare = call("4155550102", Calls.INCOMING_TYPE, 95, 2 * MINUTE);
        call("4155550102", Calls.INCOMING_TYPE, 30, 3 * MINUTE);
        long calendarId = calendar("me@example.com", 700);
        pref("select_cal_preference", String.valueOf(calendarId));
        Home home = startHome();
        ByCallTypeActivity tab = (ByCallTypeActivity) home.getCurrentActivity();
        ExpandableListView list = tab.getExpandableListView();
        expandAll(list);

        // For a number without a contact, mnu_view_details appears twice and the menu ends with
        // mnu_add_contact, while the contact's row offers mnu_view_contact.
        assertEquals(java.util.Arrays.asList(R.string.mnu_view_details, R.string.mnu_view_details,
                R.string.mnu_call, R.string.mnu_dial, R.string.mnu_send_sms, R.string.mnu_add_to_calendar,
                R.string.mnu_delete_single, R.string.mnu_add_contact), itemIds(list, 1, 0));
        assertTrue(itemIds(list, 0, 0).contains(R.string.mnu_view_contact));

        // Group 1, child 0 is the newer of the two incoming calls, so every action here works on
        // bare.
        contextMenu(list, 1, 0, R.string.mnu_send_sms);
        assertEquals("sms:4155550102", nextActivity().getData().toString());
        contextMenu(list, 1, 0, R.string.mnu_view_details);
        assertEquals(bare, nextActivity().getLongExtra("date", 0));
        contextMenu(list, 1, 0, R.string.mnu_add_to_calendar);
        assertEquals(1, count(EVENTS, "dtstart=" + bare + " AND calendar_id=" + calendarId));
        // Deleting one row asks for no confirmation, so the call is gone at once; the group drops
        // to one child only after the tab reloads.
        contextMenu(list, 1, 0, R.string.mnu_delete_single);
        assertEquals(0, count(CALLS, "date=" + bare));
        idleUntil(() -> tab.adapter.getChildrenCount(1) == 1);
    }

    @Test
    public void groupContextMenuShowsStatisticsAndSavesTheGroup() throws Exception {
        long first = call("2125550101", Calls.MISSED_TYPE, 0, MINUTE);
        long second = call("4155550102", Calls.MISSED_TYPE, 0, 2 * MINUTE);
        call("3125550103", Calls.OUTGOING_TYPE, 50, 3 * MINUTE);
        pref("select_cal_preference", String.valueOf(calendar("me@example.com", 700)));
        Home home = startHome();
        ByCallTypeActivity tab = (ByCallTypeActivity) home.getCurrentActivity();
        ExpandableListView list = tab.getExpandableListView();
        expandAll(list);

        // Group 2 holds the two missed calls. Statistics receives their dates newest first, and
        // Param2 matches the group's position, here 2 and 0 in the date tab below.
        contextMenu(list, 2, -1, R.string.mnu_view_stats);
        Intent stats = nextActivity();
        assertEquals(StatisticsActivity.class.getName(), stats.getComponent().getClassName());
        assertArrayEquals(new long[] { first, second }, stats.getLongArrayExtra("Dates"));
        assertEquals(2, stats.getIntExtra("Param2", -1));

        // Saving a group queues only that group's calls, so the service writes two missed events
        // and no outgoing one.
        contextMenu(list, 2, -1, R.string.mnu_add_to_calendar);
        runStartedServices();
        assertEquals(2, count(EVENTS, "title LIKE '%(Missed)'"));
        assertEquals(0, count(EVENTS, "title LIKE '%(Outgoing)'"));
    }

    @Test
    public void deletingOneCallOrAGroupAfterConfirmation() throws Exception {
        contact("Alice Archer", "2125550101");
        call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        call("4155550102", Calls.INCOMING_TYPE, 60, 2 * MINUTE);
        call("2125550101", Calls.MISSED_TYPE, 0, 3 * MINUTE);
        long old = call("3125550103", Calls.INCOMING_TYPE, 60, 400 * DAY);
        Home home = startHome();
        ByContactActivity contacts = showTab(home, R.id.contact_select);
        expandAll(contacts.getExpandableListView());
        // Group 0 of the contact tab holds the contact's two calls. A group delete asks first: the
        // negative answer keeps all four calls, and the positive one removes both of the contact's
        // calls.
        contextMenu(contacts.getExpandableListView(), 0, -1, R.string.mnu_delete_single);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, count(CALLS, null));
        contextMenu(contacts.getExpandableListView(), 0, -1, R.string.mnu_delete_single);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(CALLS, "number='2125550101'"));
        assertEquals(2, count(CALLS, null));

        ByDateActivity dates = showTab(home, R.id.date_select);
        // The 400-day-old call forms a second date group. Deleting it leaves one group, whose
        // header delete asks under the title "Delete calls\nToday (1)".
        idleUntil(() -> dates.adapter.getGroupCount() == 2);
        expandAll(dates.getExpandableListView());
        contextMenu(dates.getExpandableListView(), 1, 0, R.string.mnu_delete_single);
        assertEquals(0, count(CALLS, "date=" + old));
        idleUntil(() -> dates.adapter.getGroupCount() == 1);
        contextMenu(dates.getExpandableListView(), 0, -1, R.string.mnu_delete_single);
        assertEquals("Delete calls\nToday (1)",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(CALLS, null));
    }

    @Test
    public void groupMenusOfTheDateContactAndCustomTabs() throws Exception {
        contact("Alice Archer", "2125550101");
        long first = call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        long second = call("2125550101", Calls.INCOMING_TYPE, 60, 2 * MINUTE);
        pref("select_cal_preference", String.valueOf(calendar("me@example.com", 700)));
        Home home = startHome();
        ByDateActivity dates = showTab(home, R.id.date_select);
        expandAll(dates.getExpandableListView());
        contextMenu(dates.getExpandableListView(), 0, -1, R.string.mnu_view_stats);
        Intent stats = nextActivity();
        // From the date tab, Param1 carries the tab class's simple name.
        assertEquals("ByDateActivity", stats.getStringExtra("Param1"));
        assertEquals(0, stats.getIntExtra("Param2", -1));

        ByContactActivity contacts = showTab(home, R.id.contact_select);
        expandAll(contacts.getExpandableListView());
        assertTrue(itemIds(contacts.getExpandableListView(), 0, -1).contains(R.string.mnu_view_contact));
        contextMenu(contacts.getExpandableListView(), 0, -1, R.string.mnu_view_stats);
        assertArrayEquals(new long[] { first, second }, nextActivity().getLongArrayExtra("Dates"));

        CustomSelectActivity custom = showTab(home, R.id.custom_select);
        expandAll(custom.getExpandableListView());
        // Both calls fall in custom group 0 and are written ordered by start, so the incoming call
        // from 2 minutes ago comes before the outgoing one.
        contextMenu(custom.getExpandableListView(), 0, -1, R.string.mnu_add_to_calendar);
        runStartedServices();
        assertEquals("Alice Archer (Incoming)|Alice Archer (Outgoing)|", eventTitles());

        // the calls go while the group's menu is open: its items then have no calls to act on
        android.app.AlertDialog menu = showContextMenu(custom.getExpandableListView(), 0, -1);
        resolver.delete(CALLS, null, null);
        idleUntil(() -> custom.adapter.getGroupCount() == 0);
        pick(menu, R.string.mnu_view_stats);
        assertNull(nextActivity());
    }
}
