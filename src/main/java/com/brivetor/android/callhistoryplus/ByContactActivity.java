/*
 * Shows the call log grouped by contact in an expandable list, with the grouping rebuilt on a
 * background loader thread. The activity is both that thread's Runnable and a call observer.
 * update() marks the list flat, clears the syncLock flag and wakes the loader. The loader then
 * queries call dates, groups them into the shared dates and counts lists, and posts progress and
 * finish codes to the handler. Loading starts in onCreate and onStart and stops in onStop and
 * onDestroy, and a new loader waits until the one it replaced has ended. The loaded lists and the
 * log's count, first date and last date survive configuration changes through CallSummary.
 */
package com.brivetor.android.callhistoryplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ByContactActivity extends ExpandableListActivity implements View.OnClickListener, Runnable, Observer {
  ByContactAdapter adapter; 
  /**
   * Call dates ordered so that each contact's calls sit next to each other; rebuilt by the loader
   * and null when the log has no rows.
   */
  ArrayList dates = null;
  /**
   * For each group, in order of first appearance, the index in dates of that group's last call.
   */
  ArrayList<Integer> counts = null;
  /**
   * firstDate, lastDate and callCount describe the log at the last load; a pass whose query
   * matches all three skips the rebuild.
   */
  private long firstDate = 0;
  private long lastDate = 0;
  private int callCount = 0;
  private CallSummary savedState = null;
  TextView emptyView = null;
  /**
   * Reused buffer for the group delete's selection; it is cleared before each use.
   */
  StringBuilder whereClause = new StringBuilder();
  private volatile Thread loadThread;
  // The loader that the last start replaced. The new one waits until it has ended.
  private Thread stoppedThread;
  private Handler handler = new ByContactHandler(this); 
  /**
   * Guards the reload flag, which is set while a pass holds the current request and cleared by
   * update() or a failed pass to ask for another pass.
   */
  private FlagHolder syncLock = new FlagHolder();
  /**
   * True from startLoading until stopLoading; the loader loop ends once it is false.
   */
  private volatile boolean running = false;
  private void startLoading() {
    // Repeated calls do nothing while a loader runs, so onStart right after onCreate starts no
    // second thread.
    if (!running) {
      running = true;
      // The old thread is kept so that the new loader holds off until it has ended.
      stoppedThread = loadThread;
      loadThread = new Thread(this);
      loadThread.start();
    }
  }
  private void stopLoading() {
    running = false;
    if (loadThread!=null) {
      // The interrupt cuts short the loader's timed wait, so it sees running is false sooner.
      loadThread.interrupt();
    }
  }
  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
      long id) {
    // A child's value is the call's date, which is the key passed to Globals to identify the call.
    long date = (Long) adapter.getChild(groupPosition, childPosition);
    Globals.startCallAction(this, date);
    return true;
  }
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.pic:
      try {
        Globals.analyticsTracker.trackEvent("Actions", "Add_contact", "From_call_history_list", 0); 
        // The picture's tag carries the phone number, which is prefilled into an insert-or-edit
        // contact screen; any exception, such as no app handling the intent, is ignored.
        String number = (String) v.getTag();
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivity(i);
      } catch(Exception e) {
      }
      break;
    }
  }
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    // Item ids are the string resource ids that onCreateContextMenu used when it added the items,
    // so the switches below test those ids.
    ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) aItem.getMenuInfo();
    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
    if (type==ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
      long date = (Long) adapter.getChild(groupPos, childPos);
      switch (aItem.getItemId()) {
      case R.string.mnu_view_details:
        Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 0);
        Intent i = new Intent(this, CallDetailsDialog.class);
        i.putExtra("date", date);
        startActivity(i);
        return true;
      case R.string.mnu_add_to_calendar:
        Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 0);
        Globals.addToCalendar(date, null);
        return true;
      case R.string.mnu_delete_single:
        Globals.analyticsTracker.trackEvent("Feature", "Delete", "Manual", 0);
        Globals.deleteCallLogEntry(date); 
        return true;
      default:
        return super.onContextItemSelected(aItem);
      }
    } else if (type==ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      switch (aItem.getItemId()) {
      case R.string.mnu_view_stats:
        Globals.analyticsTracker.trackEvent("Feature", "Details", "Manual", 1);
        // A group's value is the list of its call dates, copied into a primitive long array for
        // the intent extra.
        List dates = (List) adapter.getGroup(groupPos);
        int size = dates.size();
        long[] jdates = new long[size];
        for (int ind=0;ind<size;ind++) jdates[ind]=(Long)dates.get(ind);
        Intent i = new Intent(this, StatisticsActivity.class);
        i.putExtra("Dates", jdates);
        i.putExtra("Param1", "ByContactActivity");
        startActivity(i);
        return true;
      case R.string.mnu_add_to_calendar:
        Globals.analyticsTracker.trackEvent("Feature", "Save_to_calendar", "Manual", 1);
        List pdates = (List) adapter.getGroup(groupPos);
        size = pdates.size();
        long[] pjdates = new long[size];
        for (int ind=0;ind<size;ind++) pjdates[ind]=(Long)pdates.get(ind);
        Globals.queueCalendarWrite(pjdates);
        return true;
      case R.string.mnu_delete_single:
        // Example: a group with dates 100 and 200 gives "date IN (100, 200)", and a group with one
        // call at 100 gives "date=100".
        int childCount = adapter.getChildrenCount(groupPos);
        whereClause.setLength(0);
        if (childCount>1) {
          List groupDates = (List) adapter.getGroup(groupPos);
          String joined = TextUtils.join(", ", groupDates.toArray());
          whereClause.append(CallLog.Calls.DATE).append(" IN (").append(joined).append(")"); 
        } else {
          whereClause.append(CallLog.Calls.DATE).append("=").append(adapter.getChild(groupPos,0));
        }
        String whereStatement = whereClause.toString();
        // Nothing is deleted here; the selection runs only from the confirm button's listener.
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.delete_title))
        .setIcon( android.R.drawable.ic_dialog_alert )
        .setMessage(R.string.confirm_msg)
        .setCancelable(true)
        .setPositiveButton( android.R.string.yes, new DeleteNumberListener2(whereStatement))
        .setNegativeButton( android.R.string.no, new DismissWarningListener()) 
        .show();
        return true;
      default:
        return super.onContextItemSelected(aItem);
      }
    }
    // Positions that are neither child nor group go to the default handling.
    return super.onContextItemSelected(aItem);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tab_content);
    // State retained across a configuration change avoids a full rebuild.
    CallSummary lastData = (CallSummary) getLastNonConfigurationInstance();
    if (lastData != null) {
      savedState = lastData;
      dates = lastData.dates;
      counts = lastData.counts;
      firstDate = lastData.firstDate;
      lastDate = lastData.lastDate;
      callCount = lastData.callCount;
    }
    emptyView = (TextView) findViewById(android.R.id.empty);
    emptyView.setText(R.string.loading_contacts);
    adapter = new ByContactAdapter(this);
    setListAdapter(adapter);
    registerForContextMenu(getExpandableListView());
    // Registers for call changes so that update() can request a reload.
    Globals.addCallObserver(this);
    startLoading();
  }
  @Override
  public void onCreateContextMenu(ContextMenu aMenu, View aView,
                                  ContextMenu.ContextMenuInfo aInfo) {
    ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) aInfo;
    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
    if (type==ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
      long targetDate = (Long) adapter.getChild(groupPos, childPos);
      Globals.buildContextMenu(aMenu, targetDate, null);
    } else if (type==ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      // A group menu is first built from the date of the group's first call with an empty array,
      // then gets three group actions ordered 0 to 2.
      Globals.buildContextMenu(aMenu, (Long) adapter.getChild(groupPos, 0), new int[] {});
      aMenu.add(0, R.string.mnu_view_stats, 0, R.string.mnu_view_stats);
      aMenu.add(0, R.string.mnu_add_to_calendar, 1, R.string.mnu_add_to_calendar);
      aMenu.add(0, R.string.mnu_delete_single, 2, R.string.mnu_delete_single);
    }
  }
  @Override
  protected Dialog onCreateDialog(int aId) {
    Dialog result = null;
    switch (aId) {
    // The only dialog built here informs and dismisses; any other id returns null.
    case R.string.private_num:
      result = new AlertDialog.Builder(this)
      .setTitle(R.string.private_num)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage(R.string.not_supported)
      .setCancelable(true)
      .setPositiveButton(android.R.string.yes, new DismissInfoListener())
      .create();
      break;
    }
    return result;
  }  
  @Override
  protected void onDestroy() {
    // Observing ends before the loader stops, so no late update() wakes it.
    Globals.removeCallObserver(this);
    stopLoading();
    super.onDestroy();
  }
  @Override
  public Object onRetainNonConfigurationInstance() {
    // The summary object is created once and refreshed on each retain.
    if (savedState == null)
      savedState = new CallSummary();
    savedState.dates = dates;
    savedState.counts = counts;
    savedState.firstDate = firstDate;
    savedState.lastDate = lastDate;
    savedState.callCount = callCount;
    return savedState;
  }
  @Override
  protected void onStart() {
    // After onStop this starts a fresh loader; right after onCreate it does nothing.
    startLoading();
    super.onStart();
  }
  @Override
  protected void onStop() {
    stopLoading();
    super.onStop();
  }
  @Override
  public void run() {
    // A loader keeps going only while running is true and it is still the newest thread; a
    // replaced loader leaves at its next loop test.
    while (running && loadThread == Thread.currentThread()) {
      // Wait until a reload is requested and this tab is the active one
      synchronized (syncLock) {
        // Sleeps while the last load is still current (flag enabled), another tab owns the
        // progress display or a replaced loader is still running. The one-second timeout
        // re-checks these conditions. An interrupt from stopLoading also lands here and the loop
        // re-tests running.
        if (syncLock.getEnabled() || !Globals.getProgressTag().equals("ByContactActivity")
            || (stoppedThread!=null && stoppedThread.isAlive())) {
          try { 
            syncLock.wait(1000); 
          } catch(InterruptedException e) {}
          continue;
        }
        // This pass takes the request. A change during it clears the flag for another pass.
        syncLock.setEnabled(true);
      }
      PowerManager.WakeLock wl = null;
      Cursor cur = null;
      try {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The dim-screen wake lock keeps the device awake during the load and is released in
        // finally, even when a pass takes the continue below.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE,
            "ByContactActivity");
        wl.acquire();
        int counter = 0;
        String toBeAddedAddr;
        int position;
        int newSize;
        // Only the date column is read, in the provider's default order; the first and last rows
        // give the change signature.
        cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.DATE},
                null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        long first = 0;
        long last = 0;
        int count = 0;
        if (cur!=null) {
          count = cur.getCount();
          if (cur.moveToFirst()) first = cur.getLong(0);
          if (cur.moveToLast()) last = cur.getLong(0);
          // A rebuild runs only if the row count, first date or last date differs from the last
          // load.
          if (count!=callCount || first!=firstDate || last!=lastDate) {
            if (cur.moveToFirst()) {
              dates = new ArrayList(count);
              int initialCounts;
              // Capacity guess: 125 groups the first time, then the previous group count plus 32.
              if (counts==null)
                initialCounts = 125;
              else
                initialCounts = counts.size()+32;
              counts = new ArrayList(initialCounts);
              ArrayList addrList = new ArrayList(initialCounts);
              // Group call dates by contact; counts holds the last index of each group in dates
              do {
                long date = cur.getLong(0);
                CallEntry call = Globals.lookupContact(date);
                toBeAddedAddr = call.number;
                // Known contacts are grouped by lookup key; unknown numbers are grouped by their
                // caller-ID min-match form, so differently formatted copies of one number fall
                // together.
                boolean found = (call.contact!=ContactInfo.UNKNOWN);
                if (found) 
                  toBeAddedAddr = call.lookupKey;
                else
                  toBeAddedAddr = PhoneNumberUtils.toCallerIDMinMatch(toBeAddedAddr);
                // addrList runs parallel to counts, so foundIndex is also the group's slot in
                // counts.
                int foundIndex = addrList.indexOf(toBeAddedAddr);
                position = -1;
                newSize = addrList.size();
                // Trace for calls A, B, A. A gives dates [a1] and counts [0]. B is new, so it goes
                // to position 1, giving counts [0,1]. The second A goes to position counts[0]+1=1,
                // giving dates [a1,a2,b1] and counts [1,2].
                if (foundIndex<0) {
                  position = dates.size();  
                  counts.add(position);
                  addrList.add(toBeAddedAddr);
                } else {
                  int currentCount = counts.get(foundIndex);
                  position = currentCount + 1;
                  // Every group from the found one onward ends one index later, because the insert
                  // shifts all later dates by one.
                  for (int ind=foundIndex;ind<newSize;ind++)
                    counts.set(ind, counts.get(ind)+1);
                }
                dates.add(position, date); 
                // Progress is posted every 16 rows. For example, with 200 rows, counter 16 gives
                // (16+1)*100/200 = 8 percent; count is nonzero here because moveToFirst succeeded.
                if ((counter & 0x0F)==0) {
                  // progress update
                  Message mesg = handler.obtainMessage(1001);
                  mesg.arg1 = (counter+1)*100/count; 
                  handler.sendMessage(mesg);
                }
                if (cur.moveToNext()) {
                  counter++;
                } else {
                  break;
                }
              } while(true);
              cur.close();
            } else {
              dates = null;
              counts = null;
            }
          } else {
            // The flag set at the pass start sends the loop back to waiting until update() clears
            // it again. A change during this pass keeps the list flat for the next one.
            synchronized (syncLock) {
              if (syncLock.getEnabled()) {
                adapter.setFlat(false);
                // loading finished
                handler.sendEmptyMessage(1004);
              }
            }
            continue;
          }
        }
        // Reached after a rebuild or when the query returned no cursor; the finish is signalled
        // only if no change cleared the flag meanwhile.
        synchronized (syncLock) {
          if (syncLock.getEnabled()) {
            adapter.setFlat(false);
            // loading finished
            handler.sendEmptyMessage(1004);
          }
        }
        // The signature is saved last, so a pass that throws leaves the old values and the next
        // pass rebuilds.
        callCount = count;
        firstDate = first;
        lastDate = last;
      } catch (Exception e) {
        Globals.sendErrorReport(e);
        // Retry after a second, or sooner on a change
        synchronized (syncLock) {
          // Clearing the flag makes the next loop pass start another load instead of waiting.
          syncLock.setEnabled(false);
          try {
            syncLock.wait(1000);
          } catch(InterruptedException ie) {}
        }
      } finally {
        // Closing in finally also covers the continue path and failed passes.
        if (cur!=null) cur.close();
        if (wl!=null) wl.release();
      }
    }
  }
  public void update(Observable observable, Object data) {
    synchronized (syncLock) {
      // The flag clear and notifyAll happen under the same lock that the loader checks, so a
      // waiting loader wakes at once instead of after its one-second timeout.
      adapter.setFlat(true);
      // loading started
      handler.sendEmptyMessage(1003);
      syncLock.setEnabled(false);
      syncLock.notifyAll();
    }
  }
}
