/*
 * Shows one exercise record and its GPS track on a map. For records still held only on the device,
 * it lets the user correct the distance and upload the record. Nothing is loaded until the map is
 * ready: onMapReady stores the map and calls startWork, which branches on the C_PROG_CODE intent
 * extra. For FHP030, the record and track come from the local SQLite tables SPORT_REC, SPORT_KIND
 * and SPORT_GPS_REC. For FHP003, the record is requested from the server, and handleJson fills the
 * fields, the layout and the track stored under the server sequence. An upload runs on a worker
 * thread and reports back through a Handler, which returns to fhp030 on success.
 */
package com.galnoBex.fmchealth;

import Database.DatabaseHelper;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoBex.fmchealth.fhp030_record.Singleton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class fhp031 extends MainActivity implements OnMapReadyCallback {

	private String Tag = "fhp031";

	/**
	 * The upload worker thread writes these two fields, and the handler reads them after the
	 * worker signals; errMsg is shown in an alert when flag is false.
	 */
	private String errMsg = "";
	private boolean flag = false;
	/**
	 * Null until the first upload; it is shown just before the worker starts and dismissed in the
	 * handler.
	 */
	private ProgressDialog myDialog = null;

	// Singleton
	private Singleton sharedInstance = Singleton.getSharedInstance();

	private TextView sportName, mapCoverMsg;
	private ImageView sportIcon, handInput, healthImport, mapCover;
	private EditText sportDate, sportDateTime, sportHour, sportMin, sportSec, sportDistance, sportStep, sportCalories;

	private GoogleMap googleMap;
	private MapFragment mapFragment;
	/**
	 * The track loaders add to this polyline point by point and create it on first use if it is
	 * still null.
	 */
	private PolylineOptions polylineOptions;
	/**
	 * cameraPoint is the first track point, used for the start marker and the camera target;
	 * endPoint is the last point, used for the end marker. Both stay null when no track rows
	 * exist, and then the map cover stays visible.
	 */
	private LatLng endPoint, cameraPoint;

	/**
	 * These strings hold the record currently shown and are shared by the loading, display and
	 * upload methods; startWork resets all of them except C_MOD_FLG to "" before loading.
	 */
	private String LOCAL_SP_SEQ, WEIGHT, SPORT_DT, SPORT_TIME_S, SPORT_KIND, C_MOD_FLG;
	private String SPORT_KIND_NM, SPORT_PIC, SPORT_H, SPORT_M, SPORT_S;
	private String SPORT_DIST, SPORT_CALORIES, SPORT_STEP, HAND_FLG, SHOW_FLG;
	private String BASE_CALOR, CREA_DT, HANG_FLG;

	/**
	 * The GPS_ fields hold the cursor row being read while a track is built; SER_SP_SEQ is the
	 * server sequence from the C_SP_SEQ extra, used to find track rows stored under it.
	 */
	private String GPS_SP_GPS_SEQ, GPS_SER_SP_SEQ, GPS_SP_LAT, GPS_SP_LNG, GPS_SP_TIME, GPS_SP_SEQ;
	private int SER_SP_SEQ;

	private ServiceConnection recordServiceConnection;

	/**
	 * Filled in pixels by getScreenSize at the start of startWork.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there even though the
	 * upload worker sends the message; this is where the worker's outcome reaches the UI.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The worker sends its message from a finally block, so the dialog is dismissed after
			// success, a server refusal or a caught exception alike.
			myDialog.dismiss();

			// On success the local SPORT_REC row has already been deleted, so the screen goes back
			// to fhp030 rather than staying on a record that is gone locally.
			if(flag){
				Log.d(TAG,"結束");
				Intent intent = new Intent();
				intent.setClass(fhp031.this, fhp030.class);
				startActivity(intent);
				fhp031.this.finish();
			}else{
				alert(fhp031.this, errMsg, false);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp031);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp031_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		// Views must be bound before initialMap, because startWork, reached through onMapReady,
		// writes into them.
		initialLayout();
		// The map loads asynchronously; all record loading waits for onMapReady.
		initialMap();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Only records opened from FHP030 get the upload menu, which supplies the
		// record_upload_to_server item handled in onOptionsItemSelected.
		if(getIntent().getExtras().getString("C_PROG_CODE").equals("FHP030")){

			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.record_upload031, menu);

		}
		
		return true;
	}

	private void startWork(){

		getScreenSize();

		// 一開始為空字串，若有讀取到資料表則作改變
		LOCAL_SP_SEQ = "";
		WEIGHT = "";
		SPORT_DT = "";
		SPORT_TIME_S = "";
		SPORT_KIND = "";
		SPORT_H = "";
		SPORT_M = "";
		SPORT_S = "";
		SPORT_DIST = "";
		SPORT_CALORIES = "";
		BASE_CALOR = "";
		CREA_DT = "";
		HANG_FLG = "";
		SPORT_KIND_NM = "";
		SPORT_STEP = "";
		HAND_FLG ="";
		SHOW_FLG = "";
		SPORT_PIC = "";

		// 判斷是從哪支程式叫出來的
		Intent i = getIntent();

		// if extra bundle exists
		if(i.hasExtra("C_PROG_CODE")){

			// 從 fhp030 轉進來，相對應的 local 資料表的 primary key 為 SP_SEQ
			if(i.getExtras().getString("C_PROG_CODE").equals("FHP030")){

				// C_MOD_FLG is kept for putDataToLayout, where "N" makes the distance field
				// uneditable.
				LOCAL_SP_SEQ = i.getExtras().getString("C_LOCAL_SP_SEQ");
				C_MOD_FLG = i.getExtras().getString("C_MOD_FLG");

				// Fills the record fields and HANG_FLG from SPORT_REC; if no row matches, HANG_FLG
				// stays "" and the map cover is shown below.
				getUnUploadDataFromTable_SPORT_REC();

			}

			// 從 fhp003 轉進來，相對應的 server 端的資料資料的 primary key 為SP_SEQ
			else if(i.getExtras().getString("C_PROG_CODE").equals("FHP003")){

				// parseInt throws NumberFormatException if the C_SP_SEQ extra is not a whole
				// number.
				SER_SP_SEQ = Integer.parseInt(i.getExtras().getString("C_SP_SEQ"));
				C_MOD_FLG = i.getExtras().getString("C_MOD_FLG");
				
				// The detail request is asynchronous; its reply arrives in handleJson, so the code
				// after this branch still sees the empty defaults.
				if(isConnect){

					// 取得某筆資料的運動記錄
					Map<String, String> map = new HashMap<>();
					Log.d(Tag, "SER_SP_SEQ : " + SER_SP_SEQ);
					map.put("SP_SEQ", ""+SER_SP_SEQ);

					new JsonApiTask("CF_SHOW_SPORTS_DETAIL", map).execute();

				}else{

					alert(fhp031.this, getResources().getString(R.string.unconnected), false);
					
				}

			}
			// 其他程式進來
			else{

				alert(fhp031.this, getResources().getString(R.string.fhp031_sport_record_error), false);
				// finish only schedules the close, so the rest of startWork still runs with empty
				// fields and ends by showing the map cover.
				finish();

			}

			// Only "N" draws a track here. For FHP003, HANG_FLG is still "" at this point, so the
			// cover is shown and the server track is drawn later by putMapInfoToLayout.
			if(HANG_FLG.equals("N")){

				Log.d(Tag, "** Step2：取得軌跡資訊 **");

				// Must run before drawing, since it fills polylineOptions, cameraPoint and
				// endPoint.
				getUnUploadDataFromTable_SPORT_GPS_REC();

				// draw
				polylineOptions.width(15);
				polylineOptions.color(Color.parseColor("#FFF000FF"));
				// With no GPS rows an empty polyline is still added, and both markers below are
				// skipped.
				googleMap.addPolyline(polylineOptions);

				// Create start mark
				if(cameraPoint != null){
					MarkerOptions startPointMark = new MarkerOptions();
					startPointMark.position(cameraPoint);
					startPointMark.title(getString(R.string.fhp031_start));
					startPointMark.snippet("Latitude: " + cameraPoint.latitude + "   Longitude: " + cameraPoint.longitude);
					googleMap.addMarker(startPointMark);
				}
				
				// Create end mark
				if(endPoint != null){
					// With a single GPS row, cameraPoint and endPoint are the same point, so both
					// markers sit on one spot.
					MarkerOptions endPointMark = new MarkerOptions();
					endPointMark.position(endPoint);
					endPointMark.title(getString(R.string.fhp031_final));
					endPointMark.snippet("Latitude: " + endPoint.latitude + "   Longitude: " + endPoint.longitude);
					googleMap.addMarker(endPointMark);
				}
				
				
				// Animate the camera to the start point with a zoom of 16.
				if(cameraPoint != null) {
					// The camera faces north with no tilt; the cover image is hidden only when
					// there is a start point to look at.
					CameraPosition cameraPosition = new CameraPosition.Builder().target(cameraPoint).zoom(16f).bearing(0).tilt(0).build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					mapCover.setVisibility(View.GONE);
					mapCoverMsg.setVisibility(View.GONE);
				}else{
					mapCover.setVisibility(View.VISIBLE);
					mapCoverMsg.setVisibility(View.VISIBLE);
				}
				
			}else{
				
				mapCover.setVisibility(View.VISIBLE);
				mapCoverMsg.setVisibility(View.VISIBLE);
				
			}

			// Local records are displayed now; server records are displayed by handleJson when the
			// reply arrives.
			if(i.getExtras().getString("C_PROG_CODE").equals("FHP030")){
				putDataToLayout();
			}


		}else{
			alert(fhp031.this, getResources().getString(R.string.fhp031_sport_record_error), false);
			finish();	
		}

	}

	/***********************************************************************************************************************************************
	 * 取得單筆運動資料
	 ***********************************************************************************************************************************************/

	// 這裡傳的 local primary key 為 SP_SEQ
	private void getUnUploadDataFromTable_SPORT_REC(){

		// The key is bound as a parameter; the getCount check keeps reads off an empty cursor,
		// leaving the "" defaults in place.
		Cursor c = SQLite_db.getWritableDatabase().rawQuery("SELECT * FROM SPORT_REC WHERE SP_SEQ = ?", new String[]{String.valueOf(LOCAL_SP_SEQ)});
		c.moveToFirst();

		Log.d(Tag, "c.getCount()" + c.getCount());

		if(c.getCount() > 0){

			LOCAL_SP_SEQ = c.getString(c.getColumnIndex("SP_SEQ"));
			WEIGHT = c.getString(c.getColumnIndex("WEIGHT"));
			SPORT_DT = c.getString(c.getColumnIndex("SPORT_DT"));
			SPORT_TIME_S = c.getString(c.getColumnIndex("SPORT_TIME_S"));
			SPORT_KIND = c.getString(c.getColumnIndex("SPORT_KIND"));
			SPORT_H = c.getString(c.getColumnIndex("SPORT_H"));
			SPORT_M = c.getString(c.getColumnIndex("SPORT_M"));
			SPORT_S = c.getString(c.getColumnIndex("SPORT_S"));
			// Distance and calories are read as doubles and turned into text, e.g. 3.5 becomes
			// "3.5"; putDataToLayout reformats them.
			SPORT_DIST = String.valueOf(c.getDouble(c.getColumnIndex("SPORT_DIST")));
			SPORT_CALORIES = String.valueOf(c.getDouble(c.getColumnIndex("SPORT_CALORIES")));
			SPORT_STEP = c.getString(c.getColumnIndex("SPORT_STEP"));
			HANG_FLG = c.getString(c.getColumnIndex("HANG_FLG"));
			
		}
		c.close();

		// Name, icon key and base calories come from SPORT_KIND by kind code; with no match they
		// stay "", and the icon then falls back to s22.
		c = SQLite_db.getWritableDatabase().rawQuery("SELECT * FROM SPORT_KIND WHERE SPORT_KIND = ?", new String[]{String.valueOf(SPORT_KIND)});
		c.moveToFirst();

		if(c.getCount() > 0){

			SPORT_KIND_NM = c.getString(c.getColumnIndex("SPORT_KIND_NM"));
			SPORT_PIC = c.getString(c.getColumnIndex("SPORT_PIC"));
			BASE_CALOR = c.getString(c.getColumnIndex("BASE_CALOR"));
			CREA_DT = c.getString(c.getColumnIndex("CREA_DT"));

		}
		c.close();

	}

	// 這裡傳的 local primary key 為 SP_SEQ
	private void getUnUploadDataFromTable_SPORT_GPS_REC(){

		// Reads every GPS row with the local SP_SEQ, in the order the query returns them.
		Cursor c = SQLite_db.getWritableDatabase().rawQuery("SELECT * FROM SPORT_GPS_REC WHERE SP_SEQ = ?", new String[]{String.valueOf(LOCAL_SP_SEQ)});

		// map config
		if(polylineOptions == null){
			polylineOptions = new PolylineOptions();
		}

		// 移動cursor到第一筆資料位置
		c.moveToFirst();

		Log.d(Tag, "####### " + c.getCount());
		// Each row adds one LatLng. With three rows, for example, cameraPoint is row 0 and
		// endPoint is row 2.
		for(int i = 0; i < c.getCount(); i++){

			Log.d(Tag, "getUnUploadDataFromTable_SPORT_GPS_REC i " + i);

			GPS_SP_GPS_SEQ = c.getString(c.getColumnIndex("SP_GPS_SEQ"));
			GPS_SP_SEQ = LOCAL_SP_SEQ;
			GPS_SP_TIME = c.getString(c.getColumnIndex("SP_TIME"));
			GPS_SP_LNG = c.getString(c.getColumnIndex("SP_LNG"));
			GPS_SP_LAT = c.getString(c.getColumnIndex("SP_LAT"));

			// Coordinates are stored as text; parseDouble throws NumberFormatException on a
			// non-numeric value, and nothing here catches it.
			LatLng p = new LatLng(Double.parseDouble(GPS_SP_LAT), Double.parseDouble(GPS_SP_LNG));

			polylineOptions.add(p);

			// set up camera point for camera view
			if(i == 0){
				cameraPoint = p;
			}

			// set up end point to add a mark
			if(i == c.getCount()-1){
				endPoint = p;
			}

			// 移動到下一筆資料
			c.moveToNext();

		}
		c.close();

	}

	/***********************************************************************************************************************************************
	 * Map config
	 ***********************************************************************************************************************************************/
	private void initialMap(){

		// initial map fragment
		mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.upload_record_map);
		// The map service calls onMapReady on the main thread once the map is available.
		mapFragment.getMapAsync(this);

	}

	@Override
	public void onMapReady(GoogleMap map) {

		Log.i(TAG, "onMapReady");

		map.setContentDescription("Google Map with polylines.");

		// googleMap must be set before startWork, because every drawing path uses it.
		googleMap = map;

		startWork();

	}

	/***********************************************************************************************************************************************
	 * Event Listeners
	 ***********************************************************************************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// ret stays false and is returned only by the upload case after it starts the worker.
		boolean ret = false;
		Log.i(TAG,"onOptionsItemSelected");
		Intent intent = new Intent();

		switch (item.getItemId()) {

		case android.R.id.home:

			Log.d(TAG, "action bar 上面的返回鍵");

			Intent i = getIntent();
			// FHP030 records ask for confirmation through showWarningbackDialog; records from
			// elsewhere close directly.
			if(i.getExtras().getString("C_PROG_CODE").equals("FHP030")){
				showWarningbackDialog();
			}else{
				finish();
			}

			break;

		// Item ids 0 and 1 are not in the upload menu; id 1 opens fhp002 with CLEAR_TOP, which
		// removes activities above an existing fhp002 in the task.
		case Menu.NONE + 0:
			Logout();
			break;

		case Menu.NONE + 1:
			intent = new Intent(fhp031.this, fhp002.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.finish();
			break;

		case R.id.record_upload_to_server:

			// 判斷使用者有無輸入距離，符合格式將距離字串轉換成浮點數
			String s = sportDistance.getText().toString();
			// This split and the logging below only trace the input; the accept or reject decision
			// comes from checkInputDistance.
			String[] sArry = s.split("\\.");

			for(int q=0;q<sArry.length;q++)
			{
				Log.e("split ",sArry[q]);
			}

			Log.e("split ",""+sportDistance.getText().toString().contains("."));
			Log.e("split ",""+sportDistance.getText().toString().contains("\\."));

			// Rejected input shows a format alert, and nothing is saved or sent.
			if(!checkInputDistance(sportDistance.getText().toString())){
				alert(fhp031.this, getString(R.string.fhp031_correct_fromat), false);
				return false;
			}

			// 如果沒有網路
			if(!isConnect){

				// Offline, only the edited distance is written back to the local SPORT_REC row, so
				// the correction is kept for a later upload.
				ContentValues args = new ContentValues();
				args.put("SPORT_DIST", sportDistance.getText().toString());
				SQLite_db.getWritableDatabase().update("SPORT_REC", args,  "SP_SEQ=?", new String[]{String.valueOf(LOCAL_SP_SEQ)});

				alert(fhp031.this, getString(R.string.fhp031_network_warning_msg), true);

				return false;

			}
			
			myDialog = ProgressDialog.show(this,null, getString(R.string.wait));
			// The network post runs off the main thread; results come back only through flag,
			// errMsg and the handler.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					try{
						JSONObject holder;
						JSONArray jsonArr = new JSONArray();

						holder = new JSONObject();

						// 取得體重
						getUserIdAndWeight();

						holder.put("LOCAL_SP_SEQ", LOCAL_SP_SEQ);
						// USER_ID in the payload comes from the singleton, while
						// getUserIdAndWeight looks the weight up by the USER_ID field.
						holder.put("USER_ID", sharedInstance.getg_user_id());
						holder.put("WEIGHT", WEIGHT);
						Log.d(TAG, "USER_ID " + USER_ID + " WEIGHT" +WEIGHT);
						holder.put("SPORT_DT", SPORT_DT);
						holder.put("SPORT_TIME_S", SPORT_TIME_S);
						holder.put("SPORT_KIND", SPORT_KIND);
						holder.put("SPORT_H", SPORT_H);
						holder.put("SPORT_M", SPORT_M);
						holder.put("SPORT_S", SPORT_S);
						try{
							// The distance is taken from the text field with three decimals, e.g.
							// "12.5" is sent as "12.500"; text that Float.parseFloat rejects is
							// sent as "0".
							holder.put("SPORT_DIST", String.format("%.3f", Float.parseFloat(sportDistance.getText().toString())));
						}catch(Exception e){
							holder.put("SPORT_DIST", "0");
						}
						holder.put("SPORT_STEP", SPORT_STEP);
						holder.put("SPORT_CALOR", SPORT_CALORIES);
						holder.put("HAND_FLG", "N");

						// The payload is an array holding only this record, posted as the SP field
						// with ACT CF_ADD_SPORT_RECORD.
						jsonArr.put(holder);

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("ACT", "CF_ADD_SPORT_RECORD"));
						params.add(new BasicNameValuePair("SP", jsonArr.toString()));

						Log.d(TAG,jsonArr.toString());
						Log.d(TAG,"params:" + params.toString());
						String result = JsonPost(params);
						JSONObject delResult = new JSONObject(result);

						// An FLG other than "1" or "0" leaves flag and errMsg unchanged.
						if(delResult.get("FLG").toString().equals("1")){	//修改成功

							flag = true;

							try {
								Log.d("handleJson CF_SHOW_SPORTS_DETAIL", delResult.toString());

								// SP_SN maps each sent LOCAL_SP_SEQ to a server sequence. With
								// LOCAL_SP_SEQ "7" and SP_SN {"7":"1234"}, server_seq is "1234".
								String server_seq = delResult.getJSONObject("SP_SN").getString(LOCAL_SP_SEQ);
								Log.d(Tag, "server_seq : " + server_seq);

								// GPS rows are re-keyed to the server sequence first, so the track
								// stays reachable through SER_SP_SEQ, as putMapInfoToLayout
								// queries it, after the local record row is deleted.
								update_SPORT_GPS_REC(LOCAL_SP_SEQ, server_seq);
								delete_SPORT_REC(LOCAL_SP_SEQ);

							} catch (Exception e) {
								e.printStackTrace();
								alert(fhp031.this, e.getMessage(), false);

							}


						}else if(delResult.get("FLG").toString().equals("0")){	//修改失敗

							flag = false;
							errMsg = delResult.get("MSG").toString();

						}

					} catch (ClientProtocolException e) {
						e.printStackTrace();
						errMsg = e.getMessage();
					} catch (IOException e) {
						e.printStackTrace();
						errMsg = e.getMessage();
					} catch (JSONException e) {
						e.printStackTrace();
						errMsg = e.getMessage();
					} finally{
						// Sending from finally means the handler hears about every outcome,
						// including exceptions not caught above.
						handler.sendEmptyMessage(0);
					}

				}

			});

			thread.start();

			// Returns at once; the upload outcome arrives later in the handler.
			return ret;

		default:
			break;
		}
		return true;

	}

	/**
	 * Confirm calls onBackPressed and then, unless the screen was opened from FHP003, opens fhp030
	 * and finishes; Cancel only closes the dialog. The only shown caller runs for FHP030 records,
	 * so fhp030 is always reopened there.
	 */
	private void showWarningbackDialog(){

		final AlertDialog warningDialog =  new AlertDialog.Builder(this).create();

		warningDialog.setTitle(getString(R.string.fhp030_warning));
		warningDialog.setMessage(getString(R.string.fhp030_remind));

		warningDialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				fhp031.this.onBackPressed();

				if(!getIntent().getExtras().getString("C_PROG_CODE").equals("FHP003")){

					Intent intent = new Intent();
					intent.setClass(fhp031.this, fhp030.class);
					fhp031.this.startActivity(intent);
					fhp031.this.finish();

				}
			}
		});

		warningDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		warningDialog.show();


	}

	/***********************************************************************************************************************************************
	 * helper method to Other
	 ***********************************************************************************************************************************************/

	private void getUserIdAndWeight(){

		// connect to local sqlite db
		DatabaseHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();

		String SQL = "SELECT * FROM REMEMBER_ME where user_id=?";

		// get weight
		Cursor c = db.rawQuery(SQL, new String[]{String.valueOf(USER_ID)});

		// move into first record
		c.moveToFirst();

		// If REMEMBER_ME has no row for USER_ID, the singleton keeps its earlier weight, and
		// WEIGHT takes that value.
		if(c.getCount() > 0){

			// LAST_WEIGHT is read as an int, so WEIGHT becomes whole-number text such as "65".
			int weight = c.getInt(c.getColumnIndex("LAST_WEIGHT"));
			
			sharedInstance.setC_WEIGHT(weight);
			
		}
		
		Log.d(Tag, "onMapReady w " + sharedInstance.getC_WEIGHT());
		
		WEIGHT = sharedInstance.getC_WEIGHT()+"";
		
		Log.d(Tag, "onMapReady w " + sharedInstance.getC_WEIGHT());

		c.close();
		helper.close();
		db.close();
	}

	// 判斷使用者輸入的距離格式是否正確
	private boolean checkInputDistance(String s){

		String[] sArry = s.split("\\.");

		for(int q=0;q<sArry.length;q++)
		{
			Log.e("split ",sArry[q]);
		}

		// "" splits into one empty part and is caught by equals(""); "." splits into zero parts.
		if(sportDistance.getText().toString().equals("") || sArry.length == 0 ||sportDistance.getText().toString().equals(".")){

			Log.e(Tag, "字串為空字串或dot");

			return false;
		}else{

			if(sportDistance.getText().toString().contains(".")){

				Log.e("小數點","");

				// "12." splits into one part and fails this check; "1.2.3" splits into three; ".5"
				// gives an empty first part, which is rejected two checks below.
				if(sArry.length != 2){
					Log.e("小數點","split.length "+sArry.length);
					return false;
				}else if(sArry[0].length() > 4){

					Log.e("小數點","1 split[0].length "+sArry[0].length());

					return false;

				}else if(sArry[0].length() <= 0){
					Log.e("小數點","2 split[0].length "+sArry[0].length());
					return false;
				}else if(sArry[1].length() > 2){

					Log.e("小數點","3 split[1].length "+sArry[1].length());
					return false;
				}else if(sArry[1].length() <= 0){

					Log.e("小數點","4 split[1].length "+sArry[1].length());
					return false;
				}else{
					return true;
				}
			}else{

				Log.e("沒小數點","");

				// Without a dot the split always gives one part. The characters themselves are not
				// checked for digits; the upload sends "0" for text that does not parse.
				if(sArry.length != 1){

					Log.e("沒小數點","split.length "+sArry.length);

					return false;
				}else if(sArry[0].length() > 4){

					Log.e("沒小數點","1 split[0].length "+sArry[0].length());
					return false;
				}else if(sArry[0].length() <= 0){

					Log.e("沒小數點","2 split[0].length "+sArry[0].length());
					return false;
				}else{
					return true;
				}
			}
		}

	}

	/**
	 * Binds the views only; no listeners are set here.
	 */
	private void initialLayout(){

		sportIcon = (ImageView) findViewById(R.id.upload_record_icon);
		sportName = (TextView) findViewById(R.id.upload_record_title);
		handInput = (ImageView) findViewById(R.id.upload_record_hand_input);
		healthImport = (ImageView) findViewById(R.id.upload_record_health_import);
		sportDate = (EditText) findViewById(R.id.upload_record_date);
		sportDateTime = (EditText) findViewById(R.id.upload_record_date_time);
		sportHour = (EditText) findViewById(R.id.upload_record_time_hour);
		sportMin = (EditText) findViewById(R.id.upload_record_time_min);
		sportSec = (EditText) findViewById(R.id.upload_record_time_sec);
		sportDistance = (EditText) findViewById(R.id.upload_record_distance);
		sportStep = (EditText) findViewById(R.id.upload_record_step);
		sportCalories = (EditText) findViewById(R.id.upload_record_calories);

		mapCover = (ImageView) findViewById(R.id.upload_record_map_cover);
		mapCoverMsg = (TextView) findViewById(R.id.upload_record_map_cover_msg);

	}


	@Override
	protected void onStart() {

		Log.d(Tag, "onStart");
		super.onStart();

	}

	/***********************************************************************************************************************************************
	 * Handle json
	 ***********************************************************************************************************************************************/

	@Override
	protected void handleJson(String api, JSONObject json) {

		// 點選運動紀錄，看下資料
		if(api.equals("CF_SHOW_SPORTS_DETAIL")){

			// A missing key or a non-numeric SPORT_DIST or SPORT_CALOR throws here, which skips
			// the display and alerts the exception message.
			try {
				Log.e("handleJson CF_SHOW_SPORTS_DETAIL", json.toString());

				SPORT_DT = json.getString("SPORT_DT");
				WEIGHT = json.getString("WEIGHT");
				SPORT_TIME_S = json.getString("SPORT_TIME_S");
				SPORT_KIND = json.getString("SPORT_KIND");
				SPORT_KIND_NM = json.getString("SPORT_KIND_NM");
				SPORT_PIC = json.getString("SPORT_PIC");

				SPORT_H = json.getString("SPORT_H");
				SPORT_M = json.getString("SPORT_M");
				SPORT_S = json.getString("SPORT_S");
				SPORT_DIST = String.valueOf(json.getDouble("SPORT_DIST"));
				SPORT_CALORIES = String.valueOf(json.getDouble("SPORT_CALOR"));
				SPORT_STEP = json.getString("SPORT_STEP");

				// HAND_FLG and SHOW_FLG are filled only on this server path, so the hand-input and
				// import icons can appear only for FHP003 records.
				HAND_FLG = json.getString("HAND_FLG");
				SHOW_FLG = json.getString("SHOW_FLG");

				Log.d(Tag, SPORT_DT);
				Log.d(Tag, WEIGHT);
				Log.d(Tag, SPORT_TIME_S);
				Log.d(Tag, SPORT_KIND);
				Log.d(Tag, SPORT_KIND_NM);
				Log.d(Tag, SPORT_PIC);
				Log.d(Tag, SPORT_H);
				Log.d(Tag, SPORT_M);
				Log.d(Tag, SPORT_S);
				Log.d(Tag, SPORT_DIST);
				Log.d(Tag, SPORT_CALORIES);
				Log.d(Tag, SPORT_STEP);
				Log.d(Tag, HAND_FLG);
				Log.d(Tag, SHOW_FLG);

				// HANG_FLG is not read from the reply and stays "", so putMapInfoToLayout always
				// tries to draw the track stored for SER_SP_SEQ.
				putDataToLayout();
				putMapInfoToLayout();

			} catch (Exception e) {
				e.printStackTrace();
				alert(fhp031.this, e.getMessage(), false);
			}

		}

		if(api.equals("CF_ADD_SPORT_RECORD")){
			try {
				Log.d("handleJson CF_SHOW_SPORTS_DETAIL", json.toString());

				// Only reads and logs the server sequence; nothing is stored from this branch.
				String server_seq = json.getJSONObject("SP_SN").getString(LOCAL_SP_SEQ);
				Log.d(Tag, "server_seq : " + server_seq);


			} catch (Exception e) {
				e.printStackTrace();
				alert(fhp031.this, e.getMessage(), false);
			}
		}

	}

	private void putDataToLayout(){

		Log.d(Tag, "!!!!!" + getImageResourceId(SPORT_PIC));

		sportIcon.setImageResource(getImageResourceId(SPORT_PIC));

		sportName.setText(SPORT_KIND_NM);

		// Hand-input icon when both flags are "Y", import icon when HAND_FLG is "I"; otherwise
		// both keep their layout visibility.
		if(SHOW_FLG.equals("Y") && HAND_FLG.equals("Y")){
			handInput.setVisibility(View.VISIBLE);
		}else if(HAND_FLG.equals("I")){
			healthImport.setVisibility(View.VISIBLE);
		}

		sportDate.setText(SPORT_DT);
		sportDateTime.setText(SPORT_TIME_S);

		sportHour.setText(SPORT_H);
		sportMin.setText(SPORT_M);
		sportSec.setText(SPORT_S);

		if(!SPORT_DIST.equals(""))
		{
			try{
				// For example, "3.14159" shows as "3.14"; the 4 is a minimum width, so "123.456"
				// shows as "123.46".
				sportDistance.setText(String.format("%4.2f", Float.parseFloat(SPORT_DIST)));
			}catch(Exception e){
				sportDistance.setText("0");
			}
		}else{
			sportDistance.setText("0");
		}
		if(C_MOD_FLG.equals("N")){
			// Removing the key listener stops typing into the distance field, so such records
			// cannot be corrected here.
			sportDistance.setKeyListener(null);
		}
		sportStep.setText(SPORT_STEP);
		// One decimal, e.g. "12.34" shows as "12.3".
		sportCalories.setText(String.format("%.1f", Float.parseFloat(SPORT_CALORIES)));

	}

	private void putMapInfoToLayout(){

		Log.d(Tag, "" + HANG_FLG);

		// Any HANG_FLG without "Y" draws; on the handleJson path it is always "".
		if(!HANG_FLG.contains("Y")){

			Log.d(Tag, "** Step2：取得軌跡資訊 **");

			// Selects rows stored under the server sequence, which update_SPORT_GPS_REC writes
			// after an upload; with no rows the cover stays visible.
			Cursor c = SQLite_db.getWritableDatabase().rawQuery("SELECT * FROM SPORT_GPS_REC WHERE SER_SP_SEQ = " + SER_SP_SEQ, null);

			// map config
			if(polylineOptions == null){
				polylineOptions = new PolylineOptions();
			}

			// 移動cursor到第一筆資料位置
			c.moveToFirst();

			Log.d(Tag, "####### " + c.getCount());
			// Same point, start and end handling as getUnUploadDataFromTable_SPORT_GPS_REC.
			for(int i = 0; i < c.getCount(); i++){

				Log.d(Tag, "getUnUploadDataFromTable_SPORT_GPS_REC i " + i);

				GPS_SP_GPS_SEQ = c.getString(c.getColumnIndex("SP_GPS_SEQ"));
				GPS_SP_SEQ = LOCAL_SP_SEQ;
				GPS_SP_TIME = c.getString(c.getColumnIndex("SP_TIME"));
				GPS_SP_LNG = c.getString(c.getColumnIndex("SP_LNG"));
				GPS_SP_LAT = c.getString(c.getColumnIndex("SP_LAT"));

				LatLng p = new LatLng(Double.parseDouble(GPS_SP_LAT), Double.parseDouble(GPS_SP_LNG));

				polylineOptions.add(p);

				// set up camera point for camera view
				if(i == 0){
					cameraPoint = p;
				}

				// set up end point to add a mark
				if(i == c.getCount()-1){
					endPoint = p;
				}

				// 移動到下一筆資料
				c.moveToNext();

			}
			c.close();

			// draw
			polylineOptions.width(15);
			polylineOptions.color(Color.parseColor("#FFF000FF"));
			googleMap.addPolyline(polylineOptions);

			// Create start mark
			if(cameraPoint != null){
				MarkerOptions startPointMark = new MarkerOptions();
				startPointMark.position(cameraPoint);
				startPointMark.title(getString(R.string.fhp031_start));
				startPointMark.snippet("Latitude: " + cameraPoint.latitude + "   Longitude: " + cameraPoint.longitude);
				googleMap.addMarker(startPointMark);
			}

			// Create final mark
			if(endPoint != null){
				MarkerOptions endPointMark = new MarkerOptions();
				endPointMark.position(endPoint);
				endPointMark.title(getString(R.string.fhp031_final));
				endPointMark.snippet("Latitude: " + endPoint.latitude + "   Longitude: " + endPoint.longitude);
				googleMap.addMarker(endPointMark);
			}


			// Animate the camera to the start point with a zoom of 16.
			if(cameraPoint != null){
				CameraPosition cameraPosition = new CameraPosition.Builder().target(cameraPoint).zoom(16f).bearing(0).tilt(0).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				mapCover.setVisibility(View.GONE);
				mapCoverMsg.setVisibility(View.GONE);
			}else{
				mapCover.setVisibility(View.VISIBLE);
				mapCoverMsg.setVisibility(View.VISIBLE);
			}

		}else{

			mapCover.setVisibility(View.VISIBLE);
			mapCoverMsg.setVisibility(View.VISIBLE);
			Log.d(Tag, "畫地圖失敗");
		}
	}

	private int getImageResourceId(String id){
		// Substring checks run from s00 to s21 and the first hit wins, so a key containing "s05"
		// maps to s05; anything else, including "", maps to s22.
		if(id.contains("s00")){
			return R.drawable.s00;
		}
		if(id.contains("s01")){
			return R.drawable.s01;
		}
		if(id.contains("s02")){
			return R.drawable.s02;
		}
		if(id.contains("s03")){
			return R.drawable.s03;
		}
		if(id.contains("s04")){
			return R.drawable.s04;
		}
		if(id.contains("s05")){
			return R.drawable.s05;
		}
		if(id.contains("s06")){
			return R.drawable.s06;
		}
		if(id.contains("s07")){
			return R.drawable.s07;
		}
		if(id.contains("s08")){
			return R.drawable.s08;
		}
		if(id.contains("s09")){
			return R.drawable.s09;
		}
		if(id.contains("s10")){
			return R.drawable.s10;
		}
		if(id.contains("s11")){
			return R.drawable.s11;
		}
		if(id.contains("s12")){
			return R.drawable.s12;
		}
		if(id.contains("s13")){
			return R.drawable.s13;
		}
		if(id.contains("s14")){
			return R.drawable.s14;
		}
		if(id.contains("s15")){
			return R.drawable.s15;
		}
		if(id.contains("s16")){
			return R.drawable.s16;
		}
		if(id.contains("s17")){
			return R.drawable.s17;
		}
		if(id.contains("s18")){
			return R.drawable.s18;
		}
		if(id.contains("s19")){
			return R.drawable.s19;
		}
		if(id.contains("s20")){
			return R.drawable.s20;
		}
		if(id.contains("s21")){
			return R.drawable.s21;
		}

		return R.drawable.s22;
	}

	/*********************************************************************************************************
	 * 本地資料表 SPORT_GPS_REC, SPORT_REC UPDATE AND DELETE
	 *********************************************************************************************************/

	// update SPORT_GPS_REC's SER_SP_SEQ and set SP_SEQ to "NULL"
	private void update_SPORT_GPS_REC(String SP_SEQ, String SER_SP_SEQ){
		ContentValues args = new ContentValues();

		args.put("SER_SP_SEQ", SER_SP_SEQ);
		// SP_SEQ becomes the text "NULL", not an SQL NULL, so these rows no longer match their old
		// local key.
		args.put("SP_SEQ", "NULL");
		SQLite_db.getWritableDatabase().update("SPORT_GPS_REC", args,  " SP_SEQ = ?", new String[]{String.valueOf(SP_SEQ)});

	}

	private void delete_SPORT_REC(String SP_SEQ){

		ContentValues args = new ContentValues();
		args.put("SER_SP_SEQ", SER_SP_SEQ);
		args.put("SP_SEQ", "NULL");
		// Removes the local record row once the server has accepted it.
		SQLite_db.getWritableDatabase().delete("SPORT_REC",  " SP_SEQ = ?", new String[]{String.valueOf(SP_SEQ)});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result code is ignored.
		switch (resultCode) {

		case RESULT_OK:

			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.d(Tag, "onStop");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		Log.d(Tag, "onDestroy");
		super.onDestroy();
	}

	public static float convertDpToPixel(float dp, Context context){
		// For example, 10 dp at density 2.0 gives 20 px.
		return dp * getDensity(context);
	}

	public static float getDensity(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void getScreenSize(){
		// Stores the default display size in pixels in screenWidth and screenHeight.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Unless the screen was opened from FHP003, Back asks for confirmation, and the listener
		// closes the screen on confirm; FHP003 closes directly. The method returns false for every
		// key.
		if(!getIntent().getExtras().getString("C_PROG_CODE").equals("FHP003")){

			if ((keyCode == KeyEvent.KEYCODE_BACK)) {

				AlertDialog isExit = new AlertDialog.Builder(this).create();
				isExit.setTitle(getString(R.string.fhp030_warning));
				isExit.setMessage(getString(R.string.fhp030_remind));
				isExit.setButton(getString(R.string.confirm), listener);
				isExit.setButton2(getString(R.string.cancel), listener);
				isExit.show();
			}
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}

		return false;
	}

	/**監聽對話框裡面的button點擊事件*/
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which){

			switch (which){

			// BUTTON1 is the button set with setButton; any other button, including Cancel, only
			// closes the dialog.
			case AlertDialog.BUTTON1://確認按鈕關閉頁面

				finish();

				break;

			default:
				break;
			}
		}
	};
}
