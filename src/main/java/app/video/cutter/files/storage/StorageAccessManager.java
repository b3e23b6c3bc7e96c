package app.video.cutter.files.storage;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import mp.video.videocutter.act.ActivityFileAccess;

/**
 * Decides whether a failed file operation may be retried, and asks the user for folder access when it may not.
 */
public class StorageAccessManager {
    public final Context context;

    public StorageAccessManager(Context context) {
        this.context = context;
    }

    /** True when the folder holding the file is writable, directly or through a folder granted in ActivityFileAccess. */
    public boolean hasAccess(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            return false;
        }
        if (parent.canWrite()) {
            return true;
        }
        String path = parent.getAbsolutePath() + "/";
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String treePath = treePath(permission);
            if (treePath != null && path.startsWith(treePath + "/")) {
                return true;
            }
        }
        return false;
    }

    /** Retries go through the DocumentFile route. */
    public boolean usesFallback() {
        return true;
    }

    /** Opens ActivityFileAccess, which asks for access to a folder. */
    public void requestAccess(File file, StorageAccessCallback callback) {
        Intent intent = new Intent(context, ActivityFileAccess.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The file-system path of a granted writable folder ("primary:Movies" -> external storage + "/Movies"), or null. */
    public static String treePath(UriPermission permission) {
        if (!permission.isWritePermission()) {
            return null;
        }
        try {
            String[] parts = DocumentsContract.getTreeDocumentId(permission.getUri()).split(":", 2);
            String root = "primary".equals(parts[0])
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + parts[0];
            return parts.length > 1 && !parts[1].isEmpty() ? root + "/" + parts[1] : root;
        } catch (Exception e) {
            return null;
        }
    }

    public interface StorageAccessCallback {
    }
}
