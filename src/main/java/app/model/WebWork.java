/*
 * A sent work as read from the server, with labels and names alongside the codes, plus its photo
 * entries. clone() gives a copy whose picture list and entries can be edited without touching the
 * original. countSentPictures reads the entries' upload state. WorkManageActivity.parseWorkList
 * fills every field except workerId.
 */
package app.model;

import java.util.ArrayList;

public class WebWork  implements Cloneable {
    public int workerId;
    public int workClassCode;
    public int weatherCode;
    public int snowQualityCode;
    public String returned;
    public String id;
    public String workClassLabel;
    public String dispatched;
    public String workerName;
    public String removerId;
    public String carNumber;
    public double snowDepth;
    public String typeName;
    /**
     * Starts empty, never null, so callers can iterate and add without checks.
     */
    public ArrayList<WorkPictureEntry> pictures = new ArrayList<>();


    @Override
    public WebWork clone() throws CloneNotSupportedException {
        // super.clone copies every field shallowly. Without the next line, the copy would share
        // this pictures list.
        WebWork clone = (WebWork)super.clone();
        clone.pictures = new ArrayList<>();

        // 配下のリストを深い複製するため、個々の要素を複製、再生成したリストに保持する
        for (WorkPictureEntry entry : pictures) {
            // Relies on WorkPictureEntry.clone, so each copied entry's state can change
            // independently of the original.
            clone.pictures.add(entry.clone());
        }
        return clone;
    }

    /**
     * Counts only entries whose state equals SENT's code (0); entries in DELETING or ADDING are
     * not counted.
     */
    public int countSentPictures() {
        int count = 0;
        for(WorkPictureEntry entry : pictures) {
            // state is an int, so it is compared with the enum's code rather than the enum itself.
            if (entry.state == WorkPictureEntry.UploadState.SENT.getCode()) {
                count++;
            }
        }
        return count;
    }
}
