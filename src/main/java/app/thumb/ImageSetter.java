/*
 * Runnable that copies a screenshot task's bitmap into an ImageView; Android views may only be
 * touched on the UI thread, so it must run there, and a null view is skipped.
 */
package app.thumb;

import android.widget.ImageView;

public class ImageSetter implements Runnable {
    public final ThumbnailLoader.ScreenshotTask task;
    public final ImageView view;

    public ImageSetter(ThumbnailLoader.ScreenshotTask task, ImageView view) {
        this.task = task;
        this.view = view;
    }

    @Override
    public void run() {
        if (view != null) {
            view.setImageBitmap(task.bitmap);
        }
    }
}
