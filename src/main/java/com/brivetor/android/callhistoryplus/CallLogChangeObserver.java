package com.brivetor.android.callhistoryplus;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Passes call log changes to its cache. It refreshes at once while the cache has observers, and
 * otherwise defers the reload to the next read.
 */
final class CallLogChangeObserver extends ContentObserver {
	private CallLogCache owner;

	CallLogChangeObserver(CallLogCache owner, Handler handler) {
		super(handler);
		this.owner = owner;
	}

	@Override
	public final void onChange(boolean selfChange) {
		if (owner.countObservers() != 0) {
			// refresh the cache once if the cache is being watched
			owner.refresh();
		}
		else {
			// if the cache is not being watched, then just mark it as dirty so it can be refreshed later when it is read
			owner.dirty = true;
		}
	}
}
