/*
 * Builds the rows of a search-condition list from WorkDetail items. Each row shows the item's name
 * as a title and a value area whose layout depends on filterItem. Date and worker conditions use
 * the text layout. A remover condition switches to a panel holding the car number and type names.
 * A condition whose value is missing keeps the address text and a placeholder hint.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.WorkDetail;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class SearchConditionAdapter extends ArrayAdapter<WorkDetail> {
    private LayoutInflater inflater;
    private Context context;

    public SearchConditionAdapter(Context context, int resource, List<WorkDetail> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_condition_item, null);
        }

        WorkDetail item = getItem(position);

        // The title is the item's name in every case, including those that return early.
        TextView conditionTitle = (TextView) convertView.findViewById(R.id.tvSearchConditionTitle);
        conditionTitle.setText(item.name);

        TextView conditionText = (TextView) convertView.findViewById(R.id.tvSearchCondition);

        String str = item.address;

        // A null address becomes an empty string so the hint can show; this text is what every
        // early return below leaves in place.
        if (str == null) {str = "";}
        conditionText.setText(str);
        // The hint is seen only while the text is empty, as when the address was null and the
        // chosen case sets nothing else.
        conditionText.setHint(R.string.search_not_input);

        LinearLayout llConditionDate = (LinearLayout)convertView.findViewById(R.id.ll_condition_date);
        LinearLayout llConditionRemover = (LinearLayout)convertView.findViewById(R.id.ll_condition_remover);


        // These three views are filled only in the REMOVER case; in the other cases their panel is
        // hidden, so old values from a reused row stay out of sight.
        TextView text_search_remover_car_number = (TextView) convertView.findViewById(R.id.text_search_remover_car_number);
        TextView text_search_remover_type_name1 = (TextView) convertView.findViewById(R.id.text_search_remover_type_name1);
        TextView text_search_remover_type_name2 = (TextView) convertView.findViewById(R.id.text_search_remover_type_name2);

        // Each case sets both layout visibilities because views are recycled. filterItem must be
        // non-null, since a switch on a null enum throws.
        switch (item.filterItem) {
            case DATE_FROM:
                llConditionDate.setVisibility(View.VISIBLE);
                llConditionRemover.setVisibility(View.GONE);

                str = item.dateFrom;
                // If dateFrom is null, the address text set above stays.
                if (str == null) {return convertView;}
                conditionText.setText(str);
                break;
            case DATE_TO:
                llConditionDate.setVisibility(View.VISIBLE);
                llConditionRemover.setVisibility(View.GONE);

                str = item.dateTo;
                // If dateTo is null, the address text set above stays.
                if (str == null) {return convertView;}
                conditionText.setText(str);
                break;
            case REMOVER:
                // Without a remover, the row falls back to the date layout showing the address
                // text.
                if (item.remover == null) {
                    llConditionDate.setVisibility(View.VISIBLE);
                    llConditionRemover.setVisibility(View.GONE);

                    return convertView;
                }
                llConditionDate.setVisibility(View.GONE);
                llConditionRemover.setVisibility(View.VISIBLE);

                // Each remover field goes into its own view, so a null type name leaves only that
                // view empty.
                text_search_remover_car_number.setText(item.remover.carNumber);
                text_search_remover_type_name1.setText(item.remover.typeName1);
                text_search_remover_type_name2.setText(item.remover.typeName2);

                break;
            case WORKER:
                llConditionDate.setVisibility(View.VISIBLE);
                llConditionRemover.setVisibility(View.GONE);

                // Without a worker, the address text and hint stay as they are.
                if (item.worker == null) {
                    conditionText.setHint(R.string.search_not_input);
                    return convertView;
                }
                // The worker's value replaces the address text in the same text view the date
                // cases use.
                conditionText.setText(item.worker.value);
                break;

        }
        return convertView;
    }
}
