/*
 * Lazily created, process-wide holder that lets the service and the receivers reach the fhp030
 * activity. It also carries flags and values shared between screens: whether the activity is
 * alive, a recreate flag, user id, weight, list position and a scroll listener. The first
 * getSharedInstance call builds the single instance with both flags false and the user id null.
 * Later calls return that same object.
 */
package com.galnoBex.fmchealth.fhp030_record;

import com.galnoBex.fmchealth.ScrollViewListener;
import com.galnoBex.fmchealth.fhp030;

public class Singleton {

	private static Singleton _sharedInstance = null;
	private boolean is030ActivityLiving;
	private boolean isReCreate;
	private static String g_user_id;
	private static int C_WEIGHT;
	/**
	 * Starts at -1 until setPosition is called. C_WEIGHT starts at 0.
	 */
	private static int Position = -1;
	private fhp030 activity;
	private ScrollViewListener scrollViewListener;

	private Singleton() {

	}

	public static Singleton getSharedInstance() {
		// The instance is created only on first use, and these setters fix its starting state.
		if (_sharedInstance == null) {
			_sharedInstance = new Singleton();
			_sharedInstance.setIs030ActivityLiving(false);
			_sharedInstance.setReCreate(false);
			_sharedInstance.setg_user_id(null);
		}
		return _sharedInstance;

	}

	public ScrollViewListener getScrollViewListener() {
		return scrollViewListener;
	}

	/**
	 * Returns the listener it was given, so a caller can store and use it in one expression.
	 */
	public ScrollViewListener setScrollViewListener(final ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
		return scrollViewListener;
	}

	public fhp030 getActivity() {
		return activity;
	}

	public boolean isReCreate() {
		return isReCreate;
	}

	public void setReCreate(final boolean isReCreate) {
		this.isReCreate = isReCreate;
	}

	/**
	 * PhoneStateReceiver, TimeReceiver and RecordService read this reference and each checks it
	 * for null first.
	 */
	public void setActivity(fhp030 activity) {
		this.activity = activity;
	}

	public boolean isIs030ActivityLiving() {
		return is030ActivityLiving;
	}

	public void setIs030ActivityLiving(final boolean is030ActivityLiving) {
		this.is030ActivityLiving = is030ActivityLiving;
	}
	
	public String getg_user_id() {
		return g_user_id;
	}
	
	public void setg_user_id(final String g_user_id) {
		Singleton.g_user_id = g_user_id;
	}
	
	public  int getC_WEIGHT() {
		return C_WEIGHT;
	}
	
	public void setC_WEIGHT(final int c_WEIGHT) {
		C_WEIGHT =c_WEIGHT;
	}

	public int getPosition() {
		return Position;
	}
	
	public void setPosition(final int position) {
		Position =position;
	}
}
