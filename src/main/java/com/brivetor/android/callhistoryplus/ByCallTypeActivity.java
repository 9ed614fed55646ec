package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows outgoing, incoming and missed calls as three groups; a worker thread reloads the dates and
 * the Observer callback wakes it when the call data changes.
 */
public class ByCallTypeActivity extends ExpandableListActivity implements OnClickListener, Runnable, Observer {
	/** Holds call log timestamps for each call type; index 0 holds outgoing calls, index 1
	 *  incoming calls and index 2 missed calls */
	long[][] callDates = new long[3][];
	/** Holds timestamps of first Call Log entry for each handled call type */
	private long[] firstDates = {0, 0, 0};
	/** Holds timestamps of last Call Log entry for each handled call type */
	private long[] lastDates = {0, 0, 0};
	/** Holds total number of call entries for each handled Call Log entry type */
	private int[] counts = {0, 0, 0};
	/** Data structure for storing all displayed data during configuration changes */
	private CallArrays retained = null;
	/** Value for showing message if list is empty */
	TextView emptyView = null;
	/** StringBuilder object for storing Call type where clauses for queries */
	StringBuilder typeQuery = new StringBuilder();
	
	/** Adapter for handling expandable list */
	CallHistoryAdapter adapter;
	/** Handler for processing common actions */
	private Handler handler = new ByCallTypeHandler(this);
	/** Holds worker thread to load cursor data */
	private volatile Thread worker;
	/** Worker replaced by the last start; the new worker waits until it has ended */
	private Thread stoppedWorker;
	/** Set by worker thread as it starts loading the call lists and cleared by <tt>update()</tt>
	 *  when they must be reloaded; worker thread waits on this object while it is set */
	private RemoteFetcher loadState = new RemoteFetcher();
	/** Tracks if worker thread should keep running */
	private volatile boolean running = false;
	
	
	
	/** Starts worker thread loading the call lists */
	private void startWorker() {
		// Both onCreate and onStart call this, and the flag keeps them from starting a second
		// thread.
		if (!running) {
			// worker thread runs until killed or activity invalidated
			running = true;
			stoppedWorker = worker;
			worker = new Thread(this);
			worker.start();
		}
	}
	
	
	
	/** Stops worker thread, invoke when activity is invalidated */
	private void stopWorker() {
		// The flag is cleared before the interrupt so that the loop, woken from its wait, exits on
		// its next check.
		running = false;
		if (worker != null) worker.interrupt();
	}
	
	
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Group position is used directly as the callDates index, so group order must stay
		// outgoing, incoming, missed.
		Globals.startCallAction(this, callDates[groupPosition][childPosition]);
		
		return true;	// mark as consumed
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pic:
				// start add to contact action
				try {
					Globals.analyticsTracker.trackEvent("Actions", "Add_contact", "From_call_history_list", 0);
					
					// The picture view's tag is expected to hold the phone number as a String.
					String number = (String)v.getTag();
					Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					
					intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
	                startActivity(intent);
				} catch (Exception e) {
					// failure to start contact editor is ignored
				}
				return;
		}
	}
	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)item.getMenuInfo();
		
		// handling differs depending on if was invoked on child or group
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// Children are date values boxed as Long.
			long date = (Long)adapter.getChild(group, child);
			
			switch (item.getItemId()) {
				case R.string.mnu_view_details:
					Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 0);
					
					// start call details dialog for selected call
					Intent intent = new Intent(this, CallDetailsDialog.class);
					intent.putExtra("date", date);
					startActivity(intent);
					result = true;
					break;
				case R.string.mnu_add_to_calendar:
					Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 0);
					
					// add selected call to calendar
					Globals.addToCalendar(date, null);
					result = true;
					break;
				case R.string.mnu_delete_single:
					Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 0);
					
					// delete selected call
					Globals.deleteCallLogEntry(date);
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			
			switch (item.getItemId()) {
				case R.string.mnu_view_stats:
					Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual",1);
					
					// make deep copy of selected array
					int limit = callDates[group].length;
					long[] temp = new long[limit];
					
					System.arraycopy(callDates[group], 0, temp, 0, limit);
					
					// invoke statistics activity on copy
					Intent intent = new Intent(this, StatisticsActivity.class);
					intent.putExtra("Dates", temp);
					intent.putExtra("Param1", "ByCallTypeActivity");
					intent.putExtra("Param2", group);
					startActivity(intent);
					
					result = true;
					break;
				case R.string.mnu_add_to_calendar:
					Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual",1);
					
					// build and send deep copy
					limit = callDates[group].length;
					// Copied for the same reason, so queued calendar writes are not changed by a
					// reload.
					temp = new long[limit];
					System.arraycopy(callDates[group], 0, temp, 0, limit);
					Globals.queueCalendarWrite(temp);
					
					result = true;
					break;
				case R.string.mnu_delete_single:
					// build dialog for specified call type
					typeQuery.setLength(0);
					// Maps group index to call type: 0 outgoing, 1 incoming, anything else missed.
					typeQuery.append(CallLog.Calls.TYPE).append("=").append(group == 0 ? CallLog.Calls.OUTGOING_TYPE : (group == 1 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE));
					String query = typeQuery.toString();
					
					StringBuilder title = new StringBuilder(getString(R.string.delete_title));
					
					title.append("\n").append(adapter.getGroupTitle(group));
					new AlertDialog.Builder(this).setTitle(title.toString()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_msg).setCancelable(true).setPositiveButton(android.R.string.yes, new DeleteEntryListener(query)).setNegativeButton(android.R.string.no, new DismissNoticeListener()).show();
					
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else result = super.onContextItemSelected(item);
		
		return result;
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_content);
		
		// retrieve any existing data
		retained = (CallArrays)getLastNonConfigurationInstance();
		if (retained != null) {
			// fill in fields with existing data
			callDates = retained.callDates;
			firstDates = retained.firstDates;
			lastDates = retained.lastDates;
			counts = retained.counts;
		}
		
		emptyView = (TextView)findViewById(android.R.id.empty);
		
		// setup displayed view
		adapter = new CallHistoryAdapter(this);
		setListAdapter(adapter);
		registerForContextMenu(getExpandableListView());
		
		Globals.addCallObserver(this);
		startWorker();
	}
	
	
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// get position information
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			long date = (Long)adapter.getChild(group, child);
			
			Globals.buildContextMenu(menu, date, null);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			
			// Group actions read callDates[group].length, so they are offered only for groups that
			// have children.
			if (adapter.getChildrenCount(group) > 0) {
				menu.setHeaderTitle(adapter.getGroupTitle(group));
				menu.add(0, R.string.mnu_view_stats, 0, R.string.mnu_view_stats);
				menu.add(0, R.string.mnu_add_to_calendar, 1, R.string.mnu_add_to_calendar);
				menu.add(0, R.string.mnu_delete_single, 2, R.string.mnu_delete_single);
			}
		}
	}
	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case R.string.private_num:
				return new AlertDialog.Builder(this).setTitle(R.string.private_num).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.not_supported).setCancelable(true).setPositiveButton(android.R.string.yes, new DismissAlertListener()).create();
		}
		
		return null;
	}
	

	
	@Override
	protected void onDestroy() {
		// The observer is removed first so that no update wakes a worker that is being stopped.
		Globals.removeCallObserver(this);
		stopWorker();
		super.onDestroy();
	}
	
	
	
	@Override
	protected void onResume() {
		// expand missed calls group when requested
		if (Globals.isLoading()) {
			// Group 2 is the missed calls group.
			getExpandableListView().expandGroup(2);
			Toast.makeText(this, R.string.missed_calls_msg, Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(1004);
		}
		
		super.onResume();
	}
	
	
	
	/** Saves all data loaded from Call Log so far; invoked by system when
	 *  configuration changes */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The arrays are handed over by reference; the new activity instance continues with the
		// same arrays.
		if (retained == null) retained = new CallArrays();
		
		retained.callDates = callDates;
		retained.firstDates = firstDates;
		retained.lastDates = lastDates;
		retained.counts = counts;
		
		return retained;
	}
	

	
	/** Restarts worker thread when activity becomes visible */
	@Override
	protected void onStart() {
		startWorker();
		super.onStart();
	}
	

	
	/** Stops worker thread when activity is no longer visible */
	@Override
	protected void onStop() {
		stopWorker();
		super.onStop();
	}
	
	
	
	/** Worker thread loop reloading call dates for each call type when required */
	@Override
	public void run() {
		// main processing loop
		while (running && worker == Thread.currentThread()) {
			// wait until data must be reloaded, this tab is shown and a replaced worker has ended
			synchronized (loadState) {
				// The one-second timeout makes the loop recheck running and the shown tab even
				// without a notify; an interrupt also ends the wait and is ignored here.
				if (loadState.isCancelled() || !Globals.getProgressTag().equals("ByCallTypeActivity")
						|| (stoppedWorker != null && stoppedWorker.isAlive())) {
					try {loadState.wait(1000L);} catch (InterruptedException e) {}
					continue;
				}
				// this pass takes the request; a change during it clears the flag for another pass
				loadState.setCancelled(true);
			}
			
			// reload call dates
			Cursor calls = null;
			
			try {
				ContentResolver cresolver = getContentResolver();
				String[] columns = {CallLog.Calls.DATE};
				StringBuilder whereClause = new StringBuilder();
				
				whereClause.append(CallLog.Calls.TYPE).append("=").append(CallLog.Calls.OUTGOING_TYPE);
				calls = cresolver.query(CallLog.Calls.CONTENT_URI, columns, whereClause.toString(), null, "date DESC");
				if (calls != null) {
					int num_calls = calls.getCount();
					long first_ref = 0;
					long last_ref = 0;
					
					// With date DESC the first row is the newest call and the last row the oldest.
					if (calls.moveToFirst()) first_ref = calls.getLong(0);
					if (calls.moveToLast()) last_ref = calls.getLong(0);
					
					// see if anything has changed since last call
					boolean has_changed = (num_calls != counts[0] || first_ref != firstDates[0] || last_ref != lastDates[0]);
					
					// do processing only if dataset has changed
					if (has_changed) {
						// moveToFirst fails only on an empty result, which leaves this group's
						// array null with a count of 0.
						if (calls.moveToFirst()) {
							// fill in new dataset
							num_calls = calls.getCount();
							
							// setup array for storage
							if (callDates[0] == null || callDates[0].length != num_calls) callDates[0] = new long[num_calls];
							for (int ii=0; ii<num_calls; ii++, calls.moveToNext()) callDates[0][ii] = calls.getLong(0);
						} else callDates[0] = null;
						
						// record new values
						counts[0] = num_calls;
						firstDates[0] = first_ref;
						lastDates[0] = last_ref;
					}
					
					// close cursor
					calls.close();
				}
				
				// now do incoming calls
				whereClause.setLength(0);
				whereClause.append(CallLog.Calls.TYPE).append("=").append(CallLog.Calls.INCOMING_TYPE);
				calls = cresolver.query(CallLog.Calls.CONTENT_URI, columns, whereClause.toString(), null, "date DESC");
				if (calls != null) {
					int num_calls = calls.getCount();
					long first_ref = 0;
					long last_ref = 0;
					
					if (calls.moveToFirst()) first_ref = calls.getLong(0);
					if (calls.moveToLast()) last_ref = calls.getLong(0);
					
					// see if anything has changed since last call
					boolean has_changed = (num_calls != counts[1] || first_ref != firstDates[1] || last_ref != lastDates[1]);
					
					// do processing only if dataset has changed
					if (has_changed) {
						if (calls.moveToFirst()) {
							// fill in new dataset
							num_calls = calls.getCount();
							
							// setup array for storage
							if (callDates[1] == null || callDates[1].length != num_calls) callDates[1] = new long[num_calls];
							for (int ii=0; ii<num_calls; ii++, calls.moveToNext()) callDates[1][ii] = calls.getLong(0);
						} else callDates[1] = null;
						
						// record new values
						counts[1] = num_calls;
						firstDates[1] = first_ref;
						lastDates[1] = last_ref;
					}
					
					// close cursor
					calls.close();
				}
				
				// now do missed calls
				whereClause.setLength(0);
				whereClause.append(CallLog.Calls.TYPE).append("=").append(CallLog.Calls.MISSED_TYPE);
				calls = cresolver.query(CallLog.Calls.CONTENT_URI, columns, whereClause.toString(), null, "date DESC");
				if (calls != null) {
					int num_calls = calls.getCount();
					long first_ref = 0;
					long last_ref = 0;
					
					if (calls.moveToFirst()) first_ref = calls.getLong(0);
					if (calls.moveToLast()) last_ref = calls.getLong(0);
					
					// see if anything has changed since last call
					boolean has_changed = (num_calls != counts[2] || first_ref != firstDates[2] || last_ref != lastDates[2]);
					
					// do processing only if dataset has changed
					if (has_changed) {
						if (calls.moveToFirst()) {
							// fill in new dataset
							num_calls = calls.getCount();
							
							// setup array for storage
							if (callDates[2] == null || callDates[2].length != num_calls) callDates[2] = new long[num_calls];
							for (int ii=0; ii<num_calls; ii++, calls.moveToNext()) callDates[2][ii] = calls.getLong(0);
						} else callDates[2] = null;
						
						// record new values
						counts[2] = num_calls;
						firstDates[2] = first_ref;
						lastDates[2] = last_ref;
					}
					
					// close cursor
					calls.close();
				}
				
				// notify parent that dataset is complete, unless a change came in meanwhile
				synchronized (loadState) {
					if (loadState.isCancelled()) {
						adapter.setCollapsed(false);
						handler.sendEmptyMessage(1003);
					}
				}
			} catch (Exception e) {
				// close cursor to avoid resourece leaks
				if (calls != null) calls.close();
				
				// The flag is cleared after a failure, so the next pass, a second later or on a
				// change, retries the whole reload.
				Globals.sendErrorReport(e);
				synchronized (loadState) {
					loadState.setCancelled(false);
					try {loadState.wait(1000L);} catch (InterruptedException ie) {}
				}
			}
		}
	}
	
	
	
	/** Invoked when the call data changes; wakes worker thread to reload data */
	@Override
	public void update(Observable observer, Object data) {
		// notify waiting thread
		synchronized (loadState) {
			// The list is collapsed and the handler is told before the flag is cleared, so the
			// reload starts afterwards.
			adapter.setCollapsed(true);
			handler.sendEmptyMessage(1002);
			loadState.setCancelled(false);
			// Wakes the waiting worker at once rather than after its one-second timeout.
			loadState.notifyAll();
		}
	}
}
