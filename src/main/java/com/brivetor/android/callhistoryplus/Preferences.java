/*
 * Builds the general settings screen from general_prefs and fills in what the XML cannot:
 * call-click choices, the calendar list from sync accounts, and click or change handlers for
 * colours, contact lists and save/delete switches. Colour clicks record which key is being edited
 * in colorPrefKey, and onIndexSelected later writes the picked index under that key. On the first
 * run it shows a privacy dialog, then a welcome dialog, and clears the first-run flag that Home
 * checks. Contact list summaries are refreshed in onStart, and onStop reloads PrefsCache so the
 * rest of the app sees the new values.
 */
package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class Preferences extends PreferenceActivity 
	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, IndexListener {
	/**
	 * Set by onPreferenceClick for the outgoing, incoming or missed colour, and read by
	 * onIndexSelected; it must be set before an index arrives.
	 */
	private String colorPrefKey;
	
	public static void setCallsPendingWrite(String callNums) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Globals.instance);
		preferences.edit().putString("calls_pending_write", callNums).commit();
	}
	
	/**
	 * Reads a semicolon-separated string, so "a;b" yields a list of two items; a missing or empty
	 * value splits to no items and gives null, not an empty list.
	 */
	public static ArrayList getStringListPref(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Globals.instance);
		String pref = preferences.getString(key, "");
		String[] items = TextUtils.split(pref, ";");
		int size = items.length;
		ArrayList list = null;
		
		if (size > 0) {
			list = new ArrayList(size);
			for (int i = 0; i < size; i++)
				list.add(items[i]);
		}
		
		return list;
	}
	
	@Override
	public final void onIndexSelected(int which) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The picked index is stored as an int under whichever colour key was clicked last.
		preferences.edit().putInt(colorPrefKey, which).commit();
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_prefs);
		
        ListPreference callClickPref = (ListPreference)findPreference("call_click_preference");
		int[] nameIds = { R.string.mnu_view_details, R.string.mnu_dial, R.string.mnu_call };
		int size = nameIds.length;
		CharSequence[] entries = new CharSequence[size];
		CharSequence[] entryValues = new CharSequence[size];
		
		for (int i = 0; i < size; i++) {
			entries[i] = getString(nameIds[i]);
			// Entry values are the string resource ids in string form, so the stored preference is
			// that id, not the visible label.
			entryValues[i] = String.valueOf(nameIds[i]);
		}
		
		callClickPref.setEntries(entries);
		callClickPref.setEntryValues(entryValues);
        callClickPref.setValue(
        	PreferenceManager.getDefaultSharedPreferences(this).getString("call_click_preference", entryValues[0].toString())
        );
        callClickPref.setSummary(callClickPref.getEntry());
        callClickPref.setOnPreferenceChangeListener(this);
        
        Preference colorPref = findPreference("outgoing_color_preference");
        colorPref.setOnPreferenceClickListener(this);
        colorPref = findPreference("incoming_color_preference");
        colorPref.setOnPreferenceClickListener(this);
        colorPref = findPreference("missed_color_preference");
        colorPref.setOnPreferenceClickListener(this);
        colorPref = findPreference("reset_colors_preference");
        colorPref.setOnPreferenceClickListener(this);
        
        ListPreference calendarPref = (ListPreference)findPreference("select_cal_preference");
		TypedNumber[] accounts = Globals.getSyncAccounts();
		// With no sync accounts the calendar choice is disabled, and auto-save is forced off and
		// disabled as well.
		if (accounts == null) {
			calendarPref.setEnabled(false);
			calendarPref.setSummary(R.string.prefsummary_no_calendar_found);
			CheckBoxPreference checkbox = (CheckBoxPreference)findPreference("do_auto_save_preference");
			checkbox.setChecked(false);
			checkbox.setEnabled(false);
		}
		else {
			// A missing stored id reads as -1, which matches no account.
			int defaultCalId = Integer.parseInt(
				PreferenceManager.getDefaultSharedPreferences(this).getString("select_cal_preference", "-1")
			);
			
			boolean defaultCalFound = false;
			int selectedIndex = -1;
			size = accounts.length;
			CharSequence[] calEntries = new CharSequence[size];
			CharSequence[] calEntryValues = new CharSequence[size];
			
			for (int i = 0; i < size; i++) {
				calEntries[i] = accounts[i].displayName;
				calEntryValues[i] = String.valueOf(accounts[i].id);
				
				// An exact id match wins; until one is found, each later account whose name
				// contains "@gmail.com" replaces the choice. With accounts [gmail A, stored B,
				// gmail C], A is picked first, B then wins, and C cannot replace it.
				if (accounts[i].id == defaultCalId) {
					defaultCalFound = true;
					selectedIndex = i;
				}
				else if (accounts[i].displayName.contains("@gmail.com") && !defaultCalFound)
					selectedIndex = i;
			}
			
			calendarPref.setEnabled(true);
			calendarPref.setEntries(calEntries);
			calendarPref.setEntryValues(calEntryValues);
			
			// If nothing matched, the summary says no calendar is selected and the list value is
			// not changed.
			if (selectedIndex != -1) {
				calendarPref.setSummary(accounts[selectedIndex].displayName);
				calendarPref.setValueIndex(selectedIndex);
			}
			else
				calendarPref.setSummary(R.string.prefsummary_no_calendar_selected);
		}

        Preference savePref = findPreference("save_contact_list");
        savePref.setOnPreferenceClickListener(this);
        savePref = findPreference("delete_contact_list");
        savePref.setOnPreferenceClickListener(this);
        
        savePref = findPreference("save_outgoing_call_preference");
        savePref.setOnPreferenceChangeListener(this);
        savePref = findPreference("save_incoming_call_preference");
        savePref.setOnPreferenceChangeListener(this);
        savePref = findPreference("save_missed_call_preference");
        savePref.setOnPreferenceChangeListener(this);
        savePref = findPreference("do_restrict_save_preference");
        savePref.setOnPreferenceChangeListener(this);
        
        savePref = findPreference("delete_outgoing_call_preference");
        savePref.setOnPreferenceChangeListener(this);
        savePref = findPreference("delete_incoming_call_preference");
        savePref.setOnPreferenceChangeListener(this);
        savePref = findPreference("delete_missed_call_preference");
        savePref.setOnPreferenceChangeListener(this);
        savePref = findPreference("do_restrict_delete_preference");
        savePref.setOnPreferenceChangeListener(this);
                
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // This shows the welcome dialogs if this is the first time the app has been used
        if (preferences.getBoolean("is_first_run", true)) {
        	// OK on the welcome dialog goes to FinishActivityListener, and cancelling it closes
        	// this screen.
        	AlertDialog.Builder welcomeDialogBuilder = (new AlertDialog.Builder(this))
               .setTitle(R.string.welcome_title)
               .setIcon(R.drawable.icon)
               .setCancelable(true)
               .setMessage(R.string.welcome_cancel_text)
               .setNeutralButton(android.R.string.ok, new FinishActivityListener(this));
        	final AlertDialog welcomeDialog = welcomeDialogBuilder.create();
     		welcomeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
     		   public void onCancel(DialogInterface dialog) {
     			  Preferences.this.finish();
     		   }
     		});

        	AlertDialog.Builder privacyDialogBuilder = (new AlertDialog.Builder(this))
        	   .setTitle(R.string.welcome_title)
        	   .setIcon(R.drawable.icon)
        	   .setCancelable(true)
        	   .setMessage(R.string.welcome_text)
        	   .setPositiveButton(android.R.string.yes, new DismissPromptListener())
        	   .setNegativeButton(android.R.string.no, new ShowDialogListener(welcomeDialog));
        	AlertDialog privacyDialog = privacyDialogBuilder.create();
     		privacyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
     		   public void onCancel(DialogInterface dialog) {
     			   welcomeDialog.show();
     		   }
     		});
     		privacyDialog.show();
    		
    		// The flag is cleared as soon as the dialogs are shown, without waiting for an answer,
    		// so they appear only once.
    		preferences.edit().putBoolean("is_first_run", false).commit();
        }
     }
    
	@Override
	public boolean onPreferenceChange(Preference preference, Object objValue) {
        String prefKey = preference.getKey();
        if (prefKey.equals("save_outgoing_call_preference") || prefKey.equals("save_incoming_call_preference") ||
        		prefKey.equals("save_missed_call_preference") || prefKey.equals("do_restrict_save_preference") ||
        		prefKey.equals("delete_outgoing_call_preference") || prefKey.equals("delete_incoming_call_preference") ||
        		prefKey.equals("delete_missed_call_preference") ||	prefKey.equals("do_restrict_delete_preference")) {
        	
        	// These keys are all checkbox preferences, so the new value is a Boolean; each change
        	// is logged as an enabled or disabled event.
        	boolean enabled = (Boolean)objValue;
    		Globals.analyticsTracker.trackEvent(
    				"Preference", 
    				prefKey, 
    				((enabled) ? "enabled" : "disabled"), 
    				0
    		);
        }
        else if (prefKey.equals("call_click_preference")) {
        	ListPreference callClickPref = (ListPreference)preference;
        	String newValue = (String)objValue;
        	int index = callClickPref.findIndexOfValue(newValue);
            // The summary is updated to the label of the newly chosen value.
            callClickPref.setSummary(callClickPref.getEntries()[index]);
        }
        
		// Returning true always lets the new value be saved.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String prefKey = preference.getKey();
		boolean processed = false;
		
		if (prefKey.equals("save_contact_list") || prefKey.equals("delete_contact_list")) {
			Intent prefIntent = new Intent(this, ContactSelectPreferenceScreen.class);
			// One contact selection screen serves both lists; the "key" extra tells it which list
			// to edit.
			prefIntent.putExtra("key", prefKey);
			startActivity(prefIntent);
			processed = true;
		}
		else if (prefKey.equals("outgoing_color_preference")) {
			colorPrefKey = "outgoing_color_preference";
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    		// The current colour defaults to the built-in colour for that call type: index 0
    		// outgoing, 1 incoming, 2 missed.
    		int color = preferences.getInt("outgoing_color_preference", Globals.callTypeColors[0]);
    		
    		(new AlertDialog.Builder(this))
            .setCancelable(true)
               .setMessage(R.string.pick_color_instructions)
               .setPositiveButton(android.R.string.ok, new ColorPickListener(this, color))
            .show();
    		processed = true;
		}
		else if (prefKey.equals("incoming_color_preference")) {
    		colorPrefKey = "incoming_color_preference";
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    		int color = preferences.getInt("incoming_color_preference", Globals.callTypeColors[1]);
    		
    		(new AlertDialog.Builder(this))
            .setCancelable(true)
               .setMessage(R.string.pick_color_instructions)
               .setPositiveButton(android.R.string.ok, new IncomingColorPickListener(this, color))
            .show();
    		processed = true;
		}
		else if (prefKey.equals("missed_color_preference")) {
    		colorPrefKey = "missed_color_preference";
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    		int color = preferences.getInt("missed_color_preference", Globals.callTypeColors[2]);
    		
    		(new AlertDialog.Builder(this))
            .setCancelable(true)
               .setMessage(R.string.pick_color_instructions)
               .setPositiveButton(android.R.string.ok, new MissedColorPickListener(this, color))
            .show();
    		processed = true;
		}
		else if (prefKey.equals("reset_colors_preference")) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = preferences.edit();
			// Resetting writes the three built-in colours back at once.
			prefsEditor.putInt("outgoing_color_preference", Globals.callTypeColors[0]);
			prefsEditor.putInt("incoming_color_preference", Globals.callTypeColors[1]);
			prefsEditor.putInt("missed_color_preference", Globals.callTypeColors[2]);
			prefsEditor.commit();
			
			Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
		}
		
		// Only the contact and colour clicks count as handled; the reset click returns false.
		return processed;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Resources resources = getResources();
		
        PreferenceScreen contactPreference = (PreferenceScreen)findPreference("save_contact_list");
        ArrayList phoneList = Preferences.getStringListPref("save_contact_list");
        // A null list counts as zero contacts, and the plural form is chosen by size, so "a;b;c"
        // gives the three-contact text. Doing this in onStart refreshes the summary after
        // returning from the contact screen.
        int size = (phoneList == null) ? 0 : phoneList.size();
        String description = resources.getQuantityString(R.plurals.num_contacts_selected, size, Integer.valueOf(size));
        contactPreference.setSummary(description);
        
        contactPreference = (PreferenceScreen)findPreference("delete_contact_list");
        phoneList = Preferences.getStringListPref("delete_contact_list");
        size = (phoneList == null) ? 0 : phoneList.size();
        description = resources.getQuantityString(R.plurals.num_contacts_selected, size, Integer.valueOf(size));
        contactPreference.setSummary(description);
	}
	
	@Override
	protected void onStop() {
		// The cache is reloaded before super.onStop so other screens pick up the changed settings.
		PrefsCache.reload();
		super.onStop();
	}
}
