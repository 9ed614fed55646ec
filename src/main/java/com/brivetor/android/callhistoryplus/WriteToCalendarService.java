package com.brivetor.android.callhistoryplus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

/**
 * A service which writes the calls pending in the preferences to calendar in the background,
 * showing progress in the status bar.
 */
public class WriteToCalendarService extends IntentService {
	// Members used to show progress in the status bar
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews notificationView;
	/** Set once an intent has shown an outcome, which stays until the user touches it */
	private boolean outcomeShown;

	/**
	 * Scratch buffer handed to Globals.addToCalendar and reused to edit the pending list. Its
	 * contents do not survive between uses.
	 */
	private final StringBuilder writeBuffer = new StringBuilder();

	/**
	 * Constructor for the IntentService
	 */
	public WriteToCalendarService() {
		super("WriteToCalendarService");
	}

	// From Service
	@Override
	public void onCreate() {
		super.onCreate();
		// Requests redelivery of the intent if the process is killed mid-write.
		this.setIntentRedelivery(true);

		// Set up the progress notification
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		String savingText = getString(R.string.saving_to_cal);
		notification = new Notification(R.drawable.statusbar_icon, savingText, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL; // Dismiss when touched
		notificationView = new RemoteViews(getPackageName(), R.layout.save_notification); // Set up a custom view
		notificationView.setImageViewResource(R.id.icon, R.drawable.icon); // Use the logo
		notificationView.setTextViewText(R.id.text, savingText);
		notificationView.setProgressBar(R.id.progress, 100, 0, false);
		notification.contentView = notificationView; // Tell the system about the custom view
		// Tell the system what should happen when the user touches the view
		Intent notificationIntent = new Intent(this, Home.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		// Every update uses the id R.string.saving_to_cal, so each notify replaces the same entry
		// instead of adding one.
		notificationManager.notify(R.string.saving_to_cal, notification); // Show it!
	}

	// From Service
	@Override
	public void onDestroy() {
		if(!outcomeShown) {
			notificationManager.cancel(R.string.saving_to_cal); // Nothing was written, so drop the progress
		}
		super.onDestroy();
	}

	// From IntentService
	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Globals.instance);
		String pendingCalls = prefs.getString("calls_pending_write", "");
		// An empty list returns without changing the notification.
		if(pendingCalls.length() == 0) {
			// Nothing to write
			return;
		}
		// Every path below ends by showing its outcome
		outcomeShown = true;
		// Do a validation on what is in the calendar preference
		int calendarId = PrefsCache.getCalendar();
		if(calendarId == -1) {
			notificationView.setTextViewText(R.id.text, getString(R.string.prefsummary_no_calendar_selected));
			notificationManager.notify(R.string.saving_to_cal, notification); // Show error and exit
			return;
		}
		TypedNumber[] calendars = Globals.getSyncAccounts();
		if(calendars == null) {
			notificationView.setTextViewText(R.id.text, getString(R.string.prefsummary_no_calendar_found));
			notificationManager.notify(R.string.saving_to_cal, notification); // Show error and exit
			return;
		}
		// Make sure the calendar still exists
		boolean calendarExists = false;
		for(TypedNumber calendar : calendars) {
			if(calendar.id == calendarId) {
				calendarExists = true;
				break;
			}
		}
		if(!calendarExists) {
			notificationView.setTextViewText(R.id.text, getString(R.string.prefsummary_no_calendar_selected));
			notificationManager.notify(R.string.saving_to_cal, notification); // Show error and exit
			return;
		}
		// Start a loop until we can successfully update the preference...
		boolean done = false;
		String[] individualIds;
		String currentPendingWrites;
		int currentCalls;
		boolean success;
		int i;
		while(true) {
			if(done) {
				// We know we can safely decrement the pending calls preference
				success = true;
				break;
			}
			// The loop writes the whole list, then rereads the preference, because calls may have
			// been queued while writing.
			individualIds = TextUtils.split(pendingCalls, ";"); // List of calls to write
			currentCalls = individualIds.length;
			// Loop through and insert calls. When a successful insert occurs, update the progress notification
			i = 0;
			while(i < currentCalls) {
				long id;
				try {
					id = Long.valueOf(individualIds[i]);
				}
				catch(Exception ex) {
					// Ids that are non-numeric or not positive are skipped, but they still advance
					// i, so the loop can still finish.
					id = 0; // Skip entries that are not numbers
				}
				if(id > 0) {
					// On a failed insert the preference is left as it was, so the whole list,
					// including ids already written, stays pending.
					if(!Globals.addToCalendar(id, writeBuffer)) {
						break; // DB error
					}
					// The bar's maximum is the number of ids. For example, after the 2nd of 4 ids
					// it shows 2/4.
					notificationView.setProgressBar(R.id.progress, currentCalls, i + 1, false); // Update progress
					notificationManager.notify(R.string.saving_to_cal, notification); // Show updated progress
				}
				++i;
			}
			if(i != currentCalls) {
				// Probably a db error, bail out
				success = false;
				break;
			}
			// All the call ids were written to calendar.
			// Re-read the current preference value to see if it has changed meanwhile
			currentPendingWrites = prefs.getString("calls_pending_write", "");
			if(currentPendingWrites.equals(pendingCalls)) {
				// The preference hasn't changed, so simply clear it
				Preferences.setCallsPendingWrite("");
				done = true;
				continue;
			}
			else {
				// Remove the calls just written from the pending preference and handle the rest
				writeBuffer.setLength(0);
				writeBuffer.append(currentPendingWrites);
				i = writeBuffer.indexOf(pendingCalls);
				if(i >= 0) {
					writeBuffer.replace(i, i + pendingCalls.length() + 1, "");
				}
				pendingCalls = writeBuffer.toString();
				Preferences.setCallsPendingWrite(pendingCalls);
				continue;
			}
		}
		notificationView.setTextViewText(R.id.text, (success ? getString(R.string.done_saving_to_cal) : getString(R.string.error)));
		notificationManager.notify(R.string.saving_to_cal, notification); // Show how far we got
	}
}
