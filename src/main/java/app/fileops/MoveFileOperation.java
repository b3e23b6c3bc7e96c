/*
 * Moves or renames a file or folder and keeps the media index in step. collect records the source
 * paths before anything changes, execute tries a plain File rename, and executeFallback renames
 * through a DocumentFile. onComplete then passes the recorded old paths to
 * MediaScanHelper.updateMediaStore and scans the new location. The old paths have to be gathered
 * first, because after the move they no longer exist on disk.
 */
package app.fileops;

import android.content.Context;
import android.media.MediaScannerConnection;

import androidx.documentfile.provider.DocumentFile;

import app.video.cutter.files.MediaScanHelper;
import app.video.cutter.files.args.RenameArgs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.scan.AudioFileScanner;

public class MoveFileOperation extends FileOperation<RenameArgs> {
   public final Context context;
   public List<String> paths = new ArrayList();

   public MoveFileOperation(Context context) {
      this.context = context;
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onCancel() {
   }

   @Override
   public void onComplete(boolean success, RenameArgs args) {
      if (success) {
         File target = args.file;
         MediaScanHelper.updateMediaStore(this.context, this.paths);
         // A single file is scanned by itself; for a folder, the paths under it are gathered with
         // collectPaths and scanned in one call.
         if (target.isFile()) {
            MediaScannerConnection.scanFile(this.context.getApplicationContext(), new String[]{target.getAbsolutePath()}, (String[])null, MediaScanHelper.scanListener);
         } else {
            Context context = this.context;
            ArrayList targetPaths = new ArrayList();
            MediaScanHelper.collectPaths(targetPaths, target);
            MediaScannerConnection.scanFile(context.getApplicationContext(), (String[])targetPaths.toArray(new String[targetPaths.size()]), (String[])null, MediaScanHelper.scanListener);
         }
      }

   }

   @Override
   public void collect(RenameArgs args) {
      File source = args.source;
      if (source.isDirectory()) {
         MediaScanHelper.collectPaths(this.paths, source);
      } else {
         this.paths.add(source.getAbsolutePath());
      }

   }

   @Override
   public boolean execute(RenameArgs args) {
      File source = args.source;
      // An existing target counts as success and source is left untouched, so moving to /a/y.mp3
      // when y.mp3 already exists returns true.
      return args.file.exists() ? true : source.renameTo(args.file);
   }

   @Override
   public boolean executeFallback(RenameArgs args) {
      File source = args.source;
      if (!args.file.exists()) {
         DocumentFile document = AudioFileScanner.getDocumentFile(this.context, source);
         // DocumentFile.renameTo takes only a display name, so only the last path segment of the
         // target is used. A null document means the source could not be resolved, and the move
         // fails.
         if (document == null || !document.renameTo(args.file.getName())) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean canRetry() {
      return true;
   }
}
