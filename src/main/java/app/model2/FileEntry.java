/*
 * Immutable holder for duration, width and height strings; widthPrefix gives, for example,
 * "1920x", or an empty string when width is null.
 */
package app.model2;

public class FileEntry {

    public final String duration;
    public final String width;
    public final String height;

    public FileEntry(String duration, String width, String height) {
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public String widthPrefix() {
        return (width != null) ? (width + "x") : "";
    }
}
