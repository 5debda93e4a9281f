/*
 * Shows one finished work record so it can be reviewed, adjusted and uploaded to the server as a
 * database file. When `sendable` is true, onCreate copies the work DB to a fixed temporary file,
 * and `dbPath` then points at that copy. Edits to the work class, the snow-removal vehicle and the
 * working status are written to three places: the DAO opened by work id, the DAO on `dbPath`, and
 * the session's in-memory repository. Photos start selected up to `maxPhotoCount`. send() removes
 * unselected pictures from the copy and posts it. The outcome is handed to WorkSendResultActivity
 * through `errorMessage`, and onDestroy deletes the copy.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import adapter.WorkPictureAdapter;

import app.db.CarLookup;
import app.db.WorkDao;
import app.db.WorkDbHelper;
import app.model.RemoverInfo;
import app.model.Work;
import app.model.WorkPicture;
import app.session.AppSession;
import app.util.JsonParser;
import app.util.SrsUtil;

import logging.ActivityLogger;
import listener.ConfirmListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 作業送信画面 Activity
 */
public class WorkSendActivity extends Activity implements AdapterView.OnItemClickListener {
    /** アプリセッション。 */
    private AppSession manager;
    /** 操作記録用ヘルパー。 */
    private ActivityLogger logger;
    /** 写真一覧表示用のAdapter。 */
    private WorkPictureAdapter photoAdapter = null;
    /** 送信対象の撮影写真リスト。 */
    private ArrayList<WorkPicture> photos
            = new ArrayList<WorkPicture>();
    /** SRSサーバーへの送信中に表示するダイアログ表示。 */
    private ProgressDialog progressDialog;
    /** 現在のモード。通常の送信画面要求と後で送信画面要求 */
    private int mode;
    /** 作業ID */
    private int workId;
    /** 作業データ（表示用) */
    private Work work;
    /** 送信するDBのパス */
    private String dbPath;
    /** 本来のDB位置。送信時は一時DBを送るため、ファイル削除時に間違えないように保存しておく。 */
    private String originalDbPath;
    /** SRS サーバーへの送信エラー メッセージ */
    private String errorMessage;
    /** 作業状態入力部品 */
    private InputWorkingStatusView workingStatusView;
    /** 送信可能フラグ（falseのとき送信ボタンを非表示） */
    private boolean sendable;
    /** 設定で設定された送信可能な最大枚数 */
    private int maxPhotoCount;


    /**
     * Clears every selection first, then marks photos in list order until `maxPhotoCount` have
     * been marked. For example, 35 photos with a limit of 30 leaves the first 30 selected and the
     * last 5 unselected, while 12 photos are all selected.
     */
    private void selectAllPhotos() {
        clearPhotoSelection();
        int count = 0;
        for (WorkPicture picture : photos) {
            count++;
            picture.uploaded = true;
            // Stops right after the photo that brings the count up to the limit.
            if (count == maxPhotoCount) {
                break;
            }
        }
    }

    /**
     * Builds a fresh adapter over the same `photos` list on every call. The select-all and
     * unselect-all handlers therefore call this to redraw after changing the `uploaded` flags. It
     * also reattaches this activity as the click listener.
     */
    private void setupAdapter() {
        SrsUtil.writeLog("WorkSendActivity", "setAdapter()", 2);
        this.photoAdapter = new WorkPictureAdapter(this,
                R.layout.workpicturelist_item, this.photos);

        // 取得した写真リストを、IDで指定したルートビューにバインドさせる。
        GridView gridView = (GridView) findViewById(R.id.gvSendPictures);
        // 画面幅の２分の１に
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The column takes half the display width, truncated to whole pixels; a width of 1081 px
        // gives 540.
        gridView.setColumnWidth((int)(size.x / 2.0));
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Passes the send outcome to the result screen under request code 9, which onActivityResult
     * handles. `dbpath_org` carries the original work DB path rather than the temporary copy.
     */
    private void openResultScreen() {
        Intent intent = new Intent(WorkSendActivity.this, WorkSendResultActivity.class);
        intent.putExtra("mode", this.mode);
        intent.putExtra("workId", this.workId);
        intent.putExtra("sendErrorMessage", this.errorMessage);
        intent.putExtra("dbpath_org", this.originalDbPath);
        intent.putExtra("mode", this.mode);
        startActivityForResult(intent, 9);
        // A null `errorMessage` means the upload succeeded, because every failure path in send()
        // sets it. Only in that case is this screen closed. After a failure it stays, so a
        // RESULT_CANCELED from the result screen can re-enable sending here.
        if (this.errorMessage == null) {
            // 正常終了時はこの画面を終了する
            // 異常時は結果画面から戻る可能性が有るので、この画面はまだ残しておく。
            finish();
        }
    }

    /**
     * The `uploaded` flag serves as the selection mark. send() deletes every picture whose flag is
     * false from the outgoing DB, and countSelectedPhotos() counts the true ones.
     */
    private void clearPhotoSelection() {
        for (WorkPicture picture : photos) {
            picture.uploaded = false;
        }
    }


    /**
     * 作業区分の更新
     * @param workClass 作業区分
     */
    private void updateWorkClass(int workClass) {
        // The first write goes through the DAO opened by work id, and the second through the DAO
        // on `dbPath`, which is the copy that gets sent. Each failure is only logged, so one store
        // can be updated while the other is not.
        try (WorkDao dao = new WorkDao(this.workId)) {
            dao.updateWorkClassCode(this.workId, workClass);
        } catch(Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }
        try (WorkDao dao = new WorkDao(this.dbPath)) {
            dao.updateWorkClassCode(this.workId, workClass);
        } catch(Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }
        // 内部Listを更新
        if (!this.manager.getRepository().updateWorkClassCode(this.workId, workClass)) {
            SrsUtil.logDebug("WorkSendActivity", "作業送信画面で作業区分の更新に失敗しました。作業ID=" + this.workId + ", 作業区分=" + workClass);
        }
        // The displayed Work is updated last. updateWorkClassButtons reads `work.workClassCode`
        // for the status defaults, which is why the click handlers call this method before it.
        this.work.workClassCode = workClass;
    }

    /**
     * 作業時状態の保存
     */
    private void saveWorkingStatus() {
        // 画面上に表示しているWorkが保持する分も更新
        this.work.weatherCode = workingStatusView.getWeatherCode();
        this.work.snowQualityCode = workingStatusView.getSpinnerSnowQualityCode();
        this.work.snowDepth = workingStatusView.getSnowDepthValue();
        // 正系DBを変更
        try(WorkDao dao = new WorkDao(this.workId)) {
            dao.updateWorkingStatus(this.workId, workingStatusView.getWeatherCode(), workingStatusView.getSpinnerSnowQualityCode(), workingStatusView.getSnowDepthValue());
        } catch(Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }
        // 送信先DBを変更。送信されるのはこちらのDB
        try(WorkDao dao = new WorkDao(this.dbPath)) {
            // This write makes the edited status part of the uploaded file.
            dao.updateWorkingStatus(this.workId, workingStatusView.getWeatherCode(), workingStatusView.getSpinnerSnowQualityCode(), workingStatusView.getSnowDepthValue());
        } catch(Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }
        // 内部リストにも保持
        this.manager.getRepository().updateWorkingStatus(this.workId, workingStatusView.getWeatherCode(), workingStatusView.getSpinnerSnowQualityCode(), workingStatusView.getSnowDepthValue());
    }

    /**
     * In mode 2 the screen just closes without setting a result. In the other modes it closes with
     * RESULT_CANCELED, so the caller can tell that nothing was sent.
     */
    private void exitToWorkManage() {
        if (this.mode != 2) {
            SrsUtil.writeLog("WorkSendActivity", "intent = WorkManageActivity", 2);
            Intent intent = new Intent(this, WorkManageActivity.class);
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }


    /**
     * The check mark and highlight follow the `workClass` argument: 1 marks the first button, and
     * any other value marks the second. The status defaults below follow `work.workClassCode`
     * instead. During onCreate `workingStatusView` is still null when this runs, so on first
     * display the defaults are not applied and nothing is saved. The stored weather, snow quality
     * and depth are shown instead.
     */
    private void updateWorkClassButtons(int workClass) {
        Button btnClass1 = findViewById(R.id.btnWorkClass1);
        Button btnClass2 = findViewById(R.id.btnWorkClass2);
        String title1;
        String title2;
        int bg1;
        int bg2;
        // With workClass 1, button 1 reads "ㇾ <label1> " on the primary colour and button 2 reads
        // " <label2> " on dark grey; otherwise the other way round.
        if (workClass == 1) {
            title1 = String.format("ㇾ %s ", this.manager.getLabel(1));
            title2 = String.format(" %s ", this.manager.getLabel(2));
            bg1 = R.color.colorPrimary2;
            bg2 = R.color.colorDarkGray;
        } else {
            title1 = String.format(" %s ", this.manager.getLabel(1));
            title2 = String.format("ㇾ %s ", this.manager.getLabel(2));
            bg1 = R.color.colorDarkGray;
            bg2 = R.color.colorPrimary2;
        }
        btnClass1.setText(title1);
        btnClass2.setText(title2);
        btnClass1.setBackgroundResource(bg1);
        btnClass2.setBackgroundResource(bg2);
        // 作業状態のDefaultを作業区分で変える
        if (this.workingStatusView != null) {
            // 作業区分
            this.workingStatusView.setWorkClass(this.work.workClassCode);
            // 雪質は作業区分2のとき8、それ以外は1
            int snowQualityCode = 1;
            // Switching to class 2 resets snow quality to 8, and switching to any other class
            // resets it to 1. saveWorkingStatus() then writes the reset to both DBs and the
            // repository, overwriting what the user picked before.
            if (this.work.workClassCode == 2) {
                snowQualityCode = 8;
            }
            this.workingStatusView.setSpinnerSnowQuality(snowQualityCode);
            // 変更されたものは画面上だけでなくDB、内部構造にも保存
            saveWorkingStatus();
        }
    }

    /**
     * 送信処理の確認（送信処理に入る前段）。
     */
    private void confirmSend() {
        // An empty return time means the vehicle has not returned. An extra confirmation comes
        // first, then the normal send confirmation.
        if (this.work.returned.isEmpty()) {
            // Choosing "はい" continues to the normal confirmation through onNotReturnedConfirmed,
            // and "いいえ" just closes the dialog, so nothing is sent.
            new AlertDialog.Builder(WorkSendActivity.this).setTitle(getString(R.string.not_returned_send_confirm_title))
                    .setMessage(getString(R.string.not_returned_send_confirm_message))
                    .setPositiveButton("はい", (dialog, which) -> WorkSendActivity.this.onNotReturnedConfirmed(dialog, which))
                    .setNegativeButton("いいえ", null)
                    .show();
        } else {
            // A work with a return time skips the extra question.
            showSendConfirm();
        }
    }

    /**
     * 作業データベースを削除する。送信完了後に実施
     *
     * @param workId : 作業ID
     */
    private void deleteWorkDb(final int workId) {
        // 作業情報を削除
        this.manager.getRepository().deleteWork(workId);
        // Runs after the server accepted the upload. It uses `originalDbPath`, not `dbPath`,
        // because `dbPath` now names the temporary copy. The repository entry is removed before
        // the file deletions are tried, so if the files cannot be removed the repository entry is
        // gone anyway.
        try {
            // データベースファイル削除
            File file = new File(originalDbPath);
            // Existence checks keep an already-missing file from being treated as an error;
            // File.delete() reports failure by return value, which is not checked.
            if (file.exists()) {
                file.delete();
            }
            // SQLite's rollback journal sits next to the DB file with a "-journal" suffix, so it
            // is removed too.
            File fileJournal = new File(originalDbPath + "-journal");
            if (fileJournal.exists()) {
                fileJournal.delete();
            }
            Log.v("WorkSendActivity", "作業DB deleted.[" + originalDbPath + "]");
        } catch (Exception ex) {
            Toast.makeText(WorkSendActivity.this, "作業を削除できませんでした。", Toast.LENGTH_LONG).show();
            Log.e("WorkSendActivity", "作業DB削除エラー : " + ex);
            SrsUtil.logException("WorkSendActivity", ex);
        }
    }

    /**
     * The final confirmation shows the work-class label and the vehicle's number and type, so the
     * user can check them before uploading. Only "はい" leads to send().
     */
    private void showSendConfirm() {
        // 送信の確認。作業区分と除雪機械も一緒に表示する
        RemoverInfo vehicle = loadVehicleInfo(this.work.removerId);
        String message = String.format("作業区分：%s\n除雪機械：%s %s\n\n作業を送信してよろしいですか。",
                this.manager.getLabel(this.work.workClassCode),
                vehicle.carNumber, vehicle.typeName1);
        new AlertDialog.Builder(WorkSendActivity.this).setTitle("確認").setMessage(message)
                .setPositiveButton("はい", (dialog, which) -> WorkSendActivity.this.onSendConfirmed(dialog, which))
                .setNegativeButton("いいえ", null)
                .show();
    }

    /**
     * 除雪機械情報を取得する。
     */
    private RemoverInfo loadVehicleInfo(String removerId) {
        // If CarLookup throws, the caller gets this default-constructed RemoverInfo and not an
        // exception.
        RemoverInfo remover = new RemoverInfo();
        try (CarLookup carLookup = new CarLookup()) {
            remover = carLookup.findRemover(removerId);
        } catch (Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }
        return remover;
    }

    /**
     * 未返却がある場合の確認ダイアログで、はいを選択。
     */
    private void onNotReturnedConfirmed(DialogInterface dialog, int which) {
        // Second step of the chain onClickSend → confirmSend → showSendConfirm → send, taken when
        // the vehicle has no return time.
        showSendConfirm();
    }

    /**
     * 送信確認ダイアログで、はいを選択。
     */
    private void onSendConfirmed(DialogInterface dialog, int which) {
        // Last step of the confirmation chain; the dialog arguments are not used.
        send();
    }

    /**
     * 写真未選択の確認ダイアログで、はいを選択。
     */
    private void onNoPhotoSendConfirmed(DialogInterface dialog, int which) {
        // Continues with the return-time check after the user agreed to send without photos.
        confirmSend();
    }

    /**
     * すべて選択ボタン押下。
     */
    private void onSelectAllClick(View view) {
        // Marks up to `maxPhotoCount` photos in list order, then rebuilds the grid.
        selectAllPhotos();
        setupAdapter();
    }

    /**
     * すべて非選択ボタン押下。
     */
    private void onUnselectAllClick(View view) {
        // Unmarks every photo and rebuilds the grid; sending afterwards triggers the no-photo
        // confirmation in onClickSend.
        clearPhotoSelection();
        setupAdapter();
    }

    /**
     * Intercepts Back on key-down and returns true, so the default Back handling is skipped in
     * favour of exitToWorkManage(). Other keys, and every key-up, go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        SrsUtil.writeLog("WorkSendActivity", "dispatchKeyEvent()", 2);
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        SrsUtil.writeLog("WorkSendActivity", "KeyEvent.KEYCODE_BACK", 2);
                        exitToWorkManage();
                        ret = true;
                        break;
                    default:
                        ret = super.dispatchKeyEvent(event);
                        break;
                }
                break;
            default:
                ret = super.dispatchKeyEvent(event);
                break;
        }
        return ret;
    }

    /**
     * 送信処理。
     * 作業DBをmultipartでPOSTする。
     */
    public void send() {

        // The UI thread runs this method up to enqueue(). The OkHttp callbacks then run on a
        // background thread, and each of them hands its UI work back with runOnUiThread.
        SrsUtil.writeLog("WorkSendActivity", "Send()", 2);

        // 未選択写真を削除
        try (WorkDao dao = new WorkDao(this.dbPath)) {
            // Deletes unselected pictures only from the DB at `dbPath`, the copy being sent. The
            // work DB opened by id keeps them, and the `photos` list is unchanged. A failure
            // partway is logged, and the upload still goes ahead.
            for (int i = 0; i < this.photos.size(); i++) {
                WorkPicture photo = this.photos.get(i);
                if (!photo.uploaded) {
                    dao.deletePicture(photo.pictureId);
                }
            }
        } catch(Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }

        // Not cancelable, so the user cannot act on the screen while the request runs. Every
        // outcome path below dismisses it and sets it to null before opening the result screen.
        this.progressDialog = new ProgressDialog(WorkSendActivity.this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage("送信中...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // Builds a single multipart form part named "file". It carries the whole file at `dbPath`
        // under the file name "workdb.db3", and it is sent with the session's access token as a
        // Bearer header. Connect, write and read each time out after 20 seconds.
        try {
            // データを作成
            RequestBody req = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                            "file",
                            "workdb.db3", // データ名
                            RequestBody.create(
                                    MediaType.parse("application/octet-stream"), // DBファイル
                                    new File(this.dbPath)
                            )
                    )
                    .build();

            // リクエストを作成
            Request request = new Request.Builder()
                    .url(AppSession.buildApiUrl(this, AppConstants.WORKS_PATH))
                    .header("Authorization", "Bearer " + this.manager.accessToken)
                    .post(req)
                    .build();

            // クライアントを作成
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();
            // リクエストをキューに積む
            client.newCall(request).enqueue(new Callback() {
                // Network-level failure, such as a timeout or no connection. `errorMessage` is set
                // on the OkHttp thread before the UI work is posted, so openResultScreen() sees it
                // as non-null and keeps this screen open.
                @Override
                public void onFailure(Call call, IOException e) {
                    // 通信失敗
                    Log.e("WorkSendActivity", "通信エラー: " + e.toString());
                    SrsUtil.logException("WorkSendActivity", e);
                    errorMessage = getString(R.string.work_send_network_failed);
                    // 本処理はUIスレッド側で実行する
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            openResultScreen();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    SrsUtil.writeLog("WorkSendActivity", "onResponse() response.code()=" + response.code(), 2);
                    // Only HTTP 201 (Created) is read as a possible success. Any other status,
                    // including 200, goes to the else branch below.
                    if (response.code() == AppConstants.HTTP_CREATED) {
                        try {
                            // 応答ボディを解析
                            String body = response.body().string();
                            Log.d("WorkSendActivity", "作業データベース送信API戻り値 : " + body);
                            JSONObject json = JsonParser.parse(body);
                            // A non-null "id" in the response is success. The original work DB is
                            // deleted right here on the callback thread, and `errorMessage` stays
                            // null, so the result screen opens and this screen finishes.
                            if (!json.isNull("id")) {
                                // OK
                                Log.d("WorkSendActivity", "id: " + json.getString("id"));
                                deleteWorkDb(work.id);
                            } else {
                                // NG
                                if (!json.isNull("detail")) {
                                    // A 201 without an id is still a failure. The server's
                                    // "detail" text is used when present, and "不明" otherwise.
                                    errorMessage = getString(R.string.send_processing_failed, json.getString("detail"));
                                } else {
                                    errorMessage = getString(R.string.send_processing_failed, "不明");
                                }
                                Log.e("WorkSendActivity", "作業データベース送信失敗 : " + errorMessage);
                                SrsUtil.writeLog("WorkSendActivity", "作業データベース送信失敗 : " + errorMessage, 4);
                            }
                            // 本処理はUIスレッド側で実行する
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    openResultScreen();
                                }
                            });
                        } catch (Exception ex) {
                            // パースなどの処理でエラー
                            Log.e("WorkSendActivity", "処理エラー : " + ex.toString());
                            // Failures while reading or parsing the body, including a body that is
                            // not JSON, become a processing error carrying the exception message.
                            SrsUtil.logException("WorkSendActivity", ex);
                            errorMessage = getString(R.string.send_processing_failed, ex.getMessage());
                            // 本処理はUIスレッド側で実行する
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    openResultScreen();
                                }
                            });
                        }
                    } else {
                        // The status is copied into a final local because the Runnable needs it
                        // after the response has been closed.
                        final int statusCode = response.code();
                        response.close();
                        Log.e("WorkSendActivity", "HTTP STATUSエラー : " + statusCode);
                        // 本処理はUIスレッド側で実行する
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 401 gets its own message telling the user to send again. Any
                                // other status gets a generic message with the code appended, for
                                // example "(HTTP500)".
                                if (statusCode == AppConstants.HTTP_UNAUTHORIZED) {
                                    errorMessage = getString(R.string.http_unauthorized_to_resend);
                                } else {
                                    errorMessage = getString(R.string.http_failed) + "(HTTP" + statusCode + ")";
                                }
                                SrsUtil.writeLog("WorkSendActivity", errorMessage, 4);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                openResultScreen();
                            }
                        });
                    }

                }
            });
        } catch (Exception ex) {
            // Catches exceptions thrown while the request is being built or enqueued, still on the
            // UI thread. That is why the dialog is dismissed and the result screen opened here
            // directly, without runOnUiThread.
            Log.e("WorkSendActivity", "処理エラー : " + ex.toString());
            SrsUtil.logException("WorkSendActivity", ex);
            errorMessage = getString(R.string.processing_failed) + "\n\n" + ex.getMessage();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            openResultScreen();
        }
    }

    /**
     * overridePendingTransition(0, 0) after super.finish() turns off the closing animation for
     * every path that closes this screen.
     */
    @Override
    public void finish() {
        super.finish();
        SrsUtil.writeLog("WorkSendActivity", "finish()", 2);
        Log.v("WorkSendActivity", "finish()");
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Request code 9 comes from the result screen opened by openResultScreen, and 1 from the
        // vehicle list opened by onClickRemover. Other codes are ignored.
        Log.v("WorkSendActivity", "onActivityResult: request code = " + requestCode + ", result code = " + resultCode + ", resultData = " + resultData);
        switch (requestCode) {
            case 9:
                // The result screen returning RESULT_CANCELED means the user came back after a
                // failed send. Clearing `errorMessage` makes a later successful send read as
                // success in openResultScreen.
                if (resultCode == RESULT_CANCELED) {
                    // 記録しているエラーメッセージをクリア
                    this.errorMessage = null;
                    // エラー応答してきた場合は再度送信できるように送信ボタンを活性化
                    Button btnSend = (Button) findViewById(R.id.btSendDatabase);
                    btnSend.setEnabled(true);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    // An empty id means no vehicle was chosen, and nothing is changed.
                    // `resultData` must be non-null whenever RESULT_OK is returned.
                    String removerId = resultData.getStringExtra("remover_id");
                    if (!removerId.equals("")) {
                        // The first block updates the repository and the DAO opened by `work.id`,
                        // then records the action. The second block writes the same id into the DB
                        // at `dbPath`, so the upload carries the new vehicle. Each block logs its
                        // own failure.
                        try (WorkDao dao = new WorkDao(this.work.id)) {
                            // 内部Listを更新
                            this.manager.updateWorkRemover(this.work.id, removerId);
                            // 除雪機械IDの更新
                            dao.updateRemoverId(this.work.id, removerId);
                            logger.logAction(this, "作業送信画面.除雪機械ID更新");
                        } catch(Exception ex) {
                            SrsUtil.logException("WorkSendActivity", ex);
                        }
                        // 送信するDBにも除雪機械情報を反映
                        try (WorkDao dao = new WorkDao(this.dbPath)) {
                            dao.updateRemoverId(this.workId, removerId);
                        } catch(Exception ex) {
                            SrsUtil.logException("WorkSendActivity", ex);
                        }
                        // 作業送信画面上に反映
                        RemoverInfo remover = this.loadVehicleInfo(removerId);
                        // 保持しているWorkも更新
                        this.work.removerId = removerId;
                        ((TextView) findViewById(R.id.text_work_update_car_number)).setText(remover.carNumber);
                        ((TextView) findViewById(R.id.text_work_update_type_name1)).setText(remover.typeName1);
                    }
                }
                break;
        }
    }

    /**
     * Persists the class first, because updateWorkClassButtons reads `work.workClassCode` when it
     * resets the status defaults.
     */
    public void onClickBtnWorkClass1(View view) {
        updateWorkClass(1);
        updateWorkClassButtons(1);
    }

    /**
     * Same order as for class 1.
     */
    public void onClickBtnWorkClass2(View view) {
        updateWorkClass(2);
        updateWorkClassButtons(2);
    }

    public void onClickDummy(View view) {
        Log.v("WorkSendActivity", "DUMMY");
    }

    /**
     * Mode 7 and the session's `targetClass` are what the vehicle list is given to return to this
     * screen. The choice comes back under request code 1 with the "remover_id" extra.
     */
    public void onClickRemover(View view) {
        Intent intent = new Intent(WorkSendActivity.this, RemoverListActivity.class);
        intent.putExtra("remover_id", this.work.removerId);
        intent.putExtra("mode", 7);
        // 戻り先のActivityを保持
        AppSession.getInstance().targetClass = WorkSendActivity.this.getClass();
        startActivityForResult(intent, 1);
    }

    public void onClickSend(View view) {
        // The extra question appears only when photos exist and none is selected. A work with no
        // photos goes straight to confirmSend().
        if (this.photos.size() > 0 && countSelectedPhotos() == 0) {
            new AlertDialog.Builder(WorkSendActivity.this)
                    .setTitle("確認")
                    .setMessage("写真が選択されていません。\n\n作業を送信しますか？")
                    .setPositiveButton("はい", (dialog, which) -> WorkSendActivity.this.onNoPhotoSendConfirmed(dialog, which))
                    .setNegativeButton("いいえ", null)
                    .show();
        } else {
            confirmSend();
        }
    }

    /**
     * The order of steps matters. `work` must be loaded before the buttons and status view use it.
     * `dbPath` is set from the mode, then the work DB is closed, then it is copied when
     * `sendable`. `dbPath` then switches to the copy before photos load, so every later edit and
     * the upload target the copy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d("WorkSendActivity", "onCreate");
        SrsUtil.writeLog("WorkSendActivity", "作業送信画面を生成します。", 2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_send);
        // アプリケーション セッションを取得
        this.manager = AppSession.getInstance();
        this.logger = ActivityLogger.getInstance();
        this.errorMessage = null; // エラーなしをセット

        Intent intent = getIntent();
        this.mode = intent.getIntExtra("mode", 0);
        // Defaults are -1 for `workId` and true for `sendable` when the caller omits them; `mode`
        // defaults to 0, which takes the generated-path branch below.
        this.workId = intent.getIntExtra("workId", -1);
        this.sendable = intent.getBooleanExtra("sendable", true);
        SrsUtil.writeLog("WorkSendActivity", "作業データを取得します。workId = " + this.workId, 2);
        // 作業データ取得
        this.work = this.manager.getWorkDetail(this.workId);

        // 作業データベースを開く
        try (WorkDao dao = new WorkDao(this.workId)) {
            // Points the action logger at this work's DB and saves it there, before any edits on
            // this screen are logged.
            this.logger.setDatabasePath(dao.getDatabasePath());
            this.logger.save();
        } catch (Exception ex) {
            SrsUtil.logException("WorkSendActivity", ex);
        }

        // 作業切替ボタンの状態を更新
        updateWorkClassButtons(this.work.workClassCode);

        // 作業時間
        TextView worksDateTxt = (TextView)findViewById(R.id.tvWorkSendActionValue);
        // Each "T" in the stored dispatch and return timestamps is shown as a space.
        worksDateTxt.setText(work.dispatched.replace("T", " "));

        TextView worksEndTxt = (TextView)findViewById(R.id.tvWorkSendReturnValue);
        worksEndTxt.setText(work.returned.replace("T", " "));

        // 機械情報
        RemoverInfo remover = loadVehicleInfo(this.work.removerId);
        ((TextView)findViewById(R.id.text_work_update_car_number)).setText(remover.carNumber);
        ((TextView)findViewById(R.id.text_work_update_type_name1)).setText(remover.typeName1);
        // 作業時状態.初期化
        // 作業時状態 作業区分で切り替わるようにはする
        this.workingStatusView = (InputWorkingStatusView) findViewById(R.id.cvWorkingStatus);
        // Loads the stored status into the view without touching the DBs. Afterwards every
        // confirmed change in the view is saved through saveWorkingStatus().
        this.workingStatusView.setWorkClass(this.work.workClassCode);
        this.workingStatusView.setWeather(this.work.weatherCode);
        this.workingStatusView.setSpinnerSnowQuality(this.work.snowQualityCode);
        this.workingStatusView.setSnowDepth(this.work.snowDepth);
        this.workingStatusView.setOnDataChangeListener(new ConfirmListener() {
            @Override
            public void onConfirm(View view) {
                saveWorkingStatus();
            }
        });

        // Mode 2 takes the DB path from the intent. Every other mode builds it from the works
        // directory and the zero-padded work id; workId 123 gives "/work_00000123.db3".
        switch (this.mode) {
            case 2:
                this.dbPath = intent.getStringExtra("dbpath");
                SrsUtil.writeLog("WorkSendActivity", "1.dbpath = " + this.dbPath, 2);
                break;
            default:
                this.dbPath = AppSession.getWorksDirectory() + String.format("/work_%08d.db3", workId);
                SrsUtil.writeLog("WorkSendActivity", "2.dbpath = " + this.dbPath, 2);
                break;
        }
        // 作業者名の取得
        ((TextView)findViewById(R.id.tvWorkerNameValue)).setText(this.manager.getWorkerName(this.work.id, this.dbPath));
        // 写真添付上限件数の取得
        this.maxPhotoCount = AppSession.getIntPref(this, "work_photo_max_count", 30);
        TextView tvSendPhotoTitle = (TextView)findViewById(R.id.tvSendPhotoTitle);
        tvSendPhotoTitle.setText(getString(R.string.send_photo_title, this.maxPhotoCount));
        // 作業画面でオープンしたままになっている点を回避
        WorkDbHelper.getInstance().closeDatabase(workId);
        // 画面描画.追跡データなしの場合、送信できないことを表示
        String noTrackingMessage;
        TextView errorTxt = (TextView) findViewById(R.id.tvNoTrackingError);
        Button sendBtn = (Button)findViewById(R.id.btSendDatabase);
        LinearLayout flSelectPhoto = (LinearLayout)findViewById(R.id.flSelectPhoto);
        TextView tvPictureNotice = (TextView)findViewById(R.id.tvWorkPictureNotice);
        if (sendable) {
            // 送信用に作業DBを一時DBへコピーする
            this.originalDbPath = dbPath;
            // The temporary file has one fixed name on external storage, so each opening of this
            // screen overwrites the previous copy.
            String outputPath = Environment.getExternalStorageDirectory() + "/snow_remove_support/tmpdb.db3";

            try (FileInputStream fis = new FileInputStream(this.dbPath);
                 FileOutputStream fos = new FileOutputStream(outputPath)) {
                // Copies the DB byte for byte in 256-byte chunks. Both streams are closed
                // whether or not the copy succeeds.
                byte buffer[] = new byte[256];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                Log.v("WorkSendActivity", "作業データベースをCOPYしました。["+outputPath+"]");
                SrsUtil.writeLog("WorkSendActivity", "作業データベースをCOPYしました。["+outputPath+"]", 2);
            } catch (Exception ex) {
                Log.e("WorkSendActivity", "作業データベースCOPY失敗 : "+ex.toString());
                SrsUtil.logException("WorkSendActivity", ex);
                // No partial or earlier copy (of another work) may stand in for this work: dbPath
                // still switches to outputPath below, which then holds no work data, so sending it
                // fails and the work DB itself is kept.
                new File(outputPath).delete();
            }
            // Switches to the copy even when the copy failed. From here on, edits, photo loading
            // and the upload all use this path.
            this.dbPath = outputPath;
            // Photos come from the copy, so their picture ids match the rows that send() deletes
            // from it.
            this.manager.loadPhotosInto(this.dbPath, this.photos);
            // デフォルトで全選択状態。ただし制限枚数を超えないように設定する
            selectAllPhotos();
            setupAdapter();
            tvSendPhotoTitle.setVisibility(View.VISIBLE);
            if (this.photos.size() == 0) {
                tvPictureNotice.setVisibility(View.VISIBLE);
                tvPictureNotice.setText(R.string.no_photo_message);
                flSelectPhoto.setVisibility(View.GONE);
            } else {
                // 送信可能枚数が登録されている枚数未満の場合、枚数オーバーしたことを表示
                if (this.photos.size() <= this.maxPhotoCount) {
                    tvPictureNotice.setVisibility(View.GONE);
                } else {
                    tvPictureNotice.setVisibility(View.VISIBLE);
                    tvPictureNotice.setTextColor(Color.RED);
                    tvPictureNotice.setText(getString(R.string.limit_over_photo_message, this.maxPhotoCount));
                }
                flSelectPhoto.setVisibility(View.VISIBLE);
            }
            // 「すべて選択」ボタンの描画設定
            Button btSelectAll = (Button)findViewById(R.id.btPhotoAllSelect);
            // The selection buttons exist only in the sendable layout state; the non-sendable
            // branch hides their container.
            btSelectAll.setOnClickListener(v -> WorkSendActivity.this.onSelectAllClick(v));

            // 「すべて非選択」ボタンの描画設定
            Button btUnSelectAll = (Button)findViewById(R.id.btPhotoAllUnSelect);
            btUnSelectAll.setOnClickListener(v -> WorkSendActivity.this.onUnselectAllClick(v));

            // 「送信」ボタンの描画設定
            sendBtn.setEnabled(true);
            errorTxt.setVisibility(View.INVISIBLE);
        } else {
            // 送信ボタンは非表示
            noTrackingMessage = getString(R.string.no_tracking_error);
            SrsUtil.writeLog("WorkSendActivity", "errorMessage = " + noTrackingMessage, 3);
            sendBtn.setVisibility(View.GONE);
            errorTxt.setText(noTrackingMessage);
            errorTxt.setVisibility(View.VISIBLE);
            // 写真関連も非表示
            tvSendPhotoTitle.setVisibility(View.GONE);
            flSelectPhoto.setVisibility(View.GONE);
            tvPictureNotice.setVisibility(View.GONE);
            // 作業状態も非表示
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llWorkingStatus);
            linearLayout.setVisibility(View.GONE);
        }
        // スクロール位置を先頭に戻す
        new Handler().postDelayed(new ScrollToTopRunnable(), 100L);
    }

    // 写真一覧のクリック時の処理
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // Tapping an unselected photo selects it only while fewer than `maxPhotoCount` are
        // selected. Every other tap clears the flag. With a limit of 30 and 30 selected, tapping
        // an unselected photo leaves it unselected, and tapping a selected one frees a slot.
        Log.v("WorkSendActivity", "onItemClick pos="+pos);
        SrsUtil.writeLog("WorkSendActivity", "onItemClick() pos="+pos, 2);
        // 枚数上限に到達した際は、追加を押しても中では追加しない仕様
        WorkPicture target;
        if (!this.photos.get(pos).uploaded && countSelectedPhotos() < this.maxPhotoCount) {
            target = this.photos.get(pos);
            target.uploaded = true;
        } else {
            target = this.photos.get(pos);
            target.uploaded = false;
        }
        // Only the existing adapter is notified here; the grid is not rebuilt as in the select-all
        // handlers.
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * オプションメニュー（アプリバーに置くボタン）の生成
     * @param menu : メニュー アイテムの追加や項目の設定をするためのメニュー
     * @return 常にtrue
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In mode 2 the later-send item is shown as text, titled by `sendable`, and Back is
        // hidden. In every other mode the later-send item is hidden and Back is shown as text.
        getMenuInflater().inflate(R.menu.menu_later_send, menu);
        MenuItem btnLaterSend = menu.findItem(R.id.action_later_send);
        boolean showBack = false;
        if (this.mode == 2) {
            btnLaterSend.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            btnLaterSend.setIcon(null);
            btnLaterSend.setTitle(this.sendable ? R.string.btn_work_later_send : R.string.btn_work_later_send_cancel);
            showBack = false;
        } else {
            btnLaterSend.setVisible(false);
            showBack = true;
        }
        MenuItem btnBack = menu.findItem(R.id.action_back);
        if (showBack) {
            btnBack.setVisible(true);
            btnBack.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            btnBack.setIcon(null);
        } else {
            btnBack.setVisible(false);
        }
        return true;
    }

    /**
     * 送信用の一時DBを削除する。
     */
    @Override
    protected void onDestroy() {
        // Deletes the temporary copy at dbPath and its journal. Without sendable no copy was made
        // and dbPath is the work DB itself, which is kept.
        super.onDestroy();
        SrsUtil.writeLog("WorkSendActivity", "onDestroy()", 2);
        Log.v("WorkSendActivity", "onDestroy()");
        // With `sendable` false, `dbPath` is the work DB itself, so returning here keeps it.
        // Otherwise the temporary copy is removed, whether or not it was sent.
        if (!this.sendable) {
            return;
        }

        try {
            // データベースファイル削除
            File file = new File(dbPath);
            if (file.exists()) {
                file.delete();
            }
            // The copy's journal is removed together with the copy.
            File fileJournal = new File(dbPath + "-journal");
            if (fileJournal.exists()) {
                fileJournal.delete();
            }
            Log.v("WorkSendActivity", "TmpDB deleted.[" + dbPath + "]");
        } catch(Exception ex){
            Log.v("WorkSendActivity", "onDestroy()　送信用作業DBを削除できませんでした。"+ex.getMessage());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch(id) {
            // Returns to TopActivity, clearing the activities above it, without sending. The work
            // DB is left in place, and only the temporary copy goes away in onDestroy.
            case R.id.action_later_send:
                Intent intent = new Intent(this, TopActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                finish();
                break;
            case R.id.action_back:
                // Same exit as the hardware Back key in dispatchKeyEvent.
                exitToWorkManage();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    @Override
    protected void onPause() {
        // Logs only; no state is saved on pause, because edits are already written to both DBs as
        // they happen.
        super.onPause();
        SrsUtil.writeLog("WorkSendActivity", "onPause()", 2);
        Log.v("WorkSendActivity", "onPause()");

    }

    @Override
    protected void onResume() {

        // Nothing is refreshed on resume; the screen keeps the state set up in onCreate and by the
        // result handlers.
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Lifecycle logging only, like onStop below.
        super.onStart();

        Log.v("WorkSendActivity", "onStart()");
        SrsUtil.writeLog("WorkSendActivity", "onStart()", 2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SrsUtil.writeLog("WorkSendActivity", "onStop()", 2);
        Log.v("WorkSendActivity", "onStop()");
    }

    /**
     * Counts in a single pass over `photos`. onClickSend uses it for the no-photo question and
     * onItemClick uses it for the selection limit.
     */
    public int countSelectedPhotos() {
        int selected = 0;
        for (WorkPicture picture : this.photos) {
            if (picture.uploaded) {
                selected++;
            }
        }
        return selected;
    }

    /**
     * onCreate posts this on a Handler with a 100 ms delay. It moves the svWorkSendInfo scroll
     * view back to the top.
     */
    class ScrollToTopRunnable implements Runnable {
        @Override
        public void run() {
            ScrollView scrollView = (ScrollView)WorkSendActivity.this.findViewById(R.id.svWorkSendInfo);
            scrollView.setScrollY(0);
        }
    }
}
