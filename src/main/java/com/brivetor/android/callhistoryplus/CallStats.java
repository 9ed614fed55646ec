package com.brivetor.android.callhistoryplus;

/**
 * The date tab's groups, call dates and change markers, kept across a configuration change.
 * Arrays stay null and numbers zero until they are set.
 */
final class CallStats {
    int[] groupTypes = null;
    int[] groupOffsets = null;
    long[] callDates = null;
    long firstDate = 0;
    long lastDate = 0;
    int callCount = 0;
}
