package com.brivetor.android.callhistoryplus;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a call type group row's icon and title for recycled views.
 */
final class GroupViewHolder {
    ImageView icon;
    TextView title;
}
