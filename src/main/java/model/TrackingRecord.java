/*
 * Plain data holder with no methods for a saved fix: its time in two forms, position, motion,
 * satellite counts, alert spot id, operation type and three acceleration values.
 */
package model;

/**
 * 最後に保存した位置情報と、位置送信に使う共通データ (GPSService が書き込み、送信時に読み出す)
 */
public class TrackingRecord {
	/** 保存した時刻 (ミリ秒、未保存は0) */
	public long trackedTime;
	/** 保存した時刻 (yyyy-MM-ddTHH:mm:ss) */
	public String tracked;
	public double latitude;
	public double longitude;
	public int accuracy;
	public float altitude;
	public float speed;
	public float bearing;
	/** 捕捉衛星数 */
	public int satelliteCount;
	/** 測位に使用した衛星数 */
	public int usedSatelliteCount;
	/** 通知中の注意箇所ID */
	public String alertSpotId;
	/** 作業状態 */
	public int operationType;
	public float accelX;
	public float accelY;
	public float accelZ;
}
