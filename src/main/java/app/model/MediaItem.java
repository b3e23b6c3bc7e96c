package app.model;

public class MediaItem {
    public long timestamp;
    public String path;
    public String folder;
    public String name;
    public String displayName = "";
    public long startOffset = -1;
    public Long startMs , endMs ;


    public MediaItem(long timestamp, String name, String folder, String path, Long startMs, Long endMs) {
        this.timestamp = timestamp;
        this.path = path;
        this.folder = folder;
        this.name = name;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
