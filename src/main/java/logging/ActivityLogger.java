/*
 * Builds log rows from the session's user id and the device state, then hands them to the
 * management DB helper looked up from AppSession on every call. getInstance returns the one shared
 * instance. save() later moves the collected rows into the work DB named by setDatabasePath, so
 * that setter must run before save(). Every entry point catches Exception and only records it
 * through SrsUtil.
 */
package logging;

import android.app.Activity;
import android.content.Context;

import app.db.ManagementDBHelper;
import app.db.WorkDao;
import app.model.LocationServiceLog;
import app.model.OperationLog;
import app.model.WebCommunicatingLog;
import app.session.AppSession;
import app.util.SrsUtil;
import app.util.SystemInfo;

/**
 * Writes the operation, Web communication and location-service logs into the management DB
 * (ManagementDBHelper), and on save() copies them with the device info into a work DB.
 * A failure to log is itself only logged: no method throws to its caller.
 */
public class ActivityLogger {
    /**
     * Created lazily on the first getInstance call and never replaced.
     */
    private static ActivityLogger instance = null;

    /** save() の複写先（作業DBのパス） */
    private String databasePath;

    /**
     * synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized ActivityLogger getInstance() {
        if (instance == null) {
            instance = new ActivityLogger();
        }
        return instance;
    }

    private static ManagementDBHelper repository() {
        // Looked up on every call instead of being cached, so logging follows whatever helper the
        // session holds now.
        return AppSession.getInstance().getRepository();
    }

    private static String userId() {
        return AppSession.getInstance().getUserId();
    }

    /** 端末情報を登録する（起動時） */
    public void initDatabase(Activity activity) {
        try {
            repository().registDeviceInfo(activity);
        } catch (Exception e) {
            SrsUtil.logException("ActivityLogger", e);
        }
    }

    // ---------- 操作ログ (operation_logs) ----------

    /** 操作ログ: 画面 context での操作 operation */
    public void logAction(Context context, String operation) {
        // An action row has an empty process and always records result 1.
        writeOperation(context, operation, "", 1, "");
    }

    /** 操作ログ: 処理 process の結果 result（0=失敗, 1=成功）とメッセージ */
    public void logError(Context context, String process, int result, String message) {
        // An error row has an empty operation, so action and error rows can be told apart by which
        // of the two is filled.
        writeOperation(context, "", process, result, message);
    }

    private void writeOperation(Context context, String operation, String process, int result, String message) {
        try {
            OperationLog m = new OperationLog();
            m.userId = userId();
            // The screen name is the context's simple class name, for example
            // "WorkManageActivity".
            m.displayName = context.getClass().getSimpleName();
            m.operation = operation;
            m.process = process;
            m.processResult = result;
            m.processResultMessage = message;
            // Battery and memory are sampled when the row is built, not when the operation
            // started.
            m.battery = SystemInfo.getBatteryLevel(context);
            m.memory = SystemInfo.getAvailableMemoryMb(context);
            m.lowMemory = SystemInfo.isLowMemory(context);
            repository().registOperationLog(m);
        } catch (Exception e) {
            SrsUtil.logException("ActivityLogger", e);
        }
    }

    // ---------- 通信ログ (web_communicating_logs) ----------

    /**
     * 通信ログ: started に送った url と params、応答の status と responseMessage、処理結果メッセージ
     * resultMessage（空なら成功）。
     */
    public void logResult(String started, String url, String params, int status, String responseMessage, String resultMessage) {
        try {
            WebCommunicatingLog m = new WebCommunicatingLog();
            m.userId = userId();
            m.started = started;
            m.url = url;
            // The request time is taken to be the start time passed in.
            m.requested = started;
            m.requestParameters = params;
            // The response time is taken when this method runs, so it is only accurate when called
            // right after the response arrives.
            m.responsed = SrsUtil.getCurrentDateTime();
            m.responseStatusCode = status;
            m.responseMessage = responseMessage;
            // For example, a null or "" resultMessage gives result 1, and any text gives 0.
            m.result = (resultMessage == null || resultMessage.isEmpty()) ? 1 : 0;
            m.resultMessage = resultMessage;
            // The end time is the same instant as the response time.
            m.ended = m.responsed;
            repository().registWebCommunicatingLog(m);
        } catch (Exception e) {
            SrsUtil.logException("ActivityLogger", e);
        }
    }

    // ---------- 位置情報サービスログ (location_service_logs) ----------

    /** 位置情報サービスのイベント event、パラメータ、結果メッセージ（空なら成功） */
    public void logEvent(Context context, String event, String parameters, String resultMessage) {
        try {
            LocationServiceLog m = new LocationServiceLog();
            m.userId = userId();
            m.event = event;
            m.parameters = parameters;
            // The same rule as the web communication log: an empty or null message means success
            // (1).
            m.result = (resultMessage == null || resultMessage.isEmpty()) ? 1 : 0;
            m.resultMessage = resultMessage;
            m.battery = SystemInfo.getBatteryLevel(context);
            m.memory = SystemInfo.getAvailableMemoryMb(context);
            m.lowMemory = SystemInfo.isLowMemory(context);
            repository().registLocationServiceLog(m);
        } catch (Exception e) {
            SrsUtil.logException("ActivityLogger", e);
        }
    }

    // ---------- 作業DBへの保存 ----------

    public void setDatabasePath(String path) {
        // Stored as given. save() passes it straight to WorkDao and does nothing to check it.
        databasePath = path;
    }

    /**
     * 端末情報と3つのログを setDatabasePath の作業DBへ複写し、複写できたログは管理DBから消す。
     * 端末情報は作業DBに既にあれば入らない（id=1）が、ログの複写は続ける。
     */
    public void save() {
        // try-with-resources closes the work DB even when a copy step throws.
        try (WorkDao dao = new WorkDao(databasePath)) {
            ManagementDBHelper repo = repository();
            // The device info result is ignored, so a duplicate device row does not stop the log
            // copies.
            dao.insertDeviceInfoLogs(repo.getDeviceInfos());
            // && stops at the first failed insert and skips the rest. Logs copied before that
            // failure also stay in the management DB, so a later save() copies them again.
            if (dao.insertOperationLogs(repo.getOperationLogs())
                    && dao.insertWebCommunicatingLogs(repo.getWebCommunicatingLogs())
                    && dao.insertLocationServiceLogs(repo.getLocationServiceLogs())) {
                // Reached only when all three copies succeed, so no log is deleted before it is in
                // the work DB.
                repo.resetAllLogTables();
            }
        } catch (Exception e) {
            // This catches failures from opening the work DB, reading the logs, and the reset
            // alike.
            SrsUtil.logException("ActivityLogger", e);
        }
    }
}
