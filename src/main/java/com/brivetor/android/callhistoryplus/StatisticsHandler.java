/*
 * Applies statistics loader messages to the StatisticsActivity on the handler's thread, and
 * ignores any other code. 1001 sets the window progress. 1004 fills the summary rows and bars once
 * loading ends. 1005 switches to the mode given in arg1.
 */
package com.brivetor.android.callhistoryplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

final class StatisticsHandler extends Handler {
    private StatisticsActivity activity;
    StatisticsHandler(StatisticsActivity activity) { this.activity = activity; }


    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                // arg1 is scaled by 100, so 0 to 100 maps onto the window's 0 to 10000 progress
                // range; for example, 25 becomes 2500.
                activity.setProgress(msg.arg1 * 100);
                break;
            case 1004:
                // The summary row for index 3 is updated for every page type. Rows 0 to 2 and
                // their titles are updated only for page types other than 1, 2 and 3.
                activity.updateSummaryRow(3);
                if (activity.pageType != 1
                        && activity.pageType != 2
                        && activity.pageType != 3) {
                    activity.updateSummaryRow(0);
                    activity.updateSummaryRow(1);
                    activity.updateSummaryRow(2);

                    // show the per call type summary rows
                    ((TextView) activity.findViewById(R.id.outgoing_title)).setText(Globals.callTypeGroupTitles[0]);
                    ((TextView) activity.findViewById(R.id.incoming_title)).setText(Globals.callTypeGroupTitles[1]);
                    ((TextView) activity.findViewById(R.id.missed_title)).setText(Globals.callTypeGroupTitles[2]);
                    activity.findViewById(R.id.outgoing_row).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.incoming_row).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.missed_row).setVisibility(View.VISIBLE);
                }
                // Page type 5 gets no bars.
                if (activity.pageType != 5) activity.buildBars();
                // The full progress value marks loading as done.
                activity.setProgress(Window.PROGRESS_END);
                break;
            case 1005:
                activity.selectMode(msg.arg1);
                break;
        }
    }
}
