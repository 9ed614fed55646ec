/*
 * On any dialog button, starts the feedback email from the Home activity, passing null for both
 * remaining arguments.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class HomeActionListener implements android.content.DialogInterface.OnClickListener {
    private Home home;
    HomeActionListener(Home home) { this.home = home; }

    public void onClick(DialogInterface dialog, int which) {
        Globals.sendFeedbackEmail(home, null, null);
    }
}
