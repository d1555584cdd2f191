/*
 * A ScrollView that tells a listener when a fling starts and when the scrolling it caused comes to
 * rest. fling reports the start and posts a runnable that compares getScrollY with the value it
 * recorded earlier, reposting itself every 100 ms while the position keeps changing. Once the
 * position is unchanged, it reports the stop and removes pending copies of itself. Neither
 * callback fires unless a listener is set before the fling.
 */
package com.galnoBex.fmchealth;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView
{
	/**
	 * A scroll position unchanged across one interval of this length counts as stopped.
	 */
	private static final int DELAY_MILLIS = 100;
    
    public interface OnFlingListener
    {
        public void onFlingStarted();
        public void onFlingStopped();
    }
    
    private OnFlingListener mFlingListener;
    
    /**
     * This value is not reset when a fling starts, so the first check compares against whatever
     * was left from the previous fling, or 0.
     */
    private int mPreviousPosition;
    
    private Runnable mScrollChecker;
    
	public CustomScrollView(Context context) {
	    this(context, null); 
	}
	
	public CustomScrollView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	/**
	 * The shorter constructors chain here, so every instance builds the scroll-checking runnable.
	 */
	public CustomScrollView(Context context, AttributeSet attrs, int defStyle)
	{
	   super(context, attrs, defStyle);
	   
	   Log.e("Main", "C1");
	   
	   mScrollChecker = new Runnable() {
		                     public void run() 
		                     {
		                         int position = getScrollY();
		                         
		                         if (mPreviousPosition - position == 0) 
		                         {
		                             // 스크롤 위치가 변하지 않음, 플링 종료
		                             mFlingListener.onFlingStopped();
		                             
		                             Log.e("Main", "C3");
		                             
		                             // Removes any copy still queued, such as one posted by a
		                             // second fling, so only one stop is reported for this check.
		                             removeCallbacks(mScrollChecker); 
		                         }
		                         else
		                         {
		                             mPreviousPosition = getScrollY();
		                             
		                             Log.e("Main", "C2");
		                             
		                             postDelayed(mScrollChecker, DELAY_MILLIS);
		                         }
		                     }
		                 };
	}
	
	@Override
	public void fling(int velocityY) 
	{
	    super.fling(velocityY);
	    
	    Log.e("Main", "fling:"+velocityY);
	  
	    // 플링 시작을 알리고 스크롤 위치 감시 시작
	    if (mFlingListener != null) 
	    {
	        mFlingListener.onFlingStarted();
	        // post rather than postDelayed, so the first check runs on the next pass of the UI
	        // message queue, shortly after the fling begins.
	        post(mScrollChecker);
	    }
	}
	
	public OnFlingListener getOnFlingListener()
	{
	    return mFlingListener;
	}
	
	public void setOnFlingListener(OnFlingListener mOnFlingListener) 
	{
	    this.mFlingListener = mOnFlingListener;
	}

}
