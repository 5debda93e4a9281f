/*
 * Mutable record of one picture: id, coordinates, capture time string, bitmap and upload flag.
 */
package app.model;

import android.graphics.Bitmap;

public class WorkPicture {
    public int pictureId;
    public double latitude;
    public double longitude;
    public String takenAt;
    public Bitmap image;
    public boolean uploaded;
}
