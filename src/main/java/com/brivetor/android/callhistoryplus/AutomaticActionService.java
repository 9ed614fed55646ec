package com.brivetor.android.callhistoryplus;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import java.util.ArrayList;

/**
 * Each intent is handled on the service's own worker thread, one at a time, so the call log
 * queries below do not run on the main thread.
 */
public class AutomaticActionService extends IntentService {
	public AutomaticActionService() {super(AutomaticActionService.class.getSimpleName());}



	/** Holds a list (array) of call dates (from the Calls table, guaranteed unique) to perform
	 *  an automatic operation on, returns an array containing all those matching specified filter
	 *  criteria in array returned. <tt>Globals.lookupContact()</tt> will be called to find
	 *  call info for each date in array.
	 *  @param callDates Holds array of call dates to filter
	 *  @param numDates Value specifying number of dates in <tt>callDates</tt> to check
	 *  @param checkOutgoingCalls Value specifying if to filter outgoing calls
	 *  @param checkIncomingCalls Value specifying if to filter incoming calls
	 *  @param checkMissedCalls Value specifying if to filter missed calls
	 *  @param filterContacts Value specifying if to filter contacts
	 *  @param filterList Holds list of contact lookup keys to check if <tt>filterContacts</tt>
	 *  requested; entries for all contacts to use must be explicitly listed
	 *  @return matching dates, or <tt>null</tt> if none match
	 */
	private static long[] filterCallDates(long[] callDates, int numDates, boolean checkOutgoingCalls, boolean checkIncomingCalls, boolean checkMissedCalls, boolean filterContacts, ArrayList filterList) {
		// Sized for the case where every date matches, then trimmed to the match count at the end.
		long[] dates = new long[numDates];
		int added = 0;
		
		// With no call type selected nothing can match, so the loop is skipped and null is
		// returned.
		if (checkOutgoingCalls || checkIncomingCalls || checkMissedCalls) {
			for (int ii=0; ii<numDates; ii++) {
				// build call info and do filter check
				CallEntry entry = Globals.lookupContact(callDates[ii]);
				
				if (entry == null) {
					continue;
				}
				
				// When contact filtering is on, a null list skips every call, so only explicitly
				// listed lookup keys ever pass.
				if (filterContacts && (filterList == null || (filterList != null && !filterList.contains(entry.lookupKey)))) {
					continue;
				}
				
				// The three branches are exclusive, so each date is added at most once; entries of
				// any other type are never added.
				if (checkOutgoingCalls && entry.type == CallLog.Calls.OUTGOING_TYPE) {
					dates[added++] = callDates[ii];
				} else if (checkIncomingCalls && entry.type == CallLog.Calls.INCOMING_TYPE) {
					dates[added++] = callDates[ii];
				} else if (checkMissedCalls && entry.type == CallLog.Calls.MISSED_TYPE) {
					dates[added++] = callDates[ii];
				}
			}
		}
		
		// Callers test for null, never for an empty array.
		if (added == 0) dates = null;
		else {
			// Trim to the matches, e.g. 5 dates with 2 matches give a 2-element array.
			long[] tempcopy = new long[added];
			
			System.arraycopy(dates, 0, tempcopy, 0, added);
			dates = tempcopy;
		}
		
		return dates;
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// If the process dies before onHandleIntent returns, the intent is redelivered and the new
		// calls are handled again.
		setIntentRedelivery(true);
	}
	
	
	
	/** Saves or deletes the call entries added to the Call Log Content Provider after the time
	 *  stored under the <tt>last_handled_call_date</tt> preference key (current time if unset),
	 *  as selected by the automatic operation preferences.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// build preference values list
		boolean autoSave, autoDelete;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Globals.instance);
		
		autoSave = prefs.getBoolean("do_auto_save_preference", false);
		autoDelete = prefs.getBoolean("do_auto_delete_preference", false);
		
		// only do something if required
		if (autoSave || autoDelete) {
			// With no stored value only calls dated after now qualify, so older history is never
			// saved or deleted automatically.
			long lastDate = prefs.getLong("last_handled_call_date", System.currentTimeMillis());
			StringBuilder whereClause = new StringBuilder("date>");
			
			whereClause.append(lastDate);
			
			// query call log for dates of all calls added since last handled date
			ContentResolver cresolver = getContentResolver();
			Cursor calls = null;
			long[] date_result = null;
			int num_calls = 0;
			
			try {
				// Newest first; this order is kept in date_result and in both filtered arrays.
				calls = cresolver.query(CallLog.Calls.CONTENT_URI, new String[]{"date"}, whereClause.toString(), null, "date DESC");
				if (calls != null && calls.moveToFirst()) {
					num_calls = calls.getCount();
					date_result = new long[num_calls];
					
					int ii = 0;
					// The array was sized from getCount(), so at most num_calls rows are copied.
					do {date_result[ii++] = calls.getLong(0);} while (calls.moveToNext());
					
					calls.close();
				} else if (calls != null) calls.close();
			} catch (Exception e) {
				// close cursor to avoid resource leaks
				if (calls != null) calls.close();
			}
				
			// Nothing is done when no calls are newer than lastDate or the query failed before
			// counting.
			if (num_calls != 0) {
				// Save and delete filter the same date_result independently, so one call can be
				// both queued for the calendar and deleted.
				if (autoSave) {
					boolean checkOutgoingCalls = prefs.getBoolean("save_outgoing_call_preference", false);
					boolean checkIncomingCalls = prefs.getBoolean("save_incoming_call_preference", false);
					boolean checkMissedCalls = prefs.getBoolean("save_missed_call_preference", false);
					boolean filterContacts = prefs.getBoolean("do_restrict_save_preference", false);
					ArrayList filterList = filterContacts ? Preferences.getStringListPref("save_contact_list") : null;
					long[] saveDates = filterCallDates(date_result, num_calls, checkOutgoingCalls, checkIncomingCalls, checkMissedCalls, filterContacts, filterList);
					
					if (saveDates != null) Globals.queueCalendarWrite(saveDates);
				}
				if (autoDelete) {
					boolean checkOutgoingCalls = prefs.getBoolean("delete_outgoing_call_preference", false);
					boolean checkIncomingCalls = prefs.getBoolean("delete_incoming_call_preference", false);
					boolean checkMissedCalls = prefs.getBoolean("delete_missed_call_preference", false);
					boolean filterContacts = prefs.getBoolean("do_restrict_delete_preference", false);
					ArrayList filterList = filterContacts ? Preferences.getStringListPref("delete_contact_list") : null;
					long[] deleteDates = filterCallDates(date_result, num_calls, checkOutgoingCalls, checkIncomingCalls, checkMissedCalls, filterContacts, filterList);
					
					if (deleteDates != null) {
						// The builder is reused for the delete clause; the earlier "date>" text is
						// discarded here.
						whereClause.setLength(0);
						
						int limit = deleteDates.length;
						
						if (limit > 1) {
							// form IN group
							for (int ii=0; ii<limit; ii++) whereClause.append(deleteDates[ii]).append(", ");
							// With dates 10 and 20 the group is "10, 20, " (length 8); deleting
							// index 6 leaves "10, 20 ", and the trailing space is valid inside IN
							// ( ).
							int len = whereClause.length();
							whereClause.delete(len - 2, len - 1);	// remove last ','
							String group = whereClause.toString();
							whereClause.setLength(0);
							whereClause.append(CallLog.Calls.DATE).append(" IN (").append(group).append(")");
						} else whereClause.append(CallLog.Calls.DATE).append("=").append(deleteDates[0]);
						
						// The clause holds only long values, so no quoting is needed.
						Globals.deleteCallLogEntries(whereClause.toString());
					}
				}
			}
		}
	}
}
