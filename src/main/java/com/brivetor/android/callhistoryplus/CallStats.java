package com.brivetor.android.callhistoryplus;

/**
 * Plain holder for computed call figures. Arrays stay null and numbers zero until they are set.
 */
final class CallStats {
    int[] groupEnds = null;
    int[] groupSizes = null;
    long[] callIds = null;
    long minDate = 0;
    long maxDate = 0;
    int count = 0;
}
