/*
 * Drives a FileOperation through a fixed sequence: collect, then execute, and on a retryable
 * failure either the storage helper's fallback or a request for access.
 */
package app.fileops;

import android.content.Context;

import app.video.cutter.files.storage.StorageAccessManager;

public class FileOperationRunner {
   public Context context;
   public final StorageAccessManager storage;

   public FileOperationRunner(Context context, StorageAccessManager storage) {
      this.storage = storage;
      this.context = context;
   }

   /**
    * onComplete runs once per call except when a retryable failure meets missing access; then
    * onCancel runs instead and the method returns without reporting a result. Success, or a
    * failure that cannot be retried, falls through to the final onComplete.
    */
   public <Operation extends FileOperation<Arguments>, Arguments extends FileOperation.FileArgs> void runOperation(Operation operation, Arguments args) {
      operation.collect(args);
      boolean success = operation.execute(args);
      boolean result = success;
      if (!success) {
         result = success;
         if (operation.canRetry()) {
            // A failed direct operation is retried through the storage access helper
            if (this.storage.hasAccess(args.file)) {
               if (this.storage.usesFallback()) {
                  result = operation.executeFallback(args);
               } else {
                  // With access but no fallback mode, the failed result of execute is reported
                  // unchanged.
                  result = success;
               }

               operation.onComplete(result, args);
            } else {
               operation.onCancel();
               this.storage.requestAccess(args.file, new StorageAccessManager.StorageAccessCallback() {
               });
            }

            return;
         }
      }

      operation.onComplete(result, args);
   }
}
