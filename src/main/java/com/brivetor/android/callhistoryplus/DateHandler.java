/*
 * Turns message codes into updates of ByDateActivity on the handler's looper. Code 1001 forwards
 * arg1 as progress. Code 1002 refreshes the adapter with a loading placeholder. Code 1003
 * refreshes it, shows the no-calls text and sets progress to 100.
 */
package com.brivetor.android.callhistoryplus;

import android.os.Handler;
import android.os.Message;

final class DateHandler extends Handler {
    private ByDateActivity activity = null;

    DateHandler(final ByDateActivity callHistory) {
        super();
        this.activity = callHistory;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Messages with any other code are ignored.
        switch (msg.what) {
            case 1001:
                Globals.updateProgress("ByDateActivity", msg.arg1);
                break;
            case 1002:
                this.activity.adapter.notifyDataSetChanged();
                this.activity.emptyView.setText(R.string.loading);
                break;
            case 1003:
                this.activity.adapter.notifyDataSetChanged();
                this.activity.emptyView.setText(R.string.no_calls);
                Globals.updateProgress("ByDateActivity", 100);
                break;
        }
    }
}
