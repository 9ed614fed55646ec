package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class MissedColorPickListener implements DialogInterface.OnClickListener {
    private Preferences preferences;
    private int color;
    MissedColorPickListener(Preferences preferences, int color) {
        this.preferences = preferences;
        this.color = color;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // The chooser closes before the color picker opens, so only one dialog is left; color
        // passes through unchanged.
        dialog.dismiss();
        new ColorPickerDialog(preferences, preferences, color).show();
    }
}
