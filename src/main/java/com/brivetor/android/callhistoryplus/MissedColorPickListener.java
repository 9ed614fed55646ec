package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class MissedColorPickListener implements DialogInterface.OnClickListener {
    private Preferences preferences;
    private int index;
    MissedColorPickListener(Preferences preferences, int index) {
        this.preferences = preferences;
        this.index = index;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // The chooser closes before the color picker opens, so only one dialog is left; index
        // passes through unchanged.
        dialog.dismiss();
        new ColorPickerDialog(preferences, preferences, index).show();
    }
}
