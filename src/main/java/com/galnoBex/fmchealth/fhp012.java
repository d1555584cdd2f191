/*
 * Shows a personal web page in a WebView each time the activity starts. The page address is the
 * personal_URL string resource plus the signed-in USER_ID and the SER_USER_ID of the page to show,
 * both URI-encoded. When isConnect is false, no page loads and the unconnected message is shown
 * instead.
 */
package com.galnoBex.fmchealth;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class fhp012 extends MainActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fhp012);
			final ActionBar mActionBar = getActionBar();
			mActionBar.setTitle(R.string.fhp012_title);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onStart() {
			super.onStart();
			// Because the load runs in onStart, the page is fetched again, with the WebView cache
			// cleared, every time the activity becomes visible.
			if (isConnect) {
				// 沒有帶 W_ser_user_id 時（fhp011 的選單）顯示自己的個人頁面
				String SER_USER_ID = getIntent().getStringExtra("W_ser_user_id");
				// An empty string counts the same as a missing extra, so both fall back to the
				// signed-in user's own id.
				if (SER_USER_ID == null || "".equals(SER_USER_ID)) {
					SER_USER_ID = USER_ID;
				}
				final WebView webView = (WebView) findViewById(R.id.fhp012_webview);
				webView.setInitialScale(100);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.getSettings().setUserAgentString("AndroidWebView");
				webView.clearCache(true);
				webView.loadUrl(getResources().getString(R.string.personal_URL)
						+ "?USER_ID=" + Uri.encode(USER_ID) + "&SER_USER_ID=" + Uri.encode(SER_USER_ID));
			} else {
				alert(this, getResources().getString(R.string.unconnected), true);
			}
		}

}
