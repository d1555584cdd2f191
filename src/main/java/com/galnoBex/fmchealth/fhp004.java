/*
 * A form for entering one exercise record by hand: date, start time, exercise kind, duration,
 * distance and steps. The kind is picked on the fhp004_1 screen, which is started for a result
 * with every current field in a bundle and hands the same values back, so onActivityResult can
 * refill the form. Saving from the action-bar menu validates the fields and derives a calorie
 * figure. It then either posts the record as JSON from a worker thread, whose outcome reaches the
 * UI through the flag and errMsg fields and the handler, or, when check_network reports no
 * connection, inserts it into the local SPORT_REC table.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp004 extends MainActivity {

	/**
	 * Holds the selected date and time; onStart reads year, month, day, hr and min from it, so it
	 * must be set to the chosen values before another screen is shown.
	 */
	private Calendar cal;
	/**
	 * month is zero-based as returned by Calendar.MONTH and is passed that way through the bundle
	 * and back into cal.set.
	 */
	private int  year, month , day , hr  , min;
	private EditText sportsDate , sportsTime , sports_hr , sports_m , sports_s , sports_dis,sports_step;
	private ImageView sports_logo;
	private SimpleDateFormat sdf_date , sdf_time ;
	private TextView sports;
	private ProgressDialog myDialog = null ;
	private String sports_kind = "" ;
    /**
     * Values read from the form when saving; they are fields rather than locals because the upload
     * thread reads them after the menu handler returns, and errMsg is also written by that thread
     * for the handler to show.
     */
    private String errMsg = "" , sdate , stime , sport , shr , smin , ssec , sdis , sport_calor , sstep;
    private BigDecimal scal;
    /**
     * Set by the upload thread only when the server answers FLG of 1; the handler checks it to
     * decide between leaving the screen and showing errMsg.
     */
    private boolean flag = false ;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp004);
		
		ActionBar mActionBar=getActionBar();
		mActionBar.setTitle(R.string.cancel);
		// 左上角圖示 <-- 的顯示
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setDisplayShowHomeEnabled(false);
	    
	    // 為了要讀取現在時間年 月 日 時 分
		cal=Calendar.getInstance();
		// Fixed-width, zero-padded patterns, so the joined date and time strings sort
		// chronologically when compared as text at save time.
		sdf_date = new SimpleDateFormat("yyyy-MM-dd");
		sdf_time = new SimpleDateFormat("HH:mm");
		 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// 欄位 id 指定
		sports = (TextView) findViewById(R.id.sports_kind);
		sports_logo = (ImageView) findViewById(R.id.sports_logo);
		sports_hr= (EditText) findViewById(R.id.sports_hr);
		sports_m= (EditText) findViewById(R.id.sports_m);
		sports_s= (EditText) findViewById(R.id.sports_s);
		sports_dis= (EditText) findViewById(R.id.sports_dis);
		sports_step= (EditText) findViewById(R.id.sports_step);
        
		//取得現在日期時間
        Date date = null;
		// Runs on every start, including the return from the kind list; because cal was set to the
		// chosen date and time before that list opened, the form keeps those values instead of
		// jumping to now.
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DATE);
		hr = cal.get(Calendar.HOUR_OF_DAY);
		min = cal.get(Calendar.MINUTE);
		date = cal.getTime();
		
		//找表單欄位
	    sportsDate = (EditText) findViewById(R.id.sportsdate);
	    sportsDate.setFocusable(false); //設成不可編輯
		sportsDate.setText(sdf_date.format(date));
				
		sportsTime = (EditText) findViewById(R.id.sportstime);
	    sportsTime.setFocusable(false); //設成不可編輯
		sportsTime.setText(sdf_time.format(date));
		
		//時間選單
		sportsTime.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new TimePickerDialog(fhp004.this,new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hh, int mm) {
						hr = hh ;
						min = mm ;
						// Keeps cal in step with the picked time so the formatted text and later
						// restarts of this screen use it.
						cal.set(year, month, day, hr, min);
						Date date = cal.getTime();
                        sportsTime.setText(sdf_time.format(date));
					}
				},hr,min,true).show();
			}
		});
		
		//運動種類選取按鈕
		ImageButton kind_select = (ImageButton)findViewById(R.id.kind_select);
		kind_select.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// When a kind is already shown, its code, kept in the view's tag, is sent so the
				// list can mark it as selected.
				if(!sports.getText().equals("")){
					sports_kind = ((TextView)findViewById(R.id.sports_kind)).getTag().toString();
				}
				// Stores the current selection in cal before leaving, since onStart reloads the
				// form from cal when this screen comes back.
				cal.set(year, month, day, hr, min);
				Bundle bunde = new Bundle();
				  bunde.putString("sports_kind", sports_kind);
				  bunde.putInt("year", year);
				  bunde.putInt("month", month);
				  bunde.putInt("day", day);
				  bunde.putInt("hr", hr);
                  bunde.putInt("min", min);
                  // Typed values travel in the bundle too; the list returns that same bundle, so
                  // they are restored in onActivityResult.
                  bunde.putString("sports_hr",sports_hr.getText().toString());
   				  bunde.putString("sports_m",sports_m.getText().toString());
                  bunde.putString("sports_s",sports_s.getText().toString());
                  bunde.putString("sports_dis",sports_dis.getText().toString());
                  bunde.putString("sports_steps",sports_step.getText().toString());

					
				Intent intent = new Intent();
				intent.setClass(fhp004.this, fhp004_1.class);
				intent.putExtras(bunde);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.record_save, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 
		// Cleared first so that each save attempt collects only its own validation messages,
		// joined with CRLF.
		errMsg="";
		switch (item.getItemId()) {
		case R.id.record_save:
			
			// A fresh instance gives the current moment for the future-time check; cal itself is
			// replaced, not just read.
			cal = Calendar.getInstance() ;
			Date date = cal.getTime();
			sdate=sportsDate.getText().toString();
			stime=sportsTime.getText().toString();
			shr=sports_hr.getText().toString();
			// Empty numeric fields become 0, so later parsing sees a number.
			if(shr.equals(""))shr="0";
			smin=sports_m.getText().toString();
			if(smin.equals(""))smin="0";
		    ssec=sports_s.getText().toString();
		    if(ssec.equals(""))ssec="0";
		    sdis=sports_dis.getText().toString();
			if(sdis.equals(""))sdis="0";
			sstep=sports_step.getText().toString();
			if(sstep.equals(""))sstep="0";
		        
		    // The shown kind carries its code in the text view's tag and its base calorie factor
		    // in the logo's tag, both set in onActivityResult; with no kind, the factor defaults
		    // to 0.
		    if(!sports.getText().equals("")){
		        sport=sports.getTag().toString();
		        sport_calor=sports_logo.getTag().toString();
			}else{
				sport="";
				sport_calor="0";
			}
			
			if(sdate.equals("")||stime.equals("")){
				errMsg+=getResources().getString(R.string.fhp004_msg01)+getResources().getString(R.string.fhp004_T01)+"\r\n" ;
			}else{
				// Text comparison of yyyy-MM-dd HH:mm strings: a time two minutes past now gives
				// the greater string, so entries later than the current minute are rejected.
				if( (sdate+" "+stime).compareTo(sdf_date.format(date)+" "+sdf_time.format(date)) > 0 ){
					errMsg+=getResources().getString(R.string.fhp004_msg04)+"\r\n" ;
				}
			}
			if(sport.equals("")){
				errMsg+=getResources().getString(R.string.fhp004_msg02)+getResources().getString(R.string.fhp004_T02)+"\r\n" ;
			}
			
			try{
			// The summed duration is truncated by intValue, so 0 h 0 m 0.5 s counts as no
			// duration; a value such as "." throws NumberFormatException and is reported by the
			// catch below.
			if( (new BigDecimal(shr).add(new BigDecimal(smin).add(new BigDecimal(ssec)))).intValue()==0 ){
				errMsg+=getResources().getString(R.string.fhp004_msg01)+getResources().getString(R.string.fhp004_T03)+"\r\n" ;
			}else{
				// Each part must pass check_number with the arguments shown, and minutes and
				// seconds must also be 59 or less; Integer.parseInt throws here for a decimal that
				// got this far, which the catch also reports.
				if(!(check_number(shr,2,"N",0,"N") && check_number(smin,2,"N",0,"N")&&Integer.parseInt(smin)<=59&& check_number(ssec,2,"N",0,"N")&&Integer.parseInt(ssec)<=59)){
					errMsg+=getResources().getString(R.string.fhp004_T03)+getResources().getString(R.string.fhp004_msg03)+"\r\n" ;
				}
			} 
			}catch(NumberFormatException e){ // 不是數字（如只有小數點）
				errMsg+=getResources().getString(R.string.fhp004_T03)+getResources().getString(R.string.fhp004_msg03)+"\r\n" ;
			}
		    
		    if( sdis.equals("") ){
		    	errMsg+=getResources().getString(R.string.fhp004_msg01)+getResources().getString(R.string.fhp004_T04)+"\r\n" ;
			}else{
				if(! ( check_number(sdis,4,"N",2,"N")) || Float.parseFloat(sdis)<0){
					errMsg+=getResources().getString(R.string.fhp004_T04)+getResources().getString(R.string.fhp004_msg03)+"\r\n" ;
						}
		     	}
		   
		    if( sstep.equals("") ){
		    	errMsg+=getResources().getString(R.string.fhp004_msg01)+getResources().getString(R.string.fhp004_T05)+"\r\n" ;
			}else{
				if(!(  check_number(sstep,4,"N",2,"N") ) || Float.parseFloat(sstep)<0){
					errMsg+=getResources().getString(R.string.fhp004_T05)+getResources().getString(R.string.fhp004_msg03)+"\r\n" ;
						}
		      	}
					    
		    // Any collected message stops the save and is shown through alert with false.
		    if(!errMsg.equals("")){
				alert(this, errMsg ,false);
				return false;
			}else{
				
				isConnect = check_network() ; // 檢查網路
                // Duration in whole minutes, rounded: 1 h 30 m 45 s gives 60 + 30 + 0.75 = 90.75,
                // rounded to 91; this is multiplied by the kind's factor and LAST_WEIGHT, then
                // rounded half up to one decimal, e.g. 91 x 0.1 x 60 = 546.0.
                scal=new BigDecimal(Math.round( (Double.valueOf(shr)*60) + Double.valueOf(smin) + (Double.valueOf(ssec)/60)));
                scal=scal.multiply(new BigDecimal(sport_calor)).multiply(new BigDecimal(LAST_WEIGHT));
                scal=scal.setScale(1,BigDecimal.ROUND_HALF_UP);
				if(isConnect){
					// The dialog stays up until the handler dismisses it, and the finally block
					// below makes sure that message is sent whatever the outcome.
					myDialog = ProgressDialog.show(this, null, getString(R.string.wait));
					Thread thread = new Thread(new Runnable(){
						public void run() {
							try{
								
								// The record is sent as a one-element JSON array in the SP
								// parameter, with action CF_ADD_SPORT_RECORD and HAND_FLG Y.
								JSONObject holder = new JSONObject();
				                holder.put("USER_ID", USER_ID);
				                holder.put("WEIGHT", LAST_WEIGHT);
				                holder.put("SPORT_DT", sdate);
				                holder.put("SPORT_TIME_S", stime);
				                holder.put("SPORT_KIND", sport);
				                holder.put("SPORT_H", shr);
				                holder.put("SPORT_M", smin);
				                holder.put("SPORT_S", ssec);
				                holder.put("SPORT_DIST", sdis);
				                holder.put("SPORT_STEP", sstep);
				                holder.put("SPORT_CALOR", scal);
				                holder.put("HAND_FLG", "Y");
				                JSONArray jsonArr = new JSONArray();
				                jsonArr.put(holder);
				                
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("ACT", "CF_ADD_SPORT_RECORD"));
								params.add(new BasicNameValuePair("SP",jsonArr.toString()));
								
				                Log.e("fhp004",params.toString());
								String jsonString = JsonPost(params);
								JSONObject delResult = new JSONObject(jsonString);
								
								// FLG of 1 means success; any other value puts the server's MSG
								// into errMsg for the handler to show.
								if(delResult.get("FLG").toString().equals("1")){
									flag = true ;
								}else{
									errMsg = delResult.get("MSG").toString();
								}
							}catch (ClientProtocolException e) {
								e.printStackTrace();
								errMsg = e.getMessage();
						    } catch (IOException e) {
							    e.printStackTrace();
							    errMsg = e.getMessage();
						    } catch (JSONException e) {
							    e.printStackTrace();
							    errMsg = e.getMessage();
						    } finally {
						    	// Signals the UI thread in every case, since the dialog and views
						    	// may only be touched from that thread.
						    	handler.sendEmptyMessage(0);
					        }
						}	
					});
					thread.start();
				} else {
					
		  			// Offline: the next sequence number is the largest SP_SEQ plus one, or 1 when
		  			// the table is empty.
		  			int SP_SEQ = 0 ;
		  			db_reader = SQLite_db.getReadableDatabase();
					String SQL_SEQ = "SELECT SP_SEQ FROM SPORT_REC" 
			        	    +" ORDER BY SP_SEQ DESC ";
		  			Cursor cur = db_reader.rawQuery(SQL_SEQ, null);
		  			if( cur.moveToFirst() ){
		  				SP_SEQ = cur.getInt(0);
		  			}
		  			cur.close();
		  			db_reader.close();
		  			SP_SEQ = SP_SEQ +1 ;
		  			
					// Same values as the upload, stored with Y in HANG_FLG; the calorie value is
					// stored as its string form.
					String SQL = "INSERT INTO SPORT_REC " 
							+" (SP_SEQ, USER_ID, WEIGHT, SPORT_DT, SPORT_TIME_S, SPORT_KIND, SPORT_H, SPORT_M, "
							+" SPORT_S, SPORT_DIST, SPORT_CALORIES, SPORT_STEP, HANG_FLG) "
							+" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
					db_writer = SQLite_db.getWritableDatabase();
					db_writer.execSQL(SQL, new Object[]{
							String.valueOf(SP_SEQ),
			                String.valueOf(USER_ID),
							String.valueOf(LAST_WEIGHT),
			                sdate,
			                stime,
			                sport,
			                shr,
                            smin,
			                ssec,
			                sdis,
			                String.valueOf(scal),
			                sstep,
			                "Y"
			                });
					db_writer.close();

					// The offline message is shown through alert with true, unlike the error path.
					errMsg = getString(R.string.fhp004_msg_offline) ;
					alert(this, errMsg , true);
				}
		
				}	
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; backing out of the list leaves the form as it was.
		switch (resultCode) {
        case Activity.RESULT_OK:
       
      	  	// The bundle is the one sent from kind_select, with the chosen kind's code, name,
      	  	// drawable id and base calorie factor added by the list screen.
      	  	Bundle bunde = data.getExtras();
		    year=bunde.getInt("year");
		    month=bunde.getInt("month");
		    day=bunde.getInt("day");
		    hr=bunde.getInt("hr");
		    min=bunde.getInt("min");
		    cal.set(year, month, day, hr, min);
		    Date date = cal.getTime();
		    
			sportsDate.setText(sdf_date.format(date));
			sportsTime.setText(sdf_time.format(date));

      	    sports_kind = bunde.getString("sports_kind");
			sports.setTag(bunde.getString("sports_kind"));
			sports.setText(bunde.getString("sports_kind_nm"));
			// sports_kind_pic holds a drawable resource id as decimal text, so it is parsed back
			// to int.
			sports_logo.setImageDrawable(getResources().getDrawable(Integer.parseInt(bunde.getString("sports_kind_pic"))));
			// The calorie factor is kept in the logo's tag, where the save step reads it.
			sports_logo.setTag(bunde.getString("sports_base_calor"));
			sports_hr.setText(bunde.getString("sports_hr"));
			sports_m.setText(bunde.getString("sports_m"));
			sports_s.setText(bunde.getString("sports_s"));
			sports_dis.setText(bunde.getString("sports_dis"));
			sports_step.setText(bunde.getString("sports_steps"));

            break;
        }
		
	}
	
	/**
	 * Empty body, so nothing runs on each touch or key press in this screen.
	 */
	@Override	
	public void onUserInteraction(){}

	// 執行緒執行完後通知視窗試圖
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			myDialog.dismiss();
			
			if(flag){
				// On success the screen is closed as if Back were pressed.
				onBackPressed();
			} else {
				alert(fhp004.this, errMsg ,false);
			}
			
		}
	};
	
}
