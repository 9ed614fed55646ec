/*
 * Exercises the Preferences screen and the contact picker it opens, checking what each choice
 * writes to the default shared preferences and what PrefsCache reports afterwards. open marks the
 * first run as done, builds the screen and runs pending looper work. click turns a preference key
 * into a list position, so a real item click reaches the preference. touch sends single motion
 * events to the colour wheel. Calendars and contacts seeded through the host helpers decide which
 * entries and summaries the screen offers.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends AppHost {
    ActivityController<Preferences> open() {
        // Marks the first run as done before the screen is built.
        pref("is_first_run", false);
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
        // Runs work posted during setup before the caller inspects the screen.
        idle();
        return controller;
    }

    /**
     * A Preference is not a view, so the click goes to the list row whose adapter item is that
     * same preference object, found by identity in the flattened root adapter. An unknown key
     * fails the test instead of silently clicking nothing.
     */
    static void click(Preferences screen, String key) {
        Preference preference = screen.findPreference(key);
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                screen.getListView().performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    static void touch(android.view.View view, int action, float x, float y) {
        // Down time and event time are the same instant, and a metaState of 0 means no modifier
        // keys are held.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    int storedColor(String key) {
        // Returns 0 when the key is unset.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, 0);
    }

    @Test
    public void clickActionAndColoursAreStoredAndUsed() {
        ActivityController<Preferences> controller = open();
        Preferences screen = controller.get();
        click(screen, "call_click_preference");
        // Picks the third entry of the click-action list, after which the summary must become the
        // call label.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(app.getString(R.string.mnu_call), screen.findPreference("call_click_preference").getSummary());

        click(screen, "missed_color_preference");
        // Confirming the first dialog opens the colour picker itself.
        answer(DialogInterface.BUTTON_POSITIVE);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        android.view.View wheel = picker.findViewById(android.R.id.content);
        wheel = ((android.view.ViewGroup) wheel).getChildAt(0);
        // A touch at (190, 100) is expected to leave the picker open, while one at (100, 100)
        // picks 0xFFFF0000, closes the picker and stores that value.
        touch(wheel, MotionEvent.ACTION_DOWN, 190, 100);
        touch(wheel, MotionEvent.ACTION_UP, 190, 100);
        assertTrue(picker.isShowing());
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
        touch(wheel, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(picker.isShowing());
        assertEquals(0xFFFF0000, storedColor("missed_color_preference"));
        ColorPickerView ring = new ColorPickerView(app);
        ring.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 200,
                android.graphics.Bitmap.Config.ARGB_8888)));
        touch(ring, MotionEvent.ACTION_DOWN, 190, 100);

        // The cache is checked after pause and stop: the click action is the call label, index 2
        // holds the picked missed colour and index 0 still its default.
        controller.pause().stop();
        assertEquals(R.string.mnu_call, PrefsCache.getClickAction());
        assertEquals(0xFFFF0000, PrefsCache.getColor(2));
        assertEquals(Globals.callTypeColors[0], PrefsCache.getColor(0));

        controller.start().resume();
        // Reset must put the missed colour back to its default and confirm with the done toast.
        click(screen, "reset_colors_preference");
        assertEquals(Globals.callTypeColors[2], storedColor("missed_color_preference"));
        assertEquals(app.getString(R.string.done), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarChoiceListsTheWritableSelectedCalendars() {
        // Of three calendars only two are expected as entries, leaving out the one created with
        // 200; the gmail calendar is listed first and preselected, and it also becomes the
        // summary.
        calendar("work@example.com", 700);
        long gmail = calendar("me@gmail.com", 500);
        calendar("holidays@example.com", 200);
        ListPreference calendars = (ListPreference) open().get().findPreference("select_cal_preference");
        assertTrue(calendars.isEnabled());
        assertArrayEquals(new CharSequence[] { "me@gmail.com", "work@example.com" }, calendars.getEntries());
        assertEquals(String.valueOf(gmail), calendars.getValue());
        assertEquals("me@gmail.com", calendars.getSummary());
    }

    @Test
    public void withoutCalendarsAutoSaveIsSwitchedOff() {
        // Auto-save starts switched on; with no calendar present the screen must turn it off and
        // disable the calendar choice.
        pref("do_auto_save_preference", true);
        Preferences screen = open().get();
        assertFalse(screen.findPreference("select_cal_preference").isEnabled());
        assertEquals(app.getString(R.string.prefsummary_no_calendar_found),
                screen.findPreference("select_cal_preference").getSummary());
        // The default passed here is true, so reading false proves that false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("do_auto_save_preference", true));
    }

    @Test
    public void contactSelectionStoresTheCheckedLookupKeys() {
        contact("Alice Archer", "2125550101");
        contact("Bob Baker", "4155550102");
        contact("Carol Cole", "3125550103");
        calendar("me@example.com", 700);
        pref("do_auto_save_preference", true);
        pref("do_restrict_save_preference", true);
        ActivityController<Preferences> preferences = open();
        // Opens the contact picker, which receives the preference key as an extra.
        click(preferences.get(), "save_contact_list");
        Intent intent = nextActivity();
        assertEquals("save_contact_list", intent.getStringExtra("key"));
        ActivityController<ContactSelectPreferenceScreen> controller =
                Robolectric.buildActivity(ContactSelectPreferenceScreen.class, intent).setup();
        ListView list = controller.get().getListView();
        idle();
        assertEquals(3, list.getCount());
        // Row 0 is clicked twice and ends unchecked, so rows 2 and 1 stay checked. The stored
        // value joins, with a semicolon, the lookup keys of the two contacts other than
        // 2125550101.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The selection is expected to be written by the time the picker is destroyed.
        controller.pause().stop().destroy();
        assertEquals("lookup-3125550103;lookup-4155550102",
                PreferenceManager.getDefaultSharedPreferences(app).getString("save_contact_list", null));
        // Restarting the Preferences screen must refresh the summary to the selected count.
        preferences.pause().stop().start();
        assertEquals("2 contacts selected", preferences.get().findPreference("save_contact_list").getSummary());
    }
}
