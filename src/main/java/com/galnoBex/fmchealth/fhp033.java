/*
 * Shows one group activity, identified by the C_AC_SEQ extra, and lets the viewer answer it. Each
 * onStart calls load, which requests CF_GET_ACTION_DETAIL, and handleJson passes the answer to
 * show_detail to fill the details, attached links, counts and reply area. Pressing join or
 * not-join sends CF_SET_INVITE_RECORD, and a success flag of 1 triggers load again so the page
 * shows the stored answer. AC_THEME and AC_FOR are refreshed by each detail answer and read by the
 * count click that opens fhp037.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 揪團活動內容：fhp016、fhp017、fhp019、fhp032、fhp038 以 C_AC_SEQ 開啟。
 * 發起人可進入 fhp039 編輯；其他人回覆參加 / 不參加與隨行人數。
 */
public class fhp033 extends MainActivity {
	private String C_AC_SEQ;
	private String AC_THEME;
	/**
	 * Until the first detail answer arrives, AC_THEME is null and AC_FOR is 0, and the count click
	 * passes those values on.
	 */
	private int AC_FOR;

	private TableLayout tableLayout;
	private EditText carry_num_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp033);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp033_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		C_AC_SEQ = getIntent().getStringExtra("C_AC_SEQ");

		tableLayout = (TableLayout) findViewById(R.id.fhp033_listView);
		carry_num_text = (EditText) findViewById(R.id.fhp033_carry_num);

		// 回覆參加 / 不參加
		((Button) findViewById(R.id.fhp033_join)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reply("Y");
			}
		});
		((Button) findViewById(R.id.fhp033_not_join)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reply("N");
			}
		});

		// 發起人：編輯活動
		((Button) findViewById(R.id.fhp033_edit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("C_AC_SEQ", C_AC_SEQ);
				Intent intent = new Intent(fhp033.this, fhp039.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 人數：開啟 fhp037
		View.OnClickListener countClick = new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("C_AC_SEQ", C_AC_SEQ);
				bundle.putString("C_AC_THEME", AC_THEME);
				bundle.putInt("C_AC_FOR", AC_FOR);
				bundle.putString("from", "fhp033");
				Intent intent = new Intent(fhp033.this, fhp037.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		};
		// One listener serves all three count views, and each opens fhp037 with the same extras.
		findViewById(R.id.fhp033_join_num).setOnClickListener(countClick);
		findViewById(R.id.fhp033_n_join_num).setOnClickListener(countClick);
		findViewById(R.id.fhp033_n_reply_num).setOnClickListener(countClick);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 每次回到畫面（fhp039 編輯後、回覆後）都重新讀取
		load();
	}

	private void load() {
		// Uses the current isConnect value as it stands. reply refreshes it with check_network
		// before sending.
		if (isConnect) {
			// 呼叫 API
			Map<String, String> map = new HashMap<String, String>();
			map.put("C_AC_SEQ", C_AC_SEQ);
			new JsonApiTask("CF_GET_ACTION_DETAIL", map).execute();
		} else {
			alert(this, getResources().getString(R.string.unconnected), true);
		}
	}

	private void reply(String JOIN_REPLY) {
		String CARRY_NUM = "0";
		// Only a join carries a companion count, and a blank field sends 0. A not-join always
		// sends 0, whatever the field holds.
		if ("Y".equals(JOIN_REPLY)) {
			CARRY_NUM = carry_num_text.getText().toString().trim();
			if ("".equals(CARRY_NUM)) {
				CARRY_NUM = "0";
			}
		}
		// The network is checked at the moment of the press, and the stored isConnect that load
		// also reads is updated with the result.
		isConnect = check_network();
		if (isConnect) {
			// 呼叫 API
			Map<String, String> map = new HashMap<String, String>();
			map.put("SET_TYPE", "UPD");
			map.put("AC_SEQ", C_AC_SEQ);
			map.put("JOIN_REPLY", JOIN_REPLY);
			map.put("CARRY_NUM", CARRY_NUM);
			new JsonApiTask("CF_SET_INVITE_RECORD", map).execute();
		} else {
			alert(fhp033.this, getResources().getString(R.string.unconnected), false);
		}
	}

	private void show_detail(JSONObject json) throws JSONException {
		// Every field read with getString or getInt is required. A missing one throws
		// JSONException, which handleJson shows as an alert, and views set before the failure keep
		// their new values.
		JSONObject AC_DATA = json.getJSONObject("AC_DATA");
		AC_THEME = AC_DATA.getString("AC_THEME");
		AC_FOR = AC_DATA.getInt("AC_FOR");
		String SPORT_KIND = AC_DATA.getString("SPORT_KIND");
		String AC_LIMIT_NUM = AC_DATA.getString("AC_LIMIT_NUM");
		String OWNER_ID = AC_DATA.getString("USER_ID");
		String CANCEL_FLG = AC_DATA.getString("CANCEL_FLG");
		String JOIN_REPLY = AC_DATA.getString("JOIN_REPLY");
		String CARRY_NUM = AC_DATA.getString("CARRY_NUM");

		((TextView) findViewById(R.id.fhp033_theme)).setText(AC_THEME);
		((TextView) findViewById(R.id.fhp033_date)).setText(
				getString(R.string.fhp033_date, AC_DATA.getString("AC_DATE")));

		ImageView sport_image = (ImageView) findViewById(R.id.fhp033_sport_image);
		// Sport kinds missing from Common.sports fall back to the s00 drawable.
		if (Common.sports.containsKey(SPORT_KIND)) {
			sport_image.setImageResource(Common.sports.get(SPORT_KIND));
		} else {
			sport_image.setImageResource(R.drawable.s00);
		}
		((TextView) findViewById(R.id.fhp033_sport_name)).setText(AC_DATA.getString("SPORT_KIND_NM"));

		((TextView) findViewById(R.id.fhp033_place)).setText(
				getString(R.string.fhp033_place, AC_DATA.getString("AC_PLACE")));
		// A limit of empty or 0 is shown as the no-limit text instead of a number.
		if ("".equals(AC_LIMIT_NUM) || "0".equals(AC_LIMIT_NUM)) {
			AC_LIMIT_NUM = getString(R.string.fhp033_no_limit);
		}
		((TextView) findViewById(R.id.fhp033_limit)).setText(
				getString(R.string.fhp033_limit, AC_LIMIT_NUM));
		((TextView) findViewById(R.id.fhp033_content)).setText(AC_DATA.getString("AC_CONTENT"));
		((TextView) findViewById(R.id.fhp033_owner)).setText(
				getString(R.string.fhp033_owner, AC_DATA.getString("USER_NICK_NM")));

		// 附加連結：點文字開啟連結，不顯示刪除鈕
		tableLayout.removeAllViews();
		// The table was emptied just before, so reloading in onStart does not duplicate links.
		// Entries with an empty FILE_NAME are skipped.
		JSONArray FILE_DATA = json.getJSONArray("FILE_DATA");
		for (int i = 0; i < FILE_DATA.length(); i++) {
			JSONObject record = FILE_DATA.getJSONObject(i);
			String FILE_NAME = record.getString("FILE_NAME");
			if ("".equals(FILE_NAME)) {
				continue;
			}
			// The stored link is URL-decoded, and the decoded text is the address handed to
			// ACTION_VIEW.
			final String FILE_LINK = URLDecoder.decode(record.getString("FILE_LINK"));
			View listview_item = LayoutInflater.from(this).inflate(R.layout.fhp033_listview_item_layout, null);
			TextView extra_content = (TextView) listview_item.findViewById(R.id.extra_file_cotent);
			// The name is HTML-escaped before being wrapped in the underline tag, so a character
			// such as < in a file name displays literally instead of acting as markup.
			extra_content.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(FILE_NAME) + "</u>"));
			extra_content.setVisibility(View.VISIBLE);
			extra_content.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(FILE_LINK));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// If no app can handle the address, startActivity throws and the no-link
					// message is shown instead.
					try {
						startActivity(i);
					} catch (Throwable e) {
						e.printStackTrace();
						alert(fhp033.this, getString(R.string.fhp039_no_link), false);
					}
				}
			});
			listview_item.findViewById(R.id.extra_file_delete).setVisibility(View.GONE);
			tableLayout.addView(listview_item);
		}

		// 人數
		fhp037.showCounts(json.getJSONObject("JOIN_DATA"), (TextView) findViewById(R.id.fhp033_join_num),
				(TextView) findViewById(R.id.fhp033_n_join_num), (TextView) findViewById(R.id.fhp033_n_reply_num));

		// 發起人：編輯鈕；其他人：回覆區（已取消的活動不能回覆）
		boolean isOwner = OWNER_ID.equalsIgnoreCase(USER_ID);
		// Ownership compares user ids ignoring case. The owner gets the edit button and no reply
		// area. On a cancelled activity nobody gets the reply area, but the owner still sees edit.
		boolean isCancel = "Y".equals(CANCEL_FLG);
		findViewById(R.id.fhp033_edit).setVisibility(isOwner ? View.VISIBLE : View.GONE);
		LinearLayout reply_area = (LinearLayout) findViewById(R.id.fhp033_reply_area);
		reply_area.setVisibility(isOwner || isCancel ? View.GONE : View.VISIBLE);

		TextView my_reply = (TextView) findViewById(R.id.fhp033_my_reply);
		// Example: a non-owner who joined with CARRY_NUM 2 sees the joined text with 2. A
		// cancelled activity shows the cancelled text to everyone, the owner included.
		if (isCancel) {
			my_reply.setText(R.string.fhp033_cancelled);
		} else if (isOwner) {
			my_reply.setText("");
		} else if ("Y".equals(JOIN_REPLY)) {
			my_reply.setText(getString(R.string.fhp033_reply_join, CARRY_NUM));
		} else if ("N".equals(JOIN_REPLY)) {
			my_reply.setText(R.string.fhp033_reply_not_join);
		} else {
			my_reply.setText(R.string.fhp033_reply_none);
		}
		// The companion field is prefilled with the stored count, or 0 when empty, so a repeated
		// join keeps the earlier number unless it is edited.
		carry_num_text.setText("".equals(CARRY_NUM) ? "0" : CARRY_NUM);
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		try {
			if ("CF_GET_ACTION_DETAIL".equals(api)) {
				show_detail(json);
			} else if ("CF_SET_INVITE_RECORD".equals(api)) {
				// FLG 1 means the reply was stored. Any other value shows the server's MSG and
				// leaves the display as it was.
				if ("1".equals(json.getString("FLG"))) {
					load();
				} else {
					alert(fhp033.this, json.getString("MSG"), false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			alert(fhp033.this, e.getMessage(), false);
		}
	}
}
