/*
 * Static helpers that share no state. The formatting helpers turn milliseconds and byte counts
 * into row texts, and the path helpers split names and build a free output path. The delete and
 * rename actions ask in an AlertDialog, run the change through a FileOperationRunner, then post a
 * bus string ("filedel" or "fileren") that lists such as VideoFragment reload on. getDocumentFile
 * maps a plain file to a DocumentFile under a granted folder when one holds it.
 */
package app.media.scan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.android.media.video.player.abMediaPlayer;

import org.greenrobot.eventbus.EventBus;

import java.io.Closeable;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import app.fileops.ExternalDeleteOperation;
import app.fileops.FileOperationRunner;
import app.fileops.MoveFileOperation;
import app.video.cutter.files.MediaScanHelper;
import app.video.cutter.files.args.MultiFileArgs;
import app.video.cutter.files.args.RenameArgs;
import app.video.cutter.files.storage.StorageAccessManager;
import lib.player.media.api.base.core.MediaPlayerControl;
import mp.video.videocutter.R;

/**
 * Shared file and media helpers: time and size texts, output paths, and the delete / rename / share actions.
 */
public class AudioFileScanner {

    /** Clock text of a position: "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatPosition(long ms) {
        // Works on the absolute value and leaves the sign to formatTime. Example: 3,725,000 ms
        // gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "1:02:05". 65,000
        // ms gives "01:05". Hours are not zero-padded.
        long seconds = Math.abs(ms) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /** Same clock as {@link #formatPosition(long)}, with a "-" in front of negative values. */
    public static String formatTime(long ms) {
        // Example: -65,000 ms gives "-01:05".
        return (ms < 0 ? "-" : "") + formatPosition(ms);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the unit reaches TB, then keeps at most
     * two decimals. Example: 1536 bytes gives 1.5 after one division, "1.5 KB", while 1023 gives
     * "1023 B". Values past TB stay in TB, so the number can exceed 1023.
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + " " + units[unit];
    }

    /** URL-decodes, then Base64-decodes the text to UTF-8. */
    public static String decode(String text) {
        try {
            String urlDecoded = URLDecoder.decode(text, "UTF-8");
            return new String(Base64.decode(urlDecoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A path in dir that does not exist yet, named after the input file (".mp4" when forceMp4). */
    public static String buildOutputPath(String inputPath, String dir, boolean forceMp4) {
        File folder = new File(dir);
        // The folder is made first so the exists checks below look in it.
        folder.mkdirs();
        String name = getFileName(inputPath);
        String base = removeExtension(name);
        // The input's extension is kept unless forceMp4 is set or the name has none. Example:
        // "clip.avi" into a folder already holding clip.avi and clip_1.avi gives clip_2.avi, while
        // "clip" gives clip.mp4.
        String extension = forceMp4 || base.length() == name.length() ? ".mp4" : name.substring(base.length());
        File output = new File(folder, base + extension);
        int index = 1;
        while (output.exists()) {
            output = new File(folder, base + "_" + index + extension);
            index++;
        }
        return output.getAbsolutePath();
    }

    /** The text without its last extension (a dot in a folder name is kept). */
    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // A dot that starts the last segment or lies before the last slash is no extension:
        // "song.mp3" gives "song", while ".nomedia" and "/a.b/c" stay whole.
        if (dot <= path.lastIndexOf('/') + 1) {
            return path;
        }
        return path.substring(0, dot);
    }

    /** The last segment of a path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // With no slash, lastIndexOf gives -1, so the whole text is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Asks, then deletes the files through app/fileops and posts "filedel". */
    public static void deleteFiles(final Context context, final List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // One file is named in the message; several are given as a count.
        String message = paths.size() == 1
                ? context.getString(R.string.la_delete_one, getFileName(paths.get(0)))
                : context.getString(R.string.la_delete_many, paths.size());
        new AlertDialog.Builder(context)
                .setTitle(R.string.la_delete)
                .setMessage(message)
                .setPositiveButton(R.string.la_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<File> files = new ArrayList<>();
                        for (String path : paths) {
                            files.add(new File(path));
                        }
                        FileOperationRunner runner = new FileOperationRunner(context, new StorageAccessManager(context));
                        runner.runOperation(new ExternalDeleteOperation(context), new MultiFileArgs(files));
                        // Posted as soon as runOperation returns, for the lists to reload.
                        EventBus.getDefault().post("filedel");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Asks for a new name (the current base name is shown), renames through app/fileops and posts "fileren". */
    public static void renameFile(final Context context, final String path) {
        final File source = new File(path);
        final String name = source.getName();
        final String base = removeExtension(name);
        // The extension is kept apart so the user edits only the base: "a.mp3" renamed to "b"
        // becomes "b.mp3". A name without an extension gives "".
        final String extension = name.substring(base.length());
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(base);
        input.setSelection(base.length());
        new AlertDialog.Builder(context)
                .setTitle(R.string.la_rename)
                .setView(input)
                .setPositiveButton(R.string.la_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newBase = input.getText().toString().trim();
                        // Blank or unchanged input closes the dialog with no change.
                        if (newBase.isEmpty() || newBase.equals(base)) {
                            return;
                        }
                        File target = new File(source.getParentFile(), newBase + extension);
                        // An existing target is not overwritten; a toast reports it instead.
                        if (target.exists()) {
                            Toast.makeText(context, R.string.la_file_exists, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        FileOperationRunner runner = new FileOperationRunner(context, new StorageAccessManager(context));
                        runner.runOperation(new MoveFileOperation(context), new RenameArgs(source, target));
                        EventBus.getDefault().post("fileren");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The native player behind the control, or null. */
    public static abMediaPlayer getNativePlayer(MediaPlayerControl player) {
        if (player instanceof abMediaPlayer) {
            return (abMediaPlayer) player;
        }
        return null;
    }

    /** Paths of the files in one folder, newest first. */
    public static ArrayList<String> listAudioFiles(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        // listFiles gives null for a missing or unreadable folder, which gives an empty list.
        if (files == null) {
            return paths;
        }
        // Newest first by modification time; folders and hidden files are left out after sorting.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            if (file.isFile() && !file.isHidden()) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    public static boolean matchesAny(String[] prefixes, String text) {
        // An empty prefix array gives false.
        for (String prefix : prefixes) {
            if (text.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Index of the last entry ending with the text, or -1. */
    public static int findIndex(List<String> list, String text) {
        // Searches from the end, so the last match wins.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).endsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    public static void close(Closeable closeable) {
        // A null closeable is accepted, and close failures are ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /** The file's path, or the paths of every file under a folder. */
    public static Collection<String> listMediaPaths(File file) {
        ArrayList<String> paths = new ArrayList<>();
        // collectPaths adds the file itself when it is not a listable folder; an empty folder adds
        // nothing.
        MediaScanHelper.collectPaths(paths, file);
        return paths;
    }

    /** Deletes a file, or a folder with its content. */
    public static boolean deleteFile(File file) {
        // Children go first because a folder must be empty before File.delete removes it. Only the
        // top file's result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * The DocumentFile for a file: through a folder the user granted in ActivityFileAccess when one holds it,
     * otherwise the plain file. Null when the file does not exist.
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String treePath = StorageAccessManager.treePath(permission);
            // Requires the path to lie under treePath plus "/", so a tree at "/x/a" does not claim
            // "/x/ab/song.mp3".
            if (treePath == null || !path.startsWith(treePath + "/")) {
                continue;
            }
            DocumentFile document = DocumentFile.fromTreeUri(context, permission.getUri());
            // Walks the remaining segments with findFile. Example: tree "/x" and path
            // "/x/Music/a.mp3" look up "Music", then "a.mp3". A missing segment gives null, and
            // the next granted folder is tried.
            for (String segment : path.substring(treePath.length() + 1).split("/")) {
                document = document == null ? null : document.findFile(segment);
            }
            if (document != null) {
                return document;
            }
        }
        // With no granted folder holding the file, a file-backed DocumentFile is returned.
        return DocumentFile.fromFile(file);
    }

    /** Shares the files with ACTION_SEND_MULTIPLE through a chooser. */
    public static void shareFiles(Context context, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.la_share));
        // A chooser started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
