package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DeleteNumberListener implements DialogInterface.OnClickListener {
	private String whereClause;

	DeleteNumberListener(String whereClause) {
		this.whereClause = whereClause;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Logs a manual delete, then removes the entries matching the where clause given at
		// construction.
		Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 1);
		Globals.deleteCallLogEntries(whereClause);
	}
}
