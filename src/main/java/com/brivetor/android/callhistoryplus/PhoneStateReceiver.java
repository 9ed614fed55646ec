package com.brivetor.android.callhistoryplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Maps the phone state to Globals codes: 0 idle, 1 ringing, 2 off hook.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		// Any other state value leaves the stored call state unchanged.
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			Globals.setCallState(0);
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			Globals.setCallState(1);
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			Globals.setCallState(2);
		}
	}
}
