/*
 * Runs the shared activity's doRunnable() on each broadcast, but only when an activity is
 * registered and marked alive. Otherwise it just logs.
 */
package com.galnoBex.fmchealth.fhp030_record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galnoBex.fmchealth.fhp030;

public class TimeReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {

			Log.e("TimeReceiver", "New Message !");

		Singleton singleton = Singleton.getSharedInstance();
		fhp030 activity = singleton.getActivity();	
		if(activity != null && Singleton.getSharedInstance().isIs030ActivityLiving() ){
			activity.doRunnable();
		}
    else
    {
    	  // Also logged when the activity exists but its alive flag is false.
    	  Log.e("TimeReceiver", "activity == null !"); 
    }	
	}
}
