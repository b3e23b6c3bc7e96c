/*
 * Loads grid-card video thumbnails in the background for ImageViews through a process-wide
 * singleton. ThumbnailTask tries three sources in order, stopping at the first that yields a
 * bitmap: the MediaStore thumbnail, a frame from MediaMetadataRetriever, then a frame from
 * FFmpegMeta. Each bitmap is scaled to the card width. The result is then stored in Universal
 * Image Loader's disk cache and read back from there. A view finds the task that owns it through a
 * ThumbnailDrawable holding a weak reference, and onPostExecute sets the bitmap only if the view
 * still points at that same task. cancelAll stops running tasks kept in the shared tasks list and
 * empties the list.
 */
package app.thumb;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.admob.ads.FFmpegMeta;

import image.loader.core.ImageResizer;
import app.video.media.util.MediaFileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mp.video.videocutter.R;

public class ThumbnailManager {
    public static final String TAG = "c";

    public static ThumbnailManager instance;

    /**
     * Creates the single instance on the first call, with no locking.
     */
    public static ThumbnailManager getInstance() {
        if (instance == null)
            instance = new ThumbnailManager();
        return instance;
    }

    /**
     * cancelAll reaches only the tasks that callers have added to this list.
     */
    public List<AsyncTask> tasks = new ArrayList<>();

    public class ThumbnailDrawable extends BitmapDrawable {
        /**
         * Weak, so a view's placeholder drawable does not keep its task alive after the task ends.
         */
        public final WeakReference<ThumbnailTask> taskRef;

        public ThumbnailDrawable(Resources res, ThumbnailTask task) {
            super(res);
            this.taskRef = new WeakReference<>(task);
        }
    }

    /**
     * Returns null for a null view, for a view whose drawable is not a ThumbnailDrawable, or when
     * the referenced task has been collected.
     */
    public final ThumbnailTask getTask(ImageView view) {
        ThumbnailTask task = null;
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                task = ((ThumbnailDrawable) drawable).taskRef.get();
            }
        }
        return task;
    }

    public void cancelAll() {
        // Only RUNNING tasks are cancelled, with interruption; PENDING or FINISHED ones are just
        // dropped from the list, so a pending task can still run later.
        for (AsyncTask task: tasks) {
            if (task != null) {
                AsyncTask.Status status = task.getStatus();
                if (status.equals(AsyncTask.Status.RUNNING))
                    task.cancel(true);
            }
        }
        tasks.clear();
    }

    public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        public WeakReference<ImageView> viewRef;
        public String path;
        public Context context;

        public ThumbnailTask(ImageView view, Context ctx) {
            this.viewRef = new WeakReference<>(view);
            this.context = ctx;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... paths) {
            Bitmap back = null;
            // A task cancelled before it starts returns null without touching any source.
            if (isCancelled()) {
                back = null;
            } else {
                path = paths[0];
                Bitmap bitmap = null;
                // The card width in pixels is the target width every source is scaled to.
                int w = context.getResources().getDimensionPixelSize(R.dimen.grid_card_thumb_width);
                int h = context.getResources().getDimensionPixelSize(R.dimen.grid_card_thumb_height);

                try {
                    // First source: the MediaStore thumbnail, which exists only when the file is
                    // indexed in MediaStore.Video.
                    bitmap = getThumbnailByContentResolver(path);
                    // isCancelled is rechecked after each slow step, so a cancelled task stops
                    // before trying the next source and always ends with null.
                    if (isCancelled()) {
                        back = null;
                    } else {
                        if (bitmap != null) {
                            // scale to the card width
                            bitmap = ImageResizer.scaleToWidth(bitmap, w);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isCancelled()) {
                    back = null;
                } else {
                    try {
                        // Second source, tried only when MediaStore gave nothing: decode a frame
                        // with the platform retriever.
                        if (bitmap == null) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(path);
                                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // The duration string, which is null when the container lacks it,
                                // is turned by MediaFileUtils.thumbnailTimeUs into the frame time
                                // in microseconds.
                                long frameTimeUs = MediaFileUtils.thumbnailTimeUs(dur);
                                if (isCancelled()) {
                                    back = null;
                                } else {
                                    // Without an option, getFrameAtTime returns a sync frame near
                                    // the requested time.
                                    bitmap = retriever.getFrameAtTime(frameTimeUs);
                                    bitmap = ImageResizer.scaleToWidth(bitmap, w);
                                }
                            } finally {
                                // Released in finally so the native retriever is freed even when
                                // setDataSource throws or the task was cancelled.
                                retriever.release();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isCancelled()) {
                        back = null;
                    } else {
                        try {
                            // Third source, used only when both earlier attempts left bitmap null;
                            // it applies the same duration-to-frame-time step through FFmpegMeta.
                            if (bitmap == null) {
                                FFmpegMeta info = new FFmpegMeta();
                                try {
                                    info.setDataSource(path);
                                    String dur = info.extractMeta("duration");
                                    long frameTimeUs = MediaFileUtils.thumbnailTimeUs(dur);
                                    if (isCancelled()) {
                                        back = null;
                                    } else {
                                        bitmap = info.getPicAtTime(frameTimeUs);
                                        bitmap = ImageResizer.scaleToWidth(bitmap, w);
                                    }
                                } finally {
                                    // Released in finally for the same reason as the retriever
                                    // above.
                                    info.release();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isCancelled()) {
                            back = null;
                        } else {
                            if (bitmap != null) {
                                try {
                                    // Save the video thumbnail in the image loader's memory cache
                                    Uri uri = Uri.fromFile(new File(path));
                                    ImageLoader imageLoader = ImageLoader.getInstance();
                                    imageLoader.getDiskCache().save(uri.toString(), bitmap);
                                    // This returns the loader's decoded copy, not the scaled
                                    // bitmap, and it skips the final cancellation check.
                                    return ImageLoader.getInstance().loadImageSync(uri.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isCancelled()) {
                                back = null;
                            } else {
                                back = bitmap;
                            }
                        }
                    }
                }
            }
            return back;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // A null result from cancellation or failed decoding leaves the view unchanged.
            if (!isCancelled() && bitmap != null) {
                if(viewRef != null) {
                    ImageView view = viewRef.get();
                    if (view != null) {
                        // 确保只为当前最新的任务更新图像
                        ThumbnailTask task = getTask(view);
                        // Identity comparison: a recycled view now bound to a newer task shows
                        // only that newer task's bitmap.
                        if (this == task) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        }

        /**
         * Finds the video's MediaStore row id by an exact _data path match, and the first matching
         * row wins.
         */
        public Bitmap getThumbnailByContentResolver(String path) {
            long videoId = -1;
            ContentResolver cr = context.getContentResolver();
            try {
                String[] projection = {"_id"};
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        "_data = ?", new String[]{path}, null);
                if(cursor != null) {
                    if(cursor.moveToFirst())
                        videoId = cursor.getLong(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Indexed rows have positive ids, so the -1 left by a missing row, an empty cursor or
            // a failed query means no thumbnail; MINI_KIND asks for the small thumbnail size.
            if(videoId > 0)
                return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            return null;
        }

    }

}
