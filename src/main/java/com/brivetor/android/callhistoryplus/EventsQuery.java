/*
 * Queries calendar events through one of two content URIs, chosen by an index.
 */
package com.brivetor.android.callhistoryplus;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Helper class used to query calendar events.
 */
public final class EventsQuery implements BaseColumns {
	public static final Uri[] eventUris = {
		Uri.parse("content://com.android.calendar/events"),
		Uri.parse("content://calendar/events")		
	};

	public static final Cursor queryEvents(ContentResolver cr, String[] projection, String accountQuery, int apiVersion) {
		// apiVersion indexes eventUris, so only 0 or 1 is valid. accountQuery is the selection,
		// with no selection arguments.
		return cr.query(eventUris[apiVersion], projection, accountQuery, null, "");
	}
}
