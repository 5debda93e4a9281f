/*
 * Sends message codes 1, 2 and 4 to the given handler again and again, each at its own period read
 * from preferences in seconds, until stop is called; the repeating runnables run on the handler's
 * own looper.
 */
package monitor;

import android.content.Context;
import android.os.Handler;

import app.session.AppSession;

/**
 * 位置情報サービスの定期処理を起動する監視クラス
 * handler へ次のメッセージを送る (start から stop まで)
 *  1: 位置情報の保存 (location_interval_seconds 毎)
 *  2: 位置情報の送信 (location_post_interval_seconds 毎)
 *  4: GPS状態アイコンの更新 (location_interval_seconds の半分毎。受け手は1回おきに点滅させる)
 */
public class StatusMonitor {
	private final Context context;
	private final Handler handler;
	private Handler timer;

	public StatusMonitor(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		// Stopping first means a repeated start never leaves two sets of repeating runnables
		// running side by side.
		stop();
		long interval = AppSession.getIntPref(context, "location_interval_seconds", 1) * 1000L;
		long postInterval = AppSession.getIntPref(context, "location_post_interval_seconds", 300) * 1000L;
		// A separate Handler on the same looper lets stop remove only these runnables, leaving
		// other messages queued on handler alone.
		timer = new Handler(handler.getLooper());
		schedule(timer, 1, interval);
		schedule(timer, 2, postInterval);
		schedule(timer, 4, interval / 2);
	}

	public void stop() {
		if (timer != null) {
			timer.removeCallbacksAndMessages(null);
			timer = null;
		}
	}

	// what を period ミリ秒毎に handler へ送る
	private void schedule(final Handler h, final int what, final long period) {
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(what);
				h.postDelayed(this, period);
			}
		}, period);
	}
}
