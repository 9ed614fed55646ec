/*
 * On any dialog button, opens the address held in the app_website string resource by starting a
 * view intent from Home.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class WebsiteClickListener implements DialogInterface.OnClickListener {
    private Home home;
    WebsiteClickListener(Home home) { this.home = home; }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // The string is parsed into a Uri, and the system picks the app that handles it, such as a
        // browser.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(home.getString(R.string.app_website)));
        home.startActivity(i);
    }
}
