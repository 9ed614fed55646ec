package com.brivetor.android.callhistoryplus;

/**
 * Holder for a value allowing members to contain a mutable boolean value.
 */
final class BooleanHolder {
    private boolean value;

    final void setValue(boolean value) {
        this.value = value;
    }

    final boolean getValue() {
        return value;
    }
}
