package com.brivetor.android.callhistoryplus;

import android.os.Handler;
import android.os.Message;

/**
 * An event queue for CallDetailsDialog.
 */
final class CallDetailsHandler extends Handler {
	// The call details dialog instance
	private CallDetailsDialog dialog;

	/**
	 * Create an event handler for the specified dialog.
	 */
	CallDetailsHandler(CallDetailsDialog dialog) {
		// The no-argument Handler binds to the creating thread's looper, so it must be created on
		// the UI thread to touch numberView.
		super();
		this.dialog = dialog;
	}

	// Event handler
	@Override
	public final void handleMessage(Message message) {
		// what 1 carries the text in obj and 2 carries a string resource id in arg1. Other codes
		// are ignored.
		switch(message.what) {
			case 1: // Text passed as a string
				dialog.numberView.setText((String)message.obj);
				break;
			case 2: // Text passed as a string resource id
				dialog.numberView.setText(dialog.getString(message.arg1));
				break;
		}
	}
}
