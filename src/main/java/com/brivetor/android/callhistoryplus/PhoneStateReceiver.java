/*
 * Turns each phone state broadcast into a Globals call state update.
 */
package com.brivetor.android.callhistoryplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Passes the phone state on to Globals as a TelephonyManager call state.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		// A state matching none of the three constants leaves the Globals call state unchanged.
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			Globals.setCallState(TelephonyManager.CALL_STATE_IDLE);
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			Globals.setCallState(TelephonyManager.CALL_STATE_RINGING);
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			Globals.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		}
	}
}
