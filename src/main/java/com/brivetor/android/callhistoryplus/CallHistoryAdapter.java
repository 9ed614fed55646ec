/*
 * Feeds an expandable list with one group per call type and one child per call date, reading the
 * dates from the activity's callDates array indexed by type. Each child row looks up a CallEntry
 * for its date through Globals. The row then shows one of three things: the contact's name and
 * photo, the raw number with a create-contact icon, or a fixed label for voicemail and the special
 * number values. The collapsed flag, set through setCollapsed, hides every child and the counts in
 * the group titles at once. Titles are built in the activity's shared typeQuery buffer.
 */
package com.brivetor.android.callhistoryplus;

import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

final class CallHistoryAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    private ByCallTypeActivity activity;
    /**
     * Starts true, so until setCollapsed(false) is called every group reports zero children and a
     * title with empty parentheses.
     */
    private boolean collapsed = true;

    public CallHistoryAdapter(ByCallTypeActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Clears and reuses the activity's typeQuery builder rather than allocating one. With
     * collapsed false and 5 dates for a type, the title reads that type's group title followed by
     * " (5)". A null array gives " (0)", and collapsed gives " ()".
     */
    public final String getGroupTitle(int calltype) {
        activity.typeQuery.setLength(0);
        return activity.typeQuery.append(Globals.callTypeGroupTitles[calltype])
                .append(" (")
                .append(collapsed ? "" : (activity.callDates[calltype] == null)
                        ? "0" : String.valueOf(activity.callDates[calltype].length))
                .append(')').toString();
    }
    
    /**
     * Only stores the flag; the list redraws when the adapter is next notified of a change.
     */
    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    public final Object getChild(int groupPosition, int childPosition) {
        // A null date array for the group yields null; otherwise the long date is boxed into a
        // Long.
        return activity.callDates[groupPosition] == null
                ? null
                        : activity.callDates[groupPosition][childPosition];
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and shift when the dates change, which matches hasStableIds
        // returning false.
        return childPosition;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    public final int getChildrenCount(int groupPosition) {
        // Collapsed is checked first, so even a filled array reports zero children and the list
        // stays shut without clearing any data.
        return collapsed || activity.callDates[groupPosition] == null
                ? 0
                        : activity.callDates[groupPosition].length;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    public final Object getGroup(int groupPosition) {
        // Returns the raw long[] for that type, which may be null.
        return activity.callDates[groupPosition];
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    public final int getGroupCount() {
        // Fixed at three groups. Group positions double as the call type index 0, 1 or 2 into
        // callDates, callTypeIcons, callTypeGroupTitles and PrefsCache colors.
        return 3;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    public final boolean hasStableIds() {
        return false;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        GroupViewHolder holder;
        View v;
        // A new row is inflated only when no view is offered for recycling. The holder kept in the
        // tag spares repeated findViewById lookups when a view is reused.
        if(convertView == null) {
            v = inflater.inflate(R.layout.by_calltype_group, null);
            holder = new GroupViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.icon);
            holder.title = (TextView) v.findViewById(R.id.title);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (GroupViewHolder) v.getTag();
        }
        holder.icon.setImageDrawable(Globals.callTypeIcons[groupPosition]);
        holder.title.setText(getGroupTitle(groupPosition));
        return v;
    }

    /* 
     * (non-Javadoc)
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        View v;
        // Same recycling pattern as the group views, with a ChildViewHolder keeping the five child
        // widgets.
        if(convertView == null) {
            v = inflater.inflate(R.layout.detailed_child, null);
            holder = new ChildViewHolder();
            holder.picture = (QuickContactBadge) v.findViewById(R.id.pic);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.icon = (ImageView) v.findViewById(R.id.call_type_icon);
            holder.date = (TextView) v.findViewById(R.id.date);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ChildViewHolder) v.getTag();
        }
        // Any exception while filling the row goes to Globals.sendErrorReport, and the view is
        // still returned. A reused view may then keep values from its earlier row.
        try {
            final long date = activity.callDates[groupPosition][childPosition];
            final CallEntry entry = Globals.lookupContact(date);
            final String number = entry.number;
            // Voicemail is matched against Globals.voiceMailNumber. The code maps the strings
            // "-1", "-2" and "-3" to the unknown, private and payphone labels and icons below.
            final boolean isVoicemail = number.equals(Globals.voiceMailNumber);
            final boolean isUnknown = number.equals("-1");
            final boolean isBlocked = number.equals("-2");
            final boolean isPayphone = number.equals("-3");

            if(!isVoicemail && !isUnknown && !isBlocked && !isPayphone) {
                // Compared by reference with the ContactInfo.UNKNOWN marker, so only that exact
                // object counts as no contact.
                final boolean known = entry.contact != ContactInfo.UNKNOWN;
                if(known) {
                    final ContactInfo info = entry.contact;
                    holder.title.setText(info.name);
                    // sets up contact icon to send user to default 
                    // contacts application when clicked
                    holder.picture.setOnClickListener(holder.picture);
                    holder.picture.assignContactUri(
                            ContactsContract.Contacts.getLookupUri(info.id, entry.lookupKey));
                    // Photo bytes are decoded again on every bind; without a photo, the shared
                    // default contact icon is shown.
                    if(info.photo != null) {
                        holder.picture.setImageBitmap(BitmapFactory.decodeByteArray(
                                info.photo, 0, info.photo.length));
                    } else {
                        holder.picture.setImageDrawable(Globals.defaultContactIcon);
                    }
                } else {
                    // no associated contact
                    holder.title.setText(number);
                    // The contact URI is cleared so the badge cannot open a contact from an
                    // earlier row. The number is put in the tag, where the activity, as click
                    // listener, can read it.
                    holder.picture.assignContactUri(null);
                    holder.picture.setTag(number);
                    holder.picture.setOnClickListener(activity);
                    holder.picture.setImageDrawable(Globals.createContactIcon);
                }
                holder.description.setText(entry.label);
            } else {
                final String label;
                if(isVoicemail) {
                    label = Globals.voiceMailTag;
                    holder.picture.setImageResource(R.drawable.voicemail);
                } else if(isUnknown) {
                    label = Globals.unknownNumberLabel;
                    holder.picture.setImageResource(R.drawable.unknown);
                } else if(isBlocked) {
                    label = Globals.privateNumberLabel;
                    holder.picture.setImageResource(R.drawable.blocked);
                } else if(isPayphone) {
                    label = Globals.payphoneLabel;
                    holder.picture.setImageResource(R.drawable.pay_phone);
                } else label = "";
                
                holder.title.setText(label);
                holder.description.setText("");
                // Clearing the listener and the URI keeps a recycled badge from acting on a
                // contact shown in an earlier row.
                holder.picture.setOnClickListener(null);
                holder.picture.assignContactUri(null);
            }
            holder.icon.setImageDrawable(Globals.callTypeIcons[groupPosition]);
            holder.date.setText(Globals.formatCallDate(date));
            // The date color comes from PrefsCache, so it follows the user's per call type color
            // preference.
            holder.date.setTextColor(PrefsCache.getColor(groupPosition));
        } catch(Exception e) {
            Globals.sendErrorReport(e);
        }
        return v;
    }
}
