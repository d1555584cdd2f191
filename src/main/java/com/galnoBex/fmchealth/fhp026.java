/*
 * Password-change screen. The save menu item validates the new password locally, then posts the
 * user id with the old and new passwords on a worker thread. The worker records success in flag,
 * or a message in errMsg, then signals handler. The handler closes the progress dialog and either
 * goes back or shows errMsg. flag and errMsg are shared between the worker thread and the handler.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp026 extends MainActivity {
	
	/**
	 * Created on the activity's main thread, so dismissing the dialog and showing alerts from here
	 * happens on the UI thread. The message's what value is not read.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(flag)
			{	myDialog.dismiss();
				onBackPressed();
			}
			else
			{	myDialog.dismiss();
				alert(fhp026.this,errMsg,false);
			}
  	}
	};
	
	/**
	 * Written by the worker thread and read by the handler once the worker's message arrives.
	 */
	private boolean flag;
	private String errMsg;
	private ProgressDialog myDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp026);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.back);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!this.isConnect) alert(this,getResources().getString(R.string.unconnected),true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Cleared on every menu selection, so validation messages from an earlier attempt are not
		// shown again.
		this.errMsg = "";
		switch(item.getItemId()) {
			case R.id.record_save:
				final String oldpwd = ((EditText)findViewById(R.id.fhp026_oldpwd)).getText().toString();
				final String newpwd = ((EditText)findViewById(R.id.fhp026_newpwd)).getText().toString();
				String newpwd_confirm = ((EditText)findViewById(R.id.fhp026_newpwd_confirm)).getText().toString();
				
				// Allows 6 to 12 letters, digits or underscores: "abc12" fails at 5 characters.
				// Both checks can fail together, and their messages are then joined.
				if (!newpwd.matches("[0-9A-Za-z_]{6,12}")) {this.errMsg += this.getResources().getString(R.string.fhp026_msg_pwd_no_rule);}
				if (!newpwd.equals(newpwd_confirm)) {this.errMsg += this.getResources().getString(R.string.fhp026_msg_pwd_no_match);}
				if (!this.errMsg.equals("")) {
					alert(this, this.errMsg,false);
					break;
				}
				// The dialog is shown before the thread starts, and only the handler dismisses it.
				myDialog = ProgressDialog.show(this,null, getString(R.string.wait));
				Thread mainProcess = new Thread(new Runnable() {
					@Override
				  public void run() {
				    try {
				      List<NameValuePair> params = new ArrayList<NameValuePair>();
				  		params.add(new BasicNameValuePair("ACT", "CF_SET_PWD"));
				  	  params.add(new BasicNameValuePair("USER_ID", USER_ID));
				  	  params.add(new BasicNameValuePair("USER_O_PWD", oldpwd));
				  	  params.add(new BasicNameValuePair("USER_N_PWD", newpwd));
				      JSONObject delResult = new JSONObject(JsonPost(params));
							// A FLAG of "1" means success; otherwise the server's MSG becomes the
							// error text.
							if (delResult.get("FLAG").toString().equals("1")) {
								flag = true;
							}
							else
								errMsg = delResult.get("MSG").toString();
				    }
					catch (ClientProtocolException e) {e.printStackTrace(); errMsg = getString(R.string.fhp001_msg01);}
				  catch (IOException e) {e.printStackTrace(); errMsg = getString(R.string.fhp001_msg01);}
				  catch (JSONException e) {e.printStackTrace(); errMsg = getString(R.string.fhp001_msg01);}
					finally {
						// Sending the message in finally makes the handler run on every outcome,
						// including the caught network and JSON errors, so the dialog is
						// dismissed.
						handler.sendEmptyMessage(2);
					}
				}});
				mainProcess.start();
				// Reports the item as handled. A validation failure breaks out earlier with result
				// still false.
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
