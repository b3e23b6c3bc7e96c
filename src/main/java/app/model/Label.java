/*
 * Wraps one public string that is set at construction and can be reassigned later.
 */
package app.model;

public class Label {
    public String label;
    public Label(final String label) {
        this.label = label;
    }
}
