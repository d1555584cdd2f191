/*
 * Lets the user enter a health goal (name, date range, height, and target weight, waist or body
 * fat), shows a live BMI from height and weight, and checks the form when the save menu item is
 * pressed. If the check passes, it posts the goal to the server on a worker thread.
 * onOptionsItemSelected copies every field into the target* strings and builds errMsg. Only when
 * errMsg stays empty does it show myDialog and start runnable. runnable reads those strings, sets
 * flag or errMsg, and then messages handler, which dismisses the dialog and either goes back or
 * shows errMsg.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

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
import org.json.JSONException;
import org.json.JSONObject;

public class fhp010 extends MainActivity{
	/**
	 * Created just before the worker thread starts; handler dismisses it and expects it to be
	 * non-null.
	 */
	private ProgressDialog myDialog = null;

	/**
	 * Collects one "\r\n"-terminated line per failed check and is cleared at each menu selection;
	 * after a post it holds the server or network message instead.
	 */
	private String errMsg = "";
	private String height = "";
	private String weight = "";
	private String waistline = "";
	private String bodyfat = "";
	private String bmi = "";
	private String targetName = "";
	private String target_sdt = "";
	private String target_edt = "";
	private String targetHeight = "";
	private String targetWeight = "";
	private String targetWaist = "";
	private String targetFat = "";
	private String targetBmi = "";
	
	private EditText target_sdt_col;
	private EditText target_edt_col;
	private EditText targetName_col;
	private EditText targetHeight_col;
	private EditText targetWeight_col;
	private EditText targetWaist_col;
	private EditText targetFat_col;
	private TextView targetBmi_col;

	/**
	 * Set true only when the server answers FLG "1"; handler reads it to choose between leaving
	 * the screen and showing errMsg.
	 */
	private boolean flag ;
	
	/**
	 * Shared with the date picker: cal is replaced with today only when the tapped field is empty,
	 * then receives the picked date in onDateSet.
	 */
	private Calendar cal = Calendar.getInstance();
	private int year;
	private int month;
	private int day;
	private int hr;
	private int min;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 設定 layout file(xml)
		setContentView(R.layout.fhp010);
		
		// 設定 Action bar
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.cancel);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		//請檢查網路設定，是否成功連線
		if(!isConnect){
			alert(this, getResources().getString(R.string.unconnected), true);
		}
		target_sdt_col = (EditText) findViewById(R.id.target_sdt);
		target_sdt_col.setOnClickListener(datePicker);
		target_edt_col = (EditText) findViewById(R.id.target_edt);
		target_edt_col.setOnClickListener(datePicker);
		targetName_col = (EditText) findViewById(R.id.targetName);
		targetHeight_col = (EditText) findViewById(R.id.targetHeight);
		targetWeight_col = (EditText) findViewById(R.id.targetWeight);
		targetWaist_col = (EditText) findViewById(R.id.targetWaist);
		targetFat_col = (EditText) findViewById(R.id.targetFat);
		targetBmi_col = (TextView) findViewById(R.id.targetBmi);
		
		// Prefills height with the last recorded value (LAST_HEIGHT), so BMI can appear as soon as
		// a weight is typed.
		targetHeight_col.setText(LAST_HEIGHT);
		
		// One watcher serves both fields and rereads both on every edit, so it does not matter
		// which field changed.
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {  
		    public void onTextChanged(CharSequence s, int start, int before, int count){}  
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }  
		    public void afterTextChanged(Editable s) {
		    	height = targetHeight_col.getText().toString();
		    	weight = targetWeight_col.getText().toString();
		        if (!height.equals("") && !weight.equals("")) {
		            try {
		                BigDecimal height_num = new BigDecimal(height);
		                BigDecimal weight_num = new BigDecimal(weight);
		                
		                // BMI = weight / (height in m)^2, floored to one decimal; height 170 and
		                // weight 65 give 1.7^2 = 2.89 and 65 / 2.89 = 22.49…, shown as 22.4.
		                String bmi_num = weight_num.divide(height_num.divide(new BigDecimal(100)).pow(2), 1, BigDecimal.ROUND_FLOOR).toString();
		                targetBmi_col.setText(bmi_num);
		            } catch (ArithmeticException | NumberFormatException e) {	//身高為0或輸入未完成時不計算
		                targetBmi_col.setText("");
		            }
		        } else {
		            targetBmi_col.setText("");
		        }
		    }   
		};
		
		// The BMI view is only written here, and its text is what gets sent as GOAL_BMI.
		targetHeight_col.addTextChangedListener(fieldValidatorTextWatcher);
		targetWeight_col.addTextChangedListener(fieldValidatorTextWatcher);
	}
	
	// 建立 Options menu
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();

		// 讀取 menu/record_save.xml 中的設定；
		// 並將 Option menu 新增至 menu
		mi.inflate(R.menu.record_save, menu);
		
		return true;
	}

	// 設定 Options menu 各項選項功能
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Cleared so messages from an earlier save attempt are not shown again.
		errMsg = "";
		
		switch (item.getItemId()) {
		case R.id.record_save: // 儲存
			// detect device system's time
			Calendar cal = Calendar.getInstance();
			Date date = cal.getTime();
			// yyyyMMdd turns today into an eight-digit number that compares in calendar order with
			// the dash-stripped yyyy-MM-dd field values.
			SimpleDateFormat today = new SimpleDateFormat("yyyyMMdd");

			targetName = targetName_col.getText().toString();
			target_sdt = target_sdt_col.getText().toString();
			target_edt = target_edt_col.getText().toString();
			targetHeight = targetHeight_col.getText().toString();
			targetWeight = targetWeight_col.getText().toString();
			targetWaist = targetWaist_col.getText().toString();
			targetFat = targetFat_col.getText().toString();
			targetBmi = targetBmi_col.getText().toString();
			
			if (targetName.equals("")) {
				errMsg += getResources().getString(R.string.fhp010_msg01) + getResources().getString(R.string.fhp010_T01) + "\r\n";
			}
			
			//有檢查日期是否小於當天日期，不小於才可押
			if ((!target_sdt.equals("")) && (!target_edt.equals(""))) {
				// A start before today is reported first, and only otherwise is start after end
				// reported; equal start and end pass.
				if(Integer.parseInt(target_sdt.replace("-", "")) < Integer.parseInt(today.format(date).replace("-",""))){
					errMsg += getResources().getString(R.string.fhp010_msg09) + "\r\n";
				} else if (Integer.parseInt(target_sdt.replace("-", "")) > Integer.parseInt(target_edt.replace("-", ""))) { 
					errMsg += getResources().getString(R.string.fhp010_msg04) + "\r\n";
				}		
			} else {
				errMsg += getResources().getString(R.string.fhp010_msg01) + getResources().getString(R.string.fhp010_T02) + "\r\n";
			}
			
			//身高的格式檢查
			if (targetHeight.equals("")) {
				errMsg += getResources().getString(R.string.fhp010_msg01) + getResources().getString(R.string.fhp010_T03) + "\r\n";
			} else {
				// Height must pass check_number and must not parse to a negative number.
				if ((!check_number(targetHeight, 3, "N", 1, "N")) || (Float.parseFloat(targetHeight) < 0)) {
					errMsg += getResources().getString(R.string.fhp010_T03) + getResources().getString(R.string.fhp010_msg03) + "\r\n";
				}
			}
			
			// At least one of weight, waist or body fat must be filled in.
			if ((targetWeight+targetWaist+targetFat).equals("")) {
				errMsg += getResources().getString(R.string.fhp010_msg05) + "\r\n";
			}
			
			//體重的格式檢查
			if (!targetWeight.equals("")) {
				if ((!check_number(targetWeight, 3, "N", 1, "N")) || (Float.parseFloat(targetWeight) < 0)) {
					errMsg += getResources().getString(R.string.fhp007_T02) + getResources().getString(R.string.fhp010_msg03) + "\r\n";
				} else if (targetWeight.equals(LAST_WEIGHT)) {
					errMsg += getResources().getString(R.string.fhp010_msg06) + "\r\n";
				}
			}
			
			//腰圍的格式檢查
			if (!targetWaist.equals("")) {
				if ((!check_number(targetWaist, 3, "N", 1, "N")) || (Float.parseFloat(targetWaist) < 0)) {
					errMsg += getResources().getString(R.string.fhp010_T04) + getResources().getString(R.string.fhp010_msg03) + "\r\n";
				} else if (targetWaist.equals(LAST_WAIST)) {
					errMsg += getResources().getString(R.string.fhp010_msg07) + "\r\n";
				}
			}
			
			//體脂的格式檢查
			if (!targetFat.equals("")) {
				if ((!check_number(targetFat, 3, "N", 1, "N")) || (Float.parseFloat(targetFat) < 0)) {
					errMsg += getResources().getString(R.string.fhp010_T05) + getResources().getString(R.string.fhp010_msg03) + "\r\n";
				} else if (targetFat.equals(LAST_FAT)) {
					errMsg += getResources().getString(R.string.fhp010_msg08) + "\r\n";
				}	
			}
			
			// All messages are shown together, and no request is sent.
			if (!errMsg.equals("")) {
				alert(this, errMsg, false);
				result = false;
				break;
			}
			else{
				// 開啟轉圈圈動畫
				myDialog = ProgressDialog.show(this, null, getString(R.string.wait));

				///////////////////////////////////////////////////
				// 使用多執行緒進行必歷時太久的工作
				///////////////////////////////////////////////////
				Thread t;
				// The network call runs off the UI thread; the worker reads the target* fields
				// that were just filled in above.
				t = new Thread(runnable);
				t.start();
			}
			
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Shared by both date fields; v is the tapped field, and the picked date is written back into
	 * it.
	 */
	private View.OnClickListener datePicker = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			String defaultDate = ((EditText) v).getText().toString();
			String[] date;

			if (defaultDate.equals("")) {
				// DatePicker 預設時間
				cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				// The 0-based Calendar month gets +1 so this path matches the 1-based month parsed
				// from yyyy-MM-dd text; both paths subtract 1 when opening the dialog.
				month = cal.get(Calendar.MONTH) + 1;
				day = cal.get(Calendar.DATE);

				date = new String[] { year + "", month + "",
						day + "" };
			} else {
				// Splits the field's yyyy-MM-dd text into year, month and day strings.
				date = defaultDate.split("-");
			}

			// DatePickerDialog，設定日期改變的監聽器
			new DatePickerDialog(fhp010.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int yy, int monthOfYear,
						int dayOfMonth) {
					year = yy;
					// monthOfYear is already 0-based, which is what cal.set expects, so it is
					// stored without adjustment.
					month = monthOfYear;
					day = dayOfMonth;

					// 將選擇的日期設定至 cal 中
					cal.set(year, month, day);

					// 取得 cal 中的日期，並轉換成字串
					Date date = cal.getTime();
					SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");

					// 設定日期至編輯元件
					((EditText) v).setText(sdf_date.format(date));
				}}, Integer.parseInt(date[0]),
					Integer.parseInt(date[1]) - 1,
					Integer.parseInt(date[2])).show();
		}
	};
	
	/**
	 * Built on the UI thread, so handleMessage runs there and can touch the dialog and views that
	 * the worker cannot.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			myDialog.dismiss();	// 關閉轉圈圈動畫
			
			if(flag){
				onBackPressed();
			}
			else{
				alert(fhp010.this, errMsg, false);
			}
		}
	};
	
	/////////////////////////////////////////////////////////////////////////
	// 處理執行緒內容 (多執行緒)
	/////////////////////////////////////////////////////////////////////////
	private Runnable runnable = new Runnable() {
		public void run() {
			try{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("ACT", "CF_ADD_HEALTH_GOAL"));
				params.add(new BasicNameValuePair("USER_ID", USER_ID));
				params.add(new BasicNameValuePair("GOAL_NM", targetName));
				params.add(new BasicNameValuePair("GOAL_DT_ST", target_sdt));
				params.add(new BasicNameValuePair("GOAL_DT_ED", target_edt));
				params.add(new BasicNameValuePair("SIR_FLG", "N"));
				params.add(new BasicNameValuePair("HEIGHT", targetHeight));
				params.add(new BasicNameValuePair("GOAL_WEIGHT", targetWeight));
				params.add(new BasicNameValuePair("GOAL_WAIST", targetWaist));
				params.add(new BasicNameValuePair("GOAL_FAT", targetFat));
				params.add(new BasicNameValuePair("GOAL_BMI", targetBmi));
				params.add(new BasicNameValuePair("DEVICE", "ANDROID"));
				
	            // JsonPost sends the parameters and returns the response body, which is parsed as
	            // a JSON object.
	            String	jsonStr = JsonPost(params);
	            JSONObject delResult = new JSONObject(jsonStr);
	            
	            // FLG "1" means the goal was saved; any other value leaves flag unchanged and
	            // shows the server's MSG.
	            if (delResult.get("FLG").toString().equals("1")) {
	            	flag = true;
	            }else{
	            	errMsg = delResult.get("MSG").toString();
	            }	
			}catch (ClientProtocolException e) { 
	            e.printStackTrace();
	            errMsg = getString(R.string.fhp001_msg01);
	        } catch (IOException e) { 
	            e.printStackTrace(); 
	            errMsg = getString(R.string.fhp001_msg01);
	        } catch (JSONException e) {
				e.printStackTrace();
				errMsg = getString(R.string.fhp001_msg01);
			}finally{
				// 傳遞訊息給 handler 處理
				handler.sendEmptyMessage(0);
			}
		}
	};
}
