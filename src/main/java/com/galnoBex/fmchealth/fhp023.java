/*
 * Shows one level of a department leave report and lets the user drill down into sub-units or step
 * back up. onStart reads DEPT_ID and LEV from the launching intent and sends them to
 * CF_GET_DEPT_LEAVE_DATA. handleJson checks the reply's FLAG and passes the data to show_list,
 * which builds one row per unit from the approved and earned leave. Drilling down pushes the
 * current level onto two static lists and restarts the activity with new extras. onBackPressed
 * pops those lists to rebuild the previous level.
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
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp023 extends MainActivity {
	/**
	 * Formats with no decimal places, so a rate of 75.0 is shown as "75".
	 */
	private DecimalFormat df = new DecimalFormat("###0");
	private String DEPT_ID;
	private String LEV;
	private TableLayout tableLayout;
	/**
	 * These static lists outlive each finish/restart cycle and form a stack of visited levels. The
	 * two lists are used in parallel, pushed and popped together, so the same index in each
	 * describes one level.
	 */
	static List<String> last_dept_id = new ArrayList<String>();
	static List<String> last_lev = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp023);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp023_header);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (this.isConnect) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			Intent intent = getIntent();
			DEPT_ID = intent.getStringExtra("DEPT_ID");
			// An empty DEPT_ID marks the top level, which onBackPressed relies on to decide
			// whether to go up a level.
			if (DEPT_ID == null) {
				DEPT_ID = "";
			}
			LEV = intent.getStringExtra("LEV");
			// A missing LEV means the screen was entered from outside the drill-down, so any saved
			// path is discarded before starting fresh.
			if (LEV == null) {
				last_dept_id.clear();
				last_lev.clear();
				LEV = "";
			}
			map.put("DEPT_ID", DEPT_ID);
			map.put("LEV", LEV);
			new JsonApiTask("CF_GET_DEPT_LEAVE_DATA", map).execute();
		} else {
			alert(this,getResources().getString(R.string.unconnected),false);
		}
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		if (api.equals("CF_GET_DEPT_LEAVE_DATA")	) {
			try {
				String flg = json.getString("FLAG");
				// Any FLAG other than "1" only shows the server message and leaves the table as it
				// was.
				if (!flg.equals("1")) {
					alert(this, json.getString("MSG"), false);
				} else {
					tableLayout = (TableLayout) findViewById(R.id.LeaveData);
					// The table is cleared before filling, so a repeated onStart does not append a
					// second copy of the rows.
					tableLayout.removeAllViews();
					show_list(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert(this, e.getMessage(), false);
			}
		} 

	}
	
	private void show_list(JSONObject targetResult) {
		try {
			Log.e("fhp023", targetResult.toString());
			JSONArray array = targetResult.getJSONArray("DATA");
			// LEAVE_STAND is a percentage threshold, compared against each unit's computed rate.
			final double LEAVE_STAND = targetResult.getDouble("LEAVE_STAND");
			
			for (int i=0; i< array.length(); i++) {
				JSONObject record = (JSONObject)array.get(i);
				final String UNIT_NM = record.getString("UNIT_NM");
				double LEAVE_EARM = record.getDouble("LEAVE_EARM");
				double LEAVE_APPR = record.getDouble("LEAVE_APPR");
				View v = LayoutInflater.from(this).inflate(R.layout.fhp023_row, null);

				TextView leave_rate = (TextView) v.findViewById(R.id.leave_rate);
				// Guards the division, so a unit with no earned leave shows a text instead of a
				// rate. For example, 3 approved out of 4 earned gives 3 / 4 * 100 = 75, shown as
				// "75". With LEAVE_STAND 80 it turns red, because the unrounded rate is below the
				// threshold.
				if (LEAVE_EARM > 0) {
					double d_rate = LEAVE_APPR / LEAVE_EARM *100;
					String rate = df.format(d_rate);
					leave_rate.setText(rate + " " + getString(R.string.fhp023_percent));
					if (d_rate < LEAVE_STAND) {
						leave_rate.setTextColor(Color.RED);
					}
				} else {
					leave_rate.setText(getString(R.string.fhp023_no_year_holiday));
				}
				
				TextView nm = (TextView) v.findViewById(R.id.unit_nm);
				nm.setText(UNIT_NM);
				
				final String NEXT_LEV_FLG = record.getString("NEXT_LEV_FLG");
				final String UNIT_ID = record.getString("UNIT_ID");
				final String LEV_TYPE = record.getString("LEV_TYPE");
				// Rows whose LEV_TYPE is anything other than "EMP" get a blue name.
				if (!"EMP".equals(LEV_TYPE)) {
					nm.setTextColor(Color.BLUE);
				}
				
				// Only rows flagged "Y" get a working next button; other rows hide it, and
				// INVISIBLE keeps the row's layout width.
				if (NEXT_LEV_FLG.equals("Y")) {
					View btn = v.findViewById(R.id.btn_next);
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The current intent is reused with its extras overwritten. The
							// current DEPT_ID and LEV are pushed first so back can return to them.
							Intent intent = getIntent();
							intent.putExtra("DEPT_ID", UNIT_ID);
							intent.putExtra("LEV", LEV_TYPE);
							last_dept_id.add(DEPT_ID);
							last_lev.add(LEV);
							// restart this activity with the next level
							finish();
							startActivity(intent);
						}
					});
				} else {
					View btn = v.findViewById(R.id.btn_next);
					btn.setVisibility(View.INVISIBLE);
				}
				
				tableLayout.addView(v);
				// Adds a 2-pixel black divider after every row.
				View line = new View(this);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
				line.setBackgroundColor(Color.BLACK);
				tableLayout.addView(line);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}		
	}

	@Override
	public void onBackPressed() {
		// Below the top level, the last saved level is popped into the intent and the activity
		// restarts on it. super.onBackPressed() still runs afterwards in both branches.
		if ( !"".equals(DEPT_ID)) {
			Intent intent = getIntent();
			intent.putExtra("DEPT_ID", last_dept_id.remove(last_dept_id.size() - 1));
			intent.putExtra("LEV", last_lev.remove(last_lev.size() - 1));
			// restart this activity with the previous level
			finish();
			startActivity(intent);
		} 
		super.onBackPressed();
	}
}
