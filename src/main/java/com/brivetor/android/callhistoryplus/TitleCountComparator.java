package com.brivetor.android.callhistoryplus;

import java.util.Comparator;

/**
 * Raw Comparator; both arguments must be CallStatistic or the casts throw.
 */
final class TitleCountComparator implements Comparator {
	public final int compare(Object a, Object b) {
		// Sorts by total count, highest first.
		return((CallStatistic) b).totalCount - ((CallStatistic) a).totalCount;
	}
}
