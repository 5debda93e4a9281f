package listener;

import android.view.View;

/**
 * 入力の確定やデータ変更を通知するリスナー。
 */
public interface ConfirmListener {
    /**
     * 確定・変更時に呼び出される。
     * @param v 変更のあったビュー
     */
    void onConfirm(View v);
}
