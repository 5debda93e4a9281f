/*
 * Holds one locally stored work with codes only and no display labels. Every field is public and
 * defaults to 0, null or false until filled.
 */
package app.model;

/**
 * One row of the management DB's works table, one field per column; checked marks the row for
 * deleteWorks on the delete screen.
 */
public class Work {
    public int id;
    public String userId;
    public int workerId;
    public int workClassCode;
    public String removerId;
    public String dispatched;
    public String returned;
    public int snowQualityCode;
    public double snowDepth;
    public int weatherCode;
    public boolean checked;
}
