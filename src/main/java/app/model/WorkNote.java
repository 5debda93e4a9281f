/*
 * Mutable record of a user's id, name and count, plus URL, note and mode.
 */
package app.model;

public class WorkNote {
    public String userId;
    public int count;
    public String userName;
    public String url;
    public String note;
    public int mode;
}
