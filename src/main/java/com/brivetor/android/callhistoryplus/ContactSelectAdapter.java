package com.brivetor.android.callhistoryplus;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * List view adapter that shows contact names with their photo and a check box
 * for selecting the contact.
 * 
 */
final class ContactSelectAdapter extends ResourceCursorAdapter {
	private ContactSelectPreferenceScreen screen;

	public ContactSelectAdapter(ContactSelectPreferenceScreen owner, Cursor c) {
		super(owner, R.layout.contact_select_listitem, c);
		this.screen = owner;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ContactSelectHolder holder = (ContactSelectHolder) view.getTag();
		// Expects the columns in order: display name, photo id, lookup key.
		String displayName = cursor.getString(0);
		long photoId = cursor.getLong(1);
		String lookupKey = cursor.getString(2);

		holder.title.setText(displayName);
		// The lookup key on the tag tells the shared change listener which contact the box belongs
		// to.
		holder.checkBox.setTag(lookupKey);
		holder.checkBox.setChecked(screen.selectedTags.contains(lookupKey));

		// Rows with a non-positive photo id get no picture.
		if (photoId > 0) {
			Cursor photoCursor = null;
			try {
				// Reads the Data row whose _ID equals photoId. The first column of photoProjection
				// is decoded as the photo.
				photoCursor = screen.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						ContactSelectPreferenceScreen.photoProjection,
						String.format("%s=%d", ContactsContract.Data._ID, photoId),
						null,
						null);
				if ((photoCursor != null) && (photoCursor.moveToFirst())) {
					byte[] photo = photoCursor.getBlob(0);
					holder.picture.setVisibility(View.VISIBLE);
					holder.picture.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
				}
				else {
					// Hidden when there is no photo row, so a recycled row does not show another
					// contact's picture.
					holder.picture.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				Globals.sendErrorReport(e);
			}
			finally {
				// The photo cursor is closed even when the lookup fails.
				if (photoCursor != null) {
					photoCursor.close();
				}
			}
		}
		else {
			holder.picture.setVisibility(View.GONE);
		}
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View retval = super.newView(context, cursor, parent);
		ContactSelectHolder holder = new ContactSelectHolder();
		holder.picture = (ImageView) retval.findViewById(R.id.pic);
		holder.title = (TextView) retval.findViewById(R.id.title);
		holder.checkBox = (CheckBox) retval.findViewById(R.id.enabled);
		// The screen receives the checked changes of every row's box.
		holder.checkBox.setOnCheckedChangeListener(screen);
		retval.setTag(holder);
		return retval;
	}
}
