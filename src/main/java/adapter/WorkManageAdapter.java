/*
 * Fills each row of the local work list and wires its two buttons. A row shows the dispatch time,
 * the work class label and worker name from the AppSession singleton, and the car number and type
 * found through CarLookup. The edit button opens WorkUpdateActivity for that work. The send button
 * counts the work's stored tracks through WorkDao and opens WorkSendActivity, saying whether any
 * exist. Both buttons start their screen from the hosting WorkManageActivity with an animation
 * override and a request code, so the adapter must be built with that activity as its context.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.db.CarLookup;
import app.db.WorkDao;
import app.model.RemoverInfo;
import app.model.Work;
import app.session.AppSession;
import app.util.SrsUtil;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.WorkManageActivity;
import jp.or.lorvonia.gifu.snowremovesupport.WorkSendActivity;
import jp.or.lorvonia.gifu.snowremovesupport.WorkUpdateActivity;

/**
 * 作業管理のリストアイテムの表示をカスタマイズする
 */
public class WorkManageAdapter extends ArrayAdapter<Work> {
    private LayoutInflater inflater;
    /**
     * Session singleton, fetched again on every getView call and read later by the click handlers.
     */
    AppSession manager;
    private String tag = "WorkListAdapter";
    private Context context;

    /**
     * コンストラクタ
     * @param context アプリケーションのコンテキスト
     * @param resource 画面のレイアウトのリソースID
     * @param objects 作業リスト
     */
    public WorkManageAdapter(Context context, int resource, List<Work> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * アイテムのビューを生成する
     * @param position アイテムの位置
     * @param convertView 前のビュー
     * @param parent 親ビュー
     * @return リストアイテムのビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.worklist_item, null);
        }

        final Work work = getItem(position);

        // 実施日時を表示
        TextView tvActionDate = (TextView) convertView.findViewById(R.id.tvActionDate);
        // Turns "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm". dispatched needs at least 16
        // characters.
        tvActionDate.setText(work.dispatched.replace("T", " ").substring(0, 16));

        // 作業種別をラベルから参照し表示
        manager = AppSession.getInstance();
        String str = manager.getLabel(work.workClassCode);  // 作業種別IDから作業名（ラベル）を取得
        TextView tvWorkClass = (TextView) convertView.findViewById(R.id.tvWorkClass);
        tvWorkClass.setText(str); // 作業種別を表示
        // 作業者を表示
        String work_worker_name = manager.getWorkerName(work.id, null);
        TextView tvWorkerName = (TextView) convertView.findViewById(R.id.tvWorkerName);
        tvWorkerName.setText(work_worker_name);

        // 除雪車両情報を取得して表示
        RemoverInfo remover = new RemoverInfo();
        // One lookup is done per drawn row and closed right after. On failure the error is logged
        // and the row shows the fresh RemoverInfo created above.
        try (CarLookup carLookup = new CarLookup()) {
            remover = carLookup.findRemover(work.removerId);
        } catch (Exception e) {
            SrsUtil.logException(tag, e);
        }
        TextView tvCarId = (TextView) convertView.findViewById(R.id.tvCarId);
        tvCarId.setText(remover.carNumber);
        TextView tvCarType = (TextView) convertView.findViewById(R.id.tvCarType);
        tvCarType.setText(remover.typeName1);

        // 作業IDと遷移元画面をセット
        manager.selectedWorkId = work.id;
        manager.targetClass = WorkManageActivity.class;

        // 編集ボタン
        ImageButton btnOparationEdit = (ImageButton) convertView.findViewById(R.id.ibOparationEdit);
        // A new listener is attached on each call and replaces the one from the row this view
        // showed before, so a reused view acts on its current work.
        btnOparationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manager.selectedWorkId = work.id;
                Log.d(tag, "targetWorkId:" + manager.selectedWorkId);

                Intent intent = new Intent(view.getContext(), WorkUpdateActivity.class);
                intent.putExtra("workId", work.id);
                // The cast requires the adapter's context to be a WorkManageActivity; any other
                // context throws ClassCastException on click.
                WorkManageActivity target = (WorkManageActivity) getContext();
                target.overridePendingTransition(0, 0);
                target.startActivityForResult(intent, 7);
            }
        });
        // 送信ボタン
        ImageButton btnOperationSend = (ImageButton) convertView.findViewById(R.id.ibOparationSend);
        btnOperationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), WorkSendActivity.class);

                // The count stays 0 if WorkDao fails, so a failed lookup opens the send screen
                // with sendable false; with 3 stored tracks, for example, sendable is true.
                long nCount = 0;
                try (WorkDao workDao = new WorkDao(work.id)) {
                    nCount = workDao.getCountWorkTracks();
                } catch (Exception e) {
                    SrsUtil.logException(tag, e);
                }
                intent.putExtra("sendable", 0 < nCount);
                intent.putExtra("workId", work.id);
                intent.putExtra("mode", 4);

                WorkManageActivity target = (WorkManageActivity) getContext();
                target.overridePendingTransition(0, 0);
                target.startActivityForResult(intent, 9);
            }
        });

        return convertView;
    }
}
