/*
 * On any button click, shows the stored AlertDialog. this.dialog is needed because the parameter
 * shadows the field.
 */
package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ShowDialogListener implements android.content.DialogInterface.OnClickListener {
    private AlertDialog dialog;
    ShowDialogListener(AlertDialog dialog) { this.dialog = dialog; }
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.show();
    }
}
