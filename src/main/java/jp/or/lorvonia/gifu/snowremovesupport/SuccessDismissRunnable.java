/*
 * Closes the owner's progress dialog, if there is one, and opens the result screen after a 200
 * reply, whether or not the body held an id.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

class SuccessDismissRunnable implements Runnable {
	final UpdateResponseCallback callback;
	SuccessDismissRunnable(UpdateResponseCallback callback) {
		this.callback = callback;
	}
	@Override
	public void run() {
		if (callback.owner.progressDialog != null) {
			callback.owner.progressDialog.dismiss();
			callback.owner.progressDialog = null;
		}
		callback.owner.openResultScreen();
	}
}
