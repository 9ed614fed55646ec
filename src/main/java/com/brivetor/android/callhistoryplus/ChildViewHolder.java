/*
 * Caches a call date row's five widgets so recycled rows skip repeated view lookups.
 */
package com.brivetor.android.callhistoryplus;

import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

final class ChildViewHolder {
    QuickContactBadge picture;
    TextView title;
    TextView description;
    TextView date;
    ImageView icon;
}
