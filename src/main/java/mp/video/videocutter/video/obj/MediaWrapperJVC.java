package mp.video.videocutter.video.obj;

import android.net.Uri;

import java.io.File;

/**
 * One video file in a list: path, shown title, file Uri (also the thumbnail cache key), size and date.
 */
public class MediaWrapperJVC {
    public String path;
    public String title;
    public Uri uri;
    private final long size;
    private final long lastModified;

    public MediaWrapperJVC(String path) {
        File file = new File(path);
        this.path = path;
        this.title = file.getName();
        this.uri = Uri.fromFile(file);
        // File.length and lastModified give 0 for a missing file. Both are read once here and
        // never refreshed.
        this.size = file.length();
        this.lastModified = file.lastModified();
    }

    public Long getSize() {
        return size;
    }

    /** The file's last-modified time (ms); the lists compare it with a "new" threshold. */
    public Long getLastModified() {
        return lastModified;
    }
}
