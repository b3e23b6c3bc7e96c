// Stand-in for the media format of the native media player library (ijkplayer's IjkMediaFormat), which is not served.
// Turns a stream's ffprobe fields into the display strings the player's info dialog shows.
package lib.player.media.api.base.misc;

import java.util.Locale;
import java.util.Map;

public class TrackFormat {
    static final String NA = "N/A";

    private final Map<String, String> format;

    public TrackFormat(Map<String, String> format) {
        this.format = format;
    }

    public String getString(String key) {
        if (format == null) return NA;
        switch (key) {
            case "codec-long-name-ui": {
                String name = format.get("codec_long_name");
                if (name == null) name = format.get("codec_name");
                return name == null ? NA : name;
            }
            case "resolution-ui": {
                int w = toInt(format.get("width")), h = toInt(format.get("height"));
                return w <= 0 || h <= 0 ? NA : String.format(Locale.US, "%d x %d", w, h);
            }
            case "frame-rate-ui": {
                double fps = fraction(format.get("avg_frame_rate"));
                return fps <= 0 ? NA : String.format(Locale.US, "%.2f", fps);
            }
            case "sample-rate-ui": {
                int rate = toInt(format.get("sample_rate"));
                return rate <= 0 ? NA : String.format(Locale.US, "%d Hz", rate);
            }
            case "channel-ui": {
                String layout = format.get("channel_layout");
                if (layout != null) return layout;
                int channels = toInt(format.get("channels"));
                return channels <= 0 ? NA : String.format(Locale.US, "%d channels", channels);
            }
            case "bit-rate-ui": {
                long rate = toInt(format.get("bit_rate"));
                if (rate <= 0) return NA;
                if (rate < 1000) return String.format(Locale.US, "%d bit/s", rate);
                if (rate < 1000000) return String.format(Locale.US, "%d kb/s", rate / 1000);
                return String.format(Locale.US, "%d mb/s", rate / 1000000);
            }
            default:
                String value = format.get(key);
                return value == null ? NA : value;
        }
    }

    static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "25/1" -> 25.0; "0/0" or missing -> 0. */
    static double fraction(String s) {
        if (s == null) return 0;
        String[] parts = s.split("/");
        try {
            double num = Double.parseDouble(parts[0]);
            double den = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
            return den == 0 ? 0 : num / den;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
