// Host stand-in (not app code): Robolectric has no media decoder, so this shadow answers android.media.MediaMetadataRetriever
// with Debian's ffprobe/ffmpeg (see com.admob.ads.FFprobe). Tests and the start tool register it with @Config(shadows = ...).
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.admob.ads.FFprobe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverFfmpeg {
    private String path;
    private Map<String, String> probe = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) {
        Map<String, String> result = FFprobe.probe(path);
        if (result.isEmpty()) throw new IllegalArgumentException("setDataSource failed: " + path);
        this.path = path;
        this.probe = result;
    }

    /** METADATA_KEY_DURATION (ms), METADATA_KEY_VIDEO_WIDTH / _HEIGHT (null without video); other keys null. */
    @Implementation
    protected String extractMetadata(int keyCode) {
        Map<String, String> video = FFprobe.firstStream(probe, "video");
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return probe.isEmpty() ? null : String.valueOf(FFprobe.durationMs(probe));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : video.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : video.get("height");
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /** The frame at timeUs (a negative time means any frame: the first); null for a file without video. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (path == null || FFprobe.firstStream(probe, "video") == null) return null;
        byte[] png = FFprobe.framePng(path, timeUs, FFprobe.durationMs(probe));
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    protected void release() {
        path = null;
        probe = new HashMap<>();
    }
}
