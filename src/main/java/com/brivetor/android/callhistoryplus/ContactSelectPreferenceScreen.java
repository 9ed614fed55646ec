/*
 * Lets the user tick contacts that have a phone number, and stores their lookup keys as one
 * semicolon-joined string preference. The preference key comes from the "key" intent extra.
 * onCreate loads the saved list, onCheckedChanged adds or removes keys while the screen is open,
 * and onPause writes the whole list back, so each time the screen is left its current selection is
 * persisted.
 */
package com.brivetor.android.callhistoryplus;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

public class ContactSelectPreferenceScreen extends ListActivity implements
		CompoundButton.OnCheckedChangeListener
{
	private String prefKey = "";
	/**
	 * Holds the ticked lookup keys; onCreate replaces a null result with an empty list, so
	 * onCheckedChanged can rely on it.
	 */
	ArrayList selectedTags = null;
	private static String[] projection = {
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts._ID };
	static final String[] photoProjection = { ContactsContract.CommonDataKinds.Photo.PHOTO };

	/**
	 * Tags are contact lookup keys. The contains checks keep the list free of duplicates and make
	 * repeated events harmless.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		String lookupKey = (String) buttonView.getTag();
		if (isChecked && !selectedTags.contains(lookupKey))
		{
			selectedTags.add(lookupKey);
		}
		else if (!isChecked && selectedTags.contains(lookupKey))
		{
			selectedTags.remove(lookupKey);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		prefKey = intent.getStringExtra("key");
		setTitle(R.string.pref_contact_list);
		selectedTags = Preferences.getStringListPref(prefKey);
		if (selectedTags == null)
		{
			selectedTags = new ArrayList();
		}
		// Only contacts with a phone number are listed, sorted by display name; managedQuery ties
		// the cursor to the activity life cycle.
		Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI, projection,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		setListAdapter(new ContactSelectAdapter(this, cursor));
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// A click anywhere on a row toggles that row's checkbox.
		CheckBox cb = (CheckBox) v.findViewById(R.id.enabled);
		cb.toggle();
	}

	@Override
	protected void onPause()
	{
		final String key = prefKey;
		final ArrayList selected = selectedTags;
		// An empty selection is written as an empty string rather than removing the preference.
		if ((selected == null) || (selected.size() == 0))
		{
			PreferenceManager
					.getDefaultSharedPreferences(Globals.instance)
					.edit()
					.putString(key, "")
					.commit();
		}
		else
		{
			// Example: the keys "a" and "b" are stored as "a;b".
			final String join = TextUtils.join(";",
					selected.toArray(new String[selected.size()]));
			PreferenceManager
					.getDefaultSharedPreferences(Globals.instance)
					.edit()
					.putString(key, join)
					.commit();
		}
		super.onPause();
	}
}
