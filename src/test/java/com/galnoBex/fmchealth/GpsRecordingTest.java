/*
 * Records a sport track on fhp030 without a device. It feeds positions through Robolectric's
 * LocationManager shadow, moves time by idling the main looper, and fakes incoming calls and Wi-Fi
 * strength. Before each test, location permission is granted and a RecordService is created and
 * registered for binding, so the screen binds to that instance. A finished track is reviewed on
 * fhp031, then uploaded directly or kept offline and later sent from fhp015. The result is checked
 * in fhp003's records and in the local SPORT_REC and SPORT_GPS_REC tables.
 */
package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galnoBex.fmchealth.fhp030_record.RecordService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** GPS recording (fhp030 with RecordService, TimeReceiver, PhoneStateReceiver) → fhp031 → upload. User U603. */
@Config(shadows = GpsRecordingTest.TargetSdk22LocationManager.class)
public class GpsRecordingTest extends AppTestSupport {
	/**
	 * Shared by the shadow calls below: permissions, services, broadcasts and system managers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The device's part. The app targets SDK 22, where LocationManager still takes GpsStatus listeners
	 * (RecordService adds one); Robolectric's SDK 35 shadow refuses them for every app.
	 */
	@Implements(LocationManager.class)
	public static class TargetSdk22LocationManager extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Reports the listener as added and keeps nothing.
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	@Before
	public void device() {
		// Granted before each screen starts, so fhp030 can ask for location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		newRecordService();
	}

	/** The host's part: a RecordService created for the screen to bind (as after the last one was stopped). */
	private void newRecordService() {
		// setupService creates the service. Registering its binder makes the screen's bindService
		// connect to this instance.
		RecordService service = Robolectric.setupService(RecordService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.onBind(null));
	}

	@Test
	public void recordedTrackIsReviewedUploadedAndShownInTheRecords() {
		fhp002 menu = login("U603", "1234");
		fhp030 gps = openFromList(openFromMenu(menu, R.string.fhp029_title), R.id.menu_list, 1);
		pickSportKind(gps, R.id.fhp030_kind_row, "s03");
		assertEquals("跑步", text(gps, R.id.fhp030_kind_text));
		click(gps, R.id.fhp030_start);
		// Each point is followed by one second, so the clock reads 3 s after the loop.
		for (double[] p : TRACK) {
			locate(p[0], p[1]);
			tick(1);
		}
		// 3 + 57 = 60 seconds.
		tick(57);
		assertEquals("00:01:00", text(gps, R.id.fhp030_time));
		// TRACK runs 0.009° north (≈1.00 km) and then 0.01° east at latitude 25° (≈1.01 km), which
		// is 2.01 km.
		assertEquals("2.01", text(gps, R.id.fhp030_distance));
		assertEquals("11.1", text(gps, R.id.fhp030_calories)); // 1 minute x BASE_CALOR 0.17 x weight 65
		// All three simulated points lie on the single polyline.
		assertEquals(3, mapOf(gps, R.id.fhp030_map).getPolylines().get(0).getPoints().size());

		click(gps, R.id.fhp030_stop);
		// Stopping ends the once-a-second broadcasts.
		assertTimerStopped();
		Intent review = nextStarted(gps);
		assertEquals("FHP030", review.getStringExtra("C_PROG_CODE"));
		fhp031 detail = start(review);
		waitFor("the review", () -> "跑步".equals(text(detail, R.id.upload_record_title)));
		assertEquals("2.01", text(detail, R.id.upload_record_distance));
		assertEquals("1", text(detail, R.id.upload_record_time_min));
		assertEquals(2, mapOf(detail, R.id.upload_record_map).getMarkers().size());
		shadowOf(detail).clickMenuItem(R.id.record_upload_to_server);
		// Upload returns to fhp030, and SPORT_REC then holds no row.
		assertEquals(fhp030.class.getName(), nextStarted(detail).getComponent().getClassName());
		assertEquals(0, count("SELECT * FROM SPORT_REC"));

		fhp003 records = openFromList(openFromMenu(menu, R.string.fhp029_title), R.id.menu_list, 0);
		// The record row is matched by its distance, time and calories together.
		waitForRow(records, R.id.sportsRecord, "2.01 公里 | 0:01:00 | 11.1 大卡").performClick();
		assertTrack(start(nextStarted(records)));
	}

	@Test
	public void pauseResumeAndIncomingCallsAsTheSettingSays() {
		fhp002 menu = login("U603", "1234");
		callApi(menu, "CF_SET_CALLING_FLG", "CALLING_FLG", "N");
		// Built through a controller so the test can pause, stop and destroy it later.
		ActivityController<fhp030> first = Robolectric.buildActivity(fhp030.class).setup();
		fhp030 gps = first.get();
		click(gps, R.id.fhp030_start);
		// Start without a sport kind, and stop with nothing recorded, are each refused with an
		// alert.
		assertEquals("請選擇運動項目", latestAlert());
		click(gps, R.id.fhp030_stop);
		assertEquals(gps.getString(R.string.fhp030_no_record), latestAlert());
		pickSportKind(gps, R.id.fhp030_kind_row, "s01");
		click(gps, R.id.fhp030_start);
		ring();
		locate(TRACK[0][0], TRACK[0][1]);
		tick(1);
		assertEquals("00:00:01", text(gps, R.id.fhp030_time)); // setting off: a call changes nothing
		assertEquals(1, points(gps));
		// Destroying the screen stops its timer. A new service is registered for the next screen
		// to bind.
		first.pause().stop().destroy();
		assertTimerStopped();
		newRecordService();

		callApi(menu, "CF_SET_CALLING_FLG", "CALLING_FLG", "Y");
		fhp030 second = start(fhp030.class, new Intent());
		// Waits for the loaded setting before starting, so the later calls follow it.
		waitFor("the setting", second::isCALLING_FLG);
		pickSportKind(second, R.id.fhp030_kind_row, "s01");
		click(second, R.id.fhp030_start);
		locate(TRACK[0][0], TRACK[0][1]);
		tick(1);
		click(second, R.id.fhp030_pause);
		assertEquals(second.getString(R.string.fhp030_continue), text(second, R.id.fhp030_pause));
		locate(TRACK[1][0], TRACK[1][1]);
		// While paused, neither the clock nor the track moves.
		tick(2);
		assertEquals("00:00:01", text(second, R.id.fhp030_time));
		assertEquals(1, points(second));
		click(second, R.id.fhp030_pause);
		tick(1);
		assertEquals("00:00:02", text(second, R.id.fhp030_time));
		// After resuming, the point simulated while paused (TRACK[1]) joins the track.
		assertEquals(2, points(second));

		ring(); // setting on: the clock keeps counting, the track stops until "continue"
		locate(TRACK[2][0], TRACK[2][1]);
		tick(2);
		assertEquals("00:00:04", text(second, R.id.fhp030_time));
		assertEquals(2, points(second));
		click(second, R.id.fhp030_pause);
		tick(1);
		assertEquals("00:00:05", text(second, R.id.fhp030_time));
		// Pressing continue after the call adds the point simulated meanwhile.
		assertEquals(3, points(second));
	}

	@Test
	public void recordKeptOfflineIsUploadedFromOfflineRecordsWithItsTrack() {
		fhp002 menu = login("U603", "1234");
		fhp030 gps = start(fhp030.class, new Intent());
		pickSportKind(gps, R.id.fhp030_kind_row, "s06");
		click(gps, R.id.fhp030_start);
		for (double[] p : TRACK) {
			locate(p[0], p[1]);
			// Three points 10 s apart give 30 s.
			tick(10);
		}
		click(gps, R.id.fhp030_stop);
		Intent review = nextStarted(gps);
		// Offline from the review onward, so the upload cannot reach the server.
		setOnline(false);
		fhp031 detail = start(review);
		waitFor("the review", () -> "登山".equals(text(detail, R.id.upload_record_title)));
		// "3.456" is refused for its format; "3.5" passes it but hits the network warning, leaving
		// the record stored locally.
		type(detail, R.id.upload_record_distance, "3.456");
		shadowOf(detail).clickMenuItem(R.id.record_upload_to_server);
		assertEquals(detail.getString(R.string.fhp031_correct_fromat), latestAlert());
		type(detail, R.id.upload_record_distance, "3.5");
		shadowOf(detail).clickMenuItem(R.id.record_upload_to_server);
		assertEquals(detail.getString(R.string.fhp031_network_warning_msg), latestAlert());
		setOnline(true);

		fhp015 offline = openFromMenu(menu, R.string.fhp015_title);
		// The offline list shows the distance with two decimals and the time without padding.
		waitForRow(offline, R.id.sportsRecord, "3.50公里 | 0:0:30");
		shadowOf(offline).clickMenuItem(R.id.record_upload);
		waitForAlert(offline.getString(R.string.upload_succ));
		assertEquals(0, count("SELECT * FROM SPORT_REC"));

		fhp003 records = start(fhp003.class, new Intent());
		waitForRow(records, R.id.sportsRecord, "3.50 公里 | 0:00:30").performClick();
		Intent shown = nextStarted(records);
		String server = shown.getStringExtra("C_SP_SEQ");
		// The upload links the three local GPS rows to the server's sequence through SER_SP_SEQ
		// and clears SP_SEQ.
		assertEquals(3, count("SELECT * FROM SPORT_GPS_REC WHERE SP_SEQ IS NULL AND SER_SP_SEQ = " + server));
		assertTrack(start(shown));
	}

	@Test
	public void wifiSignalShowsFewerBarsTheWeakerItIs() {
		fhp030 gps = walkStarted();
		wifi(-72);
		locate(LocationManager.GPS_PROVIDER, TRACK[0][0], TRACK[0][1]); // reaches the passive listener as well
		tick(1);
		// At −72 dBm two of four bars show; at −85 dBm none.
		assertEquals("2 / 4", text(gps, R.id.fhp030_signal));
		wifi(-85);
		locate(LocationManager.NETWORK_PROVIDER, TRACK[1][0], TRACK[1][1]);
		tick(1);
		assertEquals("0 / 4", text(gps, R.id.fhp030_signal));
	}

	@Test
	public void reviewUploadsEvenADistanceThatIsNoNumber() {
		fhp030 gps = walkStarted();
		// One second without any location, so the distance field holds nothing from a track.
		tick(1);
		click(gps, R.id.fhp030_stop);
		fhp031 detail = start(nextStarted(gps));
		waitFor("the review", () -> "步行".equals(text(detail, R.id.upload_record_title)));
		type(detail, R.id.upload_record_distance, "1,5"); // passes the length check; sent as 0
		shadowOf(detail).clickMenuItem(R.id.record_upload_to_server);
		assertEquals(fhp030.class.getName(), nextStarted(detail).getComponent().getClassName());
	}

	/** U603 logged in, fhp030 recording a walk (s01) just started. */
	private static fhp030 walkStarted() {
		login("U603", "1234");
		fhp030 gps = start(fhp030.class, new Intent());
		pickSportKind(gps, R.id.fhp030_kind_row, "s01");
		click(gps, R.id.fhp030_start);
		return gps;
	}

	/**
	 * Three points: a start, one about 1 km north of it, and one about 1 km east of that.
	 */
	private static final double[][] TRACK = { { 25.0330, 121.5654 }, { 25.0420, 121.5654 }, { 25.0420, 121.5754 } };

	/** The detail from fhp003 draws the track this phone recorded, start to end. */
	private static void assertTrack(fhp031 detail) {
		GoogleMap map = mapOf(detail, R.id.upload_record_map);
		// The track is drawn after the screen starts, so the test waits for a polyline.
		waitFor("the track", () -> !map.getPolylines().isEmpty());
		List<LatLng> track = map.getPolylines().get(0).getPoints();
		assertEquals(TRACK.length, track.size());
		// The last point's longitude is compared with a tolerance of 1e-9.
		assertEquals(TRACK[2][1], track.get(2).longitude, 1e-9);
		assertEquals(2, map.getMarkers().size());
		// The map's cover is hidden once a track is shown.
		assertEquals(View.GONE, detail.findViewById(R.id.upload_record_map_cover).getVisibility());
	}

	/** An incoming call: the phone rings and PHONE_STATE is broadcast. */
	private void ring() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
		// The broadcast is what PhoneStateReceiver reacts to. Idling the looper delivers it before
		// the next step.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int points(fhp030 gps) {
		// Fails with an index error if no polyline has been drawn yet.
		return mapOf(gps, R.id.fhp030_map).getPolylines().get(0).getPoints().size();
	}

	private void locate(double lat, double lng) {
		locate(LocationManager.GPS_PROVIDER, lat, lng);
	}

	private void locate(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The shadow hands the fix to listeners registered for that provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** The phone on Wi-Fi (the active network) at rssi dBm. */
	private void wifi(int rssi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as the active, connected network before the signal level is set.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(rssi);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Seconds of the phone's clock: fhp030 tells TimeReceiver once a second. */
	private static void tick(int seconds) {
		// idleFor moves Robolectric's clock forward and runs every message that falls due, so
		// fhp030's once-a-second work runs once per second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The clock runs on and nothing more is sent to TimeReceiver. */
	private void assertTimerStopped() {
		shadowOf(app).clearBroadcastIntents();
		tick(2);
		// Any broadcast sent during those two seconds would show up here.
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}

	private static GoogleMap mapOf(android.app.Activity screen, int id) {
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) screen.getFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
		waitFor("the map", () -> map[0] != null);
		return map[0];
	}
}
