/*
 * Holds process-wide state and helpers for a call-history app as static members of the Application
 * subclass, filled from resources and TelephonyManager in onCreate. Every helper reaches the
 * platform through `instance` and the call cache `callDataStore`, so none may run before onCreate.
 * Calls are keyed by their date. lookupContact adds contact details to an entry once, through
 * PhoneLookup and a shared cache, and getDisplayName, buildContextMenu and addToCalendar then
 * build on that entry. Errors become an emailed report, and progress updates drive the registered
 * TabActivity only for the active progress tag.
 */
package com.brivetor.android.callhistoryplus;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observer;

/**
 * Everything is static. The single Application object is kept in `instance` so static code can get
 * a Context, resolver and resources.
 */
public class Globals extends Application {
    /**
     * Pattern for formatCallDate: weekday, month and day on the first line, then 12-hour time with
     * an AM/PM marker on a second line.
     */
    private static CharSequence dateFormat = "E, MMM d\nh:mmaa";

    // Most of these are initialized in onCreate
    private static String[] phoneTypeLabels;
    /**
     * String array read from resources in onCreate. Its order comes from the resource, not from
     * this class.
     */
    static String[] callTypeGroupTitles;
    /**
     * Index 0 is outgoing, 1 is incoming and 2 is missed, for the labels, icons and colors alike.
     * addToCalendar maps call types onto the same indices.
     */
    static final String[] callTypeLabels = new String[3];
    static final Drawable[] callTypeIcons = new Drawable[3];
    static final int[] callTypeColors = new int[3];
    static Drawable defaultContactIcon;
    static Drawable createContactIcon;
    static String unknownNumberLabel;
    static String privateNumberLabel;
    static String payphoneLabel;
    /**
     * The voicemail number and tag come from TelephonyManager and may be null. A call number
     * matches voicemail only through number.equals(voiceMailNumber), and that is false against
     * null.
     */
    static String voiceMailTag;
    static String voiceMailNumber;
    /**
     * Assigned first thing in onCreate. Every static helper that needs a Context goes through it.
     */
    static Globals instance;
    static GoogleAnalyticsTracker analyticsTracker;

    /**
     * A single photo column, read as a blob by the second query in lookupContact.
     */
    private static final String[] pic = new String[] {
        ContactsContract.CommonDataKinds.Photo.PHOTO };
    /**
     * getSyncAccounts reads column 0 as the id and column 1 as the display name by position. The
     * third column is fetched but not read there.
     */
    private static String[] accountProjection = new String[] {
        "_id",
        "displayName",
        "sync_events"
    };
    /**
     * lookupContact reads these by position: 0 name, 1 type, 2 custom label, 3 photo id, 4 contact
     * id, 5 lookup key. Reordering them breaks that method.
     */
    private static final String[] phoneLookupProjection = new String[] {
        PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL,
        PhoneLookup.PHOTO_ID, PhoneLookup._ID, PhoneLookup.LOOKUP_KEY };
    /**
     * Used only in the duplicate check of addToCalendar, where only the row count matters.
     */
    private static final String[] titleProjection = new String[] { "title" };

    /**
     * Created in onCreate and closed in onTerminate. Helpers that touch it before onCreate would
     * throw NullPointerException.
     */
    private static CallLogCache callDataStore = null;
    /**
     * Maps a contact lookup key to its ContactInfo. Entries for the same contact share one object,
     * so a photo loaded for one entry is seen by all of them. This class only adds to the map.
     */
    private static final HashMap contactCache = new HashMap(125);

    private static boolean loading = false;
    /**
     * A plain flag that is only stored here. Other code sets it and reads it.
     */
    static void setLoading(boolean loading) {
        Globals.loading = loading;
    }
    static boolean isLoading() {
        return loading;
    }

    private static int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * The action depends on the move between phone states. Leaving idle, for example IDLE to
     * RINGING, stores the newest call date under last_handled_call_date, so calls newer than that
     * count as new. Entering idle, for example OFFHOOK to IDLE, starts AutomaticActionService. A
     * move between two non-idle states, such as RINGING to OFFHOOK, does neither. commit writes
     * synchronously, so the date is saved before the call itself is logged.
     */
    static void setCallState(int state) {
        if(Globals.callState == TelephonyManager.CALL_STATE_IDLE &&
           state != TelephonyManager.CALL_STATE_IDLE) {

            // Store the date of the last call we've handled so we can detect new calls later
            PreferenceManager.getDefaultSharedPreferences(instance).edit()
                                .putLong("last_handled_call_date",
                                         callDataStore.getNewestDate())
                                .commit();

        } else if(state == TelephonyManager.CALL_STATE_IDLE){

            // Handle auto actions for the most recent call
            Intent intent = new Intent(instance, AutomaticActionService.class);
            instance.startService(intent);

        }
        // The new state is stored only after both checks, because the first check must compare
        // against the previous state.
        Globals.callState = state;
    }

    /**
     * The clause is passed as raw SQL with no selection arguments, so any values must be written
     * into it inline.
     */
    static void deleteCallLogEntries(String whereClause) {
        instance.getContentResolver().delete(
                CallLog.Calls.CONTENT_URI,
                whereClause,
                null);
    }

    /**
     * Queues every call for the calendar write. False only when that fails.
     */
    static boolean saveAll() {
        return reportsFailure(new ApplyListener());
    }

    /**
     * Deletes the whole call log. False only when that fails.
     */
    static boolean clearCallLog() {
        return reportsFailure(new ClearCallLogListener());
    }

    /**
     * Runs the listener directly, passing a null dialog and which set to 0, so the listener must
     * not use its dialog argument. Any exception is emailed through sendErrorReport and turned
     * into false.
     */
    private static boolean reportsFailure(android.content.DialogInterface.OnClickListener action) {
        try {
            action.onClick(null, 0);
            return true;
        } catch(Exception ex) {
            sendErrorReport(ex);
            return false;
        }
    }

    /**
     * Reloads the call cache now, which drops the calls that are gone and notifies the tabs.
     */
    static void clearAll() {
        callDataStore.refresh();
    }

    /**
     * The id of a call is its date, the same key passed to getCall. Every row with that exact
     * timestamp is removed.
     */
    static void deleteCallLogEntry(long callId) {
        ContentResolver contentResolver = instance.getContentResolver();
        // The timestamp is written into the SQL, for example callId 1000 gives "date=1000", so
        // duplicate timestamps all match.
        String whereClause = String.format("%s=%d", CallLog.Calls.DATE, callId);
        contentResolver.delete(
                CallLog.Calls.CONTENT_URI,
                whereClause,
                null);
    }

    /**
     * Picks the name in this order: contact name, voicemail tag, then the sentinel numbers "-1",
     * "-2" and "-3" for unknown, private and payphone, and last the formatted number.
     * entry.contact must already be set by lookupContact. A null contact is not UNKNOWN, so this
     * would read name from null.
     */
    static String getDisplayName(CallEntry entry) {
        String number = entry.number;

        return entry.contact != ContactInfo.UNKNOWN ?
               entry.contact.name :
               number.equals(voiceMailNumber) ?
               voiceMailTag :
               number.equals("-1") ?
               unknownNumberLabel :
               number.equals("-2") ?
               privateNumberLabel :
               number.equals("-3") ?
               payphoneLabel :
               PhoneNumberUtils.formatNumber(number);
    }

    /**
     * The newest and oldest call dates, as held by the cache.
     */
    static long getLastCallDate() {
        return callDataStore.getNewestDate();
    }

    static long getFirstCallDate() {
        return callDataStore.getOldestDate();
    }

    /**
     * The observer is added to the call cache. Pair each add with removeCallObserver.
     */
    static void addCallObserver(Observer observer) {
        callDataStore.addObserver(observer);
    }

    static void removeCallObserver(Observer observer) {
        callDataStore.deleteObserver(observer);
    }

    /**
     * Returns the versionName from the package manager, or an empty string if the lookup throws.
     */
    static String getAppVersion() {
        String appVersion = "";

        try {
            PackageInfo info = instance.getPackageManager()
                    .getPackageInfo(instance.getPackageName(), 0);
            appVersion = info.versionName;
        } catch(Exception ex) {
            // Version stays empty if it can't be read
        }

        return appVersion;
    }

    /**
     * The date must be a key in the call cache, or the number read fails. The click-action
     * preference holds a string resource id that serves as the action code: call, dial, or
     * anything else opens CallDetailsDialog. For "-1", "-2" and "-3" the activity is asked for the
     * private_num dialog, so it must be able to create that dialog id.
     */
    static void startCallAction(Activity activity, long date) {
        String phoneNumber = callDataStore.getCall(date).number;

        switch(PrefsCache.getClickAction()) {
            case R.string.mnu_call:
                if("-1".equals(phoneNumber) ||
                   "-2".equals(phoneNumber) ||
                   "-3".equals(phoneNumber)) {
                    // Can't call a number we don't know
                    activity.showDialog(R.string.private_num);

                } else {
                    activity.startActivity(new Intent(
                                                   Intent.ACTION_CALL,
                                                   Uri.fromParts("tel", phoneNumber, null)
                                               )
                    );
                }
                break;

            case R.string.mnu_dial:
                if("-1".equals(phoneNumber) ||
                   "-2".equals(phoneNumber) ||
                   "-3".equals(phoneNumber)) {
                    // Can't call a number we don't know
                    activity.showDialog(R.string.private_num);

                } else {
                    activity.startActivity(new Intent(
                                                   Intent.ACTION_DIAL,
                                                   Uri.fromParts("tel", phoneNumber, null)
                                               )
                    );
                }
                break;

            default:
                Intent intent = new Intent(instance, CallDetailsDialog.class);
                intent.putExtra("date", date);
                activity.startActivity(intent);
                break;
        }
    }

    static void sendFeedbackEmail(Activity activity, String subject, String body) {
        // A null subject becomes the app name followed by " Feedback".
        subject = subject == null ? instance.getString(R.string.app_name) + " Feedback" : subject;
        // The header lists the app version, Android release, model and brand, then a dashed
        // separator, and then the optional body.
        StringBuilder msgBody = new StringBuilder("App Version: ").append(getAppVersion()).
                                                                   append("\nAndroid Version: ").
                                                                   append(Build.VERSION.RELEASE).
                                                                   append("\nDevice Model: ").
                                                                   append(Build.MODEL).
                                                                   append("\nCarrier: ").
                                                                   append(Build.BRAND).
                                                                   append("\n----------\n\n");

        // Add optional body text
        if(body != null) {
            msgBody.append(body);
        }

        Intent msg = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts(
                                        "mailto",
                                        "support@mail.example",
                                        null
                                )
                     );
        msg.putExtra(Intent.EXTRA_SUBJECT, subject);
        msg.putExtra(Intent.EXTRA_TEXT, msgBody.toString());

        // Without an activity the mail is started from the Application context, and Android
        // requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity context.
        if(activity == null) {
            msg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instance.startActivity(msg);

        } else {
            activity.startActivity(msg);
        }
    }

    /**
     * Stays null until setTabActivity is called. All progress helpers do nothing while it is null.
     */
    private static TabActivity tabActivity = null;
    static void setTabActivity(TabActivity tabActivity) {
        Globals.tabActivity = tabActivity;
    }

    /**
     * A null historyList builds the default items, while a non-null one adds exactly those ids,
     * each used as both item id and title resource. The order counter carries on into the contact
     * item. For a stored contact with no list, the order is details 1, call 2, dial 3, SMS 4,
     * calendar 5, delete 6, view contact 7. With a three-id list, the ids get orders 0 to 2 and
     * the contact item gets 4.
     */
    static void buildContextMenu(ContextMenu menu, long callId, int[] historyList) {
        CallEntry entry = lookupContact(callId);
        String number = entry.number;
        // A voicemail entry keeps the call and dial items but gets no SMS or area code item, and
        // its header shows the voicemail tag.
        boolean isVoiceMail = number.equals(voiceMailNumber);
        boolean isUnknown = number.equals("-1");
        boolean isPrivate = number.equals("-2");
        boolean isPayphone = number.equals("-3");
        boolean isContact = (entry.contact != ContactInfo.UNKNOWN);

        // All items go into group 0.
        int grp = 0;
        int order = 0;

        if(historyList == null) {
            // Built-in menu items
            menu.add(grp, R.string.mnu_view_details, ++order, R.string.mnu_view_details);

            if(!isContact && !isUnknown && !isPrivate && !isPayphone && !isVoiceMail) {
                // Menu option for looking up area code
                menu.add(grp, R.string.mnu_view_details, ++order, R.string.mnu_lookup_areacode);
            }

            // Call and dial need a real number, so the three sentinel values are left out.
            if(!isUnknown && !isPrivate && !isPayphone) {
                // Different dial options for known numbers
                menu.add(grp, R.string.mnu_call, ++order, R.string.mnu_call)
                .setIntent(
                        new Intent(
                                Intent.ACTION_CALL,
                                Uri.fromParts("tel", number, null)
                        )
                );
                menu.add(grp, R.string.mnu_dial, ++order, R.string.mnu_dial)
                .setIntent(
                        new Intent(
                                Intent.ACTION_DIAL,
                                Uri.fromParts("tel", number, null)
                        )
                );
            }

            if(!isUnknown && !isPrivate && !isPayphone && !isVoiceMail) {
                menu.add(grp, R.string.mnu_send_sms, ++order, R.string.mnu_send_sms)
                .setIntent(
                        new Intent(
                                Intent.ACTION_SENDTO,
                                Uri.fromParts("sms", number, null)
                        )
                );
            }

            // Standard menu options
            menu.add(grp, R.string.mnu_add_to_calendar, ++order, R.string.mnu_add_to_calendar);
            menu.add(grp, R.string.mnu_delete_single, ++order, R.string.mnu_delete_single);

        } else {
            // Caller-supplied items; each id is also the title's string resource
            order = historyList.length;
            for(int i = 0; i < order; i++) {
                menu.add(grp, historyList[i], i, historyList[i]);
            }
        }

        // Only one branch runs. A contact adds a view-contact link, and an ordinary unstored
        // number adds an add-contact item. The sentinel and voicemail cases only set the header.
        if(isContact) {
            ContactInfo contact = entry.contact;
            menu.setHeaderTitle(contact.name);
            // The link is the contacts URI with the ContactInfo id appended, so it opens that
            // contact's card.
            menu.add(0, R.string.mnu_view_contact, ++order, R.string.mnu_view_contact).setIntent(
                    new Intent(
                            Intent.ACTION_VIEW,
                            ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    contact.id)));

        } else if(isVoiceMail) {
            menu.setHeaderTitle(voiceMailTag);

        } else if(isUnknown) {
            menu.setHeaderTitle(unknownNumberLabel);

        } else if(isPrivate) {
            menu.setHeaderTitle(privateNumberLabel);

        } else if(isPayphone) {
            menu.setHeaderTitle(payphoneLabel);

        } else {
            menu.setHeaderTitle(number);
            // INSERT_OR_EDIT with the contact item type and a PHONE extra lets the user pick or
            // create a contact with the number filled in.
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            menu.add(0, R.string.mnu_add_contact, ++order, R.string.mnu_add_contact)
            .setIntent(intent);
        }

        // The menu starts an item's intent from the window's context, not the activity, so each
        // intent needs a task of its own.
        for(int i = 0; i < menu.size(); i++) {
            if(menu.getItem(i).getIntent() != null) {
                menu.getItem(i).getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
    }

    /**
     * Returns the cached entry, or null if the cache has no call with that id. entry.contact null
     * means no lookup has run yet, and ContactInfo.UNKNOWN means a lookup found no match, so each
     * entry is queried at most once after a success. If an exception stops the first query before
     * contact is set, contact stays null and the next call retries.
     */
    static CallEntry lookupContact(long callId) {
        CallEntry entry = callDataStore.getCall(callId);

        // Look up associated contact info if not already retrieved
        if(entry != null && entry.contact == null) {
            final ContentResolver contentResolver = instance.getContentResolver();

            String phoneNumber = entry.number;
            Cursor contact = null;
            Uri uri = null;
            String label, contactLookupKey;
            long contactId = -1;

            try {
                uri = Uri.withAppendedPath(
                        PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));
                // PhoneLookup matches on the encoded number, so formatting differences in the
                // stored number still find the contact.
                contact = contentResolver.query(uri, phoneLookupProjection,
                                null, null, null);

                if(contact.moveToFirst()) {
                    contactLookupKey = contact.getString(5);
                    label = contact.getString(2);

                    // Map phone type found to local label
                    int labelIndex = contact.getInt(1) - 1;
                    entry.label = labelIndex >= 0 &&
                                  labelIndex < phoneTypeLabels.length ?
                                  phoneTypeLabels[labelIndex] : label;
                    entry.lookupKey = contactLookupKey;

                    // On a cache hit the shared ContactInfo is reused and contactId stays -1, so
                    // the photo query below is skipped.
                    if(contactCache.containsKey(contactLookupKey)) {
                        entry.contact = (ContactInfo) contactCache.get(contactLookupKey);
                    } else {
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.name = contact.getString(0);
                        contactInfo.id = contact.getLong(4);

                        // Cache contact info
                        contactCache.put(contactLookupKey, contactInfo);
                        // The PHOTO_ID column holds the Data row id of the photo, which the second
                        // query matches against Data._ID. A contact without a photo gives 0, which
                        // skips that query.
                        contactId = contact.getLong(3);

                        entry.contact = contactInfo;
                    }

                } else {
                    // Mark as unknown so we don't try to look it up again
                    entry.label = "";
                    entry.contact = ContactInfo.UNKNOWN;
                }

                // Closed here because the same variable is reused for the photo cursor.
                contact.close();

                if(contactId > 0) {
                    try {
                        uri = Data.CONTENT_URI;
                        contact = contentResolver.query(uri, pic,
                                String.format("%s=%d", Data._ID, contactId),
                                null, null);

                        if(contact.moveToFirst()) {
                            // Stored on the shared ContactInfo, so every entry for this contact
                            // then has the photo.
                            entry.contact.photo = contact.getBlob(0);
                        }

                    } catch(Exception ex) {
                        sendErrorReport(ex);

                    } finally {
                        if(contact != null) {
                            contact.close();
                        }
                    }
                }
            } catch(Exception ex) {
                sendErrorReport(ex);

            } finally {
                if(contact != null) {
                    contact.close();
                }
            }
        }

        return entry;
    }

    /**
     * Moves the calendar to the last millisecond of its day, 23:59:59.999. Together with
     * truncateToDayStart this bounds one whole day inclusively.
     */
    static void setToEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Moves the calendar to the first millisecond of its day.
     */
    static void truncateToDayStart(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Each frame becomes one line, "ClassName::method: N", after a "Message:" line. A null
     * exception gives an empty body. The report goes through sendFeedbackEmail with no activity,
     * so it opens in a new task, with a subject of the app name plus " Report".
     */
    static void sendErrorReport(Exception ex) {
        StringBuilder sb = new StringBuilder();
        if(ex != null) {
            sb.append("Message: ").append(ex.getMessage());
            StackTraceElement[] stack = ex.getStackTrace();
            if(stack != null) {
                for(StackTraceElement stackFrame : stack) {
                    sb.append("\n").append(stackFrame.getClassName()).append("::")
                    .append(stackFrame.getMethodName()).append(": ")
                    .append(stackFrame.getLineNumber());
                }
            }
        }
        sendFeedbackEmail(null, instance.getString(R.string.app_name) +
                " Report", sb.toString());
    }

    /**
     * Uses the fixed pattern in dateFormat rather than the locale's order.
     */
    static CharSequence formatCallDate(long date) {
        return DateFormat.format(dateFormat, date);
    }

    /**
     * The locale-formatted full date and time with weekday and year, for example for detail views.
     */
    static CharSequence formatDateTime(long date) {
        return DateUtils.formatDateTime(instance,
                date,
                DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Only the holder of the matching tag may move or spin the bar. Calls with any other tag are
     * ignored.
     */
    private static String progressTag = "";
    /**
     * Starts true, and hideProgressBar sets it false so updateProgress knows to show the bar
     * again.
     */
    private static boolean progressBarVisible = true;
    static String getProgressTag() {
        return progressTag;
    }

    /**
     * Hides the bar for any owner. The next matching updateProgress shows it again.
     */
    static void hideProgressBar() {
        if(tabActivity != null) {
            tabActivity.setProgressBarVisibility(false);
            progressBarVisible = false;
        }
    }
    static void setProgressTag(String progressTag) {
        Globals.progressTag = progressTag;
    }

    /**
     * The title progress bar runs from 0 to 10000, so progress is a percentage, and 37 becomes
     * 3700. progressTag must be non-null, since equals is called on it.
     */
    static void updateProgress(String progressTag, int progress) {
        if(tabActivity != null) {
            if(progressTag.equals(Globals.progressTag)) {
                if(!progressBarVisible) {
                    // Show the bar again if it was hidden
                    tabActivity.setProgressBarVisibility(true);
                    progressBarVisible = true;
                }
                tabActivity.setProgress(progress * 100);
            }
        }
    }

    /**
     * Toggles the title spinner for the current tag owner only.
     */
    static void setProgressIndeterminate(String progressTag, boolean isIndeterminate) {
        if(tabActivity != null) {
            if(progressTag.equals(Globals.progressTag)) {
                tabActivity.setProgressBarIndeterminateVisibility(isIndeterminate);
            }
        }
    }

    /**
     * Tries query ids 0 and 1 and uses the first cursor that is not null. Returns null if no query
     * answered, no rows matched, or an error was reported.
     */
    static TypedNumber[] getSyncAccounts() {
        StringBuilder selection = new StringBuilder("access_level>=")
                .append(500)
                .append(" AND selected=1");
        TypedNumber[] accounts = null;
        Cursor accountCursor = null;

        try {
            ContentResolver cr = instance.getContentResolver();

            // Try each known calendars URI until one answers
            for(int i = 0; i < 2; i++) {
                accountCursor = CalendarListQuery.queryCalendars(cr, accountProjection,
                        selection.toString(), i);

                if(accountCursor != null) {
                    break;
                }
            }

            // Zero matching rows leave accounts null rather than an empty array, so callers must
            // read null as no accounts. The array is sized by getCount before the rows are walked.
            if(accountCursor != null &&
               accountCursor.moveToFirst()) {
                int i = 0;
                accounts = new TypedNumber[accountCursor.getCount()];

                do {
                    TypedNumber account = new TypedNumber();
                    account.id = accountCursor.getInt(0);
                    account.displayName = accountCursor.getString(1);

                    accounts[i++] = account;
                } while(accountCursor.moveToNext());
            }

        } catch(Exception ex) {
            Globals.sendErrorReport(ex);
            accounts = null;
        } finally {
            if(accountCursor != null) {
                accountCursor.close();
            }
        }

        return accounts;
    }

    /**
     * items must be non-null, and an empty array writes nothing and starts no service. The ids are
     * joined with ';' and appended to any list already pending under calls_pending_write. For
     * example, pending "3" plus {5, 7} stores "3;5;7". WriteToCalendarService is then started to
     * process it.
     */
    static void queueCalendarWrite(long[] items) {
        StringBuilder sb;
        if(items.length > 0) {
            if(items != null) {
                sb = new StringBuilder();

                if(items.length > 0) {
                    for(long item : items) {
                        sb.append(item).
                        append(";");
                    }
                    // Drops the trailing separator, so "5;7;" becomes "5;7".
                    sb.deleteCharAt(sb.length() - 1);
                }

                String prevKeys = PreferenceManager.getDefaultSharedPreferences(instance)
                                    .getString("calls_pending_write", "");
                if(prevKeys.length() > 0) {
                    // Append new list to existing list
                    String newKeys = sb.toString();

                    sb.setLength(0);
                    sb.append(prevKeys).
                    append(";").
                    append(newKeys);
                }

                Preferences.setCallsPendingWrite(sb.toString());
            }

            Intent writeToCalendarIntent = new Intent(instance, WriteToCalendarService.class);
            instance.startService(writeToCalendarIntent);
        }
    }

    /**
     * sb is only a scratch buffer, and a new one is made when it is null. The result is true for a
     * new event, for an event that already exists and for an unknown call id. It is false only
     * when an exception was reported.
     */
    static boolean addToCalendar(long callId, StringBuilder sb) {
        boolean success = true;

        if(sb == null) {
            sb = new StringBuilder();
        }
        try
        {
            CallEntry entry = lookupContact(callId);
            if(entry != null) {
                long callDate = entry.date;
                // Duration is in seconds, event times in milliseconds
                long callDateEnd = callDate + entry.duration * 1000L;
                int callLogTypeIdx = entry.type;

                // Map call type to its index in callTypeLabels
                callLogTypeIdx = callLogTypeIdx == CallLog.Calls.OUTGOING_TYPE ?
                            0 :
                            callLogTypeIdx == CallLog.Calls.INCOMING_TYPE ?
                            1 :
                            2;

                String callLogNumber = entry.number;

                // Set calendar title
                sb.setLength(0);
                if(callLogNumber.equals(voiceMailNumber)) {
                    sb.append(voiceMailTag);
                } else if(callLogNumber.equals("-1")) {
                    sb.append(unknownNumberLabel);
                } else if(callLogNumber.equals("-2")) {
                    sb.append(privateNumberLabel);
                } else if(callLogNumber.equals("-3")) {
                    sb.append(payphoneLabel);
                } else if(entry.contact != ContactInfo.UNKNOWN) {
                    sb.append(entry.contact.name);
                } else {
                    sb.append(PhoneNumberUtils.formatNumber(callLogNumber));
                }
                // The title is the display name followed by the call type label in parentheses.
                sb.append(" (").append(callTypeLabels[callLogTypeIdx]).append(")");
                String callEntryTitle = sb.toString();

                // Build selection query
                sb.setLength(0);
                // The duplicate test is only an event whose start equals the call's timestamp to
                // the millisecond. The title is not compared.
                sb.append("dtstart=").append(callDate);

                // Query the calendar for an existing entry
                Cursor dupCur = null;
                ContentResolver cr = instance.getContentResolver();
                int queryId = 0;

                // Try each known events URI until one answers
                for(; queryId < 2; queryId++) {
                    dupCur = EventsQuery.queryEvents(cr,
                                titleProjection,
                                sb.toString(),
                                queryId);

                    if(dupCur != null) {
                        break;
                    }
                }

                // If no events URI answered, the index is reset to 0 so the insert below still has
                // a valid URI.
                if(queryId >= 2) {
                    queryId = 0;
                }

                if(dupCur != null && dupCur.getCount() > 0) {
                    // A calendar entry already exists for this call
                    dupCur.close();
                    success = true;

                } else {
                    if(dupCur != null) {
                        dupCur.close();
                    }

                    // Only add the event if it's a new call
                    ContentValues args = new ContentValues();

                    args.put("calendar_id", PrefsCache.getCalendar());
                    args.put("title", callEntryTitle);

                    boolean isMachine = callLogNumber.equals(voiceMailNumber);
                    boolean isUnknown = callLogNumber.equals("-1");
                    boolean isPrivate = callLogNumber.equals("-2");
                    boolean isPayphone = callLogNumber.equals("-3");
                    boolean isContact = (entry.contact != ContactInfo.UNKNOWN);

                    // The description is built as "label: value" lines.
                    sb.setLength(0);
                    if(isMachine) {
                        appendLabel(sb,
                            instance.getString(R.string.contact),
                            voiceMailTag);
                    } else if(isUnknown) {
                        appendLabel(sb,
                            instance.getString(R.string.contact),
                            unknownNumberLabel);
                    } else if(isPrivate) {
                        appendLabel(sb,
                            instance.getString(R.string.contact),
                            privateNumberLabel);
                    } else if(isPayphone) {
                        appendLabel(sb,
                            instance.getString(R.string.contact),
                            payphoneLabel);
                    } else if(isContact) {
                        // Show name if we have an associated contact
                        appendLabel(sb,
                            instance.getString(R.string.contact),
                            entry.contact.name);
                    }

                    // Hidden numbers have no phone number to show
                    if(!isUnknown && !isPrivate && !isPayphone) {
                        // For a stored contact the number line also carries its phone type label
                        // in parentheses. Otherwise it is a plain "label: number" line.
                        if(entry.contact != ContactInfo.UNKNOWN && entry.contact != null) {
                            sb.append(instance.getString(R.string.phone_num)).
                               append(": ").append(callLogNumber).
                               append(" (").append(entry.label).
                               append(")").append("\n");
                        } else {
                            appendLabel(sb,
                                instance.getString(R.string.phone_num),
                                callLogNumber);
                        }
                    }

                    // Missed calls have no duration
                    if(callLogTypeIdx != 2) {
                        // formatElapsedTime turns seconds into clock form, for example 125 seconds
                        // into "02:05".
                        appendLabel(sb,
                            instance.getString(R.string.duration),
                            DateUtils.formatElapsedTime(entry.duration));
                    }

                    args.put("description", sb.toString());
                    args.put("dtstart", callDate);
                    args.put("dtend", callDateEnd);
                    args.put("transparency", 1);
                    args.put("visibility", 0);
                    args.put("eventStatus", 1);
                    args.put("selfAttendeeStatus", 1);

                    // Inserts through the same events URI index that answered the duplicate query.
                    cr.insert(EventsQuery.eventUris[queryId], args);
                }
            }

        } catch(Exception ex) {
            // Any failure is emailed and reported as false instead of being thrown.
            sendErrorReport(ex);
            success = false;
        }

        return success;
    }

    /**
     * Appends one "label: value" line ending in a newline.
     */
    private static void appendLabel(StringBuilder sb, String label, String value) {
        sb.append(label)
        .append(": ").append(value)
        .append("\n");
    }

    /**
     * The keys are call dates, so the ascending sort puts the oldest call first. The boxed keys
     * are then copied into a primitive array.
     */
    static long[] getCallIds() {
        Long[] arrKeys = callDataStore.getCallIds();

        // Sort the keys so they're ordered by call date
        Arrays.sort(arrKeys);
        int len = arrKeys.length;

        long[] longKeys = new long[len];
        for(int i = 0; i < len; i++) {
            longKeys[i] = arrKeys[i];
        }

        return longKeys;
    }

    @Override
    public void onCreate() {
        Resources res;

        super.onCreate();
        // Set before anything else, because the cache and the static helpers depend on it.
        instance = this;
        analyticsTracker = GoogleAnalyticsTracker.getInstance();
        callDataStore = new CallLogCache(getContentResolver());

        res = getResources();
        unknownNumberLabel = res.getString(R.string.unknown);
        privateNumberLabel = res.getString(R.string.private_num);
        payphoneLabel = res.getString(R.string.payphone);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager returns null when no voicemail number is available, and then no call
        // matches as voicemail.
        voiceMailNumber = tm.getVoiceMailNumber();
        voiceMailTag = tm.getVoiceMailAlphaTag();
        phoneTypeLabels = res.getStringArray(android.R.array.phoneTypes);
        callTypeGroupTitles = res.getStringArray(R.array.call_type_group_titles);

        // Indices 0 to 2 must stay outgoing, incoming and missed, matching the mapping in
        // addToCalendar.
        callTypeLabels[0] = getString(R.string.type_outgoing);
        callTypeLabels[1] = getString(R.string.type_incoming);
        callTypeLabels[2] = getString(R.string.type_missed);
        callTypeColors[0] = res.getColor(R.color.outgoing);
        callTypeColors[1] = res.getColor(R.color.incoming);
        callTypeColors[2] = res.getColor(R.color.missed);
        // Icons are read by position, so the resource array must list outgoing, incoming and
        // missed in that order.
        TypedArray t = res.obtainTypedArray(R.array.call_type_icons);
        callTypeIcons[0] = t.getDrawable(0);
        callTypeIcons[1] = t.getDrawable(1);
        callTypeIcons[2] = t.getDrawable(2);
        createContactIcon = res.getDrawable(R.drawable.create_contact);
        defaultContactIcon = res.getDrawable(R.drawable.default_contact);
    }

    @Override
    public void onTerminate() {
        // Closes the cache before the base class finishes terminating.
        callDataStore.close();
        super.onTerminate();
    }
}
