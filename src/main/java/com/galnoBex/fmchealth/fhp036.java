/*
 * Collects a link name and address and returns them to the caller, and both fields are required.
 * When opened from fhp039, the link is first saved on the server with CF_SET_FILE_DATA as a
 * one-element FILES array, and only a successful reply returns it, together with the server's
 * FILE_SEQ. From any other caller it is returned at once with an empty file_seq. name and link are
 * held in fields because the server reply arrives later, in handleJson.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活動的附加連結：fhp034（from）與 fhp039（from, C_AC_SEQ, C_AC_THEME, C_AC_FOR）以
 * startActivityForResult 開啟；從 fhp039 來的立即以 CF_SET_FILE_DATA 存檔，
 * 以 result code 2 帶回 name, link, file_seq。
 */
public class fhp036 extends MainActivity {
	private EditText name_text;
	private EditText link_text;

	private String from;
	private String C_AC_SEQ;
	/**
	 * Set on each save press and read by returnLink, which may run only after the asynchronous
	 * reply.
	 */
	private String name;
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp036);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp036_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		name_text = (EditText) findViewById(R.id.fhp036_name);
		link_text = (EditText) findViewById(R.id.fhp036_link);

		from = getIntent().getStringExtra("from");
		C_AC_SEQ = getIntent().getStringExtra("C_AC_SEQ");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.record_save:
			name = name_text.getText().toString().trim();
			link = link_text.getText().toString().trim();

			// Both checks run before anything returns, so a form missing both name and link shows
			// both messages in one alert, one per line.
			StringBuffer sb_msg = new StringBuffer();
			if ("".equals(name)) {
				sb_msg.append(getString(R.string.fhp036_no_name) + "\n");
			}
			if ("".equals(link)) {
				sb_msg.append(getString(R.string.fhp036_no_link) + "\n");
			}
			if (!"".equals(sb_msg.toString())) {
				alert(fhp036.this, sb_msg.toString(), false);
				return true;
			}
			// Any from value other than fhp039, including null, takes the local path below.
			if ("fhp039".equals(from)) {
				isConnect = check_network();
				if (!isConnect) {
					alert(fhp036.this, getResources().getString(R.string.unconnected), false);
					return true;
				}
				try {
					JSONObject file = new JSONObject();
					file.put("FILE_NAME", name);
					file.put("FILE_LINK", link);
					file.put("USER_ID", USER_ID);
					JSONArray files = new JSONArray();
					files.put(file);

					// 呼叫 API
					Map<String, String> map = new HashMap<String, String>();
					map.put("TYPE", "ADD");
					map.put("AC_SEQ", C_AC_SEQ);
					map.put("FILES", files.toString());
					new JsonApiTask("CF_SET_FILE_DATA", map).execute();
				} catch (JSONException e) {
					e.printStackTrace();
					alert(fhp036.this, e.getMessage(), false);
				}
			} else {
				// fhp034：連結隨新活動一起送出
				returnLink("");
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void returnLink(String file_seq) {
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("link", link);
		bundle.putString("file_seq", file_seq);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// Result code 2 is a custom code that callers test for. After a server failure no result
		// is set, and the screen stays open for another try.
		setResult(2, intent);
		finish();
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		if ("CF_SET_FILE_DATA".equals(api)) {
			try {
				if ("1".equals(json.getString("FLG"))) {
					returnLink(json.getString("FILE_SEQ"));
				} else {
					alert(fhp036.this, json.getString("MSG"), false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				alert(fhp036.this, e.getMessage(), false);
			}
		}
	}
}
