/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DismissDialogListener4 implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
