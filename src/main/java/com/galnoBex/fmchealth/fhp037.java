/*
 * Shows the reply counts of one activity and links each count to a list of people. onStart
 * requests CF_GET_ACTION_DETAIL each time the screen becomes visible, and handleJson refreshes the
 * theme and the three counts through showCounts, which fhp033 also calls. Tapping a count opens
 * fhp040 with this screen's incoming extras plus C_KIND. The add menu opens fhp038 to invite more
 * people.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活動回覆狀況（參加 / 不參加 / 未回覆）：fhp034、fhp039、fhp033 開啟，
 * 帶 C_AC_SEQ, C_AC_THEME, C_AC_FOR (int), from。
 */
public class fhp037 extends MainActivity {
	private String C_AC_SEQ;
	/**
	 * Starts from the incoming extra and is replaced by the server's AC_THEME, so the invite
	 * screen receives the current theme.
	 */
	private String C_AC_THEME;

	private TextView theme_text;
	private TextView join_num;
	private TextView n_join_num;
	private TextView n_reply_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp037);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp037_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		// The launch must carry extras; with none, getExtras returns null and this line throws.
		Bundle bundle = getIntent().getExtras();
		C_AC_SEQ = bundle.getString("C_AC_SEQ");
		C_AC_THEME = bundle.getString("C_AC_THEME");

		theme_text = (TextView) findViewById(R.id.fhp037_theme);
		theme_text.setText(C_AC_THEME);

		join_num = (TextView) findViewById(R.id.fhp037_join_num);
		n_join_num = (TextView) findViewById(R.id.fhp037_n_join_num);
		n_reply_num = (TextView) findViewById(R.id.fhp037_n_reply_num);
		join_num.setOnClickListener(new KindClick("JOIN"));
		n_join_num.setOnClickListener(new KindClick("N_JOIN"));
		n_reply_num.setOnClickListener(new KindClick("N_REPLY"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isConnect) {
			// 呼叫 API（從 fhp038 邀請回來時也重新取得人數）
			Map<String, String> map = new HashMap<String, String>();
			map.put("C_AC_SEQ", C_AC_SEQ);
			new JsonApiTask("CF_GET_ACTION_DETAIL", map).execute();
		} else {
			alert(this, getResources().getString(R.string.unconnected), true);
		}
	}

	/** 開啟 fhp040 名單，帶原本的 bundle 加上 C_KIND */
	private class KindClick implements View.OnClickListener {
		private final String C_KIND;

		KindClick(String C_KIND) {
			this.C_KIND = C_KIND;
		}

		@Override
		public void onClick(View v) {
			// Copies the original launch extras, so C_AC_FOR, from and the original C_AC_THEME
			// pass through unchanged. C_KIND is then set to JOIN, N_JOIN or N_REPLY.
			Bundle bundle = new Bundle(getIntent().getExtras());
			bundle.putString("C_KIND", C_KIND);
			Intent intent = new Intent(fhp037.this, fhp040.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		if ("CF_GET_ACTION_DETAIL".equals(api)) {
			try {
				JSONObject AC_DATA = json.getJSONObject("AC_DATA");
				C_AC_THEME = AC_DATA.getString("AC_THEME");
				theme_text.setText(C_AC_THEME);

				showCounts(json.getJSONObject("JOIN_DATA"), join_num, n_join_num, n_reply_num);
			} catch (JSONException e) {
				e.printStackTrace();
				alert(fhp037.this, e.getMessage(), false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.record_add:
			// 邀請更多人
			Bundle bundle = new Bundle();
			bundle.putString("C_AC_SEQ", C_AC_SEQ);
			bundle.putString("C_AC_THEME", C_AC_THEME);
			// from is set to fhp037 here, while the count links forward the caller's own from.
			bundle.putString("from", "fhp037");
			Intent intent = new Intent(fhp037.this, fhp038.class);
			intent.putExtras(bundle);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// 參加 / 不參加 / 未回覆人數（fhp033 也用）
	static void showCounts(JSONObject JOIN_DATA, TextView join_num, TextView n_join_num, TextView n_reply_num)
			throws JSONException {
		// The unanswered count is derived: TOTAL_CNT minus joined minus not joined. Example:
		// TOTAL_CNT 10, JOIN_CNT 4 and NOT_JOIN_CNT 3 show 3 unanswered. The join line also shows
		// JOIN_TOTAL_CNT. Each view's own context loads the format strings, so any screen can pass
		// in its views.
		int JOIN_CNT = JOIN_DATA.getInt("JOIN_CNT");
		int NOT_JOIN_CNT = JOIN_DATA.getInt("NOT_JOIN_CNT");
		join_num.setText(join_num.getContext().getString(R.string.fhp037_join_num, JOIN_CNT,
				JOIN_DATA.getInt("JOIN_TOTAL_CNT")));
		n_join_num.setText(n_join_num.getContext().getString(R.string.fhp037_n_join_num, NOT_JOIN_CNT));
		n_reply_num.setText(n_reply_num.getContext().getString(R.string.fhp037_n_reply_num,
				JOIN_DATA.getInt("TOTAL_CNT") - JOIN_CNT - NOT_JOIN_CNT));
	}
}
