/*
 * Shows call history grouped by contact in an expandable list, with one group per contact and one
 * child per call. It reads the owning activity's dates and counts lists on every call and keeps no
 * copy of them: dates holds call timestamps in group order, and counts holds, for each group, the
 * index in dates of that group's last call. Group views show a badge and a "name (n)" title built
 * in the activity's shared whereClause builder. Child views show the call type icon, a coloured
 * date and a label. Both kinds of view look up call details through Globals.lookupContact by date.
 */
package com.brivetor.android.callhistoryplus;

import android.graphics.BitmapFactory;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

public final class ByContactAdapter extends BaseExpandableListAdapter {
    /**
     * Starts true, and while true the group and child counts are zero, so the list stays empty
     * until setFlat(false). getChild and getGroup do not check this flag.
     */
    private boolean flat = true;

    private ByContactActivity activity = null;
    private LayoutInflater inflater = null;

    /**
     * Keeps the activity because its dates, counts and whereClause fields are read on each adapter
     * call rather than copied here.
     */
    public ByContactAdapter(final ByContactActivity activity) {
        super();
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public final void setFlat(final boolean flat) {
        this.flat = flat;
    }

    @Override
    public final Object getChild(final int groupPosition, final int childPosition) {
        // Group g covers indices counts[g-1]+1 to counts[g] of dates, and group 0 starts at 0.
        // With counts = [2, 5, 6], getChild(1, 0) reads dates[2+0+1] = dates[3]. It returns null
        // if either list is missing.
        return this.activity.dates != null && this.activity.counts != null ?
            (groupPosition == 0 ?
                this.activity.dates.get(childPosition) :
                this.activity.dates.get(this.activity.counts.get(groupPosition - 1) + childPosition + 1)) :
            null;
    }

    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        // Unique only within one group, because the position itself is the id.
        return childPosition;
    }

    @Override
    public final View getChildView(final int groupPosition,
                                   final int childPosition,
                                   final boolean isLast,
                                   View row_view,
                                   final ViewGroup parent) {
        final DetailedChildHolder rvh;

        // A recycled row already carries its holder as its tag, so the view lookups run only once
        // per inflated row.
        if (row_view == null) {
            row_view = inflater.inflate(R.layout.by_contact_child, null);
            rvh = new DetailedChildHolder();
            rvh.description = (TextView) row_view.findViewById(R.id.description);
            rvh.callTypeIcon = (ImageView) row_view.findViewById(R.id.call_type_icon);
            rvh.date = (TextView) row_view.findViewById(R.id.date);
            row_view.setTag(rvh);
        }
        else {
            rvh = (DetailedChildHolder) row_view.getTag();
        }

        try {
            // If getChild returns null, unboxing throws, and the catch below reports it and leaves
            // the row as it was.
            final long date = (Long) this.getChild(groupPosition, childPosition);
            final CallEntry call = Globals.lookupContact(date);
            final String number = call.number;
            // map the call type to the icon and colour index
            final int index;
            // Outgoing maps to 0, incoming to 1 and anything else to 2. The same index picks both
            // the icon and the date colour.
            if (call.type == CallLog.Calls.OUTGOING_TYPE)
                index = 0;
            else if (call.type == CallLog.Calls.INCOMING_TYPE)
                index = 1;
            else
                index = 2;
            // These four checks pick the special numbers. For them the per-call label is blanked,
            // while the icon and date are still set.
            final boolean voiceMail = number.equals(Globals.voiceMailNumber);
            final boolean unknown = number.equals("-1");
            final boolean blocked = number.equals("-2");
            final boolean payphone = number.equals("-3");

            if (voiceMail || unknown || blocked || payphone) {
                rvh.description.setText("");
                rvh.callTypeIcon.setImageDrawable(Globals.callTypeIcons[index]);
                rvh.date.setText(Globals.formatCallDate(date));
                rvh.date.setTextColor(PrefsCache.getColor(index));
            }
            else {
                rvh.description.setText(call.label);
                rvh.callTypeIcon.setImageDrawable(Globals.callTypeIcons[index]);
                rvh.date.setText(Globals.formatCallDate(date));
                rvh.date.setTextColor(PrefsCache.getColor(index));
            }
        }
        catch (Exception ex) {
            Globals.sendErrorReport(ex);
        }

        return row_view;
    }

    @Override
    public final int getChildrenCount(final int groupPosition) {
        // The count is the span between consecutive last indices. With counts = [2, 5, 6], group 0
        // has 2+1 = 3 calls, group 1 has 5-2 = 3 and group 2 has 6-5 = 1.
        return !this.flat && this.activity.counts != null ?
            (groupPosition == 0 ?
                this.activity.counts.get(0) + 1 :
                this.activity.counts.get(groupPosition) - this.activity.counts.get(groupPosition - 1)) :
            0;
    }

    @Override
    public final Object getGroup(final int groupPosition) {
        // subList's end is exclusive, so counts[g] + 1 is passed to include the group's last call.
        return this.activity.dates != null && this.activity.counts != null ?
            (groupPosition == 0 ?
                this.activity.dates.subList(0, this.activity.counts.get(0) + 1) :
                this.activity.dates.subList(this.activity.counts.get(groupPosition - 1) + 1, this.activity.counts.get(groupPosition) + 1)) :
            null;
    }

    @Override
    public final int getGroupCount() {
        // Each entry of counts closes one group, so the list size is the group count.
        return !this.flat && this.activity.counts != null ? this.activity.counts.size() : 0;
    }

    @Override
    public final long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(final int groupPosition,
                                   final boolean isExpanded,
                                   View row_view,
                                   final ViewGroup parent) {
        final ContactViewHolder cvh;

        if (row_view == null) {
            row_view = this.inflater.inflate(R.layout.by_contact_group, null);
            cvh = new ContactViewHolder();
            cvh.picture = (QuickContactBadge) row_view.findViewById(R.id.pic);
            cvh.title = (TextView) row_view.findViewById(R.id.title);
            row_view.setTag(cvh);
        }
        else {
            cvh = (ContactViewHolder) row_view.getTag();
        }

        try {
            // The activity's builder is reused as scratch space and cleared first, so anything it
            // held before is lost. After this method it holds the title text.
            final StringBuilder sb = this.activity.whereClause;

            sb.setLength(0);

            // The group's first call stands for the whole group when the number, contact and label
            // are chosen.
            final long date = (Long) this.getChild(groupPosition, 0);
            final CallEntry call = Globals.lookupContact(date);
            final String number = call.number;

            final boolean voiceMail = number.equals(Globals.voiceMailNumber);
            final boolean unknown = number.equals("-1");
            final boolean blocked = number.equals("-2");
            final boolean payphone = number.equals("-3");

            if (voiceMail || unknown || blocked || payphone) {
                if (voiceMail)
                    sb.append(Globals.voiceMailTag);
                else if (unknown)
                    sb.append(Globals.unknownNumberLabel);
                else if (blocked)
                    sb.append(Globals.privateNumberLabel);
                else if (payphone)
                    sb.append(Globals.payphoneLabel);

                if (voiceMail)
                    cvh.picture.setImageResource(R.drawable.voicemail);
                else if (unknown)
                    cvh.picture.setImageResource(R.drawable.unknown);
                else if (blocked)
                    cvh.picture.setImageResource(R.drawable.blocked);
                else if (payphone)
                    cvh.picture.setImageResource(R.drawable.pay_phone);

                // For example, an unknown group with 3 calls gets the unknown label followed by "
                // (3)".
                cvh.title.setText(sb.append(" (").append(this.getChildrenCount(groupPosition)).append(')').toString());

                // Rows are recycled, so the click listener and contact URI left by an earlier
                // contact row must be cleared here.
                cvh.picture.setOnClickListener(null);
                cvh.picture.assignContactUri(null);

                return row_view;
            }

            final ContactInfo ci = call.contact;
            final boolean known = ci != ContactInfo.UNKNOWN;
            final String name;

            if (known) {
                name = ci.name;

                // The badge handles its own clicks and opens the contact through the lookup URI
                // built from the contact id and lookup key.
                cvh.picture.setOnClickListener(cvh.picture);
                cvh.picture.assignContactUri(ContactsContract.Contacts.getLookupUri(ci.id, call.lookupKey));

                if (ci.photo != null)
                    cvh.picture.setImageBitmap(BitmapFactory.decodeByteArray(ci.photo, 0, ci.photo.length));
                else
                    cvh.picture.setImageDrawable(Globals.defaultContactIcon);
            }
            else {
                // Without a contact, the formatted number becomes the title. The badge gets it as
                // its tag, and clicks go to the activity.
                name = PhoneNumberUtils.formatNumber(number);

                cvh.picture.assignContactUri(null);
                cvh.picture.setTag(name);
                cvh.picture.setOnClickListener(this.activity);
                cvh.picture.setImageDrawable(Globals.createContactIcon); // initialize the image
            }

            cvh.title.setText(sb.append(name).append(" (").append(this.getChildrenCount(groupPosition)).append(')').toString());
        }
        catch (Exception e) {
            Globals.sendErrorReport(e);
        }

        return row_view;
    }

    @Override
    public final boolean hasStableIds() {
        // The ids are positions, which change when the data reloads.
        return false;
    }

    @Override
    public final boolean isChildSelectable(final int arg0, final int arg1) {
        return true;
    }
}
