/*
 * Drives the Home activity through Robolectric: the first-run hand-off to Preferences and its
 * welcome dialogs, the radio buttons that switch the four tabs, and the options-menu actions for
 * saving, deleting, the About box and opening preferences. Each test builds Home itself and seeds
 * call-log rows, calendars and preferences through the shared host helpers. It then answers
 * dialogs and inspects the next started activity or service. Calls and deletions go through the
 * provider that HostGlobals registers, which is how the failing-delete test can reach that
 * provider's database directly.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog.Calls;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppHost {
    @Test
    public void firstRunOpensPreferencesWithWelcomeDialogsOnce() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // On a fresh install Home is expected to launch Preferences instead of staying on its
        // tabs, so the first started activity must name that class.
        Intent preferences = nextActivity();
        assertEquals(Preferences.class.getName(), preferences.getComponent().getClassName());
        Preferences screen = Robolectric.buildActivity(Preferences.class, preferences).setup().get();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.welcome_text), org.robolectric.Shadows.shadowOf(privacy).getMessage());
        // Declining the privacy text must lead to a second dialog carrying the cancel text, not
        // close the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.welcome_cancel_text),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The neutral answer on that second dialog is expected to finish Preferences.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());

        // A second Home start must open no Preferences screen, so the dialogs above are expected
        // to have ended the first-run state.
        Robolectric.buildActivity(Home.class).setup();
        assertNull(nextActivity());
        assertEquals(4, home.getTabHost().getTabWidget().getTabCount());
    }

    @Test
    public void radioGroupSwitchesTheFourTabs() {
        // Marks the first run as done so Home opens straight onto its tabs.
        pref("is_first_run", false);
        org.robolectric.android.controller.ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        RadioGroup tabs = (RadioGroup) home.findViewById(R.id.tabs_replace);
        // The call-type tab is the one shown first.
        assertTrue(home.getCurrentActivity() instanceof ByCallTypeActivity);
        showTab(home, R.id.date_select);
        assertTrue(home.getCurrentActivity() instanceof ByDateActivity);
        showTab(home, R.id.custom_select);
        assertTrue(home.getCurrentActivity() instanceof CustomSelectActivity);
        showTab(home, R.id.contact_select);
        assertTrue(home.getCurrentActivity() instanceof ByContactActivity);
        // Switching tabs also moves the progress tag to the shown tab's name.
        assertEquals("ByContactActivity", Globals.getProgressTag());
        // A pause and resume cycle is expected to bring back the call-type tab.
        controller.pause().resume();
        assertTrue(home.getCurrentActivity() instanceof ByCallTypeActivity);
        // Changing the tab by tag must check the matching radio button, so the link between radio
        // group and tab host works both ways.
        home.getTabHost().setCurrentTabByTag("ByDateActivity");
        idle();
        assertEquals(R.id.date_select, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void saveAllAndDeleteAllAfterConfirmation() throws Exception {
        call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        call("4155550102", Calls.MISSED_TYPE, 0, 2 * DAY);
        pref("select_cal_preference", String.valueOf(calendar("me@example.com", 700)));
        Home home = startHome();
        menu(home, R.id.save_all);
        // Cancelling the confirmation must start no save service.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(org.robolectric.Shadows.shadowOf(app).peekNextStartedService());
        menu(home, R.id.save_all);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Saving runs in a started service, so it is executed here before the calendar events are
        // counted; each of the two seeded calls becomes one event.
        runStartedServices();
        assertEquals(2, count(EVENTS, null));

        ByDateActivity dates = showTab(home, R.id.date_select);
        // Waits until the date tab has loaded rows, so the delete has data to clear and the tabs
        // have something to refresh.
        idleUntil(() -> dates.adapter.getGroupCount() > 0);
        menu(home, R.id.clear_all);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(CALLS, null));
        String noCalls = app.getString(R.string.no_calls);
        // After the delete every tab must show the no-calls empty text and have no child row in
        // any group.
        for (int tab : new int[] { R.id.date_select, R.id.type_select, R.id.contact_select, R.id.custom_select }) {
            android.app.ExpandableListActivity shown = showTab(home, tab);
            idleUntil(() -> noCalls.equals(((TextView) shown.findViewById(android.R.id.empty)).getText().toString()));
            android.widget.ExpandableListAdapter lists = shown.getExpandableListAdapter();
            for (int group = 0; group < lists.getGroupCount(); group++) {
                assertEquals(0, lists.getChildrenCount(group));
            }
        }
    }

    @Test
    public void deleteAllThatFailsSaysSoAndReportsTheError() {
        Home home = startHome();
        // Dropping the calls table inside the provider's database makes the delete fail.
        SQLiteDatabase db = ReflectionHelpers.getField(HostGlobals.provider, "db");
        db.execSQL("DROP TABLE calls");
        menu(home, R.id.clear_all);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.remove_failure), ShadowToast.getTextOfLatestToast());
        // The failure is also expected to open a send-to error report whose text holds a message
        // line, with FLAG_ACTIVITY_NEW_TASK set.
        Intent report = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertEquals("Call History Report", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Message: "));
        assertNotEquals(0, report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aboutShowsVersionFeedbackAndHelp() {
        Home home = startHome();
        menu(home, R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The About title carries the app version.
        assertEquals("Call History (v1.0)", org.robolectric.Shadows.shadowOf(about).getTitle());
        // The negative button is expected to open the feedback mail, and the neutral button the
        // website link.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Call History Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App Version: 1.0\n"));
        menu(home, R.id.about);
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.app_website), nextActivity().getDataString());
        menu(home, R.id.preferences);
        assertEquals(Preferences.class.getName(), nextActivity().getComponent().getClassName());
    }
}
