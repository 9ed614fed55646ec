/*
 * Caches a call row's views so getChildView can rebind a recycled row.
 */
package com.brivetor.android.callhistoryplus;

import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

final class DetailedChildHolder {
	ImageView callTypeIcon;
	TextView date;
	TextView description;
	TextView name;
	QuickContactBadge photo;
}
