/*
 * Shows each PhotoRecord as a row with its title and a select mark when its done flag is set. An
 * old view handed back by the list is reused, so both fields are rewritten on every call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.PhotoRecord;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;

/**
 * 写真画像除雪状況
 */
public class InputLevelAdapter extends ArrayAdapter<PhotoRecord>  {
    private LayoutInflater inflater;
    private Context context;

    public InputLevelAdapter(Context context, int resource, List<PhotoRecord> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.input_level_item, null);
        }

        PhotoRecord item = getItem(position);

        ImageView check = (ImageView) convertView.findViewById(R.id.ivLevelSelect);
        // Clearing the image when the record is not done keeps a recycled row from showing a mark
        // left by another record.
        if (item.done) {
            check.setImageResource(R.drawable.icon_select);
        } else {
            check.setImageBitmap(null);
        }
        TextView tvLevelText = (TextView) convertView.findViewById(R.id.tvLevelText);
        tvLevelText.setText(item.title);

        return convertView;
    }
}
