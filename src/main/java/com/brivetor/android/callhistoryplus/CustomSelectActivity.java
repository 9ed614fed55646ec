/*
 * Shows the calls that match a user filter of call types and a date range as one expandable group.
 * A background thread in run queries the call log with buildWhereClause and publishes the DATE
 * value of each matching call in callIds, which the menus then use as the call's id. update
 * collapses the list, clears the lock value and wakes the thread; it is called as an observer and
 * after the filter changes. The thread answers with message 1003 once its results are current.
 * Collapsing the group opens CustomSelectPreferences, whose result arrives in onActivityResult,
 * and the filter and results survive configuration changes through CallGroupState.
 */
package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class CustomSelectActivity extends ExpandableListActivity implements
		View.OnClickListener, Observer, Runnable
{
	CustomSelectAdapter adapter;
	ExpandableListView listView;
	/**
	 * Replaced by the worker thread and read on the UI thread; it is null when no call matches.
	 */
	volatile long[] callIds = null;
	// bit flags: 1 = outgoing, 2 = incoming, 4 = missed; 7 selects all types
	byte callTypes = 7;
	/**
	 * fromDate and toDate are millisecond bounds, and the query includes both of them.
	 */
	long fromDate = 0;
	long toDate = 0;
	/**
	 * The count and the first and last dates of the previous query; the worker compares each new
	 * query with them to decide whether callIds must be rebuilt.
	 */
	private long firstCallDate = 0;
	private long lastCallDate = 0;
	private int callCount = 0;
	private CallGroupState savedState = null;
	TextView emptyView = null;
	StringBuilder headerBuilder = new StringBuilder();
	/**
	 * Set when the filter changes, so the worker rebuilds callIds even if the count and end dates
	 * happen to match.
	 */
	private boolean dirty = false;
	private Handler handler = new CustomSelectHandler(this);
	/**
	 * The value is true while results are current and false when a reload is wanted; the object is
	 * also the monitor the worker waits on.
	 */
	private ToggleState lock = new ToggleState();
	private volatile Thread worker;
	// The worker that the last start replaced. The new one waits until it has ended.
	private Thread stoppedWorker;
	private volatile boolean running = false;

	/**
	 * Does nothing while a worker runs, so the calls from both onCreate and onStart start only one
	 * thread. After stopLoading, a new thread is started and the old one is kept in stoppedWorker,
	 * so the new thread waits for it to end.
	 */
	private void startLoading()
	{
		if (!running)
		{
			running = true;
			stoppedWorker = worker;
			worker = new Thread(this);
			worker.start();
		}
	}

	private void stopLoading()
	{
		// Clearing running ends the loop at its next check, and the interrupt cuts short a wait on
		// lock.
		running = false;
		if (worker != null)
			worker.interrupt();
	}

	/**
	 * Builds the SQL selection for the filter. For example, callTypes 5 (outgoing and missed) with
	 * fromDate after the first call gives "TYPE IN (OUTGOING_TYPE, MISSED_TYPE) AND
	 * DATE>=fromDate" with the constants' values. Type 7 with a range that covers the whole log
	 * gives null, which selects every call.
	 */
	private String buildWhereClause()
	{
		StringBuilder selection = new StringBuilder();
		if (callTypes != 7)
		{
			selection.append(Calls.TYPE).append(" IN (");
			boolean needsComma = false;
			if ((callTypes & 1) > 0)
			{
				selection.append(Calls.OUTGOING_TYPE);
				needsComma = true;
			}
			if ((callTypes & 2) > 0)
			{
				if (needsComma)
				{
					selection.append(", ");
				}
				selection.append(Calls.INCOMING_TYPE);
				needsComma = true;
			}
			if ((callTypes & 4) > 0)
			{
				if (needsComma)
				{
					selection.append(", ");
				}
				selection.append(Calls.MISSED_TYPE);
			}
			selection.append(")");
		}
		// Date bounds are added only when they narrow the range beyond the first or last call in
		// the log.
		if (fromDate > Globals.getFirstCallDate())
		{
			if (selection.length() > 0)
			{
				selection.append(" AND ");
			}
			selection.append(Calls.DATE).append(">=").append(fromDate);
		}
		if (toDate < Globals.getLastCallDate())
		{
			if (selection.length() > 0)
			{
				selection.append(" AND ");
			}
			selection.append(Calls.DATE).append("<=").append(toDate);
		}
		return (selection.length() == 0 ? null : selection.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is used by onGroupCollapse when it opens the settings.
		switch (requestCode)
		{
		case 1:
			if (resultCode == RESULT_OK)
			{
				byte newTypes = data.getByteExtra("CallTypes", (byte) 0);
				long newStart = data.getLongExtra("Param1", 0);
				long newEnd = data.getLongExtra("Param2", 0);
				// No type ticked is taken to mean all types.
				if (newTypes == 0)
				{
					newTypes = 7;
				}
				// Only a real change marks the results dirty and triggers a reload through update.
				if ((newTypes != callTypes) || (newStart != fromDate)
						|| (newEnd != toDate))
				{
					callTypes = newTypes;
					fromDate = newStart;
					toDate = newEnd;
					dirty = true;
					update(null, null);
				}
				else
				{
					// When the filter is unchanged or the settings were cancelled, the group is
					// expanded again, since collapsing it was what opened the settings.
					listView.expandGroup(0);
				}
			}
			else
			{
			    listView.expandGroup(0);
			}
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id)
	{
		// The child position is used directly as an index into callIds.
		Globals.startCallAction(this, callIds[childPosition]);
		return (true);
	}

	public void onClick(View vw)
	{
		switch (vw.getId())
		{
		case R.id.pic:
			try
			{
				Globals.analyticsTracker.trackEvent("Actions", "Add_contact",
						"From_call_history_list", 0);
				// The picture view's tag holds the phone number; any exception from tracking or
				// starting the contact editor is caught and dropped.
				String number = (String) vw.getTag();
				Intent contact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				contact.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				contact.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				startActivity(contact);
			}
			catch (Exception e1)
			{
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item
				.getMenuInfo();
		final int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// The adapter returns the call's id as a Long.
			final long callId = (Long) adapter.getChild(groupPos, childPos);
			boolean handled = false;
			switch (item.getItemId())
			{
			case R.string.mnu_view_details:
				Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 0);
				Intent intent = new Intent(this, CallDetailsDialog.class);
				intent.putExtra("date", callId);
				startActivity(intent);
				handled = true;
				break;

			case R.string.mnu_add_to_calendar:
				Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 0);
				Globals.addToCalendar(callId, null);
				handled = true;
				break;

			case R.string.mnu_delete_single:
				Globals.deleteCallLogEntry(callId);
				handled = true;
				break;
			}
			if (handled)
			{
				return (handled);
			}
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			// The worker may publish a new array, or null, at any time, so callIds is read once.
			final long[] shown = callIds;
			if (shown == null)
			{
				// no call matches any more, so there is nothing to act on
				return (true);
			}
			boolean handled = false;
			switch (item.getItemId())
			{
			case R.string.mnu_view_stats:
				Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 1);
				// The statistics get their own copy of the calls shown.
				long[] stat = new long[shown.length];
				System.arraycopy(shown, 0, stat, 0, stat.length);
				Intent intent = new Intent(this, StatisticsActivity.class);
				intent.putExtra("Dates", stat);
				intent.putExtra("Param1", "CustomSelectActivity");
				intent.putExtra("Param2", adapter.getFilterSummary());
				startActivity(intent);
				handled = true;
				break;

			case R.string.mnu_add_to_calendar:
				Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 1);
				long[] ids = new long[shown.length];
				System.arraycopy(shown, 0, ids, 0, ids.length);
				Globals.queueCalendarWrite(ids);
				handled = true;
				break;

			case R.string.mnu_delete_single:
				// The current filter's where clause is handed to the yes listener of the
				// confirmation dialog.
				final String whereClause = buildWhereClause();
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.delete_title))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.confirm_msg)
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes,
								new DeleteNumberListener(whereClause))
						.setNegativeButton(android.R.string.no,
								new DismissDialogListener2()).show();
				handled = true;
				break;
			}
			if (handled)
			{
				return (handled);
			}
		}
		// Items that were not handled here go to the default handling.
		return (super.onContextItemSelected(item));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content);
		// Non-null after a configuration change, when onRetainNonConfigurationInstance handed over
		// the previous state.
		CallGroupState previous = (CallGroupState) getLastNonConfigurationInstance();
		if (previous == null)
		{
			// The default range runs from the start of the first call's day to the end of the last
			// call's day.
			Calendar curFrom = Calendar.getInstance();
			curFrom.setTimeInMillis(Globals.getFirstCallDate());
			Globals.truncateToDayStart(curFrom);
			fromDate = curFrom.getTimeInMillis();
			Calendar curTo = Calendar.getInstance();
			curTo.setTimeInMillis(Globals.getLastCallDate());
			Globals.setToEndOfDay(curTo);
			toDate = curTo.getTimeInMillis();
		}
		else
		{
			savedState = previous;
			callIds = previous.callIds;
			callTypes = previous.callTypes;
			fromDate = previous.fromDate;
			toDate = previous.toDate;
			firstCallDate = previous.firstCallDate;
			lastCallDate = previous.lastCallDate;
			callCount = previous.callCount;
		}
		emptyView = (TextView) findViewById(android.R.id.empty);
		adapter = new CustomSelectAdapter(this);
		setListAdapter(adapter);
		listView = getExpandableListView();
		registerForContextMenu(listView);
		// Registers this activity as an observer so that Globals can call update; onDestroy
		// removes it.
		Globals.addCallObserver(this);
		startLoading();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			long callId = ((Long) adapter.getChild(groupPos, childPos));
			Globals.buildContextMenu(menu, callId, null);
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			// callIds is read once: the worker may clear it when no call matches any more.
			final long[] shown = callIds;
			// The menu header shows the filter name with the number of matching calls, 0 when
			// callIds is null.
			headerBuilder.setLength(0);
			headerBuilder.append(getString(R.string.custom)).append(" (").append(
					(shown == null) ? 0 : shown.length).append(")");
			menu.setHeaderTitle(headerBuilder.toString());
			menu.add(0, R.string.mnu_view_stats, 0, R.string.mnu_view_stats);
			menu.add(0, R.string.mnu_add_to_calendar, 1,
					R.string.mnu_add_to_calendar);
			menu.add(0, R.string.mnu_delete_single, 2, R.string.mnu_delete_single);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case R.string.private_num:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.private_num).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(
					R.string.not_supported).setCancelable(true).setPositiveButton(
					android.R.string.yes, new DismissDialogListener()).create();
			break;

		default:
			dialog = null;
			break;
		}
		return (dialog);
	}

	@Override
	protected void onDestroy()
	{
		// The observer is removed before the worker is stopped.
		Globals.removeCallObserver(this);
		stopLoading();
		super.onDestroy();
	}

	@Override
	public void onGroupCollapse(int groupPosition)
	{
		super.onGroupCollapse(groupPosition);
		// Collapsing the group opens the filter settings. The current filter goes along as extras,
		// and the result returns to onActivityResult with request code 1.
		Globals.analyticsTracker.trackPageView("/filterTabSettings");
		Intent intent = new Intent(this, CustomSelectPreferences.class);
		intent.putExtra("CallTypes", callTypes);
		intent.putExtra("Param1", fromDate);
		intent.putExtra("Param2", toDate);
		startActivityForResult(intent, 1);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The same CallGroupState object is reused and refreshed with the current filter and
		// results.
		if (savedState == null)
		{
			savedState = new CallGroupState();
		}
		savedState.callIds = callIds;
		savedState.callTypes = callTypes;
		savedState.fromDate = fromDate;
		savedState.toDate = toDate;
		savedState.firstCallDate = firstCallDate;
		savedState.lastCallDate = lastCallDate;
		savedState.callCount = callCount;
		return (savedState);
	}

	@Override
	protected void onStart()
	{
		// Restarts the worker that onStop stopped, so loading pauses only while the activity is
		// stopped.
		startLoading();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		stopLoading();
		super.onStop();
	}

	@Override
	public void run()
	{
		// The loop ends when stopLoading clears running or when startLoading has replaced this
		// thread.
		while (running && (worker == Thread.currentThread()))
		{
			Cursor cursor = null;
			synchronized (lock)
			{
				// The worker sleeps while results are current (lock value true), while another
				// screen owns the progress tag or while a replaced worker still runs. The
				// one-second wait re-checks these periodically.
				if (lock.getValue() || !Globals.getProgressTag().equals("CustomSelectActivity")
						|| ((stoppedWorker != null) && stoppedWorker.isAlive()))
				{
					try
					{
						lock.wait(1000);
					}
					catch (InterruptedException e)
					{
					}
					continue;
				}
				// This pass takes the request. update() during it clears the value again.
				lock.setValue(true);
			}
			try
			{
				int count = 0;
				long first = 0;
				long last = 0;
				String[] projection = new String[] { Calls.DATE };
				// Only the date column is read, in the default sort order; the count and the first
				// and last dates act as a cheap signature of the result.
				cursor = getContentResolver().query(Calls.CONTENT_URI, projection, buildWhereClause(),
						null, Calls.DEFAULT_SORT_ORDER);
				if (cursor != null)
				{
					int i;
					count = cursor.getCount();
					if (cursor.moveToFirst())
					{
						first = cursor.getLong(0);
					}
					if (cursor.moveToLast())
					{
						last = cursor.getLong(0);
					}
					// callIds is rebuilt only when that signature differs from the last pass or
					// the filter has changed.
					if ((count != callCount) || (first != firstCallDate)
							|| (last != lastCallDate) || dirty)
					{
						if (cursor.moveToFirst())
						{
							// A new array is filled and then published, so readers never see it
							// half written.
							long[] ids = new long[count];
							for (i = 0; i < count; i++)
							{
								ids[i] = cursor.getLong(0);
								cursor.moveToNext();
							}
							callIds = ids;
						}
						else
						{
							// An empty result clears callIds, so readers see null instead of an
							// empty array.
							callIds = null;
						}
						cursor.close();
					}
					else
					{
						// The value set at the pass start parks the worker until update() clears
						// it. A request during this pass keeps the list collapsed for the next.
						cursor.close();
						synchronized (lock)
						{
							if (lock.getValue())
							{
								adapter.setCollapsed(false);
								// load finished
								handler.sendEmptyMessage(1003);
							}
						}
						continue;
					}
				}
				synchronized (lock)
				{
					// A request during this pass leaves the list collapsed and dirty for the next.
					if (lock.getValue())
					{
						adapter.setCollapsed(false);
						handler.sendEmptyMessage(1003);
						dirty = false;
					}
				}
				// The signature is saved for comparison on the next pass.
				callCount = count;
				firstCallDate = first;
				lastCallDate = last;
			}
			catch (Exception e1)
			{
				// After an error the lock value is cleared, so the loop queries again a second
				// later or on the next request.
				if (cursor != null)
				{
					cursor.close();
				}
				Globals.sendErrorReport(e1);
				synchronized (lock)
				{
					lock.setValue(false);
					try
					{
						lock.wait(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
	}

	/**
	 * All of this runs under lock, so the worker sees the cleared value and the collapsed list
	 * together, and notifyAll wakes a worker waiting in lock.wait.
	 */
	public void update(Observable observable, Object data)
	{
		synchronized (lock)
		{
			adapter.setCollapsed(true);
			// load started
			handler.sendEmptyMessage(1002);
			lock.setValue(false);
			lock.notifyAll();
		}
	}
}
