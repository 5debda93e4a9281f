/*
 * Plain data holder with no behaviour for the last saved position, motion, satellite counts,
 * notified spot name, work state and three orientation angles.
 */
package model;

/**
 * 作業画面で最後に保存した位置情報とセンサー値
 */
public class SensorData {
	/** 保存日時 (yyyy-MM-ddTHH:mm:ss) */
	public String tracked;
	/** 保存日時 (ミリ秒、未保存は0) */
	public long trackdate;
	public double latitude;
	public double longitude;
	public float altitude;
	public int accuracy;
	public float speed;
	public float bearing;
	/** 測位に使用した衛星数 */
	public int satused;
	/** 捕捉衛星数 */
	public int satcnt;
	/** 通知中の注意箇所 */
	public String notifyName;
	/** 作業状態 */
	public int appmode;
	public float pitch;
	public float roll;
	public float azimuth;
}
