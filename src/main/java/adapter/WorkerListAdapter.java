/*
 * Binds worker KeyValue pairs into list rows, using key as the worker id and value as the
 * displayed name. Each bind also reads the worker's latest work start time from the repository. An
 * edit button appears only when the session's targetClass is TopActivity. Tapping it opens
 * WorkerEditActivity for that worker and finishes the host screen.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.model.KeyValue;
import app.session.AppSession;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.TopActivity;
import jp.or.lorvonia.gifu.snowremovesupport.WorkerEditActivity;
import jp.or.lorvonia.gifu.snowremovesupport.WorkerEntryActivity;

public class WorkerListAdapter extends ArrayAdapter<KeyValue> {
	private LayoutInflater inflater;
	private Context context;

	public WorkerListAdapter(Context context, int resourceId, List<KeyValue> workers) {
		super(context, resourceId, workers);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.workerlist_item, null);
		}
		final KeyValue worker = this.getItem(position);
		TextView tvWorkSendActionDate = (TextView)convertView.findViewById(R.id.tvWorkSendActionDate);
		// Queried on every bind, including rebinds while scrolling; a null result is shown as "-".
		String lastAction = AppSession.getInstance().getRepository().getWorkLatestActioned(worker.key);
		tvWorkSendActionDate.setText(lastAction != null ?
										 "最終作業開始日時: " + lastAction.replace("T", " ") :
										 "最終作業開始日時: " + "-");
		TextView tvWorkerName = (TextView)convertView.findViewById(R.id.tvWorkerName);
		tvWorkerName.setText(worker.value);
		AppSession session = AppSession.getInstance();
		// targetClassがTopActivityのときのみ編集ボタンを表示
		ImageButton ibEdit = (ImageButton)convertView.findViewById(R.id.ibWorkerEdit);
		// Compares Class references, so only TopActivity itself matches, not a subclass.
		if (session.targetClass == TopActivity.class) {
			ibEdit.setVisibility(View.VISIBLE);
			// A new listener on each bind captures the current worker, so a recycled row never
			// opens the previous row's worker.
			ibEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), WorkerEditActivity.class);
					intent.putExtra("workerId", worker.key);
					// The cast requires the adapter to have been built with a WorkerEntryActivity
					// context; any other context throws ClassCastException on tap.
					WorkerEntryActivity wea = (WorkerEntryActivity)getContext();
					wea.startActivity(intent);
					wea.overridePendingTransition(0, 0);
					wea.finish();
				}
			});
		} else {
			// GONE also removes the button's space, and setting it here clears a visible button
			// left on a recycled row.
			ibEdit.setVisibility(View.GONE);
		}
		return convertView;
	}
}
