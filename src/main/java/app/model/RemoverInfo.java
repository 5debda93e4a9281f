/*
 * Filled by CarLookup.toRemover, which turns NULL columns into "" and leaves selected false until
 * a list screen changes it.
 */
package app.model;

/**
 * A snow-removal machine of the master DB's removers table; selected marks the checked list row.
 */
public class RemoverInfo {
    public String id;
    public String carNumber;
    public String typeName1;
    public String typeName2;
    public String className;
    public boolean selected;
}
