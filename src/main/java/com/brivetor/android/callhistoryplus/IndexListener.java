package com.brivetor.android.callhistoryplus;

/**
 * Interface for a listener which is notified when a new index has been selected
 */
public interface IndexListener {
    /**
     * Notification of a new selected index
     */
    public void onIndexSelected(int index);
}
