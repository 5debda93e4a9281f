/*
 * Adapts LabelCode items to a Spinner using the platform's simple layouts. Each item's label is
 * shown both in the closed spinner and in its drop-down list.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.LabelCode;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<LabelCode> {
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param arrayList スピナーに表示するアイテムのリスト
     */
    public SpinnerAdapter(Context context, ArrayList<LabelCode> arrayList) {
        super(context, android.R.layout.simple_spinner_item, arrayList);
        // spinner item用のレイアウトを設定
        setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    }
    //スピナーのビューを生成する
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The platform adapter builds or recycles the TextView and fills it from the item's
        // toString; the label then replaces that text.
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        LabelCode item = getItem(position);

        textView.setText(item.label);
        return textView;
    }
    //スピナーの選択値表示を生成する
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Same override for the closed spinner, so the selected item also shows its label rather
        // than the default text.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        LabelCode item = getItem(position);

        textView.setText(item.label);
        return textView;
    }
}
