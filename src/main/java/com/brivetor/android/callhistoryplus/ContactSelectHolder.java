/*
 * Caches one contact row's picture, title and check box for rebinding.
 */
package com.brivetor.android.callhistoryplus;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class ContactSelectHolder {
	ImageView picture;
	TextView title;
	CheckBox checkBox;
}
