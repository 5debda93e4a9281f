/*
 * Receives the OkHttp result of the work upload and turns it into updateErrorMessage plus a log
 * entry. It then posts one of four runnables, each of which dismisses the owner's progress dialog
 * and opens the result screen. A 200 reply whose JSON has an id counts as success: the message
 * stays null, so the owner finishes after opening the result screen. Network failures, other
 * status codes, JSON without an id and parse exceptions each leave a message instead.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.util.Log;

import app.util.JsonParser;
import app.util.SrsUtil;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Handles the upload result. startTime, apiUrl and requestText are kept for logResult. All screen
 * work is posted with runOnUiThread.
 */
class UpdateResponseCallback implements Callback {
	final String startTime;
	final String apiUrl;
	final String requestText;
	final WorkUpdateWebActivity owner;
	UpdateResponseCallback(WorkUpdateWebActivity owner, String startTime, String apiUrl, String requestText ) {
		this.owner = owner;
		this.startTime = startTime;
		this.apiUrl = apiUrl;
		this.requestText = requestText;
	}
	@Override
	public void onFailure(Call call, IOException e) {
		Log.e("WorkUpdateWebActivity", "通信エラー: " + e);
		SrsUtil.logException("WorkUpdateWebActivity", e);
		// 処理をメインUIで行う、まとめて
		owner.updateErrorMessage = owner.getString(R.string.update_web_network_failed);
		owner.logger.logResult(startTime, apiUrl, requestText, -1, owner.updateErrorMessage, e.toString());
		owner.runOnUiThread(new DismissAndOpenResultRunnable(this));
	}

	@Override
	public void onResponse(Call call, Response response) {
		final int code = response.code();
		SrsUtil.writeLog("WorkUpdateWebActivity", "onResponse() response.code()=" + response.code(), 2);
		// Every status but HTTP_OK, including other 2xx codes, goes to HttpErrorRunnable. That
		// runnable builds the message on the UI thread, and the response is passed along for its
		// reason phrase.
		if(code != AppConstants.HTTP_OK) {
			Log.e("WorkUpdateWebActivity", "HTTP STATUSエラー : " + code);
			owner.runOnUiThread(new HttpErrorRunnable(this, code, response));
		} else {
			try {
				String text = response.body().string();
				Log.d("WorkUpdateWebActivity", "除雪作業更新API戻り値 : " + text);
				// json 解析
				JSONObject json = JsonParser.parse(text);
				// The body must parse as JSON. A non-null id means the server accepted the upload,
				// which is logged with the real status code and the result text ok.
				if (!json.isNull("id")) {
					Log.d("WorkUpdateWebActivity", "id: " + json.getString("id"));
					owner.logger.logResult(startTime, apiUrl, requestText, code, "ok", "");
					// Closes the working database and deletes its directory while still on the
					// background thread, before the screen is switched.
					owner.closeWebDatabase();
				} else {
					// 処理をメインUIで行う、まとめて
					if (!json.isNull("detail")) {
						// Falls back to "不明" when "detail" is missing. This case is not written
						// through logResult.
						owner.updateErrorMessage = owner.getString(R.string.update_web_processing_failed, json.getString("detail"));
					} else {
						owner.updateErrorMessage = owner.getString(R.string.update_web_processing_failed, "不明");
					}
					Log.e("WorkUpdateWebActivity", "除雪作業更新失敗 : " + owner.updateErrorMessage);
					SrsUtil.writeLog("WorkUpdateWebActivity", "除雪作業更新失敗 : " + owner.updateErrorMessage, 4);
				}
				// Posted for both the id and the no-id outcome. Only updateErrorMessage tells the
				// result screen which one happened.
				owner.runOnUiThread(new SuccessDismissRunnable(this));
			} catch (Exception e) {
				Log.e("WorkUpdateWebActivity", "処理エラー : " + e);
				SrsUtil.logException("WorkUpdateWebActivity", e);
				owner.updateErrorMessage = owner.getString(R.string.update_web_processing_failed, e.getMessage());
				owner.logger.logResult(startTime, apiUrl, requestText, -1, owner.updateErrorMessage, e.toString());
				owner.runOnUiThread(new ExceptionDismissRunnable(this));
			}
		}

	}

}
