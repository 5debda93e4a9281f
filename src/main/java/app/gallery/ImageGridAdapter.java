/*
 * Binds one image path to each grid cell. onCreateViewHolder fixes every cell's image view to a
 * square a third of the screen width. onBindViewHolder decodes a bitmap scaled to that size and
 * shows the matching date. Both lists are held by reference, so a change to them shows only after
 * the adapter is notified.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.util.SrsUtil;
import jp.or.lorvonia.gifu.snowremovesupport.R;

/**
 * 写真選択画面のグリッド: 画像ファイルのパスごとに、画面幅 1/3 の正方形の縮小画像とその日時を表示します。
 * paths と dates は同じ位置どうしが対になります。
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<String> paths;
    private final ArrayList<String> dates;
    private final int cellSize;

    public ImageGridAdapter(Context context, ArrayList<String> paths, ArrayList<String> dates) {
        this.context = context;
        this.paths = paths;
        this.dates = dates;
        // Integer division, fixed at construction. For example, a 1080-pixel-wide display gives
        // 360-pixel cells.
        this.cellSize = context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ivGaleryImage);
            date = view.findViewById(R.id.tvGaleryDate);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.galery_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Set here, once per new holder, so every recycled cell keeps the same square size
        // whatever the layout file says.
        holder.image.getLayoutParams().width = cellSize;
        holder.image.getLayoutParams().height = cellSize;
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 縮小して読み込む(読めない画像は no_image を表示)
        Bitmap bitmap = null;
        try {
            // Decodes from the file on every bind, with no cache, so scrolling back to a cell
            // reads and scales the file again.
            bitmap = SrsUtil.loadSampledBitmap(context, Uri.fromFile(new File(paths.get(position))), cellSize, cellSize);
        } catch (IOException e) {
            SrsUtil.logException("ImageGridAdapter", e);
        }
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            // Setting the placeholder explicitly also clears a bitmap left in a recycled holder
            // from an earlier position.
            holder.image.setImageResource(R.drawable.no_image);
        }
        // dates must have at least as many entries as paths, or this throws
        // IndexOutOfBoundsException.
        holder.date.setText(dates.get(position));
    }

    @Override
    public int getItemCount() {
        // The count comes from paths alone.
        return paths.size();
    }
}
