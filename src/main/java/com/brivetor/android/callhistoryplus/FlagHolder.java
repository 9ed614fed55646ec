/*
 * Mutable boolean holder that starts false and is changed only through setEnabled.
 */
package com.brivetor.android.callhistoryplus;

final class FlagHolder {
    private boolean enabled = false;

    FlagHolder() {}

    final void setEnabled(final boolean value) {
        this.enabled = value;
    }

    final boolean getEnabled() {
        return this.enabled;
    }
}
