/*
 * Dialog click handler that deletes call log entries, passing a null where clause.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class ClearCallLogListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Globals.deleteCallLogEntries(null);
	}
}
