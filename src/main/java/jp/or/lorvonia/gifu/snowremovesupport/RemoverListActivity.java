/*
 * Shows the removers loaded from CarLookup as a tappable list and hands the chosen remover_id back
 * to the screen that opened it. onCreate loads the rows, marks the one matching the incoming
 * remover_id as selected and remembers its index, which onStart uses to scroll the list. A row tap
 * or the action-bar cancel button builds an Intent to appState.targetClass carrying mode 1 and
 * remover_id. For mode 6, 7 or 8 that Intent is returned with setResult, otherwise that class is
 * started, and the screen then finishes. The back key is swallowed.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.db.CarLookup;
import app.model.RemoverInfo;
import app.session.AppSession;
import app.util.SrsUtil;

import adapter.RemoverListAdapter;

import logging.ActivityLogger;

import java.util.ArrayList;

public class RemoverListActivity extends Activity implements AdapterView.OnItemClickListener {

	private RemoverListAdapter removerAdapter = null;
	private ArrayList<RemoverInfo> removers = new ArrayList<RemoverInfo>();
	/**
	 * Row to scroll to in onStart; stays 0 when no incoming id matches.
	 */
	private int selectedIndex = 0;	 // 選択された行の位置
	/**
	 * Values 6, 7 and 8 make the reply go back through setResult; any other value, including the
	 * default 0, starts appState.targetClass instead.
	 */
	private int mode;	// それぞれの個別のActivityから実行されたかを識別するためのフラグ
	private String removerId;   // 選択されたID
	private AppSession appState;	// アプリケーション共有情報
	private ActivityLogger logger;

	/**
	 * The adapter wraps the removers list as it is at call time, so onCreate calls this only after
	 * loading the rows.
	 */
	private void setupList() {

		// アダプタセットアップ
		removerAdapter = new RemoverListAdapter(this, R.layout.list_item_remover, removers);
		// リスト表示ビューにアダプタをセット
		ListView list_remover = (ListView) findViewById(R.id.list_remover);
		list_remover.setAdapter(removerAdapter);
		// リストタップイベント処理設定
		list_remover.setOnItemClickListener(this);
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int i;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_remover_list);

		Intent intent = getIntent();

		mode = intent.getIntExtra("mode", 0);

		appState = AppSession.getInstance();
		logger = ActivityLogger.getInstance();

		// Remover データの表示
		try (CarLookup carD = new CarLookup()) {
			// If loading throws, removers keeps its empty list and the screen shows no rows.
			removers = carD.loadRemovers();
		} catch (Exception err) {
			SrsUtil.logException("RemoverListActivity", err);
		}

		// 選択済み除雪機械IDの取得
		removerId = intent.getStringExtra("remover_id");
		if (removerId != null) {
			// Clears every flag and sets it only on rows whose id equals removerId; with duplicate
			// ids the last match sets selectedIndex.
			for (i = 0; i < removers.size(); i++) {
				RemoverInfo rmv = removers.get(i);
				rmv.selected = false;
				if (removerId.equals(rmv.id)) {
					rmv.selected = true;
					selectedIndex = i;
				}
			}
		}

		// リストセットアップ
		setupList();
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
		cancel.setBackgroundColor(Color.argb(0, 0, 0, 0));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logger.logAction(RemoverListActivity.this, "機械選択:キャンセル");
				// Cancel returns the removerId that came in, unchanged, so the caller keeps its
				// earlier selection.
				Intent intent = new Intent(RemoverListActivity.this , appState.targetClass);
				intent.putExtra("mode", 1);
				intent.putExtra("remover_id", removerId);    // 選択されたid
				switch (mode) {
					case    6:
					case    7:
					case    8:
						setResult(RESULT_CANCELED, intent);
						break;

					 default:
				        startActivity(intent);
						break;
				}
				overridePendingTransition(0, 0);
				finish();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// バックキーを無効にするところ。
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Consuming back means the screen is left through a row tap or cancel, both of which
			// report to the caller.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 呼び出し元に復帰して選択された除雪機械IDを通知します。
		int i;

		Log.v("RemoverListActivity", "onItemClick pos=" + position);

		selectedIndex = position;
		// Moves the selected flag to the tapped row and takes its id; position is the row index in
		// removers, so tapping the third row gives 2.
		for (i = 0; i < removers.size(); i++) {
			RemoverInfo rmv = removers.get(i);
			rmv.selected = false;
			if (i == position) {
				rmv.selected = true;
				removerId = rmv.id;
			}
		}

		logger.logAction(this, "機械選択 remove_id:" + removerId);

		Intent intent = new Intent(RemoverListActivity.this , appState.targetClass);
		intent.putExtra("mode", 1);
		intent.putExtra("remover_id", removerId);    // 選択されたid
		switch (mode) {
			case    6:
			case    7:
			case    8:
		        setResult(RESULT_OK, intent);
				break;

			 default:
		        startActivity(intent);
				break;
		}
		finish();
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
		Log.v("RemoverListActivity", "onStart()");

		ListView list_remover = (ListView) findViewById(R.id.list_remover);
		list_remover.setSelection(selectedIndex);
	}

	@Override
	protected void onStop() {

		Log.v("RemoverListActivity", "onStop()");

		super.onStop();
	}
}
