/*
 * Runs a two-tab screen for picking users to invite to a record, then sends the picks to the
 * server. Each tab, keyed "F" or "O", has its own TableLayout, checkbox set, page counter and last
 * search text. The shared map holds the request parameters for CF_GET_INVITE_LIST. Responses come
 * back through handleJson, and show_list builds one row per user. Ticking a row adds a small
 * mugshot view to select_list and records the user in checkedUsers, which keeps selections across
 * pages, searches and tab switches. Vertical flings at the end of the list fetch the next page,
 * and horizontal flings switch tabs.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp038 extends MainActivity implements ActionBar.TabListener {
	private ActionBar mActionBar;
	private ActionBar.Tab friend;
	private ActionBar.Tab other;
	private ScrollView scrollview;
	private GestureDetector gestureDetector;

	private JSONArray data;
	/**
	 * Request parameters reused for every list fetch: SER_TYPE is the current tab key, and
	 * PAGE_NUM and SER_STR give the page and search text.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Last page requested per tab key; 0 means the tab has never been loaded, which makes
	 * onTabSelected issue the first fetch.
	 */
	private Map<String, Integer> pageMap = new HashMap<String, Integer>();
	/**
	 * Last search text per tab; moreData compares against it to decide between continuing and
	 * restarting at page 1.
	 */
	private Map<String, String> queryMap = new HashMap<String, String>();
	private TableLayout tableLayout, tableLayout1, tableLayout2;

	private String C_AC_SEQ;
	private String C_AC_THEME;
	private String from;

	/**
	 * Points at check_list1 or check_list2, whichever belongs to the selected tab; select_all's
	 * listener acts on this set.
	 */
	private Set<CheckBox> check_list;
	private Set<CheckBox> check_list1 = new HashSet<CheckBox>();
	private Set<CheckBox> check_list2 = new HashSet<CheckBox>();
	private TextView select_count;
	private LinearLayout select_list;
	/**
	 * Maps each user id that has a mugshot in select_list to the state of that user's ASS_FLG
	 * switch; rebuilt rows read it to restore their state.
	 */
	private Map<String, Boolean> checkedUsers = new HashMap<String, Boolean>();

	private Button bt;
	private CheckBox select_all;
	private SearchView srv1;

	/**
	 * Fling thresholds used by SwipeDetector: distance in pixels and speed in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp038);
		scrollview = (ScrollView) findViewById(R.id.scroll_view);

		Intent it = getIntent();
		Bundle bd = it.getExtras();
		// The from extra decides where home and back navigation go.
		C_AC_SEQ = bd.getString("C_AC_SEQ");
		C_AC_THEME = bd.getString("C_AC_THEME");
		from = bd.getString("from");
		Log.d("fhp038  ", "from" + from);
		map.put("AC_SEQ", C_AC_SEQ);
		map.put("AC_FOR", "NI");
		map.put("SER_TYPE", "F");
		map.put("SER_STR", "");

		// 0 marks both tabs as not yet loaded.
		pageMap.put("F", 0);
		pageMap.put("O", 0);

		queryMap.put("F", "");
		queryMap.put("O", "");

		mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp038_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActionBar.setDisplayShowTitleEnabled(true);

		friend = mActionBar.newTab()
				.setText(getString(R.string.fhp037_friend)).setTabListener(this);
		// Adding the first tab selects it, so onTabSelected runs here for the friend tab and
		// performs the first fetch.
		mActionBar.addTab(friend);
		other = mActionBar.newTab()
				.setText(getString(R.string.fhp037_other)).setTabListener(this);
		mActionBar.addTab(other);
		gestureDetector = new GestureDetector(new SwipeDetector());
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_invite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			Log.d("from ", from);
			// When opened from fhp034, navigation returns to fhp032 with CLEAR_TOP, which clears
			// the activities above an existing fhp032 in the task; otherwise this screen just
			// finishes.
			if ("fhp034".equals(from)) {
				Log.d("fhp038", "from" + from);
				Intent it = new Intent();
				it.setClass(fhp038.this, fhp032.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);

			} else
				finish();
			return true;
		}
		case R.id.record_save: {
			// select_count always shows the number of mugshots, so "0" means nobody has been
			// chosen.
			if ("0".equals(select_count.getText())) {
				alert(this,
						getResources().getString(R.string.fhp038_no_invite),
						false);
			} else {
				Map<String, String> r_map = new HashMap<String, String>();
				try {

					// Builds one INV object per mugshot, reading the user id from the nickname tag
					// and the flag from the Switch stored on the delete icon's tag. For example,
					// two mugshots give
					// [{"INV_USER_ID":id1,"ASS_FLG":"Y"},{"INV_USER_ID":id2,"ASS_FLG":"N"}].
					JSONArray jsonArr = new JSONArray();
					int childCount = select_list.getChildCount();
					for (int i = 0; i < childCount; i++) {
						JSONObject INV = new JSONObject();

						View mugshot = select_list.getChildAt(i);
						TextView name = (TextView) mugshot
								.findViewById(R.id.nickname);
						ImageView del = (ImageView) mugshot
								.findViewById(R.id.remove_self);

						INV.put("INV_USER_ID", name.getTag().toString());
						INV.put("ASS_FLG",
								((Switch) del.getTag()).isChecked() ? "Y" : "N");
						jsonArr.put(INV);
					}

					r_map.put("INV", jsonArr.toString());
				} catch (Exception e) {
					e.printStackTrace();
					alert(fhp038.this, e.getMessage(), false);
					// A failure while building INV stops here, so no request is sent.
					return true;
				}
				r_map.put("AC_SEQ", C_AC_SEQ);
				r_map.put("AC_THEME", C_AC_THEME);
				r_map.put("SET_TYPE", "ADD");
				isConnect = check_network();
				if (isConnect)
					new JsonApiTask("CF_SET_INVITE_RECORD", r_map).execute();
				else
					alert(this,
							getResources().getString(R.string.unconnected),
							false);

			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Mirrors the home-button navigation; it returns false for every key, so the event is reported
	 * as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("fhp034".equals(from)) {
				Log.d("fhp038", "from" + from);
				Intent it = new Intent();
				it.setClass(fhp038.this, fhp032.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);

			} else
				finish();
		}
		return false;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab is identified by comparing its label with the friend string; any other tab
		// counts as "O".
		map.put("SER_TYPE", getString(R.string.fhp037_friend).equals(tab.getText().toString())? "F" : "O");
		String SER_TYPE = map.get("SER_TYPE");
		map.put("PAGE_NUM", pageMap.get(SER_TYPE).toString());
		// Other methods read these view fields, so they depend on a tab having been selected at
		// least once.
		select_list = (LinearLayout) findViewById(R.id.select_list);
		select_count = (TextView) findViewById(R.id.select_count);
		select_all = (CheckBox) findViewById(R.id.selectall);

		tableLayout1 = (TableLayout) findViewById(R.id.friend_list1);
		tableLayout2 = (TableLayout) findViewById(R.id.friend_list2);

		// Switches tableLayout and check_list to the selected tab, so later calls act only on that
		// tab's rows.
		if ("F".equals(SER_TYPE)) {
			Log.e("fhp038", "Friend");
			tableLayout = tableLayout1;
			tableLayout1.setVisibility(View.VISIBLE);
			tableLayout2.setVisibility(View.GONE);

			check_list = check_list1;
		} else {
			Log.e("fhp038", "Other");
			tableLayout = tableLayout2;
			tableLayout1.setVisibility(View.GONE);
			tableLayout2.setVisibility(View.VISIBLE);
			check_list = check_list2;
		}

		selectAll();
		// Ticking select_all ticks every row in check_list. Unticking iterates a copy because each
		// row's listener calls selectAll, which clears and refills check_list; iterating the live
		// set would fail. The copy is added back afterwards.
		select_all
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							for (CheckBox selected : check_list) {
								selected.setChecked(isChecked);
							}
						} else {
							List<CheckBox> selecteds_clone = new ArrayList<CheckBox>(
									check_list);
							for (CheckBox selected : selecteds_clone) {
								selected.setChecked(isChecked);
							}
							check_list.addAll(selecteds_clone);
						}
					}
				});

		// On the first visit the counter goes from 0 to 1 and page 1 is fetched. On later visits
		// the rows already exist, and select_all is hidden when the table is empty.
		if (pageMap.get(SER_TYPE) == 0) {
			pageMap.put(SER_TYPE, 1);
			map.put("PAGE_NUM", "1");
			Log.e("fhp040", SER_TYPE + "= " + map.toString());
			isConnect = check_network();
			if (isConnect) {
				check_list.clear();
				new JsonApiTask("CF_GET_INVITE_LIST", map).execute();
			} else
				alert(this,
						getResources().getString(R.string.unconnected),
						true);
		} else {
			if(tableLayout.getChildCount() == 0){
				select_all.setVisibility(View.GONE);
			}else{
				select_all.setVisibility(View.VISIBLE);
			}
		}
		// Re-syncs the row boxes with checkedUsers, because mugshots may have been removed while
		// the other tab was showing.
		uncheckUser("onTabSelected");
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		srv1 = (SearchView) findViewById(R.id.friend_search);
		Button btn = (Button) findViewById(R.id.btn_search);
		// A search restarts the current tab at page 1, clears its rows and checkboxes, and fetches
		// with the SearchView text.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String SER_TYPE = map.get("SER_TYPE");
				CharSequence query = srv1.getQuery();
				StringBuilder sb = new StringBuilder(query.length());
				sb.append(query);
				String SER_STR = sb.toString();
				isConnect = check_network();
				if (isConnect) {
					pageMap.put(SER_TYPE, 1);
					map.put("PAGE_NUM", "1");
					if (!queryMap.get(SER_TYPE).equals(SER_STR)) {
						// Recording the text lets moreData treat later swipes as continued paging
						// of this search.
						queryMap.put(SER_TYPE, SER_STR);
						Log.e("fhp038", SER_TYPE + " # " + SER_STR);
					}
					map.put("SER_STR", SER_STR);
					tableLayout.removeAllViews();
					check_list.clear();
					new JsonApiTask("CF_GET_INVITE_LIST", map).execute();
				} else
					alert(fhp038.this,
							getResources().getString(R.string.unconnected),
							false);
			}
		});
	}

	@Override
	protected void handleJson(String api, JSONObject jData) {
		if ("CF_GET_INVITE_LIST".equals(api)) {
			try {
				// DATA replaces the last page, and show_list appends its rows to whichever tab is
				// current when the response arrives; clearing is left to the callers.
				data = jData.getJSONArray("DATA");
				show_list(null);
			} catch (Exception e) {
				e.printStackTrace();
				alert(this, e.getMessage(), false);
			}
		} else if ("CF_SET_INVITE_RECORD".equals(api)) {
			AlertDialog.Builder alert;
			try {
				// FLG "1" shows MSG with a confirm button that opens fhp033 for the same C_AC_SEQ
				// and closes this screen; any other FLG only shows MSG.
				if ("1".equals(jData.getString("FLG"))) {
					alert = new AlertDialog.Builder(this);
					alert.setMessage(jData.getString("MSG"))
							.setPositiveButton(
									getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											
											Bundle bd = new Bundle();
											bd.putString("C_AC_SEQ", C_AC_SEQ);
											Log.d("fhp038","C_AC_SEQ "+C_AC_SEQ);
											Intent it = new Intent();
											it.putExtras(bd);
											it.setClass(fhp038.this,
													fhp033.class); 
											it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(it);
											finish();
										}
									}).show();

				} else {
					alert(this, jData.getString("MSG"), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alert(this, e.getMessage(), false);
			}
		}
	}

	public void show_list(String cond) {
		try {
			String SER_TYPE = map.get("SER_TYPE"); // "F"=>friend/"O"=>other
			List<CheckBox> selecteds_clone = new ArrayList<CheckBox>();
			
			// An empty page moves the counter back by one, so the next swipe asks for the same
			// page again. For example, page 3 comes back empty, the counter returns to 2, and the
			// next moreData requests 3.
			if (data.length() == 0) {
				pageMap.put(SER_TYPE, pageMap.get(SER_TYPE) - 1);
				if(tableLayout.getChildCount() == 0)
					select_all.setVisibility(View.GONE);
			} else {
				// Existing checkboxes are set aside and check_list is emptied before select_all is
				// unticked, so its listener unticks no rows; they are restored after the loop.
				selecteds_clone = new ArrayList<CheckBox>(check_list);
				check_list.clear();
				select_all.setVisibility(View.VISIBLE);
				select_all.setChecked(false);
			}

			for (int i = 0; i < data.length(); i++) {
				JSONObject record = (JSONObject) data.get(i);
				final String USER_NICK_NM = record.getString("USER_NICK_NM");
				final String mUSER_ID = record.getString("USER_ID");
				final String USER_PIC_PATH = record.getString("USER_PIC_PATH");
				final String ASS_FLG = record.getString("ASS_FLG");

				final View v = LayoutInflater.from(this).inflate(
						R.layout.fhp038_row, null);
				v.setTag(mUSER_ID);

				final CheckBox selected = (CheckBox) v
						.findViewById(R.id.selected);
				final TextView friend_name = (TextView) v
						.findViewById(R.id.friend_name);
				final ImageView pic = (ImageView) v
						.findViewById(R.id.friend_pic);
				final Switch ass_flg = (Switch) v.findViewById(R.id.ASS_FLG);

				// A row starts ticked if the server flag is "Y" or the user is already selected.
				// The listener is attached afterwards, so this initial state adds no mugshot.
				selected.setChecked("Y".equals(ASS_FLG)||checkedUsers.containsKey(mUSER_ID));
				selected
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								// Ticking creates a mugshot, records the user with the current
								// switch state, and links views through tags: the mugshot holds
								// the checkbox, the checkbox holds the mugshot, the nickname holds
								// the id, and the delete icon holds the Switch.
								if (buttonView.isChecked()) {
									final View mugshot = LayoutInflater
											.from(fhp038.this).inflate(
													R.layout.mugshot, null);
									mugshot.setTag(selected);

									final ImageView pic = (ImageView) mugshot
											.findViewById(R.id.friend_pic);
									final TextView name = (TextView) mugshot
											.findViewById(R.id.nickname);
									final ImageView del = (ImageView) mugshot
											.findViewById(R.id.remove_self);
									del.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Removes the mugshot, then unticks the row; the row
											// listener also runs and finishes the cleanup.
											select_list.removeView(mugshot);
											selected.setChecked(false);
											checkedUsers.remove(mUSER_ID);
											select_count.setText(""+ select_list.getChildCount());
											uncheckUser("del click");
										}
									});
									name.setText(USER_NICK_NM);
									Log.e("fhp038", "add " + name.getText().toString());
									BitmapDownloaderTask task = new BitmapDownloaderTask(pic);
									task.execute(USER_PIC_PATH);
									select_list.addView(mugshot);
									checkedUsers.put(mUSER_ID, ass_flg.isChecked());
									select_count.setText(""+ select_list.getChildCount());

									name.setTag(mUSER_ID);
									pic.setTag(USER_PIC_PATH);
									del.setTag(ass_flg);
									selected.setTag(mugshot);
									
								} else {
									View tmp = (View) selected.getTag();
									// The tag is null when this checkbox never went through the
									// ticking branch, for example on a rebuilt row that started
									// ticked because the user was in checkedUsers. In that case
									// the surviving mugshot is found by its nickname id.
									if(tmp == null){
										int n = select_list.getChildCount();
										for(int i=0;i<n;i++){
											View mugshot = select_list.getChildAt(i);
											TextView name = (TextView) mugshot.findViewById(R.id.nickname);
											String userid = name.getTag().toString();
											if(mUSER_ID.equals(userid)){
												select_list.removeView(mugshot);
												break;
											}
										}
									}else{
										select_list.removeView(tmp);
									}
									checkedUsers.remove(mUSER_ID);
									Log.e("fhp038", "uncheck "+mUSER_ID+" : null? "+ (tmp == null));
									select_count.setText("" + select_list.getChildCount());
									// isChecked is false here, so the row's switch is reset
									// together with the row.
									ass_flg.setChecked(isChecked);
									// Unticks select_all without cascading to other rows.
									selectAll();
								}

							}

						});
				check_list.add(selected);

				friend_name.setText(USER_NICK_NM);
				friend_name.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent();
						it.putExtra("W_ser_user_id", mUSER_ID);
						it.setClass(fhp038.this, fhp012.class);
						startActivityForResult(it, 0);
					}
				});
				pic.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent();
						it.putExtra("W_ser_user_id", mUSER_ID);
						it.setClass(fhp038.this, fhp012.class);
						startActivityForResult(it, 0);
					}
				});
				// A selected user keeps the switch state stored in checkedUsers; otherwise the
				// server's ASS_FLG decides.
				if(checkedUsers.containsKey(mUSER_ID))
					ass_flg.setChecked(checkedUsers.get(mUSER_ID));
				else
					ass_flg.setChecked("Y".equals(ASS_FLG));
				
				ass_flg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Turning the switch on also ticks the row. Its state is copied only for
						// users who are already selected.
						if(isChecked) selected.setChecked(isChecked);
						if(checkedUsers.containsKey(mUSER_ID)) checkedUsers.put(mUSER_ID, isChecked);
					}
				});
				tableLayout.addView(v);

				// A 1-pixel separator follows every row, so tableLayout alternates row and line;
				// uncheckUser depends on that layout.
				View line = new View(this);
				line.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
				line.setBackgroundColor(Color.BLACK);
				tableLayout.addView(line);

				MainActivity.BitmapDownloaderTask task = new MainActivity.BitmapDownloaderTask(
						pic);
				task.execute(USER_PIC_PATH);
			}
			check_list.addAll(selecteds_clone);
			uncheckUser("show_list");
			
		} catch (Exception e) {
			e.printStackTrace();
			alert(fhp038.this, e.getMessage(), false);
		}
	}

	/**
	 * Unticks select_all while check_list is empty, so its listener changes no row, then restores
	 * the set.
	 */
	private void selectAll() {
		List<CheckBox> selecteds_clone = new ArrayList<CheckBox>(check_list);
		check_list.clear();
		select_all.setChecked(false);
		check_list.addAll(selecteds_clone);
	}

	private void uncheckUser(String tag){
		Log.e("fhp038", "from "+tag);
		// Visits only the even children, which are the rows, and skips the separators. For
		// example, 3 rows give 6 children, n = 5, and i = 0, 2, 4. Each untick fires that row's
		// listener.
		int n = tableLayout.getChildCount()-1;
		for(int i=0;i<n;i+=2){
			String userid = tableLayout.getChildAt(i).getTag().toString();
			if(!checkedUsers.containsKey(userid)){
				CheckBox cbx = (CheckBox)tableLayout.getChildAt(i).findViewById(R.id.selected);
				cbx.setChecked(false);
			}
		}
	}
	
	private void removeUser(String userid){
		
	}
	
	/**
	 * Requests the next page for the current tab. For example, a counter of 2 with unchanged text
	 * sends PAGE_NUM 3. Changed text instead restarts at page 1 with an empty table.
	 */
	private void moreData() {
		String SER_TYPE = map.get("SER_TYPE");
		int page_num = pageMap.get(SER_TYPE);
		page_num++;

		// a changed search text restarts from the first page
		String keepSer = queryMap.get(SER_TYPE);
		CharSequence query = srv1.getQuery();
		StringBuilder sb = new StringBuilder(query.length());
		sb.append(query);
		String SER_STR = sb.toString();
		Log.e("fhp037", keepSer + " vs " + SER_STR);
		if (!SER_STR.equals(keepSer)) {
			queryMap.put(SER_TYPE, SER_STR);
			page_num = 1;
			tableLayout.removeAllViews();
			check_list.clear();
		}
		// put to request map
		map.put("SER_STR", SER_STR);
		map.put("PAGE_NUM", String.valueOf(page_num));
		pageMap.put(SER_TYPE, page_num);
		Log.e("fhp038", map.toString());
		new JsonApiTask("CF_GET_INVITE_LIST", map).execute();
	}

	/**
	 * Every touch goes to the gesture detector first; a recognized fling is consumed so child
	 * views never receive it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(ev))
				return true; // consume your own gesture.
		}

		return super.dispatchTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Moves only from the "F" tab to the "O" tab; prevTab does the reverse.
	 */
	private void nextTab() {
		String SER_TYPE = map.get("SER_TYPE");
		if ("F".equals(SER_TYPE))
			mActionBar.selectTab(other);
	}

	private void prevTab() {
		String SER_TYPE = map.get("SER_TYPE");
		if ("O".equals(SER_TYPE))
			mActionBar.selectTab(friend);
	}

	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling counts as vertical when it moved farther in y than in x.
			if (Math.abs(e1.getY() - e2.getY()) - Math.abs(e1.getX() - e2.getX()) > 0) {
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					// swipe up
					int diff = tableLayout.getBottom()
							- (scrollview.getHeight() + scrollview.getScrollY());

					// more data
					if (diff == 0
							|| (diff < 0 && e2.getY() > tableLayout.getHeight() * 0.7)) {
						moreData();
					}
				} else
					return false;

			} else {
				// A right-to-left fling past 120 pixels at more than 200 pixels per second moves
				// to the next tab; the opposite direction moves back.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.e("fhp040", "NEXT");
					nextTab(); // swipe from right -> left
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.e("fhp040", "PREV");
					prevTab(); // swipe from left -> right
				} else
					return false;
			}
			return true;
		}
	}
}
