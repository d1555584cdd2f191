/*
 * Displays a web page from a URL resource in a WebView with JavaScript and zoom enabled, or shows
 * the unconnected alert when offline.
 */
package com.galnoBex.fmchealth;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class fhp014 extends MainActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fhp014);
			final ActionBar mActionBar = getActionBar();
			mActionBar.setTitle(R.string.fhp014_title);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onStart() {
			super.onStart();
			if (isConnect) {
				final WebView webView = (WebView) findViewById(R.id.Abou_Us_view); 
		    // Starts at 100 percent scale.
		    webView.setInitialScale(100);
		    webView.getSettings().setJavaScriptEnabled(true);
		    webView.getSettings().setBuiltInZoomControls(true);
		    webView.getSettings().setSupportZoom(true);
		    webView.getSettings().setUseWideViewPort(false);
		    webView.getSettings().setLoadWithOverviewMode(true);
		    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		    // Replaces the whole default user agent, so the server sees only "AndroidWebView".
		    webView.getSettings().setUserAgentString("AndroidWebView");
		    // Passing true also clears disk-cached files, so the page is loaded fresh on every
		    // onStart.
		    webView.clearCache(true); 
		    webView.loadUrl(getResources().getString(R.string.aboutUs_URL));
			} else {
				alert(this, getResources().getString(R.string.unconnected), true);
			}
		}
		
}
