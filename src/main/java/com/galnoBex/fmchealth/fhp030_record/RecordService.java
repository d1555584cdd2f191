/*
 * Long-running location sampler. onCreate registers three location listeners, for the GPS, network
 * and passive providers, with no minimum time or distance, plus a GPS status listener. Each
 * location listener keeps its own three-deep history of fixes (now, pre, TriPre), which bound
 * clients read through CatchBroadcastServiceBinder.getService() and the getters. The network and
 * passive listeners grade the active connection into networkSignal, and the GPS status listener
 * grades mean satellite SNR into gpsSignal. Both grades run from 0 to 4, and
 * getSignal/getSignalType report the larger one. The listeners stay registered until stopLocate()
 * is called.
 */
package com.galnoBex.fmchealth.fhp030_record;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galnoBex.fmchealth.R;

import java.util.Iterator;

public class RecordService extends Service {

	private String TAG = "RecordService";
	/**
	 * Created in onCreate, which the system always runs before onBind, so each bind gets this same
	 * non-null binder.
	 */
	CatchBroadcastServiceBinder mCatchBroadcastServiceBinder;

	@Override
	public IBinder onBind(Intent intent) {		
		Log.i(TAG, "服務onBind");
		return mCatchBroadcastServiceBinder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "服務onCreate");

		mCatchBroadcastServiceBinder = new CatchBroadcastServiceBinder();

		// Registration sits here rather than in onStartCommand, so repeated startService calls
		// don't add duplicate listeners.
		locateInitialValue();
		// 服務只會在第一次被啟動的時候才呼叫onCreate()方法，呼叫在onStartCommand()之前。
		// 而之後不論在進行多少次startService()，也不會再執行onCreate()，只會執行onStartCommand()方法。
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	 	Log.i(TAG, "服務onStartCommand");
		// START_STICKY makes the system recreate the service after it kills it. That runs onCreate
		// again, so the listeners are registered again on the new instance.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "服務onDestroy");
		// The activity is whatever was last stored in Singleton and may be null when no screen has
		// registered itself.
		if (Singleton.getSharedInstance().getActivity() != null) {
			Singleton.getSharedInstance().getActivity().clearAllparamsAndUI();
		} 
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { // 螢幕旋轉會呼叫
		Log.i(TAG, "服務onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() { // 低記憶體警告
		Log.i(TAG, "服務onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		Log.i(TAG, "服務onTrimMemory"); // 裁剪掉一些記憶體
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "服務onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "服務onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(TAG, "服務onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Gives in-process clients a direct reference to the service so they can call the location and
	 * signal getters.
	 */
	public class CatchBroadcastServiceBinder extends Binder {
		public RecordService getService() {
			return RecordService.this;
		}

	}
	
 /* 下面開始實現功能函式  */

	private LocationManager locationManager;
	private String locationProvider;
	/**
	 * Newest fix from the GPS listener. preLocation and TriPreLocation hold the one and two before
	 * it.
	 */
	private Location nowLocation;

	private Location preLocation;

	private LocationListener locationListener;

	
	/**
	 * Fix history from the network listener, shifted the same way as the GPS set.
	 */
	private Location nowLocation2;

	private Location preLocation2;

  private Location TriPreLocation;	
	private Location TriPreLocation2;	
	private Location TriPreLocation3;

	private LocationListener locationListener2;
	
	private GpsStatus.Listener gpsStateListener;
	
	private LocationListener locationListener3;

	/**
	 * Fix history from the passive listener, shifted the same way as the GPS set.
	 */
	private Location nowLocation3;

	private Location preLocation3;

	
  /**
   * Both grades start at 0 and keep their last value until a new sample arrives, even if updates
   * stop.
   */
  private int gpsSignal = 0;
  private int networkSignal = 0;
  
  


	private void locateInitialValue() {
		// Get the location manager
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// The first listener is always bound to GPS. The network and passive providers get their
		// own listeners below.
		locationProvider = LocationManager.GPS_PROVIDER;// 使用GPS定位

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			/**
			 * 移動後 觸發該動作
			 */
			public void onLocationChanged(Location location) {
				if (location != null) {
					Log.i(TAG, " 經度:" + location.getLongitude());
					Log.i(TAG, " 緯度:" + location.getLatitude());
					Log.i(TAG, " 定位方式:" + location.getProvider());
					Log.i(TAG, " 精準度:" + location.getAccuracy());
					
					// The returned provider name is not used here, so this call only logs which
					// providers are enabled.
					checkProvider();

					// Oldest first: pre must move into TriPre before it is overwritten. For
					// example, history (A, B, C) plus new fix D becomes (B, C, D). Reversing the
					// order would lose B.
					TriPreLocation = preLocation;
					preLocation = nowLocation;
					nowLocation = location; // 收到最新資料，作一次資料搬移
				}
			}	

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "定位管理者 on Provider Enabled " + provider);
				checkProvider();// 判定是否換到Provider
			}

			/**
			 * 當Provider功能被Disable時，觸發方法
			 */
			@Override
			public void onProviderDisabled(String provider) {
				Log.e(TAG, "定位管理者 on Provider Disabled " + provider);
				checkProvider();// 判定是否換到Provider
				// 找用戶打開定位服務
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// 在Service中啟動Activity，必需加上FLAG_ACTIVITY_NEW_TASK
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// This listener only watches the GPS provider, so the settings screen and toast
				// appear whenever GPS is switched off.
				startActivity(intent);
				Toast.makeText(getApplication(), R.string.open_gps,
						Toast.LENGTH_LONG).show();
			}

			/**
			 * 定位服務，狀態發生改變時觸發。 status (int): OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or
			 * AVAILABLE.
			 */
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i(TAG, "定位管理者 on Status Changed " + provider);
				Log.i(TAG, " status:" + status);
				checkProvider();// 判定是否換到Provider
			}
		};// end Location locationListener
		
		
		
		locationListener2 = new LocationListener() {
			/**
			 * 移動後 觸發該動作
			 */
			public void onLocationChanged(Location location) {
				if (location != null) {
					Log.i(TAG, "2 定位管理者 on Location Changed");
					Log.i(TAG, "2 經度:" + location.getLongitude());
					Log.i(TAG, "2 緯度:" + location.getLatitude());
					Log.i(TAG, "2 定位方式:" + location.getProvider());
					Log.i(TAG, "2 精準度:" + location.getAccuracy());
					
					checkProvider();

					TriPreLocation2 = preLocation2;
					preLocation2 = nowLocation2;
					nowLocation2 = location; // 收到最新資料，作一次資料搬移
				}
				// This runs outside the null check, so networkSignal is refreshed on every
				// callback, even without a location.
				ConnectivityManager connectivityManager = (ConnectivityManager) RecordService.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();
				if (activeNetInfo != null
						&& activeNetInfo.isConnectedOrConnecting()) {
					switch (activeNetInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						// Wi-Fi訊號強度 (100 + RSSI：訊號越強越大)
						int t = 100 - getDetailsWifiInfo(RecordService.this);

						Log.i(TAG, "TYPE_WIFI t=" + t);
						// Bands: t > 40 gives 4, 31 to 40 gives 3, 26 to 30 gives 2, 21 to 25
						// gives 1, and 20 or lower gives 0.
						if (t > 40) {
							networkSignal=4;
						} else if (t > 30) {
							networkSignal=3;
						} else if (t > 25) {
							networkSignal=2;
						} else if (t > 20) {
							networkSignal=1;
						} else {
							networkSignal=0;
						}

						
						break;
					
					// Wired and any other connection type, such as mobile data, get a fixed middle
					// grade of 2. With no active connection, networkSignal keeps its previous
					// value.
					case ConnectivityManager.TYPE_ETHERNET:
						networkSignal=2;
						break;
					 
					default:
						Log.d(TAG, "@@@@ other1");
						networkSignal=2;
						break;
					}
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "2 定位管理者 on Provider Enabled " + provider);
				checkProvider();// 判定是否換到Provider
			}

			/**
			 * 當Provider功能被Disable時，觸發方法
			 */
			@Override
			public void onProviderDisabled(String provider) {
				// Unlike the GPS listener, a disabled network provider only logs and does not open
				// the settings screen.
				Log.e(TAG, "2 定位管理者 on Provider Disabled " + provider);
			}

			/**
			 * 定位服務，狀態發生改變時觸發。 status (int): OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or
			 * AVAILABLE.
			 */
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i(TAG, "2 定位管理者 on Status Changed " + provider);
				Log.i(TAG, "2  status:" + status);
			}
		}; // end Location locationListener2
		
		// The passive provider delivers fixes that other requesters caused, so this history can
		// repeat fixes the GPS or network listeners also received.
		locationListener3 = new LocationListener() {
			/**
			 * 移動後 觸發該動作
			 */
			public void onLocationChanged(Location location) {
				if (location != null) {
					Log.i(TAG, "3 定位管理者 on Location Changed");
					Log.i(TAG, "3 經度:" + location.getLongitude());
					Log.i(TAG, "3 緯度:" + location.getLatitude());
					Log.i(TAG, "3 定位方式:" + location.getProvider());
					Log.i(TAG, "3 精準度:" + location.getAccuracy());
					
					checkProvider();

					TriPreLocation3 = preLocation3;
					preLocation3 = nowLocation3;
					nowLocation3 = location; // 收到最新資料，作一次資料搬移
				}
				ConnectivityManager connectivityManager = (ConnectivityManager) RecordService.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();
				if (activeNetInfo != null
						&& activeNetInfo.isConnectedOrConnecting()) {
					switch (activeNetInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						Log.d(TAG, "@@@@TYPE_WIFI    "
								+ getDetailsWifiInfo(RecordService.this));

						// This uses the same 100 + RSSI grading and bands as the network listener,
						// so whichever listener fired last sets networkSignal.
						int t = 100 - getDetailsWifiInfo(RecordService.this); // 100 + RSSI：訊號越強越大

						Log.i(TAG, "TYPE_WIFI t=" + t);
						if (t > 40) {

							networkSignal=4;

						} else if (t > 30) {
							networkSignal=3;

						} else if (t > 25) {

							networkSignal= 2;
						} else if (t > 20) {
						networkSignal= 1;

						} else {
							networkSignal= 0;

						}
						
					
						break;
					
					case ConnectivityManager.TYPE_ETHERNET:
						Log.d(TAG, "@@@@TYPE_ETHERNET1");
						networkSignal=2;

						break;
					
					
					default:
						Log.d(TAG, "3  default1");
						networkSignal=2;

						break;
					}
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "3 定位管理者 on Provider Enabled " + provider);
				checkProvider();// 判定是否換到Provider
			}

			/**
			 * 當Provider功能被Disable時，觸發方法
			 */
			@Override
			public void onProviderDisabled(String provider) {
				Log.e(TAG, "3 定位管理者 on Provider Disabled " + provider);
			}

			/**
			 * 定位服務，狀態發生改變時觸發。 status (int): OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or
			 * AVAILABLE.
			 */
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i(TAG, "3 定位管理者 on Status Changed " + provider);
				Log.i(TAG, "3  status:" + status);
			}
		}; // end Location locationListener3
		
		
		// Zero minimum time and distance request every available fix. Because onCreate runs on the
		// main thread, callbacks arrive on its looper.
		locationManager.requestLocationUpdates(locationProvider, 0, 0,
				locationListener);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener2);
		
		locationManager.requestLocationUpdates(
				LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener3);

		// リスナオブジェクトを作成
		gpsStateListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				switch (event) {
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					// getGpsStatus(null) fills a fresh GpsStatus each time this event fires.
					GpsStatus status = locationManager.getGpsStatus(null);

					// 利用可能な衛星数
					int maxSatellites = status.getMaxSatellites();

					// 実際に取得できたGpsSatellite
					Iterator<GpsSatellite> iters = status.getSatellites()
							.iterator();
					int count = 0;

					// snrの合計値
					int snrSum = 0;
					// snr値がnon zero値のcountをカントする
					int snr_nonZero_Count = 0;

					// count is checked before it is incremented, so at most maxSatellites + 1
					// satellites are read.
					while (iters.hasNext() && count <= maxSatellites) {
						count++;
						GpsSatellite s = iters.next();
						// SNR は値が大きいほど良好です。0 は受信中でないことを示します
						if (s.getSnr() > 0) {
							// 加總 snr值與 snr_nonZero_Count
							snr_nonZero_Count++;

							// snr值强度加總
							snrSum += s.getSnr();
						}

					}
					int sig = 0;
					if (snr_nonZero_Count != 0) {// 避免 Divide By zero
						// Integer mean of the non-zero SNRs. For example, SNRs 30, 20 and 0 give
						// 50 / 2 = 25, which grades to 4.
						sig = snrSum / snr_nonZero_Count;
					} else {
						sig = 0;
					}

					// Bands on the mean: above 20 gives 4, 16 to 20 gives 3, 11 to 15 gives 2, 6
					// to 10 gives 1, and anything else gives 0.
					if (sig > 20) {
						sig = 4;

					} else if (sig > 15) {

						sig = 3;
					} else if (sig > 10) {
						sig = 2;
					} else if (sig > 5) {
						sig = 1;
					} else {
						sig = 0;

					}
					// Only satellite-status events reach this line. Other GPS events leave
					// gpsSignal unchanged.
					gpsSignal=sig;

					break;
				}

			}
		};

		// GPS状態変化のリスナを登録
		locationManager.addGpsStatusListener(gpsStateListener);
	
		
	}

	/**
	 * Returns "gps" when GPS is enabled and "network" otherwise, even when the network provider is
	 * disabled too.
	 */
	private String checkProvider() {
		Log.d(TAG, "checkProvider: "
				+ locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER) + "  "
				+ locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 如果GPS在開啟
			return "gps";
		} else if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {// 如果GPS沒開啟
			return "network";
		} else {// 如果都沒開啟
			return "network";
		}
	}

	/**
	 * Each now getter returns null until its provider delivers a first fix. The pre getters need
	 * two fixes, and the TriPre getters need three.
	 */
	public Location getNowLocation() {
		return nowLocation;
	}

	public Location getNowLocation2() {
		return nowLocation2;
	}
	
	public Location getNowLocation3() {
		return nowLocation3;
	}

	public Location getPreLocation() {
		return preLocation;
	}

	public Location getPreLocation2() {
		return preLocation2;
	}
	public Location getPreLocation3() {
		return preLocation3;
	}

	public Location getTriPreLocation() {
		return TriPreLocation;
	}

	public Location getTriPreLocation2() {
		return TriPreLocation2;
	}
	public Location getTriPreLocation3() {
		return TriPreLocation3;
	}
	
	

	/**
	 * Takes the larger grade, and a tie is reported as the GPS value. For example, gps 2 and
	 * network 3 give 3.
	 */
	public int getSignal()
	{
		int ans;
		Log.d(TAG,"getSignal "+gpsSignal+"  "+networkSignal );

		
		if( gpsSignal  >= networkSignal)
		{
			ans = gpsSignal;
		}
		else
		{
			ans = networkSignal;
		}
		return ans;
	}
	
	/**
	 * Uses the same comparison as getSignal, so a tie reports 0 (GPS). For example, gps 2 and
	 * network 3 give 1.
	 */
	public int getSignalType()
	{
		int ans;
		if( gpsSignal  >= networkSignal)
		{
			ans = 0;// GPS
		}
		else
		{
			ans = 1;// network
		}
		return ans;
	}
	
	/**
	 * 取得Wi-Fi訊號
	 * @param mContext
	 * @return RSSI 的負值
	 */
	public static int getDetailsWifiInfo(Context mContext) {
		StringBuffer sInfo = new StringBuffer();

		// Static so the location listeners can call it through RecordService.this without needing
		// a bound instance.
		WifiManager mWifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);

		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

		int Ip = mWifiInfo.getIpAddress();
		// The int holds the address low byte first, so the bytes are read from bit 0 upward to
		// form the dotted string.
		String strIp = (Ip & 0xFF) + "." + ((Ip >> 8) & 0xFF) + "."
				+ ((Ip >> 16) & 0xFF) + "." + (Ip >> 24 & 0xFF);

		sInfo.append("\n--BSSID : " + mWifiInfo.getBSSID());
		sInfo.append("\n--SSID : " + mWifiInfo.getSSID());
		sInfo.append("\n--nIpAddress : " + strIp);
		sInfo.append("\n--MacAddress : " + mWifiInfo.getMacAddress());// 需要ACCESS_WIFI_STATE屬性
		sInfo.append("\n--NetworkId : " + mWifiInfo.getNetworkId());
		sInfo.append("\n--LinkSpeed : " + mWifiInfo.getLinkSpeed() + "Mbps");
		sInfo.append("\n--Rssi : " + mWifiInfo.getRssi());
		sInfo.append("\n--SupplicantState : " + mWifiInfo.getSupplicantState());
		sInfo.append("\n\n\n\n");

		// Negating the RSSI makes a stronger signal a smaller positive number. For example, -60
		// dBm returns 60.
		return -mWifiInfo.getRssi();
	}
	
	
	/**
	 * 取消 監聽目標
	 */
	public void stopLocate() {
		// 監聽目標 --- GPS衛星
		locationManager.removeGpsStatusListener(gpsStateListener);
		// 監聽目標---- 三種地理(GPS,NETWORK,PASSIVE)
		locationManager.removeUpdates(locationListener);
		// The fields are only set in locateInitialValue, so this works only after onCreate has
		// run.
		locationManager.removeUpdates(locationListener2);
		locationManager.removeUpdates(locationListener3);
	}
}
