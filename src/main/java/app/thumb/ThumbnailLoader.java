/*
 * Captures one video frame as a screenshot off the main thread. ScreenshotTask pulls the frame at
 * a given microsecond time from the path passed to execute and hands it to ImageSetter on the UI
 * thread for the target ImageView. It then writes the frame as a PNG in AppConfig.screenshotDir
 * and registers that file with MediaStore. The frame retriever lives on the enclosing loader, so
 * all tasks of one loader share it. The loader's own context must be an Activity for the UI-thread
 * post to work.
 */
package app.thumb;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.media.file.AppConfig;

public class ThumbnailLoader {

    public static ThumbnailLoader instance;

    public List<AsyncTask> tasks = new ArrayList<>();
    public Context context;
    /**
     * Created lazily by the first task that needs it and reused by later tasks of this loader;
     * each task points it at its own data source before grabbing a frame.
     */
    public MediaMetadataRetriever retriever;

    public class ScreenshotDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable does not keep a finished or abandoned task alive; get() returns
         * null once the task is collected.
         */
        public final WeakReference<ScreenshotTask> taskRef;

        public ScreenshotDrawable(Resources res, ScreenshotTask task) {
            super(res);
            this.taskRef = new WeakReference<>(task);
        }
    }

    public class ScreenshotTask extends AsyncTask<String, Void, Bitmap> {
        public Bitmap bitmap = null;
        /**
         * Held weakly so a pending task does not keep a destroyed view, and its Activity, in
         * memory.
         */
        public WeakReference<ImageView> viewRef;
        public String path;
        public Context context;
        /**
         * Frame position in microseconds, the unit MediaMetadataRetriever.getFrameAtTime expects.
         */
        public long timeUs;

        public ScreenshotTask(ImageView view, Context context, long timeUs, int w, int h){
            this.viewRef = new WeakReference<>(view);
            this.context = context;
            this.timeUs = timeUs;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... paths) {
            Bitmap back = null;
            // A task cancelled before it starts skips all work and returns null.
            if (isCancelled()) {
                back = null;
            } else {
                path = paths[0];
                try {
                    if (retriever == null){
                        retriever = new MediaMetadataRetriever();
                    }
                    retriever.setDataSource(path);
                    // OPTION_CLOSEST picks the frame nearest timeUs even when it is not a sync
                    // frame, which is slower but matches the requested time.
                    bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    if(viewRef != null) {
                        ImageView view = viewRef.get();
                        ((Activity) ThumbnailLoader.this.context).runOnUiThread(new ImageSetter(this, view));
                    }

                    // Saving and the MediaStore insert run on this background thread right after
                    // the UI update is only queued, not finished.
                    File file = saveImage(bitmap);
                    if (file != null) insertImage(context.getContentResolver(), file);
                }
                back = bitmap;
            }
            return back;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The result is not used here, because the frame was already handed to the UI thread
            // inside doInBackground.
            isCancelled();
        }

        public File saveImage(Bitmap finalBitmap) {

            if(!new File(AppConfig.screenshotDir).exists()) {
                new File(AppConfig.screenshotDir).mkdirs();
            }

            // The name encodes month, day, hour, minute, second and millisecond, with no year, so
            // two saves in the same millisecond map to the same file.
            String imageFileName = "IMAGE_" + new SimpleDateFormat("MMddHHmmssSSS").format(new Date())
                    + ".png";

            File file = new File(AppConfig.screenshotDir + File.separator + imageFileName);
            try {
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 has no effect on the output.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.getMessage();
                return null;
            } catch (IOException e) {
                e.getMessage();
                return null;
            }
            return file;
        }

        public Uri insertImage(ContentResolver cr, File file) {

            String name = "player";
            String description = "";

            Uri url = null;
            ContentValues values = new ContentValues();
            // Every screenshot gets the same title and display name; the DATA column, set below,
            // holds the absolute file path that identifies the entry.
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

            values.put(MediaStore.Images.Media.DATA, file.toString());
            // Returns the new content Uri, or null if the provider rejects the row; doInBackground
            // ignores the result.
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return url;
        }
    }
}
