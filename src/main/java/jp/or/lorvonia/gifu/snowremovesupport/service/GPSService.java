/*
 * Runs as a foreground service that gathers location updates, satellite counts and an
 * accelerometer registration, keeps the latest position in public fields, copies it into
 * AppSession and broadcasts each change inside the app package. Messages on mHandler, which is
 * handed to a StatusMonitor, drive three periodic jobs: saving a track point to the work database,
 * posting the tracking record to a remote endpoint with OkHttp, and computing a GPS state code.
 * The save job fills trackingRecord and the post job only reads it, so a post sends whatever the
 * last save stored. onCreate registers the listeners and starts the monitor, and onDestroy undoes
 * both.
 */
package jp.or.lorvonia.gifu.snowremovesupport.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.db.WorkDao;

import model.TrackingRecord;

import app.session.AppSession;

import app.util.JsonParser;
import app.util.SrsUtil;

import okio.Buffer;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;
import jp.or.lorvonia.gifu.snowremovesupport.R;

import logging.ActivityLogger;

import org.json.JSONObject;

import monitor.StatusMonitor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance serves as location listener, GPS status listener and sensor listener, so the
 * removal methods unregister this same object from each manager.
 */
public class GPSService extends Service implements
		LocationListener, GpsStatus.Listener, SensorEventListener {

	private static final String TAG = "GPSService";

	/**
	 * ISO-formatted device time of the latest location update; gpsRequest clears it to an empty
	 * string.
	 */
	public String mTrackDate;
	/**
	 * Millisecond time of the latest update; gpsRequest seeds it with the start time, and
	 * hasRecentFix compares it against a caller's reference time.
	 */
	public long mLastLocationTimeMS;

	private StatusMonitor statusMonitor = null;

	private LocationManager mLocationManager = null;
	private String mProvider = "";
	/**
	 * A latitude or longitude of exactly 0.0 means no position yet: hasRecentFix returns false
	 * while either is zero.
	 */
	public double mLatitude = 0.0;
	public double mLongitude = 0.0;
	/**
	 * Accuracy in meters from SrsUtil.getAccuracyMeters, or 0 when the update reported none;
	 * handlerUpdateGpsStat never treats 0 as within the threshold.
	 */
	public int mAccuracy = 0;
	public float mAltitude = 0.0f;
	public float mBearing = 0.0f;
	public float mSpeed = 0.0f;
	/**
	 * Visible and used satellite counts, rebuilt from zero on each satellite status event.
	 */
	public int mSatelliteCnt = 0;
	public int mSatelliteUseCnt = 0;

	/**
	 * Meters from the preference with default 25; an accuracy counts as good only when it is
	 * nonzero and at most this value.
	 */
	public int accuracy_threshold = 0;

	/**
	 * Snapshot shared by the save and post jobs: the save job writes the position part only after
	 * a new update and refreshes the common part every time.
	 */
	public TrackingRecord trackingRecord = new TrackingRecord();

	private AppSession appSession;
	private ActivityLogger logger;

	/**
	 * Toggles on each handlerUpdateGpsStat call, so every other call only sets the state to 0.
	 */
	private boolean mIsCalled = true;
	/**
	 * Seconds counted by the status job since it last saw a new update, advanced by one interval
	 * per evaluating call.
	 */
	private int mTrackTimeSec = 0;
	/**
	 * Time of the last status check that saw a new update, used as the reference for the next
	 * check.
	 */
	private long mTrackTimeMS = 0;
	/**
	 * Set to 5 on each location update and sent with the location broadcast.
	 */
	private int gpsChangeCnt = 0;

	private SensorManager mSensorManager = null;
	private boolean sensorLock = false;
	private boolean sending_lock = false;

	private boolean mPause = false;
	private int mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
	private float[] mAccelerometerValues = new float[3];
	private float mAccelerometerX = 0.0f;
	private float mAccelerometerY = 0.0f;
	private float mAccelerometerZ = 0.0f;

    /**
     * Copies the request, writes its body into an okio Buffer and decodes it as UTF-8 so the form
     * text can be logged; on IOException it returns a fixed message instead of throwing.
     */
    private static String readRequestBody(Request request) {
        try {
            Request copy = request.newBuilder().build();
            Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            return "did not work";
        }
    }

	// サービスが開始された
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start call rebuilds the channel and notification; creating a channel with an
		// existing id does not add a second channel.
		Log.i(TAG, "onStartCommand");
		// Android 8 以降でのサービス
		NotificationManager notificationManager =
				(NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = new NotificationChannel(
				"snow_gps_service",
				"位置情報計測",
				NotificationManager.IMPORTANCE_DEFAULT
		);
		// Promotion to the foreground happens only when the notification manager is available;
		// otherwise the service keeps running as a plain started service.
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(notificationChannel);
			// Notificationの生成
			Notification notification = new Notification.Builder(
					getApplicationContext(), "snow_gps_service")
					.setSmallIcon(R.drawable.icon_notification)
					.setContentTitle("位置情報計測")
					.setContentText("位置情報を計測中です")
					.build();
			// Serviceをフォアグラウンドに昇格
			startForeground(1, notification);
			Log.v(TAG, "GPSService Start【startForeground】（API レベル 26以降）");
		}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	// サービスが開始された
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		// Both singletons must be set before gpsRequest, which logs through the logger.
		appSession = AppSession.getInstance();
		logger = ActivityLogger.getInstance();

		// GPSリクエスト
		gpsRequest();
		// 加速度センサーリクエスト
		sensorRequest();

		// ステータス変更等を監視するため背景処理監視を開始する
		statusMonitor = new StatusMonitor(this, mHandler);
		// mHandler is bound to the looper of the thread that built this service, the same one
		// running onCreate, so no message reaches it before onCreate returns and the threshold
		// below is already read.
		statusMonitor.start();
		
		accuracy_threshold = AppSession.getIntPref(this, "location_accuracy_threshold", 25);

		mTrackTimeSec = 0;
	    
	    Log.v(TAG, "mSharedInstance.currentWorkId:" + appSession.workId);

		logger.logEvent(this, "Start Service", "", "");
	}

	// サービスは終了された
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		// Teardown order: stop the monitor so no more periodic messages are produced, then detach
		// from the location and sensor managers.
		super.onDestroy();

		// ステータス監視を終了する
		statusMonitor.stop();

		// GPSリクエストの終了
		gpsRemove();
		// 加速度センサーやめる
		sensorRemove();

		stopForeground(true);
		stopSelf();
		
		logger.logEvent(this, "Service Stop", "", "");
	}

	// アプリに再度bindされた
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind");
		super.onRebind(intent);
	}

	// アプリとの通信を終了する
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		super.onUnbind(intent);
		// Returning true makes the system call onRebind on later binds.
		return true;
	}

	// アプリとの通信を開始する
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		// Returning null gives binding clients no interface; the service is used through start
		// requests and broadcasts.
		return null;
	}

	/*
	 * GPSのリクエスト処理
	 */
	private void gpsRequest() {
		Log.v(TAG, "gpsRequest()");
		try {
			// The null check keeps a second call from registering twice; it then only logs, though
			// the position fields below are still reset.
			if (mLocationManager == null) {
				mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

				// Preference values are coded 1 to 3; for example an interval of 1 becomes a 1000
				// ms minimum time between updates.
				int interval_seconds = AppSession.getIntPref(this, "location_interval_seconds", 1);
				int accuracy = AppSession.getIntPref(this, "location_accuracy", 3);
				int power_requirement = AppSession.getIntPref(this, "location_power_requirement", 3);
				
				// 条件設定
				Criteria criteria = new Criteria();

				int iAccuracy;
				// Values 3, 2 and 1 map to high, medium and low accuracy; any other stored value
				// falls back to high, and the power mapping below follows the same rule.
				if (accuracy == 3) {
					iAccuracy = Criteria.ACCURACY_HIGH;
				} else if (accuracy == 2) { 
					iAccuracy = Criteria.ACCURACY_MEDIUM; 
				} else if (accuracy == 1) {
					iAccuracy = Criteria.ACCURACY_LOW; 
				} else {
					iAccuracy = Criteria.ACCURACY_HIGH;
				}
				criteria.setHorizontalAccuracy(iAccuracy);
					
				int iPowerRequirement;
				if (power_requirement == 3) {
					iPowerRequirement = Criteria.POWER_HIGH;
				} else if (power_requirement == 2) { 
					iPowerRequirement = Criteria.POWER_MEDIUM; 
				} else if (power_requirement == 1) {
					iPowerRequirement = Criteria.POWER_LOW; 
				} else {
					iPowerRequirement = Criteria.POWER_HIGH;
				}
				criteria.setPowerRequirement(iPowerRequirement);

				criteria.setSpeedRequired(true);		// 速度の取得が必要かどうか。
				criteria.setAltitudeRequired(true);		// 高度の取得が必要かどうか。
				criteria.setBearingRequired(true);		// 方位の取得が必要かどうか。
				criteria.setCostAllowed(true);			// 「通信費、料金」が発生してもよい場合true

				//(Provider自動選択時)
				mLocationManager.requestLocationUpdates(interval_seconds * 1000, 0, criteria, this, getMainLooper());

				StringBuffer sb = new StringBuffer();
				sb.append("GPSリクエスト === 設定 === \r\n");
				sb.append(" location_interval_seconds: " + interval_seconds + "\r\n");
				sb.append(" location_accuracy: " + criteria.getHorizontalAccuracy() + "\r\n"); //iAccuracy
				sb.append(" power: " + criteria.getPowerRequirement() + "\r\n"); //iPowerRequirement
				sb.append(" altitude: true\r\n");
				sb.append(" speed: true\r\n");
				sb.append(" bearing: true\r\n");
				sb.append(" CostAllowed: true\r\n");

				// Only enabled providers matching the criteria are listed; the first is kept in
				// mProvider purely for logging, and an empty list warns the user without undoing
				// the registration above.
				List<String> providers = mLocationManager.getProviders(criteria, true);
				if (providers.size() >= 1) {
					mProvider = providers.get(0);
					Log.d(TAG, " Provider [" + mProvider + "]");

					logger.logEvent(this, "GPS Requesting", "", "");
				} else {
					Log.e(TAG, "Provider size = 0");

					logger.logEvent(this, "GPS Requesting", "", "現在の設定ではGPS機能が利用できません。");

					Toast.makeText(this, "現在の設定ではGPS機能が利用できません。", Toast.LENGTH_LONG).show();
				}
				
				// The satellite listener is added whether or not a provider matched.
				mLocationManager.addGpsStatusListener(this);

				sb.append("Provider size = " + providers.size() + "\r\n");
				for (String provider: providers) {
					sb.append(provider).append(" ");
				}
				SrsUtil.writeLog(TAG, sb.toString() , 2);

			} else {
				Log.d(TAG, "mLocationManager != null");
			}
		} catch (SecurityException e) {

			// A SecurityException here means location permission is not granted; it is logged and
			// the service keeps running without location updates.
			logger.logEvent(this, "GPS Requesting", "", e.toString());

			Log.e(TAG, "SecurityException: " + e.toString());
		}

		// The reset runs on every path, including the exception path, so the service always starts
		// from the no-position state with the start time as reference.
		mLatitude = 0.0;
		mLongitude = 0.0;
		mAccuracy = 0;
		mAltitude = 0.0f;
		mBearing = 0.0f;
		mSpeed = 0.0f;
		mTrackDate = "";
		mLastLocationTimeMS = System.currentTimeMillis();
	}

	/*
	 * サービスを終了する際のGPSの処理
	 */
	public void gpsRemove() {
		Log.v(TAG, "gpsRemove()");
		if (mLocationManager != null) {
			// Nulling the manager lets a later gpsRequest register again.
			mLocationManager.removeUpdates(this);
			mLocationManager.removeGpsStatusListener(this);
			mLocationManager = null;
		} else {
			Log.w(TAG, "locationManager = null");
		}
	}

	// 位置情報の変化をブロードキャストする
	private void broadcastLocation(Location location, String tracked, long trackdate, int changecnt) {
		// setPackage limits delivery to this app; Location is Parcelable so it travels in the
		// extras, and any failure is only printed.
		try {
			Intent intent = new Intent();
			intent.putExtra("location", location);
			intent.putExtra("gps_tracked", tracked);
			intent.putExtra("gps_trackdate", trackdate);
			intent.putExtra("gpsicon_change_cnt", changecnt);
			intent.setAction("jp.or.lorvonia.gifu.snowremovesupport_intentLocationChanged");
			intent.setPackage(getPackageName());
			getBaseContext().sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// GPSの捕捉衛星数の変化をブロードキャストする
	private void broadcastGpsStatus(int satcnt, int satuse) {
		// Called only when a satellite count has changed, so receivers get no repeats of the same
		// pair.
		try {
			Intent intent = new Intent();
			intent.putExtra("gps_satcnt", satcnt);
			intent.putExtra("gps_satuse", satuse);
			intent.setAction("jp.or.lorvonia.gifu.snowremovesupport_gpsStatusChanged");
			intent.setPackage(getPackageName());
			getBaseContext().sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * LocationListener
	 */
	// GPSのProviderが選択可能になった
	public void onProviderEnabled(String provider) {
		Log.v(TAG, "onProviderEnabled() : " + provider);
		// GPSが有効になった
		if (provider.equals("gps")) {
			logger.logEvent(this, "Provider Enabled", provider, "");
		}
	}

	// GPSのProviderが選択不能になった
	public void onProviderDisabled(String provider) {
		Log.v(TAG, "onProviderDisabled() : " + provider);
		// GPSが無効になった
		if (provider.equals("gps")) { 
			logger.logEvent(this, "Provider Disabled", provider, "");
		}
	}

	// GPSのステータスが変化した
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String msg = "";
		// Status codes outside the three cases leave msg empty, so nothing is logged for them.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			msg = "onStatusChanged() : OUT_OF_SERVICE";
			logger.logEvent(this, "Status Change", "OUT_OF_SERVICE", "");
			break;
		case LocationProvider.AVAILABLE:
			msg = "onStatusChanged() : AVAILABLE";
			logger.logEvent(this, "Status Change", "AVAILABLE", "");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			msg = "onStatusChanged() : TEMPORARILY_UNAVAILABLE";
			logger.logEvent(this, "Status Change", "TEMPORARILY_UNAVAILABLE", "");
			break;
		}
		if (msg.length() > 0) {
			Log.v(TAG, msg);
		}
	}

	// 地理座標情報が更新された
	public void onLocationChanged(Location location) {
		// Optional values are zeroed before reading so an update without, say, speed does not keep
		// the previous speed.
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mAccuracy = 0;
		mAltitude = 0.0f;
		mBearing = 0.0f;
		mSpeed = 0.0f;
		if (location.hasAccuracy()) {
			mAccuracy = SrsUtil.getAccuracyMeters(location);
		} 
		if (location.hasAltitude()) {
			mAltitude = (float)location.getAltitude();
		} 
		if (location.hasBearing()) {
			mBearing = location.getBearing();
		} 
		if (location.hasSpeed()) {
			mSpeed = location.getSpeed();
		}
		// The timestamp is the device time when the callback ran, not the time stored in the
		// Location.
		Calendar cal = Calendar.getInstance();
		mTrackDate = SrsUtil.formatIsoDateTime(cal);
		mLastLocationTimeMS = cal.getTimeInMillis();
		gpsChangeCnt = 5;

		Log.d(TAG, "onLocationChanged gps_trackdate:" + mTrackDate);
		// AppSession carries the latest values for other components that read it instead of
		// listening for the broadcast.
		appSession.currentLatitude = mLatitude;
		appSession.currentLongitude = mLongitude;
		appSession.currentAltitude = mAltitude;
		appSession.currentAccuracy = mAccuracy;
		appSession.currentSpeed = mSpeed;
		appSession.currentBearing = mBearing;
		appSession.locationTime = mLastLocationTimeMS;

		broadcastLocation(location, mTrackDate, mLastLocationTimeMS, gpsChangeCnt);

		SrsUtil.writeLog(TAG, "onLocationChanged() gps_tracked=" + mTrackDate +
				", accracy=" + mAccuracy , 1 );

	}

	/*
	 * GpsStatus.Listener
	 */
	public void onGpsStatusChanged(int event) {

		// Only the satellite status case changes state; the start, stop and first-position events
		// are just logged.
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			logger.logEvent(this, "Status Change", "EVENT_FIRST_FIX", "");
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// Counts are rebuilt from scratch; for example 8 visible and 5 used followed by 8 and
			// 6 triggers a broadcast, while 8 and 5 again does not.
			int prevSatelliteCnt = mSatelliteCnt;
			int prevSatelliteUseCnt = mSatelliteUseCnt;
			mSatelliteCnt = 0;
			mSatelliteUseCnt = 0;
			if (mLocationManager != null) {
				try {
					// If the manager was already released, both counts stay 0, which still
					// broadcasts when the previous counts were nonzero.
					GpsStatus gs = mLocationManager.getGpsStatus(null);
					// 捕捉衛星情報
					Iterable<GpsSatellite> satellites = gs.getSatellites();
					if (satellites != null) { 
						for (GpsSatellite sat : satellites) { 
							// Check the precence of visible satellites 
							// 見える衛星の有無をチェックします。
							mSatelliteCnt++; 
							// Check the satellite used in a fix 
							//修正に使用される衛星をチェックします。
							if (sat.usedInFix()) { 
								mSatelliteUseCnt++; 
							} 
						} 
					}
				} catch (SecurityException e) {
					SrsUtil.logException(TAG, e);
				}
			}
			// 捕捉衛星数が変化したのでＵＩにブロードキャストする
			if (mSatelliteCnt != prevSatelliteCnt || mSatelliteUseCnt != prevSatelliteUseCnt) {
				appSession.usedSatelliteCount = mSatelliteUseCnt;
				appSession.satelliteCount = mSatelliteCnt;
				// IntentでGPSの状態をブロードキャスト
				broadcastGpsStatus(mSatelliteCnt, mSatelliteUseCnt);
			}
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			logger.logEvent(this, "Status Change", "EVENT_STARTED", "");
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			logger.logEvent(this, "Status Change", "EVENT_STOPPED", "");
			break;
		}
	}

	/*
	 * 加速度センサーのリクエスト処理
	 */
	private void sensorRequest() {
		Log.v(TAG, "sensorRequest()");
		// Accelerometer
		//SensorManager.SENSOR_DELAY_NORMAL（遅い）＜SENSOR_DELAY_UI
		//＜SENSOR_DELAY_GAME＜SENSOR_DELAY_FASTEST（速い）
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> accelerometerSensors =
				mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Only the first accelerometer is registered; sensorLock records whether one was found.
		if (accelerometerSensors.size() > 0) {
			Sensor sensor = accelerometerSensors.get(0);
			mSensorManager.registerListener(this, sensor, mSensorDelay);
			sensorLock = true;
		} else {
			sensorLock = false;
			Log.e(TAG, "NO Accelerometer");
		}
	}

	/*
	 * サービスを終了する際のセンサーの処理
	 */
	public void sensorRemove() {
		Log.v(TAG, "sensorRemove()");
		if (mSensorManager != null) {
			// Unregistering the listener removes it from every sensor it was registered for.
			mSensorManager.unregisterListener(this);
		} else {
			Log.w(TAG, "sensorManager = null");
		}
	}

	// センサーの精度変更イベント
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// タイマーイベント
	private final Handler mHandler = new Handler() {
		// Message codes 1, 2 and 4 select the save, post and status jobs; any other code is
		// ignored.
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					// 位置情報をデータベースに保存する
					handlerLocationSave();
					break;
				case 2:
					// 位置情報をRemove apiに送信する
					handlerLocationInterval();
					break;
				case 4:
					// 衛星の捕捉状況を表示する
					handlerUpdateGpsStat();
					break;
			}
		}
	};

	// 位置情報をデータベースに保存する
	private void  handlerLocationSave() {
        // The save time, not the update time, is stored as the record's trackedTime.
        Calendar cal = Calendar.getInstance();
		long trackdate = cal.getTimeInMillis();
		String tracked = SrsUtil.formatIsoDateTime(cal);

		// The position part is refreshed only when an update arrived after the previous save; for
		// example a save at 10:00:05.000 and an update at 10:00:05.800 pass, while no update since
		// leaves the record unchanged.
		if ( hasRecentFix(trackingRecord.trackedTime) ) {
			// Nothing is written while operation type is 0. When both lastSavedOperationType
			// and the current type are 3, the write is also skipped, so only the first save after
			// switching to type 3 is stored. Example: type 2 then 3 writes a row; the next tick
			// with type 3 writes none.
			if ( appSession.getOperationType() != 0 &&
				 (appSession.lastSavedOperationType != 3 || appSession.getOperationType() != 3) ) {
				// データベースへ書き込み
				try ( WorkDao dao = new WorkDao(appSession.workId, false) ) {
					// The try-with-resources closes the DAO after each insert; only a failure to
					// open the database is caught and logged.
					dao.addLocation(tracked, mLatitude, mLongitude,
							mAltitude, mAccuracy, mSpeed, mBearing, mSatelliteUseCnt, appSession.alertSpotId);
				} catch (SQLiteCantOpenDatabaseException e) {
					SrsUtil.writeLog(TAG, "GPSService 作業軌跡を登録できませんでした。" + e.toString(), 4);
				}
			}

			// lastSavedOperationType advances only when a fresh fix was processed.
			appSession.lastSavedOperationType = appSession.getOperationType();

			// Storing the save time as trackedTime means the next save needs an update later than
			// this save, so one update is never stored twice.
			trackingRecord.trackedTime = trackdate;
			trackingRecord.tracked = tracked;
			trackingRecord.latitude = mLatitude;
			trackingRecord.longitude = mLongitude;
			trackingRecord.accuracy = mAccuracy;
			trackingRecord.altitude = mAltitude;
			trackingRecord.speed = mSpeed;
			trackingRecord.bearing = mBearing;
			trackingRecord.satelliteCount = mSatelliteCnt;
			trackingRecord.usedSatelliteCount = mSatelliteUseCnt;
		}
		
		// データ共通部ここから---------------------------------------------------
		// データ共通部には「データベースに保存する」、「Removerapiに送信する」の
		//	両方に必要なデータを入れる
		trackingRecord.alertSpotId = appSession.alertSpotId;
		// The common part runs on every tick, so operation type, alert spot and acceleration stay
		// current even when no new position arrived.
		trackingRecord.operationType = appSession.getOperationType();
		trackingRecord.accelX = mAccelerometerX;
		trackingRecord.accelY = mAccelerometerY;
		trackingRecord.accelZ = mAccelerometerZ;
		// データ共通部ここまで---------------------------------------------------
	}
	
	// 位置情報をRemove apiに送信する
	public void handlerLocationInterval() {
		Log.v(TAG, "「除雪機械位置送信」機能");

		// Same skip rule as the save job but tracked with lastPostedOperationType: nothing is sent
		// for type 0, and only the first post after switching to type 3 is sent.
		if ( appSession.getOperationType() == 0 ||
			 (appSession.lastPostedOperationType == 3 && appSession.getOperationType() == 3) ) {
			// 送信対象外
		} else if ( trackingRecord.latitude == 0.0f || trackingRecord.longitude == 0.0f ) {
			// A zero coordinate in the record means no position has been copied into it yet, so
			// there is nothing to send.
			Log.d(TAG, "handlerLocationInterval　位置情報が無効のため送信しない");
		} else {
        	// The tracked field is the send time, not the time of the position being sent.
        	String tracked = SrsUtil.getCurrentDateTime();

			String url = AppSession.buildApiUrl(this, AppConstants.REMOVER_LOCATIONS_PATH);
			try {
		        // The location is sent as a WKT point with longitude first, for example longitude
		        // 136.76 and latitude 35.42 give POINT(136.76 35.42).
		        FormBody formBody = new FormBody.Builder()
		        		.add("remover", "" + appSession.removerId)
		        		.add("user", appSession.getUserId())
		        		.add("work_class", "" + appSession.workClassCode)
		        		.add("tracked", tracked)
		        		.add("location", "POINT(" + trackingRecord.longitude + " " + trackingRecord.latitude + ")")
		        		.add("altitude", "" + trackingRecord.altitude)
		        		.add("accuracy", "" + trackingRecord.accuracy)
		        		.add("speed", "" + trackingRecord.speed)
		        		.add("bearing", "" + trackingRecord.bearing)
		        		.add("satellites", "" + trackingRecord.usedSatelliteCount)	// 使用衛星数
		        		.add("working_status", "" + trackingRecord.operationType)
		                .build();

				Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + appSession.accessToken)
					.post(formBody)
					.build();

				Log.d(TAG, "********************");
				Log.d(TAG, "requestBody:" + readRequestBody(request));

				// The body text is captured once so the asynchronous callbacks can log it with the
				// result.
				String bodyText = readRequestBody(request);

				// A new client with 10-second connect, read and write timeouts is built for each
				// send.
				OkHttpClient client = new OkHttpClient().newBuilder()
						.connectTimeout(10000, TimeUnit.MILLISECONDS)
						.readTimeout(10000, TimeUnit.MILLISECONDS)
						.writeTimeout(10000, TimeUnit.MILLISECONDS)
						.build();

				Call call = client.newCall(request);
				// enqueue returns at once and the callbacks run on an OkHttp worker thread, so the
				// method finishes before any result is known.
				call.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						 Log.e(TAG, "通信失敗: " + e.toString());

						SrsUtil.writeLog(TAG, getString(R.string.network_failed) + ":" + e.toString(), 4);

						logger.logResult(tracked, url, bodyText,
								-1, getString(R.string.network_failed), e.toString());
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// The whole body is read before the status check so it can be logged in
						// every case.
						String result = response.body().string();
						Log.d(TAG, "除雪機械位置登録API戻り値: " + result);

						int httpStatus = response.code();
						// Only HTTP 201 counts as success; any other status is logged as an error
						// without retrying.
						if ( httpStatus != AppConstants.HTTP_CREATED ) {
							// HTTP STATUSエラー
			        		Log.e(TAG, "HTTP STATUSエラー : " + httpStatus);
				
			        		final String error_message = getString(R.string.http_failed) + "(HTTP" + httpStatus + ")";
			        		Log.e(TAG, error_message);
							
			        		SrsUtil.writeLog(TAG, error_message, 4); 
						} else {
							// 正常終了
				        	try {
				        		JSONObject json = JsonParser.parse(result);
				        		// A created response is accepted only when it holds properties;
				        		// otherwise the detail text, or a fixed fallback, is logged as the
				        		// failure reason.
				        		if (!json.isNull("properties")) {
					        		JSONObject properties = json.getJSONObject("properties");
					        		Log.d(TAG, "tracked: " + properties.getString("tracked"));
					        		logger.logResult(tracked, url, bodyText, httpStatus, "ok", "");
				        		} else {
				        			String message = "";
				        			if (!json.isNull("detail")) {
				        				message = json.getString("detail");
				        			} else {
				        				message = "不明なエラー";
				        			}
				        			Log.e(TAG, "除雪機械位置登録API送信失敗 : " + message);
									SrsUtil.writeLog(TAG, "除雪機械位置登録API送信失敗 : " + message, 4);
					        		logger.logResult(tracked, url, bodyText, httpStatus, "除雪機械位置登録API送信失敗", message);
				        		}
				        	} catch (Exception e) {
				        		Log.e(TAG, "onResponseエラー : " + e.toString());
				        		SrsUtil.logException(TAG, e);
				        		logger.logResult(tracked, url, bodyText, httpStatus, "Response Error", e.toString());
				        	}
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "処理エラー : " + e.toString());

				// Posting to the main looper shows the Toast and logs from the main thread
				// whichever thread called this method.
				final Exception exception = e;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.processing_failed), 
								Toast.LENGTH_SHORT).show();
						SrsUtil.logException(TAG, exception);
						logger.logResult(tracked, url, "", -1, "処理エラー", exception.toString());
					}
				});

			}

			// Updated after each attempt, successful or not, because the request is only queued at
			// this point.
			appSession.lastPostedOperationType = appSession.getOperationType();
		}
	}
	
	public void handlerUpdateGpsStat() {
		// The interval is read on each call, so a changed preference takes effect at once.
		int interval_seconds = AppSession.getIntPref(this, "location_interval_seconds", 1);
		// The evaluation alternates: every other call sets gpsState to 0. The remaining calls
		// set 1 when accuracy is reported and within the threshold, 2 when it is not, and 3 when
		// no new fix has arrived for longer than the interval.
		if (mIsCalled) {
			/* インターバル経過時点でGPS情報は変更されていたか? */
			if (!hasRecentFix(mTrackTimeMS)) {
				// With an interval of 1, a call that saw an update sets the counter to 1; the next
				// evaluating call without one still uses accuracy and raises it to 2; the one
				// after that gives state 3.
				if (mTrackTimeSec <= interval_seconds) {
					if ((mAccuracy != 0) && (mAccuracy <= accuracy_threshold)) {
						appSession.gpsState = 1;
					} else {
						appSession.gpsState = 2;
					}
				} else {
					appSession.gpsState = 3;
				}
				
				mTrackTimeSec += interval_seconds;
			} else {
				if ((mAccuracy != 0) && (mAccuracy <= accuracy_threshold)) {
					appSession.gpsState = 1;
				} else {
					appSession.gpsState = 2;
				}
				
				mTrackTimeSec = interval_seconds;
				// The current time becomes the reference, so the next check asks whether an update
				// came after this check.
				mTrackTimeMS = System.currentTimeMillis();
			}

			mIsCalled = false;
		} else {
			appSession.gpsState = 0;
			mIsCalled = true;
		}

		try {
			Intent intent = new Intent();
			intent.setAction("jp.or.lorvonia.gifu.snowremovesupport_gpsStatusUpdate");
			// The broadcast carries no extras; receivers read the new state from AppSession.
			getBaseContext().sendBroadcast(intent); 
		} catch (Exception e) {
			// A failed broadcast is reported to the user and the log, and the state already set in
			// AppSession is kept.
			Toast.makeText(getApplicationContext(), getString(R.string.gps_status_update_failed), Toast.LENGTH_SHORT).show();
			SrsUtil.writeLog(TAG, "handlerUpdateGpsStat():" + e.toString(), 4);		
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {

	}
	
    /**
     * Returns true only when both coordinates are nonzero and the latest update is strictly later
     * than asOfTime; an update at exactly asOfTime counts as old.
     */
    private boolean hasRecentFix(long asOfTime) {
        if (mLatitude == 0 || mLongitude == 0) {
            return false; // no fix yet
        }
        
        return mLastLocationTimeMS > asOfTime;
    }

}
