/*
 * Caches a contact row's badge and title widgets for view recycling.
 */
package com.brivetor.android.callhistoryplus;

import android.widget.QuickContactBadge;
import android.widget.TextView;

final class ContactViewHolder {
    QuickContactBadge picture;
    TextView title;
}
