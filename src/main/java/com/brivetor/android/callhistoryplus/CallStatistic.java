/*
 * Holds one statistics row: title, call count, talk totals and a bar graph. All fields have
 * package access and no setters.
 */
package com.brivetor.android.callhistoryplus;

/**
 * One row of statistics; toString leaves out graph and talkCount.
 */
final class CallStatistic {
    String title;
    int totalCount;
    long talkDuration;
    long averageTalkDuration;
    HorizontalBarGraphView graph;
    int talkCount;
    
    @Override
    public final String toString() {
        // Durations are printed as raw longs, with no unit formatting.
        return String.format("Title=%s TotalCount=%d TalkDuration=%d AverageTalkDuration=%d",
                title,
                totalCount,
                talkDuration,
                averageTalkDuration);
    }
}
