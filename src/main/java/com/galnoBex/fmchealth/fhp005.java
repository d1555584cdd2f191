/*
 * Shows the signed-in user's annual leave. Each time the screen starts with the inherited
 * connection flag set, JsonSearchTask opens a progress dialog, posts a CF_GET_ANNUAL_LEAVE request
 * on a worker thread, and stores the parsed reply in leaveResult or a message in errMsg. show_list
 * then runs on the UI thread, fills the two day counts and the leave list, and closes the dialog.
 * The leave button opens an external HR page in a browser, passing the user id Base64-encoded.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp005 extends MainActivity {
	//---------------------------------------------------------------------------------------------------//
	private JSONObject leaveResult = null;
	private ArrayAdapter listAdapter = null;		//休假清單Adapter
	private ProgressDialog myDialog = null;			//過場畫面
	/**
	 * Written by the worker and read by show_list: empty means the last query parsed without
	 * error; any other text is shown instead of the results.
	 */
	private String errMsg = "";		 //錯誤訊息

	//---------------------------------------------------------------------------------------------------//
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp005);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp005_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);		//顯示主頁button
		mActionBar.setDisplayShowHomeEnabled(false);	//關閉主頁icon
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	protected void onStart() {
        super.onStart();
        // onStart runs every time this screen comes back to the front, so the leave data is
        // fetched again each time; the flag is whatever the parent class last stored.
        if (isConnect)
        {
        	    JsonSearchTask jsonSearchTask = new JsonSearchTask();
        	    jsonSearchTask.execute();			//執行背景作業去抓服務DB資料
        }else{
        	    alert(this,getResources().getString(R.string.unconnected),true);
        }
        
        ImageView ToLeave = (ImageView)findViewById(R.id.btn_leave);
        ToLeave.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	    // Checked again on each tap because the flag read in onStart may be out of
            	    // date by then.
            	    isConnect = check_network();			//先判斷網路狀態
	             if (isConnect)
	             {
	            	     // NO_WRAP keeps the encoded id on one line inside the query; for example
	            	     // an id of "ab" gives account=YWI=. getBytes uses the platform default
	            	     // charset.
	            	     String url = getResources().getString(R.string.myhr_URL) + "?account=" + Base64.encodeToString(USER_ID.getBytes(),Base64.NO_WRAP);
	            	     Intent i = new Intent(Intent.ACTION_VIEW);
	            	     i.setData(Uri.parse(url));
	            	     startActivity(i);
	             }else{
	             	alert(fhp005.this,getResources().getString(R.string.unconnected),false);
	             }
           }
        });
    }
	/*------------------------------------------------------------------------------------------------------------------*/
	private class JsonSearchTask extends AsyncTask<Void, Void, Void> {
    	//------------------------------------------------------------------------------------------//
	    //建構子
	    JsonSearchTask() {
	    	    CharSequence strDialogTitle = getString(R.string.wait);
	        CharSequence strDialogBody = getString(R.string.querying);
	        myDialog = ProgressDialog.show(fhp005.this, strDialogTitle, strDialogBody);			//開啟過場畫面
	    }
	    //------------------------------------------------------------------------------------------//
	    protected Void doInBackground(Void... arg0) {
	    	
	    	// Cleared first so an error from an earlier run cannot hide the results of this one.
	    	errMsg = "";
	        try {
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        		nameValuePairs.add(new BasicNameValuePair("ACT", "CF_GET_ANNUAL_LEAVE"));
	        		nameValuePairs.add(new BasicNameValuePair("USER_ID", USER_ID));
	        		nameValuePairs.add(new BasicNameValuePair("DEVICE", "ANDROID"));
	        		String jsonString = JsonPost(nameValuePairs);
	        		Log.e("FHP005",jsonString);
	        		// If the post or the parse throws, leaveResult keeps its earlier value, but
	        		// errMsg is then set, so show_list does not read it.
	        		leaveResult = new JSONObject(jsonString);
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	            errMsg = exceptionMessage(e);
	        } catch (IOException e) {
	           e.printStackTrace();
	           errMsg = exceptionMessage(e);
	        } catch (JSONException e) {
	           e.printStackTrace();
	           errMsg = e.getMessage();
	        }
	        return null;
	    }
	    //------------------------------------------------------------------------------------------//
	    protected void onPostExecute(Void result) {
	    	    //當doInBackground方法完成後，會接著執行此方法，就可以在這裡將JSON資料顯示於前端
	    	    show_list();
	    	    
	    }
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	private void show_list()
	{
		// Both branches dismiss myDialog, this one before alerting and the other in finally, so
		// the dialog closes even when expected keys are missing.
		if (!errMsg.equals("")){
			myDialog.dismiss();
			alert(this,errMsg,false);
		}
		else
		{
			String last="",appr="";
			try {
				
				// getString returns numbers in their text form; a missing key throws into the
				// catch below.
				last= leaveResult.getString("LAST");
				appr= leaveResult.getString("APPR");
				
				TextView last_days = (TextView)findViewById(R.id.last_days);
				last_days.setText(last);
				TextView appr_days = (TextView)findViewById(R.id.appr_days);
				appr_days.setText(appr);
				
				JSONArray dataArray =(JSONArray) leaveResult.get("LIST"); 
				String[] leave_list =new String[dataArray.length()];
				for (int i=0;i<dataArray.length();i++)
				{
					// String entries stay plain text and nested objects become JSON text, one row
					// per entry; an empty LIST gives an empty list.
					leave_list[i]= dataArray.get(i).toString();
				}
				
    			/*開啟資料列表*/
    				ListView listView = (ListView)findViewById(R.id.leave_list);
    				listAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,leave_list);
    				listView.setAdapter(listAdapter);
				
			} catch (JSONException e) {
				e.printStackTrace();
				alert(this,e.getMessage(),false);
			}finally{
				// Keeps the dialog up half a second longer; the sleep runs on the UI thread, so
				// the screen does not respond meanwhile.
				SystemClock.sleep(500);
				myDialog.dismiss();
			}
		}
	}
	/*------------------------------------------------------------------------------------------------------------------*/
}
