/*
 * Deletes a batch of files and then refreshes the media store for their paths. execute deletes
 * each file directly, while executeFallback deletes through a DocumentFile obtained for the file.
 * Both gather the media paths of each file before deleting it, update the store only if at least
 * one delete succeeded, and report success only when every delete did. The lifecycle hooks do
 * nothing, and canRetry returns true.
 */
package app.fileops;

import android.content.Context;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import app.video.cutter.files.MediaScanHelper;
import app.video.cutter.files.args.MultiFileArgs;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.media.scan.AudioFileScanner;

public class ExternalDeleteOperation extends FileOperation<MultiFileArgs> {
   public final Context context;

   public ExternalDeleteOperation(Context context) {
      new Handler(context.getMainLooper());
      // The application context is kept so the operation does not hold on to the caller.
      this.context = context.getApplicationContext();
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onComplete(boolean success, MultiFileArgs args) {
   }

   @Override
   public void collect(MultiFileArgs args) {
   }

   @Override
   public boolean execute(MultiFileArgs args) {
      ArrayList paths = new ArrayList();
      Iterator iterator = args.files.iterator();
      boolean deleted = false;
      boolean anyDeleted = false;

      boolean allDeleted;
      // The update clause runs after each body, folding that file's result in; for results true,
      // false, true, allDeleted ends false.
      for(allDeleted = true; iterator.hasNext(); allDeleted &= deleted) {
         File file = (File)iterator.next();
         // Paths are listed before the delete, so the listing runs while the file still exists.
         paths.addAll(AudioFileScanner.listMediaPaths(file));
         deleted = AudioFileScanner.deleteFile(file);
         anyDeleted |= deleted;
      }

      // The media store is updated when any file was deleted
      if (anyDeleted) {
         MediaScanHelper.updateMediaStore(this.context, paths);
      }

      // With an empty file list the loop never runs, so this returns true and the store is not
      // touched.
      return allDeleted;
   }

   @Override
   public boolean executeFallback(MultiFileArgs args) {
      ArrayList paths = new ArrayList();
      Iterator iterator = args.files.iterator();
      boolean deleted = false;
      boolean anyDeleted = false;

      boolean allDeleted;
      DocumentFile document;
      for(allDeleted = true; iterator.hasNext(); allDeleted &= deleted) {
         File file = (File)iterator.next();
         document = AudioFileScanner.getDocumentFile(this.context, file);
         paths.addAll(AudioFileScanner.listMediaPaths(file));
         // A null document counts as a failed delete, the same as delete() returning false.
         if (document != null && document.delete()) {
            deleted = true;
         } else {
            deleted = false;
         }
         anyDeleted |= deleted;
      }

      if (anyDeleted) {
         MediaScanHelper.updateMediaStore(this.context, paths);
      }

      return allDeleted;
   }

   @Override
   public boolean canRetry() {
      // Returning true marks a failed delete as one that may be tried again.
      return true;
   }
}
