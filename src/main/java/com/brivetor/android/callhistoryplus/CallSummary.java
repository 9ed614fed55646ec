package com.brivetor.android.callhistoryplus;

import java.util.ArrayList;

/**
 * Starts empty: null lists and zero totals until a summary is computed.
 */
final class CallSummary {
    ArrayList items = null;
    ArrayList details = null;
    long totalTime = 0;
    long averageTime = 0;
    int count = 0;
}
