/*
 * Hosts four call-log views as tabs and replaces the stock tab strip with a RadioGroup, so a radio
 * change selects a tab by its tag and a tab change checks the matching radio. The tag strings set
 * in onCreate must match those used in onCheckedChanged, onTabChanged, onPause and onResume, or
 * selection stops syncing. State is shared through Globals: this activity is registered there
 * while alive, the current tab tag is kept as the progress tag, and the loading flag is raised on
 * resume when new missed calls exist. The options menu leads to statistics, save-all and clear-all
 * confirmations, preferences and an about box.
 */
package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.Toast;

public class Home extends TabActivity implements RadioGroup.OnCheckedChangeListener, OnTabChangeListener {	
	private String[] projection = new String[] { Calls.DATE };
	private RadioGroup tabSelector = null;
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		try {
			// Each radio id maps to one tab tag; an unknown id falls through and leaves the
			// current tab as it is.
			switch (checkedId) {
			case R.id.type_select:
				getTabHost().setCurrentTabByTag("ByCallTypeActivity");
				break;
			case R.id.date_select:
				getTabHost().setCurrentTabByTag("ByDateActivity");
				break;
			case R.id.contact_select:
				getTabHost().setCurrentTabByTag("ByContactActivity");
				break;
			case R.id.custom_select:
				getTabHost().setCurrentTabByTag("CustomSelectActivity");
				break;
			}
		}
		catch (Exception e) {
			// Errors are reported instead of thrown, so a failed tab switch does not crash the
			// activity.
			Globals.sendErrorReport(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.analyticsTracker.start("UA-XXXXXXXX-X", this);
		// Window features must be requested before setContentView, so these two calls have to stay
		// above it.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		Globals.setTabActivity(this);
		
		// Check if this the first time the app's been run		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Globals.instance);
		// A missing flag counts as a first run; Preferences clears the flag once its welcome
		// dialogs are shown, so this launch happens once.
		if (preferences.getBoolean("is_first_run", true))
        	startActivity(new Intent(this, Preferences.class));
		
		TabHost tabHost = getTabHost();

		// Create an Intent to launch an Activity for the tab
	    Intent intent1 = new Intent().setClass(this, ByCallTypeActivity.class);
	    // The tag passed to newTabSpec is the key that the radio handler and onTabChanged compare
	    // against.
	    tabHost.addTab(tabHost.newTabSpec("ByCallTypeActivity").
	            setIndicator(getString(R.string.call_type)).setContent(intent1));

	    Intent intent2 = new Intent().setClass(this, ByDateActivity.class);
	    tabHost.addTab(tabHost.newTabSpec("ByDateActivity").
	            setIndicator(getString(R.string.date)).setContent(intent2));

	    Intent intent3 = new Intent().setClass(this, ByContactActivity.class);
	    tabHost.addTab(tabHost.newTabSpec("ByContactActivity").
	            setIndicator(getString(R.string.contact)).setContent(intent3));
	    
	    Intent intent4 = new Intent().setClass(this, CustomSelectActivity.class);
	    tabHost.addTab(tabHost.newTabSpec("CustomSelectActivity").
	            setIndicator(getString(R.string.custom)).setContent(intent4));
		
		tabSelector = (RadioGroup)findViewById(R.id.tabs_replace);
        tabSelector.setOnCheckedChangeListener(this);
        // The tab-change listener is attached only after all tabs are added, so the first tab's
        // tag is recorded here by hand rather than through onTabChanged.
        Globals.setProgressTag(tabHost.getCurrentTabTag());
        tabHost.setOnTabChangedListener(this);        
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids mix a string resource id and menu item ids; showDialog caches the dialog per
		// id, so each is built once.
		switch (id) {
		case R.string.no_calls:
			return (new AlertDialog.Builder(this))
               .setTitle(R.string.no_calls)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setMessage(R.string.not_supported)
               .setCancelable(true)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int whichButton) {
            		   dialog.dismiss();
            	   }
               })
               .create();
		case R.id.save_all:
			return (new AlertDialog.Builder(this))
	           .setTitle(R.string.mnu_save_all)
	           .setIcon(android.R.drawable.ic_dialog_alert)
	           .setMessage(R.string.confirm_msg)
	           .setCancelable(true)
	           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   // After a successful save the in-memory lists are cleared only when no tab
					   // tag is recorded or the contact tab is current; on failure a toast is
					   // shown and nothing is cleared.
					   if (Globals.saveAll()) {
						   if (Globals.getProgressTag() == null || Globals.getProgressTag().equals("ByContactActivity"))
							   Globals.clearAll();
					   }
					   else
						   Toast.makeText(Globals.instance, R.string.insert_failure, Toast.LENGTH_SHORT).show();
				   }
			   })
	           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   dialog.dismiss();
				   }
			   })
	           .create();
		case R.id.clear_all:
			return (new AlertDialog.Builder(this))
               .setTitle(R.string.mnu_delete_all)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setMessage(R.string.confirm_msg)
               .setCancelable(true)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   // The lists are cleared only if the call log deletion reports success, so
					   // the screen stays in step with the stored log.
					   if (Globals.clearCallLog())
						   Globals.clearAll();
					   else
						   Toast.makeText(Globals.instance, R.string.remove_failure, Toast.LENGTH_SHORT).show();
				   }
			   })
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   dialog.dismiss();
				   }
			   })
			   .create();
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// The Globals reference is dropped first so nothing reaches this activity once it starts
		// being destroyed.
		Globals.setTabActivity(null);
		super.onDestroy();
		Globals.analyticsTracker.stop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.analyze_all:
			// A null or empty id array means there is nothing to analyze, so the no-calls dialog
			// is shown instead of the statistics screen.
			long[] ids = Globals.getCallIds();
			if (ids == null || ids.length <= 0)
				showDialog(R.string.no_calls);
			else {
				Intent intent = new Intent(this, StatisticsActivity.class);
				// The statistics screen receives the call ids under "Dates" and the caller name
				// under "Param1".
				intent.putExtra("Dates", ids);
				intent.putExtra("Param1", "Home");
				startActivity(intent);
			}
			return true;
		case R.id.save_all:
			showDialog(R.id.save_all);
			return true;
		case R.id.clear_all:
			showDialog(R.id.clear_all);
			return true;
		case R.id.preferences:
            Globals.analyticsTracker.trackPageView("/preferencesPage");
            startActivity(new Intent(this, Preferences.class));
            return true;
		case R.id.about:
			StringBuilder title = new StringBuilder(getString(R.string.app_name));
			// The title becomes the app name followed by the version in parentheses, as in "Name
			// (vX)".
			title.append(" (v").append(Globals.getAppVersion()).append(')');

			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.info_page, (ViewGroup)findViewById(R.id.root));
			(new AlertDialog.Builder(this))
				.setView(view)
				.setTitle(title.toString())
				.setIcon(R.drawable.icon)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.feedback, new HomeActionListener(this))
				.setNeutralButton(R.string.help, new WebsiteClickListener(this))
				.show();
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Globals.analyticsTracker.dispatch();
		// Leaving while the contact tab is current switches to the call type tab first, so the app
		// never comes back on the contact tab.
		if (getTabHost().getCurrentTabTag().equals("ByContactActivity"))
			getTabHost().setCurrentTabByTag("ByCallTypeActivity");
		super.onPause();
	}

	@Override
	protected void onResume() {
		StringBuilder criteria = new StringBuilder(Calls.TYPE);
		// The selection reads "type=3 AND new=1", matching missed calls not yet seen; only the row
		// count is used, so the projection asks for just the date column.
		criteria.append('=').append(Calls.MISSED_TYPE).append(" AND ").append(Calls.NEW).append("=1");
		Cursor cursor = getContentResolver().query(Calls.CONTENT_URI, projection, criteria.toString(), null, null);
        if (cursor != null) {
        	// With at least one new missed call the loading flag is set and the call type tab is
        	// brought forward; a null cursor skips this step.
        	if (cursor.getCount() > 0) {
				Globals.setLoading(true);
				getTabHost().setCurrentTabByTag("ByCallTypeActivity");
			}
			cursor.close();
		}
		// The tabs resume only after the loading mark is set, so the call type tab sees it.
		super.onResume();
	}

	@Override
	public void onTabChanged(String tag) {
		try {
    		// Any tab change first hides the progress bar and records the new tag, even for a tag
    		// not listed below.
    		Globals.hideProgressBar();
    		Globals.setProgressTag(tag);
    		if (tag.equals("ByCallTypeActivity")) {
	        	// Checking the radio keeps the replacement strip in step when the tab changes by
	        	// some path other than the radio group.
	        	tabSelector.check(R.id.type_select);
	        	Globals.analyticsTracker.trackPageView("/callTypeTab");
    		}
    		else if (tag.equals("ByDateActivity")) {
	        	tabSelector.check(R.id.date_select);
	        	Globals.analyticsTracker.trackPageView("/dateTab");
    		}
    		else if (tag.equals("ByContactActivity")) {
	        	tabSelector.check(R.id.contact_select);
	        	Globals.analyticsTracker.trackPageView("/contactTab");
    		}
    		else if (tag.equals("CustomSelectActivity")) {
	        	tabSelector.check(R.id.custom_select);
	        	Globals.analyticsTracker.trackPageView("/filterTab");
    		}
		}
		catch (Exception e) {
			Globals.sendErrorReport(e);
		}
	}
}
