// Stand-in for the track info of the native media player library (ijkplayer's IjkTrackInfo), which is not served.
// A track is one stream of the file as ffprobe describes it.
package lib.player.media.api.base.misc;

import java.util.Map;

import lib.player.media.api.base.core.TrackInfo;

public class MediaTrack implements TrackInfo {
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_TIMEDTEXT = 3;
    public static final int TYPE_METADATA = 5;

    /** 1 video, 2 audio, 3 timed text, 5 metadata, 0 unknown. */
    public int type;
    /** The stream's ffprobe fields (codec_name, width, sample_rate, tags.language, ...). */
    public Map<String, String> format;

    public MediaTrack(int type, Map<String, String> format) {
        this.type = type;
        this.format = format;
    }

    public String getLanguage() {
        String language = format.get("tags.language");
        return language == null ? "" : language;
    }

    /** One-line description, e.g. "AUDIO, aac, 44100 Hz". */
    public String getInfoInline() {
        TrackFormat f = new TrackFormat(format);
        String codec = format.containsKey("codec_name") ? format.get("codec_name") : TrackFormat.NA;
        switch (type) {
            case TYPE_VIDEO:
                return "VIDEO, " + codec + ", " + f.getString("resolution-ui");
            case TYPE_AUDIO:
                return "AUDIO, " + codec + ", " + f.getString("sample-rate-ui");
            case TYPE_METADATA:
                return "METADATA";
            default:
                return "UNKNOWN";
        }
    }
}
