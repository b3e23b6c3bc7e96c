package app.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Lower-case file extensions (with the dot) of the videos the lists show. */
public class FileExtensions {
    public static final Set<String> supportedExtensions = new HashSet<>(Arrays.asList(
            ".3g2", ".3gp", ".3gp2", ".3gpp", ".asf", ".avi", ".divx", ".f4v", ".flv", ".m1v", ".m2t", ".m2ts",
            ".m2v", ".m4v", ".mkv", ".mov", ".mp2v", ".mp4", ".mp4v", ".mpe", ".mpeg", ".mpeg1", ".mpeg2",
            ".mpeg4", ".mpg", ".mpv2", ".mts", ".mxf", ".ogm", ".ogv", ".ts", ".vob", ".webm", ".wm", ".wmv"));

    /** Extensions that are never listed (none at present). */
    public static final Set<String> excludedExtensions = new HashSet<>();
}
