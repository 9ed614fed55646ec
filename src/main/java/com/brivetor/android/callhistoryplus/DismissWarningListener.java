/*
 * Handles any button of a dialog by dismissing that same dialog, without further action.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DismissWarningListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
