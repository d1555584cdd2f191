/*
 * Builds and submits a form for creating a group sports activity: theme, date and time,
 * participant limit, audience, sport kind, place, details and attached file links. Three of the
 * inputs come from other screens. Tapping the sport, place and file controls starts fhp004_1,
 * fhp035 and fhp036, and onActivityResult routes each reply by its result code into fields, views
 * or new table rows. The upload menu item validates the inputs and packs them into a map for the
 * CF_SET_ACTION_RECORD call. handleJson then reads the reply and opens fhp038 or fhp037, depending
 * on the audience value.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp034 extends MainActivity {
	/**
	 * The sport fields are filled only from the RESULT_OK reply of the sport picker; sports_kind
	 * is sent as SPORT_KIND on upload, and C_AC_PLACE mirrors the place text returned with result
	 * code 1.
	 */
	private String sports_kind = "", sports_kind_nm = "", sports_logo,
			sports_base_calor, C_AC_PLACE = "";
	/**
	 * Audience code sent as AC_FOR. The spinner listener sets it to position plus one, so "1", "2"
	 * or "3" for the all, friend and invite entries; handleJson treats "3" as the invite case.
	 */
	private String value = "1";
	private EditText locate_tex, AC_DATE_text_date, AC_DATE_text_time,
			AC_CONTENT_text, AC_THEME_text, AC_LIMIT_NUM_text;
	private TableLayout tableLayout;

	/**
	 * Shared by both pickers: the date listener changes only year, month and day, and the time
	 * listener only hour and minute, so each dialog opens at the last picked value, or at the
	 * current moment if nothing was picked.
	 */
	private Calendar m_Calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp034);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp034_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		initial();
		Log.d("fhp034", "oncreat");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("fhp034", "onstart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("fhp034", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("fhp034", "onPause");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d("fhp034", "onDestroy");
	}

	private ImageView sport_catagrory;
	private TextView AC_SPORT_text;

	private void initial() {
		tableLayout = (TableLayout) findViewById(R.id.fhp034_listView);
		// tableLayout only ever holds the attached-file rows added in onActivityResult, and the
		// upload loop reads every child's tag, so it is cleared here before any row exists.
		tableLayout.removeAllViews();
		//navigation_bar_height
		int bottomHeight = 0;
		// The table gets a bottom margin equal to the system navigation_bar_height dimension only
		// on screens isPhone accepts; getIdentifier returns 0 when the dimension is absent, so the
		// margin then stays 0.
		if (isPhone()) {
			Resources resources = this.getResources();
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				bottomHeight = resources.getDimensionPixelSize(resourceId);
			}
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		lp.setMargins(0, 0, 0, bottomHeight);
		tableLayout.setLayoutParams(lp);
		
		AC_THEME_text = (EditText) findViewById(R.id.fhp034_Pulling_group_theme_edittext);
		AC_DATE_text_date = (EditText) findViewById(R.id.fhp034_Activity_date_editText1);
		AC_DATE_text_time = (EditText) findViewById(R.id.fhp034_Activity_date_editText2);
		AC_LIMIT_NUM_text = (EditText) findViewById(R.id.fhp034_Limited_num_edittext);
		
		// 挑選時間
		TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// 設定日曆時間
				m_Calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				m_Calendar.set(Calendar.MINUTE, minute);

				// Stored as 24-hour text, e.g. 9:05 PM becomes "21:05", even though the dialog is
				// shown in 12-hour mode; the upload parser expects this form.
				String myFormat = "HH:mm";
				SimpleDateFormat sdf = new SimpleDateFormat(myFormat,
						Locale.TAIWAN);
				// 編輯文字方塊的內容
				AC_DATE_text_time.setText(sdf.format(m_Calendar.getTime()));

			}
		};
		// 選日期
		DatePickerDialog.OnDateSetListener datepicker = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// 設定日曆時間
				m_Calendar.set(Calendar.YEAR, year);
				m_Calendar.set(Calendar.MONTH, monthOfYear);
				m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				// DatePicker months and Calendar.MONTH are both zero-based, so monthOfYear is
				// stored unchanged, and the MM pattern prints it one-based.
				String myFormat = "yyyy-MM-dd";
				SimpleDateFormat sdf = new SimpleDateFormat(myFormat,
						Locale.TAIWAN);
				// 編輯文字方塊的內容
				AC_DATE_text_date.setText(sdf.format(m_Calendar.getTime()));
			}
		};

		// The date and time boxes take no focus, keys or drags, so their text is set only by the
		// picker listeners, which keeps it in the formats the upload check parses.
		AC_DATE_text_date.setFocusable(false);
		AC_DATE_text_date.setClickable(false);
		AC_DATE_text_date.setOnKeyListener(null);
		AC_DATE_text_date.setOnDragListener(null);
		ImageButton date_img = (ImageButton) findViewById(R.id.fhp034_Activity_date_imageview);
		date_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(
						fhp034.this,
						datepicker,
						m_Calendar.get(Calendar.YEAR),
						m_Calendar.get(Calendar.MONTH),
						m_Calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});

		// 時間
		AC_DATE_text_time.setFocusable(false);
		AC_DATE_text_time.setClickable(false);
		AC_DATE_text_time.setOnKeyListener(null);
		AC_DATE_text_time.setOnDragListener(null);
		ImageButton date_img2 = (ImageButton) findViewById(R.id.fhp034_Activity_date_imageview2);
		date_img2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog dialog_time = new TimePickerDialog(
						fhp034.this,
						myTimeSetListener,
						m_Calendar.get(Calendar.HOUR_OF_DAY),// Calendar.HOUR for
																// 12 hours
						m_Calendar.get(Calendar.MINUTE), false);
				dialog_time.show();
			}
		});

		Spinner pulling_group_spinner = (Spinner) findViewById(R.id.fhp034_spinner);
		// Order matters: positions 0, 1 and 2 map to value "1", "2" and "3" in the listener below.
		String activity[] = new String[] {getString(R.string.fhp039_all),
				getString(R.string.fhp039_friend),
				getString(R.string.fhp039_invite)};

		ArrayAdapter<String> activityList = new ArrayAdapter<String>(this,
				R.layout.spinner_item_layout, activity);

		pulling_group_spinner.setAdapter(activityList);
		pulling_group_spinner.setSelection(1);
		pulling_group_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						Log.d("", "position = " + position);

						switch (position) {
						case 0:
							value = "1";
							Log.d("fhp034", "value " + value);
							break;

						case 1:
							value = "2";
							Log.d("fhp034", "value " + value);
							break;

						case 2:
							value = "3";
							Log.d("fhp034", "value " + value);
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		sport_catagrory = (ImageView) findViewById(R.id.fhp034_sport_catagrory_image);
		// Default icon and placeholder text until a sport is picked; upload validation detects an
		// unpicked sport by comparing the text with the fhp030_sport_kind placeholder.
		sport_catagrory.setImageResource(R.drawable.s00);

		AC_SPORT_text = (TextView) findViewById(R.id.fhp034_sport_catagrory_text);
		if (!sports_kind_nm.equals("")) {
			AC_SPORT_text.setText(sports_kind_nm);
		} else {
			AC_SPORT_text.setText(R.string.fhp030_sport_kind);
		}

		/** Location Zone */
		ImageView locate_image = (ImageView) findViewById(R.id.fhp034_locate_image);
		locate_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check result is kept in the inherited isConnect flag, which the
				// upload menu item also reads.
				isConnect = check_network();
				if (isConnect) {
					Intent intent = new Intent();
					intent.setClass(fhp034.this, fhp035.class);
					Bundle bundle = new Bundle();
					// Passes the current place text to fhp035 so it can start from it; the reply
					// comes back with result code 1.
					bundle.putString("C_AC_PLACE", locate_tex.getText()
							.toString());
					bundle.putString("from", "fhp034");
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				} else {
					alert(fhp034.this, getResources().getString(
							R.string.unconnected), false);
				}
			}
		});

		/** SportType set Zone */

		ImageButton sport_type = (ImageButton) findViewById(R.id.fhp034_sport_type_click);
		sport_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// An empty sports_kind is passed to the picker; its RESULT_OK reply is handled in
				// the first branch of onActivityResult.
				bundle.putString("sports_kind", "");
				Intent intent = new Intent();
				intent.setClass(fhp034.this, fhp004_1.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
		// Bound after the listeners above, which is enough because locate_tex is only read inside
		// click handlers that run later.
		locate_tex = (EditText) findViewById(R.id.fhp034_locate_text);
		AC_CONTENT_text = (EditText) findViewById(R.id.fhp034_detail_editext);

		ImageView imageview = (ImageView) findViewById(R.id.fhp034_extra_file_imageView);
		imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Request code 2 for fhp036; its reply is routed by result code 2 in
				// onActivityResult.
				Bundle bundle = new Bundle();
				bundle.putString("from", "fhp034");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(fhp034.this, fhp036.class);
				startActivityForResult(intent, 2);
			}
		});

	}
	
	/**
	 * Estimates the diagonal in inches from pixels and dpi. For example, 1080 px at 432 xdpi is
	 * 2.5 in and 1920 px at 384 ydpi is 5 in, so sqrt(6.25 + 25) ≈ 5.59, which is under 6 and
	 * counts as a phone.
	 */
	private boolean isPhone(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		//计算出宽度和高度
		float width = display.getWidth();
		float height = display.getHeight();
		// 以對角線長度求螢幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// widthPixels is an int and xdpi a float, so the division is done in floating point and
		// gives inches along that axis.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);

		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

		double screenInches = Math.sqrt(x + y);// 屏幕尺寸
		
		if (screenInches < 6) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Replies are told apart by result code rather than request code: RESULT_OK carries a
		// sport, 1 a place and 2 a file. Each branch reads data.getExtras(), so those replies must
		// carry an intent.
		switch (resultCode) {
		case RESULT_OK:
			Bundle bunde = data.getExtras();
			sports_kind = bunde.getString("sports_kind");
			sports_kind_nm = bunde.getString("sports_kind_nm");
			sports_logo = bunde.getString("sports_kind_pic");
			sports_base_calor = bunde.getString("sports_base_calor");
			Log.d(TAG, "" + sports_kind);
			Log.d(TAG, "" + sports_kind_nm);
			Log.d(TAG, "" + sports_logo);
			Log.d(TAG, "" + sports_base_calor);
			// sports_kind_pic holds a drawable resource id as decimal text; the icon is replaced
			// only when it is non-empty, otherwise the previous icon stays.
			if (sports_logo != null && !sports_logo.equals("")) {
				sport_catagrory.setImageResource(Integer.parseInt(sports_logo));
			}
			AC_SPORT_text.setText(sports_kind_nm);

			break;

		case 1:
			Bundle bundle1 = data.getExtras();
			if (!bundle1.getString("C_AC_PLACE").equals("")
					|| bundle1.getString("C_AC_PLACE") != null) {
				C_AC_PLACE = bundle1.getString("C_AC_PLACE");
				Log.d("fhp034", " " + C_AC_PLACE);
				locate_tex.setText(C_AC_PLACE);
			}
			break;
		// Each file reply becomes one removable row in tableLayout holding the file name, link and
		// sequence.
		case 2:

			fhp039_extra_file extra = new fhp039_extra_file();
			Bundle bundle2 = data.getExtras();
			extra.FILE_NAME = bundle2.getString("name");
			extra.FILE_LINK = bundle2.getString("link");
			extra.FILE_SEQ = bundle2.getString("file_seq");
			// Inflated without a parent so it can be added to tableLayout below.
			extra.listview_item = LayoutInflater.from(this).inflate(
					R.layout.fhp033_listview_item_layout, null);
			TextView extra_content = (TextView) extra.listview_item
					.findViewById(R.id.extra_file_cotent);
			extra_content.setText(Html
					.fromHtml("<font color=\"#FFFACD\"><b>" + extra.FILE_NAME
							+ "</b></font>"));
			extra_content.setMovementMethod(LinkMovementMethod.getInstance());
			// Tapping the name opens FILE_LINK in whatever app handles ACTION_VIEW; if starting it
			// throws, the no-link alert is shown instead.
			extra_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					Uri web = Uri.parse(extra.FILE_LINK);
					Intent i = new Intent(Intent.ACTION_VIEW, web);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(i);
					} catch (Throwable e) {
						e.printStackTrace();
						alert(fhp034.this, getString(R.string.fhp039_no_link), false);
					}
				}

			});
			extra_content.setVisibility(View.VISIBLE);

			ImageButton dele_imageview = (ImageButton) extra.listview_item
					.findViewById(R.id.extra_file_delete);
			dele_imageview.setVisibility(View.VISIBLE);
			// Removing the row also drops the file from the next upload, since the upload loop
			// reads only the rows still in the table.
			dele_imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tableLayout.removeView(extra.listview_item);
				}
			});
			// The upload loop casts each row's tag back to fhp039_extra_file to read FILE_NAME and
			// FILE_LINK, so every row added here needs this tag.
			extra.listview_item.setTag(extra);

			tableLayout.addView(extra.listview_item);

			break;

		}
	}

	/******************************************************************************
	 ** action bar menu key click
	 *******************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_upload031, menu);
		return true;
	}

	/**
	 * Parallel to inputChecks in onOptionsItemSelected: index 0 theme, 1 date, 2 sport, 3 place.
	 * Each failed check adds its message as one line of a single alert.
	 */
	private int[] inputWarnings = { R.string.fhp039_no_ac_theme,
			R.string.fhp039_no_ac_date, R.string.fhp039_no_ac_sport,
			R.string.fhp039_no_ac_place };

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.record_upload_to_server:
			// The views are listed in the same order as inputWarnings so that index i picks both
			// the view and its message.
			View[] inputChecks = { AC_THEME_text, AC_DATE_text_date,
					AC_SPORT_text, locate_tex };

			// 網路
			if (isConnect == false) {
				// Upload is refused when the last recorded network check failed.
				alert(fhp034.this, getResources().getString(
						R.string.unconnected), false);
			} else {
				Log.d("AC_SPORT_text", " " + AC_SPORT_text.getText().toString());
				// 判斷
				StringBuffer sb = new StringBuffer();
				for (int i = 0, n = inputWarnings.length; i < n; i++) {
					// Date and time are joined and parsed as "yyyy-MM-dd HH:mm". A parse failure,
					// such as an unpicked time, gives the date warning, and so does a moment
					// earlier than now.
					if (i == 1) {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						try {
							Log.e("fhp034", AC_DATE_text_date.getText()
									.toString()
									+ " " + AC_DATE_text_time.getText().toString());
							Date ac_date = format.parse(AC_DATE_text_date.getText()
									.toString()
									+ " "
									+ AC_DATE_text_time.getText().toString());
							Date now_date = Calendar.getInstance().getTime();
							if (ac_date.before(now_date)) {
								sb.append(getString(inputWarnings[i])).append(
										"\n");
							}
						} catch (Exception e) {
							e.printStackTrace();
							sb.append(getString(inputWarnings[i])).append("\n");
						}
					} else if (i == 2) {
						// The sport counts as missing while its text still equals the placeholder
						// set in initial().
						TextView sportText = (TextView) inputChecks[i];
						if (getString(R.string.fhp030_sport_kind).equals(
								sportText.getText().toString())) {
							sb.append(getString(inputWarnings[i])).append("\n");
						}
					} else if (inputChecks[i] instanceof EditText) {
						Log.e("fhp034", getString(inputWarnings[i])
								+ " @Edit: " + i);
						// Index 0 (theme) and index 3 (place) are EditTexts, so this is where both
						// are checked for being empty; EditText is tested before TextView because
						// it is a subclass of TextView.
						if ("".equals(((EditText) inputChecks[i]).getText()
								.toString())) {
							sb.append(getString(inputWarnings[i])).append("\n");
						}
					} else if (inputChecks[i] instanceof TextView) {
						// None of the views at indices 0 and 3 is a plain TextView, so this branch
						// does not apply to the current inputChecks.
						Log.e("fhp034", getString(inputWarnings[i])
								+ " @Text:" + i);
						if ("".equals(((TextView) inputChecks[i]).getText()
								.toString())) {
							sb.append(getString(inputWarnings[i])).append("\n");
						}
					}
				}
				// Any collected warning stops the upload; the menu handler then returns false and
				// nothing is sent.
				if (!"".equals(sb.toString())) {
					alert(fhp034.this, sb.toString(), false);
					return false;
				}

				/*AC_DATE */
				String date1 = AC_DATE_text_date.getText().toString() + " "
						+ AC_DATE_text_time.getText().toString();
				// JSON
				Map<String, String> map = new HashMap<String, String>();
				// Form fields go into one JSON object whose string form is sent under the ACTION
				// key.
				JSONObject map1 = new JSONObject();
				try {
					map1.put("AC_THEME", AC_THEME_text.getText().toString());
					map1.put("AC_DATE", date1);

					map1.put("SPORT_KIND", sports_kind);
					map1.put("AC_PLACE", locate_tex.getText().toString());
					map1.put("AC_CONTENT", AC_CONTENT_text.getText()
							.toString());
					// The audience code is sent as text, "1" to "3".
					map1.put("AC_FOR", value);
					map1.put("AC_LIMIT_NUM", AC_LIMIT_NUM_text.getText().toString());
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
				String NEWS = map1.toString();

				// file link
				JSONArray jsonArr = new JSONArray();
				// One JSON object is built per file row, reading name and link from the row's tag
				// and adding the inherited USER_ID; a JSON error aborts the whole upload with an
				// alert.
				for (int i = 0, n = tableLayout.getChildCount(); i < n; i++) {
					try {
						fhp039_extra_file extra = (fhp039_extra_file) tableLayout
								.getChildAt(i).getTag();
						JSONObject holder = new JSONObject();
						holder.put("FILE_NAME", extra.FILE_NAME);
						holder.put("FILE_LINK", extra.FILE_LINK);
						holder.put("USER_ID", USER_ID);

						jsonArr.put(holder);
					} catch (JSONException e) {
						e.printStackTrace();
						alert(fhp034.this, e.getMessage(), false);
						return false;
					}
				}
				map.put("SET_TYPE", "ADD");
				map.put("ACTION", NEWS);
				// FILES is sent as an empty string, not as an empty array, when no rows are
				// attached.
				if(jsonArr.length() > 0) {
					map.put("FILES", jsonArr.toString());
				} else {
					map.put("FILES", "");
				}

				// The request-level USER_ID comes from the Singleton, separate from the USER_ID
				// placed inside each file entry.
				map.put("USER_ID", Singleton.getSharedInstance()
						.getg_user_id());

				Log.e("fhp034", "fhp034_data: " + map.toString());

				// The reply arrives later in handleJson with this same api name.
				new JsonApiTask("CF_SET_ACTION_RECORD", map).execute(); // 進入HTTP
			}

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		if ("CF_SET_ACTION_RECORD".equals(api)) {
			try {
				// FLG "1" signals success; any other value shows the server's MSG text instead.
				if ("1".equals(json.getString("FLG"))) {
					//process
					if (value.equals("3")) {
						// Invite audience: fhp038 gets the new AC_SEQ and the theme so invitees
						// can be chosen next.
						Bundle bundle = new Bundle();
						bundle.putString("C_AC_SEQ", json.getString("AC_SEQ"));
						bundle.putString("C_AC_THEME", AC_THEME_text.getText()
								.toString());
						bundle.putString("from", "fhp034");
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(fhp034.this, fhp038.class);
						startActivityForResult(intent, 33);
						// The form closes once the next screen starts, so returning from it does
						// not reopen the submitted form.
						finish();
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("C_AC_SEQ", json.getString("AC_SEQ"));
						if (!AC_THEME_text.equals("")) {
							bundle.putString("C_AC_THEME", AC_THEME_text
									.getText().toString());
						}

						// Audience "1" or "2" reaches fhp037 as an int, e.g. "2" becomes 2.
						bundle.putInt("C_AC_FOR", Integer.parseInt(value));
						bundle.putString("from", "fhp034");
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(fhp034.this, fhp037.class);
						startActivityForResult(intent, 33);
						finish();
					}
				} else {
					alert(fhp034.this, json.getString("MSG"), false);
				}
			} catch (Exception e) {
				// A missing AC_SEQ, FLG or MSG key makes getString throw JSONException, which
				// lands here and is shown as an alert.
				e.printStackTrace();
				alert(fhp034.this, e.getMessage(), false);
			}
		}
	}
}
