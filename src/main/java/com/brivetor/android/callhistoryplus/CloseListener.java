/*
 * Dialog button listener that only dismisses the dialog it was clicked in.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class CloseListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
