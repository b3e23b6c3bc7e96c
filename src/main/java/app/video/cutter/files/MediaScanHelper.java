package app.video.cutter.files;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * Keeps the media store in step with deleted, renamed and moved files.
 */
public class MediaScanHelper {
    public static final MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    };

    /** Drops the media-store rows of the paths that no longer exist. */
    public static void updateMediaStore(Context context, List<String> paths) {
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : paths) {
            if (new File(path).exists()) {
                continue;
            }
            try {
                context.getContentResolver().delete(files, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Adds the path of every file under dir (or dir itself when it is a file). */
    public static void collectPaths(List<String> out, File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            out.add(dir.getAbsolutePath());
            return;
        }
        for (File child : children) {
            collectPaths(out, child);
        }
    }
}
