/*
 * Shows the friend list from CF_GET_FRIEND_LIST. Each friend's name and picture open fhp012, and
 * the delete icon sends CF_UP_FD_RECORD with STU "3". onStart requests the list, and handleJson
 * clears and refills the table via show_list. The delete reply arrives on handler, which on
 * success restarts the activity so the list is fetched again. The options menu adds an entry that
 * opens fhp021.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp020 extends MainActivity {
	private TableLayout tableLayout = null;
	private JSONArray targetResult;
	
	/**
	 * Handles the delete reply. An "err" entry is alerted. Otherwise FLG "0" alerts MSG, and any
	 * other FLG finishes this activity and starts it again with its own intent. Parse errors are
	 * only printed.
	 */
	public Handler handler = new Handler(){
	    public void handleMessage(Message msg){
	    	Bundle data = msg.getData();
	    	String err = data.getString("err");
			if (err != null){
				alert(fhp020.this, err, false);
			}else{
				try {
					String json = data.getString("json");
					JSONObject tmpObj = new JSONObject(json);
					String FLG = tmpObj.getString("FLG");
					if (FLG.equals("0")) {
						err = tmpObj.getString("MSG");
						alert(fhp020.this, err, false);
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
		mActionBar.setTitle(R.string.fhp020_header);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		

    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// The list is requested on every start, so returning from fhp021 after it finishes reloads
    	// the list with any change made there.
    	if (isConnect) {
			new JsonApiTask("CF_GET_FRIEND_LIST").execute();
		} else {
			alert(this,getResources().getString(R.string.unconnected), true);
		}
    }
    
    @Override
    protected void handleJson(String api,JSONObject json) {
    	// No status flag is checked here; the reply only needs a DATA array, and a missing one
    	// throws into the alert. Emptying the table first keeps replies from repeated onStart
    	// calls from stacking rows.
    	try {
			targetResult = json.getJSONArray("DATA");
			Log.e("fhp020",targetResult.toString());
			tableLayout = (TableLayout) findViewById(R.id.friend_list);
			tableLayout.removeAllViews();
			show_list();
		} catch (Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
    }
    private void show_list() {
		try {
			// Each entry needs USER_NICK_NM, FD_USER_ID and PIC_PATH. A missing key stops the loop
			// with the rows added so far and alerts the message.
			for(int i = 0; i < this.targetResult.length(); i++){
				JSONObject LvDatas=(JSONObject) this.targetResult.get(i);
				String USER_NICK_NM = LvDatas.getString("USER_NICK_NM");
				final String FD_USER_ID = LvDatas.getString("FD_USER_ID");
				String PIC_PATH = LvDatas.getString("PIC_PATH");

				View v = LayoutInflater.from(this).inflate(R.layout.fhp020_row, null);
				TextView friend_name = (TextView) v.findViewById(R.id.friend_name);
				friend_name.setText(USER_NICK_NM);
				friend_name.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent=new Intent();
		    			intent.putExtra("W_ser_user_id",FD_USER_ID);
						intent.setClass(fhp020.this, fhp012.class);
						startActivityForResult(intent, 0);
		    		}
		    	});
				ImageView pic = (ImageView) v.findViewById(R.id.friend_pic);
				pic.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent=new Intent();
		    			intent.putExtra("W_ser_user_id",FD_USER_ID);
						intent.setClass(fhp020.this, fhp012.class);
						startActivityForResult(intent, 0);
		    		}
		    	});
				ImageView btnDelete = (ImageView) v.findViewById(R.id.delete);
				btnDelete.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Map<String, String> mapUp = new HashMap<String, String>();
			    		mapUp.put("FD_USER_ID", FD_USER_ID);
			    		// STU "3" marks this record for deletion; the reply goes to handler, not
			    		// to handleJson.
			    		mapUp.put("STU", "3");
			    		JsonApiThread thd = new JsonApiThread("CF_UP_FD_RECORD", handler, mapUp);
			    		thd.start();
		    		}
		    	});
				
				tableLayout.addView(v);
				
				//行ごとの区切り線
				View line = new View(this);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				line.setBackgroundColor(Color.BLACK);
				tableLayout.addView(line);
				// The picture download starts after the row and its separator are in the table,
				// and it fills pic in the background.
				BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
		        task.execute(new String[]{PIC_PATH});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
        // The record_add menu is inflated on top of whatever the superclass added, and returning
        // true shows the menu.
        inflater.inflate(R.menu.record_add, menu);
        return true;
    }
    
    /*
     * クリック制御
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
        switch (item.getItemId()) {
        	// Only record_add is handled here, and it opens fhp021. Every other item, including
        	// the up button enabled in onCreate, is passed to the superclass.
        	case R.id.record_add:
        		 Intent intent=new Intent();
        		intent.setClass(fhp020.this, fhp021.class);
        		 startActivityForResult(intent, 0);
	        	 result=true;
	          	 break;	
        	default:
	        	result=super.onOptionsItemSelected(item);
				break;
        } ;
    	return result;
    }
}
