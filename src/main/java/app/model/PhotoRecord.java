/*
 * Mutable record of a photo entry: sequence number, title and done flag.
 */
package app.model;

public class PhotoRecord {
    public int sequence;
    public String title;
    public boolean done;
}
