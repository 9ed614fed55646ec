package com.brivetor.android.callhistoryplus;

/**
 * Pairs a number with its type.
 * 
 */
final class TypedNumber {
	/**
	 * Both start unset: type is 0 and number is null.
	 */
	int type;
	String number;
}
