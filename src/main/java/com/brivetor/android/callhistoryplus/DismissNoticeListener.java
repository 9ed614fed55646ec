/*
 * Dialog click handler that just dismisses the dialog, whichever button was pressed.
 */
package com.brivetor.android.callhistoryplus;

import android.content.DialogInterface;

final class DismissNoticeListener implements android.content.DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
}
