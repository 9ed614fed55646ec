/*
 * Tests CallDetailsDialog, which finds a logged call through the date extra and fills in its type,
 * duration, time and contact. For a number without a contact, its place is looked up from
 * NumberLookupServer in the background and shown in the number field. The last test calls
 * RemoteFetcher directly and checks the result code for each kind of input.
 */
package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.TextView;

import devicestubs.NumberLookupServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DetailsTest extends AppHost {
    /**
     * setup takes the dialog activity through create, start and resume with the call's date as its
     * extra.
     */
    CallDetailsDialog open(long date) {
        return Robolectric.buildActivity(CallDetailsDialog.class,
                new Intent(app, CallDetailsDialog.class).putExtra("date", date)).setup().get();
    }

    @Test
    public void detailsLookUpTheNumbersPlace() throws Exception {
        // 125 s is shown as "02:05". Without a contact, view_contact offers mnu_add_contact, and
        // the place text arrives later, which is why the check waits.
        long date = call("2125550199", Calls.OUTGOING_TYPE, 125, MINUTE);
        CallDetailsDialog dialog = open(date);
        assertEquals(app.getString(R.string.type_outgoing), text(dialog, R.id.call_type));
        assertEquals("02:05", text(dialog, R.id.duration));
        assertEquals(Globals.formatDateTime(date).toString(), text(dialog, R.id.date_time));
        assertEquals(app.getString(R.string.mnu_add_contact), text(dialog, R.id.view_contact));
        idleUntil(() -> "New York, NY".equals(text(dialog, R.id.number)));

        // The text control starts an sms: intent for the number and also finishes the dialog.
        dialog.findViewById(R.id.text).performClick();
        assertEquals("sms:2125550199", nextActivity().getData().toString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void lookupWithoutMatchOrNetworkSaysSo() throws Exception {
        // A number the server does not know gives no_match_found; once the server stops, the same
        // call gives no_network. The finally restarts the server so later tests can still reach
        // it.
        long unlisted = call("9995550100", Calls.INCOMING_TYPE, 10, MINUTE);
        CallDetailsDialog dialog = open(unlisted);
        idleUntil(() -> app.getString(R.string.no_match_found).equals(text(dialog, R.id.number)));
        NumberLookupServer.stop();
        try {
            CallDetailsDialog offline = open(unlisted);
            idleUntil(() -> app.getString(R.string.no_network).equals(text(offline, R.id.number)));
        } finally {
            NumberLookupServer.start();
        }
    }

    @Test
    public void contactsAndHiddenNumbersNeedNoLookup() throws Exception {
        contact("Alice Archer", "2125550101");
        CallDetailsDialog known = open(call("2125550101", Calls.OUTGOING_TYPE, 0, MINUTE));
        assertEquals("Alice Archer", text(known, R.id.title));
        // An outgoing call of zero duration is shown as canceled.
        assertEquals(app.getString(R.string.canceled), text(known, R.id.duration));
        known.findViewById(R.id.view_contact).performClick();
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());

        // The "-2" number is titled with privateNumberLabel, and the number details and call
        // controls are hidden.
        CallDetailsDialog hidden = open(call("-2", Calls.MISSED_TYPE, 0, 2 * MINUTE));
        assertEquals(Globals.privateNumberLabel, text(hidden, R.id.title));
        assertEquals(View.GONE, hidden.findViewById(R.id.number_details).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.call).getVisibility());

        // No call has date -1, so the dialog finishes itself as soon as it starts.
        assertTrue(open(-1).isFinishing());
    }

    @Test
    public void fetcherResultCodes() throws Exception {
        String site = "http://www.phonedetective.com/PD.aspx?_act=preview&_pho=";
        // Code 0 comes with the pattern's first group as the message. A pattern with no group
        // gives 1005, a number the server does not match 1004, a URL with no scheme or host 1002,
        // and the unparseable pattern "(" gives 1000.
        FetchResult found = RemoteFetcher.fetch(site + "4155550123", "Location:\\s*(.*?)\\</font\\>");
        assertEquals(0, found.getCode());
        assertEquals("San Francisco, CA", found.getMessage());
        assertEquals(1005, RemoteFetcher.fetch(site + "4155550123", "Location:").getCode());
        assertEquals(1004, RemoteFetcher.fetch(site + "9995550123", "Location:(.*)").getCode());
        assertEquals(1002, RemoteFetcher.fetch("nowhere", "(.*)").getCode());
        assertEquals(1000, RemoteFetcher.fetch(site, "(").getCode());
    }
}
