package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class ColorPickListener implements DialogInterface.OnClickListener {
    private Preferences preferences;
    private int color;
    ColorPickListener(Preferences preferences, int color) {
        this.preferences = preferences;
        this.color = color;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // Dismiss before showing the picker so the two dialogs never stack; color is forwarded as
        // given.
        dialog.dismiss();
        new ColorPickerDialog(preferences, preferences, color).show();
    }
}
