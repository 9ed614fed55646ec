package com.brivetor.android.callhistoryplus;

/**
 * Pairs a calendar's id with its display name.
 * 
 */
final class TypedNumber {
	/**
	 * Both start unset: id is 0 and displayName is null.
	 */
	int id;
	String displayName;
}
