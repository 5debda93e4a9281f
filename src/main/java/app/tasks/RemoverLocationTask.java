/*
 * Posts the position held in the shared AppSession to the remover-locations API as a form, sending
 * it with OkHttp's async enqueue from inside an AsyncTask. doInBackground reads the session
 * fields, builds the form and a Bearer-authorized request, then enqueues it. Each outcome
 * (success, error reply, network failure or setup error) goes to ActivityLogger.logResult with the
 * send time and URL. The Context from execute's first argument is used in the callbacks for error
 * strings.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;
import jp.or.lorvonia.gifu.snowremovesupport.R;

import org.json.JSONObject;

import logging.ActivityLogger;
import app.session.AppSession;
import app.util.JsonParser;
import app.util.SrsUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class RemoverLocationTask extends AsyncTask<Context, String, String>  {

    private Context context;
    private AppSession appState;
    private ActivityLogger logger;
    /**
     * Reset to empty at the start of each run; only onResponse sets it, and that runs on an OkHttp
     * thread.
     */
    private String responseBody = "";

    /**
     * Renders the form body as UTF-8 text for the debug log by writing it into an okio Buffer; an
     * IOException becomes a RuntimeException, which the catch in doInBackground handles.
     */
    private static String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    protected String doInBackground(Context... params) {
        this.context = params[0];
        this.appState = AppSession.getInstance();
        this.logger = ActivityLogger.getInstance();

        responseBody = "";
        Log.d("RemoverLocationAPITask","doInBackground " + appState.toString());

        // 送信先URL
        String urlStr = AppSession.buildApiUrl(context, AppConstants.REMOVER_LOCATIONS_PATH);

        // 添付する時刻(ミリ秒から変換)
        Calendar cal = Calendar.getInstance();
        // locationTime is epoch milliseconds of the fix, formatted as an ISO date-time for the
        // tracked field, while dateTime is the send time used in every log entry.
        cal.setTimeInMillis(appState.locationTime);
        final String trackedStr = SrsUtil.formatIsoDateTime(cal);
        final String dateTime = SrsUtil.getCurrentDateTime();

        // Location uses POINT text with longitude first, so longitude 10.5 and latitude 20.25 give
        // POINT(10.5 20.25); numeric fields become strings by concatenation with an empty string.
        try {
            // リクエストボディ (キーと値のペア）
            FormBody formBody = new FormBody.Builder()
                    .add("remover", "" + this.appState.removerId)
                    .add("user", this.appState.getUserId())
                    .add("work_class", "" + this.appState.workClassCode)
                    .add("tracked", trackedStr)                           // 位置取得日時
                    .add("location", "POINT(" + this.appState.currentLongitude + " " + this.appState.currentLatitude + ")")  // モバイル位置
                    .add("altitude", "" + this.appState.currentAltitude)  // 高度
                    .add("accuracy", "" + this.appState.currentAccuracy)  // 精度
                    .add("speed", "" + this.appState.currentSpeed)        // 速度
                    .add("bearing", "" + this.appState.currentBearing)    // 方位
                    .add("satellites", "" + this.appState.satelliteCount) // 衛星数
                    .add("working_status", "" + this.appState.getOperationType())   // 作業状態
                    .build();

            // リクエスト
            Request request = new Request.Builder()
                    .url(urlStr)
                    .header("Authorization", "Bearer " + this.appState.accessToken)
                    .post(formBody )
                    .build();

            Log.d("RemoverLocationAPITask","********************");

            // If the body cannot be rendered, the RuntimeException lands in the outer catch and
            // nothing is sent.
            Log.d("RemoverLocationAPITask","requestBody:" + bodyToString(request));

            // ActivityLog 用に文字列化しておく
            final String requestText = formBody.toString();

            // タイムアウト(10秒)を設定してHTTPリクエストを準備
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .build();

            // リクエストを非同期で送信
            // 非同期で処理してUIスレッドをブロックしない
            okHttpClient.newCall(request).enqueue(new Callback() {
                // Per the comment above, the send is asynchronous. Its outcome is recorded only
                // through logger.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // response.message() is the HTTP status text, not the body; the body is read
                    // separately below and can be read only once.
                    responseBody = response.message();

                    final String body = response.body().string();
                    Log.d("RemoverLocationAPITask", "除雪機械位置登録API戻り値: " + body);

                    int code = response.code();
                    // Only the created status leads to parsing; any other code is logged as an
                    // HTTP failure with the code appended, so 500 gives (HTTP500).
                    if (code == AppConstants.HTTP_CREATED) {
                        try {
                            JSONObject json = JsonParser.parse(body);
                            // A created reply counts as success only if it carries a properties
                            // object; otherwise its detail text, or a fixed unknown-error text, is
                            // logged as a send failure.
                            if (!json.isNull("properties")) {
                                JSONObject properties = json.getJSONObject("properties");
                                Log.d("RemoverLocationAPITask", "tracked: " + properties.getString("tracked"));
                                logger.logResult(dateTime, urlStr, requestText, code, "ok", "");
                            } else {
                                String detail;
                                if (!json.isNull("detail")) {
                                    detail = json.getString("detail");
                                } else {
                                    detail = "不明なエラー";
                                }
                                Log.e("RemoverLocationAPITask", "除雪機械位置登録API送信失敗 : " + detail);
                                SrsUtil.writeLog("RemoverLocationAPITask", "除雪機械位置登録API送信失敗 : " + detail, 4);
                                logger.logResult(dateTime, urlStr, requestText, code, "除雪機械位置登録API送信失敗", detail);
                            }
                        } catch (Exception e) {
                            // A parse error or a missing tracked key inside properties is logged
                            // as Response Error with the same code.
                            Log.e("RemoverLocationAPITask", "onResponseエラー : " + e.toString());
                            SrsUtil.logException("RemoverLocationAPITask",e);
                            logger.logResult(dateTime, urlStr, requestText, code, "Response Error", e.toString());
                        }

                    }else{
                        String s = context.getString(R.string.http_failed) + "(HTTP" + code + ")";
                        Log.e("RemoverLocationAPITask", s);
                        SrsUtil.writeLog("RemoverLocationAPITask",s, 4);
                        logger.logResult(dateTime, urlStr, requestText, code, context.getString(R.string.http_failed), s);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // 通信失敗時の処理
                    Log.e("RemoverLocationAPITask", "通信失敗: " + e.toString());
                    SrsUtil.writeLog("RemoverLocationAPITask",  context.getString(R.string.network_failed) + ":" + e.toString(), 4);
                    // -1 marks in the log that no HTTP status was received.
                    logger.logResult(dateTime, urlStr, requestText, -1, context.getString(R.string.network_failed), e.toString());
                }
            });

        }catch (Exception e){
            // メインスレッドで実行されることを保証
            // エラー処理 (Handlerを使ってUIスレッドで実行)
            Log.e("RemoverLocationAPITask","処理エラー : " + e.toString());
            // requestText is declared inside the try, so this handler logs an empty request; the
            // logging is posted to the main looper instead of running on the background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SrsUtil.logException("RemoverLocationAPITask",e);
                    logger.logResult(dateTime, urlStr, "", -1, "処理エラー", e.toString());
                }
            });
        }
        // Returns responseBody as it stands here; the enqueued callback sets it on its own thread.
        return responseBody;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("RemoverLocationAPITask", "onPostExecute result = " + result);
    }

}
