package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DeleteNumberListener implements DialogInterface.OnClickListener {
	private String number;

	DeleteNumberListener(String number) {
		this.number = number;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Logs a manual delete, then removes the entries for the number given at construction.
		Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 1);
		Globals.deleteCallLogEntries(number);
	}
}
