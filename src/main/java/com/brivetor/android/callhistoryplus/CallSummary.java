package com.brivetor.android.callhistoryplus;

import java.util.ArrayList;

/**
 * The contact tab's call dates, group ends and change markers, kept across a configuration change.
 * Starts with null lists and zero values.
 */
final class CallSummary {
    ArrayList dates = null;
    ArrayList counts = null;
    long firstDate = 0;
    long lastDate = 0;
    int callCount = 0;
}
