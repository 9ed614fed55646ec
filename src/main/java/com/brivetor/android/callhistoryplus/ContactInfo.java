package com.brivetor.android.callhistoryplus;

/**
 * Class that contains data needed to hold data about the contact
 * 
 */
final class ContactInfo {
	// Name contains the display name of the person
	public String name = "";

	// Id contains the row identifier of the contact in the contacts table
	public long id;

	// Contains the contact photo, if any
	public byte[] photo = null;

	// Stands for a call that has no matching contact
	static final ContactInfo UNKNOWN = new ContactInfo();

	/**
	 * Contacts are equal by id alone. A null or non-ContactInfo argument gives false through the
	 * caught exception.
	 */
	@Override
	public final boolean equals(Object other) {
		boolean retval = false;
		try {
			retval = (((ContactInfo) other).id == this.id);
		}
		catch (Exception e) {
		}
		return retval;
	}

	@Override
	public final int hashCode() {
		// Hashes the id's decimal text, which keeps it consistent with equals.
		return String.valueOf(this.id).hashCode();
	}

	@Override
	public final String toString() {
		return String.format("Id=%d Name=%s", id, name);
	}
}
