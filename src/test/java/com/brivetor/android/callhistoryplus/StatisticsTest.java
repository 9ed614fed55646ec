/*
 * Checks the statistics screen opened from Home's analyse-all menu: the totals and per-type rows,
 * and the per-contact bars that the mode spinner redraws. Tests seed calls with known durations so
 * each shown figure can be traced by hand. bar reads a text view from the child at a given index
 * of the bar container.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatisticsTest extends AppHost {
    static String bar(LinearLayout bars, int index, int id) {
        return ((TextView) bars.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void analyzeAllTalliesCallsAndDrawsBarsPerContact() throws Exception {
        contact("Alice Archer", "2125550101");
        call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE);
        call("2125550101", Calls.INCOMING_TYPE, 121, 2 * MINUTE);
        call("2125550101", Calls.MISSED_TYPE, 0, 3 * MINUTE);
        call("4155550102", Calls.OUTGOING_TYPE, 30, 4 * MINUTE);
        call("4155550102", Calls.MISSED_TYPE, 0, 5 * MINUTE);
        Home home = startHome();
        menu(home, R.id.analyze_all);
        Intent intent = nextActivity();
        // All five seeded calls are handed over by date.
        assertEquals(5, intent.getLongArrayExtra("Dates").length);
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        LinearLayout bars = (LinearLayout) stats.findViewById(R.id.contact_stats);
        idleUntil(() -> bars.getVisibility() == View.VISIBLE);

        assertEquals("5", text(stats, R.id.total_count));
        // 60 + 121 + 30 = 211 s gives 03:31. Over the three answered calls that is 70.3 s, shown
        // as 01:11, and outgoing is 90 s over two calls, shown as 00:45.
        assertEquals("03:31", text(stats, R.id.total_duration));
        assertEquals("01:11", text(stats, R.id.total_average));
        assertEquals("2", text(stats, R.id.outgoing_count));
        assertEquals("00:45", text(stats, R.id.outgoing_average));
        assertEquals("2", text(stats, R.id.missed_count));
        // Missed calls carry no duration, so that cell stays blank.
        assertEquals("", text(stats, R.id.missed_duration));
        assertEquals(View.VISIBLE, stats.findViewById(R.id.incoming_row).getVisibility());

        assertEquals(2, bars.getChildCount());
        // The named contact comes first, with its three calls.
        assertEquals("Alice Archer", bar(bars, 0, R.id.title));
        assertEquals("3", bar(bars, 0, R.id.count));
        Spinner modes = (Spinner) stats.findViewById(R.id.contact_stats_type);
        // Mode 1 gives 2 for Alice, and mode 2 gives 60 + 121 = 181 s as 03:01. Mode 3 averages
        // that over two calls, 90.5 s, shown as 01:31, and the other number's single 30 s call
        // averages 00:30.
        modes.setSelection(1);
        idle();
        assertEquals("2", bar(bars, 0, R.id.count));
        modes.setSelection(2);
        idle();
        assertEquals("03:01", bar(bars, 0, R.id.count));
        modes.setSelection(3);
        idle();
        assertEquals("01:31", bar(bars, 0, R.id.count));
        assertEquals("00:30", bar(bars, 1, R.id.count));
    }

    @Test
    public void contactStatisticsHaveNoBarsForAnotherModeToRedraw() throws Exception {
        Intent intent = new Intent(app, StatisticsActivity.class).putExtra("Param1", "ByContactActivity")
                .putExtra("Dates", new long[] { call("2125550101", Calls.OUTGOING_TYPE, 60, MINUTE) });
        StatisticsActivity stats = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        // Waits for the totals instead of the bar container, which is not expected to become
        // visible here.
        idleUntil(() -> "1".equals(text(stats, R.id.total_count)));
        ((Spinner) stats.findViewById(R.id.contact_stats_type)).setSelection(2);
        idle();
        // The contact-based screen keeps the bars hidden even after the mode changes.
        assertEquals(View.GONE, stats.findViewById(R.id.contact_stats).getVisibility());
    }

    @Test
    public void analyzeAllWithoutCallsShowsTheNoCallsDialog() {
        Home home = startHome();
        menu(home, R.id.analyze_all);
        // With no calls no statistics screen starts, and a dialog titled with the no-calls text
        // appears instead.
        assertNull(nextActivity());
        assertEquals(app.getString(R.string.no_calls),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
