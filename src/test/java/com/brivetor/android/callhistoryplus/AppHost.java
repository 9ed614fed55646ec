/*
 * Shared base for the Robolectric tests. Before each test it resets the static state of Globals
 * and reloads PrefsCache. Tests then seed calls, contacts and calendars through SampleCallLog, set
 * preferences, and drive Home and its tabs with clicks, long-presses and dialog answers. Nearly
 * every helper ends by idling the main looper, so work posted by the app has run before the test
 * asserts. Started services and activity results are not run on their own here: runStartedServices
 * and deliverResult run them by hand, in the order the system would.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import devicestubs.SampleCallLog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the app's host, data put into the stand-ins, and a user's gestures. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * Millisecond spans used as the "ago" argument of call; DAY works out to 24 * 60 * 60,000 =
     * 86,400,000.
     */
    static final long MINUTE = 60 * 1000L;
    static final long DAY = 24 * 60 * MINUTE;
    /**
     * Queried directly by count and eventTitles, so tests check what the app actually stored
     * rather than what it shows.
     */
    static final Uri CALLS = Uri.parse("content://call_log/calls");
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    Application app;
    ContentResolver resolver;

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Globals and PrefsCache keep their state in statics, which would carry from one test into
        // the next; loading, callState, progressTag and the contact cache are reset here, and
        // reload makes PrefsCache read this test's fresh preferences.
        ReflectionHelpers.setStaticField(Globals.class, "loading", false);
        ReflectionHelpers.setStaticField(Globals.class, "callState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(Globals.class, "progressTag", "");
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(Globals.class, "contactCache")).clear();
        PrefsCache.reload();
    }

    /**
     * The returned date is how tests name a call afterwards, as in "date=" + date; for example,
     * ago = MINUTE gives a date of now minus 60,000 ms. The idle lets work the app posts in
     * response run before the next step.
     */
    long call(String number, int type, long duration, long ago) {
        long date = System.currentTimeMillis() - ago;
        SampleCallLog.addCall(resolver, number, type, duration, date, 0);
        idle();
        return date;
    }

    void contact(String name, String number) {
        SampleCallLog.addContact(resolver, name, number);
    }

    /**
     * Returns the new calendar's id, which tests store as a string under select_cal_preference.
     */
    long calendar(String name, int accessLevel) {
        return SampleCallLog.addCalendar(resolver, name, accessLevel);
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Picks the editor method from the value's runtime type: Boolean, Long, Integer, and otherwise
     * String, so any other type fails with ClassCastException. commit writes synchronously, and
     * reload then brings PrefsCache in line with the new value.
     */
    void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
        PrefsCache.reload();
    }

    /**
     * A null selection counts every row. try-with-resources closes the cursor even when an
     * assertion follows.
     */
    int count(Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Titles are read in dtstart order, each followed by '|': two events give "A|B|" and none
     * gives "".
     */
    String eventTitles() {
        StringBuilder titles = new StringBuilder();
        try (Cursor cursor = resolver.query(EVENTS, new String[] { "title" }, null, null, "dtstart")) {
            while (cursor.moveToNext()) {
                titles.append(cursor.getString(0)).append('|');
            }
        }
        return titles.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loading runs off the main looper, so this polls up to 800 times with a 10 ms sleep each
     * (about 8 s plus the idling). A final idle and check fails the test with the message if the
     * condition still does not hold.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * is_first_run is set false first, so Home starts straight into its tabs; setup takes the
     * activity through create, start and resume.
     */
    Home startHome() {
        pref("is_first_run", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        return home;
    }

    /**
     * The cast is unchecked, so a caller that assigns the result to the wrong tab class fails at
     * that assignment with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    <T> T showTab(Home home, int radioId) {
        home.findViewById(radioId).performClick();
        idle();
        return (T) home.getCurrentActivity();
    }

    /** Waits until the tab has loaded its calls, then expands every group. */
    static void expandAll(ExpandableListView list) throws InterruptedException {
        // The empty view showing no_calls is taken as the sign that loading has ended. Group count
        // is read on every pass, so each group of the loaded adapter gets expanded.
        String loaded = list.getContext().getString(R.string.no_calls);
        idleUntil(() -> loaded.equals(((android.widget.TextView) list.getEmptyView()).getText().toString()));
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            list.expandGroup(group);
        }
        idle();
    }

    /** Long-presses a row (child -1: the group header) and returns the context menu it shows. */
    static AlertDialog showContextMenu(ExpandableListView list, int group, int child) {
        // A negative child packs the group alone, which points at the header. setSelection scrolls
        // the row into view, so that getChildAt(flat - first visible) finds its view, and the
        // long-press must report that a menu was shown.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        int flat = list.getFlatListPosition(packed);
        list.setSelection(flat);
        idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition())));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the context menu item with that id. */
    static void contextMenu(ExpandableListView list, int group, int child, int itemId) {
        pick(showContextMenu(list, group, child), itemId);
    }

    /** Picks the item with that id in a context menu that is showing. */
    static void pick(AlertDialog menu, int itemId) {
        // Scans the menu adapter for the first MenuItem with that id and clicks it by position; if
        // none matches, it throws an AssertionError naming the id.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * A null view and id 0 are enough for performItemClick to reach the list's child-click
     * handling for that flat position.
     */
    static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        idle();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE, applied to the alert dialog
     * shown most recently.
     */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Picks an item of Home's options menu. */
    static void menu(Home home, int itemId) {
        ((org.robolectric.shadows.ShadowActivity) org.robolectric.shadow.api.Shadow.extract(home)).clickMenuItem(itemId);
        idle();
    }

    /** Hands a started activity's result back to the tab that asked for it, as the system does. */
    static void deliverResult(Home home, String tab, int requestCode, int resultCode, Intent data) {
        // Calls Activity's dispatchActivityResult by reflection. The tab string routes the result
        // to the embedded activity that started the request, and the argument types must match
        // that method's parameters exactly for the lookup to find it.
        ReflectionHelpers.callInstanceMethod(home, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, tab),
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(android.app.ComponentCaller.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        idle();
    }

    /** Runs the services the app started, as the system would: one instance of each, which handles
     *  each of its intents in turn and then stops. */
    void runStartedServices() throws Exception {
        // Keyed by class name, so each service is created once and reused for all of its intents.
        // getNextStartedService removes each intent as it is taken, and intents queued while
        // handling are picked up in the same loop, which ends only when the queue is empty.
        // onDestroy runs for each service once nothing is left.
        HashMap<String, android.app.IntentService> running = new HashMap<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name)
                        .asSubclass(android.app.IntentService.class), intent).create().get());
            }
            ReflectionHelpers.callInstanceMethod(running.get(name), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        }
        for (android.app.IntentService service : running.values()) {
            service.onDestroy();
        }
        idle();
    }

    /** The text that the latest notification's own view shows. */
    String notificationText() {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so R.id.text
        // can be read; get(0) throws IndexOutOfBoundsException when nothing has been posted.
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        View view = notification.contentView.apply(app, new android.widget.FrameLayout(app));
        return ((android.widget.TextView) view.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Takes the next recorded activity intent off the queue, or null when none is left, so each
     * call sees a newer start.
     */
    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
