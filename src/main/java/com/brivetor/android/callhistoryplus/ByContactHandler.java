/*
 * Applies progress and list updates from the contact screen's loader, and ignores any other code.
 * 1001 reports arg1 as progress. 1002 does the same and refreshes the list. 1003 refreshes the
 * list and shows the loading-contacts text. 1004 refreshes the list, shows the no-calls text and
 * reports full progress.
 */
package com.brivetor.android.callhistoryplus;

import android.os.Handler;
import android.os.Message;

final class ByContactHandler extends Handler {
    private ByContactActivity activity;
    ByContactHandler(ByContactActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                Globals.updateProgress("ByContactActivity", msg.arg1);
                break;
            case 1002:
                Globals.updateProgress("ByContactActivity", msg.arg1);
                activity.adapter.notifyDataSetChanged();
                break;
            case 1003:
                activity.adapter.notifyDataSetChanged();
                activity.emptyView.setText(R.string.loading_contacts);
                break;
            case 1004:
                activity.adapter.notifyDataSetChanged();
                activity.emptyView.setText(R.string.no_calls);
                // The loader's own arg1 is not used here; 100 is passed as the finished value.
                Globals.updateProgress("ByContactActivity", 100);
                break;
        }
    }
}
