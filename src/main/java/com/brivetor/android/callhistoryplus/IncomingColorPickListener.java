/*
 * Replaces the current dialog with a color picker. The Preferences activity is given as both
 * picker arguments, and the stored color is passed through unchanged.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class IncomingColorPickListener implements DialogInterface.OnClickListener {
    private Preferences preferences;
    private int color;
    IncomingColorPickListener(Preferences preferences, int color) {
        this.preferences = preferences;
        this.color = color;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first keeps the old dialog from staying open under the picker.
        dialog.dismiss();
        new ColorPickerDialog(preferences, preferences, color).show();
    }
}
