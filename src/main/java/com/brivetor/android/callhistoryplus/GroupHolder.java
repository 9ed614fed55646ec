/*
 * Caches the group row's title and count views for rebinding.
 */
package com.brivetor.android.callhistoryplus;

import android.widget.TextView;

final class GroupHolder {
	TextView count;
	TextView title;
}
