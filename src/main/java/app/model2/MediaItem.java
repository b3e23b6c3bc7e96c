/*
 * Holds one media file's record for Gson, whose SerializedName keys give short JSON names for its
 * path, count, new flag, video id and file size.
 */
package app.model2;

import java.io.File;

import com.google.gson.annotations.SerializedName;

public class MediaItem {

    @SerializedName("pth")
    public final String path;

    @SerializedName("cnt")
    public int count;

    @SerializedName("nw")
    public boolean isNew;

    @SerializedName("nvid")
    public long videoId;

    @SerializedName("fsze")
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
            // Removes every dot from the last path segment, so "/sdcard/clip.v2.mp4" gives
            // "clipv2mp4"; any exception is printed and an empty string is returned.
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
