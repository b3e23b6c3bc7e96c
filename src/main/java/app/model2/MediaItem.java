package app.model2;

import java.io.File;

import a.e.e.z.b_2;

public class MediaItem {

    @b_2("pth")
    public final String path;

    @b_2("cnt")
    public int count;

    @b_2("nw")
    public boolean isNew;

    @b_2("nvid")
    public long videoId;

    @b_2("fsze")
    public long fileSize;

    public MediaItem(String path, int count, boolean isNew, long videoId, long fileSize) {
        this.path = path;
        this.count = count;
        this.isNew = isNew;
        this.videoId = videoId;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        try {
            File file = new File(this.path);
            return file.getName().replace(".", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public Long getVideoId() {
        return videoId;
    }
}
