/*
 * Runs the login screen: it reads the stored REMEMBER_ME rows to decide between automatic login
 * and typed credentials, checks the app version on a worker thread, then logs in against the
 * server and opens fhp002. Worker threads fill the shared fields errMsg, flag, g_user_id and
 * TMP_LOGIN_FLG, then post to handler1 (version check) or handler (login), which read those fields
 * on the main thread. A successful login writes the account and sport kinds to SQLite before the
 * handler runs, so the local rows are current when fhp002 starts. getAccountRemembeerMe must run
 * in onCreate before the button is used, because the button picks its mode from TMP_LOGIN_FLG.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * USER_ID, the LAST_* fields, SQLite_db, db_reader, db_writer, isConnect, JsonPost and alert are
 * not declared here and come from MainActivity.
 */
public class fhp001 extends MainActivity {
	private ProgressDialog myDialog = null;
	private Thread thread = null;		
	/**
	 * Copied from the first row getAccount returns; "Y" makes the screen log in by itself once the
	 * version check passes.
	 */
	private String LOGIN_FLG = "";
	/**
	 * "Y" pre-checks the remember-me box and fills the account field in onStart.
	 */
	private String REMEM_FLG = "";
	/**
	 * "Y" means log in as the stored g_user_id with an empty password; "N" means use the typed
	 * fields. It is reset to "N" when the server rejects an automatic login.
	 */
	private String TMP_LOGIN_FLG = "";
	private String USER_PW;
	private String g_user_id;
	private String remem_flg;
	/**
	 * Written by the worker threads and read by both handlers; an empty string means the last
	 * request succeeded.
	 */
	private String errMsg = "";
	private String appVersion;
	private EditText et1,et2;
	/**
	 * Set to false only when the version check returns FLG "0"; any request or parse failure
	 * leaves it true.
	 */
	boolean flag = true;
	private ImageView bt;
	private CheckBox remember_me;
	private TextView appVersionName;
	//==================點允許登入書======================
    private Handler handler1 = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{				
			// A rejected version shows a dialog that cannot be cancelled; its button opens the
			// download URL and closes this screen.
			if (!flag) {				
				AlertDialog alertDialog = new AlertDialog.Builder(fhp001.this).setCancelable(false).setMessage(errMsg).setPositiveButton("確定",
				        new DialogInterface.OnClickListener() {
							@Override
				            public void onClick(DialogInterface dialog, int which) {
								
								Intent mIntent = new Intent();

						        Uri uri = Uri.parse(getResources().getString(R.string.download_URL));
						        mIntent = new Intent(Intent.ACTION_VIEW,uri);
						        startActivity(mIntent);
				                finish();
				            }
				        }).show();								

			} else {
				// Without a stored LOGIN_FLG of "Y" the user stays on the form and logs in with
				// the button.
				if(LOGIN_FLG.equals("Y")){
					if (isConnect) {					
						checkLogin();					
					}else{
						Login();
					}
				}
			}
		}
    };	
    //---------------點允許登入書----------------	

	
	
	//==================登入書========================
	private Handler handler = new Handler(){		

		@Override
		public void handleMessage(Message msg) {			
			
			// The no-argument Handler is built while the activity is constructed, so this runs on
			// the main thread and may touch views.
			if (myDialog != null) myDialog.dismiss();	// onDestroy 後 myDialog 已清除

			// A failed login keeps the user on the form; because checkLogin resets TMP_LOGIN_FLG
			// to "N", the next tap uses the typed fields.
			if(!errMsg.equals("")){
				Log.w("fhp001", "alert unconnect!!");				
				alert(fhp001.this,errMsg,false);
			}else{
				Log.e("fhp001", "handleMessage g_user_id="+ g_user_id);
				Login();				
			}	

		}
	};
	//---------------登入書---------------------
	
	@Override	
    public void onCreate(Bundle savedInstanceState)
    { 
 	   super.onCreate(savedInstanceState);
 	   setContentView(R.layout.fhp001);
 	 //Set ActionBar
 	   	ActionBar mActionBar = getActionBar();
 	   	mActionBar.setTitle(R.string.fhp001_title);
    	mActionBar.setDisplayShowHomeEnabled(false);
		getAccountRemembeerMe();
    }

 	public void getAccountRemembeerMe(){
 		
 		db_reader = SQLite_db.getReadableDatabase();
 		String User_id = "";
 		
		// setAccount leaves LAST_FLG "Y" on the most recently logged-in user only, so at most that
		// account qualifies for automatic login.
		Cursor cur = db_reader.rawQuery("SELECT USER_ID FROM REMEMBER_ME WHERE LOGIN_FLG = \"Y\" AND LAST_FLG = \"Y\"", null);
		if(cur.moveToFirst()){
			User_id = cur.getString(0).toUpperCase();
		}		
		
		if(!User_id.equals("")){
			g_user_id = User_id;
			TMP_LOGIN_FLG = "Y";
			Log.e("getAccountRemembeerMe", "User_id="+ User_id);
		}else
		{
			TMP_LOGIN_FLG = "N";
		}
		cur.close();
		db_reader.close();		
	
	}

 	@Override
	protected void onDestroy() {
		super.onDestroy();
		et1 = null;
		et2 = null;
	    remember_me = null;
	    bt = null;
	    myDialog = null;
	    thread = null;		
		Runtime.getRuntime().gc();
		System.gc();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning false means no options menu is shown.
	    return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {			
			PackageInfo info=getPackageManager().getPackageInfo(getPackageName(), 0);			
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		}
		appVersionName = (TextView) findViewById(R.id.fhp001_appVersion);
		appVersionName.setText(appVersion);
		et1 = (EditText) findViewById(R.id.fhp001_editText1);

			et1.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
		        // keep the account field in upper case
		        String tmpStr = s.toString();
		        // setText fires afterTextChanged again, but on that pass the text is already upper
		        // case, so it stops there; setSelection puts the cursor back at the end.
		        if(!tmpStr.equals(tmpStr.toUpperCase())){
		        	tmpStr = tmpStr.toUpperCase();
		        	et1.setText(tmpStr);
		        	et1.setSelection(tmpStr.length());
		        }				
			}});		

		
		et2 = (EditText) findViewById(R.id.fhp001_editText2);
		remember_me = (CheckBox) findViewById(R.id.fhp001_checkBox1);
		bt = (ImageView) findViewById(R.id.fhp001_button1);
		bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The typed fields are checked only in manual mode: the ID first, then the
				// password. Each empty field gets its own alert and no request.
				if(TMP_LOGIN_FLG.equals("N")){
					g_user_id = et1.getText().toString();
					USER_ID = et1.getText().toString();
					USER_PW = et2.getText().toString();
					
					if(g_user_id.equals("")){
						errMsg = getString(R.string.plzenterid);
						alert(fhp001.this,errMsg,false);
						
					}else{			
						if(USER_PW.equals("")){
							errMsg = getString(R.string.plzenterpw);
							alert(fhp001.this,errMsg,false);
						}else{
							Log.e("fhp001", "g_user_id="+ g_user_id);	    				
			    			checkLogin();		
						}				
					}	
				}else
				{
					Log.e("fhp001", "g_user_id="+ g_user_id);	    				
	    			checkLogin();	
				}

			}		
		});	
		
		// Fills REMEM_FLG, LOGIN_FLG and the LAST_* values that the following steps read.
		getAccount();
		
		if(REMEM_FLG.equals("Y")){
			remember_me.setChecked(true);
			et1.setText(USER_ID);
		}
		
		//------------點允許登入書---------
		flag = true;
		// Cleared before the version check so that handler1 sees only this check's result.
		errMsg = "";		
		if (isConnect) {				
			thread = new Thread(new Runnable() {
				@Override
				public void run() {					
					try {
						// 產生HttpRequest
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						
						params.add(new BasicNameValuePair("ACT", "CF_CHECK_VER"));
						params.add(new BasicNameValuePair("VER", appVersion));
						params.add(new BasicNameValuePair("PH_TYPE", "Android"));
						
						// 印出除錯資訊
						Log.e("fhp001", params.toString());
						
						// 回傳resp
						String json = JsonPost(params);					
						
						JSONObject verResult = new JSONObject(json);					
						Log.e("fhp001", "json= " + verResult.toString());
						// The version reply uses the key FLG; "0" rejects this version. Any other
						// value lets the login flow continue.
						if(verResult.get("FLG").toString().equals("0")){
							flag = false;									
							errMsg = verResult.getString("MSG");								
						}
					} catch (ClientProtocolException e) {						
						e.printStackTrace();
					} catch (IOException e) {						
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();						
					} finally{
				
						// Sent from finally so that handler1 runs even when the request or parsing
						// failed, and automatic login still proceeds.
						handler1.sendEmptyMessage(0);					
						
					}					
					
				}
			});
			thread.start();
		}
		else{
			// When offline, a stored LOGIN_FLG of "Y" opens the next screen with no server check.
			if(LOGIN_FLG.equals("Y")){
				Login();
			}
	
		}
		//------------點允許登入書--------------

					
	}
	


	private void checkLogin(){
		// Cleared so that the handler's empty-string test reflects only this attempt.
		errMsg = "";
		// Dismissed by handler once the worker thread posts its message.
		myDialog = ProgressDialog.show(fhp001.this,null,  getString(R.string.loginwait));				
		thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Log.e("fhp001", "checkLogin g_user_id="+ g_user_id);	    	
		    	try {  
		    		//產生HttpRequest
					List<NameValuePair> params = new ArrayList<NameValuePair>();				
					
					/* 加入使用者與密碼欄位內容 */
					params.add(new BasicNameValuePair("ACT", "CF_CHECK_LOGIN"));				
					params.add(new BasicNameValuePair("USER_ID", g_user_id));					

                    // In automatic mode the password is sent empty. Otherwise it is Base64 of the
                    // password bytes with NO_WRAP, so no line breaks; for example "ab" becomes
                    // "YWI=".
                    if(TMP_LOGIN_FLG.equals("Y")) {
                        params.add(new BasicNameValuePair("PWD", ""));
                    } else {
                        params.add(new BasicNameValuePair("PWD", Base64.encodeToString(USER_PW.getBytes(), Base64.NO_WRAP)));
                    }
					params.add(new BasicNameValuePair("LOGIN_FLG", TMP_LOGIN_FLG));					



					//回傳resp
					String json = JsonPost(params);
					
					JSONObject loginResult = new JSONObject(json);					

					// The login reply uses the key FLAG; "1" means success, and DATA, SPORT and
					// CREA_DT are then stored on this worker thread before the handler runs.
					if (loginResult.get("FLAG").toString().equals("1")) {
                        JSONObject jsonObject_data = loginResult.getJSONObject("DATA");
                        setAccount(jsonObject_data);
                        JSONArray jsonArray_sports = loginResult.getJSONArray("SPORT");
                        String CREA_DT = loginResult.getString("CREA_DT");
                        setSportsKind(jsonArray_sports, CREA_DT);

                    } else {
                        errMsg = loginResult.getString("MSG");
                        // Clearing the ID stops a rejected automatic account from being reused.
                        g_user_id = "";						
                        TMP_LOGIN_FLG = "N";	// 自動登入被拒：改用輸入的帳號密碼
                    }

		    	}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// Every failure type, including a missing key inside setAccount or
					// setSportsKind, gives the same fhp001_msg01 message.
					errMsg = getResources().getString(R.string.fhp001_msg01);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errMsg = getResources().getString(R.string.fhp001_msg01);
				} catch (IOException e) {
					e.printStackTrace();
					errMsg = getResources().getString(R.string.fhp001_msg01);
				} catch (JSONException e) {
					e.printStackTrace();
					errMsg = getResources().getString(R.string.fhp001_msg01);
				}finally {
					Log.e("fhp001", "checkLogin g_user_id="+ g_user_id);
					// Always posted, so the progress dialog is dismissed and either the error or
					// the next screen follows.
					handler.sendEmptyMessage(1);
				}
		    	
			}
		});
		thread.start();    
	
	}

	private void Login(){
		
		
		Intent intent = new Intent();
		intent.setClass(fhp001.this, fhp002.class);
		Log.e("fhp001", "Login USER_ID="+ g_user_id);
		// fhp002 reads this extra under the same "USER_ID" key; finish() takes the login screen
		// off the back stack.
		intent.putExtra("USER_ID", g_user_id);	
		startActivity(intent);
		finish();	
	}
	
	private void getAccount(){
 		
 		db_reader = SQLite_db.getReadableDatabase();

		// Only the first row is used. Ordering by LAST_FLG desc puts "Y" before "N", so the last
		// logged-in account wins; with no rows, the fields keep their previous values.
		Cursor cur = db_reader.rawQuery("SELECT USER_ID, REMEM_FLG, LOGIN_FLG, LAST_HEIGHT, LAST_WEIGHT, LAST_WAIST, LAST_FAT, LAST_BMI,LAST_FLG FROM REMEMBER_ME WHERE LOGIN_FLG = \"Y\" OR REMEM_FLG = \"Y\" order by LAST_FLG desc", null);
		if(cur.moveToFirst()){
			USER_ID = cur.getString(0).toUpperCase();
			REMEM_FLG = cur.getString(1);
			LOGIN_FLG = cur.getString(2);
			LAST_HEIGHT = cur.getString(3);
			LAST_WEIGHT = cur.getString(4);
			LAST_WAIST = cur.getString(5);
			LAST_FAT = cur.getString(6);
			LAST_BMI = cur.getString(7);
		}
		cur.close();
		db_reader.close();

	}
	
	private void setAccount(JSONObject jsonObject_data) throws JSONException{
		
 		
		db_reader = SQLite_db.getReadableDatabase();
		
		String User_id = "";
		
		// Checks whether this upper-cased account already has a row, to choose between insert and
		// update.
		Cursor cur = db_reader.rawQuery("SELECT USER_ID FROM REMEMBER_ME WHERE USER_ID = ? ", new String[]{g_user_id.toUpperCase()});
		if(cur.moveToFirst()){
			User_id = cur.getString(0).toUpperCase();
		}	
		Log.e("fhp001", "User_id="+ User_id);
		Log.e("fhp001", "g_user_id="+ g_user_id);
		
		cur.close();
		db_reader.close();
		
		
		// A cleared checkbox counts as not remembered.
		if(remember_me != null && remember_me.isChecked()==true){	// onDestroy 後 remember_me 已清除
			remem_flg = "Y";
		}	
		else{
			remem_flg = "N";
		}
		String SQL = "";		
		db_writer = SQLite_db.getWritableDatabase();
		// The inherited LAST_* fields are refreshed too, so later screens see the server's values
		// without re-reading the table.
		LAST_HEIGHT = jsonObject_data.getString("HEIGHT");
		LAST_WEIGHT = jsonObject_data.getString("HEAL_WEIGHT");
		LAST_WAIST = jsonObject_data.getString("HEAL_WAIST");
		LAST_FAT = jsonObject_data.getString("HEAL_PERCENT");
		LAST_BMI = jsonObject_data.getString("HEAL_BMI");
		
	
		// A new account gets a row with LOGIN_FLG and LAST_FLG both "Y".
		if(User_id.equals("")){
			
			SQL = "insert into REMEMBER_ME (USER_ID, LOGIN_FLG, REMEM_FLG,LAST_FLG,LAST_HEIGHT,LAST_WEIGHT,LAST_WAIST,LAST_FAT,LAST_BMI) values (?,\"Y\",?,\"Y\",?,?,?,?,?)";
			Log.e("DB", SQL);
			db_writer.execSQL(SQL, new Object[]{g_user_id.toUpperCase(), remem_flg, LAST_HEIGHT, LAST_WEIGHT, LAST_WAIST, LAST_FAT, LAST_BMI});

			
			//若按下remember me則把其他帳號的旗標改為N，只保有一個帳號為自動登入且旗標為Y
			if(remem_flg.equals("Y")){
					
				SQL = "update REMEMBER_ME set REMEM_FLG = \"N\" WHERE USER_ID <> ? ";	
				db_writer.execSQL(SQL, new Object[]{g_user_id.toUpperCase()});		
			}
					



		}else{

			SQL = "update REMEMBER_ME set LOGIN_FLG   = \"Y\",REMEM_FLG   = ?,LAST_HEIGHT = ?,LAST_WEIGHT = ?,LAST_WAIST  = ?,LAST_FAT    = ?,LAST_BMI    = ?,LAST_FLG ='Y' WHERE USER_ID = ? ";
			Log.e("DB", SQL);
			db_writer.execSQL(SQL, new Object[]{remem_flg, jsonObject_data.getString("HEIGHT"), jsonObject_data.getString("HEAL_WEIGHT"), jsonObject_data.getString("HEAL_WAIST"), jsonObject_data.getString("HEAL_PERCENT"), jsonObject_data.getString("HEAL_BMI"), g_user_id.toUpperCase()});	
			if(remem_flg.equals("Y")){	//同新增時：只保有一個帳號為 remember me
				db_writer.execSQL("update REMEMBER_ME set REMEM_FLG = \"N\" WHERE USER_ID <> ? ", new Object[]{g_user_id.toUpperCase()});
			}


		}
		
			// After either branch only this account keeps LAST_FLG "Y". getAccountRemembeerMe and
			// getAccount's ordering depend on that.
			SQL = "update REMEMBER_ME set LAST_FLG = \"N\" WHERE USER_ID <> ? ";	
			db_writer.execSQL(SQL, new Object[]{g_user_id.toUpperCase()});		

		db_writer.close();
			
	
	}

    private void setSportsKind(JSONArray jsonArray_sports, String CREA_DT) throws JSONException {
        db_reader = SQLite_db.getReadableDatabase();

        String CREA_DT_DB = "";

        // The newest stored CREA_DT stands for the local sport list's version; an empty table
        // leaves it as "".
        Cursor cur = db_reader.rawQuery("SELECT CREA_DT FROM SPORT_KIND ORDER BY CREA_DT DESC ", null);
        if(cur.moveToFirst()){
            CREA_DT_DB = cur.getString(0);
        }

        cur.close();

        db_writer = SQLite_db.getWritableDatabase();

        // The table is replaced as a whole only when the stamps differ. An empty table ("")
        // against any non-empty server stamp reloads everything, while equal stamps leave the rows
        // untouched.
        if(!CREA_DT_DB.equals(CREA_DT)) {

            db_writer.execSQL("DELETE FROM SPORT_KIND ");
            for(int i = 0; i < jsonArray_sports.length(); i++) {

                JSONObject jsonObject_i = jsonArray_sports.getJSONObject(i);
                String SPORT_KIND = jsonObject_i.getString("SPORT_KIND");
                String SPORT_KIND_NM = jsonObject_i.getString("SPORT_KIND_NM");
                String SPORT_PIC = jsonObject_i.getString("SPORT_PIC");
                String BASE_CALOR = jsonObject_i.getString("BASE_CALOR");

                String SQL = "INSERT INTO SPORT_KIND (SPORT_KIND, SPORT_KIND_NM, SPORT_PIC, BASE_CALOR, CREA_DT)  VALUES (?, ?, ?, ?, ?) ";
                Log.e("DB", SQL);
                db_writer.execSQL(SQL, new Object[]{SPORT_KIND, SPORT_KIND_NM, SPORT_PIC, BASE_CALOR, CREA_DT});



            }

        }

        db_writer.close();


    }
}
