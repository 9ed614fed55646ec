/*
 * Dialog click handler that queues a calendar write for the call ids from Globals.getCallIds().
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class ApplyListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Globals.queueCalendarWrite(Globals.getCallIds());
	}
}
