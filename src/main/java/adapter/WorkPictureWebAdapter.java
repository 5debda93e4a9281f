/*
 * Binds WorkPictureEntry items for sent pictures into half-width cells whose thumbnails are
 * downloaded from the server. getView sizes a cell when it is inflated and shows the taken time
 * truncated to the minute. It starts a background fetch when an entry has a url, has no cached
 * thumbnail and is not already in the loading set, then paints the cached bitmap or a placeholder.
 * The worker thread calls loadBitmap, which joins the "api_url" preference with the entry's
 * sub-path. Results come back through mainHandler, so loading and thumbnail change only on the
 * main thread, and notifyDataSetChanged triggers the rebind that displays the bitmap.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.WorkPictureEntry;
import app.session.AppSession;
import app.util.SrsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class WorkPictureWebAdapter extends ArrayAdapter<WorkPictureEntry> {
	private LayoutInflater inflater;
	private Context context;
	/** Entries whose thumbnail is being fetched; touched on the main thread only. */
	private final Set<WorkPictureEntry> loading = new HashSet<>();
	/**
	 * Bound to the main looper so that callbacks posted from fetch threads run on the UI thread,
	 * where the loading set and adapter notifications are handled.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public WorkPictureWebAdapter(Context context, int resourceId, List<WorkPictureEntry> workPictures) {
		super(context, resourceId, workPictures);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		TextView tvTaken;
		// With no view holder, the else branch looks the views up again on every bind of a
		// recycled cell.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.work_sent_picturelist_item, null);
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			Point size = new Point();
			disp.getSize(size);
			final double IMAGE_ASPECT_RATIO = 0.75d;
			// For example, a 720 px wide display gives 360 × 270 px images.
			int cellWidth = (int)((size.x / 2d));
			int cellHeight = (int)(((size.x / 2d) * IMAGE_ASPECT_RATIO));
			iv = (ImageView)convertView.findViewById(R.id.ivSentPicture);
			iv.getLayoutParams().width = cellWidth;
			iv.getLayoutParams().height = cellHeight;
			tvTaken = (TextView)convertView.findViewById(R.id.tvTaken);
			tvTaken.getLayoutParams().width = cellWidth;
		} else {
			iv = (ImageView)convertView.findViewById(R.id.ivSentPicture);
			tvTaken = (TextView)convertView.findViewById(R.id.tvTaken);
		}
		WorkPictureEntry workPhotoDataWeb = this.getItem(position);
		Log.v("WorkPictureWebAdapter", "getView() workPhotoDataWeb.taken :" + workPhotoDataWeb.taken);
		tvTaken.setText(SrsUtil.truncateToMinute(workPhotoDataWeb.taken));
		// The thumbnail is fetched once, on a worker thread, and cached on the entry, so later
		// binds reuse it; the placeholder shows until it is posted back and the list redrawn. If
		// the load fails, thumbnail stays null and the next bind tries again.
		if (workPhotoDataWeb.url != null && workPhotoDataWeb.thumbnail == null && loading.add(workPhotoDataWeb)) {
			// loading.add in the condition both tests and marks the entry: it returns false while
			// a fetch is running, so repeated binds during scrolling start at most one thread per
			// entry at a time.
			new Thread(() -> {
				Bitmap bitmap = null;
				try {
					// Only a malformed URL arrives here as an exception; connection and read
					// failures are logged inside loadBitmap and come back as null.
					bitmap = loadBitmap(workPhotoDataWeb.url);
				} catch (MalformedURLException e) {
					SrsUtil.logException("WorkPictureWebAdapter", e);
				}
				final Bitmap loaded = bitmap;
				mainHandler.post(() -> {
					// The entry leaves the loading set even on failure, so a later bind can retry.
					loading.remove(workPhotoDataWeb);
					workPhotoDataWeb.thumbnail = loaded;
					// Skipping the notify on a null result prevents a loop where a redraw rebinds
					// the entry and starts another failing fetch at once.
					if (loaded != null) {
						notifyDataSetChanged();
					}
				});
			}).start();
		}
		if (workPhotoDataWeb.thumbnail != null) {
			iv.setImageBitmap(workPhotoDataWeb.thumbnail);
		} else {
			iv.setImageResource(R.drawable.no_image);
		}
		// FrameLayoutのpaddingを条件分岐で変える
		float scale = parent.getContext().getResources().getDisplayMetrics().density;
		int padding1 = (int)(16 * scale + 0.5f);
		int padding2 = (int)(12 * scale + 0.5f);
		int paddingUDRL = (int)(4 * scale + 0.5f);
		FrameLayout fl = (FrameLayout)convertView.findViewById(R.id.flSentPicture);
		if ((position % 2) == 0) {
			// paddingLeftを16dp,その他は4dpにする
			fl.setPadding(padding1, paddingUDRL, paddingUDRL, paddingUDRL);
		} else if ((position % 2) == 1) {
			// paddingLeftとpaddingRightを12dp,その他は4dpにする
			fl.setPadding(padding2, paddingUDRL, padding2, paddingUDRL);
		}
		ImageView ivDeletePic = (ImageView)convertView.findViewById(R.id.ivDeletePicture);
		// The delete marker shows only when the entry's state code equals DELETING's code; every
		// other state hides it but keeps its space.
		if (workPhotoDataWeb.state == WorkPictureEntry.UploadState.DELETING.getCode()) {
			ivDeletePic.setVisibility(View.VISIBLE);
		} else {
			ivDeletePic.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Blocks on network I/O, so it is called only from the worker thread. Only one trailing slash
	 * is trimmed from the base. With the default empty base, the URL is the sub-path alone, and
	 * new URL throws MalformedURLException if that has no protocol.
	 */
	private Bitmap loadBitmap(String subPath) throws MalformedURLException {
		Bitmap bitmap = null;
		String apiUrl = AppSession.getStringPref(context, "api_url", "");
		if (apiUrl.endsWith("/")) {
			apiUrl = apiUrl.substring(0, apiUrl.lastIndexOf("/"));
		}
		URL url = new URL(apiUrl + subPath);
		// try-with-resources closes the stream. An I/O error is logged and leaves bitmap null, and
		// decodeStream also yields null for data it cannot decode.
		try (InputStream in = url.openConnection().getInputStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			SrsUtil.logException("WorkPictureWebAdapter",e);
		}
		return bitmap;
	}
}
