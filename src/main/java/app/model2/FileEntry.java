package app.model2;

public class FileEntry {

    public final String name;
    public final String folder;
    public final String extension;

    public FileEntry(String path, String folder, String extension) {
        this.name = path;
        this.folder = folder;
        this.extension = extension;
    }

    public String buildPath() {
        return (folder != null) ? (folder + "x") : "";
    }
}
