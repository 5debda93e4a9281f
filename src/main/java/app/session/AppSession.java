/*
 * Holds one process-wide session object whose public fields carry login, location, work-selection
 * and photo state between screens. Static helpers read and write the default SharedPreferences,
 * derive the token state and API URL from them, and return the storage folders. Instance methods
 * read photos and worker names straight from per-work SQLite files through WorkDbHelper. They load
 * removers, the current user and work-class labels through a CarLookup that is closed after each
 * use, and pass work and worker queries to the ManagementDBHelper set by initRepository.
 * initRepository must run before those delegating methods, and loadRemovers before indexOfRemover.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import app.db.CarLookup;
import app.db.CursorHelper;
import app.db.ManagementDBHelper;
import app.db.MasterDatabaseHelper;
import app.db.WorkDbHelper;
import app.model.KeyValue;
import app.model.RemoverInfo;
import app.model.MapSpot;
import app.model.Work;
import app.model.WebWork;
import app.model.WorkNote;
import app.model.WorkPicture;
import app.tasks.RemoverLocationTask;
import app.util.KeyStoreManager;
import app.util.SrsUtil;

import java.util.ArrayList;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;
import jp.or.lorvonia.gifu.snowremovesupport.R;

/**
 * アプリケーション共通のSharedPreferences管理クラス
 */
public class AppSession {

	/**
	 * Only InstanceHolder calls this constructor. A selected work id or target index of -1
	 * means nothing is selected, and workClassNames always starts with two slots so the label getters can
	 * index 0 and 1 before loadSettings runs.
	 */
	private AppSession()
	{
		this.selectedWorkId = -1;
		this.locationTime = 0;
		this.satelliteCount = 0;
		this.currentLatitude = 0;
		this.currentLongitude = 0;
		this.workerId = 0;
		this.versionName = "";
		this.accessToken = "";
		this.topDisplayed = false;
		this.workClassNames = new String[2];

		this.removers = new ArrayList<RemoverInfo>();
		this.workId = 0;

		this.removerId = "";
		this.workClassCode = 1;
		this.status = 0;
		this.photoDbPath = "";
		this.photoList = new ArrayList<WorkPicture>();
		this.unsentButtonId = R.id.btUnsentWork;
		this.currentAccuracy = 0;
		this.lastSavedOperationType = 0;
		this.lastPostedOperationType = 0;
		this.locations = new ArrayList<MapSpot>();

		this.savedPhotoPath = "";
		this.tags = new ArrayList<String>();
		this.loggedIn = false;
		this.pendingCount = 0;
		this.targetIndex = -1;
		this.selectedWebWorkId = "";
		this.token = "";

		this.currentUser = new WorkNote();
		this.webWorks = new ArrayList<WebWork>();
	}
	/**
	 * The JVM initializes this holder, and so builds the single AppSession, on the first
	 * getInstance call. Class-initialization locking makes that happen once even when several
	 * threads call getInstance together.
	 */
	private static class InstanceHolder
	{
		private static final AppSession instance = new AppSession();
	}
	public static AppSession getInstance()
	{
		return InstanceHolder.instance;
	}

	// =========================================
	// マスターDBヘルパー
	// =========================================
	private MasterDatabaseHelper masterDatabase;

	/** マスターDBを初期化 */
	public void initMasterDatabase(String dbPath) {
		// Replaces any helper opened before; getMasterDatabase returns null until this has run.
		masterDatabase = MasterDatabaseHelper.open(dbPath);
	}

	/**
	 * 指定された仕事カードの詳細情報を取得します。
	 * @param workId 仕事ID
	 * @return 仕事情報（Workモデル）
	 */
	public Work getWorkDetail(int workId)
	{
		// This needs initRepository to have run first, because workRepository stays null until
		// then. The current user's id is passed along with the work id.
		return workRepository.getWork(workId, currentUser.userId);
	}

	/** マスターDBを取得する */
	public MasterDatabaseHelper getMasterDatabase() {
		return masterDatabase;
	}

	/** 出動日時 */
	public String dispatchDate;
	/** 現在の高度（m） */
	public float currentAltitude;
	/** 現在の方位（度） */
	public float currentBearing;
	/** 現在の速度（m/s） */
	public float currentSpeed;

	public String photoDbPath;

	public void loadPhotos(String path)
	{
		// The shared list is cleared before reading, so after a failure it holds only the rows
		// read before the exception.
		photoList.clear();

		WorkDbHelper helper = WorkDbHelper.getInstance();
		Cursor cursor = null;
		try
		{
			// Every row of work_photos in the database at path is read, with no filter or ORDER
			// BY, so the list follows the order SQLite returns.
			cursor = helper.getDatabaseFromPath(path).rawQuery(
					" SELECT * FROM work_photos",
					new String[]{});
			while(cursor.moveToNext())
			{
				WorkPicture pic = new WorkPicture();
				// The id is read as text and parsed; a non-numeric id throws
				// NumberFormatException, which ends the loop through the catch below.
				pic.pictureId = Integer.parseInt(CursorHelper.getString(cursor, "id"));
				pic.takenAt = CursorHelper.getString(cursor, "taken");
				pic.latitude = CursorHelper.getDouble(cursor, "latitude");
				pic.longitude = CursorHelper.getDouble(cursor, "longitude");

				// BLOBカラムを取得
				byte[] photoBlob = cursor.getBlob(cursor.getColumnIndex("photo"));
				if(photoBlob != null)
				{
					// decodeByteArray returns null for bytes it cannot decode, so image can be
					// null here as well as in the else branch.
					pic.image = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
				}
				else
				{
					Log.e("SharedInstance", "BLOB is null");
					pic.image = null;
				}
				photoList.add(pic);
			}
		}
		catch(Exception e)
		{
			Log.e("SharedInstance", "Exception : " + e.toString());
			SrsUtil.logException("SharedInstance", e);
		}
		finally
		{
			// The cursor is closed on both the success and the exception path.
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Performs the same read as loadPhotos, but into a list the caller owns, leaving photoList
	 * untouched. Each picture is also marked as not uploaded.
	 */
	public void loadPhotosInto(String path, ArrayList<WorkPicture> list)
	{
		list.clear();

		WorkDbHelper helper = WorkDbHelper.getInstance();
		Cursor cursor = null;
		try
		{
			cursor = helper.getDatabaseFromPath(path).rawQuery(
					" SELECT * FROM work_photos",
					new String[]{});
			while(cursor.moveToNext())
			{
				WorkPicture pic = new WorkPicture();
				pic.pictureId = Integer.parseInt(CursorHelper.getString(cursor, "id"));
				pic.takenAt = CursorHelper.getString(cursor, "taken");
				pic.latitude = CursorHelper.getDouble(cursor, "latitude");
				pic.longitude = CursorHelper.getDouble(cursor, "longitude");

				// BLOBカラムを取得
				byte[] photoBlob = cursor.getBlob(cursor.getColumnIndex("photo"));
				if(photoBlob != null)
				{
					pic.image = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
				}
				else
				{
					Log.e("SharedInstance", "BLOB is null");
					pic.image = null;
				}
				// Every picture read from the file starts as not uploaded, whatever its state was
				// before.
				pic.uploaded = false;
				list.add(pic);
			}
		}
		catch(Exception e)
		{
			Log.e("SharedInstance", "Exception : " + e.toString());
			SrsUtil.logException("SharedInstance", e);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
	}

	// =========================================
	// ★状態フラグ
	// =========================================
	public boolean loggedIn = false;

	public int pendingCount = 0;

	public int targetIndex = -1;

	// =========================================
	// ★作業者・位置情報
	// =========================================
	/** サーバーから読み込んだ送信済の作業リスト */
	public ArrayList<WebWork> webWorks;

	/**
	 * 作業リストから作業IDで検索するメソッド
	 * @param workId 検索する作業ID
	 * @return 見つかったWebWorkオブジェクト。見つからない場合はnull。
	 */
	public WebWork findWebWork(String workId)
	{
		// webWorks が null でないことを確認しつつ、全探索
		if(webWorks != null)
		{
			for(WebWork w : webWorks)
			{
				// The first match wins. An element whose id is null would throw here, and a
				// null workId matches nothing.
				if(w.id.equals(workId))
				{
					return w;
				}
			}
		}
		return null; // 該当作業なし
	}

	public String selectedWebWorkId;

	public int workerId;

	public String versionName;

	public String accessToken;

	/** トップ画面表示中フラグ */
	public boolean topDisplayed;

	public int status;

	/** 遷移先のActivityクラスを一時的に保持 */
	public Class targetClass;

	/** 作業区分ごとのラベル */
	public String[] workClassNames;

	private ArrayList<RemoverInfo> removers;
	public WorkNote currentUser;
	public int workId;
	public long locationTime;

	public int selectedWorkId;
	public int workClassCode;
	/** 画像Uri */
	public String photoUri;
	public int pendingStatus;
	public int pendingInt;
	public ArrayList<WorkPicture> photoList;
	public int satelliteCount;
	public int currentAccuracy;
	/* 地点登録用 */
	public ArrayList<MapSpot> locations;
	/* 地点登録用 */
	public double currentLatitude;
	/* 地点登録用 */
	public double currentLongitude;
	/* 地点登録用 */
	public WorkPicture selectedPhoto;
	public int lastSavedOperationType;
	public int lastPostedOperationType;
	public String removerId;
	public String savedPhotoPath;
	public java.util.ArrayList<String> tags;
	/** 未送信データを確認したボタンのID */
	public int unsentButtonId;
	public String token;
	/** 通知中の注意箇所ID (なしは"") */
	public String alertSpotId = "";
	/** GPS状態 (1:高精度 2:低精度 3:エラー その他:未計測) */
	public int gpsState;
	/** 測位に使用した衛星数 */
	public int usedSatelliteCount;

	/**
	 * 保存されているユーザのトークンの状態を判定します。
	 */
	public static int checkToken2(Context context) {
		Log.v("SharedInstance", "checkToken()");

		// The checks run in order and the first match wins: no token gives MODE_FIRST, a token
		// with no saved time gives MODE_SECOND, and a time more than 86,400,000 ms (24 hours) old
		// gives MODE_THIRD. Anything else keeps MODE_NONE. For example, a token saved 25 hours ago
		// gives elapsed 90,000,000 and so MODE_THIRD, while exactly 24 hours is not greater and
		// stays MODE_NONE.
		int result = AppConstants.MODE_NONE;
		try {
			String encryptedToken = getStringPref(context, "userToken", "");
			// The stored value is decrypted before the length check, and any exception from
			// reading or decrypting reaches the catch and gives MODE_NINTH.
			String decryptedToken = KeyStoreManager.getInstance(context).decryptString(encryptedToken);
			long dateToken = getLongPref(context, "dateToken", 0L);
			long nowDate = System.currentTimeMillis();
			// If the clock is earlier than the saved time, elapsed is negative, so it never
			// exceeds the limit and the result stays MODE_NONE.
			long elapsed = nowDate - dateToken;

			// トークンが存在しない場合
			if (decryptedToken.length() == 0) {
				result = AppConstants.MODE_FIRST;
			}
			// トークンは存在するが取得日時が未設定の場合
			else if (dateToken == 0L) { 
				result = AppConstants.MODE_SECOND;
			}
			// 取得日時から 1 日以上経過している場合
			else if (elapsed > 86400000L) { 
				result = AppConstants.MODE_THIRD;
			}
			// 上記以外はMODE_NONEのまま
			
		} catch (Exception e) {
			result = AppConstants.MODE_NINTH; 
			SrsUtil.logException("SharedInstance", e);
		}
		Log.v("SharedInstance", "checkToken()="+result);

		return result;
	}

	public static String buildApiUrl(Context context, String endpoint) {
		String apiUrl = getStringPref(context, "api_url", "");
		// Only one trailing slash is cut, so "base/" plus "/login" gives "base/login", while
		// "base//" keeps one slash. The endpoint is appended unchanged, and an unset api_url
		// returns the endpoint alone.
		if (apiUrl.endsWith("/")) {
			// 最後の「/」の位置を見つける
			int lastSlashIndex = apiUrl.lastIndexOf("/");
			apiUrl = apiUrl.substring(0, lastSlashIndex);
		}
		return apiUrl + endpoint;
	}

	/**
	 * アプリケーション基準ディレクトリを取得します。
	 * @return 基準ディレクトリのパス
	 */
	public static String getBaseDirectory() {
		// getBaseDirectory and getAppDirectory return the same folder on primary external storage;
		// the works and web folders below sit inside it.
		return Environment.getExternalStorageDirectory().getPath() + "/snow_remove_support";
	}
	public static String getAppDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/snow_remove_support";
	}

	/**
	 * ブール値を保存する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public static void putBooleanPref(Context context, String key,
			boolean value) {
		// Each put helper opens an editor on the default preferences and calls commit, which
		// writes to disk before returning, so these calls block the caller until the write ends.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putBoolean(key, value);
		e.commit();
	}

	/**
	 * 浮動小数点データを保存する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public static void putFloatPref(Context context, String key,
			float value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putFloat(key, value);
		e.commit();
	}

	/**
	 * 整数値を保存する
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            キー
	 * @param value
	 *            値
	 */
	public static void putIntPref(Context context, String key, int value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putInt(key, value);
		e.commit();
	}

	/**
	 * 文字データを保存する
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param value
	 * 	値
	 */
	public static void putStringPref(Context context, String key, String value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putString(key, value);
		e.commit();
	}

	/**
	 * ブール値を読み込む
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param defValue
	 * 	デフォルト値
	 * @return
	 * 	値
	 */
	public static boolean getBooleanPref(Context context, String key,
			boolean defValue) {
		// The get helpers return defValue when the key is absent; a key stored with another type
		// makes SharedPreferences throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(key, defValue);
	}
	/**
	 * 浮動小数点データを読み込む
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param defValue
	 * 	デフォルト値
	 * @return
	 * 	値
	 */
	public static float getFloatPref(Context context, String key,
			float defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getFloat(key, defValue);
	}

	/**
	 * 整数値を読み込む
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param defValue
	 * 	デフォルト値
	 * @return
	 * 	値
	 */
	public static int getIntPref(Context context, String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				key, defValue);
	}

	/**
	 * 文字データを読み込む
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param defValue
	 * 	デフォルト値
	 * @return
	 * 	値
	 */
	public static String getStringPref(Context context, String key,
			String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(key, defValue);
	}

	/**
	 * 長い整数データを保存する
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param value
	 * 	値
	 */
	public static void putLongPref(Context context, String key, long value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putLong(key, value);
		e.commit();
	}

	/**
	 * 長い整数データを読み込む
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 * @param defValue
	 * 	デフォルト値
	 * @return
	 * 	値
	 */
	public static long getLongPref(Context context, String key, long defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				key, defValue);
	}

	/**
	 * 設定を削除する
	 * @param context
	 * 	コンテキスト
	 * @param key
	 * 	キー
	 */
	public static void removePref(Context context, String key) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		// Removing a key, unlike writing an empty string, makes later get helpers return their
		// default value.
		e.remove(key);
		e.commit();
	}

	// 作業データベースから作業者名を取得（パス未指定時は作業IDから求める）
	public String getWorkerName(int workId, String path) {
		String retVal = "";

		if(path == null || path.isEmpty())
		{
			// With no path given, the file name comes from the work id zero-padded to eight
			// digits. For example, workId 42 gives getWorksDirectory() + "/work_00000042.db3".
			path = getWorksDirectory() + String.format("/work_%08d.db3", workId);
		}
		// WorkDbHelperヘルパーインスタンスを取得
		WorkDbHelper helper = WorkDbHelper.getInstance();
		Cursor cursor = null;
		try {
			// Only the first row is read. On any exception the error is logged and the empty
			// string set above is returned.
			cursor = helper.getDatabaseFromPath(path).rawQuery(
					" SELECT worker_name FROM works WHERE id = ?",
					new String[]{workId + ""});
			cursor.moveToFirst();
			retVal = CursorHelper.getString(cursor, "worker_name");
		} catch (Exception e) {
			Log.e("SharedInstance", "Exception : " + e.toString());
			SrsUtil.logException("SharedInstance", e);
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		}
		return retVal;
	}

	public ArrayList<WorkPicture> getPhotoList() {
		// This is the live list: each loadPhotos call clears and refills this same object, so
		// holders of it see the new contents.
		return photoList;
	}

	public String getUserId() {
		// Until loadCurrentUser runs, currentUser is the empty WorkNote made in the constructor.
		return currentUser.userId;
	}

	public String getUserName() {
		return currentUser.userName;
	}

	// 作業者
	public KeyValue getWorker(int workerId) {
		// Needs initRepository to have set workRepository first, as does getWorkers below.
		return workRepository.getWorker(workerId);
	}

	public ArrayList<KeyValue> getWorkers() {
		return workRepository.getWorkers();
	}

	// 操作モード管理
	private int operationType = 0;

	public int getOperationType() {
		return operationType;
	}

	// =========================================
	// 除雪機械一覧
	// =========================================

	public void loadRemovers() {
		// try-with-resources closes the CarLookup whether loading succeeds or not. Any exception
		// then passes to the caller, and removers keeps its old list in that case.
		try(CarLookup lookup = new CarLookup())
		{
			removers = lookup.loadRemovers();
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * currentUserを読み込む
	 */
	public void loadCurrentUser() {
		try(CarLookup lookup = new CarLookup())
		{
			// Replaces currentUser only when loadUser returns; on an exception the previous object
			// stays.
			currentUser = lookup.loadUser();
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

	// =========================================
	// 読み込み
	// =========================================
	public void loadSettings() {
		try(CarLookup lookup = new CarLookup())
		{
			// Replaces the two-slot array from the constructor with the lookup's result, which the
			// label getters then index at 0 or 1.
			workClassNames = lookup.loadWorkClassNames();
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

	// 現在の作業区分に応じたラベル取得
	public String getCurrentLabel() {
		// A workClassCode of 1 selects workClassNames[0], any other value workClassNames[1]. This
		// assumes workClassNames has at least two elements.
		int index = (workClassCode == 1) ? 0 : 1;
		return workClassNames[index];
	}

	// 任意の作業区分でラベル取得
	public String getLabel(int workClassCode) {
		// The code passed in picks the slot exactly as getCurrentLabel does: code 1 gives index 0,
		// and codes 0, 2 or any other give index 1.
		int index = (workClassCode == 1) ? 0 : 1;
		return workClassNames[index];
	}

	public boolean updateWorkRemover(int workId, String removerId) {
		return workRepository.updateRemoverId(workId, removerId);
	}

	// 除雪機械取得
	public RemoverInfo getRemover(int index) {
			// Negative or too-large indexes, and a null list, give null rather than throwing.
			if (index < 0) return null;
			if (getRemovers() != null && index < getRemovers().size())
				return getRemovers().get(index);
			else
				return null;
		}

	public boolean updateWorkWorker(int workId, int workerId) {
		return workRepository.updateWorkerId(workId, workerId);
	}
	// 除雪機械のインデックス検索
	public int indexOfRemover(String removerId) {
        // This returns the position of the first remover whose id matches, or -1 if none does. It
        // assumes loadRemovers left removers non-null.
        for(int i = 0; i < removers.size(); i++) {
            if(removers.get(i).id.equals(removerId)) {
                return i;
            }
        }
        return -1;
    }

	public ArrayList<RemoverInfo> getRemovers() {
        return removers;
    }

    // 作業区分コードから名称を取得
    public String getWorkClassName(int workClassCode) {
        String retVal = "";
        try(CarLookup lookup = new CarLookup())
		{
            // A lookup failure is logged and the empty string is returned.
            retVal = lookup.getWorkClassName(workClassCode);
        }
        catch(Exception e)
		{
            SrsUtil.logException("SharedInstance", e);
        }

        return retVal;
    }

	/**
	 * 検索条件の設定を初期値に戻す
	 */
	public void resetSearchFilter(Context context)
	{
		// When fiscal_year has never been saved, 0 is passed to getStartDate.
		putStringPref(context, "search_date_from", SrsUtil.getStartDate(getIntPref(context, "fiscal_year", 0)));
		putStringPref(context, "search_date_to", SrsUtil.getToday());
		putIntPref(context, "search_worker_id", -1);
		putStringPref(context, "search_remover_id", "");
	}

	// 操作モード指定
    public void startOperation(int type, Context context)
	{
        operationType = type;

        // Only types 1 and 2 start a RemoverLocationTask with the given context; every type,
        // including those, is stored first so getOperationType reflects it.
        if(type == 1 || type == 2)
		{
            new RemoverLocationTask().execute(context);
        }
    }

	public static String getWorksDirectory()
	{
		// getWorkerName builds its default file names inside this folder.
		return Environment.getExternalStorageDirectory().getPath() + "/snow_remove_support/works";
	}

	public static String getWebDirectory()
	{
		String basePath = Environment.getExternalStorageDirectory().getPath();
		return basePath + "/snow_remove_support/web";
	}

	/**
	 * リポジトリ
	 */
	private ManagementDBHelper workRepository;

	/**
	 * リポジトリを初期化
	 */
	public void initRepository(Context context, String databasePath)
	{
		// This must run before getWorkDetail, getWorker, getWorkers, updateWorkRemover or
		// updateWorkWorker, all of which use workRepository.
		workRepository = ManagementDBHelper.getInstance(context, databasePath);
		// Runs on every initRepository call, right after the helper is obtained for the given
		// path.
		workRepository.createCallApiStatuses();
	}

	/**
	 * @return リポジトリ
	 */
	public ManagementDBHelper getRepository()
	{
		return workRepository;
	}

	/**
	 * ユーザ関連のSharedPreferencesをすべてクリアします（ログインリセット用）。
	 */
	public void clearUserPrefs(Context ctx) {
		// The string keys are overwritten with empty strings rather than removed, so their getters
		// return "" and not the caller's default. The other keys are removed outright.
		putStringPref(ctx, "userName", "");
		putStringPref(ctx, "userPassword", "");
		putStringPref(ctx, "userToken", "");
		putStringPref(ctx, "masterDatabasePath", "");
		// Writing 0 matches the value checkToken2 treats as a token with no saved time.
		putLongPref(ctx, "dateToken", 0L);
		removePref(ctx, "use_worker_id");
		removePref(ctx, "target_remover_id");
		// ★ 検索フィルタ設定もクリア
		removePref(ctx, "search_date_from");
		removePref(ctx, "search_date_to");
		removePref(ctx, "search_worker_id");
		removePref(ctx, "search_remover_id");
	}

	/**
	 * 作業データベースから単一の作業画像をBLOBごと取得する。
	 * @param path 作業データベースファイルのパス
	 * @param pictureId 取得する画像のID
	 * @return 画像情報を含むWorkPicture
	 */
	public WorkPicture loadWorkPhoto(String path, int pictureId)
	{
		// A new picture is returned even on failure, so callers always get an object, possibly
		// with default fields and a null image.
		WorkPicture photo = new WorkPicture();

		WorkDbHelper helper = WorkDbHelper.getInstance();
		Cursor cursor = null;
		try
		{
			cursor = helper.getDatabaseFromPath(path).rawQuery(
					" SELECT * FROM work_photos WHERE id = ?",
					new String[]{String.valueOf(pictureId)});
			// Only the first matching row is read. If there is no match or a read fails, the
			// exception is logged and swallowed, and photo keeps whatever fields were set before
			// it.
			cursor.moveToFirst();
			photo.pictureId = Integer.parseInt(CursorHelper.getString(cursor, "id"));
			photo.takenAt = CursorHelper.getString(cursor, "taken");
			photo.latitude = CursorHelper.getDouble(cursor, "latitude");
			photo.longitude = CursorHelper.getDouble(cursor, "longitude");

			byte[] photoBlob = cursor.getBlob(cursor.getColumnIndex("photo"));
			if(photoBlob != null)
			{
				photo.image = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
			}
			else
			{
				Log.e("SharedInstance", "BLOB is null");
				photo.image = null;
			}
		}
		catch(Exception e)
		{
			Log.e("SharedInstance", "Exception : " + e.toString());
			SrsUtil.logException("SharedInstance", e);
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return photo;
	}
}
