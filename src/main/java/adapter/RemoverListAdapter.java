/*
 * Renders each RemoverInfo as a list row showing a select mark when its selected flag is set, plus
 * its car number, both type names and its class name. A view passed back by the list is reused
 * instead of inflating a new one, which is why every field, the mark included, is set on each
 * call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.RemoverInfo;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class RemoverListAdapter extends ArrayAdapter<RemoverInfo> {
    private LayoutInflater inflater;
    private Context context;

    public RemoverListAdapter(Context context, int resource, List<RemoverInfo> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list has no old row to give back; the layout is not attached to
        // parent here.
        if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_remover, null);
        }

        RemoverInfo item = getItem(position);

        ImageView check = (ImageView) convertView.findViewById(R.id.image_check);
        // The else branch removes the image so a reused row that was selected before does not stay
        // marked.
        if (item.selected) {
            check.setImageResource(R.drawable.icon_select);
        } else {
            check.setImageBitmap(null);
        }

        TextView text_car_number = (TextView) convertView.findViewById(R.id.text_car_number);
        text_car_number.setText(item.carNumber);

        TextView text_type_name1 = (TextView) convertView.findViewById(R.id.text_type_name1);
        text_type_name1.setText(item.typeName1);

        TextView text_type_name2 = (TextView) convertView.findViewById(R.id.text_type_name2);
        text_type_name2.setText(item.typeName2);

        TextView text_class_name = (TextView) convertView.findViewById(R.id.text_class_name);
        text_class_name.setText(item.className);

        return convertView;
    }
}
