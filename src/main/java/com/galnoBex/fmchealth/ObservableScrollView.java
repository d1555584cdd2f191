/*
 * ScrollView that tells its listener when the scroll position reaches the exact bottom of the
 * content. The listener passed to setScrollViewListener is kept in this view and also handed to
 * the shared Singleton, so other code can reach it; onScrollChanged uses only the local copy.
 */
package com.galnoBex.fmchealth;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

public class ObservableScrollView extends ScrollView {   
   
    private ScrollViewListener scrollViewListener = null;  
   
    public ObservableScrollView(Context context) {   
        super(context);   
    }   
   
    public ObservableScrollView(Context context, AttributeSet attrs,   
            int defStyle) {   
        super(context, attrs, defStyle);   
    }   
   
    public ObservableScrollView(Context context, AttributeSet attrs) {   
        super(context, attrs);   
    }   
   
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {   
        this.scrollViewListener = scrollViewListener;
        Singleton.getSharedInstance().setScrollViewListener(scrollViewListener);
        Log.d("scrollViewListener","111111 "+scrollViewListener );
    }   
   
    @Override   
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        ScrollViewListener scrollViewListener = this.scrollViewListener;	// 此 view 自己的 listener
        // Assumes at least one child; the last child's bottom edge marks the end of the content.
        View view = getChildAt(getChildCount() - 1);
        Log.d("getChildCount","getChildCount "+getChildCount() );
        Log.d("view.getBottom()","view.getBottom() "+view.getBottom());
        Log.d("getHeight()","getHeight() "+getHeight());
        Log.d("getScrollY()","getScrollY() "+getScrollY());
        // Zero means the visible window ends at the content's end. Example: child bottom 1200,
        // height 800, scrollY 400 gives 1200 - 1200 = 0, so the listener fires.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));
        if(diff == 0){
        	Log.d("scrollViewListener","end ");
        	Log.d("scrollViewListener","scrollViewListener "+scrollViewListener);
        	if(scrollViewListener != null){
        		Log.d("scrollViewListener","scrollViewListener1 !=null ");
        		scrollViewListener.onScrollEnded(ObservableScrollView.this, x, y, oldx, oldy);
        	}
        }else{
        	Log.d("scrollViewListener","123 ");
        }
        super.onScrollChanged(x, y, oldx, oldy);  
    }   
}
