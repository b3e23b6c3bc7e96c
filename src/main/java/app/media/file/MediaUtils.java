/*
 * Static helpers for the media screens. They check paths against the external-storage root,
 * convert dp to pixels, format times and sizes, match audio file extensions, log errors and tint
 * the action bar. They also show a rating prompt and open an audio item by its MediaStore id.
 * Loading the class sets rootDir, which isInternalPath depends on, and keeps one of three built
 * display option sets. showRatingDialog reads and writes flags on the application instance and on
 * the RateManager singleton. It finishes the activity unless the rating dialog is due to show.
 */
package app.media.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.R;

import rate.dialog.manager.DialogShowListener;
import rate.dialog.manager.NegativeButtonListener;
import rate.dialog.manager.NeutralButtonListener;
import rate.dialog.manager.OnRateButtonClickListener;
import rate.dialog.manager.PositiveButtonListener;
import rate.dialog.manager.RateManager;
import rate.dialog.manager.RatingHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import analytics.event.tracker.AnalyticsTracker;
import app.media.scan.AudioFileScanner;
import lib.media.text.builder.CommandBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.MyApplication;

public class MediaUtils {

    /**
     * Built by CommandBuilder.buildCommand from a fresh builder, AppConfig.audioCutterDir and a
     * file name inside a .temp subfolder. Reading AppConfig.audioCutterDir here runs AppConfig's
     * static block first.
     */
    public static File trimmedFile = new File(CommandBuilder.buildCommand(new StringBuilder(), AppConfig.audioCutterDir, "/.temp/Trimmed.mp3"));

    /**
     * The only option set the static block keeps. It caches in memory only, scales exactly,
     * decodes as RGB_565 and uses a main-looper handler, and it sets no custom displayer.
     */
    public static final DisplayImageOptions NIGHT_LIST_VIEW_DISPLAY_OPTIONS;

    /**
     * The external storage root, captured once when the class loads. isInternalPath compares paths
     * against it.
     */
    public static final String rootDir;

    static {
        Color.parseColor("#50CCCCCC");
        Color.parseColor("#42A5F5");

        // Grid-style options: no loading delay and no caching in memory or on disk.
        DisplayImageOptions.Builder gridOptions = new DisplayImageOptions.Builder();
        gridOptions.resetViewBeforeLoading(true);
        gridOptions.delayBeforeLoading(0);
        gridOptions.cacheInMemory(false);
        gridOptions.cacheOnDisk(false);
        gridOptions.considerExifParams(false);
        gridOptions.imageScaleType(ImageScaleType.EXACTLY);
        gridOptions.bitmapConfig(Bitmap.Config.RGB_565);
        gridOptions.handler(new Handler(Looper.getMainLooper()));
        gridOptions.build();

        DisplayImageOptions.Builder nightListOptions = new DisplayImageOptions.Builder();
        nightListOptions.resetViewBeforeLoading(true);
        nightListOptions.cacheInMemory(true);
        nightListOptions.cacheOnDisk(false);
        nightListOptions.considerExifParams(false);
        nightListOptions.imageScaleType(ImageScaleType.EXACTLY);
        nightListOptions.bitmapConfig(Bitmap.Config.RGB_565);
        nightListOptions.handler(new Handler(Looper.getMainLooper()));
        NIGHT_LIST_VIEW_DISPLAY_OPTIONS = nightListOptions.build();

        // Fades images in over 1000 ms after a 100 ms delay and keeps them in the memory cache.
        DisplayImageOptions.Builder defaultOptions = new DisplayImageOptions.Builder();
        defaultOptions.displayer(new FadeInBitmapDisplayer(1000));
        defaultOptions.resetViewBeforeLoading(true);
        defaultOptions.delayBeforeLoading(100);
        defaultOptions.cacheInMemory(true);
        defaultOptions.cacheOnDisk(false);
        defaultOptions.considerExifParams(false);
        defaultOptions.imageScaleType(ImageScaleType.EXACTLY);
        defaultOptions.bitmapConfig(Bitmap.Config.RGB_565);
        defaultOptions.handler(new Handler(Looper.getMainLooper()));
        defaultOptions.build();

        rootDir = Environment.getExternalStorageDirectory().getPath();
        Color.parseColor("#FFFFFF");
    }


    public static boolean isInternalPath(String pathOfFile) {
        if (pathOfFile == null) {
            return false;
        }
        if (pathOfFile.startsWith("file://")) {
            pathOfFile = pathOfFile.substring(7);
        }
        if (!pathOfFile.startsWith("/")) {
            return false;
        }

        if (pathOfFile.startsWith(rootDir)) {
            return true;
        }

        return false;
    }


    /**
     * Returns whatever AudioFileScanner.decode gives for the url. Any exception is printed, and
     * the empty string is returned in its place.
     */
    public static String decodeName(String url) {
        String s = "";
        try {
            s = AudioFileScanner.decode(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Multiplies by the system display density and truncates toward zero. At density 2.75, 10 dp
     * gives 27.5, which becomes 27 px.
     */
    public static int dipToPx(float dipValue) {
        if (dipValue == 0) {
            return 0;
        }
        return (int) (dipValue * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same formula for whole dp values; 3 dp at density 1.5 gives 4.5, which truncates to 4 px.
     */
    public static int dipToPxInt(int dipValue) {
        if (dipValue == 0) {
            return 0;
        }
        return (int) (dipValue * Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Renders a duration in milliseconds as HH:mm:ss.SSS and drops a leading zero-hour field. For
     * example, 65432 ms formats as 00:01:05.432, which is returned as 01:05.432. The hour field
     * comes from a clock, so durations of 24 hours or more wrap around.
     */
    public static String formatTime(long timeMs) {
        String format = "";
        try {
            Date date = new Date(timeMs);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
            // UTC keeps the device time zone from adding an offset to the duration.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            format = sdf.format(date);
            if (format.length() > 7 && format.startsWith("00:")) {
                format = format.substring(3, format.length());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return format;
    }

    /**
     * Treats the input as kilobytes. Values below 1024 print as whole KB, values from 1024 print
     * as MB, and values from 1048576 print as GB. Locale.US keeps the decimal point a dot. For
     * example, 500.6 gives "501 KB", 2048 gives "2.00 MB" and 1572864 gives "1.50 GB".
     */
    public static String formatSize(double size) {
        String hrSize;

        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);


        //If there is GB Size
        if (size >= 1024 * 1024) {
            hrSize = String.format(Locale.US, "%2.02f GB", m);
        } else if (size >= 1024) {
            hrSize = String.format(Locale.US, "%2.02f MB", k);
        } else {
            hrSize = String.format(Locale.US, "%.0f KB", b);
        }
        return hrSize;
    }

    /**
     * Lowercases the name and tests it against 12 audio extensions, so "Song.MP3" and "clip.ts"
     * both match. A null name throws inside the try, and that exception is printed and turned into
     * false.
     */
    public static boolean isAudioFile(String fileName) {
        boolean found = false;
        String terminators[] = {".ac3", ".aiff", ".opus", ".ts", ".wma", ".mp3", ".ogg", ".wav", ".aac", ".amr", ".m4a", ".flac"};


        try {
            String name = fileName.toLowerCase(Locale.getDefault());
            for (String str : terminators) {
                if (name.endsWith(str)) {
                    return true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return found;
    }


    /**
     * True only for a non-null task whose status is FINISHED; a null, pending or running task
     * gives false.
     */
    public static boolean isTaskFinished(AsyncTask task) {
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }
 /**
  * Passes the message to AnalyticsTracker's log. Catching Throwable means even an Error from the
  * tracker is printed and never reaches the caller.
  */
 public static void reportError(String message) {

        try {
            AnalyticsTracker.getInstance().log(message);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }


/**
 * Scales by 10 to the given power, rounds half up with Math.round, then scales back. For example,
 * 2.345678 with 2 positions gives factor 100, round(234.5678) = 235, and the result 2.35. A
 * negative position count throws IllegalArgumentException.
 */
public static double roundTo(double value, int positions) {
        if (positions < 0) throw new IllegalArgumentException();

        double factor = (long) Math.pow(10.0, positions);

        return Math.round(value * factor) / factor;
    }

    public static void tintActionBar(Activity activity) {
        try {
            // Looks up the AppCompat action mode bar in the window's decor view. The background is
            // set only when that view exists, and any exception is printed.
            View action = activity.getWindow().getDecorView().findViewById(R.id.action_mode_bar);
            if (action != null) {
                int color = activity.getResources().getColor(mp.video.videocutter.R.color.app_bg);
                action.setBackgroundColor(color);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showRatingDialog(final Activity activity) {
        // With rating turned off on the application instance, the activity just closes.
        if (!MyApplication.instance.ratingEnabled) {
            activity.finish();
            return;
        }

        System.out.println();

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);

        // any Wi-Fi, mobile or ethernet connection counts
        boolean isConnected;
        // API 23 and above read the active network's capabilities, and older versions read the
        // active NetworkInfo type. No active network counts as offline.
        if (Build.VERSION.SDK_INT >= 23) {
            Network nw = connectivityManager.getActiveNetwork();
            if (nw == null) {
                isConnected = false;
            } else {
                NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                isConnected = actNw != null && (
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                );
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = networkInfo != null && (
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                            || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
            );
        }

        // ratingShown is set after the first connected attempt, so later calls in the same app
        // instance go straight to finish.
        if (isConnected && !MyApplication.instance.ratingShown) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(mp.video.videocutter.R.layout.jvc_ask_rating, null);


            // Sets the inflated rating layout as the manager's view before monitor() is called.
            // The dialog code below reads that view back from RateManager.instance.
            RateManager rater = RateManager.with(activity);
            rater.view = view;
            rater.monitor();

            RateManager rateManager = RateManager.instance;
            // Debug mode shows the dialog right away. Otherwise every stored condition must hold:
            // the agree flag, which defaults to true; a launch count at or above the threshold,
            // with a missing count read as 0; install date and remind interval past their day
            // thresholds; and more than eventIntervalMillis since lastEventTime. For example, with
            // a launch threshold of 3 and a stored count of 2, shouldShow is false and the
            // activity finishes.
            boolean shouldShow = rateManager.debug
                    || (rateManager.context.getSharedPreferences("android_rate_pref_file", 0)
                    .getBoolean("android_rate_is_agree_show_dialog", true)
                    && rateManager.context.getSharedPreferences("android_rate_pref_file", 0)
                    .getInt("android_rate_launch_times", 0) >= rateManager.launchTimesThreshold
                    && rateManager.isOverDate(rateManager.context.getSharedPreferences("android_rate_pref_file", 0)
                    .getLong("android_rate_install_date", 0L), rateManager.installDaysThreshold)
                    && rateManager.isOverDate(rateManager.context.getSharedPreferences("android_rate_pref_file", 0)
                    .getLong("android_rate_remind_interval", 0L), rateManager.remindDaysThreshold)
                    && System.currentTimeMillis() - rateManager.lastEventTime > rateManager.eventIntervalMillis);

            if (shouldShow) {
                RateManager shownManager = RateManager.instance;
                // Showing a dialog on a finishing activity can fail with a bad window token, so
                // that case builds nothing.
                if (!activity.isFinishing()) {
                    final boolean showNeutralButton = shownManager.showNeutralButton;
                    final OnRateButtonClickListener callback = shownManager.clickListener;
                    final View dialogView = shownManager.view;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The custom layout becomes the dialog title. Its ratingBar1 widget is stored
                    // in the static RatingHolder.ratingBar field.
                    if (dialogView != null) {
                        builder.setCustomTitle(dialogView);
                        RatingHolder.ratingBar = (RatingBar) dialogView.findViewById(mp.video.videocutter.R.id.ratingBar1);
                    }
                    // Positive, optional neutral and negative buttons each get the activity and
                    // the manager's click listener.
                    builder.setPositiveButton(android.R.string.ok, new PositiveButtonListener(activity, callback));
                    if (showNeutralButton) {
                        builder.setNeutralButton(mp.video.videocutter.R.string.rate_dialog_cancel, new NeutralButtonListener(activity, callback));
                    }
                    builder.setNegativeButton(android.R.string.cancel, new NegativeButtonListener(activity, callback));
                    final AlertDialog dialog = builder.create();
                    // DialogShowListener receives both the dialog and the activity before show()
                    // is called.
                    dialog.setOnShowListener(new DialogShowListener(dialog, activity));
                    dialog.show();
                }
            }
            // When shouldShow is true, the activity stays open behind the dialog.
            if (!shouldShow) activity.finish();
            MyApplication.instance.ratingShown = true;
        } else {
            activity.finish();
        }
    }

    /**
     * Looks up the DATA column of the external audio row with the given _ID. The first row's file
     * path is passed to MediaFileUtils.openCutterActivity. A null cursor or no matching row does
     * nothing. try-with-resources closes the cursor and skips closing when it is null.
     */
    public static void editAudioById(Context context, long id) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                MediaFileUtils.openCutterActivity(context, cursor.getString(0));
            }
        }
    }
}
