/*
 * Keeps static copies of the calendar choice, the click action and three per call type colors,
 * read from the default shared preferences, with -1 marking a value not yet loaded. getCalendar
 * and getClickAction store what they read on first use. getColor does not store what it reads, so
 * it reads preferences on each call until reload fills the colors array. reload overwrites every
 * cached value at once.
 */
package com.brivetor.android.callhistoryplus;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PrefsCache {
    private static int calendarSelection = -1;
    private static int clickAction = -1;
    private static int[] colors = {-1, -1, -1};

    static int getCalendar() {
        // The preference is stored as a string and parsed. A missing key parses the default "-1",
        // which leaves the marker set, so the read repeats on the next call. A non-numeric string
        // throws NumberFormatException.
        if(calendarSelection == -1) {
            calendarSelection =
                    Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Globals.instance)
                            .getString("select_cal_preference", "-1"));
        }
        return calendarSelection;
    }
    static int getColor(int calltype) {
        int result = colors[calltype];
        if(result == -1) {
            String key;
            // Type 0 maps to the outgoing key, 1 to the incoming key, and any other value to the
            // missed key. The fallback color is Globals.callTypeColors for that same index.
            if(calltype == 0) {
                key = "outgoing_color_preference";
            } else if(calltype == 1) {
                key = "incoming_color_preference";
            } else {
                key = "missed_color_preference";
            }
            result = PreferenceManager.getDefaultSharedPreferences(Globals.instance)
                    .getInt(key, Globals.callTypeColors[calltype]);
        }
        return result;
    }
    static int getClickAction() {
        if(clickAction == -1) {
            clickAction =
                    Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Globals.instance)
                            .getString("call_click_preference", "-1"));
        }
        return clickAction;
    }
    /**
     * Unlike the getters, this overwrites every cached value, so a changed preference takes effect
     * immediately.
     */
    static void reload() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Globals.instance);
        calendarSelection = Integer.parseInt(prefs.getString("select_cal_preference", "-1"));
        clickAction = Integer.parseInt(prefs.getString("call_click_preference", "-1"));
        colors[0] = prefs.getInt("outgoing_color_preference",
                Globals.callTypeColors[0]);
        colors[1] = prefs.getInt("incoming_color_preference",
                Globals.callTypeColors[1]);
        colors[2] = prefs.getInt("missed_color_preference",
                Globals.callTypeColors[2]);
    }
}
