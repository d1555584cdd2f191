/*
 * Loads one activity record into an editable form and saves changes back to the server. onCreate
 * requests the detail by the C_AC_SEQ extra, and handleJson passes the CF_GET_ACTION_DETAIL reply
 * to show_list, which fills the fields, builds the attached-file rows and wires the click
 * handlers. Child screens for sport kind, place and file upload report back through
 * onActivityResult. That method updates shared fields such as sports_kind and C_AC_PLACE, which
 * then take priority over the server values. The upload menu item validates the form and sends it
 * as CF_SET_ACTION_RECORD, and the notice item sends CF_ACTION_AGAIN_ANNOUNCE. Each file row's
 * delete button stores its row in current_extra so the CF_SET_FILE_DATA reply can remove it.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on JsonApiTask, handleJson, alert, check_network and isConnect from the MainActivity
 * base; every API reply arrives in handleJson keyed by the API name passed to JsonApiTask.
 */
public class fhp039 extends MainActivity{
	/* UI Reference */
	private ProgressDialog myDialog = null;
	
	private EditText fhp039_locate_text;

	private TableLayout tableLayout;
	
	private ImageView sport_catagrory;

	private EditText AC_THEME_text;
	private EditText AC_DATE_text_date;
	private EditText AC_DATE_text_time;
	private EditText AC_LIMIT_NUM_text;

	private EditText AC_CONTENT_text;

	private String C_AC_SEQ;
	private EditText AC_PLACE_text;

	private EditText SPORT_KIND_text;
	
	
	/**
	 * A single space means no place has come back from the locate screen yet, so show_list falls
	 * back to the server's AC_PLACE.
	 */
	private String C_AC_PLACE = " ";
	
	/**
	 * Row whose delete request was sent last; handleJson removes its view when CF_SET_FILE_DATA
	 * reports FLG "1".
	 */
	private fhp039_extra_file current_extra ;
	
	private String AC_THEME;

	/**
	 * Stays empty until set, so show_list takes the sport icon and kind from the server only when
	 * the picker has not returned a choice; the value is also sent as SPORT_KIND on save.
	 */
	private String sports_kind = "";
	private String sports_kind_nm = "";

	private String sports_logo;
	private String sports_base_calor;
	/**
	 * Shared by both pickers and starting at the device's current time; each pick sets only its
	 * own fields, so a date pick keeps the chosen time and the reverse.
	 */
	private Calendar m_Calendar = Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp039);
		
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp039_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		
		tableLayout = (TableLayout)findViewById(R.id.listView);
		
		sport_catagrory = (ImageView)findViewById(R.id.fhp039_sport_catagrory_image);
		
		// The launching intent must carry C_AC_SEQ; it keys the detail request here and every
		// later save, delete and announce request.
		C_AC_SEQ = this.getIntent().getExtras().getString("C_AC_SEQ");
		

       	// 呼叫 API
        Map<String, String> map = new HashMap<String, String>();
        map.put("C_AC_SEQ", C_AC_SEQ);
        // The form stays empty until this reply reaches handleJson, which hands it to show_list.
        new JsonApiTask("CF_GET_ACTION_DETAIL", map).execute();
        
    }
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Positions match inputChecks in onOptionsItemSelected: 0 theme, 1 date and time, 2 place.
	 * Index 1 warns on a past time rather than on an empty field.
	 */
	private int inputWarnings[] = {
			R.string.fhp039_no_ac_theme, R.string.fhp039_no_ac_date, R.string.fhp039_no_ac_place,
	};
	/**
	 * Reads AC_DATA, JOIN_DATA and FILE_DATA from the reply. Any missing key or malformed value
	 * throws into the final catch, which shows the message and leaves the form partly filled.
	 */
	private void show_list(JSONObject json)
	{
		try{
			 
        	 /*資料 JObject*/
    		JSONObject AC_DATA_record = (JSONObject)json.get("AC_DATA");
    		AC_THEME = AC_DATA_record.getString("AC_THEME");
    		String SPORT_KIND = (AC_DATA_record.getString("SPORT_KIND"));
    		String SPORT_KIND_NM = (AC_DATA_record.getString("SPORT_KIND_NM"));
    		String SPORT_PIC = AC_DATA_record.getString("SPORT_PIC");
    		
    		String AC_LIMIT_NUM = (AC_DATA_record.getString("AC_LIMIT_NUM"));
    		
    		String USER_ID = AC_DATA_record.getString("USER_ID");
    		
    		String USER_NICK_NM = AC_DATA_record.getString("USER_NICK_NM");
    		String AC_DATE = AC_DATA_record.getString("AC_DATE");
    		// The date is split at the space, then the time at the colons. For example "yyyy-MM-dd
    		// 08:30:00" gives the date part plus "08" and "30", shown as 08:30. A value without a
    		// space throws and ends up in the catch.
    		String array[] = AC_DATE.split(" ");
    		String array1[] = array[1].split(":");
    		String AC_PLACE = AC_DATA_record.getString("AC_PLACE");
    		String AC_CONTENT = AC_DATA_record.getString("AC_CONTENT");
    		
    		String ASS_FLG = AC_DATA_record.getString("ASS_FLG");
    		String JOIN_REPLY = AC_DATA_record.getString("JOIN_REPLY");
    		String CARRY_NUM = AC_DATA_record.getString("CARRY_NUM");
    		int AC_FOR = AC_DATA_record.getInt("AC_FOR");
    		String CANCEL_FLG = AC_DATA_record.getString("CANCEL_FLG");
    		
    		AC_THEME_text = (EditText) findViewById(R.id.fhp039_Pulling_group_theme_edittext);
    		AC_THEME_text.setText(AC_THEME);
    		
    		AC_DATE_text_date = (EditText) findViewById(R.id.fhp039_Activity_date_editText1);
    		AC_DATE_text_date.setText(array[0]);
    		
    		AC_DATE_text_time = (EditText) findViewById(R.id.fhp039_Activity_date_editText2);
    		AC_DATE_text_time.setText(array1[0] + ":" + array1[1]);
    		
    		// Writes the picked time as 24-hour HH:mm, the form the save step parses, although the
    		// dialog below opens in 12-hour mode.
    		TimePickerDialog.OnTimeSetListener myTimeSetListener = 
    				new TimePickerDialog.OnTimeSetListener() {
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					m_Calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					m_Calendar.set(Calendar.MINUTE, minute); 
					String myFormat = "HH:mm";
					SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.TAIWAN);
					AC_DATE_text_time.setText(sdf.format(m_Calendar.getTime()));
    				}
    			};
    			
    		// The picker's month is zero-based like Calendar's, so it is set directly; output is
    		// yyyy-MM-dd, matching the server's date part.
    		DatePickerDialog.OnDateSetListener datepicker = new DatePickerDialog.OnDateSetListener() {
    				@Override
    				public void onDateSet(DatePicker view, int year, int monthOfYear,
    						int dayOfMonth) {
    					m_Calendar.set(Calendar.YEAR, year); 
    					m_Calendar.set(Calendar.MONTH, monthOfYear); 
    					m_Calendar.set(Calendar.DATE, dayOfMonth);
    	             	String myFormat = "yyyy-MM-dd";
    	             	SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.TAIWAN);
    	             	AC_DATE_text_date.setText(sdf.format(m_Calendar.getTime()));
    				}
    			};
    			
    		// Typing is blocked so the date changes only through the picker button, which keeps it
    		// in the format the save step parses.
    		AC_DATE_text_date.setFocusable(false);
    		AC_DATE_text_date.setClickable(false);
    		AC_DATE_text_date.setOnKeyListener(null);
    		AC_DATE_text_date.setOnDragListener(null);
             	
			ImageButton date_img = (ImageButton)findViewById(R.id.fhp039_Activity_date_imageview);
			date_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog opens at m_Calendar, which holds the device's current date until
					// a pick is made, not the loaded record's date.
					DatePickerDialog dialog = new DatePickerDialog(
							fhp039.this, datepicker,
    						m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar
    						.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				}
			});
			
    		AC_DATE_text_time.setFocusable(false);
    		AC_DATE_text_time.setClickable(false);
    		AC_DATE_text_time.setOnKeyListener(null);
    		AC_DATE_text_time.setOnDragListener(null);
			ImageButton date_img2 = (ImageButton)findViewById(R.id.fhp039_Activity_date_imageview2);
			date_img2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The final false opens the dialog in 12-hour mode.
					TimePickerDialog dialog_time = new TimePickerDialog(
        				fhp039.this, 
        				myTimeSetListener, 
        				m_Calendar.get(Calendar.HOUR_OF_DAY), 
        				m_Calendar.get(Calendar.MINUTE), false);
					dialog_time.show();
					
				}
			});
			
			// The server's sport name is shown only when no name has come back from the picker.
			if(sports_kind_nm.equals(""))
			((TextView)findViewById(R.id.fhp039_sport_catagrory_text)).setText(SPORT_KIND_NM);
			
			
			AC_LIMIT_NUM_text = (EditText) findViewById(R.id.fhp039_Limited_num_edittext);
			AC_LIMIT_NUM_text.setText(AC_LIMIT_NUM);

			if(sports_kind.equals("")){
				Log.d("fhp039", "SPORT_KIND "+SPORT_KIND);
				sports_kind = SPORT_KIND;
				// Common.sports maps a kind code to a drawable id. An unknown code longer than one
				// character gets the s00 image; a shorter one leaves the image as laid out.
				if(Common.sports.containsKey(sports_kind)){
					Log.d("fhp039", "1");
					sport_catagrory.setImageResource(Common.sports.get(sports_kind));
				}else{
					if(sports_kind != null && sports_kind.length()>1){
						Log.d("fhp039", "2");
						sport_catagrory.setImageResource(R.drawable.s00);
					}
				}
			}
		
			ImageButton sport_catagrory_select = (ImageButton) findViewById(R.id.fhp039_sport_type_click);
			sport_catagrory_select.setOnClickListener( new View.OnClickListener() {
				public void onClick (View v) {
					Bundle bundle = new Bundle();
					// Starts the picker with an empty kind and request code 0.
					bundle.putString("sports_kind", "");
					Intent intent = new Intent();
					intent.setClass(fhp039.this,fhp004_1.class);
					intent.putExtras(bundle);
					startActivityForResult(intent,0);
				}
			});

			fhp039_locate_text = (EditText) findViewById(R.id.fhp039_locate_text);
			// A place returned from the locate screen takes priority over the server's place.
			if(!C_AC_PLACE.equals(" "))
			{
				fhp039_locate_text.setText(C_AC_PLACE);	
			}
			else
			{
				fhp039_locate_text.setText(AC_PLACE);	
			}
			
			ImageView locate_image = (ImageView) findViewById(R.id.fhp039_locate_image);
			locate_image.setOnClickListener( new View.OnClickListener() {
					public void onClick (View v)
					{
						Intent intent = new Intent();
						intent.setClass(fhp039.this,fhp035.class);
						Bundle bundle = new Bundle();
						// The current text is passed so fhp035 starts from it; a non-empty
						// C_AC_PLACE returned with result code 1 replaces the text.
						bundle.putString("C_AC_PLACE", fhp039_locate_text.getText().toString());
						bundle.putString("from", "fhp039");
						intent.putExtras(bundle);
						startActivityForResult(intent,1);
					}}
				);
			
			AC_CONTENT_text = (EditText) findViewById(R.id.fhp039_detail_editext);
			AC_CONTENT_text.setText(AC_CONTENT);

			// Order matters: positions 0, 1 and 2 stand for AC_FOR 1, 2 and 3 below.
			String[] ITEMS = {getString(R.string.fhp039_all), getString(R.string.fhp039_friend), getString(R.string.fhp039_invite),} ;
    		//宣告ArrayAdapter載入ITEMS內容
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(fhp039.this, 
					R.layout.spinner_item_layout,ITEMS);
			//設定顯示時的排版
			adapter.setDropDownViewResource(R.layout.spinner_item_layout);

			Spinner privatespinner = (Spinner) findViewById(R.id.fhp039_spinner);
			privatespinner.setAdapter(adapter);
			// Disabled and stripped of listeners so the audience setting is shown but cannot be
			// edited; AC_FOR is not among the fields the save sends.
			privatespinner.setEnabled(false);
			privatespinner.setClickable(false);
			privatespinner.setOnKeyListener(null);
			privatespinner.setOnDragListener(null);
			// AC_FOR 1, 2 and 3 select positions 0, 1 and 2; any other value leaves the spinner's
			// initial selection.
			if(AC_FOR == 1)
			{
				privatespinner.setSelection(0);
			}
			else if(AC_FOR ==2)
			{
				privatespinner.setSelection(1);
			}
			else if(AC_FOR ==3)
			{
				privatespinner.setSelection(2);
			}
			

			JSONObject JOIN_DATA_record = (JSONObject)json.get("JOIN_DATA");
    		int JOIN_CNT= JOIN_DATA_record.getInt("JOIN_CNT");
    		String JOIN_TOTAL_CNT= JOIN_DATA_record.getString("JOIN_TOTAL_CNT");
    		int NOT_JOIN_CNT= JOIN_DATA_record.getInt("NOT_JOIN_CNT");
    		String TOTAL_CNT= JOIN_DATA_record.getString("TOTAL_CNT");
    		RelativeLayout invite_relative = (RelativeLayout)findViewById(R.id.invite_relative);
			// Opens fhp037 with the record key, theme and AC_FOR, without expecting a result.
			invite_relative.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("from", "fhp039");
					bundle.putString("C_AC_SEQ", C_AC_SEQ);
					bundle.putString("C_AC_THEME", AC_THEME);
					bundle.putInt("C_AC_FOR", AC_FOR);
					Intent intent = new Intent(fhp039.this, fhp037.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});	
			
			TextView invite_num = (TextView) findViewById(R.id.fhp039_invite_num);
			// Shows TOTAL_CNT minus one, so "5" displays 4; a non-numeric TOTAL_CNT throws
			// NumberFormatException into the catch.
			invite_num.setText(""+(Integer.parseInt(TOTAL_CNT)-1));
    		 JSONArray FILE_DATA_record = (JSONArray)json.get("FILE_DATA");
    		 
        		 // Each FILE_DATA entry gets its own inflated row and holder. Entries with an
        		 // empty FILE_NAME are skipped, so they are never shown and cannot be deleted
        		 // here.
        		 for(int j=0; j<FILE_DATA_record.length(); j++){
        			 // Declared final so the click handlers below capture this row's own holder.
        			 final fhp039_extra_file extra = new fhp039_extra_file();
            		 extra.listview_item = LayoutInflater.from(this).inflate(R.layout.fhp033_listview_item_layout, null);
        			 
            		 JSONObject record = (JSONObject)FILE_DATA_record.get(j);
            			 extra.FILE_SEQ = record.getString("FILE_SEQ");
            			 Log.d("fhp039", "FILE_SEQ "+extra.FILE_SEQ);
            			 extra.FILE_NAME = record.getString("FILE_NAME");
            			 // The link arrives URL-encoded and is decoded once, with the platform
            			 // default charset, before it is stored for opening.
            			 extra.FILE_LINK = URLDecoder.decode(record.getString("FILE_LINK"));
            			 
                		if(!"".equals(extra.FILE_NAME)){
                			TextView extra_content = (TextView) extra.listview_item.findViewById(R.id.extra_file_cotent);
                			extra_content.setText(Html.fromHtml("<font color=\"#FFFACD\"><b>"+extra.FILE_NAME+"</b></font>"));
                			extra_content.setMovementMethod(LinkMovementMethod.getInstance());  
                			extra_content.setOnClickListener(new View.OnClickListener(){
        	            		@Override
        	            		public void onClick(View view){
        	            			Log.e("fhp039","link="+extra.FILE_LINK);
        	            			// Any failure to start a viewer, such as no app handling the
        	            			// URI, is caught and reported with the no-link message.
        	            			Uri web = Uri.parse(extra.FILE_LINK);
        	            			Intent i = new Intent(Intent.ACTION_VIEW, web);
        	            			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	            			try{
        	                 			startActivity(i);	
        	            				}catch(Throwable e){
        	            					e.printStackTrace();
        	            					alert(fhp039.this, getString(R.string.fhp039_no_link),false);
        	            				}
        	            			}
        	            		});
                			ImageButton dele_imageview = (ImageButton) extra.listview_item.findViewById(R.id.extra_file_delete);
                			dele_imageview.setVisibility(View.VISIBLE);
                			dele_imageview.setOnClickListener(new View.OnClickListener() {
                				public void onClick(View v){
                					
                					if(isConnect){
                		        		// 呼叫 API
                		            	Map<String, String> map = new HashMap<String, String>();
                		        		// TYPE DEL with this FILE_SEQ and AC_SEQ asks for this
                		        		// file's deletion; FILES and USER_ID are sent empty.
                		        		map.put("FILES", "");
                		            	map.put("FILE_SEQ", extra.FILE_SEQ);
                		            	map.put("AC_SEQ" ,C_AC_SEQ);
                		            	map.put("TYPE", "DEL");
                		            	map.put("USER_ID",  "");
                		            	
                		            	// Set before the request so that handleJson knows which
                		            	// row's view to remove on success.
                		            	current_extra = extra;
                		            	Log.e("fhp039","delete me");
                		        		new JsonApiTask("CF_SET_FILE_DATA", map).execute();
                					}else{
                						alert(fhp039.this, getResources().getString(R.string.unconnected), false);
                					}
                				}
                			});

                			tableLayout.addView(extra.listview_item);
                		}
                	}
            	
    		 
    		// Adds a file through fhp036 with request code 2; onActivityResult's branch for result
    		// code 2 reads name, link and file_seq and appends a row.
    		ImageView imageview = (ImageView) findViewById(R.id.fhp039_extra_file_imageView);
			imageview.setOnClickListener( new View.OnClickListener() {
				public void onClick (View v) {
					Bundle bundle = new Bundle();
					bundle.putString("C_AC_SEQ", C_AC_SEQ);
					bundle.putString("C_AC_THEME", AC_THEME);
					bundle.putInt("C_AC_FOR", AC_FOR);
					bundle.putString("from", "fhp039");
					Intent intent = new Intent(fhp039.this, fhp036.class);
					intent.putExtras(bundle);
					// CLEAR_TOP finishes any activities above an existing fhp036 in the task
					// before this intent is delivered.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent,2);
				}
			});
			
		}		
		catch(Exception e){
			e.printStackTrace();
			alert(fhp039.this, e.getMessage(),false);
		}
	
	}	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code sent back by the child screen: RESULT_OK carries a sport
		// choice, 1 a place and 2 an uploaded file.
		switch(resultCode){
		case RESULT_OK:{
			Bundle bundle = data.getExtras();
			sports_kind = bundle.getString("sports_kind");
			sports_kind_nm = bundle.getString("sports_kind_nm");
			sports_logo = bundle.getString("sports_kind_pic");
			sports_base_calor = bundle.getString("sports_base_calor");
			
			Log.d(TAG,""+sports_kind);
			Log.d(TAG,""+sports_kind_nm);
			Log.d(TAG,""+sports_logo);
			Log.d(TAG,""+sports_base_calor);
			Log.d(TAG,""+sport_catagrory);
			// sports_kind_pic carries a drawable resource id as a decimal string, which is parsed
			// to set the icon.
			sport_catagrory.setImageResource(Integer.parseInt(sports_logo));
			
			((TextView)findViewById(R.id.fhp039_sport_catagrory_text)).setText(sports_kind_nm);
			break;
		}
		case 1: //定位地點
		{
			Bundle bundle = data.getExtras();
			// A missing or empty place is ignored, so the earlier text and C_AC_PLACE stay as they
			// were.
			if((bundle.getString("C_AC_PLACE")!=null)&&(!bundle.getString("C_AC_PLACE").equals("")))
			{
				C_AC_PLACE = bundle.getString("C_AC_PLACE");	
				Log.d("fhp039", " "+C_AC_PLACE);
				fhp039_locate_text.setText(C_AC_PLACE);
			}
		break;
		}
		case 2:{
			// Builds the same row as show_list does from the upload result, but the link is used
			// as given, without URL decoding.
			final fhp039_extra_file extra = new fhp039_extra_file();
			Bundle bundle = data.getExtras();
			extra.FILE_NAME = bundle.getString("name");
			extra.FILE_LINK = bundle.getString("link");
			extra.FILE_SEQ = bundle.getString("file_seq");
			Log.d(TAG,"extra.FILE_NAME"+extra.FILE_NAME);
			Log.d(TAG,"extra.FILE_LINK"+extra.FILE_LINK);
			Log.d(TAG,"extra.FILE_SEQ"+extra.FILE_SEQ);
			extra.listview_item = LayoutInflater.from(this).inflate(R.layout.fhp033_listview_item_layout, null);
			
			TextView extra_content = (TextView) extra.listview_item.findViewById(R.id.extra_file_cotent);
			extra_content.setText(Html.fromHtml("<font color=\"#FFFACD\"><b>"+extra.FILE_NAME+"</b></font>"));
			extra_content.setMovementMethod(LinkMovementMethod.getInstance());  
			extra_content.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View view){
        			Uri web = Uri.parse(extra.FILE_LINK);
        			Intent i = new Intent(Intent.ACTION_VIEW, web);
        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			try{
             			startActivity(i);	
    				}catch(Throwable e){
    					e.printStackTrace();
    					alert(fhp039.this, getString(R.string.fhp039_no_link),false);
    				}
        			}
        		});
			extra_content.setVisibility(View.VISIBLE);
			ImageButton dele_imageview = (ImageButton) extra.listview_item.findViewById(R.id.extra_file_delete);
			dele_imageview.setVisibility(View.VISIBLE);
			dele_imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					// Refreshes the network state before deciding whether to send the delete.
					isConnect = check_network();
					if(isConnect) {
		        		// 呼叫 API
		            	Map<String, String> map = new HashMap<String, String>();
		        		map.put("FILES", "");
		            	map.put("FILE_SEQ", extra.FILE_SEQ);
		            	map.put("AC_SEQ" ,C_AC_SEQ);
		            	map.put("TYPE", "DEL");
		            	map.put("USER_ID",  "");
		            	
		            	current_extra = extra;
		            	Log.e("fhp039","delete me");
		        		new JsonApiTask("CF_SET_FILE_DATA", map).execute();
					}else{
						alert(fhp039.this, getResources().getString(R.string.unconnected), false);
					}
				}
			});
			
			// New rows are appended after those loaded by show_list.
			tableLayout.addView(extra.listview_item);

		break;
		}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		super.onCreateOptionsMenu(menu);

		// Both menu resources are inflated into one menu; the upload and notice items are handled
		// in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.notice, menu);
		getMenuInflater().inflate(R.menu.record_upload031, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Becomes false when validation or connectivity blocks the action; other items take the
    	// base class's answer.
    	boolean ret = true;

    	isConnect = check_network();
    	
	    switch(item.getItemId()){
	    	case R.id.record_upload_to_server:{
			    // Positions pair with inputWarnings. The date field at index 1 is never checked
			    // for emptiness, because that index runs the past-time check instead.
			    final View[] inputChecks = {
			    		AC_THEME_text, AC_DATE_text_date, fhp039_locate_text,
				};
	    		
			    isConnect = check_network();
				if(isConnect) {
	    			StringBuffer sb_msg = new StringBuffer();
	    			for (int i = 0; i < inputWarnings.length; i++) {
		               // The joined date and time are parsed as yyyy-MM-dd HH:mm. A time before
		               // now adds the warning; a parse failure is only logged and adds nothing.
		               // For example, 08:30 on today's date checked at 09:00 adds a warning.
		               if( i  == 1){
		            	   SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		            	   try {
		            		    Log.e("fhp039",AC_DATE_text_date.getText().toString()+ " " +AC_DATE_text_time.getText().toString());
		            	        Date ac_date = format.parse(AC_DATE_text_date.getText().toString()+ " " +AC_DATE_text_time.getText().toString());
		            	        Date now_time = Calendar.getInstance().getTime();
		            	        Log.e("fhp039","Now:"+ now_time.toString());
		            	        Log.e("fhp039","AC:"+ ac_date.toString());
	            	        	//活動時間早於現在時間，秀出警告
		            	        if(ac_date.before(now_time)){
		            	        	sb_msg.append(getString(inputWarnings[i]) + "\n");
		            	        }
		            	    } catch (Exception e) {
		            	        e.printStackTrace();
		            	    }
		               }else{
		            	   // EditText is tested first; since EditText extends TextView, the
		            	   // TextView branch only covers plain labels.
		            	   if(inputChecks[i] instanceof EditText){
				               if ( "".equals(((EditText)inputChecks[i]).getText().toString()) ) {
				            	   sb_msg.append(getString(inputWarnings[i]) + "\n");
				               }
		            	   }else if(inputChecks[i] instanceof TextView){
		            		   if ( "".equals(((TextView)inputChecks[i]).getText().toString()) ) {
		            			   sb_msg.append(getString(inputWarnings[i]) + "\n");
		            		   }
		            	   }
		               }
		            }

	    			// Any collected warning blocks the save and shows every warning at once, one
	    			// per line.
	    			if(!"".equals(sb_msg.toString())){
	    				alert(fhp039.this, sb_msg.toString(), false);
	    				ret = false;
	    			}else{
						// Same date-space-time shape that the validation parsed, without seconds.
						String date = AC_DATE_text_date.getText().toString() + " " + AC_DATE_text_time.getText().toString();
		            	// 呼叫 API
		            	Map<String, String> map = new HashMap<String, String>();
		            	// The edited fields go into a JSON object whose string form is sent as the
		            	// ACTION parameter; sports_kind holds the server kind unless the picker
		            	// replaced it.
		            	JSONObject map1 = new JSONObject();
		            	try{
		            		map1.put("AC_SEQ", C_AC_SEQ);
		                	map1.put("AC_THEME", AC_THEME_text.getText().toString());
		                	map1.put("AC_DATE", date);
		                	map1.put("SPORT_KIND", sports_kind);
		                	map1.put("AC_PLACE", fhp039_locate_text.getText().toString());
		                	map1.put("AC_CONTENT", AC_CONTENT_text.getText().toString());
		                	map1.put("AC_LIMIT_NUM", AC_LIMIT_NUM_text.getText().toString());
		            	} catch(JSONException e){
		        			e.printStackTrace();
		        		}
		            	String NEWS = map1.toString();
		            	map.put("SET_TYPE", "UPD");
		            	map.put("ACTION", NEWS);
		        		map.put("FILES", "");
		        		// The user id comes from the shared Singleton rather than from the loaded
		        		// record's USER_ID.
		        		map.put("USER_ID", Singleton.getSharedInstance().getg_user_id());
		            	
		    			Log.e("fhp039", "fhp039_data: " + map.toString());
		        		
		        		new JsonApiTask("CF_SET_ACTION_RECORD", map).execute();
	    			}
				}else{
					alert(fhp039.this, getResources().getString(R.string.unconnected), false);
					ret = false;
				}
	    				    		
	    	}break;
	    	case R.id.notice:{
		    	// Uses the isConnect value set by check_network at the top of this method.
		    	if (isConnect ) {
		    		// 開啟進度圈圈提示正在上傳
					// JsonApiTask takes it as its dialog and dismisses it however the request ends
					progressDialog = myDialog = ProgressDialog.show(fhp039.this, null, getString(R.string.wait));
		            	
		            // 呼叫 API
		            Map<String, String> map = new HashMap<String, String>();
		            
		            map.put("AC_SEQ", C_AC_SEQ);
		        	map.put("SET_TYPE", "UPD");
		        		
		        	// On FLG "1", handleJson dismisses myDialog and closes this screen.
		        	new JsonApiTask("CF_ACTION_AGAIN_ANNOUNCE", map).execute();
		        	
		    	} else{
					alert(fhp039.this, getResources().getString(R.string.unconnected), false);
					ret = false;
		    	}	    		
	    	}break;
	    	
	    	default:
    	  	// Any other item is passed to the base class handler.
    	  	ret = super.onOptionsItemSelected(item);
	    }
	    
	    return ret;
	}
	
	@Override
	protected void handleJson(String api, JSONObject json) {
		if ("CF_SET_ACTION_RECORD".equals(api)) { 
			try {
				// The save reply's MSG is shown whatever its FLG value.
				alert(fhp039.this, json.getString("MSG"), false);
			} catch (JSONException e) {
				e.printStackTrace();
				alert(fhp039.this, e.getMessage(),false);
			}
		} 
		else if ("CF_GET_ACTION_DETAIL".equals(api)) 
		{
			show_list(json);
		}
		else if ("CF_SET_FILE_DATA".equals(api)){
			try {
				// FLG "1" removes the row stored in current_extra; any other value leaves the row
				// and shows the server's MSG.
				if(json.getString("FLG").equals("1")) {
					tableLayout.removeView(current_extra.listview_item);
				} else {
					alert(fhp039.this, json.getString("MSG"), false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				alert(fhp039.this, e.getMessage(),false);
			}
		}
		else if ("CF_ACTION_AGAIN_ANNOUNCE".equals(api)) { 
			try {
				if(json.getString("FLG").equals("1")) {
					// On success the dialog is dismissed and the screen finishes; otherwise MSG is
					// shown and the screen stays open.
					myDialog.dismiss();
					finish();
				} else {
					alert(fhp039.this, json.getString("MSG"), false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				alert(fhp039.this, e.getMessage(),false);
			}
		}
	}
}
