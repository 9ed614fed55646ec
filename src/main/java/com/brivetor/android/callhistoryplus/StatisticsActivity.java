/*
 * Shows call statistics for a set of call dates passed in the launch intent: a summary table by
 * call type and one bar per contact or number. onCreate reads the intent, sets the header from the
 * launching screen and starts run() on a new thread. run() walks the dates, fills counts,
 * durations and callStats, and tracks the maxima. It sends handler message 1001 for progress and
 * 1004 when finished. buildBars creates the bars from callStats, and selectMode redraws them for
 * the spinner's chosen measure once they are visible.
 */
package com.brivetor.android.callhistoryplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This activity displays a detailed list of statistics for a particular set of calls.
 */
public class StatisticsActivity extends Activity implements AdapterView.OnItemSelectedListener, Runnable {
    /**
     * The worker owns this array: run() reads it and sets it to null when finished, so any later
     * run() returns at once.
     */
    private long[] dates = null; // Call dates to calculate
    /**
     * 0 is all calls, 1 to 3 are the outgoing, incoming and missed groups, 4 is a date group, 5 a
     * contact and 6 a custom selection. onCreate finishes the activity if it stays -1.
     */
    int pageType = -1; // Must be set to a valid value in onCreate
    /**
     * Indices 0 to 2 follow the typeIndex used in run(), and index 3 holds the total number of
     * dates.
     */
    private int[] counts = { 0, 0, 0, 0 }; // Count by outgoing/incoming/missed/total
    /**
     * Index 3 sums every call's duration, including calls counted as missed.
     */
    private long[] durations = { 0, 0, 0, 0 }; // Durations by outgoing/incoming/missed/total

    /**
     * Holds one CallStatistic per distinct contact or number and is sorted once run() has gone
     * through all the dates.
     */
    private ArrayList callStats = new ArrayList(125); // Contact stats
    private Handler handler; // Worker thread event handler
    /**
     * 0 is number of calls, 1 conversations, 2 talk time and 3 average. It starts at 0 because
     * buildBars first draws the call counts.
     */
    private int currentMode = 0; // Current mode - call count/talk count/talk time/average

    // Components in the stats table
    private TextView outgoingCount;
    private TextView incomingCount;
    private TextView missedCount;
    private TextView totalCount;
    private TextView outgoingDuration;
    private TextView incomingDuration;
    private TextView missedDuration;
    private TextView totalDuration;
    private TextView outgoingAverage;
    private TextView incomingAverage;
    private TextView missedAverage;
    private TextView totalAverage;

    // Container for the stat graphs
    private LinearLayout statsContainer;

    // Various maximums to use for scaling the stat bars correctly
    private int maxCount = 1;
    /**
     * These are raised by run(), while maxCount is taken from the sorted list.
     */
    private int maxTalkCount = 1;
    private long maxTalkTime = 1;
    /**
     * Raised only in buildBars, where the averages are compared.
     */
    private long maxAverageTime = 0;

    /**
     * Basic constructor
     */
    public StatisticsActivity() {
        super();
        // The handler is created on the thread that constructs the activity, so messages sent from
        // the worker in run() are handled on that thread.
        handler = new StatisticsHandler(this);
    }

    /**
     * Set up the specified stats type
     */
    final void selectMode(int which) {
        // Skipping the current mode means the spinner's first selection (position 0) does no work
        // after buildBars. Until buildBars has shown the bars there are none to redraw; it applies
        // the chosen mode when it is done.
        if (which == currentMode || statsContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        currentMode = which;
        // With no stats the loops do nothing, so the progress division in them never sees zero.
        int totalStats = callStats.size();

        switch(currentMode) {
            case 0: // Number of calls
                for(int i = 0; i < totalStats; ++i) {
                    CallStatistic link = (CallStatistic)callStats.get(i);
                    link.graph.setCountValue(this, link.totalCount, maxCount, link.title);
                    // Progress is updated every eighth bar and scaled to Window.PROGRESS_END. With
                    // 40 stats, bar 8 reports 8 * PROGRESS_END / 40, one fifth of the way.
                    if((i & 0x07) == 0) {
                        setProgress((i * Window.PROGRESS_END) / totalStats);
                    }
                }
                setProgress(Window.PROGRESS_END);
                break;
            case 1: // Number of conversations
                for(int i = 0; i < totalStats; ++i) {
                    CallStatistic link = (CallStatistic)callStats.get(i);
                    // talkCount counts only outgoing and incoming calls, so it is the number of
                    // conversations.
                    link.graph.setCountValue(this, link.talkCount, maxTalkCount, link.title);
                    if((i & 0x07) == 0) {
                        setProgress((i * Window.PROGRESS_END) / totalStats);
                    }
                }
                setProgress(Window.PROGRESS_END);
                break;
            case 2: // Total time of conversations
                for(int i = 0; i < totalStats; ++i) {
                    CallStatistic link = (CallStatistic)callStats.get(i);
                    // Talk time bars scale against maxTalkTime, the longest total talk duration
                    // found in run().
                    link.graph.setDurationValue(this, link.talkDuration, maxTalkTime, link.title);
                    if((i & 0x07) == 0) {
                        setProgress((i * Window.PROGRESS_END) / totalStats);
                    }
                }
                setProgress(Window.PROGRESS_END);
                break;
            case 3: // Average time per conversation
                for(int i = 0; i < totalStats; ++i) {
                    CallStatistic link = (CallStatistic)callStats.get(i);
                    // maxAverageTime is filled in by buildBars, not run().
                    link.graph.setDurationValue(this, link.averageTalkDuration, maxAverageTime, link.title);
                    if((i & 0x07) == 0) {
                        setProgress((i * Window.PROGRESS_END) / totalStats);
                    }
                }
                setProgress(Window.PROGRESS_END);
                break;
        }
    }

    /**
     * Create the initial view for the stats
     */
    final void buildBars() {
        // Each stat gets a new bar drawn with its call count, and the largest averageTalkDuration
        // is found along the way.
        int totalCalls = callStats.size();
        CallStatistic link;
        for(int i = 0; i < totalCalls; ++i) {
            link = (CallStatistic)callStats.get(i);
            if(link.averageTalkDuration > maxAverageTime) {
                maxAverageTime = link.averageTalkDuration;
            }
            HorizontalBarGraphView bar = new HorizontalBarGraphView(this);
            bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bar.setCountValue(this, link.totalCount, maxCount, link.title);
            link.graph = bar;
            statsContainer.addView(bar);
            if((i & 0x07) == 0) {
                // Progress continues from where run() stopped: (i * 20 / total + 80) * 100 spans
                // 8000 to just under 10000. With 40 stats, bar 16 gives (8 + 80) * 100 = 8800.
                setProgress(((((i * 20) / totalCalls) + 80) * 100));
            }
        }
        // The container is made visible first so that selectMode passes its visibility check.
        // selectMode then applies the spinner's current mode, unless that is mode 0, which is
        // already drawn.
        statsContainer.setVisibility(View.VISIBLE);
        selectMode(((Spinner)findViewById(R.id.contact_stats_type)).getSelectedItemPosition());
    }

    /**
     * Update a row of stats
     */
    final void updateSummaryRow(int which) {
        int count;
        long durationSeconds;
        long averageSeconds;
        TextView countText = null;
        TextView durationText = null;
        TextView averageText = null;
        // which must be 0 to 3; any other value fails at the counts array access below.
        switch(which) {
            case 0:
                countText = outgoingCount;
                durationText = outgoingDuration;
                averageText = outgoingAverage;
                break;
            case 1:
                countText = incomingCount;
                durationText = incomingDuration;
                averageText = incomingAverage;
                break;
            case 2:
                countText = missedCount;
                durationText = missedDuration;
                averageText = missedAverage;
                break;
            case 3:
                countText = totalCount;
                durationText = totalDuration;
                averageText = totalAverage;
                break;
        }
        count = counts[which];
        durationSeconds = durations[which];
        int countDenom = counts[which];
        if(which == 3) {
            // Total needs special handling for average
            countDenom = counts[0] + counts[1];
        }
        // The average is rounded up, and is 0 when there is nothing to divide by. For the total,
        // 125 seconds over 2 outgoing and 3 incoming calls gives 25, and 100 seconds over 3 calls
        // gives 34.
        averageSeconds = (int)Math.ceil((countDenom > 0 ? ((double)durationSeconds) / ((double)countDenom) : 0));
        countText.setText(Integer.toString(count));
        if(which == 2) {
            // Missed calls have no duration
            durationText.setText("");
            averageText.setText("");
        }
        else {
            // formatElapsedTime renders seconds as minutes and seconds, or with hours when needed;
            // 125 becomes 02:05.
            durationText.setText(DateUtils.formatElapsedTime(durationSeconds));
            averageText.setText(DateUtils.formatElapsedTime(averageSeconds));
        }
    }

    @Override // From Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. Both the spinning and the
        // horizontal progress indicators are requested.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.stats_page);
        ImageView typeIcon = (ImageView)findViewById(R.id.icon);
        TextView headerTitle = (TextView)findViewById(R.id.title);

        // Set up the counts and durations
        outgoingCount = (TextView)findViewById(R.id.outgoing_count);
        incomingCount = (TextView)findViewById(R.id.incoming_count);
        missedCount = (TextView)findViewById(R.id.missed_count);
        totalCount = (TextView)findViewById(R.id.total_count);

        outgoingDuration = (TextView)findViewById(R.id.outgoing_duration);
        incomingDuration = (TextView)findViewById(R.id.incoming_duration);
        missedDuration = (TextView)findViewById(R.id.missed_duration);
        totalDuration = (TextView)findViewById(R.id.total_duration);

        outgoingAverage = (TextView)findViewById(R.id.outgoing_average);
        incomingAverage = (TextView)findViewById(R.id.incoming_average);
        missedAverage = (TextView)findViewById(R.id.missed_average);
        totalAverage = (TextView)findViewById(R.id.total_average);

        Spinner statsSelect = (Spinner)findViewById(R.id.contact_stats_type);
        statsSelect.setOnItemSelectedListener(this);
        statsContainer = (LinearLayout)findViewById(R.id.contact_stats);

        // Extract out the custom params
        Intent launch = getIntent();
        // Dates carries the calls to analyse, Param1 names the launching screen, and Param2 adds a
        // detail whose type depends on Param1.
        dates = launch.getLongArrayExtra("Dates");
        String activityName = launch.getStringExtra("Param1");

        // Setup page title and tab icon
        if(dates == null) {
            // Shouldn't happen, but handle it anyway
            finish();
        }
        else {
            if("Home".equals(activityName)) {
                // Came from the All Calls tab
                pageType = 0;
                typeIcon.setImageResource(R.drawable.icon);
                headerTitle.setText(R.string.type_all);
            }
            else if("ByCallTypeActivity".equals(activityName)) {
                // Came from a call type group (incoming, outgoing, missed)
                int param2 = launch.getIntExtra("Param2", -1);
                // param2 values 0, 1 and 2 map to pageType 1, 2 and 3 and index the shared call
                // type icons and titles. Any other value keeps pageType at -1.
                switch(param2) {
                    case 0:
                        pageType = 1;
                        typeIcon.setImageDrawable(Globals.callTypeIcons[param2]);
                        headerTitle.setText(Globals.callTypeGroupTitles[param2]);
                        break;
                    case 1:
                        pageType = 2;
                        typeIcon.setImageDrawable(Globals.callTypeIcons[param2]);
                        headerTitle.setText(Globals.callTypeGroupTitles[param2]);
                        break;
                    case 2:
                        pageType = 3;
                        typeIcon.setImageDrawable(Globals.callTypeIcons[param2]);
                        headerTitle.setText(Globals.callTypeGroupTitles[param2]);
                        break;
                }
            }
            else if("ByDateActivity".equals(activityName)) {
                // Came from a date group (Today, Yesterday, etc)
                pageType = 4;
                typeIcon.setVisibility(View.GONE);
                // Param2 defaults to 0, the first date group title.
                int dateGroup = launch.getIntExtra("Param2", 0);
                headerTitle.setText(ByDateActivity.groupTitles[dateGroup]);
            }
            else if("ByContactActivity".equals(activityName)) {
                // Came from an entry in the By Contact tab
                pageType = 5;
                // The header comes from the first date's entry, so an empty Dates array throws
                // here.
                CallEntry entry = Globals.lookupContact(dates[0]);
                headerTitle.setText(Globals.getDisplayName(entry));
                if(entry.contact == ContactInfo.UNKNOWN) {
                    typeIcon.setVisibility(View.GONE);
                }
                else {
                    ContactInfo contact = entry.contact;
                    if(contact.photo != null) {
                        typeIcon.setImageBitmap(BitmapFactory.decodeByteArray(contact.photo, 0, contact.photo.length));
                    }
                    else {
                        typeIcon.setImageDrawable(Globals.defaultContactIcon);
                    }
                }
            }
            else if("CustomSelectActivity".equals(activityName)) {
                // Came from a Custom tab custom selection
                pageType = 6;
                typeIcon.setImageResource(R.drawable.custom_selected_tabselect);
                String title = launch.getStringExtra("Param2");
                headerTitle.setText(title);
            }
            // An unrecognized Param1, or an unmatched Param2, leaves pageType at -1 and closes the
            // page.
            if(pageType < 0) {
                finish();
            }
        }
        // Start the worker thread
        setProgressBarVisibility(true);
        // The worker thread is started on this path even after finish(); run() itself returns at
        // once only when dates is null.
        setProgress(0);
        (new Thread(this)).start();
    }

    // From OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The spinner position is used directly as the mode number, 0 to 3.
        selectMode(position);
    }

    // From OnItemSelectedListener
    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    // From Runnable
    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        if(dates == null) {
            // Shouldn't happen, but just in case...
            return;
        }
        PowerManager.WakeLock lock = null;
        try {
            // A dim-screen wake lock keeps the device awake during the loop, and the finally block
            // releases it whatever happens.
            PowerManager pw = (PowerManager)getSystemService(POWER_SERVICE);
            lock = pw.newWakeLock(
              PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
              "GroupDetailsDialog");
            lock.acquire();
            int totalDates = dates.length;
            // The total count is the number of dates, including missed calls.
            counts[3] = totalDates;
            int type;
            CallEntry entryLink;
            boolean hasContact;
            int typeIndex;
            int callIndex = 0;
            int contactIndex;
            ArrayList contactDedupList = new ArrayList(125); // Duplicate detection
            CallStatistic stat; // Temp linker
            String dedupString; // Duplicate detection string
            for(long date : dates) {
                entryLink = Globals.lookupContact(date);
                String number = entryLink.number;
                hasContact = entryLink.contact != ContactInfo.UNKNOWN;
                // Determine call type and update counts/durations
                type = entryLink.type;
                // Every type other than outgoing and incoming is counted as missed.
                if(type == CallLog.Calls.OUTGOING_TYPE) {
                    typeIndex = 0; // Outgoing
                }
                else if(type == CallLog.Calls.INCOMING_TYPE) {
                    typeIndex = 1; // Incoming
                }
                else {
                    typeIndex = 2; // Missed
                }
                counts[typeIndex]++;
                // Each duration is added both to its type's slot and to the total.
                durations[typeIndex] += entryLink.duration;
                durations[3] += entryLink.duration;
                // Make a duplicate detection string
                dedupString = (hasContact ? entryLink.lookupKey : PhoneNumberUtils.toCallerIDMinMatch(number));
                // contactDedupList grows in step with callStats, so an index found here is also
                // the stat's index in callStats. This holds only until the sort below.
                contactIndex = contactDedupList.indexOf(dedupString);
                if(contactIndex < 0) {
                    stat = new CallStatistic();
                    stat.title = Globals.getDisplayName(entryLink);
                    stat.totalCount = 1;
                    // Missed calls add to totalCount only; their duration does not enter the talk
                    // figures.
                    if(typeIndex != 2) {
                        stat.talkCount = 1;
                        stat.talkDuration = entryLink.duration;
                        stat.averageTalkDuration = entryLink.duration;
                    }
                    callStats.add(stat);
                    contactDedupList.add(dedupString);
                }
                else {
                    stat = (CallStatistic)callStats.get(contactIndex);
                    stat.totalCount++;
                    if(typeIndex != 2) {
                        stat.talkCount++;
                        stat.talkDuration += entryLink.duration;
                        // The average is rounded up: 131 seconds over 2 conversations gives 66.
                        stat.averageTalkDuration = (long)Math.ceil(((double)stat.talkDuration) / stat.talkCount);
                    }
                }
                // The maxima are checked after every call, so they end as the largest per-stat
                // values; they never fall below their starting value of 1.
                if(stat.talkCount > maxTalkCount) {
                    maxTalkCount = stat.talkCount;
                }
                if(stat.talkDuration > maxTalkTime) {
                    maxTalkTime = stat.talkDuration;
                }
                if((callIndex & 0x07) == 0) {
                    // Message 1001 carries progress from 0 to 80 in arg1 and is sent every eighth
                    // call. With 40 dates, the call at index 8 sends 9 * 80 / 40 = 18.
                    Message m = handler.obtainMessage(1001);
                    m.arg1 = (((callIndex + 1) * 80) / totalDates);
                    handler.sendMessage(m);
                }
                ++callIndex;
            }
            // Sorting breaks the index match with contactDedupList, which is not used afterwards.
            Collections.sort(callStats, new TitleCountComparator());
            // maxCount is the first sorted stat's totalCount. With no dates, get(0) throws, the
            // catch reports it and 1004 is never sent.
            maxCount = ((CallStatistic)callStats.get(0)).totalCount;
            // Message 1004 is sent only after callStats and the maxima are complete.
            handler.sendEmptyMessage(1004);
        }
        catch(Exception ex) {
            Globals.sendErrorReport(ex);
        }
        finally {
            if(lock != null) {
                lock.release();
            }
            // Clearing dates makes any later run() on this activity return without doing anything.
            dates = null;
        }
    }
}
