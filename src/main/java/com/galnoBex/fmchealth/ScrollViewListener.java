/*
 * Callback for when an ObservableScrollView reaches the bottom of its content.
 */
package com.galnoBex.fmchealth;

public interface ScrollViewListener {
	 void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);   
}
