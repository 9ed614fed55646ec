package com.brivetor.android.callhistoryplus;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallDetailsDialog extends Activity
                                 implements View.OnClickListener, Runnable {
    /**
     * flag variable for stopping worker thread
     */
    private volatile boolean cancelled;

    /**
     * view showing the number or the result of the lookup
     */

    TextView numberView;

    /**
     * information used in determining behavior
     */
    private String number;
    private long contactId;
    private boolean isContact;

    /**
     * handler used to communicated with the main thread
     */
    private final Handler handler = new CallDetailsHandler(this);

    /**
     * reference to the thread used to load the details asynchronously
     */
    private Thread lookupThread;

    /**
     * type: 0 dialed, 1 received, 2 missed
     */
    private String formatCallDuration(long duration, int type) {
        return type == 2
               ? ""
               : type == 0 && duration == 0
                 ? getString(R.string.canceled)
                 : DateUtils.formatElapsedTime(duration);
    }

    private void stopLookup() {
        // shut down worker thread
        cancelled = true;
        if (lookupThread != null) {
            lookupThread.interrupt();
        }
    }

    /**
     * Performs the action of the clicked button and closes this window.
     *
     * @param v the view that was clicked
     */
    @SuppressWarnings("deprecation")
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_contact:
                if (isContact) {
					// record this event
                    Globals.analyticsTracker.trackEvent("Actions", "View_contact", "From_call_details_dialog", 0);
                    // start activity
                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                                            contactId)));
                    break;
                } else { // add as new contact
					// record this event
                    Globals.analyticsTracker.trackEvent("Actions", "Add_contact", "From_call_details_dialog", 0);
                    Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    i.setType("vnd.android.cursor.item/contact");
                    i.putExtra("phone", number);
                    startActivity(i);
                    break;
                }
            case R.id.call:
				// record this event
                Globals.analyticsTracker.trackEvent("Actions", "Call", "From_call_details_dialog", 0);
                // start telephony activity
                startActivity(new Intent(Intent.ACTION_CALL,
                                            Uri.fromParts("tel", number, null)));
                break;
            case R.id.text:
				// record this event
                Globals.analyticsTracker.trackEvent("Actions", "SMS", "From_call_details_dialog", 0);
                // start telephony activity
                startActivity(new Intent(Intent.ACTION_SENDTO,
                                            Uri.fromParts("sms", number, null)));
                break;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_details);

        // build lookup
        ImageView pic = (ImageView) findViewById(R.id.pic);
        TextView title = (TextView) findViewById(R.id.title);
        LinearLayout body = (LinearLayout) findViewById(R.id.number_details);
        numberView = (TextView) findViewById(R.id.number);
        TextView numberType = (TextView) findViewById(R.id.number_type);
        ImageView callTypeIcon = (ImageView) findViewById(R.id.call_type_icon);
        TextView callType = (TextView) findViewById(R.id.call_type);
        TextView duration = (TextView) findViewById(R.id.duration);
        TextView dateTime = (TextView) findViewById(R.id.date_time);
        Button callAction = (Button) findViewById(R.id.call);
        Button textAction = (Button) findViewById(R.id.text);
        Button addViewAction = (Button) findViewById(R.id.view_contact);

        // obtain call log details from the containing activity
        Intent intent = getIntent();
        long date = intent.getLongExtra("date", -1);

        // check for a missing date
        if (date == -1) {
            finish();
        } else {
            // try to find this call in the call log
            CallEntry details = Globals.lookupContact(date);

            // store this info
            number = details.number;
            long amount = details.duration;
            int callLogType = details.type;
            // outgoing is dialed, incoming is received, anything else missed
            int type = callLogType == CallLog.Calls.OUTGOING_TYPE ? 0
                    : callLogType == CallLog.Calls.INCOMING_TYPE ? 1 : 2;

            // don't attempt any lookups for special numbers
            boolean isVoicemail = number.equals(Globals.voiceMailNumber);
            boolean isUnknown = number.equals("-1");
            boolean isPrivate = number.equals("-2");
            boolean isPayphone = number.equals("-3");

            if (isVoicemail || isUnknown || isPrivate || isPayphone) {
                // dispense with unnecessary convention
                if (isVoicemail) {
                    title.setText(Globals.voiceMailTag);
                    pic.setImageResource(R.drawable.voicemail);
                } else if (isUnknown) {
                    title.setText(Globals.unknownNumberLabel);
                    pic.setImageResource(R.drawable.unknown);
                } else if (isPrivate) {
                    title.setText(Globals.privateNumberLabel);
                    pic.setImageResource(R.drawable.blocked);
                } else if (isPayphone) {
                    title.setText(Globals.payphoneLabel);
                    pic.setImageResource(R.drawable.pay_phone);
                }

                body.setVisibility(View.GONE);
                callTypeIcon.setImageDrawable(Globals.callTypeIcons[type]);
                callType.setText(Globals.callTypeLabels[type]);
                callType.setTextColor(Globals.callTypeColors[type]);
                duration.setText(formatCallDuration(amount, type));
                dateTime.setText(Globals.formatDateTime(date));

                // add action to call if voicemail
                if (isVoicemail) {
                    callAction.setText(R.string.mnu_call);
                    callAction.setOnClickListener(this);
                } else { // disable unnecessary buttons
                    callAction.setVisibility(View.GONE);
                }
                textAction.setVisibility(View.GONE);
                addViewAction.setVisibility(View.GONE);
            } else {
                // determine if there is a match
                isContact = details.contact != ContactInfo.UNKNOWN;
                if (isContact) {
                    ContactInfo contact = details.contact;

                    contactId = contact.id;
                    title.setText(contact.name);
                    if (contact.photo != null) {
                        pic.setImageBitmap(BitmapFactory
                                .decodeByteArray(contact.photo, 0, contact.photo.length));
                    } else {
                        pic.setImageDrawable(Globals.defaultContactIcon);
                    }
                    addViewAction.setText(R.string.mnu_view_contact);

                    numberView.setText(PhoneNumberUtils.formatNumber(number));
                    numberType.setText(details.label);
                } else {
                    title.setText(PhoneNumberUtils.formatNumber(number));
                    pic.setVisibility(View.GONE);
                    addViewAction.setText(R.string.mnu_add_contact);

                    numberType.setVisibility(View.GONE);
                    numberView.setText(R.string.lookup_in_progress);

                    // start loading the lookup details
                    cancelled = false;
                    lookupThread = new Thread(this);
                    lookupThread.setPriority(Thread.MIN_PRIORITY);
                    lookupThread.start();
                }

                callTypeIcon.setImageDrawable(Globals.callTypeIcons[type]);
                callType.setText(Globals.callTypeLabels[type]);
                callType.setTextColor(Globals.callTypeColors[type]);
                duration.setText(formatCallDuration(amount, type));
                dateTime.setText(Globals.formatDateTime(date));

                callAction.setText(R.string.mnu_call);
                textAction.setText(R.string.mnu_send_sms);
                callAction.setOnClickListener(this);
                textAction.setOnClickListener(this);
                addViewAction.setOnClickListener(this);
            }
        }
    }

    /**
     * Called when this activity is destroyed.
     */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        stopLookup();
    }

    /**
     * Called when this activity loses focus
     * or is placed into the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLookup();
    }

    /**
     * Called when this activity becomes invisible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // make sure that this window is closed
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Looks up the location of the number using an online service.
     */
    public void run() {
        // repeat until stopped
        while (!cancelled) {
            try {
                // get the location for this call
                PrefixedLookup resolver = new PrefixedLookup();
                resolver.configure("http://www.phonedetective.com/PD.aspx?_act=preview&_pho=", "Location:\\s*(.*?)\\</font\\>");
                FetchResult resolved = resolver.resolve(number);
                int code = resolved.getCode();

                // dispatch another message depending on result
                switch (code) {
                    case 0:
                        handler.sendMessage(handler.obtainMessage(1, resolved.getMessage()));
                        break;
                    case 1003:
                        handler.sendMessage(handler.obtainMessage(2, R.string.no_network, 0));
                        break;
                    case 1004:
                        handler.sendMessage(handler.obtainMessage(2, R.string.no_match_found, 0));
                        break;
                    default:
                        handler.sendMessage(handler.obtainMessage(1,
                                            getString(R.string.lookup_dev_err) + code));
                        break;
                }
            } catch (Exception ex) {
                // transform error into error text
                handler.sendMessage(handler.obtainMessage(1,
                                    ex.getMessage()));
            }

            cancelled = true;
        }
    }
}
// End CallDetailsDialog.java
