/*
 * Fetches CF_GET_ACHV_DATA when connected and lists the ACHV_CONTENT of each DATA entry as plain
 * text in a ListView, one line per entry.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp022 extends MainActivity{
		
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.fhp011);
			ActionBar mActionBar =getActionBar();
			mActionBar.setTitle(R.string.fhp022_title);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
	    }
	    
	    @Override
	    protected void onStart(){
	    	super.onStart();
	    	if (isConnect) {
				new JsonApiTask("CF_GET_ACHV_DATA").execute();
			} else {
				alert(this,getResources().getString(R.string.unconnected), false);
			}
	    }
	    
	    @Override
	    protected void handleJson(String api ,JSONObject json) {
	    	// Every reply goes straight to show_list without a status flag check.
	    	show_list(json);
	    }
	    private void show_list(JSONObject targetResult){
	    	try {
				JSONArray array = targetResult.getJSONArray("DATA");
				// The array is sized to DATA and filled by index, so list order matches reply
				// order and an empty DATA gives an empty list. A missing ACHV_CONTENT throws
				// before an adapter is set, so the list stays unchanged.
				String[] sa = new String[array.length()];
				for(int i = 0; i < array.length(); i++){
					JSONObject LvDatas=(JSONObject) array.get(i);
					String ACHV_CONTENT = LvDatas.getString("ACHV_CONTENT");
					sa[i] = ACHV_CONTENT;
				}
				ListView listView = (ListView) findViewById(R.id.menu_list);
				ArrayAdapter listAdapter = new ArrayAdapter(
						this, R.layout.text_left_listview, sa);
				listView.setAdapter(listAdapter);
			} catch (Exception e) {
				e.printStackTrace();
				alert(this, e.getMessage(), false);
			}
	    }
	}
