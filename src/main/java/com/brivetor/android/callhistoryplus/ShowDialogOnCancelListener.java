/*
 * When a dialog is cancelled, shows the AlertDialog given at construction; this.dialog picks the
 * field over the shadowing parameter.
 */
package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ShowDialogOnCancelListener implements android.content.DialogInterface.OnCancelListener {
    private AlertDialog dialog;
    ShowDialogOnCancelListener(AlertDialog dialog) { this.dialog = dialog; }
    public void onCancel(DialogInterface dialog) {
        this.dialog.show();
    }
}
