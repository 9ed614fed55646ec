/*
 * Caches the call log in a map from call date to CallEntry, filled from one cursor sorted newest
 * first. The constructor registers a CallLogChangeObserver on that cursor and marks the cache
 * dirty, so the first getCall or getCallIds runs refresh. refresh requeries, reloads only if the
 * row count or newest or oldest date changed, then notifies observers. close releases the observer
 * and cursor, and finalize calls it if the cursor is still open.
 */
package com.brivetor.android.callhistoryplus;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import java.util.HashMap;
import java.util.Observable;
import java.util.Set;

/**
 * Keeps the call log in memory, keyed by call date, and notifies observers
 * when the call log changes.
 * 
 */
public final class CallLogCache extends Observable {

	/**
	 * Column order is date, number, type, duration; loadCalls and refresh read them by index 0 to
	 * 3.
	 */
	private Cursor cursor;

	public CallLogCache(ContentResolver resolver) {
		cursor = resolver.query(
				android.provider.CallLog.Calls.CONTENT_URI,
				new String[] {
						android.provider.CallLog.Calls.DATE,
						android.provider.CallLog.Calls.NUMBER,
						android.provider.CallLog.Calls.TYPE,
						android.provider.CallLog.Calls.DURATION
				},
				null,
				null,
				android.provider.CallLog.Calls.DATE + " DESC");

		// Field initializers run before this body, so registered is false and observe is true, and
		// the branch below always registers the observer and sets dirty.
		boolean observe = true;
		if (observe != registered) {
			registered = observe;
			if (!registered) {
				cursor.unregisterContentObserver(observer);
				observer = null;
			}
			else {
				if (handler == null) {
					handler = new Handler();
				}
				if (observer == null) {
					observer = new CallLogChangeObserver(this, handler);
				}
				cursor.registerContentObserver(observer);
				dirty = true;
			}
		}
	}

	private Handler handler = null;
	private ContentObserver observer;
	private boolean registered = false;
	private HashMap calls = null;
	boolean dirty = false;
	private int count = 0;
	private long newestDate = 0;
	private long oldestDate = 0;

	private synchronized void loadCalls() {
		if (cursor.moveToFirst()) {
			int initialSize = (calls != null) ? calls.size() : 0;
			calls = new HashMap(initialSize);
			do {
				CallEntry call = new CallEntry();
				call.date = cursor.getLong(0);
				call.number = cursor.getString(1);
				call.type = cursor.getInt(2);
				call.duration = cursor.getLong(3);
				// Keys are boxed Long dates, so getCall must be given a Long; two rows with the
				// same date keep only the later one read.
				calls.put(call.date, call);
			} while (cursor.moveToNext());
		}
		else if (calls != null) {
			// the call log is empty now, so drop the calls loaded before
			calls.clear();
		}
	}

	public synchronized CallEntry getCall(Long callId) {
		if (dirty) {
			refresh();
		}
		// calls stays null until the first non-empty load
		return (calls == null) ? null : (CallEntry) calls.get(callId);
	}

	public void refresh() {
		dirty = false;
		cursor.requery();
		int count = cursor.getCount();
		// Rows are sorted by date descending, so the last row is the oldest; an empty log gives 0
		// for both dates.
		long oldestDate = cursor.moveToLast() ? cursor.getLong(0) : 0;
		long newestDate = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		// A change that keeps the count and both end dates the same neither reloads the map nor
		// notifies observers.
		if ((count != this.count) || (newestDate != this.newestDate)
				|| (oldestDate != this.oldestDate)) {
			this.count = count;
			this.newestDate = newestDate;
			this.oldestDate = oldestDate;
			loadCalls();
			setChanged();
			notifyObservers();
		}
	}

	public synchronized Long[] getCallIds() {
		if (dirty) {
			refresh();
		}
		Long[] entries;
		if (calls != null) {
			Set keys = calls.keySet();
			entries = (Long[]) keys.toArray(new Long[keys.size()]);
		}
		else {
			entries = new Long[] {};
		}
		return entries;
	}

	public long getNewestDate() {
		if (newestDate == 0) {
			refresh();
		}
		return newestDate;
	}

	public long getOldestDate() {
		if (oldestDate == 0) {
			refresh();
		}
		return oldestDate;
	}

	public synchronized void close() {
		if (observer != null) {
			cursor.unregisterContentObserver(observer);
			observer = null;
		}
		cursor.close();
		cursor = null;
	}

	@Override
	protected void finalize() throws Throwable {
		if (cursor != null) {
			close();
		}
		super.finalize();
	}
}
