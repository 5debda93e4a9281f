/*
 * Runs on the UI thread when the upload reply has a status other than HTTP_OK. It builds the error
 * text, writes it to the log file and logResult, closes the progress dialog and opens the result
 * screen. Because updateErrorMessage is then non-null, the activity stays open underneath.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import app.util.SrsUtil;

import okhttp3.Response;

class HttpErrorRunnable implements Runnable {
	final UpdateResponseCallback callback;
	final int statusCode;
	final Response response;
	HttpErrorRunnable(UpdateResponseCallback callback, int statusCode, Response response) {
		this.callback = callback;
		this.statusCode = statusCode;
		this.response = response;
	}
	@Override
	public void run() {
		// 処理をメインUIで行う、まとめて
		if (statusCode == AppConstants.HTTP_UNAUTHORIZED) {
			callback.owner.updateErrorMessage = callback.owner.getString(R.string.http_unauthorized_to_re_update);
		} else {
			callback.owner.updateErrorMessage = callback.owner.getString(R.string.http_failed) + "(HTTP" + statusCode + ")";
		}
		SrsUtil.writeLog("WorkUpdateWebActivity", callback.owner.updateErrorMessage, 4);
		// The status passed to logResult is -1, not the real code. The HTTP reason phrase goes in
		// the detail column.
		callback.owner.logger.logResult(callback.startTime,
				callback.apiUrl,
				callback.requestText,
				-1,
				callback.owner.updateErrorMessage,
				response.message()); // 作業更新
		if(callback.owner.progressDialog != null) {
			callback.owner.progressDialog.dismiss();
			callback.owner.progressDialog = null;
		}
		callback.owner.openResultScreen();
	}
}
