/*
 * Dialog button listener that records a manual delete event with the analytics tracker before
 * passing its stored clause to Globals.deleteCallLogEntries.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

/**
 * Deletes every call matching the where clause captured at construction.
 */
final class DeleteListener implements DialogInterface.OnClickListener {
    private String whereClause = "";

    DeleteListener(final String whereClause) {
        this.whereClause = whereClause;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 1);
        Globals.deleteCallLogEntries(this.whereClause);
    }
}
