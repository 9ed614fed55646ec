/*
 * Presents the owning ByDateActivity's calls as an expandable list grouped by date, reading three
 * arrays straight from that activity. callDates holds every call date in group order, and
 * groupOffsets holds the index in callDates where each group starts. groupTypes holds each group's
 * index into ByDateActivity.groupTitles. Child rows are built from the CallEntry that
 * Globals.lookupContact returns for a date, while group sizes and titles come from the offset
 * arrays. Nothing is reported until setCollapsed(false) is called.
 */
package com.brivetor.android.callhistoryplus;

import android.graphics.BitmapFactory;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

/**
 * Expandable list adapter showing the calls grouped by date.
 */
final class GroupedCallAdapter extends BaseExpandableListAdapter {
    /**
     * The activity owns the data arrays and the text buffer; the adapter keeps no copies, so
     * changes to those arrays show up on the next call.
     */
    private ByDateActivity activity;
    private LayoutInflater inflater;

    // While set, no groups or children are reported
    private boolean collapsed = true;

    public GroupedCallAdapter(ByDateActivity activity) {
        super();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    // Return a result "Today (7)" where Today is the group identifier, and 7 is the count
    public final String getGroupTitle(int groupPosition) {
        // getGroup boxes the groupTypes element, and it is unboxed here to index groupTitles.
        int groupType = (Integer)getGroup(groupPosition);
        // textBuilder belongs to the activity and is shared, so it is cleared before each title.
        // For a group of type 0 with 7 children the result is groupTitles[0] followed by " (7)".
        this.activity.textBuilder.setLength(0);
        this.activity.textBuilder.append(ByDateActivity.groupTitles[groupType])
            .append(" (").append(getChildrenCount(groupPosition)).append(")");
        return this.activity.textBuilder.toString();
    }

    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // If either array is missing, no data is loaded and there is no child. Otherwise the flat
        // index is the group's start offset plus childPosition: with groupOffsets {0, 4, 7}, child
        // 2 of group 1 is callDates[6].
        if((this.activity.callDates == null) || (this.activity.groupOffsets == null)) {
            return null;
        }
        return this.activity.callDates[this.activity.groupOffsets[groupPosition] + childPosition];
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        /**
         * We are using the position as the ID.
         */
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
        View row;
        ContactRowViewHolder holder;
        // Rows are recycled. A new row is inflated and its subviews are cached in a
        // ContactRowViewHolder stored as the row's tag, and a reused convertView gets its holder
        // back from that tag.
        if(convertView == null) {
            row = inflater.inflate(R.layout.detailed_child, null);
            holder = new ContactRowViewHolder();
            holder.photo = (QuickContactBadge)row.findViewById(R.id.pic);
            holder.title = (TextView)row.findViewById(R.id.title);
            holder.subtitle = (TextView)row.findViewById(R.id.description);
            holder.icon = (ImageView)row.findViewById(R.id.call_type_icon);
            holder.detail = (TextView)row.findViewById(R.id.date);
            row.setTag(holder);
        }
        else {
            row = convertView;
            holder = (ContactRowViewHolder)row.getTag();
        }
        try {
            // This uses the same flat index as getChild but without the null checks, so a missing
            // array throws and is caught below.
            long date = this.activity.callDates[this.activity.groupOffsets[groupPosition] + childPosition];
            CallEntry entry = Globals.lookupContact(date);
            final String number = entry.number;
            int type = entry.type;
            // ContactInfo.UNKNOWN is compared by reference to mark a call with no matched contact.
            final boolean isActualContact = entry.contact != ContactInfo.UNKNOWN;
            int typeIndex;
            // Any type other than outgoing or incoming is shown with the icon and color at index
            // 2.
            if(type == CallLog.Calls.OUTGOING_TYPE) {
                typeIndex = 0; // Outgoing
            }
            else if(type == CallLog.Calls.INCOMING_TYPE) {
                typeIndex = 1; // Incoming
            }
            else {
                typeIndex = 2; // Missed
            }
            final boolean bIsVoiceMail = number.equals(Globals.voiceMailNumber);
            // The numbers "-1", "-2" and "-3" are treated as hidden, private and payphone callers.
            // These rows get a fixed label and picture instead of a contact.
            final boolean bIsCallerHidden = number.equals("-1");
            final boolean bIsCallerPrivate = number.equals("-2");
            final boolean bIsCallerPayphone = number.equals("-3");
            if(bIsVoiceMail || bIsCallerHidden || bIsCallerPrivate || bIsCallerPayphone) {
                if(bIsVoiceMail) {
                    holder.title.setText(Globals.voiceMailTag);
                    holder.photo.setImageResource(R.drawable.voicemail);
                }
                else if(bIsCallerHidden) {
                    holder.title.setText(Globals.unknownNumberLabel);
                    holder.photo.setImageResource(R.drawable.unknown);
                }
                else if(bIsCallerPrivate) {
                    holder.title.setText(Globals.privateNumberLabel);
                    holder.photo.setImageResource(R.drawable.blocked);
                }
                else if(bIsCallerPayphone) {
                    holder.title.setText(Globals.payphoneLabel);
                    holder.photo.setImageResource(R.drawable.pay_phone);
                }
                holder.subtitle.setText("");
                holder.icon.setImageDrawable(Globals.callTypeIcons[typeIndex]);
                holder.detail.setText(Globals.formatCallDate(date));
                holder.detail.setTextColor(PrefsCache.getColor(typeIndex));
                // Both the listener and the contact URI are cleared because the row may be
                // recycled from a contact row that had them set.
                holder.photo.setOnClickListener(null);
                holder.photo.assignContactUri(null);
            }
            else {
                if(isActualContact) {
                    ContactInfo contact = entry.contact;
                    holder.title.setText(contact.name);
                    // QuickContactBadge checks to see the view passed in is the same,
                    // then launches using the assigned contact URI
                    holder.photo.setOnClickListener(holder.photo);
                    // The lookup URI combines the contact id with the entry's lookup key.
                    holder.photo.assignContactUri(ContactsContract.Contacts.getLookupUri(contact.id, entry.lookupKey));
                    if(contact.photo != null) {
                        // The photo bytes are decoded on every bind; without a photo, the shared
                        // default icon is used.
                        holder.photo.setImageBitmap(BitmapFactory.decodeByteArray(contact.photo, 0, contact.photo.length));
                    }
                    else {
                        holder.photo.setImageDrawable(Globals.defaultContactIcon);
                    }
                }
                else {
                    // An unmatched number is shown as is. It is stored as the badge tag, and
                    // clicks go to the activity as listener.
                    holder.title.setText(number);
                    holder.photo.assignContactUri(null);
                    holder.photo.setTag(number);
                    holder.photo.setOnClickListener(this.activity);
                    holder.photo.setImageDrawable(Globals.createContactIcon);
                }
                holder.subtitle.setText(entry.label);
                holder.icon.setImageDrawable(Globals.callTypeIcons[typeIndex]);
                holder.detail.setText(Globals.formatCallDate(date));
                holder.detail.setTextColor(PrefsCache.getColor(typeIndex));
            }
        }
        catch(Exception ex) {
            // Any failure while binding is reported, and the row is still returned, possibly
            // showing data from its previous use.
            Globals.sendErrorReport(ex);
        }
        return row;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // While collapsed, every group reports zero children, matching getGroupCount.
        if(this.collapsed) {
            return 0;
        }
        if((this.activity.groupTypes == null) || (this.activity.callDates == null) || (this.activity.groupOffsets == null)) {
            return 0;
        }
        // The last group runs to the end of callDates, and every other group ends where the next
        // begins. With 10 dates and groupOffsets {0, 4, 7}, the groups have 4, 3 and 3 children.
        if(groupPosition == (this.activity.groupTypes.length - 1)) {
            return this.activity.callDates.length - this.activity.groupOffsets[groupPosition];
        }
        return this.activity.groupOffsets[groupPosition + 1] - this.activity.groupOffsets[groupPosition];
    }

    @Override
    public final Object getGroup(int groupPosition) {
        // There is no null check here, so callers may only ask for positions below getGroupCount.
        return this.activity.groupTypes[groupPosition];
    }

    @Override
    public final int getGroupCount() {
        // collapsed starts true, so the list shows nothing until setCollapsed(false) is called.
        if(this.collapsed) {
            return 0;
        }
        if(this.activity.groupTypes == null) {
            return 0;
        }
        return this.activity.groupTypes.length;
    }

    @Override
    public final long getGroupId(int groupPosition) {
        /**
         * We are using the position as the ID
         */
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view;
        if(convertView == null) {
            // Inflating with the parent and false gives the view the parent's layout params
            // without attaching it. A recycled view is cast straight to TextView.
            view = (TextView)inflater.inflate(R.layout.by_date_group, parent, false);
        }
        else {
            view = (TextView)convertView;
        }
        int groupType = (Integer)getGroup(groupPosition);
        // This builds the same text as getGroupTitle, in the shared buffer.
        this.activity.textBuilder.setLength(0);
        this.activity.textBuilder.append(ByDateActivity.groupTitles[groupType])
            .append(" (").append(getChildrenCount(groupPosition)).append(")");
        view.setText(this.activity.textBuilder.toString());
        return view;
    }

    /**
     * Ids are not stable
     */
    @Override
    public final boolean hasStableIds() {
        // Ids are plain positions, which refer to other data once the arrays change.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }
}
