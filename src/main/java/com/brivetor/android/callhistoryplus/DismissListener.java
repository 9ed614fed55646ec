/*
 * Dialog button listener whose only action is dismissing the clicked dialog.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
