/*
 * Searches app users by a text query and lets the user send a friend request to any result. A
 * query can be submitted from the SearchView keyboard action or the search button, and both send
 * CF_GET_APP_USER_LIST with SER_STR. Every reply except CF_ADD_FD_RECORD goes to show_list, which
 * redraws the result table. Tapping a row's add button sends CF_ADD_FD_RECORD, and a reply with
 * FLG "1" finishes this activity.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp021 extends MainActivity {
	private TableLayout tableLayout;
	private SearchView srv1;
	private Button btn_search;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhp021);
		ActionBar mActionBar =getActionBar();
		mActionBar.setTitle(R.string.fhp021_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// Views and listeners are bound in onStart, so they are bound again each time the activity
    	// starts; each setter replaces the earlier listener.
    	tableLayout = (TableLayout) findViewById(R.id.friend_result);
    	srv1=(SearchView)findViewById(R.id.friend_search);
    	srv1.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    	    @Override
    	    public boolean onQueryTextSubmit(String query) {
    	    	Map<String, String> map = new HashMap<String, String>();
    	    	map.put("SER_STR", query);
				new JsonApiTask("CF_GET_APP_USER_LIST",map).execute();
    	        return true;
    	    }

    	    @Override
    	    public boolean onQueryTextChange(String arg0) {
    	        // Returning false leaves text changes to the SearchView's default handling, so no
    	        // request is sent per keystroke.
    	        return false;
    	    }
    	});
    	
    	
    	btn_search = (Button) findViewById(R.id.btn_search);
    	btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
        		 // The button copies the query into a String before checking it; a query of only
        		 // spaces, such as "   ", trims to "" and shows a toast instead of a request.
        		 CharSequence cs = srv1.getQuery();
    			 StringBuilder sb = new StringBuilder(cs.length());
    			 sb.append(cs);
    			 String SER_STR = sb.toString();
    			 if (SER_STR.trim().equals("")) {
					Toast.makeText(fhp021.this, getString(R.string.fhp021_no_input), Toast.LENGTH_LONG).show();
				}else{
					Map<String, String> map = new HashMap<String, String>();
	            	map.put("SER_STR", SER_STR);
					new JsonApiTask("CF_GET_APP_USER_LIST",map).execute();
				}
			}
		});
    	
		
		
		
    	

    }
    
    
    @Override
    protected void handleJson(String api,JSONObject json) {
    	// The api name picks the branch. The add-friend reply is checked on FLG, and "1" closes
    	// this screen. Any other reply, such as a search result, is drawn as the result list
    	// without a status check.
    	if (api.equals("CF_ADD_FD_RECORD")) {
    		try {
    			String FLG = json.getString("FLG");
    			if ("1".equals(FLG)) {
					finish();
				}else{
					alert(this, json.getString("MSG"), false);
				}
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			alert(this, e.getMessage(), false);
    		}
		}else{
		   show_list(json);
		}
    }
    
    private void show_list(JSONObject targetResult) {
    	Log.e("fhp021",targetResult.toString());
    	// The table is emptied before parsing, so a reply that fails to parse leaves an empty
    	// table plus an alert.
    	tableLayout.removeAllViews();
		try {
			JSONArray array = targetResult.getJSONArray("DATA");
			for(int i = 0; i < array.length(); i++){
				JSONObject LvDatas=(JSONObject) array.get(i);
				final String FD_USER_ID = LvDatas.getString("FD_USER_ID");
				String USER_NICK_NM = LvDatas.getString("USER_NICK_NM");
				String USER_NM = LvDatas.getString("USER_NM");
				String PIC_PATH = LvDatas.getString("PIC_PATH");
				// The nickname and name are joined as "nick (name)"; for example "A" and "B"
				// display as "A (B)".
				String disp_name = USER_NICK_NM + " (" + USER_NM + ")";

				View v = LayoutInflater.from(this).inflate(R.layout.fhp021_row, null);
				TextView fhp021_friend_name = (TextView) v.findViewById(R.id.fhp021_friend_name);
				fhp021_friend_name.setText(disp_name);
				fhp021_friend_name.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent=new Intent();
		    			intent.putExtra("W_ser_user_id",FD_USER_ID);
						intent.setClass(fhp021.this, fhp012.class);
						startActivityForResult(intent, 0);
		    		}
		    	});
				ImageView pic = (ImageView) v.findViewById(R.id.fhp021_friend_pic);
				pic.setOnClickListener(new View.OnClickListener() {
		    		
		    		public void onClick(View v) {
		    			Intent intent=new Intent();
		    			intent.putExtra("W_ser_user_id",FD_USER_ID);
						intent.setClass(fhp021.this, fhp012.class);
						startActivityForResult(intent, 0);
		    		}
		    	});
		    	
				Button btn_add_friend = (Button) v.findViewById(R.id.add_friend);
				btn_add_friend.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View arg0){
		    			Map<String, String> mapUp = new HashMap<String, String>();
		    			mapUp.put("FD_USER_ID", FD_USER_ID);
						// handleJson tells this reply apart by the api name CF_ADD_FD_RECORD and
						// finishes the screen only when FLG is "1".
						new JsonApiTask("CF_ADD_FD_RECORD",mapUp).execute();
		    		}
		    	});
				
				tableLayout.addView(v);
				
				//行ごとの区切り線
				View line = new View(this);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				line.setBackgroundColor(Color.BLACK);
				tableLayout.addView(line);
				BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
		        task.execute(new String[]{PIC_PATH});
			}
		} catch (Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
    }
 
}
