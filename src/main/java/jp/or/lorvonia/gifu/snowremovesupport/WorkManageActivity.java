/*
 * Lists works either from the device's management DB, filtered by search values saved in
 * preferences, or from the server's work list, switching between them with two tab buttons.
 * showList is the single entry point: it records the chosen tab in AppSession.unsentButtonId,
 * recolours the tabs and loads the matching list. onCreate and onActivityResult call it again with
 * that saved id, so the tab survives leaving and returning. The server list is fetched with
 * OkHttp, parsed on a background thread, then cached in AppSession.webWorks by showWebWorks on the
 * UI thread. Every exit skips the transition animation.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import adapter.WorkManageAdapter;
import adapter.WorkWebListAdapter;

import app.model.Work;
import app.model.WebWork;
import app.model.WorkPictureEntry;
import app.session.AppSession;
import app.util.JsonParser;
import app.util.SrsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作業管理画面 Activity。
 * 端末内の作業（検索条件に合うもの）と、サーバーに送信済みの作業を切替ボタンで一覧表示する。
 */
public class WorkManageActivity extends Activity {
    /** 検索条件画面の要求コード（7:作業更新、8:送信済作業更新、9:作業送信 は各Adapterが使う） */
    private static final int REQUEST_SEARCH = 10;
    /** アプリセッション。表示中の一覧の切替ボタンIDを unsentButtonId に保持する。 */
    private AppSession manager;
    /** 端末内の作業一覧 */
    private ArrayList<Work> works = new ArrayList<Work>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_manage);
        manager = AppSession.getInstance();
        // The empty view appears whenever the current adapter has no rows, for either tab.
        ListView listView = (ListView) findViewById(R.id.lvWorks);
        listView.setEmptyView(findViewById(R.id.tvWorkListEmpty));
        // Restores the tab chosen when this screen was last shown, since the id lives in the
        // session rather than the activity.
        showList(manager.unsentButtonId);
    }

    /**
     * 一覧の切替ボタン（未送信 btUnsentWork／送信済 btSentWork）。
     */
    public void onClickWorkList(View view) {
        // Works for either button because showList decides the tab from the clicked view's id.
        showList(view.getId());
    }

    /** 検索条件画面へ。変更されたら一覧を読み直す。 */
    public void onClickSearch(View view) {
        startActivityForResult(new Intent(this, SearchWorksActivity.class), REQUEST_SEARCH);
        // 0, 0 disables the enter and exit animations, matching finish().
        overridePendingTransition(0, 0);
    }

    /** 作業削除画面へ。削除画面は終了時に作業管理画面を新たに開くので、この画面は閉じる。 */
    public void onClickDeleteWorks(View view) {
        startActivity(new Intent(this, DeleteWorksActivity.class));
        overridePendingTransition(0, 0);
        // Finishing here means Back from the delete screen cannot return to a stale list.
        finish();
    }

    private void showList(int buttonId) {
        // Saved before loading, so showWebWorks can later tell whether the user has since switched
        // tabs.
        manager.unsentButtonId = buttonId;
        // Any id other than btSentWork, including an unset default, selects the local list.
        boolean unsent = buttonId != R.id.btSentWork;
        findViewById(R.id.btUnsentWork).setBackgroundResource(unsent ? R.color.work_tab_active : R.color.work_tab_inactive);
        findViewById(R.id.btSentWork).setBackgroundResource(unsent ? R.color.work_tab_inactive : R.color.work_tab_active);
        // 検索・削除は端末内の作業だけが対象
        findViewById(R.id.llWorkButtons).setVisibility(unsent ? View.VISIBLE : View.GONE);
        if (unsent) {
            loadWorks();
        } else {
            loadWebWorks();
        }
    }

    /** 端末内の作業を、保存された検索条件で読み込む。 */
    private void loadWorks() {
        // The saved search values are read fresh on every load, so a search saved on
        // SearchWorksActivity applies on the next showList.
        works = manager.getRepository().findWorks(
                AppSession.getStringPref(this, "search_date_from", ""),
                AppSession.getStringPref(this, "search_date_to", ""),
                AppSession.getIntPref(this, "search_worker_id", -1),
                AppSession.getStringPref(this, "search_remover_id", ""));
        ListView listView = (ListView) findViewById(R.id.lvWorks);
        // A new adapter over the freshly loaded list replaces the old one, so no change
        // notification is needed.
        listView.setAdapter(new WorkManageAdapter(this, R.layout.worklist_item, works));
    }

    /** 送信済の作業をサーバーから読み込み、AppSession.webWorks に保持して表示する。 */
    private void loadWebWorks() {
        ListView listView = (ListView) findViewById(R.id.lvWorks);
        // Shows the cached server list at once while the request runs. The first time it shows
        // whatever webWorks holds in the session.
        listView.setAdapter(new WorkWebListAdapter(this, R.layout.worklist_item, manager.webWorks));
        // The access token comes from the session and is sent as a bearer header.
        Request request = new Request.Builder()
                .url(AppSession.buildApiUrl(this, AppConstants.WORK_LIST_PATH))
                .header("Authorization", "Bearer " + manager.accessToken)
                .get()
                .build();
        // A new client is built on every load, with 20-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .build();
        // enqueue calls back on OkHttp's own thread, so all view and Toast work below goes through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SrsUtil.logException("WorkManageActivity", e);
                runOnUiThread(() -> Toast.makeText(WorkManageActivity.this, R.string.network_failed, Toast.LENGTH_LONG).show());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String message;
                try {
                    // Any status other than HTTP_OK becomes an error toast showing the status
                    // number.
                    if (response.code() == AppConstants.HTTP_OK) {
                        // string() reads the whole body. A malformed body makes parseWorkList
                        // throw, which the catch below turns into processing_failed.
                        ArrayList<WebWork> list = parseWorkList(response.body().string());
                        runOnUiThread(() -> showWebWorks(list));
                        return;
                    }
                    // For example, a 404 gives the http_failed text followed by "(HTTP404)".
                    message = getString(R.string.http_failed) + "(HTTP" + response.code() + ")";
                } catch (Exception ex) {
                    SrsUtil.logException("WorkManageActivity", ex);
                    message = getString(R.string.processing_failed);
                }
                Log.e("WorkManageActivity", "作業一覧取得失敗 : " + message);
                // Copied into a final local because message is assigned in two branches and a
                // lambda cannot capture it.
                final String text = message;
                runOnUiThread(() -> Toast.makeText(WorkManageActivity.this, text, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void showWebWorks(ArrayList<WebWork> list) {
        // The cache is updated even when the list is not shown, so switching back to the sent tab
        // shows the new data at once.
        manager.webWorks = list;
        // 読み込み中に未送信へ切り替えられていたら表示しない
        if (manager.unsentButtonId == R.id.btSentWork) {
            ListView listView = (ListView) findViewById(R.id.lvWorks);
            listView.setAdapter(new WorkWebListAdapter(this, R.layout.worklist_item, list));
        }
    }

    /**
     * GET /api/work_list/ の応答 {"works": [...]} を WebWork の一覧にする。
     */
    static ArrayList<WebWork> parseWorkList(String body) throws JSONException {
        // Turns the server's JSON into WebWork objects and throws JSONException on bad JSON.
        // Missing numeric fields read as 0, missing text as "", and every photo is marked SENT.
        ArrayList<WebWork> list = new ArrayList<WebWork>();
        // getJSONArray throws JSONException when "works" is missing or not an array.
        JSONArray items = JsonParser.parse(body).getJSONArray("works");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            WebWork work = new WebWork();
            work.id = text(item, "id");
            // optInt gives 0 when the key is missing or not a number.
            work.workClassCode = item.optInt("work_class_code");
            work.workClassLabel = text(item, "work_class_label");
            work.dispatched = text(item, "dispatched");
            work.returned = text(item, "returned");
            work.workerName = text(item, "worker_name");
            work.removerId = text(item, "remover_id");
            work.carNumber = text(item, "car_number");
            work.typeName = text(item, "type_name");
            work.weatherCode = item.optInt("weather_code");
            work.snowQualityCode = item.optInt("snow_quality_code");
            // The explicit 0 default replaces optDouble's usual NaN for a missing value.
            work.snowDepth = item.optDouble("snow_depth", 0);
            JSONArray photos = item.optJSONArray("photos");
            // A missing or null "photos" skips the loop and leaves pictures empty.
            for (int j = 0; photos != null && j < photos.length(); j++) {
                JSONObject photo = photos.getJSONObject(j);
                WorkPictureEntry entry = new WorkPictureEntry();
                // Downloaded photos are already on the server, so every one counts in
                // WebWork.countSentPictures.
                entry.state = WorkPictureEntry.UploadState.SENT.getCode();
                entry.photoId = text(photo, "id");
                entry.taken = text(photo, "taken");
                entry.url = text(photo, "url");
                work.pictures.add(entry);
            }
            list.add(work);
        }
        return list;
    }

    /** 文字列値。null や項目なしは空文字。 */
    private static String text(JSONObject json, String name) {
        // isNull covers both a missing key and JSON null. Without it, optString would turn JSON
        // null into the text "null".
        return json.isNull(name) ? "" : json.optString(name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.v("WorkManageActivity", "onActivityResult: request code = " + requestCode + ", result code = " + resultCode);
        // 検索条件はキャンセルされたら変わらない。作業更新(7)、送信済作業更新(8)、送信(9)の後は読み直す
        if (requestCode == REQUEST_SEARCH && resultCode != RESULT_OK) {
            // Only a cancelled search skips the reload. Every other result reloads the current
            // tab.
            return;
        }
        // Reuses the saved tab so the reload does not jump to the other list.
        showList(manager.unsentButtonId);
    }

    /**
     * 戻るキーでトップ画面へ（トップ画面はこの画面を開くときに終了している）。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is handled, so one press does not act on both down and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, TopActivity.class);
            // CLEAR_TOP removes any activities above an existing TopActivity. Otherwise a new
            // TopActivity is started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Returning true consumes the key, so the default Back handling does not also run.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish applies the no-animation exit to every path that closes this screen,
        // including Back and the delete button.
        overridePendingTransition(0, 0);
    }
}
