/*
 * Edits the search conditions for the work list: a start date, an end date, a worker and a
 * remover, each shown as a row built from AppConstants.FilterItem. onCreate restores the last
 * conditions from AppSession preferences and builds the rows. Tapping a row opens a date picker or
 * starts WorkerEntryActivity or RemoverListActivity for a result, and each change rebuilds the
 * rows through loadConditions and setupAdapter. The search button saves the conditions and returns
 * RESULT_OK, while cancel and back return RESULT_CANCELED and save nothing themselves.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import adapter.SearchConditionAdapter;

import app.db.CarLookup;
import app.model.WorkDetail;
import app.session.AppSession;
import app.util.SrsUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchWorksActivity extends Activity  implements AdapterView.OnItemClickListener {
	// 変数
	AppSession appState;
	private SearchConditionAdapter conditionAdapter = null;
	// 選択状態
	private String dateFrom;
	private String dateTo;
	private int workerId;
	private String removerId;

	/**
	 * Creates a new adapter and attaches it to the list each time; the rebuild paths call it after
	 * loadConditions refills conditions.
	 */
	private void setupAdapter() {
		// アダプタセットアップ
		conditionAdapter = new SearchConditionAdapter(this, R.layout.search_condition_item, conditions);
		// リスト表示ビューにアダプタをセット
		ListView wl = (ListView) findViewById(R.id.work_list);
		wl.setAdapter(conditionAdapter);
		// リストタップイベント処理設定
		wl.setOnItemClickListener(this);
	}

	/*
	 * 画面遷移時、検索条件を保存します。
	 */
	private void saveSearchState() {
		// Runs on the search button and at each row tap, not on cancel or back, so a change made
		// after the last save is not stored when the screen is cancelled.
		AppSession.putStringPref(this, "search_date_from", dateFrom);
		AppSession.putStringPref(this, "search_date_to", dateTo);
		AppSession.putIntPref(this, "search_worker_id", workerId);
		AppSession.putStringPref(this, "search_remover_id", removerId);
	}

	/**
	 * One row per FilterItem; loadConditions only adds to this list and never empties it itself.
	 */
	private ArrayList<WorkDetail> conditions = new ArrayList<WorkDetail>();

	/*
		検索条件の一覧を作成します。clear が true のときは条件を初期値に戻します
	 */
	private void loadConditions(boolean clear) {

		Context context = this;
		// Resetting uses the start date for the fiscal_year preference, today as the end date, and
		// no worker or remover.
		if (clear) {
			dateFrom = SrsUtil.getStartDate(AppSession.getIntPref(context, "fiscal_year", 0));
			dateTo = SrsUtil.getToday();
			workerId = -1;			// 未選択 -1
			removerId = "";		    // 空文字のときは未選択
		}

		try (CarLookup carD = new CarLookup()) {
			// Builds one WorkDetail per FilterItem in values() order, filling only the field for
			// its item, so the row positions handled in onItemClick follow that order.
			for (AppConstants.FilterItem item:AppConstants.FilterItem.values()) {
				WorkDetail wk = new WorkDetail();
				wk.name = item.getLabel();
				wk.filterItem = item;
				switch (item) {
					case DATE_FROM:
						// An empty string, the preference default when nothing was saved, becomes
						// null in the row.
						wk.dateFrom = dateFrom.equals("") ? null : dateFrom;
						break;
					case DATE_TO:
						wk.dateTo = dateTo.equals("") ? null : dateTo;
						break;
					case WORKER:
						// Worker and remover are looked up by id; -1 and an empty id leave the
						// row's field null.
						wk.worker = (workerId != -1) ? appState.getWorker(workerId) : null;
						break;
					case REMOVER:
						wk.remover = (!removerId.equals(""))
								? carD.findRemover(removerId) : null;
						break;
					default:
						break;
				}
				conditions.add(wk);
			}
		} catch (Exception err) {
			// A lookup failure is only logged, and rows added before it stay in conditions.
			SrsUtil.logException("SearchWorksActivity", err);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = false;

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			// Back acts like cancel, returning RESULT_CANCELED to WorkManageActivity; returning
			// true keeps the event from reaching the views.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent(this, WorkManageActivity.class);
				setResult(RESULT_CANCELED, intent);
				finish();
				ret = true;
			}
		}
		// Other keys go on to the views.
		return ret || super.dispatchKeyEvent(event);

	}

	@Override
	public void finish() {
		super.finish();
		// Placed after super.finish so every exit path closes without a transition animation.
		overridePendingTransition(0, 0);
	}

	/*
	Activity内で定義されたActivityの表示→終了時に呼ばれるメソッドです。
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		Log.v("SearchWorksActivity", "activity result: request code = " + requestCode + ", result code = " + resultCode
				+ ", resultData = " + resultData);
		// Request 1 is the remover list and 3 the worker screen, matching the codes passed to
		// startActivityForResult in onItemClick.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// 機械の選択が実施された
					removerId = resultData.getStringExtra("remover_id");
				} else {	// RESULT_CANCELED など
					// キャンセルされた場合には何もしない
					return;
				}
				break;

			case 3: // 作業者ID選択
				if (resultCode == RESULT_OK) {
					// 作業者選択が実施された
					workerId = resultData.getIntExtra("workerId", -1);
				} else {	// RESULT_CANCELED など
					// キャンセルされた場合には何もしない
					return;
				}
				break;

			// Cancelled or unknown requests return before the rebuild, so the rows stay as they
			// were.
			default:
				return;
		}
		// Rows are rebuilt from the updated fields; the new value is not written to preferences
		// here.
		conditionAdapter.clear();
		loadConditions(false);
		setupAdapter();
		conditionAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_works);

		appState = AppSession.getInstance();

		// 直近の修正値を取得
		Context context = this;
		// Restores the conditions saved by saveSearchState; with nothing saved, the empty and -1
		// defaults leave every condition unset.
		dateFrom = AppSession.getStringPref(context, "search_date_from", "");
		dateTo = AppSession.getStringPref(context, "search_date_to", "");
		workerId = AppSession.getIntPref(context, "search_worker_id", -1);
		removerId = AppSession.getStringPref(context, "search_remover_id", "");

		loadConditions(false);

		setupAdapter();
		final Button btSearchChange = (Button) findViewById(R.id.btSearchChange);
		btSearchChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSearchState();
				// WorkManageActivityに復帰
				Intent intent = new Intent(SearchWorksActivity.this, WorkManageActivity.class);
				// Saves the conditions first, then returns RESULT_OK.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		final Button btSearchClear = (Button) findViewById(R.id.btSearchClear);
		btSearchClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				conditionAdapter.clear();
				// Resets the fields to their defaults and rebuilds the rows; nothing is saved
				// until the search button or a row tap.
				loadConditions(true);
				setupAdapter();
				conditionAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.getMenuInflater().inflate(R.menu.menu_cancel, menu);
		MenuItem mi = menu.findItem(R.id.action_cancel);
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
		Button cancel;
		cancel = (Button) MenuItemCompat.getActionView(mi);
		mi.setTitle("キャンセル");
		cancel.setText("キャンセル");
		cancel.setTextSize(18); // ←これ、なくてもいいかな。
		cancel.setBackgroundColor(Color.argb(0, 0, 0, 0)); // ボタンの背景を透明にする

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// メイン画面に戻る
				Intent intent = new Intent(SearchWorksActivity.this, WorkManageActivity.class);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	class OnDateSetListener_DateFrom implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// 日付を保存する
			String date = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);

			dateFrom = date;
			conditionAdapter.clear();
			loadConditions(false);
			setupAdapter();
			conditionAdapter.notifyDataSetChanged();
		}
	}

	class OnDateSetListener_DateTo implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// 日付を保存する
			String date = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);

			dateTo = date;
			conditionAdapter.clear();
			loadConditions(false);
			setupAdapter();
			conditionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Calendar  mCalendar;
		DatePickerDialog mPickerDialog;

		saveSearchState();
		// Both pickers open on today's date, not on the current condition.
		mCalendar = Calendar.getInstance();
		switch (position) {
			case 0:		// from日付選択
				mPickerDialog = new DatePickerDialog(this,
						// エレメントIDで呼びわける場合には、EventListener クラスのコンストラクタに
						//  EventListener(int id) のように引数をつけると良い。
						DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
						new OnDateSetListener_DateFrom(),
						mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));
				mPickerDialog.show();
				break;
			case 1:		// to日付選択
				mPickerDialog = new DatePickerDialog(this,
						// エレメントIDで呼びわける場合には、EventListener クラスのコンストラクタに
						//  EventListener(int id) のように引数をつけると良い。
						DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
						new OnDateSetListener_DateTo(),
						mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));
				mPickerDialog.show();
				break;
			case 2:		// 担当者選択
				// Passes the current workerId and mode 6 and expects the choice back under request
				// code 3.
				Intent intent2 = new Intent(this, WorkerEntryActivity.class);
				intent2.putExtra("workerId", workerId);  // 選択済み ID を渡す
				intent2.putExtra("mode", 6);      // Worker選択 mode=6
				AppSession.getInstance().targetClass = getClass();
				startActivityForResult(intent2, 3);
				break;
			case 3:		// 機械選択
				Intent intent = new Intent(this, RemoverListActivity.class);
				intent.putExtra("remover_id", removerId); // 選択済IDを送る
				intent.putExtra("mode", 6);      // 処理モード
				// RemoverListActivity builds its reply Intent for targetClass, and mode 6 makes it
				// reply with setResult, which onActivityResult reads under request code 1.
				AppSession.getInstance().targetClass = getClass();
				startActivityForResult(intent, 1);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.v("SearchWorksActivity", "onStart()");
	}

	@Override
	protected void onStop() {

		Log.v("SearchWorksActivity", "onStop()");

		super.onStop();
	}
}
