/*
 * Base activity that its subclasses extend for shared behaviour: a home/logout options menu,
 * logout through the local REMEMBER_ME table, network checks, alert dialogs, numeric input checks,
 * web-service calls and a bitmap cache. Calls go as form-encoded UTF-8 POSTs to the WEBSER_URL
 * resource through JsonPost, either by JsonApiTask, which parses the reply and hands it to an
 * overridden handleJson, or by JsonApiThread, which posts the raw reply to a Handler such as
 * ApiHandler. Both send the static USER_ID unless the caller overrides it. The static user fields
 * are shared by every subclass instance, so logging out clears USER_ID for all screens.
 */
package com.galnoBex.fmchealth;

import Database.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.galnoBex.fmchealth.fhp030_record.Singleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainActivity extends Activity {
	protected SQLiteDatabase db_writer;
	protected SQLiteDatabase db_reader;
	protected DatabaseHelper SQLite_db;
	/**
	 * Stops the "unconnected" alert from being shown twice; set in alert and reset in onStop.
	 */
	protected boolean isAlertUnconnected;
	private AlertDialog.Builder builder;
	String TAG = "Main"; //debug 時過濾用
	
	protected ProgressDialog progressDialog;
	
	public boolean isConnect = false;
	boolean isShowUnconnectedDialog = false;
	
	/**
	 * Static, so the value set by one screen is seen by every later screen until Logout clears it.
	 */
	protected static String USER_ID = "";
	protected static String LAST_WEIGHT ;
	protected static String LAST_HEIGHT ;
	protected static String LAST_BMI = "";
	protected static String LAST_FAT;
	protected static String LAST_WAIST;
	protected static String NICKNAME = "";
	protected static String USER_NAME = "";
	
	protected String[] newsLevel;
	private String unconnected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Labels in the order public, friend, myself, read in the current locale.
		this.newsLevel = new String[] { this.getString(R.string.to_public)
				, this.getString(R.string.to_friend), this.getString(R.string.to_myself)};
		// The cache is an instance field, so this clears only the entries of this activity
		// instance.
		this.picMap.clear();
		unconnected = getString(R.string.unconnected);
		SQLite_db = new DatabaseHelper(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed each time the screen becomes visible, and again on every user interaction.
		isConnect = check_network();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isAlertUnconnected = false;
	}
	
	public boolean onCreateOptionsMenuSuper(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result;
		// The fhp002 screen, which is the home screen, gets no extra items; every other screen
		// gets Home (id 1) and Logout (id 0).
		if (this.getClass().getName().endsWith("fhp002")) {
			result= super.onCreateOptionsMenu(menu);
		} else {
			menu.add(0, 1, 0, getString(R.string.home)).setIcon(
					android.R.drawable.ic_menu_revert);
			menu.add(0, 0, 1, getString(R.string.logout_title)).setIcon(
					android.R.drawable.ic_lock_power_off);
			result= super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it = new Intent();
		// The ids match those given in onCreateOptionsMenu; android.R.id.home is the action-bar up
		// button.
		switch (item.getItemId()) {
		case 0:
			this.Logout();
			break;
		case 1:
			Singleton s = Singleton.getSharedInstance();
			it = new Intent(this, fhp002.class);
			// CLEAR_TOP reuses an fhp002 already in the back stack and drops the screens above it,
			// instead of stacking another copy.
			it.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("USER_ID",s.getg_user_id());
			startActivity(it);
			this.finish();
			break;
		case android.R.id.home:
			Log.d(TAG,"action bar 上面的返回鍵");
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the remembered-login flag for the current user, then resets the static USER_ID and
	 * returns to fhp001. The update must run before USER_ID is cleared, because it matches on that
	 * value, upper-cased.
	 */
	protected void Logout(){
		db_writer = SQLite_db.getWritableDatabase();
    	String SQL = "update REMEMBER_ME set LOGIN_FLG = \"N\" WHERE USER_ID = ? ";
		Log.e("DB",SQL);
		db_writer.execSQL(SQL, new Object[] { USER_ID.toUpperCase() });
		db_writer.close();
		USER_ID = "";
		Intent i = new Intent(this, fhp001.class);
		startActivity(i);
		this.finish();
	}
	
	/**
	 * Sends the pairs as a form-encoded UTF-8 body and returns the whole reply. Lines are joined
	 * without separators, so a reply of "{\"a\":" and "1}" becomes "{\"a\":1}". This blocks on the
	 * network, so it is called from worker threads such as JsonApiTask and JsonApiThread.
	 */
	protected String JsonPost(List<NameValuePair> params) throws ClientProtocolException, IOException{
		HttpClient httpclient = new DefaultHttpClient();
        //依據 nameValuePairs 的內容向URL發送請求並且取得回應
        String SAVE_URL = getResources().getString(R.string.WEBSER_URL);
        HttpPost httpRequest_save = new HttpPost(SAVE_URL);
        httpRequest_save.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));    
        HttpResponse response = httpclient.execute(httpRequest_save);
        InputStream is = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        String result = "";
        while ((line = reader.readLine()) != null) {
            result += line;
        }
        Log.e("JsonPost", result);
        reader.close();
        return result;
	}
	
	/**
	 * Same as the form version, but sends the JSON object's text as the body with JSON
	 * content-type and accept headers.
	 */
	protected String JsonPost(JSONObject params) throws ClientProtocolException, IOException{
		HttpClient httpclient = new DefaultHttpClient();
        String SAVE_URL = getResources().getString(R.string.WEBSER_URL);
        HttpPost httppost = new HttpPost(SAVE_URL);
        StringEntity se;
    	se = new StringEntity(params.toString(), HTTP.UTF_8);
	    
	    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
	    //sets json to post string
	    httppost.setEntity(se);
	    httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-type", "application/json");    
        HttpResponse response = httpclient.execute(httppost);
        InputStream is = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        String result = "";
        while ((line = reader.readLine()) != null) {
            result += line;
        }
        Log.e("JsonPost", result);
        reader.close();
        return result;
	}
	
	
	public void onUserInteraction () {
		super.onUserInteraction();
		isConnect = check_network();
		if(!isConnect && isShowUnconnectedDialog){
			Log.d(TAG,"已經跳過沒有網路連線的dialog了，將不會再跳一次");
			alert(this,this.getResources().getString(R.string.unconnected),false);
			isShowUnconnectedDialog = true;
		}	
	}
	
	
	protected boolean check_network(){
		// True as soon as any interface reports CONNECTED; the loop keeps going but never resets
		// the result to false.
		boolean isconnect = false;
		ConnectivityManager cm =  
			    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo[] netinfo = cm.getAllNetworkInfo();
		for (NetworkInfo networkInfo : netinfo) {
			if(networkInfo.getState() == NetworkInfo.State.CONNECTED){
				isconnect = true;
			}
		}
		Log.d(TAG, "確認網路" + " isconnect :" + isconnect);
		return isconnect;
	}
	protected void onUserLeaveHint(){
		super.onUserLeaveHint();
	}
	/**
	 * An empty message shows nothing. The "unconnected" message is shown at most once until onStop
	 * clears isAlertUnconnected. When isBack is true, pressing confirm also goes back.
	 */
	protected void alert(Context context,String errMsg ,final boolean isBack) {
		if (!"".equals(errMsg)) {
			if (unconnected.equals(errMsg)) {
				if(isAlertUnconnected){
					return;
				}else{
					isAlertUnconnected = true;
				}
			}
			
			builder = new AlertDialog.Builder(context);
			builder.setMessage(errMsg)
			.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(isBack) {
						onBackPressed();
					}
				}
			}).show();

		}
	}
	
	// 例外的訊息；沒有訊息的網路例外顯示無法連線
	protected String exceptionMessage(Exception e) {
		// Used for network failures, so an exception without a message still gives the user
		// readable text.
		return e.getMessage() != null ? e.getMessage() : getString(R.string.fhp001_msg01);
	}
	
	/**
	 * Checks a decimal string digit by digit: "Y" in chkleft or chkright asks for exactly that
	 * many digits, anything else allows at most that many. Example: "12.34" with (3,"N",2,"Y")
	 * gives llen 2 ≤ 3 and rlen 2 == 2, so true. "012" fails because parseInt gives 12, and "12"
	 * is not "012". A leading minus sign passes and counts toward llen.
	 */
	protected boolean check_number(String val,int lenleft,String chkleft,int lenright,String chkright){
		boolean flag = true;
		
		// split drops trailing empty strings, so "5." arrives as the single part "5" and is
		// checked as an integer.
		String[] nVal = val.split("\\.");
		int llen = 0,rlen = 0;
		try {
			if (nVal.length == 1){
				llen = nVal[0].length();
				if (!(nVal[0].equals("" + Integer.parseInt(nVal[0])))){
					flag = false;
				}
			} else {
				llen = nVal[0].length();
				rlen = nVal[1].length();
				if (!(nVal[0].equals("" + Integer.parseInt(nVal[0])))){
					Log.e("check", "2");
					flag = false;
				}
				// A leading "1" is added so that zeros at the start of the decimals survive the
				// round trip: "05" becomes "105", which parses back to itself.
				if (!(("1" + nVal[1]).equals("" + Integer.parseInt("1" + nVal[1])))){
					Log.e("check", "3");
					flag = false;
				}
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {	//空白整數部分、非數字、位數過多或只有小數點
			return false;
		}
		if(chkleft.equals("Y")){
			if (!(llen == lenleft)){
				Log.e("check", "4");
				flag = false;
			}
		} else {
			if (llen > lenleft){
				Log.e("check", "5");
				flag = false;
			}
		}			
		if(chkright.equals("Y")){
			if (!(rlen == lenright)){
				Log.e("check", "6");
				flag = false;
			}
		} else {
			if (rlen > lenright){
				Log.e("check", "7");
				flag = false;
			}
		}
		return flag;
		
	}
	
	/**
	 * Subclasses override these to receive JsonApiTask results on the UI thread; the base versions
	 * ignore them.
	 */
	protected void handleJson(String api,JSONObject json){}
	
	protected void handleJson(String api,JSONArray json){}
	
	
	/**
	 * Runs one ACT call off the UI thread. The reply is parsed as an object or an array by its
	 * first character, and on success onPostExecute passes it to the matching handleJson;
	 * otherwise it shows an alert.
	 */
	protected class JsonApiTask extends AsyncTask<Void, Void, Void>{
		private Map<String, String> args;
		private String act,jsonType,ErrMsg;
		private JSONObject jsonObject;
		private JSONArray jsonArray;
		
		JsonApiTask(String act){
			this(act,new HashMap<String, String>());
		}
		
		JsonApiTask(String act,Map<String, String> args){
			this.act = act;
			this.args = args;
			// Opens a shared progress dialog unless one is already showing, so the task has to be
			// built on the UI thread. The dialog is dismissed in doInBackground's finally block.
			if(progressDialog == null || !progressDialog.isShowing()) {
				
				final CharSequence strDialogTitle = getString(R.string.wait);
				final CharSequence strDialogBody = getString(R.string.querying);
				progressDialog = ProgressDialog.show(MainActivity.this, strDialogTitle, strDialogBody);
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			ErrMsg = "";
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
		    	params.add(new BasicNameValuePair("ACT",this.act));
		    	// 如果沒有傳遞USER_ID,就帶入當前的USER_ID
		    	if(!args.containsKey("USER_ID")){
		    		params.add(new BasicNameValuePair("USER_ID",USER_ID));
		    	}else if("".equals(args.get("USER_ID"))){
		    		Log.e("Main","pass USER_ID");
		    		args.remove("USER_ID");
		    	}

				Set<Map.Entry<String,String>> allArgs = args.entrySet();
				for (Map.Entry<String,String> me : allArgs){
					params.add(new BasicNameValuePair(me.getKey(), me.getValue()));
				}
				Log.e("Main", params.toString());
			
				String jsonString = JsonPost(params);
				Log.e(act, jsonString);
				// An empty or blank reply makes substring throw StringIndexOutOfBoundsException,
				// which is caught below. A first character other than { or [ leaves both results
				// null.
				jsonType = jsonString.trim().substring(0,1);
				if(jsonType.equals("{")){
					jsonObject = new JSONObject(jsonString);
				}else if(jsonType.equals("[")){
					jsonArray = new JSONArray(jsonString);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				ErrMsg = exceptionMessage(e);
			} catch (IOException e) {
				e.printStackTrace();
				ErrMsg = exceptionMessage(e);
			} catch (JSONException | StringIndexOutOfBoundsException e) {	//非 JSON 或空白回應
				e.printStackTrace();
				ErrMsg = e.getMessage();
			} finally{
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// ErrMsg is an empty string on success, never null from the network branches, which is
			// why equals is used here.
			if(ErrMsg.equals("")){
				if(jsonType.equals("{")){
					handleJson(act, jsonObject);
				}else if(jsonType.equals("[")){
					handleJson(act, jsonArray);
				}else{
					Log.e(TAG,"Not JSON format");
				}			
			}else{
				alert(MainActivity.this, ErrMsg,false);
			}
		}
	}
	/**
	 * Like JsonApiTask, but it does not parse the reply: it always sends one Message whose bundle
	 * holds "json" (null on failure) and "err" (null on success). The given Handler then works on
	 * the thread that owns it.
	 */
	public class JsonApiThread extends Thread{
		private String act, ErrMsg, jsonString;
		private Handler handler;
		private Map<String, String> args;
		
		public JsonApiThread(String act,Handler handler){
			this(act,handler,new HashMap<String, String>());
		}
		
		public JsonApiThread(String act,Handler handler,Map<String, String> args){
			this.act = act;
			this.handler = handler;
			this.args = args;
		}
		
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("ACT",this.act));
	    	// 如果沒有傳遞USER_ID,就帶入當前的USER_ID
	    	if(!args.containsKey("USER_ID")){
	    		params.add(new BasicNameValuePair("USER_ID",USER_ID));
	    	}else if("".equals(args.get("USER_ID"))){
	    		Log.e("Main","pass USER_ID");
	    		args.remove("USER_ID");
	    	}
			Set<Map.Entry<String,String>> allArgs = args.entrySet();
			for (Map.Entry<String,String> me : allArgs){
				params.add(new BasicNameValuePair(me.getKey(), me.getValue()));
			}
			Log.e("Main", params.toString());

			try {
				jsonString = JsonPost(params);
				Log.e(act, jsonString);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				ErrMsg = exceptionMessage(e);
			} catch (IOException e) {
				e.printStackTrace();
				ErrMsg = exceptionMessage(e);
			} finally{
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("json", jsonString);
				data.putString("err", ErrMsg);
				msg.setData(data);
				handler.sendMessage(msg);
			}			
		}
	}
	/**
	 * Default receiver for JsonApiThread messages. A transport error is shown directly. A reply
	 * whose FLG is "0" shows its MSG. Any failure while parsing shows the exception text.
	 */
	public class ApiHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String err = bundle.getString("err");
			if(err != null){
				alert(MainActivity.this, err,false);
			}else{
				try {
					String json = bundle.getString("json");
					Log.e("MAIN", json);
					JSONObject obj = new JSONObject(json);
					if(obj.getString("FLG").equals("0")){
						err = obj.getString("MSG");
						alert(MainActivity.this, err,false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					alert(MainActivity.this, e.getMessage(),false);
				}			
			}
		}
	}
	
	/**
	 * Synchronized because doInBackground reads it on a worker thread while onPostExecute writes
	 * it on the UI thread.
	 */
	private Map<String, Bitmap> picMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Held weakly so a pending download does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
	    private String url;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			// Uses a cached bitmap for a URL seen before; otherwise downloads it.
			return picMap.containsKey(url)?picMap.get(url):Common.downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task still reaches here; nulling the bitmap keeps it out of the view and
			// the cache.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						// Cached only after it is shown, so a download whose view is gone is not
						// stored.
						picMap.put(url, bitmap);
					}
				}
			}
		}
	}
}
