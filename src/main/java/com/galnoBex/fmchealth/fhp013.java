/*
 * Shows two preference lists for sport settings and keeps them in sync with the server. onStart
 * fires three asynchronous requests and sets up the first list with four fixed choices. The
 * array-returning handleJson fills the code arrays and builds the second list, and the
 * object-returning handleJson ticks the entries the server has saved. Tapping any entry posts the
 * new selection on a background JsonApiThread. The second list exists only after an array
 * response, so its saved choice can be shown only if that response arrives first.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp013 extends MainActivity {
		private ApiHandler handler = new ApiHandler();
		private ApiHandler handlerStat = new ApiHandler();
		private ListView listView;
		private ListView listViewStat;
		/**
		 * One-based index of the last tapped entry: position 2 becomes 3.
		 */
		private int sel_position = 0;
		/**
		 * Parallel arrays filled from the array response, where index i of each holds the same
		 * element; only code_nm is shown as list labels.
		 */
		private String code_no[], code_nm[];
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fhp013);
			final ActionBar mActionBar = getActionBar();
			mActionBar.setTitle(R.string.fhp013_title);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
		
		@Override
		protected void onStart() {
			super.onStart();
			// With no connection, only the alert is shown and neither list is set up.
			if (!isConnect) {
				alert(this, getResources().getString(R.string.unconnected), true);
			} else {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("TYPE_NO", "016");
				map.put("CPNY_NO", "FMC");
				map.put("SQL_1", "");
				JsonApiTask apiTask = new JsonApiTask("CF_TYPE_INF", map);
				apiTask.execute();
				
				listView = (ListView) findViewById(R.id.sport_type);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setItemsCanFocus(true);
				// The order of these labels fixes the codes sent to the server: distance 1, time
				// 2, kcal 3, step 4.
				String[] sport_type = new String[] {getString(R.string.fhp013_type_distance), getString(R.string.fhp013_type_time), 
																			   getString(R.string.fhp013_type_kcal), getString(R.string.fhp013_type_step)};
				ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(fhp013.this, android.R.layout.simple_list_item_multiple_choice, sport_type);
				listView.setAdapter(listAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, final View v, int position, long id) {
						isConnect = check_network();
						if (isConnect) {
							sel_position = position + 1;
							SparseBooleanArray checked = listView.getCheckedItemPositions();
							String sportType = "";
							// Builds a comma-separated list of one-based codes from every checked
							// row, so checking rows 0 and 2 sends "1,3", and with none checked it
							// sends "".
							for (int i = 0; i < listView.getAdapter().getCount(); i++) {
						      if (checked.get(i)) {
						      	if (!sportType.equals("")) {
						      		sportType = sportType + ",";
						      	}
						      	sportType += String.valueOf(i + 1);
						      }
							}
							Map<String, String> map = new LinkedHashMap<String, String>();
							map.put("SPORT_TYPE", sportType);
							Log.e("FHP013", "SPORT_TYPE=" + sportType);
					    JsonApiThread thread = new JsonApiThread("CF_SET_SPORT_TYPE", handler, map);
							thread.start();
						} else {
							alert(fhp013.this, getResources().getString(R.string.unconnected), false);
						}
					}
				});
				
				// Both reads are started after the click listener is attached, so their replies
				// can tick saved entries through handleJson.
				apiTask = new JsonApiTask("CF_GET_SPORT_TYPE");
				apiTask.execute();
				
				apiTask = new JsonApiTask("CF_GET_SPORT_GROUP_TYPE");
				apiTask.execute();
			}
		}
		
		@Override
		protected void handleJson(String api, JSONArray json) {
			try {
				int nLen = json.length();
				code_no = new String[nLen];
				code_nm = new String[nLen];
				// The second list is rebuilt from code_nm on each pass, so after the last pass its
				// adapter covers all nLen names.
				for (int i = 0; i < nLen; i++) {
					JSONObject obj = json.getJSONObject(i);
					code_no[i] = obj.getString("CODE_NO");
					code_nm[i] = obj.getString("CODE_NM");
					refreshListViewStat();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JSONArray", e.getMessage());
			}
		}

		@Override
		protected void handleJson(String api, JSONObject json) {
			try {
				if (api.equals("CF_GET_SPORT_TYPE")) {
					String saType[] = json.getString("SPORT_TYPE").split(",");
					for (String idx : saType) {
						// Reverses the encoding in the click listener: "1,3" ticks rows 0 and 2.
						// An empty string splits to [""], and parseInt then throws, which the
						// catch below logs.
						listView.setItemChecked(Integer.parseInt(idx) - 1, true);
					}
				} else if (api.equals("CF_GET_SPORT_GROUP_TYPE")) {
					String str = json.getString("SPORT_GROUP_TYPE");
					// listViewStat is assigned only in refreshListViewStat; if this reply comes
					// before the array reply, the call throws and the catch logs it.
					listViewStat.setItemChecked(Integer.parseInt(str) - 1, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JSONObject", e.getMessage());
			}
		}
		
		private void refreshListViewStat() {
			listViewStat = (ListView) findViewById(R.id.sport_stat);
			// An empty adapter is set first and then replaced by one over code_nm, so the list
			// never keeps an older adapter.
			ArrayAdapter sportAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new String[] {}); 
			listViewStat.setAdapter(sportAdapter);								   
			// Single choice means ticking a row clears the previous one, even though the row
			// layout draws checkboxes.
			listViewStat.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ArrayAdapter<String> listAdapterStat = new ArrayAdapter<String>(fhp013.this, android.R.layout.simple_list_item_multiple_choice, code_nm);
			listViewStat.setAdapter(listAdapterStat);
			listViewStat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, final View v, int position, long id) {
					isConnect = check_network();
					if (isConnect) {
						sel_position = position + 1;
						Map<String, String> map = new LinkedHashMap<String, String>();
						// Sends one one-based code, for example tapping position 2 sends "3",
						// which the get reply later maps back to row 2.
						map.put("SPORT_GROUP_TYPE", String.valueOf(sel_position));
				    JsonApiThread thread = new JsonApiThread("CF_SET_SPORT_GROUP_TYPE", handlerStat, map);
						thread.start();
					} else {
						alert(fhp013.this, getResources().getString(R.string.unconnected), false);
					}
				}
			});
		}

}
