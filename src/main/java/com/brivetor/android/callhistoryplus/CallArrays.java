package com.brivetor.android.callhistoryplus;

/**
 * The call type tab's call dates and change markers per type, kept across a configuration change;
 * every field starts null until filled.
 */
final class CallArrays {
    long[][] callDates = null;
    long[] firstDates = null;
    long[] lastDates = null;
    int[] counts = null;
}
