/*
 * Plain mutable pair of an integer key and a string value.
 */
package app.model;

public class KeyValue {
    public int key;
    public String value;
}
