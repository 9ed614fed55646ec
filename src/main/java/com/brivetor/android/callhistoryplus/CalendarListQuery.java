/*
 * Queries the calendar provider for its list of calendars, sorted by displayName, through one of
 * two content URIs.
 */
package com.brivetor.android.callhistoryplus;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Helper class used to do a query of available calendars.
 */
public final class CalendarListQuery implements BaseColumns {
	private static Uri[] calendarUris = {
		Uri.parse("content://com.android.calendar/calendars"),
		Uri.parse("content://calendar/calendars")
	};
	
	public static final Cursor queryCalendars(ContentResolver cr, String[] projection, String accountQuery, int apiVersion) {
		// apiVersion indexes calendarUris, so only 0 or 1 is valid. accountQuery is passed as the
		// selection, with no selection arguments.
		return cr.query(calendarUris[apiVersion], projection, accountQuery, null, "displayName");
	}
}
