/*
 * Shows the main menu after login. onStart stores the passed account ID in the shared Singleton,
 * takes that user's last body measurements from REMEMBER_ME and warns when no weight is stored. It
 * then builds the icon grid from Common.fhp002_titles. A tap opens the activity mapped to that
 * title or logs out. When online it starts two JsonApiTask calls; their replies come back through
 * handleJson, which toggles the "new" markers on the fourth and fifth cells and fills the
 * scrolling text.
 */
package com.galnoBex.fmchealth;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class fhp002 extends MainActivity {
	private GridView gv;
    private TextView marquee;
    /**
     * String resource IDs; each ID labels a cell and is also the key into Common.icons and
     * Common.activities.
     */
    private int[] titles;
    private String TAG = "fhp002";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhp002);


        titles = Common.fhp002_titles;
        getActionBar().setTitle(R.string.fhp002_title);

        setMarquee();
    }

    private void setMarquee() {
        marquee = (TextView)findViewById(R.id.marquee) ;
        // A TextView's marquee scrolling only runs while the view is selected.
        marquee.setSelected(true);
    }

	@Override
    protected void onStart() {
        super.onStart();

		db_reader = SQLite_db.getReadableDatabase();
		Cursor cur = db_reader.rawQuery("SELECT USER_ID, REMEM_FLG, LOGIN_FLG, LAST_HEIGHT, LAST_WEIGHT, LAST_WAIST, LAST_FAT, LAST_BMI FROM REMEMBER_ME WHERE LOGIN_FLG = \"Y\" OR REMEM_FLG = \"Y\"", null);
		
		Singleton mApplState = Singleton.getSharedInstance();		 
		
		// Set by fhp001's Login; it is null when this screen is started without that extra.
		String g_user_id = getIntent().getStringExtra("USER_ID");
        mApplState.setg_user_id(g_user_id);
		
        Log.e(TAG, "count="+cur.getCount());
		Log.e(TAG,"USER_ID="+ USER_ID);
		
		
		
		// The ID from the Singleton replaces the inherited USER_ID before rows are matched.
		USER_ID = mApplState.getg_user_id();
		if(cur.moveToFirst()){
			do {
				// With no known ID, the first returned row supplies both the account and its
				// measurements.
				if(USER_ID == null || USER_ID.equals("")) {
					USER_ID = cur.getString(0).toUpperCase();
					LAST_HEIGHT = cur.getString(3);
					LAST_WEIGHT = cur.getString(4);
					LAST_WAIST = cur.getString(5);
					LAST_FAT = cur.getString(6);
					LAST_BMI = cur.getString(7);
					break;
				}
				
				// Stored IDs are compared in upper case; if no row matches, the LAST_* fields keep
				// their earlier values.
				if(cur.getString(0).toUpperCase().equals(USER_ID)) {
					LAST_HEIGHT = cur.getString(3);
					LAST_WEIGHT = cur.getString(4);
					LAST_WAIST = cur.getString(5);
					LAST_FAT = cur.getString(6);
					LAST_BMI = cur.getString(7);
					break;
				}
			}while(cur.moveToNext());
		}
        cur.close();
		db_reader.close();
        // Written as "".equals so that a null LAST_WEIGHT does not throw.
        if("".equals(LAST_WEIGHT)) {
            alert(this, getString(R.string.fhp002_no_health_data), false);
        }
		
	//Set GridView
		gv = (GridView)findViewById(R.id.gv);
		
		String[] from = new String[]{"gvimg","gvtitle"};
		int[] to = new int[]{R.id.gvimg,R.id.gvtitle};
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < titles.length; i++){

			HashMap<String, Object> data1 = new HashMap<String, Object>();
			data1.put("gvimg", Common.icons.get(titles[i]));
			data1.put("gvtitle",getString(titles[i]));
			data.add(data1);
		}
		SimpleAdapter mAdapter = new SimpleAdapter(this,data,R.layout.fhp002_gv,from,to);
		gv.setAdapter(mAdapter);
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				isConnect = check_network();
				Intent intent = new Intent();
				// Logout is recognised by its resource ID rather than by its position, so
				// reordering titles keeps it working.
				if (titles[position]==R.string.logout_title){
					
					Logout();
					
				} else {
					intent.setClass(fhp002.this, Common.activities.get(titles[position]));
                    startActivityForResult(intent,0);
				}
				
			}
		});
		
		if(isConnect) {
			Log.e(TAG,"USER ID="+USER_ID);
			// Both requests run asynchronously, and their results arrive in handleJson in either
			// order.
			new MainActivity.JsonApiTask("CF_GET_MEMU_STATUS_DATA").execute();
            new MainActivity.JsonApiTask("CF_GET_SPORT_TAL_DATA").execute();
		} else{
			alert(this, getResources().getString(R.string.unconnected), false);
		}

	}
	
	

	@Override
	protected void handleJson(String api,JSONObject json){
		super.handleJson(api,json);
		if(api.equals("CF_GET_MEMU_STATUS_DATA")){
			try {
				String result = json.getString("N_NEWS_FLG");
				
				// Cells are found by child index, so the news marker is on the fourth cell and the
				// message marker on the fifth. A missing key or an absent cell ends in the catch
				// below.
				View tv = gv.getChildAt(3).findViewById(R.id.has_new);
				if(result.equals("Y")){
					tv.setVisibility(View.VISIBLE);
				}
				else{
					tv.setVisibility(View.GONE);
				}
				
				result = json.getString("N_MES_FLG");
				
				tv = gv.getChildAt(4).findViewById(R.id.has_new);
				if(result.equals("Y")){
					tv.setVisibility(View.VISIBLE);
				}
				else{
					tv.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert(this,e.getMessage(),false);
			}			
		}
		if(api.equals("CF_GET_SPORT_TAL_DATA")){
			try {
                // Only the first DATA entry is read; an empty SPORT text hides the marquee.
                String content = json.getJSONArray("DATA").getJSONObject(0).getString("SPORT");
				if(content.equals("")){
                    marquee.setVisibility(View.GONE);
                }else{

                    marquee.setVisibility(View.VISIBLE);
				    marquee.setText(content);
                }
			} catch (Exception e) {
				e.printStackTrace();
				alert(this,e.getMessage(),false);
			}

		}

	}

	
	/**
	 * Same connectivity guard as onStart: start the named call, or alert that there is no
	 * connection.
	 */
	private void callJsonApi(String api){
		
		if(isConnect) {
			new MainActivity.JsonApiTask(api).execute();
		} else{
			alert(this, getResources().getString(R.string.unconnected), false);
		}		
	}

}
