/*
 * Closes the owner's progress dialog, if there is one, and opens the result screen. This runs on
 * the UI thread after an exception while reading the reply.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

class ExceptionDismissRunnable implements Runnable {
	final UpdateResponseCallback callback;
	ExceptionDismissRunnable(UpdateResponseCallback callback) {
		this.callback = callback;
	}
	@Override
	public void run() {
		// 処理をメインUIで行う、まとめて
		if(callback.owner.progressDialog != null) {
			callback.owner.progressDialog.dismiss();
			callback.owner.progressDialog = null;
		}
		callback.owner.openResultScreen();
	}
}
