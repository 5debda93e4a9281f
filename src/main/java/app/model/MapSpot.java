/*
 * Mutable record of a map location with coordinates, distance, description, optional bitmap and
 * status flags; toString builds a one-line text summary.
 */
package app.model;

import android.graphics.Bitmap;

public class MapSpot {
    public String  spotId;
    public String  spotName;
    public double latitude;
    public double longitude;
    public double distance = 0;
    public String description;
    public Bitmap  image;
    public boolean visited = false;
    public int rank = 0;
    public boolean flagged = false;
    public boolean enabled = false;

    public String toString() {
        String ss = "id: " + spotId + " name: " + spotName + " lat: " + latitude + " lon: " + longitude + " description: " + description;
        // Only the bitmap's width and height go into the text, and "image: none" when no bitmap is
        // set.
        if ( image != null ) {
            ss += " image: " + image.getWidth() + " x " + image.getHeight();
        } else {
            ss += (" image: none");
        }
        return ss;
    }
}
