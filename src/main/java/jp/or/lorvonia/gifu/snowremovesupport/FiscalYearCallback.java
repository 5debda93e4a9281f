/*
 * Handles the response of the fiscal-year request started by LoginActivity.fetchFiscalYear and,
 * when that request succeeds, goes straight on to the user-authentication POST, whose outcome
 * LoginCallback handles. OkHttp runs these callbacks off the UI thread, so each outcome that
 * touches the screen is posted through activity.runOnUiThread as one of the small Runnable
 * classes. Each of those Runnables either re-enables the send button or restarts the login screen.
 * This instance is handed to those Runnables and to LoginCallback, which reach the activity and
 * button through its fields.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.util.Log;
import android.widget.Button;

import app.session.AppSession;
import app.util.SrsUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class FiscalYearCallback implements Callback {

    /**
     * Kept so later callbacks can reach the screen and re-enable btn, which onClickAuth disabled
     * before the first request.
     */
    final LoginActivity activity;
    final Button btn;
    /**
     * Raw credentials as typed; userName is rewritten with the fiscal year before it is sent to
     * the authentication API.
     */
    final String userName;
    final String userPassword;

    FiscalYearCallback(LoginActivity activity, Button btn, String userName, String userPassword) {
        this.activity = activity;
        this.btn = btn;
        this.userName = userName;
        this.userPassword = userPassword;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("LoginActivity", "通信エラー: " + e.toString());
        SrsUtil.logException("LoginActivity", e);
        // The toast and button re-enable must run on the UI thread, not on the OkHttp callback
        // thread.
        activity.runOnUiThread(new FiscalYearNetworkFailure(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so it is kept in a string before the status check.
        String body = response.body().string();
        Log.d("LoginActivity", "FiscalYear API : " + body);
        int responseCode = response.code();
        // Any status other than OK ends the chain here, and the fiscal year is not parsed.
        if (responseCode != AppConstants.HTTP_OK) {
            Log.e("LoginActivity", "HTTP STATUSエラー : " + responseCode);
            activity.runOnUiThread(new FiscalYearHttpFailure(this, responseCode));
        } else {
            try {
                int fiscalYear;
                JSONObject jObj = new JSONObject(body);
                // getInt throws if fiscal_year is missing or not a number, which lands in the
                // outer catch and restarts the login screen.
                fiscalYear = jObj.getInt("fiscal_year");
                AppSession.putIntPref(activity, "fiscal_year", fiscalYear);
                Log.d("LoginActivity", "システム運用年度 : "+fiscalYear);

                // The authentication name is the typed name, an @, the fiscal year, then a fixed
                // suffix: name abc with fiscal_year 5 gives abc@5#CRCR.
                String apiAuthUserName = userName+"@"+fiscalYear+"#CRCR";
                Log.d("LoginActivity", "apiAuthUserName : "+apiAuthUserName);
                //=====================================
                //ユーザー認証API
                //=====================================
                activity.authToken = "";
                // リクエスト作成
                String url = AppSession.buildApiUrl(activity, AppConstants.LOGIN_PATH);
                // timeStamp marks the request start and is passed to LoginCallback so the result
                // can be logged against it.
                String timeStamp = SrsUtil.getCurrentDateTime();
                // This inner catch covers only building and enqueueing the login request; failures
                // here keep the screen and re-enable the button, while parse failures above reach
                // the outer catch and restart the activity.
                try {
                    FormBody formBody = new FormBody.Builder()
                            .add("username", apiAuthUserName)
                            .add("password", userPassword)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();

                    OkHttpClient client = new OkHttpClient().newBuilder()
                            .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                            .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                            .readTimeout(20000L, TimeUnit.MILLISECONDS)
                            .build();
                    // The form body's toString is passed along only as request info for result
                    // logging.
                    String requestInfo = formBody.toString();
                    // enqueue returns at once; LoginCallback receives this callback so its
                    // Runnables can still reach activity and btn.
                    client.newCall(request).enqueue(new LoginCallback(this, timeStamp, url, requestInfo));
                } catch (Exception ex1) {
                    Log.e("LoginActivity", "処理エラー : " + ex1.toString());
                    SrsUtil.logException("LoginActivity", ex1);
                    activity.logger.logResult(timeStamp, url, "", -1, activity.getString(R.string.processing_failed), ex1.toString());
                    activity.runOnUiThread(new FiscalYearProcessingFailure(this));
                }
            } catch (Exception ex) {
                activity.logger.logError(activity, "ログイン認証（ユーザー認証API）", 0, ex.toString());
                Log.e("LoginActivity", "ログイン認証処理（ユーザー認証API）エラー : " + ex.toString());
                SrsUtil.logException("LoginActivity", ex);
                // RestartLogin relaunches LoginActivity instead of only re-enabling the button.
                activity.runOnUiThread(new RestartLogin(this));
            }
        }
    }
}
