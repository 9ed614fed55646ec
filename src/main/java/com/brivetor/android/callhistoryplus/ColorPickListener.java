package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class ColorPickListener implements DialogInterface.OnClickListener {
    private Preferences preferences;
    private int index;
    ColorPickListener(Preferences preferences, int index) {
        this.preferences = preferences;
        this.index = index;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // Dismiss before showing the picker so the two dialogs never stack; index is forwarded as
        // given.
        dialog.dismiss();
        new ColorPickerDialog(preferences, preferences, index).show();
    }
}
