/*
 * Binds WorkPicture items into half-screen-width cells. When a cell is first inflated, its image
 * is sized to half the display width at a 0.75 height ratio. Every bind then fills the date text,
 * the bitmap or a placeholder, the padding for its position, and an uploaded marker. Sizing runs
 * only when convertView is null, so recycled cells keep the sizes from their first creation.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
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

import app.model.WorkPicture;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class WorkPictureAdapter extends ArrayAdapter<WorkPicture> {
	private LayoutInflater inflater;
	private Context context;

	public WorkPictureAdapter(Context context, int resourceId, List<WorkPicture> workPictures) {
		super(context, resourceId, workPictures);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.workpicturelist_date_item, null);
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			Point size = new Point();
			disp.getSize(size);
			final double IMAGE_ASPECT_RATIO = 0.75d;
			// For example, a 1080 px wide display gives cellWidth 540 and cellHeight 405 (540 ×
			// 0.75); the text below the image gets the same width.
			int cellWidth = (int)((size.x / 2d));
			int cellHeight = (int)(((size.x / 2d) * IMAGE_ASPECT_RATIO));
			ImageView ivPict = (ImageView)convertView.findViewById(R.id.ivPict);
			if (ivPict != null) {
				ivPict.getLayoutParams().width = cellWidth;
				ivPict.getLayoutParams().height = cellHeight;
			}
			TextView tvDate = (TextView)convertView.findViewById(R.id.tvDate);
			if (tvDate != null) {
				tvDate.getLayoutParams().width = cellWidth;
			}
		}
		WorkPicture wp = this.getItem(position);
		Log.v("WorkPictureAdapter", "getView() wp.taken :" + wp.takenAt);
		TextView tv = (TextView)convertView.findViewById(R.id.tvDate);
		// The "T" between date and time in takenAt becomes a space; a value without "T" is shown
		// unchanged.
		tv.setText(wp.takenAt.replace("T", " "));
		ImageView iv = (ImageView)convertView.findViewById(R.id.ivPict);
		if (wp.image != null) {
			iv.setImageBitmap(wp.image);
		} else {
			iv.setImageResource(R.drawable.no_image);
		}
		// WorkPictureFrameLayoutのpaddingを条件分岐で変える
		float scale = parent.getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 16 dp is (int)(32.5) = 32 px, 12 dp
		// is 24 px and 4 dp is 8 px.
		int padding1 = (int)(16 * scale + 0.5f);
		int padding2 = (int)(12 * scale + 0.5f);
		int paddingUDRL = (int)(4 * scale + 0.5f);
		FrameLayout fl = (FrameLayout)convertView.findViewById(R.id.flWorkPict);
		// Position is never negative, so % 2 is 0 or 1 and one branch always runs. Padding is
		// reset on each bind because a recycled view may arrive from a cell of the other parity.
		if ((position % 2) == 0) {
			// paddingLeftを16dp,その他は4dpにする
			fl.setPadding(padding1, paddingUDRL, paddingUDRL, paddingUDRL);
		} else if ((position % 2) == 1) {
			// paddingLeftとpaddingRightを12dp,その他は4dpにする
			fl.setPadding(padding2, paddingUDRL, padding2, paddingUDRL);
		}
		ImageView ivSelectedPic = (ImageView)convertView.findViewById(R.id.ivSelectedPic);
		// Both states are set explicitly so a recycled view cannot keep a marker from another
		// item; INVISIBLE keeps the marker's space in the layout.
		if (wp.uploaded) {
			ivSelectedPic.setVisibility(View.VISIBLE);
		} else {
			ivSelectedPic.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
