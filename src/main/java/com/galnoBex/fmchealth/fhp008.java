/*
 * Shows the signed-in user's health goals as a table of rows and lets the user delete a goal, open
 * its detail screen, or open the add screen. Each onStart posts CF_GET_HEALTH_GOAL through
 * JsonSearchTask, keeps the returned array in targetResult, then clears the table and rebuilds it
 * in show_list. A delete tap posts CF_DEL_HEALTH_GOAL with that goal's sequence, and on success
 * the activity relaunches itself with its own intent to reload. The progress dialog and error text
 * are fields shared by the task and the activity.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp008 extends MainActivity {
	/**
	 * Parsed array from the latest CF_GET_HEALTH_GOAL reply; only that action replaces it, and
	 * show_list reads it.
	 */
	private JSONArray targetResult;
	/**
	 * Assigned in onPostExecute just before show_list, which adds rows to it without looking it up
	 * again.
	 */
	private TableLayout tableLayout = null ;
	/**
	 * Written by a detail-row click from that row's tag, right before fhp009 is started with it.
	 */
	private String GOAL_SEQ;
	// ProgressDialog
	private ProgressDialog myDialog = null;
	// 錯誤訊息字串
	private String errMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp008);
		ActionBar mActionBar = this.getActionBar(); 
	    mActionBar.setTitle(R.string.fhp008_title);
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(false);
	}
	
	/**
	 * Runs on every return to the foreground, including when fhp009 or fhp010 closes, so the list
	 * is fetched again each time.
	 */
	protected void onStart(){
		super.onStart();
		if (isConnect) {
			new JsonSearchTask("CF_GET_HEALTH_GOAL").execute();
		} else {
			alert(this, getResources().getString(R.string.unconnected), true);
		}
	}
	
	 private class JsonSearchTask extends AsyncTask<Void, Void, Void> {

		 	private String act;
		 	private Map<String, String> args;
	        // 作業開始前執行
	        JsonSearchTask(String act) { this(act, new HashMap<String, String>()); }
	        /**
	         * The dialog is shown here, on the thread that builds the task, before execute; a
	         * later task overwrites myDialog with its own dialog.
	         */
	        JsonSearchTask(String act, Map<String, String> args) {
	        	this.act = act;
	        	this.args = args;
	            // 顯示處理中訊息
	            String strDialogTitle = getString(R.string.wait);
	            String strDialogBody = getString(R.string.querying);
	            myDialog = ProgressDialog.show(fhp008.this, strDialogTitle, strDialogBody);
	        }

	        @Override
	        protected Void doInBackground(Void... arg0) {
	        	// Cleared first so that onPostExecute's empty check reflects only this run.
	        	errMsg = "";
	            try {
	            	// 參數
	            	List<NameValuePair> params = new ArrayList<NameValuePair>();
	            	params.add(new BasicNameValuePair("ACT", act));
	                params.add(new BasicNameValuePair("USER_ID", USER_ID));
	                
	                // 動態帶入
	                for (Map.Entry<String, String> entry: args.entrySet()) {
	                	// Extra parameters go between USER_ID and DEVICE; for a delete, this is
	                	// the single GOAL_SEQ entry.
	                	params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
	                }
	                
	                params.add(new BasicNameValuePair("DEVICE", "ANDROID"));
	                
	            	Log.e("fhp008",params.toString());
					String jsonString = JsonPost(params);
					Log.e("fhp008",jsonString);
					
					// Only the list fetch returns a bare array; every other action returns an
					// object whose FLG of "0" means failure, with the reason in MSG.
					if(act.equals("CF_GET_HEALTH_GOAL")){
						targetResult = new JSONArray(jsonString);
					}else{
	                    // 將Json字串轉換成物件
	                    JSONObject jsonObj = new JSONObject(jsonString);
	                    // 判斷是否成功
	                    if (jsonObj.getString("FLG").equals("0")) {
	                        errMsg = jsonObj.getString("MSG");
	                    } else {
	                    	// On success the screen restarts with the same intent, so its next
	                    	// onStart fetches a list without the deleted goal.
	                    	Intent intent = getIntent();
	                    	finish();
	                    	startActivity(intent);
	                    }
					}
	            }
	            catch (ClientProtocolException e) {
	                e.printStackTrace();
	                errMsg = exceptionMessage(e);
	            }
	            catch (IOException e) {
	                e.printStackTrace();
	                errMsg = exceptionMessage(e);
	            }
	            catch (JSONException e) {
	                e.printStackTrace();
	                errMsg = e.getMessage();
	            }
	            finally {
	            	// Runs whatever the outcome: after a 500 ms pause the dialog is closed.
	            	SystemClock.sleep(500);
	                // 隱藏訊息
	                myDialog.dismiss();
	            }
				return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            // 判斷是否需要顯示錯誤訊息
	            if (!errMsg.equals("")) {
	                alert(fhp008.this, errMsg, false);
	            }else{
	            	// 填入列表
	            	tableLayout = (TableLayout) findViewById(R.id.healthTarget);
	            	tableLayout.removeAllViews();
					show_list();
	            }
	        }   
	 }
	
	 private void show_list() {
		try {
			 // Each goal adds two rows in order: a summary row with name, rate and delete icon,
			 // then a clickable row with period, flag and countdown.
			 for(int i=0;i<targetResult.length();i++){
				 JSONObject goalRecord = (JSONObject)targetResult.get(i);
				 // Declared final so the delete listener keeps this iteration's sequence rather
				 // than the last one.
				 final String GOAL_SEQ_TMP=goalRecord.getString("GOAL_SEQ");
				 String GOAL_NM=goalRecord.getString("GOAL_NM");
				 String SUM_RATE=goalRecord.getString("SUM_RATE");
				 String GOAL_DT=goalRecord.getString("GOAL_DT");
				 Log.e("test",GOAL_DT);
				 String SIR_FLG=goalRecord.getString("SIR_FLG");
				 String COUNT_DOWN=goalRecord.getString("COUNT_DOWN");
				 
				 // 動態填入資料
                View v = LayoutInflater.from(fhp008.this).inflate(R.layout.fhp008_row, null);
                ((TextView) v.findViewById(R.id.record_col1)).setText(GOAL_NM);
                ((TextView) v.findViewById(R.id.record_col2)).setText(SUM_RATE);
                ImageView iv =(ImageView)v.findViewById(R.id.sport_delete);
                
                // Goals with SIR_FLG "Y" get no delete icon; every other goal's icon posts a
                // delete for its own sequence.
                if("Y".equals(SIR_FLG)){
        			iv.setVisibility(View.GONE);
        		}else{
	                iv.setOnClickListener(new View.OnClickListener() {
	                	  @Override
	                	  public void onClick(View v) {
	                		  
	                			Map<String, String> map = new HashMap<String, String>();
	                			map.put("GOAL_SEQ", GOAL_SEQ_TMP);
	                			new JsonSearchTask("CF_DEL_HEALTH_GOAL",map).execute();
	                	  }
	               });
        		}
                tableLayout.addView(v);
                
                v = LayoutInflater.from(fhp008.this).inflate(R.layout.health_target_row, null);
                // The sequence rides on the view's tag, and the click handler reads it back from
                // the clicked view.
                v.setTag(GOAL_SEQ_TMP);
                if(SIR_FLG.equals("Y")){
        			 ImageView flg =  (ImageView) v.findViewById(R.id.target_flg);
        			 flg.setVisibility(View.VISIBLE);
        		}
        		// The countdown appears only when it is not "0"; for example "12" becomes "12"
        		// followed by the day string.
        		if(!COUNT_DOWN.equals("0")){
        			 TextView wordLabel =  (TextView) v.findViewById(R.id.countDownLabel);
        			 wordLabel.setVisibility(View.VISIBLE);
        			 TextView word =  (TextView) v.findViewById(R.id.countDown);
        			 word.setVisibility(View.VISIBLE);
        			 word.setText(COUNT_DOWN+ getString(R.string.day));
        		}
        		((TextView) v.findViewById(R.id.target_during)).setText(GOAL_DT);
                v.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					// Passed to fhp009 under C_GOAL_SEQ, the key that screen reads in
    					// onCreate.
    					GOAL_SEQ=v.getTag().toString();
    					 Bundle bunde = new Bundle();
    					 bunde.putString("C_GOAL_SEQ", GOAL_SEQ);
    					 // 設定跳轉的物件
    				     Intent intent = new Intent();		
    				     intent.setClass(fhp008.this, fhp009.class);
    				     intent.putExtras(bunde);
    				     startActivityForResult(intent, 0);	
    				}
    			});
                tableLayout.addView(v);				 
			 }
		} catch (JSONException e) {
			// A missing key or a non-object entry stops the loop; rows already added stay on
			// screen, and no alert is shown.
			e.printStackTrace();
		}
	 }

	 public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_add, menu);
		return true;
	 }
	    
	 public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
		        // The add action opens fhp010; on return, onStart reloads the list.
		        case R.id.record_add:
		        	Intent intent = new Intent();
					intent.setClass(this, fhp010.class);
					startActivityForResult(intent, 0);
		            return true;
		    }
		    return super.onOptionsItemSelected(item);
		} 
	
	@Override
	protected void onDestroy() // 解除連線對話窗
	{
		// Null until a task has been built, because the dialog is only created in the task
		// constructor.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onDestroy();
	}
}
