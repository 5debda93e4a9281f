package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.model.WebWork;
import app.session.AppSession;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.WorkManageActivity;
import jp.or.lorvonia.gifu.snowremovesupport.WorkUpdateWebActivity;

/**
 * 作業管理のリストアイテムの表示をカスタマイズする
 */
public class WorkWebListAdapter extends ArrayAdapter<WebWork> {
    private LayoutInflater inflater;
    AppSession manager;
    private String tag = "WorkListWebAdapter";
    private Context context;

    /**
     * コンストラクタ
     * @param context アプリケーションのコンテキスト
     * @param resource 画面のレイアウトのリソースID
     * @param objects 作業リスト
     */
    public WorkWebListAdapter(Context context, int resource, List<WebWork> objects) {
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
        manager = AppSession.getInstance();
        final WebWork work = getItem(position);

        TextView tvActionDate = (TextView) convertView.findViewById(R.id.tvActionDate);
        // dispatched is formatted as a date-time, cut to "yyyy-MM-dd HH:mm". It must hold at least 16
        // characters.
        tvActionDate.setText(work.dispatched.replace("T", " ").substring(0, 16));

        TextView tvWorkClass = (TextView) convertView.findViewById(R.id.tvWorkClass);
        tvWorkClass.setText(work.workClassLabel); // 作業種別を表示

        TextView tvWorkerName = (TextView) convertView.findViewById(R.id.tvWorkerName);
        tvWorkerName.setText(work.workerName);

        TextView tvCarId = (TextView) convertView.findViewById(R.id.tvCarId);
        tvCarId.setText(work.carNumber);

        TextView tvCarType = (TextView) convertView.findViewById(R.id.tvCarType);
        tvCarType.setText(work.typeName);

        // Set on every row drawn, so the send and edit screens know which screen to return to.
        manager.targetClass = WorkManageActivity.class;

        ImageButton btnOparationEdit = (ImageButton) convertView.findViewById(R.id.ibOparationEdit);
        // Each bind replaces the listener, so a recycled view never opens a previous row's item.
        btnOparationEdit.setOnClickListener(view -> startWorkUpdateWeb(work, view));

        ImageButton btnOparationSend = (ImageButton) convertView.findViewById(R.id.ibOparationSend);
        // The shared row layout has a send button, but web items are only edited, so it is hidden.
        btnOparationSend.setVisibility(View.GONE);

        return convertView;
    }

    private void startWorkUpdateWeb(WebWork work, View view) {
        Intent intent = new Intent(view.getContext(), WorkUpdateWebActivity.class);
        intent.putExtra("mode", 5);
        // The selected item reaches the next screen through the session's selectedWebWorkId, not an intent
        // extra. It is set just before starting so it matches the clicked row.
        manager.selectedWebWorkId = work.id;
        WorkManageActivity target = (WorkManageActivity) getContext();
        target.overridePendingTransition(0, 0);
        // Request code 8 marks the web edit result.
        target.startActivityForResult(intent, 8);
    }
}
