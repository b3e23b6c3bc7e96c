// Stand-in for the probing part of the native ffmpeg library the app bundled (FFmpegMediaMetadataRetriever / ijkplayer
// meta), which is not served: asks Debian's /usr/bin/ffprobe and /usr/bin/ffmpeg instead. Plain Java.
package com.admob.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FFprobe {
    public static final String FFPROBE = "/usr/bin/ffprobe";
    public static final String FFMPEG = "/usr/bin/ffmpeg";

    private FFprobe() {
    }

    /** ffprobe's "flat" output as a map ("format.duration" -> "3.000000", "streams.stream.0.width" -> "320"); empty on failure. */
    public static Map<String, String> probe(String path) {
        if (path == null) return new HashMap<>();
        byte[] out = run(Arrays.asList(FFPROBE, "-v", "error", "-of", "flat", "-show_format", "-show_streams", path));
        return parseFlat(new String(out, StandardCharsets.UTF_8));
    }

    static Map<String, String> parseFlat(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String value = line.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            map.put(line.substring(0, eq).trim(), value);
        }
        return map;
    }

    /** The streams in file order; each map has the stream's keys without the "streams.stream.N." prefix. */
    public static List<Map<String, String>> streams(Map<String, String> probe) {
        List<Map<String, String>> streams = new ArrayList<>();
        for (int i = 0; ; i++) {
            String prefix = "streams.stream." + i + ".";
            Map<String, String> stream = new HashMap<>();
            for (Map.Entry<String, String> e : probe.entrySet()) {
                if (e.getKey().startsWith(prefix)) stream.put(e.getKey().substring(prefix.length()), e.getValue());
            }
            if (stream.isEmpty()) return streams;
            streams.add(stream);
        }
    }

    /** The first stream whose codec_type is the given one ("video", "audio"), or null. */
    public static Map<String, String> firstStream(Map<String, String> probe, String codecType) {
        for (Map<String, String> stream : streams(probe)) {
            if (codecType.equals(stream.get("codec_type"))) return stream;
        }
        return null;
    }

    /** The container's duration in ms (the longest stream's when the container gives none); 0 when unknown. */
    public static long durationMs(Map<String, String> probe) {
        double seconds = toDouble(probe.get("format.duration"));
        if (seconds <= 0) {
            for (Map<String, String> stream : streams(probe)) seconds = Math.max(seconds, toDouble(stream.get("duration")));
        }
        return Math.round(seconds * 1000);
    }

    /** Clockwise rotation in degrees (0, 90, 180, 270) of a video stream, as Android reports it. */
    public static int rotation(Map<String, String> stream) {
        if (stream == null) return 0;
        String tag = stream.get("tags.rotate");
        double degrees;
        if (tag != null) {
            degrees = toDouble(tag);
        } else {
            // ffprobe prints the display matrix angle counter-clockwise
            String ccw = stream.get("side_data_list.side_data.0.rotation");
            degrees = ccw == null ? 0 : -toDouble(ccw);
        }
        int r = (int) Math.round(degrees) % 360;
        return r < 0 ? r + 360 : r;
    }

    /** One frame at timeUs (clamped into the file's duration) as PNG bytes, or null. */
    public static byte[] framePng(String path, long timeUs, long durationMs) {
        long us = Math.max(0, timeUs);
        if (durationMs > 0) us = Math.min(us, Math.max(0, durationMs * 1000 - 100000));
        String seconds = String.format(Locale.US, "%.3f", us / 1000000.0);
        byte[] png = run(Arrays.asList(FFMPEG, "-nostdin", "-v", "error", "-ss", seconds, "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-"));
        return png.length == 0 ? null : png;
    }

    static double toDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Runs a command and returns its stdout (stderr is discarded); empty on failure. */
    static byte[] run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            return process.waitFor() == 0 ? out.toByteArray() : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        }
    }
}
