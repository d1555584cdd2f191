/*
 * Shows one health goal's current and target body measures and its progress rates, for the
 * sequence passed in the C_GOAL_SEQ extra. Each onStart posts CF_GET_GOAL_DETAIL through
 * JsonSearchTask and fills the views from the reply object. For goals without SIR_FLG "Y", the
 * delete icon posts CF_DEL_HEALTH_GOAL with the same sequence and closes the screen on success,
 * which brings back the list activity to refetch. Error text and the progress dialog are fields
 * shared between the task and the activity.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp009 extends MainActivity {
	private ProgressDialog myDialog = null;
	private String errMsg="";
	private String GOAL_SEQ;
	Intent intent;
	Bundle bunde;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fhp009);
	    ActionBar mActionBar = this.getActionBar(); 
	    mActionBar.setTitle(R.string.fhp009_title);
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(false);
	    
	    intent = getIntent();
	    bunde = intent.getExtras();
	    // Requires the launching intent to carry extras with C_GOAL_SEQ; both actions send this
	    // value.
	    GOAL_SEQ=bunde.getString("C_GOAL_SEQ");
	}
	protected void onStart(){
		super.onStart();
		if (isConnect) {
			 new JsonSearchTask("CF_GET_GOAL_DETAIL").execute();
		} else {
			alert(this, getResources().getString(R.string.unconnected), true);
		}
	}
	private class JsonSearchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reply object for this task's own request, parsed in the background and read in
         * onPostExecute.
         */
        JSONObject Result;
	 	private String act;

        // 作業開始前執行
        JsonSearchTask(String act) {
        	this.act = act;
            // 顯示處理中訊息
            String strDialogTitle = getString(R.string.wait);
            String strDialogBody = getString(R.string.querying);
            myDialog = ProgressDialog.show(fhp009.this, strDialogTitle, strDialogBody);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
        	// Reset per run so a success after an earlier failure is not shown as an error.
        	errMsg = "";
            try {
            	// 參數
            	List<NameValuePair> params = new ArrayList<NameValuePair>();
            	params.add(new BasicNameValuePair("ACT", act));
                params.add(new BasicNameValuePair("USER_ID", USER_ID));
                params.add(new BasicNameValuePair("GOAL_SEQ", GOAL_SEQ));
                
            	Log.e("FHP009",params.toString());
				String jsonString = JsonPost(params);
				Log.e("FHP009",jsonString);
				
				// Both actions reply with an object, but only a delete inspects FLG, where "0"
				// means failure with the reason in MSG.
				Result= new JSONObject(jsonString);
				 if(act.equals("CF_DEL_HEALTH_GOAL")){
					 if(Result.getString("FLG").equals("0")){
						 errMsg = Result.getString("MSG"); 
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
                // 隱藏訊息
                myDialog.dismiss();
            }
			return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            // 判斷是否需要顯示錯誤訊息
            if (!errMsg.equals("")) {
            	alert(fhp009.this, errMsg, false);
            }else{
            	// A successful delete closes this screen instead of filling views from the delete
            	// reply.
            	if(act.equals("CF_DEL_HEALTH_GOAL")){
            		 Log.e("fhp009","close me");
            		 finish();
            	}else{
            		try {
						((TextView) findViewById(R.id.targetName)).setText(Result.getString("GOAL_NM"));
						// Any missing key throws, so fields set before it keep their new text and
						// the rest keep their old text before the alert.
						if(Result.getString("SIR_FLG").equals("Y")){
							((ImageView) findViewById(R.id.target_flag)).setVisibility(View.VISIBLE);
						}
						((TextView) findViewById(R.id.target_during009)).setText(Result.getString("GOAL_DT"));
						((TextView)findViewById(R.id.now_height)).setText(Result.getString("HEIGHT"));
		            	((TextView)findViewById(R.id.now_weight)).setText(Result.getString("HEAL_WEIGHT"));
		            	((TextView)findViewById(R.id.now_waist)).setText(Result.getString("HEAL_WAIST"));
		            	((TextView)findViewById(R.id.now_fat)).setText(Result.getString("HEAL_FAT"));
		            	((TextView)findViewById(R.id.now_bmi)).setText(Result.getString("HEAL_BMI"));
		            	((TextView)findViewById(R.id.target_height)).setText(Result.getString("HEIGHT"));
		            	((TextView)findViewById(R.id.target_weight)).setText(Result.getString("GOAL_WEIGHT"));
		            	((TextView)findViewById(R.id.target_waist)).setText(Result.getString("GOAL_WAIST"));
		            	((TextView)findViewById(R.id.target_fat)).setText(Result.getString("GOAL_FAT"));
		            	((TextView)findViewById(R.id.target_bmi)).setText(Result.getString("GOAL_BMI"));
		            	((TextView)findViewById(R.id.weight_rate)).setText(Result.getString("WEIGHT_RATE"));
		            	((TextView)findViewById(R.id.waist_rate)).setText(Result.getString("WAIST_RATE"));
		            	((TextView)findViewById(R.id.fat_rate)).setText(Result.getString("FAT_RATE"));
		            	((TextView)findViewById(R.id.bmi_rate)).setText(Result.getString("BMI_RATE"));
		            	((TextView)findViewById(R.id.TotalRate)).setText(Result.getString("SUM_RATE")+"%");
		            	// TotalRate gets a percent sign appended, so a SUM_RATE of "45" shows as
		            	// "45%".
		            	ImageView iv =(ImageView)findViewById(R.id.sport_delete);
		        		// Same rule as the list screen: goals flagged "Y" cannot be deleted here
		        		// either.
		        		if("Y".equals(Result.getString("SIR_FLG"))){
		        			iv.setVisibility(View.GONE);
		        		}else{
		        			iv.setOnClickListener(new View.OnClickListener() {
		  	                	  @Override
		  	                	  public void onClick(View v) {
		  	                			// The sequence is not passed as an argument because
		  	                			// doInBackground always sends the GOAL_SEQ field.
		  	                			new JsonSearchTask("CF_DEL_HEALTH_GOAL").execute();
		  	                	  }
		  	               });
		        		}
					} catch (JSONException e) {
						e.printStackTrace();
						// Unlike the list screen, a parse failure while filling the views is shown
						// to the user.
						alert(fhp009.this, e.getMessage(), false);
					}
            	}
            }
        } 
	}
	
	
}
