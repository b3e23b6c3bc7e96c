// Stand-in for the bundled FFmpegMediaMetadataRetriever (not served): reads the file's facts with Debian's ffprobe
// and grabs frames with ffmpeg (see FFprobe).
package com.admob.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FFmpegMeta {
    private String path;
    private Map<String, String> probe = new HashMap<>();

    public FFmpegMeta() {
    }

    public void setDataSource(String path) {
        Map<String, String> result = FFprobe.probe(path);
        if (result.isEmpty()) throw new IllegalArgumentException("setDataSource failed: " + path);
        this.path = path;
        this.probe = result;
    }

    /**
     * duration (ms), video_width, video_height, rotate (clockwise degrees), framerate ("25", "29.97"),
     * bitrate (bit/s), filesize (bytes). Width, height, rotate and framerate are "0" for a file without video.
     */
    public String extractMeta(String key) {
        Map<String, String> video = FFprobe.firstStream(probe, "video");
        switch (key) {
            case "duration":
                return String.valueOf(FFprobe.durationMs(probe));
            case "video_width":
                return video == null ? "0" : video.get("width");
            case "video_height":
                return video == null ? "0" : video.get("height");
            case "rotate":
                return String.valueOf(FFprobe.rotation(video));
            case "framerate":
                return video == null ? "0" : frameRate(video.get("avg_frame_rate"));
            case "bitrate":
                return probe.get("format.bit_rate");
            case "filesize":
                return probe.get("format.size");
            default:
                return null;
        }
    }

    /** "25/1" -> "25", "30000/1001" -> "29.97". */
    static String frameRate(String fraction) {
        String[] parts = fraction == null ? new String[]{"0"} : fraction.split("/");
        double fps = FFprobe.toDouble(parts[0]);
        double den = parts.length > 1 ? FFprobe.toDouble(parts[1]) : 1;
        fps = den == 0 ? 0 : fps / den;
        return fps == Math.rint(fps) ? String.valueOf((long) fps) : String.format(Locale.US, "%.2f", fps);
    }

    public Bitmap getPicAtTime(long timeUs) {
        if (path == null) return null;
        byte[] png = FFprobe.framePng(path, timeUs, FFprobe.durationMs(probe));
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public void release() {
        path = null;
        probe = new HashMap<>();
    }
}
