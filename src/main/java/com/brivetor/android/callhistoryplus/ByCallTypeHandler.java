/*
 * Turns three message codes from the call type screen into work on the handler's thread, and
 * ignores any other code. 1002 refreshes the list, shows the loading text and starts the
 * indeterminate progress indicator. 1003 refreshes the list, shows the no-calls text and stops the
 * indicator. 1004 marks unseen missed calls as seen in the call log, then clears the global
 * loading flag. The handler reads the activity's adapter and empty view directly.
 */
package com.brivetor.android.callhistoryplus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;

final class ByCallTypeHandler extends Handler {
    private ByCallTypeActivity activity;
    ByCallTypeHandler(ByCallTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1002:
                activity.adapter.notifyDataSetChanged();
                activity.emptyView.setText(R.string.loading);
                Globals.setProgressIndeterminate("ByCallTypeActivity", true);
                break;
            case 1003:
                activity.adapter.notifyDataSetChanged();
                activity.emptyView.setText(R.string.no_calls);
                Globals.setProgressIndeterminate("ByCallTypeActivity", false);
                break;
            case 1004:
                final StringBuilder query = new StringBuilder();
                // The selection is type = missed AND new = 1. Only missed calls still flagged new
                // get new = 0, so other call types and already-seen missed calls are left alone.
                query.append(CallLog.Calls.TYPE).append('=').append(CallLog.Calls.MISSED_TYPE)
                        .append(" AND ").append(CallLog.Calls.NEW).append('=').append('1');
                final ContentResolver contentResolver = activity.getContentResolver();
                final ContentValues values = new ContentValues(1);
                values.put(CallLog.Calls.NEW, "0");
                contentResolver.update(CallLog.Calls.CONTENT_URI, values,
                        query.toString(), null);
                // The update runs synchronously on this thread, so loading is flagged off only
                // after the call log has been changed.
                Globals.setLoading(false);
                break;
        }
    }
}
