/*
 * Static helpers for the video screens. The openXxx methods start an editor activity with the
 * video path and an operation code. The scan methods walk folders with an explicit stack and
 * return newest-first wrappers or name-sorted paths. The class also resolves Uris to paths, shows
 * a file-info dialog and shares files. Any launch through a Context that is not an Activity gets
 * FLAG_ACTIVITY_NEW_TASK added in start().
 */
package app.video.media.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import app.filter.FileExtensionFilter;
import app.media.scan.AudioFileScanner;
import mp.video.videocutter.MyApplication;
import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoCompressJVC;
import mp.video.videocutter.video.activity.ActivityVideoCropJVC;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;
import mp.video.videocutter.video.activity.ActivityVideoPlaybackJVC;
import mp.video.videocutter.video.activity.ActivityVideoScreenshotJVC;
import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

/**
 * Video file helpers: opening the editors and the player, scanning folders for videos, file info and sharing.
 */
public class MediaFileUtils {
    /** File systems whose mounts are never storage. */
    public static final List<String> fsTypeBlockList = Collections.singletonList("tmpfs");
    /** File systems of removable or emulated storage. */
    public static final List<String> fsTypeAllowList = Arrays.asList(
            "vfat", "exfat", "sdcardfs", "fuse", "ntfs", "fat32", "ext3", "ext4", "esdfs");
    /**
     * This is the same list object as fsTypeAllowList, not a copy.
     */
    public static final List<String> localFsTypes = fsTypeAllowList;
    /** Mount points that are never listed. */
    public static final String[] mountBlockList = {
            "/mnt/secure", "/mnt/shell", "/mnt/asec", "/mnt/nand", "/mnt/runtime", "/mnt/obb",
            "/mnt/media_rw/extSdCard", "/mnt/media_rw/sdcard", "/storage/emulated", "/var/run/arc"};
    /** Devices whose mounts can be storage. */
    public static final String[] deviceAllowList = {"/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};
    /** Mount points that are storage whatever their file system. */
    public static final String[] mountAllowList = {"/mnt", "/Removable", "/storage"};

    /**
     * Called by handleMenuAction once a menu action has been handled, whether or not anything was
     * done.
     */
    public interface ActionCallback {
        void onComplete();
    }

    /**
     * Reads the "path" extra that openEditor writes; it returns null when the activity was started
     * without it.
     */
    public static String getVideoPathFromIntent(Activity activity) {
        return activity.getIntent().getStringExtra("path");
    }

    public static void openCutterActivity(Context context, String path) {
        // The operation codes 1, 2, 3, 7 and 8 are the same values VideoClickListener switches on
        // in the adapter's itemFlag.
        openEditor(context, ActivityVideoCutterJVC.class, path, 1);
    }

    public static void openMp3Activity(Context context, String path) {
        openEditor(context, ActivityVideoToMP3JVC.class, path, 2);
    }

    public static void openCropActivity(Context context, String path) {
        openEditor(context, ActivityVideoCropJVC.class, path, 3);
    }

    public static void openCompressActivity(Context context, String path) {
        openEditor(context, ActivityVideoCompressJVC.class, path, 7);
    }

    public static void openScreenshotActivity(Context context, String path) {
        openEditor(context, ActivityVideoScreenshotJVC.class, path, 8);
    }

    /**
     * Each editor gets the video path under "path" and its operation code under "oprtn".
     */
    private static void openEditor(Context context, Class<?> editor, String path, int operation) {
        Intent intent = new Intent(context, editor);
        intent.putExtra("path", path);
        intent.putExtra("oprtn", operation);
        start(context, intent);
    }

    /** Plays the list in the player, starting at index. */
    public static void playMediaList(Context context, ArrayList<String> paths, int index) {
        // The playlist goes to the player through the application singleton rather than the
        // Intent. It is copied, so later changes to the caller's list do not reach the player. It
        // must be set before the activity starts.
        MyApplication.instance.pendingPlaylist = new ArrayList<>(paths);
        Intent intent = new Intent(context, ActivityVideoPlaybackJVC.class);
        // The index is a position within the paths list; for example, index 2 starts playback at
        // the third path.
        intent.putExtra("currentpos", index);
        start(context, intent);
    }

    public static void openPlaylist(Context context, ArrayList<String> paths, int position) {
        playMediaList(context, paths, position);
    }

    /**
     * Keeps the item order, so positions in the wrapper list and in the path list match.
     */
    public static ArrayList<String> extractPaths(ArrayList<MediaWrapperJVC> items) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaWrapperJVC item : items) {
            paths.add(item.path);
        }
        return paths;
    }

    /** The videos under the roots, down to maxDepth folder levels, newest first. */
    public static ArrayList<MediaWrapperJVC> scanFilesRecursive(AsyncTask task, Context context, String[] roots,
                                                                int maxDepth, boolean showHidden, int flags) {
        // collectVideos returns null only when the task was cancelled, and that null is passed on
        // to the caller.
        ArrayList<File> files = collectVideos(task, roots, maxDepth, showHidden);
        if (files == null) {
            return null;
        }
        // Sorting happens after the whole walk, so the result is sorted across all roots together.
        sortNewestFirst(files);
        return wrap(files);
    }

    /** The videos directly inside the folders, newest first. */
    public static ArrayList<MediaWrapperJVC> listFilesShallow(AsyncTask task, Context context, String[] dirs) {
        // A maxDepth of 0 lists only the direct children of each folder, because no subfolder is
        // ever pushed.
        ArrayList<File> files = collectVideos(task, dirs, 0, false);
        if (files == null) {
            return null;
        }
        sortNewestFirst(files);
        return wrap(files);
    }

    /** Paths of the videos in the folders (and their subfolders when recursive), sorted by name when sorted. */
    public static ArrayList<String> scanVideoFiles(Context context, String[] dirs, boolean recursive, boolean sorted) {
        // With no task the walk cannot be cancelled, so files is never null here.
        // Integer.MAX_VALUE makes the depth check never stop the descent.
        ArrayList<File> files = collectVideos(null, dirs, recursive ? Integer.MAX_VALUE : 0, false);
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        if (sorted) {
            // The case-insensitive sort orders the full absolute paths, so the folder decides the
            // order before the file name does.
            Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
        }
        return paths;
    }

    /**
     * Depth-first walk that keeps two parallel stacks. Each folder and its depth are pushed and
     * popped together, so the two stacks always stay the same size. Root folders start at depth 0.
     */
    private static ArrayList<File> collectVideos(AsyncTask task, String[] roots, int maxDepth, boolean showHidden) {
        FileExtensionFilter filter = new FileExtensionFilter(null, showHidden);
        ArrayList<File> found = new ArrayList<>();
        Stack<File> dirs = new Stack<>();
        Stack<Integer> depths = new Stack<>();
        for (String root : roots) {
            dirs.push(new File(root));
            depths.push(0);
        }
        while (!dirs.isEmpty()) {
            // Cancellation is checked once per folder, so a cancel takes effect before the next
            // folder is listed.
            if (task != null && task.isCancelled()) {
                return null;
            }
            File dir = dirs.pop();
            int depth = depths.pop();
            // Only entries the filter accepts are returned, so a folder the filter rejects is
            // neither descended nor counted. listFiles returns null for unreadable paths and for
            // non-directories, and those are skipped.
            File[] children = dir.listFiles(filter);
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    // With maxDepth 1, a subfolder of a root is pushed at depth 1. Its own
                    // subfolders are not pushed, because 1 < 1 is false.
                    if (depth < maxDepth) {
                        dirs.push(child);
                        depths.push(depth + 1);
                    }
                } else {
                    // Every accepted entry that is not a directory is collected as a video.
                    found.add(child);
                }
            }
        }
        return found;
    }

    private static void sortNewestFirst(ArrayList<File> files) {
        // Sorts by modification time in descending order. Collections.sort is stable, so files
        // with equal times keep the order the walk found them in.
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    }

    private static ArrayList<MediaWrapperJVC> wrap(ArrayList<File> files) {
        ArrayList<MediaWrapperJVC> items = new ArrayList<>();
        for (File file : files) {
            // Wrappers are built from absolute paths, whatever form the root paths were given in.
            items.add(new MediaWrapperJVC(file.getAbsolutePath()));
        }
        return items;
    }

    /** The file path of a file: or content: Uri (content through the media store's _data column), or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // For a file Uri the path is its path part, with no check that the file exists.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Content Uris are resolved through the MediaColumns.DATA column; providers
                // without that column fail the query or return no row.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The column value itself can be null, which the caller receives as-is.
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                // Query errors are logged and the method falls through to return null.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** A dialog with name, path, size and date, plus duration and resolution for videos. */
    public static void showFileInfo(Context context, File file) {
        StringBuilder info = new StringBuilder();
        info.append(context.getString(R.string.la_name)).append(" : ").append(file.getName()).append('\n');
        info.append(context.getString(R.string.location)).append(" : ").append(file.getAbsolutePath()).append('\n');
        info.append(context.getString(R.string.size)).append(" : ").append(AudioFileScanner.formatFileSize(file.length())).append('\n');
        info.append(context.getString(R.string.dateo)).append(" : ")
                .append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(file.lastModified())));
        // Duration and resolution are only read for non-directories the extension filter accepts.
        if (isVideo(file)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // The duration comes back as a millisecond string, which is parsed and formatted
                // as a playback position.
                if (duration != null) {
                    info.append('\n').append(context.getString(R.string.duration)).append(" : ")
                            .append(AudioFileScanner.formatPosition(Long.parseLong(duration)));
                }
                // The resolution line is added only when both width and height are present.
                if (width != null && height != null) {
                    info.append('\n').append(context.getString(R.string.resolution)).append(" : ")
                            .append(width).append('x').append(height);
                }
            } catch (Exception e) {
                // A source the retriever cannot read only drops the video lines; the dialog is
                // still shown.
                e.printStackTrace();
            } finally {
                try {
                    // Release has its own try, so a failure there cannot stop the dialog from
                    // showing.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A null listener on the positive button still closes the dialog when the button is
        // tapped.
        new AlertDialog.Builder(context)
                .setTitle(R.string.media_information)
                .setMessage(info.toString())
                .setPositiveButton(R.string.close, null)
                .show();
    }

    private static boolean isVideo(File file) {
        // The filter is built with hidden files allowed, so a hidden video still counts as a
        // video.
        return !file.isDirectory() && new FileExtensionFilter(null, true).accept(file);
    }

    /** Shares one file with ACTION_SEND. */
    public static void shareFile(Activity activity, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.la_share)));
    }

    /** Shares the videos: ACTION_SEND for one, ACTION_SEND_MULTIPLE for more. */
    public static void shareVideos(Context context, ArrayList<MediaWrapperJVC> videos) {
        Intent intent;
        // Exactly one video uses ACTION_SEND. Every other size, including an empty list, takes the
        // SEND_MULTIPLE branch.
        if (videos.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videos.get(0).path)));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (MediaWrapperJVC video : videos) {
                uris.add(Uri.fromFile(new File(video.path)));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, context.getString(R.string.la_share)));
    }

    /** Runs an item of the menu jvc_action_mod_v_list on the selected videos, then calls back. */
    public static void handleMenuAction(Context context, ArrayList<MediaWrapperJVC> selected, int menuItemId, ActionCallback callback) {
        // An empty selection does nothing, but the callback still runs.
        if (!selected.isEmpty()) {
            if (menuItemId == R.id.action_delete) {
                AudioFileScanner.deleteFiles(context, extractPaths(selected));
            } else if (menuItemId == R.id.action_share) {
                shareVideos(context, selected);
            }
        }
        // The callback runs right after a share chooser or delete call is started, not after the
        // user finishes with it.
        callback.onComplete();
    }

    /** The time (ms) the given number of days ago. */
    public static long daysAgoMillis(int days) {
        // The 24L makes the product a long. For example, 30 days is 2,592,000,000 ms, which would
        // overflow an int.
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    /** Frame time (µs) for a thumbnail: a third into the video; 0 when the duration (ms) is unknown. */
    public static long thumbnailTimeUs(String durationMs) {
        try {
            // For example, "90000" ms gives 90,000,000 µs divided by 3, which is 30,000,000 µs (30
            // s). A null or non-numeric string gives 0.
            return Long.parseLong(durationMs) * 1000 / 3;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
