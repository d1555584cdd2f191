/*
 * Lists the signed-in user's locally stored sport records, grouped under date headings, and lets
 * each record be deleted or all of them uploaded. show_list reads SPORT_REC joined with SPORT_KIND
 * and rebuilds the table; it runs from onStart and again after each delete. The upload menu item
 * runs a worker thread that sends every record as one JSON array. On success it moves matching GPS
 * rows to the server's sequence numbers and deletes the user's local records. The worker leaves
 * its outcome in flag and errMsg, then signals handler, which shows the result on the UI thread.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fhp015 extends MainActivity {
	private TableLayout tableLayout = null;
	private ProgressDialog myDialog = null;
  private Thread thread = null;
  private String errMsg = "";
  private int sports_logo;
  /**
   * With the default grouping size of 3, 1234.5 formats as "1,234.50" here, and 12.34 calories as
   * "12.3" in fmtCalo.
   */
  private DecimalFormat fmtDist = new DecimalFormat("###,###,##0.00"); 
  private DecimalFormat fmtCalo = new DecimalFormat("###,###,##0.0"); 
  private DecimalFormat fmtStep = new DecimalFormat("##,###,###,##0");
	/**
	 * Sequence number of the record last chosen for deletion, taken from the tapped button's tag.
	 */
	private String SP_SEQ;
	/**
	 * Upload outcome, written on the worker thread and read by handler; it becomes true only after
	 * the server reports FLG "1" and the local delete has run.
	 */
	private boolean flag;
  
	  /**
	   * The no-argument Handler binds to the looper of the thread that creates the activity, which
	   * is the main thread, so the alert below runs on the UI thread.
	   */
	  private Handler handler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d("fhp015", "errMsg=" + errMsg);
				if (flag) {
					alert(fhp015.this, getString(R.string.upload_succ), true);
				} else {
					alert(fhp015.this, errMsg, false);
				}
			}
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp015);
		final ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.back);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		show_list();
	}

  private void show_list() {
  	tableLayout = (TableLayout) findViewById(R.id.sportsRecord);
  	// Clears the old rows so repeated calls do not duplicate the table.
  	tableLayout.removeAllViews();
  	
		// Holds the previous row's date. Rows are sorted by SPORT_DT, so a heading is added
		// whenever the date changes: dates A, A, B give heading A, two records, heading B, one
		// record.
		String DATE = "";
  	db_reader = SQLite_db.getReadableDatabase();
    // The inner join keeps only records whose SPORT_KIND exists in SPORT_KIND.
    String SQL = "SELECT SPORT_DT, A.SPORT_KIND, B.SPORT_KIND_NM, A.SP_SEQ, A.WEIGHT, A.SPORT_TIME_S, A.SPORT_H, A.SPORT_M, A.SPORT_S," +
    						 "A.SPORT_DIST, A.SPORT_CALORIES, A.SPORT_STEP " +
    						 "FROM SPORT_REC A, SPORT_KIND B WHERE USER_ID = ? AND A.SPORT_KIND = B.SPORT_KIND ORDER BY SPORT_DT ";
    Log.e("DB", SQL);
    Cursor cur = db_reader.rawQuery(SQL, new String[] {String.valueOf(USER_ID)});
   	cur.moveToFirst();
   	
  	// moveToFirst on an empty result leaves the cursor after the last row, so this detects no
  	// records.
  	if (cur.isAfterLast()) {
  		alert(this, getString(R.string.fhp015_no_upload_record), true);
  	} else {
       	while (!cur.isAfterLast()) {
       		// 記錄日期 ROW
      		if (!cur.getString(0).equals(DATE)) {
      			DATE = cur.getString(0);
          	View v = LayoutInflater.from(this).inflate(R.layout.fhp015_row, null);
          	TableRow row = (TableRow) v.findViewById(R.id.record_row);
          	TextView date_view = (TextView) v.findViewById(R.id.record_col1);
          	date_view.setText(DATE);
          	tableLayout.addView(v);
      		}
      		// 運動紀錄 ROW
      		String SPORTS_KIND = cur.getString(1);
      		String SPORTS_KIND_NM = cur.getString(2);
      		String SP_SEQ_TMP = cur.getString(3);
      		cur.getString(4);
      		cur.getString(5);
      		int SPORT_H = cur.getInt(6);
      		int SPORT_M = cur.getInt(7);
      		int SPORT_S = cur.getInt(8);
      		double SPORT_DIST = cur.getDouble(9);
      		double SPORT_CALORIES = cur.getDouble(10);
      		int SPORT_STEP = cur.getInt(11);
      		
      		View v = LayoutInflater.from(this).inflate(R.layout.sports_record_row, null);
      		// 運動 LOGO
      		sports_logo = getResources().getIdentifier(getPackageName() + ":drawable/" + SPORTS_KIND, null, null);
      		if (sports_logo==0) {
      			sports_logo=R.drawable.s00;
      		}
      		((ImageView) v.findViewById(R.id.imageView1)).setImageDrawable(getResources().getDrawable(sports_logo));
      		// 運動暱稱
      		((TextView) v.findViewById(R.id.sport_kind_nm)).setText(SPORTS_KIND_NM);
      		// 運動明細
      		((TextView) v.findViewById(R.id.sport_detail)).setText(fmtDist.format(SPORT_DIST) + getString(R.string.fhp015_km) + " | " + 
      																										  SPORT_H + ":" + SPORT_M + ":" + 
      																										  SPORT_S + " | " + fmtCalo.format(SPORT_CALORIES) + getString(R.string.fhp015_calor) + 
      																										  " | " + fmtStep.format(SPORT_STEP) + getString(R.string.fhp015_step));
      		// 刪除
      		ImageView DEL_RECORD = (ImageView) v.findViewById(R.id.btn_del);
      		// The tag carries this record's SP_SEQ, so the listener knows which row to delete
      		// without holding the cursor.
      		DEL_RECORD.setTag(SP_SEQ_TMP);
          DEL_RECORD.setOnClickListener(new View.OnClickListener() {
    			  	  @Override
    					  public void onClick(View v) {
          	  	  SP_SEQ = v.getTag().toString();
          	  	  Log.e("TEST", SP_SEQ);
          	  	  db_writer = SQLite_db.getWritableDatabase();
            	  	String SQL = "DELETE FROM SPORT_REC WHERE SP_SEQ = ? ";
            	  	Log.e("DB", SQL);
            	  	db_writer.execSQL(SQL, new Object[] {SP_SEQ});
           	  		// Sleeps on the UI thread for half a second between the delete and the
           	  		// rebuild.
           	  		SystemClock.sleep(500);
          	  	  show_list();
    			  	  }
      		});
      		
      		tableLayout.addView(v);
      		
          cur.moveToNext();
       	}
      }
  	// Cursor and database are closed on both the empty and non-empty paths.
  	cur.close();
  	db_reader.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.record_upload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.record_upload:
			// The connection is checked again at tap time rather than reusing the value from
			// onStart.
			isConnect = check_network();
			if (isConnect) {
				errMsg = "";
				myDialog = ProgressDialog.show(this, null, getString(R.string.wait));
				
				Thread thread = new Thread(new Runnable() {
					public void run() {
						// Reset on each upload so the handler shows errMsg unless the full success
						// path completes.
						flag = false;
						try {
							JSONArray jsonArr = new JSONArray();
							db_reader = SQLite_db.getReadableDatabase();
							String SQL = "SELECT A.USER_ID, A.WEIGHT, A.SPORT_DT, A.SPORT_TIME_S, A.SPORT_KIND, A.SPORT_H, A.SPORT_M, A.SPORT_S, " +
									 				 "A.SPORT_DIST, A.SPORT_CALORIES, A.SPORT_STEP, A.SP_SEQ, A.HANG_FLG " +
				    						 "FROM SPORT_REC A, SPORT_KIND B WHERE A.USER_ID = ? AND A.SPORT_KIND = B.SPORT_KIND ORDER BY A.SP_SEQ ";
				    	Log.e("DB", SQL);
				    	Cursor cur = db_reader.rawQuery(SQL, new String[] {String.valueOf(USER_ID)});
		    	  	cur.moveToFirst();
		    	  	
		    			while (!cur.isAfterLast()) {
		    				JSONObject holder = new JSONObject();
		    				// Each record carries its local SP_SEQ; the server's SP_SN reply maps
		    				// these local values to server sequence numbers (see below).
		    				holder.put("LOCAL_SP_SEQ", cur.getString(11));
		    				holder.put("USER_ID", cur.getString(0));
		    				holder.put("WEIGHT", cur.getString(1));
		    				holder.put("SPORT_DT", cur.getString(2));
		    				holder.put("SPORT_TIME_S", cur.getString(3));
		    				holder.put("SPORT_KIND", cur.getString(4));
		    				holder.put("SPORT_H", cur.getString(5));
		    				holder.put("SPORT_M", cur.getString(6));
		    				holder.put("SPORT_S", cur.getString(7));
		    				// Distance and calories go as numbers, the rest as strings, and the
		    				// keys SPORT_CALOR and HAND_FLG differ from their column names.
		    				holder.put("SPORT_DIST", cur.getDouble(8));
		    				holder.put("SPORT_CALOR", cur.getDouble(9));
		    				holder.put("SPORT_STEP", cur.getString(10));
		    				holder.put("HAND_FLG", cur.getString(12));
		    				Log.e("fhp015", "rec=" + holder.toString());
		    				jsonArr.put(holder);
		    		  	cur.moveToNext();
		    			}
		    	  	cur.close();
		    	  	db_reader.close();
						
		    			List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("ACT", "CF_ADD_SPORT_RECORD"));
		    	  	// All records travel as one JSON text in the SP parameter of a single post.
		    	  	params.add(new BasicNameValuePair("SP", jsonArr.toString()));
				      String jsonString = JsonPost(params);
				      JSONObject delResult = new JSONObject(jsonString);
				      
				      if (delResult.get("FLG").toString().equals("1")) {
			      		db_writer = SQLite_db.getWritableDatabase();
			      		String jsonstr = delResult.getString("SP_SN");
			      		// An empty SP_SN comes back as "[]" or "{}"; both are skipped, because
			      		// getJSONObject would throw on "[]".
			      		if (!("[]".equals(jsonstr) || "{}".equals(jsonstr))) {
				      		JSONObject obj = delResult.getJSONObject("SP_SN");
				      		Iterator<String> it = obj.keys();
				      		while (it.hasNext()) {
				      			String key = it.next();
				      			// With SP_SN {"12":"3456"}, GPS rows whose SP_SEQ is 12 get
				      			// SER_SP_SEQ 3456 and SP_SEQ null.
				      			String SQL_UPD = "UPDATE SPORT_GPS_REC SET SER_SP_SEQ=?, SP_SEQ=null WHERE SP_SEQ = ?";
				      			Log.e("DB", SQL_UPD);
				      			db_writer.execSQL(SQL_UPD, new Object[] {obj.getString(key), key});
				      		}
			      		}
			      		
			      		// Removes every record of this user, not only those named in SP_SN.
			      		String SQL_DEL = "DELETE FROM SPORT_REC  WHERE USER_ID = ? ";
			      		Log.e("DB", SQL_DEL);
			      		db_writer.execSQL(SQL_DEL, new Object[] {String.valueOf(USER_ID)});
			      		db_writer.close();
			      		// The message is stored, but with flag set the handler shows the success
			      		// string instead.
			      		errMsg = delResult.get("MSG").toString();
			      		flag = true;
				      } else {
				      	errMsg = delResult.get("MSG").toString();
				      }
						} catch (ClientProtocolException e) {
			        e.printStackTrace();
			        flag = false;
			        errMsg = e.getMessage();
			      } catch (IOException e) {
			        e.printStackTrace();
			        flag = false;
			        errMsg = e.getMessage();
			      } catch (JSONException e) {
			      	Log.d("fhp015", e.getMessage());
			      	flag = false;
			        e.printStackTrace();
			        errMsg = e.getMessage();
			      } finally {
			      	myDialog.dismiss();
			      	handler.sendEmptyMessage(0);
			      }
					}
				});
				thread.start();
			} else {
				alert(this, getResources().getString(R.string.unconnected), false);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onUserInteraction() {
	}
	
}
