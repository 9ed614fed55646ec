/*
 * When a dialog is cancelled, for example with the back key, the Preferences activity is finished
 * as well.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class PreferencesCancelListener implements android.content.DialogInterface.OnCancelListener {
    private Preferences preferences;
    PreferencesCancelListener(Preferences preferences) { this.preferences = preferences; }
    public void onCancel(DialogInterface dialog) {
        preferences.finish();
    }
}
