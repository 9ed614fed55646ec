/*
 * Initializing the interface runs initialize(), which parses two calendar content URIs into a
 * local variable and returns true for ready.
 */
package com.brivetor.android.callhistoryplus;

import android.net.Uri;

/**
 * Interface defining the calendar content URIs.
 */
public interface CalendarUris {
	public static final boolean ready = initialize();

	public static boolean initialize() {
		Uri calendarUri = Uri.parse("content://com.android.calendar");
		calendarUri = Uri.parse("content://calendar");
		return true;
	}
}
