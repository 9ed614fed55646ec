/*
 * Mutable boolean holder; the value is false until setValue is called.
 */
package com.brivetor.android.callhistoryplus;

/**
 * Holds a boolean value.
 * 
 */
final class ToggleState {
	private boolean value;

	final void setValue(boolean value) {
		this.value = value;
	}

	final boolean getValue() {
		return value;
	}
}
