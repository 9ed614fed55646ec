package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DeleteEntryListener implements DialogInterface.OnClickListener {
    private String number;
    DeleteEntryListener(String number) { this.number = number; }
    public void onClick(DialogInterface dialog, int which) {
        // The delete is logged to analytics before the entries for number are removed.
        Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 1);
        Globals.deleteCallLogEntries(number);
    }
}
