/*
 * Defines the steps a file operation supplies to FileOperationRunner: gather state, try directly,
 * optionally try a fallback, then report completion or cancellation.
 */
package app.fileops;

import androidx.annotation.NonNull;

import java.io.File;

public abstract class FileOperation<A extends FileOperation.FileArgs> {
   public abstract boolean canRetry();

   public abstract void collect(A args);

   public abstract boolean execute(A args);

   public abstract boolean executeFallback(A args);

   public abstract void onCancel();

   public abstract void onComplete(boolean success, A args);

   public abstract void onStart();

   /**
    * Base argument type; file is the target path whose storage access the runner checks.
    */
   public abstract static class FileArgs {
      @NonNull
      public final File file;

      public FileArgs(@NonNull File file) {
         this.file = file;
      }
   }
}
