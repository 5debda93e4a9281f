/*
 * Runs a background thread that every 500 ms compares the activity's current position with each
 * spot in locations. It keeps per-spot distance trends, visit state and a countdown of ticks spent
 * out of range. It picks the nearest eligible spot within the alert distance and reports it to
 * uiHandler as message 3, with arg1 as the spot index and arg2 as 1, or clears it with arg1 -1 and
 * arg2 0. Distance and release settings are read from preferences once, at construction.
 */
package app.session;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.model.MapSpot;
import app.util.GeoUtil;
import app.util.SrsUtil;

import java.util.ArrayList;

import jp.or.lorvonia.gifu.snowremovesupport.SnowRemoveActivity;

public class SnowRemoveManager {
	private SnowRemoveActivity activity;

	/**
	 * getLocations hands out this same list, so spots added to it are checked on the next tick of
	 * the thread.
	 */
	private ArrayList<MapSpot> locations = new ArrayList<>();
	private int intervalSeconds;
	private double alertDistance;
	private int releaseSeconds;
	private int nearestIndex = -1; // The most nearest from current position
	private int alertIndex = -1; // Alerting
	private double nearestDistance = 0;

	private ExecThread execThread;
	private Handler uiHandler;

	// インスタンス生成
	public SnowRemoveManager(SnowRemoveActivity	activity, Handler threadHandler)
	{
		this.uiHandler = threadHandler;
		this.activity = activity;
		this.intervalSeconds = AppSession.getIntPref(activity, "location_interval_seconds", 1);
		// alert_distance is compared with GeoUtil.distanceMeters results, so it is in metres;
		// alert_release_time becomes a count of 500 ms ticks in checkAlerts.
		this.alertDistance = AppSession.getIntPref(activity, "alert_distance", 30);
		this.releaseSeconds = AppSession.getIntPref(activity, "alert_release_time", 2);

		Log.v("SnowRemoveManager", "location_interval_seconds: "+this.intervalSeconds);
		Log.v("SnowRemoveManager", "alert_distance: "+this.alertDistance);
		Log.v("SnowRemoveManager", "alert_release_time: "+this.releaseSeconds);
	}

	public ArrayList<MapSpot> getLocations()
	{
		return locations;
	}
	
	public void startThread() {
		Log.d("SnowRemoveManager", "startThread()");
		SrsUtil.logDebug("SnowRemoveManager", "startThread()");

		// A second startThread call while a thread exists does nothing; stopThread nulls the field
		// so a fresh thread can be started later.
		if (execThread == null) {
			execThread = new ExecThread();
			execThread.start();
			Log.d("SnowRemoveManager", "mExecThread.start()");
		}
	}

	public void stopThread() {
		Log.d("SnowRemoveManager", "stopThread()");
		SrsUtil.logDebug("SnowRemoveManager", "stopThread()");

		if (execThread != null) {
			execThread.interrupt();
			execThread = null;
		}
	}

	/**
	 * 計測実行スレッド
	 */
	private class ExecThread extends Thread {
		private long startTime = 0;
		private long lastTime = 0;
		private long lastLoopTime = 0;
		private long loopCount = 0;
		public ExecThread() {
			super("ExecThread");
		}

		public void checkAlerts()
		{
			// The start value is above any real distance, so the first eligible spot always
			// replaces it.
			double low = 999999;
			int lowIndex = -1;

			for(int i = 0; i < locations.size(); i++)
			{
				MapSpot n = locations.get(i);

				double distance = GeoUtil.distanceMeters(
						activity.latitude, activity.longitude,
						n.latitude, n.longitude);
				// n.distance holds the distance measured on the previous tick, so flagged ends up
				// true only when the distance has shrunk.
				if(n.distance <= distance) n.flagged = false;
				else n.flagged = true;

				n.distance = distance;
				// rank counts consecutive ticks out of range. With releaseSeconds 2, four ticks
				// (about 2 s) outside the distance clear visited, cap rank at 4 and set enabled to
				// false.
				if(distance <= alertDistance)
				{
					n.rank = 0; n.visited = true;
				}
				else
				{
					n.rank++;
					if(n.rank >= releaseSeconds * 2)
					{
						n.visited = false;
						n.rank = releaseSeconds * 2;
                        n.enabled = false;
					}
				}
				// Only spots with enabled false compete. Because of <=, a tie goes to the later
				// index.
				if(distance <= low && !n.enabled)
				{
					lowIndex = i; low = distance;
				}
			}

			// With no eligible spot, nothing is sent, and a current alert is neither refreshed nor
			// cleared on this tick.
			if(lowIndex == -1)
			{
				return;
			}

			boolean b = false;

			for(int i = 0; i < locations.size(); i++)
			{
				if(locations.get(i).visited) b = true;
			}

			boolean keepAlert = false;
			if(alertIndex != -1)
			{
				MapSpot n = locations.get(alertIndex);
				// The alerted spot has been out of range for the full release time, so the UI is
				// told to clear it.
				if(n.rank >= releaseSeconds * 2)
				{
					alertIndex = -1;
					Message message = Message.obtain();
					message.what = 3;
					message.arg1 = -1;
					message.arg2 = 0;
					uiHandler.sendMessage(message);
				}
				else if(!n.enabled)
				{
					// 解除されていない警告をそのまま通知し直す
					keepAlert = true;
				}
			}

			if(!keepAlert)
			{
				// If the nearest eligible spot is farther than alertDistance, no alert is sent.
				// For example, with alertDistance 30, spots at 50 m and 20 m pick the 20 m one and
				// alert it.
				if(low > alertDistance)
				{
					return;
				}

				if(nearestIndex != lowIndex)
				{
					if(nearestIndex != -1)
					{
						// The spot losing the nearest place is set to enabled, which removes it
						// from the candidates until it is out of range long enough again.
						locations.get(nearestIndex).enabled = true;
					}

					nearestIndex = lowIndex;
				}
				nearestDistance = low;
			}

			// The alert is re-sent on every tick while it is kept or a spot is in range, not only
			// when the nearest spot changes.
			Message message = Message.obtain();
			message.what = 3;
			message.arg1 = nearestIndex;
			message.arg2 = 1;
			uiHandler.sendMessage(message);
			alertIndex = nearestIndex;
		}

		/**
		 * run()メソッドの実装
		 */
		@Override
		public void run() {
			Log.d("ExecThread", "BEGIN ExecThread");
			SrsUtil.logDebug("ExecThread", "BEGIN ExecThread");
			setName("ExecThread");
			long nowTime = 0; // 現在時刻／ミリ秒単位
			long sleepTime = 0; // 待ち時間／ミリ秒単位
			
			// 実行ループ
			startTime = System.currentTimeMillis();
			lastTime = System.currentTimeMillis();
			lastLoopTime = System.currentTimeMillis();
			long useTime = 0;
			for (;;)
			{
				try
				{
					nowTime = System.currentTimeMillis();
					loopCount++;
					checkAlerts();

					useTime = System.currentTimeMillis() - nowTime;
					// Work time is taken out of the 500 ms period: a check taking 120 ms sleeps
					// 380 ms, and one taking 500 ms or more still sleeps 1 ms.
					sleepTime = 500 - useTime;
					if(sleepTime < 1)
					{
						sleepTime = 1;
					}
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{
					// stopThread's interrupt ends the loop here. If the interrupt arrives during
					// checkAlerts, the flag stays set and the next sleep throws at once.
					Log.d("ExecThread", "SnowRemoveManager run() Interrupted");
					break;
				}
				catch (Exception e)
				{
					// Any other exception is logged and the loop goes on to the next tick.
					Log.e("ExecThread", "Exception: " + e.toString());
					SrsUtil.writeLog("ExecThread", e.toString(), 4);
				}
			}

			Log.d("ExecThread", "END ExecThread");
		}
	}
}
