/*
 * Holds one work photo's state code, id, URL, capture time and thumbnail, with a copy method and
 * an enum mapping upload states to integer codes.
 */
package app.model;

import android.graphics.Bitmap;

public class WorkPictureEntry implements Cloneable {
    public int state;
    public String photoId;
    public String url;
    public String taken;
    public Bitmap thumbnail;


    /**
     * super.clone copies fields shallowly, so the copy shares the same thumbnail Bitmap object.
     */
    public WorkPictureEntry clone() throws CloneNotSupportedException {
        return (WorkPictureEntry) super.clone();
    }


    public enum UploadState {
        SENT(0),        // 送信済み
        DELETING(1),    // 削除処理
        ADDING(2);      // 追加処理

        /**
         * getCode returns this value: 0 for SENT, 1 for DELETING, 2 for ADDING.
         */
        private final int code;

        UploadState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
