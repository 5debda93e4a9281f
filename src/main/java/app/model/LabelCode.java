/*
 * Holds an integer code with its label; the constructor sets both public fields.
 */
package app.model;

public class LabelCode {
    public int code;
    public String label;

    public LabelCode(int code_, String label_) {
        code = code_;
        label = label_;
    }
}
