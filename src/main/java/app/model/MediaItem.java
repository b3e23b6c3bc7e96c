/*
 * Mutable holder for one media entry's id, path, artist, name, duration and size. The constructor
 * leaves album empty and albumId at -1.
 */
package app.model;

public class MediaItem {
    public long id;
    public String path;
    public String artist;
    public String name;
    public String album = "";
    public long albumId = -1;
    public Long duration , sizeKb ;


    public MediaItem(long id, String name, String artist, String path, Long duration, Long sizeKb) {
        this.id = id;
        this.path = path;
        this.artist = artist;
        this.name = name;
        this.duration = duration;
        this.sizeKb = sizeKb;
    }
}
