package com.brivetor.android.callhistoryplus;

/**
 * State of a group of calls: its call ids, mode, timestamps, date range and
 * selected call type.
 * 
 */
final class CallGroupState {
	/**
	 * All fields start at zero or null until a group is filled.
	 */
	long[] childIds = null;
	byte mode = 0;
	long lastUpdate = 0;
	long updateTime = 0;
	long startDate = 0;
	long endDate = 0;
	int selectedType = 0;
}
