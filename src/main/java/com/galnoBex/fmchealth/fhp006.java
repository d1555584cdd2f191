/*
 * Shows the user's latest health record. On each start with the inherited connection flag set,
 * JsonSearchTask opens a progress dialog, posts CF_GET_HEALTH_DATA on a worker thread and closes
 * the dialog. Back on the UI thread it either alerts errMsg or copies seven reply fields into the
 * text views. The add item opens fhp007, and because onStart runs again when this screen returns
 * to the front, the record is reloaded after an entry is saved.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp006 extends MainActivity {
	//---------------------------------------------------------------------------------------------------//
	private ProgressDialog myDialog = null;			//過場畫面
	/**
	 * Written by the worker in doInBackground and read in onPostExecute; empty means both the
	 * request and the parse succeeded.
	 */
	private String errMsg = "";		 			//錯誤訊息

	//---------------------------------------------------------------------------------------------------//
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp006);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp006_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);		//顯示主頁button
		mActionBar.setDisplayShowHomeEnabled(false);		//關閉主頁icon
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	protected void onStart() {
        super.onStart();
        if (isConnect)
        {
        		// A fresh task is built on every start because an AsyncTask instance can be
        		// executed only once.
        		JsonSearchTask jsonSearchTask = new JsonSearchTask();
        		jsonSearchTask.execute();			//執行背景作業去抓服務DB資料
        }else{
        		alert(this,getResources().getString(R.string.unconnected), false);
        }
    }
	/*------------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		//初始化功能按鈕
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_add, menu);		//引用新增功能按鈕
	    return true;
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean returnVal = true;
		 switch(item.getItemId()) 
		 {
		 		case R.id.record_add:				//新增數據資料
					   Intent intent = new Intent();
					   intent.setClass(fhp006.this, fhp007.class);
					   // Request code 0; when fhp007 closes, onStart runs here again and reloads
					   // the record.
					   startActivityForResult(intent,0);
					   break;
				  default:
				  	   // Every other item, such as the home-up button, goes to the parent class,
				  	   // and its return value is passed on.
				  	   returnVal = super.onOptionsItemSelected(item);
		 }
		 return returnVal;
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	private class JsonSearchTask extends AsyncTask<Void, Void, Void> {
		//------------------------------------------------------------------------------------------//
		private JSONObject Result = null;
    	//------------------------------------------------------------------------------------------//
	    //建構子
	    JsonSearchTask() {
	        CharSequence strDialogTitle = getString(R.string.wait);
	        CharSequence strDialogBody = getString(R.string.querying);
	        // The constructor runs on the UI thread from onStart, so the dialog is showing before
	        // the background work begins.
	        myDialog = ProgressDialog.show(fhp006.this, strDialogTitle, strDialogBody);			//開啟過場畫面
	    }
	    //------------------------------------------------------------------------------------------//
	    protected Void doInBackground(Void... arg0) {
	    	
	    	// Reset so that a failure from an earlier task cannot block the display of this one.
	    	errMsg = "";
	    	
	        try {
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("ACT", "CF_GET_HEALTH_DATA"));
    			nameValuePairs.add(new BasicNameValuePair("USER_ID", USER_ID));
    			nameValuePairs.add(new BasicNameValuePair("DEVICE", "ANDROID"));
    			String jsonString = JsonPost(nameValuePairs);
    			// Result is set only after a full parse. On any caught failure it stays null, but
    			// errMsg is then non-empty, so onPostExecute does not read it.
    			Result = new JSONObject(jsonString);
    			Log.e("FHP006",jsonString);
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	            errMsg = exceptionMessage(e);
	        } catch (IOException e) {
	           e.printStackTrace();
	           errMsg = exceptionMessage(e);
	        } catch (JSONException e) {
	           e.printStackTrace();
	           errMsg = e.getMessage();
	        }finally{
	        		// Dismissed in finally on the worker thread, so the dialog goes away whether
	        		// the request succeeds or fails, before onPostExecute shows anything.
	        		myDialog.dismiss();
	        }
	        return null;
	    }
	    //------------------------------------------------------------------------------------------//
	    protected void onPostExecute(Void result) {
	    	    //當doInBackground方法完成後，會接著執行此方法，就可以在這裡將JSON資料顯示於前端
		    	if (!errMsg.equals("")){
					alert(fhp006.this,errMsg,false);
		    	}
		    	else
		    	{
		    		// All seven keys must be present. getString throws on the first missing one,
		    		// so the views set before it keep their new text, the later ones keep their
		    		// old text, and the parse message is shown.
		    		try {
	    				((TextView) findViewById(R.id.sex)).setText(Result.getString("USER_SEX"));	//性別
					((TextView) findViewById(R.id.age)).setText(Result.getString("USER_AGE"));	//年齡
					((TextView) findViewById(R.id.new_height)).setText(Result.getString("HEIGHT"));//身高
					((TextView) findViewById(R.id.new_weight)).setText(Result.getString("HEAL_WEIGHT"));//體重
					((TextView) findViewById(R.id.new_waistline)).setText(Result.getString("HEAL_WAIST"));//腰圍
					((TextView) findViewById(R.id.new_bodyfat)).setText(Result.getString("HEAL_PERCENT"));//體脂肪
					((TextView) findViewById(R.id.new_bmi)).setText(Result.getString("HEAL_BMI"));	//BMI
				} catch (JSONException e) {
					e.printStackTrace();
					alert(fhp006.this,e.getMessage(),false);
				}

		    	}
	    }
	}
	/*------------------------------------------------------------------------------------------------------------------*/
}
