package com.brivetor.android.callhistoryplus;

/**
 * The custom tab's call ids, filter and change markers, kept across a configuration change.
 * 
 */
final class CallGroupState {
	/**
	 * All fields start at zero or null until a group is filled.
	 */
	long[] callIds = null;
	byte callTypes = 0;
	long fromDate = 0;
	long toDate = 0;
	long firstCallDate = 0;
	long lastCallDate = 0;
	int callCount = 0;
}
