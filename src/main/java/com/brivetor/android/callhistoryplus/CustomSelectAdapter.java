/*
 * Backs an expandable list with at most one group, whose children are the activity's callIds. The
 * group header shows a summary of the call type filter and date range, built in the activity's
 * shared headerBuilder, and the child count. Each child row looks up its CallEntry through
 * Globals.lookupContact and shows either a special-number label and icon or the contact or raw
 * number. Children are reported only after setCollapsed(false).
 */
package com.brivetor.android.callhistoryplus;

import android.graphics.BitmapFactory;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

final class CustomSelectAdapter extends BaseExpandableListAdapter {
	private CustomSelectActivity activity;
	private LayoutInflater inflater;
	/**
	 * Starts true, so no children are reported until setCollapsed(false) is called.
	 */
	private boolean collapsed = true;

	public CustomSelectAdapter(CustomSelectActivity activity) {
		super();
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	public final String getFilterSummary() {
		// Shared builder from the activity, emptied first so repeated calls do not pile up text.
		activity.headerBuilder.setLength(0);
		// the call types are bit flags, 7 means all of them
		if (activity.callTypes == 7) {
			activity.headerBuilder.append(activity.getString(R.string.type_all));
		}
		else {
			// Bits 1, 2 and 4 pick titles 0, 1 and 2; for example callTypes 5 gives title 0, a
			// comma, then title 2.
			boolean needsComma = false;
			if ((activity.callTypes & 1) != 0) {
				activity.headerBuilder.append(Globals.callTypeGroupTitles[0]);
				needsComma = true;
			}
			if ((activity.callTypes & 2) != 0) {
				if (needsComma) {
					activity.headerBuilder.append(", ");
				}
				activity.headerBuilder.append(Globals.callTypeGroupTitles[1]);
				needsComma = true;
			}
			if ((activity.callTypes & 4) != 0) {
				if (needsComma) {
					activity.headerBuilder.append(", ");
				}
				activity.headerBuilder.append(Globals.callTypeGroupTitles[2]);
			}
		}
		activity.headerBuilder.append("\n");
		activity.headerBuilder.append(DateUtils.formatDateRange(
				activity,
				activity.fromDate,
				activity.toDate,
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL));
		return activity.headerBuilder.toString();
	}

	public void setCollapsed(boolean newValue) {
		collapsed = newValue;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only one group exists, so childPosition indexes callIds directly.
		return (activity.callIds == null ? null : activity.callIds[childPosition]);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		DetailedChildHolder holder;
		// A recycled row keeps its holder in the tag, so views are looked up only when the row is
		// first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.detailed_child, null);
			holder = new DetailedChildHolder();
			holder.photo = (QuickContactBadge) convertView.findViewById(R.id.pic);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.call_type_icon);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		}
		else {
			holder = (DetailedChildHolder) convertView.getTag();
		}

		// Any failure while binding is sent to sendErrorReport and the row is returned with
		// whatever fields were already set.
		try {
			long callId = activity.callIds[childPosition];
			CallEntry callEntry = Globals.lookupContact(callId);

			String number = callEntry.number;
			int callType = callEntry.type;

			// Outgoing maps to 0, incoming to 1, any other type to 2; the index selects both the
			// call type icon and the date color.
			int callIndex;
			if (callType == CallLog.Calls.OUTGOING_TYPE) {
				callIndex = 0;
			}
			else if (callType == CallLog.Calls.INCOMING_TYPE) {
				callIndex = 1;
			}
			else {
				callIndex = 2;
			}
			boolean isVoiceMail = number.equals(Globals.voiceMailNumber);
			// The strings "-1", "-2" and "-3" are shown as the unknown, private and payphone
			// labels below.
			boolean isUnknownNumber = number.equals("-1");
			boolean isPrivateNumber = number.equals("-2");
			boolean isPayphone = number.equals("-3");
			if (isVoiceMail || isUnknownNumber || isPrivateNumber || isPayphone) {
				if (isVoiceMail) {
					holder.name.setText(Globals.voiceMailTag);
					holder.photo.setImageResource(R.drawable.voicemail);
				}
				else if (isUnknownNumber) {
					holder.name.setText(Globals.unknownNumberLabel);
					holder.photo.setImageResource(R.drawable.unknown);
				}
				else if (isPrivateNumber) {
					holder.name.setText(Globals.privateNumberLabel);
					holder.photo.setImageResource(R.drawable.blocked);
				}
				else if (isPayphone) {
					holder.name.setText(Globals.payphoneLabel);
					holder.photo.setImageResource(R.drawable.pay_phone);
				}

				holder.description.setText("");
				holder.callTypeIcon.setImageDrawable(Globals.callTypeIcons[callIndex]);
				holder.date.setText(Globals.formatCallDate(callId));
				holder.date.setTextColor(PrefsCache.getColor(callIndex));
				// Clears the listener and contact Uri a recycled row may carry, so tapping a
				// special number's badge does nothing.
				holder.photo.setOnClickListener(null);
				holder.photo.assignContactUri(null);
			}
			else {
				// Compares identity with the shared ContactInfo.UNKNOWN instance, not with equals.
				boolean hasContact = callEntry.contact != ContactInfo.UNKNOWN;
				if (hasContact) {
					ContactInfo contact = callEntry.contact;

					holder.name.setText(contact.name);
					// The badge handles its own tap, opening the contact from the Uri built from
					// the contact id and the entry's lookup key.
					holder.photo.setOnClickListener(holder.photo);
					holder.photo.assignContactUri(ContactsContract.Contacts.getLookupUri(contact.id, callEntry.lookupKey));
					if (contact.photo != null) {
						holder.photo.setImageBitmap(BitmapFactory.decodeByteArray(contact.photo, 0, contact.photo.length));
					}
					else {
						holder.photo.setImageDrawable(Globals.defaultContactIcon);
					}
				}
				else {
					holder.name.setText(number);
					holder.photo.assignContactUri(null);
					// The number rides on the tag because the activity, not the badge, handles the
					// tap for numbers without a contact.
					holder.photo.setTag(number);
					holder.photo.setOnClickListener(activity);
					holder.photo.setImageDrawable(Globals.createContactIcon);
				}

				holder.description.setText(callEntry.label);
				holder.callTypeIcon.setImageDrawable(Globals.callTypeIcons[callIndex]);
				holder.date.setText(Globals.formatCallDate(callId));
				holder.date.setTextColor(PrefsCache.getColor(callIndex));
			}
		}
		catch (Exception e) {
			Globals.sendErrorReport(e);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 while collapsed even when calls exist; the group header's count uses this
		// value too.
		return (!collapsed && (activity.callIds != null)) ? activity.callIds.length : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// One group when there is at least one call id, otherwise none.
		return (activity.callIds == null || activity.callIds.length == 0) ? 0 : 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_select_group, null);
			holder = new GroupHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		}
		else {
			holder = (GroupHolder) convertView.getTag();
		}
		// The summary is rebuilt on every bind, so filter changes show after the next
		// notifyDataSetChanged.
		holder.title.setText(getFilterSummary());
		holder.count.setText(String.valueOf(getChildrenCount(0)));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
