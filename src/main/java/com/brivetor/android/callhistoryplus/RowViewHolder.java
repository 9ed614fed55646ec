package com.brivetor.android.callhistoryplus;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's title, icon and description widgets for view recycling.
 */
final class RowViewHolder {
    TextView title;
    ImageView icon;
    TextView description;
}
