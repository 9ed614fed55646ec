package com.brivetor.android.callhistoryplus;

/**
 * Holds per-call arrays; every field starts null until filled.
 */
final class CallArrays {
    long[][] callTimes = null;
    long[] callDates = null;
    long[] callDurations = null;
    int[] callTypes = null;
}
