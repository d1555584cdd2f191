/*
 * Records a GPS workout. The user picks a sport kind, then starts, pauses or resumes, and stops.
 * Starting launches and binds RecordService and posts a one-second loop that broadcasts to
 * TimeReceiver. Each tick handled by doRunnable adds a second while counting and, while drawing,
 * appends the service's newest fix to the track, adds its distance and redraws the polyline. The
 * flags isStarted, isCounting and isDrawing are shared by the buttons and by the public callbacks
 * continueCount and pauseDrawOnMap, and showRecord repaints from them. Stopping saves the workout
 * and its points to the local database in one transaction and opens fhp031 with the new local
 * SP_SEQ.
 */
package com.galnoBex.fmchealth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoBex.fmchealth.fhp030_record.RecordService;
import com.galnoBex.fmchealth.fhp030_record.Singleton;
import com.galnoBex.fmchealth.fhp030_record.TimeReceiver;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * GPS 運動紀錄：選運動項目、開始 / 暫停 / 結束，
 * 每秒（TimeReceiver）累計時間並從 RecordService 取最新位置畫軌跡，結束時存入本機後轉 fhp031 上傳。
 */
public class fhp030 extends MainActivity implements OnMapReadyCallback {

	private String Tag = "fhp030";

	// Singleton
	private Singleton sharedInstance = Singleton.getSharedInstance();

	private TextView sportKindText, timeText, distanceText, caloriesText, signalText;
	private ImageView sportKindIcon;
	private Button startButton, pauseButton;

	private GoogleMap googleMap;
	private Polyline trackLine;

	/**
	 * sports_kind stays empty until fhp004_1 returns a choice, and startRecord refuses to begin
	 * while it is empty. sports_base_calor is parsed as a BigDecimal in calories(), so it must
	 * hold a decimal number string.
	 */
	private String sports_kind = "", sports_base_calor = "0";
	/**
	 * Stays "N" until CF_GET_SYS_PRM_DATA answers, and also when offline.
	 */
	private String CALLING_FLG = "N";

	private RecordService recordService;
	private boolean isBound = false;
	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs the
	 * activity. Removing timeRunnable from it in stopTimerAndService is the only thing that ends
	 * the tick loop.
	 */
	private Handler timeHandler = new Handler();
	// 每秒送一次廣播（AlarmManager 的重複鬧鐘最短一分鐘一次）
	private Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent(fhp030.this, TimeReceiver.class));
			// Rescheduling from inside run keeps the loop going. Each tick is posted 1000 ms after
			// the previous one ran, so the ticks follow one another rather than a fixed wall
			// clock.
			timeHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * isStarted is true from startRecord until stopTimerAndService. isCounting and isDrawing are
	 * the two halves that pausing or a phone call can switch off. Both true means normal
	 * recording.
	 */
	private boolean isStarted = false, isCounting = false, isDrawing = false;
	/**
	 * Only ticks with isCounting add to this, so paused time is excluded. stopRecord refuses to
	 * save while it is 0.
	 */
	private int seconds = 0;
	private double distance = 0; // 公尺
	/**
	 * The previous accepted fix. When it is null, the next fix begins a new segment without adding
	 * distance.
	 */
	private Location lastLocation;
	private Date startDate;
	/**
	 * trackPoints and trackTimes are appended together, so index i in each list describes the same
	 * fix. saveRecord reads them by the same index.
	 */
	private List<LatLng> trackPoints = new ArrayList<LatLng>();
	private List<String> trackTimes = new ArrayList<String>();
	private SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat sdf_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * recordService is filled asynchronously after bindService. Until then it is null, so
	 * doRunnable skips location work and the signal shows 0.
	 */
	private ServiceConnection recordServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			recordService = ((RecordService.CatchBroadcastServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			recordService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fhp030);

		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.fhp030_title);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);

		sportKindText = (TextView) findViewById(R.id.fhp030_kind_text);
		sportKindIcon = (ImageView) findViewById(R.id.fhp030_kind_icon);
		timeText = (TextView) findViewById(R.id.fhp030_time);
		distanceText = (TextView) findViewById(R.id.fhp030_distance);
		caloriesText = (TextView) findViewById(R.id.fhp030_calories);
		signalText = (TextView) findViewById(R.id.fhp030_signal);
		startButton = (Button) findViewById(R.id.fhp030_start);
		pauseButton = (Button) findViewById(R.id.fhp030_pause);

		// 運動項目：與 fhp004 相同，由 fhp004_1 選取
		findViewById(R.id.fhp030_kind_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bunde = new Bundle();
				bunde.putString("sports_kind", sports_kind);
				Intent intent = new Intent();
				intent.setClass(fhp030.this, fhp004_1.class);
				intent.putExtras(bunde);
				startActivityForResult(intent, 0);
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecord();
			}
		});
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseRecord();
			}
		});
		findViewById(R.id.fhp030_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecord();
			}
		});

		((MapFragment) getFragmentManager().findFragmentById(R.id.fhp030_map)).getMapAsync(this);

		// Registers this activity in the shared Singleton. onDestroy clears the registration only
		// if this instance is still the registered one.
		sharedInstance.setActivity(this);
		sharedInstance.setIs030ActivityLiving(true);

		// 通話中是否繼續計時（fhp025 的設定）
		if (check_network()) {
			new JsonApiTask("CF_GET_SYS_PRM_DATA").execute();
		}
		// Paints the initial zero values and button states before any record exists.
		showRecord();
	}

	@Override
	protected void handleJson(String api, JSONObject json) {
		if (api.equals("CF_GET_SYS_PRM_DATA")) {
			CALLING_FLG = json.optString("CALLING_FLG", "N");
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		// The map can arrive after points were already collected, so the existing track is drawn
		// at once. Before this, drawTrack returns early because googleMap is null.
		drawTrack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK leave the current sport unchanged. The sports_kind_pic
		// extra is parsed as an integer drawable resource id.
		if (resultCode == Activity.RESULT_OK) {
			Bundle bunde = data.getExtras();
			sports_kind = bunde.getString("sports_kind");
			sports_base_calor = bunde.getString("sports_base_calor");
			sportKindText.setText(bunde.getString("sports_kind_nm"));
			sportKindIcon.setImageDrawable(getResources().getDrawable(Integer.parseInt(bunde.getString("sports_kind_pic"))));
			showRecord();
		}
	}

	/***********************************************************************************************************************************************
	 * 開始 / 暫停 / 結束
	 ***********************************************************************************************************************************************/

	private void startRecord() {
		// The start button is disabled while isStarted, so this check and the startup below run
		// once per record.
		if ("".equals(sports_kind)) {
			alert(this, getString(R.string.fhp030_sport_kind), false);
			return;
		}
		Intent service = new Intent(this, RecordService.class);
		// The service is both started and bound. Binding supplies the recordService reference,
		// starting lets it run in its own right, and stopTimerAndService undoes both.
		startService(service);
		// isBound records whether bindService succeeded, so unbindService is called only for a
		// live binding.
		isBound = bindService(service, recordServiceConnection, BIND_AUTO_CREATE);

		// 每秒一次的廣播 → TimeReceiver → doRunnable()
		timeHandler.postDelayed(timeRunnable, 1000);

		// startDate becomes SPORT_DT and SPORT_TIME_S when saving; it is the moment start was
		// pressed, not the time of the first GPS fix.
		startDate = new Date();
		isStarted = true;
		isCounting = true;
		isDrawing = true;
		showRecord();
	}

	// 計時與畫圖都在跑：兩者都暫停（暫停中移動的距離不累計）；否則（使用者暫停或來電時停止畫圖）：兩者都繼續
	private void pauseRecord() {
		// Example: counting and drawing both true gives running true, and both become false. After
		// a call stops only the track (isCounting true, isDrawing false), running is false and
		// both become true, resuming the track.
		boolean running = isCounting && isDrawing;
		isCounting = !running;
		isDrawing = !running;
		if (running) {
			lastLocation = null;
		}
		showRecord();
	}

	private void stopRecord() {
		// A record with no counted seconds is not saved, and the timer and service keep running.
		if (seconds == 0) {
			alert(this, getString(R.string.fhp030_no_record), false);
			return;
		}
		// The timer and service stop first, so no further tick changes seconds, distance or the
		// track lists once they are being written.
		stopTimerAndService();
		String SP_SEQ = saveRecord();

		Intent intent = new Intent();
		intent.setClass(fhp030.this, fhp031.class);
		intent.putExtra("C_PROG_CODE", "FHP030");
		intent.putExtra("C_LOCAL_SP_SEQ", SP_SEQ);
		intent.putExtra("C_MOD_FLG", "Y");
		startActivity(intent);
		finish();
	}

	// 存入本機 SPORT_REC（同 fhp004 離線時）與軌跡 SPORT_GPS_REC，傳回本機 SP_SEQ
	private String saveRecord() {
		db_writer = SQLite_db.getWritableDatabase();
		int SP_SEQ = 0;
		// SP_SEQ 是整個資料表的 primary key，取全表最大值 +1
		Cursor cur = db_writer.rawQuery("SELECT MAX(SP_SEQ) FROM SPORT_REC", null);
		if (cur.moveToFirst()) {
			SP_SEQ = cur.getInt(0);
		}
		cur.close();
		// The new key is the current table maximum plus one. Example: if the largest SP_SEQ is 7,
		// this record is stored as 8.
		SP_SEQ = SP_SEQ + 1;

		// The record row, the removal of old GPS rows and every track point commit together. If
		// any statement throws, endTransaction rolls all of them back, the database is still
		// closed, and the exception leaves saveRecord before fhp031 is opened.
		db_writer.beginTransaction();
		try {
			String SQL = "INSERT INTO SPORT_REC "
					+ " (SP_SEQ, USER_ID, WEIGHT, SPORT_DT, SPORT_TIME_S, SPORT_KIND, SPORT_H, SPORT_M, "
					+ " SPORT_S, SPORT_DIST, SPORT_CALORIES, SPORT_STEP, HANG_FLG) "
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// Duration is stored split into parts. Example: 3725 seconds gives SPORT_H 1, SPORT_M
			// 2, SPORT_S 5. SPORT_STEP is always 0 for a GPS record.
			db_writer.execSQL(SQL, new Object[] {
					String.valueOf(SP_SEQ),
					String.valueOf(USER_ID),
					String.valueOf(LAST_WEIGHT),
					sdf_date.format(startDate),
					sdf_time.format(startDate),
					sports_kind,
					String.valueOf(seconds / 3600),
					String.valueOf(seconds % 3600 / 60),
					String.valueOf(seconds % 60),
					distanceKm().toPlainString(),
					calories().toPlainString(),
					"0",
					"N" });
			// 先前刪掉的離線紀錄可能留下同一 SP_SEQ 的軌跡
			db_writer.execSQL("DELETE FROM SPORT_GPS_REC WHERE SP_SEQ = ?", new Object[] { String.valueOf(SP_SEQ) });
			// Points are written in capture order, each with the time it was taken.
			for (int i = 0; i < trackPoints.size(); i++) {
				db_writer.execSQL("INSERT INTO SPORT_GPS_REC (SP_SEQ, SP_TIME, SP_LNG, SP_LAT) VALUES (?,?,?,?)",
						new Object[] {
								String.valueOf(SP_SEQ),
								trackTimes.get(i),
								String.valueOf(trackPoints.get(i).longitude),
								String.valueOf(trackPoints.get(i).latitude) });
			}
			db_writer.setTransactionSuccessful();
		} finally {
			db_writer.endTransaction();
			db_writer.close();
		}
		Log.d(Tag, "saved SP_SEQ " + SP_SEQ + " points " + trackPoints.size());
		return String.valueOf(SP_SEQ);
	}

	/***********************************************************************************************************************************************
	 * 其他程式呼叫：TimeReceiver, PhoneStateReceiver, RecordService
	 ***********************************************************************************************************************************************/

	/** TimeReceiver 每秒呼叫：計時中加一秒；畫圖中取 RecordService 最新位置，累計距離並畫上軌跡 */
	public void doRunnable() {
		// Ticks that arrive before start or after stop do nothing.
		if (!isStarted) {
			return;
		}
		if (isCounting) {
			seconds++;
		}
		// While the binding is still pending, recordService is null, so early ticks count time but
		// take no location.
		if (isDrawing && recordService != null) {
			Location now = recordService.getNowLocation(); // GPS
			if (now == null) {
				now = recordService.getNowLocation2(); // 沒有 GPS 時用網路定位
			}
			// A fix is accepted only if it opens a segment or its latitude or longitude differs
			// from the last one, so a repeated fix adds neither a point nor distance. Example:
			// moving from (25.000, 121.5) to (25.001, 121.5) adds roughly 111 m through
			// distanceTo.
			if (now != null && (lastLocation == null || now.getLatitude() != lastLocation.getLatitude()
					|| now.getLongitude() != lastLocation.getLongitude())) {
				if (lastLocation != null) {
					distance += lastLocation.distanceTo(now);
				}
				lastLocation = now;
				trackPoints.add(new LatLng(now.getLatitude(), now.getLongitude()));
				trackTimes.add(sdf_datetime.format(new Date()));
				drawTrack();
			}
		}
		showRecord();
	}

	/** fhp025 的「通話中繼續計時」設定 */
	public boolean isCALLING_FLG() {
		return "Y".equals(CALLING_FLG);
	}

	/** 來電時：時間繼續累計 */
	public void continueCount() {
		// Has no effect unless a record is running.
		if (isStarted) {
			isCounting = true;
			showRecord();
		}
	}

	/** 來電時：只停止畫軌跡（按「繼續」恢復） */
	public void pauseDrawOnMap() {
		// isCounting is left as it was, so the pause button then sees running as false and its
		// next press resumes both counting and drawing.
		isDrawing = false;
		showRecord();
	}

	/** 回到開始前的狀態（RecordService 結束時呼叫） */
	public void clearAllparamsAndUI() {
		// Discards the current record without saving it. trackLine is dropped together with
		// googleMap.clear(), so the next drawTrack adds a fresh start marker and polyline.
		stopTimerAndService();
		seconds = 0;
		distance = 0;
		lastLocation = null;
		startDate = null;
		trackPoints.clear();
		trackTimes.clear();
		trackLine = null;
		if (googleMap != null) {
			googleMap.clear();
		}
		showRecord();
	}

	/***********************************************************************************************************************************************
	 * helper
	 ***********************************************************************************************************************************************/

	private void stopTimerAndService() {
		// Each step is guarded, so a second call, as onDestroy makes after stopRecord, repeats
		// nothing. The binding is released once, and stopService runs only while isStarted.
		timeHandler.removeCallbacks(timeRunnable);
		if (recordService != null) {
			recordService.stopLocate(); // RecordService.onDestroy 不會自己取消定位監聽
		}
		if (isBound) {
			isBound = false;
			unbindService(recordServiceConnection);
		}
		if (isStarted) {
			stopService(new Intent(this, RecordService.class));
		}
		// The reference is cleared by hand because unbinding does not deliver
		// onServiceDisconnected.
		recordService = null;
		isStarted = false;
		isCounting = false;
		isDrawing = false;
	}

	private void drawTrack() {
		// The first call that has points adds the start marker at the first point and creates the
		// polyline. Every call then replaces the line's points with the whole list and animates
		// the camera to the newest point at zoom 16, facing north and flat.
		if (googleMap == null || trackPoints.isEmpty()) {
			return;
		}
		LatLng last = trackPoints.get(trackPoints.size() - 1);
		if (trackLine == null) {
			googleMap.addMarker(new MarkerOptions().position(trackPoints.get(0)).title(getString(R.string.fhp031_start)));
			trackLine = googleMap.addPolyline(new PolylineOptions().width(15).color(Color.parseColor("#FFF000FF")));
		}
		trackLine.setPoints(trackPoints);
		CameraPosition cameraPosition = new CameraPosition.Builder().target(last).zoom(16f).bearing(0).tilt(0).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	private BigDecimal distanceKm() {
		// Metres to kilometres, rounded half up to two places. Example: 1235 m becomes 1.235,
		// shown as 1.24.
		return BigDecimal.valueOf(distance / 1000).setScale(2, RoundingMode.HALF_UP);
	}

	// 同 fhp004：分鐘數（四捨五入）× 運動項目的 BASE_CALOR × 體重
	private BigDecimal calories() {
		// Example: 90 counted seconds round to 2 minutes; with BASE_CALOR 0.1 and weight 60 that
		// gives 12.0. Fewer than 30 seconds round to 0 minutes and give 0.0.
		return new BigDecimal(Math.round(seconds / 60.0)).multiply(new BigDecimal(sports_base_calor))
				.multiply(new BigDecimal(LAST_WEIGHT)).setScale(1, RoundingMode.HALF_UP);
	}

	private void showRecord() {
		// Example: 3725 seconds displays as 01:02:05.
		timeText.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60));
		distanceText.setText(distanceKm().toPlainString());
		caloriesText.setText(calories().toPlainString());
		signalText.setText(getString(R.string.fhp030_signal_level, recordService == null ? 0 : recordService.getSignal()));
		startButton.setEnabled(!isStarted);
		// The button reads continue whenever a started record has counting or drawing off,
		// including after a call stops only the track, and reads pause otherwise.
		pauseButton.setText(isStarted && !(isCounting && isDrawing) ? R.string.fhp030_continue : R.string.fhp030_pause);
	}

	@Override
	protected void onDestroy() {
		if (sharedInstance.getActivity() == this) {
			sharedInstance.setActivity(null);
			sharedInstance.setIs030ActivityLiving(false);
		}
		// Also runs when the activity closes without stop being pressed. The timer and service
		// end, and the unsaved record is not kept.
		stopTimerAndService();
		super.onDestroy();
	}
}
