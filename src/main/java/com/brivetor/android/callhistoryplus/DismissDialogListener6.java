/*
 * Button handler that closes the dialog whose button was pressed, doing nothing else.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DismissDialogListener6 implements android.content.DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
