/*
 * Shows the stored app settings as labels on one screen, lets the user pick new values through
 * modal dialogs, and writes changes back through AppSession preferences. onCreate reads each
 * preference with its default, fills the static label fields and hides four rows unless the
 * current user's mode is 9. The alert switch is saved on every toggle. Numeric and level values
 * are saved in onActivityResult by request code. The URL label is saved in finish(), which both
 * the menu button and the back key reach.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.LevelSelectDialog;
import app.dialog.IntegerInputDialog;
import app.dialog.UrlInputDialog;
import app.dialog.NumberInputDialog;
import logging.ActivityLogger;
import app.session.AppSession;

public class SettingsActivity extends Activity {

	/**
	 * Each field holds the latest dialog of its kind: a show method replaces it, and the cancel
	 * listener dismisses whichever instance the field refers to at the time of the click.
	 */
	private IntegerInputDialog numberInputDialog;
	private UrlInputDialog textInputDialog;
	private NumberInputDialog rangeDialog;
	private LevelSelectDialog choiceDialog;
	private AppSession session;
	private ActivityLogger logger;

	/**
	 * These are public and static, so other classes can reach the views by class name. onCreate
	 * reassigns each one every time the activity is created, and finish() reads apiUrlText to save
	 * the URL.
	 */
	public static Switch alertSwitch;
	public static TextView apiUrlText;
	public static TextView alertDistanceText;
	public static TextView alertReleaseTimeText;
	public static TextView accuracyThresholdText;
	public static TextView stoppedThresholdText;
	public static TextView sensorSpanText;
	public static TextView removerSendSpanText;
	public static TextView gpsPowerText;
	public static TextView gpsAccuracyText;

	/**
	 * Opens a decimal dialog bounded by minimum and maximum, with fractionDigits decimals. Only
	 * the stopped-threshold row uses it, with 0.0 to 10.0 and 2 digits.
	 */
	private void showRangeDialog(String label, String unit, String value, double minimum, double maximum, int fractionDigits) {
		rangeDialog = new NumberInputDialog(this, label, unit, value, minimum, maximum, fractionDigits);
		rangeDialog.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rangeDialog.dismiss();
			}
		});
		// With both cancel paths turned off, the back key and touches outside the dialog leave it
		// open.
		rangeDialog.setCancelable(false);
		rangeDialog.setCanceledOnTouchOutside(false);
		rangeDialog.show();
	}

	/**
	 * Opens the level picker with an index into levelLabels as the preselected value, as found by
	 * onClickPowerLevel or onClickAccuracyLevel.
	 */
	private void showChoiceDialog(String label, int value) {
		choiceDialog = new LevelSelectDialog(this, label, value);
		choiceDialog.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				choiceDialog.dismiss();
			}
		});
		choiceDialog.setCancelable(false);
		choiceDialog.setCanceledOnTouchOutside(false);
		choiceDialog.show();
	}

	/**
	 * Five rows use this integer dialog. Each passes its label text, unit included, as the
	 * starting value, along with its own bounds, for example 10 to 500 for the alert distance.
	 */
	private void showNumberDialog(String label, String unit, String value, int minimum, int maximum) {
		numberInputDialog = new IntegerInputDialog(this, label, unit, value, minimum, maximum);
		numberInputDialog.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				numberInputDialog.dismiss();
			}
		});
		numberInputDialog.setCancelable(false);
		numberInputDialog.setCanceledOnTouchOutside(false);
		numberInputDialog.show();
	}

	/**
	 * Seeded with the current URL label text; only onClickApiUrl opens it.
	 */
	private void showTextDialog(String label, String value) {
		textInputDialog = new UrlInputDialog(this, label, value);
		textInputDialog.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				textInputDialog.dismiss();
			}
		});
		textInputDialog.setCancelable(false);
		textInputDialog.setCanceledOnTouchOutside(false);
		textInputDialog.show();
	}
	
	
	// オプションメニューが表示された場合の処理
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The action view of action_cancelview is cast to Button below, so the menu layout must
		// give that item a Button action view.
		getMenuInflater().inflate(R.menu.menu_carselect, menu);

		// 戻るボタン
		MenuItem closeItem = menu.findItem(R.id.action_cancelview);
		MenuItemCompat.setShowAsAction(closeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		Button closeButton = (Button)MenuItemCompat.getActionView(closeItem);
		closeItem.setTitle("戻る");
		closeButton.setText("戻る");
		// Alpha 0 makes the button background fully transparent.
		closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// finish() also saves the URL label, as on every exit from this screen.
				finish();
			}
		});


		return super.onCreateOptionsMenu(menu);

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cancelview:
				// This is the same exit as the action-view button. Either way the call then
				// continues to the superclass.
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Index 0 is empty and indexes 1 to 3 hold the low, medium and high labels, so a stored level
	 * value indexes straight in: a stored 3 shows 高.
	 */
	String[] levelLabels = new String[]{"", "低", "中", "高"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_settings);

		((ScrollView) findViewById(R.id.svSetting)).setVerticalScrollBarEnabled(false);

		session = AppSession.getInstance();
		logger = ActivityLogger.getInstance();

		apiUrlText = (TextView) findViewById(R.id.tvSettingUrlValue);
		// The default applies only when no api_url has been saved yet. What finish() writes back
		// is the label text, not this preference.
		String api_url = AppSession.getStringPref(this, "api_url","https://removal-system.example/");

		apiUrlText.setText(api_url);

		boolean alertEnable = AppSession.getBooleanPref(this,"alert_enable",true);
		Log.d("SettingsActivity","Alert Switch "+alertEnable);

		alertSwitch = (Switch)findViewById(R.id.swSettingAlertEnableValue);
		// The checked state is set before the listener is attached, so loading the preference does
		// not trigger a save.
		alertSwitch.setChecked(alertEnable);


		alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d("SettingsActivity","Alert Switch "+isChecked);
				// Saved at once on every toggle, unlike the URL, which waits for finish().
				AppSession.putBooleanPref(SettingsActivity.this,"alert_enable",isChecked);
			}
		});

		int alert_distance = AppSession.getIntPref(this,"alert_distance",30);

		alertDistanceText = (TextView) findViewById(R.id.tvSettingAlertDistanceValue);
		// Labels carry their unit suffix, which the click handlers strip again: 30 shows as 30m.
		alertDistanceText.setText(String.valueOf(alert_distance)+"m");

		int alert_release_time = AppSession.getIntPref(this,"alert_release_time",2);
		alertReleaseTimeText = (TextView) findViewById(R.id.tvSettingAlertReleaseTimeValue);
		alertReleaseTimeText.setText(String.valueOf(alert_release_time)+"秒");

		int location_accuracy_threshold = AppSession.getIntPref(this,"location_accuracy_threshold",25);
		accuracyThresholdText = (TextView) findViewById(R.id.tvSettingLocationAccuracyThresholdValue);
		accuracyThresholdText.setText(String.valueOf(location_accuracy_threshold)+"m");

		float location_stopped_threshold = AppSession.getFloatPref(this,"location_stopped_threshold",1.0f);
		stoppedThresholdText = (TextView) findViewById(R.id.tvSettingLocationStoppedThresholdValue);
		// Java's float formatting applies here, so the default 1.0f shows as 1.0m/s.
		// onClickLocationStoppedThreshold removes those three unit characters.
		stoppedThresholdText.setText(String.valueOf(location_stopped_threshold)+"m/s");


		// 位置情報計測間隔（秒）
		int locationIntervalSeconds = AppSession.getIntPref(this,"location_interval_seconds",1);
		sensorSpanText = (TextView) findViewById(R.id.tvSettingSensorValue);
		sensorSpanText.setText(locationIntervalSeconds + "秒");

		//位置情報投稿間隔（秒）
		int locationPostIntervalSeconds = AppSession.getIntPref(this,"location_post_interval_seconds",300);
		removerSendSpanText = (TextView) findViewById(R.id.tvSettingRemoverSendSpanValue);
		removerSendSpanText.setText(locationPostIntervalSeconds + "秒");

		// 位置情報消費電力量
		int locationPower = AppSession.getIntPref(this,"location_power_requirement",3);
		gpsPowerText = (TextView) findViewById(R.id.tvSettingGpsPowValue);
		// The empty-string prefix only forces a String; the text comes from the array lookup.
		gpsPowerText.setText("" + levelLabels[locationPower]);

		// 位置情報精度
		int locationAccuracy = AppSession.getIntPref(this,"location_accuracy",3);
		gpsAccuracyText = (TextView) findViewById(R.id.tvSettingGpsAccValue);
		gpsAccuracyText.setText("" + levelLabels[locationAccuracy]);

		// The rows for measurement interval, send interval, power and accuracy stay visible only
		// for mode 9. Their values are still loaded into the labels above.
		if (session.currentUser.mode != 9) {
			((LinearLayout) findViewById(R.id.llSettingSensor)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llSettingRemoverSendSpan)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llSettingGpsPow)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llSettingGpsAcc)).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("SettingsActivity", "onStart()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("SettingsActivity","onResume()");
	}

	@Override
	protected void onStop() {
		Log.v("SettingsActivity", "onStop()");
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// Only the key-down half of the back key is handled. Returning true consumes it, so the
		// default back handling does not also run.
		if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SettingsActivity.this, TopActivity.class);

			// フラグを設定する
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// finish() saves the URL label before this screen closes.
			finish();

			return true;
		}
		// All other key events go on to the views and the menu.
		return super.dispatchKeyEvent(event);
	}
	@Override
	public void finish() {
		super.finish();

		// The label is read after super.finish(), which only marks the activity to close, so the
		// view is still readable. The URL is saved on every exit, changed or not.
		String appUrl = apiUrlText.getText().toString();
		Log.v("SettingsActivity","api_url ["+appUrl+"]");
		AppSession.putStringPref(SettingsActivity.this, "api_url", appUrl);

		// No transition animation on close.
		overridePendingTransition(0,0);

	}

	// アクティビティの起動結果を受け取る
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Each request code from 10 to 16 with RESULT_OK stores the returned "value" extra under
		// one preference key and refreshes its label with the matching unit. Any other code or
		// result is only logged. The getIntExtra fallbacks apply only when the extra is missing.
		Log.v("SettingsActivity","activity result: " + "request code = " + requestCode + ", " + "result code = " + resultCode + ", " + "resultData = " + resultData);
		int newValue;
		if (requestCode == 10 && resultCode == RESULT_OK) {
			newValue = resultData.getIntExtra("value", 100);
			AppSession.putIntPref(this, "alert_distance", newValue);
			((TextView) findViewById(R.id.tvSettingAlertDistanceValue)).setText(newValue + "m");
		}
		if (requestCode == 11 && resultCode == RESULT_OK) {
			newValue = resultData.getIntExtra("value", 60);
			AppSession.putIntPref(this, "location_interval_seconds", newValue);
			((TextView) findViewById(R.id.tvSettingSensorValue)).setText(newValue + "秒");
		}
		if (requestCode == 12 && resultCode == RESULT_OK) {
			newValue = resultData.getIntExtra("value", 1);
			AppSession.putIntPref(this, "location_post_interval_seconds", newValue);
			((TextView) findViewById(R.id.tvSettingRemoverSendSpanValue)).setText(newValue + "秒");
		}
		if (requestCode == 13 && resultCode == RESULT_OK) {
			newValue = resultData.getIntExtra("value", 3);
			AppSession.putIntPref(this, "location_power_requirement", newValue);
			((TextView) findViewById(R.id.tvSettingGpsPowValue)).setText("" + levelLabels[newValue]);
		}
		if (requestCode == 14 && resultCode == RESULT_OK) {
			newValue = resultData.getIntExtra("value", 3);
			AppSession.putIntPref(this, "location_accuracy", newValue);
			((TextView) findViewById(R.id.tvSettingGpsAccValue)).setText("" + levelLabels[newValue]);
		}
		if (requestCode == 15 && resultCode == RESULT_OK) {
			newValue = resultData.getIntExtra("value", 25);
			AppSession.putIntPref(this, "location_accuracy_threshold", newValue);
			((TextView) findViewById(R.id.tvSettingLocationAccuracyThresholdValue)).setText(newValue + "m");
		}
		if (requestCode == 16 && resultCode == RESULT_OK) {
			// The value is stored and shown as a float, for example 0.3f shows as "0.3m/s".
			float floatValue = resultData.getFloatExtra("value", 1.0f);
			AppSession.putFloatPref(this, "location_stopped_threshold", floatValue);
			((TextView) findViewById(R.id.tvSettingLocationStoppedThresholdValue)).setText(floatValue + "m/s");
		}
	}

	public void onClickPowerLevel(View v) {
		String value = gpsPowerText.getText().toString();

		// Maps the shown label back to its index, for example 中 gives 2. With no match the
		// selection stays 0, and an empty label also matches index 0.
		int selection = 0;
		for (int i=0; i<levelLabels.length; i++) {
			if (value.equals(levelLabels[i])) {
				selection = i;
			}
		}

		showChoiceDialog("位置情報消費電力量", selection);
	}

	public void onClickAccuracyLevel(View v) {
		String value = gpsAccuracyText.getText().toString();

		int selection = 0;
		// Same reverse lookup as onClickPowerLevel, applied to the accuracy label.
		for (int i=0; i<levelLabels.length; i++) {
			if (value.equals(levelLabels[i])) {
				selection = i;
			}
		}

		showChoiceDialog("位置情報精度", selection);
	}

	public void onClickAlertDistance(View v) {
		showNumberDialog("注意喚起距離", "m", alertDistanceText.getText().toString(), 10, 500);
		// The dialog opens first with the unit-bearing text. The lines after only re-read the
		// label and strip its one-character unit, so 30m becomes 30.
		String value = alertDistanceText.getText().toString();
		if (value != null && value.length() > 0) {
			value = value.substring(0, value.length() - 1);
		}
		// 単位を除いた値が数値であることを確認する（値は使用しない）
		Integer.parseInt(value);
	}

	public void onClickAlertReleaseTime(View v) {
		showNumberDialog("注意喚起解除時間", "秒", alertReleaseTimeText.getText().toString(), 1, 60);
		// One character is stripped for 秒, so 2秒 becomes 2.
		String value = alertReleaseTimeText.getText().toString();
		if (value != null && value.length() > 0) {
			value = value.substring(0, value.length() - 1);
		}
		// 単位を除いた値が数値であることを確認する（値は使用しない）
		Integer.parseInt(value);
	}

	public void onClickApiUrl(View v) {
		showTextDialog("除雪業務管理システムURL", apiUrlText.getText().toString());
	}

	public void onClickLocationAccuracyThreshold(View v) {
		// Bounds are 0 to 100 metres; the label default is 25m, which becomes 25 once the m is
		// stripped.
		showNumberDialog("位置情報精度判断閾値", "m", accuracyThresholdText.getText().toString(), 0, 100);
		String value = accuracyThresholdText.getText().toString();
		if (value != null && value.length() > 0) {
			value = value.substring(0, value.length() - 1);
		}
		// 単位を除いた値が数値であることを確認する（値は使用しない）
		Integer.parseInt(value);
	}

	public void onClickLocationStoppedThreshold(View v) {
		showRangeDialog("位置情報停止判断閾値", "m/s", stoppedThresholdText.getText().toString(), 0.0, 10.0, 2);
		String value = stoppedThresholdText.getText().toString();
		if (value != null && value.length() > 0) {
			// Three characters are dropped for m/s, so 1.0m/s becomes 1.0.
			value = value.substring(0, value.length() - 3);
		}
		// 単位を除いた値が数値であることを確認する（値は使用しない）
		Float.parseFloat(value);
	}

	public void onClickRemoverSendSpan(View v) {
		// Bounds are 10 to 300 seconds, and the label default of 300 sits at the upper bound.
		showNumberDialog("作業軌跡送信間隔", "秒", removerSendSpanText.getText().toString(), 10, 300);
		String value = removerSendSpanText.getText().toString();
		if (value != null && value.length() > 0) {
			value = value.substring(0, value.length() - 1);
		}
		// 単位を除いた値が数値であることを確認する（値は使用しない）
		Integer.parseInt(value);
	}

	public void onClickSensorSpan(View v) {
		// Bounds are 1 to 60 seconds, and the label default of 1 sits at the lower bound.
		showNumberDialog("位置計測間隔", "秒", sensorSpanText.getText().toString(), 1, 60);
		String value = sensorSpanText.getText().toString();
		if (value != null && value.length() > 0) {
			value = value.substring(0, value.length() - 1);
		}
		// 単位を除いた値が数値であることを確認する（値は使用しない）
		Integer.parseInt(value);
	}

}
