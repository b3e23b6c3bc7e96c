package app.audio.ui;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;

// Accepts the screenshot images (.jpg / .png) for ScreenshotListFragment's load task.
public class ScreenshotFileFilter implements FileFilter {
    public final AsyncTask task;

    public ScreenshotFileFilter(AsyncTask task) {
        this.task = task;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".png");
    }
}
