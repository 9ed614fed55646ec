/*
 * Updates CustomSelectActivity on the thread that created the handler. Message 1002 refreshes the
 * list, shows the loading text and starts the indeterminate progress; 1003 refreshes the list,
 * expands the first group if one exists, shows the no-calls text and stops the progress. Other
 * message codes are ignored.
 */
package com.brivetor.android.callhistoryplus;

import android.os.Handler;
import android.os.Message;

final class CustomSelectHandler extends Handler {
	private CustomSelectActivity activity;

	CustomSelectHandler(CustomSelectActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1002:
				activity.adapter.notifyDataSetChanged();
				activity.emptyView.setText(R.string.loading);
				Globals.setProgressIndeterminate("CustomSelectActivity", true);
				break;

			case 1003:
				activity.adapter.notifyDataSetChanged();
				if (activity.adapter.getGroupCount() > 0) {
					activity.listView.expandGroup(0);
				}
				activity.emptyView.setText(R.string.no_calls);
				Globals.setProgressIndeterminate("CustomSelectActivity", false);
				break;
		}
	}
}
