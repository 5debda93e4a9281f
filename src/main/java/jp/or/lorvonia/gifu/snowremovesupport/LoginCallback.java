/*
 * Handles the authentication POST's response and turns each outcome into a UI-thread Runnable:
 * network failure, not found, another error status with or without a server message, an unreadable
 * error body, OK with a token, OK without one, or an unreadable OK body. It reaches the activity
 * and button through the FiscalYearCallback it was given. It keeps the request time, URL and form
 * text so that each outcome can be recorded through logger.logResult, either here or in the
 * Runnable. On success it stores the token in activity.authToken before posting LoginSuccess,
 * which reads it.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonParser;
import app.util.SrsUtil;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

//=====================================
//ユーザー認証APIの実行結果取得
//=====================================
class LoginCallback implements Callback {

    /**
     * timeStamp, url and requestInfo come from FiscalYearCallback and describe the request for
     * result logging.
     */
    final FiscalYearCallback callback;
    final String timeStamp;
    final String url;
    final String requestInfo;

    LoginCallback(FiscalYearCallback callback, String timeStamp, String url, String requestInfo) {
        this.callback = callback;
        this.timeStamp = timeStamp;
        this.url = url;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("LoginActivity", "通信エラー: " + e.toString());
        SrsUtil.logException("LoginActivity", e);
        // A network failure is recorded with status -1 because there is no response code.
        callback.activity.logger.logResult(timeStamp, url, requestInfo, -1, "通信エラー", e.toString());
        callback.activity.runOnUiThread(new LoginNetworkFailure(this));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String nonFieldErrors;
        JSONObject json_auth;
        final int responseCode;
        String body = response.body().string();
        // The body may carry the auth token, so only its length is logged
        Log.d("LoginActivity", "LoginAPI : " + body.length());
        responseCode = response.code();
        // A 404 is handled before the general error branch, and its body is not parsed as JSON.
        if (responseCode == AppConstants.HTTP_NOT_FOUND) {
            Log.e("LoginActivity", "HTTP STATUSエラー Not Found : " + responseCode);
            callback.activity.logger.logResult(timeStamp, url, requestInfo, responseCode, response.headers().toString(), "サーバーが見つかりません。");

            callback.activity.runOnUiThread(new LoginNotFound(this));
        } else if (responseCode != AppConstants.HTTP_OK) {
            Log.e("LoginActivity", "HTTP STATUSエラー : " + responseCode);
            // The error body is searched for a server message, with non_field_errors taking
            // precedence over detail.
            try {
                json_auth = JsonParser.parse(body);
                nonFieldErrors = null;
                if (!json_auth.isNull("non_field_errors")) {
                    nonFieldErrors = json_auth.getString("non_field_errors");
                } else if (!json_auth.isNull("detail")) {
                    nonFieldErrors = json_auth.getString("detail");
                }
                // With neither key, the generic http_failed text is shown, and the same text with
                // the status is what gets logged.
                if (nonFieldErrors == null) {
                    callback.activity.runOnUiThread(new LoginHttpError(this, responseCode));
                    nonFieldErrors = callback.activity.getString(R.string.http_failed) + "(HTTP" + responseCode + ")";
                } else {
                    // Strips the brackets and double quotes left when the value is a JSON array,
                    // so ["bad"] becomes bad.
                    String err = nonFieldErrors.replaceAll("[\\[\\]\"]", "");
                    Log.v("LoginActivity", "err = "+err);
                    callback.activity.runOnUiThread(new LoginServerError(this, err, responseCode));
                }
                // The with-message and without-message cases are both logged here, after their
                // Runnable is posted.
                callback.activity.logger.logResult(timeStamp, url, requestInfo, responseCode, response.headers().toString(), nonFieldErrors);
            } catch (JSONException e) {
                Log.e("LoginActivity", "onResponseエラー : " + e.toString());
                SrsUtil.logException("LoginActivity", e);
                callback.activity.logger.logResult(timeStamp, url, requestInfo, responseCode, response.headers().toString(), e.toString());
                callback.activity.runOnUiThread(new LoginParseError(this));
            }
        } else {
            //============================================
            //トークンをプリファレンスに保存
            //============================================
            String token = "";
            // A missing or null token key leaves token empty and leads to LoginInvalidToken.
            try {
                JSONObject json = JsonParser.parse(body);
                if (!json.isNull("token")) {
                    token = json.getString("token");
                }
                Log.d("LoginActivity", "TOKEN length : " + token.length());
                if (token.length() > 0) {
                    // authToken is written on this background thread before LoginSuccess is
                    // posted, so the Runnable sees the value when it runs.
                    callback.activity.authToken = token;
                    if (callback.activity.authToken.length() <= 0) {
                        SrsUtil.writeLog("LoginActivity", "取得したトークンが無効（トークンの文字数0）です。(ログイン画面)", 3);
                        return;
                    }
                    callback.activity.runOnUiThread(new LoginSuccess(this, responseCode));
                    return;
                }
                callback.activity.runOnUiThread(new LoginInvalidToken(this, responseCode));
            } catch (Exception e) {
                Log.e("LoginActivity", "onResponseエラー : " + e.toString());
                SrsUtil.logException("LoginActivity", e);
                callback.activity.logger.logResult(timeStamp, url, requestInfo, responseCode, "cant open token json", e.toString());
                callback.activity.runOnUiThread(new LoginTokenParseError(this));
            }
        }
    }
}
