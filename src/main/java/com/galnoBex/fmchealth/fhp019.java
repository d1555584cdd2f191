/*
 * Shows a list of messages fetched with CF_MES_LIST and lets the user act on each one. onStart
 * requests the list when isConnect is set, and handleJson checks FLAG and rebuilds the table
 * through show_list. show_list inflates one row per DATA entry, and each row gets its own click
 * handlers. Agree and reject taps send CF_UP_FD_RECORD on a JsonApiThread, and its reply arrives
 * through friendHandler. On success friendHandler restarts this activity with its own intent, so
 * onStart fetches the list again.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp019 extends MainActivity {
	private TableLayout tableLayout = null;
	/**
	 * Holds the DATA array from the last reply with FLAG "1"; show_list reads it, so it must be
	 * set before show_list runs.
	 */
	private JSONArray targetResult;
	private int screenWidth;
	/**
	 * Receives the reply to an agree or reject request. A Bundle with "err" shows that text.
	 * Otherwise the "json" string is parsed, and an FLG of "0" shows MSG. Any other FLG finishes
	 * the activity and starts it again with the same intent, which refetches and redraws the list.
	 * Parse failures are only printed, with no alert.
	 */
	public Handler friendHandler = new Handler(){
	    public void handleMessage(Message msg){
	    	Bundle data = msg.getData();
	    	String err = data.getString("err");
			if (err != null){
				alert(fhp019.this, err, false);
			}else{
				try {
					String json = data.getString("json");
					JSONObject tmpObj = new JSONObject(json);
					String FLG = tmpObj.getString("FLG");
					if (FLG.equals("0")) {
						err = tmpObj.getString("MSG");
						alert(fhp019.this, err, false);
					}else{
						Intent intent=getIntent();
						finish();
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
	    }
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhp020);
		ActionBar mActionBar =getActionBar();
		mActionBar.setTitle(R.string.fhp019_header);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
	

		
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// Without a connection no request is made and the table keeps whatever it showed. onStart
    	// runs each time the activity comes back to the foreground, so returning from a screen
    	// opened below also reloads the list.
    	if (isConnect) {
			new JsonApiTask("CF_MES_LIST").execute();
		} else {
			alert(this,getResources().getString(R.string.unconnected), true);
		}
    }
    
    @Override
    protected void handleJson(String api, JSONObject json) {
    	String FLAG;
		try {
			FLAG = json.getString("FLAG");
			// Only FLAG "1" redraws, and the table is emptied first so a repeated reply does not
			// append duplicate rows. Any other FLAG shows MSG. A reply without a FLAG key throws
			// from getString and ends in the catch alert.
			if ("1".equals(FLAG)) {
				targetResult = json.getJSONArray("DATA");
				Log.e("fhp016",targetResult.toString());
				tableLayout = (TableLayout) findViewById(R.id.friend_list);
				tableLayout.removeAllViews();
				show_list();
				
			} else {
				alert(this, json.getString("MSG"), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
    }
    private void show_list() {
		try {

			// Every DATA entry must carry all ten string keys. A missing key throws JSONException,
			// which stops the loop, keeps the rows already added and alerts the message.
			for(int i = 0; i < this.targetResult.length(); i++){
				JSONObject LvDatas=(JSONObject) this.targetResult.get(i);
				// Values the click listeners need are held in final locals so each anonymous
				// listener captures its own row's values.
				final String MES_CREA_ID = LvDatas.getString("MES_CREA_ID");
				final String USER_NICK_NM = LvDatas.getString("USER_NICK_NM");
				String MES_PIC_PATH = LvDatas.getString("MES_PIC_PATH");
				String MES_SEQ = LvDatas.getString("MES_SEQ");
				final String MES_KIND = LvDatas.getString("MES_KIND");
				String MES_CONTENT = LvDatas.getString("MES_CONTENT");
				final String AC_SEQ = LvDatas.getString("AC_SEQ");
				final String NEWS_SEQ = LvDatas.getString("NEWS_SEQ");
				final String MES_REPLY_KIND = LvDatas.getString("MES_REPLY_KIND");
				String CREA_DT = LvDatas.getString("CREA_DT");
				
				View v = LayoutInflater.from(this).inflate(R.layout.fhp019_row, null);
				TextView user_nick_nm = (TextView) v.findViewById(R.id.user_nick_nm);
				user_nick_nm.setText(USER_NICK_NM);
				user_nick_nm.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent=new Intent();
		    			intent.putExtra("W_ser_user_id",MES_CREA_ID);
						intent.setClass(fhp019.this, fhp012.class);
						startActivityForResult(intent, 0);
		    		}
		    	});
				
				((TextView)v.findViewById(R.id.mes_crea_dt)).setText(CREA_DT);
				((TextView)v.findViewById(R.id.mes_content)).setText(MES_CONTENT);
				
				ImageView pic = (ImageView) v.findViewById(R.id.mes_pic_path);
				pic.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent=new Intent();
		    			intent.putExtra("W_ser_user_id",MES_CREA_ID);
						intent.setClass(fhp019.this, fhp012.class);
						startActivityForResult(intent, 0);
		    		}
		    	});
		    	// The picture at MES_PIC_PATH is loaded in the background into this row's
		    	// ImageView while the loop keeps building rows.
		    	BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
		        task.execute(new String[]{MES_PIC_PATH});
		        
		        Button btn_agree = (Button) v.findViewById(R.id.btn_agree);
				Button btn_reject = (Button) v.findViewById(R.id.btn_reject);
		        
				// Agree and reject appear only when MES_KIND is "1" and MES_REPLY_KIND is empty;
				// for example MES_KIND "1" with MES_REPLY_KIND "2" hides both. INVISIBLE keeps the
				// buttons' space in the row.
				if ("1".equals(MES_KIND) &&  MES_REPLY_KIND.equals("")) {
					btn_agree.setVisibility(View.VISIBLE);
					btn_reject.setVisibility(View.VISIBLE);
					btn_agree.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Map<String, String> mapUp = new HashMap<String, String>();
				    		mapUp.put("FD_USER_ID", MES_CREA_ID);
				    		// Agree sends STU "2" for the message creator's id, while reject below
				    		// sends STU "4" for the same id.
				    		mapUp.put("STU", "2");
				    		JsonApiThread thd = new JsonApiThread("CF_UP_FD_RECORD", friendHandler, mapUp);
				    		thd.start();
						}
					});
					
					btn_reject.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Map<String, String> mapUp = new HashMap<String, String>();
				    		mapUp.put("FD_USER_ID", MES_CREA_ID);
				    		mapUp.put("STU", "4");
				    		JsonApiThread thd = new JsonApiThread("CF_UP_FD_RECORD", friendHandler, mapUp);
				    		thd.start();
						}
					});
				}else{
					btn_agree.setVisibility(View.INVISIBLE);
					btn_reject.setVisibility(View.INVISIBLE);
				}
				
				View detail = v.findViewById(R.id.btn_detail);
				Log.e("fhp019","AC=" + AC_SEQ);
	        	// The detail button has three cases. A non-empty AC_SEQ comes first and opens
	        	// fhp033 with C_AC_SEQ. Otherwise MES_KIND "3" opens fhp017 with NEWS_SEQ.
	        	// Anything else hides the button. For example, AC_SEQ "" with MES_KIND "3" takes
	        	// the NEWS_SEQ branch.
	        	if (!AC_SEQ.equals("")) {
					detail.setVisibility(View.VISIBLE);
					detail.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Intent intent=new Intent();
							intent.putExtra("C_AC_SEQ", AC_SEQ);
							intent.setClass(fhp019.this, fhp033.class);
							startActivityForResult(intent, 0);
						}
					});
				}else if ("3".equals(MES_KIND)){
					detail.setVisibility(View.VISIBLE);
					detail.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Intent intent=new Intent();
							intent.putExtra("NEWS_SEQ", NEWS_SEQ);
							intent.setClass(fhp019.this, fhp017.class);
							startActivityForResult(intent, 0);
						}
					});
				}else{
					detail.setVisibility(View.INVISIBLE);
				}
	        	
				
				tableLayout.addView(v);
				
				//行ごとの区切り線
				View line = new View(this);
				// A black view one pixel high and full width is added after each row as a
				// separator.
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				line.setBackgroundColor(Color.BLACK);
				tableLayout.addView(line);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
    }
}
