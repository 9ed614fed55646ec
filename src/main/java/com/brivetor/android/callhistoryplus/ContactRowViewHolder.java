/*
 * Holds one contact row's badge, title, icon, subtitle and detail views for reuse when the row is
 * recycled.
 */
package com.brivetor.android.callhistoryplus;

import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

final class ContactRowViewHolder {
    QuickContactBadge photo = null;
    TextView title = null;
    ImageView icon = null;
    TextView subtitle = null;
    TextView detail = null;
}
