/*
 * Handles phone call-state broadcasts. When the phone is ringing, it stores the incoming number.
 * If the shared fhp030 activity is registered and its isCALLING_FLG() is set, it then calls
 * continueCount() and pauseDrawOnMap() on it. The off-hook and idle states only write a log, and
 * only once this instance has seen a ringing state.
 */
package com.galnoBex.fmchealth.fhp030_record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galnoBex.fmchealth.fhp030;

public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The branch follows TelephonyManager's current call state, not any state extra carried by
		// the intent.
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			incomingFlag = true;// 標記為來電
			// getStringExtra returns null when the broadcast has no number extra, so the log may
			// show "null".
			incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			Log.i(TAG, "RINGING :" + incoming_number);
			Singleton singleton = Singleton.getSharedInstance();
			fhp030 activity = singleton.getActivity();
			if (activity != null && activity.isCALLING_FLG()) {
				activity.continueCount();
				activity.pauseDrawOnMap();
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// 來電已接聽
			if (incomingFlag) {
				Log.i(TAG, "incoming ACCEPT :" + incoming_number);
			}
			break;

		case TelephonyManager.CALL_STATE_IDLE:
			// 如果這時tm.getCallState為IDLE ，融入假設來電的流程
			if (incomingFlag) {
				Log.i(TAG, "incoming IDLE");
			}
			break;
		}
	}

	private String TAG = "PhoneStateReceiver";
	/**
	 * Only the ringing branch sets this, and nothing in this class sets it back to false.
	 */
	private boolean incomingFlag = false;
	private String incoming_number;

}
