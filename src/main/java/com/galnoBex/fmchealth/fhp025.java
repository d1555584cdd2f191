/*
 * Settings screen for a display count, a news level and a calling switch, each sent to the server
 * as soon as it changes. onStart requests the type-017 code list (CF_TYPE_INF) and the current
 * system parameters (CF_GET_SYS_PRM_DATA). The array reply fills code_no and code_nm. The object
 * reply sets the switch and builds both spinners. The display-count spinner is built from code_nm,
 * so the CF_TYPE_INF reply has to be handled before the parameters reply. Each change is posted on
 * its own JsonApiThread, with a separate handler per setting.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp025 extends MainActivity {
	/**
	 * Each setting posts through its own handler instance, so the three kinds of request have
	 * separate handlers.
	 */
	private ApiHandler handlerNewsLevel = new ApiHandler();
	private ApiHandler handlerDispCnt = new ApiHandler();
	private ApiHandler handlerCallingFlg = new ApiHandler();
	private String DISP_CNT;
	private String NEWS_LEVEL;
	private String CALLING_FLG;
	/**
	 * Parallel arrays: index i of code_no and code_nm describe the same code entry.
	 */
	private String code_no[];
	private String code_nm[];
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp025);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp025_header);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (isConnect) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("TYPE_NO", "017");
			map.put("CPNY_NO", "FMC");
			map.put("SQL_1", "");
			new JsonApiTask("CF_TYPE_INF", map).execute();
			new JsonApiTask("CF_GET_SYS_PRM_DATA").execute();
		} else {
			alert(this,getResources().getString(R.string.unconnected),false);
		}
	}
	
	@Override
	protected void handleJson(String api, JSONObject json) {
		try {
			if (api.equals("CF_GET_SYS_PRM_DATA")	) {
				// The server may send the literal text "null", which the code below treats the
				// same as a missing value.
				DISP_CNT = json.getString("DISP_CNT");
				NEWS_LEVEL = json.getString("NEWS_LEVEL");
				CALLING_FLG = json.getString("CALLING_FLG");
				// A missing calling flag defaults to "N", so the switch starts off.
				if (CALLING_FLG == null || "null".equals(CALLING_FLG)) {
					CALLING_FLG = "N";
				}
				Switch CallingFlag = (Switch)findViewById(R.id.CALLING_FLG);
				CallingFlag.setChecked("Y".equals(CALLING_FLG));

				// The listener is attached after setChecked, so setting the initial state does not
				// send a CF_SET_CALLING_FLG request.
				CallingFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String flg = isChecked ? "Y" : "N";
						Map<String, String> map = new LinkedHashMap<String, String>();
						map.put("CALLING_FLG", flg);
						JsonApiThread thread = new JsonApiThread("CF_SET_CALLING_FLG", handlerCallingFlg, map);
						thread.start();
					}
				});
				// Create spinner
				Spinner spinner = (Spinner) findViewById(R.id.NEWS_LEVEL);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						this,           
						android.R.layout.simple_spinner_item,
						newsLevel
						);
				// 指定下拉清單的樣式
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// 設定給 spinner 
				spinner.setAdapter(adapter);
				// Selects the first item without animation before the selection listener is
				// attached.
				spinner.setSelection(0, false);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {	
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						Map<String, String> map = new LinkedHashMap<String, String>();
						// For an ArrayAdapter the id equals the position, so the server receives a
						// 1-based level: position 0 sends "1".
						map.put("NEWS_LEVEL", String.valueOf(id + 1));
						JsonApiThread thread = new JsonApiThread("CF_SET_NEWS_LEVEL", handlerNewsLevel, map);
						thread.start();
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				// Converts the stored 1-based level to a position, so level 3 selects position 2.
				// Levels larger than the number of newsLevel entries are ignored and the spinner
				// stays on the first item.
				if (NEWS_LEVEL != null && !"null".equals(NEWS_LEVEL)) {
					int level = Integer.parseInt(NEWS_LEVEL);

					if (level <= newsLevel.length) {
						Log.e("fhp025", "click NEWS_LEVEL");
						spinner.setSelection(level - 1);
					}
				}
				// Create spinner
				Spinner spinnerDispCnt = (Spinner) findViewById(R.id.DISP_CNT);
				ArrayAdapter<String> adapterDispCnt = new ArrayAdapter<String>(
						this,           
						android.R.layout.simple_spinner_item,
						code_nm
						);
				// 指定下拉清單的樣式
				adapterDispCnt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// 設定給 spinner 
				spinnerDispCnt.setAdapter(adapterDispCnt);
				spinnerDispCnt.setSelection(0, false);
				spinnerDispCnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {
						Map<String, String> map = new LinkedHashMap<String, String>();
						// Sends the displayed name rather than code_no, which matches how the
						// saved DISP_CNT is matched against code_nm below.
						map.put("DISP_CNT", adapterView.getSelectedItem().toString());
						JsonApiThread thread = new JsonApiThread("CF_SET_DISP_CNT", handlerDispCnt, map);
						thread.start();
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				if (DISP_CNT != null && !"null".equals(DISP_CNT)) {
					// Linear search over the names. If nothing matches, the spinner stays at
					// position 0.
					for (int i = 0, n = code_nm.length; i< n; i++) {
						if (code_nm[i].equals(DISP_CNT)) {
							spinnerDispCnt.setSelection(i);
							break;
						}
					}
				}
			
			}
		} catch (Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
	}

	@Override
	protected void handleJson(String api, JSONArray json) {
		try {
			if (api.equals("CF_TYPE_INF")	) {
				// Both arrays are reallocated at the reply's length on every reply, so an empty
				// reply leaves empty arrays and an empty display-count spinner.
				int nLen = json.length();
				code_no = new String[nLen];
				code_nm = new String[nLen];
				for(int i = 0;i < nLen;i++){
					JSONObject obj = json.getJSONObject(i);
					code_no[i] = obj.getString("CODE_NO");
					code_nm[i] = obj.getString("CODE_NM");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}		
	}

}
