/*
 * Lets the user enter height, weight, waistline and body fat, shows a BMI that updates as height
 * and weight are typed, and saves the record. Saving checks all four fields and collects every
 * error into one alert; otherwise it starts the inherited JsonApiTask with CF_ADD_HEALTH_DATA, and
 * handleJson receives the reply. On success the values go to the local REMEMBER_ME row and the
 * inherited LAST_ fields. The screen then either goes back or, when the reply flags an
 * achievement, asks for an audience and posts a news item on a JsonApiThread that reports to
 * pubHandler.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class fhp007 extends MainActivity {
	
	private EditText  height_col = null;
	private EditText  weight_col = null;
	private EditText  waistline_col = null;
	private EditText  bodyfat_col = null;
	private TextView  bmi_col = null;
	
	 private String errMsg = "";	//錯誤訊息
	 /**
	  * Filled from the form when save is tapped, and the same strings are what handleJson later
	  * writes to the database; the text watcher also overwrites height and weight on every edit.
	  */
	 private String   height ="";
	 private String   weight ="";
	 private String   waistline ="";
	 private String   bodyfat ="";
	 private String   bmi ="";
	 
	 /**
	  * Set from a successful save reply and read later by the audience dialog's click listener,
	  * which runs after handleJson has returned.
	  */
	 private String ACHV ="", CONT ="";
    //-----------------------------------------------------------------------------------------------------//

	public Handler pubHandler = new Handler() {	// Create anonymous inner-class
		@Override
		public void handleMessage(Message msg) {	// Process messages sent to this Handler
			// The message carries either an "err" string or a "json" reply string; a present err
			// takes priority.
			Bundle b = msg.getData();
			String err = b.getString("err");
			if (err != null) {
				alert(fhp007.this, err, false);
			} else {
				try {
					String json = b.getString("json");
					JSONObject obj = new JSONObject(json);
					String str = obj.getString("FLG");
					// Only an FLG of "1" counts as published; any other value gets a failure
					// alert, while a reply that cannot be parsed is only logged.
					if (!"1".equals(str)) {
						alert(fhp007.this, getString(R.string.fhp007_publish_fail), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached on every path, so the screen closes after the publish attempt whatever its
			// outcome.
			onBackPressed();
		}
	};
	
	//---------------------------------------------------------------------------------------------------//
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp007);
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp007_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);		//顯示主頁button
		mActionBar.setDisplayShowHomeEnabled(false);		//關閉主頁icon
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	protected void onStart() {
        super.onStart();
        if (!isConnect)
        {
        		// The form is still set up when offline; the connection is checked again at save
        		// time.
        		alert(this,getResources().getString(R.string.unconnected), true);
        }
        
        height_col =  (EditText)findViewById(R.id.height);
        weight_col =  (EditText)findViewById(R.id.weight);
        waistline_col =  (EditText)findViewById(R.id.waistline);
        bodyfat_col =  (EditText)findViewById(R.id.bodyfat);
        bmi_col =  (TextView)findViewById(R.id.bmi);
        
        // One watcher serves both fields and recomputes from both texts, so it does not matter
        // which field changed.
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		        
		    	    height = height_col.getText().toString();
		    	    weight = weight_col.getText().toString();
		    	    
		    	    Log.e("height",height);
		    	    Log.e("weight",weight);
		    	    
		    	    if (!height.equals("") && !weight.equals("")){
		    	    	   try {
		    	    	   BigDecimal height_num = new BigDecimal(height);
		    	    	   BigDecimal weight_num = new BigDecimal(weight);
		    	    	   // Height is in centimetres. Dividing by 100 gives metres, which is
		    	    	   // exact, so the divide without a scale cannot fail. That value is
		    	    	   // squared, and weight is divided by it to one decimal, rounding half
		    	    	   // down. For 170 and 65: 1.70 squared is 2.8900, and 65 / 2.89 =
		    	    	   // 22.49..., shown as 22.5.
		    	    	   String bmi_num = weight_num.divide((height_num.divide(new BigDecimal(100))).pow(2),1,BigDecimal.ROUND_HALF_DOWN).toString();
		    	    	   bmi_col.setText(bmi_num);
		    	    	   } catch (ArithmeticException | NumberFormatException e) {	//身高為0或輸入未完成時不計算
		    	    	   	   bmi_col.setText("");
		    	    	   }
		    	    }else{
		    	    	   bmi_col.setText("");
		    	    }
		      	      
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged (CharSequence s, int start, int before, int count) {}
		};
		// Waistline and body fat are not watched because they do not enter the BMI.
		height_col.addTextChangedListener(fieldValidatorTextWatcher);
		weight_col.addTextChangedListener(fieldValidatorTextWatcher);
		
    }
	/*------------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		//初始化功能按鈕
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_save, menu);		//引用儲存功能按鈕
	    return true;
	}
	/*------------------------------------------------------------------------------------------------------------------*/
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		errMsg	= "";
		switch(item.getItemId()) {
			case R.id.record_save:							//新增儲存鈕
				// Checked again here because the flag set in onStart may be out of date.
				isConnect = check_network();				//先判斷網路狀態
				if (isConnect) {
					height = height_col.getText().toString();
					weight = weight_col.getText().toString();
					waistline = waistline_col.getText().toString();
					bodyfat = bodyfat_col.getText().toString();
					// BMI comes from the screen, so it is whatever the watcher last computed and
					// may be empty; the checks below do not cover it.
					bmi = bmi_col.getText().toString();
					
					/*檢查 身高*/
					if (height.equals("")) //如果沒輸入
						errMsg += getResources().getString(R.string.fhp007_msg01)+getResources().getString(R.string.fhp007_T01)+"\r\n";
					else if (!check_number(height,3,"N",1,"N") || Float.parseFloat(height) < 0) 
						errMsg += getResources().getString(R.string.fhp007_T01)+getResources().getString(R.string.fhp007_msg03)+"\r\n";
					
					/*檢查 體重*/
					if (weight.equals("")) //如果沒輸入
						errMsg += getResources().getString(R.string.fhp007_msg01)+getResources().getString(R.string.fhp007_T02)+"\r\n";
					else if (!check_number(weight,3,"N",1,"N") || Float.parseFloat(weight) < 0) 
						errMsg += getResources().getString(R.string.fhp007_T02)+getResources().getString(R.string.fhp007_msg03)+"\r\n";
						
					/*檢查 腰圍*/
					if (waistline.equals("")) //如果沒輸入
						errMsg += getResources().getString(R.string.fhp007_msg01)+getResources().getString(R.string.fhp007_T03)+"\r\n";
					else if (!check_number(waistline,3,"N",1,"N") || Float.parseFloat(waistline) < 0) 
						errMsg += getResources().getString(R.string.fhp007_T03)+getResources().getString(R.string.fhp007_msg03)+"\r\n";
					
					/*檢查 體脂肪*/
					if (bodyfat.equals("")) //如果沒輸入
						errMsg += getResources().getString(R.string.fhp007_msg01)+getResources().getString(R.string.fhp007_T04);
					else if (!check_number(bodyfat,3,"N",1,"N") || Float.parseFloat(bodyfat) < 0) 
						errMsg += getResources().getString(R.string.fhp007_T04)+getResources().getString(R.string.fhp007_msg03)+"\r\n";
					
		            /*輸入檢核，有錯則返回*/
					if (!errMsg.equals("")) {
						// Each of the four values must be non-empty, pass check_number with the
						// same arguments and not be negative. Messages from every failed check are
						// joined, so one alert lists all problems. Returning false here skips the
						// parent's handling below.
						alert(this,errMsg, false);
						return false;
					}
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("HEIGHT", height);
					map.put("WEIGHT", weight);
					map.put("WAIST",  waistline);
					map.put("FAT",    bodyfat);
					map.put("BMI",    bmi);
					// The request runs asynchronously; its reply is handled in handleJson.
					new MainActivity.JsonApiTask("CF_ADD_HEALTH_DATA", map).execute();
				}else{
					alert(this,getResources().getString(R.string.unconnected), false);
				}
				break;
		}
		// Reached for the save item too, after the request starts or the offline alert shows, so
		// the parent class sees every item and its result is returned.
		returnVal = super.onOptionsItemSelected(item);
		return returnVal;
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		try {
			// Any FLG other than "1" leaves the user on the form with the server's MSG.
			String flg = json.getString("FLG");
			if (flg.equals("1")) {
				Log.e("fhp007", json.toString());
				ACHV = json.getString("ACHV");
				CONT = json.getString("CONT");
				db_writer = SQLite_db.getWritableDatabase();
				String SQL = "UPDATE REMEMBER_ME SET ";
				SQL += "LAST_HEIGHT  = ?,";
				SQL += "LAST_WEIGHT  = ?,";
				SQL += "LAST_WAIST   = ?,";
				SQL += "LAST_FAT     = ?,";
				SQL += "LAST_BMI     = ? ";
				SQL += "WHERE USER_ID = ? ";
				// Values are bound as parameters rather than joined into the SQL text, and only
				// the row whose USER_ID matches is changed.
				db_writer.execSQL(SQL, new Object[] { height, weight, waistline, bodyfat, bmi, USER_ID });
				db_writer.close();


				// Mirrors the row just written into the inherited fields.
				LAST_HEIGHT = height;
				LAST_WEIGHT = weight;
				LAST_WAIST = waistline;
				LAST_FAT = bodyfat;
				LAST_BMI = bmi;

				// Only a literal "Y" opens the audience choice; any other value returns at once.
				if ("Y".equals(ACHV)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.fhp007_publish_to);
					// newsLevel supplies the choices; which is the zero-based index of the tapped
					// item.
					builder.setItems(newsLevel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("USER_ID", "");
							map.put("USE_TYPE", "ADD");
							map.put("SEQ", "");
							map.put("ACT_FROM", "");
							map.put("USE_TYPE", "ADD");
							String NEWS = "";
							try {
								// A CONT that starts with "[" is read as a JSON array of strings
								// and gives one news object per entry; otherwise CONT becomes a
								// single item. For example, CONT ["a","b"] with the first choice
								// gives two objects with NEWS_CONT "a" and "b", each with NEWS_FOR
								// "1".
								if (CONT.startsWith("[")) {
									JSONArray ary = new JSONArray(CONT);
									JSONArray jsonArr = new JSONArray();
									for (int i = 0, n = ary.length(); i < n; i++) {
										JSONObject holder = new JSONObject();
										holder.put("USER_ID", USER_ID);
										holder.put("NEWS_CONT", ary.getString(i));
										// NEWS_FOR is one-based, so the first choice sends "1".
										holder.put("NEWS_FOR", String.valueOf(which + 1));
										jsonArr.put(holder);
									}
									NEWS = jsonArr.toString();
								} else {
									JSONObject holder = new JSONObject();
									holder.put("USER_ID", USER_ID);
									holder.put("NEWS_CONT", CONT);
									holder.put("NEWS_FOR", String.valueOf(which + 1));
									JSONArray jsonArr = new JSONArray();
									jsonArr.put(holder);
									NEWS = jsonArr.toString();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							map.put("NEWS", NEWS);
							// Runs on its own thread and reports through pubHandler, which closes
							// this screen once the reply arrives.
							JsonApiThread thread = new JsonApiThread("CF_ANNOUNCE_NEWS_FEED", pubHandler, map);
							thread.start();
						}
					});
					builder.show();
				} else {
					onBackPressed();
				}
			} else {
				alert(this, json.getString("MSG"), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			alert(this, e.getMessage(), false);
		}
	}
}
