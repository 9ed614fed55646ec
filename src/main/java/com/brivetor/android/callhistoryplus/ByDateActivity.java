package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class ByDateActivity
            extends ExpandableListActivity
              implements View.OnClickListener, Runnable, Observer {
    /**
     * array of group types
     * for each distinct type of group,
     *   if the appropriate date range occurs among the call dates:
     *     the type is in this list
     */
    int[] groupTypes;

    /**
     * array of group start offsets
     * for each entry in groupTypes:
     *   the starting offset of the corresponding group
     *   within the callDates array
     */
    int[] groupOffsets;

    /**
     * array of group titles
     */
    static String[] groupTitles;

    /**
     * array of call logs dates
     * this array is in descending order by date
     *   ie. most recent calls first
     */
    long[] callDates;

    /**
     * adapter used to map data to View items in the list
     * see GroupedCallAdapter
     */
    GroupedCallAdapter adapter;

    /**
     * view shown while the list is empty
     */
    TextView emptyView = null;

    /**
     * persistent state variables
     */
    private long firstDate = 0;
    private long lastDate = 0;
    private int callCount = 0;
    private CallStats retainedState = null;

    /**
     * shared buffer for building strings
     */
    StringBuilder textBuilder = new StringBuilder();

    /**
     * handler used to communicated with the main UI thread
     */
    private Handler handler = new DateHandler(this);

    /**
     * flag variable indicating preexisting unaltered data
     * this field acts as a wait-notify lock
     */
    private BooleanHolder loadState = new BooleanHolder();

    /**
     * flag variable that keeps the worker thread running
     */
    private volatile boolean running = false;

    /**
     * reference to the call log query thread
     */
    private volatile Thread loaderThread;

    /**
     * the query thread that the last start replaced; the new one waits until it has ended
     */
    private Thread stoppedThread;

    /**
     * starts up the work thread (if it is not already running)
     */
    private void startLoading() {
        if (!running) {
            running = true;
            stoppedThread = loaderThread;
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    /**
     * stops the work thread if it is running
     */
    private void stopLoading() {
        running = false;
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
    }

    /**
     * this implementation does not refer to the savedInstanceState parameter;
     *   cached data is saved and restored using the onRetainNonConfigurationInstance() return value
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create views from XML description
        setContentView(R.layout.tab_content);

        // extract call group titles from resources
        groupTitles = getResources().getStringArray(R.array.date_group_titles);

        // restore data from the previous instance
        CallStats oldData = (CallStats) getLastNonConfigurationInstance();
        if (oldData != null) {
            // hang on to this reference
            retainedState = oldData;

            // copy cached data to local fields
            groupTypes = oldData.groupTypes;
            groupOffsets = oldData.groupOffsets;
            callDates = oldData.callDates;
            firstDate = oldData.firstDate;
            lastDate = oldData.lastDate;
            callCount = oldData.callCount;
        }

        emptyView = (TextView) findViewById(android.R.id.empty);
        // setup adapters
        adapter = new GroupedCallAdapter(this);
        setListAdapter(adapter);

        // register for context menu
        registerForContextMenu(getExpandableListView());

        // begin observing calls for update events
        Globals.addCallObserver(this);

        // populate list
        startLoading();
    }

    /**
     * Creates context menu and inserts menu items for call log entries.
     *
     * @param menu     the context menu displayed
     * @param v        the View the context menu is attached to
     * @param menuInfo additional menu info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // discern whether the context menu is for call entries or the group header
        ExpandableListView.ExpandableListContextMenuInfo info
                = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // create the requested menu
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // get these ids
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

            // get the date
            long time = (Long) adapter.getChild(groupPos, childPos);

            Globals.buildContextMenu(menu, time, null);
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // get this id
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

            // name the menu
            menu.setHeaderTitle(adapter.getGroupTitle(groupPos));

            // create menuitems from resources
            menu.add(0, R.string.mnu_view_stats, 0, R.string.mnu_view_stats);
            menu.add(0, R.string.mnu_add_to_calendar, 1, R.string.mnu_add_to_calendar);
            menu.add(0, R.string.mnu_delete_single, 2, R.string.mnu_delete_single);
        }
    }

    /**
     * Handles context menu item selection.
     *
     * @param item selected menu item
     * @return true if the selection was handled, false otherwise
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // discern whether the selection is for call entries or the group header
        ExpandableListView.ExpandableListContextMenuInfo info
                = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // process the requested selection
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // get these ids
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

            // get the date
            long time = (Long) adapter.getChild(groupPos, childPos);

            switch (item.getItemId()) {
                case R.string.mnu_view_details:
                    // record this event
                    Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 0);
                    // launch details page
                    startActivity(new Intent(this, CallDetailsDialog.class)
                            .putExtra("date", time));
                    handled = true;
                    break;
                case R.string.mnu_add_to_calendar:
                    // record this event
                    Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 0);
                    // add to Calendar
                    Globals.addToCalendar(time, null);
                    handled = true;
                    break;
                case R.string.mnu_delete_single:
                    // record this event
                    Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 0);
                    // remove from call log
                    Globals.deleteCallLogEntry(time);
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // get this id
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

            switch (item.getItemId()) {
                case R.string.mnu_view_stats:
                    // record this event
                    Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 1);
                    // get selected entries
                    int len = adapter.getChildrenCount(groupPos);
                    long[] values = new long[len];
                    System.arraycopy(callDates, groupOffsets[groupPos], values, 0, len);
                    // launch stats page
                    startActivity(new Intent(this, StatisticsActivity.class)
                            .putExtra("Dates", values)
                            .putExtra("Param1", "ByDateActivity")
                            .putExtra("Param2", groupTypes[groupPos]));
                    handled = true;
                    break;
                case R.string.mnu_add_to_calendar:
                    // record this event
                    Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 1);
                    // get selected entries
                    len = adapter.getChildrenCount(groupPos);
                    values = new long[len];
                    System.arraycopy(callDates, groupOffsets[groupPos], values, 0, len);
                    // add to Calendar
                    Globals.queueCalendarWrite(values);
                    handled = true;
                    break;
                case R.string.mnu_delete_single:
                    // get range of group
                    len = adapter.getChildrenCount(groupPos);

                    // set up selection clauses
                    textBuilder.setLength(0);
                    String rangeSel = textBuilder
                            .append(CallLog.Calls.DATE).append(" <= ").append(adapter.getChild(groupPos, 0))
                            .append(" AND ")
                            .append(CallLog.Calls.DATE).append(" >= ").append(adapter.getChild(groupPos, len - 1))
                            .toString();
                    textBuilder.setLength(0);
                    String singleSel = textBuilder
                            .append(CallLog.Calls.DATE).append("=").append(adapter.getChild(groupPos, 0))
                            .toString();

                    // a single entry is selected by its exact date
                    String selection = len > 1 ? rangeSel : singleSel;

                    // ask for confirmation before removing from call log
                    String groupTitle = adapter.getGroupTitle(groupPos);
                    textBuilder.setLength(0);
                    textBuilder.append(getString(R.string.delete_title)).append("\n")
                            .append(groupTitle);
                    new AlertDialog.Builder(this)
                            .setTitle(textBuilder.toString())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.confirm_msg)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DeleteListener(selection))
                            .setNegativeButton(android.R.string.no, new CloseListener())
                            .show();
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates dialogs with the specified ID.
     *
     * @param id the id of the dialog to build
     * @return the new dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case R.string.private_num:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.private_num)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.not_supported)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DismissListener())
                        .create();
                break;
        }

        return dialog;
    }

    /**
     * Releases resources when this activity is no longer needed.
     * Stops observing the call log and shuts down the worker thread.
     * To restore saved state, use onRetainNonConfigurationInstance().
     *
     * @see #onRetainNonConfigurationInstance()
     */
    @Override
    protected void onDestroy() {
        // no more observing
        Globals.removeCallObserver(this);

        // shut down worker thread
        stopLoading();

        super.onDestroy();
    }

    /**
     * Retains a reference to the call log cache.
     * Called when the activity is destroyed during a configuration change.
     *
     * @see #onCreate(Bundle)
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (retainedState == null) {
            retainedState = new CallStats();
        }
        retainedState.groupTypes = groupTypes;
        retainedState.groupOffsets = groupOffsets;
        retainedState.callDates = callDates;
        retainedState.firstDate = firstDate;
        retainedState.lastDate = lastDate;
        retainedState.callCount = callCount;

        // this reference is kept in the activity record
        return retainedState;
    }

    /**
     * Called when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        // start the worker thread
        startLoading();
        super.onStart();
    }

    /**
     * Called when this activity becomes invisible.
     */
	@Override
    protected void onStop() {
        // shut down worker thread
        stopLoading();
        super.onStop();
    }

    /**
     * Handles clicks on a list entry's picture
     * by offering to add its phone number as a contact.
     *
     * @param v the view that was clicked
     */
    @SuppressWarnings("deprecation")
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pic:
                try {
					// record this event
                    Globals.analyticsTracker.trackEvent("Actions", "Add_contact", "From_call_history_list", 0);
                    // get the phone number
                    String number = (String) v.getTag();
                    // add phone number to new contact
                    Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    i.setType("vnd.android.cursor.item/contact");
                    i.putExtra("phone", number);
                    startActivity(i);
                    break;
                } catch (Exception ex) {
                    // ignore unanticipated failures
                }
        }
    }

    /**
     * Starts the details page for the selected entry .
     *
     * @param parent      The ExpandableListView where the click happened
     * @param v           The view within the expandable list/adapter that was clicked
     * @param groupPos    The group position that contains the child that was clicked
     * @param childPos    The child position within the group
     * @param id          The row id of the child that was clicked
     *
     * @return True if the click was handled
     */
    public boolean onChildClick(ExpandableListView parent, View v,
                int groupPos, int childPos, long id) {
        // start the details activity
        Globals.startCallAction(this, callDates[groupOffsets[groupPos] + childPos]);
		return true;
    }

    /**
     * Scans call logs for new entries and updates the list display.
     * Waits until the call log has changed and this tab is showing.
     */
    public void run() {
        // repeat until stopped or replaced by a newer thread
        while (running && loaderThread == Thread.currentThread()) {
            synchronized (loadState) {
                // wait while the data is current, another tab is showing or a stopped thread is
                //   still loading
                if (loadState.getValue() || !Globals.getProgressTag().equals("ByDateActivity")
                        || (stoppedThread != null && stoppedThread.isAlive())) {
                    try {
                        loadState.wait(1000);
                    } catch (InterruptedException ex) {
                        // loop continues
                    }
                    continue;
                }
                // this pass takes the request; a change during it asks for another pass
                loadState.setValue(true);
            }

            Cursor resultCursor = null;
            try {
                // retrieve call log in reverse chronological order
                String[] projection = new String[]{CallLog.Calls.DATE};
                resultCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                                null, null, CallLog.Calls.DEFAULT_SORT_ORDER);

                int count;
                long min;
                long max;
                if (resultCursor == null) {
                    // this does not happen unless resources are exhausted
                    callDates = null;
                    groupTypes = null;
                    groupOffsets = null;
                    count = 0;
                    min = 0;
                    max = 0;
                } else {
                    // extract basic call attributes
                    count = resultCursor.getCount();
                    min = resultCursor.moveToFirst()
                               ? resultCursor.getLong(0) : 0;
                    max = resultCursor.moveToLast()
                               ? resultCursor.getLong(0) : 0;

                    // if no change, skip the rest
                    if (count == callCount
                          && min == firstDate && max == lastDate) {
                        // close the cursor to free connections
                        resultCursor.close();
                        resultCursor = null;

                        // notify main thread, unless a change came in during this pass
                        synchronized (loadState) {
                            if (loadState.getValue()) {
                                adapter.setCollapsed(false);
                                handler.sendEmptyMessage(1003);
                            }
                        }
                        continue;
                    }

                    // rewind the cursor
                    if (resultCursor.moveToFirst()) {
                        int i;
                        long time;
                        Calendar now = Calendar.getInstance();
                        Calendar calendar = Calendar.getInstance();
                        Globals.truncateToDayStart(calendar);

                        // get time for today
                        long startToday = calendar.getTimeInMillis();
                        // get time for yesterday
                        long startYesterday = startToday - DateUtils.DAY_IN_MILLIS;

                        // determine last week
                        calendar.setTimeInMillis(now.getTimeInMillis());
                        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        Globals.setToEndOfDay(calendar);
                        long endLastWeek = calendar.getTimeInMillis();
                        calendar.add(Calendar.DAY_OF_MONTH, -7);
                        long startLastWeek = calendar.getTimeInMillis() + 1; // plus 1 millisecond

                        // determine last month
                        calendar.setTimeInMillis(now.getTimeInMillis());
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        Globals.truncateToDayStart(calendar);
                        calendar.add(Calendar.MILLISECOND, -1);
                        long endLastMonth = calendar.getTimeInMillis();
                        calendar.setTimeInMillis(now.getTimeInMillis());
                        calendar.add(Calendar.MONTH, -1);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        Globals.truncateToDayStart(calendar);
                        calendar.add(Calendar.MILLISECOND, -1);
                        long endMonthBeforeLast = calendar.getTimeInMillis();

                        // allocate space for all the entries
                        callDates  = new long[count];

                        // maps each group type to the offset of its first entry
                        SparseIntArray offsets = new SparseIntArray();

                        // iterate over entries in each group
                        i = 0;
                        do {
                            // put this time in the array
                            time = resultCursor.getLong(0);
                            callDates[i++] = time;

                            // the purpose of this code is to find the offset of the
                            //   first entry in each call date group
                            if (time > endMonthBeforeLast && time <= endLastMonth) {
                                // this is last month
                                if (offsets.indexOfKey(5) < 0) {
                                    offsets.put(5, resultCursor.getPosition());
                                }
                            } else if (time >= startToday) {
                                // this is Today
                                if (offsets.indexOfKey(0) < 0) {
                                    offsets.put(0, resultCursor.getPosition());
                                }
                            } else if (time <= endMonthBeforeLast) {
                                // this is before last month
                                if (offsets.indexOfKey(6) < 0) {
                                    offsets.put(6, resultCursor.getPosition());
                                }
                            } else if (time >= startLastWeek && time <= endLastWeek) {
                                // this is last week
                                if (offsets.indexOfKey(3) < 0) {
                                    offsets.put(3, resultCursor.getPosition());
                                }
                            } else if (time >= startYesterday && time < startToday) {
                                // this is yesterday
                                if (offsets.indexOfKey(1) < 0) {
                                    offsets.put(1, resultCursor.getPosition());
                                }
                            } else if (time > endLastWeek) {
                                // this is this week, before Yesterday
                                if (offsets.indexOfKey(2) < 0) {
                                    offsets.put(2, resultCursor.getPosition());
                                }
                            } else {
                                // this is between last month and last week
                                if (offsets.indexOfKey(4) < 0) {
                                    offsets.put(4, resultCursor.getPosition());
                                }
                            }

                            // signal progress every 16 entries
                            if ((i & 0x0F) == 0) {
                                Message msg = handler.obtainMessage(1001);
                                msg.arg1 = i * 95 / count;
                                handler.sendMessage(msg);
                            }
                        } while (resultCursor.moveToNext());

                        // close the cursor to free connections
                        resultCursor.close();
                        resultCursor = null;

                        // copy indexes into final arrays
                        int size = offsets.size();
                        groupTypes = new int[size];
                        groupOffsets = new int[size];
                        // insert any detected buckets in order
                        //    (this removes empty buckets)
                        for (i = 0, size = 0; i <= 6; i++) {
                            if (offsets.indexOfKey(i) >= 0) {
                                groupTypes[size] = i;
                                groupOffsets[size] = offsets.get(i);

                                size++;
                            }
                        }
                    } else {
                        // the call log is empty
                        resultCursor.close();
                        resultCursor = null;
                        callDates = null;
                        groupTypes = null;
                        groupOffsets = null;
                    }
                }

                // notify main thread, unless a change came in during this pass
                synchronized (loadState) {
                    if (loadState.getValue()) {
                        adapter.setCollapsed(false);
                        handler.sendEmptyMessage(1003);
                    }
                }

                // save this info for change detection
                callCount = count;
                firstDate = min;
                lastDate = max;
            } catch (Exception ex) {
                // close the cursor to free connections
                if (resultCursor != null) {
                    resultCursor.close();
                }

                // report the error, then retry after a second or on the next change
                Globals.sendErrorReport(ex);
                synchronized (loadState) {
                    loadState.setValue(false);
                    try {
                        loadState.wait(1000);
                    } catch (InterruptedException ie) {
                        // loop continues
                    }
                }
            }
        }
    }

    /**
     * Observes state of call log.
     */
    public void update(Observable observable, Object data) {
        synchronized (loadState) {
            adapter.setCollapsed(true);
            handler.sendEmptyMessage(1002);

            loadState.setValue(false);
            loadState.notifyAll();
        }
    }
}
// End ByDateActivity.java
