package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DeleteEntryListener implements DialogInterface.OnClickListener {
    private String whereClause;
    DeleteEntryListener(String whereClause) { this.whereClause = whereClause; }
    public void onClick(DialogInterface dialog, int which) {
        // The delete is logged to analytics before the entries matching whereClause are removed.
        Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 1);
        Globals.deleteCallLogEntries(whereClause);
    }
}
