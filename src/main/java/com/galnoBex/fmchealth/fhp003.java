/*
 * Shows the signed-in user's sports records as a table, with one summary row per day followed by
 * one row per activity. onStart starts JsonSearchTask when connected; its constructor shows a
 * progress dialog and clears the table on the calling thread, and doInBackground posts the query
 * and parses a JSON array. onPostExecute then calls show_list, which builds the rows, wires their
 * click handlers and dismisses the dialog. The delete button runs a request on its own thread and
 * reports back through handler, which re-runs the search on success. errMsg, flag and
 * sportsRecordResult are written off the UI thread and read back on it.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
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

public class fhp003 extends MainActivity{
	@Override public void onUserInteraction(){ }// 不處理使用者互動事件
	private TableLayout tableLayout = null;
	private ProgressDialog myDialog = null;
	private Thread thread = null;
	/**
	 * Holds the last parsed query result; show_list reads it and treats null as nothing to show.
	 */
	private JSONArray sportsRecordResult ;
	private int sports_logo;
	/**
	 * Set by the delete thread and read by handler: true only when the server answers FLG "1".
	 */
	private boolean flag;
	/**
	 * Shared message slot: filled by the query task or the delete thread, then shown by
	 * onPostExecute or handler.
	 */
	private String errMsg = "";
	/**
	 * Record key of the latest delete tap, copied from the button's tag before the delete thread
	 * starts.
	 */
	private String SP_SEQ ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.fhp003);
		// 將back icon加入actionBar
    	ActionBar mActionBar = getActionBar();
    	// The action bar shows the back text with the up arrow and no home icon, so it acts as a
    	// back control.
    	mActionBar.setTitle(R.string.back);
    	mActionBar.setDisplayHomeAsUpEnabled(true);
    	mActionBar.setDisplayShowHomeEnabled(false);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Returning to this screen from another full-screen activity runs onStart again, so the
		// list is fetched anew each time.
		if(isConnect)	{
			new JsonSearchTask().execute(); // 執行Json Array & Object
		}
		else {
			Log.e("fhp003", "onStart");
			alert(fhp003.this,getResources().getString(R.string.unconnected),false);
		}
	}
    
	// 執行Json Array & Object  
	private class JsonSearchTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Runs on the thread that creates the task (onStart or handler, both on the UI thread), so
		 * the dialog and the cleared table are set before the background work begins.
		 */
		JsonSearchTask(){
			CharSequence strDialogTitle = getString(R.string.wait);
			CharSequence strDialogBody = getString(R.string.querying); 
			myDialog = ProgressDialog.show(fhp003.this, strDialogTitle, strDialogBody);
			// 建立table layout
			tableLayout = (TableLayout) findViewById(R.id.sportsRecord);
			tableLayout.removeAllViews();
		}
		@Override
		protected Void doInBackground(Void... arg0) { 
			// Cleared first so a message left by an earlier delete isn't shown again after this
			// query.
			errMsg = "";
			try {
				//使用Json Array
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("ACT", "CF_SHOW_SPORTS_RECORD"));
				params.add(new BasicNameValuePair("USER_ID", USER_ID));
				
				String jsonString = JsonPost(params);

				Log.e("FHP003", jsonString);
				// Any post or parse failure skips this assignment and leaves its message in errMsg
				// instead.
				sportsRecordResult = new JSONArray(jsonString);
			} 
			catch(ClientProtocolException e) {
				e.printStackTrace();
				errMsg = e.getMessage();
			} 
			catch (IOException e) {
				e.printStackTrace();
				errMsg = e.getMessage();
			} 
			catch (JSONException e) {
				e.printStackTrace();
				errMsg = e.getMessage();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// show_list runs even after a failure, which dismisses the dialog before the error
			// alert appears.
			show_list(1);
			if(!"".equals(errMsg)) {
				alert(fhp003.this,errMsg,false);
			}
		}
	}
	
	// 將取回的JSONObject轉換成要顯示的方式
	private void show_list(int sortType)	{
		// Only sortType 1 is handled; any other value adds no rows and never dismisses the dialog.
		switch(sortType) {
			case 1 : 
				try {
					// 查詢失敗時沒有資料可顯示
					for (int i=0; sportsRecordResult != null && i<sportsRecordResult.length(); i++)
					{
		        		JSONObject sportsRecord = (JSONObject) sportsRecordResult.get(i);
		        		String DATE  = sportsRecord.getString("DATE");	// 以天為單位
		        		
		        		String SUM   = sportsRecord.getString("SUM");
		  	      		Log.d(TAG,"  @@ "+sportsRecord.toString());
		        		// split drops trailing empty parts, so "a@@@b@@@" gives 2 items and "@@@"
		        		// gives none (else branch), while "" gives one empty item. For 3 items
		        		// "a@@@b@@@c": a goes to row1 col2, b to row2 col2, c to row2 col1, and
		        		// row 3 is hidden. With 4 items row1 col2 is hidden and rows 2-3 take them
		        		// in order.
		        		String [] sumArray = SUM.split("@@@");
		        		View v = LayoutInflater.from(this).inflate(R.layout.record_row, null);
		        		// 設定一日的總計
		        		if (sumArray.length == 4) {
    			        	((TextView) v.findViewById(R.id.record_row1_col1)).setText(DATE);
	    		        	((TextView) v.findViewById(R.id.record_row1_col2)).setVisibility(View.GONE);
			        		((TextView) v.findViewById(R.id.record_row2_col1)).setText(sumArray[0]);
			        		((TextView) v.findViewById(R.id.record_row2_col2)).setText(sumArray[1]);			        		
			        		((TextView) v.findViewById(R.id.record_row3_col1)).setText(sumArray[2]);
			        		((TextView) v.findViewById(R.id.record_row3_col2)).setText(sumArray[3]);
		        		} else if (sumArray.length == 3) {
		        			((TextView) v.findViewById(R.id.record_row1_col1)).setText(DATE);
		        			((TextView) v.findViewById(R.id.record_row1_col2)).setText(sumArray[0]);
		        			((TextView) v.findViewById(R.id.record_row2_col2)).setText(sumArray[1]);			        		
			        		((TextView) v.findViewById(R.id.record_row2_col1)).setText(sumArray[2]);
		        			((TextView) v.findViewById(R.id.record_row3_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col2)).setVisibility(View.GONE);		        			
		        		} else if (sumArray.length == 2) {
			        		((TextView) v.findViewById(R.id.record_row1_col1)).setText(DATE);
			        		((TextView) v.findViewById(R.id.record_row1_col2)).setText(sumArray[0]);
			        		((TextView) v.findViewById(R.id.record_row2_col2)).setText(sumArray[1]);			        		
		        			((TextView) v.findViewById(R.id.record_row2_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col2)).setVisibility(View.GONE); 		        			
		        		} else if (sumArray.length == 1) {
		        			((TextView) v.findViewById(R.id.record_row1_col1)).setText(DATE);
			        		((TextView) v.findViewById(R.id.record_row1_col2)).setText(sumArray[0]);
		        			((TextView) v.findViewById(R.id.record_row2_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row2_col2)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col2)).setVisibility(View.GONE); 		        			
		        		} else {
		        			((TextView) v.findViewById(R.id.record_row1_col1)).setText(DATE);
		        			((TextView) v.findViewById(R.id.record_row1_col2)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row2_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row2_col2)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col1)).setVisibility(View.GONE);
		        			((TextView) v.findViewById(R.id.record_row3_col2)).setVisibility(View.GONE); 		        			
		        		}
	        			// The day row is added before its activity rows, so each day's records
	        			// follow its summary.
	        			tableLayout.addView(v);
		        		
		        		// 將取回的JSONObject進行轉換
		        		JSONArray sports_record = (JSONArray) sportsRecord.get("DATA");
		        		// DATA must be a JSON array; a missing key or wrong type throws
		        		// JSONException, which ends the whole loop but keeps the rows already
		        		// added.
		        		for (int j=0; j < sports_record.length(); j++)
		        		{
		        			JSONObject jsonObject_sports = (JSONObject) sports_record.get(j);

		        			View v1 = LayoutInflater.from(this).inflate(R.layout.sports_record_row, null);
		        			
		        			// Looks up a drawable named after SPORT_KIND; getIdentifier returns 0
		        			// when none exists, so the next line falls back to s00.
		        			sports_logo = getResources().getIdentifier(getPackageName()+":drawable/"+jsonObject_sports.getString("SPORT_KIND"), null, null);
		        			if (sports_logo == 0) { sports_logo = R.drawable.s00; };
		        			((ImageView) v1.findViewById(R.id.imageView1)).setImageDrawable(getResources().getDrawable(sports_logo));
		        			((TextView) v1.findViewById(R.id.sport_kind_nm)).setText(jsonObject_sports.getString("SPORT_KIND_NM"));
		        			// Group 1 records hide their date line; every other group shows
		        			// SPORT_DT.
		        			if (jsonObject_sports.getInt("SPORT_GROUP") != 1 ) 
		        				((TextView) v1.findViewById(R.id.sport_date)).setText(jsonObject_sports.getString("SPORT_DT"));
		        			else
		        				((TextView) v1.findViewById(R.id.sport_date)).setVisibility(View.GONE);
		        			
		        			((TextView) v1.findViewById(R.id.sport_detail)).setText(jsonObject_sports.getString("SPORT_DIST") + " | " +
		        																	jsonObject_sports.getString("SPORT_TIME") + " | " +
		        																	jsonObject_sports.getString("SPORT_CALOR") + " | " +
		        																	jsonObject_sports.getString("SPORT_STEP"));
		        			// 判斷SHOW_FLG與HAND_FLG，決定右上方圖示
		        			ImageView hand_flg = (ImageView)v1.findViewById(R.id.hand_flg);
		        			// Both flags "Y" show the icon with its image from the layout;
		        			// HAND_FLG "I" shows it with label3; any other mix leaves the layout's
		        			// own visibility.
		        			if(jsonObject_sports.getString("SHOW_FLG").equals("Y") && jsonObject_sports.getString("HAND_FLG").equals("Y"))
			        				hand_flg.setVisibility(View.VISIBLE);
		        			else if (jsonObject_sports.getString("HAND_FLG").equals("I")){
			        				hand_flg.setVisibility(View.VISIBLE);
			        				hand_flg.setImageResource(R.drawable.fhp003_label3);
		        			}

		        			// These are final so each row's listeners keep their own counts and
		        			// NEWS_SEQ rather than the last row's values.
		        			final int praiseNumber = jsonObject_sports.getInt("LIKE_NUM");
		        			final int leaveMsgNumber = jsonObject_sports.getInt("CMT_NUM");
		        			final String NEWS_SEQ = jsonObject_sports.getString("NEWS_SEQ");		        			

		        			((TextView) v1.findViewById(R.id.sport_praise)).setOnClickListener(new View.OnClickListener() 
		        			{
		        				public void onClick(View v) { 
		        		        	 // Connectivity is checked again on each tap, since it may
		        		        	 // have changed since the list was loaded.
		        		        	 isConnect = check_network();
		        					 if (isConnect) {	
		        						 Intent intent = new Intent();
		        					     intent.putExtra("NEWS_SEQ", NEWS_SEQ);
		        					     // Opens fhp018 for this record's NEWS_SEQ from the like
		        					     // text.
		        					     intent.setClass(fhp003.this, fhp018.class);
				        				 startActivityForResult(intent, 0);
		        					 } else
		        						 alert(fhp003.this,getResources().getString(R.string.unconnected),false);
		        				}
		        			});
		        			((TextView) v1.findViewById(R.id.sport_praise)).setText(getString(R.string.like)+"("+praiseNumber+")");
		        			
		        			((TextView) v1.findViewById(R.id.sport_leave_msg)).setOnClickListener(new View.OnClickListener() 
		        			{
		        				public void onClick(View v) { 
		        		        	 isConnect = check_network();
		        					 if (isConnect) {	
		        	    				 Intent intent = new Intent();
		        						 intent.putExtra("NEWS_SEQ", NEWS_SEQ); 
		        	    				 // Opens fhp017 for this record's NEWS_SEQ from the
		        	    				 // comment text.
		        	    				 intent.setClass(fhp003.this, fhp017.class);
		        	    				 startActivityForResult(intent, 0); // 呼叫 fhp017      
		        					 } else
		        						 alert(fhp003.this,getResources().getString(R.string.unconnected),false);
		        				}
		        			});
		        			((TextView) v1.findViewById(R.id.sport_leave_msg)).setText(getString(R.string.comment)+"("+leaveMsgNumber+")");
		        			
		        			// 刪除紀錄
		        			ImageView DEL_RECORD = (ImageView) v1.findViewById(R.id.btn_del);
		        			// One shared delete listener serves all rows, so the record key
		        			// travels on the button's tag.
		        			final String sp_seq = jsonObject_sports.getString("SP_SEQ");
		        			DEL_RECORD.setTag(sp_seq);
		        			// A tap on the delete icon is handled here and doesn't reach the row's
		        			// own edit listener.
		        			DEL_RECORD.setOnClickListener(DEL_SPORTS_RECORD);
		        			
		        			// 進入修改頁面
		        			v1.setOnClickListener(new View.OnClickListener() {
		        				public void onClick(View v) { 
		        		        	 isConnect = check_network();
		        					 if (isConnect) {	
		        						 	Intent intent = new Intent();				     
		        		    				// A tap anywhere else on the row opens fhp031 with the
		        		    				// program code, this record's SP_SEQ and mod flag "N".
		        		    				intent.putExtra("C_PROG_CODE", "FHP003"); 
		        		    				intent.putExtra("C_SP_SEQ", sp_seq);  
		        		    				intent.putExtra("C_MOD_FLG", "N"); 
		        		    				intent.setClass(fhp003.this,fhp031.class);  	    				 	
				        					startActivityForResult(intent, 0);
		        					 } else
		        						 alert(fhp003.this,getResources().getString(R.string.unconnected),false);			
		        				}
		        			});
    			        	tableLayout.addView(v1);
		        		}
					}
				} catch (JSONException e) {
					// Any rows built before the failing record stay on screen.
					e.printStackTrace();
				}	
				finally
				{
					// Runs on the UI thread, holding it for half a second before the dialog
					// closes; finally makes the dialog close on both success and parse error.
					SystemClock.sleep(500);  // 休息 500=0.5秒
					myDialog.dismiss();  // 關閉對話框
				}
				break;
		}
	}
	
	private View.OnClickListener DEL_SPORTS_RECORD = new View.OnClickListener() {            
		public void onClick(View v) { 
			isConnect = check_network();
			if(isConnect) {
				// The key is copied into a field here because the worker thread reads SP_SEQ, not
				// the view.
				SP_SEQ = v.getTag().toString(); // 動態取得資料
				thread = new Thread(new Runnable() {
					public void run() {
							// Reset first so any exception below leaves flag false and handler
							// shows errMsg.
							flag = false;
	   						try {
						    	List<NameValuePair> params = new ArrayList<NameValuePair>();
						   		params.add(new BasicNameValuePair("ACT","CF_DEL_SPORT_RECORD"));
						   		params.add(new BasicNameValuePair("USER_ID",USER_ID));	// 使用者帳號
						   		params.add(new BasicNameValuePair("SP_SEQ",SP_SEQ));
	    						String jsonString = JsonPost(params);

					    		JSONObject delResult = new JSONObject(jsonString); 
					    		// FLG "1" means success; MSG is stored either way, but on success
					    		// the following search clears it before it can be shown.
					    		if(delResult.get("FLG").toString().equals("1")) {
					    			errMsg = delResult.get("MSG").toString();
					    			flag = true;
					    		}
					    		else {
					    			errMsg = delResult.get("MSG").toString();
					    			flag = false;
					    		} 
	    					} 
	    					catch (ClientProtocolException e) {
	    						e.printStackTrace();
	    						errMsg = e.getMessage();
	    					} 
	    					catch (IOException e) {
	    						e.printStackTrace();
	    						errMsg = e.getMessage();
	   						} 
	    					catch (JSONException e) {
	    						e.printStackTrace();
	    						errMsg = e.getMessage();
	   						}							    
	    					finally
	    					{
	    						// In finally so handler always gets a message, whether the request
	    						// succeeded, was refused or threw.
	    						handler.sendEmptyMessage(0);
	    					}
					}
				});
				// Network work runs off the UI thread; the thread must not touch views, so results
				// go through handler.
				thread.start(); // 開始執行執行緒
			}
			else {
				alert(fhp003.this,getResources().getString(R.string.unconnected),false);
			}	 
		} 
	};
	
	/**
	 * Created while the activity is built, so messages are handled on the UI thread where views
	 * and dialogs may be used.
	 */
	private Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) {
			// On success the list is reloaded from the server rather than removing the row
			// locally.
			if(flag == true) {
				new JsonSearchTask().execute(); // 執行Json Array & Object
			} 
			else { 
				alert(fhp003.this,errMsg,false);
			}
		} 
	};

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the record_add menu appear in the action bar.
		getMenuInflater().inflate(R.menu.record_add, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.record_add) { // 手動新增運動紀錄（無網路時 fhp004 存在本機）
			// Request code 0 matches every other screen started here.
			startActivityForResult(new Intent(this, fhp004.class), 0);
			return true;
		}
		// Other items, including the up arrow, go to the parent class.
		return super.onOptionsItemSelected(item);
	}
}
