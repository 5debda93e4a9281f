/*
 * Fills each row of a list of Work records for the delete screen. A row shows the dispatch time
 * cut to minutes, the work class label from the AppSession singleton, and the car number and first
 * type name found by removerId through CarLookup. Rows whose checked flag is set also get a red
 * mark. Rows are recycled, so every field is rewritten on each call, and the mark is cleared when
 * not checked.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.CarLookup;
import app.model.RemoverInfo;
import app.model.Work;
import app.session.AppSession;
import app.util.SrsUtil;

import java.util.List;

import jp.or.lorvonia.gifu.snowremovesupport.R;

/**
 * 作業一覧のデータを表示するアダプタ
 */
public class DeleteWorkListAdapter extends ArrayAdapter<Work> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Log tag passed to SrsUtil.logException when the car lookup fails.
     */
    private String tag = "WorkListAdapter";

    /**
     * コンストラクタ
     * @param context アプリケーションのコンテキスト
     * @param resource 作業一覧行のレイアウトID
     * @param objects 作業情報のリスト
     */
    public DeleteWorkListAdapter(Context context, int resource, List<Work> objects) {
        super(context, resource, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * 作業一覧行の表示
     * @param position リストアイテムの行位置
     * @param convertView 一覧に表示するビュー
     * @param parent 親ビュー
     * @return ビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a missing one is inflated, and it is not
        // attached to the parent here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.delete_worklist_item, null);
        }

        Work item = getItem(position);

        // 実施日を表示
        TextView tvActionDate = (TextView) convertView.findViewById(R.id.tvActionDate);
        // Turns "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm". dispatched must be non-null and at
        // least 16 characters long, or this throws.
        tvActionDate.setText(item.dispatched.replace("T", " ").substring(0, 16));
        // 作業種別を表示
        AppSession manager = AppSession.getInstance();
        String str = manager.getLabel(item.workClassCode);  //作業種別のラベルを取得
        TextView tvWorkClass = (TextView) convertView.findViewById(R.id.tvWorkClass);
        tvWorkClass.setText(str); // 作業種別名を表示
        // 車両情報を取得して表示
        RemoverInfo remover = new RemoverInfo();
        // CarLookup is opened and closed again for each row drawn. If it throws, the error is
        // logged and the blank RemoverInfo made above is shown instead.
        try (CarLookup carLookup = new CarLookup()) {
            remover = carLookup.findRemover(item.removerId);
        } catch (Exception e) {
            SrsUtil.logException(tag, e);
        }
        TextView tvCarId = (TextView) convertView.findViewById(R.id.tvCarId);
        tvCarId.setText(remover.carNumber); // 車両番号を表示
        TextView tvCarType = (TextView) convertView.findViewById(R.id.tvCarType);
        tvCarType.setText(remover.typeName1);  // 車両タイプを表示

        ImageView check = (ImageView) convertView.findViewById(R.id.ivCheck);
        // The image is also cleared in the unchecked case, or a recycled row could keep the mark
        // of the row it showed before.
        if (item.checked) {
            check.setImageResource(R.drawable.icon_select_red);
        } else {
            check.setImageBitmap(null);
        }

        return convertView;
    }
}
