/*
 * Finishes the Preferences activity on any dialog button. The dialog itself is not dismissed here.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class FinishActivityListener implements android.content.DialogInterface.OnClickListener {
    private Preferences preferences;
    FinishActivityListener(Preferences preferences) { this.preferences = preferences; }
    public void onClick(DialogInterface dialog, int which) {
        preferences.finish();
    }
}
