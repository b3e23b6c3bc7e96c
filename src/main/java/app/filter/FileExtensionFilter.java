/*
 * Accepts files for a listing: hidden entries are dropped unless showHidden is set, directories
 * always pass, and other files pass only if their lowercased extension is in the supported set and
 * not in the excluded set.
 */
package app.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class FileExtensionFilter implements FileFilter {

    public final boolean showHidden;

    public FileExtensionFilter(String mimeType, boolean show) {
        showHidden = show;
    }

    @Override
    public boolean accept(File file) {
        // The hidden check runs before the directory check, so hidden directories are dropped too.
        if (!showHidden && file.isHidden())
            return false;
        if (file.isDirectory())
            return true;
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        int lastDotIndex = name.lastIndexOf(".");
        if (lastDotIndex == -1)
            return false;
        // The extension keeps its leading dot, so "Clip.MP4" yields ".mp4".
        String ext = name.substring(lastDotIndex);
        if (ext == null)
            return false;

        if (!FileExtensions.excludedExtensions.contains(ext) && FileExtensions.supportedExtensions.contains(ext))
            return true;

        return false;
    }
}
