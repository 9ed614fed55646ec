package com.brivetor.android.callhistoryplus;

/**
 * Class that contains data needed to hold the various fields of an entry in
 * the call log
 */
final class CallEntry {
	// Number determines the number of the other party on the call. This could
	// be the number of the caller if the call is an incoming call, or the
	// number of the callee if the call is an outgoing call.
	// 
	// The number need not be unique to this entry.
	public String number;

	// Type indicates the type of the call, e.g. incoming, outgoing or missed
	public int type;

	// Duration indicates the duration of the call
	public long duration;

	// Date indicates the date when the call occurred (to the millisecond)
	// This value is what uniquely identifies each call.
	public long date;

	// Label indicates the label for the number of this call, e.g. home, work,
	// generic, etc.
	public String label = "";

	// LookupKey is used together with the contact id to build the contact
	// lookup Uri for the quick contact badge.
	public String lookupKey = "";

	// Contact contains the contact associated with the number (if found)
	public ContactInfo contact = null;

	/**
	 * Entries are equal by date alone. A null or non-CallEntry argument gives false through the
	 * caught exception.
	 */
	@Override
	public final boolean equals(Object other) {
		boolean retval = false;
		try {
			retval = (this.date == ((CallEntry) other).date);
		}
		catch (Exception e) {
		}
		return retval;
	}

	@Override
	public final int hashCode() {
		// Hashes the date's decimal text, so equal dates always give equal hashes, matching
		// equals.
		return String.valueOf(this.date).hashCode();
	}

	@Override
	public final String toString() {
		String contactInfo = contact == null ? "" : contact.toString();
		return String.format("Number=%s NumberType=%s Date=%d Duration=%d Type=%d Contact=[%s]", number, label, date, duration, type, contactInfo);
	}
}
